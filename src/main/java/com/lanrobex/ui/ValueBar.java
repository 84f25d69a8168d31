package com.lanrobex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar filled from the left in proportion to a value between min and max. Values outside
 * the range are drawn as an empty or a full bar; NaN draws an empty bar.
 */
public class ValueBar extends View
{
	private float mMin = 0;
	private float mMax = 100;
	private float mValue = 0;
	private final Paint mPaint = new Paint();

	public ValueBar( Context context, AttributeSet attrs ) {
		super( context, attrs );
		mPaint.setStyle( Paint.Style.FILL );
		mPaint.setColor( Color.GREEN );
	}

	public void setMinMax( float min, float max ) {
		mMin = min;
		mMax = max;
	}

	public void setValue( float value ) {
		mValue = value;
	}

	public void setBarColor( int color ) {
		mPaint.setColor( color );
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw( canvas );

		float ratio = (mValue - mMin) / (mMax - mMin);
		if( ratio > 1 ) ratio = 1;

		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		// A ratio of 0 or less, or NaN, draws nothing.
		if( ratio > 0 && right > left ) {
			canvas.drawRect( left, getPaddingTop(), left + (right - left) * ratio,
					getHeight() - getPaddingBottom(), mPaint );
		}
	}
}
