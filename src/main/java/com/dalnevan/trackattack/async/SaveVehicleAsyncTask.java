/*
 * Saves a vehicle in the background while a non-cancelable spinner dialog covers the calling
 * screen. If a new picture was given, it is uploaded first and its returned name becomes the
 * vehicle's picture URL. Then the vehicle is upserted remotely and, on success, written to the
 * local user cache. Back on the UI thread the dialog is dismissed, a saved or not-saved toast is
 * shown, and the caller is finished only on success.
 */
package com.dalnevan.trackattack.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.azure.AzureGateway2;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.remote.AzureBlobHelper;
import com.dalnevan.trackattack.data.remote.RM_Vehicle;

public class SaveVehicleAsyncTask extends AsyncTask<Object, Object, Boolean>{

    private final Activity caller;
    private final RM_Vehicle vehicle;
    /**
     * Created only when a caller exists, and set back to null after it is dismissed in
     * onPostExecute.
     */
    private ProgressDialog dialog;
    /**
     * Null means no picture upload happens and the vehicle's picture URL is left as it is.
     */
    private Bitmap newImage;

    public SaveVehicleAsyncTask(RM_Vehicle vehicle, Activity caller, Bitmap newImage) {
        this.vehicle = vehicle;
        this.caller = caller;
        this.newImage = newImage;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (caller != null){
            dialog = new ProgressDialog(caller);
            dialog.setOwnerActivity(caller);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setTitle(R.string.common_saving);
            dialog.setIndeterminate(true);
            dialog.show();
        }
    }

    /**
     * @return true - if vehicle data has been saved to the server successfully or there was nothing to save
     */
    @Override
    protected Boolean doInBackground(Object... params) {
        if (vehicle == null)
            return true;
        // A failed upload (null name) returns false before the upsert, so the vehicle is never
        // upserted after a picture upload has failed.
        if (newImage != null){
            String imgName = AzureBlobHelper.putBitmap(newImage);
            if (imgName == null)
                return false;
            vehicle.setPicUrl(imgName);
        }
        if (AzureGateway2.upsert(vehicle)){
            // we should update cache with new vehicle data:
            UserDataCache.saveVehicle(vehicle, TrackAttackApp.getInstance());
            return true;
        }
        else
            return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (dialog != null){
            dialog.dismiss();            
            dialog = null;
        }
        if (result){
            Toast.makeText(TrackAttackApp.getInstance(), R.string.msg_saved, Toast.LENGTH_SHORT).show();
            UserDataCache.saveVehicle(vehicle, TrackAttackApp.getInstance());
            // On failure this is skipped, so the screen stays open with what was entered.
            if (caller != null)
                caller.finish();
        }
        else{
            Toast.makeText(TrackAttackApp.getInstance(), R.string.err_not_saved, Toast.LENGTH_SHORT).show();
        }
    }


}
