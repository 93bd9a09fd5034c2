/*
 * Callback through which an order list is asked to reload after an order action succeeds.
 */
package com.pelvovex.app.ui.cheku.fragment;

/**
 * 订单列表适配器回调：订单操作成功后由列表页重新加载
 */
public interface AdapterCallBack {
	void refresh();
}
