/*
 * Static facade that keeps app credentials, user identity and the current Activity in static
 * fields and forwards calls to the api classes or opens a PNWView on the UI thread. Most public
 * operations first require CheckInit and a network connection; otherwise they only log an error
 * and return, giving the caller no result. Getters, plain setters, sendMessage and the stats
 * methods skip that guard. The app ID and keys can come from setters or, through setInit, from
 * manifest meta-data, but the user ID comes only from setUniqueUserID. Results from the api calls
 * are not returned here; sendMessage relays events to whatever listener was registered.
 */
package com.dorlavia.plugin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dorlavia.plugin.api.Access;
import com.dorlavia.plugin.api.Coupon;
import com.dorlavia.plugin.api.Forum;
import com.dorlavia.plugin.api.InAppPurchase;
import com.dorlavia.plugin.api.Postbox;
import com.dorlavia.plugin.api.Ranking;
import com.dorlavia.plugin.api.Stats;
import com.dorlavia.plugin.api.Storage;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;
import com.dorlavia.plugin.view.PNWView;

import java.io.IOException;
import java.util.HashMap;

public class Plugin {
    static final String TAG = "DorlaViaPlugin";

    /**
     * Package-private so other classes in the package can read it. setHelpDeskOptional adds
     * entries, a repeated key replaces the earlier value, and openHelpDesk hands over the whole
     * map.
     */
    static HashMap<String, String> _optional = new HashMap<String, String>();
    private static Activity _activity;
    private static String _appID;
    private static int _appVersion;
    /**
     * Stays "auto" until setLanguage replaces it.
     */
    private static String _language = "auto";
    private static OnSendMessageListener _listener;
    private static String _name = "unknown";
    private static String _secretKey;
    private static String _serviceKey;
    /**
     * Set only through setUniqueUserID, since setInit does not fill it, and CheckInit fails while
     * it is null.
     */
    private static String _uuid;

    /**
     * Requires five fields to be non-null. Version, language and name are not checked, so a
     * version of 0 still passes.
     */
    static final boolean CheckInit() {
        return _activity != null && _uuid != null && _appID != null && _serviceKey != null && _secretKey != null;

    }

    public static void PostboxItemSend(String itemCode, int itemCount, int expireDay) {
        // The same guard as in the other forwarders. When it fails, the call is only logged, with
        // no callback or exception.
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        // Postbox.itemSend takes the message before the expiry days; null sends no message.
        Postbox.itemSend(itemCode, itemCount, null, expireDay);
    }

    public static void accessEvent() {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Access.event();
    }

