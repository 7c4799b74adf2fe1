/*
 * Base class for the file-browsing list screens, one per tab. It works on a FileTabItem, which
 * holds the current path and a stack of ids, and subclasses supply the adapter, loading, item
 * actions and toolbar. onCreate reads the tab item and select mode from the arguments.
 * onCreateView wires the path bar, list, pull-to-refresh and toolbar, and the path bar's selection
 * goes through updatePath and then the subclass's navigateTo. Paste turns the shared clipboard
 * into a copy job for the job queue. NotificationCenter observers, added in onCreate and removed
 * in onDestroy, reload the list or swap in a new tab item when other parts of the app report
 * changes.
 */
package com.priroren.zdownload.filemanager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.filemanager.model.BaseCopyJob;
import com.priroren.zdownload.filemanager.model.ClipboardManager2;
import com.priroren.zdownload.filemanager.model.CopyJobQueue;
import com.priroren.zdownload.filemanager.model.DriveCopyJob;
import com.priroren.zdownload.filemanager.model.FileCopyJob;
import com.priroren.zdownload.filemanager.model.FileTabItem;
import com.priroren.zdownload.filemanager.model.FileTabManager;
import com.priroren.zdownload.filemanager.model.FtpCopyJob;
import com.priroren.zdownload.filemanager.model.SmbCopyJob;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.ui.BaseFragment;

import com.priroren.zdownload.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.util.Stack;

public abstract class BaseFileListFragment extends BaseFragment {

    public static final String PARENT_DIR_NAME = "..";
    /**
     * Used both as the observer name and as the notification whose data is a path; null data
     * reloads every list that observes it, and a path reloads only the list showing that path.
     */
    public static final String FRAGMENT_RELOAD_KEY = "NOTI_RELOAD_FILELISTBaseFileListFragment";

    /**
     * When true, tapping a row toggles its checked state instead of opening it, and the toolbar is
     * hidden.
     */
    boolean selecting;
    ProgressBar progressBar;
    RelativeLayout progressLayout;
    TextView noticeText;
    View infoLayout;
    TextView infoText;
    Button grantButton;
    PathNavigationView pathNavigation;
    ListView listView;
    BaseAdapter adapter;
    ActionMode actionMode;
    SwipeRefreshLayout swipeRefresh;
    Toolbar toolbar;
    FileTabItem fileTabItem;
    /**
     * Read from the "select_mode" argument; when true the list gets no multi-choice action mode
     * and updatePasteMenu leaves the paste item alone.
     */
    boolean selectMode;
    /**
     * showError shows this error's localized message, or hides the info area when it is null.
     */
    Throwable loadError;

    /**
     * Set to true by updateFileTabItem when a newer tab item replaces fileTabItem; nothing in this
     * class resets it.
     */
    protected boolean tabItemUpdated = false;

    private boolean progressShown = false;

    protected abstract BaseAdapter createAdapter();
    protected abstract AbsListView.MultiChoiceModeListener createMultiChoiceListener();
    protected abstract boolean onItemLongClick(int position);
    protected abstract void openItem(int position);
    /**
     * Called by reload and by the path bar listener; that listener passes its showProgress flag as
     * the third argument.
     */
    protected abstract void navigateTo(String path, Stack<String> id, boolean showConfirmationDlg);
    protected abstract void setupToolbar(Toolbar toolbar);
    protected abstract void onMenuItemSelected(MenuItem menuItem);

    protected void onViewReady(Bundle savedInstanceState){

    }

    /**
     * Same as navigateTo(path, null): no id stack, progress shown, tab item not updated.
     */
    public void navigateTo(String path){
        navigateTo(path, null);
    }

    public void navigateTo(String path, Stack<String> id){
        navigateTo(path, id, true, false);
    }

    /**
     * With updatePath true the path and id stack are stored in the tab item before the path bar is
     * changed; otherwise only the path bar is changed.
     */
    public void navigateTo(String path, Stack<String> id, boolean showProgress, boolean updatePath){
        if(updatePath)
            updatePath(path, id);
        pathNavigation.setPathInternal(path, id, showProgress, updatePath);
    }

