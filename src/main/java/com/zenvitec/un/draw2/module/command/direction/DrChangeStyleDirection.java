/*
 * Records pen-style changes for stroke, shape and arrow elements and applies them as a reversible
 * drawing direction. Callers register targets with the changeStyleOf methods. Each call builds an
 * internal entry holding the element id, the style to apply (next) and the style it replaces
 * (prev). executeAndCreateReverseDirection_ applies next for normal, register and redo runs and
 * prev for undo and reverse runs, so the one object serves as its own reverse. Entries round-trip
 * through child models via saveToModel_ and restoreFromModel_, and beforeSendModel and
 * afterSendModel rearrange those children around transmission and then restore them.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.DrStStyleManager;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * STROKE、ARROW、SHAPEエレメントに対してのスタイル変更の作業です。
 */
public class DrChangeStyleDirection extends DrDirection {

	/**
	 * コンストラクタ
	 */
	public DrChangeStyleDirection() {
		super();
	}

//  +-----------------------------------------------------------------------------------------+
//  |                                                                                         |
//	|		デフォルトの状態で呼び出されるメソッド                                                   |
//  |                                                                                         |
//  +-----------------------------------------------------------------------------------------+

	/**
	 * 対象のスタイルを変更します。
	 * ストロークエレメント用の変更処理です。
	 * @param element 変更対象のストロークです。
	 * @param newStyle 新しいスタイルです。
	 */
	public void changeStyleOfStrokeElement(DrStrokeElement element, DrStPenStyle newStyle) {
		// Registration is refused once the direction has run, and for a missing or inactive
		// element or a null style; each refusal only logs and leaves the maps untouched.
		if(wasExecuted()) {
			DrUtLogger.error(0,null);
		} else if(element == null) {
			DrUtLogger.error(1,null);
		} else if(!element.isActive()) {
			DrUtLogger.error(2, null);
		} else if(newStyle == null) {
			DrUtLogger.error(3, null);
		} else {
			// The stroke's current pen style becomes prev, and its index range and base stroke id
			// are kept so the change can still reach the pieces of the stroke if the element
			// itself is gone at execution time. Registering the same element twice replaces the
			// first entry, and prev is again read from the element's present style.
			DrChangeStyleInternal internal = new DrChangeStyleInternal();
			internal.setElementId(element.uid());
			internal.setNextStyle(newStyle);
			internal.setPrevStyle(element.penStyle());
			internal.setStrokeStartIndex(element.startIndex());
			internal.setStrokeEndIndex(element.endIndex());
			internal.setBaseStrokeId(element.baseStrokeId());
			m_internalMap.put(internal.elementId(), internal);
			m_targetIdSet.add(element.uid());
		}
	}

	/**
	 * 対象のスタイルを変更します。
	 * シェイプエレメント用の変更処理です。
	 * @param element 変更対象のシェイプです。
	 * @param newStyle 新しいスタイルです。
	 */
	public void changeStyleOfShapeElement(DrShapeElement element, DrStPenStyle newStyle) {
		if(wasExecuted()) {
			DrUtLogger.error(0,null);
		} else if(element == null) {
			DrUtLogger.error(1,null);
		} else if(!element.isActive()) {
			DrUtLogger.error(2, null);
		} else if(newStyle == null) {
			DrUtLogger.error(3, null);
		} else {
			// Shape entries keep no index range, so the -1 defaults stay and a shape that no
			// longer exists at execution time is skipped.
			DrChangeStyleInternal internal = new DrChangeStyleInternal();
			internal.setElementId(element.uid());
			internal.setNextStyle(newStyle);
			internal.setPrevStyle(element.penStyle());
			m_internalMap.put(internal.elementId(), internal);
			m_targetIdSet.add(element.uid());
		}
	}

	/**
	 * 対象のスタイルを変更します。
	 * 矢印エレメント用の変更処理です。
	 * @param element 変更対象のアローです。
	 * @param newStyle 新しいスタイルです。
	 */
	public void changeStyleOfArrowElement(DrArrowElement element, DrStPenStyle newStyle) {
		if(wasExecuted()) {
			DrUtLogger.error(0,null);
		} else if(element == null) {
			DrUtLogger.error(1,null);
		} else if(!element.isActive()) {
			DrUtLogger.error(2, null);
		} else if(newStyle == null) {
			DrUtLogger.error(3, null);
		} else {
			// Arrow entries, like shape entries, carry no index range, so they are skipped at
			// execution when the arrow is gone.
			DrChangeStyleInternal internal = new DrChangeStyleInternal();
			internal.setElementId(element.uid());
			internal.setNextStyle(newStyle);
			internal.setPrevStyle(element.penStyle());
			m_internalMap.put(internal.elementId(), internal);
			m_targetIdSet.add(element.uid());
		}
	}

