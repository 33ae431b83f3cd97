/*
 * Represents a link target inside a note: a page id, an optional document id, a jump type, a zoom,
 * an offset and a size. It keeps these in step with the noteanytime URI that the superclass
 * stores. Instances come from a page's current view, from explicit values encoded by
 * createURLWithLocation, or from a parsed URI whose missing or malformed query values fall back to
 * defaults. performJump finds the page by id in the note and saves a back link to the current page
 * unless replaying history. It then either sets the current page's zoom and viewport directly or
 * issues a page-jump command. calc, calcTargetRect and getTargetRect turn the stored location into
 * the zoom, offset and rectangles used for display.
 */
package com.zenvitec.nt;

import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Viewport;

import java.util.List;
import java.util.Locale;

public class NtJumpLocation extends NtLinkJump
{
    /**
     * Target offset, read back from the "offset" query value as "x,y"; it is (0,0) when that value
     * is absent.
     */
    private PointF offset;
	/**
	 * Target size; a width or height that is not positive makes calc and the rect methods fall
	 * back to sizing by the view and scale.
	 */
	private SizeF size;

	public PointF  getOffset(){return offset;}						//リンクジャンプ先の座標
	public SizeF   getSize()  {return size;}						//リンクジャンプ先のサイズ(大きさ)
	public float   getScale(){return scale;}				//リンクジャンプ時の拡大率

	private String documentId;
	public  String getDocumentId() {	return documentId;}
	private String pageId;
	public  String  getPageId(){return pageId;}			//pageIdで同じページを同一とみなす
	/**
	 * Zoom stored with the link; it is 1.0 when the URI has no scale, and it is left out of the
	 * URI when exactly 1.
	 */
	private float scale;

	//==========================================================
	//初期化
	//==========================================================
	public NtJumpLocation(NtPageController pageController)
	{
		// Captures the page's current zoom and viewport offset as a Page link with no document id
		// and zero size, so the built URI has only the pages path and no size parameter;
		// performJump uses this for back links.
		this(null, pageController.getPageId(), NtLinkJump.Type.Page,
				pageController.getZoom(),
				pageController.getViewportOffsetX(),
				pageController.getViewportOffsetY(),
				0.0f, 0.0f);
	}

	public NtJumpLocation(String documentId, String pageId, NtLinkJump.Type type,
			             float scale, float offsetX, float offsetY,
			             float sizeWidth, float sizeHeight)
	{
		// super() must run first, so createURLWithLocation takes every value as an argument
		// instead of reading the fields.
		super(createURLWithLocation(documentId, pageId, type, scale, offsetX, offsetY, sizeWidth, sizeHeight));
		this.documentId = documentId;
		this.pageId = pageId;
		this.scale = scale;
		offset = new PointF(offsetX, offsetY);
		setLinkJumpType(type);
		size = new SizeF(sizeWidth, sizeHeight);
	}

