/*
 * Configures the game screen's music: it maps each screen role to a row of the six-track table and
 * builds the SoundPlayer, state provider and controller from it. Each table row is {file index,
 * mime index, skip flag}; mime index 0 selects the first entry of SoundPlayer's mime list, and a
 * skip flag of 0 lets the row load. Challenge reuses the garage track (2) and race reuses the
 * select track (1); row 3, the only non-looping one, is given to no field here.
 */
package unnamed;

public final class MusicSettings extends GameScreen {
    private static final String[] TRACK_FILES = {"/res/menu.mid", "/res/c_menu.mid", "/res/q_menu.mid", "/res/options.mid", "/res/lose.mid", "/res/win.mid"};
    private static final int[][] TRACK_TABLE = new int[][]{{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0}};
    private static final boolean[] TRACK_LOOPS = new boolean[]{true, true, true, false, true, true};
    public int menuTrack = -1;
    public int selectTrack = -1;
    public int garageTrack = -1;
    public int challengeTrack = -1;
    public int raceTrack = -1;
    public int retryTrack = -1;
    public int finishTrack = -1;

    public MusicSettings() {
        this.menuTrack = 0;
        this.selectTrack = 1;
        this.garageTrack = 2;
        this.retryTrack = 4;
        this.finishTrack = 5;
        this.challengeTrack = this.garageTrack;
        this.raceTrack = this.selectTrack;
        this.soundPlayer = new SoundPlayer(TRACK_FILES, TRACK_TABLE, TRACK_LOOPS, false, null);
        this.stateProvider = new Recorder();
        this.controller = new GameScreen2(this);
    }

}
