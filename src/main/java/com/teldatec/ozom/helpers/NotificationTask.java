/*
 * Handles one push message in the background and then either forwards it to the running UI or
 * posts a system notification. doInBackground passes the message Bundle to processBundle.
 * processBundle accepts only alert messages, where key i equals "alert", and only while
 * notifications are allowed; it extracts the title, alert id, gateway id and sound.
 * notifyIfForeground then sends a local "updateStatus" broadcast when the app is in the foreground
 * and the device is unlocked, or calls showNotification otherwise. onPostExecute runs on the main
 * thread and tells an owning GCMJobService that the job is done.
 */
package com.teldatec.ozom.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.LoginActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.app.Placeholder;

public class NotificationTask extends AsyncTask {

    private android.app.NotificationManager notificationManager;
    private Context context;

    public NotificationTask(Context context) {
        super();
        this.context = context;
    }

    /**
     * Creates the high-importance alert channel only when no channel with that id exists, so the
     * name, sound and vibration from the first creation stay in effect. On Android O and later,
     * these channel settings, not the builder's, decide sound and vibration.
     */
    public static void createAlertChannel(android.app.NotificationManager notificationManager, String packageName, String alertChannelName) {
        if (null == notificationManager.getNotificationChannel("com.teldatec.ozom.app.channel.alert")) {
            android.app.NotificationChannel alertChannel = new android.app.NotificationChannel("com.teldatec.ozom.app.channel.alert", alertChannelName, android.app.NotificationManager.IMPORTANCE_HIGH);
            alertChannel.enableVibration(true);
            Uri soundUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.alert);
            alertChannel.setSound(soundUri, new android.media.AudioAttributes.Builder().build());
            // The pattern alternates off and on durations in milliseconds, giving three 600 ms
            // buzzes separated by 300 ms pauses.
            alertChannel.setVibrationPattern(new long[]{300, 600, 300, 600, 300, 600});
            notificationManager.createNotificationChannel(alertChannel);
        }
    }

    /**
     * Uses only the first bundle. If no bundle is passed it uses an empty one, and nothing
     * happens. Always returns null.
     */
    protected Long processBundle(Bundle... params) {

        Bundle extras;
        if (params != null && params.length > 0) {
            extras = params[0];
        } else {
            extras = new Bundle();
        }
        if (!extras.isEmpty()) {
            Log.i("GcmIntentService", "Received: " + (extras.toString()));
            if(extras.containsKey("i")) {
                if (extras.getString("i") != null && extras.getString("i").equals("alert")) {
                    if(App.isNotificationAllowed()) {
                        String title = "";
                        String alertId = "";
                        String gatewayId = "";

                        // title takes precedence over t when both keys are present. A missing
                        // alert id or gateway id stays empty, which makes notifyIfForeground drop
                        // the message.
                        if(extras.containsKey("title")) {
                            title = extras.getString("title");
                        } else if(extras.containsKey("t")) {
                            title = extras.getString("t");
                        }

                        if(extras.containsKey("aId")) {
                            alertId = extras.getString("aId");
                        }

                        if(extras.containsKey("gId")) {
                            gatewayId = extras.getString("gId");
                        }

                        String sound = "";

                        if(extras.containsKey("sound")) {
                            sound = extras.getString("sound");
                        }


                        Log.i("GcmIntentService", "onHandleIntent - Push notification received and notifications are enabled");

                        notifyIfForeground(alertId, gatewayId, title, sound);
                    } else {
                        Log.i("GcmIntentService", "onHandleIntent - Push notification received but notifications disabled");
                    }
                } else {
                    Log.i("GcmIntentService", "onHandleIntent - Push notification received but intent extras info key i is not supported: " + extras.getString("i"  ) + ", extras bundle: " + extras.toString());
                }
            } else {
                Log.i("GcmIntentService", "onHandleIntent - Push notification received but intent extras do not contain info key i: " + extras.toString());
            }

        }
        return null;
    }

    protected void handleResult(Long result) {
        // Runs from onPostExecute on the main thread. Only a GCMJobService context has a job to
        // close, and finishPendingJob ignores a task it never recorded.
        super.onPostExecute(result);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(context instanceof GCMJobService) {
                ((GCMJobService)context).finishPendingJob(this);
            }
        }
    }

    protected void notifyIfForeground(String alertId, String gatewayId, String message, String sound) {
        // The alert id, gateway id and message must all be non-empty; otherwise the message is
        // dropped without a log entry.
        if (alertId != null && !alertId.isEmpty() && gatewayId != null && !gatewayId.isEmpty() && message != null && !message.isEmpty()) {
            /* Notify when app is running */
            if (App.isForeground && !App.isDeviceLocked()) {
                App.logDebug("App IN foreground BROADCASTING.");
                Intent intent = new Intent("updateStatus");
                intent.putExtra("message", message);
                intent.putExtra("gatewayId", gatewayId);
                /* BroadCast the event to activity */
                LocalBroadcastManager.getInstance(App.appContext).sendBroadcast(intent);
            } else {/* Notify when app is not running */
                App.logDebug("App is not in foreground or screen is locked.");
                // The alert id becomes the notification tag and the message becomes the title; the
                // subtitle is empty.
                showNotification(alertId, message, "", sound, LoginActivity.class, new Bundle(), "updateStatus", gatewayId);
            }
        }
    }

    /**
     * Posts with tag notificationId and id 1, so a repeated alert id replaces its earlier
     * notification, while different ids appear side by side.
     */
    public void showNotification(String notificationId, String title, String subTitle, String sound, Class<?> cls, Bundle extras, String action, String gatewayId) {
        String channelName = context.getString(R.string.title_section_alerts);
        // Get an instance of the NotificationManager service
        notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.notification_icon_white_32;

        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(context, cls);
        Bundle notIntentExtras = new Bundle();
        notIntentExtras.putString("gatewayId", gatewayId);
        notificationIntent.putExtras(notIntentExtras);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent, whose
        // extras are replaced by the newest gatewayId.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a channel
            createAlertChannel(notificationManager, App.appContext.getPackageName(), channelName);
            mBuilder = new NotificationCompat.Builder(App.appContext, "com.teldatec.ozom.app.channel.alert");
        } else {
            mBuilder = new NotificationCompat.Builder(App.appContext);
        }
        String mNotificationTitle = title;
        mBuilder.setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_logo))

                .setContentTitle(mNotificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(subTitle))
                .setContentText(subTitle);

        // A sound is added only when sound is allowed and the message asks for "alert" or
        // "default". A chosen sound is looked up as a raw resource by its lower-cased name in
        // Placeholder's package. A lookup result of 0 (not found) sets no sound and does not fall
        // back to the alert sound.
        if(App.isSoundAllowed() && !sound.isEmpty() && (sound.equals("alert") || sound.equals("default"))) {
            if(App.getSoundChosen()!= null && !App.getSoundChosen().isEmpty()) {
                int soundResource = context.getResources().getIdentifier(App.getSoundChosen().toLowerCase(), "raw", Placeholder.class.getPackage().getName());
                if(soundResource != 0) {
                    mBuilder.setSound(Uri.parse("android.resource://" + App.appContext.getPackageName() + "/" + soundResource));
                }
            } else {
                mBuilder.setSound(Uri.parse("android.resource://" + App.appContext.getPackageName() + "/" + R.raw.alert));
            }
        }
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        if(App.isVibrationAllowed()) {
            mBuilder.setVibrate(new long[]{300, 600, 300, 600, 300, 600});
        }
        // Build the notification and issues it.
        notificationManager.notify(notificationId, 1, mBuilder.build());
    }


    @Override
    protected Object doInBackground(Object[] objects) {
        // execute received a Bundle[] as its varargs array, so the cast back to Bundle[] succeeds.
        return processBundle((Bundle[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((Long)o);
    }
}
