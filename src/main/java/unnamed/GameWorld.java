/*
 * Holds the game's shared assets, text, saved settings and 3D scene, most of it in static fields
 * that other classes read directly. Assets load a step at a time: each update() call runs one step
 * of the current phase, and a stage loader ends by jumping stepCounter to 98, so the counter
 * reaches 100 two calls later and game.state becomes 2. Settings persist as 162 one-byte records,
 * built by encodeSettings and decoded by applyRecordData in one fixed layout: five 8-character
 * labels, a 26x3 weapon table, then three bitmasks stored one bit per byte. The language file
 * supplies stringTable, which feeds labelTable and the wrapped scroll text. The scene methods pick
 * a theme per level, rebuild the terrain billboard and sky model, and animate the sky each frame.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;

/**
 * Extends RecordStoreTask, from which the persistence methods inherit store, name, open and close.
 */
public final class GameWorld extends RecordStoreTask
{
	/**
	 * Canvas that supplies the screen size, the state flag set when loading completes, and the
	 * progress object told about each loading step.
	 */
	private GameScreen game;

	/**
	 * Source for randomRange, which the sky animation and challenge theme choice both draw from.
	 */
	public Random random;
	/**
	 * When set, applyRecordData turns on every bit of the three masks whatever bytes are stored.
	 */
	public static boolean debugMode = false;
	public static boolean tutorialMode = false;
	
	public static byte tutorialNumber;
	
	/**
	 * Bit i is saved as record byte 118 + i; initTables resets it to bit 0 alone.
	 */
	public static int unlockedTutorials = 0;
	/**
	 * setupChallengeWeapons always overwrites this with 47.
	 */
	public static byte selectedWeapon = 7;
	public static boolean missionMode = false;
	public static byte missionNumber;
	
	public static int unlockedMissions = 0;
	/**
	 * Cleared at the start of every nextChallengeTurn call.
	 */
	public static byte goalReached = 0;
	public static boolean presetMode = false;
	public static byte presetNumber;
	
	public static int unlockedPresets = 0;
	public static boolean challengeMode = false;
	/**
	 * nextChallengeTurn increments this before each test and uses challengeNumber - 1 as the bit position in
	 * chosenChallenges, so it works as a 1-based cursor that keeps advancing across calls.
	 */
	public static byte challengeNumber;
	
	/**
	 * nextChallengeTurn clears the first set bit it reaches at the cursor position.
	 */
	public static int chosenChallenges;
	public static int challengePlayers;
	/**
	 * nextChallengeTurn treats an entry of -1 as a marker, and after tallying maxima it sets every entry
	 * back to -1.
	 */
	public static int[] challengeResults;
	/**
	 * One counter per challengeResults entry, raised by nextChallengeTurn for each entry that ties the largest
	 * value.
	 */
	public static byte[] challengeWins;
	public static byte challengePlayer;
	public static byte targetsHit;
	
	public static Image weaponPanelImage;
	public static Image backIcon;
	public static Image cursorImage;
	public static Image backArrowImage;
	public static Image forwardIcon;
	public static Image tickIcon;
	public static Image rpLogo;
	public static Image carrierSplashImage;
	public static Image carrierIconImage;
	
	public static SpriteSheet mainMenuStippleTiles;
	public static SpriteSheet optionMenuStippleTiles;
	public static Image demoSplashImage;
	public static Image titleImage;
	
	public static Image terrainTypeIcon;
	/**
	 * Two 50x30 frames cut from the terrain type sheet in loading step 12; the source sheet is
	 * then released.
	 */
	public static Image[] terrainTypeIcons;
	
	public static Image multiplayerSettingsIcon;
	/**
	 * Twenty-four 31x31 frames cut from a 6-column, 4-row sheet in loading step 14.
	 */
	public static Image[] multiplayerSettingsIcons;
	
	public static Image tinyWormImage;
	public static Image tinyStarImage;
	public SpriteSheet aimCursorSprites;
	public static Image thinkingImage;
	
	public static Image languageFlags;
	
	/**
	 * Read cursor into the language file shared across loadTextRange calls, so each chunk
	 * continues where the previous one stopped; the constructor zeroes it.
	 */
	private static int dataOffset;
	
	/**
	 * Filled in stage 1, step 28, by wrapping stringTable entry 126.
	 */
	public static String[] scrollText;

	public static SpriteSheet smallFont;
	public static SpriteSheet whiteParticleSprites;
	public static SpriteSheet orangeParticleSprites;
	public static SpriteSheet bazookaSprites;
	public static SpriteSheet wormSprites;
	public static SpriteSheet teleportSprites;
	public static SpriteSheet targetCursorSprites;
	public static SpriteSheet waterTileSprites;
	public static SpriteSheet mineSprites;
	public static SpriteSheet bazookaOverlaySprites;
	public static SpriteSheet shotgunOverlaySprites;
	public static SpriteSheet ninjaOverlaySprites;
	public static SpriteSheet blowtorchOverlaySprites;
	public static SpriteSheet radioOverlaySprites;
	public static SpriteSheet wormBlowtorchSprites;
	public static SpriteSheet challengeTargetSprites;
	public static SpriteSheet ropehookSprites;
	public static SpriteSheet wormDeathSprites;
	public static SpriteSheet weaponCrateSprites;
	public static SpriteSheet utilityCrateSprites;
	public static SpriteSheet healthCrateSprites;
	public static SpriteSheet grenadeSprites;
	public static SpriteSheet holyGrenadeSprites;
	public static SpriteSheet trailWhiteSprites;
	public static SpriteSheet clusterBombSprites;
	public static SpriteSheet clusterletSprites;
	public static SpriteSheet bananaBombSprites;
	public static SpriteSheet greyParticleSprites;
	public static SpriteSheet purpleTrailSprites;
	public static SpriteSheet dynamiteSprites;
	public static SpriteSheet homingMissileSprites;
	public static SpriteSheet bigXSprites;
	public static SpriteSheet barrelSprites;
	public static SpriteSheet whiteCloudsSprites;
	public static SpriteSheet airstrikePlaneSprites;
	public static SpriteSheet airstrikeMissileSprites;
	public static SpriteSheet mainMenuTiles;
	public static SpriteSheet mainMenuTilesHighlight;
	public static SpriteSheet menuFont;
	public static SpriteSheet smallFontSolid;
	public static SpriteSheet optionMenuTiles;
	public static SpriteSheet ammoSprites;
	public static SpriteSheet delaySprites;
	public static SpriteSheet crateSprites;
	public static SpriteSheet infinitySprites;
	public static SpriteSheet stippledMaskSprites;
	public static SpriteSheet updownArrowSprites;
	public static Image publisherSplashImage;
	public static SpriteSheet soundButtons;
	public static Image developerLogoImage;
	public static SpriteSheet soundIcon;
	public static SpriteSheet mingVaseSprites;
	
	public static Image theme1Tile;
	public static Image theme2Tile;
	public static Image theme3Tile;
	public static Image theme4Tile;
	public static Image themeTileExtra;

	/**
	 * Texture for the terrain billboard in rebuildScene; it is loaded only in stage 2, step 9, so
	 * themes 0 and 2 need that stage to have run before a scene is built.
	 */
	private static SpriteSheet mascotWaterTexture;
	
	/**
	 * phase selects which stage loader update() calls; stepCounter is the step within that stage
	 * and tops out at 100.
	 */
	public byte phase = 0;
	public int stepCounter = 0;
	
