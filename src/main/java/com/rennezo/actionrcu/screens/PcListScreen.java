/*
 * Shows the hosts known to DiscoveryClient, either as a clickable list or, when there are none, as
 * an empty-state panel. Tapping refresh spins the refresh icon, clears the known devices and
 * schedules a RefreshTimerTask 1500 ms later. That task hops back to the UI thread and calls
 * onShow again with whatever was found in the meantime. Tapping a row asks DiscoveryClient to
 * connect to that host. createView must run before onShow, onClick or onHide, since they use the
 * views it looks up.
 */
package com.rennezo.actionrcu.screens;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rennezo.actionrcu.DiscoveryClient;
import com.rennezo.actionrcu.R;
import com.rennezo.actionrcu.RemoteHost;

import java.util.ArrayList;
import java.util.Timer;

public class PcListScreen extends Screen implements View.OnClickListener, AdapterView.OnItemClickListener {

	ListView listView = null;
	ImageView refreshButton = null;
	RotateAnimation refreshAnimation = null;
	Timer timer = null;

	public PcListScreen() {
	}
	
	public void onShow() {
		// Stops the spin that onClick started, so each refresh ends when the list is redrawn.
		refreshButton.clearAnimation();
		final ArrayList devices = DiscoveryClient.getInstance().getDevices();
		if(devices != null && devices.size() != 0){
			view.findViewById(R.id.screen_pclist_layout_noPc).setVisibility(View.GONE);
			view.findViewById(R.id.screen_pclist_listView_items).setVisibility(View.VISIBLE);
			// A fresh adapter over the current device list is set on every show.
			listView.setAdapter(new PcListAdapter(this, devices));
			listView.setOnItemClickListener(this);
			listView.setEnabled(true);
		}else{
			view.findViewById(R.id.screen_pclist_layout_noPc).setVisibility(View.VISIBLE);
			view.findViewById(R.id.screen_pclist_listView_items).setVisibility(View.GONE);
			refreshButton.setEnabled(true);
		}
		view.setVisibility(View.VISIBLE);
	}

	protected void createView() {
		view = activity.getLayoutInflater().inflate(R.layout.screen_pclist, null);
		container.addView(view, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT)
		);
		view.setVisibility(View.GONE);
		
		listView 		= (ListView)view.findViewById(R.id.screen_pclist_listView_items);
		refreshButton 	= (ImageView)view.findViewById(R.id.screen_pclist_imageView_refresh);
		refreshButton.setOnClickListener(this);
		// One full turn about the icon's centre (0.5 of its own width and height), taking 1.5 s,
		// at constant speed, repeating until cleared in onShow.
		refreshAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		refreshAnimation.setDuration(1500);
		refreshAnimation.setInterpolator(new LinearInterpolator());
		refreshAnimation.setRepeatCount(Animation.INFINITE);
	}
	
	public void onHide() {
		view.setVisibility(View.GONE);
	}
	
	/**
	 * For callers off the UI thread, since onShow changes views.
	 */
	public void showOnUiThread() {
		activity.runOnUiThread(new ShowPcListRunnable(this));
	}

	public void onClick(View v) {
		if(v.getId() == refreshButton.getId()){
			refreshButton.startAnimation(refreshAnimation);
			DiscoveryClient.getInstance().clearDevices();
			// The Timer is made lazily and reused, so repeated taps queue tasks on its one
			// background thread.
			if (timer == null) {
				timer = new Timer();
			}
			// The 1500 ms delay equals one turn of the refresh animation.
			timer.schedule(new RefreshTimerTask(this), 1500);
		}
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Comes from the adapter's getItem, so it is the RemoteHost shown in that row.
		RemoteHost remoteHost = (RemoteHost)parent.getItemAtPosition(position);
		DiscoveryClient.getInstance().connectTo(remoteHost);	
	}

}
