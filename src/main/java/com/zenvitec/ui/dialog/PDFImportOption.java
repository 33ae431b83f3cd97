/*
 * Shows a dialog where the user picks a rotation and a placement for an imported PDF page, with a
 * live preview of the paper and the PDF thumbnail, and hands the choice back to a blocked
 * background thread. setPdfImportOption must run on a background thread. It posts
 * asyncPdfImportOption to the UI thread, which builds the dialog, stores a result listener as
 * CmUtils retained data and shows it. That listener fills SyncPdfOpt, whose latch releases the
 * waiting thread with the chosen options, or null on cancel or dismissal. Each radio-group change
 * updates m_options and redraws the preview through updatePreview and makePreView.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtPDFImportOptions;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiRadioGroup;

import java.util.concurrent.CountDownLatch;

public class PDFImportOption extends UiDialog {

	private Bitmap					m_pdfImage;	// 選択されたPDFのサムネイルイメージ
	private SizeF					m_pdfSize;	// 選択されたPDFのサイズ

	/**
	 * Holds the current selection. setOptions copies location and rotation into this instance
	 * rather than keeping the caller's object, the radio listeners modify it, and onDone passes
	 * this same instance to the listener.
	 */
	private NtPDFImportOptions		m_options = new NtPDFImportOptions();
	RadioGroup						m_locationButton;
	UiRadioGroup					m_rotationButton;
	ImageView						m_previewView;
	Bitmap							m_previewBitmap;
	
	// ボタンIDを回転度数に対応したインデックス順にして定義
	int[]	rotationId = {R.id.dlg_pdfopt_rotation_0, R.id.dlg_pdfopt_rotation_90, R.id.dlg_pdfopt_rotation_180, R.id.dlg_pdfopt_rotation_270};
	/**
	 * Index 0 is the centre, then the corners clockwise from left-top (lt, rt, rb, lb);
	 * updatePreview's cases 1 to 4 depend on this order.
	 */
	int[]	locationId = {R.id.dlg_pdfopt_location_c, R.id.dlg_pdfopt_location_lt, R.id.dlg_pdfopt_location_rt,
						  R.id.dlg_pdfopt_location_rb, R.id.dlg_pdfopt_location_lb};
	
	public interface IPdfOptResult {
		public void onResult(NtPDFImportOptions pio);
	}
	
	/*
	 * Setter/Getter
	 */
	// PDFのサムネイル画像を設定する処理
	public void setPdfimage(Bitmap pdfimage) {
		m_pdfImage = pdfimage;
	}
	// メモの用紙サイズを設定する処理
	public void setPdfSize(float paperWidth, float paperHeight) {
		m_pdfSize = new SizeF(paperWidth, paperHeight);
	}

	// PDFインポートの設定を設定する処理
	public void setOptions(NtPDFImportOptions options) {
		m_options.setLocation( options.getLocation());
		m_options.setRotation( options.getRotation());
	}

	// PDFインポートの設定を取得する処理
	public void getOptions(NtPDFImportOptions options) {
		options.setLocation( m_options.getLocation());
		options.setRotation( m_options.getRotation());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_pdf_import_options;
		mTitleId = R.string.Msg_Import_PDF_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		
		// チェックボタンの選択ステートを設定
		m_rotationButton = (UiRadioGroup)dlg.findViewById(R.id.dlg_pdfopt_rotation);
		m_rotationButton.setCurrentButtonIndex(m_options.getRotationIndex());
		m_rotationButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Maps the checked button id to its position in rotationId; an id not in the array
				// leaves the stored index unchanged.
				int i = 0;
				for (int id : rotationId ) {
					if ( id == checkedId ) {
						m_options.setRotationIndex(i);
					}
					i++;
				}
				updatePreview();
			}
		});

		// ボタンの選択ステートを設定
		m_locationButton = (RadioGroup)dlg.findViewById(R.id.dlg_pdfopt_location);
		m_locationButton.check(locationId[m_options.getLocationIndex()]);

		m_locationButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				int i = 0;
				for (int id : locationId ) {
					if ( id == checkedId ) {
						m_options.setLocationIndex(i);
					}
					i++;
				}
				updatePreview();
			}
		});
		
		// サムネイル画像を表示するViewを初期化
		m_previewView = (ImageView)dlg.findViewById(R.id.dlg_pdfopt_preview);

		// On a fresh creation the preview is rendered from a posted runnable as well as from
		// onShow; updatePreview returns early while the view still reports zero size, so either
		// call may be the one that draws.
		if (savedInstanceState == null) {
			m_previewView.post(new Runnable() {
				@Override
				public void run() {
					updatePreview();
				}
			});
		}

		// ダイアログ作成後にサムネイル画像を作成し表示
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				updatePreview();
			}
		});
		
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean(Key_CancelDialogFlag, true);
		}
	}
	
	// サムネイル画像更新処理
	private void updatePreview() {
		// サムネイルレイアウト変更
		SizeF		paperSize = m_pdfSize;
		// density converts the dp-like constants, such as the 4-unit shadow offset, into pixels.
		float		density = MMJSp_retrieveDisplayScale();
		float		offsetdpi = 4.0f;
		int    		PDFLocationAreaSize = 250;
		int			PDFLocationAreaWidth = (int)(PDFLocationAreaSize * density);
		int			PDFLocationAreaHeight = (int)(PDFLocationAreaSize * density);
		int			insettingvalue = 16;
		
		

		// プレビュー領域の幅と高さを自動設定する
		int	w = m_previewView.getWidth();
		int	h = m_previewView.getHeight();
		// Before layout the view has no size, so nothing is drawn and no bitmap is allocated.
		if ( w == 0 || h == 0 ) return;

		// 用紙を見やすく表示するための表示領域を計算 //////
		// 変数の説明
		// paperViewFrame:用紙の描画位置サイズ
		// pdfViewFrame:PDFの描画位置サイズ
		// プレビュー領域から用紙で使える範囲をRect型で入れる
		Rect contentRect = new Rect(0,0,w, h);
		contentRect.inset(insettingvalue, insettingvalue);
		
		// 用紙の縦横比を維持しViewサイズに合わせる
		float	paperScale;
		float	new_w, new_h;
		// Fits the paper to the width first, then to the height if it overflows. Example: a
		// 332x232 view inset by 16 gives 300x200, and for paper 100x200 the scale is 3, giving a
		// height of 600, which is over 200. The scale becomes 1, giving 100x200, centred at left
		// 16+100=116 and top 16.
		paperScale = (float)contentRect.width() / paperSize.width;
		new_w = paperSize.width * paperScale;
		new_h = paperSize.height * paperScale;
		if ( new_h > contentRect.height() ) {
			// Viewの高さに収まるようにさらに縮尺する
			paperScale = (float)contentRect.height() / paperSize.height;
			new_w = (float) Math.floor(paperSize.width * paperScale);
			new_h = (float) Math.floor(paperSize.height * paperScale);
		}
		RectF	paperViewFrame = new RectF();
		paperViewFrame.set(0.0f, 0.0f, new_w, new_h);
		// 表示領域で用紙画像を中央配置する
		paperViewFrame.offset( contentRect.left + (float)Math.floor((contentRect.width()-new_w)/2.0f),
							   contentRect.top + (float)Math.floor((contentRect.height()-new_h)/2.0f));
		
		// プレビュー領域のPDFの位置を取得する
		int radio = m_rotationButton.getCurrentButtonIndex();
		int cId = m_locationButton.getCheckedRadioButtonId();
		// Finds the checked location button's position. If no id matches, the loop ends with i at
		// 5, so it falls back to 0 (centre).
		int i=0;
		for (int id : locationId) {
			if ( id == cId) {
				break;
			}
			i++;
		}
		if ( i > 4) {
			i = 0;
		}
		
		
		// PDFのOffsetを計算する
		// PDFのサムネイル画像を回転しPDFのサムネイルを貼り付ける範囲(pdfViewFrame)を計算する
		Matrix	matrix = new Matrix();
		SizeF	paperShadowOffset = new SizeF(0.0f, offsetdpi * density);
		// The whole canvas is rotated clockwise about the origin and translated back into view.
		// The shadow offset is pre-rotated the opposite way so that on screen it always lands
		// below the paper; for 90°, (d,0) rotates to (0,d).
		switch (radio) {
			case 0: // 回転なし
				break;
			case 1: // 90度回転
				matrix.postRotate(90);
				matrix.postTranslate(w, 0);
				paperShadowOffset = new SizeF(offsetdpi * density, 0.0f);
				break;
			case 2: // 180度回転
				matrix.postRotate(180);
				matrix.postTranslate(w, h);
				paperShadowOffset = new SizeF(0.0f, -offsetdpi * density);
				break;
			case 3: // 270度回転
				matrix.postRotate(270);
				matrix.postTranslate(0, h);
				paperShadowOffset = new SizeF(-offsetdpi * density, 0.0f);
				break;
		}
		
		RectF	pdfViewFrame = new RectF(paperViewFrame);
		if ( i != 0 ) {
			// 回転する前の位置に逆算する
			i = ((i-1) + (4-radio)) % 4 + 1;

			// 用紙上でのPDFの位置を計算
			// 用紙の幅・高さの2/3のサイズを原点に置く
			pdfViewFrame.left = 0.0f;
			pdfViewFrame.top = 0.0f;
			// A corner placement uses a frame two thirds of the paper's width and height, pushed
			// into that corner; the centre choice keeps the full paper frame.
			pdfViewFrame.right = paperViewFrame.width() * 2.0f / 3.0f;
			pdfViewFrame.bottom = paperViewFrame.height() * 2.0f / 3.0f;
			switch (i) {
				case 1:	// 左上
					pdfViewFrame.offset( paperViewFrame.left, paperViewFrame.top);
					break;
				case 2:	// 右上
					pdfViewFrame.offset( paperViewFrame.left + paperViewFrame.width() - pdfViewFrame.width(),
										 paperViewFrame.top);
					break;
				case 3:	// 右下
					pdfViewFrame.offset( paperViewFrame.left + paperViewFrame.width() - pdfViewFrame.width(),
										 paperViewFrame.top + paperViewFrame.height() - pdfViewFrame.height());
					break;
				case 4:	// 左下
					pdfViewFrame.offset( paperViewFrame.left,
										 paperViewFrame.top + paperViewFrame.height() - pdfViewFrame.height());
					break;

			}
		}
		
		// The old preview is recycled first and the field cleared, so a failure in makePreView
		// does not leave the field pointing at a recycled bitmap.
		if ( m_previewBitmap != null ) {
			m_previewBitmap.recycle();
			m_previewBitmap = null;
		}

		// Any exception while creating or setting the preview is swallowed, leaving the previous
		// image state in the view.
		try {
			// プレビュー画像を作成する
			m_previewBitmap = makePreView( w, h, paperViewFrame, pdfViewFrame,matrix,paperShadowOffset, offsetdpi * density);
			
			// プレビュー画像を表示
			m_previewView.setImageBitmap(m_previewBitmap);
		} catch (Exception  e) {
			// ワーニングのための処理(何もしない)
		}
	}
	
	// screendpiを取得する
	private float MMJSp_retrieveDisplayScale() {
	    DisplayMetrics dm = CmUtils.getDisplayMetrics();
	    return dm.density;
	}

	@Override
	public void onDone(View view) {
		super.onDone(view);
		// Completion reports m_options to the listener; onCancel reports null through the same
		// path.
		IOnResult listener = getOnResultListener();
		if (listener != null) {
			listener.onResult(m_options);
		}
	}


	@Override
	public void onCancel(View view) {
		super.onCancel(view);
		IOnResult listener = getOnResultListener();
		if (listener != null) {
			listener.onResult(null);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A dismissal without completion is treated as a cancel, so the waiting thread receives
		// null. sCurrent is cleared only if it still refers to this dialog.
		if ( !mDealt ) {
			onCancel(dialog);
		}
		if ( sCurrent == this ) {
			sCurrent = null;
		}
		super.onDismiss(dialog);
	}

	private Bitmap makePreView(int w, int h, RectF paperViewFrame, RectF pdfViewFrame, Matrix matrix, SizeF paperShadowOffset, float offsetdpi) {
		// Draws under the rotation matrix in this order: the blurred grey shadow shifted by
		// paperShadowOffset, the white paper on top of it, then the whole thumbnail scaled into
		// pdfViewFrame. The blur radius equals the shadow offset.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Paint shadowpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		shadowpaint.setStyle(Paint.Style.FILL);
		shadowpaint.setColor(Color.argb(100, 60, 60, 60));
		BlurMaskFilter blur = new BlurMaskFilter(offsetdpi, BlurMaskFilter.Blur.NORMAL);
		shadowpaint.setMaskFilter(blur);

		// matrixのセット
		canvas.setMatrix(matrix);

		// 影の描画
		paint.setColor(Color.WHITE);

		canvas.save();
		canvas.translate(paperShadowOffset.width, paperShadowOffset.height);
		canvas.drawRect(paperViewFrame, shadowpaint);
		canvas.restore();

		// 用紙の描画
		canvas.drawRect(paperViewFrame, paint);

		// PDFの描画
		canvas.drawBitmap(m_pdfImage, new Rect(0, 0, m_pdfImage.getWidth(), m_pdfImage.getHeight()),
				pdfViewFrame, paint);
		
		return bitmap;
	}

	private static final String 		KEY_LISTENER 	 = "Listener";
	
	private IOnResult getOnResultListener() {
		Bundle args = getArguments();
		// The arguments hold only an int handle from CmUtils.setRetainData, not the listener
		// object; missing arguments yield null.
		return args == null ? null : (IOnResult)CmUtils.getAndRemoveRetainData(args.getInt(KEY_LISTENER));
	}

	private interface IOnResult {
		public void onResult(NtPDFImportOptions options);
	}

	/**
     * ダイアログを非同期で表示する
     */
	private static PDFImportOption sCurrent	= null;
    private static void asyncPdfImportOption(final IPdfOptResult onResult,
    									  final SyncPdfOpt syncPbe,
    									  final NtPDFImportOptions options,
    									  final float width, 
    									  final float height,    									  
    									  final Bitmap image) {

		PDFImportOption dlg = new PDFImportOption();
		dlg.setParams(new IOnResult() {
			@Override
			public void onResult(NtPDFImportOptions opt) {

				// Reports null if the user cancelled or the calling thread already gave up
				// waiting.
				if ( opt == null || syncPbe.isCancelling() ) {
					onResult.onResult(null);
				} else {
					onResult.onResult(opt);
				}
			}
		});
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		dlg.setOptions(options);
		dlg.setPdfSize(width, height);
		dlg.setPdfimage(image);
		// Records the shown dialog so dismissAllDialogs can close it.
		sCurrent = dlg;
		dlg.show(activity.getFragmentManager(), "PdfImportOption");
    }

    private void setParams(IOnResult listener) {
    	Bundle args = getArguments();
    	if (args == null) {
    		args = new Bundle();
    		setArguments(args);
    	}
		args.putInt(KEY_LISTENER, CmUtils.setRetainData(listener));
    }
    
    public static void dismissAllDialogs() {
    	if ( sCurrent != null ) {
    		sCurrent.dismissAllowingStateLoss();
    	}
    }

    public static NtPDFImportOptions setPdfImportOption(
    										final NtPDFImportOptions options,
    										final float width, 
    										final float height,
    										final Bitmap image
    		) throws Exception
    {
        CmTaskManager tm = CmTaskManager.getInstance();
        // waitFor blocks until the user answers, and the dialog needs the UI thread, so calling
        // this on the UI thread would never return.
        if (!tm.isBackgroundThread()) {
            throw new IllegalThreadStateException("syncCheckPasseord() / must be called from sub-thread.");
        }

        final SyncPdfOpt syncPbe = new SyncPdfOpt();
        //ウェイトスクリーンを表示させない
        tm.suppressWaitScreen(true);
        
        try {
        	tm.runOnUIThread(new Runnable() {
				@Override
				public void run() {
			        asyncPdfImportOption(new PDFImportOption.IPdfOptResult() {
			            @Override
			            public void onResult(NtPDFImportOptions pio) {
			                syncPbe.setResult(pio);
			            }
			        }, syncPbe, options, width, height, image);
				}
			});
            
            // ここで同期が完了した次の段階へ進む
            syncPbe.waitFor();
        } catch ( Exception e) {
            CmLog.error(e);
            syncPbe.cancel();
            //ウェイトスクリーンの抑制を解除する
            tm.suppressWaitScreen(false);
            
            throw e;
        }
        //ウェイトスクリーンの抑制を解除する
        tm.suppressWaitScreen(false);     
        
        // Returns null when the dialog was cancelled or dismissed.
        return syncPbe.result();
    }

    /**
     * A one-shot handoff: the latch starts at 1, and the first setResult stores the options and
     * releases waitFor. A later call overwrites the field but has nothing left to release.
     */
    private static class SyncPdfOpt {
        private CountDownLatch mLatch = new CountDownLatch(1);
        private NtPDFImportOptions mPdfOpt = null;
        private boolean  mCancelling = false;
        
        public SyncPdfOpt() {
        }
        
        public void setResult(NtPDFImportOptions pbe) {
        	mPdfOpt = pbe;
            mLatch.countDown();
        }
        public void waitFor() throws InterruptedException {
            mLatch.await();
        }
        
        public NtPDFImportOptions result() {
            return mPdfOpt;
        }
        
        public void cancel() {
        	mCancelling = true;
        }
        public boolean isCancelling() {
        	return mCancelling;
        }
    }
 
    @Override
    public void dismissAllowingStateLoss() {
    	// If the dialog was not completed and a listener exists, it is marked done and reports
    	// null, then returns without calling the superclass dismissal.
    	if ( !mDealt ) {
    		IOnResult listener = getOnResultListener();
    		if ( listener != null ) {
    			mDealt = true;
    			listener.onResult(null);
    			return; // 通常のdismissでなく、処理完了時の処理に移るため、ここで抜ける
    		}
    	}
    	super.dismissAllowingStateLoss();
    }
}
