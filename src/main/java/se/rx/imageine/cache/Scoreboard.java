/*
 * Collects up to maxPlayers scores, names each one "Player n" in the order it arrives, and ranks
 * them from lowest to highest with a score of 0 placed last. Once the board holds maxPlayers
 * scores, further ones are dropped. getRanking sorts the stored list in place and returns it.
 */
package se.rx.imageine.cache;

import java.util.ArrayList;
import java.util.Collections;

public class Scoreboard
{
	private int maxPlayers;
	private int playerCount;
	private long seed;
	private ArrayList<PlayerScore> players;
	
	public Scoreboard(int maxPlayers, long seed)
	{
		this.maxPlayers = maxPlayers;
		this.seed = seed;
		players = new ArrayList<PlayerScore>();
	}
	
	public class PlayerScore implements Comparable
	{
		private String name;
		private int score;
		
		public PlayerScore(int index, int score)
		{
			name = "Player " + (index + 1);
			this.score = score;
		}
		
		public int getScore(){return score;}
		public String getName(){return name;}
		public int compareScore(PlayerScore other)
		{
			//Lower score is better, 0 is always worst
			if(score == 0 || other.getScore() == 0)
			{
				// When either score is 0, equal scores give 0, and otherwise the zero score
				// compares as greater. For example, 0 against 12 gives 1, so 12 ranks ahead.
				return score == other.getScore() ? 0 : score == 0 ? 1 : -1;
			}
			return ((Integer)score).compareTo(other.getScore());
		}
		@Override
		public int compareTo(Object other)
		{
			return compareScore((PlayerScore)other);
		}
	}
	
	public void addPlayer(int score)
	{
		if(playerCount < maxPlayers)
		{
			// The index is read before the increment, so the first score is named "Player 1".
			players.add(new PlayerScore(playerCount, score));
			playerCount++;
		}
	}
	
	public boolean isFull()//determine if all players have submitted their scores
	{
		return (playerCount >= maxPlayers);
	}
	
	public int getPlayerCount(){return playerCount;}
	public long getSeed(){return seed;}
	public ArrayList<PlayerScore> getRanking()
	{
		// Collections.sort is stable, so equal scores keep the order in which they were submitted.
		Collections.sort(players);
		return players;
	}
}
