/*
 * Runs a full-screen side-scrolling brawler on one thread. run() ticks about every 100 ms, calls
 * the update step for the current gameState (menu, battle, transition or exit) and then repaints,
 * while paint() draws the same state. Images come from one packed resource through loadImages and
 * numeric tables from another through readTable, and each image and table read advances loadCount,
 * which feeds the loading bar. A battle keeps the hero, enemies and items together in sprites,
 * moves them by the hero's scroll shift and draws them sorted by Y over tiled parallax layers.
 * Volume, the ranked score list and the player's name persist in two records of one record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The canvas is its own Runnable: the constructor starts a thread on it, and the key callbacks
 * change the same fields that run() reads each frame.
 */
public class BattleCanvas extends FullCanvas implements Runnable {

  /**
   * Created only at the first splash-loading step in updateMenu, so enemy choices, tile picking
   * and the volume meter work only after that step.
   */
  private Random random;

  /**
   * Told to quit once the run loop ends.
   */
  private ZS_Midlet midlet;

  private Thread gameThread;

  /**
   * Kept between levels; resetGame(true) clears it so the next setupLevel builds a new hero from
   * menuCursorX.
   */
  private Actor hero;

  private Actor[] enemies;

  private Actor[] items;

  /**
   * currentEnemy and currentItem are scratch references for the per-frame loops and are cleared
   * after them.
   */
  private Actor currentEnemy;

  private Actor currentItem;

  /**
   * Slot 0 always holds the hero, then enemies and items in creation order; setupLevel sizes it as
   * 1 + enemies + items.
   */
  private Actor[] sprites;

  /**
   * saveData is record 1 cut into 1-byte rows, so saveData[0][0] is the volume, 0 to 100 in steps
   * of 5. scoreData is record 2 in 15-byte rows: rows 0 to 8 are ranked entries and row 9 the
   * current player, each holding ten letter bytes (0 for empty, up to 26) and then five score
   * digits.
   */
  private byte[][] saveData, scoreData;

  private String recordName = "zhushen";

  private String imagesPath = "/7";

  /**
   * Both packed resources are opened from the start on every use, and callers reach a table by
   * counting tables to skip.
   */
  private String dataPath = "/8";

  /**
   * Pixel width of the enemy health bar. Widths kept in hitBarWidths are the grey part painted
   * over the bar, so a width of ENEMY_BAR_FULL means no health left.
   */
  static final int ENEMY_BAR_FULL = 51;

  /**
   * Width of the hero health and experience bars; hpBarWidth and expBarWidth likewise hold the
   * covered, empty part, painted from x 133 leftward.
   */
  static final int BAR_FULL = 85;

  /**
   * hitTypes, hitSlots and hitBarWidths are parallel rings of recently hit enemies: type for the
   * portrait, index in enemies, and covered bar width.
   */
  private byte[] hitTypes = new byte[20];

  private int[] hitSlots = new int[20];

  private int[] hitBarWidths = new int[20];

  /**
   * queueHead is the entry on display and queueTail the next free slot; equal values mean the ring
   * is empty.
   */
  private int queueHead, queueTail;

  /**
   * Counts drawn frames while the ring is non-empty; every eighth one advances queueHead.
   */
  private int frameCounter;

  /**
   * Ends of the four lines that cross out a defeated enemy's portrait: entries 0 to 3 are y
   * values, 4 and 5 the x range.
   */
  private int hudPositions[];

  private int hpBarWidth, expBarWidth;

  /**
   * Loaded in loadResources: 0 is drawn behind the hero bars, 1 in the bottom-right enemy panel, 2
   * is a strip of 15-pixel portraits, 3 an overlay dropped without extendedUi.
   */
  private Image[] hudImages;

  /**
   * HUD text as codes for the glyph strip uiImages[3]: other values are x offsets of 7-pixel
   * glyphs, while -7, -2 and 0 move the pen in updateHud. fillDigits writes the score at 0, the
   * next-level score at 6, lives at 15 and the level at 20.
   */
  private int[] hudCodes;

  /**
   * Pop-up messages over the hero: row k pairs frames left with the number appended to
   * floatLabels[k]. Rows 2, 1 and 0 are set on level-up and row 3 when an enemy dies.
   */
  static int floatTimers[][] = new int[5][2];

  /**
   * Text of the message on show; built once when empty and cleared when its timer runs out, so one
   * message is built at a time.
   */
  private StringBuffer floatText = new StringBuffer();
  private String[] floatLabels = {"生命上限+", "攻击+", "升级", "经验+", "生命+"};

  /**
   * Frames a kill's experience message stays up.
   */
  static final int FLOAT_DURATION = 15;

  static final int KIND_NONE = 0, KIND_ONE = 1, KIND_TWO = 2,
      KIND_THREE = 3, KIND_FOUR = 4;

  static final byte BYTE_FOUR = 4, BYTE_FIVE = 5, BYTE_SIX = 6;

  private Player player;

  private VolumeControl volumeControl;

  /**
   * True between playMusic and stopMusic; run() compares it with soundOn and suspended every
   * frame.
   */
  private boolean musicPlaying = false;

  private int spare = 6;

  /**
   * When useBuffer is set, background layers are drawn into backBuffer only after they scroll, and
   * each frame just copies it.
   */
  private final boolean useBuffer;

  private Image backBuffer;

  /**
   * Static; set once scrolling passes the current wave's table entry and cleared when no enemy is
   * left visible.
   */
  static boolean waveReached = false;

  private Image[] tileImages = null;

  /**
   * scrollOffset sums every scrollDelta; scrollDelta is this frame's shift returned for the hero.
   */
  private int scrollOffset, scrollDelta;

  /**
   * Index into waveTable of the wave in progress; held at the last entry once all waves are
   * passed.
   */
  private int waveIndex;

  private short[] waveTable;

  /**
   * One ring of tile ids per layer, long enough to cover the screen with its narrowest tile plus a
   * spare.
   */
  private int[][] layerTiles;

  /**
   * Per tile id: tilePositions[id][0] is the draw y and [id][1] the Graphics anchor. Negative y
   * values become distances from the bottom in initScrollLayers.
   */
  private short[][] tilePositions;

  /**
   * Per layer: [0] ring index of the leftmost tile, [1] its x (zero or less), [2] its width.
   */
  private int[][] layerOffsets;

  /**
   * Tile ids a layer may pick at random; an empty row turns the layer off.
   */
  private byte[][] layerIndices;
  /**
   * LAYER_TOP is drawn over the sprites; the others form the buffered background.
   */
  static final int LAYER_BACK = 0, LAYER_MID = 1, LAYER_FRONT = 2, LAYER_BETWEEN = 3;

  static final int LAYER_TOP = 4;

  static final int MENU_LAYER_0 = 0, MENU_LAYER_1 = 1, MENU_LAYER_2 = 2;

  /**
   * Drives repaints during the blocking level load; setupLevel cancels it and drawTransition drops
   * it.
   */
  private Timer loadTimer;

  /**
   * Half-height of the black bands in the level transition; goes negative while the striped
   * opening finishes.
   */
  private int curtainY;

  /**
   * Per world, the load steps counted by loadCount that fill the loading bar; its length, 4, is
   * also the number of worlds.
   */
  private byte[] loadTotals = new byte[]{0x37, 0x35, 0x45, 0x54};

  /**
   * Counts images and tables read and music loads; resetGame sets it back to 0.
   */
  private byte loadCount;

  static final int CODE_52 = '4'/* 0x34 */, CODE_98 = 'b'/* 0x62 */;

  static final int CODE_66 = 'B'/* 0x42 */, CODE_108 = 'l'/* 0x6c */;

  /**
   * Indexed by enemy type minus 2, for types 2 to 8; also the divisor for the enemy bar.
   */
  private final int[] enemyMaxHealth = {75, 225, 150, 400, 200, 300, 1000};

  /**
   * Move step per enemy type, with the same indexing.
   */
  private final byte[] enemyMoveSteps = {2, 3, 2, 5, 3, 4, 3};

  /**
   * Actions an enemy may pick, indexed like its actionChances row. Entry 0 (value 7) also serves
   * as the number of entries scanned for movement, and entries 6 to 8 serve the close-range
   * attacks.
   */
  static final byte[] actionCodes = {0x7, BattleCanvas.KEY_2, BattleCanvas.KEY_8,
      BattleCanvas.KEY_4, BattleCanvas.KEY_6, Actor.ACTION_BACK_RIGHT, Actor.ACTION_BACK_LEFT,
      BattleCanvas.KEY_5, Actor.ACTION_COMBO};

  /**
   * Least enemy x below zero this frame, pushed to -100 once more than five enemies are near the
   * screen; reset to 0 each frame.
   */
  static int nearestEnemyX;

  /**
   * activeCount counts visible enemies handled this frame, deadCount those of them flagged dead.
   */
  private int activeCount;

  private int deadCount;

  /**
   * Lets one airborne dead enemy return; raised and used in updateGame.
   */
  private boolean reinforce;

  /**
   * Per sprite type, heights handed to Actor; HEIGHT_BODY places pop-up text and negative z
   * offsets.
   */
  private byte[][] imageHeights;

  /**
   * Per enemy type, cumulative chances from 0 to 99 for the matching actionCodes entries.
   */
  private byte[][] actionChances;

  /**
   * sortKeys and sortIndex are filled by sortDrawOrder: visible sprites sit from visibleStart to
   * spriteCount - 1 in descending posY.
   */
  private int[] sortKeys;

  private int[] sortIndex;
  private int visibleStart;

  private int spriteCount;

  private int enemyCount;

  static final int
      PAGE_1 = 0x01,
      PAGE_2 = 0x02,
      PAGE_3 = 0x03,
      PAGE_4 = 0x04,
      PAGE_5 = 0x05,
      PAGE_START = PAGE_1;

  /**
   * PAGE_1 menu, PAGE_2 battle, PAGE_3 closing transition, PAGE_4 story and loading then opening
   * transition, PAGE_5 save and exit; changed from both the game thread and key callbacks.
   */
  private int gameState = PAGE_START;

  /**
   * World 0 to 3; picks music, background colour, data tables and scroll rules.
   */
  private int worldIndex;

  /**
   * levelCleared speeds the score count-up and ends the level once it catches up; gameOver picks
   * the failure title; fromGame marks a menu opened from battle.
   */
  private boolean gameOver, levelCleared, secretUnlocked = false,
      fromGame = false;

  private final boolean extendedUi;

  private boolean soundOn;

  private int animTick;

  /**
   * Target frame time in milliseconds for run().
   */
  private int frameDelayMs = 0x64;

  /**
   * With keyLocked, one key is handled at a time: other presses are ignored until lastKey is
   * released.
   */
  private int lastKey;

  private boolean keyLocked = false;

  private boolean running = true;

  /**
   * Static. True until loadResources has run; drawTransition sets it again when a level opens, and
   * updateGame then clears it after turning visible enemies toward the hero.
   */
  static boolean initPending = true;

  /**
   * True while a level's resources load; drawTransition then shows the loading bar instead of the
   * curtain.
   */
  private boolean isLoading = true;

  /**
   * Set by pauseGame and cleared on resume or restart; music stays stopped while it holds.
   */
  private boolean suspended;

  /**
   * Per sprite type, the index of a loaded sprite to copy instead of reading its data again; 0
   * means none.
   */
  private int[] spawnIndex;

  /**
   * Static copies of the canvas size taken in the constructor.
   */
  static int screenWidth, screenHeight;

  static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3,
      KEY_RIGHT = -4, KEY_FIRE = -5, KEY_SOFT_LEFT = -6,
      KEY_SOFT_RIGHT = -7;

  // 数字键的键值
  static final int KEY_0 = 0x30, KEY_1 = 0x31, KEY_2 = 0x32, KEY_3 = 0x33,
      KEY_4 = 0x34, KEY_5 = 0x35, KEY_6 = 0x36, KEY_7 = 0x37, KEY_8 = 0x38,
      KEY_9 = 0x39;

  static final int KEY_HASH = 0x23, KEY_STAR = 0x2A;

  /**
   * Starts at 1 and rises when displayScore reaches nextLevelScore.
   */
  private int playerLevel;

  /**
   * Hero health cap: 150, plus 10 per level; a revived hero gets one and a half times it.
   */
  private int heroMaxHp;

  /**
   * Health shown by the bar; climbs 3 per frame toward hero.health and drops at once.
   */
  private int displayedHealth;

  /**
   * Set when no enemy is near the screen and no wave is waiting; updateHud then draws the whole
   * hudCodes table.
   */
  private boolean waveEmpty;

  /**
   * Static running score; kills add 200 and ending a level adds the level bonus.
   */
  static int totalScore;
  /**
   * displayScore counts toward totalScore; prevLevelScore and nextLevelScore bound the current
   * level for the experience bar.
   */
  private int lives, displayScore, nextLevelScore, prevLevelScore;

  /**
   * 角色可移动范围
   */
  private int heroBounds[] = new int[]{0x5, 0x0, 0x0, 0x0};

  /**
   * 敌人可移动范围
   */
  private int enemyBounds[] = new int[]{-50, 0x0, 0, 0};

  /**
   * Size of one flyer frame in uiImages[2].
   */
  private static final int FLYER_WIDTH = 0x23;

  private static final int FLYER_HEIGHT = 0x27;

  private static final int LAYOUT_C = 0xa;

  private static final int LAYOUT_D = 0x11;

  private static final int LAYOUT_E = 0x13;

  /**
   * Step of the intro animation in MENU_STATE_8, running 0 to 4.
   */
  private int introPhase;

  private int flyerX, flyerY;

  private int introImageX, introImageY;

  /**
   * Current flyer frame, 0 to 3, used as a 35-pixel cell index.
   */
  private int introFrame;

  /**
   * spriteFrame cycles 0 to 3 for small animations; bounceTimer offsets the first menu arrows and
   * falls by 2 per frame after a key sets it to 17.
   */
  private int spriteFrame, blinkFrame, bounceTimer;

  /**
   * Four slots of x offsets from centerX: even entries place the clip, odd entries place
   * uiImages[1].
   */
  private byte[] slotOffsets = {-45, -45, 35, 35, -46, -86, 29, -28};

  /**
   * Splash group, dropped once the splash ends.
   */
  private Image[] splashImages;
  /**
   * Group 1: 0 drawn at the menu origin, 1 small sprites and loading cells, 2 the flyer, 3 the
   * glyph strip, 4 two 50-pixel portraits, 5 the intro image.
   */
  private Image[] uiImages;

  /**
   * Selected character: 0 or 1, up to 8 once the secret is unlocked; also passed as the hero's
   * sprite type and used as its portrait cell.
   */
  private int menuCursorX;

