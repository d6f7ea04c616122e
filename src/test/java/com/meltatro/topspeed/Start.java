package com.meltatro.topspeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the manifest's launcher activity under Robolectric, against the server
 * stand-in, and prints what its first screen shows. Run it with mvn test -Dtest=Start.
 */
public class Start extends WithServer {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity screen = open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		System.out.println("== " + screen.getTitle() + " (" + launch.getComponent().getShortClassName() + ") ==");
		if (screen.findViewById(R.id.txtWelcome).getVisibility() == View.VISIBLE) {
			System.out.println(text(screen, R.id.txtWelcome));
		}
		for (String row : rows(screen)) {
			System.out.println(row);
		}
	}
}
