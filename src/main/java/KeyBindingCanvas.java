/*
 * Lists the five controls (Rotate, Down, Drop, Left, Right) as rows centred on screen, and fills
 * each row in turn with the character of the next positive key code pressed. After the fifth key
 * it calls the MIDlet's restoreSetupCommands, and the captured codes can then be copied out with
 * getKeys. reset clears the capture so a new round starts from the first row. The layout positions
 * are computed once in the constructor from the MIDlet's font.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Full-screen prompt for rebinding the 5 controls. */
final class KeyBindingCanvas extends Canvas implements Runnable {

    private int equalsX;
    private int valueX;
    private int labelX;
    private int startY;
    private YetAnotherTetrisMIDlet midlet;

    private int keyCount;
    private final int[] keys = new int[5];

    public KeyBindingCanvas(YetAnotherTetrisMIDlet midlet) {
        this.midlet = midlet;
        // "Rotate " is the widest label, so measuring it puts every '=' in one column; labelX is
        // added to both columns afterwards to shift the whole block.
        equalsX = this.midlet.font.charsWidth("Rotate ".toCharArray(), 0, 7);
        valueX  = equalsX + this.midlet.font.charWidth('=') + this.midlet.font.charWidth(' ');
        // Centres the label block plus a one-'0'-wide value; e.g. width 176, valueX 60, '0' 6
        // gives (176-60-6)>>1 = 55.
        labelX  = (getWidth() - valueX - this.midlet.font.charWidth('0')) >> 1;
        startY  = (getHeight() - this.midlet.fontHeight * 5) >> 1;
        // On screens too small for the block, this pins it to the left or top edge instead of
        // using a negative offset.
        if (labelX < 0) labelX = 0;
        if (startY < 0) startY = 0;
        equalsX += labelX;
        valueX  += labelX;
    }

    /** Reset captured keys and repaint prompt. */
    public final synchronized void reset() {
        keyCount = 0;
        this.keys[0] = 0;
        this.keys[1] = 0;
        this.keys[2] = 0;
        this.keys[3] = 0;
        this.keys[4] = 0;
        repaint();
    }

    /** Delegates to hideNotify(). */
    public final void pause() {
        hideNotify();
    }

    /** Required by Runnable but not used here. */
    public final void run() {}

    /** Capture a key press: store it, and after 5 strokes notify the MIDlet. */
    public final void keyPressed(int keyCode) {
        // Negative codes and any keys after the fifth are ignored, so keyCount stays at most 5 and
        // within the keys array.
        if (keyCount < 5 && keyCode > 0) {
            keys[keyCount] = keyCode;
            ++keyCount;
            if (keyCount == 5) {
                midlet.restoreSetupCommands();
            }
            repaint();
        }
    }

    /** Render the current key capture progress. */
    public final void paint(Graphics graphics) {
        int y = startY;
        graphics.setColor(0xc0c0a0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setFont(midlet.font);
        graphics.setColor(0x000000);
        for (int i = 0; i < 5; ++i) {
            graphics.drawString(labels[i], labelX, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar('=', equalsX, y, Graphics.TOP | Graphics.LEFT);
            // A zero entry marks a key not yet captured, so only '=' is shown on that row.
            if (keys[i] != 0) {
                graphics.drawChar((char) keys[i], valueX, y, Graphics.TOP | Graphics.LEFT);
            }
            y += midlet.fontHeight;
        }
    }

    /** Copy captured keys into out[0..4]. */
    public final void getKeys(int[] out) {
        // The out array must hold at least five entries; they come back in the same order as
        // labels.
        out[0] = keys[0];
        out[1] = keys[1];
        out[2] = keys[2];
        out[3] = keys[3];
        out[4] = keys[4];
    }

    // order: Rotate, Down, Drop, Left, Right
    private static final String[] labels = {"Rotate ", "Down ", "Drop ", "Left ", "Right "};
}
