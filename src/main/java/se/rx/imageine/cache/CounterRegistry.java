/*
 * Keeps one counter set per level in two static maps and routes play events to them. Each call
 * turns (worldId, levelId) into a key with makeKey, looks it up in the map for that world kind,
 * creates and stores a new set on first write, and hands the counting or record check to that set.
 */
package se.rx.imageine.cache;

import java.util.Collection;
import java.util.HashMap;

/**
 * Holds one CounterSet per level. Custom worlds go in customCaches and all others in
 * normalCaches, so equal keys from the two kinds never collide.
 */
public class CounterRegistry {
	
	private static HashMap<Integer, CounterSet> normalCaches = new HashMap<Integer, CounterSet> ();
	private static HashMap<Integer, CounterSet> customCaches = new HashMap<Integer, CounterSet> ();

    /**
     * Normal worlds pack 15 levels per world, so world 2, level 4 gives 34; keys stay distinct
     * only while levelId is 0 to 14, since world 1, level 15 and world 2, level 0 both give 30.
     */
    public static int makeKey(int worldId, int levelId) {
        if (Worlds.isCustomWorld(worldId))  {
            return Worlds.getCustomId(worldId, levelId);
        }
        return worldId * 15 + levelId;
    }
    
    public static Collection<CounterSet> getNormalCaches() {
    	return normalCaches.values();
    }
    
    public static Collection<CounterSet> getCustomCaches() {
    	return customCaches.values();
    }
	
	/**
	 * Stores under the set's own id rather than makeKey, so findCache finds it only when that id
	 * equals makeKey for its level.
	 */
	public static void registerNormal(CounterSet cache) {
		normalCaches.put(cache.getId(), cache);
	}
	
	public static void registerCustom(CounterSet cache) {
		customCaches.put(cache.getId(), cache);
	}
	
	/**
	 * A level with no set yet reads as 0, the same value a set uses for no record.
	 */
	public static int getRecord(int gameMode, int worldId, int levelId, int difficulty, int playStyle) {
		CounterSet cache = findCache(worldId, levelId);
		if (cache != null) {
			return cache.getRecord(gameMode, difficulty, playStyle);
		}
		return 0;
	}
	
	public static CounterSet findCache(int worldId, int levelId) {
        if (Worlds.isCustomWorld(worldId)) {
		    return customCaches.get(makeKey(worldId, levelId));
        }
        return normalCaches.get(makeKey(worldId, levelId));
	}
	
	public static void recordCount(int gameMode, int worldId, int levelId, int difficulty, int playStyle) {
		CounterSet cache = findCache(worldId, levelId);
		if (cache == null) {
			int id = makeKey(worldId, levelId);
			cache = new CounterSet(id);
            if (Worlds.isCustomWorld(worldId)) {
                customCaches.put(id, cache);
            } else {
                normalCaches.put(id, cache);
            }
		}
		cache.incrementCount(gameMode, difficulty, playStyle);
	}

    /**
     * Creates the set on first use as recordCount does, so a level's first score is always
     * accepted.
     */
    public static boolean tryRecord(int gameMode, int worldId, int levelId, int difficulty, int playStyle, int score) {
        CounterSet cache = findCache(worldId, levelId);
        if (cache == null) {
            int id = makeKey(worldId, levelId);
            cache = new CounterSet(id);
            if (Worlds.isCustomWorld(worldId)) {
                customCaches.put(id, cache);
            } else {
                normalCaches.put(id, cache);
            }
        }
        return cache.tryAccept(gameMode, difficulty, playStyle, score);
    }
}
