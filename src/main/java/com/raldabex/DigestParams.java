package com.raldabex;

// HTTP Digest (RFC 2617) state of one server challenge; util.httpDigestAuth(DigestParams) advances nc
// and fills "authorization" with the header value for the next request
class DigestParams {
	String authorization;
	String user, password, method, uri;
	String realm, nonce, opaque, algorithm, qop;
	int nc = 0;
}
