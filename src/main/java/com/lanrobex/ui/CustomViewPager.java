package com.lanrobex.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off. setCurrentItem still changes pages while swiping is
 * off.
 */
public class CustomViewPager extends ViewPager
{
	/** When false, touches are ignored and the pages can only be changed from code. */
	public boolean swipeable = true;

	public CustomViewPager( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		return swipeable && super.onTouchEvent( ev );
	}

	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev ) {
		return swipeable && super.onInterceptTouchEvent( ev );
	}
}
