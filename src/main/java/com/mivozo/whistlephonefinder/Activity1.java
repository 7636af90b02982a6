/*
 * Runs the main screen of a whistle-based phone finder and the promotion and interstitial-ad logic
 * around it. The on/off button flips the "running" preference. It then starts or stops the Vca
 * service directly, or, when the Settings.screenKey mode is on, registers a screen on/off receiver
 * that starts or stops Vca. Notification id 5 marks the active state. Promotion icons first come
 * from a built-in package list. initViews then starts ConfigLoadTask, which fills remotePackages
 * and imageUrls; BitmapLoadTask downloads the matching images, and refreshAdViews swaps them in,
 * in that order. Separately, ImageUrlTask and AppCheckTask fetch plain text that may lead to an
 * AdDialog or an interstitial.
 */
package com.mivozo.whistlephonefinder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity1 extends Activity {
    /**
     * Paired by index with packKeys: the config value under pack1 goes with the image under
     * image1, and so on, and ConfigLoadTask reads the pairs in this order.
     */
    public static final String[] imageKeys = {"image1","image2","image3","image4"};
    public static final String[] packKeys = {"pack1","pack2","pack3","pack4"};

    /**
     * Address of the JSON object that ConfigLoadTask reads for the pack and image keys.
     */
    public static String configUrl =  "https://pastebin.com/raw/VQaPDyyK";

    /**
     * Starts as the address whose plain-text body ImageUrlTask fetches; ImageUrlTask then
     * overwrites this field with that body, and ImageDownloadTask downloads from whatever value
     * the field holds when it runs.
     */
    String imageUrl = "https://pastebin.com/raw/JQeQPwbm";
    /**
     * AppCheckTask reads this text and takes the package name from it as the part after the first
     * "=" in the first space-separated token.
     */
    String packageUrl = "https://pastebin.com/raw/VLhiCUjv";

    /**
     * Alias of this activity for use inside anonymous listeners and inner tasks, where this refers
     * to the inner object.
     */
    private Activity activity = this;

    private ImageView onOffButton;
    private ImageView infoButton;
    private Context context;
    private SharedPreferences prefs;
    private InterstitialAd adManager;
    private TextView screenInfoView;
    private AdRequest adRequest;
    /**
     * Static so a later instance of this activity can unregister a receiver that an earlier
     * instance registered on the application context.
     */
    private static BroadcastReceiver screenReceiver;

    /**
     * Parallel to packageNames: drawableIds[i] is the icon shown for packageNames[i], so both
     * arrays must keep the same length and order.
     */
    private static final int[] drawableIds = {R.drawable.clapphonefinder,R.drawable.jujuonthebeat,R.drawable.craftjump,R.drawable.bikescream,R.drawable.mobilenumberlocator,R.drawable.musictime,R.drawable.qrcodescanner,R.drawable.mp3cutter};
    private static final String[] packageNames = {"com.mivozo.clapphonefinder","com.mivozo.jujuonthatbeat","com.tecnometro.craftjump","com.mivozo.bikescream","com.mivozo.mobilenumberlocator","com.tecnometro.musictime","com.mivozo.qrcodereader","com.mivozo.mp3cutterringtonemaker"};

    /**
     * Kept aligned with visiblePackages by initViews; refreshAdViews empties it and shows
     * downloaded bitmaps instead.
     */
    private ArrayList<Integer> visibleIcons = new ArrayList();

    /**
     * Four promotion slots; only the first four visible packages are ever shown.
     */
    private ImageView[] adViews = new ImageView[4];

    /**
     * Set when initViews starts the config load; BitmapLoadTask compares against it to decide
     * whether to delay the icon swap.
     */
    public long lastLoadTime;

    /**
     * remotePackages and imageUrls are filled by ConfigLoadTask in key order, and remoteBitmaps by
     * BitmapLoadTask with the same indices, holding null where a package is installed.
     */
    public List<String> remotePackages = new ArrayList<>();
    public List<Bitmap> remoteBitmaps = new ArrayList<>();
    /**
     * Filled by refreshAdViews alongside visiblePackages, so that adBitmaps.get(i) is read for
     * slot i.
     */
    public  List<Bitmap> adBitmaps = new ArrayList<>();
    public List<String> imageUrls = new ArrayList<>();

    private Animation fadeInAnim;
    private Animation slideAnim;

    private LinearLayout adLayout;


    /**
     * Click listeners look up this field by index at click time, so replacing the list changes
     * where existing listeners send the user.
     */
    private ArrayList<String> visiblePackages = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Shows the interstitial before the normal back handling finishes the activity.
        adManager.show();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen window that stays lit while this screen is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;
        // One preference file, named after the package, holds "one", "rating", "running" and the
        // Settings.screenKey value.
        prefs = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
        // The single AdRequest built here is reused by every later loadAd call.
        adRequest = new AdRequest.Builder().build();
        adManager = new InterstitialAd(getApplicationContext());
        adManager.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adManager.loadAd(adRequest);
        setContentView(R.layout.open);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            adManager.loadAd(adRequest);
        }
        // "one" marks that the first launch happened; that launch always runs both remote text
        // tasks, and commit() writes the flag before the listeners below are set up.
        if (!prefs.getBoolean("one", false)) {
            new ImageUrlTask(getApplicationContext()).execute();
            new AppCheckTask(getApplicationContext()).execute();
            prefs.edit().putBoolean("one", true).commit();
        } else {
            // Later launches use two coin flips. With probability 1/2, the rating dialog runs if
            // "rating" is still true (default true), otherwise an ad is shown. With probability
            // 1/4 the remote text tasks run, and with the remaining 1/4 an ad is shown.
            boolean rate = prefs.getBoolean("rating",true);
            boolean ad = new Random().nextBoolean();
            if (ad) {
                if (rate) {
                    new RatingDialog().showRatingDialog(this);
                } else {
                    showAd();
                }
            } else {
                boolean addialog = new Random().nextBoolean();
                if (addialog) {
                    new ImageUrlTask(getApplicationContext()).execute();
                    new AppCheckTask(getApplicationContext()).execute();
                } else {
                    showAd();
                }
            }
        }

        findViewById(R.id.options).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(context, Activity2.class));
            }

        });
        onOffButton = findViewById(R.id.onoff);
        onOffButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View arg0) {
                // The flag is committed before it is read back, so the branch below acts on the
                // new state.
                boolean running = prefs.getBoolean("running", false);
                prefs.edit().putBoolean("running",!running).commit();
                if (!(prefs.getBoolean("running", false))) {
                    // Turning off: the receiver is removed, Vca gets a "stop" action through
                    // startService, and only after that is stopService called. Notification 5 is
                    // cancelled, the same id that showNotification posts.
                    unregisterScreenReceiver();
                    Intent serviceIntent = new Intent(getApplicationContext(), Vca.class);
                    serviceIntent.putExtra("action", "stop");
                    startService(serviceIntent);
                    stopService(serviceIntent);
                    try {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(5);
                    } catch (Exception ignored) {

                    }
                } else {
                    // Screen-off mode does not start Vca now: the receiver starts it at the next
                    // screen-off, and the home screen is opened so the user can turn the screen
                    // off.
                    if (prefs.getBoolean(Settings.screenKey, Settings.screenDefault)) {
                        registerScreenReceiver();
                        showNotification();
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    } else {
                        // Normal mode starts Vca at once with the "start" action.
                        Intent serviceIntent = new Intent(getApplicationContext(), Vca.class);
                        serviceIntent.putExtra("action", "start");
                        startService(serviceIntent);
                        showNotification();
                    }
                }
                // Updates the icon from the stored flag after either branch.
                updateOnOffIcon();
            }

        });

        infoButton = findViewById(R.id.info);
        infoButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("ResourceType")
            @Override
            public void onClick(View arg0) {
                // The FAQ dialog shows an interstitial when its positive button is pressed.
                new AlertDialog.Builder(context)
                        .setTitle("FAQ")
                        .setMessage("1. What if this app for?\nIf you can't find your phone this app can help you. Whistle to turn on the alert and find phone!"+"\n\n2. Does it work in silent mode?\nYes, this app can turn on sound alert even if phone is in silent mode."+"\n\n3. App is not working. Why?\nOpen OPTIONS and set higher SENSITIVITY.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface arg0, int arg1) {
                                showAd();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        });
        TextView privacy = findViewById(R.id.textView2);
        // This text view has no other action than showing an interstitial.
        findViewById(R.id.textView1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showAd();
            }

        });
        privacy.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("ResourceType")
            @Override
            public void onClick(View arg0) {
                // Not cancelable, so the dialog only closes through its button, which also shows
                // an interstitial.
                new AlertDialog.Builder(context)
                        .setTitle("Privacy policy")
                        .setMessage("'Whistle phone finder' has RECORD_AUDIO_PERMISSION for detecting sound of whistling."+"\n\n'Whistle finder' has CAMERA_PERMISSION to turn on the flashlight."+"\n\n'Whistle phone finder' uses admob advertising network. It's policy is here: https://support.google.com/admob/answer/6128543")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {


                            public void onClick(DialogInterface arg0, int arg1) {
                                showAd();
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        });
        // Fills the promotion row and starts the remote config load.
        initViews();
    }

    @Override
    protected void onResume() {
        // Re-read on every resume, so the icon and label follow the stored "running" and
        // Settings.screenKey values.
        updateOnOffIcon();
        screenInfoView = findViewById(R.id.screeninfo);
        if (prefs.getBoolean(Settings.screenKey, Settings.screenDefault)) {
            screenInfoView.setText("Works only when screen is OFF");
        } else {
            screenInfoView.setText("Works no matter if screen is ON or OFF");
        }
        super.onResume();
    }

    /**
     * Shows the interstitial only if one has loaded, then always requests the next one, so a later
     * call can show it; below API 14 it does nothing.
     */
    private void showAd() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (adManager.isLoaded()) {
                adManager.show();
            }
            adManager.loadAd(adRequest);
        }
    }

    /**
     * One drawable marks the running state and another the stopped state, chosen from the stored
     * flag rather than from the service itself.
     */
    private void updateOnOffIcon() {
        if (prefs.getBoolean("running", false)) {
            onOffButton.setImageResource(R.drawable.cxz);
        } else {
            onOffButton.setImageResource(R.drawable.awe);
        }
    }

    /**
     * Returns true when a running service's class name equals serviceClass's name, as reported by
     * ActivityManager.getRunningServices.
     */
    @SuppressLint("WrongConstant")
    private boolean isServiceRunning(Class<?> serviceClass) {
        assert ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)) != null;
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts an ongoing notification with id 5 whose tap opens Activity2 through a back stack built
     * by TaskStackBuilder; below Honeycomb nothing is posted, and a missing builder method is
     * ignored.
     */
    @SuppressLint({"NewApi", "WrongConstant"})
    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Notification.Builder builder = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setContentText("Waiting for whistle");
                Intent resultIntent = new Intent(this, Activity2.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse and update
                // the same PendingIntent.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(5,builder.build());
            } catch (NoSuchMethodError ignored) {

            }
        }
    }

    /**
     * unregisterReceiver throws if the receiver is null or not registered; only in that case is
     * the reference cleared.
     */
    private void unregisterScreenReceiver() {
        try {
            getApplicationContext().unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
            screenReceiver = null;
        }
    }

    private void registerScreenReceiver() {
        // Registers nothing unless "running" is already true, which the on/off listener stores
        // before calling this.
        if (prefs.getBoolean("running", false)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // The receiver re-reads the screen setting on every broadcast. Screen-off restarts
            // Vca: it stops Vca first if isServiceRunning finds it, then starts it with "start".
            // Screen-on stops Vca.
            screenReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context arg0, Intent intent) {
                    String action = intent.getAction();

                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        if (prefs.getBoolean(Settings.screenKey, Settings.screenDefault)) {
                            if (isServiceRunning(Vca.class)) {
                                Intent stopIntent = new Intent(getApplicationContext(), Vca.class);
                                stopIntent.putExtra("action", "stop");
                                startService(stopIntent);
                                stopService(stopIntent);
                            }
                            Intent startIntent = new Intent(getApplicationContext(), Vca.class);
                            startIntent.putExtra("action", "start");
                            startService(startIntent);
                        }
                    } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        if (prefs.getBoolean(Settings.screenKey, Settings.screenDefault)) {
                            Intent stopIntent = new Intent(getApplicationContext(), Vca.class);
                            stopIntent.putExtra("action", "stop");
                            startService(stopIntent);
                            stopService(stopIntent);
                        }
                    }
                }

            };
            // Registered on the application context, so it keeps receiving after this activity is
            // destroyed until unregisterScreenReceiver removes it.
            getApplicationContext().registerReceiver(screenReceiver, filter);
        }
    }

    @SuppressLint("WrongConstant")
    private void initViews() {
        // Loads the two animations and the four slot views that refreshAdViews also uses.
        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation);
        slideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation2);
        adLayout = findViewById(R.id.adLayout);
        adViews[0] = findViewById(R.id.ad1);
        adViews[1] = findViewById(R.id.ad2);
        adViews[2] = findViewById(R.id.ad3);
        adViews[3] = findViewById(R.id.ad4);

        // Skips installed apps but keeps icons aligned. Example: if the 2nd and 5th packages are
        // installed, the slots get the 1st, 3rd, 4th and 6th, and the 7th and 8th are left out.
        for (int i=0; i<packageNames.length; i++) {
            if (!isPackageInstalled(packageNames[i])) {
                visiblePackages.add(packageNames[i]);
                visibleIcons.add(drawableIds[i]);
            }
        }
        for (int i=0; i<visiblePackages.size(); i++) {
            // The row fades in once, and only when at least one package is visible.
            if (i == 0) {
                adLayout.startAnimation(fadeInAnim);
            }
            if (i<adViews.length) {
                adViews[i].setVisibility(View.VISIBLE);
                adViews[i].setImageResource(visibleIcons.get(i));
                // Copied to a final local so the listener keeps this slot's index.
                final int index = i;
                adViews[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The market: URI opens the store page; if nothing can handle it, the
                        // thrown exception leads to an interstitial instead.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id="+visiblePackages.get(index)));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            showAd();
                        }
                    }

                });
            }
        }
        // The "" argument is ignored by ConfigLoadTask.doInBackground.
        lastLoadTime = System.currentTimeMillis();
        new ConfigLoadTask().execute("");
    }

    /**
     * Replaces the promotions with the remote ones whose packages are not installed. It plays
     * slideAnim, and 1400 ms later hides all four slots, then shows and binds one slot per visible
     * package, fading the row in on the last. Exceptions in the synchronous part are swallowed,
     * which leaves the current row in place.
     */
    private void refreshAdViews() {
        try {
            // A fresh list is assigned, and the listeners from initViews read the field at click
            // time, so they now resolve against the remote packages.
            visiblePackages.clear();
            visibleIcons.clear();
            visiblePackages = new ArrayList<>();
            visibleIcons = new ArrayList<>();
            for (int i=0; i<remotePackages.size(); i++) {
                // An index is taken only when its package is absent, and its bitmap is appended at
                // the same position.
                if (!isPackageInstalled(remotePackages.get(i))) {
                    visiblePackages.add(remotePackages.get(i));
                    adBitmaps.add(remoteBitmaps.get(i));
                }
            }
            if (visiblePackages.size() > 0) {
                adLayout.startAnimation(slideAnim);
                new Handler().postDelayed(new Runnable() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void run() {
                        adViews[0].setVisibility(View.INVISIBLE);
                        adViews[1].setVisibility(View.INVISIBLE);
                        adViews[2].setVisibility(View.INVISIBLE);
                        adViews[3].setVisibility(View.INVISIBLE);
                        // Skips rebinding when the activity is finishing by the time the delayed
                        // swap runs.
                        if(!activity.isFinishing()) {
                            for (int i = 0; i < visiblePackages.size(); i++) {
                                adViews[i].setVisibility(View.VISIBLE);
                                // Width 0 with weight 1 splits the row evenly among the shown
                                // slots.
                                adViews[i].setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                if (i == visiblePackages.size() - 1) {
                                    adLayout.startAnimation(fadeInAnim);
                                }
                                if (i < adViews.length) {
                                    adViews[i].setImageBitmap(adBitmaps.get(i));
                                    final int index = i;
                                    adViews[i].setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View arg0) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=" + visiblePackages.get(index)));
                                                activity.startActivity(intent);
                                            } catch (Exception e) {
                                                showAd();
                                            }
                                        }

                                    });
                                }
                            }
                        }
                    }
                }, 1400);

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a POST to the url, reads the body and parses it as JSON. Each step swallows its
     * exceptions, and the next step works with whatever the shared static fields then hold.
     */
    static class JsonFetcher {
        static InputStream stream = null;
        static String responseText = "";
        static JSONObject json = null;

        public JSONObject fetchJson(String url) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                stream = httpEntity.getContent();
            } catch (Exception ignored) {
            }

            try {
                // Decoded as ISO-8859-1; readLine drops line breaks, so the lines are joined with
                // nothing between them.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "iso-8859-1"), 8);
                StringBuilder string = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    string.append(line);
                }

                stream.close();
                responseText = string.toString();
            } catch (Exception ignored) {
            }

            try {
                json = new JSONObject(responseText);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }

    /**
     * Reads four package and image pairs from the config and succeeds only if all four are present
     * and non-empty. A missing key makes getString throw a JSONException, which returns false, and
     * pairs added before the failure stay in the lists.
     */
    private class ConfigLoadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls){
            JSONObject config = new JsonFetcher().fetchJson(configUrl);
            remotePackages.clear();
            remotePackages = new ArrayList<>();
            // A null config ends the chain here, so the built-in promotions stay on screen.
            if (config == null) { return false; }
            for (int i=0; i<packKeys.length; i++) {
                try {
                    String packageName = config.getString(packKeys[i]);
                    if (packageName == null || packageName.equals("")) {
                        return false;
                    }
                    remotePackages.add(packageName);
                    String imageUrl = config.getString(imageKeys[i]);
                    if (imageUrl == null || imageUrl.equals("")) {
                        return false;
                    }
                    imageUrls.add(imageUrl);
                } catch (JSONException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Bitmaps load only after a successful config read, and only while the activity is
            // alive.
            if (result) {
                if (!activity.isFinishing()) {
                    new BitmapLoadTask().execute("");
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads one image per config slot, leaving null for packages that are already installed.
     * It reads indices 0 to 3 of imageUrls and remotePackages, which a true ConfigLoadTask result
     * guarantees exist.
     */
    class BitmapLoadTask extends AsyncTask<String, Void, String> {
        Bitmap[] bitmaps = new Bitmap[4];

        @Override
        protected String doInBackground(String... urls){
            for (int i=0; i<bitmaps.length; i++) {
                String url = imageUrls.get(i);
                if (!url.equals("")) {
                    if (isPackageInstalled(remotePackages.get(i))) {
                        bitmaps[i] = null;
                    } else {
                        bitmaps[i] = downloadBitmap(url);
                    }
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // remoteBitmaps always ends up with four entries here, some of them possibly null.
                remoteBitmaps.clear();
                remoteBitmaps = new ArrayList<Bitmap>();
                for (Bitmap bitmap : bitmaps) {
                    remoteBitmaps.add(bitmap);
                }
                if (remoteBitmaps.size() > 0) {
                    if (!activity.isFinishing()) {
                        // Delays the swap after a fast load. Example: if loading finished 3 s
                        // after lastLoadTime, refreshAdViews runs 4 s later; at 6 s it runs at
                        // once.
                        if (lastLoadTime < System.currentTimeMillis() - 5000) {
                            refreshAdViews();
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAdViews();
                                }
                            },4000);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Returns the decoded image, or null when the connection fails with an IOException or when
     * BitmapFactory cannot decode the data.
     */
    public Bitmap downloadBitmap (String url) {

        HttpURLConnection con = null;
        Bitmap bmp = null;
        try {
            URL ul = new URL(url);
            con = (HttpURLConnection) ul.openConnection();
            con.setDoInput(true);
            con.connect();
            InputStream is = con.getInputStream();
            bmp = BitmapFactory.decodeStream(is);
        } catch (IOException ignored) {
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return bmp;
    }

    /**
     * Looks the package up with flags 0; NameNotFoundException means it is absent.
     */
    public boolean isPackageInstalled(String packageName){
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fetches the text at packageUrl and parses a package name from it. If that package is not
     * installed, ImageDownloadTask downloads the image and shows an AdDialog. A failed fetch, an
     * installed package or a parse error all show an interstitial instead, while an empty body
     * does nothing.
     */
    private class AppCheckTask extends AsyncTask<String, Void, String> {
        /**
         * This is the context passed in, while Activity1.this.context used below is the activity
         * itself, which the isFinishing checks need.
         */
        private Context context;

        public AppCheckTask(Context context) {
            this.context = context;
        }
        private String fetchText (String urlString) throws IOException {
            InputStream is = null;
            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Reads give up after 10 s and connecting after 15 s, so a stalled server ends in
                // an IOException.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                // An error status makes getInputStream throw an IOException, which doInBackground
                // turns into a null result.
                conn.getResponseCode();
                is = conn.getInputStream();

                // Convert the InputStream into a string
                return readStream(is, 800);

                // Makes sure that the InputStream is closed after the app is
                // finished using it.
            } finally {
                // Closed in finally so the stream is released even when readStream throws.
                if (is != null) {
                    is.close();
                }
            }
        }

        // Reads one chunk of at most maxReadSize chars; an empty stream gives ""
        public String readStream (InputStream stream, int maxReadSize) throws IOException {
            // fetchText passes 800, so at most the first 800 chars of the body are ever parsed.
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[maxReadSize];
            int length = reader.read(buffer);
            return new String(buffer, 0, Math.max(length, 0));
        }
        @Override
        protected String doInBackground(String... urls) {
            try {
                return fetchText(packageUrl);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            String packageName;
            if (result == null) {
                if(!((Activity)Activity1.this.context).isFinishing()) {
                    showAd();
                }
                return;
            }
            if (result.equals("")) { return; }

            try {
                // Example: "id=com.example.app extra" splits to "id=com.example.app", then to
                // "com.example.app". Text without "=" throws ArrayIndexOutOfBoundsException, which
                // is caught below.
                packageName = result.split(" ")[0].split("=")[1];
                if (!isInstalled(packageName,context)) {
                    new ImageDownloadTask(packageName).execute();
                } else {
                    if(!((Activity)Activity1.this.context).isFinishing()) {
                        showAd();
                    }
                }
            } catch (Exception ignored) {
                if(!((Activity)Activity1.this.context).isFinishing()){
                    showAd();
                }
            }
        }
        @SuppressLint("WrongConstant")
        private boolean isInstalled(String packageName,Context context) {
            try {
                 context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException ignored){
                return false;
            }
        }
    }

    /**
     * Fetches the text at the current imageUrl and stores it back into that field.
     * ImageDownloadTask reads the field when it runs, so it uses the fetched text only if this
     * task's onPostExecute has already run.
     */
    private class ImageUrlTask extends AsyncTask<String, Void, String> {
        private Context context;

        public ImageUrlTask(Context context) {
            this.context = context;
        }
        private String fetchText (String urlString) throws IOException {
            InputStream is = null;
            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                conn.getResponseCode();
                is = conn.getInputStream();
                return readStream(is, 800);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        // Reads one chunk of at most maxReadSize chars; an empty stream gives ""
        public String readStream (InputStream stream, int maxReadSize) throws IOException {
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[maxReadSize];
            int length = reader.read(buffer);
            return new String(buffer, 0, Math.max(length, 0));
        }
        @Override
        protected String doInBackground(String... urls) {
            try {
                // The response is capped at 800 chars by readStream.
                return fetchText(imageUrl);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty result leaves imageUrl unchanged.
            if (result != null && !result.equals("")) {
                try {
                    imageUrl = result;
                } catch (Exception e) {
                    Log.d("Error", "No carg\u00f3 la imagen");
                }
            }
        }
    }

    /**
     * Downloads the image at imageUrl and passes it, with the package name from AppCheckTask, to
     * an AdDialog.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        private String packageName;

        public ImageDownloadTask(String packageName) {
            this.packageName = packageName;
        }

        public Bitmap downloadImage (String url) {

            HttpURLConnection con = null;
            Bitmap bmp = null;
            try {
                URL ul = new URL(url);
                con = (HttpURLConnection) ul.openConnection();
                con.setDoInput(true);
                con.connect();
                InputStream is = con.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
            } catch (IOException ignored) {
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return bmp;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // imageUrl is read here, on the background thread, at the moment the task runs.
            return downloadImage(imageUrl);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Nothing is shown when the download failed and returned null.
            if (result != null && packageName != null) {
                AdDialog ad = new AdDialog();
                // context is the activity field set in onCreate, since this class declares no
                // context of its own.
                if (!((Activity)context).isFinishing()) {
                    ad.show(activity, packageName, result);
                }
            }
        }
    }

}
