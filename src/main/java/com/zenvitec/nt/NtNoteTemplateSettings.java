/*
 * Copies a note's document settings between its model and plain public fields, so a title rule,
 * header, footer, cover options, text-unit style and password hash can be read from one document
 * and written to another. Each method builds a temporary SettingsManager over the root model with
 * the document settings factory, fetches the settings named MMJNtDocumentSettings, and destroys
 * the manager when done. applyFromModelMgr fills the fields, applyToModelMgr writes them back
 * while skipping style values that are null, and formatTitle turns the stored title rule into a
 * title with the current date and time.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.UnitStyles;

import java.util.Date;

public class NtNoteTemplateSettings {
	
	/**
	 * The title rule may contain %D and %T, which formatTitle replaces with the localized date and
	 * time.
	 */
	public String titleRule;
	public String header;
	public String footer;
	
	public boolean hasFrontCover;
	public boolean noFrontCoverOnPrinting;
	/**
	 * Stored inverted in the model as the use-system-text-settings flag; both apply methods negate
	 * it.
	 */
	public boolean useNoteTextSettings;
	/**
	 * Must be non-null before applyToModelMgr, which reads its members directly.
	 */
	public UnitStyles textUnitStyles;
	public boolean hasRecordings;
	
	public String passwordHash;		//ノートパスワードのハッシュ
	
	public void applyFromModelMgr(IModelManager modelMgr) {
		SettingsFactory settingsFactory = NtFactoryMaps.createDocumentSettingsFactory();
		SettingsManager	settingsManager = new SettingsManager();
		settingsManager.init(modelMgr.getRootModel(), settingsFactory);

		NtDocumentSettings docSettings = (NtDocumentSettings)settingsManager.getSettings("MMJNtDocumentSettings");
		titleRule = docSettings.getTitleRule();
		header = docSettings.getHeader();
		footer = docSettings.getFooter();
		hasFrontCover = docSettings.hasFrontCover();
		noFrontCoverOnPrinting = docSettings.getNoFrontCoverOnPrinting();
		useNoteTextSettings = !docSettings.getUseSystemTextSettings();

		// Background falls back to white when the CSS string cannot be parsed; the stored alpha
		// fraction is scaled to 0..255 and capped at 255, e.g. 0.5 gives round(127.5) = 128.
		int bgColor = Color.WHITE;
		Integer n = DataUtil.createUIColorWithCSSColorString(docSettings.getTextUnitBackgroundColor());
		if(n != null) bgColor = n.intValue();
		int alpha = Math.round(Math.min(docSettings.getTextUnitBackgroundColorAlpha() * 255.0f, 255.0f));
		bgColor = ColorUtils.colorWithAlpha(bgColor, alpha);
		UnitStyles styles = new UnitStyles();
		styles.fontSize = docSettings.getTextUnitFontSize();
		n = DataUtil.createUIColorWithCSSColorString(docSettings.getTextUnitFontColor());
		// Font color falls back to black when the string cannot be parsed.
		styles.charColor = (n != null) ? n.intValue():Color.BLACK;
		styles.lineHeight = docSettings.getTextUnitLineHeight();
		styles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(docSettings.getTextUnitRuledLineStyle());
		styles.bgColor = bgColor;
		styles.unitBorderStyle = DataUtil.createBorderStyleFromString(docSettings.getTextUnitBorderStyle());
		textUnitStyles = styles;

		passwordHash = NtDocument.getPasswordHash(modelMgr);

		// Destroyed only after every read, since docSettings was obtained from this manager.
		settingsManager.destroy();
	}

	public void applyToModelMgr(IModelManager modelMgr) {
		SettingsFactory settingsFactory = NtFactoryMaps.createDocumentSettingsFactory();
		SettingsManager	settingsManager = new SettingsManager();
		settingsManager.init(modelMgr.getRootModel(), settingsFactory);
		
		NtDocumentSettings docSettings = (NtDocumentSettings)settingsManager.getSettings("MMJNtDocumentSettings");
		docSettings.setTitleRule(titleRule);
		docSettings.setHeader(header);
		docSettings.setFooter(footer);
		docSettings.setFrontCover(hasFrontCover);
		docSettings.setNoFrontCoverOnPrinting(noFrontCoverOnPrinting);
		docSettings.setUseSystemTextSettings(!useNoteTextSettings);
		
		UnitStyles styles = textUnitStyles;
		// Each style value is written only when set, so a null member leaves the document's
		// existing value in place.
		if(styles.fontSize != null){
			docSettings.setTextUnitFontSize(styles.fontSize);
		}
		if(styles.charColor != null){
			docSettings.setTextUnitFontColor(DataUtil.createCSSColorStringFromUIColor(styles.charColor));
		}
		if(styles.lineHeight != null){
			docSettings.setTextUnitLineHeight(styles.lineHeight);
		}
		if(styles.ruledLineStyle != null){
			docSettings.setTextUnitRuledLineStyle(DataUtil.createRuledLineStyleString(styles.ruledLineStyle));
		}
		if(styles.bgColor != null){
			// The color string is built from the full int, and the alpha byte is also stored as a
			// fraction, e.g. alpha 128 stores 128/255 ≈ 0.502.
			int nColor = styles.bgColor.intValue();
			docSettings.setTextUnitBackgroundColor(DataUtil.createCSSColorStringFromUIColor(nColor));
			docSettings.setTextUnitBackgroundColorAlpha(Color.alpha(nColor) / (float)255.0);
		}
		if(styles.unitBorderStyle != null){
			docSettings.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(styles.unitBorderStyle));
		}
		
		NtDocument.setPasswordHash(this.passwordHash, modelMgr);
		settingsManager.destroy();
	}

	public static String formatTitle(IModelManager modelMgr, Date nowDate) {
		String title = null;
		
		SettingsFactory settingsFactory = NtFactoryMaps.createDocumentSettingsFactory();
		SettingsManager settingsManager = new SettingsManager();
		settingsManager.init(modelMgr.getRootModel(), settingsFactory);

		NtDocumentSettings docSettings = (NtDocumentSettings)settingsManager.getSettings("MMJNtDocumentSettings");
		String templateTitle = docSettings.getTitleRule();
		
		// Destroyed straight after reading the rule; only the string is used below.
		settingsManager.destroy();

		// With no title rule the method returns null.
		if(templateTitle != null){
			String date = "";
			String time = "";
			// Without a date, %D and %T become empty strings; e.g. the rule "Memo %D" with no date
			// gives "Memo ", which is non-empty and still validated.
			if(nowDate != null){
				Context context = CmUtils.getApplicationContext();
				java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
				date = dateFormat.format(nowDate);
				java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
				time = timeFormat.format(nowDate);
			}
			
			String replacedString = templateTitle.replace("%D", date).replace("%T",  time);
			// An empty result, such as a rule of just %D%T with no date, returns null; otherwise
			// the text goes through getValidDocumentTitle with "-" as the second argument.
			if(replacedString.length() > 0){
				title = NtDocument.getValidDocumentTitle(replacedString, "-");
			}
		}
		
		return title;
	}
}