	/**
	 * スタイルが更新されたエレメントのIDセットを返します
	 */
	public HashSet<DrUtId> updatedElementIds(){
		// Returns the very set passed to setUpdatedElementIds, or null if none was set.
		return m_updatedElementIds;
	}

	/**
	 * スタイルが更新されたエレメントのIDを記録するセットを設定します
	 */
	public void setUpdatedElementIds(HashSet<DrUtId> value){
		// The apply methods add the id of every element whose style actually changed to this set;
		// leaving it null turns that tracking off.
		m_updatedElementIds = value;
	};

//  +-----------------------------------------------------------------------------------------+
//  |                                                                                         |
//	|		メソッドのオーバーライド                                                                 |
//  |                                                                                         |
//  +-----------------------------------------------------------------------------------------+

	@Override
	protected boolean init_() {
		// The send-time stash m_styleModelMap is not created here; beforeSendModel creates it on
		// first use.
		m_internalMap = new HashMap<DrUtId, DrChangeStyleInternal>();
		m_selectionMap = new HashMap<DrUtId, DrSelection>();
		m_targetIdSet = new HashSet<DrUtId>();
		return true;
	}

	@Override
	protected DrDirectionType type_() {
		return DrDirectionType.CHANGE_STYLE;
	}

	@Override
	protected boolean hasReverse_() {
		// A reverse exists because the same entries hold both styles, and the execution type alone
		// decides which one is applied.
		return true;
	}

	@Override
	protected boolean canSave_() {
		return true;
	}

