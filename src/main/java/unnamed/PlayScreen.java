/*
 * Runs the menu front end as a state machine keyed by screenId. paint draws the current screen and
 * update consumes one pending key event to change selections or move to another screen. Both share
 * static selection state (screen id, cursors, blink flags) and read and write the static match
 * setup kept in GameWorld: team types, counts and colours, the unlock masks, the weapon table and
 * the result arrays. update acts only when BaseCanvas.inputPending is 1 and clears it afterwards,
 * so each key event is handled once. A match start is signalled by setting canvas.state to 11.
 * While GameScreen.paused is set, blinking stops, an overlay covers the menu and only bit 512 is
 * handled.
 */
package unnamed;

import com.cyreria.SPLGameMIDlet;

import javax.microedition.lcdui.Graphics;

public final class PlayScreen {

	/**
	 * Owning canvas; supplies screen size, frame time, the half-size centre used by screen 19 and
	 * the state field that update writes to start a match.
	 */
	private GameScreen canvas;
	private GameWorld gameWorld;
	/**
	 * When true, the main menu shows a confirm caption; bit 256 toggles it, and a confirm key
	 * while it is set raises canvas.quitRequested instead of opening a screen.
	 */
	private static boolean confirmPending;
	/**
	 * Selected main menu tile: 0–4 in the five-tile layout, 0–5 when carrierIconImage adds a sixth
	 * slot.
	 */
	private static byte menuIndex;
	/**
	 * Selected tile on screen 2, 0–3 laid out as two rows of two.
	 */
	private static byte optionIndex;
	/**
	 * Selected tile on screen 3, either 0 or 1.
	 */
	private static byte sideIndex;
	/**
	 * Five-tile main menu positions; entry 4 sits centred on a row of its own. Screens 2 and 3
	 * reuse entries 0–3 shifted further down.
	 */
	private static final int[] menuX = { 20, 96, 20, 96, 58 };
	private static final int[] menuY = { 64, 64, 104, 104, 144 };
	/**
	 * Six-tile positions as three rows of two, used when carrierIconImage is loaded; entry 5 places
	 * that icon.
	 */
	private static final int[] menuX6 = { 20, 96, 20, 96, 20, 96 };
	private static final int[] menuY6 = { 64, 64, 104, 104, 144, 144 };
	/**
	 * Highlighted row on options screen 5, 0–2; it also selects description string 20 + row.
	 */
	private static int selectedRow;
	/**
	 * Anchor points shared by the detail screens: entry 0 for the heading label, 1 for the name
	 * box and 2 for the description box.
	 */
	private static final int[] colX = { 10, 85, 9, 11, 88 };
	private static final int[] colY = { 55, 51, 81, 167, 161 };
	/**
	 * Row on name screen 10: 0 is the top name and 1–4 the numbered players, matching playerNames
	 * indexes.
	 */
	private static int nameRow;
	/**
	 * While true, keys 1 and 2 change the character under nameCol and keys 4 and 8 move nameCol
	 * instead of changing rows.
	 */
	private static boolean editingName;
	private static int nameCol;
	/**
	 * Focused element on team setup screen 4; it is both the row index into navTable and the
	 * number paint compares against to highlight boxes.
	 */
	private static byte cursorPos;
	/**
	 * Row on screen 19: 0–4 toggle bits of chosenChallenges, 5 selects the challengePlayers count; wraps 5 to 0
	 * and back.
	 */
	private static byte selectedSetting;
	/**
	 * Team setup edit mode; when set, keys 1 and 2 change the focused team's type instead of
	 * moving the cursor.
	 */
	private static boolean adjusting;
	/**
	 * Bit set of team type values already held by a team, so nextTeamType and prevTeamType skip them.
	 * Value 9 is never stored, so any number of teams may share it.
	 */
	private static int usedTypeMask;
	/**
	 * Rows are indexed by cursorPos and give the next position for key values 1, 2, 4 and 8, in
	 * column order. Example: at position 1 key 8 reads column 3 and moves to 9, the colour square
	 * of the same team row.
	 */
	private static final byte[][] navTable = {
			// { up, down, left, right }
			{ 18, 1, 12, 8 },
			{ 1, 2, 13, 9 },
			{ 1, 3, 14, 10 },
			{ 2, 18, 15, 11 },
			{ 20, 5, 1, 8 },
			{ 4, 6, 1, 9 },
			{ 5, 7, 2, 10 },
			{ 6, 17, 3, 11 },
			{ 20, 9, 1, 12 },
			{ 8, 10, 1, 13 },
			{ 9, 11, 2, 14 },
			{ 10, 17, 3, 15 },
			{ 21, 13, 8, 1 },
			{ 12, 14, 9, 1 },
			{ 13, 15, 10, 2 },
			{ 14, 17, 11, 3 },
			{ 3, 18, 17, 17 },
			{ 15, 21, 17, 17 },
			{ 3, 1, 21, 19 },
			{ 3, 1, 18, 20 },
			{ 17, 8, 19, 21 },
			{ 17, 12, 20, 18 } };

	/**
	 * Current screen; static so setScreen can change it without an instance.
	 */
	private static int screenId;
	/**
	 * Highlight phase flipped by updateBlink; screens draw their selection frame only while it is
	 * true.
	 */
	private static boolean blinkOn;
	/**
	 * Flips together with blinkOn; the name editor uses it to alternate the cursor colour between
	 * white and yellow.
	 */
	private static boolean blinkHigh;
	/**
	 * Five fixed 8-character buffers edited on screen 10; paint reads charAt(0) to charAt(7), so
	 * each must hold at least 8 characters before that screen is shown.
	 */
	public String[] playerNames;

	/**
	 * Each row holds x, y and horizontal speed of one cloud; speed is ±1 or ±2 from the
	 * constructor.
	 */
	private int[][] clouds;
	/**
	 * Accumulated frame time; clouds step only when it wraps back to 0.
	 */
	private int cloudTick;

	/**
	 * Rows 0–11 hold a source x and y inside weaponPanelImage plus the value being edited; rows 12–17
	 * hold -2, which drawWeaponGrid treats as hidden.
	 */
	private static int[][] gridCells;
	/**
	 * 0 focuses the mode title of the weapon grid; 1–12 focus cell gridCursor - 1.
	 */
	private static int gridCursor;
	/**
	 * Help page 0–3 on screen 18, wrapping at both ends.
	 */
	private static int helpPage;
	/**
	 * First visible help line; update only bounds it below, paint pulls it back from the end.
	 */
	private static int helpScroll;
	/**
	 * First visible line of the scrollText list on screen 17, bounded the same way as helpScroll.
	 */
	private static int logScroll;
	/**
	 * Time of the last blink flip; resetMenu restarts it on screen changes.
	 */
	public long lastBlinkTime;

	/**
	 * resetMenu runs before anything else and reads GameWorld.teamIds[0], so that array must
	 * already exist when this is constructed.
	 */
	public PlayScreen(GameScreen canvas, GameWorld gameWorld) {
		this.canvas = canvas;
		this.gameWorld = gameWorld;
		resetMenu();
		screenId = 0;
		initUnlocks();
		blinkOn = true;
		playerNames = new String[5];
		clouds = new int[5][3];
		for (int i = 0; i < clouds.length; i++) {
			// Cloud x starts anywhere from 0 to screenWidth + 10, the same right edge drawClouds
			// wraps at.
			clouds[i][0] = gameWorld.randomRange(0, this.canvas.screenWidth + 10);
			clouds[i][1] = gameWorld.randomRange(0, this.canvas.screenHeight - 20);
			// A random sign gives each cloud its own drift direction.
			if (gameWorld.randomRange(0, 1) == 1)
				clouds[i][2] = gameWorld.randomRange(1, 2);
			else
				clouds[i][2] = -gameWorld.randomRange(1, 2);
		}
		cloudTick = 0;
		// Eighteen rows so drawWeaponGrid can read indices up to 16, although only the first 12
		// are editable.
		gridCells = new int[18][3];
		gridCursor = 0;
		helpPage = 0;
		helpScroll = 0;
		logScroll = 0;
	}

	/**
	 * Restores baseline progress: bit 0 in each unlock mask, the first entry of each mode
	 * selected, one owned bit, two seen bits and two-entry result arrays. In debug mode bits 0–11
	 * of all three masks are set; screen 8 ranges up to 20, so entries 13–20 stay locked that way.
	 */
	private void initUnlocks() {
		// The three masks are only ORed, so unlocks already earned survive a call, while chosenChallenges
		// and challengePlayers below are cleared and rebuilt.
		GameWorld.tutorialNumber = 1;
		GameWorld.unlockedTutorials |= 1 << 0;
		GameWorld.missionNumber = 1;
		GameWorld.unlockedMissions |= 1 << 0;
		GameWorld.presetNumber = 1;
		GameWorld.unlockedPresets |= 1 << 0;
		GameWorld.challengeNumber = 1;
		GameWorld.chosenChallenges = 0;
		GameWorld.chosenChallenges |= 1 << 0;
		// challengePlayers 3 means two bits set; screen 19 only steps it among 3, 7 and 15, and its bit
		// count later sizes challengeResults.
		GameWorld.challengePlayers = 0;
		GameWorld.challengePlayers |= 1 << 0;
		GameWorld.challengePlayers |= 1 << 1;
		// Two entries matching the two seen bits above, so screens 20 and 21 have a consistent
		// array length before screen 19 resizes them.
		GameWorld.challengeResults = new int[2];
		GameWorld.challengeWins = new byte[2];
		// Cleared here so no action carries over from an earlier session.
		GameWorld.goalReached = 0;

		if (GameWorld.debugMode) {
			for (int i = 0; i < 12; i++) {
				GameWorld.unlockedTutorials |= 1 << i;
				GameWorld.unlockedMissions |= 1 << i;
				GameWorld.unlockedPresets |= 1 << i;
			}
		}
	}

	/**
	 * Only asks the VM to collect garbage; whether anything is freed is up to the runtime.
	 */
	public static void collectGarbage() {
		System.gc();
	}

