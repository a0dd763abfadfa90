/*
 * Plays the game's sound effects through one static SoundPool that holds up to 10 streams.
 * loadSounds maps each raw resource id to the id the pool assigns it. The play methods look that
 * id up and play it only when AppSettings reports sound enabled. Before loadSounds has run the
 * lookup yields null and the unboxing throws, which the catch absorbs, so nothing plays.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.privitix.mahjong.game.AppSettings;
import com.privitix.mahjong.game.R;

import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {

	private static SoundPool soundPool;
	private static Map soundIds;
	private static boolean loaded = false;
 
	static {
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundIds = new HashMap();
	}

	public static void loadSounds(Context context) {

		// The loaded flag makes later calls do nothing, so each sound is loaded once, with the
		// first caller's context.
		if (!loaded) {
			soundIds.put(R.raw.cg_ding1, 	 soundPool.load(context, R.raw.cg_ding1, 1));
			soundIds.put(R.raw.cg_ding2, 	 soundPool.load(context, R.raw.cg_ding2, 1));
			soundIds.put(R.raw.clear_selection, soundPool.load(context, R.raw.clear_selection, 1));
			soundIds.put(R.raw.clear_tile, 	 soundPool.load(context, R.raw.clear_tile, 1));
			soundIds.put(R.raw.click_button,    soundPool.load(context, R.raw.click_button, 1));
			soundIds.put(R.raw.click_tile_fail, soundPool.load(context, R.raw.click_tile_fail, 1));
			soundIds.put(R.raw.click_tile_ok,   soundPool.load(context, R.raw.click_tile_ok, 1));
			soundIds.put(R.raw.locked_layer,		soundPool.load(context, R.raw.locked_layer, 1));
			soundIds.put(R.raw.lost, 			soundPool.load(context, R.raw.lost, 1));
			soundIds.put(R.raw.show_hints, 		soundPool.load(context, R.raw.show_hints, 1));		
			soundIds.put(R.raw.shuffle_ok, 		soundPool.load(context, R.raw.shuffle_ok, 1));			
			soundIds.put(R.raw.win, 			soundPool.load(context, R.raw.win, 1));
			loaded = true;
		}
	}

	private static int playSound(int rawResourceId, int loopCount) {

		try {
			if (AppSettings.getInstance().isSoundEnabled()) {
				// Plays at full volume on both channels, priority 1 and normal rate; returns the
				// pool's stream id, or -1 when sound is off or an exception was caught.
				return soundPool.play(((Integer)SoundPlayer.soundIds.get(rawResourceId)).intValue(),
									1.0f, 1.0f, 1, loopCount, 1.0f);
			}
		} catch(Exception ex) {
		}
		
		return -1;
	}

	public static void playTileOk() {
		playSound(R.raw.click_tile_ok, 0);		
	}
	
	public static void playTileFail() {
		playSound(R.raw.click_tile_fail, 0);		
	}

	public static void playClearTile() {
		playSound(R.raw.clear_tile, 0);		
	}

	public static void playWin() {
		playSound(R.raw.win, 0);		
	}
	
	public static void playLost() {
		playSound(R.raw.lost, 0);		
	}

	public static void playClickButton() {
		playSound(R.raw.click_button, 0);		
	}

	public static void playLockedLayer() {
		playSound(R.raw.locked_layer, 0);		
	}

	public static void playClearSelection() {
		playSound(R.raw.clear_selection, 0);		
	}
	
	public static void playSelectionCleared() {
		playClearSelection();
	}
	
	public static void playShowHints() {
		playSound(R.raw.show_hints, 0);		
	}

	public static void playShuffleOk() {
		
		try {
			if (AppSettings.getInstance().isSoundEnabled()) {
				// Same as playSound but at rate 0.5, which is half speed, and only
				// NullPointerException is caught.
				soundPool.play(((Integer)SoundPlayer.soundIds.get(R.raw.shuffle_ok)).intValue(),
									1.0f, 1.0f, 1, 0, 0.5f);
			}
		} catch(NullPointerException ex) {}
		
	}

	public static void playShuffle() {
		playShuffleOk();
	}
}
