/*
 * Runs an online leaderboard, profile and account screen for a game on a fixed 240x268 canvas,
 * with a byte state in sta choosing both what paint draws and how handleKey reacts. Keys that need
 * the server push integer commands into a static ring buffer and call processQueue, which pops one
 * command, switches to the loading state -1 and prepares a ServerClient request. The next loading
 * frame starts a worker thread on run, which runs the client, reads NetworkState and dispatches on
 * the response code, often popping the next queued command so a chain runs one response at a time.
 * Four account slots live in the "Live" record store. Dialogs (showRecord) and prompts
 * (promptVisible) are drawn over the current state and take keys before it.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the network exchange runs off the paint and key callbacks; paint starts a
 * thread only through canRun, which refuses while threadStarted is true, and run clears that flag
 * only as it exits.
 */
public final class LemonLiveScreen implements Runnable {
    /**
     * Language table shared by every instance; loaded once by the first constructor, which also
     * rewrites entry 17 in place.
     */
    public static String[] strings = null;
    /**
     * Heights of the header bands and of list and profile rows; they stay 20 and 16 unless the
     * logo image fails to load, in which case the constructor sets both to the title font height
     * plus 2.
     */
    private static int headerHeight = 20;
    private static int rowHeight = 16;
    /**
     * Fill colours picked by role: index 0 is the page background and footer, 1 the section title
     * bands, 2 text boxes and label cells, 3 value cells, 5 unselected menu rows and bars, 6
     * separator lines and input borders.
     */
    public static final int[] borderColors = {0, 2431779, 1253927, 2438201, 9588225, 3883330, 6311773};
    /**
     * Highlight colours for the focused item, read as twinColors[select % twinColors.length];
     * since select grows on every paint, the highlight steps through all eleven entries one frame
     * at a time.
     */
    public static final int[] twinColors = {13277957, 12882436, 12421379, 12025603, 11630082, 11234561, 10773504, 11234561, 11630082, 12025603, 12882436};
    private static int pageSize = 10;
    /**
     * Key codes compared in handleKey and moveCursor; they stay -1, matching nothing, until
     * setKeyCodes installs the mapping.
     */
    private int altOkKey = -1;
    private int okKey = -1;
    private int cancelKey = -1;
    private int upKey = -1;
    private int downKey = -1;
    private int leftKey = -1;
    private int rightKey = -1;
    private int altUpKey = -1;
    private int altDownKey = -1;
    private int altLeftKey = -1;
    private int altRightKey = -1;
    private Configurable host;
    private int width;
    private int height;
    /**
     * Current screen state: -1 loading, 0 slot list, 1 choice between the two forms, 2 error text,
     * 3 handled only in handleKey, 4 and 11 ranking lists, 5 and 7 input forms, 6 and 14 message
     * screens, 8 and 9 slot option menus, 10 profile, 12 coin screen, 13 scrolling text.
     */
    private byte sta;
    /**
     * Set by setState just before each change; only state 3's cancel reads it, restoring it
     * directly without the focus reset setState performs.
     */
    private byte statusPrevious;
    /**
     * Three text fields shared by both forms: fields 0 and 1 feed the login command, and all three
     * feed the register command.
     */
    private TextInput[] inputFields;
    /**
     * Row count of each ranking page; the four column buffers and the seeded list are all this
     * long.
     */
    private static byte maxEntries = 20;
    /**
     * Column buffers reset to "-" by initSlots on construction; nameSlots.length also acts as the
     * page size in state 11's next-page test.
     */
    private static String[] levelSlots;
    private static String[] nameSlots;
    private static String[] scoreSlots;
    private static String[] rankSlots;
    private String nickname = "";
    private String password = "";
    /**
     * Names and passwords of the four account slots, kept in step with the record store by
     * readPasswords and saveServer; a slot whose name still starts with strings[2] is treated as
     * having no account.
     */
    private String[] serverList;
    private String[] passwords;
    /**
     * Active slot, 0 to 3; chosen in state 0 and used for stored logins, saving and the slot label
     * in the header.
     */
    public byte selectedServer = 0;
    private BitmapFont font;
    public static BitmapFont titleFont;
    /**
     * Frame counter bumped at the start of every paint; only its value modulo twinColors.length is
     * read.
     */
    public static int select = 0;
    private Image mem;
    private Image mem2;
    private Image alph;
    private Image mem3;
    /**
     * One list shared by states 4 and 11; both resize and reposition it on every frame, and its
     * selected row plus pageStart gives the absolute rank of the highlighted player.
     */
    public static ScrollList list;
    private ServerClient client;
    private String[] TxtMenu;
    private String[] TxtRegister;
    private String[] TxtOpt;
    private String[] TxtOpcion;
    private String[] profileLabel;
    /**
     * Each state 8 menu row's string index; the same numbers are the action codes in handleKey's
     * state 8 switch, so 6, 8, 9 and 16 must stay in step with those cases.
     */
    private int[] indRecord;
    /**
     * Record keys of each slot's name and password, indexed by slot number.
     */
    public static String[] profileKeys = {"p1", "p2", "p3", "p4"};
    private static String[] userPass = {"u1", "u2", "u3", "u4"};
    /**
     * True once showMainMenu opens the slot list; while false the header shows the active slot
     * name, the slot list footer adds strings[100], and cancel in state 0 returns to the options
     * menu.
     */
    private boolean loaded;
    private boolean connecting;
    private String[] profileInfo;
    private Image thumbnail;
    /**
     * While true, setState keeps focus, processQueue does not switch to the loading state, and
     * handleKey passes no key to the state underneath.
     */
    private boolean promptVisible = false;
    private static String message = "";
    /**
     * Three frames of the loading animation; indAnim moves one step per loading frame and wraps
     * from 2 back to 0.
     */
    private String[] loadingDots;
    private int indAnim;
    /**
     * Cleared at the top of every paint and set only by frames that draw a loading indicator;
     * canRun and run both require it, so the worker starts only while such a frame is on screen.
     */
    private boolean loadingShown;
    /**
     * Focused row or field of the current screen, static and so shared by all instances; the
     * meaning of each value depends on sta.
     */
    public static byte focus;
    /**
     * State number to item count, both stored as strings, used by handleKey for generic up/down
     * wrapping.
     */
    private Hashtable menuSizes;
    /**
     * When true, command 1 sends the active slot's stored name and password instead of the form
     * fields; saveLogin clears it.
     */
    private boolean usingStored;
    /**
     * Pick the dialog shown when a chain ends with a code-4 response: a register confirmation,
     * nothing after a form login, or a sync message otherwise.
     */
    private boolean justRegistered;
    private boolean justLoggedIn;
    /**
     * Chooses which list screen a code-1 response opens: state 11 with the list focused when true,
     * state 4 when false.
     */
    private static boolean topListMode;
    /**
     * Read after a code-2 response: a positive value moves focus to the list and selects that row.
     */
    public static int myRank;
    /**
     * First rank on the current page (1-based) and total player count; with pageStart 21 and
     * pageTotal 45 the bar reads "showing 21-40 of 45 players" and shows both arrows.
     */
    public static int pageStart = 1;
    public static int pageTotal = 1;
    // Command ring buffer
    private static int queueHead = 0;
    /**
     * queueHead == queueTail means empty; enqueue writes at the tail and processQueue reads at the
     * head, both wrapping to 0 at cmdCapacity. From 0/0, enqueue(1) and enqueue(5) leave the tail
     * at 2; one processQueue pops 1 and moves the head to 1.
     */
    private static int queueTail;
    private static int cmdCapacity = 10;
    private static int[] cmdQueue = new int[10];
    /**
     * Inclusive rank range sent with list commands 2 and 10, always 20 wide, such as 21 to 40.
     */
    private static int rangeStart = 0;
    private static int rangeEnd = 0;
    /**
     * False until the first worker has run the client; until then each command processQueue
     * handles also raises the strings[87] dialog, which blocks canRun until the user dismisses it.
     */
    private static boolean started = false;
    /**
     * Mode of the prompt overlay: 0 is the loading box that starts the worker, 1 the player
     * profile box.
     */
    private byte indReg;
    /**
     * True from canRun's approval until run exits, so paint does not start a second worker for the
     * same request.
     */
    private boolean threadStarted;
    private static boolean bgDrawn;
    private static boolean headerDrawn;
    /**
     * Coin count drawn in state 12; replaced from field 63 of a code-10 response.
     */
    private static int coins = 666;
    /**
     * Scroll position of the state 13 text; reset to 0 whenever that state is opened.
     */
    private static int offset = 0;
    /**
     * Dialog overlay flag; while true, paint draws the message over the current state and
     * handleKey gives every key to the dialog.
     */
    private boolean showRecord;
    /**
     * 0 for a one-button dialog that any confirm key closes, 1 for the confirm/cancel dialog that
     * resets the active slot.
     */
    private byte dialogType;

