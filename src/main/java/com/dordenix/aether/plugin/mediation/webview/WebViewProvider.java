/*
 * Shows web pages as full-screen popups for mediation placements. preload builds a WebViewData on
 * the UI thread, loads its url and stores it in mWebViews under the placement id. start shows that
 * stored popup and reports didStart. stop can come from the caller, the close button or page
 * script via AndroidNative.closePopup; it tears the popup down, removes the entry and reports
 * didStop. initWithData must run first with an Activity, because every later step reaches the UI
 * through it. Links to other hosts open outside the popup through an ACTION_VIEW intent, with some
 * Facebook links rewritten for the Facebook app.
 */
package com.dordenix.aether.plugin.mediation.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@AetherPlugin(id = "webview", svc = "mediation", type = AetherPluginType.ServicePlugin)
public class WebViewProvider extends MediationProviderBase {

	private static final String LOG_TAG = "AetherSDK#Webview";

	/**
	 * Set by initWithData; preload, link handling and closing all reach the activity through
	 * get().
	 */
	private WeakReference<Activity> mActivity = null;
	MediationService.Listener mListener = null;
	/**
	 * Filled at the end of preload's UI-thread runnable and emptied by stop.
	 */
	Map<String, WebViewData> mWebViews = new HashMap<>();

	//
	// Helpers
	//
	private static class FBWebUtil {
		public static String transformFacebookURL(Context context, String url) {
			// only handle facebook urls
			Uri uri = Uri.parse(url);
			if("www.facebook.com".equals(uri.getHost())) {
				// we only handle top level urls, anything else just
				// load normally
				List<String> segments = uri.getPathSegments();
				if(segments.size() != 1)
					return url;

				PackageManager pm = context.getPackageManager();
				// A missing package throws, and the catch below lets the url pass through
				// unchanged.
				try {
					PackageInfo info = pm.getPackageInfo("com.facebook.katana", 0);
					ApplicationInfo appinfo = pm.getApplicationInfo("com.facebook.katana", 0);
					int versionCode = info.versionCode;
					boolean enabled = appinfo.enabled;
					if(enabled) {
						if(versionCode >= 3002850) {
							url = "fb://facewebmodal/f?href=" + url;
						} else {
							url = "fb://page/" + segments.get(0);
						}
					}
				} catch (Exception ignored) {}
			}
			return url;
		}
	}

	//
	// MediationProvider
	//
	@Override
	public void setMediationListener(MediationService.Listener listener)
	{
		mListener = listener;
	}

	@Override
	public boolean initWithData(Context appContext, JSONObject data)
	{
		Log.e(LOG_TAG, "webview initWithData");
		// The cast throws ClassCastException for a non-Activity context; an Activity is needed for
		// runOnUiThread and startActivity.
		mActivity = new WeakReference<Activity>((Activity)appContext);
		return true;
	}

	@Override
	public boolean isReady() { return mActivity != null; }

