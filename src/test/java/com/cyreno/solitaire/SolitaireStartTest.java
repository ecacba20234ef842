package com.cyreno.solitaire;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyreno.mwes.MWESController;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: opens the game as the launcher would, lets it run, and writes a picture of the window
 * to target/screens/solitaire.png. The app's servers are this machine, answering nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class SolitaireStartTest
{
	private HttpServer server;

	@Before
	public void localServer() throws Exception
	{
		server = LocalServers.start();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	@Test
	public void start() throws Exception
	{
		Solitaire solitaire = Robolectric.buildActivity(Solitaire.class).setup().get();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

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
