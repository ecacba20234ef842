/*
 * Shows a nickname entry dialog for Unity and reports the result back to the GameManager object.
 * Show copies the texts into static fields and starts this activity, whose onResume builds an
 * AlertDialog around a single EditText. The confirm, cancel and back actions each send a Unity
 * message and then go through DismissDialogAndFinishActivity, which closes the dialog and finishes
 * the activity shortly after. The static showing flag blocks a second Show while the dialog is in
 * the foreground. editText being null tells onResume whether the dialog still has to be built.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

public class SFLNicknameDialog extends Activity
{
    private static final String TAG = "SFLNicknameDialog";

    private            AlertDialog alertDialog = null;
    private            EditText    editText    = null;

    /**
     * Static so Show can read it before any activity exists; it is cleared in onPause and on
     * dismissal, and set again in onResume.
     */
    private static     boolean showing  = false;

    /**
     * Static because Show stores these before the activity instance is created; ShowDialog reads
     * them later.
     */
    private static     String  title;
    private static     String  message;
    private static     String  hintText;
    private static     String  cancelText;
    private static     String  confirmText;
    private static     String  prevNickname;

    /**
     * Milliseconds between the dialog's dismissal and the call to finish().
     */
    private final int DELAY_BEFORE_ACTIVITY_FINISH_MILLIS = 100;

    //--------------------------------------------------------------------------------------------
    //
    // Show
    //
    //--------------------------------------------------------------------------------------------
    public static void Show(String argTitle, String argMessage, String argHintText, String argCancelButton, String argConfirmButton, String adtlParamPrevNickname)
    {
        // onPause clears the flag, so this guard only blocks calls while the activity is in the
        // foreground.
        if (showing)
        {
            return;
        }

        showing = true;

        title = argTitle;
        message = argMessage;
        hintText = argHintText;
        cancelText = argCancelButton;
        confirmText = argConfirmButton;
        prevNickname = null;

        // An empty decoded nickname is treated like none, so the hint text is shown instead of an
        // empty field.
        if (null != adtlParamPrevNickname)
        {
            prevNickname = SFLUtils.DecodeStringFromUnity(adtlParamPrevNickname);
            if (0 == prevNickname.length())
            {
                prevNickname = null;
            }
        }

        Intent intent = new Intent(SFLUtils.GetContext(), SFLNicknameDialog.class);
        SFLUtils.GetContext().startActivity(intent);
    }
    //--------------------------------------------------------------------------------------------
    //
    // SendNicknameConfirmedMessage
    //
    //--------------------------------------------------------------------------------------------
    public static void SendNicknameConfirmedMessage(String argNickname)
    {
        UnityPlayer.UnitySendMessage("GameManager", "OnNicknameDialogConfirmed", SFLUtils.EncodeStringForUnity(argNickname));
    }
    //--------------------------------------------------------------------------------------------
    //
    // SendNicknameCancelledMessage
    //
    //--------------------------------------------------------------------------------------------
    public static void SendNicknameCancelledMessage()
    {
        UnityPlayer.UnitySendMessage("GameManager", "OnNicknameDialogCancelled", "");
    }
    //--------------------------------------------------------------------------------------------
    //
    // onCreate
    //
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sfl_nickname_dialog_layout);
        // Null marks the dialog as not yet built, so the following onResume calls ShowDialog.
        editText = null;
    }
    //--------------------------------------------------------------------------------------------
    //
    // onResume
    //
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();

        if (null == editText)
        {
            // Editor has NOT been created...
            ShowDialog();
        }
        else
        {
            // Editor has been created - assume backgrounded/foregrounded, reset showing to true
            showing = true;
        }
    }
    //--------------------------------------------------------------------------------------------
    //
    // onPause
    //
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();
        showing = false;
    }
    //--------------------------------------------------------------------------------------------
    //
    // ShowDialog
    //
    //--------------------------------------------------------------------------------------------
    private void ShowDialog()
    {
        AlertDialog.Builder build = new AlertDialog.Builder(this);

        build.setTitle(title);
        build.setMessage(message);

        editText = new EditText(build.getContext());

        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Input is capped at 30 characters as typed.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

        if (null != prevNickname)
        {
            editText.setText(prevNickname);
            editText.setSelection(prevNickname.length());
        }
        else
        {
            editText.setHint(hintText);
        }

        build.setView(editText);

        build.setPositiveButton(confirmText,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        // Surrounding spaces are removed before sending, so "  Ann
                                        // " is sent as "Ann", and an entry of only spaces becomes
                                        // an empty string.
                                        final String nickname = editText.getText().toString().trim();
                                        SendNicknameConfirmedMessage(nickname);
                                        DismissDialogAndFinishActivity();
                                    }
                                });

        build.setNegativeButton(cancelText,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        SendNicknameCancelledMessage();
                                        DismissDialogAndFinishActivity();
                                    }
                                });

        alertDialog = build.create();
        // Touching outside does not cancel the dialog, so only the two buttons or a back press end
        // it.
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(final DialogInterface dialog)
                                            {
                                                SendNicknameCancelledMessage();
                                                // Nulling alertDialog first sends
                                                // DismissDialogAndFinishActivity down its direct
                                                // finish() branch, since the dialog is already
                                                // closing through cancellation.
                                                alertDialog = null;
                                                DismissDialogAndFinishActivity();
                                            }
                                        }
        );

        alertDialog.show();
    }
    //--------------------------------------------------------------------------------------------
    //
    // DismissDialogAndFinishActivity
    //
    //--------------------------------------------------------------------------------------------
    private void DismissDialogAndFinishActivity()
    {
        // Cleared here so a new Show can proceed once this dialog is gone; a null editText means a
        // later onResume would rebuild the dialog.
        showing    = false;
        editText   = null;

        if (null == alertDialog)
        {
            finish();
            return;
        }

        alertDialog.setView(null);
        // finish() waits until the dialog reports its dismissal, then a further
        // DELAY_BEFORE_ACTIVITY_FINISH_MILLIS through a Handler created on the UI thread.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        finish();
                    }
                }, DELAY_BEFORE_ACTIVITY_FINISH_MILLIS);
            }
        });

        alertDialog.dismiss();
        // Cleared so a repeated call takes the branch that only calls finish().
        alertDialog = null;
    }
}
