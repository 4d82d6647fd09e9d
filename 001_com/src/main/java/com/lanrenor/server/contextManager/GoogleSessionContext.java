/*
 * Runs one Dialogflow v2 conversation for a voice element: it builds session and context clients
 * from a service-account key, sends caller text to detect intent with query parameters read from
 * VoiceXML properties, and tracks matched intents in an insertion-ordered map used as a pseudo
 * context stack. init must run before any detect or context call, because it creates both clients
 * and the session name; clearContext closes them again. detectIntentTextWithParam is the entry
 * point. With no intent name it detects freely and records the match. With an intent name it first
 * creates short-lived contexts that point at one parameter, then reports the outcome as filled, no
 * match, changed or unknown. The queryParams builder is shared by all requests.
 */
package com.lanrenor.server.contextManager;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ControllerData;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.dialogflow.v2.Context;
import com.google.cloud.dialogflow.v2.ContextName;
import com.google.cloud.dialogflow.v2.ContextsClient;
import com.google.cloud.dialogflow.v2.ContextsSettings;
import com.google.cloud.dialogflow.v2.DetectIntentRequest;
import com.google.cloud.dialogflow.v2.DetectIntentResponse;
import com.google.cloud.dialogflow.v2.EntityType;
import com.google.cloud.dialogflow.v2.QueryInput;
import com.google.cloud.dialogflow.v2.QueryParameters;
import com.google.cloud.dialogflow.v2.QueryResult;
import com.google.cloud.dialogflow.v2.SentimentAnalysisRequestConfig;
import com.google.cloud.dialogflow.v2.SessionEntityType;
import com.google.cloud.dialogflow.v2.SessionName;
import com.google.cloud.dialogflow.v2.SessionsClient;
import com.google.cloud.dialogflow.v2.SessionsSettings;
import com.google.cloud.dialogflow.v2.TextInput;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;
import com.google.type.LatLng;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;

public class GoogleSessionContext extends SessionContextAbstract implements SessionContext {
	/**
	 * Lifespan count given to every context that createContext(String, String) creates, so each
	 * one expires after two detect-intent requests unless it is renewed or deleted.
	 */
	private static final int LIFE_SPAN = 2;
	/**
	 * Kept alongside setControllerData because the query-parameter setters use it to read VoiceXML
	 * properties and to log element data.
	 */
	private ControllerData cData;
	
	// below are custom properties of queryParams
	/** queryParams options in VoiceXML **/
	public final static String CUSTOM_PARAM_KEY_NAME = "name";
	public final static String CUSTOM_PARAM_KEY_ENTITY_OVERRIDE_MODE = "entityOverrideMode";
	public final static String CUSTOM_PARAM_KEY_ENTITIES = "entities";
	public final static String CUSTOM_PARAM_KEY_VALUE = "value";
	public final static String CUSTOM_PARAM_KEY_SYNONYMS = "synonyms";
	public final static String CUSTOM_PARAM_PAYLOAD = "Dialogflow.queryParams.payload";
	public final static String CUSTOM_PARAM_TIMEZONE = "Dialogflow.queryParams.timeZone";
	public final static String CUSTOM_PARAM_GEOLOCATION = "Dialogflow.queryParams.geoLocation";
	public final static String CUSTOM_PARAM_SESSIONENTITYTYPES = "Dialogflow.queryParams.sessionEntityTypes";
	public final static String CUSTOM_PARAM_SENTIMENT_ANALYSIS = "Dialogflow.queryParams.sentimentAnalysisRequestConfig";

	// query parameters sent with every detect intent request
	QueryParameters.Builder queryParams = QueryParameters.newBuilder();

	private String sessionId;// identifier string, can be generated externally
	private SessionsClient sessionsClient;
	private SessionName session;
	private ContextsClient contextsClient;
	private String transcribedText;

	/**
	 * Creates no remote clients; init must be called before any method that talks to Dialogflow.
	 */
	public GoogleSessionContext(String sessionId, String projectId,
			ControllerData cData) {
		this.sessionId = sessionId;
		this.setProjectId(projectId);
		this.setControllerData(cData);
		this.cData = cData;
	}

	public SessionName getSessionName() throws Exception {
		return this.session;
	}

	@Override
	public void init() throws Exception {
		// Each client reads the key file separately. The LinkedMap keeps insertion order, which
		// addIntent and pop rely on through lastKey.
		this.sessionsClient = createSession(this.getProjectId());
		this.contextsClient = createContextClient(this.getProjectId());
		this.session = SessionName.of(this.getProjectId(), sessionId);
		this.setIntentMap(new LinkedMap());
	}

