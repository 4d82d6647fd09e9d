package com.lanrenor.server.action.database;

import com.lanrenor.core.util.Assert;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.Controller;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.Dependency;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.xml.ActionElementConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This is an action element that uses basic JDBC to execute SQL statements against a data source looked up through JNDI.
 * In the "jndiName" setting, the developer should put the named reference used when configuring the data source in the
 * application server, not the actual data source URL.
 * <p>
 * Queries of type "single" store the columns of the first row as element data, queries of type "multiple" store all rows
 * as a {@link ResultSetList} in session data under the configured key, and queries of type "update" or "insert" are
 * executed and committed, logging the number of affected rows.
 */
public class DatabaseAction extends ActionElementBase implements LanrenorElement {

	private static final String JNDI_NAME = "jndiName";
	private static final String QUERY = "query";
	private static final String TYPE = "type";
	private static final String KEY = "key";

	private static final String TYPE_SINGLE = "single";
	private static final String TYPE_MULTIPLE = "multiple";
	private static final String TYPE_UPDATE = "update";
	private static final String TYPE_INSERT = "insert";

	private static final String NO_JNDI_NAME_ERROR = "The jndiName setting must be filled.";
	private static final String NO_QUERY_ERROR = "No query specified.";
	private static final String NO_TYPE_ERROR = "Type must be single, multiple, update or insert";
	private static final String NO_KEY_ERROR = "For queries of type multiple, a key must be specified.";
	private static final String NO_CONNECTION_ERROR = "Unable to acquire free connection from pool.";

	public String getElementName() {
		return "Database";
	}

	public String getDescription() {
		return "This action element executes a given SQL query.";
	}

	public String getDisplayFolderName() {
		return "Integration";
	}

	public Setting[] getSettings() throws ElementException {
		Setting[] settingArray = new Setting[4];

		settingArray[0] = new Setting(
			TYPE,
			"Type",
			"The type of query: single, multiple, insert or update.",
			true,
			true,
			false,
			new String[] { TYPE_SINGLE, TYPE_MULTIPLE, TYPE_INSERT, TYPE_UPDATE });

		settingArray[1] = new Setting(
			JNDI_NAME,
			"JNDI Name",
			"This JNDI name for the SQL datasource of the database.",
			true,
			true,
			true,
			Setting.STRING);

		settingArray[2] = new Setting(
			KEY,
			"Session Data Key",
			"For queries of type multiple, the name "
				+ "of the session variable which the results of the query will be stored.",
			true,
			true,
			true,
			Setting.STRING);

		// Ties the session data key setting to the type setting having the value multiple.
		Dependency d = new Dependency(TYPE, TYPE_MULTIPLE, Dependency.EQUAL);
		settingArray[2].setDependencies(new Dependency[] { d });

		settingArray[3] = new Setting(QUERY, "SQL Query", "The SQL query to be executed.", true, true, true, Setting.TEXT);

		return settingArray;
	}

	public ElementData[] getElementData() throws ElementException {
		return null;
	}

	/**
	 * Resolves the data source in a way that depends on Controller.getAppServer(). Value 1 tries
	 * "java:comp/env/jdbc/" plus the name, then "java:/" plus the name; values 2 and 3 look up the
	 * bare name.
	 */
	private static DataSource getDataSource(final String jndiName) throws LanrenorException {
		DataSource ds = null;

		javax.naming.Context initCtx = null;

		try {
			initCtx = new InitialContext();
		} catch (NamingException ne) {
			throw new LanrenorException(ne.toString(), ne);
		}

		// The lookup strategy depends on the application server the controller runs in
		int appServer = Controller.getAppServer();
		if (appServer == 1) {
			javax.naming.Context envCtx = null;

			try {
				envCtx = (javax.naming.Context) initCtx.lookup("java:comp/env");
			} catch (NamingException ne) {
				throw new LanrenorException(ne.toString(), ne);
			}

			try {
				ds = (DataSource) envCtx.lookup("jdbc/" + jndiName);
			} catch (NamingException ne) {
				// Fall back to the java:/ namespace
				try {
					// Only the failure of this second lookup is reported; the first
					// NamingException is dropped.
					ds = (DataSource) initCtx.lookup("java:/" + jndiName);
				} catch (NamingException ne2) {
					throw new LanrenorException(
						"There was a problem looking up the JNDI data " + "source '" + jndiName + "'.",
						ne2);
				}
			}

		} else if (appServer == 2 || appServer == 3) {
			try {
				ds = (DataSource) initCtx.lookup(jndiName);
			} catch (NamingException ne) {
				throw new LanrenorException(ne.toString(), ne);
			}
		} else {
			// On this path ds stays null, so the check below still throws if execution continues.
			Assert.fail("Unsupported application server type for database logging: " + appServer);
		}

		if (ds == null) {
			throw new LanrenorException(
				"Could not look up a data source using the " + "JNDI name '" + jndiName + "'.");
		}
		return ds;
	}

