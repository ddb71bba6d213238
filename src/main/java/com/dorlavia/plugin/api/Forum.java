package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Forum {
    /**
     * Forwards the server's "value" text for the thread under FORUM_THREAD. topicName may be null,
     * and then it is not sent. The signed text is app ID, service key, user ID, thread ID and ts.
     */
    public static void thread(String topicName, int threadID) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String resp) {
                Plugin.sendMessage("FORUM_THREAD", "success", Utils.jsonValue("value", resp).toString());
            }

            @Override
            public void onHttpError(String resp) {
                Plugin.sendMessage("FORUM_THREAD", "fail", String.valueOf(Utils.jsonValue("message", resp)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("FORUM_THREAD", "fail", "timeout");
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> param = new HashMap<String, String>();
        if (topicName != null) {
            param.put("topic", topicName);
        }
        param.put("thread_id", String.valueOf(threadID));
        param.put("ts", ts);
        param.put("hash", Utils.Base64SHA256(
            String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), threadID, ts),
            Plugin.getSecretKey()
        ));
        loader.requestPost("https://api.dorlavia.com/v3/forum/thread", param);
    }
}
