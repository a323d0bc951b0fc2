/*
 * Car details step of sign-up. It validates year, make and model, then copies every form field
 * plus the chosen drivetrain into the shared sign-up data held by TrackAttackApp. It then replaces
 * itself with AccountSetupConfirmationActivity. The Up button finishes the screen. Each start
 * reports the CarSetupScreen view and each resume sets up ads.
 */
package com.dalnevan.trackattack.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.utils.AdMobUtils;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;

import java.util.Calendar;

public class CarSetupActivity extends FlurrySherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_setup);

        UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edYear = (EditText) findViewById(R.id.txt_year);
				EditText edMake = (EditText) findViewById(R.id.txt_make);
				EditText edModel = (EditText) findViewById(R.id.txt_model);
				EditText edName = (EditText) findViewById(R.id.txt_name);
				EditText edClass = (EditText) findViewById(R.id.txt_class);
				
				String year = edYear.getText().toString();
				String make = edMake.getText().toString();
				String model = edModel.getText().toString();
				String name = edName.getText().toString();
				String clas = edClass.getText().toString();
				
				// Only year, make and model are required. Name and class may be empty and are
				// stored as empty strings.
				if (year.length() == 0 || make.length() == 0 || model.length() == 0) {
					Toast.makeText(CarSetupActivity.this, R.string.err_empty_data, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Out-of-range years reuse the NumberFormatException path, so one toast covers
				// both problems. For example, "abc" fails parsing, "1899" is below 1900, and any
				// year after the current calendar year is rejected. "1900" and the current year
				// pass.
				try{
					int yearInt = Integer.parseInt(year);
					if (yearInt < 1900 || yearInt > Calendar.getInstance().get(Calendar.YEAR)) throw new NumberFormatException(); 
				} catch (NumberFormatException e){
					Toast.makeText(CarSetupActivity.this, R.string.err_year_not_valid, Toast.LENGTH_SHORT).show();
					return;
				}
				
				Spinner spDrvtrain = (Spinner) findViewById(R.id.sp_drivetrain);
				String drvtrain = spDrvtrain.getSelectedItem().toString();
				
				// The year is stored as the entered string rather than the parsed int.
				// AccountSetupConfirmationActivity later reads this same object to build the
				// account.
				TrackAttackApp.getInstance().getAccountCumulativeData().setCarClas(clas);
				TrackAttackApp.getInstance().getAccountCumulativeData().setCarDrivetrain(drvtrain);
				TrackAttackApp.getInstance().getAccountCumulativeData().setCarMake(make);
				TrackAttackApp.getInstance().getAccountCumulativeData().setCarModel(model);
				TrackAttackApp.getInstance().getAccountCumulativeData().setCarName(name);
				TrackAttackApp.getInstance().getAccountCumulativeData().setCarYear(year);
				
				// Finishing here removes the car form from the back stack once its data has been
				// copied.
				CarSetupActivity.this.startActivity(new Intent(CarSetupActivity.this, AccountSetupConfirmationActivity.class));
				CarSetupActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the screen like Back, and the item is still passed on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GAUtils.sendView("CarSetupScreen");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdMobUtils.initAds(this);
	}
}
