/*
 * Lists the tracks for one serial number and lets the user download or delete each mp3 locally or
 * play it through MusicService. getdata queries media_wh, keeps rows whose file name contains
 * "mp3", and labels each by whether the local file exists. It binds music_list to an adapter whose
 * getView wires a tap on the download label. A row tap picks the local file or checks the remote
 * URL, and musicPlay then restarts the service and shows the seek bar. Playback state is passed
 * through the shared GlobalVariable fields and the static musicSeek, MusicService.mediaPlayer and
 * Main buttons.
 */
package com.renrovia.amtbtn.FragmentPage.Music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovia.amtbtn.Get_web_data.Download.DownloadFile.DownloadFile;
import com.renrovia.amtbtn.Get_web_data.Download.DownloadFile.FileCallBack;
import com.renrovia.amtbtn.Get_web_data.SQL_data.DbHelper;
import com.renrovia.amtbtn.Main;
import com.renrovia.amtbtn.MusicService.MusicService;
import com.renrovia.amtbtn.R;
import com.renrovia.amtbtn.Setting.GlobalVariable;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class Music_play extends Fragment {

	private TextView text_music_name;
	private ListView list_music_play;

	private DbHelper dbHelper;

	/**
	 * The application context cast to GlobalVariable; its fields carry download, link and playback
	 * state between this fragment and the service.
	 */
	GlobalVariable globalVariable;
	private ArrayList<HashMap<String, String>> music_list = new ArrayList<HashMap<String, String>>();

	/**
	 * A track counts as downloaded when this folder plus its file name exists.
	 */
	private String filePatch = "sdcard/amtbtn/music/";
	private String fileUrl = "http://www.media-host.example//resource/video/";
	
	/**
	 * Public and static, so it is shared by every instance; initview points it at the bar in the
	 * current view.
	 */
	public static SeekBar musicSeek;
	private boolean isdownload = false;
	/**
	 * Set true once the no-network alert has been shown in selTime, so the alert is not repeated
	 * until it is reset to false.
	 */
	boolean dialog = false;

	public Music_play() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// penaltyLog is the only penalty, so disk and network access on this thread, such as the
		// HTTP check in music_sel, is logged, not blocked.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build();
			StrictMode.setThreadPolicy(policy);
		}
		return inflater.inflate(R.layout.fragment_music_play, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initview must run before getdata sets the list adapter, and opensql must run before
		// getdata queries dbHelper.
		initview();
		opensql();
		getdata();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the shared musicSeek flag that selTime sets to true when the user seeks.
		globalVariable.musicSeek= false;
	}


	private void initview() {
		globalVariable = (GlobalVariable) getActivity().getApplicationContext();
		list_music_play = (ListView)getActivity().findViewById(R.id.list_music_play);
		text_music_name= (TextView)getActivity().findViewById(R.id.text_music_name);
		musicSeek = (SeekBar)getActivity().findViewById(R.id.musicSeek);
		// The bar stays hidden until musicPlay starts a track.
		musicSeek.setVisibility(View.GONE);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		closeDatabase();
		music_list.clear();
	}
	
	private void closeDatabase() {
		dbHelper.closeDataBase();
	}

	private void opensql() {
		dbHelper = new DbHelper(getActivity());
		dbHelper.openDatabase();
	}

	
	/**
	 * The serial number is bound as a ? parameter. The cursor comes back on its first row, and the
	 * caller closes it.
	 */
	public Cursor MusicCursor(String serial_number) {
		Cursor cursor;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		cursor = db.rawQuery("SELECT * FROM media_wh WHERE serial_number = ? ORDER BY sequence ASC",
				new String[]{String.valueOf(serial_number)});
		cursor.moveToFirst();
		return cursor;
	}
	
	private void getdata(){
		Cursor getMusicList = MusicCursor(getArguments().getString("serial_number"));
		
		// With no rows the user gets a toast, and no adapter or click listener is set.
		if(getMusicList.getCount() == 0){
			Toast.makeText(getActivity(), "無音樂清單", Toast.LENGTH_SHORT).show();
		}else{
			
			for(int i = 0;i < getMusicList.getCount(); i++){
				HashMap<String, String> music = new HashMap<String, String>();
				getMusicList.moveToPosition(i);
				// Column 10 holds the file name and column 9 the display name. Only rows whose
				// file name contains "mp3" anywhere are kept, so music_list positions can differ
				// from cursor positions.
				if(getMusicList.getString(10).indexOf("mp3") !=-1){
					
					File f = new File(filePatch + getMusicList.getString(10));
					// The labels are chosen by whether the local file exists. Later, the label
					// text alone decides whether a tap downloads or deletes.
					if (! f.exists()){
				    		   music.put("isOnline", "線上");
				    		   music.put("isDownload", "下載");
				    	}else{
				    		   music.put("isOnline", "本地");
				    		   music.put("isDownload", "刪除");
				    	}
					music.put("name", getMusicList.getString(9));
					music.put("fileName", getMusicList.getString(10));
					music.put("filePatch", filePatch + getMusicList.getString(10));
					music_list.add(music);
				}
			}
			
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), music_list, R.layout.custom_music_download_list, 
					new String[]{"isOnline", "name", "isDownload"}, 
					new int[]{R.id.text_music_isOnline, R.id.text_music_name, R.id.text_music_download}){
				
				public View getView(final  int position, View convertView, ViewGroup parent) {  
				    // A one-element array lets the inner callbacks keep the total size from
				    // onStart, because captured locals must be effectively final.
				    int[] total =new int[] {0};

					
	                View view = super.getView(position, convertView, parent);
	                
	                final  TextView downlodaText= (TextView) view.findViewById(R.id.text_music_download);
	                final  TextView onlineText = (TextView) view.findViewById(R.id.text_music_isOnline);
	                final ProgressBar downbar = (ProgressBar) view.findViewById(R.id.pBar_music_download);
	                // Each getView call, including one for a recycled view, sets a new listener
	                // bound to this position.
	                downlodaText.setOnClickListener(new View.OnClickListener(){

						
					@Override
					public void onClick(View v) {
						if(downlodaText.getText().equals("下載")){						
							// The shared flag allows one download at a time. onDownloading sets it
							// true and onTaskComplete sets it false.
							if(globalVariable.musicisdownload){
								Toast.makeText(getActivity(), "一次只能下載一個", Toast.LENGTH_SHORT).show();
							}else{
								
								DownloadFile Download = new DownloadFile(new FileCallBack() { 
									   
						            @Override
						            public void onTaskComplete(String result) {
						            
						            	globalVariable.musicisdownload=false;
						            	
										  try{
										    // Only the exact result "下載完成" counts as success. It
										    // updates both the label and the backing map, so a
										    // rebound row keeps the new state. Any other result
										    // restores the download label.
										    if(result.equals("下載完成")){
										     downlodaText.setText("刪除"); 
										     music_list.get(position).put("isDownload", "刪除");
										     music_list.get(position).put("isOnline", "本地");
										    }else{
										     downlodaText.setText("下載");
										    }
										}catch(Exception e){
												e.printStackTrace();
											}
										Log.d("iscomplte","完成");
										
									}
						            @Override 
									public void onDownloading(int count){
						            	globalVariable.musicisdownload=true;
						
						            	// Percent is count / (total * 0.01). For example, 250000
						            	// bytes of a 1000000-byte Max gives 250000 / 10000 = 25.0,
						            	// shown as "25%".
						            	globalVariable.musicdownload =count/(total[0]*0.01);
						            	downlodaText.setText(String.valueOf((int)Math.floor(globalVariable.musicdownload))+"%");
						            	Log.d("download",String.valueOf((int)Math.floor(globalVariable.musicdownload))+"%");
									
									}
						            @Override 
									public void onStart(int start,int Max){
						            	Log.d("downloadMAX",String.valueOf(Max));
										// Stores the total size for the percentage in
										// onDownloading and sizes the progress bar to it.
										total[0] = Max;
										downbar.setMax(Max);
									}
								});
								// The first argument is the remote URL (fileUrl plus the file
								// name); the second is the local path to save to.
								Download.execute(fileUrl + music_list.get(position).get("fileName"),  // URL of remote host
									music_list.get(position).get("filePatch"));			
								
							}
							
						}
						// Deletion asks for confirmation first. Confirming removes the file, then
						// the list is rebuilt from the database so the labels match what is on
						// disk.
						if(downlodaText.getText().equals("刪除")){
							new AlertDialog.Builder(getActivity()).setTitle("警告").setMessage("是否刪除檔案").
	            			 setNeutralButton( "確定", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									File f = new File(music_list.get(position).get("filePatch"));
									f.delete();
									// Clearing is required because getdata appends to music_list;
									// without it every row would appear twice.
									music_list.clear();
									getdata();
								}

	            			 })
	            			 .setPositiveButton( "取消", null)
	            			 .show();
						}
					}
                
	            });
	                return view;  
            }  
				
			};
			list_music_play.setAdapter(adapter);
			list_music_play.setOnItemClickListener(music_sel);
			
		}
		getMusicList.close();
		
	}
	
	private AdapterView.OnItemClickListener music_sel = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				final  int position, long id) {
		
		// A local file takes priority: if it exists, its path becomes the play source and
		// isUrlLink is false.
		File f = new File(music_list.get(position).get("filePatch"));
		boolean UrlErro = false;
		
		if (f.exists()){
			globalVariable.musicConnect = f.getPath();
			UrlErro = false;
			globalVariable.isUrlLink = false;
		}else{
			
			globalVariable.isUrlLink = true;
		// If the connection throws NetworkOnMainThreadException, the exception is swallowed,
		// UrlErro stays false and musicConnect keeps its earlier value.
		try
			{
			// This only warns; the URL check below still runs.
			if(globalVariable.connectErro){
				  Toast.makeText(getActivity(), "無法連線,功能無法使用", Toast.LENGTH_SHORT).show();
			}
	        URL myUrl = new URL(fileUrl + music_list.get(position).get("fileName"));
	        HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
	        connection.setConnectTimeout(3000);
	        connection.setReadTimeout(3000);
	        connection.connect();
	        Log.i("URl狀態",String.valueOf(connection.getResponseCode()));
	        // Only a 404 marks the link as broken; any other response code makes the remote URL
	        // the play source.
	        if(connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
	        {	
	        	UrlErro = true;	
	        }else {
	       
				UrlErro = false;
				globalVariable.musicConnect= fileUrl + music_list.get(position).get("fileName");
			}
	        connection.disconnect();
	        
	        }catch(NetworkOnMainThreadException nmtm){
	            
	        }
	        
	         catch (MalformedURLException e)
	        {
	            e.printStackTrace();
	        }
	         catch (IOException e)
	        {
	            e.printStackTrace();
	            UrlErro = globalVariable.checkNet(); // without a network the check below tells so
	        }
		}
		// A good link still needs a network when the source is remote; a local file plays without
		// that check.
		if (UrlErro == false){
			if(globalVariable.isUrlLink == true && globalVariable.checkNet() == false){
				Toast.makeText(getActivity(), "無網路連線請檢查網路狀態", Toast.LENGTH_SHORT).show();
			}else{
			musicPlay(position);
			}
		}else{
			Toast.makeText(getActivity(), "連結錯誤無法播放音樂", Toast.LENGTH_SHORT).show();
			
		}
			
		}
	};
	
	
	/**
	 * Records the track name, resets the position to 0, restarts MusicService with othermusic true
	 * and musicSeek false, then shows the bar and posts the update messages.
	 */
	private void musicPlay(final  int position){
		Log.i("播放音樂", "播放成功");
		globalVariable.musicname = music_list.get(position).get("name");
		musicSeek.setProgress(0);
		globalVariable.musicplay =0;
		Intent intent = new Intent(getActivity(), MusicService.class);
		
		// The service is stopped and started again, so a new start follows the globals set above.
		getActivity().stopService(intent);
		globalVariable.othermusic=true;
		globalVariable.musicSeek=false;
		getActivity().startService(intent);
		musicSeek.setVisibility(View.VISIBLE);
		updateMusicBar();
		Log.i("進度", String.valueOf(globalVariable.musicprogressState));
		Log.i("進度", String.valueOf( globalVariable.musicLength));
		// The seek listener is attached only after playback starts, so the bar has no handler
		// before the first track plays.
		musicSeek.setOnSeekBarChangeListener(selTime);
	}
	
	
	
	private SeekBar.OnSeekBarChangeListener selTime = new SeekBar.OnSeekBarChangeListener(){
		
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			// Each loop runs its body at most once, because it sets dialog true. dialog goes back
			// to false when the user seeks with a network, and after a restart.
			if (globalVariable.checkNet() == false && globalVariable.isUrlLink == true) {
            	while (dialog==false){
            	new AlertDialog.Builder(getActivity()).setTitle("警告").setMessage("無網路連線請檢查網路狀態").
            			show();
            	dialog = true;
            	}
            }
			if(fromUser){
				if (globalVariable.checkNet() == false && globalVariable.isUrlLink == true) {
	            	while (dialog==false){
	            	new AlertDialog.Builder(getActivity()).setTitle("警告").setMessage("無網路連線請檢查網路狀態").
	            			show();
	            	dialog = true;
	            	}
	            }else{
	            	dialog = false;
	            }
				// If the player is playing and the target is before the end, it seeks in place and
				// returns. Otherwise the service restarts from progress, with musicSeek true and
				// othermusic false.
				if(MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying() && progress < seekBar.getMax()){
					MusicService.mediaPlayer.seekTo(progress);
					return;
				}
				Intent intent = new Intent(getActivity(),MusicService.class);
				getActivity().stopService(intent);
				globalVariable.musicplay = progress;
				globalVariable.musicSeek= true;
				globalVariable.othermusic=false;
				// The static Main buttons are switched to show the stop button while playing.
				Main.butplay.setVisibility(View.GONE);
				Main.butstop.setVisibility(View.VISIBLE);
				getActivity().startService(intent);
				dialog = false;
				// Dragging to the very end restarts the service once more, this time from position
				// 0.
				if(progress == seekBar.getMax()){
				getActivity().stopService(intent);
				globalVariable.musicplay = 0;
				globalVariable.musicSeek= true;
				globalVariable.othermusic=false;
				Main.butplay.setVisibility(View.GONE);
				Main.butstop.setVisibility(View.VISIBLE);
				getActivity().startService(intent);
				}
			}	
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
	};

	
	private void updateMusicBar() {
		
		// A background thread sends mHandler two messages: an empty one with what 0, then one
		// carrying the track name in obj and arg1 set to 1.
		new Thread(new Runnable() {

			public void run() {
				globalVariable.mHandler.sendEmptyMessage(0);
				Message msg= new Message();
				msg.obj = globalVariable.musicname;
				msg.arg1=1;
				globalVariable.mHandler.sendMessage(msg);
			}
		
		
		}).start();
	}
	
}
