/*
 * Opens the PDF whose path arrives in the "filepatch" argument with MuPDFCore and shows it as a
 * scrolling list with one ImageView per page. onActivityCreated builds the core first and only
 * then installs an adapter whose row count and page images both come from that core. If opening
 * fails, a toast shows the error message and no adapter is set. onDestroyView releases the core
 * and clears the field, so the core lives only as long as the fragment's view.
 */
package com.renrovia.amtbtn.FragmentPage.Ibook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.artifex.mupdflib.MuPDFCore;
import com.renrovia.amtbtn.R;

import java.io.IOException;

//以MuPDF開啟電子書,逐頁顯示
public class IBook_view extends Fragment {
    private ListView list_book_page;
    private MuPDFCore core;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ibook_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is looked up through the activity, so the fragment's layout must already be
        // attached, which holds by the time onActivityCreated runs.
        list_book_page = (ListView) getActivity().findViewById(R.id.list_book_page);
        try {
            core = new MuPDFCore(getActivity(), getArguments().getString("filepatch"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        list_book_page.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return core.countPages();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as ImageViews, and adjustViewBounds makes each row's
                // height follow the rendered page's aspect ratio.
                ImageView page = convertView == null ? new ImageView(getActivity()) : (ImageView) convertView;
                page.setAdjustViewBounds(true);
                try {
                    // Each page is rendered at the screen width in pixels, e.g. 1080 wide on a
                    // 1080-pixel display. A render error is logged and clears the image, so a
                    // recycled row never keeps another page's bitmap.
                    page.setImageBitmap(core.drawPage(position, getResources().getDisplayMetrics().widthPixels));
                } catch (IOException e) {
                    Log.e("pdf", e.getMessage());
                    page.setImageBitmap(null);
                }
                return page;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers the case where opening the file failed and core was never
        // assigned.
        if (core != null) core.onDestroy();
        core = null;
    }
}
