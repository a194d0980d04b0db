/*
 * Keeps an in-memory audio cache of downloaded sounds and runs its long work in other services:
 * AudioCacheSaver and AudioCacheLoader persist the map, and FileDownloader fetches files. Three
 * receivers registered in onCreate pick up those services' result broadcasts, update item state in
 * the map and send AudioCache.broadcast.* intents of their own for clients. Requests arrive as
 * onStartCommand actions or through bound clients calling the CacheBinding methods, which forward
 * to the map while it exists. onCreate must run before any result can be received, and onDestroy
 * saves the map to the last loaded file name and then drops the map, after which the forwarding
 * methods return neutral defaults.
 */
package com.sylarel.tickingclocksounds;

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

public class AudioCacheService extends Service implements CacheBinding
{
    /**
     * Name of the cache file whose load last completed. onDestroy saves back to this name, and it
     * stays "" until a matching LOADED broadcast arrives, so saveCache does nothing on destroy if
     * no load ever finished.
     */
    String currentFileName = "";
    /**
     * File name of a load waiting for a save in progress. The saver receiver starts it after any
     * save outcome, and a load of the same name clears it.
     */
    String queuedFileName = "";
    /**
     * The live map. A LOADED broadcast replaces it wholesale with the parceled copy, and onDestroy
     * sets it to null, which is why every forwarding method checks for null.
     */
    CacheBinding cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * A single client listener that setListener replaces. The map's own listener broadcasts each
     * status change and then calls this one.
     */
    private CacheListener listener;
    /**
     * Turns FileDownloader results into item state. Each branch ignores empty URIs and URIs the
     * map has no item for, so downloads not started through this cache change nothing here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sylarel.tickingclocksounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // The completed flag is set before the state. The AUTOPLAY extra defaults to false and
            // is passed on unchanged in the DOWNLOADED rebroadcast.
            if ("com.sylarel.tickingclocksounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.TO_PATH");
                    cache.setItemCompleted(fromUri, true);
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.sylarel.tickingclocksounds.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
            else if ("com.sylarel.tickingclocksounds.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.sylarel.tickingclocksounds.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMsg = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.ERROR_MESSAGE");
                    // The message decides which error broadcast goes out. Without a message, the
                    // no-argument variant sends FILE as "", so receivers cannot tell which URI
                    // failed.
                    if (errorMsg != null && errorMsg.length() > 0)
                    {
                        broadcastError(fromUri, errorMsg);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * True between starting a save and receiving any of its results. The same holds for loading
     * below.
     */
    private boolean saving;
    /**
     * Name of the save in flight. saveCache refuses a second save of this same name, and the saver
     * receiver ignores results for any other name.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean loading;
    /**
     * Name of the load in flight. The loader receiver accepts results only for this name, which
     * drops stale results from earlier loads.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles the three AudioCacheLoader outcomes. Each one ends the load and clears loading and
     * loadingFileName after its broadcast is sent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sylarel.tickingclocksounds.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    currentFileName = fileName;
                    // The map is replaced by the parceled AudioCacheMap. The new object has no
                    // listener of its own, so one is attached below; without it, status changes
                    // would stop reaching clients after a load.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.sylarel.tickingclocksounds.extra.AUDIO_CACHE");
                    // The queued name is dropped once that file has loaded, so the next finished
                    // save does not load it again.
                    if (fileName.equals(queuedFileName))
                    {
                        queuedFileName = "";
                    }
                    cache.setListener(new CacheListener()
                    {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState state)
                        {
                            broadcastStatusChange(fromUri, state);
                            if (listener != null)
                            {
                                listener.onStatusChanged(fromUri, state);
                            }
                        }
                    });
                    broadcastLoaded(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.sylarel.tickingclocksounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.sylarel.tickingclocksounds.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Generic error with FILE set to "". It is used for failed loads and saves, and for download
     * errors that carry no message.
     */
    final void broadcastError()
    {
        Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FILE", "");
        sendBroadcast(bcast);
    }

