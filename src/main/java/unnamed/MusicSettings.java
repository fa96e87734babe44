package unnamed;

public final class MusicSettings extends GameScreen {
    private static final String[] TRACK_FILES = {"/res/menu.mid", "/res/c_menu.mid", "/res/q_menu.mid", "/res/options.mid", "/res/lose.mid", "/res/win.mid"};
    private static final int[][] TRACK_TABLE = new int[][]{{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0}};
    private static final boolean[] TRACK_LOOPS = new boolean[]{true, true, true, false, true, true};
    public int menuTrack = -1;
    public int cMenuTrack = -1;
    public int qMenuTrack = -1;
    public int leftEnergy = -1;
    public int rightEnergy = -1;
    public int totalEnergy = -1;
    public int winTrack = -1;

    public MusicSettings() {
        this.menuTrack = 0;
        this.cMenuTrack = 1;
        this.qMenuTrack = 2;
        this.totalEnergy = 4;
        this.winTrack = 5;
        this.leftEnergy = this.qMenuTrack;
        this.rightEnergy = this.cMenuTrack;
        this.engine = new SoundPlayer(TRACK_FILES, TRACK_TABLE, TRACK_LOOPS, false, null);
        this.stateProvider = new Recorder();
        this.controller = new GameScreen2(this);
    }

}
