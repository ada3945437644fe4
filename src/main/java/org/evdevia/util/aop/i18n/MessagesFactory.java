/*
 * Loads message properties through a loader function that opens a resource by name, either from a
 * Module or relative to a Class. Results are cached for each loader, path, language and country.
 * Lookup layers the files: the language_country file over the language file over the base file.
 * Each more specific map is filled with any keys missing from the next more general one. The base
 * file must exist. The other two files are optional, and a missing one falls back to the level
 * above it. The newMessages overloads wrap the merged map in a MessagesImpl together with a plural
 * rule.
 */
package org.evdevia.util.aop.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.evdevia.util.aop.i18n.impl.MessagesImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MessagesFactory {
  public static final String SOURCE_LANGUAGE_PROPERTY = "org.evdevia.util.aop.i18n.sourceLanguage";
  private static final Logger log = LoggerFactory.getLogger(MessagesFactory.class);

  /**
   * Pairs a key map with the locale it is written in. That locale is the locale requested for the
   * file, unless the file declares SOURCE_LANGUAGE_PROPERTY.
   */
  private static class Resources {
    public final Locale locale;
    public final Map<String, String> properties;

    public Resources(Locale locale, Map<String, String> properties) {
      this.locale = locale;
      this.properties = properties;
    }

    /**
     * Only keys not already present are copied, so specific text wins. For example, de
     * {greet=Hallo} mixed with base {greet=Hello, bye=Bye} becomes {greet=Hallo, bye=Bye}. Only
     * this object's map changes; base is left as it was.
     */
    public void mixin(Resources base) {
      for (Map.Entry<String, String> e: base.properties.entrySet()) {
        properties.putIfAbsent(e.getKey(), e.getValue());
      }
    }
  }

  /**
   * Identifies the base file by loader and path. Subclasses override getResourcePath, so load()
   * serves all three levels with the same code.
   */
  private static class BaseCacheKey {
    public final Function<String, InputStream> loader;
    public final String path;

    public BaseCacheKey(Function<String, InputStream> loader, String path) {
      this.loader = loader;
      this.path = path;
    }

    public String getResourcePath() {
      return path + ".properties";
    }

    /**
     * When the resource is missing, force=true throws MissingResourceException and force=false
     * returns null. An I/O failure always throws.
     */
    Resources load(Locale locale, boolean force) {
      String pathToLoad = getResourcePath();
      try {
        if (log.isDebugEnabled()) {
          log.debug("Loading i18n resource [{}] from [{}].", pathToLoad, loader);
        }
        InputStream is = loader.apply(pathToLoad);
        if (is == null) {
          if (force) {
            throw new MissingResourceException("Cannot find resource", loader.toString(), pathToLoad);
          } else {
            if (log.isDebugEnabled()) {
              log.debug("Cannot find i18n resource [{}] in [{}].", pathToLoad, loader);
            }
            return null;
          }
        }

        // Reading through a UTF-8 reader avoids the ISO-8859-1 decoding of
        // Properties.load(InputStream). The try-with-resources block also closes the stream the
        // loader returned.
        try (InputStreamReader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
          Properties p = new Properties();
          p.load(r);
          Locale sourceLocale = locale;
          Map<String, String> ret = new HashMap<>(p.size());
          for (Map.Entry<Object, Object> e: p.entrySet()) {
            // Entries that are not String/String pairs are skipped. The source-language entry is
            // taken out of the map and replaces the locale. For example, sourceLanguage=de turns a
            // base file loaded as English into a German one.
            if (e.getKey() instanceof String k && e.getValue() instanceof String v) {
              if (SOURCE_LANGUAGE_PROPERTY.equals(k)) {
                sourceLocale = Locale.forLanguageTag(v);
              } else {
                ret.put(k, v);
              }
            }
          }
          if (log.isDebugEnabled()) {
            log.debug("Successfully loaded i18n resource [{}] from [{}] with source locale [{}].", pathToLoad, loader, sourceLocale);
          }
          return new Resources(sourceLocale, ret);
        }
      } catch (IOException e) {
        log.error("Error loading i18n resource [{}] from [{}]", pathToLoad, loader, e);
        throw new MissingResourceException("I/O Error loading resource", loader.toString(), pathToLoad);
      }
    }

    /**
     * The cache hits only if the loaders are equal. ModuleResLoader and ClassResLoader compare by
     * module or class, so a fresh loader for each call still finds the cached entry.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + loader.hashCode();
      result = prime * result + path.hashCode();
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      BaseCacheKey other = (BaseCacheKey) obj;
      if (!loader.equals(other.loader)) {
        return false;
      }
      if (!path.equals(other.path)) {
        return false;
      }
      return true;
    }
  }

  /**
   * The language level, for example path "Msg" and language "de" give "Msg_de.properties".
   */
  private static class LangCacheKey extends BaseCacheKey {

    public final String language;

    public LangCacheKey(Function<String, InputStream> loader, String path, String language) {
      super(loader, path);
      this.language = language;
    }

    @Override
    public String getResourcePath() {
      return path + "_" + language + ".properties";
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + language.hashCode();
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!super.equals(obj)) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      LangCacheKey other = (LangCacheKey) obj;
      return language.equals(other.language);
    }
  }

  /**
   * The country level, for example "Msg_de_AT.properties". It can only equal another
   * LangCtryCacheKey.
   */
  private static class LangCtryCacheKey extends LangCacheKey {

    public final String country;

    public LangCtryCacheKey(Function<String, InputStream> loader, String path, String language, String country) {
      super(loader, path, language);
      this.country = country;
    }

    @Override
    public String getResourcePath() {
      return path + "_" + language + "_" + country + ".properties";
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + country.hashCode();
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!super.equals(obj)) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      LangCtryCacheKey other = (LangCtryCacheKey) obj;
      return country.equals(other.country);
    }
  }
  
  /**
   * Each level has its own map, and no code here removes entries, so a file is read at most once
   * per key for the life of the class. If a load throws, nothing is stored and a later call tries
   * again.
   */
  private static final Map<BaseCacheKey, Resources> baseCache = new ConcurrentHashMap<>();
  private static final Map<LangCacheKey, Resources> langCache = new ConcurrentHashMap<>();
  private static final Map<LangCtryCacheKey, Resources> langCtryCache = new ConcurrentHashMap<>();

  protected static final Resources loadBaseProperties(Function<String, InputStream> loader, String path) {
    BaseCacheKey k = new BaseCacheKey(loader, path);
    // The base file is required and is treated as English unless it declares a source language.
    return baseCache.computeIfAbsent(k, baseCacheKey -> {
      return baseCacheKey.load(Locale.ENGLISH, true);
    });
  }

  /**
   * A locale with no language resolves to the base file alone. Otherwise the language file is
   * merged over the base. If the language file is absent, the cached base Resources object itself
   * is returned and stored.
   */
  protected static final Resources loadLangProperties(Locale locale, Function<String, InputStream> loader, String path) {
    if (locale == null || locale.getLanguage() == null || locale.getLanguage().isEmpty()) {
      return loadBaseProperties(loader, path);
    }

    LangCacheKey k = new LangCacheKey(loader, path, locale.getLanguage());
    return langCache.computeIfAbsent(k, langCacheKey -> {
      // The country is dropped, so de_AT loads "_de" with the locale de.
      Locale langLocale = new Locale.Builder().setLanguage(locale.getLanguage()).build();
      Resources ret = langCacheKey.load(langLocale, false);
      Resources base = loadBaseProperties(loader, path);
      if (ret == null) {
        return base;
      } else {
        ret.mixin(base);
        return ret;
      }
    });
  }

  /**
   * Resolution goes no country, then language only, then language with country. For example, de_AT
   * tries Msg_de_AT, which falls back to Msg_de, which falls back to Msg.
   */
  protected static final Resources loadProperties(Locale locale, Function<String, InputStream> loader, String path) {
    if (locale == null || locale.getLanguage() == null || locale.getLanguage().isEmpty()) {
      return loadBaseProperties(loader, path);
    }

    if (locale.getCountry() == null || locale.getCountry().isEmpty()) {
      return loadLangProperties(locale, loader, path);
    }

    LangCtryCacheKey k = new LangCtryCacheKey(loader, path, locale.getLanguage(), locale.getCountry());
    // The nested loadLangProperties and loadBaseProperties calls compute into other maps, so
    // computeIfAbsent never re-enters the map it is updating.
    return langCtryCache.computeIfAbsent(k, langCtryCacheKey -> {
      Locale langCtryLocale = new Locale.Builder().setLanguage(locale.getLanguage()).setRegion(locale.getCountry()).build();
      Resources ret = langCtryCacheKey.load(langCtryLocale, false);
      Resources base = loadLangProperties(locale, loader, path);
      if (ret == null) {
        return base;
      } else {
        ret.mixin(base);
        return ret;
      }
    });
  }

  /**
   * Opens resources by name from a Module. Equality and hashing follow the module, for cache keys.
   */
  protected static class ModuleResLoader implements Function<String, InputStream> {
    private final Module module;

    public ModuleResLoader(Module module) {
      this.module = module;
    }

    @Override
    public String toString() {
      return module.toString();
    }

    @Override
    public int hashCode() {
      return module.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ModuleResLoader other = (ModuleResLoader)obj;
      if (module == null) {
        if (other.module != null)
          return false;
      } else if (!module.equals(other.module))
        return false;
      return true;
    }

    /**
     * Module.getResourceAsStream returns null when nothing is found, and that null takes the
     * optional-file path. Its IOException is rethrown as a MissingResourceException.
     */
    @Override
    public InputStream apply(String t) {
      try {
        return module.getResourceAsStream(t);
      } catch (IOException e) {
        log.error("Error loading i18n resource [{}] from module [{}]", t, module.getName(), e);
        throw new MissingResourceException("I/O Error loading resource", module.getName(), t);
      }
    }    
  }

  /**
   * Opens resources relative to the class's package. A bare name such as "Foo.properties" resolves
   * next to the class.
   */
  protected static class ClassResLoader implements Function<String, InputStream> {
    private final Class<?> clazz;

    public ClassResLoader(Class<?> clazz) {
      this.clazz = clazz;
    }

    @Override
    public String toString() {
      return clazz.toString();
    }

    @Override
    public int hashCode() {
      return clazz.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ClassResLoader other = (ClassResLoader)obj;
      if (clazz == null) {
        if (other.clazz != null)
          return false;
      } else if (!clazz.equals(other.clazz))
        return false;
      return true;
    }

    @Override
    public InputStream apply(String t) {
      return clazz.getResourceAsStream(t);
    }    
  }
  
  /**
   * The given map and plural rule are used directly, with no loading.
   */
  public static Messages newMessages(Locale locale, PluralRule pr, Map<String, String> resources) {
    return new MessagesImpl(locale, pr, resources); 
  }

  public static Messages newMessages(Locale locale, Map<String, String> resources) {
    return new MessagesImpl(locale, PluralRuleFactory.getPluralRule(locale), resources); 
  }

  /**
   * The requested locale is kept even if a fallback file was used, and no warning is logged.
   */
  public static Messages newMessages(Locale locale, PluralRule pr, Module m, String resourcePath) {
    Resources resources = loadProperties(locale, new ModuleResLoader(m), resourcePath);
    return new MessagesImpl(locale, pr, resources.properties); 
  }  

  /**
   * The locale comes from the resolved file, not from the request. For example, asking for fr when
   * only an English base exists gives an English Messages with the English plural rule, and logs a
   * warning. The requested locale must be non-null, because its language is compared after
   * loading.
   */
  public static Messages newMessages(Locale locale, Module m, String resourcePath) {
    Resources resources = loadProperties(locale, new ModuleResLoader(m), resourcePath);
    Locale rl = resources.locale;
    if (!rl.getLanguage().equals(locale.getLanguage())) {
      log.warn("Could not find messages bundle for locale [{}] and path [{}], falling back to locale [{}].", locale, resourcePath, rl);
    }
    return new MessagesImpl(rl, PluralRuleFactory.getPluralRule(rl), resources.properties); 
  }

  /**
   * Converts dots to slashes, for example "org.a.Foo" becomes "org/a/Foo".
   */
  public static final String getResourcePathForClass(Class<?> cls) {
    return cls.getName().replace('.', '/');
  }

  /**
   * The path is the simple name, so org.a.Foo loads Foo.properties and its variants from org/a.
   */
  public static Messages newMessages(Locale locale, PluralRule pr, Class<?> forClass) {
    Resources resources = loadProperties(locale, new ClassResLoader(forClass), forClass.getSimpleName());
    return new MessagesImpl(locale, pr, resources.properties); 
  }  

  /**
   * Applies the same fallback locale and warning as the Module variant above.
   */
  public static Messages newMessages(Locale locale, Class<?> forClass) {
    Resources resources = loadProperties(locale, new ClassResLoader(forClass), forClass.getSimpleName());
    Locale rl = resources.locale;
    if (!rl.getLanguage().equals(locale.getLanguage())) {
      log.warn("Could not find messages bundle for locale [{}] and [{}], falling back to locale [{}].", locale, forClass, rl);
    }
    return new MessagesImpl(rl, PluralRuleFactory.getPluralRule(rl), resources.properties); 
  }  
}