	/**
	 * Upper-cases one char at a time within Latin-1, as CLDC does; the language texts are single
	 * byte, and Java SE's toUpperCase would turn 0xFF into U+0178 and 0xDF into "SS", which the
	 * fonts do not hold.
	 */
	static String upperCase(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] >= 'a' && c[i] <= 'z' || c[i] >= 0xE0 && c[i] <= 0xFE && c[i] != 0xF7)
				c[i] -= 32;
		}
		return new String(c);
	}

	/**
	 * Repaints the full display for screenId: a shared background fill, one case per screen, then
	 * the overlay when GameScreen.paused. Any exception thrown while drawing is caught and dropped
	 * at the end, so a frame can finish partly drawn.
	 */
	public final void paint(Graphics g) {
		int w = canvas.screenWidth;
		int h = canvas.screenHeight;
		String txt = new String();

		// Blink flags flip before drawing so every check within one frame sees the same phase.
		updateBlink();

		try {
			g.setColor(92, 81, 186);
			g.fillRect(0, 0, w, h);

			// While the overlay is up, both blink flags are held false so no highlight flashes
			// under it.
			if (GameScreen.paused) {
				blinkOn = false;
				blinkHigh = false;
			}

			switch (screenId) {
			// Screen 126 draws the centred splash only for one gameSelect value; otherwise it
			// shows the plain background and the next icon. Any confirm key returns to menu screen
			// 1.
			case 126:
				if (GameScreen.gameSelect.equals("gmgwo")) {
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
					// Centred by subtracting half the image size from half the screen size on each
					// axis.
					g.drawImage(GameWorld.carrierSplashImage, (w >> 1) - (GameWorld.carrierSplashImage.getWidth() >> 1), (h >> 1)
							- (GameWorld.carrierSplashImage.getHeight() >> 1), 0);
				}
				gameWorld.drawForwardIcon(g);
				break;
			// Screen 127 is the exit screen: a centred image on black plus the localised link
			// name, upper-cased and wrapped.
			case 127:
				g.setColor(0x000000);
				g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				g.drawImage(GameWorld.demoSplashImage, (w >> 1) - (GameWorld.demoSplashImage.getWidth() >> 1), (h >> 1)
						- (GameWorld.demoSplashImage.getHeight() >> 1), 0);
				String linkName;
				String[] lines;
				// languageIndex 0–4 picks a localised link name; any other value uses the first
				// one.
				switch (GameWorld.languageIndex) {
				case 0:
					linkName = GameScreen.linkNameEn.toUpperCase();
					lines = GameWorld.wrapText(GameWorld.smallFontSolid, linkName, 150, 70, 2);
					break;
				case 1:
					linkName = GameScreen.linkNameFr.toUpperCase();
					lines = GameWorld.wrapText(GameWorld.smallFontSolid, linkName, 150, 70, 2);
					break;
				case 2:
					linkName = GameScreen.linkNameIt.toUpperCase();
					lines = GameWorld.wrapText(GameWorld.smallFontSolid, linkName, 150, 70, 2);
					break;
				case 3:
					linkName = GameScreen.linkNameDe.toUpperCase();
					lines = GameWorld.wrapText(GameWorld.smallFontSolid, linkName, 150, 70, 2);
					break;
				case 4:
					linkName = GameScreen.linkNameEs.toUpperCase();
					lines = GameWorld.wrapText(GameWorld.smallFontSolid, linkName, 150, 70, 2);
					break;
				default:
					linkName = GameScreen.linkNameEn.toUpperCase();
					lines = GameWorld.wrapText(GameWorld.smallFontSolid, linkName, 150, 70, 2);
					break;
				}
				// The last wrapText entry is never drawn; lines sit 9 px apart inside the
				// description box anchored at colX[2], colY[2].
				for (int li = 0; li < lines.length - 1; li++) {
					GameWorld.smallFontSolid.drawText(g, lines[li], colX[2] + 4, colY[2] + 4 + li * 9);
				}
				gameWorld.drawForwardIcon(g);
				break;
			// Screens 0 and 1 share the main menu. The four GameWorld mode flags are cleared every
			// frame here, so any mode chosen elsewhere is reset on return to this menu.
			case 0: // Main menu
			case 1:
				GameWorld.tutorialMode = false;
				GameWorld.missionMode = false;
				GameWorld.presetMode = false;
				GameWorld.challengeMode = false;
				drawClouds(g);
				g.drawImage(GameWorld.titleImage, 5, 3, 20);
				if (GameScreen.gameSelect.equals("demo")) {
					txt = GameWorld.stringTable[4];
					GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							GameWorld.titleImage.getHeight() - 2);
				}
				// Only five tiles come from mainMenuTiles; in the six-tile layout the sixth slot
				// shows carrierIconImage instead.
				for (int mIdx = 0; mIdx < 5; mIdx++) {
					if (GameWorld.carrierIconImage != null) {
						GameWorld.mainMenuTiles.paintTile(g, mIdx, menuX6[mIdx], menuY6[mIdx]);
					} else {
						GameWorld.mainMenuTiles.paintTile(g, mIdx, menuX[mIdx], menuY[mIdx]);
						// The demo build stipples tile 1, which leads to screen 3 where demo
						// blocks both choices.
						if (GameScreen.gameSelect.equals("demo") && mIdx == 1) {
							GameWorld.mainMenuStippleTiles.paintTile(g, 0, menuX[mIdx], menuY[mIdx]);
						}
					}
				}
				if (GameWorld.carrierIconImage != null) {
					g.drawImage(GameWorld.carrierIconImage, menuX6[5], menuY6[5], 0);
				}
				// The highlight tile is offset 4 px up and left so it frames the selected tile.
				if (blinkOn) {
					if (GameWorld.carrierIconImage != null) {
						GameWorld.mainMenuTilesHighlight.paintTile(g, 0, menuX6[menuIndex] - 4,
								menuY6[menuIndex] - 4);
					} else {
						GameWorld.mainMenuTilesHighlight.paintTile(g, 0, menuX[menuIndex] - 4,
								menuY[menuIndex] - 4);
					}
				}
				// Caption: the confirm prompt while pending, else stringTable[9 + menuIndex] for
				// tiles 0–4, else the localised link name for tile 5.
				if (confirmPending) {
					txt = GameWorld.stringTable[125];
				} else {
					if (menuIndex < 5) {
						txt = GameWorld.stringTable[9 + menuIndex];
					} else {
						switch (GameWorld.languageIndex) {
						case 0:
							txt = GameScreen.linkNameEn;
							break;
						case 1:
							txt = GameScreen.linkNameFr;
							break;
						case 2:
							txt = GameScreen.linkNameIt;
							break;
						case 3:
							txt = GameScreen.linkNameDe;
							break;
						case 4:
							txt = GameScreen.linkNameEs;
							break;
						default:
							txt = GameScreen.linkNameEn;
							break;
						}
					}
				}
				// Centring used throughout: half the screen width minus half the measured text
				// width.
				GameWorld.menuFont.drawText(g, txt,
						(w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1), 188);
				gameWorld.drawBackIcon(g);
				gameWorld.drawForwardIcon(g);
				break;
			// Screen 19: five rows toggling chosenChallenges plus a sixth box showing how many challengePlayers
			// are set.
			case 19:
				g.setColor(0x670000);
				g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				g.setColor(0xFFFFFF);
				txt = GameWorld.stringTable[19];
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						4);
				for (int idx = 0; idx < 5; idx++) {
					g.setColor(0x5A2F43);
					// Rows are stacked 13 px apart around the screen centre, each with a wide
					// label box and a square tick box.
					g.fillRect(canvas.halfWidth - 55, canvas.halfHeight - 38 + idx * 13 + 0, 91, 9);
					g.setColor(0x8C8C8C);
					g.drawRect(canvas.halfWidth - 55, canvas.halfHeight - 38 + idx * 13 + 0, 91, 9);
					g.setColor(0x5A2F43);
					g.fillRect(canvas.halfWidth + 43, canvas.halfHeight - 40 + idx * 13 + 0, 12, 12);
					g.setColor(0x8C8C8C);
					g.drawRect(canvas.halfWidth + 43, canvas.halfHeight - 40 + idx * 13 + 0, 12, 12);
					// The blinking white frame marks the focused tick box.
					if (selectedSetting == idx && blinkOn) {
						g.setColor(0xFFFFFF);
						g.drawRect(canvas.halfWidth + 43, canvas.halfHeight - 40 + idx * 13 + 0, 12, 12);
					}
					if (selectedSetting == idx) {
						GameWorld.updownArrowSprites.paintTile(g, 2, canvas.halfWidth - 60,
								canvas.halfHeight - 40 + idx * 13 + 0);
						GameWorld.updownArrowSprites.paintTile(g, 3, canvas.halfWidth + 58,
								canvas.halfHeight - 40 + idx * 13 + 0);
					}
					// A tick marks each row whose bit is set in chosenChallenges.
					if ((GameWorld.chosenChallenges & 1 << idx) == 1 << idx) {
						g.drawImage(GameWorld.tickIcon, canvas.halfWidth + 45,
								canvas.halfHeight - 38 + idx * 13 + 0, 0);
					}
					txt = new StringBuffer().append(GameWorld.stringTable[61]).append(" ").append(idx + 1)
							.toString();
					GameWorld.smallFontSolid.drawText(g, txt, canvas.halfWidth - 53,
							canvas.halfHeight - 37 + idx * 13 + 0);
				}
				g.setColor(0x5A2F43);
				g.fillRect(canvas.halfWidth - 21, canvas.halfHeight + 29 + 0, 39, 26);
				g.setColor(0x8C8C8C);
				g.drawRect(canvas.halfWidth - 21, canvas.halfHeight + 29 + 0, 39, 26);
				// Setting 5 is the lower box holding the challengePlayers icons; its caption changes when
				// focused.
				if (selectedSetting == 5 && blinkOn) {
					g.setColor(0xFFFFFF);
					g.drawRect(canvas.halfWidth - 21, canvas.halfHeight + 29 + 0, 39, 26);
				}
				if (selectedSetting == 5) {
					GameWorld.updownArrowSprites.paintTile(g, 2, canvas.halfWidth - 31,
							canvas.halfHeight + 39 + 0);
					GameWorld.updownArrowSprites.paintTile(g, 3, canvas.halfWidth + 26,
							canvas.halfHeight + 39 + 0);
					txt = GameWorld.stringTable[31];
					GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							h - 20);
				} else {
					txt = GameWorld.stringTable[29];
					GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							h - 20);
				}
				// One worm icon per set bit among the low four of challengePlayers: 3 shows two icons, 7
				// three, 15 four.
				for (int i = 0; i < 4; i++) {
					if ((GameWorld.challengePlayers & 1 << i) == 1 << i) {
						GameWorld.wormSprites.paintTile(g, 1, canvas.halfWidth - 20 + i * 5,
								canvas.halfHeight + 28 + 0);
					}
				}
				// Next appears only while some row is owned, the same test update applies before
				// accepting a confirm.
				if (GameWorld.chosenChallenges > 0) {
					gameWorld.drawForwardIcon(g);
				}
				gameWorld.drawBackIcon(g);
				break;
			// Screen 2: four tiles reusing the main menu positions 10 px lower. Frames 5–8 are
			// painted out of order so each optionIndex has its own caption below.
			case 2:
				GameWorld.tutorialMode = false;
				GameWorld.missionMode = false;
				GameWorld.presetMode = false;
				GameWorld.challengeMode = false;
				drawClouds(g);
				g.drawImage(GameWorld.titleImage, 5, 3, 20);
				GameWorld.mainMenuTiles.paintTile(g, 6, menuX[0], menuY[0] + 10);
				GameWorld.mainMenuTiles.paintTile(g, 5, menuX[1], menuY[1] + 10);
				GameWorld.mainMenuTiles.paintTile(g, 8, menuX[2], menuY[2] + 10);
				GameWorld.mainMenuTiles.paintTile(g, 7, menuX[3], menuY[3] + 10);
				// Demo stipples options 1–3; option 0 stays usable, matching update where only
				// option 0 works in demo.
				if (GameScreen.gameSelect.equals("demo")) {
					GameWorld.mainMenuStippleTiles.paintTile(g, 0, menuX[1], menuY[1] + 10);
					GameWorld.mainMenuStippleTiles.paintTile(g, 0, menuX[2], menuY[2] + 10);
					GameWorld.mainMenuStippleTiles.paintTile(g, 0, menuX[3], menuY[3] + 10);
				}
				if (blinkOn) {
					GameWorld.mainMenuTilesHighlight.paintTile(g, 0, menuX[optionIndex] - 4,
							menuY[optionIndex] + 10 - 4);
				}
				// Captions 14, 17, 15, 16 for options 0–3; 17, 15 and 16 are also the titles of
				// screens 7, 6 and 8 that options 1, 2 and 3 open.
				switch (optionIndex) {
				case 0:
					txt = GameWorld.stringTable[14];
					break;
				case 1:
					txt = GameWorld.stringTable[17];
					break;
				case 2:
					txt = GameWorld.stringTable[15];
					break;
				case 3:
					txt = GameWorld.stringTable[16];
					break;
				}
				GameWorld.menuFont.drawText(g, txt,
						(w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1), 188);
				gameWorld.drawBackIcon(g);
				gameWorld.drawForwardIcon(g);
				break;
			// Screen 3: two tiles 30 px below the main menu rows, captioned 18 and 19; 19 is also
			// the title of screen 19 opened by option 1.
			case 3:
				GameWorld.tutorialMode = false;
				GameWorld.missionMode = false;
				GameWorld.presetMode = false;
				GameWorld.challengeMode = false;
				drawClouds(g);
				g.drawImage(GameWorld.titleImage, 5, 3, 20);
				GameWorld.mainMenuTiles.paintTile(g, 9, menuX[0], menuY[0] + 30);
				GameWorld.mainMenuTiles.paintTile(g, 10, menuX[1], menuY[1] + 30);
				if (GameScreen.gameSelect.equals("demo")) {
					GameWorld.mainMenuStippleTiles.paintTile(g, 0, menuX[0], menuY[0] + 30);
					GameWorld.mainMenuStippleTiles.paintTile(g, 0, menuX[1], menuY[1] + 30);
				}
				if (blinkOn) {
					GameWorld.mainMenuTilesHighlight.paintTile(g, 0, menuX[sideIndex] - 4,
							menuY[sideIndex] + 30 - 4);
				}
				switch (sideIndex) {
				case 0:
					txt = GameWorld.stringTable[18];
					break;
				case 1:
					txt = GameWorld.stringTable[19];
					break;
				}
				GameWorld.menuFont.drawText(g, txt,
						(w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1), 188);
				gameWorld.drawBackIcon(g);
				gameWorld.drawForwardIcon(g);
				break;
			// Layout: team rows 20 px apart, each with a type box (cursor 0–3), a colour square
			// (8–11) and a count box (12–15); below them the remaining-worm row, the toggle image
			// (17) and four setting icons (18–21).
			case 4: // Team setup screen
				// While adjusting, the highlight is forced on so the edited box never blinks out.
				if (adjusting) {
					blinkOn = true;
				}
				g.setColor(0x670000);
				g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				g.setColor(0xFFFFFF);
				txt = GameWorld.stringTable[10];
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						4);
				for (int i = 0; i < 4; i++) {
					g.setColor(0x8C8C8C);
					g.drawRect(18, 24 + i * 20, 75, 18);
					g.setColor(0x5A2F43);
					g.fillRect(19, 24 + i * 20 + 1, 74, 17);
					if (cursorPos == i && blinkOn) {
						g.setColor(0xFFFFFF);
						g.drawRect(18, 24 + i * 20, 75, 18);
					}
					g.setColor(0xFFFFFF);
					// Team type 9 marks an unused team, which gets no label and no count icons;
					// types 0–8 index labelStrings in steps of 5.
					if (GameWorld.teamIds[i] < 9) {
						GameWorld.smallFontSolid.drawText(g, gameWorld.labelStrings[GameWorld.teamIds[i] * 5],
								20, 24 + i * 20 + 6);
					}
				}
				for (int i = 0; i < 4; i++) {
					// Up and down arrows appear around the focused box only while adjusting.
					if (cursorPos == i && blinkOn) {
						if (adjusting) {
							GameWorld.updownArrowSprites.paintTile(g, 0, 48, 24 + i * 20 - 8);
							GameWorld.updownArrowSprites.paintTile(g, 1, 48, 24 + i * 20 + 20);
						}
					}
				}
				for (int i = 0; i < 4; i++) {
					// Types 0–3 show H and types 4–8 show type minus 3, so type 6 reads 3.
					switch (GameWorld.teamIds[i]) {
					case 0:
					case 1:
					case 2:
					case 3:
						GameWorld.smallFontSolid.drawText(g, "H", 96, 24 + i * 20 + 2);
						break;
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						GameWorld.smallFontSolid.drawText(g, new StringBuffer().append(GameWorld.teamIds[i] - 3).toString(), 96, 24 + i * 20 + 2);
						break;
					default:
						break;
					}
				}
				for (int i = 0; i < 4; i++) {
					g.setColor(0x8C8C8C);
					g.drawRect(106, 24 + i * 20, 9, 9);
					// teamAlliances selects from colorValues; screen 4 cycles it over 0–3.
					g.setColor(GameWorld.colorValues[GameWorld.teamAlliances[i]]);
					g.fillRect(107, 24 + i * 20 + 1, 8, 8);
					if (cursorPos == i + 8 && blinkOn) {
						g.setColor(0xFFFFFF);
						g.drawRect(106, 24 + i * 20, 9, 9);
					}
				}
				for (int i = 0; i < 4; i++) {
					g.setColor(0x8C8C8C);
					g.drawRect(117, 24 + i * 20, 40, 18);
					if (cursorPos == i + 12 && blinkOn) {
						g.setColor(0xFFFFFF);
						g.drawRect(117, 24 + i * 20, 40, 18);
					}
					if (GameWorld.teamIds[i] < 9) {
						for (int j = 0; j < GameWorld.teamSizes[i]; j++) {
							GameWorld.wormSprites.paintTile(g, 1, 117 + j * 5, 24 + i * 20 - 5);
						}
					}
				}
				// At most 9 worms are shared between teams; this row shows what is left, so counts
				// 3, 2, 0, 0 leave 4 icons.
				int totalUsed = GameWorld.teamSizes[0] + GameWorld.teamSizes[1] + GameWorld.teamSizes[2] + GameWorld.teamSizes[3];
				for (int i = 0; i < 9 - totalUsed; i++) {
					GameWorld.wormSprites.paintTile(g, 1, 18 + i * 6, 109);
				}
				for (int i = 0; i < 1; i++) {
					g.setColor(0x8C8C8C);
					g.drawRect(106, 108, 51, 31);
					g.setColor(0x4A88F3);
					g.fillRect(107, 109, 50, 30);
					if (cursorPos == 17 && blinkOn) {
						g.setColor(0xFFFFFF);
						g.drawRect(106, 108, 51, 31);
					}
					// The toggle image reflects GameWorld.altTerrainType, flipped by the confirm key at
					// cursor 17.
					if (GameWorld.altTerrainType) {
						g.drawImage(GameWorld.terrainTypeIcons[1], 107, 109, 0);
					} else {
						g.drawImage(GameWorld.terrainTypeIcons[0], 107, 109, 0);
					}
				}
				for (int i = 0; i < 4; i++) {
					g.setColor(0x8C8C8C);
					g.drawRect(18 + i * 36, 148, 32, 32);
					if (cursorPos == i + 18 && blinkOn) {
						g.setColor(0xFFFFFF);
						g.drawRect(18 + i * 36, 148, 32, 32);
					}
					// Icons are stored 6 per setting slot, so slot i shows entry value + 6*i; slot
					// 3 shows a theme tile instead.
					switch (i) {
					case 0:
						g.drawImage(GameWorld.multiplayerSettingsIcons[GameWorld.turnLengthIndex + 6 * i], 18 + i * 36 + 1, 149, 0);
						break;
					case 1:
						g.drawImage(GameWorld.multiplayerSettingsIcons[GameWorld.matchLengthIndex + 6 * i], 18 + i * 36 + 1, 149, 0);
						break;
					case 2:
						g.drawImage(GameWorld.multiplayerSettingsIcons[GameWorld.startHealthIndex + 6 * i], 18 + i * 36 + 1, 149, 0);
						break;
					case 3:
						// The clip limits the theme image to a 31 px square, and drawing it 32 px
						// to the left shows its second 32 px column.
						g.setClip(18 + i * 36 + 1, 149, 31, 31);
						switch (GameWorld.themeChoice) {
						case 0:
							g.drawImage(GameWorld.theme1Tile, 18 + i * 36 + 1 - 32, 149, 0);
							break;
						case 1:
							g.drawImage(GameWorld.theme2Tile, 18 + i * 36 + 1 - 32, 149, 0);
							break;
						case 2:
							g.drawImage(GameWorld.theme3Tile, 18 + i * 36 + 1 - 32, 149, 0);
							break;
						case 3:
							g.drawImage(GameWorld.theme4Tile, 18 + i * 36 + 1 - 32, 149, 0);
							break;
						default:
							break;
						}
						// The clip is reset to the full screen so later drawing is not cut off.
						g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
						break;
					default:
						break;
					}
				}
				// Caption for the focused element; cursor 18–21 map to strings 25–28, and
				// positions without a case draw none.
				switch (cursorPos) {
				case 0:
				case 1:
				case 2:
				case 3:
					txt = GameWorld.stringTable[100];
					drawCaption(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							h);
					break;
				case 8:
				case 9:
				case 10:
				case 11:
					txt = GameWorld.stringTable[101];
					drawCaption(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							h);
					break;
				case 12:
				case 13:
				case 14:
				case 15:
					txt = GameWorld.stringTable[102];
					drawCaption(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							h);
					break;
				case 17:
					if (GameWorld.altTerrainType) {
						txt = GameWorld.stringTable[103];
					} else {
						txt = GameWorld.stringTable[104];
					}
					drawCaption(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							h);
					break;
				case 18:
				case 19:
				case 20:
				case 21:
					txt = GameWorld.stringTable[25 + (cursorPos - 18)];
					drawCaption(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							h);
					break;
				default:
					break;
				}
				// Next shows only when hasValidTeams passes; that call also clamps team counts, so
				// this runs every frame.
				if (hasValidTeams()) {
					gameWorld.drawForwardIcon(g);
				}
				gameWorld.drawBackIcon(g);
				break;
			// Screen 5: three option rows 40 px apart. Rows 0 and 1 are stippled in demo, matching
			// update where demo can use only row 2; row 2's image follows soundEnabled.
			case 5:
				drawClouds(g);
				txt = GameWorld.stringTable[11];
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						4);
				GameWorld.optionMenuTiles.paintTile(g, 0, (w >> 1) - (GameWorld.optionMenuTiles.frameWidth >> 1), 40);
				GameWorld.optionMenuTiles.paintTile(g, 1, (w >> 1) - (GameWorld.optionMenuTiles.frameWidth >> 1), 80);
				if (GameScreen.gameSelect.equals("demo")) {
					GameWorld.optionMenuStippleTiles.paintTile(g, 0, (w >> 1)
							- (GameWorld.optionMenuTiles.frameWidth >> 1), 40);
					GameWorld.optionMenuStippleTiles.paintTile(g, 0, (w >> 1)
							- (GameWorld.optionMenuTiles.frameWidth >> 1), 80);
				}
				if (GameWorld.soundEnabled) {
					GameWorld.optionMenuTiles.paintTile(g, 2, (w >> 1) - (GameWorld.optionMenuTiles.frameWidth >> 1),
							120);
				} else {
					GameWorld.optionMenuTiles.paintTile(g, 3, (w >> 1) - (GameWorld.optionMenuTiles.frameWidth >> 1),
							120);
				}
				g.setColor(0xFFFFFF);
				if (blinkOn) {
					// The highlight frame sits at y = 40 + 40 * selectedRow, the same spacing as
					// the tiles.
					g.drawRect((w >> 1) - (GameWorld.optionMenuTiles.frameWidth >> 1), 40 + selectedRow * 40,
							GameWorld.optionMenuTiles.frameWidth - 1, GameWorld.optionMenuTiles.frameHeight - 1);
				}
				txt = GameWorld.stringTable[20 + selectedRow];
				String[] desc = GameWorld.wrapText(GameWorld.menuFont, txt, 172, 100, 2);
				for (int li = desc.length - 2; li >= 0; li--) {
					if (GameWorld.languageIndex == 1) {
						GameWorld.menuFont.drawText(g, desc[li], (w >> 1)
								- (GameWorld.menuFont.measureText(desc[li]) >> 1), 188 - (desc.length - 2 - li) * 15 - 16);
					} else {
						GameWorld.menuFont.drawText(g, desc[li], (w >> 1)
								- (GameWorld.menuFont.measureText(desc[li]) >> 1), 188 - (desc.length - 2 - li) * 15);
					}
				}
				gameWorld.drawBackIcon(g);
				gameWorld.drawForwardIcon(g);
				break;
			// Screen 6 browses missionNumber 1–12: the description and the next icon appear only when
			// bit missionNumber - 1 of unlockedMissions is set, otherwise string 99 is shown.
			case 6:
				g.setColor(0x670000);
				g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				g.setColor(0xFFFFFF);
				txt = GameWorld.stringTable[15];
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						4);
				txt = new StringBuffer().append("< ").append(GameWorld.stringTable[32]).append(" ").append(
						GameWorld.missionNumber).append(" >").toString();
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						24);
				txt = GameWorld.stringTable[23];
				GameWorld.menuFont.drawText(g, txt, colX[0], colY[0]);
				drawBox(g, colX[1], colY[1], 80, 21);
				txt = gameWorld.labelStrings[0];
				GameWorld.smallFontSolid.drawText(g, txt, colX[1] + 8, colY[1] + 4);
				drawBox(g, colX[2], colY[2], 159, 94);
				g.setColor(0xFFFFFF);
				String descText;
				// Shift binds looser than minus, so this tests bit missionNumber - 1: missionNumber 3
				// tests bit 2, value 4.
				if ((GameWorld.unlockedMissions & 1 << GameWorld.missionNumber - 1) == 1 << GameWorld.missionNumber - 1) {
					descText = upperCase(GameWorld.stringTable[45 + (GameWorld.missionNumber - 1)]);
				} else {
					descText = GameWorld.stringTable[99];
				}
				String[] descLines = GameWorld.wrapText(GameWorld.smallFontSolid, descText, 150, 70, 2);
				for (int li = 0; li < descLines.length - 1; li++) {
					GameWorld.smallFontSolid.drawText(g, descLines[li], colX[2] + 4, colY[2] + 4 + li * 9);
				}
				if ((GameWorld.unlockedMissions & 1 << GameWorld.missionNumber - 1) == 1 << GameWorld.missionNumber - 1) {
					gameWorld.drawForwardIcon(g);
				}
				gameWorld.drawBackIcon(g);
				break;
			// Screen 7 has the same layout for tutorialNumber against unlockedTutorials, with descriptions
			// starting at string 33.
			case 7:
				g.setColor(0x670000);
				g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				g.setColor(0xFFFFFF);
				txt = GameWorld.stringTable[17];
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						4);
				txt = new StringBuffer().append("< ").append(GameWorld.stringTable[32]).append(" ").append(
						GameWorld.tutorialNumber).append(" >").toString();
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						24);
				txt = GameWorld.stringTable[23];
				GameWorld.menuFont.drawText(g, txt, colX[0], colY[0]);
				drawBox(g, colX[1], colY[1], 80, 21);
				txt = gameWorld.labelStrings[0];
				GameWorld.smallFontSolid.drawText(g, txt, colX[1] + 8, colY[1] + 4);
				drawBox(g, colX[2], colY[2], 159, 94);
				g.setColor(0xFFFFFF);
				if ((GameWorld.unlockedTutorials & 1 << GameWorld.tutorialNumber - 1) == 1 << GameWorld.tutorialNumber - 1) {
					descText = upperCase(GameWorld.stringTable[33 + (GameWorld.tutorialNumber - 1)]);
				} else {
					descText = GameWorld.stringTable[99];
				}
				descLines = GameWorld.wrapText(GameWorld.smallFontSolid, descText, 150, 70, 2);
				for (int li = 0; li < descLines.length - 1; li++) {
					GameWorld.smallFontSolid.drawText(g, descLines[li], colX[2] + 4, colY[2] + 4 + li * 9);
				}
				if ((GameWorld.unlockedTutorials & 1 << GameWorld.tutorialNumber - 1) == 1 << GameWorld.tutorialNumber - 1) {
					gameWorld.drawForwardIcon(g);
				}
				gameWorld.drawBackIcon(g);
				break;
			// Screen 8 browses presetNumber 1–20 against unlockedPresets; when unlocked it lists the
			// teams set by loadTeamPreset, one row per team with count above 0 and one icon per
			// worm.
			case 8:
				g.setColor(0x670000);
				g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				g.setColor(0xFFFFFF);
				txt = GameWorld.stringTable[16];
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						4);
				txt = new StringBuffer().append("< ").append(GameWorld.stringTable[32]).append(" ").append(
						GameWorld.presetNumber).append(" >").toString();
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						24);
				if ((GameWorld.unlockedPresets & 1 << GameWorld.presetNumber - 1) == 1 << GameWorld.presetNumber - 1) {
					for (int i = 0; i < 4; i++) {
						drawBox(g, (w >> 1) - 60, (h >> 1) - 30 + 13 * i, 80, 11);
						drawBox(g, (w >> 1) + 28, (h >> 1) - 30 + 13 * i, 32, 11);
					}
					for (int i = 0; i < 4; i++) {
						if (GameWorld.teamSizes[i] > 0) {
							txt = gameWorld.labelStrings[GameWorld.teamIds[i] * 5];
							GameWorld.smallFontSolid.drawText(g, txt, (w >> 1) - 56, (h >> 1) - 29 + 13 * i);
							for (int j = 0; j < GameWorld.teamSizes[i]; j++) {
								g.drawImage(GameWorld.tinyWormImage, (w >> 1) + 30 + 6 * j, (h >> 1)
										- 32 + 13 * i, 0);
							}
						}
					}
				} else {
					txt = GameWorld.stringTable[99];
					GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							52);
				}
				if ((GameWorld.unlockedPresets & 1 << GameWorld.presetNumber - 1) == 1 << GameWorld.presetNumber - 1) {
					gameWorld.drawForwardIcon(g);
				}
				gameWorld.drawBackIcon(g);
				break;
			// Screen 9 shows the entry chosen on screen 19: number challengeNumber, the name of
			// challengePlayer and description 62 + challengeNumber - 1. It always offers next.
			case 9:
				g.setColor(0x670000);
				g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				g.setColor(0xFFFFFF);
				txt = GameWorld.stringTable[19];
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						4);
				txt = new StringBuffer().append(GameWorld.stringTable[61]).append(" ").append(
						GameWorld.challengeNumber).toString();
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						24);
				txt = GameWorld.stringTable[23];
				GameWorld.menuFont.drawText(g, txt, colX[0], colY[0]);
				drawBox(g, colX[1], colY[1], 80, 21);
				txt = gameWorld.labelStrings[GameWorld.challengePlayer * 5];
				GameWorld.smallFontSolid.drawText(g, txt, colX[1] + 8, colY[1] + 4);
				drawBox(g, colX[2], colY[2], 159, 94);
				g.setColor(0xFFFFFF);
				descText = upperCase(GameWorld.stringTable[62 + (GameWorld.challengeNumber - 1)]);
				descLines = GameWorld.wrapText(GameWorld.smallFontSolid, descText, 150, 70, 2);
				for (int li = 0; li < descLines.length - 1; li++) {
					GameWorld.smallFontSolid.drawText(g, descLines[li], colX[2] + 4, colY[2] + 4 + li * 9);
				}
				gameWorld.drawForwardIcon(g);
				gameWorld.drawBackIcon(g);
				break;
			// Screen 17: three header lines over a scrolling list of GameWorld.scrollText.
			case 17:
				drawClouds(g);
				for (int i = 0; i < 3; i++) {
					switch (i) {
					case 0:
						txt = GameWorld.stringTable[13];
						GameWorld.menuFont.drawText(g, txt, (w >> 1)
								- (GameWorld.menuFont.measureText(txt) >> 1), 4);
						break;
					case 1:
						txt = GameWorld.stringTable[1];
						GameWorld.smallFontSolid.drawText(g, txt, (w >> 1)
								- (GameWorld.smallFontSolid.measureText(txt) >> 1), 19);
						break;
					case 2:
						txt = new StringBuffer().append(GameWorld.stringTable[2]).append(" ").append(
								GameWorld.stringTable[3]).toString();
						GameWorld.smallFontSolid.drawText(g, txt, (w >> 1)
								- (GameWorld.smallFontSolid.measureText(txt) >> 1), 34);
						break;
					default:
						break;
					}
				}
				drawBox(g, 10, 60, 156, 118);
				if (logScroll != 0) {
					GameWorld.updownArrowSprites.paintTile(g, 0, 155, 65);
				}
				// At most 14 lines show. If logScroll went past the end, it is pulled back so the
				// window ends before the last entry; update only bounds it at 0. Example: 20
				// entries and logScroll 10 give endIdx 19 and logScroll 5.
				int endIdx = logScroll + 14;
				if (endIdx > GameWorld.scrollText.length - 1) {
					endIdx = GameWorld.scrollText.length - 1;
					logScroll = endIdx - 14;
				}
				if (endIdx < GameWorld.scrollText.length - 1) {
					GameWorld.updownArrowSprites.paintTile(g, 1, 155, 168);
				}
				int ty = 0;
				for (int i = logScroll; i < endIdx; i++) {
					GameWorld.smallFontSolid.drawText(g, GameWorld.scrollText[i], 14, 64 + ty * 8);
					ty++;
				}
				gameWorld.drawBackIcon(g);
				break;
			// Screen 18: help pages 0–3; the arrows around the title blink to show the page can
			// change.
			case 18:
				drawClouds(g);
				if (blinkOn) {
					txt = new StringBuffer().append("< ").append(GameWorld.stringTable[12]).append(" ").append(
							helpPage + 1).append(" >").toString();
				} else {
					txt = new StringBuffer().append(GameWorld.stringTable[12]).append(" ").append(
							helpPage + 1).toString();
				}
				GameWorld.menuFont.drawText(g, txt,
						(w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1), 4);
				drawBox(g, 10, 30, 156, 148);
				// Page 0 joins strings 113 and 118; pages 1–3 use strings 114–116.
				if (helpPage == 0) {
					descText = new StringBuffer().append(GameWorld.stringTable[113]).append(GameWorld.stringTable[118]).toString();
				} else {
					descText = GameWorld.stringTable[113 + helpPage];
				}
				descText = upperCase(descText);
				// Wrapped to 135 px; the list clamp below handles any number of lines.
				descLines = GameWorld.wrapText(GameWorld.smallFontSolid, descText, 135, 900, 2);
				if (helpScroll != 0) {
					GameWorld.updownArrowSprites.paintTile(g, 0, 155, 35);
				}
				// Same window clamp as the list on screen 17, 14 lines at 10 px spacing.
				endIdx = helpScroll + 14;
				if (endIdx > descLines.length - 1) {
					endIdx = descLines.length - 1;
					helpScroll = endIdx - 14;
				}
				if (endIdx < descLines.length - 1) {
					GameWorld.updownArrowSprites.paintTile(g, 1, 155, 168);
				}
				ty = 0;
				for (int i = helpScroll; i < endIdx; i++) {
					GameWorld.smallFontSolid.drawText(g, descLines[i], 14, 34 + ty * 10);
					ty++;
				}
				gameWorld.drawBackIcon(g);
				break;
			// Screen 10: one top name field and four numbered player fields, each showing its 8
			// buffer characters 10 px apart.
			case 10: // Player name entry
				g.setColor(0x670000);
				g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				txt = GameWorld.stringTable[20];
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						4);
				g.setColor(0x8C8C8C);
				g.drawRect(70, 48, 81, 11);
				g.setColor(0x5A2F43);
				g.fillRect(71, 49, 80, 10);
				g.setColor(0xFFFF00);
				txt = GameWorld.stringTable[23];
				GameWorld.menuFont.drawText(g, txt, 1, 48);
				for (int i = 0; i < 8; i++) {
					txt = new StringBuffer().append(playerNames[0].charAt(i)).toString();
					GameWorld.smallFontSolid.drawText(g, txt, 71 + i * 10 + 2, 49);
				}
				if (nameRow == 0 && blinkOn) {
					g.setColor(0xFFFFFF);
					g.drawRect(70, 48, 81, 11);
				}
				for (int i = 0; i < 4; i++) {
					g.setColor(0x8C8C8C);
					g.drawRect(70, 76 + i * 28, 81, 11);
					g.setColor(0x5A2F43);
					g.fillRect(71, 76 + i * 28 + 1, 80, 10);
					g.setColor(0xFFFF00);
					for (int j = 0; j < 8; j++) {
						txt = new StringBuffer().append(playerNames[i + 1].charAt(j)).toString();
						GameWorld.smallFontSolid.drawText(g, txt, 71 + j * 10 + 2, 76 + i * 28 + 1);
					}
					txt = new StringBuffer().append(GameWorld.stringTable[24]).append(" ").append(i + 1).toString();
					GameWorld.menuFont.drawText(g, txt, 1, 76 + i * 28 + 1);
					if (nameRow == i + 1 && blinkOn) {
						g.setColor(0xFFFFFF);
						g.drawRect(70, 76 + i * 28, 81, 11);
					}
				}
				// Edit cursor: a 10 px cell at nameCol whose colour alternates with blinkHigh,
				// with arrows above and below; row 0 uses its own fixed y.
				if (editingName) {
					if (blinkHigh) {
						g.setColor(0xFFFFFF);
					} else {
						g.setColor(0xFFFF00);
					}
					if (nameRow != 0) {
						g.drawRect(70 + nameCol * 10, 76 + (nameRow - 1) * 28, 10, 11);
						GameWorld.updownArrowSprites.paintTile(g, 0, 70 + nameCol * 10, 76 + (nameRow - 1) * 28 - 8);
						GameWorld.updownArrowSprites.paintTile(g, 1, 70 + nameCol * 10, 76 + (nameRow - 1) * 28 + 14);
					} else {
						g.drawRect(70 + nameCol * 10, 48, 10, 11);
						GameWorld.updownArrowSprites.paintTile(g, 0, 70 + nameCol * 10, 40);
						GameWorld.updownArrowSprites.paintTile(g, 1, 70 + nameCol * 10, 62);
					}
				}
				gameWorld.drawForwardIcon(g);
				break;
			// Screens 11, 14 and 15 are the three weapon grid modes 1, 0 and 2.
			case 11: // Weapon grid editor
				drawWeaponGrid(g, (byte) 1);
				break;
			// Screens 12, 13 and 16 draw only a back icon over the background.
			case 12:
				gameWorld.drawBackIcon(g);
				break;
			case 13:
				gameWorld.drawBackIcon(g);
				break;
			case 14:
				drawWeaponGrid(g, (byte) 0);
				break;
			case 15:
				drawWeaponGrid(g, (byte) 2);
				break;
			case 16:
				gameWorld.drawBackIcon(g);
				break;
			// Screen 20 lists each entry: its label, time left as 120 minus challengeResults, and one
			// star per challengeWins. -1 shows ... and -2 shows X, so challengeResults 45 reads 75 SEC.
			case 20:
				g.setColor(0x670000);
				g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				g.setColor(0xFFFFFF);
				txt = GameWorld.stringTable[67];
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						4);
				for (int i = 0; i < GameWorld.challengeResults.length; i++) {
					drawBox(g, (w >> 1) - 62, (h >> 1) - 30 + 13 * i, 48, 11);
					drawBox(g, (w >> 1) - 12, (h >> 1) - 30 + 13 * i, 35, 11);
					drawBox(g, (w >> 1) + 25, (h >> 1) - 30 + 13 * i, 35, 11);
				}
				for (int i = 0; i < GameWorld.challengeResults.length; i++) {
					txt = gameWorld.labelStrings[i * 5];
					GameWorld.smallFontSolid.drawText(g, txt, (w >> 1) - 58, (h >> 1) - 29 + 13 * i);
					txt = new StringBuffer().append(120 - GameWorld.challengeResults[i]).append(" SEC").toString();
					if (GameWorld.challengeResults[i] == -1) {
						txt = "...";
					}
					if (GameWorld.challengeResults[i] == -2) {
						txt = "X";
					}
					GameWorld.smallFontSolid.drawText(g, txt, (w >> 1) - 9, (h >> 1) - 29 + 13 * i);
					for (int j = 0; j < GameWorld.challengeWins[i]; j++) {
						g.drawImage(GameWorld.tinyStarImage, (w >> 1) + 27 + 6 * j, (h >> 1) - 32
								+ 13 * i, 0);
					}
				}
				gameWorld.drawForwardIcon(g);
				gameWorld.drawBackIcon(g);
				break;
			// Screen 21 ranks entries by challengeWins, highest first, through sortByValue on an
			// index and value copy.
			case 21:
				g.setColor(0x670000);
				g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				g.setColor(0xFFFFFF);
				txt = GameWorld.stringTable[68];
				GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
						4);
				for (int i = 0; i < GameWorld.challengeResults.length; i++) {
					drawBox(g, (w >> 1) - 60, (h >> 1) - 30 + 13 * i, 80, 11);
					drawBox(g, (w >> 1) + 24, (h >> 1) - 30 + 13 * i, 35, 11);
				}
				byte[][] sorted = new byte[GameWorld.challengeResults.length][2];
				for (int i = 0; i < GameWorld.challengeResults.length; i++) {
					sorted[i][0] = (byte) i;
					sorted[i][1] = GameWorld.challengeWins[i];
				}
				sortByValue(sorted);
				for (int i = 0; i < sorted.length; i++) {
					txt = gameWorld.labelStrings[sorted[i][0] * 5];
					GameWorld.smallFontSolid.drawText(g, txt, (w >> 1) - 56, (h >> 1) - 29 + 13 * i);
					for (int j = 0; j < sorted[i][1]; j++) {
						g.drawImage(GameWorld.tinyStarImage, (w >> 1) + 26 + 6 * j, (h >> 1) - 32
								+ 13 * i, 0);
					}
				}
				// A strict lead for the first entry shows string 69 and its label; a tie at the
				// top shows string 70. Screen 19 sizes these arrays from challengePlayers, which it steps
				// among 3, 7 and 15, so there are 2–4 entries.
				if (sorted[0][1] > sorted[1][1]) {
					txt = GameWorld.stringTable[69];
					GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							(h >> 1) + 30);
					txt = gameWorld.labelStrings[sorted[0][0] * 5];
					GameWorld.smallFontSolid.drawText(g, txt, (w >> 1) - (GameWorld.smallFontSolid.measureText(txt) >> 1),
							(h >> 1) + 50);
				} else {
					txt = GameWorld.stringTable[70];
					GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1),
							(h >> 1) + 30);
				}
				gameWorld.drawForwardIcon(g);
				break;
			default:
				break;
			}
			// Drawn last so it covers whatever the screen case painted.
			if (GameScreen.paused) {
				drawPauseOverlay(g);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs before a match starts from screen 4. If any neighbouring pair in the cycle 0-1-2-3-0
	 * shares a colour, the order is kept; otherwise teams 2 and 3 swap. Example: colours 0, 1, 0,
	 * 1 have no equal neighbours and become 0, 1, 1, 0.
	 */
	private void checkTeamOrder() {
		if (GameWorld.teamAlliances[0] == GameWorld.teamAlliances[3]) {
			return;
		}
		if (GameWorld.teamAlliances[0] == GameWorld.teamAlliances[1]) {
			return;
		}
		if (GameWorld.teamAlliances[1] == GameWorld.teamAlliances[2]) {
			return;
		}
		if (GameWorld.teamAlliances[2] == GameWorld.teamAlliances[3]) {
			return;
		}
		swapLastTwoTeams();
	}

	/**
	 * Type, colour and count move together so each team keeps its own settings after the swap.
	 */
	private void swapLastTwoTeams() {
		int type = GameWorld.teamIds[3];
		int colorIdx = GameWorld.teamAlliances[3];
		int count = GameWorld.teamSizes[3];
		GameWorld.teamIds[3] = GameWorld.teamIds[2];
		GameWorld.teamAlliances[3] = GameWorld.teamAlliances[2];
		GameWorld.teamSizes[3] = GameWorld.teamSizes[2];
		GameWorld.teamIds[2] = type;
		GameWorld.teamAlliances[2] = colorIdx;
		GameWorld.teamSizes[2] = count;
	}

	public static void setScreen(int screenId) {
		PlayScreen.screenId = screenId;
	}

	/**
	 * Handles one key event per call. Keys 1, 2, 4 and 8 are compared by equality and 16, 256 and
	 * 512 by bit test, so a combined state only triggers the bit-tested actions.
	 */
	public final void update() {
		if (!GameScreen.paused) {
			if (BaseCanvas.inputPending == 1) {
				switch (screenId) {
				// Any confirm key leaves splash 126 for menu screen 1 with all cursors reset.
				case 126:
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						screenId = 1;
						resetMenu();
					}
					break;
				case 127:
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						// linkBrowser "FALSE" just quits; otherwise the localised URL is requested
						// through the MIDlet's platformRequest and the app quits, also when that
						// request throws.
						if (GameScreen.linkBrowser.equals("FALSE")) {
							canvas.quit();
						} else {
							try {
								switch (GameWorld.languageIndex) {
								case 0:
									SPLGameMIDlet.platformRequest(GameScreen.urlEn);
									break;
								case 1:
									SPLGameMIDlet.platformRequest(GameScreen.urlFr);
									break;
								case 2:
									SPLGameMIDlet.platformRequest(GameScreen.urlIt);
									break;
								case 3:
									SPLGameMIDlet.platformRequest(GameScreen.urlDe);
									break;
								case 4:
									SPLGameMIDlet.platformRequest(GameScreen.urlEs);
									break;
								default:
									SPLGameMIDlet.platformRequest(GameScreen.urlEn);
									break;
								}
								canvas.quit();
							} catch (Exception e) {
								canvas.quit();
							}
						}
					}
					break;
				// Bit 256 goes back to screen 3; a confirm key goes on to screen 9.
				case 20:
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 3;
						resetMenu();
					}
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						screenId = 9;
					}
					break;
				// Leaving the final ranking reruns initUnlocks, resetting owned and seen bits and
				// the result arrays for the next round.
				case 21:
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						screenId = 3;
						resetMenu();
						initUnlocks();
					}
					break;
				// Settings are saved on every key event reaching this screen, not only on exit.
				case 16:
					if ((BaseCanvas.keyState & 512) == 512) {
						screenId = 5;
						resetMenu();
					}
					saveSettings();
					break;
				case 19:
					if (BaseCanvas.keyState == 1) {
						// Rows 0–5 wrap at both ends.
						selectedSetting--;
						if (selectedSetting < 0) {
							selectedSetting = 5;
						}
					}
					if (BaseCanvas.keyState == 2) {
						selectedSetting++;
						if (selectedSetting > 5) {
							selectedSetting = 0;
						}
					}
					// For rows 0–4 keys 4 and 8 both flip the row's bit. For row 5 key 4 lowers
					// challengePlayers 15→7→3 and key 8 raises 3→7→15; values outside that chain are left
					// alone.
					if (BaseCanvas.keyState == 4) {
						if (selectedSetting < 5) {
							if ((GameWorld.chosenChallenges & 1 << selectedSetting) == 1 << selectedSetting) {
								GameWorld.chosenChallenges = GameWorld.chosenChallenges & ~(1 << selectedSetting);
							} else {
								GameWorld.chosenChallenges |= 1 << selectedSetting;
							}
						} else {
							if (GameWorld.challengePlayers == 15) {
								GameWorld.challengePlayers = 7;
							} else if (GameWorld.challengePlayers == 7) {
								GameWorld.challengePlayers = 3;
							}
						}
					}
					if (BaseCanvas.keyState == 8) {
						if (selectedSetting < 5) {
							if ((GameWorld.chosenChallenges & 1 << selectedSetting) == 1 << selectedSetting) {
								GameWorld.chosenChallenges = GameWorld.chosenChallenges & ~(1 << selectedSetting);
							} else {
								GameWorld.chosenChallenges |= 1 << selectedSetting;
							}
						} else {
							if (GameWorld.challengePlayers == 3) {
								GameWorld.challengePlayers = 7;
							} else if (GameWorld.challengePlayers == 7) {
								GameWorld.challengePlayers = 15;
							}
						}
					}
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 3;
						resetMenu();
					}
					// Confirm is ignored until at least one row is owned.
					if (GameWorld.chosenChallenges > 0) {
						if ((BaseCanvas.keyState & 16) == 16
								|| (BaseCanvas.keyState & 512) == 512) {
							// Counts set bits among the low four of challengePlayers: 7 gives 3 entries.
							int entryCount = 0;
							for (int idx = 0; idx < 4; idx++) {
								if ((GameWorld.challengePlayers & 1 << idx) == 1 << idx) {
									entryCount++;
								}
							}
							// Fresh arrays start each entry at -1 time and 0 usage; screen 20
							// shows -1 as ...
							GameWorld.challengeResults = new int[entryCount];
							GameWorld.challengeWins = new byte[entryCount];
							for (int idx = 0; idx < GameWorld.challengeResults.length; idx++) {
								GameWorld.challengeResults[idx] = -1;
								GameWorld.challengeWins[idx] = 0;
							}
							// challengeNumber becomes one more than the lowest set bit of chosenChallenges:
							// 0b10100 gives 3. The chosenChallenges > 0 check above means a bit among 0–4
							// is found before the loop ends.
							GameWorld.challengeNumber = 1;
							for (int idx = 0; idx < 5; idx++) {
								if ((GameWorld.chosenChallenges & 1 << GameWorld.challengeNumber - 1) == 1 << GameWorld.challengeNumber - 1) {
									break;
								}
								GameWorld.challengeNumber++;
							}
							showChallengeResults();
						}
					}
					break;
				// Bit 256 goes back to screen 19; confirm sets the mode flags and hands over
				// through canvas.state 11.
				case 9:
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 19;
						resetMenu();
					}
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						GameWorld.missionMode = false;
						GameWorld.tutorialMode = false;
						GameWorld.presetMode = false;
						GameWorld.challengeMode = true;
						canvas.state = 11;
					}
					break;
				case 5:
					// Rows 0–2 wrap at both ends.
					if (BaseCanvas.keyState == 1) {
						selectedRow--;
						if (selectedRow == -1) {
							selectedRow = 2;
						}
					}
					if (BaseCanvas.keyState == 2) {
						selectedRow++;
						if (selectedRow == 3) {
							selectedRow = 0;
						}
					}
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 1;
						resetMenu();
					}
					if ((BaseCanvas.keyState & 512) == 512 || (BaseCanvas.keyState & 16) == 16) {
						// Demo skips rows 0 and 1; row 2 is tested outside this block so it still
						// works in demo.
						if (!GameScreen.gameSelect.equals("demo")) {
							if (selectedRow == 0) {
								// Builds each name as 8 spaces and overwrites the start with the
								// current labelStrings entry; each entry must be at most 8
								// characters for this copy.
								for (int j = 0; j < 5; j++) {
									playerNames[j] = "";
									for (int idx = 0; idx < 8; idx++) {
										playerNames[j] = new StringBuffer().append(playerNames[j]).append(" ").toString();
									}
									char[] nameChars = playerNames[j].toCharArray();
									for (int idx = 0; idx < gameWorld.labelStrings[j].length(); idx++) {
										nameChars[idx] = gameWorld.labelStrings[j].charAt(idx);
									}
									playerNames[j] = new String(nameChars);
								}
							}
							if (selectedRow == 0) {
								screenId = 10;
							}
							// Row 1 opens grid screen 11 loaded from weaponTable column 0, with
							// the title focused.
							if (selectedRow == 1) {
								screenId = 11;
								loadGrid((byte) 0);
								gridCursor = 0;
							}
						}
						// Row 2 toggles soundEnabled. Turning it off clears soundSuspended and stops
						// soundManager; turning it on calls soundManager.playSound(23) unless the overlay
						// is active.
						if (selectedRow == 2
								&& ((BaseCanvas.keyState & 512) == 512
										|| (BaseCanvas.keyState & 16) == 16 || BaseCanvas.keyState == 5)) {
							if (GameWorld.soundEnabled) {
								GameWorld.soundEnabled = false;
								GameWorld.soundSuspended = false;
								gameWorld.soundManager.stopAll();
							} else {
								GameWorld.soundEnabled = true;
								if (!GameScreen.paused) {
									gameWorld.soundManager.playSound(23);
								}
							}
						}
					}
					break;
				case 13:
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 5;
						resetMenu();
					}
					break;
				case 12:
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 5;
						saveSettings();
						resetMenu();
					}
					break;
				// Screen 15 edits weaponTable column 1 with values 0–9 that wrap. At gridCursor 0,
				// keys 4 and 8 store the grid and switch to screens 14 and 11 instead of editing.
				case 15:
					if (BaseCanvas.keyState == 1) {
						gridCursor--;
						if (gridCursor < 0) {
							gridCursor = 12;
						}
					}
					if (BaseCanvas.keyState == 2) {
						gridCursor++;
						if (gridCursor > 12) {
							gridCursor = 0;
						}
					}
					if (BaseCanvas.keyState == 4) {
						if (gridCursor != 0) {
							// gridCursor k edits cell k - 1, since 0 is the title.
							int[] row = PlayScreen.gridCells[gridCursor - 1];
							row[2]--;
							if (PlayScreen.gridCells[gridCursor - 1][2] < 0) {
								PlayScreen.gridCells[gridCursor - 1][2] = 9;
							}
						} else {
							screenId = 14;
							// Cells 0 and 1 hold weaponTable rows 13 and 12, crossed, as loadGrid
							// reads them; rows 2–11 map straight across. Storing before loadGrid
							// keeps edits when switching mode.
							GameWorld.weaponTable[12][1] = (byte) PlayScreen.gridCells[1][2];
							GameWorld.weaponTable[13][1] = (byte) PlayScreen.gridCells[0][2];
							for (int idx = 2; idx < 12; idx++) {
								GameWorld.weaponTable[idx][1] = (byte) PlayScreen.gridCells[idx][2];
							}
							loadGrid((byte) 1);
						}
					}
					if (BaseCanvas.keyState == 8) {
						if (gridCursor != 0) {
							int[] row = PlayScreen.gridCells[gridCursor - 1];
							row[2]++;
							if (PlayScreen.gridCells[gridCursor - 1][2] > 9) {
								PlayScreen.gridCells[gridCursor - 1][2] = 0;
							}
						} else {
							screenId = 11;
							GameWorld.weaponTable[12][1] = (byte) PlayScreen.gridCells[1][2];
							GameWorld.weaponTable[13][1] = (byte) PlayScreen.gridCells[0][2];
							for (int idx = 2; idx < 12; idx++) {
								GameWorld.weaponTable[idx][1] = (byte) PlayScreen.gridCells[idx][2];
							}
							loadGrid((byte) 0);
						}
					}
					// Bit 512 stores the grid, returns to screen 5 and saves.
					if ((BaseCanvas.keyState & 512) == 512) {
						GameWorld.weaponTable[12][1] = (byte) PlayScreen.gridCells[1][2];
						GameWorld.weaponTable[13][1] = (byte) PlayScreen.gridCells[0][2];
						for (int idx = 2; idx < 12; idx++) {
							GameWorld.weaponTable[idx][1] = (byte) PlayScreen.gridCells[idx][2];
						}
						returnToOptions();
						saveSettings();
					}
					break;
				// Screen 14 edits weaponTable column 2 with values 0–5, matching the five crate
				// icons drawn for mode 0.
				case 14:
					if (BaseCanvas.keyState == 1) {
						gridCursor--;
						if (gridCursor < 0) {
							gridCursor = 12;
						}
					}
					if (BaseCanvas.keyState == 2) {
						gridCursor++;
						if (gridCursor > 12) {
							gridCursor = 0;
						}
					}
					if (BaseCanvas.keyState == 4) {
						if (gridCursor != 0) {
							int[] row = PlayScreen.gridCells[gridCursor - 1];
							row[2]--;
							if (PlayScreen.gridCells[gridCursor - 1][2] < 0) {
								PlayScreen.gridCells[gridCursor - 1][2] = 5;
							}
						} else {
							screenId = 11;
							GameWorld.weaponTable[12][2] = (byte) PlayScreen.gridCells[1][2];
							GameWorld.weaponTable[13][2] = (byte) PlayScreen.gridCells[0][2];
							for (int idx = 2; idx < 12; idx++) {
								GameWorld.weaponTable[idx][2] = (byte) PlayScreen.gridCells[idx][2];
							}
							loadGrid((byte) 0);
						}
					}
					if (BaseCanvas.keyState == 8) {
						if (gridCursor != 0) {
							int[] row = PlayScreen.gridCells[gridCursor - 1];
							row[2]++;
							if (PlayScreen.gridCells[gridCursor - 1][2] > 5) {
								PlayScreen.gridCells[gridCursor - 1][2] = 0;
							}
						} else {
							screenId = 15;
							GameWorld.weaponTable[12][2] = (byte) PlayScreen.gridCells[1][2];
							GameWorld.weaponTable[13][2] = (byte) PlayScreen.gridCells[0][2];
							for (int idx = 2; idx < 12; idx++) {
								GameWorld.weaponTable[idx][2] = (byte) PlayScreen.gridCells[idx][2];
							}
							loadGrid((byte) 2);
						}
					}
					if ((BaseCanvas.keyState & 512) == 512) {
						GameWorld.weaponTable[12][2] = (byte) PlayScreen.gridCells[1][2];
						GameWorld.weaponTable[13][2] = (byte) PlayScreen.gridCells[0][2];
						for (int idx = 2; idx < 12; idx++) {
							GameWorld.weaponTable[idx][2] = (byte) PlayScreen.gridCells[idx][2];
						}
						returnToOptions();
						saveSettings();
					}
					break;
				// Screen 11 edits weaponTable column 0 with values -1 to 9, where -1 draws the
				// infinity icon. Example: 9 with key 8 wraps to -1, and -1 with key 4 wraps to 9.
				case 11:
					if (BaseCanvas.keyState == 1) {
						gridCursor--;
						if (gridCursor < 0) {
							gridCursor = 12;
						}
					}
					if (BaseCanvas.keyState == 2) {
						gridCursor++;
						if (gridCursor > 12) {
							gridCursor = 0;
						}
					}
					if (BaseCanvas.keyState == 4) {
						if (gridCursor != 0) {
							int[] cell = PlayScreen.gridCells[gridCursor - 1];
							cell[2]--;
							if (PlayScreen.gridCells[gridCursor - 1][2] < -1) {
								PlayScreen.gridCells[gridCursor - 1][2] = 9;
							}
						} else {
							screenId = 15;
							GameWorld.weaponTable[12][0] = (byte) PlayScreen.gridCells[1][2];
							GameWorld.weaponTable[13][0] = (byte) PlayScreen.gridCells[0][2];
							for (int idx = 2; idx < 12; idx++) {
								GameWorld.weaponTable[idx][0] = (byte) PlayScreen.gridCells[idx][2];
							}
							loadGrid((byte) 2);
						}
					}
					if (BaseCanvas.keyState == 8) {
						if (gridCursor != 0) {
							int[] cell = PlayScreen.gridCells[gridCursor - 1];
							cell[2]++;
							if (PlayScreen.gridCells[gridCursor - 1][2] > 9) {
								PlayScreen.gridCells[gridCursor - 1][2] = -1;
							}
						} else {
							screenId = 14;
							GameWorld.weaponTable[12][0] = (byte) PlayScreen.gridCells[1][2];
							GameWorld.weaponTable[13][0] = (byte) PlayScreen.gridCells[0][2];
							for (int idx = 2; idx < 12; idx++) {
								GameWorld.weaponTable[idx][0] = (byte) PlayScreen.gridCells[idx][2];
							}
							loadGrid((byte) 1);
						}
					}
					if ((BaseCanvas.keyState & 512) == 512) {
						GameWorld.weaponTable[12][0] = (byte) PlayScreen.gridCells[1][2];
						GameWorld.weaponTable[13][0] = (byte) PlayScreen.gridCells[0][2];
						for (int idx = 2; idx < 12; idx++) {
							GameWorld.weaponTable[idx][0] = (byte) PlayScreen.gridCells[idx][2];
						}
						returnToOptions();
						saveSettings();
					}
					break;
				// Screen 6 cycles missionNumber over 1–12. Starting needs its unlockedMissions bit;
				// resetTeams runs first so loadLevelPreset then overrides the teams it lists.
				case 6:
					if (BaseCanvas.keyState == 4) {
						GameWorld.missionNumber--;
						if (GameWorld.missionNumber < 1) {
							GameWorld.missionNumber = 12;
						}
					}
					if (BaseCanvas.keyState == 8) {
						GameWorld.missionNumber++;
						if (GameWorld.missionNumber > 12) {
							GameWorld.missionNumber = 1;
						}
					}
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 2;
						resetMenu();
					}
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						if ((GameWorld.unlockedMissions & 1 << GameWorld.missionNumber - 1) == 1 << GameWorld.missionNumber - 1) {
							GameWorld.tutorialMode = false;
							GameWorld.missionMode = true;
							GameWorld.presetMode = false;
							GameWorld.challengeMode = false;
							GameWorld.resetTeams();
							loadLevelPreset();
							canvas.state = 11;
						}
					}
					break;
				// Screen 7 cycles tutorialNumber over 1–12; a start fixes team 0 to type 0 with one
				// worm and team 1 to type 8 with three.
				case 7:
					if (BaseCanvas.keyState == 4) {
						GameWorld.tutorialNumber--;
						if (GameWorld.tutorialNumber < 1) {
							GameWorld.tutorialNumber = 12;
						}
					}
					if (BaseCanvas.keyState == 8) {
						GameWorld.tutorialNumber++;
						if (GameWorld.tutorialNumber > 12) {
							GameWorld.tutorialNumber = 1;
						}
					}
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 2;
						resetMenu();
					}
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						if ((GameWorld.unlockedTutorials & 1 << GameWorld.tutorialNumber - 1) == 1 << GameWorld.tutorialNumber - 1) {
							GameWorld.tutorialMode = true;
							GameWorld.missionMode = false;
							GameWorld.presetMode = false;
							GameWorld.challengeMode = false;
							GameWorld.teamIds[0] = 0;
							GameWorld.teamSizes[0] = 1;
							GameWorld.teamIds[1] = 8;
							GameWorld.teamSizes[1] = 3;
							canvas.state = 11;
						}
					}
					break;
				// Screen 8 cycles presetNumber over 1–20 and reapplies the preset after each change,
				// so paint always shows the teams for the current entry.
				case 8:
					if (BaseCanvas.keyState == 4) {
						GameWorld.presetNumber--;
						if (GameWorld.presetNumber < 1) {
							GameWorld.presetNumber = 20;
						}
						GameWorld.resetTeams();
						loadTeamPreset();
					}
					if (BaseCanvas.keyState == 8) {
						GameWorld.presetNumber++;
						if (GameWorld.presetNumber > 20) {
							GameWorld.presetNumber = 1;
						}
						GameWorld.resetTeams();
						loadTeamPreset();
					}
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 2;
						resetMenu();
					}
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						if ((GameWorld.unlockedPresets & 1 << GameWorld.presetNumber - 1) == 1 << GameWorld.presetNumber - 1) {
							GameWorld.tutorialMode = false;
							GameWorld.missionMode = false;
							GameWorld.presetMode = true;
							GameWorld.challengeMode = false;
							GameWorld.resetTeams();
							loadTeamPreset();
							canvas.state = 11;
						}
					}
					break;
				// logScroll grows without bound here; paint pulls it back from the end.
				case 17:
					if (BaseCanvas.keyState == 1) {
						logScroll--;
						if (logScroll < 0) {
							logScroll = 0;
						}
					}
					if (BaseCanvas.keyState == 2) {
						logScroll++;
					}
					if ((BaseCanvas.keyState & 256) == 256) {
						logScroll = 0;
						screenId = 1;
						resetMenu();
					}
					break;
				// Changing page resets the scroll; pages 0–3 wrap.
				case 18:
					if (BaseCanvas.keyState == 1) {
						helpScroll--;
						if (helpScroll < 0) {
							helpScroll = 0;
						}
					}
					if (BaseCanvas.keyState == 2) {
						helpScroll++;
					}
					if (BaseCanvas.keyState == 4) {
						helpScroll = 0;
						helpPage--;
						if (helpPage < 0) {
							helpPage = 3;
						}
					}
					if (BaseCanvas.keyState == 8) {
						helpScroll = 0;
						helpPage++;
						if (helpPage > 3) {
							helpPage = 0;
						}
					}
					if ((BaseCanvas.keyState & 256) == 256) {
						helpPage = 0;
						helpScroll = 0;
						screenId = 1;
						resetMenu();
					}
					break;
				// Screen 10: rows 0–4 wrap while not editing.
				case 10:
					if (!editingName) {
						if (BaseCanvas.keyState == 1) {
							nameRow--;
							if (nameRow < 0) {
								nameRow = 4;
							}
						}
						if (BaseCanvas.keyState == 2) {
							nameRow++;
							if (nameRow > 4) {
								nameRow = 0;
							}
						}
					} else {
						if (BaseCanvas.keyState == 1) {
							char c = playerNames[nameRow].charAt(nameCol);
							c++;
							if (c > '\u00df') {
								c = ' ';
							}
							if (c == '!') {
								c = '0';
							}
							if (c == ':') {
								c = '\u00c0';
							}
							char[] nameChars = playerNames[nameRow].toCharArray();
							nameChars[nameCol] = c;
							playerNames[nameRow] = new String(nameChars);
						}
						if (BaseCanvas.keyState == 2) {
							char c = playerNames[nameRow].charAt(nameCol);
							c--;
							if (c == 31) {
								c = '\u00df';
							}
							if (c == '\u00bf') {
								c = '9';
							}
							if (c == '/') {
								c = ' ';
							}
							char[] nameChars = playerNames[nameRow].toCharArray();
							nameChars[nameCol] = c;
							playerNames[nameRow] = new String(nameChars);
						}
						// nameCol is clamped to 0–7 rather than wrapped.
						if (BaseCanvas.keyState == 4) {
							nameCol--;
							if (nameCol < 0) {
								nameCol = 0;
							}
						}
						if (BaseCanvas.keyState == 8) {
							nameCol++;
							if (nameCol > 7) {
								nameCol = 7;
							}
						}
					}
					// Bit 512 commits all five names and returns to screen 5, even in the middle
					// of an edit.
					if ((BaseCanvas.keyState & 512) == 512) {
						for (int idx = 0; idx < 5; idx++) {
							// Trim trailing spaces from each name
							int end = 0;
							// Finds the last non-space in positions 1–7; if all are spaces, end
							// stays 0 and the first character is kept. BOB padded to 8 gives end 2
							// and BOB.
							for (int i = 7; i > 0; i--) {
								if (playerNames[idx].charAt(i) != ' ') {
									end = i;
									break;
								}
							}
							gameWorld.labelStrings[idx] = playerNames[idx].substring(0, end + 1);
						}
						editingName = false;
						screenId = 5;
						saveSettings();
						resetMenu();
					}
					// Key 16 enters or leaves edit mode; entering puts the cursor on the first
					// character.
					if ((BaseCanvas.keyState & 16) == 16) {
						if (!editingName) {
							nameCol = 0;
							editingName = true;
						} else {
							editingName = false;
						}
					}
					break;
				// Screen 4: navigation follows navTable while not adjusting.
				case 4:
					if (!adjusting) {
						if (BaseCanvas.keyState == 1) {
							cursorPos = navTable[cursorPos][0];
						}
						if (BaseCanvas.keyState == 2) {
							cursorPos = navTable[cursorPos][1];
						}
						if (BaseCanvas.keyState == 4) {
							cursorPos = navTable[cursorPos][2];
						}
						if (BaseCanvas.keyState == 8) {
							cursorPos = navTable[cursorPos][3];
						}
					} else {
						// Type changes skip cursor 0, so team 0 keeps its type; cursor 1–3 serves
						// directly as the team index.
						if (BaseCanvas.keyState == 1) {
							if (cursorPos != 0) {
								prevTeamType();
							}
						}
						if (BaseCanvas.keyState == 2) {
							if (cursorPos != 0) {
								nextTeamType();
							}
						}
					}
					// Key 16 acts on the focused element: icons and theme cycle, colours cycle
					// 0–3, the toggle flips, counts step.
					if ((BaseCanvas.keyState & 16) == 16) {
						switch (cursorPos) {
						case 18:
							GameWorld.turnLengthIndex++;
							if (GameWorld.turnLengthIndex >= 6) {
								GameWorld.turnLengthIndex = 0;
							}
							break;
						case 19:
							GameWorld.matchLengthIndex++;
							if (GameWorld.matchLengthIndex >= 6) {
								GameWorld.matchLengthIndex = 0;
							}
							break;
						case 20:
							GameWorld.startHealthIndex++;
							// startHealthIndex has only three values, while turnLengthIndex and matchLengthIndex have six.
							if (GameWorld.startHealthIndex >= 3) {
								GameWorld.startHealthIndex = 0;
							}
							break;
						case 21:
							GameWorld.themeChoice++;
							if (GameWorld.themeChoice >= 4) {
								GameWorld.themeChoice = 0;
							}
							break;
						case 8:
						case 9:
						case 10:
						case 11:
							GameWorld.teamAlliances[cursorPos - 8]++;
							if (GameWorld.teamAlliances[cursorPos - 8] >= 4) {
								GameWorld.teamAlliances[cursorPos - 8] = 0;
							}
							break;
						case 17:
							GameWorld.altTerrainType = !GameWorld.altTerrainType;
							break;
						case 12:
						case 13:
						case 14:
						case 15:
							// Below 9 worms in total the count steps 1–4 and wraps to 1; at 9 it
							// can only drop to 1. Example: total 9 with this team at 3 drops it to
							// 1, freeing 2.
							if (GameWorld.teamSizes[0] + GameWorld.teamSizes[1] + GameWorld.teamSizes[2] + GameWorld.teamSizes[3] < 9) {
								GameWorld.teamSizes[cursorPos - 12]++;
								if (GameWorld.teamSizes[cursorPos - 12] >= 5) {
									GameWorld.teamSizes[cursorPos - 12] = 1;
								}
							} else {
								if (GameWorld.teamSizes[cursorPos - 12] >= 2) {
									GameWorld.teamSizes[cursorPos - 12] = 1;
								}
							}
							break;
						// Type boxes and any other unlisted position toggle adjusting, which hands
						// keys 1 and 2 to the type change above.
						default:
							adjusting = !adjusting;
							break;
						}
					}
					// Start needs hasValidTeams; checkTeamOrder may swap teams 2 and 3 first, and
					// Level.stage is reset to 0.
					if ((BaseCanvas.keyState & 512) == 512 && hasValidTeams()) {
						checkTeamOrder();
						Level.stage = 0;
						canvas.state = 11;
					}
					if ((BaseCanvas.keyState & 256) == 256) {
						adjusting = false;
						screenId = 3;
						resetMenu();
					}
					break;
				// Screen 3: two choices that wrap left and right.
				case 3:
					if (BaseCanvas.keyState == 4) {
						sideIndex--;
						if (sideIndex < 0) {
							sideIndex = 1;
						}
					}
					if (BaseCanvas.keyState == 8) {
						sideIndex++;
						if (sideIndex > 1) {
							sideIndex = 0;
						}
					}
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						if (!GameScreen.gameSelect.equals("demo")) {
							if (sideIndex == 0) {
								GameWorld.missionMode = false;
								GameWorld.tutorialMode = false;
								GameWorld.presetMode = false;
								GameWorld.challengeMode = false;
								GameWorld.resetTeams();
								// Team setup starts with usedTypeMask rebuilt from team 0 only,
								// themeChoice 0 and the cursor on team 1.
								resetSelection();
								GameWorld.themeChoice = 0;
								cursorPos = 1;
								screenId = 4;
							}
							// Choice 1 resets unlock state through initUnlocks before screen 19
							// builds new result arrays.
							if (sideIndex == 1) {
								GameWorld.missionMode = false;
								GameWorld.tutorialMode = false;
								GameWorld.presetMode = false;
								GameWorld.challengeMode = true;
								initUnlocks();
								GameWorld.resetTeams();
								selectedSetting = 0;
								screenId = 19;
							}
						}
					}
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 1;
						resetMenu();
					}
					break;
				case 2:
					// Keys 1 and 2 jump between the two rows by ±2 with wrap: 0 goes to 2 and 3
					// goes to 1.
					if (BaseCanvas.keyState == 1) {
						if (optionIndex < 2) {
							optionIndex += 2;
						} else {
							optionIndex -= 2;
						}
					}
					if (BaseCanvas.keyState == 2) {
						if (optionIndex > 1) {
							optionIndex -= 2;
						} else {
							optionIndex += 2;
						}
					}
					// Keys 4 and 8 step through all four tiles in order, wrapping 0 and 3.
					if (BaseCanvas.keyState == 4) {
						optionIndex--;
						if (optionIndex < 0) {
							optionIndex = 3;
						}
					}
					if (BaseCanvas.keyState == 8) {
						optionIndex++;
						if (optionIndex > 3) {
							optionIndex = 0;
						}
					}
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						switch (optionIndex) {
						case 3:
							if (!GameScreen.gameSelect.equals("demo")) {
								GameWorld.missionMode = false;
								GameWorld.tutorialMode = false;
								GameWorld.presetMode = true;
								GameWorld.challengeMode = false;
								resetSelection();
								GameWorld.resetTeams();
								loadTeamPreset();
								screenId = 8;
							}
							break;
						case 1:
							if (!GameScreen.gameSelect.equals("demo")) {
								GameWorld.missionMode = false;
								GameWorld.tutorialMode = true;
								GameWorld.presetMode = false;
								GameWorld.challengeMode = false;
								resetSelection();
								GameWorld.resetTeams();
								screenId = 7;
							}
							break;
						case 2:
							if (!GameScreen.gameSelect.equals("demo")) {
								GameWorld.missionMode = true;
								GameWorld.tutorialMode = false;
								GameWorld.presetMode = false;
								GameWorld.challengeMode = false;
								resetSelection();
								GameWorld.resetTeams();
								screenId = 6;
							}
							break;
						// Option 0 starts at once with themeChoice -1, a random toggle and two
						// teams of four: type 0 against type 8.
						case 0:
							GameWorld.missionMode = false;
							GameWorld.tutorialMode = false;
							GameWorld.presetMode = false;
							GameWorld.challengeMode = false;
							GameWorld.themeChoice = -1;
							if (gameWorld.randomRange(0, 1) == 1) {
								GameWorld.altTerrainType = true;
							} else {
								GameWorld.altTerrainType = false;
							}
							GameWorld.resetTeams();
							GameWorld.teamIds[0] = 0;
							GameWorld.teamSizes[0] = 4;
							GameWorld.teamIds[1] = 8;
							GameWorld.teamSizes[1] = 4;
							canvas.state = 11;
							break;
						}
					}
					if ((BaseCanvas.keyState & 256) == 256) {
						screenId = 1;
						resetMenu();
					}
					break;
				case 1:
				case 0:
					if (!confirmPending) {
						if (BaseCanvas.keyState == 1) {
							// Six tiles: key 1 moves up a row with wrap, so 0 and 1 go to 4 and 5
							// and the rest subtract 2.
							if (GameWorld.carrierIconImage != null) {
								if (menuIndex < 2) {
									menuIndex += 4;
								} else {
									menuIndex -= 2;
								}
							} else {
								// Five tiles need a table because tile 4 sits alone in the bottom
								// centre: both 0 and 1 move up to it.
								switch (menuIndex) {
								case 0:
									menuIndex = 4;
									break;
								case 1:
									menuIndex = 4;
									break;
								case 2:
									menuIndex = 0;
									break;
								case 3:
									menuIndex = 1;
									break;
								case 4:
									menuIndex = 3;
									break;
								}
							}
						}
						if (BaseCanvas.keyState == 2) {
							// Six tiles: key 2 moves down a row, wrapping 4 and 5 back to 0 and 1.
							if (GameWorld.carrierIconImage != null) {
								if (menuIndex > 3) {
									menuIndex -= 4;
								} else {
									menuIndex += 2;
								}
							} else {
								switch (menuIndex) {
								case 0:
									menuIndex = 2;
									break;
								case 1:
									menuIndex = 3;
									break;
								case 2:
									menuIndex = 4;
									break;
								case 3:
									menuIndex = 4;
									break;
								case 4:
									menuIndex = 0;
									break;
								}
							}
						}
						// Keys 4 and 8 walk the tiles in index order, wrapping at the ends of the
						// current layout.
						if (BaseCanvas.keyState == 4) {
							if (GameWorld.carrierIconImage != null) {
								if (menuIndex > 0) {
									menuIndex--;
								} else {
									menuIndex = 5;
								}
							} else {
								if (menuIndex > 0) {
									menuIndex--;
								} else {
									menuIndex = 4;
								}
							}
						}
						if (BaseCanvas.keyState == 8) {
							if (GameWorld.carrierIconImage != null) {
								if (menuIndex < 5) {
									menuIndex++;
								} else {
									menuIndex = 0;
								}
							} else if (menuIndex < 4) {
								menuIndex++;
							} else {
								menuIndex = 0;
							}
						}
					}
					// Bit 256 toggles the confirm prompt rather than leaving the menu.
					if ((BaseCanvas.keyState & 256) == 256) {
						if (confirmPending) {
							confirmPending = false;
						} else {
							confirmPending = true;
						}
					}
					if ((BaseCanvas.keyState & 16) == 16
							|| (BaseCanvas.keyState & 512) == 512) {
						// Confirm opens the screen for the tile: 0 to screen 2, 1 to screen 3, 2
						// to options, 3 to help, 4 to the list on screen 17.
						if (!confirmPending) {
							switch (menuIndex) {
							case 0:
								optionIndex = 0;
								screenId = 2;
								break;
							case 1:
								sideIndex = 0;
								screenId = 3;
								break;
							case 2:
								screenId = 5;
								break;
							case 3:
								screenId = 18;
								break;
							case 4:
								screenId = 17;
								break;
							// Tile 5 opens the localised URL and quits, or shows splash 126 when
							// linkBrowser is "FALSE".
							case 5:
								if (!GameScreen.linkBrowser.equals("FALSE")) {
									try {
										switch (GameWorld.languageIndex) {
										case 0:
											SPLGameMIDlet.platformRequest(GameScreen.urlEn);
											break;
										case 1:
											SPLGameMIDlet.platformRequest(GameScreen.urlFr);
											break;
										case 2:
											SPLGameMIDlet.platformRequest(GameScreen.urlIt);
											break;
										case 3:
											SPLGameMIDlet.platformRequest(GameScreen.urlDe);
											break;
										case 4:
											SPLGameMIDlet.platformRequest(GameScreen.urlEs);
											break;
										default:
											SPLGameMIDlet.platformRequest(GameScreen.urlEn);
											break;
										}
										canvas.quit();
									} catch (Exception e) {
										canvas.quit();
									}
								} else {
									screenId = 126;
								}
								break;
							}

						} else {
							// Confirming while the prompt is up asks the canvas to quit.
							canvas.quitRequested = true;
						}
					}
					break;
				default:
					break;
				}
				// Clearing the flag makes the event count once even if no case used it.
				BaseCanvas.inputPending = 0;
			}
		} else if (BaseCanvas.inputPending == 1) {
			if ((BaseCanvas.keyState & 512) == 512) {
				canvas.resume();
			}
			BaseCanvas.inputPending = 0;
		}
	}

	/**
	 * Used by all three weapon grids after storing their values.
	 */
	private void returnToOptions() {
		screenId = 5;
		resetMenu();
	}

	/**
	 * Moves the team type at cursorPos to the next value 0–9 no other team holds, wrapping 9 to 0.
	 * The loop always ends because 9 is never in usedTypeMask. With all 9 worms assigned, a team
	 * at 9 stays there. Example: mask holds 0 and 4, type 3 skips 4, lands on 5 and frees 3.
	 */
	private void nextTeamType() {
		if (GameWorld.teamSizes[0] + GameWorld.teamSizes[1] + GameWorld.teamSizes[2] + GameWorld.teamSizes[3] == 9
				&& GameWorld.teamIds[cursorPos] == 9) {
			return;
		}
		boolean found = false;
		int oldType = GameWorld.teamIds[cursorPos];
		while (!found) {
			GameWorld.teamIds[cursorPos]++;
			if (GameWorld.teamIds[cursorPos] > 9) {
				GameWorld.teamIds[cursorPos] = 0;
			}
			if ((usedTypeMask & 1 << GameWorld.teamIds[cursorPos]) != 1 << GameWorld.teamIds[cursorPos]) {
				usedTypeMask &= ~(1 << oldType);
				if (GameWorld.teamIds[cursorPos] != 9)
					usedTypeMask |= 1 << GameWorld.teamIds[cursorPos];
				found = true;
			}
		}
	}

	/**
	 * Mirror of nextTeamType stepping downward, with 0 wrapping to 9; the same mask rules and
	 * all-worms-assigned guard apply.
	 */
	private void prevTeamType() {
		if (GameWorld.teamSizes[0] + GameWorld.teamSizes[1] + GameWorld.teamSizes[2] + GameWorld.teamSizes[3] == 9
				&& GameWorld.teamIds[cursorPos] == 9) {
			return;
		}
		boolean found = false;
		int oldType = GameWorld.teamIds[cursorPos];
		while (!found) {
			GameWorld.teamIds[cursorPos]--;
			if (GameWorld.teamIds[cursorPos] < 0) {
				GameWorld.teamIds[cursorPos] = 9;
			}
			if ((usedTypeMask & 1 << GameWorld.teamIds[cursorPos]) != 1 << GameWorld.teamIds[cursorPos]) {
				usedTypeMask &= ~(1 << oldType);
				if (GameWorld.teamIds[cursorPos] != 9)
					usedTypeMask |= 1 << GameWorld.teamIds[cursorPos];
				found = true;
			}
		}
	}

	/**
	 * Clears the cursors of every screen and rebuilds usedTypeMask from team 0 only. tutorialNumber,
	 * B and C become the highest set bit plus one: unlockedTutorials 0b101 gives tutorialNumber 3. Bits
	 * 0–11 are scanned for A and B and 0–19 for C, matching their ranges; a mask of 0 leaves its
	 * field unchanged.
	 */
	public final void resetMenu() {
		optionIndex = 0;
		sideIndex = 0;
		menuIndex = 0;
		selectedRow = 0;
		nameRow = 0;
		editingName = false;
		nameCol = 0;
		cursorPos = 0;
		selectedSetting = 0;
		adjusting = false;
		usedTypeMask = 0;
		usedTypeMask |= 1 << GameWorld.teamIds[0];
		for (int idx = 0; idx < 20; idx++) {
			if (idx < 12) {
				if ((GameWorld.unlockedTutorials & 1 << idx) == 1 << idx) {
					GameWorld.tutorialNumber = (byte) (idx + 1);
				}
				if ((GameWorld.unlockedMissions & 1 << idx) == 1 << idx) {
					GameWorld.missionNumber = (byte) (idx + 1);
				}
			}
			if ((GameWorld.unlockedPresets & 1 << idx) == 1 << idx) {
				GameWorld.presetNumber = (byte) (idx + 1);
			}
		}
		// With presetMode set, as screen 2 option 3 leaves it, the team preset is reapplied so
		// screen 8 keeps matching presetNumber.
		if (GameWorld.presetMode) {
			GameWorld.resetTeams();
			loadTeamPreset();
		}
		// Restarting the blink clock delays the next flip by a full 100 ms after a screen change.
		lastBlinkTime = System.currentTimeMillis();
	}

	/**
	 * Clamps counts first, so active teams (type below 9) have at least 1 worm and unused teams 0.
	 * Valid means at least two active teams, a human team (type 0–3), and at least two colour
	 * changes between consecutive active teams: colours 0, 0, 1 count as 2, colours 1, 1 count as
	 * 1.
	 */
	private boolean hasValidTeams() {
		boolean valid = true;
		int activeTeams = 0;
		int colorSpread = 0;
		int humanCount = 0;
		int prevColor = -1;
		for (int t = 0; t < 4; t++) {
			if (GameWorld.teamIds[t] < 9) {
				if (GameWorld.teamSizes[t] < 1) {
					GameWorld.teamSizes[t] = 1;
				}
			} else {
				GameWorld.teamSizes[t] = 0;
			}
			if (GameWorld.teamIds[t] < 9) {
				activeTeams++;
				if (GameWorld.teamAlliances[t] != prevColor) {
					colorSpread++;
					prevColor = GameWorld.teamAlliances[t];
				}
			}
		}
		for (int t = 0; t < 4; t++) {
			if (GameWorld.teamIds[t] < 4) {
				humanCount++;
			}
		}
		if (activeTeams < 2) {
			valid = false;
		}
		if (colorSpread < 2) {
			valid = false;
		}
		if (humanCount == 0) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Grey outer frame, black inner frame, then the panel colour filling the space inside both.
	 */
	private static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x8C8C8C);
		g.drawRect(x, y, w, h);
		g.setColor(0x000000);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(0x5A2F43);
		g.fillRect(x + 2, y + 2, w - 3, h - 3);
	}

	/**
	 * Draws animated cloud sprites across the screen.
	 */
	private void drawClouds(Graphics g) {
		// Clouds step only on frames where the accumulated time has just wrapped past 100, and
		// stay still while the overlay is active.
		cloudTick = (int) (cloudTick + canvas.frameTime);
		if (cloudTick >= 100) {
			cloudTick = 0;
		}
		for (int i = 0; i < clouds.length; i++) {
			if (cloudTick == 0 && !GameScreen.paused) {
				clouds[i][0] += clouds[i][2];
				// Clouds leaving either side re-enter at the opposite edge at a new random height.
				if (clouds[i][0] > canvas.screenWidth + 10) {
					clouds[i][0] = -50;
					clouds[i][1] = gameWorld.randomRange(0, canvas.screenHeight - 20);
				}
				if (clouds[i][0] < -50) {
					clouds[i][0] = canvas.screenWidth + 10;
					clouds[i][1] = gameWorld.randomRange(0, canvas.screenHeight - 20);
				}
			}
			int spriteIndex = 0;
			// Even-indexed clouds use sprite 1 and odd ones sprite 0.
			if (i % 2 == 0) {
				spriteIndex = 1;
			}
			GameWorld.whiteCloudsSprites.paintTile(g, spriteIndex, clouds[i][0], clouds[i][1]);
		}
	}

	/**
	 * Draws one weapon grid cell as a bar of icons; a count of -1 shows the infinity icon.
	 */
	private void drawGridCell(Graphics g, int x, int y, byte filledCount, byte gridMode, boolean highlighted) {
		// Mode 0 gives a 44 px green bar of 5 crate icons, mode 1 a 40 px bar of 9 ammo icons,
		// mode 2 a 49 px bar of 9 delay icons. Frame 1 marks filled slots and 0 empty ones, so
		// count 3 in mode 0 draws three filled and two empty.
		int bgColor = 0;
		int boxW = 0;
		int maxSlots = 0;
		SpriteSheet iconSheet = GameWorld.ammoSprites;
		switch (gridMode) {
		case 0:
			boxW = 44;
			maxSlots = 5;
			iconSheet = GameWorld.crateSprites;
			bgColor = 0x4CAE44;
			break;
		case 1:
			boxW = 40;
			maxSlots = 9;
			iconSheet = GameWorld.ammoSprites;
			bgColor = 0x247EB4;
			break;
		case 2:
			boxW = 49;
			maxSlots = 9;
			iconSheet = GameWorld.delaySprites;
			bgColor = 0x247EB4;
			break;
		default:
			break;
		}
		g.setColor(bgColor);
		g.fillRect(x + 1, y, boxW - 2, 13);
		for (int si = 0; si < maxSlots; si++) {
			// Count -1 replaces the icon row with the infinity image on a blue bar.
			if (filledCount == -1) {
				g.setColor(0x247EB4);
				g.fillRect(x + 1, y, boxW - 2, 13);
				GameWorld.infinitySprites.paintImage(g, x + 11, y + 2);
				if (highlighted) {
					GameWorld.updownArrowSprites.paintTile(g, 3, x + boxW + 2, y);
					GameWorld.updownArrowSprites.paintTile(g, 2, x - 26, y);
				}
			} else {
				if (si < filledCount) {
					iconSheet.paintTile(g, 1, x + si * iconSheet.frameWidth + 2, y);
				} else {
					iconSheet.paintTile(g, 0, x + si * iconSheet.frameWidth + 2, y);
				}
				if (highlighted) {
					GameWorld.updownArrowSprites.paintTile(g, 3, x + boxW + 2, y);
					GameWorld.updownArrowSprites.paintTile(g, 2, x - 28, y);
				}
			}
		}
		// The highlighted slot's outline alternates yellow and grey with the blink; others stay
		// grey.
		if (highlighted) {
			if (blinkOn)
				g.setColor(0xFFFF00);
			else
				g.setColor(0x8C8C8C);
		}
		else g.setColor(0x8C8C8C);
		g.drawRect(x, y, boxW - 1, 13);
	}

	/**
	 * Loads the weapon grid cell data from the weaponTable for the given preset mode.
	 */
	private void loadGrid(byte mode) {
		// Maps mode to weaponTable column: mode 0 to column 0, mode 1 to column 2, mode 2 to
		// column 1, the same columns update writes back.
		int tableIdx = 0;
		switch (mode) {
		case 0:
			tableIdx = 0;
			break;
		case 1:
			tableIdx = 2;
			break;
		case 2:
			tableIdx = 1;
			break;
		}
		// Columns 0 and 1 are fixed offsets of each cell's 16 px icon inside weaponPanelImage; only
		// column 2 comes from the table.
		PlayScreen.gridCells[0][0] = 2;
		PlayScreen.gridCells[0][1] = 2;
		PlayScreen.gridCells[0][2] = GameWorld.weaponTable[13][tableIdx];
		PlayScreen.gridCells[1][0] = 2;
		PlayScreen.gridCells[1][1] = 47;
		PlayScreen.gridCells[1][2] = GameWorld.weaponTable[12][tableIdx];
		PlayScreen.gridCells[2][0] = 32;
		PlayScreen.gridCells[2][1] = 2;
		PlayScreen.gridCells[2][2] = GameWorld.weaponTable[2][tableIdx];
		PlayScreen.gridCells[3][0] = 32;
		PlayScreen.gridCells[3][1] = 17;
		PlayScreen.gridCells[3][2] = GameWorld.weaponTable[3][tableIdx];
		PlayScreen.gridCells[4][0] = 77;
		PlayScreen.gridCells[4][1] = 47;
		PlayScreen.gridCells[4][2] = GameWorld.weaponTable[4][tableIdx];
		PlayScreen.gridCells[5][0] = 17;
		PlayScreen.gridCells[5][1] = 92;
		PlayScreen.gridCells[5][2] = GameWorld.weaponTable[5][tableIdx];
		PlayScreen.gridCells[6][0] = 17;
		PlayScreen.gridCells[6][1] = 32;
		PlayScreen.gridCells[6][2] = GameWorld.weaponTable[6][tableIdx];
		PlayScreen.gridCells[7][0] = 47;
		PlayScreen.gridCells[7][1] = 32;
		PlayScreen.gridCells[7][2] = GameWorld.weaponTable[7][tableIdx];
		PlayScreen.gridCells[8][0] = 62;
		PlayScreen.gridCells[8][1] = 32;
		PlayScreen.gridCells[8][2] = GameWorld.weaponTable[8][tableIdx];
		PlayScreen.gridCells[9][0] = 2;
		PlayScreen.gridCells[9][1] = 62;
		PlayScreen.gridCells[9][2] = GameWorld.weaponTable[9][tableIdx];
		PlayScreen.gridCells[10][0] = 62;
		PlayScreen.gridCells[10][1] = 77;
		PlayScreen.gridCells[10][2] = GameWorld.weaponTable[10][tableIdx];
		PlayScreen.gridCells[11][0] = 77;
		PlayScreen.gridCells[11][1] = 77;
		PlayScreen.gridCells[11][2] = GameWorld.weaponTable[11][tableIdx];
		// Rows 12–17 hold -2 so drawWeaponGrid skips them.
		PlayScreen.gridCells[12][2] = -2;
		PlayScreen.gridCells[13][2] = -2;
		PlayScreen.gridCells[14][2] = -2;
		PlayScreen.gridCells[15][2] = -2;
		PlayScreen.gridCells[16][2] = -2;
		PlayScreen.gridCells[17][2] = -2;
	}

	/**
	 * Same mask and saved-flag rebuild as resetMenu, without touching cursors or the blink clock.
	 */
	private void resetSelection() {
		adjusting = false;
		usedTypeMask = 0;
		usedTypeMask |= 1 << GameWorld.teamIds[0];
		for (int idx = 0; idx < 20; idx++) {
			if (idx < 12) {
				if ((GameWorld.unlockedTutorials & 1 << idx) == 1 << idx) {
					GameWorld.tutorialNumber = (byte) (idx + 1);
				}
				if ((GameWorld.unlockedMissions & 1 << idx) == 1 << idx) {
					GameWorld.missionNumber = (byte) (idx + 1);
				}
			}
			if ((GameWorld.unlockedPresets & 1 << idx) == 1 << idx) {
				GameWorld.presetNumber = (byte) (idx + 1);
			}
		}
	}

	/**
	 * Draws the grid for one mode; gridMode also picks title string 72 + gridMode.
	 */
	private void drawWeaponGrid(Graphics g, byte gridMode) {
		int w = canvas.screenWidth;
		String txt;
		g.setColor(0x670000);
		g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
		txt = GameWorld.stringTable[21];
		GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1), 4);
		// While the title is focused, the spacing inside the arrows alternates between one and two
		// spaces with the blink, so the arrows pulse.
		if (gridCursor == 0) {
			if (blinkOn) {
				txt = new StringBuffer().append("< ").append(GameWorld.stringTable[72 + gridMode]).append(" >").toString();
			} else {
				txt = new StringBuffer().append("<  ").append(GameWorld.stringTable[72 + gridMode]).append("  >").toString();
			}
		} else {
			txt = new StringBuffer().append("<  ").append(GameWorld.stringTable[72 + gridMode]).append("  >").toString();
		}
		GameWorld.menuFont.drawText(g, txt, (w >> 1) - (GameWorld.menuFont.measureText(txt) >> 1), 24);
		// Cells 0–7 form the left column at x 20; cells 8–16 the right column at x 100, of which
		// 8–11 are visible since the rest hold -2.
		for (int i = 0; i < 8; i++) {
			if (PlayScreen.gridCells[i][2] != -2) {
				g.setClip(20, 44 + i * 17, 16, 16);
				// A 16 px clip plus drawing weaponPanelImage shifted by the cell's source offset shows
				// just that cell's icon. Example: offset 2, 47 shows the square starting there.
				g.drawImage(GameWorld.weaponPanelImage, 20 - PlayScreen.gridCells[i][0], 44 + i * 17 - PlayScreen.gridCells[i][1], 0);
				g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
				// Cell i is highlighted when gridCursor is i + 1, matching update's cell indexing.
				if (gridCursor == i + 1) {
					drawGridCell(g, 40, 44 + i * 17 + 1, (byte) PlayScreen.gridCells[i][2], gridMode, true);
				} else {
					drawGridCell(g, 40, 44 + i * 17 + 1, (byte) PlayScreen.gridCells[i][2], gridMode, false);
				}
			}
		}
		for (int i = 8; i < 17; i++) {
			if (PlayScreen.gridCells[i][2] != -2) {
				g.setClip(100, 44 + (i - 8) * 17, 16, 16);
				g.drawImage(GameWorld.weaponPanelImage, 100 - PlayScreen.gridCells[i][0], 44 + (i - 8) * 17 - PlayScreen.gridCells[i][1], 0);
				g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
				if (gridCursor == i + 1) {
					drawGridCell(g, 120, 44 + (i - 8) * 17 + 1, (byte) PlayScreen.gridCells[i][2], gridMode, true);
				} else {
					drawGridCell(g, 120, 44 + (i - 8) * 17 + 1, (byte) PlayScreen.gridCells[i][2], gridMode, false);
				}
			}
		}
		gameWorld.drawForwardIcon(g);
	}

	private void updateBlink() {
		// Both flags flip at most once per 100 ms, however often paint runs.
		if (System.currentTimeMillis() - lastBlinkTime >= 100L) {
			lastBlinkTime = System.currentTimeMillis();
			blinkOn = !blinkOn;
			blinkHigh = !blinkHigh;
		}
	}

	private void drawPauseOverlay(Graphics g) {
		// Covers the menu completely, then draws a centred label and a smaller one near the bottom
		// right.
		g.setColor(92, 81, 186);
		g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
		gameWorld.drawBoxedText(g, canvas.screenWidth >> 1, canvas.screenHeight >> 1, GameWorld.stringTable[119], 0xFFFFFF, true);
		String resumeLabel = GameWorld.stringTable[120];
		gameWorld.drawBoxedText(g, (canvas.screenWidth - GameWorld.smallFontSolid.measureText(resumeLabel)) - 5,
				canvas.screenHeight - 14, resumeLabel, 0xFFFFFF, false);
	}

	private void saveSettings() {
		try {
			// Save failures are dropped so screen changes never depend on storage.
			gameWorld.updateSettings();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets team sizes from the tables by presetNumber - 1, which must be 1–20. Team 0 is always type
	 * 0 in colour 0; teams 1–3 become types 4, 5, 6 in colour 1 only when their table entry is
	 * above 0, otherwise keeping resetTeams' values. Example: presetNumber 17 gives 3, 2, 3 and 1
	 * worms, 9 in total.
	 */
	private void loadTeamPreset() {
		byte[] team0Sizes = {4, 4, 3, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3, 2, 2};
		byte[] team1Sizes = {1, 2, 1, 3, 2, 1, 3, 2, 1, 2, 2, 2, 2, 2, 1, 3, 2, 2, 2, 3};
		byte[] team2Sizes = {0, 0, 1, 0, 1, 2, 0, 2, 1, 1, 2, 1, 1, 2, 3, 2, 3, 3, 3, 3};
		byte[] team3Sizes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4};
		GameWorld.teamIds[0] = 0;
		GameWorld.teamSizes[0] = team0Sizes[GameWorld.presetNumber - 1];
		GameWorld.teamAlliances[0] = 0;
		if (team1Sizes[GameWorld.presetNumber - 1] > 0) {
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = team1Sizes[GameWorld.presetNumber - 1];
			GameWorld.teamAlliances[1] = 1;
		}
		if (team2Sizes[GameWorld.presetNumber - 1] > 0) {
			GameWorld.teamIds[2] = 5;
			GameWorld.teamSizes[2] = team2Sizes[GameWorld.presetNumber - 1];
			GameWorld.teamAlliances[2] = 1;
		}
		if (team3Sizes[GameWorld.presetNumber - 1] > 0) {
			GameWorld.teamIds[3] = 6;
			GameWorld.teamSizes[3] = team3Sizes[GameWorld.presetNumber - 1];
			GameWorld.teamAlliances[3] = 1;
		}
	}

	/**
	 * Sets the teams for entry missionNumber; teams a case does not name keep what resetTeams set,
	 * and values outside 1–12 change nothing.
	 */
	private void loadLevelPreset() {
		int level = GameWorld.missionNumber - 1;
		switch (level) {
		case 0: // Level 1
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 3;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 3;
			return;
		case 1: // Level 2
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 3;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 2;
			GameWorld.teamIds[2] = 5;
			GameWorld.teamSizes[2] = 2;
			return;
		case 2: // Level 3
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 3;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 1;
			GameWorld.teamIds[2] = 5;
			GameWorld.teamSizes[2] = 2;
			return;
		case 3: // Level 4
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 2;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 2;
			GameWorld.teamIds[2] = 5;
			GameWorld.teamSizes[2] = 2;
			return;
		case 4: // Level 5
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 2;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 4;
			return;
		case 5: // Level 6
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 2;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 2;
			GameWorld.teamIds[2] = 5;
			GameWorld.teamSizes[2] = 2;
			return;
		case 6: // Level 7
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 3;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 4;
			return;
		case 7: // Level 8
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 3;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 2;
			GameWorld.teamIds[2] = 5;
			GameWorld.teamSizes[2] = 2;
			GameWorld.teamIds[3] = 6;
			GameWorld.teamSizes[3] = 2;
			return;
		case 8: // Level 9
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 3;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 1;
			GameWorld.teamIds[2] = 5;
			GameWorld.teamSizes[2] = 2;
			GameWorld.teamIds[3] = 6;
			GameWorld.teamSizes[3] = 3;
			return;
		case 9: // Level 10
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 2;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 3;
			GameWorld.teamIds[2] = 5;
			GameWorld.teamSizes[2] = 3;
			return;
		case 10: // Level 11
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 2;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 3;
			GameWorld.teamIds[2] = 5;
			GameWorld.teamSizes[2] = 3;
			return;
		case 11: // Level 12
			GameWorld.teamIds[0] = 0;
			GameWorld.teamSizes[0] = 2;
			GameWorld.teamIds[1] = 4;
			GameWorld.teamSizes[1] = 1;
			GameWorld.teamIds[2] = 5;
			GameWorld.teamSizes[2] = 2;
			GameWorld.teamIds[3] = 6;
			GameWorld.teamSizes[3] = 2;
			return;
		}
	}

	/**
	 * Rebuilds teams, then shows screen 20 when nextChallengeTurn is 0 and the ranking screen 21
	 * otherwise.
	 */
	public final void showChallengeResults() {
		GameWorld.resetTeams();
		if (GameWorld.nextChallengeTurn() == 0) {
			screenId = 20;
		} else {
			screenId = 21;
		}
	}

	/**
	 * In-place bubble sort by column 1, highest first, stopping after a pass with no swap; returns
	 * the same array. The strict comparison keeps tied entries in index order. Example: (0,1),
	 * (1,3) becomes (1,3), (0,1).
	 */
	private static byte[][] sortByValue(byte[][] arr) {
		boolean swapped = true;
		int n = arr.length;
		for (int pass = 1; pass <= n && swapped == true; pass++) {
			swapped = false;
			for (int j = 0; j < n - 1; j++) {
				if (arr[j + 1][1] > arr[j][1]) {
					byte tmpVal = arr[j][1];
					byte tmpIndex = arr[j][0];
					arr[j][1] = arr[j + 1][1];
					arr[j][0] = arr[j + 1][0];
					arr[j + 1][1] = tmpVal;
					arr[j + 1][0] = tmpIndex;
					swapped = true;
				}
			}
		}
		return arr;
	}

	/**
	 * Draws 20 px above y; screen 4 passes the screen height, placing captions near the bottom.
	 */
	private void drawCaption(Graphics g, String txt, int x, int y) {
		GameWorld.menuFont.drawText(g, txt, x, y - 20);
	}
}
