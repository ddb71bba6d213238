/*
 * Reports an access event to the remote API and passes the outcome to the host through
 * Plugin.sendMessage under the ACCESS_EVENT tag. event() builds a listener that maps success,
 * error and timeout to a status and payload. It then signs a timestamped request with the app's
 * keys and posts it through ApiLoader.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Access {
	public static void event() {
		ApiLoader.Listener listener = new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String responseBody) {
				Object val = Utils.jsonValue("value", responseBody);
				Plugin.sendMessage("ACCESS_EVENT", "success", val.toString());
			}

			@Override
			public void onHttpError(String message) {
				Object val = Utils.jsonValue("message", message);
				Plugin.sendMessage("ACCESS_EVENT", "fail", String.valueOf(val));
			}

			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("ACCESS_EVENT", "fail", "timeout");
			}
		};
		
		ApiLoader loader = new ApiLoader(Plugin.getActivity(), listener);
		
		String ts = Utils.currentTimeStamp();
		Map<String, String> args = new HashMap<String, String>();
		args.put("ts", ts);
		// The signed string joins app ID, service key, user ID and ts in that order with no
		// separators, and the secret key is applied on top. The same ts value is both sent and
		// signed, so it must be read only once.
		args.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s",
				Plugin.getAppID(),
				Plugin.getServiceKey(),
				Plugin.getUniquUserID(),
				ts),
				Plugin.getSecretKey()));
		loader.requestPost("https://api.dorlavia.com/v3/access/event", args);
	}
}
