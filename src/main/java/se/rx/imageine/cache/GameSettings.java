/*
 * Holds game-wide state in static fields that the whole app shares: audio and tutorial toggles,
 * the chosen game mode, play style, board size level, the picked world and image, a move counter,
 * and a selected difficulty index for each mode. getTimeLimit and getMoveLimit read their limits
 * from tables keyed by gameMode and sizeLevel, and getDifficultyValue looks up the current mode's
 * selected index in difficultyLevels. setGameMode must be given a valid row index before any
 * mode-dependent call, because gameMode starts at -1. Nothing here is synchronized, and several
 * getters hand out the live arrays.
 */
package se.rx.imageine.cache;

public class GameSettings
{
	public static Scoreboard scoreboard;
	
	/**
	 * Each row belongs to one game-mode index, eight rows in all, and its values rise from left to
	 * right. A row's length sets the valid selected levels for that mode. For example, mode 2 with
	 * selected level 1 gives 6.
	 */
	public static final int difficultyLevels[][] = new int[][]
    {
		{3, 4, 5, 6, 7, 8, 9, 10},
		{2, 3, 4, 5, 6},
		{4, 6, 8},
		{3, 4, 5, 6, 7},
		{5, 9, 14, 20, 27, 35},
		{2, 4, 6, 8, 10},
		{2, 3, 4, 5, 7, 9},
		{8, 12, 24, 40, 60},
    };
	
	//Settings that can be turned off/on
	public static boolean soundEnabled = true;	
	public static boolean musicEnabled = true;
	public static boolean tutorialEnabled = false;
	
	public static boolean paid = false;
	/**
	 * Public and mutable, and getWorldFlags returns this same array, so a write through either
	 * path is seen by every reader.
	 */
	public static int[] worldFlags = new int[]{1, 2, 2, 0, 0, 0, 0, 0};
	
	/**
	 * Selected level for each game mode, kept while switching modes. getSelectedLevels returns this
	 * array itself.
	 */
	private static int[] selectedLevels = new int[difficultyLevels.length];
	
	/**
	 * Created once when the class loads, and getPreferences always returns this one instance.
	 */
	private static GameConfig preferences = new GameConfig();
	
	/**
	 * -1 means no mode is chosen yet. The limit methods throw, and the selected-level methods
	 * index the arrays with -1, until this is set to 0..5 for the limits or 0..7 for the
	 * difficulty tables.
	 */
	private static int gameMode = -1;
	private static int playStyle = 4;
	/**
	 * The limit tables have entries only for size levels 2, 3 and 4, and any other value makes
	 * getTimeLimit and getMoveLimit throw.
	 */
	private static int sizeLevel = 2;
	private static int lastSizeLevel = 2;
	
	private static int worldId = 0;
	private static int imageIndex = 0;
	
	private static boolean showHints = false;
	private static boolean reachedGoal = false;
	private static boolean tutorialShown = false;
	private static boolean adsEnabled = false;
	private static boolean gameOver = false;
	private static boolean newRecord = false;
	/**
	 * Worlds.isLocked reads this for worlds of lock type 3, and reads vibrationOn for lock type 4.
	 * These flags are separate from soundEnabled.
	 */
	private static boolean soundOn = false;
	private static boolean vibrationOn = false;
	
	/**
	 * Worlds.getWorldOrder reads this count only when it first builds its cached order, and moves
	 * lock type 3 worlds to the front once the count is above 2.
	 */
	private static long moveCount = 0L;
	
	private static int controlScheme = 0;
	
	/**
	 * Every mode returns 120, 150 or 220 seconds for sizes 2, 3 and 4, except mode 4, whose size 4
	 * gives 180. Any other combination, including gameMode -1, falls out of the switch into the
	 * exception.
	 */
	public static int getTimeLimit()
	{
		switch(gameMode)
		{
			case 0:
			{
				switch(sizeLevel)
				{
					case 2: return 120;
					case 3: return 150;
					case 4: return 220;
				}
				break;
			}
			case 1:
			{
				switch(sizeLevel)
				{
					case 2: return 120;
					case 3: return 150;
					case 4: return 220;
				}
				break;
			}
			case 2:
			{
				switch(sizeLevel)
				{
					case 2: return 120;
					case 3: return 150;
					case 4: return 220;
				}
				break;
			}
			case 3:
			{
				switch(sizeLevel)
				{
					case 2: return 120;
					case 3: return 150;
					case 4: return 220;
				}
				break;
			}
			case 4:
			{
				switch(sizeLevel)
				{
					case 2: return 120;
					case 3: return 150;
					case 4: return 180;
				}
				break;
			}
			case 5:
			{
				switch(sizeLevel)
				{
					case 2: return 120;
					case 3: return 150;
					case 4: return 220;
				}
				break;
			}
		}
		throw new IllegalStateException();
	}
	
