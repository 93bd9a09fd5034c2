/* Stand-in for the push protocol library's message to or from a customer. */
package com.puxsoft.core.dto;

import com.puxsoft.core.enums.OperType;

import java.io.Serializable;

public class Response implements Serializable {
	private static final long serialVersionUID = 1L;
	private OperType oper;
	private Service service;

	public Response(OperType oper, Service service) {
		this.oper = oper;
		this.service = service;
	}

	public OperType getOper() {
		return oper;
	}

	public Service getService() {
		return service;
	}
}
