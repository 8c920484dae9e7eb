/*
 * Serves game files to a WebView from a local cache under the app's cache directory. Once gameid
 * is nonzero, a request whose URL contains ".com/" and "game" is mapped to webcache/<first path
 * segment>/<rest>. An existing file is returned as a stream; a missing one is queued for download
 * through ResLoad, and the request falls back to normal loading. Each matched request also bumps
 * ResLoad's progress count, reports it to the main activity and adds to the timing statics.
 * Streams handed out stay open until closeFileInputStreams runs.
 */
package com.cocos.game;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalWebViewClient extends WebViewClient {
    String TAG = LocalWebViewClient.class.getSimpleName();

    /**
     * Streams handed to the WebView stay open and are listed here until closeFileInputStreams
     * runs. The list grows by one for every file served from the cache. The WebView serves files
     * on its own threads, so the list is only touched while holding the class lock.
     */
    private static List<FileInputStream> fileInputStreams = new ArrayList<>();

    /**
     * Closes the listed streams newest first, then empties the list; the class lock keeps this
     * from racing the add in shouldInterceptRequest.
     */
    public static synchronized void closeFileInputStreams(){
        try{
            if (fileInputStreams.size() > 0){
                for (int i = fileInputStreams.size() -1; i >= 0; i--){
                    fileInputStreams.get(i).close();
                }
                fileInputStreams.clear();
            }
        }catch (Exception e){
            Log.e(ResLoad.TAP, "关闭文件异常" + e.toString());
        }
    }
    /**
     * Returns false when the path is absent or the check throws, for example on a null path; a
     * directory also counts as existing.
     */
    public boolean fileIsExists(String strFile) {//判断某路径文件是否存在
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Picks a MIME type by finding a substring anywhere in the path, and the first match wins, so
     * ".json" must stay before ".js" because "a.json" contains ".js" too. Anything unmatched, such
     * as "a.txt", is served as text/xml.
     */
    public String getFileType(String url){
        if(url.indexOf(".json") != -1){
            return "application/json";
        }else if(url.indexOf(".js") != -1){
            return "application/javascript";
        }else if(url.indexOf(".png") != -1){
            return "image/png";
        }else if(url.indexOf(".ico") != -1){
            return "image/x-icon";
        }else if(url.indexOf(".exml") != -1){
            return "text/xml";
        }else if(url.indexOf(".db") != -1){
            return "application/octet-stream";
        }else if(url.indexOf(".fnt") != -1){
            return "text/xml";
        }else if(url.indexOf(".jpg") != -1){
            return "image/jpeg";
        }else if(url.indexOf(".mp3") != -1){
            return "audio/x-mp3";
        }else if(url.indexOf(".wav") != -1){
            return "audio/mpeg";
        }else if(url.indexOf(".html") != -1){
            return "text/html";
        }else if(url.indexOf(".css") != -1){
            return "text/css";
        }else if(url.indexOf(".wasm") != -1){
            return "application/wasm";
        }else if(url.indexOf(".bin") != -1){
            return "application/octet-stream";
        }else if(url.indexOf(".atlas") != -1){
            return "text/atlas";
        }else if(url.indexOf(".unityweb") != -1){
            return "application/octet-stream";
        }else{
            return "text/xml";
        }

    }

    //拦截对网站的访问请求，只有Android 5.0 以上才能使用此方法
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest url) {
        String urlStr = url.getUrl().toString();
        Log.d(TAG, "shouldInterceptRequest: url=" + urlStr);
        // With no game set, every request goes straight to default loading.
        if(gameid == 0L){
            return shouldInterceptRequest(view, url.getUrl().toString());
        }

        String webCacheDir = AppActivity.mainActivity.getCacheDir().getAbsolutePath()+"/webcache";
        // Example: a URL ending ".com/game7/img/a.png" gives strs[1] "game7/img/a.png", resAppId
        // "game7" and resName "/img/a.png", so the path is webcache/game7/img/a.png.
        String[] strs = urlStr.split(".com/");
        if(urlStr.indexOf(".com/") != -1 && urlStr.indexOf("game") != -1){
            // "https://game.example.com/" has nothing after ".com/".
            String str = strs.length > 1 ? strs[1] : null;
            if(str != null && str.indexOf("game") != -1){
                String[] strs0 = strs[1].split("/");
                String resAppId = strs0[0];
                // "/game7" alone has no file part after the game folder.
                String resName = strs0.length > 1 ? strs0[1] : null;
                if(resName == null ){
                    resName = "";
                }
                for (int i = 2; i < strs0.length; i++) {
                    String s = strs0[i];
                    resName += "/" + s;
                }
                // With no file part, resName becomes just "/", and the path names the game folder
                // itself.
                resName = "/" + resName;

                long currentTimeMillis = System.currentTimeMillis();
                // useTimes sums the gaps between matched requests: requests at 1000, 1300 and 1800
                // ms give 0, 300 and 800. The first request, seen with timeMills at 0, resets it.
                if(timeMills > 0){
                    useTimes = useTimes + (currentTimeMillis - timeMills);
                }else {
                    useTimes = 0;
                }
                timeMills = currentTimeMillis;
                // Hits and misses are both counted here, before the cache is checked.
                ResLoad.curCount ++;
                AppActivity.mainActivity.noticeDownloadGameState(ResLoad.READ_RES,ResLoad.curCount,ResLoad.resCount,0);
                try {
                    String path = webCacheDir + "/" + resAppId + resName;
                    // Paths that contain "&", or that resolve outside webcache (for example
                    // through ".."), are not read and fall through to default loading.
                    if(path.indexOf("&") == -1 && isInsideDir(new File(webCacheDir), new File(path))){
                        boolean fileIsExists = fileIsExists(path);
                        if(fileIsExists){
                            // Not closed here: the WebView reads it after return, so it is listed
                            // for closeFileInputStreams.
                            FileInputStream fileInputStream = new FileInputStream(new File(path));
                            String fileType = getFileType(path);
                            WebResourceResponse webResourceResponse = new WebResourceResponse(fileType, "utf-8", fileInputStream);
                            synchronized (LocalWebViewClient.class) {
                                fileInputStreams.add(fileInputStream);
                            }
                            return webResourceResponse;
                        }else {
                            Log.e(ResLoad.TAP,"缓存没有 " + resName);
                            Log.e(ResLoad.TAP,"重新下载 " + resName);
                            // The download is only requested; this request still continues to
                            // default loading below.
                            ResLoad.downloadFile(resName, true);
                        }
                    }else {
                        Log.e(ResLoad.TAP,"不是资源" + resName);
                    }
                }catch (Exception e){
                    Log.e(ResLoad.TAP,"读取缓存异常 " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        Log.e(ResLoad.TAP,"默认加载流程 url: " + urlStr);
        return shouldInterceptRequest(view, url.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Defers to WebViewClient, which returns null so that the WebView fetches the URL itself.
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Canonical paths resolve ".." and links, and the appended separator means neither webcache2/x
     * nor webcache itself counts as inside webcache.
     */
    private boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

    /**
     * Shared by all instances and never reset in this class, so timing keeps adding up across
     * loads.
     */
    public static long timeMills = 0;
    public static long useTimes = 0;
    public static long gameid = 0;
}
