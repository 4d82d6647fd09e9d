/*
 * Defines a configurable action element that sends an HTTP request and publishes what comes back
 * as element data. getSettings describes fifteen settings for the designer, with dependencies
 * between them. Credentials appear only when authentication is true, proxy host and port only when
 * the proxy is enabled, the body only for non-GET methods, and the path expression only for GET.
 * At run time doAction builds a RestClientUtil from the action data and executes it. It then
 * stores the body and status code and, if a path expression is set, evaluates it as JSONPath or
 * XPath depending on the response content type.
 */
package com.lanrenor.server.action.rest.client;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.cvpUtil.JSONPathUtil;
import com.lanrenor.server.cvpUtil.XpathUtil;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.util.FieldLengthValidator;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.Dependency;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

public class RestClientAction extends ActionElementBase implements LanrenorElement
{
    static final String REST_ELEMENT_NAME = "Rest_Client";
    static final String REST_ELEMENT_DESCRIPTION = "This action element provides options to access REST API Servers using a generic REST client." +
            " It constructs REST requests, sends it to the configured URI endpoints and receives response from them.";
    static final String REST_ELEMENT_FOLDER = "Integration";
    
    //Setting names
    static final String END_POINT_URL = "EndpointURL";
    static final String END_POINT_URL_DISPLAY_NAME = "Endpoint URL";

    static final String HTTP_METHOD = "HTTPMethod";
    static final String HTTP_METHOD_DISPLAY_NAME = "HTTP Method";

    /**
     * The same string serves as both the setting key and its display name, so changing it alters
     * what the designer shows as well as the stored key.
     */
    static final String PARAMETERS = "Parameters";

    static final String IGNORE_CERTIFICATE_VALIDATION = "ignoreCertificateValidation";
    static final String IGNORE_CERTIFICATE_VALIDATION_DISPLAY_NAME = "Ignore Certificate Validation";

    static final String REQUIRE_HTTP_AUTHENTICATION = "requireHttpAuthentication";
    static final String REQUIRE_HTTP_AUTHENTICATION_DISPLAY_NAME = "Require HTTP authentication";

    static final String USER_NAME = "userName";
    static final String USER_NAME_DISPLAY_NAME = "User Name";

    static final String PASSWORD = "password";
    static final String PASSWORD_DISPLAY_NAME = "Password";
    
    static final String BODY = "body";
    static final String BODY_DISPLAY_NAME = "Body";

    static final String HEADERS = "headers";
    static final String HEADERS_DISPLAY_NAME = "Headers";
    
    static final String USE_PROXY = "useProxy";
    static final String USE_PROXY_DISPLAY_NAME = "Use Proxy";

    static final String PROXY_HOST = "proxyHost";
    static final String PROXY_HOST_DISPLAY_NAME = "Proxy Host";

    static final String PROXY_PORT = "proxyPort";
    static final String PROXY_PORT_DISPLAY_NAME = "Proxy Port";

    /**
     * One setting holds either an XPath or a JSONPath expression; which evaluator runs is decided
     * per response from its content type, not by this setting.
     */
    static final String XPATH_EXPRESSION = "xpathexpression";
    static final String PATH_EXPRESSION_DISPLAY_NAME = "XPath/JSONPath";

    static final String CONNECT_TIMEOUT = "connectTimeout";
    static final String CONNECT_TIMEOUT_DISPLAY_NAME = "Connect Timeout";

    static final String READ_TIMEOUT = "readTimeout";
    static final String READ_TIMEOUT_DISPLAY_NAME = "Read Timeout";

    // Field length validation
    static final int PASSWORD_MAX_LENGTH = 80;
    /**
     * These caps, 80 for the password and 255 for the proxy host, are passed to
     * FieldLengthValidator in getSettings.
     */
    static final int PROXY_HOST_MAX_LENGTH = 255;

