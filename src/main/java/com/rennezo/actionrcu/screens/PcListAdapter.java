/*
 * Feeds a list of discovered hosts to a ListView, one row per RemoteHost showing its name and
 * address text. A null list counts as empty.
 */
package com.rennezo.actionrcu.screens;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennezo.actionrcu.R;
import com.rennezo.actionrcu.RemoteHost;

import java.util.ArrayList;

public class PcListAdapter extends BaseAdapter {
	
	ArrayList pcs = null;
	final PcListScreen screen;
	
	public PcListAdapter(PcListScreen screen, final ArrayList pcs) {
		super();
		this.screen = screen;
		this.pcs = pcs;
	}

	public int getCount() {
		return (pcs == null)?0:pcs.size();
	}

	public Object getItem(int position) {
		return (pcs == null)?0:pcs.get(position);
	}

	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the ListView passes one, and inflates a new row only when it
		// does not.
		if(convertView == null)
			convertView = screen.activity.getLayoutInflater().inflate(R.layout.listitem_pclistitem, null);
		if(pcs !=null){
			// Every element is cast to RemoteHost, so the list must hold only RemoteHost objects
			// or this throws ClassCastException.
			final RemoteHost pc = (RemoteHost)pcs.get(position);
			((TextView)convertView.findViewById(R.id.listitem_pclistitem_textView_pc_name)).setText(pc.name);
			((TextView)convertView.findViewById(R.id.listitem_pclistitem_textView_pc_ip)).setText(pc.addressText);
		}
		return convertView;
	}


}
