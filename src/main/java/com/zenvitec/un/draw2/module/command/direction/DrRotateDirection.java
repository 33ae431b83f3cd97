/*
 * Records a rotation of a list of elements by an angle about a fixed point, and runs it as a
 * direction that can be reversed and saved. Callers set the angle and the fixed point, then queue
 * elements with rotateElement before the direction runs. Execution edits each element that still
 * exists and is rotatable through one shared edit context. It then refreshes each affected
 * selection once. Undo and reverse runs negate the angle, so the same instance serves as its own
 * reverse. The angle, the fixed point and the id list are stored in the model, and zero values are
 * left out.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.PointF;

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
 * 回転
 */
public class DrRotateDirection extends DrDirection {
	/**
	 * Model keys shared by saveToModel_ and restoreFromModel_; changing one breaks loading of
	 * directions saved with the old key.
	 */
	private static final String MODEL_PROPERTY_FIXED_POINT_X = "fx";
	private static final String MODEL_PROPERTY_FIXED_POINT_Y = "fy";
	private static final String MODEL_PROPERTY_ANGLE = "a";
	private static final String MODEL_PROPERTY_ELEMENT_IDS = "i";
	
	/**
	 * Zero means execution does nothing, so setAngleInDegrees snaps near-zero values to exactly 0.
	 */
	private float m_angleInDegrees;
	private final PointF m_fixedPoint = new PointF();
	/**
	 * Holds ids rather than element references, so elements deleted after queuing are skipped at
	 * execution; created in init_ and nulled in destroy_.
	 */
	private ArrayList<DrUtId> m_elementIds;
	/**
	 * Optional set supplied by the caller and never created here; when it is non-null, execution
	 * adds the id of each element it actually rotated.
	 */
	private HashSet<DrUtId> m_updatedElementIds;

	public float angleInDegrees() {
		return m_angleInDegrees;
	}
	public void setAngleInDegrees(float angleInDegrees_) {
		// Any result that checkEquality treats as zero is stored as exactly 0, because execution
		// tests m_angleInDegrees == 0 exactly.
		float angleInDegrees = DrUtMathUtility.adjustDegree(angleInDegrees_);
		if (DrUtMathUtility.checkEquality(angleInDegrees, 0.0f, 5)) {
			m_angleInDegrees = 0;
		}
		else {
			m_angleInDegrees = angleInDegrees;
		}
	}
	public PointF fixedPoint() {
		return m_fixedPoint;
	}
	public void setFixedPoint(PointF fixedPoint) {
		// Copies the coordinates into the owned point, so later changes to the caller's PointF do
		// not move the pivot.
		m_fixedPoint.set(fixedPoint);
	}

