/*
 * Writes a free-note sheet model out as one namespaced XML file, with its page thumbnails,
 * jump-target thumbnails and chat contents saved as separate files beside it. accept claims an
 * item only when its context is a Hayabusadoc context whose manifest has been treated, and fills
 * the item's external reference; convert then builds the DOM and saves it at that reference, so
 * accept must run first. The build walks the sheet's child models as pages and each page's child
 * models as layers, and reads jump targets from a sheet property. An AtCollabo context also gets a
 * canonical page order and a chat list. Side files are named through the context, and the XML
 * refers to each one by file name or relative path.
 */
package com.zenvitec.cv.xml.freenotesheet;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.docsettings.CvDocSettingsOutgoingSubconverter;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvFreeNoteOutgoingSubconverter implements ICvSubconverter
{
  @Override
  public boolean accept(CvConvertItem convertItem)
  {
    // Any other context type, or a manifest not yet treated, leaves the item untouched and returns
    // false; on success, fillOutgoingItem sets the "freenotesheet" kind and "xml" extension that
    // convert relies on.
    boolean result = false;
    CvHayabusadocConvertContext context = CmUtils.as(convertItem.context, CvHayabusadocConvertContext.class);
    if (context != null) {
      if (context.isManifestTreated) {
        context.fillOutgoingItem(convertItem, "freenotesheet", "xml");
        result = true;
      }
    }
    return result;
  }

  @Override
  public void convert(CvConvertItem convertItem)
  {
    // The cast is unchecked here, because accept has already confirmed the context type.
    CvHayabusadocConvertContext context = (CvHayabusadocConvertContext) convertItem.context;
    IModel freenoteModel = convertItem.model;
    
    Document document = XmlUtils.newDocument();
    generateFreeNoteSheetElement(document, freenoteModel, context);
    
    // The external reference was filled in accept; the path is made from it before saving.
    File outFile = context.makeExternalFilePath(convertItem.externalRef, true);
    XmlUtils.saveXMLFile(document, outFile);
  }

  @Override
  public String getKey()
  {
    return "$freenote";
  }

  private void generateFreeNoteSheetElement(Document doc, IModel freenoteModel, CvHayabusadocConvertContext context)
  {
    // The root is built fully and attached to the document last, so its children come out in a
    // fixed order: pages, canonical list, jump targets, chat list, pm, then additionals.
    final Element freeNoteSheetElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "free-note-sheet");
    // Copies the model's "password" property into a "credential" attribute.
    XmlUtils.Outgoing.addAttribute(freeNoteSheetElem, freenoteModel, "password", "credential");

    generatePagesElement(freeNoteSheetElem, freenoteModel, context);
    if (context instanceof CvAtCollaboConvertContext) {
      generateCanonicalPageListElement(freeNoteSheetElem, freenoteModel, context);
    }
    generateJumpTargetsElement(freeNoteSheetElem, freenoteModel, context);
    if (context instanceof CvAtCollaboConvertContext) {
      generateChatListElement(freeNoteSheetElem, freenoteModel, context);
    }
    // Each key and value of this option map is cast to String, so the map must hold only strings;
    // an option that is not a Map is ignored.
    if (context.options != null) {
      Object o = context.options.get("PoisonousMushroom");
      if (o != null) {
        if (o instanceof Map) {
          Map<?, ?> mushroom = (Map)o;
          Element xmlMushroom = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "pm");
          for (Object key : mushroom.keySet()) {
            xmlMushroom.setAttribute((String)key, (String)mushroom.get(key));
          }
          freeNoteSheetElem.appendChild(xmlMushroom);
        }
      }
    }
    XmlUtils.Outgoing.addAdditionals(freeNoteSheetElem, freenoteModel);

    doc.appendChild(freeNoteSheetElem);
  }

  private void generatePagesElement(Element freenoteElem, IModel freenoteModel, CvHayabusadocConvertContext context)
  {
    final Element pagesElem = freenoteElem.getOwnerDocument().createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "pages");
    XmlUtils.Outgoing.addAttribute(pagesElem, freenoteModel, "currentPage", "current-page");

    // pageIndex counts every child of the sheet, not only "$page" models, so index 0 means the
    // sheet's first child.
    int pageIndex = 0;
    IModel pageModel = freenoteModel.getFirstChild();
    while (pageModel != null) {
      if ("$page".equals(pageModel.getModelType()))
        generatePageElement(pagesElem, pageModel, pageIndex, context);
      pageModel = pageModel.getNextSibling();
      pageIndex++;
    }

    freenoteElem.appendChild(pagesElem);
  }

  private void generatePageElement(Element parentElem, IModel pageModel, int pageIndex, CvHayabusadocConvertContext context)
  {
    final Element pageElem = parentElem.getOwnerDocument().createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "page");

    XmlUtils.Outgoing.addAttribute(pageElem, pageModel, "pageId", "page-id");
    XmlUtils.Outgoing.addAttribute(pageElem, pageModel, "paperWidth", "paper-width");
    XmlUtils.Outgoing.addAttribute(pageElem, pageModel, "paperHeight", "paper-height");
    XmlUtils.Outgoing.addAttribute(pageElem, pageModel, "printWidth", "print-width");
    XmlUtils.Outgoing.addAttribute(pageElem, pageModel, "printHeight", "print-height");
    // Joins a list value with single spaces, using CmUtils.toString for each element; for example
    // a three-element list [a, b, c] becomes "a b c". A null or non-list value yields an empty
    // string.
    XmlUtils.Outgoing.addAttribute(pageElem, pageModel, "dw_lines", "dw-lines", new XmlUtils.Outgoing.IStringConverter() {
      @Override
      public String convert(Object value)
      {
        StringBuilder sb = new StringBuilder();
        if (value != null && value instanceof List) {
          List<?> list = (List<?>) value;
          Iterator<?> it = list.iterator();
          while (it.hasNext()) {
            Object obj = it.next();
            if (sb.length() > 0)
              sb.append(" ");
            sb.append(CmUtils.toString(obj));
          }
        }
        return sb.toString();
      }
    });

    // thumbnail
    if (pageIndex == 0 && context.firstPageThumbnailFileName != null) {
      pageElem.setAttribute("thumbnail", context.firstPageThumbnailFileName);
    } else {
      Blob thumbnailBlob = pageThumbnailFromPageModel(pageModel);
      if (thumbnailBlob != null) {
        String extension = CvConverterUtils.imageExtensionFromMimeType(thumbnailBlob.getMimeType());
        CvConvertItem thumbnailItem = new CvConvertItem();
        context.fillOutgoingItem(thumbnailItem, "thumbnail", extension);
        File file = context.makeExternalFilePath(thumbnailItem.externalRef, true);
        CmUtils.saveBufferToFile(file, thumbnailBlob.getData());
        // Only the file name is stored, not the full path.
        pageElem.setAttribute("thumbnail", file.getName());
      }
    }
    generateLayersElement(pageElem, pageModel, context);

    XmlUtils.Outgoing.addAdditionals(pageElem, pageModel);

    // The text-unit style element is written only when the page has a textUnitSettings model, and
    // it uses the free-note-sheet namespace.
    final IModel settingsModel = pageModel.getPropertyAsModel("textUnitSettings");
    if (settingsModel != null) {
      CvDocSettingsOutgoingSubconverter.generateDefaultTextUnitStyleElement(pageElem,
          settingsModel, context, "http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0");
    }

    parentElem.appendChild(pageElem);
  }

  /*package*/void generateLayersElement(Element parentElem, IModel pageModel, CvHayabusadocConvertContext context)
  {
    final Document doc = parentElem.getOwnerDocument();
    // Starts as false and becomes true once any output layer breaks the version-1 order; it never
    // resets.
    boolean isLayers2 = false;
    final String[] VER1_COMPATIBLE_TABLE = {
        "system:background",
        "system:form",
        "system:bgdata",
        "system:grid",
        "system:edit" };
    final int VER1_COMPATIBLE_COUNT = VER1_COMPATIBLE_TABLE.length;

    // 仕様：レイヤ数とレイヤ順序、レイヤタイプによってLayers1構造(layers)かLayers2構造(layers2)に構造が変わる。
    // 出力するレイヤが先頭から以下の順に5枚以下で並んでいる場合は layers、それ以外は layers2 で出力する。
    // layer0
    //   背景レイヤー	system:background
    // layer1
    //   罫線レイヤー	system:form
    // layer2
    //   画像レイヤー	system:bgdata
    // layer3
    //   グリッドレイヤー	system:grid
    // layer4
    //   編集ページレイヤー	system:edit
    // dropPrivateLayer 指定時は system:private レイヤを出力しない。
    
    boolean dropPrivateLayer = false;
    // The option is read only when present, and CmUtils.toBool interprets its value; without it
    // every layer is written.
    Object dropPrivateLayerObj = context.options != null ? context.options.get("dropPrivateLayer") : null;
    if( dropPrivateLayerObj != null ){
      dropPrivateLayer = CmUtils.toBool(dropPrivateLayerObj);
    }

    // 出力するレイヤ単位でのインデックス。current-layerに使用する。
    int layerIndex = 0;
    List<Element> layerElemList = new ArrayList<Element>();

    // layer情報を出力。current-layer設定のためにカウントしつつ出力。
    List<IModel> layerModelList = pageModel.getChildModels();

    // currentLayer is an index into the full child list, which may include non-layer models and
    // dropped private layers, so it is mapped to a position among output layers.
    int currentLayer = pageModel.getPropertyAsInt("currentLayer", -1);
    // 出力するレイヤでのlayer Index。layerModelList内のindexよりも小さくなる可能性有り。
    int resultCurrentLayer = -1;
    for (int index = 0; index < layerModelList.size(); index++) {
      IModel layerModel = layerModelList.get(index);
      if ("$layer".equals(layerModel.getModelType())) {
        final String layerType = layerModel.getPropertyAsString("layerType");
        boolean addLayer = false;
        if( dropPrivateLayer ){
          if( !"system:private".equals(layerType) ){
            addLayer = true;
          }
        }else{
          addLayer = true;
        }
        
        if( addLayer ){
          if( !isLayers2 ) {
            // Example: with background, form and edit, the third layer is compared with
            // "system:bgdata" and fails, so layers2 is chosen. Five layers in table order followed
            // by a sixth reach layerIndex 5, which is at least the count of 5, so that also
            // selects layers2.
            if( layerIndex >= VER1_COMPATIBLE_COUNT || !VER1_COMPATIBLE_TABLE[layerIndex].equals(layerType) ) {
              isLayers2 = true;
            }
          }
          layerElemList.add(_generateLayerElement(doc, layerModel, context));
          // If the stored current layer is skipped or not a "$layer", no match occurs here and the
          // fallback below applies.
          if (index == currentLayer) {
             resultCurrentLayer = layerIndex;
          }
          layerIndex++;
        }
      }
    }
    // For example, with three output layers and no match, current-layer becomes 2. With no output
    // layers it becomes -1, and an empty "layers" element is written.
    if ( -1 == resultCurrentLayer ) {
      // 設定が無い場合は最後のレイヤを選択する。
      resultCurrentLayer = layerIndex - 1;
    }

    // Layer elements were collected first because the wrapper element's name is known only after
    // every layer has been checked.
    final String layersElemName = 
        isLayers2 != false ? "layers2" : "layers";
    final Element layersElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", layersElemName);
    layersElem.setAttribute("current-layer", CmUtils.toString(resultCurrentLayer));

    for (Element layerElem : layerElemList) {
      layersElem.appendChild(layerElem);
    }

    parentElem.appendChild(layersElem);
  }

  Element _generateLayerElement(Document doc, IModel layerModel, CvHayabusadocConvertContext context)
  {
    final Element layerElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0",
        "layer");
    XmlUtils.Outgoing.addAttribute(layerElem, layerModel, "layerId", "layer-id");
    XmlUtils.Outgoing.addAttribute(layerElem, layerModel, "layerType", "layer-type");

    // Only the layer's first child model is written as content; a layer with no children gets no
    // layer-content element.
    IModel contentModel = layerModel.getFirstChild();
    if (contentModel != null)
      generateLayerContentElement(layerElem, contentModel, context);

    XmlUtils.Outgoing.addAdditionals(layerElem, layerModel);

    return layerElem;
  }

  void generateLayerContentElement(Element parentElem, IModel contentModel, CvHayabusadocConvertContext context)
  {
    final Element layerContentElem = parentElem.getOwnerDocument().createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0",
        "layer-content");
    // addRefAttribute, given the context, fills the "ref" attribute that points at the content
    // model.
    XmlUtils.Outgoing.addRefAttribute(layerContentElem, contentModel, context, "ref");
    parentElem.appendChild(layerContentElem);
  }

  static public Blob pageThumbnailFromPageModel(IModel pageModel)
  {
    // Returns the "v" blob of the page's thumbModel, or null when the page has no such model.
    final IModel thumbnailModel = pageModel.getPropertyAsModel("thumbModel");
    return thumbnailModel != null ? thumbnailModel.getPropertyAsBlob("v") : null;
  }

  // jump targets
  void generateJumpTargetsElement(Element parentElem, IModel freenoteModel, CvHayabusadocConvertContext context)
  {
    final Document doc = parentElem.getOwnerDocument();

    // Nothing is written unless both the linkjumps model and its linkjumps list exist; an existing
    // but empty list still yields an empty jump-targets element.
    IModel linkJumpsModel = freenoteModel.getPropertyAsModel("linkjumps");
    if (linkJumpsModel != null) {
      final List<?> linkJumps = linkJumpsModel.getPropertyAsList("linkjumps");
      if (linkJumps != null) {
        final Element jumpTargetsElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "jump-targets");
        for (Object o : linkJumps) {
          // Entries that are not maps are skipped without producing an element.
          if (o != null && o instanceof Map) {
            Map<?, ?> item = (Map<?, ?>) o;

            final Element jumpTargetElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "jump-target");

            Object obj = item.get("url");
            if (obj != null) {
              jumpTargetElem.setAttribute("url", obj.toString());
            }
            Blob thumbnailBlob = null;

            // A thumbnail model's "v" blob takes precedence; the raw "thumb" blob is consulted
            // only when "thumbM" is absent or not a model.
            obj = item.get("thumbM");
            if (obj != null && obj instanceof IModel) {
              final IModel thumbModel = (IModel) obj;
              thumbnailBlob = thumbModel.getPropertyAsBlob("v");
            } else {
              obj = item.get("thumb");
              if (obj != null && obj instanceof Blob) {
                thumbnailBlob = (Blob) obj;
              }
            }

            if (thumbnailBlob != null) {
              final String extension = CvConverterUtils.imageExtensionFromMimeType(thumbnailBlob
                  .getMimeType());
              final CvConvertItem thumbnailItem = new CvConvertItem();
              // Each jump thumbnail gets its own "jumpthumb" output item, so the file it is
              // written to comes from the context, like page thumbnails.
              context.fillOutgoingItem(thumbnailItem, "jumpthumb", extension);
              final File file = context.makeExternalFilePath(thumbnailItem.externalRef, true);
              CmUtils.saveBufferToFile(file, thumbnailBlob.getData());
              jumpTargetElem.setAttribute("thumbnail", file.getName());
            }

            jumpTargetsElem.appendChild(jumpTargetElem);
          }
        }
        parentElem.appendChild(jumpTargetsElem);
      }
    }
  }

  // canonicalPageList
  private void generateCanonicalPageListElement(Element parentElem, IModel freenoteModel, CvHayabusadocConvertContext context)
  {
    List<Object> canonicalPageList = freenoteModel.getPropertyAsList(
        "canonicalPageList");
    // Written only for AtCollabo contexts and only when the list exists; entries that are not
    // strings are dropped while order is kept.
    if (canonicalPageList != null) {
      Document doc = parentElem.getOwnerDocument();
      Element canonicalPageListElem = doc.createElementNS(
          "http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "canonical-page-list");
      for (Object pageIDObj : canonicalPageList) {
        if (pageIDObj instanceof String) {
          String pageID = (String) pageIDObj;
          Element canonicalPageElem = doc.createElementNS(
              "http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "canonical-page");
          canonicalPageElem.setAttribute("page-id", pageID);
          canonicalPageListElem.appendChild(canonicalPageElem);
        }
      }
      parentElem.appendChild(canonicalPageListElem);
    }
  }

  // chatdataの出力
  private void generateChatListElement(Element parentElem, IModel freenoteModel, CvHayabusadocConvertContext context)
  {
    Document doc = parentElem.getOwnerDocument();

    // chat-list
    IModel chatModel = freenoteModel.getPropertyAsModel("chatdata");
    if (chatModel != null) {
      // Entries that are not models are skipped; each model becomes one chat element.
      List<Object> chatList = chatModel.getPropertyAsList("chatdata");
      if (chatList != null) {
        Element chatListElem = doc.createElementNS(
            "http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "chat-list");
        for (Object obj : chatList) {
          if (obj instanceof IModel) {
            IModel chatItemModel = (IModel) obj;
            
            Element chatElem = doc.createElementNS(
                "http://xmlns.zenvitec.com/noteanytime/freenotesheet/1.0", "chat");
            
              // チャット内容を書き出し、その相対パスを ref に設定する
              Object contentRef = context.converter.exportModels(chatItemModel, context);
              
              // exportModels writes the chat item's content through the context's converter, and
              // its returned reference becomes a path relative to the output, stored in "ref".
              String contentFileName = context.makeExternalFilePathRelative(contentRef);
              chatElem.setAttribute("ref", contentFileName);

            // Timestamp and nickname are read from "[chat]"-prefixed properties and are omitted
            // when absent.
            String timestamp = chatItemModel.getPropertyAsString("[chat]timestamp");
            if (timestamp != null) {
              chatElem.setAttribute("timestamp", timestamp);
            }
            String nickname = chatItemModel.getPropertyAsString("[chat]nickname");
            if (nickname != null) {
              chatElem.setAttribute("nickname", nickname);
            }

            chatListElem.appendChild(chatElem);
          }
        }
        parentElem.appendChild(chatListElem);
      }
    }
  }
}
