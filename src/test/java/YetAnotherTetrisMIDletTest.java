/*
 * Tests a Tetris MIDlet end to end by starting it in MicroEmulator's headless host and driving it
 * through the same entry points the device uses. Each test calls start, which launches the host
 * and waits until a List is shown. From there, select and command run commandAction on the host's
 * event thread through callSerially and block until it returns, while tap holds a key on the game
 * canvas until a polled condition shows the game acted. Game state is read and written by
 * reflection on private fields such as board, pieceRow and score, and what the MIDlet saved is
 * read back from its record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the game in MicroEmulator with no window and drives it as the device does: commands run
 * on the host's event thread, keys go to the shown canvas.
 */
public class YetAnotherTetrisMIDletTest {

    // the host's key codes for the game actions
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Set by start and replaced on each later start; JUnit makes a new test instance per test, so
     * it is null until this test starts the host.
     */
    private YetAnotherTetrisMIDlet midlet;
    /**
     * Display of that MIDlet; every wait and lookup goes through its current screen.
     */
    private Display display;

    /**
     * Runs after every test, passed or failed; the null check covers a test that failed before
     * calling start.
     */
    @After
    public void stopGameLoop() {
        if (midlet != null)
            midlet.running = false;
    }

    @Test
    public void startShowsTheMainMenu() throws Exception {
        start();
        List menu = (List) display.getCurrent();
        assertEquals("Yet Another Tetris", menu.getTitle());
        // The order matters: select looks entries up by their index in this list.
        assertEquals(Arrays.asList("Classic", "Arcade", "Highscore", "Setup", "About/Help"), entries(menu));
        assertEquals(Arrays.asList("Exit"), commandLabels());
    }

    @Test
    public void classicPieceFallsAndKeysMoveRotateAndDropIt() throws Exception {
        start();
        select("Classic");
        final GameCanvas game = game();
        final int spawnRow = get(game, "pieceRow");
        // The piece must leave its spawn row with no key pressed before any key is tried.
        waitFor("the piece to fall by itself", () -> get(game, "pieceRow") > spawnRow);
        // number keys, then the arrow and fire actions: left, right, rotate, down, drop
        int[][] keySets = {
            {Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM5},
            {LEFT, RIGHT, UP, DOWN, FIRE}};
        // Each key set runs the same steps in turn: one column left and back, rotate, soft drop
        // three rows, then hard drop.
        for (int[] keys : keySets) {
            final int col = get(game, "pieceCol");
            // Moving off by one and back checks both the left and the right key of the set.
            moveTo(game, col - 1, keys[0], keys[1]);
            moveTo(game, col, keys[0], keys[1]);
            final int rotation = get(game, "rotation");
            tap(game, keys[2], () -> get(game, "rotation") != rotation);
            // held down, the piece goes three rows in a few ticks, far sooner than it falls by itself
            final int row = get(game, "pieceRow");
            long pressed = System.currentTimeMillis();
            tap(game, keys[3], () -> get(game, "pieceRow") >= row + 3);
            // A three-row soft drop under a second tells it apart from gravity, which took a
            // visible wait to move the piece even one row.
            assertTrue(System.currentTimeMillis() - pressed < 1000);
            hardDrop(game, keys[4]);
        }
        // Two hard drops that clear no line leave 20, the same 10 a drop that the line-clearing
        // test counts.
        assertEquals(20, get(game, "score"));
    }

    @Test
    public void arcadeStartsWithGarbageAndRaisesTwoRowsAfterFifteenPieces() throws Exception {
        start();
        select("Arcade");
        GameCanvas game = game();
        // The loops here treat rows 3 to 22 and columns 3 to 12 as the ten-wide field; the four
        // bottom rows must each be partly filled garbage, and all rows above must be empty.
        byte[][] board = (byte[][]) field(game, "board");
        for (int row = 3; row < 23; row++) {
            int filled = filledCells(board[row]);
            if (row < 19)
                assertEquals(0, filled);
            else
                assertTrue(filled > 0 && filled < 10);
        }
        // A copy is needed, since board[22] itself is overwritten when rows rise.
        byte[] bottomRow = board[22].clone();
        // Offsets from the spawn column, picked by piece % 5: piece 1 goes 3 right, piece 2 stays,
        // piece 3 goes 1 left, piece 4 goes 2 right, piece 5 goes 3 left.
        int[] lanes = {-3, 3, 0, -1, 2};
        for (int piece = 1; piece <= 15; piece++) {
            // Checked before each drop, so the rise after the fifteenth is only seen after the
            // loop.
            assertArrayEquals("nothing comes up before piece 16", bottomRow, board[22]);
            moveTo(game, get(game, "pieceCol") + lanes[piece % 5], LEFT, RIGHT);
            hardDrop(game, FIRE);
        }
        // The old bottom row has moved up two rows, and rows 21 and 22 are new garbage rows.
        assertArrayEquals(bottomRow, board[20]);
        assertTrue(filledCells(board[21]) > 0 && filledCells(board[21]) < 10);
        assertTrue(filledCells(board[22]) > 0 && filledCells(board[22]) < 10);
    }

