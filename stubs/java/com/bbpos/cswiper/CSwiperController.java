/*
 * Stand-in for the card-reader SDK class com.bbpos.cswiper.CSwiperController (no registry serves it),
 * written from the calls of Scene_BalanceCheck, Scene_Transfer_WithPos and Scene_Transfer_CreditCard_Step2.
 * There is no reader on the audio jack here: a test or a run plugs one in and swipes a card by the static
 * calls plugIn(ksn), unplug() and swipeCard(cardNumber, expiry). The controller made last by createInstance
 * is the one the reader talks to. Events reach its listener on the main looper; the state is back at
 * STATE_IDLE before every completion callback, because the screens send their next command only when idle.
 * Commands (hex, class 80) are answered from their input by 3DES under DEVICE_KEY:
 *   801A p1 01 08 <8 bytes>  opens a session (p1 = key id)                   -> 9000
 *   80FA 00 00 Lc <data>     encrypts data, zero-padded to 8 bytes, ECB       -> cipher + 9000
 *   80FA 05 00 Lc <data>     MAC: last block of CBC (zero IV) over the data   -> 8 bytes + 9000
 *   80FA 07 00 / 80FA 01 00  first / last part of the same MAC sent in two    -> 9000 / 8 bytes + 9000
 *   wrong length 6700, unknown P1 6A86, unknown instruction 6D00, other class 6E00.
 * A swipe yields maskedPAN = the card number (the screens mask it themselves when they show it) and
 * encTrack2 = 3DES-ECB of track 2 (card number, 'D', expiry YYMM, F-padded to 8 bytes) in hex.
 */
