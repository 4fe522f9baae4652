package uk.co.dalrolia.mamati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import host.HostRunner;
import shop.ShopServer;

/** Drives the app as a user does, against the shop stand-in: the base of the job tests. */
@RunWith(HostRunner.class)
public abstract class AppDriver {

	/**
	 * These must match the customer ShopServer holds. AccountTest uses other values to get a
	 * refusal.
	 */
	static final String EMAIL = "demo@shop.example", PASSWORD = "mamati123";

	/**
	 * Keeps each opened activity's intent, so returnTo can deliver the result against the request
	 * that started it.
	 */
	private final Map<Activity, Intent> startedWith = new HashMap<>();

	@Before
	public void startShop() {
		// Start first, then reset, so every test sees ShopServer's state as it is right after
		// reset.
		ShopServer.start();
		ShopServer.reset();
	}

	/** The start, as the host does it: SplashScreen, its delay, then the HomeScreen it starts. */
	HomeScreen startApp() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		return open(splash, HomeScreen.class);
	}

	/** Stops the stand-in, as when the shop cannot be reached; ShopServer.start() starts it afresh. */
	static void shopDown() throws InterruptedException {
		// ShopServer's thread is found by name. join waits until it has stopped, so the next
		// request cannot reach it.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("ShopServer")) {
				t.interrupt();
				t.join();
			}
	}

	/** Runs the main looper, with background work in between, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// Each wait may take 20 s of real time before the test fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idleFor moves the looper clock 100 ms, which runs delayed posts such as the splash
			// delay. The real sleep lets background downloads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs the work posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets running downloads finish and reach the screen. */
	static void settle() {
		// Waits a fixed 1.5 s of real time while the looper keeps running.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Starts the activity that {@code from} asked for, which must be of class {@code expected}. */
	<T extends Activity> T open(Activity from, Class<T> expected) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent, so each started activity can be opened only
		// once. The array carries the value out of the lambda.
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, next[0]).setup().get();
		startedWith.put(activity, next[0]);
		return activity;
	}

	/** Hands a finished activity's result to the activity that started it, as the system does. */
	void returnTo(Activity parent, Activity child) {
		assertTrue(child.getClass().getSimpleName() + " has not finished", child.isFinishing());
		// The result is matched by the intent that started the child. A child not created through
		// open has no entry here.
		shadowOf(parent).receiveResult(startedWith.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		// performClick returns false for a view without a click listener, so this fails on a view
		// nothing handles.
		assertTrue(activity.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Picks an entry of a list the way a tap does. */
	static void pick(ListView list, int position) {
		// Passes the row view if it is laid out and null otherwise. The id equals the position.
		list.performItemClick(list.getChildCount() > position ? list.getChildAt(position) : null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	/** Presses a button of the dialog on screen, e.g. {@code AlertDialog.BUTTON_NEUTRAL} for "Yes". */
	static void answer(int button) {
		AlertDialog dialog = dialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** HomeScreen's drop-down menu: opens it and picks the entry at {@code position}. */
	static void menu(HomeScreen home, int position) {
		click(home, R.id.actionbutton);
		pick((ListView) home.findViewById(R.id.menulist), position);
	}

	/** The child's result goes back and the parent is in front again (onResume), as on a device. */
	void backTo(Activity parent, Activity child) {
		returnTo(parent, child);
		// Screens that refresh in onResume show the effect of the result only after this.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(parent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Logs in with the seeded customer through HomeScreen's menu and LoginScreen. */
	LoginScreen logIn(HomeScreen home) {
		menu(home, 2);
		return logInOn(home);
	}

	/** Logs the seeded customer in on the LoginScreen that {@code from} started, and hands back its result. */
	LoginScreen logInOn(Activity from) {
		LoginScreen login = open(from, LoginScreen.class);
		type(login, R.id.email, EMAIL);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.loginButton);
		waitFor(login::isFinishing);
		returnTo(from, login);
		return login;
	}

	static String secureKey(Activity activity) {
		// "" means logged out, the same default the screens' checks read.
		return activity.getSharedPreferences("LoginInfo", 0).getString("securekey", "");
	}
}
