/*
 * Hosts a WebView that a host game activity opens with a JSON "data" extra, loading either a web
 * address or raw HTML taken from that JSON. onCreate builds the layout, the optional drop-down
 * close controls, the download and file-chooser handlers and the JavaScript bridge. Page scripts
 * call the bridge, which moves to the UI thread and forwards JSON commands to
 * AppActivity.mainActivity.sendMessageToWeb. Image uploads go through a chooser started with
 * request code 10000 and come back through onActivityResult to whichever ValueCallback was stored.
 * Every close path ends in the overridden finish, which tears the WebView down before
 * Activity.finish. A lifecycle callback also closes the page when it stops, unless awaitingResult
 * is set.
 */
package com.bellatro.jackpot.bonanza.vegas.casino;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.game.AppActivity;
import com.cocos.game.LocalWebViewClient;
import com.cocos.game.LogManager;
import com.cocos.game.ResLoad;
import com.cocos.game.utils.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static Instance points at the most recently created page. The lifecycle callback and
 * JsMethed.loadFinish reach the page through it, so the code assumes only one live page at a time.
 */
public class WebViewActivity extends Activity {
    public static WebViewActivity Instance = null;

    public static final String TAG = "WebViewActivity";
    private Button mBackBtn;
    private Button mBackRect;
    private Button mBGRect;
    private Button mDropDownBtn;
    /**
     * Counts registerCallback calls across all instances. It is not reset in this class, so the
     * lifecycle callback is registered at most once per process.
     */
    public static int registerNum = 0;
    private WebView mWebView;
    private Timer timer;
    private RelativeLayout rl;
    /**
     * Set true only when the lifecycle callback closes the page on stop. Every other lifecycle
     * event for Instance sets it back to false, including the destroy that follows that close.
     */
    public static boolean isStop = false;
    /**
     * When true at the end of onCreate, the page starts hidden and the main activity is resumed.
     * It is read here but not set in this class.
     */
    public static boolean isXiPi = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before registerCallback so that the callback's comparisons and the bridge's
        // WebViewActivity.Instance lookups find this activity.
        Instance = this;

        registerCallback();
        // Calling this directly applies the immersive full-screen flags before any view is added,
        // rather than waiting for the first real focus event.
        onWindowFocusChanged(true);
        Log.i(TAG, "Call WebViewActivity.onCreate1111");
        Intent intent = getIntent();
        JSONObject data = null;
        try {
            // The JSON carries visible, webUrl, webWidth, webHeight, hideBackBtn and the
            // close-button keys read below. optInt yields 0 for any missing key.
            data = new JSONObject(intent.getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int visible = data.optInt("visible");
        boolean isFullScreen = false;
        // When visible is 10, the current orientation is kept and the page is marked full-screen,
        // which only moves the drop-down tab to the right edge. Any other value applies the
        // orientation extra: 2 gives sensor landscape, 1 gives portrait, and anything else
        // (default -1) leaves it unchanged.
        if (visible != 10) {
            Log.e("aaaaaaaaaad", "sssdwd");
            // 设置横屏或竖屏
            int orientation = intent.getIntExtra("orientation", -1);
            if (orientation == 2) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (orientation == 1) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            isFullScreen = true;
        }

        rl = new RelativeLayout(SystemUtils.getContext());
        setContentView(rl);
        //获取屏幕分辨率
        int width = 0;
        int height = 0;
        try {
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics includes the system bar areas, so width and height are the full
            // physical display. If the lookup throws, both stay 0.
            wm.getDefaultDisplay().getRealMetrics(dm);
            width = dm.widthPixels;
            height = dm.heightPixels;
            LogManager.getInstance().log(TAG, "webview宽：" + width);
            LogManager.getInstance().log(TAG, "webview高：" + height);
        } catch (Exception e) {
            LogManager.getInstance().log(TAG, "获取屏幕宽高识别", e);
        }
        this.mWebView = new WebView(SystemUtils.getContext());
        rl.addView(this.mWebView);

        //设置下载点击回调
        class MyDownLoad implements DownloadListener {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only downloads whose URL ends in .apk are handed to an ACTION_VIEW intent for
                // another app to handle. Every other download is ignored.
                if (url.endsWith(".apk")) {
                    Uri uri = Uri.parse(url);//通过url定义一个Uri
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);//用Intent内置的ACTION_VIEW常量将Uri传入创建一个Intent由相应的活动响应这个Intent
                    startActivity(intent);
                }
            }
        }
        mWebView.setDownloadListener(new MyDownLoad());

