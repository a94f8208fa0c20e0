/*
 * Shows the settings screen with the stored user's nickname and avatar, and lets the user go back
 * or log out. onCreate binds the views and registers this activity as the click listener for both
 * buttons. onClick routes by view id, and logging out clears the stored user through WFUserBean
 * before closing.
 */
package com.garvirel.android.ke.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.bean.WFUserBean;
import com.garvirel.android.ke.util.ImageDisplayer;
import com.garvirel.android.ke.view.RoundedImageView;

public class SettingActivity extends Activity implements
		android.view.View.OnClickListener {

	private Button exitButton;
	private TextView nicknameView;
	private RoundedImageView avatarView;
	private ImageDisplayer imageDisplayer;

	
	/**
	 * 退出登录，清除用户信息
	 */
	private void logout() {
		
		//调用用户管理器的类中方法，清除用户信息
		WFUserBean.clearUserInfo();
		//关闭当前Activity
		finish();
		
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener, so the view id picks the action: back only closes the
		// screen, while exit also wipes the stored user first.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_exit:
			logout();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		exitButton = (Button) findViewById(R.id.btn_exit);
		nicknameView = (TextView) findViewById(R.id.tv_user_name);
		avatarView = (RoundedImageView) findViewById(R.id.img_user_photo);

		// The title text and back button sit inside the title bar layout, so they are looked up
		// under that view rather than the activity root.
		View v = findViewById(R.id.titlebar_layout);

		TextView titleView = (TextView) v.findViewById(R.id.title_title);
		Button backButton = (Button) v.findViewById(R.id.btn_back);

		titleView.setText(R.string.title_setting);
		exitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		imageDisplayer = new ImageDisplayer(this);

		// getUser rebuilds the user from stored preferences on each call; this screen keeps no
		// copy of its own.
		WFUserBean user = WFUserBean.getUser();

		nicknameView.setText(user.getNickname());

		imageDisplayer.displayImage(user.getAvatar(), avatarView, null, false,
				true);

	}

}
