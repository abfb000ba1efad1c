/*
 * Handles one SET_DOWNLOADED intent. It finds the map for the named file, first among the
 * registered maps, then on disk, else as a new empty map. It then marks the key downloaded and
 * writes the file back. Every handled intent ends in exactly one local broadcast.
 */
package com.caldarel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: KEY is set downloaded at
 * PATH in the map registered under AUDIO_CACHE_FILENAME, or else in that file, which is then
 * saved. It is started as a foreground service and answers SAVED or ERROR with the extras of its
 * start intent (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without an answer.
        if (intent == null || !"com.caldarel.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.caldarel.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldarel.extra.KEY");
        String action = "com.caldarel.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map with the default capacity. Any other read
                    // error skips to ERROR, and nothing is written.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path and availability are set before the status, so a status listener on a
            // registered map sees a complete item.
            map.setPath(key, intent.getStringExtra("com.caldarel.extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when the map came from the registry.
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.caldarel.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
