/*
 * Runs downloads one request at a time on the IntentService worker thread and reports each stage
 * by local broadcast. onHandleIntent reads the request extras, and downloadFile holds a Wi-Fi lock
 * while FileFetcher writes the file. A DownloadProgressListener relays byte counts during the
 * transfer. Cancels arrive through onStartCommand on the main thread, which sets volatile flags
 * that the worker and the listener read. fromUri and timestamp record the current request so that
 * a cancel can be matched against it.
 */
package com.ixlerel.dev17601.app613926;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

	/**
	 * A cancel request is acted on in onStartCommand and skipped by onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.ixlerel.dev17601.app613926.FileDownloader.action.CANCEL";

	/**
	 * Each broadcast goes out with CATEGORY_DEFAULT through LocalBroadcastManager, so only
	 * receivers in this app's process get it.
	 */
	public static final String BROADCAST_CANCELLED = "com.ixlerel.dev17601.app613926.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev17601.app613926.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev17601.app613926.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev17601.app613926.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.ixlerel.dev17601.app613926.FileDownloader.broadcast.PROGRESS";

	/**
	 * These keys are shared by requests and broadcasts. OVERWRITE defaults to true when it is
	 * absent.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev17601.app613926.extra.ACCEPT_HEADER";
	public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev17601.app613926.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.ixlerel.dev17601.app613926.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.ixlerel.dev17601.app613926.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev17601.app613926.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev17601.app613926.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev17601.app613926.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.ixlerel.dev17601.app613926.extra.TO_PATH";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev17601.app613926.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * This is set in onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * It is written on the main thread and read on the worker thread. It is never cleared, so any
	 * download this instance handles after it is set ends with a cancelled broadcast.
	 */
	volatile private boolean cancelled;
	/**
	 * The listener is replaced for each download, so a cancel reaches only the most recent
	 * transfer.
	 */
	volatile DownloadProgressListener progressListener;
	/**
	 * These record the request being handled so onStartCommand can match a cancel's URL and
	 * timestamp. A timestamp of 0 means none was given.
	 */
	volatile private String fromUri;
	volatile private long timestamp;

	/**
	 * The name labels the worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the destination file when the fetch succeeds, or when the file already exists and
	 * overwrite is false. Returns null on null inputs, or on IOException after sending an error
	 * broadcast. A directory path gets a file name from URLUtil.guessFileName. If no name can be
	 * found, it throws IllegalArgumentException, which is not caught here.
	 */
	private File downloadFile(String url, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		if (url == null || filePath == null) {
			return null;
		}
		File destination = new File(filePath);
		if (destination.isDirectory()) {
			String filename = URLUtil.guessFileName(url, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename)); //NON-NLS
			}
			destination = new File(destination, filename);
		}
		// An existing file is returned without fetching and without a downloading broadcast, and
		// onHandleIntent then reports it as downloaded.
		if (!overwrite && destination.exists()) {
			return destination;
		}
		Context context = getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader"); //NON-NLS
		try {
			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in finally frees it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// If acquiring is unsupported, the download goes on without the lock.
					e.printStackTrace();
				}
			}
			sendDownloadingBroadcast(url, destination.getAbsolutePath(), sourceIntent);
			// The listener gets its own copy of the request. Keeping it in the field lets
			// onStartCommand and onDestroy cancel it mid-transfer.
			progressListener = new DownloadProgressListener(url, new Intent(sourceIntent));
			FileFetcher.fetch(url, destination, acceptHeader, unacceptableMimeTypes, progressListener);
			return destination;
		} catch (IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(url, e.getMessage(), sourceIntent);
		} finally {
			// It is released only if held, since the acquire may have failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void sendCancelledBroadcast(String url, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			// Source extras go in first so that the fields set below replace any values with the
			// same names. A request with no extras copies none.
			intent.putExtras(sourceIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, url);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * TO_PATH is the resolved file, which differs from the request's path when that path named a
	 * directory.
	 */
	private void sendDownloadedBroadcast(String url, String filePath, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This is sent before the transfer starts, so receivers learn the final file path early.
	 */
	private void sendDownloadingBroadcast(String url, String filePath, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This is also used for invalid requests, where url may be null. The message is the
	 * IOException text or a resource string.
	 */
	private void sendErrorBroadcast(String url, String message, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the running listener, so the listener sends no further
		// progress and the download ends as cancelled.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) return; // handled in onStartCommand, not a download
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp gives 0, which lets any cancel for this URL match.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String filePath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// A missing URL or path is reported as an error broadcast, not thrown.
		if (fromUri == null || filePath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File file = downloadFile(fromUri, filePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// This is checked before success, so a cancelled download is reported as cancelled even
		// when a file came back.
		if (cancelled) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}
		// A null file means downloadFile already sent an error broadcast.
		if (file != null) {
			sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String url = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				long otherTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
				// Cancel requests older than the current download are ignored
				boolean timestampOk = otherTimestamp == 0 || timestamp == 0 || otherTimestamp >= timestamp;
				// A null URL cancels unconditionally. Otherwise the URL must be non-empty, must
				// equal the current request's URL and must pass the timestamp test. For example,
				// with a current timestamp of 200, a cancel stamped 150 is ignored, while one
				// stamped 0, 200 or 250 cancels.
				if (url == null || url.length() > 0 && url.equals(fromUri) && timestampOk) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					sendCancelledBroadcast(fromUri, intent);
					// stopSelf() without an id stops the service even if requests are still
					// queued.
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Relays the fetcher's progress as broadcasts and hands the cancel flag back to the fetcher.
	 */
	final class DownloadProgressListener implements FileFetcher.ProgressCallback {

		/**
		 * This flag is separate from the service's own and is set by it on cancel or destroy.
		 */
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent intent;

		DownloadProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total or 2 MiB, whichever is larger. A 100,000,000-byte
			// total gives 5,000,000 bytes, and a 10,000,000-byte total gives 2,097,152. It is 2
			// MiB before setTotalBytes is called.
			return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PROGRESS);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					newIntent.putExtras(intent.getExtras());
				}
				newIntent.putExtra(EXTRA_FROM_URI, fromUri);
				newIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				// This stays 0 until setTotalBytes is called.
				newIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(newIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
