package com.lanrenor.server.action.math;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.xml.ActionElementConfig;

import org.nfunk.jep.JEP;

/**
 * This action element is used to evaluate mathematical expressions. The expression string is read from the
 * expression setting, the name of the data variable that stores the result from the name setting.
 * The type setting decides whether the result is stored in a session or an element data variable.
 */
public class MathAction extends ActionElementBase implements LanrenorElement {

	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String EXPRESSION = "expression";
	
	private static final String ELEMENT = "Element";
	private static final String SESSION = "Session";
	
	protected static final String MATH_ERROR_HEADER = "Math Element Error: The expression entered, '";
	protected static final String MATH_WARNING_HEADER = "Math Element Warning: The expression entered, '";
	protected static final String UNDEFINED_TYPE_RESULT_ERROR_MESSAGE_PART1 = "', returned '";
	protected static final String UNDEFINED_TYPE_RESULT_ERROR_MESSAGE_PART2 = "', not a mathematical error, but may be an invalid value for further processing.";
	protected static final String GENERIC_ERROR_MESSAGE = "', encountered an error - '";
	protected static final String GENERIC_ERROR_MESSAGE_END = "'. Refer to the Element Specification document for supported operators and functions.";	
	protected static final String INVALID_EXPRESSION_ERROR = "', is an invalid expression - '";
	protected static final String EMPTY_EXPRESSION_ERROR = "', parsed to an empty string. The expression cannot be an empty string or contain only whitespace.";
	protected static final String MISSING_PARAMETERS_OR_ARGUMENTS_ERROR = "', is missing parameter(s) or argument(s) - '";
	protected static final String ERROR_MESSAGE_END_QUOTE = "'.";

	protected static final String EMPTY_NAME_ERROR_MESSAGE = "Math element error: name cannot be null or an empty string or contain only whitespace.";
	protected static final String EMPTY_EXPRESSION_ERROR_MESSAGE = "Math element error: expression cannot be null or an empty string or contain only whitespace";	
	
	public String getElementName() {
		return "Math";
	}

	public String getDisplayFolderName() {
		return "Math";
	}
	
	public String getDescription() {
		return "This is an Lanrenor action element that can be used to evaluate basic mathematical expressions.";
	}

	public Setting[] getSettings() throws ElementException {
		final Setting[] settingArray = new Setting[3];
		settingArray[0] = new Setting(TYPE, "Type",
				"The type of data that will store the result of the mathematical expression. Possible values are: " + ELEMENT + " | " + SESSION + ". Default = " + ELEMENT + ".", 
				true, true, false, new String[]{ELEMENT, SESSION});
		settingArray[0].setDefaultValue(ELEMENT);
		settingArray[1] = new Setting(NAME, "Name", "The name to assign to the data that will store the result of the mathematical expression.",
				true, true, true, Setting.STRING);
		settingArray[2] = new Setting(EXPRESSION, "Expression",
				"The mathematical expression to parse and evaluate. For supported operators and functions refer to the Element Specifications document.", 
				true, true, true, Setting.TEXT);
		return settingArray;
	}

	public ElementData[] getElementData() throws ElementException {
		return null;
	}

	public void doAction(String actionName, ActionElementData actionData) throws LanrenorException {
		ActionElementConfig config = actionData.getActionElementConfig();
		
		String type = config.getSettingValue(TYPE, actionData);
		String name = config.getSettingValue(NAME, actionData);
		String expression = config.getSettingValue(EXPRESSION, actionData);
		
		// The values are trimmed before they are checked, so a value made only of spaces counts as
		// empty.
		name = name.trim();
		expression = expression.trim();
		
		if ("".compareTo(name) == 0 || name == null) {
			throw new LanrenorException(EMPTY_NAME_ERROR_MESSAGE);
		}
		
		if ("".compareTo(expression) == 0 || expression == null) {
			throw new LanrenorException(EMPTY_EXPRESSION_ERROR_MESSAGE);
		}
		
		/** 
		 * Parse the mathematical expression.
		 */
		JEPParserResultHolder resultHolder = parseExpression(expression);
		// The parser starts from NaN, so an expression that cannot be evaluated still stores a
		// value, and errors are only reported afterwards.
		double result = resultHolder.getResult();
		String errorInfo = resultHolder.getErrorInfo();
		
		// The value is stored before any error handling, so the data variable is always written,
		// even when it holds NaN. A type other than Element or Session stores nothing.
		if (type.equals(ELEMENT)) {
			actionData.setElementData(name, Double.toString(result));
		} else if (type.equals(SESSION)) {
			actionData.setSessionData(name, Double.toString(result));
		}
	
		// A parser error goes to the element log as "Error" and does not throw, so the call flow
		// goes on.
		if (errorInfo != null) {
			handleError(actionData, errorInfo, errorInfo, expression);			
		}
		
		
		// NaN or infinity without a parser error, for example 1/0, is logged as a warning only,
		// because the value may still be wrong for the steps that follow.
		if (errorInfo == null) {
			/*
			 * NaN (Not a Number) Special Value. If a mathematical error
			 * occurs the error is reported in the JEP error information
			 * field and NaN is returned as the result value of the
			 * expression.
			 * 
			 * Without such an error the following cases are reported as a warning:
			 * 
			 * 1. Undefined operations produce NaN. 
			 * 		(Division by zero, Infinity/Infinity etc.)
			 * 		You must explicitly check for Nan in your code, it is NOT always possible to catch NaN 
			 * 		errors by just checking for division by zero.
			 * 2. Finite operations that exceed the maximum ~ 1.8E308 double. 
			 * 		(Division by a value close to zero, but not quite zero)
			 */
			if (Double.isNaN(result) || result == Double.POSITIVE_INFINITY || result == Double.NEGATIVE_INFINITY) {
				handleError(actionData, UNDEFINED_TYPE_RESULT_ERROR_MESSAGE_PART1 + result + UNDEFINED_TYPE_RESULT_ERROR_MESSAGE_PART2, 
							errorInfo, expression);			
			}
		}	
		
		
		
		// The result is always logged, including NaN or Infinity.
		actionData.addToLog("Result", Double.toString(result));
	}
	
