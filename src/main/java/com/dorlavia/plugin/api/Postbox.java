/*
 * Each static method sends one signed POST request about the current user's postbox and reports
 * the outcome back through Plugin.sendMessage, using a fixed tag and the status "success" or
 * "fail". Every method builds a fresh ApiLoader with an anonymous listener. It then fills a
 * parameter map and adds a timestamp ts and a hash, computed with the secret key, over the app ID,
 * service key, user ID, any call-specific keys and ts, before posting. Results arrive only through
 * the listener: success sends 0 or the response's "value" text, an error sends the response's
 * "message" value, and a timeout sends 10 or "timeout". itemUse also checks a hash inside the
 * response before passing it on.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Postbox {
    /**
     * Signs only the app ID, service key, user ID and ts, so the request carries no other
     * parameters. Success always reports 0 and drops the response body.
     */
    public static void clear() {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
            }

            @Override
            public void onHttpError(String resp) {
                // If the "message" lookup yields null, String.valueOf turns it into the text
                // "null" rather than throwing. The same holds in every error branch below.
                Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", resp)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
            }
        });

        // ts is read once and used both as the sent ts parameter and inside the signed text, so
        // the two always match.
        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts),
            Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/clear", param);
    }

    public static void item() {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("POSTBOX", "success", Utils.jsonValue("value", resp).toString());
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", resp)));
            }

            @Override
            public void onHttpTimeout() {
                // Only this postbox call reports a timeout as the word "timeout". The other postbox
                // calls report it as 10, so receivers of both tags must handle both forms.
                Plugin.sendMessage("POSTBOX", "fail", "timeout");
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts),
            Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/item", param);
    }

    /**
     * Only friend_uuid, item_code and ts join the base fields in the signed text, so count,
     * message and expiry days travel unsigned. For example, friend "f1", item "gem" and timestamp
     * T give the signed text appID + serviceKey + userID + "f1gem" + T.
     */
    public static void itemFriendSend(String friend_uuid, String item_code, int item_count, String item_message, int item_expire_day) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", resp)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("friend_uuid", friend_uuid);
        param.put("item_code", item_code);
        param.put("item_count", String.valueOf(item_count));
        // item_message is optional. Null leaves the key out of the request entirely instead of
        // sending an empty or "null" value.
        if (item_message != null) {
            param.put("item_message", item_message);
        }
        param.put("item_expire_day", String.valueOf(item_expire_day));
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s%s", 
                Plugin.getAppID(), 
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                friend_uuid,
                item_code,
                ts
            ), Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/item_send_friend", param);
    }

    /**
     * Same request shape as itemFriendSend but with no recipient. The signed text is the app ID,
     * service key, user ID, item_code and ts, while item_count, item_message and item_expire_day
     * are sent but not signed.
     */
    public static void itemSend(String item_code, int item_count, String item_message, int item_expire_day) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", resp)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("item_code", item_code);
        param.put("item_count", String.valueOf(item_count));
        if (item_message != null) {
            param.put("item_message", item_message);
        }
        param.put("item_expire_day", String.valueOf(item_expire_day));
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", 
                Plugin.getAppID(), 
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                item_code,
                ts
            ), Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/item_send", param);
    }
    
    /**
     * Sends uid signed with ts. On success it forwards the response only after checking a hash
     * that the response itself carries.
     */
    public static void itemUse(String uid) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                // value is the response's "value" member as text. Its own "hash", "uid" and
                // "item_code" members are then read back out of that text.
                String value = String.valueOf(Utils.jsonValue("value", resp));
                String hash1 = Utils.jsonValue("hash", value).toString();
                // The expected hash uses the uid and item_code taken from the response, not the
                // uid passed in, and has no timestamp. For a given user and item it is therefore
                // the same on every call.
                String hash2 = Utils.Base64SHA256(
                    String.format("%s%s%s%s%s",
                        Plugin.getAppID(),
                        Plugin.getServiceKey(),
                        Plugin.getUniquUserID(),
                        Utils.jsonValue("uid", value).toString(),
                        Utils.jsonValue("item_code", value).toString()
                    ),
                    Plugin.getSecretKey()
                );
                
                // On a match the full value text is forwarded. On a mismatch the caller gets fail
                // with 11 and none of the response data.
                if (hash1.equals(hash2)) {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "success", value);
                } else {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                }
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", resp)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("uid", uid);
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", 
                Plugin.getAppID(), 
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                ts
            ), Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/item_use", param);
    }
    
    /**
     * Signs product_uid and ts. The tag is spelled POSTBOx_SUBSCRIPTION_CANCEL in all three
     * callbacks, and receivers have to match that exact spelling.
     */
    public static void subscriptionCancel(String productUid) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", resp)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("product_uid", productUid);
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", 
                Plugin.getAppID(), 
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                productUid,
                ts
            ), Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/subscription_cancel", param);
    }
    
    /**
     * offset is sent as its decimal text but left out of the signed text, which covers only the
     * app ID, service key, user ID, productUid and ts.
     */
    public static void subscriptionRegister(String productUid, long offset) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", resp)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("product_uid", productUid);
        param.put("offset", String.valueOf(offset));
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", 
                Plugin.getAppID(), 
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                productUid,
                ts
            ), Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/postbox/subscription_register", param);
    }
}