    public static void coupon(String code) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        // The one-argument form always sends testMode false.
        Coupon.use(code, false);
    }

    public static void coupon(String code, boolean testMode) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Coupon.use(code, testMode);
    }

    public static void forumThread(int threadID) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        // A null topic name is passed when only a thread ID is given.
        Forum.thread(null, threadID);
    }

    public static void forumThread(String topicName, int threadID) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Forum.thread(topicName, threadID);
    }

    public static Activity getActivity() {
        return _activity;
    }

    public static String getAppID() {
        return _appID;
    }

    public static int getAppVersion() {
        return _appVersion;
    }

    public static String getLanguage() {
        return _language;
    }

    public static String getSecretKey() {
        return _secretKey;
    }

    public static String getServiceKey() {
        return _serviceKey;
    }

    public static String getUniquUserID() {
        return _uuid;
    }

    public static String getUserName() {
        return _name;
    }

    public static void iapAndroid(String productID, String purchase, String signature, String currencyCode, double price) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        // Defaults testMode to false.
        InAppPurchase.android(productID, purchase, signature, currencyCode, price, false);
    }

    public static void iapAndroid(String productID, String purchase, String signature, String currencyCode, double price, boolean testMode) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        InAppPurchase.android(productID, purchase, signature, currencyCode, price, testMode);
    }

    public static void iapAndroidOneStoreKR(String productID, String purchaseID, String receipt, String currencyCode, double price, boolean testMode) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        // Sends false for the sandbox argument. InAppPurchase.androidOneStoreKR takes sandbox
        // before testMode.
        InAppPurchase.androidOneStoreKR(productID, purchaseID, receipt, currencyCode, price, false, testMode);
    }

    public static void iapAndroidOneStoreKR(String productID, String purchaseID, String receipt, String currencyCode, double price, boolean testMode, boolean sandbox) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        // The wrapper's parameter order is testMode, sandbox, but the call swaps them to match the
        // callee's order, sandbox then testMode.
        InAppPurchase.androidOneStoreKR(productID, purchaseID, receipt, currencyCode, price, sandbox, testMode);
    }

    public static void openBanner() {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        // The guard runs on the calling thread. runOnUiThread runs the view work at once when
        // already on the UI thread and posts it otherwise.
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                // Each call builds a new PNWView, so the isShowing check covers only this fresh
                // instance, not views opened earlier.
                PNWView web = new PNWView(Plugin._activity);
                web.banner();
                if (!web.isShowing()) web.show();
            }
        });
    }

    public static void openForum() {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                PNWView web = new PNWView(Plugin._activity);
                web.forum();
                if (!web.isShowing()) web.show();
            }
        });
    }

    /**
     * topicName is final so the anonymous Runnable can capture it.
     */
    public static void openForumView(final String topicName) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                PNWView web = new PNWView(Plugin._activity);
                web.forumView(topicName);
                if (!web.isShowing()) web.show();
            }
        });
    }

    public static void openHelpDesk() {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                PNWView web = new PNWView(Plugin._activity);
                // Passes the shared map itself, so entries added later through setHelpDeskOptional
                // are also in that map.
                web.helpDesk(Plugin._optional);
                if (!web.isShowing()) web.show();
            }
        });
    }

    public static void postbox() {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Postbox.item();
    }

    public static void postboxClear() {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Postbox.clear();
    }

    public static void postboxItemSend(String itemCode, int itemCount, int expireDay, String message) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Postbox.itemSend(itemCode, itemCount, message, expireDay);
    }

    public static void postboxItemSendFriend(String friendUUID, String itemCode, int itemCount, int expireDay) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        // A null message is sent when none is given, as in the five-argument overload's callee
        // order, with the message before expireDay.
        Postbox.itemFriendSend(friendUUID, itemCode, itemCount, null, expireDay);
    }

    public static void postboxItemSendFriend(String friendUUID, String itemCode, int itemCount, int expireDay, String message) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Postbox.itemFriendSend(friendUUID, itemCode, itemCount, message, expireDay);
    }

    public static void postboxItemUse(String uid) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Postbox.itemUse(uid);
    }

    public static void postboxSubscriptionCancel(String productUid) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Postbox.subscriptionCancel(productUid);
    }

    public static void postboxSubscriptionRegister(String productUid) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        // Without an explicit offset this sends the device time zone's offset from UTC.
        Postbox.subscriptionRegister(productUid, Utils.timeOffset());
    }

    public static void postboxSubscriptionRegister(String productUid, long offset) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        // The caller's offset is passed unchanged.
        Postbox.subscriptionRegister(productUid, offset);
    }

    public static void rankingList(String topicName, int count) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Ranking.list(topicName, count);
    }

    public static void rankingList(String topicName, int season, int count) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Ranking.list(topicName, season, count);
    }

    public static void rankingPersonal(String topicName) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Ranking.personal(topicName);
    }

    public static void rankingPersonal(String topicName, int season) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Ranking.personal(topicName, season);
    }

    public static void rankingRecord(String topicName, long score, String playerData) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Ranking.record(topicName, score, playerData);
    }

    public static void rankingSeason(String topicName) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Ranking.season(topicName);
    }

    /**
     * No init or network check. When no listener is registered, the event is dropped without a
     * log.
     */
    public static void sendMessage(String target, String event, String arguments) {
        if (_listener != null) {
            _listener.onSendMessage(target, event, arguments);
        }
    }

    public static void setAppID(String newID) {
        _appID = newID;
    }

    public static void setAppVersion(String version) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text, for example
        // "1.2". A stored 0 makes setInit take the version from meta-data.
        _appVersion = Integer.parseInt(version);
    }

    public static void setHelpDeskOptional(String key, String value) {
        // Options set before initialization or while offline are logged and discarded, not queued.
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        _optional.put(key, value);
    }

    public static void setInit(Activity activity) {
        // Only the first Activity is kept, and later calls reuse it. If the first call passes
        // null, the next line throws NullPointerException, which the catch does not handle, but
        // the finally block still runs.
        if (_activity == null) _activity =  activity;
        try {
            // Metadata is read only when one of the three keys is missing. It then fills only the
            // fields that setters left unset; absent entries stay null, or 0 for the version.
            if (_appID == null || _secretKey == null || _serviceKey == null) {
                // Without GET_META_DATA info.metaData is null.
                ApplicationInfo info = _activity.getPackageManager().getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                if (metaData != null) {
                    if (_appID == null) _appID = metaData.getString("dorlavia_id");
                    // Bundle.getInt returns 0 when the key is absent, so a missing entry leaves
                    // the version at 0.
                    if (_appVersion == 0) _appVersion = metaData.getInt("dorlavia_app_version");
                    if (_serviceKey == null) _serviceKey = metaData.getString("dorlavia_service_key");
                    if (_secretKey == null) _secretKey = metaData.getString("dorlavia_secret_key");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package name can throw only this checked exception. It is
            // printed, and the fields keep their current values.
            e.printStackTrace();
        } finally {
            // In finally so the "in" event is sent even when the meta-data lookup fails.
            stats("in");
        }
    }

    public static void setLanguage(String mode) {
        _language = mode;
    }

    public static void setOnSendMessage(OnSendMessageListener callback) {
        _listener = callback;
    }

    public static void setSecretKey(String newKey) {
        _secretKey = newKey;
    }

    public static void setServiceKey(String newKey) {
        _serviceKey = newKey;
    }

    public static void setUniqueUserID(String newGUID) {
        _uuid = newGUID;
    }

    public static void setUserName(String newName) {
        _name = newName;
    }

    /**
     * AsyncTask.execute runs the work off the main thread, where getAdvertisingIdInfo is not
     * allowed to run. The context used is _activity as read at run time. There is no CheckInit, so
     * this can run before the keys or user ID are set.
     */
    public static void stats(final String state) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_activity);
                    String advertisingId = null;
                    if (adInfo != null) advertisingId = adInfo.getId();
                    // Connects only when an advertising ID is available. The listed exceptions are
                    // swallowed, so a device without Play services sends nothing and reports
                    // nothing.
                    if (advertisingId != null) Stats.connect(advertisingId, state);

                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ignored) {
                }

            }
        });
    }

    public static void statsAccess() {
        // Same event that setInit sends from its finally block, so calling both sends "in" twice.
        stats("in");
    }

    public static void statsExit() {
        stats("out");
    }

    public static void storageLoad(String key) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Storage.load(key);
    }

    /**
     * privateMode is a boxed Boolean and is passed to Storage.save as is, including null.
     */
    public static void storageSave(String key, String value, Boolean privateMode) {
        if (!CheckInit() || !Utils.isNetworkState(_activity)) {
            Log.e(TAG, "Check your initialization settings or internet state");
            return;
        }
        Storage.save(key, value, privateMode);
    }
}
