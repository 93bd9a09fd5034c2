/* Stand-in for the push protocol library's payload: an order event for a customer. */
package com.puxsoft.core.dto;

import java.io.Serializable;

public class Service implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String orderId;
	private final String customer;
	private final String orderClass;
	private final String commonMsg;

	public Service(String orderId, String customer, String orderClass, String commonMsg) {
		this.orderId = orderId;
		this.customer = customer;
		this.orderClass = orderClass;
		this.commonMsg = commonMsg;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getCustomer() {
		return customer;
	}

	public String getOrderClass() {
		return orderClass;
	}

	public String getCommonMsg() {
		return commonMsg;
	}
}
