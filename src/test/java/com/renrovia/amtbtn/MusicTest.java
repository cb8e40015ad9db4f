/*
 * Robolectric tests of the music tab and MusicService against the stub server and
 * ShadowMediaPlayer. They cover downloading and deleting a track, playing a local file or the
 * server URL, and the player bar's stop, play and close buttons. They also cover seeking by
 * dragging the bar, slow or failing preparation, a server that never answers, and a missing track
 * or an empty album. Each test starts the stub server and Main on tab 3, and openAlbum opens the
 * first category and then an album from the grid.
 */
package com.renrovia.amtbtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrovia.amtbtn.FragmentPage.Music.Music_play;
import com.renrovia.amtbtn.MusicService.MusicService;
import com.renrovia.amtbtn.Setting.GlobalVariable;
import com.renrovia.amtbtn.fragment_tab.Tab_Music;
import com.renrovia.amtbtn.host.Phone;
import com.renrovia.amtbtn.host.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Matches the streaming URL that the app builds, doubled slash included, so the shadow's
     * media-info and exception entries apply to it.
     */
    private static final String SERVER = "http://www.media-host.example//resource/video/";
    private Main main;

    @Before
    public void start() {
        StubServer.start();
        main = Phone.start();
        Taps.tab(main, 3);
    }

    @Test
    public void downloadPlayAndDriveTheBar() {
        ListView categories = main.findViewById(R.id.list_music);
        assertEquals(Arrays.asList("佛號念誦", "讚偈梵唄"), Taps.names(categories));
        ListView tracks = openAlbum(0);
        assertEquals(Arrays.asList("六字佛號 第一段", "六字佛號 第二段", "六字佛號 第三段"), Taps.names(tracks));

        TextView download = tracks.getChildAt(1).findViewById(R.id.text_music_download);
        assertEquals("下載", download.getText().toString());
        download.performClick();
        // The row's label switches to delete once the file has been saved under
        // sdcard/amtbtn/music as a001_02.mp3.
        Phone.runUntil(() -> "刪除".equals(download.getText().toString()));
        File track = new File("sdcard/amtbtn/music/a001_02.mp3");
        assertTrue(track.isFile());
        // A freshly bound row also shows delete, so the label reflects the file on disk and not
        // only the clicked view.
        View rebound = tracks.getAdapter().getView(1, null, tracks);
        assertEquals("刪除", ((TextView) rebound.findViewById(R.id.text_music_download)).getText().toString());
        Taps.item(tracks, 1);
        Phone.runServices();
        // A downloaded track plays from its local path.
        assertEquals(track.getPath(), ((GlobalVariable) Phone.application()).musicConnect);

        main.getSupportFragmentManager().popBackStackImmediate();
        Taps.idle();
        tracks = openAlbum(0);
        View row = tracks.getChildAt(1);
        // Reopening the album marks the row as local.
        assertEquals("本地", ((TextView) row.findViewById(R.id.text_music_isOnline)).getText().toString());
        row.findViewById(R.id.text_music_download).performClick();
        // The confirm dialog's neutral button deletes the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Taps.idle();
        assertFalse(track.exists());

        Taps.item(tracks, 0);
        Phone.runServices();
        Phone.runUntil(() -> "六字佛號 第一段".equals(Main.music_title.getText().toString()));
        // Track 0 was never downloaded, so it streams from the server URL.
        assertEquals("http://www.media-host.example//resource/video/a001_01.mp3", ((GlobalVariable) Phone.application()).musicConnect);
        assertEquals(View.VISIBLE, Main.music_play.getVisibility());
        // The bar's maximum equals the track duration in milliseconds.
        assertEquals(60000, Music_play.musicSeek.getMax());
        assertTrue(MusicService.mediaPlayer.isPlaying());

        MediaPlayer player = MusicService.mediaPlayer;
        Main.butstop.performClick();
        Phone.runServices();
        // Stop ends and releases the player, and the following play creates a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState()); // stopped and released
        Main.butplay.performClick();
        Phone.runServices();
        assertTrue(MusicService.mediaPlayer.isPlaying());
        // Playing starts one thread running in MusicService that moves the bar, and closing must
        // end that thread.
        Phone.runUntil(() -> progressThreads() == 1);
        player = MusicService.mediaPlayer;
        Main.but_del.performClick();
        Phone.runServices();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Close also clears the static player and hides the player bar.
        assertNull(MusicService.mediaPlayer);
        assertEquals(View.GONE, Main.music_play.getVisibility());
        Phone.runUntil(() -> progressThreads() == 0);
    }

    @Test
    public void draggingTheBarSeeksWithoutRestarting() {
        Taps.item(openAlbum(0), 0);
        Phone.runServices();
        MediaPlayer player = MusicService.mediaPlayer;
        SeekBar bar = Music_play.musicSeek;
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Three drags to 10000, 20000 and 30000 seek the same player, which keeps playing at the
        // last position.
        for (int at = 10000; at <= 30000; at += 10000) drag.onProgressChanged(bar, at, true);
        Phone.runServices();
        assertSame(player, MusicService.mediaPlayer);
        assertTrue(player.isPlaying());
        assertEquals(30000, player.getCurrentPosition());

        Main.butstop.performClick();
        Phone.runServices();
        drag.onProgressChanged(bar, 40000, true); // paused: plays on from there
        Phone.runServices();
        assertTrue(MusicService.mediaPlayer.isPlaying());
        assertEquals(40000, MusicService.mediaPlayer.getCurrentPosition());

        player = MusicService.mediaPlayer;
        // Idling 21 seconds from position 40000 runs past the 60000 ms end, and the next play
        // replaces the finished player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // the track ends
        Main.butplay.performClick();
        Phone.runServices();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(MusicService.mediaPlayer.isPlaying());
    }

    @Test
    public void aSlowStreamPreparesWithoutHoldingTheScreen() {
        // MediaInfo(60000, 1000) is a 60-second track with a 1000 ms preparation delay.
        // runServices returning in under 1000 ms of uptime shows that preparation does not block.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "a001_01.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        Taps.item(openAlbum(0), 0);
        long start = SystemClock.uptimeMillis();
        Phone.runServices();
        assertTrue(SystemClock.uptimeMillis() - start < 1000);
        Phone.runUntil(() -> MusicService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, Main.music_play.getVisibility());
    }

    @Test
    public void aTrackThatCannotBePreparedSaysSo() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(SERVER + "a001_01.mp3"), new IOException("unreadable"));
        ListView tracks = openAlbum(0);
        Taps.item(tracks, 0);
        Phone.runServices();
        assertEquals("連結錯誤無法播放音樂", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A preparation delay of -1 keeps the shadow from finishing preparation by itself, so the
        // error is raised on a player that is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "a001_02.mp3"), new ShadowMediaPlayer.MediaInfo(60000, -1));
        Taps.item(tracks, 1);
        Phone.runServices();
        shadowOf(MusicService.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("連結錯誤無法播放音樂", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSilentServerLetsTheTapReturn() throws Exception {
        ListView tracks = openAlbum(0);
        StubServer.stop();
        // Stops the stub server and listens on loopback port 80 without ever answering; a helper
        // thread closes the socket after nine seconds. The tap must return within eight seconds
        // with the link-error toast.
        try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    Thread.sleep(9000);
                    silent.close();
                } catch (Exception e) {
                    // the test has ended
                }
            }).start();
            long start = System.currentTimeMillis();
            Taps.item(tracks, 0);
            assertTrue(System.currentTimeMillis() - start < 8000);
            assertEquals("連結錯誤無法播放音樂", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void missingTrackAndEmptyAlbum() {
        ListView tracks = openAlbum(0);
        Taps.item(tracks, 2);
        // The third track has no file on the server, so tapping it shows the link-error toast.
        assertEquals("連結錯誤無法播放音樂", ShadowToast.getTextOfLatestToast());
        TextView download = tracks.getChildAt(2).findViewById(R.id.text_music_download);
        download.performClick();
        boolean[] done = {false};
        // SERIAL_EXECUTOR runs tasks in submission order, so this marker runs only after the
        // queued download task.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true); // after the download
        Phone.runUntil(() -> done[0]);
        Taps.idle();
        // A failed download leaves the label at download.
        assertEquals("下載", download.getText().toString());
        main.getSupportFragmentManager().popBackStackImmediate();
        Taps.idle();
        Taps.item((GridView) main.findViewById(R.id.grid_music_list), 1);
        // The second album in the grid has no tracks and shows a toast instead of opening.
        assertEquals("無音樂清單", ShadowToast.getTextOfLatestToast());
    }

    /** The threads that move the bar along with the music. */
    private static long progressThreads() {
        // Counts live threads with a frame in the run method of MusicService itself; nested
        // classes have different names and do not match.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(MusicService.class.getName()) && f.getMethodName().equals("run"))).count();
    }

    private ListView openAlbum(int position) {
        // From the tab page it first opens the first category; if a category is already open, it
        // goes straight to the album grid.
        if (Taps.page(main) instanceof Tab_Music) Taps.item((ListView) main.findViewById(R.id.list_music), 0);
        Taps.item((GridView) main.findViewById(R.id.grid_music_list), position);
        return main.findViewById(R.id.list_music_play);
    }
}
