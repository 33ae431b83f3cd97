/*
 * Displays one library part as a thumbnail tile and turns touches into actions on its
 * LibraryPageView. createContents must run first. It stores the page view and the part map, then
 * initCanvas inflates the layout and loads the thumbnail image off the UI thread. initCanvas also
 * shows the delete button, trial label and shortcut mark according to the page type. A
 * GestureDetector built in the constructor routes single taps to onTapped and long presses to
 * onLongPressed, and both hand the work back to the page view. The page view's arrangement mode
 * gates touch handling, while start/stopArrangementMode and the appear methods animate the tile's
 * rotation, scale and alpha.
 */
package com.zenvitec.ui.library.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.MenuEventListener;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class LibraryPartView extends RelativeLayout implements MenuEventListener
{
    /**
     * Part data read by key: "imagePath" for the thumbnail file, "isTrial", which must hold a
     * Boolean because it is unboxed with no null check, and "type" on extension pages.
     */
    public Map<String, Object> m_partDic;
    protected LibraryPageView m_pageView;
    protected ImageView m_thumbnail;
    /**
     * Assigned only for non-system page types, so it stays null on system pages;
     * start/stopArrangementMode check for null before using it.
     */
    protected ImageButton m_deleteBtn;
    
    /**
     * Padding for a thumbnail 80 units wide; initCanvas scales it by the page's thumbnail width
     * divided by 80.
     */
    public static final int THUMBNAIL_PADDING   = 2;
    public static final int MARGIN              = 10;
    
    
    /**
     * Context-menu commands that onSelect dispatches; only ADD_BOOKMARK, SHOW_PARTINFO and
     * START_ARRANGEMENTMODE trigger an action there.
     */
    public enum ContextCommand
    {
        ADD_BOOKMARK,                    // お気に入りに追加
        SHOW_PARTINFO,                   // パーツ情報
        START_ARRANGEMENTMODE,           // 並び替えモード
        CREATE_HOME_SHORTCUT,            // ホーム画面ランチャーまたはホーム画面ウィジェットに設定
        WIDGET_ADD,                      // ホーム画面ウィジェットに追加
        WIDGET_REMOVE,                   // ホーム画面ウィジェットから削除
    }
    
    
    
    public LibraryPartView(Context context)
    {
        super(context);
        // The detector exists from construction on, and onSingleTapUp passes back onTapped's
        // result so the tap is reported as consumed only when the part was selected.
        m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return onTapped(e);
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                onLongPressed(e);
            }
        });

    }
    
    
    /**
     * Both fields must be stored before initCanvas, which reads m_pageView for the thumbnail size
     * and page type and reads m_partDic for the image path and flags.
     */
    public void createContents(LibraryPageView pageView, Map<String, Object> partDic)
    {
        m_pageView  = pageView;
        m_partDic   = partDic;

        initCanvas();
    }
    
    
    protected void initCanvas()
    {
        Size imgSize = m_pageView.getThumbnailSize();

        // All sizes scale from an 80-wide reference: a thumbnail width of 160 gives rate 2.0,
        // padding 4, an image view 120 square and an icon area 112 square (120 minus padding on
        // both sides).
        float   rate        =   imgSize.width / 80f;
        int padding         =   (int)(THUMBNAIL_PADDING * rate);
        int imageViewSize   =   (int) (60 * rate);
        final int iconWidth             =   imageViewSize - padding * 2;
        final int iconHeight            =   imageViewSize - padding * 2;
        
        // The layout is inflated into this view itself, so every findViewById below must come
        // after this call.
        inflate(getContext(), R.layout.library_item, this);
        setClipChildren(false);

        m_thumbnail = (ImageView) findViewById(R.id.image_library_thumbnail);
        ViewGroup.LayoutParams lpParams = m_thumbnail.getLayoutParams();
        lpParams.width = imageViewSize;
        lpParams.height = imageViewSize;
        m_thumbnail.setPadding(padding, padding, padding, padding);
        
        
        // サムネイル
        final String path = (String)m_partDic.get("imagePath");
        // Without a path no task is started, and the image view keeps what the layout gives it.
        if (path != null && path.length() > 0)
        {
            // サムネイル作成に時間がかかるので非同期で実行する
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    // 画像サイズ取得
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode with inJustDecodeBounds only fills outWidth and outHeight,
                    // without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    final int imageWidth = options.outWidth;
                    final int imageHeight = options.outHeight;

                    // 読み込みサイズ計算
                    options.inJustDecodeBounds = false;                       // サイズ取得後はfalseに戻す
                    // Ceiling division gives the smallest whole factor that fits each side: a
                    // 1000x800 image into 112x112 gives (1000+111)/112 = 9 and (800+111)/112 = 8,
                    // and the larger, 9, is requested so both sides fit.
                    int w_divider = (imageWidth + iconWidth - 1) / iconWidth; // 切り上げ
                    int h_divider = (imageHeight + iconHeight -1) / iconHeight; // 切り上げ
                    options.inSampleSize = Math.max(w_divider, h_divider);
                    
                    // サムネイル取得
                    final Bitmap bm = BitmapFactory.decodeFile(path, options);
                    try
                    {
                        // Decoding runs on the background thread, but the bitmap is handed to the
                        // ImageView on the UI thread; any exception from that hand-off is
                        // swallowed so the task still returns.
                        CmTaskManager.getInstance().runOnUIThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                m_thumbnail.setImageBitmap(bm);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        ;
                    }

                    return null;
                }
            };
            
            // Runs the task through the shared thumbnail pool rather than AsyncTask's default
            // executor.
            thumbnailTaskExecute(task);
        }

        // 削除ボタン
        LbPageType type = pageType();

        // The click listener is wired only here; the button's visibility is toggled later by
        // start/stopArrangementMode.
        if (type != LbPageType.LbPageType_SYSTEM)
        {
            m_deleteBtn = (ImageButton)findViewById(R.id.button_library_delete);
            m_deleteBtn.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    onDeleteBtnTapped();
                }
            });
        }
        
        // 体験版ラベル
        boolean isTrial  = ((Boolean)m_partDic.get("isTrial")).booleanValue();

        if (isTrial)
        {
            View label = findViewById(R.id.overlay_library_trial);
            label.setVisibility(View.VISIBLE);
        }

        // ショートカットマーク
        switch (type)
        {
        // Only bookmark and history types show the shortcut overlay; the type comes from
        // pageType(), so an extension part uses its own type.
        case LbPageType_BOOKMARK:   // ブックマーク
        case LbPageType_HISTORY:    // 履歴
            View mark = findViewById(R.id.overlay_library_shortcut);
            mark.setVisibility(View.VISIBLE);
            break;
        default:
            // NOP
            break;
        }
    }
    
    /**
     * LibraryViewDialog の getThumbnailThreadPoolExecutor から取得したインスタンスでタスクを実行する。
     * 実行に失敗した場合は500ミリ秒後に一度だけ再実行する。
     * 
     * RejectedExecutionException を捕捉する スレッドプールが BlockingQueue&ltRunnable&gt インスタンスの枯渇のため失敗した場合。
     * IllegalStateExceptionを捕捉する スレッドプールからタスクキューがシャットダウンしたことが原因で失敗した場合。
     * 
     * @param task
     */
    protected void thumbnailTaskExecute(final AsyncTask<Void, Void, Void> task)
    {
        // When no pool is available the task is not run at all and the thumbnail is never loaded.
        final Executor executor = LibraryViewDialog.getThumbnailThreadPoolExecutor();
        if (null != executor) {
            // スレッドプールが生成できている場合
            final Runnable[] submitted = new Runnable[1];
            try {
                // The wrapping Executor records the Runnable that AsyncTask submits before
                // forwarding it. A retry can then resubmit that same Runnable, since calling
                // executeOnExecutor again on this task would throw IllegalStateException.
                task.executeOnExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        submitted[0] = command;
                        executor.execute(command);
                    }
                });
            }
            catch (RejectedExecutionException e) {
                // 失敗したら、500ミリ秒後にスレッドプールexecuteを実行する。
                final Handler handler = CmTaskManager.getInstance().getHandler();
                // Both a second rejection and a pool that has shut down end the attempt here,
                // leaving the thumbnail unloaded.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            executor.execute(submitted[0]);
                        }
                        catch (RejectedExecutionException e) {
                            // 再度失敗した場合は諦める
                        }
                        catch (IllegalStateException e) {
                            // スレッドプールから タスクキューがシャットダウンしたことが原因で失敗した場合、再度 execute() に挑戦しても失敗し続ける
                            // 再挑戦をやめる
                        }
                    }
                };
                
                // Exactly one retry is posted, 500 ms later, on the task manager's handler.
                handler.postDelayed(r, 500);
            }
        }
    }

    /**
     * Returns the page's type, except on extension pages, where the part map's "type" entry
     * decides; that entry is cast directly, so it must be an LbPageType.
     */
    protected LbPageType pageType()
    {
        LbPageType pageType = m_pageView.pageType();
        
        // extensionタイプのページ・パーツは拡張タイプが定義されているはず
        if (pageType == LbPageType.LbPageType_EXTENSION)    
            pageType = (LbPageType)m_partDic.get("type");
        
        return pageType;
    }
    
    
    /**
     * In arrangement mode the touch is declined so other views can handle it. Otherwise each event
     * goes to the gesture detector and true is returned, which keeps the rest of the gesture
     * coming to this view.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        if (m_pageView.isArrangementMode())
            return false;

        m_gestureDetector.onTouchEvent(event);
        
        return true;
    }
    
    
    /**
     * The mode is checked again because it can change between touch-down and the tap; a tap plays
     * the click sound, then asks the page view to select this part.
     */
    protected boolean onTapped(MotionEvent e)
    {
        if (m_pageView.isArrangementMode())
            return false;
        else
        {
            playSoundEffect(SoundEffectConstants.CLICK);
            
            m_pageView.selectPart(this);
            
            return true;
        }
    }
    
    
    /**
     * Ignored in arrangement mode and on store pages. Otherwise, after haptic feedback, the page
     * view gets the press first, and if longPressPart returns false, arrangement mode starts on
     * all pages.
     */
    public void onLongPressed(MotionEvent e)
    {
        if (m_pageView.isArrangementMode())
            return;

        LbPageType pageType = pageType();
        if (pageType == LbPageType.LbPageType_STORE)
            return;

        // バイブレータ動作
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        
        if (!m_pageView.longPressPart(this))
            m_pageView.startArrangementModeAllPages();
    }

    
    protected void showContextMenu(LbPageType pageType)
    {
    }
    
    
    /**
     * Maps a page type to its arrangement-mode menu label; 0 means that type has no label.
     */
    protected int arrangemodeMenuStringId(LbPageType pageType)
    {
        switch(pageType)
        {
        case LbPageType_DOWNLOAD:
            // ダウンロード
            return R.string.Library_ContextMenu_Arrangemode_Download;               // 並び替え
            
        case LbPageType_BOOKMARK:
            // お気に入り
            return R.string.Library_ContextMenu_Arrangemode_Bookmark;               // 並び替え
            
        case LbPageType_USER:
            // ユーザー
            return R.string.Library_ContextMenu_Arrangemode_User;                   // 並び替え
        case LbPageType_SYSTEM:
            // システム
            return R.string.Library_ContextMenu_Arrangemode_System;
        default:
            // その他
            return 0;
        }
    }

    // タップ位置がサムネイルかどうかを判定
    public boolean containsThumbnailPoint(PointF point)
    {
        // The point is given in this view's coordinates and converted into the thumbnail's; the
        // bounds are half-open, so x equal to the width counts as outside.
        PointF ptThumbnail = CmUtils.transformPoint(point, this, m_thumbnail);
        return 0 <= ptThumbnail.x && ptThumbnail.x < m_thumbnail.getWidth()
            && 0 <= ptThumbnail.y && ptThumbnail.y < m_thumbnail.getHeight();
    }
    
    
    public void startArrangementMode(int modeContents)
    {
        if (m_deleteBtn != null) 
            m_deleteBtn.setVisibility(View.VISIBLE);

        setRotation(3); // jelly effect を 3 からやるので、予め 3にしておく。
        // The tile swings from 3 to -3 degrees, the same tilt that appearDraggable, appearSmall
        // and appearNormal keep.
        animate().rotation(-3);
    }
    
    public void stopArrangementMode()
    {
        if (m_deleteBtn != null) 
            m_deleteBtn.setVisibility(View.GONE);
        
        // Resets every property the arrangement animations change, so a tile left enlarged or
        // faded by appearDraggable or appearSmall returns to normal.
        animate().rotation(0).scaleX(1.0f).scaleY(1.0f).alpha(1.0f);
    }
    
    
    @Override
    public void onSelect(View view, Object command, Object arg)
    {
        // The command must be a ContextCommand, or the cast throws ClassCastException; the home
        // shortcut and widget commands are accepted but do nothing here.
        switch ((ContextCommand)command)
        {
        case ADD_BOOKMARK:
            m_pageView.addBookmark(this);
            break;
        case SHOW_PARTINFO:
            m_pageView.showPartInfoDlg(this);
            break;
        case START_ARRANGEMENTMODE:
            m_pageView.startArrangementModeAllPages();
            break;

        case CREATE_HOME_SHORTCUT:
        case WIDGET_ADD:
        case WIDGET_REMOVE:
            break;
        }
    }


    public void appearDraggable()
    {
        // ドラッグ開始時のアニメーション
        animate().rotation(-3).scaleX(1.1f).scaleY(1.1f).alpha(0.8f);
    }

    public void appearSmall()
    {
        // アイテムの下に本棚ができたときのアニメーション
        animate().rotation(-3).scaleX(0.9f).scaleY(0.9f).alpha(1.0f);
    }
    
    public void appearNormal()
    {
        // アイテムがドロップされたときのアニメーション
        animate().rotation(-3).scaleX(1.0f).scaleY(1.0f).alpha(1.0f);
    }

    
    /**
     * Always reports the tap as handled; removing the part is up to the page view.
     */
    protected boolean onDeleteBtnTapped()
    {
        m_pageView.deletePart(this);
        
        return true;
    }
    
    
    /**
     * Created in the constructor and fed only by onTouchEvent.
     */
    GestureDetector             m_gestureDetector;
    
}
