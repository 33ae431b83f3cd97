/*
 * Moves a list of elements by one stored offset and undoes the move by applying the negated
 * offset. translateElement queues element ids before execution, and
 * executeAndCreateReverseDirection_ builds a single DrEditContext and applies it to each live,
 * movable element before refreshing the selections that contain them. The offset and the ids are
 * persisted as model properties.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * <p>The direction that translates specified elements.</p>
 */
public class DrTranslateDirection extends DrDirection {
	
	//==========================================================
	// constant
	//------------------------------------------
	private static final String MODEL_PROPERTY_TRANSLATE_X = "x"; //$NON-NLS-1$
	/**
	 * Zero components are never written by saveToModel_, and restoreFromModel_ reads a missing key
	 * as 0, so the two stay consistent.
	 */
	private static final String MODEL_PROPERTY_TRANSLATE_Y = "y"; //$NON-NLS-1$
	private static final String MODEL_PROPERTY_ELEMENT_IDS = "i"; //$NON-NLS-1$

	//==========================================================
	// member variables
	//------------------------------------------
	private float m_translateX;
	private float m_translateY;
	/**
	 * The list does not reject duplicates, so an element queued twice is moved twice.
	 */
	private ArrayList<DrUtId> m_elementIds;
	/**
	 * Optional set supplied by the caller; when it is non-null, execution adds the id of each
	 * element it actually moved.
	 */
	private HashSet<DrUtId> m_updatedElementIds;

	//==========================================================
	// Properties
	//------------------------------------------
	/**
	 * <p>[float]<br/>
	 *   The x-component of translation vector.</p>
	 */
	public float translateX()
	{
		return m_translateX;
	}

	/**
	 * <p>Sets the x-component of translation vector. Values nearly equal to zero are stored as zero.</p>
	 * @param translateX <p>[float]</p>
	 *   <ul>
	 *   <li><p>The x-component of translation vector.</p></li>
	 *   </ul>
	 */
	public void setTranslateX(float translateX)
	{
		// Snapping near-zero input to exactly 0.0f lets execution treat a tiny offset as no move
		// and lets saving omit the component.
		if (DrUtMathUtility.checkEquality(translateX, 0.0f, 5)) {
			m_translateX = 0.0f;
		} else {
			m_translateX = translateX;
		}
	}
	
	/**
	 * <p>[float]<br/>
	 *   The y-component of translation vector.</p>
	 */
	public float translateY() {

		return m_translateY;
	}

	/**
	 * <p>Sets the y-component of translation vector. Values nearly equal to zero are stored as zero.</p>
	 * @param translateY <p>[float]</p>
	 *   <ul>
	 *   <li><p>The y-component of translation vector.</p></li>
	 *   </ul>
	 */
	public void setTranslateY(float translateY) {

		if (DrUtMathUtility.checkEquality(translateY, 0.0f, 5)) {
			m_translateY = 0.0f;
		} else {
			m_translateY = translateY;
		}
	}
	
	/**
	 * <p>This property shows a set of updated element IDs after execution.</p>
	 */
	public HashSet<DrUtId> updatedElementIds() {
		
		return m_updatedElementIds;
	}
	
	public void setUpdatedElementIds(HashSet<DrUtId> value) {
		
		m_updatedElementIds = value;
	}

	//==========================================================
	// Public methods
	//------------------------------------------
	/**
	 * <p>Adds an element that will be translated. If [[DrElement#isMovable isMovable]] of the element returns false, it will not be translated.</p>
	 */
	public void translateElement(DrElement element) {

		// Queuing is allowed only before execution; each rejected case logs its own code and
		// queues nothing.
		if (this.wasExecuted()) {
			DrUtLogger.error(0x00, null); return;
		}
		if (element == null) {
			DrUtLogger.error(0x01, null); return;
		}
		if (!element.isActive()) {
			DrUtLogger.error(0x02, null); return;
		}
		
		m_elementIds.add(element.uid());
	}
	
	//==========================================================
	// Internal methods
	//------------------------------------------
	@Override /*package*/ boolean init_() {
		
		m_elementIds = new ArrayList<DrUtId>();
		m_translateX = 0.0f;
		m_translateY = 0.0f;
		
		return true;
	}
	
