/*
 * Lists speed entries fetched from a remote script and lets the user switch between the overall
 * chart and their own history, open Search or Record, or open one entry in Details. onCreate loads
 * the saved-speeds string from AppPrefs. If a network is connected, displaySpeeds clears eight
 * parallel lists and runs an AsyncTask that POSTs to view-speeds.php. The task parses the JSON
 * "speeds" array into those lists and refreshes ImageAdapter, which renders rows by position. The
 * static sort_type, set by the bottom buttons before this activity is started again, chooses the
 * request and whether row ranks show.
 */
package com.meltatro.topspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

	public static final String device_os = "Android-v1.03";
	/**
	 * Sent in the query string of every speeds request.
	 */
	public static final String token_id = "YOUR_TOKEN_ID";
	/**
	 * Read from a system property, with the literal as fallback. For example, mainURL
	 * ".../topspeed" gives scriptsURL ".../topspeed/app/scripts/1.0/".
	 */
	public static final String mainURL = System.getProperty("topspeed.url", "https://apps.example/topspeed");
	public static final String scriptsURL = mainURL+"/app/scripts/1.0/";	
	/**
	 * Static, so one value is shared by every instance of this class and of Details. The code sets
	 * it to "overall" or "history", and it is read in onCreate, getView and the request builder.
	 */
	public static String sort_type = "overall";	
	
	/**
	 * Built at field initialisation with this activity as context. It reads the outer lists
	 * directly, so it needs no data of its own.
	 */
	private BaseAdapter myAdapter = new ImageAdapter(this);
	private ListView listView;
	/**
	 * Filled from AppPrefs in onCreate and appended as is to the history request URL.
	 */
	public String savedSpeeds = "";	
	
	private Button charts;
	private Button history;
	private Button search;
	private Button record;
	private TextView txtWelcome;
	
	/**
	 * Parallel lists: index i of each describes the same entry. They are cleared together in
	 * displaySpeeds and appended together in onPostExecute, so getView and the item click can
	 * index all of them by one position.
	 */
	private ArrayList<String> topIds = new ArrayList<String>();
	private ArrayList<String> topSpeeds = new ArrayList<String>();
	private ArrayList<String> topModes = new ArrayList<String>();
	private ArrayList<String> topCaptions = new ArrayList<String>();
	private ArrayList<String> topDates = new ArrayList<String>();
	private ArrayList<String> topElapsed = new ArrayList<String>();
	private ArrayList<String> topRank = new ArrayList<String>();
	private ArrayList<String> topModeRank = new ArrayList<String>();
	
	private ProgressBar progressBar;	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);		

      	topSpeeds.clear();
      	topModes.clear();
		topCaptions.clear();
		topDates.clear();
		topIds.clear();
		myAdapter.notifyDataSetChanged();
		
		Context context = getApplicationContext();
        final AppPrefs appPrefs = new AppPrefs(context);
        savedSpeeds = appPrefs.getSpeeds();
        
		charts = (Button) findViewById(R.id.btnCharts);
		charts.setOnClickListener(this);
		history = (Button) findViewById(R.id.btnHistory);
		history.setOnClickListener(this);
		search = (Button) findViewById(R.id.btnSearch);
		search.setOnClickListener(this);
		record = (Button) findViewById(R.id.btnRecord);
		record.setOnClickListener(this);		
		
		txtWelcome = (TextView) findViewById(R.id.txtWelcome);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Shown until onPostExecute hides it; when offline no task runs, so it stays visible.
		progressBar.setVisibility(View.VISIBLE);
		
		// In history mode, the History button is bolded and Charts un-bolded, and both top icons
		// are swapped.
		if(sort_type.equals("history")){
			charts.setTypeface(null, Typeface.NORMAL);
			charts.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.chart2, 0, 0);
			
			history.setTypeface(null, Typeface.BOLD);
			history.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.my, 0, 0);
		}
		
		if(isOnline()){
			// This only starts the task. onPostExecute is posted to the main thread and runs after
			// onCreate returns, so listView and its adapter set below are in place before results
			// arrive.
			displaySpeeds(sort_type);
		}else{
			Toast.makeText(getApplicationContext(), "There is a problem with your connection.",
	        		   Toast.LENGTH_SHORT).show();
		}

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// The position is valid for all eight lists, because getCount uses
				// topSpeeds.size() and every list grows by one entry at a time.
				Intent intent = new Intent(getBaseContext(), Details.class);
				
				intent.putExtra("date", topDates.get(position));
				intent.putExtra("mode", topModes.get(position));
				intent.putExtra("caption", topCaptions.get(position));
				intent.putExtra("elapsed", topElapsed.get(position));
				intent.putExtra("mph", topSpeeds.get(position));
				intent.putExtra("rank", topRank.get(position));
				intent.putExtra("modeRank", topModeRank.get(position));
				
				startActivity(intent);
			}
		});
		
		// Pauses the image loader during both scrolling and flinging. It throws unless initialised.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		}
		listView.setOnScrollListener(
			    new PauseOnScrollListener(ImageLoader.getInstance(), true, true)
			);
		
	}
	
	@Override
	public void onClick(View v) {
		
		// Charts and History set sort_type and then start MainActivity again, and that new
		// onCreate fetches the matching list. Search and Record start their own activities without
		// touching sort_type.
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

	/**
	 * Inner class, so it reads the activity's lists and sort_type and uses the activity's layout
	 * inflater.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return topSpeeds.size();
        }

        /**
         * The item click works from the position alone, so no item object or id is needed here.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row when given one. The ViewHolder stored as the view's tag saves
         * repeating findViewById for each bind.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;

            ViewHolder holder;

            if (convertView == null) {
                vi = getLayoutInflater().inflate(R.layout.top_speed_list_items, null);

                holder = new ViewHolder();
                holder.txtMPH = (TextView) vi.findViewById(R.id.txtMPH);
                holder.txtCaption = (TextView) vi.findViewById(R.id.txtCaption);
                holder.imgMode = (ImageView) vi.findViewById(R.id.imgMode);
                holder.txtRank = (TextView) vi.findViewById(R.id.txtRank);
                vi.setTag(holder);

            } else {
                holder = (ViewHolder) vi.getTag();
            }
            
            holder.txtMPH.setText(topSpeeds.get(position)+" MPH");
            holder.txtCaption.setText(topCaptions.get(position));
            // The displayed rank is the list position plus one, for example position 0 shows "#1".
            // It is not the server's rank field.
            holder.txtRank.setText("#"+String.valueOf(position + 1));
            if(sort_type.equals("history")){
            	holder.txtRank.setVisibility(View.INVISIBLE);
            }
            
            // Mode strings must match exactly; any other value shows no icon.
            holder.imgMode.setBackgroundResource(0);
            // The reset just above matters because convertView may be a recycled row still showing
            // an earlier entry's icon.
            if(topModes.get(position).equals("Run")){
            	holder.imgMode.setBackgroundResource(R.drawable.run);
            }
            if(topModes.get(position).equals("Boat")){
            	holder.imgMode.setBackgroundResource(R.drawable.boat);
            }
            if(topModes.get(position).equals("Motorcycle")){
            	holder.imgMode.setBackgroundResource(R.drawable.motorcycle);
            }
            if(topModes.get(position).equals("Car")){
            	holder.imgMode.setBackgroundResource(R.drawable.car);
            }
            if(topModes.get(position).equals("Bicycle")){
            	holder.imgMode.setBackgroundResource(R.drawable.bicycle);
            }
        	           
            return vi;
        }
		
		private class ViewHolder {
			public TextView txtMPH;
			public TextView txtCaption;
			public ImageView imgMode;
			public TextView txtRank;
        }
	}
	
	/**
	 * Asks before leaving instead of finishing at once; Details inherits this behaviour.
	 */
	@Override
    public void onBackPressed() {
		optionExit();
    }
	
	/**
	 * The lists are cleared here and filled in onPostExecute, both on the main thread.
	 * doInBackground never touches them, so the adapter never sees a half-updated set from another
	 * thread.
	 */
	private void displaySpeeds(String type) {
      	topSpeeds.clear();
      	topModes.clear();
		topCaptions.clear();
		topDates.clear();
		topIds.clear();
		topElapsed.clear();
		topRank.clear();
		topModeRank.clear();
		
		class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
			
			private String type;
		

            public SendPostReqAsyncTask(String type) {
                this.type = type;
            }
	        @Override
	        protected String doInBackground(String... params) {
	        	
	            // For type "overall" this gives scriptsURL +
	            // "view-speeds.php?token_id=…&sort=overall". For history, the sort is fixed and
	            // savedSpeeds is appended unencoded as ids.
	            String theURLused = scriptsURL + "view-speeds.php?token_id="+token_id+"&sort="+this.type;
	            if(this.type.equals("history")){
	            	theURLused = scriptsURL + "view-speeds.php?token_id="+token_id+"&sort=history&ids="+savedSpeeds;
	            }
	            
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpPost httpPost = new HttpPost(theURLused);
	            // The POST body is always the single form field speeds=1; the sort choice travels
	            // only in the query string.
	            BasicNameValuePair speedsPair = new BasicNameValuePair("speeds", "1");
	            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
	            nameValuePairList.add(speedsPair);

				// The outer try covers building the form entity and the inner one covers the
				// request. The inner finally shuts the connection manager down only after the
				// return value is built, so the whole body has already been read.
				try {
					// Url Encoding the POST parameters
					UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList);
					
					httpPost.setEntity(urlEncodedFormEntity);
	                
					try {
						// Making HTTP Request
						HttpResponse httpResponse = httpClient.execute(httpPost);
						
						InputStream inputStream = httpResponse.getEntity().getContent();
						InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
						BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
						StringBuilder stringBuilder = new StringBuilder();
						String bufferedStrChunk = null;

						// readLine strips line terminators, so a multi-line body is joined into
						// one string.
						while((bufferedStrChunk = bufferedReader.readLine()) != null){
						stringBuilder.append(bufferedStrChunk);
						}

						return stringBuilder.toString();
						
					} catch (ClientProtocolException cpe) {
						cpe.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				
				} catch (UnsupportedEncodingException uee) {
					uee.printStackTrace();
				}
	            // Reached after any caught exception; onPostExecute turns this null into "{}".
	            return null;
	        }

		    @Override
		    protected void onPostExecute(String result) {
		        super.onPostExecute(result);
		        
		        try {
					// A failed request yields null; treat it as an empty response
					JSONObject jsonRootObject = new JSONObject(result != null ? result : "{}");

					// Throws when "speeds" is absent, for example on the "{}" from a failed
					// request. The outer catch then skips all entries, and the empty list shows
					// "No History Found...".
					JSONArray jsonArray = jsonRootObject.getJSONArray("speeds");
			    	for(int i = 0; i < jsonArray.length(); i++){
						// All eight getString calls run before any add. An entry missing any key
						// is therefore skipped whole, and the parallel lists keep equal length.
						try {
							
			    			JSONObject oneObject = jsonArray.getJSONObject(i);
				    		
				    		String s_id = oneObject.getString("id");
				    		String s_datetime = oneObject.getString("datetime");
				    		String s_speed = oneObject.getString("speed");
				    		String s_mode = oneObject.getString("mode");
				    		String s_caption = oneObject.getString("caption");
				    		String s_elapsed = oneObject.getString("elapsed");
				    		String s_rank = oneObject.getString("rank");
				    		String s_moderank = oneObject.getString("mode-rank");
				    		
				    		topSpeeds.add(s_speed);
				    		topModes.add(s_mode);
				    		topCaptions.add(s_caption);
				    		topDates.add(s_datetime);
				    		topIds.add(s_id);
				    		topElapsed.add(s_elapsed);
				    		topRank.add(s_rank);
				    		topModeRank.add(s_moderank);
				    		
				            // Refreshes the list after each appended entry, not once after the
				            // loop.
				            myAdapter.notifyDataSetChanged();
			                
						} catch (JSONException e) {
						}
			    	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	
		    	// Runs whether parsing succeeded or failed, so the spinner is always hidden once a
		    	// response or failure arrives.
		    	progressBar.setVisibility(View.INVISIBLE);
		    	
		    	if(topSpeeds.size() == 0){
		    		txtWelcome.setText("No History Found...");
		    	}else{
		    		txtWelcome.setVisibility(View.GONE);
		    	}
		    	
		    }

	    }
		
	    // The type goes through the constructor; execute is called with no parameters, so
	    // doInBackground ignores params.
	    SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask(type);
	    sendPostReqAsyncTask.execute();
	}
	
	/**
	 * True only when an active network exists and reports itself connected; no request is tried
	 * otherwise.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	   
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * OK sends a home-screen intent with FLAG_ACTIVITY_NEW_TASK, which moves the app to the
	 * background without finishing it. Cancel does nothing beyond the dialog's own dismissal.
	 */
	protected void optionExit() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
 	    alert.setTitle("Exit Top Speed?");
 	    alert.setMessage("Are you sure you want to exit?");
 	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
 		            public void onClick(DialogInterface dialog, int whichButton) {
 		            	Intent intent = new Intent(Intent.ACTION_MAIN);
 		            	intent.addCategory(Intent.CATEGORY_HOME);
 		            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		            	startActivity(intent);
 		            }
 		        });
 	    alert.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
 		        public void onClick(DialogInterface dialog, int whichButton) {
 		        }
 		    });
 	    alert.show();
    }
	
}
