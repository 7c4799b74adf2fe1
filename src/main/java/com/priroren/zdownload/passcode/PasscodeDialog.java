/*
 * Shows a four-digit passcode keypad dialog that either sets a new passcode, checks the stored
 * one, or checks it and then clears it. The stored value is CommonUtils.md5 applied twice to the
 * code typed twice in a row. buildKeypad creates the key cells and tags each with its key value;
 * onClick reads that tag, edits the input string and calls checkInput, which acts according to the
 * mode read from the arguments in onCreate. onCreateView must run before any click, because it
 * fills the dot views, the keypad and the cancel button. The static dialogShowing flag is shared
 * by all instances.
 */
package com.priroren.zdownload.passcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.PreferenceStore;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.widget.BaseDialogFragment;
import com.priroren.zdownload.R;

import java.util.GregorianCalendar;
import java.util.Locale;

public class PasscodeDialog extends BaseDialogFragment implements
		OnClickListener {

	public final static int BUTTON_COLOR = 0xFF2A3447;
	public final static int ITEM_COLOR = 0xFF2A3447;

	/**
	 * Cancel and delete use the tag values 10 and 11, so they cannot clash with the digit tags 0
	 * to 9.
	 */
	public final static int KEY_CANCEL = 10;
	public final static int KEY_DELETE = 11;

	/**
	 * After the fifth wrong entry, checkInput stores the current time under security_error_time
	 * and finishes the activity. LOCKOUT_MINUTES is used here only in the toast text.
	 */
	public final static int MAX_MISTYPES = 5;
	public final static int LOCKOUT_MINUTES = 3;

	static boolean passcodeEnabled = true;

	ImageView dotViews[] = new ImageView[4];
	TableLayout keypad;
	TextView cancelButton;
	TextView descriptionView;

	DialogInterface.OnDismissListener dismissListener;

	/**
	 * Holds the typed digits. In setting mode it grows to eight: the first entry followed by the
	 * confirmation.
	 */
	String input = "";
	boolean settingMode = true;
	boolean clearMode = false;
	/**
	 * Set while resetInputDots waits 200 ms, so that clicks in that gap are ignored.
	 */
	boolean inputLocked = false;
	boolean shown = false;
	int failedAttempts = 0;
	static boolean dialogShowing = false;

	public final static String DISMISS_ACTION = "NOTI_PASSCODE_DISMISS";

	/**
	 * Returns true only when the stored digest string is non-empty. Any exception from the
	 * preference store gives false.
	 */
	public static boolean hasPasscode(Context context) {
		boolean hasPasscode = false;

		try {
			hasPasscode = PreferenceStore.getString(context, "security_password", "")
					.length() > 0;
		} catch (Exception e) {

		}

		return hasPasscode;
	}

	private void finishActivity(Context context) {
		try {
			getActivity().finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setPasscodeEnabled(boolean b) {
		passcodeEnabled = b;
	}

	private void buildKeypad() {

		keypad.setBackgroundColor(0xFF374054);

		int layoutPadding = CommonUtils.dpToPx(getActivity(), 1);

		// Builds a 4x3 grid. Rows 0 to 2 carry the digits col+row*3+1, so row 2, col 0 is the 7
		// key. Row 3 holds cancel, 0 and delete.
		for (int row = 0; row < 4; row += 1) {
			TableLayout.LayoutParams rowLayout = new TableLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0, 1.0f);
			TableRow tableRow = new TableRow(getActivity());

			for (int col = 0; col < 3; col += 1) {
				TableRow.LayoutParams cellLayout = new TableRow.LayoutParams(0,
						LayoutParams.MATCH_PARENT, 1.0f);

				cellLayout.topMargin = layoutPadding;
				// The first column gets no left margin, so the 1 dp margins leave gaps only
				// between cells, where the keypad background colour shows through.
				if ((col % 3) == 0) {
					cellLayout.leftMargin = 0;
				} else {
					cellLayout.leftMargin = layoutPadding;
				}

				TextView label = new TextView(getActivity());
				// The view added to the row; the delete key uses a layout with an image instead of the label
				View cell = label;
				int labelText = 0;
				int color = 0xFFCBDCFF;
				int textSize = 30;

				if (row == 3) {
					if (col == 0) {
						labelText = KEY_CANCEL;
						cancelButton = label; // Saved for later
						color = 0xFF546489;
						textSize = 15;
					} else if (col == 1) {
						labelText = 0;
					} else {
						labelText = KEY_DELETE; // Delete
						textSize = 15;
						color = 0xFF546489;

						RelativeLayout layoutDelete = new RelativeLayout(
								getActivity());

						RelativeLayout.LayoutParams deleteIconParams = new RelativeLayout.LayoutParams(
								CommonUtils.dpToPx(getActivity(), 26),
								CommonUtils.dpToPx(getActivity(), 23));
						deleteIconParams.addRule(RelativeLayout.CENTER_IN_PARENT,
								1);

						ImageView imageViewDel = new ImageView(getActivity());
						imageViewDel
								.setImageResource(R.drawable.app_passcode_pad_del);
						imageViewDel.setAdjustViewBounds(true);

						layoutDelete.addView(imageViewDel, deleteIconParams);

						cell = layoutDelete;
					}
				} else {
					labelText = col + row * 3 + 1;
				}

				String symbol = "";

				switch (labelText) {
				case KEY_CANCEL:
					symbol = getActivity().getString(android.R.string.cancel);
					break;
				case KEY_DELETE:
					symbol = "\u2190"; // Delete
					break;
				case 0:
					symbol = "0";
					break;
				default:
					symbol = String.format(Locale.ENGLISH, "%d", labelText);
					break;
				}

				cell.setBackgroundColor(BUTTON_COLOR);
				label.setGravity(Gravity.CENTER);
				label.setText(symbol);
				label.setTextColor(color);
				label.setTextSize(textSize);

				// onClick reads this tag back to decide which key was pressed.
				cell.setTag((Integer) labelText);

				cell.setOnClickListener(this);

				tableRow.addView(cell, cellLayout);
			}

			keypad.addView(tableRow, rowLayout);
		}
	}

	private void dismissDialog() {
		dismiss();
	}

	/**
	 * Posts the dot reset 200 ms later on a Handler for the calling thread. inputLocked is set
	 * right after posting, and the delayed runnable clears it.
	 */
	private void resetInputDots() {
		(new Handler()).postDelayed(new Runnable() {

			public void run() {
				for (int i = 0; i < dotViews.length; i += 1) {
					dotViews[i]
							.setImageResource(R.drawable.app_passcode_input);
				}

				inputLocked = false;
			}
		}, 200);

		inputLocked = true;
	}

	static public boolean isPasscodeEnabled() {
		return passcodeEnabled;
	}
	
	static public boolean isDialogShowing() {
		return dialogShowing;
	}

	private void checkInput() {
		updateDots();

		int inputLength = input.length();

		if (isSettingMode()) {
			// The new passcode is typed twice: four digits, then the same four to verify
			if (inputLength == 4) {
				descriptionView.setText(R.string.app_passcode_verify);
				resetInputDots();
			}

			if (inputLength >= 8) {
				String key = input.substring(0, 4);
				if (key.equals(input.substring(4, 8))) {
					// For key "1234" this hashes "12341234". Only the hash of that digest is
					// stored, while the single digest is passed along with
					// NotificationPasswordChange.
					String digest = CommonUtils.md5(key + key);

					PreferenceStore.putString(AppUtils.getAppContext(), "security_password", CommonUtils.md5(digest));

					dismissDialog();
					
					NotificationCenter.getInstance().dispatchNotification("NotificationPasswordChange", digest);
					NotificationCenter.getInstance().postNotification("NotificationReloadSetting", null);
				} else {
					descriptionView
							.setText(
									getActivity().getString(R.string.app_passcode_not_verified_prev));
					input = "";
					resetInputDots();
				}
			}

		} else if (inputLength >= 4) {
			String currentDigest = getStoredPasscode();
			// Rebuilds the same double digest from the four typed digits. The comparison ignores
			// case, so hex case does not matter.
			String keyDigest = CommonUtils.md5(CommonUtils.md5(input + input));
			if (keyDigest.equalsIgnoreCase(currentDigest)) {
				// In clear mode a correct entry also erases the stored digest and announces an
				// empty digest.
				if (clearMode) {
					PreferenceStore.putString(AppUtils.getAppContext(), "security_password", "");
					dismissDialog();
					NotificationCenter.getInstance().dispatchNotification("NotificationPasswordChange", "");
					NotificationCenter.getInstance().postNotification("NotificationReloadSetting", null);
				}

				dismissDialog();
			} else {
				// The count lives in this instance only, so a new dialog starts again at zero.
				failedAttempts += 1;

				if (failedAttempts >= MAX_MISTYPES) {
					GregorianCalendar c = new GregorianCalendar();

					PreferenceStore.putLong(AppUtils.getAppContext(), "security_error_time", c.getTimeInMillis());

					AppUtils.showToast(getActivity(), getActivity()
							.getString(R.string.app_passcode_mistyped_desc,
									failedAttempts, LOCKOUT_MINUTES),
							Toast.LENGTH_LONG);
					finishActivity(getActivity());

					return;
				} else {
					descriptionView.setText(getActivity()
							.getString(R.string.app_passcode_mistyped,
									failedAttempts));
					input = "";
					resetInputDots();
				}
			}
		}
	}

	private void updateDots() {
		int inputLength = input.length();
		// Maps a length to the number of lit dots, so the confirmation pass reuses the same four
		// dots. Lengths 1 to 4 give 1 to 4 and 5 to 8 give 1 to 4. Length 0 gives (-1)%4+1 = 0 in
		// Java.
		inputLength = (inputLength - 1) % 4 + 1;

		for (int i = 0; i < dotViews.length; i += 1) {
			if (i < inputLength) {
				dotViews[i].setImageResource(
						R.drawable.app_passcode_input_);
			} else {
				dotViews[i].setImageResource(
						R.drawable.app_passcode_input);
			}
		}
	}

	/**
	 * Returns the stored double digest, or an empty string when no passcode is set.
	 */
	public String getStoredPasscode() {
		String currentDigest = PreferenceStore.getStringOrEmpty(AppUtils.getAppContext(), "security_password");

		return currentDigest;
	}

	public void setDismissListener(
			DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public void setSettingMode(boolean mode) {
		settingMode = mode;
	}

	public boolean isSettingMode() {
		return settingMode;
	}

	public void onClick(View v) {

		if (inputLocked) {
			return;
		}

		int value = ((Integer) v.getTag()).intValue();

		switch (value) {
		case KEY_CANCEL:
			// Clear mode just closes the dialog. Setting mode erases any stored passcode and
			// notifies listeners. Verification mode finishes the host activity.
			if (clearMode) {
				dismissDialog();
			} else if (isSettingMode()) {
				PreferenceStore.putString(AppUtils.getAppContext(), "security_password", "");

				dismissDialog();
				
				NotificationCenter.getInstance().dispatchNotification("NotificationPasswordChange", "");
				NotificationCenter.getInstance().postNotification("NotificationReloadSetting", null);
			} else {
				getActivity().finish();
			}

			return;
		case KEY_DELETE:
			// Delete on empty input leaves it empty. checkInput still runs afterwards to refresh
			// the dots.
			int len = input.length() - 1;
			if (len < 0)
				len = 0;
			input = len == 0 ? "" : input.substring(0, len);

			break;
		default:
			// No length cap here. checkInput reacts at 4 digits, and also at 8 in setting mode.
			input = input + String.format(Locale.ENGLISH, "%d", value);
			break;
		}

		checkInput();
	}

	/**
	 * If the arguments are missing, the exception is swallowed and settingMode keeps its field
	 * default of true. Clear mode always turns setting mode off.
	 */
	public void onCreate(Bundle savedInstanceState) {
		try {
			settingMode = this.getArguments().getBoolean("mode_setting", false);
		} catch (Exception e) {

		}
		try {
			clearMode = this.getArguments().getBoolean("mode_clear", false);
			if (clearMode) {
				settingMode = false;
			}
		} catch (Exception e) {

		}

		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(
				R.layout.app_passcode_layout,
				null);
		TextView textTitle = (TextView) root.findViewById(R.id.textTitle);
		
		textTitle.setText(R.string.app_passcode_title);
		keypad = (TableLayout) root.findViewById(R.id.numberPad);
		descriptionView = (TextView) root.findViewById(R.id.textDesc);
		
		int dotsIds[] = { R.id.security_input0,
						R.id.security_input1,
						R.id.security_input2,
						R.id.security_input3 };

		// The loop is bounded by both arrays, so a mismatch in size cannot index past either one.
		for (int i = 0; i < dotViews.length && i < dotsIds.length; i += 1) {
			dotViews[i] = (ImageView) root.findViewById(dotsIds[i]);
		}

		// Must run before the next line, because buildKeypad assigns cancelButton.
		buildKeypad();

		cancelButton.setText(R.string.app_cancel);
		// Back presses and outside touches cannot close the dialog, so only the keypad paths
		// dismiss it.
		setCancelable(false);

		// Android requires window features to be requested before the dialog's content is set,
		// which this fragment does after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setOnShowListener(new OnShowListener() {
			public void onShow(DialogInterface dialog) {
				// Marks the dialog as showing and dims almost everything behind it (0.98). It also
				// turns off window animations and makes the window background transparent.
				dialogShowing = true;
				
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				params.dimAmount = 0.98f;
				params.windowAnimations = 0;

				try {
					getDialog().getWindow().setAttributes(params);
					getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
				} catch (Exception e) {

				}

				descriptionView.setText(R.string.app_passcode_input);
			}
		});

		return root;
	}

	/**
	 * Clears the shared showing flag, forwards the event to any listener set with
	 * setDismissListener, and then posts DISMISS_ACTION.
	 */
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		dialogShowing = false;

		if (dismissListener != null) {
			dismissListener.onDismiss(getDialog());
		}
		
		NotificationCenter.getInstance().postNotification(DISMISS_ACTION, null);
	}
}
