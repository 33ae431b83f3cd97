/*
 * Builds one tile of the note library grid. initCanvas scales fixed sizes by the thumbnail width
 * over 130 and inflates the tile layout. It then starts a background task that sizes and decodes
 * the note image named in m_partDic, posting image and visibility changes through
 * CmTaskManager.runOnUIThread. Next it wires the delete button, the trial and shortcut overlays by
 * page type, and the title label, whose text updateTitle takes from m_partDic. onSelect sends
 * shortcut commands to methods that check document compatibility and hand the entity id, a display
 * title and, for home shortcuts, the current thumbnail bitmap to ShortcutManager.
 */
package com.zenvitec.ui.library.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.nt.NtCompatibilityUtil;
import com.zenvitec.ui.library.item.LibraryPartView;

public class LibraryNotePartView extends LibraryPartView
{
    /**
     * Sizes are given for a 130-pixel-wide reference thumbnail and are multiplied by rate in
     * initCanvas; for example, a 260-wide thumbnail gives rate 2 and a 180-pixel icon.
     */
    static final int    ICON_WIDTH          = 90;
    static final int    ICON_MARGIN_WIDTH   = 20;
    static final int    ICON_MARGIN_HEIGHT  = 10;
    static final int    TEXT_WIDTH          = 126;
    static final int    TEXT_PADDING_WIDTH  = 2;
    protected TextView  m_titleLabel;
    
    public LibraryNotePartView(Context context)
    {
        super(context);
    }
    
