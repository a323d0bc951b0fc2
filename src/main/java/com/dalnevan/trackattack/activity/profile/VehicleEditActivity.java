/*
 * Lets the user edit the cached vehicle's name, year, model, make, class, drivetrain and photo,
 * and save them. Each resume refills the form from UserDataCache, and the image view falls back to
 * the stored picture URL. A photo picked through ImagePickerDialog arrives in onActivityResult and
 * is kept in newPhote. Android delivers that result before onResume, so the refill that follows
 * sees the new bitmap and leaves it on screen. The save button copies the form into the cached
 * vehicle and passes it, with newPhote, to SaveVehicleAsyncTask.
 */
package com.dalnevan.trackattack.activity.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.activity.flurry.FlurrySherlockActivity;
import com.dalnevan.trackattack.async.SaveVehicleAsyncTask;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;
import com.dalnevan.trackattack.utils.AdMobUtils;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;
import com.dalnevan.trackattack.views.ImagePickerDialog;

public class VehicleEditActivity extends FlurrySherlockActivity {

    /**
     * Photo picked or taken in this activity instance; null until a pick succeeds, and reset to
     * null when a gallery file cannot be decoded. It both blocks the stored picture from replacing
     * the preview and is the image passed to the save task.
     */
    private Bitmap newPhote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_edit);
        UIUtils.setCommonFontCascade(findViewById(R.id.view_root));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.img_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePickerDialog.showImagePickerDialog(VehicleEditActivity.this);
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edName = (EditText) findViewById(R.id.txt_name);
                EditText edYear = (EditText) findViewById(R.id.txt_year);
                EditText edModel = (EditText) findViewById(R.id.txt_model);
                EditText edMake = (EditText) findViewById(R.id.txt_make);
                EditText edClass = (EditText) findViewById(R.id.txt_class);
                Spinner spDrivetrain = (Spinner) findViewById(R.id.sp_drivetrain);

                // The form values are written into the object the cache returns for this activity,
                // and the save task gets that object.
                RM_Vehicle current = UserDataCache.getVehicle(VehicleEditActivity.this);

                current.setClas(edClass.getText().toString());
                current.setMake(edMake.getText().toString());
                current.setModel(edModel.getText().toString());
                current.setYear(edYear.getText().toString());
                current.setName(edName.getText().toString());
                // The drivetrain is stored as the text of the selected spinner entry, the same
                // form fillVehicleData compares against when restoring the selection.
                current.setDrivetrain(spDrivetrain.getSelectedItem().toString());

                // newPhote may be null here when no new picture was chosen.
                new SaveVehicleAsyncTask(current, VehicleEditActivity.this, newPhote).execute();



            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's up arrow (enabled in onCreate) just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdMobUtils.initAds(this);
        // Runs on every resume, so returning from the picker or another screen reloads the fields
        // from the cache.
        fillVehicleData(UserDataCache.getVehicle(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendView("CarSetupScreen");
    }

    /**
     * Copies the vehicle's text fields into the form, selects the matching drivetrain and, unless
     * a new photo is pending, loads the stored picture.
     */
    public void fillVehicleData(RM_Vehicle vehicle) {

        EditText edName = (EditText) findViewById(R.id.txt_name);
        EditText edYear = (EditText) findViewById(R.id.txt_year);
        EditText edModel = (EditText) findViewById(R.id.txt_model);
        EditText edMake = (EditText) findViewById(R.id.txt_make);
        EditText edClass = (EditText) findViewById(R.id.txt_class);

        edName.setText(vehicle.getName());
        edYear.setText(vehicle.getYear());
        edModel.setText(vehicle.getModel());
        edMake.setText(vehicle.getMake());
        edClass.setText(vehicle.getClas());

        Spinner spDrivetrain = (Spinner) findViewById(R.id.sp_drivetrain);
        // Position 0 is the fallback when no spinner entry equals the stored drivetrain; the loop
        // moves the selection to the first entry that does.
        spDrivetrain.setSelection(0);
        for(int i =0; i < spDrivetrain.getCount(); i++) {
            if(vehicle.getDrivetrain().equals(spDrivetrain.getItemAtPosition(i))) {
                spDrivetrain.setSelection(i);
                break;
            }
        }

        ImageView imgCar = (ImageView) findViewById(R.id.img_car);
        // keep a freshly picked photo instead of the stored one
        if(newPhote == null) {
            if (!TextUtils.isEmpty(vehicle.getPicUrl())) {
                // The stored picture name is joined to RM_Vehicle.IMAGE_URL_PREFIX; if loading
                // fails, Picasso shows the default car drawable.
                Picasso.with(this)
                        .load(RM_Vehicle.IMAGE_URL_PREFIX + vehicle.getPicUrl())
                        .error(R.drawable.ic_profile_car)
                        .into(imgCar);
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery pick: the chosen image is decoded from a file path and shown as the new photo.
        if (requestCode == ImagePickerDialog.REQUEST_GALLERY && resultCode == RESULT_OK ) {

            Uri selectedImageUri = data.getData();
            // When ImagePickerDialog.getPath yields nothing for the URI, the URI's own path is
            // tried as the file path.
            String selectedImagePath = ImagePickerDialog.getPath(selectedImageUri, this);
            if(TextUtils.isEmpty(selectedImagePath))
                selectedImagePath =selectedImageUri.getPath();

            ImageView imgVehicle = (ImageView) findViewById(R.id.img_car);
            try {
                newPhote =BitmapFactory.decodeFile(selectedImagePath);
                imgVehicle.setImageBitmap(newPhote);

            }catch(Exception e) {
                // A failed decode discards the pick and puts the stored picture back, so nothing
                // half-loaded is saved.
                newPhote = null;
                if (!TextUtils.isEmpty(UserDataCache.getVehicle(this).getPicUrl()))
                    Picasso.with(this).load(RM_Vehicle.IMAGE_URL_PREFIX + UserDataCache.getVehicle(this).getPicUrl()).error(R.drawable.ic_profile_car).into(imgVehicle);
            }
        }

        // Camera result: the bitmap is read from the intent's "data" extra; if it is null, the
        // stored picture is shown instead.
        if (requestCode == ImagePickerDialog.REQUEST_CAMERA && resultCode == RESULT_OK ) {

            newPhote  = (Bitmap) data.getExtras().get("data");

            ImageView imgVehicle = ((ImageView) findViewById(R.id.img_car));
            if(newPhote != null)
                imgVehicle.setImageBitmap(newPhote);
            else if (!TextUtils.isEmpty(UserDataCache.getVehicle(this).getPicUrl()))
                Picasso.with(this).load(RM_Vehicle.IMAGE_URL_PREFIX+UserDataCache.getVehicle(this).getPicUrl()).error(R.drawable.ic_profile_car).into(imgVehicle);
        }

    }

}
