/*
 * Handles notification action intents. A ping action builds a notification with Dismiss and Snooze
 * buttons whose pending intents route back to this service, while snooze and dismiss both cancel
 * that notification. Every notification it posts or cancels uses ID 1, so only one is shown at a
 * time, and tapping it opens NotificationActivity with the message.
 */
package com.elvatec.android.pushnotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.elvatec.android.notification.NotificationActivity;

import elvatec.jsonparsing.R;

/**
 * This class receives the intents by notification actions and creates a new
 * notification with buttons.
 *
 */
public class PingService extends IntentService {
    private String mMessage;
    private NotificationManager mNotificationManager;
    private int mMillis;
    NotificationCompat.Builder builder;

    public PingService() {
        super("com.elvatec.android.notificationbar");
    }

    /**
     * Deals with intents sent to this service
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // The message becomes the notification's big text and is forwarded to NotificationActivity
        // when the notification is tapped.
        mMessage = intent.getStringExtra("com.example.android.pingme.EXTRA_MESSAGE");
        // Defaults to 10000 when the timer extra is absent.
        mMillis = intent.getIntExtra("com.example.android.pingme.EXTRA_TIMER", 10000);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String action = intent.getAction();
        if (action.equals("com.example.android.pingme.ACTION_PING")) {
            issueNotification(intent, mMessage);

        } else if (action.equals("com.example.android.pingme.ACTION_SNOOZE")) {
            // Snooze, like dismiss, cancels notification 1, the ID used when issueNotification
            // posts.
            nm.cancel(1);

        } else if (action.equals("com.example.android.pingme.ACTION_DISMISS")) {
            nm.cancel(1);
        }

    }

    /**
     * Build and issue a notification to be displayed. Include a "snooze"
     * PendingIntent and customized text of your choosing.
     */
    private void issueNotification(Intent intent, String msg) {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent dismissIntent = new Intent(this, PingService.class);
        dismissIntent.setAction("com.example.android.pingme.ACTION_DISMISS");
        // Both pending intents use request code 0 but differ by action, so the system keeps them
        // as separate intents.
        PendingIntent piDismiss = PendingIntent.getService(this, 0, dismissIntent, 0);

        Intent snoozeIntent = new Intent(this, PingService.class);
        snoozeIntent.setAction("com.example.android.pingme.ACTION_SNOOZE");
        PendingIntent piSnooze = PendingIntent.getService(this, 0, snoozeIntent, 0);

        // The collapsed text is fixed; msg appears only in the expanded big-text view.
        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.cool_logo)
                .setContentTitle(getString(ai.api.R.string.app_name))
                .setContentText("Saved your product")
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .addAction(R.drawable.c_action_cancel, "Dismiss", piDismiss)
                .addAction(R.drawable.ic_action_refresh, "Snooze", piSnooze);

        Intent resultIntent = new Intent(this, NotificationActivity.class);
        resultIntent.putExtra("com.example.android.pingme.EXTRA_MESSAGE", msg);
        // NEW_TASK with CLEAR_TASK opens NotificationActivity in a fresh task, clearing any
        // activities already in it.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);


        // startTimer takes milliseconds, so this waits 5 ms before posting.
        startTimer(5);
    }

    /**
     * Issue the given notification.
     */
    private void issueNotification(NotificationCompat.Builder builder) {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // ID 1 matches the cancel calls in onHandleIntent, so dismiss and snooze remove this
        // notification.
        mNotificationManager.notify(1, builder.build());
    }

    /**
     * Relies on the builder field set by the other issueNotification; an interrupted sleep is
     * ignored and the notification is still posted.
     */
    private void startTimer(int millis) {
        try {
            // Sleep for the given number of milliseconds
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }

        issueNotification(builder);
    }


}
