/*
 * Turns a stream URL into its status-page URL, downloads that page with a browser-like request,
 * strips the HTML down to the comma list and hands it to StreamInfo.parse. doInBackground records
 * the URL and a failure code in fields and returns null on failure. onPostExecute then reports the
 * error before delivering the empty marker, so the callback always gets exactly one onStreamInfo.
 * An instance holds the state of a single run.
 */
package com.ixlerel.dev17601.app613926;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (http://host:port/7.html) of a Shoutcast live stream and parses it into
 * a StreamInfo. The callback runs on the main thread: onStreamInfo with the result, or, when the
 * page cannot be read or parsed, onError(url, status) followed by onStreamInfo(StreamInfo.empty()).
 */
class StreamMetadataTask extends MetadataTask<String, StreamInfo> {

	interface Callback {
		void onStreamInfo(StreamInfo info);

		/** @param status ERROR_IO or ERROR_FORMAT */
		void onError(String url, int status);
	}

	/** The status page could not be fetched (I/O error, bad URL or an HTTP error code). */
	static final int ERROR_IO = -1;
	/** The status page is not in the 7.html format. */
	static final int ERROR_FORMAT = -3;

	private static final int TIMEOUT_MS = 10000;
	private static final int MAX_PAGE_BYTES = 64 * 1024;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// Shoutcast servers answer 7.html only to clients that look like a browser.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	final Callback callback;
	private String url;
	private int errorStatus;

	StreamMetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		// url and errorStatus carry this run's state to onPostExecute, which reads them only when
		// the result is null.
		url = urls[0];
		String page;
		try {
			// A malformed URL, a failed connection and a non-200 answer all arrive here as
			// IOException.
			page = fetch(statusPageUrl(url));
		} catch (IOException e) {
			errorStatus = ERROR_IO;
			return null;
		}
		try {
			return StreamInfo.parse(bodyText(page));
		} catch (IllegalArgumentException e) {
			errorStatus = ERROR_FORMAT;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			callback.onError(url, errorStatus);
			info = StreamInfo.empty();
		}
		callback.onStreamInfo(info);
	}

	static URL statusPageUrl(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		// The scheme is always http and the path always /7.html; a stream on port 8000 maps to
		// port 8000 of the same host, and a URL without a port falls back to 80.
		return new URL("http", stream.getHost(), stream.getPort() != -1 ? stream.getPort() : 80, "/7.html");
	}

	private static String fetch(URL page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + page);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// The cap is checked before each read, so the page may run past 64 KB by up to one
				// 4 KB buffer before reading stops; anything after that is never read.
				while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** The text inside body (or the whole page when it has none), without tags and entities. */
	static String bodyText(String html) {
		Matcher body = BODY.matcher(html);
		if (body.find()) {
			html = body.group(1);
		}
		// &amp; is replaced last so "&amp;lt;" ends as "&lt;" rather than "<"; the page
		// "<html><body>3,1,...</body></html>" reduces to the bare comma list.
		return html.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
	}
}
