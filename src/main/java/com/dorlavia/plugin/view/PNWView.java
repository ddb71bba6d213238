/*
 * Shows a dialog that holds a fixed-size web view with a logo and close button above it, placed
 * over the activity. The constructor runs three steps in order: _layout sets the window flags and
 * computes viewWidth and viewHeight, _loadImage starts fetching the logo and close images, and
 * _webView configures the web view and sizes its frame from those two values. banner, forum,
 * forumView and helpDesk each call _url to rebuild the shared form body, append a service value,
 * and POST it to a bridge endpoint. ImageLoader delivers results on the UI thread to onImageLoaded
 * or onImageFailedToLoad, which route them by position to _loadLogo or _loadCloseButton.
 */
package com.dorlavia.plugin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.R;
import com.dorlavia.plugin.common.ImageLoader;
import com.dorlavia.plugin.common.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class PNWView extends Dialog implements ImageLoader.Listener {
	ImageLoader _imageLoader;
	Activity    _activity;
	WebView     _webView;
	View        _view;
	int         viewWidth, viewHeight;
	int         screenWidth, screenHeight;
	/**
	 * Holds the form body of the latest request; every public request method starts by calling
	 * _url, which clears it and refills it before anything else is appended.
	 */
	StringBuilder _pageURL = new StringBuilder();

	public PNWView(Activity activity) {
		super(activity);

		_activity = activity;
		// _webView reads viewWidth and viewHeight, so _layout must run before it.
		_layout ();
		_loadImage();
		_webView();
	}

	/**
	 * Layout 구성
	 *
	 * 전체 웹뷰창 크기 구하기
	 */
	private void _layout() {
		LinearLayout layout           = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater    = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because a root is passed, inflate attaches the layout to it and returns that root, so
		// _view is the LinearLayout itself.
		_view = inflater.inflate(R.layout.pnwebview, layout);
		layout.setLayoutParams(params);

		// 뷰 설정
		layout.setBackgroundColor(Color.TRANSPARENT);

		Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touches outside this window's bounds go to the windows behind it instead of being
		// consumed.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		// full screen
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// activity와 같은 system UI visibility 적용
		window.getDecorView().setSystemUiVisibility(_activity.getWindow().getDecorView().getWindowSystemUiVisibility());
		// The window ends up touchable: NOT_TOUCHABLE is set above and cleared here, after the
		// activity's system UI visibility has been copied.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		Point size = Utils.screenSize(_activity);
		window.setLayout(size.x, size.y);

		// view size
		if (size.x > size.y) {
			viewWidth  = (int) (Utils.isTablet(_activity) ? Math.ceil(size.x * .6) : Math.ceil(size.x * .8));
			viewHeight = viewWidth / 2;
		}
		else {
			viewWidth  = (int) Math.ceil(Utils.isTablet(_activity) ? size.x * .6 : size.x * .9);
			// Portrait phone at 1080x1920: viewWidth = ceil(972) = 972 and viewHeight = ceil(1536)
			// = 1536.
			viewHeight = (int) (Utils.isTablet(_activity) ? Math.ceil(size.y * .6) : Math.ceil(size.y * .8));
		}

		int posX = (size.x - viewWidth) / 2;
		// The view is centered with an extra 50 dp counted into its height; for the landscape
		// example posX = (1920-1536)/2 = 192.
		int posY = (size.y - (viewHeight + Utils.dpToPixel(_activity, 50))) / 2;
		_view.setX(posX);
		_view.setY(posY);

		// The content wraps its size and its position comes only from the setX/setY values above.
		setContentView(_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 닫기 버튼 생성
	 */
	private void _loadCloseButton(Bitmap bitmap) {
		ImageButton button = findViewById(R.id.pn_btn_close);

		// 초기 이미지 설정
		if (bitmap != null) {
			button.setImageBitmap(bitmap);
		}

		// Placed 10 dp down with a fixed height of 30 dp, pinned to the top-right corner of its
		// RelativeLayout parent.
		button.setY(Utils.dpToPixel(_activity, 10));
		button.setAdjustViewBounds(true);
		RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
		btnParams.height = Utils.dpToPixel(_activity, 30);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		button.setLayoutParams(btnParams);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this dialog.
				dismiss();
			}
		});
	}

	/**
	 * 이미지 비동기 로더 설정 및 호출
	 */
	private void _loadImage() {
		// Two threads let the logo and close downloads run at the same time; this dialog is the
		// listener for both.
		_imageLoader = new ImageLoader(_activity, 2, this);
		// The position strings "logo" and "close" must match the ones checked in onImageLoaded and
		// onImageFailedToLoad.
		_imageLoader.load("logo", "https://img.webportal.example/webview/" + Plugin.getAppID() + "/logo");
		_imageLoader.load("close", "https://img.webportal.example/webview/" + Plugin.getAppID() + "/close");
		// Both downloads are queued; shutting down lets them finish and then ends the two threads.
		_imageLoader.shutdown();
	}

	/**
	 * 상단 로고 생성
	 */
	private void _loadLogo(Bitmap bitmap) {
		ImageView img = findViewById(R.id.pn_img_logo);

		// 로고 설정
		if (bitmap != null) img.setImageBitmap(bitmap);

		// Same vertical offset and height as the close button, so the two line up.
		img.setY(Utils.dpToPixel(_activity, 10));
		img.setAdjustViewBounds(true);
		ViewGroup.LayoutParams params = img.getLayoutParams();
		params.height = Utils.dpToPixel(_activity, 30);

		img.setVisibility(View.VISIBLE);
		img.setLayoutParams(params);
	}

	/**
	 * call url 생성
	 */
	private void _url() {
		TelephonyManager telepMgr = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
		String timestamp = Utils.currentTimeStamp();
		// The digest is the plain concatenation app ID + service key + user ID + timestamp, with
		// no separators.
		String digest = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timestamp);
		// The hash sent to the server is Utils.Base64SHA256 of that digest, with the secret key as
		// the second argument.
		String authkey = Utils.Base64SHA256(digest, Plugin.getSecretKey());

		// Empties the builder so values from the previous request are not carried into this one.
		_pageURL.delete(0, _pageURL.length());
		try {
			// Every value is URL-encoded, so the body is application/x-www-form-urlencoded text
			// that postUrl can send as bytes.
			_pageURL.append(String.format("id=%s", URLEncoder.encode(Plugin.getAppID(), "UTF-8")));
			_pageURL.append(String.format("&uuid=%s", URLEncoder.encode(Plugin.getUniquUserID(), "UTF-8")));
			_pageURL.append(String.format("&nickname=%s", URLEncoder.encode(Plugin.getUserName(), "UTF-8")));
			_pageURL.append(String.format("&language=%s", URLEncoder.encode(Plugin.getLanguage(), "UTF-8")));
			_pageURL.append(String.format("&ts=%s", URLEncoder.encode(timestamp, "UTF-8")));
			_pageURL.append(String.format("&hash=%s", URLEncoder.encode(authkey, "UTF-8")));
			_pageURL.append(String.format("&version=%s", URLEncoder.encode(String.valueOf(Plugin.getAppVersion()), "UTF-8")));
			_pageURL.append(String.format("&platform=%s", URLEncoder.encode("AOS", "UTF-8")));
			_pageURL.append(String.format("&device_country=%s", URLEncoder.encode(telepMgr.getNetworkCountryIso(), "UTF-8")));
			_pageURL.append(String.format("&device_brand=%s", URLEncoder.encode(Build.BRAND, "UTF-8")));
			_pageURL.append(String.format("&device_model=%s", URLEncoder.encode(Build.MODEL, "UTF-8")));
			_pageURL.append(String.format("&device_version=%s", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")));
			_pageURL.append(String.format("&device_version_sdk=%s", URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8")));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 웹뷰 생성 및 설정
	 */
	private void _webView() {
		ProgressBar progressbar = findViewById(R.id.pn_progressbar);
		progressbar.setVisibility(View.VISIBLE);

		FrameLayout               frame  = findViewById(R.id.pn_layout_webview_frame);
		// The web view frame takes exactly the size computed in _layout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewHeight);
		frame.setLayoutParams(params);

		_webView = findViewById(R.id.pn_webview);

		// WebSettings
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setAppCacheEnabled(true);
		// Pages are always loaded from the network rather than from the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Lets an HTTPS page load some HTTP subresources under the WebView's compatibility rules.
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		_webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		_webView.setScrollbarFadingEnabled(true);

		// The client is given the progress bar made visible above so it can control it while pages
		// load.
		_webView.setWebViewClient(new PNWViewClient(progressbar));
		_webView.setWebChromeClient(new PNWViewChromeClient(_activity));
	}

	/**
	 * 배너 리소스 로딩
	 */
	public void banner() {
		_url();
		// The service value is appended after _url, which has just rebuilt the common fields.
		_pageURL.append("&service=home");
		_webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://forum.webportal.example", Plugin.getAppID()), _pageURL.toString().getBytes());
	}

	/**
	 * 커뮤니티
	 */
	public void forum() {
		_url();
		_pageURL.append("&service=forum");
		_webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://forum.webportal.example", Plugin.getAppID()), _pageURL.toString().getBytes());
	}

	/**
	 * 커뮤니티 상세보기
	 */
	public void forumView(String url) {
		_url();
		_pageURL.append("&service=forum_view");
		try {
			// The target URL is encoded again as one form value, so its own ? and & characters
			// stay inside the url parameter.
			_pageURL.append(String.format("&url=%s", URLEncoder.encode(url, "UTF-8")));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		_webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://forum.webportal.example", Plugin.getAppID()), _pageURL.toString().getBytes());
	}

	/**
	 * 고객센터
	 */
	public void helpDesk(HashMap<String, String> extParams) {
		_url();
		_pageURL.append("&service=support");

		// Each entry adds two fields; {"order":"42"} adds &ext_keys[]=order&ext_order=42, and
		// entries follow HashMap iteration order.
		if (extParams != null) {
			for (String key : extParams.keySet()) {
				try {
					_pageURL.append(String.format("&ext_keys[]=%s", URLEncoder.encode(key, "UTF-8")));
					_pageURL.append(String.format("&ext_%s=%s", URLEncoder.encode(key, "UTF-8"),
														URLEncoder.encode(extParams.get(key), "UTF-8")));
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		// Unlike the other requests, this one is posted to the help host rather than the forum
		// host.
		_webView.postUrl(String.format("%s/%s/bridge/auth_v4", "https://help.webportal.example", Plugin.getAppID()), _pageURL.toString().getBytes());
	}

	@Override
	public void onImageFailedToLoad(String position) {
		// On failure the view is still shown, keeping whatever image the layout gives it by
		// default.
		if ("logo".equals(position)) {
			_loadLogo(null);
		}

		if ("close".equals(position)) {
			_loadCloseButton(null);
		}
	}

	@Override
	public void onImageLoaded(String position, Bitmap image) {
		// Runs on the UI thread because ImageLoader posts it through runOnUiThread, so the views
		// can be changed directly.
		if ("logo".equals(position)) {
			_loadLogo(image);
		}

		if ("close".equals(position)) {
			_loadCloseButton(image);
		}
	}
}
