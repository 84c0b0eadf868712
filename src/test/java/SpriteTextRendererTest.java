/*
 * Loads table.txt into entry 0 before each test and checks what parseValues returns and leaves in
 * values[0] for present, last-line and missing tags.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The tag table parser, on src/test/resources/table.txt (lines end in CR LF, but for the last). */
public class SpriteTextRendererTest {
	private final SpriteTextRenderer r = new SpriteTextRenderer();

	@Before
	public void load() {
		// The last argument, -1000, is the default left in every value slot that a tag does not
		// fill.
		r.initialize(240, 320, 1, -1000);
		// Entry 0 gets four value slots, the length of values[0] checked below.
		r.allocateEntry(0, 100, 4);
		r.loadText("table.txt", 0);
	}

	@Test
	public void readsEachPlusValueOfATagWithSignsAndDefaultsTheRest() {
		assertEquals(3, r.parseValues(1, 0));
		assertArrayEquals(new int[] {5, 12, -3, -1000}, r.values[0]);
		assertEquals("the last line, with no line break", 1, r.parseValues(10, 0));
		assertEquals(7, r.values[0][0]);
	}

	@Test
	public void stopsAtTheLineEndAndSkipsCrLf() {
		assertEquals(1, r.parseValues(2, 0));
		assertEquals(-42, r.values[0][0]);
		assertEquals("second line", new String(r.readLine(0)));
		assertEquals(null, r.readLine(0));
	}

	@Test
	public void missingTagGivesMinusOneAndDefaults() {
		r.parseValues(1, 0);
		// A missing tag resets all four slots to the default, even after an earlier parse filled
		// them.
		assertEquals(-1, r.parseValues(3, 0));
		assertArrayEquals(new int[] {-1000, -1000, -1000, -1000}, r.values[0]);
	}
}
