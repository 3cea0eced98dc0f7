package com.melmetia.neweminemsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start example. Robolectric plays Android: this creates the real AudioCacheService, delivers
 * each intent of -Dintents in turn, starts each service that the app starts, delivers the
 * broadcasts, waits until the background work has ended, and prints every AudioCache broadcast.
 * mvn -q test -Dtest=AudioCacheServiceHost -Dintents="START;DOWNLOAD FROM_URI=http://localhost:8000/a.mp3;STOP"
 * Items are split by ';': an action after ...AudioCache.action., then EXTRA=value words; STOP
 * destroys the service. The tests drive the service through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceHost {

    static final String EXTRA = "com.melmetia.neweminemsongs.extra.";
    static final String BROADCAST = "com.melmetia.neweminemsongs.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Service> started = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    final AtomicInteger tasks = new AtomicInteger();
    int startId, printed;

    {
        // Each AsyncTask runs on a thread of its own, counted while it runs.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasks.incrementAndGet();
            new Thread(() -> {
                command.run();
                tasks.decrementAndGet();
            }).start();
        });
    }

    @Test
    public void run() throws Exception {
        for (String item : System.getProperty("intents", "START").split(";")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].equals("STOP"))
                stop();
            else
                send(words);
            for (Intent intent : broadcasts(printed))
                System.out.println(describe(intent));
            printed = shadowOf(app).getBroadcastIntents().size();
        }
    }

    /** Delivers one intent, such as "DOWNLOAD", "FROM_URI=http://...", and lets its work end. */
    AudioCacheService send(String... words) throws Exception {
        Intent intent = new Intent("com.melmetia.neweminemsongs.AudioCache.action." + words[0]);
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            if (pair[1].equals("true") || pair[1].equals("false"))
                intent.putExtra(EXTRA + pair[0], Boolean.parseBoolean(pair[1]));
            else
                intent.putExtra(EXTRA + pair[0], pair[1]);
        }
        if (controller == null)
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controller.get().onStartCommand(intent, 0, ++startId);
        settle();
        return controller.get();
    }

    void stop() throws Exception {
        controller.destroy();
        controller = null;
        settle();
    }

    /**
     * Starts each service that the app started, delivers the broadcasts, and waits until the
     * started services have stopped themselves and no AsyncTask runs.
     */
    void settle() throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            boolean busy = running();
            shadowOf(Looper.getMainLooper()).idle();
            boolean startedAny = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; startedAny = true) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                started.add(Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get());
            }
            if (!busy && !startedAny && !running() && shadowOf(Looper.getMainLooper()).isIdle())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("background work did not end");
    }

    private boolean running() {
        for (Service service : started)
            if (!shadowOf(service).isStoppedBySelf())
                return true;
        return tasks.get() > 0;
    }

    /** The AudioCache broadcasts sent since the given count of all broadcasts. */
    List<Intent> broadcasts(int since) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<Intent> result = new ArrayList<>();
        for (Intent intent : all.subList(since, all.size()))
            if (intent.getAction().startsWith(BROADCAST))
                result.add(intent);
        return result;
    }

    static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                line.append(' ').append(key.replace(EXTRA, "")).append('=').append(extras.get(key));
        return line.toString();
    }
}
