/*
 * Checks that a trial record which cannot be read counts as a used-up trial. After one run has
 * ended, its record is overwritten with four bytes, and the next launch then offers only Buy and
 * Exit.
 */
package com.cyreria;

import static com.cyreria.Phone.commands;
import static com.cyreria.Phone.labels;
import static com.cyreria.Phone.select;
import static com.cyreria.Phone.shown;
import static com.cyreria.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class BrokenRecordTest implements Texts {

    @Test
    public void aTrialRecordThatCannotBeReadCountsAsUsedUp() throws Exception {
        Phone.start();
        select(BUTTON_EXIT_LABEL);
        String[] names = RecordStore.listRecordStores();
        assertEquals(1, names.length); // the trial's own; the game never ran
        // Opened with false, so the store must already exist; a new empty store is never created
        // here.
        RecordStore store = RecordStore.openRecordStore(names[0], false);
        store.setRecord(1, new byte[] { 0, 0, 0, 4 }, 0, 4); // cut short
        store.closeRecordStore();

        Phone.launchAgain();
        assertEquals(shown(DEMO_IS_FINISHED_WELCOME_TEXT) + "\n", text());
        assertEquals(labels(BUTTON_BUY_LABEL, BUTTON_EXIT_LABEL), commands());
    }
}
