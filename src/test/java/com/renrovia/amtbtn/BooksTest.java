/*
 * Robolectric tests of the e-book tab against the stub server. They cover category listing and
 * search, the book grid and its switch to a linear list, cover caching, PDF download and opening
 * in IBook_view, the one-download-at-a-time rule, and deletion of unreadable or empty PDFs on tap.
 * Each test starts the stub server and Main on tab 2 and stops the server afterwards.
 */
package com.renrovia.amtbtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import com.renrovia.amtbtn.FragmentPage.Ibook.IBook_view;
import com.renrovia.amtbtn.Setting.GlobalVariable;
import com.renrovia.amtbtn.host.Phone;
import com.renrovia.amtbtn.host.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    private Main main;
    private GridView books;

    @Before
    public void start() {
        StubServer.start();
        main = Phone.start();
        Taps.tab(main, 2);
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void searchCategoryDownloadAndRead() throws IOException {
        ListView categories = main.findViewById(R.id.list_ibook);
        // The expected names come from the stub server's tables.
        assertEquals(Arrays.asList("淨土經典", "念佛法門"), Taps.names(categories));
        SearchView search = main.findViewById(R.id.search_tab_ibok);
        // A query turns the category list into matching book names, so it now lists books rather
        // than categories.
        search.setQuery("經", false);
        assertEquals(Arrays.asList("無量壽經講記", "阿彌陀經要解"), Taps.names(categories));
        Taps.idle();
        // Writes a text file where the first book's PDF belongs; tapping that book must delete the
        // file rather than open it.
        File book = unreadable();
        Taps.item(categories, 0);
        assertFalse(book.exists());
        search.setQuery("", false);
        openCategory();
        assertEquals(Arrays.asList("無量壽經講記", "阿彌陀經要解", "淨土空白手冊"), Taps.names(books));
        ImageView cover = books.getChildAt(0).findViewById(R.id.im_grid_ebook);
        // Waits for the first cover to appear and for three files in the icon cache, one per book
        // in the category.
        Phone.runUntil(() -> cover.getDrawable() != null && new File("sdcard/amtbtn/cache").list().length == 3);
        ((Switch) main.findViewById(R.id.sw_list)).setChecked(false);
        // With the switch off, the grid is hidden and the linear list holds the same three books.
        assertEquals(View.GONE, books.getVisibility());
        assertEquals(3, ((ListView) main.findViewById(R.id.list_linear_book)).getCount());
        ((Switch) main.findViewById(R.id.sw_list)).setChecked(true);
        SearchView inCategory = main.findViewById(R.id.search_book_list);
        inCategory.setQuery("念佛", false);
        assertEquals(Arrays.asList("念佛法要"), Taps.names(books));
        inCategory.setQuery("", false);
        assertEquals(Arrays.asList("無量壽經講記", "阿彌陀經要解", "淨土空白手冊"), Taps.names(books));
        Taps.idle();

        // With no local file, a tap downloads the PDF; the toast text is DownloadFile's completion
        // message.
        Taps.item(books, 0);
        Phone.runUntil(() -> "下載完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File("sdcard/amtbtn/pdf/wuliangshou.pdf").isFile());
        // Once the download is done, the item's label goes back to the book name from the
        // percentage shown during the download.
        assertEquals("無量壽經講記", name(0).getText().toString());
        Taps.item(books, 0);
        // A tap on a downloaded book opens IBook_view, whose list has one row per page, three for
        // this PDF.
        assertTrue(Taps.page(main) instanceof IBook_view);
        ListView pages = main.findViewById(R.id.list_book_page);
        assertEquals(3, pages.getCount());
        assertTrue(((ImageView) pages.getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void oneDownloadAtATimeAndEmptyBookIsDeleted() throws IOException {
        openCategory();
        TextView name = name(2);
        books.performItemClick(books.getChildAt(2), 2, 2);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time until the app's download flag is set, failing after
        // ten seconds, so the test can act while the download is still running.
        for (long end = System.currentTimeMillis() + 10000; !((GlobalVariable) Phone.application()).ibookisdownload; ) {
            assertTrue("no download", System.currentTimeMillis() < end);
            if (!looper.isIdle()) looper.runOneTask();
        }
        // During a download the label shows a percentage, here already 100%.
        assertEquals("100%", name.getText().toString());
        books.performItemClick(books.getChildAt(1), 1, 1);
        // A second tap while a download runs is refused with a toast, and its file is never
        // created.
        assertEquals("只能下載一個", ShadowToast.getTextOfLatestToast());
        Phone.runUntil(() -> "下載完成".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File("sdcard/amtbtn/pdf/amituo.pdf").exists());

        File empty = new File("sdcard/amtbtn/pdf/empty.pdf");
        // The third book's download leaves a file, and tapping that book deletes it instead of
        // opening it.
        assertTrue(empty.isFile());
        Taps.item(books, 2);
        assertFalse(empty.exists());

        File unreadable = unreadable();
        Taps.item(books, 0);
        assertFalse(unreadable.exists());
        ((Switch) main.findViewById(R.id.sw_list)).setChecked(false);
        Taps.idle();
        unreadable();
        // Tapping in the linear list deletes an unreadable file in the same way.
        Taps.item(main.findViewById(R.id.list_linear_book), 0);
        assertFalse(unreadable.exists());
    }

    @Test
    public void categoryWithLaterPdfsIsListedOnce() throws Exception {
        JSONArray fabo = StubServer.table("fabo");
        for (int sid = 107; sid < 109; sid++) {
            // Copies the fifth fabo row twice with sids 107 and 108, both moved into
            // classification 44.
            fabo.put(new JSONObject(fabo.getJSONObject(4).toString()).put("sid", sid).put("classification_sid", 44));
        }
        // start() is called again by hand so Main loads the edited table; the new category must
        // appear once even though it holds two books.
        start();
        assertEquals(Arrays.asList("淨土經典", "念佛法門", "講記選輯"), Taps.names(main.findViewById(R.id.list_ibook)));
    }

    private static File unreadable() throws IOException {
        return Files.write(new File("sdcard/amtbtn/pdf/wuliangshou.pdf").toPath(), "no pdf".getBytes()).toFile();
    }

    private void openCategory() {
        Taps.item((ListView) main.findViewById(R.id.list_ibook), 0);
        books = main.findViewById(R.id.grid_ibook);
    }

    private TextView name(int position) {
        return books.getChildAt(position).findViewById(R.id.text_grid_ebook);
    }
}
