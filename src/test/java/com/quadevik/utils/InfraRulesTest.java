/*
 * Checks the shared infrastructure beneath the app's screens: XmlParser's output maps, the Utils
 * transport encoding, a request that cannot connect, the threads left by
 * com.quadevik.network.MyTask, the password key dialog, the Utils validators, Pin's PIN block and
 * the saved-login preferences. The backend starts before each test, and tests that reach it
 * register their own accounts. The failed-request test points GlobalInfo.baseUrl at a closed port
 * and restores it in a finally block. The validator, encoding and PIN checks call Utils and Pin
 * directly, without any screen.
 */
package com.quadevik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Button;

import com.quadevik.R;
import com.quadevik.Ui;
import com.quadevik.scene.lunch.Scene_Opening;
import com.quadevik.scene.user.Scene_Login;
import com.quadevik.utils.encrypt.Pin;
import com.quadevik.utils.xml.XmlParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Rules and error paths of the team-written infrastructure as the app's screens use them. */
@RunWith(RobolectricTestRunner.class)
public class InfraRulesTest {

	@Before
	public void setUp() throws Exception {
		Ui.startBackend();
	}

	/** Parses a reply as the screens do and returns every object parseFinish received, in order. */
	private static List<Object> parse(String xml) {
		// The list is read right after the constructor returns, so delivery through the callback
		// is expected to be synchronous.
		List<Object> got = new ArrayList<Object>();
		new XmlParser(xml, obj -> got.add(obj));
		return got;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void xmlParserGivesRootAttributesFieldsAndAFreshListEachReply() {
		String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><atm application=\"UserLogin.Rsp\" version=\"1.0.0\">"
				+ "<respCode>000000</respCode><respDesc>成功 &amp; 完成</respDesc><realName><![CDATA[张<三>]]></realName>"
				+ "<list><item><fee_switch>1</fee_switch></item><item><tranMsg_switch>0</tranMsg_switch></item></list></atm>";
		// Root attributes such as application become map keys, child elements become strings with
		// entities and CDATA decoded, and a list element becomes a list with one map per item,
		// each holding only its own fields.
		List<Object> got = parse(reply);
		assertEquals(1, got.size());
		HashMap<String, Object> map = (HashMap<String, Object>) got.get(0);
		assertEquals("UserLogin.Rsp", map.get("application"));
		assertEquals("000000", map.get("respCode"));
		assertEquals("成功 & 完成", map.get("respDesc"));
		assertEquals("张<三>", map.get("realName"));
		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
		assertEquals(2, list.size());
		assertEquals("1", list.get(0).get("fee_switch"));
		assertEquals("0", list.get(1).get("tranMsg_switch"));
		assertFalse(list.get(1).containsKey("fee_switch"));
		// callers keep the list and then clear the shared map: the kept list must survive both that and the next reply
		GlobalInfo.xmlParserData.clear();
		// The second reply drops the first item, so its list has one entry while the list kept
		// from the first reply still has two.
		HashMap<String, Object> next = (HashMap<String, Object>) parse(reply.replace("<item><fee_switch>1</fee_switch></item>", "")).get(0);
		assertNotSame(list, next.get("list"));
		assertEquals(2, list.size());
		assertEquals(1, ((List<?>) next.get("list")).size());
		// nothing from one reply leaks into the next
		assertFalse(((HashMap<String, Object>) parse("<atm application=\"AtmInit.Rsp\"><respCode>000001</respCode></atm>").get(0)).containsKey("realName"));
		// a reply that cannot be parsed gives null or nothing, never a half-read map
		for (String bad : new String[] { "<atm application=\"X.Rsp\"><respCode>000000</respCode>", "not xml at all", "" }) {
			// An unclosed root, plain text and an empty string must each give either no callback
			// or a single null.
			List<Object> r = parse(bad);
			assertTrue(bad + " -> " + r, r.isEmpty() || (r.size() == 1 && r.get(0) == null));
		}
	}

	@Test
	public void transportEncodingRoundTripsChineseWithoutTheFieldSeparator() {
		String body = GlobalInfo.getxmlheader() + NetBodyContent.loginRequestInfo.replaceFirst("userNameReplace", "张三丰测试用户名字很长很长很长很长很长很长很长很长很长很长很长很长很长很长");
		// The long name makes the encoded text long enough to show whether line breaks get
		// inserted. Neither a newline nor a pipe may appear, because replies are split on pipes.
		String encoded = Utils.getEncodeInfo(body);
		assertFalse(encoded.contains("|"));
		assertFalse(encoded.contains("\n"));
		assertEquals(body, Utils.getdecodeInfo(encoded));
		// A failure reply is 0, an error code and the encoded message, so splitting on the pipe
		// gives exactly three parts and the third decodes back to the message.
		String[] fail = ("0|100001|" + Utils.getEncodeInfo("用户名或密码错误")).split("\\|");
		assertEquals(3, fail.length);
		assertEquals("用户名或密码错误", Utils.getdecodeInfo(fail[2]));
	}

	@Test
	public void aFailedRequestEndsTheWaitWithNullOnTheLoginScreen() throws Exception {
		String url = GlobalInfo.baseUrl;
		// Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
		// the login request fails to connect.
		java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		GlobalInfo.baseUrl = "http://127.0.0.1:" + s.getLocalPort() + "/atm";
		s.close();
		try {
			Scene_Login login = Robolectric.buildActivity(Scene_Login.class).setup().get();
			Ui.type(login, R.id.username_edit, "j3nobody");
			Ui.click(login, R.id.password_bt);
			Ui.keys("abc12345");
			Ui.click(login, R.id.login_bt);
			// The loading dialog shows while the request runs and must be gone once the
			// network-failure toast appears.
			Dialog loading = Ui.dialog();
			assertTrue(loading instanceof com.quadevik.utils.dialog.Dialog_Loading);
			assertTrue(Ui.waitFor(() -> "网络连接失败，请稍后再试...".equals(Ui.toast())));
			assertFalse(loading.isShowing());
			// mt is a private field of Scene_Login, read by reflection; the task must reach
			// FINISHED instead of hanging after the failure.
			java.lang.reflect.Field f = Scene_Login.class.getDeclaredField("mt");
			f.setAccessible(true);
			AsyncTask<?, ?, ?> mt = (AsyncTask<?, ?, ?>) f.get(login);
			assertTrue(Ui.waitFor(() -> mt.getStatus() == AsyncTask.Status.FINISHED));
		} finally {
			// baseUrl is static and later tests use it, so it is restored even when an assertion
			// fails.
			GlobalInfo.baseUrl = url;
		}
	}

	/** Stands in for a screen that starts the other task class, com.quadevik.network.MyTask. */
	static class Caller extends android.content.ContextWrapper implements com.quadevik.network.ITask {
		String reply;

		Caller() {
			super(org.robolectric.RuntimeEnvironment.getApplication());
		}

		public void preExecute() {
		}

		public void getResponseResult(String r) {
			reply = r;
		}

		public void cancelNetwork() {
		}
	}

	/** Threads of a request's pool that wait for more work (its queue is the only PriorityBlockingQueue). */
	private static Set<Thread> idlePoolThreads() {
		// A thread whose stack contains a PriorityBlockingQueue frame is counted as waiting in a
		// pool. Callers compare the result against a snapshot taken earlier.
		Set<Thread> idle = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : e.getValue())
				if (f.getClassName().equals(PriorityBlockingQueue.class.getName()))
					idle.add(e.getKey());
		return idle;
	}

