/*
 * Maps world indices to bundled image resources, titles and lock rules, and manages images saved
 * as files, which are grouped into custom worlds numbered from 10000. getWorldOrder builds the
 * navigation order once and caches it, after which saveCustomImage and deleteCustomLevel add or
 * remove custom entries in that cached list. restoreState must therefore run before the first
 * getWorldOrder call for the saved custom world count to appear. customIds holds the saved file
 * ids 15 to a custom world, and getCustomLevelState, loadThumbnail, getCustomId and
 * deleteCustomLevel locate an image at (world - 10000) * 15 + level.
 */
package se.rx.imageine.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import se.rx.scenegl.Scene;
import se.rx.gl.texture.BitmapUtils;
import se.rx.imageine.R;

public class Worlds
{
	//order, title, title number, lock type
	private static final int levelInfo[][] = new int[][]
	{
		{1, R.string.header_animals, 1, 0},
		{2, R.string.header_landscapes, 1, 0},
		{3, R.string.header_nature, 1, 0},
		{4, R.string.header_food, 1, 0},
		{5, R.string.header_animals_x, 2, 0},
		{6, R.string.header_artistic, 1, 1},
		{7, R.string.header_birds, 1, 1},
		{8, R.string.header_architecture, 1, 1},
		{9, R.string.header_animals_x, 3, 1},
		{10, R.string.header_mix, 1, 1},
		{11, R.string.header_cats_and_dogs, 1, 1},
		{12, R.string.header_mix_x, 2, 1},
		//special
		{0, R.string.header_christmas, 1, 1},
		{-1, R.string.header_facebook, 1, 3},
		{13, R.string.header_mix_x, 3, 1},
	};
	