	private SessionsClient createSession(String projectId) throws IOException {
		CredentialsProvider credentialsProvider = this.getCredentialProvider(projectId);
		SessionsSettings sessionSettings = SessionsSettings.newBuilder().setCredentialsProvider(credentialsProvider).build();
		return SessionsClient.create(sessionSettings);

	}

	private ContextsClient createContextClient(String projectId) throws IOException {

		ContextsSettings contextsSettings = ContextsSettings.newBuilder().setCredentialsProvider(this.getCredentialProvider(projectId)).build();
		return ContextsClient.create(contextsSettings);
	}

	private String getBaseKeyPath() {
		// If CVP_HOME is unset, getenv returns null and this constructor throws a
		// NullPointerException. With CVP_HOME set to D:\home and project p1, the key path becomes
		// D:\home\conf\p1.json.
		StringBuilder basePath = new StringBuilder(System.getenv("CVP_HOME"));
		return basePath.append("\\conf\\").toString();
	}

	private CredentialsProvider getCredentialProvider(String projectId) throws IOException {
		// Reads the service-account key named after the project id. An IOException is thrown when
		// that file is absent or unreadable. The file is closed once the key is read.
		try (FileInputStream keyStream = new FileInputStream(this.getBaseKeyPath() + projectId + ".json")) {
			CredentialsProvider credentialsProvider = FixedCredentialsProvider.create(ServiceAccountCredentials.fromStream(keyStream));
			return credentialsProvider;
		}
	}

	/**
	 * Only builds the resource name and makes no remote call, unlike the two-argument overload,
	 * which creates the context on the service.
	 */
	public ContextName createContext(String contextId) {
		ContextName contextName = ContextName.newBuilder()
				.setProject(this.getProjectId()).setSession(sessionId)
				.setContext(contextId).build();
		return contextName;
	}

	@Override
	public QueryIntentResponse detectIntentTextWithParam(String text,
			String intentName, String paramName, String language)
			throws Exception {
		Intent intent = null;
		QueryIntentResponse queryIntentResponse = null;
		// With an intent name, the stored intent is reused, or a new one holding only the name is
		// added to the map first; either way the text is treated as an answer for paramName.
		if (StringUtils.isNotBlank(intentName)) {
			if (this.getIntentMap().containsKey(intentName)) {
				//update intent
				intent = this.getIntentMap().get(intentName);
				return this.extractParameters(intent, text, paramName, language);
			} else {
				//adding to the list
				intent = Intent.builder().intentName(intentName).build();
				this.getIntentMap().put(intentName, intent);
				return this.extractParameters(intent, text, paramName, language);
			}
		} else {
			// Free detection adds an output context with no parameters; getQueryIntentResponse
			// deletes it again when a named intent matches.
			this.createContext("output", null);
			QueryResult result = this.detectIntentText(text, language);
			queryIntentResponse = this.getQueryIntentResponse(result);
		}
		return queryIntentResponse;
	}
	

	private QueryIntentResponse getQueryIntentResponse(QueryResult queryResult)
			throws Exception {
		QueryIntentResponse queryIntentResponse = QueryIntentResponse.builder().build();
		// A null result (blank text) or a result with no intent yields an empty response with no
		// status code and leaves the map unchanged.
		if (null != queryResult && null != queryResult.getIntent()) {
				Intent intent = Intent.builder()
						.intentName(queryResult.getIntent().getDisplayName())
						.intentText(queryResult.getQueryText()).build();
				String intentDisplayName;
				// Action-only match: a blank display name with a non-blank action makes the action
				// serve as name and id. Parameters are not processed and the output context is
				// kept.
				if (StringUtils.isBlank(queryResult.getIntent()
						.getDisplayName())
						&& StringUtils
								.isNotBlank(queryResult.getAction())) {
					intentDisplayName = queryResult.getAction();
					intent.setIntentName(queryResult.getAction());
					intent.setIntentId(queryResult.getAction());
					intent.setActionOnly(true);
				} else {
					// The id is the last path segment of the intent resource name, e.g.
					// projects/p/agent/intents/abc123 gives abc123.
					String[] list = queryResult.getIntent().getName()
							.split("/");
					intent.setIntentId(list[list.length - 1]);
					intentDisplayName = queryResult.getIntent()
							.getDisplayName();
					intent.setAction(queryResult.getAction());

					this.processParameters(intent,
							queryResult, null);
					this.deleteContext("output");
				}
				// An intent that returns any parameter fields is marked incomplete, so pop can
				// return it later; one with zero parameters counts as completed.
				if (null != queryResult.getParameters()
						&& null != queryResult.getParameters()
								.getFieldsMap()
						&& queryResult.getParameters().getFieldsMap().size() > 0)
					intent.setCompleted(false);
				else
					intent.setCompleted(true);
				intent.setQueryResult(JsonFormat.printer().print(queryResult));
				intent.setAction(queryResult.getAction());
				intent.setFulfillmentText(queryResult.getFulfillmentText());
				intent.setConfidence(queryResult.getIntentDetectionConfidence());
				intent.setLanguageCode(queryResult.getLanguageCode());
				intent.setSentimentScore(getSentimentScore(queryResult));
				// If an incomplete intent of the same name is already stored, addIntent keeps that
				// one and drops this object, yet the response still reports the name as matched.
				this.addIntent(intentDisplayName, intent);
				queryIntentResponse.setIntent(intentDisplayName);
				queryIntentResponse.setStatusCode(StatusCode.INTENT_MATCH);
				// clear the transcribedText
				this.transcribedText = null;
			}
		return queryIntentResponse;
	}

