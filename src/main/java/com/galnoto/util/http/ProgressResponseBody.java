/*
 * Wraps an OkHttp ResponseBody so that each read of its content passes the running byte count, the
 * declared length and whether the end was reached to a ProgressListener, while the media type and
 * the length pass straight through.
 */
package com.galnoto.util.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

	private final ResponseBody originalBody;
	private final ProgressListener progressListener;
	private BufferedSource bufferedSource;

	public interface ProgressListener {
		void onProgress(long bytesRead, long contentLength, boolean done);
	}

	ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
		this.originalBody = responseBody;
		this.progressListener = progressListener;
	}

	@Override
	public MediaType contentType() {
		return originalBody.contentType();
	}

	@Override
	public long contentLength() {
		return originalBody.contentLength();
	}

	@Override
	public BufferedSource source() {
		// The wrapped source is built once and cached, so repeated source calls share one running
		// total instead of starting it over.
		if (bufferedSource == null) {
			bufferedSource = Okio.buffer(wrapSource(originalBody.source()));
		}
		return bufferedSource;
	}

	private Source wrapSource(Source source) {
		return new ForwardingSource(source) {
			long totalRead = 0L;

			@Override
			public long read(Buffer sink, long byteCount) throws IOException {
				long bytesRead = super.read(sink, byteCount);

				if (bytesRead != -1) {
					totalRead += bytesRead;
				}

				// Called on every read, including the last one, which returns -1 and sets done;
				// contentLength is -1 when the length is unknown, so a report may read 2048 of -1.
				progressListener.onProgress(totalRead, originalBody.contentLength(), bytesRead == -1);

				return bytesRead;
			}
		};
	}
}
