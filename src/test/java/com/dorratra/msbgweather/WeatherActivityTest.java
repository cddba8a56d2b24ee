package com.dorratra.msbgweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	@Test
	public void offlineStartShowsBackgroundAndNoInternetDialog() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WeatherActivity activity = Robolectric.setupActivity(WeatherActivity.class);

		int background = shadowOf(activity.findViewById(R.id.MainLayout).getBackground()).getCreatedFromResId();
		assertTrue(activity.getResources().getResourceEntryName(background).matches("back(0[1-9]|1[0-9]|2[0-3])"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_internet_msg), shadowOf(dialog).getMessage());
		Button close = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.close), close.getText());
		close.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