	public NtJumpLocation(Uri uri)
	{
		super(uri);

		List<String> pathSegments = uri.getPathSegments();
		// Four or more segments are read as notes/<doc>/pages/<page>, two or three as
		// pages/<page>; segment names match case-insensitively, and a mismatched name leaves that
		// id null.
		if(pathSegments.size() >= 4)
		{
			//pathSegments = [ "notes", documentId, "pages", pageId ]
			if(NtLinkJump.MMJNT_NOTE_ANYTIME_CATEGORY_NOTES.equalsIgnoreCase(pathSegments.get(0)))
			{
				documentId = pathSegments.get(1);
			}
			if(NtLinkJump.MMJNT_NOTE_ANYTIME_CATEGORY_PAGES.equalsIgnoreCase(pathSegments.get(2)))
			{
				pageId = pathSegments.get(3);
			}
		}
		else if(pathSegments.size() >= 2)
		{
			//pathSegments = [ "pages", pageId ]
			documentId = null;
			if(NtLinkJump.MMJNT_NOTE_ANYTIME_CATEGORY_PAGES.equalsIgnoreCase(pathSegments.get(0)))
			{
				pageId = pathSegments.get(1);
			}
		}
		// A path with fewer than two segments, or with a misnamed pages segment, leaves pageId
		// null, and the URI is rejected.
		if(pageId == null)
		{
			throw new CmException("invalid uri: %s", uri.toString());
		}

		// Type defaults to Page; a missing or non-numeric type makes parseInt throw and keeps
		// Page, while an unknown number such as 9 maps to Type.ERROR without throwing.
		setLinkJumpType(NtLinkJump.Type.Page);
		String type = uri.getQueryParameter(NtLinkJump.MMJNT_NOTE_ANYTIME_PARAM_TYPE);
		try{
			setLinkJumpType(NtLinkJump.Type.valueOf(Integer.parseInt(type)));
		} catch (Throwable ex){}

		scale = 1.0f;
		// The local shadows the field, hence this.scale below; a missing value makes parseFloat
		// throw and leaves 1.0.
		String scale = uri.getQueryParameter(NtLinkJump.MMJNT_NOTE_ANYTIME_PARAM_SCALE);

		try{
			this.scale = Float.parseFloat(scale);
		} catch (Throwable ex){}


		offset = new PointF(0.0f, 0.0f);
		String offset = uri.getQueryParameter(NtLinkJump.MMJNT_NOTE_ANYTIME_PARAM_OFFSET);

		try{
			// Both parts must parse before offset is replaced: "12.5" alone throws on ary[1], and
			// "12.5,20" gives (12.5, 20); any failure keeps (0,0).
			String ary[] = offset.split(",");
			float x = Float.parseFloat(ary[0]);
			float y = Float.parseFloat(ary[1]);
			this.offset = new PointF(x, y);
		} catch (Throwable ex){}


		size = new SizeF(0.0f, 0.0f);
		String size = uri.getQueryParameter(NtLinkJump.MMJNT_NOTE_ANYTIME_PARAM_SIZE);

		try{
			// Same "w,h" rule as offset; on any failure size stays 0x0, which turns off rectangle
			// fitting.
			String ary[] = size.split(",");
			float w = Float.parseFloat(ary[0]);
			float h = Float.parseFloat(ary[1]);
			this.size = new SizeF(w, h);
		} catch (Throwable ex){}
	}

	//==========================================================
	//	アクセス
	//==========================================================
	static Uri createURLWithLocation( String documentId, String pageId, NtLinkJump.Type type, float scale, float offsetX, float offsetY, float sizeWidth, float sizeHeight )
	{
		// Example: documentId null, pageId "p1", Type.Page, scale 2 and offset (0,0) give path
		// /pages/p1 and query type=2&scale=2.000000, with no offset or size.
		Uri.Builder builder = new Uri.Builder();

		builder.scheme(NtLinkJump.MMJNT_NOTE_ANYTIME_SCHEME)
			.authority(null);

		// Without a document id the notes segment is left out, and the Uri constructor reads the
		// result as the two-segment form with documentId null.
		if(documentId != null)
		{
			builder.appendPath(NtLinkJump.MMJNT_NOTE_ANYTIME_CATEGORY_NOTES)
					.appendPath(documentId);
		}

		builder.appendPath(NtLinkJump.MMJNT_NOTE_ANYTIME_CATEGORY_PAGES)
				.appendPath(pageId);

		builder.appendQueryParameter(NtLinkJump.MMJNT_NOTE_ANYTIME_PARAM_TYPE, String.format("%d", type.intValue()));

		//scale
		if (scale != 1.f)
		{
			// "%f" is formatted with Locale.US so the decimal separator is always a dot that
			// Float.parseFloat can read back.
			builder.appendQueryParameter(NtLinkJump.MMJNT_NOTE_ANYTIME_PARAM_SCALE, String.format(Locale.US, "%f", scale));
		}
		// Offset is written only when a coordinate is nonzero; the parser defaults a missing
		// offset to (0,0), so the round trip still holds.
		if ((offsetX != 0.f) || (offsetY != 0.f))
		{
			builder.appendQueryParameter(NtLinkJump.MMJNT_NOTE_ANYTIME_PARAM_OFFSET, String.format(Locale.US, "%f,%f", offsetX, offsetY));
		}
		//size
		if ((type == Type.Link) || (type == Type.Location) || (type == Type.ActiveLocation))
		{
			// Size is written for the three rectangle-fitting types even when it is zero, and
			// never for the other types.
			builder.appendQueryParameter(NtLinkJump.MMJNT_NOTE_ANYTIME_PARAM_SIZE, String.format(Locale.US, "%f,%f", sizeWidth, sizeHeight));
		}
		return builder.build();
	}

	public boolean hasMemoryLocation( NtNoteController note)
	{
		// True only when the page id is set and some page of the note carries it.
		return (pageId != null) && (getPageIndexByPageId(pageId, note) >= 0);
	}

