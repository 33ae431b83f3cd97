/*
 * Carries the state of one conversion run: the converter, an options map, an optional progress
 * tracker and the IModelManager being converted. The subconverter key depends on the item's
 * direction. endSubconverting saves the manager to state data after each Incoming item. The
 * progress calls do nothing while progress is null.
 */
package com.zenvitec.cv;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;

import java.util.Map;

/*
 * CvModelConverter 用の文脈を表すクラスです。
 */
public class CvConvertContext extends CmContext {

	public CvModelConverter converter;
	public Map<String, Object> options;
	public CvConvertProgress progress;

	/**
	 * Only the model manager is supplied here; converter, options and progress start null and are
	 * assigned by the caller.
	 */
	public CvConvertContext(IModelManager modelManager) {
		this.modelManager = modelManager;
		this.converter = null;
		this.options = null;
		this.progress = null;
	}

	// 変換の種類の名前を返します。
	// Outgoing では {@link IModel#getModelType()}、Incoming では外部表現の文字列を返します。
	// 対象がない場合は null を返します。
	public String subconverterKeyOfItem(CvConvertItem item) {
		// Example: an Outgoing item with a model gives that model's type, while an Incoming item
		// that has only a model gives null.
		CvConvertType convertType = item.convertType;
		if (CvConvertType.Outgoing == convertType) {
			if (null != item.model) {
				return item.model.getModelType();
			}
		} else if (CvConvertType.Incoming == convertType) {
			if (null != item.externalRef) {
				return CmUtils.toString(item.externalRef);
			}
		}
		return null;
	}

	// 変換処理を開始します。
	// @param item 変換処理の対象を指定します。
	public void beginSubconverting(CvConvertItem item) {
	}

	// 変換処理を終了します。
	// Incoming の場合は状態データへの保存を行います。
	// @param item 終了する変換処理の対象を指定します。
	public void endSubconverting(CvConvertItem item) {
		// Outgoing items end without saving; each Incoming item triggers a save with a cramped
		// save context.
		if (CvConvertType.Incoming == item.convertType)
		{
			ModelManagerSaveContext context = new ModelManagerSaveContext();
			context.setCramped(true);
			modelManager.ensureSavedToStateData(context);
		}
	}

	// 進捗状態を更新します。
	// {@link #progress}が非nullであれば、{@link CvConvertProgress#update()}を呼ぶだけです。
	public void updateProgress() {
		if (null != progress) {
			progress.update();
		}
	}

	// 進捗ゲージを満杯にします。
	// {@link #progress}が非nullであれば、{@link CvConvertProgress#fill()}を呼ぶだけです。
	public void fillProgress() {
		if (null != progress) {
			progress.fill();
		}
	}

	// 対象となる{@link IModelManager}を返します。
	public IModelManager getModelManager() {
		return modelManager;
	}

	private IModelManager modelManager;
}