	@Override
	protected DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
		// The direction returns itself as its reverse, or null when the caller does not ask for
		// one.
		DrDirection reverseDirection = this;
		// With no entries there is nothing to apply, but a requested reverse is still this object.
		if(m_internalMap.size() == 0) {
			if(!createReverseDirection) {
				reverseDirection = null;
			}
		} else {
			// 実行方式
			boolean updateModel = false;
			boolean doNormal = true;
			// REDO and NORMAL/REGISTER apply next, UNDO and REVERSE apply prev; only REDO and UNDO
			// also write results back, and only when a model was loaded by restoreFromModel_. Any
			// other type logs and returns before touching an element.
			switch(executionType()) {
			case REDO:
				if(m_model != null) {
					updateModel = true;
				}
				break;
			case REGISTER:
			case NORMAL:
				break;
			case UNDO:
				if(m_model != null) {
					updateModel = true;
				}
				doNormal = false;
				break;
			case REVERSE:
				doNormal = false;
				break;
			default:
				DrUtLogger.error(0,null);
				if(!createReverseDirection) {
					reverseDirection = null;
				}
				return reverseDirection;
			}
			
			DrElementManager elementManager = context().elementManager();
			// Element positions for all targets are looked up once before the loop and passed to
			// the stroke apply as order hints.
			Map<DrUtId,Integer> elementOrderMap = elementManager.getOrderMapOfElementIdSet(m_targetIdSet);
			DrCommandManager commandManager = context().commandManager();
			DrInIntervalManager intervalManager = context().intervalManager();
			DrUtId collaborationId = this.collaborationId();
			for(DrChangeStyleInternal internal : m_internalMap.values()) {
				// 自己変更通知受信チェック
				if( collaborationId != null ) {
					// For this direction's own command, matching the manager's current id, the
					// counter is compared with the latest id recorded for the element. If the
					// counts are equal, the record is cleared and the style is applied. If the
					// incoming count is lower, the entry is skipped, e.g. latest 5 and incoming 3
					// means a newer change already took effect. A higher count or no record is
					// logged and the style is still applied.
					if( bySelf() && commandManager.checkCurrentCollaborationId(collaborationId)) {
						DrUtId latestCollaborationId = commandManager.getLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.CHANGE_STYLE);
						if( latestCollaborationId!= null ) {
							if( collaborationId.count() == latestCollaborationId.count() ) {
								commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.CHANGE_STYLE, null); // 自己のコマンドは打ち消す
							} else if( collaborationId.count() < latestCollaborationId.count() ) {
								continue; // 既にそれ以上に新しいコマンドが反映されているので無視
							} else {
								DrUtLogger.error(1, DrUtIdGenerator.stringFromId(collaborationId));
							}
						} else {
							DrUtLogger.error(2, DrUtIdGenerator.stringFromId(collaborationId));
						}
					} else {
						// 自己のコマンド以外の場合は他の変更タイプの最新IDをクリア
						commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ADD_REMOVE, null);
						commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ERASE, null);
					}
				}

				// 適用スタイルの取り出し
				DrStPenStyle style = null;
				// The live style object is preferred; entries restored from a model carry only the
				// style model, which is rebuilt into a style here. An entry with neither is logged
				// and skipped.
				if(doNormal) {
					if(internal.nextStyle() != null) {
						style = internal.nextStyle();
					} else if(internal.nextStyleModel() != null) {
						style = restoreStyleFromModel(internal.nextStyleModel());
					} else {
						DrUtLogger.error(3, null);
						continue;
					}
				} else {
					if(internal.prevStyle() != null) {
						style = internal.prevStyle();
					} else if(internal.prevStyleModel() != null) {
						style = restoreStyleFromModel(internal.prevStyleModel());
					} else {
						DrUtLogger.error(4, null);
						continue;
					}
				}
				// restoreStyleFromModel yields null when the model is invalid or cannot be
				// rebuilt, so the entry is skipped.
				if(style == null) {
					DrUtLogger.error(5, null);
					continue;
				}

				// 適用処理
				DrElement element = elementManager.getElementById(internal.elementId());
				if(element != null) {
					// エレメントがある場合
					int elementOrder = -1;
					// A missing position leaves the hint at -1, which makes the stroke apply
					// search the element manager for the real position.
					Number orderNum = elementOrderMap.get(element.uid());
					if(orderNum != null) {
						elementOrder = orderNum.intValue();
					} else {
						DrUtLogger.error(6, null);
					}
					// スタイル適用
					DrStPenStyle oldStyle = null;
					// oldStyle is read before applying, because the stroke apply can swap the
					// element for a new object and the pre-change style is needed below.
					switch(element.type()) {
						case STROKE:
							DrStrokeElement stroke = (DrStrokeElement)element;
							oldStyle = stroke.penStyle();
							applyStyleToStrokeElement(stroke, style, elementOrder);
							break;
						case SHAPE:
							DrShapeElement shape = (DrShapeElement)element;
							oldStyle = shape.penStyle();
							applyStyleToShapeElement(shape, style);
							break;
						case ARROW:
							DrArrowElement arrow = (DrArrowElement)element;
							oldStyle = arrow.penStyle();
							applyStyleToArrowElement(arrow, style);
							break;
						default:
							DrUtLogger.error(7, null);
							break;
					}
					// モデルの更新
					boolean saveNextStyle = false;
					boolean savePrevStyle = false;
					// Only styles whose model differs from the stored one are written back. Under
					// undo the roles swap: the style shown before the undo (oldStyle) is compared
					// with next, and the applied style is compared with prev.
					if(updateModel) {
						if(doNormal) {
							if(!DrAcModel.equals(style.model(), internal.nextStyleModel())) {
								saveNextStyle = true;
							}
							if(!DrAcModel.equals(oldStyle.model(), internal.prevStyleModel())) {
								savePrevStyle = true;
							}
						} else {
							if(!DrAcModel.equals(oldStyle.model(), internal.nextStyleModel())) {
								saveNextStyle = true;
							}
							if(!DrAcModel.equals(style.model(), internal.prevStyleModel())) {
								savePrevStyle = true;
							}
						}
					}
					// next always ends up as the forward style and prev as the backward one,
					// whichever way the run went. Example: undo applies prev A over current B,
					// giving next B and prev A, so a following redo applies B again. Each setter
					// also refreshes the matching style model.
					internal.setNextStyle(doNormal?style:oldStyle);
					internal.setPrevStyle(doNormal?oldStyle:style);
					if(saveNextStyle) {
						internal.saveNextStyleModelToModel(internal.model());
					}
					if(savePrevStyle) {
						internal.savePrevStyleModelToModel(internal.model());
					}
				} else if(internal.strokeStartIndex() < 0
					|| internal.strokeEndIndex() < 0) {
					// そもそも存在しないエレメントの場合は反映できない
				} else {
					// エレメントがなくなっている場合は、インターバルの情報を基にストロークのスタイルを変更
					List<DrUtId> subStrokeIds = null;
					// The element is gone but a stroke range was kept, so the change goes through
					// intervals. With a base stroke id, nothing happens if the base stroke still
					// exists or an interval contains the range; otherwise the sub-intervals of the
					// range are the targets. Without one, the intervals grouped under the
					// element's own id are used.
					if(internal.baseStrokeId() != null) {
						if(elementManager.getElementById(internal.baseStrokeId()) != null) {
							// ベースストロークが存在する場合は変更不要
						} else if(intervalManager.getIntervalContainingInterval(
								internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId()) != null) {
							// ベースストロークがインターバルグループに所属している場合も変更不要
						} else {
							subStrokeIds = intervalManager.getSubIntervalsOfInterval(
									internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
						}
					} else {
						subStrokeIds = intervalManager.getIntervalsInGroup(internal.elementId());
					}
					// No sub-strokes means nothing to restyle for this entry.
					if(subStrokeIds == null || subStrokeIds.size() == 0) {
					} else {
						Map<DrUtId,Integer> strokeOrderMap
						 = elementManager.getOrderMapOfElementIdSet(new HashSet<DrUtId>(subStrokeIds));
						for(DrUtId strokeId : subStrokeIds) {
							// Ids from the interval manager are cast straight to strokes; ids with
							// no element are logged and skipped.
							DrStrokeElement stroke = (DrStrokeElement)elementManager.getElementById(strokeId);
							if(stroke == null) {
								DrUtLogger.error(8, DrUtIdGenerator.stringFromId(strokeId));
								continue;
							}
							int strokeOrder = -1;
							Number orderNum = strokeOrderMap.get(strokeId);
							if(orderNum != null) {
								strokeOrder = orderNum.intValue();
							} else {
								DrUtLogger.error(9, null);
							}
							// Next and prev for each sub-stroke are taken before the apply call
							// below, so stroke.penStyle() still gives the pre-change style at that
							// point.
							if(updateModel) {
								// サブストロークごとの変更情報をモデルに追加しておく
								DrChangeStyleInternal subInternal = new DrChangeStyleInternal();
								subInternal.setElementId(strokeId);
								subInternal.setNextStyle(doNormal?style:stroke.penStyle());
								subInternal.setPrevStyle(doNormal?stroke.penStyle():style);
								subInternal.setStrokeStartIndex(stroke.startIndex());
								subInternal.setStrokeEndIndex(stroke.endIndex());
								subInternal.setBaseStrokeId(stroke.baseStrokeId());
								applyStyleToStrokeElement(stroke, style, strokeOrder);
								// Each sub-stroke gets its own child entry in the loaded model; it
								// is not added to m_internalMap, so it counts only once the model
								// is restored again.
								IModel subInternalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, m_model);
								subInternal.saveToModel(subInternalModel);
								DrAcModel.addChild(subInternalModel, m_model);
							} else {
								applyStyleToStrokeElement(stroke, style, strokeOrder);
							}
						}
						// Once every sub-stroke is handled, the vanished element's own child is
						// removed, leaving the model with one entry per sub-stroke in its place.
						if(updateModel) {
							// 全ての変更完了後にインターナルモデルを外す。
							DrAcModel.removeChild(internal.model());
						}
					}
				}
			}
	
			//選択オブジェクトの境界を更新
			if(m_selectionMap.size() > 0) {
				// Selections gathered by the apply methods get their bounds refreshed once each,
				// after all styles have changed; a selection being edited is skipped, and the map
				// is emptied so a later run starts fresh.
				DrSelectionManager selectionManager = context().selectionManager();
				for(DrSelection selection : m_selectionMap.values()) {
					if(selection.isEditing() == false){
						selectionManager.updateSelection(selection);
					}
				}
				m_selectionMap.clear();
			}
	
			//リバースコマンドの作成
			if(!createReverseDirection) {
				reverseDirection = null;
			}
		}
		return reverseDirection;
	}

	@Override
	protected boolean restoreFromModel_(IModel model) {
		// Keeping the model is what enables write-back in REDO and UNDO runs.
		m_model = model; // モデルを保持
		for(IModel internalModel = DrAcModel.firstChild(model)
				; internalModel != null
				; internalModel = DrAcModel.nextSibling(internalModel)) {
			DrChangeStyleInternal internal = new DrChangeStyleInternal();
			internal.restoreFromModel(internalModel);
			// Children without an element id are logged and dropped; a later child with the same
			// id replaces an earlier one.
			if(internal.elementId() != null) {
				m_internalMap.put(internal.elementId(),internal);
				m_targetIdSet.add(internal.elementId());
			} else {
				DrUtLogger.error(0, null);
			}
		}
		return true;
	}

	@Override
	protected boolean saveToModel_(IModel model) {
		// One child of the internal model type is written per entry, in the map's iteration order.
		for(DrChangeStyleInternal internal : m_internalMap.values()) {
			IModel internalModel = DrAcModel.newModelWithType(
					MODEL_TYPE_INTERNAL, model);
			internal.saveToModel(internalModel);
			DrAcModel.addChild(internalModel, model);
		}
		return true;
	}

	@Override
	protected void destroy_() {
		// モデルの破棄
		m_model = null;
		// Each container is null-checked because the style stash exists only after a send and the
		// others after init_.
		if ( m_internalMap != null ){
			m_internalMap.clear();
			m_internalMap = null;
		}
		if ( m_styleModelMap != null ){
			m_styleModelMap.clear();
			m_styleModelMap = null;
		};
		if ( m_selectionMap != null ){
			m_selectionMap.clear();
			m_selectionMap = null;
		};
		if ( m_targetIdSet != null ){
			m_targetIdSet.clear();
			m_targetIdSet = null;
		};
		m_updatedElementIds = null;
	};

	// 送信前にモデルからスタイル情報を退避する
	@Override
	public void beforeSendModel( IModel model ){
		// Before sending, the prev style is taken out of each child and stashed by element id, so
		// only next goes out; afterSendModel puts it back.
		super.beforeSendModel(model);

		boolean doNormal = true;
		// UNDO and REVERSE set doNormal false and fall through to the shared break; unknown types
		// log and return without changing the model.
		switch(executionType()) {
		case UNDO:
		case REVERSE:
			doNormal = false;
		case REDO:
		case REGISTER:
		case NORMAL:
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}
		
		if ( m_styleModelMap == null ){
			m_styleModelMap = new HashMap<DrUtId, IModel>();
		}
		for(IModel internalModel = DrAcModel.firstChild(model)
				; internalModel != null
				; internalModel = DrAcModel.nextSibling(internalModel)) {

			// エレメントのID取得
			DrUtId elementId = DrChangeStyleInternal.getElementIdFromModel(internalModel);
			// Normal runs send next unchanged and hold back prev.
			if ( doNormal ){
				// 送信前はCurrentStyleはprevに格納されているので保存
				IModel curStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, internalModel);
				if(curStyleModel != null) {
					DrAcModel.removePropertyForName (MODEL_PROPERTY_PREV_STYLE_MODEL, internalModel); // 上書きで問題ないけど明示的に消す
					m_styleModelMap.put(elementId, curStyleModel);
				}
			} else {
				// 送信前はBeforeStyleは既にnextに格納されているので保存
				IModel curStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, internalModel);
				if(curStyleModel != null) {
					m_styleModelMap.put(elementId, curStyleModel);
				}					
				// 送信前はAfterStyleはprevに格納されているので保存
				curStyleModel = DrAcModel.modelPropertyForName (MODEL_PROPERTY_PREV_STYLE_MODEL, internalModel);
				if(curStyleModel != null) {
					DrAcModel.removePropertyForName (MODEL_PROPERTY_PREV_STYLE_MODEL, internalModel); // 上書きで問題ないけど明示的に消す
					DrAcModel.setModelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, curStyleModel, internalModel);
				} else {
					DrAcModel.removePropertyForName (MODEL_PROPERTY_NEXT_STYLE_MODEL, internalModel);	
				}
			}
		}
	}
	
	// 送信後モデルに状態情報を戻す
	@Override
	public void afterSendModel( IModel model ){
		// Puts back what beforeSendModel removed, but only if something was stashed.
		super.afterSendModel(model);
	
		// 保存していたstyle情報のモデルで復元
		if ( m_styleModelMap.size() != 0 ){
			// 実行方式
			boolean doNormal = true;
			switch(executionType()) {
			case UNDO:
			case REVERSE:
				doNormal = false;
			case REDO:
			case REGISTER:
			case NORMAL:
				break;
			default:
				DrUtLogger.error(0, null);
				return;
			}
		
			for(IModel internalModel = DrAcModel.firstChild(model)
					; internalModel != null
					; internalModel = DrAcModel.nextSibling(internalModel)) {
				// スタイルモデルの復元
				DrUtId elementId = DrChangeStyleInternal.getElementIdFromModel(internalModel);
				// Undo and reverse children still hold the moved style in next; it goes back to
				// prev and the stashed one back to next, e.g. n=A becomes n=B, p=A again. Every
				// child then records this direction's collaboration id as the element's latest
				// style change, which the echo check in execution compares against.
				IModel prevStyleModel = m_styleModelMap.get(elementId);
				if ( doNormal ){
					// prevにCurrentStyle情報が入っているので復帰
					if( prevStyleModel != null ) {
						DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, prevStyleModel, internalModel);
					}
				} else {
					// UNDOの場合はnextにBeforeStyleが既にあるので、それをprevに保存してnextにCurrentStyleを復帰
					IModel nextStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, internalModel);
					if( nextStyleModel != null ) {
						DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, nextStyleModel, internalModel);
					}
					if( prevStyleModel != null ) {
						DrAcModel.setModelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, prevStyleModel, internalModel);
					} else {
						DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, internalModel);
					}
				}
				// onlineコラボレーション時は適用の登録
				context().commandManager().setLatestCollaborationIdOfTarget(elementId, DrDirectionType.CHANGE_STYLE, this.collaborationId());
			}
			// Clearing stops stale models from being restored after a later send.
			m_styleModelMap.clear(); // 保存したスタイル情報は不要
		}
	}

