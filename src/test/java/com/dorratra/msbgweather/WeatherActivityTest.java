package com.dorratra.msbgweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorratra.msbgweather.WeatherStart.screen;
import static com.dorratra.msbgweather.WeatherStart.startAndAwait;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	/**
	 * Temperature, wind, humidity and rain as screen prints them, each line ending in a newline;
	 * the rain line keeps its leading space.
	 */
	static final String VALUES = "48.6 F\n12.0 mph\n72 %RH\n 0.12 in\n";
	HttpServer station;
	/**
	 * Volatile because the server's handler thread reads it while the test thread may rewrite it
	 * between starts.
	 */
	volatile String reportTime;
	volatile String header = "ULTIMETER WEATHER REPORT";
	/**
	 * A count of zero lets await return at once; a test swaps in a count of one to hold the
	 * response until it calls countDown.
	 */
	CountDownLatch answer = new CountDownLatch(0);
	final AtomicInteger requests = new AtomicInteger();

	/** The stand-in station's sample report, stamped with the given time, on the address that stubs/hosts gives the app. */
	void serve(String time) throws IOException {
		reportTime = time;
		station = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		station.createContext("/WeatherReport/wtt/wtt.txt", exchange -> {
			requests.incrementAndGet();
			try {
				// Blocks only the server's request thread, so the activity stays in its
				// downloading state meanwhile.
				answer.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// The time and header are replaced on every request, so a reportTime changed between
			// starts reaches the next download, and an empty header leaves that line empty.
			byte[] report = Files.readString(Path.of("stubs/WeatherReport/wtt/wtt.txt"))
					.replace("12/25/21 02:30PM", reportTime).replace("ULTIMETER WEATHER REPORT", header).getBytes();
			exchange.sendResponseHeaders(200, report.length);
			exchange.getResponseBody().write(report);
			exchange.close();
		});
		station.start();
	}

	@After
	public void stopStation() {
		// station is still null when the first start of a test runs with no server; stop(0)
		// returns without waiting for open exchanges.
		if (station != null)
			station.stop(0);
	}

	static void assertRandomBackground(Activity activity) {
		int background = shadowOf(activity.findViewById(R.id.MainLayout).getBackground()).getCreatedFromResId();
		// Accepts only resource names back01 through back23.
		assertTrue(activity.getResources().getResourceEntryName(background).matches("back(0[1-9]|1[0-9]|2[0-3])"));
	}

	@Test
	public void offlineStartShowsBackgroundAndNoInternetDialog() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, NetworkInfo is null, which the app's connectivity check treats
		// as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WeatherActivity activity = Robolectric.setupActivity(WeatherActivity.class);

		assertRandomBackground(activity);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_internet_msg), shadowOf(dialog).getMessage());
		Button close = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.close), close.getText());
		close.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void downloadsParsesAndShowsTheReport() throws Exception {
		serve("12/25/21 02:30PM");
		Activity activity = startAndAwait();
		// 12/25/21 02:30PM is shown day first on 24 hours: 25/12/21 and 14:30.
		assertEquals("25/12/21\n14:30\n" + VALUES, screen(activity));
		assertRandomBackground(activity);
	}

	@Test
	public void reportWithoutItsHeaderLineShowsItsValues() throws Exception {
		header = "";
		serve("12/25/21 02:30PM");
		// Without the header line, the date and time lines come out empty while the values still
		// show.
		assertEquals("\n\n" + VALUES, screen(startAndAwait()));
	}

	@Test
	public void closingTheScreenDuringTheDownloadDropsItAndItsDialog() throws Exception {
		answer = new CountDownLatch(1);
		serve("12/25/21 02:30PM");
		ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
		// The activity is destroyed before the held response is released, so the response arrives
		// with no activity to receive it.
		controller.pause().stop().destroy();
		answer.countDown();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// Empty preferences show the late response was not stored.
		assertTrue(controller.get().getPreferences(Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void reportIsKeptFifteenMinutesFromItsTime() throws Exception {
		serve("12/25/21 02:30PM");
		startAndAwait();
		startAndAwait();
		// The sample time is long past, so each start downloads again: two requests.
		assertEquals(2, requests.get());

		Date now = new Date();
		reportTime = new SimpleDateFormat("MM/dd/yy hh:mma", Locale.US).format(now);
		startAndAwait();
		Activity stored = startAndAwait();
		// A report stamped now is stored, so the fourth start reads it without a request and the
		// count stays at three.
		assertEquals(3, requests.get());
		assertEquals(new SimpleDateFormat("dd/MM/yy\nHH:mm", Locale.US).format(now) + "\n" + VALUES, screen(stored));
	}

	@Test
	public void unreachableStationOrMissingReportShowsExceptionDialog() throws Exception {
		String failed = RuntimeEnvironment.getApplication().getString(R.string.exception_msg);
		assertEquals(failed, screen(startAndAwait()));
		(station = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0)).start();
		// An HttpServer with no context answers 404 for the report path, giving the same exception
		// message as no server at all.
		assertEquals(failed, screen(startAndAwait()));
	}
}
