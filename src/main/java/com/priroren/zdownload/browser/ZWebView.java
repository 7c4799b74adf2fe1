/*
 * A WebView that fixes its own browser settings, sends the app's chosen user agent with each page
 * load, and reports long-pressed links and images to page script. Long presses use either the
 * WebView hit test or, failing that, the last touch-down point converted to page coordinates.
 * Loads of direct http(s) audio or video links also post a download-confirm notification, and the
 * page is loaded anyway. Hardware acceleration and user-agent changes arrive through
 * NotificationCenter and are applied once during construction.
 */
package com.priroren.zdownload.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.setting.AppSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZWebView extends WebView {

    public static final String HW_ACC_CHANGED_NOTI = "NOTI_HW_ACC_CHANGED_ZWEBVIEW";
    public static final String USER_AGENT_CHANGED_NOTI = "NOTI_USER_AGENT_CHANGED_ZWEBVIEW";

    /**
     * A value of -1 or any non-positive value means no override, so getScale falls back to the
     * WebView's own scale.
     */
    float zoomScale = -1;
    /**
     * Last ACTION_DOWN position in view pixels, written by onTouchEvent and read by
     * handleLongClick when the hit test finds no link or image.
     */
    PointF clickPoint = new PointF();

    public ZWebView(Context context) {
        super(context);
        init(null);
    }

    public ZWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ZWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ZWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init(attrs);
    }

    /**
     * Every constructor ends here, so each instance gets the same settings, long-press listener,
     * observers and initial layer type and user agent.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void init(AttributeSet attrs) {

        // Enable Javascript
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false); // 버튼 Zoom 컨트롤 제거
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        webSettings.setLoadWithOverviewMode(true);
        // window.open을 동작하게 하기 위해
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                handleLongClick(v);
                // Returning false leaves the long press unconsumed, so the WebView's default
                // long-press handling still runs after the script call.
                return false;
            }
        });

        try {
            // Remote content debugging is switched on only on API 19 or later and only when the
            // installed app is flagged debuggable.
            if (Build.VERSION.SDK_INT >= 19 && (getContext().getPackageManager().
                    getApplicationInfo(getContext().getPackageName(), 0).flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                setWebContentsDebuggingEnabled(true);
            }
        } catch (Exception e) {}

        // Observers are registered by method name, so these strings must keep matching the handler
        // methods below.
        NotificationCenter.getInstance().addObserver(HW_ACC_CHANGED_NOTI, this, "notiHWAccChanged");
        NotificationCenter.getInstance().addObserver(USER_AGENT_CHANGED_NOTI, this, "notiUserAgentChanged");

        // The handlers are called directly once so the current preferences apply before any
        // notification is posted.
        notiHWAccChanged(null);
        notiUserAgentChanged(null);
    }

    /**
     * Gives the link or image under the finger to jsinterface.onData, with an image URL as the
     * first argument and a link URL as the second. Any exception is swallowed.
     */
    private boolean handleLongClick(View v) {
        try {
            WebView webView = (WebView) v;

            WebView.HitTestResult hrLink = webView.getHitTestResult();

            if (hrLink.getExtra() != null) {
                if (hrLink.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
                    this.loadUrl("javascript:jsinterface.onData(''," + toJsStringLiteral(hrLink.getExtra()) + ",'');");
                    return true;
                } else if (hrLink.getType() == HitTestResult.IMAGE_TYPE || hrLink.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    this.loadUrl("javascript:jsinterface.onData(" + toJsStringLiteral(hrLink.getExtra()) + ",'','');");
                    return true;
                }
            }

            // Converts view pixels to page coordinates: a touch at (100, 200) with scroll (0, 400)
            // and scale 2 becomes (50, 300).
            float scale = getScale();
            PointF real = new PointF(clickPoint.x, clickPoint.y);
            real.x += webView.getScrollX();
            real.y += webView.getScrollY();
            real.x /= scale;
            real.y /= scale;
            String jsCode = "___zd_getImageAndLink(" + real.x + "," + real.y + ");";
            this.loadUrl("javascript:" + jsCode);
        } catch (Exception e) {}

        return true;
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) sb.append('0');
                sb.append(hex);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    public static boolean isYoutubeUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (uri.getHost().indexOf("youtube") >= 0 || uri.getHost().indexOf("youtu.be") >= 0) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;

    }

    /**
     * Returns empty input and about:blank unchanged. URLs with an http, https, file, magnet or
     * agnet scheme also come back as given. Anything else becomes a web URL or a Google search.
     */
    public static String normalizeUrl(String url) {
        url = url.trim();

        if (url.length() == 0) return url;

        if (url.equalsIgnoreCase("about:blank")) return url;

        String normalizedUrl = null;
        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        if (scheme == null) {    //addressBar에 url만 입력한 경우
            normalizedUrl = "http://" + url;
        } else if (scheme != null) {
            if (scheme.equalsIgnoreCase("http")
                    || scheme.equalsIgnoreCase("https")
                    || scheme.equalsIgnoreCase("file")
                    || scheme.equalsIgnoreCase("magnet")
                    || scheme.equalsIgnoreCase("agnet")) {
                return url;
            }
        }

        if (normalizedUrl != null && isWebUrl(normalizedUrl)) {
            // webUrl이면 그냥 리턴
            url = normalizedUrl;
        } else {
            //웹 검색을 하기 위한 경우
            try {
                url = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            url = "http://www.google.com/search?q=" + url;
        }

        return url;
    }

    public static boolean isWebUrl(String url) {
        String regex = "http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&amp;=]*)?";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);

        return matcher.matches();
    }

    public PointF getClickPoint() {
        return clickPoint;
    }

    @Override
    public float getScale() {
        // A positive zoomScale from setZoomScale takes the place of the WebView's own scale in
        // handleLongClick's coordinate conversion.
        if (zoomScale > 0) {
            return zoomScale;
        }
        return super.getScale();
    }

    @Override
    public void loadUrl(String url) {

        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            // Only http(s) URLs that pass isDownloadableUrl are checked. A missing scheme or an
            // unknown extension causes an exception that is caught, and the load goes on.
            if ((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && BrowserFragment.isDownloadableUrl(url)) {

                String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                // direct media links ask for a download confirmation
                if (type.startsWith("video") || type.startsWith("audio")) {
                    String referer = "";
                    try {
                        referer = getUrl();
                    } catch (Exception e) {
                    }

                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("url", url);
                    // The referer is the page being shown before this load, or an empty string if
                    // reading it fails.
                    data.put("referer", referer);
                    NotificationCenter.getInstance().postNotification("NOTI_DOWNLOAD_CONFIRM", data);
                }
            }
        } catch (Exception e) {
        }
        // A non-empty app user agent is sent as a header. x-requested-with is sent empty on every
        // such load.
        try {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            try {
                if (AppSettings.getInstance().getUserAgent().length() > 0) {
                    extraHeaders.put("User-Agent", AppSettings.getInstance().getUserAgent());
                }
            } catch (Exception e) {
            }

            extraHeaders.put("x-requested-with", "");
            super.loadUrl(url, extraHeaders);
            return;
        } catch (Exception e) {
        }
        // Reached only if the header-carrying load throws, so the URL is still loaded without
        // extra headers.
        super.loadUrl(url);
    }

    @NotificationCenter.NotificationHandler
    public void notiHWAccChanged(Object data) {
        try {
            // With no saved preference, the layer is hardware on Lollipop or later and software
            // before that.
            setLayerType(AppSettings.getBooleanPref("web_browser_hwacc_enable", AppSettings.isLollipopOrLater()) ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        } catch (Throwable t) {

        }
    }

    @NotificationCenter.NotificationHandler
    public void notiUserAgentChanged(Object data) {
        try {
            getSettings().setUserAgentString(AppSettings.getInstance().getUserAgent());
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only the down position is kept, so later moves in the same gesture don't shift the point
        // a long press reports.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            clickPoint.x = ev.getX();
            clickPoint.y = ev.getY();
        }
        boolean ret = super.onTouchEvent(ev);

        return ret;
    }

    public void setZoomScale(float zoomScale) {
        this.zoomScale = zoomScale;
    }
}
