package com.zenvitec.un.text;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtEventTagChanged;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.CtTaggedObjectFilter;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.collabo.UnTextUnitDirectionData;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.paragtable.ParagraphInfo;
import com.zenvitec.un.text.model.paragtable.ParagraphTable;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.util.UnRubberBandSupport;
import com.zenvitec.un.util.UnTaggableSaveObject;
import java.util.ArrayList;
import java.util.List;

/**
 * 文字ユニットを表現する
 *
 */
public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener, INsDirectionHandler, IStringWithStrokesArrayDelegate {

    private boolean _isSupportReedit;
    private boolean _collaboModified = false;
    private boolean _collaboOtherEditting = false;
    private boolean editing;
    private UnRubberBandSupport _rubberBand;

    /**
     * ソフトウェアキーボードからの入力を受けるための View
     *
     */
    public class ViewForSoftInput extends View {

        public ViewForSoftInput(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

            InputConnection ic;
            if (NtMazecImsManager.isUseMazec()) {
                ic = null;
            } else {
                ic = createInputConnection(outAttrs);
            }

            return ic;
        }

        public TUInputConnection _ic;

        public InputConnection createInputConnection(EditorInfo outAttrs) {

            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
            //mazec API 用のパラメータ
            outAttrs.privateImeOptions = "com.zenvitec.mazec-api?ver=2";
            _isSupportReedit = false;
            _ic = new TUInputConnection(this, UnTextUnit.this);
            return _ic;

        }


        @Override
        public boolean onCheckIsTextEditor() {
            boolean result;
            if (NtMazecImsManager.isUseMazec()) {
                result = false;
            } else {
                result = true;
            }
            return result;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return UnTextUnit.this.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return UnTextUnit.this.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void handleDirections(List<NsReceivedDirection> receivedDirections, INsDirectionObserver observer, Runnable runnable) {
        try {
            //無視すべきテキスト系のモデルを末尾からチェックし、あったら即座にdestroyする。
            //テキスト用のモデルと、対象となるディレクションだけをリストにいれる。
            int directionCount = receivedDirections.size();
            ArrayList<UnTextUnitDirectionData> reflectArray = new ArrayList<UnTextUnitDirectionData>();
            UnTextUnitDirectionData latestTextModelDirection = null;
            // Walk newest to oldest so the first text-model direction addressed to this unit is
            // the latest one; every older text-model direction is destroyed, and only that latest
            // one is applied.
            for (int i = directionCount - 1; i >= 0; i--) {
                final NsReceivedDirection recvDirection = receivedDirections.get(i);
                if (UnTextUnitDirectionData.isTargetTextModelDirection(recvDirection.direction())) {
                    final IModel model = (IModel) recvDirection.direction();
                    if (latestTextModelDirection != null) {
                        // テキスト系の場合、最新値のみリスペクトするので、それ以外はdestroyで。
                        model.destroy();
                    } else {
                        final String unitID = model.getPropertyAsString("unitId");
                        // Text-model directions for other units are destroyed right away; they
                        // never reach reflectArray and so are never destroyed a second time below.
                        if(getDirectionHandlerID().equals(unitID)) {
                            //自分であればリストの一番上に
                            latestTextModelDirection = new UnTextUnitDirectionData(recvDirection.direction(), recvDirection.receiveInfo().bySendBack);
                            // Inserting at index 0 while walking backwards puts reflectArray back
                            // into arrival order, with the latest text model at its own place
                            // among the other target directions.
                            reflectArray.add(0, latestTextModelDirection);
                        } else {
                            //自分そのものでなければ、すぐに destroy
                            model.destroy();
                        }
                    }
                } else if (UnTextUnitDirectionData.isTargetDirection(recvDirection.direction())) {
                    reflectArray.add(0, new UnTextUnitDirectionData(recvDirection.direction(), recvDirection.receiveInfo().bySendBack));
                }
            }

            //要求の解析
            for (UnTextUnitDirectionData direction : reflectArray) {
                // A failure in one direction is swallowed so the rest still apply, and destroy
                // below still runs for the failed one.
                try {
                    if (direction.isTextModelTypeDirection()) {
                        // Directions sent back from this side are not applied again, but they are
                        // still destroyed.
                        if (!direction.bySendback()) {
                            //ディレクションを反映する
                            reflectDirectionWithTextModel((TextModel) direction.getDirection());
                        }
                    } else if (!direction.isModelTypeDirection()) {
                        direction.isDictionaryTypeDirection();
                    }
                } catch (Exception e) {
                    // 反映に失敗したディレクションは無視する
                }
                direction.destroy();
            }
            reflectArray.clear();
        } finally {
            // Runs even when parsing throws, so the observer is always told the document and page
            // changed and the runnable is always called.
            observer.documentModified();
            observer.pageContentsChanged(getPageController());

            runnable.run();
        }
    }

    /**
     * While editing, only position, size, rotation and scale are taken from the incoming model, so
     * the text being typed is not overwritten.
     */
    private void reflectDirectionWithTextModel(TextModel directionTextModel) {
        if (editing) {
            //編集中なら、幾何情報だけ反映する
            reflectGeometricPropsFromModel(directionTextModel);
        } else {
            /* テキストはundo情報がないため、タグ情報をまっさらにしてしまうため、
            * 予めCtObjectListener 経由で外部向けにも更新をかける
            */
            UnTaggableSaveObject dummyRootObject = null;
            List<CtTaggableObject> dummyParagraphs = null;
            final CtObjectListener ctListener = getObjectListener();
            if (null!=ctListener) {
                final String dummyID = CmLocalIdManager.getInstance().generateSubIdWithType("unit");
                dummyRootObject = UnTaggableSaveObject.createObject(getObjectType(), dummyID , null, null);
                dummyParagraphs = new ArrayList<CtTaggableObject>();
                List<CtTaggableObject> paragraphInfos = new ArrayList<CtTaggableObject>();
                collectAllParagraphInfos(paragraphInfos, true);
                for (CtTaggableObject paragraphInfo : paragraphInfos) {
                    UnTaggableSaveObject dummyParagraph = UnTaggableSaveObject.createObject(paragraphInfo.getObjectType(), paragraphInfo.getObjectId() , dummyRootObject, dummyRootObject);
                    ctListener.notifyObjectTransferred(paragraphInfo, dummyParagraph);
                    dummyParagraphs.add(dummyParagraph);
                }
                ctListener.notifyObjectTransferred(this, dummyRootObject);
            }
            final TextModel selfTextModel = getTextModel();
            selfTextModel.applyModel(directionTextModel);
            selfTextModel.setModified(true);

            _collaboModified = false;

            // A missing x, y, width or height becomes 0 and a missing contentScale becomes 1, so a
            // direction without them moves and resizes the unit to those values.
            final float x = (float) directionTextModel.getPropertyAsDouble("x", 0.0);
            final float y = (float) directionTextModel.getPropertyAsDouble("y", 0.0);
            final float w = (float) directionTextModel.getPropertyAsDouble("width", 0.0);
            final float h = (float) directionTextModel.getPropertyAsDouble("height", 0.0);
            final float contentScale = (float) directionTextModel.getPropertyAsDouble("contentScale", 1.0);

            final GeometricProps props = new GeometricProps();
            props.origin = new PointF(x, y);
            props.size = new SizeF(w, h);
            props.contentScale = contentScale;
            // Read before the geometry is set and written back after the line table is remade, so
            // the self-adjusting width flag on the text model is kept across the update.
            final boolean widthSelfAdjustment = selfTextModel.unitWidthSelfAdjustment;
            setGeometricPropsSelf(props, null, false, false, false, null, true, null, true);

            final float rotation = (float) directionTextModel.getPropertyAsDouble("rotation", 0.0);
            final float selfRotation = (float) selfTextModel.getPropertyAsDouble("rotation", 0.0);
            // Rotation goes in a second call and only when it differs from the current rotation.
            if (selfRotation != rotation) {
                final GeometricProps rotationProps = new GeometricProps();
                rotationProps.rotation = rotation;
                setGeometricPropsSelf(rotationProps, null, false, false, false, null, true, null, true);
            }


            selfTextModel.needsRemakeLineTable(null);
            selfTextModel.unitWidthSelfAdjustment = widthSelfAdjustment;

            //dummyParagraph と紐つける
            if (null!=dummyRootObject && null!=dummyParagraphs) {
                final List<CtTaggableObject> newParagraphs = new ArrayList<CtTaggableObject>();
                collectAllParagraphInfos(newParagraphs, false);
                // New paragraphs are matched to placeholders by order: with 3 old and 2 new
                // paragraphs, the first two placeholders are transferred and the third is reported
                // as removed; with 2 old and 3 new, the third new paragraph gets nothing.
                for (CtTaggableObject newParagraph : newParagraphs) {
                    if (dummyParagraphs.size()<=0)
                        break;
                    ctListener.notifyObjectTransferred(dummyParagraphs.get(0), newParagraph);
                    dummyParagraphs.remove(0);
                }
                ctListener.notifyObjectTransferred(dummyRootObject, this);
                if (dummyParagraphs.size()>0) {
                    ctListener.notifyObjectsRemoving(dummyParagraphs);
                }
            }
        }
    }

    /**
     * Unlike the full reflect, a property that is absent is left out of props, so only origin,
     * size or scale actually present in the model are applied.
     */
    private void reflectGeometricPropsFromModel(IModel model) {
        if (null!=model) {
            final GeometricProps props = new GeometricProps();
            if(model.hasProperty("x") && model.hasProperty("y")) {
                props.origin = new PointF((float)model.getPropertyAsDouble("x", 0), (float)model.getPropertyAsDouble("y", 0));
            }
            if(model.hasProperty("width") && model.hasProperty("height")) {
                props.size = new SizeF((float)model.getPropertyAsDouble("width", 0), (float)model.getPropertyAsDouble("height", 0));
            }
            if(model.hasProperty("rotation")) {
                props.rotation = (float)model.getPropertyAsDouble("rotation", 0);
            }
            if(model.hasProperty("contentScale")) {
                // A contentScale that is present but cannot be read becomes 0 here, not 1.
                props.contentScale = (float)model.getPropertyAsDouble("contentScale", 0);
            }

            final TextModel selfTextModel = getTextModel();
            selfTextModel.setModified(true);
            UnTextUnitStateManager.sharedInstance().setCollaboModifiedFlagOnIdle(false);


            final GeometricProps rect = new GeometricProps();
            rect.origin = props.origin;
            rect.size = props.size;
            rect.contentScale = props.contentScale;
            final boolean widthSelfAdjustment = selfTextModel.unitWidthSelfAdjustment;
            setGeometricPropsSelf(rect, null, false, false, false, null, true, null, true);

            // rotation の指定が無い場合は 0.0f として扱う
            final float value;
            if (props.rotation != null) {
                value = props.rotation;
            } else {
                value = 0.0f;
            }
            final float selfRotation = (float) selfTextModel.getPropertyAsDouble("rotation", 0.0);
            if (selfRotation != value) {
                final GeometricProps rotationProps = new GeometricProps();
                rotationProps.rotation = value;
                setGeometricPropsSelf(rotationProps, null, false, false, false, null, true, null, true);
            }


            selfTextModel.needsRemakeLineTable(null);
            selfTextModel.unitWidthSelfAdjustment = widthSelfAdjustment;

            // The rubber band is refreshed only while the unit has focus, so its frame follows the
            // new geometry.
            if (hasFocus()) {
                _rubberBand.update();
            }
        }
    }

    public void setCollaboOtherEdittingFlag(boolean otherEditting) {
        // Redraw only when the flag actually changes.
        if (otherEditting != _collaboOtherEditting) {
            _collaboOtherEditting = otherEditting;
            setNeedsDisplay();
        }
    }

    /**
     * 選択中のパラグラフの AuthorInfo を収集する
     */
    @Override
    public void collectSelectedAuthorInfos(List<NtAuthorInfo> result) {
        TextRange range = getSelectedTextRange();
        ParagraphTable paragraphTable = getTextModel().getParagraphTable();

        // With an empty selection only the paragraph at the caret is checked; otherwise every
        // paragraph from the one holding the start to the one holding the end, both included.
        if (range.isEmpty()) {
            int ix = paragraphTable.getParagraphIndexFromTextPosition(range.getStart());
            ParagraphInfo paragInfo = paragraphTable.paragraphInfoAt(ix);
            ParagraphStyle parafStyle = (null == paragInfo ? null : paragInfo.getParagraphStyle());
            if (null != parafStyle && parafStyle.getAuthorInfo() != null)
                result.add(parafStyle.getAuthorInfo());
        } else {
            int startIx = paragraphTable.getParagraphIndexFromTextPosition(range.getStart());
            int endIx = paragraphTable.getParagraphIndexFromTextPosition(range.getEnd());
            for (int ix = startIx; ix <= endIx; ix++) {
                ParagraphInfo paragInfo = paragraphTable.paragraphInfoAt(ix);
                ParagraphStyle parafStyle = (null == paragInfo ? null : paragInfo.getParagraphStyle());
                if (null != parafStyle && parafStyle.getAuthorInfo() != null)
                    result.add(parafStyle.getAuthorInfo());
            }
        }
    }

    @Override
    public void notificateAuthorInfoCreating(MutableParagraphStyle paragStyle) {
        // An existing author info is kept; a new one is stamped with the current time only when
        // none is set.
        if (paragStyle.getAuthorInfo() == null) {
            paragStyle.setAuthorInfo(NtAuthorInfo.newAuthorInfoOfNow());
        }
    }

    public RectF getRectIncludingParagraph(ParagraphInfo info) {
        return getTextModel().getRectIncludingParagraph(info);
    }

    //パラグラフがタグ付けされているかを返す
    @Override
    public boolean hasTag(MMJEdTrdParagraphMark tag, ParagraphInfo paragInfo) {

        // Assumes paragInfo is a TaggedParagraphInfo; any other ParagraphInfo throws
        // ClassCastException.
        CtTaggedObjectFilter filter = getObjectFilterForTag();
        return filter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_PARAGRAPH,
                getUnitId(),
                ((TaggedParagraphInfo)paragInfo).getObjectId());
    }


    /**
     * Only element-type events owned by this unit count; the first paragraph whose tag id matches
     * the element gets the Voice mark or has its mark cleared, and only its first character is
     * redrawn.
     */
    private void onTagChangedEvent(List<CtEventTagChanged> tagChangedEvents) {
        for (CtEventTagChanged oneEvent : tagChangedEvents) {
            if (CtObjectType.CT_OBJTYPE_ELEM == oneEvent.getObjectType()) {
                String unitId = oneEvent.getOwnerId();
                if (unitId.equals(getUnitId())) {
                    String elementId = oneEvent.getObjectId();
                    ParagraphTable paragTable = getTextModel().getParagraphTable();
                    int count = paragTable.count();
                    for (int ix = 0; ix < count; ix++) {
                        TaggedParagraphInfo paragraphInfo = (TaggedParagraphInfo)paragTable.paragraphInfoAt(ix);
                        ParagraphStyle paragStyle = paragraphInfo.getParagraphStyle();
                        if (null != paragStyle) {
                            if (elementId.equals(paragStyle.getTagId())) {
                                int lineNo = paragraphInfo.startLine.lineNo;
                                if (oneEvent.isExistTagInstance()) {
                                    getTextModel().setParagraphMarkOfLine(MMJEdTrdParagraphMark.Voice, lineNo);
                                } else {
                                    getTextModel().clearParagraphMarkOfLine(lineNo);
                                }
                                LineInfo lineInfo = getTextModel().getLineTable().getLineInfoAtIndex(lineNo);
                                TextPosition endPos = getTextModel().positionFromPosition(lineInfo.position, 1);
                                invalidateRange(new TextRange(lineInfo.position, endPos));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public List<CtTaggableObject> getSelectedTaggableObjects(CtTaggedObjectFilter filter) {

        TextModel model = getTextModel();

        // A null list from the model is returned as null; with no filter the list is returned as
        // it is, otherwise a new list holding only matches.
        List<CtTaggableObject> paragraphInfos = model.selectedParagraphInfos(null);

        if (null!=paragraphInfos) {
            if (null!=filter) {
                List<CtTaggableObject> result = new ArrayList<CtTaggableObject>();
                for(CtTaggableObject paragraphInfo : paragraphInfos ) {
                    if (filter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_PARAGRAPH,
                            getUnitId(),
                            paragraphInfo.getObjectId())) {
                        result.add(paragraphInfo);
                    }
                }
                paragraphInfos = result;
            }
        } else {
            paragraphInfos = null;
        }
        return paragraphInfos;
    }

    /**
     * Counts the same paragraphs getSelectedTaggableObjects would return, with 0 for a null list.
     */
    @Override
    public int getSelectedTaggableObjectCount(CtTaggedObjectFilter filter) {

        TextModel model = getTextModel();


        int count;
        List<CtTaggableObject> paragraphInfos = model.selectedParagraphInfos(null);

        if (null!=paragraphInfos) {
            if (null==filter) {
                count = paragraphInfos.size();
            } else {
                count = 0;
                for(CtTaggableObject paragraphInfo : paragraphInfos ) {
                    if (filter.select(CtTaggedObjectFilter.CtObject.CT_OBJECT_PARAGRAPH,
                            getUnitId(),
                            paragraphInfo.getObjectId())) {
                        count++;
                    }
                }
            }
        } else {
            count = 0;
        }
        return count;
    }


    //////////////////////////////////////////////////////////////
    //スペルチェック
    //////////////////////////////////////////////////////////////

    /**
     * スペルチェックの選択肢
     */
    private enum SpellCheckCmdId {
        NotReplace, Replace
    }


    private class SelectionModifierCursorController extends CursorController {
        public SelectionModifierCursorController() {
            super();
        }
        @Override
        public boolean forSelection() {
            return true;
        }

        private HandleView leftHandle =
                new HandleView(this, 0);
        private HandleView rightHandle =
                new HandleView(this, 2);
        public void setFocus() {
            leftHandle.setFocus();
            rightHandle.setFocus();
            updateRotate();
        }
        public void killFocus() {
            leftHandle.killFocus();
            rightHandle.killFocus();
        }

        @Override
        public void updateRotate() {
            // The rotation comes from the sprite's global matrix: atan2(skewY, scaleY) gives the
            // angle of its y axis, for example skewY 1 and scaleY 0 give 90 degrees. With no
            // matrix the handles stay at 0.
            Matrix mt = _sprite.getGlobalMatrix();
            float deg = 0;
            if (null!=mt) {
                float[] mtVal = new float[9];
                mt.getValues(mtVal);
                double rad = Math.atan2(mtVal[Matrix.MSKEW_Y], mtVal[Matrix.MSCALE_Y]);
                deg = (float)( 180.0 * rad / Math.PI );
            }
            leftHandle.setRotation(deg);
            rightHandle.setRotation(deg);
        }

        public void show() {
            updatePosition();
            // The insertion handle is hidden first so the caret handle and the selection handles
            // never show together.
            hideInsertionPointCursorController();
            leftHandle.show();
            rightHandle.show();
        }

        public void hideImmediately() { leftHandle.hideImmediately(); rightHandle.hideImmediately(); }
        public boolean isShowing() {
            return leftHandle.isShowing() || rightHandle.isShowing();
        }

        public void updatePosition() {
            TextRange textRange = getSelectedTextRange();
            TextPosition startPos = textRange.getStart();
            TextPosition endPos = textRange.getEnd();
            leftHandle.positionAtCursor(startPos);
            rightHandle.positionAtCursor(endPos);
        }

        @Override
        public void updatePosition(HandleView cursorHandle, PointF eventPt) {
            TextRange textRange = getSelectedTextRange();
            TextPosition selStart = textRange.getStart();
            TextPosition selEnd = textRange.getEnd();

            //ドラッグされたノブに対応する現在の選択端
            TextPosition oldPos = ((cursorHandle == leftHandle) ? selStart : selEnd );
            PointF spritePt = viewportToTextSprite(eventPt);

            //文字ユニット座標からヒステリシスをチェックして位置を求める
            TextPosition newPos = getHysteresisPosition(spritePt, oldPos);

            // Keeps the selection at least one character long: the left end stops one position
            // before the end, for example end 10 limits start to 9.
            if (cursorHandle == leftHandle) {
                // Only a changed end updates the selection and notifies listeners, so drags within
                // the hysteresis cause no events.
                if (newPos.compareTo(selStart) != 0) {
                    //左ノブがドラッグされた場合、選択範囲の終端を考慮する
                    TextPosition startLimitPos = getTextModel().positionFromPosition(selEnd, -1);
                    if (1 == newPos.compareTo(startLimitPos)) {
                        //左端が選択範囲の終端を超えないようにする
                        newPos = startLimitPos;
                    }

                    setSelectedTextRange(new TextRange(newPos, selEnd));
                    notifySelectedRangeChanged();
                }
            } else {
                if (newPos.compareTo(selEnd) != 0) {
                    //右ノブがドラッグされた場合、選択範囲の始端を考慮する
                    TextPosition endLimitPos = getTextModel().positionFromPosition(selStart, 1);
                    // Likewise the right end stops one position after the start, for example start
                    // 4 limits end to 5.
                    if (-1 == newPos.compareTo(endLimitPos)) {
                        //右端が選択範囲の始端を超えないようにする
                        newPos = endLimitPos;
                    }

                    setSelectedTextRange(new TextRange(selStart, newPos));
                    notifySelectedRangeChanged();
                }
            }

        }

    }
    private class InsertionPointCursorController extends CursorController {
        public InsertionPointCursorController() {
            super();
        }
        @Override
        public boolean forSelection() {
            return false;
        }

        private final HandleView handle =
                new HandleView(this, 1);
        public void setFocus() {
            handle.setFocus();
            updateRotate();
        }
        public void killFocus() {
            handle.killFocus();
        }

        @Override
        public void updateRotate() {
            Matrix mt = _sprite.getGlobalMatrix();
            float deg = 0;
            if (null!=mt) {
                float[] mtVal = new float[9];
                mt.getValues(mtVal);
                double rad = Math.atan2(mtVal[Matrix.MSKEW_Y], mtVal[Matrix.MSCALE_Y]);
                deg = (float)( 180.0 * rad / Math.PI );
            }
            handle.setRotation(deg);
        }

        public void show() {
            updatePosition();
            handle.show();
            // After showing, the handle hides itself after a delay.
            hideDelayed();
        }

        private void hideDelayed() {
            handle.hideDelayed();
        }

        public void hideImmediately() {
            handle.hideImmediately();
        }
        public boolean isShowing() {
            return handle.isShowing();
        }

        public void updatePosition() {
            // The caret is taken as the end of the selected range.
            TextPosition pos = getSelectedTextRange().getEnd();
            handle.positionAtCursor(pos);
        }

        @Override
        public void updatePosition(HandleView handle, PointF eventPt) {
            PointF spritePt = viewportToTextSprite(eventPt);
            // 現在の挿入ポイント位置からのヒステリシスチェック
            TextPosition oldPos = getSelectedTextRange().getEnd();
            TextPosition newPos = getHysteresisPosition(spritePt, oldPos);
            // Only a new position collapses the selection to a caret there and notifies listeners.
            if (newPos.compareTo(oldPos) != 0) {
                //新しい位置設定
                setSelectedTextRange(new TextRange(newPos));
                notifySelectedRangeChanged(true);
            }
        }
    }

}
