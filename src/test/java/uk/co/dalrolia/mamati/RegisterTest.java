/*
 * Registers a customer through LoginScreen and the CreateNewUserActivity form and checks the
 * result in ShopServer's users and addresses. openForm() reaches the form from the Home menu and
 * waits for the country list; fill() types every field but postcode, country, state and gender,
 * which tests set themselves. One test registers and then logs in with the new account; the others
 * check the form's own refusals, the shop's refusal of a taken e-mail or a missing state, and an
 * empty country list.
 */
package uk.co.dalrolia.mamati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.Spinner;

import java.util.Calendar;

import org.junit.Test;

import shop.ShopServer;

/** Register: LoginScreen's register button, CreateNewUserActivity's checks, RegisterUserRequest. */
public class RegisterTest extends AppDriver {

	/**
	 * Kept by openForm() so a test can return to the login screen after the form.
	 */
	LoginScreen login;

	/** The form, reached as a user reaches it, with the stand-in's countries loaded. */
	CreateNewUserActivity openForm() {
		HomeScreen home = startApp();
		menu(home, 2);
		login = open(home, LoginScreen.class);
		click(login, R.id.registerbutton);
		CreateNewUserActivity form = open(login, CreateNewUserActivity.class);
		// A count of four means the country list has arrived; the tests rely on United States at
		// position 3.
		waitFor(() -> ((Spinner) form.findViewById(R.id.countryspinner)).getCount() == 4);
		return form;
	}

	static void fill(CreateNewUserActivity form, String email, String password, String repassword, int birthYear) {
		type(form, R.id.email, email);
		type(form, R.id.firstname, "Dana");
		type(form, R.id.lastname, "Reed");
		type(form, R.id.password, password);
		type(form, R.id.repassword, repassword);
		type(form, R.id.alias, "Office");
		type(form, R.id.address1, "1 Main Street");
		type(form, R.id.city, "Austin");
		type(form, R.id.hphone, "5125550100");
		((DatePicker) form.findViewById(R.id.dateofbirth)).updateDate(birthYear, 4, 6);
	}

	@Test
	public void registerCreatesTheCustomerAndAddressOnTheStandInAndTheNewAccountLogsIn() {
		CreateNewUserActivity form = openForm();
		Spinner countries = (Spinner) form.findViewById(R.id.countryspinner);
		Spinner states = (Spinner) form.findViewById(R.id.sspinner);
		assertEquals("United States", countries.getItemAtPosition(3));
		countries.setSelection(3);
		waitFor(() -> states.getCount() == 3 && states.isShown());
		assertEquals("New York", states.getItemAtPosition(1));
		states.setSelection(2);
		fill(form, "dana@shop.example", "secret123", "secret123", 1990);
		type(form, R.id.postcode, "73301");
		form.findViewById(R.id.radiofemale).performClick();
		assertEquals("Your account has been created. You can now log in.",
				AccountTest.toastAfter(() -> click(form, R.id.submitbutton)));
		assertTrue(form.isFinishing());

		ShopServer.User user = AccountTest.customer("dana@shop.example");
		assertEquals("Dana Reed 2 1990-5-6", user.firstName + " " + user.lastName + " " + user.gender + " " + user.birthday);
		ShopServer.Address address = ShopServer.addresses.values().stream().filter(a -> a.key.equals(user.key))
				.findFirst().get();
		assertEquals("Office 1 Main Street Austin 73301 21 44", address.alias + " " + address.address1 + " "
				+ address.city + " " + address.postcode + " " + address.country + " " + address.state);

		returnTo(login, form);
		type(login, R.id.email, "dana@shop.example");
		type(login, R.id.password, "secret123");
		click(login, R.id.loginButton);
		waitFor(login::isFinishing);
		// ShopServer makes the key as the MD5 of "mamati:" and the lower-cased e-mail, so logging
		// in must yield that key.
		assertEquals(user.key, secureKey(login));
	}

	@Test
	public void formChecksRefuseBadFormsWithTheirMessagesAndTheStandInRefusesATakenEmail() {
		CreateNewUserActivity form = openForm();
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		String[][] cases = { // email, password, repeated, birth year offset, message
				{ "dana@shop", "secret123", "secret123", "30", "Invalid Email ID" },
				{ "dana@shop.example", "", "", "30", "Please enter all the required fields first" },
				{ "dana@shop.example", "secret123", "secret124", "30", "Password Doesn't match" },
				{ "dana@shop.example", "secret1", "secret1", "30", "Password should contain atlearst 8 characters" },
				{ "dana@shop.example", "secret123", "secret123", "9", "You must be atleast 10 to use our services." } };
		// The app refuses each case itself, in its own words: it wants 8 password characters where
		// ShopServer's register() wants 5, and an age of 10, so offset 30 passes and 9 fails.
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2], thisYear - Integer.parseInt(c[3]));
			assertEquals(c[4], AccountTest.toastAfter(() -> click(form, R.id.submitbutton)));
			assertFalse(form.isFinishing());
		}

		// EMAIL passes every form check at age 10 by year, so this refusal comes from ShopServer's
		// case-insensitive e-mail match.
		fill(form, EMAIL, "secret123", "secret123", thisYear - 10);
		assertEquals("An account using this e-mail address has already been registered",
				AccountTest.toastAfter(() -> click(form, R.id.submitbutton)));
		// Neither the refused forms nor the taken e-mail added a user or address.
		assertEquals(1, ShopServer.users.size());
		assertEquals(1, ShopServer.addresses.size());
	}

	@Test
	public void submittingBeforeTheStatesArriveSendsNoStateAndTheStandInAsksForOne() {
		CreateNewUserActivity form = openForm();
		fill(form, "dana@shop.example", "secret123", "secret123", 1990);
		((Spinner) form.findViewById(R.id.countryspinner)).setSelection(3);
		assertEquals("Please choose a state of United States", AccountTest.toastAfter(() -> click(form, R.id.submitbutton)));
	}

	@Test
	public void submittingBeforeAnyCountryIsListedAsksForTheFields() {
		// With no countries, the spinner stays empty and the form itself refuses and stays open.
		ShopServer.countries.clear();
		HomeScreen home = startApp();
		menu(home, 2);
		login = open(home, LoginScreen.class);
		click(login, R.id.registerbutton);
		CreateNewUserActivity form = open(login, CreateNewUserActivity.class);
		fill(form, "dana@shop.example", "secret123", "secret123", 1990);
		assertEquals("Please enter all the required fields first", AccountTest.toastAfter(() -> click(form, R.id.submitbutton)));
		assertFalse(form.isFinishing());
	}
}
