/*
 * Runs on the IntentService worker: it looks up the registered map, has AudioCacheMap.save write
 * it through AtomicFile, and broadcasts the result locally. The foreground notification goes up in
 * onCreate, before any intent is handled.
 */
package com.caldarel;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under the FILENAME extra to the private file of that name. It is
 * started as a foreground service and answers SAVED or ERROR with the extras of its start intent.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Shared with AudioCacheUpdater, so both services use the same notification slot.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shown while a cache file is written. The channel is the one AudioCacheService creates.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground here covers the whole run, since onCreate comes before every
        // onHandleIntent.
        startForeground(NOTIFICATION_ID, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.caldarel.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // The answer stays ERROR unless save returns normally, so a missing map and a failed write
        // give the same answer.
        String action = "com.caldarel.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                action = "com.caldarel.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
