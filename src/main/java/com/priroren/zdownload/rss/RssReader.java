/*
 * Background thread that fetches one feed URL with OkHttp, escapes stray ampersands, SAX-parses
 * the text with RssFeedParser, upserts the feed in the filter store, caches its items and reports
 * through FeedCallback. A MalformedException failure instead loads the page in a WebView and pulls
 * the <rss> element from the rendered body through a JavaScript bridge. Other failures are saved
 * as the feed's last error and reported with a null feed. Callbacks go through the handler when
 * one is given.
 */
package com.priroren.zdownload.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnoto.util.CommonUtils;
import com.velvabex.network.HttpRequester;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReader extends Thread {
	WebView				webView;
	Context				context;
	String				url;
	String				feedName;
	FeedCallback 		callback;
	Handler 			handler;
	
	/**
	 * Copies the stream line by line into a temp file written as UTF-8, and returns null on an I/O
	 * error.
	 */
	static private File writeToTempFile(InputStream in) {

		BufferedReader reader = null; 
		OutputStream writer = null;
		File file = null;
		
		 try {
			file = HttpRequester.createTempFile("rss_feed_", ".tmp");
			writer = new FileOutputStream(file);
			reader = new BufferedReader(new InputStreamReader(in));
			String line;

			while((line = reader.readLine()) != null) {
				// Escapes any & that does not start a known entity, so the SAX parser does not
				// reject the document. For example, "a&b" becomes "a&amp;b", while "&amp;" and
				// "&#38;" stay as they are.
				line = line.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);)","&amp;");
				writer.write((line + "\n").getBytes("UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try { reader.close(); } catch(Exception e) {}
			try { writer.close(); } catch(Exception e) {}
		}
		return file;
	}
	
	public static interface FeedCallback {
		void onFeedResult(RssFeed feed, Throwable t);
	}
	
	public RssReader(Context context, String url, String feedName, Handler handler, FeedCallback theCallback) {
		this.context = context;
		this.url = url;
		this.feedName = feedName;
		this.callback = theCallback;
		this.handler = handler;
	}
	
	private void parseFeed(String feedContent) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		
		final RssFeedParser parser = new RssFeedParser(url, feedName);
		xmlReader.setContentHandler(parser);
		// The text goes through a temp file so the escaping pass can run before parsing; the
		// finally block deletes the file even if parsing fails.
		File tempFile = writeToTempFile(new ByteArrayInputStream(feedContent.getBytes("UTF-8")));
		FileInputStream tempIn = null;
		try {
			tempIn = new FileInputStream(tempFile);
			xmlReader.parse(new InputSource(tempIn));
		} finally {
			try { tempIn.close(); } catch(Exception toIgnore) {}
			try {
				tempFile.delete();
			} catch(Exception toIgnore) {}
		}
		long regDate;
		// The lock makes the exists check, the insert or update, and the row id lookup atomic
		// against other code locking the same store.
		synchronized (RssFeedManager.getInstance().getFilterStore()) {
			if(RssFeedManager.getInstance().getFilterStore().findByUrl(url) != null) {
				RssFeedManager.getInstance().getFilterStore().update(parser.getFeed(), false);
			} else {
				RssFeedManager.getInstance().getFilterStore().insert(url, parser.getFeed());
			}
			regDate = RssFeedManager.getInstance().getFilterStore().findRowId(url); 
		}
		// Insert the current feed items into the cache DB and remove old items
		if(regDate > 0) {
			// Items are keyed by the MD5 of the feed URL and tagged with the feed's row id, which
			// must be positive for any caching to happen.
			final String feedKey = CommonUtils.md5(url);
			final TorrentDatabase cache = RssFeedManager.getInstance().getCache();
			synchronized (cache) {
				final SQLiteDatabase db = RssFeedManager.getInstance().getCache().getWritableDatabase();
				try {
					db.beginTransaction();
					ArrayList<RssItem> items = parser.getFeed().items;
					// Items are inserted from last to first, and old items are pruned inside the
					// same transaction. An exception skips setTransactionSuccessful, so the whole
					// batch rolls back and nothing is reported.
					for(int i = items.size() - 1; i >= 0; --i) {
						RssItem item = items.get(i);
						RssFeedManager.getInstance().getCache().insertItem(db, feedKey, item, regDate);
					}
					RssFeedManager.getInstance().getCache().deleteOldItems(this.context, db);
					db.setTransactionSuccessful();
				} catch(Exception e) {
				} finally {
					try {
						db.endTransaction();
						db.close();
					} catch(Exception e) {}
				}
			}
		}
		if(handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						callback.onFeedResult(parser.getFeed(), null);
					} catch(Exception dismissed) {}
				}
			});
		} else {
			try {
				callback.onFeedResult(parser.getFeed(), null);
			} catch(Exception dismissed) {}
		}
	}
	
	class MalformedException extends Exception {}
	
	/**
	 * Stores the error message as the feed's last error, then reports the throwable with a null
	 * feed. A FileNotFoundException gets a 404 prefix, and messages over 256 characters are cut to
	 * 256; a null message skips the cut.
	 */
	private void reportError(final Throwable t) {
		String message = t.getLocalizedMessage();
		if(t instanceof FileNotFoundException)
			message = "404 Not found - " + message;
		try {
			if(message.length() > 256)
				message = message.substring(0, 256);
		} catch(Exception dismiss) {}
		RssFeedManager.getInstance().getFilterStore().updateLastError(url, message);
		if(handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						callback.onFeedResult(null, t);
					} catch(Exception e) {}
				}
			});
		}
		else {
			try {
				callback.onFeedResult(null, t);
			} catch(Exception e) {}
		}
	}
	
	@Override
	public void run() {
		try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36")
                    .build();
            Call call = client.newCall(request);
            Response response = call.execute();
            String feedText = response.body().string();
			parseFeed(feedText);
		} catch(Exception e) {
			// WebView objects must be created and used on the main thread, which is why this is
			// posted to the main looper.
			if(e instanceof MalformedException) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						loadInWebView();
					}
				});
			}
			else
				reportError(e);
		}
	}
	
	class RssJsInterface {
		private Context context;
		
		RssJsInterface(Context c) {
			this.context = c;
		}
		
		/**
		 * Called from the page's JavaScript with the body HTML. It keeps the text from the first
		 * "<rss" through the first "/rss>", which is 5 characters long (hence endOfFeed + 5). For
		 * example, "x<rss>..</rss>y" gives "<rss>..</rss>". An XML declaration is added before
		 * parsing, and no match raises MalformedException, which is reported as an error rather
		 * than retried.
		 */
		@JavascriptInterface
		public void onLoad(String response) {
			try {
				int beginOfFeed = response.indexOf("<rss");
				if(beginOfFeed >= 0) {
					int endOfFeed = response.indexOf("/rss>");
					if(endOfFeed > 0) {
						String rssFeed = "<?xml version=\"1.0\"?>\n" + response.substring(beginOfFeed, endOfFeed + 5);
						parseFeed(rssFeed);
						return;
					}
				}
				throw new MalformedException();
			} catch(Exception e) {
				reportError(e);
			}
		}
	}
	
	private void loadInWebView() {
		try {
			webView = new WebView(context);

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptCanOpenWindowsAutomatically(false);
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			webView.addJavascriptInterface(new RssJsInterface(context), "rssjsinterface");

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// After the page loads, this script hands document.body.innerHTML to
					// RssJsInterface.onLoad through the name registered above.
					view.loadUrl("javascript:window.rssjsinterface.onLoad(document.body.innerHTML);");
				}
			});

			webView.loadUrl(url);
		} catch(Exception e) {
			reportError(e);
		}
	}

}
