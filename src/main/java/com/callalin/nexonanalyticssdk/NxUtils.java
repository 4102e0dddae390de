package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

class NxUtils {

    /**
     * Formats as VALUE_DEFAULT_CREATE_DATE shows, in UTC. isTimeSync only says whether the time
     * came from the device's clock, so the format is the same either way.
     */
    static String convertToStringTime(long currentTime, boolean isTimeSync) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(currentTime));
    }

    /**
     * JSON of the map. String values, the createdate and timesync placeholders among them, come
     * out as they are, between quotes.
     */
    static String convertMapToString(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    static String loadMachineId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null.
     */
    static String getLocalIpV4Address() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            NxLogcat.e("getLocalIpV4Address : " + e.getMessage());
        }
        return null;
    }

    static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    static boolean isNullOrEmpty(Map<String, Object> map) {
        return map == null || map.isEmpty();
    }
}
