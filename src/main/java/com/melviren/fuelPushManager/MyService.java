/*
 * A started Android service that runs a once-a-second countdown on its Handler. Each tick reads
 * two counters from the "TimeToNotify" preferences or continues from memory, decrements them,
 * writes them back and posts a notification when each one crosses zero. The energy counter is in
 * milliseconds and drops by 1000 per tick, while the reminder counter drops by 1 per tick. Setting
 * the static StopService flag makes the next tick zero both stored values and stop the service.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	
	/**
	 * While false, the next tick reloads both counters from preferences; updateTime sets it true
	 * after loading and the stop path resets it.
	 */
	public static boolean isServiceActive = false;
	/**
	 * Only checked at the start of a tick, so a stop request takes effect up to a second later.
	 */
	public static boolean StopService = false;
	
	public static String PackageName;
	public static String ReminderText;
	public static String EnergyText;
	
	Bitmap bmp = null;
	
	 /**
	  * In-memory copies of the stored counters; because preferences are rewritten every tick, a
	  * recreated service resumes from the last saved values.
	  */
	 int energyPushTimeLeft;
     int reminderTimeLeft;
    
     private final Handler mHandler = new Handler();

     @Override
     public void onCreate() 
     {
    	super.onCreate();
    	isServiceActive = false;
    	StopService = false;
    	// Clearing pending callbacks before the first post keeps a single tick chain running.
    	stopTimer();
    	Log.e("", " Service Start");
    	mHandler.postDelayed(mUpdateTime, 1000);
     }
    	
    @Override
 	public int onStartCommand(Intent intent, int flags, int startId) {

 		// START_STICKY lets the system recreate the service after it is killed, and onCreate then
 		// restarts the countdown.
 		return START_STICKY;
 	}
 	
 	@Override
 	public IBinder onBind(Intent intent) {
 		return null;
 	}
 	
 	
 	/**
 	 * An exception in a tick stops the service without rescheduling, ending the chain.
 	 */
 	Runnable mUpdateTime = new Runnable() {

         public void run() {
             try {
            	 updateTime();
             }
             catch(Exception e) {
            	 stopSelf();
             }
         }
     };
     
     // Runs once a second: counts down the stored timers and shows the pushes when they run out
     void updateTime()
     {
    	 Log.e("", " timer started ");
    	 
    	 if (StopService == true) 
    	 {
    		 mHandler.removeCallbacks(mUpdateTime);
    		 Log.e("", " pause service called");
    		 
    		 SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify",MODE_PRIVATE);
 	         SharedPreferences.Editor prefEditor = settings.edit();
 	         prefEditor.putInt("TimeInMilis", 0);
 	         prefEditor.commit();
 	         
 	         prefEditor.putInt("ReminderCallDuration", 0);
	         prefEditor.commit();
	            	
	         isServiceActive = false;

    		 stopSelf();
    	 }
    	 else
    	 {
    		 if (isServiceActive == false) 
    		 {
    			 isServiceActive = true;
	    		 SharedPreferences settings = getSharedPreferences("TimeToNotify", MODE_PRIVATE);
	    		 int energyPushTime = settings.getInt("TimeInMilis", 0);
	    		 Log.e("", " energyPushTime = " + energyPushTime);
	    		 
	    		 int timeReminder = settings.getInt("ReminderCallDuration", 0);
	    		 Log.e("", " timeReminder = " + timeReminder);
	    		 
	    		 energyPushTimeLeft = energyPushTime;
	    		 reminderTimeLeft  = timeReminder;
	    		
    		 }
    		 
    		 // The window [-1000, 0) is as wide as the step, so exactly one tick lands in it. For
    		 // example, 2500 becomes 1500, then 500, then -500 (push), then -1500 (no push).
    		 energyPushTimeLeft = energyPushTimeLeft - 1000;
        	 Log.e("", ""+energyPushTimeLeft);
        	 
        	 SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify",MODE_PRIVATE);
 	         SharedPreferences.Editor prefEditor = settings.edit();
 	         prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
 	         prefEditor.commit();
 	         
         	 // The reminder counts ticks, so its window of exactly -1 is hit once.
         	 reminderTimeLeft = reminderTimeLeft - 1;
        	 Log.e("", ""+reminderTimeLeft);
        	 
	         prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
	         prefEditor.commit();
        	
			if(energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000 )
			{
				String title = "Your Energy is Full!!";
				String text = "Help!! I am stuck in a store full of Dinos.";
				showPush(title,text,1);
			}
			
			if(reminderTimeLeft < 0 && reminderTimeLeft >= -1 )
			{
				String title = "You are being missed!!";
				String text = "Lets beat the hell out of all dinos in Superstore";
				showPush(title,text,2);
			}
        	 
			// The service stops only after both counters have passed their windows. Starting from
			// 0 and 0, tick one shows both pushes and tick two stops.
			if(reminderTimeLeft < -1 && energyPushTimeLeft < -1000)
			{
				Log.e("", " Stopping Service ");
	            stopSelf();
			}
			else
			{
				mHandler.postDelayed(mUpdateTime, 1000);
			}
    	 }
     }
    
     /**
      * The id is both the notification id and the PendingIntent request code, so pushes 1 and 2
      * replace only their own earlier instance.
      */
     void showPush(CharSequence title,CharSequence text,int id)
     {
    	 Log.e("showPush", title.toString());
    	 NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	 Resources res = getResources();
    	 int icon;
		 try {
			 icon = getPackageManager().getApplicationInfo("com.gs.supermarket.thief.escapedash", 0).icon;
		 } catch (PackageManager.NameNotFoundException e) {
			 // Falls back to a drawable named app_icon in that package when the package lookup
			 // fails.
			 icon = res.getIdentifier("app_icon", "drawable", "com.gs.supermarket.thief.escapedash");
			 e.printStackTrace();
		 }

		 //main push 
		 Notification notification = new Notification(icon, title, System.currentTimeMillis());
		 //for launching application directly on click
		 Intent intent = getPackageManager().getLaunchIntentForPackage("com.gs.supermarket.thief.escapedash"); 
		 final PendingIntent activity = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		 notification.setLatestEventInfo(this, title, text, activity);
		 // The notification is removed from the shade once tapped.
		 notification.flags |= Notification.FLAG_AUTO_CANCEL;
		 notification.defaults |= Notification.DEFAULT_SOUND;
		 notification.defaults |= Notification.DEFAULT_VIBRATE;
		 if (mNotificationManager != null) {
			 mNotificationManager.notify(id, notification);
		 }
    	 
     }
     
     /**
      * Any exception from removing callbacks is ignored.
      */
     public void stopTimer()
     {
    	 try{
	    	 mHandler.removeCallbacks(mUpdateTime);
    	 }
    	 catch(Exception e ) {
    		 
    	 }
     }

}
