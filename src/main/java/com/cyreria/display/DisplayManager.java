package com.cyreria.display;

import com.cyreria.Constants;
import com.cyreria.SPLGameMIDlet;
import com.cyreria.SkinnerMIDlet;
import com.cyreria.StringUtils;
import com.cyreria.billing.Billing;
import com.cyreria.messaging.Messaging;

import javax.microedition.lcdui.Command;

/**
 * Shows each of the wrapper's screens on a SkinnerForm of its own and runs their commands. A
 * command's index is the Texts index of its label, so a label found by StringUtils.indexOf leads
 * back to it.
 */
public class DisplayManager implements Constants {

    public Command[] commands;

    private SkinnerForm form;

    /** The welcome or finished screen, which Back returns to. */
    private int mainState;

    public DisplayManager() {
        StringUtils strings = SkinnerMIDlet.instance.stringUtils;
        commands = new Command[TEXTS_COUNT];
        for (int i = BUTTON_ADDRBOOK_LABEL; i <= BUTTON_YES_LABEL; i++) {
            int type = (i == BUTTON_EXIT_LABEL) ? Command.EXIT : (i == BUTTON_BACK_LABEL) ? Command.BACK : Command.SCREEN;
            commands[i] = new Command(strings.getString(i), type, 1);
        }
        form = new SkinnerForm(SkinnerMIDlet.instance.demoTitle);
    }

    /**
     * Labels must be unique in the texts, since the last match wins; -1 when none matches.
     */
    public int indexOfCommand(String label) {
        return SkinnerMIDlet.instance.stringUtils.indexOf(label);
    }

    public void showWelcome() {
        mainState = WELCOME_DEMO_TIME_TEXT;
        showScreen(WELCOME_DEMO_TIME_TEXT, getString(WELCOME_DEMO_TIME_TEXT), new int[] {
                BUTTON_START_LABEL, BUTTON_BUY_LABEL, BUTTON_SEND_TO_FRIEND_LABEL, BUTTON_MORE_GAMES_LABEL,
                BUTTON_EXIT_LABEL });
    }

    /**
     * text is DEMO_IS_FINISHED or DEMO_IS_FINISHED_WELCOME_TEXT; the screen has no command that
     * leads to the game.
     */
    public void showDemoIsFinished(int text) {
        mainState = text;
        showScreen(text, getString(text), new int[] { BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL });
    }

    public void performAction(int index) {
        switch (index) {
        case BUTTON_START_LABEL:
            SkinnerMIDlet.instance.startGame();
            break;
        case BUTTON_EXIT_LABEL:
            SkinnerMIDlet.instance.destroyApp(true);
            break;
        case BUTTON_BACK_LABEL:
            if (mainState == WELCOME_DEMO_TIME_TEXT) {
                showWelcome();
            } else {
                showDemoIsFinished(mainState);
            }
            break;
        case BUTTON_BUY_LABEL:
            showScreen(BUY_TEXT, getString(BUY_TEXT), new int[] { BUTTON_OK_LABEL, BUTTON_BACK_LABEL,
                    BUTTON_EXIT_LABEL });
            break;
        case BUTTON_OK_LABEL:
        case BUTTON_TRY_AGAIN_LABEL:
            // OK sends the number typed on the friend screen, or confirms the purchase.
            if (form.state == NUMBER) {
                sendToFriend();
            } else {
                buy();
            }
            break;
        case BUTTON_SEND_TO_FRIEND_LABEL:
            newForm(NUMBER);
            form.initRecommendToFriendState();
            addCommands(new int[] { BUTTON_OK_LABEL, BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL });
            form.show();
            break;
        case BUTTON_MORE_GAMES_LABEL:
            goToSite();
            break;
        }
    }

    /**
     * The purchase goes through the phone's billing; it leaves the trial as it is, paid or not.
     */
    private void buy() {
        if (Billing.pay(getProperty(PROP_PHONE_NUMBER), getProperty(PROP_SMS_TEXT))) {
            showScreen(MESSAGE_TO_SHORT_NUMBER_WAS_SEND_TEXT, getString(MESSAGE_TO_SHORT_NUMBER_WAS_SEND_TEXT),
                    new int[] { BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL });
        } else {
            showScreen(MANUAL_SEND_TO_SHORT_NUMBER_TEXT,
                    getString(ERROR_WHILE_SENDING_MESSAGE_TEXT) + "\n" + getString(MANUAL_SEND_TO_SHORT_NUMBER_TEXT),
                    new int[] { BUTTON_TRY_AGAIN_LABEL, BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL });
        }
    }

    /**
     * An empty number keeps the friend screen, with the text that asks for one below it.
     */
    private void sendToFriend() {
        String number = form.getRecommendToFriendNumber();
        if (number.length() == 0) {
            performAction(BUTTON_SEND_TO_FRIEND_LABEL);
            form.form.append(SkinnerMIDlet.instance.processText(getString(EMPTY_NUMBER_FIELD_TEXT)));
        } else if (Messaging.send(number, getProperty(PROP_FRIEND_TEXT))) {
            showScreen(MESSAGE_TO_FRIEND_WAS_SEND_TEXT, getString(MESSAGE_TO_FRIEND_WAS_SEND_TEXT),
                    new int[] { BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL });
        } else {
            showScreen(ERROR_WHILE_SENDING_MESSAGE_TEXT, getString(ERROR_WHILE_SENDING_MESSAGE_TEXT),
                    new int[] { BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL });
        }
    }

    /**
     * platformRequest gives true when the request failed or the phone must close the MIDlet before
     * serving it; both show CANNOT_GO_TO_PAGE, whose Exit lets the phone go on.
     */
    private void goToSite() {
        String url = getProperty(PROP_SITE_URL);
        if (url == null || url.length() == 0) {
            showScreen(WRONG_URL, getString(WRONG_URL), new int[] { BUTTON_BACK_LABEL, BUTTON_EXIT_LABEL });
        } else if (SPLGameMIDlet.platformRequest(url)) {
            showScreen(CANNOT_GO_TO_PAGE, getString(CANNOT_GO_TO_PAGE), new int[] { BUTTON_BACK_LABEL,
                    BUTTON_EXIT_LABEL });
        } else {
            showScreen(GO_TO_WAPSITE_TEXT, getString(GO_TO_WAPSITE_TEXT), new int[] { BUTTON_BACK_LABEL,
                    BUTTON_EXIT_LABEL });
        }
    }

    /**
     * state records the shown text's index; the screen's commands are buttons.
     */
    private void showScreen(int state, String text, int[] buttons) {
        newForm(state);
        form.setText(text);
        addCommands(buttons);
        form.show();
    }

    /**
     * Releases the shown screen's form for a new one: a form gives focus to its text field only when
     * it holds the field as it is set current.
     */
    private void newForm(int state) {
        form.cleanUpMemory();
        form = new SkinnerForm(SkinnerMIDlet.instance.demoTitle);
        form.state = state;
    }

    private void addCommands(int[] buttons) {
        for (int i = 0; i < buttons.length; i++) {
            form.addNewCommand(buttons[i], 0);
        }
    }

    private String getString(int index) {
        return SkinnerMIDlet.instance.stringUtils.getString(index);
    }

    /**
     * The descriptor property whose name is the text at index.
     */
    private String getProperty(int index) {
        return SkinnerMIDlet.instance.getAppProperty(getString(index));
    }
}
