/*
 * Shows the user's course list in a pull-to-refresh list that loads PAGE_SIZE courses at a time
 * from MaterialApi. Every request goes through loadCourses, which numbers it so that only the
 * latest reply reaches courseCallback. The refreshing flag tells onCoursesLoaded to replace the
 * list rather than append to it. Pull to refresh, load more at the bottom and four course
 * broadcasts all request pages, and a short page marks the end. Item clicks open either the audio
 * player or the course home page, and onResume sends users who are not logged in to the login
 * screen.
 */
package com.garvirel.android.ke.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.adapter.CourseListAdapter;
import com.garvirel.android.ke.service.MaterialApi;
import com.garvirel.android.ke.api.ApiCallback;
import com.garvirel.android.ke.api.ApiClient;
import com.garvirel.android.ke.bean.CourseInfo;
import com.garvirel.android.ke.bean.WFUserBean;
import com.garvirel.android.ke.util.ClickThrottle;
import com.garvirel.android.ke.util.CurrentTimeUtils;
import com.garvirel.android.ke.util.DialogUtils;
import com.garvirel.android.ke.util.ErrorHandler;
import com.garvirel.android.ke.util.ToastUtil;
import com.garvirel.android.ke.xlistview.XListView;

import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, XListView.XListViewListener {

	/**
	 * Courses per request; a reply shorter than this means there are no more pages.
	 */
	private static int PAGE_SIZE = 10;
	private Button msgButton;
	private Button settingButton;
	private Button addButton;
	private RelativeLayout noDataLayout;
	private XListView courseListView;
	// 是否正在刷新
	private boolean refreshing;
	/**
	 * Whether load more is allowed; recomputed on each reply and cleared on failure.
	 */
	private boolean hasMore;
	protected ArrayList<CourseInfo> courseList = new ArrayList<CourseInfo>();
	/**
	 * Set while a load-more request is pending, so onLoadMore does not start another.
	 */
	protected boolean loading;

	private CourseListAdapter courseAdapter;

	/**
	 * 课程变化广播接收器
	 */
	private BroadcastReceiver courseChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the four registered actions reloads the list from offset 0 and replaces it.
			refreshing = true;
			loadCourses(0);
		}

	};
	
	// Number of the latest load. Each load supersedes the pending ones, whose replies are dropped.
	private int loadCount;

	private void loadCourses(int offset) {
		// Example: a pull refresh takes number 1 and a broadcast then takes 2; when reply 1
		// arrives, 1 no longer equals loadCount, so it is dropped.
		final int load = ++loadCount;
		MaterialApi.listCourses(offset, PAGE_SIZE, new ApiCallback() {
			@Override
			public void onSuccess(Object data, boolean end) {
				if (load == loadCount) {
					courseCallback.onSuccess(data, end);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				if (load == loadCount) {
					courseCallback.onFailure(error);
				}
			}
		});
	}

	/**
	 * 课程列表数据响应回调
	 */
	ApiCallback courseCallback = new ApiCallback() {

		@Override
		public void onSuccess(Object data, boolean end) {

			DialogUtils.dismissAll();
			// A null reply only closes the dialog; the list and flags stay as they were.
			if (data != null) {
				@SuppressWarnings("unchecked")
				ArrayList<CourseInfo> listData = (ArrayList<CourseInfo>) data;
				onCoursesLoaded(listData, end);
			}
		}

		@Override
		public void onFailure(Throwable error) {
			refreshing = false;
			loading = false;
			courseListView.stopRefresh();
			courseListView.stopLoadMore();
			DialogUtils.dismissAll();
			if (courseList.size() == 0) {
				noDataLayout.setVisibility(View.VISIBLE);
			} else {
				noDataLayout.setVisibility(View.GONE);
			}
			// After a failure, load more stays off until a later successful reply turns it back
			// on.
			hasMore = false;
			courseListView.setPullLoadEnable(hasMore);
			ErrorHandler.handleError(MainActivity.this, error);
		}
	};

	protected void onCoursesLoaded(ArrayList<CourseInfo> listData, boolean end) {
		// A refresh empties the list before the new first page is appended.
		if (refreshing) {
			courseList.clear();
			refreshing = false;
			courseListView.setRefreshTime(CurrentTimeUtils.now());
		}
		loading = false;
		courseList.addAll(listData);
		courseListView.stopLoadMore();
		courseListView.stopRefresh();
		// A full page of 10 allows another load; 7 items mark the end.
		if (listData.size() < PAGE_SIZE) {
			hasMore = false;
		} else {
			hasMore = true;
		}
		courseListView.setPullLoadEnable(hasMore);
		// An empty result swaps the list for the no-data layout.
		if (courseList.size() == 0) {
			noDataLayout.setVisibility(View.VISIBLE);
			courseListView.setVisibility(View.GONE);
		} else {
			noDataLayout.setVisibility(View.GONE);
			courseListView.setVisibility(View.VISIBLE);
		}
		courseAdapter.setCourses(courseList);
	}

	/**
	 * 打开课程主页
	 * 
	 * @param info
	 */
	private void openCourseHome(CourseInfo info) {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, CourseHomePageActivity.class);
		intent.putExtra("courseTitle", info.getTitle());
		intent.putExtra("cid", info.getCid());
		intent.putExtra("state", info.getState());
		startActivity(intent);
	}

	/**
	 * 监听课程变化广播
	 */
	private void registerCourseReceivers() {
		// One receiver is registered for each action; the single unregisterReceiver call in
		// onDestroy removes it for all of them.
		IntentFilter addFilter = new IntentFilter("com.garvirel.android.ke.add_course");
		registerReceiver(courseChangeReceiver, addFilter);

		IntentFilter editFilter = new IntentFilter("com.garvirel.android.ke.edit_course");
		registerReceiver(courseChangeReceiver, editFilter);

		IntentFilter saveRecordFilter = new IntentFilter(
				"com.garvirel.android.ke.save_record");
		registerReceiver(courseChangeReceiver, saveRecordFilter);

		IntentFilter editSectionFilter = new IntentFilter(
				"com.garvirel.android.ke.edit_section");
		registerReceiver(courseChangeReceiver, editSectionFilter);

	}

	private void openSetting() {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, SettingActivity.class);
		startActivity(intent);
	}

	private void openCreateCourse() {
		Intent intent = new Intent();
		intent.setClass(this, CreatCourseActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: the hint always shows, and the activity finishes only when
		// ClickThrottle.isFastClick reports true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ToastUtil.showToast(this, "再按一次退出");
			if (ClickThrottle.isFastClick()) {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRefresh() {
		// Pulling again while a refresh is pending cancels it instead of starting a second request:
		// the indicators stop, the flags clear and the pending replies are dropped.
		if (refreshing) {
			refreshing = false;
			loading = false;
			loadCount++;
			courseListView.stopRefresh();
			courseListView.stopLoadMore();
		} else {
			refreshing = true;
			loadCourses(0);
		}
	}

	@Override
	public void onLoadMore() {
		// The offset is the number of courses already held, so with 20 loaded the request starts
		// at 20. Nothing starts during a refresh or another load-more.
		if (hasMore && !refreshing && !loading) {
			loading = true;
			loadCourses(courseList.size());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			openCreateCourse();
			break;
		case R.id.btn_setting:
			openSetting();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		msgButton = (Button) findViewById(R.id.btn_msg);
		settingButton = (Button) findViewById(R.id.btn_setting);
		addButton = (Button) findViewById(R.id.btn_add);
		courseListView = (XListView) findViewById(R.id.lv_course);
		noDataLayout = (RelativeLayout) findViewById(R.id.layout_nodata);
		courseListView.setOnItemClickListener(this);
		courseListView.setPullRefreshEnable(true);
		courseListView.setPullLoadEnable(true);
		courseListView.setXListViewListener(this);
		courseListView.setDividerHeight(0);
		ApiClient.refreshUser(null);
		// Marks the first load as a refresh, so its reply replaces the empty list and sets the
		// refresh time.
		refreshing = true;
		DialogUtils.showMessageDialog(MainActivity.this, "",
				false, true);
		loadCourses(0);
		courseListView.setOnItemClickListener(this);
		msgButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		courseAdapter = new CourseListAdapter(this, courseList);
		courseListView.setAdapter(courseAdapter);
		registerCourseReceivers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(courseChangeReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// courseList is indexed at position - 1, so list view position 1 is the first course.
		CourseInfo info = courseList.get(position - 1);
		// Courses in state enable open the player; all others open the course home page.
		if (info.getState().equals("enable")) {
			openAudioPlay(info.getUrl());
		} else {
			openCourseHome(info);
		}
	}

	public void openAudioPlay(String playurl) {
		if (TextUtils.isEmpty(playurl))
			return;
		// The user token is appended as an access_token query parameter.
		playurl = playurl + "?access_token=" + WFUserBean.getToken();
		Intent intent = new Intent();
		intent.setClass(this, AudioPlayActivity.class);
		intent.putExtra("url", playurl);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When not logged in, opens the login screen and closes this one.
		if(!WFUserBean.isLogin()){
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
