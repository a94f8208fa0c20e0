/*
 * Shows picture thumbnails in a grid followed by one extra cell holding an add button, so getCount
 * is always the picture count plus one. Clicking add calls the RecorderActivity's addPicture.
 * Clicking a thumbnail's delete button removes that picture from the list given to the
 * constructor, leaves delete mode and asks the activity to relayout. The setters change the shared
 * display flags and the selected index and then redraw the whole grid.
 */
package com.garvirel.android.ke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garvirel.android.ke.R;
import com.garvirel.android.ke.activity.RecorderActivity;
import com.garvirel.android.ke.bean.PicInfo;

import java.util.ArrayList;

public class PicGridAdapter extends BaseAdapter{

	private ArrayList<PicInfo> pics;
	
	private boolean showShade;
	private boolean showDelete;
	private RecorderActivity activity;
	
	/**
	 * The value -1 means no cell is selected, so no thumbnail shows the click frame.
	 */
	private int selectedPosition = -1;
	
	public PicGridAdapter(Context context, ArrayList<PicInfo> pics, RecorderActivity activity){
		this.context = context;
		this.pics = pics;
		this.activity = activity;
	}
	
	public void setSelectedPosition(int position){
		this.selectedPosition = position;
		notifyDataSetChanged();
	}
	
	public void setShadeVisible(boolean visible){
		this.showShade = visible;
		notifyDataSetChanged();
	}
	
	public void setDeleteMode(boolean show){
		this.showDelete = show;
		notifyDataSetChanged();
	}
	
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			activity.addPicture();
		}
	};
	/**
	 * Removes the picture by its tagged position from the same list reference passed to the
	 * constructor, so the caller's list shrinks as well; delete mode is turned off and the
	 * activity is told both the new mode and to relayout before the grid redraws.
	 */
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			pics.remove(position);
			showDelete = false;
			// 删除效果显示，删除后退出编辑模式
			activity.setSelectMode(showDelete);
			activity.updateGridLayout();
			notifyDataSetChanged();
		}
	};
	
	Context context;
	
	/**
	 * One cell more than pictures: with 3 pictures the count is 4, and position 3 is the add cell.
	 */
	@Override
	public int getCount() {
		return pics.size()+1;
	}

	/**
	 * Returns null, so callers must read pictures from their own list rather than through the
	 * adapter.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PicViewHolder holder;
		
		if(convertView == null){
			holder = new PicViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview_pic, null);
			holder.picView = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.shadeView = (TextView) convertView.findViewById(R.id.tv_shade);
			holder.deleteView = (TextView) convertView.findViewById(R.id.btn_del);
			holder.clickFrame = (TextView) convertView.findViewById(R.id.tv_click_frame);
			holder.addButton = (ImageButton) convertView.findViewById(R.id.ib_pic_add);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_pic_load);
			convertView.setTag(holder);
		}else{
			holder = (PicViewHolder) convertView.getTag();
		}
		// The last position holds no PicInfo, so it must be handled before pics.get, which would
		// otherwise go out of range.
		if(position == pics.size()){
			holder.picView.setVisibility(View.GONE);
			holder.deleteView.setVisibility(View.GONE);
			holder.shadeView.setVisibility(View.GONE);
			holder.addButton.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			holder.clickFrame.setVisibility(View.GONE);
		}else{
			PicInfo info = pics.get(position);
			holder.picView.setVisibility(View.VISIBLE);
			// This is provisional; the showDelete check below decides the delete button's final
			// visibility.
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.addButton.setVisibility(View.GONE);
			
			// Glide loads the image path asynchronously, center-cropped into the recycled
			// ImageView.
			Glide.with(context).load(info.getImgPath())
					.centerCrop().into(holder.picView);
			// The delete listener reads this tag to know which picture to remove, so it is reset
			// on every bind.
			holder.deleteView.setTag(position);
			if(info.isAdd()){
				holder.shadeView.setVisibility(View.VISIBLE);
			}else{
				holder.shadeView.setVisibility(View.GONE);
			}
			if(showDelete){
				holder.deleteView.setVisibility(View.VISIBLE);
			}else{
				holder.deleteView.setVisibility(View.GONE);
			}
			if(info.getIsLoaded()){
				holder.progressBar.setVisibility(View.GONE);
			}else{
				holder.progressBar.setVisibility(View.VISIBLE);
			}
			
			// The selected cell shows its frame and always hides the shade, overriding the isAdd
			// result set above.
			if(selectedPosition == position){
				holder.clickFrame.setVisibility(View.VISIBLE);
				holder.shadeView.setVisibility(View.GONE);
			}else{
				holder.clickFrame.setVisibility(View.GONE);
			}
		}
		
		// The same two listener instances serve every cell; only tags tell the cells apart.
		holder.addButton.setOnClickListener(addClickListener);
		holder.deleteView.setOnClickListener(deleteClickListener);
		
		return convertView;
	}

	class PicViewHolder{
		ImageView picView;
		TextView shadeView;
		TextView deleteView;
		TextView clickFrame;
		ImageButton addButton;
		ProgressBar progressBar;
	}
	
}
