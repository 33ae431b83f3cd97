package com.zenvitec.un.draw2.unit;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtSelectModeChangedContext;
import com.zenvitec.nt.NtToolChangedContext;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureRecognizer;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.effect.DrOvEffectLayer;
import com.zenvitec.un.draw2.library.overlay.graphics.DrOvGraphicsLayer;
import com.zenvitec.un.draw2.library.overlay.mask.DrOvMaskLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandLayer;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModule;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrApplyVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetContentPropertiesDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetVariationDirection;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.mode.DrMode;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DrUnUnitController extends NtUnitController implements
          DrUnUnitDefinitions
        , ViewportListener
        , MenuEventListener
        , INsDirectionHandler
        , DrGsGestureEventListener
        , DrUndoManager
        , DrCollaborationManager
        , DrCommandEventListener
        {
    // ----- instance -----

    // instance variables
    private boolean                                  m_active;
    private boolean                                  m_closed;
    private DrUnUnitContext                              m_context;
    private DrModule                                 m_module;
    DrUnTagProxy                                         m_tagProxy;
    private DrOvOverlay                              m_overlay;
    private DrOvDrawerLayer                          m_strokeLayer;
    private DrOvEffectLayer                              m_effectLayer;
    private DrOvDrawerLayer                          m_eraserLayer;
    private DrOvDrawerLayer                          m_lassoLayer;
    private DrOvGraphicsLayer                        m_highlightLayer;
    private DrOvGraphicsLayer                        m_highlightImageLayer;
    private DrOvRubberBandLayer                      m_rubberBandLayer;
    private DrOvMaskLayer                            m_maskLayer;
    private DrGsGestureRecognizer                    m_gestureRecognizer;
    private DrGsGestureRecognizer                    m_gestureRecognizer2;
    private SparseArray<DrOvTouch>                   m_fingerTouchMap;
    private Map<String, DrOvTouch>                   m_penTouchMap;
    private DrOvTouch                                m_mouseTouch;
    private SparseArray<DrUnUnitMode>                    m_unitModeMap;
    private DrMode                                   m_penMode;
    private DrMode                                   m_lassoMode;
    private DrMode                                   m_eraserMode;
    private Sprite                                   m_sprite = _sprite;
    HashSet<DrUtId>                                  m_updatedElementIds;
    HashSet<DrUtId>                                  m_removedElementIds;
    HashMap<DrUtId, HashSet<DrUtId>>                 m_divisionIdsMap;

    @Override
    public void preDestroyController(ControllerContext context) {
        // A second call after close only forwards to super, so teardown runs at most once.
        if (m_closed) {
            super.preDestroyController(context);
            return;
        }

        // disable contents activity
        m_context.setControllerIsClosing(true);

        if (isDirectable()) {
            // direction
            NsDirectionManager directionManager = getAppFrame()
                    .getDirectionManager();
            if (directionManager != null) {
                directionManager.unregisterHandler(this);
            }
        } else {
            // multiselect for lasso
            if( m_context != null && m_context.groupManager().groupCount() > 0) {
                m_context.groupManager().removeAllSingletons();
            }
        }

        // check mode
        if (m_active) {
            deactivate();
        }

        // close
        m_closed = true;

        // sprite
        if( m_sprite != null) {
            // remove canvas
            DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
                @Override
                public void run() {
                    DrAcSprite.removeChild(m_context.canvas());
                }
            });
        }
        
        // gesture
        if (m_gestureRecognizer != null) {
            m_gestureRecognizer.cancelAll();
            m_gestureRecognizer.removeAllEventListeners();
            m_gestureRecognizer = null;
        }

        if (m_gestureRecognizer2 != null) {
            m_gestureRecognizer2.cancelAll();
            m_gestureRecognizer2.removeAllEventListeners();
            m_gestureRecognizer2 = null;
        }

        // touch
        if (m_fingerTouchMap != null) {
            int count = m_fingerTouchMap.size();
            for (int i = 0; i < count; i++) {
                DrOvTouch touch = m_fingerTouchMap.valueAt(i);
                touch.destroy();
            }
            m_fingerTouchMap.clear();
            m_fingerTouchMap = null;
        }

        if (m_mouseTouch != null) {
            m_mouseTouch.destroy();
            m_mouseTouch = null;
        }

        if (m_penTouchMap != null) {
            for (DrOvTouch touch : m_penTouchMap.values()) {
                touch.destroy();
            }
            m_penTouchMap.clear();
            m_penTouchMap = null;
        }

        // mode
        if( m_penMode != null) {
            m_penMode.destroy();
            m_penMode = null;
        }
        if( m_lassoMode != null) {
            m_lassoMode.destroy();
            m_lassoMode = null;
        }
        if( m_eraserMode != null) {
            m_eraserMode.destroy();
            m_eraserMode = null;
        }

        m_unitModeMap = null;

        // overlay
        if( m_overlay != null) {
            //   do with main thread
            DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if( null != m_overlay) {
                        // layers
                        for (int i = 0; i < m_overlay.layerCount(); i++) {
                            m_overlay.layerAtIndex(i).destroy();
                        }
                        m_overlay.removeAllLayers();

                        // destroy
                        m_overlay.destroy();
                        m_overlay = null;

                        // overlay
                        m_strokeLayer = null;
                        m_eraserLayer = null;
                        m_effectLayer = null;
                        m_lassoLayer = null;
                        m_highlightLayer = null;
                        m_highlightImageLayer = null;
                        m_rubberBandLayer = null;
                        m_maskLayer = null;
                    }
                }
            });
        }

        // save content properties
        saveContentProperties();

        // free tag proxy(release)
        m_tagProxy.destroy();

        m_removedElementIds = null;
        m_updatedElementIds = null;
        m_divisionIdsMap = null;

        // module
        if (m_module != null) {
            m_module.destroy();
            m_module = null;
        }

        // context
        if (m_context != null) {
            m_context.destroy();
            m_context = null;
        }

        // super
        super.preDestroyController(context);
    }

    @Override
    public void destroyController(ControllerContext context) {
        // Destroying without preDestroyController first is logged as an error, but super still
        // runs.
        if (!m_closed) {
            DrUtLogger.error(0, null);
        }
        super.destroyController(context);
    }

    @Override
    public void bindToSpriteTree(DfController child, int index) {
    }

    @Override
    public void unbindFromSpriteTree(DfController child) {
    }

    @Override
    public float getX() {
        float ret = 0.0f;

        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            if( m_context != null) {
                // A null content rect gives 0 rather than its coordinates.
                if (!IOSUtil.CGRectIsNull(m_context.contentBounds())) {
                    ret = m_context.contentBounds().x;
                }
            }
        }

        return ret;
    }


    @Override
    public float getY() {
        float ret = 0.0f;

        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            if( m_context != null) {
                if( !IOSUtil.CGRectIsNull(m_context.contentBounds())) {
                    ret = m_context.contentBounds().y;
                }
            }
        }

        return ret;
    }


    @Override
    public float getHeight() {
        float ret = 0.0f;

        if( m_closed) {
            DrUtLogger.error( 0, null);
        } else {
            if( m_context != null) {
                // Height and width are reported in scaled units (stored size times content scale).
                // x and y are not scaled.
                if( !IOSUtil.CGRectIsNull(m_context.contentBounds()))
                ret = m_context.contentBounds().height * m_context.contentScale();
            }
        }

        return ret;
    }

    @Override
    public float getWidth() {
        float ret = 0.0f;

        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            if( m_context != null) {
                if ( !IOSUtil.CGRectIsNull(m_context.contentBounds()) ) {
                    ret = m_context.contentBounds().width * m_context.contentScale();
                }
            }
        }

        return ret;
    }

    @Override
    public double getRotation() {
        // rotation
        double ret = 0.0;

        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            if( m_context != null) {
                ret = m_context.contentAngleInRadians();
            }
        }
        return ret;
    }

    @Override
    public double getContentScale() {
            // contents scale
        double ret;

        // A closed controller reports scale 0. A missing context falls back to 1.
        if (m_closed) {
            DrUtLogger.error(0, null);
            ret = 0.0f;
        } else {
            ret = m_context != null ? m_context.contentScale() : 1.0;
        }

        return ret;
    }

    @Override
    public boolean geometricPropsChanged(GeometricProps geometricProps, DfController childController, EditContext editContext) {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return false;
        }

        // check element
        DrUnitElement element = m_context
                .getUnitElementByChildUnitController(childController);
        if (element == null) {
            return false;
        }

        // create variation direction
        // unit the current property
        RectEx tmpRect = element.rect();
        PointF origin = new PointF(tmpRect.x, tmpRect.y);
        SizeF size = new SizeF(tmpRect.width, tmpRect.height);
        float rotation = element.angleInRadians();

        // notify property
        if (geometricProps.origin != null) {
            origin = geometricProps.origin;
        }
        if (geometricProps.size != null) {
            size = geometricProps.size;
        }
        if (geometricProps.rotation != null) {
            rotation = geometricProps.rotation;
        }

        // variation
        float varTranslateX = origin.x - tmpRect.x;
        float varTranslateY = origin.y - tmpRect.y;

        // A zero-width or zero-height rect keeps a scale factor of 1 instead of dividing by zero.
        // For example, width 100 resized to 150 gives 1.5.
        float varScaleWidth = 1.0f;
        if (tmpRect.width != 0) {
            varScaleWidth = size.width / tmpRect.width;
        }
        float varScaleHeight = 1.0f;
        if (tmpRect.height != 0) {
            varScaleHeight = size.height / tmpRect.height;
        }
        
        float varAngleInDegrees = DrUtMathUtility.degreeFromRadian(rotation - element.angleInRadians());

        // Deltas within the tolerance of checkEquality (precision argument 5) snap to neutral
        // values. This keeps float noise from producing a command.
        if( DrUtMathUtility.checkEquality(varTranslateX, 0.0f, 5)){
            varTranslateX = 0.0f;
        }
        if( DrUtMathUtility.checkEquality(varTranslateY, 0.0f, 5)){
            varTranslateY = 0.0f;
        }
        if( DrUtMathUtility.checkEquality(varScaleWidth, 1.0f, 5)){
            varScaleWidth = 1.0f;
        }
        if( DrUtMathUtility.checkEquality(varScaleHeight, 1.0f, 5)){
            varScaleHeight = 1.0f;
        }
        if( DrUtMathUtility.checkEquality(varAngleInDegrees, 0.0f, 5)){
            varAngleInDegrees = 0.0f;
        }

        // compare
        if (varTranslateX == 0.0f && varTranslateY == 0.0f
                && varScaleWidth == 1.0f && varScaleHeight == 1.0f
                && varAngleInDegrees == 0.0f) {
            // nothing to do
        } else {

            // Create a variation direction
            Object direction = null;
            // In this branch the deltas are folded into the element's stored variation:
            // translation is added, scale is multiplied and the angle is normalized. For example,
            // stored scale 2 with a delta of 1.5 becomes 3.
            if( m_context.editWithVariationAlways()){
                // has variation
                DrSetVariationDirection dir = (DrSetVariationDirection) new DrSetVariationDirection().initWithContext(m_context);

                float translateX = element.translateX() + varTranslateX;
                float translateY = element.translateY() + varTranslateY;
                float scaleWidth = element.scaleWidth() * varScaleWidth;
                float scaleHeight = element.scaleHeight() * varScaleHeight;

                boolean keepWhRatio = false;
                float angleInDegrees = DrUtMathUtility.adjustDegree(element.angleInDegrees() + varAngleInDegrees);

                dir.setVariationToRectBaseElement(element, translateX, translateY, scaleWidth, scaleHeight, false, keepWhRatio, angleInDegrees, element.contentScale());

                direction = dir;
            } else {
                // In this branch the raw deltas are applied as a relative variation with content
                // scale 1.
                DrApplyVariationDirection dir = (DrApplyVariationDirection) new DrApplyVariationDirection().initWithContext(m_context);


                float translateX = varTranslateX;
                float translateY = varTranslateY;
                float scaleWidth = varScaleWidth;
                float scaleHeight = varScaleHeight;

                boolean keepWhRatio = false;
                float angleInDegrees = varAngleInDegrees;
                float contentScale = 1.0f;

                dir.applyVariationToRectBaseElement(element, translateX, translateY, scaleWidth, scaleHeight, false, keepWhRatio, angleInDegrees, contentScale);
                direction = dir;
            }

            // Create a command
            DrCommandExecutionType executionType = DrCommandExecutionType.NONE;
            // With an edit context the command is registered under that context, and unit
            // notification is off during execution. Both flags are restored after executeCommand.
            if (editContext != null) {
                // register event
                executionType = DrCommandExecutionType.REGISTER;
                m_context.setUndoEditContext(editContext);
                m_context.setNotifyUnit(false);

            } else {
                // normal register
                executionType = DrCommandExecutionType.NORMAL;
            }

            // command
            DrCommand command = new DrCommand(m_context);
            command.setDirection((DrDirection) direction);

            // register and execute
            m_context.commandManager()
                    .executeCommand(command, executionType);

            // event
            if (editContext != null) {
                m_context.setUndoEditContext(null);
            }
            if (editContext != null) {
                m_context.setNotifyUnit(true);
            }
        }
        return true;
    }

    @Override
    public void workareaChanged(DfPageController pagecontroller) {
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {

            // cancel touch
            cancelAllTouches();

            // update coordinates
            updateCoordinates();
        }
    }

    @Override
    public void paperSizeChanged(DfPageController pagecontroller) {
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            // same to workareaChanged
            workareaChanged(pagecontroller);
        }
    }

    @Override
    public boolean listenBroadcast(BroadcastContext inContext) {
        if (m_closed) {
            return false;
        }

        boolean ret = false;

        // handle event
        if (inContext instanceof NtToolChangedContext) {
            NtToolChangedContext ctx = (NtToolChangedContext) inContext;
            switch (ctx.getKind()) {
                case PenIndex:
                case PenSettings:
                    handlePenChangedEvent(ctx);
                    ret = true;
                    break;
                case EraserIndex:
                case EraserSettings:
                    handleEraserChangedEvent(ctx);
                    ret = true;
                    break;
                default:
                    break;
            }
        } else if (inContext instanceof NtToolModeChangedContext) {
            NtToolModeChangedContext ctx = (NtToolModeChangedContext) inContext;
            handleToolModeChangedEvent(ctx);
            ret = true;
        } else if (inContext instanceof NtSelectModeChangedContext) {
            handleLassoChangedEvent((NtSelectModeChangedContext) inContext);
        }

        return ret;
    }

    @Override
    public boolean canFocus() {
        return true;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @Override
    public void setFocus(NtFocusOption nsfocusOption) {
        // check activate
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (m_active) {
            DrUtLogger.error(1, null);
        } else {
            activate();
        }
    }

    @Override
    public void killFocus(boolean isFocusOutFromDescendents) {
        // deactivate
        if (!m_closed) {
            if (!m_active) {
                DrUtLogger.error(0, null);
            } else {
                deactivate();
            }
        }
    }

    @Override
    public SizeF getMinSize() {
        return new SizeF(0.0f, 0.0f);
    }

    @Override
    public SizeF getScalingMinSize() {
        return new SizeF(0.0f, 0.0f);
    }

    @Override
    public void setGeometricProps(GeometricProps geometricProps, EditContext editContext, GeometricPropsOption options) {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // get content props
        float rotation = m_context.contentAngleInRadians();
        if (geometricProps.rotation != null) {
            rotation = geometricProps.rotation;
        }

        float contentScale = m_context.contentScale();
        if (geometricProps.contentScale != null) {
            contentScale = geometricProps.contentScale;
        }

        // A copy is made so that the context's own rect stays untouched until the command applies
        // it.
        RectEx contentBounds = new RectEx(m_context.contentBounds());
        if (geometricProps.origin != null) {
            contentBounds.x = geometricProps.origin.x;
            contentBounds.y = geometricProps.origin.y;
        }

        if (geometricProps.size != null) {
            contentBounds.width = geometricProps.size.width;
            contentBounds.height = geometricProps.size.height;

            if (contentScale != 1.0f) {
                contentBounds.width /= contentScale;
                contentBounds.height /= contentScale;
            }
        }

        // compare properties
        if (!DrUtMathUtility.checkEquality(contentBounds, m_context.contentBounds(), 5)
        || !DrUtMathUtility.checkEquality(rotation, m_context.contentAngleInRadians(), 5)
        || !DrUtMathUtility.checkEquality(contentScale, m_context.contentScale(), 5)) {

            // Create direction
            DrSetContentPropertiesDirection dir = (DrSetContentPropertiesDirection) new DrSetContentPropertiesDirection().initWithContext(m_context);

            dir.setContentBounds(contentBounds);
            dir.setContentAngleInRadians(rotation);
            dir.setContentScale(contentScale);

            // Create a command
            DrCommandExecutionType executionType = DrCommandExecutionType.NONE;

            // The undo edit context is set only around this command and cleared again after it.
            if (editContext != null) {
                // register event
                executionType = DrCommandExecutionType.REGISTER;
                m_context.setUndoEditContext(editContext);
            } else {
                // normal register
                executionType = DrCommandExecutionType.NORMAL;
            }

            // command
            DrCommand command = new DrCommand(m_context);
            command.setDirection(dir);

            // register and execute
            m_context.commandManager()
                    .executeCommand(command, executionType);

            // event
            if (editContext != null) {
                m_context.setUndoEditContext(null);
            }
        }
    }

    @Override
    public String extractText() {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return "";
        }

        DrElementManager elementManager = m_context.elementManager();
        int count = elementManager.elementCount();
        // no item
        if (count == 0) {
            return "";
        }

        // enum unit elements
        ArrayList<DrUnitElement> elements = new ArrayList<DrUnitElement>();
        // Walks from the highest order index down to 0. The bound check below skips an index that
        // no longer exists if the element count shrinks while walking.
        count -= 1; // back iteration
        while (count >= 0) {
            if (count < elementManager.elementCount()) {
                DrElement element = elementManager.getElementByOrder(count);
                if (element.type() == DrElementType.UNIT) {
                    elements.add((DrUnitElement)element);
                }
            }
            count--;
        }
        // no unit
        if (elements.size() == 0) {
            return "";
        }
        // sort by y coordinate, then by x
        Collections.sort(elements, new Comparator<DrUnitElement>() {
            @Override
            public int compare(DrUnitElement lhs, DrUnitElement rhs) {
                RectEx lhsBounds = lhs.bounds();
                RectEx rhsBounds = rhs.bounds();
                int result = Float.compare(lhsBounds.y, rhsBounds.y);
                if (result == 0) {
                    result = Float.compare(lhsBounds.x, rhsBounds.x);
                }
                return result;
            }
        });

        // extract
        StringBuilder sb = new StringBuilder();
        for (DrUnitElement element : elements) {
            String text = DrAcUnit.extractText(element.unit());
            // Units with null or empty text add nothing, so no blank lines appear between texts.
            if (text != null && text.length() != 0) {
                sb.append(text).append("\n");
            }
        }
        // no text in any unit
        if (sb.length() == 0) {
            return "";
        }
        // Drops the trailing newline appended after the last text, so "a\nb\n" becomes "a\nb"; sb
        // is known to be non-empty here.
        String result = sb.substring(0, sb.length() - 1);

        return result;
    }

    public Bitmap extractImage() {
        return null;
    }
}
