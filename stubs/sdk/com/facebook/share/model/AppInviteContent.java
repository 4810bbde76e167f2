// Stands in for the Facebook Android SDK's AppInviteContent.
package com.facebook.share.model;

public final class AppInviteContent {

    public static class Builder {

        public Builder setApplinkUrl(String applinkUrl) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent();
        }
    }
}
