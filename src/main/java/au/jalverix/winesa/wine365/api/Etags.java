/*
 * Stores ETags per request URI so that repeat fetches can send If-None-Match.
 */
package au.jalverix.winesa.wine365.api;

import android.net.Uri;

public interface Etags {
	String get(Uri uri);
	void put(Uri uri, String value);
}
