/*
 * Runs an in-app WebView browser inside a menu fragment and routes what pages do into the app's
 * download, torrent, RSS and saved-password features. onCreate builds the view tree and the
 * WebView once. BrowserWebViewClient and BrowserChromeClient then react to page loads, URL
 * overrides, JS dialogs, popups, SSL and HTTP-auth prompts. BrowserJSInterface takes callbacks
 * that page JavaScript sends through the name "jsinterface" and posts them to the main thread.
 * Per-host alert counters, a blocked-host set and a set of already-offered URLs are shared by
 * these clients and the notification handlers, which are registered in onCreate and removed in
 * onDestroy.
 */
package com.priroren.zdownload.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.download.DownloadItem;
import com.priroren.zdownload.download.DownloadManager;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.rss.RssFeedEditDialog;
import com.priroren.zdownload.rss.RssFeedManager;
import com.priroren.zdownload.service.TorrentService;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.ui.MenuFragment;
import com.priroren.zdownload.widget.BookmarkDialog;
import com.priroren.zdownload.widget.EditDialog;
import com.priroren.zdownload.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class BrowserFragment extends MenuFragment {
	
	/**
	 * Name of the notification handled by notiResetBrowser; the JS alert and confirm handlers post
	 * it when a blocked host keeps firing dialogs.
	 */
	public static final String RESET_BROWSER_NOTI = "NOTI_RESET_BROWSER";
	
	private static final String DEFAULT_HOME_URL = "http://www.google.com";
	
	/**
	 * Read from the "url_editable" argument. When false, no header bar is built, the title shows
	 * the page title, and last_url saving, history and restoreScript are skipped.
	 */
	boolean urlEditable = true;
	
	/**
	 * A javascript: URL built in onCreate and loaded after every finished page while urlEditable
	 * is true.
	 */
	String restoreScript;
	
	View rootView;
	/**
	 * Set by BrowserChromeClient while a custom fullscreen view is attached; handleBackPressed
	 * checks it first so Back leaves fullscreen before going back in history.
	 */
	boolean fullscreenActive = false;
	ZWebView webView;
	ProgressBar progressBar;
	View titleBar;
	TextView titleView2;
	ImageView refreshButton;
	ImageView backButton;
	ImageView faviconView;
	/**
	 * True from onPageStarted until onPageFinished or onReceivedError; the refresh button uses it
	 * to choose between stop and reload.
	 */
	boolean pageLoading;
	BrowserChromeClient chromeClient;
	
	/**
	 * Hosts whose JS alerts and confirms are cancelled silently after the user ticked the prevent
	 * box. Kept in memory only, so the set is empty again when the fragment is recreated.
	 */
	Set<String> blockedHosts = new HashSet<String>();
	/**
	 * Count of JS alert and confirm calls per host. The prevent checkbox shows once a host passes
	 * 2, and a blocked host passing 100 triggers a browser reset.
	 */
	Map<String, Integer> hostAlertCounts = new HashMap<String, Integer>();
	/**
	 * URLs already offered in the link menu by onVideo or notiDownload, so each is offered once.
	 * The set is replaced with a new one on each handled navigation and finished page.
	 */
	Set<String> seenUrls = new HashSet<String>();
	/**
	 * Created on the thread that builds the fragment, the main thread. JS interface methods run on
	 * a WebView background thread, so they post UI work through it.
	 */
	Handler mainHandler = new Handler();
	/**
	 * Set by notiNavigation and cleared when a page finishes or fails.
	 */
	private String pendingUrl;
 	
	@Override
	protected int getRootId() {
		return R.id.browser_tab_fragment;
	}
	
	/**
	 * Always false, so setupWebView always picks and loads a starting URL.
	 */
	private boolean isInitialLoadSkipped() {
		return false;
	}
	
	private void releaseResources() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The asset text, passed through AppUtils.loadAppSpecific, gets a javascript: prefix so
		// that onPageFinished can run it with loadUrl.
		restoreScript = "javascript:" + AppUtils.loadAppSpecific(CommonUtils.readAssetToString(getActivity(), ""));
		
		// NotificationCenter calls observers by method name, so these strings must match the
		// @NotificationHandler methods below. onDestroy removes all three.
		NotificationCenter.getInstance().addObserver("NOTI_NAVIGATION", this, "notiNavigation");
		NotificationCenter.getInstance().addObserver("NOTI_DOWNLOAD", this, "notiDownload");
		NotificationCenter.getInstance().addObserver(RESET_BROWSER_NOTI, this, "notiResetBrowser");
		
		// Views are built here, not in createContentView, so the WebView and its page outlive view
		// recreation. createContentView rebuilds only if rootView was cleared.
		initViews(savedInstanceState);
	}
	
	private void initViews(Bundle savedInstanceState) {
		// Inflated without a parent. createContentView detaches it from any earlier parent before
		// returning it again.
		rootView = getActivity().getLayoutInflater().inflate(R.layout.app_menu_fragment_browser, null);

		progressBar =  (ProgressBar) rootView.findViewById(R.id.progressBar);
		
		setupWebView((FrameLayout)rootView.findViewById(R.id.webViewLayout), savedInstanceState);
		
		boolean needNotice = false;
		
		try {
			// With no arguments getArguments() returns null; the catch keeps the default false.
			needNotice = getArguments().getBoolean("show_notice", false);
		}
		catch(Exception e) {
		
		}
		
		// The notice appears once. It shows only when the caller asked for it and the
		// "browser_fragment_init" flag has not yet been stored by pressing OK.
		if(needNotice && PreferenceStore.getBoolean(getActivity(), "browser_fragment_init", false) == false) {
			try {
			
				LinearLayout layoutNotice = (LinearLayout)rootView.findViewById(R.id.layoutNotice);
				layoutNotice.setVisibility(View.VISIBLE);
				// Consumes every touch, so the page underneath cannot be used until OK hides the
				// notice.
				layoutNotice.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				
				TextView noticeText = (TextView)rootView.findViewById(R.id.textNotice);
				Button btnNoticeOk = (Button)rootView.findViewById(R.id.btnNoticeOk);
				
				noticeText.setText(R.string.app_launch_notice);
				
				btnNoticeOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PreferenceStore.putBoolean(getActivity(), "browser_fragment_init",  true);
						rootView.findViewById(R.id.layoutNotice).setVisibility(View.GONE);
					}
				});
			}
			catch(Exception e) {
			
			}
	
		}
	}
	
	/**
	 * Runs after each finished page. It stops early when the password manager setting is off or
	 * the host is marked disabled. A stored login is passed to the page function as JSON-quoted
	 * strings, so quotes in the credentials cannot break the script. With no stored record the
	 * lookup fails inside the try and only the fill is skipped. The submit-hook call has its own
	 * try so it still runs in that case.
	 */
	private void fillSavedPassword(WebView view, String url) {
		if (!AppSettings.getBooleanPref("web_browser_password_manager_enable", true)) {
			return;
		}
		
		if (AuthDatabase.getInstance().isDisabled(AuthDatabase.extractHost(url)) == true) {
			return;
		}
		
		try {
			AuthRecord auth = AuthDatabase.getInstance().findByUrl(url);
			view.loadUrl("javascript:__zget_form_password_fill(" + JSONObject.quote(auth.username) + "," + JSONObject.quote(auth.password) + ");");
		}
		catch(Exception e) {
		
		}
		try {
			view.loadUrl("javascript:__z_install_form_submit();");
		}
		catch(Exception e) {
		
		}
	}
	
	/**
	 * Replaces the layout's content with a new ZWebView and picks the start URL. The "url"
	 * argument is read only on a fresh start. If it is empty and the start-at-home setting is on,
	 * the home URL is used; next comes the saved last_url, then the home setting or
	 * DEFAULT_HOME_URL. If the ZWebView cannot be built, an error view with a Retry button that
	 * calls this method again is shown instead.
	 */
	private void setupWebView(FrameLayout layout, Bundle savedInstanceState) {
		layout.removeAllViews();
		
		try {
			webView = new ZWebView(getActivity());	
		}
		catch(Exception e) {
			// Clearing webView lets the other methods see the failure; their try blocks absorb the
			// resulting null use.
			webView = null;
			View errorView = LayoutInflater.from(getActivity()).inflate(R.layout.app_browser_init_failed, null);
			
			TextView textError = (TextView)errorView.findViewById(R.id.textError);
			Button btnRetry = (Button)errorView.findViewById(R.id.btnRetry);
			textError.setText(e.getLocalizedMessage());
			btnRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setupWebView((FrameLayout)rootView.findViewById(R.id.webViewLayout), null);
				}
			});
			layout.addView(errorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			return;
		}
		
		layout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// The name "jsinterface" must match the scripts that call back, such as the onLoadEnd call
		// injected in onPageFinished.
		webView.addJavascriptInterface(new BrowserJSInterface(), "jsinterface");
		
		webView.setWebViewClient(new BrowserWebViewClient());
		// Kept in a field so hideFullscreenVideo can reach exitFullscreen.
		webView.setWebChromeClient(chromeClient = new BrowserChromeClient(getActivity()));
		webView.setDownloadListener(new BrowserDownloadListener());
		
		try {
			// Read here, not in onCreate, so a WebView rebuilt by notiResetBrowser or Retry picks
			// up the argument again.
			urlEditable = getArguments().getBoolean("url_editable", true);
		}
		catch(Exception e) {
		
		}
		
		String url = null;
		
		// With saved state the "url" argument is skipped, so a restored fragment does not jump
		// back to the page it was opened with.
		if (savedInstanceState == null) {
			try {
				url = getArguments().getString("url");
			}
			catch(Exception e) {
				
			}
		}
		
		if (!isInitialLoadSkipped()) {
			if (AppSettings.getBooleanPref("web_browser_move_home_url_when_started", true) == true && (url == null || url.length() == 0)) {
				url = AppSettings.getStringPref("web_browser_home_url", "");
			}
			
			if(url == null || url.length() == 0) {
				url = PreferenceStore.getStringOrEmpty(getActivity(), "last_url");
			}
			
			if (url == null || url.length() <= 0) {
				loadUrl(AppSettings.getStringPref("web_browser_home_url", DEFAULT_HOME_URL));
			}
			else {
				// loadUrl returns false when it handed the URL to the torrent dialog or when it
				// threw. The raw URL is then loaded into the WebView directly.
				if (loadUrl(url) == false) {
					if (url != null && url.length() > 0) {
						webView.loadUrl(url);
					}
					else {
						webView.loadUrl(AppSettings.getStringPref("web_browser_home_url", DEFAULT_HOME_URL));
					}
				}
			}
		}
	}
	
	/**
	 * Returns the alert count for the URL's host, or 0 when the host has no entry; the null lookup
	 * fails on unboxing and the catch returns 0.
	 */
	private int getHostCount(String url) {
		try {
			String host = getHost2(url);
			return hostAlertCounts.get(host).intValue();
		}
		catch(Exception e) {
		
		}
		
		return 0;
	}
	
	/**
	 * For "data:image/png;base64,..." the text between "data:" (5 chars) and the first ';' is
	 * "image/png", and the part after '/' is returned: "png". Returns null for non-data URLs, for
	 * a missing ';', or when the type has no '/'.
	 */
	private String parseDataUriMime(String url) {
		try {
			if(url.startsWith("data:")) {
				int index = url.indexOf(";");
				
				if(index > 0) {
					String temp = url.substring(5, index);
					int index2 = temp.indexOf("/");
					
					if(index2 > 0) {
						return temp.substring(index2 + 1);
					}
				}
			}
		}
		catch(Exception e) {
		
		}
		
		return null;
	}
	
	/**
	 * Queues a DownloadItem whose file name is the page title plus an extension, with the current
	 * page URL as referer. The extension is the data URI subtype when there is one, otherwise
	 * defaultExt. For example, title "Cat" with a data:image/png URL gives "Cat.png".
	 */
	private void downloadUrl(String url, String defaultExt) {
		Uri uri = Uri.parse(url);
		
		String mime = parseDataUriMime(url);
		
		if(mime == null) {
			try {
				String ext = FilenameUtils.getExtension(uri.getPath());
				
				if(ext.matches("")) {
					defaultExt = ext;
				}
			}
			catch(Exception e) {
		
			}
		}
		else {
			defaultExt = mime;
		}
		
		// A null extension becomes "" so the length check below cannot throw.
		if(defaultExt == null) {
			defaultExt = "";
		}
		
		String title = null;
		
		if(webView != null) {
			title = webView.getTitle();
		}
		
		if(title != null && title.length() > 0) {
			// Titles over 128 characters are replaced by their MD5 string from CommonUtils.md5 to
			// keep the file name short.
			if(title.length() > 128) {
				title = CommonUtils.md5(title);
			}
	
			title = title + (defaultExt.length() > 0 ? "." + defaultExt : "");
		}
		else {
			// An empty or missing title is passed on as "", not null.
			title = "";
		}
		
		String referer = "";
		
		// webView may be null after a failed setup; the catch leaves the referer as "".
		try {
			referer = webView.getUrl();
		}
		catch(Exception e) {
		
		}
		
		DownloadItem item = new DownloadItem(getActivity(), url, title, null, referer);
		DownloadManager.getInstance().addItem(item);
	}
	
	/**
	 * Called with the document's contentType, body text and location from onLoadEnd. Text pages
	 * are saved as last_url when urlEditable, so the next start resumes there. For text, RSS or
	 * "undefined" types, the head of the source is checked for a "<channel" tag. A feed not yet
	 * stored is offered in RssFeedEditDialog; lite builds offer it only while no feed is stored.
	 */
	private void checkRssFeed(String contentType, String source, String url) {
		try {
			if(contentType.startsWith("text/") && urlEditable) {
				PreferenceStore.putString(getActivity(), "last_url", url);
			}
			
			if (contentType.startsWith("text/") || contentType.equalsIgnoreCase("application/rss+xml") ||
					contentType.equalsIgnoreCase("undefined")) {
				// Only the first 1024 characters are checked. They are trimmed and cut to start at
				// the first '<', so text before the markup is ignored.
				String sourceAhead = source.substring(0, Math.min(1024, source.length())).trim();
				
				int indexOf = sourceAhead.indexOf("<");
				
				if(indexOf >= 0) {
					sourceAhead = sourceAhead.substring(indexOf);
				}
				
				if ((sourceAhead.startsWith("") && sourceAhead.indexOf("<channel") > 0) ||
					(sourceAhead.startsWith("<?xml") && sourceAhead.indexOf("") > 0 && sourceAhead.indexOf("<channel") > 0)) {
					if(RssFeedManager.getInstance().getFilterStore().findByUrl(url) == null) {
						if(AppUtils.isLiteVersion() == false ||  RssFeedManager.getInstance().getFilterStore().count() < 1) {
							// if lite, feed count < 1
							new RssFeedEditDialog(getActivity(), null, url, R.string.app_rss_feed_add, false).show();
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles progress, favicons, popups, JS alert and confirm, and fullscreen custom views.
	 * onShowCustomView puts the view into a black FullscreenContainer on the activity's decor view
	 * and records the orientation and callback; exitFullscreen undoes this. Only one custom view
	 * is held at a time.
	 */
	public final class BrowserChromeClient extends WebChromeClient {
		
		private WebChromeClient.CustomViewCallback customViewCallback;
		/**
		 * Consumes all touches so they never reach the decor views under the fullscreen video.
		 */
		class FullscreenContainer extends FrameLayout {

			public FullscreenContainer(Context context) {
				super(context);
				setBackgroundColor(context.getResources().getColor(android.R.color.black));
			}


			@Override
	    	@SuppressLint("ClickableViewAccessibility")
			public boolean onTouchEvent(MotionEvent evt) {
	    		return true;
	    	}
		}
		
		/**
		 * Orientation requested before fullscreen began; exitFullscreen restores it.
		 */
		private int savedOrientation;
		private Activity activity;
		private View customView;
		private FullscreenContainer fullscreenContainer;
		
		public BrowserChromeClient(Activity activity) {
			this.activity = activity;
			
		}
		
		/**
		 * fullscreenActive is cleared first so Back handling stops seeing fullscreen even when no
		 * view is attached. The fields are nulled before onCustomViewHidden, so an
		 * onHideCustomView call coming back from that callback finds customView null and returns
		 * at once.
		 */
		public void exitFullscreen() {
			fullscreenActive = false;
			
			if(customView == null) {
				return;
			}
			
			try {
				FrameLayout decor = (FrameLayout)activity.getWindow().getDecorView();
				
				decor.removeView(fullscreenContainer);
				fullscreenContainer = null;
				customView = null;
				customViewCallback.onCustomViewHidden();
				activity.setRequestedOrientation(savedOrientation);
			}
			catch(Exception e) {
			
			}
		}
		
		@Override
		public void onHideCustomView() {
			exitFullscreen();
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress 0 to 100 goes straight to the bar; onPageStarted sets 10 before the first
			// callback.
			progressBar.setProgress(newProgress);
		}
		
		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
			
			try {
				faviconView.setImageBitmap(icon);
				// The favicon view is hidden when the page has no icon. When urlEditable is false
				// no header exists, faviconView is null, and the catch skips this.
				faviconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
			}
			catch(Exception e) {
			
			}
		}

		/**
		 * Popups not started by a user gesture are only logged, and true is returned without
		 * sending resultMsg. With the block-popup setting on, gesture popups are dropped the same
		 * way. Otherwise a throwaway WebView takes the new window; its first navigation is stopped
		 * and the URL is loaded in the main WebView through openUrlOrBlockAd, so popups open in
		 * place unless the ad filter matches.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
			try {
				if(isUserGesture) {
					boolean blockPopup = AppSettings.getBooleanPref("web_browser_block_popup", false);
					
					if(blockPopup == true){
						return true;
					}
	
					try {
						WebView newView = new WebView(view.getContext());
		
						newView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								try {
									view.stopLoading();
									openUrlOrBlockAd(url);
								}
								catch(Exception e2) {
								}
								
								return true;
							}
						});
						
						// The transport hands the new WebView back to the page that asked;
						// sendToTarget must come after setWebView.
						WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
					    transport.setWebView(newView);
						resultMsg.sendToTarget();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					return true;
				}
				else {
					AppUtils.log("Popup Block !!!!!!!!!!!!!!!!!!!!!!!!!");
					return true;
				}
	
			}
			catch(Exception e) {
				return false;
			}
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second custom view while one is showing is rejected at once through its own
			// callback.
			if(customView != null) {
				callback.onCustomViewHidden();
				return;
			}
			
			try {
				savedOrientation = activity.getRequestedOrientation();
				
				FrameLayout decor = (FrameLayout)activity.getWindow().getDecorView();
				fullscreenContainer = new FullscreenContainer(activity);
				// Index -1 appends, so the container is added on top of the decor view's other
				// children.
				fullscreenContainer.addView(view, -1);
				decor.addView(fullscreenContainer, -1);
				customView = view;
				customViewCallback = callback;
				activity.setRequestedOrientation(savedOrientation);
				
				fullscreenActive = true;
			}
			catch(Exception e) {
			
			}
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			try {
				// An exception here is reported as handled by returning true.
				return super.onJsPrompt(view, url, message, defaultValue, result);	
			}
			catch(Exception e) {
				return true;
			}
		}
		
		/**
		 * Every alert is counted for its host before anything else. Alerts from a blocked host are
		 * cancelled with no UI, and once such a host passes 100 calls RESET_BROWSER_NOTI rebuilds
		 * the WebView. Otherwise a dialog titled with the host is shown. Its prevent box appears
		 * from the third alert, when the count is 3. Ticking it and closing the dialog blocks the
		 * host and clears its count, so the 100 limit counts from the moment of blocking.
		 */
		@Override
		public boolean onJsAlert(WebView view, final String url, String message, final JsResult result) {
			try {
				incrementHostCount(url);
				
				if(blockedHosts.contains(getHost2(url))) {
					if(getHostCount(url) > 100) {
						// reload wv
						NotificationCenter.getInstance().postNotification(RESET_BROWSER_NOTI, null);
					}
					
					result.cancel();
					return true;
				}
				
				View dialogView = getActivity().getLayoutInflater().inflate(R.layout.app_browser_alert_dialog, null);
				
				TextView textView = (TextView)dialogView.findViewById(R.id.textMessage);
				final  CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.checkPrevent);
				
				int hostCount = getHostCount(url);
				checkBox.setVisibility(hostCount > 2 ? View.VISIBLE : View.GONE);
				
				textView.setText(message);
				
				// OK and a back-cancel both resolve the JsResult, so the page's alert() returns
				// either way.
				new AlertDialog.Builder(getActivity()).setTitle(getHost2(url)).setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
						
						if(checkBox.isChecked()) {
							blockedHosts.add(getHost2(url));
							clearHostCount(url);
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
						
						if(checkBox.isChecked()) {
							blockedHosts.add(getHost2(url));
							clearHostCount(url);
						}
					}
				}).create().show();
			}
			catch(Exception e) {
			
			}
			
			return true;
		}
		
		/**
		 * Follows the same counting and blocking rules as onJsAlert. Yes confirms, so confirm()
		 * returns true in the page; No or Back cancels, so it returns false. Each path also
		 * applies the prevent box.
		 */
		@Override
		public boolean onJsConfirm(WebView view, final String url,
				String message, final JsResult result) {
			try {
				incrementHostCount(url);
				
				if(blockedHosts.contains(getHost2(url))) {
					if(getHostCount(url) > 100) {
						// reload wv
						NotificationCenter.getInstance().postNotification(RESET_BROWSER_NOTI, null);
					}
					
					result.cancel();
					return true;
				}
				
				View dialogView = getActivity().getLayoutInflater().inflate(R.layout.app_browser_alert_dialog, null);
				
				TextView textView = (TextView)dialogView.findViewById(R.id.textMessage);
				
				final  CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.checkPrevent);
				
				int hostCount = getHostCount(url);
				
				checkBox.setVisibility(hostCount > 2 ? View.VISIBLE : View.GONE);
				
				textView.setText(message);
				
				new AlertDialog.Builder(getActivity()).setTitle(getHost2(url)).setView(dialogView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
						
						if(checkBox.isChecked()) {
							blockedHosts.add(getHost2(url));
							clearHostCount(url);
						}
					}
				}).setNegativeButton(android.R.string.no,  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
						
						if(checkBox.isChecked()) {
							blockedHosts.add(getHost2(url));
							clearHostCount(url);
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
						
						if(checkBox.isChecked()) {
							blockedHosts.add(getHost2(url));
							clearHostCount(url);
						}
					}
				}).create().show();
			}
			catch(Exception e) {
			
			}
			
			return true;
		}
	}
	
	/**
	 * Posts all work to the main looper because it shows dialogs and reads the WebView. A
	 * Content-Disposition name ending in .torrent goes straight to TorrentAddDialog. Otherwise
	 * tryOpenTorrent checks the mime type, and URLs that isDownloadableUrl rejects are dropped.
	 * The rest are sent as NOTI_DOWNLOAD_CONFIRM with url, referer and an optional filename.
	 */
	class BrowserDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(final String url, String userAgent,
				final String contentDisposition, final String mimeType, long contentLength) {
			Handler handler = new Handler(Looper.getMainLooper());
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					try {
						String filename = null;
						
						int index = contentDisposition.indexOf("filename=");
					
						if(index >= 0) {
							// Takes everything after "filename=" (9 chars). For "attachment;
							// filename=a%20b.torrent" this gives "a%20b.torrent", which UTF-8
							// URL-decoding turns into "a b.torrent". If a step throws, the value
							// from the last step that succeeded is kept.
							filename = contentDisposition.substring(index + 9);
							try {
								filename = StringUtils2.trimRepeatedAffixes(filename, "\"");
								filename = URLDecoder.decode(filename, "UTF-8");
							}
							catch(Exception e) {
							
							}
							
							if(filename != null && FilenameUtils.getExtension(filename).equalsIgnoreCase("torrent")) {
								String referer = null;
								if (webView.getUrl() != null) {
									referer = webView.getUrl();
								}
								
								TorrentAddDialog.showDialog(getChildFragmentManager(), url, referer, false);
								return;
							}
							
							
							// A named file with the bittorrent mime type is handed to the torrent
							// dialog here.
							if(tryOpenTorrent(url, filename, mimeType, false)) {
								return;
							}
						}
						
						// Drops non-http(s) URLs and .apk files, and YouTube URLs when video is
						// not supported.
						if(isDownloadableUrl(url) == false) {
							return;
						}
						
						if(tryOpenTorrent(url, null, mimeType, false)) {
							return;
						}
						
						String referer = "";
						
						try {
							referer = webView.getUrl();
						}
						catch(Exception e) {
						
						}
						
						// The observer of NOTI_DOWNLOAD_CONFIRM reads these keys; "filename" is
						// present only when the header gave a non-empty name.
						Map<String, Object> params = new HashMap<String, Object>();
						
						params.put("url", url);
						params.put("referer", referer);
						
						if(filename != null && filename.length() > 0) {
							params.put("filename", filename);
						}
						
						NotificationCenter.getInstance().postNotification("NOTI_DOWNLOAD_CONFIRM", params);
					}
					catch(Exception e) {
					
					}
				}
			});
		}
	}
	
	/**
	 * Positions in the current link menu, set by showLinkMenu; -1 means the entry is absent. The
	 * click handler compares the chosen position with them, so they are reset before each menu is
	 * built.
	 */
	int openLinkIndex = -1;
	int saveVideoIndex = -1;
	int saveImageIndex = -1;
	int saveUrlIndex = -1;
	
	int copyVideoUrlIndex = -1;
	int copyImageUrlIndex = -1;
	int copyUrlIndex = -1;
	
	private void resetMenuIndexes() {
		openLinkIndex = -1;
		saveVideoIndex = -1;
		saveImageIndex = -1;
		saveUrlIndex = -1;
		copyVideoUrlIndex = -1;
		copyImageUrlIndex = -1;
		copyUrlIndex = -1;
	}
	
	/**
	 * Keeps link menus from stacking when JS callbacks fire repeatedly; the dialog's dismiss
	 * listener clears it.
	 */
	boolean linkDialogShowing = false;
	/**
	 * True while the save-password dialog is open; the two listeners below clear it on dismiss or
	 * cancel.
	 */
	boolean passwordDialogShowing = false;
	
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			passwordDialogShowing = false;
		}
	};
	
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			passwordDialogShowing = false;
		}
	};
	
	/**
	 * Links that tryOpenTorrent accepts go to torrent handling with no menu. Otherwise items are
	 * added in a fixed order: open, save video, save image, save link, then the copy entries. Each
	 * save entry needs its kind present, and the video entry also needs video support and a
	 * downloadable URL. Arguments must be non-null strings. If no item applies, no dialog is
	 * shown.
	 */
	private void showLinkMenu(final String image, final String link, final String video, final String poster) {
		if (linkDialogShowing == true) {
			return;
		}
		
		if (link.length() > 0) {
			if (tryOpenTorrent(link, null, null, true)) {
				return;
			}
		}
		
		resetMenuIndexes();
		
		final ArrayList<Integer> list = new ArrayList<Integer>();
		
		String title = "";
		String url;
		
		if(AppUtils.isVideoSupported() && video.length() > 0 && isDownloadableUrl(video)) {
			url = video;
			title = url;
			
			openLinkIndex = list.size();
			list.add(R.string.app_open_external_app);
			
			saveVideoIndex = list.size();
			list.add(R.string.app_save_video);
		}
		else {
			url = "";
		}
		
		if(image.length() > 0) {
			url = image;
			title = url;
			
			// One entry opens the last URL, the one the title shows.
			if(openLinkIndex < 0) {
				openLinkIndex = list.size();
				list.add(R.string.app_open_external_app);
			}
			
			saveImageIndex = list.size();
			list.add(R.string.app_save_image);
		}
		
		if (link.length() > 0) {
			url = link;
			title = url;
			
			if(openLinkIndex < 0) {
				openLinkIndex = list.size();
				list.add(R.string.app_open_external_app);
			}
			
			saveUrlIndex = list.size();
			list.add(R.string.app_save_url);
		}
		
		// Copying a video URL is offered only in non-lite builds.
		if(AppUtils.isVideoSupported() && AppUtils.isLiteVersion() == false) {
			if(video.length() > 0 && isDownloadableUrl(video)) {
				copyVideoUrlIndex = list.size();
				list.add(R.string.app_copy_url_video);
			}
		}
		
		if(image.length() > 0) {
			copyImageUrlIndex = list.size();
			list.add(R.string.app_copy_url_image);
		}
		
		if(link.length() > 0) {
			copyUrlIndex = list.size();
			list.add(R.string.app_copy_url);
		}
		
		if(list.size() == 0) {
			return;
		}
		
		String[] itemsArray = new String[list.size()];
		
		for(int i = 0; i < list.size(); i++) {
			itemsArray[i] = getString(list.get(i));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.app_cancel, null);
		final String openUrl = url;
		builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Positions are distinct and unset ones are -1, which no tap position matches,
					// so each chain fires at most one action.
					if(which == openLinkIndex){
						Intent intent= new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(openUrl));
						getActivity().startActivity(intent);
					}
					else if(which == saveVideoIndex) {
						downloadUrl(video, "");
					}
					else if(which == saveImageIndex) {
						downloadUrl(image, "");
					}
					else if(which == saveUrlIndex) {
						downloadUrl(link, "");
					}
					
					if(which == copyVideoUrlIndex) {
						copyToClipboard(getActivity(), video);
					}
					else if(which == copyImageUrlIndex) {
						copyToClipboard(getActivity(), image);
					}
					else if(which == copyUrlIndex) {
						copyToClipboard(getActivity(), link);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Set before show. onDismiss runs after an item tap as well as on cancel, so the flag
		// always clears.
		linkDialogShowing = true;
		
		Dialog d = builder.create();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				linkDialogShowing = false;
			}
		});
		d.show();
	}
	
	/**
	 * Below Honeycomb the older text ClipboardManager is used; later versions set a plain-text
	 * ClipData labelled "Copied URL".
	 */
	@SuppressWarnings("deprecation")
	public static void copyToClipboard(Context context, String url) {

        int sdk = Build.VERSION.SDK_INT;
        
        if(sdk < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(url);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData
                    .newPlainText("Copied URL", url);
            clipboard.setPrimaryClip(clip);
        }
    }
	
	/**
	 * Rebuilds a URL from the current page's host alone, so the path and query are dropped, and
	 * loads it through loadUrl, which normalizes it. If the page has no URL or no host, the
	 * exception path reloads the page instead.
	 */
	private void loadDesktopSite() {
		try {
			Uri uri = Uri.parse(webView.getUrl());
			
			String url = uri.getHost();
			
			if(url.startsWith("")) {
				url = url.replaceFirst("", "");
			}
			else if(url.startsWith("mobile.")) {
				url = url.replaceFirst("mobile\\.", "");
			}
	
			loadUrl(url);
		}
		catch(Exception e) {
			webView.reload();
		}
	}
	
	/**
	 * The final false marks a real login, unlike the empty record the "Nope" choice stores with
	 * true.
	 */
	private void storePassword(String url, String username, String password, String title) {
		AuthDatabase.getInstance().insertAuth(url, username, password, title, false);
	}
	
	/**
	 * Ignores an empty username or password. When a record for the URL exists, its credentials are
	 * updated by host with no prompt. Otherwise the user is asked: Yes stores the login, Nope
	 * stores an empty record with the flag set to true, and Cancel stores nothing, so the question
	 * comes again on the next submit.
	 */
	private void askSavePassword(final String url, final String username, final String password, final String title) {
		try {
			if(username.isEmpty() || password.isEmpty()) {
				return ;
			}
			
			if(AuthDatabase.getInstance().findByUrl(url) != null) {
				// password exist. update it.
				AuthDatabase.getInstance().updateCredentials(AuthDatabase.extractHost(url), title, username, password);
				return;
			}
	
			android.support.v7.app.AlertDialog.Builder  builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			
			builder.setMessage(R.string.app_browser_confirm_save_password);
			builder.setNegativeButton(R.string.app_cancel, null);
			builder.setNeutralButton(R.string.app_nope, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AuthDatabase.getInstance().insertAuth(url, "", "", title, true);
				}
			});
			
			builder.setPositiveButton(R.string.app_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					passwordDialogShowing = false;
					storePassword(url, username, password, title);
				}
			});
			
			Dialog d = builder.create();
			d.setOnDismissListener(dismissListener);
			d.setOnCancelListener(cancelListener);
			d.show();
			
			// Set after show; dismissListener and cancelListener clear it.
			passwordDialogShowing = true;
		}
		catch(Exception e) {
		
		}
	}
	
	/**
	 * Shown on a long press of Back. It lists up to 10 earlier entries, newest first, each with
	 * its history index as the menu item id. For example, at current index 5, picking id 2 gives
	 * diff 3 and goBackOrForward(-3). Nothing is shown at the first entry.
	 */
	private void showBackHistoryMenu(View v) {
		try {
			WebBackForwardList list = webView.copyBackForwardList();
			
			final int size = list.getSize();
			final int currentIndex = list.getCurrentIndex();
			
			if(size == 0 || currentIndex <= 0) {
				return;
			}
			
			final PopupMenu popup = new PopupMenu(getActivity(), v);
			final Menu menu = popup.getMenu();
			
			for(int i = currentIndex - 1, count = 0; i >= 0 && count < 10; i--, count++) {
				menu.add(0, i, 0, list.getItemAtIndex(i).getTitle());
			}
			
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try {
						int index = item.getItemId();
						int diff = currentIndex - index;
						
						if(diff > 0) {
							webView.goBackOrForward(-diff);
						}
		
						popup.dismiss();
					}
					catch(Exception e) {
					
					}
					
					return true;
				}
			});
			
			popup.show();
		}
		catch(Exception e) {
			
			e.printStackTrace();
		}

	}
	
	private void showClearDataDialog() {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.app_menu_browser_clear_data);
		builder.setNegativeButton(R.string.app_cancel, null);
		
		// The five entries must follow the order of R.array.app_menu_browser_clear_data; all start
		// checked. The array is captured by the listener and updated on each tap, so OK reads the
		// final choices.
		final boolean[] checked = new boolean[5];
		
		checked[0] = true;
		checked[1] = true;
		checked[2] = true;
		checked[3] = true;
		checked[4] = true;
		
		builder.setMultiChoiceItems(R.array.app_menu_browser_clear_data, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
		

		builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cookies
				
				if(checked[0]) {
					try {
						// CookieSyncManager.createInstance must be called before CookieManager is
						// used on older platforms.
						CookieSyncManager.createInstance(getActivity());
						CookieManager.getInstance().removeAllCookie();
						webView.clearFormData();
					}
					catch(Exception e) {
					
					}
				}
				
				// Clears both the app's history database and the WebView's back-forward list.
				if(checked[1]) {
					try {
						HistoryDatabase.getInstance().clearAll();
						webView.clearHistory();
					}
					catch(Exception e) {
					
					}
				}
				
				if(checked[2]) {
					try {
						BookmarkDatabase.getInstance().clearBookmarks();
					}
					catch(Exception e) {
					
					}
				}
				
				if(checked[3]) {
					try {
						AuthDatabase.getInstance().deleteAll();
					}
					catch(Exception e) {
					
					}
				}
				
				// clearCache(true) also removes files cached on disk, not just in memory.
				if(checked[4]) {
					try {
						webView.clearFormData();
						webView.clearCache(true);
					}
					catch(Exception e) {
					
					}
				}
			}
		});
		builder.setCancelable(true);
		builder.show();
		
	}
	
	/**
	 * Used for popup URLs. The URL loads in the main WebView unless an ad filter matches or
	 * AdBlockManager classes it as a popup. If blocked and messages are enabled, a toast shows the
	 * first 32 characters plus "...". A URL shorter than 32 makes substring throw, so it is shown
	 * whole with no ellipsis.
	 */
	private void openUrlOrBlockAd(String value) {
		try {
			boolean shouldBlockAd = AdBlockManager.getInstance().findMatchingFilter(value) != null || 
								(AdBlockManager.getInstance().isPopupUrl(value));
			
			if(shouldBlockAd == false) {
				webView.loadUrl(value);
			}
			else {
				if (AppSettings.getBooleanPref("web_browser_ad_block_show_message", true)) {
					String adShort = value;
					
					try {
						adShort = adShort.substring(0, 32);
						adShort = adShort + "...";
					}
					catch(Exception e) {
						
					}
					
					String warun = getString(R.string.app_ad_block) + "\r\n" + adShort;
					AppUtils.showToast(getActivity(), warun, Toast.LENGTH_LONG);
				}
			}
		}
		catch(Exception e) {
		
		}
	}
	
	/**
	 * Methods that page JavaScript calls as jsinterface.name(...). They run on a WebView
	 * background thread, so the ones that touch UI post to mainHandler or to a main-looper
	 * Handler; the getters return strings directly.
	 */
	public class BrowserJSInterface{
		
		@JavascriptInterface
		public String getAndroidVersion() {
			return android.os.Build.VERSION.RELEASE;
		}
		
		@JavascriptInterface
		public String getAppName() {
			String appName = getString(R.string.app_name);

			return appName + (!AppUtils.isLiteVersion() ? "" : "");
		}
		
		@JavascriptInterface
		public String getAppVersion() {
			return CommonUtils.getVersionName(getActivity());
		}
		
		@JavascriptInterface
		public void showLicense() {
			// Built on the main looper because this method runs on the JavaScript thread, where
			// dialogs cannot be shown.
			Handler handler = new Handler(Looper.getMainLooper());
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						
						builder.setTitle(R.string.app_setting_app_info_license);
						builder.setMessage(CommonUtils.readAssetToString(getActivity(), "license.txt"));
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
								}
								catch(Exception e) {
									
								}
							}
						});
		
						builder.show();
					}
					catch(Exception e) {
					
					}
				}
			});
		}

		/**
		 * Page-reported long-press data; passes a null poster.
		 */
		@JavascriptInterface
		public void onData(final String image, final String link, final String video) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						showLinkMenu(image, link, video, null);
					}
					catch(Exception e) {
					
					}
				}
			});
		}
		
		@JavascriptInterface
		public void onData2(final String image, final String link, final String video, final String poster) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						showLinkMenu(image, link, video, poster);
					}
					catch(Exception e) {
					
					}
				}
			});
		}
		
		/**
		 * Receives the content type, body text and location that onPageFinished asks the page for,
		 * and forwards them to checkRssFeed on the main thread.
		 */
		@JavascriptInterface
		public void onLoadEnd(final String contentType, final String source, final String url) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						checkRssFeed(contentType, source, url);
					}
					catch(Exception e) {
						
					}
				}
			});
		}
		
		
		/**
		 * Drops the report unless the URL's host matches, ignoring case, the host of the page now
		 * in the WebView. Credentials are therefore stored only under the host being shown.
		 */
		@JavascriptInterface
		public void onPassword(final String url, final String username, final String password, final String formName) {
			mainHandler.post(new Runnable() {
				public void run() {
					try {
						String host = getHost2(url);
						String currentUrl = webView != null ? webView.getUrl() : null;
						
						if(host == null || currentUrl == null || !host.equalsIgnoreCase(getHost2(currentUrl))) {
							return;
						}
						
						askSavePassword(url, username, password, formName);
					}
					catch(Exception e) {
					
					}
				}
			});
		}
		
		/**
		 * Each URL is offered once until seenUrls is replaced on the next navigation or finished
		 * page. The menu appears only when video is supported.
		 */
		@JavascriptInterface
		public void onVideo(final String url) {
			if(url == null || url.length() == 0) {
				return;
			}
			
			try {
				if(seenUrls.contains(url) == false) {
					seenUrls.add(url);
					
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								if(AppUtils.isVideoSupported()) {
									showLinkMenu("", "", url, null);
								}
							}
							catch(Exception e) {
							}
						}
					});
				}
			}
			catch(Exception e) {
			}
		}
		
		/**
		 * Unlike onVideo, this has no duplicate check and no video-support check, so the same URL
		 * can be offered again.
		 */
		@JavascriptInterface
		public void onVideoForce(final String url) {
			if(url.length() == 0) {
				return;
			}
			
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						showLinkMenu("", "", url, null);
					}
					catch(Exception e) {
					}
				}
			});
		}
	}
	
	/**
	 * Handles the page lifecycle, URL overrides, HTTP auth, SSL prompts and zoom. Both
	 * shouldOverrideUrlLoading overloads use handleUrlOverride.
	 */
	class BrowserWebViewClient extends WebViewClient {
		
		/**
		 * Returns true when the app takes the navigation. Torrent and magnet links open the
		 * torrent dialog. Other non-http(s)/ftp schemes start an external ACTION_VIEW when the
		 * custom-scheme setting is on, and otherwise go to the WebView. An ad-filter match blocks
		 * the load. Other URLs stop the video timer, reset seenUrls and load normally. If
		 * startActivity throws, the inner catch continues to the ad check.
		 */
		private boolean handleUrlOverride(WebView view, String url) {
			try {
				String rawUrl = "" + url;
				
				if(tryOpenTorrent(url, null, null, true)) {
					return true;
				}
				
				try {
					if(url.startsWith("http://") == false && url.startsWith("https://") == false && url.startsWith("ftp://") == false) {
						boolean allowCustomScheme= AppSettings.getBooleanPref("web_browser_support_custom_scheme", false);
						
						if(allowCustomScheme == true) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							getActivity().startActivity(intent);
							return true;
						}
						
						return false;
					}
				}
				catch(Exception e) {
				
				}
				
				boolean cancel = false;
				
				if(AdBlockManager.getInstance().findMatchingFilter(url) != null) {
					cancel = true;
				}
				
				if(cancel) {
					if(AppSettings.getBooleanPref("web_browser_ad_block_show_message", true)) {
						String adShort = url;
						
						try {
							// The toast shows at most the first 32 characters; shorter URLs make
							// substring throw and are shown whole.
							adShort = adShort.substring(0, 32);
							adShort = adShort + "...";
						}
						catch(Exception e) {
							
						}
						
						String warun = getString(R.string.app_ad_block) + "\r\n" + adShort;
						AppUtils.showToast(getActivity(), warun, Toast.LENGTH_LONG);
					}
					
					return true;
				}
				
				
				if(AppUtils.isVideoSupported()) {
					view.loadUrl("javascript:___zd_stopTimer()");
				}
				
				// A new set per navigation lets the next page offer its videos again.
				seenUrls = new HashSet<String>();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		
		/**
		 * Clears the loading state and restores the refresh icon. Cookies are flushed with flush
		 * on Lollipop and later, and CookieSyncManager.sync before that. The header shows the
		 * host. In editable mode it then resets seenUrls, runs restoreScript, starts the video
		 * timer and records history. Otherwise the header shows the page title. Finally it asks
		 * the page for onLoadEnd data, fills saved passwords and updates the back button.
		 */
		@Override
		public void onPageFinished(WebView view, final String url) {
			pageLoading = false;
			pendingUrl = null;
			
			try {
				if(progressBar != null)
					progressBar.setVisibility(View.GONE);
				
				if(refreshButton != null)
					refreshButton.setImageResource(R.drawable.ic_refresh_white_24dp);
			}
			catch(Exception e) {
			
			}
			
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CookieManager.getInstance().flush();
				}
				else {
					CookieSyncManager.getInstance().sync();
				}
			}
			catch(Exception e){
			
			}
			
			try {
				Uri uri = Uri.parse(view.getUrl());
				setTitleText2(uri.getHost());
			}
			catch(Exception e) {
			
			}
			
			if(urlEditable) {
				seenUrls = new HashSet<String>();
				
				try {
					view.loadUrl(restoreScript);
					
					if(AppUtils.isVideoSupported()) {
						view.loadUrl("javascript:___zd_startTimer();");
					}
					
					// History is recorded unless "browser_disable_history" is set, and only for
					// pages with a non-empty title.
					boolean disableHistory = PreferenceStore.getBoolean(getActivity(), "browser_disable_history", false);
					
					if(disableHistory == false) {
						if(view.getTitle() != null && view.getTitle().length() > 0) {
							HistoryDatabase.getInstance().addEntry(view.getTitle(), url);
						}
					}
				}
				catch(Exception e) {
				}
			}
			else {
				try {
					setTitleText(view.getTitle());
				}
				catch(Exception e) {
				
				}
			}
			
			try {
				view.loadUrl("javascript:jsinterface.onLoadEnd(document.contentType, document.body.innerText, window.location.href);");
			}
			catch(Exception e) {
			
			}
			
			fillSavedPassword(view, url);
			
			updateBackButton();
		}
		
		/**
		 * The refresh icon becomes a close icon so that a tap stops the load. The bar starts at 10
		 * so it shows before the first progress callback. The favicon and host are updated from
		 * the start event.
		 */
		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			pageLoading = true;
			
			if(urlEditable == false) {
				setTitleText("Loading...");
			}
			
			try {
				if(AppUtils.isVideoSupported()) {
					view.loadUrl("javascript:___zd_stopTimer();");
				}
			}
			catch(Exception e) {
			
			}
			
			try {
				if(refreshButton != null)
					refreshButton.setImageResource(R.drawable.ic_close_white_24dp);
				
				if(progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(10);
				}
			}
			catch(Exception e) {
			
			}
			
			try {
				faviconView.setImageBitmap(favicon);
				faviconView.setVisibility(favicon != null ? View.VISIBLE : View.GONE);
				
				Uri uri = Uri.parse(url);
				setTitleText2(uri.getHost());
			}
			catch(Exception e) {
			
			}
		}
		
		/**
		 * Resets the same loading state as onPageFinished but skips scripts, history and password
		 * fill. Newer platforms call this overload only for main-frame errors.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			pageLoading = false;
			pendingUrl = null;
			
			try {
				if(progressBar != null)
						progressBar.setVisibility(View.GONE);
				
				if(refreshButton != null)
					refreshButton.setImageResource(R.drawable.ic_refresh_white_24dp);
			}
			catch(Exception e) {
			
			}
			
			updateBackButton();
		}
		
		/**
		 * String overload, used by platform versions that do not call the WebResourceRequest one.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (handleUrlOverride(view, url)) {
				return true;
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		/**
		 * Falls back to default handling when handleUrlOverride declines or throws.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					String url = request.getUrl().toString();
					
					if (handleUrlOverride(view, url)) {
						return true;
					}
				}
			}
			catch(Exception e) {
			
			}
			
			return super.shouldOverrideUrlLoading(view, request);
		}
		
		/**
		 * Lite builds only show a message. Otherwise a sign-in dialog appears, and OK passes the
		 * typed username and password to handler.proceed.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
			if(progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			
			if(AppUtils.isLiteVersion()) {
				AppUtils.showMessage(R.string.app_authorization_required_lite_desc, getActivity());
				return;
			}
			
			View view2 = getActivity().getLayoutInflater().inflate(R.layout.app_signin, null);
			
			final EditText usernameField = (EditText)view2.findViewById(R.id.username);
			final EditText passwordField = (EditText)view2.findViewById(R.id.password);
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(view2);
			builder.setCancelable(true);
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					}
					catch(Exception e) {
						
					}
					
					handler.proceed(usernameField.getText().toString(), passwordField.getText().toString());
				}
			});
			
			builder.create().show();
		}
		
		/**
		 * The dialog is titled with the failing URL's host and shows a message for the primary
		 * error. Continue proceeds with the load. Show Certificate cancels the load and opens
		 * SslCertificateDialog. Cancel cancels. The dialog cannot be dismissed with Back, so the
		 * user must pick one of these and the handler always gets an answer.
		 */
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
			String url = error.getUrl();
			
			try {
				url = Uri.parse(url).getHost();
			}
			catch(Exception e) {
				
			}
			
			final String message = sslErrorMessage(error.getPrimaryError());
			
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.notification_error_ssl_cert_invalid_title) + " - " + url).setMessage(message).
			setPositiveButton(R.string.app_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			}).setNeutralButton(R.string.app_show_certificate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
					SslCertificateDialog dialog2 = new SslCertificateDialog(getActivity(), error.getCertificate());
					dialog2.setPositiveButton(R.string.app_done, null).show();
					
				}
			}).setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			}).setCancelable(false).create();
			
			alertDialog.show();
		}
		
		/**
		 * Maps the primary SslError code to a message; codes not listed get the generic invalid
		 * message.
		 */
		private String sslErrorMessage(int error) {
			int messageId = R.string.app_ssl_error_invalid;
			
			if(error == SslError.SSL_NOTYETVALID) {
				messageId = R.string.app_ssl_error_not_yet_valid;
			}
			else if(error == SslError.SSL_EXPIRED) {
				messageId = R.string.app_ssl_error_expired ;
			}
			else if(error == SslError.SSL_IDMISMATCH) {
				messageId = R.string.app_ssl_error_id_mismatch;
			}
			else if(error == SslError.SSL_UNTRUSTED) {
				messageId = R.string.app_ssl_error_untrusted;
			}
			else if(error == SslError.SSL_DATE_INVALID) {
				messageId = R.string.app_ssl_error_date_invalid;
			}
			
			return getString(messageId);
		}
		
		/**
		 * Passes the new scale to ZWebView.setZoomScale; views that are not a ZWebView are skipped
		 * by the catch.
		 */
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			try {
				ZWebView w2 = (ZWebView)view;
				w2.setZoomScale(newScale);
			}
			catch(Exception e) {
				
			}
			
			super.onScaleChanged(view, oldScale, newScale);
		}
	}
	
	/**
	 * Returns no header when the URL is not editable. An existing bar is detached from its old
	 * parent and reused, so the favicon, title and refresh fields the clients update stay current.
	 * A new bar is a RelativeLayout with a 16dp favicon on the left, a 22dp refresh button on the
	 * right and the title between them. Tapping the bar opens SearchFragment.
	 */
	@Override
	protected View createHeaderView() {
		if(urlEditable == false) {
			return null;
		}
		
		if(titleBar != null) {
			CommonUtils.removeFromParent(titleBar);
			
			return titleBar;
		}
		
		RelativeLayout titleLayout = new RelativeLayout(getActivity());
		titleBar = titleLayout;
		titleBar.setBackgroundResource(R.drawable.app_shape_border_round);
		
		faviconView = new ImageView(getActivity());
		// Generated ids are needed because the RIGHT_OF and LEFT_OF rules below refer to them.
		CommonUtils.generateViewId(faviconView);
		
		titleView2 = new TextView(getActivity());
		CommonUtils.generateViewId(titleView2);
		titleView2.setTextSize(14);
		titleView2.setMaxLines(1);
		titleView2.setTextColor(android.graphics.Color.rgb(240, 240, 244));
		titleView2.setEllipsize(TextUtils.TruncateAt.END);
		titleView2.setGravity(android.view.Gravity.CENTER);
		
		refreshButton = new ImageView(getActivity());
		CommonUtils.generateViewId(refreshButton);
		refreshButton.setImageResource(R.drawable.ic_refresh_white_24dp);
		refreshButton.setAdjustViewBounds(true);
		
		int logoSize = CommonUtils.dpToPx(getActivity(), 16);
		int refreshSize = CommonUtils.dpToPx(getActivity(), 22);

		RelativeLayout.LayoutParams logoParam = new RelativeLayout.LayoutParams(logoSize, logoSize);
		RelativeLayout.LayoutParams refreshParam = new RelativeLayout.LayoutParams(refreshSize, refreshSize);
		RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		logoParam.leftMargin = CommonUtils.dpToPx(getActivity(), 5);
		refreshParam.rightMargin = CommonUtils.dpToPx(getActivity(), 4);
		
		logoParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		refreshParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		refreshParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		titleParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		
		titleParam.addRule(RelativeLayout.RIGHT_OF, faviconView.getId());
		titleParam.addRule(RelativeLayout.LEFT_OF, refreshButton.getId());
		
		titleParam.leftMargin = titleParam.rightMargin = CommonUtils.dpToPx(getActivity(), 2);
		
		titleLayout.addView(faviconView, logoParam);
		titleLayout.addView(titleView2, titleParam);
		titleLayout.addView(refreshButton, refreshParam);
		
		// The same button stops a loading page or reloads a finished one, matching the icon
		// onPageStarted and onPageFinished set.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView != null) {
					if(pageLoading) {
						webView.stopLoading();
					}
					else {
						webView.reload();
					}
				}
			}
		});
		titleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBrowserOverlay();
			}
		});
		
		return titleBar;
	}
	
	/**
	 * Opens SearchFragment in the content layout through the child fragment manager. The current
	 * page URL, if any, is passed as "url".
	 */
	private void openBrowserOverlay() {
		try {
			Bundle b = new Bundle();
			
			if(webView != null) {
				if(webView.getUrl() != null) {
					b.putString("url", webView.getUrl());
				}
			}
			
			FragmentUtil.replaceFragment(getChildFragmentManager(), SearchFragment.class, getContentLayout().getId(), b, null);
		}
		catch(Exception e) {	
		}
	}
	
	/**
	 * The index follows the order of createRightButtons: 0 back, 1 home, 2 menu. With no home URL
	 * set, Home asks for one with EditDialog, then saves and loads it. In the menu, Forward is
	 * enabled only when there is forward history. The desktop toggle flips its preference before
	 * reading the user agent back from AppSettings, then loads the desktop site or reloads.
	 */
	@Override
	protected void onRightButtonClick(View v, int index) {
		try {
			if (index == 0) {
				webView.goBack();
			}
			else if(index == 1) {
				final String homeUrl = AppSettings.getStringPref("web_browser_home_url", "");
				
				if (homeUrl.isEmpty()) {
					new EditDialog(getActivity(), getActivity().getString(R.string.app_home_url), null, "", getActivity().getString(R.string.app_home_url_not_exist), true, true, 256, 16, new EditDialog.EditDialogCallback() {
						@Override
						public void onEditReady(EditText editText) {
							
						}
						
						@Override
						public void onConfirm(String text) {
							AppSettings.setStringPref("web_browser_home_url", text);
							loadUrl(text);
						}
						
						@Override
						public void onCancel2(String text) {
						}
					}).show();
				}
				else {
					loadUrl(homeUrl);
				}
			}
			else if(index == 2) {
				PopupMenu popup = new PopupMenu(getActivity(), v);
				popup.inflate(R.menu.app_browser_context_menu);
					
				popup.getMenu().findItem(R.id.menu_browser_go_forward).setEnabled(webView.canGoForward());
				popup.getMenu().findItem(R.id.menu_browser_show_desktop).setCheckable(true);
				popup.getMenu().findItem(R.id.menu_browser_show_desktop).setChecked(AppSettings.getBooleanPref("browser_show_desktop_mode", false));
				
				popup.getMenu().findItem(R.id.menu_browser_block_popup).setCheckable(true);
				popup.getMenu().findItem(R.id.menu_browser_block_popup).setChecked(AppSettings.getBooleanPref("web_browser_block_popup", false));
				
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int itemId = item.getItemId();
						
						if(itemId == R.id.menu_browser_go_forward) {
							webView.goForward();
						}
						else if(itemId == R.id.menu_browser_add_bookmark) {
							if(webView.getUrl() != null && webView.getUrl().length() > 0) {
								new BookmarkDialog(getActivity(), webView.getTitle(), webView.getUrl(), false, -1L).show();
							}
							
							return true;
						}
						else if(itemId == R.id.menu_browser_show_list) {
							Bundle b = new Bundle();
							b.putString("url", webView.getUrl());
							FragmentUtil.replaceFragment(getChildFragmentManager(), BrowserTabsFragment.class, getContentLayout().getId(), b, null);
							
							return true;
						}
						else if(itemId == R.id.menu_browser_show_desktop) {
							AppSettings.setBooleanPref("browser_show_desktop_mode", !AppSettings.getBooleanPref("browser_show_desktop_mode", false));
							webView.getSettings().setUserAgentString(AppSettings.getInstance().getUserAgent());
							
							if(AppSettings.getBooleanPref("browser_show_desktop_mode", false)) {
								loadDesktopSite();
							}
							else {
								webView.reload();
							}
							
							return true;
						}
						else if(itemId == R.id.menu_browser_block_popup) {
							AppSettings.setBooleanPref("web_browser_block_popup", !AppSettings.getBooleanPref("web_browser_block_popup", false));
						}
						else if(itemId == R.id.menu_browser_clear_data) {
							showClearDataDialog();
						}
						
						return false;
					}
				});
				
				popup.show();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A long press on Back opens the history list; other buttons leave long presses unconsumed.
	 */
	@Override
	protected boolean onRightButtonLongClick(View v, int index) {
		if(index == 0) {
	    	showBackHistoryMenu(v);
			return true;
		}
		
		return false; 	
	}
	
	/**
	 * This order fixes the indexes that onRightButtonClick and onRightButtonLongClick test;
	 * backButton is kept so updateBackButton can dim it.
	 */
	@Override
	protected View[] createRightButtons() {
		backButton = new ImageView(getActivity());
		backButton.setImageResource(R.drawable.ic_arrow_back_white_24dp);
				
		ImageView btn2 = new ImageView(getActivity());
		btn2.setImageResource(R.drawable.ic_home_white_24dp);
		
		ImageView btn3 = new ImageView(getActivity());
		btn3.setImageResource(R.drawable.ic_more_vert_white_24dp);
		
		return new View[]{backButton, btn2, btn3} ;
	}
	
	public static boolean isDownloadableUrl(String downloadUrl) {
		try {
			Uri uri = Uri.parse(downloadUrl);
			String scheme = uri.getScheme();
		
			 if( !scheme.equalsIgnoreCase("http") &&
					 !scheme.equalsIgnoreCase("https")) {
				 return false;
			 }
			 
			 String ext = FilenameUtils.getExtension(downloadUrl);
			 
			 if(ext.equalsIgnoreCase("apk")) {
				 return false;
			 }
		}
		catch(Exception e) {
			
		}
		
		if(AppUtils.isVideoSupported()) {
			return true;
		}
		
		if(ZWebView.isYoutubeUrl(downloadUrl)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * A host with no entry starts at 0, so its first call stores 1.
	 */
	private void incrementHostCount(String url) {
		try {
			String host = getHost2(url);
			
			Integer count = hostAlertCounts.get(host);
			
			if(count == null) {
				count = 0;
			}
			
			hostAlertCounts.put(host, count.intValue() + 1);
		}
		catch(Exception e) {
			
		}
	}
	
	private void clearHostCount (String url) {
		try {
			String host = getHost2(url);
			
			hostAlertCounts.remove(host);
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Returns the URL's host, or null when there is none or url is null.
	 */
	public String getHost2(String url) {
		try {
			Uri uri = Uri.parse(url);
			
			return uri.getHost();
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Normalizes the URL with ZWebView.normalizeUrl and lets tryOpenTorrent take torrent and
	 * magnet links first. Returns true only when the WebView was asked to load. It returns false
	 * after a torrent dialog or on any exception, for example when webView is null.
	 */
	public boolean loadUrl(String url) {
		try {
			String fixedUrl = ZWebView.normalizeUrl(url);
			
			if(!tryOpenTorrent(fixedUrl, null, null, true)) {
				webView.loadUrl(fixedUrl);
				return true;
			}
		}
		catch(Exception e) {
			
		}
		
		return false;
	}
	
	/**
	 * Does nothing while no header has been built.
	 */
	public void setTitleText2(String text) {
		if(titleView2 != null) {
			titleView2.setText(text);
		}
	}
	
	/**
	 * Returns true only when it showed TorrentAddDialog: for the mime type
	 * application/x-bittorrent, or for a magnet or agnet scheme. The referer flag chooses between
	 * the current page URL and null. Everything else returns false, including file URLs and
	 * .torrent paths or names, which callers handle. A URL with no scheme throws inside the try
	 * and gives false.
	 */
	public boolean tryOpenTorrent(String original, String filename, String mimeType, boolean referer) {
		
		try {
			String referer_test = null;
			
			if(webView.getUrl() != null) {
				referer_test = webView.getUrl();
			}
			
			if(mimeType != null && mimeType.equalsIgnoreCase("application/x-bittorrent")) {
				TorrentAddDialog.showDialog(getChildFragmentManager(), original, referer ? referer_test : null, false);
				return true;
			}
				
			Uri uri = Uri.parse(original);
			
			if(uri.getScheme().equalsIgnoreCase("magnet") || uri.getScheme().equalsIgnoreCase("agnet")) {
				String torrent = original;
				
				if(uri.getScheme().equalsIgnoreCase("agnet")) {
					torrent = "" + original;
				}
				
				TorrentAddDialog.showDialog(getChildFragmentManager(), torrent, referer ? referer_test : null, false);
				return true;
			}
	
			if(uri.getScheme().equalsIgnoreCase("file") || FilenameUtils.getExtension(uri.getPath()).equalsIgnoreCase("torrent")) {
				return false;
			}
			
			if(filename != null) {
				if(FilenameUtils.getExtension(filename).equalsIgnoreCase("torrent")) {
					return false;
				}
			}
		}
		catch(Exception e) {
			
		}
		return false;
	}
	
	/**
	 * Stops the page's video timer and pauses the WebView; onPause calls it.
	 */
	@Override
	public void onHide2() {
		try {
			AppUtils.log("----------------- onHide(): " + toString());
			
			if(AppUtils.isVideoSupported()) {
				webView.loadUrl("javascript:___zd_stopTimer();");
			}
			
			webView.onPause();
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Resumes the WebView before restarting the video timer; onResume calls it.
	 */
	@Override
	public void onShow2() {
		try {
			AppUtils.log("----------------- onShow(): " + toString());
			
			webView.onResume();
			
			if(AppUtils.isVideoSupported()) {
				webView.loadUrl("javascript:___zd_startTimer();");
			}
		}
		catch(Exception e) {
			
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		onHide2();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		onShow2();
	}
	
	/**
	 * The WebView is destroyed before super.onDestroy. The observers are removed so
	 * NotificationCenter no longer calls into this fragment.
	 */
	@Override
	public void onDestroy() {
		releaseResources();
		
		try {
			webView.destroy();
		}
		catch(Exception e) {
		
		}
		
		rootView = null;
		
		super.onDestroy();
		
		NotificationCenter.getInstance().removeObserver("NOTI_NAVIGATION", this);
		NotificationCenter.getInstance().removeObserver("NOTI_DOWNLOAD", this);
		NotificationCenter.getInstance().removeObserver(RESET_BROWSER_NOTI, this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			// Stores the WebView's back-forward state in outState. setupWebView skips the "url"
			// argument when such state exists.
			webView.saveState(outState);
		}
		catch(Exception e) {
		
		}
	}
	
	/**
	 * Reuses the long-lived rootView, detaching it first because a view cannot have two parents.
	 * The back button is refreshed because the header buttons may have been rebuilt.
	 */
	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		if(rootView == null) {
			initViews(savedInstanceState);
		}
		else {
			CommonUtils.removeFromParent(rootView);
		}
		
		updateBackButton();
		
		return rootView;
	}

	@NotificationCenter.NotificationHandler
	public void notiNavigation(Object data) {
		try {
			// The data must be a URL String; any other type fails the cast and is ignored.
			pendingUrl = (String)data;
			loadUrl(pendingUrl);
		}
		catch(Exception e) {
		}
	}
	
	@NotificationCenter.NotificationHandler
	public void notiDownload(Object data) {
		try {
			String url = (String)data;
			
			// Offers each URL once, using the same seenUrls set as onVideo.
			if(seenUrls.contains(url) == false) {
				seenUrls.add(url);
				
				showLinkMenu("", "", url, null);
			}
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Destroys the current WebView and clears last_url so the next start does not reopen the page
	 * that caused the reset. It builds a new WebView with no saved state, then shows a
	 * non-cancelable dialog whose OK exits the app through AppUtils.prepareExit and
	 * TorrentService.exitApp.
	 */
	@NotificationCenter.NotificationHandler
	public void notiResetBrowser(Object data) {
		try {
			webView.destroy();
		}
		catch(Exception e) {
		
		}
		
		try {
			PreferenceStore.putString(getActivity(), "last_url", "");
			
			setupWebView((FrameLayout)rootView.findViewById(R.id.webViewLayout), null);
			
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.app_browser_destory_desc);
			
			builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.prepareExit();
					
					TorrentService.exitApp();
				}
			});
			
			builder.setCancelable(false);
			
			android.support.v7.app.AlertDialog dialog = builder.create();
			
			dialog.show();
		}
		catch(Exception e) {
		
		}
	}
	
	public ZWebView getWebView() {
		return webView;
	}
	
	public void hideFullscreenVideo() {
		chromeClient.exitFullscreen();
	}
	
	public boolean isFullscreen() {
		return fullscreenActive;
	}
	
	/**
	 * Half alpha shows there is no back history. Before the buttons exist backButton is null, and
	 * the catch skips this.
	 */
	private void updateBackButton() {
		try {
			backButton.setAlpha(webView.canGoBack() ? 1.0f : 0.5f);
		}
		catch(Exception e) {
		
		}
	}
	
	/**
	 * Returns true when Back was used here. If the activity has its own back stack, it returns
	 * false so the activity handles Back. Otherwise it pops a child overlay such as search or
	 * tabs, then leaves fullscreen video, then goes back in web history. If none applies it
	 * returns false.
	 */
	public boolean handleBackPressed() {
		try {
			if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
				return false;
			}
			
			if(getChildFragmentManager().getBackStackEntryCount() > 0) {
				getChildFragmentManager().popBackStack();
				
				return true;
			}
			
			if(isFullscreen()) {
				hideFullscreenVideo();
				return true;
			}
			else if(webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		catch(Exception e) {
			
		}
		
		return false;
	}
}
