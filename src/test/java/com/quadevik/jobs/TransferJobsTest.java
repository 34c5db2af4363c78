/*
 * Walks the money-transfer screens end to end under Robolectric: transfers to a card, a phone, a
 * bankbook or a public account, and credit-card repayment, each paid with or without the card
 * reader. Helpers carry a flow from a home button to step 2 (cardStep2, repayStep2, toAccount),
 * then through the payer-card screen (payWithoutCard) or the reader (swipeAndPin) to the confirm
 * screen. Tests then check fees, totals and result screens. Where no on-screen change marks a
 * reply's arrival, settle waits a fixed 2.5 seconds of wall time. Backend fee settings changed by
 * a test are restored in finally.
 */
package com.quadevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.quadevik.R;
import com.quadevik.Ui;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.encrypt.Base64Class;
import com.quadevik.utils.encrypt.RSAcode;
import com.quadevik.scene.transfer.Scene_Transfer_BankList;
import com.quadevik.scene.transfer.Scene_Transfer_CardIn;
import com.quadevik.scene.transfer.Scene_Transfer_CardOut;
import com.quadevik.scene.transfer.Scene_Transfer_Confirm;
import com.quadevik.scene.transfer.Scene_Transfer_DepositBankList;
import com.quadevik.scene.transfer.tobankbook.Scene_Transfer_BankBook_Step1;
import com.quadevik.scene.transfer.topublic.Scene_Transfer_Public_Step1;
import com.quadevik.scene.transfer.Scene_Transfer_Result_Failed;
import com.quadevik.scene.transfer.Scene_Transfer_Result_Succeed;
import com.quadevik.scene.record.Scene_RecordDetail;
import com.quadevik.scene.transfer.Scene_Transfer_WithPos;
import com.quadevik.scene.transfer.creditcard.Scene_Transfer_CreditCard_Step1;
import com.quadevik.scene.transfer.creditcard.Scene_Transfer_CreditCard_Step2;
import com.quadevik.scene.transfer.Scene_Transfer_WithoutCard;
import com.quadevik.scene.transfer.tophone.Scene_Transfer_Phone_Step1;
import com.quadevik.scene.transfer.tophone.Scene_Transfer_Phone_Step2;
import com.bbpos.cswiper.CSwiperController;
import com.quadevik.scene.transfer.tocard.Scene_Transfer_Card_Step1;
import com.quadevik.scene.transfer.tocard.Scene_Transfer_Card_Step2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

	@Before
	public void setUp() throws Exception {
		Ui.startBackend();
	}

	/** The payee signs in and sets his receiving card, as "我的收款银行卡" does. */
	private static void receivingCard(String user, String card) throws Exception {
		// The password is RSA-encrypted with GlobalInfo.pubkey, which is Base64-decoded first, and
		// the result is Base64-encoded for the login request.
		String pwd = Base64Class.encodeToString(RSAcode.encryptByPublicKey("abc123".getBytes(), Base64Class.decode(GlobalInfo.pubkey.getBytes(), 0)), 0);
		// The userId is taken from the login reply; \\w+ matches only letters, digits and
		// underscore.
		Matcher id = Pattern.compile("<userId>(\\w+)</userId>").matcher(Ui.post(NetBodyContent.loginRequestInfo.replaceFirst("userNameReplace", user)
				.replaceFirst("passWordReplace", pwd)));
		assertTrue(id.find());
		// The card is set for the id just found, not for GlobalInfo.userId, so this helper works
		// for a user other than the one signed in on screen.
		String reply = Ui.post(NetBodyContent.ManagePaymentAccountInfoRequestInfo.replaceFirst("userIdReplace", id.group(1)).replaceFirst("accountTypeReplace", "1")
				.replaceFirst("accountNumberReplace", card).replaceFirst("accountNameReplace", "张三").replaceFirst("bankNameReplace", "")
				.replaceFirst("bankCodeReplace", "").replaceFirst("accountIdReplace", "").replaceFirst("operateTypeReplace", "01"));
		assertTrue(reply, reply.contains("000000"));
	}

	/** Lets a request whose answer shows nothing reach its screen: MyTask looks for the answer once a second. */
	private static void settle() {
		// The deadline is 2.5 seconds from now by the wall clock; the condition turns true only
		// once it has passed.
		long end = System.currentTimeMillis() + 2500;
		Ui.waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Payee, amount, fee: from the home card button to step 2. */
	private static Scene_Transfer_Card_Step2 cardStep2(Scene_Main main, String name, String card, String yuan) {
		Ui.click(main, R.id.card_bt);
		Scene_Transfer_Card_Step1 step1 = Ui.next(main, Scene_Transfer_Card_Step1.class);
		Ui.type(step1, R.id.receivename_edit, name);
		Ui.type(step1, R.id.receivecard_edit, card);
		// The amount is typed in yuan: 100 gives a fee of 2.00 on step 2 in
		// transferToCardWithoutReader.
		Ui.type(step1, R.id.amount_edit, yuan);
		Ui.click(step1, R.id.next_bt);
		return Ui.next(step1, Scene_Transfer_Card_Step2.class);
	}

	/** The payer's card typed and its bank picked (or, with no card, the last used card picked), the SMS code and the PIN: on to the confirm screen. */
	private static Scene_Transfer_Confirm payWithoutCard(Scene_Transfer_WithoutCard wc, int bankRow, String card, String mobile, String pin) {
		// A null card takes the saved-card path: row 0 of the payer's card list, with no bank,
		// card or mobile typed. mobile is then used only to find the SMS code, so it must be the
		// mobile the saved card was paid with.
		if (card == null) {
			Ui.click(wc, R.id.cardlist_bt);
			Ui.pick(wc, Scene_Transfer_CardOut.class, 0);
		} else {
			Ui.click(wc, R.id.bankshow_button);
			Ui.pick(wc, Scene_Transfer_BankList.class, bankRow);
			Ui.type(wc, R.id.transfercard_edit, card);
			Ui.type(wc, R.id.phone_edit, mobile);
		}
		Ui.type(wc, R.id.idnumber_edit, "110101199003074477");
		// The code in place before the request is kept, so only a new code ends the wait; lastSms
		// may be null at first.
		String before = backend.Backend.lastSms(mobile);
		Ui.click(wc, R.id.verify_bt);
		assertTrue(Ui.waitFor(() -> backend.Backend.lastSms(mobile) != null && !backend.Backend.lastSms(mobile).equals(before)));
		settle(); // the reply (mobileMac) reaches the screen with MyTask's next poll; nothing shows it
		Ui.type(wc, R.id.verify_edit, backend.Backend.lastSms(mobile));
		Ui.click(wc, R.id.transferpwd_bt);
		// The PIN follows the click on transferpwd_bt; every test here passes 123456.
		Ui.keys(pin);
		Ui.click(wc, R.id.confirm_bt);
		return Ui.next(wc, Scene_Transfer_Confirm.class);
	}

	@Test
	public void aTransferWithoutReaderKeepsToTheSingleLimitOfTheUsersLevel() throws Exception {
		Scene_Main main = Ui.home("j9alimit1", "13900090009");
		// 2500 is above the limit, so confirm1_bt must stop at an alert instead of opening the
		// payer screen.
		Scene_Transfer_Card_Step2 over = cardStep2(main, "李四", "6222080000000002", "2500");
		((CheckBox) over.findViewById(R.id.agreement_cb)).setChecked(true);
		Ui.click(over, R.id.confirm1_bt);
		// a new user (level 0) pays by level 1's limit of 2000.00
		assertEquals("您输入的转账金额超过了您的转账额度，请修改转账金额。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No started activity shows that the flow stopped at the alert.
		assertNull(shadowOf(over).getNextStartedActivity());
	}

	@Test
	public void transferToCardWithoutReader() throws Exception {
		Scene_Main main = Ui.home("j9acard1", "13900090001");
		Scene_Transfer_Card_Step2 step2 = cardStep2(main, "李四", "6222080000000002", "100");
		// A 100 transfer shows a fee of 2.00 here and on confirm, with a total of 102.00.
		assertEquals("2.00", Ui.text(step2, R.id.fee_text));
		((CheckBox) step2.findViewById(R.id.agreement_cb)).setChecked(true);
		Ui.click(step2, R.id.confirm1_bt);
		Scene_Transfer_WithoutCard wc = Ui.next(step2, Scene_Transfer_WithoutCard.class);
		Scene_Transfer_Confirm confirm = payWithoutCard(wc, 3, "6217000000000001", "13900090001", "123456");
		assertEquals("2.00", Ui.text(confirm, R.id.fee_text));
		assertEquals("102.00", Ui.text(confirm, R.id.wholemoney_text));
		Ui.click(confirm, R.id.confirm_bt);
		Scene_Transfer_Result_Succeed ok = Ui.next(confirm, Scene_Transfer_Result_Succeed.class);
		assertEquals("100.00", Ui.text(ok, R.id.amount_text));
		// the confirm screen stays: sending the paid order again fails with the stand-in's reason
		Ui.click(confirm, R.id.confirm_bt);
		// The order is already paid, so the second click on the still-open confirm screen must end
		// on the failed screen.
		Scene_Transfer_Result_Failed failed = Ui.next(confirm, Scene_Transfer_Result_Failed.class);
		assertEquals("转账失败|订单已支付，请勿重复提交", Ui.text(failed, R.id.error_text) + "|" + Ui.text(failed, R.id.failed_text));
		// The success screen's confirm leads back to the main screen, whose records tab must list
		// the transfer.
		Ui.click(ok, R.id.confirm_bt);
		Scene_Main again = Ui.next(ok, Scene_Main.class);
		Ui.click(again, R.id.radio_button1);
		assertTrue(Ui.texts(again), Ui.waitFor(() -> Ui.texts(again).contains("转账到银行卡 | ") && Ui.texts(again).contains("100.00 | 成功")));

		// again to the saved payee, from the saved payer card
		Ui.click(main, R.id.card_bt);
		// The second flow starts from the original main screen.
		Scene_Transfer_Card_Step1 step1 = Ui.next(main, Scene_Transfer_Card_Step1.class);
		Ui.click(step1, R.id.cardlist_bt);
		// the picked payee comes back with its own id
		String payeeId = Ui.pick(step1, Scene_Transfer_CardIn.class, 0).getStringExtra("accountId");
		// The returned id must equal that of the first entry in GlobalInfo.accountInfoList.
		assertEquals(GlobalInfo.accountInfoList.get(0).get("accountId"), payeeId);
		Ui.type(step1, R.id.amount_edit, "50");
		Ui.click(step1, R.id.next_bt);
		Scene_Transfer_Card_Step2 step2b = Ui.next(step1, Scene_Transfer_Card_Step2.class);
		// Step 2 masks the card to its first and last four digits: 6222080000000002 shows as 6222
		// **** **** 0002.
		assertEquals("李四|6222 **** **** 0002", Ui.text(step2b, R.id.name_text) + "|" + Ui.text(step2b, R.id.accountnumber_text));
		((CheckBox) step2b.findViewById(R.id.agreement_cb)).setChecked(true);
		Ui.click(step2b, R.id.confirm1_bt);
		// With card null the saved payer card is picked, so bank row 0 goes unused; the mobile is
		// the one the first payment used.
		Scene_Transfer_Confirm confirm2 = payWithoutCard(Ui.next(step2b, Scene_Transfer_WithoutCard.class), 0, null, "13900090001", "123456");
		assertTrue(Ui.texts(confirm2), Ui.texts(confirm2).contains("6217 **** **** 0001 | 建设银行 | 收款方 | 李四 | 6222 **** **** 0002 | 工商银行"));
	}

	/** Swipes the card once the screen waits for it, and types the PIN: the screen then runs the MAC chain. */
	private static void swipeAndPin(Activity screen, String card, String pin) {
		// The failure message joins the screen's texts and the current toast.
		assertTrue(Ui.texts(screen) + Ui.toast(), Ui.waitFor(() -> CSwiperController.swipeCard(card, "2812")));
		// pos_bt gains text once the card is read; only then is the PIN entered.
		assertTrue(Ui.waitFor(() -> Ui.text(screen, R.id.pos_bt).length() > 0));
		// Waits for the card check's reply to reach the screen, since nothing on screen shows it.
		settle();
		Ui.click(screen, R.id.paypwd_bt);
		Ui.keys(pin);
		Ui.click(screen, R.id.confirm_bt);
	}

	@Test
	public void transferToPhoneWithReader() throws Exception {
		// The payee registers and sets a receiving card through the protocol before the payer
		// signs in, so step 2 can show the payee's masked card.
		Ui.register("j9aphone2", "abc123", "13900090012");
		receivingCard("j9aphone2", "6222080000000012");
		Scene_Main main = Ui.home("j9aphone1", "13900090011");
		Ui.click(main, R.id.phone_bt);
		Scene_Transfer_Phone_Step1 step1 = Ui.next(main, Scene_Transfer_Phone_Step1.class);
		Ui.type(step1, R.id.phone_edit, "13900090012");
		Ui.type(step1, R.id.receivename_edit, "张三");
		Ui.type(step1, R.id.amount_edit, "1000");
		Ui.click(step1, R.id.next_bt);
		Scene_Transfer_Phone_Step2 step2 = Ui.next(step1, Scene_Transfer_Phone_Step2.class);
		// 1000 gives a fee of 6.00, and the confirm screen's total is 1006.00.
		assertEquals("6.00", Ui.text(step2, R.id.fee_text));
		assertEquals("6222 **** **** 0012", Ui.text(step2, R.id.accountnumber_text));
		((CheckBox) step2.findViewById(R.id.agreement_cb)).setChecked(true);
		Ui.click(step2, R.id.confirm2_bt);
		Scene_Transfer_WithPos wp = Ui.next(step2, Scene_Transfer_WithPos.class);
		// The reader is plugged in once the WithPos screen shows.
		CSwiperController.plugIn("FFFF9000900110000001");
		swipeAndPin(wp, "6222020000000011", "123456");
		Scene_Transfer_Confirm confirm = Ui.next(wp, Scene_Transfer_Confirm.class);
		assertEquals("1006.00", Ui.text(confirm, R.id.wholemoney_text));
		Ui.click(confirm, R.id.confirm_bt);
		Scene_Transfer_Result_Succeed ok = Ui.next(confirm, Scene_Transfer_Result_Succeed.class);
		assertEquals("1000.00", Ui.text(ok, R.id.amount_text));
		assertEquals("转账到手机", Ui.text(ok, R.id.title_text));
	}

	@Test
	public void aDiscountForThePayeesCardShowsAtEachStepAndTheReaderSignsIt() throws Exception {
		// the payee's card prefix 622208 is listed for the incoming-card rate: half the fee (out 80%, in 50%)
		String seed = backend.Backend.offerFees("A|1|0.5|200|2500|B|1|0.6|300|3000|1|I622208|80|50");
		// offerFees returns the settings it replaced; the finally block hands them back even when
		// an assertion fails.
		try {
			Scene_Main main = Ui.home("j20disc1", "13900092001");
			Scene_Transfer_Card_Step2 step2 = cardStep2(main, "李四", "6222080000000002", "100");
			// The same payee card and amount cost 2.00 in transferToCardWithoutReader; with this
			// listing the fee is 1.00.
			assertEquals("1.00", Ui.text(step2, R.id.fee_text));
			((CheckBox) step2.findViewById(R.id.agreement_cb)).setChecked(true);
			Ui.click(step2, R.id.confirm1_bt);
			Scene_Transfer_Confirm confirm = payWithoutCard(Ui.next(step2, Scene_Transfer_WithoutCard.class), 3, "6217000000000041", "13900092001", "123456");
			assertEquals("1.00|101.00", Ui.text(confirm, R.id.fee_text) + "|" + Ui.text(confirm, R.id.wholemoney_text));

			// with the reader: the card is still checked (no crash at confirm) and the reader signs the same total
			Scene_Transfer_Card_Step2 again = cardStep2(main, "李四", "6222080000000002", "100");
			((CheckBox) again.findViewById(R.id.agreement_cb)).setChecked(true);
			Ui.click(again, R.id.confirm2_bt);
			Scene_Transfer_WithPos wp = Ui.next(again, Scene_Transfer_WithPos.class);
			CSwiperController.plugIn("FFFF9000920010000001");
			swipeAndPin(wp, "6222020000000041", "123456");
			Scene_Transfer_Confirm confirm2 = Ui.next(wp, Scene_Transfer_Confirm.class);
			assertEquals("101.00", Ui.text(confirm2, R.id.wholemoney_text));
			// 10100 is the 101.00 total in fen, so the reader signs the discounted total.
			assertEquals(10100, Ui.readerAmount(confirm2));
		} finally {
			backend.Backend.offerFees(seed);
		}
	}

	/**
	 * Types the credit-card number twice, into the entry and its confirmation field, then the
	 * amount in yuan, and ticks the agreement on step 1 itself.
	 */
	private static Scene_Transfer_CreditCard_Step2 repayStep2(Scene_Main main, String card, String yuan) {
		Ui.click(main, R.id.creditcard_bt);
		Scene_Transfer_CreditCard_Step1 step1 = Ui.next(main, Scene_Transfer_CreditCard_Step1.class);
		Ui.type(step1, R.id.receivecard_edit, card);
		Ui.type(step1, R.id.receivecardconfirm_edit, card);
		Ui.type(step1, R.id.amount_edit, yuan);
		((CheckBox) step1.findViewById(R.id.agreement_cb)).setChecked(true);
		Ui.click(step1, R.id.next_bt);
		return Ui.next(step1, Scene_Transfer_CreditCard_Step2.class);
	}

	@Test
	public void creditCardRepayment() throws Exception {
		Scene_Main main = Ui.home("j9acredit1", "13900090021");
		Scene_Transfer_CreditCard_Step2 step2 = repayStep2(main, "6253300000000021", "500");
		assertEquals("2.00", Ui.text(step2, R.id.fee_text));
		assertEquals("次日到账", Ui.text(step2, R.id.timecost_text));
		// Here the swipe starts from step 2: the reader is plugged in and pos_bt pressed before
		// swipeAndPin runs on the same screen.
		CSwiperController.plugIn("FFFF9000900210000001");
		Ui.click(step2, R.id.pos_bt);
		swipeAndPin(step2, "6222020000000022", "123456");
		Scene_Transfer_Result_Succeed ok = Ui.next(step2, Scene_Transfer_Result_Succeed.class);
		// 500 is repaid with a 2.00 fee, and the result shows the repaid 500.00.
		assertEquals("还款成功", Ui.text(ok, R.id.result_text));
		assertEquals("500.00", Ui.text(ok, R.id.amount_text));
		// the success screen's detail button opens the record by the order id Step2 hands on
		Ui.click(ok, R.id.detail_bt);
		Scene_RecordDetail detail = Ui.next(ok, Scene_RecordDetail.class);
		assertTrue(Ui.texts(detail), Ui.waitFor(() -> Ui.texts(detail).contains("信用卡还款 | 交易状态： | 交易成功")));
	}

	/** From a home button through the account screen (bank from the main bank list) and step 2, paid without the reader. */
	private static Scene_Transfer_Result_Succeed toAccount(Scene_Main main, int button, Class<? extends Activity> screen, String title, String number) {
		Ui.click(main, button);
		Activity step1 = Ui.next(main, screen);
		assertEquals(title, Ui.text(step1, R.id.title_text));
		Ui.type(step1, R.id.receivename_edit, "王五");
		Ui.type(step1, R.id.receivecard_edit, number);
		Ui.type(step1, R.id.amount_edit, "800");
		Ui.click(step1, R.id.bankshow_button);
		// Row 1 of the deposit bank list must come back as the bank name shown on step 2.
		Ui.pick(step1, Scene_Transfer_DepositBankList.class, 1);
		Ui.click(step1, R.id.next_bt);
		Scene_Transfer_Card_Step2 step2 = Ui.next(step1, Scene_Transfer_Card_Step2.class);
		// 800 gives a fee of 4.00 for both account types.
		assertEquals(title + "|农业银行|4.00", Ui.text(step2, R.id.title_text) + "|" + Ui.text(step2, R.id.bankname_text) + "|" + Ui.text(step2, R.id.fee_text));
		((CheckBox) step2.findViewById(R.id.agreement_cb)).setChecked(true);
		Ui.click(step2, R.id.confirm1_bt);
		// The payer's mobile is fixed to 13900090031, the home user of
		// transferToBankbookAndPublicAccount, so the SMS lookup matches only that user.
		Scene_Transfer_Confirm confirm = payWithoutCard(Ui.next(step2, Scene_Transfer_WithoutCard.class), 3, "6217000000000031", "13900090031", "123456");
		Ui.click(confirm, R.id.confirm_bt);
		Scene_Transfer_Result_Succeed ok = Ui.next(confirm, Scene_Transfer_Result_Succeed.class);
		assertEquals(title + "|800.00", Ui.text(ok, R.id.title_text) + "|" + Ui.text(ok, R.id.amount_text));
		return ok;
	}

	@Test
	public void transferToBankbookAndPublicAccount() throws Exception {
		Scene_Main main = Ui.home("j9aaccount1", "13900090031");
		toAccount(main, R.id.bankbook_bt, Scene_Transfer_BankBook_Step1.class, "转账到存折", "60000000031");
		// The second flow runs from the same main screen, and its result screen leads back to
		// main.
		Scene_Transfer_Result_Succeed ok = toAccount(main, R.id.public_bt, Scene_Transfer_Public_Step1.class, "转账到对公账户", "1100000000032");
		Ui.click(ok, R.id.confirm_bt);
		Scene_Main again = Ui.next(ok, Scene_Main.class);
		Ui.click(again, R.id.radio_button1);
		// The records tab must list both account transfers.
		assertTrue(Ui.texts(again), Ui.waitFor(() -> Ui.texts(again).contains("转账到对公账户 | ") && Ui.texts(again).contains("转账到存折 | ")));
	}
}
