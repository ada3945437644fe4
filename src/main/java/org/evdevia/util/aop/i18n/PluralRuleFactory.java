package org.evdevia.util.aop.i18n;

import java.util.Locale;

import org.evdevia.util.aop.i18n.impl.CldrPluralRuleLoader;
import org.evdevia.util.aop.i18n.impl.FallbackPluralRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PluralRuleFactory {
  private final static Logger log = LoggerFactory.getLogger(PluralRuleFactory.class);

  private static final CldrPluralRuleLoader loader = new CldrPluralRuleLoader();

  static {
    try {
      loader.parsePluralsXml();
    } catch (Exception e) {
      log.warn("Error parsing plurals.xml, only fallback locales will be used.", e);
    }
  }

  /**
   * Produce the plural rule for a given locale according to https://cldr.unicode.org/index/cldr-spec/plural-rules.
   * If no rule-set can be found a fallback which treats 0 and 1 like in English is produced.
   * <br/><br/>
   * Please note that no sub-locale rule logic is applied. You must ensure that you do not mess 
   * with eastern-/western-arabic numerals!
   *
   * @param locale the locale whose language selects the rule
   * @return the plural rule for the language, or the English fallback rule
   */
  public static PluralRule getPluralRule(Locale locale) {
    // Only the language is used, so pt_BR and pt_PT get the same rule. A null locale throws
    // NullPointerException.
    PluralRule ret = loader.getRuleForLocale(locale.getLanguage());
    if (ret == null) {
      log.warn("No plural rule found for locale [{}], falling back to an english plural rule.", locale);
      // Each call without a known rule creates a new fallback instance.
      ret = new FallbackPluralRule();
    }
    return ret;
  }
}
