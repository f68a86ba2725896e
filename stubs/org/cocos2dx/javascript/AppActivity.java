/*
 * Stand-in for the Cocos engine's game activity, which is not part of this project: a plain
 * activity under the same name, so that the splash has an activity to hand on to.
 */
package org.cocos2dx.javascript;

import android.app.Activity;

public class AppActivity extends Activity {
}
