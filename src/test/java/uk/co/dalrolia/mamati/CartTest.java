/*
 * Robolectric tests of the shopping cart: adding products from the product and details pages, the
 * login gate, stock and quantity limits, and the cart screen's rows, totals and removals. Product
 * choice runs through a chain of list dialogs (action, colour, size, quantity), which item()
 * answers one at a time, idling the main looper after each pick. Results are checked on both
 * sides: in ShopServer.carts, found through the cart_id the app saves in its LoginInfo
 * preferences, and in the app's local ShoppingCartDatabase. Cart lines are compared as maps from
 * line key to quantity. Helpers reach the asynchronous replies by waiting for a toast, for a
 * changed total or for a child count.
 */
package uk.co.dalrolia.mamati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;
import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;

public class CartTest extends AppDriver {

	/** Opens a Home tile's product list, then its product at {@code item}, and waits for it to load. */
	static ProductDescription product(AppDriver d, HomeScreen home, int tile, int item) {
		// getLocalActivityManager is deprecated, so the suppression sits on this one declaration.
		@SuppressWarnings("deprecation")
		Activity title = home.getLocalActivityManager().getCurrentActivity();
		click(title, tile);
		ProductsScreen list = d.open(title, ProductsScreen.class);
		GridView grid = (GridView) list.findViewById(R.id.products);
		// The grid fills asynchronously; more than item children means the row to click exists.
		waitFor(() -> grid.getChildCount() > item);
		// performClick returns true only when a listener handled the click, so a dead row fails
		// here.
		assertTrue(grid.getChildAt(item).performClick());
		ProductDescription page = d.open(list, ProductDescription.class);
		// but1 is enabled once the product's data has arrived, so later dialogs have colours and
		// sizes to offer.
		waitFor(() -> page.findViewById(R.id.but1).isEnabled());
		return page;
	}

