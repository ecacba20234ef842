/*
 * Exercises the native helpers a Unity host calls, under Robolectric: a nickname dialog started as
 * its own activity, an image picker held in a fragment of the host activity, Google sign-in and
 * sign-out through a callback, and the install referrer. Each test points
 * UnityPlayer.currentActivity at a fresh activity in setUp and calls a static entry point. It then
 * drains the main looper so posted work runs, and reads the reply from UnityPlayer.sentMessages as
 * an array of receiver, method and argument. Strings crossing to Unity pass through SFLUtils
 * encode and decode, so expectations compare encoded forms.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.android.installreferrer.api.ReferrerDetails;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Unity host's side: it sets its activity as UnityPlayer.currentActivity, calls these static
 * entry points, and gets the answers as UnitySendMessage("GameManager", …) or through callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SFLNativeUtilsTest
{
	/**
	 * Host activity that the entry points read through UnityPlayer.currentActivity; it is rebuilt
	 * before each test.
	 */
	private Activity unityActivity;

	@Before
	public void setUp()
	{
		unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The static entry points take their activity from here, not from a parameter.
		UnityPlayer.currentActivity = unityActivity;
		// sentMessages is static and outlives a test, so without clearing it lastMessage could
		// read an earlier test's reply.
		UnityPlayer.sentMessages.clear();
	}

	@Test
	public void nicknameDialogReturnsTheTypedNameAndShowsTheHintForAnEmptyPrevious()
	{
		// The previous nickname arrives encoded as Unity sends it, and the field must show it
		// decoded.
		SFLNicknameDialog.Show("Nickname", "Choose one", "Your name", "Cancel", "OK", SFLUtils.EncodeStringForUnity("Old"));
		EditText field = openNicknameDialog();
		assertEquals("Old", field.getText().toString());
		// Spaces around the typed name check that the confirmed value is trimmed before it is
		// encoded.
		field.setText("  Zoë  ");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's reply is posted to the main looper, so the looper is drained before the
		// message is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] { "GameManager", "OnNicknameDialogConfirmed", SFLUtils.EncodeStringForUnity("Zoë") },
			lastMessage());
		assertEquals("Zoë", SFLUtils.DecodeStringFromUnity(lastMessage()[2]));

		// An encoded empty previous name leaves the field empty, so the hint shows instead.
		SFLNicknameDialog.Show("Nickname", "Choose one", "Your name", "Cancel", "OK", SFLUtils.EncodeStringForUnity(""));
		field = openNicknameDialog();
		assertEquals("", field.getText().toString());
		assertEquals("Your name", field.getHint().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OnNicknameDialogCancelled", lastMessage()[1]);
	}

	@Test
	public void nicknameDialogShowsTheHintWhenNoPreviousFollowsOne()
	{
		SFLNicknameDialog.Show("Nickname", "Choose one", "Your name", "Cancel", "OK", SFLUtils.EncodeStringForUnity("Old"));
		openNicknameDialog();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A null previous name right after one with text checks that nothing carries over from the
		// earlier dialog.
		SFLNicknameDialog.Show("Nickname", "Choose one", "Your name", "Cancel", "OK", null);
		EditText field = openNicknameDialog();
		assertEquals("", field.getText().toString());
		assertEquals("Your name", field.getHint().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Show starts SFLNicknameDialog through the host rather than showing a dialog itself. This
	 * builds that activity from the captured intent so its setup shows the AlertDialog, then
	 * returns the dialog's custom view, which the cast takes to be the EditText.
	 */
	private EditText openNicknameDialog()
	{
		Intent started = shadowOf(unityActivity).getNextStartedActivity();
		assertEquals(SFLNicknameDialog.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(SFLNicknameDialog.class, started).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (EditText) shadowOf(dialog).getView();
	}

	@Test
	public void pickedImageIsSavedDownsampledAsPng() throws Exception
	{
		File source = new File(unityActivity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(source))
		{
			// The source is twice as wide as tall and larger than the emulated screen, so the
			// saved copy has to be scaled down.
			Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SFLImagePicker.Show("Pick a picture", 0, "avatar.png");
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(unityActivity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		Fragment picker = unityActivity.getFragmentManager().findFragmentByTag("customimagepicker");
		// The picker fragment's result is delivered by calling onActivityResult directly, with
		// request code 1 and the file's URI.
		picker.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
		// Saving finishes off the main thread; the loop waits up to 200 × 25 ms = 5 seconds for
		// the reply.
		for (int i = 0; i < 200 && UnityPlayer.sentMessages.isEmpty(); i++)
			Thread.sleep(25);

		String[] message = lastMessage();
		assertEquals("OnImagePickerSucceeded", message[1]);
		// The success argument holds fields joined by ",-,"; the second one is the saved file's
		// path.
		File saved = new File(message[2].split(",-,")[1]);
		byte[] png = java.nio.file.Files.readAllBytes(saved.toPath());
		// The first four bytes are checked against the PNG signature, so the file is PNG data and
		// not merely named .png.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(png, 4));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
		// The bound is the larger screen side rounded up to a power of two; for example, a
		// 1280-pixel side gives 2048.
		int screenMax = SFLUtils.RoundUpToNextPowerOf2(Math.max(unityActivity.getResources().getDisplayMetrics().widthPixels,
			unityActivity.getResources().getDisplayMetrics().heightPixels));
		// The width must fit the bound yet exceed a quarter of it (outWidth*2 > screenMax/2), so
		// the image was shrunk but not too far.
		assertTrue(bounds.outWidth <= screenMax && bounds.outWidth * 2 > screenMax / 2);
		// The 2:1 shape of the source must survive the scaling.
		assertEquals(bounds.outWidth / 2, bounds.outHeight);
	}

	@Test
	public void recreatedActivityDoesNotOpenASecondPicker()
	{
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		UnityPlayer.currentActivity = host.get();
		SFLImagePicker.Show("Pick a picture", 0, "avatar.png");
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(host.get()).getNextStartedActivityForResult());

		// Recreation restores the host's fragments, including the picker, and that must not start
		// a second chooser.
		host.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(host.get()).getNextStartedActivityForResult());
	}

	@Test
	public void signInReturnsTheAccountAndSignOutClearsIt() throws Exception
	{
		// Before any account was picked, a silent sign-in fails; element 3 carries the error text.
		assertEquals("Silent Login Failed", signIn(true)[3]);
		String[] picked = signIn(false);
		assertEquals("true", picked[0]);
		assertEquals("player@example.com", picked[1]);
		assertTrue(picked[2].length() > 0);
		// Once an account was picked, a silent sign-in succeeds without a prompt.
		assertEquals("true", signIn(true)[0]);

		SFLGoogleSignIn.StartGoogleSignOutFlow();
		String[] after = signIn(true);
		assertEquals("false", after[0]);
		// After sign-out the id comes back as an empty string, not null.
		assertEquals("", after[1]);
	}

	/**
	 * Runs one sign-in and waits up to five seconds for the callback, which may come on another
	 * thread. The result holds success as text, then id, token and error, in that order.
	 */
	private static String[] signIn(boolean autoLogin) throws InterruptedException
	{
		String[] result = new String[4];
		CountDownLatch done = new CountDownLatch(1);
		SFLGoogleSignIn.StartGoogleSignInFlow("server-client-id", autoLogin, (success, id, idToken, error) -> {
			result[0] = String.valueOf(success);
			result[1] = id;
			result[2] = idToken;
			result[3] = error;
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return result;
	}

	@Test
	public void installReferrerIsReportedOnce()
	{
		List<ReferrerDetails> received = new ArrayList<>();
		List<Integer> codes = new ArrayList<>();
		SFLInstallReferrer.getInstallReferrer(unityActivity, (details, code, reason) -> {
			received.add(details);
			codes.add(code);
		});
		// Connection callbacks are posted to the main looper, and one drain has to produce exactly
		// one report.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		// 0 is the referrer API's OK response code.
		assertEquals(0, (int) codes.get(0));
		assertNotNull(received.get(0));
		assertTrue(received.get(0).getInstallReferrer().contains("utm_source"));
	}

	private static String[] lastMessage()
	{
		return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
	}
}
