package com.lanrenor.server.action.database;

import com.lanrenor.core.util.Assert;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.Dependency;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.xml.ActionElementConfig;
import com.cisco.cvp.security.AESEncryptor;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * This is the action element to be used to execute all SQL statements. It is for
 * recording data in a database.
 *
 */
public class DatabaseAction extends ActionElementBase implements LanrenorElement {
	/**
	 *  JNDI Name setting.
	 */
	public static final String JNDI_NAME = "jndiName";
	
	/**
	 *  Query setting.
	 */
	public static final String QUERY = "query";

	/**
	 * Type setting.
	 */
	public static final String TYPE = "type";

	/**
	 * Key setting.
	 */
	public static final String KEY = "key";

	/*
	 * this variable will be used to check weather xml resultset data required or not 
	 */
	public static final String SETTING_RESULTSET_XML = "enableXmlResultSet";

	/**
	 *  username setting.
	 */
	public static final String USERNAME = "username";
	
	/**
	 * password setting
	 */
	public static final String PASSWORD = "password";

	// Type settings.
	/**
	 * Type = single
	 */
	public static final String TYPE_SINGLE = "single";
	
	/**
	 * Type = multiple
	 */
	public static final String TYPE_MULTIPLE = "multiple";

	/**
	 * Type = update
	 */
	public static final String TYPE_UPDATE = "update";

	/**
	 * Type = insert
	 */
	public static final String TYPE_INSERT = "insert";

	// Errors.
	/**
	 * Error if no JNDI name setting is given.
	 */
	private static final String NO_JNDI_NAME_ERROR = 
		"The jndiName setting must be filled.";
	
	/**
	 * Error if no query is given.
	 */
	

	private static final String NO_QUERY_ERROR = "No query specified.";
	
	/**
	 * Error if the given type is not of an acceptable value. Acceptable values
	 * are: single, multiple, update and insert.
	 */
	private static final String NO_TYPE_ERROR = 
		"Type must be single, multiple, update or insert";

	/**
	 * Error if a key is not specified for query of type multiple.
	 */
	private static final String NO_KEY_ERROR = 
		"For queries of type multiple, a key must be specified.";
	
	/**
	 * Error if a connection was not acquired.
	 */
	private static final String NO_CONNECTION_ERROR = 
		"Unable to acquire free connection from pool.";
	
	
	/**
	 * This is the error of the Username/Password is not given.
	 */
	
	public static final String NO_USERNAME_PASSWORD_ERROR = 
		"No username/password defined";  
	
	/**
	 *  Error will be thrown while trying to decrypt the username and password
	 */
	
	private static final String ERROR_MSG_UNABLE_TO_DECRYPT_USERNAME_PASSWORD = 
		"An error was encountered while attempting to decrypt username/password";
	
	
	
	/**
	 *  Name of the number of rows processed.
	 */
	// Constants and internal variable.
	public static final String ELEMENT_DATA_NUM_ROWS_PROCESSED = 
		"num_rows_processed";
	
	/*
	 *  Name of the xml resultset.
	 */
	public static final String ELEMENT_DATA_RESULT_SET_XML = "xml_resultset";
	
		/*
	 *  Name of the xml resultset limit 
	 */
	public static final String NUMROWS_XML_RESULTSET = "maxRowsInXML";
	/*
	 * Display label for number of rows in xml resultset
	 */
	public static final String NUMROWS_XML_RESULTSET_DISPLAY_NAME = "Max Rows in XML";
	/*
	 * Minimum value of number of rows in xml result 
	 */
	public static final int MIN_NUMROWS_XML = 1;
	/*
	 * Maximum value of number of rows in XML result
	 */
	public static final int MAX_NUMROWS_XML = 200;

	private static final int DEFAULT_NUMROWS_XML = 50;

	private static final String RESULT_SET_XML_RESULTS_TAG = "Results";

	private static final String RESULT_SET_XML_ROW_TAG = "Row";

	/** 
	 * Get the configuration name of this element.
	 * 
	 * @return The name of this LanrenorElement.
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getElementName()
	 */
	public String getElementName() {
		return "Database";
	}