	/**
	 * Row i holds the 15 images of the world described by levelInfo row i, so both arrays must
	 * keep the same length and order.
	 */
	private static final int imageIds[][] = new int[][]
	{
		{
			R.drawable._animals_1, R.drawable._animals_2, R.drawable._animals_3, R.drawable._animals_4,
			R.drawable._animals_5, R.drawable._animals_6, R.drawable._animals_7, R.drawable._animals_8,
			R.drawable._animals_9, R.drawable._animals_10, R.drawable._animals_11, R.drawable._animals_12,
			R.drawable._animals_13, R.drawable._animals_14, R.drawable._animals_15
		},
		{
			R.drawable._landscapes_1, R.drawable._landscapes_2, R.drawable._landscapes_3, R.drawable._landscapes_4,
			R.drawable._landscapes_5, R.drawable._landscapes_6, R.drawable._landscapes_7, R.drawable._landscapes_8,
			R.drawable._landscapes_9, R.drawable._landscapes_10, R.drawable._landscapes_11, R.drawable._landscapes_12,
			R.drawable._landscapes_13, R.drawable._landscapes_14, R.drawable._landscapes_15
		},
		{
			R.drawable._nature_1, R.drawable._nature_2, R.drawable._nature_3, R.drawable._nature_4,
			R.drawable._nature_5, R.drawable._nature_6, R.drawable._nature_7, R.drawable._nature_8,
			R.drawable._nature_9, R.drawable._nature_10, R.drawable._nature_11, R.drawable._nature_12,
			R.drawable._nature_13, R.drawable._nature_14, R.drawable._nature_15
		},
		{
			R.drawable._food_1, R.drawable._food_2, R.drawable._food_3, R.drawable._food_4,
			R.drawable._food_5, R.drawable._food_6, R.drawable._food_7, R.drawable._food_8,
			R.drawable._food_9, R.drawable._food_10, R.drawable._food_11, R.drawable._food_12,
			R.drawable._food_13, R.drawable._food_14, R.drawable._food_15
		},
		{//animals - 2
			R.drawable._animals2_1, R.drawable._animals2_2, R.drawable._animals2_3, R.drawable._animals2_4,
			R.drawable._animals2_5, R.drawable._animals2_6, R.drawable._animals2_7, R.drawable._animals2_8,
			R.drawable._animals2_9, R.drawable._animals2_10, R.drawable._animals2_11, R.drawable._animals2_12,
			R.drawable._animals2_13, R.drawable._animals2_14, R.drawable._animals2_15
		},
		{
			R.drawable._artistic_1, R.drawable._artistic_2, R.drawable._artistic_3, R.drawable._artistic_4,
			R.drawable._artistic_5, R.drawable._artistic_6, R.drawable._artistic_7, R.drawable._artistic_8,
			R.drawable._artistic_9, R.drawable._artistic_10, R.drawable._artistic_11, R.drawable._artistic_12,
			R.drawable._artistic_13, R.drawable._artistic_14, R.drawable._artistic_15
		},
		{
			R.drawable._birds_1, R.drawable._birds_2, R.drawable._birds_3, R.drawable._birds_4,
			R.drawable._birds_5, R.drawable._birds_6, R.drawable._birds_7, R.drawable._birds_8,
			R.drawable._birds_9, R.drawable._birds_10, R.drawable._birds_11, R.drawable._birds_12,
			R.drawable._birds_13, R.drawable._birds_14, R.drawable._birds_15
		},
		{
			R.drawable._architecture_1, R.drawable._architecture_2, R.drawable._architecture_3, R.drawable._architecture_4,
			R.drawable._architecture_5, R.drawable._architecture_6, R.drawable._architecture_7, R.drawable._architecture_8,
			R.drawable._architecture_9, R.drawable._architecture_10, R.drawable._architecture_11, R.drawable._architecture_12,
			R.drawable._architecture_13, R.drawable._architecture_14, R.drawable._architecture_15
		},
		{//animals - 3
			R.drawable._animals3_1, R.drawable._animals3_2, R.drawable._animals3_3, R.drawable._animals3_4,
			R.drawable._animals3_5, R.drawable._animals3_6, R.drawable._animals3_7, R.drawable._animals3_8,
			R.drawable._animals3_9, R.drawable._animals3_10, R.drawable._animals3_11, R.drawable._animals3_12,
			R.drawable._animals3_13, R.drawable._animals3_14, R.drawable._animals3_15
		},
		{
			R.drawable._mix_1, R.drawable._mix_2, R.drawable._mix_3, R.drawable._mix_4,
			R.drawable._mix_5, R.drawable._mix_6, R.drawable._mix_7, R.drawable._mix_8,
			R.drawable._mix_9, R.drawable._mix_10, R.drawable._mix_11, R.drawable._mix_12,
			R.drawable._mix_13, R.drawable._mix_14, R.drawable._mix_15
		},
		{
			R.drawable._cats_and_dogs_1, R.drawable._cats_and_dogs_2, R.drawable._cats_and_dogs_3,
			R.drawable._cats_and_dogs_4, R.drawable._cats_and_dogs_5, R.drawable._cats_and_dogs_6,
			R.drawable._cats_and_dogs_7, R.drawable._cats_and_dogs_8, R.drawable._cats_and_dogs_9,
			R.drawable._cats_and_dogs_10, R.drawable._cats_and_dogs_11, R.drawable._cats_and_dogs_12,
			R.drawable._cats_and_dogs_13, R.drawable._cats_and_dogs_14, R.drawable._cats_and_dogs_15
		},
		{//mix - 2
			R.drawable._mix2_1, R.drawable._mix2_2, R.drawable._mix2_3, R.drawable._mix2_4,
			R.drawable._mix2_5, R.drawable._mix2_6, R.drawable._mix2_7, R.drawable._mix2_8,
			R.drawable._mix2_9, R.drawable._mix2_10, R.drawable._mix2_11, R.drawable._mix2_12,
			R.drawable._mix2_13, R.drawable._mix2_14, R.drawable._mix2_15
		},
		{//christmas
			R.drawable._christmas_1, R.drawable._christmas_2, R.drawable._christmas_3, R.drawable._christmas_4,
			R.drawable._christmas_5, R.drawable._christmas_6, R.drawable._christmas_7, R.drawable._christmas_8,
			R.drawable._christmas_9, R.drawable._christmas_10, R.drawable._christmas_11, R.drawable._christmas_12,
			R.drawable._christmas_13, R.drawable._christmas_14, R.drawable._christmas_15
		},
		{//facebook
			R.drawable._facebook_1, R.drawable._facebook_2, R.drawable._facebook_3, R.drawable._facebook_4,
			R.drawable._facebook_5, R.drawable._facebook_6, R.drawable._facebook_7, R.drawable._facebook_8,
			R.drawable._facebook_9, R.drawable._facebook_10, R.drawable._facebook_11, R.drawable._facebook_12,
			R.drawable._facebook_13, R.drawable._facebook_14, R.drawable._facebook_15
		},
		{
			R.drawable._mix3_1, R.drawable._mix3_2, R.drawable._mix3_3, R.drawable._mix3_4,
			R.drawable._mix3_5, R.drawable._mix3_6, R.drawable._mix3_7, R.drawable._mix3_8,
			R.drawable._mix3_9, R.drawable._mix3_10, R.drawable._mix3_11, R.drawable._mix3_12,
			R.drawable._mix3_13, R.drawable._mix3_14, R.drawable._mix3_15
		},
	};
	