    private static final String END_POINT_URL_TOOLTIP = "This setting gives REST end point URL with protocol, port and URI information.";
    private static final String HTTP_METHOD_TOOLTIP = "This setting specifies HTTP methods such as GET, POST, UPDATE, DELETE.";
    private static final String PARAMETERS_TOOLTIP = "This setting gives the name & value pair that will be used as HTTP request parameters.";
    private static final String IGNORE_CERTIFICATE_VALIDATION_TOOLTIP = "This setting specifies whether to ignore certificate validation or continue with certificate validation";
    private static final String REQUIRE_HTTP_AUTHENTICATION_TOOLTIP = "Set this to true if HTTP authentication is required.";
    private static final String USER_NAME_TOOLTIP = "HTTP Authentication user name";
    private static final String PASSWORD_TOOLTIP = "HTTP Authentication password";
    private static final String HEADERS_TOOLTIP = "HTTP Headers";
    private static final String BODY_TOOLTIP = "HTTP Body";
    private static final String USE_PROXY_TOOLTIP = "The setting to enable the use of a proxy.";
    private static final String PROXY_HOST_TOOLTIP = "The proxy host to be used.";
    private static final String PROXY_PORT_TOOLTIP = "The proxy port to be used.";
    private static final String PATH_EXPRESSION_TOOLTIP = "If the REST response body contains an xml or JSON data, element data will be populated for a single node based on the XPath or JSONPath expression specified here.";
    private static final String CONNECT_TIMEOUT_TOOLTIP = "The connect timeout interval, in milliseconds. If null or 0 then an interval of infinity is declared";
    private static final String READ_TIMEOUT_TOOLTIP = "The read timeout interval, in milliseconds. If null or 0 then an interval of infinity is declared";

    /**
     * These keys are both declared in getElementData and written in updateResponseData, so the two
     * must stay in step.
     */
    public static final String ELEMENT_DATA_RESPONSE_BODY = "response_body";
    public static final String ELEMENT_DATA_STATUS_CODE = "status_code";
    /**
     * Defaults are strings because setDefaultValue takes string values; 3000 means a three-second
     * connect wait and 5000 a five-second read wait.
     */
    private static final String DEFAULT_CONNECT_TIMEOUT_IN_MILLISECS = "3000";
    private static final String DEFAULT_READ_TIMEOUT_IN_MILLISECS = "5000";
    /**
     * Upper bound of the proxy port setting's integer range, which starts at 0.
     */
    private static final int MAX_PORT_VALUE = 65535;

    static final String APP_LEVEL_REST_CLIENT_CACHE = "APP_LEVEL_REST_CLIENT_CACHE";

    @Override
    public String getElementName() {
        return REST_ELEMENT_NAME;
    }

    @Override
    public String getDescription() {
       return REST_ELEMENT_DESCRIPTION;
    }

    @Override
    public String getDisplayFolderName() {
        return REST_ELEMENT_FOLDER;
    }

