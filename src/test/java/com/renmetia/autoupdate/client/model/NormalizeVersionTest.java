/*
 * NormalizeVersion.validate(candidate, current) is expected to be true only when the first version
 * is newer, with each part compared as a number: 1.10.0 is newer than 1.9.5 because 10 > 9, 1.2 is
 * not newer than 1.10, and 2 is not newer than 2.0.0.
 */
package com.renmetia.autoupdate.client.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NormalizeVersionTest {

	@Test
	void newerVersionIsComparedByNumberNotByText() {
		assertTrue(NormalizeVersion.validate("1.10.0", "1.9.5"));
	}

	@Test
	void olderVersionIsNoUpdate() {
		assertFalse(NormalizeVersion.validate("1.2", "1.10"));
	}

	@Test
	void sameVersionWrittenShorterIsNoUpdate() {
		assertFalse(NormalizeVersion.validate("2", "2.0.0"));
	}
}