	@Override
	public void preload(final String placementId, final JSONObject data)
	{
		// cleanup any old WebViews
		if(mWebViews.containsKey(placementId)) {
			WebViewData oldData = mWebViews.get(placementId);
			if(oldData.mPopupWindow != null) {
				oldData.mPopupWindow.destroy();
				mWebViews.remove(placementId);
			}
		}

		// initialize WebView on UI thread (important!)
		mActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// create WebViewData and open the URL it contains
				final WebViewData webviewData = new WebViewData(placementId, data);

				// set WebViewClient to be notified onPageFinished()
				webviewData.mWebView.setWebViewClient(new WebViewClient() {
					// The first outcome, loaded or failed, is the only one reported.
					private boolean mReported = false;

					@Override
					public void onPageFinished(WebView view, String url) {
						// Preload success is reported when the page first finishes loading; a
						// redirect or an earlier error fires this again.
						if(mListener!=null && !mReported)
							mListener.didPreload(WebViewProvider.this, placementId, data);
						// Set even when no listener is attached, so a listener attached later
						// hears nothing for this load.
						mReported = true;
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean ret = false;
						// Below API 24 only this overload acts; from 24 on, the WebResourceRequest
						// overload does the same check, so each link is tested once.
						if(Build.VERSION.SDK_INT < 24) {
							// open links to other hosts externally
							Uri uri = Uri.parse(url);
							Uri cur = Uri.parse(webviewData.getUrl());
							if(!TextUtils.equals(uri.getHost(), cur.getHost())) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(FBWebUtil.transformFacebookURL(mActivity.get(), url)));
								mActivity.get().startActivity(intent);
								ret = true;
							}
						}
						return ret;
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						boolean ret = false;
						if(Build.VERSION.SDK_INT >= 24) {
							// open links to other hosts externally
							Uri cur = Uri.parse(webviewData.getUrl());
							if(!TextUtils.equals(cur.getHost(), request.getUrl().getHost())) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(FBWebUtil.transformFacebookURL(mActivity.get(), request.getUrl().toString())));
								mActivity.get().startActivity(intent);
								ret = true;
							}
						}
						return ret;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// After a failure, a later onPageFinished produces no didPreload, because
						// mReported is already set.
						if(mListener!=null && !mReported)
							mListener.didFailToPreload(WebViewProvider.this, placementId, new MediationError(0, errorCode, null, description + ":" + failingUrl));
						mReported = true;
					}
				});

				// install javascript interface to close webviews
				webviewData.mWebView.addJavascriptInterface(new Object() {
					@JavascriptInterface
					public void closePopup() {
						// Called from page script on a WebView binder thread, so the stop is
						// handed to the UI thread.
						mActivity.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stop(placementId);
							}
						});
					}
				}, "AndroidNative");

				// open requested URL
				webviewData.mWebView.loadUrl(webviewData.getUrl());
				// Stored only after loadUrl is called; a start that arrives before this finds
				// nothing.
				mWebViews.put(placementId, webviewData);
			}
		});
	}

	@Override
	public void stop(final String placementId)
	{
		super.stop(placementId);

		final WebViewData webviewData = mWebViews.get(placementId);
		if(webviewData != null) {
			if(webviewData.mPopupWindow != null) {
				// The dismiss listener is dropped first, so only the didStop below is reported.
				webviewData.mPopupWindow.setOnDismissListener(null);
				webviewData.mPopupWindow.hide();
				webviewData.mPopupWindow.destroy();
			}
			mWebViews.remove(placementId);
			if(mListener != null)
				mListener.didStop(WebViewProvider.this, placementId, webviewData.getConfig());

		} else {
			// An unknown or already stopped placement still gets a didStop, with a null config.
			if(mListener != null)
				mListener.didStop(WebViewProvider.this, placementId, null);
		}
	}

	@Override
	public void start(final String placementId, final JSONObject data)
	{
		// Unknown placements, including ones whose preload runnable has not run yet, are ignored
		// without any listener call.
		final WebViewData webviewData = mWebViews.get(placementId);
		if(webviewData != null) {
			// Attaches the inflated frame to the popup with the "topLeft" argument before showing
			// it full screen.
			webviewData.mPopupWindow.setAdView(webviewData.mPopupFrame, "topLeft");
			webviewData.mPopupWindow.show();

			if(mListener != null)
				mListener.didStart(WebViewProvider.this, placementId, webviewData.getConfig());
		}
	}

	//
	// WebViewData
	//
	private class WebViewData extends ProviderSchema {
		public View mPopupFrame = null;
		public WebView mWebView = null;
		public AetherBannerAd mPopupWindow = null;

		public WebViewData(final String placementId, JSONObject config) {
			super(config);

			// create webview and configure
			mWebView = new WebView(mActivity.get());
			// js defaults to off, so a page needs "js": true before its script can call
			// AndroidNative.closePopup.
			if(mConfig.optBoolean("js", false)) {
				mWebView.getSettings().setJavaScriptEnabled(true);
			}
			String zoomMode = mConfig.optString("zoom", "enabled");
			// enabled and hidden give the same settings, pinch zoom on with on-screen controls
			// hidden; disabled or any unknown value turns zoom off.
			switch(zoomMode) {
				case "enabled":
					mWebView.getSettings().setBuiltInZoomControls(true);
					mWebView.getSettings().setDisplayZoomControls(false);
					break;
				case "hidden":
					mWebView.getSettings().setBuiltInZoomControls(true);
					mWebView.getSettings().setDisplayZoomControls(false);
					break;
				case "disabled":
				default:
					mWebView.getSettings().setBuiltInZoomControls(false);
					break;
			}
			mWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
			// alpha defaults to false; when it is true, the WebView's own background is
			// transparent.
			if(mConfig.optBoolean("alpha")) {
				mWebView.setBackgroundColor(Color.TRANSPARENT);
			}

			// create popup frame
			LayoutInflater inflater = (LayoutInflater) mActivity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPopupFrame = inflater.inflate(R.layout.webview_popup, null);
			Button btn = (Button)mPopupFrame.findViewById(R.id.webview_closebtn);
			// closebtn defaults to true; a tap goes through stop, the same path as closePopup.
			if(mConfig.optBoolean("closebtn", true)) {
				if(btn != null) {
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							WebViewProvider.this.stop(placementId);
						}
					});
				}
			} else {
				btn.setVisibility(View.GONE);
			}
			ViewGroup contentFrame = (ViewGroup)mPopupFrame.findViewById(R.id.webview_content);
			contentFrame.addView(mWebView);

			// create popup window
			if(mPopupWindow == null) {
				mPopupWindow = new AetherBannerAd(mActivity.get());
				mPopupWindow.setFullScreen(true);
				mPopupWindow.setFocusable(true);
				// Any dismissal that stop did not start reports didStop here with the original
				// config; stop clears this listener first, so its own close is reported once.
				mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						if (mListener != null)
							mListener.didStop(WebViewProvider.this, placementId, config);
					}
				});
				// lightbox defaults to false.
				if (mConfig.optBoolean("lightbox"))
					mPopupWindow.setLightBox(true);
			}
		}

		/**
		 * Falls back to about:blank when the config has no url; this url is also the host that
		 * link handling compares against.
		 */
		public String getUrl() { return mConfig.optString("url", "about:blank"); }
	}
}
