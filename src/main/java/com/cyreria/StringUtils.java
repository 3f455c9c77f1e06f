/*
 * Loads the text table and expands template expressions inside texts. The constructor fills a
 * TEXTS_COUNT-slot array from the texts.bin resource; processText then repeatedly takes the first
 * expression between the start and end delimiters, resolves it through getValue and getGameValue,
 * formats it and splices it back with replaceExpression. The delimiters, namespaces and property
 * names are themselves loaded strings, so every method except loading relies on the table being
 * filled.
 */
package com.cyreria;

import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtils implements Constants {
    private String[] strings = null;

    public StringUtils() {
        this.strings = new String[TEXTS_COUNT];
        loadStrings();
    }

    /**
     * The resource is read as UTF-8 characters: a zero character closes the current string into
     * the next slot and '^' stands for a line break, so A ^ B 0 stores "A\nB". Text after the last
     * zero is never stored; any exception, including one from more strings than slots, stops
     * loading and leaves unfilled slots null.
     */
    public void loadStrings() {
        InputStream iStream = getClass().getResourceAsStream("/texts.bin");
        InputStreamReader isReader = null;

        int stringIndex = 0;
        try {
            isReader = new InputStreamReader(iStream, "UTF-8");
            int readed = 0;
            String readedText = "";
            while (readed != -1) {
                readed = isReader.read();
                if (readed == 0) {
                    // read completely - move to next string.
                    this.strings[stringIndex] = readedText;
                    stringIndex++;
                    readedText = "";
                } else {
                    if (readed == '^') {
                        // End of line.
                        readedText += '\n';
                    } else {
                        // read the chars:
                        readedText += (char)readed;
                    }
                }
            }
        } catch (Exception e) { /* Do nothing... */
        } finally {
            try {
                isReader.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the last match, so with duplicate texts the highest index is returned; -1 when nothing
     * matches.
     */
    public int indexOf(String search) {
        int index = -1;
        for (int i = 0; i < strings.length; i++) {
            if (search.equals(this.strings[i])) index = i;
        }
        return index;
    }

    public String getString (int index) {
        return this.strings[index];
    }

    public void removeAllStrings () {
        for (int i = 0; i < this.strings.length; i++)
            this.strings[i] = null;
        this.strings = null;
    }

    /**
     * Only a property equal to the FORMAT_TIME text is reformatted: the value is taken as seconds
     * and split into minutes and remainder, e.g. 135 gives 2 and 15 joined with the unit words in
     * the literal; a non-numeric or null value counts as 0.
     */
    public String format(String text, String propertyName) {
        if (propertyName.equals(getString(FORMAT_TIME))) {
            int seconds = 0;
            try {
                seconds = Integer.parseInt(text);
            } catch (NumberFormatException nfe) {
            }

            int minutes = seconds / 60;
            int sec = seconds % 60;

            text = minutes + " \u043c\u0438\u043d. " + sec + " \u0441\u0435\u043a.";
        }

        return text;
    }

    /**
     * Each pass rescans from the start of the message, so expressions are replaced left to right
     * until none remain. Delimiters are taken as one character each, since both getNextExpression
     * and the variable split skip them with +1.
     */
    public String processText (String message) {
        String subString = "";
        String property = "";
        while ((subString = getNextExpression(message)) != null) {
            int startOfVariable = subString.indexOf(getString(START_OF_VARIABLE), 0);
            // An optional property prefix sits before the variable delimiters: prefix START name
            // END. Without them the property is empty.
            property = "";
            int endOfVariable = subString.indexOf(getString(END_OF_VARIABLE), startOfVariable);

            if ((startOfVariable >= 0) && (endOfVariable >= startOfVariable)) {
                property = subString.substring(0, startOfVariable);
                subString = subString.substring(startOfVariable + 1, endOfVariable);
            }

            subString = format(getValue(subString), property);

            message = replaceExpression(message, subString);
        }
        return message;
    }

    /**
     * Yields the text strictly between the first start delimiter and the first end delimiter after
     * it, or null when either is missing.
     */
    public String getNextExpression(String message) {
        String subString = null;

        int startOfExpression = message.indexOf(getString(START_OF_EXPRESSION), 0);
        int endOfExpression = message.indexOf(getString(END_OF_EXPRESSION), startOfExpression + 1);

        if ((startOfExpression >= 0) && (endOfExpression > startOfExpression))
            subString = message.substring(startOfExpression + 1, endOfExpression);

        return subString;
    }

    /**
     * Repeats getNextExpression's search, so it replaces exactly the expression that call
     * returned, delimiters included.
     */
    public String replaceExpression(String message, String replacement) {
        int startOfExpression = message.indexOf(getString(START_OF_EXPRESSION), 0);
        int endOfExpression = message.indexOf(getString(END_OF_EXPRESSION), startOfExpression + 1);

        if ((startOfExpression >= 0) && (endOfExpression > startOfExpression)) {
            String s1 = message.substring(0, startOfExpression);
            String s2 = message.substring(endOfExpression + 1);
            message = s1 + replacement + s2;
        }

        return message;
    }

    private String getValue(String expression) {
        // Only expressions of the form namespace<separator>property are supported.
        // An unknown namespace yields the property itself; without a separator null is returned.

        String value = null;

        int namespaceIndex = expression.indexOf(getString(NAMESPACE_SEPARATOR), 0);

        if (namespaceIndex >= 0) {
            String namespace = expression.substring(0, namespaceIndex);
            String property = expression.substring(namespaceIndex + 1, expression.length());

            if (namespace.equals(getString(NAMESPACE_DESCRIPTOR_NAME))) {
                value = SkinnerMIDlet.instance.getAppProperty(property);
            } else if (namespace.equals(getString(NAMESPACE_GAME_NAME))) {
                value = getGameValue(property);
            } else {
                value = property;
            }
        }
        return value;
    }

    /**
     * Unknown properties come back unchanged; the time allowance is reported in whole seconds,
     * e.g. a timeAvailable of 90500 gives "90".
     */
    private String getGameValue(String property) {
        if (property.equals(getString(PROP_AVAILABLE_TIME))) {
            property = "" + ((int)(SkinnerMIDlet.timeAvailable / 1000));
        } else if (property.equals(getString(PROP_AVAILABLE_START_COUNT))) {
            property = "" + SkinnerMIDlet.availableStartCount;
        } else if (property.equals(getString(PROP_IS_DEMO_FINISHED))) {
            property = "" + SkinnerMIDlet.isDemoFinished();
        } else if (property.equals(getString(PROP_GAME_NAME))) {
            property = "Worms2007";
        }
        return property;
    }
}
