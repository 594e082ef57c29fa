package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtils {
	/**
	 * Returns a new map with the same entries, iterating in the order of the values under the comparator.
	 */
	public static Map sortByValue(Map map, final Comparator comparator) {
		List entries = new ArrayList(map.entrySet());
		Collections.sort(entries, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return comparator.compare(((Map.Entry) o1).getValue(), ((Map.Entry) o2).getValue());
			}
		});
		Map sorted = new LinkedHashMap();
		Iterator iter = entries.iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}
}
