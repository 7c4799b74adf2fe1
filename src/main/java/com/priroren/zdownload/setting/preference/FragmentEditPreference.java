/*
 * Edits a path setting through a FileChooserDialog instead of a text field. The summary is read
 * from SharedPreferences when the change listener is set up and whenever the view is created, and
 * it is set directly after a selection is accepted. Subclasses shape the chooser only through the
 * foldersOnly, requiresWritable and allowsCreate hooks, which are all false here. The dialog is
 * hosted by the FragmentActivity captured at construction.
 */
package com.priroren.zdownload.setting.preference;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.priroren.zdownload.filemanager.FileChooserDialog;
import com.priroren.zdownload.setting.AppSettings;

import java.lang.ref.WeakReference;

/**
 * A preference that lets the user pick a path with a file chooser dialog
 * and shows the persisted path as its summary.
 */
public class FragmentEditPreference extends BaseEditTextPreference {
    /**
     * Weak so the preference does not keep its activity alive; stays null when the context is not
     * a FragmentActivity.
     */
    WeakReference<FragmentActivity> activityRef;

    public FragmentEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof  FragmentActivity)
            activityRef = new WeakReference<>((FragmentActivity) context);
        this.setupChangeListener();
    }
    @Override
    protected void setupChangeListener() {
        super.setupChangeListener();

        try {
            // Shows the path stored under this key, or empty text if none is stored; any exception
            // is swallowed and the summary is left as it was.
            setSummary(getPreferenceManager().getSharedPreferences().getString(this.getKey(), ""));
        }catch (Exception e){}
    }

    /**
     * Starting path for the chooser: the persisted value falling back to the app's download path,
     * or the download path alone when this preference does not persist.
     */
    protected String currentValue() {
        return shouldPersist()
                ? getPersistedString(AppSettings.getInstance().getDownloadPath())
                : AppSettings.getInstance().getDownloadPath();
    }
    protected boolean allowsCreate() {
        return false;
    }

    protected boolean requiresWritable() {
        return false;
    }

    protected boolean foldersOnly() {
        return false;
    }

    @Override
    protected void onClick() {
        try {
            final FileChooserDialog dialog = FileChooserDialog.create("", currentValue(),
                    foldersOnly(), requiresWritable(), allowsCreate());
            dialog.setDirectoryPickerListener(new FileChooserDialog.DirectoryPickerListener() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onPathSelected(String path) {
                    // The change listener may veto the path, and only an accepted path is saved
                    // and shown; the dialog closes either way.
                    if (callChangeListener(path)) {
                        persistString(path);
                        setSummary(path);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show(activityRef.get().getSupportFragmentManager(), "");
        } catch (Exception e){

        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        try {
            setSummary(getPreferenceManager().getSharedPreferences().getString(this.getKey(), ""));
        }catch (Exception e){}
        return view;
    }

}
