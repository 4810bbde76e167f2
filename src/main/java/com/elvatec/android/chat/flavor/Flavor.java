/*
 * Implements GlobalApplication.Flavor by handing out the chat setup: a fixed app id, a new
 * DemoAuthenticationProvider and a new LayerClient. Each provider and client is built afresh from
 * the Context given on each call.
 */
package com.elvatec.android.chat.flavor;

import android.content.Context;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.chat.util.AuthenticationProvider;
import com.calroto.sdk.LayerClient;

/**
 * The chat setup: one app id, the demo authentication provider and a plain chat client.
 */
public class Flavor implements GlobalApplication.Flavor {
    private static final String LAYER_APP_ID = "layer:///apps/elvatec";

    @Override
    public String getLayerAppId() {
        return LAYER_APP_ID;
    }

    @Override
    public AuthenticationProvider generateAuthenticationProvider(Context context) {
        return new DemoAuthenticationProvider(context);
    }

    @Override
    public LayerClient generateLayerClient(Context context, LayerClient.Options options) {
        // This uses the same LAYER_APP_ID that getLayerAppId returns, so the client and the
        // reported id always agree. The options are passed on as given.
        return LayerClient.newInstance(context, LAYER_APP_ID, options);
    }
}
