/*
 * Lists the e-books of one classification, whose sid comes from the fragment arguments, from the
 * SQLite table fabo, showing them as a grid or a list depending on a switch, with a search box
 * that matches book names. Each row with a file name becomes a map entry, and its status icon is
 * chosen by trying to open the local PDF with MuPDFCore. Tapping a book does one of three things:
 * it opens the book in IBook_view, deletes the local file if it cannot be read, or starts a
 * download. GlobalVariable flags keep downloads to one at a time. The shared field core holds the
 * last opened document and is released in onDestroyView together with the database.
 */
package com.renrovia.amtbtn.FragmentPage.Ibook;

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
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovia.amtbtn.Get_web_data.Download.DownloadFile.DownloadFile;
import com.renrovia.amtbtn.Get_web_data.Download.DownloadFile.FileCallBack;
import com.renrovia.amtbtn.Get_web_data.Download.ListIcon.ImageLoader;
import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.R;
import com.renrovia.amtbtn.Setting.GlobalVariable;
import com.artifex.mupdflib.MuPDFCore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class IBooK_list extends Fragment{
	
	/**
	 * Opened in opensql and closed in onDestroyView; both queries below need it open.
	 */
	private DbHelper dbHelper;
	private GridView grid_ibook;
	private Switch sw_list;
	private ListView list_linear_book;
	/**
	 * Backs whichever adapter is active; each entry holds name, image, filePatch, fileUrl and
	 * isopen, and it is cleared and refilled by both getListData and the search listener.
	 */
	private ArrayList<HashMap<String, Object>> book_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * The last MuPDFCore opened; openFile destroys the previous one before replacing it, so at
	 * most one is held.
	 */
	private MuPDFCore core;
	private String mFilePath;
	/**
	 * Relative local folder; joined with the file name from column 26 to form each book's path.
	 */
	private String filePatch = "sdcard/amtbtn/pdf/";
	private SearchView search_book_list;
	private boolean file = false;
	/**
	 * Remote folder; joined with the same column 26 file name to form the download URL.
	 */
	private String file_url = "http://www.library.example//resource/doc/";
	GlobalVariable globalVariable;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_ibook_list, container, false);
	}
	/**
	 * Order matters: getListData needs the views and globalVariable from initview and the database
	 * from opensql. Passing true matches the switch being preset to checked, so the screen starts
	 * in grid mode.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		initview();
		opensql();
		getListData(true,false);
		selLisType();
	}
	
	//初始化所有功件
	private void initview(){
		sw_list = (Switch) getActivity().findViewById(R.id.sw_list);
		list_linear_book = (ListView) getActivity().findViewById(R.id.list_linear_book);
		grid_ibook = (GridView) getActivity().findViewById(R.id.grid_ibook);
		// Set before selLisType attaches the listener, so it does not trigger a second load.
		sw_list.setChecked(true);
		search_book_list = (SearchView) getActivity().findViewById(R.id.search_book_list);
		globalVariable = (GlobalVariable) getActivity().getApplicationContext();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		book_list.clear();
		if(core!=null) core.onDestroy();
		core = null;
		closeDatabase();
	}
    //關閉資料庫
    private void closeDatabase(){
    	dbHelper.closeDataBase();
    }
    //開啟資料庫
	private void opensql(){
		dbHelper = new DbHelper(getActivity());
        dbHelper.openDatabase();
	}
	//取得所有電子書名
	private Cursor eBookCursor(){
    	//取得資料庫方法語法為 .getReadableDatabase()
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM fabo " +
        		"WHERE classification_sid = " + String.valueOf(getArguments().getInt("sid"))	+
        		" ORDER BY sequence ASC",null);
        cursor.moveToFirst();
        return cursor;
    }
	/**
	 * Ignores the classification and matches names containing the keyword anywhere, with the
	 * pattern bound as a parameter.
	 */
	private Cursor eBooksearch(String Keyworld){
    	//取得資料庫方法語法為 .getReadableDatabase()
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM fabo " +
        		"WHERE bookcname like ?" +
        		" ORDER BY sequence ASC",new String[]{"%" + Keyworld + "%"});
        cursor.moveToFirst();
        return cursor;
    }
	
	//取得lis設定
	private void selLisType(){
		// Checked means grid, unchecked means list. It reloads with isSearch false, so toggling
		// drops any search results and shows the full classification again.
		sw_list.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					sw_list.setText("圖示");
				else 
					sw_list.setText("清單");
				getListData(isChecked,false);
			}
		});
	}
	
	/**
	 * With isSearch true, book_list was already filled by the search listener, so only the adapter
	 * is rebuilt; the classification cursor is still queried and then closed.
	 */
	private void getListData(boolean isChecked,boolean isSearch){
		//鎖定searview
		Cursor getbook = eBookCursor();
		search_book_list.setOnQueryTextListener(searchbook);
		
		//取得Listdate
		
		if(!isSearch){
			
			// Only warns; the list is still built from the local database.
			if(!globalVariable.checkNet())
				Toast.makeText(getActivity(), "無網路連線請檢查網路狀態", Toast.LENGTH_SHORT).show();
			book_list.clear();
			for(int i = 0;i<getbook.getCount();i++){
				getbook.moveToPosition(i);
				HashMap<String, Object> book = new HashMap<String, Object>();
				// Rows whose column 26 is empty or the literal "null" are skipped, so list
				// positions need not match cursor positions.
				if(!getbook.getString(26).equals("null")&&!getbook.getString(26).equals("")){
					book.put("name", getbook.getString(7));
					book.put("image", getbook.getString(25));
					book.put("filePatch", filePatch+getbook.getString(26));
					book.put("fileUrl", file_url+getbook.getString(26));
					mFilePath = filePatch+getbook.getString(26);
					// Opens each PDF just to test it: a page count other than 0 and -1 gives
					// presence_online, anything else presence_busy. Because each call replaces
					// core, it ends up holding the last row's document.
					core = openFile(Uri.decode(mFilePath));
					if(core!=null && core.countPages()!=0 && core.countPages()!=-1)
							book.put("isopen", android.R.drawable.presence_online);
					else 
						book.put("isopen", android.R.drawable.presence_busy);
					book_list.add(book);
				}
			}
		}
		getbook.close();
		//是否為圖示形式
		if(isChecked){
			final SimpleAdapter grid_adapter= new SimpleAdapter(getActivity(), 
					book_list, R.layout.custom_ebook_grid_list, 
					new String[]{"name","isopen"}, 
					new int[]{R.id.text_grid_ebook,R.id.im_online}){
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Loads the cover from the remote image folder with a progress bar. The bound
					// status icon is hidden whenever the local file is absent.
					View view = super.getView(position, convertView, parent);
					ImageView online = (ImageView) view.findViewById(R.id.im_online);
					ProgressBar mybar = (ProgressBar) view.findViewById(R.id.pBar_grid_ebook);
					ImageView image = (ImageView) view.findViewById(R.id.im_grid_ebook);
					ImageLoader imageLoader= new ImageLoader(getActivity());
					imageLoader.displayImage(
							"http://www.library.example//resource/image/"+
							book_list.get(position).get("image"), 
							image,
							mybar);
					File f = new File((String) book_list.get(position).get("filePatch"));
					if(f.exists()){
						online.setVisibility(View.VISIBLE);
					}else{
						online.setVisibility(View.GONE);
					}
					return view;
				}
			};
			// Only one of grid and list is visible, and the matching click handler is reattached
			// on every rebuild.
			grid_ibook.setAdapter(grid_adapter);
			grid_ibook.setVisibility(View.VISIBLE);
			list_linear_book.setVisibility(View.GONE);
			grid_ibook.setOnItemClickListener(grid_book_sel);
		}else{
			final SimpleAdapter list_adapter= new SimpleAdapter(getActivity(), 
					book_list, R.layout.custom_list, 
					new String[]{"name"}, 
					new int[]{R.id.list_text});
			list_linear_book.setAdapter(list_adapter);
			list_linear_book.setVisibility(View.VISIBLE);
			grid_ibook.setVisibility(View.GONE);
			list_linear_book.setOnItemClickListener(list_book_sel);
		}
	}
	//搜尋電子書
	private SearchView.OnQueryTextListener searchbook = new SearchView.OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			// Non-empty text refills book_list with the same filtering and page test, then
			// rebinds. Empty text reattaches the switch listener and reloads the full
			// classification.
			if(!newText.equals("")){
				book_list.clear();
				final Cursor search = eBooksearch(newText);
				for(int i = 0;i<search.getCount();i++){
					search.moveToPosition(i);
					HashMap<String, Object> book = new HashMap<String, Object>();
					if(!search.getString(26).equals("null")&&!search.getString(26).equals("")){
						book.put("name", search.getString(7));
						book.put("image", search.getString(25));
						book.put("filePatch", filePatch+search.getString(26));
						book.put("fileUrl", file_url+search.getString(26));
						mFilePath = filePatch+search.getString(26);
						core = openFile(Uri.decode(mFilePath));
						if(core!=null && core.countPages()!=0 && core.countPages()!=-1)
								book.put("isopen", android.R.drawable.presence_online);
						else 
							book.put("isopen", android.R.drawable.presence_busy);
						book_list.add(book);
					}
				}
				search.close();
				getListData(sw_list.isChecked(),true);
			}else
			{
				selLisType();
				getListData(sw_list.isChecked(),false);
			}
			return false;
		}
	};
		
	private AdapterView.OnItemClickListener list_book_sel= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// One-element array so the callback can store the total size from onStart; p keeps the
			// position for onTaskComplete.
			final int[] max = {0};
			final int p = position;
			File f = new File((String) book_list.get(position).get("filePatch"));
			final TextView name = (TextView)view.findViewById(R.id.list_text);
			if(f.exists()){
				try {
					// Refuses to open the book currently being downloaded. If downloadName is
					// null, equals throws NullPointerException, and the catch below opens the file
					// exactly as the else branch does.
					if(globalVariable.downloadName.equals(book_list.get(position).get("name")) && globalVariable.ibookisdownload ){
						Toast.makeText(getActivity(), "檔案下載中無法開啟", Toast.LENGTH_SHORT).show();
					}else{
						mFilePath = (String) book_list.get(position).get("filePatch");
						core = openFile(Uri.decode(mFilePath));
						// An unreadable or zero-page file is deleted, so the next tap downloads it
						// again.
						if(core == null || core.countPages()==0)
							f.delete();
						else{
							// The path is passed under the key "filepatch", and the transaction is
							// added to the back stack so Back returns to this list.
							Fragment bookview = new IBook_view();
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							Bundle filepatch = new Bundle();
							filepatch.putString("filepatch", (String) book_list.get(position).get("filePatch"));
							bookview.setArguments(filepatch);
							ft.replace(R.id.realtabcontent, bookview);
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							ft.addToBackStack(null);
							ft.commit();
						}
							
					}
				} catch (NullPointerException e) {
					mFilePath = (String) book_list.get(position).get("filePatch");
					core = openFile(Uri.decode(mFilePath));
					if(core == null || core.countPages()==0)
						f.delete();
					else{
						Fragment bookview = new IBook_view();
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						Bundle filepatch = new Bundle();
						filepatch.putString("filepatch", (String) book_list.get(position).get("filePatch"));
						bookview.setArguments(filepatch);
						ft.replace(R.id.realtabcontent, bookview);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.addToBackStack(null);
						ft.commit();
					}
				}
				
			}
			else if(globalVariable.ibookisdownload){
				Toast.makeText(getActivity(), "只能下載一個", Toast.LENGTH_SHORT).show();
			}
			else{
				Log.d("fileURL", (String) book_list.get(position).get("fileUrl"));
				Log.d("filePatch", (String) book_list.get(position).get("filePatch"));
				DownloadFile download = new DownloadFile(new FileCallBack() {
					
					@Override
					public void onTaskComplete(String result) {
						// Clears the busy flag and restores the title over the percentage text.
						// Any exception from the toast or the view update is caught and printed.
						globalVariable.ibookisdownload = false;
						try {
							Toast.makeText(getActivity(),  result, Toast.LENGTH_SHORT).show();
							name.setText((String) book_list.get(p).get("name"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onDownloading(int count) {
						globalVariable.ibookisdownload = true;
						// Percent is count/(max*0.01): with max 2,000,000 and count 500,000, this
						// gives 500000/20000 = 25, shown as "25%".
						double s = count/(max[0]*0.01);
						name.setText(  String.valueOf((int)Math.floor(s))+"%");
			            globalVariable.ibookisdownload = true;
					}

					@Override
					public void onStart(int start, int Max) {
						max[0] = Max;
					}
				});
				// Arguments are the URL, then the local path. downloadName is recorded so the open
				// guard above can match this book.
				download.execute((String) book_list.get(position).get("fileUrl"),
						(String) book_list.get(position).get("filePatch"));
				globalVariable.downloadName =  (String) book_list.get(position).get("name");
				Log.i("URL", (String) book_list.get(position).get("fileUrl"));
			}
		}
	}; 
	
	/**
	 * Same flow as list_book_sel, but it also updates the row's im_online icon: busy while
	 * downloading, and online or busy when finished, depending on the result.
	 */
	private AdapterView.OnItemClickListener grid_book_sel = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final int[] max = {0};
			final int p = position;
			final ImageView online = (ImageView)view.findViewById(R.id.im_online);
			File f = new File((String) book_list.get(position).get("filePatch"));
			final TextView name = (TextView)view.findViewById(R.id.text_grid_ebook);
			if(f.exists()){
				try {
					if(globalVariable.downloadName.equals(book_list.get(position).get("name")) && globalVariable.ibookisdownload ){
						Toast.makeText(getActivity(), "檔案下載中無法開啟", Toast.LENGTH_SHORT).show();
						online.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_busy));
					}else{
						mFilePath = (String) book_list.get(position).get("filePatch");
						core = openFile(Uri.decode(mFilePath));
						if(core == null || core.countPages()==0){
							f.delete();
							// Hides the status icon because the local copy is gone.
							online.setVisibility(View.GONE);
						}
						else{
							Fragment bookview = new IBook_view();
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							Bundle filepatch = new Bundle();
							filepatch.putString("filepatch", (String) book_list.get(position).get("filePatch"));
							bookview.setArguments(filepatch);
							ft.replace(R.id.realtabcontent, bookview);
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							ft.addToBackStack(null);
							ft.commit();
						}
							
					}
				} catch (NullPointerException e) {
					mFilePath = (String) book_list.get(position).get("filePatch");
					core = openFile(Uri.decode(mFilePath));
					if(core == null || core.countPages()==0){
						f.delete();
						online.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_busy));
					}
					else{
						Fragment bookview = new IBook_view();
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						Bundle filepatch = new Bundle();
						filepatch.putString("filepatch", (String) book_list.get(position).get("filePatch"));
						bookview.setArguments(filepatch);
						ft.replace(R.id.realtabcontent, bookview);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.addToBackStack(null);
						ft.commit();
					}
				}
				
			}
			else{
				// Only warns; when no download is running, the download still starts.
				if(globalVariable.connectErro)
					Toast.makeText(getActivity(), "無法連線,功能無法使用", Toast.LENGTH_SHORT).show();
				if(globalVariable.ibookisdownload)
					Toast.makeText(getActivity(), "只能下載一個", Toast.LENGTH_SHORT).show();
				else{
					Log.d("fileURL", (String) book_list.get(position).get("fileUrl"));
					Log.d("filePatch", (String) book_list.get(position).get("filePatch"));
					DownloadFile download = new DownloadFile(new FileCallBack() {
						
						@Override
						public void onTaskComplete(String result) {
							globalVariable.ibookisdownload = false;
							try {
								Toast.makeText(getActivity(),  result, Toast.LENGTH_SHORT).show();
								globalVariable.ibookisdownload = false;
								name.setText((String) book_list.get(p).get("name"));
								// The success case is recognised by exact comparison with the
								// completion message.
								if(result.equals("下載完成")){
									online.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_online));
									online.setVisibility(View.VISIBLE);
								}else{
									online.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_busy));
									online.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
	
						@Override
						public void onDownloading(int count) {
							globalVariable.ibookisdownload = true;
							double s = count/(max[0]*0.01);
							name.setText(  String.valueOf((int)Math.floor(s))+"%");
							try {
								online.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_busy));
							} catch (Exception e) {
				            
							}
							globalVariable.ibookisdownload = true;
						}
	
						@Override
						public void onStart(int start, int Max) {
							max[0] = Max;
						}
					});
					download.execute((String) book_list.get(position).get("fileUrl"),
							(String) book_list.get(position).get("filePatch"));
					globalVariable.downloadName =  (String) book_list.get(position).get("name");
					Log.i("URL", (String) book_list.get(position).get("fileUrl"));
				}
			}
		}
	};
	
	/**
	 * Destroys the current core, opens path as a new MuPDFCore and stores it in core. On any
	 * exception it logs, sets file false, nulls core and returns null. It also trims mFilePath to
	 * the part after the last slash, for example "sdcard/amtbtn/pdf/a.pdf" becomes "a.pdf".
	 */
	private MuPDFCore openFile(String path)
	{
		MuPDFCore mSharedCore = null;
		int lastSlashPos = path.lastIndexOf('/');
		mFilePath = lastSlashPos == -1
					? path
					: path.substring(lastSlashPos+1);
		try	{
			if(core!=null) core.onDestroy();
			core = mSharedCore = new MuPDFCore(getActivity(),path);
			file = true;
		} catch (Exception e) {
			Log.e("pdf", e.getMessage());
			file = false;
			return core = mSharedCore = null;
		}
		return mSharedCore;
	}
}
