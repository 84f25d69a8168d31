/*
 * A ListView that skips a layout pass whenever its adapter's count differs from the item count the
 * list itself holds.
 */
package com.lanrobex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// ListView拡張
public class ListViewEx extends ListView
{
	public ListViewEx(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	// アダプタの件数とリストの件数が一致する場合のみレイアウトを行う
	@Override
	protected void layoutChildren() {
		if( getAdapter().getCount() == getCount() )
			super.layoutChildren();
	}

}