	/**
	 * adds in our pseudo context
	 * 
	 * @param intent
	 */
	public void addIntent(String intentName, Intent intent) {
		// A new name is appended at the end of the map. A completed entry with the same name is
		// removed and re-added, which moves it to the end (the top). An incomplete entry is kept,
		// and the new intent is ignored.
		if (!this.getIntentMap().containsKey(intentName)) {
			this.getIntentMap().put(intentName, intent);
		} else {
            Intent mapIntent = this.getIntentMap().get(intentName);
			if(mapIntent.isCompleted()) {
				mapIntent.clearParameters();
				this.getIntentMap().remove(intentName);
				this.getIntentMap().put(intentName, intent);
			}
		}
	}

	public Intent pop() {
		// Walks from the most recent entry, discarding completed intents until an incomplete one
		// is found. That one is returned and left in the map. Example: entries [A incomplete, B
		// completed] remove B and return A. Returns null when the map is empty or every entry is
		// completed.
		while (!this.getIntentMap().isEmpty()) {
            Intent topIntent = this.getIntentMap().get(this.getIntentMap().lastKey());
			if (!topIntent.isCompleted()) {
				return this.getIntentMap().get(this.getIntentMap().lastKey());
			} else {
				this.getIntentMap().remove(this
						.getIntentMap().lastKey());
			}
		}
		return null;
	}

	public QueryResult detectIntentText(String text, String language)
			throws Exception {
		// Blank text skips the service call; callers treat the null as no result, so
		// getQueryIntentResponse returns an empty response and extractParameters returns
		// UNKNOWN_INTENT.
		if (StringUtils.isBlank(text)) {
			return null;
		}
		QueryResult queryResult = null;

		TextInput.Builder textInput = TextInput.newBuilder().setText(text)
				.setLanguageCode(language);
		// Build the query with the TextInput
		QueryInput queryInput = QueryInput.newBuilder().setText(textInput)
				.build();
		// set queryParams
		setGeoLocation();
		setTimeZone();
		// Cleared first because the builder is shared; otherwise each request would append the
		// same session entity types again.
		queryParams.clearSessionEntityTypes();
		setSessionEntityTypes();
		setPayload();
		setSentimentAnalysisRequestConfig();
		QueryParameters queryParameters = queryParams.build();

		// Performs the detect intent request 
		DetectIntentRequest detectIntentRequest = DetectIntentRequest.newBuilder()
				.setSession(session.toString())
				.setQueryInput(queryInput)
				.setQueryParams(queryParameters)
				.build();
		
		DetectIntentResponse response = sessionsClient.detectIntent(detectIntentRequest);

		queryResult = response.getQueryResult();
		return queryResult;
	}

	public void deleteContext(String contextId) throws Exception {
		this.getSessionName();
		// Deletes the context with this id in the current session, using the name built by
		// createContext(String).
		ContextName contextName = this.createContext(contextId);
		contextsClient.deleteContext(contextName);
	}

	public Context createParamContext(String param, String intentName)
			throws Exception {
		// Context name is the intent name, the text _dialog_params_ and the parameter, e.g. intent
		// Book with param date gives Book_dialog_params_date.
		return this.createContext(intentName + "_dialog_params_" + param, param);
	}

