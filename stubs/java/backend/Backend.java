/*
 * Stand-in for the payment service's backend server (GlobalInfo.baseUrl), JDK only. It speaks the app's own protocol
 * (utils/network/MyTask, Utils.getEncodeInfo, XmlParser): the POST body is Base64 of "<?xml ...?><atm application="X.Req" version="1.0.0">fields</atm>"; the
 * answer is "1|" + Base64(reply XML) or "0|" + code + "|" + Base64(message), 777777 = the login has expired. Every
 * answer is computed from the in-memory state (backend.Store, seeded from backend-seed.properties) and the request.
 * GET requests with imgName=/name= serve images (uploaded avatars, generated placeholders); action=page serves a page.
 * In-process: Backend.start(port); on its own: main [port] (default 8088).
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Backend {

	/** private half of GlobalInfo.pubkey (PKCS#8, Base64) */
	static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAMgbrNkvY6u7axB7AdRr81rXMbtRUTm+fY3xY1tV1lQjYOM/IcBvFqHBeb47BWZB4/ecDmGy4E7lUMrXB7i2iExHbqByJwDJCVQNvhXHBYYwgm7QLDkYnYnmxwZTT1SmiW7vbacQCrqV3Ug0+KuudzKPQ9kl4pkjKHo2RvpmQvtNAgMBAAECgYEAs2KL2s5urT5/xfBfPYvgRijvPhqxk/A+IYapKPGUBy0H5+9qVFXBlhQZDP1f48FhmVDeW5q9Fjzf5lZJZ77KAu+zuDSj/OHVM7dQPKD2LK/h30PBNAlUMp1Mf2Chu7WWdZHS6so3yaT+sPJ5lxV2v6RiS+rFfui+ARDi97ylrAECQQD5g0BAvA44xs7oXUw4t3D3DWIY3EB1/Qs22Lpoen6DAOYk2/lkYR5YBaCyI7dAxGMVDu3skCKN1S+l/74dy6XNAkEAzU+WtjtdxCXgT215+ZcvWfhVpNfu5f32XMKAUuHj0L/0vc7uxkrw50IrA4N9ac/3NlyNiL5WamRNtulHCfcrgQJAPfZVN347/eeJLHU234LWn9OH/+p6a5KafVVW/WkmD7xiatbh2QaxNWS4YmSyNnhOrsUVWsD0g8pkWdHn0ZhoJQJBAJvJCFK+OSfclZevOh5o2UUradDrCBr72TQJYdWCEZsUDGD547QSqTjQvFKuMztW0f4tvDdGNcwEz/M6juzA4AECQG1F9/z2l1ux63lJH4T1EFx6p/W8Jz/T3oMQnWXtx/ZnRBOzFfWEWvYkmSntXpXyvAMcFKfzUexmLL/Todp/Ry8=";
	static final String EXPIRED = "登录已失效，请重新登录";
	static final Pattern FIELD = Pattern.compile("<([A-Za-z0-9_]+)>(.*?)</\\1>", Pattern.DOTALL);
	static final Pattern APP = Pattern.compile("application=\"([^\"]+)\"");

	static Store store;
	static HttpServer server;
	static final SecureRandom random = new SecureRandom();
	static final Map<String, String> verifications = new HashMap<String, String>();	// card -> token of CardNumValidationElements
	static final List<String> omitted = new ArrayList<String>();	// fields left out of every transaction record

	public static synchronized int start(int port) throws java.io.IOException {
		if (store == null)
			store = new Store();
		if (server != null)
			server.stop(0);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				serve(ex);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("backend stand-in listening on http://127.0.0.1:" + port + "/atm");
	}

	/** the last SMS code sent to a mobile number, or null */
	public static String lastSms(String mobile) {
		synchronized (Backend.class) {
			return store == null ? null : store.sms.get(mobile);
		}
	}

	/** drops every login session: the next request carrying a userId answers 0|777777| */
	public static void expireSessions() {
		synchronized (Backend.class) {
			if (store != null)
				store.sessions.clear();
		}
	}

	/** makes AtmInit offer this client version (isUpdate 0 none, 1 optional, 2 forced) instead of the seed's */
	public static void offerVersion(String clientVersion, String isUpdate, String updateInfo) {
		synchronized (Backend.class) {
			store.seed.setProperty("version.clientVersion", clientVersion);
			store.seed.setProperty("version.showVersion", clientVersion);
			store.seed.setProperty("version.isUpdate", isUpdate);
			store.seed.setProperty("version.updateInfo", updateInfo);
		}
	}

	/** makes every transaction record leave out these fields, as a record lacking them arrives; none sends them all again */
	public static void omitTransFields(String... fields) {
		synchronized (Backend.class) {
			omitted.clear();
			omitted.addAll(java.util.Arrays.asList(fields));
		}
	}

	/** makes IsOpenTrans and TransferPreOrder hand out this feeDesc instead of the seed's; returns the one it replaces */
	public static String offerFees(String feeDesc) {
		synchronized (Backend.class) {
			return (String) store.seed.setProperty("fee.desc", feeDesc);
		}
	}

	// ---------------------------------------------------------------- HTTP

	static void serve(HttpExchange ex) throws java.io.IOException {
		byte[] out;
		String type = "text/plain; charset=UTF-8";
		int status = 200;
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + ex.getRequestURI().getPath();
			if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				String name = q.containsKey("imgName") ? q.get("imgName") : q.get("name");
				synchronized (Backend.class) {
					if (name != null) {
						out = image(name, q.get("userId"));
						type = "image/png";
					} else if ("page".equals(q.get("action"))) {
						out = page(q.get("id")).getBytes("UTF-8");
						type = "text/html; charset=UTF-8";
					} else {
						out = "not found".getBytes("UTF-8");
						status = 404;
					}
				}
			} else {
				String body = new String(readAll(ex.getRequestBody()), "UTF-8").trim();
				synchronized (Backend.class) {
					out = answer(body, base).getBytes("UTF-8");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = ("0|999999|" + enc("系统繁忙，请稍后再试")).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	static String enc(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	static String dec(String s) {
		try {
			return new String(Base64.getMimeDecoder().decode(s), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- protocol

	/** the whole reply text for one request body */
	static String answer(String body, String base) throws Exception {
		String xml = dec(body);
		if (xml == null || xml.indexOf("<atm") < 0) {
			// tolerate a form-encoded body ("x=<Base64>")
			String b = URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8");
			xml = dec(b);
		}
		Matcher am = xml == null ? null : APP.matcher(xml);
		if (am == null || !am.find())
			return "0|999999|" + enc("报文格式错误");
		String app = am.group(1).replace(".Req", "");
		Map<String, String> f = fields(xml.substring(am.end()));
		String userId = f.get("userId");
		if (userId != null && userId.length() > 0 && !app.equals("AtmInit") && !app.equals("PaymentAccountInfoSearch")
				&& !store.sessions.contains(userId))
			return "0|777777|" + enc(EXPIRED);
		Reply r = new Reply(app + ".Rsp");
		dispatch(app, f, r, base);
		return "1|" + enc(r.xml());
	}

	/** the top-level elements of a request; CDATA unwrapped, entities resolved, unfilled "xReplace" placeholders read as "" */
	static Map<String, String> fields(String xml) {
		Map<String, String> f = new HashMap<String, String>() {
			@Override
			public String get(Object k) {	// a missing element reads as ""
				String v = super.get(k);
				return v == null ? "" : v;
			}
		};
		Matcher m = FIELD.matcher(xml);
		while (m.find()) {
			String k = m.group(1), v = text(m.group(2)).trim();
			if (v.equals(k + "Replace"))
				v = "";
			if (!f.containsKey(k))
				f.put(k, v);
		}
		return f;
	}

	static String text(String raw) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < raw.length()) {
			int c = raw.indexOf("<![CDATA[", i);
			String plain = c < 0 ? raw.substring(i) : raw.substring(i, c);
			sb.append(plain.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&"));
			if (c < 0)
				break;
			int e = raw.indexOf("]]>", c + 9);
			if (e < 0)
				e = raw.length();
			sb.append(raw, c + 9, e);
			i = e + 3;
		}
		return sb.toString();
	}

	static class Reply {
		final String app;
		String code = "000000", desc = "交易成功";
		final LinkedHashMap<String, String> f = new LinkedHashMap<String, String>();
		List<Map<String, String>> list;

		Reply(String app) {
			this.app = app;
		}

		Reply put(String k, Object v) {
			f.put(k, v == null ? "" : String.valueOf(v));
			return this;
		}

		Reply fail(String c, String d) {
			code = c;
			desc = d;
			f.clear();
			list = null;
			return this;
		}

		Reply item(Map<String, String> m) {
			if (list == null)
				list = new ArrayList<Map<String, String>>();
			list.add(m);
			return this;
		}

		boolean ok() {
			return code.equals("000000");
		}

		String xml() {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><atm application=\"" + app + "\" version=\"1.0.0\">");
			sb.append("<respCode>").append(code).append("</respCode><respDesc>").append(esc(desc)).append("</respDesc>");
			for (Map.Entry<String, String> e : f.entrySet())
				sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
			if (list != null) {
				sb.append("<list>");
				for (Map<String, String> m : list) {
					sb.append("<item>");
					for (Map.Entry<String, String> e : m.entrySet())
						sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
					sb.append("</item>");
				}
				sb.append("</list>");
			}
			return sb.append("</atm>").toString();
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return m;
	}

	// ---------------------------------------------------------------- helpers

	/** RSA-decrypts a Base64 password the app encrypted with GlobalInfo.pubkey; null if it cannot */
	static String rsa(String b64) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** Base64 of the MD5 digest of a code, as the app compares it */
	static String mac(String code) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(code.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	/** the SMS code typed for a number matches the last one sent to it (raw, or in its mobileMac form) */
	static boolean smsOk(String mobile, String code) {
		String last = store.sms.get(mobile);
		return last != null && code != null && code.length() > 0 && (code.equals(last) || code.equals(mac(last)));
	}

	static boolean isMobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	/** an amount in fen, or -1 */
	static long amount(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	static boolean idNumberOk(String id) {
		if (id == null || !id.matches("\\d{17}[0-9Xx]"))
			return false;
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (id.charAt(i) - '0') * w[i];
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	static String strip(String name) {
		return name == null ? "" : name.replace("/", "").replace(".", "");
	}

	static String seedUrl(String v, String base) {
		return v.replace("{base}", base);
	}

	static String mask(String mobile) {
		return mobile != null && mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
	}

	// ---------------------------------------------------------------- requests

	static void dispatch(String app, Map<String, String> f, Reply r, String base) {
		Store s = store;
		Store.User u = s.users.get(f.get("userId"));
		switch (app) {
		case "AtmInit": {
			if (!s.messages.isEmpty())
				r.item(map("informationId", String.valueOf(s.messages.lastKey())));
			String json = "{\"clientVersion\":\"" + s.get("version.clientVersion", "") + "\",\"url\":\"" + seedUrl(s.get("version.url", ""), base)
					+ "\",\"isUpdate\":\"" + s.get("version.isUpdate", "0") + "\",\"updateInfo\":\"" + s.get("version.updateInfo", "")
					+ "\",\"showVersion\":\"" + s.get("version.showVersion", "") + "\"}";
			r.put("clientVersionControl", json);
			break;
		}
		case "MarketingActivities":
			for (String[] b : s.banners)
				r.item(map("activityImageURL", base + "?action=img&type=banner", "imageName", b[0], "activityWebURL", seedUrl(b[1], base)));
			break;
		case "GetMobileMac": {
			String mobile = f.get("mobileNumber"), type = f.get("msgType");
			if (!isMobile(mobile)) {
				r.fail("100001", "手机号码格式不正确");
			} else if ("ZC".equals(type) && s.userByName(mobile) != null) {
				r.fail("100002", "该手机号已注册");
			} else if ("MMXG".equals(type) && s.userByName(mobile) == null) {
				r.fail("100003", "该手机号未注册");
			} else {
				String code = String.format("%06d", random.nextInt(1000000));
				s.sms.put(mobile, code);
				System.out.println("SMS " + mobile + " " + code);
				r.put("mobileNumber", mobile).put("mobileMac", mac(code));
				r.desc = "验证码已发送";
			}
			break;
		}
		case "CheckUserName":
			r.put("isRegist", s.userByName(f.get("userRegName")) != null ? "1" : "0");
			break;
		case "UserRegister": {
			String name = f.get("userName"), mobile = f.get("mobileNumber"), pwd = rsa(f.get("passWord"));
			if (name == null || name.length() == 0 || !isMobile(mobile))
				r.fail("100001", "手机号码格式不正确");
			else if (s.userByName(name) != null || s.userByName(mobile) != null)
				r.fail("100002", "该手机号已注册");
			else if (!smsOk(mobile, f.get("mobileMac")))
				r.fail("100004", "短信验证码错误");
			else if (pwd == null || pwd.length() < 6)
				r.fail("100005", "登录密码不符合要求");
			else {
				u = s.addUser(name, mobile, pwd);
				u.channelId = f.get("channelId") == null ? "" : f.get("channelId");
				u.question = f.get("question1");
				u.answer = f.get("answer1");
				u.identityType = f.get("identityType");
				u.identityNumber = f.get("identityNumber");
				u.realName = f.get("realName");
				s.sessions.add(u.userId);
				userInfo(u, r, base);
				r.desc = "注册成功";
			}
			break;
		}
		case "UserLogin": {
			u = s.userByName(f.get("userName"));
			String pwd = rsa(f.get("passWord"));
			if (u == null)
				r.fail("100010", "用户不存在");
			else if (pwd == null || !pwd.equals(u.password))
				r.fail("100011", "用户名或密码错误");
			else {
				s.sessions.add(u.userId);
				userInfo(u, r, base);
				r.desc = "登录成功";
			}
			break;
		}
		case "GetQuestion":
			u = s.userByName(f.get("userName"));
			if (u == null)
				r.fail("100010", "用户不存在");
			else if (u.question == null || u.question.length() == 0)
				r.fail("100012", "该用户未设置密保问题");
			else
				r.put("question1", u.question);
			break;
		case "UserResetPwd": {
			u = s.userByName(f.get("userName"));
			String pwd = rsa(f.get("newPassword"));
			if (u == null)
				r.fail("100010", "用户不存在");
			else if (!f.get("question1").equals(u.question) || u.answer == null || !f.get("answer1").equals(u.answer.trim()))
				r.fail("100013", "密保问题答案错误");
			else if (pwd == null || pwd.length() < 6)
				r.fail("100005", "登录密码不符合要求");
			else {
				u.password = pwd;
				r.desc = "密码重置成功";
			}
			break;
		}
		case "UserUpdatePwd": {
			String org = rsa(f.get("orgPassword")), pwd = rsa(f.get("newPassword")), mobile = f.get("mobileNumber");
			if (u == null)
				r.fail("100010", "用户不存在");
			else if (org == null || !org.equals(u.password))
				r.fail("100011", "原密码错误");
			else if (mobile != null && mobile.length() > 0 && !mobile.equals(u.mobile))
				r.fail("100014", "手机号码与账户不符");
			else if (!smsOk(u.mobile, f.get("mobileMac")))
				r.fail("100004", "短信验证码错误");
			else if (pwd == null || pwd.length() < 6)
				r.fail("100005", "登录密码不符合要求");
			else {
				u.password = pwd;
				r.desc = "密码修改成功";
			}
			break;
		}
		case "UserUpdate": {
			if (u == null) {
				r.fail("100010", "用户不存在");
				break;
			}
			String mobile = f.get("mobileNumber");
			if (mobile != null && mobile.length() > 0) {
				String pwd = rsa(f.get("passWord"));
				if (pwd == null || !pwd.equals(u.password)) {
					r.fail("100011", "登录密码错误");
					break;
				}
				if (!isMobile(mobile) || (s.userByName(mobile) != null && s.userByName(mobile) != u)) {
					r.fail("100002", "该手机号不可用");
					break;
				}
				if (!smsOk(mobile, f.get("mobileMac"))) {
					r.fail("100004", "短信验证码错误");
					break;
				}
				u.mobile = mobile;
			}
			String id = f.get("identityNumber");
			if (id != null && id.length() > 0) {
				if (!idNumberOk(id) || f.get("realName") == null || f.get("realName").length() == 0) {
					r.fail("100015", "姓名或身份证号码有误");
					break;
				}
				u.identityNumber = id;
				u.identityType = f.get("identityType");
				u.realName = f.get("realName");
			}
			r.put("userId", u.userId).put("userName", u.userName).put("mobileNumber", u.mobile).put("realName", u.realName).put("identityNumber", u.identityNumber);
			r.desc = "修改成功";
			break;
		}
		case "ModifyChannelId": {
			String pwd = rsa(f.get("passWord")), ch = f.get("channelId");
			if (u == null)
				r.fail("100010", "用户不存在");
			else if (pwd == null || !pwd.equals(u.password))
				r.fail("100011", "登录密码错误");
			else if (ch == null || ch.length() == 0)
				r.fail("100016", "请输入渠道号");
			else {
				u.channelId = ch;
				r.put("channelId", ch);
				r.desc = "渠道号修改成功";
			}
			break;
		}
		case "UserCertify": {
			if (u == null) {
				r.fail("100010", "用户不存在");
				break;
			}
			String name = f.get("realName"), id = f.get("idCardNum"), face = f.get("faceCode");
			boolean ok = name != null && name.length() > 0 && idNumberOk(id) && face != null && face.length() > 0;
			// the photo is checked by staff: a good request is put under review (level 3)
			if (ok) {
				u.realName = name;
				u.identityNumber = id.toUpperCase();
				u.identityType = "01";
				u.level = "3";
			}
			r.put("certifyResult", ok ? "2" : "0").put("userLevel", u.level);
			r.desc = ok ? "已提交审核" : "姓名与身份证号码不符";
			break;
		}
		case "ChangeUserImg": {
			byte[] img = null;
			try {
				img = Base64.getMimeDecoder().decode(f.get("userImg"));
			} catch (Exception e) {
				// not Base64
			}
			if (u == null)
				r.fail("100010", "用户不存在");
			else if (img == null || img.length == 0)
				r.fail("100017", "头像数据有误");
			else {
				u.imgName = "head/" + u.userId + "_" + (++u.imgCount) + ".png";
				s.images.put(strip(u.imgName), img);
				r.put("pathImg", u.imgName).put("imgPath", base + "?action=img&userId=" + u.userId);
				r.desc = "头像上传成功";
			}
			break;
		}
		case "UserLbs": {
			double lng, lat;
			try {
				lng = Double.parseDouble(f.get("lang"));
				lat = Double.parseDouble(f.get("lat"));
			} catch (Exception e) {
				r.fail("100018", "位置信息有误");
				break;
			}
			if (u == null) {
				r.fail("100010", "用户不存在");
				break;
			}
			u.lng = lng;
			u.lat = lat;
			for (Store.User o : s.users.values()) {
				if (o == u || o.lat == null || distance(lat, lng, o.lat, o.lng) > 1000)
					continue;
				String name = o.realName != null && o.realName.length() > 0 ? o.realName : mask(o.mobile);
				r.item(map("userId", o.userId, "userName", name, "userImg", strip(o.imgName),
						"distance", String.valueOf(Math.round(distance(lat, lng, o.lat, o.lng)))));
			}
			break;
		}
		case "UpClose":
			if (u != null) {
				u.lat = null;
				u.lng = null;
				s.sessions.remove(u.userId);
			}
			break;
		case "GetUserLevel":
			if (u == null) {
				r.fail("100010", "用户不存在");
				break;
			}
			r.put("freeTimes", u.freeTimes).put("userLevelName", s.level(u.level)[0]).put("userLevel", u.level);
			for (String k : new java.util.TreeSet<String>(s.seed.stringPropertyNames()))
				if (k.startsWith("level.")) {
					String[] l = s.level(k.substring(6));
					r.item(map("userLevel1", k.substring(6), "levelName", l[0], "uponLine", l[1], "totalAmt", l[2], "uponLine2", l[3], "totalAmt2", l[4]));
				}
			break;
		case "IsOpenTrans": {
			List<String> open = java.util.Arrays.asList(s.get("trans.open", "").split(","));
			r.put("feeDesc", s.get("fee.desc", ""));
			for (String t : new String[] { "1", "2", "3", "4", "5", "9" })
				r.item(map("type", t, "isOpen", open.contains(t) ? "1" : "0"));
			break;
		}
		case "GetFeeDesc":
			for (String t : new String[] { "K", "Z", "G" })
				r.item(map("accountType", t, "feeDesc", s.get("feetext." + t, "")));
			break;
		case "PaymentAccountInfoSearch": {
			String mobile = f.get("mobileNumber"), name = f.get("accountName");
			Store.User t = mobile != null && mobile.length() > 0 ? s.userByName(mobile) : u;
			if (t == null) {
				r.fail("100020", mobile != null && mobile.length() > 0 ? "该手机号未注册" : "用户不存在");
				break;
			}
			if (name != null && name.length() > 0 && t.realName != null && t.realName.length() > 0 && !name.equals(t.realName)) {
				r.fail("100021", "收款人姓名与账户不符");
				break;
			}
			for (String k : new String[] { "accountType", "accountNumber", "accountName", "bankName", "bankCode", "accountId" })
				r.put(k, t.account.get(k));
			r.put("userId", t.userId).put("userName", t.userName).put("mobileNumber", t.mobile).put("realName", t.realName);
			break;
		}
		case "ManagePaymentAccountInfo": {
			if (u == null) {
				r.fail("100010", "用户不存在");
				break;
			}
			String op = f.get("operateType");
			if ("02".equals(op)) {
				if (u.account.isEmpty() || !u.account.get("accountId").equals(f.get("accountId")))
					r.fail("100022", "收款账户不存在");
				else {
					u.account.clear();
					r.desc = "删除成功";
				}
				break;
			}
			if (!"01".equals(op) && !"03".equals(op)) {
				r.fail("100023", "不支持的操作类型");
				break;
			}
			String num = f.get("accountNumber").replace(" ", ""), name = f.get("accountName");
			Store.Bank b = s.bankOf(num);
			String bankName = b != null ? b.name : f.get("bankName"), bankCode = b != null ? b.code : f.get("bankCode");
			if (num.length() < 12 || !num.matches("\\d+"))
				r.fail("100024", "银行卡号有误");
			else if (name == null || name.length() == 0)
				r.fail("100025", "请输入户名");
			else if (bankName == null || bankName.length() == 0)
				r.fail("100030", "无法识别该银行卡");
			else if ("03".equals(op) && (u.account.isEmpty() || !u.account.get("accountId").equals(f.get("accountId"))))
				r.fail("100022", "收款账户不存在");
			else {
				String id = u.account.isEmpty() ? "A" + s.newId() : u.account.get("accountId");
				String type = f.get("accountType") == null || f.get("accountType").length() == 0 ? "1" : f.get("accountType");
				u.account.clear();
				u.account.putAll(map("accountType", type, "accountNumber", num, "accountName", name, "bankName", bankName,
						"bankCode", bankCode == null ? "" : bankCode, "accountId", id));
				for (Map.Entry<String, String> e : u.account.entrySet())
					r.put(e.getKey(), e.getValue());
				r.desc = "保存成功";
			}
			break;
		}
		case "IntoAccountInfoListSearch": {
			if (u == null) {
				r.fail("100010", "用户不存在");
				break;
			}
			String type = f.get("cardType");
			for (Map<String, String> p : u.payees.values())
				if (type == null || type.length() == 0 || type.equals("0") || type.equals(p.get("accountType")))
					r.item(new LinkedHashMap<String, String>(p));
			break;
		}
		case "ManageIntoAccountInfo":
			if (u == null)
				r.fail("100010", "用户不存在");
			else if (!"02".equals(f.get("operateType")))
				r.fail("100023", "不支持的操作类型");
			else if (u.payees.remove(f.get("accountId")) == null)
				r.fail("100022", "收款账户不存在");
			else
				r.desc = "删除成功";
			break;
		case "OutCardMsgSearch": {
			if (u == null) {
				r.fail("100010", "用户不存在");
				break;
			}
			String type = f.get("cardType");
			for (Map<String, String> c : u.outCards.values()) {
				boolean credit = s.isCredit(c.get("cardNum"));
				if (("1".equals(type) && credit) || ("2".equals(type) && !credit))
					continue;
				r.item(new LinkedHashMap<String, String>(c));
			}
			break;
		}
		case "CardBinDes": {
			String card = f.get("cardNum").replace(" ", "");
			Store.Bank b = s.bankOf(card);
			if (b == null)
				r.fail("100030", "无法识别该银行卡");
			else
				r.put("cardNum", card).put("bankName", b.name).put("bankCode", b.code).put("cardType", s.isCredit(card) ? "2" : "1")
						.put("cardName", b.name + (s.isCredit(card) ? "信用卡" : "借记卡"));
			break;
		}
		case "CardNumValidationElements": {
			String card = f.get("cardNum");
			Store.Bank b = s.bankOf(card);
			if (b == null) {
				r.fail("100030", "不支持该银行卡");
				break;
			}
			String token = Integer.toHexString(0x100000 + random.nextInt(0xEFFFFF)).toUpperCase();
			verifications.put(card, token);
			r.put("verification", token).put("realName", b.asksName ? "1" : "0").put("IDCardNum", b.asksName ? "1" : "0");
			break;
		}
		case "CardBindMobile": {
			String card = f.get("cardNum").replace(" ", ""), flag = f.get("flag");
			Store.Bank b = s.bankOf(card);
			Store.Order o = s.orders.get(f.get("orderId"));
			String no = null;
			if (o == null) {
				r.fail("100040", "订单不存在");
				break;
			}
			if (b == null)
				no = "不支持该银行卡";
			else if ("1".equals(f.get("tranStatus")) && s.isCredit(card))
				no = "转账仅支持借记卡";
			else if ("2".equals(flag) && !f.get("verification").equals(verifications.get(card)))
				no = "银行卡验证信息有误，请重新刷卡";
			else if ("2".equals(flag) && b.asksName && (f.get("realName").length() == 0 || !idNumberOk(f.get("idCardNum"))))
				no = "请输入正确的持卡人姓名和身份证号";
			else if ("1".equals(flag) && !isMobile(f.get("mobileNum")))
				no = "银行预留手机号格式不正确";
			if (no != null) {
				r.put("isTrue", "0");
				r.desc = no;
				break;
			}
			r.put("isTrue", "1").put("bankCode", b.code).put("bankName", b.name);
			r.desc = "验证通过";
			break;
		}
		case "RemoveCardBind": {
			Store.Device d = s.device(f.get("cardSerialNumber"));
			if (d == null)
				r.fail("100050", "设备不存在");
			else if (!d.cards.remove(f.get("cardNum")))
				r.fail("100051", "该卡未绑定此设备");
			else
				r.desc = "解绑成功";
			break;
		}
		case "TransferPreOrder":
			transferPreOrder(f, u, r);
			break;
		case "TransferTrans": {
			Store.Order o = s.orders.get(f.get("orderId"));
			String card = f.get("cardNumber"), pos = f.get("cardSerialNumber");
			if (o == null || !o.kind.equals("T"))
				r.fail("100040", "订单不存在");
			else if (o.paid)
				r.fail("100041", "订单已支付，请勿重复提交");
			else if (f.get("userId").length() > 0 && !f.get("userId").equals(o.userId))
				r.fail("100042", "订单与用户不符");
			else if (s.bankOf(card) == null)
				r.fail("100030", "不支持该银行卡");
			else if (pos.length() == 0 && !smsOk(f.get("mobileNumber"), f.get("mobileMac")))
				r.fail("100004", "短信验证码错误");
			else {
				long fee = amount(f.get("fee")) >= 0 ? amount(f.get("fee")) : o.fee;
				boolean payerFee = "0".equals(f.get("feeFlag"));
				Store.Trans t = pay(o, card, o.amt + (payerFee ? fee : 0), o.amt - (payerFee ? 0 : fee), fee, pos);
				Store.User owner = s.users.get(o.userId);
				if (owner != null && pos.length() == 0)
					owner.outCards.put(card, map("cardNum", card, "bankName", t.outBankName, "bankCode", t.outBankCode, "mobileNum", f.get("mobileNumber"),
							"idNum", f.get("identityNumber")));
				if (owner != null && "1".equals(f.get("isSave")) && t.status.equals("1") && java.util.Arrays.asList("1", "2", "3").contains(o.tradeType))
					savePayee(owner, o);
				if (owner != null && t.status.equals("1") && owner.freeTimes > 0 && fee == 0)
					owner.freeTimes--;
				r.put("balance", s.balance(card)).put("transTime", t.time).put("transStatus", t.status).put("transSerial", t.serial).put("transId", t.transId)
						.put("fee", fee);
				r.desc = t.status.equals("1") ? "交易成功" : t.causeOfFail;
			}
			break;
		}
		case "PreOrder": {
			String[] d = s.seed.getProperty("device." + f.get("deviceId")) == null ? null : Store.parts(s.seed.getProperty("device." + f.get("deviceId")));
			long num = amount(f.get("num"));
			if (d == null)
				r.fail("100060", "设备不存在");
			else if (num < 1)
				r.fail("100061", "购买数量有误");
			else if (f.get("contactName").length() == 0 || f.get("contactAddress").length() == 0 || !isMobile(f.get("contactMobilePhone")))
				r.fail("100062", "请填写正确的收货信息");
			else {
				Store.Order o = newOrder("P", "-1", f.get("userId"), Long.parseLong(d[1]) * num, 0);
				o.into.putAll(map("intoName", f.get("contactName"), "intoBankName", d[0] + " x" + num, "intoBankNumber", f.get("contactMobilePhone")));
				orderReply(o, r);
			}
			break;
		}
		case "OrderPay": {
			Store.Order o = s.orders.get(f.get("orderId"));
			String card = f.get("cardNumber"), pos = f.get("cardSerialNumber");
			if (o == null || !o.kind.equals("P"))
				r.fail("100040", "订单不存在");
			else if (o.paid)
				r.fail("100041", "订单已支付，请勿重复提交");
			else if (s.bankOf(card) == null)
				r.fail("100030", "不支持该银行卡");
			else if ("1".equals(f.get("payType")) && !smsOk(f.get("mobileNumber"), f.get("mobileMac")))
				r.fail("100004", "短信验证码错误");
			else {
				Store.Trans t = pay(o, card, o.amt, 0, 0, pos);
				Store.User owner = s.users.get(o.userId);
				if (owner != null && "1".equals(f.get("payType")))
					owner.outCards.put(card, map("cardNum", card, "bankName", t.outBankName, "bankCode", t.outBankCode, "mobileNum", f.get("mobileNumber"),
							"idNum", f.get("identityNumber")));
				r.put("transStatus", t.status).put("transSerial", t.serial).put("transTime", t.time).put("transId", t.transId);
				r.desc = t.status.equals("1") ? "支付成功" : t.causeOfFail;
			}
			break;
		}
		case "CreditCardPreOrder": {
			String card = f.get("creditCard").replace(" ", "");
			Store.Bank b = s.bankOf(card);
			if (u == null)
				r.fail("100010", "用户不存在");
			else if (b == null)
				r.fail("100030", "无法识别该银行卡");
			else if (!s.isCredit(card))
				r.fail("100031", "请输入信用卡卡号");
			else {
				Store.Order o = newOrder("C", "9", u.userId, 0, Long.parseLong(s.get("creditcard.fee", "0")));
				o.into.putAll(map("intoName", u.realName, "intoBankName", b.name, "intoBankNumber", card, "intoBankCode", b.code, "intoCard", card));
				r.put("orderId", o.orderId).put("sendTime", o.submitTime).put("fee", o.fee).put("restoreTime", s.get("creditcard.restoreTime", "T1"))
						.put("bankName", b.name).put("bankCode", b.code).put("creditCard", card);
			}
			break;
		}
		case "CreditCardRepayMent": {
			Store.Order o = s.orders.get(f.get("orderId"));
			String card = f.get("cardNum");
			long amt = amount(f.get("orderAmt"));
			if (o == null || !o.kind.equals("C") || !o.into.get("intoCard").equals(f.get("creditCard").replace(" ", "")))
				r.fail("100040", "订单不存在");
			else if (o.paid)
				r.fail("100041", "订单已支付，请勿重复提交");
			else if (amt <= 0)
				r.fail("100043", "还款金额有误");
			else if (s.bankOf(card) == null)
				r.fail("100030", "不支持该银行卡");
			else {
				o.amt = amt;
				Store.Trans t = pay(o, card, amt + o.fee, amt, o.fee, f.get("cardSerialNumber"));
				if (t.status.equals("1") && u != null)
					savePayee(u, o);
				r.put("transTime", t.time).put("repaySerial", t.serial).put("repayStatus", t.status).put("transId", t.transId);
				r.desc = t.status.equals("1") ? "还款成功" : t.causeOfFail;
			}
			break;
		}
		case "BalanceSearch": {
			String card = f.get("cardNumber");
			Store.Bank b = s.bankOf(card);
			if (b == null) {
				r.fail("100030", "不支持该银行卡");
				break;
			}
			linkDevice(f.get("cardSerialNumber"), card);
			r.put("balance", s.balance(card)).put("transTime", Store.now()).put("transSerial", serial()).put("bankName", b.name).put("bankCode", b.code);
			r.desc = "查询成功";
			break;
		}
		case "TransList":
			for (int i = s.trans.size() - 1; i >= 0; i--) {
				Store.Trans t = s.trans.get(i);
				if (!t.deleted && t.userId.equals(f.get("userId")))
					r.item(transMap(t));
			}
			break;
		case "TransListByCardNum": {
			String in = f.get("intoCardNum"), out = f.get("outoCardNum");
			for (int i = s.trans.size() - 1; i >= 0; i--) {
				Store.Trans t = s.trans.get(i);
				if (t.deleted || !t.userId.equals(f.get("userId")))
					continue;
				if (in.length() > 0 && !t.intoBankNumber.equals(in) && !t.intoBankNumber.endsWith("|" + in) && !t.intoBankNumber.startsWith(in + "|"))
					continue;
				if (out.length() > 0 && !t.outBankNumber.equals(out))
					continue;
				r.item(transMap(t));
			}
			break;
		}
		case "TransDetail":
		case "DeleteTrans": {
			Store.Trans t = null;
			for (Store.Trans x : s.trans)
				if (!x.deleted && x.transId.equals(f.get("transId")) && x.userId.equals(f.get("userId")))
					t = x;
			if (t == null)
				r.fail("100070", "交易记录不存在");
			else if (app.equals("DeleteTrans")) {
				t.deleted = true;
				r.desc = "删除成功";
			} else
				for (Map.Entry<String, String> e : transMap(t).entrySet())
					r.put(e.getKey(), e.getValue());
			break;
		}
		case "DeleteTransList":
			for (Store.Trans t : s.trans)
				if (t.userId.equals(f.get("userId")))
					t.deleted = true;
			r.desc = "删除成功";
			break;
		case "GetDeviceInfoList":
			for (String k : new java.util.TreeSet<String>(s.seed.stringPropertyNames()))
				if (k.startsWith("device.")) {
					String[] d = Store.parts(s.seed.getProperty(k));
					r.item(map("deviceId", k.substring(7), "deviceName", d[0], "price", d[1]));
				}
			break;
		case "GetUserDeviceInfoList":
			for (Store.Device d : s.devices.values())
				if (d.owner.equals(f.get("userId")))
					r.item(map("deviceNo", d.deviceNo, "deviceKsn", d.ksn, "deviceStatus", d.status));
			break;
		case "GetUserDeviceBankInfoList": {
			Store.Device d = s.device(f.get("deviceNo"));
			if (d == null || !d.owner.equals(f.get("userId")))
				r.fail("100050", "设备不存在");
			else
				for (String c : d.cards)
					r.item(map("bankNo", c));
			break;
		}
		case "CheckDeviceUser": {
			String ksn = f.get("deviceKSN");
			if (ksn == null || ksn.length() < 13) {
				r.fail("100052", "设备信息有误");
				break;
			}
			Store.Device d = s.device(ksn);
			if (d == null) {
				d = new Store.Device();
				d.deviceNo = ksn.substring(0, 13).toUpperCase();
				d.ksn = d.deviceNo;
				d.owner = f.get("userId");
				s.devices.put(d.deviceNo, d);
			}
			if (d.owner.equals(f.get("userId"))) {
				r.put("bindFlag", "3").put("deviceNo", d.deviceNo);
				r.desc = "设备验证通过";
			} else {
				r.put("bindFlag", "2");
				r.desc = "该设备已绑定其他用户，无法使用";
			}
			break;
		}
		case "TransferDevice": {
			Store.Device d = s.device(f.get("deviceNo"));
			String pwd = rsa(f.get("password"));
			Store.User to = s.userByName(f.get("receiveUser"));
			if (u == null)
				r.fail("100010", "用户不存在");
			else if (pwd == null || !pwd.equals(u.password))
				r.fail("100011", "登录密码错误");
			else if (d == null || !d.owner.equals(u.userId))
				r.fail("100050", "设备不存在");
			else if (to == null)
				r.fail("100053", "接收用户不存在");
			else if (to == u)
				r.fail("100054", "不能转让给自己");
			else {
				d.owner = to.userId;
				d.cards.clear();
				r.desc = "设备转让成功";
			}
			break;
		}
		case "InformationList":
			for (Integer id : s.messages.descendingKeySet()) {
				String[] m = s.messages.get(id);
				r.item(map("informationId", String.valueOf(id), "msgTitle", m[0], "msgTime", m[1], "isRead", s.readMessages.contains(String.valueOf(id)) ? "1" : "0"));
			}
			break;
		case "InformationDetail": {
			String[] m = null;
			try {
				m = s.messages.get(Integer.valueOf(f.get("informationId")));
			} catch (Exception e) {
				// not a number
			}
			if (m == null) {
				r.fail("100080", "资讯不存在");
				break;
			}
			s.readMessages.add(f.get("informationId"));
			r.put("msgContent", m[2]).put("isShare", m[3]).put("shareURL", seedUrl(m[4], base)).put("shareDesc", m[5])
					.put("imgUrl", m[6].length() > 0 ? base + "?action=img" : "").put("imgName", m[6]);
			break;
		}
		case "BringAdvice": {
			String a = f.get("adviceDesc");
			if (a == null || a.trim().length() == 0)
				r.fail("100090", "请输入反馈内容");
			else {
				s.advices.add(f.get("userId") + ": " + a);
				r.desc = "感谢您的宝贵意见";
			}
			break;
		}
		default:
			r.fail("999998", "不支持的交易类型");
		}
	}

	static void userInfo(Store.User u, Reply r, String base) {
		Store s = store;
		r.put("userId", u.userId).put("channelId", u.channelId).put("sessionId", Integer.toHexString(u.userId.hashCode()) + Long.toHexString(random.nextLong()))
				.put("mobileNumber", u.mobile).put("userName", u.userName).put("email", u.email).put("identityNumber", u.identityNumber)
				.put("identityType", u.identityType).put("realName", u.realName).put("levelName", s.level(u.level)[0]).put("userLevel", u.level)
				.put("pushId", u.pushId);
		if (u.imgName.length() > 0)
			r.put("imgName", u.imgName).put("imgPath", base + "?action=img&userId=" + u.userId);
		r.item(map("fee_switch", s.get("switch.fee", "1")));
		r.item(map("tranMsg_switch", s.get("switch.tranMsg", "1")));
	}

	static void transferPreOrder(Map<String, String> f, Store.User u, Reply r) {
		Store s = store;
		long amt = amount(f.get("amount"));
		String type = f.get("accountType"), num = f.get("accountNumber").replace(" ", "");
		String[] level = s.level(u == null || u.level.equals("0") ? "1" : u.level);	// level 0 pays by level 1's limits, as the app reads them
		if (u == null) {
			r.fail("100010", "用户不存在");
			return;
		}
		if (amt <= 0) {
			r.fail("100043", "转账金额有误");
			return;
		}
		if (!java.util.Arrays.asList(s.get("trans.open", "").split(",")).contains(type)) {
			r.fail("100044", "本业务暂停开放");
			return;
		}
		if (amt > amount("02".equals(f.get("transType")) ? level[1] : level[3])) {
			r.fail("100045", "转账金额超过您的单笔转账额度");
			return;
		}
		Store.User payee = null;
		String card = num, name = f.get("accountName"), into = num;
		if (type.equals("4") || type.equals("5")) {
			payee = type.equals("5") && f.get("accountUserId").length() > 0 ? s.users.get(f.get("accountUserId"))
					: s.userByName(f.get("accountMobile").length() > 0 ? f.get("accountMobile") : num);
			if (payee == null) {
				r.fail("100046", type.equals("4") ? "收款手机号未注册" : "收款用户不存在");
				return;
			}
			if (payee == u) {
				r.fail("100047", "不能向自己转账");
				return;
			}
			card = f.get("defaultCardNum");
			if (card.length() == 0 && payee.account.get("accountNumber") != null)
				card = payee.account.get("accountNumber");
			if (type.equals("5") && card.length() == 0) {
				r.fail("100049", "收款人未设置收款银行卡");
				return;
			}
			if (name.length() == 0)
				name = payee.realName;
			into = type.equals("4") ? payee.mobile + (card.length() > 0 ? "|" + card : "") : card;
		} else if (num.length() < 6) {
			r.fail("100048", "收款账号有误");
			return;
		}
		Store.Bank b = s.bankOf(card);
		String bankName = f.get("bankName").length() > 0 ? f.get("bankName") : b != null ? b.name : "";
		String bankCode = f.get("bankCode").length() > 0 ? f.get("bankCode") : b != null ? b.code : "";
		if (type.equals("1") && bankName.length() == 0) {
			r.fail("100030", "无法识别收款银行卡");
			return;
		}
		Store.Order o = newOrder("T", type, u.userId, amt, u.freeTimes > 0 ? 0 : s.fee(amt, type));
		o.accountType = type;
		o.into.putAll(map("intoName", name, "intoBankName", bankName, "intoBankCode", bankCode, "intoBankNumber", into, "intoCard", card,
				"intoUserId", payee == null ? "" : payee.userId, "accountId", f.get("accountId")));
		orderReply(o, r);
		r.put("feeDesc", s.get("fee.desc", "")).put("accountNumber", card.length() > 0 ? card : num).put("fee", o.fee);
	}

	static Store.Order newOrder(String kind, String tradeType, String userId, long amt, long fee) {
		Store.Order o = new Store.Order();
		o.orderId = store.newId();
		o.kind = kind;
		o.tradeType = tradeType;
		o.userId = userId == null ? "" : userId;
		o.amt = amt;
		o.fee = fee;
		o.submitTime = Store.now();
		store.orders.put(o.orderId, o);
		return o;
	}

	static void orderReply(Store.Order o, Reply r) {
		r.put("orderId", o.orderId).put("submitTime", o.submitTime).put("merchantId", store.get("merchantId", "")).put("terminalId", store.get("terminalId", ""))
				.put("currency", store.get("currency", "156")).put("amount", o.amt);
	}

	static String serial() {
		return String.format("%012d", (System.currentTimeMillis() % 100000000L) * 10000 + (++store.counter % 10000));
	}

	/** pays an order from a card: records the transaction, moves the balances when the card covers the debit */
	static Store.Trans pay(Store.Order o, String card, long debit, long credit, long fee, String ksn) {
		Store s = store;
		Store.Bank b = s.bankOf(card);
		Store.Trans t = new Store.Trans();
		t.transId = o.orderId;	// the result screens open the record detail with the order id
		t.userId = o.userId;
		t.tradeType = o.tradeType;
		t.amount = o.amt;
		t.fee = fee;
		t.time = Store.now();
		t.serial = serial();
		t.outBankNumber = card;
		t.outBankName = b.name;
		t.outBankCode = b.code;
		t.intoName = val(o.into.get("intoName"));
		t.intoBankName = val(o.into.get("intoBankName"));
		t.intoBankNumber = val(o.into.get("intoBankNumber"));
		t.intoBankCode = val(o.into.get("intoBankCode"));
		if (s.balance(card) < debit) {
			t.status = "2";
			t.causeOfFail = "余额不足";
		} else {
			s.addBalance(card, -debit);
			String into = o.into.get("intoCard");
			if (into != null && into.length() > 0)
				s.addBalance(into, credit);
			t.status = "1";
			o.paid = true;
		}
		linkDevice(ksn, card);
		s.trans.add(t);
		return t;
	}

	static String val(String v) {
		return v == null ? "" : v;
	}

	static void linkDevice(String ksn, String card) {
		Store.Device d = store.device(ksn);
		if (d != null) {
			d.ksn = ksn.toUpperCase();
			d.cards.add(card);
		}
	}

	static void savePayee(Store.User u, Store.Order o) {
		Iterator<Map<String, String>> it = u.payees.values().iterator();
		while (it.hasNext()) {
			Map<String, String> p = it.next();
			if (p.get("accountNumber").equals(o.into.get("intoCard")) && p.get("accountType").equals(o.tradeType))
				return;
		}
		String id = "P" + store.newId();
		u.payees.put(id, map("accountNumber", o.into.get("intoCard"), "accountName", o.into.get("intoName"), "bankName", o.into.get("intoBankName"),
				"bankCode", o.into.get("intoBankCode"), "accountType", o.tradeType, "accountId", id));
	}

	static Map<String, String> transMap(Store.Trans t) {
		Map<String, String> m = map("transId", t.transId, "tradeType", t.tradeType, "amount", String.valueOf(t.amount), "fee", String.valueOf(t.fee), "transTime", t.time,
				"transStatus", t.status, "transSerial", t.serial, "causeOfFail", t.causeOfFail, "intoName", t.intoName, "intoBankName", t.intoBankName,
				"intoBankNumber", t.intoBankNumber, "intoBankCode", t.intoBankCode, "outBankName", t.outBankName, "outBankNumber", t.outBankNumber,
				"bankCode", t.outBankCode);
		m.keySet().removeAll(omitted);
		return m;
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.toRadians(1);
		double a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2) + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	// ---------------------------------------------------------------- images and pages

	/** a stored image by its name ('/' and '.' ignored), else a solid placeholder whose colour follows the name */
	static byte[] image(String name, String userId) throws java.io.IOException {
		String key = strip(name);
		byte[] b = store.images.get(key);
		if (b != null)
			return b;
		int h = (key.length() > 0 ? key : "user" + userId).hashCode();
		int rgb = 0x404040 | (h & 0xBFBFBF);
		return key.startsWith("banner") ? png(320, 120, rgb) : png(96, 96, rgb);
	}

	static byte[] png(int w, int h, int rgb) throws java.io.IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16 & 0xFF);
				raw.write(rgb >> 8 & 0xFF);
				raw.write(rgb & 0xFF);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(raw.toByteArray());
		d.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(png, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
		byte[] t = type.getBytes("US-ASCII");
		int n = data.length;
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** the web page of a message (id = its informationId) or banner (id = bannerN) */
	static String page(String id) {
		String title = "活动", body = "";
		if (id != null && id.startsWith("banner")) {
			title = "精彩活动";
			body = "活动详情请留意应用内消息。";
		} else {
			try {
				String[] m = store.messages.get(Integer.valueOf(id));
				title = m[0];
				body = m[2];
			} catch (Exception e) {
				body = "页面不存在";
			}
		}
		return "<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3><p>" + esc(body) + "</p></body></html>";
	}
}
