package se.rx.imageine.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps three integer tables: counts, usages and limits. Each is keyed by one packed int per
 * (operation, arg1, arg2), and a missing entry reads as 0.
 */
public class CounterSet implements Cloneable {

	private final HashMap<Integer, Integer> counts;
	private final HashMap<Integer, Integer> usages;
    private final HashMap<Integer, Integer> limits;
	private final int id;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

	public CounterSet(int id) {
		this.id = id;
		counts = new HashMap<Integer, Integer>();
		usages = new HashMap<Integer, Integer>();
        limits = new HashMap<Integer, Integer>();
	}

	/**
	 * The maps are kept as given rather than copied.
	 */
	public CounterSet(int id, HashMap<Integer, Integer> counts,
			HashMap<Integer, Integer> usages, HashMap<Integer, Integer> limits) {
		this.id = id;
		this.counts = counts;
		this.usages = usages;
        this.limits = limits;
	}

	/**
	 * Keys stay distinct only while arg2 is 0 to 9 and operation is 0 to 99. For example,
	 * operation 3, arg1 2 and arg2 5 give 2035. A negative part throws.
	 */
	private int encodeKey(int operation, int arg1, int arg2) {
		if (operation < 0 || arg1 < 0 || arg2 < 0) {
			throw new IllegalArgumentException();
		}
		return arg1 * 1000 + operation * 10 + arg2;
	}
	
	public int getCount(int operation, int arg1, int arg2) {
		Integer val = counts.get(encodeKey(operation, arg1, arg2));
		return val == null ? 0 : val;
	}
	
	public void setCount(int operation, int arg1, int arg2, int value) {
		int key = encodeKey(operation, arg1, arg2);
		counts.put(key, value);
	}

	public int getUsage(int operation, int arg1, int arg2) {
		Integer val = usages.get(encodeKey(operation, arg1, arg2));
		return val == null ? 0 : val;
	}
	
	public void setUsage(int operation, int arg1, int arg2, int value) {
		int key = encodeKey(operation, arg1, arg2);
		usages.put(key, value);
	}

    public int getLimit(int operation, int arg1, int arg2) {
        Integer val = limits.get(encodeKey(operation, arg1, arg2));
        return val == null ? 0 : val;
    }

    public void setLimit(int operation, int arg1, int arg2, int value) {
        int key = encodeKey(operation, arg1, arg2);
        limits.put(key, value);
    }
	
	public void incrementCount(int operation, int arg1, int arg2) {
		setCount(operation, arg1, arg2, getCount(operation, arg1, arg2) + 1);
	}

    /**
     * A limit of 0 means no limit is set. The global move count and the usage grow even when the
     * call is rejected. On accept, moveCount becomes the new limit, so later calls pass only with
     * a smaller moveCount.
     */
    public boolean tryAccept(int operation, int arg1, int arg2, int moveCount) {
        GameSettings.incrementMoveCount();
        setUsage(operation, arg1, arg2, getUsage(operation, arg1, arg2) + 1);

        int moveLimit = getLimit(operation, arg1, arg2);
        if (moveLimit != 0 && moveCount >= moveLimit) {
            return false;
        }
        setLimit(operation, arg1, arg2, moveCount);
        return true;
    }

	public int getId() {
		return id;
	}

	/**
	 * The returned entry sets are live views of the maps.
	 */
	public Set<Map.Entry<Integer, Integer>> getCountEntries() {
		return counts.entrySet();
	}

	public Set<Map.Entry<Integer, Integer>> getUsageEntries() {
		return usages.entrySet();
	}

	public Set<Map.Entry<Integer, Integer>> getLimitEntries() {
		return limits.entrySet();
	}
	
	/**
	 * Object.clone copies field references, so the copy shares all three maps with this instance.
	 */
	public CounterSet copy() throws CloneNotSupportedException {
		return (CounterSet) super.clone();
	}

}
