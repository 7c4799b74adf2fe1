/*
 * Downloads one URL on its own thread and produces either text or a decoded bitmap, then reports
 * the outcome through the Handler created in the constructor. run() first tries a fresh disk copy
 * through loadFromCache, then sends an HTTP request carrying WebView cookies and, when a cached
 * file exists, an If-Modified-Since header. A 304 re-decodes the cached file; a 200 either reads
 * text or streams bytes into the cache file and decodes them. A separate marker file's
 * modification time decides whether the cache is fresh. setMaxSize and setContentType only affect
 * run() if called before the thread starts.
 */
package com.galnoto.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AsyncDownloader extends Thread 
{
    public enum ContentType
    {		
		AUTO,
		TEXT,
		IMAGE,
    }
    
	/**
	 * The cached body is stored in the app cache directory as the URL's hex digest plus this
	 * suffix.
	 */
	private static final String CACHE_SUFFIX = ".cacheimg";
	/**
	 * Marker file holding a single zero byte; only its modification time is read, by isCacheFresh.
	 */
	private static final String AUX_SUFFIX = ".cacheimg.aux";
	/**
	 * 120*60*1000 = 7,200,000 ms, so a marker touched 90 minutes ago is fresh and one touched 130
	 * minutes ago is not.
	 */
	private static final long CACHE_MAX_AGE_MS = 120*60*1000;
	
	private DownloadListener2 listener;
	/**
	 * Longest side the decoder samples toward; 0 or less disables downsampling in decodeBitmap.
	 */
	private int maxSize;
    private String url, source, errorMessage, cacheKey;
    /**
     * Set when a fresh cached file could not be decoded, so run() omits If-Modified-Since and the
     * server must send the full body.
     */
    private boolean needsRefresh = false;
    /**
     * Holds a String for text, a Bitmap for images, or null on failure; success in run() is simply
     * result being non-null.
     */
    private Object result, tag;
    private ContentType contentType;
    private Context context;
    private Handler handler;
	
    public interface DownloadListener2
    {
    	void onResult(AsyncDownloader downloader, boolean success);
    }
    
    /**
     * new Handler() binds to the constructing thread's Looper, so the listener runs on that
     * thread. If that throws, the exception is only printed and handler stays null, so run() never
     * notifies anyone. msg.what is 1 for success and 0 for failure.
     */
    @SuppressLint("HandlerLeak")
	public AsyncDownloader(String path, Context context, String url, DownloadListener2 listener, Object tag)
    {    	
    	try
    	{
	    	maxSize = 0;
	    	source = path;
	    	this.context = context;
	    	this.url = url;
	    	this.cacheKey = md5(url);
	    	this.listener = listener;
	    	this.result = null;
	    	this.tag = tag;
	    	this.contentType = ContentType.AUTO;
	    	this.handler = new Handler()
	    	{
	              @Override
	              public void handleMessage(Message msg)
	              {
	            	  if(AsyncDownloader.this.listener!=null)
	            		  AsyncDownloader.this.listener.onResult(AsyncDownloader.this, msg.what!=0);
	              }
	    	};
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Scales width and height independently, so aspect ratio is not kept: 200x100 to 100x100 uses
     * factors 0.5 and 1.0.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int width, int height)
    {
        int srcWidth = bm.getWidth();  
        int srcHeight = bm.getHeight();
        float widthScale = ((float) width) / srcWidth;  
        float heightScale = ((float) height) / srcHeight;  

    	
        Matrix matrix = new Matrix();  
        matrix.setScale(widthScale, heightScale);
        
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false); 
    }
    
    
	/**
	 * Decodes the file at full size through the content resolver using a file URI; any exception
	 * yields null.
	 */
	private Bitmap loadBitmap(String path)
	{
	    File imageFile;
		
		try
		{
			imageFile = new File(path);
		    
			Uri uri = Uri.fromFile(imageFile);
		    Bitmap avatar = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		    return avatar;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	    
	}
	
	/**
	 * Deletes every direct entry of the app cache directory, including files this class did not
	 * write; File.delete does not remove non-empty subdirectories, and all errors are swallowed.
	 */
	public static void clearCache(Context context)
	{
		try
		{
			File cacheDir = new File(context.getCacheDir().getAbsolutePath());
			if (cacheDir.isDirectory()) 
			{
			    String[] children = cacheDir.list();
			    for (int i = 0; i < children.length; i++) 
			    	new File(cacheDir, children[i]).delete();
			}			
		}
		catch(Exception ex)
		{}
	}
    
    /**
     * With maxSize set, a bounds-only pass reads the dimensions, then a power-of-two inSampleSize
     * is chosen. Example: 2000x1500 with maxSize 400 halves once to 1000x750 (scale 2), then stops
     * because 750/2 = 375 is under 400. Images within maxSize on both sides, or any image when
     * maxSize is 0, are loaded at full size by loadBitmap. Any exception returns null.
     */
    private Bitmap decodeBitmap(String file)
    {
	    int width_tmp, height_tmp;
	    int scale = 1;
		    
	    if(maxSize>0)
	    {
	    	try 
	    	{        	   
	    		File f = new File(file);
	    		//decode image size
	    		BitmapFactory.Options o = new BitmapFactory.Options();
	    		o.inJustDecodeBounds = true;
	    		FileInputStream fis = new FileInputStream(f);
	    		try
	    		{
	    			BitmapFactory.decodeStream(fis,null,o);
	    		}
	    		finally
	    		{
	    			fis.close();
	    		}
	    		
	    		int size = maxSize;

	    		//scale to the desired size
	    		if (o.outWidth > size || o.outHeight > size)
	    		{
	    			scale = 1;
	    			width_tmp=o.outWidth;
	    			height_tmp=o.outHeight;
	    			while(true)
	    			{
	    				// Stops before either side would drop below maxSize, so a 2000x100 image
	    				// with maxSize 400 keeps scale 1.
	    				if(width_tmp/2<size || height_tmp/2<size)
	    					break;
	    				width_tmp/=2;
	    				height_tmp/=2;
	    				scale*=2;
	    			}
	    			BitmapFactory.Options o2 = new BitmapFactory.Options();
	    			o2.inSampleSize = scale;
	    			fis = new FileInputStream(f);
	    			try
	    			{
	    				return BitmapFactory.decodeStream(fis, null, o2);
	    			}
	    			finally
	    			{
	    				fis.close();
	    			}
	    		}
	    		else
	    			return loadBitmap(file);
	    	} 
	    	catch (Exception e) 
	    	{}
	    	return null;
	    }
	    else
	    	return loadBitmap(file);
    }

    /**
     * Synchronized on this instance, so a loadFromCache call from another thread and the decode
     * inside run() never run concurrently.
     */
    private synchronized Bitmap decodeFile(String file)
    {
    	return decodeBitmap(file);
    }
    
    /**
     * Hex digits are appended without zero padding, so a byte 0x0a contributes "a" and the key can
     * be shorter than 32 characters. The URL is encoded with the platform default charset, and an
     * empty string is returned if MD5 is unavailable.
     */
    private String md5(String inp)
    {
    	try
    	{
	    	MessageDigest m = MessageDigest.getInstance("MD5");
	    	m.update(inp.getBytes());
	    	byte[] digest = m.digest();
	    	StringBuilder sb = new StringBuilder();
	    	for(byte b:digest)
	    		sb.append(Integer.toHexString(0xff&b));
	    	return sb.toString();
    	}
    	catch(NoSuchAlgorithmException ex)
    	{
    		ex.printStackTrace();
    	}
    	return "";
    }
    
    private String cachePath()
    {
    	return context.getCacheDir().getAbsolutePath()+"/"+cacheKey+CACHE_SUFFIX;
    }
    
    public Bitmap getBitmap()
    {
    	if(result instanceof Bitmap)
    		return (Bitmap)result;
    	return null;
    }
    
    public void setMaxSize(int maxSize)
    {
    	this.maxSize = maxSize;
    }
    
    public void setContentType(ContentType contentType)
    {
    	this.contentType = contentType;
    }
    
    protected void onDownloaded()
    {
    	
    }
    
    public void setListener(DownloadListener2 listener)
    {
    	this.listener = listener;
    }
    
    /**
     * Only ContentType.IMAGE reads the cache, so AUTO and TEXT always return null here and run()
     * goes to the network. A fresh file that fails to decode sets needsRefresh so the next request
     * asks for the full body.
     */
    public Bitmap loadFromCache()
    {
    	try
    	{
    		String cachePath = cachePath();
    	    
		    if(contentType==ContentType.IMAGE)
		    {
			    if(isCacheFresh())
			    {
			    	Bitmap bitmap = decodeFile(cachePath);
			    	needsRefresh = bitmap==null;
			    	return bitmap;
			    }
		    }
    	}
    	catch(Exception ex)
    	{}
    	return null;
    }
    
    public Context getContext()
    {
    	return context;
    }
    
    public DownloadListener2 getListener()
    {
    	return listener;
    }
    
    public String getErrorMessage()
    {
    	return errorMessage;
    }
    
    public String getSource()
    {
    	return source;
    }
    
    /**
     * Returns an empty string, not null, when the result is a bitmap or missing.
     */
    public String getResultString()
    {
    	if(result instanceof String)
    		return (String)result;
    	return "";
    }
    
    public String getUrl()
    {
    	return url;
    }
    
    public Object getTag()
    {
    	return tag;
    }

    /**
     * Freshness uses the marker file, not the cached file, because the cached file's time is set
     * to the server's Last-Modified value.
     */
    public boolean isCacheFresh()
    {
    	File file = new File(context.getCacheDir(), "/"+cacheKey+AUX_SUFFIX);
    	
    	return file.exists()&&(System.currentTimeMillis() - file.lastModified())<CACHE_MAX_AGE_MS;
    }
    
    public boolean isTextResult()
    {
    	return result instanceof String;
    }
    
    @Override
    public void run()
    {
    	// Cleared before each run so a previous decode failure does not suppress the conditional
    	// header this time.
    	needsRefresh = false;
    	try 
    	{
	    	String cachePath = cachePath();
	    	
	    	result = loadFromCache();
	    	
	    	if(result==null)
	    	{
		        URL u = null;
		        HttpURLConnection connection = null;
				// If the URL cannot be parsed or opened, url is treated as an asset path and read
				// as text with the platform charset; connection stays null, so the network block
				// below is skipped.
				try 
				{
					u = new URL(url);					
					connection = (HttpURLConnection) u.openConnection();
			    }
				catch (Exception e) 
				{
					InputStream inputStream = context.getAssets().open(url);

					byte[] buffer = new byte[inputStream.available()];
					inputStream.read(buffer);
					inputStream.close();

					this.result = new String(buffer);
				} 
		
		        if (connection!= null) 
		        {
		            // Turns off HttpURLConnection's own caching so that the conditional request
		            // below is managed only by this class.
		            connection.setUseCaches(false);
		            try 
		            {            	
			    		// Cookies are looked up by host name alone; a failure is logged and the
			    		// request goes out without them.
			    		String cookie = CookieManager.getInstance().getCookie(u.getHost());
			            if(cookie!=null)            	            
			            	connection.setRequestProperty("Cookie", cookie);
		            } 
			        catch (Exception e)
			        {
			        	e.printStackTrace();
			        }
		            
			        File file = new File(cachePath);
			        // The conditional header is sent only when a cached file exists and was not
			        // found undecodable in this run.
			        if(file.exists()&&!needsRefresh)
			        {
		        		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		        		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			        	// The file time is the server's Last-Modified value when one was supplied
			        	// (set below), so the server compares against its own time.
			        	connection.addRequestProperty("if-modified-since", dateFormat.format(new Date(file.lastModified()))+" GMT");
			        }
		            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
		            {
		            	try
		            	{
			            	// Out-of-memory during decode leaves result null, which is reported as
			            	// failure.
			            	result = decodeFile(cachePath);
		            	}
		            	catch(OutOfMemoryError err)
		            	{
		            		result = null;
		                }
		            	// touch the marker file that keeps the cached copy fresh
		            	try
		            	{
		            		file = new File(context.getCacheDir(), "/"+cacheKey+AUX_SUFFIX);
		            		file.delete();
		            		FileOutputStream fos = new FileOutputStream(file);
		            		fos.write(0);
		            		fos.close();
		            	}
		            	catch(Exception ex)
		            	{}
		            }
		            else if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
		            {
		            	// AUTO becomes TEXT when the Content-Type contains "text" anywhere (e.g.
		            	// text/html) and IMAGE otherwise, including a missing header; the choice
		            	// is kept in the field.
		            	if(contentType==ContentType.AUTO)
		            		contentType = connection.getContentType()!=null&&connection.getContentType().indexOf("text")!=-1?ContentType.TEXT:ContentType.IMAGE;
		                if(contentType==ContentType.TEXT)
		                {
			                StringBuilder sb = new StringBuilder();
			                BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			                try
			                {
			                while(true)
			                {
			                	String line = r.readLine();
			                	if(line==null)
			                		break;
			                	// Every line, including the last, gets a trailing "\n", and CRLF
			                	// endings become LF.
			                	sb.append(line+"\n");
		                	}
		                	result = sb.toString();
			                }
			                finally
			                {
			                	r.close();
			                }
		                }
		                else
		                {
		                    // The body is streamed into the cache file in 8 KB chunks; if copying
		                    // throws, complete stays false and the partial file is deleted.
		                    file = new File(context.getCacheDir(), "/"+cacheKey+CACHE_SUFFIX);
		                    FileOutputStream fos = new FileOutputStream(file);
		                    InputStream inptStrm = null;
		                    boolean complete = false;
		                    try
		                    {
		                    inptStrm = connection.getInputStream();
		                    byte[] buffer = new byte[8192];  
				            int read;
				            while(true)
				            {
				                read = inptStrm.read(buffer);
				                if (read < 0) 
				                    break;
				                fos.write(buffer, 0, read);
				            }  
				            complete = true;
		                    }
		                    finally
		                    {
				            fos.close();  
				            if(inptStrm!=null)
				            	inptStrm.close();
				            if(!complete)
				            	file.delete();
		                    }
		                    
				            // The marker is refreshed only when the server supplies Last-Modified;
				            // without it the cache stays stale and later runs download again.
				            if(connection.getLastModified()>0)
				            {
				            	file.setLastModified(connection.getLastModified());
				            	try
				            	{
					           		file = new File(context.getCacheDir(), "/"+cacheKey+AUX_SUFFIX);
					           		file.delete();
					           		fos = new FileOutputStream(file);
					           		fos.write(0);
					           		fos.close();
				            	}
				            	catch(Exception ex)
				            	{}
				            }
				            
				            try
				            {
				            	// Decodes from the file just written, so maxSize sampling applies
				            	// to fresh downloads as well.
				            	result = decodeFile(cachePath);
				            }
				            catch(OutOfMemoryError err)
				            {
				            	result = null;
				            }
		                }
		            }
		        }
			}
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    		errorMessage = e.getMessage();
    	}
    	// onDownloaded runs on this worker thread before the message is sent, so a subclass hook
    	// always finishes before the listener is called; errorMessage is set only when an
    	// exception reached the outer catch.
    	boolean success = result!=null;
    	if(success)
    		onDownloaded();
    	if(handler!=null)
       		handler.sendEmptyMessage(success?1:0);
    }
}
