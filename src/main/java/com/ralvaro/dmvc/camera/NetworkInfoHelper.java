/*
 * Reads display density, the active network and the carrier name from Android system services.
 */
package com.ralvaro.dmvc.camera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ralvaro.common.helper.ContextHelper;

public class NetworkInfoHelper extends ContextHelper {
    public NetworkInfoHelper(Context ctx) {
        super(ctx);
    }

    public int dpToPixels(float dp) {
        float density = appContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 11 dp at
        // density 1.5 gives 16.5 + 0.5 = 17.
        return (int) (dp * density + 0.5f);
    }

    public String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network yields an empty string; otherwise the type and subtype integers are
        // joined by a hyphen.
        if (info == null) {
            return "";
        }
        return info.getType() + "-" + info.getSubtype();
    }

    public String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }
}
