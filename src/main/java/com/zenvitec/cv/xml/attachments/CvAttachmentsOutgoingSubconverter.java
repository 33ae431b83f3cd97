/*
 * Writes an attachments model as an index XML plus one data file per attachment.
 * generateAttachmentsElement walks the model's properties by ticket and keeps only child models of
 * type "attachment". If the context options contain a Set under attachmentTickets, only tickets in
 * that Set are kept. For each attachment with blob data, generateAttachmentElement saves the bytes
 * to a new data-prefixed file and records its relative path as ref. convert saves the index only
 * after all data files are written.
 */
package com.zenvitec.cv.xml.attachments;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvAttachmentsOutgoingSubconverter implements ICvSubconverter
{
	@Override
	public boolean accept(CvConvertItem convItem)
	{
		CvDirectoryConvertContext context = CmUtils.as(convItem.context, CvDirectoryConvertContext.class);
		if (context == null)
		{
			return false;
		}
	
		// convert depends on this call to set convItem.externalRef and on the context being a
		// CvDirectoryConvertContext.
		context.fillOutgoingItem(convItem, CvAttachmentsDef.FILE_PREFIX, CvAttachmentsDef.XML_TYPE);
		return true;
	}

	@Override
	public void convert(CvConvertItem convItem)
	{
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)convItem.context;
		
		Document document = XmlUtils.newDocument();
		IModel partModel = convItem.model;
		// The data files are written during this call, so they already exist on disk even if
		// saving the index below fails.
		generateAttachmentsElement(document, partModel, context);
		
		// ドキュメントを保存
		File outPath = context.makeExternalFilePath(convItem.externalRef, true);
		XmlUtils.saveXMLFile(document, outPath);
	}
	
	@Override
	public String getKey()
	{
		return CvAttachmentsDef.FILE_PREFIX;
	}
	
	// -----------------------------------------------------------
	//	<attachments>要素の処理
	// -----------------------------------------------------------
	void generateAttachmentsElement(Document doc, IModel attachmentsModel, CvDirectoryConvertContext context)
	{
		Element root = doc.createElementNS(CvAttachmentsDef.NAMESPACE_URI, CvAttachmentsDef.ELEMENT_ATTACHMENTS);
		
		Map<?, ?> cvOptions = context.options;
		Set<?> acceptableAttachmentTickets = null;
		// 与えられたoptionsのattachmentTickets属性から、処理を許容する添付物ticketのリストを取得する。
		// 該当する属性が与えられていない場合には、nullのままとする。対象を絞らないと判定するためだ。
		if(cvOptions!=null)
		{
			Object object = cvOptions.get(CvAttachmentsDef.OPTION_ATTACHMENT_TICKETS);
			if(object!=null)
			{
				// The option must be a Set, or the cast fails. A missing option means no
				// filtering, but an empty Set keeps nothing: contains is false for every ticket,
				// so the root is written with no children.
				acceptableAttachmentTickets = (Set<?>)object;
			}
		}
		
		// 添付物ごとに要素を生成
		List<String> attachmentsTickets = attachmentsModel.getAllPropertyNames();
		for(String ticket:attachmentsTickets)
		{
			// 与えられたticketセットの中にticketが存在しなければ、処理対象外とする。
			// このチェックは、該当するオプション属性が与えられた場合のみ効く。
			if(acceptableAttachmentTickets!=null && acceptableAttachmentTickets.contains(ticket)==false)
				continue;

			Object object = attachmentsModel.getPropertyAsObject(ticket);
			if(object!=null && (object instanceof IModel))
			{
				IModel attachmentModel = (IModel)object;
				
				// Only properties that are models of type "attachment" are written; other
				// properties under the same model are ignored.
				if(attachmentModel.getModelType().equals("attachment")==true)
				{
					generateAttachmentElement(root, attachmentModel, ticket, context);
				}
			}
		}
		doc.appendChild(root);
	}
	
	/**
	 * Matches the MIME type without regard to case, so "IMAGE/PNG" gives "png"; any type not
	 * listed gives null. The caller must pass a non-null value.
	 */
	String makeExtensionFromMimeType(String mimeType)
	{
		String extension = null;
		
		if(0 == mimeType.compareToIgnoreCase("image/jpeg"))
		{
			extension = "jpg";
		}
		else if(0 == mimeType.compareToIgnoreCase("application/pdf"))
		{
			extension = "pdf";
		}
		else if(0 == mimeType.compareToIgnoreCase("image/png"))
		{
			extension = "png";
		}
		else if(0 == mimeType.compareToIgnoreCase("text/xml"))
		{
			extension = "xml";
		}
		else if(0 == mimeType.compareToIgnoreCase("text/plain"))
		{
			extension = "txt";
		}
		
		return extension;
	}
	
	void generateAttachmentElement(Element parent, IModel attachmentModel, String ticket, CvDirectoryConvertContext context)
	{
		Element attachmentElem = parent.getOwnerDocument().createElementNS(CvAttachmentsDef.NAMESPACE_URI, CvAttachmentsDef.ELEMENT_ATTACHMENT);
		attachmentElem.setAttribute(CvAttachmentsDef.ATTR_TICKET, ticket);
		
		// 安全な$filenameと$mimetypeを得る。
		String filename = attachmentModel.getPropertyAsString("$filename");
		// The MIME type from the model is preferred, and the blob's own type is used only when the
		// model gives null.
		String mimeType = AttachmentsManager.getMimeTypeFromModel(attachmentModel);
		
		// 中身データを保存して、そのファイル参照を書き込む。
		Blob blob = attachmentModel.getPropertyAsBlob("$blob");
		if(blob!=null)
		{
			if(mimeType==null)
				mimeType = blob.getMimeType();
			
			byte[] data = blob.getData();
			if(data!=null)
			{
				// 拡張子決定の基準
				// 1. もしファイル名があれば、そこから拡張子を抽出する。
				// 2. 拡張子が得られなければ、MIMEから決める。
				// 3. それでも決まらなければ、".dat"とする。
				String extension = null;
				if(filename!=null)
				{
					// substring(1) assumes that the returned extension begins with a dot; for
					// example, ".pdf" becomes "pdf".
					extension = CmUtils.getExtension(filename);
					if(extension.isEmpty()==false)
					{
						// 拡張子は最初のドットを除去する。
						extension = extension.substring(1);
					}
				}
				
				// For example, with no file name and "image/png" the extension is "png", while
				// with "application/zip" it falls through to "dat".
				if(XmlUtils.isEmpty(extension))
				{
					if(mimeType!=null)
					{
						extension = makeExtensionFromMimeType(mimeType);
					}
				}
				
				if(XmlUtils.isEmpty(extension))
				{
					extension = "dat";
				}
				
				CvConvertItem convItem = new CvConvertItem();
				// A new item is used for each blob so the context assigns each attachment its own
				// data-prefixed external reference with the chosen extension.
				context.fillOutgoingItem(convItem, CvAttachmentsDef.DATA_FILE_PREFIX, extension);

				// ファイルを生成。
				File dataPath = context.makeExternalFilePath(convItem.externalRef, true);
				CmUtils.saveBufferToFile(dataPath, blob.getData());
				
				// XMLへの書き込み
				String dataFileName = context.makeExternalFilePathRelative(convItem.externalRef);
				attachmentElem.setAttribute(CvAttachmentsDef.ATTR_REF, dataFileName);	
			}
		}
		
		// mime-type and filename are written even when there is no blob or no data, but such an
		// element has no ref and is skipped when it is read back.
		if(mimeType!=null)
		{
			attachmentElem.setAttribute(CvAttachmentsDef.ATTR_MIME_TYPE, mimeType);
		}

		if(filename!=null)
		{
			attachmentElem.setAttribute(CvAttachmentsDef.ATTR_FILENAME, filename);
		}
		
		parent.appendChild(attachmentElem);
	}
}
