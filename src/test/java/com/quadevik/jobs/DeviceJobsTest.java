package com.quadevik.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;

import com.quadevik.R;
import com.quadevik.Ui;
import com.quadevik.scene.device.Scene_BuyDevice;
import com.quadevik.scene.device.Scene_BuyEntry;
import com.quadevik.scene.device.Scene_BuyResult;
import com.quadevik.scene.device.Scene_BuyWithCreditCard;
import com.quadevik.scene.lunch.Scene_Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	@Before
	public void setUp() throws Exception {
		Ui.startBackend();
	}

	/** Switches the main screen to a bottom tab and returns that page's view. */
	private static View tab(Scene_Main main, int radio, String tag) {
		((RadioButton) main.findViewById(radio)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment page = main.getSupportFragmentManager().findFragmentByTag(tag);
		return page.getView();
	}

	/** Lets the main looper run for a while, for a reply that shows nothing on the screen. */
	private static void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		Ui.waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void buyReadersPayByCreditCardAndSeeTheOrderInRecords() throws Exception {
		Ui.register("dvbuyer1", "pass1234", "13600060001");
		Scene_Main main = Ui.login("dvbuyer1", "pass1234");
		tab(main, R.id.radio_button3, "more").findViewById(R.id.button1_bt).performClick();
		Scene_BuyEntry entry = Ui.next(main, Scene_BuyEntry.class);
		assertTrue(Ui.texts(entry), Ui.texts(entry).contains("99.00"));
		Ui.click(entry, R.id.add1_bt);
		Ui.click(entry, R.id.add1_bt);
		Ui.click(entry, R.id.add2_bt);
		Ui.type(entry, R.id.receivename_edit, "李四");
		Ui.type(entry, R.id.receiveaddress_edit, "北京市海淀区中关村大街1号");
		Ui.type(entry, R.id.receivephone_edit, "1360006000");
		Ui.click(entry, R.id.confirm_bt);
		assertEquals("手机号格式不正确，长度为11位。", Ui.toast());
		Ui.type(entry, R.id.receivephone_edit, "13600060001");
		Ui.click(entry, R.id.confirm_bt);
		Scene_BuyDevice order = Ui.next(entry, Scene_BuyDevice.class);
		assertTrue(Ui.texts(order), Ui.texts(order).contains("黑色 (2) 个,白色 (1) 个"));
		assertTrue(Ui.texts(order), Ui.texts(order).contains("297.00"));

		Ui.click(order, R.id.confirm3_bt);
		Scene_BuyWithCreditCard pay = Ui.next(order, Scene_BuyWithCreditCard.class);
		Ui.type(pay, R.id.transfercard_edit, "6253300000001234");
		Ui.type(pay, R.id.phone_edit, "13600060002");
		Ui.click(pay, R.id.verify_bt);
		Ui.waitFor(() -> backend.Backend.lastSms("13600060002") != null);
		pause(2500);
		Ui.type(pay, R.id.verify_edit, backend.Backend.lastSms("13600060002"));
		Ui.click(pay, R.id.date_bt);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2030, 5, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("06/30", ((android.widget.Button) pay.findViewById(R.id.date_bt)).getText().toString());
		Ui.click(pay, R.id.cvn2_bt);
		Ui.keys("123");
		Ui.click(pay, R.id.confirm_bt);
		Scene_BuyResult result = Ui.next(pay, Scene_BuyResult.class);
		assertTrue(Ui.texts(result), Ui.texts(result).contains("购买成功") && Ui.texts(result).contains("支付成功"));

		Ui.click(result, R.id.confirm_bt);
		Scene_Main again = Ui.next(result, Scene_Main.class);
		View records = tab(again, R.id.radio_button1, "record");
		Ui.waitFor(() -> Ui.texts(records).contains("297.00"));
		assertTrue(Ui.texts(records), Ui.texts(records).contains("297.00"));
	}
}
