/*
 * Shows a course's sections for editing in CourseHomePageActivity, with an action bar of sort,
 * delete and rename for the one row picked by showChangeAt. The three actions act on
 * selectedPosition rather than on the row they were clicked in, and delete and rename go through
 * the activity. Drag sorting works on a copy: copyToTempList fills tempSections, moveItem reorders
 * that copy, and restoreFromTempList writes the order back into sections. While a drag is under
 * way, movedPosition, moveDirection and moveDistance make getView hide the dragged row and slide
 * its neighbours.
 */
package com.garvirel.android.ke.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.activity.CourseHomePageActivity;
import com.garvirel.android.ke.bean.SectionInfo;
import com.garvirel.android.ke.util.MediaUtil;
import com.garvirel.android.ke.util.ToastUtil;
import com.garvirel.android.ke.view.DragListView;

import java.util.ArrayList;

/**
 * 
 * 课时列表适配器，用于显示编辑页面的课时列表
 * 
 */
public class SectionEditAdapter extends BaseAdapter {

	/**
	 * Enters sort mode: hides the action bar, then tells both the drag list and the activity so
	 * the handles appear and the activity switches to edit mode.
	 */
	View.OnClickListener sortClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			sortMode = true;
			resetChangeState();
			dragListView.setIsSort(sortMode);
			activity.setEditMode(true);
		}
	};
	/**
	 * Refuses to delete when only one section remains and shows a toast instead; otherwise the
	 * activity deletes the section at selectedPosition.
	 */
	View.OnClickListener deleteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			resetChangeState();
			if(sections.size()>1){
				activity.deleteSection(selectedPosition);
			}else{
				ToastUtil.showToast(activity, "至少需要保留一个章节");
			}
		}
	};
	
	protected boolean editing;

	/**
	 * Reads titleEdit from the most recent showRenameDialog call; an empty title only shows a
	 * toast and leaves the section unchanged.
	 */
	protected DialogInterface.OnClickListener renameDialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			String etName = titleEdit.getText().toString();
			if (!TextUtils.isEmpty(etName)) {
				activity.editSectionTitle(selectedPosition, etName);
			} else {
				ToastUtil.showToast(activity, "请输入章节标题");
			}
			
		}
	};
	
	/**
	 * Uses selectedPosition from showChangeAt and fills the dialog with that section's current
	 * title.
	 */
	View.OnClickListener renameClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			editing = true;
			resetChangeState();
			
			SectionInfo info = sections.get(selectedPosition);
			String title = info.getTitle();
			showRenameDialog(title, renameDialogListener);
			
		}
	};

	/**
	 * Index of the row being dragged; -1 means no drag, which matches no row.
	 */
	private int movedPosition = -1;
	/**
	 * Starts true and is set again by moveItem; getView applies the drag visuals only while it is
	 * true.
	 */
	private boolean needsRefresh = true;
	private boolean hideSelected = false;
	private boolean moveEnabled = true;
	private int lastTargetPosition = -1;
	private boolean sortMode;
	private boolean showChange;
	/** 编辑状态下编辑的item的位置 */
	private int selectedPosition;

	private CourseHomePageActivity activity;

	private ArrayList<SectionInfo> sections;
	private ArrayList<SectionInfo> tempSections =new ArrayList<>();// 用来排序，先更新一个副本数据
	private int moveDistance;
	/**
	 * The value -1 means no slide; 1 slides rows after movedPosition up and 0 slides rows before
	 * it down, as applied in getView.
	 */
	private int moveDirection = -1;
	private EditText titleEdit;
	private RelativeLayout changeLayout;
	private RelativeLayout stateLayout;
	private DragListView dragListView;

	public SectionEditAdapter(ArrayList<SectionInfo> sections, boolean sort,
			DragListView dragListView, CourseHomePageActivity activity) {
		this.sections = sections;
		this.sortMode = sort;
		this.dragListView = dragListView;
		this.activity = activity;
	}

	/**
	 * Fills the format string edit_num_change_tip with the number of characters still allowed.
	 */
	private void updateNumTip(int hasLetters, TextView numTip){
		String str = activity.getResources().getString(R.string.edit_num_change_tip);
		numTip.setText(String.format(str, hasLetters));
	}
	
	public void exitSortMode() {
		sortMode = false;
		notifyDataSetChanged();
	}

	public void setMovedPosition(int movedPosition) {
		this.movedPosition = movedPosition;
	}

	/**
	 * Inserts first and then removes the original, so the remove index shifts when the insert
	 * lands before it. With [A,B,C,D], start 1 and lastTarget 3 give [A,B,C,D,B] and then
	 * [A,C,D,B]; start 3 and lastTarget 1 give [A,D,B,C,D] and then [A,D,B,C]. copyToTempList must
	 * have run first, because getSection reads tempSections.
	 */
	public void moveItem(int start, int lastTarget) {
		SectionInfo obj = getSection(start);
		if (start < lastTarget) {
			tempSections.add(lastTarget + 1, obj);
			tempSections.remove(start);

		} else {
			tempSections.add(lastTarget, obj);
			tempSections.remove(start + 1);
		}
		needsRefresh = true;
	}

	/**
	 * Each call replaces the titleEdit field, and renameDialogListener reads that field later. The
	 * watcher is attached before setText, so pre-filling the title already updates the
	 * remaining-count tip.
	 */
	public void showRenameDialog(String title, DialogInterface.OnClickListener listener) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_edit_section_title, null);
		titleEdit = (EditText) dialogView.findViewById(R.id.et_section_title);
		TextView hasNumView = (TextView) dialogView.findViewById(R.id.tv_hasnum);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setView(dialogView).setNegativeButton(R.string.dialog_ignore, null);
		builder.setPositiveButton(R.string.dialog_sure, listener);

		builder.show();
		
		titleEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence stringTemp;
			private int selectionStart;
			private int selectionEnd;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				stringTemp = s;
				// For example, 48 characters leave 2; a 51st character briefly gives -1 before it
				// is trimmed below.
				int hasLetters = 50 - s.length();
				updateNumTip(hasLetters, hasNumView);
				selectionStart = titleEdit.getSelectionStart();
				selectionEnd = titleEdit.getSelectionEnd();
				// Over 50 characters, it deletes from just before the cursor to the selection end;
				// typing a 51st character at the end gives delete(50, 51), and the cursor is
				// placed at 50.
				if (stringTemp.length() > 50) {
					s.delete(selectionStart - 1, selectionEnd);
					titleEdit.setText(s);
					titleEdit.setSelection(50);
				}
			}
		});
		
		titleEdit.setText(title);
		// Puts the cursor after the pre-filled title.
		titleEdit.setSelection(title.length());
	}

	public void setSections(ArrayList<SectionInfo> sections) {
		this.sections = sections;
		notifyDataSetChanged();
	}

	public void setHideSelected(boolean hideSelected) {
		this.hideSelected = hideSelected;
	}

	/**
	 * Slides a row by absolute pixel offsets and, through setFillAfter, holds it there after 100
	 * ms. The later setInterpolator call replaces the earlier one, so the motion uses
	 * AccelerateInterpolator.
	 */
	public Animation createMoveAnimation(int toXDelta, int toYDelta) {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, toXDelta, Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, toYDelta);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillAfter(true);
		anim.setDuration(100);
		anim.setInterpolator(new AccelerateInterpolator());

		return anim;
	}

	/**
	 * The count comes from sections while getSection reads tempSections, so the two lists must be
	 * the same size during a drag.
	 */
	@Override
	public int getCount() {
		return sections.size();
	}

	/**
	 * Valid only after copyToTempList, because the copy starts empty.
	 */
	public SectionInfo getSection(int position) {
		return tempSections.get(position);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	/**
	 * Hides the action bar in this adapter and in the drag list, then redraws.
	 */
	public void resetChangeState() {
		showChange = false;
		dragListView.setIsShowChange(showChange);
		notifyDataSetChanged();
	}

	public void setMoveEnabled(boolean enabled) {
		moveEnabled = enabled;
	}

	/**
	 * Copies references only, so both lists hold the same SectionInfo objects and edits to one
	 * item show in both.
	 */
	public void copyToTempList() {
		Log.e("ON", "copyList ");
		tempSections.clear();
		for (SectionInfo info : sections) {
			tempSections.add(info);
		}
	}

	/**
	 * Marks the row whose action bar is shown; the sort, delete and rename listeners act on this
	 * index.
	 */
	public void showChangeAt(int position) {
		selectedPosition = position;
		showChange = true;
		notifyDataSetChanged();
	}

	/**
	 * Refills the same sections list in place, so any holder of that reference sees the new order.
	 * It does not notify, so the list needs a separate redraw.
	 */
	public void restoreFromTempList() {
		sections.clear();
		for (SectionInfo info : tempSections) {
			sections.add(info);
		}
	}

	public void setMoveDirection(int moveDirection) {
		this.moveDirection = moveDirection;
	}

	public void setMoveDistance(int moveDistance) {
		this.moveDistance = moveDistance;
	}

	/**
	 * Inflates a fresh row on every call and ignores convertView, so no state from an earlier
	 * binding carries over. changeLayout and stateLayout end up pointing at the last row bound.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		convertView = LayoutInflater.from(this.activity).inflate(R.layout.item_list_section, null);
		TextView sectionTitleView = (TextView) convertView.findViewById(R.id.section_title);
		ImageView moveIcon = (ImageView) convertView.findViewById(R.id.section_move);
		changeLayout = (RelativeLayout)convertView.findViewById(R.id.layout_change);
		TextView sortView = (TextView) convertView.findViewById(R.id.tv_move);
		TextView deleteView = (TextView) convertView.findViewById(R.id.tv_delete);
		TextView renameView = (TextView) convertView.findViewById(R.id.tv_rename);
		TextView timeView = (TextView) convertView.findViewById(R.id.tv_time);
		ImageView stateIcon = (ImageView)convertView.findViewById(R.id.img_state);
		stateLayout = (RelativeLayout)convertView.findViewById(R.id.layout_state);
		
		// When showChange is true, only the selected row's bar is made visible here; when it is
		// false, every row hides its bar.
		if (showChange) {
			if (selectedPosition == position) {
				changeLayout.setVisibility(View.VISIBLE);
			}
		} else {
			changeLayout.setVisibility(View.GONE);
		}

		// INVISIBLE rather than GONE keeps the state area's space while the move handle shows in
		// sort mode.
		if (sortMode) {
			moveIcon.setVisibility(View.VISIBLE);
			stateLayout.setVisibility(View.INVISIBLE);
		} else {
			moveIcon.setVisibility(View.GONE);
			stateLayout.setVisibility(View.VISIBLE);
		}

		SectionInfo section = sections.get(position);
		sectionTitleView.setText(section.getTitle());
		String time = section.getTime();
		// An empty time counts as 0 seconds; any other value must parse as an integer, or
		// Integer.parseInt throws NumberFormatException.
		if(TextUtils.isEmpty(time)){
			time = "0";
		}
		int seconds = Integer.parseInt(time);
		time = MediaUtil.formatDuration(seconds);
		timeView.setText(time);
		// Any state other than "unrecorded" shows as complete, in green.
		if (section.getState().equals("unrecorded")) {
			timeView.setTextColor(Color.parseColor("#f45e5e"));
			stateIcon.setBackgroundResource(R.drawable.section_uncomplete_ico);
		} else {
			timeView.setTextColor(Color.parseColor("#5dd89d"));
			stateIcon.setBackgroundResource(R.drawable.section_complete_ico);
		}

		if (needsRefresh) {
			// The dragged row's title and handle are hidden unless hideSelected is set, leaving a
			// visible gap in its slot.
			if (position == movedPosition && !hideSelected) {
				convertView.findViewById(R.id.section_title).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.section_move).setVisibility(View.INVISIBLE);
			}

			// For example, with movedPosition 2, direction 1 and moveDistance 80, rows 3 and above
			// slide up 80 pixels, while with direction 0 rows 0 and 1 slide down 80.
			if (moveDirection != -1) {
				if (moveDirection == 1) {
					if (position > movedPosition) {
						Animation anim = createMoveAnimation(0, -moveDistance);
						convertView.startAnimation(anim);
					}
				} else if (moveDirection == 0) {
					if (position < movedPosition) {
						Animation anim = createMoveAnimation(0, moveDistance);
						convertView.startAnimation(anim);
					}
				}
			}
		}
		// These listeners are shared by every row, and the index they act on is selectedPosition.
		sortView.setOnClickListener(sortClickListener);
		deleteView.setOnClickListener(deleteClickListener);
		renameView.setOnClickListener(renameClickListener);

		return convertView;
	}

}
