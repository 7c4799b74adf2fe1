/*
 * Shows the Google Drive trash of one account as a flat list and lets the user restore,
 * permanently delete, open or empty its items. navigateTo starts a TrashLoadTask, which pages
 * through a Drive files.list query for explicitly trashed files on a background thread, wraps each
 * File in a TrashItem, sorts folders first and then by name, and stores the array in trashItems
 * for TrashAdapter to draw. Restore, delete and empty-trash actions run their Drive calls through
 * CommonUtils.runInBackground, then reload the list and post notifications so other Drive screens
 * can refresh. Authorization, account-picker and Play Services prompts set waitingForResult, and
 * their forwarded results come back through onActivityResult, which calls ensureReadyThenLoad on
 * success.
 */
package com.priroren.zdownload.filemanager;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.StringUtils2;
import com.galnoto.widget.AsyncImageView;
import com.priroren.zdownload.download.TorrentAddDialog;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.common.drive.DriveActivityResult;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.R;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Uses the inherited listView, adapter, toolbar, pathNavigation, loadError, selecting and
 * fileTabItem fields and the inherited reload, showProgress and hideProgress methods, since none
 * of them is declared here.
 */
public class DriveTrashFragment extends BaseFileListFragment {

    /**
     * Built in onViewReady; getDriveService builds a new Drive service from it on every call, so
     * the account selected on it decides which Drive every request goes to.
     */
    GoogleAccountCredential credential;
    /**
     * Taken from the "account_name" fragment argument; it is the payload of both posted
     * notifications, and readArguments reads it to choose the account.
     */
    String accountName;
    /**
     * Stays null until a load succeeds and becomes null again when a load fails; TrashAdapter
     * treats null as zero rows and an empty array as one "trash is empty" row.
     */
    TrashItem[] trashItems;

    /**
     * Set to true just before an authorization, account-picker or Play Services screen is
     * launched; RESOLVE_GD_CONNECTION_REQUEST_CODE forwards a result only while it is true and
     * then clears it.
     */
    boolean waitingForResult = false;

