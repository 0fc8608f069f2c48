/*
 * Unit-tests the splitting and properties reading in AppSettings and RecordTable's filters, which
 * run over a fixed four-row array rather than the loaded file.
 */
package com.selrovio.ourhome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** The rules that the app rests on: splitting, the properties reader, the table's filters. */
public class RulesTest {
	final RecordTable table = new RecordTable("/world", '|', null);
	/**
	 * Columns are code, name, region and a number; the n/a in the last row is the non-numeric
	 * case.
	 */
	final String[][] rows = { { "fr", "France", "Europe", "68" }, { "in", "India", "Asia", "1429" },
			{ "it", "Italy", "Europe", "59" }, { "xx", "Nowhere", "Africa", "n/a" } };

	@Test
	public void splitKeepsInnerEmptyPartsAndDropsATrailingOne() {
		assertEquals(Arrays.asList("a", "", "b"), AppSettings.splitAll("a,,b", ','));
		// An inner empty part is kept, but a trailing delimiter yields no empty last part.
		assertEquals(Arrays.asList("a", "b"), AppSettings.splitAll("a,b,", ','));
		assertEquals(3, AppSettings.countParts("a | b | c", '|'));
		// Both parts are trimmed and only the first = splits; with no =, the value is null.
		assertArrayEquals(new String[] { "k", "v = w" }, AppSettings.splitFirst(" k = v = w", '='));
		assertArrayEquals(new String[] { "k", null }, AppSettings.splitFirst("k", '='));
	}

	@Test
	public void propertiesSkipLinesWithoutEquals() {
		// Lines without = are skipped, which leaves three keys.
		Hashtable h = new AppSettings().readPropertiesInto("/skip.props", new Hashtable());
		assertEquals(3, h.size());
		assertEquals("x = y", h.get("b"));
		assertEquals("3", h.get("c"));
	}

	@Test
	public void aTableSplitsItsLinesOnTheGivenDelimiter() {
		new RecordTable("/commas", ',', null);
		// rows is static, so the most recently built table decides what RecordTable.rows holds.
		assertEquals("India", RecordTable.rows[1][1]);
	}

	static String names(String[][] matched) {
		String names = "";
		for (int i = 0; i < matched.length; i++) {
			names += matched[i][1] + " ";
		}
		return names.trim();
	}

	@Test
	public void filtersCompareNumbersTextAndPrefixes() {
		// Column 3 is compared as a number against 60: 68 and 1429 pass '>', 59 passes '<', and
		// n/a passes neither.
		assertEquals("France India", names(table.filterRows("60", 3, '>', rows)));
		assertEquals("Italy", names(table.filterRows("60", 3, '<', rows)));
		assertEquals("France Italy", names(table.filterRows("Europe", 2, '=', rows)));
		assertEquals("India Italy", names(table.filterRows("I", 1, 'l', rows)));
	}

	@Test
	public void filtersGiveNullOnNoMatchOrABadNumber() {
		assertNull(table.filterRows("ance", 1, 'l', rows));
		// A non-numeric bound gives null rather than an empty array.
		assertNull(table.filterRows("x", 3, '>', rows));
		assertNull(table.filterRows("x", 3, '<', rows));
	}

	@Test
	public void distinctValuesAreSorted() {
		assertEquals(Arrays.asList("Africa", "Asia", "Europe"), table.distinctValues(2, rows));
	}
}
