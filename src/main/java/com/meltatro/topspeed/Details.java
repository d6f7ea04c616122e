/*
 * Shows one speed entry whose fields arrive as Intent extras from MainActivity's list click: date,
 * caption, elapsed time, speed, overall and per-mode rank, and a mode icon. It subclasses
 * MainActivity, so it shares the static sort_type and inherits the exit dialog shown on the back
 * key. It also repeats the bottom-bar actions in its own onClick.
 */
package com.meltatro.topspeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Details extends MainActivity {
	
	private TextView txtCaption;
	private Button btnBack;
	
	private TextView txtDate;
	private TextView txtSpeed;
	private TextView txtElapsed;
	
	private TextView txtRank;
	private TextView txtModeRank;
	
	private ImageView imgMode;
	
	private Button charts;
	private Button history;
	private Button search;
	private Button record;
	
	private String date;
	private String mode;
	private String caption;
	private String elapsed;
	private String mph;
	private String rank;
	private String modeRank;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This runs MainActivity's whole onCreate first: it inflates activity_main, wires those
		// buttons to this object's onClick, and starts a speed fetch if online. Only then does the
		// next line replace the content view.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.details);
		
		// Assumes launch from MainActivity's item click, which puts all seven string extras read
		// below.
		Bundle extras = getIntent().getExtras();

        date = extras.getString("date");
        mode = extras.getString("mode");
        caption = extras.getString("caption");
        elapsed = extras.getString("elapsed");
        mph = extras.getString("mph");
        rank = extras.getString("rank");
        modeRank = extras.getString("modeRank");
		
		btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        
        txtSpeed = (TextView) findViewById(R.id.txtSpeed);
        txtCaption = (TextView) findViewById(R.id.txtCaption);
        txtElapsed = (TextView) findViewById(R.id.txtElapsed);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtRank = (TextView) findViewById(R.id.txtRank);
        txtModeRank = (TextView) findViewById(R.id.txtModeRank);
        imgMode = (ImageView) findViewById(R.id.imgCurrentMode);
        
        txtDate.setText(date);
        txtCaption.setText(caption);
        txtElapsed.setText(elapsed);
        txtSpeed.setText(mph + " MPH");
        
        // These are the server-supplied ranks from the entry. They are not the list position shown
        // as the row number in MainActivity.
        txtRank.setText("#"+rank);
		txtModeRank.setText("#"+modeRank);
		
		// Mode must match one of these five strings exactly; any other value leaves the icon view
		// without a background.
		if(mode.equals("Run")){
			imgMode.setBackgroundResource(R.drawable.run);
		}
		if(mode.equals("Boat")){
			imgMode.setBackgroundResource(R.drawable.boat);
		}
		if(mode.equals("Motorcycle")){
			imgMode.setBackgroundResource(R.drawable.motorcycle);
		}
		if(mode.equals("Car")){
			imgMode.setBackgroundResource(R.drawable.car);
		}
		if(mode.equals("Bicycle")){
			imgMode.setBackgroundResource(R.drawable.bicycle);
		}
		
        charts = (Button) findViewById(R.id.btnCharts);
		charts.setOnClickListener(this);	
		
		history = (Button) findViewById(R.id.btnHistory);
		history.setOnClickListener(this);	
		
		search = (Button) findViewById(R.id.btnSearch);
		search.setOnClickListener(this);	
		
		record = (Button) findViewById(R.id.btnRecord);
		record.setOnClickListener(this);	
		
	}
	
	@Override
	public void onClick(View v) {
		
		// Back only finishes this screen. Charts and History set the static sort_type before
		// starting MainActivity, because its onCreate reads that value to choose which list to
		// fetch.
		if (v.getId() == R.id.btnBack) {
			finish();
		}	
		if (v.getId() == R.id.btnCharts) {
			sort_type = "overall";
	        Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		if (v.getId() == R.id.btnSearch) {
	        Intent intent = new Intent(this, Search.class);
			startActivity(intent);
		}
		if (v.getId() == R.id.btnHistory) {        
	        sort_type = "history";
	        Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		if (v.getId() == R.id.btnRecord) {
			Intent intent = new Intent(this, Record.class);
			startActivity(intent);
		}
		
	}
	
}
