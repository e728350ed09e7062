/*
 * Shows modal dialogs: error alerts with a single OK button, built from resource ids, text or a
 * Throwable, and a loading dialog with a label. Each resource-id overload resolves its strings and
 * delegates to the CharSequence form, which builds and shows the alert. For a Throwable, the title
 * and message are chosen separately by two private helpers. Every method shows its dialog at once
 * and returns it so the caller can dismiss it later.
 */
package au.jalverix.winesa.wine365.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import au.jalverix.winesa.wine365.R;
import au.jalverix.winesa.wine365.api.ApiException;

import com.fasterxml.jackson.core.JsonParseException;
import com.google.common.base.Strings;
import com.lorlano.httpclient.NoHttpResponseException;
import com.lorlano.io.NetworkOfflineException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class Dialogs {

    private Dialogs() {
    }

    public static Dialog showErrorDialog(Context context, int messageResId) {
        return showErrorDialog(context, context.getString(R.string.dialog_error), context.getString(messageResId));
    }

    /**
     * Both ids are resolved with getString, so they must name string resources.
     */
    public static Dialog showErrorDialog(Context context, int titleResId, int messageResId) {
        return showErrorDialog(context, context.getString(titleResId), context.getString(messageResId));
    }

    public static Dialog showErrorDialog(Context context, CharSequence message) {
        return showErrorDialog(context, context.getString(R.string.dialog_error), message);
    }

    public static Dialog showErrorDialog(Context context, CharSequence title, CharSequence message) {
        // A null listener on the positive button means OK just closes the dialog.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_ok, null).show();
    }

    /**
     * An ApiException with a non-empty message uses that message as both title and body, while any
     * other throwable gets the default error title and a body picked by its type. The type tests
     * run from specific to general, so a Jackson JsonParseException, itself an IOException, gets
     * the JSON text rather than the general I/O one, and anything that is neither an IOException
     * nor one of the named types gets the default message.
     */
    public static Dialog showErrorDialog(Context context, Throwable throwable) {
        return showErrorDialog(context, throwableErrorTitle(context, throwable), throwableErrorMessage(context, throwable));
    }

    public static Dialog showLoadingDialog(Context context) {
        return showLoadingDialog(context, R.string.dialog_loading);
    }

    public static Dialog showLoadingDialog(Context context, int labelResId) {
        return showLoadingDialog(context, context.getString(labelResId));
    }

    public static Dialog showLoadingDialog(Context context, CharSequence label) {
        // The dialog uses its own themed style, and the label is set before show is called.
        Dialog dialog = new Dialog(context, R.style.LoadingDialogTheme);
        // Inflated with no parent because the dialog has no container yet; setContentView attaches
        // it below.
        View contentView = dialog.getLayoutInflater().inflate(R.layout.loading_dialog, null, false);
        TextView labelView = (TextView) contentView.findViewById(R.id.label);
        labelView.setText(label);
        dialog.setContentView(contentView);
        dialog.show();
        return dialog;
    }

    // never returns blank string
    private static CharSequence throwableErrorTitle(Context context, Throwable throwable) {
        // treat api exception specially (these are application errors and have a sensible message)
        return ((throwable instanceof ApiException) && !Strings.isNullOrEmpty(throwable.getMessage())) ? throwable.getMessage() : context.getText(R.string.dialog_error_title_default);
    }

    // never returns blank string
    private static CharSequence throwableErrorMessage(Context context, Throwable throwable) {
        // treat api exception specially (these are application errors and have a sensible message)
        if (throwable instanceof ApiException) {
            // this is an application level error
            return !Strings.isNullOrEmpty(throwable.getMessage()) ? throwable.getMessage() : context.getText(R.string.dialog_error_message_api);
        } else if (throwable instanceof SocketTimeoutException) {
            // a network timeout
            return context.getText(R.string.dialog_error_message_timeout);
        } else if (throwable instanceof SocketException) {
            // a connection error
            return context.getText(R.string.dialog_error_connection_failed);
        } else if (throwable instanceof NetworkOfflineException) {
            // a network offline error
            return context.getText(R.string.dialog_error_message_network_offline);
        } else if (throwable instanceof NoHttpResponseException) {
            // the server didn't respond at all
            return context.getText(R.string.dialog_error_message_server_failed_to_respond);
        } else if (throwable instanceof JsonParseException) {
            // a malformed json response
            return context.getText(R.string.dialog_error_message_json_parse);
        } else if (throwable instanceof IOException) {
            // a general IO error
            return context.getText(R.string.dialog_error_message_general_io);
        } else {
            // an unknown error
            return context.getText(R.string.dialog_error_message_default);
        }
    }

}
