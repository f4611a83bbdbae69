/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent checks the item
 * and rejects live streams, remote files and unmounted external storage, each with its own ERROR
 * message. Otherwise addSound creates the media store entry and writes the audio through copy, and
 * the returned uri becomes the default for the requested type. Every path ends in exactly one
 * broadcast, sent through LocalBroadcastManager so it stays inside the app, and any IOException
 * along the way becomes an ERROR broadcast.
 */
package com.galbenia.app884013;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: adds its audio (an
 * asset from the playlist's folder, or a local file) to the media store as that kind of sound,
 * in the shared folder for that kind, and sets it as the default. It answers with a
 * RINGTONE_SET broadcast, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * This prefix is part of the extra and action names, so senders and receivers must use the
	 * same full strings.
	 */
	private static final String PREFIX = "com.galbenia.app884013.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is treated like one without an item.
		AudioItem item = (intent != null ? (AudioItem)intent.getParcelableExtra(PREFIX + "AUDIO_ITEM") : null);

		if (item == null) {
			broadcastError(getString(R.string.error_could_not_get_selected_item), null);

			return;
		}

		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type defaults to a ringtone, and any type other than alarm or notification is
		// also named and filed as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: (type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone));

		// The first failing check decides the message.
		if (item.type.isLiveStream()) {
			broadcastError(getString(R.string.unable_to_set_live_stream, typeName), item);
		} else if (item.isRemote()) {
			broadcastError(getString(R.string.unable_to_set_remote_file, typeName), item);
		} else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			broadcastError(getString(R.string.unable_to_set_no_external_storage, typeName), item);
		} else {
			try {
				Uri uri = addSound(item, folder, type);

				// The default is set only after addSound returned a uri with the audio written, so
				// a failed copy leaves the old default in place.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

				Intent result = new Intent(PREFIX + "RINGTONE_SET");

				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(PREFIX + "AUDIO_ITEM", item);
				result.putExtra(PREFIX + "RINGTONE_TYPE", type);
				LocalBroadcastManager.getInstance(this).sendBroadcast(result);
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(getString(R.string.unable_to_set_sound, typeName, e.getMessage()), item);
			}
		}
	}

	/**
	 * Adds the sound to the media store in the shared folder for its kind and copies the audio
	 * into it. Before Android 10 the file is written to that folder first and then added.
	 */
	private Uri addSound(AudioItem item, String folder, int type) throws IOException {
		// For example, TYPE_NOTIFICATION picks Environment.DIRECTORY_NOTIFICATIONS, and every type
		// that is neither an alarm nor a notification ends in DIRECTORY_RINGTONES.
		String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
						: Environment.DIRECTORY_RINGTONES));
		// Only the last path segment is kept, so an item uri "tracks/hill.mp3" gives the file name
		// "hill.mp3".
		String name = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		File target = null;

		values.put(MediaStore.MediaColumns.TITLE, (item.title != null ? item.title : name));
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// Exactly one of these three flags is true for each of the three RingtoneManager types.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// From Android 10 the media store places the file under RELATIVE_PATH itself and the audio
		// is written through the returned uri; on earlier versions the file is written first and
		// the DATA column points at it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			target = new File(Environment.getExternalStoragePublicDirectory(directory), name);

			// mkdirs returns false on failure, so the folder is first checked for already
			// existing, which is not an error.
			if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
				throw new IOException("Unable to create " + target.getParent());
			}

			// copy closes this file stream itself, even when reading the audio fails.
			copy(item, folder, new FileOutputStream(target));
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
		}

		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

		// insert returns null when the provider rejects the row, and this counts as a failure
		// before any default is set.
		if (uri == null) {
			throw new IOException("The media store did not take " + name);
		}

		// target is null only on Android 10 and later, where nothing has been written yet.
		if (target == null) {
			OutputStream out = getContentResolver().openOutputStream(uri);

			if (out == null) {
				throw new IOException("Unable to write " + uri);
			}

			copy(item, folder, out);
		}

		return uri;
	}

	/**
	 * Copies the item's audio into out in 8192-byte chunks, and always closes out, and the input
	 * stream too once it is open.
	 */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		try {
			InputStream in = (item.isAsset() ? getAssets().open(folder != null && folder.length() > 0
					? folder + "/" + item.uri : item.uri) : new FileInputStream(Uri.parse(item.uri).getPath()));

			try {
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The item is attached when it is known, and the message extra's name does not use PREFIX.
	 */
	private void broadcastError(String message, AudioItem item) {
		Intent result = new Intent(PREFIX + "ERROR");

		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.galbenia.app884013.extra.ERROR_MESSAGE", message);

		if (item != null) {
			result.putExtra(PREFIX + "AUDIO_ITEM", item);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