//  +-----------------------------------------------------------------------------------------+
//  |                                                                                         |
//	|		プライベートメソッド                                                                     |
//	|																	   						|
//  +-----------------------------------------------------------------------------------------+
	/**
	 * スタイルをモデルから復帰
	 */
	private DrStPenStyle restoreStyleFromModel(IModel styleModel) {
		// An unusable model gives null. Otherwise a style already held by the style manager for
		// this model is reused. If none is held, the style is rebuilt, swapped for an equal
		// managed style if one exists, or given a fresh id.
		if(!DrStPenStyle.checkPenStyleModel(styleModel)) {
			return null;
		}
		// 復元処理
		DrStPenStyle style = null;
		DrStStyleManager styleManager = context().styleManager();
		style = (DrStPenStyle)styleManager.getStyleByModel(styleModel);
		if(style == null) {
			// スタイルマネージャーにない場合はモデルから復元
			style = (DrStPenStyle)DrStStyle.restoreStyleFromModel(styleModel);
			if(style == null) {
				return null;
			}
			// スタイルセットにすでにはいっているか
			DrStPenStyle newStyle = (DrStPenStyle)styleManager.getStyleEqualsToStyle(style);
			if(newStyle != null) {
				style = newStyle;
			} else {
				style.setUid(styleManager.generateStyleId());
			}
		}
		return style;
	}
	
	/** ストロークエレメントのスタイル更新（単体） */
	private void applyStyleToStrokeElement(DrStrokeElement element, DrStPenStyle penStyle, int orderHint) {
		// Nothing happens when the style already matches, so unchanged elements are neither
		// recorded nor marked modified. The hint is kept only if it is in range and still points
		// at this element. Otherwise the position is searched again, e.g. hint 7 after the element
		// moved to 6.
		if(!penStyle.isEqualToPenStyle(element.penStyle())) {
			DrElementManager elementManager = context().elementManager();
			if((orderHint < 0) || (orderHint >= elementManager.elementCount())
					|| ( elementManager.getElementByOrder(orderHint) != element)) {
				orderHint = elementManager.getOrderOfElement(element); // 変更が加えられてなければそのまま使うが、そうでなければ探索しなおす。
			}
			// エレメントの保持する選択オブジェクトも取得
			DrSelectionManager selectionManager = context().selectionManager();
			// The selection is captured before the change so its bounds can be refreshed after the
			// run.
			DrSelection beforeSelection = selectionManager.getSelectionContainsElement(element);
			if(beforeSelection != null) {
				m_selectionMap.put(beforeSelection.uid(), beforeSelection);
			}
			// ストロークとペンスタイルの変更
			DrStrokeElement stroke = DrStrokeElement.changePenStyleOfStrokeElement(element, penStyle);
			// The style change may return a new stroke object. If it does, the old one is replaced
			// at the same position in the element manager and in its selection; a selection that
			// does not list the element is only logged.
			if(element != stroke) {
				elementManager.removeElement(element);
				elementManager.addElement(stroke, orderHint);
				if(beforeSelection != null) {
					int selectionOrder = beforeSelection.getOrderOfElement(element);
					if(selectionOrder >= 0) {
						beforeSelection.removeElement(element);
						beforeSelection.addElement(stroke, selectionOrder);
					} else {
						//　選択対象にないエレメントには対応しない
						DrUtLogger.error(0, null);
					}
				}
			}
			// The id recorded is that of the element passed in.
			if ( m_updatedElementIds != null ){
				m_updatedElementIds.add( element.uid() );
			}

			// 状態更新
			setModifiedModel(true);
			setModifiedCanvas(true);
		}
	}
	
	/** シェイプエレメントのスタイル更新（単体） */
	private void applyStyleToShapeElement(DrShapeElement element, DrStPenStyle penStyle) {
		// Shapes are changed through changePenStyleOfShapeElement without a returned object, so no
		// element-manager replacement is needed.
		if(!penStyle.isEqualToPenStyle(element.penStyle())) {
			// エレメントの保持する選択オブジェクトも取得
			DrSelectionManager selectionManager = context().selectionManager();
			DrSelection beforeSelection = selectionManager.getSelectionContainsElement(element);
			if(beforeSelection != null) {
				m_selectionMap.put(beforeSelection.uid(), beforeSelection);
			}
			// 変更
			DrShapeElement.changePenStyleOfShapeElement(element, penStyle);
			// 状態更新
			if ( m_updatedElementIds != null ){
				m_updatedElementIds.add( element.uid() );
			}
			setModifiedModel(true);
			setModifiedCanvas(true);
		}
	}
	
	/** アローエレメントのスタイル更新（単体） */
	private void applyStyleToArrowElement(DrArrowElement element, DrStPenStyle penStyle) {
		// Arrows, like shapes, are changed without replacing the element in the manager.
		if(!penStyle.isEqualToPenStyle(element.penStyle())) {
			// エレメントの保持する選択オブジェクトも取得
			DrSelectionManager selectionManager = context().selectionManager();
			DrSelection beforeSelection = selectionManager.getSelectionContainsElement(element);
			if(beforeSelection != null) {
				m_selectionMap.put(beforeSelection.uid(), beforeSelection);
			}
			// 変更
			DrArrowElement.changePenStyleOfArrowElement(element, penStyle);
			// 状態更新
			if ( m_updatedElementIds != null ){
				m_updatedElementIds.add( element.uid() );
			}
			setModifiedModel(true);
			setModifiedCanvas(true);
		}
	}
	
