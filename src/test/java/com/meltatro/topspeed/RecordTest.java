/*
 * Drives the Record screen with GPS fixes simulated through Robolectric's location manager. The
 * tests check the displayed speed and maximum, the intent passed to Save, the timer, the
 * no-movement and plane rules, the GPS-disabled dialog and the back key. Record is always reached
 * by tapping the chart screen's record tab, so it opens the way a user would get there.
 */
package com.meltatro.topspeed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

public class RecordTest extends WithServer {

	/**
	 * This shadow of the app's location manager lets tests feed fixes and count registered
	 * listeners.
	 */
	private static ShadowLocationManager gps() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	private static void fix(float metresPerSecond, double altitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setSpeed(metresPerSecond);
		location.setAltitude(altitude);
		gps().simulateLocation(location);
		// Idling delivers the fix to the listener before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Record record() throws Exception {
		MainActivity chart = open(MainActivity.class, new Intent());
		chart.findViewById(R.id.btnRecord).performClick();
		return (Record) follow(chart);
	}

	@Test
	public void recordedDriveIsSavedAndCharted() throws Exception {
		Record record = record();
		assertTrue(((LinearLayout) record.findViewById(R.id.theAd)).getChildAt(0) instanceof AdView);
		// Opening Record registers exactly one GPS listener.
		assertEquals(1, gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		fix(10, 0);
		// 10 m/s is about 22.4 MPH and shows as 22 MPH.
		assertEquals("22 MPH", text(record, R.id.txtCurrent));
		fix(20, 0);
		fix(5, 0);
		// 20 m/s is 44.7 MPH, yet the maximum shows 44, so speeds are cut to whole MPH rather than
		// rounded. The maximum keeps that peak after the speed drops to 5 m/s (11 MPH).
		assertEquals("11 MPH", text(record, R.id.txtCurrent));
		assertEquals("44", text(record, R.id.txtMax));
		// A tap while recording stops it and hands the maximum and the timer's text to Save.
		record.findViewById(R.id.btnRecord).performClick();
		Intent toSave = shadowOf(record).peekNextStartedActivity();
		assertEquals("44", toSave.getStringExtra("speed"));
		assertEquals(text(record, R.id.theTimer), toSave.getStringExtra("elapsed"));

		// follow opens Save, pick saves it as Car captioned Motorway, and follow again opens the
		// chart that Save starts.
		Activity chart = follow(pick(follow(record), R.id.radioCar, "Motorway"));
		assertEquals(asList("44 MPH Motorway #1"), rows(chart));
		chart.findViewById(R.id.btnHistory).performClick();
		assertEquals(asList("44 MPH Motorway #1"), rows(follow(chart)));
		MainActivity.sort_type = "Car";
		assertEquals(asList("44 MPH Motorway #1"), rows(open(MainActivity.class, new Intent())));
	}

	@Test
	public void timerStopsAtStopAndRestartsFromZero() throws Exception {
		Record record = record();
		// The window manager shows the window, which Robolectric leaves hidden, so the timer ticks.
		ReflectionHelpers.callInstanceMethod(record.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
		fix(10, 0);
		record.findViewById(R.id.btnRecord).performClick();
		// This drops the Save intent so later checks read only newer intents.
		shadowOf(record).getNextStartedActivity();
		String stopped = text(record, R.id.theTimer);
		// A minute later the stopped timer must still show the same text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(stopped, text(record, R.id.theTimer));
		record.findViewById(R.id.btnRecord).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		record.findViewById(R.id.btnRecord).performClick();
		// A restart followed by 5.5 s of running gives 00:05, so the timer restarts from zero and
		// counts whole seconds.
		assertEquals("00:05", shadowOf(record).getNextStartedActivity().getStringExtra("elapsed"));
	}

	@Test
	public void stopWithoutMovingOrAPlaneFixSavesNothing() throws Exception {
		Record still = record();
		// With no fix at all, stopping must report no movement and go back to the chart.
		still.findViewById(R.id.btnRecord).performClick();
		assertEquals("You have not moved, speed not saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(still).getNextStartedActivity().getComponent().getClassName());

		Record flying = record();
		// A fix of 90 m/s at 1500 m altitude is taken as a plane: the app warns, returns to the
		// chart and drops its GPS listener.
		fix(90, 1500);
		assertEquals("You are in a plane. Entry not saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(flying).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void gpsOffAsksToEnableIt() throws Exception {
		// GPS is disabled before Record opens, so its check on opening finds it off.
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Record record = record();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Your GPS seems to be disabled, do you want to enable it?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(record).getNextStartedActivity().getAction());
		// The same dialog is reused: No returns to the chart instead of opening settings.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(record).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backStopsUpdatesAndFinishes() throws Exception {
		Record record = record();
		record.onBackPressed();
		assertTrue(record.isFinishing());
		assertEquals(0, gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}
}