    /**
     * 
     * This method will be called each time this action element is visited.  This method is used to perform the logic of the action element, which
     * consists of executing a given SQL query.
     * 
     * @param id a String representing the element ID of this action element.
     * @param actionData the ActionElementData class for this action element that developers can use to perform the logic of this action element.
     * @throws LanrenorException if a setting is missing, the data source cannot be found or the query fails
     * 
     * @see ActionElementData
     * 
     */
	public void doAction(String id, ActionElementData actionData) throws LanrenorException {

		ActionElementConfig config = actionData.getActionElementConfig();
		String jndiName = config.getSettingValue(JNDI_NAME, actionData);
		String query = config.getSettingValue(QUERY, actionData);
		String type = config.getSettingValue(TYPE, actionData);
		String key = config.getSettingValue(KEY, actionData);

		// All settings are checked before any lookup or connection. Empty strings count as
		// missing.
		if (jndiName == null || "".equals(jndiName))
			throw new LanrenorException(NO_JNDI_NAME_ERROR);
		if (query == null || "".equals(query))
			throw new LanrenorException(NO_QUERY_ERROR);
		if (type == null || "".equals(type))
			throw new LanrenorException(NO_TYPE_ERROR);
		// The key is required only for multiple; other types ignore it.
		if (type.equals(TYPE_MULTIPLE) && (key == null || "".equals(key)))
			throw new LanrenorException(NO_KEY_ERROR);

		DataSource ds = getDataSource(jndiName);

		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		int numRowsEffected = 0;

		try {
			conn = ds.getConnection();

			if (conn != null) {
				if (type.equals(TYPE_SINGLE)) {
					ps = conn.prepareStatement(query);
					rs = ps.executeQuery();
					// Only the first row is read; its column names become element data names. With
					// no rows nothing is set.
					handleTypeSingle(rs, actionData);

				} else if (type.equals(TYPE_MULTIPLE)) {
					ps = conn.prepareStatement(query);
					rs = ps.executeQuery();
					// The whole result is copied into the list before the finally block closes rs,
					// so the session data stays usable after the connection is gone.
					ResultSetList rsl = new ResultSetList(rs);
					actionData.setSessionData(key, rsl);

				} else if (type.equals(TYPE_UPDATE)) {
					// Auto-commit is turned off so the update becomes visible only at the explicit
					// commit. If executeUpdate throws, commit is never reached.
					conn.setAutoCommit(false);

					ps = conn.prepareStatement(query);

					numRowsEffected = ps.executeUpdate();
					actionData.addToLog("Rows Updated: ", Integer.toString(numRowsEffected));
					conn.commit();

				} else if (type.equals(TYPE_INSERT)) {
					conn.setAutoCommit(false);

					ps = conn.prepareStatement(query);
					numRowsEffected = ps.executeUpdate();
					actionData.addToLog("Rows Inserted: ", Integer.toString(numRowsEffected));
					conn.commit();

				} else {
					// Type was only checked for emptiness, so an unknown value gets here after a
					// connection is taken; the finally block still closes it.
					throw new LanrenorException(NO_TYPE_ERROR);
				}
			} else {
				throw new LanrenorException(NO_CONNECTION_ERROR);
			}
		} catch (SQLException e) {
			throw new LanrenorException(e.getMessage(), e);
		} finally {
			// The nested finally blocks close in reverse order of opening, and each runs even if
			// the one before throws. An exception thrown while closing replaces any exception from
			// the try block.
			try {
				close(rs);
			} finally {

				try {
					close(ps);
				} finally {
					close(conn);
				}
			}
		}
	}

	private void handleTypeSingle(ResultSet rs, ActionElementData aed) throws SQLException, ElementException {
		ResultSetMetaData rsmd = rs.getMetaData();
		if (rs.next()) {
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				aed.setElementData(rsmd.getColumnName(i), rs.getString(i));
			}
		}
	}

	private static void close(ResultSet rs) throws LanrenorException {
		if (rs != null) {
			try {
				rs.close();
				rs = null;
			} catch (SQLException e) {
				throw new LanrenorException(e.getMessage(), e);
			}
		}
	}
	private static void close(Statement stmt) throws LanrenorException {
		if (stmt != null) {
			try {
				stmt.close();
				stmt = null;
			} catch (SQLException e) {
				throw new LanrenorException(e.getMessage(), e);
			}
		}
	}

	private static void close(Connection conn) throws LanrenorException {
		if (conn != null) {
			try {
				conn.close();
				conn = null;
			} catch (SQLException e) {
				throw new LanrenorException(e.getMessage(), e);
			}
		}
	}
}
