/*
 * Copies the debug settings dialog's widget states into the static Solitaire.Debug fields when a
 * dialog button is clicked, then saves them. The constructor only stores references to the
 * checkboxes and text fields. Their current values are read at click time, not when the listener
 * is built. The three numeric entries go through Shared.stringToInt, which is handed the existing
 * value alongside the text. Every field is assigned before saveSettings runs, so one save persists
 * the whole set.
 */
package com.cyreno.solitaire;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyreno.sfl.common.Shared;

final class DebugSettingsClickListener implements DialogInterface.OnClickListener {
    /**
     * References to the live widgets, so later edits in the dialog are what onClick reads.
     */
    final CheckBox winHintCheckBox;
    final CheckBox playSpecifiedWinAnim;
    final EditText specificWinAnimID;
    final CheckBox fakeLongCheckBox;
    final CheckBox deviceTimeCheckBox;
    final CheckBox oldArchivesCheckBox;
    final CheckBox lastMonthCheckBox;
    final CheckBox displayFlurryCheckBox;
    final EditText fakeLongEditText;
    final EditText lastMonthEditText;
    final CheckBox testTapdaqCheckBox;

    DebugSettingsClickListener(CheckBox winHintCheckBox,
                               CheckBox playSpecifiedWinAnim,
                               EditText specificWinAnimID,
                               CheckBox fakeLongCheckBox,
                               CheckBox deviceTimeCheckBox,
                               CheckBox oldArchivesCheckBox,
                               CheckBox lastMonthCheckBox,
                               CheckBox displayFlurryCheckBox,
                               EditText fakeLongEditText,
                               EditText lastMonthEditText,
                               CheckBox testTapdaqCheckBox) {
        this.winHintCheckBox = winHintCheckBox;
        this.playSpecifiedWinAnim = playSpecifiedWinAnim;
        this.specificWinAnimID = specificWinAnimID;
        this.fakeLongCheckBox = fakeLongCheckBox;
        this.deviceTimeCheckBox = deviceTimeCheckBox;
        this.oldArchivesCheckBox = oldArchivesCheckBox;
        this.lastMonthCheckBox = lastMonthCheckBox;
        this.displayFlurryCheckBox = displayFlurryCheckBox;
        this.fakeLongEditText = fakeLongEditText;
        this.lastMonthEditText = lastMonthEditText;
        this.testTapdaqCheckBox = testTapdaqCheckBox;
    }

    /**
     * The which argument is ignored, so any button this listener is attached to applies and saves
     * the settings.
     */
    public void onClick(DialogInterface dialog, int which) {
        Solitaire.Debug.winOnHint = winHintCheckBox.isChecked();
        Solitaire.Debug.playSpecificWinAnim = playSpecifiedWinAnim.isChecked();
        // The specific win animation ID typed in the field, which the increase and decrease
        // runnables can also step.
        Solitaire.Debug.specifiedWinAnim = Shared.stringToInt(specificWinAnimID.getText().toString(), Solitaire.Debug.specifiedWinAnim);
        Solitaire.Debug.fakeLongWinDealRequests = fakeLongCheckBox.isChecked();
        Solitaire.Debug.dailyUseDeviceTime = deviceTimeCheckBox.isChecked();
        Solitaire.Debug.dailyFakeOldArchives = oldArchivesCheckBox.isChecked();
        Solitaire.Debug.dailyFakeLastMonth = lastMonthCheckBox.isChecked();
        Solitaire.Debug.displayFlurryEvents = displayFlurryCheckBox.isChecked();
        Solitaire.Debug.fakeLongWinDealRequestsDelay = Shared.stringToInt(fakeLongEditText.getText().toString(), Solitaire.Debug.fakeLongWinDealRequestsDelay);
        Solitaire.Debug.dailyFakeLastMonthAmount = Shared.stringToInt(lastMonthEditText.getText().toString(), Solitaire.Debug.dailyFakeLastMonthAmount);
        Solitaire.Debug.useTestTapdaqTray = testTapdaqCheckBox.isChecked();
        // Runs last, after every Solitaire.Debug field above has been assigned, so the saved state
        // includes all new values.
        Solitaire.Debug.saveSettings();
    }
}