  static final byte dirUp = 0;

  static final byte dirDown = 0x1;

  static final byte dirCenterLow = 0x2;

  static final byte dirLeft = 0x3;

  static final byte dirCenterHigh = 0x4;

  static final byte dirRight = 0x5;

  private int centerX, centerY;

  /**
   * Splash loading stage: starts at 0, then 1 setup, 10 records and tables, 20 menu images, then
   * counts up past 28 to hold the splash.
   */
  private int loadState;

  /**
   * Starts on the splash (6); 7 is the main menu, 8 the intro animation, 9 the story, and 0 to 5
   * the screens behind main-menu choices, 0 being character selection.
   */
  private int menuState = MENU_STATE_6;

  private static final int MENU_STATE_0 = 0;

  private static final int MENU_STATE_1 = 1;

  private static final int MENU_STATE_2 = 2;

  private static final int MENU_STATE_3 = 3;

  private static final int MENU_STATE_4 = 4;

  private static final int MENU_STATE_5 = 5;

  private static final int MENU_STATE_6 = 6;

  private static final int MENU_STATE_7 = 7;

  private static final int MENU_STATE_8 = 8;

  private static final int MENU_STATE_9 = 9;

  /**
   * True once the name has any letter; confirming character selection needs it.
   */
  private boolean nameEntered = false;

  /**
   * savedState, savedSelection and prevGameState let the pause dialog restore the previous screen;
   * prevGameState 1000 marks a pause during the splash.
   */
  private int savedState;

  private int savedSelection, prevGameState;

  /**
   * Baseline y of the main-menu title and arrows.
   */
  private static final int hudBaseY = 0xab;

  /**
   * 全角空格的宽度
   */
  private final int spaceWidth;

  /**
   * Frames left in the title expand animation; setting it to textStep restarts the animation.
   */
  private int textScroll;

  /**
   * 菜单标题展开动画的帧数
   */
  private final int textStep;

  private int menuSelection;

  /**
   * Highest main-menu selection: 5, or 6 (continue) when opened from battle; the range always
   * spans six entries ending here.
   */
  private int menuMax = 0x5;

  /**
   * High-score list as glyph codes: 9 rows of 21 codes fill all 189 entries.
   */
  private int[] menuCodes = new int[189];

  /**
   * Glyph codes for the name editor, rebuilt from nameBuffer by editName.
   */
  private int[] nameGlyphs;

  /**
   * Name editor layout: the cursor mark at nameCursor, the letter 16 places later and the
   * underline 32 later.
   */
  private byte[] nameBuffer;

  static final int CURSOR_CHAR = 0x2e;

  static final int CURSOR_LINE = 0x2d;

  static final int NAME_ROW_A = 28;

  static final int NAME_ROW_B = 0xc;

  static final int NAME_ROW_C = 32;

  /**
   * Runs 12 to 21, one per name letter; the letter index is nameCursor - 12.
   */
  private int nameCursor = 0xc;

  /**
   * The scrolling list and text window is LIST_WIDTH by LIST_HEIGHT at x 18, y LIST_TOP.
   */
  static final int LIST_TOP = 0x46;

  static final int LIST_GAP = 18;

  static final int LIST_WIDTH = 140;

  static final int LIST_HEIGHT = 90;

  static final int DIGIT_WIDTH = 9;

  static final int GLYPH_WIDTH = 7;

  /**
   * menuScrollY is the top of the text in the window; menuScrollVel is pixels per frame, positive
   * moving the text down.
   */
  private int menuScrollY;

  private int menuScrollVel;

  static final int ROW_SPACING = 30;

  static final int bossHpLimit = 57;

  static final int COL_A = 0x7;
  static final int COL_B = 0x8;
  static final int COL_C = 0x9;
  static final int COL_D = 0xa;

  static final int COL_E = 0x5, PANEL_HEIGHT = 130, PANEL_GAP = 30;

  private int spectrumX, spectrumValue, spectrumHeight;

  /**
   * Twenty bar heights for the volume meter, read at the splash.
   */
  private byte[] spectrumData;

  /**
   * Volume change per frame while a key is held: -5, 0 or 5.
   */
  private int volumeStep;

  /**
   * Soft-key labels: 0 to 6 for the plain interface; extendedUi adds 7 to pick the matching entry
   * of the second set.
   */
  private String[] buttonLabels = {"", "Start", "Next", "Back", "Yes", "No",
      "Exit", "", "开始", "下一步", "返回", "确认", "取消", "退出"};

  private Vector textLines;

  /**
   * smallFont is created at the splash; wrapping and drawing text need it.
   */
  private Font smallFont, mainFont;

  /**
   * Pixel offset of the line marking a new high score; 0 hides it.
   */
  private int highlightRow;

  /**
   * Titles indexed by menu selection; 7 to 10 are the music, loading, failure and victory titles.
   */
  private String[] menuLabels = {"新游戏", "帮　助", "高分榜", "选　项", "关　于",
      "退　出", "继　续", "音　乐", "载　入", "游戏　失败", "游戏　胜利"};

  /**
   * Texts by index: 0 story before character selection, 1 help, 2 empty-list notice, 4 about, 5
   * and 7 the two quit prompts, 6 the name label, and 8 + worldIndex the briefing for each world.
   */
  private String[] storyTexts = {
      "\n\n\n\n　　在很久以前，天地之间没有绝对的统治者，也没有绝对的受压迫者。\n　　宙　斯——掌管天宫的天神。他忽然有种不详的预感。笼罩在大地之上的团团迷雾让他渐渐失去对人间的洞察力。于是他派出了密探……\n　　哈迪斯——掌管地狱的冥神。所有的亡灵都被他统治着，但是他并不甘心只呆在地狱那个阴暗的世界，不听他摆布的人就会被他蛊惑（包括一些天神）。在迷雾的掩护下，靠着他控制灵魂的力量，已经摆开了围攻天庭的阵势……\n　　请选一位勇猛无畏的战士作为宙斯军队的先锋",
      "　＝操作说明＝\n水平移动：\n　　左右方向键或4,6\n上下移动：\n　　上下方向键或2,8\n斜向移动：\n　　1,3,7,9\n攻击：\n　　确认键或5\n保护：\n　　0\n游戏中返回菜单：\n　　左软键\n菜单中确定：\n　　左软键或确认键或5\n菜单屏幕提示：\n　　左软键或右软键\n\n　＝游戏介绍＝\n　　《绝地战士》是经典２Ｄ横板多线动作类游戏，有男女两个角色可以选择，每个角色有４种攻击动作：普通攻击，三连击，保护，跑动撞击；\n　　三连击是在连续击中敌人后触发的一段伤害更大的连续攻击。\n　　保护可以向四周攻击，释放保护攻击的时候，可同时击倒多人，如果有敌人受伤害，自身也会受一定的伤害。\n　　连续按两次作移动键会触发跑动，跑动中会撞倒碰到的东西，同时不再跑动了。\n\n　＝游戏机制＝\n　　在游戏中，角色通过击碎道具后拾取掉落的物品来增加经验和生命值，击毙一个敌人也会等到相应的经验值，经验值达到某个界限会提升角色的等级，角色的攻击力和生命上限都有增加。击败关尾的敌人头目后可以过关；如果3条生命都消耗光的话，游戏失败，必须重新开始了。\n　　让《绝地战士》带着你开始一场神对魔的反击战吧。",
      "现在没有高分记录！", "",
      "游戏服务商：\n　　－－－－\n网址：\n  ---.----.---.--\n电话：\n  ---- --------\n开发商：\n　　星河工作室\n网址：\n  www.studio.example\n电话：\n  0000-00000000\n邮箱：\n  support@studio.example",
      "要退出游戏吗？", "名字：", "要重新开始游戏吗？",
      "　　无畏的战士，去震慑正在逼近的哈迪斯的军队吧，将它们赶出天庭！！", "　　哈迪斯的增援部队已经聚集在通天索道上。战士继续前进吧，把哈迪斯的部队赶回到地上。",
      "　　经过连连受挫，哈迪斯的部队士气大落。战士，通过了前面的森林就可以到达哈迪斯的老巢了。乘胜追击哈迪斯的爪牙吧！！",
      "　　哈迪斯藏匿的地方就在这里了，小心哈迪斯的火焰，摧毁它的实力。胜利就在眼前，宙斯以你为荣，前进！！"};

  static final byte FLAG_ONE = 0x1;
  static final byte FLAG_TWO = 0x2;
  static final byte FLAG_FOUR = 0x4;
  static final byte FLAG_FIVE = 0x5;
  static final byte FLAG_SIX = 0x6;
  static final byte FLAG_SEVEN = 0x7;

