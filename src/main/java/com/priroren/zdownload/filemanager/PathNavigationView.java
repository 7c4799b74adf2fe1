/*
 * Renders a breadcrumb bar as a horizontally scrolling row of tappable cells, backed by a stack of
 * PathItem entries, one per segment, each with an optional file id. setPathInternal rebuilds the
 * stack from a plain path or a URI, moving scheme and host into a root prefix. addPath pushes one
 * level, and tapping a cell pops back to it. After each change the listener receives the rebuilt
 * path string and the id stack, and the row scrolls to its right end after a short delay. Each
 * cell's tag equals its entry's stack index, which keeps the stack and the cells in step.
 */
package com.priroren.zdownload.filemanager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.util.AppUtils;

import java.util.Stack;

public class PathNavigationView extends HorizontalScrollView {
    LinearLayout pathContainer;

    public interface PathSelectListener {
        /**
         * fileId holds the ids of the entries above the root, in order. notify is whatever the
         * caller passed in.
         */
        void onPathChanged(final String path, final Stack<String> fileId, final boolean notify);
    }

    String title;
    String host;
    String rootPath;

    PathSelectListener selectListener;

    public void setOnSelectListener(final PathSelectListener listener) {
        selectListener = listener;
    }

    public static class PathItem {
        String fileId;
        public String path;

        PathItem(final String path, final String fileId) {
            this.path = path;
            this.fileId = fileId;
        }
    }

    /**
     * Label for the root cell: a non-empty title comes first, then a non-empty host, then the
     * segment itself.
     */
    private String getDisplayTitle(final String defaultString) {
        if (null != title && !title.isEmpty())
            return title;

        if (null != host && !host.isEmpty())
            return host;

        return defaultString;
    }

