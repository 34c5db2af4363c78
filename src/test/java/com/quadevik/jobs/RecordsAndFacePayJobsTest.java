/*
 * Drives the face-to-face payment and transaction-record screens end to end under Robolectric,
 * with the backend started by setUp before every test. Helpers either seed data by posting
 * protocol bodies filled from NetBodyContent templates (receivingCard, transfer) or walk the
 * payer-card screens (payWithoutCard). The tests then check what the screens show and what the
 * record detail does. Identity runs through the static GlobalInfo.userId, which both posting
 * helpers read, so a helper must run while the intended user is the current one. The SMS code that
 * each payment needs is read back with backend.Backend.lastSms, keyed by mobile number.
 */
package com.quadevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ImageView;

import com.quadevik.R;
import com.quadevik.Ui;
import com.quadevik.others.UserInfo;
import com.quadevik.scene.face.Scene_Face_In;
import com.quadevik.scene.face.Scene_Face_Main;
import com.quadevik.scene.face.Scene_Face_Out_Step1;
import com.quadevik.scene.face.Scene_Face_Out_Step2;
import com.quadevik.scene.face.Scene_Face_Out_Step3;
import com.quadevik.scene.face.Scene_Face_Scanf;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.record.Scene_RecordDetail;
import com.quadevik.scene.user.Scene_ReceiverDetail;
import com.quadevik.scene.user.Scene_ReceiverManager;
import com.quadevik.scene.transfer.Scene_Transfer_BankList;
import com.quadevik.scene.transfer.Scene_Transfer_Confirm;
import com.quadevik.scene.transfer.Scene_Transfer_Result_Succeed;
import com.quadevik.scene.transfer.Scene_Transfer_WithPos;
import com.quadevik.scene.transfer.Scene_Transfer_WithoutCard;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.wxapi.WXEntryActivity;
import com.bbpos.cswiper.CSwiperController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordsAndFacePayJobsTest {

	@Before
	public void setUp() throws Exception {
		Ui.startBackend();
		// Location permissions are granted before any screen starts, because the face-pay tests
		// feed positions through the LocationManager shadow in locate and expect the screens to
		// act on them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Sends one request of the app's protocol to the stand-in, as the logged-in user's screens do, and returns the reply's XML. */
	private static String post(String body) throws Exception {
		// Only containment is checked: the test fails, with the whole reply XML as message, when
		// 000000 appears nowhere in the reply. Callers can therefore chain requests without
		// checking each reply themselves.
		String xml = Ui.post(body);
		if (!xml.contains("000000"))
			throw new AssertionError(xml);
		return xml;
	}

	/** Sets the logged-in user's receiving card as the card screens of the user centre do. */
	private static void receivingCard(String card, String name) throws Exception {
		// replaceFirst reads $ and backslash in a replacement as group syntax; the cards and names
		// passed here contain neither. Bank name, bank code and account id go out empty, with
		// account type 1 and operate type 01.
		post(NetBodyContent.ManagePaymentAccountInfoRequestInfo.replaceFirst("userIdReplace", GlobalInfo.userId).replaceFirst("accountTypeReplace", "1")
				.replaceFirst("accountNumberReplace", card).replaceFirst("accountNameReplace", name).replaceFirst("bankNameReplace", "")
				.replaceFirst("bankCodeReplace", "").replaceFirst("accountIdReplace", "").replaceFirst("operateTypeReplace", "01"));
	}

	/** Pays money to a card as the card-transfer screens do (pre-order, SMS code, payment without the reader), keeping the payee. */
	private static void transfer(String card, String name, String fen, String payerCard, String mobile) throws Exception {
		// fen is the amount in fen: the record tests pass 12345 and expect 123.45 on screen. The
		// pre-order reply is kept because it carries the orderId that the payment request needs.
		String order = post(NetBodyContent.TransferPreOrderRequestInfo.replaceFirst("userIdReplace", GlobalInfo.userId).replaceFirst("transTypeReplace", "01")
				.replaceFirst("accountTypeReplace", "1").replaceFirst("accountNumberReplace", card).replaceFirst("accountNameReplace", name)
				.replaceFirst("amountReplace", fen));
		// The SMS code must be requested before the payment, which sends it back as mobileMac,
		// read from backend.Backend.lastSms for the same mobile.
		post(NetBodyContent.smsRequestInfo.replaceFirst("mobileNumberReplace", mobile).replaceFirst("msgTypeReplace", "JY"));
		// The pattern matches the whole reply, so replaceAll leaves only the capture group: a
		// reply containing <orderId>A1</orderId> gives A1. isSave 1 and feeFlag 0 are sent as they
		// stand.
		post(NetBodyContent.transferTransWithoutPosRequestInfo.replaceFirst("userIdReplace", GlobalInfo.userId)
				.replaceFirst("orderIdReplace", order.replaceAll(".*<orderId>(.*?)</orderId>.*", "$1")).replaceFirst("isSaveReplace", "1")
				.replaceFirst("cardNumberReplace", payerCard).replaceFirst("mobileNumberReplace", mobile)
				.replaceFirst("mobileMacReplace", backend.Backend.lastSms(mobile)).replaceFirst("feeFlagReplace", "0"));
	}

	private static void locate(Activity screen, double lat, double lng) {
		// A network-provider fix stamped with the current time, simulated through Robolectric's
		// LocationManager shadow for the given screen.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Ui.waitFor(() -> true);
	}

	/** The payer's card typed, its bank picked, the SMS code and the PIN: on to the confirm screen. */
	private static Scene_Transfer_Confirm payWithoutCard(Scene_Transfer_WithoutCard wc, int bankRow, String card, String mobile) {
		Ui.click(wc, R.id.bankshow_button);
		Ui.pick(wc, Scene_Transfer_BankList.class, bankRow);
		Ui.type(wc, R.id.transfercard_edit, card);
		Ui.type(wc, R.id.phone_edit, mobile);
		// The ID number is the same for every call; only bank row, card and mobile vary.
		Ui.type(wc, R.id.idnumber_edit, "110101199003074477");
		// The code in place before the request is kept, so the wait below ends only when a new
		// code arrives for this mobile. lastSms may be null before any code was sent, hence the
		// null check before equals.
		String old = backend.Backend.lastSms(mobile);
		Ui.click(wc, R.id.verify_bt);
		assertTrue(Ui.waitFor(() -> backend.Backend.lastSms(mobile) != null && !backend.Backend.lastSms(mobile).equals(old)));
		long sent = System.currentTimeMillis();
		Ui.waitFor(() -> System.currentTimeMillis() > sent + 2000);	// MyTask hands the reply on within a second or so
		// The fresh code is typed back as the SMS verification.
		Ui.type(wc, R.id.verify_edit, backend.Backend.lastSms(mobile));
		Ui.click(wc, R.id.transferpwd_bt);
		Ui.keys("123456");
		Ui.click(wc, R.id.confirm_bt);
		return Ui.next(wc, Scene_Transfer_Confirm.class);
	}

	@Test
	public void facePayFindsThePayeeNearbyAndPays() throws Exception {
		// The payee signs in first. receivingCard posts for GlobalInfo.userId, so it must run
		// before the payer signs in, and payeeId is captured at this point for the lookup on the
		// payer's side.
		Scene_Main payeeHome = Ui.home("j9bface1", "13700070001");
		String payeeId = GlobalInfo.userId;
		receivingCard("6222020000000701", "王五");
		Ui.click(payeeHome, R.id.lbs_bt);
		Scene_Face_Main payeeFace = Ui.next(payeeHome, Scene_Face_Main.class);
		// On the face main screen, confirm2_bt leads to the receiving side (Scene_Face_In), while
		// confirm1_bt, used for the payer below, leads to the paying side.
		Ui.click(payeeFace, R.id.confirm2_bt);
		Scene_Face_In in = Ui.next(payeeFace, Scene_Face_In.class);
		// The payee's position is set, then the test expects the toast that reports the upload to
		// appear.
		locate(in, 29.5601, 106.5501);
		assertTrue(Ui.waitFor(() -> "位置上传成功，附近的付款人可以找到您了".equals(Ui.toast())));

		Scene_Main payerHome = Ui.home("j9bface2", "13700070002");
		Ui.click(payerHome, R.id.lbs_bt);
		Scene_Face_Main payerFace = Ui.next(payerHome, Scene_Face_Main.class);
		Ui.click(payerFace, R.id.confirm1_bt);
		Scene_Face_Out_Step1 step1 = Ui.next(payerFace, Scene_Face_Out_Step1.class);
		// The payer stands 0.0001 degrees away in both latitude and longitude, so the payee is
		// nearby.
		locate(step1, 29.5602, 106.5502);
		// held, then let go: the lookup sent on the long press still answers (the search waves would repeat for good under Robolectric while held)
		step1.findViewById(R.id.search_bt).performLongClick();
		step1.findViewById(R.id.search_bt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		LinearLayout found = (LinearLayout) step1.findViewById(R.id.content_layout);
		// A one-element array, because a lambda cannot assign a local variable; it holds the
		// payee's row once found.
		UserInfo[] payee = new UserInfo[1];
		assertTrue(Ui.waitFor(() -> {
			// Every child of content_layout is cast to UserInfo, and its userId field is compared
			// with the payee's id. This keeps the test apart from other users the search may find.
			for (int i = 0; i < found.getChildCount(); i++)
				if (((UserInfo) found.getChildAt(i)).userId.equals(payeeId))
					payee[0] = (UserInfo) found.getChildAt(i);
			return payee[0] != null;
		}));
		payee[0].findViewById(R.id.headicon_bt).performClick();
		Scene_Face_Out_Step2 step2 = Ui.next(step1, Scene_Face_Out_Step2.class);
		// Step 2 shows the bank of the payee's receiving card; the assertion message dumps the
		// screen's texts on failure.
		assertTrue(Ui.texts(step2), Ui.texts(step2).contains("工商银行"));
		Ui.type(step2, R.id.amount_edit, "100");
		Ui.click(step2, R.id.next_bt);
		Scene_Face_Out_Step3 step3 = Ui.next(step2, Scene_Face_Out_Step3.class);
		// The 100 typed on step 2 shows as 100.00 on step 3, with a fee of 3.00.
		assertEquals("100.00", Ui.text(step3, R.id.amount_text));
		assertEquals("3.00", Ui.text(step3, R.id.fee_text));
		((CheckBox) step3.findViewById(R.id.agreement_cb)).setChecked(true);
		// With the agreement ticked, confirm1_bt takes the path without the reader, ending on
		// Scene_Transfer_WithoutCard; confirm2_bt, used in facePayReadsThePayeesCode, takes the
		// reader path.
		Ui.click(step3, R.id.confirm1_bt);
		Scene_Transfer_WithoutCard wc = Ui.next(step3, Scene_Transfer_WithoutCard.class);
		// Bank row 3 and the payer's own mobile are used, so the SMS lookup finds the code sent to
		// this payer.
		Scene_Transfer_Confirm confirm = payWithoutCard(wc, 3, "6217000000000702", "13700070002");
		Ui.click(confirm, R.id.confirm_bt);
		Scene_Transfer_Result_Succeed ok = Ui.next(confirm, Scene_Transfer_Result_Succeed.class);
		assertTrue(Ui.texts(ok), Ui.texts(ok).contains("100.00"));

		// the result's detail button shows the record; deleting it there, with the records tab never opened, leaves the main screen working
		Ui.click(ok, R.id.detail_bt);
		Scene_RecordDetail detail = Ui.next(ok, Scene_RecordDetail.class);
		// The type text arrives after the screen opens, so the test waits for it before checking
		// status, amount 100.00 and fee 3.00.
		assertTrue(Ui.waitFor(() -> Ui.texts(detail).contains("见面付")));
		assertTrue(Ui.texts(detail), Ui.texts(detail).contains("交易成功") && Ui.texts(detail).contains("100.00") && Ui.texts(detail).contains("3.00"));
		Ui.click(detail, R.id.more_bt);
		// bt3 of the more dialog deletes the record; the detail screen finishing is the sign of
		// it.
		Ui.dialog().findViewById(R.id.bt3).performClick();
		assertTrue(Ui.waitFor(detail::isFinishing));
		// Pausing and resuming the payer's home mimics coming back to it after the detail closes.
		new Instrumentation().callActivityOnPause(payerHome);
		new Instrumentation().callActivityOnResume(payerHome);
		Ui.click(payerHome, R.id.radio_button1);
		// tips_text is null-checked because the records tab had never been built. It must show
		// once the tab opens with the only record gone.
		assertTrue(Ui.waitFor(() -> payerHome.findViewById(R.id.tips_text) != null && payerHome.findViewById(R.id.tips_text).getVisibility() == View.VISIBLE));
	}

	@Test
	public void facePayToAPayeeWithoutAReceivingCardShowsTheReason() throws Exception {
		// The payee only signs in and sets no receiving card; its id is kept before the payer
		// signs in.
		Ui.home("i18face01", "13718000001");
		String payeeId = GlobalInfo.userId;
		Scene_Main payerHome = Ui.home("i18face02", "13718000002");
		Ui.click(payerHome, R.id.lbs_bt);
		// The face main screen is opened from the payer's home before step 3 is built directly.
		Ui.next(payerHome, Scene_Face_Main.class);
		// what step 2 hands on for a payee found nearby who has set no receiving card
		Intent found = new Intent(RuntimeEnvironment.getApplication(), Scene_Face_Out_Step3.class).putExtra("accountType", "5")
				.putExtra("accountUserId", payeeId).putExtra("accountUserName", "i18face01").putExtra("amount", "100").putExtra("feeFlag", "0");
		// setup() runs the screen through create, start and resume, so it is live before the box
		// is ticked and the button clicked.
		Scene_Face_Out_Step3 step3 = Robolectric.buildActivity(Scene_Face_Out_Step3.class, found).setup().get();
		((CheckBox) step3.findViewById(R.id.agreement_cb)).setChecked(true);
		Ui.click(step3, R.id.confirm1_bt);
		// The current toast text serves as the failure message.
		assertTrue(Ui.toast(), Ui.waitFor(() -> "收款人未设置收款银行卡".equals(Ui.toast())));
	}

	@Test
	public void facePayReadsThePayeesCode() throws Exception {
		Scene_Main payeeHome = Ui.home("j9bface3", "13700070003");
		receivingCard("6228480000000703", "周九");
		Ui.click(payeeHome, R.id.lbs_bt);
		Scene_Face_Main payeeFace = Ui.next(payeeHome, Scene_Face_Main.class);
		Ui.click(payeeFace, R.id.confirm2_bt);
		Scene_Face_In in = Ui.next(payeeFace, Scene_Face_In.class);
		// The payee's code image is taken from code_img as a Bitmap, to be handed back later as
		// the gallery's answer.
		Bitmap code = ((BitmapDrawable) ((ImageView) in.findViewById(R.id.code_img)).getDrawable()).getBitmap();

		Scene_Main payerHome = Ui.home("j9bface4", "13700070004");
		Ui.click(payerHome, R.id.lbs_bt);
		Scene_Face_Main payerFace = Ui.next(payerHome, Scene_Face_Main.class);
		Ui.click(payerFace, R.id.confirm1_bt);
		Scene_Face_Out_Step1 step1 = Ui.next(payerFace, Scene_Face_Out_Step1.class);
		Ui.click(step1, R.id.scanf_bt);
		Scene_Face_Scanf scan = Ui.next(step1, Scene_Face_Scanf.class);
		// photo_bt must start an ACTION_PICK. The bitmap returns under the data extra with
		// RESULT_OK.
		Ui.click(scan, R.id.photo_bt);
		Intent picker = shadowOf(scan).getNextStartedActivity();	// the gallery, answering with the picture of the code
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(scan).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", code));
		Scene_Face_Out_Step2 step2 = Ui.next(scan, Scene_Face_Out_Step2.class);
		// Step 2 must show the payee's user name, the bank of the card set above and that card's
		// last four digits, 0703.
		for (String shown : new String[] { "j9bface3", "农业银行", "0703" })
			assertTrue(Ui.texts(step2), Ui.texts(step2).contains(shown));

		// paid with the reader: the reader signs the amount with the face-to-face fee that the confirm screen charges
		Ui.type(step2, R.id.amount_edit, "100");
		Ui.click(step2, R.id.next_bt);
		Scene_Face_Out_Step3 step3 = Ui.next(step2, Scene_Face_Out_Step3.class);
		((CheckBox) step3.findViewById(R.id.agreement_cb)).setChecked(true);
		Ui.click(step3, R.id.confirm2_bt);
		Scene_Transfer_WithPos wp = Ui.next(step3, Scene_Transfer_WithPos.class);
		// The reader is plugged in only once the WithPos screen is showing.
		CSwiperController.plugIn("FFFF9000920020000001");
		// swipeCard's result is the condition, so the swipe counts only once the reader accepts
		// it.
		assertTrue(Ui.waitFor(() -> CSwiperController.swipeCard("6222020000000704", "2812")));
		long swiped = System.currentTimeMillis();
		Ui.waitFor(() -> System.currentTimeMillis() > swiped + 2500);	// the card check answers with MyTask's next poll
		Ui.click(wp, R.id.paypwd_bt);
		Ui.keys("123456");
		Ui.click(wp, R.id.confirm_bt);
		Scene_Transfer_Confirm confirm = Ui.next(wp, Scene_Transfer_Confirm.class);
		// 100.00 plus the 3.00 fee gives 103.00, and the reader's amount is that total in fen,
		// 10300.
		assertEquals("3.00|103.00", Ui.text(confirm, R.id.fee_text) + "|" + Ui.text(confirm, R.id.wholemoney_text));
		assertEquals(10300, Ui.readerAmount(confirm));
	}

	@Test
	public void recordsShowTheTransferAndItsDetailSavesSharesAndDeletes() throws Exception {
		Scene_Main main = Ui.home("j9brec01", "13700070011");
		// 12345 fen go to the payee card, so the records list shows 123.45.
		transfer("6222020000000711", "赵六", "12345", "6217000000000712", "13700070011");
		Ui.click(main, R.id.radio_button1);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
		// One group, since the single transfer falls in one month.
		assertTrue(Ui.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1));
		// Group headers show the month without a leading zero: MM gives 03 in March, parseInt
		// makes it 3, and the text sought is 3月.
		String month = Integer.parseInt(new java.text.SimpleDateFormat("MM").format(new java.util.Date())) + "月";
		assertTrue(Ui.texts(list.getExpandableListAdapter().getGroupView(0, true, null, list)).contains(month));
		// getChildView builds the first row of group 0 afresh from the adapter, so its texts can
		// be read without scrolling.
		View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		for (String shown : new String[] { "工商银行", "转账到银行卡", "123.45", "成功" })
			assertTrue(Ui.texts(row), Ui.texts(row).contains(shown));

		// Flat position 1 is the first child under the group header at position 0.
		list.performItemClick(row, 1, 0);
		Scene_RecordDetail detail = Ui.next(main, Scene_RecordDetail.class);
		assertTrue(Ui.texts(detail), Ui.texts(detail).contains("交易成功"));
		Ui.click(detail, R.id.more_bt);
		// Save (bt1), share (bt2) and delete (bt3) are each reached through the more_bt dialog,
		// which is reopened before each one.
		Ui.dialog().findViewById(R.id.bt1).performClick();
		assertEquals("保存成功", Ui.toast());
		Ui.click(detail, R.id.more_bt);
		Ui.dialog().findViewById(R.id.bt2).performClick();
		Ui.next(detail, WXEntryActivity.class);
		// The share screen's outcome is read from GlobalInfo.wxbackcode.
		assertEquals("ERR_OK", GlobalInfo.wxbackcode);
		Ui.click(detail, R.id.more_bt);
		Ui.dialog().findViewById(R.id.bt3).performClick();
		assertTrue(Ui.waitFor(detail::isFinishing));

		new Instrumentation().callActivityOnPause(main);	// back on the main screen
		new Instrumentation().callActivityOnResume(main);
		assertTrue(Ui.waitFor(() -> main.findViewById(R.id.tips_text).getVisibility() == View.VISIBLE));
		// With its only record deleted, the list has no groups left.
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aRecordWithoutTypeOrStatusIsListedOpensItsPayeeAndItsDetailAndIsDeleted() throws Exception {
		Scene_Main main = Ui.home("j21rec01", "13700210001");
		transfer("6222020000002101", "吴十", "12345", "6217000000002102", "13700210001");
		// The backend now leaves tradeType and transStatus out of transaction data, so the row,
		// the payee screen and the detail must all work without them.
		backend.Backend.omitTransFields("tradeType", "transStatus");
		try {
			Ui.click(main, R.id.radio_button1);
			ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
			assertTrue(Ui.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1));
			View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
			assertTrue(Ui.texts(row), Ui.texts(row).contains("123.45"));
			// A record row's bank_bt opens that payee's history.
			row.findViewById(R.id.bank_bt).performClick();
			Scene_ReceiverDetail payee = Ui.next(main, Scene_ReceiverDetail.class);
			for (String shown : new String[] { "转账记录", "吴十", "123.45" })
				assertTrue(Ui.texts(payee), Ui.texts(payee).contains(shown));
			list.performItemClick(row, 1, 0);
			Scene_RecordDetail detail = Ui.next(main, Scene_RecordDetail.class);
			assertTrue(Ui.waitFor(() -> Ui.texts(detail).contains("吴十")));
			Ui.click(detail, R.id.more_bt);
			Ui.dialog().findViewById(R.id.bt3).performClick();
			assertTrue(Ui.waitFor(detail::isFinishing));
		} finally {
			// This sits in finally, so the call without field names runs even when an assertion
			// fails.
			backend.Backend.omitTransFields();
		}
	}

	@Test
	public void payeesListOpensAPayeesHistoryAsTheRecordsBankButtonDoes() throws Exception {
		Scene_Main main = Ui.home("j9bpay01", "13700070021");
		transfer("6222020000000721", "钱七", "12345", "6217000000000722", "13700070021");
		// A second payee gets 500 fen (5.00) from the same payer card, so the payees list has two
		// rows and each payee one transfer.
		transfer("6228480000000723", "孙八", "500", "6217000000000722", "13700070021");
		Ui.click(main, R.id.radio_button2);
		Ui.click(main, R.id.button3_bt);
		Scene_ReceiverManager payees = Ui.next(main, Scene_ReceiverManager.class);
		LinearLayout rows = (LinearLayout) payees.findViewById(R.id.content_layout);
		assertEquals(2, rows.getChildCount());
		// The test does not rely on row order; the payee is chosen by name.
		View payee = Ui.texts(rows.getChildAt(0)).contains("钱七") ? rows.getChildAt(0) : rows.getChildAt(1);
		assertTrue(Ui.texts(payee), Ui.texts(payee).contains("工商银行"));
		payee.findViewById(R.id.item_bt).performClick();
		Scene_ReceiverDetail history = Ui.next(payees, Scene_ReceiverDetail.class);
		// 共1笔交易 checks a count of 1, because the 5.00 transfer went to the other payee.
		for (String shown : new String[] { "转账记录", "钱七", "共1笔交易", "123.45", "转账到银行卡", "成功" })
			assertTrue(Ui.texts(history), Ui.texts(history).contains(shown));

		Ui.click(main, R.id.radio_button1);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
		assertTrue(Ui.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1));
		// Child 1 of the single group is expected to be the 123.45 transfer, the first one made.
		View row = list.getExpandableListAdapter().getChildView(0, 1, true, null, list);
		assertTrue(Ui.texts(row), Ui.texts(row).contains("123.45"));
		row.findViewById(R.id.bank_bt).performClick();
		Scene_ReceiverDetail same = Ui.next(main, Scene_ReceiverDetail.class);
		// Both routes to the payee's history must show identical texts.
		assertEquals(Ui.texts(history), Ui.texts(same));
	}
}
