/*
 * Maps exactly 1.0 to the tag "one" and every other value to null, both in Java and in JavaScript.
 */
package org.evdevia.util.aop.i18n.impl;

import org.evdevia.util.aop.i18n.PluralRule;

public class FallbackPluralRule implements PluralRule {

  @Override
  public String mapCardinalToPluralTag(double n) {
    if (n == 1.0)
      return "one";
    return null;
  }

  @Override
  public String toJavaScript() {
    return "function(n) { return n==1.0 ? 'one' : null; }";
  }

}
