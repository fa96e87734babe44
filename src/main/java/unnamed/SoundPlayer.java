/*
 * Plays sounds described by rows of {file index, mime index, skip flag}, either with one Player
 * per row or with a single streaming Player rebuilt whenever the track changes. The constructor
 * always leaves streamMode true, so nothing is loaded up front and play loads each track on demand
 * into streamingPlayer. play stops the previous track, rewinds and starts the new one, and records
 * currentIndex, startTime and isPlaying; stopSound, releaseSound and releaseAll undo that. The
 * active flag gates playback: while it is false, play only records the index, so resume can start
 * a looping track later. Errors are logged through DebugLog instead of being thrown.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
    /**
     * Read once per instance to seed active; loadSound does nothing while it is false.
     */
    public static boolean soundSupported = true;
    public static boolean vibraSupported = true;
    /**
     * Level passed to each VolumeControl; at 0 players are prepared but never started.
     */
    public int volume = 80;
    private boolean active = true;
    private String[] files = null;
    /**
     * Indexed by track: column 0 picks the file, column 1 the mime type, and a column 2 value of 1
     * means the row is never loaded, played or stopped.
     */
    private int[][] sounds = null;
    private boolean[] loops = null;
    private static final String[] mimes = new String[]{"audio/midi", "audio/amr", "audio/mmf", "audio/x-wav"};
    private Player[] players = null;
    private Player streamingPlayer = null;
    private boolean streamMode = false;
    /**
     * Index of the track last requested, or -1 when none.
     */
    private int currentIndex = -1;
    private PlayerListener listener;
    public long startTime;
    public boolean isPlaying = false;

    public SoundPlayer(String[] files, int[][] soundsList, boolean[] loopFlags, boolean streamMode, PlayerListener playerListener) {
        // The playerListener argument is not stored, so no listener gets attached to players.
        this.listener = null;
        this.active = soundSupported;
        this.files = files;
        this.sounds = soundsList;
        this.loops = loopFlags;
        this.streamMode = false;
        // streamMode ends true whatever argument was passed, so the check below never calls
        // loadSounds.
        this.streamMode = true;

        if (!this.streamMode) {
            this.loadSounds();
        }

    }

    private void loadSounds() {
        try {
            this.players = new Player[this.sounds.length];

            for (int i = 0; i < this.sounds.length; ++i) {
                // Each row's first column is passed as the row to load; in the table MusicSettings
                // builds, row i has file index i.
                this.loadSound(this.sounds[i][0]);
            }
        } catch (Exception e) {
            DebugLog.logError(e, "loadSounds");
        }

    }

    private void loadSound(int index) {
        if (soundSupported) {
            InputStream inputStream = null;

            try {
                if (this.sounds[index][2] != 1) {
                    create:
                    {
                        // A missing resource leaves the player unset; play then returns early in
                        // per-player mode.
                        if ((inputStream = this.getClass().getResourceAsStream(this.files[this.sounds[index][0]])) == null) {
                            break create;
                        }

                        // A loop count of -1 repeats until stopped, 1 plays once.
                        int loopCount = this.loops[index] ? -1 : 1;
                        if (!this.streamMode) {
                            // Any earlier player for this row is freed before being replaced, so
                            // reloading does not leak a player.
                            if (this.players[index] != null) {
                                this.players[index].deallocate();
                                this.players[index].close();
                                this.players[index] = null;
                            }

                            this.players[index] = Manager.createPlayer(inputStream, mimes[this.sounds[index][1]]);
                            // Realizing and prefetching here makes the later start quicker and
                            // lets the volume control be fetched.
                            this.players[index].realize();
                            this.players[index].prefetch();
                            VolumeControl volumeControl = (VolumeControl) this.players[index].getControl("VolumeControl");
                            volumeControl.setLevel(this.volume);
                            this.players[index].setLoopCount(loopCount);
                            if (this.listener != null) {
                                this.players[index].addPlayerListener(this.listener);
                            }
                        } else {
                            if (this.streamingPlayer != null) {
                                this.streamingPlayer.deallocate();
                                this.streamingPlayer.close();
                                this.streamingPlayer = null;
                            }

                            this.streamingPlayer = Manager.createPlayer(inputStream, mimes[this.sounds[index][1]]);
                            this.streamingPlayer.realize();
                            this.streamingPlayer.prefetch();
                            VolumeControl volumeControl = (VolumeControl) this.streamingPlayer.getControl("VolumeControl");
                            volumeControl.setLevel(this.volume);
                            this.streamingPlayer.setLoopCount(loopCount);
                            if (this.listener != null) {
                                this.streamingPlayer.addPlayerListener(this.listener);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(e, "createPlayer");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }

            }

        }
    }

    public void run() {
    }

    public void play(int index) {
        if (index >= 0 && index < this.loops.length) {
            try {
                int playCount = this.loops[index] ? -1 : 1;
                // Proceeds if the new track loops, nothing is current, or the current track does
                // not loop; so a one-shot never interrupts a looping track. Example: menu (0,
                // loops) is current and play(3) is called: playCount is 1, currentIndex is 0 and
                // loops[0] is true, so nothing happens.
                if (playCount <= 0 || this.currentIndex < 0 || !this.loops[this.currentIndex]) {
                    // While inactive nothing sounds, but the index is kept so resume can start it
                    // later.
                    if (!this.active) {
                        this.currentIndex = index;
                    } else if (index != -1) {
                        if (this.sounds[index][2] != 1) {
                            if (!this.streamMode) {
                                if (this.players[index] == null) {
                                    this.loadSound(index);
                                }

                                // Still null after loading (missing file or creation failure):
                                // return without changing currentIndex.
                                if (this.players[index] == null) {
                                    return;
                                }

                                if (index != this.currentIndex && this.currentIndex != -1) {
                                    this.stopSound(this.currentIndex);
                                }

                                // A player already running is left alone rather than restarted
                                // from the start.
                                if (this.players[index].getState() != Player.STARTED) {
                                    this.players[index].prefetch();
                                    // Rewinds so a track played again starts from the beginning.
                                    if (this.players[index].getMediaTime() != 0L) {
                                        resetTime(this.players[index], 0);
                                    }

                                    this.setVolume(this.players[index]);
                                    // With volume 0 the player is prepared but not started, yet
                                    // startTime, isPlaying and currentIndex are still updated.
                                    if (this.volume > 0) {
                                        this.players[index].start();
                                    }

                                    this.startTime = System.currentTimeMillis();
                                    // isPlaying is true only for one-shot tracks; looping tracks
                                    // leave it false.
                                    this.isPlaying = playCount > 0;
                                }
                            } else {
                                // Switching tracks stops the old one, which in stream mode also
                                // closes the shared player if it was running.
                                if (this.streamingPlayer != null && this.currentIndex != index) {
                                    this.stopSound(this.currentIndex);
                                    this.currentIndex = -1;
                                }

                                // Rebuilds the shared player when there is none or it holds a
                                // different track.
                                if (this.streamingPlayer == null || this.currentIndex != index) {
                                    this.loadSound(index);
                                }

                                if (this.streamingPlayer.getState() != Player.STARTED) {
                                    this.streamingPlayer.prefetch();
                                    if (this.streamingPlayer.getMediaTime() != 0L) {
                                        resetTime(this.streamingPlayer, 0);
                                    }

                                    this.setVolume(this.streamingPlayer);
                                    if (this.volume > 0 && this.streamingPlayer.getState() != Player.STARTED) {
                                        this.streamingPlayer.start();
                                    }

                                    this.startTime = System.currentTimeMillis();
                                    this.isPlaying = playCount > 0;
                                }
                            }

                            this.currentIndex = index;
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(e, "playSound");
            }
        }

    }

    /**
     * Rewinds to time zero; setMediaTime may throw MediaException, which every caller catches and
     * logs.
     */
    private static void resetTime(Player player, int unused) throws MediaException {
        player.setMediaTime(0L);
    }

    /**
     * Syncs active with the volume and returns true only when a positive volume switches it from
     * inactive to active. Example: volume 0 sets active false and returns false; after volume
     * becomes 50 the next call sets active true and returns true.
     */
    public boolean becameAudible() {
        if (this.volume > 0) {
            if (!this.active) {
                this.active = true;
                return true;
            }
        } else if (this.active) {
            this.active = false;
        }

        return false;
    }

    private void setVolume(Player player) {
        VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
        volumeControl.setLevel(this.volume);
    }

    /**
     * Also forgets the current track, so resume afterwards does nothing.
     */
    public void stopAll() {
        this.stop();
        this.currentIndex = -1;
    }

    /**
     * Keeps currentIndex, so resume can restart a looping track.
     */
    public void stop() {
        this.stopSound(this.currentIndex);
    }

    public Player getCurrentPlayer() {
        if (this.currentIndex == -1) {
            return null;
        } else {
            // In stream mode this may be null after stopSound has closed the shared player.
            return this.streamMode ? this.streamingPlayer : this.players[this.currentIndex];
        }
    }

    /**
     * In stream mode a running player is stopped, rewound and closed so the next play rebuilds it;
     * in per-player mode it is stopped and rewound but kept for reuse. Players that are not
     * running are left untouched.
     */
    private void stopSound(int index) {
        if (index != -1) {
            try {
                if (this.sounds[index][2] != 1) {
                    if (this.streamMode) {
                        if (this.streamingPlayer == null) {
                            return;
                        }

                        if (this.streamingPlayer.getState() == Player.STARTED) {
                            this.streamingPlayer.stop();
                            resetTime(this.streamingPlayer, 0);
                            this.streamingPlayer.deallocate();
                            this.streamingPlayer.close();
                            this.streamingPlayer = null;
                            return;
                        }

                        return;
                    }

                    if (this.players[index] != null) {
                        if (this.players[index].getState() == Player.STARTED) {
                            this.players[index].stop();
                            resetTime(this.players[index], 0);
                        }

                        return;
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(e, "stopSound");
            }

        }
    }

    /**
     * Turning sound on with volume under 10 raises it to 50, so enabling is audible.
     */
    public void toggle() {
        this.active = !this.active;
        if (this.active && this.volume < 10) {
            this.volume = 50;
        }

    }

    public void setEnabled(boolean checked) {
        this.active = checked;
    }

    public boolean isEnabled() {
        return this.active;
    }

    /**
     * In stream mode the index only selects what to stop; the single shared player is then freed
     * and currentIndex cleared.
     */
    private void releaseSound(int index) {
        try {
            this.stopSound(index);
            if (!this.streamMode) {
                if (index == this.currentIndex) {
                    this.currentIndex = -1;
                }

                if (this.players[index] != null) {
                    this.players[index].deallocate();
                    this.players[index].close();
                    this.players[index] = null;
                }

                return;
            }

            if (this.streamingPlayer == null) {
                return;
            }

            this.currentIndex = -1;
            // State is checked before each call so a player already closed is not deallocated or
            // closed again.
            if (this.streamingPlayer.getState() != Player.CLOSED) {
                this.streamingPlayer.deallocate();
            }

            if (this.streamingPlayer.getState() != Player.CLOSED) {
                this.streamingPlayer.close();
            }

            this.streamingPlayer = null;
        } catch (Exception e) {
            DebugLog.logError(e, "releaseSounds");
        }

    }

    public void releaseAll() {
        if (this.active && this.currentIndex >= 0) {
            int currentIndex = this.currentIndex;
            if (!this.streamMode) {
                if (this.players[currentIndex] != null && this.players[currentIndex].getState() == Player.STARTED) {
                    ;
                }
            } else if (this.streamingPlayer != null && this.streamingPlayer.getState() == Player.STARTED) {
                ;
            }
        }

        // Stream mode has only one player, so releasing row 0 frees it; otherwise every row's
        // player is freed.
        if (this.streamMode) {
            this.releaseSound(0);
        } else {
            if (!this.streamMode) {
                for (int i = 0; i < this.sounds.length; ++i) {
                    this.releaseSound(i);
                }
            }

        }
    }

    public void update() {
    }

    /**
     * Only a looping track is restarted; a current one-shot is not replayed.
     */
    public void resume() {
        if (this.currentIndex != -1 && this.loops[this.currentIndex]) {
            this.play(this.currentIndex);
        }

    }
}
