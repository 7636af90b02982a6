/*
 * Non-cancelable dialog that promotes a store listing. It shows the given icon, and both the icon
 * and the install image open the store page for storeId. The close image only dismisses the
 * dialog.
 */
package com.mivozo.whistlephonefinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class AdDialog implements View.OnClickListener{
	private String storeId;
	private Bitmap icon;
	private Activity activity;
	private Dialog dialog;
		
	/**
	 * Keeps the activity, store id and icon for onClick, which handles both the install image and
	 * the icon.
	 */
	public void show(Activity activity,String storeId,Bitmap icon){
		this.activity = activity;
		this.storeId = storeId;
		this.icon = icon;
		
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		dialog.setCancelable(false);
        dialog.setContentView(R.layout.myadvertising);


        ImageView closeButton= dialog.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {             	 
            	 dialog.dismiss();
             }
        }); 
       
	         	      	         
        ImageView button = dialog.findViewById(R.id.install); 
        button.setOnClickListener(this);
      

        ImageView image = dialog.findViewById(R.id.icon);
        image.setOnClickListener(this);
        image.setImageBitmap(icon);
                        
        dialog.show();
	}
	
	@Override
	public void onClick(View v) {
		// Opens the store page through a market URI. If starting it fails, for example because no
		// app handles that URI, the exception is ignored and the dialog still closes.
		try {
        	Intent i = new Intent(Intent.ACTION_VIEW);
        	i.setData(Uri.parse("market://details?id=" + storeId));
        	Log.d("ENTRA EN LA STORE ID: ",storeId);
        	activity.startActivity(i);
        } catch (Exception e) {}
		dialog.dismiss();
	}
}
