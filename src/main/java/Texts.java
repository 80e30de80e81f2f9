/*
 * Holds every localized string of the game in static fields and fills them from a binary resource
 * chosen by language id. loadLanguage opens the resource, and loadTexts reads the strings one
 * after another with readUTF, turning each '|' into a newline. The fields are shared global state
 * that other classes read directly; until a load succeeds they keep their initial empty strings or
 * null array slots.
 */
import java.io.DataInputStream;

public final class Texts {
	/**
	 * Each array's length is the number of strings loadTexts reads into it, so the sizes must
	 * match the resource layout.
	 */
	public static String[] menuTexts = new String[6];
	public static String[] labels = new String[10];
	public static String[] commandLabels = new String[5];
	public static String[] headerTexts = new String[3];
	public static String[] screenTexts = new String[6];
	public static String[] helpTopics = new String[4];
	public static String[] gameTexts = new String[10];
	public static String[] tipTexts = new String[7];
	public static String[] statusTexts = new String[3];
	public static String[] exitLabels = new String[4];
	public static String[] warningTexts = new String[8];
	public static String[] roundLabels = new String[4];

	public static String defaultPlayerName = "";

	public static String nameFormText = "";
	public static String nameFieldLabel = "";

	public static String moreGamesText = "";

	public static String noTimeText = "";
	public static String alreadyOwnedText = "";
	public static String helpIntro = "";
	public static String noMoneyText = "";
	public static String healedText = "";
	public static String curedText = "";
	public static String boughtText = "";
	public static String[] alertTexts = new String[3];
	public static String maxedText = "";
	public static String helpPageTwo = "";
	public static String helpPageThree = "";
	public static String helpPageFour = "";
	public static String loadingText = "";
	public static String[] helpTexts = new String[3];

	public static String[] notNeededTexts = new String[3];

	public static String hintTitles[] = new String[3];

	public static String photoComments[] = new String[9];

	public static String modeNames[] = new String[4];

	public static String creditsTexts[] = new String[6];

	public static String languageNames[] = {"English", "Espa\u00f1ol", "Fran\u00e7ais", "Deutsch", "Italiano"};

	public static String languageCode;

	/**
	 * Open only during loadLanguage; readString and readStrings consume from it.
	 */
	private static DataInputStream input = null;
	/**
	 * Id of the last successful load; -1 before any load or after a failure.
	 */
	private static int languageId = -1;

	public static final String[] languageCodes = {"en", "es", "fr", "de", "it"};

	/**
	 * Ids 0 to 4 select the English, French, Italian, German and Spanish resources and set
	 * languageCode to the matching code. Any other id, a missing resource or a short file throws;
	 * the error is printed, languageId is reset and the call returns -1. Returns 0 on success.
	 */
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
			// The resource path is absolute, resolved from the root of the application's
			// resources.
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

	/**
	 * Fills every slot in order, so the array length decides how many strings are consumed.
	 */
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

	/**
	 * '|' stands for a line break in the resource, e.g. "A|B" becomes two lines.
	 */
	private static String expandNewlines(String str) {
		return str.replace('|', '\n');
	}

	/**
	 * The order here is the file format: readUTF is sequential, so reordering, adding or resizing
	 * any read here shifts every later string into the wrong field.
	 */
	private static void loadTexts() throws Exception {
		defaultPlayerName = readString();

		loadingText = readString();
		readStrings(gameTexts);
		readStrings(labels);

		// this entry is read but not used
		readString();

		readStrings(photoComments);
		readStrings(modeNames);
		readStrings(hintTitles);
		readStrings(notNeededTexts);
		readStrings(helpTexts);

		readStrings(menuTexts);

		moreGamesText = readString();
		readStrings(commandLabels);
		readStrings(headerTexts);
		readStrings(screenTexts);
		readStrings(roundLabels);

		nameFormText = readString();
		nameFieldLabel = readString();

		healedText = readString();
		curedText = readString();

		readStrings(helpTopics);

		helpIntro = readString();
		helpPageTwo = readString();
		helpPageThree = readString();
		helpPageFour = readString();
		noMoneyText = readString();

		noTimeText = readString();
		alreadyOwnedText = readString();

		maxedText = readString();
		boughtText = readString();

		readStrings(alertTexts);
		readStrings(warningTexts);
		readStrings(tipTexts);
		readStrings(statusTexts);
		readStrings(exitLabels);

		readStrings(creditsTexts);
	}

	/**
	 * Builds the about text from the MIDlet-Name and MIDlet-Version application properties
	 * followed by fixed lines; GameScreen.midlet must be set before this is called.
	 */
	public static String getAboutText() {
		String temp = GameScreen.midlet.getAppProperty("MIDlet-Name") + 
					  " v" + GameScreen.midlet.getAppProperty("MIDlet-Version") + 
					  "\n\u00A92005 Studio\n" + 
					  "www.studio.example\n"; 

		return temp;
	}

	/**
	 * Returns a new array with a new String per element; a null element becomes the text "null"
	 * through the concatenation.
	 */
	public static final String[] copyStrings(String[] array) {
		int len = 0;
		String[] tmp = new String[len = array.length];
		for (int i = 0; i < len; i++) {
			tmp[i] = new String(array[i] + "");
		}

		return tmp;
	}
}
