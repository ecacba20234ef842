/*
 * Lets a Unity game pick an image from the device gallery and receive a copy saved as a PNG in the
 * app's private files directory. Show adds a view-less instance of this fragment to the current
 * activity, and its first onCreate launches a chooser for an ACTION_PICK intent. onActivityResult
 * then decodes the chosen image on a background task, downscaling it when either side exceeds
 * maxSize. It writes the image under outputFileName and reports to the GameManager object through
 * UnitySendMessage. The fragment removes itself once the result arrives, without waiting for that
 * task, and a failure at any stage is sent as an OnImagePickerFailed message with a short reason.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public class SFLImagePicker extends Fragment
{
    /**
     * Matched in onActivityResult to tell this picker's result from any other.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Used only as the fragment tag in the transaction; the log calls use the class name instead.
     */
    private static final String TAG = "customimagepicker";

    private String  title;
    /**
     * Longest image side, in pixels, that is decoded without subsampling.
     */
    private int     maxSize;
    /**
     * File name inside the app's private files directory; MODE_PRIVATE overwrites an existing file
     * of that name.
     */
    private String  outputFileName;

    public static void Show(String argTitle, int argMaxSize, String argOutputFileName)
    {
        Activity currActivity = SFLUtils.GetCurrActivity();
        // With no activity there is nowhere to host the fragment, so Unity gets a failure message
        // and nothing is shown.
        if (currActivity == null)
        {
            SendImagePickedFailedMessage("Failed to open the picker");
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        SFLUtils.GetCurrActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        SFLImagePicker fragment = new SFLImagePicker();
        fragment.title          = argTitle;
        // The limit is derived from the display: the larger of its pixel width and height, passed
        // through SFLUtils.RoundUpToNextPowerOf2.
        fragment.maxSize        = SFLUtils.RoundUpToNextPowerOf2(Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels));
        fragment.outputFileName = argOutputFileName;

        Bundle args = new Bundle();
        args.putInt("maxSize", fragment.maxSize);
        args.putString("outputFileName", fragment.outputFileName);
        fragment.setArguments(args);

        FragmentManager fragmentManager = SFLUtils.GetCurrActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added without a container, so the fragment has no UI; adding it runs onCreate, which
        // opens the picker.
        transaction.add(fragment, TAG);
        transaction.commit();
    }
    //--------------------------------------------------------------------------------------------
    //
    // Fragment lifecycle
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle argSavedInstanceState)
    {
        super.onCreate(argSavedInstanceState);

        // Restore any state saved off before destruction...
        if (argSavedInstanceState != null)
        {
            // Only the size limit and the file name come back after recreation; the second
            // argument keeps the current field value when a key is absent.
            maxSize         = argSavedInstanceState.getInt("maxSize", maxSize);
            outputFileName  = argSavedInstanceState.getString("outputFileName", outputFileName);
        }
        else
        {
            // The picker is launched only on first creation; a restored fragment awaits the
            // result of the picker that is already open.
            DoShowImagePicker();
        }
    }
    //--------------------------------------------------------------------------------------------
    //
    // onSaveInstanceState
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save current instance state
        outState.putInt("maxSize", maxSize);
        outState.putString("outputFileName", outputFileName);
        super.onSaveInstanceState(outState);
    }
    //--------------------------------------------------------------------------------------------
    //
    // DoShowImagePicker
    //
    //--------------------------------------------------------------------------------------------
    private void DoShowImagePicker()
    {
        // ACTION_PICK on the external images collection, limited to image MIME types and wrapped
        // in a chooser titled with title.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(photoPickerIntent, title), REQUEST_CODE);
    }
    //--------------------------------------------------------------------------------------------
    //
    // SendImagePickedSuccessMessage
    //
    //--------------------------------------------------------------------------------------------
    private void SendImagePickedSuccessMessage(String argImagePath, String argSelectedFilePath)
    {
        // Both paths go in one string joined by ,-, so the Unity side must split on that
        // separator. The first path comes from the content URI, the second is the saved file's
        // absolute path.
        UnityPlayer.UnitySendMessage("GameManager", "OnImagePickerSucceeded", argImagePath + ",-," + argSelectedFilePath);
    }
    //--------------------------------------------------------------------------------------------
    //
    // SendImagePickedFailedMessage
    //
    //--------------------------------------------------------------------------------------------
    private static void SendImagePickedFailedMessage(String argError)
    {
        UnityPlayer.UnitySendMessage("GameManager", "OnImagePickerFailed", argError);
    }
    //--------------------------------------------------------------------------------------------
    //
    // onActivityResult
    //
    //--------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int argRequestCode, int argResultCode, Intent argResultData)
    {
        super.onActivityResult(argRequestCode, argResultCode, argResultData);
        // A result for another request code only removes the fragment; Unity is not told.
        if (argRequestCode != REQUEST_CODE)
        {
            DismissImagePicker();
            return;
        }

        // Covers both a user cancel and a result that carries no data.
        if (argResultCode != Activity.RESULT_OK || argResultData == null)
        {
            SendImagePickedFailedMessage("Failed to pick the image");
            DismissImagePicker();
            return;
        }

        final Uri uri       = argResultData.getData();
        // The application context is captured because the background task outlives this fragment,
        // which is removed at the end of this method.
        final Context ctx   = getActivity().getApplicationContext();
        AsyncTask.execute(new Runnable()
        {
            public void run()
            {
                InputStream      inputStream  = null;
                FileOutputStream outputStream = null;
                try
                {
                    // Load the bitmap at either the requested size, or less...
                    inputStream  = ctx.getContentResolver().openInputStream(uri);

                    // First decode with inJustDecodeBounds=true to check dimensions
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only pass: no pixels are allocated; only outWidth and outHeight are
                    // filled.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);

                    // The first decode has consumed the stream, so it is closed and a new one is
                    // opened for the real decode.
                    inputStream.close();

                    Bitmap selectedImg;

                    // Reopen the stream to decode the image itself
                    inputStream  = ctx.getContentResolver().openInputStream(uri);
                    // Both sides must fit. For example, with maxSize 2048 a 1500 by 2000 image is
                    // decoded as is, while a 3000 by 2000 image takes the subsampling branch.
                    if (options.outWidth <= maxSize && options.outHeight <= maxSize)
                    {
                        // Load the bitmap at its original dimensions
                        selectedImg = BitmapFactory.decodeStream(inputStream);
                    }
                    else
                    {
                        // Image is too big, scale it down...
                        int sampleSize = SFLUtils.GetResampleFactor(Math.max(options.outWidth, options.outHeight), maxSize);

                        // BitmapFactory divides each side by inSampleSize, so a value of 2 gives
                        // half the width and height. inJustDecodeBounds must be reset, or no
                        // bitmap would come back.
                        options.inSampleSize       = sampleSize;
                        options.inJustDecodeBounds = false;
                        selectedImg                = BitmapFactory.decodeStream(inputStream, null, options);
                    }

                    inputStream.close();

                    // decodeStream returns null when the data cannot be decoded as an image.
                    if (null == selectedImg)
                    {
                        SendImagePickedFailedMessage("Failed to find the image");
                    }
                    else
                    {
                        // Save image to private files dir and inform Unity
                        outputStream = ctx.openFileOutput(outputFileName, Context.MODE_PRIVATE);
                        // PNG is lossless, so the quality value 100 does not change the output.
                        selectedImg.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();

                        // Resolves the absolute path of the file just written, so Unity can load
                        // it directly.
                        File file = ctx.getFileStreamPath(outputFileName);
                        SendImagePickedSuccessMessage(uri.getPath(), file.getPath());
                    }
                }
                catch (FileNotFoundException fe)
                {
                    // FileNotFoundException has to be caught before IOException, its superclass.
                    // It arises when the URI cannot be opened or the output file cannot be
                    // created.
                    Log.e("SFLImagePicker", "FileNotFoundException: ", fe);
                    SendImagePickedFailedMessage("Failed to find the image");
                }
                catch (IOException io)
                {
                    Log.e("SFLImagePicker", "IOException: ", io);
                    SendImagePickedFailedMessage("Failed to copy the image");
                }
                catch (OutOfMemoryError oome)
                {
                    // Catching the error turns an allocation failure on a huge image into a
                    // failure message instead of ending the task with an uncaught error.
                    Log.e("SFLImagePicker", "OutOfMemoryError: ", oome);
                    SendImagePickedFailedMessage("Image was too large!");
                }
                finally
                {
                    // Closes any stream left open when an exception skipped the normal close;
                    // errors from closing are ignored.
                    try
                    {
                        if (inputStream != null)
                        {
                            inputStream.close();
                        }
                    }
                    catch (IOException ignored)
                    {
                    }
                    try
                    {
                        if (outputStream != null)
                        {
                            outputStream.close();
                        }
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        });

        // Runs as soon as the task is queued, so the fragment is gone before the image is decoded;
        // the task uses only the captured context and uri plus the maxSize and outputFileName
        // fields.
        DismissImagePicker();
    }
    //--------------------------------------------------------------------------------------------
    //
    // DismissImagePicker
    //
    //--------------------------------------------------------------------------------------------
    private void DismissImagePicker()
    {
        // Uses the hosting activity's fragment manager, the same one Show added the fragment to.
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }
}
