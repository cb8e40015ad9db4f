/*
 * Tests Main. Startup must create the four sdcard directories and show the news tab. Opening a TV
 * program from tab 1 pushes one back-stack entry, and a tab tap clears it. After the activity is
 * recreated, the container must hold exactly one page, which depends on TabFragmentHost detaching
 * restored fragments.
 */
package com.renrovia.amtbtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.GridView;

import com.renrovia.amtbtn.FragmentPage.Tv.Tv_program_list;
import com.renrovia.amtbtn.fragment_tab.Tab_Tv;
import com.renrovia.amtbtn.fragment_tab.Tab_news;
import com.renrovia.amtbtn.host.Phone;
import com.renrovia.amtbtn.host.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void tabTapShowsItsPageAndEmptiesTheBackStack() {
        StubServer.start();
        Main main = Phone.start();
        for (String dir : new String[]{"amtbtn", "amtbtn/pdf", "amtbtn/music", "amtbtn/cache"}) {
            assertTrue(dir, new File("sdcard/" + dir).isDirectory());
        }
        assertTrue(Taps.page(main) instanceof Tab_news);

        Taps.tab(main, 1);
        assertTrue(Taps.page(main) instanceof Tab_Tv);
        Taps.item((GridView) main.findViewById(R.id.TV_grid), 1);
        assertTrue(Taps.page(main) instanceof Tv_program_list);
        // Opening the program page pushes one back-stack entry.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        Taps.tab(main, 0);
        // Switching tabs pops the whole back stack.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(Taps.page(main) instanceof Tab_news);
    }

    @Test
    public void recreatedMainShowsOnePagePerTab() {
        StubServer.start();
        Phone.start();
        // A second Main is built through its full lifecycle so that recreate can destroy it and
        // restore it with its fragments.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Taps.tab(controller.get(), 1);
        controller.recreate();
        Taps.idle();
        Main main = controller.get();
        ViewGroup pages = main.findViewById(R.id.realtabcontent);
        // After recreation the first tab is shown again, not tab 1, which was selected before.
        assertTrue(Taps.page(main) instanceof Tab_news);
        // A single child shows that the restored TV fragment was detached rather than left in the
        // container.
        assertEquals(1, pages.getChildCount());
        Taps.tab(main, 1);
        assertTrue(Taps.page(main) instanceof Tab_Tv);
        assertEquals(1, pages.getChildCount());
    }
}
