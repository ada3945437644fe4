/*
 * Tests PluralRuleFactory's per-language mapping of numbers to CLDR plural categories, and its use
 * in Messages. A plural lookup appends the category to the key after a dot, and uses the bare key
 * when that entry is missing.
 */
package org.evdevia.util.aop.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Locale;
import java.util.Map;

import org.evdevia.util.aop.i18n.impl.FallbackPluralRule;
import org.junit.jupiter.api.Test;

class PluralRuleFactoryTest {
  private static String tag(String language, double n) {
    return PluralRuleFactory.getPluralRule(new Locale(language)).mapCardinalToPluralTag(n);
  }

  @Test
  void russianMessagesPickPluralForms() {
    Messages messages = MessagesFactory.newMessages(new Locale("ru"),
        Map.of("file.one", "%d файл", "file.few", "%d файла", "file.many", "%d файлов"));
    // In Russian 1 is one and 3 is few. formatPluralString also fills the chosen pattern, so 5
    // selects many and its %d becomes 5.
    assertEquals("%d файл", messages.getPluralString(1, "file"));
    assertEquals("%d файла", messages.getPluralString(3, "file"));
    assertEquals("5 файлов", messages.formatPluralString(5, "file", 5));
  }

  @Test
  void languagesMapNumbersToCldrTags() {
    // The Russian rule looks at the last digits: 21 ends in 1 and is one, while 11 falls in the 11
    // to 14 exception and is many.
    assertEquals("one", tag("ru", 21));
    assertEquals("many", tag("ru", 11));
    assertEquals("zero", tag("ar", 0));
    assertEquals("two", tag("ar", 2));
    assertEquals("few", tag("ar", 3));
    assertEquals("many", tag("ar", 11));
    // French puts 1.5 in one because its integer part is 1.
    assertEquals("one", tag("fr", 1.5));
    // Polish 22 ends in 2 and is few; 25 is many.
    assertEquals("few", tag("pl", 22));
    assertEquals("many", tag("pl", 25));
    assertEquals("few", tag("cs", 4));
    assertEquals("one", tag("de", 1));
    // The test expects null where CLDR's category is other: English 2, and any number in Japanese.
    assertNull(tag("en", 2));
    assertNull(tag("ja", 1));
  }

  @Test
  void unknownLanguageFallsBackAndMissingTagFallsBackToBareKey() {
    // A language with no known rule gets FallbackPluralRule.
    assertInstanceOf(FallbackPluralRule.class, PluralRuleFactory.getPluralRule(new Locale("xx")));
    Messages messages = MessagesFactory.newMessages(new Locale("ru"), Map.of("file", "files", "file.one", "file"));
    // Russian 2 is few; with no file.few entry the bare file entry is used, not file.one.
    assertEquals("files", messages.getPluralString(2, "file"));
  }
}
