/*
 * Hosts a full-screen WebView that the game opens on top of its main activity, and carries
 * messages between the page, the native layer and the game script. onCreate reads a JSON "data"
 * extra to size and load the page, then builds a small overlay: a drop-down handle that reveals a
 * close strip. Page JavaScript calls the JavascriptBridge methods, which post to the UI thread and
 * answer the game through JsbBridge.sendToScript with JSON carrying a "cmd" field. A process-wide
 * lifecycle callback closes the page whenever it goes to the background, except while
 * awaitingResult marks a chooser or settings screen that was opened on purpose. The static
 * Instance, isOverturn and isEgretGame flags are shared with other classes, and finish() resets
 * the last two.
 */
package com.cocos.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.game.utils.SystemUtils;
import com.cocos.lib.JsbBridge;
import com.bellatro.jackpot.bonanza.vegas.casino.R;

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

public class WebViewActivity extends Activity
{
    public static final String TAG = "WebViewActivity";
    /**
     * Static layout flag set outside this class; when true, the default WebView size is forced to
     * portrait shape, and finish() resets it to false.
     */
    public static boolean isOverturn = false;
    public static boolean isEgretGame = false;
    /**
     * Unlike the other two static flags, finish() never resets this one, so it stays set for later
     * pages in the same process.
     */
    public static boolean isXiPi = false;
    private WebView mWebView;
    private Button mBackBtn;
    private Button mBackRect;
    private Button mBGRect;
    private Button mDropDownBtn;
    private RelativeLayout rl;
    private View rechargeView;
    /**
     * The URL of the last long-pressed image, written by the long-click listener and read later by
     * SaveImageTask on a background thread.
     */
    private String imgurl = "";


    private Timer timer;

