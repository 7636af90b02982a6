/*
 * Background service that listens for whistles. A "start" action, or an intent with no extras,
 * creates a recorder and a WhistleDetector thread with this service as the listener. The detector
 * calls back on its own thread. A burst of enough detections within two seconds stops detection,
 * opens Activity3 if the "running" flag is true, and stops the service. A "stop" action stops
 * detection and the service.
 */
package com.mivozo.whistlephonefinder;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class Vca extends Service implements WhistleDetector.WhistleListener  {
	
	private AudioRecorder recorder;
	private WhistleDetector detector;	
	private long lastWhistleTime = 0;
	private boolean alarmTriggered = false;
	SharedPreferences prefs;
	private int whistleCount = 0;
	
    @Override
    public void onCreate() {    	     	        
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Any earlier recorder and detector are torn down first, so only one set holds the microphone.
     */
    private void startDetection(){
		alarmTriggered = false;
    	try{
    		stopDetection(); 			
    	}catch(Exception ex){}
    	       		       		
		recorder = new AudioRecorder();      		
		recorder.startRecording();
		detector = new WhistleDetector(recorder);
		detector.setListener(this);      		
		detector.start();
    }
    
    /**
     * Clearing the worker ends the detector loop at its next check. Removing the listener stops
     * any later callbacks from reaching this service. The recorder is then stopped and released.
     */
    private void stopDetection(){     	    	
    	if(detector != null){
    		detector.stopWorker();
    		detector.setListener(null);    
    		detector = null;
    	}
    	
    	if(recorder != null){
    		recorder.stopRecording();
    		recorder = null;
    	}
    }
    
    @SuppressLint("WrongConstant")
	private void openAlarmScreen(){
    	// The screen opens only when "running" is true, which the options and alarm screens clear.
    	// The service stops itself either way.
    	if(prefs.getBoolean("running",false) == true){
    		Intent dialogIntent = new Intent(getApplicationContext(), Activity3.class);
    		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(dialogIntent);
    	}
    	
    	this.stopSelf();
	}
    
    @Override
    public void onWhistleDetected() {    	    	
    	// The two-second window is measured from the first detection of a burst, because
    	// lastWhistleTime only changes when the count resets. For example, with sensitivity 8, the
    	// burst needs 3 more detections within two seconds of the first, so 4 in total.
    	final long now = System.currentTimeMillis();
    	final long elapsed = now - lastWhistleTime;
    	    	
    	if(elapsed > 2000){
    		whistleCount = 0;
			lastWhistleTime = now;			
		}else{	
			whistleCount++;
			if(whistleCount >= 11 - prefs.getInt(Settings.sensitivityKey,Settings.sensitivityDefault)){
				if(alarmTriggered == false){
					stopDetection();
					alarmTriggered = true;
					whistleCount = -1;					
					openAlarmScreen();
				}
			}			
		}				    	 
    }         
    
    @SuppressLint("WrongConstant")
	public int onStartCommand(Intent intent, int flags, int startId) {	    	
    	Log.v("A","RUNNED");
    	// onWhistleDetected reads prefs, so it is loaded here before detection can start.
    	prefs = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
      	// A null intent, or one with no extras, starts detection. Extras without an "action" key
      	// do nothing.
      	if((intent != null) && (intent.getExtras() != null)){
    		if(intent.getExtras().containsKey("action")){
    			if(intent.getStringExtra("action").equals("start")){    		   		   	    	    		
        	    	startDetection();
    			}
    			if(intent.getStringExtra("action").equals("stop")){
    				stopDetection();
    				stopSelf();
    			}
    		}
    	}else{
    		startDetection();	
    	}
    	
		return super.onStartCommand(intent, flags, startId);        	    
    }           
}
