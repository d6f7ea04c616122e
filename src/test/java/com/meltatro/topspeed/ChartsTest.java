package com.meltatro.topspeed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChartsTest extends WithServer {

	/**
	 * Opens with an empty intent, so which chart appears depends only on the static sort_type,
	 * which WithServer resets to overall before each test.
	 */
	private static MainActivity chart() {
		return open(MainActivity.class, new Intent());
	}

	@Test
	public void chartsAtStartListFastestFirst() {
		save("12", R.id.radioRun, "Jog");
		save("40", R.id.radioCar, "Drive");
		MainActivity chart = chart();
		// Rows come in speed order, not save order: the 40 MPH entry was saved second but ranks
		// #1.
		assertEquals(asList("40 MPH Drive #1", "12 MPH Jog #2"), rows(chart));
		ListView list = chart.findViewById(R.id.listView);
		View first = list.getAdapter().getView(0, null, list);
		// The row's image follows the entry's mode, so the Car radio choice gives the car
		// drawable.
		assertEquals(R.drawable.car, shadowOf(first.findViewById(R.id.imgMode).getBackground()).getCreatedFromResId());
		// After the rows have loaded, a fling scroll must leave the progress bar hidden and the
		// welcome text gone.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		assertEquals(View.INVISIBLE, chart.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.GONE, chart.findViewById(R.id.txtWelcome).getVisibility());
	}

	@Test
	public void noRowsOrFailedRequestShowNoHistoryFound() {
		assertEquals("No History Found...", text(chart(), R.id.txtWelcome));
		// With the server stopped the request fails, and the screen must show the same text as for
		// an empty result, with the progress bar hidden.
		server.stop();
		MainActivity chart = chart();
		assertEquals("No History Found...", text(chart, R.id.txtWelcome));
		assertEquals(View.INVISIBLE, chart.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void offlineShowsConnectionToastAndSendsNothing() {
		save("40", R.id.radioCar, "Drive");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device count as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity chart = chart();
		assertEquals("There is a problem with your connection.", ShadowToast.getTextOfLatestToast());
		// The list stays empty despite the saved entry, and the progress bar is left showing.
		assertEquals(0, rows(chart).size());
		assertEquals(View.VISIBLE, chart.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void historyListsOnlyKeptIdsWithoutRank() throws Exception {
		save("40", R.id.radioCar, "Drive");
		save("12", R.id.radioRun, "Jog");
		save("30", R.id.radioBoat, "Sail");
		// After three saves, ids 1 and 3 are Drive and Sail, so history must list just those two.
		new AppPrefs(RuntimeEnvironment.getApplication()).setSpeeds("1,3");
		MainActivity start = chart();
		start.findViewById(R.id.btnHistory).performClick();
		Activity history = follow(start);
		// Sail is listed first although Drive is faster. The #n labels here count list position,
		// not the overall rank, and they are hidden.
		assertEquals(asList("30 MPH Sail #1", "40 MPH Drive #2"), rows(history));
		ListView list = history.findViewById(R.id.listView);
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.txtRank).getVisibility());
		TextView tab = history.findViewById(R.id.btnHistory);
		// The active tab is marked by bold text and its own icon, while the charts tab shows its
		// other icon.
		assertEquals(Typeface.BOLD, tab.getTypeface().getStyle());
		assertEquals(R.drawable.my, shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());
		TextView charts = history.findViewById(R.id.btnCharts);
		assertEquals(R.drawable.chart2, shadowOf(charts.getCompoundDrawables()[1]).getCreatedFromResId());

		// sort_type is still history from the tab tap, so this reopens history; with no kept ids
		// it must report none.
		new AppPrefs(RuntimeEnvironment.getApplication()).setSpeeds("");
		assertEquals("No History Found...", text(chart(), R.id.txtWelcome));
	}

	@Test
	public void searchChoicesOpenTheirCharts() throws Exception {
		save("40", R.id.radioCar, "Drive");
		save("12", R.id.radioRun, "Jog");
		// A second Car entry gives the Car chart two rows to order by speed.
		save("30", R.id.radioCar, "Commute");
		int[] buttons = { R.id.btnOverall, R.id.btnBoat, R.id.btnCar, R.id.btnMotorcycle, R.id.btnRun, R.id.btnBicycle };
		String[] sorts = { "overall", "Boat", "Car", "Motorcycle", "Run", "Bicycle" };
		Search search = open(Search.class, new Intent());
		for (int i = 0; i < buttons.length; i++) {
			search.findViewById(buttons[i]).performClick();
			assertEquals(sorts[i], MainActivity.sort_type);
			// peek leaves the intent queued so follow can still open it for Car. The get at the
			// loop's end removes it, so the next click's intent is the one checked.
			Intent next = shadowOf(search).peekNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			if (buttons[i] == R.id.btnCar) {
				assertEquals(asList("40 MPH Drive #1", "30 MPH Commute #2"), rows(follow(search)));
			}
			shadowOf(search).getNextStartedActivity();
		}
	}

	@Test
	public void tappingARowOpensItsDetails() throws Exception {
		save("12", R.id.radioRun, "Jog");
		save("40", R.id.radioCar, "Drive");
		save("30", R.id.radioCar, "Commute");
		MainActivity chart = chart();
		ListView list = chart.findViewById(R.id.listView);
		// In speed order the rows are Drive 40, Commute 30, Jog 12, so position 1 is Commute.
		shadowOf(list).performItemClick(1);
		Activity details = follow(chart);
		assertEquals(Details.class, details.getClass());
		assertEquals("30 MPH", text(details, R.id.txtSpeed));
		assertEquals("Commute", text(details, R.id.txtCaption));
		// saveScreen gives every Save the elapsed time 00:42.
		assertEquals("00:42", text(details, R.id.txtElapsed));
		// Commute is second overall and also second among the two Car entries.
		assertEquals("#2", text(details, R.id.txtRank));
		assertEquals("#2", text(details, R.id.txtModeRank));
		assertTrue(text(details, R.id.txtDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(R.drawable.car, shadowOf(details.findViewById(R.id.imgCurrentMode).getBackground()).getCreatedFromResId());
		details.findViewById(R.id.btnBack).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void tabsGoWhereTheirNamesSay() throws Exception {
		// One intent opens every screen; it carries the extras the Details screen is given, with
		// dummy values.
		Intent toDetails = new Intent().putExtra("date", "d").putExtra("mode", "Car").putExtra("caption", "c")
				.putExtra("elapsed", "e").putExtra("mph", "1").putExtra("rank", "1").putExtra("modeRank", "1");
		int[] tabs = { R.id.btnCharts, R.id.btnSearch, R.id.btnHistory, R.id.btnRecord };
		Class<?>[] targets = { MainActivity.class, Search.class, MainActivity.class, Record.class };
		// These are the sort_type values expected after each tab; only the charts and history taps
		// are checked.
		String[] sorts = { "overall", "history", "history", "history" };
		for (Class<? extends Activity> screen : asList(MainActivity.class, Details.class, Search.class, Record.class)) {
			// On Record, btnRecord is the screen's own start/stop button, so only the first three
			// tabs are tried there.
			for (int i = 0; i < (screen == Record.class ? 3 : tabs.length); i++) {
				// Starting from a mode name shows whether a tab really changed sort_type.
				MainActivity.sort_type = "Boat";
				Activity from = open(screen, toDetails);
				from.findViewById(tabs[i]).performClick();
				assertEquals(screen + " " + i, targets[i].getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
				if (i != 1 && i != 3) {
					assertEquals(sorts[i], MainActivity.sort_type);
				}
			}
		}
	}

	@Test
	public void backAsksBeforeExit() {
		MainActivity chart = chart();
		chart.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Exit Top Speed?", shadowOf(dialog).getTitle().toString());
		// The negative choice keeps the app open, so nothing is started.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(shadowOf(chart).getNextStartedActivity());
		chart.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the positive choice posted before the started intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent home = shadowOf(chart).getNextStartedActivity();
		// Exiting means launching the home screen.
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}
}
