import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BattleScreen extends FullCanvas {

	/**
	 * Toggled on the sound settings screen; updateMusic starts or stops the player to match it on
	 * every loop iteration.
	 */
	private boolean soundOn = true;

	/**
	 * 0 lets drawDoors open the panels (scrollOffset grows to 100), 1 makes it close them;
	 * handleDoorKey sets 1.
	 */
	private int fadeDirection = 0;

	// selected character: 0 man, 1 woman
	private int heroType = 0;

	/**
	 * MIDI player built in initSound; stays null if the resource or player could not be created,
	 * which updateMusic checks before use.
	 */
	private Player music;

	/**
	 * Selects storyLines when 1 and manualLines otherwise; both refer to the same array, so the
	 * text shown is identical.
	 */
	public int language = 0;

	/**
	 * Set to 5 when a kind-3 enemy takes damage; drawOgres counts it down and skips drawing on odd
	 * values, so the boss blinks for a few paints.
	 */
	private int bossFlashTimer = 0;
	/**
	 * Screens: 0 title menu, 1 play, 2 story, 3 help, 4 game over, 5 high scores, 6 sound, 7 door
	 * panels while images load, 8 ending fade, 9 logo, 10 first splash, 11 character select.
	 */
	private int screenState = 0;
	/**
	 * True while setScreen swaps screens and during the ending pause; update, key and paint
	 * dispatch all return early while it is set, so none of them runs against half-prepared screen
	 * data.
	 */
	private boolean transitioning = false;
	/**
	 * Title menu selection, kept between 0 and menuLength-1 by handleMenuKey and mapped to an
	 * action by selectMenuItem.
	 */
	private int menuCursor = 0;
	/**
	 * Matches the six cases of selectMenuItem; a larger value would let the cursor reach an item
	 * that does nothing.
	 */
	private int menuLength = 6;
	/**
	 * Left edge of the two door panels on the select screen; the second panel sits 92 px further
	 * right.
	 */
	public int doorX = 26;
	/**
	 * Vertical position of the door panels; loadDoorImages sets it to 40 and drawLoadingScreen
	 * slides it upward.
	 */
	public int doorY = 58;
	/**
	 * Progress of the select screen's loading text, raised by 5 per paint; the doors and the
	 * confirm key only work once it reaches 200.
	 */
	private int loadProgress = 0;
	/**
	 * Highlighted pause menu row, an index into pauseItems.
	 */
	private int menuIndex = 0;
	/**
	 * While true the pause menu is drawn, game updates are skipped and updateMusic does not
	 * restart the music.
	 */
	private boolean menuOpen = false;
	/**
	 * Set by the pause menu's second item; updateGame leaves for the title menu after its next
	 * repaint.
	 */
	private boolean quitRequested = false;
	private String[] pauseItems = { "返回游戏", "回主菜单" };
	/**
	 * Copy of the eight stored high scores, filled by loadHighScores when the score screen opens.
	 */
	private final int[] scores = new int[8];
	/**
	 * Help text shown eight lines at a time; with 13 entries helpScroll ranges 0 to 5, and the
	 * blank tail lines keep helpScroll+7 inside the array.
	 */
	private String[] helpLines = { "纯金弹头之敌后深入", "版本：v1.0.0", "发行商",
			"Example Games ", "明日在线 今日再现", "客服邮箱",
			"service@publisher.example", "客服电话", "010-00000000", "", "", "", "" };
	/**
	 * First help line drawn; moved by updateHelpScroll while up or down is held.
	 */
	private int helpScroll = 0;
	/**
	 * Story text followed by a control list; with 28 entries updateStoryScroll stops at 13, and
	 * drawStory reads up to index 20, which the blank tail entries cover.
	 */
	private final String[] storyLines = { "　　　　游戏描述", "2030年，在军中有一名", "元帅企图建立自己的政",
			"权.搞得世界大乱。正", "规军知道情况不妙，赶",
			"紧举行反攻作战行动特", "殊工作部队的Treyor及", "Nadia自愿进入前线作战", "",
			"　　　　操作指南", "起身：　    2/上", "下蹲：　    8/下",
			"跳跃：　    5/星键", "手雷：　    0", "攻击：　    9", "确定      左软键",
			"返回/暂停       右软键", " ", "　", "", "", "", "", "", "", "", "", "" };
	/**
	 * Same array object as storyLines, so updateStoryScroll and drawStory show the same text
	 * whatever language holds.
	 */
	private final String[] manualLines = storyLines;
	private int storyScroll;
	/**
	 * The 68 level images loaded in screen 7; map layers, sprites, obstacles, prisoners, enemies,
	 * shots and animations all refer to them by index.
	 */
	private static Image[] faceImages;
	/**
	 * Thirteen interface images: 0 backdrop, 2 title, 3 menu cursor, 4 to 6 digit strips, 7 game
	 * over, 8 stage banner, 11 HUD, 12 pickup strip.
	 */
	private static Image[] gameImages;
	private static Image manPortrait;
	private static Image womanPortrait;
	private Image[] doorImages;
	private Image logoImage;
	private Image moveImage;
	private Image menBackLeft;
	private Image menBackRight;
	/**
	 * Current stage id inside plat.bin; checkStageEnd ends the game levels on stages 9 and 10, and
	 * updateCamera uses look-ahead scrolling on stage 9.
	 */
	private static int stage = 1;
	/**
	 * Map size in 8-pixel tiles, read by loadStage; tileAt, the camera clamps and checkStageExit
	 * depend on it.
	 */
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Stage loaded when the hero walks past the right map edge; 0 or less disables that exit.
	 */
	private static int nextStage;
	/**
	 * One row per scenery sprite: x, y, right, bottom, transform, image index; rows below
	 * staticCount are drawn with their transform, the rest without.
	 */
	private int[][] spriteTable;
	private int staticCount;
	/**
	 * Tile codes packed two per byte; tileAt decodes them. 1 blocks in every direction, 2 only
	 * supports from above.
	 */
	private byte[] mapData;
	private int bgLayerWidth;
	private int bgLayerHeight;
	/**
	 * faceImages index of a tiled full-screen background, or -1; when present drawBackground draws
	 * only it and skips the mid and front strips.
	 */
	private int bgLayer = -1;
	private int midLayerY;
	private int midLayerWidth;
	private int midLayerSpeed;
	private int midLayer = -1;
	/**
	 * Horizontal offset of the mid strip, advanced by midLayerSpeed each tick or derived from
	 * cameraX when the speed is 0.
	 */
	private int midLayerScroll;
	private int frontLayerY;
	private int frontLayerWidth;
	private int frontLayerSpeed;
	private int frontLayer = -1;
	private int frontLayerScroll;
	/**
	 * Items lying in the level: x, y of the bottom centre, type, frame.
	 */
	private Vector pickups = new Vector();
	/**
	 * Prisoner rows: image, x, y, pickup type, pickup frame, phase (0 tied, 1 freed, 2 leaving),
	 * facing, animation frame, leave timer, tick counter.
	 */
	private Vector prisoners = new Vector();
	/**
	 * Destructible blocks: image, x, y, width, height, animation on destruction, pickup type,
	 * pickup frame, hit points.
	 */
	private Vector obstacles = new Vector();
	/**
	 * Running animations as 18-int rows; addMovie documents the layout.
	 */
	private Vector movies = new Vector();
	/**
	 * Per animation type: frame count, anchor x, anchor y, frame width, frame height.
	 */
	private int[][] movieTable;
	private Image[] movieImages;
	private Image heroImage;
	private int heroX;
	private int heroY;
	private int spawnX;
	private int spawnY;
	/**
	 * One hit is fatal: any positive damage brings it to 0 or below, and a health pickup only sets
	 * it back to 1.
	 */
	private int heroLife = 1;
	private int meleeDamage = 5;
	/**
	 * Remaining extra lives; respawnHero consumes one and ends the game when none are left.
	 */
	private int lives = 3;
	private int score = 0;
	/**
	 * Vertical speed in tenths of a pixel per tick. With the defaults a jump yields -220, -170,
	 * -120, -70, -20, 30, so the hero rises 22+17+12+7+2 = 61 px before falling.
	 */
	private int heroVy = 0;
	/**
	 * 0 gives a 3-tick fire cooldown and 1 a 6-tick one; updateHero returns it to 0 once
	 * shootModeTimer is not positive.
	 */
	private int shootMode = 0;
	private int shootModeTimer = 0;
	private int fireCooldown = 0;
	private int bombs = 0;
	private int grenadeCooldown = 0;
	/**
	 * Ticks between grenades, copied into grenadeCooldown by throwGrenade.
	 */
	private int grenadeDelay = 5;
	private boolean gameOver = false;
	/**
	 * Horizontal speed in tenths of a pixel per tick: 80 moves the hero 8 px per tick.
	 */
	private int moveSpeed = 80;
	private int gravity = 50;
	private int jumpVel = -220;
	/**
	 * Fall speed cap in the same units; a value already at or above it is reset to it, so one tick
	 * can reach up to maxFall + gravity.
	 */
	private int maxFall = 200;
	private int facing = 1;
	/**
	 * Ticks of immunity after damage or respawn; drawHero counts it down during paint and hides
	 * the hero on odd values, giving a blink.
	 */
	private int invulnTimer;
	// bits 0xf000 stance, 0xf00 action, 0xf0 motion, 0xf aim
	private int heroState;
	/**
	 * Index into heroFrames picked by updateHeroAnim; 21 is the death animation and 22 the
	 * stage-clear pose.
	 */
	private int heroAnim;
	private int heroFrame;
	/**
	 * Half width of the current frame; heroH is its height above heroY, and the feet are at
	 * heroY+11 throughout collision code.
	 */
	private int heroHalfW;
	private int heroH;
	/**
	 * [animation][frame][27]: six header values (half width, height, muzzle x and y, two more)
	 * followed by three 7-value body part records used by drawHero.
	 */
	private int[][][] heroFrames;
	private Image[][] shotImages;
	/**
	 * Per shot type 19 values, filled by loadShotSprites.
	 */
	private int[][] shotTable;
	private Vector shots = new Vector();
	/**
	 * Enemy rows: type, image, x, y, frame, facing, state, dead flag, hit points, attack cooldown,
	 * ram timer, patrol offset, flag, shot timer.
	 */
	private Vector ogres = new Vector();
	/**
	 * Per enemy type 16 signed values: image, hit points, contact damage, score, behaviour kind,
	 * speed, cooldown, attack frame, reach half width and height, attack flag, shot x and y speed,
	 * shot type, death animation, debris animation.
	 */
	private int[][] ogreTable;
	private int[][][][] ogreFrames;
	/**
	 * Countdown shown in the HUD; tickTimer lowers it once every 19 updates, about every 1.9 s at
	 * the default frame delay.
	 */
	private int timeLeft = 0;
	private int timeTick = 0;
	/**
	 * Above 0 while the stage-clear sequence runs; it blanks hero input, freezes enemies and
	 * counts up to 30.
	 */
	private int stageEnding = 0;
	/**
	 * Ticks the ready banner stays up; set to 10 per level and decremented on each play update.
	 */
	private int readyTimer;
	private int currentLevel = 0;
	private boolean fadeActive;
	/**
	 * One 240-pixel row of ARGB 4444 colour that restoreClip stamps over every screen line while
	 * fadeActive is set.
	 */
	private short[] fadeLines;
	/**
	 * Raised by 20 per title paint; drawDoors resets it after it exceeds 1000.
	 */
	private int titleTicks = 0;
	/**
	 * Shared panel slide distance for the title screen and the door screen.
	 */
	public int scrollOffset;
	/**
	 * Bottom limit for tiling the full-screen background.
	 */
	private int backgroundLimit;
	/**
	 * Rising score numbers: x, y, value, age, lifetime.
	 */
	private Vector particles;
	/**
	 * Set at the start of each paint; every drawing helper uses it, so they work only while paint
	 * is running.
	 */
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	public int cameraX;
	public int cameraY;
	/**
	 * Milliseconds between updates in runLoop; 100 gives about ten updates per second.
	 */
	private static int frameDelay = 100;
	/**
	 * drawTimeLeft shows a low countdown only while bit 2 is set.
	 */
	public static int heldKeys = 0;
	private static boolean running = false;
	private static boolean stopRequested = false;
	/**
	 * Held-action bitmask built by setKeyBit from keyToAction codes; update methods poll it for
	 * continuous input.
	 */
	public static int keyState = 0;
	/**
	 * One slot per action bit, set to 3 on press and 0 on release.
	 */
	private static int[] keyTimers = new int[9];
	/**
	 * Set on each key release and cleared by updateSoundSettings, so one held key toggles sound
	 * once.
	 */
	public boolean keyReleased;
	/**
	 * Grows by one per paint of the ending screen up to 30; handleFadeKey accepts a key once it
	 * exceeds 20.
	 */
	private int introTimer;

	/**
	 * Loads interface images and music, then enters screen 10 by direct assignment, so no
	 * setScreen enter action runs; screens 10, 9 and 7 follow one another by their own updates.
	 */
	public BattleScreen() {
		scrollOffset = 0;
		backgroundLimit = 320;
		particles = new Vector();
		cameraX = 0;
		cameraY = 0;
		introTimer = 0;
		loadImages();
		initSound();
		screenState = 10;
	}

	/**
	 * Exit actions run before screenState changes and enter actions after it, so leaving play
	 * frees level data before anything new is loaded; transitioning blocks the other dispatchers
	 * in between.
	 */
	private void setScreen(int newState) {
		transitioning = true;
		switch (screenState) {
		case 0:
			runGc();
			break;
		case 1:
			releaseLevelData();
			break;
		}
		screenState = newState;
		switch (newState) {
		case 0:
			resetMenuCursor();
			break;
		case 1:
			startGame();
			break;
		case 2:
			resetStoryScroll();
			break;
		case 3:
			resetHelpScroll();
			break;
		case 5:
			loadHighScores();
			break;
		case 11:
			loadDoorImages();
			break;
		}
		transitioning = false;
	}

	/**
	 * Screens 9 and 10 block inside their update with Thread.sleep, and screen 7 rebuilds
	 * faceImages on every update it receives.
	 */
	private void updateScreen() {
		if (transitioning) {
			return;
		}
		switch (screenState) {
		case 0:
			tickMenu();
			break;
		case 1:
			updateGame();
			break;
		case 2:
			updateStoryScroll();
			break;
		case 3:
			updateHelpScroll();
			break;
		case 4:
			tickGameOver();
			break;
		case 5:
			tickHighScores();
			break;
		case 6:
			updateSoundSettings();
			break;
		case 7:
			loadAllImages();
			break;
		case 8:
			tickTransition();
			break;
		case 9:
			updateLogoDelay();
			break;
		case 10:
			updateMoveDelay();
			break;
		case 11:
			tickSelect();
			break;
		}
	}

	/**
	 * Receives one action code per key press; screens 9 and 10 ignore keys, and screen 4 leaves on
	 * any key.
	 */
	private void handleKeyInput(int key) {
		if (transitioning) {
			return;
		}
		switch (screenState) {
		case 0:
			handleMenuKey(key);
			break;
		case 1:
			handleGameKey(key);
			break;
		case 2:
			handleStoryKey(key);
			break;
		case 3:
			handleHelpKey(key);
			break;
		case 4:
			handleGameOverKey();
			break;
		case 5:
			handleScoreKey(key);
			break;
		case 6:
			handleSoundKey(key);
			break;
		case 7:
			handleDoorKey(key);
			break;
		case 8:
			handleFadeKey();
			break;
		case 11:
			handleSelectKey(key);
			break;
		}
	}

	/**
	 * Screens that draw soft key labels do so after their body so the bar stays on top; the select
	 * screen shows its label only once loading is complete.
	 */
	private void paintScreen() {
		if (transitioning) {
			return;
		}
		switch (screenState) {
		case 0:
			drawTitleScreen();
			drawSoftKeys("选择", "");
			break;
		case 1:
			paintGame();
			break;
		case 2:
			drawStory();
			drawSoftKeys("", "返回");
			break;
		case 3:
			drawHelp();
			drawSoftKeys("", "返回");
			break;
		case 4:
			drawGameOver();
			break;
		case 5:
			drawHighScores();
			drawSoftKeys("", "返回");
			break;
		case 6:
			drawSoundSettings();
			drawSoftKeys("选择", "");
			break;
		case 7:
			drawDoors();
			break;
		case 8:
			drawFadeOut();
			break;
		case 9:
			drawLogo();
			break;
		case 10:
			drawMoveSplash();
			break;
		case 11:
			drawLoadingScreen();
			if (loadProgress >= 200) {
				drawSoftKeys("选择", "");
			}
			break;
		}
	}

	private final void resetMenuCursor() {
		menuCursor = 0;
	}

	/**
	 * 0 starts character select, 1 story, 2 sound, 3 help, 4 high scores, 5 asks runLoop to exit.
	 */
	private final void selectMenuItem(int item) {
		switch (item) {
		case 0:
			setScreen(11);
			break;
		case 1:
			setScreen(2);
			break;
		case 2:
			setScreen(6);
			break;
		case 3:
			setScreen(3);
			break;
		case 4:
			setScreen(5);
			break;
		case 5:
			requestExit();
			break;
		}
	}

	private final void tickMenu() {
		repaintCanvas();
	}

	/**
	 * Action 1 is the left soft key and 64 the fire/select key; 16 and 32 move the cursor within
	 * the menu bounds.
	 */
	private final void handleMenuKey(int key) {
		switch (key) {
		case 1:
		case 64:
			selectMenuItem(menuCursor);
			break;
		case 16:
			if (menuCursor > 0) {
				menuCursor--;
			}
			repaintCanvas();
			break;
		case 32:
			if (menuCursor < menuLength - 1) {
				menuCursor++;
			}
			repaintCanvas();
			break;
		}
	}

	private final void drawTitleScreen() {
		// Adds 20 to titleTicks per paint, so it stays a multiple of 20 between resets and the
		// modulo test passes on each paint until scrollOffset reaches 90.
		for (int i = 0; i < 5000; i++) {
			if (i % 250 == 0) {
				titleTicks++;
			}
		}
		if (titleTicks % 10 == 0 && scrollOffset < 90) {
			scrollOffset += 5;
		}
		// Cursor row y = 88 + 20 * menuCursor, so item 0 sits at 88 and item 5 at 188.
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(gameImages[0], 0, 8, 0);
		graphics.drawImage(gameImages[2], 120, 85, Graphics.TOP | Graphics.HCENTER);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(gameImages[3], 35, 123 + menuCursor * 20 - 35, 0);
		// The backdrop is split at y 151: the upper half slides up and the lower half down by
		// scrollOffset, revealing the menu between them.
		graphics.setClip(0, 0, 240, 151);
		graphics.drawImage(menBackLeft, 0, -scrollOffset, 0);
		graphics.setClip(0, 151, 240, 182);
		graphics.drawImage(menBackRight, 0, 151 + scrollOffset, 0);
	}

	private final void drawLoadingScreen() {
		// Needs 40 paints to reach 200; until then only the loading text is drawn.
		if (loadProgress < 200) {
			loadProgress += 5;
		}
		if (loadProgress < 200) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			graphics.drawString("载入中。。。", 30, 100, 0);
			return;
		}
		// Once loaded, each paint lowers doorY by 20, so from 40 the panels pass -136 after nine
		// paints and the selected portrait appears.
		for (int i = 0; i < 5000; i++) {
			if (i % 250 == 0) {
				doorY--;
			}
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(doorImages[3], 0, 0, 0);
		graphics.setClip(doorX, 56, 88, 136);
		graphics.drawImage(doorImages[2], doorX, doorY, 0);
		graphics.setClip(doorX + 92, 56, 88, 136);
		graphics.drawImage(doorImages[2], doorX + 92, doorY, 0);
		if (doorY < -136) {
			if (heroType == 0) {
				graphics.setClip(27, 58, 88, 136);
				graphics.drawImage(doorImages[0], 27, 58, 0);
			}
			if (heroType == 1) {
				graphics.setClip(120, 58, 88, 136);
				graphics.drawImage(doorImages[1], 120, 58, 0);
			}
		}
	}

	/**
	 * Rows are 19 px tall from y 64; the orange bar marks menuIndex.
	 */
	private final void drawPauseMenu() {
		if (!menuOpen) {
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xf67f1f);
		if (menuIndex >= 0 && menuIndex < pauseItems.length) {
			graphics.fillRect(34, 64 + 19 * menuIndex, 162, 19);
		}
		graphics.setColor(0xffffff);
		for (int i = 0; i < pauseItems.length; i++) {
			graphics.drawString(pauseItems[i], 120, 64 + 19 * i,
					Graphics.TOP | Graphics.HCENTER);
		}
		drawSoftKeys("确定", "");
	}

	/**
	 * Confirm on row 0 resumes and restarts the music; row 1 requests quitting to the title; the
	 * right soft key closes the menu and updateMusic restarts the music on its next pass.
	 */
	private final void handlePauseKey(int key) {
		switch (key) {
		case 1:
		case 64:
			switch (menuIndex) {
			case 0:
				menuOpen = false;
				playMusic();
				return;
			case 1:
				quitRequested = true;
				break;
			}
			return;
		case 2:
			menuOpen = false;
			break;
		case 16:
			if (menuIndex > 0) {
				menuIndex--;
				return;
			}
			break;
		case 32:
			if (menuIndex < pauseItems.length - 1) {
				menuIndex++;
				return;
			}
			break;
		}
	}

	private final void tickGameOver() {
		repaintCanvas();
	}

	private final void handleGameOverKey() {
		setScreen(0);
	}

	/**
	 * Reached from endGame, which sets screenState directly after saving the score.
	 */
	private static void drawGameOver() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(gameImages[7], 120, 75, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Copies the eight stored scores; drawHighScores shows the first seven.
	 */
	private final void loadHighScores() {
		System.arraycopy(readHighScores(), 0, scores, 0, 8);
	}

	private final void tickHighScores() {
		repaintCanvas();
	}

	private final void handleScoreKey(int key) {
		switch (key) {
		case 2:
			setScreen(0);
			break;
		}
	}

	private final void drawHighScores() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(gameImages[0], 0, 0, 0);
		graphics.setColor(0xf17d00);
		graphics.drawString("游戏积分榜", 88, 9, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0xffffff);
		graphics.drawString("排名：", 6, 39, 0);
		graphics.drawString("分数", 127, 39, 0);
		graphics.setColor(0xfffc00);
		graphics.drawLine(0, 57, 240, 57);
		graphics.drawLine(0, 180, 240, 180);
		for (int i = 0; i < 7; i++) {
			graphics.setClip(0, 0, 240, 320);
			drawNumber(i + 1, 6, 64 + i * 16, 0, 0);
			drawNumber(scores[i], 156, 66 + i * 16, 1, 1);
		}
	}

	private final void resetHelpScroll() {
		helpScroll = 0;
	}

	/**
	 * Polled every update, so holding up or down moves one line per tick within 0 to length-8.
	 */
	private final void updateHelpScroll() {
		if ((keyState & 16) != 0) {
			if (helpScroll > 0) {
				helpScroll--;
			}
		} else if ((keyState & 32) != 0) {
			if (helpScroll < helpLines.length - 8) {
				helpScroll++;
			}
		}
		repaintCanvas();
	}

	private final void handleHelpKey(int key) {
		switch (key) {
		case 2:
			setScreen(0);
			break;
		}
	}

	/**
	 * Four black copies offset by one pixel around a white copy form an outline so text stays
	 * readable on the backdrop.
	 */
	private final void drawHelp() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(gameImages[0], 0, 0, 0);
		graphics.setColor(0xffffff);
		for (int i = 0; i < 8; i++) {
			graphics.setColor(0);
			graphics.drawString(helpLines[helpScroll + i], 119, 42 + 19 * i,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(helpLines[helpScroll + i], 121, 42 + 19 * i,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(helpLines[helpScroll + i], 120, 43 + 19 * i,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(helpLines[helpScroll + i], 120, 41 + 19 * i,
					Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0xffffff);
			graphics.drawString(helpLines[helpScroll + i], 120, 42 + 19 * i,
					Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setColor(255, 255, 255);
		graphics.drawString("上/上翻 下/下翻", 14, 270, 0);
	}

	private final void resetStoryScroll() {
		storyScroll = 0;
	}

	/**
	 * The limit length-15 is stricter than drawStory's eight-line window needs, leaving the blank
	 * tail lines unread.
	 */
	private final void updateStoryScroll() {
		String[] lines = language == 1 ? storyLines : manualLines;
		if ((keyState & 16) != 0) {
			if (storyScroll > 0) {
				storyScroll--;
			}
		} else if ((keyState & 32) != 0) {
			if (storyScroll < lines.length - 15) {
				storyScroll++;
			}
		}
		repaintCanvas();
	}

	private final void handleStoryKey(int key) {
		switch (key) {
		case 2:
			setScreen(0);
			break;
		}
	}

	private final void drawStory() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(gameImages[0], 0, 0, 0);
		graphics.setColor(0xffffff);
		String[] lines = language == 1 ? storyLines : manualLines;
		for (int i = 0; i < 8; i++) {
			graphics.setColor(0);
			graphics.drawString(lines[storyScroll + i], 15, 42 + 19 * i, 0);
			graphics.drawString(lines[storyScroll + i], 17, 42 + 19 * i, 0);
			graphics.drawString(lines[storyScroll + i], 16, 41 + 19 * i, 0);
			graphics.drawString(lines[storyScroll + i], 16, 43 + 19 * i, 0);
			graphics.setColor(0xffffff);
			graphics.drawString(lines[storyScroll + i], 16, 42 + 19 * i, 0);
		}
		graphics.setColor(255, 255, 255);
		graphics.drawString("上/上翻 下/下翻", 14, 270, 0);
	}

	/**
	 * Any failing image aborts the rest of the loop, leaving later entries null; the exception is
	 * only printed.
	 */
	private final void loadImages() {
		try {
			gameImages = new Image[13];
			for (int i = 0; i < gameImages.length; i++) {
				gameImages[i] = Image.createImage(new StringBuffer("/game/")
						.append(i).append(".png").toString());
			}
			menBackLeft = Image.createImage("/game/men1.png");
			menBackRight = Image.createImage("/game/men2.png");
			manPortrait = Image.createImage("/game/man.png");
			womanPortrait = Image.createImage("/game/woman.png");
			logoImage = Image.createImage("/logo.png");
			moveImage = Image.createImage("/move.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses drawRegion so the stored Sprite transform is applied; bounds in columns 2 and 3 were
	 * precomputed for the rotated size.
	 */
	private final void drawStaticSprites() {
		graphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < staticCount; i++) {
			int[] sprite = spriteTable[i];
			if (inView(sprite[0], sprite[1], sprite[2], sprite[3])) {
				drawWorldRegion(faceImages[sprite[5]], sprite[0], sprite[1],
						sprite[4]);
			}
		}
	}

	/**
	 * Rows from staticCount on are drawn unrotated with drawImage, ignoring their transform
	 * column.
	 */
	private final void drawDynamicSprites() {
		graphics.setClip(0, 0, 240, 320);
		for (int i = staticCount; i < spriteTable.length; i++) {
			int[] sprite = spriteTable[i];
			if (inView(sprite[0], sprite[1], sprite[2], sprite[3])) {
				graphics.drawImage(faceImages[sprite[5]], sprite[0] - cameraX,
						sprite[1] - cameraY, 0);
			}
		}
	}

	/**
	 * Format: static count and total count as little-endian shorts, then per sprite x and y in
	 * tiles (signed bytes), a transform code and an image index. For example x byte 10 gives x 80.
	 */
	private final void loadSpriteTable(InputStream in) throws IOException {
		staticCount = readShort(in);
		int count = readShort(in);
		spriteTable = new int[count][6];
		for (int i = 0; i < count; i++) {
			spriteTable[i][0] = readByte(in) * 8;
			spriteTable[i][1] = readByte(in) * 8;
			spriteTable[i][4] = mapDirection(in.read());
			spriteTable[i][5] = in.read();
			// rotated sprites swap width and height
			if (spriteTable[i][4] == Sprite.TRANS_ROT90
					|| spriteTable[i][4] == Sprite.TRANS_ROT270) {
				spriteTable[i][2] = spriteTable[i][0]
						+ faceImages[spriteTable[i][5]].getHeight();
				spriteTable[i][3] = spriteTable[i][1]
						+ faceImages[spriteTable[i][5]].getWidth();
			} else {
				spriteTable[i][2] = spriteTable[i][0]
						+ faceImages[spriteTable[i][5]].getWidth();
				spriteTable[i][3] = spriteTable[i][1]
						+ faceImages[spriteTable[i][5]].getHeight();
			}
		}
	}

	// map tiles are packed two per byte
	private final int tileAt(int x, int y) {
		// Off-map coordinates report -1, which most collision tests treat as not solid. Example:
		// width 30, tile (3,2) is index 63, odd, so the high nibble of byte 31.
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
			return -1;
		}
		int i = x + y * mapWidth;
		if ((i & 0x1) == 1) {
			return mapData[i >> 1] >> 4;
		}
		return mapData[i >> 1] & 0xf;
	}

	private final void loadMapData(InputStream in) throws IOException {
		// Two tiles per byte, so an odd tile count drops the last tile; readFully throws if the
		// stream ends early.
		mapData = new byte[(mapHeight * mapWidth) >> 1];
		new DataInputStream(in).readFully(mapData);
	}

	private final void loadMapHeader(InputStream in) throws IOException {
		// Image ids are signed bytes; a negative or out-of-range id turns that layer off by
		// storing -1.
		byte bgImageId = readByte(in);
		byte midImageId = readByte(in);
		byte frontImageId = readByte(in);
		int midY = readShort(in);
		int frontY = readShort(in);
		byte midSpeed = readByte(in);
		byte frontSpeed = readByte(in);
		if (bgImageId >= 0 && bgImageId < faceImages.length) {
			bgLayer = bgImageId;
			bgLayerWidth = faceImages[bgImageId].getWidth();
			bgLayerHeight = faceImages[bgImageId].getHeight();
		} else {
			bgLayer = -1;
		}
		if (midImageId >= 0 && midImageId < faceImages.length) {
			midLayer = midImageId;
			midLayerY = midY;
			midLayerWidth = faceImages[midImageId].getWidth();
			midLayerScroll = 0;
			midLayerSpeed = midSpeed;
		} else {
			midLayer = -1;
		}
		if (frontImageId >= 0 && frontImageId < faceImages.length) {
			frontLayer = frontImageId;
			frontLayerY = frontY;
			frontLayerWidth = faceImages[frontImageId].getWidth();
			frontLayerScroll = 0;
			frontLayerSpeed = frontSpeed;
			return;
		}
		frontLayer = -1;
	}

	private final void drawBackground() {
		graphics.setClip(0, 0, 240, 320);
		if (bgLayer >= 0) {
			// Starting at -cameraX % width keeps tiles aligned with the world: width 64 and
			// cameraX 100 start at -36 and draw at -36, 28, 92, 156, 220.
			for (int y = -cameraY % bgLayerHeight; y < backgroundLimit; y += bgLayerHeight) {
				for (int x = -cameraX % bgLayerWidth; x < 240; x += bgLayerWidth) {
					graphics.drawImage(faceImages[bgLayer], x, y, 0);
				}
			}
			return;
		}
		// Reached only without a full background; the front strip is drawn before the mid strip.
		if (frontLayer >= 0) {
			for (int x = -frontLayerScroll % frontLayerWidth; x < 240; x += frontLayerWidth) {
				graphics.drawImage(faceImages[frontLayer], x, frontLayerY, 0);
			}
		}
		if (midLayer >= 0) {
			for (int x = -midLayerScroll % midLayerWidth; x < 240; x += midLayerWidth) {
				graphics.drawImage(faceImages[midLayer], x, midLayerY, 0);
			}
		}
	}

	/**
	 * A nonzero speed scrolls the strip on its own each tick; speed 0 ties it to the camera,
	 * cameraX 400 giving front 50 and mid 100.
	 */
	private final void scrollBackgroundLayers() {
		if (frontLayer >= 0) {
			if (frontLayerSpeed != 0) {
				frontLayerScroll += frontLayerSpeed;
			} else {
				frontLayerScroll = cameraX >> 3;
			}
		}
		if (midLayer >= 0) {
			if (midLayerSpeed != 0) {
				midLayerScroll += midLayerSpeed;
			} else {
				midLayerScroll = cameraX >> 2;
			}
		}
	}

	private final void addPickup(int x, int y, int pickupType, int frame) {
		int[] pickup = new int[4];
		pickup[0] = x;
		pickup[1] = y;
		pickup[2] = pickupType;
		pickup[3] = frame;
		pickups.addElement(pickup);
	}

	/**
	 * Each tick a pickup falls 4 px until the tile under its y is 1 or 2, then y snaps to the top
	 * of that tile row, e.g. 85 becomes 80.
	 */
	private final void dropPickups() {
		for (int i = pickups.size() - 1; i >= 0; i--) {
			int[] pickup = (int[]) pickups.elementAt(i);
			int tile = tileAt(pickup[0] >> 3, pickup[1] >> 3);
			if (tile == 1 || tile == 2) {
				pickup[1] = (pickup[1] >> 3) << 3;
			} else {
				pickup[1] += 4;
			}
		}
	}

	private final void drawPickups() {
		for (int i = pickups.size() - 1; i >= 0; i--) {
			int[] pickup = (int[]) pickups.elementAt(i);
			// The clip is 13 px wide; shifting the strip left by type * 13 brings that type's cell
			// under it.
			setClipWorld(pickup[0] - 6, pickup[1] - 14, 13, pickup[1]);
			// gameImages[12] holds one 13 px wide cell per pickup type.
			drawWorldImage(gameImages[12], pickup[0] - pickup[2] * 13 - 6,
					pickup[1] - 14, 0);
		}
	}

	/**
	 * Only a tied prisoner reacts; it becomes freed at animation frame 1, so repeated hits do
	 * nothing more.
	 */
	private static void wakeUp(int[] prisoner) {
		if (prisoner[5] == 0) {
			prisoner[5] = 1;
			prisoner[7] = 1;
		}
	}

	private final void loadPrisoners(InputStream in) throws IOException {
		// Count byte first, then five values per prisoner; positions are tile units scaled by 8.
		for (int i = in.read() - 1; i >= 0; i--) {
			int[] prisoner = new int[10];
			prisoner[0] = in.read();
			prisoner[1] = readByte(in) * 8;
			prisoner[2] = readByte(in) * 8;
			prisoner[3] = in.read();
			prisoner[4] = in.read();
			prisoner[5] = 0;
			prisoner[6] = -1;
			prisoner[7] = 0;
			prisoner[8] = 0;
			prisoner[9] = 0;
			prisoners.addElement(prisoner);
		}
	}

	/**
	 * Phase 0 falls 4 px per tick until its feet (y+14) rest on tile 1 or 2 and faces the hero.
	 * Phase 1 waits four ticks, steps to frame 2 and drops its one pickup, then enters phase 2,
	 * which removes it on the 22nd tick.
	 */
	private final void updatePrisoners() {
		for (int i = prisoners.size() - 1; i >= 0; i--) {
			int[] prisoner = (int[]) prisoners.elementAt(i);
			switch (prisoner[5]) {
			case 0: {
				int tile = tileAt(prisoner[1] >> 3, (prisoner[2] + 14) >> 3);
				if (tile != 1 && tile != 2) {
					prisoner[2] += 4;
				}
				prisoner[6] = prisoner[1] > heroX ? -1 : 1;
				break;
			}
			case 1:
				if (prisoner[7] < 2) {
					if (prisoner[9]++ > 2) {
						prisoner[7]++;
						prisoner[9] = 0;
						addPickup(prisoner[1], prisoner[2], prisoner[3],
								prisoner[4]);
					}
					break;
				}
				prisoner[5]++;
				break;
			case 2:
				if (prisoner[8]++ > 20) {
					prisoners.removeElementAt(i);
				}
				break;
			}
		}
	}

	private final void drawPrisoners() {
		for (int i = prisoners.size() - 1; i >= 0; i--) {
			int[] prisoner = (int[]) prisoners.elementAt(i);
			// While leaving, bit 1 of the timer hides it for two ticks out of four, so it blinks.
			if (prisoner[5] != 2 || (prisoner[8] & 0x2) != 2) {
				setClipWorld(prisoner[1] - 12, prisoner[2] - 14, 25, 28);
				// Frames are 25 px cells; facing right draws the mirrored strip with the frame
				// counted from the other end.
				switch (prisoner[6]) {
				case -1:
					drawWorldImage(faceImages[prisoner[0]],
							prisoner[1] - 12 - prisoner[7] * 25,
							prisoner[2] - 14, 0);
					break;
				case 1:
					drawWorldImage(faceImages[prisoner[0]],
							prisoner[1] + 12 + prisoner[7] * 25 - 75,
							prisoner[2] - 14, DirectGraphics.FLIP_HORIZONTAL);
					break;
				}
			}
		}
	}

	/**
	 * Box columns 1 to 4 are x, y, width, height as in obstacle rows; edges count as inside.
	 */
	private static boolean hitTest(int[] box, int x, int y) {
		if (x >= box[1] && y >= box[2] && x <= box[1] + box[3]
				&& y <= box[2] + box[4]) {
			return true;
		}
		return false;
	}

	/**
	 * Fields arrive in the order image, x, y, hit points, pickup type, pickup frame, animation;
	 * size comes from the image.
	 */
	private final void loadObstacles(InputStream in) throws IOException {
		int count = in.read();
		for (int i = 0; i < count; i++) {
			int[] obstacle = new int[9];
			obstacle[0] = in.read();
			obstacle[1] = readByte(in) * 8;
			obstacle[2] = readByte(in) * 8;
			obstacle[8] = in.read();
			obstacle[6] = readByte(in);
			obstacle[7] = in.read();
			obstacle[5] = readByte(in);
			obstacle[3] = faceImages[obstacle[0]].getWidth();
			obstacle[4] = faceImages[obstacle[0]].getHeight();
			obstacles.addElement(obstacle);
		}
	}

	/**
	 * Probes 4 px below the bottom and 3 px in from each side. On tile 1 or 2 the bottom snaps to
	 * that row's top: y 50, height 20 gives below 74, so y becomes 72-20 = 52.
	 */
	private final void settleObstacles() {
		for (int i = obstacles.size() - 1; i >= 0; i--) {
			boolean resting = false;
			int[] obstacle = (int[]) obstacles.elementAt(i);
			int left = obstacle[1] + 3;
			int right = obstacle[1] + obstacle[3] - 3;
			int below = obstacle[2] + obstacle[4] + 4;
			int tileLeft = tileAt(left >> 3, below >> 3);
			int tileRight = tileAt(right >> 3, below >> 3);
			if (tileLeft != 1 && tileRight != 1 && tileLeft != 2 && tileRight != 2) {
				// Otherwise it rests on any other obstacle under one of three probe points,
				// aligning its bottom to that obstacle's top; with no support it falls 4 px.
				for (int j = obstacles.size() - 1; j >= 0; j--) {
					if (i != j) {
						int[] other = (int[]) obstacles.elementAt(j);
						if (hitTest(other, left, below)
								|| hitTest(other, right, below)
								|| hitTest(other, (left + right) >> 1, below)) {
							obstacle[2] = other[2] - obstacle[4];
							resting = true;
						}
					}
				}
				if (!resting) {
					obstacle[2] += 4;
				}
			} else {
				obstacle[2] = (below >> 3 << 3) - obstacle[4];
			}
		}
	}

	/**
	 * Centre is computed as (2x + w) >> 1. At zero or fewer hit points a one-shot animation and a
	 * pickup spawn there if configured, and the block is removed.
	 */
	private final void damageObstacle(int[] obstacle, int damage) {
		obstacle[8] -= damage;
		int centerX = ((obstacle[1] << 1) + obstacle[3]) >> 1;
		int centerY = ((obstacle[2] << 1) + obstacle[4]) >> 1;
		if (obstacle[8] > 0) {
			return;
		}
		if (obstacle[5] >= 0) {
			addMovie(obstacle[5], centerX, centerY, 0, 0, 0, 0, -1, 0);
		}
		if (obstacle[6] >= 0) {
			addPickup(centerX, centerY, obstacle[6], obstacle[7]);
		}
		obstacles.removeElement(obstacle);
	}

	private final void drawObstacles() {
		graphics.setClip(0, 0, 240, 320);
		for (int i = obstacles.size() - 1; i >= 0; i--) {
			int[] obstacle = (int[]) obstacles.elementAt(i);
			int x = obstacle[1];
			int y = obstacle[2];
			if (inView(x, y, x + obstacle[3], y + obstacle[4])) {
				drawWorldImage(faceImages[obstacle[0]], obstacle[1],
						obstacle[2], 0);
			}
		}
	}

	/**
	 * movi.bin: count, then per type image index, frame count and anchor x and y; frame width is
	 * strip width / frame count. Exceptions are discarded, so a bad file leaves the table partly
	 * filled.
	 */
	private final void loadMovies() {
		InputStream in = openResource("/movi.bin");
		try {
			movieTable = new int[in.read()][5];
			movieImages = new Image[movieTable.length];
			for (int i = 0; i < movieTable.length; i++) {
				movieImages[i] = faceImages[in.read()];
				movieTable[i][0] = in.read();
				movieTable[i][1] = in.read();
				movieTable[i][2] = in.read();
				movieTable[i][3] = movieImages[i].getWidth() / movieTable[i][0];
				movieTable[i][4] = movieImages[i].getHeight();
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Stage animations use mode 1, so they loop until the stage is unloaded.
	 */
	private final void loadStageMovies(InputStream in) throws IOException {
		for (int i = in.read() - 1; i >= 0; i--) {
			addMovie(in.read(), readByte(in) * 8, readByte(in) * 8, 0, 0, 0,
					0, -1, 1);
		}
	}

	/**
	 * Row: id, x, y, left and top extents from the anchor, right and bottom extents, strip width
	 * and height, frame width, frame count, frame, velocity x and y and acceleration x and y in
	 * hundredths of a pixel, direction (-1 unmirrored), mode (0 play once, 1 loop, 2 until
	 * off-screen).
	 */
	private final void addMovie(int movieId, int x, int y, int vx, int vy,
			int ax, int ay, int direction, int mode) {
		int[] movie = new int[18];
		movie[0] = movieId;
		movie[1] = x;
		movie[2] = y;
		movie[3] = movieTable[movieId][1];
		movie[4] = movieTable[movieId][2];
		movie[5] = movieTable[movieId][3] - movieTable[movieId][1];
		movie[6] = movieTable[movieId][4] - movieTable[movieId][2];
		movie[7] = movieImages[movieId].getWidth();
		movie[8] = movieImages[movieId].getHeight();
		movie[10] = movieTable[movieId][0];
		movie[9] = movieTable[movieId][3];
		movie[11] = 0;
		movie[12] = vx;
		movie[13] = vy;
		movie[14] = ax;
		movie[15] = ay;
		movie[16] = direction;
		movie[17] = mode;
		movies.addElement(movie);
	}

	/**
	 * Mode 0 is removed when an update finds it on its last frame, so that frame is painted once.
	 * Velocity vy -700 moves 7 px up; with ay 100 it moves 6 px next tick, then 5.
	 */
	private final void updateMovies() {
		for (int i = movies.size() - 1; i >= 0; i--) {
			int[] movie = (int[]) movies.elementAt(i);
			int left = movie[1] - (movie[16] == -1 ? movie[3] : movie[5]);
			int top = movie[2] - movie[4];
			int right = movie[1] + (movie[16] == -1 ? movie[5] : movie[3]);
			int bottom = movie[2] + movie[6];
			switch (movie[17]) {
			case 0:
				if (movie[11] == movie[10] - 1) {
					movies.removeElementAt(i);
				}
				break;
			case 2:
				if (!inView(left, top, right, bottom)) {
					movies.removeElementAt(i);
				}
				break;
			}
			movie[1] += movie[12] / 100;
			movie[2] += movie[13] / 100;
			movie[12] += movie[14];
			movie[13] += movie[15];
			movie[11] = movie[11] < movie[10] - 1 ? movie[11] + 1 : 0;
		}
	}

	private final void drawMovies() {
		for (int i = movies.size() - 1; i >= 0; i--) {
			int[] movie = (int[]) movies.elementAt(i);
			int left = movie[1] - (movie[16] == -1 ? movie[3] : movie[5]);
			int top = movie[2] - movie[4];
			int right = movie[1] + (movie[16] == -1 ? movie[5] : movie[3]);
			int bottom = movie[2] + movie[6];
			// Unmirrored strips are shifted left by frame * frame width; mirrored ones are
			// positioned from the right edge instead.
			int imageX = movie[16] == -1 ? left - movie[11] * movie[9]
					: right + movie[11] * movie[9] - movie[7];
			if (inView(left, top, right, bottom)) {
				setClipWorld(left, top, movie[9], movie[8]);
				graphics.drawImage(movieImages[movie[0]], imageX - cameraX,
						top - cameraY, movie[16] == -1 ? 0 : 2);
			}
		}
	}

	/**
	 * Codes outside 1-5 give TRANS_NONE. TRANS_ROT90 and TRANS_ROT270 are the ones
	 * loadSpriteTable treats as rotated.
	 */
	private static int mapDirection(int value) {
		switch (value) {
		case 1:
			return Sprite.TRANS_MIRROR;
		case 2:
			return Sprite.TRANS_MIRROR_ROT180;
		case 3:
			return Sprite.TRANS_ROT90;
		case 4:
			return Sprite.TRANS_ROT180;
		case 5:
			return Sprite.TRANS_ROT270;
		default:
			return Sprite.TRANS_NONE;
		}
	}

	/**
	 * Ignored during invulnerability or for non-positive damage; otherwise 5 ticks of immunity
	 * follow, and at zero life the hero enters the dying action and animation 21.
	 */
	private final void addDamage(int damage) {
		if (invulnTimer > 0) {
			return;
		}
		if (damage <= 0) {
			return;
		}
		heroLife -= damage;
		invulnTimer = 5;
		if (heroLife <= 0) {
			setActionBits(1024);
			setHeroAnim(21);
		}
	}

	/**
	 * Hero box spans x ± frame half width and heroY - height to heroY + 11; touching edges count
	 * as overlap.
	 */
	private final boolean heroHitsRect(int left, int top, int right,
			int bottom) {
		int[] frame = heroFrames[heroAnim][heroFrame];
		if (left <= heroX + frame[0] && right >= heroX - frame[0]
				&& top <= heroY + 11 && bottom >= heroY - frame[1]) {
			return true;
		}
		return false;
	}

	private final void loadHeroSprites() {
		InputStream in;
		if (heroType == 0) {
			in = openResource("/hero.bin");
		} else if (heroType == 1) {
			in = openResource("/hero1.bin");
		} else {
			in = openResource("/hero.bin");
		}
		try {
			// The first short gives a header length; the read lands at offset 6, skipping length-6
			// bytes (length 40 skips 34).
			byte[] header = new byte[readShort(in)];
			new DataInputStream(in).readFully(header, 6, header.length - 6);
			if (heroType == 0) {
				heroImage = Image.createImage("/hero.png");
			}
			if (heroType == 1) {
				heroImage = Image.createImage("/hero1.png");
			}
			// Then animation count, frames per animation, six signed header bytes, and three parts
			// of seven values whose first four are signed.
			heroFrames = new int[in.read()][][];
			for (int i = 0; i < heroFrames.length; i++) {
				int count = in.read();
				heroFrames[i] = new int[count][27];
				for (int j = 0; j < count; j++) {
					for (int k = 0; k < 6; k++) {
						heroFrames[i][j][k] = (byte) in.read();
					}
					for (int k = 0; k < 3; k++) {
						for (int m = 0; m < 7; m++) {
							heroFrames[i][j][6 + k * 7 + m] =
									m < 4 ? (byte) in.read() : in.read();
						}
					}
				}
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each setter clears one nibble of heroState and ORs in the new value, so the value must lie
	 * within that nibble.
	 */
	private final void setStanceBits(int bits) {
		heroState = heroState & ~0xf000 | bits;
	}

	private final void setActionBits(int bits) {
		heroState = heroState & ~0xf00 | bits;
	}

	private final void setMotionBits(int bits) {
		heroState = heroState & ~0xf0 | bits;
	}

	private final void setAimBits(int bits) {
		heroState = heroState & ~0xf | bits;
	}

	/**
	 * Reselecting the current animation keeps its frame, so an animation chosen every tick still
	 * plays through.
	 */
	private final void setHeroAnim(int anim) {
		if (heroAnim == anim) {
			return;
		}
		heroAnim = anim;
		setHeroFrame(0);
	}

	private final void setHeroFrame(int frame) {
		heroFrame = frame;
		heroHalfW = heroFrames[heroAnim][heroFrame][0];
		heroH = heroFrames[heroAnim][heroFrame][1];
	}

	/**
	 * Frames wrap to 0 after the last. During the grenade action the grenade leaves on the
	 * second-to-last frame, frame 3 of a five-frame throw.
	 */
	private final void advanceHeroFrame() {
		heroFrame = heroFrame < heroFrames[heroAnim].length - 1 ? heroFrame + 1
				: 0;
		if ((heroState & 0xf00) == 768
				&& heroFrame == heroFrames[heroAnim].length - 2) {
			throwGrenade();
		}
	}

	private final boolean isLastFrame() {
		if (heroFrame == heroFrames[heroAnim].length - 1) {
			return true;
		}
		return false;
	}

	private final void placeHero(int x, int y) {
		heroX = x;
		heroY = y;
		centerCamera();
	}

	/**
	 * The invulnerability countdown runs here, once per paint.
	 */
	private final void drawHero() {
		int[] frame = heroFrames[heroAnim][heroFrame];
		if (invulnTimer > 0) {
			invulnTimer--;
		}
		if ((invulnTimer & 0x1) == 1) {
			return;
		}
		// The art faces left: facing -1 uses the left extents unmirrored, facing right uses the
		// right extents and mirrors.
		int flag = facing == -1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
		// Each part record gives clip extents left, top, right, bottom around the hero point, then
		// image offsets x left, y, x right.
		for (int i = 0; i < 3; i++) {
			int srcX = heroX
					- (facing == -1 ? frame[6 + i * 7 + 0] : frame[6 + i * 7 + 2]);
			int srcY = heroY - frame[6 + i * 7 + 1];
			int w = frame[6 + i * 7 + 0] + frame[6 + i * 7 + 2];
			int h = frame[6 + i * 7 + 1] + frame[6 + i * 7 + 3];
			int dstX = heroX
					- (facing == -1 ? frame[6 + i * 7 + 4] : frame[6 + i * 7 + 6]);
			int dstY = heroY - frame[6 + i * 7 + 5];
			setClipWorld(srcX, srcY, w, h);
			drawWorldImage(heroImage, dstX, dstY, flag);
		}
	}

	/**
	 * A 17 px box ahead of the hero and ±11 px vertically; live enemies whose attack flag is not 1
	 * and tied prisoners both count, so the fire key turns into a melee swing next to them.
	 */
	private final boolean enemyInMeleeRange() {
		int left = heroX - (facing == -1 ? 17 : 0);
		int right = heroX + (facing == -1 ? 0 : 17);
		int top = heroY - 11;
		int bottom = heroY + 11;
		boolean found = false;
		for (int i = ogres.size() - 1; i >= 0; i--) {
			int[] ogre = (int[]) ogres.elementAt(i);
			int[] stats = ogreStats(ogre);
			if (ogre[7] <= 0 && stats[10] != 1) {
				int[] frame = ogreFrameInfo(ogre);
				if (ogre[2] - frame[0] < right && ogre[2] + frame[0] > left
						&& ogre[3] - frame[1] < bottom && ogre[3] + 11 > top) {
					found = true;
					break;
				}
			}
		}
		for (int i = prisoners.size() - 1; i >= 0; i--) {
			int[] prisoner = (int[]) prisoners.elementAt(i);
			if (prisoner[1] - 12 < right && prisoner[1] + 12 > left
					&& prisoner[2] - 14 < bottom && prisoner[2] + 14 > top
					&& prisoner[5] == 0) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * With no lives left it only flags game over. Otherwise it resets the timer, grants 20 ticks
	 * of immunity, one life point and three bombs, and drops the hero 100 px above the spawn
	 * point.
	 */
	private final void respawnHero() {
		if (lives <= 0) {
			gameOver = true;
			return;
		}
		resetTimer();
		invulnTimer = 20;
		heroLife = 1;
		bombs = 3;
		setActionBits(0);
		gameOver = false;
		lives--;
		heroVy = 0;
		if (spawnX < cameraX) {
			// last safe spot scrolled away: drop onto the first solid tile on screen
			for (int col = (cameraX >> 3) + 1; col < ((cameraX + 240) >> 3) - 3; col++) {
				for (int row = cameraY >> 3; row < (cameraY + 320) >> 3; row++) {
					if (tileAt(col, row) > 0) {
						heroX = col << 3;
						heroY = (row << 3) - 100;
						return;
					}
				}
			}
			return;
		}
		heroX = spawnX;
		heroY = spawnY - 100;
	}

	// every 8000 points gives an extra life
	private final void addScore(int points) {
		// At most one life per call: 7900 plus 200 crosses 8000 and grants a life, while a jump
		// across two thresholds still grants one.
		if (score / 8000 < (score + points) / 8000) {
			lives++;
		}
		score += points;
	}

	private final void collectPickups() {
		for (int i = pickups.size() - 1; i >= 0; i--) {
			int[] pickup = (int[]) pickups.elementAt(i);
			// Pickup box is x ± 6 and 14 px above its y; types 0 health, 1 life, 2 bomb, 3 200
			// points with a popup.
			if (pickup[0] + 6 > heroX - heroHalfW && pickup[1] > heroY - heroH
					&& heroX + heroHalfW > pickup[0] - 6
					&& heroY + 11 > pickup[1] - 14) {
				switch (pickup[2]) {
				case 0:
					heroLife = 1;
					break;
				case 1:
					lives++;
					break;
				case 2:
					bombs++;
					break;
				case 3:
					addScore(200);
					addScorePopup(heroX, heroY - 10, 200);
					break;
				}
				pickups.removeElementAt(i);
			}
		}
	}

	private final void updateCamera() {
		// On stage 9 the camera looks ahead, holding the hero at screen x 80 facing right and 160
		// facing left; it eases by a third within 100 px (delta 60 moves 20) and otherwise closes
		// to within 100.
		if (stage == 9) {
			int target = facing == -1 ? heroX - 160 : heroX + 160 - 240;
			int delta = target - cameraX;
			if (delta <= 100 && delta >= -100) {
				cameraX += delta / 3;
			} else {
				cameraX += delta > 0 ? delta - 100 : delta + 100;
			}
		} else if (heroX - 80 > cameraX) {
			cameraX = heroX - 80;
		}
		// Vertical follow eases a third of the way toward keeping the hero at screen y 160, then
		// both axes are clamped to the map.
		cameraY += (heroY - 160 - cameraY) / 3;
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX + 240 > mapWidth * 8) {
			cameraX = mapWidth * 8 - 240;
		}
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY + 320 > mapHeight * 8) {
			cameraY = mapHeight * 8 - 320;
		}
	}

	private final void updateHero() {
		int keys = keyState;
		// Input is blanked during the stage-clear sequence and while dying so animations finish
		// without interference.
		if (stageEnding > 0) {
			keys = 0;
		}
		if ((heroState & 0xf00) == 1024) {
			keys = 0;
		}
		if (grenadeCooldown > 0) {
			grenadeCooldown--;
		}
		if (fireCooldown > 0) {
			fireCooldown--;
		}
		if (shootMode != 0 && shootModeTimer <= 0) {
			shootMode = 0;
		}
		// Falling below the map costs a life through respawnHero instead of running stance logic.
		if (heroY > mapHeight * 8) {
			respawnHero();
		} else {
			collectPickups();
			// Size is refreshed before the stance handler for its collision checks and after it,
			// since it may move the hero or change state.
			heroHalfW = heroFrames[heroAnim][heroFrame][0];
			heroH = heroFrames[heroAnim][heroFrame][1];
			switch (heroState & 0xf000) {
			case 0:
				updateHeroStanding(keys);
				break;
			case 4096:
				updateHeroCrouching(keys);
				break;
			case 8192:
				updateHeroJumping(keys);
				break;
			}
			heroHalfW = heroFrames[heroAnim][heroFrame][0];
			heroH = heroFrames[heroAnim][heroFrame][1];
			updateHeroAnim();
			// Attacks run after updateHeroAnim so they use the frame of the animation just chosen.
			switch (heroState & 0xf00) {
			case 256:
				fireWeapon();
				break;
			case 512:
				meleeAttack();
				break;
			}
		}
		// Frame stepping and camera follow happen on every tick, including the one that respawns
		// the hero.
		advanceHeroFrame();
		updateCamera();
	}

	/**
	 * Spawn point is frame column 2 ahead of the hero and column 3 above heroY.
	 */
	private final void fireWeapon() {
		if (fireCooldown > 0) {
			return;
		}
		switch (shootMode) {
		case 0:
			fireCooldown = 3;
			break;
		case 1:
			fireCooldown = 6;
			break;
		}
		int[] frame = heroFrames[heroAnim][heroFrame];
		int x = heroX + facing * frame[2];
		int y = heroY - frame[3];
		System.out.println(new StringBuffer("shot...... ").append(heroState).toString());
		// Matches the whole heroState, so only these exact combinations fire: 0x100 standing shot
		// goes horizontal at 15 px per tick, 0x101 and 0x111 fire upward, 0x1100 from a crouch,
		// 0x2142 falling and aiming down fires downward.
		switch (heroState) {
		case 0x1:
			addShot(5, x + 5, y, 0, -1500, 2, 1, 0);
			break;
		case 0x100:
		case 0x110:
		case 0x2120:
		case 0x2130:
		case 0x2140:
			addShot(4, x, y, facing * 1500, 0, facing, 1, 0);
			break;
		case 0x101:
			addShot(5, x + 5, y - 20, 0, -1500, facing, 1, 0);
			break;
		case 0x111:
			addShot(5, x, y - 20, 0, -1500, facing, 1, 0);
			break;
		case 0x1100:
			addShot(4, x + facing * 10, y, facing * 1500, 0, facing, 1, 0);
			break;
		case 0x2141:
			addShot(5, x, y - 20, 0, -1500, facing, 1, 0);
			break;
		case 0x2142:
			addShot(6, x, y + 20, 0, 1500, facing, 1, 0);
			break;
		}
	}

	/**
	 * Handles press events while standing; holding keys is polled in updateHeroStanding. Down
	 * switches to crouch and jump sets the airborne stance with jumpVel.
	 */
	private final void handleStandKey(int key) {
		switch (key) {
		case 4:
			facing = -1;
			return;
		case 8:
			facing = 1;
			return;
		case 16:
			setAimBits(1);
			break;
		case 32:
			setStanceBits(4096);
			setAimBits(0);
			return;
		case 128:
			setStanceBits(8192);
			heroVy = jumpVel;
			return;
		}
	}

	/**
	 * Loses ground contact to the airborne stance. Grenade is checked before fire, so pressing
	 * both throws.
	 */
	private final void updateHeroStanding(int keys) {
		if (!onGround()) {
			setStanceBits(8192);
			return;
		}
		if ((keys & 0x4) != 0) {
			facing = -1;
			setMotionBits(16);
			walkHero();
		} else if ((keys & 0x8) != 0) {
			facing = 1;
			setMotionBits(16);
			walkHero();
		} else {
			setMotionBits(0);
		}
		setAimBits((keys & 0x10) != 0 ? 1 : 0);
		switch (heroState & 0xf00) {
		case 0:
			if ((keys & 0x100) != 0 && grenadeCooldown <= 0) {
				setActionBits(768);
				return;
			}
			if ((keys & 0x40) != 0) {
				setActionBits(enemyInMeleeRange() ? 512 : 256);
				return;
			}
			break;
		case 256:
			if ((keys & 0x100) != 0 && grenadeCooldown <= 0) {
				setActionBits(768);
				return;
			}
			if ((keys & 0x40) == 0) {
				setActionBits(0);
				return;
			}
			if (enemyInMeleeRange()) {
				setActionBits(512);
				return;
			}
			break;
		// Melee and grenade actions run to their last frame, then switch back to idle or pick
		// shoot or melee again if fire is held.
		case 512:
		case 768:
			if (isLastFrame()) {
				if ((keys & 0x40) == 0) {
					setActionBits(0);
					return;
				}
				setActionBits(enemyInMeleeRange() ? 512 : 256);
				return;
			}
			break;
		// The dying animation respawns the hero when it reaches its last frame.
		case 1024:
			if (isLastFrame()) {
				respawnHero();
			}
			break;
		}
	}

	/**
	 * Left, right or up stand the hero up; jump leaves the crouch directly.
	 */
	private final void handleCrouchKey(int key) {
		switch (key) {
		case 4:
			facing = -1;
			setStanceBits(0);
			break;
		case 8:
			facing = 1;
			setStanceBits(0);
			break;
		case 16:
			setStanceBits(0);
			break;
		case 128:
			heroVy = jumpVel;
			setStanceBits(8192);
			break;
		}
	}

	/**
	 * A crouching hero does not move; losing ground hands the same tick to the airborne logic.
	 */
	private final void updateHeroCrouching(int keys) {
		if (!onGround()) {
			setStanceBits(8192);
			updateHeroJumping(keys);
			return;
		}
		switch (heroState & 0xf00) {
		case 0:
			if ((keys & 0x100) != 0 && grenadeCooldown <= 0) {
				setActionBits(768);
				return;
			}
			if ((keys & 0x40) != 0) {
				setActionBits(enemyInMeleeRange() ? 512 : 256);
				return;
			}
			break;
		case 256:
			if ((keys & 0x100) != 0 && grenadeCooldown <= 0) {
				setActionBits(768);
				return;
			}
			if ((keys & 0x40) == 0) {
				setActionBits(0);
				return;
			}
			if (enemyInMeleeRange()) {
				setActionBits(512);
				return;
			}
			break;
		case 512:
			if (isLastFrame()) {
				if ((keys & 0x40) != 0) {
					setActionBits(256);
					return;
				}
				setActionBits(0);
				return;
			}
			break;
		case 768:
			if (isLastFrame()) {
				setActionBits(0);
				return;
			}
			break;
		case 1024:
			if (isLastFrame()) {
				respawnHero();
			}
			break;
		}
	}

	private final void updateHeroJumping(int keys) {
		// Landing switches to standing and runs that logic in the same tick.
		if (onGround()) {
			setStanceBits(0);
			setMotionBits(0);
			updateHeroStanding(keys);
			return;
		}
		// Air control moves moveSpeed/10 px unless hitsWall blocks it.
		if ((keys & 0x4) != 0) {
			facing = -1;
			if (!hitsWall()) {
				heroX -= moveSpeed / 10;
			}
		} else if ((keys & 0x8) != 0) {
			facing = 1;
			if (!hitsWall()) {
				heroX += moveSpeed / 10;
			}
		}
		// Ceiling contact zeroes the speed before the move, so the hero does not pass into the
		// tile.
		if (hitCeiling()) {
			heroVy = 0;
		}
		heroY += heroVy / 10;
		heroVy = heroVy < maxFall ? heroVy + gravity : maxFall;
		// Motion bits follow the updated speed: within ±9 apex, positive falling, negative rising.
		if (Math.abs(heroVy) < 10) {
			setMotionBits(48);
		} else if (heroVy > 0) {
			setMotionBits(64);
		} else if (heroVy < 0) {
			setMotionBits(32);
		}
		setAimBits((keys & 0x10) != 0 ? 1 : (keys & 0x20) != 0 ? 2 : 0);
		switch (heroState & 0xf00) {
		case 0:
			if ((keys & 0x100) != 0 && grenadeCooldown <= 0) {
				setActionBits(768);
				return;
			}
			if ((keys & 0x40) != 0) {
				setActionBits(enemyInMeleeRange() ? 512 : 256);
				return;
			}
			break;
		case 256:
			if ((keys & 0x100) != 0 && grenadeCooldown <= 0) {
				setActionBits(768);
				return;
			}
			if ((keys & 0x40) == 0) {
				setActionBits(0);
				return;
			}
			if (enemyInMeleeRange()) {
				setActionBits(512);
				return;
			}
			break;
		case 512:
			if (isLastFrame()) {
				if ((keys & 0x40) != 0) {
					setActionBits(256);
					return;
				}
				setActionBits(0);
				return;
			}
			break;
		case 768:
			if (isLastFrame()) {
				setActionBits(0);
				return;
			}
			break;
		case 1024:
			if (isLastFrame()) {
				respawnHero();
			}
			break;
		}
	}

	/**
	 * Picks the animation from stance, then motion, then action, then aim; combinations not listed
	 * keep the current animation, for example shooting while rising.
	 */
	private final void updateHeroAnim() {
		switch (heroState & 0xf000) {
		case 0:
			switch (heroState & 0xf0) {
			case 0:
				switch (heroState & 0xf00) {
				case 0:
					switch (heroState & 0xf) {
					case 0:
						setHeroAnim(0);
						break;
					case 1:
						setHeroAnim(6);
						break;
					}
					break;
				case 256:
					switch (heroState & 0xf) {
					case 0:
						setHeroAnim(4);
						break;
					case 1:
						setHeroAnim(5);
						break;
					}
					break;
				case 512:
					setHeroAnim(2);
					break;
				case 768:
					setHeroAnim(3);
					break;
				case 1024:
					setHeroAnim(21);
					break;
				}
				break;
			case 16:
				switch (heroState & 0xf00) {
				case 0:
					switch (heroState & 0xf) {
					case 0:
						setHeroAnim(1);
						break;
					case 1:
						setHeroAnim(11);
						break;
					}
					break;
				case 256:
					switch (heroState & 0xf) {
					case 0:
						setHeroAnim(8);
						break;
					case 1:
						setHeroAnim(10);
						break;
					}
					break;
				case 512:
					setHeroAnim(7);
					break;
				case 768:
					setHeroAnim(9);
					break;
				case 1024:
					setHeroAnim(21);
					break;
				}
				break;
			}
			break;
		case 4096:
			switch (heroState & 0xf00) {
			case 0:
				setHeroAnim(12);
				break;
			case 256:
				setHeroAnim(13);
				break;
			case 512:
				setHeroAnim(13);
				break;
			case 768:
				setHeroAnim(3);
				break;
			case 1024:
				setHeroAnim(21);
				break;
			}
			break;
		case 8192:
			switch (heroState & 0xf0) {
			case 32:
				switch (heroState & 0xf00) {
				case 0:
					switch (heroState & 0xf) {
					case 0:
					case 1:
					case 2:
						setHeroAnim(14);
						break;
					}
					break;
				case 256:
					break;
				case 512:
					setHeroAnim(18);
					break;
				case 768:
					setHeroAnim(3);
					break;
				case 1024:
					setHeroAnim(21);
					break;
				}
				break;
			case 48:
				switch (heroState & 0xf00) {
				case 0:
					switch (heroState & 0xf) {
					case 0:
						setHeroAnim(14);
						break;
					case 1:
						setHeroAnim(19);
						break;
					case 2:
						setHeroAnim(20);
						break;
					}
					break;
				case 256:
					switch (heroState & 0xf) {
					case 0:
						setHeroAnim(18);
						break;
					case 1:
						setHeroAnim(16);
						break;
					case 2:
						setHeroAnim(17);
						break;
					}
					break;
				case 512:
					setHeroAnim(18);
					break;
				case 768:
					setHeroAnim(3);
					break;
				case 1024:
					setHeroAnim(21);
					break;
				}
				break;
			case 64:
				switch (heroState & 0xf00) {
				case 0:
					switch (heroState & 0xf) {
					case 0:
						setHeroAnim(15);
						break;
					case 1:
						setHeroAnim(19);
						break;
					case 2:
						setHeroAnim(20);
						break;
					}
					break;
				case 256:
					switch (heroState & 0xf) {
					case 0:
						setHeroAnim(18);
						break;
					case 1:
						setHeroAnim(16);
						break;
					case 2:
						setHeroAnim(17);
						break;
					}
					break;
				case 512:
					setHeroAnim(18);
					break;
				case 768:
					setHeroAnim(3);
					break;
				case 1024:
					setHeroAnim(21);
					break;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Strikes only on frame 1 of the swing, giving one hit per swing; reach is 30 px ahead and
	 * from 15 px above heroY to its feet.
	 */
	private final void meleeAttack() {
		if (heroFrame != 1) {
			return;
		}
		int left = heroX - (facing == -1 ? 30 : 0);
		int right = heroX + (facing == -1 ? 0 : 30);
		int top = heroY - 15;
		int bottom = heroY + 11;
		for (int i = ogres.size() - 1; i >= 0; i--) {
			int[] ogre = (int[]) ogres.elementAt(i);
			if (ogre[7] <= 0) {
				int[] frame = ogreFrameInfo(ogre);
				if (ogre[2] - frame[0] < right && ogre[2] + frame[0] > left
						&& ogre[3] - frame[1] < bottom && ogre[3] + 11 > top) {
					// Each enemy hit also gives 50 points, on top of the kill score from
					// damageOgre.
					damageOgre(ogre, meleeDamage);
					addScore(50);
				}
			}
		}
		for (int i = prisoners.size() - 1; i >= 0; i--) {
			int[] prisoner = (int[]) prisoners.elementAt(i);
			if (prisoner[1] - 12 < right && prisoner[1] + 12 > left
					&& prisoner[2] - 14 < bottom && prisoner[2] + 14 > top) {
				wakeUp(prisoner);
			}
		}
		for (int i = obstacles.size() - 1; i >= 0; i--) {
			int[] obstacle = (int[]) obstacles.elementAt(i);
			if (obstacle[1] < right && obstacle[2] < bottom
					&& obstacle[1] + obstacle[3] > left
					&& obstacle[2] + obstacle[4] > top) {
				damageObstacle(obstacle, meleeDamage);
			}
		}
	}

	// steps up or down single-tile slopes while walking
	private final void walkHero() {
		// Probes the tile column at the leading edge: a floor one row above the feet row with
		// space above lifts the hero 8 px; empty feet with floor below lowers it 8 px. heroY 100
		// gives feet row 13.
		int col = (heroX + facing * heroHalfW) >> 3;
		int row = (heroY + 11) >> 3;
		if ((tileAt(col, row - 1) == 1 || tileAt(col, row - 1) == 2)
				&& tileAt(col, row - 2) == 0) {
			heroY -= 8;
		} else if (tileAt(col, row) == 0
				&& (tileAt(col, row + 1) == 1 || tileAt(col, row + 1) == 2)) {
			heroY += 8;
		}
		if (!hitsWall()) {
			heroX += facing * moveSpeed / 10;
		}
	}

	/**
	 * Scans from the leading edge one pixel at a time to edge + moveSpeed/10; the first column
	 * with tile 1 at head, feet or centre height stops the hero against it. heroX 100, half width
	 * 6, speed 8 probes 106 to 113.
	 */
	private final boolean hitsWall() {
		int target = heroX + facing * (heroHalfW + moveSpeed / 10);
		int top = heroY - heroH + 2;
		int bottom = heroY + 11 - 2;
		int x = heroX;
		int step = facing * heroHalfW;
		int probe;
		for (; (probe = x + step) != target; x = probe, step = facing) {
			if (tileAt(probe >> 3, top >> 3) == 1
					|| tileAt(probe >> 3, bottom >> 3) == 1
					|| tileAt(probe >> 3, heroY >> 3) == 1) {
				heroX = probe - facing * heroHalfW;
				return true;
			}
		}
		// Walking left past the camera's left edge is blocked too.
		if (facing == -1 && heroX - heroHalfW + facing * moveSpeed / 10 < cameraX) {
			return true;
		}
		return false;
	}

	/**
	 * Rising never lands. Scans from the feet to where this tick's fall would put them; both sides
	 * on ground records the respawn point, either side snaps the feet to the tile top.
	 */
	private final boolean onGround() {
		if (heroVy < 0) {
			return false;
		}
		boolean leftHit = false;
		boolean rightHit = false;
		int from = heroY + 11;
		int to = heroY + 11 + heroVy / 10;
		int left = heroX - heroHalfW + 2;
		int right = heroX + heroHalfW - 2;
		for (int y = from; y <= to; y++) {
			int tile = tileAt(left >> 3, y >> 3);
			leftHit |= tile == 1 || tile == 2;
			tile = tileAt(right >> 3, y >> 3);
			rightHit |= tile == 1 || tile == 2;
			if (leftHit && rightHit) {
				spawnX = heroX;
				spawnY = heroY;
			}
			if (leftHit || rightHit) {
				heroY = (y >> 3 << 3) - 11;
				return true;
			}
			// Obstacles also count as ground when the probe row is inside a block's height and
			// either side or the centre is within its width.
			for (int i = obstacles.size() - 1; i >= 0; i--) {
				int[] obstacle = (int[]) obstacles.elementAt(i);
				int boxLeft = obstacle[1];
				int boxRight = boxLeft + obstacle[3];
				int boxTop = obstacle[2];
				int boxBottom = boxTop + obstacle[4];
				if (y > boxTop && y < boxBottom) {
					boolean onBlock = left > boxLeft && left < boxRight;
					hitsWall();
					onBlock |= right > boxLeft && right < boxRight;
					onBlock |= heroX > boxLeft && heroX < boxRight;
					if (onBlock) {
						heroY = y - 11;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only while rising: scans rows from the head to where this tick's rise reaches, 3 px in from
	 * each side; tile 1 places the head under that tile and stops the rise.
	 */
	private final boolean hitCeiling() {
		if (heroVy >= 0) {
			return false;
		}
		int fromRow = (heroY - heroH) >> 3;
		int toRow = (heroY - heroH + heroVy / 10) >> 3;
		int fromCol = (heroX - heroHalfW + 3) >> 3;
		int toCol = (heroX + heroHalfW - 3) >> 3;
		for (int row = fromRow; row >= toRow; row--) {
			for (int col = fromCol; col <= toCol; col++) {
				if (tileAt(col, row) == 1) {
					heroY = (row + 1 << 3) + heroH;
					heroVy = 0;
					return true;
				}
			}
		}
		return false;
	}

	private static void skipByte(InputStream in) throws IOException {
		in.read();
	}

	/**
	 * shot.bin per type: flying and impact image, their frame counts, gravity flag, a signed byte,
	 * damage, flying anchor x and y, impact anchor x and y. Columns 11 to 18 hold derived frame
	 * and strip sizes.
	 */
	private final void loadShotSprites() {
		InputStream in = openResource("/shot.bin");
		try {
			shotTable = new int[in.read()][19];
			shotImages = new Image[shotTable.length][2];
			for (int i = 0; i < shotTable.length; i++) {
				shotTable[i][0] = in.read();
				shotTable[i][1] = in.read();
				shotTable[i][2] = in.read();
				shotTable[i][3] = in.read();
				shotTable[i][4] = readByte(in);
				shotTable[i][5] = readByte(in);
				shotTable[i][6] = readByte(in);
				shotTable[i][7] = in.read();
				shotTable[i][8] = in.read();
				shotTable[i][9] = in.read();
				shotTable[i][10] = in.read();
				shotImages[i][0] = faceImages[shotTable[i][0]];
				shotImages[i][1] = faceImages[shotTable[i][1]];
				shotTable[i][13] = shotImages[i][0].getWidth();
				shotTable[i][14] = shotImages[i][0].getHeight();
				shotTable[i][11] = shotImages[i][0].getWidth() / shotTable[i][2];
				shotTable[i][12] = shotImages[i][0].getHeight();
				shotTable[i][17] = shotImages[i][1].getWidth();
				shotTable[i][18] = shotImages[i][1].getHeight();
				shotTable[i][15] = shotImages[i][1].getWidth() / shotTable[i][3];
				shotTable[i][16] = shotImages[i][1].getHeight();
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Row: type, x, y, direction code, frame, phase (0 flying, 1 impact), velocity x and y in
	 * hundredths, owner (1 hero), then two values of 100; the second is the per-tick gravity added
	 * for types with the flag.
	 */
	private final void addShot(int shotType, int x, int y, int vx, int vy,
			int direction, int owner, int frame) {
		int[] shot = new int[11];
		shot[0] = shotType;
		shot[1] = x;
		shot[2] = y;
		shot[3] = direction;
		shot[4] = frame;
		shot[5] = 0;
		shot[6] = vx;
		shot[7] = vy;
		shot[8] = owner;
		shot[9] = 100;
		shot[10] = 100;
		shots.addElement(shot);
	}

	private final void drawShots() {
		for (int i = shots.size() - 1; i >= 0; i--) {
			int[] shot = (int[]) shots.elementAt(i);
			int[] info = shotTable[shot[0]];
			int phase = shot[5];
			int frameW = phase == 0 ? info[11] : info[15];
			int frameH = phase == 0 ? info[12] : info[16];
			int imageW = phase == 0 ? info[13] : info[17];
			int offsetX = phase == 0 ? info[7] : info[9];
			int offsetY = phase == 0 ? info[8] : info[10];
			// Transforms are DirectGraphics manipulations that flip or rotate. Shifting the strip
			// by frame times frame width puts the current frame inside the clip.
			switch (shot[3]) {
			case -1:
			case 4:
			case 5:
			case 6:
			case 7: {
				int x = shot[1] - offsetX;
				int y = shot[2] - offsetY;
				setClipWorld(x, y, frameW, frameH);
				drawWorldImage(shotImages[shot[0]][phase],
						x - shot[4] * frameW, y, 0);
				break;
			}
			case 1: {
				int x = shot[1] + offsetX - frameW;
				int y = shot[2] - offsetY;
				setClipWorld(x, y, frameW, frameH);
				drawWorldImage(shotImages[shot[0]][phase],
						x + shot[4] * frameW + frameW - imageW, y,
						DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
			// Rotated codes swap the clip's width and height.
			case 2: {
				int x = shot[1] + offsetY - frameH;
				int y = shot[2] - offsetX;
				setClipWorld(x, y, frameH, frameW);
				drawWorldImage(shotImages[shot[0]][phase],
						x, y - shot[4] * frameW, DirectGraphics.ROTATE_270);
				break;
			}
			case 3: {
				int x = shot[1] - offsetY;
				int y = shot[2] + offsetX - frameH;
				setClipWorld(x, y, frameH, frameW);
				drawWorldImage(shotImages[shot[0]][phase],
						x, y + shot[4] * frameW + frameW - imageW,
						DirectGraphics.ROTATE_90);
				break;
			}
			}
		}
	}

	private final void updateShots() {
		for (int i = shots.size() - 1; i >= 0; i--) {
			int[] shot = (int[]) shots.elementAt(i);
			int[] info = shotTable[shot[0]];
			// Impact phase plays its frames once without moving, then the shot is removed.
			if (shot[5] == 1) {
				if (shot[4] >= info[3] - 1) {
					shots.removeElementAt(i);
					continue;
				}
				shot[4]++;
				continue;
			}
			int frameW = info[11];
			int frameH = info[12];
			int offsetX = info[7];
			int offsetY = info[8];
			int left;
			int top;
			int right;
			int bottom;
			// Hit box follows the direction code the same way drawShots lays out the frame.
			switch (shot[3]) {
			case -1:
			case 4:
			case 5:
			case 6:
			case 7:
				left = shot[1] - offsetX;
				top = shot[2] - offsetY;
				right = left + frameW;
				bottom = top + frameH;
				break;
			case 1:
				left = shot[1] + offsetX - frameW;
				top = shot[2] - offsetY;
				right = left + frameW;
				bottom = top + frameH;
				break;
			case 2:
				left = shot[1] + offsetY - frameH;
				top = shot[2] - offsetX;
				right = left + frameH;
				bottom = top + frameW;
				break;
			case 3:
				left = shot[1] - offsetY;
				top = shot[2] + offsetX - frameH;
				right = left + frameH;
				bottom = top + frameW;
				break;
			default:
				left = 0;
				top = 0;
				right = 0;
				bottom = 0;
				break;
			}
			// Shots leaving the view are dropped, so nothing off-screen is hit.
			if (!inView(left, top, right, bottom)) {
				shots.removeElementAt(i);
				continue;
			}
			boolean hit = false;
			// owner 1 is the hero, anything else hurts the hero
			if (shot[8] == 1) {
				// One hero shot can hit several enemies, prisoners and blocks in the same tick;
				// each enemy hit adds 10 points.
				for (int j = ogres.size() - 1; j >= 0; j--) {
					int[] ogre = (int[]) ogres.elementAt(j);
					if (ogre[7] != 1) {
						int[] frame = ogreFrameInfo(ogre);
						int halfW = frame[0];
						int height = frame[1];
						int ogreLeft = ogre[2] - halfW;
						int ogreTop = ogre[3] - height;
						int ogreRight = ogre[2] + halfW;
						int ogreBottom = ogre[3] + 11;
						if (inView(ogreLeft, ogreTop, ogreRight, ogreBottom)
								&& ogreRight > left && ogreBottom > top
								&& ogreLeft < right && ogreTop < bottom) {
							damageOgre(ogre, info[6]);
							addScore(10);
							hit = true;
						}
					}
				}
				for (int j = prisoners.size() - 1; j >= 0; j--) {
					int[] prisoner = (int[]) prisoners.elementAt(j);
					if (prisoner[5] == 0) {
						int boxLeft = prisoner[1] - 12;
						int boxTop = prisoner[2] - 14;
						int boxRight = prisoner[1] + 12;
						int boxBottom = prisoner[2] + 14;
						if (right > boxLeft && bottom > boxTop
								&& left < boxRight && top < boxBottom) {
							wakeUp(prisoner);
							hit = true;
						}
					}
				}
				for (int j = obstacles.size() - 1; j >= 0; j--) {
					int[] obstacle = (int[]) obstacles.elementAt(j);
					int boxLeft = obstacle[1];
					int boxTop = obstacle[2];
					int boxRight = boxLeft + obstacle[3];
					int boxBottom = boxTop + obstacle[4];
					if (right > boxLeft && bottom > boxTop
							&& left < boxRight && top < boxBottom) {
						damageObstacle(obstacle, info[6]);
						hit = true;
					}
				}
			} else if (hit = heroHitsRect(left, top, right, bottom)) {
				addDamage(info[6]);
			}
			if (!hit) {
				// trace the path of this step against solid tiles
				int startX = shot[1];
				int startY = shot[2];
				int dx = shot[6] / 100;
				int dy = shot[7] / 100;
				int stepX = shot[6] > 0 ? 1 : shot[6] < 0 ? -1 : 0;
				int stepY = shot[7] > 0 ? 1 : shot[7] < 0 ? -1 : 0;
				if (stepX != 0 && stepY != 0) {
					if (Math.abs(dy) > Math.abs(dx)) {
						for (int s = 0; s != dy; s += stepY) {
							int offset = s * dx / dy;
							if (tileAt((startX + offset) >> 3, (startY + s) >> 3) == 1) {
								hit = true;
								shot[1] = startX + offset;
								shot[2] = startY + s;
								break;
							}
						}
					} else {
						for (int s = 0; s != dx; s += stepX) {
							int offset = s * dy / dx;
							if (tileAt((startX + s) >> 3, (startY + offset) >> 3) == 1) {
								hit = true;
								shot[1] = startX + s;
								shot[2] = startY + offset;
								break;
							}
						}
					}
				} else if (stepX != 0) {
					for (int s = 0; s != dx; s += stepX) {
						if (tileAt((startX + s) >> 3, startY >> 3) == 1) {
							hit = true;
							shot[1] = startX + s;
							shot[2] = startY;
							break;
						}
					}
				} else if (stepY != 0) {
					for (int s = 0; s != dy; s += stepY) {
						if (tileAt(startX >> 3, (startY + s) >> 3) == 1) {
							hit = true;
							shot[1] = startX;
							shot[2] = startY + s;
							break;
						}
					}
				}
			}
			// A hit switches to the impact phase from frame 0; otherwise the shot moves, and for a
			// gravity type vy -500 moves 5 px up, then 4, then 3.
			if (hit) {
				shot[5] = 1;
				shot[4] = 0;
			} else {
				shot[1] += shot[6] / 100;
				shot[2] += shot[7] / 100;
				if (info[4] == 1) {
					shot[7] += shot[10];
				}
				if (shot[4] < info[2] - 1) {
					shot[4]++;
				} else {
					shot[4] = 0;
				}
			}
		}
	}

	/**
	 * Hit points come from stats column 1 and facing starts at 1; row fields not set here start at
	 * 0 from array creation.
	 */
	private final void addOgre(int ogreType, int x, int y) {
		int[] ogre = new int[15];
		ogre[0] = ogreType;
		ogre[1] = ogreTable[ogreType][0];
		ogre[2] = x;
		ogre[3] = y;
		ogre[4] = 0;
		ogre[5] = 1;
		ogre[6] = 0;
		ogre[7] = 0;
		ogre[8] = ogreTable[ogre[0]][1];
		ogre[9] = 0;
		ogre[12] = 0;
		ogre[13] = 0;
		ogre[14] = 0;
		ogres.addElement(ogre);
	}

	/**
	 * Positions are signed little-endian shorts in pixels, unlike other stage records, which use
	 * tiles.
	 */
	private final void loadOgreSpawns(InputStream in) throws IOException {
		for (int i = in.read() - 1; i >= 0; i--) {
			addOgre(in.read(), readShort(in), readShort(in));
		}
	}

	/**
	 * ogre.bin: count, then per type 16 stats and six animation states, each a frame count and per
	 * frame six signed header bytes plus four parts of six signed bytes and two shorts.
	 */
	private void loadOgres() {
		InputStream in = openResource("/ogre.bin");
		try {
			int count = in.read();
			ogreTable = new int[count][16];
			ogreFrames = new int[count][6][][];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 16; j++) {
					ogreTable[i][j] = readByte(in);
				}
				for (int j = 0; j < 6; j++) {
					int frameCount = in.read();
					ogreFrames[i][j] = new int[frameCount][38];
					for (int k = 0; k < frameCount; k++) {
						for (int m = 0; m < 6; m++) {
							ogreFrames[i][j][k][m] = (byte) in.read();
						}
						for (int part = 0; part < 4; part++) {
							for (int m = 0; m < 6; m++) {
								ogreFrames[i][j][k][6 + part * 8 + m] = readByte(in);
							}
							ogreFrames[i][j][k][6 + part * 8 + 6] = readShort(in);
							ogreFrames[i][j][k][6 + part * 8 + 7] = readShort(in);
						}
					}
				}
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Header: half width, height, attack offset x and y, attack half width and height.
	 */
	private final int[] ogreFrameInfo(int[] ogre) {
		return ogreFrames[ogre[0]][ogre[6]][ogre[4]];
	}

	private final int[] ogreStats(int[] ogre) {
		return ogreTable[ogre[0]];
	}

	/**
	 * Loops the animation; the return value is constant.
	 */
	private final boolean stepOgreFrame(int[] ogre) {
		ogre[4] = ogre[4] < ogreFrames[ogre[0]][ogre[6]].length - 1 ? ogre[4] + 1
				: 0;
		return true;
	}

	/**
	 * Returns true on wrapping, which callers use to end one-shot states such as hurt, attack or
	 * dying.
	 */
	private final boolean advanceOgreFrame(int[] ogre) {
		if (ogre[4] < ogreFrames[ogre[0]][ogre[6]].length - 1) {
			ogre[4]++;
			return false;
		}
		ogre[4] = 0;
		return true;
	}

	/**
	 * Steps up or down one tile like walkHero, then moves by the type's speed unless ogreBlocked.
	 */
	private final void moveOgre(int[] ogre) {
		int[] frame = ogreFrameInfo(ogre);
		int col = (ogre[2] + ogre[5] * frame[0]) >> 3;
		int row = (ogre[3] + 11) >> 3;
		if ((tileAt(col, row - 1) == 1 || tileAt(col, row - 1) == 2)
				&& tileAt(col, row - 2) == 0) {
			ogre[3] -= 8;
		} else if ((tileAt(col, row + 1) == 1 || tileAt(col, row + 1) == 2)
				&& tileAt(col, row) == 0) {
			ogre[3] += 8;
		}
		if (!ogreBlocked(ogre)) {
			ogre[2] += ogre[5] * ogreTable[ogre[0]][5];
		}
	}

	/**
	 * Blocked by tile 1 at head or knee height ahead, or by empty or off-map ground just beyond
	 * the feet, which keeps walkers from stepping off ledges.
	 */
	private final boolean ogreBlocked(int[] ogre) {
		int[] frame = ogreFrameInfo(ogre);
		int x = ogre[2] + ogre[5] * frame[0];
		int feet = ogre[3] + 11;
		boolean blocked = false;
		blocked |= tileAt(x >> 3, feet - 11 >> 3) == 1;
		blocked |= tileAt(x >> 3, feet - 4 >> 3) == 1;
		blocked |= tileAt(x >> 3, feet + 3 >> 3) == 0;
		blocked |= tileAt(x >> 3, feet + 3 >> 3) == -1;
		if (blocked) {
			return true;
		}
		return false;
	}

	/**
	 * Three probes at the feet land on tile 1 or 2. On a block the feet are set one pixel inside
	 * its top, so the next tick still detects the landing.
	 */
	private final boolean ogreLanding(int[] ogre) {
		int[] frame = ogreFrameInfo(ogre);
		int feet = ogre[3] + 11;
		int center = ogre[2];
		int left = center - frame[0] + 3;
		int right = center + frame[0] - 3;
		boolean landed = false;
		int tile = tileAt(center >> 3, feet >> 3);
		landed |= tile == 1 || tile == 2;
		tile = tileAt(left >> 3, feet >> 3);
		landed |= tile == 1 || tile == 2;
		tile = tileAt(right >> 3, feet >> 3);
		landed |= tile == 1 || tile == 2;
		if (landed) {
			ogre[3] = (feet >> 3 << 3) - 11;
			return true;
		}
		for (int i = obstacles.size() - 1; i >= 0; i--) {
			int[] obstacle = (int[]) obstacles.elementAt(i);
			int boxLeft = obstacle[1];
			int boxRight = boxLeft + obstacle[3];
			int boxTop = obstacle[2];
			int boxBottom = boxTop + obstacle[4];
			if (feet > boxTop && feet < boxBottom) {
				landed |= left > boxLeft && left < boxRight;
				landed |= right > boxLeft && right < boxRight;
				landed |= center > boxLeft && center < boxRight;
				if (landed) {
					ogre[3] = boxTop - 10;
					break;
				}
			}
		}
		return landed;
	}

	/**
	 * Waits for the cooldown; types with attack flag 0 act only on their attack frame. A negative
	 * shot type hits a box ahead; otherwise a shot is fired with the type's speeds scaled to
	 * hundredths.
	 */
	private final void ogreAttack(int[] ogre) {
		if (ogre[9] > 0) {
			return;
		}
		int[] stats = ogreStats(ogre);
		int[] frame = ogreFrameInfo(ogre);
		if (stats[10] == 0 && ogre[4] != stats[7]) {
			return;
		}
		// a negative shot type means a close-range hit
		if (stats[13] < 0) {
			int x = ogre[2] + ogre[5] * frame[2];
			int y = ogre[3] + frame[3];
			int halfW = frame[4];
			int halfH = frame[5];
			if (heroHitsRect(x - halfW, y - halfH, x + halfW, y + halfH)) {
				addDamage(ogreTable[ogre[0]][2]);
			}
		} else {
			addShot(stats[13], ogre[2] + ogre[5] * frame[2],
					ogre[3] - frame[3], ogre[5] * stats[11] * 100,
					stats[12] * 100, ogre[5], 0, 0);
		}
	}

	private final void drawOgres() {
		for (int i = ogres.size() - 1; i >= 0; i--) {
			int[] ogre = (int[]) ogres.elementAt(i);
			int[] stats = ogreStats(ogre);
			// Each boss decrements the flash timer once per paint and is skipped on odd values.
			if (stats[4] == 3) {
				if (bossFlashTimer > 0) {
					bossFlashTimer--;
				}
				if ((bossFlashTimer & 1) == 1) {
					continue;
				}
			}
			int imageId = ogre[1];
			int x = ogre[2];
			int y = ogre[3];
			int direction = ogre[5];
			int[] frame = ogreFrameInfo(ogre);
			for (int part = 0; part < 4; part++) {
				int base = 6 + part * 8;
				int clipX = x - frame[base + (direction == -1 ? 1 : 3)];
				int clipY = y - frame[base + 2];
				int clipW = frame[base + 1] + frame[base + 3];
				int clipH = frame[base + 2] + frame[base + 4];
				int imageX = x - frame[base + (ogre[5] == -1 ? 6 : 7)];
				int imageY = y - frame[base + 5];
				// Part column 0 mirrors that part against the body's facing; the product decides
				// whether the strip is flipped.
				int partFlip = frame[base + 0] == 0 ? 1 : -1;
				int transform = ogre[5] * partFlip == -1 ? 0
						: DirectGraphics.FLIP_HORIZONTAL;
				if (inView(clipX, clipY, clipX + clipW, clipY + clipH)) {
					setClipWorld(clipX, clipY, clipW, clipH);
					drawWorldImage(faceImages[imageId], imageX, imageY, transform);
				}
			}
		}
	}

	private static void setOgreState(int[] ogre, int state) {
		if (ogre[6] != state) {
			ogre[6] = state;
			ogre[4] = 0;
		}
	}

	private final void updateOgres() {
		// Enemies freeze during the stage-clear sequence.
		if (stageEnding > 0) {
			return;
		}
		for (int i = ogres.size() - 1; i >= 0; i--) {
			int[] ogre = (int[]) ogres.elementAt(i);
			int[] stats = ogreStats(ogre);
			int[] frame = ogreFrameInfo(ogre);
			int x = ogre[2];
			int y = ogre[3];
			int left = ogre[2] - frame[0];
			int top = ogre[3] - frame[1];
			int right = ogre[2] + frame[0];
			int bottom = ogre[3] + 11;
			int kind = stats[4];
			int distX = Math.abs(heroX - x);
			int distY = Math.abs(heroY - y);
			if (ogre[9] > 0) {
				ogre[9]--;
			}
			// Kinds 0 and 1 fall and act only while on screen; kinds 2 and 3 neither fall nor test
			// tiles.
			switch (kind) {
			case 0:
				if (!ogreLanding(ogre)) {
					ogre[3] += 4;
				}
				if (inView(left, top, right, bottom)) {
					switch (ogre[6]) {
					// Kind 0 waits facing away from the hero; within 71 px across and 46 px down
					// it plays state 4, then walks in state 1 away from the hero.
					case 0:
						ogre[12] = 0;
						if (distX < 71 && distY < 46) {
							setOgreState(ogre, 4);
						} else {
							ogre[5] = heroX < x ? 1 : -1;
							stepOgreFrame(ogre);
						}
						break;
					case 1:
						if (inView(left, top, right, bottom)) {
							ogre[5] = heroX > x ? -1 : 1;
							moveOgre(ogre);
							stepOgreFrame(ogre);
						}
						break;
					case 3:
						if (advanceOgreFrame(ogre)) {
							setOgreState(ogre, 0);
						}
						break;
					case 4:
						ogre[5] = heroX > x ? 1 : -1;
						if (advanceOgreFrame(ogre)) {
							setOgreState(ogre, 1);
							ogre[12] = 1;
						}
						break;
					case 5:
						if (advanceOgreFrame(ogre)) {
							ogres.removeElementAt(i);
						}
						break;
					}
				}
				break;
			case 1:
				if (!ogreLanding(ogre)) {
					ogre[3] += 4;
				}
				if (inView(left, top, right, bottom)) {
					switch (ogre[6]) {
					case 0:
						setOgreState(ogre, 1);
						ogre[5] = heroX > x ? 1 : -1;
						break;
					case 1:
						// Kind 1 attacks when the hero is inside its reach box and the cooldown is
						// over; otherwise it closes in while at least its speed away, and the
						// cooldown restarts after each attack.
						if (heroHitsRect(x - stats[8], y - stats[9],
								x + stats[8], y + stats[9])
								&& ogre[9] <= 0) {
							ogre[5] = heroX > x ? 1 : -1;
							setOgreState(ogre, 2);
						} else {
							if (distX >= stats[5]) {
								ogre[5] = heroX > x ? 1 : -1;
								moveOgre(ogre);
							}
							stepOgreFrame(ogre);
						}
						break;
					case 2:
						ogreAttack(ogre);
						if (advanceOgreFrame(ogre)) {
							setOgreState(ogre, 1);
							ogre[9] = stats[6];
						}
						break;
					case 3:
						ogreAttack(ogre);
						if (advanceOgreFrame(ogre)) {
							setOgreState(ogre, 1);
						}
						break;
					case 5:
						if (advanceOgreFrame(ogre)) {
							ogres.removeElementAt(i);
						}
						break;
					}
				}
				break;
			case 2:
				switch (ogre[6]) {
				case 0:
					if (inView(left, top, right, bottom)) {
						ogre[5] = heroX > x ? 1 : -1;
						setOgreState(ogre, 1);
					}
					break;
				case 1:
					// Kind 2 slides straight toward the hero, attacks within 35 px, and after the
					// attack passes through state 0, which resumes chasing next tick while
					// visible.
					if (distX < 35 && ogre[9] <= 0) {
						setOgreState(ogre, 2);
					} else {
						if (distX >= stats[5]) {
							ogre[5] = heroX > x ? 1 : -1;
							ogre[2] += ogre[5] * stats[5];
						}
						stepOgreFrame(ogre);
					}
					break;
				case 2:
					if (ogre[4] == stats[7]) {
						ogreAttack(ogre);
					}
					if (advanceOgreFrame(ogre)) {
						setOgreState(ogre, 0);
						ogre[9] = stats[6];
					}
					break;
				case 3:
					ogreAttack(ogre);
					if (distX >= stats[5]) {
						ogre[5] = heroX > x ? 1 : -1;
						ogre[2] += ogre[5] * stats[5];
					}
					if (advanceOgreFrame(ogre)) {
						setOgreState(ogre, 1);
					}
					break;
				case 5:
					if (advanceOgreFrame(ogre)) {
						ogres.removeElementAt(i);
					}
					break;
				}
				break;
			case 3:
				// boss: patrols back and forth, rams and shoots at intervals
				switch (ogre[6]) {
				case 0:
					if (inView(left, top, right, bottom)) {
						ogre[5] = heroX > x ? 1 : -1;
						setOgreState(ogre, 1);
						ogre[9] = 50;
						ogre[11] = 0;
					}
					break;
				case 1:
				case 2:
				case 3:
					// Patrol turns once the offset passes ±50; speed 2 from 0 goes right 26 ticks
					// to 52 before turning.
					if (ogre[11] < -50) {
						ogre[5] = 1;
					} else if (ogre[11] > 50) {
						ogre[5] = -1;
					}
					ogre[2] += ogre[5] * stats[5];
					ogre[11] += ogre[5] * stats[5];
					// Every 50 ticks a 40-tick ram starts, damaging the hero on both sides of the
					// boss.
					if (ogre[9] <= 0) {
						ogre[10] = 40;
						ogre[9] = 50;
					}
					if (ogre[10] > 0) {
						int hitY = ogre[3] + frame[3];
						int halfW = frame[4];
						int halfH = frame[5];
						int hitX = ogre[2] + frame[2];
						if (heroHitsRect(hitX - halfW, hitY - halfH, hitX + halfW,
								hitY + halfH)) {
							addDamage(ogreTable[ogre[0]][2]);
						}
						hitX = ogre[2] - frame[2];
						if (heroHitsRect(hitX - halfW, hitY - halfH, hitX + halfW,
								hitY + halfH)) {
							addDamage(ogreTable[ogre[0]][2]);
						}
						ogre[6] = 2;
						ogre[10]--;
					} else {
						ogre[6] = 1;
					}
					// A shot every 15 ticks: the timer is set to 14 and fires again when it
					// reaches 0.
					if (ogre[13] <= 0) {
						addShot(stats[13], ogre[2] + ogre[5] * frame[2],
								ogre[3] - frame[3], ogre[5] * stats[11] * 100,
								stats[12] * 100, ogre[5], 0, 0);
						ogre[13] = 14;
					} else {
						ogre[13]--;
					}
					stepOgreFrame(ogre);
					break;
				case 5:
					if (advanceOgreFrame(ogre)) {
						ogres.removeElementAt(i);
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Any damage interrupts the enemy into hurt state 3. At zero it scores, plays the death
	 * animation, flings debris (one piece along the hero's facing for flag-0 types, four fanned
	 * pieces otherwise), and enters dying state 5.
	 */
	private final void damageOgre(int[] ogre, int damage) {
		ogre[8] -= damage;
		int[] stats = ogreStats(ogre);
		if (stats[4] == 3) {
			bossFlashTimer = 5;
		}
		if (ogre[8] <= 0) {
			int x = ogre[2];
			int y = ogre[3];
			addScore(stats[3]);
			if (stats[14] >= 0) {
				addMovie(stats[14], x, y, 0, 0, 0, 0, -1, 0);
			}
			if (stats[15] >= 0) {
				if (stats[10] == 0) {
					addMovie(stats[15], x, y, facing * 400, -300, 0, 100, -1, 2);
				} else {
					addMovie(stats[15], x, y, 400, -700, 0, 100, -1, 2);
					addMovie(stats[15], x, y, -200, -800, 0, 100, -1, 2);
					addMovie(stats[15], x, y, -500, -600, 0, 100, -1, 2);
					addMovie(stats[15], x, y, 700, -400, 0, 100, -1, 2);
				}
			}
			ogre[7] = 1;
			setOgreState(ogre, 5);
		} else {
			setOgreState(ogre, 3);
		}
	}

	/**
	 * Running out of time costs a life through respawnHero, which also resets the clock; with no
	 * lives it ends the game.
	 */
	private final void tickTimer() {
		if (timeLeft <= 0) {
			if (lives > 0) {
				respawnHero();
				return;
			}
			gameOver = true;
			return;
		}
		if (timeTick++ > 17) {
			timeLeft--;
			timeTick = 0;
		}
	}

	private final void resetTimer() {
		timeLeft = 99;
		timeTick = 0;
	}

	private final void drawTimeLeft() {
		// Ten or more seconds always show; below that the number appears only while bit 2 of
		// heldKeys is set.
		if (timeLeft <= 10 && (heldKeys & 2) != 0 || timeLeft > 10) {
			drawNumber(timeLeft, 75, 6, 0, 2);
		}
	}

	/**
	 * While ready the whole 100 px banner shows; during the clear sequence three slices of the
	 * same image are recombined.
	 */
	private final void drawBanner() {
		if (readyTimer > 0) {
			graphics.setClip(70, 30, 100, 24);
			graphics.drawImage(gameImages[8], 70, 30, 0);
		} else {
			if (stageEnding <= 0) {
				return;
			}
			graphics.setClip(70, 30, 44, 24);
			graphics.drawImage(gameImages[8], 70, 30, 0);
			graphics.setClip(161, 30, 9, 24);
			graphics.drawImage(gameImages[8], 70, 30, 0);
			graphics.setClip(114, 30, 47, 24);
			graphics.drawImage(gameImages[8], 13, 30, 0);
		}
	}

	/**
	 * Drops the door images, resets score, lives and bombs, clears pause state and loads level 1.
	 */
	private final void startGame() {
		doorImages[0] = null;
		doorImages[1] = null;
		doorImages[2] = null;
		doorImages[3] = null;
		score = 0;
		heroLife = 1;
		lives = 3;
		bombs = 3;
		menuOpen = false;
		quitRequested = false;
		startLevel(1);
	}

	private final void loadDoorImages() {
		doorY = 40;
		try {
			doorImages = new Image[4];
			doorImages[0] = Image.createImage("/game/111.png");
			doorImages[1] = Image.createImage("/game/222.png");
			doorImages[2] = Image.createImage("/game/333.png");
			doorImages[3] = Image.createImage("/game/444.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The first confirm only starts the panels closing; from 100 they need 24 paints to drop below
	 * 5, and a later confirm then enters the menu.
	 */
	private final void handleDoorKey(int key) {
		switch (key) {
		case 1:
			fadeDirection = 1;
			if (scrollOffset < 5) {
				setScreen(0);
			}
			break;
		}
	}

	/**
	 * Left or right toggles heroType between 0 and 1; confirm works only after loading completes.
	 */
	private final void handleSelectKey(int key) {
		switch (key) {
		case 1:
			if (loadProgress >= 200) {
				setScreen(1);
			}
			break;
		case 2:
			setScreen(0);
			break;
		case 4:
			heroType++;
			break;
		case 8:
			heroType++;
			break;
		}
		if (heroType > 0) {
			heroType %= 2;
		}
	}

	/**
	 * Reloads the hero data every update, so the file matching the current heroType is loaded when
	 * play starts.
	 */
	private final void tickSelect() {
		loadHeroSprites();
		repaintCanvas();
	}

	private final void releaseLevelData() {
		logoImage = null;
		mapData = null;
		spriteTable = null;
		particles.removeAllElements();
		obstacles.removeAllElements();
		movies.removeAllElements();
		pickups.removeAllElements();
		ogres.removeAllElements();
		shots.removeAllElements();
		prisoners.removeAllElements();
	}

	/**
	 * Saves the score and enters screen 4 by direct assignment, so no setScreen actions run.
	 */
	private final void endGame() {
		releaseLevelData();
		saveHighScores(score);
		screenState = 4;
	}

	/**
	 * The right soft key opens the pause menu; airborne stance has no press handler, since its
	 * input is polled.
	 */
	private final void handleGameKey(int key) {
		if (menuOpen) {
			handlePauseKey(key);
			return;
		}
		if (key == 2) {
			menuIndex = 0;
			menuOpen = true;
			pauseMusic();
			return;
		}
		switch (heroState & 0xf000) {
		case 0:
			handleStandKey(key);
			return;
		case 4096:
			handleCrouchKey(key);
			break;
		}
	}

	/**
	 * Stage end may run blocking sequences and change levels; readyTimer counts down even while
	 * paused. Obstacles settle before enemies and hero stand on them, and shots fired this tick
	 * are checked in the same tick.
	 */
	private final void updateGame() {
		if (gameOver) {
			endGame();
			return;
		}
		if (checkStageEnd()) {
			return;
		}
		readyTimer--;
		if (!menuOpen) {
			checkStageExit();
			tickTimer();
			scrollBackgroundLayers();
			settleObstacles();
			updateOgres();
			updateHero();
			updatePrisoners();
			dropPickups();
			updateShots();
			updateParticles();
			updateMovies();
		}
		repaintCanvas();
		if (quitRequested) {
			setScreen(0);
		}
	}

	private static void drawSoftKeys(String left, String right) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 302, 240, 18);
		graphics.setColor(0xfffff0);
		graphics.setFont(font);
		graphics.drawString(left, 2, 300, 0);
		graphics.drawString(right, 220, 300, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Drawn back to front; the fade overlay goes on top of the world, with soft keys and the pause
	 * menu drawn above it.
	 */
	private final void paintGame() {
		drawBackground();
		drawStaticSprites();
		drawDynamicSprites();
		drawObstacles();
		drawPrisoners();
		drawPickups();
		drawMovies();
		drawOgres();
		drawHero();
		drawShots();
		drawParticles();
		drawBanner();
		drawHud();
		drawTimeLeft();
		restoreClip();
		drawSoftKeys("", "暂停");
		drawPauseMenu();
	}

	/**
	 * Clears hero and timer state for a new level without touching score, lives or bombs.
	 */
	private final void resetLevelState() {
		readyTimer = 10;
		stageEnding = 0;
		resetTimer();
		heroLife = 1;
		gameOver = false;
		heroState = 0;
		heroAnim = 0;
		heroFrame = 0;
		shootMode = 0;
		shootModeTimer = 0;
		fireCooldown = 0;
		grenadeCooldown = 0;
		heroX = 0;
		heroY = 0;
		heroVy = 0;
		facing = 1;
		invulnTimer = 0;
		heroState = 0;
		heroAnim = 0;
		heroFrame = 0;
		heroHalfW = 0;
		heroH = 0;
	}

	/**
	 * Stamps the fade row on each of the 320 lines; the high nibble of each pixel is its alpha.
	 */
	private void restoreClip() {
		if (fadeActive) {
			graphics.setClip(0, 0, 240, 320);
			for (int y = 0; y < 320; y++) {
				directGraphics.drawPixels(fadeLines, true, 0, 240, 0, y, 240,
						1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
		}
	}

	/**
	 * Level 1 is stage 1 and level 2 stage 10; other levels are rejected.
	 */
	private final boolean startLevel(int level) {
		currentLevel = level;
		resetLevelState();
		switch (level) {
		case 1:
			loadStage(1);
			placeHero(19, 100);
			break;
		case 2:
			loadStage(10);
			placeHero(19, 100);
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Ends a level when its last stage has no enemies. It clears enemies and shots, steps the
	 * world with repaints until the hero lands, plays pose 22 for 29 ticks, then fades out.
	 */
	private final boolean checkStageEnd() {
		switch (currentLevel) {
		case 1:
			if (!(stage == 9 && ogres.size() == 0)) {
				return false;
			}
			break;
		case 2:
			if (!(stage == 10 && ogres.size() == 0)) {
				return false;
			}
			break;
		default:
			return false;
		}
		stageEnding = 1;
		ogres.removeAllElements();
		shots.removeAllElements();
		while (!onGround()) {
			settleObstacles();
			updateOgres();
			updateHero();
			updatePrisoners();
			dropPickups();
			updateShots();
			updateParticles();
			updateMovies();
			repaintCanvas();
		}
		setHeroAnim(22);
		while (stageEnding < 30) {
			stageEnding++;
			advanceHeroFrame();
			settleObstacles();
			updatePrisoners();
			dropPickups();
			updateParticles();
			updateMovies();
			repaintCanvas();
		}
		fadeScreen(0, 1);
		stageEnding = 0;
		switch (currentLevel) {
		case 1:
			startLevel(2);
			fadeScreen(0, -1);
			return true;
		// After level 2 paint is suppressed for one second, the score is saved and the ending
		// screen follows.
		case 2:
			transitioning = true;
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ie) {
			}
			transitioning = false;
			saveHighScores(score);
			setScreen(8);
			return true;
		default:
			return true;
		}
	}

	/**
	 * Crossing 8 px before the map end loads the next stage with the hero at x 9, keeping y;
	 * loadStage resets cameraX.
	 */
	private final boolean checkStageExit() {
		if (heroX - heroHalfW > mapWidth * 8 - 8 && nextStage > 0) {
			loadStage(nextStage);
			heroX = 9;
			return true;
		}
		return false;
	}

	private final void loadStage(int stageId) {
		stage = stageId;
		resetTimer();
		InputStream in = openResource("/plat.bin");
		try {
			resetTimer();
			mapData = null;
			spriteTable = null;
			particles.removeAllElements();
			obstacles.removeAllElements();
			movies.removeAllElements();
			pickups.removeAllElements();
			ogres.removeAllElements();
			shots.removeAllElements();
			prisoners.removeAllElements();
			// index table: two bytes per stage give the offset of its data
			skipBytes(in, stageId * 2);
			skipBytes(in, in.read() + (in.read() << 8));
			boolean[] usedImages = new boolean[faceImages.length];
			for (int i = in.read() - 1; i >= 0; i--) {
				usedImages[in.read()] = true;
			}
			// Header: width, height, an ignored byte, next stage, two ignored bytes, then the
			// sections below in this exact order.
			mapWidth = in.read();
			mapHeight = in.read();
			in.read();
			nextStage = in.read();
			in.read();
			in.read();
			loadMapHeader(in);
			loadMapData(in);
			loadSpriteTable(in);
			loadStageMovies(in);
			loadObstacles(in);
			loadPrisoners(in);
			skipByte(in);
			loadOgreSpawns(in);
			cameraX = 0;
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			System.gc();
		}
	}

	/**
	 * Align 0 starts at x, 1 ends at x, 2 centres on x. Digit cells are picked by character minus
	 * '0': 305 at size 2 centred on 75 is 39 px wide and starts at 55.
	 */
	private static void drawNumber(int number, int x, int y, int align,
			int size) {
		int iw, ih, strip;
		// Size selects the digit strip: 0 is gameImages[4] with 5 by 20 cells, 1 is [5] with 8 by
		// 8, 2 is [6] with 13 by 17.
		switch (size) {
		case 0:
			iw = 5;
			ih = 20;
			strip = 4;
			break;
		case 1:
			iw = 8;
			ih = 8;
			strip = 5;
			break;
		case 2:
			iw = 13;
			ih = 17;
			strip = 6;
			break;
		default:
			return;
		}
		String str = String.valueOf(number);
		int length = str.length();
		int drawX = 0;
		switch (align) {
		case 0:
			drawX = x;
			break;
		case 1:
			drawX = x - length * iw;
			break;
		case 2:
			drawX = ((x << 1) - length * iw) >> 1;
			break;
		}
		for (int j = 0; j < length; j++) {
			graphics.setClip(drawX + j * iw, y, iw, ih);
			graphics.drawImage(gameImages[strip],
					drawX + j * iw - (str.charAt(j) - '0') * iw, y, 0);
		}
	}

	/**
	 * Sixteen alpha steps with a repaint each: step 1 goes from clear (0) to opaque (15), step -1
	 * back. Colour uses the low 12 bits, so level 8 over black gives 0x8000.
	 */
	private void fadeScreen(int color, int step) {
		fadeLines = new short[240];
		fadeActive = true;
		short level = (short) (step > 0 ? 0 : 15);
		for (; level <= 15 && level >= 0; level += step) {
			short line = (short) (level << 12 | color);
			for (int i = 0; i < 240; i++) {
				fadeLines[i] = line;
			}
			repaintCanvas();
		}
		fadeActive = false;
		fadeLines = null;
		System.gc();
	}

	private final void drawHud() {
		graphics.drawImage(gameImages[11], 113, 8, 0);
		if (heroType == 0) {
			graphics.drawImage(manPortrait, 0, 8, 0);
		}
		if (heroType == 1) {
			graphics.drawImage(womanPortrait, 0, 8, 0);
		}
		drawNumber(bombs, 137, 13, 2, 0);
		drawNumber(lives, 35, 31, 0, 0);
		drawNumber(score, 60, 5, 1, 1);
	}

	private final void drawDoors() {
		if (fadeDirection == 0 && scrollOffset < 100) {
			scrollOffset += 4;
		}
		if (fadeDirection == 1 && scrollOffset > 0) {
			scrollOffset -= 4;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(gameImages[0], 0, -12, 0);
		graphics.setClip(0, 0, 240, 151);
		graphics.drawImage(menBackLeft, 0, -scrollOffset, 0);
		graphics.setClip(0, 135, 240, 182);
		graphics.drawImage(menBackRight, 0, 135 + scrollOffset, 0);
		drawSoftKeys("确定", "");
		if (titleTicks > 1000) {
			titleTicks = 0;
		}
	}

	private static void runGc() {
		System.gc();
	}

	/**
	 * Repaints after each image to keep the door animation moving; the enemy, shot and animation
	 * tables index faceImages, so they load afterwards.
	 */
	private final void loadAllImages() {
		logoImage = null;
		System.gc();
		try {
			faceImages = new Image[68];
			for (int i = 0; i < faceImages.length; i++) {
				faceImages[i] = Image.createImage(new StringBuffer("/face/")
						.append(i).append(".png").toString());
				repaintCanvas();
			}
			loadOgres();
			loadShotSprites();
			loadMovies();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds the new score as a ninth entry, sorts descending and stores the top eight, dropping the
	 * lowest; a score of 450 among 500 and 400 lands second.
	 */
	private final void saveHighScores(int newScore) {
		int[] stored = readHighScores();
		int[] ranked = new int[9];
		System.arraycopy(stored, 0, ranked, 0, 8);
		ranked[8] = newScore;
		for (int i = 0; i < 8; i++) {
			for (int j = i + 1; j < 9; j++) {
				if (ranked[i] < ranked[j]) {
					int tmp = ranked[i];
					ranked[i] = ranked[j];
					ranked[j] = tmp;
				}
			}
		}
		try {
			RecordStore recordStore = RecordStore.openRecordStore("highmark",
					true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			for (int i = 0; i < 8; i++) {
				dataStream.writeInt(ranked[i]);
			}
			// The 32-byte record replaces record 1 when one exists.
			byte[] data = byteStream.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
			dataStream.close();
			byteStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns zeros when the store is empty or reading fails.
	 */
	private static int[] readHighScores() {
		int[] table = new int[8];
		try {
			RecordStore recordStore = RecordStore
					.openRecordStore("highmark", true);
			if (recordStore.getNumRecords() > 0) {
				byte[] record = recordStore.getRecord(1);
				DataInputStream dataStream = new DataInputStream(
						new ByteArrayInputStream(record));
				for (int i = 0; i < 8; i++) {
					table[i] = dataStream.readInt();
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return table;
	}

	/**
	 * Places the camera at once with the same framing as the stage 9 target, then clamps it to the
	 * map; a map narrower than the screen ends at 0.
	 */
	private final void centerCamera() {
		cameraX = facing == -1 ? heroX - 160 : heroX + 160 - 240;
		cameraY = heroY - 160;
		if (cameraX + 240 > mapWidth * 8) {
			cameraX = mapWidth * 8 - 240;
		} else if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraY + 320 > mapHeight * 8) {
			cameraY = mapHeight * 8 - 320;
		} else if (cameraY < 0) {
			cameraY = 0;
		}
	}

	private final int worldToScreenX(int worldX) {
		return worldX - cameraX;
	}

	private final int worldToScreenY(int worldY) {
		return worldY - cameraY;
	}

	/**
	 * Strict overlap test against the 240 by 320 view in world coordinates.
	 */
	private final boolean inView(int x1, int y1, int x2, int y2) {
		if (x2 > cameraX && x1 < cameraX + 240 && y2 > cameraY
				&& y1 < cameraY + 320) {
			return true;
		}
		return false;
	}

	private final void setClipWorld(int x, int y, int w, int h) {
		graphics.setClip(worldToScreenX(x), worldToScreenY(y), w, h);
	}

	/**
	 * DirectGraphics takes the flip as a manipulation value, with anchor top-left.
	 */
	private final void drawWorldImage(Image image, int x, int y, int flip) {
		directGraphics.drawImage(image, worldToScreenX(x),
				worldToScreenY(y), 0, flip);
	}

	private final void drawWorldRegion(Image image, int x, int y,
			int transform) {
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				transform, worldToScreenX(x), worldToScreenY(y), 0);
	}

	/**
	 * Realizes and prefetches the MIDI player so it can start quickly; exceptions leave music as
	 * far as it was built.
	 */
	private void initSound() {
		InputStream bgmStream = this.getClass().getResourceAsStream("/back.mid");
		this.getClass().getResourceAsStream("/CRASH4.wav");
		try {
			music = Manager.createPlayer(bgmStream, "audio/midi");
			music.realize();
			music.prefetch();
		} catch (MediaException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Rises 1 px per tick and is removed once its age exceeds 15, so it lasts 16 ticks.
	 */
	private final void addScorePopup(int x, int y, int value) {
		int[] particle = new int[5];
		particle[0] = x;
		particle[1] = y;
		particle[2] = value;
		particle[3] = 0;
		particle[4] = 15;
		particles.addElement(particle);
	}

	private final void updateParticles() {
		for (int i = particles.size() - 1; i >= 0; i--) {
			int[] particle = (int[]) particles.elementAt(i);
			particle[1]--;
			particle[3]++;
			if (particle[3] > particle[4]) {
				particles.removeElementAt(i);
			}
		}
	}

	private final void drawParticles() {
		graphics.setClip(0, 0, 240, 320);
		for (int i = particles.size() - 1; i >= 0; i--) {
			int[] particle = (int[]) particles.elementAt(i);
			drawNumber(particle[2], worldToScreenX(particle[0]),
					worldToScreenY(particle[1]), 2, 0);
		}
	}

	/**
	 * serviceRepaints blocks until the paint finishes, so loops that call this show each step as
	 * it happens.
	 */
	private void repaintCanvas() {
		repaint();
		serviceRepaints();
	}

	public static void stopLoop() {
		running = false;
	}

	public static void requestExit() {
		stopRequested = true;
	}

	/**
	 * Fixed step: an update runs once at least frameDelay ms have passed, otherwise the thread
	 * sleeps the remainder. Returns true when exit was requested, false after stopLoop.
	 */
	public final boolean runLoop() {
		long last = 0L;
		running = true;
		while (running && !stopRequested) {
			if (stopRequested) {
				return true;
			}
			updateMusic();
			long now = System.currentTimeMillis();
			if (now >= frameDelay + last) {
				last = now;
				updateScreen();
				continue;
			}
			try {
				Thread.sleep(frameDelay + last - now);
			} catch (InterruptedException ex) {
			}
		}
		return stopRequested;
	}

	/**
	 * Stores the graphics objects for the helpers, then resets clip and font before dispatching.
	 */
	public final void paint(Graphics g) {
		if (transitioning) {
			return;
		}
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		g.setClip(0, 0, 240, 320);
		g.setFont(font);
		paintScreen();
	}

	// retries until the resource can be opened
	private InputStream openResource(String path) {
		InputStream stream;
		while ((stream = this.getClass().getResourceAsStream(path)) == null) {
		}
		return stream;
	}

	/**
	 * skip may skip fewer bytes than asked, so it repeats until the count is used up.
	 */
	private static void skipBytes(InputStream in, int count)
			throws IOException {
		while (count != 0) {
			count -= in.skip(count);
		}
	}

	// little-endian signed 16-bit value
	private static int readShort(InputStream in)
			throws IOException {
		return (short) (in.read() + (in.read() << 8));
	}

	/**
	 * Signed, range -128 to 127.
	 */
	private static byte readByte(InputStream in)
			throws IOException {
		return (byte) in.read();
	}

	/**
	 * Action bits: 1 left soft key, 2 right soft key, 4 left, 8 right, 16 up, 32 down, 64 fire,
	 * 128 jump, 256 grenade; number keys duplicate the direction and action keys. Unmapped keys
	 * give 0.
	 */
	private static int keyToAction(int keyCode) {
		switch (keyCode) {
		case -7:
			return 2;
		case -6:
			return 1;
		case -5:
			return 64;
		case -4:
			return 8;
		case -3:
			return 4;
		case -2:
			return 32;
		case -1:
			return 16;
		}
		switch (keyCode) {
		case Canvas.KEY_STAR:
			return 128;
		case Canvas.KEY_NUM0:
			return 256;
		case Canvas.KEY_NUM2:
			return 16;
		case Canvas.KEY_NUM4:
			return 4;
		case Canvas.KEY_NUM5:
			return 128;
		case Canvas.KEY_NUM6:
			return 8;
		case Canvas.KEY_NUM8:
			return 32;
		case Canvas.KEY_NUM9:
			return 64;
		}
		return 0;
	}

	/**
	 * Bit 0 leaves keyState unchanged and matches no timer slot.
	 */
	private static void setKeyBit(int bit, boolean down) {
		keyState = down ? keyState | bit : keyState & ~bit;
		switch (bit) {
		case 1:
			keyTimers[0] = down ? 3 : 0;
			break;
		case 2:
			keyTimers[1] = down ? 3 : 0;
			break;
		case 4:
			keyTimers[2] = down ? 3 : 0;
			break;
		case 8:
			keyTimers[3] = down ? 3 : 0;
			break;
		case 16:
			keyTimers[4] = down ? 3 : 0;
			break;
		case 32:
			keyTimers[5] = down ? 3 : 0;
			break;
		case 64:
			keyTimers[6] = down ? 3 : 0;
			break;
		case 128:
			keyTimers[7] = down ? 3 : 0;
			break;
		case 256:
			keyTimers[8] = down ? 3 : 0;
			break;
		}
	}

	/**
	 * A press sets the held bit and also triggers the screen's one-shot handler; repeats only
	 * refresh the held bit.
	 */
	public final void keyPressed(int keyCode) {
		setKeyBit(keyToAction(keyCode), true);
		handleKeyInput(keyToAction(keyCode));
	}

	public final void keyRepeated(int keyCode) {
		setKeyBit(keyToAction(keyCode), true);
	}

	public final void keyReleased(int keyCode) {
		setKeyBit(keyToAction(keyCode), false);
		keyReleased = true;
	}

	/**
	 * Needs a bomb and a finished cooldown; launched ahead and above at 10 px forward and 5 px up
	 * per tick, with direction -facing for drawing.
	 */
	private final void throwGrenade() {
		if (bombs > 0 && grenadeCooldown <= 0) {
			addShot(7, heroX + facing * 10 + 8, heroY - 5 - 12,
					facing * 1000, -500, -facing, 1, 0);
			grenadeCooldown = grenadeDelay;
			bombs--;
		}
	}

	private void playMusic() {
		if (!soundOn) {
			return;
		}
		try {
			music.start();
		} catch (Exception ex) {
			return;
		}
	}

	private void pauseMusic() {
		if (!soundOn) {
			return;
		}
		try {
			music.stop();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Runs on every loop iteration, so screen or setting changes reach the player without explicit
	 * calls.
	 */
	private void updateMusic() {
		// Music plays only during play with the menu closed, and only if the player was made.
		if (music == null) {
			return;
		}
		if (soundOn && music.getState() != Player.STARTED
				&& screenState == 1 && !menuOpen) {
			playMusic();
		}
		if (!soundOn && music.getState() == Player.STARTED) {
			pauseMusic();
		}
		if (screenState != 1) {
			pauseMusic();
		}
	}

	private void handleSoundKey(int key) {
		switch (key) {
		case 1:
			setScreen(0);
			break;
		}
	}

	/**
	 * Left or right held with a fresh release flag toggles once; the flag must be set again by a
	 * release.
	 */
	private void updateSoundSettings() {
		if (((keyState & 4) != 0 || (keyState & 8) != 0) && keyReleased) {
			soundOn = !soundOn;
			keyReleased = false;
		}
		repaintCanvas();
	}

	/**
	 * Both options are drawn white, then the active one is redrawn red.
	 */
	private void drawSoundSettings() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(gameImages[0], 0, 0, 0);
		graphics.setColor(255, 255, 255);
		graphics.drawString("声音设置", 55, 40, 0);
		graphics.drawString("[开]", 55, 70, 0);
		graphics.drawString("[关]", 89, 70, 0);
		if (soundOn) {
			graphics.setColor(255, 0, 0);
			graphics.drawString("[开]", 55, 70, 0);
		} else {
			graphics.setColor(255, 0, 0);
			graphics.drawString("[关]", 89, 70, 0);
		}
	}

	private final void tickTransition() {
		repaintCanvas();
	}

	/**
	 * Keys are ignored until the ending has been painted 21 times.
	 */
	private final void handleFadeKey() {
		if (introTimer > 20) {
			setScreen(0);
			introTimer = 0;
		}
	}

	/**
	 * The clip grows 16 px per paint, reaching the full height at 20 paints.
	 */
	private final void drawFadeOut() {
		graphics.setColor(0, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 16 * introTimer);
		graphics.setColor(255, 255, 255);
		if (introTimer < 30) {
			introTimer++;
		}
	}

	/**
	 * Hiding the canvas during play opens the pause menu so play does not continue unseen.
	 */
	public final void hideNotify() {
		if (screenState == 1) {
			menuIndex = 0;
			menuOpen = true;
		}
	}

	private final void drawLogo() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Blocks the loop for 1.5 s on the logo, then enters screen 7 directly and frees the image.
	 */
	private final void updateLogoDelay() {
		repaintCanvas();
		try {
			Thread.sleep(1500L);
		} catch (InterruptedException ex) {
		}
		repaintCanvas();
		screenState = 7;
		logoImage = null;
	}

	private final void drawMoveSplash() {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(moveImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Blocks for 2 s on the first splash, then shows the logo screen and frees the image.
	 */
	private final void updateMoveDelay() {
		repaintCanvas();
		try {
			Thread.sleep(2000L);
		} catch (InterruptedException ex) {
		}
		repaintCanvas();
		screenState = 9;
		moveImage = null;
	}
}
