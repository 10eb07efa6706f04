/*
 * Collects a temperature and its unit from two text fields and returns an outcome to the activity
 * that started this screen. On save, when both fields are non-empty, it passes the text to the
 * FedLibController singleton, turns the returned ResponsInfo into JSON with Jackson, and returns
 * it as the "observationResponse" extra with RESULT_OK. Discard returns RESULT_CANCELED instead.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirorel.FHIRMessageHandler.ResponsInfo;
import com.prirorel.fedlib.FedLibController;

public class LocalTemperatureInput extends Activity implements View.OnClickListener {
		private TextView temperatureValue;
		private ImageButton saveBtn;
		private ImageButton discardBtn;
		private TextView unitValue;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_temp_input);
		temperatureValue= (TextView) findViewById(R.id.temperatureValue);
		unitValue= (TextView) findViewById(R.id.unitValue);

		saveBtn=(ImageButton) findViewById(R.id.saveBtn);
		// Both buttons route to this activity's onClick, which tells them apart by view id.
		saveBtn.setOnClickListener(this);
	    discardBtn=(ImageButton) findViewById(R.id.DiscardBtn);
		discardBtn.setOnClickListener(this);


		}		

		public void onClick(View v) {
		Intent i = new Intent();
			switch (v.getId()) {
			case R.id.saveBtn:
				// Only length is checked, so whitespace-only text passes and the values are sent
				// unvalidated.
				if(temperatureValue.getText().length()>0 && unitValue.getText().length()>0 ) {
					String enteredTemperature=temperatureValue.getText().toString();
					String enteredUnitValue=unitValue.getText().toString();
					FedLibController controller = FedLibController.getInstance();
					ResponsInfo info= controller.sendTemperatureFHIRResponse(enteredTemperature, enteredUnitValue);
					ObjectMapper mapper = new ObjectMapper();
					// If serialization fails, this empty string is still returned with RESULT_OK.
					String jsonData="";
					try{
						jsonData = mapper.writeValueAsString(info);
					}catch(JsonProcessingException e){
						e.printStackTrace();
					}
					Log.d("mad", jsonData);
					i.putExtra("observationResponse", jsonData);
					setResult(Activity.RESULT_OK, i);
					finish();
				}else{
					Toast.makeText(getApplicationContext(), "Please enter valid temperature and units", Toast.LENGTH_LONG).show();
				}
		    	break;
		  case R.id.DiscardBtn:

			  i.putExtra("result"," ");
		    	setResult(Activity.RESULT_CANCELED, i);
		    	finish();
		    	break;
		    	
			}

		}
		}
