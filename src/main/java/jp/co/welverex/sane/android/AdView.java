/*
 * Hosts the ad in a LinearLayout holding one WebView and owns the AdManager that fills it. The
 * code constructor takes the ad ID from the manifest and leaves starting to the caller; the XML
 * constructor reads ID, template URL and background color from attributes and starts loading
 * whenever the window becomes visible. Links from the ad never navigate the WebView: they open
 * through ACTION_VIEW intents, and a click-count URL received through the custom scheme is
 * requested in the background just before the next link opens. destroy releases both the main
 * WebView and any pop-up WebView.
 */
package jp.co.welverex.sane.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * WingIt!のタグ（override class）
 */
@SuppressLint("ParserError")
public class AdView extends LinearLayout {
	private Activity activity;
	private WebView webView;
	/**
	 * Pop-up WebView given to pages that open new windows; at most one is kept, and it is
	 * destroyed before a replacement is made.
	 */
	WebView handlingWebView;
	private final DisplayMetrics displayMetrics = new DisplayMetrics();
	private AdManager adManager;
	private boolean setFromXML = false;
	private String idStr;
	private String templateUrl;
	/**
	 * Fully transparent by default, and read only when a WebView is created.
	 */
	private int backgroundColor = Color.parseColor("#00000000");
	/**
	 * Set by a clickURL message and consumed by the next loadUrl call.
	 */
	private String clickCountUrl = null;


	public AdView(Context context) throws Exception {
		super(context);
		// The context must be an Activity, or this cast fails.
		this.activity = (Activity) context;
		setFromXML = false;
		// setFromXML is false here, so visibility changes never start loading; the caller must
		// call loadAd through getAdManager.
		adManager = new AdManager(activity, this);	/* 広告リクエストを行うオブジェクト */
		layoutViews();
	}

