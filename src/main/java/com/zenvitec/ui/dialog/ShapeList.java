/*
 * Shows a dialog listing insertable shapes for the current pen style and inserts the tapped one
 * into the editor. A pick unpacks a bundled product archive from the app assets into a fresh
 * temporary directory (parseSystemItem with createTempDirectory), reads its index.dat as JSON and
 * takes the first listed part file. The shared mStyle then gets its arrow or fill flags set and is
 * passed with that file through m_context to the editor, which switches to pen mode and runs the
 * insert-shape command on the UI thread before the temporary directory is removed. A settings
 * button opens ShapeSettings, whose returned style replaces mStyle and rebuilds the list.
 * setCmContext must be called before any shape is picked.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiShapeSelectionView;
import com.zenvitec.un.draw2.library.utility.example.DrUtShapeExampleType;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Shape リストダイアログクラス
 */
public class ShapeList extends UiDialog {

	Dialog mDialog;
	
	/**
	 * Set only by the no-argument constructor; when true, onCreateDialog returns the bare dialog
	 * without filling the list or wiring the settings button.
	 */
	boolean mReConstructed = false;
	protected CmContext m_context;
	NtSystemPenSettings mSettings = (NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
	/**
	 * Style the list is drawn with and the one passed to the insert command; each pick overwrites
	 * its arrow and fill fields, and the settings dialog replaces it.
	 */
	NtPenStyle mStyle;
	UiShapeSelectionView mShapeSelectionView;

	public ShapeList() {
		super();
		mDialog = null;
		mReConstructed = true;
	}
	/**
	 * Keeps a new NtPenStyle built from the given one rather than holding the caller's instance.
	 */
	public ShapeList(NtPenStyle style) {
		super();
		mDialog = null;
		mStyle = new NtPenStyle(style);
	}
	/**
	 * A null argument is replaced by a fresh CmContext, so after this call the selection handler
	 * always has a context to write into.
	 */
	public void setCmContext(CmContext in_context) {
		m_context = (in_context == null) ? new CmContext(): in_context;
	}
      public NtPenStyle getPenStyle() {
        return mStyle;
      }
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mViewId = R.layout.dialog_shapelist;
		mTitleId = R.string.Shapes;
		mDone = false;

		// mCancel ends up true only when the screen is not tablet-sized.
		if( CmUtils.isTabletSize() ) {
			// For tablet. 
			mCancel = false;
		}else{
			// For smartPhone.
			mCancel = true;
		}

		// mViewId, mTitleId, mDone and mCancel are assigned before this call so the base dialog is
		// built with them.
		mDialog = super.onCreateDialog(savedInstanceState);
		
		//dialog destroy and make again action. 
		if(mReConstructed) {
			return mDialog;
		}
		else {
    		// Set up list
    	 	mShapeSelectionView = (UiShapeSelectionView)mDialog.findViewById(R.id.shapeList);
    	 	initDlgValues(); 
	    	
	    	// set up
	    	UiButton buttonShapeSettings = (UiButton)mDialog.findViewById(R.id.dlg_shapesettings);
	    	if( buttonShapeSettings != null ) {
	    		buttonShapeSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//タグ重複チェック
						final Activity root_activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						FragmentManager mgr = root_activity.getFragmentManager();
						//すでにフラグメントが上がっている場合は表示しない。
						if( mgr == null || mgr.findFragmentByTag("SapeSettings") != null ) {
							return;
						}
						//表示
		                Bundle args = new Bundle();
						final ShapeSettings dlg = new ShapeSettings(mStyle);
	                    dlg.setArguments(args);
	                    dlg.setOnClosedListener( new OnClosedListener() {
							@Override
							public void onDialogClosed(String in_actionId,Bundle in_bundle,boolean in_cancel) {
								// On close, cancelled or not, the settings dialog's style replaces
								// mStyle and the list is rebuilt from it.
								mStyle = dlg.getPenStyle();
								initDlgValues();
							}
	                    });
                        dlg.show(mgr,"SapeSettings");
					}
	    		});
	    	}
	    	
	    	View mainLayout = mDialog.findViewById(R.id.control_dialog);
	    	// Stops the parent hierarchy from saving and restoring this subtree's view state, so a
	    	// recreated dialog does not pick up old control state.
	    	mainLayout.setSaveFromParentEnabled(false);

	    	return mDialog;
		}
	}
	
	/**
	 * Rebuilds the shape list for mStyle and installs the selection handler; it runs at creation
	 * and again after each settings change.
	 */
	private void initDlgValues() {
	 	mShapeSelectionView.createContents(mStyle);
    	mShapeSelectionView.setSelectedListener(new UiShapeSelectionView.IShapeSelected(){
            public void onShapeSelected(int index) {
		
            	String path;
            		// %3d pads with spaces, not zeros: index 7 gives "id  7" and index 12 gives
            		// "id 12" in the asset name.
            		path = String.format("shape/com.zenvitec.noteanytime.shape.id%3d.product", index);

                // A null result means the archive could not be unpacked or its index read; then
                // nothing is inserted and, since dismiss() sits inside this branch, the dialog
                // stays open.
                Map<String,Object> retProductDic = parseSystemItem(path);
		if( retProductDic != null ) {
		        // "jsonDic" holds the parsed index.dat and "tempDir" the directory it was unpacked
		        // into, which the posted task deletes after inserting.
		        Map<String,Object> jsonDic = (Map<String,Object>)retProductDic.get("jsonDic");
		        final File tempDir = (File)retProductDic.get("tempDir");
           
        		File storageFile = null;
			try {
        		    List<Object> partsArray = (List<Object>) jsonDic.get("p_parts");
          
                            // 先頭のパーツのみ使用する
                            for (Object partObject: partsArray ) {
                                Map<String,Object> jsonPartDic = (Map<String,Object>) partObject;
                                String partFileName = (String) jsonPartDic.get("partFile");
                                // The part file name is resolved inside tempDir, where the archive
                                // was unpacked.
                                storageFile = new File(tempDir, partFileName);
                                if( storageFile != null ) {
                                break;
                                }
                                // remove temp directory
                                CmUtils.deleteDirOrFile(tempDir);
                                return;
                            }
    		}finally{
                 // added for arrow		    	
		    if( UIUtils.isLineArrow(index) ){
			    mStyle.hasArrow = true;
			    mStyle.hasFill = false;
				 
			    // Arrow shapes occupy a run of indices starting at LINE_ARROW, so subtracting it
			    // gives the arrow style's offset; only its arrow type and kinds are copied into
			    // mStyle.
			    NtPenStyle stylePen = UIUtils.getArrowStyle(index - DrUtShapeExampleType.LINE_ARROW.intValue());
			    mStyle.arrowType = stylePen.arrowType;
			    mStyle.arrowKinds = stylePen.arrowKinds;
			} else{
				 // Non-arrow shapes are drawn filled and without arrowheads.
				 mStyle.hasArrow = false;
				 mStyle.hasFill = true;
			  	}		    	
                		//----------------------------------------------------------------
                		//コンテキストの準備
                		m_context.setExtData("storageFile", storageFile);
                		// m_context carries the part file and style to the insert command run
                		// below.
                		m_context.setExtData("style",mStyle);
                		//コマンドの実行
                		final NtEditorWindowController window = NtEditorWindowController.getInstance();
                		if (window != null) {
                    		// Posted to the UI thread; tempDir is deleted only after the insert
                    		// command has run, because that command is given a file inside it.
                    		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){
                        			@Override 
                        			public void run() {
                            			CmContext context = new CmContext();
                            			context.setExtData("index", NtNoteController.NoteMode.PEN);
                            		//ペン（マーカー）に切り替え　→　挿入
                            			window.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE,context);
                            			window.getCommandManager().execCommand(NtCommand.CMD_INSERT_SHAPE,m_context);
                            		// 後処理
                            			CmUtils.deleteDirOrFile(tempDir);
                       				}
                    		});
                		}
                   }
            	dismiss();
 	      }}
        });	
	}

		
	/**
	 * Returns a map with "jsonDic" and "tempDir", or null when the directory cannot be made, the
	 * asset copy or unpack fails, index.dat is missing or its JSON cannot be read; on success the
	 * caller owns tempDir and must delete it.
	 */
	Map<String,Object> parseSystemItem(String path) {
		File tempDir = createTempDirectory();
		if( tempDir == null ) {
			return null;
		}
        
        //zipファイルを作成
        File tempProduct = new File(tempDir, "shape.product");

        // ローカルにコピー
        if( ! CmUtils.copyFileFromAsset(path, tempProduct) ) {
            CmLog.error("[ShapeList] archive copy error!");
            return null;
        }

        // Unpacks the copied archive into the same temporary directory, next to shape.product.
        CvResult.Import ret = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(tempProduct, tempDir,null);

        if( CvResult.Import.Success != ret ) {
            return null;
        }

        // 解凍に成功したので index.dat を読み込む。
        File indexFile = new File(tempDir, "index.dat");
        if (! indexFile.exists()) {
            CmLog.warn("[ShapeList] index file not found in zip.");
			return null;
		}

        try {
            File internal = new File(tempDir, "index.dat");
            String indexString = CmUtils.readStringFromFile(internal);
            JSONObject json = new JSONObject(indexString);
            // The JSON object becomes nested Maps and Lists, which is how the caller reads
            // "p_parts" and "partFile".
            Map<String,Object> jsonDic = CmJson.createMapFromJson(json);
           
            Map<String,Object> retProductDic = new HashMap<String,Object>();
           
            retProductDic.put("jsonDic", jsonDic);
            retProductDic.put("tempDir", tempDir);
            return retProductDic;
            
    	} catch (Exception e){
        	CmLog.error(e,"[ShapeList] product index file dos'nt read...");
        }
		return null;
	}

    /**
     * 一時ディレクトリを作成する。
     *
     * @return ファイルオブジェクト、失敗した場合は null
     */
    private static synchronized File createTempDirectory() {
        File dir;
        try {
            File root = CmUtils.getTemporaryDataDirectory();
            // createTempFile reserves a unique name under the app's temporary root, and a
            // directory is then made under that name; the method is synchronized so concurrent
            // calls do not interleave this delete-and-mkdir sequence.
            dir = File.createTempFile("shape", "", root);
            try {
                // createTempFile() でファイルが作成された状態にあるので、あらかじめ削除
                CmUtils.deleteDirOrFile( dir );
            } catch (Exception e) {
            }
            if (!dir.mkdir()) {
                // ディレクトリになっていなければ失敗
                CmLog.warn("cannot create temporary directory.");
                dir = null;
            }
        } catch (Exception e) {
            CmLog.warn("failed to create temporary directory. : " + e.toString());
            dir = null;
        }
        return dir;
    }
	
	@Override
	public void	onDone(View view) {
		
		super.onDone(view);
	}
	
	@Override
	public void	onCancel(View view) {
		
		super.onCancel(view);
	}
	
	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}
	@Override
    public void 	onSaveInstanceState  (Bundle outState) 
   {		
    		super.onSaveInstanceState(outState);
   }
}