    @Test
    public void optionsLevelUpCancelMainMenuAndExitGame() throws Exception {
        start();
        select("Classic");
        GameCanvas game = game();
        command("Options");
        // Classic offers Level Up; Arcade's menu below has only the last two entries.
        assertEquals(Arrays.asList("Level Up", "Main Menu", "Exit Game"), entries((List) shown(List.class)));
        select("Level Up");
        waitFor("the game to come back", () -> display.getCurrent() == game);
        // One Level Up takes the level from 1 to 2.
        assertEquals(2, get(game, "level"));
        command("Options");
        shown(List.class);
        command("Cancel");
        waitFor("the game to come back", () -> display.getCurrent() == game);
        // A further fall after Cancel shows the game loop kept running, not just that the canvas
        // came back.
        final int row = get(game, "pieceRow");
        waitFor("the game to run on", () -> get(game, "pieceRow") > row);
        command("Options");
        shown(List.class);
        select("Main Menu");
        waitFor("the main menu", () -> "Yet Another Tetris".equals(display.getCurrent().getTitle()));

        select("Arcade");
        game();
        command("Options");
        // Arcade's options leave out Level Up.
        assertEquals(Arrays.asList("Main Menu", "Exit Game"), entries((List) shown(List.class)));
        select("Exit Game");
        // Exit Game ends the MIDlet, so the host no longer reports it as current.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void gameOverTakesAQualifyingNameIntoTheTableElseLeadsToTheMainMenu() throws Exception {
        start();
        select("Arcade");
        GameCanvas game = game();
        // Four lines at a time: 970 a drop at level 1, then a level bonus of 2000 every ten lines.
        for (int drop = 0; drop < 6; drop++)
            clearRows(game, 4);
        // Twenty-four lines give level 3: one level for each full ten lines, starting from 1.
        assertEquals(3, get(game, "level"));
        endWithFullBoard(game);
        int score = get(game, "score");
        // 10470 beats the seeded third entry of 10000, so the game-over path asks for a name.
        assertEquals(10470, score);
        // The game-over screen offers only Ok.
        assertEquals(Arrays.asList("Ok"), commandLabels());
        command("Ok");
        TextBox nameBox = (TextBox) shown(TextBox.class);
        nameBox.setString("ANNA");
        command("Ok");
        shown(HighScoreCanvas.class);
        ScoreEntry[] arcade = table("arcade");
        // The new score goes in below the seeded 15000 and pushes the 10000 entry out.
        assertEquals(15000, arcade[1].score);
        assertEquals("ANNA", arcade[2].name);
        assertEquals(score, arcade[2].score);
        command("Ok");
        shown(List.class);

        select("Classic");
        game = game();
        endWithFullBoard(game);
        // A score of 10 does not qualify, so Ok skips the name box and leads straight to the main
        // menu.
        assertEquals(10, get(game, "score"));
        command("Ok");
        waitFor("the main menu", () -> "Yet Another Tetris".equals(display.getCurrent().getTitle()));
    }

