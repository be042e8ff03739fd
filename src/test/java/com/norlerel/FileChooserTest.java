/*
 * Checks the file chooser that the WebView's chrome client opens. The client first asks for
 * permissions, then starts a GET_CONTENT chooser or a camera capture, and hands the result URI to
 * the page's callback. A test content provider, registered under the authority each test needs,
 * serves _data paths and a media URI. Every delivered URI is appended to received, so the list
 * records both the order and the nulls.
 */
package com.norlerel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserTest extends AppTest {
    /**
     * The order matters, because the requested permissions are compared as an array.
     */
    static final String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    final List<Uri> received = new ArrayList<>();
    ShadowActivity shadow;

    /** Plays the device's providers: a document with a _data path, and the media scanner. */
    public static class DeviceProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{"/sdcard/" + uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle bundle = new Bundle();
            // Answers any provider call with a media URI under EXTRA_STREAM.
            bundle.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/1"));
            return bundle;
        }

        /**
         * This and the remaining overrides are required by ContentProvider and have no part in
         * these tests.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        launch();
        shadow = shadowOf(activity);
    }

    /** Opens the chooser as X5 does and returns the activity it starts. */
    ShadowActivity.IntentForResult choose(String capture) {
        // The method reference records each URI the chooser delivers, including null.
        com.tencent.smtt.sdk.ValueCallback<Uri> callback = received::add;
        // The comma-separated accept types are split into separate MIME types on the content
        // intent.
        webView.getWebChromeClient().openFileChooser(callback, "image/*,application/pdf", capture);
        // This returns null when nothing was started, such as while permissions are still pending.
        return shadow.getNextStartedActivityForResult();
    }

    void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        shadow.receiveResult(request.intent, resultCode, data);
    }

    @Test
    public void missingPermissionsAreRequestedThenGrantOpensChooserAndDenialFinishes() {
        choose("");
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        // When both permissions are granted, the chooser opens with request code 12345.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{granted, granted});
        assertEquals(12345, shadow.getNextStartedActivityForResult().requestCode);
        // A single denied permission is enough to finish the activity.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chosenFilesReachCallbackAsFileUrisAndCancelGivesNull() {
        // Granting in advance lets the chooser start at once, without a permission round.
        shadow.grantPermissions(PERMISSIONS);
        Robolectric.setupContentProvider(DeviceProvider.class, "docs");
        ShadowActivity.IntentForResult request = choose("");
        assertEquals(12345, request.requestCode);
        Intent content = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        answer(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        answer(choose(""), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/b.pdf")));
        answer(choose(""), Activity.RESULT_OK, new Intent().setData(Uri.parse("http://host/c.pdf")));
        answer(choose(""), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Uri.parse("file:///sdcard/a.jpg"), Uri.parse("file:///sdcard/b.pdf"), null, null), received);
        // The stored callback is cleared once each answer has been delivered.
        assertNull(activity.filePathCallback);
    }

    @Test
    public void cameraPhotoReachesCallbackAndCancelGivesNull() {
        shadow.grantPermissions(PERMISSIONS);
        Robolectric.setupContentProvider(DeviceProvider.class, "media");
        // Mounted external storage is needed for the photo file to be created before capture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity.IntentForResult request = choose("camera");
        assertEquals(123123, request.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The camera returns no data, so the delivered URI must be the file prepared beforehand.
        answer(request, Activity.RESULT_OK, null);
        Uri photo = received.get(0);
        assertEquals("file", photo.getScheme());
        assertTrue(photo.getPath().startsWith(Environment.getExternalStorageDirectory().getPath() + "/com.norlerel/camera/"));
        assertTrue(new File(photo.getPath()).exists());
        answer(choose("camera"), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(photo, null), received);
        assertNull(activity.filePathCallback);
    }
}
