/*
 * Requests go through IntentService's queue and run one after another on its worker thread, while
 * CANCEL is also caught earlier on the main thread in onStartCommand. The shared cancelledUris set
 * links the two threads: onStartCommand adds to it, and the download loop polls it between reads.
 * The CANCEL intent removes its uri only when its own turn in the queue comes. A download checks
 * its inputs, an existing file, cancellation, the HTTP status and the MIME type before writing a
 * byte. Every outcome leaves as a local broadcast built by newBroadcast.
 */
package com.galvolix.kumpulanlaguminang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temporary file that
 * becomes TO_PATH only once complete. Its broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) carry the request's extras. A CANCEL for a uri stops its running or queued
 * download and leaves no file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.kumpulanlaguminang.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.example.kumpulanlaguminang.FileDownloader.broadcast.";

    /**
     * Only PROGRESS_BYTES, TOTAL_BYTES and ERROR_MESSAGE are written here; the other extras are
     * read from the request and come back on every event because each broadcast copies the
     * request's extras.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.example.kumpulanlaguminang.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.kumpulanlaguminang.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.example.kumpulanlaguminang.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.example.kumpulanlaguminang.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.kumpulanlaguminang.extra.PROGRESS_BYTES";
    private static final String EXTRA_TO_PATH = "com.example.kumpulanlaguminang.extra.TO_PATH";
    private static final String EXTRA_TOTAL_BYTES = "com.example.kumpulanlaguminang.extra.TOTAL_BYTES";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.kumpulanlaguminang.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * PROGRESS is broadcast each time this many more bytes have arrived.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Uris whose downloads are to stop. Added on the main thread by onStartCommand, read by the
     * download loop, and removed when the CANCEL itself is handled after them.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set in onCreate, before any intent is handled; every event is a local broadcast, seen only
     * by receivers in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {

        super("FileDownloader");
    }

    /**
     * The temporary file a download of path is written to.
     */
    static String getTempPath(final String path) {

        // For "/cache/song.mp3" this is "/cache/song.mp3.tmp"; the real path appears only through
        // the rename at the end, so it never names a half-written file.
        return path + ".tmp";
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is marked here, on the main thread, because onHandleIntent sees it only after the
     * download it is meant to stop. It is still queued, so its start id is stopped in turn.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            final String uri = intent.getStringExtra(EXTRA_FROM_URI);

            if (uri != null) {

                cancelledUris.add(uri);
            }
        }

        // The CANCEL is queued like any request, so a download of the same uri sent after it waits
        // behind it and runs normally once its mark is removed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // IntentService can hand over a null intent; there is nothing to do then.
        if (intent == null) {

            return;
        }

        if (ACTION_CANCEL.equals(intent.getAction())) {

            // Every download queued before this CANCEL has seen it by now.
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);

            if (uri != null) {

                cancelledUris.remove(uri);
            }

        } else {

            download(intent);
        }
    }

    /**
     * Without OVERWRITE an existing file counts as downloaded and nothing is fetched.
     */
    private void download(final Intent request) {

        final String fromUri = request.getStringExtra(EXTRA_FROM_URI);

        final String toPath = request.getStringExtra(EXTRA_TO_PATH);

        // Missing or empty uri or path ends in ERROR before anything is touched on disk or the
        // network.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {

            broadcastError(request, "Nothing to download");

            return;
        }

        final File file = new File(toPath);

        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {

            broadcast("DOWNLOADED", request);

            return;
        }

        // A queued download whose uri was cancelled before it began ends here, without opening a
        // connection.
        if (cancelledUris.contains(fromUri)) {

            broadcast("CANCELLED", request);

            return;
        }

        // DOWNLOADING goes out before connecting, so a failure to connect is followed by ERROR
        // rather than preceded by nothing.
        broadcast("DOWNLOADING", request);

        final File temp = new File(getTempPath(toPath));

        HttpURLConnection connection = null;

        try {

            // A uri whose connection is not HTTP fails this cast; the ClassCastException is caught
            // below and reported as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();

            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);

            if (accept != null && accept.length() > 0) {

                connection.setRequestProperty("Accept", accept);
            }

            final int code = connection.getResponseCode();

            // Any status outside 2xx is an error, e.g. "Download failed (HTTP 404 Not Found): "
            // followed by the uri.
            if (code < 200 || code > 299) {

                broadcastError(request, "Download failed (HTTP " + code
                        + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : "")
                        + "): " + fromUri);

                return;
            }

            final String contentType = connection.getContentType();

            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            if (contentType != null && unacceptable != null) {

                // Parameters are cut off and case is dropped: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg" before the list is compared.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);

                for (final String type : unacceptable) {

                    if (mimeType.equalsIgnoreCase(type)) {

                        broadcastError(request, "Not an audio file (" + mimeType + "): " + fromUri);

                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown; the clamp makes TOTAL_BYTES 0
            // in that case.
            final long totalBytes = Math.max(connection.getContentLength(), 0);

            final File folder = temp.getParentFile();

            if (folder != null && !folder.exists()) {

                // Should mkdirs fail, opening the temp file below throws an IOException, which
                // ends in ERROR.
                folder.mkdirs();
            }

            boolean cancelled = false;

            // Both streams are closed when this block ends, before the temp file is deleted or
            // renamed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {

                final byte[] buffer = new byte[8192];

                long progressBytes = 0;

                int count;

                while ((count = in.read(buffer)) != -1) {

                    // Checked before each write, so a cancel stops the download within one buffer
                    // of 8192 bytes.
                    if (cancelledUris.contains(fromUri)) {

                        cancelled = true;

                        break;
                    }

                    out.write(buffer, 0, count);

                    // Sent when a read crosses a 64 KiB boundary: with 61440 bytes so far and 8192
                    // more, 69632/65536 is 1 but 61440/65536 is 0, so PROGRESS reports 69632; a
                    // read spanning two boundaries sends one event.
                    if ((progressBytes + count) / PROGRESS_STEP != progressBytes / PROGRESS_STEP) {

                        final Intent progress = newBroadcast("PROGRESS", request);

                        progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes + count);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                        broadcaster.sendBroadcast(progress);
                    }

                    progressBytes += count;
                }
            }

            if (cancelled) {

                // Only the temp file is removed; an older file at TO_PATH is left as it was.
                temp.delete();

                broadcast("CANCELLED", request);

                return;
            }

            // With OVERWRITE the old file is deleted only here, after the new copy is complete, so
            // a failed or cancelled download leaves it in place.
            if ((file.exists() && !file.delete()) || !temp.renameTo(file)) {

                temp.delete();

                broadcastError(request, "Unable to write " + toPath);

                return;
            }

            broadcast("DOWNLOADED", request);

        } catch (final IOException | ClassCastException e) {

            // Any IOException, from connecting through reading, drops the partial temp file; the
            // message carries the exception's text.
            temp.delete();

            broadcastError(request, "Download failed (" + e + "): " + fromUri);

        } finally {

            // Runs on every return path above, including the early ERROR returns after the
            // response code.
            if (connection != null) {

                connection.disconnect();
            }
        }
    }

    /**
     * The event carries every extra of the request.
     */
    private Intent newBroadcast(final String event, final Intent request) {

        final Intent intent = new Intent(BROADCAST_PREFIX + event);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell requests apart by the copied FROM_URI and TO_PATH; extras put after this
        // call, such as the progress counts, override keys of the same name.
        intent.putExtras(request);

        return intent;
    }

    private void broadcast(final String event, final Intent request) {

        broadcaster.sendBroadcast(newBroadcast(event, request));
    }

    private void broadcastError(final Intent request, final String errorMessage) {

        final Intent intent = newBroadcast("ERROR", request);

        // The message is plain text built in download, such as the HTTP status or the unaccepted
        // MIME type.
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcaster.sendBroadcast(intent);
    }
}
