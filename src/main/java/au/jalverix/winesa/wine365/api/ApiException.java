/*
 * Extends IOException, so callers that already handle network failures catch API errors as well.
 */
package au.jalverix.winesa.wine365.api;

import java.io.IOException;

/**
 * An application level error reported by the API, carrying the server's error message.
 */
public class ApiException extends IOException {

	public ApiException(String message) {
		super(message);
	}

}