  /**
   * Only the splash images load here; the thread started at the end runs the rest of start-up from
   * updateMenu while the splash shows.
   */
  public BattleCanvas(ZS_Midlet midlet) {
    this.midlet = midlet;

    useBuffer = true;
    extendedUi = true;

    soundOn = false;

    screenWidth = getWidth();
    screenHeight = getHeight();

    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    curtainY = centerY;

    mainFont = Font.getFont(0, 0, Font.SIZE_LARGE);
    // Width of a full-width space, which also sets each title cell's width.
    spaceWidth = extendedUi ? mainFont.stringWidth("　") : 10;
    textStep = (1 & spaceWidth) + spaceWidth >> 1;

    gameState = PAGE_START;
    splashImages = loadImages(0);
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Loads what every level shares; run() calls it before setupLevel while initPending is set, that
   * is after start-up or a full reset. It also clears all progress with resetGame(true).
   */
  private void loadResources() {
    resetGame(true);

    hudPositions = new int[6];
    hudPositions[0] = screenHeight - 19;
    hudPositions[1] = screenHeight - 18;
    hudPositions[2] = screenHeight - 3;
    hudPositions[3] = screenHeight - 2;
    hudPositions[4] = screenWidth - 16;
    hudPositions[5] = screenWidth - 1;

    // Tables are read in file order: skip two, then three consecutive tables.
    InputStream stream = openResource(dataPath);
    byte[][] arrays = toByteArrays(readTable(stream, 2));
    // Each byte b becomes (b - 1) * 7, and -2 stays as a line break.
    hudCodes = expandBytes(arrays[0], GLYPH_WIDTH, false);
    actionChances = toByteArrays(readTable(stream, 0));
    imageHeights = toByteArrays(readTable(stream, 0));

    closeStream(stream);
    hudImages = loadImages(2);

    if (extendedUi)
      hudCodes[17] = hudCodes[18] = hudCodes[19] = -10;
    else
      hudImages[3] = null;

    // Right limits mirror the left ones: screenWidth + 50 for enemies, screenWidth - 5 for the
    // hero.
    enemyBounds[2] = screenWidth - enemyBounds[0];
    heroBounds[2] = screenWidth - heroBounds[0];

    initPending = false;
  }

  /**
   * Builds one level on the game thread while the loading bar shows: music, tiles, sprites and
   * background. It ends by clearing isLoading and stopping loadTimer, which lets drawTransition
   * open the curtain.
   */
  private void setupLevel() {
    startMusic();

    // World 1 uses a band from 51 to 9 pixels above the bottom, the others from 59 to 2.
    heroBounds[1] = enemyBounds[1] = screenHeight - (1 == worldIndex ? 0x33
        : 0x3b);
    heroBounds[3] = enemyBounds[3] = screenHeight
        - (1 == worldIndex ? 0x9 : 0x2);

    tileImages = loadImages(worldIndex + 0x3);
    InputStream stream = openResource(dataPath);
    // Each world owns five consecutive tables after the first five: spawns, items, waves, layer
    // tile choices and tile positions. spawnMap rows are x, height above the bottom, type and z
    // flag; itemMap rows are x, height, animation state, target and z flag.
    short[][] spawnMap = readTable(stream, 0x5 + worldIndex * 0x5);
    short[][] itemMap = readTable(stream, 0);
    waveTable = readTable(stream, 0)[0];
    layerIndices = toByteArrays(readTable(stream, 0));
    tilePositions = readTable(stream, 0);
    closeStream(stream);

    this.enemyCount = spawnMap[0].length;
    enemies = new Actor[this.enemyCount];
    items = new Actor[itemMap[0].length];
    // One slot for the hero plus every enemy and item.
    sprites = new Actor[1 + enemies.length + items.length];
    spriteCount = 0;

    // A kept hero is reused across levels and only repositioned.
    if (hero == null)
      hero = createSprite(0, 0, menuCursorX, 0, 0, screenHeight);
    else {
      hero.bounds = heroBounds;
      hero.facingLeft = false;
      sprites[spriteCount++] = hero;
      hero.setPosition(centerX >> 1, screenHeight - 0x20, screenHeight);
    }

    // n runs from last to first, so enemies[k - n] fills from 0 upward, matching the slot
    // createSprite derives from enemyCount.
    int n = this.enemyCount;
    int k = this.enemyCount - 1;
    while (--n >= 0)
      enemies[k - n] = createSprite(spawnMap[0][n], screenHeight
          - spawnMap[1][n], spawnMap[2][n], 0, 0, spawnMap[3][n]);

    // createSprite counted enemyCount down to 0, so it is reset to the live total.
    this.enemyCount = spawnMap[0].length;
    // Items are filled from the last index down.
    k = itemMap[0].length;
    while (--k >= 0)
      items[k] = createSprite(itemMap[0][k],
          screenHeight - itemMap[1][k], 0x9, itemMap[2][k],
          itemMap[3][k], itemMap[4][k]);

    // Sized to spriteCount, the number of sprites actually created.
    sortKeys = new int[spriteCount];
    sortIndex = new int[spriteCount];
    sortDrawOrder();
    initScrollLayers();

    // Primes the back buffer so the first frame has a background.
    if (useBuffer)
      drawBackground(backBuffer.getGraphics());

    isLoading = false;
    loadTimer.cancel();// 该关Loading动画结束
  }

  /**
   * Makes a sprite and appends it to sprites. A type already loaded is copied from its cached
   * sprite; otherwise image group type + 7 and five tables starting 25 + type * 5 are read. Types
   * 0 and 1 are heroes, 2 to 8 enemies, 9 items. For non-heroes, a zOffset of 0 leaves the sprite
   * live; any other value flags it dead.
   */
  private Actor createSprite(int x, int y, int type, int animState,
                             int target, int zOffset) {
    if (type < 0)
      return null;

    Actor sprite;
    if (spawnIndex[type] > 0) {
      if (type < 2)
        return null;
      if (type < 9)
        sprite = new Actor(enemies[spawnIndex[type]]);
      else
        sprite = new Actor(items[spawnIndex[type]]);
    } else {
      Image[] frames = loadImages(type + 0x7);
      InputStream stream = openResource(dataPath);
      byte[][] frameData = toByteArrays(readTable(stream, 0x19 + type * 0x5));
      byte[][] effectData = toByteArrays(readTable(stream, 0));
      byte[] shadowData = toByteArrays(readTable(stream, 0))[0];
      byte[][] animData = toByteArrays(readTable(stream, 0));
      byte[][] hitboxData = toByteArrays(readTable(stream, 0));
      closeStream(stream);

      int[] offsets = Actor.prefixSums(frameData[0]);
      sprite = new Actor(frames, frameData, offsets, imageHeights[type],
          animData);
      if (effectData[0].length > 0)
        sprite.setEffects(effectData, Actor.prefixSums(effectData[0]));
      if (shadowData.length > 0)
        sprite.setShadow(shadowData, Actor.prefixSums(shadowData));
      // Heroes come here with spriteCount 0. A selected character of type 2 or more is then given
      // type 0 and its own copy of the hitbox rows, each sized by row 0.
      if (type >= 2 && spriteCount != 0) {
        if (type < 9) {
          sprite.hitboxes = hitboxData;
          // enemyCount still counts the enemies not yet made, so this is the slot the new enemy
          // will fill.
          spawnIndex[type] = enemies.length - enemyCount;
        } else
          spawnIndex[type] = items.length - 1;
      } else {
        if (type > 1)
          type = 0;
        int n = hitboxData.length;
        sprite.hitboxes = new byte[n][hitboxData[0].length];
        while (--n >= 0) {
          int k = sprite.hitboxes[0].length;
          while (--k >= 0)
            sprite.hitboxes[n][k] = hitboxData[n][k];
        }
      }
    }

    // New heroes start hidden, so the first battle frame takes updateGame's revive path, using a
    // life and setting health to 1.5 times the cap.
    if (type < 2) {
      sprite.bounds = heroBounds;
      sprite.visible = false;
      sprite.facingLeft = false;
      sprite.moveStep = 0x5;
    } else {
      sprite.bounds = enemyBounds;
      if (zOffset != 0)
        sprite.dead = true;
      // A positive zOffset becomes the start y, a negative one lifts the sprite by its body
      // height.
      if (zOffset > 0)
        zOffset = y;
      else if (zOffset < 0)
        zOffset = -sprite.imageHeights[Actor.HEIGHT_BODY];
      sprite.setPosition(x, y, zOffset);
      if (type < 9) {
        // Type minus 2 indexes the per-enemy tables, valid for types 2 to 8.
        sprite.moveStep = enemyMoveSteps[type - 2];
        sprite.health = enemyMaxHealth[type - 2];
        sprite.actionChances = actionChances[type - 2];
        sprite.triggerAction(Actor.ACTION_STAND);
        enemyCount--;
      } else {
        sprite.setAnimation(animState);
        sprite.nextAction = target;
        // A negative target names an enemy counted from the end of enemies; it stays dead until an
        // item's updateBehavior returns that index.
        if (target < 0)
          enemies[enemies.length + target].dead = true;
      }
      sprite.updatePhysics(null);
    }

    sprite.type = (byte) type;
    sprite.zStep = type < 2 ? 16 : 32;
    sprites[spriteCount] = sprite;
    spriteCount++;

    return sprite;
  }

  /**
   * Game loop until PAGE_5 clears running, then quits through the midlet. Each pass runs the
   * state's logic, syncs music with soundOn and suspended, repaints and waits through
   * serviceRepaints, then sleeps what is left of frameDelayMs; a slow frame starts the next one at
   * once.
   */
  public void run() {
    while (running) {
      long frameStart = System.currentTimeMillis();

      switch (gameState) {
        case PAGE_1:
          try {
            updateMenu();
          } catch (Exception e) {
            DebugPrinter.log("menu run");
            DebugPrinter.errorString += "menu run";
            e.printStackTrace();
          }
          break;

        // Battle logic, then the update half of the HUD; paint calls updateHud with a Graphics for
        // the drawing half.
        case PAGE_2:
          try {
            updateGame();
          } catch (Exception e) {
            DebugPrinter.log("gameProsess err at "
                + DebugPrinter.callCount);
            DebugPrinter.errorString += "gameProsess err at "
                + DebugPrinter.callCount;
            e.printStackTrace();
          }
          updateHud(null);
          break;

        case PAGE_4:// 显示剧情，读取资源
          // The load below blocks this thread, so a RepaintTask on loadTimer is scheduled every 50
          // ms for the loading bar.
          if (isLoading) {
            loadTimer = new Timer();
            loadTimer.schedule(new RepaintTask(this), 0, 50);
          }
          if (isLoading) {
            try {
              // Shared resources load once after start-up or a full reset.
              if (initPending)
                loadResources();
              setupLevel();
            } catch (Exception e) {
              DebugPrinter.log("init loadCounts="
                  + loadCount);
              DebugPrinter.errorString += "init loadCounts="
                  + loadCount;
              e.printStackTrace();
            }
          }
          break;

        // Exit: the loop stops after this pass, and volume and scores go back to records 1 and 2.
        case PAGE_5:
          running = false;
          stopMusic();
          RecordStore store = openRecord(recordName, false);
          writeRecord(store, 1, saveData);
          writeRecord(store, 2, scoreData);
          closeRecord(store);
          break;
      }

      // Starts music when sound is on and the game is not paused; stops it when sound is off or
      // paused.
      try {
        if (soundOn && !musicPlaying && !suspended)
          playMusic();
        else if ((!soundOn && musicPlaying) || (soundOn && suspended))
          stopMusic();
      } catch (Exception e) {
        DebugPrinter.log("sound err");
        DebugPrinter.errorString += "sound err";
        e.printStackTrace();
      }

      repaint();
      serviceRepaints();

      // Sleeps the rest of the frame; a 30 ms frame sleeps 70 ms.
      long elapsed = System.currentTimeMillis() - frameStart;
      try {
        if (frameDelayMs > elapsed)
          Thread.sleep(frameDelayMs - elapsed);
      } catch (InterruptedException rex) {
      }
    }

    midlet.quit();
  }

  /**
   * PAGE_5 draws nothing; PAGE_3 and PAGE_4 share the transition screen.
   */
  protected void paint(Graphics g) {
    switch (gameState) {
      case PAGE_1:
        drawMenu(g);
        break;

      case PAGE_2:
        drawWorld(g);
        updateHud(g);
        break;

      case PAGE_3:
      case PAGE_4:
        drawTransition(g);
        break;
    }
  }

  /**
   * One battle tick: wave check, revive, hero move and attacks, enemy choices and attacks, item
   * links, draw order and scrolling. Wave advance and waveEmpty use counts gathered in the enemy
   * loop, so they come last.
   */
  private void updateGame() {
    // A wave is reached once scrolling has carried its waveTable position below 0; the level then
    // stops scrolling until the wave advances.
    if ((scrollOffset + waveTable[waveIndex] < 0) && !waveReached)
      waveReached = true;

    // Visible enemies within 25 pixels past the right edge.
    int onScreenCount = 0;
    if (!hero.visible) {
      // Running out of lives, below 0, ends the game; otherwise the hero
      // returns with 1.5 times max health, 225 for 150.
      if (--lives < 0) {
        gameState = PAGE_3;
        textScroll = textStep;
        gameOver = true;
        stopMusic();
        return;
      }
      // Remaining lives go into HUD code 15.
      fillDigits(hudCodes, 0xf, lives, 1);

      this.hero.alive = true;
      this.hero.visible = true;

      this.hero.health = heroMaxHp + (heroMaxHp >> 1);

      this.hero.setPosition(centerX >> 1, screenHeight - 0x20, screenHeight);
    }

    if (initPending) {
      /* 关卡开始时让可见的敌人面向英雄 */
      initPending = false;
      // Here initPending is the level-start flag set when the curtain opens.
      int i = enemies.length;
      while (--i >= 0) {
        if (enemies[i].visible) {
          currentEnemy = enemies[i];
          currentEnemy.facingLeft = hero.posX < currentEnemy.posX;
          currentEnemy.applyDamage(0, Actor.ACTION_KNOCK_DOWN);
        }
      }
    }

    // Every sprite but the hero in slot 0 moves by the returned shift, so the world scrolls under
    // the hero.
    scrollDelta = hero.updatePlayer(items);
    if (0 != scrollDelta) {
      for (int j = sprites.length - 1; j > 0; j--)
        sprites[j].shiftX(scrollDelta);
    }

    // Row of hero.hitboxes for the current attack, or negative for none; column 6 of that row is
    // the value passed to applyDamage.
    int hitboxIndex = initPending ? -1 : hero.findHitboxIndex();
    if (hitboxIndex >= 0) {
      // hit detection logic

      int j = enemies.length;
      // Enemies are tested from the last index down; enemy 0 ends the level when it goes.
      while (--j >= 0) {
        currentEnemy = enemies[j];
        if (currentEnemy.isVisible() && currentEnemy.canAct()
            && hero.collidesWith(hitboxIndex, currentEnemy)) {
          currentEnemy.facingLeft = hero.posX < currentEnemy.posX;
          // A 2-pixel push away from the hero; rows above 3 knock down, the others hurt.
          currentEnemy.shiftX(currentEnemy.facingLeft ? 2 : -2);
          currentEnemy.applyDamage(hero.hitboxes[hitboxIndex][6],
              hitboxIndex > 3 ? Actor.ACTION_KNOCK_DOWN : Actor.ACTION_HURT);
          // Only a hit that leaves the enemy stunned goes on to the hero cost, score and bar
          // update.
          if (!currentEnemy.stunned)
            continue;

          // Rows 6, or 7 for a type 1 hero, cost the hero 10 health, only while recentlyHit is
          // false; it is set just after.
          if (!hero.recentlyHit
              && (hitboxIndex == 6 || (hero.type == 1 && hitboxIndex == 7)))
            hero.health -= 0xa;

          hero.recentlyHit = true;
          hero.cooldown = 0;
          // Killing enemy 0 ends the level; any other kill is worth 200. Row 3 of floatTimers
          // shows the points not yet counted into displayScore.
          if (currentEnemy.health <= 0) {
            enemyCount--;
            if (j > 0)
              totalScore += 0xc8;
            else
              awardLevelClear();
            floatTimers[3][0] = FLOAT_DURATION;
            floatTimers[3][1] = totalScore - displayScore;
          }

          // E.g. type 3 (max 225) at 90 health: status 90 * 51 / 225 = 20, so 31 pixels are
          // covered. At 2 health status rounds to 0, and 49 keeps a sliver; at 0 health the full
          // 51 marks the kill.
          int status = currentEnemy.health * ENEMY_BAR_FULL
              / enemyMaxHealth[currentEnemy.type - 2];
          int barWidth = ENEMY_BAR_FULL
              - (currentEnemy.health > 0 && 0 == status ? 2
              : status);

          // hitTypes, hitSlots and hitBarWidths form a ring of 20 entries between queueHead and
          // queueTail. An enemy already queued has its value refreshed in place; otherwise a new
          // entry goes at the tail. The scan covers at most 19 slots.
          int qlen = hitTypes.length;
          int k = qlen;
          int q = queueHead;
          while (--k > 0) {
            if (hitSlots[q] == j || q == queueTail) {
              hitBarWidths[q] = barWidth;
              if (q == queueTail) {
                hitTypes[q] = currentEnemy.type;
                hitSlots[q] = j;
                if (++queueTail == qlen)
                  queueTail = 0;
              }
              break;
            }
            if (++q == qlen)
              q = 0;
          }

          // Attack rows above 6 stop at the first enemy hit.
          if (hitboxIndex > 6)
            break;
        }
      }

      // Items hit by the same row are broken by clearing alive.
      j = items.length;
      while (--j >= 0) {
        currentItem = items[j];
        if (currentItem.isVisible() && currentItem.canAct()
            && hero.collidesWith(hitboxIndex, currentItem)) {
          currentItem.facingLeft = hero.posX < currentItem.posX;
          currentItem.alive = false;
          if (hitboxIndex > 6)
            hero.cooldown = 0;
        }
      }
    }

    currentItem = null;
    // Per-frame counters for the enemy loop below.
    nearestEnemyX = activeCount = deadCount = 0;
    int j = enemies.length;
    while (--j >= 0) {
      currentEnemy = enemies[j];
      currentEnemy.updatePhysics(items);

      if (!currentEnemy.visible)
        continue;
      if (currentEnemy.posX < nearestEnemyX)
        nearestEnemyX = currentEnemy.posX;
      if (currentEnemy.posX < nearestEnemyX)
        nearestEnemyX = currentEnemy.posX;

      if ((currentEnemy.posX < screenWidth + 0x19) &&
          (++onScreenCount > 0x5))
        nearestEnemyX = -100;

      // Only the first three visible enemies, from the last index down, attack or choose moves;
      // the rest get a back action picked by which side the hero is on.
      if (++activeCount > 0x3) {
        currentEnemy.triggerAction(hero.posX < currentEnemy.posX ? Actor.ACTION_BACK_RIGHT
            : Actor.ACTION_BACK_LEFT);
        continue;
      }

      int hitboxMatch = initPending ? -1
          : currentEnemy.findHitboxIndex();
      // An enemy hit lands only while the hero is not stunned; rows above 1 knock down.
      if (hitboxMatch >= 0 && !hero.stunned
          && currentEnemy.collidesWith(hitboxMatch, hero)) {
        if (hero.health <= -currentEnemy.hitboxes[hitboxMatch][6])
          hero.facingLeft = currentEnemy.posX < hero.posX;
        hero.applyDamage(currentEnemy.hitboxes[hitboxMatch][6],
            hitboxMatch > 1 ? Actor.ACTION_KNOCK_DOWN : Actor.ACTION_HURT);
        if (hero.stunned)
          hero.shiftX(currentEnemy.facingLeft ? -2 : 2);
      }

      int action = 0;
      byte[] chances = currentEnemy.actionChances;
      // Random value 0 to 99: >>> 1 clears the sign before the modulo.
      int rand100 = (random.nextInt() >>> 1) % 100;
      int k = 0;
      // actionChances holds cumulative chances, and the first entry above rand100 picks the action.
      // actionCodes[0] serves as the number of entries scanned. Entry 0 means walk toward a point
      // 30 pixels in front of the hero; the others map to actionCodes.
      while (k < actionCodes[0]) {
        if (rand100 < chances[k]) {
          // The walk target is 30 pixels ahead of the hero along the enemy's facing: an enemy
          // facing left aims at hero.posX + 30.
          action = k > 0 ? actionCodes[k]
              : calcDirection(
              hero.posX
                  + (currentEnemy.facingLeft ? 30 : -30),
              hero.posY, currentEnemy.posX,
              currentEnemy.posY);
          break;
        }
        k++;
      }

      // Chosen actions are taken only while moveCount is under 50. Otherwise KEY_5 (attack) fires
      // with a chance of type in 128, else the action ends.
      if (action > 0 && currentEnemy.moveCount < 50)
        currentEnemy.triggerAction(action);
      else if (((random.nextInt()) & 0x7f) < currentEnemy.type)
        currentEnemy.triggerAction(KEY_5);
      else
        currentEnemy.endAction();

      // At close range, once attackWait has run out, chances are scanned from the end down to
      // index 6 and the first below rand100 is taken. E.g. entries 40, 70, 90 at 6 to 8 with
      // rand100 80 pick index 7, KEY_5. The enemy turns to the hero first.
      if (!hero.stunned && currentEnemy.attackWait <= 0
          && currentEnemy.collidesWith(
          currentEnemy.facingLeft ? 0 : 1, hero)) {
        int m = chances.length;
        while (--m >= 6) {
          if (rand100 <= chances[m])
            continue;

          currentEnemy.facingLeft = currentEnemy.posX >= hero.posX;
          currentEnemy.triggerAction(actionCodes[m]);
          break;
        }
      }
      // A dead enemy past x -30 is removed for good; removing enemy 0 ends the level.
      if (currentEnemy.dead) {
        deadCount++;
        currentEnemy.collidesWith(-1, hero);
        if (currentEnemy.posX < -30) {
          enemyCount--;
          currentEnemy.visible = false;
          currentEnemy.alive = false;
          if (j == 0) {
            awardLevelClear();
            break;
          }
        } else if (reinforce && currentEnemy.z != 0) {
          // Otherwise, while reinforce is raised, the first dead enemy with non-zero z is revived
          // and the flag used up.
          reinforce = false;
          currentEnemy.dead = false;
        }
      }
    }
    currentEnemy = null;

    // reinforce is raised when every active enemy is dead and more waves remain. It lets one airborne
    // dead enemy come back, in the loop above.
    if ((activeCount == deadCount)
        && (waveIndex < (waveTable.length - 1)))
      reinforce = true;

    // Items may release linked sprites: a negative result revives enemies[result + length], one
    // above 9 revives items[result - 10].
    int n = items.length;
    while (--n >= 0) {
      int enemyIdx = items[n].updateBehavior(hero);
      if (enemyIdx < 0)
        enemies[enemyIdx + enemies.length].dead = false;
      else if (enemyIdx > 0x9)
        items[enemyIdx - 0xa].dead = false;
    }

    sortDrawOrder();
    advanceFrame();

    // A reached wave ends once no enemy is visible; the index stays on the last wave.
    if (waveReached && (activeCount == 0)) {
      waveReached = false;
      waveIndex++;
      reinforce = false;
      if (waveIndex == waveTable.length)
        waveIndex--;
    }

    waveEmpty = ((0 == onScreenCount) && (!waveReached));
  }

  /**
   * Level bonus of 2000 + 500 per world index + 10 per hero health: world 1 with 80 health adds
   * 3300. Health is refilled and each hero hitbox's column 6 raised by 1; levelCleared then makes
   * the score count up 55 per frame and ends the level once it catches up.
   */
  private void awardLevelClear() {
    totalScore += 0x7d0 + worldIndex * 0x1f4 + hero.health * 0xa;
    levelCleared = true;
    hero.health = heroMaxHp;
    int i = hero.hitboxes.length;
    while (--i >= 0)
      hero.hitboxes[i][0x6]++;
  }

  /**
   * fullReset starts a new game (score, lives, level, world, hero); without it only per-level
   * state is cleared, as between worlds. Both mark the next PAGE_4 pass to load.
   */
  private void resetGame(boolean fullReset) {
    if (fullReset) {
      initPending = true;
      prevLevelScore = 0;
      // First level-up at 1200 points.
      nextLevelScore = 0x4b0;
      lives = 0x3;// 英雄生命数
      displayScore = 0;
      totalScore = 0;// 总点数
      playerLevel = 1;
      heroMaxHp = 150;
      worldIndex = 0;
      hero = null;
      expBarWidth = BAR_FULL;
    }

    isLoading = true;
    fromGame = false;
    gameOver = false;
    levelCleared = false;
    // A fresh copy cache per level, since all sprites are rebuilt.
    spawnIndex = new int[10];
    displayedHealth = 0;
    scrollOffset = 0;
    scrollDelta = 0;
    reinforce = false;
    waveIndex = 0;
    waveReached = false;
    currentEnemy = null;
    enemies = null;
    items = null;
    sprites = null;
    loadCount = 0;
    curtainY = centerY;
    System.gc();
  }

  /**
   * Maps the vector from source to target to one of eight direction key codes. k is dy * 1024 /
   * |dx|, with y growing downward; 2472 and 424 are tan 67.5 and tan 22.5 degrees times 1024,
   * splitting 45-degree sectors. E.g. dx 30, dy 10 gives k 341, so KEY_6; dx 0 with dy at most 0
   * gives KEY_2.
   */
  private int calcDirection(int targetX, int targetY, int sourceX,
                            int sourceY) {
    int dx = targetX - sourceX;
    int dy = targetY - sourceY;
    int dir = KEY_2;

    int k = 0;

    if (dx > 0) {
      k = (dy << 10) / dx;
      if (k > 0x9a8)
        dir = KEY_8;
      else if (k > 0x1a8)
        dir = KEY_9;
      else if (k >= -0x1a8)
        dir = KEY_6;
      else if (k > -0x9a8)
        dir = KEY_3;
    } else if (dx < 0) {
      k = (-dy << 10) / dx;
      if (k > 0x9a8)
        dir = KEY_8;
      else if (k > 0x1a8)
        dir = KEY_7;
      else if (k >= -0x1a8)
        dir = KEY_4;
      else if (k > -0x9a8)
        dir = KEY_1;
    } else {
      if (dy > 0)
        dir = KEY_8;
    }

    return dir;
  }

  /**
   * Gathers visible sprites at the tail of sortIndex, then selection-sorts them by posY, largest
   * first. drawWorld walks from the end, so sprites higher on screen are drawn first and lower
   * ones cover them.
   */
  private void sortDrawOrder() {
    visibleStart = spriteCount;
    int i = visibleStart;
    /*遍历每个精灵，如果精灵可见，则将其索引存入sortIndex数组*/
    while (--i >= 0) {
      if (sprites[i].visible) {
        visibleStart--;
        sortIndex[visibleStart] = i;
        sortKeys[visibleStart] = sprites[i].posY;
      }
    }
    for (int i2 = visibleStart; i2 < spriteCount; i2++) {
      int maxY = sortKeys[i2];
      int maxIdx = sortIndex[i2];
      int k = i2;
      for (int i3 = i2 + 1; i3 < spriteCount; i3++) {
        if (sortKeys[i3] > maxY) {
          maxY = sortKeys[i3];
          maxIdx = sortIndex[i3];
          k = i3;
        }
      }
      sortKeys[k] = sortKeys[i2];
      sortIndex[k] = sortIndex[i2];
      sortKeys[i2] = maxY;
      sortIndex[i2] = maxIdx;
    }
  }

  /**
   * The y is (screenHeight - height) >> 1, since - binds before >>, which centres the image
   * vertically.
   */
  private void drawCentered(Graphics g, Image img) {
    g.drawImage(img, centerX, screenHeight - img.getHeight() >> 1,
        Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Decimal digits, most significant first, keeping only the low len digits: 12345 with len 5
   * gives 1, 2, 3, 4, 5 and 123456 gives 2, 3, 4, 5, 6.
   */
  private byte[] toDigits(int value, int len) {
    byte[] digits = new byte[len];

    int i = len;
    while (--i >= 0) {
      digits[i] = (byte) (value % 10);
      value /= 10;
    }

    return digits;
  }

  /**
   * Digit glyphs start at glyph 26 of the strip, so digit 3 becomes (3 + 26) * 7 = 203.
   */
  private void fillDigits(int[] target, int offset, int value, int len) {
    byte[] digits = toDigits(value, len);

    int i = len;
    while (--i >= 0)
      target[i + offset] = (digits[i] + 0x1a) * GLYPH_WIDTH;
  }

  /**
   * Two halves: with null it updates bars, score count-up and level-ups (from run()); with a
   * Graphics it draws the HUD (from paint).
   */
  private void updateHud(Graphics g) {
    /* 渲染HUD */
    if (null == g) {
      /* 状态更新 */
      if (displayedHealth != hero.health) {
        if (hero.health > heroMaxHp)
          hero.health = heroMaxHp;
        // The bar rises 3 per frame toward the real health and falls to it at once.
        if (hero.health > displayedHealth) {
          displayedHealth += 0x3;
          if (hero.health < displayedHealth)
            displayedHealth = hero.health;
        } else
          displayedHealth = hero.health;

        // E.g. 60 of 150 health: status 60 * 85 / 150 = 34, so 51 pixels are covered; a living
        // hero whose status rounds to 0 still shows 2 pixels.
        int status = displayedHealth * BAR_FULL / heroMaxHp;
        hpBarWidth = BAR_FULL
            - (status == 0 && displayedHealth > 0 ? 2 : status);
      }

      if (displayScore != totalScore) {

        // Counting speeds up from 5 to 55 per frame after a level clear.
        displayScore += levelCleared ? 0x37 : 0x5;
        if (displayScore > totalScore)
          displayScore = totalScore;

        // At most one level-up per frame. Thresholds grow by 1000 + 200 * level squared: after
        // 1200, level 2 needs 1200 + 1000 + 800 = 3000.
        if (displayScore >= nextLevelScore) {
          playerLevel += 1;
          prevLevelScore = nextLevelScore;
          nextLevelScore = prevLevelScore + 0x3e8 + playerLevel
              * playerLevel * 0xc8;
          fillDigits(hudCodes, 6, nextLevelScore, 5);
          fillDigits(hudCodes, 0x14, playerLevel, 1);

          // Each level adds 10 to the cap, lowers each hero hitbox's column 6 by 2 and refills
          // health.
          heroMaxHp += 0xa;
          int f = hero.hitboxes.length;
          while (--f >= 0)
            hero.hitboxes[f][0x6] -= 0x2;
          hero.health = heroMaxHp;

          // Rows 2, 1 and 0 then show in turn, since only the highest active row is drawn and
          // counts down.
          floatTimers[2][0] = 3;
          floatTimers[2][1] = 1;

          floatTimers[0][0] = 5;
          floatTimers[0][1] = 0xa;
          floatTimers[1][0] = 5;
          floatTimers[1][1] = 0x2;
        }

        // Covered share of the experience bar: at 2100 between 1200 and 3000, 85 - 900 * 85 / 1800
        // = 43.
        expBarWidth = BAR_FULL
            - (displayScore - prevLevelScore) * BAR_FULL / (nextLevelScore - prevLevelScore);

        fillDigits(hudCodes, 0, displayScore, 5);
      } else if (levelCleared) {
        // Once the count has caught up after a clear, the closing transition starts.
        textScroll = textStep;
        gameState = PAGE_3;
        stopMusic();
      }

      return;
    }

    g.setClip(0, 0, screenWidth, screenHeight);
    if (extendedUi)
      g.drawImage(hudImages[3], 0x61, 0x13, 0);

    g.setColor(0x999999);
    g.drawImage(hudImages[0], 0, 2, 0);
    g.fillRect(0x85 - hpBarWidth, 0xa, hpBarWidth, 3);
    g.fillRect(0x85 - expBarWidth, 0xf, expBarWidth, 3);

    // The enemy panel shows while the hit ring is non-empty.
    if (queueHead != queueTail) {
      g.drawImage(hudImages[1], screenWidth, screenHeight,
          Graphics.BOTTOM | Graphics.RIGHT);
      g.fillRect(screenWidth - 69, screenHeight - 5,
          hitBarWidths[queueHead], 2);
    }

    g.setClip(0x1b, 0x4, 0xf, 0x12);
    // Portrait cells are 15 pixels apart in the strip; the hero's is picked by menuCursorX.
    g.drawImage(hudImages[2], 0x1b - menuCursorX * 0xf, 0x4, 0);
    if (queueHead != queueTail) {
      g.setClip(screenWidth - 16, screenHeight - 20, 0xf, 0x12);
      g.drawImage(hudImages[2], screenWidth - 16
          - hitTypes[queueHead] * 15, screenHeight - 20, 0);

      // A value of exactly ENEMY_BAR_FULL means the status reached 0 with no health left. The four
      // lines draw a doubled cross over the portrait box.
      if (hitBarWidths[queueHead] == ENEMY_BAR_FULL) {
        g.setColor(0xff0000);
        for (int i = 0; i < 4; i++)
          g.drawLine(hudPositions[4], hudPositions[i],
              hudPositions[5], hudPositions[i + (i > 1 ? -2 : 2)]);
      }

      // Each entry shows for eight drawn frames; emptying the ring resets it to slot 0.
      frameCounter++;
      if ((frameCounter & 0x7) == 0) {
        queueHead++;
        if (queueHead == queueTail) {
          frameCounter = queueHead = queueTail = 0;
        } else if (queueHead == hitTypes.length) {
          queueHead = 0;
        }
      }
    }

    // The glyph pen starts at x 53; normally only the first 22 codes are drawn.
    int x = 0x35, y = 0, i = 0x16;
    // With no enemy near, codes 22 to 24 are adjusted and the whole table is drawn.
    if (waveEmpty) {
      int j = 0;
      for (; j < 3; j++)
        if (hudCodes[j + i] > 0x126)
          hudCodes[i + j] = 0x126;

      if (j > 0x2)
        hudCodes[i] = 0x12d;
      else if (j < 0x2)
        hudCodes[i + j + 1] = 0x12d;

      i = hudCodes.length;
    }

    for (int j = 0; j < i; j++) {
      switch (hudCodes[j]) {
        case -7:
          x += 35;
          break;

        case -2:
          y += 7;
          x = 0x35;
          break;

        case 0:
          x += 0x19;
          y += 70;
          break;

        default:
          g.setClip(x, y, GLYPH_WIDTH, GLYPH_WIDTH);
          g.drawImage(uiImages[3], x - hudCodes[j], y, 0);
          x += GLYPH_WIDTH;
          break;
      }
    }
    /* 动画 */
    int k = floatTimers.length;
    // Only the highest active row is drawn each frame; the text rises as its timer falls, and the
    // last frame clears the buffer and value.
    while (--k >= 0) {
      if (floatTimers[k][0] <= 0)
        continue;

      g.setClip(0, 0, screenWidth, screenHeight);
      if (floatText.length() == 0)
        floatText.append(floatLabels[k])
            .append(floatTimers[k][1]);

      g.setColor(0xff3e3e);
      g.drawString(floatText.toString(), hero.posX,
          hero.posY - hero.imageHeights[Actor.HEIGHT_BODY] - 15
              + floatTimers[k][0], Graphics.BOTTOM
              | Graphics.HCENTER);
      if (floatTimers[k][0]-- == 1) {
        floatText.delete(0, floatText.length());
        floatTimers[k][1] = 0;
      }
      break;
    }
  }

  /**
   * Shared by PAGE_4 and PAGE_3. While loading it shows the bar and briefing; after loading,
   * PAGE_4 opens black bands over the world by 4 per frame and PAGE_3 closes them by 2 per frame
   * without redrawing the world. Fully open starts battle; fully closed leads to the next world's
   * briefing or, after a loss or the last world, to the score list.
   */
  private void drawTransition(Graphics g) {
    /* 渲染关卡过渡 */
    if (!isLoading) {
      curtainY -= (gameState == PAGE_3) ? -2 : 0x4;

      if (gameState != PAGE_3)
        drawWorld(g);

      // Open once curtainY has gone past -centerX.
      if (curtainY <= -centerX) {
        loadTimer = null;
        gameState = PAGE_2;
        initPending = true;
        return;
      } else if (curtainY > centerY + 1) {
        // ++worldIndex here moves to the next world; loadTotals.length is the world count.
        if (levelCleared
            && ++worldIndex < loadTotals.length) {
          gameState = PAGE_4;
          wrapText(menuScrollY,
              storyTexts[0x8 + worldIndex]);
          menuScrollVel = 0;
          menuScrollY = LIST_TOP;
          resetGame(false);
        } else {
          submitScore();
          gameState = PAGE_1;// 进入菜单
          loadTimer = null;
          resetGame(true);
        }
        // 状态结束，停止当前音乐
        stopMusic();
        return;
      }
    }

    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);

    if (isLoading) {
      g.fillRect(0, 0, screenWidth, screenHeight);
      // Progress in units of 16 per cell over ten cells: at half the expected loads barLen is 88,
      // so five cells are full and the sixth half, h = 8.
      int barLen = 0xb0 * loadCount / loadTotals[worldIndex];
      for (int x = 15; x < 155; x += 14) {
        int h = barLen >= 16 ? 0 : (barLen <= 0 ? 16
            : 16 - barLen);
        g.setClip(x + 3, screenHeight - 39, 0xa, 0x10);
        g.drawImage(uiImages[1], x + 3
            - (spriteFrame * 0xa), screenHeight - 39 + h,
            Graphics.TOP | Graphics.LEFT);
        g.setClip(x, screenHeight - 23, 14, 5);
        g.drawImage(uiImages[1], x - 39, screenHeight - 23,
            Graphics.TOP | Graphics.LEFT);
        barLen -= 0x10;
        spriteFrame++;
        if (spriteFrame > 0x3)
          spriteFrame = 0x0;
      }
    } else {
      if (curtainY > 0) {
        g.fillRect(0, 0, screenWidth, curtainY);
        g.fillRect(0, screenHeight - curtainY, screenWidth, curtainY);
      }
      // Lines on every other row fill the gap between the bands; once curtainY is negative they
      // start |curtainY| from the middle, leaving a widening clear strip.
      for (int y = centerY + (curtainY < 0 ? curtainY : 0),
           y2 = centerY
               - (curtainY < 0 ? curtainY : 0); y > Math
          .max(0, curtainY); y -= 2, y2 += 2) {
        g.drawLine(0, y, screenWidth, y);
        g.drawLine(0, y2, screenWidth, y2);
      }
    }

    // menuLabels 8 is the loading title; 10 and 9 are the victory and failure titles.
    if (isLoading) {
      drawMenuText(g, 0, 8, null, 0x1e, spaceWidth);
      if (extendedUi)
        drawTextLines(g, 3);
      drawMenuItems(g, null, 0, 0);
    } else if (curtainY > 0) {
      if (levelCleared)
        drawMenuText(g, 0, 10, null, centerY >> 1, spaceWidth);
      else if (gameOver)
        drawMenuText(g, 0, 9, null, centerY >> 1, spaceWidth);
    }
  }

  /**
   * Worlds 0 to 2 scroll layers every tick, since some layers drift on their own; world 3 only
   * when the hero moves. The back buffer is redrawn after each scroll.
   */
  private void advanceFrame() {
    animTick++;
    if ((0 != scrollDelta) || (worldIndex <= 0x2)) {
      scrollOffset += scrollDelta;
      scrollLayers();

      if (useBuffer)
        drawBackground(backBuffer.getGraphics());
    }
  }

  /**
   * Background, then visible sprites from smallest posY, then the top layer over them.
   */
  private void drawWorld(Graphics g) {
    if (useBuffer)
      g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    else
      drawBackground(g);

    for (int i = spriteCount - 1; i >= visibleStart; i--)
      sprites[sortIndex[i]].draw(g);

    if (layerTiles[LAYER_TOP] != null) {
      g.setClip(0, 0, screenWidth, screenHeight);
      drawScrollLayer(g, LAYER_TOP);
    }
  }

  private void drawBackground(Graphics g) {
    int bgColor = 0;
    switch (worldIndex) {
      case 0:
        bgColor = 0xd7ebf5;
        break;

      case 2:
        bgColor = 0x336666;
        break;
    }
    // Worlds 1 and 3 keep the black default.
    g.setColor(bgColor);
    g.fillRect(0, 0, screenWidth, screenHeight);
    drawScrollLayer(g, LAYER_BACK);
    drawScrollLayer(g, LAYER_MID);
    drawScrollLayer(g, LAYER_BETWEEN);
    drawScrollLayer(g, LAYER_FRONT);
  }

  /**
   * Draws a layer's ring from its leftmost tile until the screen width is covered, wrapping the
   * ring index.
   */
  private void drawScrollLayer(Graphics g, int layer) {
    int[] tiles = layerTiles[layer];
    if (tiles == null)
      return;

    int x = layerOffsets[layer][1];
    int idx = layerOffsets[layer][0] - 1;
    int len = tiles.length;
    while (x < screenWidth) {
      if (++idx == len)
        idx = 0;
      int tileId = tiles[idx];
      // In world 0 the top layer is anchored at the bottom edge.
      int y = (worldIndex == 0 && layer == LAYER_TOP) ? screenHeight
          : tilePositions[tileId][0];

      // World 1's between and top layers bob by 1 pixel every 4 ticks.
      int bob = ((worldIndex == 1) && (layer == LAYER_BETWEEN || layer == LAYER_TOP)) ? (0x1 & (animTick >> 2))
          : 0;
      g.drawImage(tileImages[tileId], x, y + bob,
          tilePositions[tileId][1]);
      x += tileImages[tileId].getWidth();
    }
  }

  /**
   * Moves each layer at its own speed and recycles tiles that leave on the left. Back and mid move
   * at half of scrollDelta (back only on even ticks), world 0 drifting 1 more and world 1's back
   * layer 1 more on alternate pairs of ticks; world 2's back layer moves scrollDelta - 3; between
   * and front at full speed; top at one and a half times. E.g. scrollDelta -4: mid -2, top -6.
   */
  private void scrollLayers() {
    /* 滚动背景图层 */
    int i = layerTiles.length;
    while (--i >= 0) {
      byte[] availableTiles = layerIndices[i];
      if (availableTiles.length == 0)
        continue;

      int scrollSpeed;
      switch (i) {
        case LAYER_BACK:
          if (0x2 == worldIndex) {
            scrollSpeed = scrollDelta - 0x3;
            break;
          }
          // Odd ticks skip the back layer; even ticks fall into the mid rule.
          if ((animTick & 0x1) == 1)
            continue;

        case LAYER_MID:
          scrollSpeed = scrollDelta >> 1;
          if (0 == worldIndex)
            scrollSpeed--;
          if (1 == worldIndex && 0 == i)
            scrollSpeed -= (animTick >> 0x1) & 0x1;
          break;

        case LAYER_TOP:
          scrollSpeed = scrollDelta + (scrollDelta >> 1);
          break;

        default:
          scrollSpeed = scrollDelta;
          break;
      }

      if (0 == scrollSpeed)
        continue;

      int[] offsets = layerOffsets[i];
      offsets[1] += scrollSpeed;

      // Leftmost tile fully off screen: replace it with a random choice, move the ring start on,
      // shift x right by the old width and take the new leftmost width.
      if (offsets[1] <= -offsets[2]) {
        int tileIdx = availableTiles[(random
            .nextInt() >>> 1)
            % availableTiles.length];
        layerTiles[i][offsets[0]] = tileIdx;
        offsets[0]++;
        if (offsets[0] == layerTiles[i].length)
          offsets[0] = 0;
        offsets[1] += offsets[2];
        offsets[2] = tileImages[layerTiles[i][offsets[0]]]
            .getWidth();
      }
    }
  }

  /**
   * 初始化滚动图层 (Initialize scrolling layers)
   */
  private void initScrollLayers() {
    // Ring length per layer is screen width over the narrowest tile, plus 1 if exact or 2 if not:
    // 176 pixels with 40-pixel tiles gives 4 + 2 = 6, with 44 gives 4 + 1 = 5.
    int layerCount = layerIndices.length;
    layerTiles = new int[layerCount][];
    layerOffsets = new int[layerCount][];

    /* 图层初始化 */
    int i = tilePositions.length;
    // Negative y counts up from the bottom: -40 on a 208-pixel screen becomes 169.
    while (--i >= 0) {
      /* 处理负Y坐标 */
      if (tilePositions[i][0] < 0)
        tilePositions[i][0] += (screenHeight + 1);
    }

    while (--layerCount >= 0) {
      byte[] tiles = layerIndices[layerCount];
      int tileCount = tiles.length;
      if (tileCount == 0)
        continue;

      int tileWidth = tileImages[tiles[0]].getWidth();
      int k = tileCount;
      while (--k > 0) {
        if (tileWidth > tileImages[tiles[k]].getWidth())
          tileWidth = tileImages[tiles[k]].getWidth();
      }

      layerTiles[layerCount] = new int[(screenWidth / tileWidth)
          + (0 == screenWidth % tileWidth ? 1 : 2)];

      int m = layerTiles[layerCount].length;
      while (--m >= 0)
        layerTiles[layerCount][m] = tiles[(random
            .nextInt() >>> 1)
            % tileCount];

      // Offsets start at ring index 0 and x 0.
      layerOffsets[layerCount] = new int[3];
      layerOffsets[layerCount][2] = tileImages[layerTiles[layerCount][0]]
          .getWidth();
    }
  }

  /**
   * 按下按键
   */
  protected void keyPressed(int keyCode) {
    // A press is handled only while no key is held; keyReleased unlocks on the same code.
    if (!keyLocked) {
      lastKey = keyCode;
      switch (gameState) {
        case PAGE_1:
          handleMenuKey(keyCode);
          break;

        case PAGE_2:
          switch (keyCode) {
            case KEY_STAR:
            case KEY_SOFT_RIGHT:
              break;

            // The left soft key pauses into the main menu with Continue (6) selected.
            case KEY_SOFT_LEFT:
              gameState = PAGE_1;
              fromGame = true;
              menuState = MENU_STATE_7;
              menuSelection = 0x6;
              textScroll = textStep;
              break;

            // Any other key goes to the hero as an action code.
            default:
              hero.triggerAction(keyCode);
              break;
          }
          break;
      }
      keyLocked = true;
    }
  }

  /**
   * 释放按键
   */
  protected void keyReleased(int keyCode) {
    // Releases of other keys are ignored, so only the held key's release ends its action.
    if (keyLocked && keyCode == lastKey) {
      lastKey = 0;

      switch (gameState) {
        case PAGE_1:
          handleKeyRelease(keyCode);
          break;

        case PAGE_2:
          hero.endAction();
          break;
      }

      keyLocked = false;
    }
  }

  /**
   * 隐藏通知时暂停游戏
   */
  protected void hideNotify() {
    pauseGame();
  }

  private InputStream openResource(String s) {
    return getClass().getResourceAsStream(s);
  }

  /**
   * Errors on close are ignored.
   */
  private void closeStream(InputStream stream) {
    try {
      stream.close();
      stream = null;
    } catch (IOException ioex) {

    }
  }

  /**
   * 读取短整型 (Read short integer)
   */
  private short readShort(InputStream stream) throws IOException {
    // Big-endian 16 bits from two bytes.
    return (short) ((stream.read() << 8) | (stream.read() & 0xff));
  }

  /**
   * 加载图片资源
   */
  private Image[] loadImages(int group) {
    // Resource layout: a group count, a count per group, the tag table's byte length and its
    // 4-byte tags, then each image as a 16-bit length L and L + 1 further bytes. Each image is
    // rebuilt into a new array with header tags 0 and 6, length-prefixed tagged chunks and a
    // trailer of four zero bytes with tags 5 and 7, then decoded by Image.createImage.
    InputStream stream = openResource(imagesPath);
    Image[] images = null;

    try {
      int imagesBefore = 0;
      int groupCount = stream.read();
      byte[] imageCounts = new byte[groupCount];
      // An out-of-range group returns null.
      if (group >= groupCount)
        return null;

      stream.read(imageCounts);
      int i = 0;
      while (i < group)
        imagesBefore += imageCounts[i++];
      i = imageCounts[group];
      images = new Image[i];

      // The byte gives the tag table size in bytes; >> 2 turns it into a tag count.
      int tagCount = stream.read() >> 2;
      byte[][] tags = new byte[tagCount][4];
      for (int k = 0; k < tagCount; k++)
        stream.read(tags[k]);

      /* 跳过前面各组的图片 */
      for (int k = 0; k < imagesBefore; k++)
        stream.skip(readShort(stream) + 1);

      byte[] imageData = null;
      int k = 0;
      while (k < i) {
        int end = readShort(stream);
        // Output size is the stored length + 20 + 5 per chunk, the chunk count coming from the
        // next byte.
        imageData = new byte[end + 0x14 + stream.read()
            * 5];

        System.arraycopy(tags[0], 0, imageData, 0, 4);
        System.arraycopy(tags[6], 0, imageData, 4, 4);

        end += 8;
        int m = 8;
        short chunkLength;
        int tagIndex;
        // Each chunk: a 4-byte length with zero high bytes, a tag chosen by index, then length + 4
        // data bytes.
        while (m < end) {
          chunkLength = readShort(stream);
          imageData[m++] = 0;
          imageData[m++] = 0;
          imageData[m++] = (byte) (chunkLength >>> 8);
          imageData[m++] = (byte) (chunkLength & 0xff);

          tagIndex = stream.read();
          System.arraycopy(tags[tagIndex], 0, imageData, m, 4);
          m += 4;

          chunkLength = (short) (chunkLength + 4);
          byte[] temp = new byte[chunkLength];
          stream.read(temp);
          System.arraycopy(temp, 0, imageData, m, chunkLength);
          m += chunkLength;
        }
        imageData[m++] = 0;
        imageData[m++] = 0;
        imageData[m++] = 0;
        imageData[m++] = 0;
        System.arraycopy(tags[5], 0, imageData, m, 4);
        System.arraycopy(tags[7], 0, imageData, m + 4, 4);
        images[k] = Image.createImage(imageData, 0,
            imageData.length);
        // Each image advances the loading bar.
        loadCount++;
        k++;
      }
    } catch (IOException ioex) {
    }

    closeStream(stream);

    return images;
  }

  /**
   * 读取数据表 (Read a table)
   */
  private short[][] readTable(InputStream stream, int skip) {
    // Reads one table from the data stream after skipping that many tables counted from the
    // current position. So 0 means the very next table, and a run of calls walks the file in
    // order. Each table starts with a 32-bit header: the top 9 bits are the row count and bits 12
    // to 22 the column field. If bit 0x400 of that field is set, rows differ in length and the
    // first rowCount values hold each row's length. Otherwise every row has (field & 0x3ff)
    // values. Example: header 0x01803000 gives 3 rows of 3, 9 values in all.
    int rowCount = 0;
    int cols = 0;
    int valueCount = 0;
    short[] values = null;
    int variableRows = 0;

    try {
      /* 跳过前面的表 */
      while (skip-- > 0) {
        // Skipping uses the low 12 bits of each header's second half as the body length in bytes.
        stream.skip(2);
        int lengthField = readShort(stream);
        stream.skip(lengthField & 0xfff);
      }

      int header = (((readShort(stream)) << 16)
          | ((readShort(stream)) & 0xffff));

      rowCount = header >>> 23;
      cols = ((header & 0x7fffff) >>> 12);
      variableRows = ((cols & 0x400) > 0 ? 1 : 0);
      valueCount = (variableRows != 0 ? ((cols & 0x3ff) + rowCount)
          : (rowCount * cols));

      values = new short[valueCount];
      int filled = 0;
      byte rlePacket = 0;
      // A byte other than -128 is one signed literal. -128 escapes to a 16-bit command: top 4 bits
      // a type, low 12 a count. Type 1 copies count raw shorts, type 2 repeats one byte count
      // times, other types repeat one short. E.g. bytes 0x80, 0x20, 0x05, 0x07 add five 7s.
      while (filled < valueCount) {
        rlePacket = (byte) stream.read();
        if (rlePacket != -128) {
          values[filled++] = rlePacket;
          continue;
        }

        short command = readShort(stream);
        short value = 0;
        int count = command & 0xfff;
        int commandType = command >> 0xc;
        switch (commandType) {
          case 1:
            int n = 0;
            while (n++ < count)
              values[filled++] = readShort(stream);
            break;

          default:
            if (2 == commandType)
              value = (byte) stream.read();
            else
              value = readShort(stream);
            int m = 0;
            while (m++ < count)
              values[filled++] = value;
            break;
        }
      }
    } catch (EOFException eofex) {
      /* 文尾 */
    } catch (IOException ioex) {
    }

    // Rows are filled from the back. With variable rows the first rowCount values are lengths:
    // values 2, 3, a, b, c, d, e make rows a, b and c, d, e. Rows left when values run out are
    // empty.
    short[][] table = new short[rowCount][];
    int rowLength = cols & 0x3ff;
    int len = ((variableRows != 0) ? rowCount : 0);
    int k = 0;
    int m = valueCount;
    while (m > len) {
      if (k == 0) {
        rowCount -= 1;
        k = (variableRows != 0) ? values[rowCount] : rowLength;
        table[rowCount] = new short[k];
      }
      if (k > 0) {
        table[rowCount][--k] = values[--m];
      }
    }
    while (rowCount > 0) {
      rowCount -= 1;
      table[rowCount] = new short[0];
    }
    loadCount++;
    return table;
  }

  /**
   * Narrows each short to a byte, keeping its low 8 bits; needs at least one row, since row 0 is
   * read first.
   */
  private byte[][] toByteArrays(short[][] shortArrays) {
    int rows = shortArrays.length;
    int cols = shortArrays[0].length;

    byte[][] result = new byte[rows][];
    while (--rows >= 0) {
      cols = shortArrays[rows].length;
      result[rows] = new byte[cols];
      while (--cols >= 0)
        result[rows][cols] = (byte) shortArrays[rows][cols];
    }

    return result;
  }

  /**
   * 加载当前状态的背景音乐
   */
  private void startMusic() {
    // Picks the track for gameState: 6 for the menu unless it came from battle, which, like battle
    // and loading, uses the world's track; 5 after a clear and 4 after a loss in PAGE_3. Other
    // states keep the current player. The player is realized and prefetched but not started;
    // playMusic starts it.
    try {
      int soundIndex;
      switch (gameState) {
        case PAGE_1:
          soundIndex = 0x6;
          if (!fromGame)
            break;

        case PAGE_2:
        case PAGE_4:
          soundIndex = worldIndex;
          break;

        case PAGE_3:
          soundIndex = levelCleared ? 5 : 4;
          break;

        default:
          return;
      }

      loadCount++;
      // One player at a time: the old one is closed first.
      if (player != null)
        stopMusic();
      /* 加载音乐资源 */
      player = Manager.createPlayer(getClass().getResourceAsStream("/" + soundIndex),
          "audio/midi");

      player.realize();
      player.prefetch();
      volumeControl = (VolumeControl) player.getControl("VolumeControl");
    } catch (IOException ioex) {
    } catch (MediaException meex) {
    }
  }

  /**
   * 播放音乐
   */
  private void playMusic() {
    // Loads a track if none is held, loops it without end at the saved volume and starts it.
    try {
      if (player == null)
        startMusic();
      if (player == null)
        return;
      player.prefetch();
      player.setLoopCount(-1);

      volumeControl.setLevel(saveData[0][0]);
      player.start();

      musicPlaying = true;
    } catch (MediaException e) {
    }
  }

  /**
   * 停止音乐
   */
  private final void stopMusic() {
    // Closing drops the player, so the next playMusic loads the track for the state at that time.
    musicPlaying = false;
    if (player == null)
      return;
    player.close();
    player = null;
  }

  /**
   * 打开记录
   */
  private RecordStore openRecord(String recordName, boolean create) {
    // Returns null on any failure.
    try {
      return RecordStore.openRecordStore(recordName, create);
    } catch (RecordStoreFullException rex) {
    } catch (RecordStoreNotFoundException rex) {
    } catch (RecordStoreException rex) {
    }

    return null;
  }

  private void closeRecord(RecordStore store) {
    try {
      store.closeRecordStore();
    } catch (RecordStoreNotOpenException rex) {
    } catch (RecordStoreException rex) {
    }
  }

  private void addRecord(RecordStore store, byte[] data) {
    try {
      // Record ids follow add order, so the two adds at the splash create records 1 and 2.
      store.addRecord(data, 0, data.length);
    } catch (RecordStoreNotOpenException e) {
    } catch (RecordStoreFullException e) {
    } catch (RecordStoreException e) {
    }
  }

  /**
   * Cuts a record into rows of rowSize from the end; leading bytes that do not fill a row are
   * dropped. Record 2's 150 bytes give ten 15-byte rows. Returns null on failure.
   */
  private byte[][] readRecord(RecordStore store, int recordId,
                              int rowSize) {
    byte[][] result = null;

    try {
      byte[] data = store.getRecord(recordId);
      int dataLen = data.length;

      int rows = dataLen / rowSize;
      result = new byte[rows][rowSize];

      int i = rows - 1;
      while (i >= 0) {
        int j = rowSize - 1;
        while (j >= 0)
          result[i][j--] = data[--dataLen];
        i--;
      }
    } catch (RecordStoreNotOpenException rex) {
    } catch (InvalidRecordIDException e) {
    } catch (RecordStoreException rex) {
    }
    return result;
  }

  /**
   * Flattens the rows in order, using row 0's length for every row, and replaces the record's
   * content.
   */
  private void writeRecord(RecordStore store, int recordId, byte[][] data2D) {
    try {
      int rows = data2D.length;
      int cols = data2D[0].length;

      int dataLen = rows * cols;
      byte[] data1D = new byte[dataLen];

      for (int i = rows - 1; i >= 0; i--) {
        for (int j = cols - 1; j >= 0; j--)
          data1D[--dataLen] = data2D[i][j];
      }

      store.setRecord(recordId, data1D, 0, data1D.length);
    } catch (RecordStoreNotOpenException rex) {
    } catch (InvalidRecordIDException rex) {
    } catch (RecordStoreFullException rex) {
    } catch (RecordStoreException rex) {
    }
  }

  /**
   * Draws by menuState: a white splash for 6, a framed panel with per-screen content for 0 to 5
   * and 9, and the illustrated main menu for 7 and 8. State 8 also advances the intro animation
   * here, from paint, before the main-menu drawing.
   */
  private void drawMenu(Graphics g) {
    switch (menuState) {
      case MENU_STATE_6: //白底png
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawCentered(g, splashImages[FLAG_TWO]);
        return;

      case MENU_STATE_7:
        break;

      case MENU_STATE_8:// 显示剧情动画

        switch (introPhase) {
          case 0:// 移动飞天
            // Phase 0 places the flyer and the intro image off the right edge.
            introPhase++;
            flyerX = screenWidth;
            flyerY = 50;
            introImageX = screenWidth;
            introImageY = 21;
            break;

          case 1:
            if (++introFrame == 0x4)
              introFrame = 0;
            // Phase 1: the flyer crosses at 16 pixels per frame, then returns to the right edge at
            // y 0.
            if ((flyerX -= 0x10) < -35) {
              introPhase++;
              flyerX = screenWidth + 3;
              flyerY = 0;
            }
            break;

          case 2:
            // Phase 2: the image slides in 40 per frame and settles at x 20.
            if ((introImageX -= 40) < 10) {
              introPhase++;
              introImageX = 20;
            }
            break;

          case 3:
            if (++introFrame == 0x4)
              introFrame = 0;
            // Phase 3: the flyer moves 5 per frame and stops at x 139, which opens the main menu;
            // on a 176-pixel screen it starts at 179 and takes eight steps.
            if ((flyerX -= 0x5) == 139) {
              introPhase++;
              introFrame = BYTE_FOUR;
              blinkFrame = FLAG_TWO;
              menuState = MENU_STATE_7;
              bounceTimer = 20;
            }
            break;
        }
        break;

      default:
        g.setColor(0xaea186);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        g.drawRect(4, 4, screenWidth - 9, screenHeight - 9);
        g.setColor(0x50281a);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        g.drawRect(3, 3, screenWidth - 7, screenHeight - 7);
        g.fillRect(6, 6, screenWidth - 0xb, screenHeight - 0xb);
        g.setColor(0x86dcff);
        g.drawRect(5, 5, screenWidth - 0xb, screenHeight - 0xb);
        g.setColor(0x50281a);
        g.fillRect(4, 4, 6, 6);
        g.fillRect(4, screenHeight - 10, 6, 6);
        g.fillRect(screenWidth - 10, 4, 6, 6);
        g.fillRect(screenWidth - 10, screenHeight - 10, 6, 6);
        g.setColor(0x86dcff);
        g.setClip(4, 4, 5, 5);
        g.drawRect(4, 4, 5, 5);
        g.setClip(screenWidth - 9, 4, 5, 5);
        g.drawRect(screenWidth - 10, 4, 5, 5);
        g.setClip(4, screenHeight - 9, 5, 5);
        g.drawRect(4, screenHeight - 10, 5, 5);
        g.setClip(screenWidth - 9, screenHeight - 9, 5, 5);
        g.drawRect(screenWidth - 10, screenHeight - 10, 5, 5);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawLine(6, 10, 10, 6);
        g.drawLine(screenWidth - 7, 10, screenWidth - 11, 6);
        g.drawLine(6, screenHeight - 11, 10, screenHeight - 7);
        g.drawLine(screenWidth - 7, screenHeight - 11,
            screenWidth - 11, screenHeight - 7);
        g.setColor(0xaea186);
        g.drawLine(6, 9, 9, 6);
        g.drawLine(screenWidth - 7, 9, screenWidth - 10, 6);
        g.drawLine(6, screenHeight - 10, 9, screenHeight - 7);
        g.drawLine(screenWidth - 7, screenHeight - 10,
            screenWidth - 10, screenHeight - 7);

        g.setColor(0x86dcff);
        switch (menuState) {
          case MENU_STATE_0: {//角色与名字选择
            if (extendedUi)
              g.drawString(storyTexts[0x6], 0x35, 0x97,
                  Graphics.BOTTOM | Graphics.RIGHT);
            // Ten name slots 7 pixels apart; empty letters get an underline.
            int lineX = 54;
            int lineY = 149;
            for (int i = 0; i < 10; i++) {
              // 名字中的空位画下划线
              if (scoreData[9][i] == 0)
                g.drawLine(lineX, lineY, lineX + GLYPH_WIDTH - 2, lineY);
              lineX += GLYPH_WIDTH;
            }

            if (!secretUnlocked) {
              // Two 50-pixel portraits: the selected frame is drawn in the highlight colour, the
              // other in the frame colour.
              g.drawRect(menuCursorX < 1 ? 24 : 100, 69, 51, 51);
              g.setColor(0xaea186);
              g.drawRect(menuCursorX > 0 ? 24 : 100, 69, 51, 51);
              g.setClip(25, 70, 50, 50);
              g.drawImage(uiImages[4], 25, 70, 0);
              g.setClip(101, 70, 50, 50);
              g.drawImage(uiImages[4], 51, 70, 0);
            } else {
              // Secret grid of HUD-strip portraits, three per row from x 115 down to 45, rows 21
              // pixels apart going up; the cell whose count from 8 down matches menuCursorX is
              // highlighted.
              int k = 0x73;
              int n = 0x6e;
              int i = 0x8;
              for (int j = hudImages[2].getWidth() - 0xf; j >= 0; j -= 0xf) {
                g.setColor((menuCursorX == i--) ? 0x86dcff
                    : 0xaea186);
                g.setClip(k - 1, n - 1, 0x11, 0x14);
                g.drawImage(hudImages[2], k - j, n, 0);
                g.drawRect(k - 1, n - 1, 0x10, 0x13);
                if (k == 0x2d) {
                  k = 0x73;
                  n -= 21;
                } else
                  k -= 35;
              }
            }

            // The Start label shows only once the name has a letter.
            drawMenuItems(g, nameGlyphs, nameEntered ? FLAG_ONE : 0x0, 0x3);
            break;
          }

          case MENU_STATE_1:
            if (extendedUi)
              drawTextLines(g, 0x3);
            drawMenuItems(g, null, 0x0, 0x3);
            break;

          case MENU_STATE_2:
            // Notice for an empty list, which buildRecords marks by a leading -7.
            if (extendedUi)
              if (menuCodes[0] < 0)
                g.drawString(storyTexts[0x2], centerX, 70,
                    Graphics.TOP | Graphics.HCENTER);
            drawMenuItems(g, menuCodes, 0x0, 0x3);
            if (highlightRow > 0) {
              g.setColor(0xff0000);
              g.setClip(0x12, LIST_TOP, LIST_WIDTH, LIST_HEIGHT);
              g.drawLine(0, menuScrollY + highlightRow, screenWidth,
                  menuScrollY + highlightRow);
            }
            break;

          case MENU_STATE_3://选项
            spectrumX = 30;
            spectrumValue = 0;
            g.setColor(0x999999);
            // Twenty 5-pixel bars, 6 apart; bars whose start, in steps of 5, is below the volume
            // get a random yellow level, so volume 30 lights the first six.
            for (int i = 0; i < 100; i += 5) {
              spectrumValue = spectrumData[i / 5];
              for (int j = 1; j <= spectrumValue; j += 2)
                g.drawLine(spectrumX, 130 - j, spectrumX + 5
                    - 1, 130 - j);

              if (i < saveData[0][0]) {
                g.setColor(0xffff00);
                spectrumHeight = spectrumValue
                    * (random.nextInt() & 0xf)
                    / 0xf;
                g.fillRect(spectrumX, 130 - spectrumHeight,
                    5, spectrumHeight);
                g.setColor(0x999999);
              }

              spectrumX = spectrumX + 6;
            }

            drawMenuText(g, 0, 7, null, 57, spaceWidth);

            drawMenuItems(g, null, 0x0, 0x3);
            break;

          case MENU_STATE_4:// 关于

            if (extendedUi)
              drawTextLines(g, 0x3);
            drawMenuItems(g, null, 0x0, 0x3);
            break;

          case MENU_STATE_5:// 退出游戏
            if (extendedUi)
              g.drawString(storyTexts[fromGame ? 7 : 0x5],
                  centerX, 70, Graphics.TOP
                      | Graphics.HCENTER);
            drawMenuItems(g, null, BYTE_FOUR, 0x5);
            break;

          case MENU_STATE_9:
            if (extendedUi)
              drawTextLines(g, 0x3);
            drawMenuItems(g, null, 0x2, 0x3);
            break;
        }

        // Framed screens show the flyer and the current title at the top.
        drawFlyer(g, centerX + 18, 0xc);
        drawMenuText(g, 0, menuSelection, null, 0x1e, spaceWidth);
        return;
    }

    g.drawImage(uiImages[0], 0, 0, 0);
    g.drawImage(uiImages[5], introImageX, introImageY, 0);

    drawFlyer(g, flyerX, flyerY);

    // The main menu (7) adds arrows and title; during the intro only the backdrop, image and flyer
    // show.
    if (menuState != MENU_STATE_8) {
      // Each pass uses two slotOffsets entries, as i also steps inside the loop; the first two
      // slots animate and bounce.
      for (int i = 0; i < 8; i++) {
        g.setClip(slotOffsets[i] + centerX, hudBaseY + (i < KIND_FOUR ? -0x8 : 0x8),
            i < KIND_FOUR ? 0xa : 0x11, 0x13);
        i++;
        g.drawImage(uiImages[1], slotOffsets[i] + centerX
            - (i < KIND_FOUR ? spriteFrame * 0xa : 0x0),
            hudBaseY + (i < KIND_FOUR ? -0x8 + bounceTimer : 0x8), 0);
      }

      if (++spriteFrame > 0x3)
        spriteFrame = 0x0;
      if (++blinkFrame > 0x3)
        blinkFrame = 0x0;
      if ((bounceTimer -= 0x2) < 0)
        bounceTimer = 0x0;

      drawMenuText(g, 0, menuSelection, null, hudBaseY,
          spaceWidth);
      drawMenuItems(g, null, BYTE_FOUR, BYTE_SIX);
    }
  }

  /**
   * Four trail pieces, 14 pixels apart, behind a 35 by 39 frame picked by introFrame.
   */
  private void drawFlyer(Graphics g, int x, int y) {
    int i = 0x4;
    while (i > 0) {
      g.setClip(x - 14 * i + 5, y + 16, 14, 9);
      g.drawImage(uiImages[2], x - 14 * i - 170, y
          + (i == 0x4 ? 16 : 7), 0);
      i--;
    }
    g.setClip(x, y, FLYER_WIDTH, FLYER_HEIGHT);
    g.drawImage(uiImages[2], x - FLYER_WIDTH * introFrame, y,
        0);
  }

  /**
   * Per-frame menu logic: name checks and held-key letter changes, volume ramping, and staged
   * start-up during the splash.
   */
  private void updateMenu() {
    /* 菜单逻辑 */
    switch (menuState) {
      case MENU_STATE_0:
        int letterSum = 0;
        int i = 0;
        while (i < 10)
          letterSum += scoreData[9][i++];
        nameEntered = letterSum > 0;

        // A specific letter sum and three letter values unlock the secret characters, once
        // hudImages has been loaded by a first game.
        if (letterSum == 0x94 && scoreData[0x9][0] == 0x17
            && scoreData[0x9][2] == 0x14
            && scoreData[0x9][6] == 0x13 && hudImages != null)
          secretUnlocked = true;

        // While up or down is held, the letter changes every frame.
        if (menuScrollVel != 0)
          editName(0, menuScrollVel);
        break;

      case MENU_STATE_3://选项
        if (volumeStep != 0) {
          // Ramps by 5 per frame and stops at 0 or 100; 0 also turns sound off.
          saveData[0][0] += volumeStep;
          if (saveData[0][0] == 0 || saveData[0][0] == 100)
            volumeStep = 0;
          volumeControl.setLevel(saveData[0][0]);
          if (saveData[0][0] == 0)
            soundOn = false;
          else if (!soundOn)
            soundOn = true;
        }
        break;

      case MENU_STATE_6:
        // loadState is 0 on the first pass and ends it as 1; the next pass runs stages 1, 10 and
        // 20 one after another.
        if (loadState == 1) {
          random = new Random();

          startMusic();

          if (useBuffer)
            backBuffer = Image.createImage(screenWidth, screenHeight);
          loadState = 10;
        }

        if (loadState == 10) {
          RecordStore store = openRecord(recordName, false);
          // First run: the store is created with volume 30 as record 1 and 150 zero bytes as
          // record 2.
          if (null == store) {
            store = openRecord(recordName, true);
            addRecord(store, new byte[]{30});
            addRecord(store, new byte[150]);
          }

          saveData = readRecord(store, 1, 1);
          scoreData = readRecord(store, 2, 15);

          closeRecord(store);

          InputStream stream = openResource(dataPath);
          spectrumData = toByteArrays(readTable(stream, 0))[0];
          nameBuffer = toByteArrays(readTable(stream, 0))[0];
          closeStream(stream);

          loadState = 20;
        }

        if (loadState == 20) {
          long startTime = System
              .currentTimeMillis();

          uiImages = loadImages(1);

          if (extendedUi) {
            int index = 0x17;
            while (index < 0x1c) {
              nameBuffer[index] = 0;
              index++;
            }

            smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
            textLines = new Vector(20, 5);
          }

          long elapsed = System.currentTimeMillis() - startTime;
          // Image loading time in tenths of a second counts toward the splash hold: 300 ms moves
          // 20 to 23.
          loadState = (int)
              (loadState + elapsed / 100);
        }

        // Past 28 the intro animation starts, and sound turns on for a non-zero saved volume.
        if (loadState++ > 0x1c) {
          menuState = MENU_STATE_8;
          loadState = -1;

          splashImages = null;
          if (saveData[0][0] > 0) {
            soundOn = true;
          }
        }
        break;
    }
  }

  /**
   * 暂停游戏
   */
  private void pauseGame() {
    // During the splash only the flag is set and 1000 marks it; otherwise the current screen is
    // saved, the quit dialog (5) opened and music stopped.
    suspended = true;

    if (menuState == MENU_STATE_6) {
      prevGameState = 1000;
      return;
    } else
      prevGameState = gameState;
    savedState = menuState;
    savedSelection = menuSelection;

    gameState = PAGE_1;
    menuSelection = MENU_STATE_5;
    menuState = MENU_STATE_5;

    menuScrollY = LIST_TOP;
    textScroll = textStep;

    if (prevGameState == PAGE_2)
      fromGame = true;
    if (musicPlaying)
      stopMusic();
  }

  /**
   * 处理菜单按键
   */
  private void handleMenuKey(int keyCode) {
    // Keys are ignored during the splash.
    if (MENU_STATE_6 == menuState)
      return;

    switch (keyCode) {
      case KEY_SOFT_RIGHT:
        // In the dialog the right soft key resumes, restoring the saved screen except after a
        // splash pause; in the main menu it opens the quit dialog; elsewhere it returns to the
        // main menu.
        switch (menuState) {
          case MENU_STATE_5://游戏暂停弹窗
            suspended = false;
            if (prevGameState == 1000)
              break;
            gameState = prevGameState;
            menuState = savedState;
            menuSelection = savedSelection;
            break;

          case MENU_STATE_7:
            pauseGame();
            break;

          default:
            menuState = MENU_STATE_7;
            break;
        }
        break;

      case KEY_SOFT_LEFT:
        confirmAction();
        break;

      case KEY_FIRE:
      case KEY_5:
        switch (menuState) {
          case MENU_STATE_0:
            editName(1, 0);
            break;

          case MENU_STATE_1:
          case MENU_STATE_2:
          case MENU_STATE_4:
          case MENU_STATE_9:
            // Flipping all bits toggles auto-scroll between 0 and -1.
            menuScrollVel ^= 0xffffffff;
            break;

          case MENU_STATE_7:
            confirmAction();
            break;
        }
        break;

      case KEY_DOWN:
      case KEY_8:
        // Down and 8 lower the volume on the options screen and raise the name letter in character
        // selection; elsewhere they act as right.
        bounceTimer = 0x11;
        if (menuState == MENU_STATE_3) {
          if (saveData[0][0] > 0)
            volumeStep = -5;
          break;
        }
        if (menuState == MENU_STATE_0) {
          menuScrollVel = 1;
          break;
        }
        // 其余菜单与向右键相同

      case KEY_RIGHT:
      case KEY_6:
        switch (menuState) {
          case MENU_STATE_0:
            ++menuCursorX;
            if (menuCursorX > (secretUnlocked ? 0x8 : 0x1))
              menuCursorX = 0;
            break;

          case MENU_STATE_1:
          case MENU_STATE_2:
          case MENU_STATE_4:
          case MENU_STATE_9:
            // Text screens: -2 scrolls the text up 2 pixels per frame.
            menuScrollVel = -2;
            break;

          case MENU_STATE_3:
            if (saveData[0][0] < 0x64)
              volumeStep = 0x5;
            break;

          case MENU_STATE_7:
            bounceTimer = 0x11;
            ++menuSelection;
            // Selection wraps within menuMax - 5 to menuMax.
            if (menuSelection > menuMax)
              menuSelection = menuMax - 0x5;
            textScroll = textStep;
            break;
        }
        break;

      case KEY_UP:
      case KEY_2:
        bounceTimer = 0x11;
        if (menuState == MENU_STATE_3) {
          if (saveData[0][0] < 0x64)
            volumeStep = 0x5;
          break;
        }
        if (menuState == MENU_STATE_0) {
          menuScrollVel = -1;
          break;
        }
        // 其余菜单与向左键相同

      case KEY_LEFT:
      case KEY_4:
        switch (menuState) {
          case MENU_STATE_0:
            --menuCursorX;
            if (menuCursorX < 0)
              menuCursorX = secretUnlocked ? 0x8 : 0x1;
            break;

          case MENU_STATE_1:
          case MENU_STATE_2:
          case MENU_STATE_4:
          case MENU_STATE_9:
            menuScrollVel = 0x2;
            break;

          case MENU_STATE_3:
            if (saveData[0][0] > 0)
              volumeStep = -5;
            break;

          case MENU_STATE_7:
            bounceTimer = 0x11;
            --menuSelection;
            if (menuSelection < (menuMax - 0x5))
              menuSelection = menuMax;
            textScroll = textStep;
            break;
        }
        break;
    }
  }

  private void handleKeyRelease(int keyCode) {
    switch (menuState) {
      case MENU_STATE_0:
        menuScrollVel = 0;
        break;

      case MENU_STATE_3:
        volumeStep = 0;
        break;

      case MENU_STATE_7:
        break;

      default:
        switch (keyCode) {
          case KEY_FIRE:
          case KEY_5:
            break;

          default:
            // Release halves the scroll speed: -2 becomes -1 and keeps scrolling, 2 becomes 1.
            menuScrollVel >>= 1;
            break;
        }
        break;
    }

    // menuMax follows fromGame after the left soft key is released, so Continue is offered only
    // for a menu opened from battle.
    if (KEY_SOFT_LEFT == keyCode)
      menuMax = fromGame ? 0x6 : 0x5;
  }

  /**
   * Runs on the left soft key, or on fire in the main menu.
   */
  private void confirmAction() {
    bounceTimer = 0x11;
    switch (menuState) {
      case MENU_STATE_0:
        // nameEntered means the name has at least one letter, so play cannot start with a blank
        // name.
        if (nameEntered) {
          gameState = PAGE_4;// 进入剧情
          stopMusic();
          wrapText(menuScrollY,
              storyTexts[0x8 + worldIndex]);
          menuScrollVel = 0;
          menuScrollY = LIST_TOP;
        }
        break;

      case MENU_STATE_5:
        // Quitting a game from the pause dialog files the score and resets; otherwise the
        // application exits.
        if (fromGame) {
          submitScore();
          resetGame(true);
          suspended = false;
          break;
        }
        gameState = PAGE_5;// 如果是退出
        break;

      case MENU_STATE_7:
        // Case 0 falls through to 2 and then to default: a new game resets the name cursor, the
        // records choice rebuilds the list, and every choice but 6 opens its screen, with 0 going
        // to the story (9) first.
        switch (menuSelection) {
          case 0x0:
            editName(0x0, 0);
          case 0x2:
            if (menuSelection == 2)
              buildRecords();

          default:
            if (menuSelection == 0x5)
              pauseGame();
            menuState = menuSelection == 0x0 ? MENU_STATE_9 : menuSelection;
            textScroll = textStep;
            menuScrollY = LIST_TOP;
            menuScrollVel = -1;
            break;

          case 0x6:
            gameState = PAGE_2;// 继续游戏
            fromGame = false;
            menuMax = 0x5;
            break;
        }

        if (extendedUi) {
          // Screens 0, 1 and 4 show wrapped texts of the same index.
          switch (menuSelection) {
            case 0x0:
            case 0x1:
            case 0x4:
              wrapText(menuScrollY,
                  storyTexts[menuSelection]);
              break;
          }
        }
        break;

      case MENU_STATE_9:// 剧情看完，进入角色选择
        menuState = MENU_STATE_0;
        menuScrollVel = 0;
        menuScrollY = LIST_TOP;
        textScroll = textStep;
        break;
    }
  }

  /**
   * 绘制菜单标题 (Draw menu text)
   */
  private void drawMenuText(Graphics g, int imageType,
                            int menuIndex, int[] charMap, int y, int charWidth) {
    // With extendedUi, limit cells (5 for titles above 8, else 3) each reveal one slice of the
    // string; while textScroll runs down, cells widen from charWidth - 2 * textScroll to charWidth
    // and each shows the next 2 * textStep pixels. E.g. width 16, step 8: widths 2 to 16 over 8
    // frames. Afterwards the text gets a two-tone 1-pixel outline. Without it, charMap is a run
    // list of glyph counts and offsets.
    int start = 0;
    int limit;
    if (extendedUi) {
      g.setColor(0x0ebeff);
      g.setFont(mainFont);
      limit = menuIndex > 8 ? 0x5 : 0x3;
    } else {
      int i = 0;
      while (i < menuIndex) {
        start += charMap[start] + 1;
        i++;
      }
      limit = charMap[start++];
    }

    if (textScroll > 0) {
      textScroll--;
      charWidth = charWidth
          - (textScroll << 1);
      if (extendedUi) {
        int i = 0;
        int cellX = centerX - (limit * charWidth >> 1);
        while (i < limit) {
          g.setClip(cellX, y + textScroll, charWidth,
              charWidth);
          g.drawString(menuLabels[menuIndex], cellX
              - start
              - textScroll, y, 0);
          start += (textStep << 1);
          cellX += charWidth;
          i++;
        }
      }
    } else if (extendedUi) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x6cd4fe);
      g.drawString(menuLabels[menuIndex],
          centerX + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(menuLabels[menuIndex],
          centerX + 1, y, Graphics.TOP | Graphics.HCENTER);
      g.drawString(menuLabels[menuIndex],
          centerX, y - 1, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0x6993);
      g.drawString(menuLabels[menuIndex],
          centerX - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(menuLabels[menuIndex],
          centerX - 1, y, Graphics.TOP | Graphics.HCENTER);
      g.drawString(menuLabels[menuIndex],
          centerX, y + 1, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0x0ebeff);

      g.drawString(menuLabels[menuIndex], centerX, y,
          Graphics.TOP | Graphics.HCENTER);
    }
    if (!extendedUi) {
      int i = 0;
      int cellX = centerX - (limit * charWidth >> 1);
      while (i < limit) {
        g.setClip(cellX, y + textScroll, charWidth,
            charWidth);
        g.drawImage(uiImages[imageType], cellX - charMap[start++],
            y, 0);
        cellX += charWidth;
        i++;
      }
    }
  }

  /**
   * Draws the two soft-key labels with a light offset copy, then, given a map, glyph codes in the
   * list window: 20 cells of 7 pixels per 9-pixel line, -2 ends a line, cells clipped to the
   * window. Scrolling moves text down only while it is below the top, up only while codes remain
   * past the bottom.
   */
  private void drawMenuItems(Graphics g, int[] map, int leftType,
                             int rightType) {
    g.setClip(0, 0, screenWidth, screenHeight);

    if (extendedUi) {
      g.setFont(smallFont);

      // Selects the second label set.
      leftType += 7;
      rightType += 7;
    }

    int labelY = (screenHeight - 7);
    int labelX = 15;
    g.setColor(0x666666);

    g.drawString(buttonLabels[leftType], labelX,
        labelY,
        Graphics.LEFT | Graphics.BOTTOM);
    g.drawString(buttonLabels[rightType], screenWidth
        - labelX, labelY, Graphics.RIGHT
        | Graphics.BOTTOM);

    g.setColor(0xcccccc);
    g.drawString(buttonLabels[leftType], labelX
        - 1, labelY, Graphics.LEFT | Graphics.BOTTOM);
    g.drawString(buttonLabels[rightType], screenWidth
        - labelX + 1, labelY,
        Graphics.RIGHT | Graphics.BOTTOM);

    if (null == map)
      return;

    int i = 0;
    int k = map.length;
    boolean done = false;
    int lineHeight = 9;
    int lineY = menuScrollY;
    final int cellSize = GLYPH_WIDTH;
    while (lineY < LIST_TOP + LIST_HEIGHT) {
      for (int cellX = 0x12; cellX < 0x9e;
           cellX += cellSize) {
        if (i >= k) {
          done = true;
          break;
        } else if (-2 == map[i]) {
          i++;
          break;
        } else if (lineY + lineHeight >= LIST_TOP) {
          g
              .setClip(cellX, lineY + (
                  (lineY < LIST_TOP) ? (LIST_TOP - lineY) : 0x0), cellSize,
                  lineHeight
                      - ((lineY
                      + lineHeight > LIST_TOP + LIST_HEIGHT) ? (
                      lineY + lineHeight - LIST_TOP - LIST_HEIGHT) : 0x0));
          g.drawImage(uiImages[3], cellX - map[i], lineY, 0);
        }
        i++;
      }
      if (done)
        break;
      lineY += lineHeight;
    }

    if (menuScrollVel > 0) {
      if (menuScrollY < LIST_TOP)
        menuScrollY += menuScrollVel;
    } else if (menuScrollVel < 0) {
      if (i < k)
        menuScrollY += menuScrollVel;
      else if (lineY
          + lineHeight > LIST_TOP + LIST_HEIGHT)
        menuScrollY += menuScrollVel;
    }
  }

  /**
   * 构建高分榜数据
   */
  private void buildRecords() {
    // Each ranked entry becomes 21 codes: a rank glyph from offset 189 upward by 7, a gap, ten
    // letters, three gaps, five digits and -2. The first all-zero entry ends the list and fills
    // the rest with gaps, so an empty list starts with -7.
    int idx = 0;
    int rankGlyph = 189;// 名次数字的字模偏移
    int rankSum = 0;
    int k = 0;
    while (k < 9) {
      int n = scoreData[k].length;
      while (--n >= 0)
        rankSum += scoreData[k][n];
      if (rankSum == 0) {
        int m = this.menuCodes.length;
        while (--m >= idx)
          this.menuCodes[m] = -7;
        break;
      }

      menuCodes[idx++] = rankGlyph;
      menuCodes[idx++] = -7;
      int i;
      // (letter - 1) * 7: an empty letter becomes -7, a gap.
      for (i = 0; i < 10; i++)
        menuCodes[idx++] = (scoreData[k][i] - 1) * GLYPH_WIDTH;

      i = 3;
      while (i > 0) {
        menuCodes[idx++] = -7;
        i--;
      }
      for (i = 10; i < 15; i++)
        menuCodes[idx++] = (scoreData[k][i] + 0x1a)
            * GLYPH_WIDTH;
      menuCodes[idx++] = -2;// 新的一行
      rankGlyph += GLYPH_WIDTH;
      rankSum = 0;
      k++;
    }
  }

  /**
   * Files totalScore into the ranked list and shows it. A new score goes above the first entry it
   * beats digit by digit, ties going below; lower entries shift down and the ninth drops.
   * highlightRow (2k + 1) * 9 marks entry k, since each entry's 20 cells fill a line and its -2
   * adds an empty one, 18 pixels per entry. A zero score goes to the main menu.
   */
  private void submitScore() {
    if (totalScore <= 0) {
      menuState = MENU_STATE_7;
      menuSelection = 0x0;
      return;
    }

    byte[] playerData = scoreData[0x9];
    byte[] digits = toDigits(totalScore, 0x5);
    System.arraycopy(digits, 0, playerData, 0xa, 0x5);

    highlightRow = 0x0;
    int k = 0;

    while (k < 9) {
      byte[] rankData = scoreData[k];
      int i = 0x0A;

      while (i < 15) {
        if (playerData[i] == rankData[i]) {
          i++;
        } else if (playerData[i] > rankData[i]) {
          highlightRow = ((k << 1) + 1) * 9;
          int j = 9;
          while (--j > k)
            System.arraycopy(scoreData[j - 1], 0, scoreData[j], 0, playerData.length);
          System.arraycopy(playerData, 0, rankData, 0, playerData.length);
          k = 0x9;

          break;
        } else
          break;
      }

      k++;
    }

    buildRecords();
    menuSelection = 2;
    menuState = MENU_STATE_2;
    menuScrollY = LIST_TOP;
    menuScrollVel = 0;
  }

  /**
   * 扩展字节数组 (Expand byte array)
   */
  private int[] expandBytes(byte[] source, int multiplier,
                            boolean isMap) {
    // With isMap off, each byte b becomes (b - 1) * multiplier except -2, kept as a line break:
    // with 7, 0 gives -7, 1 gives 0, 3 gives 14. With isMap on, runs of a count and that many
    // bytes keep the count and convert the bytes.
    int sourceLen = source.length;
    int[] result = new int[sourceLen];

    if (isMap) {
      int i = 0;
      while (i < sourceLen) {
        int runLength = source[i];
        result[i] = runLength;
        int k = runLength + i;
        i++;
        for (; i <= k; i++)
          result[i] = (source[i] - 1) * multiplier;
      }
    } else {
      int i = sourceLen - 1;
      while (i >= 0) {
        if (source[i] == -2)
          result[i] = source[i];
        else
          result[i] = (source[i] - 1) * multiplier;
        i--;
      }
    }

    return result;
  }

  /**
   * action 0 moves the cursor mark: direction 0 reloads the name from scoreData row 9 and homes
   * the cursor, other values step it, wrapping 12 to 21. A non-zero action changes the letter
   * under the cursor, wrapping 0 to 26, and mirrors it 16 places on. The glyph codes are rebuilt
   * on every call.
   */
  private void editName(int direction, int action) {
    if (action == 0) {
      nameBuffer[nameCursor] = 0;
      nameBuffer[nameCursor + 32] = 0;
      if (direction == 0) {
        System.arraycopy(scoreData[0x9], 0, nameBuffer,
            28, 10);
        nameCursor = 0xc;
      } else {
        nameCursor += direction;
        if (nameCursor < 0xc)
          nameCursor = 0x15;
        else if (nameCursor > 0x15)
          nameCursor = 0xc;
      }
      nameBuffer[nameCursor] = CURSOR_CHAR;
      nameBuffer[nameCursor + 0x20] = CURSOR_LINE;
    } else {
      int selectedCharIndex = nameCursor - 0xc;
      scoreData[0x9][selectedCharIndex] += action;
      if (scoreData[0x9][selectedCharIndex] < 0)
        scoreData[0x9][selectedCharIndex] = 0x1a;
      else if (scoreData[0x9][selectedCharIndex] > 0x1a)
        scoreData[0x9][selectedCharIndex] = 0;

      nameBuffer[nameCursor + 0x10] = scoreData[0x9][selectedCharIndex];
    }
    nameGlyphs = expandBytes(nameBuffer, GLYPH_WIDTH,
        false);
  }

  /**
   * Shows textLines in the 140x90 window at (18, 70) and scrolls like drawMenuItems.
   */
  private void drawTextLines(Graphics g, int lineSpacing) {
    // Line pitch is the font height plus lineSpacing.
    g.setFont(smallFont);
    g.setClip(0x12, LIST_TOP, LIST_WIDTH, LIST_HEIGHT);
    int lineY = menuScrollY;
    int lineCount = textLines.size();
    lineSpacing = lineSpacing + smallFont.getHeight();
    int line = 0;
    while (line < lineCount) {
      g.drawString((String) textLines.elementAt(
          line), 0x12, lineY, 0);
      lineY += lineSpacing;
      if (lineY > LIST_TOP + LIST_HEIGHT)
        break;
      line++;
    }

    if ((menuScrollVel > 0 && menuScrollY < LIST_TOP) ||
        (menuScrollVel < 0 && line < lineCount))
      menuScrollY += menuScrollVel;

    // Arrows from the glyph strip show when text is hidden above or below the window.
    if (menuScrollY < LIST_TOP) {
      g.setClip(centerX - 7, 0x3d, 7, 9);
      g.drawImage(uiImages[3], centerX - 0x142, LIST_TOP,
          Graphics.BOTTOM | Graphics.LEFT);
    }

    if (line < lineCount) {
      g.setClip(centerX - 7, LIST_TOP + LIST_HEIGHT, 7, 9);
      g.drawImage(uiImages[3], centerX - 0x13b, LIST_TOP + LIST_HEIGHT, 0);
    }
  }

  /**
   * Splits text into textLines no wider than 140 pixels. It breaks at a newline unless the text
   * before it is too wide, else at the longest fitting prefix. The search starts from the previous
   * line's length and steps toward the fit.
   */
  private void wrapText(int y, String text) {
    // Also resets the scroll position.
    menuScrollY = y;

    textLines.removeAllElements();

    String s = text;
    int idx;
    // Each search starts from the last line's length, 1 for the first line.
    int lastIdx = 1;

    int validWidth = LIST_WIDTH;

    while (!s.equals("")) {
      idx = s.indexOf("\n");
      if (idx > 0 && smallFont.stringWidth(s.substring(0, idx - 1)) >= validWidth)
        idx = -1;
      if (idx == -1) {
        // A remainder shorter than the last line is taken whole without measuring.
        if (lastIdx > s.length()) {
          idx = s.length();
        } else {
          idx = lastIdx;
          // Steps down if the guess is too wide and up if it fits, until one more character would
          // not fit.
          int direction = smallFont.stringWidth(s.substring(0, idx)) > validWidth ? -1 : 1;

          if (idx < s.length()) {
            do {
              if ((smallFont.stringWidth(s.substring(0, idx)) <= validWidth)
                  && (smallFont.stringWidth(s.substring(0,
                  idx + 1)) > validWidth))
                break;

              idx += direction;
            } while (idx != s.length());
          }
        }
      }

      lastIdx = idx;
      textLines.addElement(s.substring(0, idx));
      if (idx == s.length())
        s = "";
      else {
        s = s.substring(idx);
        // A newline at the break is dropped.
        if (s.substring(0, 1).equals("\n"))
          s = s.substring(1);
      }
    }
  }
}
