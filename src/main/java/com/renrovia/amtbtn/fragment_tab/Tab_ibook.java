/*
 * Shows a list of PDF book categories from a local SQLite database and lets the user search books
 * by title, then open a downloaded PDF or download a missing one. onActivityCreated binds the
 * views, opens the database through DbHelper, fills bookList with categories that hold at least
 * one book whose file column contains "pdf", and installs the search listener. Tapping a category
 * pushes IBooK_list with its sid. Tapping a search result either checks the local file with
 * MuPDFCore and pushes IBook_view, or starts a DownloadFile task whose progress is written into
 * the row text. bookList, core and mFilePath are fields rewritten by both paths, and the
 * application-wide GlobalVariable records whether a download is running and for which book.
 */
package com.renrovia.amtbtn.fragment_tab;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovia.amtbtn.FragmentPage.Ibook.IBooK_list;
import com.renrovia.amtbtn.FragmentPage.Ibook.IBook_view;
import com.renrovia.amtbtn.Get_web_data.Download.DownloadFile.DownloadFile;
import com.renrovia.amtbtn.Get_web_data.Download.DownloadFile.FileCallBack;
import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.R;
import com.renrovia.amtbtn.Setting.GlobalVariable;
import com.artifex.mupdflib.MuPDFCore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Tab_ibook extends Fragment {
    private View rootView;
    private DbHelper dbHelper;
    private ListView list_ibook;
    private SearchView search_tab_ibok;
    /**
     * Rows for whichever adapter is current: category rows hold name and sid, search rows hold
     * name, image, filePatch and fileUrl, so a click listener only works with the kind of list
     * that filled it.
     */
    private ArrayList<HashMap<String, Object>> bookList = new ArrayList<>();
    /**
     * Local folder prefix; a book's column 26 value is appended to it to form the on-device file
     * path.
     */
    private String filePatch = "sdcard/amtbtn/pdf/";
    private String mFilePath;
    private int x = 0;
    private boolean file = false;
    /**
     * The single open MuPDF document; openFile destroys the previous one before replacing it, and
     * onDestroyView releases it.
     */
    private MuPDFCore core;
    /**
     * Remote prefix; the same column 26 value appended to it gives the download URL passed to
     * DownloadFile.
     */
    private String file_url = "http://www.docs.example//resource/doc/";
    GlobalVariable globalVariable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_ibook, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initview();
        opensql();
        getdata(false);
        searchbook();
    }
    private void initview(){
        list_ibook=(ListView)getActivity().findViewById(R.id.list_ibook);
        search_tab_ibok=(SearchView)getActivity().findViewById(R.id.search_tab_ibok);
        globalVariable=(GlobalVariable)getActivity().getApplicationContext();

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bookList.clear();
        if (core != null) core.onDestroy();
        core = null;
        closeDatabase();
    }
    private void closeDatabase() {
        dbHelper.closeDataBase();
    }
    private void opensql(){
        dbHelper=new DbHelper(getActivity());
        dbHelper.openDatabase();

    }
    /**
     * Returns the category rows under parent_sid 4, already on the first row; the caller must
     * close the cursor.
     */
    private Cursor eBookCursor(){
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM fabo_classification WHERE parent_sid = 4  ORDER BY sequence ASC" ,null);
        c.moveToFirst();
        return c;
    }
    private Cursor eBooksearch(String Keyworld){
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        // The keyword is wrapped in % and bound as a parameter, so any title containing it matches
        // anywhere, not just at the start.
        Cursor c = db.rawQuery("SELECT * FROM fabo WHERE bookcname like ? ORDER BY sequence ASC" , new String[]{"%"+Keyworld+"%"});
        c.moveToFirst();
        return c;
    }

    /**
     * Returns the books of one category in sequence order, positioned on the first row; the int id
     * is joined straight into the SQL text.
     */
    public Cursor checkbook(int classification_sid){

        SQLiteDatabase db=dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM fabo WHERE classification_sid = "+classification_sid+" ORDER BY sequence ASC" , null);
        c.moveToFirst();
        return c;
    }

    /**
     * With isSearch false it rebuilds bookList from the categories and installs the category
     * adapter; with true it only clears the list, and the search listener refills it.
     */
    private void getdata(Boolean isSearch)throws IllegalStateException{
        HashMap<String, Object> map;
        Cursor getbook;
        Cursor checkbook;
        bookList.clear();
        if(!isSearch) {

            getbook=eBookCursor();
            Log.i("count", "i count : " + String.valueOf(getbook.getCount()));
            for (int i = 0; i < getbook.getCount(); i++) {
                getbook.moveToPosition(i);
                // Column 4 of the category row is used as its sid, both for looking up its books
                // and for the map the click listener reads.
                checkbook = checkbook(getbook.getInt(4));
                if (checkbook.getCount() > 0) {
                    for (int j = 0; j < checkbook.getCount(); j++) {
                        if (j == 0) {
                            checkbook.moveToPosition(0);
                            // A category is added once, at its first book whose column 26 contains
                            // "pdf", and the scan then stops; for example, with three books where
                            // only the second has a pdf, it is added when j is 1, and with none it
                            // is left out.
                            if (checkbook.getString(26).indexOf("pdf") != -1) {
                                Log.i("count", "i count : " + getbook.getString(6) + String.valueOf(getbook.getInt(4)));
                                map = new HashMap<>();
                                map.put("name", getbook.getString(6));
                                map.put("sid", getbook.getInt(4));
                                bookList.add(map);
                                break;
                            }

                        } else {
                            checkbook.moveToPosition(j);
                            if (checkbook.getString(26).indexOf("pdf") != -1) {
                                Log.i("count", "i count : " + getbook.getString(6) + String.valueOf(getbook.getInt(4)));
                                map = new HashMap<>();
                                map.put("name", getbook.getString(6));
                                map.put("sid", getbook.getInt(4));
                                bookList.add(map);
                                break;
                            }
                        }

                    }
                }
                // Each per-category cursor is closed inside the loop, so only it and getbook are
                // open at a time.
                checkbook.close();
            }
            getbook.close();
            // The adapter shows only the name key in list_text; sid stays in the map for sel_type.
            SimpleAdapter adAdapter=new SimpleAdapter(getActivity(),bookList, R.layout.custom_list, new String[] { "name"},new int[] { R.id.list_text});
            list_ibook.setAdapter(adAdapter);
            list_ibook.setOnItemClickListener(sel_type);
        }
    }
    /**
     * Reads the sid of the clicked category row and replaces realtabcontent with IBooK_list
     * carrying it under "sid", adding the transaction to the back stack so Back returns to this
     * list.
     */
    private AdapterView.OnItemClickListener sel_type=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Fragment book=new IBooK_list();
            FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
            Bundle book_sid=new Bundle();
            book_sid.putInt("sid",(Integer)bookList.get(position).get("sid"));
            book.setArguments(book_sid);
            ft.replace(R.id.realtabcontent,book);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(null);
            ft.commit();
        }
    };
    private void searchbook(){
        search_tab_ibok.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // happens on each text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Non-empty text replaces the list with matching books; clearing the text restores
                // the category list.
                if(!newText.equals("")) {
                    bookList.clear();
                    getdata(true);
                    Cursor book = eBooksearch(newText);
                    for (int i = 0; i < book.getCount(); i++) {
                        book.moveToPosition(i);
                        // Rows whose column 26 is empty or holds the text "null" have no file and
                        // are skipped.
                        if(!(book.getString(26).equals("null") || book.getString(26).equals(""))) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("name", book.getString(7));
                            map.put("image", book.getString(25));
                            map.put("filePatch", filePatch + book.getString(26));
                            map.put("fileUrl", file_url + book.getString(26));
                            mFilePath = filePatch + book.getString(26);
                            // Each result's file is opened while the list is built, so core ends
                            // as the document of the last result, or null if that one could not be
                            // opened.
                            core = openFile(Uri.decode(mFilePath));
                            bookList.add(map);
                        }
                    }
                    book.close();
                    SimpleAdapter adAdapter = new SimpleAdapter(getActivity(), bookList, R.layout.custom_list, new String[]{"name"}, new int[]{R.id.list_text});
                    list_ibook.setAdapter(adAdapter);
                    list_ibook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, final int p, long id) {
                            // A one-element array lets the callback store the total reported by
                            // onStart and read it in onDownloading.
                            final int max[] = {0};
                            final File f = new File(bookList.get(p).get("filePatch").toString());
                            final TextView name = (TextView) view.findViewById(R.id.list_text);
                            // An existing file is opened unless it is the one now downloading; a
                            // missing file starts a download.
                            if (f.exists()) {
                                try {
                                    // downloadName can be null before any download, in which case
                                    // equals throws and the catch below opens the file the same
                                    // way.
                                    if (globalVariable.downloadName.equals(bookList.get(p).get("name")) && globalVariable.ibookisdownload) {
                                        Toast.makeText(getActivity(), "檔案下載中無法開啟", Toast.LENGTH_SHORT).show();
                                    } else {
                                        mFilePath = bookList.get(p).get("filePatch").toString();
                                        core = openFile(Uri.decode(mFilePath));
                                        // A file MuPDF cannot open, or one with zero pages, is
                                        // deleted so the next tap downloads it again.
                                        if (core == null || core.countPages() == 0) {
                                            f.delete();
                                        } else {
                                            Fragment bookview = new IBook_view();
                                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                            Bundle filepatch = new Bundle();
                                            filepatch.putString("filepatch", bookList.get(p).get("filePatch").toString());
                                            bookview.setArguments(filepatch);
                                            ft.replace(R.id.realtabcontent, bookview);
                                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                            ft.addToBackStack(null);
                                            ft.commit();
                                        }
                                    }

                                } catch (NullPointerException e) {
                                    mFilePath = bookList.get(p).get("filePatch").toString();
                                    core = openFile(Uri.decode(mFilePath));
                                    if (core == null || core.countPages() == 0) {
                                        f.delete();
                                    } else {
                                        Fragment bookview = new IBook_view();
                                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                        Bundle filepatch = new Bundle();
                                        filepatch.putString("filepatch", bookList.get(p).get("filePatch").toString());
                                        bookview.setArguments(filepatch);
                                        ft.replace(R.id.realtabcontent, bookview);
                                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                        ft.addToBackStack(null);
                                        ft.commit();
                                    }
                                }
                            } else {
                                // Only one download runs at a time, tracked by the shared
                                // ibookisdownload flag.
                                if(globalVariable.ibookisdownload)
                                    Toast.makeText(getActivity(),"只能下載一個",Toast.LENGTH_SHORT).show();
                                else {
                                    DownloadFile download = new DownloadFile(new FileCallBack() {

                                        @Override
                                        public void onTaskComplete(String result) {
                                            // The busy flag is cleared whatever the result; on
                                            // success the row title that progress updates
                                            // overwrote is restored, otherwise the result text is
                                            // only shown.
                                            globalVariable.ibookisdownload = false;
                                            try {
                                                if (result.equals("下載完成")) {
                                                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                                                    globalVariable.ibookisdownload = false;
                                                    name.setText((String) bookList.get(p).get("name"));
                                                } else {
                                                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onDownloading(int count) {
                                            globalVariable.ibookisdownload = true;
                                            // Percent is bytes over one hundredth of the total;
                                            // for example, count 2500 with Max 10000 gives 2500 /
                                            // 100 = 25.0, shown as 25%.
                                            double d = count / (max[0] * 0.01);

                                            try {
                                                name.setText(String.valueOf((int) Math.floor(d)) + "%");
                                            } catch (Exception e) {

                                            }
                                            globalVariable.ibookisdownload = true;
                                        }

                                        @Override
                                        public void onStart(int start, int Max) {
                                            max[0] = Max;
                                        }
                                    });
                                    // The arguments are the remote URL, then the local target
                                    // path; the book name is recorded so a tap on this row during
                                    // the download shows a notice instead of opening the partial
                                    // file.
                                    download.execute(bookList.get(p).get("fileUrl").toString(), bookList.get(p).get("filePatch").toString());
                                    globalVariable.downloadName = (String) bookList.get(p).get("name");
                                }
                            }

                        }
                    });
                }else{
                    getdata(false);
                }
                return false;
            }
        });
    }


    // Opens the PDF with MuPDF; returns null if it cannot be opened.
    private MuPDFCore openFile(String path)
    {
        // mFilePath is set to the last path segment, for example a/b/c.pdf gives c.pdf, or the
        // whole path when there is no slash.
        int lastSlashPos = path.lastIndexOf('/');
        mFilePath = lastSlashPos == -1
                ? path
                : path.substring(lastSlashPos+1);
        try
        {
            // The previous document is destroyed first so only one stays open; on failure core is
            // set to null and file to false.
            if (core != null) core.onDestroy();
            core = new MuPDFCore(getActivity(), path);
            file=true;
        }
        catch (Exception e)
        {
            Log.e("pdf", e.getMessage());
            file=false;
            return core = null;
        }
        return core;
    }
}
