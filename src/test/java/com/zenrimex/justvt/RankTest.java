/*
 * Drives the Rank page of a Robolectric-hosted MainActivity through Host and reads each list back
 * as text with bars. The first test launches normally, delivers a score of 8500000 and checks
 * where the device is placed. It then points Host at a port nobody listens on and pulls to
 * refresh. The second test launches once normally, then relaunches against the closed port to see
 * what the top-ten list falls back on. Each step waits on Host.settle, so background work is done
 * before a list is read.
 */
package com.zenrimex.justvt;

import static com.zenrimex.justvt.Host.bars;
import static com.zenrimex.justvt.Host.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenrimex.mdm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RankTest {
    /** The server's ten phones, which it lists in no order, ranked by the app. */
    private static final List<String> TOP = asList("1.  Galaxy S5 10.8", "2.  Nexus 5 9.6", "3.  Xperia Z2 9.2",
            "4.  One M8 8.9", "5.  G3 8.1", "6.  Mi 3 7.7", "7.  Ascend P7 6.4", "8.  Moto G 5.2",
            "9.  Galaxy Ace 2.9", "10.  Lumia 520 2.1");

    /** A port on this machine where nothing listens. */
    private static int closedPort() throws Exception {
        // Binding to port 0 makes the system pick a free port. getLocalPort still reports that
        // port after close, so a connection to it should be refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    private static void pullToRefresh(View view) {
        // One timestamp serves as both down time and event time of every event, so the whole
        // gesture takes no time.
        long t = SystemClock.uptimeMillis();
        // Past the touch slop, a short pull, then a long one, then let go.
        float[] ys = {10, 60, 62, 2000};
        // The first MOVE repeats the DOWN position at y 10, so the pull is measured from the touch
        // point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, ys[0], 0));
        for (float y : ys) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        // Letting go at ys[3], the farthest point, makes the release happen at the full pull
        // distance.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, ys[3], 0));
    }

    @Test
    public void rankPageListsTheTopAndPlacesMyDevice() throws Exception {
        MainActivity main = Host.launch();
        assertEquals(TOP, bars(R.id.top10_list));
        // Before any test has run, the device's own list holds a single untested entry.
        assertEquals(asList(main.getString(R.string.untested)), bars(R.id.my_rank_list));

        // A result of 8500000 appears as 8.5, which falls between One M8 8.9 and G3 8.1. That
        // makes the device fifth of eleven, shown with two phones above it and two below. Six of
        // the ten listed scores are under 8.5, which matches the 60% asserted.
        Host.deliverResult(main, 8500000);
        assertEquals("Better than 60% of users", text(MainActivity.testView, R.id.percentage));
        assertEquals(asList("3.  Xperia Z2 9.2", "4.  One M8 8.9", "5.  My device  8.5", "6.  G3 8.1", "7.  Mi 3 7.7"),
                bars(R.id.my_rank_list));

        // From here on, requests go to a port that refuses them. The refresh below therefore
        // fails.
        Host.pointAt(closedPort());
        pullToRefresh(MainActivity.rankView.findViewById(R.id.pull_refresh_scrollview));
        Host.settle();
        assertEquals(asList(main.getString(R.string.justvt_netfailed)), bars(R.id.my_rank_list));
        // The top-ten list keeps what it showed before; only the device's list turns to the
        // network-failed text.
        assertEquals(TOP, bars(R.id.top10_list));
    }

    @Test
    public void withoutTheServerTheCachedTopListOrNetworkFailedShows() throws Exception {
        Host.launch();
        // The first launch is one that reaches the server. Because of it, the relaunch against the
        // closed port can still show TOP.
        MainActivity main = Host.launch(closedPort());
        assertEquals(TOP, bars(R.id.top10_list));

        // Deleting top10.txt from the work directory removes the copy the list fell back on. After
        // that, the refresh has nothing to show but the failure text.
        new File(MainActivity.sWorkDir + "top10.txt").delete();
        ArrayList<View> refresh = new ArrayList<View>();
        MainActivity.rankView.findViewsWithText(refresh, main.getString(R.string.refresh), View.FIND_VIEWS_WITH_TEXT);
        refresh.get(0).performClick();
        Host.settle();
        assertEquals(asList(main.getString(R.string.justvt_netfailed)), bars(R.id.top10_list));

        Host.deliverResult(main, 8500000);
        // With no server to rank against, the delivered score leaves the percentage empty.
        assertEquals("", text(MainActivity.testView, R.id.percentage));
        assertEquals(asList(main.getString(R.string.justvt_netfailed)), bars(R.id.my_rank_list));
    }
}
