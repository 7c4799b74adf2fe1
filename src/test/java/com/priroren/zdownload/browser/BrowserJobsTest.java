/*
 * Exercises BrowserFragment and its companion screens as a user reaches them from MainActivity,
 * with the test playing the WebView engine. Page events are made by calling the WebViewClient,
 * WebChromeClient, DownloadListener and JavaScript interface that the app registered on
 * Robolectric's ShadowWebView. The RecordingWebView shadow replaces that shadow for the whole
 * class and keeps every address the app loads in a static list; tests clear the list before the
 * step they check. notFirstRun marks the app as already initialised before each test, so startup
 * goes straight to the browser. The helpers chain: browser starts the activity and returns its
 * fragment, and rightButton, menu, press and pick each drain the main looper after their click.
 */
package com.priroren.zdownload.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.MainActivity;
import com.priroren.zdownload.R;
import com.priroren.zdownload.download.DownloadItem;
import com.priroren.zdownload.download.DownloadManager;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.rss.RssDatabaseHelper;
import com.priroren.zdownload.rss.RssFeed;
import com.priroren.zdownload.rss.RssFeedEditDialog;
import com.priroren.zdownload.rss.RssFeedManager;
import com.priroren.zdownload.setting.AppSettings;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The browser's jobs, from the app's start; the WebView's page callbacks are made as the WebView makes them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserJobsTest.RecordingWebView.class)
public class BrowserJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by browser(Intent) and used to read the activities the browser starts.
     */
    private MainActivity activity;

    @Before
    public void notFirstRun() {
        // Gives init_app a value before each start, so the first-run path is skipped.
        PreferenceStore.putLong(app, "init_app", 1L);
    }

    private BrowserFragment browser(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        // Assumes the intent leads to the browser screen; any other fragment makes the cast fail.
        return (BrowserFragment) activity.getCurrentFragment();
    }

    private BrowserFragment browser() {
        return browser(new Intent(Intent.ACTION_MAIN).putExtra("menu_key", "browser"));
    }

    private BrowserFragment browser(String url) {
        return browser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loaded(BrowserFragment browser) {
        // Robolectric's shadow keeps only the most recent address, so this shows where the browser
        // ended up.
        return shadowOf(browser.getWebView()).getLastLoadedUrl();
    }

    /**
     * The header buttons sit two parents above backButton. Index 0 goes back, 1 opens the
     * home-address dialog and 2 opens the more menu.
     */
    private static void rightButton(BrowserFragment browser, int index) {
        ViewGroup buttons = (ViewGroup) browser.backButton.getParent().getParent();
        buttons.getChildAt(index).performClick();
        idle();
    }

    /**
     * The shadow popup is not drawn, so the item is found in its menu and its listener is called
     * directly.
     */
    private static void menu(BrowserFragment browser, int itemId) {
        rightButton(browser, 2);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void pick(AlertDialog dialog, int position) {
        ListView items = dialog.getListView();
        // The row view comes from the adapter because the list is not laid out.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
        idle();
    }

    /**
     * Finds the add dialog among the browser's child fragments and dismisses it, so a later search
     * cannot return the same one; its arguments stay readable. Returns null when there is none.
     */
    private static TorrentAddDialog addDialog(BrowserFragment browser) {
        for (Fragment f : browser.getChildFragmentManager().getFragments())
            if (f instanceof TorrentAddDialog) {
                ((TorrentAddDialog) f).dismissAllowingStateLoss();
                idle();
                return (TorrentAddDialog) f;
            }
        return null;
    }

    private static BrowserFragment.BrowserJSInterface page(BrowserFragment browser) {
        // The page-side bridge is registered under the name jsinterface.
        return (BrowserFragment.BrowserJSInterface) shadowOf(browser.getWebView()).getJavascriptInterface("jsinterface");
    }

    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The start address follows a chain: an address passed in the intent, then the home address,
     * then the last page, then the built-in default.
     */
    @Test
    public void startUrlIsTheArgumentThenHomeThenLastThenTheDefault() {
        BrowserFragment first = browser();
        assertEquals("http://www.google.com", loaded(first));
        // onLoadEnd is how the page reports a finished load, and it records that address as the
        // last page.
        page(first).onLoadEnd("text/html", "<html></html>", "http://127.0.0.1/last");
        idle();
        AppSettings.setStringPref("web_browser_home_url", "http://127.0.0.1/home");
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/arg"))).setup();
        idle();
        BrowserFragment browser = (BrowserFragment) shown.get().getCurrentFragment();
        assertEquals("http://127.0.0.1/arg", loaded(browser));
        // A new VIEW intent loads into the same fragment instead of building another.
        shown.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/next")));
        idle();
        assertEquals("http://127.0.0.1/next", loaded(browser));
        assertEquals("http://127.0.0.1/home", loaded(browser()));
        // With the option to go home on start turned off, a plain start loads the last page.
        AppSettings.setBooleanPref("web_browser_move_home_url_when_started", false);
        assertEquals("http://127.0.0.1/last", loaded(browser()));
    }

    @Test
    public void backHomeRefreshAndAddressEntryDriveTheView() {
        BrowserFragment browser = browser();
        WebView web = browser.getWebView();
        // Two history entries make going back possible; button 0 then calls goBack once.
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/a");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/b");
        rightButton(browser, 0);
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        rightButton(browser, 1);
        // The home-address dialog both saves the setting and loads the address.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editText)).setText("http://127.0.0.1/home");
        ask.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals("http://127.0.0.1/home", AppSettings.getStringPref("web_browser_home_url", ""));
        assertEquals("http://127.0.0.1/home", loaded(browser));

        // Of the two refresh clicks, which bracket onPageStarted, exactly one becomes a reload.
        browser.refreshButton.performClick();
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1/home", null);
        browser.refreshButton.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // The title bar opens SearchFragment as the only child fragment.
        browser.titleBar.performClick();
        idle();
        SearchFragment search = (SearchFragment) browser.getChildFragmentManager().getFragments().get(0);
        search.searchBox.setText("127.0.0.1/typed");
        search.getView().findViewById(R.id.btnGo).performClick();
        idle();
        assertEquals("http://127.0.0.1/typed", loaded(browser));
        assertTrue(browser.getChildFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void moreMenuGoesForwardSwitchesDesktopModeBlocksPopupsAndClearsData() {
        BrowserFragment browser = browser("http://127.0.0.1/page");
        WebView web = browser.getWebView();
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/a");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/page");
        // Going back first leaves a page to go forward to.
        web.goBack();
        menu(browser, R.id.menu_browser_go_forward);
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        // Desktop mode changes the user agent and reloads the site from its scheme-and-host root.
        menu(browser, R.id.menu_browser_show_desktop);
        assertTrue(web.getSettings().getUserAgentString().contains("Windows"));
        assertEquals("http://127.0.0.1", loaded(browser));

        menu(browser, R.id.menu_browser_block_popup);
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, transport);
        // With popups blocked, the window request is reported as handled, but no WebView is handed
        // to the transport.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        assertNull(transport.getWebView());

        // One entry each in history, bookmarks and passwords, so clearing data must empty all
        // three, as well as the WebView's cache and history.
        HistoryDatabase.getInstance().addEntry("Page", "http://127.0.0.1/page");
        BookmarkDatabase.getInstance().addBookmark("Page", "http://127.0.0.1/page");
        AuthDatabase.getInstance().insertAuth("http://127.0.0.1/page", "user", "pass", "Page", false);
        menu(browser, R.id.menu_browser_clear_data);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, HistoryDatabase.getInstance().getCount());
        assertEquals(0, BookmarkDatabase.getInstance().getBookmarkCount());
        assertEquals(0, AuthDatabase.getInstance().getCount());
        assertTrue(shadowOf(web).wasClearCacheCalled() && shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void addressOverlaySuggestsFromTheServiceAndHistoryAndPickingOneNavigates() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String q = request.getRequestUrl().queryParameter("q");
                // Echoes the query back as a suggestion array, with one suggestion carrying an
                // HTML-escaped ampersand.
                return new MockResponse().setBody("[\"" + q + "\",[[\"" + q + " &amp; more\",0],[\"" + q + " two\",0]]]");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The system property points the suggestion service at the local mock server.
        System.setProperty("zdownload.suggest.url", server.url("/complete/search?q=").toString());
        HistoryDatabase.getInstance().addEntry("Tor page", "http://127.0.0.1/tor");
        BrowserFragment browser = browser();
        browser.titleBar.performClick();
        idle();
        SearchFragment search = (SearchFragment) browser.getChildFragmentManager().getFragments().get(0);
        search.searchBox.setText("tor");
        // Polls up to 100 times, 50 ms apart, until both the history rows and the second
        // suggestion have arrived. Each idle delivers the results posted to the main thread.
        for (int i = 0; i < 100 && (search.historyItems == null || !search.suggestions.contains("tor two")); i++) {
            Thread.sleep(50);
            idle();
        }
        server.shutdown();
        // The escaped ampersand is shown as a plain "&".
        assertEquals("tor & more", search.suggestions.get(0));
        assertEquals("http://127.0.0.1/tor", search.historyItems.get(0).url);
        // Clicking position 1 loads a search for the first suggestion, with "&" encoded as %26 and
        // the space as "+".
        search.listView.performItemClick(new View(activity), 1, 0);
        idle();
        assertEquals("http://www.google.com/search?q=tor+%26+more", loaded(browser));
    }

    @Test
    public void bookmarksAreAddedListedEditedDeletedAndOpened() {
        BookmarkDatabase bookmarks = BookmarkDatabase.getInstance();
        bookmarks.clearBookmarks();
        // A bookmark titled "Other" already exists, so "Page" sorts to index 1.
        bookmarks.addBookmark("Other", "http://127.0.0.1/other");
        BrowserFragment browser = browser("http://127.0.0.1/page");
        menu(browser, R.id.menu_browser_add_bookmark);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editTitle)).setText("Page");
        add.findViewById(R.id.btnOK).performClick();
        assertEquals("http://127.0.0.1/page", bookmarks.getBookmarks().get(1).url);

        menu(browser, R.id.menu_browser_show_list);
        // Tab 0 of the list overlay holds bookmarks; tab 1 holds history.
        BrowserTabsFragment tabs = (BrowserTabsFragment) browser.getChildFragmentManager().getFragments().get(0);
        BookmarkListFragment list = (BookmarkListFragment) tabs.getTabFragment(0);
        ListView rows = ((ListView) list.getView().findViewById(R.id.listView));
        ((CheckBox) rows.getAdapter().getView(1, null, rows).findViewById(R.id.checkBox)).setChecked(true);
        list.getView().findViewById(R.id.btnEdit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editTitle)).setText("Page 2");
        edit.findViewById(R.id.btnOK).performClick();
        assertEquals("Page 2", ((HistoryItem) rows.getAdapter().getItem(1)).title);

        ((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkBox)).setChecked(true);
        list.getView().findViewById(R.id.btnDelete).performClick();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1, bookmarks.getBookmarkCount());

        // Tapping the remaining row opens its page and closes the overlay.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        assertEquals("http://127.0.0.1/page", loaded(browser));
        assertTrue(browser.getChildFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void historyIsWrittenOnPageFinishUnlessDisabledAndIsListedAndCleared() {
        HistoryDatabase history = HistoryDatabase.getInstance();
        history.clearAll();
        BrowserFragment browser = browser();
        WebView web = browser.getWebView();
        web.loadUrl("http://127.0.0.1/one");
        // History is written when onPageFinished fires.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/one");
        assertEquals("http://127.0.0.1/one", history.getRecent(1).get(0).url);

        menu(browser, R.id.menu_browser_show_list);
        BrowserTabsFragment tabs = (BrowserTabsFragment) browser.getChildFragmentManager().getFragments().get(0);
        HistoryListFragment list = (HistoryListFragment) tabs.getTabFragment(1);
        assertEquals(1, ((ListView) list.getView().findViewById(R.id.listView)).getAdapter().getCount());
        ((CheckBox) list.getView().findViewById(R.id.checkDisableHistory)).setChecked(true);
        web.loadUrl("http://127.0.0.1/two");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/two");
        assertEquals(1, history.getCount());

        // Delete with nothing checked, once confirmed, empties the whole history and its list.
        list.getView().findViewById(R.id.btnDelete).performClick();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, history.getCount());
        assertEquals(0, ((ListView) list.getView().findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void longPressOnALinkOrImageSavesOpensOrCopiesIt() {
        BrowserFragment browser = browser("http://127.0.0.1/page");
        ZWebView web = browser.getWebView();
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1/a.zip"));
        // A long press on a link makes the browser ask the page for details by loading a script
        // that calls onData.
        shadowOf((View) web).getOnLongClickListener().onLongClick(web);
        assertTrue(loaded(browser).startsWith("javascript:jsinterface.onData('',"));

        // onData is then called as the page would, with an image address first and a link address
        // second.
        BrowserFragment.BrowserJSInterface page = page(browser);
        int downloads = DownloadManager.getInstance().countItems();
        page.onData("", "http://127.0.0.1/a.zip", "");
        idle();
        // For a link alone, entry 1 adds a download appended after the existing items.
        pick(latestAlert(), 1);
        assertEquals("http://127.0.0.1/a.zip", DownloadManager.getInstance().getItems().get(downloads).getUrl());

        page.onData("http://127.0.0.1/i.png", "", "");
        idle();
        // For an image alone, entry 2 copies its address to the clipboard.
        pick(latestAlert(), 2);
        assertEquals("http://127.0.0.1/i.png", clip());

        page.onData("", "http://127.0.0.1/a.zip", "");
        idle();
        // Entry 0 opens the link with an ACTION_VIEW intent.
        pick(latestAlert(), 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1/a.zip", open.getDataString());

        page.onData("http://127.0.0.1/i.png", "http://127.0.0.1/a.zip", "");
        idle();
        pick(latestAlert(), 0);
        assertEquals("the one open entry opens the link", "http://127.0.0.1/a.zip", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void torrentLinksOpenTheAddDialogAndOtherFilesThePopup() {
        BrowserFragment browser = browser("http://127.0.0.1/page");
        WebView web = browser.getWebView();
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=x";
        // A magnet address is taken over (true) and shown in the add dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, magnet));
        idle();
        assertEquals(magnet, addDialog(browser).getArguments().getString("url"));

        DownloadListener listener = shadowOf(web).getDownloadListener();
        // A download counts as a torrent either by the file name in its Content-Disposition or by
        // the BitTorrent MIME type.
        listener.onDownloadStart("http://127.0.0.1/get?id=1", "", "attachment; filename=\"a.torrent\"", "application/octet-stream", 10);
        idle();
        assertEquals("http://127.0.0.1/get?id=1", addDialog(browser).getArguments().getString("url"));
        listener.onDownloadStart("http://127.0.0.1/get?id=2", "", "", "application/x-bittorrent", 10);
        idle();
        assertEquals("http://127.0.0.1/get?id=2", addDialog(browser).getArguments().getString("url"));

        int downloads = DownloadManager.getInstance().countItems();
        // Any other file gets a list of choices; entry 1 downloads it under the name from its
        // header.
        listener.onDownloadStart("http://127.0.0.1/get?id=3", "", "attachment; filename=b.zip", "application/zip", 10);
        idle();
        pick(latestAlert(), 1);
        DownloadItem item = DownloadManager.getInstance().getItems().get(downloads);
        assertEquals("http://127.0.0.1/get?id=3", item.getUrl());
        assertEquals("b.zip", item.getFileName());

        // Maps the mp4 extension to a video type, so loading the address is recognised as a media
        // file and offers the list.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        web.loadUrl("http://127.0.0.1/v.mp4");
        idle();
        pick(latestAlert(), 2);
        assertEquals("http://127.0.0.1/v.mp4", clip());
    }

    @Test
    public void rssPagesOfferTheFeedDialogAndPasswordsAreSavedFilledAndManaged() {
        AuthDatabase.getInstance().deleteAll();
        BrowserFragment browser = browser("http://127.0.0.1/login");
        WebView web = browser.getWebView();
        // XML content that parses as an RSS channel offers the feed dialog.
        page(browser).onLoadEnd("text/xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title></channel></rss>",
                "http://127.0.0.1/feed.xml");
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RssFeedEditDialog);
        ShadowDialog.getLatestDialog().dismiss();

        page(browser).onPassword("http://127.0.0.1/login", "user", "secret", "Login");
        idle();
        // The save prompt's positive answer stores the login under the site's host.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("secret", AuthDatabase.getInstance().findByUrl("http://127.0.0.1/").password);
        // Cleared so the check below sees only loads made after the page finishes.
        RecordingWebView.loads.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/login");
        // Once a saved login's page finishes, a script filling the username and password is loaded
        // into the page.
        assertTrue(RecordingWebView.loads.contains("javascript:__zget_form_password_fill(\"user\",\"secret\");"));

        WebPasswordActivity passwords = Robolectric.buildActivity(WebPasswordActivity.class).setup().get();
        View row = passwords.adapter.getView(0, null, null);
        ((CheckBox) row.findViewById(R.id.checkEnable)).setChecked(false);
        assertTrue(AuthDatabase.getInstance().isDisabled("127.0.0.1"));
        row.findViewById(R.id.btnControl).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The row's control menu deletes the login from both the list and the database.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_action_delete));
        assertEquals(0, passwords.adapter.getCount());
        assertEquals(0, AuthDatabase.getInstance().getCount());
    }

    @Test
    public void aReusedPasswordRowWritesOnlyItsOwnLoginsFlag() {
        AuthDatabase auth = AuthDatabase.getInstance();
        auth.deleteAll();
        // Two logins with different disabled flags.
        auth.insertAuth("http://127.0.0.1/a", "u", "p", "A", false);
        auth.insertAuth("http://localhost/b", "u", "p", "B", true);
        WebPasswordActivity passwords = Robolectric.buildActivity(WebPasswordActivity.class).setup().get();
        String first = passwords.passwords.get(0).url, second = passwords.passwords.get(1).url;
        boolean firstOff = auth.isDisabled(first), secondOff = auth.isDisabled(second);
        View row = passwords.adapter.getView(0, null, null);
        // Reusing row 0's view for position 1 rebinds its checkbox. Binding must not write the
        // checkbox state back to the first login.
        passwords.adapter.getView(1, row, null);
        assertEquals("the row's former login keeps its flag", firstOff, auth.isDisabled(first));

        ((CheckBox) row.findViewById(R.id.checkEnable)).setChecked(secondOff);
        assertEquals(!secondOff, auth.isDisabled(second));
        View again = passwords.adapter.getView(1, null, null);
        assertEquals("the list shows the change", secondOff, ((CheckBox) again.findViewById(R.id.checkEnable)).isChecked());
        assertEquals(firstOff, auth.isDisabled(first));
    }

    @Test
    public void loginRequestsMeetTheLiteGateAndCertificateErrorsAskTheUser() {
        BrowserFragment browser = browser("https://127.0.0.1/");
        WebView web = browser.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An HTTP auth request shows the lite edition's notice instead of a login form.
        client.onReceivedHttpAuthRequest(web, new HttpAuthHandler(), "127.0.0.1", "realm");
        idle();
        assertEquals(app.getString(R.string.app_authorization_required_lite_desc), message(ShadowDialog.getLatestDialog()));

        final List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // An untrusted certificate, valid from the epoch until now, for the test host.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("CN=127.0.0.1", "CN=Test CA", new Date(0), new Date()),
                "https://127.0.0.1/");
        client.onReceivedSslError(web, handler, error);
        assertEquals(app.getString(R.string.app_ssl_error_untrusted), message(latestAlert()));
        // Neutral opens the certificate details and records cancel on the handler. The second
        // error's positive answer records proceed.
        press(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("127.0.0.1", ((TextView) latestAlert().findViewById(R.id.to_common)).getText().toString());
        client.onReceivedSslError(web, handler, error);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("cancel", "proceed"), answers);
    }

    @Test
    public void scriptAlertsAskUntilTheUserBlocksTheHost() {
        BrowserFragment browser = browser("http://127.0.0.1/");
        WebView web = browser.getWebView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final List<Boolean> results = new ArrayList<>();
        JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                results.add(result.getResult());
            }
        };
        // Three alerts from the same host. The prevent box shows only on the third, and checking
        // it there blocks the host.
        for (int i = 0; i < 3; i++) {
            assertTrue(chrome.onJsAlert(web, "http://127.0.0.1/", "hello", new JsResult(receiver)));
            AlertDialog alert = latestAlert();
            assertEquals("hello", ((TextView) alert.findViewById(R.id.textMessage)).getText().toString());
            CheckBox prevent = (CheckBox) alert.findViewById(R.id.checkPrevent);
            assertEquals(i == 2, prevent.getVisibility() == View.VISIBLE);
            prevent.setChecked(i == 2);
            press(alert, DialogInterface.BUTTON_POSITIVE);
        }
        JsResult blocked = new JsResult(receiver);
        // A blocked host's confirm is cancelled at once, with no dialog.
        assertTrue(chrome.onJsConfirm(web, "http://127.0.0.1/", "sure?", blocked));
        assertTrue(shadowOf(blocked).wasCancelled());
        // Each of the three alerts was answered with OK.
        assertEquals(Arrays.asList(true, true, true), results);
        assertFalse(latestAlert().isShowing());
    }

    @Test
    public void adFiltersFromTheAssetAndTheCustomListBlockAdsAndPopups() {
        BrowserFragment browser = browser("http://127.0.0.1/");
        // An address from the bundled filter asset matches without any custom filter.
        assertNotNull(AdBlockManager.getInstance().findMatchingFilter("http://ad.doubleclick.net/banner"));

        AdBlockCustomActivity custom = Robolectric.buildActivity(AdBlockCustomActivity.class).setup().get();
        custom.filterEdit.setText("127.0.0.1/promo\n");
        ((View) custom.saveButton.getParent()).performClick();
        assertTrue(custom.isFinishing());
        assertEquals("127.0.0.1/promo\n", AppSettings.getStringPref("browser_custom_filter_list", ""));

        WebView web = browser.getWebView();
        // Loading an address that matches the custom filter is stopped, and a toast starting with
        // the ad-block label is shown.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/promo/a"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.app_ad_block)));

        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true,
                Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, transport)));
        // A popup the user asked for gets a WebView of its own.
        WebView popup = transport.getWebView();
        // The popup's client blocks a filtered address without changing the main page.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "http://127.0.0.1/promo/b"));
        assertEquals("http://127.0.0.1/", loaded(browser));
        // Any other address from the popup loads in the main browser.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "http://127.0.0.1/news");
        assertEquals("http://127.0.0.1/news", loaded(browser));

        WebView.WebViewTransport unasked = web.new WebViewTransport();
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false,
                Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, unasked)));
        assertNull("a popup the user did not ask for", unasked.getWebView());
    }

    @Test
    public void aCustomFilterEditedOnlyInCaseIsSaved() {
        AdBlockManager.getInstance().setCustomFilters("127.0.0.1/promo\n");
        AdBlockCustomActivity custom = Robolectric.buildActivity(AdBlockCustomActivity.class).setup().get();
        // Save stays disabled while the text matches the stored list.
        assertFalse(custom.saveButton.isEnabled());
        custom.filterEdit.setText("127.0.0.1/PROMO\n");
        assertTrue("a change of case alone enables Save", custom.saveButton.isEnabled());
        ((View) custom.saveButton.getParent()).performClick();
        assertTrue(custom.isFinishing());
        assertEquals("127.0.0.1/PROMO\n", AppSettings.getStringPref("browser_custom_filter_list", ""));
        // The filter is saved with its new case, and matching returns it as written.
        assertEquals("127.0.0.1/PROMO", AdBlockManager.getInstance().findMatchingFilter("http://127.0.0.1/PROMO/a"));
    }

    @Test
    public void browserActivityShowsTheGivenUrlWithoutAddressBarAndItsBackButtonCloses() {
        String about = "file:///android_asset/app_about.html?lan=en";
        // BrowserActivity takes its address from the url extra.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra("url", about)).setup().get();
        idle();
        BrowserFragment browser = activity.fragment;
        assertEquals(about, loaded(browser));
        // This screen has no address bar.
        assertNull(browser.titleBar);

        // The page can ask for the license text, which opens a non-empty alert.
        page(browser).showLicense();
        idle();
        assertTrue(message(latestAlert()).length() > 0);
        latestAlert().dismiss();

        // The header's first child holds the back button two levels down, and clicking it closes
        // the activity.
        ViewGroup left = (ViewGroup) ((ViewGroup) browser.getHeaderContainer()).getChildAt(0);
        ((ViewGroup) left.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    // The rules the jobs rest on.

    @Test
    public void torrentAddressesAreFetchedApksAreNotOfferedAndOtherSchemesFollowTheSetting() {
        BrowserFragment browser = browser("http://127.0.0.1/");
        WebView web = browser.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An http address ending in .torrent is not taken over; it is fetched and its type
        // decides.
        assertFalse("fetched; its type decides", client.shouldOverrideUrlLoading(web, "http://127.0.0.1/a.torrent"));
        // A local file path is not opened as a torrent from here.
        assertFalse(browser.tryOpenTorrent("file:///sdcard/a.torrent", null, null, true));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // An APK download shows neither a dialog nor the add dialog.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/app.apk", "", "attachment; filename=app.apk",
                "application/vnd.android.package-archive", 10);
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(addDialog(browser));

        // Non-web schemes are left alone and start nothing unless
        // web_browser_support_custom_scheme is on; then they start a VIEW activity.
        assertFalse(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppSettings.setBooleanPref("web_browser_support_custom_scheme", true);
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void passwordsAreOfferedForTheShownHostOnlyAndNopeTurnsTheSiteOff() {
        AuthDatabase auth = AuthDatabase.getInstance();
        auth.deleteAll();
        BrowserFragment browser = browser("http://127.0.0.1/login");
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A login from a host other than the one shown offers nothing.
        page(browser).onPassword("http://other.example/login", "user", "secret", "Login");
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        page(browser).onPassword("http://127.0.0.1/login", "user", "secret", "Login");
        idle();
        // Neutral turns saved logins off for the site.
        press(latestAlert(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(auth.isDisabled("127.0.0.1"));
        // A later login on the disabled site shows no dialog, yet its username becomes the one
        // kept for the site.
        page(browser).onPassword("http://127.0.0.1/login", "user2", "secret2", "Login");
        idle();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("user2", auth.findByUrl("http://127.0.0.1/").username);

        RecordingWebView.loads.clear();
        WebView web = browser.getWebView();
        // With the site disabled, the finished page gets no fill scripts.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/login");
        assertFalse(RecordingWebView.loads.toString().contains("__z"));
    }

    @Test
    public void aHundredAndOneAlertsFromABlockedHostRebuildTheBrowserAndOfferToExit() {
        BrowserFragment browser = browser("http://127.0.0.1/");
        WebView web = browser.getWebView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Marks the host as blocked, as the prevent box does.
        browser.blockedHosts.add("127.0.0.1");
        for (int i = 0; i < 100; i++)
            chrome.onJsAlert(web, "http://127.0.0.1/", "again", new JsResult(null));
        idle();
        // Up to 100 alerts from a blocked host leave the WebView in place.
        assertEquals(web, browser.getWebView());
        chrome.onJsAlert(web, "http://127.0.0.1/", "again", new JsResult(null));
        idle();
        // The 101st replaces the WebView and shows the alert offering to exit.
        assertNotEquals(web, browser.getWebView());
        assertEquals(app.getString(R.string.app_browser_destory_desc), message(latestAlert()));
    }

    @Test
    public void theLiteEditionOffersNoSecondFeed() {
        RssDatabaseHelper feeds = RssFeedManager.getInstance().getFilterStore();
        // One feed already exists, so the lite edition offers no dialog for a second one.
        long known = feeds.insert("http://127.0.0.1/one.xml", new RssFeed());
        try {
            BrowserFragment browser = browser("http://127.0.0.1/");
            String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title></channel></rss>";
            page(browser).onLoadEnd("text/xml", rss, "http://127.0.0.1/two.xml");
            idle();
            assertFalse(ShadowDialog.getLatestDialog() instanceof RssFeedEditDialog);
        } finally {
            // Removes the added feed even when an assertion fails, so later tests start from the
            // same store.
            feeds.deleteById(known);
        }
    }

    /** Keeps every address the app asks its WebViews to load (Robolectric's WebView keeps the last only). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared across tests; tests clear it before the step they check.
         */
        static final List<String> loads = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            loads.add(url);
            super.loadUrl(url, headers);
        }
    }
}
