// Stands in for the shop's server, not app code: the PHP scripts the app calls on shop.example,
// store.example, brandstore.example and rewards.example (spec: notes/protocol.md, E1-E27, T1-T13, P1
// and the product and banner images), and for the PayPal payment page, an outside service that is not
// rebuilt: a plain page with a "Pay now" link back to the shop. State lives in memory, seeded from
// shop-data.txt; images are placeholder PNGs drawn here. Bound to port 80 of the address shop.example has
// (stubs/hosts maps the four hosts to 127.0.0.1), or -Dshop.port, and with TLS to port 443 (-Dshop.tlsport)
// with the certificate in shop.p12, made once with keytool for the four hosts and trusted by surefire's JVM.
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ShopServer {

	// Reference data, from shop-data.txt.
	public static final Map<Integer, Category> categories = new LinkedHashMap<>();
	public static final Map<Integer, Product> products = new LinkedHashMap<>();
	public static final Map<Integer, Combination> combinations = new LinkedHashMap<>();
	public static final Map<Integer, Country> countries = new LinkedHashMap<>();
	public static final Map<Integer, State> states = new LinkedHashMap<>();
	public static final Map<Integer, Currency> currencies = new LinkedHashMap<>();
	public static final List<Method> payments = new ArrayList<>();
	public static final List<Carrier> carriers = new ArrayList<>();
	public static final Map<String, String> banners = new LinkedHashMap<>(); // name -> #RRGGBB
	public static final Map<Integer, String[]> contacts = new LinkedHashMap<>(); // id -> {name, description}
	public static final Map<String, String[]> pages = new LinkedHashMap<>(); // path -> {element, html}
	public static double minWeight, maxWeight, spendPerPoint;

	// Customer state.
	public static final Map<String, User> users = new LinkedHashMap<>(); // secure key -> user
	public static final Map<Integer, Address> addresses = new LinkedHashMap<>();
	public static final Map<String, Set<Integer>> favourites = new HashMap<>(); // secure key -> product ids
	public static final Map<Integer, Cart> carts = new LinkedHashMap<>();
	public static final List<Order> orders = new ArrayList<>();
	public static final Map<String, Voucher> vouchers = new LinkedHashMap<>(); // upper-case code -> voucher
	public static final List<Message> messages = new ArrayList<>();
	public static final List<String> passwordResets = new ArrayList<>(); // e-mails that asked for a new password
	public static final List<String> cleartext = new ArrayList<>(); // scripts asked over plain HTTP, as route() names them
	public static final Map<Integer, Order> paypalPayments = new LinkedHashMap<>(); // token -> order waiting for payment
	static int nextAddress, nextCart, nextOrder, nextToken;

	private static ShopServer running;
	private static Thread keeper; // keeps running's server; another copy's start() ends it
	public final HttpServer http;

	public static class Category {
		public int id, parent;
		public String name;
	}

	public static class Product {
		public int id, category;
		public String name, slug, description;
		public double price, weight;
		public boolean onSale, isNew;
		public final List<Colour> colours = new ArrayList<>();
		public final List<Combination> combinations = new ArrayList<>();
	}

	public static class Colour {
		public String name, hex;
		public int imageId;
	}

	public static class Combination {
		public int id, size, stock;
		public Product product;
		public Colour colour;
	}

	public static class Country {
		public int id, zone;
		public String name;
		public boolean needsPostcode;
	}

	public static class State {
		public int id, country, zone;
		public String name;
	}

	public static class Currency {
		public int id;
		public String name, code, sign, rate;
	}

	/** A payment module (id, name) and the countries it serves. */
	public static class Method {
		public int id;
		public String name, countries;
	}

	public static class Carrier extends Method {
		public String info;
		public double maxWeight, price, perKg;

		double priceFor(double weight) {
			return round(price + perKg * weight);
		}
	}

	public static class User {
		public String key, email, password, firstName, lastName, gender, birthday;
	}

	public static class Address {
		public int id, country, state;
		public String key, alias, company, firstName, lastName, address1, address2, city, postcode, phone, mobile;
	}

	public static class Cart {
		public int id;
		public String key; // the customer's secure key, as sent when the cart was created
		public final Map<Integer, Integer> lines = new LinkedHashMap<>(); // combination id -> quantity
	}

	public static class Order {
		public int id, cartId, carrierId, deliveryAddressId, invoiceAddressId, points;
		public String key, module, date;
		public Map<Integer, Integer> lines = new LinkedHashMap<>(); // combination id -> quantity
		public Set<String> vouchers = new LinkedHashSet<>();
		public double products, weight, shipping, discount, total;
	}

	public static class Voucher {
		public String code, owner, created, validFrom, validUntil; // owner: e-mail, "" for anyone
		public double value;
		public boolean used;
		public int usedByOrder;
		public List<Integer> orders = new ArrayList<>(); // the orders whose reward points made it (E25 Details)
	}

	public static class Message {
		public int contactId;
		public String key, contactName, email, name, text;
	}

	private ShopServer(HttpServer http) {
		this.http = http;
	}

	/**
	 * Starts the stand-in once per JVM and returns it; later calls return the running one. A copy of
	 * this class from another class loader (another Robolectric sandbox) is stopped and replaced, and
	 * replaces that one in turn when its own tests call again.
	 */
	public static synchronized ShopServer start() {
		if (running != null && keeper.isAlive())
			return running;
		try {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("ShopServer")) {
					t.interrupt();
					t.join(5000);
				}
			reset();
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("shop.example"), Integer.getInteger("shop.port", 80)), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("shop.example"), Integer.getInteger("shop.tlsport", 443)), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			for (HttpServer server : List.of(http, https)) {
				server.createContext("/", ShopServer::handle);
				server.setExecutor(Executors.newFixedThreadPool(4, r -> {
					Thread t = new Thread(r, "ShopServer-worker");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
			keeper = new Thread(() -> {
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
					http.stop(0);
					https.stop(0);
				}
			}, "ShopServer");
			keeper.setDaemon(true);
			keeper.start();
			running = new ShopServer(http);
			return running;
		} catch (IOException | InterruptedException | GeneralSecurityException e) {
			throw new IllegalStateException("shop stand-in could not start: " + e, e);
		}
	}

	/** TLS with the stand-in's own certificate (stubs/shop/shop.p12, for the four hosts), which surefire's trust store holds. */
	private static SSLContext tls() throws IOException, GeneralSecurityException {
		char[] password = "mamati".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("stubs/shop/shop.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** Puts every collection back to the seed of shop-data.txt (or -Dshop.data). */
	public static synchronized void reset() {
		for (Map<?, ?> m : List.of(categories, products, combinations, countries, states, currencies, banners,
				contacts, pages, users, addresses, favourites, carts, vouchers, paypalPayments))
			m.clear();
		for (List<?> l : List.of(payments, carriers, orders, messages, passwordResets, cleartext))
			l.clear();
		nextCart = 1;
		nextOrder = 1001;
		nextToken = 1;
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("shop.data", "stubs/shop/shop-data.txt")), StandardCharsets.UTF_8))
				if (!line.isBlank() && !line.startsWith("#"))
					seed(line.split("\\|", -1));
		} catch (IOException e) {
			throw new IllegalStateException("shop data not readable: " + e, e);
		}
		for (Product p : products.values())
			for (Combination c : p.combinations)
				if ((c.size == 0) != (p.combinations.get(0).size == 0))
					throw new IllegalStateException("product " + p.id + ": sizes on some combinations only");
		nextAddress = addresses.keySet().stream().mapToInt(i -> i + 1).max().orElse(1);
	}

	private static void seed(String[] f) {
		switch (f[0]) {
		case "category": {
			Category c = new Category();
			c.id = num(f[1]);
			c.parent = num(f[2]);
			c.name = f[3];
			categories.put(c.id, c);
			break;
		}
		case "product": {
			Product p = new Product();
			p.id = num(f[1]);
			p.category = num(f[2]);
			p.name = f[3];
			p.price = Double.parseDouble(f[4]);
			p.onSale = f[5].equals("1");
			p.weight = Double.parseDouble(f[6]);
			p.isNew = f[7].equals("true");
			p.slug = f[8];
			p.description = f[9];
			products.put(p.id, p);
			break;
		}
		case "colour": {
			Product p = products.get(num(f[1]));
			Colour c = new Colour();
			c.name = f[2];
			c.hex = f[3];
			c.imageId = p.id * 10 + p.colours.size() + 1;
			p.colours.add(c);
			for (String s : f[4].split(",")) {
				Combination k = new Combination();
				k.id = p.id * 100 + p.combinations.size() + 1;
				k.product = p;
				k.colour = c;
				String[] sizeStock = s.split(":");
				k.size = sizeStock.length == 2 ? num(sizeStock[0]) : 0;
				k.stock = num(sizeStock[sizeStock.length - 1]);
				p.combinations.add(k);
				combinations.put(k.id, k);
			}
			break;
		}
		case "country": {
			Country c = new Country();
			c.id = num(f[1]);
			c.name = f[2];
			c.zone = num(f[3]);
			c.needsPostcode = f[4].equals("1");
			countries.put(c.id, c);
			break;
		}
		case "state": {
			State s = new State();
			s.id = num(f[1]);
			s.country = num(f[2]);
			s.name = f[3];
			s.zone = num(f[4]);
			states.put(s.id, s);
			break;
		}
		case "currency": {
			Currency c = new Currency();
			c.id = num(f[1]);
			c.name = f[2];
			c.code = f[3];
			c.sign = f[4];
			c.rate = f[5];
			currencies.put(c.id, c);
			break;
		}
		case "payment": {
			Method m = new Method();
			m.id = num(f[1]);
			m.name = f[2];
			m.countries = f[3];
			payments.add(m);
			break;
		}
		case "carrier": {
			Carrier c = new Carrier();
			c.id = num(f[1]);
			c.name = f[2];
			c.info = f[3];
			c.countries = f[4];
			c.maxWeight = Double.parseDouble(f[5]);
			c.price = Double.parseDouble(f[6]);
			c.perKg = Double.parseDouble(f[7]);
			carriers.add(c);
			break;
		}
		case "limits":
			minWeight = Double.parseDouble(f[1]);
			maxWeight = Double.parseDouble(f[2]);
			break;
		case "points":
			spendPerPoint = Double.parseDouble(f[1]);
			break;
		case "banner":
			banners.put(f[1], f[2]);
			break;
		case "contact":
			contacts.put(num(f[1]), new String[] { f[2], f[3] });
			break;
		case "page":
			pages.put(f[1], new String[] { f[2], f[3] });
			break;
		case "customer": {
			User u = new User();
			u.key = f[1];
			u.email = f[2];
			u.password = f[3];
			u.firstName = f[4];
			u.lastName = f[5];
			u.gender = f[6];
			u.birthday = f[7];
			users.put(u.key, u);
			break;
		}
		case "address": {
			Address a = new Address();
			a.id = num(f[1]);
			a.key = userByEmail(f[2]).key;
			a.alias = f[3];
			a.company = f[4];
			a.firstName = f[5];
			a.lastName = f[6];
			a.address1 = f[7];
			a.address2 = f[8];
			a.city = f[9];
			a.postcode = f[10];
			a.phone = f[11];
			a.mobile = f[12];
			a.country = num(f[13]);
			a.state = num(f[14]);
			addresses.put(a.id, a);
			break;
		}
		case "voucher": {
			Voucher v = new Voucher();
			v.code = f[1].toUpperCase(Locale.ROOT);
			v.value = Double.parseDouble(f[2]);
			v.owner = f[3];
			v.created = f[4];
			v.validFrom = f[5];
			v.validUntil = f[6];
			vouchers.put(v.code, v);
			break;
		}
		default:
			throw new IllegalStateException("unknown shop data record: " + f[0]);
		}
	}

	// ---- HTTP ----

	/** One request: the decoded query parameters (repeatable) and the body. */
	static final class Req {
		final Map<String, List<String>> q = new HashMap<>();
		String body = "", jsonHeader;

		String p(String name) {
			List<String> l = q.get(name);
			return l == null ? "" : l.get(0);
		}

		int i(String name) {
			return num(p(name));
		}

		List<String> all(String name) {
			return q.getOrDefault(name, List.of());
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		byte[] out;
		String type = "text/xml; charset=UTF-8";
		int code = 200;
		try {
			Req r = new Req();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
					r.q.computeIfAbsent(decode(k), x -> new ArrayList<>()).add(decode(v));
				}
			r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			r.jsonHeader = ex.getRequestHeaders().getFirst("json");
			String path = ex.getRequestURI().getPath();
			Object reply;
			synchronized (ShopServer.class) {
				if (!(ex instanceof HttpsExchange))
					cleartext.add(path + "?" + r.p("display") + r.p("get") + r.p("set"));
				reply = route(path, r);
			}
			if (reply instanceof byte[]) {
				out = (byte[]) reply;
				type = "image/png";
			} else if (reply instanceof String && ((String) reply).startsWith("<!DOCTYPE html>")) {
				out = ((String) reply).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=UTF-8";
			} else if (reply != null) {
				out = ((String) reply).getBytes(StandardCharsets.UTF_8);
			} else {
				code = 404;
				out = fail("Not found: " + path).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			code = 500;
			out = fail("Server error: " + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The reply for a path: an XML or HTML string, PNG bytes, or null for "not found". */
	static Object route(String path, Req r) {
		if (path.startsWith("/images/products/") || path.startsWith("/banners/"))
			return image(path);
		if (pages.containsKey(path)) { // T1-T13
			String[] page = pages.get(path);
			return ok(x(page[0], page[1].replace("{amount}", esc(r.p("amount")))));
		}
		switch (path + "?" + r.p("display") + r.p("get") + r.p("set")) {
		case "/NewScripts/Products.php?category":
			return categories(r);
		case "/NewScripts/Products.php?viewall":
			return productList(r);
		case "/NewScripts/Products.php?products":
			return productDetail(r);
		case "/NewScripts/NewProducts.php?":
			return newArrivals(r);
		case "/offerbanner.php?":
			return offers();
		case "/NewScripts/Country.php?country":
			return countryList();
		case "/NewScripts/States.php?States":
			return stateList(r);
		case "/NewScripts/Currency.php?Currency":
			return currencyList();
		case "/NewScripts/PaymentMethod.php?payment":
			return paymentMethods(r);
		case "/NewScripts/Shipping.php?ShipMethod":
			return shippingMethods(r);
		case "/NewScripts/Shipping.php?WeightLimit":
			return ok(x("Minimum", minWeight) + x("Maximum", maxWeight));
		case "/NewScripts/Shipping.php?GetAllAddress":
			return addressList(r);
		case "/NewScripts/Shipping.php?addressAdd":
			return saveAddress(r, null);
		case "/NewScripts/Shipping.php?EditAddress":
			return saveAddress(r, addresses.get(r.i("addressId")));
		case "/NewScripts/Favorties.php?GetFavProd":
			return favouriteList(r);
		case "/NewScripts/Favorties.php?addFavProd":
		case "/NewScripts/Favorties.php?removeFavProd":
			return favourite(r, r.p("display").equals("addFavProd"));
		case "/NewScripts/Cart.php?createcart":
			return createCart(r);
		case "/NewScripts/Cart.php?updateCart":
			return updateCart(r);
		case "/NewScripts/ContactUs.php?getcontactUs":
			return contactHeadings();
		case "/NewScripts/ContactUs.php?setcontactUs":
			return contactMessage(r);
		case "/NewScripts/LoginDetail.php?login":
			return login(r);
		case "/NewScripts/ForgotPass.php?forgot":
			return forgotPassword(r);
		case "/NewScripts/NewRegisterScript/Register.php?register":
			return register(r);
		case "/NewScripts/Vouchers.php?vouchers":
			return checkVoucher(r);
		case "/NewScripts/Rewards.php?Vouchers":
			return voucherList(r);
		case "/NewScripts/Rewards.php?Reward":
			return rewardList(r);
		case "/NewScripts/OrderScript.php?order":
			return order(r);
		case "/NewScripts/NewPaypalPayment.php?":
			return paypalPayment(r);
		case "/paypal/pay.php?":
			return paypalPage(r);
		case "/modules/paypal/payment/submit.php?":
			return html("PayPal", "<p>Payment complete. Returning to the shop...</p>");
		case "/NewScripts/PaypalTest/paypal/payment/submit.php?":
			return paypalReturn(r);
		default:
			return null;
		}
	}

	// ---- catalogue (E1-E5) ----

	static String categories(Req r) {
		StringBuilder b = new StringBuilder();
		for (Category c : categories.values())
			if (c.parent == r.i("id") && c.id != c.parent)
				b.append("<Category>").append(x("Id", c.id)).append(x("Name", c.name))
						.append(x("CategoryInfo", children(c.id) ? "yes" : "no")).append("</Category>");
		return ok(b);
	}

	static boolean children(int id) {
		return categories.values().stream().anyMatch(c -> c.parent == id);
	}

	static boolean inCategory(Product p, int category) {
		for (Category c = categories.get(p.category); c != null && c.id != c.parent; c = categories.get(c.parent))
			if (c.id == category)
				return true;
		return false;
	}

	/** E2: the products of a category and its subcategories, by id, sliced [index, index+length). */
	static String productList(Req r) {
		List<Product> list = new ArrayList<>();
		for (Product p : products.values())
			if (inCategory(p, r.i("id")))
				list.add(p);
		StringBuilder b = new StringBuilder();
		for (Product p : page(list, r.i("index"), r.i("length"))) {
			b.append("<Product>").append(x("Id", p.id)).append(x("Name", p.name)).append(x("Price", p.price))
					.append(x("On_Sale", p.onSale ? 1 : 0)).append(x("Condition", p.isNew)).append(x("Image", imageUrl(p, p.colours.get(0))))
					.append("<Colors>");
			for (Colour c : p.colours)
				b.append("<Color>").append(x("ColorName", c.name)).append(x("ColorCode", c.hex)).append("</Color>");
			b.append("</Colors></Product>");
		}
		return ok(b);
	}

	static <T> List<T> page(List<T> list, int index, int length) {
		int from = Math.min(Math.max(index, 0), list.size());
		return list.subList(from, Math.min(list.size(), from + (length > 0 ? length : 12)));
	}

	/** E3: one product and its combinations, grouped by colour, each with the colour's image. */
	static String productDetail(Req r) {
		Product p = products.get(r.i("id"));
		if (p == null)
			return fail("Product not found");
		StringBuilder b = new StringBuilder("<Product>").append(x("Id", p.id)).append(x("Name", p.name))
				.append(x("Description", p.description)).append(x("Price", p.price)).append(x("On_Sale", p.onSale ? 1 : 0))
				.append(x("Weight", p.weight)).append(x("Product_New", p.isNew)).append(x("link_rewrite", p.slug)).append("<Combinations>");
		for (Colour colour : p.colours)
			for (Combination c : p.combinations)
				if (c.colour == colour) {
					b.append("<Combination>").append(x("CombinationId", c.id)).append(x("Color", colour.name)).append(x("ColorCode", colour.hex));
					if (c.size != 0)
						b.append(x("Size", c.size));
					b.append(x("Quantity", c.stock)).append("<Images><Image Image=\"").append(esc(imageUrl(p, colour)))
							.append("\"/></Images></Combination>");
				}
		return ok(b.append("</Combinations></Product>"));
	}

	/** E4: the products flagged new, newest (highest id) first, paged. */
	static String newArrivals(Req r) {
		List<Product> list = new ArrayList<>();
		for (Product p : products.values())
			if (p.isNew)
				list.add(0, p);
		StringBuilder b = new StringBuilder();
		for (Product p : page(list, r.i("index"), r.i("elements")))
			b.append("<Product>").append(x("Id", p.id)).append(x("Name", p.name)).append(x("Price", p.price))
					.append(x("Image", imageUrl(p, p.colours.get(0)))).append(x("Description", p.description)).append("</Product>");
		return ok(b);
	}

	static String offers() {
		StringBuilder b = new StringBuilder();
		for (String name : banners.keySet())
			b.append(x("Banner", "http://shop.example/banners/" + name + ".png"));
		return ok(b);
	}

	// ---- reference data (E6-E11) ----

	static String countryList() {
		StringBuilder b = new StringBuilder();
		for (Country c : countries.values())
			b.append("<Country>").append(x("ID", c.id)).append(x("Name", c.name)).append(x("Zone", c.zone))
					.append(x("States", hasStates(c.id) ? 1 : 0)).append(x("ZipCode", c.needsPostcode ? 1 : 0)).append("</Country>");
		return ok(b);
	}

	static boolean hasStates(int country) {
		return states.values().stream().anyMatch(s -> s.country == country);
	}

	static String stateList(Req r) {
		StringBuilder b = new StringBuilder();
		for (State s : states.values())
			if (s.country == r.i("countryId"))
				b.append("<State>").append(x("ID", s.id)).append(x("Name", s.name)).append(x("Zone", s.zone)).append("</State>");
		return ok(b);
	}

	static String currencyList() {
		StringBuilder b = new StringBuilder();
		for (Currency c : currencies.values())
			b.append("<Currency>").append(x("ID", c.id)).append(x("Name", c.name)).append(x("Code", c.code))
					.append(x("Sign", c.sign)).append(x("Rate", c.rate)).append("</Currency>");
		return ok(b);
	}

	static boolean serves(Method m, int country) {
		return m.countries.equals("*") || List.of(m.countries.split(",")).contains(String.valueOf(country));
	}

	static String paymentMethods(Req r) {
		StringBuilder b = new StringBuilder();
		for (Method m : payments)
			if (serves(m, r.i("countryId")))
				b.append("<Method>").append(x("Id", m.id)).append(x("Name", m.name)).append("</Method>");
		return ok(b);
	}

	/** The carriers that take this weight to this country (empty when the weight is out of limits). */
	static List<Carrier> carriersFor(int country, double weight) {
		List<Carrier> list = new ArrayList<>();
		if (countries.containsKey(country) && weight >= minWeight && weight <= maxWeight)
			for (Carrier c : carriers)
				if (serves(c, country) && weight <= c.maxWeight)
					list.add(c);
		return list;
	}

	/** E10: by the delivery country and the weight the app sends (its price and countryName are not used). */
	static String shippingMethods(Req r) {
		double weight = dbl(r.p("weight"));
		List<Carrier> list = carriersFor(r.i("CountryId"), weight);
		if (list.isEmpty())
			return fail("No carrier delivers " + weight + " kg to this country");
		StringBuilder b = new StringBuilder();
		for (Carrier c : list)
			b.append("<Method>").append(x("Id", c.id)).append(x("Name", c.name)).append(x("Info", c.info))
					.append(x("Price", c.priceFor(weight))).append("</Method>");
		return ok(b);
	}

	// ---- addresses (E12-E14) ----

	static String addressList(Req r) {
		StringBuilder b = new StringBuilder();
		for (Address a : addresses.values())
			if (a.key.equals(r.p("SecureKeyId")))
				b.append("<Address>").append(x("AddressId", a.id)).append(x("Alias", a.alias)).append(x("FirstName", a.firstName))
						.append(x("LastName", a.lastName)).append(x("Company", a.company)).append(x("Address1", a.address1))
						.append(x("Address2", a.address2)).append(x("City", a.city)).append(x("PostCode", a.postcode))
						.append(x("Phone", a.phone)).append(x("Mobile", a.mobile)).append(x("CountryId", a.country))
						.append(x("StateId", a.state)).append(x("CountryName", countries.get(a.country).name)).append("</Address>");
		return ok(b);
	}

	/** E13 (address == null) and E14: checks the fields, then adds or edits the customer's address. */
	static String saveAddress(Req r, Address address) {
		User u = users.get(r.p("SecureKeyId"));
		if (u == null)
			return fail("Please log in again");
		if (r.p("display").equals("EditAddress") && (address == null || !address.key.equals(u.key)))
			return fail("Unknown address");
		Address a = address != null ? address : new Address();
		String error = fillAddress(a, r);
		if (error != null)
			return fail(error);
		if (address == null) {
			a.id = nextAddress++;
			a.key = u.key;
			addresses.put(a.id, a);
		}
		return ok(x("Address", address == null ? "Address added successfully" : "Address updated successfully"));
	}

	/** Checks the address fields of a request and copies them into a; returns the error, or null. */
	static String fillAddress(Address a, Req r) {
		Country c = countries.get(r.i("CountryId"));
		if (c == null)
			return "Please choose a country";
		State s = states.get(r.i("state"));
		if (hasStates(c.id) && (s == null || s.country != c.id))
			return "Please choose a state of " + c.name;
		if (c.needsPostcode && r.p("pcode").isBlank())
			return "A postcode is needed for " + c.name;
		for (String field : new String[] { "alias", "firstname", "lastname", "address1", "city" })
			if (r.p(field).isBlank())
				return "Please fill in " + field;
		if (r.p("phone").isBlank() && r.p("mobile").isBlank())
			return "Please give a phone number";
		a.country = c.id;
		a.state = hasStates(c.id) ? s.id : 0;
		a.alias = r.p("alias");
		a.company = r.p("company");
		a.firstName = r.p("firstname");
		a.lastName = r.p("lastname");
		a.address1 = r.p("address1");
		a.address2 = r.p("address2");
		a.city = r.p("city");
		a.postcode = r.p("pcode");
		a.phone = r.p("phone");
		a.mobile = r.p("mobile");
		return null;
	}

	// ---- favourites (E15-E17) ----

	static String favouriteList(Req r) {
		StringBuilder b = new StringBuilder();
		for (int id : favourites.getOrDefault(r.p("SecureKeyId"), Set.of())) {
			Product p = products.get(id);
			b.append("<Product>").append(x("Id", p.id)).append(x("Name", p.name)).append(x("Price", p.price))
					.append(x("Image", imageUrl(p, p.colours.get(0)))).append("<Colors>");
			for (Colour c : p.colours)
				b.append("\n\t\t").append(x("Color", c.hex));
			b.append("\n\t</Colors></Product>");
		}
		return ok(b);
	}

	static String favourite(Req r, boolean add) {
		User u = users.get(r.p("SecureKeyId"));
		Product p = products.get(r.i("productId"));
		if (u == null)
			return fail("Please log in again");
		if (p == null)
			return fail("Product not found");
		Set<Integer> set = favourites.computeIfAbsent(u.key, k -> new LinkedHashSet<>());
		if (add)
			return set.add(p.id) ? ok(x("Success", "Product added to your favourites")) : fail("Product is already in your favourites");
		return set.remove(p.id) ? ok(x("Success", "Product removed from your favourites")) : fail("Product is not in your favourites");
	}

	// ---- cart (E18, E19) ----

	/** E18: always a new cart (Status 1 and its id), with the line set when it is valid. */
	static String createCart(Req r) {
		Cart c = new Cart();
		c.id = nextCart++;
		c.key = r.p("SecureKeyId");
		carts.put(c.id, c);
		setLine(c, r.i("ProductId"), r.i("productAttribute"), r.i("productQuantity"));
		return ok(x("CartId", c.id));
	}

	/** E19, in both spellings; an unknown cart id (e.g. from before a reset) is created. */
	static String updateCart(Req r) {
		int id = r.i("cartId");
		Cart c = carts.get(id);
		if (c == null) {
			c = new Cart();
			c.id = id;
			carts.put(id, c);
			nextCart = Math.max(nextCart, id + 1);
		}
		boolean first = r.q.containsKey("ProductId");
		setLine(c, first ? r.i("ProductId") : r.i("productId"), first ? r.i("productAttribute") : r.i("attributeId"),
				first ? r.i("productQuantity") : r.i("quantity"));
		return ok(x("CartId", c.id));
	}

	/** Sets the absolute quantity of a line, capped at the stock; 0 removes it. Invalid lines are skipped. */
	static void setLine(Cart c, int product, int combination, int quantity) {
		Combination k = combinations.get(combination);
		if (k == null || k.product.id != product)
			return;
		quantity = Math.min(quantity, k.stock);
		if (quantity > 0)
			c.lines.put(k.id, quantity);
		else
			c.lines.remove(k.id);
	}

	// ---- contact (E20, E21) ----

	static String contactHeadings() {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<Integer, String[]> c : contacts.entrySet())
			b.append("<Contact>").append(x("ContactId", c.getKey())).append(x("Name", c.getValue()[0]))
					.append(x("Description", c.getValue()[1])).append("</Contact>");
		return ok(b);
	}

	static String contactMessage(Req r) {
		if (!contacts.containsKey(r.i("contactId")))
			return fail("Please choose a contact");
		if (r.p("email").isBlank() || r.p("message").isBlank())
			return fail("Please give your e-mail address and a message");
		Message m = new Message();
		m.key = r.p("SecureKeyId");
		m.contactId = r.i("contactId");
		m.contactName = r.p("contactName");
		m.email = r.p("email");
		m.name = r.p("name");
		m.text = r.p("message");
		messages.add(m);
		return ok(x("Contact", "Sucessfully saved")); // the app compares with this spelling
	}

	// ---- account (E22, E23, register) ----

	static User userByEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	static String login(Req r) {
		User u = userByEmail(r.p("email"));
		if (u == null || !u.password.equals(r.p("password")))
			return fail("Authentication failed");
		return ok("<User>" + x("SecureKey", u.key) + x("FirstName", u.firstName) + x("LastName", u.lastName) + "</User>");
	}

	/** E23: records the request; the password itself stays as it is until the customer follows the link. */
	static String forgotPassword(Req r) {
		User u = userByEmail(r.p("email"));
		if (u == null)
			return fail("No account is registered with this e-mail address");
		passwordResets.add(u.email);
		return ok(x("Email", "A link to reset your password has been sent to " + u.email));
	}

	/** Register: the customer and their first address, from the same fields as E13. */
	static String register(Req r) {
		String email = r.p("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return fail("Invalid e-mail address");
		if (userByEmail(email) != null)
			return fail("An account using this e-mail address has already been registered");
		if (r.p("password").length() < 5)
			return fail("The password must have at least 5 characters");
		if (r.p("firstname").isBlank() || r.p("lastname").isBlank())
			return fail("Please give your first and last name");
		Address a = new Address();
		String error = fillAddress(a, r);
		if (error != null)
			return fail(error);
		User u = new User();
		u.key = md5("mamati:" + email.toLowerCase(Locale.ROOT));
		u.email = email;
		u.password = r.p("password");
		u.firstName = r.p("firstname");
		u.lastName = r.p("lastname");
		u.gender = r.p("gender");
		u.birthday = r.p("birthday");
		users.put(u.key, u);
		a.id = nextAddress++;
		a.key = u.key;
		addresses.put(a.id, a);
		return ok(x("Success", "Your account has been created. You can now log in."));
	}

	// ---- vouchers and reward points (E24-E26) ----

	static boolean foreign(Voucher v, User u) {
		return !v.owner.isEmpty() && (u == null || !u.email.equalsIgnoreCase(v.owner));
	}

	static boolean current(Voucher v) {
		String today = LocalDate.now().toString();
		return !v.used && v.validFrom.compareTo(today) <= 0 && v.validUntil.compareTo(today) >= 0;
	}

	/** E24: unknown (or another customer's) code: Status 0; used or expired: Available 0. */
	static String checkVoucher(Req r) {
		Voucher v = vouchers.get(r.p("VoucherCode").trim().toUpperCase(Locale.ROOT));
		if (v == null || foreign(v, users.get(r.p("secureKeyId"))))
			return fail("Unknown voucher");
		return ok(x("Available", current(v) ? 1 : 0) + x("Value", v.value));
	}

	static String voucherList(Req r) {
		User u = users.get(r.p("SecureKeyId"));
		StringBuilder b = new StringBuilder();
		for (Voucher v : vouchers.values())
			if (u != null && !v.owner.isEmpty() && !foreign(v, u))
				b.append("<Voucher>").append(x("Code", v.code)).append(x("value", v.value)).append(x("Created", v.created))
						.append(x("validFrom", v.validFrom)).append(x("ValidUntil", v.validUntil)).append(x("Status", v.used ? 0 : 1))
						.append("<Details>").append(details(v)).append("</Details></Voucher>");
		return b.length() == 0 ? fail("You don't have vouchers") : ok(b);
	}

	static String details(Voucher v) {
		StringBuilder b = new StringBuilder();
		for (Order o : orders)
			if (v.orders.contains(o.id))
				b.append("\n\t\t<Order>").append(x("OrderId", o.id)).append(x("Price", o.total)).append(x("Points", o.points)).append("</Order>");
		return b.toString();
	}

	static String rewardList(Req r) {
		StringBuilder b = new StringBuilder();
		for (Order o : orders)
			if (o.key.equals(r.p("SecureKeyId")) && o.points > 0)
				b.append("<Reward>").append(x("OrderId", o.id)).append(x("Points", o.points)).append(x("Date", o.date))
						.append(x("PointsStatus", "Awaiting validation")).append("</Reward>");
		return b.length() == 0 ? fail("You don't have reward points") : ok(b);
	}

	// ---- orders (E27) and PayPal (register of a payment, its page, the return P1) ----

	/** E27: the JSON body (or the "json" header) of RequestOrder; the app's money figures are not used. */
	static String order(Req r) {
		String json = r.body.isBlank() && r.jsonHeader != null ? r.jsonHeader : r.body;
		Map<String, String> f = new HashMap<>();
		Order o = new Order();
		Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		while (m.find()) {
			String value = m.group(2).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
			if (m.group(1).equals("Code"))
				o.vouchers.add(value.toUpperCase(Locale.ROOT));
			else
				f.put(m.group(1), value);
		}
		o.key = f.getOrDefault("customer_securekey", "");
		o.cartId = num(f.get("cart_id"));
		o.carrierId = num(f.get("carrier_id"));
		o.deliveryAddressId = num(f.get("delivery_address_id"));
		o.invoiceAddressId = num(f.get("invoice_address_id"));
		o.module = f.getOrDefault("module", "");
		String error = price(o);
		if (error != null)
			return fail(error);
		place(o);
		return ok(x("Order", o.id));
	}

	/**
	 * Totals an order from its cart: Σ quantity × price, the carrier's price for the delivery country
	 * and the weight, less the vouchers (each checked again), not below 0. Returns the error, or null.
	 */
	static String price(Order o) {
		User u = users.get(o.key);
		Cart c = carts.get(o.cartId);
		Address delivery = addresses.get(o.deliveryAddressId), invoice = addresses.get(o.invoiceAddressId);
		if (u == null)
			return "Please log in again";
		if (c == null || !(c.key == null || c.key.isEmpty() || c.key.equals(u.key)))
			return "Unknown cart";
		if (c.lines.isEmpty())
			return "Cart is empty";
		if (delivery == null || invoice == null || !delivery.key.equals(u.key) || !invoice.key.equals(u.key))
			return "Unknown address";
		o.products = o.weight = o.discount = 0;
		for (Map.Entry<Integer, Integer> line : c.lines.entrySet()) {
			Combination k = combinations.get(line.getKey());
			if (k.stock < line.getValue())
				return "Not enough stock of " + k.product.name;
			o.products += line.getValue() * k.product.price;
			o.weight += line.getValue() * k.product.weight;
		}
		Carrier carrier = null;
		for (Carrier k : carriersFor(delivery.country, o.weight))
			if (k.id == o.carrierId)
				carrier = k;
		Method module = payments.stream().filter(p -> p.name.equals(o.module)).findFirst().orElse(null);
		if (carrier == null)
			return "This carrier does not deliver this order";
		if (module == null || !serves(module, invoice.country))
			return "This payment method is not available";
		if ((carrier.id == 68) != (module.id == 102))
			return "Cash on delivery goes with the cash on delivery carrier only";
		for (String code : o.vouchers) {
			Voucher v = vouchers.get(code);
			if (v == null || foreign(v, u) || !current(v))
				return "The voucher " + code + " cannot be used";
			o.discount += v.value;
		}
		o.products = round(o.products);
		o.weight = round(o.weight);
		o.shipping = carrier.priceFor(o.weight);
		o.total = round(Math.max(0, o.products + o.shipping - o.discount));
		o.lines = new LinkedHashMap<>(c.lines);
		return null;
	}

	/** Places a priced order: takes the stock, uses the vouchers, adds reward points, empties the cart. */
	static void place(Order o) {
		o.id = nextOrder++;
		o.date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		o.points = (int) (o.products / spendPerPoint);
		o.lines.forEach((k, quantity) -> combinations.get(k).stock -= quantity);
		for (String code : o.vouchers) {
			vouchers.get(code).used = true;
			vouchers.get(code).usedByOrder = o.id;
		}
		carts.get(o.cartId).lines.clear();
		carts.get(o.cartId).key = o.key;
		orders.add(o);
	}

	/** PaypalRequest: prices the cart and answers with the URL of the stand-in's PayPal page. */
	static String paypalPayment(Req r) {
		Order o = new Order();
		o.key = r.p("customer_securekey");
		o.cartId = r.i("cart_id");
		o.carrierId = r.i("carrier_id");
		o.deliveryAddressId = r.i("delivery_address_id");
		o.invoiceAddressId = r.i("invoice_address_id");
		o.module = "paypal";
		for (String code : r.all("Code"))
			o.vouchers.add(code.toUpperCase(Locale.ROOT));
		String error = price(o);
		if (error != null)
			return fail(error);
		paypalPayments.put(nextToken, o);
		return ok(x("Success", "http://shop.example/paypal/pay.php?token=" + nextToken++));
	}

	/** The PayPal page: the amount and a link to the return URL that the app's WebView intercepts. */
	static String paypalPage(Req r) {
		Order o = paypalPayments.get(r.i("token"));
		if (o == null)
			return html("PayPal", "<p>This payment is unknown or already completed.</p>");
		return html("PayPal", "<p>Pay <b>$" + o.total + "</b> to Mamati.</p><p><a id=\"pay\" href=\"http://store.example/modules/paypal/payment/submit.php?token="
				+ r.i("token") + "\">Pay now</a></p>");
	}

	/** P1: the payment is done; places the order from the cart as ORDERURL does, with the payment's vouchers. */
	static String paypalReturn(Req r) {
		Order pending = paypalPayments.get(r.i("token"));
		if (pending == null || !pending.key.equals(r.p("customer_securekey")))
			return fail("Unknown PayPal payment");
		Order o = new Order();
		o.key = pending.key;
		o.cartId = r.i("cart_id");
		o.carrierId = r.i("carrier_id");
		o.deliveryAddressId = r.i("delivery_address_id");
		o.invoiceAddressId = r.i("invoice_address_id");
		o.module = "paypal";
		o.vouchers = pending.vouchers;
		String error = price(o);
		if (error != null)
			return fail(error);
		paypalPayments.remove(r.i("token"));
		place(o);
		return ok(x("Success", "Your payment has been received. Order #" + o.id));
	}

	// ---- images ----

	/** A colour's picture; "" for one that has none (image id 0), as the shop sends it. */
	static String imageUrl(Product p, Colour c) {
		return c.imageId == 0 ? "" : "http://shop.example/images/products/" + p.id + "/" + c.imageId;
	}

	/** /images/products/{product}/{image}[/home|/thickbox] and /banners/{name}.png; null if unknown. */
	static byte[] image(String path) {
		String[] s = path.split("/");
		if (s[1].equals("banners")) {
			String hex = banners.get(s[2].replace(".png", ""));
			return hex == null ? null : png(720, 228, rgb(hex), false);
		}
		Product p = s.length > 4 ? products.get(num(s[3])) : null;
		for (Colour c : p == null ? List.<Colour>of() : p.colours)
			if (String.valueOf(c.imageId).equals(s[4]))
				return s.length > 5 && s[5].equals("thickbox") ? png(600, 600, rgb(c.hex), true) : png(250, 250, rgb(c.hex), true);
		return null;
	}

	/** A PNG: a plain ground with a disc (products) or a middle band (banners) in the colour. */
	static byte[] png(int w, int h, int rgb, boolean disc) {
		try {
			boolean light = (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255) > 600;
			int ground = disc ? (light ? 0x8C8C8C : 0xF2F2F2) : (rgb & 0xFEFEFE) >> 1 | 0x808080;
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) {
						double dx = x - w / 2.0, dy = y - h / 2.0;
						boolean in = disc ? dx * dx + dy * dy < w * w * 0.14 : y > h / 4 && y < h * 3 / 4;
						int c = in ? rgb : ground;
						z.write(c >> 16);
						z.write(c >> 8);
						z.write(c);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			int4(header, w);
			int4(header, h);
			header.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, RGB
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int4(out, data.length);
		out.write(t);
		out.write(data);
		int4(out, crc.getValue());
	}

	private static void int4(ByteArrayOutputStream out, long v) {
		out.write((int) (v >> 24));
		out.write((int) (v >> 16));
		out.write((int) (v >> 8));
		out.write((int) v);
	}

	// ---- helpers ----

	static String ok(CharSequence body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResponseRoot><Status>1</Status>" + body + "</ResponseRoot>";
	}

	static String fail(String error) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResponseRoot><Status>0</Status>" + x("Error", error) + "</ResponseRoot>";
	}

	static String x(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h2>" + title + " (stand-in)</h2>" + body + "</body></html>";
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	static int rgb(String hex) {
		return Integer.parseInt(hex.substring(1, 7), 16);
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