package com.bbpos.cswiper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class CSwiperController {

	public enum CSwiperControllerState {
		STATE_IDLE, STATE_BUSY, STATE_WAITING_FOR_CARD_SWIPE, STATE_DECODING
	}

	public enum DecodeResult {
		DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
	}

	public interface CSwiperStateChangedListener {
		void onWaitingForDevice();
		void onNoDeviceDetected();
		void onInterrupted();
		void onTimeout();
		void onDevicePlugged();
		void onDeviceUnplugged();
		void onError(int errorCode, String message);
		void onGetKsnCompleted(String ksn);
		void onWaitingForCardSwipe();
		void onCardSwipeDetected();
		void onDecodeCompleted(HashMap<String, String> decodeData);
		void onDecodeError(DecodeResult decodeResult);
		void onApduResponseReceived(String apdu);
		void onBatchApduResponseReceived(HashMap<Integer, String> apdus);
	}

	/** The reader's 3DES key (16 bytes, hex); whoever checks the reader's output uses the same key. */
	public static final String DEVICE_KEY = "0123456789ABCDEFFEDCBA9876543210";
	private static final int ERROR_INVALID_INPUT_DATA = -6;

	private static boolean present;
	private static String deviceKsn;
	private static CSwiperController current;

	private final CSwiperStateChangedListener listener;
	private boolean detectDeviceChange;
	private boolean deleted;
	private CSwiperControllerState state = CSwiperControllerState.STATE_IDLE;
	private int op; // raised by stop, delete and unplug: answers still on their way are dropped
	private String randomNumber;
	private byte[] macChain;

	private CSwiperController(CSwiperStateChangedListener listener) {
		this.listener = listener;
	}

	public static CSwiperController createInstance(Context context, CSwiperStateChangedListener listener) {
		current = new CSwiperController(listener);
		return current;
	}

	// ---- the reader, driven by a test or a run ----

	/** Plugs in a reader whose serial number (KSN) is ksn. */
	public static void plugIn(String ksn) {
		present = true;
		deviceKsn = ksn;
		final CSwiperController c = current;
		if (c != null && c.detectDeviceChange) {
			c.post(new Runnable() { public void run() { c.listener.onDevicePlugged(); } });
		}
	}

	public static void unplug() {
		present = false;
		final CSwiperController c = current;
		if (c != null) {
			c.cancel();
			if (c.detectDeviceChange) {
				c.post(new Runnable() { public void run() { c.listener.onDeviceUnplugged(); } });
			}
		}
	}

	/** Swipes a card (12-19 digits, expiry YYMM); false when no controller is waiting for a swipe. */
	public static boolean swipeCard(String cardNumber, String expiry) {
		final CSwiperController c = current;
		if (c == null || !present || c.state != CSwiperControllerState.STATE_WAITING_FOR_CARD_SWIPE) {
			return false;
		}
		c.state = CSwiperControllerState.STATE_DECODING;
		c.post(new Runnable() { public void run() { c.listener.onCardSwipeDetected(); } });
		if (cardNumber == null || !cardNumber.matches("\\d{12,19}") || expiry == null || !expiry.matches("\\d{4}")) {
			c.complete(new Runnable() { public void run() { c.listener.onDecodeError(DecodeResult.DECODE_SWIPE_FAIL); } });
		} else {
			final HashMap<String, String> data = c.decode(cardNumber, expiry);
			c.complete(new Runnable() { public void run() { c.listener.onDecodeCompleted(data); } });
		}
		return true;
	}

	// ---- the SDK calls the screens make ----

	public void setDetectDeviceChange(boolean detect) {
		detectDeviceChange = detect;
	}

	public boolean isDevicePresent() {
		return present;
	}

	public CSwiperControllerState getCSwiperState() {
		return state;
	}

	public void getCSwiperKsn() {
		if (begin()) {
			final String ksn = deviceKsn;
			complete(new Runnable() { public void run() { listener.onGetKsnCompleted(ksn); } });
		}
	}

	public void startCSwiperWithRandomNumber(String random) {
		checkIdle();
		if (random == null || random.length() % 2 != 0 || !random.matches("[0-9A-Fa-f]+")) {
			post(new Runnable() { public void run() { listener.onError(ERROR_INVALID_INPUT_DATA, "random number is not hex"); } });
		} else if (begin()) {
			randomNumber = random;
			state = CSwiperControllerState.STATE_WAITING_FOR_CARD_SWIPE;
			post(new Runnable() { public void run() { listener.onWaitingForCardSwipe(); } });
		}
	}

	public void exchangeAPDU(String apdu) {
		if (begin()) {
			final String reply = answer(apdu);
			complete(new Runnable() { public void run() { listener.onApduResponseReceived(reply); } });
		}
	}

	/** Each entry is {key id, time, command}; the replies come back under the same keys. */
	public void batchExchangeAPDU(HashMap<Integer, String[]> apdus) {
		if (begin()) {
			final HashMap<Integer, String> replies = new HashMap<Integer, String>();
			for (Map.Entry<Integer, String[]> e : apdus.entrySet()) {
				String[] v = e.getValue();
				replies.put(e.getKey(), v == null || v.length < 3 ? "6700" : answer(v[2]));
			}
			complete(new Runnable() { public void run() { listener.onBatchApduResponseReceived(replies); } });
		}
	}

	public void stopCSwiper() {
		if (!deleted && state != CSwiperControllerState.STATE_IDLE) {
			cancel();
			post(new Runnable() { public void run() { listener.onInterrupted(); } });
		}
	}

	public void deleteCSwiper() {
		cancel();
		deleted = true;
		if (current == this) {
			current = null;
		}
	}

	// ---- inside the reader ----

	private void checkIdle() {
		if (deleted) {
			throw new IllegalStateException("CSwiperController has been deleted");
		}
		if (state != CSwiperControllerState.STATE_IDLE) {
			throw new IllegalStateException("CSwiperController is not idle: " + state);
		}
	}

	/** Takes the reader for one operation; without a reader the listener hears onNoDeviceDetected. */
	private boolean begin() {
		checkIdle();
		if (!present) {
			post(new Runnable() { public void run() { listener.onNoDeviceDetected(); } });
			return false;
		}
		state = CSwiperControllerState.STATE_BUSY;
		return true;
	}

	private void cancel() {
		op++;
		state = CSwiperControllerState.STATE_IDLE;
	}

	private void post(final Runnable r) {
		final int at = op;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (at == op && !deleted) {
					r.run();
				}
			}
		});
	}

	/** Reports a finished operation: idle first, then the callback. */
	private void complete(final Runnable callback) {
		post(new Runnable() {
			public void run() {
				state = CSwiperControllerState.STATE_IDLE;
				callback.run();
			}
		});
	}

	private HashMap<String, String> decode(String cardNumber, String expiry) {
		String track2 = cardNumber + "D" + expiry;
		StringBuilder padded = new StringBuilder(track2);
		while (padded.length() % 16 != 0) {
			padded.append('F');
		}
		String enc = hex(crypt(null, fromHex(padded.toString()), false));
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("ksn", deviceKsn);
		data.put("maskedPAN", cardNumber);
		data.put("expiryDate", expiry);
		data.put("cardHolderName", "");
		data.put("encTracks", enc);
		data.put("encTrack2", enc);
		data.put("track2Length", String.valueOf(track2.length()));
		data.put("encTrack3", "");
		data.put("track3Length", "0");
		data.put("randomNumber", randomNumber);
		return data;
	}

	private String answer(String apdu) {
		byte[] cmd = apdu == null ? null : fromHex(apdu);
		if (cmd == null || cmd.length < 4) {
			return "6700";
		}
		if ((cmd[0] & 0xff) != 0x80) {
			return "6E00";
		}
		byte[] data = cmd.length > 5 ? Arrays.copyOfRange(cmd, 5, cmd.length) : new byte[0];
		if (cmd.length > 4 && (cmd[4] & 0xff) != data.length) {
			return "6700";
		}
		int ins = cmd[1] & 0xff;
		int p1 = cmd[2] & 0xff;
		if (ins == 0x1A) {
			if (data.length != 8) {
				return "6700";
			}
			macChain = null;
			return "9000";
		}
		if (ins != 0xFA) {
			return "6D00";
		}
		switch (p1) {
		case 0x00:
			return hex(crypt(null, data, false)) + "9000";
		case 0x05:
			return hex(mac(new byte[8], data)) + "9000";
		case 0x07:
			macChain = mac(macChain == null ? new byte[8] : macChain, data);
			return "9000";
		case 0x01:
			byte[] m = mac(macChain == null ? new byte[8] : macChain, data);
			macChain = null;
			return hex(m) + "9000";
		default:
			return "6A86";
		}
	}

	private static byte[] mac(byte[] iv, byte[] data) {
		byte[] out = crypt(iv, data, true);
		return Arrays.copyOfRange(out, out.length - 8, out.length);
	}

	/** 3DES of data zero-padded to whole blocks: ECB when iv is null, else CBC from iv. */
	private static byte[] crypt(byte[] iv, byte[] data, boolean cbc) {
		byte[] block = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
		byte[] k = fromHex(DEVICE_KEY);
		byte[] key = new byte[24];
		System.arraycopy(k, 0, key, 0, 16);
		System.arraycopy(k, 0, key, 16, 8);
		try {
			Cipher c = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
			if (cbc) {
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
			} else {
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			}
			return c.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] fromHex(String s) {
		if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
			return null;
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}
}
