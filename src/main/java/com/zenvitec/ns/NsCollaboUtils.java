/*
 * Provides static helpers for the note-sharing feature: reading server timestamps, formatting them
 * for display, showing alert dialogs, turning server and socket error codes into localized
 * messages, building participant parameter strings, and summarizing a sharing template's
 * participants. Dialog helpers post their work through CmTaskManager.safeRunOnUIThread and look up
 * the current activity only when that work runs. The error helpers return true when they have
 * handled the error with a dialog or action, and false so the caller can fall back to its own
 * handling. The only shared state is one lazily created date formatter.
 */
package com.zenvitec.ns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateUtils;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtSheetInfoView;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.NotifyAddonStore;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * NsCollaboManagerのユーティリティ
 */
public class NsCollaboUtils {
	/**
	 * ShareAnytime入手サイトURL
	 */
	public static final String COLLABO_URL_GET_SHAREANYTIME = "http://download.example/?app=SP";

	/**
	 * タイムスタンプ文字列からDate型に変換します
	 * 
	 * @param	timestamp		タイムスタンプ文字列
	 * 
	 * @return					Date型
	 */
	public static Date parseTimestampString(String timestamp) {
		// Stays null when the text cannot be parsed, because the ParseException is swallowed;
		// callers must check for null.
		Date date = null;
		try {
			// DateFormat.parse(String) reads from the start of the text and does not require the
			// whole string to be consumed.
			date = getServerTimeFormat().parse( timestamp );
		}
		catch( ParseException e ) { }
		
		return date;
	}
	
