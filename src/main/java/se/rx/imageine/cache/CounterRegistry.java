package se.rx.imageine.cache;

import java.util.Collection;
import java.util.HashMap;

/**
 * Holds one CounterSet per level. Custom worlds go in premiumCaches and all others in
 * normalCaches, so equal keys from the two kinds never collide.
 */
public class CounterRegistry {
	
	private static HashMap<Integer, CounterSet> normalCaches = new HashMap<Integer, CounterSet> ();
	private static HashMap<Integer, CounterSet> premiumCaches = new HashMap<Integer, CounterSet> ();

    public static int makeKey(int worldId, int levelId) {
        if (Worlds.isCustomWorld(worldId))  {
            return Worlds.getCustomId(worldId, levelId);
        }
        // Keys are distinct only while levelId is 0 to 14. For example, world 2, level 3 gives 33.
        return worldId * 15 + levelId;
    }
    
    public static Collection<CounterSet> getNormalCaches() {
    	return normalCaches.values();
    }
    
    public static Collection<CounterSet> getPremiumCaches() {
    	return premiumCaches.values();
    }
	
	/**
	 * Replaces any set already registered under the same id.
	 */
	public static void registerNormal(CounterSet cache) {
		normalCaches.put(cache.getId(), cache);
	}
	
	public static void registerPremium(CounterSet cache) {
		premiumCaches.put(cache.getId(), cache);
	}
	
	/**
	 * Returns 0 when the level has no set yet.
	 */
	public static int getLimit(int moveCount, int worldId, int levelId, int operation, int arg1) {
		CounterSet cache = findCache(worldId, levelId);
		if (cache != null) {
			return cache.getLimit(moveCount, operation, arg1);
		}
		return 0;
	}
	
	public static CounterSet findCache(int worldId, int levelId) {
        if (Worlds.isCustomWorld(worldId)) {
		    return premiumCaches.get(makeKey(worldId, levelId));
        }
        return normalCaches.get(makeKey(worldId, levelId));
	}
	
	public static void recordCount(int moveCount, int worldId, int levelId, int operation, int arg1) {
		CounterSet cache = findCache(worldId, levelId);
		// The set is created lazily in the same map that findCache searches, so later lookups find
		// it.
		if (cache == null) {
			int id = makeKey(worldId, levelId);
			cache = new CounterSet(id);
            if (Worlds.isCustomWorld(worldId)) {
                premiumCaches.put(id, cache);
            } else {
                normalCaches.put(id, cache);
            }
		}
		cache.incrementCount(moveCount, operation, arg1);
	}

    public static boolean tryRecord(int moveCount, int worldId, int levelId, int operation, int arg1, int limit) {
        CounterSet cache = findCache(worldId, levelId);
        if (cache == null) {
            int id = makeKey(worldId, levelId);
            cache = new CounterSet(id);
            if (Worlds.isCustomWorld(worldId)) {
                premiumCaches.put(id, cache);
            } else {
                normalCaches.put(id, cache);
            }
        }
        return cache.tryAccept(moveCount, operation, arg1, limit);
    }
}
