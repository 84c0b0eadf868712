/*
 * A full-screen MIDP canvas that runs the whole game on its own thread: each tick it turns the key
 * press and release counters into one key, advances the state machine chosen by screen and state,
 * routes the key to the menu, intro or match handlers, then repaints synchronously and sleeps.
 * During a match the static court, stand, lines and net are rendered once into an off-screen
 * buffer. Each frame first copies buffer areas back over where sprites were last drawn, then draws
 * them at their new places and records those places for the next erase. Match flow after a point
 * runs through matchEvent: the paint methods count timer up on unpaused frames and call
 * advanceMatch when their animation ends, so event timing is tied to repaints. Settings and career
 * progress are saved to and loaded from SaveStore records, and most fields are public because
 * MenuScreen, RallyController and MiniGame read and write them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TennisCanvas extends Canvas implements Runnable {
	/**
	 * Difference between sets won and sets lost in the current match. advanceMatch adds one for
	 * event 15 and subtracts one for event 16, and a value of 2 or -2 ends the match before the
	 * last set. It is cleared when a finished exhibition match is restarted from menu page 10.
	 */
	byte                      setLead;
	private Runtime           runtime         = null;
	private Thread            thread;
	public int                screenWidth;
	public int                screenHeight;
	public int                width;
	public int                height;
	public int                centerX;
	public int                centerY;
	public int                offsetX;
	public int                offsetY;
	/**
	 * Key handled in the current frame, or 0. updateKeys leaves it unchanged while a key stays
	 * held, so a held key is seen on every frame until it is released or a handler clears it.
	 */
	public int                lastKey;
	/**
	 * First key pressed since the counters were last reset. keyPressed parks it here and
	 * updateKeys moves it into lastKey on the next tick, so a press and release that both land
	 * between two ticks still give one frame of input.
	 */
	public int                pendingKey;
	/**
	 * Milliseconds slept after each tick on screens above 2, set by applyDifficulty: 100, 60 or 30
	 * for difficulty 0, 1 or 2, so a higher difficulty runs the match faster.
	 */
	private int               frameDelay;
	/**
	 * keyPressed bumps pressCount, but only while input is unlocked; keyReleased bumps
	 * releaseCount every time. updateKeys compares the two once per tick and then resets or
	 * normalises them.
	 */
	public byte               pressCount;
	public byte               releaseCount;
	/**
	 * Selects what paint, updateState and dispatchInput do. Screens 1 and 2 go to the MenuScreen
	 * layer and intro handlers, 3 to menu states with the wipe overlay, and 4 to the match. paint
	 * draws nothing for 0.
	 */
	public byte               screen;
	/**
	 * Sub-state within the current screen. On screen 4 it walks the loading chain 0, 8 and 30 to
	 * 37, then uses 2 for a rally, 4 or 6 for the in-match menu, and 10 to 12 for the mini-game.
	 * It is changed through menu.setState.
	 */
	public byte               state;
	public byte               menuPage;
	/**
	 * While true, the tick loop in run does no work. hideNotify sets it and showNotify clears it.
	 */
	public boolean            suspended;
	/**
	 * When true, Back does not open the pause menu during a rally.
	 */
	public boolean            pauseBlocked;
	public boolean            paused;
	private byte              spriteSheet;
	public int                timer;
	private byte              shadowFrame;
	private byte              shadowOffset;
	private byte              headFrame;
	private byte              headOffsetX;
	private byte              headOffsetY;
	public int                selectedKey;
	public int                shotTimer;
	public byte               auxFlag;
	public byte               topLimit;
	public byte               comboShot;
	/**
	 * While true, updateKeys and dispatchInput return at once and keyPressed stops counting
	 * presses, though it still records lastPressed. It is set while loading, after a special or
	 * combo shot is committed, and during events. advanceMatch clears it once matchEvent returns
	 * to 0, and loadMenuPageText clears it once menu text is ready.
	 */
	public boolean            inputLocked;
	public boolean            transitionActive;
	/**
	 * Asks paintGame to repaint the whole buffer and all actors on its next frame; paintBackground
	 * clears it again.
	 */
	public boolean            redrawAll;
	public byte               transitionParam;
	public byte               transitionState;
	public byte               transitionDelay = 0;
	public byte               comboStage;
	public byte               languageCount;
	public boolean            cheatsEnabled;
	public boolean            linkEnabled;
	/**
	 * loadSettings forces this to 0. A nonzero value draws player two from playerImages, skips the
	 * ball boy, paints crowd sprites into the buffer instead of animating them, and drops
	 * otherImage after the court is built.
	 */
	public int                lowQuality;
	public int                difficulty;
	public int                soundEnabled;
	public int                controlMode;
	public int                languageId;
	public int                languageChosen;
	public int                playerIndex;
	public int                careerStarted;
	public int                rating;
	public int                money;
	public int                skillPoints;
	/**
	 * Career item slots: eight entries created by handleProgress(0). A value of -1 marks an empty
	 * slot, and slots 5 to 7 are emptied after each career match.
	 */
	public byte[]             itemLevels;
	public byte[]             skillLevels;
	/**
	 * Per-tournament round counters: 11 entries indexed by slotIndex, and entry 9 is also passed
	 * to miniGame.start. advanceMatch raises an entry on a win and sets it to resetRound on a loss
	 * or when it reaches the matching stageCounts entry.
	 */
	public byte[]             tournamentRounds;
	public byte[]             stageCounts;
	public int                ranking;
	public byte               careerWeek;
	public byte               gameMode;
	public byte               careerLives;
	public byte               careerSlot;
	public byte               careerStage;
	public byte               resetRound;
	public byte               descriptionId;
	public byte               resultType;
	public int                prizeAmount;
	public byte               winRatingDrop;
	public byte               lossRatingRise;
	public byte               targetSlot;
	public byte               currentSlot;
	public byte               slotIndex;
	public byte               crowdStage;
	public byte               courtType;
	public byte               sceneryType;
	public byte               sceneryState;
	public int                sceneryTimer;
	public int                curtainSize;
	public int                scoreStartTick;
	public boolean            curtainOn;
	/**
	 * Event shown after a point; 0 is normal play. Events 1, 2, 3, 6, 7, 8, 10 and 11 show a timed
	 * message, 9 the side-change slide, 12, 15 and 16 the scoreboard, 13 the score animation and
	 * 14 a popup. Events 4 and 5 show the scoreboard with the result and end the match. Each paint
	 * method that owns an event calls advanceMatch when its timer runs out.
	 */
	public byte               matchEvent;
	public byte               eventDetail;
	public byte               wipeSide;
	public byte               pointsInGame;
	public byte               gamesInSet;
	public byte               setIndex;
	public boolean            tiebreak;
	public byte               wipeState;
	public byte               wipeStep;
	public byte               markerState;
	public byte               popupType;
	public boolean            crowdStanding;
	public boolean            crowdRedraw;
	public byte[][]           messageTexts;
	/**
	 * Shared loop counters used by many methods in place of locals. A loop over one of them must
	 * not call a method of this class that loops over the same field, or the outer loop's position
	 * is overwritten.
	 */
	private int               loopIndex;
	private int               loopRow;
	private int               loopCol;
	public int                gaugeBase;
	public int                meterValue;
	public int                meterMax;
	public int                meterX;
	public int                meterY;
	public byte               gaugeState;
	public boolean            meterRising;
	public byte               meterPhase;
	public byte               faultCount;
	public int                meterTimer;
	public boolean            practiceMode;
	public boolean            practiceDone;
	/**
	 * Positions and colours of the 15 confetti pieces. startPopup creates them for popup type 8
	 * and paintTrophyCeremony moves them.
	 */
	int[]                     confettiX;
	int[]                     confettiY;
	int[]                     confettiColor;
	public byte[][]           footerText;
	public byte[][]           menuItems;
	public byte[][]           menuValues;
	public byte[]             winnerLabel;
	int                       slideX;
	/**
	 * Sound queued by playSound. The next updateState plays it at its start and then clears it to
	 * 0. pendingSoundId is kept after playing, so the same id is not queued again unless forced.
	 */
	public int                pendingSound;
	public int                pendingSoundId;
	public boolean            pendingLoop;
	public TennisMidlet    midlet;
	public SpriteTextRenderer renderer;
	public SoundPlayer        sound;
	public SaveStore          store;
	public MenuScreen         menu;
	public MiniGame           miniGame;
	public RallyController    rally;
	/**
	 * Only the first ballCount entries are used. Entry 0 is the rally ball, and the mini-game may
	 * activate more.
	 */
	public Missile[]          balls;
	public PlayerState        playerOne;
	public PlayerState        playerTwo;
	/**
	 * Seven effect sprites per ball, all drawn from hudSprites. paintPlayerEffects draws indexes
	 * 0, 5 and 6, and paintBallEffects draws 1 to 4 as one group. eraseBall restores each of them
	 * from the buffer.
	 */
	public Dialog[][]         ballSprites;
	public Dialog[]           crowd;
	public Frame[]            profiles;
	public Frame[]            selectedProfiles;
	public byte               ballCount;
	public int                scrollX;
	public int                scrollY;
	public int                boxWidth;
	public int                scrollH;
	public Graphics           backGraphics;
	/**
	 * Every erase call in this class copies a rectangle from here back to the screen at the same
	 * place, so in each of them the source and destination coordinates are equal.
	 */
	public Image              buffer;
	public Image[]            introCharImages;
	public Image              flagImage;
	public Image[]            introImages;
	public Image[]            menuImages;
	public Image[]            miniCourtImages;
	public Image              ballBoyImage;
	public Image[]            playerImages;
	public Image[]            opponentImages;
	public Image[]            itemImages;
	public Image              hudImage;
	public Image              careerImage;
	public Image              panelImage;
	public Image[]            popupImages;
	public Image              standImage;
	public Image              netImage;
	public Image[]            headImages;
	public Image              ballImage;
	public Image              hudSprites;
	public Image              courtTiles;
	public Image              otherImage;
	public Image[]            shadowImages;
	public Image              backdropImage;
	int[][][]                 playerFrames;
	int[][]                   hudRegions;
	byte[][]                  keypadRegions;
	byte[][]                  ballFrames;
	byte[][]                  playerOffsets;
	byte[][][]                shadowFrames;
	/**
	 * Per side and pose: entry 0 is the shadow frame plus one, and entry 1 is the shadow's x
	 * offset from the player's position.
	 */
	byte[][][]                shadowIndex;
	byte[][]                  headFrames;
	/**
	 * Per side and pose: entry 0 is the head frame plus one, and entries 1 and 2 are its x and y
	 * offsets from the player's position.
	 */
	byte[][][]                headIndex;
	int[][]                   crowdPositions;
	byte[][]                  crowdFrames;
	byte[][][]                standMap;
	byte[][][]                standMapCheer;
	byte[][][]                standMapWave;
	byte[][]                  spriteRects;
	int[][]                   introBandRects;
	byte[][]                  introPartRects;
	byte[][]                  shopFrameRegions;
	int[][][]                 shopItemLayout;
	byte[][]                  titleFrames;
	byte[][]                  titleTable;
	int[][]                   careerIconSlots;
	int[][]                   careerIconRegions;
	byte[][]                  ballBoyFrames;
	byte[]                    ballBoyTable;
	byte[][]                  ballBoyShadows;
	public byte[][]           countryNames;
	public Image              miniGameImage;
	public byte               opponentIndex;
	public byte               opponentRating;
	public byte               setCount;
	public byte               opponentLevel;
	public byte               playMode;
	public byte               shotCount;
	public byte               powerZone;
	public byte               aimDirection;
	public byte               commentIndex;
	public byte               messageAction;
	public byte               messageActive;
	public int                pauseTimer;
	public boolean            pointDecided;
	public boolean            ballInPlay;
	public boolean            ballLive;
	public boolean            serveTossed;
	public boolean            serveTossDrawn;
	public boolean            resultShown;
	/**
	 * Key codes compared with lastKey. These negative values are the soft and navigation codes
	 * this canvas expects. Digit keys arrive as the MIDP codes 48 to 57, and the cheats use the #
	 * and * codes 35 and 42.
	 */
	public int                keyFire         = -5;
	public int                keyBack         = -7;
	public int                keySelect       = -6;
	public int                keyUp           = -1;
	public int                keyDown         = -2;
	public int                keyLeft         = -3;
	public int                keyRight        = -4;
	/**
	 * Raw code of the most recent press, stored before the inputLocked check, so popups can see
	 * Back while input is locked. startPopup clears it.
	 */
	int                       lastPressed;
	/**
	 * hideNotify records when the canvas was hidden, so that showNotify can add the hidden time to
	 * MenuScreen.pausedMillis.
	 */
	boolean                   wasHidden       = false;
	long                      hiddenAt        = 0L;

	/**
	 * Starts the game thread straight away. run sleeps 300 ms before init reads getWidth and
	 * getHeight, and full-screen mode has already been requested here by then.
	 */
	public TennisCanvas(TennisMidlet midlet) {
		try {
			this.midlet = midlet;
			this.runtime = Runtime.getRuntime();
			this.thread = null;
			this.thread = new Thread(this);
			this.pressCount = 0;
			this.lastKey = 0;
			this.setFullScreenMode(true);
			this.thread.start();
		} catch (Exception e) {
		}

	}

	/**
	 * Runs once on the game thread before the first tick. The logical play area is the screen
	 * capped at 240 by 320 and centred: a 360 by 640 screen gives width 240, height 320, offsetX
	 * 60 and offsetY 160, while a 176 by 208 screen keeps its own size with zero offsets. Helper
	 * objects are built before loadSettings because it reads, and may write, the store. The buffer
	 * is created after width and height are known.
	 */
	private void init() {
		this.suspended = false;
		this.inputLocked = true;
		this.width = this.screenWidth = this.getWidth();
		this.height = this.screenHeight = this.getHeight();
		this.width = 240 < this.screenWidth ? 240 : this.screenWidth;
		this.height = 320 < this.screenHeight ? 320 : this.screenHeight;
		this.centerX = this.width >> 1;
		this.centerY = this.height >> 1;
		// paint translates by these offsets on every screen above 0, so all game drawing uses
		// logical coordinates from 0 up to width and height.
		this.offsetX = this.screenWidth > this.width ? (this.screenWidth - this.width) >> 1 : 0;
		this.offsetY = this.screenHeight > this.height ? (this.screenHeight - this.height) >> 1 : 0;
		this.scrollH = 0;
		this.boxWidth = 0;
		this.scrollY = 0;
		this.scrollX = 0;
		this.renderer = new SpriteTextRenderer();
		this.rally = new RallyController(this);
		new GameConfig();
		this.menu = new MenuScreen(this);
		this.miniGame = new MiniGame(this);
		this.sound = new SoundPlayer();
		this.store = new SaveStore();
		// Starting ranking; the saved value replaces it when a career record is loaded.
		this.ranking = 1000;
		this.menu.layout(this.width, this.height);
		this.renderer.initialize(this.width, this.height, 2, -1000);
		this.renderer.allocateEntry(0, 9000, 20);
		this.renderer.allocateEntry(1, 8700, 5);
		this.loadSettings();
		this.practiceMode = false;
		this.redrawAll = false;
		this.paused = false;
		/* Off-screen buffer holding the static court picture */
		this.buffer = Image.createImage(this.width, this.height);
		this.backGraphics = this.buffer.getGraphics();
		this.menu.resetState(1, 0, 0, 0);
	}

	/**
	 * Loads the text file lang_<languageId>.txt into renderer text slot 1, for example lang_2.txt
	 * when languageId is 2, and the font image into image slot 0. Both values of lowQuality make
	 * the same three calls.
	 */
	public final void loadLanguage() {
		if (this.lowQuality == 0) {
			this.renderer.loadText("DataQvga/lang_" + this.languageId + ".txt", 1);
			this.renderer.allocateImages(1);
			this.renderer.loadImageSlot("languagefont_m", 0, 6);
			return;
		}

		this.renderer.loadText("DataQvga/lang_" + this.languageId + ".txt", 1);
		this.renderer.allocateImages(1);
		this.renderer.loadImageSlot("languagefont_m", 0, 6);
	}

	/**
	 * Sets defaults, then lets persistSettings(2) overwrite difficulty, sound, control mode and
	 * language from the stored record, or write the defaults when no record exists. linkEnabled
	 * and languageCount are not stored, so they always come from here.
	 */
	public final void loadSettings() {
		this.lowQuality = 0;
		try {
			// getAppProperty returns null when the attribute is absent, so equals throws and the
			// catch leaves cheats off. Only the exact value ON enables them.
			if (this.midlet.getAppProperty("Default-Cheat").equals("ON")) {
				this.cheatsEnabled = true;
			}
		} catch (Exception e) {
		}

		this.linkEnabled = false;
		this.languageCount = 6;
		this.soundEnabled = 1;
		this.difficulty = 1;
		this.controlMode = 0;
		this.languageId = 0;
		this.languageChosen = 0;
		this.persistSettings(2);
	}

	/**
	 * difficulty must be 0, 1 or 2, or the array index throws. handleMenuKeys keeps it in that
	 * range by wrapping 2 back to 0.
	 */
	public final void applyDifficulty() {
		this.frameDelay = (new int[]{100, 60, 30})[this.difficulty];
	}

	/* 1 saves the settings record, 2 loads it (creating it when missing) */
	public final void persistSettings(int mode) {
		// Mode 1 writes five ints in this order. The record has no field tags, so the mode 2
		// branch must read them back in the same order.
		if (mode == 1) {
			this.store.open("wina", true);
			this.store.writeInt(this.difficulty);
			this.store.writeInt(this.soundEnabled);
			this.store.writeInt(this.controlMode);
			this.store.writeInt(this.languageId);
			this.store.writeInt(this.languageChosen);
			this.store.close();
		} else if (mode == 2) {
			// Opening with false reports whether the record already exists. When it does not, the
			// current in-memory defaults are saved through mode 1 instead.
			if (this.store.open("wina", false)) {
				this.difficulty = this.store.readInt();
				this.soundEnabled = this.store.readInt();
				this.controlMode = this.store.readInt();
				this.languageId = this.store.readInt();
				this.languageChosen = this.store.readInt();
				this.store.close();
			} else {
				this.persistSettings(1);
			}
		}

		// Runs after every call, including a call that only saved, so frameDelay always matches
		// difficulty.
		this.applyDifficulty();
	}

	/* 0 resets the career, 1 saves it, 2 loads it (creating it when missing) */
	public final void handleProgress(int mode) {
		// Mode 0 builds a fresh career in memory only, and nothing is saved until mode 1 is
		// called. stageCounts is left as Java's zeroed array, and profiles are dropped.
		if (mode == 0) {
			this.itemLevels = null;
			this.skillLevels = null;
			this.tournamentRounds = null;
			this.stageCounts = null;
			this.selectedProfiles = null;
			this.profiles = null;
			this.itemLevels = new byte[8];
			this.skillLevels = new byte[6];
			this.tournamentRounds = new byte[11];
			this.stageCounts = new byte[11];
			this.careerLives = 3;
			this.skillPoints = 0;
			// An itemLevels slot of -1 means empty. Skill levels and rounds start at zero.
			this.renderer.fillBytes(this.itemLevels, (byte) -1);
			this.renderer.fillBytes(this.skillLevels, (byte) 0);
			this.renderer.fillBytes(this.tournamentRounds, (byte) 0);
			this.careerStarted = 0;
			this.careerStage = 0;
			this.playerIndex = 0;
			this.prizeAmount = 0;
			this.money = 0;
			this.rating = 100;
			this.careerWeek = 0;
			return;
		}

		if (mode == 1) {
			// Only itemLevels, skillLevels, rounds and six ints are stored. The lives, week, stage
			// and stageCounts fields are not persisted.
			if (this.store.open("winb", true)) {
				// The write order here must match the read order in mode 2: three byte arrays,
				// then ranking, skill points, career flag, money, rating and player index.
				this.store.writeBytes(this.itemLevels);
				this.store.writeBytes(this.skillLevels);
				this.store.writeBytes(this.tournamentRounds);
				this.store.writeInt(this.ranking);
				this.store.writeInt(this.skillPoints);
				this.store.writeInt(this.careerStarted);
				this.store.writeInt(this.money);
				this.store.writeInt(this.rating);
				this.store.writeInt(this.playerIndex);
				this.store.close();
			}
			return;
		}

		// Loading needs the arrays to exist already, which mode 0 provides. They are reset to
		// their defaults first, and readBytes then reads into them.
		if (mode == 2) {
			if (this.store.open("winb", false)) {
				this.renderer.fillBytes(this.itemLevels, (byte) -1);
				this.renderer.fillBytes(this.skillLevels, (byte) 0);
				this.renderer.fillBytes(this.tournamentRounds, (byte) 0);
				this.store.readBytes(this.itemLevels);
				this.store.readBytes(this.skillLevels);
				this.store.readBytes(this.tournamentRounds);
				this.ranking = this.store.readInt();
				this.skillPoints = this.store.readInt();
				this.careerStarted = this.store.readInt();
				this.money = this.store.readInt();
				this.rating = this.store.readInt();
				this.playerIndex = this.store.readInt();
				this.store.close();
				return;
			}

			// With no saved record, the current in-memory career (for example a fresh one from
			// mode 0) is saved, so the next load finds a record.
			this.handleProgress(1);
		}
	}

	/**
	 * Only draws. The game thread calls repaint and serviceRepaints, so this runs once per tick.
	 * The translate applies the centring offsets from init, and screens 3 and 4 draw the wipe over
	 * everything else. Several paint helpers also advance timers, so match events advance only as
	 * fast as frames are painted.
	 */
	public final void paint(Graphics graphics) {
		if (this.screen > 0) {
			graphics.translate(this.offsetX, this.offsetY);
		}

		switch (this.screen) {
			case 1:
				this.menu.paintLayer(graphics, this.state);
				break;
			case 2:
				this.menu.paintIntro(graphics, this.state);
				break;
			case 3:
				this.menu.paintState(graphics, this.state);
				this.paintWipe(graphics, 0);
				break;
			case 4:
				this.paintGame(graphics);
				this.paintWipe(graphics, 0);
				break;
			default:
				break;
		}

	}

	/**
	 * Game loop. Each tick updates keys, then state, then input; updateState already sees this
	 * frame's key (guideBall reads lastKey) before dispatchInput routes it to the handlers.
	 * serviceRepaints blocks until paint finishes, and the lock on this is held for the whole
	 * tick, sleep included. Screens 1 and 2 sleep a fixed 60 ms and the others sleep frameDelay.
	 * An exception in a tick is printed and the loop goes on with the next tick.
	 */
	public final void run() {
		try {
			Thread.sleep(300L);
		} catch (Exception e) {
		}

		this.init();

		while (true) {
			synchronized (this) {
				if (!this.suspended) {
					try {
						this.updateKeys();
						this.updateState();
						this.dispatchInput();
						this.repaint();
						this.serviceRepaints();
						if (this.screen <= 2) {
							Thread.sleep(60L);
						} else {
							Thread.sleep(this.frameDelay);
						}
					} catch (Exception e) {
						System.out.println("error run = " + e);
					}
				}
			}
		}
	}

	/**
	 * Only when sound is on: stops any playback and loads sound soundId into the player. It does
	 * not queue a pendingSound.
	 */
	public final void playMusic(int soundId) {
		if (this.soundEnabled == 1) {
			this.sound.stopPlayback();
			this.sound.loadSound(soundId);
		}

	}

	/* Queues a sound for the next update; the same id is only queued again when forced */
	public final void playSound(int sound, boolean loop, int soundId, boolean force) {
		// For example, playSound(2, false, 0, true) always queues sound 2, while the same call
		// with force false is ignored when pendingSoundId is already 0, as it is from the start.
		// pendingSoundId is not reset after playing, so a repeated non-forced request for one id
		// stays ignored.
		if (this.soundEnabled == 1 && (this.pendingSoundId != soundId || force)) {
			this.pendingSound = sound;
			this.pendingLoop = loop;
			this.pendingSoundId = soundId;
		}

	}

	/**
	 * Stops playback when sound is on. A queued pendingSound is left in place and still plays on
	 * the next update.
	 */
	public final void stopSound() {
		if (this.soundEnabled == 1) {
			this.sound.stopPlayback();
		}

	}

	/**
	 * Per-tick game logic. On screen 4 the loading work is split into one step per tick (0, 8,
	 * then 30 through 37), and each step ends with menu.setState to the next state, so a frame is
	 * painted between heavy steps. State 37 hands over to the mini-game (10), the career start
	 * page (4) or play (2). State 2 runs one rally step and state 12 the multi-ball mini-game.
	 */
	public final void updateState() {
		// The queued sound plays here on the game thread, before any state work, and is then
		// cleared so it plays once.
		if (this.pendingSound > 0) {
			this.sound.play(this.pendingSound, this.pendingLoop);
			this.pendingSound = 0;
		}

		if (this.screen == 1) {
			this.menu.enterState(this.state);
		} else if (this.screen == 2) {
			this.menu.advanceIntro(this.state);
		} else if (this.screen == 4) {
			// The mini-game state chosen in this branch is overwritten with 0 when state 37 runs
			// after loading.
			if (this.state == 0) {
				this.inputLocked = true;
				this.redrawAll = false;
				this.menu.setState(8, 0, 0);
				this.miniGame.stateLength = 0;
				// A rating above 90 picks from the narrower 77–81 range instead of 70–83.
				if (this.rating > 90) {
					this.miniGame.state = (byte) this.renderer.random(77, 81);
					return;
				}

				this.miniGame.state = (byte) this.renderer.random(70, 83);
			} else if (this.state == 8) {
				this.inputLocked = true;
				// Menu, intro and career art is released before the court data loads, so the two
				// sets are not held in memory at once.
				this.releaseImages(3);
				this.rally.loadCourtData();
				this.menu.setState(30, 0, 0);
			} else if (this.state == 30) {
				this.rally.loadResources(4);
				this.menu.setState(31, 0, 0);
			} else if (this.state == 31) {
				if (this.practiceMode) {
					// Practice picks a court type from renderer.random(2, 4) and one of the two
					// sceneries 13 and 14, since the array has two entries and the index comes
					// from random(0, 1).
					int[] sceneries = new int[]{13, 14};
					this.courtType = (byte) this.renderer.random(2, 4);
					this.sceneryType = (byte) sceneries[this.renderer.random(0, sceneries.length - 1)];
				}

				this.rally.initGame();
				this.menu.setState(32, 0, 0);
			} else if (this.state == 32) {
				// Profile 0 loads here with reload true, and profile 1 loads on the next tick with
				// reload false. Both go through loadProfileSprites to rally.loadPlayerSprite.
				this.loadProfileSprites(0, true);
				this.menu.setState(33, 0, 0);
			} else if (this.state == 33) {
				this.loadProfileSprites(1, false);
				this.menu.setState(34, 0, 0);
			} else if (this.state == 34) {
				this.inputLocked = true;
				this.loadCourtImage(this.courtType);
				this.menu.setState(35, 0, 0);
			} else if (this.state == 35) {
				this.loadCourtImages();
				this.menu.setState(36, 0, 0);
			} else if (this.state == 36) {
				this.loadCourt(this.courtType, this.sceneryType);
				this.menu.setState(37, 0, 0);
			} else if (this.state == 37) {
				this.inputLocked = true;
				if (this.practiceMode) {
					this.wipeState = 1;
					this.menu.setState(10, 0, 0);
					this.redrawAll = false;
				} else {
					this.redrawAll = true;
					this.wipeState = 1;
					// The first set of a career match opens the in-match menu on page 11 before
					// play. Setting menu.ready to false makes loadMenuPageText load that page's
					// text when paintMenu runs in state 4.
					if (this.setIndex == 0 && this.gameMode == 1) {
						this.menuPage = 11;
						this.menu.setState(4, 0, 0);
						this.menu.ready = false;
					} else {
						this.menu.setState(2, 0, 0);
					}
				}

				// The players are placed once before the first frame, so that erase and draw have
				// positions. Player two is skipped in practice.
				if (!this.practiceMode) {
					this.rally.updatePlayer(this.playerTwo, this.balls[0], this.playerTwo.side, (byte) 1, false);
				}

				this.rally.updatePlayer(this.playerOne, this.balls[0], this.playerOne.side, (byte) 0, false);
				this.miniGame.state = 0;
			} else if (this.state == 11) {
				if (this.miniGame.state != 0) {
					this.menu.setState(12, 0, 0);
				}
			} else if (this.state == 10) {
				this.miniGame.start(this.tournamentRounds[9]);
				this.menu.setState(11, 0, 0);
				this.redrawAll = false;
			} else if (this.state == 2) {
				// While the trophy popup is showing, the rally is frozen and only painting
				// continues.
				if (this.popupType == 8) {
					return;
				}

				// Order within a rally tick: move the ball; let player two choose and make its
				// move; move player one and steer the ball from lastKey; update the ball effect
				// sprites; animate both players; then tick the point countdown and the ball boy.
				this.rally.moveBall(this.balls[0], 0);

				if (this.playerTwo.active == 1) {
					this.rally.decideMove(this.playerTwo, this.balls[0]);
					this.rally.updatePlayer(this.playerTwo, this.balls[0], this.playerTwo.side, (byte) 1, false);
				}

				this.rally.updatePlayer(this.playerOne, this.balls[0], this.playerOne.side, (byte) 0, false);
				this.rally.guideBall(this.playerOne, this.playerOne.side, this.lastKey, (byte) 0);
				this.rally.updateBallSprites(this.ballSprites[0], this.balls[0]);

				if (this.playerTwo.active == 1) {
					this.rally.animatePlayer(this.playerTwo);
				}

				this.rally.animatePlayer(this.playerOne);
				this.callPoint(false, 0);
				this.rally.updateBallBoy(this.crowd[6], this.balls[0]);
				this.rally.updateEventBonus();
			} else if (this.state == 12 || this.state == 11) {
				// Mini-game tick. Each active ball is moved and checked against the mini-game. The
				// mini-game and its effects update before player one moves. Sprites are then
				// refreshed for every ball whose active value is nonzero, including 2, which still
				// needs one last erase.
				for (this.loopCol = 0; this.loopCol < this.ballCount; ++this.loopCol) {
					if (this.balls[this.loopCol].active == 1) {
						this.rally.moveBall(this.balls[this.loopCol], this.loopCol);
						this.miniGame.checkMissile(this.balls[this.loopCol], this.loopCol);
					}
				}

				this.miniGame.update();
				this.miniGame.updateEffects();
				this.rally.updatePlayer(this.playerOne, this.balls[0], this.playerOne.side, (byte) 0, false);
				this.rally.guideBall(this.playerOne, this.playerOne.side, this.lastKey, (byte) 0);

				for (this.loopIndex = 0; this.loopIndex < this.ballCount; ++this.loopIndex) {
					if (this.balls[this.loopIndex].active != 0) {
						this.rally.updateBallSprites(this.ballSprites[this.loopIndex], this.balls[this.loopIndex]);
					}
				}

				this.rally.animatePlayer(this.playerOne);
				this.callPoint(false, 0);
			}
		}

	}

	/* Turns the press/release counters into the key handled this frame */
	public final void updateKeys() {
		if (this.inputLocked) {
			return;
		}

		// Equal counts mean every press has been released, so the counters reset and any
		// pendingKey is handed out for exactly one frame. For example, a tap of key 5 between two
		// ticks leaves pressCount 1, releaseCount 1 and pendingKey 53, so this tick gets lastKey
		// 53 and the next one gets 0.
		if (this.pressCount == this.releaseCount) {
			this.pressCount = 0;
			this.releaseCount = 0;
			this.lastKey = 0;
			if (this.pendingKey != 0) {
				this.lastKey = this.pendingKey;
				this.pendingKey = 0;
			}
		} else if (this.releaseCount < this.pressCount) {
			if (this.pendingKey != 0) {
				this.lastKey = this.pendingKey;
				this.pendingKey = 0;
			}

			this.pressCount = 1;
			this.releaseCount = 0;
		} else {
			this.pressCount = 0;
			this.releaseCount = 0;
			this.lastKey = 0;
			this.pendingKey = 0;
		}

	}

	/**
	 * Routes this tick's lastKey according to screen. Screen 1 takes no keys here, and nothing is
	 * routed while input is locked.
	 */
	public final void dispatchInput() {
		if (this.inputLocked) {
			return;
		}

		switch (this.screen) {
			case 2:
				this.menu.handleIntroKey(this.lastKey, this.state);
				break;
			case 3:
				this.menu.handleKey(this.lastKey, this.state);
				break;
			case 4:
				this.handleInput();
				break;
			default:
				break;
		}

	}

	/**
	 * Called on the UI thread. With cheats on, the # key (code 35) steps languageId through 0 to 5
	 * and reloads only the text file, even while input is locked.
	 */
	public final void keyPressed(int keyCode) {
		this.lastPressed = keyCode;
		if (this.cheatsEnabled && keyCode == 35 && this.renderer != null) {
			++this.languageId;
			if (this.languageId > 5) {
				this.languageId = 0;
			}

			this.renderer.loadText("DataQvga/lang_" + this.languageId + ".txt", 1);
		}

		if (this.inputLocked) {
			return;
		}

		// A second press before the first is released takes effect at once through lastKey. A
		// first press waits in pendingKey for updateKeys.
		++this.pressCount;
		if (this.pressCount > 1) {
			this.lastKey = keyCode;
			this.pendingKey = 0;
		} else {
			this.pendingKey = keyCode;
		}

	}

	/**
	 * Counted even while input is locked; updateKeys treats a surplus of releases as a reset.
	 */
	public final void keyReleased(int keyCode) {
		++this.releaseCount;
	}

	/**
	 * Draws the match for states 2, 4 and 6 and the mini-game for state 12. Erasing must come
	 * before any drawing, because it restores the areas recorded by the previous frame's draw
	 * calls. For states 4 and 6 the in-match menu panel is drawn last so it covers the court, and
	 * the mini-game message is drawn in every state.
	 */
	public final void paintGame(Graphics graphics) {
		switch (this.state) {
			case 2:
			case 4:
			case 6:
				if (this.redrawAll) {
					this.paintBackground(graphics);
				}

				this.eraseSprites(graphics);
				this.paintStand(graphics);
				this.paintActors(graphics);
				this.paintBonusMeter(graphics);
				this.paintMessage(graphics);
				// The curtain size is capped at 6 here, which gives a band up to 24 pixels high
				// around centerY.
				this.paintCurtain(graphics, 6);
				this.paintPlayerMarkers(graphics, false);
				this.paintScoreboard(graphics);
				this.paintScoreText(graphics);
				this.paintPopup(graphics);
				this.paintSlide(graphics);
				break;
			case 12:
				if (this.redrawAll) {
					this.paintBackground(graphics);
				}

				this.eraseSprites(graphics);
				this.miniGame.erase(graphics);
				this.miniGame.drawTries(graphics);
				this.miniGame.draw(graphics);
				this.paintActors(graphics);
				break;
			default:
				break;
		}

		this.miniGame.drawMessage(graphics);

		if (this.state == 6 || this.state == 4) {
			this.paintMenu(graphics);
		}
	}

	/**
	 * Career matches only, not practice. The bar's fill follows eventScore over eventThreshold,
	 * and eventThreshold must be nonzero. For example, threshold 20, score 5 and a 40-pixel bar
	 * give a fill of 10, drawn from source x 30 at screen x+30, so the bar fills from the right.
	 * The area twice the frame height is restored from the buffer first, and skillPoints is drawn
	 * near the bar's right end.
	 */
	public final void paintBonusMeter(Graphics graphics) {
		if (this.gameMode == 1 && !this.practiceMode) {
			int points = this.skillPoints;
			byte max = this.rally.eventThreshold;
			byte value = this.rally.eventScore;
			byte frameW = this.spriteRects[17][2];
			byte frameH = this.spriteRects[17][3];
			int x = this.width - frameW - 5;
			this.renderer.drawImageClipped(graphics, this.buffer, x, 5, x, 5, frameW, frameH * 2);
			this.renderer.drawImageClipped(graphics, this.hudSprites, x, 5, this.spriteRects[17][0],
				this.spriteRects[17][1], frameW, frameH);
			byte barW = this.spriteRects[18][2];
			byte barH = this.spriteRects[18][3];
			x += 2;
			// pending latches once the score reaches the threshold. Nothing here clears it again.
			if (!this.rally.pending && this.rally.eventScore >= this.rally.eventThreshold) {
				this.rally.pending = true;
			}

			int fill = value * barW / max;
			this.renderer.drawImageClipped(graphics, this.hudSprites, x + (barW - fill), 7, barW - fill,
				this.spriteRects[18][1], fill, barH);
			this.renderer.drawNumber(graphics, points, x + barW - 5, 5, 0, false);
		}
	}

	/**
	 * gaugeState 1 draws the gauge frame and a fill meterValue pixels high, taken from the bottom
	 * of the fill image. For example, a 40-pixel fill with meterValue 10 copies source rows 30 to
	 * 39 to meterY+32, so the fill grows upward. gaugeState 2 restores the gauge area, 2 pixels
	 * wider on each side, from the buffer once and then drops to 0.
	 */
	public final void paintGauge(Graphics graphics) {
		if (this.gaugeState == 1) {
			this.renderer.drawImageClipped(graphics, this.hudSprites, this.meterX, this.meterY, this.spriteRects[8][0],
				this.spriteRects[8][1], this.spriteRects[8][2], this.spriteRects[8][3]);
			this.renderer.drawImageClipped(graphics, this.hudSprites, this.meterX + 2,
				this.meterY + 2 + this.spriteRects[9][3] - this.meterValue, this.spriteRects[9][0],
				this.spriteRects[9][1] + this.spriteRects[9][3] - this.meterValue, this.spriteRects[9][2], this.meterValue);
		} else if (this.gaugeState == 2) {
			this.renderer.drawImageClipped(graphics, this.buffer, this.meterX - 2, this.meterY, this.meterX - 2,
				this.meterY, this.spriteRects[8][2] + 4, this.spriteRects[8][3]);
			this.gaugeState = 0;
		}

	}

	/**
	 * Clears the whole physical screen, borders included, by stepping back through the translation
	 * that paint applied. It then copies the buffer and redraws the actors on top. Clearing
	 * redrawAll makes this happen once per request.
	 */
	public final void paintBackground(Graphics graphics) {
		this.renderer.fillArea(graphics, -this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight, 0);
		this.renderer.drawImageClipped(graphics, this.buffer, 0, 0, 0, 0, this.width, this.height);
		this.paintActors(graphics);
		this.redrawAll = false;
	}

	/**
	 * Draws the court markings from the geometry held in rally onto whatever graphics it is given;
	 * loadCourt passes backGraphics, so the lines become part of the buffer. Court 4 uses the
	 * line1 corner images and two filled bands, and every other court uses line0. Most lines are
	 * two pixels thick because two adjacent rows are drawn, and the centre line changes colour at
	 * courtEdgeY. The colour constants are 24-bit RGB values passed to setColor.
	 */
	public final void paintLines(Graphics graphics, int court) {
		// The clip is reset to the full play area first, so no earlier clip on this graphics
		// object cuts the markings.
		graphics.setClip(0, 0, this.width, this.height);
		Image leftImage;
		Image rightImage;
		if (court != 4) {
			leftImage = this.renderer.loadImage("line0_Left");
			rightImage = this.renderer.loadImage("line0_Right");
		} else {
			leftImage = this.renderer.loadImage("line1_Left");
			rightImage = this.renderer.loadImage("line1_Right");
			graphics.setColor(3888242);
			// Court type 4 adds filler bands above and below the court. The top band's height is
			// courtTop mod 16.
			graphics.fillRect(this.rally.courtLeft, this.rally.courtTop, this.rally.courtWidth, this.rally.courtTop % 16);
			graphics.fillRect(this.rally.courtLeft, this.rally.courtTop + this.rally.courtHeight - 7, this.rally.courtWidth, 7);
		}

		graphics.setColor(12962240);
		graphics.drawLine(this.rally.courtLeft, this.rally.courtTop, this.rally.courtLeft + this.rally.courtWidth,
			this.rally.courtTop);
		graphics.drawLine(this.rally.courtLeft, this.rally.courtTop + 1, this.rally.courtLeft + this.rally.courtWidth,
			this.rally.courtTop + 1);
		graphics.drawLine(this.rally.courtLeft, this.rally.upperLine, this.rally.courtLeft + this.rally.courtWidth,
			this.rally.upperLine);
		graphics.drawLine(this.rally.courtLeft, this.rally.upperLine + 1, this.rally.courtLeft + this.rally.courtWidth,
			this.rally.upperLine + 1);
		graphics.drawLine(this.centerX, this.rally.upperLine, this.centerX, this.rally.courtEdgeY);
		graphics.setColor(14870747);
		graphics.drawLine(this.centerX, this.rally.courtEdgeY, this.centerX, this.rally.lowerLine - 1);
		graphics.drawLine(this.rally.courtLeft, this.rally.courtEdgeY, this.rally.courtLeft + this.rally.courtWidth, this.rally.courtEdgeY);
		graphics.drawLine(this.rally.courtLeft, this.rally.lowerLine - 2, this.rally.courtLeft + this.rally.courtWidth,
			this.rally.lowerLine - 2);
		graphics.drawLine(this.rally.courtLeft, this.rally.lowerLine - 1, this.rally.courtLeft + this.rally.courtWidth,
			this.rally.lowerLine - 1);
		graphics.drawLine(this.rally.innerLeft, this.rally.courtTop + this.rally.courtHeight - 2,
			this.rally.innerLeft + this.rally.innerWidth, this.rally.courtTop + this.rally.courtHeight - 2);
		graphics.drawLine(this.rally.innerLeft, this.rally.courtTop + this.rally.courtHeight - 1,
			this.rally.innerLeft + this.rally.innerWidth, this.rally.courtTop + this.rally.courtHeight - 1);
		this.renderer.drawImageClipped(graphics, leftImage, this.rally.courtLeft, this.rally.courtTop, 0, 0,
			leftImage.getWidth(), leftImage.getHeight());
		this.renderer.drawImageClipped(graphics, rightImage,
			this.rally.courtLeft + this.rally.courtWidth - rightImage.getWidth(), this.rally.courtTop, 0, 0,
			rightImage.getWidth(), rightImage.getHeight());
	}

	/**
	 * Restores the buffer under every ball and its effects, both players and the markers, using
	 * positions stored by the previous frame's draws. It must run before any drawing in the frame.
	 */
	public final void eraseSprites(Graphics graphics) {
		for (this.loopIndex = 0; this.loopIndex < this.ballCount; ++this.loopIndex) {
			this.eraseBall(graphics, this.loopIndex);
		}

		this.erasePlayers(graphics);
		this.paintPlayerMarkers(graphics, true);
	}

	/**
	 * Draws the moving scene from back to front: the ball boy, effect sprites 0, 5 and 6 of each
	 * ball, then each player either before or after the balls. A player is drawn before the balls
	 * when on side 1 with a nonzero ballDistance, or on side 0 with ballDistance 0; otherwise the
	 * player is drawn after. This lets the ball pass in front of or behind that player. The gauge
	 * is drawn last, along with a corner HUD icon except in menus, at match end and during the
	 * trophy popup.
	 */
	public final void paintActors(Graphics graphics) {
		int opponentSide = this.rally.ballDistance(this.playerTwo, this.balls[0].y);
		int opponentOrder;
		if (this.playerTwo.side == 1) {
			opponentOrder = 0;
			if (opponentSide == 0) {
				opponentOrder = 1;
			}
		} else {
			opponentOrder = 1;
			if (opponentSide == 0) {
				opponentOrder = 0;
			}
		}

		int playerSide = this.rally.ballDistance(this.playerOne, this.balls[0].y);
		int playerOrder;
		if (this.playerOne.side == 1) {
			playerOrder = 0;
			if (playerSide == 0) {
				playerOrder = 1;
			}
		} else {
			playerOrder = 1;
			if (playerSide == 0) {
				playerOrder = 0;
			}
		}

		if (!this.practiceMode && this.lowQuality == 0) {
			this.paintBallBoy(graphics);
		}

		for (this.loopIndex = 0; this.loopIndex < this.ballCount; ++this.loopIndex) {
			this.paintPlayerEffects(graphics, this.loopIndex);
		}

		if (opponentOrder == 0) {
			this.paintPlayerTwo(graphics);
		}

		if (playerOrder == 0) {
			this.paintPlayerOne(graphics);
		}

		for (this.loopIndex = 0; this.loopIndex < this.ballCount; ++this.loopIndex) {
			this.paintBallEffects(graphics, this.loopIndex);
		}

		if (opponentOrder != 0) {
			this.paintPlayerTwo(graphics);
		}

		if (playerOrder != 0) {
			this.paintPlayerOne(graphics);
		}

		this.paintGauge(graphics);
		if (this.state != 6 && this.state != 4 && this.matchEvent != 4 && this.matchEvent != 5 && this.popupType != 8) {
			this.renderer.drawImageClipped(graphics, this.hudImage, this.width - 10,
				this.height - (this.hudRegions[12][3] + 1), this.hudRegions[12][0], this.hudRegions[12][1],
				this.hudRegions[12][2], this.hudRegions[12][3]);
		}

	}

	/* Restores the buffer under both players' previous positions */
	public final void erasePlayers(Graphics graphics) {
		// Nothing is restored for an inactive opponent, though paintPlayerTwo still records its
		// position each frame.
		if (this.playerTwo.active == 1) {
			// Index tables store frame + 1, so 0 means "no shadow/head frame" and becomes -1
			// after the subtraction.
			this.shadowFrame = (byte) (this.shadowIndex[this.playerTwo.side][this.playerTwo.prevPose][0] - 1);
			this.shadowOffset = this.shadowIndex[this.playerTwo.side][this.playerTwo.prevPose][1];
			if (this.shadowFrame > -1) {
				this.renderer.drawImageClipped(graphics, this.buffer, this.playerTwo.prevPosX + this.shadowOffset,
					this.playerTwo.prevPosY, this.playerTwo.prevPosX + this.shadowOffset, this.playerTwo.prevPosY,
					this.shadowFrames[this.playerTwo.side][this.shadowFrame][2],
					this.shadowFrames[this.playerTwo.side][this.shadowFrame][3]);
			}

			// The head area is restored only when headState was positive. Drawing uses > -1, so
			// a value of 0 draws without a later restore.
			if (this.playerTwo.headState > 0) {
				this.headFrame = (byte) (this.headIndex[this.playerTwo.side][this.playerTwo.prevPose][0] - 1);
				if (this.headFrame > -1) {
					this.headOffsetX = this.headIndex[this.playerTwo.side][this.playerTwo.prevPose][1];
					this.headOffsetY = this.headIndex[this.playerTwo.side][this.playerTwo.prevPose][2];
					this.renderer.drawImageClipped(graphics, this.buffer, this.playerTwo.prevPosX + this.headOffsetX,
						this.playerTwo.prevPosY + this.headOffsetY, this.playerTwo.prevPosX + this.headOffsetX,
						this.playerTwo.prevPosY + this.headOffsetY, this.headFrames[this.headFrame][2],
						this.headFrames[this.headFrame][3]);
				}
			}

			// The body rectangle recorded by the last paint is restored last, after the shadow and
			// head.
			this.renderer.drawImageAnchored(graphics, this.buffer, this.playerTwo.prevDrawX, this.playerTwo.prevDrawY,
				this.playerTwo.prevDrawX, this.playerTwo.prevDrawY, this.playerTwo.prevSpriteW,
				this.playerTwo.prevSpriteH, 34);
		}

		if (this.playerOne.active == 1) {
			this.shadowFrame = (byte) (this.shadowIndex[this.playerOne.side][this.playerOne.prevPose][0] - 1);
			this.shadowOffset = this.shadowIndex[this.playerOne.side][this.playerOne.prevPose][1];
			if (this.shadowFrame > -1) {
				this.renderer.drawImageClipped(graphics, this.buffer, this.playerOne.prevPosX + this.shadowOffset,
					this.playerOne.prevPosY, this.playerOne.prevPosX + this.shadowOffset, this.playerOne.prevPosY,
					this.shadowFrames[this.playerOne.side][this.shadowFrame][2],
					this.shadowFrames[this.playerOne.side][this.shadowFrame][3]);
			}

			if (this.playerOne.headState > 0) {
				this.headFrame = (byte) (this.headIndex[this.playerOne.side][this.playerOne.prevPose][0] - 1);
				if (this.headFrame > -1) {
					this.headOffsetX = this.headIndex[this.playerOne.side][this.playerOne.prevPose][1];
					this.headOffsetY = this.headIndex[this.playerOne.side][this.playerOne.prevPose][2];
					this.renderer.drawImageClipped(graphics, this.buffer, this.playerOne.prevPosX + this.headOffsetX,
						this.playerOne.prevPosY + this.headOffsetY, this.playerOne.prevPosX + this.headOffsetX,
						this.playerOne.prevPosY + this.headOffsetY, this.headFrames[this.headFrame][2],
						this.headFrames[this.headFrame][3]);
				}
			}

			this.renderer.drawImageAnchored(graphics, this.buffer, this.playerOne.prevDrawX, this.playerOne.prevDrawY,
				this.playerOne.prevDrawX, this.playerOne.prevDrawY, this.playerOne.prevSpriteW, this.playerOne.prevSpriteH, 34);
		}

	}

	/* Restores the buffer under the ball and its effect sprites */
	public final void eraseBall(Graphics graphics, int index) {
		// visible 1 means drawn last frame and restored every frame. visible 2 means restore one
		// last time and then switch the sprite off by setting 0. The same 1 and 2 rule applies
		// below to balls[].state for the shadow and to balls[].active for the ball.
		if (this.ballSprites[index][0].visible > 0) {
			this.renderer.drawImageClipped(graphics, this.buffer, this.ballSprites[index][0].prevX,
				this.ballSprites[index][0].prevY, this.ballSprites[index][0].prevX, this.ballSprites[index][0].prevY,
				this.ballSprites[index][0].prevWidth, this.ballSprites[index][0].prevHeight);
			if (this.ballSprites[index][0].visible == 2) {
				this.ballSprites[index][0].visible = 0;
			}
		}

		// Sprites 1 to 4 are restored as one group under sprite 1's visible flag, matching the way
		// paintBallEffects draws them.
		if (this.ballSprites[index][1].visible > 0) {
			this.renderer.drawImageClipped(graphics, this.buffer, this.ballSprites[index][1].prevX,
				this.ballSprites[index][1].prevY, this.ballSprites[index][1].prevX, this.ballSprites[index][1].prevY,
				this.ballSprites[index][1].prevWidth, this.ballSprites[index][1].prevHeight);
			this.renderer.drawImageClipped(graphics, this.buffer, this.ballSprites[index][2].prevX,
				this.ballSprites[index][2].prevY, this.ballSprites[index][2].prevX, this.ballSprites[index][2].prevY,
				this.ballSprites[index][2].prevWidth, this.ballSprites[index][2].prevHeight);
			this.renderer.drawImageClipped(graphics, this.buffer, this.ballSprites[index][3].prevX,
				this.ballSprites[index][3].prevY, this.ballSprites[index][3].prevX, this.ballSprites[index][3].prevY,
				this.ballSprites[index][3].prevWidth, this.ballSprites[index][3].prevHeight);
			this.renderer.drawImageClipped(graphics, this.buffer, this.ballSprites[index][4].prevX,
				this.ballSprites[index][4].prevY, this.ballSprites[index][4].prevX, this.ballSprites[index][4].prevY,
				this.ballSprites[index][4].prevWidth, this.ballSprites[index][4].prevHeight);
			if (this.ballSprites[index][1].visible == 2) {
				this.ballSprites[index][1].visible = 0;
			}
		}

		if (this.ballSprites[index][5].visible != 0) {
			this.renderer.drawImageClipped(graphics, this.buffer, this.ballSprites[index][5].prevX,
				this.ballSprites[index][5].prevY, this.ballSprites[index][5].prevX, this.ballSprites[index][5].prevY,
				this.ballSprites[index][5].prevWidth, this.ballSprites[index][5].prevHeight);
			if (this.ballSprites[index][5].visible == 2) {
				this.ballSprites[index][5].visible = 0;
			}
		}

		// Sprite 6 is restored only while visible is 1; it has no one-shot value 2 here.
		if (this.ballSprites[index][6].visible == 1) {
			this.renderer.drawImageClipped(graphics, this.buffer, this.ballSprites[index][6].prevX,
				this.ballSprites[index][6].prevY, this.ballSprites[index][6].prevX, this.ballSprites[index][6].prevY,
				this.ballSprites[index][6].prevWidth, this.ballSprites[index][6].prevHeight);
		}

		// The shadow is restored at its ground position one pixel lower, using the size of the
		// shadow frame. The ball itself uses the size frame recorded at its last draw.
		if (this.balls[index].state > 0) {
			this.renderer.drawImageAnchored(graphics, this.buffer, this.balls[index].prevGroundX,
				this.balls[index].prevGroundY + 1, this.balls[index].prevGroundX, this.balls[index].prevGroundY + 1,
				this.ballFrames[this.balls[index].shadowFrame][2], this.ballFrames[this.balls[index].shadowFrame][3], 48);
			if (this.balls[index].state == 2) {
				this.balls[index].state = 0;
			}
		}

		if (this.balls[index].active > 0) {
			this.renderer.drawImageAnchored(graphics, this.buffer, this.balls[index].prevDrawX,
				this.balls[index].prevDrawY, this.balls[index].prevDrawX, this.balls[index].prevDrawY,
				this.ballFrames[this.balls[index].prevSizeFrame][2], this.ballFrames[this.balls[index].prevSizeFrame][3], 48);
			if (this.balls[index].active == 2) {
				this.balls[index].active = 0;
			}
		}

	}

	/**
	 * Draws player two's shadow, body and head at the current pose, then records that pose and
	 * rectangle for the next erase. Shadows appear only when drawState is 1. With lowQuality 0 the
	 * body comes from opponentImages; otherwise it comes from playerImages, which player one also
	 * uses. The head uses headImages[1].
	 */
	public final void paintPlayerTwo(Graphics graphics) {
		if (this.playerTwo.active == 1) {
			this.shadowFrame = (byte) (this.shadowIndex[this.playerTwo.side][this.playerTwo.frameIndex][0] - 1);
			this.shadowOffset = this.shadowIndex[this.playerTwo.side][this.playerTwo.frameIndex][1];
			if (this.shadowFrame > -1 && this.playerTwo.drawState == 1) {
				this.renderer.drawImageClipped(graphics, this.shadowImages[this.playerTwo.side],
					this.playerTwo.x + this.shadowOffset, this.playerTwo.y,
					this.shadowFrames[this.playerTwo.side][this.shadowFrame][0],
					this.shadowFrames[this.playerTwo.side][this.shadowFrame][1],
					this.shadowFrames[this.playerTwo.side][this.shadowFrame][2],
					this.shadowFrames[this.playerTwo.side][this.shadowFrame][3]);
			}

			// Each side has five sprite sheets, split by frame index: 0 to 28, 29 to 51, 52 to 67,
			// 68 to 79, and 80 up. For example, side 1 with frameIndex 60 selects sheet 1 * 5 + 2
			// = 7.
			this.spriteSheet = (byte) (this.playerTwo.side * 5 + (this.playerTwo.frameIndex < 29 ? 0 : (this.playerTwo.frameIndex < 52 ? 1
				: (this.playerTwo.frameIndex < 68 ? 2 : (this.playerTwo.frameIndex < 80 ? 3 : 4)))));
			if (this.lowQuality == 0) {
				this.renderer.drawImageAligned(graphics, this.opponentImages[this.spriteSheet], this.playerTwo.drawX,
					this.playerTwo.drawY, this.playerFrames[this.playerTwo.side][this.playerTwo.frameIndex][0],
					this.playerFrames[this.playerTwo.side][this.playerTwo.frameIndex][1], this.playerTwo.width,
					this.playerTwo.height, 34);
			} else {
				this.renderer.drawImageAligned(graphics, this.playerImages[this.spriteSheet], this.playerTwo.drawX,
					this.playerTwo.drawY, this.playerFrames[this.playerTwo.side][this.playerTwo.frameIndex][0],
					this.playerFrames[this.playerTwo.side][this.playerTwo.frameIndex][1], this.playerTwo.width,
					this.playerTwo.height, 34);
			}

			if (this.playerTwo.headState > -1) {
				this.headFrame = (byte) (this.headIndex[this.playerTwo.side][this.playerTwo.frameIndex][0] - 1);
				if (this.headFrame > -1) {
					this.headOffsetX = this.headIndex[this.playerTwo.side][this.playerTwo.frameIndex][1];
					this.headOffsetY = this.headIndex[this.playerTwo.side][this.playerTwo.frameIndex][2];
					this.renderer.drawImageClipped(graphics, this.headImages[1], this.playerTwo.x + this.headOffsetX,
						this.playerTwo.y + this.headOffsetY, this.headFrames[this.headFrame][0],
						this.headFrames[this.headFrame][1], this.headFrames[this.headFrame][2],
						this.headFrames[this.headFrame][3]);
				}
			}
		}

		// Previous values are saved after drawing, so erasePlayers can restore this exact area
		// next frame. This runs even when the opponent is inactive.
		this.playerTwo.prevPose = this.playerTwo.frameIndex;
		this.playerTwo.prevDrawX = this.playerTwo.drawX;
		this.playerTwo.prevDrawY = this.playerTwo.drawY;
		this.playerTwo.prevPosX = this.playerTwo.x;
		this.playerTwo.prevPosY = this.playerTwo.y;
		this.playerTwo.prevSpriteW = this.playerTwo.width;
		this.playerTwo.prevSpriteH = this.playerTwo.height;
	}

	/**
	 * Same drawing and bookkeeping as paintPlayerTwo, but with no active check, the body always
	 * from playerImages, and the head from headImages[0].
	 */
	public final void paintPlayerOne(Graphics graphics) {
		this.shadowFrame = (byte) (this.shadowIndex[this.playerOne.side][this.playerOne.frameIndex][0] - 1);
		this.shadowOffset = this.shadowIndex[this.playerOne.side][this.playerOne.frameIndex][1];
		if (this.shadowFrame > -1 && this.playerOne.drawState == 1) {
			this.renderer.drawImageClipped(graphics, this.shadowImages[this.playerOne.side],
				this.playerOne.x + this.shadowOffset, this.playerOne.y,
				this.shadowFrames[this.playerOne.side][this.shadowFrame][0],
				this.shadowFrames[this.playerOne.side][this.shadowFrame][1],
				this.shadowFrames[this.playerOne.side][this.shadowFrame][2],
				this.shadowFrames[this.playerOne.side][this.shadowFrame][3]);
		}

		this.spriteSheet = (byte) (this.playerOne.side * 5 + (this.playerOne.frameIndex < 29 ? 0 : (this.playerOne.frameIndex < 52 ? 1
			: (this.playerOne.frameIndex < 68 ? 2 : (this.playerOne.frameIndex < 80 ? 3 : 4)))));
		this.renderer.drawImageAligned(graphics, this.playerImages[this.spriteSheet], this.playerOne.drawX,
			this.playerOne.drawY, this.playerFrames[this.playerOne.side][this.playerOne.frameIndex][0],
			this.playerFrames[this.playerOne.side][this.playerOne.frameIndex][1], this.playerOne.width, this.playerOne.height, 34);
		if (this.playerOne.headState > -1) {
			this.headFrame = (byte) (this.headIndex[this.playerOne.side][this.playerOne.frameIndex][0] - 1);
			if (this.headFrame > -1) {
				this.headOffsetX = this.headIndex[this.playerOne.side][this.playerOne.frameIndex][1];
				this.headOffsetY = this.headIndex[this.playerOne.side][this.playerOne.frameIndex][2];
				this.renderer.drawImageClipped(graphics, this.headImages[0], this.playerOne.x + this.headOffsetX,
					this.playerOne.y + this.headOffsetY, this.headFrames[this.headFrame][0],
					this.headFrames[this.headFrame][1], this.headFrames[this.headFrame][2],
					this.headFrames[this.headFrame][3]);
			}
		}

		this.playerOne.prevPose = this.playerOne.frameIndex;
		this.playerOne.prevDrawX = this.playerOne.drawX;
		this.playerOne.prevDrawY = this.playerOne.drawY;
		this.playerOne.prevPosX = this.playerOne.x;
		this.playerOne.prevPosY = this.playerOne.y;
		this.playerOne.prevSpriteW = this.playerOne.width;
		this.playerOne.prevSpriteH = this.playerOne.height;
	}

	/**
	 * Draws one ball's shadow, the ball and effect sprites 1 to 4, then records the ball's drawn
	 * state so eraseBall can restore it next frame. The shadow sits at the ground position (x, y +
	 * 1), and the ball sits at drawX, drawY with its frame picked by sizeFrame.
	 */
	public final void paintBallEffects(Graphics graphics, int index) {
		if (this.balls[index].state == 1) {
			this.renderer.drawImageAligned(graphics, this.ballImage, this.balls[index].x,
				this.balls[index].y + 1, this.ballFrames[this.balls[index].shadowFrame][0],
				this.ballFrames[this.balls[index].shadowFrame][1], this.ballFrames[this.balls[index].shadowFrame][2],
				this.ballFrames[this.balls[index].shadowFrame][3], 48);
		}

		if (this.balls[index].active == 1) {
			this.renderer.drawImageAligned(graphics, this.ballImage, this.balls[index].drawX,
				this.balls[index].drawY, this.ballFrames[this.balls[index].sizeFrame][0],
				this.ballFrames[this.balls[index].sizeFrame][1], this.ballFrames[this.balls[index].sizeFrame][2],
				this.ballFrames[this.balls[index].sizeFrame][3], 48);
			// When the ball is near the net and its ground y is above courtEdgeY, the net is
			// painted again over it, so the ball appears behind the net.
			if (this.balls[index].nearNet == 1 && this.balls[index].y <= this.rally.courtEdgeY - 1) {
				this.paintNet(graphics, this.rally.courtLeft, this.rally.courtEdgeY, this.rally.courtWidth, this.netImage);
			}
		}

		// Sprites 1 to 4 are drawn only from animation frame 4 on, but their positions are
		// recorded whenever sprite 1 is visible, so the erase covers them either way.
		if (this.ballSprites[index][1].visible == 1 && this.ballSprites[index][1].frame > 3) {
			this.renderer.drawImageClipped(graphics, this.hudSprites, this.ballSprites[index][1].x,
				this.ballSprites[index][1].y, this.ballSprites[index][1].srcX, this.ballSprites[index][1].srcY,
				this.ballSprites[index][1].width, this.ballSprites[index][1].height);
			this.renderer.drawImageClipped(graphics, this.hudSprites, this.ballSprites[index][2].x,
				this.ballSprites[index][2].y, this.ballSprites[index][2].srcX, this.ballSprites[index][2].srcY,
				this.ballSprites[index][2].width, this.ballSprites[index][2].height);
			this.renderer.drawImageClipped(graphics, this.hudSprites, this.ballSprites[index][3].x,
				this.ballSprites[index][3].y, this.ballSprites[index][3].srcX, this.ballSprites[index][3].srcY,
				this.ballSprites[index][3].width, this.ballSprites[index][3].height);
			this.renderer.drawImageClipped(graphics, this.hudSprites, this.ballSprites[index][4].x,
				this.ballSprites[index][4].y, this.ballSprites[index][4].srcX, this.ballSprites[index][4].srcY,
				this.ballSprites[index][4].width, this.ballSprites[index][4].height);
		}

		if (this.ballSprites[index][1].visible == 1) {
			this.ballSprites[index][1].prevX = this.ballSprites[index][1].x;
			this.ballSprites[index][1].prevY = this.ballSprites[index][1].y;
			this.ballSprites[index][1].prevWidth = this.ballSprites[index][1].width;
			this.ballSprites[index][1].prevHeight = this.ballSprites[index][1].height;
			this.ballSprites[index][2].prevX = this.ballSprites[index][2].x;
			this.ballSprites[index][2].prevY = this.ballSprites[index][2].y;
			this.ballSprites[index][2].prevWidth = this.ballSprites[index][2].width;
			this.ballSprites[index][2].prevHeight = this.ballSprites[index][2].height;
			this.ballSprites[index][3].prevX = this.ballSprites[index][3].x;
			this.ballSprites[index][3].prevY = this.ballSprites[index][3].y;
			this.ballSprites[index][3].prevWidth = this.ballSprites[index][3].width;
			this.ballSprites[index][3].prevHeight = this.ballSprites[index][3].height;
			this.ballSprites[index][4].prevX = this.ballSprites[index][4].x;
			this.ballSprites[index][4].prevY = this.ballSprites[index][4].y;
			this.ballSprites[index][4].prevWidth = this.ballSprites[index][4].width;
			this.ballSprites[index][4].prevHeight = this.ballSprites[index][4].height;
		}

		this.balls[index].prevSizeFrame = this.balls[index].sizeFrame;
		this.balls[index].prevDrawX = this.balls[index].drawX;
		this.balls[index].prevDrawY = this.balls[index].drawY;
		this.balls[index].prevGroundX = this.balls[index].x;
		this.balls[index].prevGroundY = this.balls[index].y;
		this.balls[index].prevAltitude = this.balls[index].height;
	}

	/**
	 * Draws effect sprites 5, 0 and 6 of one ball, in that order, from hudSprites, then records
	 * the rectangle of each visible one for eraseBall. Sprites 5 and 6 are not drawn while their
	 * frameIndex is 0, but their rectangles are still recorded.
	 */
	public final void paintPlayerEffects(Graphics graphics, int index) {
		if (this.ballSprites[index][5].visible == 1 && this.ballSprites[index][5].frameIndex != 0) {
			this.renderer.drawImageClipped(graphics, this.hudSprites, this.ballSprites[index][5].x,
				this.ballSprites[index][5].y, this.ballSprites[index][5].srcX, this.ballSprites[index][5].srcY,
				this.ballSprites[index][5].width, this.ballSprites[index][5].height);
		}

		if (this.ballSprites[index][0].visible == 1) {
			this.renderer.drawImageClipped(graphics, this.hudSprites, this.ballSprites[index][0].x,
				this.ballSprites[index][0].y, this.ballSprites[index][0].srcX, this.ballSprites[index][0].srcY,
				this.ballSprites[index][0].width, this.ballSprites[index][0].height);
		}

		if (this.ballSprites[index][6].visible == 1 && this.ballSprites[index][6].frameIndex != 0) {
			this.renderer.drawImageClipped(graphics, this.hudSprites, this.ballSprites[index][6].x,
				this.ballSprites[index][6].y, this.ballSprites[index][6].srcX, this.ballSprites[index][6].srcY,
				this.ballSprites[index][6].width, this.ballSprites[index][6].height);
		}

		if (this.ballSprites[index][5].visible == 1) {
			this.ballSprites[index][5].prevX = this.ballSprites[index][5].x;
			this.ballSprites[index][5].prevY = this.ballSprites[index][5].y;
			this.ballSprites[index][5].prevWidth = this.ballSprites[index][5].width;
			this.ballSprites[index][5].prevHeight = this.ballSprites[index][5].height;
		}

		if (this.ballSprites[index][0].visible == 1) {
			this.ballSprites[index][0].prevX = this.ballSprites[index][0].x;
			this.ballSprites[index][0].prevY = this.ballSprites[index][0].y;
			this.ballSprites[index][0].prevWidth = this.ballSprites[index][0].width;
			this.ballSprites[index][0].prevHeight = this.ballSprites[index][0].height;
		}

		if (this.ballSprites[index][6].visible == 1) {
			this.ballSprites[index][6].prevX = this.ballSprites[index][6].x;
			this.ballSprites[index][6].prevY = this.ballSprites[index][6].y;
			this.ballSprites[index][6].prevWidth = this.ballSprites[index][6].width;
			this.ballSprites[index][6].prevHeight = this.ballSprites[index][6].height;
		}

	}

	/**
	 * Match and mini-game input for screen 4. States 4 and 6 are the in-match menu. States 2 and
	 * 12 go through cheats, mini-game message dismissal, shot interception and pause, then the
	 * handler for controlMode 0, 1 or 2, which the options page labels as schemes A, B and C.
	 */
	public final void handleInput() {
		if (this.state == 6 || this.state == 4) {
			this.handleMenuKeys();
			return;
		}

		if (this.state == 2 || this.state == 12) {
			// With cheats on, the * key (code 42) in a rally with no event jumps to match event 4
			// on the last set, as if the match were won. In the mini-game it forces state 9.
			if (this.cheatsEnabled && this.lastKey == 42) {
				if (this.state == 2 && this.matchEvent == 0) {
					this.timer = 0;
					this.messageTexts = null;
					this.messageTexts = this.renderer.readLines(89, 1);
					this.matchEvent = 4;
					this.setIndex = (byte) (this.rally.matchFormat - 1);
					return;
				}

				if (this.state == 12 && this.miniGame.state == 0) {
					this.miniGame.state = 9;
					this.miniGame.stateLength = 0;
				}

				return;
			}

			// While a mini-game message is up, only Select, Fire, left and right get past this
			// check. Select or Fire in a message state below 8 or above 13 resumes play and
			// returns. In states 8 to 13 those keys continue into normal handling, left and right
			// always continue, and other keys are dropped.
			if (this.state == 12 && this.miniGame.state != 0) {
				if (this.lastKey != this.keySelect && this.lastKey != this.keyFire) {
					if (this.lastKey != this.keyLeft && this.lastKey != this.keyRight) {
						return;
					}
				} else if (this.miniGame.state < 8 || this.miniGame.state > 13) {
					this.miniGame.resume();
					this.miniGame.state = 0;
					this.redrawAll = true;
					return;
				}
			}

			// In the mini-game's mode 4 during practice, the ball always counts as last hit by
			// player one, so any digit or Fire press returns at the check below.
			if (this.miniGame.mode == 4 && this.practiceMode) {
				this.balls[0].lastHitter = this.playerOne.side;
			}

			// Any key press while the markers are shown moves markerState to 2, which makes the
			// next erase clear them for good.
			if (this.lastKey != 0 && this.markerState == 1) {
				this.markerState = 2;
			}

			if (this.lastKey >= 49 && this.lastKey <= 57 || this.lastKey == this.keyFire) {
				if (this.controlMode == 0 || this.controlMode == 1 && this.lastKey == 53
					|| this.controlMode == 2 && this.lastKey >= 49 && this.lastKey <= 54) {
					// The player cannot hit a ball it struck last, and nothing is hit while an
					// event is showing. This returns from the whole method, so the same key is not
					// used for pause or movement this frame.
					if (this.balls[0].lastHitter == this.playerOne.side || this.matchEvent != 0) {
						return;
					}

					// Interception runs only when neither player's role is 0, or in practice.
					if (this.playerOne.role != 0 && this.playerTwo.role != 0 || this.practiceMode) {
						int side = this.rally.ballDistance(this.playerOne, this.balls[0].y);
						this.rally.intercept(this.playerOne, side, (byte) 0);
					}
				}

				// selectedKey records the key for the serve when the ball is not yet served, unless in
				// mode B.
				if (this.balls[0].serveState == 0 && this.controlMode != 1
					&& (this.playerOne.role != 0 || this.lastKey >= 49 && this.lastKey <= 51)) {
					this.selectedKey = this.lastKey;
				}
			}

			// Back opens the pause menu on page 0 unless the match has ended, the trophy popup is
			// showing or pauseBlocked is set. The timer is passed to setState, and lastKey is
			// cleared so the mode handler below sees no key.
			if (this.lastKey == this.keyBack && this.matchEvent != 4 && this.matchEvent != 5 && this.popupType != 8
				&& !this.pauseBlocked) {
				this.paused = true;
				this.redrawAll = true;
				this.menuPage = 0;
				this.menu.setState(6, 0, this.timer);
				this.lastKey = 0;
			}

			if (this.controlMode == 0) {
				this.handleInputModeA();
			} else if (this.controlMode == 1) {
				this.handleInputModeB();
			} else if (this.controlMode == 2) {
				this.handleInputModeC();
			}

			// Any key during a swing (actions 25 to 31, or 56) restarts shotTimer.
			if (this.lastKey != 0 && (this.playerOne.action >= 25 && this.playerOne.action <= 31 || this.playerOne.action == 56)) {
				this.shotTimer = 0;
			}
		}
	}

	/**
	 * Control scheme A: arrow keys move and the digit rows choose the shot. With role 0, and only
	 * while action is below 56 and meterPhase is 0: keys 1 to 3 charge the serve meter (action
	 * 53), other keys are dropped while the gauge is up, and left and right set actions 54 and 55.
	 * Otherwise a digit during an open combo window sets pushDirection, arrows set movement
	 * actions, digits choose shot actions 25 to 30, and the check at the end may upgrade the shot.
	 */
	public final void handleInputModeA() {
		if (this.playerOne.role == 0) {
			if (this.playerOne.action < 56 && this.meterPhase == 0) {
				if (this.lastKey == 49 || this.lastKey == 50 || this.lastKey == 51) {
					this.rally.chargeServeMeter((byte) 0);
					this.playerOne.action = 53;
					return;
				}

				if (this.gaugeState == 1) {
					this.lastKey = 0;
					return;
				}

				if (this.gaugeState != 1) {
					if (this.lastKey == this.keyLeft) {
						this.playerOne.action = 54;
						return;
					}

					if (this.lastKey == this.keyRight) {
						this.playerOne.action = 55;
						return;
					}
				}
			}
		} else {
			// A digit while comboTimer is running and lockTimer has expired locks for 5 ticks and
			// turns the current move into a push direction from 9 to 16. For example, action 4
			// gives pushDirection 12, while action 12 is used as it is.
			if (this.playerOne.action >= 1 && this.playerOne.action <= 16 && this.lastKey >= 49 && this.lastKey <= 57
				&& this.playerOne.lockTimer <= 0 && this.playerOne.comboTimer > 0) {
				this.playerOne.lockTimer = 5;
				this.playerOne.comboTimer = 0;
				if (this.playerOne.action >= 9 && this.playerOne.action <= 16) {
					this.playerOne.pushDirection = this.playerOne.action;
				} else if (this.playerOne.action >= 1 && this.playerOne.action <= 8) {
					this.playerOne.pushDirection = (byte) (this.playerOne.action + 8);
				}
			}

			// Up and down move the player only when the opponent's role is 1 or in practice.
			// Arrows change action only while it is below 9, and lastState records the result
			// either way.
			if (this.lastKey == this.keyUp) {
				if (this.playerOne.action < 9 && (this.playerTwo.role == 1 || this.practiceMode)) {
					this.playerOne.action = 7;
				}

				this.playerOne.lastState = this.playerOne.action;
			} else if (this.lastKey == this.keyDown) {
				if (this.playerOne.action < 9 && (this.playerTwo.role == 1 || this.practiceMode)) {
					this.playerOne.action = 8;
				}

				this.playerOne.lastState = this.playerOne.action;
			} else if (this.lastKey == this.keyLeft) {
				if (this.playerOne.action < 9) {
					this.playerOne.action = 1;
				}

				this.playerOne.lastState = this.playerOne.action;
			} else if (this.lastKey == this.keyRight) {
				if (this.playerOne.action < 9) {
					this.playerOne.action = 4;
				}

				this.playerOne.lastState = this.playerOne.action;
			}

			// The keypad rows choose the stroke: 1 to 3 give 29 or 30, 4 to 6 give 25 or 26, and 7
			// to 9 give 27 or 28. The first of each pair is used when facing is 4.
			switch (this.lastKey) {
				case 49:
				case 50:
				case 51:
					if (this.playerOne.action < 17) {
						if (this.playerOne.facing == 4) {
							this.playerOne.action = 29;
						} else {
							this.playerOne.action = 30;
						}
					}
					break;
				case 52:
				case 53:
				case 54:
					if (this.playerOne.action < 17) {
						if (this.playerOne.facing == 4) {
							this.playerOne.action = 25;
						} else {
							this.playerOne.action = 26;
						}
					}
					break;
				case 55:
				case 56:
				case 57:
					if (this.playerOne.action < 17) {
						if (this.playerOne.facing == 4) {
							this.playerOne.action = 27;
						} else {
							this.playerOne.action = 28;
						}
					}
					break;
				default:
					break;
			}

			// Shot check used by all three schemes. Unless the ball's shotType is 4 or 7 with no
			// bounce yet, a player who canSpecial gets the special version of the shot, action
			// plus 20 (25 becomes 45), and input locks. In the excluded case, a targetY more than
			// 2 pixels past the player's y (greater for side 0, smaller for side 1) gives action
			// 31. For example, side 0 at y 100 with targetY 103 gives 31.
			if (this.playerOne.action >= 25 && this.playerOne.action <= 30) {
				if (this.balls[0].shotType != 4 && this.balls[0].shotType != 7 || this.balls[0].bounces != 0) {
					if (this.playerOne.canSpecial) {
						this.playerOne.action = (byte) (this.playerOne.action + 20);
						this.lastKey = 0;
						this.inputLocked = true;
					}
				} else if (this.playerOne.side == 1 && this.balls[0].targetY + 2 < this.playerOne.y
					|| this.playerOne.side == 0 && this.balls[0].targetY - 2 > this.playerOne.y) {
					this.playerOne.action = 31;
					return;
				}
			}
		}

	}

	/**
	 * Control scheme B uses only the keypad. With role 0, keys 1 to 3 charge the serve meter, and
	 * 4 and 6 set actions 54 and 55. Otherwise each digit except 5 moves in its keypad direction
	 * and is stored in selectedKey, and 5 swings, taking the stroke from the stored key's row.
	 */
	public final void handleInputModeB() {
		if (this.playerOne.role == 0) {
			if (this.playerOne.action < 56 && this.meterPhase == 0) {
				if (this.lastKey == 49 || this.lastKey == 50 || this.lastKey == 51) {
					// Mode B remembers the serve key because key 5 later chooses the shot from
					// selectedKey.
					this.selectedKey = this.lastKey;
					this.rally.chargeServeMeter((byte) 0);
					this.playerOne.action = 53;
					return;
				}

				if (this.gaugeState == 1) {
					this.lastKey = 0;
					return;
				}

				if (this.gaugeState != 1) {
					if (this.lastKey == 52) {
						this.playerOne.action = 54;
						return;
					}

					if (this.lastKey == 54) {
						this.playerOne.action = 55;
						return;
					}
				}
			}
		} else {
			// In mode B, digits other than 5 set a direction on the keypad grid and record it in
			// selectedKey. Key 5 then swings.
			switch (this.lastKey) {
				// Key to action: 1 gives 2, 2 gives 7, 3 gives 5, 4 gives 1, 6 gives 4, 7 gives 3,
				// 8 gives 8 and 9 gives 6. Keys 1, 2, 3, 7, 8 and 9 move the player only when the
				// opponent's role is 1 or in practice. Keys 4 and 6 always do while action is
				// below 17.
				case 49:
					if (this.playerOne.action < 17 && (this.playerTwo.role == 1 || this.practiceMode)) {
						this.playerOne.action = 2;
					}

					this.playerOne.lastState = this.playerOne.action;
					this.selectedKey = this.lastKey;
					break;
				case 50:
					if (this.playerOne.action < 17 && (this.playerTwo.role == 1 || this.practiceMode)) {
						this.playerOne.action = 7;
					}

					this.playerOne.lastState = this.playerOne.action;
					this.selectedKey = this.lastKey;
					break;
				case 51:
					if (this.playerOne.action < 17 && (this.playerTwo.role == 1 || this.practiceMode)) {
						this.playerOne.action = 5;
					}

					this.playerOne.lastState = this.playerOne.action;
					this.selectedKey = this.lastKey;
					break;
				case 52:
					if (this.playerOne.action < 17) {
						this.playerOne.action = 1;
					}

					this.playerOne.lastState = this.playerOne.action;
					this.selectedKey = this.lastKey;
					break;
				case 53:
					if (this.playerOne.action < 17) {
						// An open combo window makes key 5 a push, as in scheme A. An idle player
						// (action 0) first takes defaultState, so the push has a direction.
						if (this.playerOne.lockTimer <= 0 && this.playerOne.comboTimer > 0) {
							this.playerOne.lockTimer = 5;
							this.playerOne.comboTimer = 0;
							if (this.playerOne.action == 0) {
								this.playerOne.action = this.playerOne.defaultState;
							}

							if (this.playerOne.action >= 9 && this.playerOne.action <= 16) {
								this.playerOne.pushDirection = this.playerOne.action;
							} else if (this.playerOne.action >= 1 && this.playerOne.action <= 8) {
								this.playerOne.pushDirection = (byte) (this.playerOne.action + 8);
							}
						}

						// selectedKey 1 to 3 gives 29 or 30, 4 or 6 gives 25 or 26, and 7 to 9
						// gives 27 or 28. Anything else, such as no earlier direction key, gives
						// 25 or 26.
						switch (this.selectedKey) {
							case 49:
							case 50:
							case 51:
								if (this.playerOne.facing == 4) {
									this.playerOne.action = 29;
								} else {
									this.playerOne.action = 30;
								}
								break;
							case 52:
							case 54:
								if (this.playerOne.facing == 4) {
									this.playerOne.action = 25;
								} else {
									this.playerOne.action = 26;
								}
								break;
							case 55:
							case 56:
							case 57:
								if (this.playerOne.facing == 4) {
									this.playerOne.action = 27;
								} else {
									this.playerOne.action = 28;
								}
								break;
							default:
								if (this.playerOne.facing == 4) {
									this.playerOne.action = 25;
								} else {
									this.playerOne.action = 26;
								}
								break;
						}
					}
					break;
				case 54:
					if (this.playerOne.action < 17) {
						this.playerOne.action = 4;
					}

					this.playerOne.lastState = this.playerOne.action;
					this.selectedKey = this.lastKey;
					break;
				case 55:
					if (this.playerOne.action < 17 && (this.playerTwo.role == 1 || this.practiceMode)) {
						this.playerOne.action = 3;
					}

					this.playerOne.lastState = this.playerOne.action;
					this.selectedKey = this.lastKey;
					break;
				case 56:
					if (this.playerOne.action < 17 && (this.playerTwo.role == 1 || this.practiceMode)) {
						this.playerOne.action = 8;
					}

					this.playerOne.lastState = this.playerOne.action;
					this.selectedKey = this.lastKey;
					break;
				case 57:
					if (this.playerOne.action < 17 && (this.playerTwo.role == 1 || this.practiceMode)) {
						this.playerOne.action = 6;
					}

					this.playerOne.lastState = this.playerOne.action;
					this.selectedKey = this.lastKey;
					break;
				default:
					break;
			}

			if (this.playerOne.action >= 25 && this.playerOne.action <= 30) {
				if (this.balls[0].shotType != 4 && this.balls[0].shotType != 7 || this.balls[0].bounces != 0) {
					if (this.playerOne.canSpecial) {
						this.playerOne.action = (byte) (this.playerOne.action + 20);
						this.lastKey = 0;
						this.inputLocked = true;
					}
				} else if (this.playerOne.side == 1 && this.balls[0].targetY + 2 < this.playerOne.y
					|| this.playerOne.side == 0 && this.balls[0].targetY - 2 > this.playerOne.y) {
					this.playerOne.action = 31;
					return;
				}
			}
		}

	}

	/**
	 * Control scheme C builds a shot from two digit presses. With role 0, keys 1 to 3 charge the
	 * serve meter, and 7 and 9 set actions 54 and 55. comboStage 0 handles movement (0 down, 7
	 * left, 8 up, 9 right) and a first shot key. Stage 1 holds the swing, and stage 2 waits for
	 * the second shot key, which decides the stroke. Nothing in this method moves stage 1 on to
	 * stage 2.
	 */
	public final void handleInputModeC() {
		if (this.playerOne.role == 0) {
			if (this.playerOne.action < 56 && this.meterPhase == 0) {
				if (this.lastKey == 49 || this.lastKey == 50 || this.lastKey == 51) {
					this.rally.chargeServeMeter((byte) 0);
					this.playerOne.action = 53;
					return;
				}

				if (this.gaugeState == 1) {
					this.lastKey = 0;
					return;
				}

				if (this.gaugeState != 1) {
					if (this.lastKey == 55) {
						this.playerOne.action = 54;
						return;
					}

					if (this.lastKey == 57) {
						this.playerOne.action = 55;
						return;
					}
				}
			}
		} else if (this.comboStage == 0) {
			// The push check matches scheme A, but only keys 1 to 6 trigger it.
			if (this.playerOne.action >= 1 && this.playerOne.action <= 16
				&& this.lastKey >= 49 && this.lastKey <= 54 && this.playerOne.lockTimer <= 0 && this.playerOne.comboTimer > 0) {
				this.playerOne.lockTimer = 5;
				this.playerOne.comboTimer = 0;
				if (this.playerOne.action >= 9 && this.playerOne.action <= 16) {
					this.playerOne.pushDirection = this.playerOne.action;
				} else if (this.playerOne.action >= 1 && this.playerOne.action <= 8) {
					this.playerOne.pushDirection = (byte) (this.playerOne.action + 8);
				}
			}

			switch (this.lastKey) {
				case 48:
					if (this.playerOne.action < 17 && (this.playerTwo.role == 1 || this.practiceMode)) {
						this.playerOne.action = 8;
					}
					break;
				// Keys 1 to 3 mark comboShot 1 and keys 4 to 6 mark comboShot 2. Both start a 25
				// or 26 swing and move to stage 1.
				case 49:
				case 50:
				case 51:
					this.comboShot = 1;
					// falls through to start the combo
				case 52:
				case 53:
				case 54:
					if (this.lastKey >= 52 && this.lastKey <= 54) {
						this.comboShot = 2;
					}

					if (this.playerOne.action < 17) {
						if (this.playerOne.facing == 4) {
							this.playerOne.action = 25;
						} else {
							this.playerOne.action = 26;
						}

						this.comboStage = 1;
					}
					break;
				case 55:
					if (this.playerOne.action < 17) {
						this.playerOne.action = 1;
					}
					break;
				case 56:
					if (this.playerOne.action < 17 && (this.playerTwo.role == 1 || this.practiceMode)) {
						this.playerOne.action = 7;
					}
					break;
				case 57:
					if (this.playerOne.action < 17) {
						this.playerOne.action = 4;
					}
					break;
				default:
					break;
			}

		} else if (this.comboStage == 1) {
			if (this.playerOne.facing == 4) {
				this.playerOne.action = 25;
			} else {
				this.playerOne.action = 26;
			}

		} else if (this.comboStage == 2) {
			if (this.playerOne.facing == 4) {
				this.playerOne.action = 25;
			} else {
				this.playerOne.action = 26;
			}

			if (this.comboStage == 2) {
				switch (this.lastKey) {
					case 49:
					case 50:
					case 51:
						this.comboStage = 0;
						// Repeating the same family gives that family's shot. Mixing families
						// gives 27/28, with the second key converted to a 7–9 code. For example, 1
						// then 5 gives selectedKey 56.
						if (this.comboShot == 1) {
							if (this.playerOne.facing == 4) {
								this.playerOne.action = 29;
							} else {
								this.playerOne.action = 30;
							}
						} else {
							if (this.playerOne.facing == 4) {
								this.playerOne.action = 27;
							} else {
								this.playerOne.action = 28;
							}

							if (this.lastKey == 49) {
								this.selectedKey = 55;
							} else if (this.lastKey == 50) {
								this.selectedKey = 56;
							} else {
								this.selectedKey = 57;
							}
						}

						// Completing the combo clears the key, restarts shotTimer and locks input.
						this.lastKey = 0;
						this.shotTimer = 0;
						this.inputLocked = true;
						break;
					// Second key 4 to 6: after a first key from 4 to 6 the shot stays 25 or 26.
					// After a first key from 1 to 3 it becomes 27 or 28 with selectedKey 55, 56 or
					// 57; for example, 1 then 6 gives 57.
					case 52:
					case 53:
					case 54:
						this.comboStage = 0;
						if (this.comboShot == 2) {
							if (this.playerOne.facing == 4) {
								this.playerOne.action = 25;
							} else {
								this.playerOne.action = 26;
							}
						} else {
							if (this.playerOne.facing == 4) {
								this.playerOne.action = 27;
							} else {
								this.playerOne.action = 28;
							}

							if (this.lastKey == 52) {
								this.selectedKey = 55;
							} else if (this.lastKey == 53) {
								this.selectedKey = 56;
							} else {
								this.selectedKey = 57;
							}
						}

						this.lastKey = 0;
						this.shotTimer = 0;
						this.inputLocked = true;
						break;
					default:
						break;
				}
			}

			// Unlike schemes A and B, the special and action 31 check runs only in stage 2.
			if (this.playerOne.action >= 25 && this.playerOne.action <= 30) {
				if (this.balls[0].shotType != 4 && this.balls[0].shotType != 7 || this.balls[0].bounces != 0) {
					if (this.playerOne.canSpecial) {
						this.playerOne.action = (byte) (this.playerOne.action + 20);
						this.lastKey = 0;
						this.inputLocked = true;
					}
				} else if (this.playerOne.side == 1 && this.balls[0].targetY + 2 < this.playerOne.y
					|| this.playerOne.side == 0 && this.balls[0].targetY - 2 > this.playerOne.y) {
					this.playerOne.action = 31;
					return;
				}
			}
		}

	}

	/**
	 * Loads the text for menuPage once. menu.ready stays true until a key handler sets it false,
	 * so paintMenu can call this every frame. Pages 4 to 9 read text blocks 18 to 23 (page 6 reads
	 * 20), and page 10 reads block 13. That text is split into rows 180 pixels wide, or 140 for
	 * page 10, and the page count comes from the renderer. Finishing unlocks input.
	 */
	public final void loadMenuPageText() {
		if (this.menu.ready) {
			return;
		}

		switch (this.menuPage) {
			case 0:
				this.menuItems = this.renderer.readLines(6, 1);
				break;
			case 1:
				this.menuItems = this.renderer.readLines(10, 1);
				this.menuValues = this.renderer.readLines(15, 1);
				this.footerText = this.renderer.readLines(1, 1);
				break;
			case 2:
				this.menuItems = this.renderer.readLines(11, 1);
				this.footerText = this.renderer.readLines(1, 1);
				break;
			case 3:
				this.menu.resetScroll(6);
				this.footerText = this.renderer.readLines(1, 1);
				this.menuValues = this.renderer.readLines(90, 1);
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10: {
				int wrapWidth = 180;
				if (this.menuPage == 10) {
					wrapWidth = 140;
				}

				int textId = 18 + (this.menuPage - 4);
				if (this.menuPage == 10) {
					textId = 13;
				}

				this.renderer.setSeparator(';');
				this.menu.choiceText = this.renderer.readLines(textId, 1);
				this.footerText = this.renderer.readLines(1, 1);
				this.menuItems = this.renderer.splitRows(this.menu.choiceText[0], wrapWidth, this.renderer.charWidths[0]);
				this.menu.lineCount = this.renderer.computeSpan(180, this.renderer.charHeights[0],
					this.renderer.charHeights[0] >> 2);
				this.menu.maxIndex = this.renderer.getPageCount(180, this.renderer.charHeights[0],
					this.renderer.charHeights[0] >> 2);
				break;
			}
			case 11:
				this.menu.resetScroll(6);
				this.menuItems = this.renderer.readLines(6, 1);
				this.footerText = this.renderer.readLines(4, 1);
				this.menuValues = this.renderer.readLines(90, 1);
				break;
			default:
				break;
		}

		this.menu.ready = true;
		this.inputLocked = false;
	}

	/**
	 * Draws the in-match menu panel, 200 by 240 pixels, centred in the play area; with a 240 by
	 * 320 area it sits at left 20, top 40. lineStep is 240 divided by the font's character width
	 * (30 for an 8-pixel font) and spaces the rows. Pages other than 3, 10 and 11 show the current
	 * point score and the games in the set at the top, and pages 3 and 11 show a scrolling title
	 * instead.
	 */
	public final void paintMenu(Graphics graphics) {
		int left = (this.width - 200) >> 1;
		int top = (this.height - 240) >> 1;
		int lineStep = 240 / this.renderer.charWidths[0];
		this.miniGame.drawPanel(graphics, left, top, 200, 240);
		this.loadMenuPageText();
		if (this.menuPage != 3 && this.menuPage != 11) {
			if (this.menuPage != 10) {
				// Point values index this table. Index 5 is not used here because only values
				// below 5 are drawn, and tiebreak scores are drawn as plain numbers.
				String[] scores = new String[]{"0", "15", "30", "40", "A", "-"};
				int y = top + 2;
				if (this.tiebreak) {
					this.renderer.drawText(graphics, this.playerOne.points + " - " + this.playerTwo.points, this.centerX, y,
						17, 0);
				} else if (this.playerOne.points < 5) {
					this.renderer.drawText(graphics, scores[this.playerOne.points] + " - " + scores[this.playerTwo.points],
						this.centerX, y, 17, 0);
				}

				int x = left + 10 + this.renderer.charWidths[0];
				this.renderer.drawNumber(graphics, this.playerOne.games[this.setIndex], x, y, 0, false);
				this.renderer.drawNumber(graphics, this.playerTwo.games[this.setIndex], left + 200 - 10, y, 0, false);
			}
		} else {
			int x = this.centerX;
			int y = top + 2;
			if (this.menuPage == 11) {
				this.renderer.drawBytes(graphics, this.footerText[0], 20, 270, 36, 0);
			}

			this.menu.drawScrollText(graphics, this.menuItems[3], x - 95, y, 190, 0, 0, 0, false);
		}

		// Page 0 lists the pause options: five in a career match and four otherwise. Each row
		// draws the item text, then a two-byte prefix (byte 46 followed by the item's first byte),
		// then the row's 1-based number at the same spot as the prefix.
		if (this.menuPage == 0) {
			byte[] prefix = new byte[2];
			int count;
			if (this.gameMode != 0 && !this.practiceMode) {
				count = 5;
			} else {
				count = 4;
			}

			for (this.loopIndex = 0; this.loopIndex < count; ++this.loopIndex) {
				int item = this.loopIndex;
				int y;
				int x;
				if (this.gameMode != 0 && !this.practiceMode) {
					y = top + lineStep * 2 - 8 + (this.renderer.charWidths[0] * 2 + 12) * this.loopIndex;
					x = left - 10 + 60;
				} else {
					/* the last entry skips the career-only item */
					if (this.loopIndex == count - 1) {
						++item;
					}

					y = top + lineStep * 2 - 4 + (this.renderer.charWidths[0] * 2 + 15) * this.loopIndex;
					x = left - 10 + 60;
				}

				this.renderer.drawBytes(graphics, this.menuItems[item], x, y, 20, 0);
				int numberX = x - this.renderer.charWidths[0];
				prefix[0] = 46;
				System.arraycopy(this.menuItems[item], 0, prefix, 1, 1);
				this.renderer.drawBytes(graphics, prefix, numberX, y, 20, 0);
				this.renderer.drawNumber(graphics, this.loopIndex + 1, numberX, y, 0, false);
			}
		} else if (this.menuPage == 1) {
			// Page 1 shows the options with their current values: the control scheme letter, the
			// sound text from menuValues, and the difficulty counted from 1.
			String[] modes = new String[]{"A", "B", "C"};
			byte[] prefix = new byte[2];

			for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
				int y = top + (lineStep + 20) + this.renderer.charWidths[0] * 4 * this.loopIndex;
				this.renderer.drawBytes(graphics, this.menuItems[this.loopIndex], left + 40, y, 20, 0);
				int numberX = left + 40 - this.renderer.charWidths[0];
				prefix[0] = 46;
				System.arraycopy(this.menuItems[this.loopIndex], 0, prefix, 1, 1);
				this.renderer.drawBytes(graphics, prefix, numberX, y, 20, 0);
				this.renderer.drawNumber(graphics, this.loopIndex + 1, numberX, y, 0, false);
				int valueX = left + 200 - this.renderer.charWidths[0] * 3;
				if (this.loopIndex == 0) {
					this.renderer.drawText(graphics, modes[this.controlMode], valueX + 5, y, 24, 0);
				} else if (this.loopIndex == 1) {
					this.renderer.drawBytes(graphics, this.menuValues[this.soundEnabled], valueX, y, 17, 0);
				} else if (this.loopIndex == 2) {
					this.renderer.drawNumber(graphics, this.difficulty + 1, valueX + 5, y, 0, false);
				}
			}

			this.renderer.drawBytes(graphics, this.footerText[0], left + 5 + 190, top + 240 - 1, 40, 0);
		} else if (this.menuPage == 2) {
			byte[] prefix = new byte[2];

			for (this.loopIndex = 0; this.loopIndex < 6; ++this.loopIndex) {
				int y = top + (lineStep + 7) + (this.renderer.charWidths[0] * 2 + 10) * this.loopIndex;
				this.renderer.drawBytes(graphics, this.menuItems[this.loopIndex], left + 40 - 12, y, 20, 0);
				int numberX = left + 40 - this.renderer.charWidths[0];
				prefix[0] = 46;
				System.arraycopy(this.menuItems[this.loopIndex], 0, prefix, 1, 1);
				this.renderer.drawBytes(graphics, prefix, numberX - 12, y, 20, 0);
				this.renderer.drawNumber(graphics, this.loopIndex + 1, numberX - 12, y, 0, false);
			}

			this.renderer.drawBytes(graphics, this.footerText[0], left + 5 + 190, top + 240 - 1, 40, 0);
		} else if (this.menuPage != 3 && this.menuPage != 11) {
			// Text pages show menu.lineCount rows of page menu.selected; for example, with 6 rows
			// per page, page 2 shows rows 12 to 17, stopping at the end of menuItems. The arrows
			// appear only when there is a page before or after, beside a page counter such as 3/5.
			if (this.menuPage >= 4) {
				int x = this.centerX;

				for (this.loopIndex = 0; this.loopIndex < this.menu.lineCount; ++this.loopIndex) {
					int y = top + (lineStep + 5) + this.renderer.charWidths[0] * 2 * this.loopIndex;
					int line;
					if ((line = this.menu.selected * this.menu.lineCount + this.loopIndex) < this.menuItems.length) {
						this.renderer.drawBytes(graphics, this.menuItems[line], x, y, 17, 0);
					}
				}

				if (this.menuPage != 10) {
					int footerX = left + 5;
					int footerY = top + 240 - 1;
					this.renderer.drawBytes(graphics, this.footerText[0], footerX + 190, footerY, 40, 0);
					int rightX = left + 200 - 10;
					if (this.menu.selected != this.menu.maxIndex) {
						this.renderer.drawImageClipped(graphics, this.hudImage, rightX - 145, footerY - this.hudRegions[15][3],
							this.hudRegions[15][0], this.hudRegions[15][1], this.hudRegions[15][2], this.hudRegions[15][3]);
					}

					String pageText = (this.menu.selected + 1) + "/" + (this.menu.maxIndex + 1);
					int textX = rightX - (pageText.length() * this.renderer.charWidths[0] + this.hudRegions[15][2]);
					this.renderer.drawText(graphics, pageText, textX - 145, footerY - this.renderer.charHeights[0], 20, 0);
					int arrowX = textX - this.hudRegions[15][2] * 2;
					if (this.menu.selected != 0) {
						this.renderer.drawImageClipped(graphics, this.hudImage, arrowX - 145, footerY - this.hudRegions[14][3],
							this.hudRegions[14][0], this.hudRegions[14][1], this.hudRegions[14][2], this.hudRegions[14][3]);
					}
				}
			}
		} else {
			// Pages 3 and 11 list the rally events. Each nonzero event type indexes menuValues at
			// type minus 1, and type 5 has eventBase appended.
			for (this.loopIndex = 0; this.loopIndex < this.rally.eventCount; ++this.loopIndex) {
				int y = top + (lineStep + 6) + (this.renderer.charWidths[0] * 2 + 2) * this.loopIndex;
				int x = this.centerX - 95;
				int type;
				if ((type = this.rally.events[this.loopIndex]) != 0) {
					if (type == 5) {
						String label = new String(this.menuValues[type - 1]);
						this.menu.drawScrollText(graphics, (label + " " + this.rally.eventBase).getBytes(), x, y, 190, 0, 0,
							1 + this.loopIndex, false);
					} else {
						this.menu.drawScrollText(graphics, this.menuValues[type - 1], x, y, 190, 0, 0, 1 + this.loopIndex,
							false);
					}
				}
			}

			int footerX;
			if (this.menuPage == 11) {
				footerX = left + 200 - 5 - this.footerText[0].length * this.renderer.charWidths[0];
			} else {
				footerX = left + 5;
			}

			this.renderer.drawBytes(graphics, this.footerText[0], footerX + 190, top + 240 - 1, 40, 0);
		}

	}

	/**
	 * Key handling for the in-match menu. Page changes set menu.ready to false so the page text is
	 * reloaded. lastKey is cleared at the end so a held key does not act again on the next frame.
	 */
	public final void handleMenuKeys() {
		// Page 0: 1 resumes (state 12 in practice, otherwise 2, with the timer kept), 2 opens the
		// options, and 3 opens the help list. In a career match, 4 shows the event page and 5
		// calls menu.resetState(3, 2, 0, 0); in other matches, 4 makes that call.
		if (this.menuPage == 0) {
			if (this.lastKey == 49) {
				this.redrawAll = true;
				this.paused = false;
				if (this.practiceMode) {
					this.menu.setState(12, 0, this.timer);
				} else {
					this.menu.setState(2, 0, this.timer);
				}
			} else if (this.lastKey == 50) {
				this.menu.ready = false;
				this.menuPage = 1;
			} else if (this.lastKey == 51) {
				this.menu.ready = false;
				this.menuPage = 2;
			}

			if (this.gameMode != 0 && !this.practiceMode) {
				if (this.lastKey == 52) {
					this.menu.ready = false;
					this.menuPage = 3;
				} else if (this.lastKey == 53) {
					this.paused = false;
					this.menu.resetState(3, 2, 0, 0);
				}
			} else if (this.lastKey == 52) {
				this.menu.resetState(3, 2, 0, 0);
				this.paused = false;
			}
		} else if (this.menuPage == 11) {
			// Page 11, shown before a career match, starts play on Select or Fire.
			if (this.lastKey == this.keySelect || this.lastKey == this.keyFire) {
				this.redrawAll = true;
				this.menu.setState(2, 0, 0);
			}
		} else if (this.menuPage == 3) {
			if (this.lastKey == this.keyBack) {
				this.menu.ready = false;
				this.menuPage = 0;
			}
		} else if (this.menuPage == 1) {
			// Option changes take effect at once. Nothing in this handler calls persistSettings.
			if (this.lastKey == 49) {
				++this.controlMode;
				if (this.controlMode > 2) {
					this.controlMode = 0;
				}
			} else if (this.lastKey == 50) {
				this.soundEnabled = this.soundEnabled == 0 ? 1 : 0;
			} else if (this.lastKey == 51) {
				++this.difficulty;
				if (this.difficulty > 2) {
					this.difficulty = 0;
				}

				this.applyDifficulty();
			} else if (this.lastKey == this.keyBack) {
				this.menu.ready = false;
				this.menuPage = 0;
			}
		} else if (this.menuPage == 2) {
			// Every key here reloads the text. Keys 1 to 6 pick help pages 4 to 9, Back returns to
			// page 0, and any other key stays on page 2. The page index always restarts at 0.
			this.menu.ready = false;
			if (this.lastKey == 49) {
				this.menuPage = 4;
			} else if (this.lastKey == 50) {
				this.menuPage = 5;
			} else if (this.lastKey == 51) {
				this.menuPage = 6;
			} else if (this.lastKey == 52) {
				this.menuPage = 7;
			} else if (this.lastKey == 53) {
				this.menuPage = 8;
			} else if (this.lastKey == 54) {
				this.menuPage = 9;
			} else if (this.lastKey == this.keyBack) {
				this.menuPage = 0;
			}

			this.menu.selected = 0;
		} else if (this.menuPage == 10) {
			// Page 10, after an exhibition match: 1 clears the score and starts the screen wipe,
			// whose closing step calls menu.resetState(4, 0, 0, 0); 2 calls menu.resetState(3, 2,
			// 0, 0).
			if (this.lastKey == 49) {
				this.pointsInGame = 0;
				this.gamesInSet = 0;
				this.setIndex = 0;
				this.playerOne.points = 0;
				this.playerTwo.points = 0;
				this.setLead = 0;
				this.wipeState = 1;
			} else if (this.lastKey == 50) {
				this.menu.resetState(3, 2, 0, 0);
			}
		} else if (this.lastKey != this.keyLeft && this.lastKey != this.keyRight) {
			if (this.lastKey == this.keyBack) {
				this.menu.ready = false;
				this.menuPage = 2;
			}
		} else {
			// Help pages 4 to 9: left and right step through the pages, clamped to 0 and maxIndex,
			// and Back returns to page 2.
			this.menu.selected += this.lastKey == this.keyLeft ? -1 : 1;
			if (this.menu.selected < 0) {
				this.menu.selected = 0;
			} else if (this.menu.selected > this.menu.maxIndex) {
				this.menu.selected = (byte) this.menu.maxIndex;
			}
		}

		this.lastKey = 0;
	}

	/* Paints the stand strip, including its cheering animation */
	public final void paintStand(Graphics graphics) {
		if (this.gameMode == 1 && this.sceneryType < 13) {
			// Career only, with sceneryType below 13. sceneryState 1, set when a point is awarded,
			// runs a 31-tick cheer that switches between the two stand maps every two ticks:
			// sceneryTimer 30 gives frame 15 and the wave map, and 28 gives frame 14 and the cheer
			// map. Pausing freezes the cheer. At 0 it moves to state 2, which restores the stand
			// from the buffer once and returns to 0.
			if (this.sceneryState == 1) {
				if (this.sceneryTimer == 0) {
					this.sceneryTimer = 31;
				}

				if (!this.paused) {
					--this.sceneryTimer;
				}

				if (this.sceneryTimer <= 0) {
					this.sceneryState = 2;
				}

				int frame = this.sceneryTimer / 2;
				this.renderer.drawImageClipped(graphics, this.buffer, 0, 0, 0, 0, this.width,
					(this.standMap[0].length + 1) * 16);
				if (frame % 2 == 0) {
					this.drawTiles(graphics, 0, 0, 16, 16, this.standImage, this.sceneryType, this.standMapCheer);
				} else {
					this.drawTiles(graphics, 0, 0, 16, 16, this.standImage, this.sceneryType, this.standMapWave);
				}

				if (this.lowQuality == 0) {
					this.paintCrowd(graphics, this.otherImage, 2, 4);
				}
			} else if (this.sceneryState == 2) {
				this.sceneryState = 0;
				this.renderer.drawImageClipped(graphics, this.buffer, 0, 0, 0, 0, this.width, this.standMap[0].length * 16);
			}
		}

		// Full quality redraws crowd sprites 0 to 2 every frame. Otherwise a 32-pixel strip
		// starting at y 31 is restored from the buffer.
		if (this.lowQuality == 0) {
			this.paintCrowd(graphics, this.otherImage, 0, 2);
			return;
		}

		this.renderer.drawImageClipped(graphics, this.buffer, 0, 31, 0, 31, this.width, 32);
	}

	/**
	 * Passes the sprite, palette, top and bottom ids of selectedProfiles[index] to
	 * rally.loadPlayerSprite. updateState calls it with 0 and reload true, then with 1 and reload
	 * false.
	 */
	public final void loadProfileSprites(int index, boolean reload) {
		byte spriteId = this.selectedProfiles[index].spriteId;
		byte paletteId = this.selectedProfiles[index].paletteId;
		byte topId = this.selectedProfiles[index].topId;
		byte bottomId = this.selectedProfiles[index].bottomId;
		this.rally.loadPlayerSprite(index, spriteId, paletteId, topId, bottomId, reload, false);
	}

	/**
	 * Outside practice, builds the crowd sprites; in every mode, loads the net and img_other
	 * images used for the crowd and the ball boy. crowd is set to null first, so in practice it
	 * stays null.
	 */
	public final void loadCourtImages() {
		this.netImage = null;
		this.otherImage = null;
		this.crowd = null;
		if (!this.practiceMode) {
			// Seven crowd sprites. Index 6 is the ball boy used by paintBallBoy.
			this.crowd = new Dialog[7];

			for (this.loopCol = 0; this.loopCol < this.crowd.length; ++this.loopCol) {
				this.crowd[this.loopCol] = new Dialog();
			}

			this.rally.initSprites(this.crowd, 0, 6);
		}

		this.netImage = this.renderer.loadImage("net");
		this.otherImage = this.renderer.loadImage("img_other");
	}

	/**
	 * Loads the stand tiles and the court tile sheet named court0 plus the court type, for example
	 * court03 for type 3. Both old references are dropped first, so the old images can be
	 * collected before the new ones load.
	 */
	public final void loadCourtImage(int court) {
		this.standImage = null;
		this.courtTiles = null;
		this.standImage = this.renderer.loadImage("stand");
		this.courtTiles = this.renderer.loadImage("court0" + court);
	}

	/* Renders the court, stand and net into the off-screen buffer */
	public final void loadCourt(int court, int scenery) {
		// After parseValues, values[0] holds the three dimensions of the map, and the numbers that
		// follow in the text fill it variant by variant, row by row.
		this.renderer.loadText("DataQvga/mapdata.txt", 0);
		this.renderer.parseValues(0, 0);
		byte[][][] map = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]][this.renderer.values[0][2]];

		for (this.loopIndex = 0; this.loopIndex < this.renderer.values[0][0]; ++this.loopIndex) {
			for (this.loopRow = 0; this.loopRow < this.renderer.values[0][1]; ++this.loopRow) {
				for (this.loopCol = 0; this.loopCol < this.renderer.values[0][2]; ++this.loopCol) {
					map[this.loopIndex][this.loopRow][this.loopCol] = (byte) this.renderer
						.parseNumber(this.renderer.cursors[0], 0);
				}
			}
		}

		// topLimit is 8 pixels below the stand rows; with three rows in standMap[0] it is 56.
		// standMap must already be filled when this runs.
		this.topLimit = (byte) (this.standMap[0].length * 16 + 8);
		if (scenery > 14) {
			scenery = 14;
		}

		// The top 48 pixels are filled with a solid colour before the stand tiles are drawn over
		// them.
		this.renderer.fillArea(this.backGraphics, 0, 0, this.width, 48, 7974143);
		this.drawTiles(this.backGraphics, 0, 0, 16, 16, this.standImage, scenery, this.standMap);
		if (court > 0) {
			// Court tiles start at y 80 for any scenery that is 0 or more.
			int y = scenery >= 0 ? 80 : 0;
			switch (court) {
				// Court 1 is assembled from a first tile row, repeated tiles filling the area
				// below it, a centre column, slanted side columns and the court01_1 overlay.
				// Courts 2 to 4 use tile map variant court minus 2.
				case 1: {
					Image overlay = this.renderer.loadImage("court01_1");
					this.tileHorizontal(this.backGraphics, y, 16, 16, this.courtTiles, 0, 1, false);
					int nextY = y + 16;
					this.tileHorizontal(this.backGraphics, nextY, 16, 16, this.courtTiles, 17, 1, true);
					int rowY = nextY - 16;
					this.tileRows(this.backGraphics, (this.width - 10) >> 1, rowY, 10, 8, this.courtTiles, 34, 0);
					this.tileFrames(this.backGraphics, ((this.width - 10) >> 1) - 18, rowY, 10, 8, this.courtTiles, 34, 0);
					this.drawSpriteMap(this.backGraphics, overlay);
					break;
				}
				case 2:
				case 3:
				case 4:
					this.drawTiles(this.backGraphics, 0, y, 16, 16, this.courtTiles, court - 2, map);
					break;
				default:
					break;
			}
		}

		// The lines, net and crowd go into the buffer after the court surface, so they stay on top
		// of it.
		this.paintLines(this.backGraphics, court);
		this.paintNet(this.backGraphics, this.rally.courtLeft, this.rally.courtEdgeY, this.rally.courtWidth,
			this.netImage);

		if (this.lowQuality != 0) {
			if (!this.practiceMode) {
				this.paintCrowd(this.backGraphics, this.otherImage, 0, 6);
			}
		} else {
			this.paintCrowd(this.backGraphics, this.otherImage, 3, 5);
		}

		// After this, practice needs no stand or crowd, so their images and tables are dropped. In
		// low quality otherImage is dropped too, since the crowd is already in the buffer.
		if (this.practiceMode) {
			this.standImage = null;
			this.otherImage = null;
			this.crowd = null;
			this.standMap = null;
			this.crowdPositions = null;
			this.crowdFrames = null;
		}

		if (this.lowQuality != 0) {
			this.otherImage = null;
		}

		this.runtime.gc();
	}

	/**
	 * Draws one variant of a tile map. Map values are 1-based, with 0 meaning empty, and the sheet
	 * holds 9 tiles per row with a 1-pixel gap. For example, value 12 with 16-pixel tiles is tile
	 * 11, at column 2 and row 1, read from source (34, 17).
	 */
	public final void drawTiles(Graphics graphics, int left, int top, int tileW, int tileH, Image image, int variant,
			byte[][][] tiles) {
		int columns = tiles[variant][0].length;
		int rows = tiles[variant].length;
		int tile;

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				if ((tile = tiles[variant][row][col] - 1) > -1) {
					this.renderer.drawImageClipped(graphics, image, left + col * tileW, top + row * tileH,
							tile % 9 * (tileW + 1), tile / 9 * (tileH + 1), tileW, tileH);
				}
			}
		}
	}

	/**
	 * Reads a tile map from block 2 and per-row x and y offsets from block 3 of the loaded text.
	 * It then draws each row's 16-pixel tiles starting at centerX plus the row's x offset, at the
	 * row's y offset plus 10. Tile values are 1-based, as in drawTiles.
	 */
	public final void drawSpriteMap(Graphics graphics, Image image) {
		this.renderer.parseValues(2, 0);
		byte[][] map = new byte[this.renderer.values[0][0]][this.renderer.values[0][1]];

		for (this.loopIndex = 0; this.loopIndex < this.renderer.values[0][0]; ++this.loopIndex) {
			for (this.loopRow = 0; this.loopRow < this.renderer.values[0][1]; ++this.loopRow) {
				map[this.loopIndex][this.loopRow] = (byte) this.renderer.parseNumber(this.renderer.cursors[0], 0);
			}
		}

		this.renderer.parseValues(3, 0);
		int[][] offsets = new int[this.renderer.values[0][0]][this.renderer.values[0][1]];

		for (this.loopIndex = 0; this.loopIndex < this.renderer.values[0][0]; ++this.loopIndex) {
			for (this.loopRow = 0; this.loopRow < this.renderer.values[0][1]; ++this.loopRow) {
				offsets[this.loopIndex][this.loopRow] = this.renderer.parseNumber(this.renderer.cursors[0], 0);
			}
		}

		int rows = map.length;

		for (this.loopIndex = 0; this.loopIndex < rows; ++this.loopIndex) {
			int columns = map[this.loopIndex].length;

			for (this.loopCol = 0; this.loopCol < columns; ++this.loopCol) {
				int tile;
				if ((tile = map[this.loopIndex][this.loopCol] - 1) > -1) {
					this.renderer.drawImageClipped(graphics, image, this.centerX + offsets[this.loopIndex][0] + 16 * this.loopCol,
							offsets[this.loopIndex][1] + 10, tile % 9 * 17, tile / 9 * 17, 16, 16);
				}
			}
		}

	}

	/* Paints the ball boy (crowd sprite 6), restoring his previous area first */
	public final void paintBallBoy(Graphics graphics) {
		// In mode 0 the old area is restored 4 pixels wider and the sprite is drawn from
		// otherImage with its own source rectangle. The method returns before the
		// previous-position fields are updated.
		if (this.crowd[6].mode == 0) {
			int frame = this.crowd[6].prevFrame;
			this.shadowFrame = (byte) (this.ballBoyShadows[frame][0] - 1);
			this.shadowOffset = this.ballBoyShadows[frame][1];
			if (this.shadowFrame > -1) {
				this.renderer.drawImageClipped(graphics, this.buffer, this.crowd[6].prevX + this.shadowOffset,
						this.crowd[6].prevY, this.crowd[6].prevX + this.shadowOffset, this.crowd[6].prevY,
						this.shadowFrames[1][this.shadowFrame][2], this.shadowFrames[1][this.shadowFrame][3]);
			}

			this.renderer.drawImageAnchored(graphics, this.buffer, this.crowd[6].prevX, this.crowd[6].prevY,
					this.crowd[6].prevX, this.crowd[6].prevY, this.crowd[6].prevWidth + 4, this.crowd[6].prevHeight, 34);
			this.renderer.drawImageAligned(graphics, this.otherImage, this.crowd[6].x, this.crowd[6].y,
					this.crowd[6].srcX, this.crowd[6].srcY, this.crowd[6].width, this.crowd[6].height, 34);
			return;
		}

		// In other modes, the old shadow and body are restored, the shadow and the ballBoyImage
		// frame for the current frameIndex are drawn, and the new frame and rectangle are recorded
		// for the next call.
		int frame = this.crowd[6].prevFrame;
		this.shadowFrame = (byte) (this.ballBoyShadows[frame][0] - 1);
		this.shadowOffset = this.ballBoyShadows[frame][1];
		if (this.shadowFrame > -1) {
			this.renderer.drawImageClipped(graphics, this.buffer, this.crowd[6].prevX + this.shadowOffset,
					this.crowd[6].prevY, this.crowd[6].prevX + this.shadowOffset, this.crowd[6].prevY,
					this.shadowFrames[1][this.shadowFrame][2], this.shadowFrames[1][this.shadowFrame][3]);
		}

		this.renderer.drawImageAnchored(graphics, this.buffer, this.crowd[6].prevDrawX, this.crowd[6].prevDrawY,
				this.crowd[6].prevDrawX, this.crowd[6].prevDrawY, this.crowd[6].prevWidth, this.crowd[6].prevHeight, 34);
		byte current = this.crowd[6].frameIndex;
		this.shadowFrame = (byte) (this.ballBoyShadows[current][0] - 1);
		this.shadowOffset = this.ballBoyShadows[current][1];
		if (this.shadowFrame > -1) {
			this.renderer.drawImageClipped(graphics, this.shadowImages[1], this.crowd[6].x + this.shadowOffset,
					this.crowd[6].y, this.shadowFrames[1][this.shadowFrame][0], this.shadowFrames[1][this.shadowFrame][1],
					this.shadowFrames[1][this.shadowFrame][2], this.shadowFrames[1][this.shadowFrame][3]);
		}

		this.renderer.drawImageAligned(graphics, this.ballBoyImage, this.crowd[6].drawX, this.crowd[6].drawY,
				this.ballBoyFrames[current][0], this.ballBoyFrames[current][1], this.crowd[6].width,
				this.crowd[6].height, 34);

		this.crowd[6].prevFrame = this.crowd[6].frameIndex;
		this.crowd[6].prevX = this.crowd[6].x;
		this.crowd[6].prevY = this.crowd[6].y;
		this.crowd[6].prevWidth = this.crowd[6].width;
		this.crowd[6].prevHeight = this.crowd[6].height;
		this.crowd[6].prevDrawX = this.crowd[6].drawX;
		this.crowd[6].prevDrawY = this.crowd[6].drawY;
	}

	/**
	 * Draws crowd sprites first to last, inclusive, and nothing in practice. While seated, sprites
	 * 0 to 2 share crowd[2]'s y and size; when standing in crowdStage 0 or 1, sprite 2 takes
	 * crowd[0]'s frame. crowdRedraw restores the seated area from the buffer, 3 pixels taller, and
	 * is cleared after sprite 2. crowdStage 2 sets it again so the next frame cleans up.
	 */
	public final void paintCrowd(Graphics graphics, Image image, int first, int last) {
		if (this.practiceMode) {
			return;
		}

		for (this.loopCol = first; this.loopCol <= last; ++this.loopCol) {
			if (this.crowdRedraw && this.loopCol <= 2) {
				this.renderer.drawImageAnchored(graphics, this.buffer, this.crowd[this.loopCol].x, this.crowd[2].y,
						this.crowd[this.loopCol].x, this.crowd[2].y, this.crowd[2].width, this.crowd[2].height + 3, 34);
				if (this.crowdRedraw && this.loopCol == 2) {
					this.crowdRedraw = false;
				}
			}

			if (!this.crowdStanding && this.loopCol <= 2) {
				this.renderer.drawImageAligned(graphics, image, this.crowd[this.loopCol].x, this.crowd[2].y,
						this.crowd[2].srcX, this.crowd[2].srcY, this.crowd[2].width, this.crowd[2].height, 34);
			} else if (this.crowdStage <= 1) {
				if (this.loopCol == 2) {
					this.renderer.drawImageAligned(graphics, image, this.crowd[this.loopCol].x, this.crowd[0].y,
							this.crowd[0].srcX, this.crowd[0].srcY, this.crowd[0].width, this.crowd[0].height, 34);
				} else {
					this.renderer.drawImageAligned(graphics, image, this.crowd[this.loopCol].x, this.crowd[this.loopCol].y,
							this.crowd[this.loopCol].srcX, this.crowd[this.loopCol].srcY, this.crowd[this.loopCol].width,
							this.crowd[this.loopCol].height, 34);
				}
			} else {
				if (this.crowdStage == 2) {
					this.crowdRedraw = true;
				}

				this.renderer.drawImageAligned(graphics, image, this.crowd[this.loopCol].x, this.crowd[this.loopCol].y,
						this.crowd[this.loopCol].srcX, this.crowd[this.loopCol].srcY, this.crowd[this.loopCol].width,
						this.crowd[this.loopCol].height, 34);
			}
		}

	}

	/* Paints the net: left cap, repeated middle section and flipped right cap */
	public final void paintNet(Graphics graphics, int x, int y, int netWidth, Image image) {
		// The image is an 11-pixel cap followed by one repeatable section. For example, a 27-pixel
		// image gives 16-pixel sections. A 180-pixel net leaves a span of 158, which needs 10
		// sections, and the mirrored right cap drawn last covers the 2 pixels by which the last
		// section overruns.
		int segment = image.getWidth() - 11;
		int span;
		int count = (span = netWidth - 22) / segment + (span % segment == 0 ? 0 : 1);
		int imageHeight = image.getHeight();
		int top = y - imageHeight + 2;
		this.renderer.drawImageClipped(graphics, image, x, top, 0, 0, 11, imageHeight);

		for (this.loopIndex = 0; this.loopIndex < count; ++this.loopIndex) {
			this.renderer.drawImageClipped(graphics, image, x + 11 + segment * this.loopIndex, top, segment, 0, segment,
				imageHeight);
		}

		this.renderer.drawImageMirrored(graphics, image, x + netWidth - 11, top, 0, 0, 11, imageHeight);
	}

	/**
	 * Tiles one source rectangle across the full width, rounding the column count up. With fill it
	 * repeats rows down to the bottom of the play area; otherwise it draws one row. For example,
	 * width 240 with 16-pixel tiles starting at top 96 gives 15 columns and 14 rows.
	 */
	public final void tileHorizontal(Graphics graphics, int top, int tileW, int tileH, Image image, int srcX, int srcY,
			boolean fill) {
		int columns = this.width / tileW + (this.width % tileW == 0 ? 0 : 1);
		int rows = (this.height - top) / tileH + ((this.height - top) % tileH == 0 ? 0 : 1);
		if (!fill) {
			rows = 1;
		}

		for (this.loopCol = 0; this.loopCol < rows; ++this.loopCol) {
			for (this.loopIndex = 0; this.loopIndex < columns; ++this.loopIndex) {
				this.renderer.drawImageClipped(graphics, image, tileW * this.loopIndex, this.loopCol * tileH + top, srcX,
					srcY, tileW, tileH);
			}
		}
	}

	/**
	 * Draws a single column of tiles from top down to the bottom of the play area. The first tile
	 * uses srcX, and every later one uses the tile to its right in the sheet, srcX + tileW + 1.
	 */
	public final void tileRows(Graphics graphics, int x, int top, int tileW, int tileH, Image image, int srcX, int srcY) {
		int rows = (this.height - top) / tileH + ((this.height - top) % tileH == 0 ? 0 : 1);
		int sourceX = srcX;

		for (this.loopCol = 0; this.loopCol < rows; ++this.loopCol) {
			if (this.loopCol == 1) {
				sourceX += tileW + 1;
			}

			this.renderer.drawImageClipped(graphics, image, x, this.loopCol * tileH + top, sourceX, srcY, tileW, tileH);
		}
	}

	/* Draws slanted columns of tiles to the left and to the right of x */
	public final void tileFrames(Graphics graphics, int x, int top, int tileW, int tileH, Image image, int srcX, int srcY) {
		// Columns are 18 pixels apart and cover half the width, rounded up. Each column leans by
		// slant pixels over its height, and slant grows by 8 per column. For example, with tileH
		// 8, 30 rows and slant 16, row 15 is shifted 15 * 8 * 16 / 240 = 8 pixels. The left fan
		// uses the lower source row and skips tiles that are fully off the left edge.
		int columns = (this.width >> 1) / 18 + ((this.width >> 1) % 18 == 0 ? 0 : 1);
		int rows = (this.height - top) / tileH + ((this.height - top) % tileH == 0 ? 0 : 1);
		int slant = 8;
		int sourceX = srcX;
		int lowerSrcY = srcY + tileH + 1;

		for (this.loopIndex = 0; this.loopIndex < columns; ++this.loopIndex) {
			for (this.loopCol = 0; this.loopCol < rows; ++this.loopCol) {
				if (this.loopCol == 0) {
					sourceX = srcX;
				} else if (this.loopCol == 1) {
					sourceX += tileW + 1;
				}

				int drawX;
				if ((drawX = x - this.loopIndex * 18 - this.loopCol * tileH * slant / (rows * tileH)) > -tileW) {
					this.renderer.drawImageClipped(graphics, image, drawX, this.loopCol * tileH + top, sourceX, lowerSrcY,
						tileW, tileH);
				}
			}

			slant += 8;
		}

		// The right fan starts two columns to the right of x, leans the other way, uses the upper
		// source row, and skips tiles past the right edge.
		int start = x - (tileW >> 1);
		int upperSrcY = srcY;
		int rightSlant = 8;

		for (this.loopIndex = 0; this.loopIndex < columns; ++this.loopIndex) {
			for (this.loopCol = 0; this.loopCol < rows; ++this.loopCol) {
				if (this.loopCol == 0) {
					sourceX = srcX;
				} else if (this.loopCol == 1) {
					sourceX += tileW + 1;
				}

				int drawX;
				if ((drawX = start + (this.loopIndex + 2) * 18 + (tileW >> 1)
					+ this.loopCol * tileH * rightSlant / (rows * tileH)) < this.width + tileW) {
					this.renderer.drawImageClipped(graphics, image, drawX, this.loopCol * tileH + top, sourceX, upperSrcY,
						tileW, tileH);
				}
			}

			rightSlant += 8;
		}
	}

	/**
	 * Two-step point award, skipped in practice. A start call arms a 6-tick delay with the point
	 * parameter. Each later call counts down on unpaused ticks; on the seventh it passes the
	 * parameter to rally.awardPoint and starts the stand cheer and the crowd reset. Both
	 * updateState branches call it once per tick with start false.
	 */
	public final void callPoint(boolean start, int param) {
		if (this.practiceMode) {
			return;
		}

		if (start) {
			this.transitionState = 1;
			this.transitionDelay = 6;
			this.transitionParam = (byte) param;
			this.transitionActive = true;
			this.pointDecided = true;
			return;
		}

		if (this.transitionState == 1) {
			if (!this.paused) {
				--this.transitionDelay;
			}

			if (this.transitionDelay < 0) {
				this.rally.awardPoint(this.transitionParam);
				this.transitionDelay = 0;
				this.transitionState = 0;
				this.transitionParam = 0;
				this.sceneryState = 1;
				this.crowdStanding = false;
				this.crowdRedraw = true;
			}
		}
	}

	/* Moves the match on after the current event has been shown */
	public final void advanceMatch() {
		// timer restarts for the next event's animation, and a full redraw removes the finished
		// event's drawing.
		this.timer = 0;
		this.redrawAll = true;
		switch (this.matchEvent) {
			// Events 1 and 13 return to play. In a tiebreak the server changes when the point
			// count is odd, and on every sixth point setServeSide is called with (1, 0) in place
			// of (0, 1). For example, pointsInGame 6 keeps the server and calls (1, 0).
			case 1:
			case 13:
				this.curtainOn = false;
				if (this.tiebreak) {
					if (this.pointsInGame % 2 == 1) {
						this.rally.servingPlayer = this.rally.servingPlayer == 0 ? (byte) 1 : (byte) 0;
					}

					if (this.pointsInGame % 6 == 0 && this.pointsInGame != 0) {
						this.rally.setServeSide(1, 0);
					} else {
						this.rally.setServeSide(0, 1);
					}

					this.matchEvent = 0;
					break;
				}

				this.rally.setServeSide(0, 1);
				this.matchEvent = 0;
				break;
			case 2:
				this.curtainOn = false;
				this.rally.setServeSide(0, 0);
				this.matchEvent = 0;
				break;
			// Events 3, 6 and 7 route on eventDetail: 1 outside a tiebreak leads to event 1, 12
			// leads to the scoreboard, and anything else leads to the score animation with the
			// curtain on.
			case 3:
			case 6:
			case 7:
				if (!this.tiebreak && this.eventDetail == 1) {
					this.curtainOn = false;
					this.matchEvent = 1;
				} else if (this.eventDetail == 12) {
					this.curtainOn = false;
					this.matchEvent = 12;
				} else {
					this.curtainOn = true;
					this.matchEvent = 13;
				}

				this.eventDetail = 0;
				break;
			// Events 4 and 5 end the match. Exhibition play opens menu page 10 in state 6. A
			// career match applies the money, rating and round changes and saves.
			case 4:
			case 5:
				if (this.gameMode == 0) {
					this.menuPage = 10;
					this.menu.ready = false;
					this.state = 6;
				} else {
					this.inputLocked = true;
					// Slots 5–7 of itemLevels are cleared after a career match, whatever the
					// result.
					this.itemLevels[5] = -1;
					this.itemLevels[6] = -1;
					this.itemLevels[7] = -1;
					// For example, a win at rating 4 with winRatingDrop 5 leaves rating 1.
					if (this.matchEvent == 4) {
						this.money += this.prizeAmount;
						this.rating -= this.winRatingDrop;
						// The rating is kept within 1–100.
						if (this.rating < 1) {
							this.rating = 1;
						}

						if (this.resultType != 1 && this.resultType != 2) {
							if (this.resultType == 4) {
								this.tournamentRounds[this.slotIndex]++;
								this.menu.resetState(3, 7, 0, 0);
							} else {
								this.menu.resetState(3, 7, 0, 0);
							}
						} else {
							// resultType 1 or 2 advances the round, and a round counter that
							// reaches stageCounts is set back to resetRound. When currentSlot
							// equals targetSlot, the trophy popup starts, the career is saved, and
							// this returns early, leaving matchEvent at 14 so the popup runs.
							this.tournamentRounds[this.slotIndex]++;
							if (this.currentSlot == this.targetSlot) {
								if (this.tournamentRounds[this.slotIndex] == this.stageCounts[this.slotIndex]) {
									this.tournamentRounds[this.slotIndex] = this.resetRound;
								}

								this.matchEvent = 14;
								this.startPopup((byte) 8);
								this.handleProgress(1);
								this.playSound(2, false, 0, true);
								return;
							}

							this.menu.resetState(3, 9, 0, 0);
						}
					} else {
						// A loss raises the rating by lossRatingRise, capped at 100, and sets the
						// round counter back to resetRound.
						this.rating += this.lossRatingRise;
						if (this.rating > 100) {
							this.rating = 100;
						}

						this.tournamentRounds[this.slotIndex] = this.resetRound;
						this.menu.resetState(3, 7, 0, 0);
					}

					this.handleProgress(1);
				}

				this.matchEvent = 0;
				this.curtainOn = false;
				this.tiebreak = false;
				break;
			// Event 8 ends a game; outside a tiebreak the server changes.
			case 8:
				this.curtainOn = false;
				this.matchEvent = 0;
				if (!this.tiebreak) {
					this.rally.servingPlayer = this.rally.servingPlayer == 0 ? (byte) 1 : (byte) 0;
					this.rally.setServeSide(0, 1);
				}
				break;
			case 9:
				this.curtainOn = false;
				this.matchEvent = 0;
				break;
			case 10:
			case 11:
				this.curtainOn = false;
				this.matchEvent = 0;
				this.rally.servingPlayer = 0;
				this.playerOne.courtHalf = 3;
				this.playerOne.side = 0;
				this.playerTwo.courtHalf = 2;
				this.playerTwo.side = 1;
				this.rally.setServeSide(0, 0);
				break;
			// Event 12 follows the scoreboard. In a tiebreak, pointsInGame 0 leads to event 10.
			// Otherwise it leads to event 8, or to 9 after an even game count such as 4. Both
			// players' points reset.
			case 12:
				this.curtainOn = false;
				if (this.tiebreak) {
					if (this.pointsInGame == 0) {
						this.matchEvent = 10;
					}
				} else {
					this.matchEvent = 8;
					// After every second game of the set, event 9 runs the side-change slide.
					if (this.gamesInSet % 2 == 0 && this.gamesInSet != 0) {
						this.matchEvent = 9;
					}
				}

				this.playerTwo.points = 0;
				this.playerOne.points = 0;
				break;
			// Event 14 closes a popup. The trophy leads to menu.resetState(3, 7, 0, 0). Popup
			// types up to 3 award a point with parameter 3, and the rest award with 0 and turn the
			// curtain on.
			case 14:
				if (this.popupType == 8) {
					this.curtainOn = false;
					this.popupImages = null;
					this.menu.resetState(3, 7, 0, 0);
				} else if (this.popupType <= 3) {
					this.curtainOn = false;
					this.rally.awardPoint(3);
				} else {
					this.curtainOn = true;
					this.matchEvent = 0;
					this.rally.awardPoint(0);
				}

				this.popupType = -1;
				break;
			// Events 15 and 16 end a set, won or lost. When the last set is done, the match ends
			// with event 4 or 5 according to that set's result. Otherwise setLead moves by one,
			// and a lead of two either way ends the match early, for example two sets won out of
			// three. If neither happens, event 11 announces the next set.
			case 15:
			case 16:
				this.curtainOn = false;
				++this.setIndex;
				if (this.setIndex >= this.rally.matchFormat) {
					this.matchEvent = this.matchEvent == 15 ? (byte) 4 : (byte) 5;
					this.redrawAll = true;
					if (this.matchEvent == 4) {
						this.playSound(7, false, 0, true);
					}
				} else {
					if (this.matchEvent == 15) {
						++this.setLead;
					} else {
						--this.setLead;
					}

					if (this.setLead >= 2) {
						this.matchEvent = 4;
						this.redrawAll = true;
						this.playSound(7, false, 0, true);
					} else if (this.setLead <= -2) {
						this.matchEvent = 5;
						this.redrawAll = true;
					} else {
						this.matchEvent = 11;
					}
				}

				this.playerTwo.points = 0;
				this.playerOne.points = 0;
				break;
			default:
				break;
		}

		if (this.matchEvent == 0) {
			this.inputLocked = false;
		}
	}

	/**
	 * While curtainOn, fills a black band centred on centerY, 4 * curtainSize pixels high, growing
	 * by one step per unpaused frame up to size; with size 6 the band stops at 24 pixels. The clip
	 * is left set to the band's final area.
	 */
	public final void paintCurtain(Graphics graphics, int size) {
		if (this.curtainOn) {
			graphics.setColor(0);
			graphics.setClip(0, this.centerY - 2 * size, this.width, 4 * size);
			graphics.fillRect(0, this.centerY - 2 * this.curtainSize, this.width, 4 * this.curtainSize);
			if (!this.paused) {
				++this.curtainSize;
			}

			if (this.curtainSize > size) {
				this.curtainSize = size;
			}
		}
	}

	/* Draws the markers above both players, or restores the buffer under them */
	public final void paintPlayerMarkers(Graphics graphics, boolean restore) {
		if (this.markerState == 0) {
			return;
		}

		byte playerW = this.spriteRects[15][2];
		byte playerH = this.spriteRects[15][3];
		byte opponentW = this.spriteRects[16][2];
		byte opponentH = this.spriteRects[16][3];
		if (restore) {
			if (this.markerState != 0) {
				// Markers sit above each player: x is shifted left by width - 2 + width / 2, and y
				// is raised by twice the marker height. For example, a 10 by 8 marker for a player
				// at (100, 150) is restored or drawn at (87, 134).
				int playerX = this.playerOne.prevPosX - (playerW - 2 + (playerW >> 1));
				int playerY = this.playerOne.prevPosY - playerH * 2;
				int opponentX = this.playerTwo.prevPosX - (opponentW - 2 + (opponentW >> 1));
				int opponentY = this.playerTwo.prevPosY - opponentH * 2;
				this.renderer.drawImageClipped(graphics, this.buffer, playerX, playerY, playerX, playerY,
						this.spriteRects[15][2], this.spriteRects[15][3]);
				this.renderer.drawImageClipped(graphics, this.buffer, opponentX, opponentY, opponentX, opponentY,
						this.spriteRects[16][2], this.spriteRects[16][3]);
				// markerState 2, set by handleInput on a key press, restores the markers once more
				// and then turns them off.
				if (this.markerState == 2) {
					this.markerState = 0;
				}
			}
		} else if (this.markerState == 1) {
			int playerX = this.playerOne.x - (playerW - 2 + (playerW >> 1));
			int playerY = this.playerOne.y - playerH * 2;
			this.renderer.drawImageClipped(graphics, this.hudSprites, playerX, playerY, this.spriteRects[15][0],
					this.spriteRects[15][1], playerW, playerH);
			int opponentX = this.playerTwo.x - (opponentW - 2 + (opponentW >> 1));
			int opponentY = this.playerTwo.y - opponentH * 2;
			this.renderer.drawImageClipped(graphics, this.hudSprites, opponentX, opponentY, this.spriteRects[16][0],
					this.spriteRects[16][1], opponentW, opponentH);
		}

	}

	/**
	 * Event 13 animation over ticks scoreStartTick+1 to +23. In the first ticks the two scores
	 * slide apart from the centre: offset is centerX - 10 - 2 * charWidth * step, with step being
	 * ticks / 2, never less than three characters. With centerX 120 and an 8-pixel font, 4 ticks
	 * in gives an offset of 78. After that the markers appear beside the scores, and at tick 23
	 * advanceMatch runs. timer counts on unpaused frames.
	 */
	public final void paintScoreText(Graphics graphics) {
		if (this.matchEvent == 13) {
			if (this.timer <= this.scoreStartTick + 23 && this.timer > this.scoreStartTick) {
				int[] colors = new int[]{0, 0, 0, 0};
				String[] scores = new String[]{"0", "15", "30", "40", "A", "-"};
				int playerColor = 0;
				int opponentColor = 0;
				int offset;
				if (this.timer < this.scoreStartTick + 10) {
					int step = (this.timer - this.scoreStartTick) / 2;
					if ((offset = this.centerX - 10 - this.renderer.charWidths[0] * 2 * step) < this.renderer.charWidths[0] * 3) {
						offset = this.renderer.charWidths[0] * 3;
					}
				} else {
					offset = this.renderer.charWidths[0] * 3;
					int step;
					if ((step = (this.timer - (this.scoreStartTick + 10)) / 2) > colors.length - 1) {
						step = colors.length - 1;
					}

					if (this.rally.pointWinner == 0) {
						playerColor = colors[step];
					} else {
						opponentColor = colors[step];
					}

					int markerY = this.centerY - (this.spriteRects[15][3] >> 1);
					this.renderer.drawImageClipped(graphics, this.hudSprites, 5, markerY, this.spriteRects[15][0],
							this.spriteRects[15][1], this.spriteRects[15][2], this.spriteRects[15][3]);
					int markerX = this.width - this.spriteRects[16][2] - 5;
					this.renderer.drawImageClipped(graphics, this.hudSprites, markerX, markerY, this.spriteRects[16][0],
							this.spriteRects[16][1], this.spriteRects[16][2], this.spriteRects[16][3]);
				}

				this.renderer.drawText(graphics, scores[5], this.centerX, this.centerY, 3, 0);
				if (!this.tiebreak) {
					this.renderer.drawText(graphics, scores[this.playerOne.points], this.centerX - offset, this.centerY, 3,
							playerColor);
					this.renderer.drawText(graphics, scores[this.playerTwo.points], this.centerX + offset, this.centerY, 3,
							opponentColor);
				} else {
					this.renderer.drawText(graphics, this.playerOne.points + "", this.centerX - offset, this.centerY, 3,
							playerColor);
					this.renderer.drawText(graphics, this.playerTwo.points + "", this.centerX + offset, this.centerY, 3,
							opponentColor);
				}

				if (this.timer == this.scoreStartTick + 23) {
					this.advanceMatch();
					return;
				}
			}

			if (!this.paused) {
				++this.timer;
			}
		}

	}

	/**
	 * Shows the text for the message events over ticks 0 to 15 and calls advanceMatch at 15. Event
	 * 8 in a tiebreak uses text 10. Event 11 appends setIndex, so set index 1 shows its text
	 * followed by 1. The colour step is timer / 3, held at the last table entry.
	 */
	public final void paintMessage(Graphics graphics) {
		if (this.matchEvent == 1 || this.matchEvent == 2 || this.matchEvent == 3 || this.matchEvent == 6
				|| this.matchEvent == 7 || this.matchEvent == 8 || this.matchEvent == 10 || this.matchEvent == 11) {
			if (this.timer <= 15 && this.timer >= 0) {
				int[] colors = new int[]{0, 0, 0};
				int step;
				if ((step = this.timer / 3) > colors.length - 1) {
					step = colors.length - 1;
				}

				if (this.matchEvent == 8 && this.tiebreak) {
					this.renderer.drawBytes(graphics, this.messageTexts[10], this.centerX, this.centerY, 3, colors[step]);
				} else if (this.matchEvent == 11) {
					String text = new String(this.messageTexts[this.matchEvent]);
					this.renderer.drawText(graphics, text + this.setIndex, this.centerX, this.centerY, 3, colors[step]);
				} else {
					this.renderer.drawBytes(graphics, this.messageTexts[this.matchEvent], this.centerX, this.centerY, 3,
							colors[step]);
				}

				if (this.timer == 15) {
					this.advanceMatch();
					return;
				}
			}

			if (!this.paused) {
				++this.timer;
			}
		}

	}

	/* Closes and reopens the screen from the sides */
	public final void paintWipe(Graphics graphics, int mode) {
		if (this.wipeState != 0 && this.wipeState != 3) {
			// steps is the number of 15-pixel strips across the width plus one, which is 17 for a
			// 240-pixel area. Closing grows the coverage by 15 per frame. When wipeStep reaches
			// steps, the screen is cleared, mode 0 calls menu.resetState(4, 0, 0, 0), and
			// wipeState becomes 3, which stops this method until wipeState is set to another
			// nonzero value. The opening half then shrinks the coverage, and the wipe ends once
			// wipeStep passes 2 * steps.
			int steps = this.width / 15 + 1;
			int coverage;
			if (this.wipeStep >= steps) {
				if ((coverage = this.width - 15 * (this.wipeStep - steps)) < 0) {
					coverage = 0;
				}

				this.redrawAll = true;
				if (this.wipeStep == steps) {
					this.renderer.fillArea(graphics, -this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight, 0);
					if (mode == 0) {
						this.menu.resetState(4, 0, 0, 0);
					}

					this.wipeState = 3;
				}
			} else if ((coverage = 15 * this.wipeStep) > this.width) {
				coverage = this.width;
			}

			// wipeSide 1 covers only from the right, 0 only from the left, and any other value
			// from both sides.
			if (this.wipeSide != 1) {
				this.renderer.fillArea(graphics, 0, 0, coverage, this.height, 0);
			}

			if (this.wipeSide != 0) {
				this.renderer.fillArea(graphics, this.width - coverage, 0, coverage, this.height, 0);
			}

			if (this.wipeStep > steps * 2) {
				this.wipeStep = 0;
				this.wipeState = 0;
				return;
			}

			++this.wipeStep;
		}
	}

	/**
	 * Side-change slide for event 9, driven by timer. With steps 17 for a 240-pixel area: the
	 * screen closes during the first ticks and the message shows on ticks 18 to 33. At tick 34 the
	 * server changes outside a tiebreak and setServeSide(1, 1) runs behind the cover. The screen
	 * then reopens, and advanceMatch runs after tick 51.
	 */
	public final void paintSlide(Graphics graphics) {
		if (this.matchEvent == 9) {
			int steps = this.width / 15 + 1;
			int coverage;
			if (this.timer >= steps * 2) {
				if ((coverage = this.width - 15 * (this.timer - steps * 2)) < 0) {
					coverage = 0;
				}

				this.redrawAll = true;
				if (this.timer == steps * 2) {
					if (!this.tiebreak) {
						this.rally.servingPlayer = this.rally.servingPlayer == 0 ? (byte) 1 : (byte) 0;
					}

					this.rally.setServeSide(1, 1);
					this.renderer.fillArea(graphics, -this.offsetX, -this.offsetY, this.screenWidth, this.screenHeight, 0);
				}
			} else if ((coverage = 15 * this.timer) > this.width) {
				coverage = this.width;
			}

			if (this.wipeSide != 1) {
				this.renderer.fillArea(graphics, 0, 0, coverage, this.height, 0);
			}

			if (this.wipeSide != 0) {
				this.renderer.fillArea(graphics, this.width - coverage, 0, coverage, this.height, 0);
			}

			if (this.timer > steps && this.timer < steps * 2) {
				int[] colors = new int[]{0, 0, 0};
				int step;
				if ((step = (this.timer - steps) / 3) > colors.length - 1) {
					step = colors.length - 1;
				}

				if (this.tiebreak) {
					this.renderer.drawBytes(graphics, this.messageTexts[10], this.centerX, this.centerY, 3, colors[step]);
				} else {
					this.renderer.drawBytes(graphics, this.messageTexts[this.matchEvent], this.centerX, this.centerY, 3,
							colors[step]);
				}
			}

			if (this.timer > steps * 3) {
				this.advanceMatch();
				return;
			}

			if (!this.paused) {
				++this.timer;
			}
		}

	}

	/**
	 * Scoreboard for events 12, 4, 5, 15 and 16: a three-row table built from hudImage cells with
	 * a right-hand end piece, the header text, both player names with their markers, and up to
	 * three set columns of games. The header row shows gamesPerSet, and the two rows below show
	 * each player's games in that set. Events 4 and 5 add a flashing result line above. After 30
	 * ticks advanceMatch runs.
	 */
	public final void paintScoreboard(Graphics graphics) {
		if (this.matchEvent == 12 || this.matchEvent == 4 || this.matchEvent == 5 || this.matchEvent == 15
				|| this.matchEvent == 16) {
			int rowY = 0;
			int cellW = this.hudRegions[24][2];
			int cellH = this.hudRegions[24][3];
			int columns = (this.width - cellW) / cellW + ((this.width - cellW) % cellW == 0 ? 0 : 1);
			int trim = cellW - (this.width - cellW) % cellW;
			int top = this.centerY - (cellH >> 1) - cellH;

			for (int column = 0; column < columns; column++) {
				int x = column * cellW;
				rowY = top;
				int frame = column == 0 ? 21 : 22;
				trim = column == columns - 1 ? trim : 0;
				this.renderer.drawImageClipped(graphics, this.hudImage, x, rowY, this.hudRegions[frame][0],
						this.hudRegions[frame][1], this.hudRegions[frame][2] - trim, this.hudRegions[frame][3]);

				for (int row = 1; row < 3; row++) {
					rowY = top + row * cellH;
					int rowFrame = column == 0 ? 24 : 25;
					trim = column == columns - 1 ? trim : 0;
					this.renderer.drawImageClipped(graphics, this.hudImage, x, rowY, this.hudRegions[rowFrame][0],
							this.hudRegions[rowFrame][1], this.hudRegions[rowFrame][2] - trim, this.hudRegions[rowFrame][3]);
				}
			}

			for (int row = 0; row < 3; row++) {
				int frame = row == 0 ? 23 : 26;
				int x = this.width - cellW;
				rowY = top + row * cellH;
				this.renderer.drawImageClipped(graphics, this.hudImage, x, rowY, this.hudRegions[frame][0],
						this.hudRegions[frame][1], this.hudRegions[frame][2], this.hudRegions[frame][3]);
			}

			graphics.setClip(0, top, this.width, cellH * 3);
			graphics.drawLine(0, rowY, this.width, rowY);
			int labelX = this.width / 7 * 3;
			int headerY = this.centerY - cellH;
			this.renderer.drawBytes(graphics, this.messageTexts[0], labelX, headerY, 3, 0);
			int middleY = this.centerY;
			this.renderer.drawBytes(graphics, this.selectedProfiles[0].name, labelX, middleY, 3, 0);
			int lowerY = this.centerY + cellH;
			this.renderer.drawBytes(graphics, this.selectedProfiles[1].name, labelX, lowerY, 3, 0);
			int playerMarkerY = this.centerY - (this.spriteRects[15][3] >> 1);
			this.renderer.drawImageClipped(graphics, this.hudSprites, 5, playerMarkerY, this.spriteRects[15][0],
					this.spriteRects[15][1], this.spriteRects[15][2], this.spriteRects[15][3]);
			int opponentMarkerY = this.centerY + cellH - (this.spriteRects[16][3] >> 1);
			this.renderer.drawImageClipped(graphics, this.hudSprites, 5, opponentMarkerY, this.spriteRects[16][0],
					this.spriteRects[16][1], this.spriteRects[16][2], this.spriteRects[16][3]);
			graphics.setColor(4935755);

			for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
				// Set columns sit 16 pixels apart, ending 20 pixels from the right edge: x = width
				// - 52 + 16 * set. Only the first matchFormat columns get numbers, but divider
				// lines are drawn for all three.
				int x = this.width - 20 - 32 + 16 * this.loopIndex;
				int textY = this.centerY - (this.renderer.charHeights[0] >> 1) - cellH;
				if (this.loopIndex < this.rally.matchFormat) {
					this.renderer.drawNumber(graphics, this.rally.gamesPerSet, x, textY, 0, false);
					int playerY = textY + cellH;
					this.renderer.drawNumber(graphics, this.playerOne.games[this.loopIndex], x, playerY, 0, false);
					this.renderer.drawNumber(graphics, this.playerTwo.games[this.loopIndex], x, playerY + cellH, 0, false);
				}

				for (this.loopCol = 0; this.loopCol < 3; ++this.loopCol) {
					int lineY = top + this.loopCol * cellH;
					graphics.setClip(0, top, this.width, cellH * 4);
					graphics.drawLine(x - this.renderer.charWidths[0] - 5, lineY + 2, x - this.renderer.charWidths[0] - 5,
							lineY + 2 + cellH - 4);
				}
			}

			if (this.matchEvent == 4 || this.matchEvent == 5) {
				int[] colors = new int[]{0, 0, 0};
				int x = this.centerX;
				int y = top - 10;
				int step = this.timer / 2 % colors.length;
				this.renderer.drawBytes(graphics, this.messageTexts[this.matchEvent], x, y, 33, colors[step]);
			}

			if (this.timer >= 30) {
				this.advanceMatch();
				return;
			}

			if (!this.paused) {
				++this.timer;
			}
		}

	}

	/**
	 * Starts a popup: resets timer and slideX, locks input, and loads the images the popup needs.
	 * Type 8 is the trophy ceremony: it sets up the confetti and texts and always reloads popup0
	 * and intro0. Other types load popup0 and popup1 only if no popup images are held.
	 */
	public final void startPopup(byte type) {
		this.timer = 0;
		this.popupType = type;
		this.slideX = 0;
		this.inputLocked = true;
		// A Back pressed before the popup must not skip it.
		this.lastPressed = 0;
		if (type == 8) {
			this.popupImages = null;
			this.confettiX = new int[15];
			this.confettiY = new int[15];
			this.confettiColor = new int[15];

			// Each confetti piece starts at a random x across the width and a y between a third of
			// the height and 150, with four colours cycling by piece index.
			for (int piece = 0; piece < 15; ++piece) {
				this.confettiX[piece] = this.renderer.random(0, this.width);
				this.confettiY[piece] = this.renderer.random(this.height / 3, 150);
				switch (piece % 4) {
					case 0:
						this.confettiColor[piece] = 16711680;
						break;
					case 1:
						this.confettiColor[piece] = 3342591;
						break;
					case 2:
						this.confettiColor[piece] = 16776960;
						break;
					case 3:
						this.confettiColor[piece] = 16777215;
						break;
					default:
						break;
				}
			}

			this.menu.textLines = this.renderer.readLines(86, 1);
			this.menu.labels = this.renderer.readLines(87, 1);
			// The second label is stored upper-cased for the letter-by-letter reveal in
			// paintTrophyCeremony.
			this.winnerLabel = new String(this.menu.labels[1]).toUpperCase().getBytes();
		}

		if (this.popupImages == null) {
			this.popupImages = new Image[2];
			if (type == 8) {
				this.popupImages[0] = this.renderer.loadImage("popup0");
				this.popupImages[1] = this.renderer.loadImage("intro0");
				return;
			}

			for (this.loopIndex = 0; this.loopIndex < this.popupImages.length; ++this.loopIndex) {
				this.popupImages[this.loopIndex] = this.renderer.loadImage("popup" + this.loopIndex);
			}
		}

	}

	/**
	 * Runs while matchEvent is 14. Types 0 to 7 show a close view for 20 ticks: a 5 by 5 grid of
	 * 16-pixel court tiles in an 84-pixel square, a sprite and a line placed according to the
	 * type, and popup1 blinking every two ticks; advanceMatch then runs. Type 8 runs the trophy
	 * ceremony for 77 ticks. Back is read from lastPressed, so it works while input is locked; it
	 * stops the sound and skips ahead.
	 */
	public final void paintPopup(Graphics graphics) {
		if (this.popupType >= 0 && this.matchEvent == 14) {
			if (this.popupType <= 7) {
				if (this.lastPressed == this.keyBack) {
					this.stopSound();
					this.advanceMatch();
				}

				this.menu.drawLabel(graphics, 1, this.keyBack, 0);
				graphics.setColor(0);
				graphics.setClip(10, 30, this.width - 10, this.height - 60);
				if (this.timer < 7) {
					graphics.fillRect(this.centerX - 42, this.centerY - (this.timer * 14 >> 1), 84, this.timer * 14);
				}

				if (this.timer < 20) {
					int[] tiles = new int[]{1, 11, 14, 7, 11};
					graphics.fillRect(this.centerX - 42, this.centerY - 42, 84, 84);

					for (this.loopIndex = 0; this.loopIndex < 5; ++this.loopIndex) {
						for (this.loopCol = 0; this.loopCol < 5; ++this.loopCol) {
							int tileX = this.centerX - 40 + 16 * this.loopCol;
							int tileY = this.centerY - 40 + 16 * this.loopIndex;
							// Court type 4 splits the grid between two tiles. Types 0, 1, 4 and 5
							// put tile (119, 0) on top, the others put tile (34, 17) on top. Types
							// 0, 1, 6 and 7 split after three rows, and types 2 to 5 after two.
							if (this.courtType == 4) {
								if (this.popupType % 4 < 2) {
									int split = this.popupType < 2 ? 3 : 2;
									if (this.loopIndex < split) {
										this.renderer.drawImageClipped(graphics, this.courtTiles, tileX, tileY, 119, 0, 16, 16);
									} else {
										this.renderer.drawImageClipped(graphics, this.courtTiles, tileX, tileY, 34, 17, 16, 16);
									}
								} else {
									int split = this.popupType < 4 ? 2 : 3;
									if (this.loopIndex < split) {
										this.renderer.drawImageClipped(graphics, this.courtTiles, tileX, tileY, 34, 17, 16, 16);
									} else {
										this.renderer.drawImageClipped(graphics, this.courtTiles, tileX, tileY, 119, 0, 16, 16);
									}
								}
							} else if (this.courtType == 1) {
								int tile = tiles[this.courtType - 1];
								this.renderer.drawImageClipped(graphics, this.courtTiles, tileX, tileY, tile % 9 * 17,
									tile / 9 * 17 + 1, 16, 16);
							} else {
								int tile = tiles[this.courtType - 1];
								this.renderer.drawImageClipped(graphics, this.courtTiles, tileX, tileY, tile % 9 * 17,
									tile / 9 * 17, 16, 16);
							}
						}
					}

					this.renderer.drawImageClipped(graphics, this.popupImages[0], this.centerX - 5, this.centerY - 6, 52, 46,
						10, 12);
					// Types 0 to 3 draw a 26-pixel sprite, with the line near the bottom for 0 and
					// 1 and near the top for 2 and 3. Types 4 to 7 draw a 45-pixel sprite. Even
					// types place the sprite left of centre and odd types right of centre.
					if (this.popupType <= 3) {
						if (this.popupType == 0) {
							this.renderer.drawImageClipped(graphics, this.popupImages[0], this.centerX - 18, this.centerY + 14,
								52, 0, 12, 26);
						} else if (this.popupType == 1) {
							this.renderer.drawImageClipped(graphics, this.popupImages[0], this.centerX + 8, this.centerY + 14,
								65, 0, 12, 26);
						} else if (this.popupType == 2) {
							this.renderer.drawImageClipped(graphics, this.popupImages[0], this.centerX - 18, this.centerY - 40,
								52, 0, 12, 26);
						} else if (this.popupType == 3) {
							this.renderer.drawImageClipped(graphics, this.popupImages[0], this.centerX + 8, this.centerY - 40,
								65, 0, 12, 26);
						}

						if (this.popupType < 2) {
							this.renderer.fillArea(graphics, this.centerX - 40, this.centerY + 8, 80, 6, 14870747);
						} else {
							this.renderer.fillArea(graphics, this.centerX - 40, this.centerY - 16, 80, 6, 14870747);
						}
					} else if (this.popupType >= 4) {
						if (this.popupType == 4) {
							this.renderer.drawImageClipped(graphics, this.popupImages[0], this.centerX - 18, this.centerY - 5,
								52, 0, 12, 45);
						} else if (this.popupType == 5) {
							this.renderer.drawImageClipped(graphics, this.popupImages[0], this.centerX + 8, this.centerY - 5,
								65, 0, 12, 45);
						} else if (this.popupType == 6) {
							this.renderer.drawImageClipped(graphics, this.popupImages[0], this.centerX - 18, this.centerY - 40,
								52, 0, 12, 45);
						} else if (this.popupType == 7) {
							this.renderer.drawImageClipped(graphics, this.popupImages[0], this.centerX + 8, this.centerY - 40,
								65, 0, 12, 45);
						}

						if (this.popupType % 4 < 2) {
							this.renderer.fillArea(graphics, this.centerX - 40, this.centerY - 11, 80, 6, 14870747);
						} else {
							this.renderer.fillArea(graphics, this.centerX - 40, this.centerY + 5, 80, 6, 14870747);
						}
					}

					if (this.timer / 2 % 2 == 0) {
						this.renderer.drawImageClipped(graphics, this.popupImages[1],
							this.centerX - (this.popupImages[1].getWidth() >> 1),
							this.centerY - (this.popupImages[1].getHeight() >> 1), 0, 0,
							this.popupImages[1].getWidth(), this.popupImages[1].getHeight());
					}
				} else {
					this.redrawAll = true;
					this.advanceMatch();
				}
			} else {
				this.menu.drawLabel(graphics, 1, this.keyBack, 0);
				if (this.lastPressed == this.keyBack) {
					this.stopSound();
					this.advanceMatch();
				}

				if (this.timer >= 0 && this.timer <= 77) {
					this.redrawAll = true;
					this.paintTrophyCeremony(graphics);
					if (this.timer >= 77) {
						this.advanceMatch();
					}
				}
			}

			if (!this.paused) {
				++this.timer;
			}
		}

	}

	/* Trophy ceremony with falling confetti */
	public final void paintTrophyCeremony(Graphics graphics) {
		int x = 0;
		byte[] letter = new byte[1];
		this.menu.paintBackground(graphics, 36);

		// A band from popup1 is tiled across the width at a third of the height.
		for (; this.width > x; x += 16) {
			this.renderer.drawImageClipped(graphics, this.popupImages[1], x, this.height / 3, 0, 24, 16, 86);
		}

		// Confetti moves every third unpaused tick: down by 3 and left by 3, except that every
		// third piece moves right on even ticks. Pieces that leave the sides or pass y 150 are
		// placed again at random.
		if (!this.paused && this.timer % 3 == 0) {
			for (int piece = 0; piece < 15; ++piece) {
				if (piece % 3 == 0 && this.timer % 2 == 0) {
					this.confettiX[piece] += 3;
				} else {
					this.confettiX[piece] -= 3;
				}

				this.confettiY[piece] += 3;
				if (this.confettiX[piece] > this.width || this.confettiX[piece] < 0) {
					this.confettiX[piece] = this.renderer.random(0, this.width);
				}

				if (this.confettiY[piece] > 150) {
					this.confettiY[piece] = this.renderer.random(this.height / 3, 150);
				}
			}
		}

		for (int piece = 0; piece < 15; ++piece) {
			this.renderer.fillArea(graphics, this.confettiX[piece], this.confettiY[piece], 3, 3, this.confettiColor[piece]);
		}

		this.renderer.fillArea(graphics, 0, this.height / 3, this.width, 2, 0);
		this.renderer.fillArea(graphics, 0, this.height / 3 + 84, this.width, 2, 0);
		// reveal is timer - 7, capped at 50. That many rows from the top of popup0 are drawn so
		// that they end on the same line. For example, at timer 17 the top 10 rows show just above
		// that line.
		int reveal;
		if ((reveal = this.timer - 7) > 50) {
			reveal = 50;
		}

		this.renderer.drawImageClipped(graphics, this.popupImages[0], this.centerX - 25,
			this.height / 3 + 24 + 50 - reveal, 0, 0, 51, reveal);
		// After tick 55 the description and the result slide in from opposite sides, 20 pixels per
		// unpaused frame, until slideX reaches centerX. After tick 60 they are then shown centred.
		if (this.timer > 55 && this.slideX < this.centerX) {
			this.renderer.drawBytes(graphics, this.menu.textLines[this.descriptionId], this.slideX, 60, 3, 0);
			this.renderer.drawBytes(graphics, this.menu.labels[this.resultType], this.width - this.slideX, 80, 3, 0);
			if (!this.paused) {
				this.slideX += 20;
			}
		} else if (this.timer > 60) {
			this.renderer.drawBytes(graphics, this.menu.textLines[this.descriptionId], this.centerX, 60, 3, 0);
			this.renderer.drawBytes(graphics, this.menu.labels[this.resultType], this.centerX, 80, 3, 0);
		}

		// Ticks 62 to 69 type the winner label one letter per tick: letter timer - 62 at 11-pixel
		// spacing, held at the last letter. For example, tick 64 shows the third letter. The full
		// label shows at tick 71 and from tick 73 on.
		if (this.timer > 61 && this.timer < 70) {
			int startX = this.centerX - (this.winnerLabel.length >> 1) * this.renderer.charWidths[0];
			int index;
			if ((index = this.timer % 62) > this.winnerLabel.length - 1) {
				index = this.winnerLabel.length - 1;
			}

			System.arraycopy(this.winnerLabel, index, letter, 0, 1);
			this.renderer.drawBytes(graphics, letter, startX + 11 * (this.timer % 62), this.height / 3 + 100, 6, 0);
		} else if (this.timer == 71) {
			this.renderer.drawBytes(graphics, this.winnerLabel, this.centerX, this.height / 3 + 100, 3, 0);
		} else if (this.timer > 72) {
			this.renderer.drawBytes(graphics, this.winnerLabel, this.centerX, this.height / 3 + 100, 3, 0);
		}

	}

	/**
	 * Drops image references by mode so they can be collected: 2 drops the menu and item art. 3
	 * drops the menu, intro and career art, the player, shadow and ball boy images, and the intro
	 * and menu tables. 4 drops all match art and the match tables. The garbage collector is
	 * requested afterwards.
	 */
	public final void releaseImages(int mode) {
		if (mode == 2) {
			this.menuImages = null;
			this.itemImages = null;
		} else if (mode == 3) {
			this.menuImages = null;
			this.itemImages = null;
			this.introImages = null;
			this.introCharImages = null;
			this.flagImage = null;
			this.ballBoyImage = null;
			this.playerImages = null;
			this.opponentImages = null;
			this.shadowImages = null;
			this.careerImage = null;
			this.panelImage = null;
			// Mode 3 clears the tables of both releaseTables mode 3 and its default branch, which
			// overlap on the intro rects.
			this.releaseTables(3);
			this.releaseTables(0);
		} else if (mode == 4) {
			this.miniCourtImages = null;
			this.ballImage = null;
			this.hudSprites = null;
			this.shadowImages = null;
			this.ballBoyImage = null;
			this.playerImages = null;
			this.opponentImages = null;
			this.headImages = null;
			this.courtTiles = null;
			this.popupImages = null;
			this.standImage = null;
			this.netImage = null;
			this.backdropImage = null;
			this.releaseTables(4);
		}

		this.runtime.gc();
	}

	/**
	 * Drops lookup tables by mode: 3 the intro rects, 4 the match sprite and stand tables, and any
	 * other value the menu, shop, title and career tables, including menu.careerTable.
	 */
	public final void releaseTables(int mode) {
		if (mode == 3) {
			this.introBandRects = null;
			this.introPartRects = null;
		} else if (mode == 4) {
			this.ballFrames = null;
			this.playerFrames = null;
			this.playerOffsets = null;
			this.shadowFrames = null;
			this.shadowIndex = null;
			this.headFrames = null;
			this.headIndex = null;
			this.standMap = null;
			this.spriteRects = null;
			this.standMapCheer = null;
			this.standMapWave = null;
			this.ballBoyFrames = null;
			this.ballBoyTable = null;
			this.ballBoyShadows = null;
		} else {
			this.keypadRegions = null;
			this.introBandRects = null;
			this.introPartRects = null;
			this.shopFrameRegions = null;
			this.shopItemLayout = null;
			this.titleFrames = null;
			this.titleTable = null;
			this.careerIconSlots = null;
			this.careerIconRegions = null;
			this.menu.careerTable = null;
		}

		this.runtime.gc();
	}

	/**
	 * Called when the canvas leaves the display. It stops the tick loop, locks input and pauses.
	 * During a rally, or a mini-game with no message up, it opens the pause menu on page 0 unless
	 * the match has ended or the trophy popup is showing.
	 */
	protected final void hideNotify() {
		this.hiddenAt = System.currentTimeMillis();
		this.wasHidden = true;
		this.suspended = true;
		this.inputLocked = true;
		this.paused = true;
		if ((this.state == 2 || this.state == 12) && this.screen == 4) {
			if (this.state == 12 && this.miniGame.state > 0) {
				return;
			}

			if (this.matchEvent != 4 && this.matchEvent != 5 && this.popupType != 8) {
				this.menuPage = 0;
				this.menu.setState(6, 0, this.timer);
			}
		}
	}

	/**
	 * Resumes the loop, unlocks input and requests a full redraw. On screen 4, paused stays true
	 * unless loading is under way (states 30 to 37), a mini-game message is up, or the match has
	 * ended or the trophy is showing. On other screens it is cleared. On the intro screen before
	 * tick 23, sound 1 is queued again.
	 */
	protected final void showNotify() {
		if (this.wasHidden) {
			// The time spent hidden is added to pausedMillis, so timers exclude it.
			MenuScreen.pausedMillis = System.currentTimeMillis() - this.hiddenAt + MenuScreen.pausedMillis;
			this.wasHidden = false;
		}

		this.suspended = false;
		this.inputLocked = false;
		this.redrawAll = true;
		if (this.screen != 4) {
			this.paused = false;
		} else if (this.state >= 30 && this.state <= 37) {
			this.paused = false;
		} else if (this.miniGame.state > 0) {
			this.paused = false;
		} else if (this.matchEvent == 4 || this.matchEvent == 5 || this.popupType == 8) {
			this.paused = false;
		}

		if (this.screen == 2 && this.timer < 23) {
			this.playSound(1, false, 0, false);
		}

	}

}
