/*
 * Collects the server endpoints the app calls, as public static strings read without any instance.
 * The fields are not final, so any code may reassign one at run time, and every later reader sees
 * the new value. Each URL spells out its host in full instead of building it from SHOP_HOST, so
 * changing the host means editing every entry.
 */
package uk.co.dalrolia.mamati.variables;

public final class GLOBAL {

	// The shop's own host: the only one that is given the API key.
	public static String SHOP_HOST = "shop.example";
	/**
	 * Already carries a display parameter, so any further parameter must be appended starting with
	 * '&', e.g. '...display=addressAdd&key=value'.
	 */
	public static String ADDADDRESSURL = "https://shop.example/NewScripts/Shipping.php?display=addressAdd";
	public static String EDITADDRESSURL = "https://shop.example/NewScripts/Shipping.php?display=EditAddress";
	/**
	 * Ends in '?', so the caller appends the whole query, e.g. 'key=value' gives
	 * '...Favorties.php?key=value'.
	 */
	public static String ADD_REMOVE_TO_FAVOURITES = "https://shop.example/NewScripts/Favorties.php?";
	public static String CREATE_CART_URL = "https://shop.example/NewScripts/Cart.php?display=createcart";
	public static String UPDATE_OR_DELETE_CART_URL = "http://shop.example/NewScripts/Cart.php?display=updateCart";
	public static String CONTACT_US_URL = "https://shop.example/NewScripts/ContactUs.php?display=setcontactUs";
	public static String GETADDRESSESURL = "https://shop.example/NewScripts/Shipping.php?display=GetAllAddress";
	public static String CATEGORYURL = "http://shop.example/NewScripts/Products.php?get=category";
	public static String CONTACTUS_HEADING_URL = "http://shop.example/NewScripts/ContactUs.php?display=getcontactUs";
	public static String COUNTRY_URL = "http://shop.example/NewScripts/Country.php?display=country";
	public static String CURRENCY_URL = "http://shop.example/NewScripts/Currency.php?set=Currency";
	public static String FAVOURITESURL = "https://shop.example/NewScripts/Favorties.php?display=GetFavProd";
	/**
	 * Like ADD_REMOVE_TO_FAVOURITES, this ends in '?' and expects the caller's query string.
	 */
	public static String NEWPRODUCTSURL = "http://shop.example/NewScripts/NewProducts.php?";
	/**
	 * Sits at the site root rather than under NewScripts and already has a client parameter.
	 */
	public static String OFFERSURL = "http://shop.example/offerbanner.php?client=android";
	public static String PAYMENTMETHODURL = "http://shop.example/NewScripts/PaymentMethod.php?get=payment";
	public static String PRODUCTDETAILSURL = "http://shop.example/NewScripts/Products.php?get=products";
	public static String PRODUCTLISTURL = "http://shop.example/NewScripts/Products.php?get=viewall";
	public static String VOUCHERSURL = "https://shop.example/NewScripts/Vouchers.php?set=vouchers";
	public static String ORDERURL = "https://shop.example/NewScripts/OrderScript.php?set=order";
	public static String REGISTERUSERURL = "https://shop.example/NewScripts/NewRegisterScript/Register.php?display=register";	
	public static String FORGOTPASSWORDURL = "https://shop.example/NewScripts/ForgotPass.php?display=forgot";	
	/**
	 * Both PayPal endpoints end in '?', leaving the whole query to the caller.
	 */
	public static String PAYPALREQUESTURL = "https://shop.example/NewScripts/NewPaypalPayment.php?";	
	public static String PAYPALPROREQUESTURL = "https://shop.example/NewScripts/PaypalProPayment.php?";	
	public static String LOGINURL = "https://shop.example/NewScripts/LoginDetail.php?display=login";
	public static String WEIGHT_LIMIT_URL = "http://shop.example/NewScripts/Shipping.php?display=WeightLimit";
	public static String VOUCHERSLISTURL = "https://shop.example/NewScripts/Rewards.php?get=Vouchers";
	public static String STATESURL = "http://shop.example/NewScripts/States.php?display=States";
	public static String SHIPPINGMETHODSURL = "http://shop.example/NewScripts/Shipping.php?display=ShipMethod";
	public static String REWARDPOINTSURL = "https://shop.example/NewScripts/Rewards.php?get=Reward";
}
