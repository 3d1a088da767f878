/*
 * Shows a full-screen splash for up to 1.5 seconds on a background thread, then finishes itself
 * and opens Main. A touch ends the wait by clearing active, and the first back press does so by
 * setting splashTime to zero; both fields are volatile because the UI thread writes them while the
 * splash thread reads them. The lifecycle methods forward to the analytics helper.
 */
package com.draratia.android.diary.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.diary.Diary;
import com.draratia.android.diary.R;

public class Splash extends Activity {

    protected volatile boolean active = true;
    protected volatile int splashTime = 1500;

    /**
     * Splash thread
     */
    private void splashToMain() {
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                int waited = 0;
                try {
                    // Sleeps in 100 ms steps, so the default 1500 ms takes 15 steps; a cleared
                    // flag or a zeroed splashTime ends the loop at the next check.
                    while (active && (waited < splashTime)) {
                        sleep(100);
                        // A touch during a sleep leaves the count unchanged; the loop then exits
                        // on the cleared flag.
                        if (active) {
                            waited += 100;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Done in finally so Main still opens if the sleep is interrupted.
                    active = false;
                    Splash.this.finish();
                    Intent intent = new Intent();
                    intent.setClass(Splash.this, Main.class);
                    startActivity(intent);
                }
            }
        };
        splashThread.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setWindowAnimations(R.style.FadeOut);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        MobClickCombiner.setAppName("diary", Diary.getVersionName(this), this);
        splashToMain();
        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyHandled = false;
        // Only the first back press is consumed, shortening the wait instead of letting the
        // default back action close the splash.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            keyHandled = true;
            splashTime = 0;
        }
        return keyHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickCombiner.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobClickCombiner.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MobClickCombiner.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            active = false;
        }
        // Returning true consumes every touch event.
        return true;
    }
}
