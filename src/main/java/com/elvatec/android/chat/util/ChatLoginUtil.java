/*
 * Logs one user name in and out of chat. Login builds demo credentials from the Layer app id and
 * that name and passes them to GlobalApplication.authenticate. It then posts to the Activity's UI
 * thread, loading support users on success or showing the error as a toast. Logout only logs the
 * deauthentication result.
 */
package com.elvatec.android.chat.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.chat.flavor.DemoAuthenticationProvider;
import com.calroto.sdk.LayerClient;

public class ChatLoginUtil {

	private static final String TAG = ChatLoginUtil.class.getName();
	
	/**
	 * Must be an Activity, because both login callbacks cast it to call runOnUiThread; any other
	 * Context throws ClassCastException there.
	 */
	Context mContext;
	String mUserName;
	
	public ChatLoginUtil(Context context, String user){
		mContext = context;
		mUserName = user;
	}
	
	public void login(){
		// Authenticate with Layer
        DemoAuthenticationProvider.Credentials credentials = new DemoAuthenticationProvider.Credentials(
        		GlobalApplication.getLayerAppId(), mUserName);
        GlobalApplication.authenticate(credentials, new AuthenticationProvider.Callback() {
            @Override
            public void onSuccess(AuthenticationProvider provider, String userId) {
                if (Log.isLoggable(android.util.Log.VERBOSE)) Log.v("Successfully chat user authenticated as `" + mUserName + "` with userId `" + userId + "`");

                ((Activity)mContext).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Util.getSupportUsers(mContext);
					}
				});
            }

            @Override
            public void onError(final AuthenticationProvider provider, final String error) {
                if (Log.isLoggable(android.util.Log.ERROR)) Log.e("Failed to authenticate as " + mUserName + "`: " + error);

                ((Activity)mContext).runOnUiThread(new Runnable(){
					@Override
					public void run() {
		                Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
					}
				});
            }
        });
	}
	
	public void logout(){
        // Both outcomes are only logged at verbose level; unlike a login error, a failed logout
        // shows the user nothing.
        GlobalApplication.deauthenticate(new com.calroto.atlas.util.Util.DeauthenticationCallback() {

			@Override
			public void onDeauthenticationSuccess(LayerClient layerClient) {
				if (Log.isLoggable(android.util.Log.VERBOSE)) Log.v("Successfully logged out of chat as " + mUserName);
			}

			@Override
			public void onDeauthenticationFailed(LayerClient layerClient,
					String reason) {
                if (Log.isLoggable(android.util.Log.VERBOSE)) Log.v("Logout failed from chat as " + mUserName + " with reason: " + reason);
			}
		});
	}
}
