/*
 * Hides the given progress bar each time the WebView finishes loading a page; this class never
 * makes the bar visible again.
 */
package com.dorlavia.plugin.view;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 웹뷰 클라이언트 (페이지 로딩이 끝나면 프로그레스바를 숨긴다)
 */
public class PNWViewClient extends WebViewClient {
	private ProgressBar progressBar;

	PNWViewClient(ProgressBar progressBar) { this.progressBar = progressBar; }

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		progressBar.setVisibility(View.GONE);
	}
}
