package com.renrovia.amtbtn.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs to itself: no indicator in the TabWidget, no first tab shown.
 * On the phone TabHost does that work; these shadows implement nothing, so the real TabHost and TabSpec run.
 * robolectric.properties names them.
 */
public final class PhoneTabs {
    private PhoneTabs() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
