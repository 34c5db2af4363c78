package com.quadevik.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quadevik.R;

/**
 * 公共工具：报文编码、网络判断、银行图标、格式化与校验、图片处理、密码键盘
 */
public class Utils {

	/** 请求报文编码：UTF-8 字节的 Base64(不换行) */
	public static String getEncodeInfo(String info) {
		if (info == null)
			return "";
		try {
			return Base64.encodeToString(info.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** 应答解码，失败时返回空串 */
	public static String getdecodeInfo(String info) {
		if (info == null)
			return "";
		try {
			return new String(Base64.decode(info, Base64.NO_WRAP), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** 是否有可用网络 */
	public static boolean goodNet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
			return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	// ---- 银行图标 ----
	private static final HashMap<String, Integer> listIcons = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> publicIcons = new HashMap<String, Integer>();
	static {
		int[] icons = { R.drawable.bank_logo_gs, R.drawable.bank_logo_ny, R.drawable.bank_logo_zg,
				R.drawable.bank_logo_js, R.drawable.bank_logo_jt, R.drawable.bank_logo_zs,
				R.drawable.bank_logo_zx, R.drawable.bank_logo_gd, R.drawable.bank_logo_ms,
				R.drawable.bank_logo_hx, R.drawable.bank_logo_gf, R.drawable.bank_logo_xy,
				R.drawable.bank_logo_pf, R.drawable.bank_logo_gy, R.drawable.bank_logo_pa,
				R.drawable.bank_logo_yz, R.drawable.bank_logo_bj, R.drawable.bank_logo_sh,
				R.drawable.bank_logo_hf };
		// 与 GlobalInfo.codelist 一一对应
		for (int i = 0; i < icons.length; i++)
			listIcons.put(GlobalInfo.codelist[i], icons[i]);
		// 银联机构代码的前4位
		String[] codes = { "0102", "0103", "0104", "0105", "0301", "0308", "0302", "0303", "0305",
				"0304", "0306", "0309", "0310", "0307", "0100", "0403", "0401", "0315" };
		int[] pub = { R.drawable.bank_logo_gs, R.drawable.bank_logo_ny, R.drawable.bank_logo_zg,
				R.drawable.bank_logo_js, R.drawable.bank_logo_jt, R.drawable.bank_logo_zs,
				R.drawable.bank_logo_zx, R.drawable.bank_logo_gd, R.drawable.bank_logo_ms,
				R.drawable.bank_logo_hx, R.drawable.bank_logo_gf, R.drawable.bank_logo_xy,
				R.drawable.bank_logo_pf, R.drawable.bank_logo_pa, R.drawable.bank_logo_yz,
				R.drawable.bank_logo_bj, R.drawable.bank_logo_sh, R.drawable.bank_logo_hf };
		for (int i = 0; i < codes.length; i++)
			publicIcons.put(codes[i], pub[i]);
	}

	/** 本应用银行代码(GlobalInfo.codelist)对应的图标，未知为0 */
	public static int bankIconListCheck(String bankCode) {
		Integer id = bankCode == null ? null : listIcons.get(bankCode.trim());
		return id == null ? 0 : id;
	}

	/** 4位银联机构代码对应的图标，未知为0 */
	public static int getPublicBankIcon(String bankCode) {
		Integer id = bankCode == null ? null : publicIcons.get(bankCode.trim());
		return id == null ? 0 : id;
	}

	/** 8位银联机构代码(按前4位)对应的图标，未知为0 */
	public static int getOutoBankIcon(String bankCode) {
		if (bankCode == null || bankCode.trim().length() <= 4)
			return 0;
		return getPublicBankIcon(bankCode.trim().substring(0, 4));
	}

	// ---- 格式化 ----
	/** 卡号每4位加一个空格 */
	public static String formatCardNumber(String cardNo) {
		if (cardNo == null)
			return "";
		String s = cardNo.replace(" ", "");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (i > 0 && i % 4 == 0)
				sb.append(' ');
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	/** 卡号只显示前4位和后4位，如 6222 **** **** 1234 */
	public static String formatCardNumberWithStarSpace(String cardNo) {
		if (cardNo == null)
			return "";
		String s = cardNo.replace(" ", "");
		if (s.length() < 9)
			return s;
		return s.substring(0, 4) + " **** **** " + s.substring(s.length() - 4);
	}

	/** 手机号中间4位显示为*，如 138****5678 */
	public static String phoneNumber(String phone) {
		if (phone == null)
			return "";
		if (phone.length() < 11)
			return phone;
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	// ---- 校验 ----
	/** 11位以1开头的手机号 */
	public static boolean checkPhone(String phone) {
		return phone != null && phone.trim().matches("1\\d{10}");
	}

	/** 6~16位，字母、数字、符号至少两种的组合 */
	public static boolean checkCombination(String pwd) {
		if (pwd == null || pwd.length() < 6 || pwd.length() > 16 || pwd.contains(" "))
			return false;
		int kinds = 0;
		if (pwd.matches(".*[A-Za-z].*"))
			kinds++;
		if (pwd.matches(".*\\d.*"))
			kinds++;
		if (pwd.matches(".*[^A-Za-z0-9].*"))
			kinds++;
		return kinds >= 2;
	}

	/**
	 * 身份证号校验：18位(前17位数字，末位校验码0-9或X)；allowOld 为 true 时也接受15位旧号码。
	 */
	public static boolean checkIdentityNumber(String id, boolean allowOld) {
		if (id == null)
			return false;
		id = id.trim().toUpperCase();
		if (allowOld && id.matches("\\d{15}"))
			return validDate("19" + id.substring(6, 12));
		if (!id.matches("\\d{17}[0-9X]") || !validDate(id.substring(6, 14)))
			return false;
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (id.charAt(i) - '0') * w[i];
		return "10X98765432".charAt(sum % 11) == id.charAt(17);
	}

	private static boolean validDate(String yyyymmdd) {
		int m = Integer.parseInt(yyyymmdd.substring(4, 6));
		int d = Integer.parseInt(yyyymmdd.substring(6, 8));
		return m >= 1 && m <= 12 && d >= 1 && d <= 31;
	}

	// ---- 16进制 ----
	/** 每个字符的ASCII码转为两位16进制，如 "156" -> "313536" */
	public static String getAsc(String str) {
		if (str == null)
			return "";
		try {
			return bytesToHexString(str.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** 字节数组转大写16进制串 */
	public static String bytesToHexString(byte[] data) {
		if (data == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	// ---- 图片 ----
	/** 图片资源的宽高，取不到时返回null */
	public static int[] computeWH(Resources res, int id) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, opts);
		int w = opts.outWidth, h = opts.outHeight;
		if (w <= 0 || h <= 0) {
			Drawable d = res.getDrawable(id);
			w = d.getIntrinsicWidth();
			h = d.getIntrinsicHeight();
		}
		if (w <= 0 || h <= 0)
			return null;
		return new int[] { w, h };
	}

	/** 压缩大图：长边超过800像素时按2的倍数缩小 */
	public static Bitmap comp(Bitmap image) {
		if (image == null)
			return null;
		int sample = 1;
		while (Math.max(image.getWidth(), image.getHeight()) / sample > 800)
			sample *= 2;
		if (sample == 1)
			return image;
		return Bitmap.createScaledBitmap(image, image.getWidth() / sample, image.getHeight() / sample, true);
	}

	/** 缩放到指定宽高 */
	public static Bitmap zoomBitmap(Bitmap bitmap, float width, float height) {
		Matrix matrix = new Matrix();
		matrix.postScale(width / bitmap.getWidth(), height / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** 从中间截取正方形 */
	public static Bitmap ImageCrop(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int side = Math.min(w, h);
		return Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
	}

	/** 圆角图片 */
	public static Bitmap toRoundCorner(Bitmap bitmap, float pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** 图片转字节：type 为1时JPEG(照片)，否则PNG(保留透明) */
	public static byte[] Bitmap2Bytes(Bitmap bm, int type) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (type == 1)
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
		else
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** 分享用的缩略图(长边不超过80像素，未压缩的PNG也不超过微信缩略图的32K上限) */
	public static Bitmap createBitmapThumbnail(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		float scale = 80f / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale >= 1)
			return bitmap;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
				Math.max(1, (int) (bitmap.getHeight() * scale)), true);
	}

	/** 图片转PNG字节，needRecycle 时释放原图 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle)
			bmp.recycle();
		return out.toByteArray();
	}

	/** 当前界面截图，失败返回null */
	public static Bitmap takeScreenShot(Activity activity) {
		try {
			View view = activity.getWindow().getDecorView();
			if (view.getWidth() <= 0 || view.getHeight() <= 0)
				return null;
			Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bmp));
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---- 密码键盘 ----
	/**
	 * 弹出密码键盘，输入内容直接写入目标按钮的文字(按钮以圆点显示)，最多 maxLength 位。
	 * letters 为 true 时可输入字母和数字，否则只有数字。
	 */
	public static void PswKeyBoard(Activity activity, View target, int targetId, final int maxLength,
			boolean letters, Object unused1, Object unused2, String title, int style, int layout) {
		if (target == null)
			target = activity.findViewById(targetId);
		final TextView button = (TextView) target;
		button.setTransformationMethod(PasswordTransformationMethod.getInstance());
		final Dialog dialog = new Dialog(activity, style);
		dialog.setContentView(layout);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final TextView input = (TextView) dialog.findViewById(R.id.et_psw_window);
		input.setHint(title);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		input.setText(button.getText());
		if (!letters) {
			dialog.findViewById(R.id.ll_letter).setVisibility(View.GONE);
		}
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = button.getText().toString();
				int id = v.getId();
				if (id == R.id.btn_enter) {
					dialog.dismiss();
					return;
				} else if (id == R.id.btn_backspace) {
					if (text.length() > 0)
						text = text.substring(0, text.length() - 1);
				} else if (id == R.id.btn_letter_size) {
					toggleCase(dialog.findViewById(R.id.ll_letter));
					return;
				} else if (text.length() < maxLength) {
					text = text + ((Button) v).getText();
				}
				button.setText(text);
				input.setText(text);
			}
		};
		setKeyListener(dialog.findViewById(R.id.ll_keyboard), listener);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private static void setKeyListener(View v, View.OnClickListener listener) {
		if (v instanceof Button) {
			v.setOnClickListener(listener);
		} else if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++)
				setKeyListener(group.getChildAt(i), listener);
		}
	}

	private static void toggleCase(View v) {
		if (v instanceof Button) {
			if (v.getId() == R.id.btn_letter_size)
				return;
			String s = ((Button) v).getText().toString();
			String lower = s.toLowerCase();
			((Button) v).setText(s.equals(lower) ? s.toUpperCase() : lower);
		} else if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++)
				toggleCase(group.getChildAt(i));
		}
	}
}
