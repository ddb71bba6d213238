/*
 * Each static method posts one signed ranking request and reports back through Plugin.sendMessage
 * with a RANKING_* tag and "success" or "fail". The topic name is always sent under the "uid"
 * parameter. Together with ts, it always enters the signed text after the app ID, service key and
 * user ID, and record also signs the score. Lookups forward the response's "value" text, record
 * reports 0, errors forward the "message" value, and every timeout here sends the word "timeout".
 * Each call builds its own ApiLoader and listener.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Ranking {
    /**
     * limit is sent but not signed. Both list overloads report under RANKING_LIST and post to the
     * same endpoint, so a receiver cannot tell which one answered.
     */
    public static void list(String topicName, int limit) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("RANKING_LIST", "success", Utils.jsonValue("value", resp).toString());
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", resp)));                
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
            }
        });
        
        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        // The topic name goes out under the key "uid", not under a topic key.
        param.put("uid", topicName);
        param.put("limit", String.valueOf(limit));
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), topicName, ts),
            Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/ranking/order", param);
    }
    
    /**
     * This uses the same tag and endpoint as list(topicName, limit). season and limit are sent, but
     * only topicName and ts enter the signed text, so both overloads produce the same hash for the
     * same topicName and ts.
     */
    public static void list(String topicName, int season, int limit) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("RANKING_LIST", "success", Utils.jsonValue("value", resp).toString());
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", resp)));                
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
            }
        });
        
        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("uid", topicName);
        param.put("season", String.valueOf(season));
        param.put("limit", String.valueOf(limit));
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), topicName, ts),
            Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/ranking/order", param);
    }

    /**
     * This forwards the server's "value" text for topicName under RANKING_PERSONAL. The signed
     * text is app ID, service key, user ID, topicName and ts.
     */
    public static void personal(String topicName) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", resp).toString());
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", resp)));                
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
            }
        });
        
        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("uid", topicName);
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), topicName, ts),
            Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/ranking/personal", param);
    }

    /**
     * Adds season to the request but not to the signed text, so its hash equals that of
     * personal(topicName) for the same topic and ts. Both overloads answer under RANKING_PERSONAL.
     */
    public static void personal(String topicName, int season) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", resp).toString());
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", resp)));                
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
            }
        });
        
        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("uid", topicName);
        param.put("season", String.valueOf(season));
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", 
                Plugin.getAppID(), 
                Plugin.getServiceKey(), 
                Plugin.getUniquUserID(),
                topicName, 
                ts
            ),
            Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/ranking/personal", param);
    }
    
    /**
     * The signed text puts the score's decimal text between topicName and ts, while playerData is
     * sent unsigned. For example, topic "stage1", score 1500 and timestamp T sign appID +
     * serviceKey + userID + "stage11500" + T.
     */
    public static void record(String topicName, Long score, String playerData) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("RANKING_RECORD", "success", String.valueOf(0));
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("RANKING_RECORD", "fail", String.valueOf(Utils.jsonValue("message", resp)));                
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_RECORD", "fail", "timeout");
            }
        });
        
        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("uid", topicName);
        // score is a Long, so String.valueOf resolves to its Object overload. A null score becomes
        // the text "null" here and in the signed text, not an exception.
        param.put("score", String.valueOf(score));
        param.put("player_data", playerData);
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s%s", 
                Plugin.getAppID(), 
                Plugin.getServiceKey(), 
                Plugin.getUniquUserID(),
                topicName, 
                String.valueOf(score), 
                ts
            ),
            Plugin.getSecretKey()
        ));
        
        loader.requestPost("https://api.dorlavia.com/v3/ranking/record", param);
    }
    
    /**
     * The season lookup is signed like personal(topicName). Only the endpoint and the RANKING_SEASON
     * tag differ.
     */
    public static void season(String topicName) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("RANKING_SEASON", "success", Utils.jsonValue("value", resp).toString());
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("RANKING_SEASON", "fail", String.valueOf(Utils.jsonValue("message", resp)));                
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("RANKING_SEASON", "fail", "timeout");
            }
        });
        
        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        param.put("uid", topicName);
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), topicName, ts),
            Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/ranking/season", param);
    }
}
