package com.renrovia.amtbtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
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
        Phone.runUntil(() -> "刪除".equals(download.getText().toString()));
        File track = new File("sdcard/amtbtn/music/a001_02.mp3");
        assertTrue(track.isFile());
        Taps.item(tracks, 1);
        Phone.runServices();
        assertEquals(track.getPath(), ((GlobalVariable) Phone.application()).musicConnect);

        main.getSupportFragmentManager().popBackStackImmediate();
        Taps.idle();
        tracks = openAlbum(0);
        View row = tracks.getChildAt(1);
        assertEquals("本地", ((TextView) row.findViewById(R.id.text_music_isOnline)).getText().toString());
        row.findViewById(R.id.text_music_download).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Taps.idle();
        assertFalse(track.exists());

        Taps.item(tracks, 0);
        Phone.runServices();
        Phone.runUntil(() -> "六字佛號 第一段".equals(Main.music_title.getText().toString()));
        assertEquals("http://www.media-host.example//resource/video/a001_01.mp3", ((GlobalVariable) Phone.application()).musicConnect);
        assertEquals(View.VISIBLE, Main.music_play.getVisibility());
        assertEquals(60000, Music_play.musicSeek.getMax());
        assertTrue(MusicService.mediaPlayer.isPlaying());

        Main.butstop.performClick();
        Phone.runServices();
        assertFalse(MusicService.mediaPlayer.isPlaying());
        Main.butplay.performClick();
        Phone.runServices();
        assertTrue(MusicService.mediaPlayer.isPlaying());
        Main.but_del.performClick();
        Phone.runServices();
        assertFalse(MusicService.mediaPlayer.isPlaying());
        assertEquals(View.GONE, Main.music_play.getVisibility());
    }

    @Test
    public void missingTrackAndEmptyAlbum() {
        Taps.item(openAlbum(0), 2);
        assertEquals("連結錯誤無法播放音樂", ShadowToast.getTextOfLatestToast());
        main.getSupportFragmentManager().popBackStackImmediate();
        Taps.idle();
        Taps.item((GridView) main.findViewById(R.id.grid_music_list), 1);
        assertEquals("無音樂清單", ShadowToast.getTextOfLatestToast());
    }

    private ListView openAlbum(int position) {
        if (Taps.page(main) instanceof Tab_Music) Taps.item((ListView) main.findViewById(R.id.list_music), 0);
        Taps.item((GridView) main.findViewById(R.id.grid_music_list), position);
        return main.findViewById(R.id.list_music_play);
    }
}