    /**
     * The paste item is enabled only when the clipboard says it can paste into the current path of
     * this tab. Any exception is swallowed, so a null toolbar, menu item or tab item leaves the
     * menu as it is.
     */
    protected void updatePasteMenu(Toolbar toolbar){
        try {
            if (!isSelectMode()) {
                MenuItem pasteMenuItem = toolbar.getMenu().findItem(R.id.menu_action_paste);
                pasteMenuItem.setEnabled(ClipboardManager2.getInstance().canPaste(getCurrentPath(), fileTabItem));
            }
        }catch (Exception e){}
    }

    public void updatePath(String path){
        try {
            fileTabItem.setPath(path);
            updatePasteMenu(toolbar);
        }catch (Exception e){}
    }

    /**
     * Stores both the path and the id stack, then refreshes the paste item; a null fileTabItem
     * ends in the catch and nothing is updated.
     */
    public void updatePath(String path, Stack<String> id){
        try {
            fileTabItem.setPath(path);
            fileTabItem.setFileId(id);
            updatePasteMenu(toolbar);
        }catch (Exception e){}
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
        updateToolbarVisibility();
    }

    /**
     * Navigates again to the path and id stack already stored in the tab item, so the list is
     * loaded again in place.
     */
    public void reload(boolean showConfirmationDlg){
        String path = getCurrentPath();
        Stack<String> id = fileTabItem != null? fileTabItem.getFileId() : null;
        navigateTo(path, id, showConfirmationDlg);
    }

    /**
     * Returns the top of the id stack, or null when the tab item or its stack is null or the stack
     * is empty, because peek on an empty Stack throws and the catch falls through.
     */
    protected String peekPathStack(){
        try {
            return fileTabItem.getFileId().peek();
        }catch (Exception e){}
        return null;
    }

    protected String getCurrentPath(){
        return fileTabItem != null? fileTabItem.getPath() : null;
    }

    /**
     * Chooses the job class from the clipboard's source tab type: LOCAL, SMB and FTP jobs take the
     * copied paths and the source folder, while a GD job takes the clipboard's drive files
     * instead. Every job gets the current path and the top of the id stack as its destination.
     */
    private void startTransfer(){
        FileTabItem.FileType srcType = ClipboardManager2.getInstance().getSourceTab().getType();
        BaseCopyJob job = null;
        if(srcType == FileTabItem.FileType.LOCAL){
            job = new FileCopyJob(ClipboardManager2.getInstance().getPaths(), ClipboardManager2.getInstance().getSourcePath(), getCurrentPath(), peekPathStack(), ClipboardManager2.getInstance().isCopyOperation(), false, false,
                    ClipboardManager2.getInstance().getSourceTab(), fileTabItem);
        }else if(srcType == FileTabItem.FileType.SMB) {
            job = new SmbCopyJob(ClipboardManager2.getInstance().getPaths(), ClipboardManager2.getInstance().getSourcePath(), getCurrentPath(), peekPathStack(), ClipboardManager2.getInstance().isCopyOperation(), false,
                    ClipboardManager2.getInstance().getSourceTab(), fileTabItem);
        }else if(srcType == FileTabItem.FileType.FTP) {
            job = new FtpCopyJob(ClipboardManager2.getInstance().getPaths(), ClipboardManager2.getInstance().getSourcePath(), getCurrentPath(), peekPathStack(), ClipboardManager2.getInstance().isCopyOperation(), false,
                    ClipboardManager2.getInstance().getSourceTab(), fileTabItem);
        }else if(srcType == FileTabItem.FileType.GD){
            job = new DriveCopyJob(ClipboardManager2.getInstance().getDriveFiles(), getCurrentPath(), peekPathStack(), ClipboardManager2.getInstance().isCopyOperation(), false,
                    ClipboardManager2.getInstance().getSourceTab(), fileTabItem);
        }

        CopyJobQueue.getInstance().enqueue(job);
        // Cleared only after the job has been built, because building the job reads the
        // clipboard's paths, source tab and copy flag.
        ClipboardManager2.getInstance().clear();
    }

