/*
 * Sends a user-info JSON to a marketing endpoint as a signed GET query on a background thread.
 * fetchData parses onesignal_id on the caller's thread. The worker then turns the JSON into a
 * string map, builds the query with an MD5 sign and makes up to four attempts. Only IO failures
 * are retried. A 2xx reply saves onesignal_id through SPDataUtils; any other status is reported
 * through the main activity's javaTAReport and is not retried.
 */
package com.cocos.game;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {
    private Context context;
    private static final String KEY_ONESIGNAL_ID = "ONESIGNAL_ID";
    /**
     * context and onesignal_id are set by fetchData and read later on the worker thread, so
     * overlapping calls on one instance share them.
     */
    private String onesignal_id;

    private static String API_ENDPOINT = "https://marketing-api.example/api/v1/marketing/sync-platform-user-info";
    /**
     * The loop runs i from 0 to MAX_RETRIES, so a value of 3 gives four attempts in all.
     */
    private static final int MAX_RETRIES = 3; // 设置最大重试次数

    public void fetchData(Context context, String myObjString) {
        this.context = context;
        JSONObject userInfo;
        try {
            userInfo = new JSONObject(myObjString);
            // optString yields "" when the key is absent.
            onesignal_id = userInfo.optString("onesignal_id");
        } catch (JSONException e) {
            // Malformed JSON fails here, on the caller's thread, before any request starts.
            throw new RuntimeException(e);
        }

        LogManager.getInstance().log("fetchData: " + myObjString);

        new Thread(() -> {
            try {
                Map<String, String> data = jsonToMap(myObjString);
                String queryString = mapToQueryString(data);
                LogManager.getInstance().log("queryString: " + queryString);
                executeRequestWithRetries(queryString);
            } catch (Exception e) {
                LogManager.getInstance().log("网络请求失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Each digest byte becomes two lowercase hex digits, with negative bytes shown as unsigned (-1
     * gives "ff"), so the result is 32 characters long.
     */
    private String calculateMD5(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));

        // 将字节数组转换为十六进制字符串
        StringBuilder hexString = new StringBuilder();
        for (byte b : hashBytes) {
            hexString.append(String.format("%02x", b));
        }

        return hexString.toString();
    }

    private Map<String, String> jsonToMap(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString stores numbers and booleans as text; for example, 5 becomes "5".
            String value = jsonObject.getString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * The signed part always lists app_key, account_id, username in this fixed order. A missing
     * key is written as "null". Example: sign = md5("app_key=a&account_id=1&username=u"). The
     * other keys follow in HashMap order. Values are URL-encoded in the query; the sign is taken
     * over the values as they are.
     */
    private String mapToQueryString(Map<String, String> map) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // 参与签名的字段
        List<String> parts = Arrays.asList("app_key", "account_id", "username");
        // 将parts转换为键值对加入sb
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(part);
            sb.append("=");
            sb.append(URLEncoder.encode(String.valueOf(map.get(part)), "UTF-8"));
        }

        // 计算sb的md5码
        String md5 = calculateMD5(URLDecoder.decode(sb.toString(), "UTF-8"));

        sb.append("&sign=");
        sb.append(md5);

        for (String key : map.keySet()) {
            if (!parts.contains(key)) {//如果不在里面的
                // sb already holds the signed part, so this always adds "&".
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(URLEncoder.encode(map.get(key), "UTF-8"));
            }
        }

        return sb.toString();
    }


    private void executeRequestWithRetries(String queryString) throws IOException {
        // There is no delay between attempts; after the fourth failure, the IOException reaches
        // fetchData's catch and is only logged.
        for (int i = 0; i <= MAX_RETRIES; i++) {
            try {
                // A non-2xx status returns normally from executeGetRequest, so it ends the loop
                // without a retry.
                executeGetRequest(API_ENDPOINT + "?" + queryString);
                return; // 成功执行，退出重试循环
            } catch (IOException e) {
                LogManager.getInstance().log("网络请求失败，尝试重试: " + e.getMessage());
            }
        }
        throw new IOException("超过最大重试次数");
    }

    private void executeGetRequest(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");

        // getResponseCode sends the request and waits for the status; connection errors surface
        // here as an IOException.
        int responseCode = connection.getResponseCode();
        if (responseCode >= 200 && responseCode < 300) {
            handleResponse(connection);
            LogManager.getInstance().log("bind__onesignal_id：" + responseCode);
        } else {
            LogManager.getInstance().log("处理其他错误并重试 responseCode: " + responseCode);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("sendOneSignalData",responseCode);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Needs AppActivity.mainActivity to be set; any exception here other than an
            // IOException skips the retries and is logged by fetchData's catch.
            AppActivity.mainActivity.javaTAReport(jsonObject);
        }
        connection.disconnect();
    }

    private void handleResponse(HttpURLConnection connection) throws IOException {
        // 处理成功的响应，读取响应体等
        LogManager.getInstance().log("Response: " + readResponse(connection));
        // Saved only after a 2xx reply, using the id that fetchData parsed.
        SPDataUtils.put(context, KEY_ONESIGNAL_ID, onesignal_id);
    }

    private void handleErrorResponse(HttpURLConnection connection) throws IOException {
        // 处理错误的响应
        LogManager.getInstance().log("Error response: " + readResponse(connection));
    }

    /**
     * Lines are joined without separators and read in the platform default charset;
     * try-with-resources closes the reader.
     */
    private String readResponse(HttpURLConnection connection) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine);
            }
            return response.toString();

        }
    }
}
