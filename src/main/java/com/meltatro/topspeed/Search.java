/*
 * Adds a screen of mode choices on top of the chart screen's behaviour. onCreate swaps in the
 * search layout after the parent's setup and sends every button's taps to onClick. A mode button
 * sets the shared static sort_type to that mode's name and opens MainActivity, which charts by it.
 * Any other button falls through to the parent's handler.
 */
package com.meltatro.topspeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Search extends MainActivity {
	
	private Button charts;
	private Button history;
	private Button search;
	private Button record;
	
	private Button btnOverall;
	private Button btnBoat;
	private Button btnCar;
	private Button btnMotorcycle;
	private Button btnRun;
	private Button btnBicycle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This comes after super.onCreate, so this layout is the one shown and the button lookups
		// below search it.
		setContentView(R.layout.search);
		
		btnOverall = (Button) findViewById(R.id.btnOverall);
		btnOverall.setOnClickListener(this);
		
		btnBoat = (Button) findViewById(R.id.btnBoat);
		btnBoat.setOnClickListener(this);
		
		btnCar = (Button) findViewById(R.id.btnCar);
		btnCar.setOnClickListener(this);
		
		btnMotorcycle = (Button) findViewById(R.id.btnMotorcycle);
		btnMotorcycle.setOnClickListener(this);
		
		btnRun = (Button) findViewById(R.id.btnRun);
		btnRun.setOnClickListener(this);
		
		btnBicycle = (Button) findViewById(R.id.btnBicycle);
		btnBicycle.setOnClickListener(this);
		
		// The tab buttons also go to this class's onClick, whose final branch hands them to the
		// parent.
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
		
		// The mode names must match the ones Save posts, since the server sorts by them.
		if (v.getId() == R.id.btnOverall) {
			sort_type = "overall";
		} else if (v.getId() == R.id.btnBoat) {
			sort_type = "Boat";
		} else if (v.getId() == R.id.btnCar) {
			sort_type = "Car";
		} else if (v.getId() == R.id.btnMotorcycle) {
			sort_type = "Motorcycle";
		} else if (v.getId() == R.id.btnRun) {
			sort_type = "Run";
		} else if (v.getId() == R.id.btnBicycle) {
			sort_type = "Bicycle";
		} else {
			// The tab buttons go where they do on the chart screen.
			super.onClick(v);
			// Returning here keeps the MainActivity start below from running a second time after
			// the parent has already handled the tab.
			return;
		}
		
		// The intent carries no mode; the opened chart follows the static sort_type set just
		// above.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		
	}
	
}
