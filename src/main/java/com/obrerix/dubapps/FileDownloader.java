/*
 * Downloads files in an IntentService, so queued requests run one at a time on a worker thread,
 * while cancel requests are handled at once on the main thread in onStartCommand. The two threads
 * share only the synchronized set of cancelled URIs, which the worker checks before starting and
 * after each read. Data goes to a ".part" file that is renamed to the target only after the body
 * has been read in full. Each status is sent as a local broadcast that copies all of the request's
 * extras.
 */
package com.obrerix.dubapps;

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
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one URI to a file, one request at a time: DOWNLOADING when the transfer starts,
 * PROGRESS as it goes, then DOWNLOADED, CANCELLED or ERROR. Every answer carries the request's
 * extras. A response of an unacceptable MIME type is an error. A CANCEL is acted on as it
 * arrives, also for the download under way.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.obrerix.dubapps.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.obrerix.dubapps.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.obrerix.dubapps.extra.";
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence the synchronized set.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
            // Not passing the cancel on to super keeps it out of the work queue, so it takes
            // effect while an earlier download is still running.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File temp = new File(target.getPath() + ".part");
        // Catches a cancel that arrived while this request was still waiting in the queue;
        // remove() also consumes it so it cannot cancel a later request for the same URI.
        if (cancelled.remove(uri)) {
            answer("CANCELLED", request);
            return;
        }
        // An existing target counts as already downloaded unless OVERWRITE is set, and no
        // connection is made.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            answer("DOWNLOADED", request);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the part before any parameters is compared, so "audio/mpeg; charset=utf-8"
            // matches a refused "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                fail(request, getString(R.string.error_unacceptable_type, type));
                return;
            }
            // This is -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            // This reply's TO_PATH is the ".part" path, overwriting the target path copied from
            // the request's extras.
            answer("DOWNLOADING", request, temp.getPath());
            long done = 0, reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    // Checked only after a read returns data, so a cancel takes effect at the next
                    // buffer; the stream is closed before the partial file is deleted.
                    if (cancelled.remove(uri)) {
                        out.close();
                        temp.delete();
                        answer("CANCELLED", request);
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // With 8192-byte reads, progress is reported after every 8 reads, at 65536
                    // bytes, then 131072, and so on.
                    if (done - reported >= PROGRESS_STEP) {
                        progress(request, done, total);
                        reported = done;
                    }
                }
            }
            // A final report ensures listeners see the exact byte count even when the last step
            // was under 64 KiB.
            progress(request, done, total);
            // The target appears only once complete; a failed rename goes through the IOException
            // path, which deletes the partial file and sends ERROR.
            if (!temp.renameTo(target))
                throw new IOException("Cannot write " + target);
            answer("DOWNLOADED", request);
        } catch (IOException e) {
            temp.delete();
            fail(request, e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = reply("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(intent);
    }

    private void fail(Intent request, String message) {
        send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void answer(String what, Intent request) {
        send(reply(what, request));
    }

    private void answer(String what, Intent request, String toPath) {
        send(reply(what, request).putExtra(EXTRA + "TO_PATH", toPath));
    }

    private static Intent reply(String what, Intent request) {
        Intent intent = new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets a receiver match each answer to its request by
        // FROM_URI or TO_PATH; extras put after this call override the copied ones.
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
