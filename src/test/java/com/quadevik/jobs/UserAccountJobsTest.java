/*
 * Drives the app's account screens end to end under Robolectric against the backend that
 * Ui.startBackend starts before each test. The tests cover login, registration, logout, password
 * recovery and change, expired sessions, and the home banner and message dot. Tests create data
 * with Ui.register and Ui.login, build Scene_Main, tap its tab radio buttons and follow each
 * started activity with Ui.next. A screen that returns to the singleTask main screen is replayed
 * by back, which takes that screen's started intent through started and redelivers it to the same
 * main controller. GlobalInfo is static state shared by the app and the tests, so several checks
 * read or reset it directly.
 */
package com.quadevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import com.quadevik.R;
import com.quadevik.Ui;
import com.quadevik.scene.device.Scene_DeviceManager_Step1;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.lunch.Scene_Opening;
import com.quadevik.scene.msg.Scene_Message;
import com.quadevik.scene.user.Scene_AD;
import com.quadevik.scene.user.Scene_ChangePassword;
import com.quadevik.scene.user.Scene_GetBackPassword_Step1;
import com.quadevik.scene.user.Scene_GetBackPassword_Step2;
import com.quadevik.scene.user.Scene_Login;
import com.quadevik.scene.user.Scene_Login2;
import com.quadevik.scene.user.Scene_Question;
import com.quadevik.scene.user.Scene_RegAgreement;
import com.quadevik.scene.user.Scene_Register_Step1;
import com.quadevik.scene.user.Scene_Register_Step2;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserAccountJobsTest {

	@Before
	public void setUp() throws Exception {
		// The accounts, SMS codes and sessions the tests rely on live in this backend, so it is
		// started fresh before each test.
		Ui.startBackend();
	}

	@Test
	public void tabsAskForALoginThenHomeRecordsAndUserCentreShowTheUser() throws Exception {
		Ui.register("acct0101", "abc123", "13800080001");
		Ui.login("acct0101", "abc123");
		// The avatar upload needs the userId that Ui.login leaves in GlobalInfo. initValue then
		// runs, because the first tab click below expects a main screen that is not logged in.
		avatar();
		GlobalInfo.initValue();
		ActivityController<Scene_Main> c = Robolectric.buildActivity(Scene_Main.class).setup();
		Scene_Main main = c.get();
		// Tapping the records tab while logged out opens the login screen, and the checked tab
		// stays on home, as the next assertion shows.
		Ui.click(main, R.id.radio_button1);
		Scene_Login login = Ui.next(main, Scene_Login.class);
		assertTrue(((RadioButton) main.findViewById(R.id.radio_button0)).isChecked());
		// radio_button3 works without a login; its text includes the version held in GlobalInfo.
		Ui.click(main, R.id.radio_button3);
		assertTrue(Ui.texts(main), Ui.texts(main).contains("当前版本:" + GlobalInfo.currentVersion));
		Ui.click(main, R.id.radio_button0);
		// logIn ends by bringing main back through its new-intent path. The header then shows the
		// name and, because avatar uploaded a picture, the head icon.
		logIn(c, login, "acct0101", "abc123");
		assertEquals("acct0101", Ui.text(main, R.id.username_text));
		assertEquals(View.VISIBLE, main.findViewById(R.id.headicon_img).getVisibility());
		Ui.click(main, R.id.radio_button1);
		// The records list fills only after a network reply, so the text is polled; a new account
		// has no records yet.
		assertTrue(Ui.texts(main), Ui.waitFor(() -> Ui.texts(main).contains("暂无交易记录")));
		Ui.click(main, R.id.radio_button2);
		assertTrue(Ui.texts(main), Ui.texts(main).contains("个人中心 | acct0101"));
	}

	@Test
	public void loginAsksForTheNameAndShowsTheStandInsMessageForAWrongPassword() throws Exception {
		Ui.register("acct0201", "abc123", "13800080002");
		Scene_Login login = Robolectric.buildActivity(Scene_Login.class).setup().get();
		// An empty username is rejected with a toast before any request is made.
		Ui.click(login, R.id.login_bt);
		assertEquals("请输入用户名", Ui.toast());
		Ui.type(login, R.id.username_edit, "acct0201");
		// The password is not typed into a field: clicking the button opens a key dialog, and
		// Ui.keys presses its keys.
		Ui.click(login, R.id.password_bt);
		Ui.keys("abc999");
		Ui.click(login, R.id.login_bt);
		// The rejection comes back asynchronously from the backend, so the toast is polled, and
		// the global login flag must stay false.
		assertTrue(Ui.waitFor(() -> "用户名或密码错误".equals(Ui.toast())));
		assertFalse(GlobalInfo.isLogined);
	}

	@Test
	public void homeShowsTheMarketingBannerAndTheNewMessageDotUntilTheMessagesAreRead() {
		// With isNew false in the isNewComer preferences, the opening screen starts Scene_Main,
		// which started asserts. Main is then built from that very intent.
		RuntimeEnvironment.getApplication().getSharedPreferences("isNewComer", 0).edit().putBoolean("isNew", false).commit();
		Scene_Opening opening = Robolectric.buildActivity(Scene_Opening.class).setup().get();
		ActivityController<Scene_Main> c = Robolectric.buildActivity(Scene_Main.class, started(opening, Scene_Main.class)).setup();
		Scene_Main main = c.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.banner_layout).getVisibility());
		((ViewPager) main.findViewById(R.id.viewpager)).getChildAt(0).performClick();
		// The first banner page opens Scene_AD with the activityWebURL of the first entry in
		// GlobalInfo.addlist, and its WebView loads exactly that URL.
		Scene_AD ad = Ui.next(main, Scene_AD.class);
		assertEquals(GlobalInfo.addlist.get(0).get("activityWebURL"), ad.getIntent().getStringExtra("weburl"));
		assertEquals(ad.getIntent().getStringExtra("weburl"), shadowOf((WebView) ad.findViewById(R.id.page_web)).getLastLoadedUrl());

		assertEquals(View.VISIBLE, main.findViewById(R.id.msgtips_img).getVisibility());
		// Opening the messages clears GlobalInfo.hasnewmsg asynchronously. The dot is checked only
		// after a pause and resume, the point where main is expected to refresh it.
		Ui.click(main, R.id.msg_bt);
		Ui.next(main, Scene_Message.class);
		assertTrue(Ui.waitFor(() -> !GlobalInfo.hasnewmsg));
		c.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.msgtips_img).getVisibility());
	}

	@Test
	public void registerFromTheLoginScreenLogsTheNewUserIn() throws Exception {
		String phone = "13800080011";
		ActivityController<Scene_Main> c = Robolectric.buildActivity(Scene_Main.class).setup();
		// The user-centre tab needs a login, so it opens Scene_Login, whose register button starts
		// step one.
		Ui.click(c.get(), R.id.radio_button2);
		Scene_Login login = Ui.next(c.get(), Scene_Login.class);
		Ui.click(login, R.id.reg_bt);
		Scene_Register_Step1 step1 = Ui.next(login, Scene_Register_Step1.class);
		Ui.type(step1, R.id.phone_edit, phone);
		Ui.click(step1, R.id.verify_bt);
		// Passing null accepts any code the backend has sent to this number; the number is new, so
		// that is the code just requested.
		String code = sms(phone, null);
		Ui.click(step1, R.id.agreement_bt);
		Scene_RegAgreement agreement = Ui.next(step1, Scene_RegAgreement.class);
		// The agreement screen loads a page bundled as an asset, not a remote URL.
		assertEquals("file:///android_asset/agreement.html", shadowOf((WebView) agreement.findViewById(R.id.page_web)).getLastLoadedUrl());
		Ui.type(step1, R.id.verify_edit, code);
		((CheckBox) step1.findViewById(R.id.agreement_cb)).setChecked(true);
		Ui.click(step1, R.id.confirm_bt);
		Scene_Register_Step2 step2 = Ui.next(step1, Scene_Register_Step2.class);
		Ui.click(step2, R.id.password_bt);
		Ui.keys("abc123");
		Ui.click(step2, R.id.repassword_bt);
		Ui.keys("abc123");
		Ui.click(step2, R.id.question_bt);
		Scene_Question question = Ui.next(step2, Scene_Question.class);
		ListView list = (ListView) question.findViewById(R.id.list);
		// Robolectric does not route activity results on its own. After Scene_Question finishes,
		// its result code and intent are handed to step2 by hand, so step2 can show the question
		// picked at list position 3.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		assertTrue(question.isFinishing());
		shadowOf(step2).receiveResult(question.getIntent(), shadowOf(question).getResultCode(), shadowOf(question).getResultIntent());
		assertEquals("您的出生地是？", Ui.text(step2, R.id.question_bt));
		Ui.type(step2, R.id.answer_edit, "北京$1");
		Ui.click(step2, R.id.confirm_bt);
		// Step two starts main when registration succeeds. back delivers that intent; after that
		// the success toast shows and the header carries the phone number as the user name.
		back(c, step2);
		assertEquals("注册成功！", Ui.toast());
		assertEquals(phone, Ui.text(c.get(), R.id.username_text));
		// The phone number then works as a login name with the chosen password.
		assertEquals(phone, Ui.text(Ui.login(phone, "abc123"), R.id.username_text));
	}

	@Test
	public void logoutThenLoginAsTheReturningUserOrSwitchAccount() throws Exception {
		Ui.register("acct$li0301", "abc123", "13800080003");
		Ui.login("acct$li0301", "abc123");
		// As in the first test, the avatar upload and initValue give the account a picture before
		// the main screen is built.
		avatar();
		GlobalInfo.initValue();
		ActivityController<Scene_Main> c = loggedIn("acct$li0301", "abc123");
		Scene_Main main = c.get();
		Ui.click(main, R.id.radio_button2);
		Ui.click(main, R.id.quit_bt);
		// quit_bt asks for confirmation. Its positive button logs out, and the main looper is
		// idled so work posted by the click runs before the checks.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出登录状态", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GlobalInfo.isLogined);
		assertTrue(((RadioButton) main.findViewById(R.id.radio_button0)).isChecked());
		assertEquals("立即登录", Ui.text(main, R.id.username_text));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.headicon_img).getVisibility());

		Ui.click(main, R.id.radio_button2);
		// After logout, the user-centre tab opens Scene_Login2, which shows the last name and
		// avatar instead of asking for the name again.
		Scene_Login2 login2 = Ui.next(main, Scene_Login2.class);
		assertEquals("acct$li0301", Ui.text(login2, R.id.name_text));
		assertEquals(View.VISIBLE, login2.findViewById(R.id.headicon_img).getVisibility());
		// change_bt starts Scene_Login for another account. Ui.next consumes that start, while the
		// test goes on logging in from login2 with the remembered name.
		Ui.click(login2, R.id.change_bt);
		Ui.next(login2, Scene_Login.class);
		Ui.click(login2, R.id.password_bt);
		Ui.keys("abc123");
		Ui.click(login2, R.id.login_bt);
		// login2 finishes on success. Main is only paused and resumed afterwards, and the header
		// check relies on that resume.
		assertTrue(Ui.waitFor(login2::isFinishing));
		c.pause().resume();
		assertTrue(GlobalInfo.isLogined);
		assertEquals("acct$li0301", Ui.text(main, R.id.username_text));
	}

	@Test
	public void recoverThePasswordWithTheSecurityAnswer() throws Exception {
		Ui.register("acct$li0401", "abc123", "13800080004");
		Scene_Login login = Robolectric.buildActivity(Scene_Login.class).setup().get();
		Ui.click(login, R.id.forget_bt);
		// The recovery flow looks up the account by name, and step two shows the question that
		// Ui.register set.
		Scene_GetBackPassword_Step1 step1 = Ui.next(login, Scene_GetBackPassword_Step1.class);
		Ui.type(step1, R.id.username_edit, "acct$li0401");
		Ui.click(step1, R.id.confirm_bt);
		Scene_GetBackPassword_Step2 step2 = Ui.next(step1, Scene_GetBackPassword_Step2.class);
		assertEquals("您的出生地是？", Ui.text(step2, R.id.question_text));
		Ui.type(step2, R.id.answer_edit, "北京$1");
		Ui.click(step2, R.id.newpwd_bt);
		Ui.keys("xyz789");
		Ui.click(step2, R.id.repwd_bt);
		Ui.keys("xyz789");
		Ui.click(step2, R.id.confirm_bt);
		// The first answer is wrong and keeps the user on step two with an error toast. The
		// corrected answer leads to a new Scene_Login with a success toast.
		assertTrue(Ui.waitFor(() -> "密保问题答案错误".equals(Ui.toast())));
		Ui.type(step2, R.id.answer_edit, "北京");
		Ui.click(step2, R.id.confirm_bt);
		Scene_Login again = Ui.next(step2, Scene_Login.class);
		assertEquals("重置密码成功", Ui.toast());
		Ui.type(again, R.id.username_edit, "acct$li0401");
		Ui.click(again, R.id.password_bt);
		Ui.keys("abc123");
		Ui.click(again, R.id.login_bt);
		// The old password must now fail and the new one must log in.
		assertTrue(Ui.waitFor(() -> "用户名或密码错误".equals(Ui.toast())));
		assertEquals("acct$li0401", Ui.text(Ui.login("acct$li0401", "xyz789"), R.id.username_text));
	}

	@Test
	public void changeThePasswordFromTheUserCentre() throws Exception {
		String phone = "13800080005";
		Ui.register("acct$li0501", "abc123", phone);
		// The registration code is kept so that sms waits for a fresh code instead of returning
		// this one.
		String registerCode = backend.Backend.lastSms(phone);
		Scene_Main main = loggedIn("acct$li0501", "abc123").get();
		Ui.click(main, R.id.radio_button2);
		// In the user centre, button4_bt opens the change-password screen. That screen takes the
		// old password, the new one twice and an SMS code for the phone.
		Ui.click(main, R.id.button4_bt);
		Scene_ChangePassword change = Ui.next(main, Scene_ChangePassword.class);
		Ui.click(change, R.id.oldpwd_bt);
		Ui.keys("abc123");
		Ui.click(change, R.id.newpwd_bt);
		Ui.keys("new456");
		Ui.click(change, R.id.repwd_bt);
		Ui.keys("new456");
		Ui.type(change, R.id.phone_edit, phone);
		Ui.click(change, R.id.verify_bt);
		Ui.type(change, R.id.verify_edit, sms(phone, registerCode));
		Ui.click(change, R.id.confirm_bt);
		// On success the screen finishes itself and shows a toast; a fresh login with the new
		// password proves the change.
		assertTrue(Ui.waitFor(change::isFinishing));
		assertEquals("修改密码成功", Ui.toast());
		assertEquals("acct$li0501", Ui.text(Ui.login("acct$li0501", "new456"), R.id.username_text));
	}

	@Test
	public void expiredLoginGoesToTheLoginScreenOrToTheMainScreensDialog() throws Exception {
		Ui.register("acct0601", "abc123", "13800080006");
		ActivityController<Scene_Main> c = loggedIn("acct0601", "abc123");
		Scene_Main main = c.get();
		// Expiring sessions on the backend makes the next authenticated request fail. Here the
		// records tab's request sends the user to Scene_Login with an expiry toast and clears the
		// login flag.
		backend.Backend.expireSessions();
		Ui.click(main, R.id.radio_button1);
		Scene_Login login = Ui.next(main, Scene_Login.class);
		assertEquals("登录已失效，请重新登录", Ui.toast());
		assertFalse(GlobalInfo.isLogined);

		// Second case: the expiry is hit from the device manager, which returns to main; main then
		// reports the expiry in a dialog instead.
		logIn(c, login, "acct0601", "abc123");
		Ui.click(main, R.id.radio_button2);
		backend.Backend.expireSessions();
		Ui.click(main, R.id.button5_bt);
		Scene_DeviceManager_Step1 devices = Ui.next(main, Scene_DeviceManager_Step1.class);
		back(c, devices);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("登录已失效，请重新登录", shadowOf(dialog).getMessage().toString());
		assertFalse(GlobalInfo.isLogined);
		// Confirming the dialog resets main to the logged-out home tab, and the user-centre tab
		// then opens Scene_Login rather than Scene_Login2.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((RadioButton) main.findViewById(R.id.radio_button0)).isChecked());
		assertEquals("立即登录", Ui.text(main, R.id.username_text));
		Ui.click(main, R.id.radio_button2);
		Ui.next(main, Scene_Login.class);
	}

	@Test
	public void backKeyOnTheMainScreenAsksBeforeQuitting() {
		Scene_Main main = Robolectric.buildActivity(Scene_Main.class).setup().get();
		// Back on main shows a quit confirmation. Its negative button dismisses it, and main keeps
		// running.
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出超级转账", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
	}

	/** A fresh main screen, logged in through the login screen its user-centre tab opens. */
	private static ActivityController<Scene_Main> loggedIn(String user, String pwd) {
		// setup runs create, start and resume, so the tab click lands on a visible activity.
		ActivityController<Scene_Main> c = Robolectric.buildActivity(Scene_Main.class).setup();
		Ui.click(c.get(), R.id.radio_button2);
		logIn(c, Ui.next(c.get(), Scene_Login.class), user, pwd);
		return c;
	}

	/**
	 * Enters the credentials as a user would, then hands the Scene_Main intent that login starts
	 * on success back to this controller. That way the header checks read the same main instance.
	 */
	private static void logIn(ActivityController<Scene_Main> main, Scene_Login login, String user, String pwd) {
		Ui.type(login, R.id.username_edit, user);
		Ui.click(login, R.id.password_bt);
		Ui.keys(pwd);
		Ui.click(login, R.id.login_bt);
		back(main, login);
	}

	/** The screen started the main screen: the main screen already open comes back to the front (singleTask). */
	private static void back(ActivityController<Scene_Main> main, Activity from) {
		// A singleTask activity is paused before onNewIntent and resumed after it, so this order
		// is kept.
		main.pause().newIntent(started(from, Scene_Main.class)).resume();
	}

	private static Intent started(Activity from, Class<?> screen) {
		// A one-element array lets the lambda store the intent it polls for.
		// getNextStartedActivity removes intents from the shadow's queue in order, so each start
		// can be taken once and any earlier unread start comes out first. The assertion message
		// lists the screen's texts to show where it stopped.
		Intent[] started = new Intent[1];
		assertTrue(Ui.texts(from), Ui.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null));
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** The SMS code the stand-in sent to the number (other than the one before), once the screen has had its reply. */
	private static String sms(String mobile, String before) {
		// The first wait makes sure a code other than before exists; the second, wall-clock wait
		// lets the screen's task deliver its reply before the code is typed.
		assertTrue(Ui.waitFor(() -> backend.Backend.lastSms(mobile) != null && !backend.Backend.lastSms(mobile).equals(before)));
		long end = System.currentTimeMillis() + 2500;	// MyTask hands the reply on within a second
		Ui.waitFor(() -> System.currentTimeMillis() > end);
		return backend.Backend.lastSms(mobile);
	}

	/** The logged-in user uploads an avatar (as the user centre does with a picture). */
	private static void avatar() throws Exception {
		// Fills the user id and image placeholders of the request template, prepends the XML
		// header and applies the app's transport encoding. A non-empty response body counts as the
		// upload having been answered.
		String body = NetBodyContent.ChangeUserImgRequestInfo.replaceFirst("userIdReplace", GlobalInfo.userId).replaceFirst("userImgReplace", "iVBORw0KGgo=");
		java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(GlobalInfo.baseUrl).openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(Utils.getEncodeInfo(GlobalInfo.getxmlheader() + body).getBytes("UTF-8"));
		assertTrue(http.getInputStream().readAllBytes().length > 0);
	}

}
