/*
 * Shows one product's details and drives the flow for adding it to the cart, adding it to
 * favourites or sharing it. onCreate reads the product id and image URL from the launching intent
 * and starts DownloadProductDetail. When its listener gets a non-null ProductDetails, the product
 * goes into the static product field and setData fills the views, the colour picker and the image
 * pager. The add-to-cart path runs Addto, then SelectColor, then SelectSize or SetItemQuantity,
 * and ends in SetItemtoShoppingCart, which sends a CartRequests call and, on success, writes one
 * local database entry per unit. Several views and the product are static fields, so other screens
 * can reach them, and a result code of 100 from any child screen closes this one as well.
 */
package uk.co.dalrolia.mamati;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.dalrolia.mamati.adapters.ImagePagerAdapter;
import uk.co.dalrolia.mamati.databases.FavouritesDatabase;
import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;
import uk.co.dalrolia.mamati.download.AddRemovetoFavoritesRequest;
import uk.co.dalrolia.mamati.download.AddRemovetoFavoritesRequest.OnRequestExecution;
import uk.co.dalrolia.mamati.download.CartRequests;
import uk.co.dalrolia.mamati.download.CartRequests.OnRequestComplete;
import uk.co.dalrolia.mamati.download.CartRequests.RequestCode;
import uk.co.dalrolia.mamati.download.DownloadProductDetail;
import uk.co.dalrolia.mamati.variables.ProductDetails;

public class ProductDescription extends FragmentActivity {

