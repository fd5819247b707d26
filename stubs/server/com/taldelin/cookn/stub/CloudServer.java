/*
 * Stand-in for the cloud account management, sync and usage services, written from the plug-in's
 * client code (DesktopCloudAccountMgmtClient, DesktopCloudAccountSyncClient,
 * DefaultUsageMetricsService and the deserializers in com.taldelin.cookn.sync.json); the services
 * themselves can't be had. A plain HTTP server on this machine that serves the paths of the
 * Spring context (resources/context/cookn-context.xml) under /v2 and /v3 and keeps everything in
 * memory: accounts, devices, sessions, the synced objects and media of each account. As a proxy it
 * also serves the files a test put for the hosts fixed in the code, over https through a tunnel.
 */
package com.taldelin.cookn.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Answers every call with HTTP 200 and a JSON body whose key the client checks (the client retries
 * other statuses), except where the client reads a 400/409 body (createAccount, updateEmail) and
 * the media bytes. Sign-in is a plain stand-in: the password is checked as the salted hash the
 * client sends, against the one made from the password given at account creation.
 * <p>
 * Sync: what a device up-syncs is stored per account, model type and uuid (last write wins);
 * a session snapshots what the device has not seen yet (everything after a reset, else what other
 * devices wrote since its last closed session) and the down-sync pages through that snapshot with
 * the batch sizes the configuration reports.
 * <p>
 * Membership, credits and purchases answer unpaid and zero; only {@link #setMembership} and
 * {@link #setCredits}, called by a test, change that. Usage and share events, e-mails and avatar
 * uploads are recorded in the lists below.
 */
public class CloudServer {

	/** Model types the down-sync serves, in the order of the work reply. */
	private static final String[] DOWN_TYPES = { "BRAND", "CATEGORY", "CHAPTER", "COOKBOOK", "DELETION", "FOOD",
			"GROUP", "LABEL", "MEDIA", "MENU", "RECIPE", "THEME", "UNIT", "THEME_LIST", "CAPTURED_RECIPE",
			"PINTEREST_BOARD_LIST" };

	/** Batch sizes reported by the configuration and used for paging (the client's defaults). */
	private static final Map<String, Integer> BATCH_SIZES = new LinkedHashMap<>();

	/** Wire values of SyncModelType, as DELETION elements carry them. */
	private static final Map<Integer, String> MODEL_TYPES = new HashMap<>();

	private static final long SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L;

	static {
		BATCH_SIZES.put("BRAND", 200);
		BATCH_SIZES.put("CATEGORY", 500);
		BATCH_SIZES.put("CHAPTER", 200);
		BATCH_SIZES.put("COOKBOOK", 50);
		BATCH_SIZES.put("DELETION", 500);
		BATCH_SIZES.put("FOOD", 300);
		BATCH_SIZES.put("GROUP", 300);
		BATCH_SIZES.put("LABEL", 500);
		BATCH_SIZES.put("MEDIA", 300);
		BATCH_SIZES.put("MENU", 200);
		BATCH_SIZES.put("RECIPE", 200);
		BATCH_SIZES.put("SHOPPING", 50);
		BATCH_SIZES.put("THEME", 500);
		BATCH_SIZES.put("UNIT", 500);
		BATCH_SIZES.put("THEME_LIST", 50);
		BATCH_SIZES.put("PINTEREST_BOARD_LIST", 50);
		// never read by the client, which always uses 200
		BATCH_SIZES.put("CAPTURED_RECIPE", 200);

		String[] names = { "BRAND", "CATEGORY", "CHAPTER", "COOKBOOK", "DELETION", "FOOD", "GROUP", "LABEL", "MEDIA",
				"MENU", "RECIPE", "SHOPPING", "THEME", "UNIT", "CATEGORY_MEBER", "THEME_LIST", "CAPTURED_RECIPE",
				"PINTEREST_BOARD_LIST" };
		int[] values = { 4, 1, 8, 7, 12, 5, 2, 10, 13, 11, 6, 14, 9, 3, 15, 16, 17, 18 };
		for (int i = 0; i < names.length; i++) {
			MODEL_TYPES.put(values[i], names[i]);
		}
	}

	/** Up-sync paths (v2, and THEME_LIST and PINTEREST_BOARD_LIST on v3) by model type. */
	private static final Map<String, String> UP_PATHS = new HashMap<>();

	/** Down-sync paths by model type. */
	private static final Map<String, String> DOWN_PATHS = new HashMap<>();

	static {
		String[][] v2 = { { "brand", "BRAND" }, { "category", "CATEGORY" }, { "chapter", "CHAPTER" },
				{ "cookbook", "COOKBOOK" }, { "food", "FOOD" }, { "group", "GROUP" }, { "label", "LABEL" },
				{ "menu", "MENU" }, { "recipe", "RECIPE" }, { "theme", "THEME" }, { "unit", "UNIT" },
				{ "deletion", "DELETION" }, { "categoryMember", "CATEGORY_MEBER" } };
		for (String[] p : v2) {
			UP_PATHS.put("/v2/" + p[0] + "UpSync", p[1]);
			DOWN_PATHS.put("/v2/" + p[0] + "DownSync", p[1]);
		}
		UP_PATHS.put("/v2/shoppingListUpSync", "SHOPPING");
		DOWN_PATHS.put("/v2/mediaDownSync", "MEDIA");
		UP_PATHS.put("/v3/themeListUpSync", "THEME_LIST");
		DOWN_PATHS.put("/v3/themeListDownSync", "THEME_LIST");
		UP_PATHS.put("/v3/pinterestBoardUpSync", "PINTEREST_BOARD_LIST");
		DOWN_PATHS.put("/v3/pinterestBoardDownSync", "PINTEREST_BOARD_LIST");
		DOWN_PATHS.put("/v3/capturedRecipeDownSync", "CAPTURED_RECIPE");
	}

	/** Daily, current and feature usage, as sent (with "path"). */
	public static final List<JsonObject> usageEvents = Collections.synchronizedList(new ArrayList<>());

	/** Share events (aid, fea, tkc). */
	public static final List<JsonObject> shareEvents = Collections.synchronizedList(new ArrayList<>());

	/** E-mails the services would send: relayed ones as sent, activation and password notices. */
	public static final List<JsonObject> emails = Collections.synchronizedList(new ArrayList<>());

	/** Avatar uploads (aid, ctyp, size, url). */
	public static final List<JsonObject> avatarUploads = Collections.synchronizedList(new ArrayList<>());

	/** Capture fix-ups (url, content). */
	public static final List<JsonObject> captureFixups = Collections.synchronizedList(new ArrayList<>());

	/** Cookbook print orders as sent (with "path"). */
	public static final List<JsonObject> printOrders = Collections.synchronizedList(new ArrayList<>());

	/** Internet search terms as the server recorded them (the client sends none; a test may add some). */
	public static final List<String> searchTerms = Collections.synchronizedList(new ArrayList<>());

	/** Whether the Pinterest API is enabled, a server setting a test may change. */
	private static boolean pinterestEnabled = true;

	private static final Map<String, Account> accounts = new LinkedHashMap<>();
	private static final Map<String, Session> sessions = new HashMap<>();
	private static final Map<String, Image> images = new HashMap<>();
	private static long lastTime;

	/** The key and certificate of the https proxy's server, and their password. */
	private static final File KEY_STORE = new File(System.getProperty("java.io.tmpdir"), "cookn-stand-in.p12");
	private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();

	/** Files a test put, served as they are for any request of their path, whatever the host. */
	private static final Map<String, byte[]> staticFiles = new HashMap<>();

	private static class Account {
		String id;
		String email;
		String salt;
		String passwordHash;
		String firstName;
		String middleName;
		String lastName;
		String phoneNumber;
		String avatarUrl;
		String userName;
		long dateCreated;
		int credits;
		String planType;
		int membershipMonths;
		boolean phoneNumberRequestSeen;
		int emailLastVerifyDate;
		boolean pinterestWizardSeen;
		String pinterestAccessToken;
		final Map<String, Device> devices = new LinkedHashMap<>();
		/** model type → uuid (THEME_LIST: name; PINTEREST_BOARD_LIST: the board line) → stored element */
		final Map<String, Map<String, Stored>> objects = new HashMap<>();
		final Map<String, Media> media = new HashMap<>();
	}

	private static class Device {
		String id;
		String type;
		String description;
		long dateRegistered;
		Long lastSyncTimestamp;
	}

	private static class Session {
		String id;
		Account account;
		Device device;
		long created;
		boolean open = true;
		/** model type → the elements this session down-syncs, fixed at creation */
		final Map<String, List<JsonElement>> pending = new HashMap<>();
	}

	private static class Stored {
		JsonElement json;
		long time;
		String deviceId;
	}

	private static class Media {
		byte[] data;
		String contentType;
	}

	private static class Image {
		byte[] data;
		String contentType;
	}

	/** A request's parameters (query, form or multipart text) and multipart binaries. */
	private static class Request {
		String method;
		String path;
		final Map<String, String> params = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		JsonObject json;
		HttpExchange exchange;

		String get(String name) {
			return params.get(name);
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}
	}

	/** Starts the server on the port given (default 8765). */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = start(port);
		System.out.println("Cloud services stand-in on http://localhost:" + server.getAddress().getPort() + "/");
		System.out.println("Its https proxy for the fixed hosts on localhost:" + startHttpsProxy());
	}

	/**
	 * Starts the server on the loopback address; port 0 takes a free port (read it from
	 * getAddress()).
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", CloudServer::handle);
		server.start();
		return server;
	}

	/** Makes the account of this e-mail a member with the plan given (e.g. PREMIUM_ANNUAL), or none with null. */
	public static synchronized void setMembership(String email, String planType, int consecutiveMonths) {
		Account account = byEmail(email);
		account.planType = planType;
		account.membershipMonths = consecutiveMonths;
	}

	/** Gives the account of this e-mail the cookbook credits given. */
	public static synchronized void setCredits(String email, int credits) {
		byEmail(email).credits = credits;
	}

	/** Enables or disables the Pinterest API for every client. */
	public static synchronized void setPinterestEnabled(boolean enabled) {
		pinterestEnabled = enabled;
	}

	/**
	 * Serves these bytes for every request of this path (e.g. /themes/Sunny.zip), also when the
	 * request comes through this server as a proxy with an absolute URI naming another host.
	 */
	public static synchronized void putFile(String path, byte[] data) {
		staticFiles.put(path, data);
	}

	/**
	 * Starts a proxy for the https requests to the hosts fixed in the code (point https.proxyHost and
	 * https.proxyPort at it) and returns its port: it answers CONNECT and tunnels the connection to an
	 * HTTPS server of this stand-in, which serves what this server serves with a certificate for
	 * those hosts. {@link #trustStandIn} makes a client's JVM trust that certificate.
	 */
	public static int startHttpsProxy() throws Exception {
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(true)));
		https.createContext("/", CloudServer::handle);
		https.start();
		int target = https.getAddress().getPort();
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					daemon(() -> tunnel(client, target));
				}
			} catch (IOException e) {
				// the proxy is closed
			}
		});
		return proxy.getLocalPort();
	}

	/** Makes the https connections of this JVM trust the stand-in's certificate. */
	public static void trustStandIn() throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext(false).getSocketFactory());
	}

	/** The server's key, or the trust in its certificate; keytool makes them once a machine. */
	private static synchronized SSLContext sslContext(boolean server) throws Exception {
		if (!KEY_STORE.isFile()) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", KEY_STORE.getPath(), "-storetype",
					"PKCS12", "-storepass", new String(KEY_STORE_PASSWORD), "-alias", "stand-in", "-keyalg", "RSA",
					"-dname", "CN=localhost", "-validity", "3650",
					"-ext", "SAN=dns:www.vendor.example,dns:vendor.example,dns:www.appupdate.example").inheritIO().start();
			if (process.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			store.load(in, KEY_STORE_PASSWORD);
		}
		SSLContext context = SSLContext.getInstance("TLS");
		if (server) {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, KEY_STORE_PASSWORD);
			context.init(keys.getKeyManagers(), null, null);
		} else {
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			context.init(null, trust.getTrustManagers(), null);
		}
		return context;
	}

	/** Reads the request head; after a CONNECT, copies the bytes both ways to the HTTPS server. */
	private static void tunnel(Socket client, int target) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					client.close();
					return;
				}
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				client.close();
				return;
			}
			Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> copy(in, server));
			copy(server.getInputStream(), client);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void copy(InputStream from, Socket to) {
		try {
			byte[] buffer = new byte[8192];
			for (int n = from.read(buffer); n >= 0; n = from.read(buffer)) {
				to.getOutputStream().write(buffer, 0, n);
			}
			to.shutdownOutput();
		} catch (IOException e) {
			// one side closed
		}
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			Request request = read(exchange);
			byte[] file;
			synchronized (CloudServer.class) {
				file = staticFiles.get(request.path);
			}
			if (file != null) {
				send(exchange, 200, "application/octet-stream", file);
				return;
			}
			if (request.path.startsWith("/media/") || request.path.startsWith("/img/")
					|| request.path.equals("/v2/mediaDownload")) {
				serveBytes(request);
				return;
			}
			JsonObject reply;
			synchronized (CloudServer.class) {
				reply = route(request);
			}
			if (reply == null) {
				send(exchange, 404, "application/json", "{\"key\":\"UNKNOWN\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			int status = 200;
			if (reply.has("status")) {
				status = reply.remove("status").getAsInt();
			}
			send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "application/json", "{\"key\":\"ERROR\",\"messageKey\":\"ERROR\"}".getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static JsonObject route(Request r) {
		String p = r.path;
		if (UP_PATHS.containsKey(p)) {
			return upSync(r, UP_PATHS.get(p), p.startsWith("/v3/"));
		}
		if (DOWN_PATHS.containsKey(p)) {
			return p.startsWith("/v3/") ? downSyncV3(r, DOWN_PATHS.get(p)) : downSyncV2(r, DOWN_PATHS.get(p));
		}
		switch (p) {
		// account management
		case "/v3/createAccount": return createAccount(r);
		case "/v2/updateAccount": return updateAccount(r);
		case "/v2/isAccountComplete": return isAccountComplete(r);
		case "/v2/login": return login(r);
		case "/v2/requestInfo": return requestInfo(r);
		case "/v2/requestVersions": return configuration(null, null);
		case "/v2/requestConfigInfo": return requestConfigInfo(r);
		case "/v2/createSession": return createSession(r);
		case "/v2/touchSession": return touchSession(r);
		case "/v2/closeSession": return closeSession(r, true);
		case "/v2/abortSession": return closeSession(r, false);
		case "/v2/resendActivationEmail": return notice(r, "activation", "ACTIVATION_NOTICE_RESENT", "ERROR_RESENDING_ACTIVATION_NOTICE");
		case "/v2/sendChangePwordEmail": return notice(r, "changePassword", "CHANGE_PASSWORD_EMAIL_SENT", "CHANGE_PASSWORD_EMAIL_SEND_ERROR");
		case "/v2/isActive": return isActive(r);
		case "/v2/accountName": return accountName(r);
		case "/v2/registerDevice": return registerDevice(r);
		case "/v2/resetLastSyncTimestamp": return resetLastSyncTimestamp(r);
		case "/v2/cookbookCredit": return cookbookCredit(r);
		case "/v2/redeemCookbookCredit":
		case "/v2/redeemThemeCredit": return redeemCredit(r);
		case "/v2/updateEmail": return updateEmail(r);
		case "/v2/memberCookbookPurchase": return key("ERROR", "No purchase can be made through the stand-in.");
		case "/v2/deviceExists": return deviceExists(r);
		case "/v3/emailLastVerifyDate": return emailLastVerifyDate(r);
		case "/v3/phoneRequestSeen": return phoneRequestSeen(r);
		// sync
		case "/v3/calculateDownSyncWork": return downSyncWork(r);
		case "/v2/mediaUpload": return mediaUpload(r);
		case "/v3/imageUpload": return imageUpload(r, false);
		case "/v2/captureFixup": return captureFixup(r);
		// usage
		case "/v2/shareEventCreation": return shareEvent(r);
		case "/v2/membershipStatus":
		case "/v3/membershipStatus": return membershipStatus(r);
		case "/v3/usage":
		case "/v3/currentUsage":
		case "/v3/usageFeature": return record(usageEvents, r);
		case "/v3/email":
		case "/v3/shoppingListEmail": return record(emails, r);
		case "/v3/consecutiveMembership": return consecutiveMembership(r);
		case "/v3/checkUserName": return checkUserName(r);
		case "/v3/updateUserName": return updateUserName(r);
		case "/v3/avatarUpload": return imageUpload(r, true);
		// social
		case "/v3/searchTerms": return searchTerms(r);
		case "/v3/pinterestEnabled": return pinterestEnabled();
		case "/v3/pinterestWizardSeen": return pinterestWizardSeen(r);
		case "/v3/pinterestAccessToken": return pinterestAccessToken(r);
		case "/v3/appSessionId": return appSessionId(r);
		case "/v3/printOrder": return record(printOrders, r);
		case "/v3/oneFlowPrintOrder": return oneFlowPrintOrder(r);
		default: return null;
		}
	}

	// --- account management ---

	private static JsonObject createAccount(Request r) {
		String email = email(r);
		String password = fromHex(r.get("tkn"));
		if (email == null || !email.contains("@")) {
			return status(key("EMAIL_ADDRESS_INVALD", "The e-mail address is not valid."), 400);
		}
		if (password == null || password.isEmpty()) {
			return status(key("BAD_REQUEST", "A password is required."), 400);
		}
		if (byEmail(email) != null) {
			return status(key("ACCOUNT_ALREADY_EXISTS", "An account already exists for " + email + "."), 409);
		}
		Account a = new Account();
		a.id = UUID.randomUUID().toString();
		a.email = email;
		a.salt = UUID.randomUUID().toString().replace("-", "");
		a.passwordHash = DigestUtils.sha1Hex(a.salt + password);
		a.firstName = r.get("fnm");
		a.middleName = r.get("mnm");
		a.lastName = r.get("lnm");
		a.phoneNumber = r.get("phn");
		a.dateCreated = now();
		accounts.put(a.id, a);
		JsonObject reply = key("ACCOUNT_CREATED_SUCCESSFULLY");
		reply.addProperty("id", a.id);
		reply.addProperty("salt", a.salt);
		reply.addProperty("emailAddress", a.email);
		return reply;
	}

	private static JsonObject updateAccount(Request r) {
		Account a = byEmail(email(r));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_EMAIL");
		}
		if (!passwordMatches(a, fromHex(r.get("tkn")))) {
			return key("AUTHENTICATION_TOKEN_MISMATCH");
		}
		a.firstName = r.get("fnm");
		a.middleName = r.get("mnm");
		a.lastName = r.get("lnm");
		a.phoneNumber = r.get("phn");
		if (r.params.containsKey("avu")) {
			a.avatarUrl = r.get("avu");
		}
		return key("ACCOUNT_UPDATED_SUCCESSFULLY");
	}

	private static JsonObject isAccountComplete(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		boolean complete = notEmpty(a.firstName) && notEmpty(a.lastName);
		return key(complete ? "ACCOUNT_DATA_COMPLETE" : "ACCOUNT_DATA_INCOMPLETE");
	}

	private static JsonObject login(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		if (!a.passwordHash.equals(r.get("shp"))) {
			return key("AUTHENTICATION_TOKEN_MISMATCH");
		}
		JsonObject reply = key("LOGIN_SUCCESSFUL");
		reply.addProperty("id", a.id);
		reply.addProperty("emailAddress", a.email);
		return reply;
	}

	private static JsonObject requestInfo(Request r) {
		Account a = byEmail(email(r));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_EMAIL");
		}
		if (!passwordMatches(a, fromHex(r.get("tkn")))) {
			return key("AUTHENTICATION_TOKEN_MISMATCH");
		}
		JsonObject reply = key("ACCOUNT_VALUE_PROVIDED");
		reply.addProperty("id", a.id);
		reply.addProperty("salt", a.salt);
		reply.addProperty("emailAddress", a.email);
		reply.addProperty("phoneNumber", a.phoneNumber);
		return reply;
	}

	private static JsonObject requestConfigInfo(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		return configuration(a, a.devices.get(r.get("did")));
	}

	/** The versions (without account) or the account's configuration, with every batch size. */
	private static JsonObject configuration(Account a, Device d) {
		JsonObject reply = key("ACCOUNT_VALUE_PROVIDED");
		reply.addProperty("cooknCloudVersion", 3);
		reply.addProperty("requiredAndroidVersion", "1.0");
		reply.addProperty("requiredDesktopVersion", "1.0.0");
		reply.addProperty("requiredDesktopV10Version", "1.0.0");
		reply.addProperty("requiredDesktopV11Version", "1.0.0");
		reply.addProperty("requiredIosVersion", "1.0");
		if (a != null) {
			reply.addProperty("accountId", a.id);
			reply.addProperty("accountDateCreated", a.dateCreated);
			reply.addProperty("accountDateActivated", a.dateCreated);
			reply.addProperty("accountDateInitialized", a.dateCreated);
		}
		if (d != null) {
			reply.addProperty("deviceId", d.id);
			reply.addProperty("deviceDateRegistered", d.dateRegistered);
			if (d.lastSyncTimestamp != null) {
				reply.addProperty("deviceLastSyncTimestamp", d.lastSyncTimestamp);
			}
		}
		reply.addProperty("brandBatchSize", BATCH_SIZES.get("BRAND"));
		reply.addProperty("categoryBatchSize", BATCH_SIZES.get("CATEGORY"));
		reply.addProperty("chapterBatchSize", BATCH_SIZES.get("CHAPTER"));
		reply.addProperty("cookbookBatchSize", BATCH_SIZES.get("COOKBOOK"));
		reply.addProperty("deletionBatchSize", BATCH_SIZES.get("DELETION"));
		reply.addProperty("foodBatchSize", BATCH_SIZES.get("FOOD"));
		reply.addProperty("groupBatchSize", BATCH_SIZES.get("GROUP"));
		reply.addProperty("labelBatchSize", BATCH_SIZES.get("LABEL"));
		reply.addProperty("mediaBatchSize", BATCH_SIZES.get("MEDIA"));
		reply.addProperty("menuBatchSize", BATCH_SIZES.get("MENU"));
		reply.addProperty("recipeBatchSize", BATCH_SIZES.get("RECIPE"));
		reply.addProperty("shoppingBatchSize", BATCH_SIZES.get("SHOPPING"));
		reply.addProperty("themeBatchSize", BATCH_SIZES.get("THEME"));
		reply.addProperty("unitBatchSize", BATCH_SIZES.get("UNIT"));
		reply.addProperty("themeListBatchSize", BATCH_SIZES.get("THEME_LIST"));
		reply.addProperty("capturedRecipeBatchSize", BATCH_SIZES.get("CAPTURED_RECIPE"));
		reply.addProperty("pinterestBoardListBatchSize", BATCH_SIZES.get("PINTEREST_BOARD_LIST"));
		return reply;
	}

	private static JsonObject registerDevice(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		if (!a.passwordHash.equals(r.get("shp"))) {
			return key("AUTHENTICATION_TOKEN_MISMATCH");
		}
		String did = r.get("did");
		if (!notEmpty(did)) {
			return key("BAD_REQUEST", "A device id is required.");
		}
		Device d = a.devices.get(did);
		if (d == null) {
			d = new Device();
			d.id = did;
			d.dateRegistered = now();
			a.devices.put(did, d);
		}
		d.type = r.get("dtyp");
		d.description = r.get("ddsc");
		JsonObject reply = key("DEVICE_REGISTERED_SUCCESSFULLY");
		reply.addProperty("id", d.id);
		return reply;
	}

	private static JsonObject deviceExists(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		JsonObject reply = key("OK");
		JsonObject result = new JsonObject();
		Device d = a.devices.get(r.get("did"));
		if (d != null) {
			result.addProperty("accountId", a.id);
			result.addProperty("deviceId", d.id);
			result.addProperty("deviceType", d.type);
			result.addProperty("deviceDescription", d.description);
			result.addProperty("dateRegistered", d.dateRegistered);
			if (d.lastSyncTimestamp != null) {
				result.addProperty("lastSyncTimestamp", d.lastSyncTimestamp);
			}
		}
		reply.add("result", result);
		return reply;
	}

	private static JsonObject createSession(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		if (!a.passwordHash.equals(r.get("shp"))) {
			return key("AUTHENTICATION_TOKEN_MISMATCH");
		}
		Device d = a.devices.get(r.get("did"));
		if (d == null) {
			return key("UNKNOWN_SESSION_CREATION_ERROR", "The device is not registered with the account.");
		}
		// a session the device left open counts as done: a successful initial down-sync clears its
		// session locally without closing it on the server (DefaultSyncService.updateLastSyncTimestamp)
		for (Session open : sessions.values()) {
			if (open.open && open.device == d) {
				d.lastSyncTimestamp = open.created;
				open.open = false;
			}
		}
		if ("true".equalsIgnoreCase(r.get("rlst"))) {
			d.lastSyncTimestamp = null;
		}
		Session s = new Session();
		s.id = UUID.randomUUID().toString();
		s.account = a;
		s.device = d;
		s.created = now();
		// what the device has not seen: everything after a reset, else what others wrote since
		for (String type : DOWN_TYPES) {
			List<JsonElement> list = new ArrayList<>();
			Map<String, Stored> stored = a.objects.get(type);
			if (stored != null) {
				for (Stored o : stored.values()) {
					if (d.lastSyncTimestamp == null
							|| (o.time > d.lastSyncTimestamp && !d.id.equals(o.deviceId))) {
						list.add(o.json);
					}
				}
			}
			s.pending.put(type, list);
		}
		sessions.put(s.id, s);
		JsonObject reply = key("SESSION_CREATED");
		reply.addProperty("id", s.id);
		reply.addProperty("timeoutMilliseconds", SESSION_TIMEOUT_MILLIS);
		return reply;
	}

	private static JsonObject touchSession(Request r) {
		Session s = sessions.get(r.get("sid"));
		if (s == null || !s.account.id.equals(r.get("aid"))) {
			return key("UNKNOWN", "Unknown session.");
		}
		if (!s.open) {
			return key("UNABLE_TO_TOUCH_INACTIVE_SESSION");
		}
		return key("SESSION_UPDATED");
	}

	/** Close (the device has seen everything up to the session's start) or abort; both may repeat. */
	private static JsonObject closeSession(Request r, boolean close) {
		Session s = sessions.get(r.get("sid"));
		if (s == null || !s.account.id.equals(r.get("aid"))) {
			return key("UNKNOWN", "Unknown session.");
		}
		if (!s.account.passwordHash.equals(r.get("shp"))) {
			return key("AUTHENTICATION_TOKEN_MISMATCH");
		}
		if (s.open && close) {
			s.device.lastSyncTimestamp = s.created;
		}
		s.open = false;
		return key("SESSION_CLOSED");
	}

	private static JsonObject resetLastSyncTimestamp(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		if (!a.passwordHash.equals(r.get("shp"))) {
			return key("AUTHENTICATION_TOKEN_MISMATCH");
		}
		Device d = a.devices.get(r.get("did"));
		if (d != null) {
			d.lastSyncTimestamp = null;
		}
		return key("RESET_LAST_SYNC_TIMESTAMP_SUCCESSFULLY");
	}

	private static JsonObject notice(Request r, String kind, String sent, String error) {
		Account a = byEmail(email(r));
		if (a == null) {
			return key(error, "No account for this e-mail address.");
		}
		JsonObject mail = new JsonObject();
		mail.addProperty("kind", kind);
		mail.addProperty("to", a.email);
		emails.add(mail);
		return key(sent);
	}

	private static JsonObject isActive(Request r) {
		Account a = byEmail(email(r));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_EMAIL");
		}
		// accounts are active from creation: the stand-in sends no activation link
		JsonObject reply = key("ACCOUNT_VALUE_PROVIDED");
		reply.addProperty("active", "true");
		return reply;
	}

	private static JsonObject accountName(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		JsonObject reply = key("ACCOUNT_VALUE_PROVIDED");
		reply.addProperty("firstName", a.firstName);
		reply.addProperty("middleName", a.middleName);
		reply.addProperty("lastName", a.lastName);
		reply.addProperty("userName", a.userName);
		return reply;
	}

	private static JsonObject cookbookCredit(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		JsonObject reply = key("OK");
		JsonObject result = new JsonObject();
		result.addProperty("creditCount", a.credits);
		reply.add("result", result);
		return reply;
	}

	private static JsonObject redeemCredit(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		if (a.credits <= 0) {
			return key("ERROR", "No credit left.");
		}
		a.credits--;
		return key("OK");
	}

	private static JsonObject updateEmail(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return status(key("ACCOUNT_NOT_FOUND"), 400);
		}
		if (!a.passwordHash.equals(r.get("shp"))) {
			return key("AUTHENTICATION_TOKEN_MISMATCH");
		}
		String email = email(r);
		if (email == null || !email.contains("@")) {
			return status(key("BAD_REQUEST"), 400);
		}
		Account other = byEmail(email);
		if (other != null && other != a) {
			return status(key("EMAIL_IN_USE"), 409);
		}
		a.email = email;
		return key("OK");
	}

	private static JsonObject emailLastVerifyDate(Request r) {
		Account a = accounts.get(r.json != null ? string(r.json, "aid") : r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		JsonObject reply = key("OK");
		if ("POST".equals(r.method)) {
			// days since the epoch
			a.emailLastVerifyDate = (int) (System.currentTimeMillis() / (24L * 60 * 60 * 1000));
		} else {
			reply.addProperty("result", a.emailLastVerifyDate);
		}
		return reply;
	}

	private static JsonObject phoneRequestSeen(Request r) {
		Account a = accounts.get(r.json != null ? string(r.json, "accountId") : r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		JsonObject reply = key("OK");
		if ("POST".equals(r.method)) {
			a.phoneNumberRequestSeen = r.json.has("phoneNumberRequestSeen") && r.json.get("phoneNumberRequestSeen").getAsBoolean();
		} else {
			JsonObject result = new JsonObject();
			result.addProperty("phoneNumberRequestSeen", a.phoneNumberRequestSeen);
			reply.add("result", result);
		}
		return reply;
	}

	// --- sync ---

	/** The session of a v2 down-sync (headers) or v3 call (the d parameter), or null. */
	private static Session session(String aid, String sid) {
		Session s = sessions.get(sid);
		return s != null && s.account.id.equals(aid) ? s : null;
	}

	private static JsonObject downSyncWork(Request r) {
		JsonObject d = decodeD(r);
		Session s = session(string(d, "aid"), string(d, "sid"));
		if (s == null) {
			return key("ACCOUNT_AUTH_FAILURE", "Unknown session.");
		}
		JsonObject work = new JsonObject();
		for (String type : DOWN_TYPES) {
			work.addProperty(type, s.pending.get(type).size());
		}
		JsonObject result = new JsonObject();
		result.add("work", work);
		JsonObject reply = key("OK");
		reply.add("result", result);
		return reply;
	}

	private static JsonArray batch(Session s, String type, int batchNumber) {
		List<JsonElement> list = s.pending.get(type);
		JsonArray content = new JsonArray();
		if (list == null) {
			return content;
		}
		int size = BATCH_SIZES.get(type);
		int from = (batchNumber - 1) * size;
		for (int i = Math.max(0, from); i < Math.min(list.size(), from + size); i++) {
			content.add(list.get(i));
		}
		return content;
	}

	private static JsonObject downSyncV2(Request r, String type) {
		String aid = r.header("aid");
		Account a = accounts.get(aid);
		if (a == null || !a.passwordHash.equals(r.header("shp"))) {
			return key("ACCOUNT_AUTH_FAILURE");
		}
		Session s = session(aid, r.header("sid"));
		if (s == null) {
			return key("ERROR", "Unknown session.");
		}
		JsonArray content = batch(s, type, Integer.parseInt(r.header("bnr").trim()));
		JsonObject reply = key("SUCCESS");
		reply.addProperty("itemCount", content.size());
		reply.add("content", content);
		return reply;
	}

	private static JsonObject downSyncV3(Request r, String type) {
		JsonObject d = decodeD(r);
		Session s = session(string(d, "aid"), string(d, "sid"));
		if (s == null) {
			return key("ACCOUNT_AUTH_FAILURE", "Unknown session.");
		}
		JsonArray content = batch(s, type, d.get("bnr").getAsInt());
		JsonObject result = new JsonObject();
		result.addProperty("itemCount", content.size());
		result.add("content", content);
		JsonObject reply = key("OK");
		reply.add("result", result);
		return reply;
	}

	/**
	 * v2: multipart aid, did, sid, shp and cnt (a JSON array); v3 (THEME_LIST, PINTEREST_BOARD_LIST):
	 * a JSON body with aid, did, sid and content, which replaces the account's list.
	 */
	private static JsonObject upSync(Request r, String type, boolean v3) {
		String aid = v3 ? string(r.json, "aid") : r.get("aid");
		String did = v3 ? string(r.json, "did") : r.get("did");
		Account a = accounts.get(aid);
		if (a == null || (!v3 && !a.passwordHash.equals(r.get("shp")))) {
			return key("ACCOUNT_AUTH_FAILURE");
		}
		if (!a.devices.containsKey(did)) {
			return key("INVALID_DEVICE_ID");
		}
		JsonArray content = v3 ? r.json.getAsJsonArray("content") : JsonParser.parseString(r.get("cnt")).getAsJsonArray();
		long time = now();
		if (v3) {
			Map<String, Stored> list = objects(a, type);
			list.clear();
			for (JsonElement e : content) {
				list.put(e.isJsonObject() ? string(e.getAsJsonObject(), "name") : e.getAsString(), stored(e, time, did));
			}
			JsonObject result = new JsonObject();
			// one list event, whatever the number of themes or boards
			result.addProperty("itemCount", 1);
			JsonObject reply = key("OK");
			reply.add("result", result);
			return reply;
		}
		for (JsonElement e : content) {
			JsonObject o = e.getAsJsonObject();
			String uuid = uuid(o);
			if ("DELETION".equals(type)) {
				String deleted = MODEL_TYPES.get(o.get("syncModelType").getAsInt());
				if (deleted != null && a.objects.containsKey(deleted)) {
					a.objects.get(deleted).remove(uuid);
				}
				if ("MEDIA".equals(deleted)) {
					a.media.remove(uuid);
				}
			}
			objects(a, type).put(uuid, stored(o, time, did));
		}
		JsonObject reply = key("SUCCESS");
		reply.addProperty("itemCount", content.size());
		return reply;
	}

	private static JsonObject mediaUpload(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null || !a.passwordHash.equals(r.get("shp"))) {
			return key("ACCOUNT_AUTH_FAILURE");
		}
		String did = r.get("did");
		byte[] data = r.files.get("cnt");
		if (data == null || data.length == 0) {
			JsonObject reply = key("SYNC_UPLOAD_ERROR", "No media content.");
			reply.addProperty("itemCount", 0);
			return reply;
		}
		String uuid = r.get("meuuid");
		Media m = new Media();
		m.data = data;
		m.contentType = r.get("mectyp");
		a.media.put(uuid, m);
		JsonObject unit = new JsonObject();
		unit.addProperty("uuid", uuid);
		unit.addProperty("modelUuid", r.get("mouuid"));
		unit.addProperty("modelContentType", Integer.parseInt(r.get("moctyp")));
		unit.addProperty("mediaType", r.get("metyp"));
		unit.addProperty("mediaContentType", m.contentType);
		unit.addProperty("deviceId", did);
		// empty: the client fetches the bytes from mediaDownload with the account id
		unit.addProperty("servingUrl", "");
		objects(a, "MEDIA").put(uuid, stored(unit, now(), did));
		JsonObject reply = key("SUCCESS");
		reply.addProperty("itemCount", 1);
		return reply;
	}

	/** imageUpload and avatarUpload: multipart aid, ctyp, cnt; the result is the image's URL here. */
	private static JsonObject imageUpload(Request r, boolean avatar) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		Image image = new Image();
		image.data = r.files.get("cnt");
		image.contentType = r.get("ctyp");
		if (image.data == null) {
			return key("BAD_REQUEST", "No image content.");
		}
		String id = UUID.randomUUID().toString();
		images.put(id, image);
		String url = "http://" + r.header("Host") + "/img/" + id;
		if (avatar) {
			JsonObject upload = new JsonObject();
			upload.addProperty("aid", a.id);
			upload.addProperty("ctyp", image.contentType);
			upload.addProperty("size", image.data.length);
			upload.addProperty("url", url);
			avatarUploads.add(upload);
		}
		JsonObject reply = key("OK");
		reply.addProperty("result", url);
		return reply;
	}

	private static JsonObject captureFixup(Request r) {
		JsonObject fixup = new JsonObject();
		fixup.addProperty("url", r.get("url"));
		fixup.addProperty("content", r.get("content"));
		captureFixups.add(fixup);
		return key("OK");
	}

	/** mediaDownload (aid, meuuid) and the image URLs: the bytes as stored; 404 with no body if unknown. */
	private static void serveBytes(Request r) throws IOException {
		byte[] data = null;
		String contentType = "application/octet-stream";
		synchronized (CloudServer.class) {
			if (r.path.startsWith("/img/")) {
				Image image = images.get(r.path.substring("/img/".length()));
				if (image != null) {
					data = image.data;
					contentType = image.contentType;
				}
			} else {
				Account a = accounts.get(r.get("aid"));
				String uuid = r.path.startsWith("/media/") ? r.path.substring("/media/".length()) : r.get("meuuid");
				Media m = a == null ? null : a.media.get(uuid);
				if (m != null) {
					data = m.data;
					contentType = m.contentType;
				}
			}
		}
		if (data == null) {
			send(r.exchange, 404, "application/octet-stream", new byte[0]);
		} else {
			send(r.exchange, 200, contentType == null ? "application/octet-stream" : contentType, data);
		}
	}

	// --- usage ---

	private static JsonObject shareEvent(Request r) {
		JsonObject event = new JsonObject();
		event.addProperty("aid", r.get("aid"));
		event.addProperty("fea", r.get("fea"));
		event.addProperty("tkc", r.get("tkc"));
		shareEvents.add(event);
		return key("OK");
	}

	/** Every flag false unless a test made the account a member. */
	private static JsonObject membershipStatus(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		String plan = a.planType;
		boolean member = plan != null;
		JsonObject result = new JsonObject();
		result.addProperty("accountId", a.id);
		result.addProperty("activeMembershipPlan", member);
		result.addProperty("cooknClubMember", member);
		result.addProperty("trial", false);
		result.addProperty("premiumTrial", false);
		result.addProperty("premiumMembership", member && plan.startsWith("PREMIUM"));
		result.addProperty("standardMembership", member && plan.startsWith("STANDARD"));
		result.addProperty("basicMembership", member && plan.startsWith("BASIC"));
		result.addProperty("formerSubscriber", false);
		if (member) {
			result.addProperty("planType", plan);
			result.addProperty("planDurationMonths", plan.endsWith("ANNUAL") ? 12 : 1);
		}
		JsonObject reply = key("OK");
		reply.add("result", result);
		return reply;
	}

	private static JsonObject consecutiveMembership(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		JsonObject reply = key("OK");
		reply.addProperty("result", a.planType == null ? 0 : a.membershipMonths);
		return reply;
	}

	private static JsonObject checkUserName(Request r) {
		JsonObject reply = key("OK");
		reply.addProperty("result", byUserName(r.get("unm")) == null);
		return reply;
	}

	private static JsonObject updateUserName(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		String userName = r.get("unm");
		Account other = byUserName(userName);
		if (!notEmpty(userName) || (other != null && other != a)) {
			return key("ERROR", "The user name is not available.");
		}
		a.userName = userName;
		return key("OK");
	}

	/** Records the JSON body (or the parameters) with the path it came to. */
	private static JsonObject record(List<JsonObject> list, Request r) {
		JsonObject event = new JsonObject();
		event.addProperty("path", r.path);
		if (r.json != null) {
			for (Map.Entry<String, JsonElement> e : r.json.entrySet()) {
				event.add(e.getKey(), e.getValue());
			}
		} else {
			for (Map.Entry<String, String> e : r.params.entrySet()) {
				event.addProperty(e.getKey(), e.getValue());
			}
		}
		list.add(event);
		return key("OK");
	}

	// --- social ---

	/** The recorded terms by count, most used first, as many as asked plus those tied with the last. */
	private static JsonObject searchTerms(Request r) {
		int top = Integer.parseInt(r.get("top"));
		Map<String, Integer> counts = new HashMap<>();
		synchronized (searchTerms) {
			for (String term : searchTerms) {
				counts.merge(term, 1, Integer::sum);
			}
		}
		List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
		sorted.sort((x, y) -> x.getValue().equals(y.getValue()) ? x.getKey().compareTo(y.getKey()) : y.getValue() - x.getValue());
		JsonObject result = new JsonObject();
		for (int i = 0; i < sorted.size(); i++) {
			if (i >= top && (i == 0 || sorted.get(i).getValue() < sorted.get(i - 1).getValue())) {
				break;
			}
			result.addProperty(sorted.get(i).getKey(), sorted.get(i).getValue());
		}
		JsonObject reply = key("OK");
		reply.add("result", result);
		return reply;
	}

	private static JsonObject pinterestEnabled() {
		JsonObject result = new JsonObject();
		result.addProperty("enabled", pinterestEnabled);
		JsonObject reply = key("OK");
		reply.add("result", result);
		return reply;
	}

	/** GET answers the account's flag, POST (pinterestWizardSeen) sets it. */
	private static JsonObject pinterestWizardSeen(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		JsonObject reply = key("OK");
		if ("POST".equals(r.method)) {
			a.pinterestWizardSeen = Boolean.parseBoolean(r.get("pinterestWizardSeen"));
		} else {
			JsonObject result = new JsonObject();
			result.addProperty("pinterestWizardSeen", a.pinterestWizardSeen);
			reply.add("result", result);
		}
		return reply;
	}

	/** GET answers the account's token (none: no result), POST (pinterestAccessToken) keeps it. */
	private static JsonObject pinterestAccessToken(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		JsonObject reply = key("OK");
		if ("POST".equals(r.method)) {
			a.pinterestAccessToken = r.get("pinterestAccessToken");
		} else if (a.pinterestAccessToken != null) {
			JsonObject result = new JsonObject();
			result.addProperty("pinterestAccessToken", a.pinterestAccessToken);
			reply.add("result", result);
		}
		return reply;
	}

	/** The account's latest open session, else a new one made as createSession makes it (aid, did, shp). */
	private static JsonObject appSessionId(Request r) {
		Account a = accounts.get(r.get("aid"));
		if (a == null) {
			return key("ACCOUNT_NOT_FOUND_FOR_ID");
		}
		if (!a.passwordHash.equals(r.get("shp"))) {
			return key("AUTHENTICATION_TOKEN_MISMATCH");
		}
		Session current = null;
		for (Session s : sessions.values()) {
			if (s.open && s.account == a && (current == null || s.created > current.created)) {
				current = s;
			}
		}
		String sid;
		if (current != null) {
			sid = current.id;
		} else {
			JsonObject created = createSession(r);
			if (!created.has("id")) {
				return created;
			}
			sid = created.get("id").getAsString();
		}
		JsonObject result = new JsonObject();
		result.addProperty("sessionId", sid);
		JsonObject reply = key("OK");
		reply.add("result", result);
		return reply;
	}

	/** Records the order with a new reference, which the reply carries as its id. */
	private static JsonObject oneFlowPrintOrder(Request r) {
		JsonObject reply = record(printOrders, r);
		String reference = "OF-" + UUID.randomUUID();
		printOrders.get(printOrders.size() - 1).addProperty("reference", reference);
		reply.addProperty("id", reference);
		return reply;
	}

	// --- helpers ---

	private static long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	private static Account byEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	private static Account byUserName(String userName) {
		for (Account a : accounts.values()) {
			if (a.userName != null && a.userName.equalsIgnoreCase(userName)) {
				return a;
			}
		}
		return null;
	}

	private static boolean passwordMatches(Account a, String password) {
		return password != null && a.passwordHash.equals(DigestUtils.sha1Hex(a.salt + password));
	}

	private static Map<String, Stored> objects(Account a, String type) {
		return a.objects.computeIfAbsent(type, t -> new LinkedHashMap<>());
	}

	private static Stored stored(JsonElement json, long time, String deviceId) {
		Stored s = new Stored();
		s.json = json;
		s.time = time;
		s.deviceId = deviceId;
		return s;
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	/** An up-synced element's uuid: its own, or that of the one object it wraps (a recipe's "recipe"). */
	private static String uuid(JsonObject o) {
		if (!o.has("uuid") && o.size() == 1 && o.entrySet().iterator().next().getValue().isJsonObject()) {
			return uuid(o.entrySet().iterator().next().getValue().getAsJsonObject());
		}
		return string(o, "uuid");
	}

	private static String string(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** The e-mail parameter; some calls send it already URL-encoded, so decode once more if needed. */
	private static String email(Request r) {
		String email = r.get("eml");
		if (email != null && email.contains("%40")) {
			email = URLDecoder.decode(email, StandardCharsets.UTF_8);
		}
		return email;
	}

	/** The password as the client sends it: hex of its UTF-8 bytes. */
	private static String fromHex(String hex) {
		if (hex == null) {
			return null;
		}
		try {
			return new String(Hex.decodeHex(hex.toCharArray()), StandardCharsets.UTF_8);
		} catch (DecoderException e) {
			return null;
		}
	}

	/** The base64 JSON of the d parameter ('+' may arrive as a space). */
	private static JsonObject decodeD(Request r) {
		String d = r.get("d").replace(' ', '+');
		return JsonParser.parseString(new String(Base64.getDecoder().decode(d), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static JsonObject key(String key) {
		JsonObject reply = new JsonObject();
		reply.addProperty("key", key);
		reply.addProperty("messageKey", key);
		return reply;
	}

	private static JsonObject key(String key, String message) {
		JsonObject reply = key(key);
		reply.addProperty("message", message);
		return reply;
	}

	private static JsonObject status(JsonObject reply, int status) {
		reply.addProperty("status", status);
		return reply;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Reads the query, then a form, multipart or JSON body. */
	private static Request read(HttpExchange exchange) throws IOException {
		Request r = new Request();
		r.exchange = exchange;
		r.method = exchange.getRequestMethod();
		r.path = exchange.getRequestURI().getPath();
		parseForm(exchange.getRequestURI().getRawQuery(), r.params);
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length == 0 || type == null) {
			return r;
		}
		String lower = type.toLowerCase();
		if (lower.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8), r.params);
		} else if (lower.startsWith("multipart/form-data")) {
			parseMultipart(body, type, r);
		} else if (lower.startsWith("application/json")) {
			r.json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		return r;
	}

	private static void parseForm(String raw, Map<String, String> params) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.put(name, value);
		}
	}

	/** Text parts go to the parameters; parts of type application/octet-stream to the files. */
	private static void parseMultipart(byte[] body, String contentType, Request r) {
		String boundary = null;
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.startsWith("boundary=")) {
				boundary = part.substring("boundary=".length()).replace("\"", "");
			}
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			byte[] content = new byte[next - headersEnd - 4];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			String name = null;
			boolean binary = false;
			for (String line : headers.split("\r\n")) {
				String lowerLine = line.toLowerCase();
				if (lowerLine.startsWith("content-disposition:")) {
					int i = line.indexOf("name=\"");
					if (i >= 0) {
						name = line.substring(i + 6, line.indexOf('"', i + 6));
					}
				} else if (lowerLine.startsWith("content-type:") && lowerLine.contains("application/octet-stream")) {
					binary = true;
				}
			}
			if (name != null) {
				if (binary) {
					r.files.put(name, content);
				} else {
					r.params.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next + 2;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		if (from < 0) {
			return -1;
		}
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
