/*
 * Serializes and parses JSON through one shared Gson instance, and turns a file or content URI
 * into a filesystem path. For content URIs it asks the content resolver for the _data column.
 */
package com.norlerel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class JsonUriHelper {
    /**
     * serializeNulls makes null fields appear as explicit nulls in the output instead of being
     * dropped.
     */
    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    // Only a JSON object counts: its caller reads it as a Map
    public static boolean isValidJson(String json) {
        try {
            return JsonParser.parseString(json).isJsonObject();
        } catch (JsonParseException e) {
            // Malformed text yields false instead of an exception, so callers can test any string.
            return false;
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex("_data");
                    if (column >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(column);
                    }
                } finally {
                    // The finally block closes the cursor on every path, including the early
                    // return.
                    cursor.close();
                }
            }
        }
        // Other schemes such as http, a null cursor, or an empty cursor all end here with null.
        return null;
    }
}
