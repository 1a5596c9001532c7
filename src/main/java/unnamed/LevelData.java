/*
 * Holds the game's on-screen texts and the fixed level tables, and builds the texts that carry
 * values. load fills the text fields from one stream in a fixed order: forty single strings, then
 * eleven counted lists. Every read depends on the one before, so a field added, dropped or moved
 * here must match the data's layout, or every later field gets the wrong text. The build and
 * format methods pass their values to fill, which puts them in at the text's '%' marks. introLines
 * and outroLines are only sized here and are left for other code to fill.
 */
package unnamed;

import com.ixvovio.game.GameMIDletKOH;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData
{
    public static String loadingText;
    public static String loadingMessage;
    public static String splashText;
    public static String emptyName;
    public static String defaultPlayerName;
    public static String nameEntryTitle;
    public static String nameEntryPrompt;
    public static String nameRequiredText;
    public static String menuLabel;
    public static String exitLabel;
    public static String selectLabel;
    public static String okLabel;
    public static String prevLabel;
    public static String nextLabel;
    public static String closeLabel;
    public static String onSuffix;
    public static String offSuffix;
    public static String optionsTitle;
    public static String infoText;
    public static String continueText;
    public static String restartTitle;
    public static String quitGameTitle;
    public static String highScoresTitle;
    public static String scoreTitle;
    public static String levelInfoTitle;
    public static String noticeText;
    public static String startErrorText;
    public static String resourceErrorText;
    public static String dataErrorText;
    public static String generalErrorText;
    public static String MSG_READY;
    public static String MSG_FULL;
    public static String MSG_SLOT_A;
    public static String MSG_SLOT_B;
    public static String MSG_SLOT_C;
    public static String MSG_NEEDS_A;
    public static String MSG_NEEDS_B;
    // texts with '%' where the values go
    public static String briefingText;
    public static String exitHintText;
    public static String resultText;
    public static String[] failureTexts;
    public static String[] yesNoItems;
    public static String[] quitTexts;
    public static String[] mainMenuItems;
    public static String[] mainMenuResumeItems;
    public static String[] gameMenuItems;
    public static String[] helpMenuItems;
    public static String[] helpTexts;
    public static String[] optionLabels;
    public static String[] introTexts;
    public static String[] outroTexts;
    public static String[][] introLines;
    /**
     * Each level is a row of three ints: level index n reads levels[3n], levels[3n + 1] and
     * levels[3n + 2], so level 2 (index 1) has tile set 0, map 12 and palette 1.
     */
    public static String[][] outroLines;

    // three per level: tile set, map id, palette
    public static final int[] levels =
    {
        0, 10, 0,
        0, 12, 1
    };

    // by tile set: the cell table, the first tile image and the number of tile images
    public static final int[] tileDataIds = { 20 };
    public static final int[] imageBaseIds = { 141 };
    public static final int[] imageCounts = { 3 };

    /**
     * Must run before any build or format method, which read these fields; with briefingText still
     * null, fill would throw a NullPointerException on text.length(). Each readUTF reads a
     * two-byte length and then that many bytes of modified UTF-8, so a stream that ends early
     * throws EOFException and leaves the fields read so far set.
     */
    public static final void load(DataInputStream dis) throws IOException
    {
        loadingText = dis.readUTF();
        loadingMessage = dis.readUTF();
        splashText = dis.readUTF();
        emptyName = dis.readUTF();
        defaultPlayerName = dis.readUTF();
        nameEntryTitle = dis.readUTF();
        nameEntryPrompt = dis.readUTF();
        nameRequiredText = dis.readUTF();
        menuLabel = dis.readUTF();
        exitLabel = dis.readUTF();
        selectLabel = dis.readUTF();
        okLabel = dis.readUTF();
        prevLabel = dis.readUTF();
        nextLabel = dis.readUTF();
        closeLabel = dis.readUTF();
        onSuffix = dis.readUTF();
        offSuffix = dis.readUTF();
        optionsTitle = dis.readUTF();
        // infoText gets its value once here: the app version goes in at its first '%'.
        infoText = fill(dis.readUTF(), new String[] { GameMIDletKOH.appVersion });
        continueText = dis.readUTF();
        restartTitle = dis.readUTF();
        quitGameTitle = dis.readUTF();
        highScoresTitle = dis.readUTF();
        scoreTitle = dis.readUTF();
        levelInfoTitle = dis.readUTF();
        noticeText = dis.readUTF();
        startErrorText = dis.readUTF();
        resourceErrorText = dis.readUTF();
        dataErrorText = dis.readUTF();
        generalErrorText = dis.readUTF();
        MSG_READY = dis.readUTF();
        MSG_FULL = dis.readUTF();
        MSG_SLOT_A = dis.readUTF();
        MSG_SLOT_B = dis.readUTF();
        MSG_SLOT_C = dis.readUTF();
        MSG_NEEDS_A = dis.readUTF();
        MSG_NEEDS_B = dis.readUTF();
        briefingText = dis.readUTF();
        exitHintText = dis.readUTF();
        resultText = dis.readUTF();
        failureTexts = readTexts(dis);
        yesNoItems = readTexts(dis);
        quitTexts = readTexts(dis);
        mainMenuItems = readTexts(dis);
        mainMenuResumeItems = readTexts(dis);
        gameMenuItems = readTexts(dis);
        helpMenuItems = readTexts(dis);
        helpTexts = readTexts(dis);
        optionLabels = readTexts(dis);
        introTexts = readTexts(dis);
        outroTexts = readTexts(dis);
        // Both arrays get one null row per intro or outro text, the same length as those lists.
        introLines = new String[introTexts.length][];
        outroLines = new String[outroTexts.length][];
    }

    // a count, then that many texts
    private static String[] readTexts(DataInputStream dis) throws IOException
    {
        // The count is one unsigned byte, so a list holds 0 to 255 texts; a count of 0 gives an
        // empty array and reads nothing more.
        String[] texts = new String[dis.readUnsignedByte()];
        for(int i = 0; i < texts.length; i++)
            texts[i] = dis.readUTF();
        return texts;
    }

    /**
     * The values go in order: level number, name, seconds, required. buildText(2, "Falling
     * stones", 180, 3) puts "2", "Falling stones", "180" and "3" in the briefing's first four '%'
     * marks.
     */
    public static final String buildText(int levelNo, String name, int seconds, int required)
    {
        return fill(briefingText, new String[] { String.valueOf(levelNo), name, String.valueOf(seconds), String.valueOf(required) });
    }

    public static final String buildMessage(int required)
    {
        return fill(exitHintText, new String[] { String.valueOf(required) });
    }

    /**
     * Six values in order: name, seconds, rescued, total people, level score, running score.
     */
    public static final String formatLevelResult(String name, int seconds, int rescued, int totalPeople, int levelScore, int score)
    {
        return fill(resultText, new String[] { name, String.valueOf(seconds), String.valueOf(rescued), String.valueOf(totalPeople),
                String.valueOf(levelScore), String.valueOf(score) });
    }

    // reason 0 time up, 1 caught in a blast, 2 stood on a trap, 3 crushed, 4 too few left alive
    public static final String formatLevelMessage(int levelNo, int reason)
    {
        // reason indexes failureTexts directly, so a reason outside the list throws
        // ArrayIndexOutOfBoundsException; only the level number goes in.
        return fill(failureTexts[reason], new String[] { String.valueOf(levelNo) });
    }

    /**
     * Walks the text one char at a time; each '%' takes the next value while any remain, later '%'
     * marks stay as they are, and spare values are dropped. fill("Level % of %", {"3"}) gives
     * "Level 3 of %". Values are appended as they stand, so a '%' inside a value is never
     * replaced.
     */
    private static String fill(String text, String[] values)
    {
        StringBuffer sb = new StringBuffer();
        int next = 0;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == '%' && next < values.length)
                sb.append(values[next++]);
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