    /**
     * Folders sort before files, and items of the same kind sort by String.compareTo on the name,
     * which is case-sensitive. For example, folder "b" against file "a" gives -1, so the folder
     * comes first, and file "Zip" sorts before file "apk". An exception, such as a null name,
     * makes the two items compare as equal.
     */
    Comparator<TrashItem> itemComparator = new Comparator<TrashItem>() {

        @Override
        // folders first, then by name
        public int compare(TrashItem aItem1, TrashItem aItem2) {
            try {

                if (aItem1.isFolder) {
                    if (!aItem2.isFolder) return -1;
                }
                else if (aItem2.isFolder) return 1;

                return aItem1.name.compareTo(aItem2.name);

            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

    };


    /**
     * Drive partial-response mask; TrashItem and getView read only these fields, so any new field
     * they read must be added here. doInBackground puts "nextPageToken" in front of it so that
     * paging keeps working.
     */
    private static final String FILE_FIELDS = "files(id, name, capabilities, modifiedTime, mimeType, size, trashed, explicitlyTrashed, thumbnailLink, videoMediaMetadata)";

    public static final int REQUEST_ACCOUNT_PICKER = 333;
    public static final int REQUEST_AUTHORIZATION = 334;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 335;
    public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 336;

    /**
     * Holds the newest load; navigateTo cancels the previous task before starting another one, so
     * a stale result is dropped by the isCancelled check in onPostExecute.
     */
    TrashLoadTask loadTask;

    private void refresh() {
        reload(false);
    }

    /**
     * Tells observers of the Drive file list for this account that restored files have reappeared
     * there.
     */
    private void postListUpdate() {
        NotificationCenter.getInstance().postNotification("NOTI_GD_LIST_UPDATE", accountName);
    }

    /**
     * Tells observers of the trash for this account that items were removed from it.
     */
    private void postTrashUpdate() {
        NotificationCenter.getInstance().postNotification("NOTI_GD_TRASH_UPDATE", accountName);
    }

    /**
     * Snapshot of the Drive fields that the sort, the adapter and openItem read, taken once per
     * load.
     */
    public static class TrashItem {
        public File file;
        public String name;
        public boolean isFolder;
        public long modifiedTime;
        public long size;
        public boolean accessible;
        public boolean canManage;

        TrashItem(File aFile) {
            file = aFile;
            name = aFile.getName();

            // Any failure, such as a null modified time or a null size (unboxing the Long throws),
            // ends the assignments at that point. Fields set earlier keep their values and later
            // ones stay false or 0. For example, an entry with no size still gets name and
            // isFolder, but it keeps accessible false, so openItem ignores it.
            try {
                File.Capabilities capabilities = aFile.getCapabilities();

                isFolder = DriveUtils.canListChildren(aFile);

                modifiedTime = aFile.getModifiedTime().getValue();
                size = aFile.getSize();

                accessible = true;

                // Requires all four capabilities; a single missing one leaves it false.
                canManage = capabilities.getCanDelete() && capabilities.getCanRename() &&
                            capabilities.getCanTrash() && capabilities.getCanRemoveChildren();

            } catch (Exception e) {
            }

        }
    }

    /**
     * The MIME type comes from the Drive metadata, or is guessed from the name when Drive gives
     * none, and the URI is the download URL that DriveUtils builds for the selected account.
     * Actions other than VIEW and SEND get a bare Intent with no action. Any exception returns
     * null, and callers rely on their own try blocks to absorb what follows.
     */
    private Intent createFileIntent(String action, TrashItem item) {

        try {
            String mimeType = item.file.getMimeType() != null ? item.file.getMimeType() : SizeFormatter.getMimeType(item.name);
            String url = DriveUtils.buildDownloadUrl(credential.getSelectedAccountName(), item.file.getId(), item.name, item.size);

            Intent intent = new Intent();
            if (action.equals(Intent.ACTION_VIEW)) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
            } else if (action.equals(Intent.ACTION_SEND)) {
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            }

            return intent;
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns silently for a null or empty list. The action mode is finished before the
     * confirmation dialog is shown, so the selection UI closes whether or not the user confirms.
     */
    private void deletePermanently(ActionMode mode, ArrayList<TrashItem> items) {

        if ( !(items != null && items.size() != 0) ) return;

        if (mode != null) {
            mode.finish();
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.app_delete_permanently_confirm);
        dialog.setNegativeButton(R.string.app_cancel, null);
        dialog.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgress();
                // The value returned by run is passed to onResult: null means every delete
                // succeeded, and a string is the message of the first failure.
                CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
                    @Override
                    public void onResult(Object aResult) {
                        hideProgress();
                        if (aResult == null) {

                            reload(false);
                            postTrashUpdate();

                        } else {
                            AppUtils.showToast(getActivity(), aResult.toString(), Toast.LENGTH_SHORT);
                        }
                    }
                    @Override
                    public Object run() {
                        try {
                            // iterate items
                            for (int i = 0, size = items.size(); i < size; i++) {
                                // delete
                                getDriveService().files().delete(items.get(i).file.getId()).execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return e.getLocalizedMessage();
                        }
                        return null;
                    }
                });
            }
        });
        dialog.create().show();
    }

    private void showItemMenu(TrashItem trashItem, View v) {

        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenuInflater().inflate(R.menu.app_gd_trash_context_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ArrayList<TrashItem> items = new ArrayList<TrashItem>();
                items.add(trashItem);
                int itemId = item.getItemId();
                if (itemId == R.id.menu_action_restore) {

                    restoreItems(null, items);

                } else if (itemId == R.id.menu_action_delete) {

                    deletePermanently(null, items);

                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Mirrors deletePermanently, but it needs no confirmation and untrashes the items instead of
     * deleting them.
     */
    private void restoreItems(ActionMode mode, ArrayList<TrashItem> items) {

        if ( !(items != null && items.size() != 0) ) return;

        if (mode != null) {
            mode.finish();
        }

        showProgress();
        CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
            @Override
            public void onResult(Object aResult) {
                hideProgress();
                if (aResult == null) {

                    reload(false);

                    // let the drive file list refresh as well
                    postListUpdate();

                    AppUtils.showToast(getActivity(), R.string.app_restored_from_trash, Toast.LENGTH_SHORT);

                } else {
                    AppUtils.showToast(getActivity(), aResult.toString(), Toast.LENGTH_SHORT);
                }

            }
            @Override
            public Object run() {
                try {

                    for (int i = 0, size = items.size(); i < size; i++) {
                        // Only the trashed flag is set on the update body, so the item's other
                        // metadata is left as it is.
                        File newFile = new File();

                        newFile.setTrashed(false);

                        getDriveService().files().update(items.get(i).file.getId(), newFile).execute();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return e.getLocalizedMessage();
                }
                return null;
            }
        });

    }

    /**
     * Both supported actions add FLAG_ACTIVITY_NEW_TASK and wrap the intent in a chooser with a
     * matching title; any other action returns without starting anything. A null intent from
     * createFileIntent throws at setFlags and is logged by the catch.
     */
    private void openOrSendItem(String action, TrashItem item) {

        try {

            Intent intent = createFileIntent(action, item);

            Intent chooser = null;

            if (action.equals(Intent.ACTION_VIEW)) {

                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                chooser = Intent.createChooser(intent, getString(R.string.app_filenamager_menu_open));

            } else if (action.equals(Intent.ACTION_SEND)) {

                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                chooser = Intent.createChooser(intent, getString(R.string.app_filenamager_menu_send));

            }
            else return;

            startActivity(chooser);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Folders return false without a query. A file returns true when at least one installed
     * activity resolves the intent, and any failure returns false.
     */
    private boolean canHandleItem(String action, TrashItem item) {

        try {

            if (item.isFolder) return false;

            Intent intent = createFileIntent(action, item);

            List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
            return (activities != null && activities.size() > 0);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }




    @Override
    protected void openItem(int aPosition) {

        try {

            final TrashItem item = trashItems[aPosition];
            // The name with trailing "/" removed is used only to guess the MIME type.
            String name = StringUtils2.trimTrailingRepeats(item.name, "/");

            if (item.isFolder || !item.accessible) return;

            String mimeType = item.file.getMimeType() != null ? item.file.getMimeType() : SizeFormatter.getMimeType(name);
            if (mimeType == null || mimeType.length() == 0) {
                mimeType = "*/*";
            }
            AppUtils.recordMimeType(mimeType);

            if (mimeType.equalsIgnoreCase("application/x-bittorrent")) {

                String url = DriveUtils.buildDownloadUrl(credential.getSelectedAccountName(), item.file.getId(), item.name, item.size);
                TorrentAddDialog.showDialog(getChildFragmentManager(), url, null, false);

            } else {

                Intent chooser = createFileIntent(Intent.ACTION_VIEW, item);

                startActivity(chooser);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returning true consumes the long press, so it triggers nothing else.
     */
    @Override
    protected boolean onItemLongClick(int position) {
        return true;
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new TrashAdapter();
    }

    /**
     * path and history are ignored because the trash list is flat. autoRefresh becomes
     * scrollToTop. The task runs on THREAD_POOL_EXECUTOR, so it does not wait behind other
     * AsyncTasks on the default serial executor, and doInBackground never reads the "null"
     * argument.
     */
    @Override
    protected void navigateTo(String path, Stack<String> history, boolean autoRefresh) {

        try {
            if (loadTask != null) {
                loadTask.cancel(true);
            }

            loadTask = new TrashLoadTask(autoRefresh, true);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "null");

        } catch (Exception e) {

        }
    }

    /**
     * No multi-choice listener; this matches CHOICE_MODE_NONE set in onViewReady.
     */
    @Override
    protected AbsListView.MultiChoiceModeListener createMultiChoiceListener() {

        return null;
    }


    /**
     * Fetches all explicitly trashed files off the UI thread and returns them sorted, or null on
     * failure, with the exception kept in error.
     */
    class TrashLoadTask extends AsyncTask<String, Void, TrashItem[]> {

        String query;
        Exception error;
        boolean scrollToTop = false;
        boolean keepSelection = false;

        /**
         * Built in the constructor, on the thread that creates the task, from the credential as it
         * is at that moment. A later account change does not affect a task that is already
         * running.
         */
        private Drive driveService = null;

        public TrashLoadTask(boolean scrollToTop, boolean keepSelection) {
            super();
            this.scrollToTop = scrollToTop;
            this.keepSelection = keepSelection;
            driveService = getDriveService();
        }

        @Override
        protected void onPreExecute() {
            // Clears any checked rows before the list contents are replaced.
            listView.clearChoices();
            showProgress();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(TrashItem[] result) {
            super.onPostExecute(result);

            try {

                // Copied before the cancel check, so even a cancelled task replaces the inherited
                // loadError.
                loadError = error;

                if (isCancelled()) {
                    return;
                }

                hideProgress();
                // On failure result is null, so the adapter shows zero rows and showError disables
                // the toolbar actions.
                trashItems = result;
                adapter.notifyDataSetChanged();
                if (scrollToTop) {
                    listView.setSelection(0);
                }

                showError();

            } catch (Exception e) {
            }
        }

        @Override
        protected TrashItem[] doInBackground(String... aParams) {

            try {
                // nextPageToken has to be in the field mask, or the response carries no token and
                // only the first page would be read.
                Drive.Files.List list = driveService.files().list().setFields("nextPageToken, " + FILE_FIELDS);
                // explicitlyTrashed keeps out files that were trashed only because a parent folder
                // was trashed. Every response page is read.
                list.setQ("trashed = true and explicitlyTrashed = true");

                List<File> items = new ArrayList<File>();
                FileList fileList;
                // Each page's token is fed into the next request. The loop ends when a page has no
                // next token or when the task is cancelled, in which case the pages read so far
                // are still wrapped and returned.
                do {
                    fileList = list.execute();
                    items.addAll(fileList.getFiles());
                    list.setPageToken(fileList.getNextPageToken());
                } while (fileList.getNextPageToken() != null && !isCancelled());

                TrashItem[] result = new TrashItem[items.size()];

                for (int i = 0; i < items.size(); i++) {
                    result[i] = new TrashItem(items.get(i));
                }

                Arrays.sort(result, itemComparator);

                return result;

            } catch (UserRecoverableAuthIOException authException) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        waitingForResult = true;
                        getActivity().startActivityForResult(authException.getIntent(), REQUEST_AUTHORIZATION);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }

            return null;
        }

    }

    @Override
    protected void setupToolbar(Toolbar aToolbar) {
        // Adds the restore-all and empty-trash actions; onMenuItemSelected handles them and
        // showError enables them.
        aToolbar.inflateMenu(R.menu.app_gd_trash_toolbar);
    }

    @Override
    protected void onViewReady(Bundle aSavedInstance) {
        super.onViewReady(aSavedInstance);

        // no choice mode
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // The path bar is hidden because the trash has no folder navigation.
        pathNavigation.setVisibility(View.GONE);

        // The credential must get its account before refresh, because the load task builds its
        // Drive service from it.
        credential = DriveUtils.getCredential();
        accountName = getArguments().getString("account_name");
        DriveUtils.setAccount(credential, accountName);

        refresh();

    }

    @Override
    protected void onMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_action_restore_all) {

            confirmRestoreAll();

        } else if (itemId == R.id.menu_action_empty_trash) {

            confirmEmptyTrash();

        }
    }

    /**
     * Draws trashItems into app_file_list_cell rows, or the single empty-trash view when the array
     * is empty.
     */
    class TrashAdapter extends BaseAdapter {

        private int getDataCount() {
            return trashItems != null ? trashItems.length : 0;
        }

        @Override
        public int getCount() {
            // For example, null gives 0 rows, an empty array gives 1 row (the empty view), and 7
            // items give 7 rows.
            int results = getDataCount();
            if (results <= 0) {
                return (trashItems == null) ? 0 : 1;
            }
            return results;
        }

        @Override
        public Object getItem(int aPosition) {

            // Returns null for every position; openItem and getView index trashItems directly.
            return null;
        }

        @Override
        public long getItemId(int aPosition) {
            return aPosition;
        }

        @SuppressLint({"SimpleDateFormat", "InflateParams"})
        @Override
        public View getView(final int aPosition, View aConvertView, ViewGroup aParent) {


            // Covers the single row that getCount reports for an empty array.
            if (getDataCount() == 0) {
                return buildEmptyView();
            }

            try {

                View convertView = aConvertView;
                // A recycled view is reused only when it carries the tag set at the end of this
                // method. The empty view and the fallback View have no tag, so they are never
                // reused as cells.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.app_file_list_cell, null);
                }

                View bg = convertView.findViewById(R.id.layoutLabel);

                // views
                ImageView checkImageView = (ImageView) convertView.findViewById(R.id.imageCheck);
                AsyncImageView imageView = (AsyncImageView) convertView.findViewById(R.id.imageFileType);
                TextView txtTitle = (TextView) convertView.findViewById(R.id.textTitle);
                TextView txtDesc = (TextView) convertView.findViewById(R.id.textSubtitle);
                TextView txtDate = (TextView) convertView.findViewById(R.id.textRight);
                View btnControl = convertView.findViewById(R.id.btnControl);

                checkImageView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_check_dark : R.drawable.app_icon_check);
                btnControl.setVisibility(View.GONE);
                // Hidden outside selection mode; in selection mode it is visible or invisible
                // according to the row's checked state.
                checkImageView.setVisibility(selecting ? (listView.isItemChecked(aPosition) ? View.VISIBLE : View.INVISIBLE) : View.GONE);


                // Clears any pending image load on a recycled cell so that it does not show the
                // previous row's thumbnail.
                imageView.loadImage((String) null, 0);

                final TrashItem item = trashItems[aPosition];


                String name = StringUtils2.trimTrailingRepeats(item.name, "/");
                String desc = "";
                String date = "";

                txtTitle.setText(name);

                long lastModified = item.modifiedTime;
                // A modifiedTime of 0, left when the TrashItem constructor stopped early, gives a
                // blank date.
                if (lastModified > 0) {

                    Date dtDate = new Date(lastModified);
                    date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(dtDate);
                }
                txtDate.setText(date);

                if (item.isFolder) {

                    desc = getString(R.string.app_folders);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setImageResource(AppUtils.isDarkTheme() ? R.drawable.app_icon_folder_dark : R.drawable.app_icon_folder_light);

                    if (!selecting) {
                        btnControl.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (!selecting) {
                        btnControl.setVisibility(View.VISIBLE);
                    }

                    // The same MIME fallback as createFileIntent; an exception here ends in the
                    // catch and the fallback View.
                    String mime = item.file.getMimeType() != null ? item.file.getMimeType() : SizeFormatter.getMimeType(name);

                    if (mime.equals("application/x-bittorrent")) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setImageResource(R.drawable.app_icon);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setImageResource(SizeFormatter.getFileIconRes(name));

                        // The type icon is set first and is replaced only if Drive supplied a
                        // thumbnail link.
                        String thumbUrl = item.file.getThumbnailLink();
                        if (thumbUrl != null && !thumbUrl.isEmpty()) {
                            imageView.loadImage(thumbUrl, 0);
                        }
                    }

                    String sizeText = SizeFormatter.formatSize((double) item.size);
                    try {
                        File.VideoMediaMetadata videoData = item.file.getVideoMediaMetadata();
                        if (videoData != null) {
                            // Drive reports the duration in milliseconds; the division gives whole
                            // seconds, for example 90500 ms becomes 90.
                            sizeText += ", " + SizeFormatter.formatDuration(videoData.getDurationMillis() / 1000L);
                        }
                    } catch (Exception e) {
                    }

                    // The HTML is rendered by Html.fromHtml below; a folder's plain description
                    // passes through it unchanged.
                    desc = String.format(Locale.ENGLISH, "<font color='#885511'>%s</font>", sizeText);
                }

                txtDesc.setText(Html.fromHtml(desc));

                btnControl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemMenu(item, v);
                    }
                });

                // The setting is in minutes and defaults to 360. For example, 360 gives 360 × 60 ×
                // 1000 = 21,600,000 ms (six hours), so an item modified two hours ago shows the
                // label. A setting of 0 or less turns the label off, and a modifiedTime of 0 gives
                // a huge age, so no label.
                long timeSinceLastMod = System.currentTimeMillis() - lastModified;
                long maxLabel = AppSettings.getLongPref("filemanager_show_label_new_file", 360);
                boolean isNew = maxLabel > 0 && timeSinceLastMod < maxLabel * 60L * 1000L;
                bg.setVisibility(isNew ? View.VISIBLE : View.GONE);

                // Marks the cell as fully built so the check above will reuse it.
                convertView.setTag("");

                return convertView;

            } catch (Exception e) {
                e.printStackTrace();
            }


            // Returned when binding failed, so the list still gets a view for the position.
            return new View(getActivity());
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the positions themselves.
            return true;
        }

        @Override
        public boolean isEnabled(int aPosition) {
            return super.isEnabled(aPosition);
        }

    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Each case that succeeds calls ensureReadyThenLoad, so Play Services, the account and the
        // network are all checked again before loading.
        switch(requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == Activity.RESULT_OK && data != null
                        && data.getExtras() != null) {
                    // This local name shadows the field, so the field and the notifications keep
                    // the name from the fragment arguments; only the credential, the tab and the
                    // title change.
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {

                        // sync local tab account; the trash page gets no tab item
                        if (fileTabItem != null) {
                            fileTabItem.setTitle(accountName);
                            fileTabItem.setUserName(accountName);
                        }

                        pathNavigation.setTitle(accountName);

                        // sync drive settings
                        DriveUtils.setAccount(credential, accountName);

                        ensureReadyThenLoad();
                    }
                }
                break;

            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                        ensureReadyThenLoad();
                }
                break;

            case REQUEST_GOOGLE_PLAY_SERVICES:

                if (resultCode == Activity.RESULT_OK) {
                    ensureReadyThenLoad();
                } else {
                    // inform error
                    loadError = new Exception(getString(R.string.app_require_google_play_service));
                }
                break;

            default:
                // unexpected
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Lets EasyPermissions call readArguments again, through @AfterPermissionGranted, once
        // GET_ACCOUNTS is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    /**
     * Shows the Google Play Services error dialog for the given status code.
     */
    void showPlayServicesError(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        // Set before the dialog is shown so that the forwarded REQUEST_GOOGLE_PLAY_SERVICES result
        // is accepted.
        waitingForResult = true;

        apiAvailability.getErrorDialog(
                getActivity(),
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES).show();
    }

    /**
     * Builds a centered "trash is empty" text in a full-width layout 100 dp tall; it falls back to
     * a blank View if construction throws.
     */
    private View buildEmptyView() {

        try {

            RelativeLayout fil = new RelativeLayout(getActivity());

            RelativeLayout fv = new RelativeLayout(getActivity());

            final TextView tv = new TextView(getActivity());
            tv.setText(R.string.app_trash_is_empty);

            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            p2.addRule(RelativeLayout.CENTER_IN_PARENT);
            fv.addView(tv, p2);

            fil.addView(fv, RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(getActivity(), 100));

            return fil;
        } catch (Exception e) {
        }

        return new View(getActivity());
    }

    /**
     * The checks run in order: Play Services first, then the account, then the network. When
     * credential.getSelectedAccountName() returns null, the account is resolved in readArguments. With no active
     * network nothing loads and no message is shown.
     */
    private void ensureReadyThenLoad() {
        if (!isPlayServicesAvailable()) {
            // startTransfer shows a dialog only for a user-resolvable error; otherwise nothing
            // happens and nothing loads.
            startTransfer();
        } else if (credential.getSelectedAccountName() == null) {
            readArguments();
        } else if (isNetworkAvailable()) {
            refresh();
        }

    }

    /**
     * Builds a new Drive service on every call from the current credential.
     */
    private Drive getDriveService() {
        return DriveUtils.buildDriveService(credential);
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void readArguments() {
        // Without GET_ACCOUNTS it only requests the permission; the annotation reruns this method
        // after the permission is granted.
        if (!EasyPermissions.hasPermissions(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.app_google_drive_needs_account),
                    REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
            return;
        }

        String name = accountName;

        // A known name is set on the credential. If credential.getSelectedAccountName() is still null afterwards, the
        // account is reported missing instead of looping back into ensureReadyThenLoad.
        if (name != null) {
            DriveUtils.setAccount(credential, name);

            if (credential.getSelectedAccountName() != null) {
                ensureReadyThenLoad();
            } else {

                String accountNotExist = getString(R.string.app_google_drive_account_not_exist_format, name);
                AppUtils.showToast(getActivity(), accountNotExist, Toast.LENGTH_LONG);

            }

        } else {

            // With no known name the account chooser is opened, and its result comes back as
            // REQUEST_ACCOUNT_PICKER.
            waitingForResult = true;
            getActivity().startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);

        }
    }

    /**
     * Empties the whole Drive trash of the account in one call, not just the loaded items.
     */
    private void confirmEmptyTrash() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.app_empty_trash_confirm);
        dialog.setNegativeButton(R.string.app_cancel, null);
        dialog.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgress();
                CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
                    @Override
                    public void onResult(Object aResult) {
                        hideProgress();
                        if (aResult == null) {

                            // On success the activity is closed. The trash notification is posted
                            // five seconds later through a Handler created here, whatever screen
                            // is showing by then.
                            getActivity().finish();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    postTrashUpdate(); // notify 5 seconds after closing the screen
                                }
                            }, 5000);

                        } else {
                            AppUtils.showToast(getActivity(), aResult.toString(), Toast.LENGTH_SHORT);
                        }
                    }
                    @Override
                    public Object run() {
                        try {
                            // empty trash
                            getDriveService().files().emptyTrash().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return e.getLocalizedMessage();
                        }
                        return null;
                    }
                });
            }
        });
        dialog.create().show();

    }


    /**
     * Restores only the items in trashItems as last loaded, queued as untrash updates in one
     * batch; a null trashItems throws inside the outer try, which only hides the progress
     * indicator.
     */
    private void confirmRestoreAll() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.app_restore_all_confirm);
        dialog.setNegativeButton(R.string.app_cancel, null);
        dialog.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgress();
                try {
                // onFailure throws, so the first failed part makes batch.execute throw; the
                // exception reaches onResult and is shown as a long toast, and the list is not
                // reloaded.
                JsonBatchCallback callback = new JsonBatchCallback<File>() {
                    @Override
                    public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
                            throws IOException {
                        throw new IOException(e.getMessage());
                    }

                    @Override
                    public void onSuccess(File file, HttpHeaders responseHeaders) {

                    }
                };
                // Queueing only adds requests to the batch locally; the network traffic happens in
                // batch.execute on the background thread.
                BatchRequest batch = getDriveService().batch();

                for (int i = 0, size = trashItems.length; i < size; i++) {
                    try {
                        // untrash
                        File newFile = new File();
                        newFile.setTrashed(false);
                        getDriveService().files()
                                .update(trashItems[i].file.getId(), newFile)
                                .queue(batch, callback);


                    } catch (Exception e) {
                        // An item that fails to queue is logged and left out; the rest of the
                        // batch still runs.
                        e.printStackTrace();
                    }
                }


                CommonUtils.runInBackground(new CommonUtils.BackgroundTask() {
                    @Override
                    public void onResult(Object aResult) {
                        hideProgress();
                        if (aResult == null) {

                            reload(false);

                            // let the drive file list refresh as well
                            postListUpdate();

                        } else {
                            AppUtils.showToast(getActivity(), aResult.toString(), Toast.LENGTH_LONG);
                        }
                    }
                    @Override
                    public Object run() {
                        try {
                            batch.execute();
                        } catch (Exception e) {
                            return e;
                        }
                        return null;
                    }
                });

                } catch (Exception e) {
                    hideProgress();
                }

            }
        });
        dialog.create().show();

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // False when there is no active network or when it is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        // Only SUCCESS counts as available; any other status sends ensureReadyThenLoad to
        // startTransfer.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void startTransfer() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        // Errors the user cannot resolve show nothing and leave the list unloaded.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesError(connectionStatusCode);
        }
    }

    /**
     * Accepts a forwarded DriveActivityResult only while waitingForResult is set, then clears the
     * flag so later results are ignored. A failed cast leaves the flag set.
     */
    @NotificationCenter.NotificationHandler
    public void RESOLVE_GD_CONNECTION_REQUEST_CODE(Object aObject) {
        try {
            if (waitingForResult) {
                DriveActivityResult result = (DriveActivityResult) aObject;
                // call activity result
                onActivityResult(result.requestCode, result.resultCode, result.data);
            }

            waitingForResult = false;

        } catch (Exception e) {

        }
    }

    @Override
    public void loadContent() {

        // Re-sorts and redraws the items already loaded without contacting Drive.
        if (trashItems != null) {
            Arrays.sort(trashItems, itemComparator);
        }
        adapter.notifyDataSetChanged();

        showError();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister
        NotificationCenter.getInstance().removeObserver("NOTI_RESOLVE_GD_CONNECTION_REQUEST_CODE", this);
    }

    @Override
    protected void showError() {
        super.showError();

        try {

            // Both actions are enabled only when at least one item is loaded; a null array after a
            // failed load disables them.
            toolbar.getMenu().findItem(R.id.menu_action_restore_all).setEnabled(trashItems != null && trashItems.length > 0);
            toolbar.getMenu().findItem(R.id.menu_action_empty_trash).setEnabled(trashItems != null && trashItems.length > 0);

        } catch (Exception e) {
        }

    }

}
