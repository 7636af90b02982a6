/*
 * Each test launches Activity1 through PromoTest.launch with NOWHERE, so no promo data arrives and
 * only the built-in icons and texts appear. The notification shadow and the application shadow's
 * started and stopped service queues record what the screen asks of Vca. Every getNext... call
 * removes the intent it returns, so the assertions must follow the order in which the intents were
 * sent.
 */
package com.mivozo.whistlephonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** The main screen (Activity1): its views, the on/off switch, the dialogs and the promo icons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The notification shadow records every notify and cancel, so the tests can read
		// notification 5 back by its id.
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static int drawable(Activity1 main, int id) {
		// Gives the drawable resource an ImageView was last set from. A view that is not an
		// ImageView fails the cast.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mainScreenShowsItsControlsAndTheFirstFourAppsNotInstalled() {
		PromoTest.install("com.mivozo.clapphonefinder");
		PromoTest.install("com.tecnometro.craftjump");
		// Installed packages are left out of the built-in promo list. Here ad1 shows
		// jujuonthebeat, while in PromoTest, with clapphonefinder not installed, ad1 shows
		// clapphonefinder.
		Activity1 main = PromoTest.launch(PromoTest.NOWHERE);

		assertEquals(R.drawable.awe, drawable(main, R.id.onoff));
		assertTrue(main.findViewById(R.id.options).isShown());
		assertTrue(main.findViewById(R.id.info).isShown());
		assertEquals("Privacy policy", ((TextView) main.findViewById(R.id.textView2)).getText().toString());
		assertEquals("More apps", ((TextView) main.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Works no matter if screen is ON or OFF", ((TextView) main.findViewById(R.id.screeninfo)).getText().toString());
		assertEquals(R.drawable.jujuonthebeat, drawable(main, R.id.ad1));
		assertEquals(R.drawable.bikescream, drawable(main, R.id.ad2));
		assertEquals(R.drawable.mobilenumberlocator, drawable(main, R.id.ad3));
		assertEquals(R.drawable.musictime, drawable(main, R.id.ad4));
		assertTrue(main.findViewById(R.id.ad4).isShown());

		// Settings persist within a test, so the relaunch reads screen-only mode and changes the
		// info text.
		DetectionTest.prefs().edit().putBoolean(Settings.screenKey, true).commit();
		main = PromoTest.launch(PromoTest.NOWHERE);
		assertEquals("Works only when screen is OFF", ((TextView) main.findViewById(R.id.screeninfo)).getText().toString());
	}

	@Test
	public void switchingOnStartsVcaAndSwitchingOffStopsIt() {
		Activity1 main = PromoTest.launch(PromoTest.NOWHERE);
		main.findViewById(R.id.onoff).performClick();

		// The first click expects a start intent with action "start", the waiting notification
		// that opens Activity2, and the cxz icon.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(Vca.class.getName(), start.getComponent().getClassName());
		assertEquals("start", start.getStringExtra("action"));
		Notification waiting = notifications.getNotification(5);
		assertEquals("Waiting for whistle", shadowOf(waiting).getContentText());
		assertEquals(Activity2.class.getName(), shadowOf(waiting.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(R.drawable.cxz, drawable(main, R.id.onoff));

		main.findViewById(R.id.onoff).performClick();
		// Switching off sends a "stop" start intent before stopService, and both are queued in
		// that order.
		assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(notifications.getNotification(5));
		assertEquals(R.drawable.awe, drawable(main, R.id.onoff));
	}

	@Test
	public void screenOnlyModeGoesHomeAndDetectsWhileTheScreenIsOff() {
		DetectionTest.prefs().edit().putBoolean(Settings.screenKey, true).commit();
		Activity1 main = PromoTest.launch(PromoTest.NOWHERE);
		main.findViewById(R.id.onoff).performClick();

		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// In screen-only mode the click only goes home and posts the notification. The service
		// waits for the screen to turn off.
		assertNull(shadowOf(app).getNextStartedService());
		assertNotNull(notifications.getNotification(5));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Broadcast receivers run only when the main looper is idled, so no service intent exists
		// before this call.
		ShadowLooper.idleMainLooper();
		assertEquals("start", shadowOf(app).getNextStartedService().getStringExtra("action"));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void infoAndPrivacyOpenTheirDialogs() {
		Activity1 main = PromoTest.launch(PromoTest.NOWHERE);
		int[] views = {R.id.info, R.id.textView2};
		String[] titles = {"FAQ", "Privacy policy"};
		for (int i = 0; i < views.length; i++) {
			main.findViewById(views[i]).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(titles[i], shadowOf(dialog).getTitle().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The positive button's dismissal is posted as a message, so the looper must run
			// before isShowing turns false.
			ShadowLooper.idleMainLooper();
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void promoIconOpensItsStorePage() {
		Activity1 main = PromoTest.launch(PromoTest.NOWHERE);
		main.findViewById(R.id.ad2).performClick();
		assertEquals("market://details?id=com.mivozo.jujuonthatbeat", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void laterLaunchesAskForARatingUntilOkIsTapped() {
		DetectionTest.prefs().edit().putBoolean("one", true).commit();
		Activity1 main = null;
		Dialog rating = null;
		// The rating dialog does not appear on every launch. The loop relaunches up to 40 times
		// and stops at the first dialog, and if none appears rating stays null and the next line
		// fails.
		for (int i = 0; i < 40 && rating == null; i++) {
			main = PromoTest.launch(PromoTest.NOWHERE);
			rating = ShadowDialog.getLatestDialog();
		}
		assertNotNull(rating.findViewById(R.id.ratingBar1));
		rating.findViewById(R.id.ok).performClick();
		// The default of true means that only a written false passes this check.
		assertFalse(DetectionTest.prefs().getBoolean("rating", true));
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
		assertFalse(rating.isShowing());

		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
