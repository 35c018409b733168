/*
 * Holds one high-score entry and converts it to and from record bytes: toBytes writes the score as
 * a four-byte int and then the name via writeUTF, and the byte constructor reads them back in that
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class ScoreEntry {
	public int score;
	public String name;

	/** Creates a new instance of ScoreEntry */
	public ScoreEntry(final HighScoreCanvas c, final int score, final String name) {
		this.score = score;
		this.name = name;
	}

	public ScoreEntry(final HighScoreCanvas c, final byte[] b) {
		try {
			final ByteArrayInputStream bais = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bais);
			// The reads must follow the write order in toBytes, or score and name come out wrong.
			score = dis.readInt();
			name = dis.readUTF();
			dis.close();
		} catch (IOException ioe) {
		}
	}
	
	public final byte[] toBytes() {
		byte[] b = null;
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(score);
			dos.writeUTF(name);
			b = baos.toByteArray();
		} catch (IOException ioe) {
		}
		return b;
	}
	
}
