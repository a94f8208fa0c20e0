/*
 * Collects a new course title with a live remaining-character counter. It creates the course
 * through MaterialApi.saveCourse with an empty course id, and on success opens
 * CourseHomePageActivity for the returned id and broadcasts add_course. The next button sends a
 * request only for a non-empty title. Failures go to ErrorHandler and leave this screen open.
 */
package com.garvirel.android.ke.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.api.ApiCallback;
import com.garvirel.android.ke.service.MaterialApi;
import com.garvirel.android.ke.util.DialogUtils;
import com.garvirel.android.ke.util.ErrorHandler;
import com.garvirel.android.ke.util.ToastUtil;

public class CreatCourseActivity extends Activity implements View.OnClickListener {
	private Button nextButton;
	private EditText courseTitleEdit;
	private TextView countTip;
	/**
	 * Same 50-character limit as the course home page; the tip shows limit minus the current
	 * length.
	 */
	int maxTitleLength = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creat_course);
		nextButton = (Button) findViewById(R.id.btn_next);
		courseTitleEdit = (EditText) findViewById(R.id.et_course_title);
		countTip = (TextView) findViewById(R.id.tv_hasnum);
		View titlebarContainer = findViewById(R.id.titlebar_layout);
		TextView titleTextView = (TextView) titlebarContainer
				.findViewById(R.id.title_title);
		Button backButton = (Button) titlebarContainer.findViewById(R.id.btn_back);

		titleTextView.setText(R.string.title_creat_course);
		refreshCountTip(maxTitleLength, countTip);

		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		courseTitleEdit.addTextChangedListener(titleWatcher);

		// Repeats the earlier call; the field starts empty, so the tip still shows the full limit.
		refreshCountTip(maxTitleLength, countTip);

	}
	/**
	 * Refreshes the count after each change and trims input that goes past the limit.
	 */
	TextWatcher titleWatcher = new TextWatcher() {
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
			refreshCountTip(num, countTip);
			selectionStart = courseTitleEdit.getSelectionStart();
			selectionEnd = courseTitleEdit.getSelectionEnd();

			// over the limit: drop the character just typed
			if (text.length() > maxTitleLength) {
				// With 51 characters and the cursor at 51, range 50 to 51 is removed; the re-set
				// text fires the watcher again at length 50.
				s.delete(selectionStart - 1, selectionEnd);
				courseTitleEdit.setText(s);
				courseTitleEdit.setSelection(maxTitleLength);
			}
			
		}
	};

	/**
	 * Same call CourseHomePageActivity uses to rename, here with an empty course id; the callback
	 * treats the result string as the new cid.
	 */
	private void createCourse() {
		DialogUtils.showMessageDialog(this, "", false, true);
		MaterialApi.saveCourse("", courseTitleEdit.getText().toString(),
				createCourseCallback);
	}

	/**
	 * Opens the home page before broadcasting; openCourseHomepage finishes this activity, and the
	 * broadcast is still sent from it afterward.
	 */
	ApiCallback createCourseCallback = new ApiCallback() {
		@Override
		public void onSuccess(Object obj) {
			DialogUtils.dismissAll();
			if(obj != null){
				String cid = (String)obj;
				openCourseHomepage(cid);
				Intent intent = new Intent("com.garvirel.android.ke.add_course");
				sendBroadcast(intent);
			}
		}

		@Override
		public void onFailure(Throwable e) {
			DialogUtils.dismissAll();
			ErrorHandler.handleError(CreatCourseActivity.this, e);
		}
	};

	private void refreshCountTip(int num ,TextView tv) {
		String format = getResources().getString(R.string.edit_num_change_tip);
		tv.setText(String.format(format, num));
	}

	/**
	 * Passes the title still in the field, the new cid and state "unrecorded", which the home page
	 * treats like any non-disable state, then finishes so that back does not return here.
	 */
	private void openCourseHomepage(String cid) {
		Intent intent = new Intent();
		intent.setClass(this, CourseHomePageActivity.class);
		intent.putExtra("courseTitle", courseTitleEdit.getText().toString());
		intent.putExtra("cid", cid);
		intent.putExtra("state", "unrecorded");
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_next:
			if(!TextUtils.isEmpty(courseTitleEdit.getText().toString()))
				createCourse();
			else
				ToastUtil.showToast(this, "请输入课程标题");
			break;
		default:
			break;
		}

	}
}
