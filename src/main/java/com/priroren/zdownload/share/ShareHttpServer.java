/*
 * Answers HTTP requests for a file-sharing web page with NanoHTTPD, with optional HTTP Basic
 * authentication and TLS. serve first checks the Authorization header. It then dispatches on the
 * first path segment to list, download, upload or thumbnail handlers that work under shareRoot;
 * any other path falls back to a static file under wwwRoot. Every path built from the URI goes
 * through requireInside, which canonicalizes it and rejects anything outside its base directory.
 * Requests share state: a file_list call stores its sub-path in the subPath field, and a later
 * upload_file uses that field to choose its destination directory.
 */
package com.priroren.zdownload.share;

import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.galnoto.util.StringUtils2;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.util.FileUtil;
import com.priroren.zdownload.web.TorrentWebServer;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareHttpServer extends NanoHTTPD
{
	private static final String PARENT_DIR = "..";
	
	File wwwRoot;
	File shareRoot;
	String authorization;
	String subPath;
	/**
	 * Directories sort before files, and "..", if it reaches this check, comes first. The rest are
	 * ordered by String.compareTo, which is case-sensitive, so "B.txt" sorts before "a.txt". The
	 * directory check comes first, so ".." is placed first only among entries of the same kind.
	 */
	Comparator<File> fileComparator = new Comparator<File>()
	{
		@Override
		public int compare(File lhs, File rhs)
		{
			if (lhs.isDirectory())
			{
				if (!rhs.isDirectory())
				{
					return -1;
				}
			}
			else
			{
				if (rhs.isDirectory())
				{
					return 1;
				}
			}

			if (lhs.getName().equals(PARENT_DIR))
				return -1;
			
			if (rhs.getName().equals(PARENT_DIR))
				return 1;
			
			return lhs.getName().compareTo(rhs.getName());
		}
	};

	/**
	 * Credentials are set before TLS, and TLS is applied in the constructor, before the server is
	 * started.
	 */
	public ShareHttpServer(File root, File shareRoot, int port, String username, String password, boolean isHttps)
	{
		super(port);
		this.wwwRoot = root;
		this.shareRoot = shareRoot;
		setCredentials(username, password);
		refreshCredentials(isHttps);
	}

	/**
	 * Builds an object with system_path, dir and an items array. A path that is not a directory
	 * yields an empty object. If listing throws, the exception is printed and the object keeps
	 * only the fields already put.
	 */
	private JSONObject buildFileListJson(File dir, String subPath, boolean root)
	{
		JSONObject jsonRoot = new JSONObject();
		try
		{
			if (dir.isDirectory())
			{
				jsonRoot.put("system_path", shareRoot.getAbsolutePath() + "/");
				jsonRoot.put("dir", subPath);				
				
				File files[] = null;
				
				if (root == true)
				{
					files = dir.listFiles();
				}
				else
				{
					// The ".." entry is added for non-root listings but is skipped in the loop
					// below, so it never appears in items.
					File uplink = new File(PARENT_DIR);
					
					File childs[] = dir.listFiles();
					if (childs != null && childs.length > 0)
					{
						int count = childs.length;								
						files = new File[count + 1];
						files[0] = uplink;												
						for (int i=0; i<count; ++i)
						{
							files[i+1] = childs[i];
						}
					}
					else
					{
						files = new File[] { uplink };
					}
				}
				
				if (files != null)
					Arrays.sort(files, fileComparator);

				JSONArray items  = new JSONArray();
				for (int i=0; i<files.length; ++i)
				{
					File f = files[i];
					
					if (f.getName().equals(".") || f.getName().equals(PARENT_DIR))
						continue;
					
					try
					{
						JSONObject item = new JSONObject();
						
						// Each item carries a human-readable size and the raw byte count in
						// size_real. An exception while building one item drops only that item.
						item.put("name", StringUtils2.trimLeadingRepeats(f.getName(), "/"));
						item.put("dir",  f.isDirectory());
						item.put("size", SizeFormatter.formatSize((double)f.length()));
						item.put("date", new Date(f.lastModified()).toString());
						item.put("size_real", f.length());
						items.put(item);
					}
					catch (Exception e)
					{
					}					
				}				
				jsonRoot.put("items", items);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jsonRoot;
	}
	
	/**
	 * Both paths are canonicalized, so ".." segments and symlinks are resolved before the
	 * comparison. The separator is appended so that a base of /data/share does not accept
	 * /data/share2. For example, /data/share/../x becomes /data/x, which fails the "/data/share/"
	 * prefix and throws FileNotFoundException.
	 */
	private static File requireInside(File base, File target) throws IOException
	{
		File baseDir = base.getCanonicalFile();
		File file = target.getCanonicalFile();
		String basePath = baseDir.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!file.equals(baseDir) && !file.getPath().startsWith(prefix))
			throw new FileNotFoundException(target.getPath());
		return file;
	}
	
	/**
	 * Resolves against the sub-path stored by the latest file_list request; null or empty means
	 * shareRoot itself.
	 */
	private File getShareDir()
	{
		return (this.subPath == null || this.subPath.isEmpty()) ? shareRoot : new File(shareRoot, this.subPath);
	}
	
	@Override
	public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parms, Map<String, String> files)
	{
		try
		{		
			// The header is compared as an exact string with the precomputed "Basic ..." value. A
			// missing or different header gets a 401 with a WWW-Authenticate challenge, which
			// makes browsers prompt for a login.
			if (authorization != null)
			{
				String auth = null;
				if (header.containsKey("authorization") == true)
				{
					auth = header.get("authorization");
				}
		
				if (auth == null || auth.equals(authorization) == false)
				{
					Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/plain", "");
					response.addHeader("WWW-Authenticate", "Basic realm=\"Checkout\"");
					return response;
				}			
			}
		
			// Leading slashes are stripped, so both "/" and "" leave an empty path, which serves
			// index.html.
			String path = StringUtils2.trimLeadingRepeats(uri, "/");
			String arg[] = path.split("/");
			
			if (arg == null || arg.length == 0 || path.length() == 0) // root
			{
				File index = new File(wwwRoot, "index.html");				
				return NanoHTTPD.newChunkedResponse(Status.OK, "text/html", new FileInputStream(index));				
			}			
			else if (arg.length >= 1)
			{
				if (arg[0].equals("file_list")) // /file_list/subpath
				{			
					// "file_list" is 9 characters long, so the remainder keeps its leading slash:
					// "file_list/movies/a" gives "/movies/a". "file_list/" splits to a single
					// segment, so subPath is "".
					String subPath = arg.length > 1 ? path.substring(9) : "";
					File listDir = requireInside(shareRoot, new File(shareRoot, subPath));
					// The subPath field is stored only after requireInside succeeds, so a rejected
					// path leaves the upload destination unchanged.
					this.subPath = subPath;
					JSONObject json = buildFileListJson(listDir, subPath, subPath.isEmpty() || subPath.equals("/"));
					return NanoHTTPD.newFixedLengthResponse(Status.OK, "text/html", json.toString());
				}
				else if (arg[0].equals("file_down")) // /file_down/subpath
				{
					// The MIME type comes from the extension of the raw URI; an unknown extension
					// is sent as application/octet-stream.
					path = path.substring("file_down".length());					
					File f = requireInside(shareRoot, new File(shareRoot, path));
			        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
			        
					return NanoHTTPD.newChunkedResponse(Status.OK, (mime == null || mime.length() == 0) ? "application/octet-stream" : mime, new FileInputStream(f));
				}
				else if (arg[0].equals("upload_file"))
				{					
					// filename is the target name taken from the form fields. The files map,
					// filled by NanoHTTPD from the multipart body, holds the temporary path of the
					// uploaded part under the same key. The file is moved into getShareDir(), and
					// the reply is an HTML fragment with status and message divs.
					String filename = parms.get("filename");
					String filepath = files.get("filename");
					
					File dst = requireInside(shareRoot, new File(this.getShareDir(), filename));					
					return NanoHTTPD.newFixedLengthResponse(Status.OK, "text/html", FileUtil.move(new File(filepath), dst) ? "<div id=\"status\">success</div><div id=\"message\">Completed...</div>" : "<div id=\"status\">fail</div><div id=\"message\">Failed...</div>");
				}
				else if (arg[0].equals("get_thumbnail"))
				{
					path = path.substring("get_thumbnail".length());					
					File f = requireInside(shareRoot, new File(shareRoot, path));
					
					// If the thumbnail path does not exist, nothing is returned here and the
					// request falls through to the static lookup under wwwRoot.
					String thum = Torrent.getThumnail(f.getAbsolutePath());
					f = new File(thum);
					if (f.exists() == true)
					{
						return NanoHTTPD.newChunkedResponse(Status.OK, "image/jpeg", new FileInputStream(f));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception in these handlers, including a requireInside rejection, becomes a 500
			// response carrying the exception message.
			return NanoHTTPD.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", e.getLocalizedMessage());
		}
		
		try
		{
			// The raw URI is resolved under wwwRoot, and the MIME type defaults to text/html. A
			// path outside wwwRoot, or a missing file, produces 404.
			File file = requireInside(wwwRoot, new File(wwwRoot, uri));
	        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
			return NanoHTTPD.newChunkedResponse(Status.OK, (mime == null || mime.length() == 0) ? "text/html" : mime, new FileInputStream(file));
		}
		catch (Exception e)
		{ 
			e.printStackTrace();
			return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, "text/html", "Not Found");
		}		
	}
	
	/**
	 * Authentication is on only when both values are non-empty; otherwise the authorization field
	 * is null and every request passes. For example, "user" and "pw" give "Basic dXNlcjpwdw==".
	 */
	public void setCredentials(String username, String password)
	{
		if (username == null || username.length() == 0)
		{
			authorization = null;
		}
		else if (password == null || password.length() == 0)
		{
			authorization = null;
		}
		else
		{
		    final String base64Credentials = username + ":" + password;
		    authorization = "Basic " + Base64.encodeToString(base64Credentials.getBytes(), Base64.NO_WRAP);
		}
	}
	
	// switches the server to HTTPS when requested
	public void refreshCredentials(boolean isHttps)
	{
		// Passing false changes nothing, so a server that is already secure stays secure. If the
		// socket factory cannot be created, the error is printed and the server keeps plain
		// sockets.
		if (isHttps == true)
		{
			try
			{
				SSLServerSocketFactory factory = TorrentWebServer.createSslSocketFactory();
				makeSecure(factory, null);				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
