package com.quadevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.user.Scene_Login;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.encrypt.Base64Class;
import com.quadevik.utils.encrypt.RSAcode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Drives the real screens as a user does: starts the backend stand-in once, opens the screens that the app starts,
 * types, clicks, and waits for the requests that MyTask sends to the stand-in.
 */
public final class Ui {

	private static int port;

	private Ui() {
	}

	/**
	 * Starts the backend stand-in on a free loopback port and points GlobalInfo.baseUrl at it; every test then
	 * starts as a fresh launch does (GlobalInfo.initValue, reader unplugged).
	 */
	public static void startBackend() throws java.io.IOException {
		if (port == 0) {
			port = backend.Backend.start(0);
			System.setProperty("quadevik.baseUrl", "http://127.0.0.1:" + port + "/atm");
		}
		GlobalInfo.initValue();
		com.bbpos.cswiper.CSwiperController.unplug();
	}

	/** Creates a user on the stand-in as the register screens do: SMS code, then UserRegister with the encrypted password. */
	public static void register(String userName, String password, String mobile) throws Exception {
		post(NetBodyContent.smsRequestInfo.replaceFirst("mobileNumberReplace", mobile).replaceFirst("msgTypeReplace", "01"));
		String pwd = Base64Class.encodeToString(RSAcode.encryptByPublicKey(password.getBytes(), Base64Class.decode(GlobalInfo.pubkey.getBytes(), 0)), 0);
		String reply = post(NetBodyContent.registRequestInfo.replaceFirst("userNameReplace", java.util.regex.Matcher.quoteReplacement(userName)).replaceFirst("passWordReplace", pwd)
				.replaceFirst("mobileNumberReplace", mobile).replaceFirst("mobileMacReplace", backend.Backend.lastSms(mobile))
				.replaceFirst("identityTypeReplace", "01").replaceFirst("identityNumberReplace", "110101199003074477")
				.replaceFirst("realNameReplace", "张三").replaceFirst("channelIdReplace", GlobalInfo.channelId)
				.replaceFirst("question1Replace", "您的出生地是？").replaceFirst("answer1Replace", "北京"));
		if (!reply.contains("000000"))
			throw new AssertionError("register failed: " + reply);
	}

	/** A new user registered on the stand-in and logged in through the login screen (password abc123). */
	public static Scene_Main home(String userName, String mobile) throws Exception {
		register(userName, "abc123", mobile);
		return login(userName, "abc123");
	}

	/** Sends a request to the stand-in as the app does (for the other party of a job) and returns the decoded reply. */
	public static String post(String body) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(GlobalInfo.baseUrl).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(Utils.getEncodeInfo(GlobalInfo.getxmlheader() + body).getBytes("UTF-8"));
		String[] reply = new String(c.getInputStream().readAllBytes(), "UTF-8").split("\\|");
		return Utils.getdecodeInfo(reply[reply.length - 1]);
	}

	/** Logs in on the login screen, typing the password on the app's keyboard, and returns the main screen it opens. */
	public static Scene_Main login(String userName, String password) {
		Scene_Login login = Robolectric.buildActivity(Scene_Login.class).setup().get();
		type(login, R.id.username_edit, userName);
		click(login, R.id.password_bt);
		keys(password);
		click(login, R.id.login_bt);
		return next(login, Scene_Main.class);
	}

	/** Presses the keys of the open password keyboard (digits and lower-case letters), then its confirm key. */
	public static void keys(String text) {
		Dialog keyboard = dialog();
		for (char ch : text.toCharArray())
			keyboard.findViewById(ch >= '0' && ch <= '9' ? id("btn_key" + ch) : id("btn_key" + Character.toUpperCase(ch))).performClick();
		keyboard.findViewById(R.id.btn_enter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int id(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.quadevik");
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper until the condition holds: requests run on real threads and answer through it. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Waits until the screen starts another one and opens it, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (started[0] == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no screen; it shows: " + texts(from));
		if (!started[0].getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError(from.getClass().getSimpleName() + " started " + started[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, started[0]).setup().get();
	}

	public static void click(Activity screen, int id) {
		View v = screen.findViewById(id);
		if (v == null)
			throw new AssertionError("no view " + id + " on " + screen.getClass().getSimpleName());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a tab of the main screen and returns its page. */
	public static View tab(Scene_Main main, int radio, String tag) {
		click(main, radio);
		return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/**
	 * The screen started a picker for a result: opens it, taps the row (and the OK of the dialog a row may show) and
	 * hands the picker's result back to the screen, and returns it.
	 */
	public static Intent pick(Activity from, Class<? extends Activity> picker, int row) {
		Intent[] request = new Intent[1];
		if (!waitFor(() -> {
			for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null;)
				if (r.intent.getComponent().getClassName().equals(picker.getName()))
					request[0] = r.intent;
			return request[0] != null;
		}))
			throw new AssertionError("no " + picker.getSimpleName() + " started; " + toast());
		Activity list = next(from, picker);
		ListView lv = (ListView) list.findViewById(R.id.list);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		if (!waitFor(list::isFinishing))
			throw new AssertionError(picker.getSimpleName() + " did not close");
		shadowOf(from).receiveResult(request[0], shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return shadowOf(list).getResultIntent();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Every text the view tree shows, in order. */
	public static String texts(Object root) {
		View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView()
				: root instanceof Dialog ? ((Dialog) root).getWindow().getDecorView() : (View) root;
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** The amount the card reader encrypted for the confirm screen (3DES under the stand-in reader's key), in fen. */
	public static long readerAmount(Activity confirm) throws Exception {
		byte[] k = HexFormat.of().parseHex(com.bbpos.cswiper.CSwiperController.DEVICE_KEY), key = Arrays.copyOf(k, 24);
		System.arraycopy(k, 0, key, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
		return Long.parseLong(new String(c.doFinal(HexFormat.of().parseHex(confirm.getIntent().getStringExtra("amount_encode"))), 0, 12, "US-ASCII"));
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}