        // The legacy openFileChooser overloads and onShowFileChooser all store their callback in a
        // field and open the same image chooser, and onActivityResult later answers whichever
        // field is set. Returning true from onShowFileChooser commits this activity to invoking
        // filePathCallback.
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });

        // Exposes JsMethed to page scripts as window.android. finish removes it again under the
        // same name.
        this.mWebView.addJavascriptInterface(new JsMethed(), "android");

        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long-pressing an image stores its URL in imgurl, which SaveImage reads on a
                // background thread. Whenever a hit-test result exists, the long click is
                // consumed, even for targets that are not images.
                WebView.HitTestResult result = ((WebView) view).getHitTestResult();
                if (null == result)
                    return false;
                int type = result.getType();
                if (type == WebView.HitTestResult.IMAGE_TYPE) {
                    // 获取图片路径
                    imgurl = result.getExtra();
                    LogManager.getInstance().log("downloadimg", imgurl);

                    new SaveImage().execute();
                }
                return true;
            }
        });

        // Missing keys read as 0, so a fixed page size is applied only when both webWidth and
        // webHeight are non-zero.
        int webH = data.optInt("webHeight");
        int webW = data.optInt("webWidth");
        int hideBtn = data.optInt("hideBackBtn");
        int closeButtonX = data.optInt("closeButtonX");
        int closeButtonY = data.optInt("closeButtonY");
        //设置窗口大小
        if (webH != 0 && webW != 0) {
            // Centres the fixed-size page. For example, a 1080x2400 screen with webW 900 and webH
            // 1600 places it at x 90, y 400; integer division drops an odd remainder pixel.
            this.mWebView.setX((width - webW) / 2);
            this.mWebView.setY((height - webH) / 2);
            RelativeLayout.LayoutParams webparams = new RelativeLayout.LayoutParams(
                    webW, webH);
            this.mWebView.setLayoutParams(webparams);
        } else {
            RelativeLayout.LayoutParams webparams = new RelativeLayout.LayoutParams(
                    width, height);
            this.mWebView.setLayoutParams(webparams);
        }


        Log.i(TAG, "Call WebViewActivity.onCreate");

        // UNSPECIFIED specs with size 0 let each button report the natural size of its background
        // drawable, which is used for positioning before any layout pass has run.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // hideBackBtn 0 (or absent) builds the close controls: a drop-down tab at the top, plus a
        // hidden strip, close icon and transparent hit area shown when the tab is tapped. Any
        // non-zero value leaves mDropDownBtn null, which setWebShow checks.
        if (hideBtn == 0) {
            this.mDropDownBtn = new Button(SystemUtils.getContext());
            this.mDropDownBtn.setBackgroundResource(R.drawable.dropbtn);
            rl.addView(this.mDropDownBtn);
            mDropDownBtn.setY(-30);
            mDropDownBtn.setScaleY(0.5f);

            mDropDownBtn.measure(widthSpec, heightSpec);
            //获取MeasureSpec值,即预期尺寸大小
            mDropDownBtn.setX((width - mDropDownBtn.getMeasuredWidth()) / 2);
            if (isFullScreen) {
                mDropDownBtn.setX(width - mDropDownBtn.getMeasuredWidth() - mDropDownBtn.getMeasuredWidth() / 3);
            }

            this.mBGRect = new Button(SystemUtils.getContext());
            this.mBGRect.setBackgroundResource(R.drawable.closeframe_db);
            rl.addView(this.mBGRect);
            this.mBGRect.setVisibility(View.INVISIBLE);
            this.mBGRect.setWidth(width);
            mBGRect.setScaleY(0.5f);
            //获取MeasureSpec值,即预期尺寸大小
            this.mBGRect.measure(widthSpec, heightSpec);
            int rectH = mBGRect.getMeasuredHeight();
            // Scale 0.5 shrinks the strip around its centre, so shifting it up by a quarter of its
            // measured height lines its visible top up with the screen top. For rectH 80, Y
            // becomes -80*5/10/2 = -20.
            mBGRect.setY(-rectH * 5 / 10 / 2);

            //关闭按钮
            this.mBackBtn = new Button(SystemUtils.getContext());
            this.mBackBtn.setVisibility(View.INVISIBLE);
            this.mBackBtn.setBackgroundResource(R.drawable.cbtn);
            mBackRect = new Button(SystemUtils.getContext());
            mBackRect.setVisibility(View.INVISIBLE);
            rl.addView(this.mBackBtn);
            rl.addView(mBackRect);

            this.mBackBtn.measure(widthSpec, heightSpec);
            this.mBackBtn.setScaleX(0.2f);
            this.mBackBtn.setScaleY(0.4f);
            this.mBackBtn.setY(-2);
            mBackRect.measure(widthSpec, heightSpec);
            mBackRect.setAlpha(0);
            // mBackRect is a fully transparent button half as wide as the close icon's measured
            // width, and it, not mBackBtn, receives the close tap. Its width is set through the
            // layout params that addView already assigned, so the change applies at the next
            // layout.
            mBackRect.getLayoutParams().width = mBackBtn.getMeasuredWidth() / 2;
            mBackRect.setY(-2);
            // The icon is scaled to 20% width around its centre, then pulled left by a third of
            // its measured width so it sits near the left edge.
            mBackBtn.setX(-mBackBtn.getMeasuredWidth() / 3);

            // Tapping the tab reveals the strip, icon and hit area and hides the tab. Tapping the
            // strip reverses this, so exactly one of the two states is visible.
            mDropDownBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mBackBtn.setVisibility(View.VISIBLE);
                    mBackRect.setVisibility(View.VISIBLE);
                    mBGRect.setVisibility(View.VISIBLE);
                    mDropDownBtn.setVisibility(View.INVISIBLE);


                }
            });
            mBGRect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mBackBtn.setVisibility(View.INVISIBLE);
                    mBackRect.setVisibility(View.INVISIBLE);
                    mBGRect.setVisibility(View.INVISIBLE);
                    mDropDownBtn.setVisibility(View.VISIBLE);
                }
            });
            LogManager.getInstance().log(TAG, "sssdqwdqw " + width + "-80");
            // Tells the host first, then tears the page down through the overridden finish.
            mBackRect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeEgretClose();
                    finish();
                }
            });

        }


        WebSettings webSettings = this.mWebView.getSettings();
        // This cache mode is replaced by LOAD_DEFAULT further down, before any load, so pages
        // follow normal HTTP cache rules.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);// 设置js可用
        webSettings.setSupportZoom(true);// 设置可以支持缩放
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);//设置可以访问文件

        webSettings.setBuiltInZoomControls(true);// 设置支持缩放
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        /**
         * 数据库缓存路径
         */
        String cachePath = AppActivity.mainActivity.getCacheDir().getAbsolutePath() + "/webcache/game" + ResLoad.gameid;
        Log.i("cachePath 1", getCacheDir().getAbsolutePath());
        Log.i("cachePath 2", cachePath);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        Log.i("databasepath", webSettings.getDatabasePath());

        CookieManager.getInstance().setAcceptCookie(true);

        //加载地址
        try {
            Map<String, String> map = new HashMap<>();

            // getString throws JSONException when webUrl is absent. That skips both the client
            // setup and the load, leaving an empty WebView.
            String url = data.getString("webUrl");

            // The page's own URL is sent as its Referer header on the first load.
            map.put("Referer", url);
            mWebView.setWebViewClient(new LocalWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Empty URLs and http/https links stay in the WebView through
                    // LocalWebViewClient. Any other scheme is handed to an external app, and if no
                    // app can handle it this activity closes. Returning true stops the WebView
                    // from trying to load the non-web scheme itself.
                    if (TextUtils.isEmpty(url)) {
                        return false;
                    }
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            Uri content_url = Uri.parse(url);
                            intent.setData(content_url);
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            finish();
                        }
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            // A webUrl containing a doctype marker is treated as a whole HTML document and loaded
            // inline with no base URL. Anything else is loaded as an address.
            if(url.indexOf("!doctype") < 0 && url.indexOf("!DOCTYPE") < 0){
                mWebView.loadUrl(url, map);
            }else{
                mWebView.loadDataWithBaseURL(null, url,  "text/html", "utf-8",  null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Keeps the page hidden behind the host until loadFinish calls setWebShow(true).
        if (isXiPi) {
            setWebShow(false);
            AppActivity.mainActivity.onResume();
        }

    }

    /**
     * Hides or shows the page together with the drop-down tab, when the tab exists. loadFinish
     * calls it with true once the page reports it is ready.
     */
    public void setWebShow(boolean is) {
        LogManager.getInstance().log(TAG, "setWebShow: " + is);
        if (!is) {
            if (mDropDownBtn != null) this.mDropDownBtn.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            if (mDropDownBtn != null) this.mDropDownBtn.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // 隐藏虚拟按键，并且全屏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN //hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Registers one process-wide lifecycle callback that compares each activity with the static
     * Instance. Because it reads Instance at event time, it keeps following later pages after the
     * first one is gone.
     */
    public void registerCallback() {
        registerNum++;
        if (registerNum > 1) return; //禁止多次注册
        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int activityNumber = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.e("EgretNative", "onActivityCreated " + activity.getLocalClassName());
                if (activity == Instance) isStop = false;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.e("EgretNative", "onActivityStarted：后台 --> 前台 " + activity.getLocalClassName());
                if (activity == Instance) isStop = false;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.e("EgretNative", "onActivityResumed 1 " + activity.getLocalClassName());
                if (activity == Instance) isStop = false;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.e("EgretNative", "onActivityPaused 1 " + activity.getLocalClassName());
                if (activity == Instance) isStop = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.e("EgretNative", "onActivityStopped " + activity.getLocalClassName());
                // 等待选图、拍照或设置页返回时不关闭网页
                if (activity == Instance && !Instance.awaitingResult) {
                    Instance.noticeEgretClose();
                    Instance.finish();
                    isStop = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.e("EgretNative", "onActivitySaveInstanceState " + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.e("EgretNative", "onActivityDestroyed " + activity.getLocalClassName());
                if (activity == Instance) isStop = false;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); //用于activity的再次被使用时，获取的intent为新的intent
        // An intent delivered to the running page with closeWebview equal to 1 closes it. Any
        // other value, including a missing extra (-1), leaves the page open.
        checkCloseWebview();
    }

    /**
     * Sends {"cmd":"closeWeb","code":0,"data":{"param":"fromNativeButton"}} to the host through
     * sendMessageToWeb. JSON errors are only logged.
     */
    public void noticeEgretClose() {
        HashMap<String, String> map = new HashMap<>();
        map.put("param", "fromNativeButton");
        JSONObject jsonResult = new JSONObject();
        JSONObject jsonData = new JSONObject();
        try {
            jsonResult.put("cmd", "closeWeb");
            jsonResult.put("code", 0);
            if (map.size() > 0) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    jsonData.put(key, value);
                }
            }
            jsonResult.put("data", jsonData);
            AppActivity.mainActivity.sendMessageToWeb(jsonResult.toString());
        } catch (Exception e) {
            LogManager.getInstance().log(TAG, "", e);
        }
    }

    public void checkCloseWebview() {
        LogManager.getInstance().log(TAG, "打开网页数据 关闭3");
        int isExit = getIntent().getIntExtra("closeWebview", -1);
        if (isExit == 1) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every close path runs through here: the WebView is stopped, its cache and history are
        // cleared, the bridge is removed and the view is destroyed before Activity.finish. Nulling
        // mWebView makes a second call skip the teardown and go straight to closeWebview.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.onPause();
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.removeJavascriptInterface("android");
            rl.removeView(mWebView);
            rl.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        LogManager.getInstance().log(TAG, "打开网页数据 关闭2");
        closeWebview();
    }

    /**
     * Calls Activity.finish directly and bypasses the WebView teardown in the override, so only
     * finish should call it after cleanup.
     */
    public void closeWebview() {
        LogManager.getInstance().log(TAG, "打开网页数据 关闭1");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogManager.getInstance().log(TAG, "WebActivity onDestroy");

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogManager.getInstance().log(TAG, "WebActivity onResume");
    }
    /**
     * Lets callers outside the class run onResume, which here only runs the base method and a log
     * line.
     */
    public void resume() {
        onResume();
    }

    /**
     * Requests only the listed permissions that are not yet granted, using request code 1, which
     * onRequestPermissionsResult matches. Nothing is requested when all are granted.
     */
    private void PermissionInit() {
        // 需要的所有权限
        final String[] allPermission = new String[]{Manifest.permission.CAMERA};
        List<String> needPermission = new ArrayList<String>();
        for (String per : allPermission) {
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                needPermission.add(per);
            }
        }
        if (needPermission.size() != 0) {
            ActivityCompat.requestPermissions(this, needPermission.toArray(new String[needPermission.size()]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Acts on the first denied permission only, then breaks. If the system will no
                // longer show the dialog, the user is sent to the app's settings page, with
                // awaitingResult set so the stop callback does not close the page; otherwise the
                // request is repeated.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        LogManager.getInstance().log("egererer", "23123123");
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            Toast.makeText(this, "点击权限，并打开全部权限", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            awaitingResult = true;
                            startActivityForResult(intent, 2);
                        } else {
                            PermissionInit();
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Bridge methods are invoked on a WebView background thread, so each method that touches views
     * or the host activity posts its work to the UI thread.
     */
    class JsMethed {
        public JsMethed(){ }

        @JavascriptInterface
        public void fromVueToGame(){
            Log.e("fromVueToGame","close web");
            // Notifies the host, resumes the main activity and closes this page, in that order.
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noticeEgretClose();
                    AppActivity.mainActivity.onResume();
                    finish();

                }
            });

        }
        @JavascriptInterface
        public void setMusic(final String data){
            Log.e("setMusic",data);
            // Forwards data unparsed, as the string value of the data field of a setMusic command.
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("cmd", "setMusic");
                        jsonResult.put("code", 0);
                        jsonResult.put("data", data);
                        AppActivity.mainActivity.sendMessageToWeb(jsonResult.toString());
                    } catch (Exception e){
                        LogManager.getInstance().log(TAG, "", e);
                    }

                }
            });
        }
        @JavascriptInterface
        public void reconnectGame(final int gameid){
            Log.e("reconnectGame","close web and reload"+gameid);
            // The page is closed first, and the enterGame command with the given gameid is sent
            // afterwards in the same UI-thread task, so the host receives closeWeb before
            // enterGame.
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    noticeEgretClose();
                    AppActivity.mainActivity.onResume();
                    finish();
                    try {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("cmd", "enterGame");
                        jsonResult.put("code", 0);
                        jsonResult.put("gameid", gameid);
                        AppActivity.mainActivity.sendMessageToWeb(jsonResult.toString());
                    } catch (Exception e){
                        LogManager.getInstance().log(TAG, "", e);
                    }

                }
            });

        }
        @JavascriptInterface
        public void loadFinish() {
            // Reports the READ_RES state to the host, closes LocalWebViewClient's open streams,
            // sends showWebMask so the host drops its waiting screen, shows the page and pauses
            // the main activity. Any exception stops the sequence at that step and is only logged.
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonResult = new JSONObject();
                    try {
                        AppActivity.mainActivity.noticeDownloadGameState(ResLoad.READ_RES, 100, 100, 2);
                        LocalWebViewClient.closeFileInputStreams();
                        jsonResult.put("cmd", "showWebMask");
                        jsonResult.put("code", 0);
                        String messageStr = jsonResult.toString();
                        LogManager.getInstance().log(TAG, messageStr);
                        AppActivity.mainActivity.sendMessageToWeb(messageStr);//通知host删掉等待界面
                        WebViewActivity.Instance.setWebShow(true);//显示网页层
                        AppActivity.mainActivity.onPause();
                    } catch (Exception e) {
                        LogManager.getInstance().log(TAG, "", e);
                    }
                }
            });

        }

        @JavascriptInterface
        public void vueRequestPermission() {
            // Lets the page start the camera permission request, which must run on the UI thread.
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionInit();
                }
            });
        }
        //定义供H5调用的方法，需加注解
        @JavascriptInterface
        public void exportExcel(String[]options,Object arr,String[]firstLine,String fileName){//点击按钮触发时调用
            //方法名与h5内定义时的相同即可
            LogManager.getInstance().log("openimage trigger","xxx");
            // Only logs and prints its arguments, on the bridge thread.
            System.out.println(options);
            System.out.println(arr);
        }
    }

    /**
     * The array callback is set by onShowFileChooser, the single callback by the openFileChooser
     * overloads. Each is nulled once it has been answered, so the same callback is never answered
     * twice.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private ValueCallback<Uri> uploadMessage;
    /**
     * True while a chooser, camera or settings screen started for a result is in front. This keeps
     * the lifecycle callback from closing the page; onActivityResult clears it.
     */
    private boolean awaitingResult;

    private void openImageChooserActivity() {
        // Building the chooser also prepares a fresh camera file path, so each upload attempt gets
        // its own target file.
        Intent i = createDefaultOpenableIntent();
        awaitingResult = true;
        startActivityForResult(i, 10000);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        awaitingResult = false;
        if (requestCode == 10000) {
            // With no waiting callback there is nothing to answer.
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // A RESULT_OK with no intent is taken as a camera capture, because the capture intent
            // writes to mCameraFilePath instead of returning a URI. The file's existence confirms
            // that a photo was actually saved.
            if (null == result && null == data && resultCode == RESULT_OK) {
                File cameraFile = new File(mCameraFilePath);
                if (cameraFile.exists()) {
                    Uri uri = Uri.fromFile(cameraFile);
                    if (uploadMessageAboveL != null) {
                        uploadMessageAboveL.onReceiveValue(new Uri[]{uri});
                        uploadMessageAboveL = null;
                    } else if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(uri);
                        uploadMessage = null;
                    }
                    return;
                }
            }
            // For gallery picks or cancellation, the array callback is answered by
            // onActivityResultAboveL, and the single callback gets the picked URI, or null on
            // cancel. Answering null still releases the WebView's pending chooser request.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }

    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 10000 || uploadMessageAboveL == null) return;
        Uri[] results = null;
        // ClipData is read first for multiple selections, but a non-null data string then replaces
        // the array with that single URI. For example, two clip items plus a data string yield one
        // URI. Cancelling, or getting no intent, gives null.
        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Offers gallery images and the camera in one chooser, with the camera intent added as an
     * extra initial option.
     */
    protected Intent createDefaultOpenableIntent() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        Intent chooser = Intent.createChooser(i, "上传图片");
        Parcelable[] parcelables = new Intent[]{createCameraIntent()};
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcelables);
        return chooser;
    }

    private String mCameraFilePath = "";

    private Intent createCameraIntent() {
        // Each call creates a timestamped .jpg path under DCIM/browser-photo and tells the camera
        // app to write there. mCameraFilePath keeps that path for onActivityResult.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photo");
        cameraDataDir.mkdirs();
        mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }

    private void SetLocalEache(WebView webView) {
        // Applies cache-first loading and DOM storage to the given WebView.
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
    }

    /**
     * Downloads imgurl on a background thread into the Download folder of external storage, named
     * by the current time in milliseconds with a .jpg suffix. It returns a message string on both
     * success and failure, which onPostExecute shows as a toast on the UI thread.
     */
    private class SaveImage extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            String result;
            try {
                String root = Environment.getExternalStorageDirectory().toString();
                File dir = new File(root + "/Download");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // 获取后缀名
                int index = imgurl.lastIndexOf(".");
                String endfix = imgurl.substring(index);
                // 设置路径
                File file = new File(root + "/Download/" + new Date().getTime() + ".jpg");

                URL url = new URL(imgurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20000);

                int responseCode = conn.getResponseCode();
                // Only HTTP 200 is accepted. Any other status becomes an IOException whose message
                // ends up in the failure toast.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    throw new IOException("HTTP " + responseCode);
                }

                byte[] buffer = new byte[4096];
                int len = 0;
                // Copies 4096 bytes at a time. try-with-resources closes both streams even when a
                // read or write fails.
                try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    while ((len = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                }
                result = "图片已保存至：" + file.getAbsolutePath();
            } catch (Exception e) {
                // Any failure returns the failure text instead of throwing, including a malformed
                // URL and an imgurl with no dot, where substring(-1) throws.
                result = "保存失败！" + e.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Written by the long-click handler on the UI thread and read by SaveImage on its background
     * thread.
     */
    private String imgurl = "";
}
