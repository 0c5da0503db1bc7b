/*
 * Hosts one fragment per launching intent. It creates the class named in the FRAGMENT_NAME extra,
 * passes it all of the intent's extras as arguments and adds it to the container on the back
 * stack. The back key goes to the visible fragment's goBack, or finishes the activity when no
 * fragment is attached.
 */
package com.minetia.minni.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.minetia.minni.BaseApplication;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.BaseFragment;

/**
 * <pre>
 *     Title : 空白Layout Activity，核心之一
 * </pre>
 */
public class EmptyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // Runs only on first creation; after recreation the fragment manager restores the
        // fragments itself, and running it again would add a duplicate.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        String fragmentName = intent.getStringExtra("FRAGMENT_NAME");
        // An empty or missing name does nothing; any failure, such as a class that is not a
        // BaseFragment, is caught and nothing is added.
        if (!TextUtils.isEmpty(fragmentName)) {
            try {
                BaseFragment frag = (BaseFragment) Fragment.instantiate(this, fragmentName);
                frag.setArguments(intent.getExtras());
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.add(R.id.container, frag, fragmentName);
                t.addToBackStack(null);
                // Commits even after state has been saved instead of throwing, though the
                // transaction may then be lost.
                t.commitAllowingStateLoss();
                BaseApplication.setCurFragment(frag);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onFromBackground() {
        super.onFromBackground();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getVisibleFragment() != null&& getVisibleFragment().getActivity() != null) {
                getVisibleFragment().goBack();
            } else
                finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


}
