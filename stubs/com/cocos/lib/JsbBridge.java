// Stand-in for the Cocos engine's script bridge. The engine is not part of this project and is not
// rebuilt: this class only lets the app's code run. What the engine would hand to the game script
// is written to the log under the tag "JsbBridge"; sendToNative plays the script's side.
package com.cocos.lib;

import android.util.Log;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback callback;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String arg0) {
        Log.d("JsbBridge", arg0);
    }

    public static void sendToNative(String arg0, String arg1) {
        if (callback != null) {
            callback.onScript(arg0, arg1);
        }
    }
}
