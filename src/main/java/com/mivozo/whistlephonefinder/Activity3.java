/*
 * Alarm screen opened by Vca once enough whistles are heard. Each onResume wakes the device and
 * shows the screen over the lock screen, starts looping vibration, plays the chosen ringtone at
 * the stored volume, turns on the camera torch, and alternates the background between black and
 * white while alarmActive is true. The vibrator, player and camera are static, and each is created
 * only when null, so repeated resumes do not start duplicates. stopAlarm releases them on tap,
 * back, destroy, or four seconds after a pause that is not followed by a resume. Resuming also
 * clears "running", stops the Vca service and cancels notification 5.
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
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class Activity3 extends Activity {

	/**
	 * These statics are shared by every instance of this screen, so a new instance sees resources
	 * an earlier one started.
	 */
	private static SharedPreferences prefs;
	private static boolean alarmActive;
	private static Vibrator vibrator;
	private static MediaPlayer player;
	private static RelativeLayout rootLayout;
	private static Camera camera;
	private static boolean flashOn;
	private List<String> ringtoneTitles = new ArrayList<String>();
	private List<Uri> ringtoneUris = new ArrayList<Uri>();
	private boolean paused = false;
	private Window window;

	// Flash on
	private void startFlash() {
		// Opens the camera only when none is held. Torch mode needs a running preview. Any
		// exception is swallowed, so the alarm simply runs without a light.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			if (camera == null) {
				try {
					if (getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_CAMERA_FLASH)) {
						camera = Camera.open();
						Camera.Parameters p = camera.getParameters();
						p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(p);
						camera.startPreview();
					}
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Each resource is released in its own try block, so a null or failed one does not keep the
	 * others running. Nulling them lets the next onResume create them again.
	 */
	private void stopAlarm() {
		// Vibration
		try {
			vibrator.cancel();
			vibrator = null;
		} catch (Exception ex) {
		}
		// Sound
		try {
			player.stop();
			player.release();
			player = null;
		} catch (Exception ex) {
		}
		// Flash
		try {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}			
		} catch (Exception ex) {
		}

	}

	/**
	 * Uses the same query and order as the options screen, so the saved spinner index selects the
	 * same URI. It runs on every resume without clearing, so the lists grow by repeats, but the
	 * first entries keep their positions.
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
	@SuppressLint("WrongConstant")
    public void onBackPressed() {
		stopAlarm();
		// Returns to Activity1 in single-top mode before the default back handling finishes this
		// screen.
		startActivity(new Intent(getApplicationContext(),Activity1.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK));
		super.onBackPressed();
	}    

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setFlags(
									WindowManager.LayoutParams.FLAG_FULLSCREEN,
									WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.alarm);
		
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		rootLayout = findViewById(R.id.all);
		
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("WrongConstant")
			public void onClick(View arg0) {
				stopAlarm();
				startActivity(new Intent(getApplicationContext(),Activity1.class).setFlags(
									Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK));
				finish();
			}
		});
	}

	protected void onDestroy() {
		stopAlarm();
		super.onDestroy();
	}

	@SuppressLint("WrongConstant")
	protected void onPause() {
		// Clearing alarmActive ends the screen-flashing thread on its next check.
		alarmActive = false;		
		paused = true;
		// The stop is delayed by 4000 ms. If onResume runs first, it resets paused to false and
		// the delayed task does nothing.
		Handler mHandler= new Handler();
		mHandler.postDelayed(new Runnable()  {
			public void run(){
				if(paused){
					stopAlarm();
				}
			}
		}, 4000);
		super.onPause();
	}
	 
	protected void onResume() {							
		window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		alarmActive = true;
		
		// Vibration.
		if (prefs.getBoolean(Settings.vibrateKey,Settings.vibrateDefault) == true) {
			if (vibrator == null) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// With repeat index 0 the pattern loops: no delay, 500 ms on, 500 ms off, until
				// cancel is called.
				long[] pattern =  {0,500,500};
				vibrator.vibrate(pattern, 0);				
			}
		}

		loadRingtones();

		// Sound.
		if (prefs.getBoolean(Settings.soundKey, Settings.soundDefault) == true) {
			AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			final int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Changes the device's music stream volume to the stored value, or to the maximum if
			// none is saved.
			manager.setStreamVolume(AudioManager.STREAM_MUSIC,prefs.getInt(Settings.volumeKey,max),0);
			try {
				
				// The -1 fallback means no ringtone was ever chosen, so the system default
				// ringtone is used. An index outside the list throws, the catch swallows it, and
				// no sound plays.
				int ringtoneIndex = prefs.getInt(Settings.ringtoneKey, -1);
				Uri soundUri = null;

				if (ringtoneIndex == -1) {
					soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				} else {
					soundUri = ringtoneUris.get(ringtoneIndex);
				}

				if (player == null) {
					player = MediaPlayer.create(this.getApplicationContext(), soundUri);
					
					player.setLooping(true);
					player.start();					
				}
			} catch (Exception ex) {
			}
		}

		// Flash.		
		if (prefs.getBoolean(Settings.flashKey, Settings.flashDefault) == true) {
			startFlash();
		}

		// Screen flashlight.
		Thread thread = new Thread() {
			public void run() {
				// Every 100 ms a toggle is posted to the UI thread, so each colour lasts about 100
				// ms and a full black-white cycle takes about 200 ms.
				while (alarmActive) {
					try {
						Thread.sleep(100);
						runOnUiThread(new Runnable() {
							public void run() {
								rootLayout
										.setBackgroundColor(flashOn == true ? Color.BLACK
												: Color.WHITE);
								flashOn = !flashOn;
							}
						});
					} catch (Exception ex) {
						break;
					}
				}
			}
		};

		thread.start();										
		prefs.edit().putBoolean("running",false).commit();
		Intent intent = new Intent(getApplicationContext(),Vca.class);
		intent.putExtra("action","stop");
		
		startService(intent);
		stopService(intent);	
	
		try{
			NotificationManager mNotificationManager = 
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(5);
		}catch(Exception ex){}
		
		// Marks the screen as resumed, which cancels any stop still pending from onPause.
		paused = false;
		super.onResume();
	}
}
