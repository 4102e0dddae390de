/*
 * Stand-in for Google Play services' AdvertisingIdClient, which no registry this build reaches
 * serves. There is no ad service here: every device answers as one that has opted out of ad
 * personalization, with the all-zero advertising id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    private static final String OPTED_OUT_ID = "00000000-0000-0000-0000-000000000000";

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(OPTED_OUT_ID);
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
