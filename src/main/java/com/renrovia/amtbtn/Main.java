/*
 * Hosts five tabbed fragment screens plus a music bar whose play, pause and remove buttons drive
 * MusicService. onCreate builds the views and tabs, sets the soft-keyboard mode, ensures the four
 * amtbtn folders exist, warns if LoadPage set connectErro, and installs a Handler into the shared
 * GlobalVariable. That Handler takes what=0 messages carrying a title, and attaches the button
 * listeners only when arg1 is 1 and musicConnect is non-empty. Tab clicks switch tabs, record the
 * index in global.FragmentTab and empty the fragment back stack.
 */
package com.renrovia.amtbtn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovia.amtbtn.Get_web_data.MkDir.GetDir;
import com.renrovia.amtbtn.MusicService.MusicService;
import com.renrovia.amtbtn.Setting.GlobalVariable;
import com.renrovia.amtbtn.TabManager.TabFragmentHost;
import com.renrovia.amtbtn.fragment_tab.Tab_Music;
import com.renrovia.amtbtn.fragment_tab.Tab_Tv;
import com.renrovia.amtbtn.fragment_tab.Tab_ibook;
import com.renrovia.amtbtn.fragment_tab.Tab_infomation;
import com.renrovia.amtbtn.fragment_tab.Tab_news;

public class Main extends FragmentActivity{

