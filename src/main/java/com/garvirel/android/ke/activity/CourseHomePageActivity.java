/*
 * Shows one course's editable page: its title, a status line and a draggable list of sections
 * loaded through MaterialApi. Each server action (load, rename course, add, rename, delete or
 * reorder sections) first shows a blocking dialog. Its ApiCallback then dismisses every dialog and
 * either updates the local sections list, the adapter and the views, or passes the error to
 * ErrorHandler. Changes to sections or to the course title send app-wide broadcasts. A receiver
 * registered in onCreate and unregistered in onDestroy reloads the list whenever a save_record
 * broadcast arrives.
 */
package com.garvirel.android.ke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.adapter.SectionEditAdapter;
import com.garvirel.android.ke.bean.SectionInfo;
import com.garvirel.android.ke.bean.WFUserBean;
import com.garvirel.android.ke.api.ApiCallback;
import com.garvirel.android.ke.service.MaterialApi;
import com.garvirel.android.ke.util.DialogUtils;
import com.garvirel.android.ke.util.ErrorHandler;
import com.garvirel.android.ke.util.ToastUtil;
import com.garvirel.android.ke.view.DragListView;

import java.util.ArrayList;

public class CourseHomePageActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private TextView titleCourseView;
	protected String sectionTitle;
	private EditText sectionTitleEdit;
	private Button backButton;
	private RelativeLayout addLayout;
	private RelativeLayout saveLayout;
	private String originalTitle;
	private DragListView listView;
	private RelativeLayout changeLayout;
	private TextView editSureView;
	private SectionEditAdapter sectionAdapter;
	private RelativeLayout courseTitleLayout;
	private RelativeLayout editTextLayout;
	private EditText courseTitleEdit;
	private TextView countTip;
	/**
	 * Character limit shared by the course-title field and the section dialog; both watchers show
	 * the remaining count as limit minus length, so a 12-character title shows 38.
	 */
	int maxTitleLength = 50;
	/**
	 * True while the list is in sort mode, during which item taps are ignored; it is handed to the
	 * adapter and list at creation and cleared after a successful save.
	 */
	private boolean isSorting;
	/**
	 * Local sections in display order: replaced on each load, appended on add, and indexed by
	 * position for taps, renames and deletes, so its order must match what the adapter shows.
	 */
	private ArrayList<SectionInfo> sections = new ArrayList<SectionInfo>();
	private TextView stateView;
	private RelativeLayout dataErrorLayout;
	private String newCourseTitle;
	private String courseId;
	/**
	 * Set when a rename request is sent, so editSectionCallback knows which entry to update; only
	 * one pending rename is tracked at a time.
	 */
	private int editIndex;
	/**
	 * Set when a delete request is sent and read by deleteCallback to remove the same position on
	 * success.
	 */
	private int deleteIndex;
	private String editTitle;
	/**
	 * Runs after every change to the course-title field: it refreshes the remaining-count tip and
	 * trims input that goes past the limit.
	 */
	TextWatcher courseTitleWatcher = new TextWatcher() {
		private int selectionStart;
		private CharSequence text;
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
			text = s;
			// The count is taken before trimming, so a 51st character briefly yields -1; the
			// setText below fires this watcher again and then shows 0.
			int num = maxTitleLength - s.length();
			refreshCountTip(num, countTip);
			selectionStart = courseTitleEdit.getSelectionStart();
			selectionEnd = courseTitleEdit.getSelectionEnd();

			// over the limit: drop the character just typed
			if (text.length() > maxTitleLength) {
				// Deletes from one before the cursor to the selection end; with 51 characters and
				// the cursor at 51, range 50 to 51 goes and the length drops back to 50.
				s.delete(selectionStart - 1, selectionEnd);
				courseTitleEdit.setText(s);
				courseTitleEdit.setSelection(maxTitleLength);
			}

		}
	};

	/**
	 * Fills the count into the edit_num_change_tip format string and shows it in the given view,
	 * so the same method serves the course field and the dialog's counter.
	 */
	private void refreshCountTip(int num, TextView tv) {
		String format = getResources().getString(R.string.edit_num_change_tip);
		tv.setText(String.format(format, num));
	}

	/**
	 * Starts RecorderActivity with the tapped section passed under the sectionInfo extra.
	 */
	private void openRecorder(SectionInfo info) {
		Intent intent = new Intent();
		intent.setClass(this, RecorderActivity.class);
		intent.putExtra("sectionInfo", info);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_homepage);
		configureSoftInput();

		final Intent intent = getIntent();
		originalTitle = intent.getStringExtra("courseTitle");
		courseId = intent.getStringExtra("cid");
		String state = intent.getStringExtra("state");
		courseTitleEdit = (EditText) findViewById(R.id.et_course_title);
		titleCourseView = (TextView) findViewById(R.id.title_course);
		countTip = (TextView) findViewById(R.id.tv_hasnum);
		listView = (DragListView) findViewById(R.id.switch_channel_listView);
		changeLayout = (RelativeLayout) findViewById(R.id.layout_change);
		courseTitleLayout = (RelativeLayout) findViewById(R.id.layout_course_title);
		editTextLayout = (RelativeLayout) findViewById(R.id.layout_edittext);
		editSureView = (TextView) findViewById(R.id.tv_edit_sure);
		addLayout = (RelativeLayout) findViewById(R.id.layout_add);
		saveLayout = (RelativeLayout) findViewById(R.id.layout_save);
		dataErrorLayout = (RelativeLayout) findViewById(R.id.layout_data_error);
		stateView = (TextView) findViewById(R.id.tv_state);

		// "disable" selects the first status text; any other value, such as "unrecorded" from
		// CreatCourseActivity, selects the second, which refreshCourseState may later replace.
		if (state.equals("disable")) {
			stateView.setText("课程未上架");
		} else {
			stateView.setText("课程未完善");
		}

		View titlebarContainer = findViewById(R.id.titlebar_layout);
		TextView titleTextView = (TextView) titlebarContainer
				.findViewById(R.id.title_title);
		backButton = (Button) titlebarContainer.findViewById(R.id.btn_back);

		titleTextView.setText(R.string.title_course_homepage);
		// Concatenating with an empty string turns a missing extra into the text "null" instead of
		// throwing.
		titleCourseView.setText("" + originalTitle);
		courseTitleEdit.setText("" + originalTitle);// 初始化
		// The tip starts at the full limit because the setText above ran before the watcher was
		// attached; it corrects itself on the first edit.
		refreshCountTip(maxTitleLength, countTip);

		dataErrorLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		saveLayout.setOnClickListener(this);
		addLayout.setOnClickListener(this);
		changeLayout.setOnClickListener(this);
		editSureView.setOnClickListener(this);
		courseTitleEdit.addTextChangedListener(courseTitleWatcher);
		listView.setOnItemClickListener(this);

		isSorting = false;
		sectionAdapter = new SectionEditAdapter(sections, isSorting, listView,
				this);
		listView.setAdapter(sectionAdapter);
		listView.setIsSort(isSorting);

		loadSections();

		registerSaveReceiver();
	}

	private void configureSoftInput() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Requests the course's sections behind a blocking dialog. It runs on create, on a tap of the
	 * error panel and on each save_record broadcast.
	 */
	private void loadSections() {
		DialogUtils.showMessageDialog(this, "", false, true);
		MaterialApi.listSections(courseId, loadSectionsCallback);
	}

	/**
	 * On success it replaces the list with the returned one and recomputes the status, while a
	 * null result keeps the old list. On failure it reveals the error panel, and tapping that
	 * panel retries.
	 */
	ApiCallback loadSectionsCallback = new ApiCallback() {
		@Override
		@SuppressWarnings("unchecked")
		public void onSuccess(Object obj, boolean hasmore) {
			DialogUtils.dismissAll();
			if (obj != null) {
				sections = (ArrayList<SectionInfo>) obj;
				sectionAdapter.setSections(sections);
				refreshCourseState();
			}
		};

		@Override
		public void onFailure(Throwable e) {
			DialogUtils.dismissAll();
			dataErrorLayout.setVisibility(View.VISIBLE);
			ErrorHandler.handleError(CourseHomePageActivity.this, e);
		}
	};

	/**
	 * Sends the current display order as comma-joined mids. For example, mids a, b, c build
	 * ",a,b,c", and dropping the first character gives "a,b,c".
	 */
	private void saveSections() {
		DialogUtils.showMessageDialog(this, "", false, true);
		String mids = "";
		for (SectionInfo info : sections) {
			mids += "," + info.getMid();
		}
		mids = mids.substring(1);
		MaterialApi.sortMaterials(courseId, mids, saveCallback);
	}

	/**
	 * Leaves sort mode once the server accepts the order: clears the flag, swaps the save button
	 * back to add, and tells the list and adapter to stop sorting.
	 */
	private void onSaveFinished() {
		isSorting = false;
		setEditMode(false);
		listView.setIsSort(isSorting);
		sectionAdapter.exitSortMode();
	}

	private void showAddDialog() {
		showSectionDialog("", addSectionDialogListener);
	}

	/**
	 * Positive button of the add dialog. It stores the typed title in sectionTitle, which
	 * addSection and addSectionCallback both read later; an empty title only shows a toast.
	 */
	protected DialogInterface.OnClickListener addSectionDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			sectionTitle = sectionTitleEdit.getText().toString();
			if (!TextUtils.isEmpty(sectionTitle))
				addSection();
			else
				ToastUtil.showToast(CourseHomePageActivity.this, "请输入章节标题");
		}
	};

	/**
	 * Hides the keyboard for any non-empty title. An unchanged title just switches back to the
	 * display layout with no request, a changed one goes through updateCourseTitle, and an empty
	 * one only shows a toast.
	 */
	private void submitCourseTitle() {
		newCourseTitle = courseTitleEdit.getText().toString();
		if (!TextUtils.isEmpty(newCourseTitle)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(courseTitleEdit.getWindowToken(), 0);
			if (newCourseTitle.equals(originalTitle)) {
				courseTitleLayout.setVisibility(View.VISIBLE);
				editTextLayout.setVisibility(View.INVISIBLE);
			} else
				updateCourseTitle();
		} else
			ToastUtil.showToast(this, "请输入课程标题");
	}

	private void updateCourseTitle() {
		DialogUtils.showMessageDialog(this, "", false, true);
		MaterialApi.saveCourse(courseId, newCourseTitle, courseTitleCallback);
	}

	/**
	 * On a non-null result the new title becomes the baseline for the next unchanged check, the
	 * display layout returns, and edit_course is broadcast; on failure the edit field stays open.
	 */
	ApiCallback courseTitleCallback = new ApiCallback() {
		@Override
		public void onSuccess(Object obj) {
			DialogUtils.dismissAll();
			if (obj != null) {
				originalTitle = newCourseTitle;
				titleCourseView.setText(newCourseTitle);
				courseTitleLayout.setVisibility(View.VISIBLE);
				editTextLayout.setVisibility(View.INVISIBLE);
				Intent intent = new Intent("com.garvirel.android.ke.edit_course");
				sendBroadcast(intent);
			}
		};

		@Override
		public void onFailure(Throwable e) {
			DialogUtils.dismissAll();
			ErrorHandler.handleError(CourseHomePageActivity.this, e);
		};
	};

	/**
	 * Swaps to the edit field, seeds it with the displayed title and places the cursor at its end.
	 */
	private void showTitleEdit() {
		courseTitleLayout.setVisibility(View.INVISIBLE);
		editTextLayout.setVisibility(View.VISIBLE);
		CharSequence text = titleCourseView.getText();
		courseTitleEdit.setText(text);
		courseTitleEdit.requestFocus(text.length());
		courseTitleEdit.setSelection(text.length());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Uses the same saveMaterial call as editSectionTitle, but passes an empty mid instead of an
	 * existing one, with the title captured by the add dialog.
	 */
	public void addSection() {
		DialogUtils.showMessageDialog(this, "", false, true);
		MaterialApi.saveMaterial(courseId, "", sectionTitle, addSectionCallback);
	}

	/**
	 * The returned string is the new section's mid. A local unrecorded entry with time 0 is
	 * appended, so no reload is needed. The status is reset to the second text even when the
	 * result is null.
	 */
	ApiCallback addSectionCallback = new ApiCallback() {
		@Override
		public void onSuccess(Object obj) {
			DialogUtils.dismissAll();
			stateView.setText("课程未完善");
			if (obj != null) {
				String mid = (String) obj;
				SectionInfo info = new SectionInfo();
				info.setTitle(sectionTitle);
				info.setMid(mid);
				info.setState("unrecorded");
				info.setTime("0");
				sections.add(info);
				sectionAdapter.setSections(sections);
				Intent intent = new Intent("com.garvirel.android.ke.edit_section");
				sendBroadcast(intent);
			}
		}

		@Override
		public void onFailure(Throwable e) {
			DialogUtils.dismissAll();
			ErrorHandler.handleError(CourseHomePageActivity.this, e);
		}
	};

	/**
	 * Applies the stored title to the stored index only after the server accepts the rename.
	 */
	ApiCallback editSectionCallback = new ApiCallback() {

		@Override
		public void onSuccess(Object obj) {
			DialogUtils.dismissAll();
			if (obj != null) {
				sections.get(editIndex).setTitle(editTitle);
				sectionAdapter.notifyDataSetChanged();
			}

		}

		@Override
		public void onFailure(Throwable e) {
			DialogUtils.dismissAll();
			ErrorHandler.handleError(CourseHomePageActivity.this, e);
		}
	};

	/**
	 * Public entry for renaming by list position; index must be valid in sections at call time.
	 */
	public void editSectionTitle(int index, String title) {
		DialogUtils.showMessageDialog(this, "", false, true);
		editTitle = title;
		editIndex = index;
		String mid = sections.get(index).getMid();
		MaterialApi.saveMaterial(courseId, mid, title, editSectionCallback);
	}

	ApiCallback saveCallback = new ApiCallback() {

		@Override
		public void onSuccess() {
			DialogUtils.dismissAll();
			onSaveFinished();
		}

		@Override
		public void onFailure(Throwable e) {
			DialogUtils.dismissAll();
			ErrorHandler.handleError(CourseHomePageActivity.this, e);
		}
	};

	/**
	 * Removes the entry at deleteIndex only after a successful delete, so the list matches the
	 * server. It then recomputes the status and broadcasts edit_section.
	 */
	ApiCallback deleteCallback = new ApiCallback() {
		@Override
		public void onSuccess() {
			DialogUtils.dismissAll();
			sections.remove(deleteIndex);
			sectionAdapter.setSections(sections);
			refreshCourseState();
			Intent intent = new Intent("com.garvirel.android.ke.edit_section");
			sendBroadcast(intent);
		};

		@Override
		public void onFailure(Throwable e) {
			DialogUtils.dismissAll();
			ErrorHandler.handleError(CourseHomePageActivity.this, e);
		}
	};

	/**
	 * Returns at the first unrecorded section and leaves the status unchanged. Only when no
	 * section is unrecorded, including an empty list, does it show the first text. For example,
	 * recorded and unrecorded keeps the text, while recorded and recorded changes it.
	 */
	private void refreshCourseState() {
		for (SectionInfo info : sections) {
			if (info.getState().equals("unrecorded")) {
				return;
			}
		}
		stateView.setText("课程未上架");
	}

	public void deleteSection(int index) {
		DialogUtils.showMessageDialog(this, "", false, true);
		deleteIndex = index;
		String mid = sections.get(deleteIndex).getMid();
		MaterialApi.deleteMaterial(mid, deleteCallback);
	}

	/**
	 * Builds a non-cancelable dialog around a fresh title field stored in sectionTitleEdit, so the
	 * caller's positive listener can read it. The caller supplies the starting title and that
	 * listener.
	 */
	public void showSectionDialog(String title,
			DialogInterface.OnClickListener listener) {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.dialog_edit_section_title, null);
		sectionTitleEdit = (EditText) view.findViewById(R.id.et_section_title);
		final TextView countView = (TextView) view.findViewById(R.id.tv_hasnum);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view).setNegativeButton(R.string.dialog_ignore, null);
		builder.setPositiveButton(R.string.dialog_sure, listener);
		builder.setCancelable(false);
		builder.show();
		// Attached before the setText below, so the seeded title already updates this dialog's
		// counter.
		sectionTitleEdit.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private CharSequence text;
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
				text = s;
				int num = maxTitleLength - s.length();
				refreshCountTip(num, countView);
				selectionStart = sectionTitleEdit.getSelectionStart();
				selectionEnd = sectionTitleEdit.getSelectionEnd();

				if (text.length() > maxTitleLength) {
					s.delete(selectionStart - 1, selectionEnd);
					sectionTitleEdit.setText(s);
					sectionTitleEdit.setSelection(maxTitleLength);
				}

			}
		});

		// Seeds the field and puts the cursor after it; title must be non-null because its length
		// is read.
		sectionTitleEdit.setText(title);
		sectionTitleEdit.setSelection(title.length());

	}

	/**
	 * true shows save and hides add, and false does the reverse. Only the true branch writes the
	 * field, and onSaveFinished clears it separately.
	 */
	public void setEditMode(boolean isSorting) {
		if (isSorting) {
			this.isSorting = isSorting;
			saveLayout.setVisibility(View.VISIBLE);
			addLayout.setVisibility(View.GONE);
		} else {
			addLayout.setVisibility(View.VISIBLE);
			saveLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Appends the current user's access token with "&", so url is expected to already carry a
	 * query string, then opens AudioPlayActivity; an empty or null url does nothing.
	 */
	public void playAudio(String url) {
		if (!TextUtils.isEmpty(url)) {
			String suffix = "&access_token=" + WFUserBean.getToken();
			url += suffix;
			Intent intent = new Intent();
			intent.setClass(this, AudioPlayActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.layout_change:
			showTitleEdit();
			break;
		case R.id.tv_edit_sure:
			submitCourseTitle();
			break;
		case R.id.layout_data_error:
			dataErrorLayout.setVisibility(View.GONE);
			loadSections();
			break;
		case R.id.layout_add:
			showAddDialog();
			break;
		case R.id.layout_save:
			saveSections();
			break;
		default:
			break;
		}

	}

	// reloads the sections once a recording has been saved
	private BroadcastReceiver saveRecordReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loadSections();
		}
	};

	/**
	 * Paired with unregisterReceiver in onDestroy; both use the same receiver instance.
	 */
	private void registerSaveReceiver() {
		IntentFilter filter = new IntentFilter("com.garvirel.android.ke.save_record");
		registerReceiver(saveRecordReceiver, filter);
	}

	/**
	 * Ignored in sort mode; otherwise position indexes sections directly, recorded sections play
	 * and every other state opens the recorder.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!isSorting) {
			SectionInfo info = sections.get(position);
			String state = info.getState();
			if (state.equals("recorded")) {
				playAudio(info.getUrl());
			} else
				openRecorder(info);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(saveRecordReceiver);
	}

}
