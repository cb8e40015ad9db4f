/*
 * Shows a web page in a fragment: the layout is inflated, then once the activity exists the
 * WebView is found and loads the "url" string from the fragment's arguments.
 */
package com.renrovia.amtbtn.FragmentPage.News;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renrovia.amtbtn.R;

//輪播訊息的網頁
public class News_marquee_web extends Fragment {
    private WebView web_marquee;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_marquee_web, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        web_marquee = (WebView) getActivity().findViewById(R.id.web_marquee);
        // Callers must set a "url" string in the arguments before the fragment is attached.
        web_marquee.loadUrl(getArguments().getString("url"));
    }
}