    @Override
    public Setting[] getSettings() throws ElementException {
        // The array length must equal the number of settings filled in below, indices 0 through
        // 14; adding a setting without growing it throws ArrayIndexOutOfBoundsException.
        final Setting[] settingArray = new Setting[15];

        settingArray[0] = new Setting(
                END_POINT_URL,
                END_POINT_URL_DISPLAY_NAME,
                END_POINT_URL_TOOLTIP,
                true, true, true, Setting.STRING);

        settingArray[1] = new Setting(
                HTTP_METHOD,
                HTTP_METHOD_DISPLAY_NAME,
                HTTP_METHOD_TOOLTIP,
                true, true, false, new String[] { "GET", "POST", "PUT", "DELETE"});
        // With GET as the default, a new element starts with the body hidden and the path
        // expression shown, because of the dependencies set further down.
        settingArray[1].setDefaultValue("GET");

        settingArray[2] = new Setting(
                PARAMETERS,
                PARAMETERS,
                PARAMETERS_TOOLTIP,
                false, true, true, Setting.NAME_VALUE_TABLE);

        settingArray[3] = new Setting(
                IGNORE_CERTIFICATE_VALIDATION,
                IGNORE_CERTIFICATE_VALIDATION_DISPLAY_NAME,
                IGNORE_CERTIFICATE_VALIDATION_TOOLTIP,
                true, true, false, Setting.BOOLEAN);
        settingArray[3].setDefaultValue("false");

        settingArray[4] = new Setting(
                REQUIRE_HTTP_AUTHENTICATION,
                REQUIRE_HTTP_AUTHENTICATION_DISPLAY_NAME,
                REQUIRE_HTTP_AUTHENTICATION_TOOLTIP,
                true, true, false, Setting.BOOLEAN);
        settingArray[4].setDefaultValue("false");

        settingArray[5] = new Setting(
                USER_NAME, USER_NAME_DISPLAY_NAME, USER_NAME_TOOLTIP,
                true, true, true, Setting.STRING);
        // This single Dependency instance is shared by the user name and password settings, so
        // both appear only when authentication is set to "true".
        Dependency dependancy = new Dependency(REQUIRE_HTTP_AUTHENTICATION, "true", Dependency.EQUAL);
        settingArray[5].setDependencies(new Dependency [] {dependancy});


        settingArray[6] = new Setting(
                PASSWORD, PASSWORD_DISPLAY_NAME, PASSWORD_TOOLTIP,
                true, true, true, Setting.STRING);
        settingArray[6].setDependencies(new Dependency [] {dependancy});
        // Password values longer than 80 characters are rejected by the custom validator.
        settingArray[6].setCustomValidator(new FieldLengthValidator(PASSWORD_MAX_LENGTH));
        
        settingArray[7] = new Setting(
                HEADERS, HEADERS_DISPLAY_NAME, HEADERS_TOOLTIP,
                false, true, true, Setting.NAME_VALUE_TABLE);

        settingArray[8] = new Setting(
                BODY, BODY_DISPLAY_NAME, BODY_TOOLTIP,
                false, true, true, Setting.TEXT);
        
		// The body is offered for every method except GET, so with the current choices it appears
		// for POST, PUT and DELETE.
		Dependency bodyDependancy = new Dependency(HTTP_METHOD, "GET", Dependency.NOT_EQUAL);
        settingArray[8].setDependencies(new Dependency[] {bodyDependancy});
        
        settingArray[9] = new Setting(
                USE_PROXY,
                USE_PROXY_DISPLAY_NAME,
                USE_PROXY_TOOLTIP,
                true, true, false, Setting.BOOLEAN);
        settingArray[9].setDefaultValue("false");

        settingArray[10] = new Setting(
                PROXY_HOST, PROXY_HOST_DISPLAY_NAME, PROXY_HOST_TOOLTIP,
                true, true, true, Setting.STRING);
        // Shared by proxy host and proxy port, so both appear together only when useProxy is
        // "true".
        Dependency proxyDependancy = new Dependency(USE_PROXY, "true", Dependency.EQUAL);
        settingArray[10].setDependencies(new Dependency [] {proxyDependancy});
        settingArray[10].setCustomValidator(new FieldLengthValidator(PROXY_HOST_MAX_LENGTH));

        // This constructor form takes an integer range, here 0 to 65535, instead of a type
        // constant.
        settingArray[11] = new Setting(
                PROXY_PORT, PROXY_PORT_DISPLAY_NAME,
                PROXY_PORT_TOOLTIP,
                true, true, true, 0, MAX_PORT_VALUE);
        settingArray[11].setDependencies(new Dependency [] {proxyDependancy});

        settingArray[12] = new Setting(XPATH_EXPRESSION, PATH_EXPRESSION_DISPLAY_NAME, PATH_EXPRESSION_TOOLTIP,
                false, true, true, Setting.STRING);
		// The literal "HTTPMethod" equals HTTP_METHOD's value; renaming that constant would
		// silently break this dependency unless the literal changes too.
		Dependency getMethodDependency = new Dependency ("HTTPMethod", "GET", Dependency.EQUAL);
		settingArray[12].setDependencies(new Dependency[] { getMethodDependency });

        // Both timeouts accept 0 up to Integer.MAX_VALUE; per the tooltip, 0 means wait
        // indefinitely.
        settingArray[13] = new Setting(
                CONNECT_TIMEOUT,
                CONNECT_TIMEOUT_DISPLAY_NAME,
                CONNECT_TIMEOUT_TOOLTIP,
                true, true, true, 0, Integer.MAX_VALUE);
        settingArray[13].setDefaultValue(DEFAULT_CONNECT_TIMEOUT_IN_MILLISECS);

        settingArray[14] = new Setting(
                READ_TIMEOUT,
                READ_TIMEOUT_DISPLAY_NAME,
                READ_TIMEOUT_TOOLTIP,
                true, true, true, 0, Integer.MAX_VALUE);
        settingArray[14].setDefaultValue(DEFAULT_READ_TIMEOUT_IN_MILLISECS);

        return settingArray;
    }

