/*
 * Extends Application so a single per-process instance holds shared mutable state: the current
 * tab, download and music playback flags and progress, a shared MediaPlayer and a Handler. The
 * fields are public and have no synchronization, so any component holding the Application object
 * reads and writes them directly.
 */
package com.renrovia.amtbtn.Setting;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

public class GlobalVariable extends Application {

	/**
	 * Returns true when the system reports any active network, since a null NetworkInfo means none
	 * is active; whether that network is actually connected is not checked.
	 */
	public boolean checkNet() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return true;
		}
		return false;
	}

	/**
	 * FragmentTab狀態
	 */
	public int FragmentTab;

	public String tabid;

	public int Tv_pos;

	public int ibookdownload = 0;

	public boolean ibookisdownload = false;

	public boolean musicisdownload = false;

	public double musicdownload;

	public int musicprogressState =0;

	public boolean musicSeek = false;

	public boolean othermusic = false;

	public boolean musicisplay = false;

	public int musicplay;

	public int musicLength;

	public String musicConnect = "";
	public String musicname = "";

	public String downloadName;

	public MediaPlayer mediaPlayer;

	public Handler mHandler;

	public boolean isUrlLink = false;

	public boolean connectErro = false;
}
