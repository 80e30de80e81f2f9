/*
 * Keeps a five-entry high-score table and three one-byte settings in a single MIDP record store,
 * and runs the name-entry form that adds a new score. Most accessors first call openStore, which
 * reuses the cached store or opens it, creating and seeding it on first run. Store errors are
 * swallowed, so the getters fall back to defaults. showNameEntry builds the form, itemStateChanged
 * and commandAction react to it, and saving goes through insertScore, which reads, reorders and
 * rewrites the five score records.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class HighScoreScreen implements ItemStateListener, CommandListener	{
	private GameScreen game = null;
	private MIDlet midlet = null;
	private RecordStore store = null;
	/**
	 * Base added to positions in writeRecord and readRecord, so position 0 maps to record 6, the
	 * single zero byte seeded after the scores.
	 */
	private int recordOffset = 0;

	/**
	 * Record ids of the music, vibration and language bytes, matching the order in which openStore
	 * adds them after records 1 to 6.
	 */
	private int musicRecord = -1;
	private int vibrationRecord = -1; 
	private int languageRecord = -1;

	public static Form form = null;
	public TextField nameField = null;
	public Command saveCommand = null;

	public int position = 0;

	/**
	 * Set by showNameEntry; the first state change of nameField adds saveCommand again and clears
	 * this flag.
	 */
	private boolean addCommandPending = true;

	public HighScoreScreen(MIDlet m, GameScreen g) {
		this.midlet = m;
		this.game = g;

		store = openStore();

		recordOffset = 6; // the first 5 store the highscores

		musicRecord = 7;
		vibrationRecord = 8;  
		languageRecord = 9;
	}

	/**
	 * Returns true only when the stored byte is 1; if the store or record can't be read, the
	 * exception is swallowed and the default true is returned.
	 */
	public final boolean isMusicEnabled() {
		store = openStore();
		try {
			byte[] data = store.getRecord(musicRecord);
			boolean result = false;
			if (data[0] == 1)
				result = true;

			return result;
		} catch (Exception e) {
		}
		
		return true;
	}

	/**
	 * Same scheme as isMusicEnabled, applied to the vibration record.
	 */
	public final boolean isVibrationEnabled() {
		store = openStore();
		try {
			byte[] data = store.getRecord(vibrationRecord);
			boolean result = false;
			if (data[0] == 1)
				result = true;

			return result;
		} catch (Exception e) {
		}
		
		return true;
	}

	/**
	 * Returns the stored byte sign-extended, so a freshly seeded store yields -1, and read
	 * failures also yield -1.
	 */
	public final int getLanguage() {
		store = openStore();
		try {
			byte[] data = store.getRecord(languageRecord);
			int result = 0;
			result = data[0];
			return result;
		} catch (Exception e) {
		}
		
		return -1;
	}

	/**
	 * Writes 1 or 0 into the music record; errors are ignored, so a failed write leaves the old
	 * value in place.
	 */
	public final void saveMusicEnabled(boolean value) {
		store = openStore();		

		try {
			byte[] data = new byte[1];
			if (value)
				data[0] = 1;
			else
				data[0] = 0;

			store.setRecord(musicRecord, data, 0, data.length);
		} catch (Exception e) {
		}
	}

	public final void saveVibrationEnabled(boolean value) {
		store = openStore();

		try {
			byte[] data = new byte[1];
			if (value)
				data[0] = 1;
			else
				data[0] = 0;

			store.setRecord(vibrationRecord, data, 0, data.length);
		} catch (Exception e) {
		}
	}

	/**
	 * The byte cast keeps only the low 8 bits of value, e.g. 256 would read back as 0.
	 */
	public final void saveLanguage(int value) {
		store = openStore();		

		try {
			byte[] data = new byte[1];
			data[0] = (byte) value;
			store.setRecord(languageRecord, data, 0, data.length);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the cached store if there is one. Otherwise it opens the existing store without
	 * creating it, and only if that fails does it create one and seed it, so records get ids 1 to
	 * 9 in the order added. Any failure leaves store null, which makes callers' getRecord throw
	 * into their catch blocks.
	 */
	private RecordStore openStore() {
		if (store != null)
			return store;

		try {
			store = RecordStore.openRecordStore("paparazzo", false);
		} catch (Exception e) {
			store = null;
		} 
		 
		try {
	  		if (store == null) {
				store = RecordStore.openRecordStore("paparazzo", true);
				for (int i = 1; i <= 5; i++) {
					String name = Texts.defaultPlayerName;
					name += " " + i;

					// Score records hold the name and the score text separated by a NUL character;
					// seeded entries are the default name plus " 3" (for example) with score 0.
					byte[] data = toBytes(name + '\0' + "0");
					store.addRecord(data, 0, data.length);
				}

				// Record 6, one zero byte: the slot addressed by writeRecord(0). The loop runs
				// exactly once.
				byte[] data = new byte[1];
				for (int i = 0; i < 1; i++) {
					store.addRecord(data, 0, data.length);
				}

				data = new byte[1];
				// flags
				data[0] = 1;
				store.addRecord(data, 0, data.length); // music

				data[0] = 1;
				store.addRecord(data, 0, data.length); // vibration

				// -1 marks that no language has been chosen, and getLanguage returns it as -1.
				data[0] = -1;
				store.addRecord(data, 0, data.length); // language
			}
		} catch (Exception e) {
			store = null;
		} 

		return store;
	}

	/**
	 * Record 5 is the last entry of the sorted table, so the score qualifies unless that entry's
	 * isBetterThan reports true for it; read failures give false.
	 */
	public final boolean isHighScore(int score) {
		store = openStore();

		try {
			byte[] data = store.getRecord(5);
			GameState gs = new GameState(data);
			if (!gs.isBetterThan(score)) {
				return true;	
			} else {
				return false;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Builds a fresh form on each call and discards any previous one. p is kept in position and
	 * later passed, together with the typed name, to insertScore. The field accepts at most 5
	 * characters.
	 */
	public final void showNameEntry(int p) {
		nameField = null;
		nameField = new TextField(Texts.nameFieldLabel, "", 5, TextField.ANY);
		saveCommand = null;
		saveCommand = new Command(Texts.labels[0], Command.OK, 0);

		form = null;
		form = new Form("");
		addCommandPending = true;

		form.append(Texts.nameFormText);
		form.append(nameField);

		form.setItemStateListener(this);

		position = p;

		Display.getDisplay(midlet).setCurrentItem(nameField);

		form.setCommandListener(this);

		form.addCommand(saveCommand);
	    Display.getDisplay(midlet).setCurrent(form);
	}

	/**
	 * Loads records 1 to 5; if a read throws, the loop stops and the later slots stay null.
	 */
	private void insertScore(String name, int position) {
		GameState gsNew = new GameState(name, position);
		GameState[] gsList = new GameState[5];

		store = openStore();
		int i = 1;
		try {
			for (i = 1; i <= 5; i++) {
				byte[] data = store.getRecord(i);
				GameState gs = new GameState(data);
				gsList[i - 1] = gs;
			}
		} catch (Exception e) {
		} 

		// Inserts the new entry before the first one it beats and shifts the rest down, dropping
		// the old fifth. For example, beating index 2 moves 3 to 4 and 2 to 3. If it beats none,
		// the table is rewritten unchanged.
		for (i = 0; i < gsList.length; i++) {
			if (gsNew.isBetterThan(gsList[i])) {
				for (int j = gsList.length - 1; j > i; j--) {
					gsList[j] = gsList[j - 1];
				}
				gsList[i] = gsNew;
				break;	
			}
		}

		try {
			for (i = 1; i <= 5; i++) {
				GameState gs = gsList[i - 1];
				byte[] data = gs.toRecord();
				store.setRecord(i, data, 0, data.length);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns [rank][0] as the name and [rank][1] as the score in decimal text; rows after a
	 * failed read stay null.
	 */
	public final String[][] getScores() { 
		String str[][] = new String[5][2];
		try {
			for (int i = 1; i <= 5; i++) {
				byte[] data = store.getRecord(i);
				GameState gs = new GameState(data);
				str[i - 1][0] = gs.playerName;
				str[i - 1][1] = gs.score + ""; // score
			}
		} catch (Exception e) {
		} 

		return str;
	}	

	/**
	 * Encodes as UTF-8 and falls back to the platform default encoding if UTF-8 is unsupported;
	 * toText mirrors this so records round-trip.
	 */
	public static byte[] toBytes(String text) {
		byte[] bytes = null;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = text.getBytes();
		}
		
		return bytes;
	}

	public static String toText(byte[] bytes) {
		String text = null;
		try {
			text = new String(bytes, "UTF-8");
		} catch (Exception e) {
			text = new String(bytes);
		}
		
		return text;
	}

	public final void writeRecord(int position, byte[] data) {
		RecordStore rs = openStore();

		try {
			rs.setRecord(position + recordOffset, data, 0, data.length);
		} catch (Exception e) {
		}
	}

	public final byte[] readRecord(int position) {
		RecordStore rs = openStore();

		try {
			byte[] data = rs.getRecord(position + recordOffset);
			return data;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Reacts only to the first change of nameField after showNameEntry and adds saveCommand once.
	 */
	public final void itemStateChanged(Item item) {		
		if (!(addCommandPending && item == nameField)) {
			return;	
		}
		form.addCommand(saveCommand);
		addCommandPending = false;		
	}	

	/**
	 * On save, inserts the score, overwrites record 6 with a zero byte, and clears the game's save
	 * flag and level. It then returns to the game's score view with selection 3 and drops the
	 * form, command and field so the next showNameEntry starts fresh.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == saveCommand && d == form) {		
			insertScore(nameField.getString(), position);
			writeRecord(0, new byte[1]);
			game.hasSave = false;
			game.level = -1;
			GameScreen.show();
			game.showScores();
			game.selection = 3;

			form.removeCommand(saveCommand);
			form = null;
			saveCommand = null;
			nameField = null;
		}	
	}
}