    @Test
    public void newTablesAreSeededInEachMode() throws Exception {
        start();
        select("Highscore");
        shown(HighScoreCanvas.class);
        for (String mode : new String[] {"classic", "arcade"}) {
            ScoreEntry[] table = table(mode);
            for (int i = 0; i < 3; i++) {
                assertEquals("Tetris", table[i].name);
                // Seeded entries: 20000, 15000, 10000, all under the name Tetris.
                assertEquals(20000 - 5000 * i, table[i].score);
            }
        }
        // With no storage to be had, the table still shows and a game still ends.
        File home = new File("target/home").getAbsoluteFile();
        delete(new File(home, ".microemulator"));
        home.mkdirs();
        assertTrue(new File(home, ".microemulator").createNewFile());
        System.setProperty("user.home", home.getPath());
        start("--rms", "file");
        select("Highscore");
        HighScoreCanvas canvas = (HighScoreCanvas) shown(HighScoreCanvas.class);
        // Painting by hand runs the table's drawing with no stored scores; the test passes only if
        // it does not throw.
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        command("Ok");
        shown(List.class);
        select("Classic");
        endWithFullBoard(game());
        command("Ok");
        waitFor("the main menu", () -> "Yet Another Tetris".equals(display.getCurrent().getTitle()));
    }

    @Test
    public void setupTakesFiveKeysThatDriveTheGameAndAreKeptBetweenStarts() throws Exception {
        // A wiped home makes bindings start from the defaults and, with the file-based stores,
        // keeps them across the two starts below.
        File home = new File("target/home").getAbsoluteFile();
        delete(new File(home, ".microemulator"));
        System.setProperty("user.home", home.getPath());
        start("--rms", "file");
        select("Setup");
        KeyBindingCanvas setup = (KeyBindingCanvas) shown(KeyBindingCanvas.class);
        // Order is Rotate, Move Down, Drop Next, Move Left, Move Right, as the About text and the
        // game checks below show: 233 rotates and 'a' moves left.
        int[] keys = {233, 's', ' ', 'a', 'd'};
        setup.keyPressed(UP); // negative codes are not taken
        for (int key : keys) {
            // Checked before each press, so Ok must stay hidden until all five keys are taken.
            assertEquals(Arrays.asList("Cancel"), commandLabels());
            setup.keyPressed(key);
        }
        assertTrue(commandLabels().contains("Ok"));
        command("Ok");
        shown(List.class);
        // The bindings must hold both in the MIDlet's field and in record 1 of the keymap store.
        assertArrayEquals(keys, midlet.keyCodes);
        assertArrayEquals(keys, keymap());
        select("About/Help");
        // Item 1 of the About form is the Rotate line, naming the game action and the newly bound
        // key.
        assertEquals("UP, \u00e9 = Rotate\n", ((StringItem) ((Form) shown(Form.class)).get(1)).getText());
        command("Ok");
        shown(List.class);

        select("Classic");
        final GameCanvas game = game();
        final int col = get(game, "pieceCol");
        tap(game, 'a', () -> get(game, "pieceCol") < col);
        tap(game, 233, () -> get(game, "rotation") != 0);
        command("Options");
        shown(List.class);
        select("Main Menu");
        shown(List.class);

        // A second host on the same home must load the saved bindings.
        start("--rms", "file");
        assertArrayEquals(keys, midlet.keyCodes);
        select("Setup");
        setup = (KeyBindingCanvas) shown(KeyBindingCanvas.class);
        // A key pressed before Cancel must not change the bindings.
        setup.keyPressed('x');
        command("Cancel");
        shown(List.class);
        assertArrayEquals(keys, midlet.keyCodes);
    }

    @Test
    public void aboutShowsTheCurrentKeys() throws Exception {
        start();
        select("About/Help");
        Form about = (Form) shown(Form.class);
        // Defaults pair each game action with a number key; the form's first item is not a key
        // line, so lines start at item 1.
        String[] lines = {"UP, 2 = Rotate\n", "DOWN, 8 = Move Down\n", "FIRE, 5 = Drop Next\n",
            "LEFT, 4 = Move Left\n", "RIGHT, 6 = Move Right\n"};
        for (int i = 0; i < lines.length; i++)
            assertEquals(lines[i], ((StringItem) about.get(i + 1)).getText());
    }

