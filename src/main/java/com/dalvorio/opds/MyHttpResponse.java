/*
 * Wraps an HTTP client response in a plain holder of status code, body text and error message. The
 * body is read only when the status is not 401, and it is gunzipped when a Content-Encoding header
 * says gzip.
 */
package com.dalvorio.opds;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class MyHttpResponse {
	public String html, errorMsg;
	public int statusCode;
	
	public static MyHttpResponse createMyHttpResponse(HttpResponse httpResponse) {
		MyHttpResponse mr = new MyHttpResponse();
		// -1 remains as the status when the status line cannot be read, so callers can tell that
		// case from a real code.
		mr.statusCode = -1;
		try {
			mr.statusCode = httpResponse.getStatusLine().getStatusCode();
		} catch (Exception e) {
			A.error(e);
		}
		if (mr.statusCode != 401) { //unauthorized error, no reponse
			try {
				boolean isGzip = false;
				for (Header header : httpResponse.getAllHeaders()) {
	                if (header.getName().equalsIgnoreCase("Content-Encoding") && header.getValue().equals("gzip")) {
	                    isGzip = true;
	                }
	            }
	            InputStream httpc = httpResponse.getEntity().getContent();
	            if (isGzip)
	            	httpc = new GZIPInputStream(new BufferedInputStream(httpc));
	        	mr.html = T.inputStream2String(httpc);
			} catch (Exception e) {
				mr.errorMsg = A.errorMsg(e);
				A.error(e);
			}
			
		}
		return mr;
	}

}
