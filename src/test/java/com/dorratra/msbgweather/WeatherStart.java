package com.dorratra.msbgweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, as a device starts it, lets the download finish and
 * prints what the screen shows. Run only when asked: mvn -q test -Dtest=WeatherStart
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherStart {

	@Test
	public void start() throws InterruptedException {
		System.out.println(screen(startAndAwait()));
	}

	/**
	 * There are at most 200 checks 50 ms apart, about ten seconds, then it returns whatever shows.
	 */
	static Activity startAndAwait() throws InterruptedException {
		Activity activity = Robolectric.setupActivity(WeatherActivity.class);
		// The download's progress dialog closes when the download has finished.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			// This runs what the download posted to the main thread, including closing its dialog.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	/** The message of the dialog that is showing, else the values shown, a line each. */
	static String screen(Activity activity) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A showing alert, such as the error dialog, is returned instead of the values.
		if (dialog != null && dialog.isShowing())
			return shadowOf(dialog).getMessage().toString();
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] { R.id.tvDateValue, R.id.tvTempOutValue, R.id.tvWindValue, R.id.tvHumValue, R.id.tvRainValue })
			shown.append(((TextView) activity.findViewById(id)).getText()).append('\n');
		return shown.toString();
	}
}
