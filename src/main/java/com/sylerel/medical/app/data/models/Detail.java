/*
 * Builds one item's title, text and image name by id, first from DataCache and otherwise from the
 * items table. A row found in the table is put into the cache for later lookups. When neither
 * source has the row, title and text stay empty strings and error holds a localized message, so
 * callers check error first. getImageUrl turns the image name into an asset URL only when that
 * asset can be opened.
 */
package com.sylerel.medical.app.data.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sylerel.medical.app.R;

import java.io.IOException;

import unnamed.DataCache;
import unnamed.DatabaseHelper;

/**
 * One row of table items, by extra item_id or by the last path segment of extra url ("item/2").
 */
public class Detail {
    public int id;
    public String title = "";
    public String text = "";
    public String error = "";
    private String image;

    public Detail(Context context, Bundle bundle) {
        // item_id wins when both extras are present; for url "item/2" the last segment "2" gives
        // id 2, and a non-numeric segment makes parseInt throw NumberFormatException.
        id = bundle.containsKey("item_id") ? bundle.getInt("item_id")
                : Integer.parseInt(Uri.parse(bundle.getString("url")).getLastPathSegment());
        String[] row = DataCache.get(id);
        // A cached row is used as it is, even if the database file changed after it was stored;
        // ids with no row are never cached, so they are queried again each time.
        if (row == null) {
            Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(
                    "SELECT title, text, image FROM items WHERE _id = ?", new String[]{String.valueOf(id)});
            try {
                if (cursor.moveToFirst()) {
                    row = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
                    DataCache.put(id, row);
                }
            } finally {
                cursor.close();
            }
        }
        if (row == null) {
            error = context.getString(R.string.err_item_not_found);
            return;
        }
        title = row[0];
        text = row[1];
        image = row[2];
    }

    /**
     * The item's image in the assets, or "" when it names none or the assets don't hold it.
     */
    public String getImageUrl(Context context) {
        if (TextUtils.isEmpty(image))
            return "";
        try {
            // Opening and closing a stream only tests that the asset exists; a missing one throws
            // IOException, which gives "".
            context.getAssets().open("images/" + image).close();
            return "file:///android_asset/images/" + image;
        } catch (IOException e) {
            return "";
        }
    }
}
