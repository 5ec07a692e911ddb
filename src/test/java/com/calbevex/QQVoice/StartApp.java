/*
 * Launches the app the way a device would and records the screen it ends on, as printed text and
 * as a 480x800 PNG.
 */
package com.calbevex.QQVoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): the host's part only. It starts the account and SIP stand-ins, grants
 * the manifest's permissions, points the app's settings at the stand-ins, launches the app through
 * its manifest's launcher, prints what the screen shows and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		// Clears isNewVision so the launch starts from an unset value. StartTest shows that this
		// setting decides whether the guide screen comes first.
		com.calbevex.QQVoice.Common.ConfigUtil.remove("isNewVision");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = started(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		// Follows the chain of screens: while the current activity finishes during start-up, the
		// intent it started is launched next. The loop stops at the first screen that stays open,
		// or when nothing further was started.
		for (Intent next; screen.isFinishing() && (next = nextStarted()) != null;) {
			screen = started(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		}
		// Runs the main looper's pending tasks, so the screen has settled before it is printed and
		// drawn.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 480x800, so it has a size to draw
		// into the bitmap of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start-screen.png");
	}

	/**
	 * Walks the views depth first. A view that is not visible returns at once, so its whole
	 * subtree is skipped. A text view prints its text, or its hint in brackets when the text is
	 * empty.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		} else if (v instanceof TextView && ((TextView) v).getHint() != null) {
			System.out.println("  [" + ((TextView) v).getHint() + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
