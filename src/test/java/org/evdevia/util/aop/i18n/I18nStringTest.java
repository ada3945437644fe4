/*
 * Tests I18nString equality: values are equal only with the same languages and the same text per
 * language, where a null text equals only another null text, and equal values give equal hash
 * codes.
 */
package org.evdevia.util.aop.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class I18nStringTest {
	private static I18nString of(String language, String text) {
		I18nString s = new I18nString();
		s.setTranslation(language, text);
		return s;
	}

	@Test
	void equalsComparesLanguagesAndTextsNullTextsIncluded() {
		assertEquals(of("en", "yes"), of("en", "yes"));
		assertEquals(of("en", "yes").hashCode(), of("en", "yes").hashCode());
		assertNotEquals(of("en", "yes"), of("en", "no"));
		assertNotEquals(of("en", "yes"), of("de", "yes"));
		assertEquals(of("en", null), of("en", null));
		assertNotEquals(of("en", null), of("en", "yes"));
		assertNotEquals(of("en", "yes"), of("en", null));
		assertNotEquals(of("en", null), of("de", null));
		I18nString two = of("en", "yes");
		// An added translation alone makes the values unequal.
		two.setTranslation("de", "ja");
		assertNotEquals(of("en", "yes"), two);
	}
}
