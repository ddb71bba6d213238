/*
 * Submits store purchase receipts to the remote API for validation and reports results under the
 * IAP tag through Plugin.sendMessage. android() and androidOneStoreKR() follow the same steps:
 * build a listener, sign a timestamped parameter map with the secret key, and post it through
 * ApiLoader to a store-specific endpoint. Both success callbacks accept a reply only when its hash
 * matches one recomputed over the returned product_id. A mismatch sends 11 and a timeout sends 10.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class InAppPurchase {
	public static void android (
			String productID,
			String purchase,
			String signature,
			String currencyCode,
			double price,
			boolean testMode) {
		ApiLoader.Listener listener = new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String responseBody) {
				String val = String.valueOf(Utils.jsonValue("value", responseBody));
				Object hash = Utils.jsonValue("hash", val);
				// the server signs the returned product id; verify it before reporting success
				String token = String.format("%s%s%s%s",
						Plugin.getAppID(),
						Plugin.getServiceKey(),
						Plugin.getUniquUserID(),
						Utils.jsonValue("product_id", val).toString());
				
				// The check covers product_id from the reply, so any change to either the hash or
				// product_id makes the sums differ and reports 11.
				String sum = Utils.Base64SHA256(token, Plugin.getSecretKey());
				
				if (hash.toString().equals(sum))
				{
					Plugin.sendMessage("IAP", "success", val);
				}
				else
				{
					Plugin.sendMessage("IAP", "fail", String.valueOf(11));
				}
			}

			@Override
			public void onHttpError(String message) {
				Object val = Utils.jsonValue("message", message);
				Plugin.sendMessage("IAP", "fail", String.valueOf(val));
			}

			@Override
			public void onHttpTimeout() {
				// A timeout sends the number 10, whereas Coupon and Access send the text timeout.
				Plugin.sendMessage("IAP", "fail", String.valueOf(10));
			}
		};
		
		ApiLoader loader = new ApiLoader(Plugin.getActivity(), listener);
		
		String ts = Utils.currentTimeStamp();
		Map<String, String> args = new HashMap<String, String>();
		args.put("product_id", productID);
		args.put("purchase", purchase);
		args.put("signature", signature);
		args.put("currency", currencyCode);
		// The price is sent as Java's double text: 1.5 becomes "1.5" and 1200 becomes "1200.0".
		args.put("price", String.valueOf(price));
		args.put("ts", ts);
		args.put("callback_mode", testMode ? "TEST" : "LIVE");
		// Only app ID, service key, user ID, productID and ts are signed. The purchase, signature,
		// currency and price values are sent without being covered by the hash.
		args.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s",
				Plugin.getAppID(),
				Plugin.getServiceKey(),
				Plugin.getUniquUserID(),
				productID,
				ts),
				Plugin.getSecretKey()));
		loader.requestPost("https://api.dorlavia.com/v3/purchase/receipt_aos", args);
	}
	
	public static void androidOneStoreKR(
			String productID,
			String purchaseID,
			String receipt,
			String currencyCode,
			double price,
			boolean sandbox,
			boolean testMode) {
		ApiLoader.Listener listener = new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String responseBody) {
				String val = String.valueOf(Utils.jsonValue("value", responseBody));
				Object hash = Utils.jsonValue("hash", val);
				// the server signs the returned product id; verify it before reporting success
				String token = String.format("%s%s%s%s",
						Plugin.getAppID(),
						Plugin.getServiceKey(),
						Plugin.getUniquUserID(),
						Utils.jsonValue("product_id", val).toString());
				
				// The verification is the same as in android(). Only the request parameters and
				// signature differ between the two methods.
				String sum = Utils.Base64SHA256(token, Plugin.getSecretKey());
				
				if (hash.toString().equals(sum))
				{
					Plugin.sendMessage("IAP", "success", val);
				}
				else
				{
					Plugin.sendMessage("IAP", "fail", String.valueOf(11));
				}
			}

			@Override
			public void onHttpError(String message) {
				Object val = Utils.jsonValue("message", message);
				Plugin.sendMessage("IAP", "fail", String.valueOf(val));
			}

			@Override
			public void onHttpTimeout() {
				Plugin.sendMessage("IAP", "fail", String.valueOf(10));
			}
		};
		
		ApiLoader loader = new ApiLoader(Plugin.getActivity(), listener);
		
		String ts = Utils.currentTimeStamp();
		Map<String, String> args = new HashMap<String, String>();
		args.put("product_id", productID);
		args.put("purchase_id", purchaseID);
		args.put("receipt", receipt);
		args.put("currency", currencyCode);
		args.put("price", String.valueOf(price));
		args.put("ts", ts);
		// The SANDBOX or PRODUCTION label is computed here and again inside the signed string.
		// Both expressions must stay in step, or the sent label and the signed one will disagree.
		args.put("sandbox", sandbox ? "SANDBOX" : "PRODUCTION");
		args.put("callback_mode", testMode ? "TEST" : "LIVE");
		// Unlike android(), this signature also covers purchaseID and the sandbox label, placed
		// between productID and ts. Receipt, currency and price stay unsigned.
		args.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s%s",
				Plugin.getAppID(),
				Plugin.getServiceKey(),
				Plugin.getUniquUserID(),
				productID,
				purchaseID,
				sandbox ? "SANDBOX" : "PRODUCTION",
				ts),
				Plugin.getSecretKey()));
		loader.requestPost("https://api.dorlavia.com/v3/purchase/kr_validation_onestore_purchase_details_by_product_id", args);
	}
}
