/*
 * Holds the game's fixed texts and a few per-card values, as public static arrays that screens
 * read by index. Parallel arrays share one index: cardNames, cardTexts, cardColors and cardImages
 * by card; helpTopics and helpTexts by topic; stageTitles and stageHints by stage. Each menu array
 * lists its rows in the order its list shows them, so choosing row i picks entry i.
 */
package unnamed;

/**
 * The game's texts, each array in the order its screen reads it.
 */
public class TextTable {
    public static final String[] quitPrompt = { "Do you really", "want to quit?" };
    /**
     * Row 0 is Yes and row 1 is No.
     */
    public static final String[] quitOptions = { "Yes", "No" };

    // In the order of GameMIDletRBT.menuScreens
    public static final String[] mainMenu = { "Play", "Collector Cards", "High Scores", "Options", "Help", "About", "Quit" };

    /**
     * Each label ends in a space because the options screen follows it with On or Off, as in
     * "Music: On".
     */
    public static final String[] optionLabels = { "Music: ", "Sound effects: " };

    /**
     * In the overworld, row 0 resumes, row 1 drops the game and returns to the main menu, and row
     * 2 opens Options, as PauseTest checks.
     */
    public static final String[] pauseMenu = { "Resume", "Main menu", "Options" };
    /**
     * Inside a stage the rows are the same, except that row 1 ends the stage and shows its scores
     * on screen 103.
     */
    public static final String[] levelPauseMenu = { "Resume", "End stage", "Options" };

    // Screen 28: [0] follows the stage score
    public static final String[] continuePrompt = { " points", "Play this stage again?" };
    public static final String[] continueOptions = { "Yes", "No" };

    // Card 0 Rodney, 1 Fender, 2 Piper, 3 Crank, 4 earned with the other four
    public static final String[] cardNames = { "Rodney", "Fender", "Piper", "Crank", "All Friends" };
    /**
     * One text per card, in cardNames order.
     */
    public static final String[] cardTexts = {
        "Rodney, the young inventor, caught every drop up to level 5.",
        "Fender never misses a beat: you repeated his pattern up to level 8.",
        "Piper sets the goal and never gives up: you reached level 8 with her.",
        "Crank drops the ball just right: you reached level 8 with him.",
        "All four friends together: you earned every card!"
    };
    /**
     * Colours are 0xRRGGBB, one per card; a card's screen uses its colour as the canvas
     * background.
     */
    public static final int[] cardColors = { 0x3060c0, 0xc03030, 0x30a050, 0xc09020, 0x8040a0 };
    public static final int[] cardImages = { 44, 45, 46, 47, 48 };

    /**
     * Choosing topic i opens helpTexts[i]; for example, topic 3 shows helpTexts[3].
     */
    public static final String[] helpTopics = { "Finding friends", "Rodney", "Piper & Crank", "Fender" };
    public static final String[] helpTexts = {
        "Move the Robot Finder with the arrow keys. A friend's name shows when you are near. Press OK to join that friend's stage. Options pauses the game.",
        "Catch the falling drops with LEFT; without it you move right. Catch every drop until the time runs out. A missed drop costs an attempt.",
        "Choose the goal pole with LEFT and RIGHT, then press OK to drop the ball. It rolls along the shelves it lands on. Reach the goal before the time runs out.",
        "Watch the pattern of directions, then repeat it with the arrow keys before the time runs out. One wrong key costs an attempt."
    };

    // Screen 101, entering stage 1 Rodney, 2 Piper & Crank, 3 Fender
    public static final String[] stageTitles = {
        "Hi, I'm Rodney!\n\nHelp me catch the falling drops.\n\n- LEFT moves me left, otherwise I move right\n- Catch every drop until the time runs out",
        "Hi, we're Piper and Crank!\n\nHelp us drop the ball onto the goal.\n\n- LEFT and RIGHT choose the goal pole\n- OK drops the ball over the shelves",
        "Hi, I'm Fender!\n\nWatch my dance, then repeat it.\n\n- Remember the directions shown\n- Repeat them with the arrow keys"
    };
    /**
     * Indexed like stageTitles, by stage number minus one: stage 3, Fender, reads entry 2.
     */
    public static final String[] stageHints = { "Catch every drop!", "Aim for the goal!", "Watch, then repeat!" };

    // [0..2] a stage's card won, [3] added when all five are earned
    public static final String[] winTexts = {
        "You earned Rodney's Collector Card!",
        "You earned the Collector Cards of Piper and Crank!",
        "You earned Fender's Collector Card!",
        "You have every friend's card, so you earned the fifth Collector Card too!"
    };
}
