/*
 * Downloads one URL into a temporary file in the configured download folder, then moves it to its
 * final name once every byte has arrived. start opens the temporary file (a RandomAccessFile, or
 * an append stream for document-file storage), writes inline data: URLs at once, and otherwise
 * posts requestData(true) to the main thread. Each request is an OkHttp call whose Range header
 * starts at a section's begin offset; DownloadCallback reads the body in 32 KB chunks, writes them
 * at that offset and advances the section and _receivedSize. When a call ends, onCallFinished
 * releases its section and either asks for more data or stops, and finishDownload cancels the
 * calls, closes the file and renames a complete download. Shared state is guarded by locking on
 * the item, and the fields written by writeToParcel must be read back in the same order by the
 * Parcel constructor.
 */
package com.priroren.zdownload.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvabex.network.WebViewCookieJar;
import com.galnoto.util.CommonUtils;
import com.galnoto.util.MediaScanHelper;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.util.FileUtil;
import com.priroren.zdownload.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.util.Base64;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Byte ranges still to fetch live in the inherited _sections list and are handled through the
 * inherited section helpers; transient fields are not serialized and are rebuilt by init.
 */
public class DownloadItem  extends DownSectionManager implements Parcelable {
	/**
	 * getTempPath appends this to the file name, and finishDownload moves that file to getSavePath
	 * when the download is complete.
	 */
	public static final String 	TEMP_EXTENSION = ".zdownload"; 
	
	/**
	 * Called with a null error when a download completes and with the failure otherwise; the
	 * callers swallow any exception it throws.
	 */
	public interface DownloadListener2 {
		void onDownloadEnded( DownloadItem item, Throwable error );
	}
	
	private static final long serialVersionUID = 915872751204134629L;
	
	/**
	 * Falls back to an MD5 of the URL in init when no uid is given.
	 */
	String		_uid;
	String		_url;
	String 		_fileName;
	/**
	 * Set from Content-Disposition and preferred over _fileName by getSavePath; the temp file
	 * keeps its name from _fileName.
	 */
	String		_saveFileName;
	String		_referer = "";
	String		_tempPath = "";
	long		_totalSize;		// 총크기
	long		_receivedSize;	// 수신된 크기
	/**
	 * True when the caller supplied a file name, which stops Content-Disposition from replacing
	 * it.
	 */
	boolean		_isStrongName = false;
	/**
	 * Cleared after a 416 reply, so later requests carry no Range header and fetch from byte 0.
	 */
	boolean		_rangeSupport = true;
	/**
	 * Time of the last speed sample; it limits updateSpeed to one recalculation per second.
	 */
	long		_tick = 0;
	
	transient Context	context;
	transient boolean 		stopped = false;
	transient boolean		downloading;
	transient Handler		handler;
	transient WeakReference<DownloadListener2>		listener;
	/**
	 * Every call enqueued and not yet finished; a non-empty list tells requestData that another
	 * connection is running, so it splits a section rather than restarting it.
	 */
	transient ArrayList<Call>		activeCalls;
	transient long 		lastReceivedSize=0;
	transient long		lastTime=0;
	transient double	speed=0;
	/**
	 * Zero means no reply yet; 206 is required before requestData(false) opens extra connections.
	 */
	transient int		responseCode;
	transient String 	errorMessage;
	
	/**
	 * start opens one of these two; writeChunk and handleDataUrl write to whichever is non-null.
	 */
	transient RandomAccessFile randomFile;
	transient OutputStream outputStream;
	
	public DownloadItem() 
	{
		init();
	}
	
