package com.dorlavia.plugin.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.PluginHost;
import com.dorlavia.plugin.R;
import com.dorlavia.plugin.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** Rows 18-22 of the jobs: the web screens that Plugin opens, and their parts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebViewShadow.class)
public class ScreensTest {
    private PluginHost game;

    @Before
    public void setUp() throws Exception {
        game = new PluginHost("screen-user");
    }

    private PNWView dialog() {
        shadowOf(getMainLooper()).idle();
        PNWView dialog = (PNWView) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private WebView webView() {
        return dialog().findViewById(R.id.pn_webview);
    }

    /** The decoded pairs of the form that the dialog's WebView posted to url; its hash checked. */
    private List<String> posted(String url) {
        PostRecordingWebViewShadow web = Shadow.extract(webView());
        assertEquals(url, web.lastPostUrl);
        List<String> pairs = new ArrayList<>();
        String ts = null;
        String hash = null;
        for (String pair : new String(web.lastPostData, StandardCharsets.US_ASCII).split("&")) {
            pairs.add(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            if (pair.startsWith("ts=")) ts = pair.substring(3);
            if (pair.startsWith("hash=")) hash = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        assertEquals(Utils.Base64SHA256(PluginHost.APP_ID + PluginHost.SERVICE_KEY + "screen-user" + ts, PluginHost.SECRET_KEY), hash);
        assertTrue(pairs.toString(), pairs.containsAll(List.of("id=demo-app", "uuid=screen-user",
            "nickname=player screen-user", "language=auto", "platform=AOS")));
        return pairs;
    }

    @Test
    public void bannerPostsTheSignedFormForHome() {
        Plugin.openBanner();
        assertTrue(posted("https://forum.webportal.example/demo-app/bridge/auth_v4").contains("service=home"));
    }

    @Test
    public void forumOpensTheDialogWithItsViewsAndPostsForForum() {
        Plugin.openForum();
        PNWView dialog = dialog();
        assertNotNull((ImageView) dialog.findViewById(R.id.pn_img_logo));
        assertNotNull((ImageButton) dialog.findViewById(R.id.pn_btn_close));
        assertNotNull((FrameLayout) dialog.findViewById(R.id.pn_layout_webview_frame));
        assertNotNull((ProgressBar) dialog.findViewById(R.id.pn_progressbar));
        assertTrue(posted("https://forum.webportal.example/demo-app/bridge/auth_v4").contains("service=forum"));
    }

    @Test
    public void forumViewPostsTheTopicUrlWhole() {
        Plugin.openForumView("https://forum.webportal.example/t/7?page=2&sort=new");
        List<String> pairs = posted("https://forum.webportal.example/demo-app/bridge/auth_v4");
        assertTrue(pairs.contains("service=forum_view"));
        assertTrue(pairs.contains("url=https://forum.webportal.example/t/7?page=2&sort=new"));
    }

    @Test
    public void helpDeskPostsItsOptionalPairs() {
        Plugin.setHelpDeskOptional("server", "asia");
        Plugin.setHelpDeskOptional("level", "12");
        Plugin.openHelpDesk();
        List<String> pairs = posted("https://help.webportal.example/demo-app/bridge/auth_v4");
        assertTrue(pairs.toString(), pairs.containsAll(List.of("service=support",
            "ext_keys[]=server", "ext_server=asia", "ext_keys[]=level", "ext_level=12")));
    }

    @Test
    public void imagesFallBackToTheLayoutsAndCloseDismisses() throws Exception {
        Plugin.openForum();
        PNWView dialog = dialog();
        ImageButton close = dialog.findViewById(R.id.pn_btn_close);
        ImageView logo = dialog.findViewById(R.id.pn_img_logo);
        PluginHost.idleUntil(() -> close.getVisibility() == View.VISIBLE && logo.getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(R.drawable.img_dorlavia_close, shadowOf(close.getDrawable()).getCreatedFromResId());
        Point screen = Utils.screenSize(game.activity);
        View root = dialog.getWindow().getDecorView();
        root.measure(MeasureSpec.makeMeasureSpec(screen.x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(screen.y, MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.x, screen.y);
        for (View image : List.of(logo, close)) {
            View strip = (View) image.getParent();
            assertTrue(image.getHeight() > 0 && image.getY() >= 0);
            assertTrue(image.getY() + image.getHeight() + " > " + strip.getHeight(), image.getY() + image.getHeight() <= strip.getHeight());
        }
        close.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void imagesComeFromTheImageHost() throws Exception {
        ApiServer server = ApiServer.start(ApiServer.SETTINGS);
        try {
            Plugin.openForum();
            PNWView dialog = dialog();
            ImageView logo = dialog.findViewById(R.id.pn_img_logo);
            ImageButton close = dialog.findViewById(R.id.pn_btn_close);
            PluginHost.idleUntil(() -> logo.getDrawable() instanceof BitmapDrawable && close.getDrawable() instanceof BitmapDrawable, 10_000);
            assertEquals(240, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
            assertEquals(128, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop();
        }
    }

    @Test
    public void progressBarHidesWhenThePageHasFinished() {
        Plugin.openForum();
        WebView web = webView();
        ProgressBar progress = dialog().findViewById(R.id.pn_progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://forum.webportal.example/");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void pageAlertConfirmsAndConfirmCanBeCancelled() {
        Plugin.openForum();
        WebView web = webView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Boolean> confirmed = new ArrayList<>();
        chrome.onJsAlert(web, "https://forum.webportal.example/", "saved", new JsResult(r -> confirmed.add(r.getResult())));
        click(DialogInterface.BUTTON_POSITIVE);
        JsResult leave = new JsResult(r -> confirmed.add(r.getResult()));
        chrome.onJsConfirm(web, "https://forum.webportal.example/", "leave?", leave);
        assertEquals("leave?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(true), confirmed);
        assertTrue(shadowOf(leave).wasCancelled());
        JsResult back = new JsResult(r -> confirmed.add(r.getResult()));
        chrome.onJsConfirm(web, "https://forum.webportal.example/", "stay?", back);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(back).wasCancelled());
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void fileChooserHandsThePickedFileOrNullToThePage() throws Exception {
        Plugin.openForum();
        WebView web = webView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        File picked = File.createTempFile("upload", ".png");
        Uri[][] received = new Uri[1][];

        pick(chrome, web, uris -> received[0] = uris, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertArrayEquals(new Uri[]{Uri.fromFile(picked)}, received[0]);

        pick(chrome, web, uris -> received[0] = uris, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        Uri content = Uri.parse("content://downloads.example/upload/7");
        shadowOf(game.activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        pick(chrome, web, uris -> received[0] = uris, Activity.RESULT_OK, new Intent().setData(content));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(received[0][0].getPath()).toPath()));
    }

    /** A page's file input: the chooser activity starts, offers the page's intent, gets a result. */
    private void pick(WebChromeClient chrome, WebView web, ValueCallback<Uri[]> callback, int resultCode, Intent result) {
        assertTrue(chrome.onShowFileChooser(web, callback, new Params()));
        Intent started = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(PNWViewFileChooser.class.getName(), started.getComponent().getClassName());
        PNWViewFileChooser chooser = Robolectric.buildActivity(PNWViewFileChooser.class, started).setup().get();
        ShadowActivity.IntentForResult offered = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, offered.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) offered.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(chooser).receiveResult(offered.intent, resultCode, result);
        assertTrue(chooser.isFinishing());
    }

    private static final class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