	/** Picks the entry at {@code i} of the list dialog on screen. */
	static void item(int i) {
		// clickOnItem runs the dialog's listener; idling lets the next dialog in the chain appear
		// before the next item() looks for it.
		shadowOf(dialog()).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CharSequence[] items() {
		return shadowOf(dialog()).getItems();
	}

	/** "Add to…" → "Add to cart" → colour, size (when {@code size} >= 0), quantity; waits for the toast. */
	static void addToCart(Activity page, int colour, int size, int quantity, String toast) {
		// Resetting first means the wait below can only match a toast from this add.
		ShadowToast.reset();
		click(page, R.id.but1);
		item(0);
		item(colour);
		if (size >= 0)
			item(size);
		// The quantity list starts at one unit, so quantity q is entry q - 1.
		item(quantity - 1);
		waitFor(() -> toast.equals(toast()));
	}

	static Map<Integer, Integer> shopCart(Activity a) {
		// cart_id is the server cart the app saved under LoginInfo; 0 is what is read when none
		// was saved.
		return ShopServer.carts.get(a.getSharedPreferences("LoginInfo", 0).getInt("cart_id", 0)).lines;
	}

	ShoppingCartScreen openCart(Activity from, int button) {
		click(from, button);
		ShoppingCartScreen cart = open(from, ShoppingCartScreen.class);
		ListView rows = (ListView) cart.findViewById(R.id.shoppinglist);
		// Every adapter row has a view only once the cart download has filled the list.
		waitFor(() -> rows.getChildCount() == rows.getAdapter().getCount());
		return cart;
	}

	/** Long-presses a cart row and answers "Yes"; waits for the stand-in's answer to reach the list. */
	static void removeOne(ShoppingCartScreen cart, int row) {
		ListView rows = (ListView) cart.findViewById(R.id.shoppinglist);
		// The total before the press is kept, because the removal's reply arrives later and a
		// changed total is the sign it has landed.
		String before = total(cart);
		assertTrue(rows.getChildAt(row).performLongClick());
		answer(AlertDialog.BUTTON_NEUTRAL);
		waitFor(() -> !before.equals(total(cart)));
	}

	/** The cart's total, the line under the list (the rows have "price" views too). */
	static String total(ShoppingCartScreen cart) {
		View list = cart.findViewById(R.id.shoppinglist);
		ViewGroup screen = (ViewGroup) list.getParent();
		// The total is the view that follows the list in its parent, which keeps it apart from the
		// per-row price views.
		return ((TextView) screen.getChildAt(screen.indexOfChild(list) + 1)).getText().toString();
	}

	/** Job: add to cart from the product page (logging in on the way) and from the details page. */
	@Test
	public void addToCartAfterLoginFromProductPageThenFromDetailsPage() {
		HomeScreen home = startApp();
		// The first boys' shoe of the tile's list, product 109 in the asserts below.
		ProductDescription trainer = product(this, home, R.id.boysshoes, 0);
		click(trainer, R.id.but1);
		// Entry 0 of the first dialog is "Add to cart", which asks for a login while logged out.
		item(0);
		assertEquals("Login Required!", shadowOf(dialog()).getTitle());
		answer(AlertDialog.BUTTON_NEUTRAL);
		logInOn(trainer);
		// Result 101 resumes the flow: colour, then the colour's sizes, then the quantity.
		assertArrayEquals(new CharSequence[] { "Blue", "Grey" }, items());
		item(0);
		// The size labels come with a trailing space, as shown.
		assertArrayEquals(new CharSequence[] { "28 ", "30 ", "32 " }, items());
		item(0);
		assertEquals(5, items().length);
		item(1);
		waitFor(() -> "Item added to cart".equals(toast()));
		assertEquals(1, ShopServer.carts.size());
		assertEquals(Map.of(10901, 2), shopCart(trainer));
		// The cart was created with the key the app holds for the logged-in user.
		assertEquals(secureKey(trainer), ShopServer.carts.values().iterator().next().key);

		click(trainer, R.id.viewdetailsbutton);
		ProductDetailedDescription details = open(trainer, ProductDetailedDescription.class);
		// One more unit of the same colour and size adds to the same line: 2 + 1 = 3, in the same
		// single cart and in the local database.
		addToCart(details, 0, 0, 1, "Added to Shopping Cart");
		assertEquals(1, ShopServer.carts.size());
		assertEquals(Map.of(10901, 3), shopCart(trainer));
		assertEquals(3, new ShoppingCartDatabase(home).getcount(109, 10901));
	}

	/** Job: the cart lists its lines, removes one unit on a long press, opens a line's product, moves on. */
	@Test
	public void cartShowsLinesRemovesOneUnitOpensProductAndProceeds() {
		HomeScreen home = startApp();
		logIn(home);
		ProductDescription trainer = product(this, home, R.id.boysshoes, 0);
		// Two units of Blue size 28, then one of Grey at size entry 2, make two lines.
		addToCart(trainer, 0, 0, 2, "Item added to cart");
		addToCart(trainer, 1, 2, 1, "Added to Shopping Cart");
		ShoppingCartScreen cart = openCart(home, R.id.but1);
		ListView rows = (ListView) cart.findViewById(R.id.shoppinglist);
		assertEquals(2, rows.getChildCount());
		View first = rows.getChildAt(0);
		assertEquals("Boys Trainer", text(first, R.id.name));
		// A row's price is the line total: 2 × 35.0 = 70.0, and with the Grey line at 35.0 the
		// cart totals 105.0.
		assertEquals("$70.0", text(first, R.id.price));
		assertEquals("Color : Blue\nSize : 28\nQuantity : 2", text(first, R.id.description).trim());
		assertEquals("Total Price: $105.0", total(cart));

		// Removing one unit lowers the first line to quantity 1, so the total drops to 35 + 35 =
		// 70.0.
		removeOne(cart, 0);
		assertEquals("Total Price: $70.0", total(cart));
		waitFor(() -> rows.getChildCount() == 2);
		assertTrue(text(rows.getChildAt(0), R.id.description).endsWith("Quantity : 1"));
		assertEquals(Map.of(10901, 1, 10906, 1), shopCart(cart));

		// Picking a row opens the product page for that line, with the product id and a picture
		// URL in the Intent.
		pick(rows, 1);
		ProductDescription grey = open(cart, ProductDescription.class);
		assertEquals(109, grey.getIntent().getIntExtra("id", 0));
		assertEquals("http://shop.example/images/products/109/1092", grey.getIntent().getStringExtra("imageurl"));

		assertEquals("Proceed to Shipping", text(cart, R.id.proceedtoshipping));
		click(cart, R.id.proceedtoshipping);
		Intent shipping = shadowOf(cart).getNextStartedActivity();
		assertEquals(ShippingScreen.class.getName(), shipping.getComponent().getClassName());
		// The shipping Intent carries the cart's total price and weight as floats.
		assertEquals(70f, shipping.getFloatExtra("totalprice", 0), 0.001);
		assertEquals(1.2f, shipping.getFloatExtra("totalweight", 0), 0.001);

		click(cart, R.id.contshop);
		assertTrue(cart.isFinishing());
	}

	/** The ShoppingCartDatabase ID mend: after a removal, a new row's ID is one no other row has. */
	@Test
	public void removingALineAfterAnEarlierRemovalKeepsTheOtherLines() {
		HomeScreen home = startApp();
		logIn(home);
		ProductDescription trainer = product(this, home, R.id.boysshoes, 0);
		addToCart(trainer, 0, 0, 1, "Item added to cart");
		addToCart(trainer, 0, 1, 1, "Added to Shopping Cart");
		ShoppingCartScreen cart = openCart(trainer, R.id.cart);
		removeOne(cart, 0);
		click(cart, R.id.contshop);
		addToCart(trainer, 0, 2, 1, "Added to Shopping Cart");
		cart = openCart(trainer, R.id.cart);
		// The cart is now 10902 then 10903; row 1 is 10903, so only 10902, size 30, must survive.
		removeOne(cart, 1);
		click(cart, R.id.contshop);
		cart = openCart(trainer, R.id.cart);
		ListView rows = (ListView) cart.findViewById(R.id.shoppinglist);
		assertEquals(1, rows.getChildCount());
		assertTrue(text(rows.getChildAt(0), R.id.description).contains("Size : 30"));
		assertEquals(Map.of(10902, 1), shopCart(cart));
	}

	/** Logged out, the cart button asks for a login, and a cart offers "Login to proceed" until there is one. */
	@Test
	public void whileTheShopCannotBeReachedTheProductPageAddsNothingToTheCart() throws InterruptedException {
		HomeScreen home = startApp();
		logIn(home);
		ProductDescription page = product(this, home, R.id.belts, 0);
		// With ShopServer down, creating the cart fails and no cart_id is saved.
		shopDown();
		addToCart(page, 0, 0, 1, "Error occured"); // creating the cart
		assertEquals(0, page.getSharedPreferences("LoginInfo", 0).getInt("cart_id", 0));
		ShopServer.start();
		addToCart(page, 0, 0, 1, "Item added to cart");
		shopDown();
		// Adding to an existing cart while the server is down must not add a local row, so the
		// database still holds one item.
		addToCart(page, 0, 0, 1, "Error occured"); // adding to it
		assertEquals(1, new ShoppingCartDatabase(home).getItemsfromShoppingCart().size());
	}

	@Test
	public void loggedOutCartAsksForLogin() {
		HomeScreen home = startApp();
		// but1 on Home is the cart button; logged out, it asks for a login first.
		click(home, R.id.but1);
		assertEquals("Login Required!", shadowOf(dialog()).getTitle());
		answer(AlertDialog.BUTTON_NEGATIVE);
		// Answering with the negative button starts no activity.
		assertNull(shadowOf((Activity) home).getNextStartedActivity());

		ActivityController<ShoppingCartScreen> controller = Robolectric
				.buildActivity(ShoppingCartScreen.class, new Intent(home, ShoppingCartScreen.class)).setup();
		ShoppingCartScreen cart = controller.get();
		assertEquals("Login to proceed", text(cart, R.id.proceedtoshipping));
		click(cart, R.id.proceedtoshipping);
		// Pausing before logging in and resuming after matches leaving for the login screen and
		// coming back, and the resume must relabel the button.
		controller.pause();
		logInOn(cart);
		controller.resume();
		assertFalse(cart.isFinishing());
		assertEquals("Proceed to Shipping", text(cart, R.id.proceedtoshipping));
	}

	/** Out-of-stock colours and sizes are marked and refused; a line never passes its stock. */
	@Test
	public void outOfStockChoicesAndStockLimitAreRefused() {
		HomeScreen home = startApp();
		logIn(home);
		ProductDescription trainer = product(this, home, R.id.boysshoes, 0);
		click(trainer, R.id.but1);
		item(0);
		item(1);
		// Grey's size at entry 1 carries an out-of-stock suffix, and picking it is refused with a
		// toast before any cart exists.
		assertEquals("30 - Out of Stock", items()[1].toString());
		item(1);
		assertEquals("Product out of stock! ", toast());
		assertTrue(ShopServer.carts.isEmpty());

		// Three units of Blue at size entry 2 fill that line to its stock.
		addToCart(trainer, 0, 2, 3, "Item added to cart");
		ShadowToast.reset();
		click(trainer, R.id.but1);
		item(0);
		item(0);
		item(2);
		// Asking for one more unit of the full line is refused, and the server line stays at 3.
		item(0);
		assertEquals("You already have maximum quantity of product! ", toast());
		assertEquals(Map.of(10903, 3), shopCart(trainer));

		ProductDescription cuff = product(this, home, R.id.bracelets, 2);
		click(cuff, R.id.but1);
		item(0);
		// A colour with no stock is marked in the list and refused when picked.
		assertArrayEquals(new CharSequence[] { "Gold", "Black - Out of Stock" }, items());
		item(1);
		assertEquals("Item out of stock", toast());
	}

	/**
	 * The product page offers at most 10 units of a line and keeps at most 10 lines; the details page
	 * offers the whole stock.
	 */
	@Test
	public void productPageCapsUnitsAndLines() {
		HomeScreen home = startApp();
		logIn(home);
		// The earrings at index 2 have no size dialog, so colour is followed straight by quantity.
		ProductDescription studs = product(this, home, R.id.earings, 2);
		click(studs, R.id.but1);
		item(0);
		item(0);
		assertEquals(10, items().length);
		click(studs, R.id.viewdetailsbutton);
		ProductDetailedDescription details = open(studs, ProductDetailedDescription.class);
		click(details, R.id.but1);
		item(0);
		item(0);
		// The details page lists all 15 units in stock, against 10 on the product page.
		assertEquals(15, items().length);

		// A size of -1 skips the size pick for this product with no sizes.
		addToCart(studs, 0, -1, 10, "Item added to cart");
		ShadowToast.reset();
		click(studs, R.id.but1);
		item(0);
		item(0);
		item(0);
		assertEquals("You already have maximum quantity of product! ", toast());

		ProductDescription leather = product(this, home, R.id.belts, 0);
		for (int line = 0; line < 5; line++)
			addToCart(leather, line / 3, line % 3, 1, "Added to Shopping Cart");
		ProductDescription chain = product(this, home, R.id.belts, 1);
		for (int line = 0; line < 4; line++)
			addToCart(chain, line / 2, line % 2, 1, "Added to Shopping Cart");
		assertEquals(10, shopCart(chain).size());
		ProductDescription woven = product(this, home, R.id.belts, 2);
		ShadowToast.reset();
		click(woven, R.id.but1);
		item(0);
		item(0);
		item(0);
		// Action, colour, size, quantity: the eleventh line is refused with a toast.
		item(0);
		assertEquals("Cart can contain maximum 10 products.", toast());
		assertEquals(10, shopCart(woven).size());
	}
}