    @Test
    public void exitFromTheMainMenuEndsTheMIDlet() throws Exception {
        start();
        command("Exit");
        // Exit on the main menu ends the MIDlet, like Exit Game in the options.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void fullRowsClearAndScoreAndTenLinesRaiseTheLevel() throws Exception {
        start();
        select("Classic");
        GameCanvas game = game();
        clearRows(game, 1);
        // One line at level 1: 10 for the drop plus 100 for the line.
        assertEquals(10 + 100, get(game, "score"));
        assertEquals(1, get(game, "lines"));
        clearRows(game, 4);
        clearRows(game, 4);
        assertEquals(9, get(game, "lines"));
        // Nine lines keep level 1; the tenth line below brings level 2.
        assertEquals(1, get(game, "level"));
        clearRows(game, 1);
        // hardDrop returns as soon as the score rises, so the level is polled rather than read at
        // once.
        waitFor("level 2", () -> get(game, "level") == 2);
        // Each four-line drop scores 810, and reaching level 2 adds a bonus of 1000.
        assertEquals(110 + 810 + 810 + 110 + 1000, get(game, "score"));
        // level 10 is the last: further lines score at it and bring no bonus
        set(game, "level", 10);
        set(game, "lines", 100);
        int score = get(game, "score");
        clearRows(game, 1);
        assertEquals(score + 10 + 280, get(game, "score"));
        // At level 10 one line scores 10 plus 280, and the level stays 10.
        assertEquals(10, get(game, "level"));
    }

    @Test
    public void equalScoresGoBelowOlderOnesAndTheThirdScoreDoesNotQualify() throws Exception {
        start();
        HighScoreCanvas table = (HighScoreCanvas) field(midlet, "highscoreCanvas");
        // A score must be strictly above the third entry, 10000, to qualify.
        assertFalse(table.qualifies(10000));
        assertTrue(table.qualifies(10001));
        table.addScore(15000, "LATER");
        ScoreEntry[] classic = table("classic");
        assertEquals("Tetris", classic[1].name);
        // A score equal to the second entry goes below it; the entry lands in the classic store.
        assertEquals("LATER", classic[2].name);
        assertEquals(15000, classic[2].score);
    }

    // --- the host ---

    private void start(String... hostArgs) throws Exception {
        // The host's own options go between the class-loader flag and the MIDlet class name, which
        // comes last.
        ArrayList<String> args = new ArrayList<String>(Arrays.asList(hostArgs));
        // With the system class loader, the MIDlet class is the one the test sees, so the cast and
        // the reflection below work.
        args.add(0, "--usesystemclassloader");
        args.add("YetAnotherTetrisMIDlet");
        Headless.main(args.toArray(new String[0]));
        midlet = (YetAnotherTetrisMIDlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // Every start ends with the main menu shown, so tests can select from it at once.
        shown(List.class);
    }

    /**
     * Polls until the current screen is of the given type, then returns it.
     */
    private Displayable shown(final Class<?> type) throws InterruptedException {
        waitFor(type.getSimpleName(), () -> type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    private GameCanvas game() throws Exception {
        final GameCanvas game = (GameCanvas) shown(GameCanvas.class);
        // The canvas can be shown before a piece spawns, and the piece fields mean nothing until
        // then.
        waitFor("a piece", () -> (Boolean) field(game, "pieceActive"));
        return game;
    }

    /** A copy of the shown screen's commands, taken whole as the game thread may swap them. */
    private static java.util.List<Object> commandsUI() {
        // The list is copied at once, so a later swap of commands by the game thread cannot change
        // it during iteration.
        return new ArrayList<Object>(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI());
    }

    private java.util.List<String> commandLabels() {
        java.util.List<String> labels = new ArrayList<String>();
        for (Object ui : commandsUI())
            labels.add(((CommandUI) ui).getCommand().getLabel());
        return labels;
    }

    private void command(String label) throws InterruptedException {
        // The first command with the label runs, against whatever screen is current at that
        // moment.
        for (Object ui : commandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                run(command, display.getCurrent());
                return;
            }
        }
        fail("no command " + label + " on " + display.getCurrent());
    }

    private void select(String entry) throws InterruptedException {
        List list = (List) display.getCurrent();
        int index = entries(list).indexOf(entry);
        assertTrue(entry, index >= 0);
        // The entry is selected first, because the MIDlet reads the selection when SELECT_COMMAND
        // arrives, as on a device.
        list.setSelectedIndex(index, true);
        run(List.SELECT_COMMAND, list);
    }

    /** Runs the command on the host's event thread, as the device does, and waits for it. */
    private void run(final Command command, final Displayable screen) throws InterruptedException {
        // A one-slot array lets the lambda report back, since a captured local must be effectively
        // final.
        final boolean[] done = new boolean[1];
        display.callSerially(() -> {
            midlet.commandAction(command, screen);
            done[0] = true;
        });
        // Waiting makes commandAction finish before the caller looks at the screen it set.
        waitFor(command.getLabel(), () -> done[0]);
    }

    private static java.util.List<String> entries(List list) {
        java.util.List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++)
            entries.add(list.getString(i));
        return entries;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten seconds to wait, polled every millisecond; fail ends the wait by throwing an
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(1);
        }
    }

