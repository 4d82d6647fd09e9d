/*
 * A counter action element that keeps a running integer count per element across visits in a
 * session. Each visit reads the initial value, step and type settings, falling back to the same
 * defaults that getSettings declares. It then reads the element's previously stored count, or uses
 * the initial value on the first visit. It validates the strings, applies the step and stores the
 * new count as element data for the next visit. The type is checked first, then initial, step and
 * count; the first check that fails throws LanrenorException.
 */
package com.lanrenor.server.action.counter;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.ElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.Setting;
import com.lanrenor.server.xml.ActionElementConfig;

/**
 * This is an Lanrenor action element that updates a counter whenever it is visited.
 */
public class CounterAction extends ActionElementBase implements LanrenorElement {

    private static final String INITIAL = "initial";
    private static final String TYPE = "type";
    private static final String STEP = "step";

    /**
     * Element data key under which the count persists between visits; doAction both reads and
     * writes it.
     */
    private static final String CURRENT_COUNT = "count";

    private static final String INCREMENT = "increment";
    private static final String DECREMENT = "decrement";

    private static final String INITIAL_DEFAULT = "0";
    private static final String STEP_DEFAULT = "1";
    private static final String TYPE_DEFAULT = "increment";

    private static final String COUNTER_ERROR = "Counter action only deals with integers.";
    private static final String COUNTER_TYPE_ERROR = "Counter action type must be increment or decrement.";

    /**
     * Characters accepted by validateInteger.
     */
    private static final String INTEGER_STRING = "-1234567890";

    public String getElementName() {
        return "Counter";
    }

    public String getDescription() {
        return "This action element updates a counter whenever it is visited.";
    }

    public String getDisplayFolderName() {
        return "Math";
    }

    public Setting[] getSettings() throws ElementException {

        Setting[] settingArray = new Setting[3];

        settingArray[0] = new Setting(
            INITIAL,
            "Initial Count",
            "This setting specifies what integer value this counter should start at.",
            true,
            true,
            true,
			Setting.INT);
        settingArray[0].setDefaultValue(INITIAL_DEFAULT);

        settingArray[1] = new Setting(
            TYPE,
            "Type",
            "This setting is either increment or decrement",
            true,
            true,
            true,
            new String[] { INCREMENT, DECREMENT });
        settingArray[1].setDefaultValue(TYPE_DEFAULT);

        settingArray[2] = new Setting(
            STEP,
            "Step Size",
            "This setting specifies by how much this counter should be incremented or decremented.",
            true,
            true,
            true,
            Setting.INT);

        settingArray[2].setDefaultValue(STEP_DEFAULT);

        return settingArray;
    }

    public ElementData[] getElementData() throws ElementException {
        // Declares the count value that doAction writes.
        return new ElementData[] { new ElementData(CURRENT_COUNT, "The current count of this action")};
    }

    /**
     * 
     * This method will be called each time this action element is visited.  This method is used to perform the logic of the action element, which
     * consists of updating a counter whenever it is visited.
     * 
     * @param id a String representing the element ID of this action element.  It is used to read this element's current count.
     * @param actionData the ActionElementData class for this action element that developers can use to perform the logic of this action element.
     * @throws LanrenorException if the type is invalid or a value is not an integer
     * 
     * @see ActionElementData
     * 
     */
    public void doAction(String id, ActionElementData actionData) throws LanrenorException {

        ActionElementConfig config = actionData.getActionElementConfig();
        String initialStr = config.getSettingValue(INITIAL, actionData);
        String stepStr = config.getSettingValue(STEP, actionData);
        String type = config.getSettingValue(TYPE, actionData);
        // Reads the count this same element stored on an earlier visit, looked up by its element
        // ID.
        String currentCountStr = actionData.getElementData(id, CURRENT_COUNT);

        int step = 0;
        int currentCount = 0;

        if (initialStr == null)
            initialStr = INITIAL_DEFAULT;

        // On the first visit nothing is stored yet, so counting starts from the initial value and
        // the first step is applied to it.
        if (currentCountStr == null)
            currentCountStr = initialStr;

        if (stepStr == null)
            stepStr = STEP_DEFAULT;

        if (type == null)
            type = TYPE_DEFAULT;

        // Any type other than the two allowed values fails here, before any number is checked.
        if (type.equals(INCREMENT) || type.equals(DECREMENT)) {

            if (validateInteger(initialStr)) {
                Integer.parseInt(initialStr);
                if (validateInteger(stepStr)) {
                    step = Integer.parseInt(stepStr);
                    if (validateInteger(currentCountStr)) {
                        currentCount = Integer.parseInt(currentCountStr);

                        // Example with initial 0, step 1, increment: the first visit reads no
                        // count and uses "0", then stores 1; the second visit reads "1" and stores
                        // 2. With decrement, step 2 and a stored 5, the stored value becomes 3.
                        // The int arithmetic wraps around on overflow.
                        if (type.equals(DECREMENT)) {
                            currentCount -= step;
                        } else {
                            currentCount += step;
                        }

                        actionData.setElementData(CURRENT_COUNT, Integer.toString(currentCount));
                        // The logged COUNT is currentCountStr, the value before this visit's step
                        // was applied.
                        actionData.addToLog(
                        "Counter Progress", " INITIAL: " + initialStr +
                            " STEP: " + stepStr +
                            " TYPE: " + type +
                            " COUNT: " + currentCountStr );
                    } else {
                        throw new LanrenorException(COUNTER_ERROR + " Count was set to: " + currentCountStr);
                    }
                } else
                    throw new LanrenorException(COUNTER_ERROR + " Step was set to: " + stepStr);
            } else
                throw new LanrenorException(COUNTER_ERROR + " Initial was set to: " + initialStr);
        } else
            throw new LanrenorException(COUNTER_TYPE_ERROR);

    }

    /**
     * Checks only that every character is a digit or a minus sign, not their order. A string such
     * as "1-2" passes here, and Integer.parseInt then throws NumberFormatException. A null
     * argument would throw NullPointerException, but doAction replaces null values with defaults
     * before calling this method.
     */
    private boolean validateInteger(String num) {
        char[] charArray = num.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            if (INTEGER_STRING.indexOf(charArray[i]) < 0)
                return false;
        }
        return true;
    }

}
