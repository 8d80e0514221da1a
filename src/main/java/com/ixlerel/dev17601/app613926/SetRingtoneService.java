/*
 * Handles each request on the IntentService worker thread. It checks the track, picks the public
 * folder for the requested sound type, opens the track's bytes, copies them into that folder
 * through the MediaStore, then makes the new entry the system default for that type. The intent
 * must carry a parcelable AudioItem, and the sound type defaults to ringtone. Every failure ends
 * in a single ERROR broadcast instead of an exception, and success ends in a single RINGTONE_SET
 * broadcast. Android 10 and later store through a relative path; older versions write the file
 * directly and register it by its path.
 */
package com.ixlerel.dev17601.app613926;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (a bundled asset or a remote file) into the shared ringtone, notification or
 * alarm folder, registers it with the MediaStore and makes it the default sound of that type.
 * Reports back with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev17601.app613926.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev17601.app613926.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; also sent back with RINGTONE_SET. */
	public static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev17601.app613926.SetRingtoneService.RINGTONE_TYPE";
	/** Title of the track that was set (RINGTONE_SET). */
	public static final String EXTRA_TITLE = "com.ixlerel.dev17601.app613926.SetRingtoneService.TITLE";
	/** Why the sound could not be set (ERROR). */
	public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev17601.app613926.SetRingtoneService.ERROR_MESSAGE";

	public static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev17601.app613926.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev17601.app613926.SetRingtoneService.ERROR";

	/**
	 * Used for both the connect timeout and the read timeout of a remote track, in milliseconds,
	 * and each is applied separately.
	 */
	private static final int TIMEOUT_MS = 10000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		// A missing type means ringtone; any other value that is not one of the three types fails
		// in directoryFor and is reported as ERROR.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			// Checked first, so no asset or connection is opened for a stream that has no end to
			// copy.
			if (item.trackType.isLiveStream()) {
				throw new IllegalArgumentException("A live stream cannot be set as a sound: " + item.uri);
			}
			// Resolved before the source is opened, so an invalid type never opens an asset or a
			// connection.
			String directory = directoryFor(type);
			// The file name is the uri's last path segment, so "tracks/bell.ogg" gives "bell.ogg";
			// a uri without a path segment falls back to a fixed name.
			String fileName = Uri.parse(item.uri).getLastPathSegment();
			if (fileName == null) {
				fileName = "sound";
			}
			InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));

			// A null or empty title falls back to the file name, and RINGTONE_SET reports this
			// same value.
			String title = item.title != null && item.title.length() > 0 ? item.title : fileName;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(fileName));
			if (item.artist != null) {
				values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			}
			// Exactly one of the three flags is true, the one matching the type, and IS_MUSIC
			// keeps the entry out of music listings.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// Both branches take over the open stream and close it whether the copy succeeds or
			// fails.
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					? storeShared(in, directory, fileName, values)
					: storeFile(in, directory, fileName, values);
			// Runs only after the file and its MediaStore entry exist, so the default never points
			// at a partial copy.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent done = new Intent(BROADCAST_RINGTONE_SET);
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra(EXTRA_RINGTONE_TYPE, type);
			done.putExtra(EXTRA_TITLE, title);
			LocalBroadcastManager.getInstance(this).sendBroadcast(done);
		} catch (Exception e) {
			// I/O, a refused type or track, or no permission to write the settings
			Intent error = new Intent(BROADCAST_ERROR);
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra(EXTRA_RINGTONE_TYPE, type);
			// String.valueOf turns a null message into the text "null", so the extra is always
			// present.
			error.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		}
	}

	/**
	 * Maps a RingtoneManager type to the name of the matching public folder; any other value,
	 * TYPE_ALL included, is refused.
	 */
	private static String directoryFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/** The track's bytes: folder/uri from the assets, or the remote file over HTTP. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "sounds" and uri "bell.ogg" this opens the asset "sounds/bell.ogg"; a
			// null or empty folder opens the uri from the asset root.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (!item.isRemote()) {
			throw new IOException("Unsupported track location: " + item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// getResponseCode sends the request; any status other than 200 closes the connection and
		// fails, and on success the caller owns the returned stream.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	/**
	 * Android 10 and later: the MediaStore creates the file in the shared folder (relative path)
	 * and hands out a stream to fill; this app's earlier copy of the same file is replaced.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private Uri storeShared(InputStream in, String directory, String fileName, ContentValues values) throws IOException {
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String relativePath = directory + "/";
		// Rows with this display name in this folder are deleted before the insert, so the new row
		// takes the place of the old one.
		Cursor old = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME
				+ "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{fileName, relativePath}, null);
		// A null cursor just skips the cleanup.
		if (old != null) {
			while (old.moveToNext()) {
				resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
			}
			old.close();
		}
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		Uri uri = resolver.insert(table, values);
		boolean copied = false;
		// try-with-resources closes the source on every path, including an insert that the
		// MediaStore refused.
		try (InputStream source = in) {
			if (uri == null) {
				throw new IOException("The media store refused " + fileName);
			}
			try (OutputStream out = resolver.openOutputStream(uri)) {
				copy(source, out);
			}
			copied = true;
		} finally {
			// A failed copy removes the row it created, so no empty file is left in the shared
			// folder; a null uri has nothing to remove.
			if (!copied && uri != null) {
				resolver.delete(uri, null, null);
			}
		}
		return uri;
	}

	/** Before Android 10: the file is written to the public folder and registered by its path. */
	private Uri storeFile(InputStream in, String directory, String fileName, ContentValues values) throws IOException {
		File folder = Environment.getExternalStoragePublicDirectory(directory);
		File file = new File(folder, fileName);
		boolean copied = false;
		try (InputStream source = in) {
			// A folder that is missing and cannot be created fails before any file is opened,
			// while the source is still closed.
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Unable to create " + folder);
			}
			try (OutputStream out = new FileOutputStream(file)) {
				copy(source, out);
			}
			copied = true;
		} finally {
			// Any failure deletes the partial file, so a broken copy is never registered.
			if (!copied) {
				file.delete();
			}
		}
		// DATA carries the absolute path, which is how the MediaStore locates the file on these
		// versions.
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		// getContentUriForPath picks the internal or the external audio table according to where
		// the path lies.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// a track set before is registered again, so its old row goes first
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
		Uri uri = getContentResolver().insert(table, values);
		// If the MediaStore refuses the row, the plain file uri becomes the default instead.
		return uri != null ? uri : Uri.fromFile(file);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// storeShared passes the result of openOutputStream straight in, and a null stream from it
		// becomes an IOException here.
		if (out == null) {
			throw new IOException("No stream to write to");
		}
		// Copies in 8 KB chunks until read returns -1, writing only count bytes of each chunk
		// because reads, usually the last one, can be short.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	private static String mimeType(String fileName) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		String type = extension != null && extension.length() > 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US)) : null;
		return type != null ? type : "audio/*";
	}
}
