/*
 * Hosts the app's page in a QbSdk WebView and bridges it to native code. onCreate shows the splash
 * layout and creates the WebView, either directly or after the browser core initializes.
 * BridgeWebViewClient intercepts "bridge:" and "sbridge:" requests, runs hook classes by
 * reflection, and answers through JavaScript callbacks or the intercepted response body.
 * onActivityResult routes request code 12345 for the file picker, 123123 for the camera, and 54321
 * for hook activities, whose string result passes through bridgeHelper to a waiting bridge thread.
 * The static webView and pageReady are shared with the push receiver, which holds messages until
 * pageReady is true.
 */
package com.norlerel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.igexin.sdk.PushManager;
import com.norlerel.bridge.ObjectHolder;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.apache.commons.io.input.ReaderInputStream;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    /**
     * Put into bridgeHelper when a hook activity ends without RESULT_OK; invokeBridge compares by
     * identity and turns it into a null result.
     */
    protected static final Object cancelToken = new Object();
    public static final String DATA_RESULT_KEY = "result";
    /**
     * Static so the push receiver and tasks can reach it; it is cleared in onDestroy only if it
     * still refers to the view being destroyed.
     */
    protected static WebView webView;
    /**
     * True from the first onPageFinished after onCreate or onPause; the push receiver keeps
     * retrying while it is false.
     */
    protected static boolean pageReady = false;
    /**
     * Single slot shared between a bridge thread waiting in invokeBridge and onActivityResult,
     * which fills it for request code 54321.
     */
    ObjectHolder bridgeHelper;

    /**
     * Left raw so onActivityResult can pass either a Uri or a Uri[]; each completed request sets
     * it back to null.
     */
    ValueCallback filePathCallback = null;
    /**
     * Path under the external storage root where the camera is asked to save the photo, the
     * current time in milliseconds followed by ".jpg"; request code 123123 reads it back.
     */
    String cameraImagePath = null;

    /**
     * JsBridge
     */
    class BridgeWebViewClient extends WebViewClient {
        // Class Cache
        private Map<String, Class> classCache = Collections.synchronizedMap(new HashMap<String, Class>());
        /**
         * Cached pool for asynchronous "bridge:" calls; a thread can stay blocked while a hook
         * activity is open, and new calls get new threads instead of waiting for it.
         */
        private Executor executor = Executors.newCachedThreadPool();


        /**
         * Maps a short name such as "Demo" to com.norlerel.hook.Demo and caches the Class in the
         * synchronized map. An unknown name throws ClassNotFoundException, which invokeBridge
         * logs.
         */
        private Class loadHookClass(String name) throws ClassNotFoundException {
            Class clazz = null;
            if (this.classCache.containsKey(name)) {
                clazz = this.classCache.get(name);
            } else {
                String className = String.format("com.norlerel.hook.%s", name);
                clazz = Class.forName(className);
                Log.d("main", clazz.toString());
                this.classCache.put(name, clazz);
            }

            return clazz;
        }

        /**
         * Runs one bridge call and returns its result, posting the JavaScript callback when the
         * query has a non-empty "callback" parameter. A hook class that is an Activity is started
         * and awaited. Any other class must have a public method taking a Map, which is invoked
         * with a null target, so it has to be static. Lookup failures are only logged: they return
         * null and send no callback.
         */
        final Object invokeBridge(String params, String className,
                                  String methodName, WebView webView) {
            Object result = null;
            HashMap<String, String> paramsMap = parseParams(params);
            // Removed so the hook receives only its own parameters; null when the query had none.
            String callback = paramsMap.remove("callback");

            try {
                Class clazz = loadHookClass(className);
                if (Activity.class.isAssignableFrom(clazz)) {
                    Intent intent = new Intent(MainActivity.this.getBaseContext(), clazz);
                    Bundle bundle = new Bundle();

                    bundle.putSerializable("params", paramsMap);
                    intent.putExtras(bundle);
                    // One hook activity at a time: they share one holder
                    synchronized (MainActivity.this.bridgeHelper) {
                        // Started from a pool or request thread; the result arrives on the main
                        // thread in onActivityResult under request code 54321, which fills
                        // bridgeHelper.
                        MainActivity.this.startActivityForResult(intent, 54321);
                        // Wait for the hook activity to deliver its result
                        while (!MainActivity.this.bridgeHelper.hasValue()) {
                            try {

                                // Polls every 50 ms; an interrupt is logged and the wait goes on,
                                // so this thread stays here until the hook activity returns.
                                Thread.sleep(50);

                            } catch (InterruptedException e) {

                                Log.d("bridge", e.getLocalizedMessage(), e);
                            }

                        }

                        result = MainActivity.this.bridgeHelper.getValue();
                        Log.d("bridge call", result.toString());
                        // Cleared while still holding the lock, so the next caller starts with an
                        // empty holder.
                        MainActivity.this.bridgeHelper.clear();
                    }

                    // Only a String result is kept: a JSON string becomes a Map, other strings
                    // pass unchanged, and the cancel token or any non-string becomes null.
                    if(result != MainActivity.cancelToken && result instanceof String) {
                        String resultValue = (String)result;
                        if(JsonUriHelper.isValidJson(resultValue)) {
                            result = JsonUriHelper.fromJson(resultValue, Map.class);
                        }
                    } else {
                        result = null;
                    }

                } else {
                    // 方法分发
                    Method method = clazz.getMethod(methodName, Map.class);
                    // The only argument is the parameter map without "callback".
                    result = method.invoke(null, paramsMap);

                }

                // Reached only after a successful call; e.g. callback=cb with result R loads
                // javascript:cb(...) with an object whose code is "ok" and whose resp is R.
                if (!TextUtils.isEmpty(callback)) {
                    Log.d("debug",
                            String.format("javascript:%s(%s)",
                                    callback, JsonUriHelper.toJson(buildResponse("ok", result))));
                    webView.post(new JsResultTask(this, webView, callback, result));
                }

            } catch (InvocationTargetException e) {
                Log.d("bridge", "InvocationTargetException", e);
                // Only exceptions thrown inside the hook method reach the page, as a "fail"
                // response.
                if (!TextUtils.isEmpty(callback)) {
                    webView.post(new JsErrorTask(this, webView, callback, e));
                }
            } catch (IllegalAccessException e) {
                Log.d("bridge", "IllegalAccessException", e);
            } catch (ClassNotFoundException e) {
                Log.d("bridge", "Class NotFound", e);
            }  catch (NoSuchMethodException e) {
                Log.d("bridge", "Method NotFound", e);
            }

            return result;
        }

        /**
         * Envelope for every bridge answer: code is "ok" or "fail", resp is the result or error
         * message, and a null resp stays as a null entry.
         */
        final Map<String, Object> buildResponse(String code, Object resp) {
            Map<String, Object> respMap = new HashMap<>();
            respMap.put("code", code);
            respMap.put("resp", resp);

            return respMap;
        }



        /**
         * Splits a query such as "a=1&b=x%20y&callback=cb" into a=1, b="x y" and callback=cb,
         * URL-decoding each key and value. Text after a second "=" is dropped, a later duplicate
         * key overwrites an earlier one, and a null or empty query gives an empty map.
         */
        private HashMap<String, String> parseParams(String params) {
            HashMap<String, String> map = null;
            if (TextUtils.isEmpty(params)) {
                map = new HashMap<String, String>();
            } else {
                String[] tps = params.split("&");
                map = new HashMap<String, String>();
                if (null != tps && tps.length > 0) {
                    for (String param : tps) {
                        // A piece that is just "=" splits into an empty array and is skipped; "a="
                        // splits into ["a"], so the value for a stays null.
                        if (TextUtils.isEmpty(param) || param.split("=").length == 0) {
                            continue;
                        }
                        String key = URLDecoder.decode(param.split("=")[0]);
                        String value = null;
                        if (param.split("=").length > 1) {
                            value = URLDecoder.decode(param.split("=")[1]);
                        }

                        map.put(key, value);
                    }
                }
            }

            return map;
        }


        @Override
        public void onLoadResource(WebView webView, String s) {
            Log.d("BridgeWebView", "onLoadResource");
        }

        @Override
        public void onPageFinished(WebView webView, String s) {

            Log.d("BridgeWebView", "onPageFinished");
            // Remove the splash view
            if(!MainActivity.pageReady) {
                // Only the first finished load after onCreate or onPause removes the splash and
                // shows the WebView; later loads skip this block.
                MainActivity.pageReady = true;
                View splash =  MainActivity.this.findViewById(R.id.splash);
                if(splash != null) {
                    ViewManager parent = (ViewManager) splash.getParent();
                    if (null != parent) {
                        parent.removeView(splash);
                    }
                }
                // createWebView added the view invisible, so it first appears here.
                webView.setVisibility(View.VISIBLE);
            }
            // Init Push
            PushManager.getInstance().initialize(MainActivity.this.getApplicationContext());


        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            Log.d("BridgeWebView", "onPageStarted");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String s) {
            WebResourceResponse resourceResponse = null;
            Uri url = Uri.parse(s);

            if (url.getScheme().equalsIgnoreCase("bridge")) {
                // Call from JavaScript
                String className = url.getHost();
                String methodName = url.getLastPathSegment();
                String params = url.getEncodedQuery();
                Log.d("debug", "Submit Call!");

                // Asynchronous: the call runs on the pool and answers only through its callback,
                // so the request itself gets an empty response at once.
                executor.execute(new BridgeCallTask(this, params, className, methodName, webView));

                // A null stream gives the intercepted request an empty body.
                resourceResponse = new WebResourceResponse("application/json", "UTF-8", null);

            } else if (url.getScheme().equalsIgnoreCase("sbridge")) {
                // Sync Call
                Log.d("bridge", "Sync Bridge Call!");
                Log.d("bridge", url.toString());
                String className = url.getHost();
                String methodName = url.getLastPathSegment();
                // Synchronous: this request thread waits for the result, including any hook
                // activity, and the result becomes the response body.
                Object result = invokeBridge(url.getEncodedQuery(), className, methodName, webView);

                Log.d("bridge", String.format("Result: %s", buildResponse("ok", result)));

                resourceResponse = new WebResourceResponse("application/json", "UTF-8",
                        new ReaderInputStream(new StringReader(JsonUriHelper.toJson(buildResponse("ok", result))), Charset.defaultCharset()));
            }
            return resourceResponse;
        }
    }

    /**
     * webView stays null until one of the two paths has built the view.
     */
    private void initWebView(final Activity self) {

        // If the core is already initialized the view is built now; otherwise X5InitCallback
        // builds it when view initialization finishes.
        if (QbSdk.isTbsCoreInited()) {
            Log.d("MainActivity", "isTbsCoreInited");
            webView = createWebView(self);
        } else {
            QbSdk.initX5Environment(this, new X5InitCallback(this, self));
        }

    }

    private void setChromeClient(WebView webView, final Activity self)
    {
        webView.setWebChromeClient(new FileChooserClient(this, self));
    }

    /**
     * True only with an active, connected network; createWebView uses it to pick the cache mode.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }

    /**
     * Builds the WebView, adds it to the splash layout, configures it and starts loading the boot
     * URL; callers store the returned view in the static webView.
     */
    final WebView createWebView(final Activity self) {

        // Init WebView
        final WebView webView = new WebView(this);
        webView.setId(R.id.webView);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // Attach

        final RelativeLayout rl = findViewById(R.id.layout_splash);
        webView.setLayoutParams(lp);
        // Hidden until onPageFinished, so the splash stays visible while the first page loads.
        webView.setVisibility(View.INVISIBLE);
        rl.addView(webView, lp);

        CookieManager.getInstance().acceptCookie();
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // BridgeWebViewClient is an inner class and works through this activity's
        // startActivityForResult and bridgeHelper.
        webView.setWebViewClient(new BridgeWebViewClient());
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Appends " HangJuAndroid(x)/v" to the default agent, where x is the value com.b.a.a.a_2.a
        // returns for this context and "official", and v is the version string resource.
        webSettings.setUserAgentString(String.format(
                "%s %s(%s)/%s",
                webSettings.getUserAgentString(),
                "HangJuAndroid",
                com.b.a.a.a_2.a(this,"official"),
                getString(R.string.version)
        ));

        setChromeClient(webView, self);
        // Offline, cached copies are used even when expired, and the network is tried only for
        // resources that are not cached.
        if (!isNetworkConnected()) {
            // loading offline
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        Log.d("BridgeWebView", "loadUrl");

        // The page address comes from the booturl string resource.
        webView.loadUrl(getString(R.string.booturl));


        return webView;
    }

    /**
     * Starts the camera app writing to a fresh file and returns true. It returns false when
     * external storage is not mounted or the file cannot be created.
     */
    final boolean launchCamera()
    {
        boolean result = false;

        // Without mounted external storage the method returns false at once.
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Set before the camera starts because request code 123123 rebuilds the same file from
            // it.
            cameraImagePath = String.format(
                    "%s%s%s",
                    "/com.norlerel/camera/",
                    Long.toString(System.currentTimeMillis()),
                    ".jpg"
            );

            File photoFile = new File(Environment.getExternalStorageDirectory() + cameraImagePath);

            // Creates the folder if needed and removes any old file with the same name before
            // creating an empty one.
            photoFile.getParentFile().mkdirs();
            photoFile.delete();
            try {
                photoFile.createNewFile();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                // The result returns through onActivityResult with request code 123123.
                startActivityForResult(intent, 123123);
                result = true;
            } catch (IOException ex){

            }

        }

        return result;
    }

    /**
     * Completes whichever request the code names. File requests always end by nulling
     * filePathCallback, so a later picker starts clean.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri result = null;

        Log.d("activity-result", String.format("code:%s result%s", requestCode, resultCode));

        // For the picker, the content Uri is resolved to a file path and passed on as a file Uri;
        // a cancel, a missing Uri or an unresolved path answers null.
        if(requestCode == 12345){
            if(filePathCallback != null) {
                if(data != null && resultCode == RESULT_OK) {
                    result = data.getData();
                }
                if(result!=null){
                    String path = JsonUriHelper.getPathFromUri(this, result);
                    if(!TextUtils.isEmpty(path)) {
                        result = Uri.fromFile(new File(path));
                        Log.d("fileChooser", result.toString());
                        Log.d("fileChooser", String.format("%s: %s", Build.VERSION.SDK_INT, Build.VERSION_CODES.LOLLIPOP));
                        // The callback may expect a Uri[] or a single Uri. The API level picks
                        // which form to try first, and a ClassCastException from the callback
                        // falls back to the other.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                filePathCallback.onReceiveValue(new Uri[]{result});
                            } catch (java.lang.ClassCastException ccx){
                                filePathCallback.onReceiveValue(result);
                            }
                        } else {

                            try {
                                filePathCallback.onReceiveValue(result);
                            } catch (java.lang.ClassCastException ccx){
                                filePathCallback.onReceiveValue(new Uri[]{result});
                            }

                        }
                    } else {
                        filePathCallback.onReceiveValue(null);

                    }
                    filePathCallback = null;
                } else {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        } else if (requestCode == 54321) {

            // RESULT_OK passes the "result" extra string to the waiting bridge thread; any other
            // code passes cancelToken, which invokeBridge turns into null.
            if(resultCode == Activity.RESULT_OK) {
                bridgeHelper.setValue(data.getStringExtra(MainActivity.DATA_RESULT_KEY));
            } else {
                bridgeHelper.setValue(cancelToken);
            }

        } else if (requestCode == 123123) {

            // A camera result with no pending file request is ignored.
            if(filePathCallback == null) {
                return;
            }

            File photoFile = new File(Environment.getExternalStorageDirectory() + cameraImagePath);
            result = Uri.fromFile(photoFile);

            Log.d("fileChooser", result.toString());

            // Succeeds only when the camera app reported OK and the photo file exists; otherwise
            // the page gets null.
            if(resultCode == RESULT_OK && photoFile.exists()) {

                if(filePathCallback != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        try {
                            filePathCallback.onReceiveValue(new Uri[]{Uri.fromFile(photoFile)});
                        } catch (java.lang.ClassCastException ccx){
                            filePathCallback.onReceiveValue(Uri.fromFile(photoFile));
                        }
                    } else {

                        try {
                            filePathCallback.onReceiveValue(Uri.fromFile(photoFile));
                        } catch (java.lang.ClassCastException ccx){
                            filePathCallback.onReceiveValue(new Uri[]{Uri.fromFile(photoFile)});
                        }

                    }
                }
                filePathCallback = null;
            } else {
                if(filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;

                }
            }

        }

    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset so pushes wait for the new page, and a fresh holder replaces any left by an
        // earlier instance.
        MainActivity.pageReady = false;
        bridgeHelper = new ObjectHolder(null);
        setContentView(R.layout.activity_splash);
        super.onCreate(savedInstanceState);

        initWebView(this);

        Log.d("MainActivity", "onCreate");
    }

    @Override
    protected void onDestroy() {
        // Looked up by id instead of the static field, so this activity's own view is destroyed
        // even if the static field now refers to another view.
        WebView webView = MainActivity.this.findViewById(R.id.webView);
        if(webView != null)
        {
            webView.destroy();
            if(MainActivity.webView == webView) {
                MainActivity.webView = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("main-activity", "low memory");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pushes arriving afterwards are retried until a later onPageFinished sets the flag again.
        MainActivity.pageReady = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 comes from FileChooserClient. If every permission is granted, the generic picker
        // opens without the page's MIME filter or the camera. Any denial finishes the activity,
        // and an empty grant array does nothing.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    boolean permitted = true;
                    for(int perm : grantResults) {
                        if (perm != PackageManager.PERMISSION_GRANTED) {
                            permitted = false;
                            break;
                        }
                    }

                    if(permitted) {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        startActivityForResult(
                                Intent.createChooser(i, "File Chooser"),
                                12345
                        );
                    } else {
                        finish();
                    }
                }
        }
    }
}
