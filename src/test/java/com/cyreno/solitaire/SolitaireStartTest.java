package com.cyreno.solitaire;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyreno.mwes.MWESController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the game as the launcher would, lets it run, and writes a picture of the window
 * to target/screens/solitaire.png. The app's servers are this machine, answering nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class SolitaireStartTest
{
	@Rule
	public final LocalServers servers = new LocalServers();

	@Test
	public void start() throws Exception
	{
		Solitaire solitaire = GameDriver.open().get();

		View window = solitaire.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "solitaire.png")))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertNotNull(Solitaire.mwview);
		// the start asked for a player id: the id server refuses, so an offline one is kept
		for (int i = 0; i < 100 && MWESController.getMWID() == null; i++)
			Thread.sleep(50);
		assertNotNull(MWESController.getMWID());
	}
}
