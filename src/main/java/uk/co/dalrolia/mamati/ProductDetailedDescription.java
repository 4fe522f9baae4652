/*
 * Shows one product handed over through static fields of ProductDescription. The screen shows its
 * thumbnail, taken from the image database or a background download, with its name, plain-text
 * details and price. Below these is an expandable list of colors, sizes, a Share entry and a
 * Review entry. The add button leads through a chain of dialogs (Addto, SelectColor, SelectSize,
 * SetItemQuantity) that ends in SetItemtoShoppingCart, which asks the server first and writes the
 * local cart only on success; the other dialog choice stores the product in favourites. A result
 * code of 100, from the home button or from any screen started here, closes this screen and passes
 * 100 back to its caller.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.databases.FavouritesDatabase;
import uk.co.dalrolia.mamati.databases.ImagesDatabase;
import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;
import uk.co.dalrolia.mamati.download.AddRemovetoFavoritesRequest;
import uk.co.dalrolia.mamati.download.CartRequests;
import uk.co.dalrolia.mamati.download.LoadThumbsTask;
import uk.co.dalrolia.mamati.variables.Image;
import uk.co.dalrolia.mamati.variables.ProductDetails;

public class ProductDetailedDescription extends Activity {

	/**
	 * Copied from ProductDescription in onCreate; url is the key for the image database lookup and
	 * the thumbnail download.
	 */
	public String url;
	/**
	 * Used in the share link, the favourites request and the local cart lookups.
	 */
	public int id;
	private ImageView image;
	TextView name, Detail, Price;
	/**
	 * Set only when a download is started; onKeyDown cancels it if it is set.
	 */
	private LoadThumbsTask loadimage;
	ExpandableListView details;
	/**
	 * Must be non-null and hold at least one color, because onCreate reads its name, details and
	 * colors.get(0) without checks.
	 */
	public ProductDetails product = null;
	private ImageButton addtobutton;
	/**
	 * True from the moment a cart request is sent until its callback runs, on success or failure.
	 */
	private boolean waitstate = false;
	/**
	 * Holds the thumbnail from whichever source supplied it, the database or the download
	 * callback.
	 */
	private Bitmap img;
	private ProgressBar loadingbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_detailed_description); // call
																		// the
																		// layout
																		// screen
		image = (ImageView) findViewById(R.id.thumbnail);
		details = (ExpandableListView) findViewById(R.id.descriptionList);
		addtobutton = (ImageButton) findViewById(R.id.but1); // add-to button
																// section
		name = (TextView) findViewById(R.id.name);
		Detail = (TextView) findViewById(R.id.description);

		loadingbar = (ProgressBar) findViewById(R.id.loadingimg);
		// These static values must already be set by ProductDescription before this screen starts.
		url = ProductDescription.url;
		id = ProductDescription.id;
		product = ProductDescription.product; // take over the product chosen
												// in ProductDescription

		try {
			// A cached thumbnail is shown at once and the loading bar hidden; on a miss,
			// LoadThumbsTask fetches it and its callback does the same and keeps the bitmap in
			// img.
			ImagesDatabase imagedb = new ImagesDatabase(
					getApplicationContext());
			Image tmp = imagedb.getImage(url);
			if (tmp != null) {
				img = tmp.thumb;
				image.setImageBitmap(img);
				loadingbar.setVisibility(View.GONE);
			} else {
				loadimage = new LoadThumbsTask();
				loadimage.setOnImageLoadDoneListener(new LoadThumbsTask.OnImageLoadDone() {

					@Override
					public void OnImageLoad(Bitmap img) {
						image.setImageBitmap(img);
						loadingbar.setVisibility(View.GONE);
						ProductDetailedDescription.this.img = img;
					}
				});
				loadimage.execute(url);
			}

			// Closed right after the lookup, since the download path does not use the database.
			imagedb.close();
		} catch (Exception e) {
			// Any failure while reading the database falls back to the same download path as a
			// cache miss.
			Log.e("Product ADAPTER get Exception", url);
			loadimage = new LoadThumbsTask();
			loadimage.setOnImageLoadDoneListener(new LoadThumbsTask.OnImageLoadDone() {

				@Override
				public void OnImageLoad(Bitmap img) {
					image.setImageBitmap(img);
					loadingbar.setVisibility(View.GONE);
					ProductDetailedDescription.this.img = img;
				}
			});
			loadimage.execute(url);
		}

		name.setText(product.name);

		// Html.fromHtml parses the markup and toString drops the spans, so Detail shows only plain
		// text.
		Spanned marked_up = Html.fromHtml(product.Details);

		Detail.setText(marked_up.toString());
		Price = (TextView) findViewById(R.id.price);
		Price.setText("$ " + product.price);

		final ArrayList<String> colors = new ArrayList<String>();

		// One child entry per color, in the same order as product.colors.
		for (int i = 0; i < product.colors.size(); i++) {
			colors.add(product.colors.get(i).name);
		}

		final ArrayList<String> sizes = new ArrayList<String>();

		// Sizes come from the first color only; e.g. if the first color has sizes 38 and 40, the
		// list holds "38" and "40" whatever the other colors offer.
		for (int i = 0; i < product.colors.get(0).size.size(); i++) {
			sizes.add("" + product.colors.get(0).size.get(i).size);
		}
		final ArrayList<expendable> list = new ArrayList<ProductDetailedDescription.expendable>();
		list.add(new expendable("Colors", colors));

		// A leading size of "0" marks a product without sizes, so the Sizes group is left out;
		// SelectColor uses a similar size-0 test to skip the size dialog.
		if (sizes.size() > 0 && !sizes.get(0).equals("0"))
			list.add(new expendable("Sizes", sizes));

		// Share and Review have empty child lists; they act as buttons through the group click
		// listener instead of expanding.
		list.add(new expendable("Share", new ArrayList<String>()));
		list.add(new expendable("Review", new ArrayList<String>()));

		addtobutton = (ImageButton) findViewById(R.id.but1);
		addtobutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder selector = new AlertDialog.Builder(
						ProductDetailedDescription.this);
				// Choice 0 starts the login check and cart dialogs; choice 1 stores a favourite.
				selector.setTitle("Add to : ");
				final CharSequence[] items = { "Add to cart",
						"Add to Favourites" };
				selector.setItems(items,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int position) {
								if (position == 0) {
									Addto();
								}
								if (position == 1) {
									// The favourite is stored locally with the first color and
									// first size every time; the server request follows only when
									// a securekey is stored in LoginInfo, and its result string is
									// shown as a toast.
									AddItemtoFavourites(0, 0);
									if (!getApplicationContext()
											.getSharedPreferences("LoginInfo",
													Context.MODE_PRIVATE).getString("securekey",
													"").equals("")) {
										AddRemovetoFavoritesRequest add = new AddRemovetoFavoritesRequest(
												getApplicationContext(), true);
										add.setOnRequestExecution(new AddRemovetoFavoritesRequest.OnRequestExecution() {

											@Override
											public void Result(String result) {
												Toast.makeText(
														getApplicationContext(),
														result,
														Toast.LENGTH_SHORT)
														.show();
											}
										});
										add.execute("" + id);
									}
								}
							}

						});
				AlertDialog SelectorDiaglog = selector.create();
				SelectorDiaglog.show();
			}
		});

		details.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Groups are matched by display name, so renaming "Share" or "Review" in list must
				// change these tests too. Returning true consumes the click so the group does not
				// expand; false lets Colors and Sizes expand normally.
				if (list.get(groupPosition).name.equals("Share")) {
					Share();
					return true;
				} else if (list.get(groupPosition).name.equals("Review")) {
					Intent reviewintent = new Intent(
							ProductDetailedDescription.this, ReviewScreen.class);
					reviewintent.putExtra("linkrewrite",
							product.link_rewrite);
					reviewintent.putExtra("id", product.id);
					reviewintent.putExtra("name", product.name);
					// Started with request code 1; onActivityResult looks only at the result code,
					// so a 100 from the review screen also closes this one.
					startActivityForResult(reviewintent, 1);
					return true;
				} else {
					return false;
				}
			}
		});
		// The adapter reads list directly and registering an observer does nothing, so list must
		// not change after setAdapter, because the view would never be told.
		ExpandableListAdapter adapter = new ExpandableListAdapter() {

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {

			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {

			}

			@Override
			public void onGroupExpanded(int groupPosition) {

			}

			@Override
			public void onGroupCollapsed(int groupPosition) {

			}

			@Override
			public boolean isEmpty() {
				// Never true in practice, since four or three groups are always added above.
				return list.size() > 0 ? false : true;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return false;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				LinearLayout expandablegroupelement;
				// Reuses the recycled row when one is given and inflates a new one only otherwise.
				if (convertView == null) {
					expandablegroupelement = (LinearLayout) ((LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.expandablegroupelement, null);
				} else {
					expandablegroupelement = (LinearLayout) convertView;
				}

				TextView text = (TextView) expandablegroupelement
						.findViewById(R.id.text);

				text.setText(list.get(groupPosition).name);

				// Groups without children (Share, Review) show the next arrow; the others show the
				// opened or closed icon according to isExpanded.
				if (list.get(groupPosition).subcat.size() == 0
						|| list.get(groupPosition).subcat == null) {
					ImageView indicator = (ImageView) expandablegroupelement
							.findViewById(R.id.indicator);
					indicator.setImageResource(R.drawable.nextsymbol);
				} else {
					if (isExpanded) {
						ImageView indicator = (ImageView) expandablegroupelement
								.findViewById(R.id.indicator);
						indicator
								.setImageResource(R.drawable.expandable_list_opened);
					} else {
						ImageView indicator = (ImageView) expandablegroupelement
								.findViewById(R.id.indicator);
						indicator
								.setImageResource(R.drawable.expandable_list_closed);
					}
				}

				return expandablegroupelement;
			}

			@Override
			public long getGroupId(int groupPosition) {
				// Ids are plain positions, which matches hasStableIds returning false.
				return groupPosition;

			}

			@Override
			public int getGroupCount() {

				return list.size();
			}

			@Override
			public Object getGroup(int groupPosition) {

				return groupPosition;
			}

			@Override
			public long getCombinedGroupId(long groupId) {

				return groupId;
			}

			@Override
			public long getCombinedChildId(long groupId, long childId) {
				return 0;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				// Share and Review report 0 children, so tapping them never opens an empty group
				// even if the click were not consumed.
				return list.get(groupPosition).subcat.size();
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				LinearLayout childgroup;
				if (convertView == null) {
					childgroup = (LinearLayout) ((LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.expandablechildelement, null);
				} else {
					childgroup = (LinearLayout) convertView;
				}

				TextView text = (TextView) childgroup.findViewById(R.id.text);
				text.setText(list.get(groupPosition).subcat.get(childPosition));

				((TextView) childgroup.findViewById(R.id.text)).setText(list
						.get(groupPosition).subcat.get(childPosition));

				ImageView indicator = (ImageView) childgroup
						.findViewById(R.id.indicator);
				// Child rows show only the color or size text; the arrow is hidden.
				indicator.setVisibility(View.GONE);
				return childgroup;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}
		};
		details.setAdapter(adapter);

		// Returns result code 100, which onActivityResult here also passes on, so a chain of these
		// screens closes together.
		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(100, intent);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only code 100 closes the screen; any other result, such as backing out of login or the
		// share chooser, leaves it open.
		if (resultCode == 100) {
			Intent rIntent = new Intent();
			setResult(100, rIntent);
			finish();
		}
	}

	private void Share() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		// The link is built from id and link_rewrite; e.g. id 12 and link_rewrite "red-shirt" give
		// a path ending in "12-red-shirt.html".
		i.putExtra(Intent.EXTRA_TEXT, "http://storefront.example/" + id + "-"
				+ product.link_rewrite + ".html");
		startActivityForResult(Intent.createChooser(i, "Send to: "), 1);
	}

	/**
	 * One group in the expandable list: name is the header text and subcat the child rows, empty
	 * for button-like groups.
	 */
	class expendable {
		String name;
		ArrayList<String> subcat;

		public expendable(String name, ArrayList<String> subcat) {
			this.name = name;
			this.subcat = subcat;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While waitstate is set a cart request is in progress, and Back is ignored so the
		// callback can finish. Other keys, such as volume, get their default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
				&& !waitstate) { // When backbutton is pressed code gets executed
			// A pending thumbnail download is cancelled before the screen finishes.
			if (loadimage != null)
				loadimage.cancel(true);
			finish();
		}
		// Back is reported as handled even when waitstate made it do nothing, so the system never
		// applies its own Back action; other keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);

	}

	/**
	 * Adds quantity units of one color/size combination to the cart. The server is asked first and
	 * the local database is written only after it answers with a result other than null or "Fail". The stock check
	 * counts units already in the local cart, e.g. 2 in cart plus 3 requested against stock 4 is
	 * refused.
	 */
	private void SetItemtoShoppingCart(final int Colorpos, final int sizepos, final int quantity) {
		SharedPreferences pref = getApplicationContext()
				.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		ShoppingCartDatabase shopping = new ShoppingCartDatabase(
				getApplicationContext());
		// Units of this exact color and size combination already in the local cart.
		int count = shopping.getcount(id,
				product.colors.get(Colorpos).size.get(sizepos).combination_id);

		// A stored cart_id of 0, or none at all, means no server cart exists yet, so the first
		// branch creates one together with the item.
		int cartid = pref.getInt("cart_id", 0);
		if ((count + quantity) <= product.colors.get(Colorpos).size
				.get(sizepos).quantity) {

			// Set before the request so Back is blocked until a callback clears it.
			waitstate = true;
			if (cartid == 0) {
				CartRequests request = new CartRequests(
						getApplicationContext(),
						CartRequests.RequestCode.CREATE_CART);
				request.setOnCartRequestResult(new CartRequests.OnRequestComplete() {

					@Override
					public void Result(String result) {
						if (result != null && !result.equals("Fail")) {
							Log.i("cart created", result);
							SharedPreferences pref = getApplicationContext()
									.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							// The server reply is stored as the new cart id, so it must be a
							// decimal integer.
							editor.putInt("cart_id", Integer.parseInt(result));
							editor.commit();
							int quant = quantity;
							try {
								ShoppingCartDatabase shopping = new ShoppingCartDatabase(
										getApplicationContext());
								// One database row per unit; e.g. quantity 3 adds three identical
								// rows.
								while (quant != 0) {
									shopping.addItemtoShoppingCart(
											id,
											product.name,
											product.Details,
											product.price,
											product.colors.get(Colorpos).imageUrls[0],
											(Colorpos != -1) ? product.colors
													.get(Colorpos).name : "",
											product.colors.get(Colorpos).size
													.get(sizepos).size,
											product.colors.get(Colorpos).size
													.get(sizepos).combination_id,
											product.weight);
									quant--;
								}
								shopping.close();
							} catch (Exception e) {
								Log.e("Error occurred while adding to database",
										" ");
							}

							Toast.makeText(getApplicationContext(),
									"Added to Shopping Cart",
									Toast.LENGTH_SHORT).show();
						} else {
							Log.e("Cart was not created", "Cart not created");
							Toast.makeText(getApplicationContext(),
									"Error occured", Toast.LENGTH_SHORT).show();
						}
						// Runs after success and failure alike, so the button is always re-enabled
						// and Back unblocked once the server answers.
						waitstate = false;
						addtobutton.setEnabled(true);
						addtobutton.setClickable(true);

					}
				});

				// The last value is the new total, not the increment; e.g. 2 already in the cart
				// plus 3 chosen sends "5".
				String data[] = { "", "", "2", product.id + "",
						product.colors.get(Colorpos).size.get(sizepos).combination_id
								+ "", (count + quantity) + "" };
				request.execute(data);
				// Disabled right after execute so a second tap cannot start another request for
				// the same item.
				addtobutton.setEnabled(false);
				addtobutton.setClickable(false);
			} else {
				CartRequests request = new CartRequests(
						getApplicationContext(),
						CartRequests.RequestCode.ADD_ITEM_TO_CART);
				request.setOnCartRequestResult(new CartRequests.OnRequestComplete() {

					@Override
					public void Result(String result) {
						if (result != null && !result.equals("Fail")) {
							int quant = quantity;
							ShoppingCartDatabase shopping = new ShoppingCartDatabase(
									getApplicationContext());
							while (quant != 0) {
								shopping.addItemtoShoppingCart(
										id,
										product.name,
										product.Details,
										product.price,
										product.colors.get(Colorpos).imageUrls[0],
										(Colorpos != -1) ? product.colors
												.get(Colorpos).name : "",
										product.colors.get(Colorpos).size
												.get(sizepos).size,
										product.colors.get(Colorpos).size
												.get(sizepos).combination_id,
										product.weight);
								quant--;
							}
							Toast.makeText(getApplicationContext(),
									"Added to Shopping Cart",
									Toast.LENGTH_SHORT).show();
						} else {
							Log.e("Cart was not created", "Cart not created");
							Toast.makeText(getApplicationContext(),
									"Error occured", Toast.LENGTH_SHORT).show();
						}
						waitstate = false;
						addtobutton.setEnabled(true);
						addtobutton.setClickable(true);
					}
				});
				// With a cart already open, the request carries the stored cart id, product id,
				// combination id and new total.
				String data[] = {
						cartid + "",
						product.id + "",
						product.colors.get(Colorpos).size.get(sizepos).combination_id
								+ "", (count + quantity) + "" };
				request.execute(data);
				addtobutton.setEnabled(false);
				addtobutton.setClickable(false);
			}
		} else {
			// Nothing is sent when the total would exceed stock, so waitstate stays false.
			Toast.makeText(getApplicationContext(),
					"You already have maximum quantity of product! ",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the color and size named by the two positions, together with the whole color list.
	 */
	private void AddItemtoFavourites(int Colorpos, int sizepos) {
		FavouritesDatabase fav = new FavouritesDatabase(getApplicationContext());
		fav.setFavourites(id, url, product.name,
				product.colors.get(Colorpos).name,
				product.colors.get(Colorpos).size.get(sizepos).size,
				product.Details, Float.valueOf(product.price),
				product.colors); // stores the item in the favourites database

	}

	/**
	 * Without a stored securekey the user is offered LoginScreen and nothing is added; after
	 * logging in they must tap add again, since onActivityResult does not resume this path.
	 */
	private void Addto() {
		if (getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
				.getString("securekey", "").equals("")) {
			AlertDialog.Builder requestLogin = new AlertDialog.Builder(this);
			requestLogin.setTitle("Login Required!");
			requestLogin.setMessage("Do you want to proceed to Login Screen ?");
			requestLogin.setNeutralButton("Yes",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent loginintent = new Intent(
									ProductDetailedDescription.this,
									LoginScreen.class);
							startActivityForResult(loginintent, 1);
						}
					});

			requestLogin.setNegativeButton("No",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			requestLogin.create().show();
		} else {
			SelectColor();
		}
	}

	private void SelectColor() {
		AlertDialog.Builder selector = new AlertDialog.Builder(this);
		selector.setTitle("Select Color : ");
		// Labels follow product.colors order, so a tapped position indexes product.colors
		// directly.
		CharSequence[] colors = new CharSequence[product.colors.size()];

		for (int i = 0; i < product.colors.size(); i++) {
			// A color is marked out of stock only when it has a single size with quantity below 1;
			// colors with several sizes show stock per size in SelectSize.
			colors[i] = product.colors.get(i).name
					+ ((product.colors.get(i).size.size() == 1 && product.colors
							.get(i).size.get(0).quantity < 1) ? " - Out of Stock"
							: "");
		}
		selector.setItems(colors,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int position) {
						// A single size of value 0 means there is nothing to choose, so the
						// quantity dialog opens with size position 0; out-of-stock colors still
						// pass and SetItemQuantity then shows a toast.
						if (product.colors.get(position).size.size() == 1
								&& product.colors.get(position).size.get(0).size == 0) {
							SetItemQuantity(position, 0);
						} else {
							SelectSize(position);
						}
					}
				});

		AlertDialog SelectorDiaglog = selector.create();
		SelectorDiaglog.show();
	}

	/**
	 * Every size is listed, out-of-stock ones included, but tapping one of those only shows a
	 * toast.
	 */
	private void SelectSize(final int pos) {
		AlertDialog.Builder selector = new AlertDialog.Builder(this);
		selector.setTitle("Select Size : ");
		CharSequence[] colors = new CharSequence[product.colors.get(pos).size
				.size()];

		for (int i = 0; i < product.colors.get(pos).size.size(); i++) {
			colors[i] = product.colors.get(pos).size.get(i).size
					+ " "
					+ ((product.colors.get(pos).size.get(i).quantity > 0) ? ""
							: "- Out of Stock");

		}
		selector.setItems(colors,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int position) {
						if (product.colors.get(pos).size.get(position).quantity > 0)
							SetItemQuantity(pos, position);
						else
							Toast.makeText(getApplicationContext(),
									"Product out of stock! ", Toast.LENGTH_SHORT)
									.show();

					}
				});
		AlertDialog SelectorDiaglog = selector.create();
		SelectorDiaglog.show();
	}

	/**
	 * Offers 1 to the stock quantity; e.g. stock 3 gives "1", "2", "3", and the tapped position
	 * plus one is passed on. Units already in the cart are checked later in SetItemtoShoppingCart.
	 */
	private void SetItemQuantity(final int Colorpos, final int sizepos) {
		if (product.colors.get(Colorpos).size.get(sizepos).quantity > 0) {
			AlertDialog.Builder selector = new AlertDialog.Builder(this);
			selector.setTitle("Select Quantity : ");
			CharSequence[] quantity = new CharSequence[product.colors
					.get(Colorpos).size.get(sizepos).quantity];
			for (int i = 0; i < product.colors.get(Colorpos).size.get(sizepos).quantity; i++) {
				quantity[i] = (i + 1) + "";
			}
			selector.setItems(quantity,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface,
								int position) {
							SetItemtoShoppingCart(Colorpos, sizepos,
									(position + 1));
						}
					});

			AlertDialog SelectorDiaglog = selector.create();
			SelectorDiaglog.show();
		} else {
			Toast.makeText(getApplicationContext(), "Item out of stock",
					Toast.LENGTH_SHORT).show();
		}
	}
}
