package com.raldabex;

// Result of util.httpGet/httpPostRead: the HTTP status (-1 when no answer) and the body as text
class HttpResponse {
	int code;
	String content;

	HttpResponse(int code, String content) {
		this.code = code;
		this.content = content;
	}
}