	/**
	 * File ids of saved images, in save order. Removing an entry shifts every later image back one
	 * slot, which can move an image into the previous custom world.
	 */
	private static ArrayList<Integer> customIds = new ArrayList<Integer>();
	
	/**
	 * Null until the first getWorldOrder call, and reused after that.
	 */
	private static ArrayList<Integer> worldOrder = null;
	
	/**
	 * Numbers the next custom file name. It only grows, and it is set back only by restoreState.
	 */
	private static int nextFileId = 0;
	/**
	 * Counts full custom worlds, while customLevelsInCurrentWorld counts the images (0..14) in the
	 * partly filled world that follows them.
	 */
	private static int customWorldCount = 0;
	private static int customLevelsInCurrentWorld = 0;
	
	public static ArrayList<Integer> getWorldOrder()
	{
		if(worldOrder == null)
		{
			worldOrder = new ArrayList<Integer>(imageIds.length);
			
			// Custom entries always lead the list. With no full world only 10000 appears, and with
			// 2 full worlds the list starts 10000, 10001, 10002, the last being the partly filled
			// world.
			if(customWorldCount == 0)
			{
				worldOrder.add(10000);
			}
			else
			{
				for(int i = 0; i < customWorldCount + 1; i++)
				{
					worldOrder.add(10000 + i);
				}
			}
			
			ArrayList<Integer> lastWorlds = new ArrayList<Integer>();
			ArrayList<Integer> firstWorlds = new ArrayList<Integer>();
			
			int[] sortedWorlds = new int[imageIds.length];
			int sortedIndex = 0;
			// Worlds of lock type 3 go to the front once more than 2 moves are counted, and to the
			// end otherwise. Every other row is placed at its order column, so row 12 (order 0)
			// comes first and row 14 (order 13) comes last.
			for(int i = 0; i < imageIds.length; i++)
			{
				if(levelInfo[i][3] == 3)
				{
					if(GameSettings.getMoveCount() > 2)
					{
						firstWorlds.add(i);
					}
					else
					{
						lastWorlds.add(i);
					}
					continue;
				}
				sortedWorlds[levelInfo[i][0]] = i;
				sortedIndex++;
			}
			
			worldOrder.addAll(firstWorlds);
			// Only the first sortedIndex slots are copied, so the order values of the placed rows
			// must cover 0..sortedIndex-1 with no gap or repeat, or a row is lost.
			for(int i = 0; i < sortedIndex; i++)
			{
				worldOrder.add(sortedWorlds[i]);
			}
			worldOrder.addAll(lastWorlds);
		}
		return worldOrder;
	}
	
	public static int getNextWorld(int currentWorld)
	{//Returns -1 for no next world
		// An unknown world and the last world both give -1.
		int currentIndex = getWorldOrder().indexOf(currentWorld);
		
		if(currentIndex < 0 || ((currentIndex + 1) >= worldOrder.size()))
			return -1;
		
		return worldOrder.get(currentIndex + 1);
	}
	
	public static int getPreviousWorld(int currentWorld)
	{
		int currentIndex = getWorldOrder().indexOf(currentWorld);
		
		// An unknown world (index -1) and the first world (index 0) both fail the test and give
		// -1.
		return (currentIndex > 0) ? worldOrder.get(currentIndex - 1) : -1;
	}
	
	public static int getImageId(int world, int level)
	{
		if(world < 0 || world >= imageIds.length ||
			level < 0 || level >= 15)
		{
			throw new IllegalArgumentException();
		}
		return imageIds[world][level];
	}
	