//  +-----------------------------------------------------------------------------------------+
//  |                                                                                         |
//	|		インナークラス                                                                           |
//  |                                                                                         |
//  +-----------------------------------------------------------------------------------------+
	
	/**
	 * 単位ごとのスタイル変更情報を保持するクラス（カプセル化）
	 */
	private static class DrChangeStyleInternal {
	
		/**
		 * Each style slot has a live object and a model. After a restore only the models are set;
		 * the objects are filled in when the entry is executed.
		 */
		private DrUtId m_elementId;				/** エレメントID */
		DrStPenStyle m_nextStyle;				/** 次のスタイル */
		private IModel m_nextStyleModel;		/** 次のスタイルモデル */
		DrStPenStyle m_prevStyle;				/** 前のスタイル */
		private IModel m_prevStyleModel;		/** 前のスタイルモデル */
		/**
		 * -1 means no stroke range; only values of zero or more are saved, and a negative start or
		 * end makes a missing element be skipped.
		 */
		private double m_strokeStartIndex = -1.0;		/** ストローク開始インデックス */
		private double m_strokeEndIndex = -1.0;		/** ストローク終了インデックス */
		private DrUtId m_baseStrokeId;			/** ベースストロークID */
		/**
		 * The child model the entry was restored from; it stays null for entries created through
		 * the changeStyleOf methods.
		 */
		private IModel m_model;					/** 対応するモデル */
	
		//  +-----------------------------------------------------------------------------------------+
		//  |                                                                                         |
		//	|		アクセサ                                                                                 |
		//  |                                                                                         |
		//  +-----------------------------------------------------------------------------------------+
	
		private IModel model() {
			return m_model;
		}
	
		private void setModel(IModel value) {
			m_model = value;
		}
	
		private DrUtId elementId() {
			return m_elementId;
		}
	
		private void setElementId(DrUtId value) {
			m_elementId = value;
		}
	
		private DrStPenStyle nextStyle() {
			return m_nextStyle;
		}
	
		private void setNextStyle(DrStPenStyle nextStyle) {
			// Also copies the style's model, while a null style leaves any earlier model in place.
			m_nextStyle = nextStyle;
			if(nextStyle != null) {
				m_nextStyleModel = nextStyle.model();
			}
		}
	
		private IModel nextStyleModel() {
			return m_nextStyleModel;
		}
	
		private void setNextStyleModel(IModel value) {
			m_nextStyleModel = value;
		}
	
		private DrStPenStyle prevStyle() {
			return m_prevStyle;
		}
	
		private void setPrevStyle(DrStPenStyle prevStyle) {
			m_prevStyle = prevStyle;
			if(prevStyle != null) {
				m_prevStyleModel = prevStyle.model();
			}
		}
	
		private IModel prevStyleModel() {
			return m_prevStyleModel;
		}
	
		private void setPrevStyleModel(IModel value) {
			m_prevStyleModel = value;
		}

		private double strokeStartIndex() {
			return m_strokeStartIndex;
		}
	
		private void setStrokeStartIndex(double value) {
			m_strokeStartIndex = value;
		}
	
		private double strokeEndIndex() {
			return m_strokeEndIndex;
		}
	
		private void setStrokeEndIndex(double value) {
			m_strokeEndIndex = value;
		}
	
		private DrUtId baseStrokeId() {
			return m_baseStrokeId;
		}
	
		private void setBaseStrokeId(DrUtId value) {
			m_baseStrokeId = value;
		}
	
		//  +-----------------------------------------------------------------------------------------+
		//  |                                                                                         |
		//	|		プライベートメソッド                                                                     |
		//	|																	   						|
		//  +-----------------------------------------------------------------------------------------+
	
		/**
		 * 引数のモデルから情報を復帰。
		 * 基本的にスタイルモデルをそのまま保持して、スタイルの復帰はスタイルの取得前に都度行う
		 */
		private void restoreFromModel(IModel model) {
			// Absent index properties fall back to the current field values, -1 for a new entry.
			m_model = model;
			m_elementId = DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
			m_nextStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL,model);
			m_prevStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, model);
			m_strokeStartIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
			m_strokeEndIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
			m_baseStrokeId = DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
		}
	
		/**
		 * Each absent value is removed rather than skipped, so saving over an existing child
		 * leaves no stale property behind.
		 */
		private void saveToModel(IModel model) {
			saveElementIdToModel(model);
			saveNextStyleModelToModel(model);
			savePrevStyleModelToModel(model);
			saveStrokeStartIndexToModel(model);
			saveStrokeEndIndexToModel(model);
			saveBaseStrokeIdToModel(model);
		}
	
		private void saveElementIdToModel(IModel model) {
			if(m_elementId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID,model);
			}
		}
	
		private void saveNextStyleModelToModel(IModel model) {
			if(m_nextStyleModel != null) {
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, m_nextStyleModel, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL,model);
			}
		}
	
		private void savePrevStyleModelToModel(IModel model) {
			if(m_prevStyleModel != null) {
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, m_prevStyleModel, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, model);
			}
		}

		private void saveStrokeStartIndexToModel(IModel model) {
			if(m_strokeStartIndex >= 0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, model);
			}
		}

		private void saveStrokeEndIndexToModel(IModel model) {
			if(m_strokeEndIndex >= 0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, model);
			}
		}

		private void saveBaseStrokeIdToModel(IModel model) {
			if(m_baseStrokeId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, m_baseStrokeId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
			}
		}
	
		/**
		 * Static so the send hooks can read a child's element id without building an entry.
		 */
		private static DrUtId getElementIdFromModel(IModel model) {
			return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
		}
	}