    @Override
    public ElementData[] getElementData() throws ElementException {
        // Only the two fixed outputs are declared here; keys produced by the path expression are
        // written at run time without being listed.
        return new ElementData[] {
                new ElementData(ELEMENT_DATA_RESPONSE_BODY, "This is actual response received from the REST endpoint."),
                new ElementData(ELEMENT_DATA_STATUS_CODE, "This is the status code received for the REST request."),
        };
    }

    @Override
    public void doAction(String name, ActionElementData actionData) throws Exception {
        // Steps run in order: build the client from the action data, execute it, then record
        // results; if executeAPI throws, the exception propagates and no element data is written.
        RestClientUtil clientUtil = getRestClientUtilInstance(actionData);
        RestResponse restResult = clientUtil.executeAPI();
        updateResponseData(actionData, restResult);
    }

    /**
     * Package-private and non-final, so a subclass in the same package can override it to supply a
     * different RestClientUtil.
     */
    RestClientUtil getRestClientUtilInstance(ActionElementData actionData) throws LanrenorException {
        return new RestClientUtil(actionData);
    }

    private void updateResponseData(ActionElementData actionData, RestResponse restResult) throws LanrenorException, ElementException {
        actionData.setElementData(ELEMENT_DATA_RESPONSE_BODY, restResult.getResponseBody());
		// The numeric status becomes text, for example 404 is stored as "404".
		actionData.setElementData(ELEMENT_DATA_STATUS_CODE, String.valueOf(restResult.getStatus()));
		// Runs after body and status are stored, so those two remain set even if path evaluation
		// throws.
		setXpathOrJSONPathResult(actionData, restResult);
    }
	
	private void setXpathOrJSONPathResult(ActionElementData actionData, RestResponse restResult) throws LanrenorException {
        // The expression is read through RestClientUtil's config lookup, the same helper the
        // client uses for its own settings.
        final String pathExpression = RestClientUtil.getFromConfig(actionData, XPATH_EXPRESSION);
        // isNotBlank treats null, empty and whitespace-only as absent, so in those cases no
        // evaluation happens and only body and status are set.
        if (StringUtils.isNotBlank(pathExpression)) {
            HashMap<Object, Object> elementsMap = null;
            final String input = restResult.getResponseBody();
            //Check the Content Type
            if(StringUtils.isNotBlank(restResult.getContentType()) &&
            		restResult.getContentType().contains("application/json")) {
             // Chosen only when the content type contains "application/json", so
             // "application/json; charset=UTF-8" matches, while a missing content type or any
             // other type falls to XPath.
             elementsMap = JSONPathUtil.evalSingleRow(input, pathExpression);
            }
            else {
         	   try {
                 // Any response that is not JSON, including plain text, is parsed as XML here; a
                 // parse failure raises SAXException, which is wrapped below.
                 elementsMap = XpathUtil.evalSingleRow(input, pathExpression);
                } catch (XPathExpressionException | SAXException e) {
                 // The XPath parse and expression errors are checked exceptions. They are wrapped
                 // so this method only declares LanrenorException.
                 throw new LanrenorException(e);
                }	
            }
            // Each entry becomes an element data item named by String.valueOf of its key, so keys
            // from the evaluator appear as element data names alongside response_body and
            // status_code.
            for (Map.Entry<Object,Object> entry : elementsMap.entrySet()) {
            	// Entries with a null key or null value are skipped, which keeps the literal text
            	// "null" from being stored as a name or value.
            	if((entry.getKey()!=null) && (entry.getValue()!=null)){
            		actionData.setElementData(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            	}	
            }
        }
    }
}
