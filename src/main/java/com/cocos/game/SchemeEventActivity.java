/*
 * Takes VIEW intents carrying a URL and passes the URL to the game, directly through
 * sendCocosEvent when the main activity exists. Otherwise it stores the URL in
 * AppActivity.initSchemeData and starts the app's launch activity, then finishes.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SchemeEventActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("OAP :open", "SchemeEventActivity");
    // 处理传入的Scheme事件

    Intent intent = getIntent();
    String action = intent.getAction();
    if (Intent.ACTION_VIEW.equals(action)) {
      // 获取Intent中的Data（即URL）
      String url = intent.getData().toString();
      Log.d("OAP url:",url);
      if (AppActivity.mainActivity != null) {
        AppActivity.mainActivity.sendCocosEvent(url);
      } else {
        // Set before the launch intent is started, so the URL is already in the static field when
        // the app starts.
        AppActivity.initSchemeData = url;
        Intent intent2 = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(intent2);

      }
      finish();
    }
  }

}
