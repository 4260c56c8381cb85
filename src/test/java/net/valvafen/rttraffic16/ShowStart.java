/*
 * Starts BackendServer, launches the activity that the package manager gives as the launcher
 * entry, follows one further started activity if there is one, then draws the screen into an image
 * and prints its visible texts. The server is stopped in finally, so a failed launch does not
 * leave it running.
 */
package net.valvafen.rttraffic16;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README), not a test of a feature: launches the app from its launcher entry as a
 * phone would (the stand-in backend up), follows what it opens, and saves the screen shown to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowStart {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		try {
			show();
		} finally {
			BackendServer.stop();
		}
	}

	private void show() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("net.valvafen.rttraffic16");
		// The class is loaded by name from the launch intent, so the run follows whichever
		// activity the manifest names rather than a fixed class.
		Activity shown = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Only one step is followed; any screen started by that second activity is not opened.
		Intent next = shadowOf(shown).getNextStartedActivity();
		if (next != null)
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();

		View root = shown.getWindow().getDecorView();
		// Measured and laid out by hand at 480 by 800 so that the decor view has a size to draw
		// into; native graphics mode makes the drawing real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen shown: " + shown.getClass().getSimpleName() + ", saved to " + png);
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown skips texts inside hidden parents, so only what is on screen is listed, while
		// the recursion still visits every child.
		if (view instanceof TextView && view.isShown())
			System.out.println("  text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
