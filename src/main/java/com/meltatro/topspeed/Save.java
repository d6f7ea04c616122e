/*
 * Lets the user label a finished recording with a mode and caption and posts it to the server.
 * onCreate reads the maximum speed and elapsed text passed from Record and disables modes that
 * cannot reach that speed; the save button picks the checked mode and, when online, calls
 * saveSpeed. saveSpeed locks both buttons and runs a background task that sends the form and
 * returns the raw response text; back on the UI thread the returned id is added to the
 * comma-separated savedSpeeds list, stored through AppPrefs, and MainActivity is opened. Each
 * failure path re-enables the buttons so the save can be retried.
 */
package com.meltatro.topspeed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;

public class Save extends MainActivity {
		
	private EditText editCaption;
	private Button btnSave;	
	private Button btnCancel;
	private RadioButton radioBoat;
	private RadioButton radioCar;
	private RadioButton radioMotorcycle;
	private RadioButton radioRun;
	private RadioButton radioBicycle;
	/**
	 * Holds the text from Record's readout, a plain integer such as "63"; it is parsed here and
	 * shown in the success toast.
	 */
	private String maxSpeed;
	/**
	 * Chronometer text as displayed, read by the background task for the query string.
	 */
	private String elapsedTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.save);
		
		 // Record supplies both extras; a missing or non-numeric speed makes parseInt below throw.
		 Bundle extras = getIntent().getExtras();
		 maxSpeed = extras.getString("speed");
		 elapsedTime = extras.getString("elapsed");
		
		editCaption = (EditText) findViewById(R.id.editCaption);
		btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener( this );
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener( this );
		radioBoat	= (RadioButton) findViewById(R.id.radioBoat);
		radioCar	= (RadioButton) findViewById(R.id.radioCar);
		radioMotorcycle	= (RadioButton) findViewById(R.id.radioMotorcycle);				
		radioRun		= (RadioButton) findViewById(R.id.radioRun);	
		radioBicycle		= (RadioButton) findViewById(R.id.radioBicycle);	
	    
	    // A maximum of 27 mph or more rules out Run, and 80 or more also rules out Bicycle: 30
	    // disables only Run, 85 disables both.
	    if(Integer.parseInt(maxSpeed) >= 27) {
	    	radioRun.setEnabled(false);
	    }
	    
	    if(Integer.parseInt(maxSpeed) >= 80) {
	    	radioBicycle.setEnabled(false);
	    }
	    
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the soft keyboard closed when the screen opens.
		imm.hideSoftInputFromWindow(editCaption.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		
	}
			
	@Override
	public void onClick( View v ) {
		
		if ( v.getId() == R.id.btnSave ) {
					
			// At least one mode must be checked; otherwise only a prompt is shown and nothing is
			// sent.
			if (radioBoat.isChecked() || radioCar.isChecked() || radioMotorcycle.isChecked() || radioRun.isChecked() || radioBicycle.isChecked() ) {
				
				String theMode = "";
				
				// Tests run in order and each overwrites theMode, so if several buttons reported
				// checked, the last one tested, Bicycle, would win.
				if(radioBoat.isChecked()) {
					theMode = "Boat";
				}
				
				if(radioCar.isChecked()) {
					theMode = "Car";
				}
				
				if(radioMotorcycle.isChecked()) {
					theMode = "Motorcycle";
				}
				
				if(radioRun.isChecked()) {
					theMode = "Run";
				}
				
				if(radioBicycle.isChecked()) {
					theMode = "Bicycle";
				}
				
				// isOnline is inherited; when it returns false the buttons stay enabled and
				// nothing is posted.
				if(isOnline()) {
											
					saveSpeed(maxSpeed, theMode, editCaption.getText().toString());
					
				} else {
										
					Toast.makeText(getApplicationContext(), "There is a problem with your connection.", Toast.LENGTH_SHORT).show();
					
				}
						
			} else {
 
				Toast.makeText(getApplicationContext(), "Please select a mode", Toast.LENGTH_SHORT).show();
			
			}
    		
		}
		
		if ( v.getId() == R.id.btnCancel ) {
    		
    		// Cancel discards the recording: nothing is sent and savedSpeeds is unchanged.
    		sort_type = "overall";

    		final Intent intent = new Intent(this, MainActivity.class);
    		
    		startActivity(intent);
    		
    	}
		
	}
	
	protected void saveSpeed(String theSpeed, String theMode, String theCaption){
        
        // Both buttons stay disabled while the request runs so a second tap cannot post the record
        // twice or leave mid-save; onPostExecute re-enables them on every failure path.
        btnSave.setEnabled(false);
        btnCancel.setEnabled(false);
                
        class SendPostReqAsyncTask extends AsyncTask<String, Void, String>{
                        
            @Override
            protected String doInBackground(String... params) {
 
            	// Arguments arrive in the order given to execute: speed, mode, caption;
            	// elapsedTime is read from the enclosing activity instead.
            	String theSpeed = params[0];
            	String theMode = params[1];
            	String theCaption = params[2];
                
                HttpClient httpClient = new DefaultHttpClient();
                
                // token_id and the elapsed text travel in the query string, while speed, mode and
                // caption go in the form-encoded body.
                HttpPost httpPost = new HttpPost(scriptsURL + "save-speed.php?token_id=" + token_id + "&elapsed=" + elapsedTime);
                
                BasicNameValuePair speedBasicNameValuePair = new BasicNameValuePair("speed", theSpeed);
                
                BasicNameValuePair modeBasicNameValuePair = new BasicNameValuePair("mode", theMode);
                
                BasicNameValuePair captionBasicNameValuePair = new BasicNameValuePair("caption", theCaption);
                
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                nameValuePairList.add(speedBasicNameValuePair);
                nameValuePairList.add(modeBasicNameValuePair);
                nameValuePairList.add(captionBasicNameValuePair);
                                            
                try {
                    // Form encoding can raise UnsupportedEncodingException, handled by the outer
                    // catch, which then falls through to returning null.
                    UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList);
                    httpPost.setEntity(urlEncodedFormEntity);
                    
                    try {
                        HttpResponse httpResponse = httpClient.execute(httpPost);
                        InputStream inputStream = httpResponse.getEntity().getContent();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                                        
                        StringBuilder stringBuilder = new StringBuilder();
                        
                        String bufferedStrChunk = null;
                                            
                        // Lines are joined without separators, which leaves a JSON body parseable
                        // since line breaks there are only whitespace between tokens.
                        while((bufferedStrChunk = bufferedReader.readLine()) != null){
                            stringBuilder.append(bufferedStrChunk);
                        }
                                            
                        return stringBuilder.toString();
                                        
                    } catch (ClientProtocolException cpe) {
                        cpe.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } finally {
                        // The connection manager is shut down after the body has been read,
                        // whether reading succeeded or threw, so each task releases its own
                        // client.
                        httpClient.getConnectionManager().shutdown();
                    }
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
                 
                // Null tells onPostExecute that the network call or encoding failed.
                return null;
            }
                
            @Override
            protected void onPostExecute(String result){
                super.onPostExecute(result);
                
    			// obj stays null for a null result or text that is not a JSON object, and both
    			// cases are treated as failure below.
    			JSONObject obj = null;
    			try {
    				if (result != null) {
    					obj = new JSONObject(result);
    				}
    			} catch (JSONException e) {

    				e.printStackTrace();
    			}
    			
    			// Request or response failed; let the user try again
    			if (obj == null) {
    				btnSave.setEnabled(true);
    				btnCancel.setEnabled(true);
    				return;
    			}
                                 
                try {                	                	
                                    	
                    // A response without an id throws JSONException and lands in the catch that
                    // re-enables the buttons.
                    String id = obj.getString("id");
                    
                 	// savedSpeeds is a comma-separated list of returned ids: empty plus id 17
                 	// gives "17", then id 42 gives "17,42".
                 	if(savedSpeeds.equals("")) {
                 			savedSpeeds = id;
                 	} else {
                 			savedSpeeds = savedSpeeds + "," + id;
                 	}
                    
                 	Context context = Save.this.getApplicationContext();
                 	AppPrefs appPrefs = new AppPrefs(context);
                 	// The stored value is set to the full list, the same string now held in
                 	// savedSpeeds.
                 	appPrefs.setSpeeds(savedSpeeds);
                     
                 	// The toast shows the field maxSpeed, the same value that was passed in as
                 	// theSpeed.
                 	Toast.makeText(getApplicationContext(), "Top Speed of " + maxSpeed + " MPH saved.", Toast.LENGTH_SHORT).show();
                    
                	final Intent intent = new Intent(getBaseContext(), MainActivity.class);
                	
                	startActivity(intent);
                	                  
                } catch (JSONException e) {
                        
                    e.printStackTrace();
                    btnSave.setEnabled(true);
                    btnCancel.setEnabled(true);
                }
            }
        }
         
        // A new task is created on each call, as an AsyncTask instance can be executed only once.
        SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
        sendPostReqAsyncTask.execute(theSpeed, theMode, theCaption);
         
    }
	
}