	@Override /*package*/ DrDirectionType type_() {
		
		return DrDirectionType.TRANSLATE;
	}
	
	@Override /*package*/ boolean hasReverse_() {
		
		return true;
	}

	@Override /*package*/ boolean canSave_() {
		
		return true;
	}

	@Override /*package*/ DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
		
		// With a zero offset or no ids, nothing moves, but the object is still returned as its own
		// reverse.
		if (((m_translateX == 0.0f) && (m_translateY == 0.0f)) ||
				(m_elementIds.size() == 0)) {
			// When there's nothing to translate, do nothing.
			return (createReverseDirection ? this : null);
		}
		
		// UNDO and REVERSE negate the offset: an offset of (10, -4) moves elements by (-10, 4).
		boolean doReverse = false;
		if ((this.executionType() == DrCommandExecutionType.UNDO) ||
			(this.executionType() == DrCommandExecutionType.REVERSE)) {
			doReverse = true;
		} else {
			doReverse = false;
		}

		// do translation
		//------------------------------------------
		float translateX = (doReverse) ? (-m_translateX) : m_translateX;
		float translateY = (doReverse) ? (-m_translateY) : m_translateY;
		DrEditContext editContext = new DrEditContext();
		editContext.setTranslateContext(translateX, translateY);
		
		// do update
		//------------------------------------------
		HashMap<DrUtId, DrSelection> selectionMap = new HashMap<DrUtId, DrSelection>();
		DrElementManager elementManager = this.context().elementManager();
		for (DrUtId elementId : m_elementIds) {
			DrElement element = elementManager.getElementById(elementId);
			// Missing or non-movable elements are skipped silently and are not added to the
			// updated ids.
			if ((element != null) && (element.isMovable())) {
				element.editWithContext(editContext);
				DrSelection selection = this.context().selectionManager().getSelectionContainsElement(element);
				if (selection != null) {
					selectionMap.put(selection.uid(), selection);
				}
				if (m_updatedElementIds != null) {
					m_updatedElementIds.add(elementId);
				}
			}
		}
		
		if (selectionMap.size() > 0) {
			DrSelectionManager selectionManager = this.context().selectionManager();
			for (DrSelection selection : selectionMap.values()) {
				// Selections being edited are left alone; the map holds each affected selection
				// once.
				if (!selection.isEditing()) {
					selectionManager.updateSelection(selection);
				}
			}
			selectionMap.clear();
		}

		return (createReverseDirection ? this : null);
	}

	@Override /*package*/ boolean restoreFromModel_(IModel model) {

		m_translateX = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSLATE_X,
				0.0f, model);
		m_translateY = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSLATE_Y,
				0.0f, model);

		// Ids that cannot be parsed are logged and skipped, and a missing array is logged, yet
		// restore still reports success.
		List<String> elementIds = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_ELEMENT_IDS, model);
		if (elementIds != null) {
			for (String idString : elementIds) {
				DrUtId id = DrUtIdGenerator.idFromString(idString);
				if (id != null) {
					m_elementIds.add(id);
				} else {
					DrUtLogger.error(0x00, null);
				}
			}
		} else {
			DrUtLogger.error(0x01, null);
		}
			
		return true;
	}
	
	@Override /*package*/ boolean saveToModel_(IModel model) {
		
		if (m_translateX != 0.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSLATE_X,
					m_translateX, model);
		}
		if (m_translateY != 0.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSLATE_Y,
					m_translateY, model);
		}
			
		ArrayList<String> elementIds = new ArrayList<String>(m_elementIds.size());
		for (DrUtId id : m_elementIds) {
			String idString = DrUtIdGenerator.stringFromId(id);
			if (idString != null) {
				elementIds.add(idString);
			} else {
				DrUtLogger.error(0x00, null);
			}
		}
		// The id array is always written, even when empty or when some ids failed to convert.
		DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_ELEMENT_IDS, elementIds, model);
		
		return true;
	}
	
	@Override /*package*/ void destroy_() {
		if (m_elementIds != null) {
			m_elementIds.clear();
			m_elementIds = null;
		}
		
		m_updatedElementIds = null;
	}
}