    /**
     * Shared by loader and saver cancellations. Receivers get only FILENAME and cannot tell from
     * the action which operation stopped.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FILENAME", fileName);
        sendBroadcast(bcast);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.DOWNLOADING");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FROM_URI", fromUri);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.TO_PATH", toPath);
        sendBroadcast(bcast);
    }

    /**
     * The state travels as its enum name string, so receivers get a String and must map it back to
     * CacheItem.CacheState themselves.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.CacheState state)
    {
        Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.STATUS_CHANGE");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.STATUS", state.name());
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FILE", fromUri);
        sendBroadcast(bcast);
    }

    /**
     * Handles AudioCacheSaver outcomes. All three end the save the same way and then start any
     * queued load, so a failed or cancelled save does not leave that load waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sylarel.tickingclocksounds.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastSaved(fileName);

                    saving = false;
                    savingFileName = "";
                    // loadCache clears queuedFileName itself only when it actually starts a load.
                    // This second clear covers the case where it returned early, for example
                    // because that name is already loading.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.sylarel.tickingclocksounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.sylarel.tickingclocksounds.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();

                    saving = false;
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String fileName)
    {
        final Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.SAVED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FILENAME", fileName);
        sendBroadcast(bcast);
    }

    private void broadcastLoaded(String fileName)
    {
        final Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.LOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FILENAME", fileName);
        sendBroadcast(bcast);
    }

    /**
     * Parcels the current map to AudioCacheSaver, which requires the map to be an AudioCacheMap
     * because of the cast. A save of a different name may start while one is running and
     * overwrites savingFileName. For example, saving "a" then "b" leaves savingFileName as "b", so
     * SAVED for "a" fails the equals check and is ignored.
     */
    final void saveCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.sylarel.tickingclocksounds.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.sylarel.tickingclocksounds.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Sends only the file name. The new map arrives later through AudioCacheLoaderReceiver. A
     * request for the name already loading is skipped, and a null map also blocks the load.
     */
    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
        {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sylarel.tickingclocksounds.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName))
            {
                queuedFileName = "";
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder built around this service, through which clients reach
     * the CacheBinding methods below.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Prepares the map and registers the three receivers. The null checks around each receiver
     * keep it from being registered twice.
     */
    @Override
    public void onCreate()
    {
        // The field initializer already supplies a map. This check only covers null or the shared
        // EMPTY instance, which is swapped for a fresh map before a listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheListener()
        {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState state)
            {
                broadcastStatusChange(fromUri, state);
                if (listener != null)
                {
                    listener.onStatusChanged(fromUri, state);
                }
            }
        });

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sylarel.tickingclocksounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sylarel.tickingclocksounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sylarel.tickingclocksounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sylarel.tickingclocksounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sylarel.tickingclocksounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sylarel.tickingclocksounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sylarel.tickingclocksounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // A newly registered receiver cannot have heard earlier results, so save state
                // starts cleared. Load state is reset the same way below.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sylarel.tickingclocksounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sylarel.tickingclocksounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sylarel.tickingclocksounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API level 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps are not delivered. Earlier levels have no flag argument and use
     * the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, and then the map is saved. The saver's result for this
     * final save is therefore never received here. Listener removal and nulling come last, after
     * which every forwarding method returns its default.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // saveCache resets saving to true for this name after the lines above cleared it. With
        // currentFileName still "", nothing is saved.
        saveCache(currentFileName);
        if (cache != null)
        {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Returns false for a null map, an empty URI or no network. It returns true when the file is
     * already present or a download has been started, so true does not mean the download finished.
     */
    public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay)
    {
        if (cache == null || uri == null || uri.length() <= 0)
        {
            return false;
        }
        // A cached item whose file no longer exists falls through to a fresh download. Only an
        // existing file yields READY plus an ALREADY_IN_CACHE broadcast.
        if (!overwrite && cache.isCached(uri))
        {
            String path = cache.getItemPath(uri);
            if (new File(path).exists())
            {
                cache.setItemStatus(uri, CacheItem.CacheState.READY);
                broadcastExists(uri, path, autoplay);
                return true;
            }
        }
        if (NetworkUtils.isNetworkAvailable())
        {
            // QUEUED is set before FileDownloader reports DOWNLOADING. The item then moves through
            // DOWNLOADING to DOWNLOADED, CANCELLED or ERROR via FileDownloaderReceiver.
            cache.setItemStatus(uri, CacheItem.CacheState.QUEUED);

            final File folder = new File(cache.getCachePath());
            folder.mkdirs();
            // A new path is created and stored on the item, and TO_PATH is read back from the
            // item. The receivers and later calls therefore see the same path the downloader
            // writes to.
            String path = cache.createItemPath(uri);
            cache.setItemPath(uri, path);

            Intent download = new Intent(this, FileDownloader.class);
            download.putExtra("com.sylarel.tickingclocksounds.extra.FROM_URI", uri);
            download.putExtra("com.sylarel.tickingclocksounds.extra.TO_PATH", cache.getItemPath(uri));
            download.putExtra("com.sylarel.tickingclocksounds.extra.ACCEPT_HEADER", "audio/*");
            download.putExtra("com.sylarel.tickingclocksounds.extra.AUTOPLAY", autoplay);
            download.putExtra("com.sylarel.tickingclocksounds.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            download.putStringArrayListExtra("com.sylarel.tickingclocksounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(download);
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Returns false for a null map, an empty URI or a URI that is not cached, and true otherwise.
     * It also returns true when the path is empty and nothing changes, and when the delete runs
     * asynchronously and may still fail.
     */
    public final boolean deleteItem(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }
        if (cache.isCached(fromUri))
        {
            final String savedPath = cache.getItemPath(fromUri);
            if (savedPath != null && savedPath.length() > 0)
            {
                final String uri = fromUri;
                final String path = savedPath;
                final File doomedFile = new File(savedPath);
                if (doomedFile.exists())
                {
                    // FileDeleteTask deletes the file off the calling path. On success, the item
                    // is marked not completed and READY and DELETED is broadcast. On failure, an
                    // ERROR carrying the URI and a formatted message goes out instead.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onResult(boolean success)
                        {
                            if (success)
                            {
                                cache.setItemCompleted(uri, false);
                                cache.setItemStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else
                            {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    // The file is already gone, so only the item's state is reset and no broadcast
                    // is sent.
                    cache.setItemCompleted(uri, false);
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Dispatches on the intent action. Unknown actions fall through untouched, and
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.sylarel.tickingclocksounds.AudioCache.action.START"))
        {
            // Starting the service needs no further work
        }
        else
        if (action.equals("com.sylarel.tickingclocksounds.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
            {
                // SAVE_CACHE and LOAD_CACHE share this default name, so a save without a name can
                // be read back by a load without a name.
                fileName = "com.sylarel.tickingclocksounds_cache.dat";
            }
            saveCache(fileName);
        }
        else
        if (action.equals("com.sylarel.tickingclocksounds.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
            {
                fileName = "com.sylarel.tickingclocksounds_cache.dat";
            }
            loadCache(fileName);
        }
        else
        if (action.equals("com.sylarel.tickingclocksounds.AudioCache.action.SET_ITEM"))
        {
            // Setting an item through an intent is not handled
        }
        else
        if (action.equals("com.sylarel.tickingclocksounds.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sylarel.tickingclocksounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sylarel.tickingclocksounds.extra.AUTOPLAY", false);
            // The boolean result is discarded. Callers learn the outcome only through the
            // broadcasts.
            downloadItem(uri, overwrite, autoplay);
        }
        else
        if (action.equals("com.sylarel.tickingclocksounds.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FROM_URI");
            deleteItem(uri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Each forwarding method below returns a neutral value (an empty item, "", false or NONE) once
     * onDestroy has nulled the map.
     */
    @Override
    public final CacheItem getItem(String fromUri)
    {
        if (cache != null)
        {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCachePath()
    {
        if (cache != null)
        {
            return cache.getCachePath();
        }
        return "";
    }

    /**
     * Sets only the service-level listener. The map keeps the forwarding listener, so a client
     * registered here keeps getting callbacks from whichever map a later load installs.
     */
    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    /**
     * The setters quietly do nothing while the map is null, so calls arriving after onDestroy are
     * dropped.
     */
    @Override
    public final void setItemProgress(String fromUri, int progress)
    {
        if (cache != null)
        {
            cache.setItemProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemState(String fromUri, int progress, CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setItemState(fromUri, progress, state);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setItemStatus(fromUri, state);
        }
    }

    @Override
    public final void setItemPath(String fromUri, String path)
    {
        if (cache != null)
        {
            cache.setItemPath(fromUri, path);
        }
    }

    @Override
    public final void setItemCompleted(String fromUri, boolean completed)
    {
        if (cache != null)
        {
            cache.setItemCompleted(fromUri, completed);
        }
    }

    @Override
    public final boolean hasItem(String fromUri)
    {
        if (cache != null)
        {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        if (cache != null)
        {
            return cache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String fromUri)
    {
        if (cache != null)
        {
            return cache.getItemStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getItemPath(String fromUri)
    {
        if (cache != null)
        {
            return cache.getItemPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getItemLabel(String fromUri)
    {
        if (cache != null)
        {
            return cache.getItemLabel(fromUri);
        }
        return "";
    }

    @Override
    public final String createItemPath(String fromUri)
    {
        if (cache != null)
        {
            return cache.createItemPath(fromUri);
        }
        return "";
    }

    /**
     * Both callers pass a URI as the first argument, so FILE carries the source URI next to the
     * ERROR_MESSAGE text.
     */
    private void broadcastError(final String path, String error)
    {
        final Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.ERROR_MESSAGE", error);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FILE", path);
        sendBroadcast(bcast);

    }

    /**
     * Uses the same three extras as the DOWNLOADED broadcast, so a receiver can treat an
     * already-cached file and a fresh download alike, including autoplay.
     */
    private void broadcastExists(final String uri, final String path, final boolean autoplay)
    {
        final Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FROM_URI", uri);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.TO_PATH", path);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.AUTOPLAY", autoplay);
        sendBroadcast(bcast);
    }

    /**
     * Reports a completed delete with the source URI and the removed file's path.
     */
    private void broadcastDeleted(final String uri, final String path)
    {
        final Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.DELETED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FROM_URI", uri);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.TO_PATH", path);
        sendBroadcast(bcast);
    }

    /**
     * Variant that sends ERROR with only a FILE extra and no message.
     */
    private void broadcastError(final String path)
    {
        final Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FILE", path);
        sendBroadcast(bcast);
    }

    /**
     * Re-sends FileDownloader's result under this service's own action, with the AUTOPLAY flag
     * that came in the downloader's broadcast.
     */
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        final Intent bcast = new Intent();
        bcast.setAction("com.sylarel.tickingclocksounds.AudioCache.broadcast.DOWNLOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FROM_URI", fromUri);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.TO_PATH", toPath);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.AUTOPLAY", autoplay);
        sendBroadcast(bcast);
    }
}
