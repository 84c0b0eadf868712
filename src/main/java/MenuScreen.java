/*
 * Runs the game's front end: the logo splash, the sliding intro and title, and the menu screens
 * from the main menu through match setup, player select, the career map, training, equipment and
 * the shop, up to the hand-off into a match. enterState, advanceIntro and paintStageBanner step
 * through the splash and intro, while paintState and handleKey serve the menus, each switching on
 * a screen number. Each menu screen is set up once by enterScreen while ready is false. That setup
 * loads the screen's text and paints its static chrome into game.backGraphics, and paintScreen
 * then copies game.buffer and draws the moving parts each frame, with game.timer driving the entry
 * animation. handleKey moves the shared cursor fields and calls setState, which clears ready so
 * the next paint sets up again. setState keeps the text arrays, which several screens read for
 * their title, while resetState drops them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * index, row and column are fields that many methods (paintBackground, paintScreen, paintStatPips
 * and the loaders) reuse as loop counters. Calling one of those methods from inside another's loop
 * over the same field would disturb that loop. selected, lastSelected, page and stage also mean
 * different things on each screen, and enterScreen resets them on entry.
 */
public final class MenuScreen {
    /**
     * Shared canvas state: screen size, timer, key codes, the input lock, images, region tables,
     * and the career and settings values. Most methods here read and write it directly.
     */
    private TennisCanvas game;
    private SpriteTextRenderer renderer;
    public RallyController rally;

    /**
     * Set true when screen 28 is confirmed with gameMode 0 and false when a career slot starts a
     * match from screen 7. Back on the pre-match screen 9 uses it to choose between player select
     * (6) and the career map (7).
     */
    private boolean confirmed;

    /**
     * Container size and its centre, set by layout. Most menu positions are offsets from centerX
     * and centerY, so layout has to run before any painting.
     */
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    /**
     * Half the amount by which the game area exceeds the container on each axis. Fills at
     * (-offsetX, -offsetY) that are gameWidth by gameHeight therefore cover the whole game area.
     * For example gameWidth 240 and width 176 give offsetX 32.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Size of the full game area, copied from game.screenWidth and game.screenHeight in layout.
     */
    public int gameWidth;
    public int gameHeight;

    /**
     * Scratch fields: index, row and column serve as loop counters in many methods and hold no
     * meaning between calls.
     */
    public int index;
    public int row;
    public int column;
    /**
     * Address handed to openUrl when main-menu row 5 is chosen.
     */
    public String url;

    /**
     * Cursor of the current screen, with a range that depends on the screen. It runs 0-6 on the
     * main menu, 0-24 over profiles on screen 6, 0-10 over career slots on screen 7 and 0-2 over
     * control layouts. On text screens it is a page number, and on the shop it is an item.
     */
    public byte selected;
    /**
     * On the main menu this is the cursor's previous row. On screens 10 and 12 it is the row
     * within a page of four, computed as selected % 4.
     */
    public byte lastSelected;
    /**
     * Page of four rows on screens 10 and 12, computed as selected / 4. For example selected 6
     * gives page 1, row 2.
     */
    public byte page;
    /**
     * Main-menu row remembered when a choice is made, and restored as the cursor when enterScreen
     * sets up screen 2 again.
     */
    public byte savedSelected;
    /**
     * Row chosen on screens 13 and 14 before a sub-screen opens. enterScreen restores it as the
     * cursor when either list is set up again.
     */
    public byte subSelected;

    /**
     * Step of the player-select flow on screens 6 and 28. It is 0 while the player browses, 1
     * while the opponent is spun at random, and 2 once both profiles are stored. Text screens also
     * reset it to 0.
     */
    public byte stage;
    /**
     * Frame countdown for the opponent spin on screen 6. A value of 0 or below means a new count
     * must be drawn.
     */
    public byte animTick;
    /**
     * True once enterScreen has set up the current state. setState and resetState clear it, so the
     * next paintState runs setup again.
     */
    public boolean ready;
    /**
     * True while a shop purchase prompt is open on screen 12. It blocks cursor moves and lets key
     * 1 buy.
     */
    public boolean confirming;

    /**
     * Career data indexed [slot 0-10][row 0-10][column], filled by loadCareerData. Column 5 is a
     * rating limit for unlocking and column 8 a prize. setupCareerMatch copies column 0 to
     * sceneryType, 1 to setCount, 2 to currentSlot, 3 to targetSlot, 4 to resetRound, 7 to
     * opponentLevel, 9 to winRatingDrop, 10 to lossRatingRise, 11 to descriptionId and 12 to
     * resultType. It uses column 6 as an opponent tier, 13-15 as rally event settings, 16 as an
     * event count and 17 onward as the events.
     */
    public int[][][] careerTable;
    public byte[][] lines;
    /**
     * One flag per career slot, rebuilt on entry to screen 7. paintBackground and handleKey read
     * it to decide which icons light up and which slots can be started.
     */
    public boolean[] unlocked;
    /**
     * Bytes of the title shown by the scrolling header on most screens. It is usually taken from
     * the previous screen's text before that text is replaced.
     */
    public byte[] currentText;

    /**
     * Text arrays loaded per screen with renderer.readLines; what each one holds depends on the
     * screen. resetState clears them all, and setState keeps them.
     */
    public byte[][] screenText;
    public byte[][] labels;
    public byte[][] textLines;
    public byte[][] extraText;
    public byte[][] choiceText;
    public byte[][] backupText;

    /**
     * Header value read with text 32 on screen 5. The cursor there runs from 0 to optionCount - 2.
     */
    public byte optionCount;
    /**
     * Row count of the lists on screens 13 and 14, taken from the renderer's first value after
     * text 10 or 11 is read.
     */
    public byte itemCount;
    /**
     * Index of the last text page, from renderer.getPageCount. Paging on text screens stops at it.
     */
    public int maxIndex;
    /**
     * Rows per text page, from renderer.computeSpan over three quarters of the height. paintScreen
     * shows rows from selected * lineCount onward.
     */
    public int lineCount;
    /**
     * Rows on the main menu: 6 without game.linkEnabled and 7 with it.
     */
    public int slotCount;

    /**
     * Thirteen logo pieces and their top-left positions. loadLogo builds them, positionLogoPart
     * moves them and unloadLogo frees them.
     */
    Image[] logoImages;
    int[] logoX;
    int[] logoY;
    /**
     * Reference time for the 13-second intro timeout in advanceIntro.
     */
    long startTime = 0L;
    /**
     * While this is true, each paintLogo call refreshes startTime.
     */
    boolean animating = true;
    /**
     * Static and subtracted from the intro's elapsed time; this class only reads it.
     */
    public static long pausedMillis = 0L;
    /**
     * Set when a career is confirmed on screen 28. The next paint of background part 7 clears it
     * and moves the career cursor to slot 0.
     */
    boolean pendingReset = false;

    /**
     * Per-slot ticker state for drawScrollText and drawScrollList, sized by resetScroll. Every
     * slot a screen passes must be below the length it gave resetScroll. Screen 5, for example,
     * calls resetScroll(2) and draws its opponent label in slot 1.
     */
    int[] scrollOffset;
    int[] scrollIndex;
    int[] scrollX;
    int[] scrollY;
    /**
     * Call counter shared by every ticker slot. drawScrollText advances the slot it is drawing
     * only when this reaches 2.
     */
    int frameCounter = 0;

    /**
     * Caches the canvas's renderer and rally objects once. If the canvas later replaces either
     * one, this class keeps using the old object.
     */
    public MenuScreen(TennisCanvas instance) {
        this.game = instance;
        this.renderer = instance.renderer;
        this.rally = instance.rally;
    }

    /**
     * Derives the centre and offsets from the container size. For example a 240 by 320 container
     * in a 240 by 400 game area gives centerX 120, centerY 160, offsetX 0 and offsetY 40.
     */
    public final void layout(int containerWidth, int containerHeight) {
        gameWidth = game.screenWidth;
        gameHeight = game.screenHeight;

        width = containerWidth;
        height = containerHeight;
        centerX = width >> 1;
        centerY = height >> 1;

        // Only a larger game area yields an offset; a smaller one leaves it at 0 rather than going
        // negative.
        offsetX = gameWidth > width ? (gameWidth - width) >> 1 : 0;
        offsetY = gameHeight > height ? (gameHeight - height) >> 1 : 0;
    }

    /**
     * Splash state machine. State 0 locks input, loads the logo and moves to state 1, and state 1
     * advances the logo one step per call. State 2 frees the logo, loads the language and switches
     * game.screen to 2 through resetState, which also zeroes state and timer.
     */
    public final void enterState(int state) {
        if (state == 0) {
            // handleKey ignores every key while inputLocked is set; advanceIntro clears it once
            // the title text is loaded.
            game.inputLocked = true;
            game.timer = 0;
            loadLogo();
            setState(1, 0, 0);
            return;
        }
        if (state == 1) {
            tickLogo();
            return;
        }
        if (state == 2) {
            unloadLogo();
            game.loadLanguage();
            // resetState also sets game.screen, so this switch leaves the splash screen. It clears
            // ready and nulls the text arrays as well.
            resetState(2, 0, 0, 0);
        }
    }

    /**
     * Only layer 1 has content: the logo pieces.
     */
    public final void paintLayer(Graphics g, int layerId) {
        if (layerId == 1) {
            paintLogo(g);
        }
    }

    /**
     * Builds the 13 logo images from the packed set. Entries 0-7 go in order, then entries 11, 9,
     * 9, 8 and 10 fill slots 8-12, so slots 9 and 10 hold two images made from the same entry.
     */
    public final void loadLogo() {
        loadImage("logo");
        logoImages = new Image[13];
        for (int i = 0; i < 8; i++) {
            logoImages[i] = renderer.createEntryImage(i);
        }
        logoImages[8] = renderer.createEntryImage(11);
        logoImages[9] = renderer.createEntryImage(9);
        logoImages[10] = renderer.createEntryImage(9);
        logoImages[11] = renderer.createEntryImage(8);
        logoImages[12] = renderer.createEntryImage(10);
        // Runs only after all 13 createEntryImage calls, each of which reads the loaded entries.
        renderer.releaseEntries();
        logoX = new int[13];
        logoY = new int[13];
        // Uses the index field as the counter. -30 puts each piece's top-left corner above and to
        // the left of the screen origin until its step in positionLogoPart.
        for (index = 0; index < 13; index++) {
            logoY[index] = -30;
            logoX[index] = -30;
        }
    }

    /**
     * Drops the logo references and asks for garbage collection, and resets timer to 0 for the
     * next state. paintLogo must not run after this, because the arrays are null.
     */
    public final void unloadLogo() {
        game.timer = 0;
        logoImages = null;
        logoX = null;
        logoY = null;
        System.gc();
    }

    /**
     * Places pieces for the current timer value, then counts up. setState(2) runs once timer
     * passes 35, which is the 36th call when timer starts at 0, and it also resets timer to 0.
     */
    public final void tickLogo() {
        positionLogoPart(game.timer);
        game.timer++;
        if (game.timer > 35) {
            setState(2, 0, 0);
        }
    }

    /**
     * Keyframes of the logo by step. Steps 2-9 place pieces 0-7, one per step, pieces 8-11 slide
     * in over steps 10-17, and piece 12 slides in over steps 18-19. Steps 20 and 21 shift every
     * piece 3 and then 2 pixels left of its final x, and step 22 sets the final x again. Steps 0,
     * 1 and anything above 22 change nothing.
     */
    public final void positionLogoPart(int step) {
        switch (step) {
            case 2:
                logoX[0] = centerX - 9 - 3;
                logoY[0] = (centerY - 22) + 3;
                return;
            case 3:
                logoX[1] = centerX - 22;
                logoY[1] = centerY - 11;
                return;
            case 4:
                logoX[2] = (centerX - 37) + 3;
                logoY[2] = (centerY + 1) - 3;
                return;
            case 5:
                logoX[3] = (centerX - 54) + 7;
                logoY[3] = (centerY + 16) - 7;
                return;
            case 6:
                logoX[4] = centerX - 28;
                logoY[4] = (centerY - 23) + 7;
                return;
            case 7:
                logoX[5] = centerX - 27;
                logoY[5] = (centerY - 15) + 4;
                return;
            case 8:
                logoX[6] = centerX - 20;
                logoY[6] = (centerY - 5) + 3;
                return;
            case 9:
                logoX[7] = (centerX - 10) - 3;
                logoY[7] = centerY + 4;
                return;
            // Piece 8 rises in steps of about 34 pixels: y goes centerY + 93, + 59, + 25, then -
            // 12 over steps 10-13, while x moves from centerX - 93 to centerX - 67.
            case 10:
                logoX[8] = centerX - 93;
                logoY[8] = centerY + 93;
                return;
            case 11:
                logoX[8] = centerX - 84;
                logoY[8] = centerY + 59;
                logoX[9] = centerX - 16;
                logoY[9] = centerY - 113;
                return;
            case 12:
                logoX[8] = centerX - 76;
                logoY[8] = centerY + 25;
                logoX[9] = centerX - 25;
                logoY[9] = centerY - 80;
                logoX[10] = centerX - 24;
                logoY[10] = centerY + 93;
                return;
            case 13:
                logoX[8] = centerX - 67;
                logoY[8] = centerY - 12;
                logoX[9] = centerX - 33;
                logoY[9] = centerY - 46;
                logoX[10] = centerX - 15;
                logoY[10] = centerY + 59;
                logoX[11] = centerX + 39;
                logoY[11] = centerY - 113;
                return;
            case 14:
                logoX[8] = centerX - 67;
                logoY[8] = centerY - 12;
                logoX[9] = centerX - 42;
                logoY[9] = centerY - 12;
                logoX[10] = centerX - 7;
                logoY[10] = centerY + 25;
                logoX[11] = centerX + 31;
                logoY[11] = centerY - 80;
                return;
            case 15:
                logoX[9] = centerX - 42;
                logoY[9] = centerY - 12;
                logoX[10] = centerX + 2;
                logoY[10] = centerY - 12;
                logoX[11] = centerX + 22;
                logoY[11] = centerY - 46;
                return;
            case 16:
                logoX[10] = centerX + 2;
                logoY[10] = centerY - 12;
                logoX[11] = centerX + 14;
                logoY[11] = centerY - 12;
                return;
            case 17:
                logoX[11] = centerX + 14;
                logoY[11] = centerY - 12;
                return;
            // Piece 12 enters at centerX + 87 and moves to centerX + 51 at step 19. Its final x,
            // centerX + 34, is only set at step 22.
            case 18:
                logoX[12] = centerX + 87;
                logoY[12] = centerY - 12;
                return;
            case 19:
                logoX[12] = centerX + 51;
                return;
            // Every piece sits 3 pixels left of its step-22 x here and 2 pixels left at step 21.
            // For example piece 0 goes to centerX - 15, then centerX - 14, then centerX - 12.
            case 20:
                logoX[0] = (centerX - 12) - 3;
                logoX[1] = centerX - 25;
                logoX[2] = (centerX - 40) + 3;
                logoX[3] = (centerX - 57) + 7;
                logoX[4] = centerX - 31;
                logoX[5] = centerX - 30;
                logoX[6] = centerX - 23;
                logoX[7] = (centerX - 13) - 3;
                logoX[8] = centerX - 70;
                logoX[9] = centerX - 45;
                logoX[10] = centerX - 1;
                logoX[11] = centerX + 11;
                logoX[12] = centerX + 31;
                return;
            case 21:
                logoX[0] = (centerX - 11) - 3;
                logoX[1] = centerX - 24;
                logoX[2] = (centerX - 39) + 3;
                logoX[3] = (centerX - 56) + 7;
                logoX[4] = centerX - 30;
                logoX[5] = centerX - 29;
                logoX[6] = centerX - 22;
                logoX[7] = (centerX - 12) - 3;
                logoX[8] = centerX - 69;
                logoX[9] = centerX - 44;
                logoX[10] = centerX;
                logoX[11] = centerX + 12;
                logoX[12] = centerX + 32;
                return;
            case 22:
                logoX[0] = (centerX - 9) - 3;
                logoX[1] = centerX - 22;
                logoX[2] = (centerX - 37) + 3;
                logoX[3] = (centerX - 54) + 7;
                logoX[4] = centerX - 28;
                logoX[5] = centerX - 27;
                logoX[6] = centerX - 20;
                logoX[7] = (centerX - 10) - 3;
                logoX[8] = centerX - 67;
                logoX[9] = centerX - 42;
                logoX[10] = centerX + 2;
                logoX[11] = centerX + 14;
                logoX[12] = centerX + 34;
                return;
            default:
                return;
        }
    }