	public static String getWorldTitle(Scene scene, int world)
	{
		// An index above customWorldCount gives an empty title. World 10000 uses the plain custom
		// title, and world 10002, for example, formats header_custom_x with 3.
		if(world >= 10000)
		{
			int i = world - 10000;
			if(customWorldCount < i) return "";
			if(i == 0) return scene.getUpperString(R.string.header_custom);
			return scene.getUpperFormattedString(R.string.header_custom_x, i + 1);
		}
		if(world >= 0 && world < imageIds.length)
		{
			// A title number above 1 is formatted into the title, as in row 4, whose number is 2.
			if(levelInfo[world][2] > 1)
				return scene.getUpperFormattedString(levelInfo[world][1], levelInfo[world][2]);
			return scene.getUpperString(levelInfo[world][1]);
		}
		return "";
	}
	
	public static int getWorldCount()
	{
		// With the 15 rows in imageIds this gives (15 - 5) + 75 = 85.
		return (imageIds.length - 5) + 75;
	}
	
	public static int getLevelCount()
	{
		// Counts only bundled images: 15 rows of 15 each, 225 in all.
		return imageIds.length * 15;
	}
	
	public static int getWorldLockType(int world)
	{
		// Custom worlds report type 2, and isLocked then returns false through its final test
		// because the world is custom.
		if(isCustomWorld(world)) return 2;
		// Any other world must be a valid levelInfo row index, or the lookup throws.
		return levelInfo[world][3];
	}
	
	public static boolean isLocked(int world, int level)
	{
		int worldLock = getWorldLockType(world);
		
		// Types 3 and 4 lock or unlock the whole world from one GameSettings flag, whatever the
		// level.
		if(worldLock == 3) return (GameSettings.isSoundOn() == false);
		else if(worldLock == 4) return (GameSettings.isVibrationOn() == false);
		
		// Level 0 is always open here. Levels 1..14 are locked for built-in rows 5 and up, so
		// world 5 level 1 is locked while every level of world 4 is open.
		return (isCustomWorld(world) == false && level > 0 && world >= 5);
	}
	
	public static Bitmap loadThumbnail(Context context, BitmapUtils bitmapUtils, int world, int level, int size)
	{
		// The level is checked first, for custom and built-in worlds alike.
		if(level < 0 || level >= 15)
			throw new IllegalArgumentException("Invalid level! Valid range: 0 - 14 - Actual: " + level);
		if(world >= 10000)
		{
			FileInputStream fileIn = null;
			// A saved image is decoded from its file, a slot for a new image is drawn as a light
			// plus sign on dark grey, and an empty slot is a plain dark tile.
			switch(getCustomLevelState(world, level))
			{
			case 0:
				int customWorld = world - 10000;
				try
				{
					// Opening is tried up to 5 times. A missing file throws FileNotFoundException,
					// which the catch below turns into a null result.
					for(int i = 0; i < 5; i++)
					{
						fileIn = context.openFileInput("custom" + customIds.get(customWorld * 15 + level) + ".jpg");
						if(fileIn == null) continue;
						break;
					}
					if(fileIn != null)
					{
						// The decoded image is stretched to a size x size square, and the source
						// is recycled so only dst remains. A file that does not decode gives null.
						Bitmap src = BitmapFactory.decodeStream(fileIn);
						try{fileIn.close();}catch(IOException e){}
						if(src == null) return null;
						Bitmap dst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(dst);
						canvas.drawBitmap(src, null, new Rect(0, 0, size, size), null);
						src.recycle();
						return dst;
					}
				}
				catch (FileNotFoundException e){}
				return null;
			case 1: case 3:
				Bitmap custom = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(custom);
				canvas.drawColor(0xFF333333);
				Paint paint = new Paint();
				paint.setColor(0xFF666666);
				// For size 100, the vertical bar spans x 45..55 and y 20..80, and the horizontal
				// bar spans x 20..80 and y 45..55, together forming a plus sign.
				float margin = size * 0.45f;
				canvas.drawRect(margin, size * 0.2f, size - margin, size - size * 0.2f, paint);
				canvas.drawRect(size * 0.2f, margin, size - size * 0.2f, size - margin, paint);
				return custom;
			case 2:
				Bitmap empty = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				empty.eraseColor(0xFF333333);
				return empty;
			}
		}
		if(world >= 0 && world < imageIds.length)
			return bitmapUtils.loadResource(getImageId(world, level), size, size);
		// A world that is neither custom nor a valid row index falls back to the images of row 0.
		return bitmapUtils.loadResource(getImageId(0, level), size, size);
	}
	
