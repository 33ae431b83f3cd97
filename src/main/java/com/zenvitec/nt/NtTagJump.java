/*
 * Works out a zoom and scroll origin that bring a referenced object into view on its page, then
 * passes them to a jump location that moves the main sheet and records the move through the
 * editor's command manager. Before any geometry is done, performTagJump checks that the object is
 * on a page, that the page exists and that its bounds are not empty. A page object is centred at
 * the page's paper-fit zoom. Any other object is fitted by zoomFit on an enlarged rectangle, and
 * the zoom is kept within the page's limits.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.Size;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.sprite.Viewport;

public class NtTagJump 
{
	private CtObjectReference objectReference;
	NtEditorWindowController editorWindowController;
		
	public NtTagJump(CtObjectReference objectReference_, NtEditorWindowController editorWindowController_) 
	{
		objectReference = objectReference_;
		editorWindowController = editorWindowController_;
	}

	public boolean performTagJump()
	{
		// オブジェクト領域を2倍に広げた矩形が収まるようにジャンプする
		return performTagJump( 2 );
	}
	/**
	 * dummyRectRate scales the object's width and height before the fit, so 2 leaves about half
	 * the screen around the object. Returns false without jumping when a check fails, and true
	 * once performJump has been called.
	 */
	public boolean performTagJump(float dummyRectRate)
	{
		float jumpX;
		float jumpY;
		float zoom;

		boolean result = false;
		String pageId = objectReference.getPageId();
		
		if(pageId == null)
		{
			CmLog.debug("can't performTagJump because object not on page");
			return false;
		}
		NtNoteController noteController = editorWindowController.getMainSheet();
		int pageIndex = noteController.pageIndexFromPageId(pageId);
		
		if (pageIndex < 0)
		{
			CmLog.debug("can't performTagJump because page not exist");
			return false;
		}
		
		RectEx orgRect = objectReference.getObjectBounds();
		// A zero width or height would make zoomFit divide by zero, and float division by zero
		// gives an infinite zoom rather than an exception.
		if(orgRect.width == 0 || orgRect.height == 0)
		{
			CmLog.debug("can't performTagJump because CGSizeZero");
			return false;
		}

		DfPageController page = noteController.getPage(pageIndex);
		
		Viewport viewport = noteController.getViewport();
		Size viewportSize = new Size(viewport.getWidth(),viewport.getHeight());
		
		if(objectReference.getObjectType() == CtObjectType.CT_OBJTYPE_PAGE)
		{
			// 用紙に合わせたzoomで、ページが中央に来るようにずらす量を算出します
			zoom = page.getZoomFitToPaper();
			// Dividing the viewport by the zoom gives the visible area in page units: an 800-wide
			// viewport at zoom 2 shows 400 units.
			float v_width = viewportSize.width / zoom;
			float v_height = viewportSize.height / zoom;
			// Places the page with half the leftover space on each side: with v_width 400, x 100
			// and width 200, jumpX is 100 - 100 = 0.
			jumpX = orgRect.x - ((v_width-orgRect.width)/2);
			jumpY = orgRect.y - ((v_height-orgRect.height)/2);
		}
		else {
			// オブジェクトのサイズをdummyRectRate倍にした矩形でzoomを決める
			RectEx objectRect = new RectEx(orgRect.x, orgRect.y, orgRect.width * dummyRectRate, orgRect.height * dummyRectRate);
			
			zoom = zoomFit(viewportSize, objectRect.width, objectRect.height);
			// 一定倍率以上のzoomとならないようにします
			float max_scale = page.getMaxZoom();
			// The maximum is checked first, and the minimum only when the zoom is not above the
			// maximum.
			if(zoom > max_scale)
			{
				zoom = max_scale;
			}
			else
			{
				// 最小倍率未満のzoomとならないようにします
				float min_scale = page.getMinZoom();
				if(zoom < min_scale) {
					zoom = min_scale;
				}
			}

			float viewportWidth = viewportSize.width / zoom;
			// タグジャンプ時のオブジェクトを画面領域中央に表示
			if( objectRect.width > viewportWidth ) {
				jumpX = objectRect.x;
			}
			else {
				jumpX = objectRect.x - (( viewportWidth - objectRect.width )/2);
			}
			// 広げた分の半分だけ左にずらす
			jumpX -= (orgRect.width * (dummyRectRate - 1) / 2);
			float viewportHeight = viewportSize.height / zoom;
			if( objectRect.height > viewportHeight ) {
				jumpY = objectRect.y;
			}
			else {
				jumpY = objectRect.y - (( viewportHeight - objectRect.height )/2);
			}
			// 広げた分の半分だけ上にずらす
			jumpY -= (orgRect.height * (dummyRectRate - 1) / 2);
		}

		CmLog.debug("■■■■■■■ Jump to x=%f y=%f zoom=%f ■■■■■■■",jumpX,jumpY,zoom);
		String documentId = objectReference.getDocumentId();
		
		NtJumpLocation jumpLocation = new NtJumpLocation(documentId,pageId, NtLinkJump.Type.Unit, zoom, jumpX, jumpY, 0, 0);
		jumpLocation.performJump(noteController, editorWindowController.getCommandManager());
		result = true;
		
		return result;
	}	
	
	 float zoomFitToWidth(Size viewportSize,float width) 
	 {
		float viewportWidth = viewportSize.width;
		float zoom = viewportWidth/width;
		return zoom;
	 }
	float zoomFitToHeight(Size viewportSize,float height) 
	{
		float viewportHeight = viewportSize.height;
		float zoom =  viewportHeight/height;
		return zoom;
	}
	
	/**
	 * Taking the smaller ratio makes the rectangle fit in both directions: a 800x600 viewport and
	 * a 400x100 rectangle give min(2, 6) = 2.
	 */
	float zoomFit(Size viewportSize,float width,float height) 
	{
		float zoom;
		float zoomToFitWidth = zoomFitToWidth(viewportSize,width);
		float zoomToFitHeight = zoomFitToHeight(viewportSize,height);
		if(zoomToFitWidth < zoomToFitHeight) 
		{
			zoom = zoomToFitWidth; 
		}
		else 
		{			
			zoom = zoomToFitHeight;
		}
		return zoom;
	}
}
