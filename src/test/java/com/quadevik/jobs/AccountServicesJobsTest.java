/*
 * Drives the app's account screens from end to end under Robolectric, one scenario per test: bank
 * card, real-name certification with a photo, avatar, messages, help and about pages, feedback,
 * channel change, update and sharing. Each test moves through the app by clicking a view, taking
 * the intent that screen started, building the target activity from it and asserting on shown
 * texts, toasts and dialogs. The private helpers keep an ActivityController when a screen must
 * later be paused and resumed. They also feed in the camera's result and the chat app's reply
 * through WXEntryActivity. Some tests change static state that later tests also see, such as
 * GlobalInfo fields and the version the backend offers; the update test puts the version back in a
 * finally block.
 */
package com.quadevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;

import com.quadevik.R;
import com.quadevik.Ui;
import com.quadevik.scene.help.Scene_FeeRule;
import com.quadevik.scene.help.Scene_Help;
import com.quadevik.scene.help.Scene_Instructions;
import com.quadevik.scene.help.Scene_Payment;
import com.quadevik.scene.help.Scene_PhoneList;
import com.quadevik.scene.help.Scene_SupportInBank;
import com.quadevik.scene.help.Scene_SupportOutBank;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.lunch.Scene_Opening;
import com.quadevik.scene.lunch.Scene_ShowHow;
import com.quadevik.scene.more.Scene_About;
import com.quadevik.scene.more.Scene_ChangeChannel;
import com.quadevik.scene.more.Scene_FeedBack;
import com.quadevik.scene.more.Scene_Recommend;
import com.quadevik.scene.more.Scene_Update;
import com.quadevik.scene.more.Scene_VersionExplain;
import com.quadevik.scene.msg.Scene_Message;
import com.quadevik.scene.msg.Scene_MessageDetail;
import com.quadevik.scene.security.Scene_Camera;
import com.quadevik.scene.security.Scene_ModifyRealInfo;
import com.quadevik.scene.security.Scene_Security;
import com.quadevik.scene.security.Scene_UploadPhoto;
import com.quadevik.scene.transfer.Scene_Transfer_BankList;
import com.quadevik.scene.user.Scene_AddCardInfo;
import com.quadevik.scene.user.Scene_Login;
import com.quadevik.scene.user.Scene_MyCard;
import com.quadevik.scene.user.Scene_MyCardStatusWithoutCard;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric simulates activities, dialogs, toasts and the main looper inside the JVM, so screens
 * are built and driven directly without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesJobsTest {

	/**
	 * Runs before every test; each test then registers its own user name and phone number.
	 */
	@Before
	public void setUp() throws Exception {
		Ui.startBackend();
	}

	@Test
	public void myCardIsAddedShownAndDeleted() throws Exception {
		Ui.register("j11cardusr", "abc123", "13500050001");
		Scene_Main main = Ui.login("j11cardusr", "abc123");
		View uc = Ui.tab(main, R.id.radio_button2, "usercenter");
		// The same user-centre button leads to the no-card screen while the user has no card and
		// to the card screen once one exists, as the later steps check.
		uc.findViewById(R.id.button2_bt).performClick();
		Scene_MyCardStatusWithoutCard none = Ui.next(main, Scene_MyCardStatusWithoutCard.class);
		Ui.click(none, R.id.add_bt);
		Scene_AddCardInfo add = Ui.next(none, Scene_AddCardInfo.class);
		Ui.type(add, R.id.receivename_edit, "张三");
		Ui.type(add, R.id.receiveaccount_edit, "6222020000000001234");
		Ui.click(add, R.id.confirm_bt);
		Scene_MyCard card = Ui.next(add, Scene_MyCard.class);
		assertEquals("恭喜您添加成功", Ui.toast());
		// The whole screen text is the assertion message, so a failing run shows what was actually
		// displayed.
		assertTrue(Ui.texts(card), Ui.texts(card).contains("工商银行 | 张三"));

		uc.findViewById(R.id.button2_bt).performClick();
		card = Ui.next(main, Scene_MyCard.class);
		// Reopened from the user centre, the row also carries the leading digits of the account
		// number after the name.
		assertTrue(Ui.texts(card), Ui.texts(card).contains("工商银行 | 张三 | 6222"));
		GlobalInfo.defaultAccount = null;	// the app was restarted: the card screen comes back from its extras alone
		// setup() runs create, start and resume, so the rebuilt screen lays itself out from its
		// intent while GlobalInfo.defaultAccount is null.
		Scene_MyCard restored = Robolectric.buildActivity(Scene_MyCard.class, card.getIntent()).setup().get();
		Ui.click(restored, R.id.edit_bt);
		// Edit must open the add screen with the holder's name already filled in from the restored
		// card.
		assertEquals("张三", Ui.text(Ui.next(restored, Scene_AddCardInfo.class), R.id.receivename_edit));
		// Deletion runs on the first card screen, not the restored one, and needs the positive
		// button of the confirmation dialog.
		Ui.click(card, R.id.delete_bt);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After deletion both the card screen and the user-centre button lead back to the no-card
		// screen.
		Ui.next(card, Scene_MyCardStatusWithoutCard.class);
		uc.findViewById(R.id.button2_bt).performClick();
		Ui.next(main, Scene_MyCardStatusWithoutCard.class);

		GlobalInfo.mycardtemp = null;	// no no-card screen before it: the add screen opened with a number and a name but no operation type adds the card
		// Only the number and the name go in as extras; no operation-type extra is set.
		Intent prefilled = new Intent(main, Scene_AddCardInfo.class).putExtra("accountNumber", "6222020000000005678").putExtra("accountName", "李四");
		add = Robolectric.buildActivity(Scene_AddCardInfo.class, prefilled).setup().get();
		// Confirm is pressed without typing anything, so the prefilled extras alone must be enough
		// to add the card.
		Ui.click(add, R.id.confirm_bt);
		card = Ui.next(add, Scene_MyCard.class);
		assertEquals("恭喜您添加成功", Ui.toast());
		assertTrue(Ui.texts(card), Ui.texts(card).contains("工商银行 | 李四"));
	}

	@Test
	public void securityCertificationPutsTheUserUnderReview() throws Exception {
		Ui.register("j11secusr", "abc123", "13500050002");
		// Uses the local login helper instead of the shared one so the main screen's controller is
		// kept for the resume at the end.
		ActivityController<Scene_Main> mainCtl = login("j11secusr", "abc123");
		Scene_Main main = mainCtl.get();
		Ui.tab(main, R.id.radio_button2, "usercenter").findViewById(R.id.button1_bt).performClick();
		// The controller is kept so the security screen can be paused and resumed after the
		// upload, which is when it must show the new status.
		ActivityController<Scene_Security> secCtl = nextCtl(main, Scene_Security.class);
		Scene_Security security = secCtl.get();
		assertTrue(Ui.texts(security), Ui.texts(security).contains("未认证"));
		Ui.click(security, R.id.confirm_bt);
		Scene_ModifyRealInfo info = Ui.next(security, Scene_ModifyRealInfo.class);
		Ui.type(info, R.id.name_edit, "李四");
		Ui.type(info, R.id.card_edit, "110101199003074477");
		Ui.click(info, R.id.confirm_bt);
		ActivityController<Scene_UploadPhoto> upCtl = nextCtl(info, Scene_UploadPhoto.class);
		Scene_UploadPhoto upload = upCtl.get();
		// The info screen must close itself when it hands over to the upload screen.
		assertTrue(info.isFinishing());
		Ui.click(upload, R.id.getphoto_bt);
		// The upload screen's controller is passed, so it is stopped and restarted around the
		// photo result.
		photoFromCamera(upload, upCtl);
		// content2_layout must become visible once a photo has been received.
		assertEquals(View.VISIBLE, upload.findViewById(R.id.content2_layout).getVisibility());
		Ui.click(upload, R.id.confirm1_bt);
		// The upload screen finishes only after the server reply, so this waits instead of
		// checking once.
		assertTrue(Ui.waitFor(upload::isFinishing));
		assertEquals("提交成功，我们将尽快完成验证工作！", Ui.toast());
		// Pausing and resuming the security screen must make it show the new status.
		secCtl.pause().resume();
		assertTrue(Ui.texts(security), Ui.texts(security).contains("认证中"));
		mainCtl.pause().resume();
		assertTrue(Ui.texts(main), Ui.texts(main).contains("认证中"));
	}

	@Test
	public void certificationSendsANameWithADollarSign() throws Exception {
		Ui.home("i18secusr", "13518000001");
		// Built directly, without the security screen in front of it.
		Scene_ModifyRealInfo info = Robolectric.buildActivity(Scene_ModifyRealInfo.class).setup().get();
		Ui.type(info, R.id.name_edit, "李$四");
		Ui.type(info, R.id.card_edit, "110101199003074477");
		Ui.click(info, R.id.confirm_bt);
		ActivityController<Scene_UploadPhoto> upCtl = nextCtl(info, Scene_UploadPhoto.class);
		Ui.click(upCtl.get(), R.id.getphoto_bt);
		photoFromCamera(upCtl.get(), upCtl);
		Ui.click(upCtl.get(), R.id.confirm1_bt);
		assertTrue(Ui.waitFor(upCtl.get()::isFinishing));
		assertEquals("提交成功，我们将尽快完成验证工作！", Ui.toast());
	}

	@Test
	public void newAvatarShowsInUserCentreAndOnHome() throws Exception {
		Ui.register("j11iconusr", "abc123", "13500050003");
		Scene_Main main = Ui.login("j11iconusr", "abc123");
		View uc = Ui.tab(main, R.id.radio_button2, "usercenter");
		((Spinner) uc.findViewById(R.id.select_sp)).setSelection(1);
		// Running the main looper lets the spinner's selection callback run before the started
		// activity is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// No controller is passed: the main screen stays resumed while the result goes in.
		photoFromCamera(main, null);
		assertTrue(Ui.waitFor(() -> "头像上传成功".equals(Ui.toast())));
		assertNotNull(((ImageView) uc.findViewById(R.id.headicon_img)).getDrawable());
		View home = Ui.tab(main, R.id.radio_button0, "home");
		assertEquals(View.VISIBLE, home.findViewById(R.id.headicon_img).getVisibility());
		// The image path must end in a query such as "action=img&userId=7&imgName=head12_1png",
		// where the digits may vary.
		assertTrue(GlobalInfo.imgPath, GlobalInfo.imgPath.matches(".*action=img&userId=\\d+&imgName=head\\d+_1png"));
	}

	@Test
	public void messagesAreReadAndSharedAndTheDotGoes() throws Exception {
		// Starts through the opening screen and guide rather than login, with the unread dot
		// expected on home.
		ActivityController<Scene_Main> mainCtl = launch();
		Scene_Main main = mainCtl.get();
		View home = main.getSupportFragmentManager().findFragmentByTag("home").getView();
		assertEquals(View.VISIBLE, home.findViewById(R.id.msgtips_img).getVisibility());
		home.findViewById(R.id.msg_bt).performClick();
		Scene_Message msgs = Ui.next(main, Scene_Message.class);
		ListView list = (ListView) msgs.findViewById(R.id.list);
		// The list is filled from a server reply, so this waits until the adapter has at least one
		// row.
		assertTrue(Ui.waitFor(() -> list.getAdapter().getCount() > 0));
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(Ui.texts(row), Ui.texts(row).contains("春节期间到账时间调整"));
		// Item click with position 0 and id 0 opens the first message's detail screen.
		list.performItemClick(row, 0, 0);
		ActivityController<Scene_MessageDetail> detailCtl = nextCtl(msgs, Scene_MessageDetail.class);
		Scene_MessageDetail detail = detailCtl.get();
		assertTrue(Ui.texts(detail), Ui.texts(detail).contains("春节期间跨行转账将于节后第一个工作日到账"));
		// bt2 on the detail screen sends a chat share, which chatAnswers then completes.
		Ui.click(detail, R.id.bt2);
		chatAnswers(detail);
		// The share toast appears only after the detail screen has been paused and resumed.
		detailCtl.pause().resume();
		assertEquals("微信分享成功", Ui.toast());
		mainCtl.pause().resume();
		// The home view looked up before the message was read is still the live one, and its dot
		// must now be gone.
		assertEquals(View.GONE, home.findViewById(R.id.msgtips_img).getVisibility());
	}

	@Test
	public void helpAboutVersionAndRecommendPagesOpen() throws Exception {
		// Built without a login: these pages need no user.
		Scene_Main main = Robolectric.buildActivity(Scene_Main.class).setup().get();
		View more = Ui.tab(main, R.id.radio_button3, "more");
		more.findViewById(R.id.button7_bt).performClick();
		Scene_Help help = Ui.next(main, Scene_Help.class);
		Ui.click(help, R.id.button1_bt);
		Ui.next(help, Scene_Instructions.class);
		Ui.click(help, R.id.button2_bt);
		Ui.next(help, Scene_Payment.class);
		Ui.click(help, R.id.button3_bt);
		Scene_Transfer_BankList banks = Ui.next(help, Scene_Transfer_BankList.class);
		assertTrue(Ui.texts(banks), Ui.texts(banks).contains("转出卡支持列表"));
		// From the bank list, info_text opens the list of supported outgoing banks.
		Ui.click(banks, R.id.info_text);
		Ui.next(banks, Scene_SupportOutBank.class);
		Ui.click(help, R.id.button5_bt);
		Ui.next(help, Scene_PhoneList.class);
		Ui.click(help, R.id.button6_bt);
		Ui.next(help, Scene_SupportInBank.class);
		Ui.click(help, R.id.button4_bt);
		Scene_FeeRule fee = Ui.next(help, Scene_FeeRule.class);
		// By these rules a 100.00 transfer costs 0.50, which is raised to the 2.00 minimum, and a
		// 10000.00 transfer costs 50.00, which is capped at 25.00.
		assertTrue(Ui.texts(fee), Ui.texts(fee).contains("按交易金额的0.5%收取，每笔交易最少收取2.00元服务费，服务费25.00元封顶。"));
		assertTrue(Ui.texts(fee), Ui.texts(fee).contains("按交易金额的0.6%收取，每笔交易最少收取3.00元服务费，服务费30.00元封顶。"));

		more.findViewById(R.id.button2_bt).performClick();
		Ui.next(main, Scene_VersionExplain.class);
		more.findViewById(R.id.button9_bt).performClick();
		Ui.next(main, Scene_Recommend.class);
		more.findViewById(R.id.button4_bt).performClick();
		Scene_About about = Ui.next(main, Scene_About.class);
		Ui.click(about, R.id.button1_bt);
		Scene_ShowHow guide = Ui.next(about, Scene_ShowHow.class);
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2, false);
		Ui.click(guide, R.id.next_bt);
		assertTrue(guide.isFinishing());
		Ui.click(about, R.id.button2_bt);
		((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button click is handled through the main looper, so the looper must run
		// before the dial intent appears.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tel:95516", shadowOf(about).getNextStartedActivity().getDataString());
		PackageInfo app = about.getPackageManager().getPackageInfo(about.getPackageName(), PackageManager.GET_PERMISSIONS);
		// The manifest must request CALL_PHONE for the dial intent above.
		assertTrue(Arrays.asList(app.requestedPermissions).contains(Manifest.permission.CALL_PHONE));
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		Ui.register("j11feedusr", "abc123", "13500050004");
		Scene_Main main = Ui.login("j11feedusr", "abc123");
		Ui.tab(main, R.id.radio_button3, "more").findViewById(R.id.button5_bt).performClick();
		Scene_FeedBack feedback = Ui.next(main, Scene_FeedBack.class);
		Ui.click(feedback, R.id.confirm_bt);
		// An empty submission is refused with a toast before any request is sent.
		assertEquals("请输入意见或建议！", Ui.toast());
		Ui.type(feedback, R.id.input_edit, "希望增加夜间模式");
		Ui.click(feedback, R.id.confirm_bt);
		assertTrue(Ui.waitFor(() -> "提交成功，谢谢关注。".equals(Ui.toast())));
		// After a successful submission the input box is emptied.
		assertEquals("", Ui.texts(feedback.findViewById(R.id.input_edit)));
	}

	@Test
	public void channelIsChangedWithThePassword() throws Exception {
		Ui.register("j11chanusr", "abc123", "13500050005");
		Scene_Main main = Ui.login("j11chanusr", "abc123");
		Ui.tab(main, R.id.radio_button3, "more").findViewById(R.id.button8_bt).performClick();
		Scene_ChangeChannel channel = Ui.next(main, Scene_ChangeChannel.class);
		Ui.type(channel, R.id.channel_edit, "80001");
		// The password is entered through the keypad opened from pwd_bt, not typed into a text
		// field.
		Ui.click(channel, R.id.pwd_bt);
		Ui.keys("abc999");
		Ui.click(channel, R.id.confirm_bt);
		assertTrue(Ui.waitFor(() -> "登录密码错误".equals(Ui.toast())));
		// The wrong password is cleared from pwd_bt before the correct one is entered.
		Ui.type(channel, R.id.pwd_bt, "");
		Ui.click(channel, R.id.pwd_bt);
		Ui.keys("abc123");
		Ui.click(channel, R.id.confirm_bt);
		assertTrue(Ui.waitFor(() -> "渠道号修改成功！".equals(Ui.toast())));
		// A successful change also updates GlobalInfo.channelId.
		assertEquals("80001", GlobalInfo.channelId);
	}

	@Test
	public void aNewerVersionOpensItsUrlThroughTheUpdatePage() throws Exception {
		// The backend offers 1.1.0 only for this test; the finally block restores 1.0.0 so later
		// tests in the same JVM see no update.
		backend.Backend.offerVersion("1.1.0", "0", "新版本1.1.0");
		try {
			Scene_Main main = launch().get();
			Ui.tab(main, R.id.radio_button3, "more").findViewById(R.id.button3_bt).performClick();
			Scene_Update update = Ui.next(main, Scene_Update.class);
			assertTrue(Ui.texts(update), Ui.texts(update).contains("1.1.0"));
			Ui.click(update, R.id.confirm_bt);
			Intent view = shadowOf(update).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// Confirm must open the download URL with ACTION_VIEW.
			assertTrue(view.getDataString(), view.getDataString().endsWith("/atm?action=apk"));
		} finally {
			backend.Backend.offerVersion("1.0.0", "0", "当前已是最新版本");
		}
	}

	@Test
	public void theAppIsSharedByChatBlogAndSms() {
		ActivityController<Scene_Main> ctl = Robolectric.buildActivity(Scene_Main.class).setup();
		Scene_Main main = ctl.get();
		View more = Ui.tab(main, R.id.radio_button3, "more");
		// Both bt2 and bt3 in the share dialog go through the chat entry activity and end with the
		// same toast.
		for (int chat : new int[] { R.id.bt2, R.id.bt3 }) {
			more.findViewById(R.id.button6_bt).performClick();
			Ui.dialog().findViewById(chat).performClick();
			chatAnswers(main);
			ctl.pause().resume();
			assertEquals("微信分享成功", Ui.toast());
		}
		more.findViewById(R.id.button6_bt).performClick();
		Ui.dialog().findViewById(R.id.bt1).performClick();
		Intent[] back = new Intent[1];
		// The blog share answers through onNewIntent, so the started intent is captured and handed
		// back to the same screen.
		assertTrue(Ui.waitFor(() -> (back[0] = shadowOf(main).getNextStartedActivity()) != null));
		ctl.newIntent(back[0]);
		assertEquals("微博分享成功", Ui.toast());
		more.findViewById(R.id.button6_bt).performClick();
		Ui.dialog().findViewById(R.id.bt4).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		// The SMS share sets the mms-sms type and puts a body containing the download link.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains("http://download-site.example"));
	}

	// ---------------------------------------------------------------- helpers

	/** Like Ui.next, but keeps the controller so the screen can be paused and resumed. */
	private static <T extends Activity> ActivityController<T> nextCtl(Activity from, Class<T> screen) {
		// A one-element array lets the lambda store the intent it polls for, since captured locals
		// must be effectively final.
		Intent[] started = new Intent[1];
		Ui.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		// The message carries the source screen's texts so a failure shows where the flow stopped.
		assertNotNull(from.getClass().getSimpleName() + " started no screen: " + Ui.texts(from), started[0]);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		// The controller is returned after setup(), with the new screen resumed, so callers can
		// pause and resume it later.
		return Robolectric.buildActivity(screen, started[0]).setup();
	}

	/**
	 * Logs in through the login screen itself and returns the main screen's controller, unlike the
	 * shared login that returns only the screen.
	 */
	private static ActivityController<Scene_Main> login(String user, String pwd) {
		Scene_Login login = Robolectric.buildActivity(Scene_Login.class).setup().get();
		Ui.type(login, R.id.username_edit, user);
		Ui.click(login, R.id.password_bt);
		Ui.keys(pwd);
		Ui.click(login, R.id.login_bt);
		return nextCtl(login, Scene_Main.class);
	}

	/** Starts the app from the launcher through the guide (AtmInit) to the main screen. */
	private static ActivityController<Scene_Main> launch() {
		// The opening screen must start the guide; the guide's third page then leads to the main
		// screen.
		Scene_Opening opening = Robolectric.buildActivity(Scene_Opening.class).setup().get();
		Scene_ShowHow guide = Ui.next(opening, Scene_ShowHow.class);
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2, false);
		Ui.click(guide, R.id.next_bt);
		return nextCtl(guide, Scene_Main.class);
	}

	/** The camera gives no frames here: feeds the screen what Scene_Camera returns for a rear-camera photo. */
	private static void photoFromCamera(Activity screen, ActivityController<? extends Activity> ctl) {
		// The request intent is used again below, where Robolectric matches it to its request code
		// when the result comes back.
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Scene_Camera.class.getName(), started.getComponent().getClassName());
		Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		Intent data = new Intent().putExtra("bitmap", photo).putExtra("isfacecarema", false);
		// With a controller, the screen is stopped before the result and restarted after it, the
		// order Android uses when another activity covered it.
		if (ctl != null)
			ctl.pause().stop();
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, data);
		if (ctl != null)
			ctl.restart().resume();
		// Lets any work the result handler posted run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chat stand-in answers through the app's entry activity, as the chat app does. */
	private static void chatAnswers(Activity from) {
		// The intent the share started must target WXEntryActivity; building that activity from it
		// lets the app handle the reply as it would from the chat app.
		Intent entry = shadowOf(from).getNextStartedActivity();
		assertNotNull("no chat share was sent", entry);
		assertEquals(WXEntryActivity.class.getName(), entry.getComponent().getClassName());
		Robolectric.buildActivity(WXEntryActivity.class, entry).setup();
	}
}
