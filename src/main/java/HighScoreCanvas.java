import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class HighScoreCanvas extends Canvas implements Runnable {

	private YetAnotherTetrisMIDlet midlet;
	private final int width = getWidth();
	private Font font;
	private int rowHeight, modeX;
	private final static String[] storeNames = { "classic", "arcade" };
	private final static char[] modeLetters = { 'C', 'A' };

	private final ScoreEntry[][] scores = new ScoreEntry[2][];

	/** Creates a new instance of HighScoreCanvas */
	public HighScoreCanvas(YetAnotherTetrisMIDlet m) {
		midlet = m;
		// Seven rows fit the header plus six score rows; on shorter screens a small font is used
		// instead.
		if (getHeight() >= midlet.fontHeight * 7) {
			font = midlet.font;
			rowHeight = midlet.fontHeight;
		} else {
			font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
			rowHeight = font.getHeight();
		}
		modeX = 2 + 8 * font.charWidth('N');
		// Centres the mode letter in the space between an eight-character name column and a
		// six-digit score column.
		modeX += (width - modeX - 6 * font.charWidth('0')) >> 1;
		scores[0] = new ScoreEntry[4];
		scores[1] = new ScoreEntry[4];
		loadScores();
	}

	public final synchronized void refresh() {
		repaint();
	}

	public final void pause() {
		hideNotify();
	}

	public final void run() {
	}

	public final void paint(final Graphics g) {
		// clear background
		g.setColor(0xC0C0A0);
		g.fillRect(0, 0, width, getHeight());
		g.setFont(font);
		g.setColor(0);
		// write header
		g.drawString("Name", 2, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString("Score", width, 0, Graphics.TOP | Graphics.RIGHT);
		// draw horizontal line
		int y = rowHeight;
		g.drawLine(0, y, width, y);
		y += 2;
		for (int m = 0; m < 2; m++) {
			for (int i = 0; i < 3; i++) {
				g.drawString(scores[m][i].name, 2, y, Graphics.TOP | Graphics.LEFT);
				// draw game mode letter
				g.drawChar(modeLetters[m], modeX, y, Graphics.TOP | Graphics.HCENTER);
				g.drawString(YetAnotherTetrisMIDlet.intToString(scores[m][i].score), width, y, Graphics.TOP | Graphics.RIGHT);
				y += rowHeight;
			}
		}
	}

	private void loadScores() {
		RecordStore r = null;
		try {
			for (int m = 0; m < 2; m++) {
				r = RecordStore.openRecordStore(storeNames[m], true);
				// A store with fewer than three records is taken as new and seeded, which leaves
				// the records at IDs 1 to 3.
				if (r.getNumRecords() < 3) {
					writeRecords(r, scores[m]);
				} else {
					for (int i = 0; i < 3; i++)
						scores[m][i] = new ScoreEntry(this, r.getRecord(i + 1));
				}
				r.closeRecordStore();
				r = null;
			}
		} catch (RecordStoreException rse) {
			// A read that throws skips the close above, so the store still open is closed here.
			if (r != null)
				try {
					r.closeRecordStore();
				} catch (RecordStoreException e) {
				}
		}
		// A store that cannot be opened, read or seeded, as when storage is full or unavailable,
		// leaves slots empty; they take the seeded scores so the table can be shown and compared.
		for (int m = 0; m < 2; m++)
			for (int i = 0; i < 3; i++)
				if (scores[m][i] == null)
					scores[m][i] = new ScoreEntry(this, 20000 - 5000 * i, "Tetris");
	}

	private void writeRecords(final RecordStore r, final ScoreEntry[] s) {
		try {
			// Seeds the table with 20000, 15000 and 10000, highest first, the order addScore and
			// qualifies rely on.
			int score = 20000;
			final String name = "Tetris";
			for (int i = 0; i < 3; i++) {
				s[i] = new ScoreEntry(this, score, name);
				byte[] b = s[i].toBytes();
				r.addRecord(b, 0, b.length);
				score -= 5000;
			}
		} catch (RecordStoreException e) {
		}
	}

	public final boolean qualifies(final int score) {
		// The table is sorted descending, so a score must beat the third entry to get in.
		return score > scores[midlet.gameMode][2].score;
	}

	public final void addScore(final int score, final String name) {
		final ScoreEntry[] s = scores[midlet.gameMode];
		// find place for new score
		int i = 0;
		// Walking past every entry whose score is greater or equal puts a tie below the older
		// entries, so the earlier score keeps its rank.
		while (i < 3 && score <= s[i].score)
			i++;
		// insert new score
		for (int j = 3; j > i; j--)
			s[j] = s[j - 1];
		s[i] = new ScoreEntry(this, score, name);
		// The fourth slot only holds the entry pushed off the table during the shift; clearing it
		// keeps three visible entries.
		s[3] = null;
		// update records
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(storeNames[midlet.gameMode], false);
			for (i = 0; i < 3; i++) {
				byte[] b = s[i].toBytes();
				// Record IDs in a record store start at 1, so table slot i is stored as record i +
				// 1; the records were created by writeRecords or an earlier run.
				r.setRecord(i + 1, b, 0, b.length);
			}
		} catch (RecordStoreException e) {
		} finally {
			// The store is closed whether or not the writes succeed.
			if (r != null)
				try {
					r.closeRecordStore();
				} catch (RecordStoreException e) {
				}
		}
		repaint();
	}

}
