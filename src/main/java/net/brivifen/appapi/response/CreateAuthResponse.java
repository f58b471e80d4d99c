package net.brivifen.appapi.response;

import java.net.URL;

/**
 * Answer to an auth request: the request key to verify later, the temporary auth token and the
 * page where the user grants or refuses access.
 */
public class CreateAuthResponse extends BriviFenResponse {

	private final String requestKey;
	private final String authToken;
	private final URL redirectUrl;

	public CreateAuthResponse(String requestKey, String authToken, URL redirectUrl){
		this.requestKey = requestKey;
		this.authToken = authToken;
		this.redirectUrl = redirectUrl;
	}

	public String getRequestKey() {
		return requestKey;
	}

	public String getAuthToken() {
		return authToken;
	}

	public URL getRedirectUrl() {
		return redirectUrl;
	}
}
