/*
 * Plain data with no behaviour: every field is public and read or set directly by its users. A new
 * instance starts with mode -1, meaning no saved game, and every other field at zero, which is
 * what a fresh process or a missing save leaves in place.
 */
package se.rx.imageine.cache;

/**
 * The resume pointer: which game was saved last and with what parameters. StateStore writes and
 * reads every field (section 5), SaveGame sets mode and configHash when it commits a save.
 */
public class GameConfig {

	/** Save slot of the game (0..7), or -1 when no game is saved. */
	public int mode = -1;
	/** Seed of the saved game. */
	public long seed;
	public int difficulty;
	/** The world (pack) of the image. */
	public int worldId;
	/** The image within the world. */
	public int imageIndex;
	public int level;
	/** The play style, GameSettings.getPlayStyle(). */
	public int playStyle;
	public int variant;
	/** Masked checksum of savegame.rxs, checked when the game is loaded. */
	public long configHash;
	/** The HUD's saved time and moves. */
	public int time;
	public int moves;
}