	/**
	 * The URL is trimmed, and any non-empty file name counts as a caller-chosen name.
	 */
	public DownloadItem( Context context, String url, String fileName, String uid, String referer ) 
	{
		this.context = context;
		if( url != null ) {
			this._url = url.trim();
		}
		this._fileName = fileName;
		this._isStrongName = fileName != null && fileName.length() > 0;
		this._uid = uid;
		this._referer = referer;
		
		init();
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; a mismatch would shift
	 * every later value.
	 */
	public DownloadItem( Parcel in  ) {
		context = AppUtils.getAppContext();
		
		_fileName = in.readString();
		_saveFileName = in.readString();
		_uid = in.readString();
		_url = in.readString();
		errorMessage = in.readString();
		_referer = in.readString();
		_tempPath = in.readString();
		_totalSize = in.readLong();
		_receivedSize = in.readLong();
		responseCode = in.readInt();
		_isStrongName = in.readInt()!=0;
		stopped = in.readInt()!=0;
		_rangeSupport = in.readInt()!=0;
		
		_sections = (ArrayList<DownSection>) in.readSerializable();
		
		init();
	}

	/**
	 * File.length returns 0 for a missing file, so init treats missing and empty temp files alike.
	 */
	private long fileLength( String path ) {
		File file = new File(path);
		return file.length();
	}
	
	/**
	 * Starts one more ranged request. force true is the first or restarting request: it resets
	 * responseCode and marks the item downloading. force false adds a parallel connection, allowed
	 * only after a 206 reply and not while calls are running with under 1 MB left.
	 */
	private void requestData( boolean force )
	{
		synchronized ( DownloadItem.this ) {
			try {
				OkHttpClient client = null;
				Call call;
				
				long pos = 0;		
				
				if( force == false ) {
					if( responseCode != 206 )  {
						// partial 지원여부가 정해지지 않았음.
						
						return;
					}
					else if( activeCalls.size() > 0 && _totalSize > 0 
							&& _totalSize - _receivedSize < 1024*1024 ) {
						// 다 받기 직전이면 다 받길 기다린다.
						
						return;
					}
				}
				else {
					lastTime = System.currentTimeMillis();
					downloading = true;
					responseCode = 0;
					
				}
				
				DownSection section = pickSectionToDownload();

				long middle;
				
				if( section != null ) {
					// The picked section already has a live call, so its remaining range is
					// halved. Example: begin 0, end 10,000,000 gives middle 5,000,000; the new
					// section covers 5,000,000 to 10,000,000, the old one now ends at 4,999,999,
					// and the request starts at 5,000,000.
					if( activeCalls != null && activeCalls.size()!=0 
							&& section.call != null && section.call.get() != null ) {
						// Ranges under 1 MB are left to the call already fetching them.
						if( section.end - section.begin < (1024*1024) ){
							return;
						}
						
						middle = (section.end - section.begin)/2  + section.begin;
						pos = middle;
						
						// Only the non-forced path reserves the upper half as a section of its
						// own.
						if( force == false ) {
							DownSection newSection = new DownSection();
							
							newSection.begin = middle;	// reserve
							
							if(section.end > newSection.begin ) {
								newSection.end = section.end;
								section.end = newSection.begin - 1;
							}
							addSection(newSection);
							
							section = newSection;
						}
					}
					else {
						// A section with no live call is fetched from its begin offset.
						pos = section.begin;
					}
				}

				// A new client is built per request, with 300-second connect, read and write
				// timeouts and cookies from WebViewCookieJar.
				client = new OkHttpClient.Builder()
						.connectTimeout( 300 * 1000, TimeUnit.MILLISECONDS )
						.readTimeout(300 * 1000, TimeUnit.MILLISECONDS)
						.writeTimeout(300 * 1000, TimeUnit.MILLISECONDS)
						.cookieJar( new WebViewCookieJar() )
						.build();

				Request.Builder builder = new Request.Builder();
				builder.url( _url );
				builder.addHeader("Cache-Control", "no-cache" );

				if( _rangeSupport ) {
					// The range is open-ended; writeChunk clips each write so a call never passes
					// its section's end.
					builder.addHeader("Range", "bytes=" + pos + "-");
				}
				
				if( AppSettings.getInstance().getUserAgent().length() > 0 ) {
					builder.addHeader("User-Agent", AppSettings.getInstance().getUserAgent());
				}
				
				if( _referer != null && _referer.length() > 0 ) {
						
					builder.addHeader("Referer", _referer );
				}

				call = client.newCall( builder.build() );
				
				if( section != null ) {
					// findSectionByCall matches a callback's call to this section through this
					// reference.
					section.call = new WeakReference<Call>(call);
				}
				
				if( activeCalls == null ) {
					activeCalls = new ArrayList<>();
				}
				
				activeCalls.add(call);
				
				// force becomes the callback's resumable flag, so only forced requests do the
				// naming and section setup in handleResponseHeaders.
				DownloadCallback callback = new DownloadCallback( pos, force );

				call.enqueue( callback );
				
			} catch (Exception e) {
				// Any failure while building or enqueuing the request stops the whole download
				// with that message.
				errorMessage = e.getLocalizedMessage();
				
				stop(e);
			}
		}
				
	}
	/**
	 * Returns false for non-data URLs and for those lacking ';' or '/' in the media type, so start
	 * falls back to an HTTP request. The text after the first comma is always base64-decoded; for
	 * example 8 base64 characters decode to 6 bytes.
	 */
	private boolean handleDataUrl() {
    	boolean success = true;
    	
    	try {
    		// data:application/pdf;base64,
    		
    		if( _url.startsWith("data:") == false)
    			return false;
    		
			int idx = _url.indexOf(";");
			if( idx > 0 ) {
				String m = _url.substring(5, idx);
				
				int x = m.indexOf("/");
				
				if( x > 0 ) {
					String rightPart = m.substring(x+1);
					
					int dataIdx = _url.indexOf(",");
					if( dataIdx > 0 ) {
						String base64data = _url.substring(dataIdx+1);
						
						byte[] encodedBytes = Base64.decodeBase64(base64data);
				    	
						if( outputStream != null ) {
							outputStream.write(encodedBytes);
						}
						else if( randomFile != null )
				    		randomFile.write(encodedBytes);
				    	
					    // Equal total and received sizes make isComplete true, so the stop below
					    // moves the temp file into place.
					    _totalSize = _receivedSize = encodedBytes.length ;
 					}
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}

	        stop(null);
	        
	        try {
	        	// The catch also covers a listener that was never set or has been collected.
	        	listener.get().onDownloadEnded(this, null);

			} catch (Exception e) {
			}


			return true;
		} catch (Exception e) {
			// start treats false as "not handled" and issues an HTTP request for the URL instead.
			success = false;
		}

    	
    	return success;
	}

	public void setListener( DownloadListener2 listener ) {
		// Held weakly so the item does not keep the listener alive; once it is collected,
		// callbacks are skipped by the callers' catch blocks.
		this.listener = new WeakReference<DownloadListener2>(listener);
	}
	
	public void stop( Throwable t ) {
		// Marks the item as stopped; finishDownload(t, false) would end it without that flag.
		finishDownload( t, true );
	}

	/**
	 * Does nothing unless downloading, so when several calls fail only the first one tears down.
	 * Messages longer than 512 characters are cut; a throwable with a null message throws inside
	 * the try and leaves the previous errorMessage.
	 */
	public void finishDownload(final Throwable t, final boolean stopped) {
		synchronized ( DownloadItem.this ) {
			
			if( downloading == false ) {
				return;
			}
			
			try {
				if( t != null ) {
					String message = t.getLocalizedMessage();
					errorMessage = message.length() > 512 ? message.substring(0, 512) : message;
				}
				else {
					errorMessage = null;
				}
			} catch (Exception e) {

			}
			
			this.stopped = stopped;
			downloading = false;
			
			if( activeCalls != null ) {
				// Every call is cancelled, and the section references are cleared so no section
				// still looks busy to requestData.
				for( int i=0; i < activeCalls.size(); i++) {
					Call call = activeCalls.get(i);
					call.cancel();
				}
			}
	
			if( _sections != null ) {
				for( int i=0; i < _sections.size(); i++) {
					DownSection section = _sections.get(i);
					section.call = null;
				}
			}
			
			activeCalls = new ArrayList<>();
			
			// One of the two targets is always null, and the resulting exception is ignored.
			try { outputStream.close(); } catch (Exception e) {}
			try {
				randomFile.close();
			}
			catch( Exception e ) {}
			randomFile = null;
			outputStream = null;
			
			File tempFile = new File( _tempPath );
			
			// An empty temp file holds nothing to resume, so it is removed.
			if( tempFile.exists() && tempFile.length() == 0 ) {
				FileUtil.deleteFile(tempFile.getAbsolutePath());
			}
			else if( isComplete() ) {
				// The rename runs on the main thread. If "a.pdf" and "a 1.pdf" exist, the loop
				// tries "a 1.pdf" then "a 2.pdf" and stops there; it makes at most 101 tries.
				handler.post( new Runnable() {
					@Override
					public void run() {
						String oldPath = getSavePath();
						
						String newPath = oldPath;
						String ext = FilenameUtils.getExtension( newPath );
						String nameWithoutExt = FilenameUtils.removeExtension( newPath );
						
						// 같은 이름의 파일이 있으면 번호를 붙인다.
						for( int i=1; i <= 101; i++ ) {
							if( new File( newPath ).exists() == false )
								break;
							
							newPath = nameWithoutExt + " " + i + "." + ext;
						}
						
						
						FileUtil.move( tempFile, new File( newPath ) );
		
						NotificationCenter.getInstance().postNotification("NOTI_COMPLETE_FILE_DOWN", new File( newPath ).getName() );
				
						
						if( AppSettings.getBooleanPref("torrent_directories_run_media_scanner", true) ) {
							MediaScanHelper.scanInBackground(AppUtils.getAppContext(), new String[]{ newPath } );
						}
						
						AppUtils.log( "Completed: " + newPath );
					}
				});
			}
			else {
				// The server answered without 206, so a later start cannot resume; the temp file
				// and all progress are reset and the next run begins at byte 0.
				if( hasResponseCode() == true && isPartialContent() == false ) {
	            	
					// 이어받기가 불가능하므로 임시 파일을 지운다.
					FileUtil.deleteFile( tempFile.getAbsolutePath() );
					
					
					_sections = null;
					_receivedSize = 0;
					_totalSize = 0;
				}
				
			}
		}
	}
	
	/**
	 * Runs on the main thread, and also on the network thread when writeChunk fills a section.
	 * With no known length the received count becomes the total; for example 3,000 bytes received
	 * with no Content-Length gives a total of 3,000, so the item counts as complete.
	 */
	void onCallFinished( Call call, final boolean force, final Throwable e ) {
		synchronized ( DownloadItem.this ) {
			
			if( _totalSize == 0 )
				_totalSize = _receivedSize;
			
			DownSection section = findSectionByCall( call );
			if( section != null ) {
				releaseSection(section);
			}
			
			if( activeCalls != null ) {
				activeCalls.remove(call);
			}

			// Unfinished with no error: another request is posted with the same force flag to pick
			// up the remaining sections.
			if( isComplete() == false && e == null ) {
				handler.post( new Runnable() {
					@Override
					public void run() {
						requestData( force );
					}
				});
			}
			else {
				stop(e);

				try {
					listener.get().onDownloadEnded(this, e);
				} catch (Exception ex) {
					
				}
			}
		}
	}

	public void setStopped( boolean stopped ) {
		this.stopped = stopped;
	}
	
	public int describeContents() {
		return 0;
	}
	/**
	 * Averages bytes per second since the last sample. Example: 2,500,000 new bytes over 1,250 ms
	 * gives 2,500,000 × 1000 / 1250 = 2,000,000 bytes/s.
	 */
	public void updateSpeed() {
		long now = System.currentTimeMillis();
		long bytes;
		long diffTime;
		
		// 1초마다 업데이트
		if( (now - _tick) >= 1000 ) {
			_tick = now;
			diffTime = now - lastTime;
			bytes = _receivedSize - lastReceivedSize;
			
			lastTime = now;
			lastReceivedSize = _receivedSize;
			
			if( diffTime > 0 )
				speed = ((double)bytes*1000/diffTime);
			else
				speed = 0;
		}
		
	}
	/**
	 * Creates the download folder if needed and replaces '/' with a full-width slash, so a name
	 * taken from a header cannot point into a subfolder.
	 */
	public String getSavePath() {
		String path = AppSettings.getInstance().getDownloadPath();
		
		File file = new File( path );
		
		if( file.exists() == false ) {
			file.mkdirs();
		}
		
		if( _saveFileName != null )
			return path + "/" + _saveFileName.replaceAll("/", "／");
		else 
			return path + "/" + _fileName.replaceAll("/", "／");
	}
	public double getSpeed() {
		// Idle and finished items report no speed, whatever the last sample was.
		if( isComplete() == true || isDownloading() == false ) {
			return 0;
		}

		return speed;
	}
	public long getReceivedSize() {
		return _receivedSize;
	}
	public String getErrorMessage() { return errorMessage; }
	public String getFileName() {
		return _fileName;
	}
	public long getTotalSize() {
		return _totalSize;
	}

	public String getUrl() {
		return _url;
	}
	public String getUid() {
		return _uid;
	}

	/**
	 * Rebuilds the transient state and is called from every constructor. Without a name, the last
	 * URL path segment is URL-decoded (a path ending "My%20Doc.pdf" gives "My Doc.pdf"). Otherwise
	 * an MD5 of the URL is used, plus its extension if there is one.
	 */
	public void init() {
		if( context == null )
			context = AppUtils.getAppContext();
		
		activeCalls = new ArrayList<>();
		
		handler = new Handler( Looper.getMainLooper() );
		
		if( _uid == null || _uid.length() == 0 ) {
			_uid = CommonUtils.md5( _url );
		}
		if( _fileName == null || _fileName.length() == 0 ) {
			Uri uri = Uri.parse(_url);
			List<String> list = uri.getPathSegments();
			
			if( list.size() > 0 ) {
				String path = list.get( list.size() - 1 );
				try {
					_fileName = URLDecoder.decode(path, "UTF-8");
				}
				catch( Exception e ) {
					_fileName = path;
				}
			}
		}
		
		if( _fileName == null || _fileName.length() == 0) {
			String ext = FilenameUtils.getExtension( _url );
			if( ext != null && ext.length() > 0 ) {
				_fileName = CommonUtils.md5(_url) + "." + ext;
			}
			else {
				_fileName = CommonUtils.md5( _url );
			}
		}
		
		// Uses the stored temp path when present. A missing or empty temp file means no saved
		// progress, so the section list and received size are cleared.
		long tempFileSize = fileLength( _tempPath != null && _tempPath.length() > 0 ? _tempPath : getTempPath() );
		
		if( tempFileSize == 0 ) {
			clear();
			_receivedSize = 0;
		}

		downloading = false;
	}

	public void resetTime() {
		lastTime = System.currentTimeMillis();
	}

	public boolean isComplete() {
		// A zero total means the size is unknown, and such an item never counts as complete.
		return _totalSize != 0 && _receivedSize >= _totalSize;

	}
	public boolean isDownloading() {
		return downloading;
	}

	public boolean hasResponseCode() {
		return responseCode > 0;
	}
	
	public boolean isStopped() {
		return stopped;
	}

	public void deleteTempFile() {
		FileUtil.deleteFile( _tempPath != null && _tempPath.length() > 0 ? _tempPath : getTempPath() );
	}

	/**
	 * Returns false when settings forbid downloads or the temp file cannot be opened, leaving the
	 * reason in errorMessage.
	 */
	public boolean start()
	{
		if( AppSettings.getInstance().isDownloadAllowed() == false ) {
			return false;
		}
		
		synchronized ( DownloadItem.this ) {
		
			stopped = false;
			
			File file;
			
			try {
				// The path is fixed on first start, so later renames of _fileName in
				// handleResponseHeaders do not move the temp file.
				if( _tempPath == null || _tempPath.length() == 0 )
					_tempPath = getTempPath();
	
				file = new File(_tempPath);

				if( FileUtils2.useDocumentFile() == true
						&& FileUtils2.isExternalStorage( file ) == true ) {
		
					// Mode "wa" appends, so this target can only grow sequentially;
					// handleResponseHeaders limits it to one connection.
					outputStream = FileUtil.openOutputStream3( file, true, "wa" );
				}
				else {
					randomFile = new RandomAccessFile(file, "rw");
				}
				
			} catch (Exception e1) {
                errorMessage = e1.getLocalizedMessage();
                
				return false;
			}
	
			
			
			// A missing or empty temp file cannot be resumed, so sections and sizes restart at
			// zero.
			if( file.exists() == false) {
	            _sections = null;
	            _receivedSize = 0;
	            _totalSize = 0;
			}
			else if( file.length() == 0 ) {
	            _sections = null;
	            _receivedSize = 0;
	            _totalSize = 0;
			}
	
			lastReceivedSize = _receivedSize;
			downloading = true;
	
			// Data URLs are written and finished here without any network request.
			if( handleDataUrl() == true )
	            return true;

			// The first request is posted to the main thread rather than made under this lock.
			handler.post( new Runnable() {
				@Override
				public void run() {
					requestData( true );
				}
			});
			
			return true;
		}
	}

	public boolean isPartialContent() {
		return responseCode == 206;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(_fileName);
		out.writeString(_saveFileName);
		out.writeString(_uid);
		out.writeString(_url);
		out.writeString(errorMessage);
		out.writeString(_referer);
		out.writeString(_tempPath);
		out.writeLong(_totalSize);
		out.writeLong(_receivedSize);
		out.writeInt(responseCode);
		out.writeInt(_isStrongName?1:0);
		out.writeInt(stopped?1:0);
		out.writeInt(_rangeSupport?1:0);
		
		out.writeSerializable(_sections);
	}

	public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
		public DownloadItem createFromParcel(Parcel in) {	return new DownloadItem(in);}
		public DownloadItem[] newArray(int size) { return new DownloadItem[size];}
	};

	public String getTempPath() {
		String path = AppSettings.getInstance().getDownloadPath();

		File file = new File( path );
		
		if( file.exists() == false ) {
			file.mkdirs();
		}
		
		// Uses _fileName with the same slash replacement as getSavePath, plus TEMP_EXTENSION.
		return path + "/" + _fileName.replaceAll("/", "／") + TEMP_EXTENSION;
	}
	
	/**
	 * pos and resumable go to DownloadResponseBody; resumable and length used below are inherited
	 * from it.
	 */
	class DownloadCallback extends DownloadResponseBody {
		
		DownloadCallback( long pos, boolean resumable ) {
			super( pos, resumable );
		}

		/**
		 * Runs on OkHttp's thread for each 32 KB read and writes the chunk at its section's
		 * current begin offset.
		 */
		public void writeChunk(Call call, long readed, long total, byte[] buffer, int count) {
			byte[] wBuffer = buffer;
			int wCount = count;

			synchronized ( DownloadItem.this ) {
				DownSection section = DownloadItem.this.findSectionByCall( call );
				
				if( section == null )
					return;
			
				// Clips a chunk that would pass the section's end. Example: begin 100, end 149 and
				// count 80 gives 180 > 150, so 50 bytes are written, begin becomes 150 and the
				// call is finished. A negative result means the section is already past its end,
				// and nothing is written.
				if( section.end > 0 && section.begin + count > section.end + 1 ) {
					wCount = (int) (section.end - section.begin + 1);
					
					if( wCount < 0 ) {
						wCount = 0;
					}
				}
				
				// Captured before begin advances, so the seek below targets the chunk's start.
				long pos = section.begin;
				
				if( DownloadItem.this.outputStream != null ) {
					try {
						DownloadItem.this.outputStream.write(wBuffer, 0, wCount);
						DownloadItem.this._receivedSize += wCount;
						section.begin += wCount;
						
						if( section.end > 0 && section.begin > section.end  ) {
							DownloadItem.this.onCallFinished( call, false, null );
						}
						
					} catch (IOException e) {
						DownloadItem.this.stop( e );
					}
				}
				else if( DownloadItem.this.randomFile != null ) {
					try {
						DownloadItem.this.randomFile.seek(pos);
						DownloadItem.this.randomFile.write(wBuffer, 0, wCount);
						DownloadItem.this._receivedSize += wCount;
						section.begin += wCount;
						
						if( section.end > 0 && section.begin > section.end ) {
							DownloadItem.this.onCallFinished( call, false, null );
						}
						
					} catch (IOException e) {
						DownloadItem.this.stop( e );
					}
				}
				else {
					// With neither target open, the data has nowhere to go and the download stops.
					DownloadItem.this.stop(null);
				}
				
				DownloadItem.this.updateSpeed();
			}
			
		}
		@Override
		public void onFailure( final Call call, final IOException e) {
			// The failure is handed to the main thread, where onCallFinished gets resumable as its
			// force flag.
			DownloadItem.this.errorMessage = e.getLocalizedMessage();
			
			DownloadItem.this.handler.post( new Runnable() {
				@Override
				public void run() {
					DownloadItem.this.onCallFinished( call, resumable, e );
				}
			});
			
		}
		@Override
		public void onResponse( final Call call, final Response response) {
			InputStream inputStream = null;
			long	total;

			try {
				DownloadItem.this.responseCode = response.code();
				
				if( response.isRedirect() ) {
					response.close();
					return;
				}
				
				// 416 goes on to handleResponseHeaders, which retries without Range.
				if( response.isSuccessful() == false && response.code() != 416 ) {
					response.close();
					// Non-2xx replies other than 416 go through the failure path, which ends the
					// call and stops the item.
					onFailure( call, new IOException("HTTP Error: " + response.code()) );
					return;
				}

				handleResponseHeaders(call, response);
				// For 416, handleResponseHeaders has already scheduled a retry without Range, so
				// the body is not read.
				if( response.code() == 416 ) {
					response.close();
					return;
				}

				inputStream = response.body().byteStream();
				
				// OkHttp reports -1 when the length is unknown; the value is only passed on to
				// writeChunk.
				total = response.body().contentLength();
				
				if( inputStream != null ) {
					try {
						byte[] buffer = new byte[ 1024 * 32 ];
						int readed = 0;
						long received = 0;
						ByteArrayBuffer iBuffer;
						
						while(( readed = inputStream.read(buffer)) != -1) {
							received += readed;
							iBuffer = new ByteArrayBuffer( readed );
							iBuffer.append( buffer, 0, readed );  
							
							// An interrupted network thread stops reading, and the call then
							// finishes as if the stream had ended.
							if( Thread.currentThread().isInterrupted() ) {
								break;
							}
			
							writeChunk( call, received, total, iBuffer.buffer(), readed );
			
						}
					} finally {
						try {
							if( inputStream != null ) {
								inputStream.close();
							}
						}
						catch( Exception e ) {}
					}
				}
				
				// Reaching the end of the stream ends this call on the main thread, which decides
				// whether more ranges are needed.
				DownloadItem.this.handler.post( new Runnable() {
					@Override
					public void run() {
						DownloadItem.this.onCallFinished( call, false, null );
					}
				});
				
			} catch (final Exception e) {
				DownloadItem.this.handler.post( new Runnable() {
					@Override
					public void run() {
						DownloadItem.this.onCallFinished( call, false, e );
					}
				});
			}
		}

		/**
		 * Runs before the body is read. It validates the ranged reply, names the file, and decides
		 * how many parallel connections to open.
		 */
		public void handleResponseHeaders(Call call, final Response response) {
			synchronized ( DownloadItem.this ) {
			
				int sectionCount = 1;
		
				// Range not satisfiable: Range is switched off, this call and its section are
				// dropped, and a forced request restarts from byte 0.
				if( DownloadItem.this.responseCode == 416 ) {
					// Requested range not satisfiable
		
					DownloadItem.this._rangeSupport = false;
					call.cancel();
		    		
		    		DownSection section = DownloadItem.this.findSectionByCall( call );
		    		if( section != null )
		    			DownloadItem.this.releaseSection( section );
					
		    		DownloadItem.this.activeCalls.remove(call);
				
					
					DownloadItem.this.handler.post( new Runnable() {
						@Override
						public void run() {
							DownloadItem.this.requestData( true );
						}
					});
					
					return;
				}
				else if( DownloadItem.this.responseCode >= 400 ) {
				// 에러가 발생한경우
		
		    		call.cancel();
		    		
		    		DownSection section = DownloadItem.this.findSectionByCall( call );
		    		if( section != null )
		    			DownloadItem.this.releaseSection( section );
					
		    		DownloadItem.this.activeCalls.remove(call);
				
					DownloadItem.this.stop( new Throwable( "Error: HTTP " + DownloadItem.this.responseCode ) );
		
					return;
				}
				
				// For "bytes 5000-9999/20000", the size 20000 must equal the known total and the
				// start 5000 must equal length, or this call is cancelled and ended. Values that
				// fail to parse are ignored.
				String rangeString = response.header("Content-Range", "");
				String disposition = response.header("Content-Disposition", "");
				
				// check range string
				if( rangeString.isEmpty() == false ) {
					try {
						long totalSize = Long.parseLong(rangeString.split("/")[1]);
						
						if( DownloadItem.this._totalSize > 0  && totalSize > 0 ) {
							if( totalSize != DownloadItem.this._totalSize ) {
								call.cancel();
								
								DownloadItem.this.onCallFinished(call, resumable, null);
								
								return;
							}
						}
					}
					catch( Exception e ) {}
		    		

					try {
						String startRangeStr = rangeString.split(" ")[1].split("-")[0];
						long begin = Long.parseLong(startRangeStr);
						
						if( length != begin ) {
							call.cancel();

							DownloadItem.this.onCallFinished(call, resumable, null);

							return;
						}
						
					}
					catch( Exception e ) {}
		    		
				}

				// Only the first, forced request of a run renames the file and lays out the
				// sections.
				if( resumable == true ) {
		            if( DownloadItem.this._isStrongName == false && disposition.isEmpty() == false ) {
		            	String fileName = "";
		            	String value;
		
		            	// Only a key that is exactly "filename" matches, so filename*= forms are
		            	// skipped. Quotes are stripped and the value URL-decoded; for example
		            	// filename="report.pdf" gives report.pdf.
		            	String[] pairs = disposition.split(";");
		            	for (String pair : pairs) {
		            		String[] kv = pair.split("=");
		            		if( kv.length == 2 ) {
		                    	if( kv[0].trim().equalsIgnoreCase("filename") ) {
			            			value = kv[1].replace("'", "");
			            			value = value.replace("\"", "");
			
			            		try {
				            			value = URLDecoder.decode(value, "UTF-8");
				                    }
				                    catch( Exception e ) {}
				                    
		            				if( value.length() > 0 ) {
		            					fileName = value;
		                    		}
		                    	}
		            		}
		            	}
		            	
	            		if( fileName.length() > 0 ) {
	            			DownloadItem.this._saveFileName = fileName;
	            		}
		            }
					
					// mime type에서 확장자 보정
					try {
						// The MIME type replaces the file's extension, for example "image/jpeg;
						// charset=x" turns photo.bin into photo.jpg. A missing header throws
						// inside the try and leaves the name unchanged.
						String contentType = response.header("Content-Type");
						if( contentType.isEmpty() == false ) {
							String[] types = contentType.split(";");
							String ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType( types[0] );
							
							if( ext != null && ext.length() > 0 ) {
								if( ext.equalsIgnoreCase("jpeg") )	{
									ext = "jpg";
								}
								
								String nameWithoutExt = FilenameUtils.removeExtension(DownloadItem.this._fileName);
								DownloadItem.this._fileName = nameWithoutExt + "." + ext;
							}
						}
		        	} catch (Exception ex) {
		        	}
		
					// On the first reply the total becomes received plus Content-Length, so a 200
					// with length 20,000 gives total 20,000 and one section from 0 to 19,999. An
					// unknown length leaves the total at 0.
					if( DownloadItem.this._totalSize == 0 && length == 0 ) {
						
						if( DownloadItem.this.responseCode != 206 ) {
							DownloadItem.this._receivedSize = 0;
						}

						long contentLength = 0;

			    		if( response.body() != null ) {
			    			contentLength = response.body().contentLength();
						}
						AppUtils.log( "contentLength: " + contentLength );
			    		
						if( contentLength > 0 && contentLength != Long.MAX_VALUE ) {
							DownloadItem.this._totalSize = DownloadItem.this._receivedSize + contentLength;
						}
						
						DownSection section = new DownSection();
						section.begin = 0;
						section.end = DownloadItem.this._totalSize-1;
						section.call = new WeakReference<Call>(call);

						DownloadItem.this.addSection( section );
					}
					
					if( DownloadItem.this.responseCode == 206 && DownloadItem.this._totalSize > 0 ) {
						// The preference is clamped to 1–10, and this call counts as one
						// connection. For example a value of 4 posts three requestData(false)
						// calls, each of which splits a running section.
						int threadCount = AppSettings.getIntPref( "web_download_threads_per_download", 1 );
						if( threadCount < 1 )
							threadCount = 1;
						
						if( threadCount > 10 ) { 
							threadCount = 10;
						}
						// a stream can only be written sequentially
						if( DownloadItem.this.outputStream != null ) {
							threadCount = 1;
						}
						
						sectionCount = threadCount;
						
						final int spawnCount = sectionCount;
						
						DownloadItem.this.handler.post( new Runnable() {
							@Override
							public void run() {
								for( int i=0; i < spawnCount-1; i++ ) {
									DownloadItem.this.requestData( false );
								}
							}
						});
					}
					else {
						// Without 206 or a known size the server sends the whole body from byte 0,
						// so the section and counters restart. An append stream cannot seek back,
						// so the temp file is deleted and reopened.
						synchronized ( this ) {
							DownSection section = DownloadItem.this.findSectionByCall( call );
							if( section != null ){
								section.begin = 0;
								section.end = DownloadItem.this._totalSize-1;
							}
							DownloadItem.this.lastReceivedSize = 0;
							DownloadItem.this._receivedSize = 0;
							if( DownloadItem.this.outputStream != null ) {
								try {
									DownloadItem.this.outputStream.close();
									FileUtil.deleteFile( DownloadItem.this._tempPath );
									DownloadItem.this.outputStream = FileUtil.openOutputStream3( new File( DownloadItem.this._tempPath ), true, "wa" );
								} catch (Exception e) {
									DownloadItem.this.stop( e );
								}
							}
						}
					}
		
				}
			}
		}
	}
}
