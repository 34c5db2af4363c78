/*
 * Drives the card-reader flows from end to end: ordering readers with three ways to pay, balance
 * checks with the simulated reader, and the device manager for unbinding cards and handing a
 * reader to another user. CSwiperController stands in for the reader: plugIn gives it a ksn,
 * swipeCard reports whether the open screen took a card, and unplug removes it. The tests expect a
 * ksn first used by one user to be bound to that user: another user who plugs it in gets a
 * refusal, and its cards and transfer appear in that owner's device manager. Private helpers share
 * the common walks: placing an order, opening or running a balance check, and reaching the device
 * manager or unbinding a row. The afternoon test changes the default time zone and restores it in
 * a finally block.
 */
package com.quadevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quadevik.R;
import com.quadevik.Ui;
import com.bbpos.cswiper.CSwiperController;
import com.quadevik.scene.balancecheck.Scene_BalanceCheck;
import com.quadevik.scene.balancecheck.Scene_CheckResult;
import com.quadevik.scene.device.Scene_AssignmentResult;
import com.quadevik.scene.device.Scene_BuyDevice;
import com.quadevik.scene.device.Scene_BuyEntry;
import com.quadevik.scene.device.Scene_BuyResult;
import com.quadevik.scene.device.Scene_BuyWithCreditCard;
import com.quadevik.scene.device.Scene_DeviceAssignment;
import com.quadevik.scene.device.Scene_DeviceBankCard;
import com.quadevik.scene.device.Scene_DeviceManager_Step1;
import com.quadevik.scene.device.Scene_DeviceManager_Step2;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.transfer.Scene_Transfer_WithPos;
import com.quadevik.scene.transfer.Scene_Transfer_WithoutCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	/**
	 * Runs before every test; each test registers its own users and readers.
	 */
	@Before
	public void setUp() throws Exception {
		Ui.startBackend();
	}

	/** Lets the main looper run for a while, for a reply that shows nothing on the screen. */
	private static void pause(long ms) {
		// The deadline is wall-clock time, so the wait is real time; for example, 2500 ms waits
		// about 2.5 seconds.
		long end = System.currentTimeMillis() + ms;
		Ui.waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Orders two black and one white reader from the More page; a wrong phone is tried first, then 13600060001. */
	private static Scene_BuyDevice order(Scene_Main main, String wrongPhone) {
		Ui.tab(main, R.id.radio_button3, "more").findViewById(R.id.button1_bt).performClick();
		Scene_BuyEntry entry = Ui.next(main, Scene_BuyEntry.class);
		assertTrue(Ui.texts(entry), Ui.texts(entry).contains("99.00"));
		Ui.click(entry, R.id.add1_bt);
		Ui.click(entry, R.id.add1_bt);
		Ui.click(entry, R.id.add2_bt);
		Ui.type(entry, R.id.receivename_edit, "李四");
		Ui.type(entry, R.id.receiveaddress_edit, "北京市海淀区中关村大街1号");
		Ui.type(entry, R.id.receivephone_edit, wrongPhone);
		Ui.click(entry, R.id.confirm_bt);
		// Every wrong phone gets the same length message: "1360006000" has 10 digits and
		// "136000600411" has 12, and "23600060051" has 11 digits but starts with 2.
		assertEquals("手机号格式不正确，长度为11位。", Ui.toast());
		Ui.type(entry, R.id.receivephone_edit, "13600060001");
		Ui.click(entry, R.id.confirm_bt);
		return Ui.next(entry, Scene_BuyDevice.class);
	}

	@Test
	public void buyReadersPayByCreditCardAndSeeTheOrderInRecords() throws Exception {
		Ui.register("dvbuyer1", "pass1234", "13600060001");
		Scene_Main main = Ui.login("dvbuyer1", "pass1234");
		Scene_BuyDevice order = order(main, "1360006000");
		assertTrue(Ui.texts(order), Ui.texts(order).contains("黑色 (2) 个,白色 (1) 个"));
		assertTrue(Ui.texts(order), Ui.texts(order).contains("297.00"));

		Ui.click(order, R.id.confirm3_bt);
		Scene_BuyWithCreditCard pay = Ui.next(order, Scene_BuyWithCreditCard.class);
		Ui.type(pay, R.id.transfercard_edit, "6253300000001234");
		Ui.type(pay, R.id.phone_edit, "13600060002");
		Ui.click(pay, R.id.verify_bt);
		// The SMS code is read back from the backend once it has been sent, then typed into the
		// form.
		Ui.waitFor(() -> backend.Backend.lastSms("13600060002") != null);
		pause(2500);
		Ui.type(pay, R.id.verify_edit, backend.Backend.lastSms("13600060002"));
		Ui.click(pay, R.id.date_bt);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 5 is June; the button shows month and two-digit year, giving
		// "06/30".
		date.updateDate(2030, 5, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("06/30", ((android.widget.Button) pay.findViewById(R.id.date_bt)).getText().toString());
		Ui.click(pay, R.id.cvn2_bt);
		// The CVN2, like the PIN, is entered through the keypad that the button opens.
		Ui.keys("123");
		Ui.click(pay, R.id.confirm_bt);
		Scene_BuyResult result = Ui.next(pay, Scene_BuyResult.class);
		assertTrue(Ui.texts(result), Ui.texts(result).contains("购买成功") && Ui.texts(result).contains("支付成功"));

		Ui.click(result, R.id.confirm_bt);
		Scene_Main again = Ui.next(result, Scene_Main.class);
		View records = Ui.tab(again, R.id.radio_button1, "record");
		// The records tab loads from the server, so it is polled until the order amount shows.
		Ui.waitFor(() -> Ui.texts(records).contains("297.00"));
		assertTrue(Ui.texts(records), Ui.texts(records).contains("297.00"));
	}

	/** Opens the balance check from the home page with the reader ksn plugged in, and waits until it asks for a swipe. */
	private static Scene_BalanceCheck openBalanceCheck(Scene_Main main, String ksn) {
		// The reader is plugged in before the screen opens, so it is already present at start; the
		// refusal test opens without it and gets a dialog instead.
		CSwiperController.plugIn(ksn);
		main.getSupportFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.balancecheck_bt).performClick();
		return Ui.next(main, Scene_BalanceCheck.class);
	}

	/** Checks a card's balance with the reader ksn: swipe, PIN on the keyboard, confirm; returns the result screen. */
	private static Scene_CheckResult checkBalance(Scene_Main main, String ksn, String card) {
		Scene_BalanceCheck check = openBalanceCheck(main, ksn);
		// swipeCard fails until the screen is ready for a card, so it is retried inside the wait;
		// the toast is added to the message to explain a timeout.
		assertTrue(Ui.texts(check) + " " + Ui.toast(), Ui.waitFor(() -> CSwiperController.swipeCard(card, "3012")));
		// The card field appears only once the swipe has been taken, and only then may the PIN be
		// entered.
		Ui.waitFor(() -> check.findViewById(R.id.paycard_text).getVisibility() == View.VISIBLE);
		Ui.click(check, R.id.paypwd_bt);
		Ui.keys("123456");
		Ui.click(check, R.id.confirm_bt);
		return Ui.next(check, Scene_CheckResult.class);
	}

	@Test
	public void balanceCheckWithTheReaderShowsTheCardsBalance() throws Exception {
		Ui.register("dvcheck1", "pass1234", "13600060011");
		Scene_Main main = Ui.login("dvcheck1", "pass1234");
		Scene_CheckResult result = checkBalance(main, "FFFF1360006011AA", "6222020000000011");
		String shown = Ui.texts(result);
		// The result must show the bank, the balance 10000.00 and the last four digits of the
		// card.
		assertTrue(shown, shown.contains("工商银行") && shown.contains("10000.00") && shown.contains("0011"));
	}

	@Test
	public void balanceCheckWithoutTheReaderOrWithAnotherUsersReaderShowsTheMessage() throws Exception {
		Ui.register("dvcheck2", "pass1234", "13600060021");
		Ui.register("dvcheck3", "pass1234", "13600060022");
		Scene_Main first = Ui.login("dvcheck2", "pass1234");
		openBalanceCheck(first, "FFFF1360006021AA");
		Ui.waitFor(() -> CSwiperController.swipeCard("6222020000000021", "3012"));
		CSwiperController.unplug();

		Scene_Main main = Ui.login("dvcheck3", "pass1234");
		// Opened by hand instead of through openBalanceCheck, because that helper would plug a
		// reader in first.
		main.getSupportFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.balancecheck_bt).performClick();
		Scene_BalanceCheck check = Ui.next(main, Scene_BalanceCheck.class);
		assertTrue(Ui.texts(Ui.dialog()).contains("请插入刷卡器"));
		CSwiperController.plugIn("FFFF1360006021AA");
		Ui.waitFor(() -> "该设备已绑定其他用户，无法使用".equals(Ui.toast()));
		assertEquals("该设备已绑定其他用户，无法使用", Ui.toast());
		assertEquals(false, CSwiperController.swipeCard("6222020000000022", "3012"));
	}

	@Test
	public void balanceCheckInTheAfternoonAndAMissingMacReply() throws Exception {
		Ui.register("i18check1", "pass1234", "13618000001");
		Scene_Main main = Ui.login("i18check1", "pass1234");
		TimeZone zone = TimeZone.getDefault();
		// Shifts local time to 15:xx: at 10:xx UTC, (15 - 10 + 24) % 24 = 5 gives GMT+5; at 20:xx
		// UTC it is 19, which is over 14, so GMT-5 is used instead, keeping offsets within GMT-9
		// to GMT+14.
		int hours = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(hours > 14 ? "GMT-" + (24 - hours) : "GMT+" + hours));
		try {	// 15:xx here: the submit time, echoed back by the reader in the random number, is on the 24-hour clock
			Scene_BalanceCheck check = openBalanceCheck(main, "FFFF1361800001AA");
			assertTrue(Ui.waitFor(() -> CSwiperController.swipeCard("6222020000000181", "3012")));
			assertTrue(Ui.waitFor(() -> check.randomNumber != null));
			// The random number must start with the date and hour on the 24-hour clock, for
			// example "2030060115", not "2030060103".
			assertEquals(new SimpleDateFormat("yyyyMMddHH").format(new Date()), check.randomNumber.substring(0, 10));

			// the reader answers the MAC step with no reply at all: a failed read, as for a bad status word
			Field reader = Scene_BalanceCheck.class.getDeclaredField("stateChangedListener");
			reader.setAccessible(true);
			HashMap<Integer, String> noMac = new HashMap<Integer, String>();
			noMac.put(3, null);
			((CSwiperController.CSwiperStateChangedListener) reader.get(check)).onBatchApduResponseReceived(noMac);
			// A missing reply must end in the read-failure dialog.
			assertTrue(Ui.texts(Ui.dialog()), Ui.texts(Ui.dialog()).contains("数据读取失败"));
			new Instrumentation().callActivityOnDestroy(check);	// the user leaves: the reader is released with the screen
		} finally {
			// Restored in finally so a failure here cannot shift the clock for later tests in the
			// same JVM.
			TimeZone.setDefault(zone);
		}
	}

	/** Opens the device manager from the user centre. */
	private static Scene_DeviceManager_Step1 deviceManager(Scene_Main main) {
		Ui.tab(main, R.id.radio_button2, "usercenter").findViewById(R.id.button5_bt).performClick();
		return Ui.next(main, Scene_DeviceManager_Step1.class);
	}

	/** Unbinds the card in row i of the bound-card screen, confirming the dialog. */
	private static void unbind(Scene_DeviceBankCard cards, int i) {
		// Rows are hidden rather than removed, as the wait for GONE shows, so index 1 still names
		// the second card after row 0 is unbound.
		android.view.ViewGroup rows = cards.findViewById(R.id.content_layout);
		rows.getChildAt(i).findViewById(R.id.delete_bt).performClick();
		((AlertDialog) Ui.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor(() -> rows.getChildAt(i).getVisibility() == View.GONE);
	}

	@Test
	public void manageDevicesUnbindCardsAndGiveTheReaderAway() throws Exception {
		Ui.register("dvowner1", "pass1234", "13600060031");
		Ui.register("dvtaker1", "pass1234", "13600060032");
		Scene_Main main = Ui.login("dvowner1", "pass1234");
		// Two cards go through the first reader; a third goes through a second reader, so the user
		// ends up owning two readers.
		checkBalance(main, "1360006031000001", "6222020000000031");
		checkBalance(main, "1360006031000001", "6228480000000032");
		openBalanceCheck(main, "1360006032000001");
		Ui.waitFor(() -> CSwiperController.swipeCard("6222020000000033", "3012"));
		CSwiperController.unplug();

		Scene_DeviceManager_Step1 devices = deviceManager(main);
		ListView list = devices.findViewById(R.id.list);
		// The list is filled from a server reply; both readers must appear before the first row is
		// inspected.
		Ui.waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(Ui.texts(row), Ui.texts(row).contains("1360006031000001"));
		// The row's jt_img must have been created from the list_jt drawable.
		assertEquals(R.drawable.list_jt, shadowOf(((ImageView) row.findViewById(R.id.jt_img)).getDrawable()).getCreatedFromResId());
		list.performItemClick(row, 0, 0);
		Scene_DeviceManager_Step2 detail = Ui.next(devices, Scene_DeviceManager_Step2.class);
		// The detail screen shows the reader's ksn and its count of two bound cards.
		assertTrue(Ui.texts(detail), Ui.texts(detail).contains("1360006031000001") && Ui.texts(detail).contains("2"));

		Ui.click(detail, R.id.button1_bt);
		Scene_DeviceBankCard cards = Ui.next(detail, Scene_DeviceBankCard.class);
		assertTrue(Ui.texts(cards), Ui.texts(cards).contains("1360006031000001") && Ui.texts(cards).contains("0031"));
		unbind(cards, 0);
		assertEquals("银行卡解绑成功！", Ui.toast());
		unbind(cards, 1);
		assertEquals("银行卡解绑成功！", Ui.toast());
		// Once both cards are unbound, the count text drops to zero.
		assertEquals("0", ((android.widget.TextView) cards.findViewById(R.id.count_text)).getText().toString());

		Ui.click(detail, R.id.button2_bt);
		Scene_DeviceAssignment give = Ui.next(detail, Scene_DeviceAssignment.class);
		Ui.type(give, R.id.username_edit, "dvtaker1");
		Ui.click(give, R.id.password_bt);
		Ui.keys("pass1234");
		Ui.click(give, R.id.confirm_bt);
		Scene_AssignmentResult done = Ui.next(give, Scene_AssignmentResult.class);
		assertTrue(Ui.texts(done), Ui.texts(done).contains("转让成功") && Ui.texts(done).contains("设备转让成功"));

		// With only one reader, the device manager moves straight on to its detail screen, so the
		// new owner lands there.
		Scene_DeviceManager_Step2 taken = Ui.next(deviceManager(Ui.login("dvtaker1", "pass1234")), Scene_DeviceManager_Step2.class);
		assertTrue(Ui.texts(taken), Ui.texts(taken).contains("1360006031000001"));
	}

	@Test
	public void buyReadersPayWithTheReader() throws Exception {
		Ui.register("dvbuyer2", "pass1234", "13600060041");
		Scene_Main main = Ui.login("dvbuyer2", "pass1234");
		Scene_BuyDevice order = order(main, "136000600411");
		// Plugged in before confirm2_bt, so the pay screen finds the reader when it opens.
		CSwiperController.plugIn("1360006041000001");
		Ui.click(order, R.id.confirm2_bt);
		Scene_Transfer_WithPos pay = Ui.next(order, Scene_Transfer_WithPos.class);
		assertTrue(Ui.texts(pay) + " " + Ui.toast(), Ui.waitFor(() -> CSwiperController.swipeCard("6222020000000041", "3012")));
		// The pay screen fills pos_bt once the swipe is read; the PIN is entered only after that.
		Ui.waitFor(() -> ((android.widget.Button) pay.findViewById(R.id.pos_bt)).getText().length() > 0);
		Ui.click(pay, R.id.paypwd_bt);
		Ui.keys("123456");
		Ui.click(pay, R.id.confirm_bt);
		Scene_BuyResult result = Ui.next(pay, Scene_BuyResult.class);
		assertTrue(Ui.texts(result), Ui.texts(result).contains("购买成功") && Ui.texts(result).contains("支付成功"));
	}

	@Test
	public void buyReadersPayWithoutTheReader() throws Exception {
		Ui.register("dvbuyer3", "pass1234", "13600060051");
		Scene_Main main = Ui.login("dvbuyer3", "pass1234");
		Scene_BuyDevice order = order(main, "23600060051");
		Ui.click(order, R.id.confirm1_bt);
		Scene_Transfer_WithoutCard pay = Ui.next(order, Scene_Transfer_WithoutCard.class);
		Ui.click(pay, R.id.bankshow_button);
		android.content.Intent bank = new android.content.Intent().putExtra("bankName", "工商银行").putExtra("bankCode", "01");
		// The bank picker's answer is fed back by hand with bankName and bankCode extras instead
		// of running the picker.
		shadowOf(pay).receiveResult(shadowOf(pay).getNextStartedActivity(), 0, bank);
		Ui.type(pay, R.id.transfercard_edit, "6222020000000051");
		Ui.type(pay, R.id.idnumber_edit, "110101199003074477");
		Ui.type(pay, R.id.phone_edit, "13600060052");
		Ui.click(pay, R.id.verify_bt);
		Ui.waitFor(() -> backend.Backend.lastSms("13600060052") != null);
		// Waits in real time after the SMS code arrives, before it is typed.
		pause(2500);
		Ui.type(pay, R.id.verify_edit, backend.Backend.lastSms("13600060052"));
		Ui.click(pay, R.id.confirm_bt);
		Scene_BuyResult result = Ui.next(pay, Scene_BuyResult.class);
		assertTrue(Ui.texts(result), Ui.texts(result).contains("购买成功") && Ui.texts(result).contains("支付成功"));
	}

	@Test
	public void givingTheReaderAwayWithAWrongPasswordShowsTheRefusal() throws Exception {
		Ui.register("dvowner2", "pass1234", "13600060061");
		Scene_Main main = Ui.login("dvowner2", "pass1234");
		openBalanceCheck(main, "1360006061000001");
		Ui.waitFor(() -> CSwiperController.swipeCard("6222020000000061", "3012"));
		CSwiperController.unplug();
		Scene_DeviceManager_Step2 detail = Ui.next(deviceManager(main), Scene_DeviceManager_Step2.class);
		Ui.click(detail, R.id.button2_bt);
		Scene_DeviceAssignment give = Ui.next(detail, Scene_DeviceAssignment.class);
		Ui.type(give, R.id.username_edit, "dvbuyer1");
		Ui.click(give, R.id.password_bt);
		Ui.keys("wrong999");
		Ui.click(give, R.id.confirm_bt);
		Scene_AssignmentResult done = Ui.next(give, Scene_AssignmentResult.class);
		// The refusal goes to the result screen, which must show both the failure title and the
		// wrong-password reason.
		assertTrue(Ui.texts(done), Ui.texts(done).contains("转让失败") && Ui.texts(done).contains("登录密码错误"));
	}
}
