/*
 * Exercises the database unpack service through the launcher screen under Robolectric. Each test
 * starts from a freshly set up FirstPrepare, whose onCreate has recorded the service intent.
 * unpack runs that intent, drains the main looper so the screen's receiver sees the broadcasts,
 * and returns the newest one. The tests cover progress, completion and its notification, a
 * repeated unpack dropping cached rows, and a failed unpack reporting an error while the cache
 * stays.
 */
package com.sylerel.medical.app.data.unzip;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylerel.medical.app.R;
import com.sylerel.medical.app.data.models.Detail;
import com.sylerel.medical.app.ui.splashscreen.FirstPrepare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import unnamed.DataCache;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnzipAndCopyDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FirstPrepare screen;

    @Before
    public void launch() {
        screen = Robolectric.buildActivity(FirstPrepare.class).setup().get();
    }

    // Runs the service with the intent that FirstPrepare started, as Android would
    private Intent unpack(Intent started) {
        // handleIntent runs the service's work on the test thread, so that work is done when it
        // returns.
        Robolectric.buildIntentService(UnzipAndCopyDatabase.class, started).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        // Recorded broadcasts accumulate over the whole test, so after a second unpack the last
        // one still belongs to that run.
        List<Intent> statuses = shadowOf(app).getBroadcastIntents();
        return statuses.get(statuses.size() - 1);
    }

    private String shown() {
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    /**
     * A new Detail reads DataCache before the database, so this returns a cached title whenever
     * one exists.
     */
    private String title(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("item_id", id);
        return new Detail(app, bundle).title;
    }

    @Test
    public void launchUnpacksDatabaseReportsProgressAndNotifies() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UnzipAndCopyDatabase.class.getName(), started.getComponent().getClassName());
        Intent end = unpack(started);

        // Reading item 2 proves the unpacked file holds the items table.
        assertEquals("Ibuprofen", title(2));
        List<Intent> statuses = shadowOf(app).getBroadcastIntents();
        assertTrue(statuses.size() > 1);
        int last = -1;
        // Every broadcast but the last must report progress with status 1 and a strictly rising
        // percent; starting last at -1 lets the first report be 0.
        for (Intent status : statuses.subList(0, statuses.size() - 1)) {
            assertEquals(1, status.getIntExtra(UnzipAndCopyDatabase.EXTRA_KEY_STATUS, -1));
            int progress = status.getIntExtra(UnzipAndCopyDatabase.EXTRA_KEY_PROGRESS, -1);
            assertTrue(progress > last);
            last = progress;
        }
        assertEquals(100, end.getIntExtra(UnzipAndCopyDatabase.EXTRA_KEY_PROGRESS, -1));
        assertEquals(UnzipAndCopyDatabase.STATUS_COMPLETED, end.getIntExtra(UnzipAndCopyDatabase.EXTRA_KEY_STATUS, -1));
        assertEquals("", end.getStringExtra(UnzipAndCopyDatabase.EXTRA_KEY_MESSAGE));

        // The unpack must also post notification 1 on the first registered channel, and its tap
        // intent must open FirstPrepare.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(manager.getNotificationChannels().get(0).getId(), notification.getChannelId());
        assertEquals(FirstPrepare.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.unpack_complete), shown());
    }

    @Test
    public void secondUnpackDropsCachedItems() {
        Intent started = shadowOf(app).getNextStartedService();
        unpack(started);
        // Changes item 2 behind the app's back through a writable connection; title(2) then reads
        // "Old" and caches it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("medical.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE items SET title = 'Old' WHERE _id = 2");
        db.close();
        assertEquals("Old", title(2));

        // Rerunning the same intent must overwrite the file and drop the cached "Old" row, which
        // Detail would otherwise keep returning.
        unpack(started);
        assertEquals("Ibuprofen", title(2));
    }

    @Test
    public void failedUnpackReportsErrorAndKeepsCache() {
        DataCache.put(2, new String[]{"Cached", "", null});
        File database = app.getDatabasePath("medical.db");
        // A directory in place of the database file makes writing the file fail, so this unpack
        // must end in an error.
        database.delete();
        database.mkdirs();

        Intent end = unpack(shadowOf(app).getNextStartedService());
        String error = app.getString(R.string.err_unpack_db);
        assertEquals(UnzipAndCopyDatabase.STATUS_ERROR, end.getIntExtra(UnzipAndCopyDatabase.EXTRA_KEY_STATUS, -1));
        assertTrue(end.getStringExtra(UnzipAndCopyDatabase.EXTRA_KEY_MESSAGE).contains(error));
        // With the database path a directory, "Cached" can only come from the kept cache entry.
        assertEquals("Cached", title(2));
        assertTrue(shown().contains(error));
    }
}
