/* Stand-in for the push protocol library's operation codes (shared by the app and stubs/server). */
package com.puxsoft.core.enums;

public enum OperType {
	PING, PONG, REGISTER, T2C
}