	public Context createIntentIdContext(String intentId, String param)
			throws Exception {
		// Context name is the intent id followed by _id_dialog_context, e.g.
		// abc123_id_dialog_context.
		return this.createContext(intentId + "_id_dialog_context", param);
	}

	public Context createContext(String contextId, String paramName)
			throws Exception {
		SessionName session = this.getSessionName();
		ContextName contextName = this.createContext(contextId);
		Struct.Builder struct = Struct.newBuilder();
		// When paramName is not blank, the parameter and its .original twin are seeded with empty
		// strings; otherwise the context carries no parameters.
		Value stringValue = Value.newBuilder().setStringValue("").build();
		if (StringUtils.isNotBlank(paramName)) {
			struct.putFields(paramName, stringValue);
			struct.putFields(paramName + ".original", stringValue);
		}
		Context context = Context.newBuilder().setName(contextName.toString())
				.setLifespanCount(LIFE_SPAN).setParameters(struct).build();
		// create the context now
		Context response = contextsClient.createContext(session, context);
		return response;
	}

	@Override
	public void clearContext() {
		// Clears the parameters of each stored intent, drops the map and closes both clients; init
		// must run again before this object is reused.
		if (null != this.getIntentMap()) {
			for (Map.Entry<String, Intent> entry : this.getIntentMap().entrySet()) {
				Intent intent = entry.getValue();
				if (null != intent) {
					intent.clearParameters();
				}
			}
			this.getIntentMap().clear();
			this.setIntentMap(null);
		}
		if (null != sessionsClient) {
			this.sessionsClient.close();
			this.sessionsClient = null;
		}
		if (null != contextsClient) {
			this.contextsClient.close();
			this.contextsClient = null;
		}
	}

