/*
 * Runs the app's launcher screen under Robolectric and reports what it shows. It first registers
 * BillingServiceStandIn to answer the Play Store billing bind intent. It then builds MainActivity
 * through its full start lifecycle with a launcher intent, prints the title and each visible pupil
 * row, and draws the window into a PNG under target.
 */
package uk.co.selritia.behaviour;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: MainActivity, launched as Android launches it, in Robolectric. Prints the
 * screen's title and visible rows and saves the screen to target/start-screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The Play Store's billing service is not here: its stand-in is bound in its place.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The intent must match the one BillingHelper builds, with the same action and package,
		// for Robolectric to return this service on bind.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"),
				new BillingServiceStandIn(RuntimeEnvironment.getApplication()));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		// setup drives create, start, post-create, resume and visible, so onCreate's load and
		// onResume's sort have both run before the list is read.
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		System.out.println("Title: " + activity.getTitle());
		ListView list = (ListView) activity.findViewById(R.id.listPupils);
		// getChildCount counts only the rows laid out on screen, not every pupil in the adapter.
		System.out.println("Pupils shown: " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.row_pupil_name)).getText());
		}

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the image matches the window
		// Robolectric measured.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}
}