	/**
	 * Created on first use and then reused for every parse.
	 */
	private static DateFormat _fmt = null;
	private static DateFormat getServerTimeFormat() {
		if( _fmt == null ) {
			// The pattern is 17 digits with no separators: four for the year, then two each for
			// month, day, hour, minute and second, then three for milliseconds; Locale.ENGLISH
			// keeps parsing independent of the device locale.
			_fmt = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
			// The digits are read as UTC, so the resulting Date is the same instant whatever the
			// device time zone is.
			_fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		return _fmt;
	}

	/**
	 * Date型から文字列に変換する。
	 * 当日のものであれば時刻のみ、それ以外であれば日付と時刻を表示します。
	 * @param	date	日付
	 * @return			文字列
	 */
	public static String timestampString(Date date) {
		String timestampString;
		
		// A null date gives an empty string instead of an exception.
		if( date == null ) {
			timestampString = "";
		}
		else {
			long dateTime = date.getTime();
			// The time is always shown; the abbreviated-month flag only matters once the date flag
			// is added below.
			int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH;
			// isToday compares against the device's current local day: today's instants show only
			// the time, while any other day shows an abbreviated month and day plus the time.
			if( DateUtils.isToday( dateTime ) != true ) {
				flags |= DateUtils.FORMAT_SHOW_DATE;
			}
			timestampString = DateUtils.formatDateTime(CmUtils.getApplicationContext(), dateTime, flags);
		}
		
		return timestampString;
	}
	
	
	/**
	 * アラートメッセージを表示する
	 * 
	 * @param messageId	メッセージキー
	 */
	public static void showAlertMessage(final int messageId)
	{
		// The resource id is resolved to text first, and the dialog has no title and no dismiss
		// action.
		showAlertMessage( CmUtils.loadString(messageId), null, null);
		
	}
	/**
	 * Despite its name, the parameter is the message text itself, not a resource key.
	 */
	public static void showAlertMessage(final String messageId)
	{
		showAlertMessage( messageId, null, null);
		
	}
	public static void showAlertMessage(final String message, final String title)
	{
		showAlertMessage( message, title, null);
		
	}
	public static void showAlertMessage(final String message, final INsCollaboAction action)
	{
		showAlertMessage( message, null, action);
	}
	/**
	 * Every overload ends here; the dialog is built on the UI thread, and the activity is the one
	 * current when the runnable runs, not when this method is called.
	 */
	public static void showAlertMessage(final String message, final String title, final INsCollaboAction action)
	{
		
		// ダイアログ表示
		CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
			public void run() {
				Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
				
				// With a null or empty title the dialog is shown without a title.
				if(title!=null && title.length()>0)
					alertDialogBuilder.setTitle( title );
				alertDialogBuilder.setMessage( message );
				// The OK button has no listener of its own; closing the dialog by any means
				// reaches onDismiss below.
				alertDialogBuilder.setPositiveButton( CmUtils.getApplicationContext().getResources().getString(R.string.Msg_OK), null );
				// Overriding onDismiss runs the follow-up action after the dialog closes, whether
				// through OK or otherwise, and always passes false to it.
				UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder) {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						super.onDismiss(dialog);
						// 後処理
						if( action != null ) {
							action.action(false);
						}
					}
				};
				
				// Shown as a fragment through the activity's fragment manager, under the same tag
				// used by the other dialogs in this class.
				alertDialog.show( activity.getFragmentManager(), "showAlertMessage" );
				
			}
		
		});

		
	}

	/**
	 * Shows the message for the given resource key with a sign-in button that opens the cabinet
	 * user dialog, plus a cancel button that only closes it.
	 */
	public static void showCabinetUserRegistrationMessage(final int messageKey)
	{
		// ダイアログ表示
		CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
			public void run() {
				// Declared final so the click listener can capture it; the sign-in dialog opens on
				// the same activity that hosted this prompt.
				final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);

				Resources res = CmUtils.getApplicationContext().getResources();
				alertDialogBuilder.setMessage( res.getString( messageKey ) );
				alertDialogBuilder.setPositiveButton( res.getString( R.string.MMJID_SIGNIN_LABEL ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// A new user manager is created on every click.
						CsDigitalCabinetUserManager cabinetUserManager = new CsDigitalCabinetUserManager();
						cabinetUserManager.openCabinetUserDialog(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, activity, null);
					}
				} );
				alertDialogBuilder.setNegativeButton( res.getString( R.string.Msg_CANCEL ), null );
				UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
				alertDialog.show( activity.getFragmentManager(), "showAlertMessage" );
				
				
			}
			
		});
		
		
	}
	
	/**
	 * Defaults to wrapping each element in double quotes.
	 */
	public static String jointString(List<String> array)
	{
		return jointString( array, true );
	}
	/**
	 * Joins the elements with bare commas and no spaces, without escaping quotes inside elements;
	 * for a, b the result is "a","b" when quoted and a,b when not, and an empty list gives an
	 * empty string.
	 */
	public static String jointString(List<String> array, boolean withQuart)
	{
		StringBuffer sb = new StringBuffer();
		// Set after the first element, so every later element is preceded by a comma.
		boolean commna = false;
		for (String str : array) {
			if( commna ) {
				sb.append( "," );
			}
			if( withQuart ) 
				sb.append( '"' );
			sb.append( str );
			if( withQuart ) 
				sb.append( '"' );
			commna = true;
		}
		return sb.toString();
	}
	
	public static String createRoleParamString(List<Map<String,Object>> infoDicArray)
	{
		NsCollaboManager manager = NsCollaboManager.getInstance();
		String s = null;
		// With protocol 3 each entry becomes a JSON-like object; for type mailUser, address addr1
		// and userId u1 the result is { "type":"mailUser", "address":"addr1", "userId":"u1" }.
		// Values are inserted as they are, so a missing key is written as the text null.
		if( manager.isSupportedProtocolVersion( NsCollaboVersion.PROTOCOL_VERSION_3)) {
			
			List<String> userStrArray = new ArrayList<String>();
			for (Map<String, Object> infoDic : infoDicArray) {
				String type = (String)infoDic.get("type");
				String address = (String)infoDic.get("address");
				String userId = (String)infoDic.get("userId");
				
				userStrArray.add( String.format("{ \"type\":\"%s\", \"address\":\"%s\", \"userId\":\"%s\" }", type, address, userId ));
			}
			
			// The objects are joined unquoted and without enclosing brackets.
			s = jointString( userStrArray, false );
			
		}
		else {
			// Older protocols send only the addresses of mailUser entries; for entries
			// mailUser/addr1, group/g1 and mailUser/addr2 the result is "addr1","addr2".
			List<String> userStrArray = new ArrayList<String>();
			for (Map<String, Object> infoDic : infoDicArray) {
				// Each entry needs a type value here, because equals is called on it.
				String type = (String)infoDic.get("type");
				String address = (String)infoDic.get("address");
				
				// ユーザ以外を無視
				if( type.equals("mailUser")) {
					userStrArray.add( address );
				}
			}
			
			s = jointString( userStrArray );
		}
		return s;
	}

	/**
	 * Opens the download page through an ACTION_VIEW intent started from the current activity.
	 */
	public static void getShareAnytime() {
		Uri uri = Uri.parse( NsCollaboUtils.COLLABO_URL_GET_SHAREANYTIME );
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity(); 
		activity.startActivity(i);
	}
	
	/**
	 * Shows the add-on store notice on the current activity directly, without posting to the UI
	 * thread; its callers here are button listeners, which already run on it.
	 */
	public static void jumpAddOnStore()
	{
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		NotifyAddonStore dialog = new NotifyAddonStore();
		dialog.show( activity.getFragmentManager(), "Add-On Store" );
	}

	/**
	 * Shows the same dialog, with the same tag, as jumpAddOnStore.
	 */
	public static void jumpAddOnStoreToAnytimeService()
	{
		Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		//アドオンストアを開く
		NotifyAddonStore dialog = new NotifyAddonStore();
		dialog.show( activity.getFragmentManager(), "Add-On Store" );
	}


	/**
	 * Returns true only when the response code passes checkResponseCode against 400 and the mapped
	 * error code is 201, 204, 205, 301 or 202. The dialogs are posted to the UI thread, so true
	 * means the dialog is queued, not yet on screen.
	 */
	public static boolean showCreateRoomErrorMessage(Exception ex) {
		// エラーコード判定
		int responseCode = NsCollaboServiceException.responseCodeFromException( ex );
		if( NsCollaboServiceException.checkResponseCode( responseCode, 400 ) == true ) {
			int errorCode = NsCollaboServiceException.errorCodeFromException( ex );
			// The switch uses the value returned by errorCode, not the raw code; any unlisted
			// value leaves the switch and reaches return false.
			switch( NsCollaboServiceException.errorCode(errorCode)) {
			// Offers buying now, which opens the add-on store, or later, which only closes the
			// dialog.
			case 201:
			{
				// 課金が必要です。
				CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
					public void run() {
						Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						Resources res = CmUtils.getApplicationContext().getResources();
						
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
						alertDialogBuilder.setMessage( res.getString( R.string.CreateShareNoteDlg_Msg_License_Failed ) );
						alertDialogBuilder.setPositiveButton( res.getString( R.string.CreateShareNoteDlg_Msg_Purchase_Now ), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog2, int id) {
								//アドオンストアを開く
								NsCollaboUtils.jumpAddOnStore();
							}
						} );
						alertDialogBuilder.setNegativeButton( res.getString( R.string.CreateShareNoteDlg_Msg_Purchase_After ), null );
						UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
						alertDialog.show( activity.getFragmentManager(), "showCreateRoomErrorMessage" );
					}
				});
				
				return true;
			}	
			// Uses the same buy-now or later choice as case 201, with the data-excess message.
			case 204:
			{
				// 容量が超過しています。
				CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
					public void run() {
						Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						Resources res = CmUtils.getApplicationContext().getResources();
						
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
						alertDialogBuilder.setMessage( res.getString( R.string.CreateShareNoteDlg_Msg_Data_Excess ) );
						alertDialogBuilder.setPositiveButton( res.getString( R.string.CreateShareNoteDlg_Msg_Purchase_Now ), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog2, int id) {
								NsCollaboUtils.jumpAddOnStore();
							}
						} );
						alertDialogBuilder.setNegativeButton( res.getString( R.string.CreateShareNoteDlg_Msg_Purchase_After ), null );
						UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
						alertDialog.show( activity.getFragmentManager(), "showCreateRoomErrorMessage" );
					}
				});
				
				return true;
			}
			// Only an OK button here; no store link is offered.
			case 205:
			{
				// デジタルキャビネット容量が超過しています。
				CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
					public void run() {
						Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
						
						Resources res = CmUtils.getApplicationContext().getResources();
						alertDialogBuilder.setMessage( res.getString( R.string.CreateShareNoteDlg_Msg_DC_Excess ) );
						alertDialogBuilder.setPositiveButton( res.getString( R.string.Msg_OK ), null );
						UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
						alertDialog.show( activity.getFragmentManager(), "showCreateRoomErrorMessage" );
					}
				});
				
				return true;
			}
			// Reuses the generic alert with the lobby 301 message.
			case 301:
			{
				showAlertMessage( R.string.Error_Lobby_301 );
				return true;
			}
			// The positive button opens the download page through getShareAnytime instead of the
			// add-on store.
			case 202:
			{
				// ShareAnytimeお試し期間が終了しています。
				CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
					public void run() {
						Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						Resources res = CmUtils.getApplicationContext().getResources();
						
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
						alertDialogBuilder.setMessage( res.getString( R.string.CreateShareNoteDlg_Msg_No_More_Trial ) );
						alertDialogBuilder.setPositiveButton( res.getString( R.string.CreateShareNoteDlg_Msg_Get_Now ), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog2, int id) {
								NsCollaboUtils.getShareAnytime();
							}
						} );
						alertDialogBuilder.setNegativeButton( res.getString( R.string.CreateShareNoteDlg_Msg_Get_After ), null );
						UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
						alertDialog.show( activity.getFragmentManager(), "showCreateRoomErrorMessage" );
					}
				});
				
				return true;
			}
			}
		}
		return false;
	}
	
	/**
	 * Uses the same response-code check as room creation, but maps five error codes to message
	 * keys; an unmapped code leaves msgKey at 0, so false is returned.
	 */
	public static boolean showLoginRoomErrorMessage(Exception ex) {
		// エラーコード判定
		int responseCode = NsCollaboServiceException.responseCodeFromException( ex );
		if( NsCollaboServiceException.checkResponseCode( responseCode, 400 ) == true ) {
			int errorCode = NsCollaboServiceException.errorCodeFromException( ex );
			int msgKey = 0;
			switch( NsCollaboServiceException.errorCode(errorCode)) {
			case 303:
				msgKey = R.string.LoginRoom_Error_Lobby_303;
				break;
			case 214:
				msgKey = R.string.LoginRoom_Error_Lobby_214;
				break;
			case 215:
				msgKey = R.string.LoginRoom_Error_Lobby_215;
				break;
			case 304:
				msgKey = R.string.LoginRoom_Error_Lobby_304;
				break;
			case 301:
				msgKey = R.string.Error_Lobby_301;
				break;
			}
			
			if( msgKey != 0 ) {
				showAlertMessage( msgKey );
				return true;
			}
		}
		return false;
	}
	/**
	 * A null code returns false; non-numeric text makes parseInt throw NumberFormatException.
	 */
	public static boolean showLoginRoomErrorMessageForSocket(String code) {
		if( code != null ) {
			int msgKey = 0;
			String owner = null;
			
			int errorCode = Integer.parseInt( code );
			switch(errorCode) {
			// Case -10 shows no message: it logs out of the room socket first, then posts the
			// share-mode switch to the UI thread, and reports the error as handled.
			case -10:
				{
					// 同期切断
					final NsCollaboManager manager = NsCollaboManager.getInstance(); 
					manager.logoutRoomSocket();
					
					// 共有モードを切り替える
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							NsCollaboCommand.changeCollaboMode();
						}
					});
				}
				return true;
			case -6:
				msgKey = R.string.LoginRoom_Error_Collabo_6;
				break;
			case -5:
				// For -5, -4 and -3 the with-owner message variant is chosen only when an owner
				// nickname is available.
				owner = getOwnerNickName();
				msgKey = owner!=null ? R.string.LoginRoom_Error_Collabo_5_With_Owner : R.string.LoginRoom_Error_Collabo_5;
				break;
			case -4:
				owner = getOwnerNickName();
				msgKey = owner!=null ? R.string.LoginRoom_Error_Collabo_4_With_Owner : R.string.LoginRoom_Error_Collabo_4;
				break;
			case -3:
				owner = getOwnerNickName();
				msgKey = owner!=null ? R.string.LoginRoom_Error_Collabo_3_With_Owner : R.string.LoginRoom_Error_Collabo_3;
				break;
			case -2:
				msgKey = R.string.LoginRoom_Error_Collabo_2;
				break;
			case -1:
				msgKey = R.string.LoginRoom_Error_Collabo_1;
				break;
			}
			
			if( msgKey != 0 ) {
				// Loaded as text so the owner can be inserted before the message is shown.
				String msg = CmUtils.loadString(msgKey);
				if( owner != null ) {
					// ownerをストリングに置き換え
					msg = msg.replace("%@", "%s");
					msg = String.format(msg, owner);
				}
				showAlertMessage( msg );
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Follows the editor controller to its document and to the settings stored under
	 * MMJNsShareSettings; a missing link at any step gives null.
	 */
	public static String getOwnerNickName()
	{
		String nick = null;
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if( controller != null ) {
			NtDocument document = controller.getDocument();
			if( document != null ) {
				NsCollaboSettings settings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
				if( settings != null ) {
					nick = settings.getOwnerNickName();
					// An empty nickname is turned into null, so callers only need a null check.
					if( nick == null || nick.length() <= 0 )
						nick = null;
				}
			}
			
		}
		return nick;
	}
	/**
	 * 共有ノート作成時、参加者テンプレートのバージョンチェック
	 * @param shareTemplateDic	バージョンチェックするテンプレート辞書
	 * @return	(バージョンチェックでエラーが発生した場合)リソースID
	 */
	public static int validateShareTemplateDic( Map<String,Object> shareTemplateDic ) {
		// 0 means the template is usable, and a null dictionary also gives 0. A missing version,
		// or a version above DIRECTION_VERSION_CURRENT (1), such as 2, gives the unknown-version
		// message. Version 1 with a non-empty companyId gives the company message, and version 1
		// without one gives 0.
		int errResId = 0;
		
		if( shareTemplateDic != null ){
			Integer version = (Integer)shareTemplateDic.get("version");
			if( version == null || NsCollaboVersion.DIRECTION_VERSION_CURRENT < version ) {
				// 不明なバージョン
				errResId = R.string.Template_Not_Use_Share_Template_Msg_Unknown_Version;
			} else {
				String companyId = (String)shareTemplateDic.get("companyId");
				if( companyId != null && 0 != companyId.length()  ){
					// companyIdが指定されているテンプレートは使用不可
					errResId = R.string.Template_Not_Use_Share_Template_Msg_Invalid_CompanyId;
				}
			}
		}
		
		return errResId;
	}
	
	/**
	 * ShareAnytideTemplateDicの情報を整形した文字列を返します。テンプレートが使用できない場合はnullを返します。
	 * @param shareTemplateDic	ShareAnytideTemplateDic
	 * @return	参加者情報の文字列(テンプレートが使用できない場合はnull)
	 */
	public static String getShareTemplateInfoString( Map<String, Object> shareTemplateDic ) {
		// Stays null when validation returns a message id.
		String templateInfoStr = null;
		
		// 参加者情報を読み込み可能か、共有用情報からバージョンを取得して判定
		int errResId = NsCollaboUtils.validateShareTemplateDic(shareTemplateDic);
		
		if( errResId != 0 ) {
		} else {
			// Builds chair, presenter and viewer sections, each followed by CRLF, then a room-type
			// line.
			Resources resources = CmUtils.getApplicationContext().getResources();
			
			// 1.chair
			templateInfoStr = createShareTemplateUserString(shareTemplateDic, "presenterArray", resources, R.string.ManageParticipantsDlg_Chair);
			templateInfoStr += "\r\n";
			
			// 2.presenter
			templateInfoStr += createShareTemplateUserString(shareTemplateDic, "speakerArray", resources, R.string.ManageParticipantsDlg_Presenter);
			templateInfoStr += "\r\n";
			
			// 3.viewer
			templateInfoStr += createShareTemplateUserString(shareTemplateDic, "visitorArray", resources, R.string.ManageParticipantsDlg_Viewer);
			templateInfoStr += "\r\n";

			// roomType
			String roomTypeStr = null;
			// A room type other than casual, formal or limited adds no line, and the text then
			// ends with the viewers' CRLF.
			String roomType = (String) shareTemplateDic.get("roomType");
			if( roomType.equals("casual") ) {
				roomTypeStr = resources.getString(R.string.ManageParticipantsDlg_RoomType_Casual);
			} else if(roomType.equals("formal") ) {
				roomTypeStr = resources.getString(R.string.ManageParticipantsDlg_RoomType_Formal);
			} else if(roomType.equals("limited") ) {
				roomTypeStr = resources.getString(R.string.ManageParticipantsDlg_RoomType_Limited);
			}
			if( roomTypeStr != null ) {
				templateInfoStr += NtSheetInfoView.formatString( resources.getString(R.string.ManageParticipantsDlg_Btn_Guests), roomTypeStr );
			}
		}
		
		return templateInfoStr;
	}
	/**
	 * Builds a header from the title and participant count, then lists each participant on its own
	 * line indented by two spaces.
	 */
	private static String createShareTemplateUserString( Map<String,Object> shareTemplateDic, String key, Resources resources, int messageTitle ) {
		String userString;
		
		List<Map<String,Object>> userArray = (List<Map<String,Object>>)shareTemplateDic.get(key);
		String subMessageFormat = resources.getString(R.string.CreateShareNoteDlg_Btn_Participants_Sub);
		// The count fills the sub-message format; a missing key counts as 0, and two users give a
		// header for 2 followed by "\r\n  nick1\r\n  nick2".
		String subMessage = String.format( subMessageFormat, userArray != null ? userArray.size() : 0 );
		userString = NtSheetInfoView.formatString( resources.getString(messageTitle), subMessage );
		if( userArray != null && userArray.size() > 0 ) {
			for( Map<String, Object> userEntry : userArray ) {
				userString += "\r\n  ";
				String nickname = (String)userEntry.get("nickname");
				// A missing or empty nickname is replaced by the no-nickname placeholder text.
				userString += ( nickname != null && 0 < nickname.length() ) ? nickname : resources.getString(R.string.Cabinet_SdMemberNoNickname);
			}
		}
		
		return userString;
	}
}