    //Music_tab
    public static LinearLayout music_play;
    public static TextView music_title;
    public static ImageView butplay;
    public static ImageView butstop;
    public static ImageView but_del;
    //--
    GlobalVariable global;
    private TabFragmentHost tabHost;
    //detect Developer mode
    private final static boolean DEVELOPER_MODE = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        initview();
        // fragment_tab is what assigns global, so it must run before the connectErro check and
        // updateUI.
        fragment_tab();
        //讓EditView永遠維持同樣狀態
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //檢查是否存在所有資料夾
        String[] pathname = {"amtbtn", "amtbtn/pdf", "amtbtn/music", "amtbtn/cache"};
        // The parent amtbtn folder is listed before its subfolders, and each path goes through its
        // own GetDir check.
        for (int i = 0; i < pathname.length; i++) {
            GetDir mkdir = new GetDir(pathname[i], null);
            mkdir.checkPath();
        }
        if(global.connectErro) {
            Toast.makeText(this, "連線失敗無法更新資料", Toast.LENGTH_SHORT).show();
        }
        updateUI();
    }
    private void updateUI(){
        // A no-argument Handler binds to the Looper of the thread that creates it; onCreate runs
        // on the main thread, so handleMessage may update views directly.
        global.mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        String data = (String) msg.obj;
                        music_title.setText(data);
                        //收訊號畫面及時更新
                        if(msg.arg1 == 1){
                            butplay.setVisibility(View.GONE);
                            butstop.setVisibility(View.VISIBLE);
                            if(global.mediaPlayer == null){
                                music_play.setVisibility(View.GONE);
                            }
                            if(!global.musicConnect.equals("")) {
                                music_title.setText(global.musicname);
                                initToolbar();
                            }
                        }
                        break;
                }

            }
        };
    }
    private void initview(){
        music_play = (LinearLayout)findViewById(R.id.music_play);
        music_play.setVisibility(View.GONE);
        music_title = (TextView)findViewById(R.id.text_music_title);
        butplay = (ImageView)findViewById(R.id.im_music_play);
        butstop = (ImageView)findViewById(R.id.im_music_pause);
        but_del = (ImageView)findViewById(R.id.im_music_del);
    }
    private void initToolbar(){
        butplay.setOnClickListener(but_sel);
        butstop.setOnClickListener(but_sel);
        but_del.setOnClickListener(but_sel);
    }
    //監控工作列
    private View.OnClickListener but_sel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //if empty
            if(global.musicname.equals("")) return;
            Intent intent = new Intent(Main.this, MusicService.class);
            switch (v.getId()){
                case R.id.im_music_play:
                    startService(intent);
                    butplay.setVisibility(View.GONE);
                    butstop.setVisibility(View.VISIBLE);
                    break;
                case R.id.im_music_pause:
                    butplay.setVisibility(View.VISIBLE);
                    butstop.setVisibility(View.GONE);
                    global.othermusic = false;
                    stopService(intent);
                    break;
                case R.id.im_music_del:
                    // Removing clears musicConnect, so a later handler message no longer restores
                    // the title or rewires the buttons.
                    global.musicConnect = "";
                    music_play.setVisibility(View.GONE);
                    stopService(intent);
                    break;
            }
        }
    };
    //設置fragment Tab
    private void fragment_tab(){
        global = (GlobalVariable)getApplicationContext();
        tabHost = (TabFragmentHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(),R.id.realtabcontent);
        // set up the TabHost
        String tab1 = getString(R.string.tab1);
        String tab2 = getString(R.string.tab2);
        String tab3 = getString(R.string.tab3);
        String tab4 = getString(R.string.tab4);
        String tab5 = getString(R.string.tab5);

        //capture tabWidget
        tabHost.addTab(tabHost.newTabSpec(tab1).setIndicator(setupTab(tab1, R.drawable.tab_news)), Tab_news.class,null);
        tabHost.addTab(tabHost.newTabSpec(tab2).setIndicator(setupTab(tab2, R.drawable.tab_tv)), Tab_Tv.class,null);
        tabHost.addTab(tabHost.newTabSpec(tab3).setIndicator(setupTab(tab3, R.drawable.tab_ibook)), Tab_ibook.class,null);
        tabHost.addTab(tabHost.newTabSpec(tab4).setIndicator(setupTab(tab4, R.drawable.tab_music)), Tab_Music.class,null);
        tabHost.addTab(tabHost.newTabSpec(tab5).setIndicator(setupTab(tab5, R.drawable.tab_infomation)), Tab_infomation.class,null);

        //捕捉頁籤元件
        for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)  {
           // Copied to a final local so each listener keeps its own tab index.
           final int index = i;
            tabHost.getTabWidget().getChildAt(i).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    if(global.connectErro){
                        Toast.makeText(Main.this,"無法連線,部分功能無法使用",Toast.LENGTH_SHORT).show();
                    }
                    // Resyncs the play and pause icons with the player state on every tab click.
                    if(global.mediaPlayer != null){
                        if(global.mediaPlayer.isPlaying()){
                            butplay.setVisibility(View.GONE);
                            butstop.setVisibility(View.VISIBLE);
                        }
                        else{
                            butplay.setVisibility(View.VISIBLE);
                            butstop.setVisibility(View.GONE);
                        }
                    }
                    tabHost.setCurrentTab(index);
                    global.FragmentTab = index;
                    FragmentManager fm = getSupportFragmentManager();
                    //設置所有的都刪除
                    int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
                    // The count is read once, before popping. Each pop is inclusive, so popping at
                    // the lowest entry also removes everything above it; e.g. with three entries
                    // the first call already clears the stack.
                    for(int i = 0; i < backStackCount; i++) {

                        // Get the back stack fragment id.
                        int backStackId = getSupportFragmentManager().getBackStackEntryAt(i).getId();

                        fm.popBackStack(backStackId,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    }
                }
            });
        }

        //每個頁籤寬度為螢幕的1/5
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        TabWidget tabWidget = tabHost.getTabWidget();
        int count = tabWidget.getChildCount();
        // With more than two tabs, each gets at least a fifth of the screen width, e.g. 1080 px
        // gives 216 px per tab.
        if (count > 2) {
            for (int i = 0; i < count; i++) {
                tabWidget.getChildTabViewAt(i).setMinimumWidth((screenWidth) / 5);
            }
        }
    }
    //設置頁籤圖片+字
    private View setupTab(final String label, final Integer iconId)
    {
        View tab = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ImageView image = (ImageView)tab.findViewById(R.id.icon);
        TextView text = (TextView)tab.findViewById(R.id.text);
        // A null icon id leaves the image the layout already has.
        if (iconId!=null) {
            image.setImageResource(iconId);
        }
        text.setText(label);
        return tab;
    }

}
