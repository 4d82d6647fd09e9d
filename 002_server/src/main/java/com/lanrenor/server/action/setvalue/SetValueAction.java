/*
 * Evaluates a JavaScript expression for each configured setting of an action element and stores
 * each result as a session local variable named after that setting. doAction borrows one engine
 * from the shared engine pool and runs processLocalVariable for every setting name in order. It
 * returns the engine in a finally block, so the engine goes back to the pool even when a script
 * fails. For each variable, substitution values are bound into the engine, the script is
 * evaluated, and a null result falls back to reading the engine variable of the same name.
 * validateScript uses the same pool but only compiles the script.
 */
package com.lanrenor.server.action.setvalue;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.xml.ActionElementConfig;
import com.lanrenor.server.xml.SettingSubstitutionResult;

import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * This action is responsible for storing the variables and evaluating the
 * JavaScript which the user configured in the settings of the Lanrenor Editor.
 */
public class SetValueAction extends ActionElementBase
    implements
        LanrenorElement
{
    private static final String JAVA_SCRIPT_EXECUTION_ERROR = "Java Script Execution error";
    private static final String JAVA_SCRIPT_COMPILE_ERROR = "Java Script compile error";
    private static final String JAVA_SCRIPT_ENGINE_CREATE_ERROR = "Unable to get a Java Script engine";
    /**
     * Name of the single setting advertised to the editor; at run time, though, doAction treats
     * every setting name found in the config as a variable name.
     */
    private static final String VARIABLE = "localVariable1";
    private static final String SET_VALUE_ELEMENT_NAME = "Set Value";
    private static final String SET_VALUE_DESCRIPTION = "This is an Cisco action element that can be used to define and assign variables.";
    private static final String DISPLAY_FOLDER = "Math";
    private static final String JAVA_SCRIPT_ENGINE = "JavaScript";
    /**
     * Each local variable is set to this value before its script runs, so a script that fails or
     * yields null leaves this value rather than the variable's earlier one.
     */
    private static final String RESET_VALUE = "";

    public String getElementName()
    {
        return SET_VALUE_ELEMENT_NAME;
    }

    public String getDisplayFolderName()
    {
        return DISPLAY_FOLDER;
    }

    public String getDescription()
    {
        return SET_VALUE_DESCRIPTION;
    }

    public Setting[] getSettings()
        throws ElementException
    {
        // Only return 1 setting for now!
        Setting[] settingArray = new Setting[1];
        settingArray[0] = new Setting(
                                      VARIABLE,
                                      VARIABLE,
                                      "The setting to add a local variable and JavaScript.",
                                      true, false, true, Setting.TEXT);

        return settingArray;
    }

    public ElementData[] getElementData()
        throws ElementException
    {
        // No element data is exposed by this element.
        return new ElementData[0];
    }

    /**
     * Evaluates the JavaScript configured for each local variable setting of
     * the action and stores the results as local variables.
     */
    @Override
    public void doAction(String actionName, ActionElementData actionData)
        throws LanrenorException, ScriptException
    {
        ActionElementConfig config = actionData.getActionElementConfig();
        // Acquired before the try so that, when the pool yields no engine and getScriptEngine
        // throws, the finally block does not try to release an engine that was never obtained.
        ScriptEngine jsEngine = getScriptEngine();
        try
        {
            String[] variableNames = config.getSettingNames();
            for (String variableName : variableNames)
            {
                processLocalVariable(actionData, config, variableName, jsEngine);
            }
        }
        finally
        {
            // Runs even when a script throws, so a failing variable cannot keep the pooled engine
            // checked out; variables after the failing one are not processed.
            LanrenorServerConfiguration.getJsEnginePool().releaseEngine(jsEngine);
        }
        // Reached only when every variable was evaluated without an exception.
        actionData.addToLog("Result", "Success");

    }

    private void processLocalVariable(ActionElementData actionData,
                                      ActionElementConfig config,
                                      String variableName,
                                      ScriptEngine jsEngine)
        throws LanrenorException
    {

        // Resolves the setting's script text together with the values to substitute into it for
        // this session.
        SettingSubstitutionResult substituteResult = config.getJavaScriptSetting(variableName,
                                                                                 actionData);
        // Reset the value of the local variable
        actionData.setLocalVariableData(variableName, RESET_VALUE);
        // If this throws, the variable keeps the reset value and the exception propagates up to
        // doAction.
        Object result = executeJavaScript(variableName, actionData, substituteResult, jsEngine);
        // A null result, even after the fallback in evaluateScript, writes and logs nothing more
        // for this variable, leaving it at the reset value.
        if (result != null)
        {
            actionData.setLocalVariableData(variableName, result);
            actionData.addToLog(variableName, "Success");
        }
    }

    private Object executeJavaScript(String localVar,
                                     ActionElementData actionData,
                                     SettingSubstitutionResult substituteResult,
                                     ScriptEngine jsEngine)
        throws LanrenorException
    {
        Map<String, Object> substitutions = substituteResult.getSubstituteValues();
        // Bindings are written before eval so the script can refer to each substitution by its key
        // as a plain variable.
        insertSubstitutionsIntoEngine(jsEngine, substitutions);
        String javaScript = substituteResult.getSettingValue();
        try
        {
            return evaluateScript(javaScript, jsEngine, localVar);
        }
        catch (ScriptException scException)
        {
            // The engine's message is logged under the variable's name before wrapping, so the
            // session log shows which variable's script failed.
            actionData.addToLog(localVar, scException.getMessage());
            throw new LanrenorException(JAVA_SCRIPT_EXECUTION_ERROR, scException);
        }
    }

    private void insertSubstitutionsIntoEngine(ScriptEngine jsEngine,
                                               Map<String, Object> substitutions)
    {
        // Each entry becomes an engine-level binding; a key already bound on this engine is
        // overwritten by the new value.
        for (Map.Entry<String, Object> entry : substitutions.entrySet())
        {
            String subName = entry.getKey();
            Object value = entry.getValue();
            jsEngine.put(subName, value);
        }

    }

    private Object evaluateScript(String javaScript, ScriptEngine engine, String localVar)
        throws ScriptException
    {
        Object result = engine.eval(javaScript);
        
        // In case the script yields no result, take the value
        // of the local scope variable
        if (null == result)
        {
        	// For example, with a setting named total and a script that assigns total but yields
        	// null, the value of total in the engine is returned; if the script never set it, this
        	// also yields null.
        	result = engine.get(localVar);
        }
        
        return result;
    }

    private CompiledScript compileScript(String javaScript, ScriptEngine jsEngine)
        throws ScriptException
    {
        Compilable compEngine = (Compilable) jsEngine;
        return compEngine.compile(javaScript);
    }

    /**
     * This method is used to validate the script while in the Editor. We use
     * the compile portion of the scripting engine. If this fails, an exception
     * will be thrown.
     */
    public boolean validateScript(String script)
        throws LanrenorException, ScriptException
    {
        ScriptEngine jsEngine = getScriptEngine();
        try
        {
            // Compilation checks the script without executing it; a syntax error surfaces as
            // ScriptException and is wrapped below, so false is returned only if compile itself
            // returns null.
            return compileScript(script, jsEngine) != null;
        }
        catch (ScriptException ex)
        {
            throw new LanrenorException(JAVA_SCRIPT_COMPILE_ERROR, ex);
        }
        finally
        {
            LanrenorServerConfiguration.getJsEnginePool().releaseEngine(jsEngine);
        }
    }

    private ScriptEngine getScriptEngine()
        throws LanrenorException, ScriptException
    {
        // The pool may return null, which is turned into a LanrenorException so callers never
        // receive a null engine.
        ScriptEngine scriptEngine = LanrenorServerConfiguration.getJsEnginePool().getJavaScriptEngine();
        if (scriptEngine != null)
        {
            return scriptEngine;
        }
        else
        {
            throw new LanrenorException(JAVA_SCRIPT_ENGINE_CREATE_ERROR);
        }
    }
}