	/**
	 * A helper method to parse expression using the JEP library.
	 * @param expression - the expression to parse and evaluate.
	 * @return a JEPParserResultHolder object containing the result of the
	 * expression parsing and an error information field if parse and evaluation
	 * generated any errors 
	 */
	private JEPParserResultHolder parseExpression(String expression) {
		
		double result = Double.NaN;
		String errorInfo = null;
		
		/*
		 * Create the parser
		 */
		JEP myParser = new JEP();
		
		/* 
		 * We need to add some standard functions, constants and for the JEP library 
		 * to complain about the missing parameters and arguments.
		 */
		myParser.initFunTab(); 
		myParser.addStandardFunctions();
		// Traverse is turned off so the parse tree is not printed on each evaluation.
		myParser.setTraverse(false);
		myParser.initSymTab();
		myParser.addStandardConstants();
		
		/*
		 * And we support complex numbers too
		 */
		myParser.addComplex();		
		
		myParser.parseExpression(expression);		
		result = myParser.getValue();
		errorInfo = myParser.getErrorInfo();	
		
		return new JEPParserResultHolder(result, errorInfo);
	}
	
	/**
	 * Helper method to handle parse and evaluation errors generated by the JEP library.
	 * For more information refer to the Element Specifications document.
	 * @param aed ActionElementData object
	 * @param message text to output to the log facility.
	 * @param errorInfo information/error message generated by the parser
	 * @param expression - the mathematical expression to process.
	 * @throws ElementException
	 */
	private void handleError(ActionElementData aed, String message, String errorInfo, String expression) throws ElementException {
		StringBuffer msgSB;
		
		if (errorInfo != null) {
			msgSB = new StringBuffer(MATH_ERROR_HEADER);
		} else {
			msgSB = new StringBuffer(MATH_WARNING_HEADER);
		}
		
		msgSB.append(expression);
		
		if (errorInfo != null) {
			errorInfo = errorInfo.trim(); // just to make sure...
			/*
			 * The following four cases are handled:
			 * 
			 * 1. No expression entered.  
			 * 2. Unrecognized symbol.
			 * 		Possible causes are unsupported function or an invalid expression in general.
			 * 3. Syntax Error.
			 * 		Unmatched parentheses.
			 * 4. Encountered.
			 * 		Not enough parameters or arguments for the called functions.
			 */
			if (errorInfo.startsWith("No expression entered")) {
				msgSB.append(EMPTY_EXPRESSION_ERROR);
			} else if (errorInfo.startsWith("Unrecognized symbol") || errorInfo.startsWith("Syntax Error")) {
				msgSB.append(INVALID_EXPRESSION_ERROR);
				msgSB.append(errorInfo);
				msgSB.append(GENERIC_ERROR_MESSAGE_END);
			} else if ((errorInfo.startsWith("Encountered") && errorInfo.indexOf("Was expecting one of:") != -1) || 
					   (errorInfo.startsWith("Function") && errorInfo.indexOf("requires") != -1) ||
					   (errorInfo.indexOf("must have") != -1 && errorInfo.indexOf("Error during evaluation") != -1) ||
					   (errorInfo.startsWith("No arguments for"))) {
				msgSB.append(MISSING_PARAMETERS_OR_ARGUMENTS_ERROR);
				msgSB.append(errorInfo);
				msgSB.append(ERROR_MESSAGE_END_QUOTE);
			} else {
				/*
				 * Any errors not specifically addressed above are encompassed by this case.
				 */
				msgSB.append(GENERIC_ERROR_MESSAGE);				
				msgSB.append(errorInfo);
				msgSB.append(ERROR_MESSAGE_END_QUOTE);				
			}

			aed.addToLog("Error", msgSB.toString());
				
		} else {
			msgSB.append(message);
			aed.logWarning(msgSB.toString());
		}
	}
	
	/**
	 * Helper object that stores information related to the mathematical
	 * expression being processed by this element. 
	 */
	private static class JEPParserResultHolder {
			
		final double _result;
		final String _errorInfo;
		
		JEPParserResultHolder(double result, String errorInfo) {
			_result = result;
			_errorInfo = errorInfo;
		}	
		
		double getResult() { return _result; }
		String getErrorInfo() { return _errorInfo; }
	}
}
