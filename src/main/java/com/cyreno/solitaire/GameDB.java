package com.cyreno.solitaire;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The game in progress and its undo stack, kept in SQLite so that a game resumes as it was left.
 */
public class GameDB
{
	private static final String	DB_NAME		= "solitaire.db";
	private static final int	DB_VERSION	= 1;

	/** True when the last open() had to create the database: the first run of the app. */
	public static boolean		newDB;

	private final Helper		helper;
	private SQLiteDatabase		db;

	private static class Helper extends SQLiteOpenHelper
	{
		Helper(Context context)
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			newDB = true;
			db.execSQL("CREATE TABLE savegame (cardIndex INTEGER PRIMARY KEY, suit INTEGER, rank INTEGER, "
					+ "stack INTEGER, position INTEGER, front INTEGER)");
			db.execSQL("CREATE TABLE undos (id INTEGER PRIMARY KEY, type INTEGER, fromStack INTEGER, "
					+ "toStack INTEGER, count INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	public GameDB(Context context)
	{
		helper = new Helper(context);
	}

	public void open()
	{
		newDB	= false;
		db		= helper.getWritableDatabase();
	}

	public void close()
	{
		helper.close();
		db = null;
	}

	/**
	 * False when the database cannot start a transaction (not open, or busy).
	 */
	public boolean beginTransaction()
	{
		try
		{
			db.beginTransaction();
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * Commits what was written since beginTransaction.
	 */
	public void endTransaction()
	{
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void saveGame(ArrayList<SaveGameCard> cards)
	{
		db.delete("savegame", null, null);
		for (SaveGameCard c : cards)
		{
			ContentValues v = new ContentValues();
			v.put("cardIndex", c.cardIndex);
			v.put("suit", c.suit);
			v.put("rank", c.rank);
			v.put("stack", c.stackIndex);
			v.put("position", c.cardIndexInStack);
			v.put("front", c.front);
			db.insert("savegame", null, v);
		}
	}

	/**
	 * The saved cards in deal order, empty when no game is saved.
	 */
	public ArrayList<SaveGameCard> loadGame()
	{
		ArrayList<SaveGameCard> cards = new ArrayList<SaveGameCard>();
		Cursor c = db.query("savegame", new String[] { "cardIndex", "suit", "rank", "stack", "position", "front" },
				null, null, null, null, "cardIndex");
		try
		{
			while (c.moveToNext())
				cards.add(new SaveGameCard(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5)));
		}
		finally
		{
			c.close();
		}
		return cards;
	}

	/**
	 * The deal positions of the cards saved in one pile, from its bottom card up.
	 */
	public int[] getCardIndexesForStack(int stack)
	{
		Cursor c = db.query("savegame", new String[] { "cardIndex" }, "stack = ?",
				new String[] { Integer.toString(stack) }, null, null, "position");
		try
		{
			int[] indexes = new int[c.getCount()];
			for (int i = 0; c.moveToNext(); i++)
				indexes[i] = c.getInt(0);
			return indexes;
		}
		finally
		{
			c.close();
		}
	}

	public void deleteSaveGame()
	{
		db.delete("savegame", null, null);
	}

	/**
	 * Stores the undo stack, oldest move first.
	 */
	public void saveUndos(ArrayList<Move> moves)
	{
		db.delete("undos", null, null);
		int id = 0;
		for (Move m : moves)
		{
			ContentValues v = new ContentValues();
			v.put("id", id++);
			v.put("type", m.type);
			v.put("fromStack", m.fromStack);
			v.put("toStack", m.toStack);
			v.put("count", m.count);
			db.insert("undos", null, v);
		}
	}

	/**
	 * The saved undo stack, oldest move first.
	 */
	public ArrayList<Move> loadUndos()
	{
		ArrayList<Move> moves = new ArrayList<Move>();
		Cursor c = db.query("undos", new String[] { "type", "fromStack", "toStack", "count" }, null, null, null, null, "id");
		try
		{
			while (c.moveToNext())
				moves.add(new Move(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)));
		}
		finally
		{
			c.close();
		}
		return moves;
	}

	public void deleteUndos()
	{
		db.delete("undos", null, null);
	}
}
