/*
 * Stand-in for the payment service's backend: the in-memory state of the stand-in server (users, sessions, SMS codes,
 * cards and balances, payees, orders, transactions, devices, messages, feedback), loaded at first use from the seed
 * file backend-seed.properties on the classpath (stubs/data). Used only by backend.Backend.
 */
package backend;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

class Store {

	static class User {
		String userId, userName, mobile, password, channelId = "", question = "", answer = "";
		String realName = "", identityType = "", identityNumber = "", email = "", level = "1", imgName = "", pushId = "";
		int freeTimes;
		Double lng, lat;
		/** default receiving account ("我的收款银行卡"); accountNumber empty = none */
		Map<String, String> account = new LinkedHashMap<String, String>();
		/** saved payees by accountId */
		Map<String, Map<String, String>> payees = new LinkedHashMap<String, Map<String, String>>();
		/** cards this user paid with: cardNum -> {cardNum, bankName, bankCode, mobileNum, idNum} */
		Map<String, Map<String, String>> outCards = new LinkedHashMap<String, Map<String, String>>();
		int imgCount;
	}

	static class Bank {
		String code, name;
		List<String> debit = new ArrayList<String>(), credit = new ArrayList<String>();
		boolean asksName;
	}

	static class Order {
		String orderId, userId, kind, tradeType, submitTime, amount = "0";
		long amt, fee;
		boolean paid;
		/** payee fields of the transaction: intoName, intoBankName, intoBankNumber, intoBankCode, intoCard, intoUserId */
		Map<String, String> into = new HashMap<String, String>();
		String accountType = "", verification;
	}

	static class Trans {
		String transId, userId, tradeType, status, time, serial, causeOfFail = "";
		long amount, fee;
		String intoName = "", intoBankName = "", intoBankNumber = "", intoBankCode = "";
		String outBankName = "", outBankNumber = "", outBankCode = "";
		boolean deleted;
	}

	static class Device {
		String deviceNo, ksn, owner, status = "0";
		Set<String> cards = new java.util.LinkedHashSet<String>();
	}

	final Properties seed = new Properties();
	final Map<String, User> users = new LinkedHashMap<String, User>();	// by userId
	final Set<String> sessions = new HashSet<String>();
	final Map<String, String> sms = new HashMap<String, String>();		// mobile -> last code
	final Map<String, Long> balances = new HashMap<String, Long>();		// card -> fen
	final Map<String, Bank> banks = new LinkedHashMap<String, Bank>();
	final Map<String, Order> orders = new HashMap<String, Order>();
	final List<Trans> trans = new ArrayList<Trans>();
	final Map<String, Device> devices = new LinkedHashMap<String, Device>();	// by deviceNo (first 13 chars of the KSN)
	final TreeMap<Integer, String[]> messages = new TreeMap<Integer, String[]>();
	final Set<String> readMessages = new HashSet<String>();
	final List<String[]> banners = new ArrayList<String[]>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();	// image name without '/' and '.' -> bytes
	final List<String> advices = new ArrayList<String>();
	long nextUserId;
	int counter;

	Store() {
		try {
			InputStream in = Store.class.getResourceAsStream("/backend-seed.properties");
			if (in != null) {
				seed.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		nextUserId = Long.parseLong(get("user.firstId", "10000001"));
		for (String key : seed.stringPropertyNames()) {
			String[] v = parts(seed.getProperty(key));
			if (key.startsWith("bank.")) {
				Bank b = new Bank();
				b.code = key.substring(5);
				b.name = v[0];
				for (String s : v[1].split(","))
					if (s.trim().length() > 0) b.debit.add(s.trim());
				for (String s : v[2].split(","))
					if (s.trim().length() > 0) b.credit.add(s.trim());
				b.asksName = "1".equals(v[3]);
				banks.put(b.code, b);
			} else if (key.startsWith("msg.")) {
				messages.put(Integer.valueOf(key.substring(4)), v);
			} else if (key.startsWith("banner.")) {
				banners.add(v);
			}
		}
	}

	String get(String key, String def) {
		String v = seed.getProperty(key);
		return v == null ? def : v.trim();
	}

	/** a '|' list of the seed, padded to 8 entries */
	static String[] parts(String v) {
		String[] p = v.split("\\|", -1);
		String[] r = new String[Math.max(8, p.length)];
		for (int i = 0; i < r.length; i++)
			r[i] = i < p.length ? p[i].trim() : "";
		return r;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** a new id: time stamp plus a running number */
	String newId() {
		counter++;
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", counter % 10000);
	}

	User userByName(String name) {
		if (name == null || name.length() == 0)
			return null;
		for (User u : users.values())
			if (name.equals(u.userName) || name.equals(u.mobile))
				return u;
		return null;
	}

	User addUser(String userName, String mobile, String password) {
		User u = new User();
		u.userId = String.valueOf(nextUserId++);
		u.userName = userName;
		u.mobile = mobile;
		u.password = password;
		u.freeTimes = Integer.parseInt(get("user.freeTimes", "0"));
		users.put(u.userId, u);
		return u;
	}

	/** the bank a card number belongs to by its first six digits, or null */
	Bank bankOf(String card) {
		if (card == null || card.length() < 6)
			return null;
		String bin = card.substring(0, 6);
		for (Bank b : banks.values())
			if (b.debit.contains(bin) || b.credit.contains(bin))
				return b;
		return null;
	}

	boolean isCredit(String card) {
		Bank b = bankOf(card);
		return b != null && b.credit.contains(card.substring(0, 6));
	}

	long balance(String card) {
		Long b = balances.get(card);
		if (b == null) {
			b = Long.valueOf(get("balance." + card, get("balance.default", "1000000")));
			balances.put(card, b);
		}
		return b.longValue();
	}

	void addBalance(String card, long delta) {
		balances.put(card, balance(card) + delta);
	}

	/** limits of a level: name|uponLine|totalAmt|uponLine2|totalAmt2 */
	String[] level(String level) {
		return parts(get("level." + level, get("level.1", "普通用户|0|0|0|0")));
	}

	/** the fee of an amount by the A rule (cards, passbooks, public accounts) or B rule (phone, face-to-face) of fee.desc */
	long fee(long amount, String accountType) {
		String[] r = get("fee.desc", "A|1|0|0|0|B|1|0|0|0|1|0|0").split("\\|");
		int o = "4".equals(accountType) || "5".equals(accountType) ? 6 : 1;
		double rate = Double.parseDouble(r[o + 1]) / 100;
		long min = Long.parseLong(r[o + 2]), max = Long.parseLong(r[o + 3]);
		long fee = (long) (amount * rate + 0.5);
		return Math.max(min, Math.min(max, fee));
	}

	Device device(String noOrKsn) {
		if (noOrKsn == null || noOrKsn.length() < 13)
			return null;
		return devices.get(noOrKsn.substring(0, 13).toUpperCase());
	}
}
