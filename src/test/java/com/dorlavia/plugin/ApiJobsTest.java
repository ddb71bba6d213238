/*
 * Drives each Plugin API call end to end against an ApiServer started once for the class. A
 * PluginHost sets up the game side for a user ID, and game.next() yields the next message the
 * plug-in sent as one "TARGET event arguments" string. The server keeps its state across tests, so
 * each test uses its own user ID to keep counts, postboxes and rankings apart. Failures are
 * checked by the server's text after "fail", and successes that carry JSON are parsed by value().
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/** Rows 1-17 of the jobs: each through Plugin, against the API stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    /**
     * Shared by every test; whatever one test stores stays there for the rest.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(ApiServer.SETTINGS);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Asserts the prefix, with the whole message shown on failure, then parses the rest as a JSON
     * object: "COUPON success {"code":"WELCOME"}" with prefix "COUPON success " gives
     * {"code":"WELCOME"}.
     */
    private static JSONObject value(String message, String prefix) throws Exception {
        assertTrue(message, message.startsWith(prefix));
        return new JSONObject(message.substring(prefix.length()));
    }

    @Test
    public void initAndExitReportTheAdvertisingIdToStats() throws Exception {
        PluginHost game = new PluginHost("stats-user");
        String adid = AdvertisingIdClient.getAdvertisingIdInfo(game.activity).getId();
        // Stats calls send no message to the game, so the test polls the server's connect log
        // instead of using game.next().
        Plugin.statsExit();
        List<Map<String, String>> connects = server.connects();
        // Other tests also add connects, so only this device's adid counts; the wait lasts up to
        // 10 seconds for the two entries.
        PluginHost.idleUntil(() -> connects.stream().filter(c -> adid.equals(c.get("adid"))).count() == 2, 10_000);
        // Expects the "in" entry first and the "out" entry from statsExit second, each with the OS
        // release and device model.
        assertEquals(List.of(
                Map.of("adid", adid, "state", "in", "os", Build.VERSION.RELEASE, "dm", Build.MODEL),
                Map.of("adid", adid, "state", "out", "os", Build.VERSION.RELEASE, "dm", Build.MODEL)),
            connects.stream().filter(c -> adid.equals(c.get("adid"))).toList());
        assertTrue(game.messages.isEmpty());
    }

    @Test
    public void accessEventCountsTheUsersEvents() throws Exception {
        PluginHost game = new PluginHost("access-user");
        Plugin.accessEvent();
        // The count is kept per user and grows by one per call: 1, then 2.
        assertEquals("ACCESS_EVENT success {\"count\":1}", game.next());
        Plugin.accessEvent();
        assertEquals("ACCESS_EVENT success {\"count\":2}", game.next());
    }

    @Test
    public void couponIsSignedByTheServerAndUsableOnce() throws Exception {
        PluginHost game = new PluginHost("coupon-user");
        Plugin.coupon("WELCOME");
        assertEquals("WELCOME", value(game.next(), "COUPON success ").getString("code"));
        Plugin.coupon("WELCOME", true);
        // A second use of the same code is refused with the code in the message.
        assertEquals("COUPON fail coupon already used: WELCOME", game.next());
    }

    @Test
    public void googlePurchaseFailsUnpaidAndSucceedsPaid() throws Exception {
        PluginHost game = new PluginHost("iap-user");
        Plugin.iapAndroid("gem_pack", "purchase-data", "signature", "USD", 1.99);
        assertEquals("IAP fail not paid: the billing stand-in holds no purchase", game.next());
        // The paid flag is server-wide, so the finally resets it to keep other purchase tests on
        // the unpaid path.
        server.setPaid(true);
        try {
            Plugin.iapAndroid("gem_pack", "purchase-data", "signature", "USD", 1.99, true);
            assertEquals("gem_pack", value(game.next(), "IAP success ").getString("product_id"));
        } finally {
            server.setPaid(false);
        }
    }

    @Test
    public void oneStorePurchaseFailsUnpaidAndSucceedsPaid() throws Exception {
        PluginHost game = new PluginHost("onestore-user");
        Plugin.iapAndroidOneStoreKR("gem_pack", "purchase-id", "receipt", "KRW", 1200, false);
        assertEquals("IAP fail not paid: the billing stand-in holds no purchase", game.next());
        server.setPaid(true);
        try {
            Plugin.iapAndroidOneStoreKR("gem_pack", "purchase-id", "receipt", "KRW", 1200, true, true);
            assertEquals("gem_pack", value(game.next(), "IAP success ").getString("product_id"));
        } finally {
            server.setPaid(false);
        }
    }

    @Test
    public void itemsSentToSelfAreListedInThePostbox() throws Exception {
        PluginHost game = new PluginHost("postbox-user");
        // Both send calls go to the caller's own postbox, and the listing returns them in the
        // order sent.
        Plugin.PostboxItemSend("gold", 100, 7);
        assertEquals("POSTBOX_ITEM_SEND success 0", game.next());
        Plugin.postboxItemSend("gem", 5, 3, "welcome back");
        assertEquals("POSTBOX_ITEM_SEND success 0", game.next());
        Plugin.postbox();
        JSONArray items = new JSONArray(game.next().substring("POSTBOX success ".length()));
        assertEquals(2, items.length());
        assertEquals("gold", items.getJSONObject(0).getString("item_code"));
        assertEquals(100, items.getJSONObject(0).getInt("item_count"));
        assertEquals("welcome back", items.getJSONObject(1).getString("item_message"));
    }

    @Test
    public void itemsSentToAFriendReachTheFriendsPostbox() throws Exception {
        PluginHost game = new PluginHost("sender-user");
        Plugin.postboxItemSendFriend("friend-user", "gold", 10, 7);
        assertEquals("POSTBOX_ITEM_FRIEND_SEND success 0", game.next());
        Plugin.postboxItemSendFriend("friend-user", "gem", 1, 7, "for you");
        assertEquals("POSTBOX_ITEM_FRIEND_SEND success 0", game.next());
        // Switching the user ID reads the friend's postbox; index 1 is the second send, carrying
        // its message and the sender.
        Plugin.setUniqueUserID("friend-user");
        Plugin.postbox();
        JSONArray items = new JSONArray(game.next().substring("POSTBOX success ".length()));
        assertEquals(2, items.length());
        assertEquals("sender-user", items.getJSONObject(1).getString("sender"));
        assertEquals("for you", items.getJSONObject(1).getString("item_message"));
    }

    @Test
    public void usedItemIsSignedAndLeavesThePostbox() throws Exception {
        PluginHost game = new PluginHost("use-user");
        Plugin.PostboxItemSend("potion", 3, 7);
        game.next();
        Plugin.postbox();
        // The uid of the first listed item identifies it for use.
        String uid = new JSONArray(game.next().substring("POSTBOX success ".length())).getJSONObject(0).get("uid").toString();
        Plugin.postboxItemUse(uid);
        assertEquals("potion", value(game.next(), "POSTBOX_ITEM_USE success ").getString("item_code"));
        Plugin.postboxItemUse(uid);
        // A used item is gone, so using it again fails with its uid.
        assertEquals("POSTBOX_ITEM_USE fail no such item: " + uid, game.next());
    }

    @Test
    public void clearEmptiesThePostbox() throws Exception {
        PluginHost game = new PluginHost("clear-user");
        Plugin.PostboxItemSend("gold", 1, 7);
        game.next();
        Plugin.postboxClear();
        assertEquals("POSTBOX_CLEAR success 0", game.next());
        Plugin.postbox();
        // After clearing, the list is an empty JSON array.
        assertEquals("POSTBOX success []", game.next());
    }

    @Test
    public void subscriptionsRegisterAndCancel() throws Exception {
        PluginHost game = new PluginHost("subscription-user");
        Plugin.postboxSubscriptionRegister("monthly");
        assertEquals("POSTBOX_SUBSCRIPTION_REGISTER success 0", game.next());
        Plugin.postboxSubscriptionRegister("weekly", 3600_000L);
        assertEquals("POSTBOX_SUBSCRIPTION_REGISTER success 0", game.next());
        Plugin.postboxSubscriptionCancel("monthly");
        assertEquals("POSTBOx_SUBSCRIPTION_CANCEL success 0", game.next());
        Plugin.postboxSubscriptionCancel("monthly");
        assertEquals("POSTBOx_SUBSCRIPTION_CANCEL fail no such subscription: monthly", game.next());
    }

    @Test
    public void rankingRecordsBestScoresAndListsThemInOrder() throws Exception {
        PluginHost game = new PluginHost("ranker-a");
        // Only the best score per user stays: 300 then 200 keeps 300.
        Plugin.rankingRecord("stage1", 300, "knight");
        assertEquals("RANKING_RECORD success 0", game.next());
        Plugin.rankingRecord("stage1", 200, "knight");
        game.next();
        Plugin.setUniqueUserID("ranker-b");
        Plugin.rankingRecord("stage1", 500, "mage");
        game.next();

        Plugin.rankingList("stage1", 10);
        JSONArray list = new JSONArray(game.next().substring("RANKING_LIST success ".length()));
        assertEquals(2, list.length());
        // The list runs from high to low: ranker-b's 500 first, ranker-a's 300 second.
        assertEquals("ranker-b", list.getJSONObject(0).getString("uuid"));
        assertEquals(300, list.getJSONObject(1).getLong("score"));
        assertEquals("player ranker-a", list.getJSONObject(1).getString("nickname"));
        Plugin.rankingList("stage1", 1, 1);
        // With the arguments 1 and 1, the list holds a single entry.
        assertEquals(1, new JSONArray(game.next().substring("RANKING_LIST success ".length())).length());
    }

    @Test
    public void rankingPersonalAndSeason() throws Exception {
        PluginHost game = new PluginHost("personal-user");
        Plugin.rankingPersonal("stage2");
        // Before any record on stage2 the user is not ranked; after the record of 42 it is rank 1
        // with its player data.
        assertEquals("RANKING_PERSONAL fail not ranked on stage2", game.next());
        Plugin.rankingRecord("stage2", 42, "archer");
        game.next();
        Plugin.rankingPersonal("stage2");
        assertEquals("RANKING_PERSONAL success {\"rank\":1,\"score\":42,\"player_data\":\"archer\"}", game.next());
        Plugin.rankingPersonal("stage2", 1);
        assertEquals(42, value(game.next(), "RANKING_PERSONAL success ").getLong("score"));
        Plugin.rankingSeason("stage2");
        assertEquals("RANKING_SEASON success {\"season\":1}", game.next());
    }

    @Test
    public void storageSavesAndLoadsSigned() throws Exception {
        PluginHost game = new PluginHost("storage-user");
        Plugin.storageLoad("slot1");
        assertEquals("STORAGE_LOAD fail nothing saved under slot1", game.next());
        Plugin.storageSave("slot1", "{\"level\":3}", false);
        assertEquals("STORAGE_SAVE success 0", game.next());
        Plugin.storageLoad("slot1");
        // The saved text comes back unchanged in svalue.
        assertEquals("{\"level\":3}", value(game.next(), "STORAGE_LOAD success ").getString("svalue"));
    }

    @Test
    public void forumThreadIsFoundWithOrWithoutTopic() throws Exception {
        PluginHost game = new PluginHost("forum-user");
        Plugin.forumThread(1);
        assertEquals("Welcome to the forum", value(game.next(), "FORUM_THREAD success ").getString("title"));
        // Thread 2 is found under topic "update" but fails under "notice", so the topic takes part
        // in the lookup.
        Plugin.forumThread("update", 2);
        assertEquals("update", value(game.next(), "FORUM_THREAD success ").getString("topic"));
        Plugin.forumThread("notice", 2);
        assertEquals("FORUM_THREAD fail no such thread: 2", game.next());
    }

    @Test
    public void nothingIsSentBeforeInitOrOffline() throws Exception {
        PluginHost game = new PluginHost("gated-user");
        // A null user ID and then a device with no active network both must keep accessEvent from
        // sending.
        Plugin.setUniqueUserID(null);
        Plugin.accessEvent();
        Plugin.setUniqueUserID("gated-user");
        ConnectivityManager connectivity = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Plugin.accessEvent();
        // The condition never holds, so this just idles for 500 ms, letting any queued reply
        // arrive before the check that none did.
        PluginHost.idleUntil(() -> false, 500);
        assertTrue(game.messages.isEmpty());
    }

    @Test
    public void setInitReadsTheKeysFromTheManifestMetaData() throws Exception {
        PluginHost game = new PluginHost("meta-user");
        Bundle metaData = new Bundle();
        metaData.putString("dorlavia_id", PluginHost.APP_ID);
        metaData.putString("dorlavia_service_key", PluginHost.SERVICE_KEY);
        metaData.putString("dorlavia_secret_key", PluginHost.SECRET_KEY);
        shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName())
            .applicationInfo.metaData = metaData;
        // Clearing the app ID makes setInit take all three keys from the meta-data; a successful
        // accessEvent shows they were read.
        Plugin.setAppID(null);
        Plugin.setInit(game.activity);
        Plugin.accessEvent();
        assertEquals("ACCESS_EVENT success {\"count\":1}", game.next());
    }

    @Test
    public void aWrongSecretKeyIsRefusedWithTheServersMessage() throws Exception {
        PluginHost game = new PluginHost("wrong-key-user");
        // Only the secret changes, so the server rejects the request's hash and its message comes
        // back after "fail".
        Plugin.setSecretKey("not-the-secret");
        Plugin.rankingSeason("stage1");
        assertEquals("RANKING_SEASON fail hash mismatch", game.next());
    }
}
