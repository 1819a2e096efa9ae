// Stand-in for the game's own start screen (the game is not rebuilt here): a plain Activity
// that MainActivity starts once the player has agreed.
package com.qk.game;

import android.app.Activity;

public class SplashActivity extends Activity {
}