	/**
	 * Width table handed to setGlyphWidths for both smallFont and smallFontSolid, so the two fonts
	 * measure text identically and wrapping done with one fits the other.
	 */
	private byte[] smallFontWidths = { 3, 2, 4, 6, 4, 5, 5, 3, 3, 3, 5, 4, 3, 5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 3, 4, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 3, 5, 3, 0, 5, 3, 5, 5, 5, 5, 5, 4, 5, 5, 4, 4, 5, 4, 5, 5, 5, 5, 5, 4, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
	/**
	 * Width table for menuFont alone.
	 */
	private byte[] menuFontWidths = { 5, 7, 9, 10, 9, 10, 10, 5, 6, 6, 9, 9, 5, 9, 5, 9, 9, 6, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 9, 9, 9, 9, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 9, 9, 9, 11, 9, 9, 12, 9, 10, 10, 9, 10, 11, 10, 9, 10, 9, 9, 8, 9, 11, 10, 11, 10, 12, 12, 11, 11, 9, 10, 12, 9, 9, 9, 9, 8, 9, 9, 9, 10, 9, 10, 10, 9, 10, 10, 10, 9, 10, 9, 9, 8, 9, 10, 9, 10, 9, 10, 10, 10, 10, 9, 9, 10, 9 };
	/**
	 * Filled from the defaults in initTables; only entries 0 to 4 are persisted, each as an
	 * 8-character field.
	 */
	public String[] labelStrings = new String[45];
	
	/**
	 * Indexed by languageIndex; loadStrings and loadTextRange read the chosen file from the /res/
	 * folder.
	 */
	private static final String[] languageFiles = { "cUItext_ru.bin", "cUItext_fr.bin", "cUItext_it.bin", "cUItext_de.bin", "cUItext_es.bin" };
	/**
	 * Always 127 entries; loadStrings and stage 1 reallocate it before reading.
	 */
	public static String[] stringTable;
	
	public static final byte[] zeroByte = { 0 };
	public static final byte[] bounceFrames = { 0, 1, 2, 1, 0, 3 };
	public static final byte[] frames4to6 = { 4, 5, 6 };
	public static final byte[] frames14to8 = { 14, 13, 12, 11, 10, 9, 8, 7 };
	public static final byte[] frames7to14 = { 7, 8, 9, 10, 11, 12, 13, 14 };
	public static final byte[] constFrames = { 18, 18, 18, 18 };
	public static final byte[] alternatingFrames = { 26, 27, 26, 27, 26, 27, 26, 27 };
	public static final byte[] linearFrames = { 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	public static final byte[] frames15to17 = { 15, 16, 17 };
	public static final byte[] frames0to8 = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	public static byte animPhase = 0;
	public static boolean altTerrainType = true;
	public static boolean showClouds = true;
	public static int themeChoice = 3;
	/**
	 * resetTeams allocates four empty slots; setupChallengeWeapons, setupMissionWeapons and
	 * grantMissionReward use only slot 0, which must be assigned first.
	 */
	public static StagePlacement[] playerStates;
	/**
	 * resetTeams restores these three arrays, then gives slot 0 a limit of 0 and a count of 4.
	 */
	public static int[] teamIds = { 9, 9, 9, 9 };
	public static int[] colorValues = { 14245213, 11394733, 33023, 12823296 };
	public static int[] teamAlliances = { 0, 1, 2, 3 };
	public static int[] teamSizes = { 0, 0, 0, 0 };
	public static int menuState = 0;
	public static int[] allianceTeamCounts = new int[4];
	/**
	 * resetTeams restores these to 3, 5 and 0.
	 */
	public static byte turnLengthIndex = 3;
	public static byte matchLengthIndex = 5;
	public static byte startHealthIndex = 0;
	public static int languageIndex = 0;
	/**
	 * Match state kept by Engine: teamCount is the number of teams packed into playerStates at
	 * match start, turnCounter the turns played (turnCounter / teamCount is the round), and the
	 * flags are per-turn locks (lowGravity also makes Level pick the lower gravity).
	 */
	public static int teamCount;
	public static int turnCounter;
	public static int difficultyLevel;
	public static boolean lockedTurn;
	public static boolean lowGravity;
	public static boolean firstSlotUsed;
	public static boolean showHints;
	
	/**
	 * Map grid whose theme and levelId the scene loaders set before rebuilding; rebuildScene and
	 * animateSky branch on its theme.
	 */
	public Level level;
	
	/**
	 * Fixed-point constants parsed once at class initialisation, so no string parsing happens
	 * during play.
	 */
	public static final int FIXED_0_9 = MathUtil.parseFixed("0.9");
	public static final int FIXED_0_1 = MathUtil.parseFixed("0.1");
	public static final int FIXED_0_2 = MathUtil.parseFixed("0.2");
	public static final int FIXED_0_3 = MathUtil.parseFixed("0.3");
	public static final int FIXED_0_5 = MathUtil.parseFixed("0.5");
	public static final int FIXED_0_6 = MathUtil.parseFixed("0.6");
	public static final int FIXED_0_7 = MathUtil.parseFixed("0.7");
	public static final int FIXED_198_1 = MathUtil.parseFixed("198.1");
	public static final int FIXED_80_1 = MathUtil.parseFixed("80.1");
	public static final int FIXED_70_1 = MathUtil.parseFixed("70.1");
	public static final int FIXED_3_142 = MathUtil.parseFixed("3.142");
	/**
	 * Longest physics sub-step: a frame is split into frame / stepScale + 1 equal steps.
	 */
	public static final int stepScale = FIXED_0_1;
	public static byte[] scrambleA = { -15, 19, -18, -9, -8, 10, 13, 3, -11, -18 };
	public static byte[] scrambleB = { -13, 5, 0, -1, 2, -17, -8, -16, -4, 8 };
	
	public ParticleSystem particleSystem;
	/**
	 * Created and initialised in stage 0, step 1.
	 */
	public SoundManager soundManager;
	public static boolean soundEnabled = false;
	public static boolean soundSuspended = false;
	public static String[] labelTable;
	/**
	 * Twenty-six rows of three bytes, saved row by row as record bytes 40 to 117.
	 */
	public static byte[][] weaponTable;
	public static int spareCounter = 0;
	public static String currentRecordName;
	
	/**
	 * Static, so initScene builds the scene graph only once per run; its null check on sceneRoot
	 * enforces this.
	 */
	public static Renderer sceneRoot;
	public static Scene world;
	public static Billboard terrainObject;
	public static ModelNode skyObject;
	public CameraRig cameraRig;
	public SceneCamera camera;
	public SceneNode cameraController;
	private Background background;
	/**
	 * Shared mode that rebuildScene attaches to each new sky mesh.
	 */
	public static PolygonMode polygonMode;
	
	static
	{
		// colour tables, unused
		int[][] baseColors = { { 106, 51, 26 }, { 110, 180, 229 }, { 122, 96, 78 }, { 67, 78, 87 }, { 80, 49, 54 } };
		int[][] lightColors = { { 255, 255, 255 }, { 163, 212, 255 }, { 236, 255, 153 } };
		int[][] darkColors = { { 0, 0, 0 }, { 24, 29, 79 }, { 58, 44, 24 } };
	}
	
	/**
	 * Sky animation state: skyReverse is the direction, skyOffset a frame counter or x position
	 * depending on theme, skyX and skyY the second and third coordinates for theme 1, skyStep its
	 * speed; rebuildScene resets all five.
	 */
	private static boolean skyReverse = false;
	private static int skyOffset = 0;
	
	private static int skyX;
	private static int skyY;
	private static int skyStep;
	
	public static boolean sceneFlagA;
	/**
	 * Set to true only by loadLevelScene for theme 3 levels; nothing here clears it.
	 */
	public static boolean spaceMode = false;
	public static boolean sceneFlagB = false;
	public static long seedValue = 0L;
	/**
	 * Pool of 20 units rebuilt by rebuildScene and handed out by acquireUnit.
	 */
	public Unit[] particles;


	/**
	 * Order matters: loadStrings must run before initTables, which copies stringTable entries into
	 * labelTable, and initTables must run before loadRecordStore so defaults stay in place when
	 * reading fails.
	 */
	public GameWorld(GameScreen game, String recordName)
	{
		super(recordName);
		this.game = game;
		stepCounter = 0;
		phase = 0;
		random = new Random();
		languageIndex = 0;
		// Overrides the field's initial value of 3.
		themeChoice = -1;
		menuState = 0;
		showClouds = true;
		// Created at once rather than in a loading step, so it exists before update() runs any
		// stage.
		smallFont = new SpriteSheet(this.game, this, "small_font_ru.png");
		smallFont.setGlyphWidths(this.smallFontWidths, 9);
		smallFont.spacing = 0;
		particleSystem = new ParticleSystem(this.game, this, 100);
		titleImage = loadImage("/res/title.png");
		loadStrings();
		// loadStrings reads with its own local offset, so this shared cursor must start at 0 for
		// stage 1's chunked reads to begin at the start of the file.
		dataOffset = 0;
		initTables();
		try {
			loadRecordStore();
		} catch (Exception e) {
			// defaults stay in place when the record store can't be read
		}
	}

	/**
	 * Reuses a free unit from the pool, or creates a new one when none is free.
	 */
	public final Unit acquireUnit(GameScreen game, int x, int y, int width, int height, byte kind)
	{
		// A slot whose poolFree is 1 is free; setting it to 0 claims it before reset and setup reuse
		// the object. Requires rebuildScene to have filled particles.
		for( int idx = 0 ; idx < 20 ; ++idx )
		{
			if( particles[ idx ].poolFree == 1 )
			{
				particles[ idx ].poolFree = 0;
				particles[ idx ].reset();
				particles[ idx ].setup( game, this, x, y, width, height, kind );
				return particles[ idx ];
			}
		}
		
		Unit unit;
		// The overflow unit is not stored in the pool, so acquireUnit never hands it out again.
		return unit = new Unit( game, this, x, y, width, height, kind );
	}
	
	public final void update()
	{
		// Loading advances only while the current screen's state is 2; other calls do nothing.
		if( ( (LoaderBase)BaseCanvas.currentScreen ).state == 2 )
		{
			// stepCounter is not reset here when phase changes, so whoever advances phase must set
			// it back to 0.
			switch( phase )
			{
				case 0:
					loadStage0();
					break;
				case 1:
					loadStage1();
					break;
				case 2:
					loadStage2();
					break;
			}
			// Example: a stage sets stepCounter to 98 at its last step, this increment makes it
			// 99, the next call matches no case and increments to 100, and then game.state becomes
			// 2.
			if( ++stepCounter >= 100 )
			{
				stepCounter = 100;
				game.state = 2;
			}
			game.progress.advance( 1 );
		}
	}

	/**
	 * Runs at most one case per call, keyed by stepCounter from 0 to 34; empty cases are idle
	 * ticks that still count toward progress.
	 */
	private void loadStage0()
	{
		switch( stepCounter )
		{
			case 0:
				return;
			case 1:
				soundManager = new SoundManager();
				soundManager.init();
				return;
			case 2:
				shotgunOverlaySprites = new SpriteSheet( game, this, "shotgun_overlay_wf.png", 5, 1 );
				return;
			case 3:
				challengeTargetSprites = new SpriteSheet( game, this, "challenge_target.png" );
				challengeTargetSprites.setGrid( 1, 1 );
				return;
			case 4:
				ninjaOverlaySprites = new SpriteSheet( game, this, "ninja_overlay_wf.png", 3, 1 );
				return;
			case 5:
				weaponPanelImage = loadImage( "/res/weapon_panel.png" );
				return;
			case 6:
				blowtorchOverlaySprites = new SpriteSheet( game, this, "blowtorch_overlay_wf.png", 1, 1 );
				return;
			case 7:
				backIcon = loadImage( "/res/freelook.png" );
				return;
			case 8:
				backArrowImage = loadImage( "/res/icon_back.png" );
				return;
			case 9:
				forwardIcon = loadImage( "/res/icon_fwd.png" );
				tickIcon = loadImage( "/res/icon_tick.png" );
				return;
			case 10:
				rpLogo = loadImage( "/res/rplogo.png" );
				return;
			case 11:
				terrainTypeIcon = loadImage( "/res/icon_terraintype.png" );
				return;
			case 12:
				terrainTypeIcons = new Image[ 2 ];
				// Two columns and one row of 50x30 starting at the origin, so the frames come from
				// x = 0 and x = 50.
				terrainTypeIcons = extractImages( terrainTypeIcon, 0, 0, 2, 1, 50, 30 );
				// Dropping the full sheet lets it be collected once its frames are copied.
				terrainTypeIcon = null;
				return;
			case 13:
				multiplayerSettingsIcon = loadImage( "/res/icon_multiplayer_settings.png" );
				return;
			case 14:
				multiplayerSettingsIcons = new Image[ 24 ];
				// Frame k is cut from x = 31 * (k % 6), y = 31 * (k / 6); frame 7, for example,
				// comes from (31, 31).
				multiplayerSettingsIcons = extractImages( multiplayerSettingsIcon, 0, 0, 6, 4, 31, 31 );
				multiplayerSettingsIcon = null;
				return;
			case 15:
				return;
			case 16:
				aimCursorSprites = new SpriteSheet( game, this, "aimcursor.png" );
				aimCursorSprites.setGrid( 1, 1 );
				// cursorImage is the same image object the sprite sheet holds.
				cursorImage = aimCursorSprites.image;
				return;
			case 17:
				languageFlags = loadImage("/res/language_flags.png");
				return;
			case 18:
			{
				extractImages( languageFlags, 0, 0, 5, 1, languageFlags.getWidth() / 5, languageFlags.getHeight() );
				languageFlags = null;
				return;
			}
			case 19:
				wormSprites = new SpriteSheet( game, this, "worm_wf.png", 28, 1 );
				return;
			case 20:
				ammoSprites = new SpriteSheet(game, this, "ammo.png");
				ammoSprites.setGrid(2, 1);
				return;
			case 21:
				crateSprites = new SpriteSheet(game, this, "crates.png");
				crateSprites.setGrid(2, 1);
				return;
			case 22:
				delaySprites = new SpriteSheet(game, this, "delay.png");
				delaySprites.setGrid(2, 1);
				return;
			case 23:
				infinitySprites = new SpriteSheet(game, this, "infinity.png");
				infinitySprites.setGrid(1, 1);
				return;
			case 24:
				stippledMaskSprites = new SpriteSheet(game, this, "stippled_mask.png");
				stippledMaskSprites.setGrid(1, 1);
				return;
			case 25:
				updownArrowSprites = new SpriteSheet(game, this, "updown_arrows.png");
				updownArrowSprites.setGrid(1, 4);
				return;
			case 26:
				return;
			case 27:
				mingVaseSprites = new SpriteSheet(game, this, "ming_vase.png");
				mingVaseSprites.setGrid(1, 1);
				return;
			case 28:
				return;
			case 29:
			{
				loadImage("/res/menu_worm.png");
				return;
			}
			case 30:
				whiteParticleSprites = new SpriteSheet( game, this, "white_particle.png" );
				whiteParticleSprites.setGrid( 7, 1 );
				return;
			case 31:
				// Steps 31 to 33 load extra images only for particular launch property values;
				// when the test fails the break ends the step as return would.
				if( GameScreen.linkBrowser.equals( "FALSE" ) )
				{
					if( GameScreen.gameSelect.equals( "gmgwo" ) )
					{
						carrierSplashImage = loadImage( "/res/splash_gmg_orange.png" );
						return;
					}
				}
				break;
			case 32:
				if( GameScreen.gameSelect.equals( "gmgwo" ) )
				{
					carrierIconImage = loadImage( "/res/icon_gmg_orange.png" );
					return;
				}
				else if( GameScreen.gameSelect.equals( "gmgwt" ) )
				{
					if( GameScreen.linkBrowser.equals( "TRUE" ) )
					{
						carrierIconImage = loadImage("/res/icon_gmg_thq.png");
						return;
					}
				}
				break;
			case 33:
				if( GameScreen.gameSelect.equals( "demo" ) )
				{
					demoSplashImage = loadImage( "/res/demo_ENDSPLASH.png" );
					return;
				}
				break;
			case 34:
				// Final step: jumping to 98 leaves two more update() calls before the counter hits
				// 100.
				stepCounter = 98;
				game.progress.advance( 64 );
				return;
		}
	}
	
	/**
	 * Steps 0 to 4 reload the strings in 31-entry chunks only for a non-zero language index or
	 * that game selection; otherwise the constructor's strings stay and those steps pass idle.
	 */
	private void loadStage1()
	{
		switch( stepCounter )
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				if( ( languageIndex != 0 ) || ( GameScreen.gameSelect.equals( "gmgwo" ) ) )
				{
					if( stepCounter == 0 )
					{
						// Reallocating on the first chunk clears every old entry before the new
						// language fills them.
						stringTable = new String[ 127 ];
					}
					// Step s covers entries 31s to 31s + 30; step 4 asks for 124 to 154, and
					// loadTextRange's bound of 127 keeps only 124 to 126.
					loadTextRange( 31 * stepCounter, 31 * ( stepCounter + 1 ) );
					return;
				}
				break;
			case 5:
				if( ( languageIndex != 0 ) || ( GameScreen.gameSelect.equals( "gmgwo" ) ) )
				{
					// Rebuilds labelTable from the newly read strings; labelTable must already
					// exist, which the constructor's initTables ensures.
					fillLabelTable();
					return;
				}
				break;
			case 6:
				tinyWormImage = loadImage( "/res/tiny_worm.png" );
				tinyStarImage = loadImage( "/res/tiny_star.png" );
				return;
			case 7:
				mainMenuTiles = new SpriteSheet( game, this, "main_menu_tiles.png" );
				mainMenuTiles.setGrid( 3, 4 );
				return;
			case 8:
				mainMenuTilesHighlight = new SpriteSheet(game, this, "main_menu_tiles_highlight.png");
				mainMenuTilesHighlight.setGrid(1, 1);
				return;
			case 9:
				return;
			case 10:
				return;
			case 11:
				return;
			case 12:
				orangeParticleSprites = new SpriteSheet(game, this, "orange_particle.png");
				orangeParticleSprites.setGrid(4, 1);
				return;
			case 13:
				clusterBombSprites = new SpriteSheet( game, this, "cluster_bomb_wf.png", 4, 1 );
				return;
			case 14:
				clusterletSprites = new SpriteSheet( game, this, "clusterlet.png" );
				clusterletSprites.setGrid( 1, 1 );
				return;
			case 15:
				bananaBombSprites = new SpriteSheet( game, this, "banana_bomb_wf.png", 4, 1 );
				return;
			case 16:
				greyParticleSprites = new SpriteSheet( game, this, "grey_particle.png" );
				greyParticleSprites.setGrid( 4, 1 );
				return;
			case 17:
				purpleTrailSprites = new SpriteSheet( game, this, "trail_purple.png" );
				purpleTrailSprites.setGrid( 4, 1 );
				return;
			case 18:
				dynamiteSprites = new SpriteSheet( game, this, "dynamite.png" );
				dynamiteSprites.setGrid( 3, 1 );
				return;
			case 19:
				homingMissileSprites = new SpriteSheet( game, this, "homing_missile_wf.png", 5, 1 );
				return;
			case 20:
				bigXSprites = new SpriteSheet( game, this, "big_x.png" );
				bigXSprites.setGrid( 1, 1 );
				return;
			case 21:
				barrelSprites = new SpriteSheet( game, this, "barrel.png", 1, 1 );
				return;
			case 22:
				thinkingImage = loadImage( "/res/thinking.png" );
				return;
			case 23:
				whiteCloudsSprites = new SpriteSheet( game, this, "white_clouds_wf.png", 1, 1 );
				return;
			case 24:
				airstrikePlaneSprites = new SpriteSheet( game, this, "airstrike_plane_wf.png", 1, 1 );
				return;
			case 25:
				airstrikeMissileSprites = new SpriteSheet( game, this, "airstrike_missile_wf.png", 1, 1 );
				return;
			case 26:
				menuFont = new SpriteSheet( game, this, "menu_font_ru.png" );
				// The second argument differs from the small fonts' 9; its meaning lies inside
				// SpriteSheet.
				menuFont.setGlyphWidths( this.menuFontWidths, 19 );
				menuFont.spacing = -1;
				return;
			case 27:
				smallFontSolid = new SpriteSheet( game, this, "small_font_solid_ru.png" );
				smallFontSolid.setGlyphWidths( this.smallFontWidths, 9 );
				smallFontSolid.spacing = 0;
				return;
			case 28:
				// Needs smallFontSolid from step 27, since wrapText measures with that sheet; the
				// wrap to 135 wide and 900 high runs before entry 3 is replaced with the app
				// version.
				scrollText = wrapText( smallFontSolid, stringTable[ 126 ], 135, 900, 2 );
				stringTable[ 3 ] = GameScreen.appVersion;
				return;
			case 29:
				optionMenuTiles = new SpriteSheet(game, this, "option_menu_tiles.png");
				optionMenuTiles.setGrid(2, 2);
				return;
			case 30:
				publisherSplashImage = loadImage("/res/thq_splash.png");
				return;
			case 31:
				developerLogoImage = loadImage("/res/t17.png");
				return;
			case 32:
				if( GameScreen.gameSelect.equals( "demo" ) )
				{
					mainMenuStippleTiles = new SpriteSheet( game, this, "main_menu_tiles_stipple.png" );
					mainMenuStippleTiles.setGrid( 1, 1 );
					return;
				}
				break;
			case 33:
				if( GameScreen.gameSelect.equals( "demo" ) )
				{
					optionMenuStippleTiles = new SpriteSheet( game, this, "option_menu_tiles_stipple.png" );
					optionMenuStippleTiles.setGrid( 1, 1 );
					return;
				}
				break;
			case 34:
				stepCounter = 98;
				game.progress.advance( 64 );
				return;
		}
	}

	/**
	 * Steps 10 to 19 and 24 have no case, so they pass as idle ticks; step 30 ends the stage.
	 */
	private void loadStage2()
	{
		switch( stepCounter )
		{
			case 0:
				wormDeathSprites = new SpriteSheet( game, this, "worm_death.png" );
				wormDeathSprites.setGrid( 9, 1 );
				wormBlowtorchSprites = new SpriteSheet( game, this, "worm_blowtorch_wf.png", 2, 1 );
				return;
			case 1:
				weaponCrateSprites = new SpriteSheet( game, this, "weapon_crate.png" );
				weaponCrateSprites.setGrid( 1, 1 );
				return;
			case 2:
				ropehookSprites = new SpriteSheet( game, this, "ropehook.png" );
				ropehookSprites.setGrid( 1, 1 );
				utilityCrateSprites = new SpriteSheet( game, this, "utility_crate.png" );
				utilityCrateSprites.setGrid( 1, 1 );
				return;
			case 3:
				healthCrateSprites = new SpriteSheet( game, this, "health_crate.png" );
				healthCrateSprites.setGrid( 1, 1 );
				return;
			case 4:
				teleportSprites = new SpriteSheet( game, this, "teleport.png" );
				teleportSprites.setGrid( 6, 1 );
				return;
			case 5:
				targetCursorSprites = new SpriteSheet( game, this, "target_cursor.png" );
				targetCursorSprites.setGrid( 2, 1 );
				return;
			case 6:
				waterTileSprites = new SpriteSheet( game, this, "water_tiles.png" );
				waterTileSprites.setGrid( 6, 1 );
				return;
			case 7:
				mineSprites = new SpriteSheet( game, this, "mine.png" );
				mineSprites.setGrid( 16, 1 );
				return;
			case 8:
				bazookaSprites = new SpriteSheet( game, this, "bazooka_wf.png", 5, 1 );
				return;
			case 9:
				mascotWaterTexture = new SpriteSheet( game, this, "mascot_water_texture.png" );
				mascotWaterTexture.setGrid( 1, 1 );
				return;
			case 20:
				theme1Tile = loadImage("/res/theme1_tile2x2.png");
				return;
			case 21:
				theme2Tile = loadImage("/res/theme2_tile2x2.png");
				return;
			case 22:
				theme3Tile = loadImage("/res/theme3_tile2x2.png");
				return;
			case 23:
				theme4Tile = loadImage("/res/theme4_tile2x2.png");
				return;
			case 25:
				bazookaOverlaySprites = new SpriteSheet( game, this, "bazooka_overlay_wf.png", 5, 1 );
				return;
			case 26:
				radioOverlaySprites = new SpriteSheet( game, this, "radio_overlay_wf.png", 1, 1 );
				return;
			case 27:
				grenadeSprites = new SpriteSheet( game, this, "grenade_wf.png", 4, 1 );
				return;
			case 28:
				holyGrenadeSprites = new SpriteSheet( game, this, "holy_grenade_wf.png", 4, 1 );
				return;
			case 29:
				trailWhiteSprites = new SpriteSheet( game, this, "trail_white.png" );
				trailWhiteSprites.setGrid( 4, 1 );
				return;
			case 30:
				stepCounter = 98;
				game.progress.advance( 68 );
				return;
		}
	}

	/**
	 * Returns null when the resource can't be read, and callers store that null without checking.
	 */
	private static Image loadImage( String filename )
	{
		Image image = null;
		
		try
		{
			image = Image.createImage( filename );
		}
		catch( IOException e )
		{
		}
		
		return image;
	}

	/**
	 * The region is copied by drawing the whole source shifted by (-x, -y) into a new mutable
	 * image; anchor 20 is TOP | LEFT.
	 */
	private static Image extractImage( Image sourceImage, int x, int y, int width, int height )
	{
		Image image = Image.createImage( width, height );
		// An out-of-bounds region only prints a warning; the part beyond the source keeps the new
		// image's initial fill.
		if( ( x + width > sourceImage.getWidth() ) || ( y + height > sourceImage.getHeight() ) )
		{
			System.out.println("Warning: attempting extract using (" + x + "," + y + "," + width + "," + height + ") when image is (" + sourceImage.getWidth() + "," + sourceImage.getHeight() + ")");
		}
		image.getGraphics().drawImage(sourceImage, -x, -y, 20);
		return image;
	}

	/**
	 * Frames are numbered row by row, so frame index = row * columns + column.
	 */
	private static Image[] extractImages( Image sourceImage, int x, int y, int columns, int rows, int width, int height )
	{
		Image[] images = new Image[ columns * rows ];
		
		int frameIndex = 0;
		for( int i = 0 ; i < rows ; i++ )
		{
			for( int j = 0 ; j < columns ; j++ )
			{
				images[ frameIndex++ ] = extractImage( sourceImage, x + ( width * j ), y + ( height * i ), width, height );
			}
		}
		
		return images;
	}
	
	/**
	 * A null text draws nothing. When leftAlign is true the x argument is ignored and the box is
	 * centred on the screen.
	 */
	public final void drawBoxedText( Graphics graphics, int x, int y, String text, int color, boolean leftAlign )
	{
		if( text != null )
		{
			// Example: text measuring 30 gives textLength 28; on a 176-wide screen the centred x
			// is 88 - 14 = 74, and the outer box spans 32 pixels.
			int textLength = this.smallFont.measureText( text ) - 2;
			if( leftAlign )
			{
				x = ( this.game.screenWidth >> 1 ) - ( textLength >> 1 );
			}
			
			// White outer outline, black inner outline one pixel in, then the fill, so the text
			// sits inside a two-pixel border.
			graphics.setColor( 0xFFFFFF );
			drawFrameBox( graphics, x, y - 2, textLength + 4, 12 );
			
			graphics.setColor( 0 );
			drawFrameBox( graphics, x + 1, y - 1, textLength + 2, 10 );
			
			graphics.setColor( color );
			graphics.fillRect( x + 2, y, textLength + 1, 9 );
			
			this.smallFont.drawText( graphics, text, x + 2, y );
		}
	}

	public final void drawForwardIcon(Graphics graphics)
	{
		// Anchor 40 is BOTTOM | RIGHT, so the icon's corner sits 2 pixels in from the bottom-right
		// of the screen.
		graphics.drawImage(forwardIcon, game.screenWidth - 2, game.screenHeight - 2, 40);
	}
	
	public final void drawBackIcon(Graphics graphics)
	{
		// Anchor 36 is BOTTOM | LEFT, placing the icon 2 pixels in from the bottom-left corner.
		graphics.drawImage(backArrowImage, 2, game.screenHeight - 2, 36);
	}

	
	/**
	 * Blends each of the three channels with an 8.8 fixed-point step; a steps value of 0 throws
	 * ArithmeticException.
	 */
	public static int[] interpolateColor( int[] colorA, int[] colorB, int steps, int stepIndex )
	{
		int[] result = new int[ 3 ];
	
		for( int c = 0 ; c < 3 ; ++c )
		{
			int difference = colorB[ c ] - colorA[ c ];
			// Example: from 0 to 255 over 10 steps, delta = 65280 / 10 = 6528, and step 5 gives
			// (6528 * 5) >> 8 = 127.
			int delta = ( difference << 8 ) / steps;
			result[ c ] = colorA[ c ] + ( ( delta * stepIndex ) >> 8 );
		}
		
		return result;
	}

	/**
	 * The result isn't clamped: times past startTime + totalTime overshoot endValue, and a
	 * totalTime of 0 throws ArithmeticException.
	 */
	public static int interpolateValue( long currentTime, long startTime, int totalTime, int startValue, int endValue )
	{
		// Shift binds looser than subtraction, so this is (currentTime - startTime) << 8, the
		// elapsed fraction in 256ths.
		long units =((currentTime - startTime << 8) / totalTime);
		// Example: start value 100, end 200, 250 of 1000 elapsed gives 64 units, and 100 - ((-100
		// * 64) >> 8) = 125.
		return startValue - (int)((((startValue - endValue) * units) >> 8));
	}

	/**
	 * Draws four one-pixel edges with the corners left out, so the outline spans x to x + width
	 * and y to y + height, one pixel more than width by height.
	 */
	public static void drawFrameBox( Graphics graphics, int x, int y, int width, int height )
	{
		graphics.fillRect( x + 1, y, width - 1, 1 );
		graphics.fillRect( x, y + 1, 1, height - 1 );
		graphics.fillRect( x + width, y + 1, 1, height - 1 );
		graphics.fillRect( x + 1, y + height, width - 1, 1 );
	}
	
	public final int randomRange( int min, int max )
	{
		// Masking to 15 bits keeps the value non-negative before the modulo, and both ends are
		// inclusive. Example: randomRange(0, 7) yields 0 to 7; max = min - 1 makes the divisor 0
		// and throws.
		return ( random.nextInt() & Short.MAX_VALUE ) % ( ( max - min ) + 1 ) + min;
	}
	
	public static void resetTeams()
	{
		// The four slots start out null; setupChallengeWeapons and the other weapon methods need slot 0
		// assigned afterwards.
		playerStates = new StagePlacement[ 4 ];
		
		for( int i = 0 ; i < 4 ; ++i )
		{
			teamAlliances[ i ] = i * 1;
			teamSizes[ i ] = 0;
			teamIds[ i ] = 9;
		}
		
		turnLengthIndex = 3;
		matchLengthIndex = 5;
		startHealthIndex = 0;
		teamIds[ 0 ] = 0;
		teamSizes[ 0 ] = 4;
	}
	
	/**
	 * Layout: bytes 0 to 39 hold five 8-character labels, 40 to 117 the weapon table row by row,
	 * then 12 unlocked, 12 collected and 20 achieved bits, one byte each, 162 bytes in all.
	 */
	private byte[] encodeSettings()
	{
		byte[] data = new byte[ 5 * 8 + 26 * 3 + ( 12 + 12 + 20 ) ];

		int pos = 0;
		int writeIndex = 0;
		byte recordVal;
		
		// characters are stored shifted by -0x80; padding is a shifted space
		for( writeIndex = 0 ; writeIndex < 8 ; ++writeIndex )
		{
			// Labels longer than 8 characters are cut off; shorter ones are padded with -96, which
			// decodes as -96 + 0x80 = 32.
			if( writeIndex >= this.labelStrings[ 0 ].length() )
			{
				recordVal = -96;
			}
			else
			{
				// Only the low 8 bits survive, so characters 0 to 0xFF round-trip. Example: 0x41
				// is stored as -63 and read back as -63 + 128 = 65.
				recordVal = ( byte ) ( this.labelStrings[ 0 ].charAt( writeIndex ) - 0x80 );
			}
			data[ pos ] = recordVal;
			++pos;
		}
		
		for( writeIndex = 0 ; writeIndex < 8 ; ++writeIndex )
		{
			if( 
				writeIndex >= this.labelStrings[ 1 ].length() 
			)
			{
				recordVal = -96;
			}
			else
			{
				recordVal = ( byte ) ( this.labelStrings[ 1 ].charAt( writeIndex ) - 0x80 );
			}
			data[ pos ] = recordVal;
			++pos;
		}
		
		for( writeIndex = 0 ; writeIndex < 8 ; ++writeIndex )
		{
			if( 
				writeIndex >= this.labelStrings[ 2 ].length() 
			)
			{
				recordVal = -96;
			}
			else
			{
				recordVal = ( byte ) ( this.labelStrings[ 2 ].charAt( writeIndex ) - 0x80 );
			}
			data[ pos ] = recordVal;
			++pos;
		}
		
		for( writeIndex = 0 ; writeIndex < 8 ; ++writeIndex )
		{
			if( 
				writeIndex >= this.labelStrings[ 3 ].length() 
			)
			{
				recordVal = -96;
			}
			else
			{
				recordVal = ( byte ) ( this.labelStrings[ 3 ].charAt( writeIndex ) - 0x80 );
			}
			data[ pos ] = recordVal;
			++pos;
		}
		
		for( writeIndex = 0 ; writeIndex < 8 ; ++writeIndex )
		{
			if( 
				writeIndex >= this.labelStrings[ 4 ].length() 
			)
			{
				recordVal = -96;
			}
			else
			{
				recordVal = ( byte ) ( this.labelStrings[ 4 ].charAt( writeIndex ) - 0x80 );
			}
			data[ pos ] = recordVal;
			++pos;
		}
		
		for( int i = 0 ; i < 26 ; ++i )
		{
			for( int j = 0 ; j < 3 ; ++j )
			{
				data[ pos ] = weaponTable[ i ][ j ];
				++pos;
			}
		}
		
		int mask;
		// A bit is written as 1 when set and 0 otherwise; applyRecordData treats any byte other
		// than 1 as clear.
		for( int i = 0 ; i < 12 ; ++i )
		{
			mask = 1 << ( i );
			if( ( unlockedTutorials & mask ) == mask )
			{
				data[ pos ] = 1;
			}
			else
			{
				data[ pos ] = 0;
			}
			++pos;
		}
		
		for( int i = 0 ; i < 12 ; ++i )
		{
			mask = 1 << ( i );
			if( ( unlockedMissions & mask ) == mask )
			{
				data[ pos ] = 1;
			}
			else
			{
				data[ pos ] = 0;
			}
			++pos;
		}

		for( int i = 0 ; i < 20 ; ++i )
		{
			mask = 1 << ( i );
			if( ( unlockedPresets & mask ) == mask )
			{
				data[ pos ] = 1;
			}
			else
			{
				data[ pos ] = 0;
			}
			++pos;
		}

		return data;
	}
	
	/**
	 * Any failure is rethrown with an "Error loading RMS" prefix, which the constructor swallows
	 * so the defaults stay.
	 */
	private void loadRecordStore() throws Exception
	{
		try
		{
			open( true );
			
			// close() is skipped when open left no store.
			if( this.store != null )
			{
				close();
			}
		}
		catch( Exception e )
		{
			throw new Exception( "Error loading RMS" + e );
		}
	}
	
	/**
	 * Opens the store, rewrites only the changed records, then closes; any failure is rethrown
	 * tagged with the record name.
	 */
	public final void updateSettings() throws Exception
	{
		try
		{
			open( false );
			updateRecordData();
			if( this.store != null )
			{
				close();
			}
		}
		catch( Exception e )
		{
			throw new Exception( super.name + "::updateSettings::" + e );
		}
	}
	
	public final void readRecords() throws Exception
	{
		// Same 162-byte size as encodeSettings, with the terms in a different order.
		byte[] data = new byte[ 26 * 3 + ( 12 + 12 + 20 ) + 5 * 8 ];
		
		try
		{
			for( int i = 0 ; i < ( 26 * 3 + ( 12 + 12 + 20 ) + 5 * 8 ) ; ++i )
			{
				// Record IDs start at 1, so byte i lives in record i + 1; only the first byte of
				// each record is read.
				byte[] rawData = this.store.getRecord( i + 1 );
				ByteArrayInputStream bais = new ByteArrayInputStream( rawData, 0, rawData.length );
				DataInputStream dis = new DataInputStream(  bais );
				
				data[ i ] = dis.readByte();
			}
		}
		catch( Exception e )
		{
			// A failed read stops before applyRecordData, so every global keeps its earlier value.
			throw new Exception( super.name + "::loadData::" + e );
		}
		
		applyRecordData( data );
	}
	
	/**
	 * Reverses encodeSettings' layout byte for byte; the two must change together or saved data
	 * will be misread.
	 */
	private void applyRecordData( byte[] data )
	{
		int pos = 0;
		int readIndex = 0;
		
		char[] nameChars = new char[ 8 ];
		String[] names = new String[ 5 ];
		
		for( readIndex = 0; readIndex < 8 ; ++readIndex )
		{
			// Adding 0x80 undoes the shift in encodeSettings; the String built from the array
			// copies it, so reusing nameChars is harmless.
			nameChars[ readIndex ] = (char)( data[ pos ] + 0x80 );
			++pos;
		}		
		names[ 0 ] = new String( nameChars );

		for( readIndex = 0 ; readIndex < 8 ; ++readIndex )
		{
			nameChars[ readIndex ] = (char)( data[ pos ] + 0x80 );
			++pos;
		}		
		names[ 1 ] = new String( nameChars );

		for( readIndex = 0 ; readIndex < 8 ; ++readIndex )
		{
			nameChars[ readIndex ] = (char)( data[ pos ] + 0x80 );
			++pos;
		}		
		names[ 2 ] = new String( nameChars);

		for( readIndex = 0 ; readIndex < 8 ; ++readIndex )
		{
			nameChars[ readIndex ] = ( char ) ( data[ pos ] + 0x80 );
			++pos;
		}		
		names[ 3 ] = new String( nameChars );

		for( readIndex = 0 ; readIndex < 8 ; ++readIndex )
		{
			nameChars[ readIndex ] = ( char ) ( data[ pos ] + 0x80 );
			++pos;
		}		
		names[ 4 ] = new String( nameChars );
		
		for( int i = 0 ; i < 26 ; ++i )
		{
			for( int j = 0 ; j < 3 ; ++j )
			{
				weaponTable[ i ][ j ] = data[ pos ];
				++pos;
			}
		}

		int mask;
		for( int i = 0; i < 12 ; ++i )
		{
			mask = 1 << ( i );
			// Only a byte of exactly 1 sets the bit, and debugMode sets it regardless.
			if( ( ( data[ pos ] == 1) || ( debugMode ) ) )
			{
				unlockedTutorials |= mask;
			}
			else
			{
				unlockedTutorials &= ~mask;
			}
			++pos;
		}
		
		for( int i = 0 ; i < 12 ; ++i )
		{
			mask = 1 << ( i );
			if( ( ( data[ pos ] == 1) || ( debugMode ) ) )
			{
				unlockedMissions |= mask;
			}
			else
			{
				unlockedMissions &= ~mask;
			}
			++pos;
		}

		for( int i = 0 ; i < 20 ; ++i )
		{
			mask = 1 << ( i );
			if( ( ( data[ pos ] == 1) || ( debugMode ) ) )
			{
				unlockedPresets |= mask;
			}
			else
			{
				unlockedPresets &= ~mask;
			}
			++pos;
		}
		
		// strip the trailing padding spaces
		int lastIndex = 0;
		// Scans each label from position 7 down to 1 for the last non-space. Example: "Ab" padded
		// with six spaces stops at 1 and keeps "Ab"; a one-letter label keeps its first character
		// only, as PlayScreen's name entry trims it.
		for( int i = 0 ; i < 5; ++i )
		{
			lastIndex = 0;
			for( int j = ( ( 5 * 8 ) / 5 ) - 1 ; j > 0; j-- )
			{
				if( names[ i ].charAt( j ) != 0x20 )
				{
					lastIndex = j;
					break;
				}
			}
			this.labelStrings[ i ] = names[ i ].substring( 0, lastIndex + 1 );
		}
	}
	
	/**
	 * Resets every default, then appends 162 one-byte records in order; the store must be open and
	 * empty so the new records take IDs 1 to 162.
	 */
	public final void writeInitialRecord() throws Exception
	{
		initTables();
		byte[] data = encodeSettings();

		try
		{
			for( int i = 0 ; i < ( 26 * 3 + ( 12 + 12 + 20 ) + 5 * 8 ) ; ++i )
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream doutStream = new DataOutputStream( baos );

				// Each value becomes its own one-byte record through a fresh stream.
				doutStream.writeByte( data[ i ] );

				doutStream.flush();
				doutStream.close();
				
				byte[] rawData = baos.toByteArray();
				
				this.store.addRecord( rawData, 0, rawData.length );
			}
		}
		catch( Exception e )
		{
			throw new Exception( super.name + "::createDefaultData::" + e );
		}
	}
	
