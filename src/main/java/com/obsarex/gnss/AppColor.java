/*
 * Holds the app's fixed palette as packed ARGB ints, built once at class load either from red,
 * green and blue channel values through Color.rgb or from hex strings through Color.parseColor, so
 * other code can use them wherever Android takes a color int.
 */
package com.obsarex.gnss;

import android.graphics.Color;

/**
 * Extends Color so the inherited static helpers rgb and parseColor can be called unqualified in
 * the initializers below.
 */
public class AppColor extends Color {

	/**
	 * rgb sets alpha to 255, so each channel-built constant is fully opaque.
	 */
	public static final int DK_GREEN = rgb( 0, 183, 0 );
	public static final int ORANGE = rgb( 255, 183, 76 );
	public static final int PINK = rgb( 255, 105, 108);
	public static final int SKYBLUE = rgb( 128, 224, 224 );
	public static final int DEEP_SKYBLUE = rgb( 0, 191, 255 ); // bright blue
	public static final int PULPLE = rgb( 128, 0, 128 );
	public static final int VIOLET = rgb( 238, 130, 238 );

	/**
	 * Six-digit hex strings carry no alpha, so parseColor yields opaque colors.
	 */
	public static final int DARK_PRIMARY_COLOR = Color.parseColor("#303F9F");
	public static final int PRIMARY_COLOR = Color.parseColor("#3F51B5");
	public static final int STACKED_COLOR = Color.parseColor("#3F51B5");
	public static final int LIGHT_PRIMARY_COLOR = Color.parseColor("#C5CAE9");
	public static final int TEXT_COLOR = Color.parseColor("#FFFFFF");
	public static final int ICONS_COLOR = Color.parseColor("#FFFFFF");
	public static final int ACCENT_COLOR = Color.parseColor("#536DFE");
	public static final int PRIMARY_TEXT_COLOR = Color.parseColor("#212121");
	public static final int SECONDARY_TEXT_COLOR = Color.parseColor("#727272");
	public static final int SECTION_TEXT_COLOR = Color.parseColor("#727272");
	public static final int DIVIDER_COLOR = Color.parseColor("#B6B6B6");
}
