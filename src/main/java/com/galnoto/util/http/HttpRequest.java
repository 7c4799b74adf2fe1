/*
 * Wraps one OkHttp request and delivers its result and download progress on the thread that
 * created it. The constructor stores the request data, gives it a random requestId and builds its
 * own client. execute then sets the User-Agent, lets the callback adjust the builder, tags the
 * request with requestId, sends a multipart form POST when params are present or a GET otherwise,
 * and enqueues the call. OkHttp's background callbacks and the progress listener each post to the
 * Handler, so onResult and onProgress run on the creating thread. cancel uses the tag to stop only
 * this request's calls.
 */
package com.galnoto.util.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.velvabex.network.WebViewCookieJar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class HttpRequest {
	public static interface HttpCallback {
		public void prepareRequest(Request.Builder builder);

		public void onProgress(long bytesRead, long contentLength);

		public void onResult(HttpRequest request, int response, String data, Throwable tr);
	}

	public abstract static class SimpleHttpCallback implements HttpRequest.HttpCallback {
		@Override
		public void prepareRequest(Request.Builder builder) {
		}

		@Override
		public void onProgress(long bytesRead, long contentLength) {
		}
	}

	final static String TAG = "HttpRequest";

	/**
	 * A plain String map; add is put, so a repeated key keeps only its last value and becomes a
	 * single form field.
	 */
	public static class RequestParams extends HashMap<String, String> {
		public RequestParams() {
		}

		public RequestParams(String key, String value) {
			super();
			super.put(key, value);
		}

		public void add(String key, String value) {
			super.put(key, value);
		}
	}

	/**
	 * Applied only as the connect timeout in buildClient; read and write timeouts keep OkHttp's
	 * defaults.
	 */
	final static int TIMEOUT_MS = 10 * 1000;

	String requestId;
	Context context;
	OkHttpClient client;
	String method = null;
	Object tag = null;
	String url = null;
	String userAgent;
	Map<String, String> params = null;
	HttpCallback callback = null;

	Handler handler;

	public HttpRequest(Context context, String method, String url, RequestParams params, SimpleHttpCallback callback, Object tag) {
		this(context, method, url, params, callback, tag, null);
	}

	public HttpRequest(Context context, String method, String url, RequestParams params, SimpleHttpCallback callback, Object tag, String userAgent) {
		try {
			this.context = context.getApplicationContext();
			// new Handler() binds to the constructing thread's Looper, so that thread must have
			// one; every callback is posted back to it.
			this.handler = new Handler();

			requestId = UUID.randomUUID().toString();

			this.method = method;
			this.url = url;
			this.params = params;
			this.callback = callback;
			this.tag = tag;
			this.userAgent = userAgent;

			// progressListener is a field initializer, which runs before this constructor body, so
			// it is already set here and each client gets the progress interceptor.
			client = buildClient(progressListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows redirects and keeps cookies in the imported WebViewCookieJar; passing null leaves
	 * out the progress interceptor.
	 */
	public static OkHttpClient buildClient(final ProgressResponseBody.ProgressListener progressListener) {
		OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder()
				.followRedirects(true).followSslRedirects(true).connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
				.cookieJar(new WebViewCookieJar());
		if (progressListener != null) {
			// wraps each response body so download progress is reported
			clientBuilder.addInterceptor(new Interceptor() {

				@Override
				public Response intercept(Interceptor.Chain chain) throws IOException {
					Response orginalResponse = chain.proceed(chain.request());
					return orginalResponse.newBuilder().body(new ProgressResponseBody(orginalResponse.body(), progressListener)).build();
				}
			});
		}

		return clientBuilder.build();
	}

	/**
	 * Cancels every queued call and then every running call of the given client; each pass has its
	 * own catch, so a failure in one does not skip the other.
	 */
	public static void cancelAll(OkHttpClient client) {
		try {
			for (Call call : client.dispatcher().queuedCalls()) {
				call.cancel();
			}
		} catch (Exception e) {
		}

		try {
			for (Call call : client.dispatcher().runningCalls()) {
				call.cancel();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Cancels only the calls whose request tag is requestId (execute tags its request with it), in
	 * the same two passes as cancelAll.
	 */
	public void cancel() {
		try {
			for (Call call : client.dispatcher().queuedCalls()) {
				if (requestId.equals(call.request().tag())) {
					call.cancel();
				}
			}
		} catch (Exception e) {
		}

		try {
			for (Call call : client.dispatcher().runningCalls()) {
				if (requestId.equals(call.request().tag())) {
					call.cancel();
				}
			}
		} catch (Exception e) {
		}
	}

	public OkHttpClient getClient() {
		return client;
	}

	public Object getTag() {
		return tag;
	}

	public void execute() {
		try {
			// A missing or empty url is reported through onResult with code 0 instead of by
			// throwing, and it still arrives through the Handler like other results.
			if (TextUtils.isEmpty(url)) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							if (callback != null) {
								callback.onResult(HttpRequest.this, 0, null, new IllegalArgumentException("url == null"));
							}
						} catch (Exception e) {
						}
					}
				});
				return;
			}

			Request.Builder builder = new Request.Builder();

			String userAgent = "";
			if (this.userAgent == null || this.userAgent.isEmpty()) {
				String version = "";
				try {
					version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}

				// Example: package "pkg" at version "1.2" on SDK 30 gives "pkg/1.2 android/30"; a
				// failed lookup leaves the version empty.
				userAgent = context.getPackageName() + "/" + version + " android/" + Build.VERSION.SDK_INT;
			} else {
				userAgent = this.userAgent;
			}

			builder.header("User-Agent", userAgent);

			if (callback != null) {
				// Runs after User-Agent is set, so the callback can replace that header, but
				// before url and tag, so any url or tag it sets is overwritten.
				callback.prepareRequest(builder);
			}

			builder.url(UrlUtils.normalizeUrl(url));
			// cancel matches calls against this tag, so it must stay requestId.
			builder.tag(requestId);

			// Without params the builder keeps its default GET; with any param the request becomes
			// a multipart/form-data POST.
			if (params != null && params.size() > 0) {
				MultipartBody.Builder formBody = new MultipartBody.Builder();
				formBody.setType(MultipartBody.FORM);
				for (String key : params.keySet()) {
					formBody.addFormDataPart(key, params.get(key));
				}
				builder.post(formBody.build());
			}

			client.newCall(builder.build()).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, final IOException exception) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								if (callback != null) {
									callback.onResult(HttpRequest.this, 0, null, exception);
								}
							} catch (Exception e) {
							}
						}
					});
				}

				@Override
				public void onResponse(Call call, final Response response) {
					try {
						if (response.isSuccessful()) {
							// The whole body is read here on OkHttp's background thread, and only
							// the resulting String is handed to the Handler.
							final String body = response.body().string();
							handler.post(new Runnable() {

								@Override
								public void run() {
									if (callback != null) {
										callback.onResult(HttpRequest.this, response.code(), body, null);
									}
								}
							});
						} else {
							// Unsuccessful responses are closed unread; onResult gets the status
							// code and the status message wrapped in an Exception.
							response.close();
							handler.post(new Runnable() {

								@Override
								public void run() {
									if (callback != null) {
										callback.onResult(HttpRequest.this, response.code(), null, new Exception(response.message()));
									}
								}
							});
						}
					} catch (final Exception e) {
						// Covers failures while reading the body; the status code of the received
						// response is still reported.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (callback != null) {
									callback.onResult(HttpRequest.this, response.code(), null, e);
								}
							}
						});
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the wrapped body on OkHttp's thread for each read; each report is posted to the
	 * Handler, and any exception thrown by onProgress is dropped.
	 */
	final ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
		@Override
		public void onProgress(final long bytesRead, final long contentLength, boolean done) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						callback.onProgress(bytesRead, contentLength);
					} catch (Exception e) {
					}
				}
			});
		}
	};

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		String msg = "finalize - " + HttpRequest.class;
	}
}