	/**
	 * Scans the pages in order, and the first page whose id equals pageId wins; the page's own
	 * index is returned rather than the loop counter, and -1 is returned when nothing matches,
	 * including for an empty note.
	 */
	public int getPageIndexByPageId( String pageId, NtNoteController note)
	{
		int pageSize = note.getNumberOfPages();
		int result = -1 ;

		for(int i = 0; i < pageSize ; i++)
		{
			NtPageController page = note.getPage(i);
			if((page != null) && (page.getPageId().equals(pageId)))
			{
				result = page.getPageIndex();
				break;
			}
		}
		return result;
	}

	//==========================================================
	//	リンクジャンプAPI
	//==========================================================
	NtJumpLocation pageLinkJumpByReplacingDocument( String ofDocumentId )
	{
		// Rebuilds the link with another document id so its URI is regenerated; setThumbnail then
		// shares the same blob and marks it modified, so readyThumbModelWithModelManager writes it
		// into a new thumbnail model for the copy.
		NtJumpLocation bkLink = new NtJumpLocation(ofDocumentId, this.pageId,
				                                   this.getLinkJumpType(), this.scale,
				                                   this.offset.x, this.offset.y,
				                                   this.size.width, this.size.height);
		bkLink.setThumbnail(this.getThumbnail());
		return bkLink;
	}

	public boolean 	performJump( NtNoteController note, NtCommandManager mng )
	{
		return performJump(note, mng, false);
	}

	/**
	 * Returns true only when a jump is carried out; it returns false if pageId is null, if the
	 * page is not in the note (after the error dialog), or if the note has no current page.
	 */
	public boolean 	performJump( NtNoteController note, NtCommandManager mng, boolean isHistory)
	{
		boolean sts = false;
		if(this.pageId != null)
		{
			//指定ページがアクティブノート内にあるならジャンプ
			int pageIndex = getPageIndexByPageId(pageId, note);
			if(pageIndex == -1)
			{
				showJumpErrorDialog();
			}
			else
			{
				NtPageController fromPage = note.getCurrentPage();	//1.元ページ。これがバックリンク
				if(fromPage != null)
				{
					//1.バックリンク保存
					if(!isHistory)
					{
						// The back link is built from the page being left, before its zoom or the
						// current page changes; when isHistory is true no back link is stored.
						NtJumpLocation jumplink = new NtJumpLocation(fromPage);
						String urlString = jumplink.toURLString();
						note.setJumpBackLink(urlString);
					}
					if(pageIndex == note.getCurrentPageIndex())
					{
						//2.同じノート・ページへのリンク移動:ページ移動の必要なし
						//	コマンド実行の必要がなく、プロパティで操作できる。

						float []zoom = { 1.0f };
						PointF offset = new PointF(0.0f, 0.0f);
						// calc fills zoom[0] and offset as out-parameters; its returned rectangle
						// is not used here.
						calc(note, pageIndex, zoom, offset, false);

						fromPage.setZoom(zoom[0], true);
						fromPage.setViewportOffset(offset, false);		//初期表示時、リンクのある位置のスクリーン座標

						sts = true;
					}
					else
					{
						//2.別ノート、別ページへのリンク移動
						//		コマンドでページ移動する
						float []zoom = { 1.0f };
						PointF offset = new PointF(0.0f, 0.0f);
						calc(note, pageIndex, zoom, offset, false);

						// The target page index, zoom and offset go to the page-jump command
						// through its context under the keys pageIndex, zoom and offset.
						CmContext ctx = new CmContext();
						ctx.setExtData("pageIndex", pageIndex);
						ctx.setExtData("zoom", zoom[0]);
						ctx.setExtData("offset", offset);
						mng.execCommand(NtCommand.CMD_PAGE_JUMP, ctx);
						sts = true;
					}
				}
			}
		}
		return sts;	//リンクジャンプを実行したらtrue
	}


