/*
 * Edits the user's custom ad-block filters as plain text, one filter per line. createContentView
 * fills the editor from AdBlockManager and keeps that text as the baseline. Every edit reruns
 * updateSaveButton, and finish writes the text back through AdBlockManager only when the save
 * button is enabled. updateSaveButton reads filterEdit, so the content view has to exist before
 * createRightButtons runs.
 */
package com.priroren.zdownload.browser;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.priroren.zdownload.ui.TitleBarActivity;

public class AdBlockCustomActivity extends TitleBarActivity implements TextWatcher {
    /**
     * Baseline text from buildCustomFilterText, one filter per line with a trailing newline. It is
     * not updated after saving because saving also closes the screen.
     */
    String savedFilter;
    EditText filterEdit;
    TextView saveButton;

    /**
     * Save is enabled only when the text differs from the filters last loaded, including case. For
     * example, saved "ads\n" and edited "ADS\n" enables it. With nothing saved, any
     * non-empty text enables it.
     */
    private void updateSaveButton() {
        boolean enabled;
        if (this.savedFilter == null)
            enabled = this.filterEdit.getText().toString().length() > 0;
        else enabled = !(this.savedFilter.length() == this.filterEdit.getText().toString().length()
                && this.savedFilter.equals(this.filterEdit.getText().toString()));
        this.saveButton.setEnabled(enabled);
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.updateSaveButton();
    }

    @Override
    protected void onRightButtonClick(View v, int index) {
        // A disabled button means the text still matches the baseline, so there is nothing to save
        // and the screen stays open.
        if (this.saveButton.isEnabled() == false) {
            return;
        }

        // The save itself happens in finish, which checks the same button state.
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    @Override
    public void finish() {
        // Any path that reaches finish saves changed text, not only the save button.
        if (this.saveButton.isEnabled()) {
            AdBlockManager.getInstance().setCustomFilters(this.filterEdit.getText().toString());
        }

        super.finish();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.app_setting_web_browser_ad_block_custom);
    }

    @Override
    protected View createContentView() {
        View contentView = getLayoutInflater().inflate(R.layout.app_browser_ad_block_custom, null);
        this.filterEdit = (EditText) contentView.findViewById(R.id.editFilter);
        this.filterEdit.setText("");
        this.savedFilter =  AdBlockManager.getInstance().buildCustomFilterText();
        this.filterEdit.append(this.savedFilter);
        // The listener is attached only after the saved text is loaded, so loading does not call
        // updateSaveButton while saveButton may still be null.
        this.filterEdit.addTextChangedListener(this);
        return contentView;
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {


    }

    @Override
    protected View[] createRightButtons() {
        this.saveButton = new TextView(this);
        this.saveButton.setText(R.string.app_save);
        // Sets the starting state; right after loading, the editor equals savedFilter, so the
        // button starts disabled.
        this.updateSaveButton();
        return new View[]{this.saveButton};
    }
}
