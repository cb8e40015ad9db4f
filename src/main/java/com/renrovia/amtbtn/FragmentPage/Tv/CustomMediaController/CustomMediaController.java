/*
 * Extends the platform media controller with one extra button that either opens full-screen
 * playback or closes the current activity. The mode is fixed at construction. When toFullScreen is
 * true, a click starts TV_FullScreen with link under the "tv_url" extra. When it is false, a click
 * finishes the given activity. The button is built in setAnchorView, so it appears only once the
 * controller is anchored.
 */
package com.renrovia.amtbtn.FragmentPage.Tv.CustomMediaController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.renrovia.amtbtn.FragmentPage.Tv.TV_FullScreen;

//多一個全螢幕按鈕的MediaController:開啟全螢幕,或在全螢幕時關閉
public class CustomMediaController extends MediaController {
    private final String link;
    private final boolean toFullScreen;
    private final Activity activity;

    public CustomMediaController(Context context, String link, boolean toFullScreen, Activity activity) {
        super(context);
        this.link = link;
        this.toFullScreen = toFullScreen;
        this.activity = activity;
    }

    @Override
    public void setAnchorView(View view) {
        // The superclass builds its own controls first. The button is then added over them at the
        // top right.
        super.setAnchorView(view);
        // Each call creates and adds a new button.
        ImageButton fullScreen = new ImageButton(getContext());
        fullScreen.setImageResource(toFullScreen ? android.R.drawable.ic_menu_zoom
                : android.R.drawable.ic_menu_close_clear_cancel);
        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toFullScreen) {
                    activity.startActivity(new Intent(activity, TV_FullScreen.class).putExtra("tv_url", link));
                } else {
                    activity.finish();
                }
            }
        });
        addView(fullScreen, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }
}
