/*
 * Robolectric shadows record what Activity3 and Activity2 do to the system services, the
 * MediaPlayer, the camera and the preferences. Ringtones answers ringtone queries for the media
 * authority, so the options spinner and the alarm's sound have fixed rows to work from. Preference
 * reads use a default opposite to the expected value, so only an actual write passes.
 */
package com.mivozo.whistlephonefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The alarm screen (Activity3) and the options screen (Activity2). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/** Answers the ringtone query: two rows on internal storage, none on external. */
	public static class Ringtones extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "uri", "title_key"});
			// Queries for external storage get an empty cursor with the same columns, so only the
			// two internal rows are ever listed.
			if (!uri.getPathSegments().contains("internal")) {
				return cursor;
			}
			cursor.addRow(new Object[] {11, "Bell", "content://media/internal/audio/media", "bell"});
			cursor.addRow(new Object[] {12, "Chime", "content://media/internal/audio/media", "chime"});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(Ringtones.class, "media");
	}

	@Test
	public void alarmRingsVibratesFlashesAndStopsOnTap() throws Exception {
		Uri chime = Uri.parse("content://media/internal/audio/media/12");
		// ShadowMediaPlayer needs media info for a data source before it will prepare it: a
		// duration of 1000 ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chime), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted beforehand, so the later check that no notifications remain shows the alarm
		// removed it.
		notifications.notify(5, new Notification());
		DetectionTest.prefs().edit().putBoolean("running", true).putInt(Settings.ringtoneKey, 1)
				.putInt(Settings.volumeKey, 3).commit();

		ActivityController<Activity3> controller = Robolectric.buildActivity(Activity3.class).setup();
		Activity3 alarm = controller.get();

		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Starts at once, vibrates 500 ms, pauses 500 ms, and repeats from index 0 until
		// cancelled.
		assertArrayEquals(new long[] {0, 500, 500}, shadowOf(vibrator).getPattern());
		assertEquals(0, shadowOf(vibrator).getRepeat());
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(app, chime), shadowOf(player).getDataSource());
		assertTrue(player.isLooping());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		Field cameraField = Activity3.class.getDeclaredField("camera");
		cameraField.setAccessible(true);
		// The camera field is static, hence get(null). It is read through reflection because the
		// test has no other access to it.
		Camera camera = (Camera) cameraField.get(null);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		View all = alarm.findViewById(R.id.all);
		Set<Integer> colours = new HashSet<>();
		// Up to 20 passes of 60 ms each (1.2 s of real time), idling the looper each pass, until
		// two background colours have been seen.
		for (int i = 0; i < 20 && colours.size() < 2; i++) {
			Thread.sleep(60);
			ShadowLooper.idleMainLooper();
			colours.add(((ColorDrawable) all.getBackground()).getColor());
		}
		assertEquals(new HashSet<>(Arrays.asList(Color.BLACK, Color.WHITE)), colours);

		assertFalse(DetectionTest.prefs().getBoolean("running", true));
		assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(notifications).size());

		// A single tap is expected to cancel the vibration, release the player and camera, and
		// return to Activity1.
		all.performClick();
		assertTrue(shadowOf(vibrator).isCancelled());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Activity1.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(alarm.isFinishing());
		controller.pause();
	}

	@Test
	public void leavingTheAlarmStopsItAfterFourSeconds() {
		ActivityController<Activity3> alarm = Robolectric.buildActivity(Activity3.class).setup();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		alarm.pause();
		// After 3.9 s nothing has stopped, and after 4.1 s in all the vibration is cancelled, so
		// the stop falls between the two.
		ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
		assertFalse(shadowOf(vibrator).isCancelled());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(vibrator).isCancelled());
	}

	@Test
	public void optionsStopDetectionAndStoreEachSetting() {
		DetectionTest.prefs().edit().putBoolean("running", true).commit();
		Activity2 options = Robolectric.buildActivity(Activity2.class).setup().get();
		// Just opening the options clears running and stops Vca.
		assertFalse(DetectionTest.prefs().getBoolean("running", true));
		assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// With no flash feature declared (the default here), the flash box is hidden.
		assertEquals(View.INVISIBLE, options.findViewById(R.id.flash).getVisibility());

		((CheckBox) options.findViewById(R.id.vibr)).setChecked(false);
		((CheckBox) options.findViewById(R.id.screen)).setChecked(true);
		((SeekBar) options.findViewById(R.id.seekBar1)).setProgress(7);
		((SeekBar) options.findViewById(R.id.vol)).setProgress(2);
		Spinner ringtone = options.findViewById(R.id.ringtone);
		assertEquals("Chime", ringtone.getAdapter().getItem(1));
		ringtone.setSelection(1);
		// A Spinner reports a selection through a posted notification, so the looper is idled
		// before the stored index is read.
		ShadowLooper.idleMainLooper();
		((CheckBox) options.findViewById(R.id.sound)).setChecked(false);
		// Turning sound off hides both the ringtone choice and the volume bar.
		assertEquals(View.INVISIBLE, ringtone.getVisibility());
		assertEquals(View.INVISIBLE, options.findViewById(R.id.vol).getVisibility());

		// Each setting is stored as soon as its control changes, with no save step in between.
		assertFalse(DetectionTest.prefs().getBoolean(Settings.vibrateKey, true));
		assertTrue(DetectionTest.prefs().getBoolean(Settings.screenKey, false));
		assertEquals(7, DetectionTest.prefs().getInt(Settings.sensitivityKey, 0));
		assertEquals(2, DetectionTest.prefs().getInt(Settings.volumeKey, 0));
		assertEquals(1, DetectionTest.prefs().getInt(Settings.ringtoneKey, 0));
		assertFalse(DetectionTest.prefs().getBoolean(Settings.soundKey, true));

		options.findViewById(R.id.back).performClick();
		assertEquals(Activity1.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(options.isFinishing());
	}

	@Test
	public void flashBoxShowsAndStoresOnlyWithFlashHardware() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Activity2 options = Robolectric.buildActivity(Activity2.class).setup().get();
		CheckBox flash = options.findViewById(R.id.flash);
		assertEquals(View.VISIBLE, flash.getVisibility());
		flash.setChecked(false);
		// The default of true means that only a written false passes.
		assertFalse(DetectionTest.prefs().getBoolean(Settings.flashKey, true));
	}
}
