/*
 * Runs one load per start command on a new thread: it reads the named private file whole into
 * memory, rebuilds an AudioCacheMap from those parcel bytes, and broadcasts the outcome with
 * FILENAME attached. The reply starts as ERROR and becomes LOADED only after the map is rebuilt,
 * so a failure at any earlier step leaves the error action. Each thread stops the service with its
 * own startId, so a finished load does not stop the service while a later start is still pending.
 */
package com.melmetia.neweminemsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap and broadcasts LOADED with it,
 * or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FILENAME");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent reply = new Intent("com.melmetia.neweminemsongs.AudioCacheLoader.broadcast.ERROR");
                // A missing file makes openFileInput throw FileNotFoundException, an IOException,
                // which leaves the reply as ERROR.
                try (InputStream in = openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        bytes.write(buffer, 0, n);
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                    // unmarshall leaves the data position at the end, so it is rewound to 0 before
                    // the creator reads the fields.
                    parcel.setDataPosition(0);
                    AudioCacheMap map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                    reply.setAction("com.melmetia.neweminemsongs.AudioCacheLoader.broadcast.LOADED");
                    reply.putExtra("com.melmetia.neweminemsongs.extra.AUDIO_CACHE", map);
                } catch (IOException | RuntimeException e) {
                    // the reply stays ERROR
                }
                // The category and FILENAME are added for both outcomes, so a receiver can tell
                // which file a reply concerns.
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra("com.melmetia.neweminemsongs.extra.FILENAME", filename);
                sendBroadcast(reply);
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the system does not restart the service to redeliver the
        // intent.
        return START_NOT_STICKY;
    }
}
