/*
 * Checks that a slash is added only when missing and that null passes through.
 */
package renmenia;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringsTest {

	@Test
	public void ensureEndingSlash() {
		assertEquals("a/b/", Strings.ensureEndingSlash("a/b"));
		assertEquals("a/b/", Strings.ensureEndingSlash("a/b/"));
		assertNull(Strings.ensureEndingSlash(null));
	}
}
