package com.meltatro.topspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.RadioButton;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SaveTest extends WithServer {

	/**
	 * This reads the comma-separated ids the app kept, which is an empty string when none were
	 * kept.
	 */
	private static String kept() {
		return new AppPrefs(RuntimeEnvironment.getApplication()).getSpeeds();
	}

	@Test
	public void savingAppendsTheIdAndOpensCharts() {
		Save first = save("22", R.id.radioCar, "Commute");
		assertEquals("1", kept());
		assertEquals("Top Speed of 22 MPH saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		save("9", R.id.radioRun, "Jog");
		// Each new id is appended after a comma, so the second save gives 1,2.
		assertEquals("1,2", kept());
	}

	@Test
	public void runAndBicycleAreDisabledAboveTheirSpeeds() {
		// Running is allowed at 26 but not 27, and cycling at 27 but not 80, so each limit falls
		// between those pairs.
		Save slow = saveScreen("26");
		assertTrue(slow.findViewById(R.id.radioRun).isEnabled());
		assertTrue(slow.findViewById(R.id.radioBicycle).isEnabled());
		Save fast = saveScreen("27");
		assertFalse(fast.findViewById(R.id.radioRun).isEnabled());
		assertTrue(fast.findViewById(R.id.radioBicycle).isEnabled());
		assertFalse(saveScreen("80").findViewById(R.id.radioBicycle).isEnabled());
	}

	@Test
	public void noModeOrNoConnectionSendsNothing() {
		Save save = saveScreen("22");
		save.findViewById(R.id.btnSave).performClick();
		assertEquals("Please select a mode", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		((RadioButton) save.findViewById(R.id.radioBoat)).setChecked(true);
		save.findViewById(R.id.btnSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("There is a problem with your connection.", ShadowToast.getTextOfLatestToast());
		// Nothing is kept, and Save stays enabled so the user can retry.
		assertEquals("", kept());
		assertTrue(save.findViewById(R.id.btnSave).isEnabled());
	}

	@Test
	public void failedPostLetsTheUserTryAgain() throws Exception {
		// With the server stopped, the post fails outright.
		server.stop();
		Save save = save("22", R.id.radioCar, "Commute");
		assertTrue(save.findViewById(R.id.btnSave).isEnabled());
		assertTrue(save.findViewById(R.id.btnCancel).isEnabled());
		assertEquals("", kept());
		// The replies tried are a JSON error object and plain text; neither may be taken as a
		// saved entry.
		for (String reply : new String[] { "{\"error\":\"busy\"}", "Server busy" }) {
			HttpServer other = answering(reply);
			try {
				save = save("22", R.id.radioCar, "Commute");
			} finally {
				other.stop(0);
			}
			assertTrue(reply, save.findViewById(R.id.btnSave).isEnabled());
			assertTrue(reply, save.findViewById(R.id.btnCancel).isEnabled());
			assertEquals("", kept());
		}
	}

	/** A server in the stand-in's place that answers every request with the given reply. */
	private static HttpServer answering(String reply) throws Exception {
		URI uri = URI.create(MainActivity.mainURL);
		HttpServer http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		http.createContext("/", exchange -> {
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			// Every path gets status 200 with the exact byte length.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
		return http;
	}

	@Test
	public void cancelOpensTheOverallChart() {
		// Cancel must reset sort_type to overall even when it starts from history.
		MainActivity.sort_type = "history";
		Save save = saveScreen("22");
		save.findViewById(R.id.btnCancel).performClick();
		assertEquals("overall", MainActivity.sort_type);
		assertEquals(MainActivity.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());
	}
}
