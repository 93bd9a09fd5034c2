/*
 * Mutable holder of eight string fields, with a plain getter and setter for each and no checks.
 * AppContext keeps a single instance through setPaymentBean and getPaymentBean. Price and date
 * stay strings, so any parsing or formatting is left to the code that reads them.
 */
package com.pelvovex.app.bean;

/**
 * 微信支付交易信息：支付成功后转到订单评价
 */
public class PaymentBean {
	private String storeName;
	private String storeAddr;
	private String prodName;
	private String createDate;
	/**
	 * Kept as text exactly as the caller set it; nothing here parses it.
	 */
	private String orderPrice;
	private String storeId;
	/**
	 * Identifies the order the payment belongs to; it is stored only when a caller sets it.
	 */
	private String orderId;
	private String prodId;

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreAddr() {
		return storeAddr;
	}

	public void setStoreAddr(String storeAddr) {
		this.storeAddr = storeAddr;
	}

	public String getProdName() {
		return prodName;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getOrderPrice() {
		return orderPrice;
	}

	public void setOrderPrice(String orderPrice) {
		this.orderPrice = orderPrice;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getProdId() {
		return prodId;
	}

	public void setProdId(String prodId) {
		this.prodId = prodId;
	}
}
