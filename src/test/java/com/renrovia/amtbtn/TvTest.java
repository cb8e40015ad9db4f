/*
 * Exercises the TV tab, which setup opens by clicking tab index 1 after the app has started
 * against StubServer. The first test checks the grid's three entries and waits for the second
 * entry's image to load. It then opens the live channel, goes back, and opens a program and one of
 * its episodes, checking the video URI and playback state. Finally it starts the full-screen
 * activity and leaves it again. The second test edits the app's local table so that no row is
 * live, and expects an alert instead of a page.
 */
package com.renrovia.amtbtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.renrovia.amtbtn.FragmentPage.Tv.TV_FullScreen;
import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.host.Phone;
import com.renrovia.amtbtn.host.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TvTest {
    /**
     * The double slash is compared as part of a plain string; StubServer collapses repeated
     * slashes when it serves the file.
     */
    private static final String VIDEO = "http://www.media-host.example//resource/video/";
    private Main main;

    @Before
    public void start() {
        StubServer.start();
        main = Phone.start();
        Taps.tab(main, 1);
    }

    @Test
    public void liveProgramEpisodeAndFullScreen() {
        GridView grid = main.findViewById(R.id.TV_grid);
        assertEquals(Arrays.asList("直播頻道", "經典講座", "法會直播"), Taps.names(grid));
        ImageView image = grid.getChildAt(1).findViewById(R.id.im_grid_ebook);
        // runUntil keeps the looper and its clock moving while the image download runs in the
        // background. It polls every 20 ms, for up to 30 seconds, until the bitmap set on the
        // ImageView is 400 pixels high.
        Phone.runUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 400);
        // Position 0 is the live-channel entry.
        Taps.item(grid, 0);
        assertEquals(Arrays.asList("網路電視 直播中"), Taps.names((ListView) main.findViewById(R.id.list_live)));
        assertEquals(VIDEO + "live1.mp4", shadowOf((VideoView) main.findViewById(R.id.video_tv_live)).getVideoURIString());
        // Popping the live page brings the grid back, so it is looked up again at the next step.
        main.getSupportFragmentManager().popBackStackImmediate();
        Taps.idle();

        Taps.item((GridView) main.findViewById(R.id.TV_grid), 1);
        ListView programs = main.findViewById(R.id.list_program);
        assertEquals(Arrays.asList("無量壽經", "阿彌陀經"), Taps.names(programs));
        Taps.item(programs, 0);
        assertEquals("無量壽經", ((TextView) main.findViewById(R.id.text_tv_name)).getText().toString());
        ListView episodes = main.findViewById(R.id.list_tv_episode);
        assertEquals(Arrays.asList("無量壽經 第一集", "無量壽經 第二集"), Taps.names(episodes));
        Taps.item(episodes, 1);
        VideoView video = main.findViewById(R.id.video_tv);
        assertEquals(VIDEO + "ep11_2.mp4", shadowOf(video).getVideoURIString());
        // The START state shows that the episode click also started playback, not just set the
        // URI.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        fullScreenButton(video).performClick();
        // Robolectric only records the intent, so the activity is built by hand from that same
        // intent, which carries the tv_url extra into it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TV_FullScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals(VIDEO + "ep11_2.mp4", intent.getStringExtra("tv_url"));
        TV_FullScreen fullScreen = Robolectric.buildActivity(TV_FullScreen.class, intent).setup().get();
        VideoView fullVideo = fullScreen.findViewById(R.id.video_fullscreen);
        assertEquals(VIDEO + "ep11_2.mp4", shadowOf(fullVideo).getVideoURIString());
        // In full screen the same last-child button finishes the activity instead of starting
        // another one.
        fullScreenButton(fullVideo).performClick();
        assertTrue(fullScreen.isFinishing());
    }

    @Test
    public void noLiveStreamGivesAlert() {
        // Writing through DbHelper, after LoadPage's sync, changes the app's own SQLite copy, so
        // the grid click finds no live row.
        new DbHelper(main).getWritableDatabase().execSQL("UPDATE onlinetv_ad SET islive = 0");
        Taps.item((GridView) main.findViewById(R.id.TV_grid), 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("目前無直播頻道", shadowOf(alert).getMessage().toString());
    }

    /**
     * Reads the VideoView's private mMediaController field through reflection and takes its last
     * child as the full-screen button. If no controller was set, this throws NullPointerException.
     */
    private static android.view.View fullScreenButton(VideoView video) {
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        return controller.getChildAt(controller.getChildCount() - 1);
    }
}
