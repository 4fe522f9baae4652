package uk.co.dalrolia.mamati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.dalrolia.mamati.CartTest.item;
import static uk.co.dalrolia.mamati.CartTest.product;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;
import uk.co.dalrolia.mamati.databases.CategoryDatabase;
import uk.co.dalrolia.mamati.databases.FavouritesDatabase;
import uk.co.dalrolia.mamati.variables.Favourite;

/**
 * Drives favourites through both stores: the local FavouritesDatabase, and ShopServer.favourites
 * keyed by the logged-in user's secureKey.
 */
public class FavouritesTest extends AppDriver {

	static final String IMAGES = "http://shop.example/images/products/";

	/** "Add to…" → "Add to Favourites" on a product or details page. */
	static void addToFavourites(Activity page) {
		// Clears earlier toasts so a waitFor on the toast text cannot pass on one left over from a
		// previous step.
		ShadowToast.reset();
		click(page, R.id.but1);
		item(1);
	}

	/** The local favourites as "id image", in the order FavoritesScreen lists them. */
	static List<String> local(Activity a) {
		List<String> list = new ArrayList<>();
		for (Favourite f : new FavouritesDatabase(a).getFavourites())
			list.add(f.id + " " + f.imgUrl);
		return list;
	}

	FavoritesScreen openFavourites(HomeScreen home, int count) {
		menu(home, 1);
		FavoritesScreen favourites = open(home, FavoritesScreen.class);
		GridView grid = (GridView) favourites.findViewById(R.id.products);
		// The grid fills after a load finishes, so this waits until both the laid-out rows and the
		// adapter reach the expected count; a count of 0 waits for an empty grid.
		waitFor(() -> grid.getChildCount() == count && grid.getAdapter().getCount() == count);
		return favourites;
	}

	static GridView grid(FavoritesScreen favourites) {
		return (GridView) favourites.findViewById(R.id.products);
	}

	/** Long-presses a favourite and picks an entry of its menu: 0 Add to cart, 1 Remove, 2 Share. */
	static void longPress(FavoritesScreen favourites, int row, int entry) {
		assertTrue(grid(favourites).getChildAt(row).performLongClick());
		item(entry);
	}

	/** Job: a favourite added from the product page and one from the details page, here and on the stand-in. */
	@Test
	public void addToFavouritesFromProductAndDetailsPagesKeepsThemHereAndOnTheShop() {
		HomeScreen home = startApp();
		logIn(home);
		ProductDescription pearl = product(this, home, R.id.necklaces, 0);
		addToFavourites(pearl);
		waitFor(() -> "Product added to your favourites".equals(toast()));

		ProductDescription hoops = product(this, home, R.id.earings, 0);
		click(hoops, R.id.viewdetailsbutton);
		ProductDetailedDescription details = open(hoops, ProductDetailedDescription.class);
		addToFavourites(details);
		waitFor(() -> "Product added to your favourites".equals(toast()));

		// Compared as a List, so the local order must follow the order of adding.
		assertEquals(List.of("113 " + IMAGES + "113/1131", "116 " + IMAGES + "116/1161"), local(home));
		// Compared as a Set, so the shop's order is not checked.
		assertEquals(Set.of(113, 116), ShopServer.favourites.get(secureKey(home)));
	}

