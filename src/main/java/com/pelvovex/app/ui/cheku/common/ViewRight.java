/*
 * A ViewLeft whose first item, with an empty value, is smart sorting, followed by distance limits.
 */
package com.pelvovex.app.ui.cheku.common;

import android.content.Context;

/**
 * 筛选栏里的排序列表：智能排序或按距离范围。
 */
public class ViewRight extends ViewLeft {

	public ViewRight(Context context) {
		super(context, new String[] { "", "1000", "3000", "5000" },
				new String[] { "智能排序", "1公里内", "3公里内", "5公里内" });
	}
}
