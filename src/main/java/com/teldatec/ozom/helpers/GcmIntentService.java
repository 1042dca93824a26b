package com.teldatec.ozom.helpers;

import android.app.IntentService;
import android.content.Intent;

/**
 * Before Android O, GcmBroadcastReceiver hands each push message to this service; it runs the
 * same NotificationTask work as GCMJobService and then releases the wake lock.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new NotificationTask(this).processBundle(intent.getExtras());
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
