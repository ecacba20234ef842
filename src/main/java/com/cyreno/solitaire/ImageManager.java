/*
 * Loads and holds the bitmaps and drawables that a solitaire table draws with: the card back, the
 * empty-pile spot images, the table background, and a 52-slot card-front array. The constructor
 * stores the context and card size in static fields. bitmapFromName renders every resource bitmap
 * at that size, so a constructor must run before any static loader is called. Backgrounds and card
 * backs are chosen by integer index and fall back to a built-in default when a custom file or a
 * resource can't be loaded. The getTemp methods load a preview through the same setters and then
 * restore the current image, so a picker can show choices without changing the table.
 */
package com.cyreno.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;

import com.cyreno.sfl.common.Shared;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageManager {
	//BACKGROUNDS
	public static final int BG_GREEN = 0;
	public static final int BG_BLUE = 1;
	public static final int BG_WOOD = 2;
	public static final int BG_CUSTOM = 3;
	public static final int BG_HALLOWEEN = 4;
	public static final int BG_WINTER = 5;
	public static final int BG_VALENTINES_DAY = 6;
	public static final int BG_SUMMER = 7;
	public static final int BG_SPORTS = 8;
	public static final int BG_FALL = 9;
	public static final int BG_NEW_YEARS = 10;
	public static final int BG_SPRING = 11;
	public static final int BG_RAIN = 12;

	//CARDBACKS
	public static final int CB_DEFAULT = 0;
	public static final int CB_CUSTOM = 999;
	public static final int CB_BLUE_PAT = 1;
	public static final int CB_BLUE_PAT_2 = 2;
	public static final int CB_BROWN_PAT = 3;
	public static final int CB_BRYCE = 4;
	public static final int CB_CAT_1 = 5;
	public static final int CB_CAT_2 = 6;
	public static final int CB_DOG_1 = 7;
	public static final int CB_DOG_2 = 8;
	public static final int CB_COLORS = 9;
	public static final int CB_DEF = 10;
	public static final int CB_FLEUR = 11;
	public static final int CB_FLOWER = 12;
	public static final int CB_FLOWERPOWER = 13;
	public static final int CB_FRUIT = 14;
	public static final int CB_GRAY_PAT = 15;
	public static final int CB_GRAY_PAT_2 = 16;
	public static final int CB_GREEN_PAT = 17;
	public static final int CB_MOUNT = 18;
	public static final int CB_MOUNT_2 = 19;
	public static final int CB_PERSIAN = 20;
	public static final int CB_PERSIAN_2 = 21;
	public static final int CB_PERSIAN_3 = 22;
	public static final int CB_PERSIAN_4 = 23;
	public static final int CB_PSYCH = 24;
	public static final int CB_PSYCH_2 = 25;
	public static final int CB_PSYCH_3 = 26;
	public static final int CB_RED_PAT = 27;
	public static final int CB_RED_PAT_2 = 28;
	public static final int CB_SHELLS = 29;
	public static final int CB_TREE = 30;
	public static final int CB_HALLOWEEN = 31;
	public static final int CB_WINTER = 32;
	public static final int CB_VALENTINES_DAY = 33;
	public static final int CB_SUMMER = 34;
	public static final int CB_SPORTS = 35;
	public static final int CB_FALL = 36;
	public static final int CB_NEW_YEARS = 37;
	public static final int CB_SPRING = 38;
	public static final int CB_RAIN = 39;

	//CARDFRONTS
	public static final int CF_CUSTOM = 1000;


	/**
	 * Solid fill used when every background load leaves background null.
	 */
	public static final int GREEN_FELT_COLOR = Color.rgb(29, 122, 24);

	/**
	 * Static and overwritten by each new instance; bitmapFromName and bitmapFromDrawable read it,
	 * so they fail until a constructor has run.
	 */
	private static Context context;
	/**
	 * getCardFront indexes this as (suit - 1) * 13 + rank - 1; this class only allocates it, and
	 * its entries stay null until they are set through this public field.
	 */
	public static Bitmap[] cardFront;
	private Bitmap cardBack;
	/**
	 * Keys accepted by getSpot; any other value makes it return null.
	 */
	public final int FOUNDATIONSPOT = 1;
	public final int TABLEAUSPOT = 2;
	public final int STOCKSPOT = 3;
	public final int REDXSPOT = 4;
	private Bitmap foundationSpot;
	private Bitmap tableauSpot;
	private Bitmap stockSpot;
	private Bitmap redXSpot;

	/**
	 * Static because the static bitmapFromName renders every resource at this size.
	 */
	private static int cardWidth;
	private static int cardHeight;

	private Drawable background;
	/**
	 * True only while background holds a bitmap decoded from a user file; clear() recycles that
	 * bitmap only in this case.
	 */
	private boolean customBackground;
	/**
	 * Custom flag of the last preview built by getTempBackground, which setBackgroundDrawable
	 * adopts.
	 */
	private boolean tempCustomBackground;


	public ImageManager(Context ctx, int cardW, int cardH, int back, int cb, int width, int height) {
		context = ctx;
		cardFront = new Bitmap[52];

		cardWidth = cardW;
		cardHeight = cardH;

		// Widths of 72 and above use the "x" spot images; the red X has one variant for all sizes.
		if (cardWidth >= 72) {
			foundationSpot = bitmapFromName("foundationx");
			tableauSpot = bitmapFromName("tableaux");
			stockSpot = bitmapFromName("stockx");
		} else {
			foundationSpot = bitmapFromName("foundation");
			tableauSpot = bitmapFromName("tableau");
			stockSpot = bitmapFromName("stock");
		}
		redXSpot = bitmapFromName("redx");

		// The card size must be stored before these calls, since the spot images above and the
		// card back are drawn at cardWidth by cardHeight.
		setBackground(back, width, height);

		setCardBacks(cb);
	}

	/**
	 * Loads the card back for index b into cardBack. A custom back comes from customCB.png in the
	 * app files directory, scaled to the card size. A null result or any throw switches b to
	 * CB_DEFAULT, so the resource path below runs instead.
	 */
	public void setCardBacks(int b) {
		if (b == CB_CUSTOM) {
			String filePath = context.getFilesDir() + "/customCB.png";
			try {
				cardBack = bitmapFromFile(filePath);
				if (cardBack == null) {
					b = CB_DEFAULT;
				}
			} catch (Throwable t) {
				b = CB_DEFAULT;
			}
		}

		// The resource name is "cardback" plus a design suffix plus a size suffix; CB_DEFAULT and
		// unknown indices hit the default case and add no design suffix.
		String id = "cardback";
		if (b != CB_CUSTOM) {
				switch (b) {
					default:
						break;
					case CB_BLUE_PAT:
						id += "bluepattern";
						break;
					case CB_BLUE_PAT_2:
						id += "bluepattern4b";
						break;
					case CB_BROWN_PAT:
						id += "brownpattern";
						break;
					case CB_BRYCE:
						id += "bryce";
						break;
					case CB_CAT_1:
						id += "cat1";
						break;
					case CB_CAT_2:
						id += "cat2";
						break;
					case CB_DOG_1:
						id += "dog1";
						break;
					case CB_DOG_2:
						id += "dog2";
						break;
					case CB_COLORS:
						id += "colors";
						break;
					case CB_DEF:
						id += "default";
						break;
					case CB_FLEUR:
						id += "fleurdelis";
						break;
					case CB_FLOWER:
						id += "flower";
						break;
					case CB_FLOWERPOWER:
						id += "flowerpower";
						break;
					case CB_FRUIT:
						id += "fruit";
						break;
					case CB_GRAY_PAT:
						id += "graypattern1";
						break;
					case CB_GRAY_PAT_2:
						id += "graypattern2";
						break;
					case CB_GREEN_PAT:
						id += "greenpattern";
						break;
					case CB_MOUNT:
						id += "mountain1";
						break;
					case CB_MOUNT_2:
						id += "mountain2";
						break;
					case CB_PERSIAN:
						id += "persian1";
						break;
					case CB_PERSIAN_2:
						id += "persian2";
						break;
					case CB_PERSIAN_3:
						id += "persian3";
						break;
					case CB_PERSIAN_4:
						id += "persian4";
						break;
					case CB_PSYCH:
						id += "psychedelic1";
						break;
					case CB_PSYCH_2:
						id += "psychedelic2";
						break;
					case CB_PSYCH_3:
						id += "psychedelic3";
						break;
					case CB_RED_PAT:
						id += "redpattern";
						break;
					case CB_RED_PAT_2:
						id += "redpattern2";
						break;
					case CB_SHELLS:
						id += "seashells";
						break;
					case CB_TREE:
						id += "tree1";
						break;
					case CB_HALLOWEEN:
						id += "halloween";
						break;
					case CB_WINTER:
						id += "winter";
						break;
					case CB_VALENTINES_DAY:
						id += "valentinesday";
						break;
					case CB_SUMMER:
						id += "summer";
						break;
					case CB_SPORTS:
						id += "sports";
						break;
					case CB_FALL:
						id += "fall";
						break;
					case CB_NEW_YEARS:
						id += "newyears";
						break;
					case CB_SPRING:
						id += "spring";
						break;
					case CB_RAIN:
						id += "rain";
						break;
				}

			// Size suffix: "4x" only for the default design above 104, otherwise "104" above 86,
			// "2x" above 72, "72" above 43, and none at 43 or below. For example, a width of 110
			// gives "cardback4x" for CB_DEFAULT but "cardbackfruit104" for CB_FRUIT, and a width
			// of 80 with CB_CAT_1 gives "cardbackcat12x".
			if (cardWidth > 104 && b == CB_DEFAULT) {
				id += "4x";
			} else if (cardWidth > 86) {
				id += "104";
			} else if (cardWidth > 72) {
				id += "2x";
			} else if (cardWidth > 43) {
				id += "72";
			}

			try {
				cardBack = bitmapFromName(id);
			} catch (Throwable t) {
				// the sized bitmap could not be loaded, so fall back to the standard card back
				cardBack = bitmapFromName("cardback");
			}
		}
	}

	/**
	 * Replaces the card back directly, bypassing the index lookup and the custom-file fallback.
	 */
	public void setCardBackBitmap(Bitmap bitmap) {
		cardBack = bitmap;
	}

	/**
	 * Recycles the bitmap behind a BitmapDrawable; null or other drawable types are left alone,
	 * and any throw is swallowed.
	 */
	private void clearDrawable(Drawable drawable) {
		try {
			if (drawable == null)
				return;

			if (drawable instanceof BitmapDrawable) {
				Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
				bmp.recycle();
			}
		} catch (Throwable t) {

		}
	}

	/**
	 * Drops the references held by this instance; the static cardFront array, context and card
	 * size are not touched.
	 */
	public void clear() {
		if (customBackground) {
			clearDrawable(background);
		}

		background = null;
		cardBack = null;
		foundationSpot = null;
		tableauSpot = null;
		stockSpot = null;
		redXSpot = null;
	}

	/**
	 * Decodes the file with a power-of-two inSampleSize so the result is not much larger than
	 * width by height. A first pass reads only the bounds. The loop checks width when the image is
	 * wider than tall and height otherwise, halving while that side, once halved, still meets its
	 * target. For example, 4000x3000 with a 1000x800 target: 2000 >= 1000 gives scale 2, 1000 >=
	 * 1000 gives scale 4, then 500 < 1000 stops, so the decode is about 1000x750.
	 */
	private Bitmap scaleBitmap(String selectedImage, int width, int height) throws FileNotFoundException {
		// Decode image size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(selectedImage, options);

		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp > height_tmp) {
				if (width_tmp / 2 < width) {
					break;
				}
			} else {
				if (height_tmp / 2 < height) {
					break;
				}
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
		sampleOptions.inSampleSize = scale;

		return BitmapFactory.decodeFile(selectedImage, sampleOptions);
	}

	/**
	 * Suit and rank are both 1-based: suit 2, rank 1 reads index 13. Values outside 1..4 and 1..13
	 * read another card or throw ArrayIndexOutOfBoundsException.
	 */
	public Bitmap getCardFront(int suit, int rank) {
		return cardFront[(suit - 1) * 13 + rank - 1];
	}

	/**
	 * Resolves fileName inside the app's private files directory and returns null when the file is
	 * missing or fails to decode.
	 */
	private Bitmap loadBitmapFromFileStream(String fileName) {
		try {
			File file = context.getFileStreamPath(fileName);
			if (file.exists()) {
				try {
					return BitmapFactory.decodeFile(file.getPath());
				} catch (OutOfMemoryError oom) {
					// retry at half resolution
					Log.d("ImageManager", "loadBitmapFromFileStream(): ", oom);
					// Half resolution in each dimension, which needs about a quarter of the
					// memory.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;

					return BitmapFactory.decodeFile(file.getPath(), options);
				}
			}
		} catch (Throwable t) {
			Log.d("ImageManager", "loadBitmapFromFileStream(): ", t);
		}

		return null;
	}

	/**
	 * Sets background from index b. For BG_CUSTOM it tries the saved image that matches the screen
	 * orientation, then the other orientation, then custom.jpeg sampled down to width by height
	 * and turned upright from its EXIF data; if all of these fail, b becomes BG_GREEN. The
	 * orientation comes from Solitaire.width and Solitaire.height, while width and height only
	 * size the JPEG decode.
	 */
	public void setBackground(int b, int width, int height) {
		if (b == BG_CUSTOM) {
			String fileName;

			if (Solitaire.width > Solitaire.height) {
				fileName = "custom_landscape.png";
			} else {
				fileName = "custom_portrait.png";
			}

			Bitmap selectedImage = null;
			boolean success = false;

			// Try the file stream first
			selectedImage = loadBitmapFromFileStream(fileName);
			if (selectedImage != null) {
				success = true;
			}

			if (!success) {
				// try the other orientation
				if (Solitaire.width > Solitaire.height) {
					fileName = "custom_portrait.png";
				} else {
					fileName = "custom_landscape.png";
				}

				selectedImage = loadBitmapFromFileStream(fileName);
				if (selectedImage != null) {
					success = true;
				}
			}

			if (!success) {
				// ok last ditch effort.. load from absolute app storage
				try {
					String filePath = context.getFilesDir() + "/custom.jpeg";

					selectedImage = scaleBitmap(filePath, width, height);
					selectedImage = orientBitmap(selectedImage, filePath);

					if (selectedImage != null) {
						success = true;
					}
				} catch (Throwable t) {
					Log.d("ImageManager", "setBackground(): ", t);
				}
			}

			// On success b stays BG_CUSTOM, so the switch below is skipped and customBackground
			// remains true.
			if (!success) {
				b = BG_GREEN;
			} else {
				try {
					background = new BitmapDrawable(selectedImage);
					customBackground = true;
				} catch (Throwable t) {
					Log.d("ImageManager", "setBackground(): ", t);
					b = BG_GREEN;
				}
			}
		}

		if (b != BG_CUSTOM) {
			customBackground = false;
			// Unknown indices share the default case with BG_GREEN. The seasonal images go through
			// Shared.getDrawableResampleIfNeeded with their stored size and the screen size;
			// cropToFitBackground returns true for exactly these nine.
			switch (b) {
				default:
				case BG_GREEN:
					background = Shared.getDrawableFromID(context, R.drawable.greenfelt);
					break;
				case BG_BLUE:
					background = Shared.getDrawableFromID(context, R.drawable.blue);
					break;
				case BG_WOOD:
					background = Shared.getDrawableFromID(context, R.drawable.wood);
					break;
				case BG_HALLOWEEN:
					background = Shared.getDrawableResampleIfNeeded(context, R.drawable.background_halloween_1600, 1600, 1600,
					                                                Solitaire.width, Solitaire.height);
					break;
				case BG_WINTER:
					background = Shared.getDrawableResampleIfNeeded(context, R.drawable.background_winter_1600, 1600, 1600,
					                                                Solitaire.width, Solitaire.height);
					break;
				case BG_VALENTINES_DAY:
					background = Shared.getDrawableResampleIfNeeded(context, R.drawable.background_valentinesday_1600, 1600, 1600,
					                                                Solitaire.width, Solitaire.height);
					break;
				case BG_SUMMER:
					background = Shared.getDrawableResampleIfNeeded(context, R.drawable.background_summer_1600, 1600, 1600,
					                                                Solitaire.width, Solitaire.height);
					break;
				case BG_SPORTS:
					background = Shared.getDrawableResampleIfNeeded(context, R.drawable.background_sports_1600, 1600, 1600,
					                                                Solitaire.width, Solitaire.height);
					break;
				case BG_FALL:
					background = Shared.getDrawableResampleIfNeeded(context, R.drawable.background_fall_1600, 1600, 1600,
					                                                Solitaire.width, Solitaire.height);
					break;
				case BG_NEW_YEARS:
					background = Shared.getDrawableResampleIfNeeded(context, R.drawable.background_newyears_1600, 1600, 1600,
					                                                Solitaire.width, Solitaire.height);
					break;
				case BG_SPRING:
					background = Shared.getDrawableResampleIfNeeded(context, R.drawable.background_spring_1600, 1600, 1600,
					                                                Solitaire.width, Solitaire.height);
					break;
				case BG_RAIN:
					background = Shared.getDrawableResampleIfNeeded(context, R.drawable.background_rain_1600, 1600, 1600,
					                                                Solitaire.width, Solitaire.height);
					break;
			}
		}

		// Last resort if a loader returned null.
		if (background == null) {
			background = new ColorDrawable(GREEN_FELT_COLOR);

		}
	}

	/**
	 * Takes a preview from getTempBackground, so it takes that preview's custom flag too.
	 */
	public void setBackgroundDrawable(Drawable bg) {
		// The flag matters to clear(), which recycles the bitmap only when customBackground is
		// true.
		background = bg;
		customBackground = tempCustomBackground;
	}

	public static int getCardW() {
		return cardWidth;
	}

	public static int getCardH() {
		return cardHeight;
	}


	/**
	 * Reads the file's EXIF orientation (1 when the tag is absent) and returns a new bitmap
	 * transformed to match. It returns the input unchanged for a normal, unknown or unreadable
	 * orientation and for null arguments. For example, tag 6 rotates 90 degrees, so a bitmap
	 * stored as 4000x3000 comes back as 3000x4000.
	 */
	public static Bitmap orientBitmap(Bitmap bitmap, String bitmapFile) {
		// Applies the EXIF orientation of the file to the bitmap
		if (bitmap == null || bitmapFile == null)
			return bitmap;

		try {
			ExifInterface exif = new ExifInterface(bitmapFile);

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			if (orientation == ExifInterface.ORIENTATION_NORMAL)
				return bitmap;

			Matrix matrix = new Matrix();
			switch (orientation) {
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:  // 2
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180: // 3
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL: // 4
					matrix.postRotate(180);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE: // 5
					matrix.postRotate(90);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90: // 6
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE: // 7
					matrix.postRotate(270);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270: // 8
					matrix.postRotate(270);
					break;
				default:
					return bitmap;
			}

			// Filtering is on, so rotated and flipped pixels are smoothed.
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
			                           bitmap.getHeight(), matrix, true);
		} catch (Throwable t) {

		}
		return bitmap;
	}

	/**
	 * Decodes the whole file at full size, then scales it to the card size without filtering;
	 * setCardBacks treats a throw or a null result here as a reason to fall back to the default
	 * back.
	 */
	private Bitmap bitmapFromFile(String filepath) {
		Bitmap image = BitmapFactory.decodeFile(filepath);
		Bitmap bmp = Bitmap.createScaledBitmap(
				image, cardWidth, cardHeight, false);
		return bmp;
	}

	/**
	 * Looks the name up as a drawable in the app's package, retrying under a fixed package name,
	 * and renders it into a new ARGB_8888 bitmap of the stored card size, stretching it if its own
	 * size differs. An id that is still 0 after both lookups makes getDrawable throw, which
	 * callers such as setCardBacks catch.
	 */
	public static Bitmap bitmapFromName(String name) {
		int id = context.getResources().getIdentifier(
				"drawable/" + name, null, context.getPackageName());
		if (id == 0) {
			id = context.getResources().getIdentifier(
					"drawable/" + name, "png", "com.cyreno.solitaire");
		}
		Drawable drawable = context.getResources().getDrawable(id);
		if (drawable == null) {
			throw new RuntimeException("drawable is null: "+name+" *"+id);
		}
		Bitmap bmp = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawable.setBounds(0, 0, cardWidth, cardHeight);
		drawable.draw(canvas);
		return bmp;
	}

	/**
	 * Decodes at the resource's own size, unlike bitmapFromName; any failure yields null.
	 */
	public static Bitmap bitmapFromDrawable(int id) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(context.getResources(), id);
		} catch (Throwable t) {

		}
		return bitmap;
	}

	public Bitmap getCardBack() {
		return cardBack;
	}

	/**
	 * Runs setCardBacks for the preview index, takes its result, then puts back the previous card
	 * back, so the table keeps its current back.
	 */
	public Bitmap getTempCardBack(int cbIndex) {
		//  save the current card backs
		Bitmap currentCardBack = cardBack;
		setCardBacks(cbIndex);
		Bitmap tempCardBack = cardBack;
		// reset the old images
		cardBack = currentCardBack;

		return tempCardBack;
	}

	public Drawable getBackground() {
		return background;
	}

	/**
	 * Uses the same save, load and restore as getTempCardBack, sized to the screen. It also saves
	 * the preview's custom flag into tempCustomBackground before restoring, so
	 * setBackgroundDrawable can adopt both the image and its flag.
	 */
	public Drawable getTempBackground(int bgIndex) {
		//  save the current background
		Drawable currentBackground = background;
		boolean currentCustomBackground = customBackground;
		setBackground(bgIndex, Solitaire.width, Solitaire.height);
		Drawable tempBackground = background;
		tempCustomBackground = customBackground;
		// reset the old background
		background = currentBackground;
		customBackground = currentCustomBackground;

		return tempBackground;
	}

	public Bitmap getSpot(int id) {
		Bitmap spot = null;
		switch (id) {
			case FOUNDATIONSPOT:
				spot = foundationSpot;
				break;
			case TABLEAUSPOT:
				spot = tableauSpot;
				break;
			case STOCKSPOT:
				spot = stockSpot;
				break;
			case REDXSPOT:
				spot = redXSpot;
				break;
		}
		return spot;
	}

	public boolean cropToFitBackground(int bgIndex) {
		if (bgIndex == BG_HALLOWEEN || bgIndex == BG_WINTER || bgIndex == BG_VALENTINES_DAY || bgIndex == BG_SUMMER || bgIndex == BG_SPORTS|| bgIndex == BG_FALL || bgIndex == BG_NEW_YEARS|| bgIndex == BG_SPRING || bgIndex == BG_RAIN)
			return true;

		return false;
	}
}
