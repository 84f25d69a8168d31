/*
 * Launches the app the way the home screen would and saves its first screen as a PNG, using
 * Robolectric's native graphics. The launcher activity is found by resolving a MAIN/LAUNCHER
 * intent for this package. The service is started through TestHost before the activity is built,
 * and the main looper is drained so that posted work has run. The decor view is then drawn into a
 * bitmap of its laid-out size.
 */
package com.obsarex.gnss;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user opens it (the manifest's launcher activity) and saves its screen to
 * target/screenshot.png. Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		// The first activity that answers the launcher intent is taken; an empty result makes
		// get(0) throw.
		Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		TestHost.startService();
		// The same intent, now naming the class, is handed to the activity, so it gets what a
		// launch from the home screen delivers.
		Activity activity = Robolectric.buildActivity(main, launcher.setClassName(RuntimeEnvironment.getApplication(), main.getName())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// createBitmap fails on a zero width or height, so the decor view must have been laid out
		// by setup and the idle before this.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
