/*
 * Copies a JDBC result set into memory as a list of String arrays, one per row, plus a map from
 * column name to zero-based index. The first constructor drains the result set; the second wraps
 * rows and a map built elsewhere. Both getValue overloads read the same rows.
 */
package com.lanrenor.server.action.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ResultSetList implements Serializable {
	private HashMap column2indexMap;
	private ArrayList rows;
	private int numColumns;

	protected ResultSetList(ResultSet rs) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		numColumns = rsmd.getColumnCount();
		column2indexMap = new HashMap();
		rows = new ArrayList();

		for (int i = 1; i <= numColumns; i++) {
			// JDBC columns start at 1 but array slots start at 0. If two columns share a name, the
			// later one replaces the earlier in the map.
			column2indexMap.put(rsmd.getColumnName(i), new Integer(i - 1));
		}

		while (rs.next()) {
			String[] currentRow = new String[numColumns];
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				currentRow[i - 1] = rs.getString(i);
			}
			rows.add(currentRow);
		}
	}

	protected ResultSetList(ArrayList rows, HashMap col2indexMap, int numColumns) {
		this.rows = rows;
		this.column2indexMap = col2indexMap;
		this.numColumns = numColumns;
	}
	
	public int getNumRows() {
		return rows.size();
	}

	public int getNumColumns() {
		return this.numColumns;
	}

	public String getValue(int colIndex, int rowIndex) {
		String[] row = (String[]) rows.get(rowIndex);
		return row[colIndex];
	}

	public String getValue(String column, int rowIndex) {
		String[] row = (String[]) rows.get(rowIndex);
		// A column name missing from the map gives a null Integer, so intValue throws
		// NullPointerException.
		Integer colIndex = (Integer) column2indexMap.get(column);
		return row[colIndex.intValue()];
	}
}
