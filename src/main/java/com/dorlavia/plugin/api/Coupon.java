/*
 * Redeems a coupon code through the remote API and reports the result under the COUPON tag through
 * Plugin.sendMessage. use() signs the code together with a timestamp and posts it. The success
 * callback recomputes a signature over the returned code and reports success only when it matches
 * the hash in the reply.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Coupon {
	public static void use(String code, boolean testMode) {
		ApiLoader.Listener listener = new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String responseBody) {
				String val = String.valueOf(Utils.jsonValue("value", responseBody));
				// The hash and code are read from the nested value object, not from the top level
				// of the response body.
				Object hash = Utils.jsonValue("hash", val);
				// the server signs the returned code; verify it before reporting success
				String token = String.format("%s%s%s%s",
						Plugin.getAppID(),
						Plugin.getServiceKey(),
						Plugin.getUniquUserID(),
						Utils.jsonValue("code", val).toString());
				
				// The expected sum is built from the code in the reply, not the code that was
				// sent.
				String sum = Utils.Base64SHA256(token, Plugin.getSecretKey());
				
				if (hash.toString().equals(sum))
				{
					Plugin.sendMessage("COUPON", "success", val);
				}
				else
				{
					// On a hash mismatch, the fixed value 11 is sent instead of the response
					// payload.
					Plugin.sendMessage("COUPON", "fail", String.valueOf(11));
				}
			}

			@Override
			public void onHttpError(String message) {
				Object val = Utils.jsonValue("message", message);
				Plugin.sendMessage("COUPON", "fail", String.valueOf(val));
			}

			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("COUPON", "fail", "timeout");
			}
		};
		
		ApiLoader loader = new ApiLoader(Plugin.getActivity(), listener);
		
		String ts = Utils.currentTimeStamp();
		Map<String, String> args = new HashMap<String, String>();
		args.put("code", code);
		args.put("ts", ts);
		// testMode only chooses TEST or LIVE. It is not part of the signed string, unlike code and
		// ts.
		args.put("callback_mode", testMode ? "TEST" : "LIVE");
		args.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s",
				Plugin.getAppID(),
				Plugin.getServiceKey(),
				Plugin.getUniquUserID(),
				code,
				ts),
				Plugin.getSecretKey()));
		loader.requestPost("https://api.dorlavia.com/v3/coupon/use", args);
	}
}