	@Test
	public void aFinishedRequestLeavesNoThreadBehind() throws Exception {
		// Threads already idle before the request are excluded, so only threads this MyTask leaves
		// behind count.
		Set<Thread> before = idlePoolThreads();
		Ui.register("j21pool01", "abc123", "13900210001");
		Ui.login("j21pool01", "abc123");
		Caller caller = new Caller();
		new com.quadevik.network.MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + NetBodyContent.initRequestInfo), caller).execute();
		assertTrue(Ui.waitFor(() -> caller.reply != null));
		// A reply starting with 1| is the success form, unlike the 0| failure form in the encoding
		// test.
		assertTrue(caller.reply.startsWith("1|"));
		// The pool can take a moment to wind down, so the check polls until no new idle pool
		// thread remains.
		assertTrue(Ui.waitFor(() -> {
			Set<Thread> left = idlePoolThreads();
			left.removeAll(before);
			return left.isEmpty();
		}));
	}

	@Test
	public void passwordKeyboardStopsAtTheMaximumLengthAndDeletes() {
		Scene_Login login = Robolectric.buildActivity(Scene_Login.class).setup().get();
		Ui.click(login, R.id.password_bt);
		// The key dialog opens from the password button. Its keys are looked up by the resource
		// name btn_key followed by a digit or an upper-case letter.
		Dialog keyboard = Ui.dialog();
		for (char ch : "abcd123456789012xyz".toCharArray())
			keyboard.findViewById(Character.isDigit(ch) ? id("btn_key" + ch) : id("btn_key" + Character.toUpperCase(ch))).performClick();
		Button password = (Button) login.findViewById(R.id.password_bt);
		// Nineteen keys were pressed but the field holds the first sixteen, so input stops at
		// sixteen characters.
		assertEquals("abcd123456789012", password.getText().toString());
		keyboard.findViewById(R.id.btn_backspace).performClick();
		keyboard.findViewById(id("btn_key9")).performClick();
		// Backspace removed the final 2 and the 9 took its place, giving abcd12345678901 followed
		// by 9.
		assertEquals("abcd123456789019", password.getText().toString());
		keyboard.findViewById(R.id.btn_enter).performClick();
		// Enter closes the dialog and leaves the text as it was.
		assertFalse(keyboard.isShowing());
		assertEquals("abcd123456789019", password.getText().toString());
	}

	private static int id(String name) {
		Context c = org.robolectric.RuntimeEnvironment.getApplication();
		// getIdentifier returns 0 when no id has that name in the app package, and findViewById
		// would then find nothing.
		return c.getResources().getIdentifier(name, "id", "com.quadevik");
	}

	@Test
	public void validatorsAcceptAndReject() {
		// Per the cases below, a phone number must be 11 digits starting with 1; one digit short
		// or long, a leading 2, a letter or an empty string are rejected.
		assertTrue(Utils.checkPhone("13812345678"));
		for (String bad : new String[] { "1381234567", "138123456789", "23812345678", "1381234567a", "" })
			assertFalse(bad, Utils.checkPhone(bad));
		for (String good : new String[] { "abc123", "123456!", "a#b$c%", "abcdefgh12345678" })
			assertTrue(good, Utils.checkCombination(good));
		for (String bad : new String[] { "123456", "abcdef", "ab12", "abcdefgh123456789", "abc 123" })
			assertFalse(bad, Utils.checkCombination(bad));
		// 18 digits with the ISO 7064 check character; lower-case x is the same as X
		assertTrue(Utils.checkIdentityNumber("11010519491231002X", false));
		assertTrue(Utils.checkIdentityNumber("11010519491231002x", false));
		// The flag only widens the accepted forms: a valid 18-digit number still passes with it
		// set.
		assertTrue(Utils.checkIdentityNumber("110101199003074477", true));
		// Changing only the last character breaks the check, so the check character is computed
		// and compared, not just pattern-matched.
		assertFalse(Utils.checkIdentityNumber("110101199003074478", false));
		assertFalse(Utils.checkIdentityNumber("110101199013074470", false)); // month 13, check digit right
		// Seventeen digits are rejected even with the flag.
		assertFalse(Utils.checkIdentityNumber("11010119900307447", true));
		// the 15-digit old form only where the flag is set
		assertTrue(Utils.checkIdentityNumber("110105491231002", true));
		// The same 15 digits fail without the flag.
		assertFalse(Utils.checkIdentityNumber("110105491231002", false));
	}

	@Test
	public void pinBlockIsIso0AndEncryptsWithThePanBlock() throws Exception {
		// ISO format 0 block: a first nibble of 0, the PIN length (06 or 04), the digits, then F
		// padding up to 16 hex characters.
		assertEquals("06123456FFFFFFFF", Utils.bytesToHexString(Pin.pin2PinBlock("123456")));
		assertEquals("041234FFFFFFFFFF", Utils.bytesToHexString(Pin.pin2PinBlock("1234")));
		String enc = Pin.encryptedPin("123456", "6222021234567890123", GlobalInfo.pinblockKey);
		// The 32-hex key becomes three-key form by appending its first 16 characters (K1 K2 K1, 48
		// hex, 24 bytes). Decrypting with DESede in ECB mode without padding must therefore give
		// the clear PIN block XORed with the PAN block.
		byte[] k = hex(GlobalInfo.pinblockKey + GlobalInfo.pinblockKey.substring(0, 16));
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		// 06123456FFFFFFFF xor 0000123456789012 (the 12 digits before the check digit)
		assertEquals("06122662A9876FED", Utils.bytesToHexString(c.doFinal(hex(enc))));
		// A different key must give a different ciphertext for the same PIN and card number.
		assertNotEquals(enc, Pin.encryptedPin("123456", "6222021234567890123", GlobalInfo.gyky));
	}

	/**
	 * Reads two hex characters per byte; the key and ciphertext passed in here have even lengths.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void theLoginScreenSavesThePasswordSoTheNextLaunchReadsItBack() throws Exception {
		Ui.register("j3saved01", "abc12345", "13903030001");
		Ui.login("j3saved01", "abc12345");
		// Logging in through the screen stores the password in the userinfo preferences, but not
		// as its plain text.
		String saved = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("password", "");
		assertFalse(saved.isEmpty());
		assertFalse(saved.contains("abc12345"));
		// Creating the opening screen is enough to load the saved name and password back into
		// GlobalInfo, with the password restored to its original text.
		Robolectric.buildActivity(Scene_Opening.class).create().get();
		assertEquals("j3saved01", GlobalInfo.userName);
		assertEquals("abc12345", GlobalInfo.password);
	}
}
