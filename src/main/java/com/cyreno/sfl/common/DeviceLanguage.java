/*
 * Static checks of whether the JVM default locale is one particular language. Every check returns
 * false instead of throwing if the lookup fails.
 */
package com.cyreno.sfl.common;

import java.util.Locale;

public class DeviceLanguage {
	/**
	 * Unlike the other checks, this compares the language's display name, which is localized in
	 * the default locale. It therefore matches only when the default locale shows its own language
	 * as the exact text "English"; the ISO code is not used.
	 */
	static public boolean isEnglish(){
		boolean rslt = false;
		try {
			Locale l = Locale.getDefault();
			String lang = l.getDisplayLanguage();
			if (lang.equals("English"))
					rslt = true;
		} catch (Throwable e) {
		}
		return rslt;
	}
	/**
	 * This compares ISO language codes, so any French regional variant matches because the country
	 * part is ignored.
	 */
	static public boolean isFrench(){
		boolean rslt = false;
		try {
			Locale l = Locale.getDefault();
			String lang = l.getLanguage();
			String frenchLang = Locale.FRENCH.getLanguage();
			if (lang.equals(frenchLang))
					rslt = true;
		} catch (Throwable e) {
		}
		return rslt;
	}
	static public boolean isKorean(){
		boolean rslt = false;
		try {
			Locale l = Locale.getDefault();
			String lang = l.getLanguage();
			String language = Locale.KOREAN.getLanguage();
			if (lang.equals(language))
					rslt = true;
		} catch (Throwable e) {
		}
		return rslt;
	}
	static public boolean isJapanese(){
		boolean rslt = false;
		try {
			Locale l = Locale.getDefault();
			String lang = l.getLanguage();
			String language = Locale.JAPANESE.getLanguage();
			if (lang.equals(language))
					rslt = true;
		} catch (Throwable e) {
		}
		return rslt;
	}
	/**
	 * Spanish, Portuguese and Russian have no Locale constant, so the ISO 639 code is written out.
	 * Regional variants such as es_MX still match because only the language part is compared.
	 */
	static public boolean isSpanish(){
		boolean rslt = false;
		try {
			Locale l = Locale.getDefault();
			String lang = l.getLanguage();
			String language = "es";
			if (lang.equals(language))
					rslt = true;
		} catch (Throwable e) {
		}
		return rslt;
	}
	static public boolean isPortuguese(){
		boolean rslt = false;
		try {
			Locale l = Locale.getDefault();
			String lang = l.getLanguage();
			String language = "pt";
			if (lang.equals(language))
					rslt = true;
		} catch (Throwable e) {
		}
		return rslt;
	}
	static public boolean isRussian(){
		boolean rslt = false;
		try {
			Locale l = Locale.getDefault();
			String lang = l.getLanguage();
			String language = "ru";
			if (lang.equals(language))
					rslt = true;
		} catch (Throwable e) {
		}
		return rslt;
	}
}
