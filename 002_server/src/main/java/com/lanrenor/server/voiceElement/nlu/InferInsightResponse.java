/*
 * Carries one parsed NLU result as a mutable bean with getters and setters, created through the
 * nested InferInsightResponseBuilder. The builder stores each value set on it, and build() passes
 * all fourteen to the package-private constructor in one call, so anything never set arrives as
 * null, false or 0. InferInsightParseUtil fills it either with just errorCode and errorMessage, or
 * with the NLU fields and errorCode 0.
 */
package com.lanrenor.server.voiceElement.nlu;

public class InferInsightResponse {

    /**
     * The responsePayload string from virtualAgentResult, held as text rather than parsed JSON.
     */
    private String json;
    private String intent;
    /**
     * Confidence as text, e.g. "0.87"; a caller that needs a number must parse it.
     */
    private String confidence;
    private String fulfillmentText;
    private String action;
    private String languageCode;
    private String queryText;
    private boolean isComplete;
    /**
     * JSON text of the agentTransfer value, so a string value keeps its surrounding quotes.
     */
    private String agenthandoff;
    private String endOfSession;
    private String inputMode;
    /**
     * JSON text of the intent's parameters object, e.g. {"city":"Paris"}, or null.
     */
    private String parameters;
    /**
     * Zero means no error; the parser sets errorMessage only when this is non-zero.
     */
    private int errorCode;
    private String errorMessage;

    /**
     * Covers the fields from json through isComplete; the builder's toString prints all fourteen.
     */
    @Override
    public String toString() {
        return "InferInsightResponse{json='" + this.json + '\'' + ", intent='" + this.intent + '\'' + ", confidence='" + this.confidence + '\'' + ", fulfillmentText='" + this.fulfillmentText + '\'' + ", action='" + this.action + '\'' + ", languageCode='" + this.languageCode + '\'' + ", queryText='" + this.queryText + '\'' + ", isComplete=" + this.isComplete + '}';
    }

