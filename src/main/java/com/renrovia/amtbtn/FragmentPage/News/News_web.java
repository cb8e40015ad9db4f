/*
 * Shows one news item whose title, start date, click count and HTML body arrive as fragment
 * arguments under "title", "startdate", "clicknum" and "content". Once the activity exists, the
 * views are looked up and then filled from those arguments, with the HTML rendered in a WebView.
 */
package com.renrovia.amtbtn.FragmentPage.News;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.renrovia.amtbtn.R;

public class News_web extends Fragment {
    private TextView text_child_title;
    private TextView txt_release_date;
    private TextView txt_reservation;
    private WebView web_news;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_web, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initview must run before setdata, because setdata writes into the fields it assigns. The
        // views are found through the activity, so the inflated layout must already be in its
        // hierarchy.
        initview();
        setdata();
    }

    private void initview() {
        text_child_title= (TextView) getActivity().findViewById(R.id.text_child_title);
        txt_release_date= (TextView) getActivity().findViewById(R.id.txt_release_date);
        txt_reservation= (TextView) getActivity().findViewById(R.id.txt_reservation);
        web_news= (WebView) getActivity().findViewById(R.id.web_news);
    }
    private void setdata(){
        // The transparent background lets the layout behind the WebView show through the HTML.
        web_news.setBackgroundColor(Color.TRANSPARENT);
        // The argument string is loaded as UTF-8 HTML. With a null base URL, relative links in it
        // have no page to resolve against.
        web_news.loadDataWithBaseURL(null,getArguments().getString("content"), "text/html",  "utf-8", null);
        text_child_title.setText(getArguments().getString("title"));
        // Each value gets a fixed label. A missing argument gives null from getString, which
        // string concatenation shows as "null".
        txt_release_date.setText("發布日期："+getArguments().getString("startdate"));
        txt_reservation.setText("瀏覽率："+getArguments().getString("clicknum")+"人次");
    }
}
