import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main Tetris game engine and renderer.
 *
 * All rendering is done to a double-buffered off-screen image to avoid
 * flickering.  Only dirty rectangles are repainted when possible.
 *
 * The game loop runs in its own thread and targets ~50 ticks per second.
 * A frame counter in the loop (0..dropInterval) determines when a piece
 * steps down one row.
 */
final class GameCanvas extends Canvas implements Runnable {

    /** Shared PRNG instance. */
    private final Random random = new Random();

    /**
     * Ticks between automatic piece drops, indexed by [mode][level-1].
     * <p>
     * The instance field <code>dropInterval</code> is set from this table
     * at level-up and initial game start.
     */
    private static final short[][] dropIntervals = {
        {34, 26, 20, 15, 12, 9, 7, 5, 4, 3},
        {26, 22, 19, 16, 14, 12, 10, 8, 7, 6},
    };

    // --- Screen geometry (computed once in constructor) ---
    private final int width    = getWidth();
    private final int height   = getHeight();
    /**
     * Twenty visible rows must fit the shorter screen side; the 4 pixels leave room for the
     * 2-pixel black border on each side. A 128-pixel side gives (128-4)/20 = 6.
     */
    private final int cellSize = ((width < height ? width : height) - 4) / 20;
    
    /** Pixel width/height of the 4×4 next-piece preview box. */
    private final int previewSize = (this.cellSize << 2) + 1;

    // --- Play-field geometry ---
    private final int boardWidth  = this.cellSize * 10;
    private final int boardHeight = this.cellSize * 20;
    /**
     * The board sits a quarter of the spare width from the left, which leaves the right half clear
     * for the side panel.
     */
    private final int boardX      = (this.width - this.boardWidth) >> 2;
    /**
     * Centred vertically; the extra 1 pixel allows for the bottom outline of the last row of
     * cells, which are cellSize+1 tall.
     */
    private final int boardY      = (this.height - this.boardHeight - 1) >> 1;

