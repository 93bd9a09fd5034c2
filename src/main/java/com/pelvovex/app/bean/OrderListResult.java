package com.pelvovex.app.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson reply of the order list by state: one page of orders and its size.
 */
public class OrderListResult {

	@SerializedName("objList")
	private List<OrderListItem> orderList;

	@SerializedName("currentSize")
	private int currentSize;

	public List<OrderListItem> getOrderList() {
		return orderList;
	}

	public int getCurrentSize() {
		return currentSize;
	}
}