    private void initView(final AttributeSet attrs) {
        // content container
        pathContainer = new LinearLayout(getContext());
        pathContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(pathContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        int padding = CommonUtils.dpToPx(getContext(), 5);
        setPadding(padding, 0, padding, 0);
    }

    public PathNavigationView(Context context) {
        super(context);
        initView(null);
    }

    public PathNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public PathNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    Stack<PathItem> pathStack = new Stack<PathItem>();

    private synchronized void popPath() {
        // The bottom entry is never popped, so one cell always remains.
        if (pathStack.size() <= 1)
            return;

        pathStack.pop();

        // After the pop, size equals the removed entry's index, which is also its cell's tag.
        int currentIndex = pathStack.size();
        View cellView = pathContainer.findViewWithTag(currentIndex);
        pathContainer.removeView(cellView);
    }

    private synchronized void pushPathName(final String pathName) {
        pushPath(pathName, null);
    }

    private synchronized void pushPath(final String pathName, final String fileId) {
        // The index is read before the push and becomes the cell tag that popPath looks up.
        final int currentIndex = pathStack.size();

        PathItem pathItem = new PathItem(pathName, fileId);

        pathStack.push(pathItem);

        String displayName = pathName;
        if (pathStack.size() <= 1) {
            displayName = getDisplayTitle(pathName);
        }

        {
            View cellView = HorizontalScrollView.inflate(getContext(), R.layout.app_path_navigation_cell, null);

            TextView pathName_tv = ((TextView) cellView.findViewById(R.id.btnPath));
            pathName_tv.setText(displayName);

            cellView.setTag(currentIndex);

            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageDelimeter);
            // Only the first cell hides its arrow, because no cell comes before it.
            if (pathStack.size() <= 1) {
                imageView.setVisibility(GONE);
            } else {
                imageView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.ic_keyboard_arrow_right_white_18dp : R.drawable.ic_keyboard_arrow_right_black_18dp);
                imageView.setAlpha(0.5f);
            }

            pathContainer.addView(cellView);
            pathName_tv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the cell at index k keeps k+1 entries, so the tapped cell becomes
                    // the last one. For example, with 4 entries, tapping index 1 calls
                    // navigateToIndex(2), which pops entries 3 and 2.
                    navigateToIndex(currentIndex + 1);
                }
            });
        }
    }

    public synchronized void navigateToIndex(int currentIndex) {
        // Zero or less pops exactly one level, which acts as a back step.
        if (currentIndex <= 0) {
            popPath();
        } else {
            for (int i = pathStack.size() - 1; i >= currentIndex - 0; i--) {
                popPath();
            }
        }

        // The listener is called even when nothing was popped, for example when the last cell is
        // tapped.
        if (null != selectListener)
            selectListener.onPathChanged(getCurrentPath(), getCurrentFileId(), true);
    }

    public void navigateToPath(final String path) {
        addPath(path, (String) null);
    }

    public void addPath(final String path, final String fileId) {
        pushPath(path, fileId);

        if (null != selectListener)
            selectListener.onPathChanged(getCurrentPath(), getCurrentFileId(), true);

        // The scroll to the right end is posted 100 ms later, after the new cell has had time to
        // be laid out.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        }, 100);
    }

    public synchronized void setPathWithIds(final String path, final Stack<String> fileId) {
        setPathInternal(path, fileId, true, false);
    }

    public synchronized void setPathInternal(final String path, final Stack<String> fileId, final boolean notify, boolean silent) {
        // Clears the stack, the cells, the root prefix and the host. The title is kept.
        pathStack.clear();
        pathContainer.removeAllViews();
        rootPath = null;
        host = null;

        String paths = path;

        try {
            Uri uri = Uri.parse(path);
            String scheme = uri.getScheme();
            // A path without a scheme makes getScheme return null. The exception from isEmpty is
            // caught, and paths stays as given.
            if (!scheme.isEmpty()) {

                int hostIndex = paths.indexOf(uri.getHost());
                if (hostIndex >= 0) {

                    int slashIndex = paths.indexOf("/", hostIndex);
                    if (slashIndex < 0) {
                        paths += "/";
                        slashIndex = paths.indexOf("/", hostIndex);
                    }

                    if (slashIndex >= 0) {
                        rootPath = StringUtils2.trimTrailingRepeats(paths.substring(0, slashIndex), "/") + "/";
                        paths = "/" + StringUtils2.trimLeadingRepeats(uri.getPath(), "/");

                        host = uri.getHost();
                    }
                }
            }
        } catch (Exception ex) {

        }

        // The root entry is always pushed first, so it sits under every segment.
        pushPath("/", null);

        String[] pathSegs = paths.split("/");

        int fileIdCount = 0;

        try {
            for (int i = 0; i < pathSegs.length; i++) {
                pathSegs[i] = pathSegs[i].trim();
                // Empty pieces from leading, doubled or trailing slashes are skipped and use up no
                // file id.
                if (pathSegs[i].length() <= 0)
                    continue;

                if (null != fileId) {
                    // One id is used per non-empty segment. If there are fewer ids than segments,
                    // get throws and the bar resets to the root.
                    pushPath(pathSegs[i], fileId.get(fileIdCount++));
                } else {
                    pushPathName(pathSegs[i]);
                }
            }

        } catch (Exception ex) {
            // After a failure only the root cell is shown, but rootPath and host from parsing are
            // kept.
            pathStack.clear();
            pathContainer.removeAllViews();
            pushPath("/", null);

            ex.printStackTrace();
        }

        // silent suppresses the callback entirely, while notify is only forwarded to the listener.
        if (!silent && null != selectListener)
            selectListener.onPathChanged(getCurrentPath(), getCurrentFileId(), notify);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        }, 100);
    }

    public synchronized boolean isAtRoot() {
        return pathStack.size() <= 1;
    }

    public synchronized Stack<String> getCurrentFileId() {
        try {
            Stack<String> fileId = new Stack<String>();
            int idx = 0;
            for (PathItem i : pathStack) {
                // The root entry is skipped, so the result has one id per segment, with null for
                // segments pushed by name.
                if (idx++ <= 0)
                    continue;
                fileId.push(i.fileId);
            }

            return fileId;
        } catch (Exception ex) {
            return null;
        }
    }

    public synchronized PathItem getCurrentItem() {
        try {
            // Returns null when the stack is empty.
            return pathStack.get(pathStack.size() - 1);
        } catch (Exception ex) {
            return null;
        }
    }

    public synchronized String getCurrentPath() {
        // Without a root prefix, the entries "/", "share", "dir" give "/share/dir/". With a
        // prefix, it comes first, ending in a slash, before the root's "/".
        String builder = "";

        if (null != rootPath) {
            builder += (StringUtils2.trimTrailingRepeats(rootPath, "/") + "/");
        }

        for (int i = 0; i < pathStack.size(); i++) {
            String path = pathStack.get(i).path;
            builder += path;
            if (!path.equals("/"))
                builder += "/";
        }

        return builder;
    }

    public synchronized void setPath(final String path) {
        setPathWithIds(path, null);
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
