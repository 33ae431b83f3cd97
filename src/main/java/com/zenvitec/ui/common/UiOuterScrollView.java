/*
 * Decides whether this vertical scroll view may take over a touch gesture from its children.
 * onInterceptTouchEvent first asks the ScrollView logic. Only when that would intercept does it
 * walk the descendant tree through checkInnerScrollView, testing each child against the
 * per-instance mTargetClasses list with checkSubClass and viewHitTest. A hit on any listed type
 * cancels the interception, so the inner view keeps the gesture.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * ScrollView 上に ScrollView や ListView 等が配されている場合に、内側のビューのスクロールを優先させるためのスクロールビュー
 * 
 * ＜使い方＞
 * このクラスでラップして以下のようにする。
	<com.zenvitec.ui.common.UiOuterScrollView
		android:layout_width="fill_parent"
		android:layout_height="fill_parent"
		android:scrollbars="vertical">
		(内側の View)
	</com.zenvitec.ui.common.UiOuterScrollView>

 * ＜動作＞
 * UiOuterScrollView は自分の子孫以下の View を見て、
 * タッチ位置に mTargetClasses (ScrollView, ListView, EditText および追加登録されたクラス) の
 * いずれかに当たる View が存在すれば
 *    false を返し、外側(自身)がイベントを横取りしないようにする。
 * 存在しなければ
 *    ScrollView 標準の判定結果を返す。
 *
 */
public class UiOuterScrollView extends ScrollView {

	///////////////////////////////////////////////////////////////////////////
	
	//コンストラクタ
	public UiOuterScrollView(Context context) {
		super(context);
	}
	//コンストラクタ
	public UiOuterScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	//コンストラクタ
	public UiOuterScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		//標準の判定で横取りしない場合は即 return false する
		if( super.onInterceptTouchEvent(ev) == false )
			return false;
		
		//子以下にスクロール判定の対象外のViewが存在する場合は false が返ってくる
		return checkInnerScrollView(
				ev.getX(),
				ev.getY(),
				this,
				mTargetClasses
			);
	}//onInterceptTouchEvent()
	
	///////////////////////////////////////////////////////////////////////////
	
	//子以下のviewで上下スクロールの判定対象とならないView。
	ArrayList<Class> mTargetClasses = new ArrayList<Class>() {{
		// The double-brace initializer builds a separate list for each instance, so the add
		// methods affect only this view.
		add(ScrollView.class);
		add(ListView.class);
		add(EditText.class);
	}};
	
	//スクロール判定対象外クラスを追加登録
	public void addTargetClasses(Class[] classes) {
		// Insertion order does not matter, because checkSubClass only asks whether any entry
		// matches.
		for( int i = classes.length-1; i >= 0; --i ) {
			mTargetClasses.add(classes[i]);
		}
	}
	
	//スクロール判定対象外クラスを追加登録
	public void addTargetClass(Class clazz) {
		mTargetClasses.add(clazz);
	}
	
	static boolean checkSubClass(Object v, ArrayList<Class> classes) {
		boolean result = false;
		for( int i = classes.size()-1; i >= 0; --i ) {
			// isInstance also matches subclasses, so a custom EditText subclass counts without
			// being registered.
			if( classes.get(i).isInstance(v) ) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	//子以下にスクロール判定の対象外のViewが存在するかを確認する。
	//　true  : 無し、スクロール判定してよい
	//  false : 有り、スクロール判定は false とする
	static boolean checkInnerScrollView(
			float x, float y,
			ViewGroup group,
			ArrayList<Class> targetClasses	//Classクラスのリスト
		) {
		boolean result = true;
		
		final float scrollX = group.getScrollX();
		final float scrollY = group.getScrollY();
		// Adding the scroll offset turns the point into content coordinates; e.g. a touch at y=100
		// while scrolled to 300 becomes 400, and a child with top 350 is then searched with y=50.
		x += scrollX;
		y += scrollY;
		
		final int count = group.getChildCount();
		// Children are scanned last to first and the scan stops at the first hit; nested groups
		// are searched even when the point lies outside them.
		for( int i = count-1; i >= 0; --i ) {
			View child = group.getChildAt(i);
			
			if( targetClasses != null && checkSubClass(child, targetClasses) && viewHitTest(x, y, group, child) ) {
				result = false;
				break;
			} else if( (child instanceof ViewGroup) && !checkInnerScrollView(x - child.getLeft(), y - child.getTop(), (ViewGroup)child, targetClasses) ) {
				result = false;	//ViewGroupの子以下に targetClasses （リスト）でマッチするものがあったので NG 
				break;
			}
		}//for
		
		return result;
	}//checkInnerScrollView()

	static boolean viewHitTest(
			float x, float y,
			ViewGroup group,
			View child
		) {
		float tx = child.getTranslationX();
		float ty = child.getTranslationY();
		float l = child.getLeft() + tx;
		float t = child.getTop() + ty;
		float r = child.getRight() + tx;
		float b = child.getBottom() + ty;
		// The point is compared with the child's layout bounds, edges inclusive.
		return (child.getLeft() <= x && x <= child.getRight()) && (child.getTop() <= y && y <= child.getBottom());
	}
	
}//UiOuterScrollView
