/*
 * Keeps an in-memory map of audio entries keyed by URI inside a service and runs the slow work in
 * other services. Downloads go to FileDownloader, saving to AudioCacheSaver, loading to
 * AudioCacheLoader, and deletion to a FileDeleter callback. Three inner receivers, registered in
 * onCreate, turn those components' broadcasts into changes in the map and re-broadcast them under
 * this service's own AudioCache actions. The saving and loading flags, their file names and
 * pendingFileName are shared by saveCache, loadCache and the receivers, so a load asked for during
 * a save waits until that save ends. A finished load replaces the whole map, and onDestroy writes
 * it back to the file it came from.
 */
package com.melmetia.neweminemsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every AudioCacheStore call is forwarded to the cache field, with a fixed fallback once cache is
 * null, which onDestroy causes.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * The map exists from construction, so store calls made before onCreate already reach a real
     * map; onCreate only replaces it when it is null or EMPTY_CACHE.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    /**
     * A single outside listener that gets each status change after the STATUS_CHANGE broadcast for
     * it has been sent; setListener replaces any earlier one.
     */
    private AudioCacheStore.CacheListener listener;
    /**
     * Each receiver field is null until onCreate registers it and again after onDestroy
     * unregisters it, which keeps each receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;

    // pendingFileName: cache file to load once the running save has finished
    String loadedFileName = "", pendingFileName = "";
    /**
     * Replaced by the map parcelled back from the loader when a load completes, and set to null in
     * onDestroy, which is why the methods below check it for null.
     */
    AudioCacheStore cache;
    /**
     * Each flag is set when its worker service is started and cleared when the matching receiver
     * sees SAVED, CANCELLED or ERROR for the same file name; while saving is true, loadCache
     * defers its load.
     */
    private boolean loading, saving;
    /**
     * These names let saveCache and loadCache drop a repeat request for a file already in
     * progress, and let the receivers ignore broadcasts about any other file.
     */
    private String loadingFileName, savingFileName;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind rather than onBind when clients bind again
        // later.
        return true;
    }

    @Override
    public CacheItem getItem(String uri) {
        // With no map, a lookup gives CacheItem.empty() and not null.
        if (cache != null)
            return cache.getItem(uri);
        else
            return CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // The empty string is the fallback directory once the map is gone.
        if (cache != null)
            return cache.getCacheDirectory();
        else
            return "";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }


    @Override
    public void setProgress(final String uri, final int progress) {
        // Each setter is dropped without any sign when the map is null.
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    @Override
    public void setStatusWithProgress(final String uri, final int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setStatusWithProgress(uri, progress, status);
    }

    @Override
    public void setStatus(final String uri, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public void setPath(final String uri, final String path) {
        if (cache != null)
            cache.setPath(uri, path);
    }

    @Override
    public void setDownloaded(final String uri, final boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(uri, downloaded);
    }

    /**
     * Returns true when the file is already on disk or a download service has been started.
     * Returns false for a missing map, a null or empty uri, or no network. With overwrite false
     * and a cached entry whose file exists, the status becomes READY, ALREADY_IN_CACHE is
     * broadcast and the network is never checked. If that file has gone from disk, the code falls
     * through to a new download.
     */
    public boolean startDownload(final String uri, boolean overwrite, final boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        // The cache is checked before the network, so files that are already stored can be
        // reported while offline.
        if (!overwrite && cache.isCached(uri)) {
            String toPath = cache.getFilePath(uri);
            if (new File(toPath).exists()) {
                cache.setStatus(uri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melmetia.neweminemsongs.extra.FROM_URI", uri);
                intent.putExtra("com.melmetia.neweminemsongs.extra.TO_PATH", toPath);
                intent.putExtra("com.melmetia.neweminemsongs.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        if (!NetworkChecker.isConnected())
            return false;

        // The entry is marked QUEUED before the downloader service is started; the downloader's
        // later DOWNLOADING broadcast moves it on.
        cache.setStatus(uri, CacheItem.Status.QUEUED);

        // The cache directory is created first so the downloader has a folder to write into.
        File cacheDir = new File(cache.getCacheDirectory());
        if (!cacheDir.exists())
            cacheDir.mkdirs();

        // A fresh path is stored in the map, and TO_PATH below is read back from the map with
        // getFilePath rather than passed from toPath.
        String toPath = cache.generatePath(uri);
        cache.setPath(uri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.melmetia.neweminemsongs.extra.FROM_URI", uri);
        intent.putExtra("com.melmetia.neweminemsongs.extra.TO_PATH", cache.getFilePath(uri));
        intent.putExtra("com.melmetia.neweminemsongs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.melmetia.neweminemsongs.extra.AUTOPLAY", autoplay);
        // The downloader is always told OVERWRITE false; the overwrite argument here only decides
        // whether the cached-file shortcut above is skipped.
        intent.putExtra("com.melmetia.neweminemsongs.extra.OVERWRITE", false);
        ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html");
        intent.putStringArrayListExtra("com.melmetia.neweminemsongs.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        startService(intent);

        return true;
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE, used for saver and loader errors
     * and for downloader errors that arrive without a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.neweminemsongs.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so a receiver can turn it back with
     * CacheItem.Status.valueOf. Only the map listeners set in onCreate and after a load call this.
     */
    void broadcastStatusChange(final String uri, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.neweminemsongs.extra.STATUS", status.name());
        intent.putExtra("com.melmetia.neweminemsongs.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public boolean contains(final String uri) {
        return cache != null && cache.contains(uri);
    }

    @Override
    public boolean isCached(final String uri) {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public CacheItem.Status getStatus(final String uri) {
        if (cache != null)
            return cache.getStatus(uri);
        else
            return CacheItem.Status.NONE;
    }

    @Override
    public String getFilePath(final String uri) {
        if (cache != null)
            return cache.getFilePath(uri);
        else
            return "";
    }

    @Override
    public String getPartialPath(final String uri) {
        if (cache != null)
            return cache.getPartialPath(uri);
        else
            return "";
    }

    @Override
    public String generatePath(String uri) {
        if (cache != null)
            return cache.generatePath(uri);
        else
            return "";
    }

    /**
     * Ignores empty names and a second request for the file already being saved. A save for a
     * different name starts at once and takes over savingFileName. For example, save "a" and then
     * save "b" leaves savingFileName at "b", so a later SAVED for "a" is ignored by the saver
     * receiver.
     */
    void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (filename.equals(savingFileName))
                return;
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            // The map goes into the intent as an AudioCacheMap extra, so the cast throws if cache
            // is any other AudioCacheStore.
            intent.putExtra("com.melmetia.neweminemsongs.extra.AUDIO_CACHE",
                    (AudioCacheMap) cache);
            intent.putExtra("com.melmetia.neweminemsongs.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Ignores empty names and a repeat load of the file already loading. During a save only the
     * latest request is kept in pendingFileName, so loading "x" and then "y" during one save loads
     * only "y".
     */
    void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (filename.equals(loadingFileName))
                return;
            // A load asked for during a save waits for it; the saver receiver starts it.
            if (saving) {
                pendingFileName = filename;
                return;
            }
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra("com.melmetia.neweminemsongs.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            // Covers a pending load started directly: if "x" was pending and loadCache("x") now
            // runs, the pending slot is emptied so the saver receiver will not start it again.
            if (filename.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Returns false when there is no map, the uri is empty, the device is offline or the entry is
     * not cached. Otherwise it returns true at once, before the deletion result is known; that
     * result arrives later as a DELETED or ERROR broadcast.
     */
    public boolean deleteCachedFile(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !NetworkChecker.isConnected() || !cache.isCached(uri))
            return false;
        final String path = cache.getFilePath(uri);
        // a cached item without a path still counts as handled
        if (path == null || path.length() <= 0)
            return true;
        // If the file exists, deletion goes to FileDeleter with the path, and its callback updates
        // the entry. If the file is already gone, the entry is reset directly and no DELETED
        // broadcast is sent.
        if (new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean result) {
                    if (result) {
                        // On success the entry stays in the map but is marked not downloaded and
                        // READY, so a later startDownload for it goes to the network.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.melmetia.neweminemsongs.extra.FROM_URI", uri);
                        intent.putExtra("com.melmetia.neweminemsongs.extra.TO_PATH", path);
                        sendBroadcast(intent);
                    } else {
                        // The message comes from the unable_to_delete_file resource, filled in
                        // with the path, and the uri goes in FILE as in downloader errors.
                        String message = getString(R.string.unable_to_delete_file, path);
                        Intent intent = new Intent();
                        intent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.melmetia.neweminemsongs.extra.ERROR_MESSAGE", message);
                        intent.putExtra("com.melmetia.neweminemsongs.extra.FILE", uri);
                        sendBroadcast(intent);
                    }
                }
            }).execute(path);
        } else {
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * From API 33, RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to these
     * receivers; older versions have no such flag and use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, intentFilter);
    }

    /**
     * Shared by the saver and loader receivers; FILENAME carries the cache file name, not a song
     * uri.
     */
    void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.neweminemsongs.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // NetworkChecker gets its context before startDownload or deleteCachedFile can call
        // isConnected.
        NetworkChecker.setContext(this);
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }

        // Each status change from the map is broadcast first and then passed to the outside
        // listener. A loaded map comes back without this listener, so the loader receiver attaches
        // an identical one.
        cache.setListener(new AudioCacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status status) {
                broadcastStatusChange(uri, status);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // All four downloader actions share one filter. CATEGORY_DEFAULT matches the category the
        // senders add.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.melmetia.neweminemsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melmetia.neweminemsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melmetia.neweminemsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melmetia.neweminemsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melmetia.neweminemsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.melmetia.neweminemsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melmetia.neweminemsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Registering the receiver also resets the save state, so a newly created service
                // starts with no save in progress.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.melmetia.neweminemsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.melmetia.neweminemsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melmetia.neweminemsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                // As with saving, a new loader receiver starts the service with no load in
                // progress.
                loading = false;
                loadingFileName = "";
            }
        }

    }

    /**
     * Receivers are unregistered first, so no replies from the final save or from running loads
     * and downloads are handled by this instance.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here also keeps the final saveCache below from being skipped
            // as a repeat of a running save.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // This must run before cache is set to null, because saveCache does nothing without a map.
        // The intent already holds the map when cache is cleared.
        saveCache(loadedFileName);

        if (cache != null) {
            // The listener is taken off the map so the dropped map can no longer send broadcasts
            // through this service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Work is chosen by the intent's action. Actions that match none of the branches do
        // nothing, and the service still returns START_NOT_STICKY.
        final String action = intent.getAction();

        if (action.equals("com.melmetia.neweminemsongs.AudioCache.action.START")) {
            // only starts the service
        } else if (action.equals("com.melmetia.neweminemsongs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.melmetia.neweminemsongs_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.melmetia.neweminemsongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.melmetia.neweminemsongs_cache.dat";
            loadCache(fileName);
        } else if (action.equals("com.melmetia.neweminemsongs.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.melmetia.neweminemsongs.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melmetia.neweminemsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melmetia.neweminemsongs.extra.AUTOPLAY", false);
            // The boolean result is dropped. Failures reach clients only through the broadcasts
            // that startDownload and the downloader send.
            startDownload(uri, overwrite, autoplay);
        } else if (action.equals("com.melmetia.neweminemsongs.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: if Android kills the service, it is not restarted unless new start
        // intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Any end of the current save (saved, cancelled or error) clears the save state and then
     * starts the deferred load. Broadcasts for a file other than savingFileName change nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.melmetia.neweminemsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.melmetia.neweminemsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    Intent newintent = new Intent();
                    // The saver's result is re-sent under this service's own action, so clients
                    // only need to listen to AudioCache broadcasts.
                    newintent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.SAVED");
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);
                    newintent.putExtra("com.melmetia.neweminemsongs.extra.FILENAME", filename);
                    sendBroadcast(newintent);
                    // saving must be cleared before the loadCache call below, or loadCache would
                    // see a save still running and defer the same file again.
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.melmetia.neweminemsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.melmetia.neweminemsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.melmetia.neweminemsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.melmetia.neweminemsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED broadcast for the file being loaded swaps in the map it carries. CANCELLED and
     * ERROR only broadcast and clear the load state, so the current map stays.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.melmetia.neweminemsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.melmetia.neweminemsongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // Recording the loaded name makes onDestroy save the map back to this same
                    // file.
                    loadedFileName = filename;
                    // The parcelled map becomes the live cache object, and the earlier map is
                    // dropped with its listener.
                    cache = (AudioCacheMap) intent
                            .getParcelableExtra("com.melmetia.neweminemsongs.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    cache.setListener(new AudioCacheStore.CacheListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.Status status) {
                            broadcastStatusChange(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    Intent newintent = new Intent();
                    newintent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.LOADED");
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);
                    newintent.putExtra("com.melmetia.neweminemsongs.extra.FILENAME", filename);
                    sendBroadcast(newintent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.melmetia.neweminemsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.melmetia.neweminemsongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.melmetia.neweminemsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent
                        .getStringExtra("com.melmetia.neweminemsongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Downloader broadcasts for uris the map does not contain are ignored. DOWNLOADING and
     * DOWNLOADED are re-broadcast under AudioCache actions with the uri and path. CANCELLED only
     * sets the status. ERROR sets the status and then sends one of two error broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This test stands apart from the else-if chain below, but the actions are distinct,
            // so only one branch runs for a broadcast.
            if ("com.melmetia.neweminemsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri))
                    return;
                String toPath = intent.getStringExtra("com.melmetia.neweminemsongs.extra.TO_PATH");
                cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                Intent newintent = new Intent();
                newintent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.DOWNLOADING");
                newintent.addCategory(Intent.CATEGORY_DEFAULT);
                newintent.putExtra("com.melmetia.neweminemsongs.extra.FROM_URI", uri);
                newintent.putExtra("com.melmetia.neweminemsongs.extra.TO_PATH", toPath);
                sendBroadcast(newintent);
            }

            if ("com.melmetia.neweminemsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri))
                    return;
                String toPath = intent.getStringExtra("com.melmetia.neweminemsongs.extra.TO_PATH");
                // The downloaded flag is set before the DOWNLOADED status, so anything reacting to
                // that status change already sees the entry as downloaded.
                cache.setDownloaded(uri, true);
                cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                // The autoplay value passed to startDownload travels through the downloader and is
                // handed on unchanged in the DOWNLOADED broadcast.
                boolean autoplay = intent.getBooleanExtra("com.melmetia.neweminemsongs.extra.AUTOPLAY", false);
                Intent newintent = new Intent();
                newintent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.DOWNLOADED");
                newintent.addCategory(Intent.CATEGORY_DEFAULT);
                newintent.putExtra("com.melmetia.neweminemsongs.extra.FROM_URI", uri);
                newintent.putExtra("com.melmetia.neweminemsongs.extra.TO_PATH", toPath);
                newintent.putExtra("com.melmetia.neweminemsongs.extra.AUTOPLAY", autoplay);
                sendBroadcast(newintent);
            } else if ("com.melmetia.neweminemsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri))
                    return;
                cache.setStatus(uri, CacheItem.Status.CANCELLED);
            } else if ("com.melmetia.neweminemsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.melmetia.neweminemsongs.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri))
                    return;
                // The status becomes ERROR whether or not the downloader sent a message.
                cache.setStatus(uri, CacheItem.Status.ERROR);
                String error = intent.getStringExtra("com.melmetia.neweminemsongs.extra.ERROR_MESSAGE");
                // A non-empty message is sent as ERROR_MESSAGE with the uri in FILE. Otherwise a
                // generic error with an empty FILE is sent.
                if (error != null && error.length() > 0) {
                    Intent newintent = new Intent();
                    newintent.setAction("com.melmetia.neweminemsongs.AudioCache.broadcast.ERROR");
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);
                    newintent.putExtra("com.melmetia.neweminemsongs.extra.ERROR_MESSAGE", error);
                    newintent.putExtra("com.melmetia.neweminemsongs.extra.FILE", uri);
                    sendBroadcast(newintent);
                } else
                    broadcastError();
            }
        }
    }
}
