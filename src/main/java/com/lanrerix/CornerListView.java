/*
 * A ListView that measures itself to the full height of all its rows, so that it can sit inside a
 * ScrollView without scrolling on its own.
 */
package com.lanrerix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 菜单列表：放在 ScrollView 中，按全部行的高度显示
 */
public class CornerListView extends ListView {

	public CornerListView(Context context) {
		super(context);
	}

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 fits in the 30 size bits of a MeasureSpec. An AT_MOST bound that
		// large lets ListView measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
