/* The server stand-in's customer area (/chekooVipServer): verification codes, login, cars. */
package com.pelvovex.server;

class VipApi {
	static void register(ChekooServer s) {
	}
}
