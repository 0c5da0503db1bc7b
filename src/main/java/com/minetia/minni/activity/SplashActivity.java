/*
 * Adds a frame animation to the splash screen and holds the move to the next screen for one
 * second.
 */
package com.minetia.minni.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.minni.com.R;

public class SplashActivity extends BaseSplashActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ImageView)findViewById(R.id.ivBg)).setImageResource(R.drawable.loading_star_anim);
        ((AnimationDrawable)(((ImageView)findViewById(R.id.ivBg)).getDrawable())).start();

    }

    @Override
    public void toNextAty() {
        // Posting on the image view delays BaseSplashActivity.toNextAty by 1000 ms, so the
        // animation plays before the next screen opens.
        findViewById(R.id.ivBg).postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.super.toNextAty();
            }
        }, 1000);
    }
}
