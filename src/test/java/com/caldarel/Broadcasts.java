/*
 * Registers itself with the application's LocalBroadcastManager for the given actions when it is
 * built, then appends every delivered intent to a list. Tests read that list back as an ordered
 * list of actions or as the latest intent for one action. Intents arrive only when the main looper
 * runs, and close must be called to unregister before the next receiver is made.
 */
package com.caldarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions, in the order they arrive.
 */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();
    private final LocalBroadcastManager manager;

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent that carries the default category matches only if the filter lists it too,
        // while an intent with no category matches anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction());
        return actions;
    }

    /** The last broadcast of that action, or null. */
    Intent last(String action) {
        Intent last = null;
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                last = intent;
        return last;
    }

    void close() {
        manager.unregisterReceiver(this);
    }
}
