/*
 * Robolectric tests that drive the app through browsing, from the splash screen to Home's tabs,
 * category lists, product lists and banners, and check what the screens show. Each test first
 * edits the static ShopServer tables (categories, products, flags such as isNew) so the replies
 * have the shape it needs. It then starts the app through AppDriver and reads views or adapters
 * once waitFor sees the asynchronous loads arrive. The helpers at the end build the expected text:
 * namesIn joins product names per category in map order, and shown scrolls a product list to a
 * given row count and joins the names it shows in the same form. The tab helper switches a
 * TabActivity's tab, and pages walks a list through its page counts.
 */
package uk.co.dalrolia.mamati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import shop.ShopServer;
import uk.co.dalrolia.mamati.databases.CategoryDatabase;

public class BrowseTest extends AppDriver {

	@Test
	public void startWithoutNetworkSaysSoAndStillOpensHome() {
		// Robolectric's ConnectivityManager shadow lets the test set the network state that
		// SplashScreen reads at start.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are marked DISCONNECTED, so neither link counts as connected.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					NetworkInfo.State.DISCONNECTED));
		// setup() takes the splash through create, start, resume and visible, so its network check
		// runs before the toast is read.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals("Please connect to network", toast());
		HomeScreen home = open(splash, HomeScreen.class);
		// Without a network the category download never ran, so the CATEGORIES table stays at zero
		// rows.
		assertEquals(0, new CategoryDatabase(home).noOfElements("CATEGORIES"));
		assertTrue(tab(home, 0) instanceof TitleScreen);
	}

	@Test
	public void aShopErrorOnTheWeeklyRefreshIsToastedKeepsTheCategoriesAndHomeStillOpens() {
		HomeScreen home = startApp();
		// The count from the first, successful start is the baseline that the failed refresh must
		// leave untouched.
		int stored = new CategoryDatabase(home).noOfElements("CATEGORIES");
		home.getSharedPreferences("LastUpdate", 0).edit().putLong("lastupdate", 0).commit(); // a week ago and more
		ShopServer.categories.put(0, null); // the stand-in then answers the categories with an error
		// The second start finds the old timestamp, refreshes, gets the error reply and must toast
		// it without clearing the stored rows.
		startApp();
		assertTrue(toast().startsWith("Error : Server error"));
		assertEquals(stored, new CategoryDatabase(home).noOfElements("CATEGORIES"));
	}

