/*
 * Keeps a per-game cache of resource files in step with a remote manifest, which is a JSON array
 * of "path:::value" strings. checkGameRes fetches the manifest, checkLocalVersionAndDownload
 * compares it with the cached copy and builds the download list, and downloadFiles pulls each
 * entry through downloadFile into cacheDir/webcache/game<id>. Progress goes to
 * AppActivity.mainActivity.noticeDownloadState, tagged with CHECK_VERSION, LOAD_RES or READ_RES.
 * Shared state lives in static fields (gameid, downloadUrl, resCount, curCount), which
 * checkGameRes resets, so for a given game it has to run before the download methods.
 */
package com.cocos.game;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResLoad {
    public static String TAP = "fileDownLoad";
    public static final String APP_CACHE_DIRNAME = "/webcache";
    /**
     * Stage codes, passed as the first argument of noticeDownloadState so the receiver can tell
     * checking, downloading and reading apart.
     */
    public static int CHECK_VERSION = 1;
    public static int LOAD_RES = 2;
    public static int READ_RES = 3;
    // 版本记录文件路径
    private static String versionFile = "file_paths.json";
    // 版本文件下载路径
    private static String versionFileUrl = "";
    // 请求地址
    private static URL url = null;
    // 存放需要下载的文件
    public static JSONObject needDownloadFiles = null;
    // 文件总数（主要是为了获得下载进度）
    public static int resCount = 0;
    // 当前已下载完成
    public static int curCount = 0;

    /**
     * Base address with the game id appended, set by checkGameRes; downloadFile falls back to
     * getDownloadUrl while this still holds the initial empty literal.
     */
    private static String downloadUrl = "";
    /**
     * Zero means unset; getDownloadUrl and downloadFile then take LocalWebViewClient.gameid
     * instead.
     */
    public static int gameid = 0;

    // 资源检查  allDownload 是否忽略AppConfig中自定义的资源
    public static boolean checkGameRes(String _downloadUrl, int _gameId, String AppConfig,int allDownload) {
        // 当前在进行资源检查
        AppActivity.mainActivity.noticeDownloadState(ResLoad.CHECK_VERSION,0 , 100, 0);

        // Per-run state is reset here, e.g. _downloadUrl "base/" with id 12 gives "base/12", and
        // the manifest is fetched from "base/12/file_paths.json".
        gameid = _gameId;
        downloadUrl = _downloadUrl + gameid;
        versionFileUrl = downloadUrl + "/" + versionFile;
        needDownloadFiles = null;
        resCount = 0;
        curCount = 0;
        LocalWebViewClient.timeMills = 0;
        // 请求远程版本文件
        StringBuffer ramoteVersion = downloadRamoteVersion(versionFileUrl);
        // 如果有远程版本文件数据
        if (ramoteVersion != null) {
            // Any fetched manifest returns true, even when its JSON fails to parse; the list then
            // comes back empty and downloadFiles reports the no-download state.
            List<String> needDownloadList = checkLocalVersionAndDownload(ramoteVersion,AppConfig,allDownload);
            Log.e(TAP, "开始下载" + needDownloadList.size());
            // Runs synchronously, so every file download blocks the thread that called
            // checkGameRes.
            downloadFiles(needDownloadList);
            return true;
        } else {
            return false;
        }
    }

    // 对比本地与远程版本文件，返回需要下载的文件列表
    public static List<String> checkLocalVersionAndDownload(StringBuffer ramoteVersion,String AppConfig,int allDownload) {
        // Returned even after a JSONException, holding whatever was queued before the failure.
        List<String> needDownloadList = new ArrayList<String>();
        try {
            JSONObject localMap = null; // 本地版本文件
            // 检查本地版本文件
            FileUtil fileUtil = new FileUtil();
            // Same directory layout that downloadFile writes into, so a manifest downloaded there
            // is found here on the next check.
            String localFilePath = AppActivity.mainActivity.getCacheDir().getAbsolutePath() + APP_CACHE_DIRNAME +
                            "/game" + gameid + "/" + versionFile;
            // 不存在本地版本文件，那就直接全部下载。
            if (!fileUtil.isFileExist(localFilePath,false)) {
                Log.e(TAP, "没有本地文件");
                // The local map stays null here, so every remote entry is queued, and the manifest
                // is queued last, so an interrupted first download is checked again next time.
            } else {
                // 有本地文件对比更新
                try {
                    FileInputStream inputStream = new FileInputStream(new File(localFilePath));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    inputStream.close();
                    JSONArray localVersion = new JSONArray(stringBuilder.toString());
                    localMap = new JSONObject();
                    // 转成 json
                    for (int i = 0; i < localVersion.length(); i++) {
                        String[] file = localVersion.getString(i).split(":::");
                        String filePath = file[0];
                        String md5 = file[1];
                        localMap.put(filePath,md5);
                    }
                } catch (Exception e) {
                    Log.e(TAP, "加载版本文件失败 " + e.toString());
                    e.printStackTrace();
                }
            }

            JSONArray ramoteVersionJson = new JSONArray(ramoteVersion.toString());
            needDownloadFiles = new JSONObject();
            int needDownloadOfficial = 0;
            int numberOfFiles = 0;
            int index = 0;
            for (int i = 0; i < ramoteVersionJson.length(); i++) {
                String[] file = ramoteVersionJson.getString(i).split(":::");
                String filePath = file[0];
                String md5 = file[1];
                // A "count:::N" entry gives the total for progress and is not a file; entries
                // before it send no CHECK_VERSION progress because numberOfFiles is still 0.
                if (filePath.equals("count")) {
                    numberOfFiles = Integer.parseInt(md5) ;
                } else {
                    if (numberOfFiles > 0) {
                        AppActivity.mainActivity.noticeDownloadState(ResLoad.CHECK_VERSION, index, numberOfFiles, 0);
                    }
                    index += 1;
                    // With allDownload 0 and AppConfig "hd", "assets_hd/a.png" and "src/main.js"
                    // are kept but "assets_sd/a.png" is skipped; skipped entries still advance
                    // index.
                    if (allDownload == 0) {
                        // 如果需要AppConfig中需要指定下载资源
                        if (filePath.indexOf("assets") != -1 && filePath.indexOf("assets_" + AppConfig) == -1) {
                            continue;
                        }
                    }


                    // Counts every kept entry, whether or not it needs downloading, so resCount is
                    // the size of the whole resource set.
                    resCount ++;
                    // 对比本地资源集合判断是不是需要下载（如果一次性更新很多其实是有点耗时的）
                    if (localMap == null || !localMap.has(filePath) || !localMap.getString(filePath).equals(md5)) {
                        Log.e(TAP, "需要更新");
                        needDownloadList.add(filePath);
                        needDownloadOfficial = 1;
                    }
                }
            }

            // 如果需要更新，最后才来更新本次新的版本（不然一次更新没有完成！）
            if (needDownloadOfficial != 0) {
                needDownloadList.add("/" + versionFile);
            }
        } catch (JSONException e) {
            Log.e(TAP, "文件下载异常" + e.toString());
            e.printStackTrace();
        }

        return needDownloadList;
    }

    // 需要进行新资源下载
    public static void downloadFiles(List<String> needDownloadList) {
        // A failed download (null result) is not detected, so progress still advances; with 3
        // entries the reports are LOAD_RES 1/3, 2/3, 3/3.
        if (needDownloadList.size() > 0) {
            for (int i = 0; i < needDownloadList.size(); i++) {
                downloadFile(needDownloadList.get(i), true);
                AppActivity.mainActivity.noticeDownloadState(ResLoad.LOAD_RES,i + 1, needDownloadList.size(),0);
            }
            Log.e(TAP, "下载完成");
            // Empties the caller's list, so it can't be reused afterwards.
            needDownloadList.clear();
        } else {
            Log.e(TAP, "没有要下载的文件");
            // An empty list is reported as 100 of 100 with last argument 2.
            AppActivity.mainActivity.noticeDownloadState(ResLoad.LOAD_RES,100, 100,2);
        }
    }

    // 下载远程版本文件
    public static StringBuffer downloadRamoteVersion(String versionFileUrl) {
        // Null means the request failed (non-200 status or IOException); a 200 with an empty body
        // gives an empty, non-null buffer.
        StringBuffer string = null;
        BufferedReader reader = null;
        try {
            Log.d(TAP, "创建请求：" + versionFileUrl);
            // Writes the static url field, which getInputStearmFormUrl also overwrites.
            url = new URL(versionFileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("User-Agent", "IcewolfHttp/1.0");
            conn.addRequestProperty("Accept", "www/source; text/html; image/gif; */*");
            conn.addRequestProperty("Accept-Language", "");
            // Both the connect and read timeouts are 10 seconds, so a dead server fails the check
            // after about 10 s per stage.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(in);
                reader = new BufferedReader(isr);
                String line;
                string = new StringBuffer();
                // Lines are joined without separators, which still parses as long as no JSON
                // string spans a line break.
                while ((line = reader.readLine()) != null) {
                    string.append(line);
                }
            } else {
                Log.e(TAP, "创建请求失败" + versionFileUrl);
            }

        } catch (IOException e) {
            Log.e(TAP, "创建请求异常" + e.toString());
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return string;
    }


    // 读取本地版本文件，统计资源数
    public static void initLoadFile(int gameId,String AppConfig,int allDownload) {
        // 检查本地版本文件
        String localFilePath = AppActivity.mainActivity.getCacheDir().getAbsolutePath() + APP_CACHE_DIRNAME +
                "/game" + gameId + "/" + versionFile;
        FileUtil fileUtil = new FileUtil();
        // 不存在本地版本文件，记成只有一个文件
        if (!fileUtil.isFileExist(localFilePath,false)) {
            Log.e(TAP, "没有本地文件");
            AppActivity.mainActivity.noticeDownloadState(ResLoad.READ_RES,1 , 1,1);
        } else {
            // 有本地文件，读取并统计
            try {
                FileInputStream inputStream = new FileInputStream(new File(localFilePath));
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
                JSONArray localVersion = new JSONArray(stringBuilder.toString());
                // 转成 json
                for (int i = 0; i < localVersion.length(); i++) {
                    String[] file = localVersion.getString(i).split(":::");
                    String filePath = file[0];
                    String md5 = file[1];
                    // Same AppConfig filter as checkLocalVersionAndDownload, so both count the
                    // same set of entries.
                    if (allDownload == 0) {
                        // 如果需要AppConfig中需要指定下载资源
                        if (filePath.indexOf("assets") != -1 && filePath.indexOf("assets_" + AppConfig) == -1) {
                            continue;
                        }
                    }
                    resCount ++;
                }
            } catch (Exception e) {
                Log.e(TAP, "加载版本文件失败 " + e.toString());
                e.printStackTrace();
                AppActivity.mainActivity.noticeDownloadState(ResLoad.READ_RES,1 , 1,1);
            }
        }

    }


    /**
     * Base address followed by the game id, using the same gameid fallback as downloadFile.
     */
    public static String getDownloadUrl() {
        return "https://res.cdn.example/game"+(gameid != 0 ? gameid:LocalWebViewClient.gameid);
    }

    // 下载文件
    public static InputStream downloadFile(String filePath,boolean headerCheck) {
        Log.e(TAP + "downloadFile下载文件：", filePath);
        // The explicit base from checkGameRes wins; otherwise the address is built from the game
        // id.
        String localUrl = ResLoad.downloadUrl == "" ? getDownloadUrl():ResLoad.downloadUrl;

        InputStream inputSteam = null;
        try {
            String gameIdNow = (gameid != 0 ? gameid:LocalWebViewClient.gameid) + "";
            String storagePath = AppActivity.mainActivity.getCacheDir().getAbsolutePath() + APP_CACHE_DIRNAME + "/game" + gameIdNow;
            String storageFileName = storagePath + "/" + filePath;
            // Rejects any path whose canonical form leaves the game directory, e.g. "../game13/x"
            // under ".../game12".
            if (!isInsideDir(storagePath, storageFileName)) {
                Log.e(TAP, "文件路径无效 " + filePath);
                return null;
            }
            FileUtil fileUtil = new FileUtil();
            // A file asked for is fetched even when an older copy exists, so a changed file is
            // replaced. Failure returns null.
            inputSteam = getInputStearmFormUrl(localUrl + filePath);
            // FileUtil writes the stream under storagePath; a null result means the write failed.
            String newFilePath = fileUtil.write2SDFromInput(storagePath, filePath, inputSteam);
            if (newFilePath == null) {
                Log.e(TAP, "下载成功 写入失败 ");
                return null;
            } else {
                // The finally block closes this stream before it reaches the caller, so a non-null
                // result works only as a success signal.
                return inputSteam;
            }
        } catch (IOException e) {
            // Covers network errors, HTTP error statuses and canonical-path failures from
            // isInsideDir.
            Log.e(TAP, "下载失败 " + localUrl + filePath);
            e.printStackTrace();
            return null;
        } finally {
            if (inputSteam != null) {
                try {
                    inputSteam.close();
                } catch (IOException e) {
                    Log.e(TAP, "downlaodFile 输入流异常");
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * The separator is appended so a sibling such as ".../game120/x" does not match base
     * ".../game12", and the base itself doesn't count as inside.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * No timeouts are set here, and an HTTP status of 400 or above surfaces as an IOException from
     * getInputStream.
     */
    public static InputStream getInputStearmFormUrl(String path) throws IOException {
        url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        return conn.getInputStream();
    }

}