	public AdView(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);
		this.activity = (Activity) context;
		setFromXML = true;
		// Attributes are read first because the AdManager constructor needs idStr and templateUrl.
		initAttribute(attrs);
		adManager = new AdManager(activity, this, idStr, templateUrl);
		layoutViews();
	}

	/**
	 * WebChromeClient を生成します。
	 * @return onCreateWindow メソッドでリンクを処理する WebChromeClient
	 */
	private WebChromeClient createWebChromeClient() {
		return new WebChromeClient() {
			@Override
			public boolean onCreateWindow(
					WebView view,
					boolean isDialog,
					boolean isUserGesture,
					Message resultMsg
					)
			{
				if (null != handlingWebView) {
					destroyHandlingWebView();
				}

				handlingWebView = new WebView (activity);
				// Any navigation in the pop-up is sent to loadUrl, so the linked page opens in an
				// external app rather than in the pop-up.
				handlingWebView.setWebViewClient (new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView wv, String url) {
						loadUrl(url);
						
						// handled
						return true;
					}
				});

				((WebView.WebViewTransport)resultMsg.obj).setWebView(handlingWebView);
				// The transport message must be dispatched for the page's window-open request to
				// complete.
				resultMsg.sendToTarget();
				return true;
			}
		};
	}

	private WebView createWebView() {
		WebView overridedWebView = new WebView(activity);
		WebSettings webSettings = overridedWebView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		
		// Called through reflection so the code still runs where the method is absent; any failure
		// leaves the setting at its default.
		try {
			Method method = webSettings.getClass().getMethod("setDomStorageEnabled", boolean.class);
			method.invoke(webSettings, true);
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
		
		try {
			Method method = webSettings.getClass().getMethod("setDatabaseEnabled", boolean.class);
			method.invoke(webSettings, true);
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}

		// Multi Window
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Both settings are needed for script-opened windows to reach onCreateWindow in the chrome
		// client.
		webSettings.setSupportMultipleWindows(true);

		webSettings.setCacheMode(WebSettings.LOAD_NORMAL);

		overridedWebView.setVerticalScrollBarEnabled(false);
		overridedWebView.setVerticalFadingEdgeEnabled(false);
		overridedWebView.setHorizontalScrollBarEnabled(false);
		overridedWebView.setHorizontalFadingEdgeEnabled(false);
		overridedWebView.setBackgroundColor(backgroundColor);

		// setLayerType exists only from API level 11; when found, software rendering is selected,
		// otherwise the default stays.
		Method setLayerType = null;
		try {
			setLayerType = overridedWebView.getClass().getMethod("setLayerType",  new Class[]{ int.class, Paint.class });
		} catch (SecurityException e1) {
		} catch (NoSuchMethodException e1) {
		}
		if (setLayerType != null) {
			try {
				setLayerType.invoke(overridedWebView, new Object[]{ View.LAYER_TYPE_SOFTWARE, null });
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}

		overridedWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		overridedWebView.setHorizontalScrollbarOverlay(true);
		overridedWebView.setVerticalScrollbarOverlay(true);

		overridedWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming only move events stops the ad from scrolling or being dragged while
				// taps still reach the page.
				boolean consumed = (MotionEvent.ACTION_MOVE == event.getAction());
				return consumed;
			}
		});

		overridedWebView.setWebChromeClient(createWebChromeClient());
		overridedWebView.setWebViewClient(createWebViewClient());

		return overridedWebView;
	}

	/**
	 * WebViewClient を生成します。
	 * @return リンク処理用の WebViewClient を指定したWebViewClient
	 */
	private WebViewClient createWebViewClient() {
		return new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				final String scheme = "sane://";

				// The text is split at the first question mark: "redirect?target" gives path
				// "redirect" and query "target"; a redirect without a query and any other path are
				// ignored.
				if (url.startsWith(scheme)) {
					
					String pathAndQuery = url.substring(scheme.length());
					String[] splited = pathAndQuery.split("\\?", 2);
					String path = splited[0];
					String query = (2 == splited.length) ? splited[1] : null;
					
					String redirect = "redirect";
					String clickURL = "clickURL";

					/* Landing - "redirect"の場合 */
					if (redirect.equals(path) && null != query) {
						loadUrl(query);
					/* Reporting for ClickedURL - "clickURL"の場合 */
					} else if(clickURL.equals(path)) {
						/* 次のリンク遷移時に送信するクリック計測用URLを保持 */
						clickCountUrl = query;
					}
				} else {
					loadUrl(url);
				}

				// Returning true for every URL keeps the WebView itself from navigating away from
				// the ad page.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				try {
					// A load error triggers another startLoadAd, which picks a full or script-only
					// reload by its own rules.
					adManager.startLoadAd();
				} catch (Exception e) {
					Log.e("Wingit SDK", "Failure:onReceivedError:adManager.startLoadAd()");
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		};
	}

	private void destroyHandlingWebView() {
		if (null != handlingWebView) {
			handlingWebView.stopLoading();
			// Clients and the touch listener are unhooked before the view is destroyed.
			handlingWebView.setWebViewClient (null);
			handlingWebView.setWebChromeClient (null);
			handlingWebView.setOnTouchListener(null);
			handlingWebView.destroy();
			handlingWebView = null;
		}
	}

	/**
	 * XMLから受け取った値をフィールドに格納します。
	 * @param attr XMLから受け取ったAttributeSetオブジェクト
	 */
	private void initAttribute(AttributeSet attr) {
		idStr = null;
		templateUrl = null;

		// Attributes are read with no namespace; an unparseable color is ignored and the
		// transparent default stays.
		String colorStr = attr.getAttributeValue(null, "backgroundColor");
		if(colorStr != null) {
			try {
				backgroundColor = Color.parseColor(colorStr);
			} catch (IllegalArgumentException e) {
				// nop
			}
		}
		
		idStr = attr.getAttributeValue(null, Resources.string.ad_id_name);
		templateUrl = attr.getAttributeValue(null, Resources.string.template_url);
	}

	/**
	 * リンク先を外部アプリで開きます。クリック計測用URLがあれば送信します。
	 * @param url 読み込むリンク先のURL
	 */
	private void loadUrl(String url)
	{
		// The field is copied and cleared before the activity starts, so each click-count URL is
		// requested at most once, with the link that follows it.
		final String clickCountUrl = this.clickCountUrl;
		if (null != clickCountUrl) {
			requestClickCountUrl(clickCountUrl);
			this.clickCountUrl = null;
		}

		// The target opens in whichever app handles ACTION_VIEW for it, not inside the WebView.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity (i);
	}
	
	private void requestClickCountUrl(final String url)
	{
		// Network I/O runs on a background thread, off the UI thread; the response is ignored, and
		// a malformed URI or I/O error just ends the task.
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				URI location;
				try {
					location = new URI(url);
				} catch (URISyntaxException e) {
					return null;
				}
				HttpGet request = new HttpGet(location);
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					client.execute(request, new ResponseHandler<Void>() {

						@Override
						public Void handleResponse(HttpResponse response)
								throws ClientProtocolException, IOException {
							return null;
						}
					});
				} catch (ClientProtocolException e) {
					return null;
				} catch (IOException e) {
					return null;
				} finally {
					// Shutting down in finally releases connections on success and failure alike.
					client.getConnectionManager().shutdown();
				}
				return null;
			}
		};
		task.execute();
	}

	/**
	 * AdViewの使用を終了する
	 */
	public void destroy()
	{
		// Afterwards getWebView returns null until layoutViews builds a new view, which
		// startLoadAd does when it finds none.
		destroyHandlingWebView();
		if(webView != null) {
			webView.stopLoading();
			webView.setWebViewClient (null);
			webView.setWebChromeClient (null);
			webView.setOnTouchListener(null);
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * 広告リクエスト(AdManagerクラス)のインスタンスを取得する
	 * @return 広告リクエストを行うAdManager
	 */
	public AdManager getAdManager() {
		return adManager;
	}

	/**
	 * 広告枠の背景色を取得する
	 * @return 広告枠の背景色
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * WebViewの取得
	 * @return WebViewのインスタンス
	 */
	WebView getWebView() {
		return webView;
	}

	/**
	 * WebView が設置された LinearLayout を生成します。このメソッドはコンストラクタから自動的にコールされるため、コールし忘れている場合などを除き、呼び出す必要は基本的にありません。
	 */
	protected void layoutViews() {
		if(activity == null) return;

		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Removing existing children lets repeated calls replace the WebView instead of adding a
		// second one.
		this.removeAllViews();		// for Refresh
		this.setGravity(Gravity.CENTER_HORIZONTAL);

		webView = createWebView();

		Display disp = activity.getWindowManager().getDefaultDisplay();

		int width = disp.getWidth();
		int height = disp.getHeight();
		float ratio;
		// The 320 by 50 ad is scaled to the shorter screen side: portrait 720×1280 gives ratio
		// 2.25, height round(112.5) = 113, width 720 and initial scale 225; landscape 1280×720
		// uses 720 as width with the same result.
		if(width < height) {
			ratio = (float) width / (float) Resources.defs.AD_WIDTH;
			height = Math.round(ratio * Resources.defs.AD_HEIGHT);
		} else {
			int temp = height;
			ratio = (float) height / (float) Resources.defs.AD_WIDTH;
			height = Math.round(ratio * Resources.defs.AD_HEIGHT);
			width = temp;
		}

		webView.setInitialScale(Math.round(ratio * 100));
		
		LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		this.addView(webView, lp);
	}

	/**
	 * WebViewにHTML文字列を読み込ませます。
	 * @param html HTMLの文字列
	 */
	void loadHtml(String html) {
		if(webView == null) {
			Log.e("Wingit SDK", "Failure:loadHtml:webView is null");
			return;
		}

		// The base URL sets the origin that the page's scripts run under.
		webView.loadDataWithBaseURL("http://error.www.ads.example", html, "text/html", "UTF-8", "http://error.www.ads.example");
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.View#onWindowVisibilityChanged(int)
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if(adManager == null) return;
		switch (visibility) {
		case VISIBLE:
			// Only XML-inflated views start on their own; both kinds pause when hidden or gone.
			if(setFromXML) {
				try {
					adManager.startLoadAd();
				} catch (Exception e) {
					Log.e("Wingit SDK", "Failure:onWindowVisibilityChanged:adManager.startLoadAd()");
				}
			}
			break;
		case GONE:
			adManager.stopLoadAd();
			break;
		case INVISIBLE:
			adManager.stopLoadAd();
			break;
		}
	}

	/**
	 * 広告枠の背景色を設定します。
	 * @param color 色
	 */
	@Override
	public void setBackgroundColor(int color) {
		// Only stores the color and does not call the superclass; it takes effect on the next
		// WebView that layoutViews creates.
		this.backgroundColor = color;
	}
}
