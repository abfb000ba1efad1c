/*
 * Runs one load per start intent on the IntentService worker thread. AudioCacheMap.load parses the
 * file, the result goes to AudioCacheService.putCacheMap, and the outcome is broadcast locally.
 */
package com.caldarel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by the FILENAME extra into a map and registers it with
 * {@link AudioCacheService#putCacheMap}. It answers LOADED, FILE_NOT_FOUND or ERROR with the
 * extras of its start intent (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no answer.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.caldarel.extra.FILENAME");
        String action = "com.caldarel.AudioCacheLoader.broadcast.LOADED";
        // FileNotFoundException is caught before its superclass IOException, so a missing file
        // gets its own answer rather than ERROR. In both failure cases nothing is registered.
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            action = "com.caldarel.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.caldarel.AudioCacheLoader.broadcast.ERROR";
        }
        // Copying the start intent's extras lets a receiver tell which file and mode the answer
        // belongs to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
