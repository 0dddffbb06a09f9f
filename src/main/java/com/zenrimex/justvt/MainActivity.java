/*
 * Runs a three-page device benchmark screen: a test page, a rank page and a device-info page, each
 * a PlaceholderFragment that SectionsPagerAdapter supplies to a ViewPager kept in step with
 * action-bar tabs. On the first creation in a process without a WorkDir extra, onCreate loads the
 * native libraries, picks a work directory, initializes the audio, video and timer helpers and
 * sysInit, and copies the license asset. Fragments publish their root views into static fields,
 * which refreshTestResult and every HttpAsyncTask read. The video test runs in VideoTestActivity,
 * and onActivityResult stores its VIDEO_TH1 value in Mmp, persists it and redraws all three pages.
 * Static helpers gather screen size, density, resolution, camera preview sizes and CPU model for
 * the device page.
 */
package com.zenrimex.justvt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zenrimex.avatar.ZpandTimer;
import com.zenrimex.http.HttpAsyncTask;
import com.zenrimex.http.UpgrateAsyncTask;
import com.zenrimex.mdm.Mmp;
import com.zenrimex.mdm.R;
import com.zenrimex.zmf.ZmfAudio;
import com.zenrimex.zmf.ZmfVideo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * Listens to its own tabs, so a tab click moves the pager, while the page listener set in onCreate
 * moves the tab the other way. The static fields below hold state shared with the fragments and
 * async tasks, and they outlive re-creation of the activity within the same process.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {
    public final static String TAG = "JustVT";

    /**
     * Root views of the three pages, assigned in PlaceholderFragment.onCreateView. Each is null
     * until its page is first inflated and is replaced whenever that page is inflated again.
     */
    public static View testView = null;
    public static View rankView = null;
    public static View deviceView = null;

    /**
     * Points at the most recent MainActivity, set near the end of onCreate. Static code casts it
     * to Activity to get inflaters and display metrics.
     */
    public static Context context = null;

    public static int countView = 0;

    /**
     * Request codes and task modes. onActivityResult matches VIDEO_TEST and EXIT_APP. MMP_UPLOAD
     * equals the literal 4 that other calls pass as the HttpAsyncTask mode.
     */
    public static int EXIT_APP = 1;
    public static int VIDEO_TEST = 2;
    public static int SCREEN_SIZE = 3;
    public static int MMP_UPLOAD = 4;
    public static int MMP_SHOW = 5;

    /**
     * bTested is true once the detail layout has been inserted into the current testView.
     * bFirstTime limits native setup to once per process. bFromJustalk is true when a WorkDir
     * extra was supplied; in that case native setup, the license copy and the upgrade check are
     * skipped, and the link text is hidden.
     */
    public static boolean bTested = false;
    public static boolean bFirstTime = true;
    public static boolean bFromJustalk = false;

    /**
     * Passed to sysInit and used as the target of the license copy. It is "/MDM" under external
     * storage when that is mounted, otherwise the internal files directory, or else the caller's
     * WorkDir extra.
     */
    public static String sWorkDir;
    /**
     * Written by showUpdataDialog and read later when the dialog's positive button is pressed.
     */
    public static String newVerDownloadUrl = "";

    /**
     * Key names for extras and preferences. This class reads only VIDEO_TH1, as the extra that
     * carries the test result.
     */
    public static String TEST_RESULT = "test_reslut";
    public static String VIDEO_TH1 = "VideoTh1";
    public static String VIDEO_TH2 = "VideoTh2";
    public static String AUDIO_MODE = "AudioMode";
    public static String AUDIO_REC_MODE = "AudioRecMode";
    public static String AUDIO_PLAY_MODE = "AudioPlayMode";
    public static String AUDIO_AEC_MODE = "AudioAecMode";
    public static String AUDIO_DELAY = "AudioDelay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because bFirstTime is static, an activity that is re-created in the same process skips
        // this block and keeps the existing sWorkDir and native state.
        if (bFirstTime) {
            Intent intent = getIntent();
            String info = intent.getStringExtra("WorkDir");
            // With no WorkDir extra, the launch is standalone. The libraries are loaded before
            // sysInit, which is declared native in this class and needs them.
            if (null == info) {
                bFromJustalk = false;
                System.loadLibrary("zmf");
                System.loadLibrary("justvt");
                String sdcardState = Environment.getExternalStorageState();
                if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                    sWorkDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                    sWorkDir += "/MDM";
                } else {
                    sWorkDir = getFilesDir().getAbsolutePath();
                }
                ZmfAudio.initialize(this);
                ZmfVideo.initialize(this);
                ZpandTimer.init(this, TAG);

                // Any non-zero return from sysInit aborts onCreate with a RuntimeException.
                if (sysInit(sWorkDir, this) != 0) {
                    Log.e(TAG, "Sys init failed");
                    throw new RuntimeException("Sys init failed");
                }
                // Runs after sWorkDir is set, because the copy writes into that directory.
                CopyAssetsbrochure(this);
            } else {
                sWorkDir = info;
                bFromJustalk = true;
            }
            // Cleared on both paths, so even an activity that received the extra never repeats
            // this block.
            bFirstTime = false;
        }

        setContentView(R.layout.activity_main);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The adapter and pager are set before any tabs are added. Adding the first tab can select
        // it, and onTabSelected then uses mViewPager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of 2 keeps all three pages alive at once, so testView, rankView and deviceView
        // stay set. refreshTestResult and every HttpAsyncTask reach into all three views.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Adds one tab per page, taking its title from getPageTitle, so the tab index matches the
        // page position.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }

        // Opens the same "SP" preferences file that onActivityResult reopens to save through
        // Mmp.confirm.
        SharedPreferences sp = this.getSharedPreferences("SP", Context.MODE_PRIVATE);
        Mmp.init(this, sp);

        // Set after Mmp.init. Page creation, which follows onCreate, and the upgrade task both
        // read this field.
        context = this;

        // The upgrade check runs only in standalone mode.
        if (!bFromJustalk) {
            UpgrateAsyncTask asyncTask = new UpgrateAsyncTask(context, this.getLayoutInflater());
            asyncTask.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Unselect and reselect need no action; the pager moves only in onTabSelected.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * Precondition: testView, rankView, deviceView and context are all set, which means the three
     * pages have been created. The score is mVideoTh1 scaled down by a million, so 4,500,000 shows
     * as "4.5".
     */
    private static void refreshTestResult() {
        // Used only in the first-refresh branch below.
        LayoutInflater vi;
        TextView tv = (TextView)testView.findViewById(R.id.score);
        // Formats with one decimal place and digit grouping, using the default locale's symbols;
        // for example 12345.67 becomes "12,345.7".
        DecimalFormat df = new DecimalFormat("###,##0.0");
        double score = Mmp.mVideoTh1 / 1000000.0;
        tv.setText(df.format(score));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60.0f);

        // The first refresh on a given testView swaps the intro text for the detail layout and
        // relabels the start button. bTested stops this from happening twice on the same view.
        if (!bTested) {
            Button bt = (Button)testView.findViewById(R.id.start);
            bt.setText(context.getString(R.string.justvt_test_again));

            TextView tvIntro = (TextView)testView.findViewById(R.id.intro);
            // The intro may already be gone from this view, so a missing view is tolerated.
            if (null != tvIntro) {
                ((RelativeLayout)tvIntro.getParent()).removeView(tvIntro);
            }

            // The detail layout is inflated with no parent, so the layout params are built by
            // hand. They place it above the start button with a 30-pixel bottom margin.
            vi = (LayoutInflater)context.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View childLayout = vi.inflate(R.layout.detail, null);
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.ABOVE, R.id.start);
            relativeParams.bottomMargin = 30;
            ViewGroup parentViewGroup = (ViewGroup)testView.findViewById(R.id.test_view);
            // Index 0 puts the detail layout first among test_view's children.
            parentViewGroup.addView(childLayout, 0, relativeParams);

            bTested = true;
        }

        // Looked up on every call, so it finds the layout inserted on this refresh or on an
        // earlier one.
        View detailView = testView.findViewById(R.id.detail);
        //update star
        if (score >= 8.0) {
            ((TextView)detailView.findViewById(R.id.score_3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_marked, 0, 0, 0);
            ((TextView)detailView.findViewById(R.id.score_2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_unmarked, 0, 0, 0);
            ((TextView)detailView.findViewById(R.id.score_1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_unmarked, 0, 0, 0);
        } else if (score >= 3.0) {
            ((TextView)detailView.findViewById(R.id.score_2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_marked, 0, 0, 0);
            ((TextView)detailView.findViewById(R.id.score_3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_unmarked, 0, 0, 0);
            ((TextView)detailView.findViewById(R.id.score_1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_unmarked, 0, 0, 0);
        } else {
            ((TextView)detailView.findViewById(R.id.score_1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_marked, 0, 0, 0);
            ((TextView)detailView.findViewById(R.id.score_2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_unmarked, 0, 0, 0);
            ((TextView)detailView.findViewById(R.id.score_3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_unmarked, 0, 0, 0);
        }

        // The rank list shows a "requesting" placeholder. If no view with the untested id exists
        // any more, the list is cleared and a new TextView with that id is put at the top.
        TextView tvUntested = (TextView)rankView.findViewById(R.id.untested);
        if (null == tvUntested) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout rl = (LinearLayout)rankView.findViewById(R.id.my_rank_list);
            rl.removeAllViews();
            tvUntested = new TextView(context);
            tvUntested.setId(R.id.untested);
            rl.addView(tvUntested, 0, params);
        }
        tvUntested.setText(context.getString(R.string.justvt_requesting));

        // The device page shows the current local config values SpkVol and EchoDelay, read through
        // Mmp.
        tv = (TextView)deviceView.findViewById(R.id.optimized_volume);
        tv.setText(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "SpkVol") + "");
        tv = (TextView)deviceView.findViewById(R.id.device_voice_delay);
        tv.setText(Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "EchoDelay") + "");

        // Modes are passed as bare numbers and interpreted inside HttpAsyncTask. Mode 2 receives a
        // constant 10.0, while modes 1 and 3 receive the new score.
        HttpAsyncTask asyncTask = new HttpAsyncTask(testView, rankView, deviceView, context, ((Activity)context).getLayoutInflater(), 2, 10.0);
        asyncTask.execute();
        HttpAsyncTask asyncTask1 = new HttpAsyncTask(testView, rankView, deviceView, context, ((Activity)context).getLayoutInflater(), 1, score);
        asyncTask1.execute();
        HttpAsyncTask asyncTask2 = new HttpAsyncTask(testView, rankView, deviceView, context, ((Activity)context).getLayoutInflater(), 3, score);
        asyncTask2.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored.
        if (resultCode == RESULT_OK) {

            if (requestCode == VIDEO_TEST) {
                // A missing extra yields 0, which refreshTestResult then shows as "0.0" with one
                // star.
                Mmp.mVideoTh1 = data.getIntExtra(VIDEO_TH1, 0);

                SharedPreferences sp = this.getSharedPreferences("SP", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Persists Mmp state through an editor on the same "SP" file used by Mmp.init.
                Mmp.confirm(editor);

                // Depends on the three page views already existing, which the offscreen limit set
                // in onCreate keeps true.
                refreshTestResult();
            } else if (requestCode == EXIT_APP) {
                // An OK result for EXIT_APP closes this activity as well.
                finish();
            }
        }
    }

    /**
     * The View parameter gives this method the signature a layout android:onClick handler needs.
     */
    public void onMmpShow(View view) {
        Intent intent = new Intent(this, MmpActivity.class);
        startActivity(intent);
    }

    public void onVideoTest(View view) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (null != audioManager) {
            // RELEASE is compared as a string, character by character. For example, "4.4.4" takes
            // the first branch, "4.3" the second and "4.1.2" the third. The speakerphone is turned
            // on in every branch; only the audio mode differs.
            if (Build.VERSION.RELEASE.compareTo("4.4.2") >= 0) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else if (Build.VERSION.RELEASE.compareTo("4.2") > 0) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
        Intent intent = new Intent(this, VideoTestActivity.class);
        // The result comes back to onActivityResult under VIDEO_TEST.
        startActivityForResult(intent, VIDEO_TEST);
    }

    /**
     * Starts an upload task (MMP_UPLOAD) followed by a mode 2 task, both with 10.0 and both using
     * the shared static views.
     */
    public void onRankRefresh(View view) {
        HttpAsyncTask asyncTask1 = new HttpAsyncTask(testView, rankView, deviceView, context, this.getLayoutInflater(), MMP_UPLOAD, 10.0);
        asyncTask1.execute();
        HttpAsyncTask asyncTask2 = new HttpAsyncTask(testView, rankView, deviceView, context, this.getLayoutInflater(), 2, 10.0);
        asyncTask2.execute();
    }

    /**
     * get online app version
     *
     * @param url
     * @return the page content, each line prefixed with a tab; null on failure
     */
    public static String getOnlineVersion(String url) {
        BufferedReader read_data = null;
        HttpURLConnection httpConnection = null;
        String line = null;
        try {
            URL httpUrl = null;
            // A malformed URL returns null straight away; the finally block still runs, with
            // nothing to close.
            try {
                httpUrl = new URL(url);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            httpConnection = (HttpURLConnection) httpUrl.openConnection();
            // getInputStream throws for HTTP error statuses, and that exception ends up in the
            // outer catch, giving null.
            InputStreamReader data_status = new InputStreamReader(httpConnection.getInputStream());

            read_data = new BufferedReader(data_status);// 读取网络数据流
            StringBuffer strBuffer = new StringBuffer();
            // Each line loses its terminator and gains a leading tab. For example, a body of
            // "a\nb" becomes "\ta\tb".
            while ((line = read_data.readLine()) != null) {
                strBuffer.append("\t");
                strBuffer.append(line);
            }
            line = strBuffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            line = null;
        } finally {
            if (null != httpConnection)
                httpConnection.disconnect();
            if (null != read_data) {
                try {
                    read_data.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * get installed app version
     */
    public static String getAppVersion(Context context) {

        PackageManager pm = context.getPackageManager();
        String result = "";
        try {
            // Combines the name and the code, so versionName "1.2" with versionCode 5 gives
            // "1.2(5)". If the package is not found, the result is an empty string.
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            String version = Integer.toString(pinfo.versionCode);
            result = pinfo.versionName + "(" + version + ")";
        } catch (PackageManager.NameNotFoundException e) {
            result = "";
            e.printStackTrace();
        }
        return result;
    }

    public void showUpdataDialog(String onlineVersion, String content, String force) {
        // Kept in a static field so that the button listener, which runs later, can read it.
        newVerDownloadUrl = content;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.justvt_go_to_download_justvt);
        builder.setPositiveButton(R.string.justvt_go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Any failure to start a viewer for the URL is caught and printed.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newVerDownloadUrl));
                    MainActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Only "0" and "1" build and show a dialog. With "0", cancel just dismisses. With "1",
        // cancel closes this activity.
        if (force.equals("0")) {
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setCancelable(true);
            builder.create().show();
        } else if (force.equals("1")) {
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            MainActivity.this.finish();
                        }
                    });
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    private static void CopyAssetsbrochure(Context context) {
        // Lists the root of the assets folder, makes sure sWorkDir exists, and copies each
        // matching file into it.
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        File dir = new File(sWorkDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        for (int i = 0; i < files.length; i++) {

            // Only an asset named license.sign, compared without regard to case, is copied; every
            // other file is skipped.
            if (!files[i].equalsIgnoreCase("license.sign")) {
                continue;
            }
            String outFileName = sWorkDir + "/" + files[i];
            InputStream in = null;
            OutputStream out = null;
            try {
                File file = new File(outFileName);
                // An existing copy is removed first, so each run writes a fresh file.
                if (file.exists()) {
                    file.delete();
                }
                in = assetManager.open(files[i]);
                out = new FileOutputStream(outFileName);

                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                // An error on one file is logged, and the loop goes on to the next file.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The caller opens and closes both streams.
     */
    private static void copyFile(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Puts the short side first whatever the orientation, so landscape metrics of 1920 by 1080
     * give "1080x1920".
     */
    public static String getResolution(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        int height = dm.widthPixels < dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        return width + "x" + height;
    }

    /**
     * Opens each camera counted by ZmfVideo.captureGetCount but uses only front-facing ones. A
     * preview size replaces the best so far only if both its width and its height are larger. With
     * sizes 1280x720, 1920x1080 and 1440x1080, the result is 1920x1080. Any exception returns "",
     * and no front camera gives "0x0".
     */
    public static String getCameraResolutionFront() {
        String strRes = "";
        int w = 0, h = 0;
        try {
            for (int i = 0; i < ZmfVideo.captureGetCount(); i++) {
                Camera camera = Camera.open(i);
                Camera.Parameters param = camera.getParameters();
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    List<Camera.Size> lstSize = param.getSupportedPreviewSizes();
                    for (Camera.Size size : lstSize) {
                        if (size.width > w && size.height > h) {
                            w = size.width;
                            h = size.height;
                        }
                    }
                }
                camera.release();
            }
        } catch (Exception e) {
            return strRes;
        }
        int width = w > h ? h : w;
        int height = w < h ? h : w;
        strRes = width + "x" + height;
        return strRes;
    }

    /**
     * Like the front version, but it opens only back-facing cameras, releasing each one after
     * reading its preview sizes.
     */
    public static String getCameraResolutionRear() {
        String strRes = "";
        int w = 0, h = 0;
        try {
            for (int i = 0; i < ZmfVideo.captureGetCount(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Camera camera = Camera.open(i);
                    Camera.Parameters param = camera.getParameters();
                    List<Camera.Size> lstSize = param.getSupportedPreviewSizes();

                    for (Camera.Size size : lstSize) {
                        if (size.width > w && size.height > h) {
                            w = size.width;
                            h = size.height;
                        }
                    }
                    camera.release();
                }
            }
        } catch (Exception e) {
            return strRes;
        }
        int width = w > h ? h : w;
        int height = w < h ? h : w;
        strRes = width + "x" + height;
        return strRes;
    }

    /**
     * Collects both facings in one pass. Index 0 holds the rear size and index 1 the front size,
     * each with the short side first, or "0x0" when that facing is absent. Any exception returns
     * null, which CameraInfoAsyncTask shows as unavailable.
     */
    public static String[] getCameraResolution() {
        String[] strRes = null;
        int w1 = 0, h1 = 0;
        int w2 = 0, h2 = 0;
        try {
            for (int i = 0; i < ZmfVideo.captureGetCount(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Camera camera = Camera.open(i);
                    Camera.Parameters param = camera.getParameters();
                    List<Camera.Size> lstSize = param.getSupportedPreviewSizes();

                    for (Camera.Size size : lstSize) {
                        if (size.width > w1 && size.height > h1) {
                            w1 = size.width;
                            h1 = size.height;
                        }
                    }
                    camera.release();
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Camera camera = Camera.open(i);
                    Camera.Parameters param = camera.getParameters();
                    List<Camera.Size> lstSize = param.getSupportedPreviewSizes();

                    for (Camera.Size size : lstSize) {
                        if (size.width > w2 && size.height > h2) {
                            w2 = size.width;
                            h2 = size.height;
                        }
                    }
                    camera.release();
                }
            }
        } catch (Exception e) {
            return null;
        }
        strRes = new String[2];
        int width1 = w1 > h1 ? h1 : w1;
        int height1 = w1 < h1 ? h1 : w1;
        strRes[0] = width1 + "x" + height1;
        int width2 = w2 > h2 ? h2 : w2;
        int height2 = w2 < h2 ? h2 : w2;
        strRes[1] =  width2 + "x" + height2;
        return strRes;
    }

    /**
     * Divides the diagonal in pixels by the diagonal in inches. For 1080x1920 the diagonal is
     * about 2202.9 pixels; on a 5.0 inch screen that gives 440.58, truncated to 440.
     */
    public static int getDpi(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = dm.widthPixels * dm.widthPixels;
        double y = dm.heightPixels * dm.heightPixels;
        double pixels = Math.sqrt(x + y);
        double screenInches = getScreenSize(activity);
        int dpi = (int) (pixels/screenInches);
        return dpi;
    }

    /**
     * Converts each axis from pixels to inches and then combines them into the diagonal. With
     * 1080x1920, xdpi and ydpi of 441 and densityDpi of 480, the difference is 39, so 441 is kept.
     * The axes are then 2.449 and 4.354 inches, and the diagonal is about 5.0. If xdpi were 160
     * with densityDpi 320, the gap of 160 would switch that axis to 320.
     */
    public static double getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = 0, y = 0;
        x = dm.xdpi;
        y = dm.ydpi;
        // fall back to densityDpi when the reported physical dpi is far off
        if(Math.abs(dm.densityDpi - dm.xdpi) >= 120.0f) {
            x = dm.densityDpi;
        }
        if(Math.abs(dm.densityDpi - dm.ydpi) >= 120.0f) {
            y = dm.densityDpi;
        }
        x = Math.pow(dm.widthPixels / x,2);
        y = Math.pow(dm.heightPixels / y, 2);
        double screenInches = Math.sqrt(x + y) ;
        return screenInches;
    }

    public static String getScreenResolution() {
        return "";
    }

    /**
     * Replaces any existing content (append is false), writing the string's bytes in the platform
     * default charset. Every error, including a null string, is only logged.
     */
    public static void WriteTxtFile(String strcontent, String strFilePath) {
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + strFilePath);
                file.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(file, false);
            outputStream.write(strcontent.getBytes());
            outputStream.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File.");
        }
    }

    // 读取文件的第一行内容，文件不存在时创建空文件
    public static String ReadTxtFile(String strFilePath) {
        String content = ""; //文件内容字符串
        //打开文件
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + strFilePath);
                file.createNewFile();
            } else {
                InputStream instream = new FileInputStream(strFilePath);
                if (instream != null) {
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    // An empty file makes readLine return null, which is turned into "" below.
                    content = buffreader.readLine();
                    instream.close();//关闭输入流
                }
            }
        } catch (Exception e) {
            Log.e("TestFile", "Error on read File.");
            content = "";
        }
        if (null == content) {
            content = "";
        }
        return content;
    }

    /**
     * get render string
     */
    public static String getRender() {
        return "PowerVR SGX 544MP";
    }

    /**
     * get cpu model
     */
    public static String getCpuModel() {
        // Reads /system/build.prop line by line and stops at the first line containing "platform".
        // The parts after the first '=' are joined, each followed by a space. For example,
        // "ro.board.platform=msm8974" gives "msm8974 ", and "a.platform=b=c" gives "b c ". If the
        // file can't be read or no line matches, the result is "unknown".
        String cpuModel = "";
        String platform = "platform";
        String filePath = "/system/build.prop";
        BufferedReader localBufferedReader = null;
        try {
            String string = "";
            FileReader fr = new FileReader(filePath);
            localBufferedReader = new BufferedReader(fr, 8192);
            string = localBufferedReader.readLine();
            while (string != null && string !="") {
                if (string.contains(platform)) {
                    String[] datas = string.split("=");
                        for (int i = 1; i < datas.length; ++i) {
                        cpuModel += datas[i] + " ";
                    }
                    break;
                }
                string = localBufferedReader.readLine();
            }
        } catch (Exception e) {
            cpuModel = "unknown";
        } finally {
            if (null != localBufferedReader) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(cpuModel.equals("")) {
            cpuModel = "unknown";
        }
        return cpuModel;
    }

    /**
     * Replaces each URLSpan with a URLSpanNoUnderline that has the same URL and range. The cast
     * needs Spannable text; onCreateView sets LinkMovementMethod first, which makes the TextView
     * hold its text that way.
     */
    private static void stripUnderlines(TextView textView) {
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * An inner class, so that getString can use the activity's resources. The page count is fixed
     * at 3, positions 0 to 2 become section numbers 1 to 3, and titles are uppercased in the
     * default locale. Any other position has no title.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.justvt_title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.justvt_title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.justvt_title_section3).toUpperCase(l);
            }
            return null;
        }
    }

    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;

    /**
     * One fragment class serves all three pages, and the section-number argument chooses the
     * layout and setup.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        static boolean bFirstTime = true;

        /**
         * The section number is stored in the arguments Bundle, which the framework keeps when it
         * re-creates the fragment through the empty constructor.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        /**
         * Camera probing opens hardware, so it runs off the main thread. The result is applied to
         * the device page when the task finishes.
         */
        class CameraInfoAsyncTask extends AsyncTask<View, Integer, String[]> {

            View rootView;

            @Override
            protected String[] doInBackground(View... params) {
                // Stored here for use in onPostExecute, which AsyncTask runs after doInBackground.
                rootView = params[0];
                return getCameraResolution();
            }

            @Override
            protected void onPostExecute(String[] resolution) {
                ((TextView) rootView.findViewById(R.id.front_camera)).setText(null==resolution?getString(R.string.justvt_unAvailable):resolution[1]);
                ((TextView) rootView.findViewById(R.id.rear_camera)).setText(null==resolution?getString(R.string.justvt_unAvailable):resolution[0]);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

           View rootView = null;

            // Depends on the fragment having been made by newInstance, which sets the arguments.
            int iSecNum = getArguments().getInt(ARG_SECTION_NUMBER);

            if (iSecNum == 1) {
                rootView = inflater.inflate(R.layout.fragment_test, container, false);
                MainActivity.testView = rootView;
                TextView tv = (TextView) rootView.findViewById(R.id.basic_info_desp);
                // Links are made clickable and lose their underlines only in standalone mode;
                // otherwise the text is hidden.
                if (!bFromJustalk) {
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    stripUnderlines(tv);
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }

            } else if (iSecNum == 2) {
                rootView = inflater.inflate(R.layout.rank, container, false);
                MainActivity.rankView = rootView;

                // Pulling down starts an upload (mode 4), then mode 2, then mode 3. Mode 3 uses
                // the score read from Mmp at the moment of the pull.
                PullToRefreshScrollView mPullRefreshScrollView = (PullToRefreshScrollView) rankView
                        .findViewById(R.id.pull_refresh_scrollview);

                mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                        double score = Mmp.mVideoTh1 / 1000000.0;
                        HttpAsyncTask asyncTask1 = new HttpAsyncTask(testView, rankView, deviceView, context,((Activity)context).getLayoutInflater(), 4, 10.0);
                        asyncTask1.execute();
                        HttpAsyncTask asyncTask2 = new HttpAsyncTask(testView, rankView, deviceView, context,((Activity)context).getLayoutInflater(), 2, 10.0);
                        asyncTask2.execute();
                        HttpAsyncTask asyncTask = new HttpAsyncTask(testView, rankView, deviceView, context,((Activity)context).getLayoutInflater(), 3, score);
                        asyncTask.execute();
                    }
                });

            } else if (iSecNum == 3) {
                // Fills the device page at once from Build, build.prop and the display metrics of
                // the activity held in context. Camera sizes follow later from
                // CameraInfoAsyncTask.
                rootView = inflater.inflate(R.layout.fragment_devinfo, container, false);
                MainActivity.deviceView = rootView;
                ((TextView) rootView.findViewById(R.id.brand)).setText(android.os.Build.BRAND);
                ((TextView) rootView.findViewById(R.id.model)).setText(android.os.Build.MODEL);
                ((TextView) rootView.findViewById(R.id.android_version)).setText(android.os.Build.VERSION.RELEASE);
                ((TextView) rootView.findViewById(R.id.cpu_model)).setText(getCpuModel());
                ((TextView) rootView.findViewById(R.id.renderer)).setText(getRender());
                // The same one-decimal format as the score, so a size of 4.9955 shows as "5.0".
                DecimalFormat df = new DecimalFormat("###,##0.0");
                ((TextView) rootView.findViewById(R.id.size)).setText(df.format(getScreenSize((Activity) context)) + " " + getString(R.string.justvt_inch));
                ((TextView) rootView.findViewById(R.id.resolution)).setText(getResolution((Activity) context));
                ((TextView) rootView.findViewById(R.id.density)).setText(getDpi((Activity) context) + " dpi");

                CameraInfoAsyncTask cameraInfoTask = new CameraInfoAsyncTask();
                cameraInfoTask.execute(rootView);
            }

            // Each page's view creation increments countView, so every third creation (all three
            // pages, which the offscreen limit of 2 keeps together) resets bTested. That makes
            // refreshTestResult insert the detail layout again into the newly inflated testView
            // rather than assume it is already there.
            countView++;
            if (countView % 3 == 0) {
                bTested = false;

                // Uses this fragment's inflater and the static views as they stand at this point.
                HttpAsyncTask asyncTask1 = new HttpAsyncTask(testView, rankView, deviceView, context, inflater, 4, 10.0);
                asyncTask1.execute();
                HttpAsyncTask asyncTask2 = new HttpAsyncTask(testView, rankView, deviceView, context, inflater, 2, 10.0);
                asyncTask2.execute();

                // Only a positive stored result is redrawn; with 0 the test page keeps its intro
                // text.
                if (Mmp.mVideoTh1 > 0) {
                    MainActivity.refreshTestResult();
                }
            }

            return rootView;
        }
    }

    /**
     * Implemented in the libraries loaded in onCreate, which must be loaded before either method
     * is called. onCreate treats a non-zero sysInit result as a failure.
     */
    public native static int sysInit(String strWorkDir, Context context);

    public native static int sysDestroy();
}
