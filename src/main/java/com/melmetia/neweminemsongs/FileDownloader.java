/*
 * Each start command runs download on a new thread, then stops the service with that command's
 * startId. download reads its options from the intent extras, refuses to replace an existing file
 * unless OVERWRITE is set, checks the HTTP status and content type before writing anything,
 * streams the body to TO_PATH.part and renames it to TO_PATH. The outcome goes out as DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR broadcasts, all built by broadcastIntent, so each carries
 * FROM_URI.
 */
package com.melmetia.neweminemsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, off the main thread, and reports by broadcasts that
 * AudioCacheService.FileDownloaderReceiver relays. The body is written to TO_PATH.part and
 * renamed to TO_PATH once it is whole.
 */
public class FileDownloader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(intent);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    void download(Intent intent) {
        String uri = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.melmetia.neweminemsongs.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.melmetia.neweminemsongs.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.melmetia.neweminemsongs.extra.OVERWRITE", false);
        String accept = intent.getStringExtra("com.melmetia.neweminemsongs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent
                .getStringArrayListExtra("com.melmetia.neweminemsongs.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // With OVERWRITE false and the file already present, nothing is fetched and CANCELLED goes
        // out without TO_PATH.
        if (!overwrite && file.exists()) {
            broadcast("CANCELLED", uri, null, null);
            return;
        }
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any 4xx or 5xx code becomes an IOException and so
            // takes the ERROR path.
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Parameters after ";" are cut and the type is trimmed and lowercased, so "Text/HTML;
            // charset=utf-8" is matched as "text/html" against UNACCEPTABLE_MIME_TYPES.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);
            // Sent only after both checks pass and before any body byte is written.
            broadcast("DOWNLOADING", uri, toPath, null);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            // The body goes to the .part file first, so TO_PATH appears only once the body is
            // whole.
            if (!partial.renameTo(file))
                throw new IOException("Unable to move " + partial + " to " + toPath);
            // Only DOWNLOADED carries AUTOPLAY, passed through from the request.
            Intent done = broadcastIntent("DOWNLOADED", uri, toPath, null);
            done.putExtra("com.melmetia.neweminemsongs.extra.AUTOPLAY", autoplay);
            sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // The partial file is removed on any failure, a failed rename included; a file already
            // at TO_PATH is left alone.
            partial.delete();
            // Falls back to the exception's toString when it has no message, so ERROR_MESSAGE
            // always holds some text.
            broadcast("ERROR", uri, null, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs on success and failure alike; connection stays null if the URL could not be
            // opened.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * TO_PATH and ERROR_MESSAGE are added only when they are non-null.
     */
    private Intent broadcastIntent(String name, String uri, String toPath, String error) {
        Intent intent = new Intent("com.melmetia.neweminemsongs.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.neweminemsongs.extra.FROM_URI", uri);
        if (toPath != null)
            intent.putExtra("com.melmetia.neweminemsongs.extra.TO_PATH", toPath);
        if (error != null)
            intent.putExtra("com.melmetia.neweminemsongs.extra.ERROR_MESSAGE", error);
        return intent;
    }

    private void broadcast(String name, String uri, String toPath, String error) {
        sendBroadcast(broadcastIntent(name, uri, toPath, error));
    }
}