    /**
     * Clears the screen and draws all 13 pieces; pieces not yet placed still sit at (-30, -30).
     */
    public final void paintLogo(Graphics g) {
        // Refreshing startTime on every logo frame makes advanceIntro's 13-second timeout count
        // from the last logo frame drawn, not from start-up.
        if (animating) {
            startTime = System.currentTimeMillis();
        }
        renderer.fillScreen(g, 16777215);
        for (index = 0; index < 13; index++) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so logoX and logoY are the pieces'
            // top-left corners.
            g.drawImage(logoImages[index], logoX[index], logoY[index], 20);
        }
    }

    /**
     * Loads a packed image set from the ImgQVGA folder. The return value is the renderer's entry
     * count or status, passed through unchanged.
     */
    public final int loadImage(String filename) {
        return renderer.loadEntries("ImgQVGA/" + filename + ".mgd");
    }

    /**
     * Intro setup runs in two steps, one per call. State 0 loads intro resources, the HUD regions
     * and the intro rectangles, and state 1 loads the title prompt text and unlocks input. The
     * timeout check after them runs on every call, whatever the state.
     */
    public final void advanceIntro(int state) {
        if (state == 0) {
            // loadMenuPosition and loadCellLayouts fill game.hudRegions, game.introBandRects and
            // game.introPartRects, which paintStageBanner reads from stage 1 on.
            rally.loadResources(2);
            loadMenuPosition(0);
            loadCellLayouts(0);
            setState(1, 0, 0);
        } else if (state == 1) {
            subSelected = 0;
            savedSelected = 0;
            // screenText[0] from this text is the prompt paintStageBanner draws from stage 20 on.
            screenText = renderer.readLines(31, 1);
            setState(2, 0, 0);
            game.inputLocked = false;
        }
        // leave the intro on its own after 13 seconds
        long elapsed = System.currentTimeMillis() - startTime - pausedMillis;
        if (elapsed >= 13000L) {
            // Simulates the fire key. handleIntroKey then acts only when the state is 2.
            handleIntroKey(game.keyFire, state);
        }
    }

    /**
     * Only phase 2 draws; it covers the whole intro and title sequence.
     */
    public final void paintIntro(Graphics g, int phase) {
        if (phase == 2) {
            paintStageBanner(g);
        }
    }

    /**
     * Each banner stage lasts three frames, because stage is timer / 3. Stage 0 is a white
     * screen. Stages 1-13 run the sliding intro. Stages 14-15 show the closing frames. Stage 16
     * and later show the title screen with a blinking prompt.
     */
    public final void paintStageBanner(Graphics g) {
        int stage = game.timer / 3;
        if (stage < 1) {
            renderer.fillArea(g, -offsetX, -offsetY, gameWidth, gameHeight, 16777215);
        } else if (stage < 14) {
            // Source rectangles for the seven character frames. The loops below copy largeRegions
            // into this array cell by cell, so both tables must keep the same 7 by 4 shape.
            int[][] regions = {{0, 2, 41, 103}, {42, 2, 40, 103}, {83, 1, 42, 104}, {126, 0, 49, 105},
                {0, 0, 55, 106}, {56, 0, 54, 106}, {111, 18, 35, 88}};
            // Downward shift for stages 10 onward, read as stageDrop[stage - 10]. Stage 10 moves
            // everything 10 pixels and stage 13 moves it 119.
            int[] stageDrop = {10, 31, 60, 119, 182};
            // Row r is the horizontal shift for band r at stage s, read as bandShift[r][s - 1].
            // Each row needs 13 entries, one for each of stages 1-13.
            int[][] bandShift = {
                {5, 5, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0},
                {3, 3, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0},
                {2, 2, 2, 2, 2, 1, 0, 0, 0, 0, 0, 0, 0},
                {1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 1, 2, 3, 4, 5, 5, 5, 5, 5, 5},
                {0, 0, 0, 1, 2, 3, 4, 5, 5, 5, 5, 5, 5},
                {0, 0, 0, 1, 2, 3, 4, 5, 5, 5, 5, 5, 5}
            };

            int[][] largeRegions = {{0, 3, 60, 151}, {61, 3, 59, 150}, {121, 1, 62, 152}, {184, 0, 72, 153},
                {0, 0, 80, 154}, {81, 3, 79, 151}, {161, 26, 51, 128}};
            int regionCount = largeRegions.length;
            int regionSize = largeRegions[0].length;
            for (int i = 0; i < regionCount; i++) {
                for (int j = 0; j < regionSize; j++) {
                    regions[i][j] = largeRegions[i][j];
                }
            }

            int rowY = 0;
            int dropY = 0;
            // From stage 10 on, everything moves down by stageDrop. For example, stage 11 shifts
            // by 31 pixels.
            if (stage >= 10) {
                dropY = stageDrop[stage - 10];
            }
            // The top band comes from introImages[1], with its source x shifted by row 0 of
            // bandShift: 5 pixels at stage 1 and 0 from stage 8 on.
            int topShift = bandShift[0][stage - 1];
            renderer.drawImageClipped(g, game.introImages[1], 0, dropY, game.introBandRects[0][0] + topShift, game.introBandRects[0][1], width, game.introBandRects[0][3]);

            // Stages 1-11 draw bands 1-4, stage 12 draws bands 1-3 and stage 13 draws only band 1.
            // rowY adds the previous band's height each time, so every band lands directly under
            // the one before it.
            for (index = 1; index < (stage == 12 ? 4 : stage == 13 ? 2 : 5); index++) {
                rowY += game.introBandRects[index - 1][3];
                int rowShift = bandShift[index][stage - 1];
                renderer.drawImageClipped(g, game.introImages[2], 0, rowY + dropY, game.introBandRects[index][0] + rowShift, game.introBandRects[index][1], width, game.introBandRects[index][3]);
            }

            int partX = centerX + 40;
            int partY = game.introBandRects[0][3] - game.introBandRects[2][3];
            // bandShift[5][2] is 0, so this piece always sits at centerX + 40 and moves only with
            // dropY.
            int fixedShift = bandShift[5][2];
            renderer.drawImageClipped(g, game.introImages[0], partX + fixedShift, partY + dropY, game.introPartRects[4][0], game.introPartRects[4][1], game.introPartRects[4][2], game.introPartRects[4][3]);

            // Band 5 is placed 10 pixels above the bottom of that piece. It is shifted by row 5 of
            // bandShift: 0 until stage 4 and 5 from stage 8 on.
            int yPos = game.introBandRects[0][3] - game.introBandRects[2][3] + game.introPartRects[4][3] - 10;
            int lineShift = bandShift[5][stage - 1];
            renderer.drawImageClipped(g, game.introImages[2], 0, yPos + dropY, game.introBandRects[5][0] + lineShift, game.introBandRects[5][1], width, game.introBandRects[5][3]);

            // The character is bottom-aligned to game.height using the first frame's height. It
            // slides left with row 6 of bandShift, so its x runs from 45 down to 40.
            int playerY = game.height - regions[0][3];
            int playerShift = bandShift[6][stage - 1];
            // Stages 1-6 show frame 0, stages 7-12 show frames 1-6 (stage - 6), and stage 13 stays
            // on frame 6. Frames come from introCharImages[0] up to stage 9 and from
            // introCharImages[1] after that.
            if (stage <= 6) {
                renderer.drawImageClipped(g, game.introCharImages[0], 45 - playerShift, playerY + dropY, regions[0][0], regions[0][1], regions[0][2], regions[0][3]);
            } else if (stage >= 7) {
                int frame;
                if ((frame = stage - 6) > 6) {
                    frame = 6;
                }
                // At stage 13 the character is drawn 10 pixels higher. The lower-band code below
                // then uses the reduced dropY as well.
                if (stage == 13) {
                    dropY -= 10;
                }
                renderer.drawImageClipped(g, game.introCharImages[stage <= 9 ? 0 : 1], 45 - playerShift, playerY + dropY, regions[frame][0], regions[frame][1], regions[frame][2], regions[frame][3]);
            }

            // Stages 1 and 2 overlay a full tiled cover (parts 34 and 35), and stage 1 also starts
            // sound 1. Stages 3-9 draw no cover.
            if (stage == 1) {
                paintBackground(g, 34);
                game.playSound(1, false, stage, false);
            } else if (stage == 2) {
                paintBackground(g, 35);
            } else if (stage >= 10) {
                int lowerH = 0;
                // At stages 12-13 the lower band is drawn from a height of dropY minus the top
                // band height, so it appears from under the top band.
                if (stage == 12 || stage == 13) {
                    lowerH = dropY - game.introPartRects[0][3];
                    renderer.drawImageRepeated(g, game.introImages[0], 0, 0, game.introPartRects[1][0], game.introPartRects[1][1] + game.introPartRects[1][3] - lowerH, game.introPartRects[1][2], lowerH);
                }
                // Keeps the strip no taller than the top part, so its source rectangle stays
                // inside that part.
                if (dropY > game.introPartRects[0][3]) {
                    dropY = game.introPartRects[0][3];
                }
                renderer.drawImageRepeated(g, game.introImages[0], 0, lowerH, game.introPartRects[0][0], game.introPartRects[0][1] + game.introPartRects[0][3] - dropY, game.introPartRects[0][2], dropY);
                if (stage == 11 || stage == 12 || stage == 13) {
                    // Stages 11 and 12 draw the logo part at (centerX - 15, centerY - 20); stage
                    // 13 draws it 30 pixels lower.
                    int logoLeft = centerX - 15;
                    int logoTop = centerY - 20;
                    if (stage == 13) {
                        logoLeft = centerX - 15;
                        logoTop = centerY + 10;
                    }
                    renderer.drawImageClipped(g, game.introImages[0], logoLeft, logoTop, game.introPartRects[3][0], game.introPartRects[3][1], game.introPartRects[3][2], game.introPartRects[3][3]);
                }
                // Fills the strip below the container height, so nothing drawn past height shows
                // in a taller game area.
                renderer.fillArea(g, -offsetX, height, gameWidth, gameHeight - height, 16777215);
            }
        } else if (stage == 14 || stage == 15) {
            // Both closing stages clear the screen. Stage 14 stacks the two lower strips at the
            // bottom with the logo part at centerY + 55, and stage 15 draws only the second strip.
            int logoLeft = centerX - 15;
            int logoTop = centerY + 55;
            renderer.fillArea(g, -offsetX, -offsetY, gameWidth, gameHeight, 16777215);
            if (stage == 14) {
                renderer.drawImageRepeated(g, game.introImages[0], 0, height - game.introPartRects[0][3], game.introPartRects[0][0], game.introPartRects[0][1], game.introPartRects[0][2], game.introPartRects[0][3]);
                renderer.drawImageRepeated(g, game.introImages[0], 0, (height - game.introPartRects[0][3]) - game.introPartRects[1][3], game.introPartRects[1][0], game.introPartRects[1][1], game.introPartRects[1][2], game.introPartRects[1][3]);
                renderer.drawImageClipped(g, game.introImages[0], logoLeft, logoTop, game.introPartRects[3][0], game.introPartRects[3][1], game.introPartRects[3][2], game.introPartRects[3][3]);
            } else if (stage == 15) {
                renderer.drawImageRepeated(g, game.introImages[0], 0, height - game.introPartRects[1][3], game.introPartRects[1][0], game.introPartRects[1][1], game.introPartRects[1][2], game.introPartRects[1][3]);
            }
        } else if (stage >= 16) {
            // The title image is painted into game.backGraphics only once, at stage 16; later
            // stages just copy game.buffer.
            if (stage == 16) {
                paintBackground(game.backGraphics, 0);
            }
            renderer.drawImageClipped(g, game.buffer, 0, 0, 0, 0, width, height);
            // Stages 16 and 17 overlay the tiled covers again, as stages 1 and 2 did, before the
            // title shows plainly from stage 18.
            if (stage == 16) {
                renderer.fillArea(g, -offsetX, -offsetY, gameWidth, gameHeight, 16777215);
                paintBackground(g, 34);
            } else if (stage == 17) {
                paintBackground(g, 35);
            }
            // The prompt appears from stage 20 and shows for 3 of every 5 stages, which is 9
            // frames on and 6 off: stages 20-22 show it and 23-24 hide it.
            if (stage > 19) {
                if ((stage % 5) < 3) {
                    renderer.drawBytes(g, screenText[0], centerX, height - 20, 32 | 1, 0);
                }
            }
        }
        // timer advances only while the game is not paused, so pausing freezes the intro on its
        // current stage.
        if (!game.paused) {
            game.timer++;
        }
    }

    /**
     * Only the intro (state 2) reacts to the fire or select key. If no language has been chosen yet it goes to
     * the language picker (substate 19). Otherwise it goes to the main menu (substate 2).
     */
    public final void handleIntroKey(int keyCode, int state) {
        if (state == 2) {
            if (keyCode == game.keySelect || keyCode == game.keyFire) {
                if (game.languageChosen == 0) {
                    // resetState switches game.screen to 3, clears ready and drops all text
                    // arrays. State 19 or 2 then picks the menu screen that follows.
                    resetState(3, 19, 0, 0);
                } else {
                    resetState(3, 2, 0, 0);
                }
                // Stops the intro sound after the switch, whether it came from a key or from the
                // timeout.
                game.stopSound();
            }
        }
    }

    /**
     * enterScreen runs first so the per-screen setup is ready before paintScreen reads screenText,
     * labels or textLines. Screen 4 and unknown screens draw nothing.
     */
    public final void paintState(Graphics g, int screen) {
        enterScreen(screen);
        switch (screen) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                paintScreen(g, screen);
                return;
            case 4:
            default:
                return;
        }
    }

    /**
     * Loads one localized text for a page screen and wraps it. The id is 18 + (screen - 22), so
     * screens 22-27 read texts 18-23, while screens 17, 18 and 28 use texts 5, 39 and 69. As side
     * effects, choiceText holds the raw text, and lineCount and maxIndex are set for a box three
     * quarters of the height.
     */
    public final byte[][] loadTextSet(int screen) {
        int textId = 18 + (screen - 22);
        if (screen == 17) {
            textId = 5;
        } else if (screen == 18) {
            textId = 39;
        } else if (screen == 28) {
            textId = 69;
        }
        renderer.setSeparator(';');
        choiceText = renderer.readLines(textId, 1);
        // Rows are wrapped to three quarters of the width using font 0's widths; for width 240
        // that is 180 pixels.
        byte[][] wrapped = renderer.splitRows(choiceText[0], width / 4 * 3, renderer.charWidths[0]);
        // Both calls use three quarters of the height with a line gap of a quarter of the font
        // height. For height 320 and 12-pixel glyphs that is 240 pixels with a 3-pixel gap.
        lineCount = renderer.computeSpan(height / 4 * 3, renderer.charHeights[0], renderer.charHeights[0] >> 2);
        maxIndex = renderer.getPageCount(height / 4 * 3, renderer.charHeights[0], renderer.charHeights[0] >> 2);
        return wrapped;
    }

    /**
     * One-time setup for the screen about to be painted, guarded by ready. It resets the ticker
     * slots, loads that screen's text and resources, resets the cursor and paints static chrome
     * into game.backGraphics. Input is locked during setup. At the end ready is set and input
     * unlocked, even for screens with no branch here.
     */
    public final void enterScreen(int screen) {
        if (!ready) {
            game.inputLocked = true;
            if (screen == 2) {
                resetScroll(1);
                // Without the link row the list has 6 rows. paintScreen then shows the exit text
                // on row 5, and handleKey skips cursor value 5.
                if (!game.linkEnabled) {
                    slotCount = 6;
                } else {
                    slotCount = 7;
                }
                rally.loadResources(3);
                loadCellLayouts(0);
                screenText = renderer.readLines(8, 1);
                // Chrome is painted into game.backGraphics only on entry; paintScreen's per-frame
                // work starts by copying game.buffer.
                paintBackground(game.backGraphics, 2);
                drawLabel(game.backGraphics, 4, game.keySelect, 0);
                animTick = 0;
                subSelected = 0;
                page = 0;
                lastSelected = 0;
                // Zeroing and then loading savedSelected returns the cursor to the row last chosen
                // here.
                selected = 0;
                selected = savedSelected;
                game.handleProgress(0);
            } else if (screen == 13) {
                resetScroll(1);
                screenText = renderer.readLines(8, 1);
                // The title is taken from the main-menu text before screenText is replaced by this
                // screen's own text. Reversing these reads would pick the wrong title.
                currentText = screenText[2];

                screenText = renderer.readLines(15, 1);
                textLines = renderer.readLines(35, 1);
                labels = renderer.readLines(10, 1);
                // itemCount is the renderer's first value after text 10 is read, and it bounds the
                // rows paintScreen draws.
                itemCount = (byte) renderer.getFirstValue(1);
                paintBackground(game.backGraphics, 13);
                page = 0;
                lastSelected = 0;
                selected = subSelected;
            } else if (screen == 14) {
                resetScroll(1);
                screenText = renderer.readLines(8, 1);
                currentText = screenText[3];

                // screenText and labels both hold text 11; screenText supplies the rows
                // paintScreen draws.
                screenText = renderer.readLines(11, 1);
                labels = renderer.readLines(11, 1);
                itemCount = (byte) renderer.getFirstValue(1);
                paintBackground(game.backGraphics, 13);
                page = 0;
                lastSelected = 0;
                selected = subSelected;
            } else if (screen == 22 || screen == 23 || screen == 24 || screen == 25 || screen == 26 || screen == 27 || screen == 17 || screen == 18) {
                resetScroll(1);
                // setState keeps the text arrays, so screenText still holds the list the page was
                // opened from, and selected is still that list's row. That list is text 11 for
                // screens 22-27, the main menu for 17 and text 9 for 18.
                currentText = screenText[selected];
                textLines = loadTextSet(screen);
                paintBackground(game.backGraphics, 14);
                this.stage = 0;
                page = 0;
                lastSelected = 0;
                selected = 0;
            } else if (screen == 15) {
                resetScroll(1);
                // The info page is built from four fixed fields followed by localized text 12.
                byte[] titleInfo = "Wimbledon 2006".getBytes();
                byte[] blankInfo = "".getBytes();
                byte[] versionInfo = "1.0.0".getBytes();
                byte[] companyInfo = "Example Studio".getBytes();
                currentText = screenText[selected];
                renderer.setSeparator(';');
                choiceText = renderer.readLines(12, 1);
                // title;blank;version;company;credits joined with ';'
                byte[] aboutText = new byte[titleInfo.length + blankInfo.length + versionInfo.length + companyInfo.length + choiceText[0].length + 4];
                System.arraycopy(titleInfo, 0, aboutText, 0, titleInfo.length);
                int pos = titleInfo.length;
                aboutText[pos] = 0x3b;
                // ++pos skips past the separator just written. The compound assignment in the next
                // index then puts the following separator right after the copied field.
                System.arraycopy(blankInfo, 0, aboutText, ++pos, blankInfo.length);
                aboutText[pos += blankInfo.length] = 0x3b;
                System.arraycopy(versionInfo, 0, aboutText, ++pos, versionInfo.length);
                aboutText[pos += versionInfo.length] = 0x3b;
                System.arraycopy(companyInfo, 0, aboutText, ++pos, companyInfo.length);
                aboutText[pos += companyInfo.length] = 0x3b;
                // With fields of 14, 0, 5 and 14 bytes, the separators land at 14, 15, 21 and 36.
                // Text 12 then starts at byte 37, which fills the array exactly.
                System.arraycopy(choiceText[0], 0, aboutText, ++pos, choiceText[0].length);
                // (width >> 2) * 3 equals width / 4 * 3 for non-negative widths, the same wrap
                // width loadTextSet uses.
                textLines = renderer.splitRows(aboutText, (width >> 2) * 3, renderer.charWidths[0]);
                lineCount = renderer.computeSpan(height / 4 * 3, renderer.charHeights[0], renderer.charHeights[0] >> 2);
                maxIndex = renderer.getPageCount(height / 4 * 3, renderer.charHeights[0], renderer.charHeights[0] >> 2);
                paintBackground(game.backGraphics, 14);
                this.stage = 0;
                page = 0;
                lastSelected = 0;
                selected = 0;
            } else if (screen == 20) {
                resetScroll(1);
                // loadIconLayout fills game.keypadRegions, which paintScreen uses to draw the
                // keypad picture.
                rally.loadResources(20);
                loadIconLayout(0);
                // The cursor starts on the current layout. The title is the options row's label,
                // so it is read before selected and labels are reloaded.
                currentText = labels[selected];
                selected = (byte) game.controlMode;
                screenText = renderer.readLines(16, 1);
                labels = renderer.readLines(17, 1);
                paintBackground(game.backGraphics, 20);
            } else if (screen == 21 || screen == 19) {
                // Screen 19 is reached from the intro after resetState has dropped all text. It
                // therefore first loads the main-menu resources, the chrome and the options row
                // texts (text 10), and selected 3 makes the title that list's row 3.
                if (screen == 19) {
                    rally.loadResources(3);
                    loadCellLayouts(0);
                    screenText = renderer.readLines(8, 1);
                    paintBackground(game.backGraphics, 2);
                    labels = renderer.readLines(10, 1);
                    selected = 3;
                    animTick = 0;
                    subSelected = 0;
                    page = 0;
                    lastSelected = 0;
                }
                resetScroll(1);
                // Screen 21 comes from options row 3 while labels still holds text 10, so both
                // paths take the title from the same row.
                currentText = labels[selected];
                // The cursor starts on the current language; labels is then replaced by the
                // language names (text 7).
                selected = (byte) game.languageId;
                labels = renderer.readLines(7, 1);
                paintBackground(game.backGraphics, 21);
            } else if (screen == 5) {
                // Two ticker slots: slot 0 for the header and slot 1 for the opponent label.
                // setCount starts at 3, opponentLevel at 0 and courtType at a random value.
                resetScroll(2);
                game.setCount = 3;
                rally.loadMiniCourtImages();
                screenText = renderer.readLines(32, 1);
                optionCount = (byte) renderer.getFirstValue(1);
                labels = renderer.readLines(33, 1);
                textLines = renderer.readLines(14, 1);
                paintBackground(game.backGraphics, 5);
                page = 0;
                lastSelected = 0;
                selected = 0;
                game.opponentLevel = 0;
                game.courtType = (byte) renderer.random(0, 3);
            } else if (screen == 6 || screen == 28) {
                screenText = renderer.readLines(36, 1);
                labels = renderer.readLines(38, 1);
                textLines = renderer.readLines(34, 1);
                // Screen 28 overlays a confirmation on player select. It skips loadPlayerData and
                // resetPositions, wraps text 69 into choiceText and forces stage 2.
                if (screen == 28) {
                    choiceText = null;
                    choiceText = loadTextSet(screen);
                    this.stage = 2;
                } else {
                    // Screen 6 proper loads the profiles, three ticker slots (the header and two
                    // name tickers), court data and fresh player objects. Browsing then starts at
                    // profile 0 with stage 0.
                    loadPlayerData();
                    resetScroll(3);
                    rally.loadCourtData();
                    resetPositions();
                    this.stage = 0;
                    page = 0;
                    lastSelected = 0;
                    selected = 0;
                }
                paintBackground(game.backGraphics, 6);
            } else if (screen == 8) {
                resetScroll(1);
                game.handleProgress(2);
                screenText = renderer.readLines(9, 1);
                paintBackground(game.backGraphics, 8);
                // The cursor starts on row 1 when a career exists (careerStarted 1) and on row 0
                // otherwise.
                selected = (byte) game.careerStarted;
            } else if (screen == 7) {
                resetScroll(3);
                // clearText frees the previous screen's text before the career table and sprites
                // are loaded.
                clearText();
                loadCareerData(0);
                rally.loadResources(7);
                rally.loadResources(11);
                loadLayouts(0);
                resetPositions();
                loadPlayerData();
                rally.prepareMatch();
                byte spriteId = game.selectedProfiles[0].spriteId, paletteId = game.selectedProfiles[0].paletteId, topId = game.selectedProfiles[0].topId, bottomId = game.selectedProfiles[0].bottomId;
                rally.loadPlayerSprite(0, spriteId, paletteId, topId, bottomId, true, true);
                game.playerOne.sprite = game.selectedProfiles[0].spriteId;
                rally.loadCourtData();
                screenText = renderer.readLines(37, 1);
                textLines = renderer.readLines(86, 1);
                choiceText = renderer.readLines(87, 1);
                extraText = renderer.readLines(88, 1);
                // Slots 0-9 unlock when game.rating is at or below column 5 of the row for the
                // slot's current round. Slot 9 always reads row 0 and stays locked when
                // game.ranking equals game.rating. For example a rating of 40 against a column
                // value of 50 unlocks the slot, and a rating of 60 does not.
                for (index = 0; index <= 9; index++) {
                    byte level = game.tournamentRounds[index];
                    if (index == 9) {
                        level = 0;
                    }
                    if (game.rating <= careerTable[index][level][5]) {
                        unlocked[index] = true;
                        if (game.ranking == game.rating && index == 9) {
                            unlocked[index] = false;
                        }
                    } else {
                        unlocked[index] = false;
                    }
                }
                // Slots 8 and 10 are always open, and slot 9 also opens whenever rating is 1 or
                // less, whatever the loop decided.
                unlocked[8] = true;
                unlocked[10] = true;
                if (game.rating <= 1) {
                    unlocked[9] = true;
                }
                paintBackground(game.backGraphics, 7);
                this.stage = 0;
                page = 0;
                lastSelected = 0;
                selected = 10;
                if (unlocked[selected]) {
                    drawLabel(game.backGraphics, 4, game.keySelect, 0);
                }
                game.inputLocked = false;
            } else if (screen == 9) {
                resetScroll(1);
                clearText();
                loadCareerData(0);
                loadPlayerData();
                // Resets the transition fields before the match; handleKey sets wipeState later,
                // when fire is pressed.
                game.wipeStep = 0;
                // wipeSide is a random value from 0 to 2 for this match. Slot 9 instead forces
                // the value 2, in handleKey.
                game.wipeSide = (byte) renderer.random(0, 2);
                resetPositions();
                screenText = renderer.readLines(8, 1);
                labels = renderer.readLines(38, 1);
                // Must come after loadCareerData and loadPlayerData, because it reads careerTable,
                // the profiles and screenText.
                setupCareerMatch();
                // Player 0's sprite comes from selectedProfiles[0] and player 1's from
                // selectedProfiles[1]. Each sprite id is also copied to the matching PlayerState.
                rally.prepareMatch();
                byte spriteId = game.selectedProfiles[0].spriteId, paletteId = game.selectedProfiles[0].paletteId, topId = game.selectedProfiles[0].topId, bottomId = game.selectedProfiles[0].bottomId;
                rally.loadPlayerSprite(0, spriteId, paletteId, topId, bottomId, true, true);
                game.playerOne.sprite = game.selectedProfiles[0].spriteId;
                spriteId = game.selectedProfiles[1].spriteId;
                paletteId = game.selectedProfiles[1].paletteId;
                topId = game.selectedProfiles[1].topId;
                bottomId = game.selectedProfiles[1].bottomId;
                rally.loadPlayerSprite(1, spriteId, paletteId, topId, bottomId, false, true);
                game.playerTwo.sprite = game.selectedProfiles[1].spriteId;
                paintBackground(game.backGraphics, 9);
                this.stage = 0;
                page = 0;
                lastSelected = 0;
                selected = 0;
                game.practiceMode = false;
                game.inputLocked = false;
            } else if (screen == 10) {
                resetScroll(2);
                screenText = renderer.readLines(40, 1);
                labels = renderer.readLines(110, 1);
                paintBackground(game.backGraphics, 10);
                this.stage = 0;
                page = 0;
                lastSelected = 0;
                selected = 0;
                // The flag sheet is loaded once and kept across visits.
                if (game.flagImage == null) {
                    game.flagImage = renderer.loadImage("flag");
                }
            } else if (screen == 11) {
                // No resetScroll here. handleKey opens screen 11 only from screen 10, and screen
                // 11 keeps using that screen's two ticker slots.
                labels = renderer.readLines(43, 1);
                choiceText = renderer.readLines(48, 1);
                this.stage = 0;
                page = 0;
                lastSelected = 0;
                selected = 0;
            } else if (screen == 12) {
                resetScroll(1);
                screenText = renderer.readLines(42, 1);
                labels = renderer.readLines(41, 1);
                renderer.setSeparator(';');
                extraText = renderer.readLines(44, 1);
                // The shop's description box starts with text 44 wrapped to 112 pixels.
                // loadSelectedText and purchaseItem later rewrap other texts into textLines at the
                // same width.
                textLines = renderer.splitRows(extraText[0], 112, renderer.charWidths[0]);
                choiceText = renderer.readLines(48, 1);
                // backupText holds one description per item, indexed by the shop cursor in
                // loadSelectedText.
                backupText = renderer.readLines(50, 1);
                // The return value is discarded. Only the renderer's internal state changes.
                renderer.readLines(43, 1);
                paintBackground(game.backGraphics, 12);
                this.stage = 0;
                page = 0;
                lastSelected = 0;
                selected = 0;
                confirming = false;
            }
            // Setting ready here makes the whole setup run once per state entry.
            ready = true;
            game.inputLocked = false;
        }
    }

    /**
     * Paints static chrome for one screen part into the given Graphics, usually game.backGraphics.
     * Parts build on each other. Part 2 tiles the menu background and then paints part 4, the
     * header and footer bars, and part 6 is part 2 alone. Parts 8-12 combine 2, 4 and the key
     * labels, and parts 13, 14, 20 and 21 are part 4 with labels. Parts 34-36 are full-height
     * tiled covers used by the intro.
     */
    public final void paintBackground(Graphics g, int part) {
        switch (part) {
            case 0:
                renderer.drawImageFile(g, "titleimage", centerX, centerY, 3);
                return;
            case 2: {
                // Tiles the area below y 22 in height / 16 rows: two columns of region 27, two of
                // region 28, then (width - 64) / 16 columns of region 29. The counts use a
                // 16-pixel step, so with 16-pixel tiles a 240-pixel width gives 2 + 2 + 11 = 15
                // columns, exactly the width.
                int rows = height / 16;
                int sx = game.hudRegions[27][0];
                int sy = game.hudRegions[27][1];
                int tileW = game.hudRegions[27][2];
                int tileH = game.hudRegions[27][3];
                for (int col = 0; col < 2; col++) {
                    for (int r = 0; r < rows; r++) {
                        renderer.drawImageClipped(g, game.hudImage, col * tileW, r * tileH + 22, sx, sy, tileW, tileH);
                    }
                }
                sx = game.hudRegions[28][0];
                sy = game.hudRegions[28][1];
                tileW = game.hudRegions[28][2];
                tileH = game.hudRegions[28][3];
                for (int col = 0; col < 2; col++) {
                    for (int r = 0; r < rows; r++) {
                        renderer.drawImageClipped(g, game.hudImage, col * tileW + tileW * 2, r * tileH + 22, sx, sy, tileW, tileH);
                    }
                }
                sx = game.hudRegions[29][0];
                sy = game.hudRegions[29][1];
                tileW = game.hudRegions[29][2];
                tileH = game.hudRegions[29][3];
                int cols = (width - 64) / 16;
                for (int col = 0; col < cols; col++) {
                    for (int r = 0; r < rows; r++) {
                        renderer.drawImageClipped(g, game.hudImage, col * tileW + tileW * 4, r * tileH + 22, sx, sy, tileW, tileH);
                    }
                }
                // The rounded rectangle starts at centerX and is width wide, so the clip set just
                // above limits it to the right half of the screen.
                g.setColor(3492418);
                g.setClip(0, 0, width, height);
                g.fillRoundRect(centerX, game.height / 6 - 10, width, game.height - game.height / 6 - 20, 180, 180);
                // menuback is loaded from the renderer on every call, then placed 10 pixels from
                // the right edge and centred on centerY + 10.
                Image menuBack = renderer.loadImage("menuback");
                int backW = menuBack.getWidth();
                int backH = menuBack.getHeight();
                renderer.drawImageClipped(g, menuBack, game.width - backW - 10, centerY + 10 - (backH >> 1), 0, 0, backW, backH);
                paintBackground(g, 4);
                return;
            }
            // The header is region 0 repeated across the top plus region 9 repeated at y 7 with
            // end caps 8 and 7. The footer is region 1 repeated along the bottom, region 17 at
            // centerX, and two 2-pixel dividers set half of region 1's width in from each edge.
            case 4:
                renderer.drawImageRepeated(g, game.hudImage, 0, 0, game.hudRegions[0][0], game.hudRegions[0][1], game.hudRegions[0][2], game.hudRegions[0][3]);
                renderer.drawImageRepeated(g, game.hudImage, 0, 7, game.hudRegions[9][0], game.hudRegions[9][1], game.hudRegions[9][2], game.hudRegions[9][3]);
                renderer.drawImageClipped(g, game.hudImage, 0, 7, game.hudRegions[8][0], game.hudRegions[8][1], game.hudRegions[8][2], game.hudRegions[8][3]);
                renderer.drawImageClipped(g, game.hudImage, game.width - game.hudRegions[7][2], 7, game.hudRegions[7][0], game.hudRegions[7][1], game.hudRegions[7][2], game.hudRegions[7][3]);
                renderer.drawImageRepeated(g, game.hudImage, 0, height - game.hudRegions[1][3], game.hudRegions[1][0], game.hudRegions[1][1], game.hudRegions[1][2], game.hudRegions[1][3]);
                renderer.drawImageClipped(g, game.hudImage, centerX, (height - game.hudRegions[1][3]) + (game.hudRegions[17][3] >> 1), game.hudRegions[17][0], game.hudRegions[17][1], game.hudRegions[17][2], game.hudRegions[17][3]);
                renderer.fillArea(g, (game.hudRegions[1][2] >> 1) - 1, height - game.hudRegions[1][3], 2, game.hudRegions[1][3] - 2, 2040610);
                renderer.fillArea(g, (width - (game.hudRegions[1][2] >> 1)) - 1, height - game.hudRegions[1][3], 2, game.hudRegions[1][3] - 2, 2040610);
                return;
            // Select label bottom-left, back label bottom-right.
            case 5:
                drawLabel(g, 4, game.keySelect, 0);
                drawLabel(g, 1, game.keyBack, 0);
                return;
            case 6:
                paintBackground(g, 2);
                return;
            case 7: {
                // Stripes alternate 3 and 2 pixels from y 10, height / 4 of them. For height 320
                // that is 80 stripes covering 200 pixels, ending at y 210.
                int stripeY = 10;
                for (index = 0; index < (height / 4); index++) {
                    int stripeH = index % 2 == 0 ? 3 : 2;
                    int color = index % 2 == 0 ? 2107680 : 3489333;
                    renderer.fillArea(g, 0, stripeY, width, stripeH, color);
                    stripeY += stripeH;
                }
                int tileW = game.hudRegions[20][2];
                int tileH = game.hudRegions[20][3];
                // Side columns of region 20 tiles run down both edges, as many as fit in
                // game.height less five tile heights.
                int tiles = (game.height - tileH * 5) / tileH;
                for (int t = 0; t < tiles; t++) {
                    int tileY = 10 + t * tileH;
                    renderer.drawImageClipped(g, game.hudImage, 0, tileY, game.hudRegions[20][0], game.hudRegions[20][1], game.hudRegions[20][2], game.hudRegions[20][3]);
                    renderer.drawImageClipped(g, game.hudImage, game.width - tileW, tileY, game.hudRegions[20][0], game.hudRegions[20][1], game.hudRegions[20][2], game.hudRegions[20][3]);
                }
                paintBackground(g, 4);
                // pendingReset is consumed here, before unlocked is read below, so the cursor
                // jumps to slot 0 on the first repaint after a career is confirmed.
                if (pendingReset) {
                    pendingReset = false;
                    selected = 0;
                }
                // The select label depends on the current slot, so handleKey repaints this part
                // after every cursor move.
                if (unlocked[selected]) {
                    drawLabel(g, 4, game.keySelect, 0);
                }
                drawLabel(g, 1, game.keyBack, 0);
                int titleY = game.hudRegions[0][3];
                renderer.drawImageClipped(g, game.careerImage, centerX - (game.careerIconRegions[0][2] >> 1), titleY, game.careerIconRegions[0][0], game.careerIconRegions[0][1], game.careerIconRegions[0][2], game.careerIconRegions[0][3]);
                int barY = height - game.hudRegions[2][3] - game.hudRegions[5][3] - game.hudRegions[1][3] + 1;
                renderer.drawImageRepeated(g, game.hudImage, 0, barY + game.hudRegions[2][3], game.hudRegions[5][0], game.hudRegions[5][1], game.hudRegions[5][2], game.hudRegions[5][3]);
                renderer.drawImageClipped(g, game.hudImage, 0, barY + game.hudRegions[2][3], game.hudRegions[4][0], game.hudRegions[4][1], game.hudRegions[4][2], game.hudRegions[4][3]);
                renderer.drawImageClipped(g, game.hudImage, width - game.hudRegions[6][2], barY + game.hudRegions[2][3], game.hudRegions[6][0], game.hudRegions[6][1], game.hudRegions[6][2], game.hudRegions[6][3]);
                // All 11 slots get their base icon. Unlocked slots 0-7 then get the next region
                // (icon + 1) drawn on top.
                for (index = 0; index < 11; index++) {
                    int icon = game.careerIconSlots[index][2];
                    renderer.drawImageClipped(g, game.careerImage, game.careerIconSlots[index][0], game.careerIconSlots[index][1], game.careerIconRegions[icon][0], game.careerIconRegions[icon][1], game.careerIconRegions[icon][2], game.careerIconRegions[icon][3]);
                }
                for (index = 0; index < 8; index++) {
                    if (unlocked[index]) {
                        int icon = game.careerIconSlots[index][2] + 1;
                        renderer.drawImageClipped(g, game.careerImage, game.careerIconSlots[index][0], game.careerIconSlots[index][1], game.careerIconRegions[icon][0], game.careerIconRegions[icon][1], game.careerIconRegions[icon][2], game.careerIconRegions[icon][3]);
                    }
                }
                return;
            }
            case 8:
                paintBackground(g, 2);
                // The select label is drawn into game.backGraphics as well as into g.
                drawLabel(game.backGraphics, 4, game.keySelect, 0);
                paintBackground(g, 4);
                drawLabel(g, 4, game.keySelect, 0);
                drawLabel(g, 1, game.keyBack, 0);
                return;
            case 9:
                paintBackground(g, 2);
                paintBackground(g, 4);
                drawLabel(g, 4, game.keySelect, 0);
                drawLabel(g, 1, game.keyBack, 0);
                return;
            // Parts 10 and 11 also place playerOne for animateMenuPlayers, so playerOne must exist
            // before they are painted; screen 7's setup creates it through resetPositions.
            case 10:
            case 11:
                paintBackground(g, 2);
                paintBackground(g, 4);
                drawLabel(g, 1, game.keyBack, 0);
                // y is set twice and only the second value, 129, stays.
                game.playerOne.x = 29;
                game.playerOne.y = 102;
                game.playerOne.y = 129;
                game.playerOne.action = 7;
                return;
            case 12: {
                int stripeY = 18;
                // Stripes start at y 18, up to game.height / 3 + 3 of them, and stop as soon as
                // one ends past height.
                int stripes = game.height / 3 + 3;
                for (index = 0; index < stripes; index++) {
                    int stripeH = index % 2 == 0 ? 3 : 2;
                    int color = index % 2 == 0 ? 2107680 : 3489333;
                    renderer.fillArea(g, 0, stripeY, width, stripeH, color);
                    if ((stripeY += stripeH) > height) {
                        break;
                    }
                }
                int barY = centerY - 20;
                renderer.drawImageRepeated(g, game.hudImage, 0, barY, game.hudRegions[2][0], game.hudRegions[2][1], game.hudRegions[2][2], game.hudRegions[2][3]);
                paintBackground(g, 31);
                paintBackground(g, 4);
                paintBackground(g, 2);
                drawLabel(g, 1, game.keyBack, 0);
                drawLabel(g, 4, game.keySelect, 0);
                return;
            }
            case 13:
            case 14:
            case 20:
            case 21:
                paintBackground(g, 4);
                // Part 14, the text pages, shows no select label.
                if (part != 14) {
                    drawLabel(g, 4, game.keySelect, 0);
                }
                // States 19 and 17 get no back label: the first-run language choice is left with
                // fire, and the exit prompt with keys 1 and 2.
                if (game.state != 19 && game.state != 17) {
                    drawLabel(g, 1, game.keyBack, 0);
                    return;
                }
                return;
            // Header decoration: region 10 repeated, with regions 8 and 9 as caps, all
            // bottom-aligned a few pixels above the bottom of region 0.
            case 31:
                renderer.drawImageRepeated(g, game.hudImage, 0, (game.hudRegions[0][3] - game.hudRegions[10][3]) - 3, game.hudRegions[10][0], game.hudRegions[10][1], game.hudRegions[10][2], game.hudRegions[10][3]);
                renderer.drawImageClipped(g, game.hudImage, 0, (game.hudRegions[0][3] - game.hudRegions[8][3]) - 2, game.hudRegions[8][0], game.hudRegions[8][1], game.hudRegions[8][2], game.hudRegions[8][3]);
                renderer.drawImageClipped(g, game.hudImage, width - game.hudRegions[9][2], (game.hudRegions[0][3] - game.hudRegions[9][3]) - 2, game.hudRegions[9][0], game.hudRegions[9][1], game.hudRegions[9][2], game.hudRegions[9][3]);
                return;
            // Bar above the footer with labels[0] centred on it. textLeft estimates where the text
            // begins from its length, and the arrows are placed from there. For 10 bytes and
            // 8-pixel glyphs textLeft is centerX - 32.
            case 32: {
                int barY = (height - game.hudRegions[6][3] - game.hudRegions[1][3]) - game.hudRegions[2][3] + 2;
                renderer.drawImageRepeated(g, game.hudImage, 0, barY, game.hudRegions[2][0], game.hudRegions[2][1], game.hudRegions[2][2], game.hudRegions[2][3]);
                renderer.drawBytes(g, labels[0], centerX, barY + 2, 16 | 1, 0);
                int textLeft = centerX - (labels[0].length - 2) * renderer.charWidths[0] / 2;
                int arrowY = (height - game.hudRegions[6][3] - game.hudRegions[1][3]) - game.hudRegions[2][3] + 5;
                int arrowX = textLeft + game.hudRegions[16][2];
                renderer.drawImageClipped(g, game.hudImage, arrowX, arrowY, game.hudRegions[16][0], game.hudRegions[16][1], game.hudRegions[16][2], game.hudRegions[16][3]);
                arrowX -= game.hudRegions[15][2];
                renderer.drawImageClipped(g, game.hudImage, arrowX, arrowY, game.hudRegions[15][0], game.hudRegions[15][1], game.hudRegions[15][2], game.hudRegions[15][3]);
                return;
            }
            // Footer band of region 6 repeated, with caps 5 and 7 at the ends.
            case 33: {
                int barY = height - game.hudRegions[6][3] - game.hudRegions[1][3] + 2;
                renderer.drawImageRepeated(g, game.hudImage, 0, barY, game.hudRegions[6][0], game.hudRegions[6][1], game.hudRegions[6][2], game.hudRegions[6][3]);
                renderer.drawImageClipped(g, game.hudImage, 0, barY, game.hudRegions[5][0], game.hudRegions[5][1], game.hudRegions[5][2], game.hudRegions[5][3]);
                renderer.drawImageClipped(g, game.hudImage, width - game.hudRegions[7][2], barY, game.hudRegions[7][0], game.hudRegions[7][1], game.hudRegions[7][2], game.hudRegions[7][3]);
                return;
            }
            case 34:
            case 35:
            case 36: {
                // The row count comes from region 11 for part 34 and region 10 for parts 35 and
                // 36, and part 36 then draws region 20. count rounds up, so a height of 320 over
                // 24-pixel rows gives 14 rows.
                int region = part == 34 ? 11 : 10;
                int count = (height / game.hudRegions[region][3]) + ((height % game.hudRegions[region][3]) == 0 ? 0 : 1);
                if (part == 36) {
                    region = 20;
                }
                for (row = 0; row < count; row++) {
                    renderer.drawImageRepeated(g, game.hudImage, 0, row * game.hudRegions[region][2], game.hudRegions[region][0], game.hudRegions[region][1], game.hudRegions[region][2], game.hudRegions[region][3]);
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Per-frame drawing. The screen is cleared to black, the prebuilt back buffer is copied in,
     * then the moving parts are drawn. game.timer drives the entry animations: the highlight
     * appears at t >= 3 and the highlighted text at t >= 4.
     */
    public final void paintScreen(Graphics g, int screen) {
        // t is read once, so every element drawn this frame uses the same animation step.
        int t = game.timer;
        // The fill at (-offsetX, -offsetY) covers the whole game area, margins included.
        renderer.fillArea(g, -offsetX, -offsetY, gameWidth, gameHeight, 0);
        renderer.drawImageClipped(g, game.buffer, 0, 0, 0, 0, width, height);
        if (screen == 2) {
            // The main-menu header text is screenText[7].
            drawScrollText(g, screenText[7], 16, 5, width - 32, 0, 0, 0, false);
            int x = centerX - 90;
            // Rows share three quarters of the height and are centred on centerY. Height 320 with
            // 7 rows gives spacing 34 and top 160 - 102 = 58.
            int spacing = (height - (height / 4)) / slotCount;
            int top = centerY - spacing * (slotCount - 1) / 2;
            for (int i = 0; i < slotCount; i++) {
                // Without the link row, row 5 shows screenText[6], the last item, and only 6 rows
                // are drawn.
                if (!game.linkEnabled && i == 5) {
                    if (selected == 6) {
                        renderer.drawBytes(g, screenText[i + 1], x, top + (i * spacing), 20, 0);
                    } else {
                        renderer.drawBytes(g, screenText[i + 1], x, top + (i * spacing), 20, 0);
                    }
                } else if (i == selected) {
                    renderer.drawBytes(g, screenText[selected], x, top + (i * spacing), 20, 0);
                } else {
                    renderer.drawBytes(g, screenText[i], x, top + (i * spacing), 20, 0);
                }
            }
            int cursorY;
            // Cursor value 6 sits on row 5 when the link row is hidden, matching the list above.
            if (selected == 6 && !game.linkEnabled) {
                cursorY = top + (spacing * (selected - 1)) + 5;
            } else {
                cursorY = top + (spacing * selected) + 5;
            }
            // The highlight waits for t 3. handleKey sets timer to 3 on every move, so after entry
            // it appears at once.
            if (t >= 3) {
                renderer.drawSizedDivider(g, (centerX / 2) + 10, cursorY + 2, 3, t, centerX - 10 + 20);
            }
        } else {
            if (screen == 13) {
                drawScrollText(g, currentText, 16, 5, width - 32, 0, 0, 0, false);
                // Rows are 30 pixels apart, centred and shifted 20 down for the header; 4 rows put
                // the first at centerY - 40.
                int top = centerY - ((itemCount * 30) >> 1) + 20;
                for (index = 0; index < itemCount; index++) {
                    renderer.drawAligned(g, labels[index], centerX - 90, top + (index * 30), 6, 0, 0, t, 0);
                    // Rows 1 and 2 change with left and right, so they get arrow icons, and their
                    // values are drawn at centerX + 65.
                    if (index == 1 || index == 2) {
                        renderer.drawImageClipped(g, game.hudImage, centerX + 42, (top + (index * 30)) - 3, game.hudRegions[14][0], game.hudRegions[14][1], game.hudRegions[14][2], game.hudRegions[14][3]);
                        renderer.drawImageClipped(g, game.hudImage, centerX + 88, (top + (index * 30)) - 3, game.hudRegions[15][0], game.hudRegions[15][1], game.hudRegions[15][2], game.hudRegions[15][3]);
                    }
                }
                // Row 1 shows screenText[0] when soundEnabled is 0 and screenText[1] otherwise.
                // Row 2 shows the difficulty name from textLines.
                renderer.drawBytes(g, screenText[game.soundEnabled == 0 ? 0 : 1], centerX + 65, top + 30, 3, 0);
                renderer.drawBytes(g, textLines[game.difficulty], centerX + 65, top + 60, 3, 0);
                if (t >= 3) {
                    renderer.drawDivider(g, centerX, top + (selected * 30), 3, t);
                    // From t 4 the selected row's label and value are drawn again over the
                    // highlight.
                    if (t >= 4) {
                        renderer.drawBytes(g, labels[selected], centerX - 90, top + (selected * 30), 6, 0);
                        if (selected == 1) {
                            renderer.drawBytes(g, screenText[game.soundEnabled == 0 ? 0 : 1], centerX + 65, top + (selected * 30), 3, 0);
                        } else if (selected == 2) {
                            renderer.drawBytes(g, textLines[game.difficulty], centerX + 65, top + (selected * 30), 3, 0);
                        }
                    }
                }
            } else if (screen == 20) {
                int frameColor = 7862527;
                int lineColor = 16775936;
                String[] symbols = {"*", "0", "#"};
                // key states per layout: 1 normal, 2 bottom row, 3 highlighted
                byte[][][] keyStates = {{{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {2, 2, 2}}, {{1, 1, 1}, {1, 3, 1}, {1, 1, 1}, {2, 2, 2}}, {{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {2, 1, 2}}};
                drawScrollText(g, currentText, 16, 5, width - 32, 0, 0, 0, false);
                int left = centerX - 67;
                int top = centerY - 55;
                byte keyW = game.keypadRegions[2][2];
                byte keyH = game.keypadRegions[2][3];
                renderer.drawImageClipped(g, game.panelImage, left + 8, top, game.keypadRegions[0][0], game.keypadRegions[0][1], game.keypadRegions[0][2], game.keypadRegions[0][3]);
                for (index = 0; index < 12; index++) {
                    // Keys are laid out three per row: index / 3 is the row and index % 3 the
                    // column, each key followed by a 1-pixel gap. Keys 0-8 are numbered 1-9, and
                    // keys 9-11 get *, 0 and #.
                    byte state = keyStates[selected][index / 3][index % 3];
                    int keyX = left + (keyW + 1) * (index % 3);
                    int keyY = top + game.keypadRegions[0][2] + (keyH + 1) * (index / 3);
                    renderer.drawImageClipped(g, game.panelImage, keyX, keyY, game.keypadRegions[state][0], game.keypadRegions[state][1], game.keypadRegions[state][2], game.keypadRegions[state][3]);
                    if (index <= 8) {
                        renderer.drawNumber(g, index + 1, keyX + game.keypadRegions[2][2] - 5, keyY - 2, 0, false);
                    } else {
                        renderer.drawText(g, symbols[index - 9], keyX + game.keypadRegions[2][2] - 5, keyY - 2, 24, 0);
                    }
                }
                // bounce alternates between 10 and 15 every 3 frames, so the two arrows around the
                // layout name pulse in and out.
                int bounce = (t / 3) % 2 == 1 ? 10 : 15;
                int arrowY = top - 20 - 5;
                renderer.drawDivider(g, centerX, top - 20, 0, t);
                renderer.drawBytes(g, screenText[selected], centerX, top - 20, 3, 0);
                renderer.drawImageClipped(g, game.hudImage, (centerX - 40) - bounce, arrowY, game.hudRegions[18][0], game.hudRegions[18][1], game.hudRegions[18][2], game.hudRegions[18][3]);
                renderer.drawImageClipped(g, game.hudImage, (centerX + 40) - game.hudRegions[19][2] + bounce, arrowY, game.hudRegions[19][0], game.hudRegions[19][1], game.hudRegions[19][2], game.hudRegions[19][3]);
                int statusY = height - 50;
                // labels[5] shows when the browsed layout is the one in use, and labels[6]
                // otherwise.
                if (game.controlMode == selected) {
                    renderer.drawBytes(g, labels[5], centerX, statusY, 3, 0);
                } else {
                    renderer.drawBytes(g, labels[6], centerX, statusY, 3, 0);
                }
                // Each layout gets its own callouts: a frame around a part of the keypad picture,
                // a connector line from it and a label to its right.
                if (selected == 0) {
                    int boxW = game.keypadRegions[0][2] + 2;
                    int boxH = game.keypadRegions[0][3] + 2;
                    int boxX = left - 2 + 8;
                    int boxY = top - 2;
                    renderer.drawFrame(g, boxX, boxY, boxW, boxH, frameColor);
                    renderer.drawSegments(g, boxX + boxW, boxY + (boxH >> 1), 15, lineColor);
                    renderer.drawBytes(g, labels[0], boxX + boxW + 9 + 5, boxY + (boxH >> 1) + 5, 36, 0);
                    int rowX = left - 1;
                    int rowW = game.keypadRegions[2][2] * 3 + 2;
                    byte rowH = game.keypadRegions[2][3];
                    int rowY = top + game.keypadRegions[0][2];
                    renderer.drawFrame(g, rowX, rowY, rowW, rowH, frameColor);
                    renderer.drawSegments(g, rowX + rowW, rowY + (rowH >> 1), 15, lineColor);
                    renderer.drawBytes(g, labels[1], rowX + rowW + 9 + 5, rowY + (rowH >> 1) + 5, 36, 0);
                    int rowY2 = top + game.keypadRegions[0][2] + rowH;
                    renderer.drawFrame(g, rowX, rowY2, rowW, rowH, frameColor);
                    renderer.drawSegments(g, rowX + rowW, rowY2 + (rowH >> 1), 15, lineColor);
                    renderer.drawBytes(g, labels[2], rowX + rowW + 9 + 5, rowY2 + (rowH >> 1) + 5, 36, 0);
                    int rowY3 = top + game.keypadRegions[0][2] + rowH * 2;
                    renderer.drawFrame(g, rowX, rowY3, rowW, rowH, frameColor);
                    renderer.drawSegments(g, rowX + rowW, rowY3 + (rowH >> 1), 15, lineColor);
                    renderer.drawBytes(g, labels[3], rowX + rowW + 9 + 5, rowY3 + (rowH >> 1) + 5, 36, 0);
                } else if (selected == 1) {
                    int rowX = left - 1;
                    int rowY = top + game.keypadRegions[0][2];
                    int rowW = game.keypadRegions[2][2] * 3 + 2;
                    int rowH = game.keypadRegions[2][3] * 3;
                    renderer.drawFrame(g, rowX, rowY, rowW, rowH, frameColor);
                    renderer.drawSegments(g, rowX + rowW, rowY, 15, lineColor);
                    renderer.drawBytes(g, labels[0], rowX + rowW + 9 + 5, rowY + 5, 36, 0);
                    int keyX = left + game.keypadRegions[2][2];
                    int keyY = top + game.keypadRegions[0][2] + game.keypadRegions[2][3];
                    byte cellW = game.keypadRegions[2][2];
                    byte cellH = game.keypadRegions[2][3];
                    renderer.drawFrame(g, keyX, keyY, cellW, cellH, lineColor);
                    renderer.drawSegments(g, keyX + cellW, keyY + (cellH >> 1), 55, lineColor);
                    renderer.drawBytes(g, labels[4], keyX + cellW + 39 + 5, keyY + (cellH >> 1) + 5, 36, 0);
                } else if (selected == 2) {
                    int rowX = left - 1;
                    int rowW = game.keypadRegions[2][2] * 3 + 2;
                    byte rowH = game.keypadRegions[2][3];
                    int rowY = top + game.keypadRegions[0][2];
                    renderer.drawFrame(g, rowX, rowY, rowW, rowH, frameColor);
                    renderer.drawSegments(g, rowX + rowW, rowY + (rowH >> 1), 15, lineColor);
                    renderer.drawBytes(g, labels[1], rowX + rowW + 9 + 5, rowY + (rowH >> 1) + 5, 36, 0);
                    int rowY2 = top + game.keypadRegions[0][2] + rowH;
                    renderer.drawFrame(g, rowX, rowY2, rowW, rowH, frameColor);
                    renderer.drawSegments(g, rowX + rowW, rowY2 + (rowH >> 1), 55, lineColor);
                    renderer.drawBytes(g, labels[2], rowX + rowW + 39 + 5, rowY2 + (rowH >> 1) + 5, 36, 0);
                    int rowY3 = top + game.keypadRegions[0][2] + rowH * 2;
                    renderer.drawFrame(g, rowX, rowY3, rowW, rowH, lineColor);
                    int keyX = left + game.keypadRegions[2][2];
                    int keyY = top + game.keypadRegions[0][2] + rowH * 3 + 1;
                    byte cellW = game.keypadRegions[2][2];
                    byte cellH = game.keypadRegions[2][3];
                    renderer.drawFrame(g, keyX, keyY, cellW, cellH, lineColor);
                    renderer.drawSegments(g, keyX + cellW, keyY + (cellH >> 1), 55, lineColor);
                    renderer.drawBytes(g, labels[0], keyX + cellW + 39 + 5, keyY + (cellH >> 1) + 5, 36, 0);
                }
            } else if (screen != 21 && screen != 19) {
                if (screen == 14) {
                    drawScrollText(g, currentText, 16, 5, width - 32, 0, 0, 0, false);
                    int lineH = renderer.charHeights[0];
                    int x = centerX - 85;
                    // Six rows are centred; with 14-pixel glyphs the step is 24 and the first row
                    // sits at centerY - 62.
                    int top = (centerY - ((lineH + 10) * 3)) + 10;
                    index = 0;
                    while (index < itemCount) {
                        renderer.drawAligned(g, screenText[index], x, top + (index * (lineH + 10)), 6, 0, 0, t, 0);
                        index += 1;
                    }
                    if (t >= 3) {
                        renderer.drawDivider(g, centerX, top + (selected * (lineH + 10)), 3, t);
                        if (t >= 4) {
                            renderer.drawBytes(g, screenText[selected], x, top + (selected * (lineH + 10)), 6, 0);
                        }
                    }
                } else if (screen != 22 && screen != 23 && screen != 24 && screen != 25 && screen != 26 && screen != 27 && screen != 15 && screen != 17 && screen != 18) {
                    // Two rows, screenText[1] and [2]; cursor value 0 or 1 picks the highlighted
                    // one.
                    if (screen == 8) {
                        drawScrollText(g, screenText[0], 16, 5, width - 32, 0, 0, 0, false);
                        int lineH = renderer.charHeights[0];
                        int x = centerX - 90;
                        int top = (centerY - (lineH + 10) * 2) + 10;
                        for (index = 0; index < 2; index++) {
                            renderer.drawAligned(g, screenText[index + 1], x, top + (index * (lineH + 10)), 6, 0, 0, t, 0);
                        }
                        if (t >= 3) {
                            renderer.drawSizedDivider(g, centerX / 2, top + (selected * (lineH + 10)), 3, t, centerX - 10 + 60);
                            if (t >= 4) {
                                renderer.drawBytes(g, screenText[selected + 1], x, top + (selected * (lineH + 10)), 6, 0);
                            }
                        }
                    } else if (screen == 5) {
                        // Three rows fill the space between the header and footer regions; spacing
                        // is a third of what remains after 25 pixels of margin.
                        int top = game.hudRegions[0][3] + game.hudRegions[1][3] + 10;
                        int spacing = (height - game.hudRegions[0][3] - game.hudRegions[1][3] - 25) / 3;
                        drawScrollText(g, screenText[0], 16, 5, width - 32, 0, 0, 0, false);
                        int bounce = (t / 3) % 2 == 1 ? 10 : 15;
                        int arrowY = top + spacing * selected + 3;
                        // On row 1 the arrows sit just outside the opponent label, half its width
                        // plus one glyph from centre.
                        if (selected == 1) {
                            int half = (labels[game.opponentLevel].length * renderer.charWidths[0] >> 1) + renderer.charWidths[0];
                            arrowY += 5;
                            renderer.drawImageClipped(g, game.hudImage, (centerX - half) - bounce, arrowY, game.hudRegions[18][0], game.hudRegions[18][1], game.hudRegions[18][2], game.hudRegions[18][3]);
                            renderer.drawImageClipped(g, game.hudImage, (centerX - game.hudRegions[19][2]) + half + bounce, arrowY, game.hudRegions[19][0], game.hudRegions[19][1], game.hudRegions[19][2], game.hudRegions[19][3]);
                        } else {
                            int half = 35;
                            if (selected == 0) {
                                half = (textLines[1].length + 3) * renderer.charWidths[0] >> 1;
                            }
                            if (arrowY == 61) {
                                renderer.drawImageClipped(g, game.hudImage, centerX + 40 - half - bounce, arrowY, game.hudRegions[18][0], game.hudRegions[18][1], game.hudRegions[18][2], game.hudRegions[18][3]);
                                renderer.drawImageClipped(g, game.hudImage, centerX + 40 + half - game.hudRegions[19][2] + bounce, arrowY, game.hudRegions[19][0], game.hudRegions[19][1], game.hudRegions[19][2], game.hudRegions[19][3]);
                            } else {
                                renderer.drawImageClipped(g, game.hudImage, centerX + 40 - half - bounce + 10, arrowY, game.hudRegions[18][0], game.hudRegions[18][1], game.hudRegions[18][2], game.hudRegions[18][3]);
                                renderer.drawImageClipped(g, game.hudImage, centerX + 40 + half - game.hudRegions[19][2] + bounce + 10, arrowY, game.hudRegions[19][0], game.hudRegions[19][1], game.hudRegions[19][2], game.hudRegions[19][3]);
                            }
                        }
                        int valueY = top;
                        String unit;
                        // setCount values 3-5 are shown as that number of games with a singular or
                        // plural unit. Values 6 and 7 stand for 1 and 3 sets and also set
                        // matchFormat.
                        if (game.setCount != 6 && game.setCount != 7) {
                            if (game.setCount == 1) {
                                unit = new String(textLines[0]);
                            } else {
                                unit = new String(textLines[1]);
                            }
                            renderer.drawText(g, game.setCount + " " + unit, centerX + 40, valueY, 17, 0);
                        } else {
                            // Both special values set setLead to 0 and store the set count, 1 or
                            // 3, in rally.matchFormat. This happens while the screen is painted,
                            // not in handleKey.
                            if (game.setCount == 6) {
                                rally.matchFormat = 1;
                                game.setLead = 0;
                                unit = new String(textLines[2]);
                            } else {
                                rally.matchFormat = 3;
                                game.setLead = 0;
                                unit = new String(textLines[3]);
                            }
                            renderer.drawText(g, rally.matchFormat + " " + unit, centerX + 40, valueY, 17, 0);
                        }
                        // The opponent label uses ticker slot 1, which resetScroll(2) made room
                        // for.
                        drawScrollText(g, labels[game.opponentLevel], 5, top + spacing + 5, game.width - 10, 0, 0, 1, false);
                        renderer.drawImageClipped(g, game.miniCourtImages[game.courtType], centerX - (game.miniCourtImages[game.courtType].getWidth() >> 1) + 50, top + spacing * 2, 0, 0, game.miniCourtImages[game.courtType].getWidth(), game.miniCourtImages[game.courtType].getHeight());
                        int cursorY = top + spacing * selected + 5;
                        int x = centerX - 90;
                        // Row 1's label sits at top + spacing - 5 and the others at top + index *
                        // spacing + 5. cursorY is moved up 10 on row 1 below to match.
                        for (index = 0; index < 3; index++) {
                            if (index == 1) {
                                renderer.drawAligned(g, screenText[index + 1], x, top + index * (spacing - 5), 6, 0, 0, t, 1);
                            } else {
                                renderer.drawAligned(g, screenText[index + 1], x, top + index * spacing + 5, 6, 0, 0, t, 1);
                            }
                        }
                        if (t >= 3) {
                            if (selected == 1) {
                                cursorY -= 10;
                            }
                            if (cursorY == 135) {
                                renderer.drawSizedDivider(g, centerX / 2, cursorY, 3, t, centerX - 10 + 155);
                            } else {
                                renderer.drawSizedDivider(g, centerX / 2, cursorY, 3, t, centerX - 10);
                            }
                            if (t >= 4) {
                                renderer.drawBytes(g, screenText[selected + 1], x, cursorY, 6, 0);
                            }
                        }
                    } else if (screen == 6 || screen == 28) {
                        // blinkStep is timer / 3, and its parity drives the flag blink and the
                        // arrow jiggle below.
                        int blinkStep = game.timer / 3;
                        drawScrollText(g, screenText[0], 16, 5, width - 32, 0, 0, 0, false);
                        // Screen 6 repaints part 2 into game.backGraphics on every frame, and at
                        // stage 0 the select label is drawn there again.
                        if (screen == 6) {
                            paintBackground(game.backGraphics, 2);
                        }
                        if (this.stage == 0) {
                            drawLabel(game.backGraphics, 4, game.keySelect, 0);
                            drawLabel(g, 1, game.keyBack, 0);
                        }
                        // Shows the flags of the previous, current and next profile, wrapping
                        // around the 25 profiles, so selected 0 shows 24, 0 and 1. index % perRow
                        // spaces the flags 65 apart while width is at least 135.
                        int perRow = width / 45;
                        int stripX = centerX - 87;
                        for (index = 0; index < 3; index++) {
                            int profile;
                            if ((profile = selected + index - 1) < 0) {
                                profile += 25;
                            }
                            if (profile > 24) {
                                profile -= 25;
                            }
                            renderer.drawImageClipped(g, game.flagImage, stripX + index % perRow * 65, 64, game.profiles[profile].flagIndex % 5 * 45, game.profiles[profile].flagIndex / 5 * 27, 45, 27);
                        }
                        int midY = centerY;
                        renderer.drawBytes(g, screenText[1], centerX >> 1, midY - 30, 17, 0);
                        // The opponent heading shows only with gameMode 0.
                        if (game.gameMode == 0) {
                            renderer.drawBytes(g, screenText[2], game.width - (centerX >> 1), midY - 30, 17, 0);
                        }
                        // computer opponent: spin through profiles, then settle on one
                        if (this.stage == 1) {
                            // Opponent spin. animTick is drawn from 8-13 and then counts down once
                            // per paint. While it stays above 2 a new profile is shown, at 2 and 1
                            // the profile holds, and at 0 the shown profile is taken. For example
                            // a count of 10 shows 7 random picks before settling.
                            if (animTick <= 0) {
                                animTick = (byte) renderer.random(8, 13);
                            } else {
                                animTick--;
                                if (animTick <= 2) {
                                    if (this.stage == 1 && animTick <= 0) {
                                        // A pick equal to the player's own profile is refused, and
                                        // the spin runs again with a count from 6-10. Otherwise
                                        // the opponent goes into selectedProfiles[1] and the
                                        // confirmation screen 28 opens.
                                        game.opponentIndex = selected;
                                        if (game.playerIndex != game.opponentIndex) {
                                            game.selectedProfiles[this.stage] = game.profiles[game.opponentIndex];
                                            this.stage++;
                                            setState(28, 0, 0);
                                        } else {
                                            animTick = (byte) renderer.random(6, 10);
                                        }
                                    }
                                } else {
                                    selected = (byte) renderer.random(0, 5);
                                }
                            }
                        }
                        if (this.stage == 2) {
                            drawScrollText(g, game.selectedProfiles[0].name, 3, midY - 12, centerX - 6, 0, 0, 1, false);
                            renderer.drawBytes(g, textLines[game.selectedProfiles[0].flagIndex], centerX >> 1, midY, 17, 0);
                            if (game.gameMode == 0) {
                                drawScrollText(g, game.profiles[selected].name, centerX + 3, midY - 12, centerX - 6, 0, 0, 2, false);
                                renderer.drawBytes(g, textLines[game.profiles[selected].flagIndex], game.width - (centerX >> 1), midY, 17, 0);
                            }
                            paintStatPips(g);
                            // The confirmation draws a panel and then the wrapped rows of text 69
                            // from choiceText, centred on centerX + 10; rows past the end of
                            // choiceText are skipped.
                            if (screen == 28) {
                                int textX = centerX + 10;
                                int textTop = centerY - (lineCount >> 1) * renderer.charHeights[0];
                                int lineStep = renderer.charHeights[0] + (renderer.charHeights[0] >> 2);
                                game.miniGame.drawPanel(g, 0, textTop - renderer.charHeights[0] * 2, width, (lineCount - 2) * lineStep);
                                for (index = 0; index < lineCount; index++) {
                                    int lineY = textTop + index * lineStep + (lineStep >> 1);
                                    int line;
                                    if ((line = index) < choiceText.length) {
                                        renderer.drawBytes(g, choiceText[line], textX, lineY, 3, 0);
                                    }
                                }
                            }
                        } else {
                            // Browsing view for stages 0 and 1. At stage 0 the left side shows the
                            // browsed profile. At stage 1 it shows the stored player, with the
                            // browsed opponent on the right.
                            int rowY = centerY;
                            if (this.stage <= 0) {
                                drawScrollText(g, game.profiles[selected].name, 3, rowY - 12, centerX - 6, 0, 0, 1, false);
                                renderer.drawBytes(g, textLines[game.profiles[selected].flagIndex], centerX >> 1, rowY, 17, 0);
                            } else {
                                drawScrollText(g, game.selectedProfiles[0].name, 3, rowY - 12, centerX - 6, 0, 0, 1, false);
                                renderer.drawBytes(g, textLines[game.selectedProfiles[0].flagIndex], centerX >> 1, rowY, 17, 0);
                                drawScrollText(g, game.profiles[selected].name, centerX + 3, rowY - 12, centerX - 6, 0, 0, 2, false);
                                renderer.drawBytes(g, textLines[game.profiles[selected].flagIndex], game.width - (centerX >> 1), rowY, 17, 0);
                            }
                            int flagX = centerX - 22;
                            // On odd blink steps the browsed flag is drawn over a filled box in
                            // the middle slot, and the side arrows move 4 pixels on the same beat.
                            if (blinkStep % 2 == 1) {
                                renderer.fillArea(g, flagX - 1, 63, 46, 28, 16777215);
                                renderer.drawImageClipped(g, game.flagImage, flagX, 64, game.profiles[selected].flagIndex % 5 * 45, game.profiles[selected].flagIndex / 5 * 27, 45, 27);
                            }
                            renderer.drawImageClipped(g, game.hudImage, flagX - 6, 60, game.hudRegions[30][0], game.hudRegions[30][1], game.hudRegions[30][2], game.hudRegions[30][3]);
                            renderer.drawImageClipped(g, game.hudImage, flagX + 45 + 1, 60, game.hudRegions[31][0], game.hudRegions[31][1], game.hudRegions[31][2], game.hudRegions[31][3]);
                            renderer.drawImageClipped(g, game.hudImage, (blinkStep % 2 == 0 ? 0 : 4), 67, game.hudRegions[18][0], game.hudRegions[18][1], game.hudRegions[18][2], game.hudRegions[18][3]);
                            renderer.drawImageClipped(g, game.hudImage, (width - game.hudRegions[19][2]) - (blinkStep % 2 == 0 ? 0 : 4), 67, game.hudRegions[19][0], game.hudRegions[19][1], game.hudRegions[19][2], game.hudRegions[19][3]);
                            if (this.stage == 0) {
                                renderer.drawBytes(g, screenText[1], centerX, 62, 33, 0);
                                renderer.drawBytes(g, textLines[game.profiles[selected].flagIndex], centerX, 89, 17, 0);
                            } else if (this.stage == 1) {
                                renderer.drawBytes(g, screenText[2], centerX, 62, 33, 0);
                                renderer.drawBytes(g, textLines[game.profiles[selected].flagIndex], centerX, 89, 17, 0);
                            }
                            paintStatPips(g);
                        }
                    } else if (screen == 7) {
                        // The row shown is the slot's current round. A round at or past
                        // stageCounts shows the slot's last row.
                        int level = game.tournamentRounds[selected];
                        if (game.stageCounts[selected] <= level) {
                            level = game.stageCounts[selected] - 1;
                        }
                        // Columns 11, 12, 5 and 8 give the description text, goal text, rating
                        // limit and prize. A limit of 100 hides the limit row, and a prize of 0
                        // hides the prize row.
                        int descriptionId = careerTable[selected][level][11];
                        int goalId = careerTable[selected][level][12];
                        int limit = careerTable[selected][level][5];
                        int prize = careerTable[selected][level][8];
                        drawScrollText(g, screenText[0], 16, 5, width - 32, 0, 0, 0, false);
                        // The selected icon flashes every 4 frames between two regions: icon type
                        // 1 uses regions 3 and 4, and any other type uses the two regions after
                        // it.
                        int blink = game.timer / 4 % 2;
                        for (index = 0; index < 11; index++) {
                            int icon = game.careerIconSlots[index][2];
                            renderer.drawImageClipped(g, game.careerImage, game.careerIconSlots[index][0], game.careerIconSlots[index][1], game.careerIconRegions[icon][0], game.careerIconRegions[icon][1], game.careerIconRegions[icon][2], game.careerIconRegions[icon][3]);
                        }
                        for (index = 0; index < 8; index++) {
                            if (unlocked[index]) {
                                int icon = game.careerIconSlots[index][2] + 1;
                                renderer.drawImageClipped(g, game.careerImage, game.careerIconSlots[index][0], game.careerIconSlots[index][1], game.careerIconRegions[icon][0], game.careerIconRegions[icon][1], game.careerIconRegions[icon][2], game.careerIconRegions[icon][3]);
                            }
                        }
                        // Slot 9 uses region 14 when unlocked, instead of the icon + 1 rule used
                        // for slots 0-7.
                        if (unlocked[9]) {
                            renderer.drawImageClipped(g, game.careerImage, game.careerIconSlots[9][0], game.careerIconSlots[9][1], game.careerIconRegions[14][0], game.careerIconRegions[14][1], game.careerIconRegions[14][2], game.careerIconRegions[14][3]);
                        }
                        int icon;
                        int iconFrame;
                        if ((icon = game.careerIconSlots[selected][2]) == 1) {
                            iconFrame = blink == 0 ? 3 : 4;
                        } else {
                            iconFrame = blink == 0 ? icon + 1 : icon + 2;
                        }
                        renderer.drawImageClipped(g, game.careerImage, game.careerIconSlots[selected][0], game.careerIconSlots[selected][1], game.careerIconRegions[iconFrame][0], game.careerIconRegions[iconFrame][1], game.careerIconRegions[iconFrame][2], game.careerIconRegions[iconFrame][3]);
                        // Info lines start above the footer. lineH grows by a glyph height minus 2
                        // when there is neither a limit nor a prize, and again when the goal is
                        // empty. Languages 1, 3 and 4 take both steps back and swap the order of
                        // the description and goal lines. With 12-pixel glyphs lineH is 17, 27 or
                        // 37.
                        int infoY = height - game.hudRegions[6][3] - game.hudRegions[1][3] - game.hudRegions[22][3] + 18;
                        int lineH = renderer.charHeights[0] + 5;
                        if (prize == 0 && limit == 100) {
                            lineH += renderer.charHeights[0] - 2;
                            if (goalId == 0) {
                                lineH += renderer.charHeights[0] - 2;
                                if (game.languageId == 1 || game.languageId == 3 || game.languageId == 4) {
                                    lineH -= (renderer.charHeights[0] - 2) * 2;
                                }
                            }
                        }
                        if (game.languageId != 1 && game.languageId != 3 && game.languageId != 4) {
                            if (descriptionId != 0) {
                                drawScrollText(g, textLines[descriptionId], 15, infoY + lineH, width - 30, 0, 0, 1, false);
                            }
                            if (goalId != 0) {
                                drawScrollText(g, choiceText[goalId], 15, infoY + lineH * 2, width - 30, 0, 0, 2, false);
                            }
                        } else {
                            if (descriptionId != 0) {
                                drawScrollText(g, textLines[descriptionId], 15, infoY + lineH * 2, width - 30, 0, 0, 1, false);
                            }
                            if (goalId != 0) {
                                drawScrollText(g, choiceText[goalId], 15, infoY + lineH, width - 30, 0, 0, 2, false);
                            }
                        }
                        if (limit != 100) {
                            renderer.drawBytes(g, extraText[0], 25, infoY + lineH * 3, 20, 0);
                            renderer.drawNumber(g, limit, width - 25, infoY + lineH * 3, 0, true);
                        }
                        // The prize row shows scoreBonus's value. Description 10 counts as the
                        // boss case, which adds 250 per five rounds of slot 9.
                        if (prize != 0) {
                            int reward;
                            if (descriptionId == 10) {
                                reward = scoreBonus(prize, goalId, true);
                            } else {
                                reward = scoreBonus(prize, goalId, false);
                            }
                            renderer.drawBytes(g, extraText[1], 25, infoY + lineH * 4, 20, 0);
                            renderer.drawNumber(g, reward, width - 25, infoY + lineH * 4, 0, true);
                        }
                        // playerOne stands over the selected slot's icon, centred horizontally on
                        // it.
                        game.playerOne.x = game.careerIconSlots[selected][0] + (game.careerIconRegions[icon][2] >> 1);
                        game.playerOne.y = game.careerIconSlots[selected][1];
                        animateMenuPlayers(g, 1);
                    } else if (screen == 9) {
                        // Reveal in steps of game.timer. The header shows from t 1, and names,
                        // country names and players from 3. The title label follows from 5, stat
                        // bars from 7 and pips from 10, one more per frame. In career mode the
                        // ratings show from 11.
                        if (t >= 1) {
                            // gameMode 0 shows screenText[0]; career mode shows the title that
                            // setupCareerMatch built in currentText.
                            if (game.gameMode == 0) {
                                drawScrollText(g, screenText[game.gameMode], 16, 5, width - 32, 0, 0, 0, false);
                            } else {
                                drawScrollText(g, currentText, 16, 5, width - 32, 0, 0, 0, false);
                            }
                            if (t >= 3) {
                                int leftAnchor = t == 1 ? 1 : 4;
                                renderer.drawBytes(g, game.selectedProfiles[0].name, 6, 138, leftAnchor | 0x10, 0);
                                int rightX = width - 6;
                                int rightAnchor = t == 1 ? 1 : 8;
                                renderer.drawBytes(g, game.selectedProfiles[1].name, rightX, 138, rightAnchor | 0x10, 0);
                                game.playerOne.x = 40;
                                game.playerOne.y = 123;
                                byte leftFlag = game.selectedProfiles[0].flagIndex;
                                renderer.drawBytes(g, game.countryNames[leftFlag], 40, 82, 33, 0);
                                int rightCenter = width - 40;
                                game.playerTwo.x = rightCenter;
                                game.playerTwo.y = 123;
                                byte rightFlag = game.selectedProfiles[1].flagIndex;
                                renderer.drawBytes(g, game.countryNames[rightFlag], rightCenter, 82, 33, 0);
                                animateMenuPlayers(g, 3);
                            }
                            int midX = centerX;
                            int labelY = centerY - 50;
                            if (t >= 5) {
                                renderer.drawBytes(g, labels[0], midX, labelY + 18, 17, 0);
                            }
                            if (t >= 7) {
                                for (index = 0; index < 5; index++) {
                                    // Five bars are stacked above the footer, each a pip height
                                    // plus 5 apart. Bar 0 carries the heading labels[1], and bars
                                    // 1-4 carry the stat names.
                                    int barY = height - (game.hudRegions[1][3] + (game.hudRegions[16][3] + 5) * 5) + (game.hudRegions[16][3] + 5) * index;
                                    if (index == 0) {
                                        renderer.fillArea(g, 5, barY - 7, width - 10, game.hudRegions[16][3], 0);
                                        renderer.drawBytes(g, labels[1], centerX, barY - 11, 17, 0);
                                    } else if (index > 0) {
                                        renderer.fillArea(g, 5, barY, width - 10, game.hudRegions[16][3], 0);
                                        renderer.drawBytes(g, labels[index + 1], centerX, barY - 4, 17, 0);
                                    }
                                    if (t >= 10) {
                                        int pipW = game.hudRegions[16][2];
                                        int pipH = game.hudRegions[16][3];
                                        // pips = t - 10 caps how many pips show this frame, and
                                        // each side's stat is capped at 10. At t 14 a power of 7
                                        // shows 4 pips.
                                        int pips = t - 10;
                                        int leftValue = 0;
                                        int rightValue = 0;
                                        if (index == 1) {
                                            leftValue = game.selectedProfiles[0].power;
                                            rightValue = game.selectedProfiles[1].power;
                                        } else if (index == 2) {
                                            leftValue = game.selectedProfiles[0].speed;
                                            rightValue = game.selectedProfiles[1].speed;
                                        } else if (index == 3) {
                                            leftValue = game.selectedProfiles[0].accuracy;
                                            rightValue = game.selectedProfiles[1].accuracy;
                                        } else if (index == 4) {
                                            leftValue = game.selectedProfiles[0].reach;
                                            rightValue = game.selectedProfiles[1].reach;
                                        }
                                        if (leftValue > 10) {
                                            leftValue = 10;
                                        }
                                        if (rightValue > 10) {
                                            rightValue = 10;
                                        }
                                        for (row = 0; row < pips; row++) {
                                            if (leftValue > row) {
                                                renderer.drawImageClipped(g, game.hudImage, centerX - 22 - (pipW + 1) * row - pipW, barY, game.hudRegions[16][0], game.hudRegions[16][1], pipW, pipH);
                                            }
                                            if (rightValue > row) {
                                                renderer.drawImageClipped(g, game.hudImage, centerX + 22 + (pipW + 1) * row, barY, game.hudRegions[16][0], game.hudRegions[16][1], pipW, pipH);
                                            }
                                        }
                                    }
                                }
                                // Career mode adds both ratings above the bars, with the player's
                                // x shifted by half its digit width.
                                if (t >= 11 && game.gameMode == 1) {
                                    int ratingY = height - (game.hudRegions[1][3] + (game.hudRegions[16][3] + 5) * 5) - 11;
                                    int digits = renderer.countDigits(game.rating);
                                    int ratingX = 35 + (renderer.charWidths[0] * digits >> 1);
                                    renderer.drawNumber(g, game.rating, ratingX, ratingY, 0, true);
                                    int rightDigits = renderer.countDigits(game.rating);
                                    int half = renderer.charWidths[0] * rightDigits >> 1;
                                    int opponentX = width - 30 + half;
                                    renderer.drawNumber(g, game.opponentRating, opponentX, ratingY, 0, true);
                                }
                            }
                        }
                    } else if (screen == 10 || screen == 11) {
                        // Layout shared by screens 10 and 11: player sprite, flag and country, a
                        // stats panel and the footer bar. The two screens differ in where the stat
                        // values go and in the list below.
                        animateMenuPlayers(g, 1);
                        byte flag = game.selectedProfiles[0].flagIndex;
                        renderer.drawImageClipped(g, game.flagImage, 7, 45, flag % 5 * 45, flag / 5 * 27, 45, 27);
                        renderer.drawBytes(g, game.countryNames[flag], 29, 74, 17, 0);
                        int barY = height - game.hudRegions[2][3] - game.hudRegions[5][3] - game.hudRegions[1][3] + 1;
                        renderer.drawImageRepeated(g, game.hudImage, 0, barY, game.hudRegions[2][0], game.hudRegions[2][1], game.hudRegions[2][2], game.hudRegions[2][3]);
                        renderer.fillArea(g, centerX - 90, barY + 1 + 3, 180, 15, 0);
                        renderer.drawImageRepeated(g, game.hudImage, 0, barY + game.hudRegions[2][3], game.hudRegions[5][0], game.hudRegions[5][1], game.hudRegions[5][2], game.hudRegions[5][3]);
                        renderer.drawImageClipped(g, game.hudImage, 0, barY + game.hudRegions[2][3], game.hudRegions[4][0], game.hudRegions[4][1], game.hudRegions[4][2], game.hudRegions[4][3]);
                        renderer.drawImageClipped(g, game.hudImage, width - 16, barY + game.hudRegions[2][3], game.hudRegions[6][0], game.hudRegions[6][1], game.hudRegions[6][2], game.hudRegions[6][3]);
                        int footerY = height - game.hudRegions[2][3] - game.hudRegions[5][3] - game.hudRegions[1][3] + 4;
                        // Panel rows 0-4 start at y 31, each a region 2 height plus 4 apart. Row 0
                        // shows the player name ticker and row 1 nothing. Rows 2-4 show
                        // screenText[6]-[8] with rating, money and skill points.
                        for (index = 0; index < 5; index++) {
                            int lineY = 31 + (game.hudRegions[2][3] + 4) * index;
                            if (index == 0) {
                                drawScrollText(g, game.profiles[game.playerIndex].name, 85, lineY + 10, 105, 0, 0, 1, false);
                            } else if (index >= 2) {
                                if (index + 4 == 6) {
                                    renderer.drawBytes(g, screenText[index + 4], 170, lineY + 1, 24, 0);
                                } else if (index + 4 == 7) {
                                    if (screen == 10) {
                                        renderer.drawBytes(g, screenText[index + 4], 170, lineY + 1, 24, 0);
                                    } else {
                                        renderer.drawBytes(g, screenText[index + 4], centerX + 18, footerY, 24, 0);
                                    }
                                } else if (index + 4 == 8) {
                                    if (screen == 10) {
                                        renderer.drawBytes(g, screenText[index + 4], centerX - 70, footerY, 20, 0);
                                    } else {
                                        renderer.drawBytes(g, screenText[index + 4], 170, lineY + 1 - (game.hudRegions[2][3] + 4), 24, 0);
                                    }
                                }
                                if (index == 2) {
                                    renderer.drawNumber(g, game.rating, width - 10, lineY + 1, 0, false);
                                } else if (index == 3) {
                                    if (screen == 10) {
                                        renderer.drawNumber(g, game.money, width - 10, lineY + 1, 0, false);
                                    } else {
                                        renderer.drawNumber(g, game.money, centerX + 70, footerY, 0, true);
                                    }
                                } else if (index == 4) {
                                    if (screen == 10) {
                                        renderer.drawNumber(g, game.skillPoints, centerX + 50, footerY, 0, false);
                                    } else {
                                        renderer.drawNumber(g, game.skillPoints, width - 10, lineY + 1 - (game.hudRegions[2][3] + 4), 0, false);
                                    }
                                }
                            }
                        }
                        int pageCount;
                        if (screen == 10) {
                            pageCount = 4;
                            // skill slot 2 is trained together with slot 1, so the list skips it
                            int skill;
                            // Skill cost rises with level: 1 below 50, 2 from 50 and 3 from 70.
                            // The select label shows only when the points cover the cost and the
                            // skill is below 100. For example level 65 costs 2.
                            if ((skill = selected) > 1) {
                                skill++;
                            }
                            int cost = 1;
                            if (game.skillLevels[skill] >= 50) {
                                cost = 2;
                            }
                            if (game.skillLevels[skill] >= 70) {
                                cost = 3;
                            }
                            if (game.skillPoints >= cost && game.skillLevels[skill] < 100) {
                                drawLabel(g, 4, game.keySelect, 0);
                            }
                            drawScrollText(g, screenText[0], 16, 5, width - 32, 0, 0, 0, false);
                            int leftArrow;
                            // The title arrows sit one glyph outside each end of the title, kept
                            // at least 5 pixels from the edges. They move 5 pixels outward on
                            // frames 4 and 5 of every 6.
                            if ((leftArrow = centerX - (screenText[0].length + 2) * renderer.charWidths[0] / 2 - game.hudRegions[18][2]) < 5) {
                                leftArrow = 5;
                            }
                            if (t % 6 > 3) {
                                leftArrow -= 5;
                            }
                            renderer.drawImageClipped(g, game.hudImage, leftArrow, 8, game.hudRegions[18][0], game.hudRegions[18][1], game.hudRegions[18][2], game.hudRegions[18][3]);
                            int rightArrow;
                            if ((rightArrow = centerX + (screenText[0].length + 2) * renderer.charWidths[0] / 2) > width - 5) {
                                rightArrow = width - 5;
                            }
                            if (t % 6 > 3) {
                                rightArrow += 5;
                            }
                            renderer.drawImageClipped(g, game.hudImage, rightArrow, 8, game.hudRegions[19][0], game.hudRegions[19][1], game.hudRegions[19][2], game.hudRegions[19][3]);
                            int barWidth = width - 32;
                            // Highlight behind the selected skill row, stepped one line height
                            // plus 3 per row from just above the footer.
                            int rowY = height - (game.hudRegions[6][3] + 6) + (renderer.charHeights[0] + 3) * lastSelected;
                            int tiles = (width - 32) / game.hudRegions[20][2];
                            for (index = 0; index < tiles; index++) {
                                renderer.drawImageClipped(g, game.hudImage, 17 + index * game.hudRegions[20][2], rowY + 3, game.hudRegions[20][0], game.hudRegions[20][1], game.hudRegions[20][2], game.hudRegions[20][3]);
                            }
                            renderer.fillArea(g, 17, rowY + 3, barWidth, 1, 16111378);
                            renderer.fillArea(g, 17, rowY + renderer.charHeights[0] + 5, barWidth, 1, 16111378);
                            // Each row shows the skill name, its level at x 155 and its cost at x
                            // 105; list rows 2 and 3 map to skills 3 and 4.
                            for (index = 0; index < 4; index++) {
                                if (index + 4 * page < 4) {
                                    int lineY = 3 + height - (game.hudRegions[6][3] + 6) + (renderer.charHeights[0] + 3) * index;
                                    renderer.drawBytes(g, screenText[1 + index + 4 * page], 25, lineY + 1, 20, 0);
                                    int stat = index + 4 * page;
                                    if (index + 4 * page > 1) {
                                        stat++;
                                    }
                                    renderer.drawNumber(g, game.skillLevels[stat], 155, lineY + 1, 0, false);
                                    int statCost = 1;
                                    if (game.skillLevels[stat] >= 50) {
                                        statCost = 2;
                                    }
                                    if (game.skillLevels[stat] >= 70) {
                                        statCost = 3;
                                    }
                                    renderer.drawNumber(g, statCost, 105, lineY + 1, 0, false);
                                }
                            }
                        } else {
                            drawScrollText(g, screenText[5], 16, 5, width - 32, 0, 0, 0, false);
                            int leftArrow;
                            if ((leftArrow = centerX - (screenText[5].length + 2) * renderer.charWidths[0] / 2 - game.hudRegions[18][2]) < 5) {
                                leftArrow = 5;
                            }
                            if (t % 6 > 3) {
                                leftArrow -= 5;
                            }
                            renderer.drawImageClipped(g, game.hudImage, leftArrow, 8, game.hudRegions[18][0], game.hudRegions[18][1], game.hudRegions[18][2], game.hudRegions[18][3]);
                            int rightArrow;
                            if ((rightArrow = centerX + (screenText[5].length + 2) * renderer.charWidths[0] / 2) > width - 5) {
                                rightArrow = width - 5;
                            }
                            if (t % 6 > 3) {
                                rightArrow += 5;
                            }
                            renderer.drawImageClipped(g, game.hudImage, rightArrow, 8, game.hudRegions[19][0], game.hudRegions[19][1], game.hudRegions[19][2], game.hudRegions[19][3]);
                            int itemTotal = game.itemLevels.length;
                            // Two items per page: item = index + 2 * selected, so page 1 shows
                            // items 2 and 3. The icon cell comes from a sheet 4 cells wide of
                            // 21-pixel cells, picked by item, and the image from itemImages by
                            // level % 3.
                            for (index = 0; index < 2; index++) {
                                int item;
                                if ((item = index + 2 * selected) < itemTotal) {
                                    byte level = game.itemLevels[item];
                                    int imageIndex = level % 3;
                                    int itemY = 3 + height - game.hudRegions[6][3] + renderer.charHeights[0] * 2 * index;
                                    int sx = item % 4 * 21;
                                    int sy = item / 4 * 21;
                                    // A level of -1 draws the base image under region 20, with
                                    // choiceText[0] instead of the item's label and bonus.
                                    if (level > -1) {
                                        renderer.drawImageClipped(g, game.itemImages[imageIndex], 20, itemY, sx, sy, 21, 21);
                                        renderer.drawBytes(g, labels[game.shopItemLayout[item][level][1]], centerX + 5, itemY + 3, 17, 0);
                                        renderer.drawText(g, "+" + game.shopItemLayout[item][level][2], width - 20, itemY + 3, 24, 0);
                                    } else {
                                        renderer.drawImageClipped(g, game.itemImages[0], 20, itemY, sx, sy, 21, 21);
                                        renderer.drawImageClipped(g, game.hudImage, 21, itemY + 1, game.hudRegions[20][0], game.hudRegions[20][1], game.hudRegions[20][2], game.hudRegions[20][3]);
                                        renderer.drawBytes(g, choiceText[0], 46, itemY + 3, 20, 0);
                                    }
                                }
                            }
                            pageCount = itemTotal / 2;
                        }
                        // Up arrow unless the cursor is at 0, down arrow unless it is at pageCount
                        // - 1.
                        if (selected != 0) {
                            int upY = height - game.hudRegions[6][3] - game.hudRegions[1][3] + game.hudRegions[13][3] + 1;
                            renderer.drawImageClipped(g, game.hudImage, centerX, upY, game.hudRegions[13][0], game.hudRegions[13][1], game.hudRegions[13][2], game.hudRegions[13][3]);
                        }
                        if (selected != pageCount - 1) {
                            int downY = height - (game.hudRegions[1][3] + 4);
                            renderer.drawImageClipped(g, game.hudImage, centerX, downY, game.hudRegions[12][0], game.hudRegions[12][1], game.hudRegions[12][2], game.hudRegions[12][3]);
                        }
                    } else if (screen == 12) {
                        int itemTotal = game.itemLevels.length;
                        drawScrollText(g, screenText[0], 16, 5, width - 32, 0, 0, 0, false);
                        // Money box across the middle: the label is right-aligned at centerX - 10
                        // and the amount sits at centerX + 75.
                        int moneyY = centerY - 16;
                        renderer.fillArea(g, centerX - 130, moneyY - 1, 260, 19, 0);
                        renderer.drawBytes(g, screenText[1], centerX - 10, moneyY, 24, 0);
                        renderer.drawNumber(g, game.money, centerX + 75, moneyY, 0, true);
                        // The highlighted row sits 27 pixels per row from y 172, framed by 1-pixel
                        // lines. The pointer at its left moves 2 pixels on every third frame.
                        int rowY = 172 + lastSelected * 27;
                        renderer.fillArea(g, 0, rowY - 1, width, 1, 10053375);
                        renderer.fillArea(g, 0, rowY, width, 21, 6785918);
                        renderer.fillArea(g, 0, rowY + 21, width, 1, 10053375);
                        int arrowX = 3;
                        if (game.timer % 3 == 0) {
                            arrowX += 2;
                        }
                        renderer.drawImageClipped(g, game.hudImage, arrowX, rowY + 3, game.hudRegions[15][0], game.hudRegions[15][1], game.hudRegions[15][2], game.hudRegions[15][3]);
                        // Four items per page: item = index + 4 * page. next is the level a
                        // purchase would reach; items 5-7 allow one level and the others three.
                        // While next is below that limit, the row shows that level's label, bonus
                        // and price (columns 1, 2 and 3 of shopItemLayout). Otherwise it shows the
                        // caption choiceText[0].
                        for (index = 0; index < 4; index++) {
                            int item;
                            if ((item = index + 4 * page) < itemTotal) {
                                int next = game.itemLevels[item] + 1;
                                int maxLevel = 5 <= item && 7 >= item ? 1 : 3;
                                int imageIndex = next % 3;
                                int itemY = 172 + index * 27;
                                int sx = item % 4 * 21;
                                int sy = item / 4 * 21;
                                if (next < maxLevel) {
                                    // The selected row also gets a box behind its icon.
                                    if (lastSelected == index) {
                                        renderer.fillArea(g, 11, itemY - 1, 22, 22, 16777215);
                                        renderer.drawImageClipped(g, game.itemImages[imageIndex], 12, itemY, sx, sy, 21, 21);
                                        renderer.drawBytes(g, labels[game.shopItemLayout[item][next][1]], 38, itemY + 3, 20, 0);
                                        renderer.drawText(g, "+" + game.shopItemLayout[item][next][2], centerX + 23, itemY + 3, 17, 0);
                                        renderer.drawNumber(g, game.shopItemLayout[item][next][3], width - 10, itemY + 3, 0, true);
                                    } else {
                                        renderer.drawImageClipped(g, game.itemImages[imageIndex], 12, itemY, sx, sy, 21, 21);
                                        renderer.drawBytes(g, labels[game.shopItemLayout[item][next][1]], 38, itemY + 3, 20, 0);
                                        renderer.drawText(g, "+" + game.shopItemLayout[item][next][2], centerX + 23, itemY + 3, 17, 0);
                                        renderer.drawNumber(g, game.shopItemLayout[item][next][3], width - 10, itemY + 3, 0, true);
                                    }
                                } else {
                                    renderer.drawImageClipped(g, game.itemImages[0], 12, itemY, sx, sy, 21, 21);
                                    renderer.drawImageClipped(g, game.hudImage, 13, itemY + 1, game.hudRegions[20][0], game.hudRegions[20][1], game.hudRegions[20][2], game.hudRegions[20][3]);
                                    renderer.drawBytes(g, choiceText[0], 38, itemY + 3, 20, 0);
                                }
                            }
                        }
                        // Up arrow unless on the first item, down arrow unless on the last.
                        if (selected != 0) {
                            int upY = centerY - 20 + game.hudRegions[2][3] + 1;
                            renderer.drawImageClipped(g, game.hudImage, centerX, upY, game.hudRegions[13][0], game.hudRegions[13][1], game.hudRegions[13][2], game.hudRegions[13][3]);
                        }
                        if (selected != itemTotal - 1) {
                            int downY = height - (game.hudRegions[1][3] + 4);
                            renderer.drawImageClipped(g, game.hudImage, centerX, downY, game.hudRegions[12][0], game.hudRegions[12][1], game.hudRegions[12][2], game.hudRegions[12][3]);
                        }
                        // Frame pieces from itemImages[3], with a double-bordered panel to their
                        // right, hold the description. drawScrollList scrolls it in slot 0 at one
                        // line per 6 frames.
                        renderer.drawImageClipped(g, game.itemImages[3], 6, 60, game.shopFrameRegions[0][0], game.shopFrameRegions[0][1], game.shopFrameRegions[0][2], game.shopFrameRegions[0][3]);
                        int frameX = 10 + game.shopFrameRegions[0][2];
                        renderer.drawImageClipped(g, game.itemImages[3], frameX, 60, game.shopFrameRegions[1][0], game.shopFrameRegions[1][1], game.shopFrameRegions[1][2], game.shopFrameRegions[1][3]);
                        renderer.drawPanel(g, frameX + game.shopFrameRegions[1][2], 56, width - frameX - 10, game.shopFrameRegions[0][3], 16711422, 0);
                        renderer.drawPanel(g, frameX + game.shopFrameRegions[1][2] + 1, 57, width - frameX - 10 - 2, game.shopFrameRegions[0][3] - 2, 0, 16711422);
                        int textX = 6 + game.shopFrameRegions[0][2] + game.shopFrameRegions[1][2] + 10;
                        int textW = width - (textX + 5);
                        byte textH = game.shopFrameRegions[0][3];
                        drawScrollList(g, textLines, textX, 60, textW, textH, 0, 0, 6, t, false);
                    }
                } else {
                    // Text page view for screens 15, 17, 18 and 22-27. Page selected shows rows
                    // from selected * lineCount onward, centred on centerY. With 10 rows and a
                    // 15-pixel step the first row sits at centerY - 67.
                    drawScrollText(g, currentText, 16, 5, width - 32, 0, 0, 0, false);
                    int x = centerX;
                    int lineStep = renderer.charHeights[0] + (renderer.charHeights[0] >> 2);
                    for (index = 0; index < lineCount; index++) {
                        int lineY = centerY - (((lineCount - 1) * lineStep) >> 1) + (index * lineStep);
                        int line = (selected * lineCount) + index;
                        if (line < textLines.length) {
                            renderer.drawBytes(g, textLines[line], x, lineY, 3, 0);
                        }
                    }
                    int arrowX = width - (10 + game.hudRegions[15][2]);
                    int baseY = height - 5;
                    // The page arrows and the n/m counter line up leftward from near the right
                    // edge, all moved 175 pixels left. The right arrow hides on the last page and
                    // the left arrow on the first, and prompts 17 and 18 have no counter.
                    if (selected != maxIndex) {
                        renderer.drawImageClipped(g, game.hudImage, arrowX - 175, baseY - game.hudRegions[15][3], game.hudRegions[15][0], game.hudRegions[15][1], game.hudRegions[15][2], game.hudRegions[15][3]);
                    }
                    if (screen != 17 && screen != 18) {
                        String s = (selected + 1) + "/" + (maxIndex + 1);
                        arrowX -= s.length() * renderer.charWidths[0] + game.hudRegions[15][2];
                        renderer.drawText(g, s, arrowX - 175, baseY, 36, 0);
                    }
                    int leftX = arrowX - game.hudRegions[15][2] * 2;
                    if (selected != 0) {
                        renderer.drawImageClipped(g, game.hudImage, leftX - 175, baseY - game.hudRegions[14][3], game.hudRegions[14][0], game.hudRegions[14][1], game.hudRegions[14][2], game.hudRegions[14][3]);
                    }
                }
            } else {
                // Maps each language row to a flag cell in the flag sheet. The sheet is 5 cells
                // wide and cells are 45 by 27 pixels. game.languageCount must not exceed 6.
                int[] flagIds = {1, 5, 21, 22, 23, 24};
                // Language list: one row per language, 37 pixels apart from centerY - 101, each
                // with its flag. The selected row is drawn again with a frame around its flag.
                drawScrollText(g, currentText, 16, 5, width - 32, 0, 0, 0, false);
                int x = centerX - 65;
                int top = (centerY - 111) + 10;
                index = 0;
                while (index < game.languageCount) {
                    int flag = flagIds[index];
                    renderer.drawImageClipped(g, game.flagImage, x, top + (index * 37), flag % 5 * 45, flag / 5 * 27, 45, 27);
                    renderer.drawBytes(g, labels[index], x + 45 + 15, top + (index * 37), 20, 0);
                    index += 1;
                }
                int markX = centerX - 65;
                int markTop = (centerY - 111) + 10;
                int flag = flagIds[selected];
                renderer.drawFrame(g, markX - 1, markTop + selected * 37 - 1, 45, 27, 16777215);
                renderer.drawImageClipped(g, game.flagImage, markX, markTop + selected * 37, flag % 5 * 45, flag / 5 * 27, 45, 27);
                renderer.drawBytes(g, labels[selected], markX + 45 + 15, markTop + selected * 37, 20, 0);
            }
        }
        // Paused frames keep timer still, so entry animations resume where they stopped.
        if (!game.paused) {
            game.timer++;
        }
    }

    /**
     * Applies one key to the current screen: it moves the cursor with wrap or clamp, changes
     * settings, or picks the next state through setState. Nothing happens for key 0 or while input
     * is locked.
     */
    public final void handleKey(int keyCode, int screen) {
        if (keyCode != 0 && !game.inputLocked) {
            if (screen == 2) {
                if (keyCode == game.keyUp || keyCode == game.keyDown) {
                    lastSelected = selected;
                    // selected is a byte; the range checks below wrap it between 0 and 6.
                    selected += keyCode == game.keyUp ? -1 : 1;
                    // Without the link row, cursor value 5 is skipped in the direction of travel:
                    // down from 4 lands on 6, and up from 6 lands on 4.
                    if (!game.linkEnabled && selected == 5) {
                        if (keyCode == game.keyDown) {
                            selected++;
                        } else {
                            selected--;
                        }
                    }
                    // Up from 0 gives 6 and down from 6 gives 0, so 0 and 6 are neighbours even
                    // with the link row hidden.
                    if (selected < 0) {
                        selected = 6;
                    } else if (selected > 6) {
                        selected = 0;
                    }
                    // timer 3 makes the highlight draw at the new row at once.
                    game.timer = 3;
                } else if (keyCode == game.keyFire || keyCode == game.keySelect) {
                    // Row 0 sets gameMode 0 and opens match setup (5), and row 1 sets gameMode 1
                    // and opens the career menu (8). Row 2 opens options (13), row 3 the page list
                    // (14) and row 4 the info page (15). Row 5 opens the link and row 6 the exit
                    // prompt (17).
                    if (selected == 1) {
                        game.gameMode = 1;
                        setState(8, 0, 0);
                    } else if (selected == 0) {
                        game.gameMode = 0;
                        setState(5, 0, 0);
                    } else if (selected == 2) {
                        setState(13, 0, 0);
                    } else if (selected == 3) {
                        setState(14, 0, 0);
                    } else if (selected == 4) {
                        setState(15, 0, 0);
                    } else if (selected == 5) {
                        openUrl(url);
                    } else if (selected == 6) {
                        setState(17, 0, 0);
                    }
                    // Stored after any choice, so the main menu reopens on this row.
                    savedSelected = selected;
                }
            } else if (screen == 8) {
                if (keyCode == game.keyUp || keyCode == game.keyDown) {
                    selected += keyCode == game.keyUp ? -1 : 1;
                    if (selected < 0) {
                        // Wraps over 0 to careerStarted, so with careerStarted 0 only item 0 can be
                        // chosen.
                        selected = (byte) game.careerStarted;
                    } else if (selected > game.careerStarted) {
                        selected = 0;
                    }
                    game.timer = 3;
                } else if (keyCode == game.keyBack) {
                    setState(2, 0, 0);
                } else if (keyCode == game.keyFire || keyCode == game.keySelect) {
                    if (selected == 0) {
                        // A first new game saves a fresh career; the confirm sets careerStarted. When
                        // a game already exists, choosing new game goes to the overwrite prompt (18).
                        if (game.careerStarted == 0) {
                            // Progress is handled with 0 and then 1, the same pair screen 18 uses
                            // for an overwrite.
                            game.careerStarted = 1;
                            game.handleProgress(0);
                            game.handleProgress(1);
                            setState(6, 0, 0);
                        } else {
                            selected = 0;
                            setState(18, 0, 0);
                        }
                    } else if (game.careerStarted == 0) {
                        setState(6, 0, 0);
                    } else {
                        setState(7, 0, 0);
                    }
                }
            } else if (screen == 13) {
                if (keyCode == game.keyUp || keyCode == game.keyDown) {
                    selected += keyCode == game.keyUp ? -1 : 1;
                    if (selected < 0) {
                        selected = 3;
                    } else if (selected > 3) {
                        selected = 0;
                    }
                    game.timer = 3;
                } else if (keyCode == game.keyBack) {
                    setState(2, 0, 0);
                    // Leaving options saves the settings record.
                    game.persistSettings(1);
                } else if (keyCode == game.keyLeft || keyCode == game.keyRight || keyCode == game.keyFire || keyCode == game.keySelect) {
                    // Left and right also fall through to the toggles below, so the music and
                    // difficulty rows change with either the arrows or the fire and select keys.
                    if (keyCode == game.keyFire || keyCode == game.keySelect) {
                        // Fire or select opens control layouts (20) on row 0 and the language list
                        // (21) on row 3. subSelected remembers the row for the return.
                        if (selected == 0) {
                            setState(20, 0, 0);
                        } else if (selected == 3) {
                            setState(21, 0, 0);
                        }
                        subSelected = selected;
                    }
                    // Row 1 flips soundEnabled between 0 and 1 on any of these keys.
                    if (selected == 1) {
                        game.soundEnabled = game.soundEnabled == 0 ? 1 : 0;
                    } else if (selected == 2) {
                        // Left lowers difficulty, and right, fire or select raise it, wrapping in
                        // 0-2, so 2 plus right gives 0. applyDifficulty runs after every change.
                        game.difficulty += keyCode == game.keyLeft ? -1 : 1;
                        if (game.difficulty < 0) {
                            game.difficulty = 2;
                        } else if (game.difficulty > 2) {
                            game.difficulty = 0;
                        }
                        game.applyDifficulty();
                    }
                }
            } else if (screen == 14) {
                if (keyCode == game.keyUp || keyCode == game.keyDown) {
                    selected += keyCode == game.keyUp ? -1 : 1;
                    if (selected < 0) {
                        selected = 5;
                    } else if (selected > 5) {
                        selected = 0;
                    }
                    game.timer = 3;
                } else if (keyCode == game.keyBack) {
                    setState(2, 0, 0);
                } else if (keyCode == game.keyFire || keyCode == game.keySelect) {
                    // Rows 0-5 open pages 22-27 in order, and subSelected keeps the row.
                    if (selected == 0) {
                        setState(22, 0, 0);
                    } else if (selected == 1) {
                        setState(23, 0, 0);
                    } else if (selected == 2) {
                        setState(24, 0, 0);
                    } else if (selected == 3) {
                        setState(25, 0, 0);
                    } else if (selected == 4) {
                        setState(26, 0, 0);
                    } else if (selected == 5) {
                        setState(27, 0, 0);
                    }
                    subSelected = selected;
                }
            } else if (screen == 22 || screen == 23 || screen == 24 || screen == 25 || screen == 26 || screen == 27 || screen == 15) {
                // Pages are clamped, not wrapped: left at page 0 and right at maxIndex do nothing.
                if (keyCode == game.keyLeft || keyCode == game.keyRight) {
                    selected += keyCode == game.keyLeft ? -1 : 1;
                    if (selected < 0) {
                        selected = 0;
                    } else if (selected > maxIndex) {
                        selected = (byte) maxIndex;
                    }
                } else if (keyCode == game.keyBack) {
                    // The info page returns to the main menu. The other pages return to the page
                    // list, whose enterScreen takes the cursor from subSelected.
                    if (screen == 15) {
                        setState(2, 0, 0);
                    } else {
                        selected = 3;
                        setState(14, 0, 0);
                    }
                }
            } else if (screen == 17) {
                // Key codes are compared with '1' and '2', the values of Canvas.KEY_NUM1 and
                // KEY_NUM2. Key 1 saves settings and ends the MIDlet with notifyDestroyed, and key
                // 2 returns to the main menu.
                if (keyCode == '1') {
                    game.persistSettings(1);
                    game.midlet.notifyDestroyed();
                } else if (keyCode == '2') {
                    setState(2, 0, 0);
                }
            } else if (screen == 18) {
                if (keyCode == '1') {
                    // Overwriting a saved game resets ranking and careerStarted, saves, then goes
                    // to player select.
                    game.ranking = 1000;
                    game.careerStarted = 1;
                    game.handleProgress(0);
                    game.handleProgress(1);
                    setState(6, 0, 0);
                } else if (keyCode == game.keyBack || keyCode == '2') {
                    // Back or key 2 returns to the career menu (8) and leaves the career
                    // untouched.
                    setState(8, 0, 0);
                }
            } else if (screen == 20) {
                // Left and right cycle the three layouts with wrap.
                if (keyCode == game.keyLeft || keyCode == game.keyRight) {
                    selected += keyCode == game.keyLeft ? -1 : 1;
                    if (selected < 0) {
                        selected = 2;
                    } else if (selected > 2) {
                        selected = 0;
                    }
                } else if (keyCode == game.keyBack || keyCode == game.keyFire || keyCode == game.keySelect) {
                    if (keyCode == game.keyFire || keyCode == game.keySelect) {
                        // Fire and select apply the layout. Back leaves without changing it. Either
                        // way, options opens with the cursor on row 2.
                        game.controlMode = selected;
                    }
                    selected = 2;
                    setState(13, 0, 0);
                    // Settings are saved on every exit from this screen, whether or not the layout
                    // changed.
                    game.persistSettings(1);
                }
            } else if (screen == 21) {
                if (keyCode == game.keyUp || keyCode == game.keyDown) {
                    selected += keyCode == game.keyUp ? -1 : 1;
                    if (selected < 0) {
                        selected = (byte) (game.languageCount - 1);
                    } else if (selected > game.languageCount - 1) {
                        selected = 0;
                    }
                } else if (keyCode == game.keyBack || keyCode == game.keyFire || keyCode == game.keySelect) {
                    if (keyCode == game.keyFire || keyCode == game.keySelect) {
                        game.languageId = selected;
                        // The language file is loaded as soon as the choice is made, so options
                        // reopens in the new language.
                        renderer.loadText("DataQvga/lang_" + game.languageId + ".txt", 1);
                    }
                    selected = 2;
                    setState(13, 0, 0);
                    game.persistSettings(1);
                }
            } else if (screen == 19) {
                if (keyCode == game.keyUp || keyCode == game.keyDown) {
                    selected += keyCode == game.keyUp ? -1 : 1;
                    if (selected < 0) {
                        selected = (byte) (game.languageCount - 1);
                    } else if (selected > game.languageCount - 1) {
                        selected = 0;
                    }
                } else if (keyCode == game.keyFire || keyCode == game.keySelect) {
                    // languageChosen 1 stops the intro from sending later starts to this picker.
                    game.languageChosen = 1;
                    game.languageId = selected;
                    renderer.loadText("DataQvga/lang_" + game.languageId + ".txt", 1);
                    selected = 0;
                    setState(2, 0, 0);
                    game.persistSettings(1);
                }
            } else if (screen == 5) {
                if (keyCode == game.keyUp || keyCode == game.keyDown) {
                    // The range is 0 to optionCount - 2, wrapping at both ends.
                    selected += keyCode == game.keyUp ? -1 : 1;
                    if (selected < 0) {
                        selected = (byte) (optionCount - 2);
                    } else if (selected > optionCount - 2) {
                        selected = 0;
                    }
                    game.timer = 3;
                } else if (keyCode == game.keyLeft || keyCode == game.keyRight) {
                    if (selected == 0) {
                        // setCount cycles through 3-7 with wrap, so 7 plus right gives 3 and 3
                        // plus left gives 7. opponentLevel and courtType below cycle through 0-3.
                        game.setCount += keyCode == game.keyLeft ? -1 : 1;
                        if (game.setCount < 3) {
                            game.setCount = 7;
                        } else if (game.setCount > 7) {
                            game.setCount = 3;
                        }
                    } else if (selected == 1) {
                        game.opponentLevel += keyCode == game.keyLeft ? -1 : 1;
                        if (game.opponentLevel < 0) {
                            game.opponentLevel = 3;
                        } else if (game.opponentLevel > 3) {
                            game.opponentLevel = 0;
                        }
                    } else if (selected == 2) {
                        game.courtType += keyCode == game.keyLeft ? -1 : 1;
                        if (game.courtType < 0) {
                            game.courtType = 3;
                        } else if (game.courtType > 3) {
                            game.courtType = 0;
                        }
                    }
                } else if (keyCode == game.keyFire || keyCode == game.keySelect) {
                    setState(6, 0, 0);
                } else if (keyCode == game.keyBack) {
                    // Back goes to the main menu for gameMode 0, and to the career menu otherwise.
                    if (game.gameMode == 0) {
                        setState(2, 0, 0);
                    } else {
                        setState(8, 0, 0);
                    }
                }
            } else if (screen == 28) {
                // Key 1 confirms. With gameMode 0 it marks the match as confirmed and opens
                // pre-match (9). In career mode it starts the career, handles progress and opens
                // the career map, where pendingReset puts the cursor on slot 0.
                if (keyCode == '1') {
                    if (game.gameMode == 0) {
                        confirmed = true;
                        setState(9, 0, 0);
                    } else {
                        pendingReset = true;
                        game.careerStarted = 1;
                        game.handleProgress(1);
                        setState(7, 0, 0);
                    }
                } else if (keyCode == '2') {
                    // Key 2 reopens player select, whose enterScreen resets stage, so the choice
                    // starts over.
                    setState(6, 0, 0);
                }
            } else if (screen == 6) {
                if (keyCode == game.keyLeft || keyCode == game.keyRight) {
                    // Browsing wraps through profiles 0-24 during stages 0 and 1.
                    if (this.stage == 0 || this.stage == 1) {
                        selected += keyCode == game.keyLeft ? -1 : 1;
                        if (selected < 0) {
                            selected = 24;
                        } else if (selected > 24) {
                            selected = 0;
                        }
                    }
                } else if (keyCode == game.keyBack) {
                    // Back works only before a player is chosen, and it returns gameMode to 0.
                    if (this.stage == 0) {
                        setState(2, 0, 0);
                        game.gameMode = 0;
                    }
                } else if (keyCode == game.keyFire || keyCode == game.keySelect) {
                    // Career mode takes the profile from rally.scaledProfile with level 1 and goes
                    // straight to stage 2 and the confirmation. gameMode 0 stores the profile and
                    // moves to stage 1, where paintScreen spins for the opponent.
                    if (game.gameMode == 1) {
                        if (this.stage == 0) {
                            game.playerIndex = selected;
                            game.selectedProfiles[this.stage] = rally.scaledProfile(game.profiles[game.playerIndex], 1);
                            this.stage = 2;
                            rally.writeStats();
                            setState(28, 0, 0);
                        }
                    } else if (this.stage == 0) {
                        game.playerIndex = selected;
                        game.selectedProfiles[this.stage] = game.profiles[game.playerIndex];
                        this.stage++;
                    }
                }
            } else if (screen == 9) {
                // Fire or select locks input and sets wipeState 1; no setState happens here.
                if (keyCode == game.keySelect || keyCode == game.keyFire) {
                    game.inputLocked = true;
                    game.wipeState = 1;
                } else if (keyCode == game.keyBack) {
                    // Back from a confirmed gameMode 0 match lowers courtType by one and reopens
                    // player select. Back from a career match returns to the map.
                    if (confirmed) {
                        game.courtType--;
                        setState(6, 0, 0);
                    } else {
                        setState(7, 0, 0);
                    }
                }
            } else if (screen == 7) {
                if (keyCode == game.keyLeft || keyCode == game.keyRight || keyCode == game.keyUp || keyCode == game.keyDown) {
                    // Right and down move forward, and left and up move back, wrapping through
                    // slots 0-10.
                    selected += keyCode != game.keyLeft && keyCode != game.keyUp ? 1 : -1;
                    if (selected < 0) {
                        selected = 10;
                    } else if (selected > 10) {
                        selected = 0;
                    }
                    // Repaints so the select label follows unlocked for the new slot.
                    paintBackground(game.backGraphics, 7);
                } else if (keyCode == game.keyFire || keyCode == game.keySelect) {
                    // slotIndex is stored for every choice. Slot 8 opens the shop (12) and slot 10
                    // training (10). Slot 9 starts practice directly when unlocked, and any other
                    // unlocked slot opens pre-match (9).
                    game.slotIndex = selected;
                    if (selected == 8) {
                        setState(12, 0, 0);
                    } else if (selected == 9) {
                        // Practice skips the pre-match screen: input is locked, wipeSide is forced
                        // to 2, wipeState is set, and the prize comes from row 0 of slot 9.
                        if (unlocked[selected]) {
                            game.inputLocked = true;
                            game.practiceMode = true;
                            game.wipeSide = 2;
                            game.wipeState = 1;
                            game.prizeAmount = careerTable[9][0][8];
                        }
                    } else if (selected == 10) {
                        setState(10, 0, 0);
                    } else if (unlocked[selected]) {
                        confirmed = false;
                        game.slotIndex = selected;
                        game.practiceMode = false;
                        setState(9, 0, 0);
                    }
                } else if (keyCode == game.keyBack) {
                    // Back releases the career tables, returns to the main menu and handles
                    // progress.
                    game.releaseTables(0);
                    setState(2, 0, 0);
                    game.handleProgress(1);
                }
            } else if (screen == 10) {
                // Left and right swap to equipment (11).
                if (keyCode == game.keyLeft || keyCode == game.keyRight) {
                    setState(11, 0, 0);
                } else if (keyCode == game.keyUp || keyCode == game.keyDown) {
                    // The cursor is clamped to 0-3, so page stays 0 and lastSelected equals
                    // selected.
                    selected += keyCode == game.keyUp ? -1 : 1;
                    if (selected < 0) {
                        selected = 0;
                    } else if (selected > 3) {
                        selected = 3;
                    }
                    lastSelected = (byte) (selected % 4);
                    page = (byte) (selected / 4);
                } else if (keyCode == game.keyFire || keyCode == game.keySelect) {
                    // List rows 2 and 3 map to skills 3 and 4. The cost is 1 below 50, 2 from 50
                    // and 3 from 70, and a raise needs enough points and a level below 100. For
                    // example level 72 with 5 points costs 3 and leaves 2.
                    int level = selected;
                    if (level > 1) {
                        level++;
                    }
                    int cost = 1;
                    if (game.skillLevels[level] >= 50) {
                        cost = 2;
                    }
                    if (game.skillLevels[level] >= 70) {
                        cost = 3;
                    }
                    if (game.skillPoints >= cost && game.skillLevels[level] < 100) {
                        if (level == 0) {
                            game.skillLevels[level]++;
                        } else if (level == 1) {
                            // Raising skill 1 also raises skill 2 by one for the same cost, and
                            // handleProgress(1) runs after every raise.
                            game.skillLevels[level]++;
                            game.skillLevels[level + 1]++;
                        } else {
                            game.skillLevels[level]++;
                        }
                        game.skillPoints -= cost;
                        game.handleProgress(1);
                    }
                } else if (keyCode == game.keyBack) {
                    setState(7, 0, 0);
                    game.handleProgress(1);
                }
            } else if (screen == 11) {
                int itemTotal = game.itemLevels.length;
                if (keyCode == game.keyLeft || keyCode == game.keyRight) {
                    setState(10, 0, 0);
                } else if (keyCode == game.keyBack) {
                    game.handleProgress(1);
                    setState(7, 0, 0);
                } else if (keyCode == game.keyUp || keyCode == game.keyDown) {
                    // The cursor selects a page of two items and is clamped to 0 through
                    // (itemTotal - 2) / 2, so 8 items give pages 0-3.
                    selected += keyCode == game.keyUp ? -1 : 1;
                    if (selected < 0) {
                        selected = 0;
                    } else if (selected > (itemTotal - 2) / 2) {
                        selected = (byte) ((itemTotal - 2) / 2);
                    }
                }
            } else if (screen == 12) {
                int itemTotal = game.itemLevels.length;
                if (keyCode == game.keyUp || keyCode == game.keyDown) {
                    // The cursor is frozen while a purchase prompt is open. Otherwise it is
                    // clamped to the items, and each move rewraps that item's description into
                    // textLines.
                    if (!confirming) {
                        selected += keyCode == game.keyUp ? -1 : 1;
                        if (selected < 0) {
                            selected = 0;
                        } else if (selected > itemTotal - 1) {
                            selected = (byte) (itemTotal - 1);
                        }
                        lastSelected = (byte) (selected % 4);
                        page = (byte) (selected / 4);
                        loadSelectedText(selected);
                    }
                } else if (keyCode == game.keyBack) {
                    confirming = false;
                    setState(7, 0, 0);
                } else if (keyCode == game.keyFire || keyCode == game.keySelect) {
                    // Fire opens the prompt: confirming is set and the chrome is repainted with
                    // only the back label. purchaseItem(46) then shows message 46 unless the item
                    // is at its last level or unaffordable.
                    confirming = true;
                    enterScreen(screen);
                    paintBackground(game.backGraphics, 2);
                    drawLabel(game.backGraphics, 1, game.keyBack, 0);
                    purchaseItem(46);
                } else if (keyCode == '1') {
                    // Key 1 buys only while the prompt is open; either way the full chrome with
                    // both labels is repainted.
                    if (confirming) {
                        purchaseItem(45);
                        game.handleProgress(1);
                    }
                    paintBackground(game.backGraphics, 2);
                    drawLabel(game.backGraphics, 1, game.keyBack, 0);
                    drawLabel(game.backGraphics, 4, game.keySelect, 0);
                } else if (keyCode == '2') {
                    // Key 2 closes an open prompt and shows message 44.
                    if (confirming) {
                        confirming = false;
                        purchaseItem(44);
                    }
                    paintBackground(game.backGraphics, 2);
                    drawLabel(game.backGraphics, 1, game.keyBack, 0);
                    drawLabel(game.backGraphics, 4, game.keySelect, 0);
                }
            }
            // Cleared only when the key was handled; key 0 and locked input leave lastKey as it
            // was.
            game.lastKey = 0;
        }
    }

    /**
     * Draws the stat pips. At stage 0 only the browsed profile is shown, scaled by sizeLevel.
     * Later stages compare the stored player on the left with the browsed profile on the right,
     * scaled by opponentLevel. Right-hand pips appear only in quick match (gameMode 0).
     */
    public final void paintStatPips(Graphics g) {
        Frame leftProfile = new Frame();
        Frame rightProfile = null;
        leftProfile = new Frame();
        rightProfile = null;
        int pipsL = 0;
        int pipsR = 0;
        // sizeLevel is 1 in career mode (gameMode 1) and 2 otherwise.
        int sizeLevel = 2;
        if (game.gameMode == 1) {
            sizeLevel = 1;
        }
        if (stage <= 0) {
            leftProfile = rally.scaledProfile(game.profiles[selected], sizeLevel);
            rightProfile = null;
        } else {
            leftProfile = game.selectedProfiles[0];
            rightProfile = rally.scaledProfile(game.profiles[selected], game.opponentLevel);
        }
        for (index = 0; index < 5; index++) {
            // Bars are a pip height plus 6 apart here, one more than on screen 9, and bar 0
            // carries the heading.
            int barY = height - (game.hudRegions[1][3] + (game.hudRegions[16][3] + 6) * 5) + (game.hudRegions[16][3] + 6) * index;
            if (index == 0) {
                renderer.fillArea(g, 5, barY - 7, width - 10, game.hudRegions[16][3], 0);
                renderer.drawBytes(g, labels[1], centerX, barY - 11, 17, 0);
            } else if (index > 0) {
                renderer.fillArea(g, 5, barY, width - 10, game.hudRegions[16][3], 0);
                renderer.drawBytes(g, labels[index + 1], centerX, barY - 4, 17, 0);
            }
            int pipW = game.hudRegions[16][2];
            int pipH = game.hudRegions[16][3];
            if (index == 1) {
                if (stage <= 0) {
                    pipsL = leftProfile.power;
                } else {
                    pipsL = leftProfile.power;
                    pipsR = rightProfile.power;
                }
            } else if (index == 2) {
                int rightSpeed = 0;
                int leftSpeed;
                if (stage <= 0) {
                    leftSpeed = leftProfile.speed;
                } else {
                    leftSpeed = leftProfile.speed;
                    rightSpeed = rightProfile.speed;
                }
                pipsL = leftSpeed;
                pipsR = rightSpeed;
            } else if (index == 3) {
                if (stage <= 0) {
                    pipsL = leftProfile.accuracy;
                } else {
                    pipsL = leftProfile.accuracy;
                    pipsR = rightProfile.accuracy;
                }
            } else if (index == 4) {
                if (stage <= 0) {
                    pipsL = leftProfile.reach;
                } else {
                    pipsL = leftProfile.reach;
                    pipsR = rightProfile.reach;
                }
            }
            // At most 10 pips per side are drawn, so larger stats show as 10.
            for (row = 0; row < 10; row++) {
                if (pipsL > row) {
                    renderer.drawImageClipped(g, game.hudImage, centerX - 22 - (pipW + 1) * row - pipW, barY, game.hudRegions[16][0], game.hudRegions[16][1], pipW, pipH);
                }
                if (game.gameMode == 0 && pipsR > row) {
                    renderer.drawImageClipped(g, game.hudImage, centerX + 22 + (pipW + 1) * row, barY, game.hudRegions[16][0], game.hudRegions[16][1], pipW, pipH);
                }
            }
        }
        // Career mode also prints the player's rating 118 pixels above the bottom, left of centre.
        if (game.gameMode == 1) {
            int ratingY = height - 75;
            int digits = renderer.countDigits(game.rating);
            int ratingX = 35 + (renderer.charWidths[0] * digits >> 1);
            renderer.drawNumber(g, game.rating, ratingX, ratingY - 43, 0, true);
        }
    }

    /**
     * Prepares a career match from the slot's current row of careerTable. It picks an opponent
     * profile in the row's tier, draws an opponent rating, copies the row's settings into game and
     * rally, and builds the header title in currentText. Outside career mode it only takes
     * screenText[0] as the title, so screenText must be loaded first.
     */
    public final void setupCareerMatch() {
        if (game.gameMode == 1) {
            int searching = 1;
            int low = 0;
            int high = 0;
            // The round is clamped to the slot's last row and to at least 0, so a slot with no
            // rows reads row 0.
            int level = game.tournamentRounds[game.slotIndex];
            if (game.stageCounts[game.slotIndex] <= level) {
                level = game.stageCounts[game.slotIndex] - 1;
            }
            if (level < 0) {
                level = 0;
            }
            // the event's tier limits which profiles may be drawn as opponent
            int tier;
            // Tier to profile range: tier 0 allows any of 0-24, tier 1 allows 6-10, tier 2 allows
            // 11-14, tier 3 allows 15-19 and tier 4 allows 20-24. Any other tier leaves both
            // bounds at 0.
            if ((tier = careerTable[game.slotIndex][level][6]) == 0) {
                low = 0;
                high = 24;
            } else if (tier == 1) {
                low = 6;
                high = 10;
            } else if (tier == 2) {
                low = 11;
                high = 14;
            } else if (tier == 3) {
                low = 15;
                high = 19;
            } else if (tier == 4) {
                low = 20;
                high = 24;
            }
            // Draws until the pick differs from playerIndex; the loop ends only once
            // renderer.random returns another profile in the range.
            while (searching != 0) {
                int pick = renderer.random(low, high);
                if (game.playerIndex != pick) {
                    game.opponentIndex = (byte) pick;
                    searching = 0;
                }
            }
            // The opponent rating is drawn within 15 of the player's, and a value below 1 becomes
            // 2.
            game.opponentRating = (byte) renderer.random(game.rating - 15, game.rating + 15);
            if (game.opponentRating < 1) {
                game.opponentRating = 2;
            }
            game.targetSlot = (byte) careerTable[game.slotIndex][level][3];
            game.currentSlot = (byte) careerTable[game.slotIndex][level][2];
            game.resetRound = (byte) careerTable[game.slotIndex][level][4];
            game.descriptionId = (byte) careerTable[game.slotIndex][level][11];
            game.resultType = (byte) careerTable[game.slotIndex][level][12];
            game.opponentLevel = (byte) careerTable[game.slotIndex][level][7];
            game.prizeAmount = careerTable[game.slotIndex][level][8];
            game.winRatingDrop = (byte) careerTable[game.slotIndex][level][9];
            game.lossRatingRise = (byte) careerTable[game.slotIndex][level][10];
            rally.eventWeight = (byte) careerTable[game.slotIndex][level][13];
            rally.eventThreshold = (byte) careerTable[game.slotIndex][level][14];
            rally.eventBase = (byte) careerTable[game.slotIndex][level][15];
            rally.eventCount = (byte) careerTable[game.slotIndex][level][16];
            // Column 16 is the rule count. Rule values follow from column 17, so each row needs at
            // least 17 + eventCount columns.
            rally.events = new int[rally.eventCount];
            for (index = 0; index < rally.eventCount; index++) {
                rally.events[index] = careerTable[game.slotIndex][level][17 + index];
            }
            // Result type 3 draws its scenery from 2, 5, 8 and 11 and raises the prize with
            // scoreBonus. It also sets opponentLevel to 3 minus rating / 30, capped at 3, so
            // rating 45 gives 2 and rating 100 gives 0.
            if (game.resultType == 3) {
                int[] surfaces = {2, 5, 8, 11};
                game.sceneryType = (byte) surfaces[renderer.random(0, surfaces.length - 1)];
                game.prizeAmount = scoreBonus(game.prizeAmount, game.resultType, false);
                int tierCap;
                if ((tierCap = game.rating / 30) > 3) {
                    tierCap = 3;
                }
                game.opponentLevel = (byte) (3 - tierCap);
            } else {
                game.sceneryType = (byte) careerTable[game.slotIndex][level][0];
            }
            // setCount always comes from column 1, after the rest of the row.
            game.setCount = (byte) careerTable[game.slotIndex][level][1];

            byte[] prefix = null;
            byte[] suffix = null;
            byte goalType = game.resultType;
            byte descriptionId = game.descriptionId;
            currentText = null;
            textLines = null;
            choiceText = null;
            // The title texts are read fresh: text 86 holds descriptions and text 87 goal names,
            // the same ids screen 7 reads.
            textLines = renderer.readLines(86, 1);
            choiceText = renderer.readLines(87, 1);
            // Goal types 1, 2 and 4 build a title from the slot number. Goal type 3 joins the
            // description and goal texts. Any other goal type shows the description alone.
            if (goalType != 1 && goalType != 2 && goalType != 4) {
                prefix = textLines[descriptionId];
                if (game.resultType == 3) {
                    suffix = choiceText[goalType];
                }
            } else {
                // Goal type 4 always shows description 12 followed by the slot number. Types 1 and
                // 2 show description 14 at the target slot, 13 one slot before it, and 12 with the
                // number otherwise. For example slot 3 with target 5 gives text 12 followed by "
                // 3".
                if (goalType == 4) {
                    descriptionId = 12;
                    suffix = (game.currentSlot + "").getBytes();
                } else if (game.currentSlot == game.targetSlot) {
                    descriptionId = 14;
                } else if (game.currentSlot == game.targetSlot - 1) {
                    descriptionId = 13;
                } else {
                    descriptionId = 12;
                    suffix = (game.currentSlot + "").getBytes();
                }
                prefix = textLines[descriptionId];
            }
            currentText = null;
            // With a suffix the title is prefix, one space, then suffix; otherwise the prefix
            // array itself is used.
            if (suffix != null) {
                currentText = new byte[prefix.length + suffix.length + 1];
                System.arraycopy(prefix, 0, currentText, 0, prefix.length);
                currentText[prefix.length] = ' ';
                int start = prefix.length + 1;
                System.arraycopy(suffix, 0, currentText, start, suffix.length);
            } else {
                currentText = prefix;
            }
            return;
        }
        // Outside career mode the header is screenText[0], the first row of text 8 on screen 9.
        currentText = screenText[0];
    }

    /**
     * Loads shared player data: the two selectedProfiles slots, the 25 profiles and the country
     * names (text 34). Each part is skipped while it is non-null, so later calls keep earlier
     * selections.
     */
    public final void loadPlayerData() {
        if (game.selectedProfiles == null) {
            game.selectedProfiles = new Frame[2];
            for (index = 0; index < game.selectedProfiles.length; index++) {
                game.selectedProfiles[index] = new Frame();
            }
        }
        if (game.profiles == null) {
            // 25 profiles are read from player data. Each line gives a name and 10 values: flag,
            // palette, sprite, top, bottom, power, speed, spin, accuracy and reach.
            game.profiles = new Frame[25];
            renderer.loadText("DataQvga/playerdata.txt", 0);
            for (index = 0; index < game.profiles.length; index++) {
                game.profiles[index] = new Frame();
                // parseValues(index, 0) parses profile line index; readLine(0) then gives its name
                // and values[0] its numbers.
                renderer.parseValues(index, 0);
                game.profiles[index].name = renderer.readLine(0);
                game.profiles[index].flagIndex = (byte) renderer.values[0][0];
                game.profiles[index].paletteId = (byte) renderer.values[0][1];
                game.profiles[index].spriteId = (byte) renderer.values[0][2];
                game.profiles[index].topId = (byte) renderer.values[0][3];
                game.profiles[index].bottomId = (byte) renderer.values[0][4];
                game.profiles[index].power = (byte) renderer.values[0][5];
                game.profiles[index].speed = (byte) renderer.values[0][6];
                game.profiles[index].spin = (byte) renderer.values[0][7];
                game.profiles[index].accuracy = (byte) renderer.values[0][8];
                game.profiles[index].reach = (byte) renderer.values[0][9];
            }
        }
        if (game.countryNames == null) {
            game.countryNames = renderer.readLines(34, 1);
        }
    }

    /**
     * Adds a bonus to a prize. The boss case adds 250 for every 5 rounds of slot 9, so 12 rounds
     * give 500. Result type 3 adds 200 for each step that rating / 10, capped at 9, falls below 9:
     * rating 35 adds 1200, and rating 90 or more adds nothing. Any other case returns score
     * unchanged.
     */
    public final int scoreBonus(int score, int type, boolean isBoss) {
        int total = score;
        if (isBoss) {
            total = score + 250 * (game.tournamentRounds[9] / 5);
        } else if (type == 3) {
            int ratingTier;
            if ((ratingTier = game.rating / 10) > 9) {
                ratingTier = 9;
            }
            total = score + (9 - ratingTier) * 200;
        }
        return total;
    }

    /**
     * Replaces the ball and both players with fresh objects for menu animation. There is one ball
     * in slot 0, and both players are active at centerX + 65 with y 63 and 106, side 1 and facing
     * 1, with their last position equal to the start.
     */
    public final void resetPositions() {
        game.ballCount = 1;
        game.balls = null;
        game.balls = new Missile[game.ballCount];
        game.balls[0] = new Missile();
        game.balls[0].slot = 0;
        game.playerOne = null;
        game.playerTwo = null;
        game.playerOne = new PlayerState();
        game.playerTwo = new PlayerState();
        game.playerOne.active = 1;
        game.playerOne.x = centerX + 65;
        game.playerOne.y = 63;
        game.playerOne.side = 1;
        game.playerOne.direction = 0;
        game.playerOne.facing = 1;
        game.playerOne.lastX = game.playerOne.x;
        game.playerOne.lastY = game.playerOne.y;
        game.playerTwo.active = 1;
        game.playerTwo.x = centerX + 65;
        game.playerTwo.y = 106;
        game.playerTwo.side = 1;
        game.playerTwo.direction = 0;
        game.playerTwo.facing = 1;
        game.playerTwo.lastX = game.playerTwo.x;
        game.playerTwo.lastY = game.playerTwo.y;
    }

    /**
     * Reads record 0 of the layout file into game.hudRegions once: values[slot][0] rows of
     * values[slot][1] numbers, in row order. Every screen's chrome indexes this table, so it must
     * be loaded before any paintBackground call.
     */
    public final void loadMenuPosition(int slot) {
        if (game.hudRegions == null) {
            renderer.loadText("DataQvga/menuposition.txt", slot);
            renderer.parseValues(0, slot);
            game.hudRegions = new int[renderer.values[slot][0]][renderer.values[slot][1]];
            for (this.index = 0; this.index < renderer.values[slot][0]; this.index++) {
                for (this.column = 0; this.column < renderer.values[slot][1]; this.column++) {
                    game.hudRegions[this.index][this.column] = renderer.parseNumber(renderer.cursors[slot], slot);
                }
            }
        }
    }

    /**
     * Same pattern for record 2 into the byte table game.keypadRegions; the numbers are cast to
     * byte, so they must fit -128 to 127.
     */
    public final void loadIconLayout(int slot) {
        if (game.keypadRegions == null) {
            renderer.loadText("DataQvga/menuposition.txt", slot);
            renderer.parseValues(2, slot);
            game.keypadRegions = new byte[renderer.values[slot][0]][renderer.values[slot][1]];
            for (this.index = 0; this.index < renderer.values[slot][0]; this.index++) {
                for (this.row = 0; this.row < renderer.values[slot][1]; this.row++) {
                    game.keypadRegions[this.index][this.row] = (byte) renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
        }
    }

    /**
     * Loads the career map and shop tables, each only while it is null. Records 5 and 1 give the
     * icon slots and icon regions, record 6 the shop frame pieces, and itemdata.dat one record per
     * item into shopItemLayout [8][3][4]. Each item record must fit 3 rows of 4 numbers. The
     * layout file is reopened on every call, even when nothing is missing.
     */
    public final void loadLayouts(int slot) {
        renderer.loadText("DataQvga/menuposition.txt", 0);
        if (game.careerIconSlots == null) {
            renderer.parseValues(5, 0);
            game.careerIconSlots = new int[renderer.values[0][0]][renderer.values[0][1]];
            for (this.index = 0; this.index < renderer.values[0][0]; this.index++) {
                for (this.row = 0; this.row < renderer.values[0][1]; this.row++) {
                    game.careerIconSlots[this.index][this.row] = renderer.parseNumber(renderer.cursors[0], 0);
                }
            }
        }
        if (game.careerIconRegions == null) {
            renderer.parseValues(1, 0);
            game.careerIconRegions = new int[renderer.values[0][0]][renderer.values[0][1]];
            for (this.index = 0; this.index < renderer.values[0][0]; this.index++) {
                for (this.row = 0; this.row < renderer.values[0][1]; this.row++) {
                    game.careerIconRegions[this.index][this.row] = renderer.parseNumber(renderer.cursors[0], 0);
                }
            }
        }
        if (game.shopFrameRegions == null) {
            renderer.parseValues(6, slot);
            game.shopFrameRegions = new byte[renderer.values[slot][0]][renderer.values[slot][1]];
            for (this.index = 0; this.index < renderer.values[slot][0]; this.index++) {
                for (this.row = 0; this.row < renderer.values[slot][1]; this.row++) {
                    game.shopFrameRegions[this.index][this.row] = (byte) renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
        }
        if (game.shopItemLayout == null) {
            game.shopItemLayout = new int[8][3][4];
            renderer.loadText("DataQvga/itemdata.dat", slot);
            for (this.column = 0; this.column < game.shopItemLayout.length; this.column++) {
                renderer.parseValues(this.column, slot);
                for (this.index = 0; this.index < renderer.values[slot][0]; this.index++) {
                    for (this.row = 0; this.row < renderer.values[slot][1]; this.row++) {
                        game.shopItemLayout[this.column][this.index][this.row] = renderer.parseNumber(renderer.cursors[0], slot);
                    }
                }
            }
        }
    }

    public final void loadCellLayouts(int slot) {
        // The intro rectangle tables are released first. The two null checks below then always reload them
        // from the layout file.
        game.releaseTables(3);
        // Records 3 and 4 fill introBandRects and introPartRects; introPartRects is a byte table,
        // so its values must fit a byte.
        renderer.loadText("DataQvga/menuposition.txt", slot);
        if (game.introBandRects == null) {
            renderer.parseValues(3, slot);
            game.introBandRects = new int[renderer.values[slot][0]][renderer.values[slot][1]];
            for (this.index = 0; this.index < renderer.values[slot][0]; this.index++) {
                for (this.row = 0; this.row < renderer.values[slot][1]; this.row++) {
                    game.introBandRects[this.index][this.row] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
        }
        if (game.introPartRects == null) {
            renderer.parseValues(4, slot);
            game.introPartRects = new byte[renderer.values[slot][0]][renderer.values[slot][1]];
            for (this.index = 0; this.index < renderer.values[slot][0]; this.index++) {
                for (this.row = 0; this.row < renderer.values[slot][1]; this.row++) {
                    game.introPartRects[this.index][this.row] = (byte) renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
        }
    }

    /**
     * Rebuilds the career table from records 0-10 of careerdata.txt, one per slot, on every call.
     * Each record's row count goes into game.stageCounts. The table has 11 rows per slot and
     * record 0's column count, so no record may have more rows or columns than that. unlocked is
     * reallocated with every flag false.
     */
    public final void loadCareerData(int slot) {
        unlocked = null;
        game.stageCounts = null;
        careerTable = null;
        unlocked = new boolean[11];
        game.stageCounts = new byte[11];
        renderer.loadText("DataQvga/careerdata.txt", slot);
        if (careerTable == null) {
            renderer.parseValues(0, slot);
            game.stageCounts[0] = (byte) renderer.values[slot][0];
            careerTable = new int[11][11][renderer.values[slot][1]];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[0][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
            // Slots 1-10 repeat the same steps, each with its own record.
            renderer.parseValues(1, slot);
            game.stageCounts[1] = (byte) renderer.values[slot][0];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[1][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
            renderer.parseValues(2, slot);
            game.stageCounts[2] = (byte) renderer.values[slot][0];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[2][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
            renderer.parseValues(3, slot);
            game.stageCounts[3] = (byte) renderer.values[slot][0];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[3][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
            renderer.parseValues(4, slot);
            game.stageCounts[4] = (byte) renderer.values[slot][0];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[4][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
            renderer.parseValues(5, slot);
            game.stageCounts[5] = (byte) renderer.values[slot][0];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[5][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
            renderer.parseValues(6, slot);
            game.stageCounts[6] = (byte) renderer.values[slot][0];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[6][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
            renderer.parseValues(7, slot);
            game.stageCounts[7] = (byte) renderer.values[slot][0];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[7][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
            renderer.parseValues(8, slot);
            game.stageCounts[8] = (byte) renderer.values[slot][0];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[8][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
            renderer.parseValues(9, slot);
            game.stageCounts[9] = (byte) renderer.values[slot][0];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[9][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
            renderer.parseValues(10, slot);
            game.stageCounts[10] = (byte) renderer.values[slot][0];
            for (index = 0; index < renderer.values[slot][0]; index++) {
                for (column = 0; column < renderer.values[slot][1]; column++) {
                    careerTable[10][index][column] = renderer.parseNumber(renderer.cursors[0], slot);
                }
            }
        }
    }

    /**
     * Handles one shop step for the item under the cursor and picks the message shown: 49 when the
     * item is at its last level, 47 when money is short, otherwise the requested id. Only message
     * 45 with the prompt open buys: the level rises by one, capped at maxLevel, and that level's
     * price is taken. Items 5-7 can reach only level 0, and the others level 2.
     */
    public final void purchaseItem(int messageId) {
        int maxLevel = 5 <= selected && 7 >= selected ? 1 : 3;
        int nextLevel = game.itemLevels[selected] + 1;
        // At the level limit or without enough money the prompt closes and the chrome is repainted
        // with both labels.
        if (maxLevel <= nextLevel) {
            messageId = 49;
            confirming = false;
            paintBackground(game.backGraphics, 2);
            drawLabel(game.backGraphics, 1, game.keyBack, 0);
            drawLabel(game.backGraphics, 4, game.keySelect, 0);
        } else if (game.money < game.shopItemLayout[selected][nextLevel][3]) {
            messageId = 47;
            confirming = false;
            paintBackground(game.backGraphics, 2);
            drawLabel(game.backGraphics, 1, game.keyBack, 0);
            drawLabel(game.backGraphics, 4, game.keySelect, 0);
        } else if (messageId == 45 && confirming) {
            if (game.money >= game.shopItemLayout[selected][nextLevel][3]) {
                game.itemLevels[selected]++;
                if (game.itemLevels[selected] >= maxLevel) {
                    game.itemLevels[selected] = (byte) maxLevel;
                }
                // The price is read at the new level, which after the cap equals nextLevel, and
                // sound 6 plays for the purchase.
                byte boughtLevel = game.itemLevels[selected];
                game.money -= game.shopItemLayout[selected][boughtLevel][3];
                game.playSound(6, false, 0, true);
            } else {
                messageId = 47;
                paintBackground(game.backGraphics, 2);
                drawLabel(game.backGraphics, 1, game.keyBack, 0);
                drawLabel(game.backGraphics, 4, game.keySelect, 0);
            }
            confirming = false;
        }
        // Every path restarts the description ticker and timer and wraps the chosen message into
        // textLines at 112 pixels, which the shop's description box then scrolls.
        resetScroll(1);
        game.timer = 0;
        extraText = renderer.readLines(messageId, 1);
        textLines = renderer.splitRows(extraText[0], 112, renderer.charWidths[0]);
    }

    /**
     * Shows the description of shop item item from backupText, rewrapped into textLines at 112
     * pixels and scrolled from the start.
     */
    public final void loadSelectedText(int item) {
        // Wraps a copy of the item's description, so the renderer never works on backupText's own
        // array.
        byte[] copy = new byte[backupText[item].length];
        System.arraycopy(backupText[item], 0, copy, 0, backupText[item].length);
        resetScroll(1);
        game.timer = 0;
        textLines = renderer.splitRows(copy, 112, renderer.charWidths[0]);
    }

    /**
     * MIDlet.platformRequest returns true when the MIDlet must exit before the request can be
     * served; here notifyDestroyed runs either way. If the request throws, for example
     * ConnectionNotFoundException, the menu keeps running.
     */
    private void openUrl(String url) {
        try {
            if (game.midlet.platformRequest(url)) {
                game.midlet.notifyDestroyed();
            } else {
                game.midlet.notifyDestroyed();
            }
            return;
        } catch (Exception ex) {
            ex.getMessage();
            return;
        }
    }

    /**
     * Animates menu sprites: level 1 animates playerOne, and level 2 both players. An idle player
     * (action 0) counts idleTimer down. Below 0 it takes an action from renderer.random(0, 6) and
     * a wait from renderer.random(10, 20). game.balls[0] must exist, as resetPositions makes it.
     */
    public final void animateMenuPlayers(Graphics g, int level) {
        if (level >= 1) {
            if (game.playerOne.action == 0) {
                game.playerOne.idleTimer--;
                if (game.playerOne.idleTimer < 0) {
                    game.playerOne.idleTimer = (byte) renderer.random(10, 20);
                    game.playerOne.action = (byte) renderer.random(0, 6);
                }
            }
            rally.updatePlayer(game.playerOne, game.balls[0], 0, (byte) 0, true);
            game.paintPlayerOne(g);
            rally.animatePlayer(game.playerOne);
        }
        if (level >= 2) {
            if (game.playerTwo.action == 0) {
                game.playerTwo.idleTimer--;
                if (game.playerTwo.idleTimer < 0) {
                    game.playerTwo.idleTimer = (byte) renderer.random(10, 20);
                    game.playerTwo.action = (byte) renderer.random(0, 6);
                }
            }
            rally.updatePlayer(game.playerTwo, game.balls[0], 0, (byte) 1, true);
            game.paintPlayerTwo(g);
            rally.animatePlayer(game.playerTwo);
        }
    }

    /**
     * Drops every cached text array here and four of the canvas's text fields; a screen must
     * reload its text after this before drawing.
     */
    public final void clearText() {
        currentText = null;
        screenText = null;
        labels = null;
        textLines = null;
        extraText = null;
        choiceText = null;
        backupText = null;
        game.menuItems = null;
        game.menuValues = null;
        game.footerText = null;
        game.winnerLabel = null;
    }

    /**
     * Reads the label text from the renderer's resource. The select key label goes bottom-left
     * and the Back label bottom-right. Any other action is centred.
     */
    public final void drawLabel(Graphics g, int msgRscIndex, int action, int font) {
        // parseValues and readLine on slot 1 pick message msgRscIndex from the loaded text. In the
        // calls here, 4 gives the select label and 1 the back label.
        renderer.parseValues(msgRscIndex, 1);
        byte[] label = renderer.readLine(1);
        int x;
        if (action == game.keySelect) {
            // The select label is inset half a glyph plus 10 from the left, and the back label
            // half a glyph plus 9 from the right, both 5 pixels above the bottom.
            x = renderer.charWidths[font] / 2 + 10;
            renderer.drawBytes(g, label, x, height - 5, 32 | 4, font);
            return;
        }
        if (action == game.keyBack) {
            x = width - renderer.charWidths[font] / 2 - 9;
            renderer.drawBytes(g, label, x, height - 5, 32 | 8, font);
            return;
        }
        x = centerX;
        renderer.drawBytes(g, label, x, height - 5, 32 | 1, font);
    }

    /**
     * Replaces the ticker arrays with length zeroed slots, restarting every ticker from its first
     * step; frameCounter is not reset.
     */
    public final void resetScroll(int length) {
        scrollOffset = null;
        scrollIndex = null;
        scrollX = null;
        scrollY = null;
        scrollOffset = new int[length];
        scrollIndex = new int[length];
        scrollX = new int[length];
        scrollY = new int[length];
        for (int i = 0; i < length; i++) {
            scrollOffset[i] = 0;
            scrollIndex[i] = 0;
            scrollX[i] = 0;
        }
    }

    /**
     * Rolls lines upward through a box h high, one line per step ticks. Lines enter from the
     * bottom, scroll as a full window while any remain, then leave at the top, and the cycle
     * repeats every count + visible - 1 lines. When every line fits, all of them are drawn still
     * from y.
     */
    public final void drawScrollList(Graphics g, byte[][] lines, int x, int y, int w, int h, int font, int slot, int step, int tick, boolean ahead) {
        int count = lines.length;
        int visible = h / renderer.charHeights[font];
        int shown = tick / step + 1;
        // ahead starts the roll further along, at tick + visible - 3 rather than tick / step + 1.
        if (ahead) {
            shown = tick + (visible - 4) * step / step + 1;
            scrollIndex[slot] = shown % (count + visible - 1);
        } else {
            scrollIndex[slot] = shown % (count + visible - 1);
        }
        int drawCount = 0;
        if (visible > scrollIndex[slot]) {
            drawCount = scrollIndex[slot];
            scrollOffset[slot] = 0;
            shown = scrollIndex[slot];
        } else if (count >= scrollIndex[slot]) {
            // Full window: visible lines ending at line scrollIndex - 1.
            drawCount = visible;
            scrollOffset[slot] = scrollIndex[slot] - visible;
            shown = visible;
        } else if (count < scrollIndex[slot]) {
            // Leaving phase: the window runs past the last line, so only visible + count -
            // scrollIndex lines remain.
            drawCount = visible + count - scrollIndex[slot];
            scrollOffset[slot] = scrollIndex[slot] - visible;
            shown = visible;
        }
        if (visible >= lines.length) {
            for (int i = 0; i < lines.length; i++) {
                scrollX[slot] = x;
                scrollY[slot] = y + renderer.charHeights[font] * i;
                renderer.drawBytes(g, lines[i], scrollX[slot], scrollY[slot], 20, font);
            }
        } else {
            for (int i = 0; i < drawCount; i++) {
                scrollX[slot] = x;
                // Lines are placed from the top of the box down; while shown is below visible,
                // they are pushed toward the bottom.
                scrollY[slot] = y + renderer.charHeights[font] * visible - renderer.charHeights[font] * shown + renderer.charHeights[font] * i;
                if (i + scrollOffset[slot] < count) {
                    renderer.drawBytes(g, lines[i + scrollOffset[slot]], scrollX[slot], scrollY[slot], 20, font);
                }
            }
        }
    }

    /**
     * Draws text in a w-wide area. Text that fits is centred and still. Longer text runs as a
     * ticker that enters from the right edge, scrolls left until it has passed, and starts over
     * after text.length + visibleChars steps. Each step moves one glyph, and a step happens on
     * every second call.
     */
    public final void drawScrollText(Graphics g, byte[] text, int x, int y, int w, int h, int font, int slot, boolean resume) {
        int drawCount = 0;
        if (w > text.length * renderer.charWidths[font]) {
            renderer.drawBytes(g, text, x + (w >> 1), y, 16 | 1, font);
            return;
        }
        // For example 30 bytes with 8-pixel glyphs in w 208 give visibleChars 26 and cycle 56. At
        // step 10 the first 10 bytes start 128 pixels right of x, and at step 40 bytes 14-29 start
        // at x.
        int visibleChars = w / renderer.charWidths[font];
        int cycle = text.length * 2 + (visibleChars - text.length);
        // resume starts a fresh ticker 2 glyphs short of a full window, so the text shows almost
        // at once.
        if (resume && scrollIndex[slot] == 0) {
            scrollIndex[slot] = visibleChars - 2;
        }
        scrollY[slot] = y;
        if (visibleChars < scrollIndex[slot]) {
            scrollX[slot] = x + w - renderer.charWidths[font] * visibleChars;
        } else {
            scrollX[slot] = x + w - renderer.charWidths[font] * scrollIndex[slot];
        }
        if (visibleChars < scrollIndex[slot]) {
            drawCount = cycle - scrollIndex[slot];
            scrollOffset[slot] = scrollIndex[slot] - visibleChars;
        } else if (text.length >= scrollIndex[slot]) {
            drawCount = scrollIndex[slot];
            scrollOffset[slot] = 0;
        } else if (text.length < scrollIndex[slot]) {
            drawCount = text.length;
            scrollOffset[slot] = 0;
        }
        // drawCount is kept between 0 and visibleChars, so the copy below never exceeds the
        // window.
        if (drawCount < 0) {
            drawCount = 0;
        } else if (drawCount > visibleChars) {
            drawCount = visibleChars;
        }
        if (drawCount > 0) {
            byte[] visibleText = new byte[drawCount];
            System.arraycopy(text, scrollOffset[slot], visibleText, 0, drawCount);
            renderer.drawBytes(g, visibleText, scrollX[slot], scrollY[slot], 16 | 4, font);
        }
        // advance the ticker every second call
        frameCounter++;
        // Because frameCounter is shared, each step needs two calls in total across all slots, not
        // two calls of the same slot.
        if (frameCounter >= 2) {
            scrollIndex[slot]++;
            frameCounter = 0;
        }
        // Past the end of the cycle the slot restarts at step 0, where nothing is drawn.
        if (cycle < scrollIndex[slot]) {
            scrollIndex[slot] = 0;
        }
    }

    /**
     * A full state change: sets game.screen and game.state, clears ready and drops every cached text
     * array. The next screen must load its own text.
     */
    public final void resetState(int screen, int state, int key, int timer) {
        game.screen = (byte) screen;
        game.state = (byte) state;
        game.lastKey = key;
        game.timer = timer;
        ready = false;
        currentText = null;
        screenText = null;
        labels = null;
        textLines = null;
        extraText = null;
        choiceText = null;
        backupText = null;
    }

    /**
     * A state change within the current screen. It sets state, lastKey and timer and clears ready
     * so enterScreen runs again. It keeps every text array, because several screens take their
     * title from the previous screen's text.
     */
    public final void setState(int state, int key, int timer) {
        game.state = (byte) state;
        game.lastKey = key;
        game.timer = timer;
        ready = false;
    }
}
