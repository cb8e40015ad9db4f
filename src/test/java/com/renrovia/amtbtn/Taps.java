/*
 * Static helpers the tests use to act as a user on Main. Each tab or row click is followed by
 * draining the main looper, so posted work and fragment transactions finish before the test reads
 * the views.
 */
package com.renrovia.amtbtn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What a person does on Main's screen, for the tests. */
final class Taps {
    private Taps() {
    }

    static void tab(Main main, int index) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(index).performClick();
        idle();
    }

    static void item(AdapterView<?> list, int position) {
        // getChildAt takes an index among the views on screen, so the first visible position is
        // subtracted; the position also serves as the id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment page(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    static List<Object> names(AdapterView<?> list) {
        List<Object> names = new ArrayList<>();
        // Each item must be a Map holding a "name" key; any other item type throws
        // ClassCastException.
        for (int i = 0; i < list.getCount(); i++) names.add(((Map<?, ?>) list.getItemAtPosition(i)).get("name"));
        return names;
    }
}
