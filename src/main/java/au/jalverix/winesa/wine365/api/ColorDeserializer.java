/*
 * Turns JSON color strings into ARGB ints. "#RRGGBB" gets full alpha, "#AARRGGBB" keeps its own
 * alpha, and a string without a leading '#' or of any other length gives null.
 */
package au.jalverix.winesa.wine365.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.base.Strings;

import java.io.IOException;

/**
 * Deserializes &quot;#RRGGBB&quot; and &quot;#AARRGGBB&quot; colors.
 */
public class ColorDeserializer extends StdDeserializer<Integer> {

	public ColorDeserializer() {
		super(String.class);
	}

	@Override
	public Integer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		String colorString = jp.getText();
		if (Strings.isNullOrEmpty(colorString)) {
			return null;
		}
		return parseColor(colorString);
	}

	//
	// Private
	//

	private static Integer parseColor(String colorString) {
		Integer result = null;
		if (colorString.charAt(0) == '#') {
			long color = Long.parseLong(colorString.substring(1), 16);
			// For example, "#FF8000" parses to 0xFF8000, and OR-ing the high bits makes the int
			// 0xFFFF8000, which is opaque. A 9-character string such as "#80FF8000" is cast
			// directly to 0x80FF8000.
			if (colorString.length() == 7) {
				// Set the alpha value
				color |= 0xffffffffff000000L;
			} else if (colorString.length() != 9) {
				return result;
			}
			result = (int) color;
		}
		return result;
	}
}
