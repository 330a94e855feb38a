package se.rx.imageine.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps three integer tables: counts, usages and records. Each is keyed by one packed int per
 * (gameMode, difficulty, playStyle), and a missing entry reads as 0.
 */
public class CounterSet implements Cloneable {

	private final HashMap<Integer, Integer> counts;
	private final HashMap<Integer, Integer> usages;
    private final HashMap<Integer, Integer> records;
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
        records = new HashMap<Integer, Integer>();
	}

	/**
	 * The maps are kept as given rather than copied.
	 */
	public CounterSet(int id, HashMap<Integer, Integer> counts,
			HashMap<Integer, Integer> usages, HashMap<Integer, Integer> records) {
		this.id = id;
		this.counts = counts;
		this.usages = usages;
        this.records = records;
	}

	/**
	 * Keys stay distinct only while playStyle is 0 to 9 and gameMode is 0 to 99. For example,
	 * gameMode 3, difficulty 2 and playStyle 5 give 2035. A negative part throws.
	 */
	private int encodeKey(int gameMode, int difficulty, int playStyle) {
		if (gameMode < 0 || difficulty < 0 || playStyle < 0) {
			throw new IllegalArgumentException();
		}
		return difficulty * 1000 + gameMode * 10 + playStyle;
	}
	
	public int getCount(int gameMode, int difficulty, int playStyle) {
		Integer val = counts.get(encodeKey(gameMode, difficulty, playStyle));
		return val == null ? 0 : val;
	}
	
	public void setCount(int gameMode, int difficulty, int playStyle, int value) {
		int key = encodeKey(gameMode, difficulty, playStyle);
		counts.put(key, value);
	}

	public int getUsage(int gameMode, int difficulty, int playStyle) {
		Integer val = usages.get(encodeKey(gameMode, difficulty, playStyle));
		return val == null ? 0 : val;
	}
	
	public void setUsage(int gameMode, int difficulty, int playStyle, int value) {
		int key = encodeKey(gameMode, difficulty, playStyle);
		usages.put(key, value);
	}

    public int getRecord(int gameMode, int difficulty, int playStyle) {
        Integer val = records.get(encodeKey(gameMode, difficulty, playStyle));
        return val == null ? 0 : val;
    }

    public void setRecord(int gameMode, int difficulty, int playStyle, int value) {
        int key = encodeKey(gameMode, difficulty, playStyle);
        records.put(key, value);
    }
	
	public void incrementCount(int gameMode, int difficulty, int playStyle) {
		setCount(gameMode, difficulty, playStyle, getCount(gameMode, difficulty, playStyle) + 1);
	}

    /**
     * A record of 0 means no record is set. The global move count and the usage grow even when
     * the call is rejected. On accept, score becomes the new record, so later calls pass only with
     * a smaller score.
     */
    public boolean tryAccept(int gameMode, int difficulty, int playStyle, int score) {
        GameSettings.incrementMoveCount();
        setUsage(gameMode, difficulty, playStyle, getUsage(gameMode, difficulty, playStyle) + 1);

        int record = getRecord(gameMode, difficulty, playStyle);
        if (record != 0 && score >= record) {
            return false;
        }
        setRecord(gameMode, difficulty, playStyle, score);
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

	public Set<Map.Entry<Integer, Integer>> getRecordEntries() {
		return records.entrySet();
	}
	
	/**
	 * Object.clone copies field references, so the copy shares all three maps with this instance.
	 */
	public CounterSet copy() throws CloneNotSupportedException {
		return (CounterSet) super.clone();
	}

}
