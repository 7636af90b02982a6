/*
 * Non-cancelable rating dialog with its stars preset to five. OK stores "rating" as false in the
 * package's shared preferences and then opens this app's store page. Cancel only closes the
 * dialog, and stores nothing.
 */
package com.mivozo.whistlephonefinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;

public class RatingDialog {
	private Activity activity;
	
	public void showRatingDialog(Activity activity) {
		this.activity = activity;
		
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		dialog.setCancelable(false);
        dialog.setContentView(R.layout.myrating);                                                
        
        ImageView okButton = dialog.findViewById(R.id.ok); 
        okButton.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {            	 
            	 SharedPreferences prefs = RatingDialog.this.activity.getSharedPreferences(RatingDialog.this.activity.getPackageName(),Context.MODE_PRIVATE);
                 // This flag is written before the store is opened, so it is saved even if opening
                 // the store fails.
                 prefs.edit().putBoolean("rating",false).commit();                          
                 
                 try {
                 	Intent i = new Intent(Intent.ACTION_VIEW);
                 	i.setData(Uri.parse("market://details?id=" + RatingDialog.this.activity.getPackageName()));
                 	RatingDialog.this.activity.startActivity(i);
                 } catch (Exception e) {
                     dialog.dismiss();
                 }
                 dialog.dismiss();
             }
        }); 
        
        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar1);
        ratingBar.setRating(5);
        
        ImageView cancelButton = dialog.findViewById(R.id.cancel); 
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            }
       }); 
                              
        dialog.show();
	}	
}
