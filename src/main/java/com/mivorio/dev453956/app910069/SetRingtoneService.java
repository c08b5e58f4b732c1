/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * extras and calls setRingtone, which picks the public folder for the type and makes a safe file
 * name. It then opens the source through open, writes a copy and its media store entry, and makes
 * that entry the default. Any exception on this path is caught in onHandleIntent and turned into
 * the ERROR broadcast, so the caller always gets exactly one reply.
 */
package com.mivorio.dev453956.app910069;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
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
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm. Started with the extras
 * AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder, for asset tracks) and
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM: 1, 2 or 4).
 * The track is copied to the matching public folder of external storage (from Android 10 on,
 * through the media store), entered in the media store and made the default of that type.
 * Reports a local broadcast RINGTONE_SET, or ERROR with extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and broadcast action starts with this prefix, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev453956.app910069.SetRingtoneService.";
    /**
     * Used for both the connect timeout and the read timeout of web downloads, 30 seconds each.
     */
    private static final int TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setRingtone(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (Exception e) {
            result = new Intent(PREFIX + "ERROR");
            // Falls back to toString so the message extra is never null, even for exceptions
            // created without a message.
            result.putExtra("com.mivorio.dev453956.app910069.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // A receiver's filter must list CATEGORY_DEFAULT to match, because every category of an
        // intent must appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IOException("No track");
        }
        String directory;
        // Only the three single types are accepted: a combined value such as
        // RingtoneManager.TYPE_ALL (7) fails here before any I/O.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IOException("Invalid type: " + type);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "Bell (2).ogg" becomes "Bell__2_.ogg".
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() == 0) {
            name = "sound";
        }
        // The source is opened before anything is written, so a missing or unreachable track fails
        // without leaving a file or media store entry.
        InputStream in = open(item, folder);
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        // A name with no extension yields an empty extension and a null MIME type, which falls
        // back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, the one matching the type, and the copy is not
        // flagged as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri ringtoneUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file in the public folder (it may not be
            // named in _data), and the track is written through the new entry.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            ringtoneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (ringtoneUri == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }
            // copy closes both streams, including the media store output stream.
            copy(in, resolver.openOutputStream(ringtoneUri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The folder is created only when it is missing, and an mkdirs failure stops the
            // request.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, name);
            // A file already in the folder under the same name is overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The media store table is chosen from the file's path, so the entry goes to the table
            // that matches where the file lives.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy set earlier under the same name is replaced.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            ringtoneUri = resolver.insert(table, values);
            if (ringtoneUri == null) {
                throw new IOException("Unable to add " + file + " to the media store");
            }
        }
        // Takes effect only after the copy and the entry both succeeded, so a failure leaves the
        // old default in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
    }

    /** Opens the track: an asset of the playlist folder, a web url, a content uri or a file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder: folder "bells" and uri "a.mp3" open
            // "bells/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.uri : item.uri);
        }
        Uri uri = Uri.parse(item.uri);
        String scheme = uri.getScheme();
        // The scheme check ignores case, and getInputStream throws for an error response, which
        // becomes the ERROR broadcast.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return getContentResolver().openInputStream(uri);
        }
        // A file uri is read from its path; any other or missing scheme treats the whole string as
        // a file path, as in "/sdcard/x.mp3".
        return new FileInputStream("file".equalsIgnoreCase(scheme) ? uri.getPath() : item.uri);
    }

    /**
     * Takes ownership of both streams: they are closed in the finally block whether or not copying
     * succeeds.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
