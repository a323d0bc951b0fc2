package com.dalnevan.trackattack.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Lets the user pick a photo from the gallery or take one with the camera. The host gets the
 * result in onActivityResult: request 456 (gallery, the image Uri in getData()) or 305 (camera,
 * the thumbnail Bitmap in extra "data").
 */
public class ImagePickerDialog {

	public static final int REQUEST_GALLERY = 456;
	public static final int REQUEST_CAMERA = 305;

	public static void showImagePickerDialog(final Activity host) {
		AlertDialog.Builder bld = new AlertDialog.Builder(host);
		bld.setItems(new String[] { "Gallery", "Camera" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					host.startActivityForResult(intent, REQUEST_GALLERY);
				} else {
					host.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
				}
				dialog.dismiss();
			}
		});
		bld.create().show();
	}

	/**
	 * @return the file path of a picked image, or null when the content provider does not tell it
	 */
	public static String getPath(Uri uri, Context ctx) {
		if (uri == null)
			return null;
		Cursor cursor = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null)
			return null;
		try {
			int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column < 0 || !cursor.moveToFirst())
				return null;
			return cursor.getString(column);
		} finally {
			cursor.close();
		}
	}
}
