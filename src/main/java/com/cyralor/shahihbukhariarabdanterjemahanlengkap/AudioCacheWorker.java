/*
 * Base for the cache's IntentService workers. Requests run one by one on a worker thread.
 * onDestroy raises a flag that the running request polls. Results go out as in-process local
 * broadcasts tagged with the request's extras.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The audio cache's workers: each runs its requests one at a time and answers with local
 * broadcasts that carry the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    // Set once the service is destroyed: the work under way ends as CANCELLED
    protected volatile boolean destroyed;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    // A local broadcast of action that carries the request's extras
    static Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            // Copying the extras lets a receiver tell which request a reply answers, for example
            // by its FROM_URI or FILENAME.
            intent.putExtras(extras);
        }
        return intent;
    }

    final void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // A worker started with startForegroundService must go to the foreground
    final void showNotification() {
        // All workers share one notification id and the audio_cache channel, which must already
        // exist on platforms with notification channels for the notification to show.
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .build());
    }
}