	/**
	 * The limits differ per mode. For example, mode 2 with size 3 gives 50 and mode 5 with size 4
	 * gives 60. An unknown mode or size throws, as in getTimeLimit.
	 */
	public static int getMoveLimit()
	{
		switch(gameMode)
		{
			case 0:
			{
				switch(sizeLevel)
				{
					case 2: return 50;
					case 3: return 65;
					case 4: return 95;
				}
				break;
			}
			case 1:
			{
				switch(sizeLevel)
				{
					case 2: return 120;
					case 3: return 150;
					case 4: return 180;
				}
				break;
			}
			case 2:
			{
				switch(sizeLevel)
				{
					case 2: return 30;
					case 3: return 50;
					case 4: return 100;
				}
				break;
			}
			case 3:
			{
				switch(sizeLevel)
				{
					case 2: return 120;
					case 3: return 150;
					case 4: return 220;
				}
				break;
			}
			case 4:
			{
				switch(sizeLevel)
				{
					case 2: return 120;
					case 3: return 150;
					case 4: return 180;
				}
				break;
			}
			case 5:
			{
				switch(sizeLevel)
				{
					case 2: return 30;
					case 3: return 45;
					case 4: return 60;
				}
				break;
			}
		}
		throw new IllegalStateException();
	}
	
	public static GameConfig getPreferences()
	{
		return preferences;
	}
	
	public static void setSoundOn(boolean soundOn)
	{
		GameSettings.soundOn = soundOn;
	}

	public static boolean isSoundOn()
	{
		return soundOn;
	}
	
	public static void setVibrationOn(boolean vibrationOn)
	{
		GameSettings.vibrationOn = vibrationOn;
	}

	public static boolean isVibrationOn()
	{
		return vibrationOn;
	}
	
	public static void setMoveCount(long moveCount)
	{
		GameSettings.moveCount = moveCount;
	}
	public static void incrementMoveCount()
	{
		// The counter stops at Long.MAX_VALUE instead of wrapping round to Long.MIN_VALUE.
		if(moveCount < Long.MAX_VALUE)
			moveCount++;
	}
	public static long getMoveCount()
	{
		return moveCount;
	}
	
	public static int getControlScheme()
	{
		return controlScheme;
	}
	
	public static void setControlScheme(int controlScheme)
	{
		GameSettings.controlScheme = controlScheme;
	}
	
/*-----------------------------------------------------------------------------------------*/
	public static void setGameMode(int gameMode)
	{
		GameSettings.gameMode = gameMode;
	}
	
	public static int getGameMode()
	{
		return gameMode;
	}
/*-----------------------------------------------------------------------------------------*/
	public static void setPlayStyle(int playStyle)
	{
		GameSettings.playStyle = playStyle;
	}
	
	public static int getPlayStyle()
	{
		return playStyle;
	}
/*-----------------------------------------------------------------------------------------*/	
	public static void setSelectedLevel(int selectedLevel)
	{
		// An out-of-range index is dropped silently and the previous selection stays. The bound
		// comes from the current mode's row, so mode 2 accepts only 0..2.
		if(selectedLevel < 0 || selectedLevel >= difficultyLevels[gameMode].length)
			return;
		selectedLevels[gameMode] = selectedLevel;
	}
	
	public static int getDifficultyValue()
	{
		// For example, mode 4 with selected level 3 gives 20.
		return difficultyLevels[gameMode][getSelectedLevel()];
	}
	
	public static int getSelectedLevel()
	{
		return selectedLevels[gameMode];
	}
	
	public static int[] getSelectedLevels()
	{
		// This is the live array, so a caller's writes change the stored selections and skip the
		// range check in setSelectedLevel.
		return selectedLevels;
	}
/*-----------------------------------------------------------------------------------------*/	
	public static void setSelectedImage(int worldId, int imageIndex)
	{
		GameSettings.worldId = worldId;
		GameSettings.imageIndex = imageIndex;
	}
	
	public static int getWorldId()
	{
		return worldId;
	}
	
	public static int getImageIndex()
	{
		return imageIndex;
	}
/*-----------------------------------------------------------------------------------------*/
	/**
	 * @param soundEnabled the soundEnabled to set
	 */
	public static void setSoundEnabled(boolean soundEnabled)
	{
		GameSettings.soundEnabled = soundEnabled;
	}

	/**
	 * @return the soundEnabled
	 */
	public static boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	/**
	 * @param musicEnabled the musicEnabled to set
	 */
	public static void setMusicEnabled(boolean musicEnabled)
	{
		GameSettings.musicEnabled = musicEnabled;
	}

	/**
	 * @return the musicEnabled
	 */
	public static boolean isMusicEnabled()
	{
		return musicEnabled;
	}

	/**
	 * @param tutorialEnabled the tutorialEnabled to set
	 */
	public static void setTutorialEnabled(boolean tutorialEnabled)
	{
		GameSettings.tutorialEnabled = tutorialEnabled;
	}

	/**
	 * @return the tutorialEnabled
	 */
	public static boolean isTutorialEnabled()
	{
		return tutorialEnabled;
	}

	/**
	 * @return the paid
	 */
	public static boolean isPaid()
	{
		return paid;
	}

	/**
	 * @return the scoreboard
	 */
	public static Scoreboard getScoreboard()
	{
		return scoreboard;
	}

	/**
	 * @return the worldFlags
	 */
	public static int[] getWorldFlags()
	{
		return worldFlags;
	}
}