    /**
     * Package-private, so code outside this package gets instances through builder(); the argument
     * order must match build() exactly, because most parameters are Strings and a swap would still
     * compile.
     */
    InferInsightResponse(String json, String intent, String confidence, String fulfillmentText, String action, String languageCode, String queryText, boolean isComplete, String agenthandoff, String endOfSession, String inputMode, String parameters, int errorCode, String errorMessage) {
        this.json = json;
        this.intent = intent;
        this.confidence = confidence;
        this.fulfillmentText = fulfillmentText;
        this.action = action;
        this.languageCode = languageCode;
        this.queryText = queryText;
        this.isComplete = isComplete;
        this.agenthandoff=agenthandoff;
        this.endOfSession=endOfSession;
        this.inputMode=inputMode;
        this.parameters=parameters;
        this.errorCode=errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Each call returns a new builder, so builders are not shared between responses.
     */
    public static InferInsightResponseBuilder builder() {
        return new InferInsightResponseBuilder();
    }

    public String getJson() {
        return this.json;
    }

    public String getIntent() {
        return this.intent;
    }

    public String getConfidence() {
        return this.confidence;
    }

    public String getFulfillmentText() {
        return this.fulfillmentText;
    }

    public String getAction() {
        return this.action;
    }

    public String getLanguageCode() {
        return this.languageCode;
    }

    public String getQueryText() {
        return this.queryText;
    }

    /**
     * The isComplete getter and setComplete setter follow the JavaBeans boolean naming, so bean
     * introspection sees a property named complete.
     */
    public boolean isComplete() {
        return this.isComplete;
    }

    public String getAgenthandoff() {
		return agenthandoff;
	}

	public String getEndOfSession() {
		return endOfSession;
	}

	public String getInputMode() {
		return inputMode;
	}

	public String getParameters() {
		return parameters;
	}

	/**
	 * Zero unless the parser read a non-zero errorCode.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
        return errorMessage;
    }

	public void setJson(String json) {
        this.json = json;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }

    public void setFulfillmentText(String fulfillmentText) {
        this.fulfillmentText = fulfillmentText;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    public void setAgenthandoff(String agenthandoff) {
		this.agenthandoff = agenthandoff;
	}

	public void setEndOfSession(String endOfSession) {
		this.endOfSession = endOfSession;
	}

	public void setInputMode(String inputMode) {
		this.inputMode = inputMode;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

	/**
	 * Each setter overwrites its field and returns this for chaining, so calling one twice keeps
	 * the last value; build() copies the current values, so later setter calls do not change a
	 * response already built.
	 */
	public static class InferInsightResponseBuilder {
        private String json;
        private String intent;
        private String confidence;
        private String fulfillmentText;
        private String action;
        private String languageCode;
        private String queryText;
        private boolean isComplete;
        private String agenthandoff;
        private String endOfSession;
        private String inputMode;
        private String parameters;
        private int errorCode;
        private String errorMessage;

        /**
         * Package-private; outside code reaches it through InferInsightResponse.builder().
         */
        InferInsightResponseBuilder() {}

        public InferInsightResponseBuilder json(String json) {
            this.json = json;
            return this;
        }

        public InferInsightResponseBuilder intent(String intent) {
            this.intent = intent;
            return this;
        }

        public InferInsightResponseBuilder confidence(String confidence) {
            this.confidence = confidence;
            return this;
        }

        public InferInsightResponseBuilder fulfillmentText(String fulfillmentText) {
            this.fulfillmentText = fulfillmentText;
            return this;
        }

        public InferInsightResponseBuilder action(String action) {
            this.action = action;
            return this;
        }

        public InferInsightResponseBuilder languageCode(String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public InferInsightResponseBuilder queryText(String queryText) {
            this.queryText = queryText;
            return this;
        }

        /**
         * Named after the field; it sets the flag rather than querying it.
         */
        public InferInsightResponseBuilder isComplete(boolean isComplete) {
            this.isComplete = isComplete;
            return this;
        }
        
        public InferInsightResponseBuilder agenthandoff(String agenthandoff) {
            this.agenthandoff = agenthandoff;
            return this;
        }
        
        public InferInsightResponseBuilder endOfSession(String endOfSession) {
            this.endOfSession = endOfSession;
            return this;
        }
        
        public InferInsightResponseBuilder inputMode(String inputMode) {
            this.inputMode = inputMode;
            return this;
        }
        
        public InferInsightResponseBuilder parameters(String parameters) {
            this.parameters = parameters;
            return this;
        }
        
        /**
         * A non-zero code marks the result as an error under the parser's convention, where 0
         * means success.
         */
        public InferInsightResponseBuilder errorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }
        
        public InferInsightResponseBuilder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }
        

        /**
         * Creates a new response on each call, so one builder can yield several independent
         * instances.
         */
        public InferInsightResponse build() {
            return new InferInsightResponse(this.json, this.intent, this.confidence, this.fulfillmentText, this.action, this.languageCode, this.queryText, this.isComplete, this.agenthandoff, this.endOfSession,this.inputMode,this.parameters, this.errorCode, this.errorMessage);
        }

        /**
         * Prints all fourteen builder fields in constructor order.
         */
        public String toString() {
            return "InferInsightResponse.InferInsightResponseBuilder(json=" + this.json + ", intent=" + this.intent + ", confidence=" + this.confidence + ", fulfillmentText=" + this.fulfillmentText + ", action=" + this.action + ", languageCode=" + this.languageCode + ", queryText=" + this.queryText + ", isComplete=" + this.isComplete + ", agenthandoff=" + this.agenthandoff+ ", endOfSession=" + this.endOfSession  + ", inputMode=" + this.inputMode + ", parameters=" + this.parameters + ", errorCode=" + this.errorCode + ", errorMessage=" + this.errorMessage + ")";
        }
    }
}
