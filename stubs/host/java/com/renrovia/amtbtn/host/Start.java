package com.renrovia.amtbtn.host;

import android.widget.ProgressBar;

import com.renrovia.amtbtn.LoadPage;
import com.renrovia.amtbtn.Main;
import com.renrovia.amtbtn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric is the phone: the stand-in server runs, LoadPage syncs the
 * tables and Main opens the way the phone opens it; what each screen shows is printed.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        StubServer.start();
        Phone.sdcard();
        LoadPage loadPage = Phone.launch(true);
        ProgressBar progress = loadPage.findViewById(R.id.Bar_loadpage);
        System.out.println("---- LoadPage ----");
        System.out.print(Phone.screen(loadPage.getWindow().getDecorView()));
        System.out.println(progress.getProgress() + "/" + progress.getMax());
        Main main = Phone.follow(loadPage, Main.class);
        System.out.println("---- Main ----");
        System.out.print(Phone.screen(main.getWindow().getDecorView()));
    }
}
