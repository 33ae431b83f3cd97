/*
 * Records a scaling of a list of elements by a factor about a fixed point, and runs it as a
 * direction that can be reversed and saved. Callers set the factor and the fixed point, then queue
 * elements with scaleElement before the direction runs. Execution edits each element that still
 * exists and is resizable through one shared edit context. A negative factor is applied only to
 * elements that report they can be reversed. Undo and reverse runs use the reciprocal factor, and
 * each affected selection is refreshed once. The scale, the fixed point and the id list are stored
 * in the model, and default values are left out.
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
 * 拡大縮小
 */
public class DrScaleDirection extends DrDirection {
	/**
	 * Model keys shared by saveToModel_ and restoreFromModel_; changing one breaks loading of
	 * directions saved with the old key.
	 */
	private static final String MODEL_PROPERTY_SCALE = "s";
	private static final String MODEL_PROPERTY_FIXED_POINT_X = "fx";
	private static final String MODEL_PROPERTY_FIXED_POINT_Y = "fy";
	private static final String MODEL_PROPERTY_ELEMENT_IDS = "i";
	
	/**
	 * One means execution does nothing; zero is never accepted through setScale.
	 */
	private float m_scale;
	private final PointF m_fixedPoint = new PointF();
	/**
	 * Holds ids rather than element references, so elements deleted after queuing are skipped;
	 * created in init_ and nulled in destroy_.
	 */
	private ArrayList<DrUtId> m_elementIds;
	/**
	 * Optional set supplied by the caller; when it is non-null, execution adds the id of each
	 * element it actually scaled.
	 */
	private HashSet<DrUtId> m_updatedElementIds;

	public float scale() {
		return m_scale;
	}
	public void setScale(float scale_) {
		// Zero is logged and the previous value is kept, since undo divides by the scale.
		if (scale_ == 0.0f) {
			DrUtLogger.error(0, null);
			return;
		}
		// Values that checkEquality treats as 1 are stored as exactly 1, so the exact test in
		// execution skips them.
		if (DrUtMathUtility.checkEquality(scale_, 1.0f, 5)) {
			m_scale = 1.0f;
		}
		else {
			m_scale = scale_;
		}
	}
	public PointF fixedPoint() {
		return m_fixedPoint;
	}
	public void setFixedPoint(PointF fixedPoint) {
		// Copies the coordinates, so later changes to the caller's point do not move the pivot.
		m_fixedPoint.set(fixedPoint);
	}

	/**
	 * Accepted only before execution and only for non-null, active elements; duplicates are not
	 * filtered, so queuing one element twice scales it twice.
	 */
	public void scaleElement(DrElement element) {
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
		m_scale = 1.0f;
		return true;
	}

	@Override
	DrDirectionType type_() {
		return DrDirectionType.SCALE;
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
		// スケール1か要素なしならば処理しない
		if (m_scale == 1.0 || m_elementIds.size() == 0) {
			// Even with nothing to do, returns this as the reverse when asked.
			return createReverseDirection ? this : null;
		}

		// [Undo]について
		boolean doReverse = executionType() == DrCommandExecutionType.UNDO || executionType() == DrCommandExecutionType.REVERSE;
		// Example: 2 runs as 0.5 on undo; -1 runs as -1, so a mirror undoes itself and the same
		// elements pass the reversible check.
		float scale = doReverse ? (1.0f / m_scale) : m_scale;

		// 拡大縮小情報を要素に伝える
		DrEditContext editContext = new DrEditContext();
		editContext.setScaleContext(scale, m_fixedPoint);

		// 各要素の拡大縮小実行
		HashMap<DrUtId, DrSelection> updatedSelectionMap = new HashMap<>();
		DrElementManager elementManager = this.context().elementManager();
		for (DrUtId elementId: m_elementIds) {
			// Elements that are missing or not resizable are skipped, as are elements that cannot
			// be reversed when the factor is negative; none of these are recorded in
			// m_updatedElementIds.
			DrElement element = elementManager.getElementById(elementId);
			// 削除された可能性があるので注意。負の倍率は反転可能な要素のみ
			if (element != null && element.isResizable() && (scale > 0.0f || element.isReversible())) {
				// 拡大縮小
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
		// 拡大縮小選択更新
		if (updatedSelectionMap.size() > 0) {
			DrSelectionManager selectionManager = this.context().selectionManager();
			for (DrSelection selection: updatedSelectionMap.values()) {
				// 編集中の選択は更新しない
				if (!selection.isEditing()) {
					// Runs after every element is scaled, so each selection sees its final
					// geometry.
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
			float scale = 1.0f;
			// A missing key leaves 1, which matches saveToModel_ omitting a scale of 1; this value
			// does not pass through setScale.
			scale = DrAcModel.floatPropertyForName(MODEL_PROPERTY_SCALE, scale, model);
			m_scale = scale;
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
		// A scale of 1 and zero coordinates are not written; restore falls back to the same
		// defaults.
		if (m_scale != 1.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_SCALE, m_scale, model);
		}
		if (m_fixedPoint.x != 0.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_FIXED_POINT_X, m_fixedPoint.x, model);
		}
		if (m_fixedPoint.y != 0.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_FIXED_POINT_Y, m_fixedPoint.y, model);
		}
		// Ids with no string form are logged and left out; the array is always written.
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
