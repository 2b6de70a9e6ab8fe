/*
 * Checks JSONReader.readInput, which turns one JSON object or array into a map of strings. Nested
 * objects and arrays come back as raw text for another pass, array elements are keyed by their
 * index, unquoted values are dropped, and escapes and brackets inside strings are kept.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONReaderTest {

	@Test
	void objectKeepsNestedValuesAsRawTextAndDropsUnquotedOnes() {
		assertEquals(Map.of("a", "1", "o", "{\"b\":\"x,y\"}", "l", "[\"p\",\"q\"]", "q", "say \"hi\""),
				new JSONReader("{\"a\":\"1\", \"n\":5, \"o\":{\"b\":\"x,y\"}, \"l\":[\"p\",\"q\"], \"q\":\"say \\\"hi\\\"\"}").readInput());
	}

	@Test
	void arrayKeysElementsInOrderAndKeepsNestingAndEscapesForTheNextReader() {
		assertEquals(Map.of("0", "x", "1", "{\"a\":\"1\"}"), new JSONReader("[\"x\",{\"a\":\"1\"}]").readInput());
		assertEquals(Map.of("0", "[\"a\",\"b\"]", "1", "[\"c\"]"), new JSONReader("[[\"a\",\"b\"],[\"c\"]]").readInput());
		assertEquals(Map.of("0", "{\"a\":[\"x\"]}"), new JSONReader("[{\"a\":[\"x\"]}]").readInput());
		JSONReader reader = new JSONReader("{\"m\":[{\"t\":\"say \\\"hi\\\"\"}]}");
		// Feeding a nested value back through setInputString reads the input one level at a time.
		reader.setInputString(reader.readInput().get("m"));
		reader.setInputString(reader.readInput().get("0"));
		assertEquals("say \"hi\"", reader.readInput().get("t"));
	}

	@Test
	void bracketsAndBackslashesInsideStringsAreKept() {
		JSONReader reader = new JSONReader("{\"a\":\"x{[\\\\\",\"m\":[{\"t\":\"c}]\\\\\\\"d\"}]}");
		assertEquals("x{[\\", reader.readInput().get("a"));
		reader.setInputString(reader.readInput().get("m"));
		reader.setInputString(reader.readInput().get("0"));
		assertEquals("c}]\\\"d", reader.readInput().get("t"));
		assertEquals(Map.of("0", "p]q"), new JSONReader("[\"p]q\"]").readInput());
	}
}
