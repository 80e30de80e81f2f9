import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public final class Texts {
	public static String[] menuTexts = new String[6];
	public static String[] buttonTexts = new String[10];
	public static String[] lineTexts = new String[5];
	public static String[] headerTexts = new String[3];
	public static String[] labelTexts = new String[6];
	public static String[] noteTexts = new String[4];
	public static String[] gameTexts = new String[10];
	public static String[] tipTexts = new String[7];
	public static String[] statusTexts = new String[3];
	public static String[] promptTexts = new String[4];
	public static String[] warningTexts = new String[8];
	public static String[] captionTexts = new String[4];

	public static String defaultPlayerName = "";

	public static String nameFormText = "";
	public static String nameFieldLabel = "";

	public static String subtitleText = "";

	public static String scoreText = "";
	public static String levelText = "";
	public static String startText = "";
	public static String quitText = "";
	public static String highScoreTitle = "";
	public static String highScoreHint = "";
	public static String exitText = "";
	public static String[] rulesTexts = new String[3];
	public static String okText = "";
	public static String backText = "";
	public static String pauseText = "";
	public static String resumeText = "";
	public static String gameOverText = "";
	public static String[] endTexts = new String[3];

	public static String[] pauseTexts = new String[3];

	public static String menuHintTexts[] = new String[3];

	public static String levelNames[] = new String[9];

	public static String difficultyNames[] = new String[4];

	public static String creditsTexts[] = new String[6];

	public static String languageNames[] = {"English", "Espa\u00f1ol", "Fran\u00e7ais", "Deutsch", "Italiano"};

	public static String languageCode;

	private static DataInputStream input = null;
	private static int languageId = -1;

	public static final String[] languageCodes = {"en", "es", "fr", "de", "it"};

	public static int loadLanguage(int language) {
		try {
			String filename = "";
			switch (language) {
				case 0:
					filename = "/text_en.bin";
					languageCode = languageCodes[0];
					break;
				case 1:
					filename = "/text_fr.bin";
					languageCode = languageCodes[2];
					break;
				case 2:
					filename = "/text_it.bin";
					languageCode = languageCodes[4];
					break;
				case 3:
					filename = "/text_de.bin";
					languageCode = languageCodes[3];
					break;
				case 4:
					filename = "/text_es.bin";
					languageCode = languageCodes[1];
					break;
				default:
					throw new Exception("INCORRECT LANGUAGE ID!");
			}
			input = new DataInputStream("".getClass().getResourceAsStream(filename));
			languageId = language;

			loadTexts();

			input.close();
			input = null;

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		languageId = -1;

		return -1;
	}

	public static int getLanguage() {
		return languageId;
	}

	private static void readStrings(String[] strings) throws Exception {
		for (int i = 0; i < strings.length; i++) {
			String temp = input.readUTF();
			strings[i] = expandNewlines(temp);
		}
	}

	private static String readString() throws Exception {
		String temp = input.readUTF();
		return expandNewlines(temp);
	}

	private static String expandNewlines(String str) {
		return str.replace('|', '\n');
	}

	private static void loadTexts() throws Exception {
		defaultPlayerName = readString();

		gameOverText = readString();
		readStrings(gameTexts);
		readStrings(buttonTexts);

		// this entry is read but not used
		readString();

		readStrings(levelNames);
		readStrings(difficultyNames);
		readStrings(menuHintTexts);
		readStrings(pauseTexts);
		readStrings(endTexts);

		readStrings(menuTexts);

		subtitleText = readString();
		readStrings(lineTexts);
		readStrings(headerTexts);
		readStrings(labelTexts);
		readStrings(captionTexts);

		nameFormText = readString();
		nameFieldLabel = readString();

		highScoreTitle = readString();
		highScoreHint = readString();

		readStrings(noteTexts);

		startText = readString();
		backText = readString();
		pauseText = readString();
		resumeText = readString();
		quitText = readString();

		scoreText = readString();
		levelText = readString();

		okText = readString();
		exitText = readString();

		readStrings(rulesTexts);
		readStrings(warningTexts);
		readStrings(tipTexts);
		readStrings(statusTexts);
		readStrings(promptTexts);

		readStrings(creditsTexts);
	}

	public static String getAboutText() {
		String temp = ((MIDlet) GameScreen.midlet).getAppProperty("MIDlet-Name") + 
					  " v" + ((MIDlet) GameScreen.midlet).getAppProperty("MIDlet-Version") + 
					  "\n\u00A92005 Studio\n" + 
					  "www.studio.example\n"; 

		return temp;
	}

	public static final String[] copyStrings(String[] array) {
		int len = 0;
		String[] tmp = new String[len = array.length];
		for (int i = 0; i < len; i++) {
			tmp[i] = new String(array[i] + "");
		}

		return tmp;
	}
}
