/*
 * Contract for a pluggable login provider, generic over its credentials type, which also listens
 * weakly for Layer authentication events on a background thread; outcomes go to the nested
 * Callback.
 */
package com.elvatec.android.chat.util;

import android.app.Activity;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.listeners.LayerAuthenticationListener;

public interface AuthenticationProvider<Tcredentials> extends LayerAuthenticationListener.BackgroundThread.Weak {
	interface Callback {
		void onSuccess(AuthenticationProvider provider, String userId);
		void onError(AuthenticationProvider provider, String error);
	}

	/**
	 * Setters return the provider type, so configuration calls can be chained.
	 */
	AuthenticationProvider<Tcredentials> setCredentials(Tcredentials credentials);

	AuthenticationProvider<Tcredentials> setCallback(Callback callback);

	boolean hasCredentials();

	boolean routeLogin(LayerClient layerClient, String layerAppId, Activity activity);
}
