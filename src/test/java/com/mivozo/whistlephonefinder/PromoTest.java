/*
 * A JDK HttpServer on a free local port answers each path from the files map with 200, or 404 when
 * the path is missing, and logs every path in requests. launch() points Activity1's three URLs at
 * that base, and await() runs the main looper while the fetches run on other threads.
 * MainScreenTest reuses the static helpers launch, install and NOWHERE.
 */
package com.mivozo.whistlephonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The promo icons and the promo dialog, served by a local server in place of the remote host. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {
	/** A base URL where nothing listens. */
	static final String NOWHERE = "http://127.0.0.1:9";

	private HttpServer server;
	private String base;
	/**
	 * The server thread reads these collections while the test thread writes and polls them, hence
	 * the concurrent types.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();

	/** Starts the main screen as the launcher would, its promo data fetched from base. */
	static Activity1 launch(String base) {
		// The static field outlives one activity, so every launch sets it again. The two instance
		// URLs are set after construction but before setup() starts the lifecycle.
		Activity1.configUrl = base + "/config";
		ActivityController<Activity1> controller = Robolectric.buildActivity(Activity1.class);
		controller.get().imageUrl = base + "/image";
		controller.get().packageUrl = base + "/package";
		return controller.setup().get();
	}

	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Runs the main looper until done holds, while the tasks work on their own threads. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Waits at most 10 s, polling every 20 ms and idling the main looper each time so that
		// results posted back to the main thread are applied.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static byte[] png(int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black image 8 pixels tall. Tests identify which image landed in a view by its width
		// alone.
		ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the system pick a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			byte[] body = files.get(path);
			// A length of -1 sends a 404 with no body. A 200 declares the exact body length before
			// writing it.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void serve(String path, String text) {
		files.put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	private String config(String pack3) {
		return "{\"pack1\":\"com.promo.one\",\"image1\":\"" + base + "/1.png\",\n"
				+ "\"pack2\":\"com.promo.two\",\"image2\":\"" + base + "/2.png\",\n"
				+ (pack3 == null ? "" : "\"pack3\":\"" + pack3 + "\",") + "\"image3\":\"" + base + "/3.png\",\n"
				+ "\"pack4\":\"com.promo.four\",\"image4\":\"" + base + "/4.png\"}";
	}

	@Test
	public void remoteIconsOfAppsNotInstalledReplaceTheBuiltInOnes() throws Exception {
		serve("/config", config("com.promo.three"));
		for (int i = 1; i <= 4; i++) {
			// png(10 + i) gives widths 11 to 14 for /1.png to /4.png, so each icon can be traced
			// to its config pair.
			files.put("/" + i + ".png", png(10 + i));
		}
		install("com.promo.two");
		Activity1 main = launch(base);
		await(() -> main.remoteBitmaps.size() == 4);
		assertTrue(requests.contains("/1.png"));
		assertFalse("installed apps' images are not fetched", requests.contains("/2.png"));

		ImageView[] ads = {main.findViewById(R.id.ad1), main.findViewById(R.id.ad2), main.findViewById(R.id.ad3)};
		assertEquals(R.drawable.clapphonefinder, shadowOf(ads[0].getDrawable()).getCreatedFromResId());
		// Advances the looper clock 5.4 s. Until then ad1 still shows the built-in icon asserted
		// just above.
		ShadowLooper.idleMainLooper(4000 + 1400, TimeUnit.MILLISECONDS);
		assertEquals(11, ((BitmapDrawable) ads[0].getDrawable()).getBitmap().getWidth());
		assertEquals(13, ((BitmapDrawable) ads[1].getDrawable()).getBitmap().getWidth());
		// com.promo.two is installed, so its pair is skipped: ad2 gets pair three (13) and ad3
		// gets pair four (14), leaving ad4 hidden.
		assertEquals(14, ((BitmapDrawable) ads[2].getDrawable()).getBitmap().getWidth());
		assertFalse(main.findViewById(R.id.ad4).isShown());

		ads[1].performClick();
		assertEquals("market://details?id=com.promo.three",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void configWithAMissingOrEmptyPairKeepsTheBuiltInIcons() throws Exception {
		for (String pack3 : new String[] {null, ""}) {
			requests.clear();
			serve("/config", config(pack3));
			Activity1 main = launch(base);
			await(() -> requests.contains("/config"));
			Thread.sleep(300);
			ShadowLooper.idleMainLooper();
			Thread.sleep(300);
			// Advances 6 s, longer than the 5.4 s after which remote icons appear in the test
			// above, so the built-in icon has had time to be replaced if it were going to be.
			ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
			assertFalse(requests.contains("/1.png"));
			ImageView ad1 = main.findViewById(R.id.ad1);
			assertEquals(R.drawable.clapphonefinder, shadowOf(ad1.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void firstLaunchShowsThePromoDialogOfAnAppNotInstalled() throws Exception {
		serve("/image", base + "/ad.png");
		serve("/package", "key=com.promo.dialog");
		files.put("/ad.png", png(20));
		Activity1 main = launch(base);
		await(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(base + "/ad.png", main.imageUrl);

		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView icon = dialog.findViewById(R.id.icon);
		assertEquals(20, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		dialog.findViewById(R.id.install).performClick();
		assertEquals("market://details?id=com.promo.dialog",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noPromoDialogForAnInstalledAppOrAnUnreachableHost() throws Exception {
		serve("/image", base + "/ad.png");
		// The text after the package name must not stop the installed package from matching, since
		// no dialog or image fetch is expected.
		serve("/package", "key=com.promo.installed rest");
		files.put("/ad.png", png(20));
		install("com.promo.installed");
		launch(base);
		await(() -> requests.contains("/package"));
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();

		DetectionTest.prefs().edit().putBoolean("one", false).commit();
		// The second launch targets a host where nothing listens. The final asserts cover both
		// launches.
		launch(NOWHERE);
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertFalse(requests.contains("/ad.png"));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
