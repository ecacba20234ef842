/*
 * Static ad configuration: ad network identifiers plus index-aligned arrays of internal ad targets
 * and their images. The market-link array, its web backup array and the image array each have nine
 * entries. The Amazon URL array, its backup array and the Amazon image array each have eight.
 * Because the lengths match within each set, an index that is valid for one array is valid for the
 * others in the same set.
 */
package com.cyreno.solitaire;

public class AdInfo
{
	static public final String GreystripeID = "GREYSTRIPE_APP_ID";
	static public final String GreystripeIDA = "GREYSTRIPE_APP_ID_A";
	/**
	 * These identifiers are not final, so other code can reassign them at runtime. The Greystripe
	 * IDs above cannot be reassigned.
	 */
	static public String AdMobID = "ADMOB_APP_ID";
	static public String[] TremorIDs = { "TREMOR_ID_1", "TREMOR_ID_2"};
	
	static public String RhythmID = "RHYTHM_APP_ID";
	static public String YoumeID = "";
	static public String MMID = "MM_APP_ID";
	static public int SyredorID = 0;
	
	/**
	 * These start empty, so any index into them fails until other code assigns one of the filled
	 * arrays below.
	 */
	static public String[] PrimaryInternalAdURL = {};
	static public String[] BackupInternalAdURL = {};
	static public int[] InternalAdImageID = {};
	
	static public final String[] Primary1InternalAdURL = {
		"market://details?id=com.voldaran.puzzle.graBLOX",
		"market://details?id=com.cyreno.spider",
		"market://details?id=com.voldaran.puzzle.graBLOX",
		"market://details?id=com.cyreno.freecell",
		"market://details?id=com.cyreno.spider",
		"market://details?id=com.cyreno.freecell",
		"http://twitter.com/cardstudio",
		"https://m.facebook.com/cardstudio",
		"http://www.cardstudio.example/FAQ.php?CategoryID=3&DeviceID=3"
	};
	
	/**
	 * Each entry is a plain web page at the same position as the market link in
	 * Primary1InternalAdURL. Positions 6 to 8 repeat the primary entries unchanged.
	 */
	static public final String[] Backup1InternalAdURL = {
		"http://www.cardstudio.example/androidApps/androidApps.php",
		"http://www.cardstudio.example/androidApps/androidApps.php",
		"http://www.cardstudio.example/androidApps/androidApps.php",
		"http://www.cardstudio.example/androidApps/androidApps.php",
		"http://www.cardstudio.example/androidApps/androidApps.php",
		"http://www.cardstudio.example/androidApps/androidApps.php",
		"http://twitter.com/cardstudio",
		"https://m.facebook.com/cardstudio",
		"http://www.cardstudio.example/FAQ.php?CategoryID=3&DeviceID=3"
	};
	
	/**
	 * These use Amazon store web links instead of market: links. Twitter appears at both index 4
	 * and index 6, matching the two Twitter images in AmazonInternal1AdImageID.
	 */
	static public final String[] AmazonInternalAdURL = {
		"http://www.amazon.com/gp/mas/dl/android?p=com.cyreno.spider",
		"http://www.amazon.com/gp/mas/dl/android?p=com.cyreno.freecell",
		"http://www.amazon.com/gp/mas/dl/android?p=com.cyreno.spider",
		"http://www.amazon.com/gp/mas/dl/android?p=com.cyreno.freecell",
		"http://twitter.com/cardstudio",
		"https://m.facebook.com/cardstudio",
		"http://twitter.com/cardstudio",
		"http://www.cardstudio.example/FAQ.php?CategoryID=3&DeviceID=3"
	};

	static public final String[] AmazonBackup1InternalAdURL = {
		"http://www.cardstudio.example/androidApps/androidApps.php",
		"http://www.cardstudio.example/androidApps/androidApps.php",
		"http://www.cardstudio.example/androidApps/androidApps.php",
		"http://www.cardstudio.example/androidApps/androidApps.php",
		"http://twitter.com/cardstudio",
		"https://m.facebook.com/cardstudio",
		"http://twitter.com/cardstudio",
		"http://www.cardstudio.example/FAQ.php?CategoryID=3&DeviceID=3"
	};
		
	/**
	 * These are drawable resource IDs. Entry i has the image for entry i of Primary1InternalAdURL,
	 * for example grablox2 with the first graBLOX link.
	 */
	static public final int[] Internal1AdImageID = {
		R.drawable.grablox2,
		R.drawable.ad_spider_1,
		R.drawable.grablox1,
		R.drawable.ad_freecell_1,
		R.drawable.ad_spider_2,
		R.drawable.ad_freecell_2,
		R.drawable.twitterad,
		R.drawable.facebook2,
		R.drawable.solitairefaq
	};
	
	static public final int[] AmazonInternal1AdImageID = {
		R.drawable.ad_spider_1,
		R.drawable.ad_freecell_1,
		R.drawable.ad_spider_2,
		R.drawable.ad_freecell_2,
		R.drawable.twitterad,
		R.drawable.facebook2,
		R.drawable.twitterad2,
		R.drawable.solitairefaq
	};

}
