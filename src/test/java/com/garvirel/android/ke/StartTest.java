package com.garvirel.android.ke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvirel.android.ke.activity.LoginActivity;
import com.garvirel.android.ke.activity.MainActivity;
import com.garvirel.android.ke.bean.MyApp;
import com.wolf.http.util.WFHttpEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 1, and the README's start command: the launcher under Robolectric with the stand-in server.
 */
public class StartTest extends AppTestBase {

	@Test
	public void loggedOutStartShowsLogin() throws Exception {
		assertEquals(MyApp.class, RuntimeEnvironment.getApplication().getClass());
		assertEquals(RuntimeEnvironment.getApplication(), WFHttpEnvironment.getContext());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(true, main.isFinishing());

		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		System.out.println("Stand-in server: " + server.url());
		System.out.println("First screen: " + login.getClass().getSimpleName());
		printTexts(login.getWindow().getDecorView(), "  ");
	}

	private void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), indent);
			}
		}
	}
}