	/**
	 * This is what we want to do
	 * 
	 * Step1 The changedUtterance part->tell if we're trying to change an
	 * Intent->
	 * 
	 * --If we have no intent(pseudo context) we must add the intent
	 * 
	 * Step2 Extraction part -> the necessary data (basically building the
	 * QueryIntentResponse) such as statusCode and fulfillmentText is set and
	 * returned
	 * 
	 */
	public QueryIntentResponse extractParameters(Intent intent, String text, String paramName, String language) throws Exception {
		// Four contexts, each with lifespan two, are created before detection so that agent
		// intents expecting these contexts as input can match the answer for paramName.
		QueryIntentResponse queryIntentResponse = QueryIntentResponse.builder().build();
		this.createIntentIdContext(intent.getIntentId(), paramName);
		this.createContext(intent.getIntentName()+ "_dialog_context", paramName);
		this.createContext("output", paramName);
		this.createParamContext(paramName, intent.getIntentName());
		QueryResult result = this.detectIntentText(text, language);
		
		// A null result (blank text) or a result with no intent gives UNKNOWN_INTENT and leaves
		// the intent map untouched.
		if(null != result && result.hasIntent()) {
		intent.setFulfillmentText(result.getFulfillmentText());
		//If intent still remains the same then process parameters
		//Else intent has changed therefore we must update parameters too.
		if (intent.getIntentName().equals(result.getIntent().getDisplayName())) {
				
			intent.setQueryResult(JsonFormat.printer().print(result));
				
			Parameter parameter = this.processParameters(intent, result,
						paramName);
			queryIntentResponse.setIntent(intent.getIntentName());
			
			// A parameter counts as filled only when both its object and its value are non-blank;
			// otherwise NO_MATCH is reported. The changed-intent marker is cleared in both cases.
			if (null !=  parameter && StringUtils.isNotBlank(parameter.getParamObject())
					&& StringUtils.isNotBlank(parameter.getParamValue())) {
				queryIntentResponse.setStatusCode(StatusCode.VARIABLE_FILLED);
				queryIntentResponse
						.setOriginalValue(parameter.getParamValue());
				queryIntentResponse.setValue(parameter
						.getParamObject());
				this.setChangedIntent(null);
			} else {
				queryIntentResponse.setStatusCode(StatusCode.NO_MATCH);
				this.setChangedIntent(null);
			}
			updateElementData(intent);
		} else {
			/*
			 * Intent changed I got a query result Build my intent update
			 * intentMap
			 */
			queryIntentResponse.setStatusCode(StatusCode.INTENT_CHANGED);
				
			if (null != result.getIntent()
						&& StringUtils.isNotBlank(result.getIntent()
								.getDisplayName())) {
				queryIntentResponse.setIntent(result.getIntent()
						.getDisplayName());
				this.setChangedIntent(result.getIntent().getDisplayName());
				Intent newIntent = null;
					
				Intent changedIntent = this.getIntent(result.getIntent().getDisplayName());
				String[] list = result.getIntent().getName().split("/");
				
				newIntent = Intent.builder()
						.intentName(
								result.getIntent().getDisplayName())
						.intentText(result.getQueryText())
						.intentId(list[list.length - 1])
						.action(result.getAction())
						.fulfillmentText(result.getFulfillmentText())
						.confidence(result.getIntentDetectionConfidence())
						.languageCode(result.getLanguageCode())
						.sentimentScore(getSentimentScore(result))
						.build();
				// When the newly matched intent is already stored and incomplete, updateParameters
				// is called with the fresh and stored parameter sets, the fresh object's
				// parameters are cleared, and the fresh object is not stored. Otherwise the fresh
				// intent goes through addIntent.
				if (null != changedIntent && false == changedIntent.isCompleted()) {
					this.processParameters(newIntent, result, null);
					newIntent.updateParameters(newIntent.getParameters(), changedIntent.getParameters());
					newIntent.clearParameters();
				} else {
					newIntent.setQueryResult(JsonFormat.printer().print(result));
					this.addIntent(result.getIntent().getDisplayName(), newIntent);
				}
			}
			// The text that caused the change is kept so it can be read back;
			// getQueryIntentResponse clears it on the next intent match.
			if (StringUtils.isNotBlank(text))
				this.setTranscribedText(text);
		}
		} else {
			queryIntentResponse.setStatusCode(StatusCode.UNKNOWN_INTENT);
		}
		return queryIntentResponse;
	}
/**
 * set geoLocation of queryParams if any
 * geoLocation "geoLocation": "<latitude , longitude>"
 * @throws LanrenorException
 */
	public void setGeoLocation() throws LanrenorException {
		String geoLocation = cData.getVoiceElementConfig().getVxmlPropertyValue(CUSTOM_PARAM_GEOLOCATION);
		if (StringUtils.isBlank(geoLocation)) {
			return;
		}
		// Split on commas: "12.5,-3.25" sets both coordinates, "12.5" sets only latitude, and
		// three or more parts drop longitude. A non-numeric part makes parseDouble throw
		// NumberFormatException.
		String[] values = geoLocation.split(",");
		String latitude = values[0];
		String longitude = values.length == 2 ? values[1] : null;
		LatLng.Builder latlng = LatLng.newBuilder();
		 
		if (StringUtils.isNotBlank(latitude)) {
			Double lat = Double.parseDouble(latitude);
			latlng.setLatitude(lat);
		}
		if(StringUtils.isNotBlank(longitude)) {
			Double lng = Double.parseDouble(longitude);
			latlng.setLongitude(lng);
		}
		
		// Logged before the builder is updated, so the entry also appears when a coordinate was
		// left unset (shown as null).
		cData.setElementData("geoLocation query parameter set to ", "latitude: " + latitude + ", longitude: "  +longitude, 0, true);
		queryParams.setGeoLocation(latlng.build());
	}
	/**
	 * set timeZone of queryParams if any
	 * @throws LanrenorException
	 */

	public void setTimeZone () throws LanrenorException {
		String timeZone = cData.getVoiceElementConfig().getVxmlPropertyValue(CUSTOM_PARAM_TIMEZONE);
		if (StringUtils.isNotBlank(timeZone)) {
			cData.setElementData("timeZone set to ", timeZone, 0, true);
			// Passed through as given; the string is not validated here.
			queryParams.setTimeZone(timeZone);
		}
	}
	
