/*
 * Reads a category colour through Jackson. Six hex digits after # get alpha 0xFF in front, and
 * eight digits are taken as alpha followed by RGB. A short value, or one without the #, gives null
 * instead of an error.
 */
package au.jalverix.winesa.wine365.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import au.jalverix.winesa.wine365.model.Category;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.junit.Test;

public class ColorDeserializerTest {

	@Test
	public void readsSixAndEightDigitColoursAndNothingElse() throws IOException {
		assertEquals(Integer.valueOf(0xFF8E1B3A), color("#8E1B3A"));
		assertEquals(Integer.valueOf(0x808E1B3A), color("#808E1B3A"));
		assertNull(color("#8E1B"));
		assertNull(color("8E1B3A"));
		assertNull(color(""));
	}

	private static Integer color(String value) throws IOException {
		return new ObjectMapper().readValue("{\"color\": \"" + value + "\"}", Category.class).getColor();
	}

}
