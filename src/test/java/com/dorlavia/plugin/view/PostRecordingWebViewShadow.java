package com.dorlavia.plugin.view;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow records no postUrl; this one keeps the last URL and body. */
@Implements(WebView.class)
public class PostRecordingWebViewShadow extends ShadowWebView {
    public String lastPostUrl;
    public byte[] lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        lastPostData = postData;
    }
}
