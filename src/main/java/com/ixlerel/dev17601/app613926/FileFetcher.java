/*
 * Downloads one url to a file in a single blocking call. fetch first calls open, which follows
 * redirects by hand and returns only on a 2xx response. It then checks the content type, tells the
 * callback the expected length and streams the body in 16 KB reads. onProgress is called whenever
 * at least getBufferSize bytes have arrived since the last report, and once more at the end. The
 * connection is always disconnected, and the file is deleted on a stop or an I/O failure.
 */
package com.ixlerel.dev17601.app613926;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP download of one url into a file, for FileDownloader's worker thread.
 */
final class FileFetcher {

	interface ProgressCallback {
		/** Bytes between two onProgress calls; asked after setTotalBytes. */
		int getBufferSize();

		/** Bytes written so far; returns true to stop the download. */
		boolean onProgress(long progressBytes);

		/** The Content-Length, 0 when unknown. */
		void setTotalBytes(long totalBytes);
	}

	/**
	 * The loop follows a redirect while redirects is 0 to 4, so at most five Location hops are
	 * taken; a sixth 3xx ends in an HTTP IOException.
	 */
	private static final int MAX_REDIRECTS = 5;

	private FileFetcher() {
	}

	/**
	 * GETs url (following up to 5 redirects, http and https alike) with the Accept header when
	 * acceptHeader is not null, and writes the body to destination, creating its folder.
	 * A non-2xx response, or a content type (parameters dropped) listed in unacceptableMimeTypes,
	 * throws IOException. When onProgress returns true the partial file is deleted and fetch
	 * returns normally; a failed transfer deletes it too. Returns the bytes written.
	 */
	static long fetch(String url, File destination, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
		HttpURLConnection connection = open(url, acceptHeader);
		try {
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				int semicolon = type.indexOf(';');
				// Parameters are cut off before the case-insensitive match, e.g. "text/html;
				// charset=UTF-8" becomes "text/html".
				type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (type.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + type);
					}
				}
			}
			long totalBytes = 0;
			String length = connection.getHeaderField("Content-Length");
			if (length != null) {
				try {
					// A negative Content-Length is clamped to 0 and an unparsable one also gives
					// 0, the same value as a missing header, so setTotalBytes sees 0 for every
					// unknown length.
					totalBytes = Math.max(Long.parseLong(length.trim()), 0);
				} catch (NumberFormatException e) {
					totalBytes = 0;
				}
			}
			cb.setTotalBytes(totalBytes);
			// Read only after setTotalBytes, as the callback contract requires, so an
			// implementation can derive the interval from the total.
			long reportEvery = cb.getBufferSize();
			File folder = destination.getAbsoluteFile().getParentFile();
			// The result of mkdirs is not checked; if the folder cannot be made, the
			// FileOutputStream below throws an IOException and takes the cleanup path.
			if (folder != null) folder.mkdirs();
			long written = 0;
			boolean stopped = false;
			// If getInputStream throws, no file has been created yet, so only the outer finally
			// runs and disconnects.
			InputStream in = connection.getInputStream();
			OutputStream out = null;
			try {
				out = new FileOutputStream(destination);
				byte[] buffer = new byte[16 * 1024];
				long reported = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					written += count;
					// With a buffer size of 65536 and full 16384-byte reads, the first report
					// comes after the fourth read (written 65536); shorter reads push it later. A
					// buffer size of 0 or less reports after every read.
					if (written - reported >= reportEvery) {
						reported = written;
						if (cb.onProgress(written)) {
							stopped = true;
							break;
						}
					}
				}
				// A final report with the full count, unless a stop already happened; a true
				// result here still deletes the finished file.
				if (!stopped) stopped = cb.onProgress(written);
			} catch (IOException e) {
				closeQuietly(out);
				out = null;
				// out is closed and nulled before the delete, so the file handle is released first
				// and the finally block does not close it again.
				destination.delete();
				throw e;
			} finally {
				closeQuietly(out);
				closeQuietly(in);
			}
			// A stopped download still returns the bytes written so far, although the file is
			// gone.
			if (stopped) destination.delete();
			return written;
		} finally {
			// Runs on success, on a stop and on any exception, including the content-type
			// rejection, after the streams are closed.
			connection.disconnect();
		}
	}

	/**
	 * Connects and returns a connection with a 2xx response, redirects followed by hand because
	 * HttpURLConnection does not follow them across protocols.
	 */
	private static HttpURLConnection open(String url, String acceptHeader) throws IOException {
		URL location = new URL(url);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) location.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			// getResponseCode sends the request; a connection failure or timeout throws
			// IOException to fetch's caller before any file is touched.
			int code = connection.getResponseCode();
			if (code >= 200 && code < 300) return connection;
			String next = connection.getHeaderField("Location");
			// The connection is disconnected before the status is judged, so a non-2xx connection
			// is never returned.
			connection.disconnect();
			if (code >= 300 && code < 400 && next != null && redirects < MAX_REDIRECTS) {
				// Resolving against the current URL lets relative Location values work, and an
				// http-to-https switch is followed like any other hop.
				location = new URL(location, next);
			} else {
				// Reached for any non-2xx, non-3xx status, for a 3xx without Location and for a
				// redirect past the limit.
				throw new IOException("HTTP " + code);
			}
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do with a stream being abandoned
			}
		}
	}
}
