// Stand-in for Google Play services' GCM client (not served by any registry): only the token scope constant.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
