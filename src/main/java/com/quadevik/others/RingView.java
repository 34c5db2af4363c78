/*
 * Animated progress ring on a transparent SurfaceView: a dark disc, a grey outline ring, a red arc
 * growing clockwise from the bottom, and a percentage number in the middle. surfaceChanged draws
 * once, while surfaceCreated starts a worker thread whose run loop raises arcValue and numValue
 * and redraws each step. draw clears threadFlag once numValue reaches numCount, which ends the
 * loop.
 */
package com.quadevik.others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class RingView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
	private SurfaceHolder holder;
	private Thread th;
	private boolean threadFlag;
	
	private Canvas canvas;
	private final Paint paint;
	
	private Context context;
	
	private RectF oval;
	private int innerCircle;
	private int ringWidth;
	private int center;
	
	private int numValue = 0;
	private int arcValue;
	/**
	 * Public stop target for numValue; with steps of 2 the default 34 is reached exactly after 17
	 * steps.
	 */
	public int numCount = 34;
	
	private boolean isfirst = true;

	public RingView(Context _context) {
		this(_context, null);
	}

	public RingView(Context _context, AttributeSet attrs){
		super(_context, attrs);
		
		context = _context;
		paint = new Paint();
		paint.setAntiAlias(true); //设置画笔抗锯齿
		Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);  
		paint.setTypeface(font);
		
		holder = getHolder();// 通过SurfaceView的getHodler方法得到一个SurfaceHolder
		holder.addCallback(this); // 为SurfaceView的底层类SurfaceHolder添加回调函数
		setKeepScreenOn(true);
		setZOrderOnTop(true);//置于顶层显示，才能设置透明
		getHolder().setFormat(PixelFormat.TRANSPARENT); //setBackgroundColor(Color.TRANSPARENT);也可以，这句代码和直接在XML文件配置的效果一样
	}
	
	private void draw() {
		try {
			canvas = holder.lockCanvas(); //得到系统的Canvas
			if(canvas != null){
				center = getWidth() / 2;
				// Sizes in pixels: at density 2, 70 dp gives 140 and 10 dp gives 20, so the outer
				// radius is 160; with a 480 px width center is 240 and oval spans 80 to 400.
				innerCircle = dip2px(context, 70);
				ringWidth = dip2px(context, 10);
				
				oval = new RectF();
				oval.left = (center - (innerCircle + ringWidth));
				oval.top = (center - (innerCircle + ringWidth));
				oval.right = ((center - (innerCircle + ringWidth)) + (innerCircle + ringWidth) * 2);
				oval.bottom = ((center - (innerCircle + ringWidth)) + (innerCircle + ringWidth) * 2);
			
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //清除背景
				
				//画背景
				paint.setARGB(255, 50, 50, 50);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(center, center, innerCircle, paint);
				
				//画背景环
				paint.setARGB(255, 182, 182, 182);
				paint.setStyle(Paint.Style.STROKE); //空心
				paint.setStrokeWidth(5);
				canvas.drawCircle(center, center, innerCircle + ringWidth, paint);
				
				//画进度环
				paint.setARGB(255, 224, 54, 54); //颜色
				paint.setStrokeWidth(5);
				canvas.drawArc(oval, 90, arcValue, false, paint);//绘制弧度
				
				//画圆心数字
				paint.setARGB(255, 255, 255, 255);
				paint.setStyle(Paint.Style.FILL); // 实心
				paint.setTextAlign(Paint.Align.CENTER); // 设置为居中对齐
				// innerCircle is in pixels, so this chooses by density: at density 1.5 it is 105
				// and gets 70 px text, at density 2 it is 140 and gets 100 px.
				if(innerCircle <= 110){
					paint.setTextSize(70);
					canvas.drawText(numValue + "", center , center + 25, paint);
				}
				else{
					paint.setTextSize(100);
					canvas.drawText(numValue + "", center , center + 40, paint);
				}
				
				paint.setStyle(Paint.Style.FILL); // 实心
				paint.setTextAlign(Paint.Align.CENTER); // 设置为居中对齐
				if(innerCircle <= 110){
					paint.setTextSize(20);
					canvas.drawText("%", center + 80 , center + 25, paint);
				}
				else{
					paint.setTextSize(40);
					canvas.drawText("%", center + 100 , center + 40, paint);
				}
			}
		} catch (Exception e) {
			
		} finally {
			// Checked in finally so the loop still stops when lockCanvas returned null or drawing
			// threw, both of which are otherwise ignored.
			if (numValue >= numCount) {
				threadFlag = false;
			}
			if (canvas != null)
				holder.unlockCanvasAndPost(canvas); // 释放canvas对象，并公布到surface
		}
	}

	// 根据手机的分辨率dp转成px(像素)
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to nearest before the int cast: 7 dp at density 1.5 is 10.5, plus 0.5
		// gives 11.
		return (int) (dpValue * scale + 0.5f);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		draw();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// 当surface第一次创建后启动一个线程用于自动绘画；numCount 之后调高时再启动，画到新的值
		if(isfirst || !threadFlag && numValue < numCount){
			// && binds before ||, so after the first run a thread starts only when none is running
			// and numValue is still below numCount.
			threadFlag = true;
			th = new Thread(this);
			th.start();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

	public void run() {
		while (threadFlag) {
			try {
				if(isfirst){
					isfirst = false;
					Thread.sleep(500);
				}
				
				// Integer division: the arc grows 8 degrees and the number 2 per step, so at
				// numValue 34 the sweep is 136 degrees.
				arcValue += 360 / 45;
				numValue += 100 / 50;
				
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			draw(); // 画完当前的就把它放到surfaceView的画布上显示
		}
	}

}
