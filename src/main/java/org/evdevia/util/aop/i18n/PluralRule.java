package org.evdevia.util.aop.i18n;

/**
 * Obtained from PluralRuleFactory, which returns a rule parsed from CLDR data for the language, or
 * an English-like fallback when no rule is known for it. Lookups append the returned tag to a key
 * prefix, as in myKey.one.
 */
public interface PluralRule {
  /**
   * This method computes a key into a plural-sensitive message-bundle. Basically
   * it computes the sub-key according to the plural rule from the CLDR, using the tags: 
   * <ul>
   *   <li><code>zero</code> when value is zero and the {@link PluralRule} has a <code>zero</code> rule</li> 
   *   <li><code>one</code> when value is one and the {@link PluralRule} has a <code>one</code> rule</li> 
   *   <li><code>few</code> when the {@link PluralRule} has a <code>few</code> rule</li>
   *   <li><code>many</code> when the {@link PluralRule} has a <code>many</code> rule</li>
   *   <li><code>two</code> when value is two and the {@link PluralRule} has a <code>two</code> rule</li>
   *   <li><code>other</code> in general, and as a fallback, when the matching counterpart does not exist</li> 
   * </ul>
   * 
   * For languages that exhibit plural forms for <code>zero</code> and <code>two</code> tags, you can have a look at 
   * the <a href="http://www.unicode.org/cldr/charts/latest/supplemental/language_plural_rules.html">Plural Rules of CLDR</a>, table 
   * "Summary of   the Numeric Samples Used in CLDR". The rules may have previously changed 
   * and may also change in the future.
   *  
   * @param number Number to be examined
   * @return The tag which will be used to lookup a key such as <code>myKey.other</code>
   * 
   * @throws java.util.MissingResourceException in case the number is negative and positive numbers are used only
   */
  String mapCardinalToPluralTag(double number);
  
  String toJavaScript();
}
