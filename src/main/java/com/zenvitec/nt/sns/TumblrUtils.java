/*
 * Logs in to Tumblr with the xAuth client_auth flow and saves the returned token pair.
 * CheckAccount shows a progress dialog that cannot be cancelled, builds an OAuth POST to the
 * access-token endpoint, and passes itself to doLogin as the callback. onPostExecute then
 * dismisses that dialog, parses the reply, stores the token and secret in NtUserDefaults and calls
 * the login dialog's onCancel, or shows an error through message. The progressDialog and _outhapi
 * fields are set in CheckAccount and read in onPostExecute, so CheckAccount must run first.
 */
package com.zenvitec.nt.sns;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.TumblrLogin;

public class TumblrUtils implements OAuthTaskCallBack  {

    private static String TUMBLR_ACCESS   = "https://www.tumblr.com/oauth/access_token";

    OAuth _outhapi;
    ProgressDialog       progressDialog;

    TumblrLogin _dlg = null;

    public TumblrUtils( TumblrLogin dlg  )
    {

        _dlg = dlg;
    }

	/**
	 * Always returns false because ret is never changed; the login result arrives only later
	 * through onPostExecute.
	 */
	public boolean CheckAccount( String email, String pass )
	{
		boolean ret = false;
        Context context = UiCurrentActivityManager.getInstance().getCurrentActivity();

        progressDialog = new ProgressDialog(context);
        String strMessage = context.getResources().getString(R.string.Tumblr_Login_Wait_Message );
        progressDialog.setMessage( strMessage );
        progressDialog.setCancelable(false);
        progressDialog.show();
        //-------
		_outhapi = new OAuth(OAuth.tumblrURL(TUMBLR_ACCESS), "POST",null,null );
		_outhapi.AddParam("x_auth_mode", "client_auth" );
		_outhapi.AddParam("x_auth_username", CmUtils.safeURLEncode(email) );
		_outhapi.AddParam("x_auth_password", CmUtils.safeURLEncode(pass) );

        // The same three parameters are sent again as a form-encoded body, and each value is
        // encoded with CmUtils.safeURLEncode.
        String data = "x_auth_mode=client_auth&x_auth_username="+CmUtils.safeURLEncode(email) + "&x_auth_password="+CmUtils.safeURLEncode(pass);

        _outhapi.doLogin( data, this );

		return ret;
	}

	/**
	 * Does nothing for Success. Unauthorized and NetworkError get their own strings, and any other
	 * value falls back to the unknown-error text, shown in a confirm dialog under the upload
	 * title.
	 */
	public static void message( OAuth.NetError err )
	{
		if( err != OAuth.NetError.Success )
        {
            Context context = UiCurrentActivityManager.getInstance().getCurrentActivity();

            Resources rs = context.getResources();
            int nText = R.string.Tumblr_Msg_Unknown_Error;

			switch( err )
            {
			    case Unauthorized:
                    nText = R.string.Tumblr_Msg_Certify_Error;
			        break;
			    case NetworkError:
                    nText = R.string.Tumblr_Msg_Network_Error;
				    break;
			    default:
				    break;
			}
            CmUtils.confirmDialog(rs.getString(nText), rs.getString(R.string.Tumblr_Upload_Title), null);
		}
	}

    @Override
    public void onPostExecute( String responce )
    {
        if( progressDialog != null )
        {
            if( progressDialog.isShowing())
            {
                // Any exception from dismiss is swallowed so that the response is still parsed.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                } // end try
            }

        }
        if( responce != null )
        {
            String token = null;
            String secret = null;

            final String AMP = "&";
            final String EQ  = "=";

            // The reply is parsed as key=value pairs joined by '&'. For example,
            // "oauth_token=abc&oauth_token_secret=def" gives token "abc" and secret "def". Pieces
            // without '=' are skipped, and only the part between the first and second '=' is kept.
            String keyvals[] = responce.split(AMP, 0);
            for( int i = 0; i < keyvals.length; i++ )
            {
                String[] keyval = keyvals[i].split(EQ, 0);
                if( keyval.length >= 2 )
                {
                    String key = keyval[0];
                    if( key.equals( "oauth_token" )) {
                        token = keyval[1];
                    }
                    else if( key.equals( "oauth_token_secret" ))
                    {
                        secret = keyval[1];
                    }
                }
            }
            // Only the token decides success, so a missing secret is stored as null.
            if( token != null )
            {
                NtUserDefaults defaults = NtUserDefaults.getInstance();

                defaults.setValue("TumblrKeyToken", token);
                defaults.setValue("TumblrKeySecret", secret);

                _dlg.onCancel(_dlg.getView());
            }
            else
            {
                message( OAuth.NetError.Unknown );
            }
        }
        else if( responce == null )
        {
            // A null reply takes its error from the OAuth object's statusCode.
            message( _outhapi.statusCode );
        }
    }

}
