// Stands in for Google Play services' GoogleCloudMessaging (push service): registering answers
// one registration id made per process and kept.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleCloudMessaging {
    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();
    private final String registrationId = "gcm-" + UUID.randomUUID();

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return registrationId;
    }
}