	private ViewPager imageGallery;
	private TextView Name;
	public static TextView Price;
	private ImagePagerAdapter adapter;
	public static Button viewDetailsButton;
	private ImageButton addtobutton;
	private Gallery gallerynotifier;
	/**
	 * Null until the download callback stores the fetched details; the add menu, colour picker and
	 * pager code all read it without a null check.
	 */
	public static ProductDetails product;
	public static ImageButton color;
	private ImageButton cart;
	private AlertDialog.Builder colorSelector;
	private AlertDialog colorselector;
	/**
	 * Index into product.colors of the colour whose images the pager shows. It starts at 0, so the
	 * first colour is shown first.
	 */
	private int selectedColor = 0;
	/**
	 * True while a cart request is in flight. onKeyDown ignores Back while it is set, and the
	 * request callbacks clear it.
	 */
	private boolean waitstate = false;
	/**
	 * One cached pager adapter per colour. It is sized when the product arrives, and a slot is
	 * filled when the user leaves that colour in the colour dialog.
	 */
	private ImagePagerAdapter[] adapterList;
	/**
	 * Product id from the "id" intent extra, defaulting to 0. It is used for the download, the
	 * favourites and cart requests and the share text.
	 */
	public static int id;
	private LinearLayout mainLayout;
	private ProgressBar mainProgress;
	private ImageButton zoomIt, shop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_description_pager);

		imageGallery = (ViewPager) findViewById(R.id.pager);
		Name = (TextView) findViewById(R.id.name);
		Price = (TextView) findViewById(R.id.price);
		viewDetailsButton = (Button) findViewById(R.id.viewdetailsbutton);
		addtobutton = (ImageButton) findViewById(R.id.but1);
		gallerynotifier = (Gallery) findViewById(R.id.gallerynotifire);
		color = (ImageButton) findViewById(R.id.color);
		zoomIt = (ImageButton) findViewById(R.id.ZoomIt);
		mainLayout = (LinearLayout) findViewById(R.id.mainlayout);
		mainProgress = (ProgressBar) findViewById(R.id.loadingmain);

		// Stays disabled until the product details arrive and the callback enables it, so the add
		// menu cannot run against a null product.
		addtobutton.setEnabled(false);

		// gal is looked up with the same id as gallerynotifier, so both fields refer to the same
		// page-indicator Gallery.
		ig = (ImageView) findViewById(R.id.imageView1);
		gal = (Gallery) findViewById(R.id.gallerynotifire);

		id = getIntent().getIntExtra("id", 0);
		url = getIntent().getStringExtra("imageurl");

		addtobutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder selector = new AlertDialog.Builder(
						ProductDescription.this);
				selector.setTitle("Add to : ");
				// Menu positions map to actions: 0 starts the cart flow, 1 adds to favourites and
				// 2 shares.
				CharSequence colors[] = new CharSequence[] {"Add to cart",
						"Add to Favourites", "Share" };
				selector.setItems(colors, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int position) {
						if (position == 0)
							Addto();

						if (position == 1) {
							// The local favourites entry is written before the login check, always
							// with the first colour and first size. The server request below goes
							// out only when a securekey is stored.
							AddItemtoFavourites(0, 0);

							SharedPreferences pref = getApplicationContext()
									.getSharedPreferences("LoginInfo",
											Context.MODE_PRIVATE);
							String login = pref.getString("securekey", "");

							if (!login.equals("")) {
								AddRemovetoFavoritesRequest add = new AddRemovetoFavoritesRequest(
										getApplicationContext(), true);

								add.setOnRequestExecution(new OnRequestExecution() {

									@Override
									public void Result(String result) {
										Toast.makeText(
												getApplicationContext(),
												result, Toast.LENGTH_SHORT)
												.show();
									}
								});

								// The request's only argument is the product id as text; the
								// result string it returns is shown as-is in the toast.
								add.execute(id + "");
							}
							
						} else if (position == 2)
						{
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							// The shared text is a product URL built from the id and the product's
							// link_rewrite value.
							i.putExtra(Intent.EXTRA_TEXT, "http://store.example/"+id+"-"+product.link_rewrite+".html");
							startActivityForResult(Intent.createChooser(i, "Send to: "), 1);		
						}
					}
				});
				AlertDialog SelectorDiaglog = selector.create();
				SelectorDiaglog.show();
			}
		});

		DownloadProductDetail proddetails = new DownloadProductDetail(
				getApplicationContext(), id);

		proddetails
				.setOnDownloadDoneListener(new DownloadProductDetail.OnDownloadingdone() {

					@Override
					public void OnDownloadingDone(ProductDetails product) {

						// A null product counts as a download failure: the user gets a toast and
						// the screen closes.
						if (product != null) {
							addtobutton.setEnabled(true);
							ProductDescription.product = product;
							
							// The array needs one slot per colour and must exist before setData,
							// because changeContentAccordingtoColor indexes it by colour.
							ProductDescription.this.adapterList = new  ImagePagerAdapter[product.colors.size()];

							setData();

						} else {
							Toast.makeText(getApplicationContext(),
									"Communication Error!\nPlease Contact Webmaster!",
									Toast.LENGTH_SHORT).show();
							finish();
						}

					}
				});
		// Runs with no arguments, because the product id was already given to the constructor.
		proddetails.execute(new String[] {});

		cart = (ImageButton) findViewById(R.id.cart);
		cart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences pref = getApplicationContext()
						.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
				String login = pref.getString("securekey", "");
				// The cart screen opens only for a logged-in user, meaning a non-empty securekey.
				// Otherwise the user is asked whether to go to the login screen.
				if (!login.equals("")) {
					int cartid = getApplicationContext().getSharedPreferences(
							"LoginInfo", Context.MODE_PRIVATE).getInt(
							"cart_id", 0);

					Intent cartScreenIntent = new Intent(
							ProductDescription.this, ShoppingCartScreen.class);
					startActivityForResult(cartScreenIntent, 1);
				} else {

					AlertDialog.Builder requestLogin = new AlertDialog.Builder(
							ProductDescription.this);
					requestLogin.setTitle("Login Required!");
					requestLogin
							.setMessage("Do you want to proceed to Login Screen ?");
					requestLogin.setNeutralButton("Yes",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									Intent loginintent = new Intent(
											ProductDescription.this,
											LoginScreen.class);
									startActivityForResult(loginintent, 1);
								}
							});
					requestLogin.setNegativeButton("No",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					requestLogin.create().show();
				}
			}
		});

		ImageButton homeButton = (ImageButton)findViewById(R.id.homebutton);
		
		homeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Result code 100 means "return home". onActivityResult passes it on, so each
				// screen in the chain finishes in turn.
				setResult(100, intent);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A 100 from any child screen finishes this one with 100 as well. A 101 opens the colour
		// selection, the same step Addto takes for a logged-in user.
		if (resultCode == 100) {
			Intent rIntent = new Intent();
			setResult(100, rIntent);
			finish();
		}
		else if (resultCode == 101) {
			SelectColor();
		}
	}

	private void setData() {
		// The content layout replaces the loading spinner only once the product is present.
		mainLayout.setVisibility(View.VISIBLE);
		mainProgress.setVisibility(View.GONE);
		
		Name.setText(product.name);
		Price.setText("Price : $" + String.valueOf(product.price));

		// Loads the swatch and the pager for the current colour before the colour dialog is built.
		changeContentAccordingtoColor(selectedColor);

		CharSequence items[] = new CharSequence[product.colors.size()];

		for (int i = 0; i < product.colors.size(); i++) {
			items[i] = product.colors.get(i).name;
		}

		colorSelector = new AlertDialog.Builder(this);
		colorSelector
				.setTitle("Select Color : ")
				.setSingleChoiceItems(items, selectedColor,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int position) {

								// Before switching, the current adapter is cached in the slot of
								// the colour being left, so coming back to that colour reuses it.
								// Picking the already-selected colour only closes the dialog.
								adapterList[selectedColor] = adapter;
								if (selectedColor != position) {
									selectedColor = position;

									changeContentAccordingtoColor(selectedColor);
								}
								ProductDescription.this.colorselector.dismiss();
							}
						});
		
		colorselector = colorSelector.create();

		color.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				colorselector.show();

			}
		});

		
		
		
		zoomIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// btnDetails is true while the overlays are visible. Each press hides or shows the
				// details button, swatch, price, ig and gal together and flips the flag.
				if (btnDetails) {
					viewDetailsButton.setVisibility(View.GONE);
					color.setVisibility(View.GONE);
					Price.setVisibility(View.GONE);
					ig.setVisibility(View.GONE);
					gal.setVisibility(View.GONE);
					btnDetails = false;
				} else {

					viewDetailsButton.setVisibility(View.VISIBLE);
					color.setVisibility(View.VISIBLE);
					Price.setVisibility(View.VISIBLE);
					ig.setVisibility(View.VISIBLE);
					gal.setVisibility(View.VISIBLE);
					btnDetails = true;

				}

			}
		});

		viewDetailsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent productdesccriptionScreen = new Intent(
						ProductDescription.this,
						ProductDetailedDescription.class);
				productdesccriptionScreen.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(productdesccriptionScreen, 1);
			}
		});

		imageGallery.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {

				// Marks only the dot at the new page as selected, then redraws the indicator. With
				// three images and pos 1 the array becomes {false, true, false}.
				for (int i = 0; i < selected.length; i++) {
					selected[i] = false;
					if (i == pos) {
						selected[i] = true;
					}
				}
				gallerynotifierAdpater.notifyDataSetChanged();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Attached after changeContentAccordingtoColor has created selected, because getCount
		// reads its length.
		gallerynotifier.setAdapter(gallerynotifierAdpater);

	}

	int Color = 0;

	Intent act = null;
	/**
	 * Starts true because the overlays are visible when the screen opens.
	 */
	boolean btnDetails = true;
	public static ImageView ig;
	public static Gallery gal;

	/**
	 * The request is allowed only if the units already stored locally for this product and
	 * combination, plus the new quantity, stay within the size's stock and within 10. For example,
	 * 3 stored plus 8 requested gives 11, which is over 10, so the "maximum quantity" toast is
	 * shown and nothing is sent.
	 */
	private void SetItemtoShoppingCart(final int Colorpos, final int sizepos,
			final int quantity) {

		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				"LoginInfo", Context.MODE_PRIVATE);
		ShoppingCartDatabase shopping = new ShoppingCartDatabase(
				getApplicationContext());

		// getcount reads the local database, not the server, so it reflects only what this device
		// has added.
		int count = shopping.getcount(id,
				product.colors.get(Colorpos).size.get(sizepos).combination_id);

		int cartid = pref.getInt("cart_id", 0);

		if ((count + quantity) <= (product.colors.get(Colorpos).size
				.get(sizepos).quantity)
				&& (count + quantity) <= 10) {

			// Set before any request is built. Each path below either clears it in the request
			// callback or clears it directly when no request is sent.
			waitstate = true;

			// A cart_id of 0 means no cart exists yet, so the server cart is created first. Items
			// are stored locally only after a result other than null or "Fail".
			if (cartid == 0) {
				CartRequests request = new CartRequests(
						getApplicationContext(),
						RequestCode.CREATE_CART);

				request.setOnCartRequestResult(new OnRequestComplete() {

					@Override
					public void Result(String result) {

						if (result != null && !result.equals("Fail")) {
							Log.i("cart created", result);

							SharedPreferences pref = getApplicationContext()
									.getSharedPreferences("LoginInfo",
											Context.MODE_PRIVATE);
							Editor editor = pref.edit();
							// The server's result text is parsed as the new cart id and saved.
							// Later adds take the ADD_ITEM_TO_CART branch instead of creating
							// another cart.
							editor.putInt("cart_id", Integer.parseInt(result));
							editor.commit();
							int quant = quantity;

							try {
								ShoppingCartDatabase shopping = new ShoppingCartDatabase(
										getApplicationContext());

								// One database call per unit, so a quantity of 3 adds the same
								// product, colour and size three times.
								while (quant != 0) {

									shopping.addItemtoShoppingCart(
											id,
											product.name,
											product.Details,
											product.price,
											product.colors.get(Colorpos).imageUrls[0],
											(Colorpos == -1 ? ""
													: product.colors
															.get(Colorpos).name),
											product.colors.get(Colorpos).size
													.get(sizepos).size, product.colors.get(Colorpos).size
																	.get(sizepos).combination_id, product.weight);

									quant--;
								}
								shopping.close();
								Toast.makeText(getApplicationContext(),
										"Item added to cart", Toast.LENGTH_SHORT)
										.show();
							} catch (Exception e) {
								Log.e("Error occurred while adding to database",
										" ");
							}

						} else {
							Log.e("Cart was not created", "Cart not created");
							Toast.makeText(getApplicationContext(),
									"Error occured", Toast.LENGTH_SHORT).show();
						}

						// Runs on both success and failure, so the buttons disabled when the
						// request was sent always come back.
						waitstate = false;

						addtobutton.setEnabled(true);
						addtobutton.setClickable(true);

						viewDetailsButton.setEnabled(true);
						viewDetailsButton.setClickable(true);
					}
				});

				// The create-cart request sends six strings: two empty ones, "2", the product id,
				// the combination id, and the new total count plus quantity.
				String[] data = {
						"",
						"",
						"2",
						product.id + "",
						product.colors.get(Colorpos).size.get(sizepos).combination_id
								+ "", (count + quantity) + "" };

				request.execute(data);
				// The add and details buttons stay disabled until the callback runs, which blocks
				// a second request for the same selection.
				addtobutton.setEnabled(false);
				addtobutton.setClickable(false);

				viewDetailsButton.setEnabled(false);
				viewDetailsButton.setClickable(false);
			} else {

				CartRequests request = new CartRequests(
						getApplicationContext(),
						RequestCode.ADD_ITEM_TO_CART);

				request.setOnCartRequestResult(new OnRequestComplete() {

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
										(Colorpos == -1 ? "" : product.colors
												.get(Colorpos).name),
										product.colors.get(Colorpos).size.get(
												sizepos).size, product.colors.get(Colorpos).size
																.get(sizepos).combination_id, product.weight);

								quant--;
							}

							Toast.makeText(getApplicationContext(),
									"Added to Shopping Cart", Toast.LENGTH_SHORT)
									.show();
						} else {
							Log.e("Cart was not created", "Cart not created");
							Toast.makeText(getApplicationContext(),
									"Error occured", Toast.LENGTH_SHORT).show();
						}

						waitstate = false;

						addtobutton.setEnabled(true);
						addtobutton.setClickable(true);

						viewDetailsButton.setEnabled(true);
						viewDetailsButton.setClickable(true);
					}
				});

				// A server add is sent only while the local cart list holds fewer than 10 entries.
				// Otherwise no request runs, the buttons stay enabled and waitstate is cleared
				// right here.
				if (shopping.getItemsfromShoppingCartwithQuantity().size() < 10) {
					// Four strings: the stored cart id, the product id, the combination id, and
					// the new total for that combination.
					String[] data = {
							cartid + "",
							product.id + "",
							product.colors.get(Colorpos).size.get(sizepos).combination_id
									+ "", (count + quantity) + "" };

					request.execute(data);
					addtobutton.setEnabled(false);
					addtobutton.setClickable(false);
					viewDetailsButton.setEnabled(false);
					viewDetailsButton.setClickable(false);
				}

				else {
					waitstate = false;
					Toast.makeText(getApplicationContext(),
							"Cart can contain maximum 10 products.",
							Toast.LENGTH_LONG).show();
				}

			}
		}

		else {
			Toast.makeText(getApplicationContext(),
					"You already have maximum quantity of product! ",
					Toast.LENGTH_SHORT).show();
		}

	}

	private void AddItemtoFavourites(int Colorpos, int sizepos) {
		FavouritesDatabase fav = new FavouritesDatabase(getApplicationContext());
		// Saves the chosen colour and size names together with the intent's image URL, the price
		// converted to Float, and the whole colour list.
		fav.setFavourites(id, url, product.name, product.colors.get(Colorpos).name, product.colors.get(Colorpos).size.get(sizepos).size, product.Details,
				Float.valueOf(product.price),product.colors
				);

	}

	/**
	 * Image URL from the "imageurl" intent extra; it is stored with favourites.
	 */
	public static String url;

	private void Addto() {

		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				"LoginInfo", Context.MODE_PRIVATE);
		String login = pref.getString("securekey", "");

		// An empty securekey means no login. It triggers the same login prompt as the cart button,
		// and a logged-in user goes straight to colour selection.
		if (login.equals("")) {
			AlertDialog.Builder requestLogin = new AlertDialog.Builder(this);
			requestLogin.setTitle("Login Required!");
			requestLogin
					.setMessage("Do you want to proceed to Login Screen ?");
			requestLogin.setNeutralButton("Yes",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Intent loginintent = new Intent(
									ProductDescription.this, LoginScreen.class);
							startActivityForResult(loginintent, 1);

						}
					});
			requestLogin.setNegativeButton("No",
					new DialogInterface.OnClickListener() {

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

		CharSequence positions[] = new CharSequence[product.colors.size()];

		for (int i = 0; i < product.colors.size(); i++) {

			// A colour is labelled out of stock only when it has exactly one size and that size's
			// quantity is below 1. Colours with several sizes are marked per size in SelectSize
			// instead.
			positions[i] = product.colors.get(i).name
					+ ((product.colors.get(i).size.size() == 1 && product.colors
							.get(i).size.get(0).quantity < 1) ? " - Out of Stock"
							: "");
		}

		selector.setItems(positions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int position) {
				// A colour whose single size has the size value 0 skips the size dialog and goes
				// straight to quantity, with size index 0.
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

	private void SelectSize(final int pos) {
		AlertDialog.Builder selector = new AlertDialog.Builder(this);
		selector.setTitle("Select Size : ");

		CharSequence positions[] = new CharSequence[product.colors.get(pos).size
				.size()];

		for (int i = 0; i < product.colors.get(pos).size.size(); i++) {

			// Each entry is the size value followed by "- Out of Stock" when its quantity is 0 or
			// less. Tapping such an entry only shows a toast.
			positions[i] = product.colors.get(pos).size.get(i).size
					+ " "
					+ ((product.colors.get(pos).size.get(i).quantity > 0) ? ""
							: "- Out of Stock");
		}

		selector.setItems(positions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int position) {
				if (product.colors.get(pos).size.get(position).quantity > 0) {

					SetItemQuantity(pos, position);
				} else {
					Toast.makeText(getApplicationContext(),
							"Product out of stock! ", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		AlertDialog SelectorDiaglog = selector.create();
		SelectorDiaglog.show();
	}

	private void SetItemQuantity(final int Colorpos, final int sizepos) {

		// Rechecks stock because SelectColor can pass a size here without checking its quantity.
		// Zero stock gives a toast instead of a dialog.
		if (product.colors.get(Colorpos).size.get(sizepos).quantity > 0) {

			AlertDialog.Builder selector = new AlertDialog.Builder(this);
			selector.setTitle("Select Quantity : ");
			CharSequence quantity[];

			// Offer at most 10 units, fewer if less stock is available
			if (product.colors.get(Colorpos).size.get(sizepos).quantity > 10) {
				quantity = new CharSequence[10];
				for (int i = 0; i < 10; i++) {
					quantity[i] = (i + 1) + "";
				}
			} else {
				// With 4 in stock the list is "1" to "4"; with 25 in stock the branch above caps
				// it at "1" to "10".
				quantity = new CharSequence[product.colors.get(Colorpos).size
						.get(sizepos).quantity];
				for (int i = 0; i < product.colors.get(Colorpos).size
						.get(sizepos).quantity; i++) {
					quantity[i] = (i + 1) + "";
				}
			}

			selector.setItems(quantity, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int position) {
					// Dialog positions start at 0, so adding 1 turns the tapped entry into the
					// unit count.
					SetItemtoShoppingCart(Colorpos, sizepos, position+1);
				}
			});
			AlertDialog SelectorDiaglog = selector.create();
			SelectorDiaglog.show();

		} else {
			Toast.makeText(getApplicationContext(), "Item out of stock",
					Toast.LENGTH_SHORT).show();
		}

	}

	private void changeContentAccordingtoColor(int selectedColor) {
		// A colour named exactly "White" uses the c_boader drawable. Every other colour gets a
		// swatch painted from its numeric value.
		if (product.colors.get(selectedColor).name.equals("White")) {
			Drawable d = getResources().getDrawable(R.drawable.c_boader);

			color.setBackgroundDrawable(d);
		}

		else {
			color.setBackgroundDrawable(getDrawablefromColorCode(product.colors
					.get(selectedColor).value));
		}
		
		// Any object kept over a configuration change is handed to a newly built adapter; a cached
		// adapter is reused as it is.
		Object data = getLastNonConfigurationInstance();
		// The current adapter is destroyed before it is replaced, whether the next one comes from
		// the cache or is built fresh.
		if(adapter != null)
			this.adapter.destroy();
		
		if(adapterList[selectedColor] == null)
		{
			adapter = new ImagePagerAdapter(ProductDescription.this, data,
				product.colors.get(selectedColor).imageUrls);
		}
		else
		{
			adapter = adapterList[selectedColor]; 
		}
		imageGallery.setAdapter(adapter);

		// Resets the indicator to one dot per image of the new colour, with the first dot
		// selected. The colour needs at least one image URL, or indexing slot 0 fails.
		selected = new boolean[product.colors.get(selectedColor).imageUrls.length];

		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
		}

		selected[0] = true;
		gallerynotifierAdpater.notifyDataSetChanged();
	}

	private Drawable getDrawablefromColorCode(int code) {
		// Builds a 30×30 bitmap filled with one colour. ORing 0xFF000000 into the code makes it
		// opaque, so 0x00FF0000 is drawn as 0xFFFF0000, solid red.
		Bitmap bm = Bitmap.createBitmap(30, 30, Config.RGB_565);
		Canvas cnv = new Canvas(bm);

		cnv.drawColor((0xFF000000 | code));

		return new BitmapDrawable(bm);
	}

	/**
	 * One flag per image of the current colour. After changeContentAccordingtoColor or a page
	 * change, only the flag for the shown image is true.
	 */
	private boolean[] selected;

	/**
	 * Draws the page-indicator dots from selected. It reuses a recycled view as an ImageView, or
	 * inflates R.layout.selector, whose root is cast to ImageView.
	 */
	BaseAdapter gallerynotifierAdpater = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView img = (ImageView) convertView;

			if (img == null) {

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.selector, null);
				img = (ImageView) convertView;
			}

			if (selected[position]) {
				img.setImageResource(R.drawable.selected);
			} else {
				img.setImageResource(R.drawable.nonselected);
			}

			return img;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			// The dot count follows selected, so the indicator always matches the current colour's
			// image count.
			return selected.length;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in every case; other keys go on to the default handling. With
		// waitstate set, or on key repeats, the press does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !waitstate) {
			
			// Destroys the pager adapter before finishing; adapter stays null if Back is pressed
			// before any colour has been shown.
			if(adapter != null)
			{
				adapter.destroy();
			}
			
				finish();
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
