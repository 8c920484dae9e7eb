/*
 * Shares text and images through Android intents, either by a system chooser or by sending
 * straight to one named app. Each per-app wrapper passes a package name and display name to
 * shareImgAndTextWithSpecifiedApp or shareTextWithSpecifiedApp. Those first check the install
 * through isAppInstalled, then start an ACTION_SEND intent pinned to that package, with the text
 * made of the message, a space and appID. Every intent gets FLAG_ACTIVITY_NEW_TASK so it can start
 * from a non-Activity context. translateLanguage maps a language code onto a fixed supported set.
 */
package com.cocos.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.cocos.game.utils.SystemUtils;

import java.util.ArrayList;

public class ShareUtils {
    public static boolean whatsAppShare(Context context, String appID, String text, Uri imgUri) {
        // Shares text only; imgUri is not passed on by this wrapper.
        return shareTextWithSpecifiedApp(context, "com.whatsapp", "Whatsapp", appID, text);
    }

    public static boolean messengerShare(Context context, String appID, String text, Uri imgUri) {
        return shareImgAndTextWithSpecifiedApp(context, "com.facebook.orca", "Messenger", appID, text, imgUri);
    }

    public static boolean shareToTwitter(Context context, String appID, String text, Uri imgUri) {
        return shareImgAndTextWithSpecifiedApp(context, "com.twitter.android", "Twitter", appID, text, imgUri);
    }

    public static boolean telegramShare(Context context, String appID, String text, Uri imgUri) {
        return shareImgAndTextWithSpecifiedApp(context, "org.telegram.messenger", "Telegram", appID, text, imgUri);
    }

    public static boolean zaloShare(Context context, String appID, String text, Uri imgUri) {
        return shareImgAndTextWithSpecifiedApp(context, "com.zing.zalo", "Zalo", appID, text, imgUri);
    }

    public static boolean vkShare(Context context, String appID, String text, Uri imgUri) {
        return shareImgAndTextWithSpecifiedApp(context, "com.vkontakte.android", "VK", appID, text, imgUri);
    }

    public static boolean lineShare(Context context, String appID, String text, Uri imgUri) {
        return shareImgAndTextWithSpecifiedApp(context, "jp.naver.line.android", "Line", appID, text, imgUri);
    }

    public static boolean instagramShare(Context context, String appID, String text, Uri imgUri) {
        return shareImgAndTextWithSpecifiedApp(context, "com.instagram.android", "Instagram", appID, text, imgUri);
    }


    /**
     * Unlike the other chooser methods, an exception from startActivity is not caught here.
     */
    public static void shareTextBySystem(Context context, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        Intent chooser = Intent.createChooser(intent, "Select app to share");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static boolean shareTextAndImgBySystem(Context context, String appID, String text, Uri imgUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(imgUri == null ? "text/plain" : "image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imgUri);
            intent.putExtra(Intent.EXTRA_TEXT, text + " " + appID);
            Intent chooser = Intent.createChooser(intent, "Select app to share");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
    public static boolean shareBySystem(Context context, String path, ArrayList<Uri> uriList) {
        try {
            Intent intent = new Intent();
            // No URIs give a plain text share, one URI gives a single stream with ACTION_SEND, and
            // two or more give a list with ACTION_SEND_MULTIPLE. In every case the path argument
            // becomes the text.
            if (uriList == null || uriList.isEmpty()) {
                intent.setAction(Intent.ACTION_SEND);
            } else if (uriList.size() == 1) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            }
            intent.setType(uriList == null || uriList.isEmpty() ? "text/plain" : "image/*");
            intent.putExtra(Intent.EXTRA_TEXT, path);
            Intent chooser = Intent.createChooser(intent, "Select app to share");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
    public static boolean shareImgAndTextWithSpecifiedApp(Context context, String packageName, String appName,
                                                          String appID, String text, Uri imgUri) {
        // Returns false when the package is missing or when startActivity throws, for example
        // because no activity in that package accepts the intent.
        String mainText = text + " " + appID;
        Log.e("Test", "shareImgAndTextWithSpecifiedApp packageName = " + packageName + " appName = " + appName + " url = " + appID + " content = " + text + " uri = " + imgUri);
        try {
            if (!isAppInstalled(packageName)) {
                return false;
            }
            // The image, when there is one, goes as the stream beside the text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(packageName);
            intent.setType(imgUri == null ? "text/plain" : "image/*");
            intent.putExtra(Intent.EXTRA_TEXT, mainText);
            if (imgUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imgUri);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    public static boolean shareImgAndTextWithSpecifiedAppNotJudgeIsExit(Context context, String packageName, String appName, String url, String content, Uri uri) {
        // Builds the same intent as shareImgAndTextWithSpecifiedApp, but exceptions from
        // startActivity propagate, and any call that does not throw returns true.
        String text = content + " " + url;
        if (!isAppInstalled(packageName)) {
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType(uri == null ? "text/plain" : "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }


    public static boolean shareTextWithSpecifiedApp(Context context, String packageName, String appName, String appID, String text) {
        // Text-only variant: returns false only when the package is not installed; exceptions from
        // startActivity propagate to the caller.
        String url = text + " " + appID;
        if (!isAppInstalled(packageName)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
    public static boolean isAppInstalled(String packageName) {
        try {
            // Uses the application context from SystemUtils rather than a passed one.
            // NameNotFoundException for an unknown name is the only exception caught.
            SystemUtils.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Test", "未安装" + packageName);
            return false;
        }
    }

    public static String getRealShareUrl(Context context, String url) {
        return "";
    }

    //自定义翻译
    public static String translateLanguage(String language) {
        // A null language throws NullPointerException in the switch. For example, "ja" comes back
        // unchanged and "fr" becomes "en".
        switch (language) {  // 自定义语言支持列表
            case "vi":
            case "ja":
            case "en":
            case "in":
            case "ms":
            case "th":
            case "pt": {
                return language;
            }
            default: {
                return "en";
            }
        }
    }


}
