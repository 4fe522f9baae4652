/*
 * Runs the account flows end to end on top of AppDriver: logging in and out, the login prompt from
 * cart buttons, forgotten passwords, and the exit question on back. Each test starts the app and
 * acts through clicks, typing, menu picks and dialog buttons. It then checks the stored LoginInfo
 * key, the local favourite and cart rows, the menu wording, and which activity starts or finishes.
 * Expected keys and password resets are read from ShopServer, so results are checked against what
 * the server holds.
 */
package uk.co.dalrolia.mamati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;
import uk.co.dalrolia.mamati.databases.FavouritesDatabase;
import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;
import uk.co.dalrolia.mamati.variables.ColorSet;

/** Account jobs: log in, log out, login required, forgotten password, exit. */
public class AccountTest extends AppDriver {

	/** The stand-in's customer with this e-mail, or null. */
	static ShopServer.User customer(String email) {
		// The match is exact and case-sensitive, through String.equals.
		for (ShopServer.User u : ShopServer.users.values())
			if (u.email.equals(email))
				return u;
		return null;
	}

	/** Runs the action and returns the text of the toast it leads to. */
	static String toastAfter(Runnable action) {
		// The count is taken first, so a toast shown earlier cannot satisfy the wait.
		int shown = ShadowToast.shownToastCount();
		action.run();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return toast();
	}

	static Object entry(Activity screen, int position) {
		// Reads a row of the screen's drop-down menu, which lets tests see entry 2 of HomeScreen
		// switch between "Login" and "Logout".
		return ((ListView) screen.findViewById(R.id.menulist)).getAdapter().getItem(position);
	}

	/** One local favourite and one local cart row. */
	static void fillLocal(Activity a) {
		new FavouritesDatabase(a).setFavourites(105, "http://shop.example/images/products/105/1051", "Beaded Clutch",
				"Gold", 0, "", 55f, new ArrayList<ColorSet>());
		new ShoppingCartDatabase(a).addItemtoShoppingCart(105, "Beaded Clutch", "", 55f,
				"http://shop.example/images/products/105/1051", "Gold", 0, 10501, 0.4f);
	}

	static int localRows(Activity a) {
		// This is 2 after fillLocal, and 0 after a logout or exit clears both tables.
		return new FavouritesDatabase(a).noOfElements("FAVOURITES") + new ShoppingCartDatabase(a).noOfElements("SHOPPINGCART");
	}

