package com.Valroro.lasthits;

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
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into the file TO_PATH. Every answer (DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED) carries the request's extras, so the receiver can tell which
 * cache file the download belongs to.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_ACTION_PREFIX = "com.Valroro.lasthits.FileDownloader.broadcast.";

    /**
     * Progress is reported at most this often while the bytes come in, and once at the end.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Set when the service is stopped while a download runs.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private Intent answer(String result, Intent request) {
        Intent broadcast = new Intent(BROADCAST_ACTION_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private Intent progress(Intent request, long progressBytes, long totalBytes) {
        return answer("PROGRESS", request)
                .putExtra("com.Valroro.lasthits.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.Valroro.lasthits.extra.TOTAL_BYTES", totalBytes);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra("com.Valroro.lasthits.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection =
                    new URL(intent.getStringExtra("com.Valroro.lasthits.extra.FROM_URI")).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("not an HTTP(S) address: " + urlConnection.getURL());
            }
            connection = (HttpURLConnection) urlConnection;
            String accept = intent.getStringExtra("com.Valroro.lasthits.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            // the mime type without its parameters, e.g. "text/html; charset=utf-8" gives "text/html"
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.Valroro.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("unacceptable content type " + contentType);
            }

            broadcastManager.sendBroadcast(answer("DOWNLOADING", intent));
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast(progress(intent, progressBytes, totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (stopped) {
                file.delete();
                broadcastManager.sendBroadcast(answer("CANCELLED", intent));
            } else {
                broadcastManager.sendBroadcast(progress(intent, progressBytes, totalBytes));
                broadcastManager.sendBroadcast(answer("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            file.delete();
            broadcastManager.sendBroadcast(answer("ERROR", intent)
                    .putExtra("com.Valroro.lasthits.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