    // --- Side panel layout ---
    /** Plain proportional font for panel labels and values, bold monospace for the "GAME OVER" overlay. */
    private final Font panelFont    = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, (this.cellSize < 7) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    private final Font gameOverFont = Font.getFont(
        Font.FACE_MONOSPACE, Font.STYLE_BOLD, (this.cellSize < 5) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    private final int fontHeight   = this.panelFont.getHeight();
    /** Fixed pixel width reserved for values (right side of panel). */
    private final int valueWidth   = this.panelFont.charWidth('0') * 6;
    /**
     * The panel starts four cells right of the screen centre. With width 128 and cellSize 6 that
     * is 64 + 24 = 88.
     */
    private final int sidePanelX   = (this.width >> 1) + (this.cellSize << 2);
    private final int valueX       = this.sidePanelX + this.valueWidth;
    /** Y coordinates for the four panel label/value rows. */
    private final int[] panelY     = new int[8];

    // --- Pre-composited cell images (index 0 = null / empty) ---
    /** RGB colour for each piece type (0 = empty cell). */
    private static final int[] colors = {
        0x000000, 0x4040ff, 0x00f0f0, 0x10ff40,
        0x909090, 0xff20ff, 0xf0f000, 0xff2000,
    };

    // --- Piece shape & rotation data ---

    /**
     * The cell offsets of each piece's four cells, relative to the
     * piece's bounding-box column/row, for each of the four rotations.
     * <p>
     * Layout: <code>{col0, row0, col1, row1, col2, row2, col3, row3}</code>.
     */
    private static final byte[][][] pieceShapes = {
        null, // index 0 = empty
        // 1 = O piece (square)
        {{1,1,2,1,1,2,2,2}, {1,1,2,1,1,2,2,2}, {1,1,2,1,1,2,2,2}, {1,1,2,1,1,2,2,2}},
        // 2 = Z piece
        {{1,1,2,1,2,2,3,2}, {2,0,1,1,2,1,1,2}, {1,1,2,1,2,2,3,2}, {2,0,1,1,2,1,1,2}},
        // 3 = S piece
        {{1,1,2,1,0,2,1,2}, {1,0,1,1,2,1,2,2}, {1,1,2,1,0,2,1,2}, {1,0,1,1,2,1,2,2}},
        // 4 = T piece
        {{2,1,1,2,2,2,3,2}, {2,0,1,1,2,1,2,2}, {1,1,2,1,3,1,2,2}, {2,0,2,1,3,1,2,2}},
        // 5 = L piece
        {{1,1,2,1,3,1,1,2}, {1,0,1,1,1,2,2,2}, {3,1,1,2,2,2,3,2}, {1,0,2,0,2,1,2,2}},
        // 6 = J piece
        {{0,1,1,1,2,1,2,2}, {1,0,2,0,1,1,1,2}, {0,1,0,2,1,2,2,2}, {2,0,2,1,1,2,2,2}},
        // 7 = I piece
        {{0,2,1,2,2,2,3,2}, {2,0,2,1,2,2,2,3}, {0,2,1,2,2,2,3,2}, {2,0,2,1,2,2,2,3}},
    };

    /**
     * Dirty-rectangle offsets, selected through {@code dirtyRectIndex}, with
     * four sets each used after a move/rotate:
     * <ul>
     *   <li>index 0 — after a left shift</li>
     *   <li>index 1 — after a right shift</li>
     *   <li>index 2 — after a downward move</li>
     *   <li>index 3 — after a rotation</li>
     * </ul>
     * Each set is {x, y, w, h} in screen pixels, relative to the piece position.
     * The <code>negCellSize</code>, <code>twoCells</code>,
     * <code>twoCellsPlusOne</code>, <code>threeCellsPlusOne</code>, and
     * <code>previewPlusCell</code> values are the sizes used in this table.
     */
    private final int negCellSize    = -this.cellSize;
    /**
     * These sizes are cast to byte in dirtyRects, so they only hold while they stay below
     * 128. previewPlusCell is 5*cellSize+1, which limits cellSize to 25.
     */
    private final int twoCells       = this.cellSize << 1;
    private final int twoCellsPlusOne = this.twoCells + 1;
    private final int threeCellsPlusOne = this.twoCells + this.cellSize + 1;
    private final int previewPlusCell = this.previewSize + this.cellSize;

    /**
     * In each set the x/y offset plus w/h covers the piece's old and new cells plus the one-pixel
     * outline, so one repaint call erases the old position and draws the new one.
     */
    private final byte[][][] dirtyRects = {
        // Index 0 — piece 1
        {{(byte)this.cellSize, (byte)this.cellSize, (byte)this.threeCellsPlusOne, (byte)this.twoCellsPlusOne},
         {0, (byte)this.cellSize, (byte)this.threeCellsPlusOne, (byte)this.twoCellsPlusOne},
         {(byte)this.cellSize, 0, (byte)this.twoCellsPlusOne, (byte)this.threeCellsPlusOne},
         {(byte)this.cellSize, (byte)this.cellSize, (byte)this.twoCellsPlusOne, (byte)this.twoCellsPlusOne}},
        // Index 1 — pieces 2, 4 and 5
        {{(byte)this.cellSize, 0, (byte)this.previewSize, (byte)this.threeCellsPlusOne},
         {0, 0, (byte)this.previewSize, (byte)this.threeCellsPlusOne},
         {(byte)this.cellSize, (byte)this.negCellSize, (byte)this.threeCellsPlusOne, (byte)this.previewSize},
         {(byte)this.cellSize, 0, (byte)this.threeCellsPlusOne, (byte)this.threeCellsPlusOne}},
        // Index 2 — pieces 3 and 6
        {{0, 0, (byte)this.previewSize, (byte)this.threeCellsPlusOne},
         {(byte)this.negCellSize, 0, (byte)this.previewSize, (byte)this.threeCellsPlusOne},
         {0, (byte)this.negCellSize, (byte)this.threeCellsPlusOne, (byte)this.previewSize},
         {0, 0, (byte)this.threeCellsPlusOne, (byte)this.threeCellsPlusOne}},
        // Index 3 — piece 7, rotations 0 and 2
        {{0, (byte)this.twoCells, (byte)this.previewPlusCell, (byte)(this.cellSize + 1)},
         {(byte)this.negCellSize, (byte)this.twoCells, (byte)this.previewPlusCell, (byte)(this.cellSize + 1)},
         {0, (byte)this.cellSize, (byte)this.previewSize, (byte)this.twoCellsPlusOne},
         {0, 0, (byte)this.previewSize, (byte)this.previewSize}},
        // Index 4 — piece 7, rotations 1 and 3
        {{(byte)this.twoCells, 0, (byte)this.twoCellsPlusOne, (byte)this.previewSize},
         {(byte)this.cellSize, 0, (byte)this.twoCellsPlusOne, (byte)this.previewSize},
         {(byte)this.twoCells, (byte)this.negCellSize, (byte)(this.cellSize + 1), (byte)this.previewPlusCell},
         {0, 0, (byte)this.previewSize, (byte)this.previewSize}},
    };

    /**
     * Maps each piece and rotation to an index in {@code dirtyRects}.
     */
    private static final byte[][] dirtyRectIndex = {
        null,
        {0,0,0,0},  // piece 1
        {1,1,1,1},  // piece 2
        {2,2,2,2},  // piece 3
        {1,1,1,1},  // piece 4
        {1,1,1,1},  // piece 5
        {2,2,2,2},  // piece 6
        {3,4,3,4},  // piece 7
    };

    // --- Keyboard ---
    /**
     * Maps game actions (negative key codes) to actions (1–5):
     * UP = rotate, DOWN = down, FIRE = drop, LEFT = left, RIGHT = right.
     */
    private static final byte[] gameActionKeys = {0, 1, 4, 0, 0, 5, 2, 0, 3, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Direct-mapping table for character keys (positive key codes).
     * Populated from the MIDlet's key bindings at game start.
     * Index = key code (0–127).  Value = action (1–5).
     */
    private byte[] keyCodeActions = new byte[128];
    /** Per-action hold state: bit 0 = active, bit 1 = first-fire done. */
    private int[] keyHeld   = new int[6];
    /** Countdown ticks until next auto-repeat fires. */
    private int[] keyRepeat = new int[6];

    // --- Game state ---
    private YetAnotherTetrisMIDlet midlet;
    private Thread gameThread;
    public int level;
    private int lines;
    public int score;
    private int dropInterval;        // Ticks between automatic piece drops
    private int levelBonus;          // Bonus score awarded when leveling up
    private boolean gameOver;
    private boolean levelUp;

    private boolean pieceActive;
    private byte prevPiece;          // Piece before the current one
    private byte curPiece;
    private byte nextPiece;
    private int pieceCol;
    private int pieceRow;
    private int rotation;
    private int pieceX;
    /**
     * pieceX/pieceY are the screen pixels of board column pieceCol and row pieceRow. They must
     * change together with pieceCol/pieceRow, and board row 3 maps to boardY.
     */
    private int pieceY;
    /** Row just above the topmost filled row of the stack (22 = empty board). */
    private int stackTop;
    /** Arcade mode only: counts spawned pieces until a garbage lift fires. */
    private int garbageCounter;

    /**
     * The playing board: rows 0–2 are the spawn area (above the visible field),
     * rows 3–22 are the visible playable field, rows 23–25 are the floor.
     * Columns 0–2 and 13–15 are the side walls (always filled).
     * Value 0 = empty; 1–7 = piece type index; 127 = wall/floor.
     */
    private final byte[][] board = new byte[26][16];

    // --- Off-screen buffer (full-screen back buffer) ---
    private final Image buffer       = Image.createImage(this.width, this.height);
    /**
     * Everything except the falling piece, the preview and the numeric values is drawn here once.
     * paint() then blits it and draws those on top.
     */
    private final Graphics bufferGraphics = this.buffer.getGraphics();

    /**
     * Pre-rendered (colour-filled) cell images, one per piece type.
     * Index 0 unused.  Each image is {@code cellSize+1} pixels square,
     * with a black outline around the coloured fill.
     */
    private final Image[] cellImages = new Image[8];

    /** Create a new game canvas, pre-render cell images and initialise fields. */
    public GameCanvas(YetAnotherTetrisMIDlet midlet) {
        this.midlet = midlet;
        // Cell images depend on cellSize, which is already set because field initialisers run
        // before the constructor body.
        createCellImages();
    }

    /** Render colour-filled cell images once at startup (cheaper than per-draw). */
    private void createCellImages() {
        this.cellImages[0] = null;
        for (int i = 1; i < 8; i++) {
            // One pixel larger than cellSize, so the outlines of neighbouring cells overlap and
            // draw as a single line.
            this.cellImages[i] = Image.createImage(this.cellSize + 1, this.cellSize + 1);
            Graphics g = this.cellImages[i].getGraphics();
            g.setColor(0x000000);
            g.drawRect(0, 0, this.cellSize, this.cellSize);
            g.setColor(colors[i]);
            g.fillRect(1, 1, this.cellSize - 1, this.cellSize - 1);
        }
    }

    /**
     * Reset all game state for a new game.
     * Clears keys, re-reads key bindings, seeds level 1 data,
     * draws the background, initialises the board, and picks the
     * first next piece.
     */
    private void resetGame() {
        // Clear direct key mapping and repopulate from settings
        for (int i = 0; i < 128; i++) {
            this.keyCodeActions[i] = 0;
        }
        // Key codes index a 128-entry table, so each binding is folded with 127 as keyPressed and
        // keyReleased fold the codes they look up.
        this.keyCodeActions[this.midlet.keyCodes[0] & 127] = 1;
        this.keyCodeActions[this.midlet.keyCodes[1] & 127] = 2;
        this.keyCodeActions[this.midlet.keyCodes[2] & 127] = 3;
        this.keyCodeActions[this.midlet.keyCodes[3] & 127] = 4;
        this.keyCodeActions[this.midlet.keyCodes[4] & 127] = 5;

        // Reset all key-state machines
        for (int i = 0; i < 6; i++) {
            this.keyHeld[i] = 0;
            this.keyRepeat[i] = 0;
        }

        // Level 1 defaults
        this.levelBonus = (this.midlet.gameMode == 0) ? 1000 : 2000;
        this.level = 1;
        // dropIntervals is indexed by [mode][level-1]; for level 1 in mode 0 this is 34 ticks,
        // about 0.7 s at 50 Hz.
        this.dropInterval = dropIntervals[this.midlet.gameMode][this.level - 1];
        this.lines = 0;
        this.score = 0;
        this.levelUp = this.gameOver = false;
        this.garbageCounter = 0;
        this.prevPiece = this.curPiece = 0;
        this.pieceActive = false;

        // Order matters: drawBackground clears the buffer and sets panelY, and initBoard then
        // draws Arcade garbage rows on top of it.
        drawBackground();
        initBoard();
        pickNextPiece();
        repaint();
    }

    /**
     * Draw the panel labels and the empty board outline to the back buffer.
     * Called once per game start; individual elements redraw their own
     * dirty rectangles during play.
     */
    private void drawBackground() {
        // Distribute panel text vertically so they don't overlap
        int gap = (this.height - ((this.fontHeight << 3) - this.fontHeight + this.previewSize)) / 5;
        if (gap < 0) {
            gap = 0;
        }
        this.panelY[0] = gap;
        this.panelY[1] = this.panelY[0] + this.fontHeight;              // next piece box
        this.panelY[2] = this.panelY[1] + this.previewSize + gap;
        this.panelY[3] = this.panelY[2] + this.fontHeight;             // level value
        this.panelY[4] = this.panelY[3] + this.fontHeight + gap;
        this.panelY[5] = this.panelY[4] + this.fontHeight;             // lines value
        this.panelY[6] = this.panelY[5] + this.fontHeight + gap;
        this.panelY[7] = this.panelY[6] + this.fontHeight;             // score value

        // Fill background
        this.bufferGraphics.setColor(0xc0c0a0);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);

        // Panel labels
        this.bufferGraphics.setFont(this.panelFont);
        this.bufferGraphics.setColor(0x000000);
        this.bufferGraphics.drawString("Next",  this.sidePanelX, this.panelY[0], Graphics.TOP | Graphics.LEFT);
        this.bufferGraphics.drawString("Level", this.sidePanelX, this.panelY[2], Graphics.TOP | Graphics.LEFT);
        this.bufferGraphics.drawString("Lines", this.sidePanelX, this.panelY[4], Graphics.TOP | Graphics.LEFT);
        this.bufferGraphics.drawString("Score", this.sidePanelX, this.panelY[6], Graphics.TOP | Graphics.LEFT);

        // Play-field outline and empty grid
        this.bufferGraphics.setColor(0x000000);
        this.bufferGraphics.fillRect(this.boardX - 2, this.boardY - 2, this.boardWidth + 4, this.boardHeight + 4);
        this.bufferGraphics.setColor(0xffffff);
        this.bufferGraphics.fillRect(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
    }

    /** Clear the board, set up side walls, and prefill rows in Arcade mode. */
    private void initBoard() {
        int row;
        // Rows 0..22 hold walls in columns 0-2 and 13-15 and an empty field between them, so
        // canPlace can index col-1 and col+1 without bounds checks.
        for (row = 0; row < 23; row++) {
            this.board[row][0] = 127;  this.board[row][1] = 127;  this.board[row][2] = 127;
            for (int col = 3; col < 13; col++) {
                this.board[row][col] = 0;
            }
            this.board[row][13] = 127;  this.board[row][14] = 127;  this.board[row][15] = 127;
        }
        // Floor
        for (; row < 26; row++) {
            for (int col = 0; col < 16; col++) {
                this.board[row][col] = 127;
            }
        }
        // Arcade mode: pre-fill the bottom four visible rows with random garbage
        if (this.midlet.gameMode == 1) {
            // Four garbage rows (19-22) mean the empty space ends above row 19, so stackTop is 18.
            this.stackTop = 18;
            fillRow(22);
            fillRow(21);
            fillRow(20);
            fillRow(19);
        } else {
            this.stackTop = 22;
        }
    }

    /**
     * Fill one row of the board with randomly-coloured cells (used for
     * Arcade pre-fill and garbage lifts).  Ensures the row is neither
     * completely solid nor empty.
     *
     * @param row board row to fill (3-22)
     */
    private void fillRow(int row) {
        int mask;
        int count;
        do {
            // mask ends non-zero only if every cell is non-zero (-cell is negative for 1..7),
            // i.e. the row is full. count is zero only if all cells are empty.
            mask = -1;
            count = 0;
            for (int col = 3; col < 13; col++) {
                // The unsigned shift keeps the value non-negative before the modulo. Results 8
                // become empty, so a cell is empty with probability 2/9 and each colour with 1/9.
                int cell = (this.random.nextInt() >>> 1) % 9;
                if (cell > 7) {
                    cell = 0;
                }
                mask &= -cell;
                count += cell;
                this.board[row][col] = (byte) cell;
            }
        } while (mask != 0 || count == 0);   // retry while the row is full or empty

        // Draw the new row to the back buffer
        int x = this.boardX;
        // Board row 3 is the first visible row, hence the -3.
        int y = this.boardY + (row - 3) * this.cellSize;
        for (int col = 3; col < 13; col++) {
            if (this.board[row][col] != 0) {
                this.bufferGraphics.drawImage(this.cellImages[this.board[row][col]], x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += this.cellSize;
        }
    }

    /** Start a new game (called once from the MIDlet). */
    public final synchronized void start() {
        resetGame();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /** Resume the game loop, keeping the current level/board state. */
    public final synchronized void restart() {
        // Clear all key states
        for (int i = 0; i < 6; i++) {
            this.keyHeld[i]   = 0;
            this.keyRepeat[i] = 0;
        }
        this.gameThread = new Thread(this);
        this.gameThread.start();
        repaint();
    }

    /** Delegates to {@link #hideNotify()}. */
    public final void pause() {
        hideNotify();
    }

    /**
     * The main game loop.  Runs at approximately 50 Hz.
     *
     * Each iteration:
     *   1. Handle level-up scoring (if pending)
     *   2. If a piece is active, process held keys and auto-drop
     *   3. Otherwise spawn a new piece
     *   4. Service dirty-rect repaints
     *   5. Sleep to maintain the target framerate
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        int frame = 0;
        try {
            // Assigning a new gameThread makes an older loop exit at its next check; restart()
            // relies on this so that only one loop runs.
            while (this.gameThread == thread && this.midlet.running) {
                long startTime = System.currentTimeMillis();

                if (this.levelUp) {
                    this.levelUp = false;
                    this.score += this.levelBonus;
                    // The score rectangle is repainted before levelUp() because levelUp only
                    // repaints the level row.
                    repaint(this.sidePanelX, this.panelY[7], this.valueWidth, this.fontHeight);
                    levelUp();
                }

                if (this.pieceActive) {
                    handleHeldKeys();
                    // frame counts 0..dropInterval, so the automatic drop happens once every
                    // dropInterval+1 ticks.
                    if (frame == this.dropInterval) {
                        moveDown();
                    }
                } else {
                    spawnPiece();
                }

                serviceRepaints();

                // Sleeps for whatever is left of a 20 ms tick. Overlong ticks are not caught up.
                int sleepTime = 20 - (int)(System.currentTimeMillis() - startTime);
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
                // The modulus uses the current dropInterval, so after a level-up that shortens the
                // interval, frame wraps back into the new range.
                frame = (frame + 1) % (this.dropInterval + 1);
            }
        } catch (InterruptedException ignored) {
            // stop the loop
        }
    }

    /**
     * Paint: blit the back buffer, draw the active (falling) piece,
     * the next preview piece, and the live score/level/lines values.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (this.pieceActive) {
            // The falling piece is drawn only in paint and never into the buffer until lockPiece.
            // That is why moves just repaint a dirty rectangle.
            drawPiece(graphics, pieceShapes[this.curPiece][this.rotation], this.pieceX, this.pieceY, this.curPiece);
        }
        drawPiece(graphics, pieceShapes[this.nextPiece][0], this.sidePanelX, this.panelY[1], this.nextPiece);
        graphics.setFont(this.panelFont);
        graphics.setColor(0x000000);
        graphics.drawString(YetAnotherTetrisMIDlet.intToString(this.level), this.valueX, this.panelY[3], Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(YetAnotherTetrisMIDlet.intToString(this.lines), this.valueX, this.panelY[5], Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(YetAnotherTetrisMIDlet.intToString(this.score), this.valueX, this.panelY[7], Graphics.TOP | Graphics.RIGHT);
        if (this.gameOver) {
            drawGameOver(graphics);
        }
    }

    /** Render "GAME OVER" centred in a white rectangle over the board. */
    private void drawGameOver(Graphics g) {
        String text = "GAME OVER";
        int textHeight = this.gameOverFont.getHeight();
        int textWidth = this.gameOverFont.charsWidth(text.toCharArray(), 0, 9);
        int x = this.boardX + ((this.boardWidth - textWidth) >> 1);
        int y = this.boardY + ((this.boardHeight - textHeight) >> 1) + 3;
        g.setColor(0xffffff);
        g.fillRect(x - 1, y, textWidth + 3, textHeight);
        g.setColor(0x000000);
        g.setFont(this.gameOverFont);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw a piece's four cells.
     *
     * @param g          target
     * @param offsets    8-byte cell-offset table from {@code pieceShapes}
     * @param x          pixel x (outer bounding box)
     * @param y          pixel y
     * @param colorIndex piece type (1–7)
     */
    private final void drawPiece(Graphics g, byte[] offsets, int x, int y, int colorIndex) {
        g.drawImage(this.cellImages[colorIndex], x + offsets[0] * this.cellSize, y + offsets[1] * this.cellSize, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.cellImages[colorIndex], x + offsets[2] * this.cellSize, y + offsets[3] * this.cellSize, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.cellImages[colorIndex], x + offsets[4] * this.cellSize, y + offsets[5] * this.cellSize, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.cellImages[colorIndex], x + offsets[6] * this.cellSize, y + offsets[7] * this.cellSize, Graphics.TOP | Graphics.LEFT);
    }

    /** Pick the next piece type, re-rolling up to twice if it matches the current or previous piece. */
    private final void pickNextPiece() {
        // The unsigned shift keeps the value non-negative, giving a type in 1..7. After two
        // rerolls a repeat of curPiece or prevPiece is still possible.
        this.nextPiece = (byte) ((this.random.nextInt() >>> 1) % 7 + 1);
        if (this.nextPiece == this.curPiece || this.nextPiece == this.prevPiece) {
            this.nextPiece = (byte)((this.random.nextInt() >>> 1) % 7 + 1);
        }
        if (this.nextPiece == this.curPiece || this.nextPiece == this.prevPiece) {
            this.nextPiece = (byte)((this.random.nextInt() >>> 1) % 7 + 1);
        }
    }

    /**
     * Bring the next piece into play.  In Arcade mode, inserts two garbage
     * rows every 15 pieces.  The piece starts at its initial column.
     */
    private void spawnPiece() {
        // Arcade mode: periodic garbage row lift
        if (this.midlet.gameMode == 1 && this.garbageCounter == 15) {
            this.garbageCounter = 0;
            raiseStack();
        }

        this.prevPiece = this.curPiece;
        this.curPiece  = this.nextPiece;
        this.pieceCol  = 6;
        // Pieces spawn at column 6 in the hidden spawn rows, row 1, or row 0 for piece 7, whose
        // cells sit at row offset 2.
        this.pieceRow  = this.curPiece == 7 ? 0 : 1;   // I piece spawns one row higher
        this.rotation  = 0;
        this.pieceX    = this.boardX + (this.pieceCol - 3) * this.cellSize;
        this.pieceY    = this.boardY + (this.pieceRow - 3) * this.cellSize;
        pickNextPiece();
        if (this.midlet.gameMode == 1) {
            this.garbageCounter++;
        }
        this.pieceActive = true;
        repaint(this.sidePanelX, this.panelY[1], this.previewSize, this.previewSize);
    }

    /**
     * Insert two garbage rows at the bottom of the stack.
     *
     * 1. Copy the stack area of the buffer to a temp image.
     * 2. Clear the bottom two rows in the buffer.
     * 3. Redraw the copy shifted up by two rows.
     * 4. Shift the board rows up by two.
     * 5. If the stack reaches the top, game over.
     * 6. Fill the two newly created rows with random cells.
     */
    private void raiseStack() {
        // Pixel offset from boardY to the top of the stack area, since board row 3 is screen row 0
        // of the field.
        int offset = (this.stackTop - 3) * this.cellSize;
        Image temp = Image.createImage(this.boardWidth, this.boardHeight - offset);
        Graphics bg = temp.getGraphics();
        int boardTop = this.boardY + offset;

        // The part of the buffer from the stack top down is copied into temp so it can be redrawn
        // two cells higher.
        bg.drawImage(this.buffer, -this.boardX, -boardTop, Graphics.TOP | Graphics.LEFT);
        // Clipping to the board keeps the shifted copy from drawing over the border above the
        // field.
        this.bufferGraphics.clipRect(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
        this.bufferGraphics.setColor(0xffffff);
        this.bufferGraphics.fillRect(this.boardX, this.boardY + this.boardHeight - (this.cellSize << 1), this.boardWidth, this.cellSize << 1);

        this.stackTop -= 2;
        int imageY = boardTop - (this.cellSize << 1);
        this.bufferGraphics.drawImage(temp, this.boardX, imageY, Graphics.TOP | Graphics.LEFT);
        this.bufferGraphics.setClip(0, 0, this.width, this.height);

        // Shift all rows up
        for (int row = this.stackTop; row < 21; row++) {
            for (int col = 3; col < 13; col++) {
                this.board[row][col] = this.board[row + 2][col];
            }
        }

        // If the stack is pushed into the spawn rows, the game ends; stackTop is clamped so later
        // row indexing stays in range.
        if (this.stackTop < 2) {
            this.stackTop = 2;
            this.pieceActive = false;
            this.gameOver = true;
        }

        // Redraw the bottom edge of row 20 and fill the two new rows
        int x = this.boardX;
        // y = boardY + 18 cells is the top edge of board row 21. Restoring that line gives row 20
        // a bottom outline that the white fill erased.
        int y = this.boardY + 18 * this.cellSize;
        this.bufferGraphics.setColor(0x000000);
        for (int col = 3; col < 13; col++) {
            if (this.board[20][col] != 0) {
                this.bufferGraphics.drawLine(x, y, x + this.cellSize, y);
            }
            x += this.cellSize;
        }
        fillRow(21);
        fillRow(22);

        int redrawOffset = (this.stackTop - 3) * this.cellSize;
        // The area repainted starts at the new stack top and runs to the bottom of the board.
        repaint(this.boardX, this.boardY + redrawOffset, this.boardWidth, this.boardHeight - redrawOffset);
        if (this.gameOver) {
            showGameOver();
        }
    }

    /**
     * Process all auto-repeat key states each game tick.  Called only when a
     * piece is active.  Keys are processed as independent state machines:
     * <ul>
     *   <li><b>Rotate (1)</b>: rotates once on press, then repeats about
     *       every 8 ticks while held.</li>
     *   <li><b>Down (2), Left (4), Right (5)</b>: move once on press, then
     *       after 6 ticks repeat every 2 ticks while held.</li>
     *   <li><b>Drop (3)</b>: fires once per press (one-shot).</li>
     * </ul>
     */
    private void handleHeldKeys() {
        if (!this.pieceActive) {
            return;
        }

        // Rotate — first press rotates immediately, then repeats while held
        if (this.keyHeld[1] != 0) {
            // Bit 1 marks that the first action already fired. keyReleased clears the whole word,
            // so the next press fires immediately again.
            if ((this.keyHeld[1] & 2) == 0) {
                rotate();
                this.keyHeld[1] |= 2;
                // First repeat after 9 ticks, then every 8 ticks, because the counter reaches 0
                // one tick after hitting it.
                this.keyRepeat[1] = 8;
            } else if (this.keyRepeat[1] <= 0) {
                rotate();
                this.keyRepeat[1] = 7;
            } else {
                this.keyRepeat[1]--;
            }
        }

        // Down — first press moves immediately, then repeats while held
        if (this.keyHeld[2] != 0) {
            if ((this.keyHeld[2] & 2) == 0) {
                moveDown();
                this.keyHeld[2] |= 2;
                // First repeat after 6 ticks, then every 2 ticks while held.
                this.keyRepeat[2] = 5;
            } else if (this.keyRepeat[2] <= 0) {
                moveDown();
                this.keyRepeat[2] = 1;
            } else {
                this.keyRepeat[2]--;
            }
        }

        // Left — delayed auto-shift
        if (this.keyHeld[4] != 0) {
            if ((this.keyHeld[4] & 2) == 0) {
                moveLeft();
                this.keyHeld[4] |= 2;
                this.keyRepeat[4] = 5;
            } else if (this.keyRepeat[4] <= 0) {
                moveLeft();
                this.keyRepeat[4] = 1;
            } else {
                this.keyRepeat[4]--;
            }
        }

        // Right — delayed auto-shift, same behaviour as Left
        if (this.keyHeld[5] != 0) {
            if ((this.keyHeld[5] & 2) == 0) {
                moveRight();
                this.keyHeld[5] |= 2;
                this.keyRepeat[5] = 5;
            } else if (this.keyRepeat[5] <= 0) {
                moveRight();
                this.keyRepeat[5] = 1;
            } else {
                this.keyRepeat[5]--;
            }
        }

        // Hard-drop — one-shot instant drop
        if (this.keyHeld[3] != 0) {
            // Clearing the held state here makes a drop fire once per press even if the key stays
            // down.
            hardDrop();
            this.keyHeld[3] = 0;
        }
    }

    /**
     * Handle a key-down event.  Converts the key code to an action
     * via either the {@link #gameActionKeys} table (for game-action keys,
     * negative codes) or the {@link #keyCodeActions} table (for character keys,
     * positive codes), then marks the action as held.
     */
    public final void keyPressed(int keyCode) {
        byte[] actions;
        int idx;
        int mask;
        if (keyCode < 0) {
            actions = gameActionKeys;
            idx     = getGameAction(keyCode);
            // getGameAction returns small constants; masking with 15 keeps them inside the
            // 16-entry table. Unmapped keys land on action 0, which no code reads.
            mask    = 15;
        } else {
            actions = keyCodeActions;
            idx     = keyCode;
            // Masking with 127 folds key codes of 128 and above into the 0..127 table instead of
            // overflowing it.
            mask    = 127;
        }
        int action = actions[idx & mask];
        this.keyHeld[action] |= 1;
    }

    /**
     * Handle a key-up event.  Resets the held state to 0, so the next
     * press starts a fresh repeat cycle.
     */
    public final void keyReleased(int keyCode) {
        byte[] actions;
        int idx;
        int mask;
        if (keyCode < 0) {
            actions = gameActionKeys;
            idx     = getGameAction(keyCode);
            mask    = 15;
        } else {
            actions = keyCodeActions;
            idx     = keyCode;
            mask    = 127;
        }
        int action = actions[idx & mask];
        // Setting the whole word to 0 also clears the first-fire bit, so a new press restarts the
        // repeat delay.
        this.keyHeld[action] = 0;
    }

    /**
     * Drop the active piece to the lowest valid row instantly.
     * Awards +10 score, locks the piece to the board, and clears lines.
     * Marks dirty rects for the old and new piece positions so only those
     * areas are repainted.
     */
    private void hardDrop() {
        int oldY = this.pieceY;
        while (canPlace(pieceShapes[this.curPiece][this.rotation], this.pieceCol, this.pieceRow + 1)) {
            this.pieceRow++;
            this.pieceY += this.cellSize;
        }
        // Uses the row offset of cell 0 minus 1 as the new stack top estimate, and keeps the
        // minimum across locks.
        int bottom = this.pieceRow + pieceShapes[this.curPiece][this.rotation][1] - 1;
        if (bottom < this.stackTop) {
            this.stackTop = bottom;
        }
        this.pieceActive = false;
        this.score += 10;
        lockPiece();
        byte[] offs = dirtyRects[dirtyRectIndex[this.curPiece][this.rotation]][2];
        // The down-move rectangle is trimmed by one cell at the top. The first call erases the
        // piece at its old position, since the piece is now in the buffer.
        repaint(this.pieceX + offs[0], oldY + offs[1] + this.cellSize, offs[2], offs[3] - this.cellSize);
        if (oldY != this.pieceY) {
            repaint(this.pieceX + offs[0], this.pieceY + offs[1] + this.cellSize, offs[2], offs[3] - this.cellSize);
        }
        clearLines();
        repaint(this.sidePanelX, this.panelY[7], this.valueWidth, this.fontHeight);
        // Locking in the spawn area, row 2 or above (1 for piece 7), ends the game.
        if (this.pieceRow <= (this.curPiece == 7 ? 1 : 2)) {
            showGameOver();
        }
    }

    /**
     * Move the active piece down one row.  If the move is blocked, lock
     * the piece in place, add +10 score, clear lines, and check for
     * game over.
     */
    private void moveDown() {
        if (!this.pieceActive) {
            return;
        }
        if (canPlace(pieceShapes[this.curPiece][this.rotation], this.pieceCol, this.pieceRow + 1)) {
            this.pieceRow++;
            this.pieceY += this.cellSize;
            byte[] offs = dirtyRects[dirtyRectIndex[this.curPiece][this.rotation]][2];
            repaint(this.pieceX + offs[0], this.pieceY + offs[1], offs[2], offs[3]);
        } else {
            int bottom = this.pieceRow + pieceShapes[this.curPiece][this.rotation][1] - 1;
            if (bottom < this.stackTop) {
                this.stackTop = bottom;
            }
            this.pieceActive = false;
            this.score += 10;
            lockPiece();
            clearLines();
            repaint(this.sidePanelX, this.panelY[7], this.valueWidth, this.fontHeight);
            if (this.pieceRow <= (this.curPiece == 7 ? 1 : 2)) {
                showGameOver();
            }
        }
    }

    /** Move the active piece left one column if not blocked. */
    private final void moveLeft() {
        if (canPlace(pieceShapes[this.curPiece][this.rotation], this.pieceCol - 1, this.pieceRow)) {
            this.pieceCol--;
            this.pieceX -= this.cellSize;
            byte[] offs = dirtyRects[dirtyRectIndex[this.curPiece][this.rotation]][0];
            repaint(this.pieceX + offs[0], this.pieceY + offs[1], offs[2], offs[3]);
        }
    }

    /** Move the active piece right one column if not blocked. */
    private final void moveRight() {
        if (canPlace(pieceShapes[this.curPiece][this.rotation], this.pieceCol + 1, this.pieceRow)) {
            this.pieceCol++;
            this.pieceX += this.cellSize;
            byte[] offs = dirtyRects[dirtyRectIndex[this.curPiece][this.rotation]][1];
            repaint(this.pieceX + offs[0], this.pieceY + offs[1], offs[2], offs[3]);
        }
    }

    /** Rotate the active piece one step (no wall-kick). */
    private final void rotate() {
        // The rotation cycles 0..3. A rotation into an occupied cell is simply refused.
        if (canPlace(pieceShapes[this.curPiece][(this.rotation + 1) & 3], this.pieceCol, this.pieceRow)) {
            this.rotation = (this.rotation + 1) & 3;
            byte[] offs = dirtyRects[dirtyRectIndex[this.curPiece][this.rotation]][3];
            repaint(this.pieceX + offs[0], this.pieceY + offs[1], offs[2], offs[3]);
        }
    }

    /**
     * Check whether the four cells of a piece at {@code (col, row)} are
     * all unoccupied in the board.
     *
     * @param offsets 8-byte piece shape (cell offsets)
     * @param col     column
     * @param row     row
     */
    private final boolean canPlace(byte[] offsets, int col, int row) {
        // Rows and columns are never bounds-checked; this relies on the wall and floor cells (127)
        // stopping every piece before it leaves the array.
        if (this.board[row + offsets[1]][col + offsets[0]] != 0) {
            return false;
        }
        if (this.board[row + offsets[3]][col + offsets[2]] != 0) {
            return false;
        }
        if (this.board[row + offsets[5]][col + offsets[4]] != 0) {
            return false;
        }
        if (this.board[row + offsets[7]][col + offsets[6]] != 0) {
            return false;
        }
        return true;
    }

    /** Write the active piece's four cells into the board array and draw them to the buffer. */
    private final void lockPiece() {
        byte[] shape = pieceShapes[this.curPiece][this.rotation];
        // The piece is written to the board and drawn into the buffer together, so both stay in
        // step.
        this.board[this.pieceRow + shape[1]][this.pieceCol + shape[0]] = this.curPiece;
        this.board[this.pieceRow + shape[3]][this.pieceCol + shape[2]] = this.curPiece;
        this.board[this.pieceRow + shape[5]][this.pieceCol + shape[4]] = this.curPiece;
        this.board[this.pieceRow + shape[7]][this.pieceCol + shape[6]] = this.curPiece;
        this.bufferGraphics.drawImage(this.cellImages[this.curPiece], this.pieceX + shape[0] * this.cellSize, this.pieceY + shape[1] * this.cellSize, Graphics.TOP | Graphics.LEFT);
        this.bufferGraphics.drawImage(this.cellImages[this.curPiece], this.pieceX + shape[2] * this.cellSize, this.pieceY + shape[3] * this.cellSize, Graphics.TOP | Graphics.LEFT);
        this.bufferGraphics.drawImage(this.cellImages[this.curPiece], this.pieceX + shape[4] * this.cellSize, this.pieceY + shape[5] * this.cellSize, Graphics.TOP | Graphics.LEFT);
        this.bufferGraphics.drawImage(this.cellImages[this.curPiece], this.pieceX + shape[6] * this.cellSize, this.pieceY + shape[7] * this.cellSize, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Scan the rows covered by the locked piece and remove any full rows.
     * Adds {@code (40 + (level+mode)*10) << cleared} points, increments
     * the lines counter, and checks for level-up.
     * Rows above a cleared row are shifted down.  Redraws the affected
     * region of the buffer.
     */
    private void clearLines() {
        int cleared = 0;
        // Never shift below row 2, because each shift reads row r-1.
        int top = this.stackTop > 2 ? this.stackTop : 2;
        // Offset 7 is the lowest cell row for every shape, so the scan covers the piece's rows and
        // stops at the floor (row 23).
        int bottom = this.pieceRow + pieceShapes[this.curPiece][this.rotation][7] + 1;
        if (bottom > 23) {
            bottom = 23;
        }

        for (int row = this.pieceRow; row < bottom; row++) {
            int full = -1;
            for (int col = 3; col < 13; col++) {
                // full stays non-zero only when every cell is non-zero, i.e. the row is complete.
                full &= -this.board[row][col];
            }
            if (full != 0) {
                // Shift this row and all rows above down
                for (int r = row; r >= top; r--) {
                    for (int c = 3; c < 13; c++) {
                        this.board[r][c] = this.board[r - 1][c];
                    }
                }
                cleared++;
            }
        }
        if (cleared > 0) {
            this.bufferGraphics.clipRect(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
            // The old stack area down to bottom is blanked, plus one pixel for the outline, before
            // the shifted rows are redrawn.
            int clearHeight = (bottom - this.stackTop) * this.cellSize + 1;
            int clearY = this.boardY + (this.stackTop - 3) * this.cellSize;
            this.bufferGraphics.setColor(0xffffff);
            this.bufferGraphics.fillRect(this.boardX, clearY, this.boardWidth, clearHeight);
            this.stackTop += cleared;
            int drawY = clearY + cleared * this.cellSize;
            for (int row = this.stackTop; row < bottom; row++) {
                int x = this.boardX;
                for (int col = 3; col < 13; col++) {
                    if (this.board[row][col] != 0) {
                        this.bufferGraphics.drawImage(this.cellImages[this.board[row][col]], x, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    x += this.cellSize;
                }
                drawY += this.cellSize;
            }
            this.bufferGraphics.setColor(0x000000);
            if (bottom < 23) {
                int x = this.boardX;
                for (int col = 3; col < 13; col++) {
                    if (this.board[bottom][col] != 0) {
                        this.bufferGraphics.drawLine(x, drawY, x + this.cellSize, drawY);
                    }
                    x += this.cellSize;
                }
            }
            this.bufferGraphics.setClip(0, 0, this.width, this.height);
            // Two lines at level 1 in mode 0 give 50 << 2 = 200.
            this.score += (40 + (this.level + this.midlet.gameMode) * 10) << cleared;
            this.lines += cleared;
            // The piece's row moves down with the cleared lines, keeping the game-over test in the
            // callers consistent.
            this.pieceRow += cleared;
            this.pieceY += cleared * this.cellSize;
            int redrawOffset = (this.stackTop - cleared - 3) * this.cellSize;
            repaint(this.boardX, this.boardY + redrawOffset, this.boardWidth, this.boardHeight - redrawOffset);
            repaint(this.sidePanelX, this.panelY[5], this.valueWidth, this.fontHeight);
            // Level-up is triggered every 10 lines up to level 10, where the level and its bonus
            // stop. It is only flagged here and applied by the game loop on the next tick.
            if (this.lines >= this.level * 10 && this.level < 10) {
                this.levelUp = true;
            }
        }
    }

    /** Increment level (capped at 10) and update drop speed and level display. */
    public final void levelUp() {
        // Level stays at 10 at most so it always indexes the 10-entry dropIntervals rows.
        this.level += this.level >= 10 ? 0 : 1;
        this.dropInterval = dropIntervals[this.midlet.gameMode][this.level - 1];
        repaint(this.sidePanelX, this.panelY[3], this.valueWidth, this.fontHeight);
    }

    /** Clear all key states, flag game over, and notify the MIDlet. */
    private void showGameOver() {
        for (int i = 0; i < 6; i++) {
            this.keyHeld[i]   = 0;
            this.keyRepeat[i] = 0;
        }
        this.gameOver = true;
        repaint();
        // Key state is cleared first so no held action fires if the loop runs again.
        this.midlet.endGame();
    }
}
