/*
 * Options screen that loads saved preferences into check boxes, two seek bars and a ringtone
 * spinner, and writes every change straight back to the same SharedPreferences with commit.
 * Opening it also clears the "running" flag, sends a stop action to the Vca service and cancels
 * notification 5, so whistle detection is halted while settings are edited. Most change listeners
 * clear "running" again. Every change listener except the spinner's empty-selection handler calls
 * showAd. The logo and the back image both return to Activity1.
 */
package com.mivozo.whistlephonefinder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class Activity2 extends Activity {
	private Context context = this;
	private CheckBox flashBox;
	private CheckBox vibrateBox;
	private CheckBox soundBox;
	private CheckBox screenBox;
	private TextView titleText;
	private TextView subtitleText;
	private Spinner ringtoneSpinner;
	private SeekBar volumeBar;
	private SharedPreferences prefs;
	private List<String> ringtoneTitles = new ArrayList<String>();
	private List<Uri> ringtoneUris = new ArrayList<Uri>();
	
	private AdRequest adRequest;
	private InterstitialAd adManager;
	/**
	 * Only runs on ICE_CREAM_SANDWICH or later. It shows the interstitial only if one has finished
	 * loading, then always requests a new one so a later call has an ad ready.
	 */
	private void showAd() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if (adManager.isLoaded()) {
				adManager.show();
			}
			adManager.loadAd(adRequest);
		}
	}
	
	/**
	 * The sound preference decides the check box and whether the title, subtitle, ringtone spinner
	 * and volume bar are shown. INVISIBLE keeps their layout space, so the screen does not shift
	 * when sound is toggled.
	 */
	@SuppressLint("WrongConstant")
	private void updateControls() {
		if (prefs.getBoolean(Settings.soundKey, Settings.soundDefault) == true) {
			soundBox.setChecked(true);
			titleText.setVisibility(TextView.VISIBLE);
			subtitleText.setVisibility(TextView.VISIBLE);
			ringtoneSpinner.setVisibility(TextView.VISIBLE);
			volumeBar.setVisibility(TextView.VISIBLE);
		} else {
			soundBox.setChecked(false);
			titleText.setVisibility(TextView.INVISIBLE);
			subtitleText.setVisibility(TextView.INVISIBLE);
			ringtoneSpinner.setVisibility(TextView.INVISIBLE);
			volumeBar.setVisibility(TextView.INVISIBLE);
		}
	}

	/**
	 * Appends each ringtone's title and URI in cursor order, so both lists share an index. The
	 * spinner position saved under ringtoneKey refers to this order, and Activity3 rebuilds the
	 * lists the same way to look the URI up. Each URI is the cursor's base URI plus "/" and the
	 * row id. The lists are never cleared, so a second call would add the entries again.
	 */
	public void loadRingtones() {
		RingtoneManager ringtoneMgr = new RingtoneManager(this);
		ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor ringtoneCursor = ringtoneMgr.getCursor();
		while (ringtoneCursor.moveToNext()) {
			String name = ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);		
			Uri uri = Uri.parse(ringtoneCursor.getString(RingtoneManager.URI_COLUMN_INDEX)+"/"+ringtoneCursor.getString(RingtoneManager.ID_COLUMN_INDEX));					
			ringtoneUris.add(uri);
			ringtoneTitles.add(name);
		}
	} 
	
	@Override
    public void onBackPressed() {
		// Shows the interstitial, then the default back handling finishes this activity.
		adManager.show();
		super.onBackPressed();
    }
	
	@SuppressLint("WrongConstant")
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen, and the display stays on while the options are open.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		adRequest = new AdRequest.Builder().build();
		adManager = new InterstitialAd(getApplicationContext());
		adManager.setAdUnitId("YOUR_AD_UNIT_ID");
		adManager.loadAd(adRequest);
		
		setContentView(R.layout.options);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			adManager.loadAd(adRequest);
		}

		// While "running" is false, Vca will not open the alarm screen.
		prefs = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
		prefs.edit().putBoolean("running",false).commit();
		
		// Starting the service with action "stop" routes the intent to Vca.onStartCommand, which
		// stops detection. The following stopService then ends the service itself.
		Intent intent = new Intent(getApplicationContext(),Vca.class);
		intent.putExtra("action","stop");
		startService(intent);				
		stopService(intent);	
		
		// Any failure while cancelling the notification is ignored, so the screen still opens.
		try{
			NotificationManager mNotificationManager = 
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(5);
		}catch(Exception ex){}

		flashBox = findViewById(R.id.flash);
		vibrateBox = findViewById(R.id.vibr);
		soundBox = findViewById(R.id.sound);
		screenBox = findViewById(R.id.screen);
		titleText = findViewById(R.id.a);
		subtitleText = findViewById(R.id.b);
		ringtoneSpinner = findViewById(R.id.ringtone);
		volumeBar = findViewById(R.id.vol);		

		// Runs before the sound listener is attached, so setChecked here restores the UI without
		// writing preferences or showing an ad.
		updateControls();
		
		soundBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton iButton,boolean isChecked) {
				prefs.edit().putBoolean(Settings.soundKey,isChecked).commit();
				prefs.edit().putBoolean("running",false).commit();
				if (isChecked == true) {
					titleText.setVisibility(TextView.VISIBLE);
					subtitleText.setVisibility(TextView.VISIBLE);
					ringtoneSpinner.setVisibility(TextView.VISIBLE);
					volumeBar.setVisibility(TextView.VISIBLE);
				} else {
					titleText.setVisibility(TextView.INVISIBLE);
					subtitleText.setVisibility(TextView.INVISIBLE);
					ringtoneSpinner.setVisibility(TextView.INVISIBLE);
					volumeBar.setVisibility(TextView.INVISIBLE);
				}
				showAd();
			}
		});
		
		// Each check box state is restored before its listener is attached, for the same reason as
		// the sound box.
		if (prefs.getBoolean(Settings.vibrateKey, Settings.vibrateDefault) == true) {
			vibrateBox.setChecked(true);
		} else {
			vibrateBox.setChecked(false);
		}

		vibrateBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton iButton,boolean isChecked) {
				prefs.edit().putBoolean(Settings.vibrateKey,isChecked).commit();
				prefs.edit().putBoolean("running",false).commit();
				showAd();
			}
		});
		
		if (prefs.getBoolean(Settings.screenKey, Settings.screenDefault) == true) {
			screenBox.setChecked(true);
		} else {
			screenBox.setChecked(false);
		}

		screenBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton iButton,boolean isChecked) {
				prefs.edit().putBoolean(Settings.screenKey,isChecked).commit();
				prefs.edit().putBoolean("running",false).commit();
				showAd();
			}
		});

		// The flash option only works on devices with a camera flash. Otherwise the box is hidden
		// and gets no listener, so the stored flash value is left as it was.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) { 
			if (prefs.getBoolean(Settings.flashKey, Settings.flashDefault) == true) {
				flashBox.setChecked(true);
			} else {
				flashBox.setChecked(false);
			}

			flashBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton iButton,boolean isChecked) {
					prefs.edit().putBoolean(Settings.flashKey,isChecked).commit();
					prefs.edit().putBoolean("running",false).commit();
					showAd();
				}
			});
		}
		else
		{
			flashBox.setVisibility(TextView.INVISIBLE);
		}

		// Sensitivity ranges from 0 to 10, with a default of 10. Vca needs 11 minus this value
		// extra detections within two seconds. For example, 10 needs 1 more and 0 needs 11 more.
		SeekBar sens = findViewById(R.id.seekBar1);
		sens.setMax(10);
		sens.setProgress(prefs.getInt(Settings.sensitivityKey, Settings.sensitivityDefault));

		sens.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
				prefs.edit().putInt(Settings.sensitivityKey, progress).commit();
				prefs.edit().putBoolean("running",false).commit();
				showAd();
			}
		});	
		
		
		ImageView logo = findViewById(R.id.logo);

		ImageView backButton = findViewById(R.id.back);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startActivity(new Intent(context,Activity1.class));
				finish();
			}
		});
		
		logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startActivity(new Intent(context,Activity1.class));
				finish();
			}
		});
		
		AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The bar spans the music stream's range. If no volume is stored, the bar starts at that
		// maximum, which is the same fallback Activity3 uses when it sets the stream volume.
		volumeBar.setMax(manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(prefs.getInt(Settings.volumeKey,volumeBar.getMax()));
		// Unlike the other controls, a volume change does not clear "running".
		volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
				prefs.edit().putInt(Settings.volumeKey, progress).commit();
				showAd();
			}
		});	
		
								
		loadRingtones();
		// The adapter is backed by the list loadRingtones just filled, so spinner positions match
		// the ringtoneUris indexes.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,ringtoneTitles);
		ringtoneSpinner.setAdapter(adapter);
		ringtoneSpinner.setSelection(prefs.getInt(Settings.ringtoneKey, Settings.ringtoneDefault));
		ringtoneSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0,View arg1,int index,long arg3) {
					    prefs.edit().putInt(Settings.ringtoneKey, index).commit();
					    showAd();
					}

					// With nothing selected, the first ringtone is selected and index 0 is stored.
					public void onNothingSelected(AdapterView<?> arg0) {
						ringtoneSpinner.setSelection(0);
						prefs.edit().putInt(Settings.ringtoneKey, 0).commit();
					}
				});
	}
}
