/*
 * A TabHost that keeps one fragment per tab tag and swaps them inside a container view.
 * setup(context, manager, containerId) must come before addTab, because addTab uses the manager
 * and onTabChanged uses all three values. addTab registers each tab with a blank placeholder view
 * and its fragment class. On each tab change, one transaction detaches the previous tab's fragment
 * and either attaches the new tab's fragment or, on first use, creates it and adds it under the
 * tab's tag.
 */
package com.renrovia.amtbtn.TabManager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

//頁籤切換時於容器顯示該頁籤的fragment
public class TabFragmentHost extends TabHost implements TabHost.OnTabChangeListener {
    private final HashMap<String, TabInfo> tabs = new HashMap<>();
    private Context context;
    private FragmentManager manager;
    private int containerId;
    private TabInfo lastTab;

    /**
     * Holds a tab's fragment class and arguments, plus the fragment instance once it has been
     * created or restored.
     */
    private static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;
        private Fragment fragment;

        TabInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }
    }

    public TabFragmentHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        // The no-argument TabHost setup has to run before any tab is added.
        setup();
        this.context = context;
        this.manager = manager;
        this.containerId = containerId;
        setOnTabChangedListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                // The real page lives in the container, so each tab's own content is an empty
                // View.
                return new View(context);
            }
        });
        TabInfo info = new TabInfo(clss, args);
        //重建頁面時沿用FragmentManager已還原的fragment,先detach待切換時再attach
        info.fragment = manager.findFragmentByTag(tabSpec.getTag());
        // After activity recreation several restored fragments could sit in the container at once.
        // Detaching them here leaves only the one that onTabChanged attaches.
        if (info.fragment != null && !info.fragment.isDetached()) {
            manager.beginTransaction().detach(info.fragment).commit();
        }
        tabs.put(tabSpec.getTag(), info);
        addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = tabs.get(tabId);
        // Reselecting the current tab, or a tag that was never added, changes nothing.
        if (newTab == null || newTab == lastTab) return;
        FragmentTransaction ft = manager.beginTransaction();
        if (lastTab != null && lastTab.fragment != null) {
            ft.detach(lastTab.fragment);
        }
        if (newTab.fragment == null) {
            // The fragment is added under tabId as its tag, which is what findFragmentByTag in
            // addTab looks up after recreation.
            newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
            ft.add(containerId, newTab.fragment, tabId);
        } else {
            ft.attach(newTab.fragment);
        }
        lastTab = newTab;
        ft.commit();
    }
}