	static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Draining the main looper lets the exit dialog appear before the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(AlertDialog d) {
		// String.valueOf lets the comparison still work when a dialog has no title.
		return String.valueOf(shadowOf(d).getTitle());
	}

	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void logInFromMenuKeepsTheStandInsKeyThenMenuReadsLogoutAndCartOpens() {
		HomeScreen home = startApp();
		assertEquals("Login", entry(home, 2));
		menu(home, 2);
		LoginScreen login = open(home, LoginScreen.class);
		type(login, R.id.email, EMAIL);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.loginButton);
		waitFor(login::isFinishing);
		// 101 is the code LoginScreen sets on a successful login.
		assertEquals(101, shadowOf(login).getResultCode());
		backTo(home, login);
		assertEquals(customer(EMAIL).key, secureKey(home));
		// The login request must not appear in ShopServer's cleartext record.
		assertFalse(ShopServer.cleartext.contains("/NewScripts/LoginDetail.php?login"));
		assertEquals("Alex", home.getSharedPreferences("LoginInfo", 0).getString("firstname", ""));
		assertEquals("Sample", home.getSharedPreferences("LoginInfo", 0).getString("lastname", ""));
		assertEquals("Logout", entry(home, 2));
		assertFalse(home.isFinishing());
		click(home, R.id.but1);
		open(home, ShoppingCartScreen.class);
	}

	@Test
	public void loginAndForgotPasswordCatchBadEmailsFirstAndShowTheStandInsRefusals() {
		HomeScreen home = startApp();
		menu(home, 2);
		LoginScreen login = open(home, LoginScreen.class);
		// The checks run in the screen's order: an empty email fails the pattern before the
		// password is looked at, and "demo@shop" fails because it has no dot part.
		assertEquals("Please enter a valid email!", toastAfter(() -> click(login, R.id.loginButton)));
		type(login, R.id.email, "demo@shop");
		type(login, R.id.password, PASSWORD);
		assertEquals("Please enter a valid email!", toastAfter(() -> click(login, R.id.loginButton)));
		type(login, R.id.email, EMAIL);
		type(login, R.id.password, "");
		assertEquals("Please enter your password!", toastAfter(() -> click(login, R.id.loginButton)));
		type(login, R.id.password, "mamati12");
		// A wrong password reaches the server and is refused; the screen stays open, nothing is
		// stored, and the button is enabled again.
		assertEquals("Login failed! Please check your email and password.",
				toastAfter(() -> click(login, R.id.loginButton)));
		assertFalse(login.isFinishing());
		assertEquals("", secureKey(login));
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());

		click(login, R.id.forgotpassword);
		ForgotPassword forgot = open(login, ForgotPassword.class);
		type(forgot, R.id.emailid, "demo.shop.example");
		assertEquals("Please enter vaild email!", toastAfter(() -> click(forgot, R.id.sendbutton)));
		type(forgot, R.id.emailid, "nobody@shop.example");
		assertEquals("No account is registered with this e-mail address",
				toastAfter(() -> click(forgot, R.id.sendbutton)));
		// Neither a malformed address nor an unknown one leads to a recorded reset.
		assertTrue(ShopServer.passwordResets.isEmpty());
	}

	@Test
	public void forgotPasswordForAKnownEmailShowsTheStandInsReply() {
		HomeScreen home = startApp();
		menu(home, 2);
		LoginScreen login = open(home, LoginScreen.class);
		click(login, R.id.forgotpassword);
		ForgotPassword forgot = open(login, ForgotPassword.class);
		type(forgot, R.id.emailid, EMAIL);
		assertEquals("A link to reset your password has been sent to " + EMAIL,
				toastAfter(() -> click(forgot, R.id.sendbutton)));
		// The reset is recorded for the address typed in.
		assertEquals(EMAIL, ShopServer.passwordResets.get(0));
	}

	@Test
	public void logOutAsksThenClearsLoginFavouritesAndCart() {
		HomeScreen home = startApp();
		logIn(home);
		fillLocal(home);
		menu(home, 2);
		assertEquals("Logout", title(dialog()));
		assertEquals("Hi Mr./Ms. Sample Alex you are already logged in!\nDo you want to logout?", message(dialog()));
		// The negative button keeps the login and both local rows.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(customer(EMAIL).key, secureKey(home));
		assertEquals(2, localRows(home));

		menu(home, 2);
		// The neutral button is "Yes" here. It clears the key and both local tables, so the menu
		// goes back to Login and the cart button asks for a login again.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("", secureKey(home));
		assertEquals(0, localRows(home));
		assertEquals("Login", entry(home, 2));
		click(home, R.id.but1);
		assertEquals("Login Required!", title(dialog()));
	}

	@Test
	public void categoryScreenLogoutIsAskedAndDoneByHomeScreen() {
		HomeScreen home = startApp();
		logIn(home);
		fillLocal(home);
		menu(home, 0);
		CategoryScreen categories = open(home, CategoryScreen.class);
		assertEquals("Logout", entry(categories, 3));
		click(categories, R.id.actionbutton);
		pick((ListView) categories.findViewById(R.id.menulist), 3);
		// CategoryScreen does not log out by itself: it finishes with 10, and HomeScreen shows the
		// logout question when that result comes back.
		assertEquals(10, shadowOf((Activity) categories).getResultCode());
		backTo(home, categories);
		assertEquals("Logout", title(dialog()));
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("", secureKey(home));
		assertEquals(0, localRows(home));
		assertEquals("Login", entry(home, 2));
	}

	@Test
	public void cartButtonsLoggedOutAskForLoginAndTheLoginKeepsTheUserWhereTheyWere() {
		HomeScreen home = startApp();
		click(home, R.id.but1);
		assertEquals("Login Required!", title(dialog()));
		answer(AlertDialog.BUTTON_NEGATIVE);
		// Answering no starts no screen.
		assertNull(shadowOf((Activity) home).getNextStartedActivity());
		click(home, R.id.but1);
		answer(AlertDialog.BUTTON_NEUTRAL);
		LoginScreen login = open(home, LoginScreen.class);
		// The home button returns 100, and from CategoryScreen that result also finishes the
		// category screen, which is checked below.
		click(login, R.id.homebutton);
		backTo(home, login);

		menu(home, 0);
		CategoryScreen categories = open(home, CategoryScreen.class);
		click(categories, R.id.but1);
		assertEquals("Login Required!", title(dialog()));
		answer(AlertDialog.BUTTON_NEUTRAL);
		login = open(categories, LoginScreen.class);
		click(login, R.id.homebutton);
		backTo(categories, login);
		assertTrue(categories.isFinishing());
		backTo(home, categories);

		@SuppressWarnings("deprecation")
		Activity title = home.getLocalActivityManager().getCurrentActivity();
		click(title, R.id.belts);
		ProductsScreen products = open(title, ProductsScreen.class);
		click(products, R.id.but1);
		assertEquals("Login Required!", title(dialog()));
		answer(AlertDialog.BUTTON_NEUTRAL);
		login = open(products, LoginScreen.class);
		type(login, R.id.email, EMAIL);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.loginButton);
		// A successful login returns 101, which leaves the product screen open and logged in, so
		// the cart opens straight away.
		waitFor(login::isFinishing);
		backTo(products, login);
		assertFalse(products.isFinishing());
		assertEquals(customer(EMAIL).key, secureKey(products));
		click(products, R.id.but1);
		open(products, ShoppingCartScreen.class);
	}

	@Test
	public void backOnTheHomeTabAsksToExitNoKeepsEverythingYesClearsAndCloses() {
		HomeScreen home = startApp();
		logIn(home);
		fillLocal(home);
		@SuppressWarnings("deprecation")
		Activity title = home.getLocalActivityManager().getCurrentActivity();
		// The first back, answered No, keeps the key, both rows and the screen; the second,
		// answered Yes, clears them all and finishes the screen.
		back(title);
		assertEquals("Do you want to Exit?", message(dialog()));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(title.isFinishing());
		assertEquals(customer(EMAIL).key, secureKey(home));
		assertEquals(2, localRows(home));
		back(title);
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("", secureKey(home));
		assertEquals(0, localRows(home));
		assertTrue(title.isFinishing());
	}

	@Test
	public void backOnTheOffersTabAsksToExitAndYesClearsAndCloses() {
		HomeScreen home = startApp();
		logIn(home);
		fillLocal(home);
		// Switches to another tab so the same exit path is checked on a different screen.
		home.getTabHost().setCurrentTab(2);
		@SuppressWarnings("deprecation")
		Activity offers = home.getLocalActivityManager().getCurrentActivity();
		assertTrue(offers instanceof OffersScreen);
		back(offers);
		assertEquals("Do you want to Exit?", message(dialog()));
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("", secureKey(home));
		assertEquals(0, localRows(home));
		assertTrue(offers.isFinishing());
	}
}