	/**
	 * Job: logged in, Favourites lists the stand-in's favourites; a tap opens the product page (with
	 * its image, and Home unwinds past Favourites); the long-press entries open it, share and remove.
	 */
	@Test
	public void favouritesListsTheShopsOnesOpensSharesAndRemoves() {
		HomeScreen home = startApp();
		logIn(home);
		// A LinkedHashSet keeps 105 ahead of 113, which puts the clutch in row 0.
		ShopServer.favourites.put(secureKey(home), new LinkedHashSet<>(List.of(105, 113)));
		FavoritesScreen favourites = openFavourites(home, 2);
		GridView grid = grid(favourites);
		assertEquals("Beaded Clutch", text(grid.getChildAt(0), R.id.style));
		assertEquals("$60.0", text(grid.getChildAt(1), R.id.price));
		// One swatch per colour of the shop's indented list.
		assertEquals(ShopServer.products.get(105).colours.size(), ((ViewGroup) grid.getChildAt(0).findViewById(R.id.colorsview)).getChildCount());

		assertTrue(grid.getChildAt(0).performClick());
		// Started for its result, so Home there unwinds past Favourites.
		assertEquals(1, shadowOf(favourites).peekNextStartedActivityForResult().requestCode);
		ProductDescription clutch = open(favourites, ProductDescription.class);
		assertEquals(105, clutch.getIntent().getIntExtra("id", 0));
		assertEquals(IMAGES + "105/1051", clutch.getIntent().getStringExtra("imageurl"));
		click(clutch, R.id.homebutton);
		returnTo(favourites, clutch);
		assertTrue(favourites.isFinishing());
		// Result code 100 is what Home sends back, so each screen below it also closes.
		assertEquals(100, shadowOf(favourites).getResultCode());

		// Added on the stand-in meanwhile: Favourites lists it too, after the local ones.
		ShopServer.favourites.get(secureKey(home)).add(122);
		// 122 is listed last, after 105 and 113, so row 1 is still 113.
		favourites = openFavourites(home, 3);
		longPress(favourites, 1, 0);
		assertEquals(113, open(favourites, ProductDescription.class).getIntent().getIntExtra("id", 0));

		longPress(favourites, 1, 2);
		Intent chooser = shadowOf(favourites).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://shop.example/setcolorfwd.php?prodID=113", share.getStringExtra(Intent.EXTRA_TEXT));

		ShadowToast.reset();
		// Removing row 0 (105) must drop it from the shop's set and from the local list.
		longPress(favourites, 0, 1);
		waitFor(() -> "Product removed from your favourites".equals(toast()));
		assertEquals(2, grid(favourites).getAdapter().getCount());
		assertEquals(Set.of(113, 122), ShopServer.favourites.get(secureKey(home)));
		assertEquals(List.of("113 " + IMAGES + "113/1131", "122 " + IMAGES + "122/1221"), local(home));
	}

	/**
	 * Logged out, a favourite is kept only here and Favourites lists only the local ones; adding one
	 * twice is refused.
	 */
	@Test
	public void loggedOutFavouritesStayLocalAndAreNotAddedTwice() {
		HomeScreen home = startApp();
		// While logged out, the first user's shop favourites must stay unchanged and must not be
		// listed.
		String demo = ShopServer.users.keySet().iterator().next();
		ShopServer.favourites.put(demo, new LinkedHashSet<>(List.of(105)));
		ProductDescription pearl = product(this, home, R.id.necklaces, 0);
		addToFavourites(pearl);
		click(pearl, R.id.viewdetailsbutton);
		addToFavourites(open(pearl, ProductDetailedDescription.class));
		// Read without waiting, so the refusal is shown before any request is made.
		assertEquals("Already exist", toast());

		FavoritesScreen favourites = openFavourites(home, 1);
		// Lets any pending request finish, so the unchanged shop set below is the final state.
		settle();
		assertEquals(Set.of(105), ShopServer.favourites.get(demo));
		assertEquals(1, grid(favourites).getAdapter().getCount());
		assertEquals("Pearl Necklace", text(grid(favourites).getChildAt(0), R.id.style));
	}

	/** Storage cleared, Favourites is the first to open the new database: the next start still stores the categories. */
	@Test
	public void favouritesFirstOnClearedStorageLeaveTheCategoriesTheirTable() {
		HomeScreen home = startApp();
		home.deleteDatabase(FavouritesDatabase.DATABASE_NAME);
		// Emptying LastUpdate makes the next start fetch the categories again, into a database
		// that Favourites created first.
		home.getSharedPreferences("LastUpdate", 0).edit().clear().commit();
		openFavourites(home, 0);
		assertTrue(new CategoryDatabase(startApp()).noOfElements("CATEGORIES") > 0);
	}
}