	/**
	 * set sessionEntityTypes of queryParams if any
	 * @throws JsonSyntaxException
	 */
	public void setSessionEntityTypes() throws LanrenorException{
		try {
			String sessionEntityTypeString = cData.getVoiceElementConfig().getVxmlPropertyValue(CUSTOM_PARAM_SESSIONENTITYTYPES);
			if(StringUtils.isBlank(sessionEntityTypeString)) return;
			
			// The property must be a JSON array of objects with name, entityOverrideMode and
			// entities, e.g.
			// [{"name":"fruit","entityOverrideMode":"ENTITY_OVERRIDE_MODE_OVERRIDE","entities":[{"value":"apple","synonyms":["apple","red
			// apple"]}]}]. A missing key yields a NullPointerException, and an unknown mode makes
			// valueOf throw IllegalArgumentException; only syntax errors are logged before being
			// rethrown.
			JsonArray sessionEntities = new JsonParser().parse(sessionEntityTypeString).getAsJsonArray();
			for (JsonElement sessionElement : sessionEntities) {
		 		JsonObject sessionEntity =  sessionElement.getAsJsonObject();
		 		// build sessionEntityTypes
				String name = sessionEntity.get(CUSTOM_PARAM_KEY_NAME).getAsString();
		 		String entityOverrideMode = sessionEntity.get(CUSTOM_PARAM_KEY_ENTITY_OVERRIDE_MODE).getAsString();
		 		JsonArray entitiesJsonArray = sessionEntity.getAsJsonArray(CUSTOM_PARAM_KEY_ENTITIES);
		 		Collection<EntityType.Entity> entities = buildSessionEntities(entitiesJsonArray);
		 		// The resource name is built from project, session and type name, e.g.
		 		// projects/p/agent/sessions/s/entityTypes/fruit.
		 		SessionEntityType sessionEntityType = SessionEntityType.newBuilder()
		 				.setEntityOverrideMode(SessionEntityType.EntityOverrideMode.valueOf(entityOverrideMode))
		 				.setName("projects/" + this.getProjectId() + "/agent/sessions/" + this.sessionId + "/entityTypes/" + name)
		 				.addAllEntities(entities)
		 				.build();
			 	queryParams.addSessionEntityTypes(sessionEntityType);
		 	}
		} catch (JsonSyntaxException e) {
			cData.setElementData("Parse exception in sessionEntityTypes", e.getMessage(), 0, true);
			throw e;
		}
	}
	
	/**
	 * helper of set sessionEntityTypes, extract entities from string
	 * @param sessionEntities
	 * @return a collection of entities for a SessionEntityType
	 */
	private static Collection<EntityType.Entity> buildSessionEntities(JsonArray sessionEntities) {
		ArrayList<EntityType.Entity> entities = new ArrayList<>();
		for (JsonElement entityElement : sessionEntities) {
			// fresh builder per entity so synonyms do not carry over
			EntityType.Entity.Builder entityBuilder = EntityType.Entity.newBuilder();
			JsonObject entity = entityElement.getAsJsonObject();
			// Each entity object needs value and a synonyms array; without synonyms getAsJsonArray
			// returns null and the loop throws a NullPointerException.
			String value = entity.get(CUSTOM_PARAM_KEY_VALUE).getAsString();
			JsonArray synonyms = entity.getAsJsonArray(CUSTOM_PARAM_KEY_SYNONYMS);
		 	for (JsonElement synonymElement : synonyms) {
		 		entityBuilder.addSynonyms(synonymElement.getAsString());
	 		}
	 		entities.add(entityBuilder
		 					.setValue(value)
		 					.build());
		}
		return entities;
	}
	
	/**
	 * set payload of queryParams, send payload with the request
	 * @throws LanrenorException
	 */
	public void setPayload() throws LanrenorException {
		String payloadString = cData.getVoiceElementConfig().getVxmlPropertyValue(CUSTOM_PARAM_PAYLOAD);
		if(StringUtils.isBlank(payloadString)) return;
		
		cData.setElementData("custom payload set. ", payloadString, 0, true);
		// The raw string is not parsed: a property of {"a":1} reaches the webhook as one string
		// under the key payload.
		queryParams.setPayload(Struct.newBuilder().putFields("payload", Value.newBuilder().setStringValue(payloadString).build()));
	}
	
	/**
	 * set sentimentAnalysisRequestConfig of queryParams, instructing the service whether to perform sentiment 
	 * analysis on queryText.
	 */
	public void setSentimentAnalysisRequestConfig () {
		// Set on every request. toBoolean is true for true, on or yes in any case and false for
		// null or any other text, so analysis stays off unless the property enables it.
		boolean setSentiment = BooleanUtils.toBoolean(cData.getVoiceElementConfig().getVxmlPropertyValue(CUSTOM_PARAM_SENTIMENT_ANALYSIS));
		queryParams.setSentimentAnalysisRequestConfig(SentimentAnalysisRequestConfig.newBuilder().setAnalyzeQueryTextSentiment(setSentiment).build());
	}
	
	public String getTranscribedText() {
		return transcribedText;
	}
	
	public void setTranscribedText(String transcribedText) {
		this.transcribedText = transcribedText;
	}
}
