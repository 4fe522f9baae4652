// The start, not app code: does the host's part of launching the app under Robolectric, as a device
// would. Starts the shop stand-in, launches the launcher activity SplashScreen, lets the splash delay
// pass, starts the activity SplashScreen asked for, and saves a screenshot of it to target/.
// Run: mvn -q test -Dtest=StartApp
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import shop.ShopServer;
import uk.co.dalrolia.mamati.SplashScreen;
import uk.co.dalrolia.mamati.databases.CategoryDatabase;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShopServer.start();
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = waitForStartedActivity(splash, 30000);
		System.out.println("Categories stored: " + new CategoryDatabase(splash).noOfElements("CATEGORIES"));
		Activity home = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		settle(3000);
		File png = screenshot(home, new File("target/start.png"));
		System.out.println("Started " + home.getClass().getSimpleName() + "; screenshot: " + png.getAbsolutePath());
	}

	/** Runs the main looper, with background work in between, until the activity has started another. */
	static Intent waitForStartedActivity(Activity activity, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		throw new AssertionError("nothing was started");
	}

	/** Lets background downloads finish and their results reach the main thread. */
	static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	static File screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
