/*
 * Runs a speed-recording screen: GPS fixes arrive through the inner listener, which converts
 * metres per second to miles per hour, updates the current and maximum readouts and turns a needle
 * image to match. enableSpeed starts the chronometer and registers for fixes, and disableSpeed
 * stops both and returns the needle to its start, so each path that leaves the screen calls
 * disableSpeed first. The needle state lives in currentPosition and previousPosition, which each
 * animation reads and then advances. Stopping hands the maximum and the elapsed text to Save,
 * unless the maximum is still "0".
 */
package com.meltatro.topspeed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class Record extends MainActivity implements View.OnClickListener {

	private Button record;	
	private Button charts;
	private Button search;
	private Button history;
	private TextView currentSpeed;
	private TextView maxSpeed;
	private Chronometer mChronometer;
	private LocationManager mlocManager;
	private LocationListener mlocListener;	
	private ImageView imageNeedle;
	/**
	 * Needle angle for zero speed; setNeedle adds 2.5 degrees per mph to it, and disableSpeed
	 * returns the needle here.
	 */
	private static Integer startingPosition = 568;
	private Integer currentPosition = 0;
	/**
	 * Angle the last animation ended at; each new animation starts here so the needle turns on
	 * from where it stopped instead of jumping.
	 */
	private Integer previousPosition = 0;
	private AdView adView;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  
		setContentView(R.layout.record);
		
		//Banner Ad
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.theAd);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adRequest.addTestDevice("TEST_DEVICE_ID");
		adView.loadAd(adRequest);
		
		// The opening sweep rotates from 214 to the zero-speed angle of 568 over 2.5 seconds;
		// previousPosition is then set to 568 so the first setNeedle call starts from the resting
		// angle.
		currentPosition = startingPosition;
		previousPosition = 214;		
		
		mChronometer = (Chronometer) findViewById(R.id.theTimer);
		
		charts = (Button)findViewById(R.id.btnCharts);
    	charts.setOnClickListener( this );
    	
    	search = (Button)findViewById(R.id.btnSearch);
    	search.setOnClickListener( this );
    	
    	history = (Button)findViewById(R.id.btnHistory);
    	history.setOnClickListener( this );
    	
    	record = (Button)findViewById(R.id.btnRecord);
    	record.setOnClickListener( this );
    	
    	currentSpeed = (TextView) findViewById(R.id.txtCurrent);
    	maxSpeed = (TextView) findViewById(R.id.txtMax);
	    
	    imageNeedle=(ImageView)findViewById(R.id.imageNeedle);
    	
    	// The pivot sits at half the width and 87 percent of the height of the needle image, and
    	// setNeedle uses the same pivot so both animations turn about one point.
    	RotateAnimation rpmNeedleDeflection = new RotateAnimation(previousPosition,currentPosition,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.87f);
        // Set the duration
        rpmNeedleDeflection.setDuration(2500);
        // Keep the needle in its new position
        rpmNeedleDeflection.setFillAfter(true);
        // Start the animation
        imageNeedle.startAnimation(rpmNeedleDeflection);
        // Redraw the view
        imageNeedle.refreshDrawableState();        
	    previousPosition = currentPosition;
	    
	    // Recording begins as soon as the screen opens, before any button is pressed.
	    enableSpeed();
	    
	}
	
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // The dialog cannot be dismissed with the back key, so the user must pick one of the two
	    // buttons.
	    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
	            	   disableSpeed(); 
	            	   sort_type = "overall";
	            	   final Intent intent = new Intent(getBaseContext(), MainActivity.class);
	            	   startActivity(intent);
	                   dialog.cancel();           
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	@Override
	public void onBackPressed() 
	{
	   // Releases GPS updates and stops the timer before the activity closes, so no fixes keep
	   // arriving for a finished screen.
	   disableSpeed();
	   finish();
	}
	
	/**
	 * Starts the timer from zero. Only when GPS is on does it ask for every fix, with no minimum time or
	 * distance. With GPS off the user is offered the settings screen and no updates are requested.
	 */
	private void enableSpeed() {
				
		// Setting the base to now restarts the displayed time from zero on every start, so the
		// elapsed text sent to Save covers only the latest recording.
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();
							
		mlocListener = new MyLocationListener();
		
		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);			
		
		if ( !mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            buildAlertMessageNoGps();
        } else {
        		mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);												
        }
				
	}
	
	private void disableSpeed() {
		
		mChronometer.stop();
		
		// Already disabled when the manager has been released
		if (mlocManager != null) {
			mlocManager.removeUpdates(mlocListener);
			// Clearing the reference makes repeat calls skip removal, since several exits call
			// disableSpeed and some may follow one another.
			mlocManager = null;
		}
			
		// Animates the needle back to the 568 resting angle.
		setNeedle(0);
		
	}
	
	@SuppressWarnings("deprecation")
	private void setNeedle(Integer speed) {
		
		Integer addedValue = 0;
		// Speeds above 120 pin the needle at 120, so the largest angle is 568 + 300 = 868.
		if(speed >= 120) {
			speed = 120;
		}		
		// The cast truncates: 45 mph gives 112.5, stored as 112, so currentPosition becomes 680.
		addedValue = (int) (speed * 2.5);		
        currentPosition = startingPosition + addedValue;     
	        
        RotateAnimation rpmNeedleDeflection = new RotateAnimation(previousPosition,currentPosition,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.87f);
        // Set the duration
        rpmNeedleDeflection.setDuration(1000);
        // Keep the needle in its new position
        rpmNeedleDeflection.setFillAfter(true);
        // Start the animation
        imageNeedle.startAnimation(rpmNeedleDeflection);
        // Redraw the view
        imageNeedle.refreshDrawableState();        
	    previousPosition = currentPosition;
			
	}
	
	public class MyLocationListener implements LocationListener {

		@Override
        public void onLocationChanged(Location loc) {
			
			float altitude = (float) loc.getAltitude();
			// getSpeed is in metres per second and 2.2369 converts it to miles per hour, truncated
			// by the cast; 10 m/s gives 22 mph.
			int speed = (int) (loc.getSpeed() * 2.2369);
			
			// A fix at 1500 metres or higher and 200 mph or faster ends the recording and returns
			// to MainActivity without updating the readouts for that fix or passing anything to
			// Save.
			if(altitude >= 1500 && speed >= 200) {
				
				Toast.makeText(getApplicationContext(), "You are in a plane. Entry not saved.", Toast.LENGTH_SHORT).show();
			
				disableSpeed();
	        	sort_type = "overall";
				
				final Intent intent = new Intent(getBaseContext(), MainActivity.class);
				
				startActivity(intent);
				return;
				
			}
			
			currentSpeed.setText(String.valueOf(speed) + " MPH" );
												
			// The maximum is kept only as the text of maxSpeed, so that text must always hold a
			// plain integer; it is parsed back on every fix.
			Integer theMax = Integer.valueOf(maxSpeed.getText().toString());
			
			if ( speed >= theMax ) {
				maxSpeed.setText(String.valueOf(speed));
			}
			
			setNeedle(speed);
						
        }
		
		public void onProviderDisabled(String provider)
        {			
				
        }
		
		public void onProviderEnabled(String provider)
        {
			
        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        	
        }
        
    }
	
	@Override
	public void onClick( View v ) {
		
		// Each navigation button stops recording before leaving, so GPS updates do not continue
		// behind the next screen.
		if ( v.getId() == R.id.btnCharts ) {
			disableSpeed();
    		sort_type = "overall";
    		final Intent intent = new Intent(this, MainActivity.class);
        	startActivity(intent);
		}
		
		if ( v.getId() == R.id.btnSearch ) {
			disableSpeed();
			final Intent intent = new Intent(this, Search.class);
        	startActivity(intent);
		}
		
		if ( v.getId() == R.id.btnHistory ) {
			disableSpeed();
    		sort_type = "history";
			final Intent intent = new Intent(this, MainActivity.class);
        	startActivity(intent);
		}
		
		if ( v.getId() == R.id.btnRecord ) {
		
			// The button's label holds the recording state: "Stop" means a recording is running.
			if ( record.getText().equals("Stop") ) {
				disableSpeed();
				record.setText("Record");
				currentSpeed.setText("0 MPH");
				record.setCompoundDrawablesWithIntrinsicBounds( 0 , R.drawable.record , 0 , 0 );
				
				// A maximum of "0" means no fix reported 1 mph or more, so nothing is passed to
				// Save.
				if(maxSpeed.getText().toString().equals("0")) {
					
					Toast.makeText(getApplicationContext(), "You have not moved, speed not saved.", Toast.LENGTH_SHORT).show();
					
					sort_type = "overall";
					
					final Intent intent = new Intent(this, MainActivity.class);
					
					startActivity(intent);
					
				} else {
					
					final Intent intent = new Intent(this, Save.class);
				   	   
					intent.putExtra("speed", maxSpeed.getText().toString() );
				    // The chronometer text, as shown on screen, is passed as the elapsed time;
				    // Save sends it unchanged in the request URL.
				    intent.putExtra("elapsed", mChronometer.getText().toString() );
				   	
				   	startActivity(intent);
					
				}
				
			} else {
				
				// Starting again resets the timer but not the maximum readout, so the previous
				// maximum carries over into the new recording.
				enableSpeed();
				record.setText("Stop");
				record.setCompoundDrawablesWithIntrinsicBounds( 0 , R.drawable.stop , 0 , 0 );
				
			}
			
		}
				
	}
	
}