	/**
	 * Compares each stored byte with the newly encoded one and calls setRecord only where they
	 * differ, so an unchanged setting costs no write.
	 */
	private void updateRecordData() throws Exception
	{
		byte[] data = encodeSettings();
		
		try
		{
			for( int i = 0 ; i < ( 26 * 3 + ( 12 + 12 + 20 ) + 5 * 8 ) ; ++i )
			{
				byte[] rawData = this.store.getRecord( i + 1 );
				ByteArrayInputStream bais = new ByteArrayInputStream( rawData, 0, rawData.length );
				DataInputStream dis = new DataInputStream( bais );
		
				byte recordVal = dis.readByte();
		
				if( recordVal != data[ i ] )
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream doutStream = new DataOutputStream( baos );
		
					doutStream.writeByte( data[ i ] );
		
					doutStream.flush();
					doutStream.close();

					rawData = baos.toByteArray();
		
					this.store.setRecord( i + 1, rawData, 0, rawData.length );
				}
			}
		}
		catch( Exception e )
		{
			throw new Exception( super.name + "::updateData::" + e );
		}
	}
	
	/**
	 * Needs stringTable loaded, because labelTable is filled from it; the mapping must match
	 * fillLabelTable.
	 */
	private void initTables()
	{
		final char[][] defaultLabels = 
		{
			{ 0xC8, 0xE3, 0xF0, 0xEE, 0xEA                   }, { 0xD7, 0xC5, 0xD0, 0xC2, 0xDF, 0xCA, 0x31 }, 
			{ 0xD7, 0xC5, 0xD0, 0xC2, 0xDF, 0xCA, 0x32       }, { 0xD7, 0xC5, 0xD0, 0xC2, 0xDF, 0xCA, 0x33 }, 
			{ 0xD7, 0xC5, 0xD0, 0xC2, 0xDF, 0xCA, 0x34       }, { 0xD2, 0xC2, 0xCE, 0xD0, 0xD6, 0xDB       }, 
			{ 0xCB, 0xC5, 0xCD, 0xC8, 0xC2, 0xC5, 0xD6       }, { 0xCF, 0xCB, 0xCE, 0xD5, 0xC8, 0xD8       }, 
			{ 0xC4, 0xC5, 0xC9, 0xC2, 0xD1, 0xCE, 0xCD       }, { 0xD1, 0xCC, 0xC5, 0xCB, 0xDC, 0xD7, 0xC0, 0xCA }, 
			{ 0xCA, 0xCB, 0xDE, 0xC2, 0xC0, 0xD7, 0xC8       }, { 0xCD, 0xCE, 0xD1, 0xC0, 0xD7               }, 
			{ 0xC4, 0xCE, 0xCD, 0xCD, 0xC0                   }, { 0xC1, 0xCE, 0xD7, 0xCA, 0xC0               }, 
			{ 0xD1, 0xCB, 0xD3, 0xC6, 0xC0, 0xCA, 0xC0       }, { 0xD2, 0xC0, 0xCD, 0xD6, 0xCE, 0xD0, 0xDB    }, 
			{ 0xCC, 0xC0, 0xC9, 0xCA                         }, { 0xCF, 0xC8, 0xD2, 0xC5, 0xD0               }, 
			{ 0xCC, 0xC8, 0xCA, 0xCA, 0xC8                   }, { 0xD2, 0xCE, 0xCD, 0xC8                     }, 
			{ 0xC1, 0xCE, 0xCB, 0xC2, 0xC0, 0xCD, 0xDB       }, { 0xCF, 0xD0, 0xCE, 0xD1, 0xD2, 0xCE, 0xC9 }, 
			{ 0xD1, 0xCE, 0xCD, 0xCD, 0xDB, 0xC9             }, { 0xCA, 0xD0, 0xC5, 0xD2, 0xC8, 0xCD       }, 
			{ 0xC8, 0xC4, 0xC8, 0xCE, 0xD2                   }, { 0xCA, 0xD3, 0xCC, 0xC8, 0xD0, 0xDB       }, 
			{ 0xCE, 0xCA                                     }, { 0xCD, 0xC5, 0xCF, 0xCB, 0xCE, 0xD5, 0xCE }, 
			{ 0xC2, 0xCE, 0xC7, 0xCC, 0xCE, 0xC6, 0xCD, 0xCE }, { 0xD1, 0xC8, 0xCB, 0xDC, 0xCD, 0xDB, 0xC9 }, 
			{ 0xD0, 0xC8, 0xD1, 0xCA, 0xC8                   }, { 0xCC, 0xCE, 0xC3, 0xD3                     }, 
			{ 0xC1, 0xD3, 0xC4, 0xD3                         }, { 0xC8, 0xCC, 0xC5, 0xDE                     }, 
			{ 0xC2, 0xDB, 0xD1, 0xD2, 0xD0, 0xC5, 0xCB       }, { 0xCD, 0xC0, 0xC2, 0xDB, 0xCA, 0xC8       }, 
			{ 0xCD, 0xC0, 0xC9, 0xC4, 0xD3                   }, { 0xCF, 0xCE, 0xC9, 0xCC, 0xC0, 0xDE       }, 
			{ 0xCF, 0xCE, 0xC1, 0xDC, 0xDE                   }, { 0xD3, 0xC1, 0xDC, 0xDE                     }, 
			{ 0xCC, 0xC0, 0xD1, 0xD2, 0xC5, 0xD0, 0xC0       }, { 0xC3, 0xC2, 0xCE, 0xC7, 0xC4, 0xC8       }, 
			{ 0xCA, 0xC8, 0xCB, 0xCB, 0xC5, 0xD0             }, { 0xC4, 0xCE, 0xD5, 0xCB, 0xDB, 0xC9       }, 
			{ 0xD0, 0xCE, 0xCA, 0xC0, 0xD0, 0xC4             }
		};
		
		// Each default character row becomes one labelStrings entry, filling all 45.
		for( int i = 0 ; i < 45 ; ++i )
		{
			this.labelStrings[ i ] = String.valueOf( defaultLabels[ i ] );
		}
		
		// Forty-nine slots, one per weaponCounts entry; the non-empty ones are the ids labelIndexFor
		// maps to weapon rows, apart from 46 to 48, which stay blank.
		labelTable = new String[ 49 ];

		weaponTable = new byte[ 26 ][ 3 ];

		labelTable[ 0 ] = stringTable[ 89 ];
		labelTable[ 1 ] = stringTable[ 90 ];
		labelTable[ 2 ] = stringTable[ 78 ];
		labelTable[ 3 ] = "";
		labelTable[ 4 ] = stringTable[ 97 ];
		labelTable[ 5 ] = "";
		labelTable[ 6 ] = stringTable[ 98 ];
		labelTable[ 7] = stringTable[ 77 ];
		labelTable[ 8 ] = stringTable[ 91 ];
		labelTable[ 9 ] = stringTable[ 79 ];
		labelTable[ 10 ] = "";
		labelTable[ 11 ] = "";
		labelTable[ 12 ] = "";
		labelTable[ 13 ] = "";
		labelTable[ 14 ] = stringTable[ 76 ];
		labelTable[ 15 ] = stringTable[ 82 ];
		labelTable[ 16 ] = "";
		labelTable[ 17 ] = stringTable[ 83 ];
		labelTable[ 18 ] = stringTable[ 84 ];
		labelTable[ 19 ] = stringTable[ 92 ];
		labelTable[ 20] = stringTable[ 93 ];
		labelTable[ 21 ] = stringTable[ 88 ];
		labelTable[ 22 ] = "";
		labelTable[ 23 ] = "";
		labelTable[ 24 ] = "";
		labelTable[ 25 ] = "";
		labelTable[ 26 ] = stringTable[ 80 ];
		labelTable[ 27 ] = "";
		labelTable[ 28 ] = stringTable[ 85 ];
		labelTable[ 29 ] = "";
		labelTable[ 30 ] = "";
		labelTable[ 31 ] = "";
		labelTable[ 32 ] = "";
		labelTable[ 33 ] = "";
		labelTable[ 34 ] = "";
		labelTable[ 35 ] = "";
		labelTable[ 36 ] = "";
		labelTable[ 37 ] = "";
		labelTable[ 38 ] = stringTable[ 94 ];
		labelTable[ 39 ] = stringTable[ 86 ];
		labelTable[ 40 ] = stringTable[ 87 ];
		labelTable[ 41 ] = "";
		labelTable[ 42 ] = "";
		labelTable[ 43 ] = stringTable[ 81 ];
		labelTable[ 44 ] = stringTable[ 95 ];
		labelTable[ 45] = stringTable[ 96 ];
		labelTable[ 46 ] = "";
		labelTable[ 47 ] = "";
		labelTable[ 48 ] = "";

		// Default three-byte rows; applyRecordData overwrites them when saved data is read.
		weaponTable[ 0 ][ 0 ] = -1;
		weaponTable[ 0 ][ 1 ] = 0;
		weaponTable[ 0 ][ 2 ] = 0;
		weaponTable[ 1 ][ 0 ] = -1;
		weaponTable[ 1 ][ 1 ] = 0;
		weaponTable[ 1 ][ 2 ] = 0;
		weaponTable[ 2 ][ 0 ] = 1;
		weaponTable[ 2 ][ 1 ] = 0;
		weaponTable[ 2 ][ 2 ] = 1;
		weaponTable[ 3 ][ 0 ] = 1;
		weaponTable[ 3 ][ 1 ] = 0;
		weaponTable[ 3 ][ 2 ] = 1;
		weaponTable[ 4 ][ 0 ] = 1;
		weaponTable[ 4 ][ 1 ] = 0;
		weaponTable[ 4 ][ 2 ] = 1;
		weaponTable[ 5 ][ 0 ] = 3;
		weaponTable[ 5 ][ 1 ] = 0;
		weaponTable[ 5 ][ 2 ] = 1;
		weaponTable[ 6 ][ 0 ] = 2;
		weaponTable[ 6 ][ 1 ] = 0;
		weaponTable[ 6 ][ 2 ] = 1;
		weaponTable[ 7 ][ 0 ] = 1;
		weaponTable[ 7 ][ 1 ] = 0;
		weaponTable[ 7 ][ 2 ] = 1;
		weaponTable[ 8 ][ 0 ] = 1;
		weaponTable[ 8 ][ 1 ] = 0;
		weaponTable[ 8 ][ 2 ] = 1;
		weaponTable[ 9 ][ 0 ] = 1;
		weaponTable[ 9 ][ 1 ] = 2;
		weaponTable[ 9 ][ 2 ] = 1;
		weaponTable[ 10 ][ 0 ] = 1;
		weaponTable[ 10 ][ 1 ] = 0;
		weaponTable[ 10 ][ 2 ] = 1;
		weaponTable[ 11 ][ 0 ] = 2;
		weaponTable[ 11 ][ 1 ] = 0;
		weaponTable[ 11 ][ 2 ] = 1;
		weaponTable[ 12 ][ 0 ] = 2;
		weaponTable[ 12 ][ 1 ] = 0;
		weaponTable[ 12 ][ 2 ] = 1;
		weaponTable[ 13 ][ 0 ] = 1;
		weaponTable[ 13 ][ 1 ] = 0;
		weaponTable[ 13 ][ 2 ] = 1;
		weaponTable[ 14 ][ 0 ] = 1;
		weaponTable[ 14 ][ 1 ] = 0;
		weaponTable[ 14 ][ 2 ] = 1;
		weaponTable[ 15 ][ 0 ] = 2;
		weaponTable[ 15 ][ 1 ] = 0;
		weaponTable[ 15 ][ 2 ] = 1;
		weaponTable[ 16 ][ 0] = 0;
		weaponTable[ 16 ][ 1 ] = 0;
		weaponTable[ 16 ][ 2 ] = 0;
		weaponTable[ 17 ][ 0 ] = 1;
		weaponTable[ 17 ][ 1 ] = 0;
		weaponTable[ 17 ][ 2 ] = 1;
		weaponTable[ 18 ][ 0 ] = 0;
		weaponTable[ 18 ][ 1 ] = 0;
		weaponTable[ 18 ][ 2 ] = 1;
		weaponTable[ 19 ][ 0 ] = 0;
		weaponTable[ 19 ][ 1 ] = 0;
		weaponTable[ 19 ][ 2 ] = 1;
		weaponTable[ 20 ][ 0 ] = 1;
		weaponTable[ 20 ][ 1 ] = 0;
		weaponTable[ 20 ][ 2 ] = 1;
		weaponTable[ 21 ][ 0 ] = 2;
		weaponTable[ 21 ][ 1 ] = 0;
		weaponTable[ 21 ][ 2 ] = 1;
		weaponTable[ 22 ][ 0 ] = 0;
		weaponTable[ 22 ][ 1 ] = 0;
		weaponTable[ 22 ][ 2 ] = 1;
		weaponTable[ 23 ][ 0 ] = 0;
		weaponTable[ 23 ][ 1 ] = 0;
		weaponTable[ 23 ][ 2 ] = 0;
		weaponTable[ 24 ][ 0 ] = 0;
		weaponTable[ 24 ][ 1 ] = 0;
		weaponTable[ 24 ][ 2 ] = 0;
		weaponTable[ 25 ][ 0 ] = 0;
		weaponTable[ 25 ][ 1 ] = 0;
		weaponTable[ 25 ][ 2 ] = 0;
		// Each mask starts with only bit 0 set.
		unlockedTutorials = 0;
		unlockedTutorials |= 1;
		unlockedMissions = 0;
		unlockedMissions |= 1;
		unlockedPresets = 0;
		unlockedPresets |= 1;
	}
	
	/**
	 * Re-applies initTables' string mapping after strings are reloaded in another language;
	 * labelTable must already be allocated.
	 */
	private static void fillLabelTable()
	{
		labelTable[ 0 ] = stringTable[ 89 ];
		labelTable[ 1 ] = stringTable[ 90 ];
		labelTable[ 2 ] = stringTable[ 78 ];
		labelTable[ 3 ] = "";
		labelTable[ 4 ] = stringTable[ 97 ];
		labelTable[ 5 ] = "";
		labelTable[ 6 ] = stringTable[ 98 ];
		labelTable[ 7 ] = stringTable[ 77 ];
		labelTable[ 8 ] = stringTable[ 91 ];
		labelTable[ 9 ] = stringTable[ 79 ];
		labelTable[ 10 ] = "";
		labelTable[ 11 ] = "";
		labelTable[ 12 ] = "";
		labelTable[ 13 ] = "";
		labelTable[ 14 ] = stringTable[ 76 ];
		labelTable[ 15 ] = stringTable[ 82 ];
		labelTable[ 16 ] = "";
		labelTable[ 17 ] = stringTable[ 83 ];
		labelTable[ 18 ] = stringTable[ 84 ];
		labelTable[ 19 ] = stringTable[ 92 ];
		labelTable[ 20 ] = stringTable[ 93 ];
		labelTable[ 21 ] = stringTable[ 88 ];
		labelTable[ 22 ] = "";
		labelTable[ 23 ] = "";
		labelTable[ 24 ] = "";
		labelTable[ 25 ] = "";
		labelTable[ 26 ] = stringTable[ 80 ];
		labelTable[ 27 ] = "";
		labelTable[ 28 ] = stringTable[ 85 ];
		labelTable[ 29 ] = "";
		labelTable[ 30 ] = "";
		labelTable[ 31 ] = "";
		labelTable[ 32 ] = "";
		labelTable[ 33 ] = "";
		labelTable[ 34 ] = "";
		labelTable[ 35 ] = "";
		labelTable[ 36 ] = "";
		labelTable[ 37 ] = "";
		labelTable[ 38 ] = stringTable[ 94 ];
		labelTable[ 39 ] = stringTable[ 86 ];
		labelTable[ 40 ] = stringTable[ 87 ];
		labelTable[ 41 ] = "";
		labelTable[ 42 ] = "";
		labelTable[ 43 ] = stringTable[ 81 ];
		labelTable[ 44 ] = stringTable[ 95 ];
		labelTable[ 45 ] = stringTable[ 96 ];
		labelTable[ 46 ] = "";
		labelTable[ 47 ] = "";
		labelTable[ 48 ] = "";
	}
	
	/**
	 * Ids with no case return 0, the same row id 14 maps to, so callers can't tell them apart.
	 */
	public static int labelIndexFor( int weaponId )
	{
		int tableIndex = 0;

		// maps a label slot to its row in the weapon table
		switch( weaponId )
		{
			case 0:
				tableIndex = 13;
				break;
			case 1:
				tableIndex = 14;
				break;
			case 2:
				tableIndex = 2;
				break;
			case 4:
				tableIndex = 15;
				break;
			case 6:
				tableIndex = 16;
				break;
			case 7:
				tableIndex = 1;
				break;
			case 8:
				tableIndex = 17;
				break;
			case 9:
				tableIndex = 3;
				break;
			case 14:
				tableIndex = 0;
				break;
			case 15:
				tableIndex = 6;
				break;
			case 17:
				tableIndex = 7;
				break;
			case 18:
				tableIndex = 8;
				break;
			case 19:
				tableIndex = 18;
				break;
			case 20:
				tableIndex = 19;
				break;
			case 21:
				tableIndex = 12;
				break;
			case 26:
				tableIndex = 4;
				break;
			case 28:
				tableIndex = 9;
				break;
			case 38:
				tableIndex = 20;
				break;
			case 39:
				tableIndex = 10;
				break;
			case 40:
				tableIndex = 11;
				break;
			case 43:
				tableIndex = 5;
				break;
			case 44:
				tableIndex = 21;
				break;
			case 45:
				tableIndex = 22;
				break;
			case 46:
				tableIndex = 23;
				break;
			case 47:
				tableIndex = 24;
				break;
			case 48:
				tableIndex = 25;
				break;
			default:
				break;
		}

		return tableIndex;
	}
	
	/**
	 * Reads the resource twice: resourceSize first counts its bytes, then a second stream fills an
	 * array of that size. An IOException part way through leaves the rest of the array zero.
	 */
	private static byte[] loadByteArray( String name )
	{
		DataInputStream dis;
	   	byte[] bytes = new byte[ resourceSize( name ) ];
		
	   	try
	   	{
			// Resolving through String's class with an absolute path finds the resource at the JAR
			// root whatever package this class is in.
			dis = new DataInputStream( name.getClass().getResourceAsStream( "/res/" + name ) );
			for( int i = 0 ; i < bytes.length ; ++i )
			{
				bytes[ i ] = dis.readByte();
			}
			dis.close();
		}
	   	catch( IOException ex )
	   	{
	   		System.out.println( "Error loadByteArray (" + name + ") : " + ex );
	   	}
		
		return bytes;
	}

	/**
	 * Counts bytes one read at a time; on an IOException it returns the count reached so far.
	 */
	private static int resourceSize( String name )
	{
		InputStream dis;
		int size = 0;

		try
		{
			dis = name.getClass().getResourceAsStream( "/res/" + name );
			while( dis.read() >= 0 )
			{
				++size;
			}
			dis.close();
		}
		catch( IOException ex )
		{
			
		}
		
		return size;
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234 = 4660. Values of 0x8000 and up come out
	 * negative.
	 */
	private static short readShort( byte[] data, int offset )
	{
		short low = ( short ) ( data[ offset ] & 0xFF );
		short high = ( short ) ( ( data[ offset + 1 ] & 0xFF ) << 8 );
		short value = ( short ) ( low + high );

		return value;
	}

	/**
	 * Returns a single-element error array when rows run past the capacity; otherwise the returned
	 * array is one longer than the lines written and its last element is null.
	 */
	public static String[] wrapText( SpriteSheet spriteSheet, String text, int maxWidth, int maxHeight, int verticalSpacing )
	{
		// Capacity is the rows that fit, plus 10 spare. Example: frameHeight 8, spacing 2 and
		// height 900 give 90 + 10 = 100 rows.
		int maxRows = maxHeight / ( spriteSheet.frameHeight + verticalSpacing );
		maxRows += 10;
		String[] lines = new String[ maxRows + 1 ];
		
		int lineStart = 0;
		int lineEnd = 0;
		int lineIndex = 0;
		int lastSpace = 0;
		String line = "";
		
		for( int i = 0 ; i < text.length() ; ++i )
		{
			char c = text.charAt( i );
			if( c == 0x20 )
			{
				lastSpace = i;
			}
			
			// '|' forces a line break
			if( c == 0x7C )
			{
				lines[ lineIndex ] = line;
				lineStart = i + 1;
				line = "";
				lastSpace = lineStart;
				++lineIndex;
				if( lineIndex >= maxRows )
				{
					String[] error = new String[ 1 ];
					error[ 0 ] = "INPUT STRING TOO LARGE";
					return error;
				}
			}
			else
			{
				line += c;
				// On overflow the line ends at the last space, and scanning resumes just after it.
				// Example: if "the quick b" is too wide, "the quick" is emitted and i becomes 9,
				// which the loop increments to 10.
				if( spriteSheet.measureText( line ) > maxWidth )
				{
					lines[ lineIndex ] = text.substring( lineStart, lastSpace );
					lineStart = lastSpace + 1;
					i = lineStart - 1;
					line = "";
					lastSpace = lineStart;
					++lineIndex;
					if( lineIndex >= maxRows )
					{
						String[] error = new String[ 1 ];
						error[ 0 ] = "INPUT STRING TOO LARGE";
						return error;
					}
				}
			}
		}
		// Whatever follows the last break becomes the final line.
		lines[ lineIndex ] = text.substring( lineStart, text.length() );

		++lineIndex;
		
		String[] result = new String[ lineIndex + 1 ];
		for( int i = 0; i < ( lineIndex + 1 ) ; ++i )
		{
			result[ i ] = lines[ i ];
		}

		return result;
	}
	
	/**
	 * Reloads the whole file on each call and reads entries first up to end from dataOffset;
	 * entries are a 2-byte little-endian length followed by that many bytes.
	 */
	private static void loadTextRange( int first, int end )
	{
		byte data[];
		int k = 0;
		short readValue = 0;
		
		data = loadByteArray( languageFiles[ languageIndex ] );
		
		try
		{
			for( k = first ; k < end ; ++k )
			{
				// Caps each chunk at the table's 127 entries.
				if( k < 127 )
				{
					readValue = readShort( data, dataOffset );
					dataOffset += 2;
					// Converted byte for byte (ISO-8859-1), since the fonts index glyphs by byte
					// value; a short or corrupt file throws, which ends this chunk and leaves later
					// entries null.
					stringTable[ k ] = new String( data, dataOffset, readValue, "ISO-8859-1" );
					dataOffset += readValue;
				}
			}
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Reads all 127 entries from the start of the current language file in one pass, with a local
	 * offset, so dataOffset is untouched.
	 */
	private static void loadStrings()
	{
		byte data[];
		int strCount;
		int offset = 0;
		short readValue = 0;
		
		data = loadByteArray( languageFiles[ languageIndex ] );
		stringTable = new String[ 127 ];
			
		try
		{
			for( strCount = 0 ; strCount < 127 ; ++strCount )
			{
				readValue = readShort( data, offset );
				offset += 2;
				stringTable[ strCount ] = new String( data, offset, readValue, "ISO-8859-1" );
				offset += readValue;
			}
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Builds three fresh 49-entry arrays on each call, so changes made here never carry over to
	 * later calls.
	 */
	public static byte[] getMissionWeaponCounts( byte type )
	{
		byte[] flagsA =
		{
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 8, 0,
			0, 0, 0, 0, 0, 2, 0, 0,
			0, 0, -1, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0
		};
		
		byte[] flagsB =
		{
			0, 0, 0, 0, 0, 0, 0, 8,
			2, 1, 0, 0, 0, 0, 8, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, -1, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0
		};
		
		byte[] flagsC =
		{
			1, 1, 1, 0, 1, 0, 0, 4,
			0, 0, 0, 0, 0, 0, 1, 1,
			0, 1, 1, 0, 0, 1, 0, 0,
			0, 0, -1, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 1, 1, 
			1, 0, 0, 0, 1, 0, 0, 0,
			0
		};
		
		// Each patch only matters when it lands in the array this type returns; type 8, for
		// example, patches flagsC and also receives flagsC.
		if( type == 8 )
		{
			flagsC[ 28 ] = 0;
			flagsC[ 29 ] = 0;
			flagsC[ 30 ] = 0;
			flagsC[ 31 ] = 0;
			flagsC[ 32 ] = 0;
			flagsC[ 32 ] = 0;
			flagsC[ 34 ] = 0;
		}

		// Example: type 11 gets flagsC with entries 6 and 19 set to 1 and 28 to 0, then below 0
		// and 21 set to 3 and 39 and 40 set to 2.
		if( type == 11 )
		{
			flagsC[ 6 ] = 1;
			flagsC[ 28 ] = 0;
			flagsC[ 19 ] = 1;
		}

		if( type == 0 )
		{
			flagsA[ 0 ] = 3;
			flagsA[ 4 ] = 2;
		}

		if( ( type == 7 ) || ( type == 8 ) || ( type == 10 ) || ( type == 11 ) )
		{
			flagsC[ 0 ] = 3;
			flagsC[ 21 ] = 3;
			flagsC[ 39 ] = 2;
			flagsC[ 40 ] = 2;
		}

		if( ( type == 4 ) || ( type == 3 ) )
		{
			flagsB[ 0 ] = 2;
		}

		if( type == 2 )
		{
			flagsA[ 0 ] = 2;
		}

		byte[] result;
		// Types below 3 get flagsA, types 3 to 5 get flagsB, and every other type gets flagsC.
		if( type < 3 )
		{
			result = flagsA;
		}
		else if( ( type > 2 ) && ( type < 6 ) )
		{
			result = flagsB;
		}
		else
		{
			result = flagsC;
		}
		
		return result;
	}

	/**
	 * Returns 0 once a slot or owned bit is chosen, 1 once the bit cursor has passed 5, and -1
	 * otherwise; challengeResults and challengeWins must be allocated elsewhere.
	 */
	public static int nextChallengeTurn()
	{
		boolean found = false;
		int best = 0;
		
		goalReached = 0;
		
		// An entry of -1 is chosen at once, and slot 0's limit and index are pointed at it.
		for( int idx = 0 ; idx < challengeResults.length ; ++idx )
		{
			if( challengeResults[ idx ] == -1 )
			{
				found = true;
				challengePlayer = ( byte ) idx;
				break;
			}
		}
		
		if( found )
		{
			teamIds[ 0 ] = challengePlayer;
			teamSizes[ 0 ] = 1;
			teamAlliances[ 0 ] = challengePlayer;
			found = false;
			return 0;
		}
		
		// The search starts at 0, so negative entries never raise the maximum.
		for( int idx = 0 ; idx < challengeResults.length ; ++idx )
		{
			if( challengeResults[ idx ] >= best )
			{
				best = challengeResults[ idx ];
			}
		}

		// Every entry tied with the maximum gets its usage count raised, so a draw credits all the
		// tied entries.
		for( int idx = 0; idx < challengeResults.length ; ++idx )
		{
			if( challengeResults[ idx ] == best )
			{
				++challengeWins[ idx ];
			}
		}
		
		for( int idx = 0 ; idx < challengeResults.length ; ++idx )
		{
			challengePlayer = 0;
			challengeResults[ idx ] = -1;
		}
		
		// Tries up to five cursor positions. Example: with challengeNumber at 0 and chosenChallenges 0b100,
		// bits 0, 1 and 2 are tested and bit 2 is cleared at challengeNumber = 3.
		for( int idx = 0 ; idx < 5 ; ++idx )
		{
			++challengeNumber;
			if( ( chosenChallenges & ( 1 << ( challengeNumber - 1 ) ) ) == ( 1 << ( challengeNumber - 1 ) ) )
			{
				found = true;
				chosenChallenges = chosenChallenges ^ ( 1 << ( challengeNumber - 1 ) );
				break;
			}
		}
		if( found )
		{
			teamIds[ 0 ] = challengePlayer;
			teamSizes[ 0 ] = 1;
			teamAlliances[ 0 ] = challengePlayer;
			found = false;
			return 0;
		}
		
		// If no bit was found, the cursor has moved at least five places; past 5 the result is 1,
		// otherwise -1.
		if ( challengeNumber > 5 )
		{
			return 1;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Clears all 49 counts of slot 0, then marks one entry with -1 for the given state;
	 * playerStates[0] must be assigned.
	 */
	public static void setupChallengeWeapons( byte stateIndex )
	{
		for( int i = 0; i < 49 ; ++i )
		{
			playerStates[ 0 ].weaponCounts[ i ] = 0;
		}
		
		switch( stateIndex )
		{
			case 0:
				playerStates[ 0 ].weaponCounts[ 4 ] = -1;
				break;
			case 1:
				playerStates[ 0 ].weaponCounts[ 43 ] = -1;
				// The value placed in entry 43 is moved into entry 0, so the net effect for state
				// 1 is entry 0 = -1.
				playerStates[ 0 ].weaponCounts[ 0 ] = playerStates[ 0 ].weaponCounts[ 43 ];
				playerStates[ 0 ].weaponCounts[ 43 ] = 0;
				playerStates[ 0 ].weaponCounts[ 45 ] = 0;
				break;
			case 2:
				playerStates[ 0 ].weaponCounts[ 26 ] = -1;
				break;
			case 3:
				playerStates[ 0 ].weaponCounts[ 14 ] = -1;
				break;
			case 4:
				playerStates[ 0 ].weaponCounts[ 44 ] = -1;
				break;
			default:
				break;
		}
		
		selectedWeapon = 47;
		playerStates[ 0 ].resetCursor();
	}
	
	/**
	 * Sets fixed counts for states 1, 3, 5, 6, 8 and 10; other states change nothing.
	 */
	public static void setupMissionWeapons( byte stateIndex )
	{
		switch( stateIndex )
		{
			case 1:
				playerStates[ 0 ].weaponCounts[ 13 ] = 0;
				playerStates[ 0 ].weaponCounts[ 16 ] = 0;
				playerStates[ 0 ].weaponCounts[ 21 ] = 0;
				playerStates[ 0 ].weaponCounts[ 22 ] = 0;
				playerStates[ 0 ].weaponCounts[ 23 ] = 0;
				playerStates[ 0 ].weaponCounts[ 25 ] = 0;
				playerStates[ 0 ].weaponCounts[ 26 ] = 0;
				playerStates[ 0 ].weaponCounts[ 43 ] = 2;
				playerStates[ 0 ].weaponCounts[ 44 ] = 1;
				playerStates[ 0 ].weaponCounts[ 0 ] = 1;
				playerStates[ 0 ].weaponCounts[ 3 ] = 0;
				playerStates[ 0 ].weaponCounts[ 4 ] = 1;
				playerStates[ 0 ].weaponCounts[ 5 ] = 0;
				// Entry 43's 2 is moved into entry 0, replacing the 1 set above, and entries 43
				// and 45 end at 0.
				playerStates[ 0 ].weaponCounts[ 0 ] = playerStates[ 0 ].weaponCounts[ 43 ];
				playerStates[ 0 ].weaponCounts[ 43 ] = 0;
				playerStates[ 0 ].weaponCounts[ 45 ] = 0;
				break;
			case 3:
			case 5:
				playerStates[ 0 ].weaponCounts[ 7 ] = 0;
				playerStates[ 0 ].weaponCounts[ 8 ] = 0;
				playerStates[ 0 ].weaponCounts[ 9 ] = 0;
				playerStates[ 0 ].weaponCounts[ 16 ] = 0;
				playerStates[ 0 ].weaponCounts[ 25 ] = 0;
				playerStates[ 0 ].weaponCounts[ 26 ] = 0;
				playerStates[ 0 ].weaponCounts[ 43 ] = 2;
				playerStates[ 0 ].weaponCounts[ 44 ] = 1;
				playerStates[ 0 ].weaponCounts[ 1 ] = 1;
				playerStates[ 0 ].weaponCounts[ 4 ] = 1;
				playerStates[ 0 ].weaponCounts[ 0 ] = playerStates[ 0 ].weaponCounts[ 43 ];
				playerStates[ 0 ].weaponCounts[ 43 ] = 0;
				playerStates[ 0 ].weaponCounts[ 45 ] = 0;
				break;
			case 6:
			case 8:
			case 10:
				playerStates[ 0 ].weaponCounts[ 0 ] = 0;
				playerStates[ 0 ].weaponCounts[ 1 ] = 0;
				playerStates[ 0 ].weaponCounts[ 2 ] = 0;
				playerStates[ 0 ].weaponCounts[ 3 ] = 0;
				playerStates[ 0 ].weaponCounts[ 4 ] = 0;
				playerStates[ 0 ].weaponCounts[ 5 ] = 0;
				playerStates[ 0 ].weaponCounts[ 7 ] = 0;					
				// States 6, 8 and 10 first clear entries 0 to 5, 7 and 14 to 45 before granting
				// their few items.
				for( int i = 14 ; i < 46 ; ++i )
				{
					playerStates[ 0 ].weaponCounts[ i ] = 0;
				}
				playerStates[ 0 ].weaponCounts[ 43 ] = 2;
				playerStates[ 0 ].weaponCounts[ 44 ] = 1;
				playerStates[ 0 ].weaponCounts[ 1 ] = 1;
				playerStates[ 0 ].weaponCounts[ 0 ] = playerStates[ 0 ].weaponCounts[ 43 ];
				playerStates[ 0 ].weaponCounts[ 43 ] = 0;
				playerStates[ 0 ].weaponCounts[ 45 ] = 0;
				break;
		}
	}
	
	public static void grantMissionReward( byte stateIndex )
	{
		switch( stateIndex )
		{
			case 1:
				playerStates[ 0 ].weaponCounts[ 0 ]++;
				playerStates[ 0 ].weaponCounts[ 2 ] += 2;
				playerStates[ 0 ].weaponCounts[ 14 ] += 6;
				playerStates[ 0 ].weaponCounts[ 15 ] += 6;
				playerStates[ 0 ].weaponCounts[ 21 ] += 2;
				playerStates[ 0 ].weaponCounts[ 26 ] += 6;
				break;

			case 3:
			case 5:
				playerStates[ 0 ].weaponCounts[ 7 ] += 8;
				playerStates[ 0 ].weaponCounts[ 8 ] += 2;
				playerStates[ 0 ].weaponCounts[ 9 ]++;
				playerStates[ 0 ].weaponCounts[ 14 ]++;
				playerStates[ 0 ].weaponCounts[ 26 ]++;
				break;

			case 6:
			case 8:
			case 10:
				playerStates[ 0 ].weaponCounts[ 0 ]++;
				playerStates[ 0 ].weaponCounts[ 2 ]++;
				playerStates[ 0 ].weaponCounts[ 4 ]++;
				playerStates[ 0 ].weaponCounts[ 7 ] += 4;
				playerStates[ 0 ].weaponCounts[ 14 ]++;
				playerStates[ 0 ].weaponCounts[ 15 ]++;
				playerStates[ 0 ].weaponCounts[ 17 ]++;
				playerStates[ 0 ].weaponCounts[ 18 ]++;
				playerStates[ 0 ].weaponCounts[ 19 ]++;
				playerStates[ 0 ].weaponCounts[ 20 ]++;
				playerStates[ 0 ].weaponCounts[ 21 ]++;
				playerStates[ 0 ].weaponCounts[ 26 ]++;
				playerStates[ 0 ].weaponCounts[ 28 ]++;
				playerStates[ 0 ].weaponCounts[ 38 ]++;
				playerStates[ 0 ].weaponCounts[ 39 ]++;
				playerStates[ 0 ].weaponCounts[ 40 ]++;
				playerStates[ 0 ].weaponCounts[ 43 ]++;
				playerStates[ 0 ].weaponCounts[ 44 ]++;
				playerStates[ 0 ].weaponCounts[ 45 ]++;
				break;
				
			case 0:
			case 2:
			case 4:
				break;
		}
		
		// Runs for every state. Example: state 1 adds 1 to entry 0 in its case and 2 here, 3 in
		// all.
		playerStates[ 0 ].weaponCounts[ 0 ] += 2;
		playerStates[ 0 ].weaponCounts[ 43 ] = 0;
		playerStates[ 0 ].weaponCounts[ 45 ] = 0;
	}
	
	/**
	 * Ids 0 to 11 map in threes to themes 0 to 3; any other id does nothing. The theme must be set
	 * before rebuildScene, which reads it.
	 */
	public final void loadLevelScene( byte levelId )
	{
		switch( levelId )
		{
			case 0:
			case 1:
			case 2:
				this.level.theme = 0; // spanish armada
				this.level.applyGravity();
				rebuildScene();
				showClouds = false;
				this.level.levelId = 0;
				loadMapFile( "/res/spanish_armada_rle.dat" );
				break;
				
			case 3:
			case 4:
			case 5:
				this.level.theme = 1; // world war II
				this.level.applyGravity();
				rebuildScene();
				showClouds = false;
				this.level.levelId = 0;
				loadMapFile( "/res/world_warII_rle.dat" );
				break;
				
			case 6:
			case 7:
			case 8:
				this.level.theme = 2; // cold war
				this.level.applyGravity();
				rebuildScene();
				showClouds = false;
				this.level.levelId = 0;
				loadMapFile( "/res/cold_war_rle.dat" );
				break;
				
			case 9:
			case 10:
			case 11:
				this.level.theme = 3; // space future theme
				spaceMode = true;
				this.level.applyGravity();
				rebuildScene();
				showClouds = false;
				this.level.levelId = 0;
				loadMapFile( "/res/space_future_rle.dat" );
				break;
		}
	}
	
	/**
	 * Only ids 0 to 4 do anything. The theme is a random 0 to 2 inclusive, and showClouds and
	 * levelId change values before and after rebuildScene.
	 */
	public final void loadChallengeScene( byte levelId )
	{
		switch( levelId )
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				showClouds = false;
				this.level.levelId = 0;
				this.level.theme = ( byte ) randomRange( 0, 2);
				this.level.applyGravity();
				rebuildScene();
				showClouds = true;
				this.level.levelId = 1;
				loadMapFile( "/res/mp_challenges_rle.dat" );
				break;
		}
	}

	private void loadMapFile( String filename )
	{
		// Clears the shared collision data before the new map's file is loaded into it.
		Level.clearCollision();
		this.level.loadCollisionFile( filename, 384, 0, 0 );
	}
	
	/**
	 * Builds the scene only once, guarded by sceneRoot; every other scene method needs the world,
	 * background and polygon mode set up here.
	 */
	public final void initScene()
	{
		if( sceneRoot == null )
		{
			sceneRoot = new Renderer();
			sceneRoot.setViewport( 0, 0, this.game.screenWidth, this.game.screenHeight );
			Renderer.setBindMask( 0 );
			world = new Scene();
			
			polygonMode = new PolygonMode();
			// 160 is PolygonMode.CULL_BACK.
			polygonMode.setCulling( 160 );
			
			cameraRig = new CameraRig();
			camera = new SceneCamera();
			cameraController = new SceneNode( this.game.screenHeight );
			
			cameraRig.reset();
			// The first value is the screen's aspect ratio, computed in floating point so it isn't
			// truncated.
			camera.setProjection( ( float ) this.game.screenWidth / this.game.screenHeight, 35.0F, 5.0F, 4000.0F );
			cameraController.setCamera( camera );
			cameraRig.setCamera( camera );

			camera.setController(cameraController);
			world.addChild( camera );
			world.setCamera( camera );
			
			background = new Background();
			background.setColor( 0 );
			world.setBackground( background );
		}
	}
	
	/**
	 * Requires initScene first. Replaces the terrain billboard and sky model for the current
	 * theme, resets the sky animation state, and allocates a fresh pool of 20 units.
	 */
	public final void rebuildScene()
	{
		if( terrainObject != null )
		{
			terrainObject.remove();
		}
		terrainObject = null;
		// Only themes 0 and 2 get a terrain billboard, textured with mascotWaterTexture.
		if( this.level.theme != 3 )
		{
			if( this.level.theme != 1 )
			{
				terrainObject = new Billboard( this, this.game, mascotWaterTexture, 0, 0, 1 );
				terrainObject.mesh.postRotate( -90.0F, 1, 0, 0 );
				terrainObject.mesh.setTranslation( 0.0F, -250.0F, -1400.0F );
				terrainObject.mesh.setScale( 1536.0F, 800.0F, 1.0F );
			}
		}
		if( skyObject != null )
		{
			world.removeEntity( skyObject );
		}
		switch( this.level.theme )
		{
			case 0:
				background.setColor( 49150 );
				skyObject = new ModelNode( BaseCanvas.currentScreen.getGroupCopy( 19688124885L ) );
				skyObject.setPosition( 0.0F, -190.0F, -1800.0F );
				skyObject.rotate( 45.0F, 0.0F, 1.0F, 0.0F );
				skyObject.setScaling( 50.0F, 50.0F, 50.0F );
				break;
			case 1:
				background.setColor( 5081774 );
				skyObject = new ModelNode( BaseCanvas.currentScreen.getGroupCopy( 18029743922670L ) );
				skyObject.rotate( -90.0F, 0.0F, 1.0F, 0.0F );
				skyObject.setScaling( 20.0F, 20.0F, 20.0F );
				break;
			case 2:
				background.setColor( 8817370 );
				skyObject = new ModelNode( BaseCanvas.currentScreen.getGroupCopy( 31656335596974L ) );
				skyObject.setPosition( 0.0F, -300.0F, -1800.0F );
				skyObject.setScaling( 50.0F, 50.0F, 50.0F );
				skyObject.rotate( 20.0F, 0.0F, 1.0F, 0.0F );
				break;
			case 3:
				background.setColor( 0 );
				skyObject = new ModelNode( BaseCanvas.currentScreen.getGroupCopy( 43496349344522L ) );
				skyObject.setPosition( 0.0F, 140.0F, -1600.0F );
				skyObject.rotate( -15.0F, 1.0F, 0.0F, 1.0F );
				skyObject.setScaling( 3.0F, 3.0F, 3.0F );
				break;
			default:
				break;
		}
		( ( Mesh ) skyObject.root.getChild( 0 ) ).getAppearance( 0 ).getCompositingMode().setBlending( 68 );
		( ( Mesh ) skyObject.root.getChild( 0 ) ).getAppearance( 0 ).getTexture( 0 ).setBlending( 227 );
		( ( Mesh ) skyObject.root.getChild( 0 ) ).getAppearance( 0 ).setPolygonMode( polygonMode );
		world.addEntity( skyObject );
		skyReverse = false;
		skyOffset = 0;
		skyX = 0;
		// These starting values matter only for theme 1, whose animation moves the model along x.
		skyY = 1000;
		skyStep = 64;
		particles = new Unit[ 20 ];
		for( int i = 0 ; i < 20 ; ++i )
		{
			particles[ i ] = new Unit( this.game, this );
			// Each pooled unit gets its index as its poolIndex.
			particles[ i ].poolIndex = ( byte ) i;
		}
	}
	
	/**
	 * Call once per frame after rebuildScene; the motion depends on the theme.
	 */
	public final void animateSky()
	{
		switch( this.level.theme )
		{
			case 0:
				// Theme 0 rocks about z by 0.1 degrees a frame and reverses every 20 frames, a
				// 2-degree swing.
				if( skyReverse )
				{
					skyObject.rotate( 0.1F, 0.0F, 0.0F, 1.0F );
				}
				else
				{
					skyObject.rotate( -0.1F, 0.0F, 0.0F, 1.0F );
				}
				if( ++skyOffset == 20 )
				{
					skyOffset = 0;
					skyReverse = !skyReverse;
				}
				break;
	
			case 1:
				if( skyReverse )
				{
					skyOffset += skyStep;
					if( skyOffset > 4000 )
					{
						// At the +4000 edge, values 0 to 2 of 0 to 7 (a 3 in 8 chance) wrap the
						// model to -4000 in the same direction; otherwise it turns 180 degrees
						// about y and heads back.
						if( randomRange( 0, 7 ) < 3 )
						{
							skyOffset = -4000;
							skyX = randomRange( 50, 600 );
							skyY = -randomRange( 2000, 3000 );
						}
						else
						{
							skyOffset = 4000;
							skyObject.rotate( 180.0F, 0.0F, 1.0F, 0.0F );
							skyX = randomRange( 50, 600 );
							skyY = -randomRange( 2000, 3000 );
							skyReverse = false;
						}
						// Each edge picks a new speed of 64 to 128 per frame, plus a new skyX of
						// 50 to 600 and skyY of -3000 to -2000.
						skyStep = randomRange( 64, 128 );
					}
					// skyX is passed as the second coordinate and skyY as the third.
					skyObject.setPosition( skyOffset, skyX, skyY );
				}
				else
				{
					skyOffset -= skyStep;
					if( skyOffset < -4000 )
					{
						if( randomRange(0, 7 ) < 3 )
						{
							skyOffset = 4000;
							skyX = randomRange( 50, 600 );
							skyY = -randomRange( 2000, 3000 );
						}
						else
						{
							skyOffset = -4000;
							skyObject.rotate( 180.0F, 0.0F, 1.0F, 0.0F );
							skyX = randomRange( 50, 600 );
							skyY = -randomRange( 2000, 3000 );
							skyReverse = true;
						}
						skyStep = randomRange( 64, 128 );
					}
					skyObject.setPosition( skyOffset, skyX, skyY );
				}
				break;
	
			case 2:
				// Theme 2 rocks 0.05 degrees a frame about the (1, 1, 1) axis, flipping every 20
				// frames.
				if( skyReverse )
				{
					skyObject.rotate( 0.05F, 1.0F, 1.0F, 1.0F );
				}
				else
				{
					skyObject.rotate( -0.05F, 1.0F, 1.0F, 1.0F );
				}
				if( ++skyOffset == 20 )
				{
					skyOffset = 0;
					skyReverse = !skyReverse;
				}
				break;
	
			case 3:
				// Theme 3 spins steadily by 1 degree per frame about y.
				skyObject.rotate( 1.0F, 0.0F, 1.0F, 0.0F );
				break;
		}
	}
}
