package com.zenvitec.nt;

import android.app.Activity;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.direction.note.NtRemovePagesDirectionData;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdErrCode;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class NtNoteController extends DfNoteController implements
    ICommandProcessor, INtAppFrame, UiDialog.Callback, INsDirectionHandler, INtController {

  /**
   * Accepts undo models only at version 1 of the five known page undo types; any other type, or
   * any other version, is rejected.
   */
  private static class NoteUndoPerformer extends NtControllerUndoPerformer {
    @Override
    public boolean checkUndoModelVersion(IModel inModel) {
      String type = inModel.getModelType();
      int version = inModel.getVersion();
      boolean r = true;

      if (type.equals("pageundo")) {
        if (1 != version) {
          r = false;
        }
      } else if (type.equals("addpagesundo")) {
        if (1 != version) {
          r = false;
        }
      } else if (type.equals("removepagesundo")) {
        if (1 != version) {
          r = false;
        }
      } else if (type.equals("movepageundo")) {
        if (1 != version) {
          r = false;
        }
      } else if (type.equals("applytemplateundo")) {
        if (1 != version) {
          r = false;
        }
      } else {
        CmLog.info("[" + type + "] unsupported version : " + version);
        r = false;
      }

      return r;
    }
  }

  /** カレントページのサムネイル更新を不要とする編集の目印 */
  private class NoteNoNeedUpdatePageThumbnailUndo implements INoNeedCurrentPageUndo {
  }

  public void addPagesCore(final List<IModel> inPages, final int inIndex, final String inScrollWhen) {
    CmTaskManager.getInstance().runOnBackground(new Runnable() {
      @Override
      public void run() {
        // In a collaboration note no edit or undo is recorded; only the pages are inserted.
        boolean writable = !isCollabo();
        EditContext edit = null;

        // The marker undo type keeps this edit from updating the current page's thumbnail; added
        // pages get their thumbnails refreshed one by one below.
        if (writable)
          edit = beginEdit(new NoteNoNeedUpdatePageThumbnailUndo()); // サムネイルアップデート抑制

        readyCanonicalPageList();
        IModel undo = null;

        if (writable) {
          undo = NoteUndoPerformer.makeNewUndoModelForController(NtNoteController.this,
              "addpagesundo", 1);
          undo.setProperty("a", inPages);
          undo.setProperty("i", inIndex);
          int cpix = getCurrentPageIndex();
          // Pages inserted before the current page push it down, so the recorded index is shifted
          // by their count; e.g. current 5, insert after 2 with 3 pages gives 8.
          if (inIndex < cpix)
            cpix += inPages.size();
          undo.setProperty("p", cpix);
        }

        int i = inIndex;
        INtEditor editor = getEditorDelegate();
        // Label updates are held off during the batch insert and refreshed once in the finally
        // block, even if an insert throws.
        editor.setStopUpdateListLabel(true);

        try {
          for (IModel m : inPages) {
            // Pages go after inIndex, so the first lands at inIndex + 1 and i ends on the last
            // inserted page, which becomes current.
            insertPageAt(++i, m);
            NtPageController pc = CmUtils.as(_document.getControllerOf(m),
                NtPageController.class);
            if (pc != null) {
              // 追加したページのサムネイルを更新する
              pc.updateThumbnail(false);
            }
          }
          if (writable)
            edit.addUndo(undo, true);
          setCurrentPageIndex(i);
          if (inScrollWhen != null)
            scrollWhenPageChange(inScrollWhen);
        } finally {
          if (writable)
            endEdit(edit);
          else
            ((NtDocument) _document).setSaveOnEnd(true);
          editor.setStopUpdateListLabel(false);
          editor.updatePageLabel();
        }

        processAfterCurrentPageChanged(true);
      }
    });
  }

  public void addPageWithDoc(final String inDocID, final String inDriveID) {
    CmTaskManager tm = CmTaskManager.getInstance();

    // Loading a document blocks, so a call from any other thread re-enters this method on the
    // background thread.
    if (!tm.isBackgroundThread()) {
      tm.runOnBackground(new Runnable() {
        @Override
        public void run() {
          addPageWithDoc(inDocID, inDriveID);
        }
      });
    } else {
      SdDriveDocumentManager ddmgr = (inDriveID == null || inDriveID.isEmpty()) ? null :
        SdDriveManager.getInstance().getDocumentManagerByDriveId(inDriveID);
      DmDocumentManager dmgr = DmDocumentManager.getInstance();
      IDmDocumentEditor doc = null;

      // A null drive ID means a local document; an empty one still takes the drive branch, where
      // the manager is null.
      if (inDriveID == null) {
        // ローカルファイル
        doc = dmgr.quickViewDocument(inDocID);
      } else {
        // ドライブ上のファイル
        final Mutable<IDmDocumentEditor> editor = new Mutable<IDmDocumentEditor>(null);
        final SdDriveDocumentManager manager = ddmgr;

        // The editor is read right after this call returns, so it is only set if the success
        // callbacks run before then; otherwise doc stays null and nothing is pasted.
        ddmgr.getDocumentContents(inDocID, new SdRequestCanceller(), new SdSuccessBlock() {
          @SuppressWarnings("unchecked")
          @Override
          public Void call() throws Exception {
            manager.quickViewDocument(inDocID, new SdSuccessBlock() {
              @Override
              public Void call() throws Exception {
                Map<String, Object> retval = (Map<String, Object>) this.getArgument();
                editor.setValue((IDmDocumentEditor) retval.get("editor"));
                return null;
              }
            }, null);
            return null;
          }
        }, new SdFailureBlock() {
          @Override
          public Void call() throws Exception {
            final SdError error = (SdError) this.getArgument();
            // 未ログインエラーの場合は、ログイン処理後に復帰
            if (error.getErrCode() == SdErrCode.NotLoginError) {
              tryUserLogin(new Runnable() {
                @Override
                public void run() {
                  CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                      addPageWithDoc(inDocID, inDriveID);
                      return null;
                    }
                  });
                }
              });
            } else if (error.getErrCode() != SdErrCode.RequestCancelError){
              CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                  Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
                  if (act != null) {
                    CabinetUtils.sdErrorAnalize(act, error);
                  }
                  return null;
                }
              });
            }
            return null;
          }
        });
        doc = editor.getValue();
      }
      if (doc != null) {
        int targetIndex = getCurrentPageIndex();
        try {
          String password = doc.getModelManager().getRootModel().getPropertyAsString("password");
          // A password-protected document is pasted only after the entered password checks out; a
          // null result ends the method, though the finally block still closes the document.
          if (password != null) {
            PBE pbe = UiPasswordDialog.checkPassword(password);
            if (pbe == null) {
              return;
            }
          }
          pastePageFromModelManager(doc.getModelManager(), targetIndex, false);
        } catch (Throwable t) {
          CmLog.error(t, "NtNoteController.addPageWithDoc");
        } finally {
          // The source document is only read here, so it is always closed with Discard.
          if (inDriveID == null) {
            // ローカルファイル
            dmgr.closeDocument(doc, DmDocumentManagerCloseMode.Discard);
          } else {
            // ドライブ上のファイル
            ddmgr.closeDocument(doc, DmDocumentManagerCloseMode.Discard, null, null);
          }
        }
      }
    }
  }

  protected void tryUserLogin(final Runnable callback) throws Exception {
    Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
    if (act != null) {
      CabinetUserManager userMgr = new CabinetUserManager();
      userMgr.UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {
        @Override
        public void callBack(CsResponseBaseAbstract _response) {
          CsResponseBaseAbstract response = _response;
          // The callback runs only on a non-null response with error code 0; failures and a
          // missing activity leave it uncalled.
          if (response != null && response.errorCode == 0) {
            callback.run();
          }
        }
      }, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, act);
    }
  }

  private void pastePageFromModelManager(final IModelManager inDocModelManager,
      final int inTargetIndex, final boolean inShowWaitScreenImmediately) {
    CmTaskManager.getInstance().runOnBackground(new Runnable() {
      @Override
      public void run() {
        if (inShowWaitScreenImmediately) {
        }

        File cacheDir = null;
        try {
          ModelCompatibility compatibility = NtFactoryMaps.createModelCompatibility();
          ModelTraverser     traverser     = NtFactoryMaps.createModelCompatibilityTraverser();

          // The source model is converted in place when it needs it; a failed conversion or an
          // unreadable model aborts the paste with an unsupported-version dialog.
          ModelCompatibilityResultWrapper checkCompatibilityResult = compatibility.checkCompatibility(inDocModelManager, traverser);
          if ( checkCompatibilityResult.result == ModelCompatibility.Result.NeedConvert ) {
            // convert version
            ModelCompatibilityResultWrapper convertResult = compatibility.convert(inDocModelManager, traverser);
            if ( convertResult.result != ModelCompatibility.Result.Compatible ) {
              throw new CmException("AP0074", "converting version was failed.");
            }
          } else if ( checkCompatibilityResult.result == ModelCompatibility.Result.CantRead ) {
            // cant read
            throw new CmException("AP0075", "MMJDfModelCompatibility checkCompatibility:traverser: returns CANTREAD." );
          }
        } catch (Exception e) {
          CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
              CmUtils.confirmDialog(R.string.Msg_PastePageFromDoc_FailedToLoadDocument_UnsupportedVersion,
                  R.string.MsgTitle_ImportToCurrentNote_Failed, null);
            }
          });

          return;
        }
        try {
          List<IModel> models = new ArrayList<IModel>();
          IModel note = inDocModelManager.getRootModel();
          // Every top-level child of the source root is treated as a page.
          for (IModel m = note.getFirstChild(); m != null; m = m.getNextSibling()) {
            models.add(m);
          }

          // Pages go through an export to a temporary file and back in, so they come in as models
          // of this document; the file is always deleted in the finally block.
          cacheDir = NtPasteDataUtil.exportModelsAsFile(models, getDocument(), new NtPasteDataUtil.IRootModelCreator() {
            @Override
            public IModel create(IModelManager inModelManager) {
              IModel rm = inModelManager.newModel("pbpage");
              rm.setProperty("!version", 1);
              return rm;
            }
          });
          List<IModel> pages;
          try {
            pages = NtPasteDataUtil.importModelsFromFile(cacheDir, getDocument(), new NtPasteDataUtil.IPreChecker() {
              @Override
              public void preCheck(IModel inRootModel) {
              }
            });
          } catch (Exception e1) {
            CmLog.error(e1, "failed to retrieve page data in pasteboard.");
            return;
          }
          // Pages are inserted after the target index, which is the current page.
          addPagesCore(pages, inTargetIndex, null);
        } finally {
          CmUtils.deleteDirOrFile(cacheDir);
        }
      }
    });
  }

  void performAddPagesUndoOrRedo(boolean inIsUndo, IModel inUndoModel) {
    // "p" is the current page index saved after the insertion; "i" is the index the pages were
    // inserted after, falling back to "p".
    int prevPageIndex = inUndoModel.getPropertyAsInt("p", 0);
    int insertIndex = inUndoModel.getPropertyAsInt("i", prevPageIndex);
    List<?> pages = inUndoModel.getPropertyAsList("a");
    int currentPageIndex = getCurrentPageIndex();

    boolean needNotifyPageChanged = false;

    readyCanonicalPageList();

    if (inIsUndo) {
      List<String> removePageIDs = null;

      // Page IDs are collected before the removal, since their controllers are gone afterwards.
      if (isDirectable()) {
        removePageIDs = new ArrayList<String>(pages.size());

        // ページ ID を収集
        for (Object o : pages) {
          IModel pageModel = CmUtils.as(o, IModel.class);
          NtPageController pc = CmUtils.as(getControllerOf(pageModel),
              NtPageController.class);
          if (pc != null)
            removePageIDs.add(pc.getPageId());
        }
      }

      for (Object o : pages) {
        IModel pageModel = (IModel) o;
        NtPageController pc = (NtPageController) getControllerOf(pageModel);
        if (pc != null) {
          CtObjectListener listener = pc.getObjectListener();
          if (listener != null)
            listener.notifyObjectRemoving(pc);
        }
      }
      // The current page is moved first so that it is not one of the pages being removed.
      if (currentPageIndex != prevPageIndex) {
        // カレントページを削除する前に、まずカレントページを変えておく
        super.setCurrentPageIndex(prevPageIndex);
        needNotifyPageChanged = true;
      }

      int count = pages.size();
      List<Integer> pageIndices = new ArrayList<Integer>(count);

      for (int i = 0; i < count; i++) {
        // The added pages occupy the indices right after insertIndex, e.g. insertIndex 2 with 3
        // pages gives 3, 4 and 5.
        int index = (insertIndex + 1) + i;
        pageIndices.add(index);
      }

      removePages(pageIndices);

      // ページ削除後に削除指示を送る
      if (isDirectable()) {
        NtRemovePagesDirectionData ndd =
          NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
        ndd.setRemovePageIDs(removePageIDs);
        sendRemovePagesDirection(ndd);
      }
    } else {
      // Redo repeats the original insertion after insertIndex and makes the last inserted page
      // current.
      int i = insertIndex;

      for (Object o : pages) {
        IModel pageModel = (IModel) o;
        insertPageAt(++i, pageModel);
      }
      // 最終のカレントページを変えておく
      super.setCurrentPageIndex(i);
      needNotifyPageChanged = true;
    }

    // カレントページが変更された場合、各種追加処理を行う
    if (needNotifyPageChanged) {
      processAfterCurrentPageChanged(true);
    }
  }

  private void handleCopyPage(CmContext inOption) {
    final List<Integer> pageIndices;
    // With no option, only the current page is copied.
    if (inOption != null) {
      pageIndices = (List<Integer>) inOption.getExtData("pages", null);
    } else {
      pageIndices = new ArrayList<Integer>();
      pageIndices.add(getCurrentPageIndex());
    }
    if (pageIndices == null || pageIndices.size() == 0) {
      return;
    }
    CmTaskManager.getInstance().runOnBackground(new Runnable() {
      @Override
      public void run() {
        // Pages are copied in ascending index order.
        if (pageIndices.size() > 1) {
          Collections.sort(pageIndices);
        }
        copyPagesCore(pageIndices);
      }
    });
  }

  private void handleCutPage(CmContext inOption) {
    // Cut is ignored in a collaboration note; delete is not.
    if (!isCollabo()) {
      handleCutOrDeletePage(inOption, true);
    }
  }

  private void handleDeletePage(CmContext inOption) {
    handleCutOrDeletePage(inOption, false);
  }

  void handleDeletePageOnCollabo(CmContext inOption) {
    if (isCollabo()) {
      final List<Integer> pageIndices = (List<Integer>) inOption.getExtData("pages", null);

      if (pageIndices == null || pageIndices.size() == 0) {
        return;
      }
      CmTaskManager.getInstance().runOnBackground(new Runnable() {
        @Override
        public void run() {
          // In a collaboration note pages are not removed here; after confirmation only a remove
          // direction carrying their IDs is sent.
          Collections.sort(pageIndices);
          ArrayList<String> removePageIDs = new ArrayList<String>(pageIndices.size());
          for (int pIndex : pageIndices) {
            NtPageController pc = getPage(pIndex);
            removePageIDs.add(pc.getPageId());
          }
          // ダイアログがでる
          if (confirmBeforeDeletePage(R.string.Title_DeletePage)) {
            if (isDirectable()) {
              NtRemovePagesDirectionData ndd =
                NtRemovePagesDirectionData.newDirectionDataWithModelManager(getModelManager());
              ndd.setRemovePageIDs(removePageIDs);
              sendRemovePagesDirection(ndd);
            }
          }
        }
      });
    }
  }

  private boolean confirmBeforeDeletePage(int titleid) {
    boolean result = false;
    try {
      // Any dialog failure counts as "no".
      result = CmUtils.modalYesNoDialog(R.string.Msg_ConfirmDeletePageInShareNote, titleid);
    } catch (Exception e) {
      CmLog.error(e);
    }
    return result;
  }

  private void handleCutOrDeletePage(CmContext inOption, final boolean inCopies) {
    // The last remaining page is never cut or deleted.
    if (inOption == null || getNumberOfPages() <= 1) {
      return;
    }
    final List<Integer> pageIndices = (List<Integer>) inOption.getExtData("pages", null);
    if (pageIndices == null || pageIndices.size() == 0) {
      return;
    }
    CmTaskManager.getInstance().runOnBackground(new Runnable() {
      @Override
      public void run() {
        // Sorting keeps the copy order and the removal indices ascending.
        Collections.sort(pageIndices);
        IModel prevPageModel = getCurrentPage().getModel();
        if (inCopies) {
          copyPagesCore(pageIndices);
        }
        removePagesCore(pageIndices);
        IModel currentPageModel = getCurrentPage().getModel();
        // Follow-up processing runs only when removal changed which page is current.
        boolean needNotify = !prevPageModel.equalsToModel(currentPageModel);

        if (needNotify) {
          processAfterCurrentPageChanged(true);
        }
      }
    });
  }

  private void copyPagesCore(List<Integer> inPageIndexList) {
    DfPageController currentPage = getCurrentPage();
    List<IModel> pages = new ArrayList<IModel>(inPageIndexList.size());
    for (int idx : inPageIndexList) {
      NtPageController page = getPage(idx);
      // The current page's thumbnail is refreshed before copying so the copied page carries an
      // up-to-date one.
      if (page == currentPage) {
        ((NtPageController) currentPage).updateThumbnail(false);
      }
      pages.add(getPage(idx).getModel());
    }

    File f = NtPasteDataUtil.exportModelsAsFile(pages, NtNoteController.this.getDocument(), new NtPasteDataUtil.IRootModelCreator() {
      @Override
      public IModel create(IModelManager inModelManager) {
        IModel rm = inModelManager.newModel("pbpage");
        rm.setVersion(1);
        return rm;
      }
    });
    // The clipboard is marked only when the export produced a file.
    if (f == null) {
      CmLog.error("copyPageCore: exportModels returns null.");
    } else {
      NtNoteDataProvider.putClipboard(CmUtils.getApplicationContext(), 1);
    }
  }

}
