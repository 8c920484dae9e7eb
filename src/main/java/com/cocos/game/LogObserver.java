/*
 * Callback that LogManager calls with the text of each logged message.
 */
package com.cocos.game;

public interface LogObserver {
   void onLogReceived(String message);
}