//  +-----------------------------------------------------------------------------------------+
//  |                                                                                         |
//	|		フィールド                                                                               |
//  |                                                                                         |
//  +-----------------------------------------------------------------------------------------+

	
	/**
	 * エレメントとスタイルのインターナルデータの対応表
	 */
	private HashMap<DrUtId,DrChangeStyleInternal> m_internalMap;

	/**
	 * スタイルを変更したエレメントを含む選択オブジェクト
	 */
	private Map<DrUtId,DrSelection> m_selectionMap;
	
	/** 変更対象のエレメントのIDセット */
	private HashSet<DrUtId> m_targetIdSet;

	/** コマンド実行で更新されたエレメントのIDセット */
	private HashSet<DrUtId> m_updatedElementIds;

	/**
	 * 送信時に退避したスタイルモデル（エレメントID別）
	 */
	private Map<DrUtId, IModel> m_styleModelMap;
		

	/**
	 * 対応するモデル
	 */
	private IModel m_model;
	
//  +-----------------------------------------------------------------------------------------+
//  |                                                                                         |
//  |     プロパティ名とモデルタイプなど定数                                                    |
//	|																	   						|
//  +-----------------------------------------------------------------------------------------+

	private static final String MODEL_PROPERTY_NEXT_STYLE_MODEL = "n";
	/**
	 * These keys name the properties of each child model; the same keys must be used when saving
	 * and when restoring.
	 */
	private static final String MODEL_PROPERTY_PREV_STYLE_MODEL = "p";
	private static final String MODEL_PROPERTY_ELEMENT_ID = "i";
	private static final String MODEL_PROPERTY_STROKE_START_INDEX = "s";
	private static final String MODEL_PROPERTY_STROKE_END_INDEX = "e";
	private static final String MODEL_PROPERTY_BASE_STROKE_ID = "b";

	private static final String MODEL_TYPE_INTERNAL = "i";

};
