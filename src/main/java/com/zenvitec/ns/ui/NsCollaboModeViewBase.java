/*
 * Holds the collaboration-mode window's hooks and the helper that fills in one user-info row. The
 * static factory picks the concrete window by screen size. Almost every hook has an empty body
 * here, so calls made through the base type do nothing unless the returned class overrides them.
 * createUserInfoCtrl turns a user's mode bits and private-layer flag into the row's icons, name
 * and transparency.
 */
package com.zenvitec.ns.ui;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsReceivedDirection;

import java.util.List;

public class NsCollaboModeViewBase extends Fragment implements View.OnLayoutChangeListener, INsDirectionHandler
{
	public static final String TAG_COLLABOMODEBAR = "CollaboModeBar";

	/**
	 * Returns NsCollaboModeBar when CmUtils.isTabletSize() is true and NsCollaboModeDialog
	 * otherwise, so callers hold the result only as this base type.
	 */
	static public NsCollaboModeViewBase creaetNsCollaboModeWindow() {
        if (CmUtils.isTabletSize()) {
            return new NsCollaboModeBar();
        }
        return new NsCollaboModeDialog();
	}

	public void onFeatureConditionChanged() {
	}

	/**
	 * These hooks are empty here, so calling them on this class itself has no effect.
	 */
	public void show()		{	}
	public void hide()		{	}
    public void addStateChangedListener(ICollaboModeBarWidthChanged client) { }
    public void removeStateChangedListener(ICollaboModeBarWidthChanged client) { }
    public void changeBarSize(boolean forceRetract) { }

	public void setTopPadding(int topPadding) { }
	public void appendRoomUpdateMessage(String notify, String tag) { }
	public void removeUserInfo( NsCollaboUserInfo userInfo, int userCount ) { }
	public void appendUserInfo( NsCollaboUserInfo userInfo, int userCount ) { }
	public void initializeChatInputView() { }
	public void initializePanel() { }
	public void inputIndicator( boolean push ) { }
	public void outputIndicator( boolean push ) { }
	public void registerDirectionHandler() { }
	public void initForShareNoteMode() { }
	public void initForGuidanceMode() { }
	public void showChatHistoryButton(int mode) { }
	public void unregisterDirectionHandler() { }
	public void updateGuidanceCommandState() { }
	public void updateModeArea() { }
	public void updateUserInfo( NsCollaboUserInfo userInfo, int userCount, int ownerUser ) { }
	public void updateStatusBtn() { }

	////////// View.OnLayoutChangeListener //////////
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) { }
	////////// End View.OnLayoutChangeListener //////////

	////////// INsDirectionHandler //////////
	@Override
	public String getDirectionHandlerID() {
		// The base class has no handler ID and returns null, and handleDirections below ignores
		// every direction it is given.
		return null;
	}
	@Override
	public void handleDirections(List<NsReceivedDirection> list, INsDirectionObserver obj, Runnable runnable) { }
	////////// End INsDirectionHandler //////////


	View createUserInfoCtrl( View panel, NsCollaboUserInfo userInfo )
	{
		// ユーザーモードのビットに応じてアイコンを選ぶ
		int resId = R.drawable.collabo_user_visitor;
		// The main icon checks bits in a fixed order: 4, then 0x10, then 8. A mode of 0x0C
		// therefore shows the presenter icon, and a mode with none of these bits keeps the visitor
		// icon.
		if( 0!=(userInfo.userMode & 4) )
		{
			resId = R.drawable.collabo_user_presenter;
		}
		else if( 0!=(userInfo.userMode & 0x10) )
		{
			resId = R.drawable.collabo_user_clerk;
		}
		else if( 0!=(userInfo.userMode & 8) )
		{
			resId = R.drawable.collabo_user_speaker;
		}

		ImageView modeIcon = (ImageView)panel.findViewById(R.id.modeIcon);
		modeIcon.setImageResource(resId);

		TextView nickName = (TextView)panel.findViewById(R.id.nickName);
		nickName.setText(userInfo.nickName);

		// サブアイコン
		resId = 0;
		// Bit 2 takes precedence over 0x20 for the sub icon. When neither bit is set, resId stays
		// 0 and is still passed to setImageResource.
		if( 0!=(userInfo.userMode & 2) )
		{
			resId = R.drawable.collabo_mark_owner;
		}
		else if( 0!=(userInfo.userMode & 0x20) )
		{
			resId = R.drawable.collabo_mark_guest;
		}

		ImageView subIcon = (ImageView)panel.findViewById(R.id.subIcon);
		subIcon.setImageResource(resId);

		// プライベートレイヤー移行中
		float alpha = 1.0f;
		// The alpha is set on every call, not only when it is dimmed. A reused panel is dimmed to
		// 0.3 for a private-layer user and returns to 1.0 otherwise.
		if( userInfo.isPrivateLayer ) {
			alpha = 0.3f;
		}

		panel.setAlpha(alpha);
		return panel;
	}


	/**
	 * Listeners registered through addStateChangedListener receive the bar's new width through
	 * this callback.
	 */
	public static interface ICollaboModeBarWidthChanged
	{
		public void onWidthChanged(int newWidth);
	}
}