	/** 
	 * Get a description of this element.
	 * 
	 * @return A custom description about this LanrenorElement.
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getDescription()
	 */
	public String getDescription() {
		return "This action element executes a given SQL query.";
	}

	/** 
	 * Get the folder this falls under for categorization purposes in the designer.
	 * 
	 * @return The name of the category in the designer.
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getDisplayFolderName()
	 */
	public String getDisplayFolderName() {
		return "Integration";
	}

	/** 
	 * Get the settings of this element.
	 * 
	 * @return An unordered set of settings.
	 * @throws ElementException
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getSettings()
	 */
	public Setting[] getSettings() throws ElementException {
		Setting settings[] = new Setting[8];

		settings[0] = new Setting(TYPE, 
			"Type", 
			"The type of query: single, multiple, insert or update.", 
			true, 
			true, 
			false,
			new String[] { TYPE_SINGLE, TYPE_MULTIPLE, TYPE_INSERT, TYPE_UPDATE });

		settings[1] = new Setting(JNDI_NAME, 
			"JNDI Name", 
			"This JNDI name for the SQL datasource of the database.", 
			true, 
			true, 
			true,
			Setting.STRING);

		settings[2]	= new Setting(KEY, 
			"Session Data Key", 
			"For queries of type multiple, the name of the session variable " +
			"which the results of the query will be stored.", 
			true, 
			true, 
			true,
			Setting.STRING);
		
		Dependency d = new Dependency(
				TYPE,
				TYPE_MULTIPLE,
				Dependency.EQUAL);

		settings[2].setDependencies(new Dependency[] { d });

		settings[3] = new Setting(QUERY, 
			"SQL Query", 
			"The SQL query to be executed.", 
			true, 
			true, 
			true,
			Setting.TEXT);
		
		settings[4] = new Setting(SETTING_RESULTSET_XML,
				"Result-Set XML",
				"Set this field to true to get the ResultSet data as XML data",
				true,
				true,
				false,
				Setting.BOOLEAN);
		settings[4].setDefaultValue("true");
		
		
		settings[5] = new Setting(NUMROWS_XML_RESULTSET,
				NUMROWS_XML_RESULTSET_DISPLAY_NAME,
				"The maximum number of rows that will be available in ResultSet XML. The supported range is 1-200",
				true,
				true,
				false,
				Integer.valueOf(MIN_NUMROWS_XML), Integer.valueOf(MAX_NUMROWS_XML));
		settings[5].setDefaultValue(String.valueOf(DEFAULT_NUMROWS_XML));
		
		settings[6] = new Setting(USERNAME,
				"Username",
				"This Username is to establish connection to  SQL datasource of the database.",
				false,
				true,
				false,
				Setting.STRING,true);
		
		settings[7] = new Setting(PASSWORD,
				"Password",
				"This Password for the user to establish connection to SQL datasource of the database.",
				false,
				true,
				false,
				Setting.STRING,true);

		return settings;
	}

	/** 
	 * Get the names and descriptions of the element data elements for this action.
	 * 
	 * @return The data elements.
	 * @throws ElementException
	 * @see com.lanrenor.server.voiceElement.LanrenorElement#getElementData()
	 */
	public ElementData[] getElementData() throws ElementException {
		return new ElementData[] { 
			new ElementData(ELEMENT_DATA_NUM_ROWS_PROCESSED, 
				"The number of rows processed."),
			new ElementData(ELEMENT_DATA_RESULT_SET_XML, 
				"Access database records as XML")
		};
	}

	protected DataSource getDataSource(String jndiName) throws LanrenorException {
		DataSource ds = null;
		Context initCtx = null;

		try {
			initCtx = new InitialContext();
		} catch (NamingException ne) {
			throw new LanrenorException(ne.toString(), ne);
		}
		
		// Application server type; always 1 (Tomcat).
		int appServer = 1;

		if (appServer == 1) {
			ds = getDataSourceForTomcat(initCtx, jndiName);
		} else if (appServer == 2 || appServer == 3) {
			ds = getDataSourceForWebLogicOrWebSphere(initCtx, jndiName);
		} else {
			Assert.fail("Unsupported application server type for database " +
				"logging: "	+ appServer);
		}

		if (ds == null) {
			throw new LanrenorException("Could not look up a data source " +
				"using the JNDI name '" + jndiName + "'.");
		}

		return ds;
	}
	
