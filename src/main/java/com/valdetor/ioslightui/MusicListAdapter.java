/*
 * Feeds a ListView one row per MusicData entry, showing name, artist and formatted duration. It
 * tints the row whose position equals MainActivity's static play_id. The list is held by
 * reference, so after it or play_id changes, callers must call notifyDataSetChanged to redraw.
 */
package com.valdetor.ioslightui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MusicListAdapter extends BaseAdapter{
	private ArrayList<MusicData> list;
	private Context context;
	public MusicListAdapter(ArrayList<MusicData> list,Context context){
		this.context = context;
		this.list = list;	
	}
	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public Object getItem(int position) {
		
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the song.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Rows are recycled: a row is inflated once with its views cached in a Holder tag, and
		// getTag reuses them on later binds.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.music_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.music_list_item_name);
			holder.author = (TextView) convertView.findViewById(R.id.music_list_item_author);
			holder.time = (TextView) convertView.findViewById(R.id.music_list_item_time);
			holder.ietmLauout = (RelativeLayout) convertView.findViewById(R.id.music_list_item_bg_layout);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		MusicData data = list.get(position);
		holder.name.setText(data.getMusicName());
		holder.author.setText(data.getMusicArtist());
		holder.time.setText(MusicData.showTime(data.getMusicDuration()));
		// White is set on every bind first, because a recycled row may still carry the highlight
		// from its previous position.
		holder.ietmLauout.setBackgroundColor(context.getResources().getColor(R.color.white));
		if (position == MainActivity.play_id) {
			holder.ietmLauout.setBackgroundColor(context.getResources().getColor(R.color.muaic_item_select));
		}
		return convertView;
	}
	
	class Holder{
		private TextView name,author,time;
		private RelativeLayout ietmLauout;
	}
}
