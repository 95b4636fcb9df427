import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

//Texts of the game, read from /lang.dat by loadStrings//
public final class Strings
{
	//Menu and command labels//
	public static String labelNewGame, labelLevels, labelChallenge, labelSettings, labelHighScores;
	public static String labelHelp, labelInfo, labelExit, labelContinue, labelInstructions, labelQuit;
	public static String labelOptions, labelSelect, labelBack, labelConfirm, labelStory;
	
	//Screen titles//
	public static String titleMainMenu, titleConfirmExit, titleSelect, titleSelectWorld, titlePause;
	public static String titleEnterName, titleWarning, titleError;
	
	//Screen texts//
	public static String textLoading, textHelp, textInstructions, textNewGameWarning, textContinueWarning;
	public static String textEnterName, textSaveFailed, textLoadFailed, textStorageFailed, textUnknownError;
	
	//Texts shown in play//
	public static String levelLabel, stageLabel, bonusLabel, chainLabel, comboLabel;
	public static String doubleBonusLabel, tripleBonusLabel, slowLabel, reverseLabel, accuracyLabel;
	public static String textLifeLost, textGameOver, textStageCleared;
	public static String textScore, titleLevelComplete, titleGameComplete, textGameComplete;
	
	//Totals of a level or a game under the score//
	public static String textTime, textBalls, textTargets, textGapShots, textChains, textLongestChain, textBestStreak;
	
	//Lists//
	public static String[] mainMenuItems, pauseMenuItems, confirmOptions, continueOptions;
	public static String[] worldNames, levelNames, difficultyNames, infoTitles, infoTexts;
	public static String[] settingOnLabels, settingOffLabels;
	
	//Sound resource id per effect number (-1: no sound)//
	public static int[] soundIds = new int[40];
	
	//Priority per effect number: a sound only stops one of the same or a lower priority//
	public static int[] soundPriorities = new int[40];
	
	/**
	 * Effects 0 to 2 get no sound (-1), and every other effect uses its own number as its resource
	 * id. All start at priority 1 before the raises below.
	 */
	static
	{
		// This fills both tables for every index, because the two arrays have the same length
		// (40).
		for (int e = 0; e < soundIds.length; e++)
		{
			soundIds[e] = e < 3 ? -1 : e;
			soundPriorities[e] = 1;
		}
		
		//Explosion, bonus target, special balls, combo and gap bonus//
		soundPriorities[12] = soundPriorities[15] = soundPriorities[17] = soundPriorities[18] = 2;
		soundPriorities[19] = soundPriorities[27] = soundPriorities[37] = 2;
		
		//Stage start and time up//
		soundPriorities[3] = soundPriorities[39] = 3;
	}
	
	private static Vector entries;
	private static int entryIndex;
	
	private static String next()
	{
		// Reading past the last entry throws ArrayIndexOutOfBoundsException, so a lang.dat with
		// too few lines makes the whole load fail.
		return (String) entries.elementAt(entryIndex++);
	}
	
	//A count line followed by that many entries//
	private static String[] nextList()
	{
		// The count line is trimmed so trailing spaces don't matter. A count that isn't a number
		// throws NumberFormatException out of loadStrings.
		String[] list = new String[Integer.parseInt(next().trim())];
		for (int i = 0; i < list.length; i++)
		{
			list[i] = next();
		}
		return list;
	}
	
	//lang.dat is UTF-8 text with one entry a line in the order read below;
	//'|' in an entry is a line break, lines starting with '#' are skipped//
	public static void loadStrings(DataInputStream in) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int count;
		while ((count = in.read(buffer)) != -1)
		{
			bytes.write(buffer, 0, count);
		}
		// The whole file is decoded at once, so a multi-byte UTF-8 character that spans two
		// 512-byte reads still decodes correctly.
		String text = new String(bytes.toByteArray(), "UTF-8");
		
		//Split into lines//
		entries = new Vector();
		entryIndex = 0;
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			// A last line without '\n' is still taken. A file ending in '\n' gives no extra empty
			// entry, because start then equals the length.
			if (end < 0) end = text.length();
			String line = text.substring(start, end);
			// Drop the '\r' so files with CRLF line ends give the same entries.
			if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
			// Only '#' lines are skipped. A blank line still counts as an entry and shifts every
			// later one.
			if (!line.startsWith("#")) entries.addElement(line.replace('|', '\n'));
			start = end + 1;
		}
		
		labelNewGame = next();
		labelLevels = next();
		labelChallenge = next();
		labelSettings = next();
		labelHighScores = next();
		labelHelp = next();
		labelInfo = next();
		labelExit = next();
		labelContinue = next();
		labelInstructions = next();
		labelQuit = next();
		labelOptions = next();
		labelSelect = next();
		labelBack = next();
		labelConfirm = next();
		labelStory = next();
		
		titleMainMenu = next();
		titleConfirmExit = next();
		titleSelect = next();
		titleSelectWorld = next();
		titlePause = next();
		titleEnterName = next();
		titleWarning = next();
		titleError = next();
		
		textLoading = next();
		textHelp = next();
		textInstructions = next();
		textNewGameWarning = next();
		textContinueWarning = next();
		textEnterName = next();
		textSaveFailed = next();
		textLoadFailed = next();
		textStorageFailed = next();
		textUnknownError = next();
		
		levelLabel = next();
		stageLabel = next();
		bonusLabel = next();
		chainLabel = next();
		comboLabel = next();
		doubleBonusLabel = next();
		tripleBonusLabel = next();
		slowLabel = next();
		reverseLabel = next();
		accuracyLabel = next();
		
		// The lists sit between the in-play labels and textLifeLost. The file must keep this exact
		// order, with a count line before each list.
		confirmOptions = nextList();
		continueOptions = nextList();
		worldNames = nextList();
		levelNames = nextList();
		difficultyNames = nextList();
		infoTitles = nextList();
		infoTexts = nextList();
		settingOnLabels = nextList();
		settingOffLabels = nextList();
		
		textLifeLost = next();
		textGameOver = next();
		textStageCleared = next();
		textScore = next();
		titleLevelComplete = next();
		titleGameComplete = next();
		textGameComplete = next();
		
		textTime = next();
		textBalls = next();
		textTargets = next();
		textGapShots = next();
		textChains = next();
		textLongestChain = next();
		textBestStreak = next();
		
		//The menus hold the labels that GameMidlet compares//
		mainMenuItems = new String[] { labelNewGame, labelLevels, labelChallenge, labelSettings, labelHighScores, labelHelp, labelInfo, labelExit };
		pauseMenuItems = new String[] { labelContinue, labelSettings, labelInstructions, labelQuit };
		
		// The line table is dropped after loading, so next() and nextList() throw
		// NullPointerException if called later.
		entries = null;
	}
}
