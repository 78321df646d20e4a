package com.raldabex;

import java.net.Socket;

/**
 * One accepted connection waiting in the RequestProcessor pool.
 */
class SocketPoolItem {

	Socket socket;
	boolean secure;

	SocketPoolItem(Socket socket, boolean secure) {
		this.socket = socket;
		this.secure = secure;
	}
}
