/*
 * Wraps an LCDUI Form whose soft-key commands come from the display manager's shared command
 * table, and remembers which table indexes it added so it can remove them again. When a command is
 * pressed, commandAction looks up its label in the display manager and asks it to perform the
 * matching action. show() attaches this object as listener and makes the form current.
 * cleanUpMemory clears items and commands and leaves form null, so no other method may be called
 * afterwards.
 */
package com.cyreria.display;

import com.cyreria.Constants;
import com.cyreria.SkinnerMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SkinnerForm implements Constants, CommandListener {

	Form form;
    
    public int state;

    private int textFieldIndex;
    /**
     * Indexes into displayManager.commands for every command added by addNewCommand, in order, or
     * null when none are held; removeCommands uses them to take the commands back off the form.
     */
    private int[] commands;
    
    public SkinnerForm(String title) {
        form = new Form(title);
    }
    
    public void removeCommands() {
        // Skips when no commands were added.
        if(commands != null && commands.length != 0) {
            for (int i = 0; i < commands.length; i++) {
                form.removeCommand(SkinnerMIDlet.instance.displayManager.commands[commands[i]]);
            }
            // Reset to null so that a later addNewCommand starts a fresh one-element array.
            commands = null;
        }
    }
    
    public void initRecommendToFriendState() {
        setText(SkinnerMIDlet.instance.stringUtils.getString(NUMBER));
        // setText first clears the form and appends one item, so the phone field always lands at
        // index 1; the returned index is kept for getRecommendToFriendNumber.
        TextField textField = new TextField( "", "", 20, TextField.PHONENUMBER );
        textFieldIndex = form.append(textField);
        form.append(SkinnerMIDlet.instance.processText(SkinnerMIDlet.instance.stringUtils.getString(SEND_TO_FRIEND_TEXT)));
    }
    
    /**
     * Expects initRecommendToFriendState to have run and the form not to have been cleared since,
     * because the stored index must still point at the TextField for the cast to hold.
     */
    public String getRecommendToFriendNumber() {
        return ((TextField) form.get(textFieldIndex)).getString();
    }
    
    public void setText(String text) {
        // The whole content is replaced by one processed string item.
        form.deleteAll();
        String processed = SkinnerMIDlet.instance.processText(text);
        form.append(processed);
    }
    
    public void addNewCommand(int index, int mask) {
        form.addCommand(SkinnerMIDlet.instance.displayManager.commands[index]);
        if(commands == null) {
            commands = new int[1];
            commands[0] = index;
        } else {
            // Grows by exactly one slot per call, copying the old indexes; a repeated index is
            // kept as a separate entry.
            int tempCommands[] = new int[commands.length + 1];
            System.arraycopy(commands, 0, tempCommands, 0, commands.length);
            tempCommands[commands.length] = index;
            commands = tempCommands;
        }
    }
    
    public void deleteAll() {
        form.deleteAll();
    }
    
    public void commandAction(Command command, Displayable screen) {
        // The pressed command is identified by its label text, not by object identity; the screen
        // argument is ignored.
        SkinnerMIDlet.instance.displayManager.performAction(SkinnerMIDlet.instance.displayManager.indexOfCommand(command.getLabel()));
    }
    
    /**
     * Makes this form the current screen and listens for its commands.
     */
    public void show() {
        form.setCommandListener(this);
        SkinnerMIDlet.display.setCurrent(form);
    }
    
    public void cleanUpMemory() {
        // Items and commands are removed while form is still set; nulling it first would make
        // those calls fail.
        deleteAll();
        removeCommands();
        form = null;
    }
}
