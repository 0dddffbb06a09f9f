/*
 * Drives MainActivity under Robolectric through Host, which supplies two cameras and a local rank
 * server. The tests cover engine setup and camera ids, tab and pager sync, the link span in the
 * info text, and the device page. They also cover the upgrade dialog's buttons and force flag, an
 * embedded start with a host work directory, and how test results map to score stars.
 */
package com.zenrimex.justvt;

import static com.zenrimex.justvt.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenrimex.mdm.R;
import com.zenrimex.zmf.ZmfVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchSetsUpTheEngineTabsAndMenu() throws Exception {
        MainActivity main = Host.launch();

        assertTrue(new File(MainActivity.sWorkDir).isDirectory());
        // Host.addCameras registers back camera 0 and front camera 1, so the count is 2 and each
        // id is its index.
        assertEquals(2, ZmfVideo.captureGetCount());
        assertEquals("1", ZmfVideo.CAPTURE_FRONT);
        assertEquals("0", ZmfVideo.CAPTURE_BACK);

        ActionBar bar = main.getSupportActionBar();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, bar.getTabCount());
        assertEquals("DEVICE INFO", bar.getTabAt(2).getText());
        // Selecting a tab moves the pager, and moving the pager selects the tab, so both
        // directions are checked.
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());

        Spanned desp = (Spanned) ((TextView) MainActivity.testView.findViewById(R.id.basic_info_desp)).getText();
        URLSpan[] links = desp.getSpans(0, desp.length(), URLSpan.class);
        assertEquals(1, links.length);
        // The description's single link must be the underline-free subclass.
        assertEquals(URLSpanNoUnderline.class, links[0].getClass());

        MenuBuilder menu = new MenuBuilder(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        // The activity adds no menu items but still returns true.
        assertEquals(0, menu.size());
    }

    @Test
    public void devicePageShowsThePhoneAndItsCameras() throws Exception {
        Host.launch();
        View page = MainActivity.deviceView;

        assertEquals(Build.BRAND, text(page, R.id.brand));
        assertEquals(Build.MODEL, text(page, R.id.model));
        assertEquals(Build.VERSION.RELEASE, text(page, R.id.android_version));
        assertEquals("PowerVR SGX 544MP", text(page, R.id.renderer));
        assertTrue(text(page, R.id.size).matches("\\d+\\.\\d inch"));
        // Robolectric's default screen is 320x470.
        assertEquals("320x470", text(page, R.id.resolution));
        assertTrue(text(page, R.id.density).matches("\\d+ dpi"));
        // ShadowCamera's largest preview size is 640x480, shown short side first.
        assertEquals("480x640", text(page, R.id.front_camera));
        assertEquals("480x640", text(page, R.id.rear_camera));
    }

    @Test
    public void upgradeDialogGoOpensTheDownloadLink() throws Exception {
        MainActivity main = Host.launch();

        // Launching against the default server leaves an upgrade dialog showing, which is the
        // latest dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.justvt_go_to_download_justvt), shadowOf(dialog).getMessage());
        // The positive button should start a view intent for the download URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://download.example/justvt.apk", view.getDataString());
    }

    @Test
    public void upgradeDialogFollowsTheVersionAndTheForceFlag() throws Exception {
        // With this data, launch shows no upgrade dialog. The server stops in finally as soon as
        // launch returns, so a failed launch still frees its port.
        HttpServer same = Host.serve("version=1.0(1)", "url=http://download.example/a.apk", "force=1", "Nexus 5=9.6");
        MainActivity main;
        try {
            main = Host.launch(same.getAddress().getPort());
        } finally {
            same.stop(0);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With force "0" the negative button only dismisses the dialog, and the activity stays
        // open.
        main.showUpdataDialog("2.0(3)", "http://download.example/a.apk", "0");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // Force "2" makes no new dialog, so the latest one is still the dismissed dialog.
        main.showUpdataDialog("2.0(3)", "http://download.example/a.apk", "2");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Force "1" makes the negative button finish the activity.
        main.showUpdataDialog("2.0(3)", "http://download.example/a.apk", "1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void embeddedStartTakesTheHostsWorkDir() throws Exception {
        Host.launch();
        // The first launch's upgrade dialog is kept to show that the embedded start adds none.
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        String ownDir = MainActivity.sWorkDir;
        // Static fields outlive each activity, so bFirstTime is set for the new start, and finally
        // restores bFromJustalk and sWorkDir for later tests.
        MainActivity.bFirstTime = true;
        try {
            // The WorkDir extra makes the activity adopt that directory, hide the info description
            // and show no new upgrade dialog.
            Intent intent = new Intent().putExtra("WorkDir", "/data/host/work");
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Host.settle();

            assertEquals("/data/host/work", MainActivity.sWorkDir);
            assertEquals(View.INVISIBLE, main.findViewById(R.id.basic_info_desp).getVisibility());
            assertSame(upgrade, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            MainActivity.bFromJustalk = false;
            MainActivity.sWorkDir = ownDir;
        }
    }

    @Test
    public void scoreBandsMarkTheirStar() throws Exception {
        MainActivity main = Host.launch();
        int[] stars = {R.id.score_1, R.id.score_2, R.id.score_3};
        // Each pair is a VIDEO_TH1 result and the star it should mark. Below 3000000 marks star 0,
        // 3000000 to 7999999 star 1, and 8000000 and up star 2. Both sides of each boundary are
        // tried.
        int[][] bands = {{2999999, 0}, {3000000, 1}, {7999999, 1}, {8000000, 2}};
        for (int[] band : bands) {
            Host.deliverResult(main, band[0]);
            for (int i = 0; i < stars.length; i++) {
                TextView star = (TextView) MainActivity.testView.findViewById(stars[i]);
                // The resource id of the left compound drawable tells a marked star from an
                // unmarked one.
                int drawable = shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId();
                assertEquals(band[0] + " star " + i, i == band[1] ? R.drawable.score_marked : R.drawable.score_unmarked, drawable);
            }
        }
        // The last result delivered, 8000000, shows as 8.0.
        assertEquals("8.0", text(MainActivity.testView, R.id.score));
        assertEquals(main.getString(R.string.justvt_test_again), text(MainActivity.testView, R.id.start));
        // Once a result is delivered, the intro view is gone, the detail view is present and the
        // start button reads as test again.
        assertNull(MainActivity.testView.findViewById(R.id.intro));
        assertNotNull(MainActivity.testView.findViewById(R.id.detail));
    }
}
