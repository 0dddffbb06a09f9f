/*
 * Runs VideoTestActivity under Robolectric, starting it the way the Test page's start button does.
 * startTest presses start, rebuilds the requested intent as a resumed VideoTestActivity and hands
 * back its controller. runUntilProgress steps the main looper until the run has visibly begun. The
 * tests cover a full run whose result is fed back to MainActivity and checked on its Test, Device
 * and Rank pages. They also cover a cancel by back press, an interrupting stop and restart, and
 * the MmpActivity profile screen. Mmp's config parameters are static, shared state that the tests
 * set and read between steps.
 */
package com.zenrimex.justvt;

import static com.zenrimex.justvt.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrimex.mdm.Mmp;
import com.zenrimex.mdm.R;
import com.zenrimex.zmf.Zmf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.DecimalFormat;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoTestActivityTest {

    /** Start pressed on the Test page; the test activity created from the intent it started. */
    private static ActivityController<VideoTestActivity> startTest(MainActivity main) {
        main.findViewById(R.id.start).performClick();
        // peek leaves the request queued, so the full run can later take the same intent with
        // getNextStartedActivityForResult and deliver its result.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VideoTestActivity.class, request).create().start().resume();
    }

    /** Runs the main looper one task at a time until the test's progress bar has moved. */
    private static ProgressBar runUntilProgress(VideoTestActivity test) {
        ViewGroup frame = (ViewGroup) test.findViewById(R.id.fl_main);
        ProgressBar bar = null;
        // If fl_main holds more than one ProgressBar, the last one is kept.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof ProgressBar) {
                bar = (ProgressBar) frame.getChildAt(i);
            }
        }
        // Stepping one task at a time stops the run at its first progress. Idling the looper
        // instead runs the test on to 100, as the full-run test does later.
        while (bar.getProgress() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return bar;
    }

    @Test
    public void videoTestScoresSavesAndRanksThePhone() throws Exception {
        MainActivity main = Host.launch();
        Host.Frames observer = new Host.Frames();
        Zmf.addObserver(observer);

        ActivityController<VideoTestActivity> controller = startTest(main);
        assertTrue(((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        VideoTestActivity test = controller.get();
        ViewGroup frame = (ViewGroup) test.findViewById(R.id.fl_main);
        ProgressBar bar = runUntilProgress(test);
        // The camera surface is the first child, so any overlay views sit above it.
        assertTrue(frame.getChildAt(0) instanceof SurfaceView);
        TextView fps = null;
        // The last TextView child of fl_main is taken as the FPS label.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            fps = child instanceof TextView ? (TextView) child : fps;
        }
        // The label is the capture size, then a line with the measured FPS, such as "640 X 480\n25
        // FPS".
        assertTrue(fps.getText().toString().matches("640 X 480\n\\d+ FPS"));
        // The engine's audio test reports level -1: audio falls back to the system devices in
        // normal mode.
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Setting communication mode first means the assertion below shows that the reported audio
        // result switched the mode back to normal.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The static datUpdate of com.zenrimex.mdm.Dat is reached by name through Mmp's class
        // loader, with the arguments 9, -1, 0 and null.
        ReflectionHelpers.callStaticMethod(Mmp.class.getClassLoader(), "com.zenrimex.mdm.Dat", "datUpdate",
                ClassParameter.from(int.class, 9), ClassParameter.from(int.class, -1),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // Idling runs every queued task, which takes the test to its end.
        ShadowLooper.idleMainLooper();
        assertEquals(100, bar.getProgress());
        assertEquals("VDAT", observer.received.get(0).getString("Render"));
        assertEquals(640, observer.received.get(0).getInt("Width"));
        // Observers are registered through static Zmf methods, so this one is removed before
        // MainActivity handles the result.
        Zmf.removeObserver(observer);
        assertTrue(test.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
        Intent result = shadowOf(test).getResultIntent();
        int th = result.getIntExtra(MainActivity.VIDEO_TH1, 0);
        // th is the measured FPS times the 640x480 test size, at most 30 FPS.
        assertTrue(th > 0 && th <= 30 * 640 * 480 && th % (640 * 480) == 0);
        assertEquals(th, Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "VideoTh1"));
        assertTrue(Mmp.completed());

        // Handing back the result against the intent peeked earlier lets MainActivity process it
        // as the answer to its own request.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        Host.settle();
        assertEquals(th, main.getSharedPreferences("SP", Context.MODE_PRIVATE).getInt("VideoTh1", 0));
        // The score is th in millions with one decimal, grouped by thousands. For example, 9216000
        // shows as "9.2".
        assertEquals(new DecimalFormat("###,##0.0").format(th / 1000000.0), text(MainActivity.testView, R.id.score));
        assertTrue(text(MainActivity.testView, R.id.percentage).matches("Better than \\d+% of users"));
        // The Device page shows Mmp's local SpkVol and EchoDelay as plain integers.
        assertEquals(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "SpkVol") + "", text(MainActivity.deviceView, R.id.optimized_volume));
        assertEquals(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "EchoDelay") + "", text(MainActivity.deviceView, R.id.device_voice_delay));
        assertTrue(Host.bars(R.id.my_rank_list).toString().contains("My device"));
    }

    @Test
    public void backAsksAndOkCancelsTheTestAndRestoresVideoTh1() throws Exception {
        MainActivity main = Host.launch();
        // 1234 is the value in place before the run. The run then sets 99, and a cancel must bring
        // 1234 back.
        Mmp.CfgSetIntParam(Mmp.EN_MDM_MMP_LOCAL, "VideoTh1", 1234);
        VideoTestActivity test = startTest(main).get();
        runUntilProgress(test);
        Mmp.CfgSetIntParam(Mmp.EN_MDM_MMP_LOCAL, "VideoTh1", 99);

        test.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(test.getString(R.string.justvt_cancel_test), shadowOf(dialog).getMessage());
        // Pressing the dialog's positive button confirms the cancel. Idling then lets the queued
        // finish work run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(test.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(test).getResultCode());
        assertEquals(1234, Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "VideoTh1"));
        // The engine's test is stopped and its views, the FPS text among them, are gone.
        assertEquals(0, ((ViewGroup) test.findViewById(R.id.fl_main)).getChildCount());
    }

    @Test
    public void aStoppedTestEndsCancelledWithADialog() throws Exception {
        MainActivity main = Host.launch();
        ActivityController<VideoTestActivity> controller = startTest(main);
        runUntilProgress(controller.get());

        // Leaving the activity and coming back while the test runs brings up the interrupted
        // dialog.
        controller.pause().stop().restart().start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.justvt_test_interrupted), shadowOf(dialog).getMessage());
        ShadowLooper.idleMainLooper();
        // Idling alone does not end the activity; it finishes only once the dialog is confirmed.
        assertFalse(controller.get().isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void profileScreenShowsTheProfileAndClosesOk() throws Exception {
        MainActivity main = Host.launch();
        // simpleUpload with 5000000 fills the profile shown below. VideoTh2 comes out 10% higher,
        // 5500000, just as 4000000 gives 4400000 in MmpTest.
        Mmp.simpleUpload(5000000, false);
        ArrayList<View> buttons = new ArrayList<View>();
        MainActivity.deviceView.findViewsWithText(buttons, main.getString(R.string.profile), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Intent show = shadowOf(main).getNextStartedActivity();
        // setup takes MmpActivity through create, start, resume and visible, so its views hold
        // their values.
        MmpActivity mmp = Robolectric.buildActivity(MmpActivity.class, show).setup().get();
        View screen = mmp.getWindow().getDecorView();

        assertEquals("5000000", text(screen, R.id.iVideaTh1));
        assertEquals("5500000", text(screen, R.id.iVideaTh2));
        assertEquals("SYS", text(screen, R.id.pcAudioMode));
        assertEquals("SDE", text(screen, R.id.pcAceMode));
        assertEquals(String.valueOf(Mmp.mScrArea), text(screen, R.id.iScrRes));

        ArrayList<View> close = new ArrayList<View>();
        screen.findViewsWithText(close, mmp.getString(R.string.close), View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        assertTrue(mmp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mmp).getResultCode());
    }
}
