/*
 * An activity that adds nothing to AppActivity and behaves exactly like it.
 */
package com.norrinor;

import com.cocos.game.AppActivity;

public class CheckPermissionActivity extends AppActivity {
} // CheckPermissionActivity
