package util;

/** Text ids (lines of /res/txt.lang) that GameScreen2 reads through tables. */
public final class TextIds {

	/** Track names, one per level; the length is the level count (= Game.levelCount, 6). */
	public static final int[] levelNames = {96, 97, 98, 99, 100, 101};

	/** [0] how to unlock the next track, [1] next track unlocked, [2] track locked in quick race. */
	public static final int[] hintIds = {133, 134, 135};

	/** Names of the 20 achievements (Unlocks 0..19). */
	public static final int[] achievementNames = {113, 114, 115, 116, 117, 118, 119, 120, 121, 122,
			123, 124, 125, 126, 127, 128, 129, 130, 131, 132};

	/**
	 * Only static tables live here; the private constructor keeps it from being instantiated.
	 */
	private TextIds() {
	}
}
