/*
 * Background IntentService that copies and unpacks the database through
 * DatabaseHelper.copyDatabase, getting progress callbacks through onProgress. It reports each step
 * both as a broadcast with ACTION_STATUS and as a progress notification. After the copy it
 * verifies the database with checkDatabase and adds an error message if the check fails. DataCache
 * is cleared only on success, and a final status at 100 is then sent as completed or error.
 * startUnzip is the entry point; onHandleIntent runs on the service's worker thread and ignores
 * any other action. The notification manager and builder are created lazily and reused.
 */
package com.sylerel.medical.app.data.unzip;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.sylerel.medical.app.R;
import com.sylerel.medical.app.ui.splashscreen.FirstPrepare;

import unnamed.AppLogger;
import unnamed.DataCache;
import unnamed.DatabaseHelper;
import unnamed.UnzipProgressListener;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UnzipAndCopyDatabase extends IntentService implements UnzipProgressListener {
    /**
     * Private, so startUnzip is the only way callers can build an intent that onHandleIntent acts
     * on.
     */
    private static final String ACTION_START_UNZIP = "com.sylerel.medical.app.data.unzip.action.ACTION_START_UNZIP";
    /**
     * Receivers listen for this action; the EXTRA_KEY_* extras carry progress out of 100, one of
     * the STATUS_* codes, and a message that is empty unless something failed.
     */
    public static final String ACTION_STATUS = "com.sylerel.medical.app.data.unzip.action.STATUS";
    public static final String EXTRA_KEY_PROGRESS = "progress";
    public static final String EXTRA_KEY_STATUS = "process_status";
    public static final String EXTRA_KEY_MESSAGE = "message";
    private static final String NOTIFICATION_CHANNEL_ID = "com.sylerel.medical.nutients12.paid.update";

    private static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_ERROR = 3;

    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    public UnzipAndCopyDatabase() {
        super("UnzipAndCopyDatabase");
    }

    public static void startUnzip(Context context) {
        Intent intent = new Intent(context, UnzipAndCopyDatabase.class);
        intent.setAction(ACTION_START_UNZIP);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START_UNZIP.equals(action)) {
                unpackDatabase();
            }
        }
    }

    private void unpackDatabase() {
        // An empty string at the end means success, so a copy exception message or a failed check
        // both turn the result into an error.
        String error = "";

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getBaseContext());
        try {
            databaseHelper.copyDatabase(this); //copy and unpack db here
        } catch (Exception e) {
            AppLogger.logException(e, "Database Corruption");
            error = e.getLocalizedMessage();
        }
        // Closed even when the copy threw, before isDatabaseOk opens the helper again for its own
        // check.
        databaseHelper.close();

        //double check database is ok
        error += (isDatabaseOk() ? "" : getResources().getString(R.string.err_unpack_db));

        // Reset the cached data only if there was no error
        if(error.isEmpty())
            DataCache.clear();

        // Example: the copy succeeds and checkDatabase returns true, so error stays empty and the
        // broadcast is (100, STATUS_COMPLETED, "").
        sendStatus(100, error.isEmpty() ? STATUS_COMPLETED : STATUS_ERROR, error);
    }

    private boolean isDatabaseOk() {
        // Defaults to false, so a SQLiteException during the check counts as a broken database.
        boolean databaseOk = false;
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getBaseContext());
            databaseOk = databaseHelper.checkDatabase();
            databaseHelper.close();
        } catch(SQLiteException e) {
            AppLogger.logException(e, "Database Corruption");
        }
        return databaseOk;
    }

    private void sendStatus(int progress, int status, String message) {
        // The notification is updated before the broadcast, so both always show the same status.
        updateNotification(progress, status);
        Intent localIntent = new Intent(ACTION_STATUS);
        localIntent.putExtra(EXTRA_KEY_PROGRESS, progress);
        localIntent.putExtra(EXTRA_KEY_STATUS, status);
        localIntent.putExtra(EXTRA_KEY_MESSAGE, message);
        sendBroadcast(localIntent);
    }

    void updateNotification(int progress, int status) {
        // If the first call is already final (for example, the copy ends without any progress
        // callback), no notification is ever shown; otherwise the manager and channel are created
        // once here.
        if(notificationManager == null) {
            if(status == STATUS_COMPLETED || status == STATUS_ERROR)
                return;
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            ensureNotificationChannel();
        }

        // Built once; tapping the notification opens FirstPrepare with its declared parent stack
        // through TaskStackBuilder.
        if(notificationBuilder == null) {
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_launcher);
            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.unpack_db))
                    .setContentText(getString(R.string.unpack_progress))
                    .setSmallIcon(R.drawable.unpack_white_24px)
                    .setLargeIcon(largeIcon);

            Intent resultIntent = new Intent(this, FirstPrepare.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(FirstPrepare.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(resultPendingIntent);
        }

        notificationBuilder.setProgress(100, progress, false);

        // Status 0 is handled like in-progress. For completed or error, the text is replaced and
        // setProgress(0,0,false) removes the bar; both branches post under id 1, so one
        // notification is updated in place.
        if(STATUS_IN_PROGRESS != status && status != 0) {
            notificationBuilder.setContentText(getString(status == STATUS_ERROR ? R.string.err_unpack_db : R.string.unpack_complete)).setProgress(0,0,false);
            notificationManager.notify(1, notificationBuilder.build());
        } else {
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    private void ensureNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            // Minimum importance keeps this progress notification as unobtrusive as the system
            // allows.
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onProgress(int progress) {
        // Each progress value reported during copyDatabase becomes an in-progress status with an
        // empty message.
        sendStatus(progress, STATUS_IN_PROGRESS, "");
    }
}
