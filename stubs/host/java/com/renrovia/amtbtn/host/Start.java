package com.renrovia.amtbtn.host;

import com.renrovia.amtbtn.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric is the phone: the stand-in server runs, LoadPage syncs the
 * tables, Main opens the way the phone opens it, and what Main's screen shows is printed.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        StubServer.start();
        Main main = Phone.start();
        System.out.println("---- Main ----");
        System.out.print(Phone.screen(main.getWindow().getDecorView()));
    }
}