	/**
	 * Writes the target zoom into zoom[0] and the viewport offset into offset, and returns the
	 * page's paper rectangle in view coordinates at that zoom. Without a fitting rectangle the
	 * stored scale and offset are used unchanged. Example of fitting: a 1000x800 view, a 200x100
	 * size and offset y 40 give zoomx 5 and zoomy 8, so the zoom is 5. The spare height 800-500 is
	 * halved to 150, y becomes 200-150=50 and the offset y becomes 50/5=10, while offset x stays
	 * as stored.
	 */
	public RectF calc(NtNoteController note, Integer pageIndex, float []zoom, PointF offset, boolean hosei)
	{
		//指定されたlinkにフィットするようにzoom, offsetを調整 ビュー座標系
		//linkのsize: zoom=1.0の時のスクリーン座標、なのでzoomを元に拡大率計算
		Viewport viewport = note.getViewport();
		SizeF viewSize = new SizeF(viewport.getWidth(), viewport.getHeight());

		NtPageController fromPage = note.getPage(pageIndex);
		float width = fromPage.getPaperWidth();
		float height = fromPage.getPaperHeight();

		float targetzoom = this.scale;
		PointF targetoffset = new PointF(this.offset.x, this.offset.y);
		// Default rectangle origin is the page origin shifted back by the scaled offset, so a
		// 10-unit offset at scale 2 puts the page at -20.
		PointF targetPoint = new PointF(-this.offset.x * this.scale, -this.offset.y * this.scale);
		SizeF targetSize = new SizeF(this.scale * width, this.scale * height);

		//注: offsetはデバイス座標系。point,sizeはビュー座標系
		if(((this.getLinkJumpType() == Type.Location) || (this.getLinkJumpType() == Type.ActiveLocation) || (this.getLinkJumpType() == Type.Link))
		   && (this.size.width > 0) && (this.size.height > 0))
		{
			float zoomx = viewSize.width / this.size.width;
			float zoomy = viewSize.height / this.size.height;
			float y, x;
			if(zoomx < zoomy)
			{
				//横に拡大率が小さい場合
				targetzoom = zoomx;
				y = this.offset.y * zoomx;
				x = this.offset.x * zoomx;
				y -= (viewSize.height - this.size.height * zoomx) / 2.0f;	//ビュー座標→デバイス座標系に
				targetSize.width = width * zoomx;
				targetSize.height = height * zoomx;
				targetoffset.y = y / zoomx;
			}
			else
			{
				//縦に拡大率が小さい場合
				targetzoom = zoomy;
				y = this.offset.y * zoomy;
				x = this.offset.x * zoomy;
				x -= (viewSize.width - this.size.width * zoomy) / 2.0f;	//ビュー座標→デバイス座標系に
				targetSize.width = width * zoomy;
				targetSize.height = height * zoomy;
				targetoffset.x = x / zoomy;
			}
			// The rectangle starts at the negated view-space offset, placing the page origin that
			// far above and to the left of the view.
			targetPoint.x = -x;
			targetPoint.y = -y;
		}
		zoom[0] = targetzoom;
		offset.x = targetoffset.x;
		offset.y = targetoffset.y;

		return new RectF(targetPoint.x, targetPoint.y, targetPoint.x + targetSize.width, targetPoint.y + targetSize.height);
	}

	/**
	 * Returns the target rectangle scaled by currentZoom. For Location or ActiveLocation with a
	 * positive size it uses the stored offset and size; otherwise it uses the area the view covers
	 * at the stored scale. Example: a view 1000 wide, scale 2 and currentZoom 1.5 give a width of
	 * 1000/2*1.5=750.
	 */
	public RectF calcTargetRect(float currentZoom, SizeF viewSize){
		// リンクジャンプ時の移動数Rect
		Type ljt = this.getLinkJumpType();
		float x,y,w,h;
		if(((ljt == Type.Location) || (ljt == Type.ActiveLocation)) && (size.width > 0) && (size.height > 0)){
			x = offset.x * currentZoom;
			y = offset.y * currentZoom;
			w = size.width * currentZoom;
			h = size.height * currentZoom;
		}else{
			//　リンクジャンプ情報が設定されていない場合ビューサイズをもとに矩形を生成
			x = offset.x * currentZoom;
			y = offset.y * currentZoom;
			w = viewSize.width/this.scale  * currentZoom;
			h = viewSize.height/this.scale  * currentZoom;
		}
		return new RectF(x,y,x+w,y+h);
	}

	/**
	 * Chooses the rectangle the same way as calcTargetRect but in unzoomed units; for example, a
	 * 1000x800 view at scale 2 gives a 500x400 rectangle at the stored offset.
	 */
	public RectF getTargetRect(SizeF viewSize){
		// RectはZoomを考慮しない

		Type ljt = this.getLinkJumpType();
		float x,y,w,h;
		if (((ljt == Type.Location) || (ljt == Type.ActiveLocation)) && (size.width > 0) && (size.height > 0)){
			x = offset.x;
			y = offset.y;
			w = size.width;
			h = size.height;
		}else{
			//　リンクジャンプ情報が設定されていない場合ビューサイズをもとに矩形を生成
			x = offset.x;
			y = offset.y;
			w = viewSize.width / this.scale;
			h = viewSize.height / this.scale;
		}
		return new RectF(x,y,x+w,y+h);
	}
}
