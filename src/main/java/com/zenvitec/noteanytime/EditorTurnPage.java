/*
 * Links the page-turn animation sprite to the editor's note. It supplies thumbnails of the
 * current, next and previous pages on request and, when a turn finishes, moves the note to the
 * neighbouring page on a background task. Whether a neighbour exists is read from whether the
 * page-forward or page-backward command is enabled in the main sheet's command manager. The static
 * block sets the glimpse margins once, when the class is loaded.
 */
package com.zenvitec.noteanytime;

import android.graphics.Bitmap;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.sprite.Glimpse;
import com.zenvitec.df.sprite.ThumbnailRequest;
import com.zenvitec.df.sprite.TurnOverMediator;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;

class EditorTurnPage implements TurnOverMediator {

	private EditorActivity editor;
	
	static {
		float marginWidth = CmUtils.dipToPx(20);
		float marginHeight = CmUtils.dipToPx(50);
		Glimpse.setGlimpseMargin(marginWidth, marginHeight);
	}
	
	EditorTurnPage(EditorActivity editor) {
		this.editor = editor;
	}
	
	/**
	 * Returns null when there is no editor or no main sheet yet.
	 */
	private NtCommandManager getCommandManager() {
		if (this.editor!=null) {
			NtNoteController mainSheet = this.editor.getMainSheet();
			if (mainSheet!=null) {
				return mainSheet.getCommandManager();
			}
		}
		return null;
	}
	
	private boolean isCommandEnabled(NtCommand cmd) {
		final NtCommandManager commandManager = this.getCommandManager();
		// With no command manager, no neighbour page counts as existing.
		return (commandManager!=null)?commandManager.isCommandEnabled(cmd):false;
	}

	@Override
	public boolean requestThumbnail(ThumbnailRequest req) {
		// A positive offset asks for the next page, zero for the current one (always answered), a
		// negative one for the previous page; when no neighbour exists, false is returned and no
		// thumbnail is put.
		int rel = req.relativeIndex();
		if (rel>0) {
			if (has_next_page()) { response_thumb(req); return true; }
		}		
		else if (rel>=0) {
			response_thumb(req); return true;
		}
		else {
			if (has_prev_page()) { response_thumb(req); return true; }
		}
		return false;
	}

	private boolean has_next_page() {
		return isCommandEnabled(NtCommand.CMD_PAGE_FORW);
	}

	private boolean has_prev_page() {
		return isCommandEnabled(NtCommand.CMD_PAGE_BACKW);
	}

	private void response_thumb(ThumbnailRequest req) {
		req.putThumbnail(get_thumb(req));
	}
	
	private Bitmap get_thumb(ThumbnailRequest req) {
		final NtNoteController note = editor.getMainSheet();
		
		int index = note.getCurrentPageIndex();
		// The offset is relative to the current page, e.g. current index 3 with offset -1 reads
		// page 2.
		index += req.relativeIndex();
		
		Bitmap result = null;
		
		// A missing page or thumbnail still answers the request, with a null bitmap.
		NtPageController page = note.getPage(index);
		if (page!=null) {
			Blob thumb = page.getThumbnail();
			if (thumb!=null) {
				result = blobToBitmap(thumb);
			}
		}	
		
		return result;
	}
	private static Bitmap blobToBitmap(Blob blob) {
		Size size = new Size();
		return ImageUtils.createBitmapFromBlob(blob, 0, 0, size);
	}
	
	@Override
	public void turnOverStart(boolean right) {
	}

	@Override
	public void turnOverEnd(final boolean next, final Runnable doneJob) {
		startTurnPage(next, doneJob);
	}

	private void startTurnPage(final boolean next, final Runnable doneJob) {
		final NtNoteController note = editor.getMainSheet();
		// The target index is computed on the calling thread, before the background task runs.
		final int index = note.getCurrentPageIndex() + (next?1:-1);
		
		CmTaskManager.getInstance().cancelAndEnsureRunOnBackground(
				"RestoringPage", 
				new Runnable() {
					@Override
					public void run() {
						try {
							// Availability is checked again inside the task, since the page state
							// may change before it runs.
							if ((next)?has_next_page():has_prev_page()) {
								note.setCurrentPageIndex(index, DfPageController.WaType.OFFSET_CENTER, null, null);
							}
						} finally {
							// The finally block makes sure the animation's done job runs even when
							// no page exists or setting the page throws.
							doneJob.run();
						}
					}
				}, 
				null, 
				null
				);
	}
}
