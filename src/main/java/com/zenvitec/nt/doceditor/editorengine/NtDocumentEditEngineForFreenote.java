/*
 * Edit engine for Freenote documents. It builds new documents from a template and reads thumbnail,
 * page thumbnail and password metadata straight from the page models under the root. On finalize
 * it passes the attachment tickets still referenced in the model to the attachments manager.
 * Document settings come from a SettingsManager built on first use over the root model and cached
 * for the engine's lifetime; the collabo subclass reads it too. Keys it does not know fall through
 * to the base docMetaData lookup.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtFactoryMaps;

import java.util.ArrayList;
import java.util.HashSet;

public class NtDocumentEditEngineForFreenote extends NtDocumentEditEngine {

    /**
     * Created on the first getDocSettingsManager call and kept afterward, bound to the root model
     * present at that moment.
     */
    private SettingsManager _docSettingsManager = null;

    //-----------------------------------------------------------------------------------------
    // initializer
    //-----------------------------------------------------------------------------------------

    public NtDocumentEditEngineForFreenote( IModelManager modelManager, String mimeType ) {
        super( modelManager, mimeType );

        return;
    }

    //-----------------------------------------------------------------------------------------
    // create new empty document
    //-----------------------------------------------------------------------------------------

    @Override
    public void makeNewDocument() {
        NtDocumentTemplate.newDocument( modelManager );
    }

    public SettingsManager getDocSettingsManager() {
        // The first call needs an open model manager; later calls return the cached instance, even
        // after close.
        if ( _docSettingsManager == null ) {
            IModel rootModel = modelManager.getRootModel();
            _docSettingsManager = new SettingsManager();
            _docSettingsManager.init(rootModel, NtFactoryMaps.createDocumentSettingsFactory());
        }
        return _docSettingsManager;
    }

    //-----------------------------------------------------------------------------------------
    // meta data
    //-----------------------------------------------------------------------------------------

    public Object metaDataForKey( String key ) {
        // key must not be null, because equals is called on it.
        if ( key.equals( "thumbnail" ) ) {
            return getMetaThumbnail();
        } else if ( key.equals( "pageThumbnails" ) ) {
            return getMetaPageThumbnails();
        } else if ( key.equals( "protected" ) ) {
            return getMetaProtected();
        } else if ( key.equals( "hashedPassword" ) ) {
            return getMetaHashedPassword();
        } else {
            return super.metaDataForKey(key);
        }
    }

    public NtDocumentSettings getDocumentSettings() {
        // Goes through the settings manager created on first use, so the first call needs an open
        // model manager.
        return CmUtils.as( getDocSettingsManager().getSettings( "MMJNtDocumentSettings" ), NtDocumentSettings.class );
    }

    public Blob getMetaThumbnail() {
        if (modelManager != null) {
            IModel rootModel = modelManager.getRootModel();
            if (rootModel != null) {
                // 設定でユーザー指定のサムネイルかを確認する
                NtDocumentSettings docSettings = getDocumentSettings();
                // A user-chosen thumbnail stored in settings takes priority, and its value is
                // returned even when it is null.
                if( docSettings != null && docSettings.getThumbnailType() == NtDocumentSettings.DocThumbnailType.User )
                {
                    return docSettings.getThumbnail();
                }

                else {
                    // 設定でユーザー指定でなければ、1ページ目のサムネイルを返す
                    IModel firstPageModel = rootModel.getFirstChild();
                    // Otherwise the first page's thumbModel supplies the image from its v
                    // property.
                    if (firstPageModel != null) {
                        // thumbModelが無い可能性もある。
                        IModel thumbModel = firstPageModel.getPropertyAsModel("thumbModel");
                        if (thumbModel != null) {
                            return thumbModel.getPropertyAsBlob("v");
                        }
                    }
                }
            }
        }
        return null;
    }

    public ArrayList<Blob> getMetaPageThumbnails() {
        // One entry per page in sibling order, with null for a page that lacks thumbModel so
        // indices stay aligned with pages; e.g. three pages where only the second has no
        // thumbModel give [t0, null, t2]. An empty list, not null, comes back when the manager is
        // closed or there are no pages.
        ArrayList<Blob> pageThumbnails = new ArrayList<Blob>();

        if (modelManager != null) {
            IModel rootModel = modelManager.getRootModel();
            if (rootModel != null) {
                IModel pageModel = rootModel.getFirstChild();
                while (pageModel != null) {
                    Blob pageThumbnail = null;
                    IModel thumbModel = pageModel.getPropertyAsModel("thumbModel");
                    if (thumbModel != null) {
                        pageThumbnail = thumbModel.getPropertyAsBlob("v");
                    }
                    pageThumbnails.add(pageThumbnail);
                    pageModel = pageModel.getNextSibling();
                }
            }
        }
        return pageThumbnails;
    }

    public boolean getMetaProtected() {

        if (modelManager != null) {
            IModel rootModel = modelManager.getRootModel();
            // Any non-null password property counts as protected, whatever its value.
            if (rootModel != null && rootModel.getPropertyAsObject( "password" ) != null ) {
                return true;
            }
        }

        return false;
    }

    public String getMetaHashedPassword() {

        if ( modelManager != null ) {
            IModel rootModel = modelManager.getRootModel();
            if ( rootModel != null ) {
                // The same property that getMetaProtected checks, returned as a string.
                return rootModel.getPropertyAsString( "password" );
            }
        }

        return null;
    }

    //-----------------------------------------------------------------------------------------
    // finalize
    //-----------------------------------------------------------------------------------------

    @Override
    public void finalizeEditingData() {
        // Needs an open model manager.
        IModel rootModel = modelManager.getRootModel();

        // The tickets are gathered by walking the whole model with the traverser and visitor, and
        // this set is what removeUnusedAttachments is given.
        HashSet<String> usedTickets = AttachmentsManager.collectTicket( rootModel, NtFactoryMaps.createAttachmentsModelTraverser(), NtFactoryMaps.createAttachmentsModelVisitor(), null);

        AttachmentsManager attachMan = new AttachmentsManager( rootModel );
        attachMan.removeUnusedAttachments(usedTickets);
    }

}
