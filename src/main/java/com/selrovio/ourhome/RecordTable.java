package com.selrovio.ourhome;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * Creates an object thats handles data just like resultset
 */

public final class RecordTable {

	/**
	 * Static: each constructed table replaces the rows seen by every instance.
	 */
	static String[][] rows;

	/**
	 * <p>
	 * Reads data to 2 dimensional array
	 * </p>
	 * 
	 * @param resourcePath
	 *            resource path of the data file
	 * @param delimiter
	 *            char delimiter for a column other than row separator
	 * @param form
	 *            form shown while loading (not used)
	 */

	public RecordTable(String resourcePath, char delimiter, Form form) {
		try {
			// The whole resource is read into one string, then split into lines on '\n'.
			String data = AppSettings.readResourceText(resourcePath, this.getClass());
			// create vector of all lines as separated by n
			Vector lines = AppSettings.splitAll(data, '\n');
			// initialize the rows to length of lines size; column count is taken from the first line's parts
			rows = new String[lines.size()][AppSettings.countParts((String) lines.elementAt(0),
					delimiter)];
			// parse lines & coumns
			for (int li = 0; li < lines.size(); li++) {
				Vector columns = AppSettings.splitAll((String) lines.elementAt(li), delimiter);
				for (int ci = 0; ci < columns.size(); ci++) {
					try {
						rows[li][ci] = columns.elementAt(ci) + "";
					} catch (Exception e) {
						rows[li][ci] = "";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // constructor

	public final Vector distinctValues(int column, String[][] data) {
		// get a hashtable of values for distinctness
		Hashtable table = new Hashtable();
		Vector result = new Vector();
		// row by row add the column's values in hashtable
		for (int i = 0; i < data.length; i++) {
			// Hashtable keys remove duplicates; the stored value is unused.
			table.put(data[i][column], "");
		}
		Enumeration eh = table.keys();
		while (eh.hasMoreElements()) {
			result.addElement(eh.nextElement());
		}
		// sort result for order
		for (int i = 0; i < result.size(); i++) {
			int min = i;
			for (int j = i + 1; j < result.size(); j++) {
				if ((((String) result.elementAt(min)).compareTo((String) result.elementAt(j))) > 0) {
					// swap
					String temp = (String) result.elementAt(min);
					result.setElementAt(result.elementAt(j), min);
					result.setElementAt(temp, j);
				}
			}
		}
		return result;
	}

	/**
	 * Operators: '>' and '<' compare integers, '=' is exact equality, 'l' is a prefix match.
	 * Matched rows are the same arrays as in data. Returns null when nothing matches or when any
	 * step throws.
	 */
	public final String[][] filterRows(final String condition, final int columnIndex,
			final char operator, String[][] data) {
		// vector of string arrays for rows
		Vector matchedRows = new Vector();
		String[][] filteredRows = null;
		try {
			for (int row = 0; row < data.length; row++) {
				String[] columnsArray = data[row];
				String item = data[row][columnIndex];
				switch (operator) {
				case '>':
					// if greater
					try {
						// Cells that are not numbers are skipped one at a time here.
						if (Integer.parseInt(item) > Integer.parseInt(condition)) {
							matchedRows.addElement(columnsArray);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case '<':
					// if less
					// compare converted string values
					try {
						// Cells that are not numbers are skipped one at a time here.
						if (Integer.parseInt(item) < Integer.parseInt(condition)) {
							matchedRows.addElement(columnsArray);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case '=':
					// if equal
					if (item.equals(condition)) {
						matchedRows.addElement(columnsArray);
					}
					break;
				case 'l':
					// like operator
					if (item.startsWith(condition)) {
						matchedRows.addElement(columnsArray);
					}
					break;
				}
			}
			if (matchedRows.size() > 0) {
				// actual size is known after filtering
				filteredRows = new String[matchedRows.size()][data[0].length];
				for (int r = 0; r < matchedRows.size(); r++) {
					filteredRows[r] = (String[]) matchedRows.elementAt(r);
				}
			} else {
				filteredRows = null;
			}
		} catch (Exception e) {
		}
		return filteredRows;
	} // FilterData
}
