/*
 * Drives the app under Robolectric from launch to a product's page and on to its details and
 * review screens, and checks what they show and do against the catalogue ShopServer serves.
 * product() walks from Home's first tab through a category tile and its grid to the first product,
 * and keeps each screen in home, title and list so a test can later return through them in order.
 * picture(), centre(), swatch() and near() read pixels of loaded pictures, and touch() builds one-
 * or two-finger gestures. shared() and rows() turn the share chooser and the expandable details
 * list into strings to compare.
 */
package uk.co.dalrolia.mamati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.dalrolia.mamati.BrowseTest.tab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import shop.ShopServer;
import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;

/**
 * Native graphics gives decoded bitmaps real pixels for centre() and swatch() to read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductPageTest extends AppDriver {

	/**
	 * Opaque ARGB colours expected at the centre of the belt's two pictures, where ShopServer's
	 * png() draws a disc in the colour's hex.
	 */
	static final int BROWN = 0xFF7B4A2A, BLACK = 0xFF1B1B1B;

	/**
	 * Set by product() and read back by homeOnTheDetailsPageUnwindsToHome to return through each
	 * screen.
	 */
	HomeScreen home;
	Activity title;
	ProductsScreen list;

	@Test
	public void productPageShowsEachColoursPicturesZoomsAndShares() {
		ProductDescription page = product(R.id.belts);
		assertEquals("Leather Belt", text(page, R.id.name));
		assertEquals("Price : $40.0", text(page, R.id.price));
		assertEquals(BROWN, centre(picture(page)));
		assertTrue(near(BROWN, swatch(page)));
		assertEquals(1, ((Gallery) page.findViewById(R.id.gallerynotifire)).getCount());
		// The colour dialog lists the colours in order, so item 1 is the second colour, black; its
		// picture loads in the background, hence the wait.
		click(page, R.id.color);
		shadowOf(dialog()).clickOnItem(1);
		waitFor(() -> centre(picture(page)) == BLACK);
		assertTrue(near(BLACK, swatch(page)));

		int[] hidden = { R.id.viewdetailsbutton, R.id.color, R.id.price, R.id.imageView1, R.id.gallerynotifire };
		click(page, R.id.ZoomIt);
		for (int id : hidden)
			assertFalse(page.findViewById(id).isShown());
		click(page, R.id.ZoomIt);
		for (int id : hidden)
			assertTrue(page.findViewById(id).isShown());

		ImageView image = picture(page);
		float[] fitted = values(image);
		// The 600x600 picture fits the 600x320 box, in its middle.
		assertEquals(320f / 600, fitted[Matrix.MSCALE_X], 0.001);
		// Worked: 600 × 320/600 = 320 pixels wide, leaving (600 − 320) / 2 = 140 on each side.
		assertEquals(140, fitted[Matrix.MTRANS_X], 0.01);
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_MOVE, 130, 140);
		assertEquals(fitted[Matrix.MTRANS_X] + 30, values(image)[Matrix.MTRANS_X], 0.01);
		assertEquals(fitted[Matrix.MTRANS_Y] + 40, values(image)[Matrix.MTRANS_Y], 0.01);
		// A second pointer (index 1, packed into the action's index bits) goes down 50 pixels
		// right of the first; moving it out to 100 pixels doubles the spread, so the scale must
		// double.
		touch(image, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 130, 140, 180, 140);
		touch(image, MotionEvent.ACTION_MOVE, 130, 140, 230, 140);
		assertEquals(2 * fitted[Matrix.MSCALE_X], values(image)[Matrix.MSCALE_X], 0.001);
		touch(image, MotionEvent.ACTION_UP, 130, 140);

		// Item 2 leads to a chooser whose link uses store.example and the product's id-slug; the
		// details page shares storefront.example and the review page uses shop.example, each as
		// that screen builds it.
		click(page, R.id.but1);
		shadowOf(dialog()).clickOnItem(2);
		assertEquals("http://store.example/119-leather-belt.html", shared(page));
	}

	@Test
	public void detailsListColoursSizesShareAndOpenTheReviews() {
		ProductDescription page = product(R.id.belts);
		click(page, R.id.viewdetailsbutton);
		ProductDetailedDescription details = open(page, ProductDetailedDescription.class);
		assertEquals("Leather Belt", text(details, R.id.name));
		assertEquals("Leather belt with a brass buckle.", text(details, R.id.description).trim());
		assertEquals("$ 40.0", text(details, R.id.price));
		ImageView thumbnail = (ImageView) details.findViewById(R.id.thumbnail);
		waitFor(() -> thumbnail.getDrawable() != null);
		ExpandableListView groups = (ExpandableListView) details.findViewById(R.id.descriptionList);
		// Each group label, a colon, each child after a space, then a space: two colours, three
		// sizes, and Share and Review with no rows.
		assertEquals("Colors: Brown Black Sizes: 80 90 100 Share: Review: ", rows(groups));

		// Positions count visible rows: with all groups closed, 2 is Share; once Colors (0) is
		// open with two rows, Review is 5 (Colors, Brown, Black, Sizes, Share, Review).
		pick(groups, 2);
		assertEquals("http://storefront.example/119-leather-belt.html", shared(details));
		pick(groups, 0);
		assertTrue(groups.isGroupExpanded(0));
		pick(groups, 5);
		ReviewScreen review = open(details, ReviewScreen.class);
		assertEquals("Review on Leather Belt", text(review, R.id.name));
		WebView web = (WebView) review.findViewById(R.id.reviews);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://m.facebook.com/login.php?"));
		// Facebook, an outside service, ends a login on login_success: then the product's comments load.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://m.facebook.com/plugins/login_success.php?x", null);
		// Once logged in, the page loads the comments for the product's link, URL-encoded.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&href=http%3A%2F%2Fshop.example%2F%2F119-leather-belt.html"));
		assertTrue(review.findViewById(R.id.facebooklogout).isShown());
	}

	@Test
	public void homeOnTheDetailsPageUnwindsToHome() {
		ProductDescription page = product(R.id.belts);
		click(page, R.id.viewdetailsbutton);
		ProductDetailedDescription details = open(page, ProductDetailedDescription.class);
		click(details, R.id.homebutton);
		// Home finishes the details page with result 100; each screen that receives it must finish
		// with 100 as well, down to the title tab, while Home stays on tab 0.
		returnTo(page, details);
		assertEquals(100, shadowOf(page).getResultCode());
		returnTo(list, page);
		assertEquals(100, shadowOf(list).getResultCode());
		returnTo(title, list);
		assertFalse(home.isFinishing());
		assertEquals(0, home.getTabHost().getCurrentTab());
	}

	@Test
	public void aProductWithoutSizesHasNoSizesGroup() {
		// ShopServer sends no Size for combinations of size 0, so this list goes straight from
		// Colors to Share.
		ProductDescription page = product(R.id.necklaces);
		click(page, R.id.viewdetailsbutton);
		ProductDetailedDescription details = open(page, ProductDetailedDescription.class);
		assertEquals("Colors: White Pink Share: Review: ", rows((ExpandableListView) details.findViewById(R.id.descriptionList)));
	}

	@Test
	public void aProductTheShopNoLongerHasClosesWithAnError() {
		home = startApp();
		title = tab(home, 0);
		click(title, R.id.belts);
		list = open(title, ProductsScreen.class);
		AbsListView grid = (AbsListView) list.findViewById(R.id.products);
		waitFor(() -> grid.getChildCount() > 0);
		// Removed after the grid has loaded, so the grid still offers product 119, but
		// productDetail finds none and answers Status 0; the page must finish and show the app's
		// own message.
		ShopServer.products.remove(119);
		assertTrue(grid.getChildAt(0).performClick());
		ProductDescription page = open(list, ProductDescription.class);
		waitFor(page::isFinishing);
		assertEquals("Communication Error!\nPlease Contact Webmaster!", toast());
	}

	@Test
	public void theDetailsPageLeavesVolumeKeysToTheSystem() {
		ProductDescription page = product(R.id.belts);
		click(page, R.id.viewdetailsbutton);
		ProductDetailedDescription details = open(page, ProductDetailedDescription.class);
		assertFalse(details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void whileTheShopCannotBeReachedTheDetailsPageAddsNothingToTheCart() throws InterruptedException {
		home = startApp();
		logIn(home);
		ProductDescription page = CartTest.product(this, home, R.id.belts, 0);
		click(page, R.id.viewdetailsbutton);
		ProductDetailedDescription details = open(page, ProductDetailedDescription.class);
		shopDown();
		CartTest.addToCart(details, 0, 0, 1, "Error occured"); // creating the cart
		// The failed creation stores no cart id, so the add after the restart starts with no cart.
		assertEquals(0, details.getSharedPreferences("LoginInfo", 0).getInt("cart_id", 0));
		ShopServer.start();
		CartTest.addToCart(details, 0, 0, 1, "Added to Shopping Cart");
		shopDown();
		CartTest.addToCart(details, 0, 0, 1, "Error occured"); // adding to it
		// Only the add the shop accepted reaches the local cart database.
		assertEquals(1, new ShoppingCartDatabase(home).getItemsfromShoppingCart().size());
	}

	// ---- helpers ----

	/** From the start, a Home tile's product list, and the page of its first product. */
	ProductDescription product(int tile) {
		home = startApp();
		title = tab(home, 0);
		click(title, tile);
		list = open(title, ProductsScreen.class);
		AbsListView grid = (AbsListView) list.findViewById(R.id.products);
		waitFor(() -> grid.getChildCount() > 0);
		// performClick() returns true only when a click listener ran, so this also checks the cell
		// is clickable.
		assertTrue(grid.getChildAt(0).performClick());
		ProductDescription page = open(list, ProductDescription.class);
		waitFor(() -> page.findViewById(R.id.mainlayout).isShown());
		return page;
	}

	/** The picture on the pager, once loaded. */
	static ImageView picture(ProductDescription page) {
		ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
		// One-element array, as a lambda cannot assign a local; the image is fetched in the same
		// check that sees its drawable, so the view returned is the one that had loaded.
		ImageView[] image = new ImageView[1];
		waitFor(() -> pager.getChildCount() == 1
				&& (image[0] = (ImageView) pager.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
		return image[0];
	}

	static int centre(ImageView image) {
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static int swatch(ProductDescription page) {
		return ((BitmapDrawable) page.findViewById(R.id.color).getBackground()).getBitmap().getPixel(15, 15);
	}

	/** Colours alike but for the rounding of RGB 565, in which the swatch is drawn. */
	static boolean near(int a, int b) {
		// Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared. RGB 565 keeps 5
		// bits of red and blue (steps of 8) and 6 of green, so more than 8 apart means another
		// colour.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 8)
				return false;
		return true;
	}

	static float[] values(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values;
	}

	/** A touch event with one pointer per x, y pair. */
	static void touch(View view, int action, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids equal indices, so the pointer index packed into a POINTER_DOWN action names the
			// same pointer.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The text a share chooser started by the activity offers. */
	static String shared(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent in EXTRA_INTENT; its EXTRA_TEXT is what is shared.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Each group of the list with its rows. */
	static String rows(ExpandableListView list) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder b = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// With no view to reuse, the adapter inflates a fresh row, so collapsed groups'
			// children are read too.
			b.append(label(adapter.getGroupView(g, false, null, list))).append(':');
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				b.append(' ').append(label(adapter.getChildView(g, c, false, null, list)));
			b.append(' ');
		}
		return b.toString();
	}

	static CharSequence label(View row) {
		return ((TextView) row.findViewById(R.id.text)).getText();
	}
}