	@Test
	public void aDeviceWithoutMobileRadioOffWifiSaysSoAndStillOpensHome() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// A null NetworkInfo for TYPE_MOBILE models a device with no mobile radio, so the splash
		// must cope with a missing entry and not just a disconnected one.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals("Please connect to network", toast());
		open(splash, HomeScreen.class);
	}

	/**
	 * tiles[i] and ids[i] pair by index, so the boys' shoes tile must open category 36, the
	 * necklaces tile category 39, and so on.
	 */
	@Test
	public void homeTilesOpenTheirProductListsOrTheWomenGroup() {
		HomeScreen home = startApp();
		Activity title = tab(home, 0);
		int[] tiles = { R.id.boysshoes, R.id.girlsshoes, R.id.belts, R.id.bracelets, R.id.earings, R.id.necklaces, R.id.scarves };
		int[] ids = { 36, 37, 42, 46, 40, 39, 43 };
		for (int i = 0; i < tiles.length; i++) {
			click(title, tiles[i]);
			ProductsScreen list = open(title, ProductsScreen.class);
			// The list's header must carry the category name ShopServer holds for that id.
			assertEquals(ShopServer.categories.get(ids[i]).name, text(list, R.id.name));
			// countIn gives how many rows to scroll to, so shown pulls every page before
			// comparing; a category with two products compares "A;B;" with the two row names.
			assertEquals(namesIn(ids[i]), shown(list, countIn(ids[i])));
		}
		String[] groups = { "Footwear", "Handbags" };
		// Footwear is group 0 and Handbags group 1, so 1 - g names the other group, which must
		// stay collapsed.
		for (int g = 0; g < 2; g++) {
			click(title, g == 0 ? R.id.footwear : R.id.handbags);
			CategoryScreen category = open(title, CategoryScreen.class);
			assertEquals(0, category.getTabHost().getCurrentTab());
			ExpandableListView list = (ExpandableListView) category.getLocalActivityManager().getCurrentActivity().findViewById(R.id.categorylist);
			// The group's title is read from a view the adapter builds on demand, because a
			// collapsed group's row may not be on screen.
			assertEquals(groups[g], ((TextView) list.getExpandableListAdapter().getGroupView(g, true, null, list).findViewById(R.id.text)).getText().toString());
			assertTrue(list.isGroupExpanded(g));
			assertFalse(list.isGroupExpanded(1 - g));
		}
	}

	@Test
	public void aTileWhoseGroupTheShopNamesOtherwiseOpensTheWomenTabWithNothingExpanded() {
		// Renaming category 24 means no group title matches the tile, so CategoryScreen opens the
		// women tab but expands nothing.
		ShopServer.categories.get(24).name = "Bags";
		Activity title = tab(startApp(), 0);
		click(title, R.id.handbags);
		CategoryScreen category = open(title, CategoryScreen.class);
		ExpandableListView list = (ExpandableListView) category.getLocalActivityManager().getCurrentActivity().findViewById(R.id.categorylist);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			assertFalse(list.isGroupExpanded(g));
	}

	@Test
	public void newArrivalsComePageByPageAndOpenTheProduct() {
		// Flagging every product as new makes New Arrivals page through the whole catalogue.
		for (ShopServer.Product p : ShopServer.products.values())
			p.isNew = true;
		HomeScreen home = startApp();
		Activity arrivals = tab(home, 1);
		ListView list = (ListView) arrivals.findViewById(R.id.newarrivallist);
		// Pages of 12 rows: 12, then 24, then the last 3, so the list ends at 27 and must not grow
		// past it.
		pages(list, 12, 24, 27);
		assertFalse(arrivals.findViewById(R.id.loadingnewitems).isShown());
		pick(list, 0);
		ProductDescription page = open(arrivals, ProductDescription.class);
		// The product page fills its name only once its own download returns, so an empty name
		// means not loaded yet.
		waitFor(() -> text(page, R.id.name).length() > 0);
		assertEquals("Cuff Bracelet", text(page, R.id.name));
	}

	@Test
	public void offersShowTheBannersAndTheRewardPointOneOpensPromotions() {
		HomeScreen home = startApp();
		Activity offers = tab(home, 2);
		ListView banners = (ListView) offers.findViewById(R.id.menulist);
		// The third child is an ImageView only once the banner pictures have loaded, so the wait
		// covers both the rows and their images.
		waitFor(() -> banners.getChildCount() == 3 && banners.getChildAt(2) instanceof ImageView);
		// performClick returns false when no listener handled the click, so the first banner must
		// not react.
		assertFalse(banners.getChildAt(0).performClick());
		// The reward-point banner's view, reused for the first banner as the list does on a scroll.
		ListAdapter adapter = banners.getAdapter();
		// Feeding banner 1's view back as convertView for banner 0 checks that a recycled view
		// loses the reward-point listener.
		assertFalse(adapter.getView(0, adapter.getView(1, null, banners), banners).performClick());
		// The second banner, the reward-point one, must handle the click and open Promotions.
		assertTrue(banners.getChildAt(1).performClick());
		Promotions promotions = open(offers, Promotions.class);
		assertEquals("Promotions", text(promotions, R.id.name));
		waitFor(() -> text(promotions, R.id.data).contains("Earn one point for every $10"));
	}

	@Test
	public void categoryTreeOpensProductListsFromGroupsChildrenAndViewAll() {
		HomeScreen home = startApp();
		menu(home, 0);
		CategoryScreen category = open(home, CategoryScreen.class);
		Activity women = category.getLocalActivityManager().getCurrentActivity();
		ExpandableListView groups = (ExpandableListView) women.findViewById(R.id.categorylist);
		assertEquals(3, groups.getExpandableListAdapter().getGroupCount());
		// A click on a group row expands that group.
		pick(groups, 0);
		assertTrue(groups.isGroupExpanded(0));
		// With group 0 expanded, flat position 1 is that group's first child, Heels (category 25),
		// which opens its product list.
		pick(groups, 1);
		ProductsScreen heels = open(women, ProductsScreen.class);
		assertEquals("Heels", text(heels, R.id.name));
		assertEquals(namesIn(25), shown(heels, 2));
		click(women, R.id.viewall);
		ProductsScreen all = open(women, ProductsScreen.class);
		assertEquals("View All", text(all, R.id.name));
		// View All lists categories 25 to 28 in that order, eight products in all.
		assertEquals(namesIn(25, 26, 27, 28), shown(all, 8));
		Activity kids = tab(category, 2);
		ExpandableListView kidGroups = (ExpandableListView) kids.findViewById(R.id.categorylist);
		// In the kids tab, with nothing expanded, flat position 1 is the second row and opens
		// Girls Shoes (category 37).
		pick(kidGroups, 1);
		ProductsScreen girls = open(kids, ProductsScreen.class);
		assertEquals("Girls Shoes", text(girls, R.id.name));
		assertEquals(namesIn(37), shown(girls, 2));
	}

	@Test
	public void womenViewAllGoesOnToHandbagsWhenFootwearHasNone() {
		// Removing every product of categories 25 and 26 leaves footwear empty, so View All must
		// carry on to categories 27 and 28, four products.
		ShopServer.products.values().removeIf(p -> p.category == 25 || p.category == 26);
		HomeScreen home = startApp();
		menu(home, 0);
		CategoryScreen category = open(home, CategoryScreen.class);
		Activity women = category.getLocalActivityManager().getCurrentActivity();
		click(women, R.id.viewall);
		assertEquals(namesIn(27, 28), shown(open(women, ProductsScreen.class), 4));
	}

	@Test
	public void categoryMenuEntriesDoWhatTheySay() {
		HomeScreen home = startApp();
		// Menu entries 0, 1 and 2 each pick the Home tab of the same index, and the order 1, 0, 2
		// makes every step change the tab.
		int[] tabs = { 1, 0, 2 };
		for (int entry : tabs) {
			menu(home, 0);
			CategoryScreen category = open(home, CategoryScreen.class);
			categoryMenu(category, entry);
			// returnTo hands CategoryScreen's result back to Home, which then switches to the tab
			// the entry named.
			returnTo(home, category);
			assertEquals(entry, home.getTabHost().getCurrentTab());
		}
		menu(home, 0);
		CategoryScreen category = open(home, CategoryScreen.class);
		categoryMenu(category, 4);
		open(category, FavoritesScreen.class);
		categoryMenu(category, 5);
		open(category, MoreScreen.class);
		click(category, R.id.actionbutton);
		Activity women = category.getLocalActivityManager().getCurrentActivity();
		// The back key, sent to the tab's activity while the menu is open, must close the menu and
		// leave CategoryScreen running.
		women.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(category.findViewById(R.id.menulist).isShown());
		assertFalse(category.isFinishing());
		// Entry 3 goes back through Home, which then opens LoginScreen.
		categoryMenu(category, 3);
		returnTo(home, category);
		open(home, LoginScreen.class);
	}

	@Test
	public void categoryMenuOpenedFromAHomeTileHandsItsChoiceToHome() {
		HomeScreen home = startApp();
		Activity title = tab(home, 0);
		click(title, R.id.footwear);
		CategoryScreen category = open(title, CategoryScreen.class);
		categoryMenu(category, 2);
		// Opened from a Home tile, CategoryScreen returns its result to the title tab, and that
		// tab passes the choice on to Home.
		returnTo(title, category);
		// Entry 2 must have switched Home to its third tab.
		assertEquals(2, home.getTabHost().getCurrentTab());
		tab(home, 0);
		click(title, R.id.handbags);
		category = open(title, CategoryScreen.class);
		categoryMenu(category, 3);
		returnTo(title, category);
		open(home, LoginScreen.class);
	}

	@Test
	public void listsPageToTheirEndAndEmptyOnesSayNoResultsFound() {
		// Category 36 (the boys' shoes tile) loses all its products and nothing is new, so both
		// lists must end empty.
		ShopServer.products.values().removeIf(p -> p.category == 36);
		for (ShopServer.Product p : ShopServer.products.values())
			p.isNew = false;
		HomeScreen home = startApp();
		TextView noArrivals = (TextView) tab(home, 1).findViewById(R.id.noproductfound);
		waitFor(noArrivals::isShown);
		assertEquals("No Results Found", noArrivals.getText().toString());
		Activity title = tab(home, 0);
		click(title, R.id.boysshoes);
		ProductsScreen empty = open(title, ProductsScreen.class);
		TextView none = (TextView) empty.findViewById(R.id.noproductfound);
		waitFor(none::isShown);
		assertEquals("No Results Found", none.getText().toString());
		menu(home, 0);
		CategoryScreen category = open(home, CategoryScreen.class);
		Activity accessories = tab(category, 1);
		click(accessories, R.id.viewall);
		ProductsScreen list = open(accessories, ProductsScreen.class);
		AbsListView grid = (AbsListView) list.findViewById(R.id.products);
		// Accessories' View All holds 15 products: one page of 12, then 3 more.
		pages(grid, 12, 15);
		assertFalse(list.findViewById(R.id.loadingnewitems).isShown());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a reply that is not a picture gives none
	public void aPictureTheShopCouldNotFindLoadsWithTheNextPage() {
		// While the first page of Accessories loads, the shop cannot find its first product's pictures
		// (filed under another id); by the next page it can.
		Map<Integer, ShopServer.Product> shelf = new LinkedHashMap<>(ShopServer.products);
		ShopServer.products.clear();
		// Product 113 is filed under -113, so requests for its id find nothing while its place in
		// the order is kept.
		shelf.forEach((id, p) -> ShopServer.products.put(id == 113 ? -113 : id, p));
		AbsListView grid = accessories();
		// accessories() has already waited for row 10's picture, so row 0 still showing its
		// spinner is the missing picture and not slowness.
		assertFalse(loaded(grid, 0));
		// The map is swapped under the same class lock that holds off ShopServer's answers, so no
		// request sees it empty.
		synchronized (ShopServer.class) {
			ShopServer.products.clear();
			ShopServer.products.putAll(shelf);
		}
		pages(grid, 12, 15);
		// Pulling the next page must retry row 0's picture, which now loads.
		waitFor(() -> loaded(grid, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aProductWithoutAPictureLeavesTheOthersLoading() {
		// The second accessory has no picture: the shop sends it with an empty <Image>.
		ShopServer.products.get(114).colours.get(0).imageId = 0;
		AbsListView grid = accessories();
		// accessories() waited for row 10's picture, so the other rows loaded while row 1 keeps
		// its spinner.
		assertFalse(loaded(grid, 1));
	}

	// ---- helpers ----

	/** From the start, Accessories' View All, once its first page shows the 11th picture (the 12th row is the last: drawing it pulls the next page). */
	AbsListView accessories() {
		HomeScreen home = startApp();
		menu(home, 0);
		CategoryScreen category = open(home, CategoryScreen.class);
		Activity accessories = tab(category, 1);
		click(accessories, R.id.viewall);
		AbsListView grid = (AbsListView) open(accessories, ProductsScreen.class).findViewById(R.id.products);
		// A 12th row and a loaded picture at index 10 mean the first page is complete and drawn.
		waitFor(() -> grid.getCount() == 12 && loaded(grid, 10));
		return grid;
	}

	@SuppressWarnings("deprecation")
	static Activity tab(TabActivity host, int index) {
		// setCurrentTab only queues the tab's activity; idling the main looper lets it be created
		// and resumed before getCurrentActivity reads it.
		host.getTabHost().setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		Activity child = host.getLocalActivityManager().getCurrentActivity();
		// Robolectric answers getParent() from its shadow, null unless set; a device answers the tab host.
		shadowOf(child).setParent(host);
		return child;
	}

	static void categoryMenu(CategoryScreen category, int position) {
		// The action button opens the menu list, and pick then selects the entry at position,
		// counted from 0.
		click(category, R.id.actionbutton);
		pick((ListView) category.findViewById(R.id.menulist), position);
	}

	/** The names of the stand-in's products in these categories, in its order. */
	static String namesIn(int... categories) {
		// Categories are taken in argument order and products in ShopServer's map order within
		// each; every name ends in ';', so namesIn(25, 26) reads "A;B;C;D;" and no products give
		// "".
		StringBuilder b = new StringBuilder();
		for (int category : categories)
			for (ShopServer.Product p : ShopServer.products.values())
				if (p.category == category)
					b.append(p.name).append(';');
		return b.toString();
	}

	/** Whether a product list's row shows its picture rather than the spinner. */
	static boolean loaded(AbsListView grid, int position) {
		// getView with a null convertView builds a fresh row from the adapter's current state,
		// whether or not that row is on screen.
		return grid.getAdapter().getView(position, null, grid).findViewById(R.id.loader).getVisibility() == View.GONE;
	}

	static int countIn(int... categories) {
		// split drops trailing empty strings, so "A;B;" counts 2; with no names, "".split gives
		// one empty string, so the count is 1.
		return namesIn(categories).split(";").length;
	}

	/** Scrolls to the end of a list page by page: it holds each count in turn, and then no more. */
	static void pages(AbsListView list, int... counts) {
		// For counts 12, 24, 27: wait for 12 rows, select row 11 to pull the next page, wait for
		// 24, select row 23, then wait for 27.
		for (int count : counts) {
			waitFor(() -> list.getCount() == count);
			list.setSelection(count - 1);
		}
		// settle lets any further page request finish, so the check below catches a list that grew
		// past its last count.
		settle();
		assertEquals(counts[counts.length - 1], list.getCount());
	}

	/** The names on a product list, scrolled to its end until it holds {@code count}. */
	static String shown(ProductsScreen screen, int count) {
		AbsListView grid = (AbsListView) screen.findViewById(R.id.products);
		waitFor(() -> {
			// The user scrolls to the end: the list draws its last row again, which pulls the next page.
			if (grid.getCount() > 0) {
				grid.setSelection(grid.getCount() - 1);
				grid.getAdapter().getView(grid.getCount() - 1, null, grid);
			}
			return grid.getCount() == count;
		});
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++)
			b.append(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.style)).getText()).append(';');
		return b.toString();
	}
}
