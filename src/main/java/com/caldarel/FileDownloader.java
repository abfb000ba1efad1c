/*
 * Handles one download per start intent on the IntentService worker. It opens the connection,
 * checks the status code and MIME type, streams the body to the target file in 8 KiB chunks, and
 * broadcasts each stage locally. Every broadcast is built by answer, which copies the start
 * intent's extras, so a receiver can match it to its request. The finally block releases the
 * connection on every path, including the early error returns.
 */
package com.caldarel;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S), with the ACCEPT_HEADER as its Accept header, into the file
 * TO_PATH. It answers DOWNLOADING, PROGRESS (PROGRESS_BYTES and TOTAL_BYTES, at most twice a
 * second and once at the end), DOWNLOADED, or ERROR with an ERROR_MESSAGE for an HTTP error, a MIME
 * type in UNACCEPTABLE_MIME_TYPES or a failed transfer. Each answer carries the extras of its
 * start intent.
 */
public class FileDownloader extends IntentService {

    /**
     * Minimum gap between PROGRESS broadcasts during the copy.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent answer(String action, Intent startIntent) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(startIntent);
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void sendProgress(Intent startIntent, long progress, long total) {
        send(answer("com.caldarel.FileDownloader.broadcast.PROGRESS", startIntent)
                .putExtra("com.caldarel.extra.PROGRESS_BYTES", progress)
                .putExtra("com.caldarel.extra.TOTAL_BYTES", total));
    }

    private void sendError(Intent startIntent, String message) {
        send(answer("com.caldarel.FileDownloader.broadcast.ERROR", startIntent)
                .putExtra("com.caldarel.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra("com.caldarel.extra.FROM_URI");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.caldarel.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Only 200 counts as success, so 404 or any other
            // code ends with an HTTP error answer before any file is opened.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            // Parameters and case are stripped: "Audio/MPEG; charset=x" becomes "audio/mpeg".
            // Entries in the refused list must be lowercase to match. A missing header gives an
            // empty string.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.caldarel.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
                sendError(intent, "Unacceptable MIME type " + mimeType + ": " + fromUri);
                return;
            }
            send(answer("com.caldarel.FileDownloader.broadcast.DOWNLOADING", intent));
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting at zero makes the first chunk report progress at once, because
            // elapsedRealtime counts from boot.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra("com.caldarel.extra.TO_PATH"))) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    progress += read;
                    long now = SystemClock.elapsedRealtime();
                    // Example: with a chunk every 100 ms, progress goes out for the first chunk
                    // and then for about every fifth.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        sendProgress(intent, progress, total);
                        lastProgressTime = now;
                    }
                }
            }
            // Sent after both streams are closed, so the last PROGRESS always carries the full
            // count. For a 5000-byte body it reports 5000, even if the loop's last report came
            // earlier.
            sendProgress(intent, progress, total);
            send(answer("com.caldarel.FileDownloader.broadcast.DOWNLOADED", intent));
        } catch (IOException e) {
            e.printStackTrace();
            sendError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