    /**
     * Any open action mode is finished first, and an empty clipboard ends the call there.
     */
    protected void confirmPaste(ActionMode mode){
        if(mode != null)
            mode.finish();
        if(ClipboardManager2.getInstance().isEmpty())
            return;
        FileTabItem.FileType srcType = ClipboardManager2.getInstance().getSourceTab().getType();
        FileTabItem.FileType dstType = fileTabItem.getType();
        // Transfers from or to FTP and Google Drive are only started right away when the setting allows it
        if(!((srcType == FileTabItem.FileType.FTP || dstType == FileTabItem.FileType.FTP) ||
                (srcType == FileTabItem.FileType.GD || dstType == FileTabItem.FileType.GD))
                || AppSettings.getInstance().isNetworkAvailable()){
            startTransfer();
        }else {
            String title = getString(ClipboardManager2.getInstance().isCopyOperation()? R.string.app_general_transfer_copy : R.string.app_general_transfer_move);
            // Yes starts the same transfer anyway, and No closes the dialog and leaves the
            // clipboard as it was.
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(R.string.app_general_transfer_policy_violation)
                    .setNegativeButton(R.string.app_no, null)
                    .setPositiveButton(R.string.app_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startTransfer();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so fileTabItem and selectMode are already set when the base
        // fragment's onCreate runs.
        readArguments();
        super.onCreate(savedInstanceState);
        // Handlers are found by method name; each name here matches a method marked
        // @NotificationHandler below.
        NotificationCenter.getInstance().addObserver(FRAGMENT_RELOAD_KEY, this, "notiReload");
        NotificationCenter.getInstance().addObserver("NOTI_COMPLETE_FILE_DOWN", this, "notiCompleteFileDown");
        NotificationCenter.getInstance().addObserver(ClipboardManager2.changedNotification, this, "notiChangedClipboard");
        NotificationCenter.getInstance().addObserver(FileTabManager.UPDATE_ITEM_NOTIFICATION, this, "updateFileTabItem");
    }

    public FileTabItem getTabItem(){
        return fileTabItem;
    }

    /**
     * Returns false at the root so the caller handles back itself; otherwise it moves the path bar
     * to index 0 and consumes the event.
     */
    public boolean onBackPressed(){
        if(pathNavigation.isAtRoot())
            return false;
        pathNavigation.navigateToIndex(0);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_file_manager, null);
        AppUtils.applyTheme(view);
        progressBar = (ProgressBar)view.findViewById(R.id.progBar);
        progressLayout = (RelativeLayout)view.findViewById(R.id.progLayout);
        pathNavigation = (PathNavigationView)view.findViewById(R.id.naviView);
        // Choosing a path in the bar first saves the path and id stack into the tab item, then
        // asks the subclass to navigate there.
        pathNavigation.setOnSelectListener(new PathNavigationView.PathSelectListener() {
            @Override
            public void onPathChanged(String name, Stack<String> fileID, boolean showProgress) {
                updatePath(name, fileID);
                navigateTo(name, fileID, showProgress);
            }
        });
        noticeText = (TextView)view.findViewById(R.id.textNotice);
        infoLayout = view.findViewById(R.id.layoutInfo);
        infoText = (TextView)view.findViewById(R.id.textInfo);
        grantButton = (Button)view.findViewById(R.id.btnGrant);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGrantClick();
            }
        });
        listView = (ListView)view.findViewById(R.id.listView);
        // On screens with density above 1.0 the divider is set to 1 pixel.
        if(CommonUtils.getDensity(getActivity()) > 1.0f)
            listView.setDividerHeight(1);
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                if (selecting) {
                    listView.setItemChecked(pos, !listView.isItemChecked(pos));
                } else {
                    openItem(pos);
                }
            }
        });
        // In select mode the list keeps its default choice mode, so a long press starts no action
        // mode.
        if(!isSelectMode()){
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(createMultiChoiceListener());
        }

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads with false for showConfirmationDlg; hideProgress stops
                // the spinner.
                reload(false);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_purple, R.color.holo_blue_light);
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        // Must come after setupToolbar, which creates the menu that holds the paste item.
        updatePasteMenu(toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onMenuItemSelected(menuItem);
                return true;
            }
        });
        updateToolbarVisibility();

        // Hook for subclasses, called after every view field above is assigned.
        onViewReady(savedInstanceState);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(FRAGMENT_RELOAD_KEY, this);
        NotificationCenter.getInstance().removeObserver("NOTI_COMPLETE_FILE_DOWN", this);
        NotificationCenter.getInstance().removeObserver(ClipboardManager2.changedNotification, this);
        NotificationCenter.getInstance().removeObserver(FileTabManager.UPDATE_ITEM_NOTIFICATION, this);
    }

    /**
     * Each argument is read in its own try, so a missing or wrong-typed value leaves that field
     * null or false without skipping the other.
     */
    private void readArguments(){
        try {
            fileTabItem = (FileTabItem) getArguments().getSerializable("item");
        }catch (Exception e){
        }

        try {
            selectMode = getArguments().getBoolean("select_mode");
        }catch (Exception e){
        }
    }

    public abstract void loadContent();

    public boolean isSelectMode(){
        return selectMode;
    }

    /**
     * Also true before the view exists, when pathNavigation is still null.
     */
    public boolean isAtRoot(){
        return pathNavigation == null || pathNavigation.isAtRoot();
    }

    protected void showError(){
        if(loadError != null){
            infoLayout.setVisibility(View.VISIBLE);
            grantButton.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
            // The message gets 10 dp of padding on every side, converted to pixels for this
            // screen.
            int padding = CommonUtils.dpToPx(getActivity(), 10);
            infoText.setPadding(padding, padding, padding, padding);
            infoText.setText(loadError.getLocalizedMessage());
        }else{
            infoLayout.setVisibility(View.GONE);
        }
    }

    protected void updateToolbarVisibility(){
        toolbar.setVisibility(selecting? View.GONE : View.VISIBLE);
    }

    protected void onGrantClick(){

    }

    @NotificationCenter.NotificationHandler
    public void notiChangedClipboard(Object data){
        updatePasteMenu(toolbar);
    }

    @NotificationCenter.NotificationHandler
    public void notiReload(Object data){
        try {
            String path = (String) data;
            // Both paths are passed through StringUtils2.trimTrailingRepeats with "/" before the
            // comparison. Data that is not a String, or a null tab item, ends in the catch with no
            // reload.
            if(path == null || StringUtils2.trimTrailingRepeats(path, "/").equals(StringUtils2.trimTrailingRepeats(fileTabItem.getPath(), "/")))
                reload(false);
        }catch (Exception e){}
    }

    @NotificationCenter.NotificationHandler
    public void notiCompleteFileDown(Object data){
        try {
            // The notification carries the finished file's name, so the list showing the folder
            // that holds it reloads.
            if(new File(getCurrentPath(), (String) data).exists())
                reload(false);
        }catch (Exception e){}
    }

    @NotificationCenter.NotificationHandler
    public void updateFileTabItem(Object data){
        try {
            FileTabItem item = (FileTabItem) data;
            // Only the update for this tab's id is taken: the new item replaces the old one, and
            // the path bar shows its title and path.
            if(fileTabItem.getId().equals(item.getId())){
                tabItemUpdated = true;
                fileTabItem = item;
                pathNavigation.setTitle(fileTabItem.getDisplayTitle());
                pathNavigation.setPath(fileTabItem.getPath());
            }
        }catch (Exception e){}
    }

    protected void showProgress(){
        progressShown = true;
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Also stops the pull-to-refresh spinner, so one call ends both kinds of loading indicator.
     */
    protected void hideProgress(){
        progressShown = false;
        progressLayout.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    protected void showPasteHint(){
        try{
            // The hint is shown at most three times: stored counts 0, 1 and 2 each show it and
            // save the count plus one, and once the count reaches 3 the method returns early.
            int hintCount = PreferenceStore.getInt(getActivity(), "count_paste_hint", 0);
            if(hintCount > 2)
                return;
            PreferenceStore.putInt(getActivity(), "count_paste_hint", hintCount + 1);

            View view = toolbar.findViewById(R.id.menu_action_paste);

            // The tooltip is anchored to the left of the paste menu view and closes after 3000 ms.
            // Any failure, such as a missing anchor view, is swallowed and no hint is shown.
            Tooltip.make(getActivity(),
                    new Tooltip.Builder(101)
                            .anchor(view, Tooltip.Gravity.LEFT)
                            .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true, false), 3000L)
                            .activateDelay(800L)
                            .showDelay(300L)
                            .text(getString(R.string.app_filenamager_menu_paste))
                            .maxWidth(500)
                            .withArrow(true)
                            .withOverlay(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .build()
            ).show();
        }catch (Exception e){}
    }

    private boolean isProgressShown(){
        return progressShown;
    }

}
