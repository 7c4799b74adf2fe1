package com.priroren.zdownload;

import android.app.Activity;

import com.velvabex.network.HttpRequester;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Ends the report screen once the crash report has been posted, whether or not it got through:
 * the activity finishes and Torrent is shut down, as ReportActivity does when there is nothing
 * to send.
 */
public class ReportCallback extends HttpRequester.RequestCallback {

	private final Activity activity;

	public ReportCallback(Activity activity) {
		this.activity = activity;
	}

	private void done() {
		try {
			activity.finish();
			Torrent.getInstance().shutdown(true);
		} catch (Exception e) {
			System.exit(1);
		}
	}

	@Override
	protected void onFailure(Call call, int code, Throwable throwable) {
		done();
	}

	@Override
	protected void onComplete(Call call, Response response, String content, File contentFile) {
		done();
	}
}
