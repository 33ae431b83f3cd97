/*
 * Wraps a document-settings model with typed accessors for thumbnail, header, footer, front cover,
 * printing, title rule and text unit properties. Text unit properties go to an NtTextUnitSettings
 * built over the same manager, type and model. Most getters use valueOrDefault, which returns the
 * stored property or, when it is missing, the shared default, and then writes that default into
 * the model, so a read can change the model. buildInitModel stamps the latest version and every
 * non-null default onto a new model. setFrontCover is the only setter here that raises
 * onPropertyChangedEvent.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.text.IUnTextSettings;

import java.util.HashMap;
import java.util.Map;

public class NtDocumentSettings extends Settings implements IUnTextSettings
{
    // -モデルプロパティ名の定義
    public class ModelProp
    {
        public final static String THUMBNAIL = "thumbnail";
        public final static String THUMBNAIL_TYPE = "thumbnailType";
        public final static String HEADER = "header";
        public final static String FOOTER = "footer";
        public final static String TEXT_UNIT_USE_SYSTEM = "useSystemTextSettings";
        public final static String FRONT_COVER = "frontCover";
        public final static String NO_FRONT_COVER_ON_PRINTING = "noFrontCoverOnPrinting";

        public final static String TITLERULE = "titleRule";
    }

    // -モデルタイプ
    public final static String MODELTYPE = "MMJNtDocumentSettings";
    public final static String MODELTYPE_THUMBNAIL = "thumbnail";

    // -モデルバージョン
    public final static int MMJNT_MODELPROPVALUE_DOCSETTINGS_VERSION_LATEST = 1;

    // -デフォルト値
    private static Map<String, Object> _defaultValues;
    @SuppressWarnings("serial")
    private static Map<String, Object> getDefaultValues() {
        if (_defaultValues == null) {
            // Double-brace initialization creates an anonymous HashMap subclass, hence the serial
            // warning suppression above.
            _defaultValues = new HashMap<String, Object>(){{
                put(ModelProp.THUMBNAIL_TYPE, DocThumbnailType.Auto.intValue());
                // The thumbnail has no default value; it lives in a child model that setThumbnail
                // creates on demand.
                put(ModelProp.THUMBNAIL, null);
                put(ModelProp.HEADER, "");
                put(ModelProp.FOOTER, "");
                put(ModelProp.TEXT_UNIT_USE_SYSTEM, true);
                put(ModelProp.FRONT_COVER, false);
                put(ModelProp.NO_FRONT_COVER_ON_PRINTING, false);
            }};
        }
        return _defaultValues;
    }

    // - Instance variables
    /**
     * 文字ユニットの設定
     */
    NtTextUnitSettings _textUnitSettings;

    public CmEventListener<String> onPropertyChangedEvent;

    // Methods
    public NtDocumentSettings(SettingsManager manager, String modelType, IModel model)
    {
        super(manager, modelType, model);
        // Both objects write to the same model, so text unit properties and document properties
        // share one property space.
        _textUnitSettings = new NtTextUnitSettings(manager, modelType, model);
        onPropertyChangedEvent = new CmEventListener<String>();
    }

    // プロパティを返す、ただしデフォルト値が設定されている場合はデフォルト値
    public Object valueOrDefault(String propertyName)
    {
        Object result = getModel().getPropertyAsObject(propertyName);
        // When there is neither a stored value nor a default (TITLERULE, THUMBNAIL), the assert
        // fires if assertions are enabled; otherwise null is returned.
        if (result == null) {
            result = getDefaultValues().get(propertyName);
            if (result == null) {
                assert(false);
            } else {
                // The default is written back so later reads find a stored value.
                getModel().setPropertyWithObject(propertyName, result);
            }
        }
        return result;
    }

    // 初期値をセットする
    public static void buildInitModel(IModel model)
    {
      model.setVersion(MMJNT_MODELPROPVALUE_DOCSETTINGS_VERSION_LATEST);
        for (String key: getDefaultValues().keySet()) {
            Object val = getDefaultValues().get(key);
            // Null defaults are skipped, so THUMBNAIL stays unset on a new model.
            if (val != null) {
                model.setPropertyWithObject(key, val);
            }
        }
    }

    // 地域に依存する設定を削除する
    public void removeLocaleDependantSettings()
    {
        _textUnitSettings.removeLocaleDependantSettings();
    }

    public enum DocThumbnailType
    {
        Auto(0),
        User(1);

        private int _intValue;

        DocThumbnailType(int value)
        {
            _intValue = value;
        }

        public int intValue()
        {
            return _intValue;
        }

        /**
         * Overload by int, alongside the enum's implicit valueOf(String); an unknown value such as
         * 2 throws IncompatibleClassChangeError.
         */
        public static DocThumbnailType valueOf(int intValue)
        {
            for (DocThumbnailType val : DocThumbnailType.values()) {
                if (val.intValue() == intValue) {
                    return val;
                }
            }
            throw new IncompatibleClassChangeError("cannot cast int to NtDocumentSettings.DocThumbnailType");
        }
    };

    public DocThumbnailType getThumbnailType()
    {
        // The stored value must unbox as an Integer; for example, stored 1 gives User.
        return DocThumbnailType.valueOf((int) valueOrDefault(ModelProp.THUMBNAIL_TYPE));
    }

    public void setThumbnailType(DocThumbnailType value)
    {
        getModel().setProperty(ModelProp.THUMBNAIL_TYPE, value.intValue());
    }

    /**
     * The blob sits inside a child model under the same "thumbnail" key that links the child; if
     * no child has been created, null is returned.
     */
    public Blob getThumbnail()
    {
        IModel thumbnailModel = getModel().getPropertyAsModel(ModelProp.THUMBNAIL);
        if (thumbnailModel == null) {
            return null;
        }
        return thumbnailModel.getPropertyAsBlob(ModelProp.THUMBNAIL);
    }

    public void setThumbnail(Blob value)
    {
        // The first set creates the thumbnail child model and attaches it before storing the blob.
        IModel thumbnailModel = getModel().getPropertyAsModel(ModelProp.THUMBNAIL);
        if (thumbnailModel == null) {
            thumbnailModel = getModel().getModelManager().newModel(MODELTYPE_THUMBNAIL);
            getModel().setProperty(ModelProp.THUMBNAIL, thumbnailModel);
        }
        thumbnailModel.setProperty(ModelProp.THUMBNAIL, value);
    }

    public String getHeader()
    {
        return (String) valueOrDefault(ModelProp.HEADER);
    }

    public void setHeader(String value)
    {
        getModel().setProperty(ModelProp.HEADER, value);
    }

    public String getFooter()
    {
        return (String) valueOrDefault(ModelProp.FOOTER);
    }

    public void setFooter(String value)
    {
        getModel().setProperty(ModelProp.FOOTER, value);
    }

    /**
     * Tells an absent property apart from a stored false.
     */
    public boolean isExistUseSystemTextSettings()
    {
        Object result = getModel().getPropertyAsObject(ModelProp.TEXT_UNIT_USE_SYSTEM);
        return result != null;
    }

    public boolean getUseSystemTextSettings()
    {
        Object result = getModel().getPropertyAsObject(ModelProp.TEXT_UNIT_USE_SYSTEM);
        // An absent value is written as false before valueOrDefault runs, so the default true is
        // never reached here. A true value appears only through buildInitModel or a setter.
        if (result == null) {
            getModel().setProperty(ModelProp.TEXT_UNIT_USE_SYSTEM, false);
        }
        return CmUtils.toBool(valueOrDefault(ModelProp.TEXT_UNIT_USE_SYSTEM));
    }

    public void setUseSystemTextSettings(boolean value)
    {
        getModel().setProperty(ModelProp.TEXT_UNIT_USE_SYSTEM, value);
    }

    // -IUnTextSettings I/F
    @Override
    public float getTextUnitLineHeight()
    {
        return _textUnitSettings.getTextUnitLineHeight();
    }

    @Override
    public void setTextUnitLineHeight(float value)
    {
        _textUnitSettings.setTextUnitLineHeight(value);
    }

    @Override
    public String getTextUnitFontFamily()
    {
        return _textUnitSettings.getTextUnitFontFamily();
    }

    @Override
    public void setTextUnitFontFamily(String value)
    {
        _textUnitSettings.setTextUnitFontFamily(value);
    }

    @Override
    public float getTextUnitFontSize()
    {
        return _textUnitSettings.getTextUnitFontSize();
    }

    @Override
    public void setTextUnitFontSize(float value)
    {
        _textUnitSettings.setTextUnitFontSize(value);
    }

    @Override
    public String getTextUnitRuledLineStyle()
    {
        return _textUnitSettings.getTextUnitRuledLineStyle();
    }

    @Override
    public void setTextUnitRuledLineStyle(String value)
    {
        _textUnitSettings.setTextUnitRuledLineStyle(value);
    }

    @Override
    public String getTextUnitBorderStyle()
    {
        return _textUnitSettings.getTextUnitBorderStyle();
    }

    @Override
    public void setTextUnitBorderStyle(String value)
    {
        _textUnitSettings.setTextUnitBorderStyle(value);
    }

    @Override
    public String getTextUnitBackgroundColor()
    {
        return _textUnitSettings.getTextUnitBackgroundColor();
    }

    @Override
    public void setTextUnitBackgroundColor(String value)
    {
        _textUnitSettings.setTextUnitBackgroundColor(value);
    }

    @Override
    public float getTextUnitBackgroundColorAlpha()
    {
        return _textUnitSettings.getTextUnitBackgroundColorAlpha();
    }

    @Override
    public void setTextUnitBackgroundColorAlpha(float value)
    {
        _textUnitSettings.setTextUnitBackgroundColorAlpha(value);
    }

    @Override
    public String getTextUnitFontColor()
    {
        return _textUnitSettings.getTextUnitFontColor();
    }

    @Override
    public void setTextUnitFontColor(String value)
    {
        _textUnitSettings.setTextUnitFontColor(value);
    }

    public boolean hasFrontCover()
    {
        return CmUtils.toBool(valueOrDefault(ModelProp.FRONT_COVER));
    }

    public void setFrontCover(boolean value)
    {
        getModel().setProperty(ModelProp.FRONT_COVER, value);

        // The event name "HasFrontCover" differs from the model key "frontCover"; listeners must
        // match on this name.
        onPropertyChanged("HasFrontCover");
    }

    public boolean getNoFrontCoverOnPrinting()
    {
        return CmUtils.toBool(valueOrDefault(ModelProp.NO_FRONT_COVER_ON_PRINTING));
    }

    public void setNoFrontCoverOnPrinting(boolean value)
    {
        getModel().setProperty(ModelProp.NO_FRONT_COVER_ON_PRINTING, value);
    }

    public String getTitleRule()
    {
        return (String) valueOrDefault(ModelProp.TITLERULE);
    }

    public void setTitleRule(String value)
    {
        getModel().setProperty(ModelProp.TITLERULE, value);
    }

    protected void onPropertyChanged(String propertyName)
    {
        // Nothing is fired when no listener is registered.
        if (!onPropertyChangedEvent.isEmpty()) {
            onPropertyChangedEvent.fire(propertyName);
        }
    }
}
