/*
 * Wraps an OkHttp ResponseBody so that every read from its source reports the cumulative byte
 * count to a ProgressListener, while content type and length delegate to the wrapped body.
 * source() lazily builds one buffered source over a ForwardingSource and returns the same instance
 * afterwards, so the count accumulates across all reads.
 */
package com.velvabex.network;

import java.io.IOException;

import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody 
{
	
    public interface ProgressListener 
    {
    	void onProgress(long totalBytesRead, long totalBytes, boolean complete);
    }

    private BufferedSource bufferedSource;
    private final ResponseBody body;
    private final ProgressListener listener;

    ProgressResponseBody(ResponseBody body, ProgressListener listener) 
    {
        this.body = body;
        this.listener = listener;
    }

    @Override 
    public okhttp3.MediaType contentType() 
    {
        return body.contentType();
    }

    @Override 
    public long contentLength() 
    {
        return body.contentLength();
    }

    @Override 
    public BufferedSource source() 
    {
        if (bufferedSource == null) 
        {
            bufferedSource = Okio.buffer(source(body.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) 
    {
        return new ForwardingSource(source) 
        {
            long totalRead = 0;

            @Override
            public long read(okio.Buffer sink, long byteCount) throws IOException 
            {
                long read = super.read(sink, byteCount);
                // The -1 end-of-stream result is not added, so the final call repeats the last
                // total with complete set to true.
                totalRead += read != -1 ? read : 0;
                // The total comes from contentLength, which can be -1 when unknown.
                listener.onProgress(totalRead, body.contentLength(), read == -1);
                return read;
            }
        };
    }
}
