/*
 * Parses plural rules from a bundled plurals.xml into per-locale PluralRule objects that pick a
 * plural tag for a number and can also render themselves as a JavaScript function. parsePluralsXml
 * walks the XML with StAX and hands each pluralRule's text to parseCondition. It then stores one
 * TagPluralRule per pluralRules element under each of that element's locales. The condition text
 * is split on whitespace and parsed by recursive descent (or, then and, then single relations)
 * into a tree of Condition objects. parsePluralsXml must run before getRuleForLocale, which
 * otherwise returns null for every locale.
 */
package org.evdevia.util.aop.i18n.impl;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.evdevia.util.aop.i18n.PluralRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CldrPluralRuleLoader {
  private static final Logger log = LoggerFactory.getLogger(CldrPluralRuleLoader.class);
  
  /**
   * A node of a parsed rule: matches tests a number, and toJavaScript appends an equivalent
   * boolean expression in which the given string stands for the number, so wrapper nodes can pass
   * down a larger expression.
   */
  interface Condition {
    boolean matches(double n);
    void toJavaScript(StringBuffer sb, String n);
  }
  
  static class IsRelation implements Condition {
    private final double value;

    IsRelation(double value) {
      this.value = value;
    }

    @Override
    public boolean matches(double n) {
      // Exact double comparison, so 'n is 1' matches 1.0 but not 1.0000001.
      return n == value;
    }

    @Override
    public void toJavaScript(StringBuffer sb, String n) {
      sb.append(n);
      sb.append("==");
      sb.append(value);
    }
  }

  static class InRelation implements Condition {
    private final double min;
    private final double max;

    InRelation(double min, double max) {
      this.min = min;
      this.max = max;
    }

    @Override
    public boolean matches(double n) {
      // Only whole numbers in the closed range match: for 2..4, 3 matches but 3.5 does not.
      return Math.floor(n) == n &&
          n >= min &&
          n <= max;
    }

    @Override
    public void toJavaScript(StringBuffer sb, String n) {
      sb.append("Math.floor");
      // Avoids doubling the parentheses when the operand is the already parenthesised expression
      // built by ModCondition; with plain n this gives Math.floor(n) == n && n >= 2.0 && n <= 4.0.
      if (!n.startsWith("("))
        sb.append("(");
      sb.append(n);
      if (!n.endsWith(")"))
        sb.append(")");
      sb.append(" == ").append(n).append(" && ").append(n).append(" >= ");
      sb.append(min);
      sb.append(" && ").append(n).append(" <= ");
      sb.append(max);
    }
  }
  
  static class WithinRelation implements Condition {
    private final double min;
    private final double max;

    WithinRelation(double min, double max) {
      this.min = min;
      this.max = max;
    }

    @Override
    public boolean matches(double n) {
      // Unlike InRelation, fractions count: for 2..4, 3.5 matches.
      return n >= min &&
          n <= max;
    }

    @Override
    public void toJavaScript(StringBuffer sb, String n) {
      sb.append(n).append(" >= ");
      sb.append(min);
      sb.append(" && ").append(n).append(" <= ");
      sb.append(max);
    }
  }
  
  static class ModCondition implements Condition {
    private final Condition condition;
    private final double modulus;
    
    public ModCondition(Condition condition, double modulus) {
      this.condition = condition;
      this.modulus = modulus;
    }

    @Override
    public boolean matches(double n) {
      // Floor-based remainder, non-negative for a positive modulus: n=23 with modulus 10 gives
      // 23-2*10=3, and n=-3 gives -3-(-1)*10=7.
      return condition.matches(n-Math.floor(n/modulus)*modulus);
    }

    @Override
    public void toJavaScript(StringBuffer sb, String n) {
      // The inner condition gets the remainder expression as its operand, so modulus 10 around an
      // IsRelation of 1 yields (n-Math.floor(n/10.0)*10.0)==1.0.
      condition.toJavaScript(sb, "(" + n + "-Math.floor(" + n + "/" + modulus + ")*" + modulus + ")");
    }
  }
  
  static class NotCondition implements Condition {
    private final Condition condition;

    public NotCondition(Condition condition) {
      this.condition = condition;
    }

    @Override
    public boolean matches(double n) {
      return !condition.matches(n);
    }

    @Override
    public void toJavaScript(StringBuffer sb, String n) {
      sb.append("!(");
      condition.toJavaScript(sb, n);
      sb.append(")");
    }
  }
  
  static class AndCondition implements Condition {
    private final Condition condition1;
    private final Condition condition2;
    
    public AndCondition(Condition condition1, Condition condition2) {
      this.condition1 = condition1;
      this.condition2 = condition2;
    }

    @Override
    public boolean matches(double n) {
      return condition1.matches(n) && condition2.matches(n);
    }

    @Override
    public void toJavaScript(StringBuffer sb, String n) {
      sb.append("(");
      condition1.toJavaScript(sb, n);
      sb.append(")&&(");
      condition2.toJavaScript(sb, n);
      sb.append(")");
    }
  }
  
  static class OrCondition implements Condition {
    private final Condition condition1;
    private final Condition condition2;
    
    public OrCondition(Condition condition1, Condition condition2) {
      this.condition1 = condition1;
      this.condition2 = condition2;
    }

    @Override
    public boolean matches(double n) {
      return condition1.matches(n) || condition2.matches(n);
    }

    @Override
    public void toJavaScript(StringBuffer sb, String n) {
      sb.append("(");
      condition1.toJavaScript(sb, n);
      sb.append(")||(");
      condition2.toJavaScript(sb, n);
      sb.append(")");
    }
  }
  
  /**
   * A plural tag, taken from the count attribute of a pluralRule element, paired with the
   * condition that selects it.
   */
  class TagRule {
    private final String tag;
    private final Condition condition;

    public TagRule(String tag, Condition condition) {
      this.tag = tag;
      this.condition = condition;
    }

    public String getTag() {
      return tag;
    }

    public Condition getCondition() {
      return condition;
    }
  }
  
  /**
   * Rules are tried in document order and the first match wins; null means none matched. A null
   * list, from a pluralRules element with no children, behaves like an empty one.
   */
  class TagPluralRule implements PluralRule {
    private final List<TagRule> rules;

    public TagPluralRule(List<TagRule> rules) {
      this.rules = rules;
    }

    @Override
    public String mapCardinalToPluralTag(double n) {
      if (rules != null) {
        for (TagRule rule : rules) {
          if (rule.getCondition().matches(n)) {
            return rule.getTag();
          }
        }
      }
      return null;
    }

    @Override
    public String toJavaScript() {
      StringBuffer sb = new StringBuffer();
      // For a single rule 'one' with n is 1 this yields a function whose body is if (n==1.0) {
      // return 'one';} followed by return null, mirroring mapCardinalToPluralTag.
      sb.append("function(n) {\n");
      if (rules != null) {
        for (TagRule rule : rules) {
          sb.append("  if (");
          rule.getCondition().toJavaScript(sb, "n");
          sb.append(") { return '");
          sb.append(rule.getTag());
          sb.append("';}\n");
        }
      }
      sb.append("  return null;\n");
      sb.append("}");
      return sb.toString();
    }
  }
  
  
  /**
   * Lowest precedence: folds and-chains separated by 'or' to the left. After an operand any token
   * other than 'or' is a ParseException, so this level must consume every token.
   */
  private static final Condition parseOrCondition(String[] tokens, ParsePosition p) throws ParseException {
    Condition c1 = parseAndCondition(tokens, p);
    while (p.getIndex() < tokens.length) {
      if (!"or".equals(tokens[p.getIndex()]))
        throw new ParseException("Literal 'or' or 'and' expected in expression " + Arrays.toString(tokens) + ".", p.getIndex());
      p.setIndex(p.getIndex() + 1);
      Condition c2 = parseAndCondition(tokens, p);
      c1 = new OrCondition(c1, c2);
    }
    return c1;
  }
  
  private static final Condition parseAndCondition(String[] tokens, ParsePosition p) throws ParseException {
    Condition c1 = parseRelation(tokens, p);
    // Recursing into itself for the right operand groups a and b and c as a and (b and c); the
    // loop stops at the first non-'and' token, leaving 'or' to the caller.
    while ((p.getIndex() < tokens.length) && "and".equals(tokens[p.getIndex()])) {
      p.setIndex(p.getIndex() + 1);
      Condition c2 = parseAndCondition(tokens, p);
      c1 = new AndCondition(c1, c2);
    }
    return c1;
  }

  /**
   * Not wraps first and Mod wraps outside it, so the remainder is taken before the negated test:
   * 'n mod 10 is not 1' becomes Mod(Not(Is 1), 10). A modulus of 0 means no mod clause was given.
   */
  private static final Condition applyNotAndOrMod(Condition condition, boolean negate, double modulus) {
    if (negate)
      condition = new NotCondition(condition);
    if (modulus > 0)
      condition = new ModCondition(condition, modulus);
    return condition;
  }
  
  /**
   * Accepts n [mod M] is [not] V or n [mod M] [not] in|within list, and leaves the position just
   * past what it read. Example: n mod 100 not in 11..14 gives Mod(Not(In 11..14), 100). Running
   * out of tokens throws ArrayIndexOutOfBoundsException, and a non-numeric value throws
   * NumberFormatException, not ParseException.
   */
  private static final Condition parseRelation(String[] tokens, ParsePosition p) throws ParseException {
    String s = tokens[p.getIndex()];
    if (!"n".equals(s)) 
        throw new ParseException("Condition does not start with literal 'n' in expression " + Arrays.toString(tokens) + ".", p.getIndex());
    p.setIndex(p.getIndex() + 1);
    s = tokens[p.getIndex()];
    
    double modulus = 0;
    if ("mod".equals(s)) {
      p.setIndex(p.getIndex() + 1);
      s = tokens[p.getIndex()];
      modulus = Double.parseDouble(s);
      p.setIndex(p.getIndex() + 1);
      s = tokens[p.getIndex()];
    }
    
    if ("is".equals(s)) {
      p.setIndex(p.getIndex() + 1);
      s = tokens[p.getIndex()];
      boolean negate = "not".equals(s);
      if (negate) {
        p.setIndex(p.getIndex() + 1);
        s = tokens[p.getIndex()];
      }
      p.setIndex(p.getIndex() + 1);
      return applyNotAndOrMod(new IsRelation(Double.parseDouble(s)), negate, modulus);
    }
    boolean negate = "not".equals(s);
    if (negate) {
      p.setIndex(p.getIndex() + 1);
      s = tokens[p.getIndex()];
    }
    boolean within;
    if ("in".equals(s)) {
      within = false; 
    } else if ("within".equals(s)) {
      within = true;
    } else {
      throw new ParseException("Literal 'in' or 'within' expected in expression " + Arrays.toString(tokens) + ".", p.getIndex());
    }
    p.setIndex(p.getIndex() + 1);
    return applyNotAndOrMod(parseRangeList(tokens, p, within), negate, modulus);
}

  /**
   * The whole list must be one token, since tokens are split on whitespace. Comma parts are or-ed
   * left to right: 2..4,7 gives Or(In 2..4, Is 7). A single value becomes an IsRelation even under
   * within.
   */
  private static final Condition parseRangeList(String[] tokens, ParsePosition p, boolean within) {
    String s = tokens[p.getIndex()];
    String[] ranges = s.split(",");
    Condition ret = null;
    for (String range : ranges) {
      int pos = range.indexOf("..");
      Condition part;
      if (pos < 0) {
        part = new IsRelation(Double.parseDouble(range));
      } else {
        double min = Double.parseDouble(range.substring(0,  pos));
        double max = Double.parseDouble(range.substring(pos+2));
        if (within) {
          part = new WithinRelation(min, max);
        } else {
          part = new InRelation(min, max);
        }
      }
      if (ret == null) {
        ret = part;
      } else {
        ret = new OrCondition(ret, part);
      }
    }
    p.setIndex(p.getIndex() + 1);
    return ret;
  }
  
  /**
   * A blank string yields the single token "", which fails the 'n' check with a ParseException.
   */
  private static final Condition parseCondition(String s) throws ParseException {
    String[] tokens = s.trim().split("\\s+");
    ParsePosition p = new ParsePosition(0);
    return parseOrCondition(tokens, p);
  }
  
  /**
   * Keyed by the exact strings from the locales attributes; several keys can share one
   * TagPluralRule, and a later element naming the same locale replaces the earlier entry.
   */
  private final Map<String, PluralRule> pluralRules = new HashMap<String, PluralRule>();
  
  public void parsePluralsXml() throws XMLStreamException, ParseException {
    InputStream is = CldrPluralRuleLoader.class.getResourceAsStream("plurals.xml");

    XMLInputFactory xif = XMLInputFactory.newFactory();
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    XMLStreamReader reader = xif.createXMLStreamReader(is);
    try {
      // The layout is checked strictly: a DTD, then supplementalData, an empty version, an empty
      // generation and plurals, in that order; nextTag skips whitespace and comments between them.
      if (reader.next() != XMLStreamConstants.DTD)
        throw new XMLStreamException("Expected DTD.");
      if ((reader.nextTag() != XMLStreamConstants.START_ELEMENT) || !"supplementalData".equals(reader.getLocalName()))
        throw new XMLStreamException("Expected supplementalData tag.");

      if ((reader.nextTag() != XMLStreamConstants.START_ELEMENT) || !"version".equals(reader.getLocalName()))
        throw new XMLStreamException("Expected version tag.");
      if (log.isDebugEnabled())
        log.debug("plurals.xml version is [{}]", reader.getAttributeValue(null, "number"));
      if (reader.nextTag() != XMLStreamConstants.END_ELEMENT)
        throw new XMLStreamException("Extra content in version tag.");

      if ((reader.nextTag() != XMLStreamConstants.START_ELEMENT) || !"generation".equals(reader.getLocalName()))
        throw new XMLStreamException("Expected generation tag.");
      if (log.isDebugEnabled())
        log.debug("plurals.xml date is [{}]", reader.getAttributeValue(null, "date"));
      if (reader.nextTag() != XMLStreamConstants.END_ELEMENT)
        throw new XMLStreamException("Extra content in generation tag.");

      if ((reader.nextTag() != XMLStreamConstants.START_ELEMENT) || !"plurals".equals(reader.getLocalName()))
        throw new XMLStreamException("Expected plurals tag.");

      // Each pass handles one pluralRules element; the loop ends at the END_ELEMENT of plurals,
      // and nothing after that is read.
      while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
        if (!"pluralRules".equals(reader.getLocalName()))
          throw new XMLStreamException("Expected pluralRules tag.");
        String[] locales = reader.getAttributeValue(null, "locales").trim().split("\\s+");
        List<TagRule> rules = null;
        // getElementText leaves the reader on the pluralRule's END_ELEMENT, so the next nextTag
        // reaches the following sibling or the end of pluralRules.
        while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
          if (!"pluralRule".equals(reader.getLocalName()))
            throw new XMLStreamException("Expected pluralRule tag.");
          String count = reader.getAttributeValue(null, "count");
          Condition c = parseCondition(reader.getElementText());
          if (rules == null)
            rules = new ArrayList<TagRule>();
          rules.add(new TagRule(count, c));
        }
        PluralRule pluralRule = new TagPluralRule(rules);
        for (String locale : locales) {
          pluralRules.put(locale, pluralRule);
        }
      }

    } finally {
      // Closing a StAX reader does not close its underlying stream, hence the separate is.close();
      // close failures are only logged, so they do not replace an exception from the try block.
      try {
        reader.close();
        is.close();
      } catch (XMLStreamException | IOException e) {
        log.warn("Error closing plurals.xml", e);
      }
    }
  }
  
  /**
   * Returns null for a locale absent from the file, or for every locale before parsePluralsXml has
   * run.
   */
  public PluralRule getRuleForLocale(String loc) {
    return pluralRules.get(loc);
  }

}
