/*
 * At start-up, reads a JSON crash record from <package>_crash.txt in external storage and deletes
 * that file. If the record has a non-empty stack field, it uploads the record and leaves the
 * activity open. Otherwise it finishes the activity and shuts down the Torrent singleton. Any
 * exception is swallowed, and a failure during shutdown falls back to System.exit(1).
 */
package com.priroren.zdownload;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import com.velvabex.network.RequestParams;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.ReportUploader;
import com.priroren.zdownload.R;
import com.priroren.zdownload.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

import org.json.JSONObject;

public class ReportActivity extends Activity {

	private void sendCrashReport(JSONObject jsonCrash) {
		try {
			RequestParams reportParams = new RequestParams();
			// The key is an MD5 of the current time in milliseconds; the locale is optional and is
			// left out if reading it throws.
			reportParams.put("key", CommonUtils.md5("" + System.currentTimeMillis()));
			reportParams.put("data", jsonCrash.toString());
			try {
				reportParams.put("locale", Locale.getDefault().toString());
			} catch (Exception e) {
			}

			new ReportUploader(getApplicationContext(), "exception",
					"http://reports.example/exception/report.html", reportParams,
					new ReportCallback(this), null).start();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setTheme(AppUtils.isDarkTheme() ? R.style.Theme_Transparent_Dark
					: R.style.Theme_Transparent);

			String crashFileName = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + getPackageName() + "_crash.txt";

			BufferedReader br = null;
			JSONObject jsonCrash = null;
			String trace = null;

			// The labelled block skips the close attempt when the file could not be opened; any
			// later failure closes the reader and leaves jsonCrash or trace null.
			sl: {
				try {
					StringBuilder text = new StringBuilder();
					br = new BufferedReader(new FileReader(new File(
							crashFileName)));
					String line;

					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					br.close();

					jsonCrash = new JSONObject(text.toString());
					trace = jsonCrash.getString("stack");
				} catch (Exception e) {
					if (br == null) {
						break sl;
					}

					try {
						br.close();
					} catch (Exception e1) {
					}
				}
			}

			// The file is deleted whether or not it parsed, so the same record is not read again
			// on the next start.
			try {
				(new File(crashFileName)).delete();
			} catch (Exception e) {
			}

			if ((jsonCrash != null) && (trace != null) && (trace.length() != 0)) {
				sendCrashReport(jsonCrash);
				return;
			}
		} catch (Exception e) {
		}

		try {
			finish();
			Torrent.getInstance().shutdown(true);
		} catch (Exception e1) {
			System.exit(1);
		}
	}
}
