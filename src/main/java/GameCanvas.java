/*
 * Runs an area-capture game on a MIDP Canvas. The thread started by startThread() loops in run():
 * a play frame calls updatePlayer then renderGame, and any other frame goes through renderState;
 * each frame is drawn into an off-screen buffer and then painted. All state is static and shared:
 * key handlers on the event thread set held flags that the frame loop reads, and the state byte
 * picks what the next frame does. The playfield is a byte grid of 8-pixel cells, with a ring of
 * rail cells the cursor follows. Leaving the rail records a trail of axis-aligned segments; on
 * returning, buildRoute closes the loop, fillArea splits the enclosed area into rectangles, and
 * renderTrails paints them, marks their cells filled and shrinks the limits. Enemies bounce off
 * rail cells and cost a life when they overlap the trail, and a timer drains only while no trail
 * is being drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas that owns the whole game. Runnable supplies the frame loop, and the CommandListener
 * method is empty, so commands have no effect here.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
        /**
         * Screen states held in state. run() handles S_GAME itself and passes every other value to
         * renderState, whose second switch decides what that screen does each frame.
         */
        private static final byte S_GAME = 0;
        private static final byte S_MENU = 2;
        private static final byte S_LEVEL = 4;
        private static final byte S_DEATH = 5;
        private static final byte S_LOAD = 6;
        private static final byte S_PAUSE = 7;
        private static final byte S_EXIT = 8;
        private static final byte S_TITLE = 9;
        private static final byte S_VICTORY = 11;
        private static final byte S_FADE = 14;
        private static final byte S_LOGO = 15;
        private static final byte S_GAME_OVER = 16;
        private static final byte S_RESULT = 17;

        /**
         * Cell codes stored in grid. resetGrid makes the two outer rings CELL_FIXED, the third
         * ring CELL_BORDER and the inside CELL_EMPTY. renderTrails later turns captured cells
         * FIXED and each new solid trail BORDER, so BORDER cells form the rail the cursor runs on
         * and the enemies bounce from.
         */
        private static final byte CELL_EMPTY = 0;
        private static final byte CELL_FIXED = 1;
        private static final byte CELL_BORDER = 2;

        /**
         * Ids passed to playSound: SND_LOSE selects losePlayer and SND_WIN selects winPlayer.
         */
        private static final byte SND_LOSE = 0;
        private static final byte SND_WIN = 1;

        /**
         * Fill colours. BG_COLOR erases the menu cursor's old rectangle and the pause bar,
         * BORDER_COLOR draws the loading bar, DARK_COLOR fills the title screen, and LINE_COLOR
         * draws trails and rail lines.
         */
        private static final int BG_COLOR = 2254370;
        private static final int BORDER_COLOR = 8695691;
        private static final int DARK_COLOR = 3342387;
        private static final int LINE_COLOR = 9052688;

        /**
         * Playfield limits in playfield pixels, used in pairs as the four corners of the remaining
         * rectangle: (leftLimit, topLimit), (rightLimit, topLimit2), (rightLimit2, bottomLimit2)
         * and (leftLimit2, bottomLimit). setupLevel starts them at 16 and 144 across and 16 and
         * 176 down. renderTrails moves them only in 16-pixel steps, so they stay on the 16-pixel
         * lattice where the cursor stops.
         */
        public static int leftLimit;
        public static int topLimit;
        public static int rightLimit;
        public static int topLimit2;
        public static int leftLimit2;
        public static int bottomLimit;
        public static int rightLimit2;
        public static int bottomLimit2;
      
        /**
         * Filled cells needed to win the level. resetGrid counts the 285 open cells (15 by 19),
         * and setupLevel then subtracts 15 or 17 depending on the enemy speed.
         */
        private static int openCellCount;
        /**
         * nextState is where S_LOAD goes once loading ends. lastState is the state seen by the
         * previous renderState call; when it differs from state, the new screen's static part is
         * drawn once.
         */
        private static byte state;
        private static byte nextState;
        private static byte lastState;
        /**
         * Set when the menu is entered from pause, so the first menu entry resumes play instead of
         * loading. resetFlags clears it.
         */
        private static boolean continueGame;
        /**
         * Menu layout: the items sit at menuBaseY + menuOffset + k * menuSpacing, which with
         * spacing 30 and offset 1 gives cursor rows 60, 90, 120 and 150. S_LOAD reuses menuOffset
         * for its bar width, and S_LEVEL reuses menuSpacing for its rows.
         */
        private static int menuSpacing;
        private static int menuOffset;
        private static int menuBaseY;
        private static int menuMaxY;
        /**
         * loadStep drives setupLevel one step per loading frame, 1 to 6 and then 0 when done.
         * loadIndex drives loadAssets during the title screen, 0 to 5 and then 6 when done.
         */
        private static int loadStep;
        private static int loadIndex;
        /**
         * Frame countdown shared by the victory, death and result screens. Each of them sets it
         * back to 100 when it leaves.
         */
        private static int delayCounter;
        /**
         * Rectangle and progress of the logo animation. flashDone becomes 1 when the animation
         * ends or is skipped, and flashHeight 0 then means the splash itself is showing.
         */
        private static int flashX;
        private static int flashY;
        private static int flashWidth;
        private static int flashHeight;
        private static int flashDone;
        private static int flashCount;
        /**
         * Frames the splash stays up once shown, counted down by S_LOGO and S_FADE.
         */
        private static int frameTimer;
        /**
         * Fixed at 176 by 220 in the constructor. The back buffer and most layout use these values
         * rather than the canvas's reported size.
         */
        public static int screenWidth;
        public static int screenHeight;
        private static Midlet midlet;
        /**
         * When true, the next renderGame redraws the backdrop, the progress and timer columns and
         * the hearts, and also runs the win check. It is cleared after that redraw.
         */
        private static boolean needRedraw;
        /**
         * 1 when sound is on, 0 when off. It is loaded from config and saved with it each time the
         * menu toggles it.
         */
        private static int soundEnabled = 0;
        private static Player losePlayer;
        private static Player winPlayer;
        /**
         * moveHandled lets a held up or down key move the menu cursor only once, until both keys
         * are released. actionConsumed makes consumeActionPress report a held action key only once
         * per press.
         */
        private static boolean moveHandled;
        private static boolean actionConsumed;
        /**
         * Key state written by keyPressed and keyReleased on the event thread and read each frame
         * by the game thread.
         */
        private static boolean downHeld;
        private static boolean upHeld;
        private static boolean leftHeld;
        private static boolean rightHeld;
        private static boolean actionHeld;
        /**
         * Per-frame cursor step: 0, +2 or -2 pixels. It is chosen when the cursor centre sits on
         * the 16-pixel lattice and applied every frame until the cursor reaches the next lattice
         * point, eight frames later.
         */
        private static int moveDx;
        private static int moveDy;
        /**
         * curX/curY is the 8-pixel cell the cursor passes halfway through a step, and
         * targetX/targetY is the lattice point where the step ends. updatePlayer tests the grid at
         * both.
         */
        private static int curX;
        private static int curY;
        private static int targetX;
        private static int targetY;
        /**
         * Current stage, read from config when a level loads; the stage images are loaded by names
         * built from it. S_LEVEL increments it and ends the run after 7.
         */
        private static byte stageIndex;
        /**
         * tickDelay is the number of frames per timer tick and tickCounter counts down to the next
         * tick. timeLeft is the number of ticks left, which is also drawn as timer tiles.
         */
        private static int tickDelay;
        private static int tickCounter;
        private static int timeLeft;
        /**
         * Cells turned from open to filled during this level. renderGame compares it with
         * openCellCount for the win and scales it for the progress column.
         */
        private static int filledCount;
        /**
         * Size of the spike image. It serves as the tile size of both side columns and as the
         * divisor that turns the 160-pixel column into timer ticks.
         */
        private static int tileHeight;
        private static int tileWidth;
        /**
         * hasTrail: the cursor is off the rail, drawing. turnRequested: the last step ends on the
         * rail, so the next lattice stop closes the trail. lineClosed: the trail closed on its
         * first step and its end needs no update. rebuildPending: build and fill the route this
         * frame.
         */
        private static boolean hasTrail;
        private static boolean turnRequested;
        private static boolean lineClosed;
        private static boolean rebuildPending;
        /**
         * Direction of the current step. updatePlayer and the tryMove methods compare it with the
         * new step to tell a turn from a straight continuation.
         */
        private static boolean movingLeft;
        private static boolean movingRight;
        private static boolean movingUp;
        private static boolean movingDown;
        /**
         * True when the step just chosen changes axis, so updatePlayer starts a new trail segment
         * instead of stretching the current one.
         */
        private static boolean turnPending;
        /**
         * Fixed pool of 100 segments, reused in place. segmentCount is the index of the last used
         * segment, not a count, so the used slots are 0..segmentCount. Slot 99 is also a scratch
         * marker in fillArea, and reverseRoute needs free room for twice the route length.
         */
        private static Segment[] segments;
        private static int segmentCount;
        /**
         * Up to 200 rectangles stored as {x, y, width, height} in playfield pixels. addDirtyRect
         * queues them, and renderTrails paints them and empties the queue.
         */
        private static int[][] dirtyRects;
        private static int rectCount;
        /**
         * 21 by 25 cells of 8 pixels, indexed grid[x >> 3][y >> 3] with playfield pixel
         * coordinates, so it covers x 0..167 and y 0..199.
         */
        private static byte[][] grid;
        private static Image checkIcon;
        private static Image heartImage;
        private static Image winImage;
        private static Image deathImage;
        private static Image fieldImage;
        private static Image splashImage;
        private static Image fadeImage;
        private static Image coverImage;
        private static Image trailImage;
        /**
         * The picture shown during play, which captured areas are painted into. After
         * initBackground it is the same mutable image as offscreen.
         */
        private static Image background;
        private static Image offscreen;
        private static Image titleImage;
        private static Image edgeImage;
        private static Image spikeImage;
        private static Image gameOverImage;
        private static Image footerImage;
        private static Image resultImage;
        /**
         * The thread the frame loop belongs to. run() exits once this no longer equals its own
         * thread, so setting it to null stops the loop after the current frame.
         */
        private volatile static Thread gameThread = null;
        private static Config config;
        /**
         * The same cursor object is the menu pointer and, during play, the player's marker whose
         * centre drives updatePlayer.
         */
        private static MenuCursor menuCursor;
        private static Tracker enemyA;
        private static Tracker enemyB;
        /**
         * Back buffer that each frame is drawn into; paint only copies it to the screen.
         */
        private static Image buffer;

        /**
         * Creates the fixed-size back buffer and sets up the logo animation. Everything else is
         * loaded later, one piece per frame, by loadAssets and setupLevel.
         */
        public GameCanvas(Midlet app) {
                setFullScreenMode(true);
                screenWidth = 176;
                screenHeight = 220;
                buffer = Image.createImage(screenWidth, screenHeight);
                midlet = app;

                // Load the splash image early so it's ready for the logo screen
                try {
                        splashImage = Image.createImage("/log.i");
                } catch (Exception ignored) {}

                // The logo animation comes first. Its rectangle begins as the whole screen and
                // shrinks, and once the splash shows it stays up for 80 frames.
                state = S_LOGO;
                loadStep = 1;
                loadIndex = 0;
                flashX = flashY = flashDone = flashCount = 0;
                frameTimer = 80;
                flashWidth = screenWidth;
                flashHeight = screenHeight;
        }

        /**
         * Only copies the back buffer; all drawing happens on the game thread.
         */
        public final void paint(Graphics g) {
                g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        /**
         * serviceRepaints blocks until the pending paint has run, so the frame is on screen before
         * the game thread starts drawing the next one into the same buffer.
         */
        private void flush() {
                repaint();
                serviceRepaints();
        }

        /**
         * Performs one loading step per call, chosen by loadIndex, so the title screen can redraw
         * its progress line between steps; after six calls loadIndex is 6. Exceptions from image
         * or resource loading propagate through renderState to run().
         */
        private void loadAssets() throws Exception {
                switch (loadIndex) {
                        case 0:
                                // Release splash assets; they are no longer needed after the loading screen appears
                                splashImage = null;
                                fadeImage = null;
                                loadIndex++;
                                break;

                        case 1:
                                // Primes the shared countdown for the first victory screen. The
                                // 129 by 161 offscreen image holds the playfield from 16 to 144
                                // across and from 16 to 176 down, both ends included.
                                delayCounter = 100;
                                offscreen = Image.createImage(129, 161);
                                loadIndex++;
                                break;

                        case 2:
                                // The segment pool, rectangle queue and grid are allocated once
                                // here; the trail and fill code only reuses them.
                                segments = new Segment[100];
                                for (int i = 0; i < 100; i++) {
                                        segments[i] = new Segment();
                                }
                                dirtyRects = new int[200][4];
                                grid = new byte[21][25];
                                loadIndex++;
                                break;

                        case 3:
                                TextUtil.init();
                                config = new Config("cfg_1");
                                config.load();
                                // soundEnabled mirrors the saved setting. createPlayers builds
                                // both players whether sound is on or off.
                                soundEnabled = config.soundOn;
                                createPlayers();
                                loadIndex++;
                                break;

                        case 4:
                                menuCursor = new MenuCursor(Image.createImage("/ply.i"), 11, 11);
                                fieldImage = Image.createImage("/fd.i");
                                coverImage = Image.createImage("/cv.i");
                                spikeImage = Image.createImage("/sp.i");
                                edgeImage = Image.createImage("/st.i");
                                heartImage = Image.createImage("/hrt.i");
                                deathImage = Image.createImage("/oh.i");
                                winImage = Image.createImage("/yh.i");
                                gameOverImage = Image.createImage("/gv.i");
                                checkIcon = Image.createImage("/ok.i");
                                if (screenHeight == 220) {
                                        footerImage = Image.createImage("/fpx.i");
                                }
                                // Both enemies share one image
                                Image enemyImg = Image.createImage("/bll.i");
                                enemyA = new Tracker(enemyImg, 9, 9);
                                enemyB = new Tracker(enemyImg, 9, 9);
                                loadIndex++;
                                break;

                        case 5:
                                // Must run before any level loads, because setupLevel divides by
                                // tileHeight to derive the timer.
                                tileHeight = spikeImage.getHeight();
                                tileWidth = spikeImage.getWidth();
                                loadIndex++;
                                break;
                }
        }

        /**
         * Drops the references to the previous stage's pictures before setupLevel loads the next
         * stage.
         */
        private void releaseImages() {
                trailImage = null;
                background = null;
        }

        /**
         * Clears the trail and all movement state: the segment pool and rectangle queue are
         * emptied by resetting their counters, and needRedraw forces a HUD redraw. Called when a
         * level loads and after a lost life, and it also clears continueGame.
         */
        private static void resetFlags() {
                segmentCount = 0;
                rectCount = 0;
                needRedraw = true;
                movingLeft = movingRight = movingUp = movingDown = false;
                hasTrail = turnRequested = lineClosed = rebuildPending = continueGame = false;
                actionConsumed = moveHandled = false;
                turnPending = false;
        }

        /**
         * Loads a level over several frames, one step per call from S_LOAD; case 6 sets loadStep
         * to 0, which S_LOAD reads as finished. The steps depend on their order: the limits are
         * set before the cursor is placed, the enemies before the timer is derived, and the grid
         * reset comes last.
         */
        private void setupLevel() throws Exception {
                switch (loadStep) {
                        case 1:
                                resetFlags();
                                releaseImages();
                                // Full playfield rectangle with corners (16,16), (144,16),
                                // (144,176) and (16,176).
                                leftLimit = 16;
                                topLimit = 16;
                                rightLimit = 144;
                                topLimit2 = 16;
                                leftLimit2 = 16;
                                bottomLimit = 176;
                                rightLimit2 = 144;
                                bottomLimit2 = 176;
                                // stageIndex comes from the saved config, so a continued or
                                // restarted run loads the saved stage.
                                stageIndex = (byte) config.stage;
                                loadStep++;
                                break;
                        case 2:
                                // Places the cursor by the bottom-left corner point (16, 176)
                                // minus the cursor's offsets.
                                menuCursor.setPos(leftLimit2 - menuCursor.offsetX, bottomLimit - menuCursor.offsetY);
                                trailImage = Image.createImage(new StringBuffer()
                                        .append("/n").append(stageIndex).append("b.i").toString());
                                background = Image.createImage(new StringBuffer()
                                        .append("/n").append(stageIndex).append(".i").toString());
                                // Copies the immutable loaded picture into the mutable offscreen
                                // image. getGraphics works only on mutable images, and
                                // renderTrails paints into this one.
                                initBackground();
                                loadStep++;
                                break;
                        // Performs no work, but still costs one loading frame with its pause.
                        case 3:
                                loadStep++;
                                break;
                        case 4:
                                // Per-stage difficulty. Tracker.speed is static and shared by both
                                // enemies. enemyB is disabled on stages 1, 3 and 4; on the other
                                // stages it is randomized and passed enemyA through bounceOff.
                                // tickDelay is the level's whole timer in frames. Stage 5
                                // randomizes enemyB at speed 2 and then plays at speed 3.
                                switch (stageIndex) {
                                        case 1:
                                                Tracker.speed = 2;
                                                enemyB.active = false;
                                                tickDelay = 1000;
                                                break;
                                        case 2:
                                                Tracker.speed = 2;
                                                enemyB.randomize();
                                                enemyB.bounceOff(enemyA);
                                                Tracker.speed = 2;
                                                tickDelay = 1000;
                                                break;
                                        case 3:
                                                Tracker.speed = 3;
                                                enemyB.active = false;
                                                tickDelay = 1000;
                                                break;
                                        case 4:
                                                Tracker.speed = 3;
                                                enemyB.active = false;
                                                tickDelay = 750;
                                                break;
                                        case 5:
                                                Tracker.speed = 2;
                                                enemyB.randomize();
                                                enemyB.bounceOff(enemyA);
                                                Tracker.speed = 3;
                                                tickDelay = 750;
                                                break;
                                        case 6:
                                                Tracker.speed = 3;
                                                enemyB.randomize();
                                                enemyB.bounceOff(enemyA);
                                                tickDelay = 750;
                                                break;
                                        case 7:
                                                Tracker.speed = 3;
                                                enemyB.randomize();
                                                enemyB.bounceOff(enemyA);
                                                tickDelay = 500;
                                                break;
                                }
                                enemyA.randomize();
                                enemyA.randomVelocity();

                                // Splits the level's timer into one tick per timer tile. E.g. with
                                // an 8-pixel tile, timeLeft is 160 / 8 = 20 ticks, and stage 1's
                                // 1000 frames become 50 frames per tick. Integer division drops
                                // any remainder.
                                timeLeft = 160 / tileHeight;
                                tickDelay /= timeLeft;
                                tickCounter = tickDelay;
                                loadStep++;
                                break;

                        case 5:
                                filledCount = 0;
                                // resetGrid leaves openCellCount at 285, so the win target becomes
                                // 270 at speed 2 and 268 at speed 3.
                                resetGrid();
                                if (Tracker.speed == 2)
                                        openCellCount -= 15;
                                if (Tracker.speed == 3)
                                        openCellCount -= 17;
                                loadStep++;
                                break;

                        case 6:
                                // loadStep 0 tells S_LOAD to switch to nextState; S_LOAD then sets
                                // loadStep back to 1 for the next load.
                                loadStep = 0;
                                break;
                }
        }

        public final void commandAction(Command c, Displayable d) {
        }

        /**
         * Each call makes the new thread the current one. A thread left over from an earlier call
         * exits its loop, because it no longer matches gameThread.
         */
        public final void startThread() {
                gameThread = new Thread(this);
                gameThread.start();
        }

        public final void stopThread() {
                gameThread = null;
        }

        /**
         * When the canvas leaves the screen during play, switch to pause. The timer and the
         * enemies advance only in S_GAME, so they stand still until play resumes.
         */
        public final void hideNotify() {
                if (state == S_GAME) {
                        state = S_PAUSE;
                }
        }

        /**
         * Frame loop: one update and draw per pass, then flush, then a wait so each pass takes at
         * least 50 ms; a pass that already took longer only yields. Any exception thrown during a
         * frame ends the loop.
         */
        public final void run() {
                Graphics g = buffer.getGraphics();
                Thread current = Thread.currentThread();
                try {
                        while (current == gameThread) {
                                long start = System.currentTimeMillis();
                                if (state == S_GAME) {
                                        updatePlayer();
                                        renderGame(g);
                                } else {
                                        renderState(g);
                                }
                                flush();

                                long elapsed = System.currentTimeMillis() - start;
                                if (elapsed < 50) {
                                        // Holds off for the rest of the 50 ms frame, e.g. 20 ms
                                        // after a 30 ms frame; wait needs the monitor of this.
                                        synchronized (this) {
                                                wait(50 - elapsed);
                                        }
                                } else {
                                        Thread.yield();
                                }
                        }
                } catch (Exception ignored) {
                }
        }

        /**
         * Rebuilds the starting grid and counts its open cells. The first index is x >> 3 and the
         * second y >> 3. The two outer rings are filled, and the third ring is rail: x 16..23 and
         * 144..151, y 16..23 and 176..183. The 15 by 19 inside is open, which gives openCellCount
         * 285.
         */
        private static void resetGrid() {
                openCellCount = 0;
                for (int row = 0; row < 21; row++) {
                        for (int col = 0; col < 25; col++) {
                                if (row == 0 || row == 20 ||
                                        col == 0 || col == 24 ||
                                        row == 1 || row == 19 ||
                                        col == 1 || col == 23) {
                                        grid[row][col] = CELL_FIXED;
                                } else if (row == 2 || row == 18 || col == 2 || col == 22) {
                                        grid[row][col] = CELL_BORDER;
                                } else {
                                        grid[row][col] = CELL_EMPTY;
                                        openCellCount++;
                                }
                        }
                }
        }

        /**
         * Builds the two AMR players from bundled resources. On a failure, the player not yet
         * created stays null and the exception is dropped.
         */
        private void createPlayers() {
                try {
                        losePlayer = Manager.createPlayer(getClass().getResourceAsStream("/ls.a"), "audio/amr");
                        winPlayer = Manager.createPlayer(getClass().getResourceAsStream("/wn.a"), "audio/amr");
                } catch (Exception ignored) {
                }
        }

        /**
         * Plays a sound by taking the chosen player through stop(), realize() and start() each
         * time. With sound off nothing plays, and an unknown id or a null player does nothing.
         */
        private static void playSound(byte id) throws Exception {
                if (soundEnabled == 0) {
                        return;
                }
                Player player = null;
                switch (id) {
                        case SND_LOSE:
                                player = losePlayer;
                                break;
                        case SND_WIN:
                                player = winPlayer;
                                break;
                }
                if (player != null) {
                        player.stop();
                        player.realize();
                        player.start();
                }
        }

        /**
         * Draws and updates one frame of any screen other than play. The first part runs only on
         * the frame the state changes and draws the backdrop and static text; the second part runs
         * every frame, reads input and switches state. A state change in the second part makes the
         * next frame draw the new screen's static part.
         */
        private void renderState(Graphics g) throws Exception {
                if (lastState != state) {
                        // The states listed here keep what is already on screen or paint their own
                        // background. All other states start from the backdrop with full progress
                        // and timer columns.
                        if (state != S_TITLE && state != S_LOGO && state != S_FADE &&
                                state != S_PAUSE && state != S_VICTORY && state != S_DEATH) {
                                drawBackdrop(g, 160, 160);
                        }
                        switch (state) {
                                case S_MENU: {
                                        // Text sits at y 59, 89, 119 and 149, and the cursor rows
                                        // are one pixel lower, from 60 up to menuMaxY + menuOffset
                                        // = 150.
                                        menuSpacing = 30;
                                        menuOffset = 1;
                                        menuBaseY = 60 - menuOffset;
                                        menuMaxY = menuBaseY + menuSpacing * 3;
                                        String continueText;
                                        // The first entry shows string 6 when a paused game can
                                        // continue and string 0 otherwise.
                                        if (continueGame) {
                                                continueText = Strings.get(6);
                                        } else {
                                                continueText = Strings.get(0);
                                        }
                                        TextUtil.drawText(g, continueText, TextUtil.centeredOffset(continueText), menuBaseY);
                                        TextUtil.drawText(g, Strings.get(1), TextUtil.centeredOffset(Strings.get(1)), menuBaseY + menuSpacing);
                                        // The sound entry is string 3 followed by string 4 when
                                        // sound is on, or string 5 when it is off.
                                        String soundToggle = Strings.get(5);
                                        if (soundEnabled == 1) {
                                                soundToggle = Strings.get(4);
                                        }
                                        String soundLabel = new StringBuffer()
                                                .append(Strings.get(3))
                                                .append(" ")
                                                .append(soundToggle).toString();
                                        TextUtil.drawText(g, soundLabel, TextUtil.centeredOffset(soundLabel), menuBaseY + menuSpacing * 2);
                                        TextUtil.drawText(g, Strings.get(2), TextUtil.centeredOffset(Strings.get(2)), menuBaseY + menuSpacing * 3);
                                        break;
                                }

                                case S_LEVEL:
                                        // Stage list: one check icon for each stage before
                                        // stageIndex, at x 37 and y 24 + 23 * i, beside seven
                                        // fixed labels at y 32 + 23 * i.
                                        menuSpacing = 23;
                                        for (int i = 0; i < stageIndex; i++) {
                                                g.drawImage(checkIcon, 37, 24 + menuSpacing * i, Graphics.LEFT | Graphics.TOP);
                                        }
                                        TextUtil.drawText(g, "Gracie", TextUtil.centeredOffset("Gracie"), 32);
                                        TextUtil.drawText(g, "Amber", TextUtil.centeredOffset("Amber"), 32 + menuSpacing);
                                        TextUtil.drawText(g, "Mia", TextUtil.centeredOffset("Mia"), 32 + menuSpacing * 2);
                                        TextUtil.drawText(g, "Kate", TextUtil.centeredOffset("Kate"), 32 + menuSpacing * 3);
                                        TextUtil.drawText(g, "Ashley", TextUtil.centeredOffset("Ashley"), 32 + menuSpacing * 4);
                                        TextUtil.drawText(g, "Kylie", TextUtil.centeredOffset("Kylie"), 32 + menuSpacing * 5);
                                        TextUtil.drawText(g, "Jenna", TextUtil.centeredOffset("Jenna"), 32 + menuSpacing * 6);
                                        break;
                        }
                }

                lastState = state;
                // A held up or down key moves the menu cursor once; another move needs both keys
                // released first.
                if (!upHeld && !downHeld) {
                        moveHandled = false;
                }
                switch (state) {
                        case S_MENU: {
                                // Keeps the old row so it can be erased if the cursor moves this
                                // frame.
                                int prevY = menuCursor.y;
                                if (downHeld && !moveHandled) {
                                        menuCursor.move(0, menuSpacing);
                                        moveHandled = true;
                                } else if (upHeld && !moveHandled) {
                                        menuCursor.move(0, -menuSpacing);
                                        moveHandled = true;
                                }
                                // Wrap-around: a row above 60 jumps to 150 and a row below 150
                                // jumps to 60. E.g. pressing up at 60 gives 30, which becomes 150.
                                if (menuCursor.y < menuBaseY + menuOffset) {
                                        menuCursor.setPos(27, menuMaxY + menuOffset);
                                } else if (menuCursor.y > menuMaxY + menuOffset) {
                                        menuCursor.setPos(27, menuBaseY + menuOffset);
                                }
                                // With no game to continue and the saved stage at 1, row 60 is
                                // skipped by stepping one row down, so the first entry can't be
                                // chosen.
                                if (state == S_MENU && !continueGame && config.stage == 1 &&
                                        menuCursor.y == menuBaseY + menuOffset) {
                                        menuCursor.move(0, menuSpacing);
                                }
                                // Erases the old cursor rectangle with the background colour
                                // before the cursor is drawn at its new row.
                                if (menuCursor.y != prevY) {
                                        g.setColor(BG_COLOR);
                                        g.fillRect(menuCursor.x, prevY, menuCursor.width, menuCursor.height);
                                }
                                menuCursor.draw(g);
                                if (consumeActionPress()) {
                                        // Row 60 either resumes the paused game or starts loading
                                        // the saved stage.
                                        if (menuCursor.y == menuBaseY + menuOffset) {
                                                if (continueGame) {
                                                        state = S_GAME;
                                                        needRedraw = true;
                                                        // restorePosition puts the cursor back where
                                                        // savePosition stored it when the menu was entered
                                                        // from pause.
                                                        menuCursor.restorePosition();
                                                        break;
                                                }
                                                state = S_LOAD;
                                                nextState = S_GAME;
                                                break;
                                        }
                                        // Row 90 resets the saved progress to the starting stage
                                        // and lives, then loads.
                                        if (menuCursor.y == menuBaseY + menuOffset + menuSpacing) {
                                                config.save(Config.START_STAGE, Config.START_LIVES, soundEnabled);
                                                state = S_LOAD;
                                                nextState = S_GAME;
                                                break;
                                        }
                                        if (menuCursor.y == menuBaseY + menuOffset + menuSpacing * 2) {
                                                // forces the menu to be redrawn with the new sound label
                                                lastState = S_GAME;
                                                // Flips between 1 and 0 and saves the new value with
                                                // the current stage and lives.
                                                if (soundEnabled == 1) {
                                                        soundEnabled = 0;
                                                } else {
                                                        soundEnabled = 1;
                                                }
                                                config.save(config.stage, config.lives, soundEnabled);
                                                break;
                                        }
                                        // Row 150 goes to S_EXIT, which stops the loop and calls
                                        // destroyApp on the next frame.
                                        if (menuCursor.y == menuBaseY + menuOffset + menuSpacing * 3) {
                                                state = S_EXIT;
                                                break;
                                        }
                                }
                                break;
                        }

                        case S_LEVEL:
                                // Moves to the next stage. Past stage 7 the run ends on the result
                                // screen and the saved progress is reset.
                                if (consumeActionPress()) {
                                        stageIndex++;
                                        if (stageIndex <= 7) {
                                                // Saves the new stage with the current lives and
                                                // sound setting, so loading and any later restart
                                                // both start from it.
                                                config.save(stageIndex, config.lives, config.soundOn);
                                                state = S_LOAD;
                                                nextState = S_GAME;
                                                break;
                                        }
                                        // S_RESULT keeps moving enemyA through updateEnemy, which
                                        // reads the grid, so the starting rail is restored first.
                                        resetGrid();
                                        resultImage = Image.createImage("/grt.i");
                                        state = S_RESULT;
                                        config.save(Config.START_STAGE, Config.START_LIVES, soundEnabled);
                                        break;
                                }
                                break;

                        case S_LOAD: {
                                // Each step after the first asks for garbage collection and pauses
                                // 500 ms. Steps 2 to 6 make five such pauses, so a level load
                                // takes at least 2.5 s.
                                if (loadStep > 1) {
                                        System.gc();
                                        Thread.sleep(500);
                                }
                                // The bar grows 17 pixels per step. Step 0 means finished and is
                                // drawn as 6, the full 102 pixels.
                                int step = loadStep;
                                if (step == 0) {
                                        step = 6;
                                }
                                // Progress bar grows with the loading step
                                int y = (screenHeight - 7) >> 1;
                                // y = (220 - 7) >> 1 = 106 centres the 7-pixel bar. The outline is
                                // 105 by 10 at (34, 104), around a fill that starts at x 36 and is
                                // at most 102 wide.
                                menuOffset = 102;
                                g.setColor(BORDER_COLOR);
                                g.drawRect(34, y - 2, menuOffset + 3, 10);
                                g.fillRect(36, y, step * 17, 7);
                                if (loadStep == 0) {
                                        loadStep = 1;
                                        // Finished: hand over to nextState and reset loadStep for
                                        // the next load.
                                        state = nextState;
                                } else {
                                        setupLevel();
                                }
                                break;
                        }

                        case S_PAUSE:
                                // Pause bar drawn every frame along the bottom: clear one text
                                // line, then draw string 6 at the left and string 7 at the offset
                                // freeSpace gives. The last play frame stays visible above it.
                                g.setColor(BG_COLOR);
                                g.fillRect(0, screenHeight - TextUtil.lineHeight("MAX"),
                                        screenWidth, screenHeight);
                                TextUtil.drawText(g, Strings.get(6), 0, screenHeight - TextUtil.lineHeight("MAX"));
                                TextUtil.drawText(g, Strings.get(7),
                                        TextUtil.freeSpace(Strings.get(7)), screenHeight - TextUtil.lineHeight("MAX"));
                                break;

                        case S_EXIT:
                                // Stops the loop first, then calls destroyApp(false) on the
                                // MIDlet.
                                stopThread();
                                midlet.destroyApp(false);
                                break;

                        case S_TITLE:
                        {
                                // Runs one loadAssets step per frame behind the title picture, and
                                // fills the whole canvas each frame before drawing it.
                                g.setColor(DARK_COLOR);
                                g.fillRect(0, 0, getWidth(), getHeight());
                                // The title picture is loaded on first use and dropped when the
                                // menu starts.
                                if (titleImage == null) {
                                        titleImage = Image.createImage("/tt.i");
                                }
                                g.drawImage(titleImage,
                                        getWidth() - titleImage.getWidth() >> 1,
                                        getHeight() - titleImage.getHeight() >> 1,
                                        Graphics.LEFT | Graphics.TOP);
                                // Bottom loading bar (grows 1/6 of width per stage)
                                int x = getWidth() / 6;
                                g.setColor(255, 0, 0);
                                // E.g. on a 176-pixel-wide canvas each finished step adds 29
                                // pixels, reaching 174 after all six.
                                g.drawLine(0, getHeight() - 1, x * loadIndex, getHeight() - 1);
                                // Flushes before loading so the updated line shows while the next
                                // step runs.
                                flush();
                                if (loadIndex < 6) {
                                        loadAssets();
                                } else {
                                        Thread.sleep(250);
                                        // After the sixth step: wait 250 ms, then open the menu
                                        // with the cursor on row 60.
                                        menuCursor.active = true;
                                        menuCursor.setPos(27, 60);
                                        state = S_MENU;
                                        titleImage = null;
                                }
                                break;
                        }

                        case S_VICTORY:
                                // While delayCounter counts down from 100, the win image is shown.
                                // Once it reaches 0, the frame shows the cover and the whole trail
                                // image where the playfield picture was drawn. The first press
                                // ends the countdown; the next press goes to the stage list.
                                if (delayCounter == 0) {
                                        g.drawImage(coverImage, 17, 21, Graphics.LEFT | Graphics.TOP);
                                        g.translate(8, 12);
                                        g.drawImage(trailImage, 16, 16, Graphics.LEFT | Graphics.TOP);
                                        g.translate(-8, -12);
                                }
                                if (delayCounter > 0) {
                                        // Center win icon
                                        g.drawImage(winImage,
                                                (screenWidth >> 1) - (winImage.getWidth() >> 1),
                                                108 - (winImage.getHeight() >> 1),
                                                Graphics.LEFT | Graphics.TOP);
                                        delayCounter--;
                                }
                                if (consumeActionPress()) {
                                        if (delayCounter > 0) {
                                                delayCounter = 0;
                                                break;
                                        }
                                        state = S_LEVEL;
                                        delayCounter = 100;
                                        break;
                                }
                                break;

                        case S_FADE: {
                                // A press, or frameTimer running down past 0, goes to S_LOGO. In
                                // the timer case frameTimer is reset to 80.
                                int x = screenWidth - fadeImage.getWidth() >> 1;
                                int y = screenHeight - fadeImage.getHeight() >> 1;
                                if (consumeActionPress()) {
                                        state = S_LOGO;
                                        break;
                                }
                                g.setColor(255, 255, 255);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.drawImage(fadeImage, x, y, Graphics.LEFT | Graphics.TOP);
                                if (frameTimer-- == 0) {
                                        frameTimer = 80;
                                        state = S_LOGO;
                                }
                                break;
                        }

                        case S_GAME_OVER:
                                // A press returns to the menu on row 60; the saved progress was
                                // already reset when this screen was entered.
                                g.drawImage(gameOverImage, (screenWidth >> 1) - (gameOverImage.getWidth() >> 1),
                                        108 - (gameOverImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                                if (consumeActionPress()) {
                                        state = S_MENU;
                                        menuCursor.setPos(27, 60);
                                        break;
                                }
                                break;

                        case S_DEATH:
                                // Center death icon
                                g.drawImage(deathImage, (screenWidth >> 1) - (deathImage.getWidth() >> 1),
                                        108 - (deathImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                                // Leaves on a press, or when delayCounter passes 0. The counter is
                                // decremented only on frames without a press, so with no input the
                                // screen lasts 101 frames. A timer that ran out is refilled to 160
                                // / tileHeight ticks.
                                if (consumeActionPress() || delayCounter-- == 0) {
                                        if (timeLeft == 0) {
                                                timeLeft = 160 / tileHeight;
                                        }
                                        // With no lives left, the saved progress is reset and the
                                        // game-over screen follows. Otherwise a life is spent in
                                        // config (the heart row reads config.lives), the trail is
                                        // discarded by resetFlags, and play resumes.
                                        if (config.lives == 0) {
                                                config.save(Config.START_STAGE, Config.START_LIVES, config.soundOn);
                                                state = S_GAME_OVER;
                                        } else {
                                                needRedraw = true;
                                                if (hasTrail) {
                                                        // segments[0].x1/y1 is the rail point where the
                                                        // trail left the rail, so the cursor restarts there.
                                                        menuCursor.setPos(segments[0].x1 - menuCursor.offsetX,
                                                                segments[0].y1 - menuCursor.offsetY);
                                                }
                                                resetFlags();
                                                config.save(config.stage, config.lives - 1, config.soundOn);
                                                state = S_GAME;
                                        }
                                        delayCounter = 100;
                                        break;
                                }
                                break;

                        case S_RESULT: {
                                // The result image is centred like the other end screens, while
                                // enemyA keeps moving and drawing under the same (8, 12) offset
                                // that play uses.
                                int startX = (screenWidth >> 1) - (resultImage.getWidth() >> 1);
                                int startY = 108 - (resultImage.getHeight() >> 1);

                                g.translate(8, 12);
                                updateEnemy(enemyA);
                                enemyA.draw(g);
                                g.translate(-8, -12);

                                g.drawImage(resultImage, startX, startY, Graphics.LEFT | Graphics.TOP);
                                // As on the victory screen, the first press ends the countdown and
                                // the next returns to the menu on row 60.
                                if (delayCounter > 0) {
                                        delayCounter--;
                                }
                                if (consumeActionPress()) {
                                        if (delayCounter > 0) {
                                                delayCounter = 0;
                                                break;
                                        }
                                        resultImage = null;
                                        state = S_MENU;
                                        menuCursor.setPos(27, 60);
                                        delayCounter = 100;
                                        break;
                                }
                                break;
                        }

                        case S_LOGO:
                        {
                                // Top-left corner that centres the splash on the 176 by 220
                                // screen.
                                int x = (screenWidth - splashImage.getWidth()) >> 1;
                                int y = (screenHeight - splashImage.getHeight()) >> 1;
                                // A press during the animation skips straight to the splash
                                // (flashDone 1, flashHeight 0). A press while the splash shows
                                // zeroes frameTimer, so the title follows at once.
                                if (consumeActionPress()) {
                                        if (flashDone == 1) {
                                                frameTimer = 0;
                                        }
                                        if (frameTimer > 0) {
                                                flashDone = 1;
                                                flashHeight = 0;
                                        } else {
                                                state = S_TITLE;
                                        }
                                } else {
                                        // Once the animation is done, one frame is filled dark
                                        // while flashHeight is still non-zero. The splash then
                                        // shows on white until frameTimer, counted down from 80
                                        // with a post-decrement, passes 0, which happens on the
                                        // 81st frame.
                                        if (flashDone == 1) {
                                                if (flashHeight == 0) {
                                                        g.setColor(255, 255, 255);
                                                        g.fillRect(0, 0, screenWidth, screenHeight);
                                                        g.drawImage(splashImage, x, y, Graphics.LEFT | Graphics.TOP);
                                                        if (frameTimer-- == 0) {
                                                                state = S_TITLE;
                                                        }
                                                } else {
                                                        flashHeight = 0;
                                                        g.setColor(35, 31, 32);
                                                        g.fillRect(0, 0, screenWidth, screenHeight);
                                                }
                                        } else {
                                                // Each frame the rectangle moves 2 pixels right and
                                                // down and loses 4 in width and height, clamped at x
                                                // 117, the splash's top y, width 10 and height 8. x
                                                // reaches 117 on the 59th frame (2 * 59 = 118,
                                                // clamped).
                                                g.setColor(255, 255, 255);
                                                g.fillRect(0, 0, screenWidth, screenHeight);
                                                g.setColor(238, 32, 39);
                                                flashX += 2;
                                                flashY += 2;
                                                flashWidth -= 4;
                                                flashHeight -= 4;
                                                if (flashX > 117) {
                                                        flashX = 117;
                                                }
                                                if (flashY > y) {
                                                        flashY = y;
                                                }
                                                if (flashWidth < 10) {
                                                        flashWidth = 10;
                                                }
                                                if (flashHeight < 8) {
                                                        flashHeight = 8;
                                                }
                                                g.fillRect(flashX, flashY, flashWidth, flashHeight);
                                                // The first frame at x 117 only sets flashCount to
                                                // 1. The next five frames draw two white vertical
                                                // lines that grow one pixel each, and the frame that
                                                // draws length 5 sets flashDone.
                                                if (flashX == 117) {
                                                        if (flashCount == 0) {
                                                                flashCount = 1;
                                                        } else if (flashCount < 6) {
                                                                g.setColor(255, 255, 255);
                                                                g.drawLine(117, y, 117, y + flashCount);
                                                                g.drawLine(126, y + 3, 126, y + 3 + flashCount);
                                                                if (flashCount++ == 5) {
                                                                        flashDone = 1;
                                                                }
                                                        }
                                                }
                                        }
                                }
                                break;
                        }
                }
        }

        /**
         * Maps key presses to held flags. getGameAction gives 0 for keys without a game action;
         * those and GAME_A..GAME_D fall to a lookup by raw key code, where the codes -6 and -7 and
         * the number keys 2, 4, 5, 6 and 8 are read. Number keys that the device maps to UP, LEFT
         * and the rest reach the same flags through the later cases.
         */
        public final void keyPressed(int key) {
                switch (getGameAction(key)) {
                        case 0:
                        case GAME_A:
                        case GAME_B:
                        case GAME_C:
                        case GAME_D:
                                // soft keys and number keys
                                switch (key) {
                                        // -7 acts as the menu key and -6 as the resume key in
                                        // handleSoftKey.
                                        case -7:
                                                handleSoftKey(false, true);
                                                return;
                                        case -6:
                                                handleSoftKey(true, false);
                                                return;
                                        case KEY_NUM2:
                                                upHeld = true;
                                                return;
                                        case KEY_NUM4:
                                                leftHeld = true;
                                                return;
                                        case KEY_NUM5:
                                                actionHeld = true;
                                                return;
                                        case KEY_NUM6:
                                                rightHeld = true;
                                                return;
                                        case KEY_NUM8:
                                                downHeld = true;
                                                return;
                                        default:
                                                return;
                                }
                        case UP:
                                upHeld = true;
                                return;
                        case LEFT:
                                leftHeld = true;
                                return;
                        case RIGHT:
                                rightHeld = true;
                                return;
                        case DOWN:
                                downHeld = true;
                                return;
                        case FIRE:
                                actionHeld = true;
                                return;
                        default:
                                break;
                }
        }

        /**
         * Clears the held flags set by keyPressed. Releasing the action key also clears
         * actionConsumed, so the next press counts again. The soft keys act on press and need
         * nothing here.
         */
        public final void keyReleased(int key) {
                switch (getGameAction(key)) {
                        case 0:
                        case GAME_A:
                        case GAME_B:
                        case GAME_C:
                        case GAME_D:
                                switch (key) {
                                        case KEY_NUM2:
                                                upHeld = false;
                                                return;
                                        case KEY_NUM4:
                                                leftHeld = false;
                                                return;
                                        case KEY_NUM5:
                                                actionHeld = false;
                                                actionConsumed = false;
                                                return;
                                        case KEY_NUM6:
                                                rightHeld = false;
                                                return;
                                        case KEY_NUM8:
                                                downHeld = false;
                                                return;
                                        default:
                                                return;
                                }
                        case UP:
                                upHeld = false;
                                return;
                        case LEFT:
                                leftHeld = false;
                                return;
                        case RIGHT:
                                rightHeld = false;
                                return;
                        case DOWN:
                                downHeld = false;
                                return;
                        case FIRE:
                                actionHeld = false;
                                actionConsumed = false;
                                return;
                        default:
                                break;
                }
        }

        /**
         * The resume key toggles between play and pause. The menu key pauses play, or from pause
         * opens the menu with continueGame set and the cursor's play position saved. actionHeld is
         * cleared so a held action key does not act on the new screen.
         */
        private void handleSoftKey(boolean resumeKey, boolean menuKey) {
                if (resumeKey || menuKey) {
                        actionHeld = false;
                        if (resumeKey) {
                                if (state == S_PAUSE) {
                                        needRedraw = true;
                                        state = S_GAME;
                                } else if (state == S_GAME) {
                                        state = S_PAUSE;
                                }
                        } else if (menuKey) {
                                if (state == S_PAUSE) {
                                        state = S_MENU;
                                        continueGame = true;
                                        menuCursor.active = true;
                                        menuCursor.savePosition();
                                        menuCursor.setPos(27, 60);
                                } else if (state == S_GAME) {
                                        state = S_PAUSE;
                                }
                        }
                }
        }

        /**
         * Edge trigger: returns true on the first poll while the action key is held, then false
         * until keyReleased clears actionConsumed.
         */
        private boolean consumeActionPress() throws Exception {
                if (!actionConsumed && actionHeld) {
                        actionConsumed = true;
                        return true;
                }
                return false;
        }

        /**
         * Cell test used by the limit scans. A filled cell blocks and an open cell does not. A
         * rail cell blocks only when the cell 8 pixels further on is filled: to the right when
         * horizontal, below otherwise.
         */
        private static boolean isBlockedAt(int x, int y, boolean horizontal) {
                byte cellType = grid[x >> 3][y >> 3];
                if (cellType == CELL_FIXED) {
                        return true;
                } else if (cellType == CELL_BORDER) {
                        if (horizontal) {
                                return isSolid(x + 8, y);
                        }
                        return isSolid(x, y + 8);
                }
                return false;
        }

        /**
         * The pixel point lies in a filled cell. Points map to cells with >> 3, so every pixel of
         * one 8-pixel cell gives the same answer.
         */
        private static boolean isSolid(int x, int y) {
                if (grid[x >> 3][y >> 3] == CELL_FIXED) {
                        return true;
                }
                return false;
        }

        /**
         * The pixel point lies on a rail cell; this is the test the cursor and the enemies use to
         * follow and bounce off the rail.
         */
        private static boolean isMarked(int x, int y) {
                if (grid[x >> 3][y >> 3] == CELL_BORDER) { // marked
                        return true;
                }
                return false;
        }

        /**
         * The pixel point lies in an open cell; updatePlayer uses it to tell when a step leaves
         * the rail.
         */
        private static boolean isOpen(int x, int y) {
                if (grid[x >> 3][y >> 3] == CELL_EMPTY) { // if open
                        return true;
                }
                return false;
        }

        /**
         * True when the cells 8 pixels above and 8 below are both filled, i.e. a horizontal rail
         * piece at this point has filled area on both sides.
         */
        private static boolean isWallAboveBelow(int x, int y) {
                if (isSolid(x, y - 8) && isSolid(x, y + 8)) {
                        return true;
                }
                return false;
        }

        /**
         * Vertical counterpart of isWallAboveBelow: the cells 8 pixels to the left and to the
         * right are both filled.
         */
        private static boolean isWallLeftRight(int x, int y) {
                if (isSolid(x - 8, y) && isSolid(x + 8, y)) {
                        return true;
                }
                return false;
        }

        /**
         * True when at least one of the cells 8 pixels above or below is rail.
         */
        private static boolean isMarkedAboveBelow(int x, int y) {
                if (!isMarked(x, y - 8) && !isMarked(x, y + 8)) {
                        return false;
                }
                return true;
        }

        /**
         * True when at least one of the cells 8 pixels left or right is rail.
         */
        private static boolean isMarkedLeftRight(int x, int y) {
                if (!isMarked(x - 8, y) && !isMarked(x + 8, y)) {
                        return false;
                }
                return true;
        }

        /**
         * True when the point lies on a finished trail segment, slots 0..segmentCount - 1; the
         * segment still being drawn is excluded by the < bound. A horizontal segment must share
         * the point's y, a vertical one its x, and the other coordinate must fall in the span,
         * ends included and in either order. E.g. the segment (48,96)-(96,96) catches (64,96) but
         * not (64,80).
         */
        private static boolean touchesSegment(int x, int y) {
                if (segmentCount == 0) {
                        return false;
                }
                boolean hit = false;
                for (int i = 0; i < segmentCount; i++) {
                        Segment seg = segments[i];
                        if (!hit) {
                                if (seg.isHorizontal()) {
                                        int startX = seg.x1;
                                        int endX = seg.x2;
                                        if (y == seg.y1) {
                                                if (endX > startX) {
                                                        hit = x >= startX && x <= endX;
                                                } else {
                                                        hit = x >= endX && x <= startX;
                                                }
                                        }
                                } else {
                                        int startY = seg.y1;
                                        int endY = seg.y2;
                                        if (x == seg.x1) {
                                                if (endY > startY) {
                                                        hit = y >= startY && y <= endY;
                                                } else {
                                                        hit = y >= endY && y <= startY;
                                                }
                                        }
                                }
                        }
                }
                return hit;
        }

        /**
         * True when the point is on any line of the current rectangle: x on the left or right
         * limit, or y on the top or bottom limit, whatever the other coordinate is.
         */
        private static boolean isOnEdge(int x, int y) {
                if (x != leftLimit && x != rightLimit && y != topLimit && y != bottomLimit) {
                        return false;
                }
                return true;
        }

        /**
         * False when the first trail segment has zero length; updatePlayer uses this to skip
         * closing and filling a trail with nothing in it.
         */
        private static boolean hasLength() {
                Segment seg = segments[0];
                if (seg.x1 == seg.x2 && seg.y1 == seg.y2) {
                        return false;
                } else {
                        return true;
                }
        }

        /**
         * Moves the target one lattice step (16 pixels) to the left unless that point lies on the
         * trail already drawn; in that case the target is restored and no step is set. On success,
         * curX marks the cell halfway, the cursor moves 2 pixels per frame, and turnPending is set
         * when the previous step was not horizontal. E.g. from (48, 96) the target becomes (32,
         * 96) and curX 40.
         */
        private static void tryMoveLeft() {
                targetX -= 16;
                if (touchesSegment(targetX, targetY)) {   // check if you bump into another line
                        targetX += 16;
                } else {
                        curX -= 8;
                        moveDx = -2;
                        turnPending = !movingLeft && !movingRight;
                }
        }

        /**
         * Rightward mirror of tryMoveLeft: from (48, 96) the target becomes (64, 96) and curX 56.
         */
        private static void tryMoveRight() {
                targetX += 16;
                if (touchesSegment(targetX, targetY)) {
                        targetX -= 16;
                } else {
                        curX += 8;
                        moveDx = 2;
                        turnPending = !movingLeft && !movingRight;
                }
        }

        /**
         * Vertical version; turnPending is set when the previous step was not vertical. E.g. from
         * (48, 96) the target becomes (48, 80) and curY 88.
         */
        private static void tryMoveUp() {
                targetY -= 16;
                if (touchesSegment(targetX, targetY)) {
                        targetY += 16;
                } else {
                        curY -= 8;
                        moveDy = -2;
                        turnPending = !movingUp && !movingDown;
                }
        }

        /**
         * Downward mirror of tryMoveUp: from (48, 96) the target becomes (48, 112) and curY 104.
         */
        private static void tryMoveDown() {
                targetY += 16;
                if (touchesSegment(targetX, targetY)) {
                        targetY -= 16;
                } else {
                        curY += 8;
                        moveDy = 2;
                        turnPending = !movingUp && !movingDown;
                }
        }

        /**
         * Per-frame play update. Decisions are made only when the cursor centre (centerX/centerY)
         * sits on the 16-pixel lattice; between stops the last step keeps being applied. At a
         * stop, the code either closes a trail that reached the rail, or picks a direction (left,
         * right, up, down in that priority) and then starts, extends or turns the trail, or
         * cancels the step. After the move, a pending close builds and fills the route, and then
         * both enemies move.
         */
        private static void updatePlayer() {
                int cursorX = menuCursor.centerX();
                int cursorY = menuCursor.centerY();
                boolean moved = true;
                // (v & 15) == 0 tests for a multiple of 16: e.g. 48 passes and 56 does not.
                if ((cursorX & 15) == 0 && (cursorY & 15) == 0) {  // checks only every 16px
                        curX = cursorX;
                        curY = cursorY;
                        targetX = cursorX;
                        targetY = cursorY;
                        turnPending = false;
                        moveDx = 0;
                        moveDy = 0;
                        // The previous step ended on the rail, so the cursor stops here and
                        // ignores input this frame. The trail is closed only if it has length, and
                        // the trail flag is dropped either way.
                        if (turnRequested) {
                                rebuildPending = hasLength();
                                hasTrail = false;
                                turnRequested = false;
                        } else if (leftHeld) {
                                tryMoveLeft();
                        } else if (rightHeld) {
                                tryMoveRight();
                        } else if (upHeld) {
                                tryMoveUp();
                        } else if (downHeld) {
                                tryMoveDown();
                        }
                        // Records the axis and sign of the chosen step; with no step, the cursor
                        // rests this frame.
                        if (moveDx != 0) {
                                movingUp = false;
                                movingDown = false;
                                movingLeft = moveDx < 0;
                                movingRight = moveDx > 0;
                        } else if (moveDy != 0) {
                                movingRight = false;
                                movingLeft = false;
                                movingUp = moveDy < 0;
                                movingDown = moveDy > 0;
                        } else {
                                moved = false;
                        }
                        // Only a real step is examined. On the rail, the halfway cell decides the
                        // case: an open cell starts a trail, a filled cell cancels the step, and a
                        // rail cell lets the cursor run along the rail with nothing recorded.
                        if (moved) {
                                if (isMarked(cursorX, cursorY)) {  // standing on the rail
                                        if (isOpen(curX, curY)) {  // stepping into the open area starts a trail
                                                hasTrail = true;
                                                // The first segment is written straight into slot 0;
                                                // segmentCount is still 0 from resetFlags or the
                                                // last fill.
                                                segments[0].set(cursorX, cursorY, targetX, targetY, true);
                                                if (isMarked(targetX, targetY)) {  // the trail already reaches the rail again
                                                        turnRequested = true;
                                                        lineClosed = true;
                                                }
                                        } else {
                                                if (isSolid(curX, curY)) { // blocked by filled area
                                                        moveDx = 0;
                                                        moveDy = 0;
                                                }
                                        }
                                } else {
                                        // Off the rail: note whether this step ends on the rail.
                                        // On a turn, the finished segment is refreshed and a new
                                        // one is appended from here to the target; otherwise the
                                        // current segment is stretched to the target.
                                        turnRequested = isMarked(targetX, targetY);
                                        if (turnPending) {
                                                segments[segmentCount].refresh();
                                                addSegment(cursorX, cursorY, targetX, targetY, true);
                                        } else {
                                                segments[segmentCount].setEnd(targetX, targetY);
                                                segments[segmentCount].refresh();
                                        }
                                }
                        }
                }
                // The step is applied every frame, including the frames between lattice stops.
                menuCursor.move(moveDx, moveDy);
                if (rebuildPending) {
                        rebuildPending = false;
                        // cursorX/cursorY were read before the move and, on this frame, equal the
                        // lattice point where the closing step ended; moveDx and moveDy are 0
                        // here.
                        if (!lineClosed) {
                                segments[segmentCount].setEnd(cursorX, cursorY);
                                segments[segmentCount].refresh();
                        }
                        lineClosed = false;
                        // buildRoute turns the trail into a closed loop, and fillArea paints and
                        // marks what it encloses. Exceptions from fillArea are dropped and play
                        // goes on.
                        buildRoute();
                        try {
                                fillArea();
                        } catch (Exception ignored) {
                        }
                }
                // The enemies move after the player within the same frame; their contact with the
                // trail is checked later, in renderGame.
                updateEnemy(enemyA);
                updateEnemy(enemyB);
        }

        /**
         * Moves an active tracker by one frame. If its next front point falls on a rail cell, it
         * moves only as far as the boundary of that cell and then bounces on whichever axis, or
         * both, met the wall; otherwise it takes its normal move.
         */
        private static void updateEnemy(Tracker tracker) {
                if (tracker.active) {
                        if (isMarked(tracker.nextFrontX(), tracker.nextFrontY())) {  // touching the rail: bounce off it
                                // An axis without a wall keeps the full speed as its distance.
                                int hDir = Tracker.speed;
                                int vDir = Tracker.speed;
                                int tx = tracker.frontX();
                                int ty = tracker.frontY();
                                int cellX = tracker.nextFrontX();
                                int cellY = tracker.nextFrontY();
                                // hWall: the wall is met along x (next x, current y). vWall: the
                                // wall is met along y (current x, next y).
                                boolean hWall = isMarked(cellX, ty);
                                boolean vWall = isMarked(tx, cellY);
                                // n >> 3 << 3 rounds down to the cell's left or top edge. Moving
                                // left or up, the edge that faces the tracker is 8 pixels further
                                // on, hence the +8.
                                if (tracker.movingLeft) {
                                        cellX += 8;
                                }
                                if (tracker.movingUp) {
                                        cellY += 8;
                                }
                                // Distance to the wall face. E.g. a front x of 142 moving right
                                // into the rail cell at 144 gives |142 - 144| = 2.
                                if (hWall) {
                                        hDir = Math.abs(tx - (cellX >> 3 << 3));
                                }
                                if (vWall) {
                                        vDir = Math.abs(ty - (cellY >> 3 << 3));
                                }
                                // Both axes move by the smaller distance, which keeps the
                                // diagonal. With speed 3 and an x wall 2 pixels away, the tracker
                                // moves 2 on each axis and touches the cell.
                                int minDist = Math.min(hDir, vDir);
                                int hMove = minDist;
                                int vMove = Math.min(minDist, vDir);
                                if (tracker.movingLeft) {
                                        hMove = -hMove;
                                }
                                if (tracker.movingUp) {
                                        vMove = -vMove;
                                }
                                tracker.move(hMove, vMove);
                                tracker.bounce(hWall, vWall);
                        } else {
                                tracker.move();
                        }
                }
        }

        /**
         * Reverses the route when it runs against the orientation buildRoute expects. A single
         * segment is kept only when it is horizontal and runs left to right. A longer route is
         * kept when its first segment is vertical with a start x at most the final end x, or
         * horizontal with a start y at most the final end y.
         */
        private static void orientRoute() {
                if (segmentCount == 0) {
                        if (segments[0].isHorizontal() && segments[0].x1 < segments[0].x2) {
                                return;
                        }
                } else {
                        if (segments[0].isVertical() && segments[0].x1 <= segments[segmentCount].x2) {
                                return;
                        }
                        if (segments[0].isHorizontal() && segments[0].y1 <= segments[segmentCount].y2) {
                                return;
                        }
                }
                // otherwise reverse the route so it runs the other way
                reverseRoute();
        }

        /**
         * Reverses the route in place: reversed copies of slots segmentCount down to 0 are
         * appended, then the originals are removed from the front. E.g. with A in slot 0 and B in
         * slot 1, reversed B lands in 2 and reversed A in 3; removeSegments(2) shifts them to 0
         * and 1, and segmentCount ends at 1 again.
         */
        private static void reverseRoute() {
                int count = segmentCount;
                for (int i = count; i >= 0; i--) {
                        addReversed(segments[i]);
                }
                removeSegments(count + 1);
        }

        /**
         * Closes the trail into a loop. First, a walk along the rail from each end records whether
         * it meets the other end, which sets the turning direction used when that end is extended.
         * Both ends are then stretched along the rail with solid segments until they reach the
         * rectangle's edge, and non-solid segments around the corners are added until
         * tail.opposes(head). A side test on the enemies then decides whether the corners are
         * rerouted or an enclosed enemy is switched off.
         */
        private static void buildRoute() {
                orientRoute();
                int evalX = 0;
                int evalY = 0;
                int dir1 = 1;
                int dir2 = 1;
                int topDir = 1;
                int bottomDir = 1;
                int foundBottom = 0;
                Segment tail = segments[0];
                Segment head = segments[segmentCount];
                int evalX2 = head.x2;
                int evalY2 = head.y2;
                int otherX = tail.x1;
                int otherY = tail.y1;
                int startPos;
                int topHit = 0;
                // Walk from the head end: slide along the rail in x (dir1), then in y (dir2), each
                // as far as rail cells continue. A slide that can't move flips its direction,
                // except that dir1 is kept while the walk still sits on the head's end point. If a
                // slide passes over the tail's start, topHit ends the walk; reaching the rectangle
                // edge ends it too.
                if (head.isVertical()) {
                        while (!isOnEdge(evalX2, evalY2) && topHit == 0) {
                                startPos = evalX2;
                                while (isMarked(evalX2 + 8 * dir1, evalY2)) {
                                        evalX2 += 8 * dir1;
                                }
                                if (startPos == evalX2) {
                                        if (evalX2 != head.x2 || evalY2 != head.y2) {
                                                dir1 *= -1;
                                        }
                                } else {
                                        if (evalY2 == otherY) {
                                                if (dir1 > 0) {
                                                        if (otherX >= startPos && otherX <= evalX2) {
                                                                topHit = 1;
                                                        }
                                                } else {
                                                        if (otherX <= startPos && otherX >= evalX2) {
                                                                topHit = 1;
                                                        }
                                                }
                                        }
                                }
                                startPos = evalY2;
                                while (isMarked(evalX2, evalY2 + 8 * dir2)) {
                                        evalY2 += 8 * dir2;
                                }
                                if (startPos == evalY2) {
                                        dir2 *= -1;
                                } else {
                                        if (evalX2 == otherX) {
                                                if (dir2 > 0) {
                                                        if (otherY >= startPos && otherY <= evalY2) {
                                                                topHit = 1;
                                                        }
                                                } else {
                                                        if (otherY <= startPos && otherY >= evalY2) {
                                                                topHit = 1;
                                                        }
                                                }
                                        }
                                }
                        }
                } else {
                        // The same walk for a horizontal head, with the y slide first.
                        while (!isOnEdge(evalX2, evalY2) && topHit == 0) {
                                startPos = evalY2;
                                while (isMarked(evalX2, evalY2 + 8 * dir1)) {
                                        evalY2 += 8 * dir1;
                                }
                                if (startPos == evalY2) {
                                        if (evalX2 != head.x2 || evalY2 != head.y2) {
                                                dir1 *= -1;
                                        }
                                } else {
                                        if (evalX2 == otherX) {
                                                if (dir1 > 0) {
                                                        if (otherY >= startPos && otherY <= evalY2) {
                                                                topHit = 1;
                                                        }
                                                } else {
                                                        if (otherY <= startPos && otherY >= evalY2) {
                                                                topHit = 1;
                                                        }
                                                }
                                        }
                                }
                                startPos = evalX2;
                                while (isMarked(evalX2 + 8 * dir2, evalY2)) {
                                        evalX2 += 8 * dir2;
                                }
                                if (startPos == evalX2) {
                                        dir2 *= -1;
                                } else {
                                        if (evalY2 == otherY) {
                                                if (dir2 > 0) {
                                                        if (otherX >= startPos && otherX <= evalX2) {
                                                                topHit = 1;
                                                        }
                                                } else {
                                                        if (otherX <= startPos && otherX >= evalX2) {
                                                                topHit = 1;
                                                        }
                                                }
                                        }
                                }
                        }
                }
                // topDir and bottomDir start at 1 and become -1 when the walk from that end met
                // the other end.
                if (topHit != 0) {
                        topDir = -1;
                }
                // Repeats the walk from the tail's start, looking for the head's end.
                evalX2 = tail.x1;
                evalY2 = tail.y1;
                otherX = head.x2;
                otherY = head.y2;
                foundBottom = 0;
                dir1 = dir2 = 1;
                if (tail.isVertical()) {
                        while (!isOnEdge(evalX2, evalY2) && foundBottom == 0) {
                                startPos = evalX2;
                                while (isMarked(evalX2 + 8 * dir1, evalY2)) {
                                        evalX2 += 8 * dir1;
                                }
                                if (startPos == evalX2) {
                                        if (evalX2 != tail.x1 || evalY2 != tail.y1) {
                                                dir1 *= -1;
                                        }
                                } else {
                                        if (evalY2 == otherY) {
                                                if (dir1 > 0) {
                                                        if (otherX >= startPos && otherX <= evalX2) {
                                                                foundBottom = 1;
                                                        }
                                                } else {
                                                        if (otherX <= startPos && otherX >= evalX2) {
                                                                foundBottom = 1;
                                                        }
                                                }
                                        }
                                }
                                startPos = evalY2;
                                while (isMarked(evalX2, evalY2 + 8 * dir2)) {
                                        evalY2 += 8 * dir2;
                                }
                                if (startPos == evalY2) {
                                        dir2 *= -1;
                                } else {
                                        if (evalX2 == otherX) {
                                                if (dir2 > 0) {
                                                        if (otherY >= startPos && otherY <= evalY2) {
                                                                foundBottom = 1;
                                                        }
                                                } else {
                                                        if (otherY <= startPos && otherY >= evalY2) {
                                                                foundBottom = 1;
                                                        }
                                                }
                                        }
                                }
                        }
                } else {
                        while (!isOnEdge(evalX2, evalY2) && foundBottom == 0) {
                                startPos = evalY2;
                                while (isMarked(evalX2, evalY2 + 8 * dir1)) {
                                        evalY2 += 8 * dir1;
                                }
                                if (startPos == evalY2) {
                                        if (evalX2 != tail.x1 || evalY2 != tail.y1) {
                                                dir1 *= -1;
                                        }
                                } else {
                                        if (evalX2 == otherX) {
                                                if (dir1 > 0) {
                                                        if (otherY >= startPos && otherY <= evalY2) {
                                                                foundBottom = 1;
                                                        }
                                                } else {
                                                        if (otherY <= startPos && otherY >= evalY2) {
                                                                foundBottom = 1;
                                                        }
                                                }
                                        }
                                }
                                startPos = evalX2;
                                while (isMarked(evalX2 + 8 * dir2, evalY2)) {
                                        evalX2 += 8 * dir2;
                                }
                                if (startPos == evalX2) {
                                        dir2 *= -1;
                                } else {
                                        if (evalY2 == otherY) {
                                                if (dir2 > 0) {
                                                        if (otherX >= startPos && otherX <= evalX2) {
                                                                foundBottom = 1;
                                                        }
                                                } else {
                                                        if (otherX <= startPos && otherX >= evalX2) {
                                                                foundBottom = 1;
                                                        }
                                                }
                                        }
                                }
                        }
                }
                if (foundBottom != 0) {
                        bottomDir = -1;
                }
                // turnDir is the across-axis direction for the end being extended: topDir for the
                // head first, bottomDir after the route has been reversed. sideDir carries over
                // between the two ends.
                int turnDir = topDir;
                int sideDir = 1;
                // extend both ends of the route along the rail until they reach the playfield edge
                for (; !isOnEdge(tail.x1, tail.y1) || !isOnEdge(head.x2, head.y2);
                        tail = segments[0], head = segments[segmentCount]) {
                        if (head.isVertical()) {
                                evalX = head.x2;
                                evalY = head.y2;
                                // If the cell on the turn side is open, first run the head end on
                                // along its own axis while the rail continues: y increasing for
                                // dir 3, decreasing otherwise.
                                if (isOpen(evalX + 8 * turnDir, evalY)) {
                                        int step;
                                        if (head.dir == 3) {
                                                step = 1;
                                        } else {
                                                step = -1;
                                        }
                                        while (isMarked(evalX, evalY + 8 * step)) {
                                                evalY += 8 * step;
                                        }
                                        if (evalY != head.y2) {
                                                head.setEnd(evalX, evalY);
                                                head.refresh();
                                        }
                                }
                                // Then walk the rail to the edge with segments that alternate
                                // axes. Slide across in turnDir; if that can't move, turnDir flips
                                // and the round retries. If the slide reached the left or right
                                // limit, stop there; otherwise slide along in sideDir, flipping it
                                // the same way. Each round appends a horizontal solid segment and,
                                // away from the side limits, a vertical one.
                                while (!isOnEdge(head.x2, head.y2)) {
                                        evalX = head.x2;
                                        evalY = head.y2;
                                        while (isMarked(evalX + 8 * turnDir, evalY)) {
                                                evalX += 8 * turnDir;
                                        }
                                        if (evalX == head.x2) {
                                                turnDir = -turnDir;
                                                continue;
                                        }
                                        boolean onSide = evalX == leftLimit || evalX == rightLimit;
                                        if (!onSide) {
                                                while (isMarked(evalX, evalY + 8 * sideDir)) {
                                                        evalY += 8 * sideDir;
                                                }
                                        }
                                        if (evalY == head.y2 && !onSide) {
                                                sideDir = -sideDir;
                                                continue;
                                        }
                                        addSegment(head.x2, head.y2, evalX, head.y2, true);
                                        if (!onSide) {
                                                addSegment(evalX, head.y2, evalX, evalY, true);
                                        }
                                        head = segments[segmentCount];
                                }
                        } else {
                                // Horizontal head: the same steps with the axes swapped, running
                                // on with x increasing for dir 2 and decreasing otherwise.
                                evalX = head.x2;
                                evalY = head.y2;
                                if (isOpen(evalX, evalY + 8 * turnDir)) {
                                        int step;
                                        if (head.dir == 2) {
                                                step = 1;
                                        } else {
                                                step = -1;
                                        }
                                        while (isMarked(evalX + 8 * step, evalY)) {
                                                evalX += 8 * step;
                                        }
                                        if (evalX != head.x2) {
                                                head.setEnd(evalX, evalY);
                                                head.refresh();
                                        }
                                }
                                // Here the across slide is in y, and onSide means the top or
                                // bottom limit was reached.
                                while (!isOnEdge(head.x2, head.y2)) {
                                        evalX = head.x2;
                                        for (evalY = head.y2; isMarked(evalX, evalY + 8 * turnDir); evalY += 8 * turnDir) {
                                        }
                                        if (evalY == head.y2) {
                                                turnDir = -turnDir;
                                                continue;
                                        }
                                        boolean onSide = evalY == topLimit || evalY == bottomLimit;
                                        if (!onSide) {
                                                while (isMarked(evalX + 8 * sideDir, evalY)) {
                                                        evalX += 8 * sideDir;
                                                }
                                        }
                                        if (evalX == head.x2 && !onSide) {
                                                sideDir = -sideDir;
                                                continue;
                                        }
                                        addSegment(head.x2, head.y2, head.x2, evalY, true);
                                        if (!onSide) {
                                                addSegment(head.x2, evalY, evalX, evalY, true);
                                        }
                                        head = segments[segmentCount];
                                }
                        }
                        // Swaps the ends so the next pass extends the other end. The loop stops
                        // once both ends lie on the edge.
                        reverseRoute();
                        turnDir = bottomDir;
                }
                // walk around the playfield corners until the route closes
                for (; !tail.opposes(head); head = segments[segmentCount]) {
                        switch (tail.dir) {
                                case 1:
                                        switch (head.dir) {
                                                case 1:
                                                        evalX = rightLimit;
                                                        evalY = topLimit2;
                                                        break;
                                                case 2:
                                                        evalX = rightLimit2;
                                                        evalY = bottomLimit2;
                                                        break;
                                                case 4:
                                                        evalX = leftLimit2;
                                                        evalY = bottomLimit;
                                                        break;
                                        }
                                        break;
                                case 2:
                                        switch (head.dir) {
                                                case 1:
                                                        evalX = leftLimit;
                                                        evalY = topLimit;
                                                        break;
                                                case 2:
                                                        evalX = rightLimit2;
                                                        evalY = bottomLimit2;
                                                        break;
                                                case 3:
                                                        evalX = leftLimit2;
                                                        evalY = bottomLimit;
                                                        break;
                                        }
                                        break;
                                case 3:
                                        switch (head.dir) {
                                                case 2:
                                                        evalX = rightLimit;
                                                        evalY = topLimit2;
                                                        break;
                                                case 3:
                                                        evalX = rightLimit2;
                                                        evalY = bottomLimit2;
                                                        break;
                                                case 4:
                                                        evalX = leftLimit;
                                                        evalY = topLimit;
                                                        break;
                                        }
                                        break;
                                case 4:
                                        switch (head.dir) {
                                                case 1:
                                                        evalX = rightLimit;
                                                        evalY = topLimit2;
                                                        break;
                                                case 3:
                                                        evalX = rightLimit2;
                                                        evalY = bottomLimit2;
                                                        break;
                                                case 4:
                                                        evalX = leftLimit2;
                                                        evalY = bottomLimit;
                                                        break;
                                        }
                                        break;
                        }
                        addSegment(head.x2, head.y2, evalX, evalY, false);
                }
                // Orients the route again, then temporarily closes it with a segment back to the
                // start, so the side test sees a closed outline; popSegments(1) removes that
                // segment afterwards.
                orientRoute();
                Segment first = segments[0];
                Segment last = segments[segmentCount];
                addSegment(last.x2, last.y2, first.x1, first.y1, false);
                // Four flags per enemy, one for each segment dir. A flag is set when a segment of
                // that dir lies on its side of the enemy's centre and spans the centre's other
                // coordinate; once set, it stays set. An inactive enemy starts with all four flags
                // set.
                boolean aBlocked1 = !enemyA.active;
                boolean aBlocked2 = !enemyA.active;
                boolean aBlocked3 = !enemyA.active;
                boolean aBlocked4 = !enemyA.active;
                boolean bBlocked1 = !enemyB.active;
                boolean bBlocked2 = !enemyB.active;
                boolean bBlocked3 = !enemyB.active;
                boolean bBlocked4 = !enemyB.active;
                // check on which side of the closed route each enemy is
                switch (first.dir) {
                        case 1:
                        case 2:
                                for (int i = 0; i <= segmentCount; i++) {
                                        Segment seg = segments[i];
                                        if (enemyA.active) {
                                                switch (seg.dir) {
                                                        case 1:
                                                                if (!aBlocked1 && enemyA.centerX() > seg.x1) {
                                                                        aBlocked1 = enemyA.centerY() <= seg.y1 && enemyA.centerY() >= seg.y2;
                                                                }
                                                                break;
                                                        case 2:
                                                                if (!aBlocked2 && enemyA.centerY() > seg.y1) {
                                                                        aBlocked2 = enemyA.centerX() >= seg.x1 && enemyA.centerX() <= seg.x2;
                                                                }
                                                                break;
                                                        case 3:
                                                                if (!aBlocked3 && enemyA.centerX() < seg.x1) {
                                                                        aBlocked3 = enemyA.centerY() >= seg.y1 && enemyA.centerY() <= seg.y2;
                                                                }
                                                                break;
                                                        case 4:
                                                                if (!aBlocked4 && enemyA.centerY() < seg.y1) {
                                                                        aBlocked4 = enemyA.centerX() <= seg.x1 && enemyA.centerX() >= seg.x2;
                                                                }
                                                                break;
                                                }
                                        }
                                        if (enemyB.active) {
                                                switch (seg.dir) {
                                                        case 1:
                                                                if (!bBlocked1 && enemyB.centerX() > seg.x1) {
                                                                        bBlocked1 = enemyB.centerY() <= seg.y1 && enemyB.centerY() >= seg.y2;
                                                                }
                                                                break;
                                                        case 2:
                                                                if (!bBlocked2 && enemyB.centerY() > seg.y1) {
                                                                        bBlocked2 = enemyB.centerX() >= seg.x1 && enemyB.centerX() <= seg.x2;
                                                                }
                                                                break;
                                                        case 3:
                                                                if (!bBlocked3 && enemyB.centerX() < seg.x1) {
                                                                        bBlocked3 = enemyB.centerY() >= seg.y1 && enemyB.centerY() <= seg.y2;
                                                                }
                                                                break;
                                                        case 4:
                                                                if (!bBlocked4 && enemyB.centerY() < seg.y1) {
                                                                        bBlocked4 = enemyB.centerX() <= seg.x1 && enemyB.centerX() >= seg.x2;
                                                                }
                                                                break;
                                                }
                                        }
                                }
                                break;
                        case 3:
                        case 4:
                                for (int i = 0; i <= segmentCount; i++) {
                                        Segment seg = segments[i];
                                        if (enemyA.active) {
                                                switch (seg.dir) {
                                                        case 1:
                                                                if (!aBlocked1 && enemyA.centerX() < seg.x1) {
                                                                        aBlocked1 = enemyA.centerY() <= seg.y1 && enemyA.centerY() >= seg.y2;
                                                                }
                                                                break;
                                                        case 2:
                                                                if (!aBlocked2 && enemyA.centerY() < seg.y1) {
                                                                        aBlocked2 = enemyA.centerX() >= seg.x1 && enemyA.centerX() <= seg.x2;
                                                                }
                                                                break;
                                                        case 3:
                                                                if (!aBlocked3 && enemyA.centerX() > seg.x1) {
                                                                        aBlocked3 = enemyA.centerY() >= seg.y1 && enemyA.centerY() <= seg.y2;
                                                                }
                                                                break;
                                                        case 4:
                                                                if (!aBlocked4 && enemyA.centerY() > seg.y1) {
                                                                        aBlocked4 = enemyA.centerX() <= seg.x1 && enemyA.centerX() >= seg.x2;
                                                                }
                                                                break;
                                                }
                                        }
                                        if (enemyB.active) {
                                                switch (seg.dir) {
                                                        case 1:
                                                                if (!bBlocked1 && enemyB.centerX() < seg.x1) {
                                                                        bBlocked1 = enemyB.centerY() <= seg.y1 && enemyB.centerY() >= seg.y2;
                                                                }
                                                                break;
                                                        case 2:
                                                                if (!bBlocked2 && enemyB.centerY() < seg.y1) {
                                                                        bBlocked2 = enemyB.centerX() >= seg.x1 && enemyB.centerX() <= seg.x2;
                                                                }
                                                                break;
                                                        case 3:
                                                                if (!bBlocked3 && enemyB.centerX() > seg.x1) {
                                                                        bBlocked3 = enemyB.centerY() >= seg.y1 && enemyB.centerY() <= seg.y2;
                                                                }
                                                                break;
                                                        case 4:
                                                                if (!bBlocked4 && enemyB.centerY() > seg.y1) {
                                                                        bBlocked4 = enemyB.centerX() <= seg.x1 && enemyB.centerX() >= seg.x2;
                                                                }
                                                                break;
                                                }
                                        }
                                }
                                break;
                }
                // Both enemies enclosed, which includes an inactive one, triggers the reroute;
                // exactly one enclosed switches that enemy off; none enclosed changes nothing.
                // E.g. on a one-enemy stage, enclosing enemyA triggers the reroute, and otherwise
                // the already inactive enemyB is switched off again.
                boolean cornered = aBlocked1 && aBlocked3 && aBlocked2 && aBlocked4;
                boolean cornered2 = bBlocked1 && bBlocked3 && bBlocked2 && bBlocked4;
                boolean triggerSplit = false;
                if (cornered && cornered2) {
                        triggerSplit = true;
                } else if (!cornered && !cornered2) {
                        triggerSplit = false;
                } else if (!cornered && cornered2) {
                        enemyB.active = false;
                } else if (cornered && !cornered2) {
                        enemyA.active = false;
                }
                // Drops the temporary closing segment.
                popSegments(1);
                // Reroutes the corner part of the loop so it runs the other way round the
                // rectangle, keeping the solid trail. At the front, depending on segments[0].dir,
                // the first two slots are removed when the second already starts at the expected
                // corner, or the start is moved to a corner, or two corner segments are inserted
                // by pushSegment. The back is handled the same way with popSegments, setEnd or
                // addSegment.
                if (triggerSplit) {
                        switch (segments[0].dir) {
                                case 1:
                                        if (segments[0].x1 == leftLimit) {
                                                if (segments[1].y1 == topLimit) {
                                                        removeSegments(2);
                                                } else {
                                                        segments[0].setStart(leftLimit, topLimit);
                                                        segments[0].refresh();
                                                }
                                        } else {
                                                pushSegment(leftLimit2, bottomLimit, segments[0].x1, segments[0].y1, false);
                                                pushSegment(leftLimit, topLimit, leftLimit2, bottomLimit, false);
                                        }
                                        if (segments[segmentCount].x1 == rightLimit) {
                                                if (segments[segmentCount - 1].y1 == topLimit2) {
                                                        popSegments(2);
                                                        return;
                                                }
                                                segments[segmentCount].setEnd(rightLimit, topLimit2);
                                                segments[segmentCount].refresh();
                                                return;
                                        }
                                        addSegment(segments[segmentCount].x1, segments[segmentCount].y1, rightLimit2, bottomLimit2, false);
                                        addSegment(rightLimit2, bottomLimit2, rightLimit, topLimit2, false);
                                        return;
                                case 2:
                                        if (segments[0].y1 == topLimit) {
                                                if (segments[1].x1 == rightLimit) {
                                                        removeSegments(2);
                                                } else {
                                                        segments[0].setStart(rightLimit, topLimit2);
                                                        segments[0].refresh();
                                                }
                                        } else {
                                                pushSegment(leftLimit, topLimit, segments[0].x1, segments[0].y1, false);
                                                pushSegment(rightLimit, topLimit2, leftLimit, topLimit, false);
                                        }
                                        if (segments[segmentCount].y1 == bottomLimit) {
                                                if (segments[segmentCount - 1].x1 == rightLimit) {
                                                        popSegments(2);
                                                        return;
                                                }
                                                segments[segmentCount].setEnd(rightLimit2, bottomLimit2);
                                                segments[segmentCount].refresh();
                                                return;
                                        }
                                        addSegment(segments[segmentCount].x1, segments[segmentCount].y1, leftLimit2, bottomLimit, false);
                                        addSegment(leftLimit2, bottomLimit, rightLimit2, bottomLimit2, false);
                                        return;
                                case 3:
                                        if (segments[0].x1 == leftLimit2) {
                                                if (segments[1].y1 == bottomLimit) {
                                                        removeSegments(2);
                                                } else {
                                                        segments[0].setStart(leftLimit2, bottomLimit);
                                                        segments[0].refresh();
                                                }
                                        } else {
                                                pushSegment(leftLimit, topLimit, segments[0].x1, segments[0].y1, false);
                                                pushSegment(leftLimit2, bottomLimit, leftLimit, topLimit, false);
                                        }
                                        if (segments[segmentCount].x1 == rightLimit2) {
                                                if (segments[segmentCount - 1].y1 == bottomLimit2) {
                                                        popSegments(2);
                                                        return;
                                                }
                                                segments[segmentCount].setEnd(rightLimit2, bottomLimit2);
                                                segments[segmentCount].refresh();
                                                return;
                                        }
                                        addSegment(segments[segmentCount].x1, segments[segmentCount].y1, rightLimit, topLimit2, false);
                                        addSegment(rightLimit, topLimit2, rightLimit2, bottomLimit2, false);
                                        return;
                                case 4:
                                        if (segments[0].y1 == topLimit2) {
                                                if (segments[1].x1 == leftLimit) {
                                                        removeSegments(2);
                                                } else {
                                                        segments[0].setStart(leftLimit, topLimit);
                                                        segments[0].refresh();
                                                }
                                        } else {
                                                pushSegment(rightLimit, topLimit2, segments[0].x1, segments[0].y1, false);
                                                pushSegment(leftLimit, topLimit, rightLimit, topLimit2, false);
                                        }
                                        if (segments[segmentCount].y1 == bottomLimit2) {
                                                if (segments[segmentCount - 1].x1 == leftLimit2) {
                                                        popSegments(2);
                                                        return;
                                                }
                                                segments[segmentCount].setEnd(leftLimit2, bottomLimit);
                                                segments[segmentCount].refresh();
                                                return;
                                        }
                                        addSegment(segments[segmentCount].x1, segments[segmentCount].y1, rightLimit2, bottomLimit2, false);
                                        addSegment(rightLimit2, bottomLimit2, leftLimit2, bottomLimit, false);
                                        break;
                        }
                }
        }

        /**
         * Inserts at slot 0: each used segment is copied one slot up, from the last down to slot
         * 0, then the new segment is written into slot 0. E.g. with segmentCount 1, slot 1 moves
         * to 2, slot 0 moves to 1, and segmentCount becomes 2.
         */
        private static void pushSegment(int x1, int y1, int x2, int y2, boolean solid) {
                Segment segment;
                int index = segmentCount;

                while (true) {
                        if (index < 0) {
                                ++segmentCount;
                                segments[0].set(x1, y1, x2, y2, solid);
                                return;
                        }

                        segment = segments[index];
                        segments[index + 1].set(segment.x1, segment.y1, segment.x2, segment.y2, segment.solid);
                        --index;
                }
        }

        /**
         * Appends a copy of src with its two ends swapped.
         */
        private static void addReversed(Segment src) {
                segments[++segmentCount].set(src.x2, src.y2, src.x1, src.y1, src.solid);
        }

        /**
         * Appends after the last used slot; segmentCount becomes the new last index.
         */
        private static void addSegment(int x1, int y1, int x2, int y2, boolean solid) {
                segments[++segmentCount].set(x1, y1, x2, y2, solid);
        }

        /**
         * Drops the last count segments by lowering the index; their slots keep the old data until
         * they are overwritten.
         */
        private static void popSegments(int count) {
                segmentCount -= count;
        }

        /**
         * Drops the first length segments by shifting the rest down. E.g. with 4 used
         * (segmentCount 3) and length 2, slots 2 and 3 are copied to 0 and 1, and segmentCount
         * becomes 1.
         */
        private static void removeSegments(int length) {
                for (int i = 0; i + length <= segmentCount; i++) {
                        Segment seg = segments[length + i];
                        segments[i].set(seg.x1, seg.y1, seg.x2, seg.y2, seg.solid);
                }
                segmentCount -= length;
        }

        /**
         * Splits the closed route into rectangles. Both loops read only the even slots. For each
         * even segment that has segments[0]'s dir, it steps along the segment in 8-pixel steps
         * and, at each step, finds the nearest even segment of the opposite dir that lies beyond
         * it and spans that step. Runs of equal depth become one rectangle for addDirtyRect.
         * renderTrails then paints and marks them, the route is cleared, and a HUD redraw is
         * requested.
         */
        private static void fillArea() throws Exception {
                int across = 0;
                int along = 0;
                Segment seg = segments[0];
                byte dir = seg.dir;
                boolean vertical = seg.isVertical();
                byte opposite = Segment.opposite(dir);
                for (int i = 0; i <= segmentCount; i += 2) {
                        Segment current = segments[i];
                        int extent = current.extent;
                        if (current.dir == dir) {
                                int offset = 0;
                                int runStart = 0;
                                int depth = 0;
                                int lastDepth = 0;
                                // across is the segment's fixed coordinate and along its low end:
                                // x and the smaller y for dir 1 and 3, y and the smaller x for dir
                                // 2 and 4, given the end order the hit tests in renderGame assume
                                // for each dir.
                                switch (dir) {
                                        case 1:
                                                across = current.x2;
                                                along = current.y2;
                                                break;
                                        case 2:
                                                across = current.y1;
                                                along = current.x1;
                                                break;
                                        case 3:
                                                across = current.x1;
                                                along = current.y1;
                                                break;
                                        case 4:
                                                across = current.y2;
                                                along = current.x2;
                                                break;
                                }
                                // E.g. a segment at x 48 spanning y 48..96 faces one at x 96
                                // spanning 48..72 and one at x 80 spanning 72..96. Depth is 48
                                // until offset 24, where the nearer x 80 gives 32. That emits (48,
                                // 48, 48, 24), steps offset back to 16, and the final run is
                                // emitted as (48, 64, 32, 32).
                                if (vertical) {
                                        for (; offset <= extent; offset += 8) {
                                                // segments[99] serves as the "nothing found yet" marker
                                                Segment nearest = segments[99];
                                                // extent 0 is what marks the scratch slot as
                                                // "nothing chosen", so it is reset at every step;
                                                // route lengths must stay below slot 99 for this to
                                                // hold.
                                                nearest.extent = 0;
                                                for (int j = 0; j <= segmentCount; j += 2) {
                                                        Segment other = segments[j];
                                                        boolean facing = other.dir == opposite;
                                                        if (facing) {
                                                                int otherX = other.x1;
                                                                int low;
                                                                int high;
                                                                if (opposite == 1) {
                                                                        low = other.y2;
                                                                        high = other.y1;
                                                                } else {
                                                                        low = other.y1;
                                                                        high = other.y2;
                                                                }
                                                                // A facing segment counts only when it lies beyond
                                                                // across and its span, taken from low to high for
                                                                // its dir, contains the current step.
                                                                facing = across < otherX && along + offset >= low && along + offset <= high;
                                                        }
                                                        if (facing) {
                                                                // The first match is taken, and later ones replace
                                                                // it only if they are closer; depth is the distance
                                                                // from across to the chosen segment.
                                                                if (nearest.extent == 0) {
                                                                        nearest = segments[j];
                                                                } else if (segments[j].x2 - across < depth) {
                                                                        nearest = segments[j];
                                                                }
                                                                depth = nearest.x2 - across;
                                                        }
                                                }
                                                // When the depth changes, the run so far is emitted
                                                // with the old depth, and the next run restarts one
                                                // step back, so neighbouring runs share the boundary
                                                // row.
                                                if (depth != lastDepth) {
                                                        addDirtyRect(across, along + runStart, lastDepth, offset - runStart);
                                                        if (offset > 0) {
                                                                offset -= 8;
                                                        }
                                                        runStart = offset;
                                                }
                                                lastDepth = depth;
                                        }
                                        addDirtyRect(across, along + runStart, depth, extent - runStart);
                                } else {
                                        // Horizontal version: runs go along x, and each rectangle
                                        // reaches across in y to the nearest facing segment.
                                        for (; offset <= extent; offset += 8) {
                                                Segment nearest = segments[99];
                                                nearest.extent = 0;
                                                for (int j = 0; j <= segmentCount; j += 2) {
                                                        Segment other = segments[j];
                                                        boolean facing = other.dir == opposite;
                                                        if (facing) {
                                                                int otherY = other.y1;
                                                                int low;
                                                                int high;
                                                                if (opposite == 2) {
                                                                        low = other.x1;
                                                                        high = other.x2;
                                                                } else {
                                                                        low = other.x2;
                                                                        high = other.x1;
                                                                }
                                                                facing = across < otherY && along + offset >= low && along + offset <= high;
                                                        }
                                                        if (facing) {
                                                                if (nearest.extent == 0) {
                                                                        nearest = segments[j];
                                                                } else if (segments[j].y2 - across < depth) {
                                                                        nearest = segments[j];
                                                                }
                                                                depth = nearest.y2 - across;
                                                        }
                                                }
                                                if (depth != lastDepth) {
                                                        addDirtyRect(along + runStart, across, offset - runStart, lastDepth);
                                                        if (offset > 0) {
                                                                offset -= 8;
                                                        }
                                                        runStart = offset;
                                                }
                                                lastDepth = depth;
                                        }
                                        addDirtyRect(along + runStart, across, extent - runStart, depth);
                                }
                        }
                }
                renderTrails();
                segmentCount = 0;
                needRedraw = true;
        }

        /**
         * Queues a rectangle unless its width or height is 0, e.g. a run where offset equals
         * runStart.
         */
        private static void addDirtyRect(int x, int y, int w, int h) {
                if (w != 0 && h != 0) {
                        dirtyRects[rectCount][0] = x;
                        dirtyRects[rectCount][1] = y;
                        dirtyRects[rectCount][2] = w;
                        dirtyRects[rectCount][3] = h;
                        rectCount++;
                }
        }

        /**
         * Draws the loaded stage picture into offscreen at (0, 0), and from then on uses offscreen
         * as background.
         */
        private static void initBackground() {
                Graphics g = offscreen.getGraphics();
                g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                background = offscreen;
        }

        /**
         * Applies a capture to the picture and the grid, then shrinks the limits. The queued
         * rectangles reveal trailImage and mark their cells filled, counting the newly filled
         * ones. Solid segments become rail, rail pieces with filled cells on both sides are filled
         * in turn, the rest of the outline is drawn as lines, and finally the four limits move
         * inwards past columns and rows with no open point.
         */
        private static void renderTrails() throws Exception {
                Graphics g = background.getGraphics();
                for (int i = 0; i < rectCount; i++) {
                        int x = dirtyRects[i][0];
                        int y = dirtyRects[i][1];
                        int w = dirtyRects[i][2];
                        int h = dirtyRects[i][3];
                        // Offscreen pixel (0, 0) is playfield point (16, 16), so rectangles are
                        // shifted by -16 before clipping. Drawing the whole trailImage through the
                        // clip copies just that rectangle.
                        g.setClip(x - 16, y - 16, w, h);
                        g.drawImage(trailImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                        int cellX = x >> 3;
                        int cellY = y >> 3;
                        // + binds tighter than >>, so the last cell includes the far edge: e.g. x
                        // 48 with width 48 marks cells 6 through 12.
                        int lastCellX = x + w >> 3;
                        int lastCellY = y + h >> 3;
                        while (cellX <= lastCellX) {
                                for (int j = cellY; j <= lastCellY; j++) {
                                        if (grid[cellX][j] == CELL_EMPTY) {
                                                filledCount++;
                                        }
                                        grid[cellX][j] = CELL_FIXED;
                                }
                                cellX++;
                        }
                }
                rectCount = 0;
                g.setClip(0, 0, 129, 161);
                g.setColor(LINE_COLOR);
                int swap;
                for (int i = 0; i <= segmentCount; i++) {
                        Segment seg = segments[i];
                        int x1 = seg.x1;
                        int y1 = seg.y1;
                        int x2 = seg.x2;
                        int y2 = seg.y2;
                        // Only solid segments, those laid by the player and by the rail walk in
                        // buildRoute, are turned into rail cells.
                        if (seg.solid) {
                                int gx1 = x1 >> 3;
                                int gy1 = y1 >> 3;
                                int gx2 = x2 >> 3;
                                int gy2 = y2 >> 3;
                                if (seg.isHorizontal()) {
                                        if (gx1 > gx2) {
                                                swap = gx2;
                                                gx2 = gx1;
                                                gx1 = swap;
                                        }
                                        for (int k = gx1; k <= gx2; k++) {
                                                grid[k][gy1] = CELL_BORDER;
                                        }
                                } else {
                                        if (gy1 > gy2) {
                                                swap = gy2;
                                                gy2 = gy1;
                                                gy1 = swap;
                                        }
                                        for (int k = gy1; k <= gy2; k++) {
                                                grid[gx1][k] = CELL_BORDER;
                                        }
                                }
                        }
                }
                // Closes the outline back to its start, then walks every segment in 16-pixel
                // steps. A step whose middle cell has filled cells on both sides is enclosed: it
                // is queued as a 16 by 1 or 1 by 16 strip, shifted 1 pixel when the lattice point
                // has a rail neighbour, and marked filled. Any other step is drawn as a line.
                addSegment(segments[segmentCount].x2, segments[segmentCount].y2, segments[0].x1, segments[0].y1, false);
                for (int i = 0; i <= segmentCount; i++) {
                        Segment seg = segments[i];
                        int x1 = seg.x1;
                        int y1 = seg.y1;
                        int x2 = seg.x2;
                        int y2 = seg.y2;
                        if (seg.isHorizontal()) {
                                if (x1 > x2) {
                                        swap = x2;
                                        x2 = x1;
                                        x1 = swap;
                                }
                                for (int k = x1; k < x2; k += 16) {
                                        if (isWallAboveBelow(k + 8, y1)) {
                                                int shift = isMarkedAboveBelow(k, y1) ? 1 : 0;
                                                addDirtyRect(k + shift, y1, 16, 1);
                                                grid[k + 8 >> 3][y1 >> 3] = CELL_FIXED;
                                        } else {
                                                // Offscreen x from k - 16 to k is playfield x from k
                                                // to k + 16, the 16-pixel step being walked.
                                                g.drawLine(k - 16, y1 - 16, k, y1 - 16);
                                        }
                                }
                        } else {
                                if (y1 > y2) {
                                        swap = y2;
                                        y2 = y1;
                                        y1 = swap;
                                }
                                for (int k = y1; k < y2; k += 16) {
                                        if (isWallLeftRight(x1, k + 8)) {
                                                int shift = isMarkedLeftRight(x1, k) ? 1 : 0;
                                                addDirtyRect(x1, k + shift, 1, 16);
                                                grid[x1 >> 3][k + 8 >> 3] = CELL_FIXED;
                                        } else {
                                                g.drawLine(x1 - 16, k - 16, x1 - 16, k);
                                        }
                                }
                        }
                }
                // Paints the strips queued above from trailImage.
                for (int i = 0; i < rectCount; i++) {
                        g.setClip(dirtyRects[i][0] - 16, dirtyRects[i][1] - 16, dirtyRects[i][2],
                                dirtyRects[i][3]);
                        g.drawImage(trailImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                rectCount = 0;
                g.setClip(0, 0, 129, 161);
                // Shrinks the left limit: columns are scanned from the left in 16-pixel steps,
                // each from the top down to just above bottomLimit, and the first column with a
                // point that isBlockedAt does not block becomes the new left limit. The 16-pixel
                // steps keep the limits on the lattice, and the == tests can be met because the
                // scans start on it.
                boolean found = false;
                int scanX = leftLimit;
                int scanY = topLimit;
                while (!found) {
                        // scan down for clear cell
                        while (isBlockedAt(scanX, scanY, false) && scanY < bottomLimit) {
                                scanY += 16;
                        }
                        if (scanY == bottomLimit) {
                                scanX += 16;
                                scanY = topLimit;
                        } else {
                                found = true;
                        }
                }
                leftLimit = scanX;
                leftLimit2 = scanX;
                found = false;
                scanX = rightLimit;
                scanY = topLimit2;
                while (!found) {
                        // scan down for clear cell
                        while (isBlockedAt(scanX, scanY, false) && scanY < bottomLimit2) {
                                scanY += 16;
                        }
                        if (scanY == bottomLimit2) {
                                scanX -= 16;
                                scanY = topLimit2;
                        } else {
                                found = true;
                        }
                }
                rightLimit = scanX;
                rightLimit2 = scanX;
                found = false;
                // The top scan runs between the left and right limits just updated, so these scans
                // must follow the column scans.
                scanX = leftLimit;
                scanY = topLimit;
                while (!found) {
                        // scan right for clear cell
                        while (isBlockedAt(scanX, scanY, true) && scanX < rightLimit) {
                                scanX += 16;
                        }
                        if (scanX == rightLimit) {
                                scanY += 16;
                                scanX = leftLimit;
                        } else {
                                found = true;
                        }
                }
                topLimit = scanY;
                topLimit2 = scanY;
                found = false;
                scanX = leftLimit2;
                scanY = bottomLimit;
                while (!found) {
                        // scan right for clear cell
                        while (isBlockedAt(scanX, scanY, true) && scanX < rightLimit2) {
                                scanX += 16;
                        }
                        if (scanX == rightLimit2) {
                                scanY -= 16;
                                scanX = leftLimit2;
                        } else {
                                found = true;
                        }
                }
                bottomLimit = scanY;
                bottomLimit2 = scanY;
        }

        /**
         * Draws the frame around the playfield: the field picture, the optional footer centred at
         * the bottom, the timer column at x 169 with one edge tile per tileHeight of timerWidth,
         * and the progress column at x 0 clipped to progressWidth above y 189. E.g. with 8-pixel
         * tiles, timerWidth 160 gives 20 timer tiles, and progressWidth 80 clips the spike column
         * to y 109..188.
         */
        private static void drawBackdrop(Graphics g, int progressWidth, int timerWidth) {
                int spikeY = 189;
                g.drawImage(fieldImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (footerImage != null) {
                        g.drawImage(footerImage,
                                (screenWidth >> 1) - (footerImage.getWidth() >> 1),
                                screenHeight - footerImage.getHeight(),
                                Graphics.LEFT | Graphics.TOP);
                }
                for (int i = tileHeight; i <= timerWidth; i += tileHeight) {
                        g.drawImage(edgeImage, 169, spikeY - i, Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(0, spikeY - progressWidth, tileWidth, progressWidth);
                // Tiles are stacked upwards from y 189 across the whole loop, and the clip hides
                // everything above the progress height.
                for (int i = 0; i <= progressWidth; i += tileHeight) {
                        g.drawImage(spikeImage, 0, spikeY - tileHeight - i, Graphics.LEFT | Graphics.TOP);
                }
                // Restores the full clip for the drawing that follows.
                g.setClip(0, 0, screenWidth, screenHeight);
        }

        /**
         * Draws one frame of play and applies its outcomes. The HUD is redrawn only when
         * needRedraw is set, and that redraw is also where the win is detected. Each frame then
         * draws the cover and the playfield picture offset by (8, 12). With a trail, it draws the
         * trail and tests it against the enemies; without one, it runs the timer. Enemies and the
         * cursor are drawn last.
         */
        private static void renderGame(Graphics g) {
                if (needRedraw) {
                        int progressWidth = 0;
                        // E.g. with openCellCount 270, 135 filled cells give a progress of 135 *
                        // 160 / 270 = 80 pixels, and 270 or more switch to S_VICTORY with a full
                        // column.
                        if (filledCount >= openCellCount) {
                                progressWidth = 160;
                                state = S_VICTORY;
                                try {
                                        playSound(SND_WIN);
                                } catch (Exception ignored) {
                                }
                        } else {
                                progressWidth = filledCount * 160 / openCellCount;
                        }
                        drawBackdrop(g, progressWidth, timeLeft * tileHeight);
                        // One heart per life along the top, at x 72 + 12 * i.
                        for (int i = 0; i < config.lives; i++) {
                                g.drawImage(heartImage, 72 + 12 * i, 3, Graphics.LEFT | Graphics.TOP);
                        }
                        needRedraw = false;
                }
                // translate(8, 12) plus the picture drawn at (16, 16) puts playfield point (16,
                // 16) at screen (24, 28). The trail, the enemies and the cursor are drawn in
                // playfield coordinates under the same translation.
                g.drawImage(coverImage, 17, 21, Graphics.LEFT | Graphics.TOP);
                g.translate(8, 12);
                g.drawImage(background, 16, 16, Graphics.LEFT | Graphics.TOP);
                boolean enemyAActive = enemyA.active;
                boolean enemyBActive = enemyB.active;
                if (hasTrail) {
                        g.setColor(LINE_COLOR);
                        int aX = 0;
                        int bX = 0;
                        int aY = 0;
                        int bY = 0;
                        // Both enemies are tested with enemyA's width and height.
                        int width = enemyA.width;
                        int height = enemyA.height;
                        boolean hit = false;
                        if (enemyAActive) {
                                aX = enemyA.x;
                                aY = enemyA.y;
                        }
                        if (enemyBActive) {
                                bX = enemyB.x;
                                bY = enemyB.y;
                        }
                        // draw the trail and check whether an enemy touches it
                        for (int i = 0; i < segmentCount; i++) {
                                // The finished segments are drawn as stored. Each test checks that
                                // the segment's span overlaps the enemy box on the segment's own
                                // axis and that its fixed coordinate lies inside the box on the
                                // other axis. Dir 1 and 3 are tested as vertical at x1, dir 2 and
                                // 4 as horizontal at y1.
                                int x1 = segments[i].x1;
                                int x2 = segments[i].x2;
                                int y1 = segments[i].y1;
                                int y2 = segments[i].y2;
                                g.drawLine(x1, y1, x2, y2);
                                if (enemyAActive && !hit) {
                                        switch (segments[i].dir) {
                                                case 1:
                                                        if (aY <= y1 && aY + height >= y2) {
                                                                hit = x1 >= aX && x1 <= aX + width;
                                                        }
                                                        break;
                                                case 2:
                                                        if (aX <= x2 && aX + width >= x1) {
                                                                hit = y1 >= aY && y1 <= aY + height;
                                                        }
                                                        break;
                                                case 3:
                                                        if (aY <= y2 && aY + height >= y1) {
                                                                hit = x1 >= aX && x1 <= aX + width;
                                                        }
                                                        break;
                                                case 4:
                                                        if (aX <= x1 && aX + width >= x2) {
                                                                hit = y1 >= aY && y1 <= aY + height;
                                                        }
                                                        break;
                                        }
                                }
                                if (enemyBActive && !hit) {
                                        switch (segments[i].dir) {
                                                case 1:
                                                        if (bY <= y1 && bY + height >= y2) {
                                                                hit = x1 >= bX && x1 <= bX + width;
                                                        }
                                                        break;
                                                case 2:
                                                        if (bX <= x2 && bX + width >= x1) {
                                                                hit = y1 >= bY && y1 <= bY + height;
                                                        }
                                                        break;
                                                case 3:
                                                        if (bY <= y2 && bY + height >= y1) {
                                                                hit = x1 >= bX && x1 <= bX + width;
                                                        }
                                                        break;
                                                case 4:
                                                        if (bX <= x1 && bX + width >= x2) {
                                                                hit = y1 >= bY && y1 <= bY + height;
                                                        }
                                                        break;
                                        }
                                }
                        }
                        // The current segment is drawn from its start to the cursor centre, so the
                        // part already covered in this step shows live. The same tests then run
                        // against those two points.
                        g.drawLine(segments[segmentCount].x1, segments[segmentCount].y1, menuCursor.centerX(), menuCursor.centerY());
                        int x1 = segments[segmentCount].x1;
                        int x2 = menuCursor.centerX();
                        int y1 = segments[segmentCount].y1;
                        int y2 = menuCursor.centerY();
                        if (enemyAActive && !hit) {
                                switch (segments[segmentCount].dir) {
                                        case 1:
                                                if (aY <= y1 && aY + height >= y2) {
                                                        hit = x1 >= aX && x1 <= aX + width;
                                                }
                                                break;
                                        case 2:
                                                if (aX <= x2 && aX + width >= x1) {
                                                        hit = y1 >= aY && y1 <= aY + height;
                                                }
                                                break;
                                        case 3:
                                                if (aY <= y2 && aY + height >= y1) {
                                                        hit = x1 >= aX && x1 <= aX + width;
                                                }
                                                break;
                                        case 4:
                                                if (aX <= x1 && aX + width >= x2) {
                                                        hit = y1 >= aY && y1 <= aY + height;
                                                }
                                                break;
                                }
                        }
                        if (enemyBActive && !hit) {
                                switch (segments[segmentCount].dir) {
                                        case 1:
                                                if (bY <= y1 && bY + height >= y2) {
                                                        hit = x1 >= bX && x1 <= bX + width;
                                                }
                                                break;
                                        case 2:
                                                if (bX <= x2 && bX + width >= x1) {
                                                        hit = y1 >= bY && y1 <= bY + height;
                                                }
                                                break;
                                        case 3:
                                                if (bY <= y2 && bY + height >= y1) {
                                                        hit = x1 >= bX && x1 <= bX + width;
                                                }
                                                break;
                                        case 4:
                                                if (bX <= x1 && bX + width >= x2) {
                                                        hit = y1 >= bY && y1 <= bY + height;
                                                }
                                                break;
                                }
                        }
                        // Any touch loses the life; S_DEATH shows from the next frame and handles
                        // the lives.
                        if (hit) {
                                state = S_DEATH;
                                try {
                                        playSound(SND_LOSE);
                                } catch (Exception ignored) {
                                }
                        }
                } else {
                        // With no trail, count frames down to the next tick. Each tick redraws the
                        // HUD with one timer tile fewer, and the last tick loses a life. E.g. 50
                        // frames per tick over 20 ticks makes 1000 frames, at least 50 s at 50 ms
                        // per frame.
                        if (--tickCounter == 0) {
                                needRedraw = true;
                                tickCounter = tickDelay;
                                if (--timeLeft == 0) {
                                        state = S_DEATH;
                                        try {
                                                playSound(SND_LOSE);
                                        } catch (Exception ignored) {
                                        }
                                }
                        }
                }
                if (enemyAActive) {
                        enemyA.draw(g);
                }
                if (enemyBActive) {
                        enemyB.draw(g);
                }
                menuCursor.draw(g);
                g.translate(-8, -12);
        }
}
