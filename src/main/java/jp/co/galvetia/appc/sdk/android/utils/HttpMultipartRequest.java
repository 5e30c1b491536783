/*
 * Builds the request URL by appending each query pair, then opens an HttpURLConnection with a 5 s
 * connect timeout and a 10 s read timeout. For a post it writes a hand-built multipart body of
 * fixed length, then reads the whole reply as UTF-8. Any IOException, including an HTTP error
 * status raised by getInputStream, is logged and turned into "". Callers therefore cannot tell an
 * empty reply from a failure. The connection is disconnected whenever one was opened.
 */
package jp.co.galvetia.appc.sdk.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends url?query (name=value joined as given; callers encode the values) and returns the
 * answer's body, or "" when the request fails. With post, the post pairs go as
 * multipart/form-data.
 */
public class HttpMultipartRequest {

	/**
	 * Values are written raw between boundary lines, so no value may contain this text.
	 */
	private static final String BOUNDARY = "----appCFormBoundary7MA4YWxkTrZu0gW";

	private String url;
	private List<NameValuePair> query;
	private List<NameValuePair> post;

	public HttpMultipartRequest(Context context, String url, List<NameValuePair> query, List<NameValuePair> post) {
		this.url = url;
		this.query = query;
		this.post = post;
	}

	public String send(boolean isPost) {
		StringBuilder sb = new StringBuilder(url);
		if (query != null) {
			for (int i = 0; i < query.size(); i++) {
				NameValuePair p = query.get(i);
				// A null value is written as empty; for example, pairs (a,1) and (b,null) give
				// url?a=1&b=.
				sb.append(i == 0 ? '?' : '&').append(p.getName()).append('=')
						.append(p.getValue() == null ? "" : p.getValue());
			}
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (isPost) {
				StringBuilder body = new StringBuilder();
				if (post != null) {
					for (NameValuePair p : post) {
						body.append("--").append(BOUNDARY).append("\r\n")
								.append("Content-Disposition: form-data; name=\"").append(p.getName()).append("\"\r\n\r\n")
								.append(p.getValue() == null ? "" : p.getValue()).append("\r\n");
					}
				}
				// The closing delimiter ends with two dashes; with no post pairs the body is only
				// this line.
				body.append("--").append(BOUNDARY).append("--\r\n");
				// The length is counted after UTF-8 encoding, so values with non-ASCII characters
				// still match the fixed Content-Length.
				byte[] bytes = body.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				// Fixed-length streaming sends the body without buffering it, and the write must
				// match bytes.length exactly.
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			// For a POST this also completes the request; an error status makes it throw an
			// IOException, which is handled by the catch below.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			// The reply is decoded as UTF-8, whatever charset the server declares.
			return buf.toString("UTF-8");
		} catch (IOException e) {
			Log.e("appC", "request failed: " + url, e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
