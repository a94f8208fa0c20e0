/*
 * Binds a list of CourseInfo records to list rows, showing each course's title, creation time and
 * its state as a colored label plus icon. Rows are recycled through a holder kept in the view's
 * tag, so the child views are looked up once per inflated row. setCourses swaps in a whole new
 * list and asks the list view to redraw.
 */
package com.garvirel.android.ke.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.bean.CourseInfo;

import java.util.ArrayList;

public class CourseListAdapter extends BaseAdapter{

	private ArrayList<CourseInfo> courses;
	private Context context;
	
	public CourseListAdapter(Context context,ArrayList<CourseInfo> courses){
		this.context = context;
		this.courses = courses;
	}
	public void setCourses(ArrayList<CourseInfo> courses){
		this.courses = courses;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return courses.size();
	}

	/**
	 * Returns the position itself rather than the CourseInfo, so callers must index into their own
	 * list to get the record.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled convertView already carries its holder in the tag, so only a fresh inflation pays
	 * for the findViewById lookups.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CourseViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_course, null);
			holder = new CourseViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title_course);
			holder.stateView = (TextView) convertView.findViewById(R.id.tv_state);
			holder.stateIcon = (ImageView) convertView.findViewById(R.id.img_state);
			holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(holder);
		} else {
			holder = (CourseViewHolder) convertView.getTag();
		}
		
		CourseInfo info = courses.get(position);
		holder.title.setText(info.getTitle());
		// The state must be non-null, because equals is called on it directly.
		String state = info.getState();
		// Only "unrecorded", "disable" and "enable" are matched; any other value leaves the label,
		// color and icon as they were, which on a recycled row means the values from its previous
		// item.
		if(state.equals("unrecorded")){
			holder.stateView.setText("未录制");
			holder.stateView.setTextColor(Color.parseColor("#f45e5e"));
			holder.stateIcon.setBackgroundResource(R.drawable.section_uncomplete_ico);
		}else if(state.equals("disable")){
			holder.stateView.setText("已保存");
			holder.stateView.setTextColor(Color.parseColor("#5dd89d"));
			holder.stateIcon.setBackgroundResource(R.drawable.section_complete_ico);
		}else if(state.equals("enable")){
			holder.stateView.setText("已上架");
			holder.stateView.setTextColor(Color.parseColor("#41a0fd"));
			holder.stateIcon.setBackgroundResource(R.drawable.section_play_ico);
		}
		
		holder.dateView.setText(info.getCreatetime());
		return convertView;
	}

	/**
	 * Caches the four child views of one row so getView can rebind them without searching the
	 * layout again.
	 */
	static class CourseViewHolder{
		TextView title;
		TextView stateView;
		TextView dateView;
		ImageView stateIcon;
	}
}
