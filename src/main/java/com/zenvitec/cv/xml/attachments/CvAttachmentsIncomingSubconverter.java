/*
 * Reads an attachments index XML back into a model: accept binds the item to a directory context,
 * convert loads the file and finds the root, and each <attachment> with a ticket and a ref is
 * turned into a child "attachment" model stored on the parent under its ticket. Each child holds a
 * Blob with the bytes of the referenced data file, plus an optional MIME type and file name. Refs
 * are resolved through the same context, and only relative refs that do not climb to a parent
 * directory are read.
 */
package com.zenvitec.cv.xml.attachments;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CvAttachmentsIncomingSubconverter implements ICvSubconverter
{
	@Override
	public boolean accept(CvConvertItem convItem)
	{
		CvDirectoryConvertContext context = CmUtils.as(convItem.context, CvDirectoryConvertContext.class);
		if (context == null)
		{
			return false;
		}
	
		// convert casts the context and uses convItem.externalRef without checks, so it relies on
		// accept having returned true and filled the item here.
		context.fillIncomingItem(convItem, CvAttachmentsDef.FILE_PREFIX);
		return true;
	}

	@Override
	public void convert(CvConvertItem convItem)
	{
		// Controller端の添付ファイルデータに対して、ファイルの内容を読み込んだ結果を埋め込む。
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)convItem.context;
		
		// XMLファイルを開く。
		File file = context.makeExternalFilePath(convItem.externalRef, false);
		Element rootElement = XmlUtils.Incoming.getChildElementByName(XmlUtils.loadXMLFile(file), CvAttachmentsDef.ELEMENT_ATTACHMENTS, CvAttachmentsDef.NAMESPACE_URI);
		if(rootElement==null)
		{
			// A file whose root is not <attachments> in the expected namespace fails the whole
			// item with CV0001 instead of producing an empty model.
			throw new CmException("CV0001", String.format("invalid file. root element is null for %s", CvAttachmentsDef.FILE_PREFIX));
		}
		
		// 配下の要素を処理
		parseAttachmentsElement(rootElement, convItem.model, context);
	}
	
	@Override
	public String getKey()
	{
		return CvAttachmentsDef.FILE_PREFIX;
	}
	
	// -----------------------------------------------------------
	//	<attachments>要素の処理
	// -----------------------------------------------------------
	void parseAttachmentsElement(Element attachmentsElem, IModel attachmentsModel, CvDirectoryConvertContext context)
	{
		attachmentsModel.setVersion(1);
		
		// XML属性なし
		// XML子要素あり
		
		// 子要素
		NodeList children = XmlUtils.Incoming.listChildElementsByName(attachmentsElem, CvAttachmentsDef.ELEMENT_ATTACHMENT, CvAttachmentsDef.NAMESPACE_URI);
		if(children!=null)
		{
			for(int index=0;index<children.getLength();index++)
			{
				Node child = children.item(index);
				if(child!=null && child instanceof Element)
				{
					parseAttachmentElement((Element)child, attachmentsModel, context);
				}
			}
		}
	}
	
	// <attachment>要素を処理する。
	void parseAttachmentElement(Element attachmentElem, IModel attachmentsModel, CvDirectoryConvertContext context)
	{
		attachmentsModel.setVersion(1);
		
		String ticket = attachmentElem.getAttribute(CvAttachmentsDef.ATTR_TICKET);
		// An attachment without a ticket, or without a ref, is skipped and adds nothing to the
		// model; no error is raised.
		if(XmlUtils.isEmpty(ticket)==true)
			return;

		String dataFileName = attachmentElem.getAttribute(CvAttachmentsDef.ATTR_REF);
		if(XmlUtils.isEmpty(dataFileName)==true)
			return;
		// For example, "data1.png" and "sub/data1.png" are read, but "/x.png", "..\\x.png" and
		// "a/../b" are skipped.
		if(isContainedRelativePath(dataFileName)==false)
			return;

		// ファイルを読み取る。
		File dataPath = context.makeExternalFilePath(dataFileName, false);
		// The Blob starts with the MIME type that CmUtils detects from the data file, and the XML
		// value may replace it below.
		Blob blob = new Blob(CmUtils.loadFileInBuffer(dataPath), CmUtils.getMimeType(dataPath));

		// もしXMLにmime-typeがあれば、それを優先する。
		String mimeType = attachmentElem.getAttribute(CvAttachmentsDef.ATTR_MIME_TYPE);
		if(XmlUtils.isEmpty(mimeType)==false)
		{
			blob.setMimeType(mimeType);
		}
		// XMLにもファイルからも得られない場合には、"application/octet-stream"と決め打ちする。
		if(XmlUtils.isEmpty(blob.getMimeType()) == true)
		{
			blob.setMimeType("application/octet-stream");
		}

		// filenameは任意の要素
		String fileName = attachmentElem.getAttribute(CvAttachmentsDef.ATTR_FILENAME);

		// Modelデータを構成・設定する。
		IModel attachmentModel = attachmentsModel.getModelManager().newModel("attachment");
		// The child model is keyed by its ticket, which is the same key the outgoing side walks
		// through with getAllPropertyNames.
		attachmentsModel.setProperty(ticket, attachmentModel);
		
		attachmentModel.setVersion(1);
		attachmentModel.setProperty("$blob", blob);
		// $mimetype is stored only when the XML supplied one; a detected or fallback type is kept
		// on the blob alone.
		if(XmlUtils.isEmpty(mimeType)==false)
		{
			attachmentModel.setProperty("$mimetype", mimeType);
		}
		if(XmlUtils.isEmpty(fileName)==false)
		{
			attachmentModel.setProperty("$filename", fileName);
		}
	}

	// 参照が絶対パスでなく、親ディレクトリへ遡らない相対パスかどうかを判定する。
	private static boolean isContainedRelativePath(String ref)
	{
		// The checks on leading "/" and "\\" are needed because File.isAbsolute depends on the
		// platform; for example, on Windows "/x" is not absolute but is still rejected here.
		if(new File(ref).isAbsolute() || ref.startsWith("/") || ref.startsWith("\\"))
			return false;
		// Splitting on both separators lets a ".." segment be caught whatever separator the XML
		// used.
		for(String part : ref.split("[/\\\\]"))
		{
			if(part.equals(".."))
				return false;
		}
		return true;
	}
}