    /**
     * Loads text and images, seeds the shared ranking list and the input fields, registers menu
     * sizes and reads the stored slots. An image that fails to load is caught and printed, and the
     * images after it stay null; the header falls back to text for a null logo and drawTiledImage
     * fills black for a null background.
     */
    public LemonLiveScreen(Configurable host, BitmapFont titleFont, BitmapFont font, int cellMax) {
        new util.Utils();
        this.loadingDots = new String[]{"...", ".....", "......."};
        this.indAnim = 0;
        this.threadStarted = false;
        this.client = new ServerClient(147);
        ServerClient.setUrl("https://scores.example/status/feed.php");

        try {
            // Because strings is static, only the first instance loads it; the guard also keeps
            // entry 17, rebuilt from itself, from growing on each construction.
            if (strings == null) {
                strings = TextLoader.load("/res/TxtLemonLive.lang");
                // Joins entries 17, 18 and 20 with newlines into entry 17, the text state 13
                // scrolls through.
                String string5 = (new StringBuffer()).append(strings[17]).append("\n").append(strings[18]).append("\n").append(strings[20]).toString();
                strings[17] = string5;
            }
            this.profileLabel = new String[]{strings[43], strings[44], strings[45], strings[46], strings[47], strings[49], strings[50], strings[52]};
            this.TxtOpcion = new String[]{strings[4], strings[7], strings[9], strings[59], strings[16], strings[104]};
            this.TxtMenu = new String[]{strings[10], strings[11]};
            this.TxtRegister = new String[]{strings[13], strings[14], strings[15]};
            this.indRecord = new int[]{6, 8, 9, 16};
            this.TxtOpt = new String[this.indRecord.length];
            // TxtOpt[i] = strings[indRecord[i]], giving {strings[6], strings[8], strings[9],
            // strings[16]}; TxtOpt[1] also titles the ranking screens.
            for (int recordIndex = 0; recordIndex < this.indRecord.length; ++recordIndex) {
                this.TxtOpt[recordIndex] = strings[this.indRecord[recordIndex]];
            }

            this.mem = Image.createImage("/res/live.png");
            this.mem2 = Image.createImage("/res/bg_live.png");
            this.alph = Image.createImage("/res/alpha.png");
            this.mem3 = Image.createImage("/res/cion.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        LemonLiveScreen.titleFont = titleFont;
        this.font = font;
        // Without the logo both band heights come from the title font, e.g. 14 for a 12-pixel
        // font.
        if (this.mem == null) {
            headerHeight = titleFont.getHeight() + 2;
            rowHeight = titleFont.getHeight() + 2;
        }

        // These bounds hold only until the first ranking frame, since states 4 and 11 set size and
        // position on every paint.
        list = new ScrollList(0, 74, 240, 268, this.font);
        // Seeds the list with twenty fixed rows, ranks 1 to 20 with names and scores, shown until
        // a ranking response refreshes it.
        list.setItems(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"}, new String[]{"Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf", "Hotel", "India", "Juliet", "Kilo", "Lima", "Mike", "November", "Oscar", "Papa", "Quebec", "Romeo", "Sierra", "Tango"}, new String[]{"18932", "18332", "17423", "16978", "16515", "15900", "15217", "14008", "13549", "11285", "10721", "9812", "5513", "3114", "2215", "666", "517", "429", "341", "220"}, new int[]{25, 160, 60}, 16);
        nameSlots = new String[maxEntries];
        scoreSlots = new String[maxEntries];
        rankSlots = new String[maxEntries];
        levelSlots = new String[maxEntries];
        initSlots();
        this.host = host;
        this.inputFields = new TextInput[3];
        this.inputFields[0] = new TextInput(this.font, 10, 12, false);
        // Field 0 starts focused to match focus 0; updateFocus keeps field flags and focus in step
        // after each state change.
        this.inputFields[0].focused = true;
        focus = 0;
        this.inputFields[1] = new TextInput(this.font, 10, 12, true);
        this.inputFields[2] = new TextInput(this.font, 32, 12, false);
        this.inputFields[0].setColors(borderColors[3], 16711680, borderColors[3], borderColors[6]);
        this.inputFields[1].setColors(borderColors[3], 16711680, borderColors[3], borderColors[6]);
        this.inputFields[2].setColors(borderColors[3], 16711680, borderColors[3], borderColors[6]);
        // States 8 (4 rows), 9 (6 rows), 0 (four slots), 7 and 5 (three fields) get generic
        // up/down wrapping; any other state handles navigation in its own case.
        this.setMenuSize(8, this.TxtOpt.length);
        this.setMenuSize(9, this.TxtOpcion.length);
        this.setMenuSize(0, 4);
        this.setMenuSize(7, 3);
        this.setMenuSize(5, 3);
        // Default slot names strings[2] followed by 1 to 4; readPasswords replaces each with its
        // stored name when one exists.
        this.serverList = new String[]{(new StringBuffer()).append(strings[2]).append("1").toString(), (new StringBuffer()).append(strings[2]).append("2").toString(), (new StringBuffer()).append(strings[2]).append("3").toString(), (new StringBuffer()).append(strings[2]).append("4").toString()};
        this.passwords = new String[4];
        this.readPasswords();
    }

    /**
     * Reloads the four slot names and passwords from the "Live" record store into serverList and
     * passwords.
     */
    private void readPasswords() {
        String[] storedUsers = RecordStore2.read("Live", profileKeys);
        // A null or empty stored name falls back to strings[2] plus the 1-based slot number, so
        // slot 2 becomes strings[2] + "3"; openServerOptions relies on that prefix to spot a slot
        // with no account.
        for (int slot = 0; slot < storedUsers.length; ++slot) {
            this.serverList[slot] = storedUsers[slot] != null && !storedUsers[slot].equals("") ? storedUsers[slot] : (new StringBuffer()).append(strings[2]).append(slot + 1).toString();
        }

        String[] storedPasswords = RecordStore2.read("Live", userPass);
        for (int slot = 0; slot < storedPasswords.length; ++slot) {
            // A missing password becomes "" so later string handling never sees null.
            this.passwords[slot] = storedPasswords[slot] == null ? "" : storedPasswords[slot];
        }
    }

    /**
     * Writes only the active slot's name and password, each under that slot's key from profileKeys
     * and userPass.
     */
    private void saveServer() {
        RecordStore2.write("Live", new String[]{profileKeys[this.selectedServer]}, new String[]{this.serverList[this.selectedServer]});
        RecordStore2.write("Live", new String[]{userPass[this.selectedServer]}, new String[]{this.passwords[this.selectedServer]});
    }

    /**
     * Opens the slot list with loaded set, so cancel there is ignored and the footer shows only
     * the select label.
     */
    public final void showMainMenu() {
        this.loaded = true;
        this.setState(0);
    }

    /**
     * Returns to the options menu for the active slot: state 8 if its name still carries the
     * default prefix, state 9 otherwise.
     */
    public final void openServerOptions() {
        this.connecting = false;
        // A slot still holding the default name has no account yet
        if (this.serverList[this.selectedServer].startsWith(strings[2])) {
            this.setState(8);
        } else {
            this.setState(9);
        }
    }

    /**
     * Resets focus to 0 unless a prompt is showing, so a list row that opened the prompt stays
     * selected. State 2 closes any prompt so the error is visible, and state 0 also rereads the
     * slots from storage; updateFocus then syncs the field flags with focus.
     */
    private void setState(int i) {
        if (!this.promptVisible) {
            focus = 0;
        }

        if (i == 2) {
            this.promptVisible = false;
        }

        this.statusPrevious = this.sta;
        this.sta = (byte) i;
        if (i != 5) {
            if (i == 0) {
                focus = 0;
                this.readPasswords();
            }
        }

        this.updateFocus();
    }

    /**
     * Installs a fixed key mapping taken from literals rather than the arguments. The alternates
     * 50, 52, 54 and 56 are the MIDP codes of digit keys 2, 4, 6 and 8, and handleKey also accepts
     * 53, the 5 key, as confirm in several states.
     */
    public final void setKeyCodes(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10) {
        this.altOkKey = -5;
        this.okKey = -6;
        this.cancelKey = -7;
        this.rightKey = -4;
        this.upKey = -1;
        this.downKey = -2;
        this.leftKey = -3;
        this.rightKey = -4;
        this.altUpKey = 50;
        this.altLeftKey = 52;
        this.altRightKey = 54;
        this.altDownKey = 56;
    }

    private String getSelectedServerName() {
        return this.serverList[this.selectedServer];
    }

    /**
     * Draws one frame: clears to the background colour, draws the current state, then the dialog
     * overlay and the prompt overlay, so the prompt ends on top. Loading frames (state -1 and
     * prompt mode 0) are where the worker is started, since canRun succeeds only after such a
     * frame sets loadingShown.
     */
    public final void paint(Graphics graphics) {
        ++select;
        this.loadingShown = false;
        GfxUtil.fillAligned(graphics, 0, 0, 240, 268, 20, borderColors[0], false);
        switch (this.sta) {
            case -1: {
                // y = (268 - top) / 2, e.g. 114 when the header ends at 40 with the default
                // 20-pixel bands.
                int var15 = (268 - this.drawTitledHeader(graphics, strings[21], null)) / 2;
                titleFont.drawString(graphics, (new StringBuffer()).append(strings[21].toUpperCase()).append(this.loadingDots[0]).toString(), 120, var15, 17);
                drawFooter(graphics, null, strings[100]);
                titleFont.drawString(graphics, this.loadingDots[this.indAnim], 120, var15 + titleFont.getLineHeight(), 17);
                ++this.indAnim;
                if (this.indAnim >= this.loadingDots.length) {
                    this.indAnim = 0;
                }

                this.loadingShown = true;
                // Starts the worker at most once per request: canRun fails while a dialog is up or
                // a worker is still running.
                if (this.canRun()) {
                    (new Thread(this)).start();
                }
                break;
            }
            case 0: {
                int titleHeight = this.drawTitledHeader(graphics, strings[1].toUpperCase(), strings[73]);
                this.drawMenu(graphics, this.serverList, focus, titleHeight);
                if (this.loaded) {
                    drawFooter(graphics, strings[32], null);
                } else {
                    drawFooter(graphics, strings[32], strings[100]);
                }
                break;
            }
            case 1: {
                int itemsStartY = this.drawTitledHeader(graphics, strings[6], strings[75]);
                this.drawMenu(graphics, this.TxtMenu, focus, itemsStartY);
                drawFooter(graphics, strings[32], strings[31]);
                break;
            }
            case 2: {
                this.drawTitledHeader(graphics, "ERROR", null);
                // Box height is wrapped line count times font height plus 30, centred on 268:
                // three 12-pixel lines give 66 and y = 101.
                int lineCount = this.font.wrapText(ServerClient.lastError.toCharArray(), 220).length;
                int boxHeight = lineCount * this.font.getHeight() + 30;
                int boxY = (268 - boxHeight) / 2;
                this.font.drawParagraph(graphics, ServerClient.lastError, 10, boxY, 220, boxHeight, 17);
                drawFooter(graphics, null, strings[31]);
                break;
            }
            case 4: {
                int topStartY = this.drawTitledHeader(graphics, this.TxtOpt[1], null);
                // List height leaves room for the subtitle row above and the pager bar below: 268
                // - top - 2 * rowHeight - 2 - footer height, 162 with top 40, rowHeight 16 and a
                // 16-pixel footer.
                list.setSize(240, 268 - topStartY - (rowHeight << 1) - 2 - getFooterHeight());
                list.setPosition(0, topStartY + rowHeight);
                list.paint(graphics);
                this.drawHeader(graphics, this.TxtOpt[1]);
                GfxUtil.fillAligned(graphics, 0, topStartY, 240, rowHeight, 20, borderColors[5], false);
                titleFont.drawChars(graphics, this.host.getText().toUpperCase().toCharArray(), 120, topStartY + (rowHeight >> 1), 3);
                topStartY += rowHeight + list.height;
                // The pager bar pulses with the highlight colour when focus is 1, the only focus
                // besides the list in this state.
                GfxUtil.fillAligned(graphics, 0, topStartY, 240, rowHeight + 2, 20, (focus == 1) ? twinColors[select % twinColors.length] : borderColors[5], false);
                // "<<" appears when an earlier page exists and ">>" when pageStart + 20 is still
                // within the total: pageStart 1 of 45 shows only ">>", 41 of 45 only "<<".
                if (pageStart > 1) {
                    this.font.drawCharsAtPage(graphics, 0, "<<".toCharArray(), 4, topStartY + (rowHeight >> 1), 6);
                }

                if (pageStart + 20 <= pageTotal) {
                    this.font.drawCharsAtPage(graphics, 0, ">>".toCharArray(), 236, topStartY + (rowHeight >> 1), 10);
                }

                this.font.drawCharsAtPage(graphics, 0, (new StringBuffer()).append("showing ").append(pageStart).append("-").append(pageStart + 20 - 1).append(" of ").append(pageTotal).append(" players").toString().toCharArray(), 120, topStartY + (rowHeight >> 1), 3);
                if (focus == 0) {
                    drawFooter(graphics, strings[99], strings[31]);
                } else {
                    drawFooter(graphics, null, strings[31]);
                }
                break;
            }
            case 5:
            case 7: {
                // State 7 takes the second TxtMenu entry as its title, state 5 the first.
                int registerTitleHeight = this.drawTitledHeader(graphics, this.TxtMenu[this.sta == 7 ? 1 : 0], null);
                int fontHeight = titleFont.getHeight();
                // The shift binds looser than +, so this is (fontHeight + 5) * 2 + 10, 44 for a
                // 12-pixel font.
                int fieldHeight = (fontHeight + 5 << 1) + 10;
                // Centres four field heights and one font line below the title; with height 268,
                // title bottom 40 and font 12: (268 - 40 - 176 - 12) / 2 + 40 = 60. width and
                // height come from setSize, so it must run before a form is painted.
                int registerTitleYOffset = (this.height - registerTitleHeight - (fieldHeight << 2) - fontHeight) / 2 + registerTitleHeight;

                for (int inputIndex = 0; inputIndex < 3; ++inputIndex) {
                    String fieldLabel = this.TxtRegister[inputIndex];
                    int fieldX = (this.width - this.inputFields[inputIndex].width) / 2;
                    // In state 5 the third row is an action row, strings[41] above a box drawn at
                    // field 1's width with strings[42], instead of a text field; confirming it
                    // sends command 11.
                    if (this.sta == 5 && inputIndex == 2) {
                        this.font.drawString(graphics, strings[41], fieldX, registerTitleYOffset, 20);
                        registerTitleYOffset += titleFont.getHeight() + 5;
                        GfxUtil.fillAligned(graphics, 240 - this.inputFields[1].width >> 1, registerTitleYOffset, this.inputFields[1].width, this.inputFields[inputIndex].height, 20, borderColors[6], false);
                        if (inputIndex == focus) {
                            GfxUtil.drawBorder(graphics, 240 - this.inputFields[1].width >> 1, registerTitleYOffset, this.inputFields[1].width, this.inputFields[inputIndex].height, 20, twinColors[select % twinColors.length], 2);
                        } else {
                            GfxUtil.drawBorder(graphics, 240 - this.inputFields[1].width >> 1, registerTitleYOffset, this.inputFields[1].width, this.inputFields[inputIndex].height, 20, borderColors[5], 2);
                        }

                        this.inputFields[inputIndex].paintText(graphics, fieldX, registerTitleYOffset, strings[42]);
                    } else {
                        this.font.drawChars(graphics, fieldLabel.toCharArray(), fieldX, registerTitleYOffset, 20);
                        if (inputIndex == focus) {
                            this.inputFields[inputIndex].paintWithColor(graphics, this.width, registerTitleYOffset + fontHeight + 1, twinColors[select % twinColors.length]);
                        } else {
                            this.inputFields[inputIndex].paintWithColor(graphics, this.width, registerTitleYOffset + fontHeight + 1, twinColors[5]);
                        }
                    }

                    registerTitleYOffset += fieldHeight;
                }

                if (this.sta == 7) {
                    this.font.drawParagraphChars(graphics, strings[76].toCharArray(), 10, registerTitleYOffset, 220, 40, 17);
                    drawFooter(graphics, strings[103], strings[31]);
                } else if (focus != 2) {
                    drawFooter(graphics, strings[33], strings[31]);
                } else {
                    drawFooter(graphics, strings[32], strings[31]);
                }
                break;
            }
            case 6:
                drawFooter(graphics, strings[30], null);
                break;
            case 8:
            case 9: {
                // Overwrites entry 93, the state 9 hint for the sixth row (strings[88 + focus]
                // with focus 5), with entry 96 on every frame.
                strings[93] = strings[96];
                // State 9 shows a hint per row, strings[88] to strings[93] as focus moves from 0
                // to 5; state 8 has one fixed hint.
                int optionsTitleHeight = this.drawTitledHeader(graphics, strings[40], (this.sta == 9) ? strings[88 + focus] : strings[74]);
                this.drawMenu(graphics, (this.sta == 9) ? this.TxtOpcion : this.TxtOpt, focus, optionsTitleHeight);
                drawFooter(graphics, strings[32], strings[37]);
                break;
            }
            case 10: {
                String[] info = this.profileInfo;
                Image thumb = this.thumbnail;
                boolean hasThumb = thumb != null;
                int titleY = this.drawTitledHeader(graphics, this.TxtOpcion[0], null);
                this.font.stringWidth(this.profileLabel[0]);
                // Rows 0 to 4, a section band, then rows 5 to 7, each rowHeight + 1 below the
                // last; row 1 has no label and reserves the thumbnail width so its scrolling value
                // stops short of the picture.
                this.drawProfileRow(graphics, this.profileLabel[0], info[0], 240, 0, titleY, 0);
                titleY += rowHeight + 1;
                this.drawProfileRow(graphics, "", info[1], 240, hasThumb ? thumb.getWidth() : 0, titleY, 1);
                titleY += rowHeight + 1;
                this.drawProfileRow(graphics, this.profileLabel[2], info[2], 240, 0, titleY, 2);
                titleY += rowHeight + 1;
                this.drawProfileRow(graphics, this.profileLabel[3], info[3], 240, 0, titleY, 3);
                titleY += rowHeight + 1;
                this.drawProfileRow(graphics, this.profileLabel[4], info[4], 240, 0, titleY, 4);
                titleY += rowHeight + 1;
                if (hasThumb) {
                    // Anchor 24 is TOP|RIGHT for Graphics.drawImage, so the thumbnail's right edge
                    // sits at x 236; the clip starting at 236 - 64 = 172 limits it to 64x64.
                    graphics.setClip(172, (headerHeight << 1) + 4, 64, 64);
                    graphics.drawImage(thumb, 236, (headerHeight << 1) + 4, 24);
                    GfxUtil.drawBorder(graphics, 236, (headerHeight << 1) + 4, 64, 64, 24, 16777215, 1);
                }

                GfxUtil.fillAligned(graphics, 0, titleY, 240, headerHeight, 20, borderColors[1], false);
                GfxUtil.drawClippedLine(graphics, 0, titleY, 240, titleY, borderColors[6]);
                String title = strings[48].toUpperCase();
                titleFont.drawCharsAtPage(graphics, 0, title.toCharArray(), 8, titleY + (headerHeight >> 1), 6);
                titleY += headerHeight + 1;
                this.drawProfileRow(graphics, this.profileLabel[5], info[5], 240, 0, titleY, 5);
                titleY += rowHeight + 1;
                this.drawProfileRow(graphics, this.profileLabel[6], info[6], 240, 0, titleY, 6);
                titleY += rowHeight + 1;
                this.drawProfileRow(graphics, this.profileLabel[7], info[7], 240, 0, titleY, 7);
                drawFooter(graphics, null, strings[31]);
                break;
            }
            case 11: {
                int heightFactor = this.drawTitledHeader(graphics, this.TxtOpcion[1], null);
                // Three rowHeight bands (subtitle, tabs, pager) plus 3 separator pixels and the
                // footer are taken from the list height.
                list.setSize(240, 268 - heightFactor - rowHeight * 3 - 3 - getFooterHeight());
                list.setPosition(0, heightFactor + (rowHeight << 1) + 1);
                list.paint(graphics);
                GfxUtil.fillAligned(graphics, 0, heightFactor, 240, rowHeight, 20, borderColors[5], false);
                titleFont.drawChars(graphics, this.host.getText().toUpperCase().toCharArray(), 120, heightFactor + (rowHeight >> 1), 3);
                int yPos = heightFactor + (rowHeight + 1);
                // Focus 0 highlights the left half-width tab and focus 1 the right one; they label
                // the top list and the player's own ranking.
                GfxUtil.fillAligned(graphics, 0, yPos, 120, rowHeight, 20, (focus == 0) ? twinColors[select % twinColors.length] : borderColors[5], false);
                GfxUtil.fillAligned(graphics, 240, yPos, 119, rowHeight, 24, (focus == 1) ? twinColors[select % twinColors.length] : borderColors[5], false);
                titleFont.drawScrolling(0, graphics, this.TxtOpt[1].toUpperCase(), 120, 60, yPos + (rowHeight >> 1), 3);
                titleFont.drawScrolling(1, graphics, this.TxtOpcion[1].toUpperCase(), 115, 180, yPos + (rowHeight >> 1), 3);
                yPos = yPos + (rowHeight + list.height);
                GfxUtil.fillAligned(graphics, 0, yPos, 240, rowHeight + 2, 20, (focus == 3) ? twinColors[select % twinColors.length] : borderColors[5], false);
                if (pageStart > 1) {
                    this.font.drawCharsAtPage(graphics, 0, "<<".toCharArray(), 4, yPos + (rowHeight >> 1), 6);
                }

                // pageStart 21 with total 45 passes (21 < 45 and 41 < 46) and shows ">>";
                // pageStart 41 fails since 61 is not below 46.
                if (pageStart < pageTotal && (pageStart + nameSlots.length < pageTotal + 1)) {
                    this.font.drawCharsAtPage(graphics, 0, ">>".toCharArray(), 236, yPos + (rowHeight >> 1), 10);
                }

                this.font.drawCharsAtPage(graphics, 0, (new StringBuffer()).append("showing ").append(pageStart).append("-").append(pageStart + 20 - 1).append(" of ").append(pageTotal).append(" players").toString().toCharArray(), 120, yPos + (rowHeight >> 1), 3);
                // The footer tracks focus: the list (2) offers strings[99], the tabs strings[32],
                // the pager bar only the back label.
                if (focus == 2) {
                    drawFooter(graphics, strings[99], strings[31]);
                } else if (focus != 3) {
                    drawFooter(graphics, strings[32], strings[31]);
                } else {
                    drawFooter(graphics, null, strings[31]);
                }
                break;
            }
            case 12: {
                int var39 = this.drawTitledHeader(graphics, this.TxtOpcion[3], null);
                GfxUtil.fillAligned(graphics, 0, var39, 240, 10 + (rowHeight << 1), 20, borderColors[2], false);
                int buttonColor = 3162176;
                if (focus == 0) {
                    buttonColor = twinColors[select % twinColors.length];
                }

                GfxUtil.fillAligned(graphics, 120, var39 + 10 + (rowHeight << 1) - 5, 120, rowHeight, 33, buttonColor, false);
                // The label is pulled left by the width of " " + coins, so label and number sit
                // side by side ending at x 112, just left of the coin icon drawn at 120.
                this.font.drawString(graphics, strings[57], 112 - titleFont.textWidth((new StringBuffer()).append(" ").append(coins).toString().toCharArray()), var39 + 6, 24);
                titleFont.drawChars(graphics, (new StringBuffer()).append(" ").append(coins).toString().toCharArray(), 112, var39 + 6, 24);
                // Earlier drawTiledImage calls leave a narrower clip, so it is widened to the full
                // screen before the icon is drawn.
                graphics.setClip(0, 0, 240, 268);
                graphics.drawImage(this.mem3, 120, var39 + 5, 17);
                titleFont.drawString(graphics, strings[50].toUpperCase(), 128, var39 + 6, 20);
                if (coins == 0) {
                    titleFont.drawChars(graphics, strings[59].toUpperCase().toCharArray(), 120, var39 + 10 + (rowHeight << 1) - 5 - (rowHeight >> 1), 3);
                } else {
                    titleFont.drawChars(graphics, strings[59].toUpperCase().toCharArray(), 120, var39 + 10 + (rowHeight << 1) - 5 - (rowHeight >> 1), 3);
                }

                var39 += 10 + (rowHeight << 1) + 1;
                GfxUtil.fillAligned(graphics, 0, var39, 240, headerHeight, 20, borderColors[1], false);
                GfxUtil.drawClippedLine(graphics, 0, var39, 240, var39, borderColors[6]);
                titleFont.drawChars(graphics, strings[61].toUpperCase().toCharArray(), 8, var39 + (headerHeight >> 1), 6);
                var39 += headerHeight + 1;
                GfxUtil.fillAligned(graphics, 0, var39, 240, rowHeight << 1, 20, 1186332, false);
                GfxUtil.drawClippedLine(graphics, 0, var39, 240, var39, borderColors[3]);
                this.font.drawChars(graphics, strings[63].toCharArray(), 120, var39 + 5, 17);
                this.font.drawChars(graphics, strings[62].toCharArray(), 128, var39 + 20, 17);
                graphics.setClip(0, 0, 240, 268);
                graphics.drawImage(this.mem3, 240 - this.font.textWidth(strings[62].toCharArray()) >> 1, var39 + 19, 17);
                var39 += (rowHeight << 1) + 1;
                GfxUtil.fillAligned(graphics, 0, var39, 240, (rowHeight << 3) - rowHeight, 20, borderColors[2], false);
                var39 += 8;
                // Only with zero coins does the lower panel show the strings[57] "$5000" line and
                // strings[64] in a 160-pixel-wide box.
                if (coins == 0) {
                    var39 += 8;
                    this.font.drawChars(graphics, (new StringBuffer()).append(strings[57]).append("$").append(5000).toString().toCharArray(), 120, var39, 17);
                    var39 += 16;
                    this.font.drawParagraphChars(graphics, strings[64].toCharArray(), 40, var39, 160, 50, 17);
                }
                drawFooter(graphics, strings[32], strings[31]);
                break;
            }
            case 13: {
                int var38 = this.drawTitledHeader(graphics, this.TxtOpcion[4], null);
                this.font.setPage(2);
                GfxUtil.fillAligned(graphics, 0, var38, 240, 268, 20, borderColors[0], false);
                int textY = var38 + rowHeight + (rowHeight >> 1);
                int textHeight = 268 - textY - getFooterHeight();
                // The returned value is stored back as offset, so whatever drawScrollableText
                // returns becomes the position the next up or down key adjusts.
                offset = this.font.drawScrollableText(graphics, strings[17].toCharArray(), 8, textY, 224, textHeight, 20, offset, 7, 16777215);
                drawFooter(graphics, null, strings[31]);
                break;
            }
            case 14:
                this.drawMessage(graphics);
                drawFooter(graphics, strings[30], null);
                break;
            default:
                break;
        }

        // The dialog overlay draws over whatever state is active; type 0 offers one label, type 1
        // two.
        if (this.showRecord) {
            this.drawMessage(graphics);
            switch (this.dialogType) {
                case 0:
                    drawFooter(graphics, strings[30], null);
                    break;
                case 1:
                    drawFooter(graphics, strings[101], strings[102]);
                    break;
                default:
                    break;
            }
        }

        // The prompt first tiles the alpha image over the whole screen to dim what lies beneath.
        if (this.promptVisible) {
            drawTiledImage(graphics, this.alph, 0, 0, 240, 268);
            switch (this.indReg) {
                case 0: {
                    // Box height is header band plus six rows of rowHeight + 2: 20 + 1 + 6 * 18 =
                    // 129 with defaults, centred at y = 69.
                    int contentHeight = headerHeight + 1 + (rowHeight + 2) * 6;
                    int dialogY = (268 - contentHeight) / 2;
                    int lineOffset = dialogY + 1;
                    GfxUtil.fillAligned(graphics, 12, lineOffset, 216, contentHeight, 20, borderColors[0], false);
                    lineOffset++;
                    GfxUtil.fillAligned(graphics, 13, lineOffset, 214, headerHeight, 20, borderColors[4], false);
                    this.font.drawScrolling(0, graphics, strings[69], 211, 16, lineOffset + (headerHeight >> 1), 6);
                    int contentY = lineOffset + (headerHeight + 1);
                    int contentMidY = contentY + (contentHeight - (titleFont.getHeight() << 1)) / 2;
                    contentMidY -= 10;
                    this.font.drawChars(graphics, strings[70].toCharArray(), 120, contentMidY, 3);
                    this.font.drawChars(graphics, strings[71].toCharArray(), 120, contentMidY + this.font.getHeight(), 3);
                    this.font.drawString(graphics, this.loadingDots[this.indAnim], 120, contentMidY + (this.font.getLineHeight() << 1), 3);
                    ++this.indAnim;
                    if (this.indAnim >= this.loadingDots.length) {
                        this.indAnim = 0;
                    }
                    this.loadingShown = true;
                    // A prompt keeps processQueue from entering state -1, so this box, not the
                    // loading screen, is where a player lookup's worker is started.
                    if (this.canRun()) {
                        (new Thread(this)).start();
                        return;
                    }
                    break;
                }
                case 1: {
                    String[] info = this.profileInfo;
                    Image thumb = this.thumbnail;
                    boolean hasThumb = thumb != null;
                    int boxHeight = headerHeight + 1 + (rowHeight + 2) * 6;
                    int boxY = (268 - boxHeight) / 2;
                    int rowY = boxY + 1;
                    GfxUtil.fillAligned(graphics, 12, rowY, 216, boxHeight, 20, borderColors[0], false);
                    rowY++;
                    GfxUtil.fillAligned(graphics, 13, rowY, 214, headerHeight, 20, borderColors[4], false);
                    // The box title is the player's name from profileInfo[0]; row 6 is not shown
                    // in this compact view.
                    titleFont.drawChars(graphics, info[0].toUpperCase().toCharArray(), 16, rowY + (headerHeight >> 1), 6);
                    rowY += headerHeight + 1;
                    this.drawProfileRow(graphics, "", info[1], 214, hasThumb ? thumb.getWidth() : 0, rowY, 1);
                    rowY += rowHeight + 1;
                    this.drawProfileRow(graphics, this.profileLabel[2], info[2], 214, 13, rowY, 2);
                    rowY += rowHeight + 1;
                    this.drawProfileRow(graphics, this.profileLabel[3], info[3], 214, 13, rowY, 3);
                    rowY += rowHeight + 1;
                    this.drawProfileRow(graphics, this.profileLabel[4], info[4], 214, 13, rowY, 4);
                    rowY += rowHeight + 1;
                    this.drawProfileRow(graphics, this.profileLabel[5], info[5], 214, 13, rowY, 5);
                    rowY += rowHeight + 1;
                    this.drawProfileRow(graphics, this.profileLabel[7], info[7], 214, 13, rowY, 7);
                    if (hasThumb) {
                        // The clip keeps the thumbnail inside a 64x64 area whose right edge is x
                        // 223, inside the box's right border.
                        graphics.setClip(223 - thumb.getWidth(), boxY + headerHeight + 4, 64, 64);
                        graphics.drawImage(thumb, 223, boxY + headerHeight + 4, 24);
                        GfxUtil.drawBorder(graphics, 223, boxY + headerHeight + 4, thumb.getWidth(), thumb.getHeight(), 24, 16777215, 1);
                    }

                    drawFooter(graphics, null, strings[36]);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Stores the text and opens a type-0 dialog; only msg affects what is shown.
     */
    private void showMessage(String msg, int type) {
        message = msg;
        this.showDialog(message, (byte) 0);
    }

    private void drawMessage(Graphics graphics) {
        this.drawTitledHeader(graphics, strings[25], null);
        // The paragraph starts at 134 - 2 * rowHeight, 102 with 16-pixel rows, inside a 220x80
        // box.
        int lines = 134 - (rowHeight << 1);
        this.font.drawParagraphChars(graphics, message.toCharArray(), 10, lines, 220, 80, 17);
    }

    /**
     * Fills a bar anchored at the bottom (36 is BOTTOM|LEFT in MIDP terms) and draws the left
     * label at x 1 and the right label flush right; a 50-pixel right label starts at 240 - 50 - 1
     * = 189. Either label may be null.
     */
    private static void drawFooter(Graphics graphics, String additionalText, String title) {
        int footerHeight = titleFont.getHeight();
        int footerY = 268 - footerHeight - 2;
        GfxUtil.fillAligned(graphics, 0, 268, 240, footerHeight + 4, 36, borderColors[0], false);

        if (additionalText != null) {
            String leftText = additionalText.toUpperCase();
            titleFont.drawString(graphics, leftText, 1, footerY, 20);
        }

        if (title != null) {
            String rightText = title.toUpperCase();
            int titleWidth = titleFont.stringWidth(rightText);
            titleFont.drawString(graphics, rightText, 240 - titleWidth - 1, footerY, 20);
        }
    }

    /**
     * Matches the bar height drawFooter fills, so lists and text areas can stop just above it.
     */
    private static int getFooterHeight() {
        return titleFont.getHeight() + 4;
    }

    /**
     * Digit codes 48 to 57 reach the focused field with their character, e.g. 52 gives '4'; any
     * other code goes through with 'z' and the raw code. focus must be 0 to 2, which holds in
     * states 5 and 7 whose item count is 3.
     */
    private void typeKey(int key) {
        if (key >= 48 && key <= 57) {
            char[] keys = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
            this.inputFields[focus].handleKey(keys[key - 48], key);
        } else {
            this.inputFields[focus].handleKey('z', key);
        }
    }

    /**
     * Wraps focus within 0 to itemCount - 1: down from 3 with four items gives 0, up from 0 gives
     * 3. Keys other than the four up/down codes leave focus unchanged.
     */
    private void moveCursor(int direction, int itemCount) {
        if (direction != this.upKey && direction != this.altUpKey) {
            if (direction == this.downKey || direction == this.altDownKey) {
                ++focus;
                if (focus >= itemCount) {
                    focus = 0;
                }
            }
        } else {
            focus--;
            if (focus < 0) {
                focus = (byte) (itemCount - 1);
                return;
            }
        }
    }

    /**
     * Hashtable.put replaces any earlier count for the same state; handleKey parses the stored
     * string back with Integer.parseInt.
     */
    private void setMenuSize(int state, int itemCount) {
        if (this.menuSizes == null) {
            this.menuSizes = new Hashtable(15);
        }

        this.menuSizes.put((new StringBuffer()).append("").append(state).toString(), (new StringBuffer()).append("").append(itemCount).toString());
    }

    /**
     * Clears every field's focused flag, then sets the one at index focus when it is in range;
     * menu states with focus 3 or more leave all fields unfocused.
     */
    private void updateFocus() {
        for (int fieldIndex = 0; fieldIndex < this.inputFields.length; ++fieldIndex) {
            this.inputFields[fieldIndex].focused = false;
        }

        if (focus < this.inputFields.length && focus >= 0) {
            this.inputFields[focus].focused = true;
        }
    }

    /**
     * Routes a key in priority order: an open dialog takes every key, then an open prompt, then
     * generic up/down wrapping for states registered with setMenuSize, and only then the per-state
     * switch. A confirm key therefore never reaches the form code while a message is showing.
     */
    public final void handleKey(int keyCode) {
        System.out.println(keyCode);
        if (this.showRecord) {
            switch (this.dialogType) {
                case 0:
                    // Confirm (okKey, altOkKey or 5) closes the dialog; on the slot list it also
                    // hands the chosen slot to the host and clears loaded.
                    if (keyCode == this.okKey || keyCode == this.altOkKey || keyCode == 53) {
                        if (this.sta == 0) {
                            this.loaded = false;
                            this.host.setIndex(this.selectedServer);
                        }

                        this.showRecord = false;
                        this.loadingShown = false;
                        return;
                    }
                    break;
                case 1:
                    // Confirming the reset dialog restores the active slot's default name, saves
                    // it, resets the host and reopens the options, which now lands on state 8.
                    if (keyCode == this.okKey) {
                        this.showRecord = false;
                        byte slot = this.selectedServer;
                        this.serverList[slot] = (new StringBuffer()).append(strings[2]).append(slot + 1).toString();
                        this.saveServer();
                        this.host.reset();
                        this.openServerOptions();
                        return;
                    }
                    if (keyCode == this.cancelKey) {
                        this.showRecord = false;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        if (this.promptVisible) {
            // Only the profile prompt (mode 1) can be closed; the loading prompt holds every key
            // until the worker changes the state.
            if ((keyCode == this.altOkKey || keyCode == this.cancelKey) && this.indReg == 1) {
                this.promptVisible = false;
            }
            return;
        }

        boolean keyHandled;
        String itemCount = (String) this.menuSizes.get((new StringBuffer()).append("").append(this.sta).toString());
        if (itemCount != null) {
            // In the form states only upKey and downKey change fields, leaving the digit codes 50
            // and 56 free for typing; elsewhere they move the cursor too.
            if (this.sta != 7 && this.sta != 5) {
                if (keyCode == this.upKey || keyCode == 50 || keyCode == this.downKey || keyCode == 56) {
                    this.moveCursor(keyCode, Integer.parseInt(itemCount));
                    keyHandled = true;
                } else {
                    keyHandled = false;
                }
            } else if (keyCode == this.upKey || keyCode == this.downKey) {
                this.moveCursor(keyCode, Integer.parseInt(itemCount));
                keyHandled = true;
            } else {
                keyHandled = false;
            }
        } else {
            keyHandled = false;
        }

        if (keyHandled) {
            this.updateFocus();
            return;
        }

        // break af leaves the whole state switch; a plain break inside a nested switch leaves only
        // that inner switch and then reaches a return, so both end the call.
        af:
        switch (this.sta) {
            case -1:
                // Cancel during loading stops the client and returns to the options menu.
                if (keyCode == this.cancelKey) {
                    ServerClient.cancel();
                    this.openServerOptions();
                }
                break;
            case 0:
                if (keyCode == this.okKey || keyCode == this.altOkKey || keyCode == 53) {
                    // Choosing a different slot zeroes ServerClient.sessionId and userId;
                    // reselecting the same slot keeps them.
                    if (this.selectedServer != focus) {
                        ServerClient.sessionId = 0;
                        ServerClient.userId = 0;
                    }

                    this.selectedServer = focus;
                    this.showDialog((new StringBuffer()).append(strings[98]).append(" ").append(this.getSelectedServerName()).append("!").toString(), (byte) 0);
                    return;
                }

                if (keyCode == this.cancelKey && !this.loaded) {
                    this.openServerOptions();
                    return;
                }
                break;
            case 1:
                if (keyCode == this.upKey || keyCode == this.altUpKey || keyCode == this.downKey || keyCode == this.altDownKey) {
                    // Two-row menu without a registered size, so up and down simply flip focus
                    // between 0 and 1.
                    focus = focus == 0 ? (byte) 1 : 0;
                    return;
                }

                if (keyCode == this.okKey || keyCode == this.altOkKey || keyCode == 53) {
                    if (focus == 0) {
                        this.setState(5);
                    } else {
                        this.setState(7);
                    }

                    focus = 0;
                    return;
                }

                if (keyCode == this.cancelKey) {
                    this.openServerOptions();
                    return;
                }
                break;
            case 2:
                // The error screen ignores confirm; only cancel leaves it.
                if (keyCode != this.okKey && keyCode != this.altOkKey && keyCode != 53) {
                    if (keyCode == this.cancelKey) {
                        this.openServerOptions();
                        return;
                    }
                }
                break;
            case 3:
                if (keyCode == this.okKey || keyCode == this.altOkKey) {
                    this.setState(0);
                    return;
                }

                if (keyCode == this.cancelKey) {
                    // Cancel restores the previous state directly, bypassing setState and its
                    // focus reset.
                    this.sta = this.statusPrevious;
                    return;
                }
                break;
            case 4:
                // Focus 0 is the list, 1 the pager bar. Left and right page by 20 and reload with
                // command 2 whichever is focused; down moves to the bar only when moveDown returns
                // true and another page exists, and up from the bar returns to the list.
                if (keyCode != this.okKey && keyCode != this.altOkKey && keyCode != 53) {
                    if (keyCode == this.cancelKey) {
                        this.openServerOptions();
                    } else if (keyCode != this.upKey && keyCode != this.altUpKey) {
                        if (keyCode != this.downKey && keyCode != this.altDownKey) {
                            if (keyCode != this.leftKey && keyCode != this.altLeftKey) {
                                if ((keyCode == this.rightKey || keyCode == this.altRightKey) && pageStart + 20 <= pageTotal) {
                                    int nextStart = pageStart + 20;
                                    rangeStart = nextStart;
                                    pageStart = nextStart;
                                    rangeEnd = nextStart + 20 - 1;
                                    enqueue(2);
                                    this.processQueue();
                                }
                            } else if (pageStart > 1) {
                                // Steps back one page: pageStart 41 gives 21 and 21 gives 1, with
                                // rangeEnd 20 further on.
                                int previousStart = pageStart - Math.min(20, pageStart);
                                rangeStart = previousStart;
                                pageStart = previousStart;
                                rangeEnd = previousStart + 20 - 1;
                                enqueue(2);
                                this.processQueue();
                            }
                        } else if (focus == 0 && list.moveDown() && (pageStart > 1 || pageStart + 20 <= pageTotal)) {
                            focus = 1;
                        }
                    } else if (focus == 0) {
                        list.moveUp();
                    } else {
                        focus = 0;
                    }
                } else if (focus == 0) {
                    // The absolute row is pageStart + selectedIndex - 1, e.g. 21 + 3 - 1 = 23; a
                    // "-" in the name column marks an empty row and only shows strings[97].
                    if (list.getSelectedRow(pageStart + list.selectedIndex - 1)[1].equals("-")) {
                        this.showDialog(strings[97], (byte) 0);
                    } else {
                        // Opening the prompt first makes processQueue keep the current state, so
                        // the ranking stays behind the loading box while command 9 fetches the
                        // player.
                        this.openPrompt(0);
                        enqueue(9);
                        this.processQueue();
                    }
                }

                // The list is drawn focused only while focus is 0.
                list.focused = false;
                if (focus == 0) {
                    list.focused = true;
                    return;
                }
                break;
            case 5:
                if (keyCode == this.cancelKey) {
                    this.setState(1);
                    focus = 0;
                    return;
                }

                if (keyCode == this.okKey) {
                    String nick = this.inputFields[0].getText();
                    String pass = this.inputFields[1].getText();
                    if (focus != 2) {
                        if (!nick.equals("") && !pass.equals("")) {
                            // A nickname already in any slot, compared case-insensitively, is
                            // rejected with strings[26].
                            for (int slot = 0; slot < this.serverList.length; ++slot) {
                                if (this.serverList[slot].equalsIgnoreCase(nick)) {
                                    this.showMessage(strings[26], 5);
                                    return;
                                }
                            }

                            // Queues login then score submit; the response handler pops command 5
                            // after the login answer.
                            this.justLoggedIn = true;
                            enqueue(1);
                            enqueue(5);
                            this.processQueue();
                            return;
                        }

                        this.showMessage(strings[38], 5);
                        return;
                    } else if (nick.equals("")) {
                        this.showMessage(strings[27], 5);
                        return;
                    } else {
                        enqueue(11);
                        this.processQueue();
                        return;
                    }
                }

                this.typeKey(keyCode);
                return;
            case 6:
                return;
            case 7:
                if (keyCode == this.cancelKey) {
                    this.setState(1);
                    focus = 0;
                    return;
                }

                if (keyCode == this.okKey) {
                    String user = this.inputFields[0].getText();
                    String pass = this.inputFields[1].getText();
                    String mail = this.inputFields[2].getText();
                    // All three fields must be non-empty and the user name 4 to 10 characters:
                    // "abc" gets strings[72], "abcd" queues register then submit.
                    if (!user.equals("") && !pass.equals("") && !mail.equals("")) {
                        if (user.length() >= 4 && user.length() <= 10) {
                            this.justRegistered = true;
                            enqueue(4);
                            enqueue(5);
                            this.processQueue();
                            return;
                        }

                        this.showMessage(strings[72], 5);
                        return;
                    }

                    this.showMessage(strings[38], 5);
                    return;
                }

                this.typeKey(keyCode);
                return;
            case 8:
                if (keyCode == this.okKey || keyCode == this.altOkKey || keyCode == 53) {
                    // Switches on the action code from indRecord, not on the row number.
                    switch (this.indRecord[focus]) {
                        case 6:
                            this.setState(1);
                            break af;
                        case 8:
                            // The first page, ranks 1 to 20, goes to command 2; pageStart is reset
                            // for the pager shown when the list arrives.
                            rangeStart = 1;
                            rangeEnd = 20;
                            enqueue(2);
                            this.processQueue();
                            pageStart = 1;
                            break af;
                        case 9:
                            this.setState(0);
                            break af;
                        case 16:
                            this.setState(13);
                            offset = 0;
                            break;
                        default:
                            break;
                    }

                    return;
                }

                if (keyCode == this.cancelKey) {
                    // Cancel from either options menu hands control back to the host.
                    this.host.clear();
                    return;
                }
                break;
            case 9:
                if (keyCode == this.okKey || keyCode == this.altOkKey || keyCode == 53) {
                    switch (focus) {
                        // Without a connection the stored slot login (command 1 with usingStored)
                        // goes first, then submit 5, then profile 7; if the login answer carries
                        // code 0 with field 5 set, run saves it and pops 5, and each later handler
                        // pops the next.
                        case 0:
                            if (ServerClient.isConnected()) {
                                enqueue(5);
                                enqueue(7);
                            } else {
                                this.usingStored = true;
                                enqueue(1);
                                enqueue(5);
                                enqueue(7);
                            }

                            this.processQueue();
                            break af;
                        case 1:
                            if (ServerClient.isConnected()) {
                                enqueue(5);
                                enqueue(3);
                            } else {
                                this.usingStored = true;
                                enqueue(1);
                                enqueue(5);
                                enqueue(3);
                            }

                            this.processQueue();
                            break af;
                        case 2:
                            this.setState(0);
                            break af;
                        case 3:
                            break af;
                        case 4:
                            this.setState(13);
                            offset = 0;
                            break;
                        case 5:
                            // Asks with the two-button dialog whether to reset the slot; the
                            // answer is handled in the dialog branch at the top of handleKey.
                            this.showDialog(strings[95], (byte) 1);
                            break af;
                        default:
                            break;
                    }

                    return;
                }

                if (keyCode == this.cancelKey) {
                    this.host.clear();
                    return;
                }
                break;
            case 10:
                if (keyCode == this.cancelKey) {
                    this.openServerOptions();
                    return;
                }
                break;
            case 11:
                // Focus 0 and 1 are the two tabs, 2 the list, 3 the pager bar; left and right
                // switch tabs or page, up and down walk through the rows.
                if (keyCode != this.okKey && keyCode != this.altOkKey && keyCode != 53) {
                    if (keyCode == this.cancelKey) {
                        this.openServerOptions();
                        topListMode = false;
                        return;
                    }

                    if (keyCode != this.leftKey && keyCode != this.altLeftKey) {
                        if (keyCode != this.rightKey && keyCode != this.altRightKey) {
                            if (keyCode != this.upKey && keyCode != this.altUpKey) {
                                if (keyCode != this.downKey && keyCode != this.altDownKey) {
                                    break af;
                                }

                                // Down from the list reaches the bar only when moveDown returns
                                // true and another page exists; from the tabs focus simply moves
                                // on toward the list.
                                if (focus == 2) {
                                    if (list.moveDown() && (pageStart > 1 || pageStart + 20 <= pageTotal)) {
                                        focus = 3;
                                    }
                                } else if (focus < 3) {
                                    ++focus;
                                }

                                list.focused = false;
                                if (focus == 2) {
                                    list.focused = true;
                                    return;
                                }
                                break af;
                            }

                            // Up from the list returns to the right tab only when moveUp returns
                            // true.
                            if (focus == 2) {
                                if (list.moveUp()) {
                                    focus = 1;
                                }
                            } else if (focus > 0) {
                                --focus;
                            }

                            list.focused = false;
                            if (focus == 2) {
                                list.focused = true;
                                return;
                            }
                            break af;
                        }

                        if (focus == 0) {
                            focus = 1;
                            return;
                        }

                        // Paging works from the list or the bar, and this screen reloads pages
                        // with command 10 rather than 2.
                        if (focus != 3 && focus != 2 || pageStart + 20 > pageTotal) {
                            break af;
                        }

                        int nextStart = pageStart + 20;
                        rangeStart = nextStart;
                        pageStart = nextStart;
                        rangeEnd = nextStart + 20 - 1;
                        enqueue(10);
                        this.processQueue();
                        return;
                    }

                    if (focus == 1) {
                        focus = 0;
                        return;
                    }

                    if (focus != 3 && focus != 2 || pageStart <= 1) {
                        break af;
                    }

                    int previousStart = pageStart - Math.min(20, pageStart);
                    rangeStart = previousStart;
                    pageStart = previousStart;
                    rangeEnd = previousStart + 20 - 1;
                    enqueue(10);
                    this.processQueue();
                    return;
                }

                // Confirm on the list looks up the selected player as in state 4, unless the row
                // is empty.
                if (focus == 2) {
                    if (list.getSelectedRow(pageStart + list.selectedIndex - 1)[1].equals("-")) {
                        this.showDialog(strings[97], (byte) 0);
                        break af;
                    }

                    this.openPrompt(0);
                    enqueue(9);
                    this.processQueue();
                    return;
                }

                switch (focus) {
                    case 0:
                        // The left tab loads ranks 1 to 20 and sets topListMode so the answer
                        // reopens this screen with the list focused.
                        rangeStart = 1;
                        pageStart = 1;
                        rangeEnd = 20;
                        topListMode = true;
                        enqueue(2);
                        this.processQueue();
                        break af;
                    case 1:
                        // The right tab submits the score and then fetches ranks; the code-2
                        // answer selects myRank.
                        topListMode = false;
                        enqueue(5);
                        enqueue(3);
                        this.processQueue();
                        break;
                    default:
                        break;
                }

                return;
            case 12:
                if (keyCode == this.cancelKey) {
                    this.openServerOptions();
                    return;
                }

                if ((keyCode == this.okKey || keyCode == this.altOkKey)
                        && focus != 0 && focus != 1) {
                    if (focus == 2) {
                        return;
                    }
                }
                break;
            case 13:
                if (keyCode == this.cancelKey) {
                    this.openServerOptions();
                }

                // Up stops at offset 0; down has no limit here, only what drawScrollableText
                // returns on the next frame.
                if (keyCode == this.upKey || keyCode == this.altUpKey) {
                    if (offset > 0) {
                        --offset;
                        return;
                    }
                    break;
                }

                if (keyCode == this.downKey || keyCode == this.altDownKey) {
                    ++offset;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fixes width and height at 240x268 whatever is passed; the form layout reads these fields, so
     * this must run before states 5 and 7 are painted.
     */
    public final void setSize(int w, int h) {
        this.width = 240;
        this.height = 268;
    }

    /**
     * Copies NetworkState fields into the eight profile lines in the index order profileLabel
     * uses; the array is allocated once and overwritten on later calls.
     */
    private void buildProfileInfo() {
        if (this.profileInfo == null) {
            this.profileInfo = new String[8];
        }

        this.profileInfo[0] = (new StringBuffer()).append("").append(NetworkState.getField(56)).toString();
        this.profileInfo[2] = (new StringBuffer()).append("").append(NetworkState.getField(66)).toString();
        this.profileInfo[1] = (new StringBuffer()).append("").append(NetworkState.getField(62)).toString();
        this.profileInfo[3] = (new StringBuffer()).append("").append(NetworkState.getField(60)).toString();
        this.profileInfo[4] = (new StringBuffer()).append("").append(NetworkState.getField(61)).toString();
        this.profileInfo[6] = (new StringBuffer()).append("").append(NetworkState.getField(63)).toString();
        this.profileInfo[5] = (new StringBuffer()).append("").append(NetworkState.getField(64)).toString();
        // Builds a sentence such as "You are 12 of 345 players." from fields 67 and 69.
        this.profileInfo[7] = (new StringBuffer()).append("You are ").append(NetworkState.getField(67)).append(" of ").append(NetworkState.getField(69)).append(" players.").toString();
    }

    /**
     * Sets all twenty entries of each of the four column buffers to "-", the empty-row marker.
     */
    private static void initSlots() {
        for (int slotIndex = 0; slotIndex < maxEntries; slotIndex++) {
            levelSlots[slotIndex] = "-";
        }

        for (int slotIndex = 0; slotIndex < maxEntries; slotIndex++) {
            rankSlots[slotIndex] = "-";
        }

        for (int slotIndex = 0; slotIndex < maxEntries; slotIndex++) {
            nameSlots[slotIndex] = "-";
        }

        for (int slotIndex = 0; slotIndex < maxEntries; slotIndex++) {
            scoreSlots[slotIndex] = "-";
        }
    }

    /**
     * Appends at the tail, wrapping to index 0 after the last of the cmdCapacity slots.
     */
    private static void enqueue(int cmd) {
        cmdQueue[queueTail] = cmd;
        ++queueTail;
        if (queueTail == cmdCapacity) {
            queueTail = 0;
        }
    }

    /**
     * Pops at most one command and prepares its request, returning true if one was popped. With an
     * empty queue it resets NetworkState with 0 and returns false, which run's handlers take as
     * the end of a chain and then choose the next screen themselves. Either way state -1 is
     * entered unless a prompt is showing.
     */
    private boolean processQueue() {
        boolean skipFlush = false;
        int cmd;
        if (queueHead == queueTail) {
            cmd = -1;
        } else {
            cmd = cmdQueue[queueHead];
            ++queueHead;
            if (queueHead == cmdCapacity) {
                queueHead = 0;
            }
        }

        if (!this.promptVisible) {
            this.setState(-1);
        }

        if (cmd != -1) {
            switch (cmd) {
                case 1:
                    // A stored login sends the active slot's saved name and password; a form login
                    // sends fields 0 and 1.
                    if (this.usingStored) {
                        ServerClient.login(this.serverList[this.selectedServer], this.passwords[this.selectedServer]);
                        break;
                    }
                    ServerClient.login(this.inputFields[0].getText(), this.inputFields[1].getText());
                    break;
                case 2:
                    ServerClient.loadTop(rangeStart, rangeEnd);
                    break;
                case 3:
                    ServerClient.fetchRanks();
                    break;
                case 4:
                    ServerClient.register(this.inputFields[0].getText(), this.inputFields[1].getText(), this.inputFields[2].getText());
                    break;
                case 5: {
                    // The host label must parse as an int, or NumberFormatException reaches the
                    // caller before anything is sent.
                    String score = this.host.getLabel();
                    StringBuffer buffer = new StringBuffer();
                    boolean[] flags = this.host.getFlags();
                    for (int flagIndex = 0; flagIndex < flags.length; flagIndex++) {
                        buffer.append(flags[flagIndex] ? "1" : "0");
                    }
                    System.out.println((new StringBuffer()).append("achiv = ").append(buffer.toString()).append(" end").toString());
                    System.out.println((new StringBuffer()).append("getGameState = ").append(this.host.getName()).append(" end").toString());
                    // The flag string is one "1" or "0" per host flag followed by thirty zeros,
                    // e.g. {true, false, true} gives "101" plus thirty "0".
                    ServerClient.submitScore(Integer.parseInt(score), 9999000, 900, (new StringBuffer()).append(buffer.toString()).append("000000000000000000000000000000").toString(), this.host.getName());
                    break;
                }
                case 6:
                    ServerClient.fetchLevels();
                    break;
                case 7:
                    this.thumbnail = null;
                    ServerClient.fetchProfile();
                    break;
                case 8:
                    // Command 8 is the only one that skips ServerClient.flush.
                    skipFlush = true;
                    ServerClient.fetchAvatar();
                    break;
                case 9:
                    ServerClient.fetchPlayer(list.getSelectedRow(pageStart + list.selectedIndex - 1)[1]);
                    break;
                case 10:
                    ServerClient.loadPage(rangeStart, rangeEnd);
                    break;
                case 11:
                    ServerClient.remindPassword(this.inputFields[0].getText());
                    break;
                case 12:
                    ServerClient.fetchCoins();
                    break;
                default:
                    break;
            }

            if (!skipFlush) {
                ServerClient.flush();
            }

            // Before the first worker run each command also opens the strings[87] dialog, which
            // must be dismissed before canRun lets the worker start.
            if (!started) {
                this.showMessage(strings[87], 0);
            }

            return true;
        }

        NetworkState.reset((byte) 0);
        return false;
    }

    /**
     * Called after a save-worthy login or register answer: a form login copies the fields into the
     * active slot, while a stored login keeps the slot as it is. usingStored is cleared, then the
     * slot and the shared user/pass pair are written to the record store.
     */
    private void saveLogin() {
        if (!this.usingStored) {
            this.nickname = this.inputFields[0].getText();
            this.password = this.inputFields[1].getText();
            this.serverList[this.selectedServer] = this.nickname;
            this.passwords[this.selectedServer] = this.password;
        }

        this.usingStored = false;
        this.saveServer();
        RecordStore2.write("Live", new String[]{"user", "pass"}, new String[]{this.nickname, this.password});
    }

    /**
     * Shows the prompt overlay in the given mode; setState and processQueue leave focus and state
     * alone while it is up.
     */
    private void openPrompt(int mode) {
        this.indReg = (byte) mode;
        this.promptVisible = true;
    }

    /**
     * Grants a start only when no dialog is up, no worker runs and this frame set loadingShown;
     * the grant also sets threadStarted so the next frame does not start another.
     */
    private boolean canRun() {
        if (!this.showRecord && !this.threadStarted) {
            this.threadStarted = this.loadingShown;
            return this.loadingShown;
        }
        return false;
    }

    /**
     * Runs the client once, then reads NetworkState: status 2 dispatches on responseCode and may
     * pop the next command, status -1 empties the queue and shows the error screen. Exceptions,
     * including unparsable fields, are printed and end the run with the state unchanged, and
     * threadStarted is cleared in every case.
     */
    public final void run() {
        System.out.println("enter thread online");
        this.threadStarted = true;
        try {
            // A dialog opened after the start, or a frame with no loading indicator, makes the run
            // do nothing.
            if (!this.showRecord && this.loadingShown) {
                this.client.run();
                started = true;
                if (NetworkState.getStatus() == 2) {
                    // NetworkState.relogin makes the worker queue and send command 1 before any
                    // code is handled.
                    if (NetworkState.relogin) {
                        enqueue(1);
                        this.processQueue();
                    } else {
                        switch (Integer.parseInt(NetworkState.responseCode)) {
                            case 0:
                                // If field 5 is set the login is saved and the chain continues, or
                                // the options menu returns when nothing is queued; otherwise the
                                // rest of the chain is dropped by moving the head to the tail.
                                if (ServerClient.isFieldSet(5)) {
                                    this.saveLogin();
                                    if (!this.processQueue()) {
                                        this.openServerOptions();
                                    }
                                    break;
                                }
                                queueHead = queueTail;
                                this.openServerOptions();
                                break;
                            case 1:
                                ServerClient.refreshList();
                                // A list answer opens state 11 with the list focused in top-list
                                // mode, otherwise state 4; either way the first row is selected.
                                if (topListMode) {
                                    this.setState(11);
                                    focus = 2;
                                } else {
                                    this.setState(4);
                                }

                                list.selectIndex(0);
                                list.focused = true;
                                break;
                            case 2:
                                topListMode = false;
                                ServerClient.refreshList();
                                this.setState(11);
                                if (myRank > 0) {
                                    focus = 2;
                                    list.selectIndex(myRank);
                                    list.focused = true;
                                }
                                break;
                            case 3:
                                // Same as code 0, but a confirmation dialog is added when the
                                // chain ends, and a failed answer returns to the register form
                                // (state 7).
                                if (ServerClient.isFieldSet(5)) {
                                    this.saveLogin();
                                    if (!this.processQueue()) {
                                        this.showDialog((new StringBuffer()).append(this.TxtRegister[0]).append(" (").append(this.inputFields[0].getText()).append(") ").append(strings[29]).toString(), (byte) 0);
                                        this.openServerOptions();
                                    }
                                    break;
                                }
                                queueHead = queueTail;
                                this.setState(7);
                                break;
                            case 4:
                                // When field 5 is "2" the host label is replaced with field 55;
                                // then the next command runs, or the options menu and a closing
                                // dialog appear.
                                if (ServerClient.getField(5).equals("2")) {
                                    String label = ServerClient.getField(55);
                                    this.host.setLabel(label);
                                }
                                if (!this.processQueue()) {
                                    this.openServerOptions();
                                    if (this.justRegistered) {
                                        this.showDialog((new StringBuffer()).append(this.TxtRegister[0]).append(" (").append(this.inputFields[0].getText()).append(") ").append(strings[29]).toString(), (byte) 0);
                                    } else if (!this.justLoggedIn) {
                                        this.showDialog("Synchor succeed!!!", (byte) 0);
                                    }

                                    this.justLoggedIn = false;
                                    this.justRegistered = false;
                                }
                                break;
                            case 5:
                                this.buildProfileInfo();
                                // A profile whose avatar is still pending queues command 8 first;
                                // the code-9 answer then stores the thumbnail and opens the
                                // profile.
                                if (ServerClient.isAvatarPending()) {
                                    enqueue(8);
                                    this.processQueue();
                                    break;
                                }
                                this.setState(10);
                                break;
                            case 6:
                                this.buildProfileInfo();
                                if (ServerClient.isAvatarPending()) {
                                    enqueue(8);
                                    this.processQueue();
                                    break;
                                }
                                this.openPrompt(1);
                                break;
                            case 7:
                                this.openServerOptions();
                                break;
                            case 9:
                                // After an avatar arrives a player lookup (prompt up) returns to
                                // state 11 with the profile box; otherwise state 10 shows the own
                                // profile.
                                this.thumbnail = ServerClient.getAvatar();
                                if (this.promptVisible) {
                                    this.setState(11);
                                    this.openPrompt(1);
                                    break;
                                }
                                this.setState(10);
                                break;
                            case 10:
                                // Coins come from field 63; fields 74 and 52 must also parse, or
                                // the exception skips the switch to state 12.
                                coins = Integer.parseInt(ServerClient.getField(63));
                                Integer.parseInt(ServerClient.getField(74));
                                Integer.parseInt(ServerClient.getField(52));
                                this.setState(12);
                                break;
                            default:
                                break;
                        }
                    }

                    // A server message opens as a dialog last, replacing any dialog text set
                    // above.
                    if (ServerClient.hasMessage()) {
                        this.showDialog(ServerClient.messageText, (byte) 0);
                    }
                } else if (NetworkState.getStatus() == -1) {
                    // On failure both queue indices go to 0, dropping every pending command before
                    // the error screen.
                    queueHead = queueTail;
                    queueHead = 0;
                    queueTail = 0;
                    System.out.println(ServerClient.lastError);
                    this.setState(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.threadStarted = false;
    }

    /**
     * Draws two stacked bands, the logo (or strings[0] when it failed to load) and the title, and
     * returns their combined height, 40 with the default 20-pixel bands.
     */
    private int drawHeader(Graphics graphics, String title) {
        GfxUtil.fillAligned(graphics, 0, 0, 240, headerHeight, 20, borderColors[0], false);
        if (this.mem == null) {
            titleFont.drawCharsAtPage(graphics, 0, strings[0].toUpperCase().toCharArray(), 120, headerHeight / 2, 3);
        } else {
            graphics.drawImage(this.mem, 120, headerHeight >> 1, 3);
        }

        int titleY = 0 + headerHeight;
        headerDrawn = false;
        GfxUtil.fillAligned(graphics, 0, titleY, 240, headerHeight, 20, borderColors[1], false);
        GfxUtil.drawClippedLine(graphics, 0, titleY, 240, titleY, borderColors[6]);
        String upperTitle = title.toUpperCase();
        titleFont.drawCharsAtPage(graphics, 0, upperTitle.toCharArray(), 8, titleY + headerHeight / 2, 6);
        // Before showMainMenu sets loaded, the active slot's name is shown flush right in the
        // title band.
        if (this.selectedServer >= 0 && !this.loaded) {
            String serverLabel = (new StringBuffer()).append(strings[1]).append(" ").append(this.getSelectedServerName()).toString();
            this.font.drawCharsAtPage(graphics, 0, serverLabel.toCharArray(), 232, titleY + headerHeight / 2, 10);
        }

        return titleY + headerHeight;
    }

    /**
     * Draws the header, tiles the background below it and, when text is given, a box of wrapped
     * lines times the title font height plus 15; with two 12-pixel lines the content then starts
     * at 40 + 39 + 5 = 84.
     */
    private int drawTitledHeader(Graphics graphics, String title, String text) {
        int top = this.drawHeader(graphics, title);
        bgDrawn = false;
        drawTiledImage(graphics, this.mem2, 0, top, 240, 268 - top);
        if (text != null) {
            int lineCount = this.font.wrapText(text.toCharArray(), 224).length;
            int boxHeight = lineCount * titleFont.getHeight() + 15;
            GfxUtil.fillAligned(graphics, 0, top, 240, boxHeight, 20, borderColors[2], false);
            this.font.drawParagraphChars(graphics, text.toCharArray(), 8, top + 3, 224, boxHeight, 20);
            top += boxHeight + 5;
        }

        return top;
    }

    /**
     * Draws a label cell and a value cell across rowWidth, centred at x = (240 - rowWidth) / 2, 13
     * for 214. The label cell is text width + 16, or 0 for an empty label; the value scrolls in
     * rowWidth - labelWidth - reserved - 5, e.g. 240 - 56 - 0 - 5 = 179.
     */
    private void drawProfileRow(Graphics graphics, String label, String value, int rowWidth, int reserved, int y, int line) {
        int x = (240 - rowWidth) / 2;
        int labelWidth = this.font.stringWidth(label) + 16;
        if (labelWidth == 16) {
            labelWidth = 0;
        }

        GfxUtil.fillAligned(graphics, x, y, labelWidth, rowHeight, 20, borderColors[2], false);
        GfxUtil.fillAligned(graphics, x + labelWidth, y, rowWidth - labelWidth, rowHeight, 20, borderColors[3], false);
        this.font.drawCharsAtPage(graphics, 1, label.toCharArray(), x + 8, y + (rowHeight >> 1), 6);
        this.font.drawScrolling(line, graphics, value, rowWidth - labelWidth - reserved - 5, x + labelWidth + 5, y + (rowHeight >> 1), 6);
    }

    /**
     * Draws one row per option, fontHeight + 3 apart from titleHeight down; the selected row is 2
     * pixels taller and takes the pulsing highlight colour.
     */
    private void drawMenu(Graphics graphics, String[] options, int selected, int titleHeight) {
        // Widens the clip past the 240x268 screen, undoing the narrower clip left by
        // drawTiledImage.
        graphics.setClip(0, 0, 400, 400);
        int count = options.length;
        int fontHeight = titleFont.getHeight();
        int step = fontHeight + 3;
        int y = titleHeight;

        for (int i = 0; i < count; ++i) {
            if (i == selected) {
                GfxUtil.fillAligned(graphics, 0, y, 240, fontHeight + 2, 20, twinColors[select % twinColors.length], false);
            } else {
                GfxUtil.fillAligned(graphics, 0, y, 240, fontHeight, 20, borderColors[5], false);
            }

            titleFont.drawChars(graphics, options[i].toUpperCase().toCharArray(), 8, y, 20);
            y += step;
        }
    }

    /**
     * Opens the dialog overlay; the text lands in the shared static message that drawMessage
     * paints.
     */
    private void showDialog(String msg, byte type) {
        this.dialogType = type;
        this.showRecord = true;
        message = msg;
    }

    /**
     * Sets the clip to the target rectangle and tiles the image from its top-left, using height /
     * imageHeight + 1 rows: 228 pixels with a 64-pixel image takes 4 rows, 256 pixels, trimmed by
     * the clip. A null image fills the area black, and the clip stays set on return.
     */
    public static void drawTiledImage(Graphics graphics, Image image, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        if (image == null) {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
            return;
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        for (int row = 0; row < height / imageHeight + 1; ++row) {
            for (int col = 0; col < width / imageWidth + 1; ++col) {
                graphics.drawImage(image, x + col * imageWidth, y + row * imageHeight, 20);
            }
        }
    }
}
