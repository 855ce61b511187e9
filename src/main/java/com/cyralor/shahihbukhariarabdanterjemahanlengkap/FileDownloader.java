/*
 * Fetches one URL per request into a file on the worker thread. It announces DOWNLOADING first,
 * then PROGRESS for each chunk, and ends with exactly one of DOWNLOADED, ERROR or CANCELLED. fetch
 * does the HTTP work and returns an error text, rather than throwing, for expected failures.
 * onHandleIntent turns that text, or an IOException, into the final broadcast and removes the file
 * on any failure.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads the URL in FROM_URI to TO_PATH and reports each step.
 */
public class FileDownloader extends AudioCacheWorker {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        send(reply("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.DOWNLOADING", intent));

        File file = new File(intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TO_PATH"));
        String error = null;
        // Without OVERWRITE an existing file is kept as it is and reported DOWNLOADED with no
        // network request.
        if ((intent.getBooleanExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.OVERWRITE", false))
                || (!file.exists())) {
            try {
                error = fetch(intent, file);
            } catch (IOException e) {
                error = e.toString();
            }
        }

        if (error == null) {
            send(reply("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.DOWNLOADED", intent));
        } else {
            // No partial file is left behind
            file.delete();
            // Being destroyed wins over the real error, so a stop during a failing fetch reports
            // CANCELLED. With OVERWRITE set, a failed fetch also removes the file that was there
            // before.
            if (destroyed) {
                send(reply("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.CANCELLED", intent));
            } else {
                send(reply("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.ERROR", intent)
                        .putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.ERROR_MESSAGE", error));
            }
        }
    }

    // Returns null once the whole body is in file, else what went wrong
    private String fetch(Intent intent, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.FROM_URI")).openConnection();
        try {
            String accept = intent.getStringExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. A 404 returns an error text such as HTTP 404 Not
            // Found before the file is opened.
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                return "HTTP " + code + " " + connection.getResponseMessage();
            }
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            if ((unacceptable != null) && (type != null)) {
                // Parameters are cut and the case is folded: text/html; charset=utf-8 becomes
                // text/html, so the list must hold lowercase types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    return "Unacceptable content type " + mimeType;
                }
            }

            // -1 when the server sends no length; it is passed on as it is.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing. Returning closes both streams,
                    // and the caller then deletes the file.
                    if (destroyed) {
                        return "Cancelled";
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One broadcast per read: a 20000-byte body read in full 8192-byte chunks
                    // reports 8192, 16384 and 20000, though a read may return less.
                    send(reply("com.cyralor.shahihbukhariarabdanterjemahanlengkap.FileDownloader.broadcast.PROGRESS", intent)
                            .putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.cyralor.shahihbukhariarabdanterjemahanlengkap.extra.TOTAL_BYTES", totalBytes));
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }
}
