/* Stand-in for the push protocol library's heartbeat request. */
package com.puxsoft.core.dto;

import java.io.Serializable;

public class HeartbeatPingMsg implements Serializable {
	private static final long serialVersionUID = 1L;
}
