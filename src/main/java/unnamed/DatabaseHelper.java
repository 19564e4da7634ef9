package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's database, unpacked from the assets' medical.zip.
 */
public class DatabaseHelper {
    private static final String DB_NAME = "medical.db";
    private static final String ZIP_NAME = "medical.zip";
    private static DatabaseHelper instance;

    private final Context context;
    private SQLiteDatabase database;

    private DatabaseHelper(Context context) {
        this.context = context;
    }

    // One instance per application
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Unzips the packed database over the database file, reporting each new percent. The file is
     * opened first, so a missing or damaged zip leaves a file that checkDatabase refuses.
     */
    public void copyDatabase(UnzipProgressListener listener) throws IOException {
        close();
        File file = context.getDatabasePath(DB_NAME);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file);
             ZipInputStream zip = new ZipInputStream(context.getAssets().open(ZIP_NAME))) {
            ZipEntry entry = zip.getNextEntry();
            while (entry != null && !DB_NAME.equals(entry.getName()))
                entry = zip.getNextEntry();
            if (entry == null)
                throw new FileNotFoundException(DB_NAME + " not in " + ZIP_NAME);
            byte[] buffer = new byte[4096];
            long done = 0;
            int percent = -1;
            int count;
            while ((count = zip.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                done += count;
                int newPercent = (int) (100 * done / Math.max(entry.getSize(), done));
                if (newPercent != percent)
                    listener.onProgress(percent = newPercent);
            }
        }
    }

    /**
     * Opens the database file read-only and queries it; throws SQLiteException when it is missing
     * or damaged.
     */
    public boolean checkDatabase() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM items", null);
        cursor.moveToFirst();
        cursor.close();
        return true;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        if (database == null || !database.isOpen())
            database = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        return database;
    }

    public synchronized void close() {
        if (database != null)
            database.close();
        database = null;
    }
}