    @Override
    protected void initCanvas()
    {
        final Size thumbnailSize = m_pageView.getThumbnailSize();
        // A thumbnail width of zero or less gives a rate of zero or less, and the method returns
        // before inflating anything, so the tile stays empty.
        float rate = thumbnailSize.width/130f;
        if( rate <= 0 ) return;
        
        // The casts truncate: with a width of 195, rate is 1.5, giving text 189, padding 3,
        // margins 30 and 15, and icon 135.
        final int   text_width          = (int)(TEXT_WIDTH * rate);
        final int   text_padding_width  = (int)(TEXT_PADDING_WIDTH * rate);
        final int   iconMarginWidth     = (int)(ICON_MARGIN_WIDTH * rate);
        final int   iconMarginHeight    = (int)(ICON_MARGIN_HEIGHT * rate);
        final int   iconWidth           = (int)(ICON_WIDTH * rate);

        inflate(getContext(), R.layout.library_note, this);

        setClipChildren(false);

        //  load thumbnail in background thread.
        final String path = (String)m_partDic.get("imagePath");
        // The file is read off the UI thread, and each change to the image or the frame's
        // visibility is posted back through runOnUIThread.
        AsyncTask<Void, Void, Void> task  = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // The thumbnail box starts as an iconWidth square and stays square when there is
                // no usable image.
                int width = iconWidth;
                int height = iconWidth;
                boolean noImage = true;
                int originalWidth = 0;
                int originalHeight = 0;
                if ( path != null && path.length() != 0 )
                {
                    noImage = false;
                }
                
                BitmapFactory.Options opts = new BitmapFactory.Options();

                if ( !noImage)
                {
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels;
                    // a zero in either one is treated as no image.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opts);

                    originalWidth = opts.outWidth;
                    originalHeight = opts.outHeight;
                    if ( originalWidth == 0 || originalHeight == 0 )
                    {
                        noImage = true;
                    }
                    else if ( originalWidth > originalHeight )
                    {
                        height = Math.max(1, (int)(width * ((float)originalHeight/originalWidth)));
                    }
                    else
                    {
                        // For a portrait or square image the height stays fixed: a 200x400 image
                        // with icon 90 gets width 45.
                        width = Math.max(1, (int)(height * ((float)originalWidth/originalHeight)));
                    }
                }

                m_thumbnail = (ImageView)findViewById(R.id.image_library_thumbnail);
                //  resize
                ViewGroup.LayoutParams tp = m_thumbnail.getLayoutParams();
                {
                    tp.width = width;
                    tp.height = height;
                }

                if(!noImage)
                {
                    //  load thumbnail.
                    opts.inJustDecodeBounds = false;
                    // These are ceiling divisions of original size by target size: 400x200 into
                    // 90x45 gives (489/90)=5 and (244/45)=5, so inSampleSize is 5 and the decoded
                    // bitmap is no larger than needed.
                    int wRatio = (originalWidth + width - 1) / width;
                    int hRatio = (originalHeight + height - 1) / height;
                    opts.inSampleSize = Math.max(wRatio, hRatio);
                    final Bitmap bm = BitmapFactory.decodeFile(path, opts);
                    try {
                        CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                m_thumbnail.setImageBitmap(bm);
                            }
                        });
                    } catch (Exception e) {
                    }
                }

                // If the unCompatible key is missing, the tile counts as compatible; when the flag
                // is true, the generic cabinet resource is posted after the decoded bitmap.
                Object o = m_partDic.get("unCompatible");
                boolean bUnCompatible = false;
                if(o != null){
                    bUnCompatible = (Boolean)o;
                }
                if(bUnCompatible){
                    try {
                        final int resid = R.drawable.cabinet_thumbnail_any;
                        CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                m_thumbnail.setImageResource(resid);
                            }
                        });
                    } catch (Exception e) {
                    }
                }

                // The frame is shown only after the image updates have been posted, and it is
                // shown whether or not an image exists.
                final FrameLayout thumbnailFrame = (FrameLayout)findViewById(R.id.image_library_thumbnail_layout);
                try {
                    CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            thumbnailFrame.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception e) {
                }

                return null;
            }
        };
        thumbnailTaskExecute(task);
        
        //  create delete button
        LbConstants.LbPageType pageType = pageType();
        // System pages never get a delete listener or margins; on other pages the button margins
        // scale with rate.
        if(pageType != LbConstants.LbPageType.LbPageType_SYSTEM){
            m_deleteBtn = (ImageButton)findViewById(R.id.button_library_delete); //  delete button
            ViewGroup.MarginLayoutParams dp = (ViewGroup.MarginLayoutParams)m_deleteBtn.getLayoutParams();
            dp.setMargins( iconMarginWidth, iconMarginHeight, 0, 0 );
            m_deleteBtn.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    onDeleteBtnTapped();
                }
            });
        }

        //  create trial overlay
        Boolean trial = (Boolean)m_partDic.get("isTrial");
        // isTrial must be present in m_partDic, because the Boolean is unboxed here.
        if (trial) {
            View trialMark = findViewById(R.id.overlay_library_trial);
            trialMark.setVisibility(VISIBLE);
        }

        //  create shortcut overlay
        switch (pageType) {
            case LbPageType_HISTORY:
            case LbPageType_BOOKMARK: {
                View shortcutOverlay = findViewById(R.id.overlay_library_shortcut);
                shortcutOverlay.setVisibility(View.VISIBLE);
                break;
            }
            case LbPageType_SYSTEM:  //  fall through
            default:
                break;
        }

        //  set up title label
        m_titleLabel = (TextView)findViewById(R.id.label_library_title);
        m_titleLabel.setMaxWidth(text_width);
        // Portrait layouts allow two title lines and landscape layouts allow three.
        m_titleLabel.setMaxLines(m_pageView.isPortrait() ? 2 : 3 );
        m_titleLabel.setPadding(text_padding_width, 0, text_padding_width, 0);
        // updateTitle depends on m_titleLabel, so it can only be called after initCanvas has
        // assigned it.
        updateTitle();
    }

    /**
     * A missing or empty title, or one equal to the Cabinet_NoTitle string, is shown as blank
     * text; gravity is set only when the title is non-empty.
     */
    public void updateTitle()
    {
        String title = (String)m_partDic.get("title");
        if(title != null && title.length() > 0){
            //  this title string means "NoTitle". not display as text when treated as "NoTitle".
            if(title.equals(getResources().getString(R.string.Cabinet_NoTitle))){
                title = "";
            }
            m_titleLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            m_titleLabel.setText(title);
        }else{
            m_titleLabel.setText("");
        }
    }

    @Override
    protected void showContextMenu(LbConstants.LbPageType pageType)
    {
        //  ※デフォルトではコンテキストメニューは表示しない
    }

    @Override
    public void onSelect(View index_item, Object index, Object options)
    {
        // index must be a ContextCommand; commands not handled here go to the superclass.
        switch( (ContextCommand)index ){
            case CREATE_HOME_SHORTCUT:
                createShortcutOnHome();
                break;
            case WIDGET_ADD:
                createShortcutInWidget();
                break;
            case WIDGET_REMOVE:
                removeShortcutFromWidget();
                break;
            default:
                super.onSelect(index_item, index, options);
                break;
        }
    }

    /**
     * Returns the Cabinet_CreateNote string when the title is null, empty or equal to
     * Cabinet_NoTitle, and the stored title otherwise.
     */
    protected String getTitleForShortcut() {
        // title
        String noTitle = CmUtils.loadString(R.string.Cabinet_NoTitle);
        String title = (String) m_partDic.get("title");
        if (title == null) {
            title = "";
        }
        if (title.equals(noTitle)) {
            title = "";
        }
        if (title.length() == 0) {
            title = CmUtils.loadString(R.string.Cabinet_CreateNote);
        }
        return title;
    }

    /**
     * If NtCompatibilityUtil reports the document as incompatible, the method returns without
     * creating a shortcut.
     */
    protected void createShortcutOnHome() {
        //  互換性チェック
        if ( ! NtCompatibilityUtil.isCompatibilityForLibraryDLG(m_partDic, NtCompatibilityUtil.CompatibleType.Document) ) {
            // 互換性なし
            return;
        }
        String entityId = (String)m_partDic.get("entityId");
        String title = getTitleForShortcut();
        // The thumbnail's drawable must be a BitmapDrawable here, so the background task must
        // already have set a bitmap or resource image.
        Bitmap cabinetThumb = ((BitmapDrawable) m_thumbnail.getDrawable()).getBitmap();

        ShortcutManager.createNewShortcutOnHome(entityId, title, cabinetThumb);
    }

    protected void createShortcutInWidget() {
        //  互換性チェック
        if ( ! NtCompatibilityUtil.isCompatibilityForLibraryDLG(m_partDic, NtCompatibilityUtil.CompatibleType.Document) ) {
            // 互換性なし
            return;
        }
        String entityId = (String)m_partDic.get("entityId");
        String title = getTitleForShortcut();

        ShortcutManager.createNewShortcutInWidget(entityId, title);
    }

    protected void removeShortcutFromWidget() {
        String entityId = (String)m_partDic.get("entityId");
        // The widget shortcut is identified by the fixed "New" string together with the entity id.
        ShortcutManager.removeShortcutFromWidget("New", entityId);
    }

}
