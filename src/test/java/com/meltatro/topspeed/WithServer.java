package com.meltatro.topspeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meltatro.topspeed.stub.TopSpeedServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs each test against the server stand-in at topspeed.url, the app's requests done in turn. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {

	protected TopSpeedServer server;

	@Before
	public void startServer() throws Exception {
		server = TopSpeedServer.start(MainActivity.mainURL);
		// AsyncTasks run on the calling thread, so a network task has finished by the time a click
		// or a screen's setup returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// sort_type is static and would carry over between tests, so every test begins on the
		// overall chart.
		MainActivity.sort_type = "overall";
	}

	@After
	public void stopServer() {
		// This frees the port for the next test's server.
		server.stop();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through creation to a resumed, visible state, and idling then
		// runs the work it posted.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Opens the screen that the given one started last, as the system would. */
	static Activity follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The started intent is consumed and reused as is, so its extras reach the new screen; if
		// nothing was started, the null intent throws.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	static Save saveScreen(String speed) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Save.class);
		// Every Save screen gets the elapsed time 00:42, which the details test expects.
		return open(Save.class, intent.putExtra("speed", speed).putExtra("elapsed", "00:42"));
	}

	static Save save(String speed, int mode, String caption) {
		return pick(saveScreen(speed), mode, caption);
	}

	/** Picks a mode, captions it and taps Save, as the user would. */
	static <T extends Activity> T pick(T save, int mode, String caption) {
		((RadioButton) save.findViewById(mode)).setChecked(true);
		((EditText) save.findViewById(R.id.editCaption)).setText(caption);
		save.findViewById(R.id.btnSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return save;
	}

	/** Each list row as "<MPH> <caption> <rank>", through the screen's own adapter. */
	static List<String> rows(Activity chart) {
		ListView list = chart.findViewById(R.id.listView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The text is read whether or not the view is visible, so hidden rank labels still
			// appear in the rows.
			rows.add(text(row, R.id.txtMPH) + " " + text(row, R.id.txtCaption) + " " + text(row, R.id.txtRank));
		}
		return rows;
	}

	static String text(Activity screen, int id) {
		// Searching from the decor view finds ids anywhere in the window.
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
