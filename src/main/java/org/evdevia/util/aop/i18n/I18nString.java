/*
 * Holds one text in several languages as a map from language key to translation. Keys and values
 * may be null, and a key mapped to null still counts as present. Equality and hashing follow the
 * map contents, so two instances built with the same pairs in any order are equal.
 */
package org.evdevia.util.aop.i18n;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class I18nString {
	private Map<String, String> languageToTranslation = new HashMap<String, String>();

	public I18nString() {
	}

	public void setTranslation(String language, String translation) {
		languageToTranslation.put(language, translation);
	}

	public boolean hasTranslation(String language) {
		return languageToTranslation.containsKey(language);
	}

	public String getTranslation(String language) {
		return languageToTranslation.get(language);
	}

	public Set<String> getLanguages() {
		// The result is the map's live key view, so removing a key through it removes that
		// translation too.
		return languageToTranslation.keySet();
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof I18nString) {
			Map<String, String> otherLanguageToTranslation = ((I18nString) o).languageToTranslation;
			if (languageToTranslation.size() != otherLanguageToTranslation.size())
				return false;
			for (String language : languageToTranslation.keySet()) {
				String text = languageToTranslation.get(language);
				String otherText = otherLanguageToTranslation.get(language);
				// A key is equal on both sides only if both values are null or both are non-null.
				// Both null also needs the other map to contain the key, so {en->null} differs
				// from {fr->null}, because "en" is absent from the second map. Non-null values are
				// compared with equals.
				if (text == null ? otherText != null : otherText == null)
					return false;
				else if (text == null ? !otherLanguageToTranslation.containsKey(language) : !text.equals(otherText))
					return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return languageToTranslation.hashCode();
	}

	public boolean containsLanguage(String language) {
		return languageToTranslation.containsKey(language);
	}

	@Override
	public String toString() {
		String s = "[";
		// Entries come out in HashMap order and each one ends in "; ", for example "[en->Hello;
		// de->Hallo; ]".
		for (String key : languageToTranslation.keySet()) {
			s += key + "->" + languageToTranslation.get(key) + "; ";
		}
		s += "]";
		return s;
	}

}
