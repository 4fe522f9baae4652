/*
 * Robolectric tests of checkout, walking cart → shipping address → shipping method → payment →
 * confirmation → thank-you, with ShopServer answering each step. cart() logs in, adds one necklace
 * and opens the cart, storing Home and the product page in fields for later steps. Each step
 * helper clicks through to the next screen and waits for its asynchronous data before returning.
 * Going back is driven by returnTo and backTo, and unwind chains them so each screen's result
 * reaches the one below it in order. Spinners use real selection for the length of each test, so
 * selections happen on layout as on a device.
 */
package uk.co.dalrolia.mamati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import shop.ShopServer;

public class CheckoutTest extends AppDriver {

	/** Spinners select as on a device (on layout, and not at all while empty), not at once as Robolectric's shadow does. */
	@Before
	public void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinners() {
		// Clearing the property after each test gives later tests Robolectric's default spinner
		// behaviour again.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** The product page flow: Necklaces tile, the first product (Pearl Necklace, 60.0, 0.1 kg), one White to the cart. */
	@SuppressWarnings("deprecation")
	ProductDescription addNecklace(HomeScreen home) {
		// Home's current tab is the title tab, which holds the category tiles.
		Activity tab = ((TabActivity) home).getLocalActivityManager().getCurrentActivity();
		click(tab, R.id.necklaces);
		ProductsScreen products = open(tab, ProductsScreen.class);
		GridView grid = (GridView) products.findViewById(R.id.products);
		waitFor(() -> grid.getChildCount() > 0);
		grid.getChildAt(0).performClick();
		ProductDescription page = open(products, ProductDescription.class);
		waitFor(() -> page.findViewById(R.id.but1).isEnabled());
		click(page, R.id.but1);
		shadowOf(dialog()).clickOnItem(0); // Add to cart
		shadowOf(dialog()).clickOnItem(0); // White
		shadowOf(dialog()).clickOnItem(0); // quantity 1
		// Waiting for but1 again keeps the caller from acting before the page is ready once the
		// add has gone through.
		waitFor(() -> page.findViewById(R.id.but1).isEnabled());
		return page;
	}

	/**
	 * Set by cart(); later steps use page to reopen the cart and home to add another necklace.
	 */
	HomeScreen home;
	ProductDescription page;

	/** Logs in, adds a necklace and opens the cart from the product page. */
	ShoppingCartScreen cart() {
		home = startApp();
		logIn(home);
		page = addNecklace(home);
		click(page, R.id.cart);
		return open(page, ShoppingCartScreen.class);
	}

	ShippingScreen shipping(ShoppingCartScreen cart) {
		click(cart, R.id.proceedtoshipping);
		ShippingScreen shipping = open(cart, ShippingScreen.class);
		ready(shipping);
		return shipping;
	}

	/** Waits for both address downloads (onCreate and onResume) to reach the screen. */
	static void ready(ShippingScreen shipping) {
		waitFor(() -> shipping.findViewById(R.id.chooseshippingmethod).isEnabled());
		settle();
	}

	ShippingMethodsScreen methods(ShippingScreen shipping) {
		click(shipping, R.id.chooseshippingmethod);
		ShippingMethodsScreen methods = open(shipping, ShippingMethodsScreen.class);
		// The radio buttons are added when the methods reply arrives, so an empty group means not
		// loaded.
		waitFor(() -> group(methods).getChildCount() > 0);
		return methods;
	}

	static RadioGroup group(ShippingMethodsScreen methods) {
		return (RadioGroup) methods.findViewById(R.id.shippingmethod);
	}

	/** Chooses the carrier at {@code carrier} and proceeds to payment. */
	PaymentScreen payment(ShippingMethodsScreen methods, int carrier) {
		// Clicking the radio button checks it, so proceeding has a carrier chosen.
		group(methods).getChildAt(carrier).performClick();
		click(methods, R.id.proceedtopayment);
		PaymentScreen payment = open(methods, PaymentScreen.class);
		// The purchase button is enabled only after the payment screen has loaded its data.
		waitFor(() -> payment.findViewById(R.id.proceedtopurchasebutton).isEnabled());
		return payment;
	}

	/** Picks the payment method at {@code method} and proceeds to purchase. */
	ConfirmationScreen confirmation(PaymentScreen payment, int method) {
		((Spinner) payment.findViewById(R.id.paymentMethodSpinner)).setSelection(method);
		click(payment, R.id.proceedtopurchasebutton);
		ConfirmationScreen confirmation = open(payment, ConfirmationScreen.class);
		// Payment methods either fill a confirmation message or show the ppLayout web page, so the
		// wait accepts either.
		waitFor(() -> text(confirmation, R.id.confirmationmessage).length() > 0 || confirmation.findViewById(R.id.ppLayout).isShown());
		return confirmation;
	}

	/** Types a voucher code on the payment screen, presses OK and waits until {@code answered}. */
	static void voucher(PaymentScreen payment, String code, BooleanSupplier answered) {
		CheckBox box = (CheckBox) payment.findViewById(R.id.checkBox1);
		// The box is clicked only when unchecked, since a second click would hide the voucher form
		// again.
		if (!box.isChecked())
			box.performClick();
		type(payment, R.id.code, code);
		click(payment, R.id.okaybutton);
		waitFor(answered);
	}

	/** A voucher anyone may use, put in the stand-in. */
	static void voucher(String code, double value, boolean used) {
		ShopServer.Voucher v = new ShopServer.Voucher();
		v.code = code;
		v.value = value;
		// An empty owner and a validity range around the present make the voucher valid for the
		// logged-in user.
		v.owner = "";
		v.validFrom = "2024-01-01";
		v.validUntil = "2099-12-31";
		v.used = used;
		ShopServer.vouchers.put(code, v);
	}

	/** Hands a result down the checkout screens, from the one that finished to the cart. */
	void unwind(Activity... screens) {
		// Each screen returns its result to the next one down, e.g. unwind(payment, methods,
		// shipping) runs returnTo(methods, payment), then returnTo(shipping, methods); earlier
		// results must land first.
		for (int i = 1; i < screens.length; i++)
			returnTo(screens[i], screens[i - 1]);
	}

	/** A spinner's entries, the selected one marked with "*". */
	static String spinner(Activity activity, int id) {
		Spinner spinner = (Spinner) activity.findViewById(id);
		StringBuilder b = new StringBuilder();
		// Entries are joined with commas and no trailing comma, so one selected entry reads
		// "*Home".
		for (int i = 0; i < spinner.getCount(); i++)
			b.append(i == spinner.getSelectedItemPosition() ? "*" : "").append(spinner.getItemAtPosition(i)).append(i + 1 < spinner.getCount() ? "," : "");
		return b.toString();
	}

	/** The shipping methods' labels as text, each checked for its logo. */
	static String carrierList(ShippingMethodsScreen methods) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < group(methods).getChildCount(); i++) {
			CharSequence label = ((TextView) group(methods).getChildAt(i)).getText();
			assertEquals(1, ((Spanned) label).getSpans(0, label.length(), ImageSpan.class).length); // the logo
			// Whitespace, no-break spaces and the object replacement character that holds the
			// logo's place collapse to single spaces.
			b.append(label.toString().replaceAll("[\\s\\u00a0\\ufffc]+", " ").trim()).append(';');
		}
		return b.toString();
	}

	@Test
	public void shippingScreenAddsEditsAndChoosesAddresses() {
		ShippingScreen shipping = shipping(cart());
		// ShopServer starts with one address, Home, and it is selected.
		assertEquals("*Home", spinner(shipping, R.id.addressaliasspinner));
		assertEquals("Alex Sample|United Arab Emirates", text(shipping, R.id.recivername) + "|" + text(shipping, R.id.country));
		click(shipping, R.id.addaddress);
		AddAddressScreen add = open(shipping, AddAddressScreen.class);
		Spinner countries = (Spinner) add.findViewById(R.id.countryspinner), states = (Spinner) add.findViewById(R.id.statespinner);
		waitFor(() -> countries.getCount() == 4);
		// Entry 3 of the four countries has states, so the state spinner appears with three
		// entries.
		countries.setSelection(3);
		waitFor(() -> states.isShown() && states.getCount() == 3);
		states.setSelection(2);
		type(add, R.id.alias, "Office");
		type(add, R.id.fname, "Sam");
		type(add, R.id.lname, "Lee");
		type(add, R.id.address1, "1 Main St");
		type(add, R.id.city, "Austin");
		type(add, R.id.hphone, "5125550100");
		type(add, R.id.postcode, "73301");
		click(add, R.id.submit);
		waitFor(add::isFinishing);
		ShopServer.Address office = ShopServer.addresses.get(2);
		// The server stored the alias, the city and the ids of the chosen country and state.
		assertEquals("Office Austin 21 44", office.alias + " " + office.city + " " + office.country + " " + office.state);
		backTo(shipping, add);
		ready(shipping);
		// The new address is selected on return, with its receiver and country filled.
		assertEquals("Home,*Office", spinner(shipping, R.id.addressaliasspinner));
		assertEquals("Sam Lee|United States", text(shipping, R.id.recivername) + "|" + text(shipping, R.id.country));

		click(shipping, R.id.editaddress);
		AddAddressScreen edit = open(shipping, AddAddressScreen.class);
		Spinner editStates = (Spinner) edit.findViewById(R.id.statespinner);
		waitFor(() -> editStates.isShown() && editStates.getCount() == 3);
		settle();
		assertEquals("Austin", text(edit, R.id.city));
		// The edit form loads the saved state, so the spinner must select Texas once it has
		// settled.
		assertEquals("Texas", editStates.getSelectedItem());
		type(edit, R.id.hphone, "5125550199");
		click(edit, R.id.submit);
		waitFor(edit::isFinishing);
		assertEquals("5125550199 44", office.phone + " " + office.state);
		// ShopServer.cleartext lists requests seen in clear text, and the edit request must not be
		// among them.
		assertFalse(ShopServer.cleartext.contains("/NewScripts/Shipping.php?EditAddress"));
		backTo(shipping, edit);
		ready(shipping);

		// delivery to the Office (US), billing to Home (UAE)
		shipping.findViewById(R.id.samebillingaddress).performClick();
		// Unchecking same billing address shows the billing form, so a second address can be
		// chosen.
		assertTrue(shipping.findViewById(R.id.billingaddressform).isShown());
		((Spinner) shipping.findViewById(R.id.billingaddressaliasspinner)).setSelection(0);
		waitFor(() -> text(shipping, R.id.billingcountry).equals("United Arab Emirates"));
		ShippingMethodsScreen methods = methods(shipping);
		// Methods are quoted for the delivery country, the United States office, two carriers
		// here.
		assertEquals("($25.5) Estimated delivery : 3-5 working days;($20.4) Estimated delivery : 4-6 working days;", carrierList(methods));
		// The payment methods offered depend on the chosen carrier, and the first is selected.
		assertEquals("*Western Union,Al Ansari,Pay with Credit/Debit Card", spinner(payment(methods, 0), R.id.paymentMethodSpinner));
	}

	@Test
	public void withoutAddressesAddAddressScreenOpensAndChecksTheForm() {
		ShopServer.addresses.clear();
		ShoppingCartScreen cart = cart();
		click(cart, R.id.proceedtoshipping);
		ShippingScreen shipping = open(cart, ShippingScreen.class);
		// With no saved address, ShippingScreen opens AddAddressScreen by itself.
		AddAddressScreen add = open(shipping, AddAddressScreen.class);
		waitFor(() -> ((Spinner) add.findViewById(R.id.countryspinner)).getCount() == 4);
		click(add, R.id.submit);
		// The form is checked field by field; an empty alias is refused first.
		assertEquals("Alias for address is not set", toast());
		type(add, R.id.alias, "Flat");
		type(add, R.id.fname, "Alex");
		type(add, R.id.lname, "Sample");
		type(add, R.id.address1, "Tower 3");
		type(add, R.id.city, "Sharjah");
		click(add, R.id.submit);
		assertEquals("Please give home phone number", toast());
		// A refused submit sends nothing, so ShopServer still has no address.
		assertTrue(ShopServer.addresses.isEmpty());
		type(add, R.id.hphone, "065550000");
		click(add, R.id.submit);
		waitFor(add::isFinishing);
		assertEquals("Address added successfully", toast());
		// The country left at its default goes to the server as 217.
		assertEquals(217, ShopServer.addresses.values().iterator().next().country);
		backTo(shipping, add);
		ready(shipping);
		assertEquals("*Flat", spinner(shipping, R.id.addressaliasspinner));
	}

	@Test
	public void withoutAddressesOneAddAddressScreenOpensAndLeavingItLeavesShipping() {
		ShopServer.addresses.clear();
		ShoppingCartScreen cart = cart();
		click(cart, R.id.proceedtoshipping);
		ShippingScreen shipping = open(cart, ShippingScreen.class);
		AddAddressScreen add = open(shipping, AddAddressScreen.class);
		settle();
		// Only one add screen is started, and none while the first is open.
		assertNull(shadowOf(shipping).getNextStartedActivity());
		add.onBackPressed();
		backTo(shipping, add);
		// Leaving the form without an address must finish ShippingScreen too, not start another
		// add screen.
		waitFor(shipping::isFinishing);
		assertNull(shadowOf(shipping).getNextStartedActivity());
	}

	@Test
	public void cashOnDeliveryWithoutItsPaymentMethodLeavesPurchaseOff() {
		// Removing payment method 102 leaves carrier 0, cash on delivery, with no way to pay.
		ShopServer.payments.removeIf(m -> m.id == 102);
		ShippingMethodsScreen methods = methods(shipping(cart()));
		group(methods).getChildAt(0).performClick();
		click(methods, R.id.proceedtopayment);
		PaymentScreen payment = open(methods, PaymentScreen.class);
		settle();
		// The spinner is empty and purchase stays off.
		assertEquals("", spinner(payment, R.id.paymentMethodSpinner));
		assertFalse(payment.findViewById(R.id.proceedtopurchasebutton).isEnabled());
	}

	@Test
	public void submittingBeforeTheCountriesOrStatesHaveComeAsksForThem() {
		ShippingScreen shipping = shipping(cart());
		click(shipping, R.id.addaddress);
		AddAddressScreen add;
		// Holding ShopServer's class lock keeps the countries from arriving, so the submit is
		// refused before any request.
		synchronized (ShopServer.class) { // the stand-in answers nothing until the block ends
			add = open(shipping, AddAddressScreen.class);
			for (int id : new int[] { R.id.alias, R.id.fname, R.id.lname, R.id.address1, R.id.city, R.id.hphone, R.id.postcode })
				type(add, id, "1");
			click(add, R.id.submit);
			assertEquals("Set Country", toast());
		}
		Spinner countries = (Spinner) add.findViewById(R.id.countryspinner), states = (Spinner) add.findViewById(R.id.statespinner);
		waitFor(() -> countries.getCount() == 4);
		synchronized (ShopServer.class) {
			// With countries loaded, entry 3 needs a state; the lock keeps the state list from
			// arriving before the submit.
			countries.setSelection(3);
			waitFor(states::isShown);
			click(add, R.id.submit);
			assertEquals("Set State", toast());
		}
		assertFalse(add.isFinishing());
		// Neither refused submit reached ShopServer, so it still holds only the one starting
		// address.
		assertEquals(1, ShopServer.addresses.size());
	}

	@Test
	public void shippingMethodsForTheDeliveryCountryAndBackKeepsTheChoice() {
		ShopServer.Address office = new ShopServer.Address();
		office.id = 2;
		// The office shares address 1's key, so it belongs to the same logged-in user and is
		// listed next to Home.
		office.key = ShopServer.addresses.get(1).key;
		office.alias = "Office";
		office.country = 17;
		ShopServer.addresses.put(2, office);
		ShippingScreen shipping = shipping(cart());
		// The last address is selected first.
		assertEquals("Home,*Office", spinner(shipping, R.id.addressaliasspinner));
		((Spinner) shipping.findViewById(R.id.addressaliasspinner)).setSelection(0);
		waitFor(() -> text(shipping, R.id.country).equals("United Arab Emirates"));
		ShippingMethodsScreen methods = methods(shipping);
		assertEquals("($15.0) Estimated delivery : 1-2 working days;($8.1) Estimated delivery : 2-4 working days;"
				+ "($10.2) Estimated delivery : 2-3 working days;($25.5) Estimated delivery : 3-5 working days;", carrierList(methods));
		// The last request logged under tag "url" holding ShipMethod is the one made for the
		// current choice.
		String url = ShadowLog.getLogsForTag("url").stream().map(l -> l.msg).filter(m -> m.contains("ShipMethod")).reduce((a, b) -> b).get();
		// The query carries the delivery country and the cart's price and weight: one necklace at
		// 60.0 and 0.1.
		assertTrue(url, url.endsWith("&CountryId=217&price=60.0&weight=0.1&countryName=United%20Arab%20Emirates"));
		click(methods, R.id.proceedtopayment);
		// Proceeding without a carrier is refused with a toast.
		assertEquals("Please select shippping Method", toast());
		PaymentScreen payment = payment(methods, 3);
		assertEquals("$ 25.5", text(payment, R.id.shippingcost));
		payment.onBackPressed();
		returnTo(methods, payment);
		// The back key leaves ShippingMethodsScreen with result 102, which ShippingScreen reads as
		// a return with the choice kept.
		methods.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(102, shadowOf(methods).getResultCode());
		backTo(shipping, methods);
		ready(shipping);
		// Home is still selected after coming back.
		assertEquals("*Home,Office", spinner(shipping, R.id.addressaliasspinner));
	}

	@Test
	public void paymentShowsTheOrderAndAppliesVouchersCheckedByTheStandIn() {
		voucher("EXTRA5", 5, false);
		voucher("OLD", 20, true);
		ShoppingCartScreen cart = cart();
		ShippingScreen shipping = shipping(cart);
		ShippingMethodsScreen methods = methods(shipping);
		PaymentScreen payment = payment(methods, 3);
		click(payment, R.id.summarybutton);
		TableRow row = (TableRow) ((TableLayout) payment.findViewById(R.id.productstable)).getChildAt(1);
		// Row 0 of the table is its header, so row 1 is the necklace: name, quantity, price.
		assertEquals("Pearl Necklace 1 60.0", ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(2)).getText() + " " + ((TextView) row.getChildAt(3)).getText());
		// Items 60.0 plus shipping 25.5 for carrier 3 make 85.5.
		assertEquals("$ 60.0|$ 25.5|$ 85.5", text(payment, R.id.itemtotalcost) + "|" + text(payment, R.id.shippingcost) + "|" + text(payment, R.id.totalcost));
		assertEquals("*Western Union,Al Ansari,Pay with Credit/Debit Card", spinner(payment, R.id.paymentMethodSpinner));
		assertFalse(payment.findViewById(R.id.remainingcost).isShown());
		voucher(payment, "mamati10", () -> payment.findViewById(R.id.remainingcost).isShown());
		// A ten-unit voucher leaves 85.5 - 10 = 75.5.
		assertEquals("$ 75.5", text(payment, R.id.remainingcost));
		// Codes match regardless of case; the five-unit voucher leaves 70.5.
		voucher(payment, "Extra5", () -> text(payment, R.id.remainingcost).equals("$ 70.5"));
		voucher(payment, "OLD", () -> "The current voucher is already used".equals(toast()));
		voucher(payment, "NOPE", () -> "Error : Unknown voucher".equals(toast()));
		// Refused vouchers are not listed among the discounts, which total 10 + 5 = 15.
		assertFalse(text(payment, R.id.discountfield).matches("(?s).*(OLD|NOPE).*"));
		assertTrue(text(payment, R.id.discount).endsWith("- $15.0"));
		assertEquals("$ 70.5", text(payment, R.id.remainingcost));

		click(payment, R.id.vouchersButton);
		VouchersScreen vouchers = open(payment, VouchersScreen.class);
		waitFor(() -> vouchers.findViewById(R.id.form).isShown());
		// The vouchers screen lists the code that was applied.
		assertEquals("MAMATI10", text(vouchers, R.id.point));
		click(vouchers, R.id.homebutton);
		unwind(vouchers, payment, methods, shipping, cart);
		// Home's button sends result 100 down the chain, which finishes the cart as well.
		assertEquals(100, shadowOf(cart).getResultCode());
		assertTrue(cart.isFinishing());
	}

	@Test
	public void aVoucherWorthMoreThanTheOrderMakesItFree() {
		voucher("BIG100", 100, false);
		PaymentScreen payment = payment(methods(shipping(cart())), 0);
		assertEquals("*Cash On Delivery", spinner(payment, R.id.paymentMethodSpinner));
		// A voucher worth more than the order brings the remaining cost to 0.0.
		voucher(payment, "big100", () -> "The order is free now!".equals(toast()));
		assertEquals("$ 0.0", text(payment, R.id.remainingcost));
		// Once the order is free, further vouchers are refused.
		voucher(payment, "MAMATI10", () -> "The order is free you cannot use another voucher".equals(toast()));
		ConfirmationScreen confirmation = confirmation(payment, 0);
		assertEquals("Please pay AED0.0 in cash to the courier on delivery.", text(confirmation, R.id.confirmationmessage));
		click(confirmation, R.id.confirmbutton);
		open(confirmation, ThankYouScreen.class);
		ShopServer.Order order = ShopServer.orders.get(0);
		// Only the voucher used is recorded; its whole value counts as discount and the total is
		// 0.0.
		assertEquals("[BIG100] 100.0 0.0", order.vouchers + " " + order.discount + " " + order.total);
		// The refused voucher is not marked used.
		assertFalse(ShopServer.vouchers.get("MAMATI10").used);
	}

	@Test
	public void cashOnDeliveryOrderIsPlacedAndReturnToStoreEmptiesTheCart() {
		ShoppingCartScreen cart = cart();
		ShippingScreen shipping = shipping(cart);
		ShippingMethodsScreen methods = methods(shipping);
		PaymentScreen payment = payment(methods, 0);
		voucher(payment, "MAMATI10", () -> payment.findViewById(R.id.remainingcost).isShown());
		ConfirmationScreen confirmation = confirmation(payment, 0);
		// The cash amount is the 65.0 total times 3.6725, which gives 238.7125.
		assertEquals("Please pay AED238.7125 in cash to the courier on delivery.", text(confirmation, R.id.confirmationmessage));
		click(confirmation, R.id.confirmbutton);
		ThankYouScreen thanks = open(confirmation, ThankYouScreen.class);
		assertEquals("Thank you for your order. Our courier will call you before delivery.", text(thanks, R.id.transectioninformation));
		ShopServer.Order order = ShopServer.orders.get(0);
		// Products 60.0 plus shipping 15.0 minus the 10.0 voucher make the 65.0 total.
		assertEquals("cashondelivery 68 {11301=1} 60.0 15.0 10.0 65.0 6 [MAMATI10]", order.module + " " + order.carrierId + " " + order.lines
				+ " " + order.products + " " + order.shipping + " " + order.discount + " " + order.total + " " + order.points + " " + order.vouchers);
		assertTrue(ShopServer.vouchers.get("MAMATI10").used);
		// Placing the order empties the server cart's lines.
		assertTrue(ShopServer.carts.get(order.cartId).lines.isEmpty());
		click(thanks, R.id.returntostore);
		unwind(thanks, confirmation, payment, methods, shipping, cart);
		// Return to store unwinds the checkout screens and finishes the cart.
		assertTrue(cart.isFinishing());
		click(page, R.id.cart);
		ShoppingCartScreen again = open(page, ShoppingCartScreen.class);
		// The cart reopened from the product page is empty and totals 0.0.
		assertEquals(0, ((ListView) again.findViewById(R.id.shoppinglist)).getCount());
		assertEquals("Total Price: $0.0", text(again, R.id.price));
	}

	@Test
	public void westernUnionAndAlAnsariQuoteTheTotalAndHomeFromThankYouStartsANewCart() {
		ShoppingCartScreen cart = cart();
		ShippingScreen shipping = shipping(cart);
		ShippingMethodsScreen methods = methods(shipping);
		PaymentScreen payment = payment(methods, 3);
		ConfirmationScreen confirmation = confirmation(payment, 0);
		assertEquals("Please send $85.5 by Western Union. The details follow on the next page.", text(confirmation, R.id.confirmationmessage));
		confirmation.onBackPressed();
		// Back from confirmation returns to payment, where another method can be picked.
		returnTo(payment, confirmation);
		confirmation = confirmation(payment, 1);
		assertEquals("Please send $85.5 through Al Ansari Exchange. The details follow on the next page.", text(confirmation, R.id.confirmationmessage));
		click(confirmation, R.id.confirmbutton);
		ThankYouScreen thanks = open(confirmation, ThankYouScreen.class);
		assertEquals("Thank you. Please send $85.5 through Al Ansari Exchange to Mamati Trading, Dubai.", text(thanks, R.id.transectioninformation));
		assertEquals("alansari 85.5", ShopServer.orders.get(0).module + " " + ShopServer.orders.get(0).total);
		click(thanks, R.id.homebutton);
		unwind(thanks, confirmation, payment, methods, shipping, cart);
		assertEquals(100, shadowOf(cart).getResultCode());
		addNecklace(home);
		// The first cart stays empty after the order, and the new necklace goes into a second
		// cart.
		assertEquals("[{}, {11301=1}]", ShopServer.carts.values().stream().map(c -> c.lines).collect(Collectors.toList()).toString());
	}

	@Test
	public void payPalPageIsLoadedAndItsReturnPlacesTheOrder() throws Exception {
		PaymentScreen payment = payment(methods(shipping(cart())), 3);
		ConfirmationScreen confirmation = confirmation(payment, 2);
		// The web payment shows its page in place of the confirm button.
		assertFalse(confirmation.findViewById(R.id.confirmbutton).isShown());
		WebView web = (WebView) confirmation.findViewById(R.id.payIt);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://shop.example/paypal/pay.php?token="));
		String page;
		try (InputStream in = new URL(url).openStream()) {
			// The loaded page is fetched directly so the test can read its amount and the return
			// link.
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(page, page.contains("Pay <b>$85.5</b>"));
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(link.find());
		// Starting a load of the return link is what tells ConfirmationScreen the payment is done.
		shadowOf(web).getWebViewClient().onPageStarted(web, link.group(1), null);
		ThankYouScreen thanks = open(confirmation, ThankYouScreen.class);
		assertEquals("Thank you. Your payment of $85.5 has been received.", text(thanks, R.id.transectioninformation));
		ShopServer.Order order = ShopServer.orders.get(0);
		assertEquals("paypal 55 85.5", order.module + " " + order.carrierId + " " + order.total);
		// The web payment record is used up once the order is placed.
		assertTrue(ShopServer.paypalPayments.isEmpty());
		assertTrue(ShopServer.carts.get(order.cartId).lines.isEmpty());
	}

	@Test
	public void payPalReturnWhileTheShopCannotBeReachedPlacesNoOrderAndSaysSo() throws Exception {
		ConfirmationScreen confirmation = confirmation(payment(methods(shipping(cart())), 3), 2);
		WebView web = (WebView) confirmation.findViewById(R.id.payIt);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		shopDown(); // the next test's start() brings it back
		// The return link is started with the server down, so no order can be placed.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://store.example/modules/paypal/payment/submit.php?token=1", null);
		assertEquals("UnExpected", toast());
		assertEquals(null, shadowOf(confirmation).getNextStartedActivity());
	}

	@Test
	public void confirmationAndThankYouTextsTheShopSendsWithoutTheirSuccessElementShowNoDataFound() {
		// The texts are changed so the replies lack their success element.
		ShopServer.pages.get("/NewScripts/westernUnionTexts.php")[0] = "Text";
		ShopServer.pages.get("/MamatiNewScripts/MamatiwesternUnionTexts.php")[0] = "Text";
		ConfirmationScreen confirmation = confirmation(payment(methods(shipping(cart())), 3), 0);
		assertEquals("No Data Found", text(confirmation, R.id.confirmationmessage));
		click(confirmation, R.id.confirmbutton);
		ThankYouScreen thanks = open(confirmation, ThankYouScreen.class);
		assertEquals("No Data Found", text(thanks, R.id.transectioninformation));
	}

	@Test
	public void cancelAtConfirmationGoesBackToTheCartWithItsItems() {
		ShoppingCartScreen cart = cart();
		ShippingScreen shipping = shipping(cart);
		ShippingMethodsScreen methods = methods(shipping);
		PaymentScreen payment = payment(methods, 3);
		ConfirmationScreen confirmation = confirmation(payment, 0);
		click(confirmation, R.id.cancelbutton);
		unwind(confirmation, payment, methods, shipping, cart);
		// Cancel sends result 11 down the chain; shipping finishes and the cart stays open.
		assertEquals(11, shadowOf(shipping).getResultCode());
		assertTrue(shipping.isFinishing());
		assertFalse(cart.isFinishing());
		assertEquals(1, ((ListView) cart.findViewById(R.id.shoppinglist)).getCount());
		// The cart still holds its one line, and no order was placed.
		assertEquals("{11301=1}", ShopServer.carts.get(1).lines.toString());
		assertTrue(ShopServer.orders.isEmpty());
	}
}