    // --- the game ---

    /** Holds the key down until the game has acted on it. */
    private static void tap(GameCanvas game, int key, BooleanSupplier acted) throws InterruptedException {
        game.keyPressed(key);
        try {
            waitFor("key " + key, acted);
        } finally {
            // The key is released even after a timeout, so the canvas is never left with a key
            // down.
            game.keyReleased(key);
        }
    }

    /** Taps left or right until the piece stands in the column: a slow tap can move it twice. */
    private static void moveTo(final GameCanvas game, int col, int left, int right) throws InterruptedException {
        // Each tap waits only for the column to change, then the loop checks again; an overshoot
        // is corrected by a tap the other way.
        while (get(game, "pieceCol") != col) {
            final int from = get(game, "pieceCol");
            tap(game, from > col ? left : right, () -> get(game, "pieceCol") != from);
        }
    }

    private static void hardDrop(final GameCanvas game, int key) throws InterruptedException {
        // A rise in the score marks that the piece has locked; the next piece must be active
        // before the caller goes on.
        final int score = get(game, "score");
        tap(game, key, () -> get(game, "score") > score);
        waitFor("the next piece", () -> (Boolean) field(game, "pieceActive"));
    }

    /** Sets the rows above the floor full but for the cells that an I piece fills, then drops it. */
    private static void clearRows(GameCanvas game, int rows) throws Exception {
        byte[][] board = (byte[][]) field(game, "board");
        for (int row = 3; row < 23; row++)
            for (int col = 3; col < 13; col++)
                board[row][col] = (byte) (row < 23 - rows || (rows == 1 ? col >= 6 && col <= 9 : col == 8) ? 0 : 1);
        set(game, "curPiece", (byte) 7);
        set(game, "rotation", rows == 1 ? 0 : 1);
        hardDrop(game, FIRE);
    }

    /** Fills the field but for one column, so the falling piece locks in the spawn rows. */
    private void endWithFullBoard(GameCanvas game) throws Exception {
        // Only column 3 stays open, so the piece cannot get below the spawn rows and the game
        // ends.
        byte[][] board = (byte[][]) field(game, "board");
        for (int row = 3; row < 23; row++)
            for (int col = 3; col < 13; col++)
                board[row][col] = (byte) (col == 3 ? 0 : 1);
        // Fire is held until the game-over Ok shows, then released.
        game.keyPressed(FIRE);
        waitFor("game over", () -> commandLabels().contains("Ok"));
        game.keyReleased(FIRE);
    }

    /**
     * Counts only columns 3 to 12, the ten cells of the field.
     */
    private static int filledCells(byte[] row) {
        int filled = 0;
        for (int col = 3; col < 13; col++)
            filled += row[col] != 0 ? 1 : 0;
        return filled;
    }

    // --- the record stores ---

    private static ScoreEntry[] table(String store) throws Exception {
        // false means a missing store throws instead of being made; records 1 to 3 are read in
        // table order.
        RecordStore records = RecordStore.openRecordStore(store, false);
        ScoreEntry[] table = new ScoreEntry[3];
        for (int i = 0; i < 3; i++)
            table[i] = new ScoreEntry(null, records.getRecord(i + 1));
        records.closeRecordStore();
        return table;
    }

    private static int[] keymap() throws Exception {
        // The store is closed right after getRecord, since only the returned bytes are read.
        RecordStore records = RecordStore.openRecordStore("keymap", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(1)));
        records.closeRecordStore();
        int[] keys = new int[5];
        for (int i = 0; i < 5; i++)
            keys[i] = in.readInt();
        return keys;
    }

    /**
     * Children go first because File.delete fails on a directory that is not empty; listFiles
     * gives null for a plain or missing file.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    // --- reflection ---

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test with the reflection error as its cause.
            throw new AssertionError(e);
        }
    }

    private static int get(Object owner, String name) {
        // Going through Number also reads byte fields such as curPiece.
        return ((Number) field(owner, name)).intValue();
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The value's boxed type must fit the field, so curPiece takes a byte and rotation an int.
        field.set(owner, value);
    }
}