	private DataSource getDataSourceForTomcat(Context initCtx, String jndiName)
			throws LanrenorException {
		DataSource ds = null;
		Context envCtx = null;

		try {
			envCtx = (Context) initCtx.lookup("java:comp/env");
		} catch (NamingException ne) {
			throw new LanrenorException(ne.toString(), ne);
		}

		try {
			ds = (DataSource) envCtx.lookup("jdbc/" + jndiName);
		} catch (NamingException ne) {
			try {
				ds = (DataSource) initCtx.lookup("java:/" + jndiName);
			} catch (NamingException ne2) {
				throw new LanrenorException("There was a problem looking up the " +
					"JNDI data source '" + jndiName + "'.", ne2);
			}
		}
		
		return ds;
	}
	
	private DataSource getDataSourceForWebLogicOrWebSphere(Context initCtx,
			String jndiName) throws LanrenorException {
		DataSource ds = null;

		try {
			ds = (DataSource) initCtx.lookup(jndiName);
		} catch (NamingException ne) {
			throw new LanrenorException(ne.toString(), ne);
		}
		
		return ds;
	}
	
	/**
	 * Decrypt the Encrypted values
	 * @param val : String containing encrypted text or blank String
	 * @return: decrypted value or same blank value passed
	 * @throws LanrenorException gets thrown if unable to decrypt the value.
	 */
	public String decryptValue(String val) throws LanrenorException
	{
		if(StringUtils.isNotBlank(val))
		{
			try {
				val = AESEncryptor.decrypt(val);
			} catch (Exception e) {
				throw new LanrenorException(ERROR_MSG_UNABLE_TO_DECRYPT_USERNAME_PASSWORD);
			}
		}
		return val;
	}
		
