/*
 * Lists audio files for selection, each row offering an audition toggle and an add button that
 * forward to the owning Mp3SelectActivity. getView stores the row position in each button's tag,
 * and both click listeners read it back to know which file was hit. playingPosition,
 * lastClickedPosition and isPlaying are shared between the audition listener, resetPlayState and
 * getView, and decide which single row shows the pause icon. Every change to them calls
 * notifyDataSetChanged, so all visible rows are redrawn against the new state.
 */
package com.garvirel.android.ke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.activity.Mp3SelectActivity;
import com.garvirel.android.ke.bean.Mp3Info;
import com.garvirel.android.ke.util.MediaUtil;

import java.util.ArrayList;

public class Mp3ListAdapter extends BaseAdapter{

	private ArrayList<Mp3Info> mp3Infos;
	
	private Context context;
	private Mp3SelectActivity activity;
	
	public Mp3ListAdapter(Context context, Mp3SelectActivity activity, ArrayList<Mp3Info> mp3Infos){
		this.context = context;
		this.mp3Infos = mp3Infos;
		this.activity = activity;
	}

	/**
	 * Reads the Integer position tagged on the add button in getView and passes it to the
	 * activity's selectMp3.
	 */
	private View.OnClickListener onAddClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			activity.selectMp3(position);
		}
	};
	
	/**
	 * The value -1 means no row has been played or clicked yet, so the first audition click always
	 * counts as a new row.
	 */
	private int playingPosition = -1;
	private int lastClickedPosition = -1;
	private boolean isPlaying = false;
	/**
	 * Shared by every row; the row is identified only by the tag on the clicked layout, not by the
	 * listener instance.
	 */
	private View.OnClickListener onAuditionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A new row starts playback. A second click on the same row pauses the player if it is
			// playing, otherwise starts it again through resumePlayback and marks the row playing.
			playingPosition = (Integer)v.getTag();
			if(lastClickedPosition != playingPosition){
				isPlaying = true;
				activity.playMp3(playingPosition);
				lastClickedPosition = playingPosition;
			}else{
				if(activity.isPlaying()){
					activity.pausePlayback();
					isPlaying = false;
				}else{
					activity.resumePlayback();
					isPlaying = true;
				}
			}
			notifyDataSetChanged();
		}
	};
	
	/**
	 * Makes every row show the play icon but keeps lastClickedPosition, so the next click on the
	 * same row goes to the pause or resume branch and is decided by activity.isPlaying().
	 */
	public void resetPlayState(){
		isPlaying = false;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mp3Infos.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are recycled, so every visual state and tag below is set again on each bind rather than
	 * only on inflation.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Mp3ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.music_list_item_layout, null);
			holder = new Mp3ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.music_title);
			holder.auditionText = (TextView) convertView.findViewById(R.id.tv_music_Audition);
			holder.durationView = (TextView) convertView.findViewById(R.id.music_duration);
			holder.auditionIcon = (TextView) convertView.findViewById(R.id.img_music_Audition);
			holder.addButton = (TextView) convertView.findViewById(R.id.ico_music_add);
			holder.auditionLayout = (RelativeLayout) convertView.findViewById(R.id.rl_music_Audition);
			convertView.setTag(holder);
		}else{
			holder = (Mp3ViewHolder) convertView.getTag();
		}
		// The pause icon and text appear only on the row at playingPosition while isPlaying is
		// true; for example, with row 2 playing, rows 0, 1 and 3 show play and row 2 shows pause.
		if(isPlaying){
			if(playingPosition == position){
				holder.auditionIcon.setBackgroundResource(R.drawable.ico_music_pause);
				holder.auditionText.setText("暂停");
			}else{
				holder.auditionIcon.setBackgroundResource(R.drawable.ico_music_play);
				holder.auditionText.setText("试听");
			}
		}else{
			holder.auditionIcon.setBackgroundResource(R.drawable.ico_music_play);
			holder.auditionText.setText("试听");
		}
		
		// Tags must be refreshed on every bind because a recycled view may previously have held
		// another position; the autoboxed Integer is what the listeners cast back.
		holder.auditionLayout.setTag(position);
		holder.addButton.setTag(position);
		
		Mp3Info info = mp3Infos.get(position);
		
		holder.title.setText(info.getTitle());
		// The duration stored in Mp3Info is passed as-is to MediaUtil.formatDuration for display.
		holder.durationView.setText(MediaUtil.formatDuration(info.getDuration()));
		
		holder.auditionLayout.setOnClickListener(onAuditionClickListener);
		holder.addButton.setOnClickListener(onAddClickListener);
		
		return convertView;
	}

	static class Mp3ViewHolder{
		TextView title;
		TextView auditionText;
		TextView durationView;
		TextView auditionIcon;
		TextView addButton;
		RelativeLayout auditionLayout;
	}
}
