package com.meldaria.util;

import java.text.Collator;
import java.util.Locale;

/**
 * Compares strings with the Portuguese (pt-BR) collator, so accented letters sort with their base letter.
 */
public class SimpleCollator {
	private Collator collator = Collator.getInstance(new Locale("pt", "BR"));

	public int compare(String s1, String s2) {
		return collator.compare(s1, s2);
	}
}
