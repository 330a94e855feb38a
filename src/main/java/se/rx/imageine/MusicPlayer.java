/*
 * Plays looping background music in layers through static MediaPlayer fields shared by every
 * caller. playMusic picks a music number from 1 to 4, releases whatever was loaded, creates the
 * players for that number and starts them. Numbers 3 and 4 load a base layer and a silent max
 * layer that start together, so setStressMix and setCalmMix switch between them by swapping
 * volumes. pauseMusic and resumeMusic act on both layers, and stopMusic releases them and resets
 * currentMusic so the next playMusic call reloads.
 */
package se.rx.imageine;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import se.rx.imageine.cache.GameSettings;

public class MusicPlayer {

	private static int playbackToken;

	private static SoundPool soundPool;

	private static int sfxTapId;

	private static int sfxWinId;

	private static int sfxLoseId;

	private static int sfxMoveId;

	private static int sfxPieceId;

	private static int sfxSnapId;

	private static int sfxButtonId;

	private static int sfxTimerId;

	private static int sfxAlertId;

	private static int sfxStartId;

	private static int sfxErrorId;

	private static int sfxShuffleId;

	private static int sfxRemoveId;

	private static int sfxCountId;

	private static int sfxDropId;

	private static int sfxFlipId;

	private static int sfxCheerId;

	private static int sfxMenuId;

	private static MediaPlayer primaryTrack;

	private static MediaPlayer secondaryTrack;
	
	private static MediaPlayer baseTrack;
	
	private static MediaPlayer stressMaxTrack;
	
	private static MediaPlayer currentTrack;

	private static MediaPlayer queuedTrack;
	
	/**
	 * Number of the music loaded into baseTrack and stressMaxTrack, or 0 when nothing is loaded;
	 * playMusic compares against it to avoid reloading.
	 */
	private static int currentMusic;
	
	public static void loadSounds(Context context) {
		
		if (soundPool == null) {
			GameSettings.isSoundEnabled();
		}
		
	}
	
	public static void pauseMusic() {
		if (baseTrack != null && baseTrack.isPlaying()) {
			baseTrack.pause();
		}
		if (stressMaxTrack != null && stressMaxTrack.isPlaying()) {
			stressMaxTrack.pause();
		}
	}

	/**
	 * Starts both layers even if only one was paused, so the muted max layer keeps running next to
	 * the base layer for a later volume swap.
	 */
	public static void resumeMusic() {
		if (baseTrack != null) {
			baseTrack.start();
		}
		if (stressMaxTrack != null) {
			stressMaxTrack.start();
		}
	}

	/**
	 * Resetting currentMusic to 0 means a later playMusic with the same number creates and starts
	 * fresh players instead of returning early.
	 */
	public static void stopMusic() {
		currentMusic = 0;
		if (baseTrack != null) {
			if (baseTrack.isPlaying()) {
				baseTrack.stop();
			}
			baseTrack.release();
			baseTrack = null;
		}
		if (stressMaxTrack != null) {
			if (stressMaxTrack.isPlaying()) {
				stressMaxTrack.stop();
			}
			stressMaxTrack.release();
			stressMaxTrack = null;
		}
	}

	public static void playMusic(Context context, int music) {
		if (!GameSettings.isMusicEnabled()) {
			return;
		}

		// Asking again for the music already loaded, for example playMusic(ctx, 3) twice, leaves
		// the running players untouched.
		if (currentMusic == music) {
			return;
		}
		
		currentMusic = music;
		
		// The old players are stopped and released before new ones are created, so no more than
		// one base and one max layer exist at a time.
		if (baseTrack != null) {
			if (baseTrack.isPlaying()) {
				baseTrack.stop();
			}
			baseTrack.release();
			baseTrack = null;
		}
		if (stressMaxTrack != null) {
			if (stressMaxTrack.isPlaying()) {
				stressMaxTrack.stop();
			}
			stressMaxTrack.release();
			stressMaxTrack = null;
		}
		
		switch (music) {
		case 1:
			baseTrack = MediaPlayer.create(context, R.raw.music_1_calm);
			break;
		case 2:
			baseTrack = MediaPlayer.create(context, R.raw.music_2_calm);
			break;
		case 3:
			baseTrack = MediaPlayer.create(context, R.raw.music_1_stress);
			stressMaxTrack = MediaPlayer.create(context, R.raw.music_1_stress_max);
			break;
		case 4:
			baseTrack = MediaPlayer.create(context, R.raw.music_2_stress);
			stressMaxTrack = MediaPlayer.create(context, R.raw.music_2_stress_max);
			break;
		// An unknown number leaves both layers released and currentMusic at 0, so nothing plays.
		default:
			currentMusic = 0;
			return;
		}
		
		// MediaPlayer.create returns null when it cannot create the player, so each layer is
		// checked before use.
		if (baseTrack != null) {
			baseTrack.setVolume(0.1f, 0.1f);
			baseTrack.setLooping(true);
		}
		if (stressMaxTrack != null) {
			// The max layer starts muted; both layers start at once so a stress switch only needs
			// to change volumes.
			stressMaxTrack.setVolume(0, 0);
			stressMaxTrack.setLooping(true);
		}
		
		if (baseTrack != null) {
			baseTrack.start();
		}
		if (stressMaxTrack != null) {
			stressMaxTrack.start();
		}
	}
	
	/**
	 * Changes volumes only when both layers exist and the base is playing, so music numbers 1 and
	 * 2 are left as they are.
	 */
	public static void setCalmMix() {
		if (baseTrack != null && stressMaxTrack != null) {
			 if (baseTrack.isPlaying()) {
				 baseTrack.setVolume(0.1f, 0.1f);
				 stressMaxTrack.setVolume(0, 0);
			 }
		}
	}

	public static void setStressMix() {
		if (baseTrack != null && stressMaxTrack != null) {
			 if (stressMaxTrack.isPlaying()) {
				 baseTrack.setVolume(0, 0);
				 stressMaxTrack.setVolume(0.1f, 0.1f);
			 }
		}
	}

	/**
	 * When a non-looping player finishes, releases it and makes queuedTrack the new looping
	 * currentTrack; looping players are left alone.
	 */
	private static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer playing) {
			if (playing == primaryTrack) {

				if (!primaryTrack.isLooping()) {
					primaryTrack.release();
					primaryTrack = null;
					currentTrack  = queuedTrack;
					currentTrack.setLooping(true);
					queuedTrack = null;
				}
			}
			else if (playing == secondaryTrack) {
				if (!secondaryTrack.isLooping()){
					secondaryTrack.release();
					secondaryTrack = null;
					currentTrack = queuedTrack;
					currentTrack.setLooping(true);
					queuedTrack = null;
				}
			}
		}
	};
}
