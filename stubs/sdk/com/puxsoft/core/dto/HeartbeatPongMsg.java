/* Stand-in for the push protocol library's heartbeat answer. */
package com.puxsoft.core.dto;

import com.puxsoft.core.enums.OperType;

import java.io.Serializable;

public class HeartbeatPongMsg implements Serializable {
	private static final long serialVersionUID = 1L;
	private OperType oper;
	private String msg;

	public void setOper(OperType oper) {
		this.oper = oper;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public OperType getOper() {
		return oper;
	}
}
