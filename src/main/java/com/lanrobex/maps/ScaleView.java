/*
 * Draws a map scale bar. A caller passes updateScale a pixel count and the distance in meters that
 * those pixels span, and the view invalidates itself. onDraw then renders a bar for the largest
 * round distance not above that span. The bar and its "0" and end labels are drawn white, then
 * gray one pixel up and left, which gives them an outlined look.
 */
package com.lanrobex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScaleView extends View
{
	private int mPixel;
	private int mDistance;
	
	public ScaleView(Context context) {
		super(context);
	}
	
	public ScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawScale(canvas, mPixel, mDistance);
	}
	
	private void drawScale(Canvas c, int pixel, int distance)
	{
		// Candidates run from largest to smallest and end with a 0 sentinel; if distance is below
		// 5, the loop reaches the sentinel and nothing is drawn.
		final int candidate[] = { 2000000, 1000000, 500000, 300000,
				200000, 100000, 50000, 30000, 20000, 10000, 5000, 3000, 2000, 1000,
				500, 300, 200, 100, 50, 30, 20, 10, 5, 0 };
		int i = 0;
		String text;
		int scaleWidth;
		int disp = distance;
		
		while(candidate[i] != 0)
		{
			// For example, 150 px spanning 1234 m skips down to 1000, giving a bar of
			// 150*1000/1234 = 121 px labeled 1km.
			if( disp < candidate[i] ){
				i++;
				continue;
			}
			
			// スケール幅(px)：スケール距離(m) ＝ 1km(画面上の1km)：スケール距離(スケールサイズとする) より
			scaleWidth =  (int)((float)pixel * (float)candidate[i] / (float)disp);
			disp = candidate[i];
			if( disp < 1000){
		        text = String.format("%dm", disp);
			}
			else{
				text = String.format("%dkm", disp/1000);
			}
			
			Paint strokePaint = new Paint();
			strokePaint.setColor(Color.WHITE);
			strokePaint.setStrokeWidth(3);
			strokePaint.setTextSize(24);
			
			c.drawLine(0, 32, scaleWidth, 32, strokePaint);
			c.drawText("0", 1, 25, strokePaint);
			c.drawText(text, scaleWidth + 1, 25, strokePaint);
			
			Paint fillPaint = new Paint();
			fillPaint.setColor(Color.GRAY);
			fillPaint.setStrokeWidth(3);
			fillPaint.setTextSize(24);

			c.drawLine(0, 30, scaleWidth, 30, fillPaint);
			c.drawText("0", 0, 24, fillPaint);
			c.drawText(text, scaleWidth, 24, fillPaint);
			break;
		}
	}
	
	public void updateScale(int pixel, int distance){
		mPixel = pixel;
		mDistance = distance;
		invalidate();
	}
}
