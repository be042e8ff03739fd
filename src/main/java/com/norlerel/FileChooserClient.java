/*
 * Chrome client for the WebView that logs page console output and answers file input requests.
 * When a page asks for a file, the new callback is parked on MainActivity.filePathCallback, where
 * onActivityResult later completes it. Without both storage and camera permission it only requests
 * them under code 1, and MainActivity's permission handler then opens the picker. With
 * permissions, a non-empty capture value tries the camera first, and otherwise a content picker
 * opens under request code 12345.
 */
package com.norlerel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;

class FileChooserClient extends WebChromeClient  {
    final MainActivity mainActivity;
    final Activity activity;



    FileChooserClient(MainActivity mainActivity, Activity activity) {
        super();
        this.mainActivity = mainActivity;
        this.activity = activity;

    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("WebView", consoleMessage.message() + " -- From line "
                + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Log.d("openFileChooser", "Android 4.1");
        Log.d("openFileChooser", capture);


        // An earlier pending request is answered with null before it is replaced, so the page's
        // previous file input does not stay open.
        if (this.mainActivity.filePathCallback != null) {
            this.mainActivity.filePathCallback.onReceiveValue(null);
        }
        this.mainActivity.filePathCallback = uploadMsg;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            /*Need Access Permission*/
            android.support.v4.app.ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"}, 1);
        } else {
            // launchCamera returns false when external storage is not mounted or the photo file
            // cannot be created; either way the generic picker opens instead.
            if(TextUtils.isEmpty(capture) || !this.mainActivity.launchCamera()) {

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                i.putExtra(Intent.EXTRA_MIME_TYPES, acceptType.split(","));
                this.mainActivity.startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        12345
                );
            }

        }
    }

}
