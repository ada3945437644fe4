package org.evdevia.util.aop.i18n;

import java.util.Enumeration;
import java.util.Locale;

/**
 * An interface to access a messages bundle
 */
public interface Messages {
  /**
   * The matching locale of the current bundle, i.e. locale you will receive translations for.
   * <br/>
   * Please keep in mind that a translation may use a fallback locale if a resource bundle for your target locale cannot be found.
   *
   * @return the locale matching the bundle, never <code>null</code>.
   */
  Locale getLocale();

  /**
   * Retrieve the keys defined.
   * @return the keys of the underlying message bundle.
   */
  Enumeration<String> getKeys();

  /**
   * Check for existence of a given resource.
   *
   * @param key
   * @return true if a resource with the given key exists
   */
  boolean containsKey(String key);

  /**
   * Retrieve the plural rule for this instance. Do not change the rule! That is not supported!
   * Changing the rule will not have any effect at all.
   */
  PluralRule getPluralRule();

  /**
   * Retrieve a translated string by key from the resource bundle.
   *
   * @param key
   * @return the translation
   * @throws java.util.MissingResourceException if the key does not exist in the bundle
   */
  String getString(String key);

  /**
   * Format a translated string.
   *
   * @param key
   * @param args the arguments to insert into the translated string.
   * @return the translation with formatted placeholders
   * @throws java.util.MissingResourceException if the key does not exist in the bundle
   */
  String formatString(String key, Object...args);

  /**
   * Retrieve a translated string by key from the resource bundle, using the plural form suggested
   * by the associated plural rule.
   *
   * @param numberValue        the number to decide upon which sub-key to retrieve.
   * @param keyPrefix
   * @return the translation
   * @throws java.util.MissingResourceException if the key does not exist in the bundle
   */
  String getPluralString(double numberValue, String keyPrefix);

  /**
   * Retrieve a translated string by key from the resource bundle, using the plural form suggested
   * by the associated plural rule, and format it.
   *
   * @param numberValue        the number to decide upon which sub-key to retrieve.
   * @param keyPrefix
   * @param args the arguments to insert into the translated string.
   * @return the translation with formatted placeholders
   * @throws java.util.MissingResourceException if the key does not exist in the bundle
   */
  String formatPluralString(double numberValue, String keyPrefix, Object... args);
}
