/*
 * Shows a dialog for adding a feed, or for editing an existing feed's name and url, backed by the
 * store that RssFeedManager.getFilterStore() returns. onCreate picks the title, wires both buttons
 * and prefills the fields. The url comes from the constructor, or, when none was given, from an
 * http(s) link on the clipboard. On OK, whether initialUrl is already stored decides between
 * renaming or re-pointing that row and inserting a new one. The outcome is announced through
 * NotificationCenter.
 */
package com.priroren.zdownload.rss;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priroren.zdownload.R;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.widget.ActivityDialog;

public class RssFeedEditDialog extends ActivityDialog {
    private String initialTitle;
    private String initialUrl;
    private boolean urlReadOnly = false;
    /**
     * 0 means onCreate picks the add or edit title itself, based on whether an initial url was
     * given.
     */
    private int titleResId = 0;

    public RssFeedEditDialog(Context context, String title, String url, int titleResId, boolean urlReadOnly) {
        super(context);
        this.initialTitle = title;
        this.initialUrl = url;
        this.titleResId = titleResId;
        this.urlReadOnly = urlReadOnly;
    }

    public RssFeedEditDialog(Context context, String title, String url, boolean urlReadOnly) {
        super(context); /* 包括Title和URL */
        this.initialTitle = title;
        this.initialUrl = url;
        this.urlReadOnly = urlReadOnly;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WindowManager.LayoutParams attr = new WindowManager.LayoutParams();
        // The value 2 is FLAG_DIM_BEHIND, which dims the content behind the dialog by dimAmount
        // 0.8. A fresh LayoutParams replaces the window's attributes wholesale.
        attr.flags = 2;
        attr.dimAmount = 0.8f;
        getWindow().setAttributes(attr);
        setCanceledOnTouchOutside(false);
        // An explicit titleResId wins. Otherwise an empty or null initialUrl gives the "add"
        // title, and any other value gives the "edit" title.
        int stringRes = this.titleResId > 0 ? this.titleResId
                : (this.initialUrl == null || this.initialUrl.length() <= 0) ? R.string.app_rss_feed_add
                        : R.string.app_rss_feed_edit;
        setTitle(stringRes);
        setContentView(R.layout.app_rss_feed_add_dialog);
        View findViewById = findViewById(R.id.btnCancel);
        View findViewById2 = findViewById(R.id.btnOK);
        findViewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RssFeedEditDialog.this.cancel();
            }
        });
        findViewById2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textView = (TextView) RssFeedEditDialog.this.findViewById(R.id.editTitle);
                TextView textView2 = (TextView) RssFeedEditDialog.this.findViewById(R.id.editURL);
                String charSequence = textView.getText().toString();
                String charSequence2 = textView2.getText().toString();
                // With an empty url field, OK does nothing and the dialog stays open. An empty
                // name is accepted, since getDisplayName falls back to the feed title.
                if (charSequence2.length() != 0) {
                    // The dialog closes before the store work, so the only feedback on failure is
                    // a toast.
                    RssFeedEditDialog.this.dismiss();
                    // The lookup uses the url the dialog was opened with, not the typed one. A
                    // null result sends the flow to the insert branch.
                    RssFeed feed = RssFeedManager.getInstance().getFilterStore().findByUrl(RssFeedEditDialog.this.initialUrl);
                    if (feed != null) {
                        // The name is written under the old url before any url change, because
                        // updateName matches rows by url.
                        RssFeedManager.getInstance().getFilterStore().updateName(RssFeedEditDialog.this.initialUrl, charSequence);
                        if (!RssFeedEditDialog.this.initialUrl.equals(charSequence2)) {
                            // updateUrl returns false when the typed url already belongs to
                            // another feed; the toast reports that. The name saved just above is
                            // kept either way.
                            if (RssFeedManager.getInstance().getFilterStore().updateUrl(feed.rowId, charSequence2)) {
                                // Cached entries under the old url are dropped. The feed object
                                // gets the new url so that the NOTI_REFRESH_ITEM payload matches
                                // the stored row.
                                RssFeedManager.getInstance().getCache().deleteByKey(RssFeedEditDialog.this.initialUrl);
                                feed.url = charSequence2;
                                NotificationCenter.getInstance().postNotification("NOTI_REFRESH_ITEM", feed);
                                return;
                            } else {
                                AppUtils.showToast(RssFeedEditDialog.this.getContext(), R.string.app_rss_add_already_exist, Toast.LENGTH_SHORT);
                                return;
                            }
                        }
                    } else {
                        RssFeed newFeed = new RssFeed();
                        newFeed.name = charSequence;
                        newFeed.url = charSequence2;
                        long insert = RssFeedManager.getInstance().getFilterStore().insert(newFeed.url, newFeed);
                        // insert returns -2 for a url that is already stored, which gets a toast.
                        // Any other failure (-1) closes the dialog silently.
                        if (insert <= 0) {
                            if (insert == -2) {
                                AppUtils.showToast(RssFeedEditDialog.this.getContext(), R.string.app_rss_add_already_exist, Toast.LENGTH_SHORT);
                                return;
                            }
                            return;
                        }
                    }
                    // Reached after a successful insert, or after an edit that kept the same url.
                    NotificationCenter.getInstance().postNotification("NOTI_REFRESH_ITEM_ALL", false);
                }
            }
        });
        EditText textView = (EditText) findViewById(R.id.editTitle);
        EditText textView2 = (EditText) findViewById(R.id.editURL);
        if (!(this.initialTitle == null || this.initialTitle.length() <= 0)) {
            textView.setText(this.initialTitle);
        }
        // Prefills only when no url was passed in. The first clip item's Uri is used, or its text
        // parsed as one. Any failure, such as a clip with no scheme, is swallowed and leaves the
        // field empty.
        if (this.initialUrl == null || this.initialUrl.length() <= 0) {
            // prefill the url field with an http(s) link from the clipboard
            try {
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip;
                if (clipboardManager.hasPrimaryClip()) {
                    clip = clipboardManager.getPrimaryClip();
                    if (clip.getItemCount() > 0) {
                        Uri uri = clip.getItemAt(0).getUri();
                        if (uri == null) {
                            uri = Uri.parse(clip.getItemAt(0).getText().toString());
                        }
                        String scheme = uri.getScheme();
                        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                            textView2.setText(uri.toString());
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else {
            textView2.setText(this.initialUrl);
        }
        // A disabled field still holds initialUrl, so OK then only renames the existing feed.
        if (this.urlReadOnly) {
            textView2.setEnabled(false);
        }
    }
}
