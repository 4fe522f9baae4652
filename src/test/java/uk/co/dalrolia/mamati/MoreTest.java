/*
 * Drives the More menu and each screen it opens, in the app running under Robolectric, against the
 * in-process ShopServer whose static collections (contacts, messages, pages, orders, vouchers) the
 * tests read and change. Each test starts from startApp, reaches a screen through menu and pick,
 * and waits with waitFor for replies from the shop before asserting. Screens started from a menu
 * return result code 100 when Home is clicked, and returnTo hands that result back one level at a
 * time, so tests can check the unwinding stops at HomeScreen. placeOrder creates a cart and then
 * an order, in that order, so that the reward and voucher screens have an order to show.
 */
package uk.co.dalrolia.mamati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import shop.ShopServer;
import uk.co.dalrolia.mamati.download.CartRequests;
import uk.co.dalrolia.mamati.download.RequestOrder;

public class MoreTest extends AppDriver {

	/**
	 * Kept in the order of the More list, so index i is row i; the information-page test uses i +
	 * 1 to skip Contact Us.
	 */
	static final Class<?>[] SCREENS = { ContactUsScreen.class, AboutUsScreen.class, FAQScreen.class, PrivacyPolicyScreen.class,
			ReturnPolicy.class, TermsandconditionsScreen.class, RewardPointScreen.class };

