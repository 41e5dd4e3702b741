/*
 * openFragment and closeFragmentAtomic place fragments in android.R.id.content, the root of the
 * activity's content view, so each fragment covers whatever setContentView put there.
 */
package com.dallatix.utilities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dallatix.lamborghini.R;

/**
 * Base activity: exposes itself as the context and opens or closes fragments over the whole
 * content area.
 */
public class BaseActivity extends AppCompatActivity {

    public Context getContext() {
        return this;
    }

    /**
     * With replace, the fragments already in the content view are removed first; without it, the
     * new fragment is added on top. With addToBackStack, Back pops the entry named by tag. commit
     * runs asynchronously.
     */
    public void openFragment(Fragment fragment, String tag, boolean addToBackStack, boolean animated, boolean replace) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animated) {
            // The same slide pair serves the enter and exit animations and the pop animations.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
        }
        if (replace) {
            transaction.replace(android.R.id.content, fragment, tag);
        } else {
            transaction.add(android.R.id.content, fragment, tag);
        }
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public void closeFragmentAtomic(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().remove(fragment);
        // commitNow would throw once state is saved. The removal may then be lost if the activity
        // is restored.
        if (getSupportFragmentManager().isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commitNow();
        }
    }
}
