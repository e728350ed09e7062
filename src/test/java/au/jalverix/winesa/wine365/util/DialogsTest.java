/*
 * Shows an error dialog for each kind of failure and reads back its message. An ApiException with
 * text shows that text, and one without text falls back to the API string. Network, parse and
 * other IO failures each get their own string, and anything else gets the default.
 * SocketTimeoutException, ConnectException and Jackson's JsonParseException are all IOExceptions,
 * so the general IO message is chosen only after the narrower types are ruled out.
 */
package au.jalverix.winesa.wine365.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import au.jalverix.winesa.wine365.AppTest;
import au.jalverix.winesa.wine365.R;
import au.jalverix.winesa.wine365.api.ApiException;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DialogsTest extends AppTest {

	@Test
	public void errorDialogNamesTheKindOfFailure() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("No events today", message(activity, new ApiException("No events today")));
		assertEquals(activity.getString(R.string.dialog_error_message_api), message(activity, new ApiException(null)));
		assertEquals(activity.getString(R.string.dialog_error_message_timeout), message(activity, new SocketTimeoutException()));
		assertEquals(activity.getString(R.string.dialog_error_connection_failed), message(activity, new ConnectException()));
		assertEquals(activity.getString(R.string.dialog_error_message_json_parse), message(activity, new JsonParseException("}", null)));
		assertEquals(activity.getString(R.string.dialog_error_message_general_io), message(activity, new IOException()));
		assertEquals(activity.getString(R.string.dialog_error_message_default), message(activity, new IllegalStateException()));
	}

	private static String message(Activity activity, Throwable throwable) {
		Dialog dialog = Dialogs.showErrorDialog(activity, throwable);
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// Each dialog is dismissed once its text is read, so the seven checks do not leave seven
		// dialogs open.
		dialog.dismiss();
		return message;
	}

}
