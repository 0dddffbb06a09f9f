package com.zenrimex.justvt;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, with Robolectric as its host: mvn -B -q test -Dtest=StartApp
 * (surefire's default pattern leaves this class out of the tests). It starts the servers'
 * stand-in, points the settings at it, adds a back and a front camera, launches MainActivity and
 * prints what its three pages show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity main = Host.launch();
        View[] pages = {MainActivity.testView, MainActivity.rankView, MainActivity.deviceView};
        for (int i = 0; i < pages.length; i++) {
            System.out.println("== " + main.getSupportActionBar().getTabAt(i).getText() + " ==");
            print(pages[i]);
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
