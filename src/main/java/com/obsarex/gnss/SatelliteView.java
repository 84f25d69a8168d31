package com.obsarex.gnss;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obsarex.gnss.core.GNSSSatellite;

import java.util.List;

/**
 * Sky plot. North is up and azimuth runs clockwise; the centre is 90 degrees elevation and the rim
 * 0 degrees, with rings at 0, 30 and 60 degrees. Each satellite is a dot in its system's colour,
 * grey when not used in the fix, labelled with its display name.
 */
public class SatelliteView extends View
{
	private List<GNSSSatellite> mSatellites = null;

	private final float mDensity;
	private final Paint mGridPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint mTextPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private final Paint mSatPaint = new Paint( Paint.ANTI_ALIAS_FLAG );

	public SatelliteView( Context context, AttributeSet attrs ) {
		super( context, attrs );

		mDensity = getResources().getDisplayMetrics().density;

		mGridPaint.setStyle( Paint.Style.STROKE );
		mGridPaint.setColor( Color.GRAY );
		mGridPaint.setStrokeWidth( mDensity );

		mTextPaint.setColor( Color.DKGRAY );
		mTextPaint.setTextSize( 12 * mDensity );
		mTextPaint.setTextAlign( Paint.Align.CENTER );

		mSatPaint.setStyle( Paint.Style.FILL );
	}

	/**
	 * Replaces the satellites shown and redraws. null clears the plot.
	 */
	public void setSatelliteList( List<GNSSSatellite> satellites ) {
		mSatellites = satellites;
		invalidate();
	}

	/**
	 * On gaining focus the view makes its height equal to its width, so the plot is square.
	 */
	@Override
	public void onWindowFocusChanged( boolean hasWindowFocus ) {
		super.onWindowFocusChanged( hasWindowFocus );

		ViewGroup.LayoutParams params = getLayoutParams();
		if( hasWindowFocus && params != null && getWidth() > 0 && params.height != getWidth() ) {
			params.height = getWidth();
			setLayoutParams( params );
		}
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw( canvas );

		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float textHeight = mTextPaint.getTextSize();
		// Room is left outside the rim for the N/E/S/W letters.
		float radius = Math.min( cx, cy ) - textHeight * 1.5f;
		if( radius <= 0 ) return;

		// Rings for 0, 30 and 60 degrees elevation, and the N-S and E-W lines.
		for( int elevation = 0; elevation < 90; elevation += 30 ) {
			canvas.drawCircle( cx, cy, radius * (90 - elevation) / 90f, mGridPaint );
		}
		canvas.drawLine( cx, cy - radius, cx, cy + radius, mGridPaint );
		canvas.drawLine( cx - radius, cy, cx + radius, cy, mGridPaint );

		// Baseline offset that centres a letter vertically on a point.
		float centreOffset = textHeight / 3;
		mTextPaint.setColor( Color.DKGRAY );
		canvas.drawText( "N", cx, cy - radius - textHeight / 2 + centreOffset, mTextPaint );
		canvas.drawText( "S", cx, cy + radius + textHeight / 2 + centreOffset, mTextPaint );
		canvas.drawText( "E", cx + radius + textHeight / 2, cy + centreOffset, mTextPaint );
		canvas.drawText( "W", cx - radius - textHeight / 2, cy + centreOffset, mTextPaint );

		if( mSatellites == null ) return;

		float dotRadius = 5 * mDensity;
		for( GNSSSatellite sat : mSatellites ) {
			// A satellite sent without elevation or azimuth has no place on the plot.
			if( Float.isNaN( sat.getElevation() ) || Float.isNaN( sat.getAzimuth() ) ) continue;
			float distance = radius * (90 - sat.getElevation()) / 90f;
			double azimuth = Math.toRadians( sat.getAzimuth() );
			float x = cx + (float)(distance * Math.sin( azimuth ));
			float y = cy - (float)(distance * Math.cos( azimuth ));

			int color = sat.isUsed() ? getSystemColor( sat ) : Color.GRAY;
			mSatPaint.setColor( color );
			canvas.drawCircle( x, y, dotRadius, mSatPaint );

			mTextPaint.setColor( color );
			canvas.drawText( sat.getDisplayName(), x, y - dotRadius - textHeight / 4, mTextPaint );
		}
	}

	/**
	 * Same colours as the rows of SatelliteTabFragment.
	 */
	private static int getSystemColor( GNSSSatellite sat ) {
		if( sat.isGps() ) return AppColor.DK_GREEN;
		else if( sat.isGlonass() ) return AppColor.ORANGE;
		else if( sat.isGalileo() ) return Color.MAGENTA;
		else if( sat.isQzss() ) return AppColor.DEEP_SKYBLUE;
		else if( sat.isSBS() ) return AppColor.SKYBLUE;
		else return Color.RED;
	}
}
