/*
 * Registers a Jackson deserializer so that fields typed as android.net.Uri are read from JSON
 * strings; the Api's object mapper installs it.
 */
package au.jalverix.winesa.wine365.api;

import android.net.Uri;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Strings;

import java.io.IOException;

public class UriModule extends SimpleModule {

	public UriModule() {
		addDeserializer(Uri.class, new UriDeserializer());
	}

	public static class UriDeserializer extends StdDeserializer<Uri> {

		public UriDeserializer() {
			super(Uri.class);
		}

		@Override
		public Uri deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			String text = jp.getText();
			// Null or empty text gives a null Uri instead of being parsed.
			if (Strings.isNullOrEmpty(text)) {
				return null;
			}
			return Uri.parse(text);
		}
	}
}