    /**
     * The most recently created instance; onCreate sets it before registering callbacks, so the
     * lifecycle callbacks and loadFinish always refer to the newest page.
     */
    public static WebViewActivity Instance;
    /**
     * Set to true only when the lifecycle callback closes this page on stop, and set back to false
     * on every other lifecycle event of Instance.
     */
    public static boolean isStop;
    /**
     * Counts onCreate calls in the process; registerCallback uses it so that the lifecycle
     * callbacks are registered only on the first call.
     */
    public static int registerNum;
    /**
     * Sends {"cmd":"closeWeb","code":0,"data":{"param":"fromNativeButton"}} to the game script; a
     * JSON error is only logged, so callers go on closing the page either way.
     */
    public void noticeEgretClose(){
        HashMap<String, Object> data = new HashMap<>();
        data.put("param", "fromNativeButton");
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonData = new JSONObject();
        try {
            jsonObject.put("cmd", "closeWeb");
            jsonObject.put("code", 0);
            

            if (data.size() > 0) {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    jsonData.put(entry.getKey(), entry.getValue());
                }
            }
            jsonObject.put("data", jsonData);
            JsbBridge.sendToScript(jsonObject.toString());
        }catch (Exception e){
            Log.d(TAG,"",e);
        }
    }

    /**
     * Registered under the name "android", so page scripts call window.android.<method>(). The
     * WebView runs these on its own background thread, which is why each method that touches views
     * or activities posts its work through runOnUiThread.
     */
    class JavascriptBridge {
        @JavascriptInterface
        public void fromVueToGame() {
            Log.e("fromVueToGame", "close web");
            // The game is told first, then the main activity is resumed, and then this page is
            // torn down.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.noticeEgretClose();
                    AppActivity.mainActivity.onResume();
                    WebViewActivity.this.finish();

                }
            });
        }


        @JavascriptInterface
        public void reconnectGame(final int gameid) {

            Log.e("reconnectGame", "close web and reload" + gameid);
            // finish() only tears down the WebView and schedules the activity to close, so the
            // enterGame message below still goes out, always after closeWeb. With gameid 7 the
            // script receives {"cmd":"enterGame","code":0,"gameid":7}.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.noticeEgretClose();
                    AppActivity.mainActivity.onResume();
                    WebViewActivity.this.finish();

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("cmd", "enterGame");
                        jsonObject.put("code", 0);
                        jsonObject.put("gameid",gameid);
                        JsbBridge.sendToScript(jsonObject.toString());
                    } catch (Exception e) {
                        Log.d(TAG,"",e);
                    }

                }
            });
        }
        @JavascriptInterface
        public void loadFinish() {
            // Called by the page once it has loaded: it reports the read-resource state as 100 of
            // 100 and closes the LocalWebViewClient file streams. It then asks the script for
            // "showWebMask", shows the WebView and pauses the main activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        AppActivity.mainActivity.noticeDownloadGameState(ResLoad.READ_RES, 100,100, 2);
                        LocalWebViewClient.closeFileInputStreams();
                        jsonObject.put("cmd", "showWebMask");
                        jsonObject.put("code", 0);
                        Log.d(TAG, jsonObject.toString());
                        JsbBridge.sendToScript(jsonObject.toString());
                        Instance.setWebShow(true);
                        AppActivity.mainActivity.onPause();
                    } catch (Exception e) {
                        Log.d(TAG,"",e);
                    }
                }
            });
        }

        @JavascriptInterface
        public void exportExcel(String[] data, Object th, String[] filterVal, String json) {
            Log.d("openimage trigger", "xxx");
            System.out.println(data);
            System.out.println(th);
        }

        @JavascriptInterface
        public void vueRequestPermission() {
            // Posts to the UI thread because requestPermissions must be called from the activity's
            // main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionInit();
                }
            });

        }
    }

    /**
     * The drop-down handle is shown and hidden together with the page, so it is never left
     * floating over a hidden WebView.
     */
    public void setWebShow(boolean is) {
        Log.d(TAG, "setWebShow: " + is);
        if (!is) {
            mDropDownBtn.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            mDropDownBtn.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests, with request code 1, only those permissions in the list not yet granted; when all
     * are granted no dialog appears. onRequestPermissionsResult handles the answer.
     */
    private void PermissionInit() {
        //运行时权限
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
        };

        List<String> mPermissionList = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        if (mPermissionList.size() != 0) {
            //请求权限
            ActivityCompat.requestPermissions(this,
                    mPermissionList.toArray(new String[mPermissionList.size()]),
                    1);
        }
    }

    /**
     * Prefers cached responses and turns on DOM storage for the given WebView.
     */
    private void SetLocalEache(WebView curWebView) {
        WebSettings webSettings = curWebView.getSettings();
        //优先使用缓存，没有缓存再从网络获取
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //设置将js本地缓存
        webSettings.setDomStorageEnabled(true);
    }

    /**
     * Builds a camera capture intent whose output goes to a new file under DCIM/browser-photo, and
     * records that path in mCameraFilePath so onActivityResult can find the photo when the camera
     * returns no intent.
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //指定开启系统相机的Action
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator +
                "browser-photo");
        cameraDataDir.mkdirs();
        // The file name is the current time in milliseconds, e.g. 1700000000000.jpg, so each
        // capture gets its own file.
        mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis
                () + ".jpg";
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }

    /**
     * Path of the most recent camera output file; empty until createCameraIntent runs.
     */
    private String mCameraFilePath = "";//相机拍照保存的文件路径

    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback the WebView passes to onShowFileChooser; it must receive exactly one onReceiveValue
     * call (null on cancel) and is cleared right after.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    // 等待选图、拍照或设置页返回时，页面切到后台也不关闭
    private boolean awaitingResult;

    /**
     * Turns a chooser result into the URI array for uploadMessageAboveL. Multi-select ClipData
     * gives one URI per item, but a non-null data string then replaces them with a single URI. A
     * cancelled result or a null intent sends null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 10000 || uploadMessageAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // Example: ClipData with 3 items and a data string gives 1 URI; ClipData with 3
                // items and no data string gives 3.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * awaitingResult is set before starting the chooser so that the lifecycle callback does not
     * close this page when the chooser hides it.
     */
    private void openImageChooserActivity() {
        Intent i = createDefaultOpenableIntent();
        awaitingResult = true;
        startActivityForResult(i, 10000);
    }

    /**
     * Wraps a GET_CONTENT image picker in a chooser and adds the camera intent as an extra choice;
     * building it also creates the camera file path.
     */
    protected Intent createDefaultOpenableIntent() {
        // Create and return a chooser for picking an image,
        // offering the camera as an additional option.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        Intent chooser = Intent.createChooser(i, "上传图片");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{createCameraIntent()});
        return chooser;
    }

    /**
     * Delivers the file chooser result back to the page. The camera returns OK with no intent
     * because it writes to the EXTRA_OUTPUT file, so that case is handled apart from gallery picks
     * and cancels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every request code, including the settings screen started with code 2, so
        // later stops close the page again.
        awaitingResult = false;
        if (requestCode == 10000) {

            if (this.uploadMessage != null || this.uploadMessageAboveL != null) {
                Uri result = null;
                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }
                // The else branch runs only when resultCode is OK and data is null, which is the
                // camera case; a picked image, any returned intent or a cancel all take this
                // branch.
                if (result != null || data != null || resultCode != Activity.RESULT_OK) {
                    if (uploadMessageAboveL != null) {
                        onActivityResultAboveL(requestCode, resultCode, data);
                    } else {
                        if (uploadMessage != null) {
                            uploadMessage.onReceiveValue(result);
                            uploadMessage = null;
                        }
                    }
                } else {
                    // 相机拍照返回时没有intent，直接使用拍照保存的文件
                    File cameraFile = new File(mCameraFilePath);
                    if (cameraFile.exists()) {
                        Uri cameraResult = Uri.fromFile(cameraFile);
                        if (uploadMessageAboveL != null) {
                            uploadMessageAboveL.onReceiveValue(new Uri[]{cameraResult});
                            uploadMessageAboveL = null;
                        } else {
                            if (uploadMessage != null) {
                                uploadMessage.onReceiveValue(cameraResult);
                                uploadMessage = null;
                            }
                        }
                    } else {
                        // 拍照文件不存在时回传空结果，页面才能再次选择文件
                        onActivityResultAboveL(requestCode, Activity.RESULT_CANCELED, data);
                    }
                }
            }
        }
    }

    /**
     * Builds the page from the JSON "data" extra, using the keys visible, webWidth, webHeight and
     * webUrl. It applies orientation, size, overlay buttons, WebView settings and the URL, in that
     * order.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before registerCallback so the lifecycle callbacks match this instance from its
        // first event.
        WebViewActivity.Instance=this;
        registerCallback();
        // Calls the focus handler by hand so the immersive full-screen flags apply at once instead
        // of waiting for the first focus change.
        onWindowFocusChanged(true);
        Log.i(TAG, "Call WebViewActivity.onCreate1111");


        Intent intent = getIntent();

        JSONObject obj = null;
        int orientation = -1;


        try {
            obj = new JSONObject(intent.getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Orientation is applied only when "visible" is not 10: an "orientation" extra of 2 gives
        // sensor landscape, 1 gives portrait, and anything else leaves it unchanged.
        if(obj.optInt("visible")!=10){
            Log.e("aaaaaaaaaad", "sssdwd");
            orientation = intent.getIntExtra("orientation", -1);
            if (orientation == 2) {
                //landscape
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (orientation == 1) {
                //prot
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }


        rl = new RelativeLayout(SystemUtils.getContext());
        setContentView(rl);

        DisplayMetrics outMetrics = new DisplayMetrics();
        int realWidth = 0;
        int realHeight  = 0;
        int screeHeight;
        int screenWidth;
        try {
            // getRealMetrics reports the full display, including the status and navigation bar
            // areas, which fits the immersive flags used here.
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            // 获取屏幕信息
            windowManager.getDefaultDisplay().getRealMetrics(outMetrics);
            realWidth = outMetrics.widthPixels;
            realHeight  = outMetrics.heightPixels;
            screenWidth = realWidth;
            screeHeight = realHeight;
            Log.d(TAG, "webview宽：" + screenWidth);
            Log.d(TAG, "webview高：" + screeHeight);
        }catch (Exception e){
            screeHeight = realHeight;
            screenWidth = realWidth;
            Log.d(TAG, "获取屏幕宽高识别",e);
        }
        mWebView = new WebView(SystemUtils.getContext());
        rl.addView(mWebView);
        // Only URLs ending in ".apk" are passed to the system as a VIEW intent; every other
        // download is ignored.
        class ApkDownloadListener implements DownloadListener {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (url.endsWith(".apk")) {
                    Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                 }
            }
        }
        mWebView.setDownloadListener(new ApkDownloadListener());


        // Returning true from onShowFileChooser means this activity owns the callback and must
        // answer it, which onActivityResult always does for request code 10000.
        mWebView.setWebChromeClient(new WebChromeClient() {
            //扩展支持Android5.0
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            uploadMessageAboveL = valueCallback;
             openImageChooserActivity();
                return true;
            }
        });

        mWebView.addJavascriptInterface(new JavascriptBridge(), "android");

        //设置长按监听
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
                if ((hitTestResult == null)) {
                    return false;
                }
                //判断被点击的类型，这里只处理图片类型
                switch (hitTestResult.getType()) {
                    // The URL is stored in the field, not passed to execute(), so SaveImageTask
                    // reads whatever imgurl holds when it runs.
                    case WebView.HitTestResult.IMAGE_TYPE:
                        //获取长按的图片的路径
                        imgurl = hitTestResult.getExtra();
                        Log.d("downloadimg", imgurl);
                        //启用一个子线程进行下载
                        new SaveImageTask().execute();

                        break;
                    case WebView.HitTestResult.ANCHOR_TYPE:
                        break;
                }
                // Returns true for every hit type, including links, so the WebView's default
                // long-press action never runs; only a null hit test lets it through.
                return true;
            }
        });
        int webHeight =obj.optInt("webHeight");
        int webWidth =obj.optInt("webWidth");
        int closeButtonX =obj.optInt("closeButtonX");
        int closeButtonY =obj.optInt("closeButtonY");
        // A custom size is used only when both webWidth and webHeight are non-zero, and the page
        // is then centred. Example: a 1080x2400 screen with a 1000x2000 page gives x=40 and y=200.
        if (webHeight!=0&&webWidth!=0) {
            mWebView.setX((screenWidth - webWidth) / 2);
            mWebView.setY((screeHeight - webHeight) / 2);
            RelativeLayout.LayoutParams llParam = new RelativeLayout.LayoutParams(webWidth, webHeight);
            mWebView.setLayoutParams(llParam);
        } else {
            RelativeLayout.LayoutParams llParam;
            // The shorter side becomes the width, e.g. 2400x1080 turns into a 1080x2400 layout.
            if (isOverturn) {
                int tempW = screenWidth;
                int tempH = screeHeight;
                if(screenWidth > screeHeight){
                    tempW = screeHeight;
                    tempH = screenWidth;
                }
                llParam = new RelativeLayout.LayoutParams(tempW, tempH);
                Log.d(TAG,"llwebview宽000："+tempW+" screeHeight+:"+tempH);
            } else {
                llParam = new RelativeLayout.LayoutParams(screenWidth, screeHeight);
            }
            mWebView.setLayoutParams(llParam);
            Log.d(TAG,"llwebview宽："+isOverturn+"  "+screenWidth+" screeHeight+:"+screeHeight);
        }
        Log.i(TAG, "Call WebViewActivity.onCreate");

        int widthMsSpec, heightMsSpec;
        // UNSPECIFIED specs let each button measure at its natural drawable size, which the
        // offsets below are derived from.
        widthMsSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        heightMsSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);



        mDropDownBtn = new Button(SystemUtils.getContext()); // 在屏幕中间创建一个按钮
        mDropDownBtn.setBackgroundResource(R.drawable.dropbtn);
        mDropDownBtn.setPadding(0, 0, 0, 0);
        mDropDownBtn.setMinWidth(0);
        mDropDownBtn.setMinHeight(0);
        mDropDownBtn.setBackgroundTintList(null);
        mDropDownBtn.setForeground(null);
        // Pivot values are in pixels, so 0.5 puts the pivot at the top-left corner, and the 0.5
        // scale shrinks the handle toward that corner instead of its centre.
        mDropDownBtn.setPivotX(0.5f);
        mDropDownBtn.setPivotY(0.5f);
        mDropDownBtn.setTranslationX(0);
        rl.addView(mDropDownBtn);
        mDropDownBtn.setY(-2);
        mDropDownBtn.setScaleX(0.5f);
        mDropDownBtn.setScaleY(0.5f);

// 延迟计算居中位置，确保视图尺寸已完成测量
        mDropDownBtn.post(new Runnable() {
            @Override
            public void run() {
                // 测量按钮尺寸
                mDropDownBtn.measure(widthMsSpec, heightMsSpec);

                // 获取父布局宽度
                int parentWidth = rl.getWidth();
                // The handle is centred across the layout width, but across its height when
                // isEgretGame is set.
                int screenHeight = parentWidth;
                if(isEgretGame){
                    screenHeight = rl.getHeight() ;
                }

                // 计算按钮实际渲染宽度（考虑缩放）
                float scaledButtonWidth = mDropDownBtn.getMeasuredWidth() * mDropDownBtn.getScaleX();

                // 计算居中位置：(父布局宽度 - 按钮宽度) / 2
                // 考虑父布局的内边距（可选，如果父布局有padding需加上）
                int parentPaddingLeft = rl.getPaddingLeft();
                int parentPaddingRight = rl.getPaddingRight();
                // Example: width 1080, no padding and a measured width of 200 scaled by 0.5 gives
                // 490, the left edge of a 100-pixel handle centred on 540.
                float finalCenterX = parentPaddingLeft + (screenHeight - parentPaddingLeft - parentPaddingRight - scaledButtonWidth) / 2;

                // 设置按钮X坐标（垂直Y坐标保持-2不变）
                mDropDownBtn.setX(finalCenterX);

                // （可选）输出计算结果用于调试
                Log.d("CenterDebug",
                        "parentPaddingLeft=" + parentPaddingLeft +
                                ", parentPaddingRight=" + parentPaddingRight +
                                ", buttonMinWidth=" + mDropDownBtn.getMinWidth() +
                                ", buttonPivotX=" + mDropDownBtn.getPivotX() +
                                ", finalCenterX=" + finalCenterX
                );
            }
        });





        // A full-width strip, hidden until the drop-down handle is tapped; tapping it hides the
        // close controls again.
        mBGRect = new Button(SystemUtils.getContext());
        mBGRect.setBackgroundResource(R.drawable.closeframe_db);
        rl.addView(mBGRect);
        mBGRect.setVisibility(View.INVISIBLE);
        mBGRect.setWidth(screenWidth);
        mBGRect.setScaleY(0.5f);
        mBGRect.measure(widthMsSpec, heightMsSpec);
        // Integer maths: a measured height of 100 gives -25. Scaling by 0.5 around the default
        // centre pivot leaves the visible band at 25..75, so this shift moves it to 0..50.
        mBGRect.setY(-mBGRect.getMeasuredHeight() * 5 / 10 / 2);


        // mBackBtn is only the visible close icon with no click handler; mBackRect is a
        // transparent button that takes the close tap.
        mBackBtn = new Button(SystemUtils.getContext());
        mBackBtn.setVisibility(View.INVISIBLE);
        mBackBtn.setBackgroundResource(R.drawable.cbtn);
        mBackRect = new Button(SystemUtils.getContext());
        mBackRect.setVisibility(View.INVISIBLE);
        rl.addView(mBackBtn);
        rl.addView(mBackRect);
        mBackBtn.measure(widthMsSpec, heightMsSpec);
        mBackBtn.setScaleX(0.4f);
        mBackBtn.setScaleY(0.4f);
        mBackBtn.setY(-40);
        mBackRect.measure(widthMsSpec, heightMsSpec);
        mBackRect.setAlpha(0);
        // The tap area is half the icon's unscaled measured width, e.g. 75 for a 150-pixel icon.
        mBackRect.getLayoutParams().width = mBackBtn.getMeasuredWidth() / 2;
        mBackRect.setY(-2);
        // Example: a measured width of 150 gives an x of -30.
        mBackBtn.setX(-mBackBtn.getMeasuredWidth() / 3 + 20);


        // Swaps the handle for the close strip, icon and tap area.
        mDropDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("EgretNative====", "____________________");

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
        Log.d(TAG, "sssdqwdqw " + screenWidth + "-80");
        // Notifies the game and closes without resuming the main activity, unlike the page-driven
        // close in fromVueToGame.
        mBackRect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                WebViewActivity.this.noticeEgretClose();
                WebViewActivity.this.finish();



            }
        });

        WebSettings settings = mWebView.getSettings();
        //优先使用缓存，没有缓存再从网络获取
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);//自适应屏幕
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        String cachePath = AppActivity.mainActivity.getCacheDir().getAbsolutePath() + "/webcache/game" + ResLoad.gameid;
        Log.i("cachePath 1", getCacheDir().getAbsolutePath());

        Log.i("cachePath 2", cachePath);
        // This later call overrides the cache mode set above, so the page loads with LOAD_DEFAULT.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        Log.i("databasepath", settings.getDatabasePath());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        try {
            Map<String, String> map = new HashMap<String, String>();
            // The page URL is sent as its own Referer header with the first request.
            map.put("Referer", obj.getString("webUrl"));

            mWebView.setWebViewClient(new LocalWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (TextUtils.isEmpty(url)) {
                        return false;
                    }
                    // Non-http(s) schemes are handed to the system; if no app handles one, the
                    // whole page closes. Either way the WebView does not load it.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        try {
                            final Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // 防止没有安装的情况
                            WebViewActivity.this.finish();
                        }
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            String url = obj.getString("webUrl");
            // A string containing "!doctype" or "!DOCTYPE" is treated as markup and loaded with no
            // base URL; anything else is loaded as a URL with the Referer header.
            if (url.indexOf("!doctype") < 0 && url.indexOf("!DOCTYPE") < 0) {
                //加载http网址
                mWebView.loadUrl(url, map);
            } else {
                //加载HTML内容
                mWebView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The page starts hidden while the main activity resumes; loadFinish later makes it
        // visible.
        if(isXiPi){
            setWebShow(false);
            AppActivity.mainActivity.onResume();
        }
    }

    /**
     * Shows a full-screen guide overlay with the given text; any tap on it dismisses it and brings
     * back the drop-down handle. It does nothing once the page has been torn down.
     */
    public void openGuideCloseWindow(String guideText){
        AppActivity.mainActivity.runOnUiThread(()->{
            if(mWebView==null||rl==null){
                return;
            }

            mDropDownBtn.setVisibility(View.INVISIBLE);

            View contentView = LayoutInflater.from(SystemUtils.getContext()).inflate(R.layout.guide_close_game_panel, null);


            // Posted to rl so the popup is created after layout, when rl.getWidth() and
            // getHeight() hold real sizes.
            rl.post(() -> {
                int width = rl.getWidth();
                int height = rl.getHeight();

                PopupWindow popupWindow = new PopupWindow(
                        contentView,
                        width,
                        height,
                        true
                );

                popupWindow.setClippingEnabled(false);
                popupWindow.setAnimationStyle(0);
                popupWindow.setIsClippedToScreen(false);

                // The bottom padding is saved before it is zeroed, and both the tap handler and
                // the dismiss listener put it back, so it is restored however the popup closes.
                int originalPaddingBottom = rl.getPaddingBottom();
                rl.setPadding(
                        rl.getPaddingLeft(),
                        rl.getPaddingTop(),
                        rl.getPaddingRight(),
                        0
                );

                popupWindow.setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT)
                );
                contentView.setOnClickListener(v -> {
                    mDropDownBtn.setVisibility(View.VISIBLE);
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        rl.setPadding(
                                rl.getPaddingLeft(),
                                rl.getPaddingTop(),
                                rl.getPaddingRight(),
                                originalPaddingBottom
                        );
                    }
                });
                popupWindow.setOnDismissListener(() -> {
                    rl.setPadding(
                            rl.getPaddingLeft(),
                            rl.getPaddingTop(),
                            rl.getPaddingRight(),
                            originalPaddingBottom
                    );
                });
                ((TextView) contentView.findViewById(R.id.guide_text)).setText(guideText);

                // Anchored at the top-left with clipping off so the popup covers the whole layout.
                popupWindow.showAtLocation(
                        rl,
                        Gravity.TOP | Gravity.START,
                        0,
                        0
                );
            });
        });
    }

    /**
     * Shows a title, description and confirm-text dialog over the page and reports the choice
     * through closeRechargeWindow: 0 for close and 1 for confirm.
     */
    public void openRechargeWindow(String description,String title,String rechargeText,int isOverturn){
        AppActivity.mainActivity.runOnUiThread(()->{
            // rechargeView doubles as an open flag: a second call while one is showing does
            // nothing until a button clears it.
            if(rechargeView!=null){
                return;
            }
            if(mWebView==null||rl==null){
                return;
            }

            rechargeView = LayoutInflater.from(SystemUtils.getContext()).inflate(R.layout.recharge_window, null);


            rl.post(() -> {
                int width = rl.getWidth();
                int height = rl.getHeight();

                PopupWindow popupWindow = new PopupWindow(
                        rechargeView,
                        width,
                        height,
                        true
                );

                popupWindow.setClippingEnabled(false);
                popupWindow.setAnimationStyle(0);
                popupWindow.setIsClippedToScreen(false);

                int originalPaddingBottom = rl.getPaddingBottom();
                rl.setPadding(
                        rl.getPaddingLeft(),
                        rl.getPaddingTop(),
                        rl.getPaddingRight(),
                        0
                );

                popupWindow.setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT)
                );

                ((TextView) rechargeView.findViewById(R.id.tv_title)).setText(title);
                ((TextView) rechargeView.findViewById(R.id.tv_description)).setText(description);
                ((TextView) rechargeView.findViewById(R.id.tv_confirm_text)).setText(rechargeText);

                // The main activity is told first, then the popup is dismissed and the open flag
                // cleared.
                rechargeView.findViewById(R.id.btn_close).setOnClickListener(v -> {
                    AppActivity.mainActivity.closeRechargeWindow(0);
                    popupWindow.dismiss();
                    rechargeView = null;
                    rl.setPadding(
                            rl.getPaddingLeft(),
                            rl.getPaddingTop(),
                            rl.getPaddingRight(),
                            originalPaddingBottom
                    );
                });

                rechargeView.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
                    AppActivity.mainActivity.closeRechargeWindow(1);
                    popupWindow.dismiss();
                    rechargeView = null;
                    rl.setPadding(
                            rl.getPaddingLeft(),
                            rl.getPaddingTop(),
                            rl.getPaddingRight(),
                            originalPaddingBottom
                    );
                });

                popupWindow.setOnDismissListener(() -> {
                    rl.setPadding(
                            rl.getPaddingLeft(),
                            rl.getPaddingTop(),
                            rl.getPaddingRight(),
                            originalPaddingBottom
                    );
                });

                popupWindow.showAtLocation(
                        rl,
                        Gravity.TOP | Gravity.START,
                        0,
                        0
                );
            });
        });
    }

    /**
     * Registers one process-wide lifecycle listener the first time it is called; later calls only
     * bump registerNum. Because it compares each activity with the static Instance, it keeps
     * working for every later page.
     */
    public void registerCallback(){
        registerNum ++;
        if(registerNum>1){
            return;
        }

        Log.e("EgretNative------",""+registerNum);
        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            private int counter = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.e("EgretNative", "onActivityCreated " + activity.getLocalClassName());
                // Events from other activities, such as the main game or a chooser, only log.
                if (activity == Instance) {
                    isStop = false;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.e("EgretNative", "onActivityDestroyed " + activity.getLocalClassName());
                if (activity == Instance) {
                    isStop = false;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.e("EgretNative", "onActivityPaused 1 " + activity.getLocalClassName());
                if (activity == Instance) {
                    isStop = false;
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.e("EgretNative====", "onActivityResumed 1 " + activity.getLocalClassName());

                if (activity == Instance) {

                    isStop = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Log.e("EgretNative", "onActivitySaveInstanceState " + activity.getLocalClassName());

            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.e("EgretNative", "onActivityStarted：后台 --> 前台 " + activity.getLocalClassName());
                if (activity == Instance) {

                    isStop = false;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.e("EgretNative", "onActivityStopped " + activity.getLocalClassName());

                // Going to the background closes the page and notifies the game, unless a chooser
                // or the settings screen opened by this page is expected to return.
                if(activity == Instance && !Instance.awaitingResult){
                    // 网页切到后台时通知关闭并结束网页（等待其他页面返回结果时除外）
                    WebViewActivity.Instance.noticeEgretClose();
                    WebViewActivity.Instance.finish();
                    isStop = true;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "WebActivity onResume");


    }

    /**
     * Public entry point that runs onResume directly, which here only logs.
     */
    public void resume() {
        onResume();
    }

    /**
     * Reapplies immersive sticky full-screen flags each time the window gains focus, since dialogs
     * or the system can bring the bars back; losing focus changes nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int uiFlags;
        if (hasFocus) {
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            this.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

    /**
     * Calls Activity.finish directly, skipping the WebView teardown in the finish override.
     */
    public void closeWebview() {
        Log.d(TAG, "打开网页数据 关闭1");
        super.finish();
    }

    /**
     * Closes the page only when the current intent carries a "closeWebview" extra equal to 1.
     */
    public void checkCloseWebview() {
        Log.d(TAG, "打开网页数据 关闭3");
        Intent intent = this.getIntent();
        int code = intent.getIntExtra("closeWebview", -1);
        if (code == 1) {
            this.finish();
        }

    }

    /**
     * Acts on the first denied permission only, then returns.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Log.d("egererer", "23123123");
                    // False after the user has chosen not to be asked again, and then the app
                    // settings screen is the only way left to grant it; otherwise the request is
                    // simply repeated.
                    boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    //用户选择了拒绝获取权限并选择禁止后不再询问
                    if (!showRequestPermission) {
                        Toast.makeText(this, "点击权限，并打开全部权限", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Marked as awaited so leaving for settings does not close the page;
                        // onActivityResult clears the flag on return.
                        awaitingResult = true;
                        startActivityForResult(intent, 2);
                        return;
                    } else {
                        PermissionInit();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Downloads the image at imgurl into external Download/<millis>.jpg and toasts a success or
     * failure message.
     */
    private class SaveImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                String sdCard = Environment.getExternalStorageDirectory().toString();
                File directory = new File(sdCard + "/Download");
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // A URL with no "." makes lastIndexOf return -1 and substring throw; the catch
                // turns that into the failure message.
                int beginIndex = imgurl.lastIndexOf(".");
                final String imgType = imgurl.substring(beginIndex);
                final String picPath = sdCard + "/Download/" + (new Date()).getTime() + ".jpg";
                final File mdowloadImgFilePath = new File(picPath);
                HttpURLConnection conn = (HttpURLConnection) new URL(imgurl).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20 * 1000);
                int responseCode = conn.getResponseCode();
                // Any status other than 200 becomes an exception, so the user sees the failure
                // text followed by "HTTP <code>".
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    throw new IOException("HTTP " + responseCode);
                }
                byte[] getData = new byte[4096];
                int readSize;
                try (InputStream inputStream = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(mdowloadImgFilePath)) {
                    while ((readSize = inputStream.read(getData)) != -1) {
                        fos.write(getData, 0, readSize);
                    }
                }

                return "图片已保存至：" + mdowloadImgFilePath.getAbsolutePath();
            } catch (Exception e) {
                return "保存失败！" + e.getLocalizedMessage();
            }
        }

        /**
         * Runs on the UI thread, so the toast is shown from there.
         */
        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "WebActivity onDestroy");

    }

    /**
     * Stops and clears the WebView, removes the bridge and all overlay views, destroys it and
     * resets the two static layout flags. The null check makes repeat calls skip the teardown but
     * still close the activity.
     */
    @Override
    public void finish() {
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
            isOverturn = false;
            isEgretGame = false;
        }

        Log.d(TAG, "打开网页数据 关闭2");
        // Delegates to closeWebview, which calls the framework finish and so avoids running this
        // override again.
        closeWebview();
    }

    /**
     * When this activity is reused, the new intent replaces the stored one first, so
     * checkCloseWebview reads its extras rather than the launch intent's.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        checkCloseWebview();
    }

}
