/*
 * Serves one locale's messages from a key-to-text map, formatting with String.format in that
 * locale and choosing plural variants through the supplied PluralRule.
 */
package org.evdevia.util.aop.i18n.impl;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.aop.i18n.PluralRule;

public class MessagesImpl implements Messages {
  private final Locale locale;
  private final PluralRule pluralRule;
  private final Map<String, String> resources;

  public MessagesImpl(Locale locale, PluralRule pluralRule, Map<String, String> resources) {
    this.locale = locale;
    this.pluralRule = pluralRule;
    this.resources = resources;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public Enumeration<String> getKeys() {
    return Collections.enumeration(resources.keySet());
  }

  @Override
  public PluralRule getPluralRule() {
    return pluralRule;
  }

  @Override
  public boolean containsKey(String key) {
    return resources.containsKey(key);
  }

  @Override
  public String getString(String key) {
    return resources.get(key);
  }

  @Override
  public String formatString(String key, Object... args) {
    // Uses the stored locale, so number and date conversions in the pattern follow it.
    return String.format(locale, resources.get(key), args);
  }

  @Override
  public String getPluralString(double n, String key) {
    // The tag selects a variant key: for n=1 under a rule returning 'one', key items looks up
    // items.one first; a null tag or a missing variant falls back to the plain key, which may
    // itself be absent and give null.
    String tag = pluralRule.mapCardinalToPluralTag(n);
    String ret = null;
    if (tag != null) {
      String tk = key + "." + tag;
      if (resources.containsKey(tk))
        ret = resources.get(tk);
    }
    if (ret == null)
      ret = resources.get(key);
    return ret;
  }

  @Override
  public String formatPluralString(double n, String key, Object... args) {
    return String.format(locale, getPluralString(n, key), args);
  }


}
