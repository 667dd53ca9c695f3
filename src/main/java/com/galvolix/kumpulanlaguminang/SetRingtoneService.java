package com.galvolix.kumpulanlaguminang;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * shared folder for that kind of sound, enters the copy in the media store and sets it as the
 * default. Answers with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.galvolix.kumpulanlaguminang.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * The name labels the worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The type is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. Any failure is
     * broadcast as ERROR with a message naming the track, the kind of sound and the cause.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        Intent result;
        try {
            final Uri uri = addSound(item, folder, directoryName(type), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, "Unable to set " + (item != null ? item.title : "the track")
                    + " as " + soundName(type) + ": " + e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The shared folder (under external storage) for sounds of the type.
     *
     * @throws IllegalArgumentException for a type other than 1, 2 or 4
     */
    private static String directoryName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("unknown sound type " + type);
        }
    }

    /**
     * The name of the kind of sound, as the screen names it.
     */
    private String soundName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return "sound " + type;
        }
    }

    /**
     * Copies the track under its own file name into the shared folder and enters the copy in the
     * media store as a sound of the type; returns its content uri. An earlier copy of the same
     * name is removed first. Before Android 10 the file is written and then entered by its path;
     * from Android 10 the media store makes the entry and the file, held pending while the track
     * is written into it.
     *
     * @throws IOException when the track cannot be read or the copy not written or entered
     */
    private Uri addSound(final AudioItem item, final String folder, final String directory, final int type)
            throws IOException {
        final String name = new File(item.uri).getName();
        final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri uri;
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : new FileInputStream(item.uri)) {
            try (Cursor earlier = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
                    MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getAbsolutePath() }, null)) {
                while (earlier != null && earlier.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = insert(resolver, table, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                writeFile(in, file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(resolver, table, values);
            }
        }
        return uri;
    }

    /**
     * @throws IOException when the media store takes no row
     */
    private static Uri insert(final ContentResolver resolver, final Uri table, final ContentValues values)
            throws IOException {
        final Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("the media store did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    /**
     * Writes the stream into the file, creating its folder when missing.
     */
    private static void writeFile(final InputStream in, final File file) throws IOException {
        final File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