	/** The cells of a table row, as the user reads them. */
	static String row(TableLayout table, int index) {
		// Every child of the row is cast to TextView, so a row holding any other view fails here
		// with a ClassCastException.
		TableRow row = (TableRow) table.getChildAt(index);
		List<String> cells = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++)
			cells.add(((TextView) row.getChildAt(i)).getText().toString());
		// Joining with "|" gives one string per row, such as "1001|<day>|11|Awaiting validation",
		// so a whole row is checked with one assertion.
		return String.join("|", cells);
	}

	/** HomeScreen's menu "More", then the row at {@code position}. */
	<T extends Activity> T more(HomeScreen home, int position, Class<T> screen) {
		// Entry 3 of HomeScreen's menu is More, as the navigation test below also shows.
		menu(home, 3);
		MoreScreen more = open(home, MoreScreen.class);
		pick((ListView) more.findViewById(R.id.moremenulist), position);
		return open(more, screen);
	}

	/** An order placed as ProductDescription and ConfirmationScreen do: two Gold Beaded Clutches (110.0), cash on delivery to Home. */
	static void placeOrder(Activity activity) {
		// One-element arrays, because a lambda may only capture effectively final locals; each
		// callback writes into its array and waitFor polls it.
		String[] cart = new String[1], order = new String[1];
		CartRequests create = new CartRequests(activity.getApplicationContext(), CartRequests.RequestCode.CREATE_CART);
		create.setOnCartRequestResult(result -> cart[0] = result);
		create.execute("1", "1", "2", "105", "10501", "2");
		waitFor(() -> cart[0] != null);
		RequestOrder request = new RequestOrder(activity.getApplicationContext());
		request.setOnOrderCompletionListener(result -> order[0] = result);
		// The cart id returned by the first request is the order's first argument; the 110.0 and
		// 15.0 passed here add up to the $ 125.0 the voucher dialog shows later.
		request.execute(cart[0], secureKey(activity), "1", "1", "68", "cashondelivery", "110.0", "15.0", "0.0", "Cash on delivery", "1.0");
		waitFor(() -> order[0] != null);
		assertEquals("success", order[0]);
	}

	@Test
	public void moreListsSevenRowsEachOpeningItsScreenAndHomeReturnsToHomeScreen() {
		HomeScreen home = startApp();
		String[] titles = { "Contact Us", "About Us", "FAQ", "Privacy Policy", "Return Policy", "Terms & Conditions", "Reward Points" };
		// titles and SCREENS must match row for row; both hold seven entries, the count asserted
		// on the list.
		for (int i = 0; i < SCREENS.length; i++) {
			menu(home, 3);
			MoreScreen more = open(home, MoreScreen.class);
			ListView list = (ListView) more.findViewById(R.id.moremenulist);
			assertEquals(7, list.getCount());
			// The row view is built straight from the adapter, so the title is read without
			// relying on the list having laid out that row.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
			pick(list, i);
			@SuppressWarnings("unchecked")
			Activity screen = open(more, (Class<Activity>) SCREENS[i]);
			click(screen, R.id.homebutton);
			returnTo(more, screen);
			// More gets result code 100 from the screen's Home button; after passing it on,
			// HomeScreen must still be open, so the unwinding stops there.
			assertEquals(100, shadowOf(more).getResultCode());
			returnTo(home, more);
			assertFalse(home.isFinishing());
		}
		// CategoryScreen's menu "More" (its sixth entry): Home goes through CategoryScreen back to HomeScreen
		menu(home, 0);
		CategoryScreen categories = open(home, CategoryScreen.class);
		click(categories, R.id.actionbutton);
		pick((ListView) categories.findViewById(R.id.menulist), 5);
		MoreScreen more = open(categories, MoreScreen.class);
		pick((ListView) more.findViewById(R.id.moremenulist), 1);
		AboutUsScreen about = open(more, AboutUsScreen.class);
		click(about, R.id.homebutton);
		returnTo(more, about);
		returnTo(categories, more);
		assertEquals(100, shadowOf((Activity) categories).getResultCode());
		returnTo(home, categories);
		assertFalse(home.isFinishing());
	}

	@Test
	public void contactUsSendsTheMessageUnderTheChosenHeading() {
		HomeScreen home = startApp();
		logIn(home);
		ContactUsScreen contact = more(home, 0, ContactUsScreen.class);
		Spinner headings = (Spinner) contact.findViewById(R.id.contactusspinner);
		// The form is shown only after the headings arrive from the shop, so nothing is read or
		// typed before then.
		waitFor(() -> contact.findViewById(R.id.form).isShown());
		assertEquals("Webmaster,Customer service", headings.getItemAtPosition(0) + "," + headings.getItemAtPosition(1));
		assertEquals("If a technical problem occurs on this website", text(contact, R.id.detail));
		headings.setSelection(1);
		// Choosing another heading swaps the detail text; the wait covers that change.
		waitFor(() -> text(contact, R.id.detail).equals("For any question about a product or an order"));
		type(contact, R.id.title, "Alex Sample");
		type(contact, R.id.email, EMAIL);
		type(contact, R.id.message, "Where is my order & when?");
		click(contact, R.id.submit);
		waitFor(contact::isFinishing);
		assertEquals("Sucessfully saved", toast());
		ShopServer.Message m = ShopServer.messages.get(0);
		// The contact id 2 and name "Customer service" come from the heading picked at position 1,
		// and the key is the logged-in user's secure key.
		assertEquals("2 Customer service|demo@shop.example|Alex Sample|Where is my order & when?|" + secureKey(home),
				m.contactId + " " + m.contactName + "|" + m.email + "|" + m.name + "|" + m.text + "|" + m.key);
	}

	@Test
	public void contactUsRefusesABadEmailAndStaysOpenWhenTheShopRefusesTheMessage() {
		ContactUsScreen contact = more(startApp(), 0, ContactUsScreen.class);
		waitFor(() -> contact.findViewById(R.id.form).isShown());
		type(contact, R.id.title, "Alex");
		// "alex@shop" has no dot after the @, and the toast is asserted without waiting, so this
		// check runs on the device before any request.
		type(contact, R.id.email, "alex@shop");
		type(contact, R.id.message, "Hello");
		click(contact, R.id.submit);
		assertEquals("Invalid Email!", toast());
		type(contact, R.id.email, "alex@shop.example");
		// An empty message passes the local check but the shop refuses it, so the screen stays
		// open and no message is stored.
		type(contact, R.id.message, "");
		click(contact, R.id.submit);
		waitFor(() -> "Error occured while posting message".equals(toast()));
		assertFalse(contact.isFinishing());
		assertTrue(ShopServer.messages.isEmpty());
	}

	@Test
	public void contactUsWithNoHeadingsClosesInsteadOfShowingAFormWithNothingToChoose() {
		// With no contacts, the heading list would be empty.
		ShopServer.contacts.clear();
		ContactUsScreen contact = more(startApp(), 0, ContactUsScreen.class);
		// The wait ends on either outcome, so the assertions that follow tell which one happened
		// instead of timing out.
		waitFor(() -> contact.isFinishing() || contact.findViewById(R.id.form).isShown());
		assertTrue(contact.isFinishing());
		assertFalse(contact.findViewById(R.id.form).isShown());
	}

	@Test
	public void informationPagesEachShowTheirOwnTextAndBackKeepsMoreOpen() {
		HomeScreen home = startApp();
		menu(home, 3);
		MoreScreen more = open(home, MoreScreen.class);
		String[] headers = { "ABOUT US", "FAQS", "PRIVACY POLICY", "RETURN POLICY", "TERMS & CONDITIONS" };
		String[] paths = { "/scripts/AboutusScript.php", "/NewScripts/FaqsScript.php", "/NewScripts/PrivacyPolicyScript.php",
				"/scripts/ReturnPolicyScript.php", "/MamatiNewScripts/MamatiTermsScript.php" };
		for (int i = 0; i < headers.length; i++) {
			pick((ListView) more.findViewById(R.id.moremenulist), i + 1);
			@SuppressWarnings("unchecked")
			Activity page = open(more, (Class<Activity>) SCREENS[i + 1]);
			// The body loads asynchronously; an empty text means no reply has been shown yet.
			waitFor(() -> text(page, R.id.data).length() > 0);
			String html = ShopServer.pages.get(paths[i])[1];
			assertEquals(headers[i], text(page, R.id.name));
			// Tags are stripped from the shop's HTML and whitespace is dropped from both sides,
			// since rendering the HTML changes spacing and line breaks.
			assertEquals(html.replaceAll("<[^>]+>", "").replace(" ", ""), text(page, R.id.data).replaceAll("\\s", ""));
			page.onBackPressed();
			returnTo(more, page);
			assertFalse(more.isFinishing());
		}
	}

	@Test
	public void termsStayOpenAndEmptyWhenTheShopsReplyHasNoTerms() {
		// Element 0 of the terms page's stored reply is overwritten, so the reply no longer
		// carries the terms the screen looks for.
		ShopServer.pages.get("/MamatiNewScripts/MamatiTermsScript.php")[0] = "Terms";
		TermsandconditionsScreen terms = more(startApp(), 5, TermsandconditionsScreen.class);
		settle();
		assertEquals("", text(terms, R.id.data));
		assertFalse(terms.isFinishing());
	}

	@Test
	public void rewardPointsPerOrderAndMyVouchersWithTheirOrders() {
		HomeScreen home = startApp();
		logIn(home);
		placeOrder(home);
		ShopServer.Order order = ShopServer.orders.get(0);
		ShopServer.Voucher points = new ShopServer.Voucher();
		points.code = "PTS1001";
		points.value = 1.1;
		points.owner = EMAIL;
		points.created = points.validFrom = order.date;
		// A validity far in the future keeps this voucher listed as usable.
		points.validUntil = "2099-12-31 23:59:59";
		points.used = true;
		// Linking the order to the voucher is what the "more.." dialog later lists for it.
		points.orders.add(order.id);
		ShopServer.vouchers.put(points.code, points);

		RewardPointScreen rewards = more(home, 6, RewardPointScreen.class);
		waitFor(() -> rewards.findViewById(R.id.form).isShown());
		TableLayout table = (TableLayout) rewards.findViewById(R.id.rewardpointstable);
		String today = order.date.split(" ")[0];
		// One heading row plus one row for the single order placed above.
		assertEquals(2, table.getChildCount());
		assertEquals("1001|" + today + "|11|Awaiting validation", row(table, 1));
		click(rewards, R.id.myvouchersButton);
		VouchersScreen vouchers = open(rewards, VouchersScreen.class);
		waitFor(() -> vouchers.findViewById(R.id.form).isShown());
		TableLayout first = (TableLayout) vouchers.findViewById(R.id.rewardpointstable1);
		TableLayout second = (TableLayout) vouchers.findViewById(R.id.rewardpointstable2);
		assertEquals("2024-01-01|$ 10.0|MAMATI10|2024-01-01", row(first, 1));
		// Row 1 is the voucher the shop already holds; row 2 is the points voucher added above,
		// dated from the order's day.
		assertEquals(today + "|$ 1.1|PTS1001|" + today, row(first, 2));
		assertFalse(second.isShown());
		// button1 swaps the two tables and the buttons, hiding the first table and its button.
		click(vouchers, R.id.button1);
		assertTrue(second.isShown() && vouchers.findViewById(R.id.button2).isShown());
		assertFalse(first.isShown());
		assertFalse(vouchers.findViewById(R.id.button1).isShown());
		assertEquals("2099-12-31|To Use|more..", row(second, 1));
		// The third column reads "Used" because the points voucher was marked used.
		assertEquals("2099-12-31|Used|more..", row(second, 2));
		((TableRow) second.getChildAt(2)).findViewById(R.id.c3).performClick();
		AlertDialog dialog = dialog();
		assertEquals("Order #1001 ($ 125.0) 11 points", shadowOf(dialog).getMessage().toString().trim());
		answer(AlertDialog.BUTTON_POSITIVE);
		click(vouchers, R.id.button2);
		assertFalse(second.isShown());
		assertTrue(first.isShown());
		((TableRow) first.getChildAt(1)).findViewById(R.id.point).performClick();
		assertEquals("Code Copied", toast());
		ClipboardManager clipboard = (ClipboardManager) vouchers.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("MAMATI10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		click(vouchers, R.id.homebutton);
		returnTo(rewards, vouchers);
		assertTrue(rewards.isFinishing());
	}

	@Test
	public void loggedOutThereAreNoRewardPoints() {
		RewardPointScreen rewards = more(startApp(), 6, RewardPointScreen.class);
		waitFor(() -> rewards.findViewById(R.id.form).isShown());
		// Logged out, no secure key is sent, so the screen shows the message in place of the table
		// and hides the vouchers button.
		assertEquals("You have no reward points.", text(rewards, R.id.textView2));
		assertFalse(rewards.findViewById(R.id.rewardpointstable).isShown());
		assertFalse(rewards.findViewById(R.id.myvouchersButton).isShown());
		assertEquals("You don't have Reward points", toast());
	}
}
