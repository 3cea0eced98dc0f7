package com.melmetia.neweminemsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra, in its parcel form, to the app's private
 * file FILENAME, then broadcasts SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.melmetia.neweminemsongs.extra.AUDIO_CACHE");
        // The map is marshalled here, on the main thread, where the service changes it.
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        final byte[] data = parcel.marshall();
        parcel.recycle();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "SAVED";
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    out.write(data);
                } catch (IOException | RuntimeException e) {
                    result = "ERROR";
                }
                Intent reply = new Intent("com.melmetia.neweminemsongs.AudioCacheSaver.broadcast." + result);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra("com.melmetia.neweminemsongs.extra.FILENAME", filename);
                sendBroadcast(reply);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
