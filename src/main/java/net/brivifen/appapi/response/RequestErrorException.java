package net.brivifen.appapi.response;

/**
 * A request to the app API failed: the server was not reached or answered with an error.
 */
public class RequestErrorException extends Exception {

	public RequestErrorException(String message, Throwable cause){
		super(message, cause);
	}

	public RequestErrorException(String message){
		super(message);
	}
}
