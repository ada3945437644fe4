/*
 * Tests MessagesFactory loading the property bundles of this test class, either by class or by
 * module and resource path. Lookups resolve each key separately through the locale fallback chain.
 */
package org.evdevia.util.aop.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

class MessagesFactoryTest {
  private static final Locale DE_AT = new Locale("de", "AT");

  @Test
  void classResourcesResolveKeyByKeyThroughLocaleFallback() {
    Messages messages = MessagesFactory.newMessages(DE_AT, MessagesFactoryTest.class);
    assertEquals(DE_AT, messages.getLocale());
    // greeting comes from the de_AT bundle, while farewell is missing there and is taken from a
    // more general bundle.
    assertEquals("Servus", messages.getString("greeting"));
    assertEquals("Auf Wiedersehen", messages.getString("farewell"));
    assertEquals("3 items", messages.formatString("count", 3));
  }

  @Test
  void moduleResourcesSourceLanguageAndMissingBase() {
    Module module = MessagesFactoryTest.class.getModule();
    String path = MessagesFactory.getResourcePathForClass(MessagesFactoryTest.class);
    assertEquals("Servus", MessagesFactory.newMessages(DE_AT, module, path).getString("greeting"));
    // French has no bundle of its own. The test expects the locale Locale.UK and English texts,
    // and expects SOURCE_LANGUAGE_PROPERTY not to be exposed as a message key.
    Messages fallback = MessagesFactory.newMessages(Locale.FRENCH, module, path);
    assertEquals(Locale.UK, fallback.getLocale());
    assertEquals("Goodbye", fallback.getString("farewell"));
    assertFalse(fallback.containsKey(MessagesFactory.SOURCE_LANGUAGE_PROPERTY));
    // A path with no bundle at all throws MissingResourceException.
    assertThrows(MissingResourceException.class, () -> MessagesFactory.newMessages(Locale.GERMAN, module, "no/such/Bundle"));
  }
}
