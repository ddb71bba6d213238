/*
 * Reports a connection event with device details and discards the outcome. The listener's three
 * callbacks are empty, so callers get no message on success, error or timeout.
 */
package com.dorlavia.plugin.api;

import android.os.Build;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Stats {
    public static void connect(String adid, String state) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                
            }

            @Override
            public void onHttpError(String resp) {
                
            }

            @Override
            public void onHttpTimeout() {
                
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("adid", adid);
        // Build.VERSION.RELEASE and Build.MODEL give the Android release string and device model,
        // sent as os and dm. The platform value is fixed text.
        param.put("os", Build.VERSION.RELEASE);
        param.put("dm", Build.MODEL);
        param.put("platform", "AOS");
        param.put("state", state);
        param.put("ts", ts);
        // Unlike the postbox, ranking and storage calls, this signed text has no user ID: it is
        // the app ID, service key, state and ts. adid and the device fields therefore travel
        // unsigned.
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), state, ts),
            Plugin.getSecretKey()
        ));

        loader.requestPost("https://api.dorlavia.com/stats/call/connect", param);
    }
}