	/**
	 * Accepted only before execution and only for non-null, active elements; duplicates are not
	 * filtered, so queuing one element twice rotates it twice.
	 */
	public void rotateElement(DrElement element) {
		if (wasExecuted()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (element == null) {
			DrUtLogger.error(1, null);
			return;
		}
		if (!element.isActive()) {
			DrUtLogger.error(2, null);
			return;
		}
		// Relies on the list created by init_.
		m_elementIds.add(element.uid());
	}

	public HashSet<DrUtId> updatedElementIds() {
		return m_updatedElementIds;
	}
	public void setUpdatedElementIds(HashSet<DrUtId> value) {
		m_updatedElementIds = value;
	}
	
	@Override
	boolean init_() {
		m_elementIds = new ArrayList<DrUtId>();
		m_angleInDegrees = 0.0f;
		return true;
	}

	@Override
	DrDirectionType type_() {
		return DrDirectionType.ROTATE;
	}

	@Override
	boolean hasReverse_() {
		return true;
	}

	@Override
	boolean canSave_() {
		return true;
	}
	@Override
	DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
		// 角度0か要素なしならば処理しない
		if (m_angleInDegrees == 0 || m_elementIds.size() == 0) {
			// Even with nothing to do, returns this as the reverse when asked, the same as the
			// normal path.
			return createReverseDirection ? this : null;
		}

		// [Undo]について
		boolean doReverse = executionType() == DrCommandExecutionType.UNDO || executionType() == DrCommandExecutionType.REVERSE;
		// Example: a recorded 30 degrees runs as -30 on undo or reverse, about the same fixed
		// point, which turns the elements back.
		float angleInDegrees = doReverse ? -m_angleInDegrees : m_angleInDegrees;
		
		// 回転情報を要素に伝える
		DrEditContext editContext = new DrEditContext();
		editContext.setRotateContextWithAngleInDegrees(angleInDegrees, m_fixedPoint);
		
		// 各要素の回転実行
		HashMap<DrUtId, DrSelection> updatedSelectionMap = new HashMap<>();
		DrElementManager elementManager = this.context().elementManager();
		for (DrUtId elementId: m_elementIds) {
			// Elements that are missing or not rotatable are skipped silently and are not added to
			// m_updatedElementIds.
			DrElement element = elementManager.getElementById(elementId);
			// 削除された可能性があるので注意
			if (element != null && element.isRotatable()) {
				// 回転
				element.editWithContext(editContext);

				// 選択更新情報追加
				DrSelection selection = this.context().selectionManager().getSelectionContainsElement(element);
				if (selection != null) {
					updatedSelectionMap.put(selection.uid(), selection);
				}
				if (m_updatedElementIds != null) {
					m_updatedElementIds.add(elementId);
				}
			}
		}
		// 回転選択更新
		if (updatedSelectionMap.size() > 0) {
			DrSelectionManager selectionManager = this.context().selectionManager();
			for (DrSelection selection: updatedSelectionMap.values()) {
				// 編集中の選択は更新しない
				if (!selection.isEditing()) {
					// Refresh happens after every element is rotated, so each selection sees its
					// final geometry.
					selectionManager.updateSelection(selection);
				}
			}
			updatedSelectionMap.clear();
		}
		
		return createReverseDirection ? this : null;
	}

	@Override
	boolean restoreFromModel_(IModel model) {
		{
			float angle = 0.0f;
			// A missing key leaves 0, which matches saveToModel_ omitting a zero angle; this value
			// is not normalized by setAngleInDegrees.
			angle = DrAcModel.floatPropertyForName(MODEL_PROPERTY_ANGLE, angle, model);
			m_angleInDegrees = angle;
		}
		{
			float x = 0.0f;
			float y = 0.0f;
			x = DrAcModel.floatPropertyForName(MODEL_PROPERTY_FIXED_POINT_X, x, model);
			y = DrAcModel.floatPropertyForName(MODEL_PROPERTY_FIXED_POINT_Y, y, model);
			m_fixedPoint.set(x, y);
		}
		{
			// Ids that cannot be parsed are logged and dropped, and a missing list is logged, but
			// the restore still reports success.
			List<String> strings = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_ELEMENT_IDS, model);
			if (strings != null) {
				for (String string: strings) {
					DrUtId elementId = DrUtIdGenerator.idFromString(string);
					if (elementId != null) {
						m_elementIds.add(elementId);
					}
					else {
						DrUtLogger.error(0, null);
					}
				}
			}
			else {
				DrUtLogger.error(1, null);
			}
		}
		return true;
	}

	@Override
	boolean saveToModel_(IModel model) {
		// A zero angle and zero coordinates are not written; restore defaults absent keys to 0, so
		// they still round-trip.
		if (m_angleInDegrees != 0.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_ANGLE, m_angleInDegrees, model);
		}
		if (m_fixedPoint.x != 0.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_FIXED_POINT_X, m_fixedPoint.x, model);
		}
		if (m_fixedPoint.y != 0.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_FIXED_POINT_Y, m_fixedPoint.y, model);
		}
		// Ids with no string form are logged and left out; the id array is always written, even
		// when it is empty.
		ArrayList<String> strings = new ArrayList<>(m_elementIds.size());
		for (DrUtId elementId: m_elementIds) {
			String string = DrUtIdGenerator.stringFromId(elementId);
			if (string != null) {
				strings.add(string);
			}
			else {
				DrUtLogger.error(0, null);
			}
		}
		DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_ELEMENT_IDS, strings, model);
		return true;
	}

	@Override
	void destroy_() {
		// Null check allows destroy_ to run when init_ never did, or to run twice.
		if (m_elementIds != null) {
			m_elementIds.clear();
			m_elementIds = null;
		}
		m_updatedElementIds = null;
	}
}