	//0 = saved image, 1 or 3 = slot for a new image, 2 = empty
	public static int getCustomLevelState(int world, int level)
	{
		if(world < 10000) throw new IllegalArgumentException("Invalid custom world!");
		int compareLevel = world - 10000;
		if(customWorldCount < compareLevel)
			throw new IllegalArgumentException("Invalid custom world! Valid range 10000 - " + (10000 + customWorldCount) + " - Actual: " + world);
		// lastLevel is the first free slot. In the partly filled world it equals the image count,
		// while in a full world it is 15, which no valid level reaches, so every level there is 0.
		// For example, with count 1 and 4 current images, world 10001 gives 0 for level 3, the
		// slot state for level 4, and 2 for level 5.
		int lastLevel = (customWorldCount == compareLevel) ? customLevelsInCurrentWorld : 15;
		if(level == lastLevel)
			return (customIds.size() < 1) ? 1 : 3;
		else if(level > lastLevel)
			return 2;
		return 0;
	}
	
	public static int getCustomId(int world, int level)
	{
		// There is no range check, so an index past the list end throws from ArrayList.
		return customIds.get((world - 10000) * 15 + level);
	}
	
	public static void deleteCustomLevel(Context context, int world, int level)
	{
		if(isCustomWorld(world) == false) return;
		// Only slots holding a saved image are deleted, and any other state returns at once.
		if(getCustomLevelState(world, level) != 0) return;
		// The index expression is an int, so remove takes it as a position and returns the stored
		// id that names the file.
		context.deleteFile("custom" + customIds.remove((world - 10000) * 15 + level) + ".jpg");
		customLevelsInCurrentWorld--;
		// If the partly filled world was already empty, the last full world becomes the partial
		// one with 14 images. Its order entry sits at index customWorldCount because custom
		// entries lead the list. For example, with 1 full world and 0 partial images, a delete
		// removes 10001 and leaves the count at 0.
		if(customLevelsInCurrentWorld < 0)
		{
			customLevelsInCurrentWorld = 14;
			getWorldOrder().remove(customWorldCount);
			customWorldCount--;
		}
	}
	
	public static void saveCustomImage(Context context, Bitmap bitmap)
	{
		// The number is taken before writing, so a failed save still uses it up and no file name
		// is reused.
		int imageId = nextFileId++;
		String fileName = "custom" + imageId + ".jpg";
		FileOutputStream out;

		boolean saved = false;
		try
		{
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			// Compression is tried up to 5 times, each from the start of the file, and stops at the
			// first attempt that writes the whole image.
			for(int i = 0; i < 5; i++)
			{
				try{out.getChannel().position(0); saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);}
				catch(Exception e){}
				if(saved == false) continue;
				break;
			}
			// A failed flush or close also counts as a failed save. The file stays on disk, but
			// its id is not recorded.
			try{out.flush();}catch(IOException e){saved = false;}
			try{out.close();}catch(IOException e){saved = false;}
		}
		catch(FileNotFoundException e)
		{
			// No id is recorded when the file cannot be opened.
			return;
		}
		// Nor when the image was not written whole.
		if(saved == false) return;
		
		customIds.add(imageId);
		customLevelsInCurrentWorld++;
		// Fifteen images fill a world, and the count restarts in a new one.
		if(customLevelsInCurrentWorld == 15)
		{
			customLevelsInCurrentWorld = 0;
			customWorldCount++;
			// The new entry goes at index customWorldCount, just after the existing custom
			// entries. For example, when the count becomes 1, 10001 goes in at index 1.
			getWorldOrder().add(customWorldCount, 10000 + customWorldCount);
		}
	}
	
	public static ArrayList<Integer> getCustomIds()
	{
		return customIds;
	}
	
	public static void restoreState(int customLevelCount, int nextFileId)
	{
		Worlds.nextFileId = nextFileId;
		
		// Splits the total image count, so 37 becomes 2 full worlds with 7 images in the current
		// one. customIds and any cached order are left unchanged.
		Worlds.customLevelsInCurrentWorld = customLevelCount % 15;
		Worlds.customWorldCount = customLevelCount / 15;
		if(customLevelsInCurrentWorld == 15)
		{
			Worlds.customLevelsInCurrentWorld = 0;
			if((customWorldCount * 15) < 1)
				Worlds.customWorldCount++;
		}
	}
	
	public static boolean isCustomWorld(int world)
	{
		// Any id of 10000 or more counts as custom, whether or not that world exists.
		return (world >= 10000);
	}
}
