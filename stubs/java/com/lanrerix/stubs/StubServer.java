/*
 * StubServer: a stand-in for the Lanrerix account server. It does the server contract's
 * real work on accounts kept in memory: passwords checked and changed, numbers bound with a generated
 * validation code, balances queried, call-back requests and recommendations recorded, an update offered
 * to older clients and the update file served. It rings no phones: a call-back request is only
 * recorded. Recharge orders are billing: they stay unpaid until a test settles them with settleOrder.
 * Every reply is computed from the state; nothing is canned.
 */
package com.lanrerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {
	public static final int DEFAULT_PORT = 18765;
	public static final String APK_PATH = "/download/Lanrerix.apk";
	private static final byte[] UPDATE_FILE = "Lanrerix update stand-in: plain text, not a signed package\n"
			.getBytes(StandardCharsets.UTF_8);
	private static StubServer instance;

	/** One request as received: header names lower-cased, body as UTF-8 text. */
	public static class Request {
		public final String method, path, query, body;
		public final Map<String, String> headers;
		Request(String method, String path, String query, Map<String, String> headers, String body) {
			this.method = method; this.path = path; this.query = query; this.headers = headers; this.body = body;
		}
		public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
		public String toString() { return method + " " + path + " " + headers + " " + body; }
	}

	/** A call-back request; code is what the reply said (1 placed, 0 no balance, -1 refused). */
	public static class Call {
		public final String mynumber, callnumber, account;
		public final int code;
		public final long time;
		Call(String mynumber, String callnumber, String account, int code) {
			this.mynumber = mynumber; this.callnumber = callnumber; this.account = account; this.code = code;
			this.time = System.currentTimeMillis();
		}
	}

	public static class Commend {
		public final String cpid, account, msisdn, commendnumber;
		public final long time;
		Commend(String cpid, String account, String msisdn, String commendnumber) {
			this.cpid = cpid; this.account = account; this.msisdn = msisdn; this.commendnumber = commendnumber;
			this.time = System.currentTimeMillis();
		}
	}

	private static class Account {
		String number, password, valid, series = "基本套餐";
		BigDecimal balance;
		int integral, grade = 1;
	}

	private static class Order {
		String msisdn;
		BigDecimal value;
		boolean paid;
	}

	private static class Reply {
		final int status;
		final String type;
		final byte[] body;
		final boolean gzip;
		Reply(int status, String type, byte[] body, boolean gzip) {
			this.status = status; this.type = type; this.body = body; this.gzip = gzip;
		}
	}

	private final int port;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "StubServer");
		t.setDaemon(true);
		return t;
	});
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, String[]> pending = new HashMap<>(); // msisdn -> {password, code}
	private final Map<String, Order> orders = new LinkedHashMap<>();
	private final List<Call> calls = new ArrayList<>();
	private final List<Commend> commends = new ArrayList<>();
	private final List<Request> requests = new ArrayList<>();
	private String updateVersion, updateType, lastOrderId;
	private boolean gzip;
	private int accountCounter, orderCounter;

	private StubServer(int port) { this.port = port; }

	/** The one server of this JVM (class loader), started on first use. */
	public static synchronized StubServer get() {
		if (instance == null) {
			int port = DEFAULT_PORT;
			String env = System.getenv("LANRERIX_SERVER_URL");
			if (env != null && env.length() > 0 && URI.create(env).getPort() > 0)
				port = URI.create(env).getPort();
			instance = new StubServer(port);
			instance.start();
		}
		return instance;
	}

	public String url() { return "http://127.0.0.1:" + port; }
	public int port() { return port; }
	public synchronized boolean isRunning() { return server != null; }

	public synchronized void start() {
		if (server != null)
			return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.createContext("/", this::exchange);
			s.setExecutor(executor);
			// the dispatcher thread takes its daemon flag from the thread that starts it
			Thread t = new Thread(s::start);
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("StubServer cannot listen on " + url(), e);
		}
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public synchronized void reset() {
		accounts.clear(); pending.clear(); orders.clear();
		calls.clear(); commends.clear(); requests.clear();
		updateVersion = null; updateType = null; lastOrderId = null;
		gzip = false;
		accountCounter = 0; orderCounter = 0;
	}

	// ---- test API ----

	/** Creates a bound account and returns its account number. */
	public synchronized String addAccount(String msisdn, String password, String balance) {
		return create(msisdn, password, new BigDecimal(balance)).number;
	}

	public synchronized void setAccountInfo(String msisdn, String valid, String series, int integral, int grade) {
		Account a = accounts.get(msisdn);
		a.valid = valid; a.series = series; a.integral = integral; a.grade = grade;
	}

	/** Balance with two decimals, password, account number: null for an unknown number. */
	public synchronized String balance(String msisdn) { return has(msisdn) ? money(accounts.get(msisdn).balance) : null; }
	public synchronized String password(String msisdn) { return has(msisdn) ? accounts.get(msisdn).password : null; }
	public synchronized String accountNumber(String msisdn) { return has(msisdn) ? accounts.get(msisdn).number : null; }
	private boolean has(String msisdn) { return accounts.containsKey(msisdn); }

	/** The validation code an SMS would carry for a pending registration, or null. */
	public synchronized String pendingCode(String msisdn) { return pending.containsKey(msisdn) ? pending.get(msisdn)[1] : null; }

	public synchronized String lastOrderId() { return lastOrderId; }

	/** Billing: pays an unpaid order and credits its card value. False if unknown or already paid. */
	public synchronized boolean settleOrder(String orderId) {
		Order o = orders.get(orderId);
		if (o == null || o.paid)
			return false;
		o.paid = true;
		Account a = accounts.get(o.msisdn);
		if (a != null)
			a.balance = a.balance.add(o.value);
		return true;
	}

	/** Offers an update: clients whose version header is older get it; type "1" forced, "2" optional. */
	public synchronized void offerUpdate(String version, String type) { updateVersion = version; updateType = type; }
	public synchronized void setGzip(boolean on) { gzip = on; }
	public synchronized List<Call> calls() { return new ArrayList<>(calls); }
	public synchronized List<Commend> commends() { return new ArrayList<>(commends); }
	public synchronized List<Request> requests() { return new ArrayList<>(requests); }

	public synchronized Request lastRequest(String path) {
		for (int i = requests.size() - 1; i >= 0; i--)
			if (requests.get(i).path.equals(path))
				return requests.get(i);
		return null;
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) throws IOException {
		try {
			byte[] in = ex.getRequestBody().readAllBytes();
			Map<String, String> headers = new HashMap<>();
			for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet())
				headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().isEmpty() ? "" : e.getValue().get(0));
			URI uri = ex.getRequestURI();
			Request req = new Request(ex.getRequestMethod(), uri.getPath(), uri.getRawQuery(), headers,
					new String(in, StandardCharsets.UTF_8));
			Reply r = answer(req, in);
			byte[] out = r.body;
			if (r.gzip) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
					gz.write(out);
				}
				out = bos.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			ex.close();
		}
	}

	private synchronized Reply answer(Request req, byte[] body) {
		requests.add(req);
		String p = req.path;
		if ("GET".equals(req.method)) {
			if (p.equals("/update"))
				return xml(updateOffered(req.header("version"))
						? ret(el("code", "0") + el("url", url() + APK_PATH)) : ret(el("code", "1")));
			if (p.equals("/commend"))
				return xml(commend(req.query));
			if (p.equals(APK_PATH))
				return new Reply(200, "application/vnd.android.package-archive", UPDATE_FILE.clone(), false);
		} else if ("POST".equals(req.method)) {
			Map<String, String> f = fields(body);
			switch (p) {
			case "/login": return xml(login(req.header("msisdn"), f.get("password"), req.header("version")));
			case "/call": return xml(call(f));
			case "/query": return xml(query(f.get("msisdn")));
			case "/bangding": return xml(bangding(f.get("msisdn"), f.get("password")));
			case "/validate": return xml(validate(f));
			case "/changepassword": return xml(changePassword(f));
			case "/findpwd": {
				Account a = accounts.get(f.get("msisdn"));
				return xml(ret(a == null ? el("code", "-1") : el("code", "0") + el("password", a.password)));
			}
			case "/chongzhi": return xml(chongzhi(f));
			case "/chongzhistatus": return xml(orderStatus(f.get("orderid")));
			}
		}
		return new Reply(404, "text/plain; charset=UTF-8", ("no " + req.method + " " + p + "\n").getBytes(StandardCharsets.UTF_8), false);
	}

	private String login(String msisdn, String password, String version) {
		Account a = msisdn == null ? null : accounts.get(msisdn);
		boolean ok = a != null && a.password.equals(password);
		String s = ret(el("code", ok ? "0" : "-1")) + "<telcall>" + el("url", url() + "/call") + "</telcall>"
				+ el("host", "127.0.0.1:" + port);
		if (updateOffered(version))
			s += el("updateUrl", url() + APK_PATH) + el("updateType", updateType);
		return s;
	}

	private String call(Map<String, String> f) {
		String my = f.getOrDefault("mynumber", ""), callee = f.getOrDefault("callnumber", "");
		Account a = accounts.get(my);
		int code;
		String msg;
		if (a == null) {
			code = -1; msg = "号码" + my + "未绑定，请先绑定手机号码";
		} else if (callee.length() == 0) {
			code = -1; msg = "被叫号码为空";
		} else if (a.balance.signum() <= 0) {
			code = 0; msg = "余额不足，请先充值";
		} else {
			code = 1; msg = "回拨请求已提交，请注意接听来电";
		}
		calls.add(new Call(my, callee, f.getOrDefault("account", ""), code));
		return el("code", code) + (code == 1 ? el("useplatform", "lanrerix") : "") + el("message", msg);
	}

	private String query(String msisdn) {
		Account a = accounts.get(msisdn);
		if (a == null)
			return ret(el("code", "-1"));
		return ret(el("code", "0") + el("balance", money(a.balance)) + el("valid", a.valid) + el("series", a.series)
				+ el("integral", a.integral) + el("grade", a.grade));
	}

	private String bangding(String msisdn, String password) {
		if (msisdn == null || msisdn.length() == 0 || password == null || password.length() == 0)
			return ret(el("code", "-1"));
		Account a = accounts.get(msisdn);
		if (a != null)
			return ret(a.password.equals(password)
					? el("code", "0") + el("number", a.number) + el("password", a.password) : el("code", "-1"));
		String code = String.format("%06d", random.nextInt(1000000));
		pending.put(msisdn, new String[] { password, code }); // on a real network an SMS carries the code
		return ret(el("code", "1") + el("validatecode", code));
	}

	private String validate(Map<String, String> f) {
		String msisdn = f.getOrDefault("msisdn", ""), password = f.getOrDefault("password", "");
		String[] p = pending.get(msisdn);
		boolean codeOk = "0".equals(f.get("smsvalidate")) || (p != null && p[1].equals(f.get("validatecode")));
		if (msisdn.length() == 0 || password.length() == 0 || accounts.containsKey(msisdn) || !codeOk)
			return ret(el("code", "-1"));
		pending.remove(msisdn);
		return ret(el("code", "0") + el("number", create(msisdn, password, BigDecimal.ZERO).number));
	}

	private String changePassword(Map<String, String> f) {
		Account a = accounts.get(f.get("msisdn"));
		String np = f.getOrDefault("newpassword", "");
		if (a == null || !a.password.equals(f.get("password")) || np.length() == 0)
			return ret(el("code", "-1"));
		a.password = np;
		return ret(el("code", "0"));
	}

	private String chongzhi(Map<String, String> f) {
		String msisdn = f.getOrDefault("msisdn", "");
		String no = f.getOrDefault("cardno", ""), pwd = f.getOrDefault("cardpwd", "");
		BigDecimal value = null;
		try {
			value = new BigDecimal(f.getOrDefault("cardvalue", "").trim());
		} catch (NumberFormatException e) {
		}
		String why = !accounts.containsKey(msisdn) ? "号码" + msisdn + "未绑定"
				: no.length() == 0 || pwd.length() == 0 ? "卡号或密码为空"
				: value == null || value.signum() <= 0 ? "充值面值无效" : null;
		if (why != null)
			return ret(el("code", "-1") + el("msg", why));
		Order o = new Order();
		o.msisdn = msisdn;
		o.value = value;
		lastOrderId = "CZ" + String.format("%06d", ++orderCounter);
		orders.put(lastOrderId, o);
		return ret(el("code", "0") + el("orderid", lastOrderId) + el("msg", "充值请求已提交，订单号" + lastOrderId));
	}

	private String orderStatus(String id) {
		Order o = id == null ? null : orders.get(id);
		if (o == null)
			return el("code", "-1") + el("msg", "订单" + (id == null ? "" : id) + "不存在");
		if (!o.paid)
			return el("code", "-10000") + el("msg", "订单处理中");
		return el("code", "0") + el("msg", "充值成功，到账" + o.value.stripTrailingZeros().toPlainString() + "元");
	}

	private String commend(String rawQuery) {
		Map<String, String> q = new HashMap<>();
		if (rawQuery != null)
			for (String kv : rawQuery.split("&")) {
				int i = kv.indexOf('=');
				String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
				q.put(decode(k), decode(v));
			}
		commends.add(new Commend(q.get("cpid"), q.get("account"), q.get("msisdn"), q.get("commendnumber")));
		return ret(el("code", "0"));
	}

	// ---- helpers ----

	private Account create(String msisdn, String password, BigDecimal balance) {
		Account a = new Account();
		a.number = "8" + String.format("%06d", ++accountCounter);
		a.password = password;
		a.balance = balance;
		a.valid = LocalDate.now().plusYears(1).toString();
		accounts.put(msisdn, a);
		return a;
	}

	private boolean updateOffered(String clientVersion) {
		return updateVersion != null && compareVersions(clientVersion == null ? "" : clientVersion, updateVersion) < 0;
	}

	/** Dotted numbers compared part by part ("1.9" < "1.10"); a part's non-digits are ignored. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			BigDecimal p = part(i < x.length ? x[i] : ""), q = part(i < y.length ? y[i] : "");
			if (p.compareTo(q) != 0)
				return p.compareTo(q);
		}
		return 0;
	}

	private static BigDecimal part(String s) {
		String d = s.replaceAll("[^0-9]", "");
		return d.length() == 0 ? BigDecimal.ZERO : new BigDecimal(d);
	}

	/** The request's <request> children by name; nothing if the body is not XML. */
	private static Map<String, String> fields(byte[] body) {
		Map<String, String> f = new HashMap<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
			Element root = db.parse(new ByteArrayInputStream(body)).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE)
					f.put(n.getNodeName(), n.getTextContent());
		} catch (Exception e) {
			f.clear();
		}
		return f;
	}

	private Reply xml(String inner) {
		String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root>" + inner + "</Root>";
		return new Reply(200, "text/xml; charset=UTF-8", doc.getBytes(StandardCharsets.UTF_8), gzip);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String ret(String inner) { return "<ret>" + inner + "</ret>"; }

	private static String el(String name, Object value) {
		String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
		return "<" + name + ">" + v + "</" + name + ">";
	}

	private static String money(BigDecimal b) { return b.setScale(2, RoundingMode.HALF_UP).toPlainString(); }
}
