/*
 * Loads and saves one keyed value per call for the current user, reporting through
 * Plugin.sendMessage under STORAGE_LOAD or STORAGE_SAVE. Both requests sign the app ID, service
 * key, user ID, skey and ts with the secret key. load passes its result on only after comparing a
 * hash found inside the response's "value" text with one it computes itself. A mismatch reports
 * fail with 11, and a timeout reports 10.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Storage {
    public static void load(String skey) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                String value = String.valueOf(Utils.jsonValue("value", resp));
                String hash1 = Utils.jsonValue("hash", value).toString();
                // The expected hash covers only the app ID, service key and user ID, with no skey
                // or timestamp. It is therefore the same for every key this user loads, and any
                // response whose embedded hash differs becomes fail with 11.
                String hash2 = Utils.Base64SHA256(
                    String.format("%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID()),
                    Plugin.getSecretKey()
                );

                if (hash1.equals(hash2)) {
                    Plugin.sendMessage("STORAGE_LOAD", "success", value);
                } else {
                    Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
                }
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(Utils.jsonValue("message", resp)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
            }
        });
        
        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("skey", skey);
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), skey, ts),
            Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/storage/load", param);
    }
    
    /**
     * svalue and the private flag are sent, but only skey and ts join the base fields in the
     * signed text, so the stored value is not part of the hash.
     */
    public static void save(String skey, String svalue, Boolean privateMode) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("STORAGE_SAVE", "success", String.valueOf(0));
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(Utils.jsonValue("message", resp)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
            }
        });
        
        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("skey", skey);
        param.put("svalue", svalue);
        // privateMode is unboxed with booleanValue, so passing null throws a NullPointerException
        // before any request is sent. True sends "on" and false sends "off".
        param.put("private", privateMode.booleanValue() ? "on" : "off");
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", 
                Plugin.getAppID(), 
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                skey,
                ts
            ), Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/storage/save", param);
    }
}
