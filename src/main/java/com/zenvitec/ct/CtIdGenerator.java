/*
 * Extends the draw2 id generator so that its counter is kept in a model under two property names,
 * the prefix followed by "ver" and the prefix followed by "cnt". The constructor checks the stored
 * version and restores the counter. generateOID writes the counter back after each id. close does
 * a last write and then drops the model reference. The static restoreFromElement and
 * storeToElement copy the same two properties between a model and the attributes of a DOM element,
 * so a model restored from an element can back a new generator.
 */
package com.zenvitec.ct;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;

import java.util.Locale;

import org.w3c.dom.Element;

public class CtIdGenerator extends DrUtIdGenerator {
	/**
	 * The only version accepted from the model or from an element; any other value throws
	 * CmException.
	 */
	private static final int MMDOID_DATA_VERSION = 1;
	
	private IModel ownerModel;
	private String nameVer;
	private String nameCnt;
	
	private static final String MODEL_PROPERTY_ID_VERSION = "ver"; // 数値。バージョン
	private static final String MODEL_PROPERTY_ID_COUNT   = "cnt"; // 文字列。カウント
	
	public CtIdGenerator(IModel ownerModel, String prefix) {
		this.ownerModel = ownerModel;
		// Example: prefix "tag" gives the property names "tagver" and "tagcnt".
		this.nameVer = String.format(Locale.US, "%s%s", prefix, MODEL_PROPERTY_ID_VERSION);
		this.nameCnt = String.format(Locale.US, "%s%s", prefix, MODEL_PROPERTY_ID_COUNT);
		
		// バージョンを確認
		int ver = this.ownerModel.getPropertyAsInt(nameVer, MMDOID_DATA_VERSION);
		if (ver != MMDOID_DATA_VERSION) {
			throw new CmException("OID0001", String.format(Locale.US, "Unknown version: %d", ver));
		}
		this.ownerModel.setProperty(nameVer, MMDOID_DATA_VERSION);
		
		// カウントを復元
		String count = this.ownerModel.getPropertyAsString(nameCnt);
		// The count is stored as a string through stringFromNumber and numberFromString; with no
		// stored count the generator starts at 0.
		this.setCount((null != count) ? numberFromString(count) : 0L);
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}
	
	public void close() {
		// The reference is null after the first close, so later calls, including the one from
		// finalize, do nothing.
		if (this.ownerModel != null)
		{
			try {
				// カウントを保存
				this.storeToModel();
			}
			finally
			{
				// 参照の切断
				this.ownerModel = null;
			}
		}
	}
	
	void storeToModel() {
		// While count() is 0 nothing is written, so the model gets no version or count properties.
		if(count() == 0 )
			return;
		
		this.ownerModel.setProperty(nameVer, MMDOID_DATA_VERSION);
		String count = CtIdGenerator.stringFromNumber(this.count());
		this.ownerModel.setProperty(nameCnt, count);
	}
	
	public CtOID generateOID() {
		DrUtId id = super.generateId();
		// Saving after every id keeps the model's count current even if close is never called.
		this.storeToModel();
		return new CtOIDImpl(id);
	}
	
	public static CtOID OIDFromString(String string) {
		DrUtId id = DrUtIdGenerator.idFromString(string);
		return new CtOIDImpl(id);
	}
	
	public static String stringFromOID(CtOID oid) {
		// The argument must be a CtOIDImpl, or the cast throws ClassCastException.
		CtOIDImpl impl = (CtOIDImpl)oid;
		return DrUtIdGenerator.stringFromId(impl.getId());
	}
	
	public static void restoreFromElement(Element elem, IModel ownerModel, String prefix) {
		String nameVer = String.format(Locale.US, "%s%s", prefix, MODEL_PROPERTY_ID_VERSION);
		
		// バージョン
		String saverver = elem.getAttribute(nameVer);
		// DOM getAttribute returns an empty string for a missing attribute, so an element without
		// a version leaves the model unchanged, and the count is read only when a version is
		// present.
		if (!saverver.isEmpty()) {
			int vernum;
			try {
				// Any parse failure, such as NumberFormatException, is wrapped in CmException with
				// the raw text.
				vernum = Integer.parseInt(saverver);
			} catch (Throwable t) {
				throw new CmException("OID0002", String.format(Locale.US, "Invalid version: %s", saverver), t);
			}
			if (vernum != MMDOID_DATA_VERSION) {
				throw new CmException("OID0002", String.format(Locale.US, "Unknown version: %d", vernum));
			}
			ownerModel.setProperty(nameVer, vernum);
			
			// カウントを取得する
			String nameCnt = String.format(Locale.US, "%s%s", prefix, MODEL_PROPERTY_ID_COUNT);
			String strcnt = elem.getAttribute(nameCnt);
			
			if (!strcnt.isEmpty()) {
				ownerModel.setProperty(nameCnt, strcnt);
			}
		}
	}
	
	public static void storeToElement(Element elem, IModel ownerModel, String prefix) {
		String nameVer = String.format(Locale.US, "%s%s", prefix, MODEL_PROPERTY_ID_VERSION);
		String ver = String.format(Locale.US, "%d", MMDOID_DATA_VERSION);
		elem.setAttribute(nameVer, ver);
		
		String nameCnt = String.format(Locale.US, "%s%s", prefix, MODEL_PROPERTY_ID_COUNT);
		String cnt = ownerModel.getPropertyAsString(nameCnt);
		// The version attribute is always written, but the count attribute only when the model
		// holds a count.
		if (null != cnt) {
			elem.setAttribute(nameCnt, cnt);
		}
	}
}
