/*
 * Describes one change to the page list. Each Kind has its own static factory, which fixes whether
 * the page count or the current page changed and fills only the fields that Kind uses, setting the
 * rest to 0 or null. The getters for kind-specific fields throw AssertionError when called on an
 * event of another Kind.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmContext;

import java.util.List;

/**
 * ページコントローラーのイベント情報。
 *
 */
public class PageEventContext extends CmContext
{
	
	private Kind kind;					// 何が起きたか
	private boolean numberOfPagesChanged;		// ページ数が変更された?
	private boolean currentPageIndexChanged;	// アクティブページが変更された?
	private int numberOfPages;
	private int currentPageIndex;
	
	private int pageInserted;
	private List<Integer>  pagesDeleted;
	private int moveFromIndex;
	private int moveToIndex;
	
	/**
	 * Every factory goes through this constructor, and the class has no setters, so an event never
	 * changes after creation.
	 */
	private PageEventContext(
			Kind _kind, 
			boolean _numberOfPagesChanged, boolean _currentPageIndexChanged, 
			int _numberOfPages, int _currentPageIndex, 
			int _pageInserted, List<Integer> _pagesDeleted, 
			int _moveFromIndex, int _moveToIndex
			)
	{
		kind = _kind;
		numberOfPagesChanged		= _numberOfPagesChanged;
		currentPageIndexChanged		= _currentPageIndexChanged;
		numberOfPages			= _numberOfPages;
		currentPageIndex		= _currentPageIndex;
		pageInserted = _pageInserted;
		pagesDeleted = _pagesDeleted;
		moveFromIndex	= _moveFromIndex;
		moveToIndex		= _moveToIndex;	
	}
	
	/**
	 * Uses -1 and null as "not set" values, whereas the factories put 0 into unused fields.
	 */
	private PageEventContext()
	{
		kind = null;
		numberOfPagesChanged		= false;
		currentPageIndexChanged		= false;
		numberOfPages			= -1;
		currentPageIndex		= -1;
		pageInserted = -1;
		pagesDeleted = null;
		moveFromIndex	= -1;
		moveToIndex		= -1;	
	}
	
	public static PageEventContext newPageEventContextOnInserted(
			boolean currentPageIndexChanged, int numberOfPages,
			int currentPageIndex, int pageInserted
			) {
		// An insert always reports a changed page count.
		return new PageEventContext(
				Kind.Inserted, 
				true/*numberOfPagesChanged*/, currentPageIndexChanged, 
				numberOfPages, currentPageIndex, 
				pageInserted, null, 0, 0);		
	}

	public static PageEventContext newPageEventContextOnDeleted(
			boolean currentPageIndexChanged, int numberOfPages,	int currentPageIndex, 
			List<Integer> pagesDeleted) {
		// The list reference is kept as passed in, so later changes to that list show through
		// getPagesDeleted.
		return new PageEventContext(
				Kind.Deleted, true, currentPageIndexChanged, 		//_numberOfPagesChanged
				numberOfPages /*_numberOfPages*/, currentPageIndex /*_currentPageIndex*/, 
				0/*pageInserted*/, pagesDeleted, 0	, 0); 
	}

	/**
	 * Takes currentPageIndex before numberOfPages, the reverse of the insert and delete factories;
	 * a move reports the page count as unchanged.
	 */
	public static PageEventContext newPageEventContextOnMoved(
			boolean currentPageIndexChanged, int currentPageIndex, int numberOfPages,
			int moveFromIndex, int moveToIndex) {
		return new PageEventContext(
				Kind.Moved, false, currentPageIndexChanged,
			numberOfPages /*_numberOfPages*/, currentPageIndex /*_currentPageIndex*/, 
			0, null, moveFromIndex, moveToIndex);				
	}

	/**
	 * Also takes currentPageIndex first; the event always reports the current page as changed and
	 * the page count as unchanged.
	 */
	public static PageEventContext newPageEventContextOnCurrentPageChanged(int currentPageIndex, int numberOfPages) {
		return new PageEventContext(
				Kind.CurrentPageChanged, false, true,
		numberOfPages /*_numberOfPages*/, currentPageIndex /*_currentPageIndex*/, 
		0, null, 0, 0);				
	}
	
	
	public static enum Kind {
		Inserted,
		Deleted,
		Moved,
		CurrentPageChanged,
	};
	
	public Kind getKind()					{ return kind; }
	public boolean isNumberOfPagesChanged()				{ return numberOfPagesChanged;}
	public boolean isCurrentPageIndexChanged()			{ return currentPageIndexChanged;}
	public int getNumberOfPages()					{ return numberOfPages; }
	public int getCurrentPageIndex()				{ return currentPageIndex; }	
	
	/**
	 * Valid only for Moved; this is an explicit throw, so it fails even when Java assertions are
	 * disabled.
	 */
	public int getMoveFromIndex()	{ if (kind!=Kind.Moved) throw new AssertionError(); return moveFromIndex; }
	public int getMoveToIndex()		{ if (kind!=Kind.Moved) throw new AssertionError(); return moveToIndex; }
	
	public int getPageInserted()	{ if (kind!=Kind.Inserted) throw new AssertionError(); return pageInserted; }
	public List<Integer> getPagesDeleted()	{ if (kind!=Kind.Deleted) throw new AssertionError(); return pagesDeleted; }
	
}
