/*
 * Holds one saved RSS filter and turns its comma-separated filter text into queries on the
 * RssFeedManager cache. When regExp is set, searchItems sends the raw text as a pattern. Otherwise
 * it sends the include and exclude keyword lists built by getIncludeKeywords and
 * getExcludeKeywords. Both queries are capped at 300 items. Entries starting with "!!" are
 * exclusions and the rest are inclusions, each keyword wrapped in % on both sides.
 */
package com.priroren.zdownload.rss.filter;

import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.rss.RssFeedManager;
import com.priroren.zdownload.rss.RssItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class RssFilterItem implements Serializable {
    private static final long serialVersionUID = 5887606267042058536L;

    public long feed_rowid = -1;
    public String title;
    public String filter;
    public boolean regExp;
    public boolean notify;
    public boolean auto_download;
    public boolean auto_download_seed_only;

    public RssFilterItem(long feed_rowid, String title, String filter, boolean regExp,
                         boolean notify, boolean auto_download, boolean auto_download_seed_only) {

        this.feed_rowid = feed_rowid;
        this.title = title;
        this.filter = filter;
        this.regExp = regExp;
        this.notify = notify;
        this.auto_download = auto_download;
        this.auto_download_seed_only = auto_download_seed_only;
    }

    /**
     * Filters by the feed_rowid argument, not the field of the same name; reg_date and
     * noti_checked pass straight to the cache query.
     */
    public ArrayList<RssItem> searchItems(long feed_rowid, long reg_date, boolean noti_checked) {
        try {
            if (regExp) {
                // RegExp
                return RssFeedManager.getInstance().getCache().queryItems(filter, feed_rowid, reg_date, noti_checked, 300);
            } else {
                // String
                return RssFeedManager.getInstance().getCache().queryItemsByTitle(getIncludeKeywords(), getExcludeKeywords(), feed_rowid, reg_date, noti_checked, 300);
            }
        } catch (Exception e) {
            // Any exception, such as one from a null filter on the keyword path, gives an empty
            // list instead of an error.
            return new ArrayList<RssItem>();
        }
    }

    private static final String NEGATION_PREFIX = "!!";

    public String[] getIncludeKeywords() {
        // Example: "ubuntu, !!beta" gives {"%ubuntu%"}. Entries are trimmed first, and an empty
        // entry, as in an empty filter, still yields "%%".
        String[] componentsTemp = filter.split(",");

        if (componentsTemp != null) {
            ArrayList<String> results = new ArrayList<String>();
            for (String value : componentsTemp) {
                value = value.trim();
                if (!value.startsWith(NEGATION_PREFIX)) {
                    results.add("%" + value + "%");
                }
            }

            return results.toArray(new String[results.size()]);
        }

        return null;
    }

    public String getSearchQuery() {
        StringBuilder builder = new StringBuilder();

        String[] components = filter.split(",");
        if (components != null) {
            for (String component : components) {
                // Each term is lowercased with a fixed US locale and gets a trailing "*", so "Foo,
                // Bar" becomes "foo* bar*" before the final trim and the StringUtils2 call.
                builder.append(component.trim().toLowerCase(Locale.US)).append("* ");
            }

            String resultQuery = builder.toString().trim();
            resultQuery = StringUtils2.trimRepeatedAffixes(resultQuery, "AND");

            return resultQuery;
        }

        return null;
    }

    public String[] getExcludeKeywords() {
        String[] componentsTemp = filter.split(",");
        if (componentsTemp != null && componentsTemp.length > 0) {
            ArrayList<String> results = new ArrayList<String>();
            for (String value : componentsTemp) {
                value = value.trim();
                if (value.startsWith(NEGATION_PREFIX)) {
                    try {
                        // Only the text after "!!" is kept: "!!beta" becomes "%beta%", and a bare
                        // "!!" becomes "%%".
                        results.add("%" + value.substring(NEGATION_PREFIX.length()) + "%");
                    } catch (Exception e) {
                    }
                }
            }

            // Unlike getIncludeKeywords, this returns null rather than an empty array when no
            // entry starts with "!!".
            if (results.size() > 0)
                return results.toArray(new String[results.size()]);
        }

        return null;
    }

    /**
     * Prefers a non-empty title, then a non-empty filter, and falls back to an empty string rather
     * than null.
     */
    public String getDisplayName() {
        if (title != null && title.length() > 0)
            return title;
        else if (filter != null && filter.length() > 0)
            return filter;
        else
            return "";
    }
}
