package net.brivifen.appapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.brivifen.appapi.model.HubEntry;
import net.brivifen.appapi.response.CreateAuthResponse;
import net.brivifen.appapi.response.RequestErrorException;

/**
 * HTTP client of the BriviFen app API. Each call posts a JSON object with the app's keys and the
 * auth token to serverUrl + its path and reads a JSON answer; any failure, of the network or an
 * error answer, is a RequestErrorException.
 */
public class BriviFenAppApi {

	/**
	 * System property that replaces the default server URL (which ends with a slash).
	 */
	public static final String SERVER_URL_PROPERTY = "brivifen.appapi.serverUrl";

	private final String appKey;
	private final String secretApiKey;
	private String authToken;
	private String serverUrl = System.getProperty(SERVER_URL_PROPERTY, "https://brivifen.net/appapi/");

	public BriviFenAppApi(String appKey, String secretApiKey, String authToken){
		this.appKey = appKey;
		this.secretApiKey = secretApiKey;
		this.authToken = authToken;
	}

	public void setServerUrl(String serverUrl){
		this.serverUrl = serverUrl;
	}

	public void setAuthToken(String authToken){
		this.authToken = authToken;
	}

	/**
	 * Asks for access of the given type and scopes; the user grants it on the redirect URL.
	 */
	public CreateAuthResponse createAuthRequest(BriviFenAccessType accessType, BriviFenScope[] scopes) throws RequestErrorException {
		try {
			JSONArray scopeIdentifiers = new JSONArray();
			for(BriviFenScope scope : scopes)
				scopeIdentifiers.put(scope.getStringIdentifier());
			JSONObject answer = call("auth/request", request()
					.put("accessType", accessType.getStringIdentifier())
					.put("scopes", scopeIdentifiers));
			return new CreateAuthResponse(answer.getString("requestKey"), answer.getString("authToken"),
					new URL(answer.getString("redirectUrl")));
		} catch (JSONException | MalformedURLException e) {
			throw new RequestErrorException("Invalid answer to the auth request.", e);
		}
	}

	/**
	 * True once the user granted the request with this key, false while not.
	 */
	public boolean verifyAuthorization(String requestKey) throws RequestErrorException {
		try {
			return call("auth/verify", request().put("requestKey", requestKey)).getBoolean("granted");
		} catch (JSONException e) {
			throw new RequestErrorException("Invalid answer to the verify request.", e);
		}
	}

	/**
	 * Drops all hub entries sent with the current auth token.
	 */
	public void cleanHubEntries() throws RequestErrorException {
		try {
			call("hub/clean", request());
		} catch (JSONException e) {
			throw new RequestErrorException("Invalid clean request.", e);
		}
	}

	public void createHubEntries(List<HubEntry> hubEntries) throws RequestErrorException {
		try {
			JSONArray entries = new JSONArray();
			for(HubEntry hubEntry : hubEntries){
				entries.put(new JSONObject()
						.putOpt("companyId", hubEntry.getCompany() == null ? null : hubEntry.getCompany().getId())
						.putOpt("employeeId", hubEntry.getEmployee() == null ? null : hubEntry.getEmployee().getEmployeeId())
						.put("start", hubEntry.getStart().getTime())
						.put("end", hubEntry.getEnd().getTime())
						.put("srcType", hubEntry.getSrcType().getStringIdentifier())
						.put("text", hubEntry.getText())
						.putOpt("privacy", hubEntry.getPrivacy() == null ? null : hubEntry.getPrivacy().getStringIdentifier()));
			}
			call("hub/create", request().put("entries", entries));
		} catch (JSONException e) {
			throw new RequestErrorException("Invalid create request.", e);
		}
	}

	private JSONObject request() throws JSONException {
		return new JSONObject().put("appKey", appKey).put("secretApiKey", secretApiKey)
				.put("authToken", authToken);
	}

	private JSONObject call(String path, JSONObject request) throws RequestErrorException {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(serverUrl + path).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int n; in != null && (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			connection.disconnect();

			if(status >= 400)
				throw new RequestErrorException(path + " failed with HTTP " + status + ": " + body.toString("UTF-8"));
			return new JSONObject(body.toString("UTF-8"));
		} catch (IOException | JSONException e) {
			throw new RequestErrorException(path + " failed.", e);
		}
	}
}