	/**
	 * Perform the action. The actionData contains information about the
	 * current call. From this you can access session data, voice browser data,
	 * incoming data, etc.
	 * 
	 * @param elementName The name of this element.
	 * @param actionData Data to be passed to the action.
	 * @see com.lanrenor.server.voiceElement.ActionElementBase#doAction(String,ActionElementData)
	 */
	public void doAction(String elementName, ActionElementData actionData)
			throws LanrenorException {
		ActionElementConfig config = actionData.getActionElementConfig();
		String jndiName = config.getSettingValue(JNDI_NAME, actionData);
		String query = config.getSettingValue(QUERY, actionData);
		String type = config.getSettingValue(TYPE, actionData);
		String key = config.getSettingValue(KEY, actionData);
		String username = config.getSettingValue(USERNAME, actionData);
		String password = config.getSettingValue(PASSWORD, actionData);
		// Integer.valueOf throws NumberFormatException on a null or non-numeric value, so this
		// setting must always resolve; its default of 50 and its 1-200 range come from
		// getSettings.
		int maxNumRowsXML = Integer.valueOf(config.getSettingValue(NUMROWS_XML_RESULTSET, actionData));
		// Boolean.valueOf gives false for null or any text other than "true" in any case, so XML
		// output only appears when the setting explicitly says true.
		boolean enableXmlResult = Boolean.valueOf(config.getSettingValue(SETTING_RESULTSET_XML, actionData));

		// Error out if jndiName was not given.
		if (StringUtils.isBlank(jndiName))
			throw new LanrenorException(NO_JNDI_NAME_ERROR);
	
		

		// Error out if query was not given.
		if (StringUtils.isBlank(query))
			throw new LanrenorException(NO_QUERY_ERROR);

		// Error out if type was not given.
		if (StringUtils.isBlank(type))
			throw new LanrenorException(NO_TYPE_ERROR);

		// Error out if key was not given for a query of type multiple.
		if ((type.equals(TYPE_MULTIPLE)) && (key == null || "".equals(key)))
			throw new LanrenorException(NO_KEY_ERROR);

		DataSource ds = getDataSource(jndiName);
		Connection conn = null;		
		ResultSet rs = null;		
		PreparedStatement ps = null;		
		int numRowsEffected = 0;		

		try {
			
			// Username and password are stored encrypted; blank values pass through unchanged so
			// that the pool's own credentials are used.
			username = decryptValue(username);
			password = decryptValue(password);
			

			
			
			// A username switches to getConnection, which casts the data source to BasicDataSource
			// and opens a connection to its URL with these credentials, outside the shared pool.
			if (StringUtils.isNotBlank(username))
				conn = getConnection(ds, username, password);
			else
				conn = ds.getConnection();

			
			if (conn == null) {
				throw new LanrenorException(NO_CONNECTION_ERROR);
			}

			if (type.equals(TYPE_SINGLE)) {
				// A scroll-insensitive result set is needed because the rows are read once for XML
				// and then rewound with beforeFirst.
				ps = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				rs = ps.executeQuery();
				
				if (enableXmlResult){
					Document root = getXMLForSingleRecord(rs);
					actionData.setElementData(ELEMENT_DATA_RESULT_SET_XML, toXmlString(root));
				}
				else{
					// When XML is off, element data set earlier in this call is cleared before the
					// column values are stored.
					actionData.removeAllElementData();
				}
				
				// getXMLForSingleRecord has already moved past the first row, so the cursor is
				// rewound before handleTypeSingle reads it again.
				rs.beforeFirst();
				numRowsEffected = handleTypeSingle(rs, actionData);
				return;
			}
			
			

			if (type.equals(TYPE_MULTIPLE)) {
				ps = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				rs = ps.executeQuery();
				
				// ResultSetList consumes the result set, so the cursor is rewound before the XML
				// pass.
				ResultSetList rsl = new ResultSetList(rs);
				actionData.setSessionData(key, rsl);
				numRowsEffected = rsl.getNumRows();
				
				if (enableXmlResult){
					rs.beforeFirst();
					resultSetToXml(rs, actionData, maxNumRowsXML);
				}
				else{
					actionData.removeAllElementData();
				}
				
				return;
			}
			
			

			if (type.equals(TYPE_UPDATE)) {
				// Autocommit is turned off so that executeUpdate and commit form one explicit
				// transaction; on a SQLException, no rollback happens here.
				conn.setAutoCommit(false);
				ps = conn.prepareStatement(query);
				numRowsEffected = ps.executeUpdate();
				conn.commit();

				return;
			}

			if (type.equals(TYPE_INSERT)) {
				conn.setAutoCommit(false);
				ps = conn.prepareStatement(query);
				numRowsEffected = ps.executeUpdate();
				conn.commit();
				return;
			}

			throw new LanrenorException(NO_TYPE_ERROR);
		} catch (SQLException e) {
			throw new LanrenorException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new LanrenorException(e.getMessage(), e);
		} catch (TransformerException e) {
			throw new LanrenorException(e.getMessage(), e);
		} finally {
			// The row count is logged and stored even when an exception escapes the try; it stays
			// 0 unless a branch finished executing. The nested finally blocks make sure that ps
			// and conn still get closed if an earlier close throws.
			try {
				actionData.addToLog(
					DatabaseAction.ELEMENT_DATA_NUM_ROWS_PROCESSED,
					Integer.toString(numRowsEffected));
				
				actionData.setElementData(ELEMENT_DATA_NUM_ROWS_PROCESSED, 
					Integer.toString(numRowsEffected));
				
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

	private Connection getConnection(DataSource dataSource, String userName, String password) throws SQLException {
		BasicDataSource ds = (BasicDataSource) dataSource;
		return DriverManager.getConnection(ds.getUrl(), userName, password);
	}

	/**
	 * This returns the total row count, not the count of rows read: after reading the first row,
	 * last() moves to the end so getRow gives, for example, 3 for a three-row result.
	 */
	private int handleTypeSingle(ResultSet rs, ActionElementData aed) throws SQLException, ElementException {
		boolean isResultSetEmpty = true;
		if (rs.next()) {
			isResultSetEmpty = false;
		}
		handleTypeSingle(rs, aed, isResultSetEmpty);
		rs.last();
		return isResultSetEmpty ? 0 : rs.getRow();
	}

	/**
	 * Only the first row's columns become element data, keyed by column name; an empty result sets
	 * nothing.
	 */
	private void handleTypeSingle(ResultSet rs, ActionElementData aed, boolean isResultSetEmpty) throws SQLException, ElementException {
		ResultSetMetaData rsmd = rs.getMetaData();
		
		
		for (int i = 1; i <= rsmd.getColumnCount(); ++i){
			if (!isResultSetEmpty){
				aed.setElementData(rsmd.getColumnName(i),rs.getString(i));
			}
		}
	}

	private static void close(ResultSet rs) throws LanrenorException {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				throw new LanrenorException(e.getMessage(), e);
			}
		}
	}

	private static void close(Statement stmt) throws LanrenorException {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				throw new LanrenorException(e.getMessage(), e);
			}
		}
	}

	private static void close(Connection conn) throws LanrenorException {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				throw new LanrenorException(e.getMessage(), e);
			}
		}
	}
	
	private Document getXMLForSingleRecord(ResultSet rs) throws ParserConfigurationException, SQLException {	
		
		Element resultsRootElement = constructXMLResultsDoc();
		Document root = resultsRootElement.getOwnerDocument();
		if(rs.next())
		{
			resultsRootElement.appendChild(constructXMLRow(root, rs));
		}
		
		return root;
	}
	
	private static void resultSetToXml(ResultSet resultSet, 
			ActionElementData actionData, int maxNumRowsXML) 
	throws ParserConfigurationException, SQLException, TransformerException, ElementException {
		
		Element resultsRootElement = constructXMLResultsDoc();
		Document root = resultsRootElement.getOwnerDocument();
		
		int rowNum = 0;
		// The next() call runs before the limit check, so with a limit of 50 the cursor is
		// advanced a 51st time, but no 51st row is added.
		while (resultSet.next() && rowNum < maxNumRowsXML) {
			// Add a row element for each record
			resultsRootElement.appendChild(constructXMLRow(root, resultSet));
			rowNum++;
		} 
		actionData.setElementData(ELEMENT_DATA_RESULT_SET_XML, toXmlString(root));
		
	} 
	
	private static Element constructXMLResultsDoc() throws ParserConfigurationException {
		// Creating the XML document      
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();    
        DocumentBuilder builder = factory.newDocumentBuilder();    
        Document doc = builder.newDocument();    
        Element results = doc.createElement(RESULT_SET_XML_RESULTS_TAG);    
        doc.appendChild(results);
        
        return results;
	}
	
	/**
	 * Each column becomes a child element named after the column, so the column name must be a
	 * valid XML element name or createElement throws.
	 */
	private static Node constructXMLRow(Document doc, ResultSet resultSet) throws SQLException{
		Element row = doc.createElement(RESULT_SET_XML_ROW_TAG);
        ResultSetMetaData rsmd = resultSet.getMetaData();
		int colCount = rsmd.getColumnCount();

		for (int colIndex = 1; colIndex <= colCount; colIndex++) {
			String columnName = rsmd.getColumnName(colIndex);
			Object value = resultSet.getObject(colIndex);
			row.appendChild(constructRow(doc, columnName, value));
		}
		return row;
	}
	
	private static Element constructRow(Document doc, String columnName, Object value) {
		// SQL NULL is written as an empty element so that toString never sees null.
		if(value == null) value = "";
		Element rowDataNode = doc.createElement(columnName);
		rowDataNode.appendChild(doc.createTextNode(value.toString()));
        return rowDataNode;
	}
	
	private static String toXmlString(Document doc) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		StringWriter writer = new StringWriter();
		// An identity transformer serializes the DOM unchanged; its default output includes an XML
		// declaration.
		transformer.transform(new DOMSource(doc), new StreamResult(writer));			
		return writer.getBuffer().toString();
	}
}
