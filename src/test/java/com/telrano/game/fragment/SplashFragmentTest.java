/*
 * Robolectric check that SplashFragment inflates the splash layout: it hosts the fragment in a
 * plain FragmentActivity's content view, then finds the image view.
 */
package com.telrano.game.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.telrano.game.yxasg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashFragmentTest {
    @Test
    public void showsSplashLayout() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new SplashFragment()).commitNow();
        assertTrue(activity.findViewById(R.id.imageview) instanceof ImageView);
    }
}
