/*
 * Asks the package manager for the launcher intent and builds that activity through its whole
 * start-up. It then walks the decor view tree to print the app's visible views and draws the
 * laid-out window into a bitmap. GraphicsMode NATIVE makes the draw produce real pixels.
 */
package com.mivozo.whistlephonefinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the launcher's part in Robolectric, the app's host here. It opens the app's
 * launch activity, prints each shown view and saves the window to target/launch.png.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The intent is null when the manifest declares no launcher activity, which ends the test
		// with a NullPointerException.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the lifecycle up to a visible, laid-out window. Without it the decor has
		// zero size, and createBitmap rejects a width of 0.
		Activity activity = Robolectric.buildActivity(start, intent).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + start.getSimpleName() + ":");
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/launch.png");
	}

	private static void print(View view) {
		// A hidden view hides its whole subtree, so returning here skips every descendant.
		if (!view.isShown()) {
			return;
		}
		// Only ids in the app's own resource range (package 0x7f) have names to print; framework
		// and id-less views are skipped, but their children are still walked.
		if (view.getId() > 0x7f000000) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + " ("
					+ view.getClass().getSimpleName() + ")" + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
