/*
 * Runs a 176×204 full-screen action RPG in which one Canvas owns every screen (logo splash, title
 * and menus, loading text, in-game map), all game state, the paint code and the game loop. The
 * constructor loads the resource indexes and starts a thread whose run() repaints and then
 * advances the current screenState every 100 ms, while keyPressed changes that state between
 * frames; both sides share the same fields without locking. screenState picks the screen (0 game,
 * 1 a menu page chosen by subState, 2 loading, 3 splash). Overlay flags such as textBoxVisible,
 * choiceVisible, shopVisible and messageVisible take the keys and stop world updates while set.
 * Scripts drive the game through the public methods and are resumed through ScriptRunner
 * callbacks; saves go to a record store, and the SMS purchase steps are delegated to Cost, which
 * reports back through the CostListener methods.
 */
package com.fs.game;

import cost.Cost;
import cost.CostListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.ScriptRunner;

/**
 * Implements CostListener so the Cost object created in initCost can report through remindProcess
 * and remindResult, and Runnable for the loop thread the constructor starts.
 */
public final class GameCanvas extends Canvas implements CostListener, Runnable {
   /**
    * Logo splash images listed in logo.fs, shown one per 20 frames; run() sets the array to null
    * once the splash ends.
    */
   private Image[] images;
   private int splashTick = 0;
   /**
    * Selects the screen for paint, run and keyPressed: 0 in game, 1 a menu page chosen by
    * subState, 2 the loading text, 3 the logo splash, which is where it starts.
    */
   int screenState = 3;
   /**
    * Order is fixed by handleMainMenu: cursor 0 opens the slots for saving, 1 for loading, 2 the
    * sound question, 3 help, and 4 asks to return to the title.
    */
   private static String[] pauseMenuItems = new String[]{"保存游戏", "读取存档", "游戏音乐", "游戏帮助", "回主菜单"};
   /**
    * Entries map by index in handleMainMenu: 0 the attribute page (subState 4), 1 equipment (5), 2
    * the item list (6), 3 the task page (1).
    */
   private static String[] statusMenuItems = new String[]{"人物属性", "装备界面", "物品列表", "任务提示"};
   /**
    * Menu page shown while screenState is 1, as drawn by paint: 0 title, 1 task, 2 pause menu, 3
    * status menu, 4 attributes, 5 equipment, 6 items, 7 sound question, 8 help, 9 about, 10 SMS
    * prompt, 11 save slots, 12 link page.
    */
   private int subState = 0;
   /**
    * Set by pause() and cleared by the next key press; while set, run() only sleeps and paint
    * draws the pause notice once, which pausedScreenDrawn records.
    */
   private boolean paused = false;
   private boolean pausedScreenDrawn = false;
   private String bannerText = "";
   /**
    * Read from each map file, but tile coordinates across the class are computed with >> 4 and <<
    * 4, which take a tile as 16 pixels.
    */
   private byte tileSize = 16;
   private byte mapCols = 0;
   private byte mapRows = 0;
   private Image tileImage = null;
   /**
    * Indexed [col][row]; each cell holds the source column and row in tileImage, a drawing
    * transform, and a blocking flag that is 1 for cells in the map's block list.
    */
   private byte[][][] tileMap = null;
   /**
    * Map size in pixels, tileSize times mapCols or mapRows; the camera clamps compare it with the
    * 176×204 screen.
    */
   int mapPixelWidth = 0;
   int mapPixelHeight = 0;
   /**
    * Kept so a save records which map to reload.
    */
   private String currentMapFile = null;
   /**
    * Banner drawn near the top for 100 frames; bannerWidth is measured once in showBanner so paint
    * can centre it.
    */
   private boolean bannerVisible = false;
   private int bannerTimer = 0;
   private int bannerWidth = 0;
   /**
    * imageNames maps image ids to file names from images.dat, imageArchive holds the packed
    * images, and imageCache keeps decoded images by id until removeImageCache or returnToTitle
    * drops them.
    */
   private ResourcePack imageArchive = null;
   private Hashtable imageCache = null;
   private Hashtable imageNames = null;
   /**
    * Top-left corner of the view in map pixels; scrollMap and centerCamera keep it inside the map.
    */
   private int cameraX = 0;
   private int cameraY = 0;
   /**
    * animIndexMap maps a sprite id to its row in animNames and animImageIds from anis.dat;
    * spriteCache keeps loaded sprites by id.
    */
   private Hashtable animIndexMap = null;
   private String[] animNames = null;
   private short[] animImageIds = null;
   private Hashtable spriteCache = null;
   private ResourcePack animArchive = null;
   Entity player = null;
   /**
    * The enemy given the kill variable "boss"; while set, paint shows its HP bar, its kill gives
    * five times the experience, and saving is refused.
    */
   private Npc bossEnemy = null;
   /**
    * Player HP lives in player.hp; maxHp, sp and maxSp are kept here, and healPlayer and addSp cap
    * at the maxima.
    */
   int maxHp = 0;
   int maxSp = 0;
   int sp = 0;
   /**
    * Equipped items; serializeSave and loadGame store each by item id, with -1 for an empty slot.
    */
   private Script weapon = null;
   private Script armor = null;
   private Script helmet = null;
   private Script accessory = null;
   private int playerLevel = 1;
   private int experience = 0;
   private int gold = 800;
   /**
    * taskDesc is used as a variable name: the task page reads getVar(taskDesc) as progress and
    * compares it with taskGoal.
    */
   private String taskName = null;
   private String taskDesc = null;
   private int taskGoal = 0;
   /**
    * Owned count per itemTable index; the two arrays are parallel.
    */
   private int[] itemCounts = null;
   SpriteView playerView;
   private Script[] itemTable = null;
   private Image itemIcons = null;
   /**
    * One 7-entry animation table per enemy type, read from roles.dat; entry 0 is the sprite id
    * passed to loadSprite.
    */
   private int[][] enemyAnimTables = null;
   private BitmapFont font = null;
   /**
    * Script variables read by getVar, where a missing name reads as 0; only positive values
    * survive a save.
    */
   private Hashtable vars = null;
   /**
    * Live enemies keyed by name, so names are unique; addEnemy refuses a duplicate.
    */
   private Hashtable enemies = null;
   /**
    * Bit n is set while the key that keyToDigit maps to n is held; keyPressed clears the mask
    * first, so at most one bit is set.
    */
   private int keyState = 0;
   ScriptRunner sceneScript = null;
   public boolean inputLocked = false;
   /**
    * While true, enemies neither chase nor wander, the HP bars are hidden, and the attack key
    * starts talk scripts instead of attacks.
    */
   public boolean peaceMode = true;
   TimerQueue world = null;
   /**
    * arrivalNames and arrivalFlags are parallel; sceneScript resumes once every flag is set.
    */
   private boolean awaitingArrivals = false;
   private String[] arrivalNames = null;
   private boolean[] arrivalFlags = null;
   /**
    * The text box's contents as parallel segment arrays: start offset into textBoxChars, length,
    * colour, and whether a line break follows.
    */
   private boolean textBoxVisible = false;
   private char[] textBoxTitle = null;
   private char[] textBoxChars = null;
   private int[] textSegStart = null;
   private int[] textSegLength = null;
   private int[] textSegColor = null;
   private boolean[] textSegBreak = null;
   private boolean fadeVisible = false;
   private int fadeColor = 0;
   /**
    * Used by paint as the text box height in pixels, not as a colour.
    */
   private static int defaultBgColor = 52;
   /**
    * textCount is the number of segments; textRow and textCol are the segment and offset where the
    * current page starts, and textEndRow and textEndCol are where paint stopped, which the next
    * key press turns into the new start.
    */
   private int textCount = 0;
   private int textRow = 0;
   private int textCol = 0;
   private int textEndRow = 0;
   private int textEndCol = 0;
   /**
    * Shared by the text box, the story screen and startWait, so only one of them can be waiting at
    * a time.
    */
   private ScriptRunner completeCallback = null;
   ScriptRunner actionCallback = null;
   /**
    * Loading animation step, cycled 0..7 by run(); paint shows splashFrame + 3 characters of
    * loadingText.
    */
   private int splashFrame = 0;
   private char[] loadingText = "载入中..........".toCharArray();
   private Random random = null;
   /**
    * hotspots holds pixel coordinates and hotspotScenes the scene loaded when the player stands on
    * that tile; both have room for 10.
    */
   int hotspotCount = 0;
   private int[][] hotspots = null;
   private String[] hotspotScenes = null;
   private boolean choiceVisible = false;
   private String[] choiceOptions;
   private String choiceVarName;
   private int choiceIndex;
   public ScriptRunner choiceCallback = null;
   /**
    * Shop state: shopItemCursor and shopItemScroll index shopItems, purchaseStarted opens the
    * confirm popup, purchasePending records that gold covered the price, and purchaseDone shows
    * the success popup.
    */
   private boolean shopVisible = false;
   private int[] shopItems = null;
   private ScriptRunner shopCallback = null;
   private int shopItemCursor = 0;
   private int shopItemScroll = 0;
   private boolean purchaseStarted = false;
   private boolean purchasePending = false;
   private boolean purchaseDone = false;
   private boolean messageVisible = false;
   private String messageText = null;
   private ScriptRunner messageCallback;
   /**
    * Ring of 10 short-lived messages; each slot's timer counts paint frames and the slot is freed
    * at 20. messageLogStart points at the oldest entry.
    */
   private String[] messageLog = new String[10];
   private int[] messageLogTimers = new int[10];
   private int messageLogStart = 0;
   /**
    * Equipment page cursor: 0 the weapon slot, 1 the armor slot. The shop uses shopItemCursor
    * instead.
    */
   private int shopCursor = 0;
   /**
    * subState to go back to when the current page closes.
    */
   private int returnSubState = 0;
   /**
    * Shared cursor of the pause and status menus and the save slots; menuSize bounds it in
    * handleMainMenu.
    */
   private int menuCursor = 0;
   private int menuSize = 0;
   /**
    * itemCursor indexes visibleItems, not itemTable; itemScroll is the first index shown and moves
    * in steps of 3.
    */
   private int itemScroll = 0;
   private int itemCursor = 0;
   /**
    * itemMenuVisible shows the use/cancel popup, itemMenuUseSelected marks which of its two rows
    * is highlighted, and itemWarningVisible shows a warning that the next key closes.
    */
   private boolean itemMenuVisible = false;
   private boolean itemWarningVisible = false;
   private boolean itemMenuUseSelected = true;
   /**
    * itemTable indexes of the items with a positive count, rebuilt by buildItemList.
    */
   private int[] visibleItems = null;
   private TileMap titleSprite;
   private static String[] mainMenuItems = new String[]{"开始游戏", "继续游戏", "设置", "帮助", "关于我们", "退出游戏"};
   /**
    * Index into the title menu; when hasSmsBilling it also covers one extra entry inserted before
    * the last.
    */
   private int mainMenuIndex = 0;
   /**
    * Lines are separated by '&'; the constructor prepends the head of info.fs.
    */
   private static String helpText = "游戏规则：根据任务提示进行任务；&操作方法：方向键上、2键：向上&方向键下、8键：向下&方向键左、4键：向左&方向键右、6键：向右&中间键及确定键：攻击&左软键：调出系统菜单/确定&右软键：调出属性菜单/返回";
   private String aboutText = "";
   private String smsPrompt;
   private String leftSoftLabel;
   private String rightSoftLabel;
   private String linkTitle;
   private String linkMessage;
   private int reserved = 0;
   /**
    * smsCount entries read from sms.fs; smsTexts holds each entry's prompt text.
    */
   private int smsCount;
   private char[][] smsTexts;
   /**
    * Per entry, the low 16 bits index the flattened smsUrls, smsContents, smsAmounts and smsPrices
    * arrays; bit 65536 is set when a second record follows the first.
    */
   private int[] smsSlotMap;
   private int smsTotal;
   private char[][] smsUrls;
   private char[][] smsContents;
   private int[] smsAmounts;
   private int[] smsPrices;
   /**
    * Per-entry progress, stored in the smsCount record store together with smsSent, the running
    * total.
    */
   private int[] smsCounters;
   private int smsSent;
   /**
    * Pixel scroll of the help, about, link and SMS pages; reset to 0 whenever one opens.
    */
   private int textScrollPos = 0;
   /**
    * Script resumed after the SMS steps, or at once when storyUnlocked.
    */
   private ScriptRunner listCallback = null;
   /**
    * saveIsSave picks save or load on the slot page, saveRecordIds holds the record id behind each
    * of the 4 slots, and saveEmpty shows the done or empty popup until the next key.
    */
   private boolean saveIsSave = false;
   private int[] saveRecordIds = null;
   private boolean[] saveSlotUsed = null;
   private boolean saveEmpty = false;
   /**
    * Three ints per marker (x, y, type), room for 5 markers.
    */
   private int[] markers = null;
   int markerCount = 0;
   private Image arrowImage = null;
   /**
    * Off-screen copy of the visible tiles that updateMapBuffer scrolls in place; loadItems builds
    * it once at 192×224 pixels.
    */
   private Image scrollBuffer = null;
   private MusicPlayer sound = null;
   private String musicName = null;
   /**
    * SMS flags: smsInProgress from the send request until remindResult, smsWaiting while
    * remindProcess's popup asks whether to continue, smsResultShown while a result popup is up,
    * smsFailed to send the next key back to the title.
    */
   private boolean smsFailed = false;
   private boolean smsResultShown = false;
   private boolean smsInProgress = false;
   private boolean smsWaiting = false;
   /**
    * Each holds a popup that waits for a specific key: the back-to-title question, game over, and
    * game end.
    */
   private boolean confirmMainMenu = false;
   private boolean gameOverShown = false;
   private boolean gameEndShown = false;
   private Cost cost;
   /**
    * Set from cost.isDesktopLink(); adds the link entry to the title menu.
    */
   private boolean hasSmsBilling = false;
   /**
    * When set, setDialogCallback resumes the story without asking to buy; set by loadSmsCount or a
    * successful send.
    */
   private boolean storyUnlocked = false;
   private boolean confirmPurchase;
   /**
    * False until redrawMapBuffer has filled the buffer; loadItems clears it so the next camera
    * update repaints everything.
    */
   static boolean mapBufferReady = false;
   private static Graphics scrollGraphics = null;
   /**
    * Buffer size in tiles and pixels, computed in loadItems: 12×14 tiles, 192×224 pixels.
    */
   private static int scrollTilesH = 0;
   private static int scrollTilesW = 0;
   private static int scrollPixelW = 0;
   private static int scrollPixelH = 0;
   /**
    * scrollOffsetX/Y are the buffer position, a multiple of 16, holding the top-left tile of the
    * view; pixelOffsetX/Y are the extra offset from that tile, normally 0..16.
    */
   private int scrollOffsetX = 0;
   private int scrollOffsetY = 0;
   private int pixelOffsetX = 0;
   private int pixelOffsetY = 0;
   /**
    * Camera position when the buffer was last brought up to date; updateMapBuffer measures
    * movement from it.
    */
   private int lastCameraX = 0;
   private int lastCameraY = 0;
   private int drawCount = 0;
   /**
    * Remembered so loadMap can drop the previous map's tile image from the cache.
    */
   private int tileImageId;
   /**
    * Story state: storyStart is the first character of the current page, storyEnd how many further
    * characters are revealed, storyLine the upward scroll of a page taller than the screen,
    * storyTick a frame counter pacing the reveal.
    */
   private boolean storyVisible;
   private char[] storyText;
   private int storyStart;
   private int storyEnd;
   private int storyLine;
   private int storyTick;
   /**
    * Milliseconds left in startWait; run() subtracts 100 per frame.
    */
   private int waitTimer;
   private int blinkState = 0;
   private int arrowWidth;
   private int arrowHeight;
   private String smsResultText;
   /**
    * canDrink and smsReady are set once drawScrollText has shown the end of the SMS prompt;
    * canDrink stops further down-scrolling and smsReady enables sending when Globals.mode is 2.
    */
   private boolean canDrink = false;
   private boolean smsReady = false;
   /**
    * Screen shake: paint moves the frame 3 pixels down or up on alternate frames.
    */
   private boolean shaking;
   private int shakeTick;
   private boolean bossBlocksSave = false;
   /**
    * Per-message price and remaining message count, set by changeSmsData and passed to cost.cost
    * on send.
    */
   private int smsFee = 0;
   private int smsPriceTemp = 0;

   /**
    * Loads resource indexes, title art, save slots, logo, texts and SMS data, then starts the loop
    * thread. Order matters: loadSprite needs loadImages and loadAnimations first, and initCost
    * reads smsTexts and smsCounters filled by loadSmsData. An exception stops the remaining loads
    * but is only printed, and the thread starts regardless.
    */
   public GameCanvas() {
      this.setFullScreenMode(true);
      // Set first; initCost passes Globals.game on to Cost.init.
      Globals.game = this;
      String version = Globals.midlet.getAppProperty("MIDlet-Version");
      // Globals.mode is the major part of MIDlet-Version, so "2.1" gives 2. Mode 2 makes the SMS
      // page require reading to the end before sending.
      Globals.mode = Integer.parseInt(version.substring(0, version.indexOf(".")));

      try {
         this.loadImages();
         this.loadAnimations();
         ScriptRunner.loadArchive();
         ScriptRunner.archive.loadArchive();
         this.font = new BitmapFont();
         this.world = new TimerQueue();
         this.random = new Random(System.currentTimeMillis());
         this.titleSprite = this.loadSprite(9);
         this.loadSaveSlots();
         this.arrowImage = this.loadImage(18);
         this.arrowWidth = this.arrowImage.getWidth();
         this.arrowHeight = this.arrowImage.getHeight();
         this.loadLogo();
         String info;
         // info.fs splits at its first '&': the head is prepended to helpText and the rest becomes
         // aboutText. For "A&B", help starts with "A" and about is "B".
         if ((info = this.readTextResource("/info.fs")) != null) {
            int sep = info.indexOf('&');
            String head = info.substring(0, sep);
            this.aboutText = info.substring(sep + 1);
            StringBuffer sb;
            (sb = new StringBuffer()).append(head);
            sb.append(helpText);
            helpText = sb.toString();
         }

         // loadSmsData must precede initCost, whose showSmsPrompt reads smsTexts[0]; loadSmsCount
         // sits between so stored progress replaces the fresh counters first.
         this.loadSmsData();
         this.loadSmsCount();
         this.initCost();
         this.sound = MusicPlayer.getInstance();
      } catch (Exception e) {
         e.printStackTrace();
      }

      (new Thread(this)).start();
   }

   /**
    * Opens the choice popup on option 0, with messageText as the question; keyPressed writes the
    * chosen index to varName and resumes choiceCallback.
    */
   public final void showChoice(String[] options, String varName, String message) {
      this.choiceVisible = true;
      this.choiceOptions = options;
      this.choiceIndex = 0;
      this.choiceVarName = varName;
      this.messageText = message;
   }

   /**
    * logo.fs holds '&'-separated image files, optionally followed by ';' and a link part of the
    * form title;rest. With content it starts the splash (screenState 3); without, it goes straight
    * to the sound question. Either way subState 7 with returnSubState 0 makes the sound answer
    * lead to the title menu.
    */
   private void loadLogo() {
      String text = this.readTextResource("/logo.fs");
      if (text != null && !(text = text.trim()).equals("")) {
         int semi = text.indexOf(';');
         String list = text;
         String link = null;
         if (semi > 0) {
            list = text.substring(0, semi);
            link = text.substring(semi + 1);
         }

         String[] files;
         if (list == null) {
            files = null;
         } else {
            // Counts names: one per '&', plus one unless the list ends with '&'. "a.png&b.png"
            // gives 2, "a.png&" gives 1.
            char[] chars = list.toCharArray();
            int count = 0;

            for(int i = 0; i < chars.length; ++i) {
               if ('&' == chars[i]) {
                  ++count;
               }
            }

            if (chars[chars.length - 1] != '&') {
               ++count;
            }

            if (count == 0) {
               files = new String[1];
               files[0] = list;
            } else {
               int pos = -1;
               String[] parts = new String[count];

               // Walks from one '&' to the next, the last part taking the rest. For "a&b":
               // parts[0] is "a" with pos at 1, then parts[1] is "b".
               for(int n = 0; n < parts.length; ++n) {
                  int start = pos + 1;
                  if ((pos = list.indexOf('&', pos + 1)) != -1) {
                     parts[n] = list.substring(start, pos);
                  } else {
                     parts[n] = list.substring(start);
                  }
               }

               files = parts;
            }
         }

         this.images = new Image[files.length];

         for(int idx = 0; idx < files.length; ++idx) {
            try {
               // Each name is read through the cipher as "/name"; a file that fails to read or
               // decode leaves its slot null.
               byte[] data = this.readDecryptedResource(new StringBuffer().append("/").append(files[idx]).toString());
               this.images[idx] = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }
         }

         // The splash runs first; run() then moves to the sound question.
         this.screenState = 3;
         this.subState = 7;
         this.returnSubState = 0;
         // Without a link part, or without a ';' inside it, linkTitle and linkMessage stay unset.
         if (link == null) {
            return;
         }

         int linkSemi;
         if ((linkSemi = link.indexOf(';')) < 0) {
            return;
         }

         this.linkTitle = link.substring(0, linkSemi);
         link.substring(linkSemi + 1);
         // Text shown on the link page (subState 12), naming linkTitle.
         this.linkMessage = new StringBuffer().append("登录“").append(this.linkTitle).append("”，会自动打开网络链接，是否确定？").toString();
      } else {
         // No logo: skip the splash and ask about sound straight away.
         this.screenState = 1;
         this.subState = 7;
         this.returnSubState = 0;
      }
   }

   /**
    * sms.fs has 2 skipped bytes, then a cipher block holding smsCount, smsTotal and, per entry,
    * prompt text, a record of URL, content, amount and price, and a boolean that, if true, is
    * followed by a second record. Records are flattened in order and smsSlotMap points each entry
    * at its first one. Any error leaves the arrays as they were.
    */
   private void loadSmsData() {
      try {
         byte[] var1 = this.openResourceBytes("/sms.fs");
         ByteArrayInputStream var2 = new ByteArrayInputStream(var1);
         DataInputStream var10;
         (var10 = new DataInputStream(var2)).readShort();
         byte[] var3 = this.readCipherStream(var10, false);
         ByteArrayInputStream var4 = new ByteArrayInputStream(var3);
         DataInputStream var11 = new DataInputStream(var4);
         this.smsCount = var11.readShort();
         this.smsTotal = var11.readShort();
         // Worst case of two records per entry; the temporaries are trimmed to the real count
         // afterwards.
         int var5 = this.smsCount << 1;
         this.smsTexts = new char[this.smsCount][];
         this.smsSlotMap = new int[this.smsCount];
         char[][] var6 = new char[var5][];
         char[][] var7 = new char[var5][];
         int[] var8 = new int[var5];
         int[] var9 = new int[var5];
         int var12 = 0;

         for(int var13 = 0; var13 < this.smsCount; ++var13) {
            this.smsTexts[var13] = var11.readUTF().toCharArray();
            var6[var12] = var11.readUTF().toCharArray();
            var7[var12] = var11.readUTF().toCharArray();
            var8[var12] = var11.readShort();
            var9[var12] = var11.readShort();
            // Example: two entries, the first with a second record: smsSlotMap becomes {0 | 65536,
            // 2} and 3 records are stored.
            this.smsSlotMap[var13] = var12++;
            if (var11.readBoolean()) {
               var6[var12] = var11.readUTF().toCharArray();
               var7[var12] = var11.readUTF().toCharArray();
               var8[var12] = var11.readShort();
               var9[var12] = var11.readShort();
               this.smsSlotMap[var13] |= 65536;
               ++var12;
            }
         }

         // Fresh zero counters; loadSmsCount replaces them with stored progress.
         this.smsCounters = new int[this.smsCount];
         this.smsUrls = new char[var12][];
         System.arraycopy(var6, 0, this.smsUrls, 0, var12);
         this.smsContents = new char[var12][];
         System.arraycopy(var7, 0, this.smsContents, 0, var12);
         this.smsAmounts = new int[var12];
         System.arraycopy(var8, 0, this.smsAmounts, 0, var12);
         this.smsPrices = new int[var12];
         System.arraycopy(var9, 0, this.smsPrices, 0, var12);
      } catch (Exception var14) {
      }
   }

   /**
    * Reads record 1 of the smsCount store in the layout remindProcess writes: a short count, that
    * many counters, then smsSent. An empty store keeps the fresh counters; errors are ignored.
    */
   private void loadSmsCount() {
      try {
         RecordStore var1;
         if ((var1 = RecordStore.openRecordStore("smsCount", true)).getNumRecords() == 0) {
            return;
         }

         byte[] var2 = var1.getRecord(1);
         DataInputStream var8 = new DataInputStream(new ByteArrayInputStream(var2));
         this.smsCounters = new int[var8.readShort()];
         int var3 = this.smsCounters.length;

         for(int var4 = 0; var4 < var3; ++var4) {
            this.smsCounters[var4] = var8.readShort();
         }

         this.smsSent = var8.readShort();
         var1.closeRecordStore();
         // A stored total at or above the first counter unlocks the story without another purchase
         // question.
         if (this.smsSent >= this.smsCounters[0]) {
            this.storyUnlocked = true;
         }
      } catch (Exception var5) {
      }
   }

   /**
    * Creates the Cost object once, with this canvas as its listener, then refreshes the link flag,
    * the SMS data and the prompt, and decodes the two soft-key labels shown on the SMS page.
    */
   private void initCost() {
      if (this.cost == null) {
         this.cost = new Cost();
         Cost var10000 = this.cost;
         GameMidlet var1 = Globals.midlet;
         Display var2 = Display.getDisplay(Globals.midlet);
         var10000.init(var1, var2, this, Globals.game, 0, 0, 0, 0, (String)null, (String)null, (String)null, (String)null);
      }

      this.hasSmsBilling = this.cost.isDesktopLink();
      this.cost.initSmsData();
      this.showSmsPrompt();

      try {
         this.leftSoftLabel = new String(sendLeftSoftKey, "UTF-8");
         this.rightSoftLabel = new String(sendRightSoftKey, "UTF-8");
      } catch (Exception var3) {
      }

   }

   /**
    * Builds the prompt from entry 0's text and passes it to cost.flashSmsData with entry 0's total
    * price (price times amount), its counter and its price. smsReady is cleared, so in mode 2 the
    * page must be read to the end again before sending.
    */
   private void showSmsPrompt() {
      this.smsPrompt = new String(this.smsTexts[0]);
      StringBuffer var1 = new StringBuffer(this.smsPrompt);
      this.cost.flashSmsData(var1, 0, this.getSmsPrice(0) * this.getSmsAmount(0), this.smsCounters[0], this.smsPrices[0]);
      this.smsReady = false;
   }

   /**
    * run() compares this name with the playing track every frame and switches when they differ.
    */
   public final void setMusic(String name) {
      this.musicName = name;
   }

   /**
    * Collects itemTable indexes with a positive count into visibleItems and clamps itemCursor into
    * range. Example: counts {0, 3, 0, 1} give visibleItems {1, 3}, and a cursor of 4 becomes 1.
    * With nothing owned the cursor ends at 0.
    */
   private void buildItemList() {
      int[] ids = new int[this.itemTable.length];
      int count = 0;

      for(int item = 0; item < this.itemTable.length; ++item) {
         if (this.itemCounts[item] > 0) {
            ids[count] = item;
            ++count;
         }
      }

      this.visibleItems = new int[count];

      for(int i = 0; i < count; ++i) {
         this.visibleItems[i] = ids[i];
      }

      if (this.itemCursor >= count) {
         this.itemCursor = count - 1;
      }

      if (this.itemCursor < 0) {
         this.itemCursor = 0;
      }

   }

   /**
    * Appends a marker of 3 ints; paint draws it as an arrow while it is in view, the type picking
    * the rotation. The array has room for 5.
    */
   public final void addMarker(int x, int y, int type) {
      if (this.markers == null) {
         this.markers = new int[15];
      }

      int base = this.markerCount * 3;
      this.markers[base] = x;
      this.markers[base + 1] = y;
      this.markers[base + 2] = type;
      ++this.markerCount;
   }

   /**
    * Maps the 4 save slots to record ids in you120.fs. A new store gets 4 empty records; an
    * existing one has its ids sorted ascending so slot order stays stable, and a slot counts as
    * used when its record has data.
    */
   private void loadSaveSlots() {
      try {
         this.saveRecordIds = new int[4];
         this.saveSlotUsed = new boolean[4];

         for(int i = 0; i < 4; ++i) {
            this.saveRecordIds[i] = -1;
         }

         RecordStore rs = RecordStore.openRecordStore("you120.fs", true);
         int total = rs.getNumRecords();
         if (total == 0) {
            for(int slot = 0; slot < 4; ++slot) {
               int recordId = rs.addRecord(null, 0, 0);
               this.saveRecordIds[slot] = recordId;
            }

            rs.closeRecordStore();
         } else {
            RecordEnumeration records = rs.enumerateRecords(null, null, false);

            for(int count = 0; records.hasNextElement(); ++count) {
               int id = records.nextRecordId();
               // 枚举顺序不定：按记录号排好，存档位与新建时一致
               int pos = count;
               for(; pos > 0 && this.saveRecordIds[pos - 1] > id; --pos) {
                  this.saveRecordIds[pos] = this.saveRecordIds[pos - 1];
               }
               this.saveRecordIds[pos] = id;
            }

            for(int idx = 0; idx < this.saveRecordIds.length; ++idx) {
               byte[] data = rs.getRecord(this.saveRecordIds[idx]);
               System.out.println(new StringBuffer().append("saveIds[idx]=").append(this.saveRecordIds[idx]).toString());
               // getRecord returns null for a record with no data, which is how an unused slot is
               // recognised.
               if (data != null) {
                  this.saveSlotUsed[idx] = true;
               }
            }

            rs.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final int nextRandom() {
      return this.random.nextInt();
   }

   /**
    * With the story unlocked the script resumes at once; otherwise a question is shown, and
    * keyPressed sends -22 to the SMS page and -21 back to the title.
    */
   public final void setDialogCallback(ScriptRunner var1) {
      this.listCallback = var1;
      if (this.storyUnlocked) {
         this.screenState = 0;
         this.listCallback.unpause();
      } else {
         this.confirmPurchase = true;
         this.showMessageText("是否购买后续剧情？");
      }
   }

   public final void applyTaskState(String name, String desc, int goal) {
      this.taskName = name;
      this.taskDesc = desc;
      this.taskGoal = goal;
   }

   /**
    * keyPressed runs the shop until -21, then resumes callback; items holds item ids, not
    * itemTable indexes.
    */
   public final void showShop(int[] items, ScriptRunner callback) {
      this.shopItems = items;
      this.shopCallback = callback;
      this.shopVisible = true;
   }

   /**
    * Measured once here so paint can centre the text at (176 - width) / 2.
    */
   public final void showBanner(String text) {
      this.bannerVisible = true;
      this.bannerText = text;
      this.bannerTimer = 0;
      this.bannerWidth = this.font.charsWidth(this.bannerText.toCharArray(), 0, this.bannerText.length());
   }

   /**
    * Sets the variable onEnemyDefeated increments when this enemy dies. The name 所有敌人 applies it
    * to every current enemy; the variable "boss" also makes a single named enemy the boss.
    */
   public final void setEnemyTask(String enemyName, String varName) {
      if (!enemyName.equals("所有敌人")) {
         Npc enemy;
         (enemy = (Npc)this.enemies.get(enemyName)).killVar = varName;
         if (varName.equals("boss")) {
            this.bossEnemy = enemy;
         }
      } else {
         Enumeration it = this.enemies.elements();

         while(it.hasMoreElements()) {
            ((Npc)it.nextElement()).killVar = varName;
         }
      }

   }

   /**
    * type 0 sets the talk script, 1 the death script; 所有敌人 applies it to every enemy.
    */
   public final void setEnemyScript(String enemyName, int type, String script) {
      if (!enemyName.equals("所有敌人")) {
         Npc enemy = (Npc)this.enemies.get(enemyName);
         setNpcScript(enemy, type, script);
      } else {
         Enumeration it = this.enemies.elements();

         while(it.hasMoreElements()) {
            setNpcScript((Npc)it.nextElement(), type, script);
         }
      }

   }

   /**
    * Type values other than 0 and 1 change nothing.
    */
   private static void setNpcScript(Npc enemy, int type, String script) {
      switch(type) {
      case 0:
         enemy.talkScript = script;
         return;
      case 1:
         enemy.deathScript = script;
      default:
      }
   }

   /**
    * hp and maxHp are set together so the HP bar starts full.
    */
   public final void setEnemyStats(String enemyName, int hp, int attack, int defense) {
      if (!enemyName.equals("所有敌人")) {
         Npc enemy = (Npc)this.enemies.get(enemyName);
         enemy.hp = hp;
         enemy.maxHp = hp;
         enemy.attack = attack;
         enemy.defense = defense;
      } else {
         Enumeration it = this.enemies.elements();

         while(it.hasMoreElements()) {
            Npc npc = (Npc)it.nextElement();
            npc.hp = hp;
            npc.maxHp = hp;
            npc.attack = attack;
            npc.defense = defense;
         }
      }

   }

   /**
    * When applied to all enemies they share the same items and counts arrays; onEnemyDefeated
    * gives every listed item when its roll succeeds.
    */
   public final void setEnemyDrops(String enemyName, int chance, int[] items, int[] counts) {
      if (!enemyName.equals("所有敌人")) {
         Npc enemy;
         (enemy = (Npc)this.enemies.get(enemyName)).dropChance = chance;
         enemy.dropItems = items;
         enemy.dropCounts = counts;
      } else {
         Enumeration it = this.enemies.elements();

         while(it.hasMoreElements()) {
            Npc npc;
            (npc = (Npc)it.nextElement()).dropChance = chance;
            npc.dropItems = items;
            npc.dropCounts = counts;
         }
      }

   }

   /**
    * Registers tiles that load scene when stepped on; a coordinate already present gets the new
    * scene instead of a second entry. xs and ys are parallel pixel coordinates, which run()
    * compares by tile.
    */
   public final void addHotspotLinks(String scene, int[] xs, int[] ys) {
      if (this.hotspots == null) {
         this.hotspots = new int[10][2];
         this.hotspotScenes = new String[10];
      }

      for(int i = 0; i < xs.length; ++i) {
         int x = xs[i];
         int y = ys[i];
         boolean found = false;

         for(int j = 0; j < this.hotspotCount; ++j) {
            if (this.hotspots[j][0] == x && this.hotspots[j][1] == y) {
               this.hotspotScenes[j] = scene;
               found = true;
               break;
            }
         }

         if (!found) {
            this.hotspots[this.hotspotCount][0] = x;
            this.hotspots[this.hotspotCount][1] = y;
            this.hotspotScenes[this.hotspotCount] = scene;
            ++this.hotspotCount;
         }
      }

   }

   /**
    * Resets paging to the start; keyPressed pages forward and resumes callback after the last
    * page.
    */
   public final void showTextBox(ScriptRunner callback, String title, char[] chars) {
      this.completeCallback = callback;
      this.textBoxVisible = true;
      this.textBoxTitle = title.toCharArray();
      this.textBoxChars = chars;
      // The whole text forms a single segment in the default color.
      int[] starts = new int[1];
      int[] lengths = new int[1];
      int[] colors = new int[1];
      boolean[] breaks = new boolean[1];

      // Runs once, filling the single segment.
      for(int i = 0; i <= 0; ++i) {
         starts[0] = 0;
         lengths[0] = chars.length;
         colors[0] = 15128229;
         breaks[0] = false;
      }

      this.textSegStart = starts;
      this.textSegLength = lengths;
      this.textSegColor = colors;
      this.textSegBreak = breaks;
      this.textCount = this.textSegStart.length;
      this.textRow = 0;
      this.textCol = 0;
      this.textEndRow = 0;
      this.textEndCol = 0;
   }

   /**
    * While visible, paint fills the screen with color and shows only the message popup over it.
    */
   public final void setFade(boolean visible, int color) {
      this.fadeVisible = visible;
      this.fadeColor = color;
   }

   /**
    * Builds the enemy with its type's animation table and sprite, but returns null and leaves
    * enemies unchanged when the name is taken. The enemy is not put into world here.
    */
   public final Npc addEnemy(int enemyType, String enemyName) {
      Npc enemy;
      (enemy = new Npc()).name = enemyName;
      enemy.animTable = this.enemyAnimTables[enemyType];
      enemy.type = enemyType;

      try {
         enemy.sprite = this.loadSprite(enemy.animTable[0]);
      } catch (Exception e) {
         e.printStackTrace();
      }

      enemy.view = new SpriteView(enemy);
      if (this.enemies.get(enemy.name) != null) {
         return null;
      } else {
         this.enemies.put(enemyName, enemy);
         return enemy;
      }
   }

   /**
    * 迪诺 is the player's name, set in loadRoles; any other name has to be a current enemy.
    */
   public final void setActorDirection(String name, int direction) {
      if ("迪诺".equals(name)) {
         this.player.setDirection(direction);
      } else {
         this.getEnemy(name).setDirection(direction);
      }
   }

   /**
    * Each view is taken out of world before the move and added back only after update() has
    * refreshed it from the new position.
    */
   public final void setActorPosition(String name, int newX, int newY) {
      if ("迪诺".equals(name)) {
         this.world.remove(this.playerView);
         this.player.x = newX;
         this.player.y = newY;
         this.playerView.update();
         this.world.add(this.playerView);
      } else {
         Npc enemy = this.getEnemy(name);
         this.world.remove(enemy.view);
         enemy.x = newX;
         enemy.y = newY;
         enemy.view.update();
         this.world.add(enemy.view);
      }
   }

   /**
    * Starts each actor walking and records who must arrive; onActorArrived resumes sceneScript
    * once all have.
    */
   public final void moveActorsTo(String[] names, int[] targetXs, int[] targetYs) {
      this.awaitingArrivals = true;
      this.arrivalNames = names;
      int count = names.length;
      this.arrivalFlags = new boolean[count];

      for(int i = 0; i < count; ++i) {
         String name = names[i];
         int targetX = targetXs[i];
         int targetY = targetYs[i];
         if ("迪诺".equals(name)) {
            this.player.walkTo(targetX, targetY);
         } else {
            this.getEnemy(name).walkTo(targetX, targetY);
         }
      }
   }

   /**
    * Marks every entry with this name, then rechecks all flags, resuming the script only when none
    * is left unset. Calls with no move pending are ignored.
    */
   public final void onActorArrived(String name) {
      if (name == null) {
         return;
      }
      if (!this.awaitingArrivals) {
         return;
      }

      int count = this.arrivalNames.length;
      for(int i = 0; i < count; ++i) {
         if (name.equals(this.arrivalNames[i])) {
            this.arrivalFlags[i] = true;
         }
      }

      this.awaitingArrivals = false;
      for(int i = 0; i < count; ++i) {
         if (!this.arrivalFlags[i]) {
            this.awaitingArrivals = true;
         }
      }

      if (!this.awaitingArrivals) {
         this.sceneScript.resume();
      }
   }

   /**
    * Moves the camera just enough to keep the player 50 pixels from the left and right edges and
    * 60 from the top and bottom, then clamps it to the map. Example: camera x 0, player x 150:
    * relX 150, right gap 26, so the camera moves 24 right. The buffer is updated only when the
    * camera moved.
    */
   public final void scrollMap() {
      int camX = this.cameraX;
      int camY = this.cameraY;
      int oldX = camX;
      int oldY = camY;
      int relX = this.player.x - camX;
      int relY = this.player.y - camY;
      if (relX < 50 && (camX -= 50 - relX) < 0) {
         camX = 0;
      }

      if (relY < 60 && (camY -= 60 - relY) < 0) {
         camY = 0;
      }

      int rightGap = 176 - relX;
      int bottomGap = 204 - relY;
      if (rightGap < 50) {
         camX += 50 - rightGap;
         int max = this.mapPixelWidth - 176;
         if (camX > max) {
            camX = max;
         }
      }

      if (bottomGap < 60) {
         camY += 60 - bottomGap;
         int max = this.mapPixelHeight - 204;
         if (camY > max) {
            camY = max;
         }
      }

      // Final clamp; a map smaller than the screen keeps the camera at 0 on that axis.
      int maxX;
      if ((maxX = this.mapPixelWidth - 176) < 0) {
         maxX = 0;
      }

      int maxY;
      if ((maxY = this.mapPixelHeight - 204) < 0) {
         maxY = 0;
      }

      if (camX > maxX) {
         camX = maxX;
      }

      if (camY > maxY) {
         camY = maxY;
      }

      this.cameraX = camX;
      this.cameraY = camY;
      if (oldX != camX || oldY != camY) {
         this.updateMapBuffer();
      }
   }

   /**
    * Centres the view on (x, y), clamps, and always updates the buffer. Example on a 320×320 map
    * with (40, 300): x becomes 0 and y 198, clamped to 116.
    */
   public final void centerCamera(int x, int y) {
      this.cameraX = x - 88;
      this.cameraY = y - 102;
      if (this.cameraX < 0) {
         this.cameraX = 0;
      } else if (this.mapPixelWidth - 176 <= this.cameraX) {
         this.cameraX = this.mapPixelWidth - 176;
      }

      if (this.cameraY < 0) {
         this.cameraY = 0;
      } else if (this.mapPixelHeight - 204 <= this.cameraY) {
         this.cameraY = this.mapPixelHeight - 204;
      }

      this.updateMapBuffer();
   }

   // Updates the wrapping scroll buffer for the new camera position, redrawing only the exposed tile row or column when possible.
   private void updateMapBuffer() {
      int camX = this.cameraX;
      int camY = this.cameraY;
      // First call after loadItems: fill the whole buffer.
      if (!mapBufferReady) {
         this.redrawMapBuffer(camX, camY);
         mapBufferReady = true;
      } else {
         int dx = Math.abs(camX - this.lastCameraX);
         int dy = Math.abs(camY - this.lastCameraY);
         // A diagonal move cannot reuse the buffer, so it is redrawn whole, as is a jump of more
         // than one tile in the final else.
         if (dx != 0 && dy != 0) {
            this.redrawMapBuffer(camX, camY);
         } else if (dx <= this.tileSize && dy <= this.tileSize) {
            if (dx != 0 || dy != 0) {
               // Visible range in map tiles; right and bottom are the tiles entering on the right
               // or bottom edge.
               int left = camX >> 4;
               int top = camY >> 4;
               int right = camX + 176 >> 4;
               int bottom = camY + 204 >> 4;
               // Moving right: while the view still fits in the buffer only pixelOffsetX grows.
               // Otherwise the column at scrollOffsetX, which has just left the view on the left,
               // is overwritten with map column right and the origin advances one tile, wrapping
               // at scrollPixelW. Example: pixelOffsetX 14, step 4: 14 + 4 + 176 = 194 > 192, so a
               // column is drawn and pixelOffsetX becomes 2.
               if (camX > this.lastCameraX) {
                  int step = camX - this.lastCameraX;
                  if (this.pixelOffsetX + step + 176 <= scrollPixelW) {
                     this.pixelOffsetX += step;
                  } else {
                     byte size = this.tileSize;
                     int nextOffset;
                     if ((nextOffset = this.scrollOffsetX + size) >= scrollPixelW) {
                        nextOffset -= scrollPixelW;
                     }

                     int column = this.scrollOffsetX;
                     // The column is drawn top to bottom in buffer order. Buffer rows below
                     // wrapRow hold view rows after the vertical wrap, so they get the map rows
                     // continuing past scrollTilesH - wrapRow; the other rows start at the row at
                     // the top of the view, with firstRow allowing for a full tile of vertical
                     // offset.
                     int firstRow = this.pixelOffsetY >> 4;
                     int wrapRow = this.scrollOffsetY >> 4;
                     int py = 0;
                     int base = top - firstRow + scrollTilesH - wrapRow;
                     for(int r = 0; r < wrapRow; ++r) {
                        this.drawTile(scrollGraphics, right, r + base, column, py);
                        py += this.tileSize;
                     }

                     int rest = scrollTilesH - wrapRow;
                     int base2 = top - firstRow;
                     for(int r = 0; r < rest; ++r) {
                        this.drawTile(scrollGraphics, right, r + base2, column, py);
                        py += this.tileSize;
                     }

                     this.pixelOffsetX = this.pixelOffsetX + step - size;
                     this.scrollOffsetX = nextOffset;
                  }
               } else if (camX < this.lastCameraX) {
                  int step = this.lastCameraX - camX;
                  if (this.pixelOffsetX - step >= 0) {
                     this.pixelOffsetX -= step;
                  } else {
                     byte size = this.tileSize;
                     int nextOffset;
                     if ((nextOffset = this.scrollOffsetX - size) < 0) {
                        nextOffset += scrollPixelW;
                     }

                     int firstRow = this.pixelOffsetY >> 4;
                     int column = nextOffset;
                     int wrapRow = this.scrollOffsetY >> 4;
                     int py = 0;
                     int base = top - firstRow + scrollTilesH - wrapRow;
                     for(int r = 0; r < wrapRow; ++r) {
                        this.drawTile(scrollGraphics, left, r + base, column, py);
                        py += this.tileSize;
                     }

                     int rest = scrollTilesH - wrapRow;
                     int base2 = top - firstRow;
                     // Rows past the map end are skipped here; drawTile would skip them as well.
                     for(int r = 0; r < rest && r + base2 < this.mapRows; ++r) {
                        this.drawTile(scrollGraphics, left, r + base2, column, py);
                        py += this.tileSize;
                     }

                     this.pixelOffsetX = this.pixelOffsetX - step + size;
                     this.scrollOffsetX = nextOffset;
                  }
               } else if (camY < this.lastCameraY) {
                  int step = this.lastCameraY - camY;
                  if (this.pixelOffsetY - step >= 0) {
                     this.pixelOffsetY -= step;
                  } else {
                     byte size = this.tileSize;
                     int nextOffset;
                     if ((nextOffset = this.scrollOffsetY - size) < 0) {
                        nextOffset += scrollPixelH;
                     }

                     int firstCol = this.pixelOffsetX >> 4;
                     int row = nextOffset;
                     int wrapCol = this.scrollOffsetX >> 4;
                     int px = 0;
                     int base = left - firstCol + scrollTilesW - wrapCol;
                     for(int c = 0; c < wrapCol; ++c) {
                        this.drawTile(scrollGraphics, c + base, top, px, row);
                        px += this.tileSize;
                     }

                     int rest = scrollTilesW - wrapCol;
                     int base2 = left - firstCol;
                     for(int c = 0; c < rest; ++c) {
                        this.drawTile(scrollGraphics, c + base2, top, px, row);
                        px += this.tileSize;
                     }

                     this.pixelOffsetY = this.pixelOffsetY - step + size;
                     this.scrollOffsetY = nextOffset;
                  }
               } else if (camY > this.lastCameraY) {
                  int step = camY - this.lastCameraY;
                  if (this.pixelOffsetY + step + 204 <= scrollPixelH) {
                     this.pixelOffsetY += step;
                  } else {
                     byte size = this.tileSize;
                     int nextOffset;
                     if ((nextOffset = this.scrollOffsetY + size) >= scrollPixelH) {
                        nextOffset -= scrollPixelH;
                     }

                     int row = this.scrollOffsetY;
                     int firstCol = this.pixelOffsetX >> 4;
                     int wrapCol = this.scrollOffsetX >> 4;
                     int px = 0;
                     int base = left - firstCol + scrollTilesW - wrapCol;
                     for(int c = 0; c < wrapCol; ++c) {
                        this.drawTile(scrollGraphics, c + base, bottom, px, row);
                        px += this.tileSize;
                     }

                     int rest = scrollTilesW - wrapCol;
                     int base2 = left - firstCol;
                     for(int c = 0; c < rest; ++c) {
                        this.drawTile(scrollGraphics, c + base2, bottom, px, row);
                        px += this.tileSize;
                     }

                     this.pixelOffsetY = this.pixelOffsetY + step - size;
                     this.scrollOffsetY = nextOffset;
                  }
               }
            }
         } else {
            this.redrawMapBuffer(camX, camY);
         }
      }

      // Recorded after every path, including full redraws, so the next call measures movement from
      // here.
      this.lastCameraX = this.cameraX;
      this.lastCameraY = this.cameraY;
   }

   /**
    * Draws the visible tiles into the buffer from its top-left corner, stopping at the map edge,
    * and resets the wrap origin to 0 with the sub-tile remainder in pixelOffsetX/Y. Example: x 37
    * gives startCol 2 and pixelOffsetX 5.
    */
   private void redrawMapBuffer(int x, int y) {
      int startCol = x >> 4;
      int startRow = y >> 4;
      int px = 0;

      for(int c = 0; c < scrollTilesW; ++c) {
         int py = 0;
         int col;
         if ((col = c + startCol) >= this.mapCols) {
            break;
         }

         for(int r = 0; r < scrollTilesH && r + startRow < this.mapRows; ++r) {
            this.drawTile(scrollGraphics, col, r + startRow, px, py);
            py += this.tileSize;
         }

         px += this.tileSize;
      }

      this.pixelOffsetX = x - (startCol << 4);
      this.pixelOffsetY = y - (startRow << 4);
      this.scrollOffsetX = 0;
      this.scrollOffsetY = 0;
   }

   /**
    * Draws one map cell into the buffer at (x, y); cells outside the map are ignored.
    */
   private void drawTile(Graphics g, int col, int row, int x, int y) {
      if (col < this.mapCols && row < this.mapRows) {
         try {
            byte srcCol = this.tileMap[col][row][0];
            byte srcRow = this.tileMap[col][row][1];
            // A negative source index, or 31 in either, draws nothing and leaves what the buffer
            // already held there.
            if (srcCol < 0 || srcRow < 0 || srcCol == 31 || srcRow == 31) {
               return;
            }

            byte transform = this.tileMap[col][row][2];
            drawFrame(g, this.tileImage, srcCol << 4, srcRow << 4, this.tileSize, this.tileSize, transform, x, y, Graphics.TOP | Graphics.LEFT);
            // drawFrame may leave the clip at the 176×204 screen, smaller than the buffer, so the
            // clip is reset to the whole buffer before the next tile.
            g.setClip(0, 0, scrollPixelW, scrollPixelH);
            ++this.drawCount;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Starts a LoadThread for the scene and returns at once.
    */
   public final void loadScene(String scene) {
      (new LoadThread(this, scene)).start();
   }

   /**
    * Drops each enemy's sprite and image from the caches, then empties the enemy table and forgets
    * the boss.
    */
   private void clearEnemies() {
      Enumeration it = this.enemies.elements();

      while(it.hasMoreElements()) {
         Npc enemy = (Npc)it.nextElement();
         this.spriteCache.remove(new Integer(enemy.sprite.spriteId));
         this.removeImageCache(enemy.sprite.imageId);
      }

      this.enemies.clear();
      this.bossEnemy = null;
   }

   private Npc getEnemy(String name) {
      return (Npc)this.enemies.get(name);
   }

   public final void setPlayerLevel(int level) {
      this.playerLevel = level;
   }

   /**
    * Both this and addSp cap at their maximum; no lower bound is applied.
    */
   final void healPlayer(int amount) {
      this.player.hp += amount;
      if (this.player.hp > this.maxHp) {
         this.player.hp = this.maxHp;
      }

   }

   final void addSp(int amount) {
      this.sp += amount;
      if (this.sp > this.maxSp) {
         this.sp = this.maxSp;
      }

   }

   /**
    * Reads the 7 shorts of an animation table; entry 0 is the sprite id, and drawStatusPanel draws
    * entry 1.
    */
   private static void readAnimTable(int[] animTable, DataInputStream dis) throws IOException {
      for(int i = 0; i < 7; ++i) {
         animTable[i] = dis.readShort();
      }

   }

   /**
    * Resets the player for a new game and reads roles.dat: HP, SP, attack, defense, the player's
    * animation table, then a count and one table per enemy type. Starting equipment is the items
    * with ids 5 and 12, plus 10 of the item at itemTable index 1, so itemTable and itemCounts must
    * already exist; loadItems calls this after building them.
    */
   private void loadRoles() throws IOException {
      this.player = null;
      this.maxHp = 0;
      this.maxSp = 0;
      this.sp = 0;
      this.weapon = this.getItemById(5);
      this.armor = this.getItemById(12);
      this.itemCounts[1] += 10;
      this.helmet = null;
      this.accessory = null;
      this.playerLevel = 1;
      this.experience = 0;
      this.gold = 3000;
      this.taskName = null;
      this.taskDesc = null;
      this.taskGoal = 0;
      DataInputStream dis = this.openResource("/roles.dat");
      this.player = new Entity();
      this.player.name = "迪诺";
      this.player.hp = dis.readShort();
      this.maxHp = this.player.hp;
      this.sp = dis.readShort();
      this.maxSp = this.sp;
      this.player.attack = dis.readShort();
      this.player.defense = dis.readShort();
      // Equipping after attack and defense are read keeps whatever equip() changes from being
      // overwritten by the file values.
      this.weapon.equip();
      this.armor.equip();
      this.player.animTable = new int[7];
      readAnimTable(this.player.animTable, dis);
      this.player.sprite = this.loadSprite(this.player.animTable[0]);
      this.playerView = new SpriteView(this.player);
      short count = dis.readShort();
      this.enemyAnimTables = new int[count][7];

      for(int i = 0; i < count; ++i) {
         readAnimTable(this.enemyAnimTables[i], dis);
      }

      dis.close();
   }

   /**
    * Returns the cached sprite for id or builds it: the id's row from anis.dat gives the file in
    * animArchive and the image id, the image comes through loadImage, and both ids are stored on
    * the sprite so its owner can release them later.
    */
   private TileMap loadSprite(int id) throws IOException {
      if (this.spriteCache == null) {
         this.spriteCache = new Hashtable();
      }

      Integer key = new Integer(id);
      TileMap sprite;
      if ((sprite = (TileMap)this.spriteCache.get(key)) != null) {
         return sprite;
      } else {
         int index = (Integer)this.animIndexMap.get(key);
         String fileName = this.animNames[index];
         short imageId = this.animImageIds[index];
         Image img = this.loadImage(imageId);
         DataInputStream dis = this.animArchive.openStream(fileName);
         (sprite = new TileMap(dis)).image = img;
         sprite.imageId = imageId;
         sprite.spriteId = id;
         this.spriteCache.put(key, sprite);
         return sprite;
      }
   }

   /**
    * anis.dat is a count followed by records of id, name, a skipped byte, image id and a skipped
    * boolean; the animation data itself is read from anis.pkg through anis.idx.
    */
   private void loadAnimations() throws IOException {
      this.animNames = null;
      this.animImageIds = null;
      if (this.animIndexMap == null) {
         this.animIndexMap = new Hashtable();
      }

      this.animIndexMap.clear();
      DataInputStream dis = this.openResource("/anis.dat");
      short count = dis.readShort();
      this.animNames = new String[count];
      this.animImageIds = new short[count];

      for(int i = 0; i < count; ++i) {
         short id = dis.readShort();
         String name = dis.readUTF();
         this.animNames[i] = name;
         dis.readByte();
         short imageId = dis.readShort();
         this.animImageIds[i] = imageId;
         dis.readBoolean();
         this.animIndexMap.put(new Integer(id), new Integer(i));
      }

      dis.close();
      this.animArchive = new ResourcePack("/anis.idx", "/anis.pkg");
   }

   /**
    * images.dat is a count followed by id, name and a skipped second string per image.
    */
   private void loadImages() throws IOException {
      DataInputStream dis = this.openResource("/images.dat");
      short count = dis.readShort();
      if (this.imageNames == null) {
         this.imageNames = new Hashtable();
      }

      this.imageNames.clear();

      for(int i = 0; i < count; ++i) {
         short id = dis.readShort();
         String name = dis.readUTF();
         dis.readUTF();
         this.imageNames.put(new Integer(id), name);
      }

      dis.close();
      this.imageArchive = new ResourcePack("/imgs.idx", "/imgs.pkg");
   }

   /**
    * Returns the cached image, or decodes it from imageArchive when the name is packed there and
    * caches it. Other names are read as a cipher file with the last three characters replaced by
    * "fs" ("a.png" becomes "/a.fs"), and that image is not cached. Unknown ids give null.
    */
   private Image loadImage(int id) throws IOException {
      if (this.imageCache == null) {
         this.imageCache = new Hashtable();
      }

      Integer key = new Integer(id);
      if (this.imageCache.containsKey(key)) {
         return (Image)this.imageCache.get(key);
      } else {
         String name;
         if ((name = (String)this.imageNames.get(key)) == null) {
            return null;
         } else {
            Image image;
            if (this.imageArchive.entries.containsKey(name)) {
               image = Image.createImage(this.imageArchive.openStream(name));
               this.imageCache.put(key, image);
            } else {
               StringBuffer sb;
               (sb = new StringBuffer("/")).append(name.substring(0, name.length() - 3));
               sb.append("fs");
               String path = sb.toString();
               byte[] data = this.readDecryptedResource(path);
               image = Image.createImage(data, 0, data.length);
            }

            return image;
         }
      }
   }

   private void removeImageCache(int id) {
      this.imageCache.remove(new Integer(id));
   }

   /**
    * Reads a map: a skipped string, tile size, column and row counts, the tile image id, one
    * (source column, source row, transform) triple per cell in column-major order, a second layer
    * that is read and discarded, then a list of blocked cells. Exceptions are rethrown unchecked.
    */
   public final void loadMap(String fileName) {
      try {
         this.currentMapFile = fileName;
         DataInputStream dis = this.openResource(new StringBuffer().append("/").append(fileName).toString());
         dis.readUTF();
         this.tileSize = dis.readByte();
         this.mapCols = dis.readByte();
         this.mapRows = dis.readByte();
         this.mapPixelWidth = this.tileSize * this.mapCols;
         this.mapPixelHeight = this.tileSize * this.mapRows;
         // The old tile image is released before the new one is loaded.
         if (this.tileImageId > 0) {
            this.imageCache.remove(new Integer(this.tileImageId));
         }

         this.tileImageId = dis.readShort();
         this.tileImage = this.loadImage(this.tileImageId);
         this.tileMap = null;
         // Element 3 starts at 0, walkable; the block list sets it to 1.
         this.tileMap = new byte[this.mapCols][this.mapRows][4];

         for (int col = 0; col < this.mapCols; ++col) {
            for (int row = 0; row < this.mapRows; ++row) {
               this.tileMap[col][row][0] = dis.readByte();
               this.tileMap[col][row][1] = dis.readByte();
               this.tileMap[col][row][2] = dis.readByte();
               this.tileMap[col][row][3] = 0;
            }
         }

         // The second layer's short header and triples are consumed only to reach the block list.
         dis.readShort();
         for (int col = 0; col < this.mapCols; ++col) {
            for (int row = 0; row < this.mapRows; ++row) {
               dis.readByte();
               dis.readByte();
               dis.readByte();
            }
         }

         dis.readShort();
         short blockCount = dis.readShort();

         for (int i = 0; i < blockCount; ++i) {
            byte tx = dis.readByte();
            byte ty = dis.readByte();
            dis.readByte();
            // Each blocked cell is given by column and row; the third byte is skipped.
            this.tileMap[tx][ty][3] = 1;
         }

         dis.readByte();
         dis.readBoolean();
         dis.close();
      } catch (Throwable e) {
         throw rethrowUnchecked(e);
      }
   }

   /**
    * Draws one frame for screenState. run() calls it every 100 ms, and some drawing here advances
    * state (story reveal, banner and log timers, page scrolling), so frames also pace those
    * effects.
    */
   public final void paint(Graphics g) {
      g.setFont(BitmapFont.font);
      // Paused: the notice is drawn once, and run() stops repainting until a key clears paused.
      if (this.paused && !this.pausedScreenDrawn) {
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         g.setColor(16777215);
         g.drawString("按任意键继续", 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
         this.pausedScreenDrawn = true;
         return;
      }

      switch (this.screenState) {
         case 0: {
            // Story page: '&' ends a line, '$' ends the page, and lines wrap at 156 pixels.
            if (this.storyVisible) {
               g.setColor(0);
               g.fillRect(0, 0, 176, 204);
               g.setColor(16777215);
               char[] text = this.storyText;
               int lineY = 13;
               int lineW = 0;

               // First pass measures the page height so it can be centred.
               for (int k = this.storyStart; k < text.length; ++k) {
                  char ch;
                  if ((ch = text[k]) == '&') {
                     lineY += 13;
                  } else {
                     if (ch == '$') {
                        break;
                     }

                     int w = this.font.charWidth(ch);
                     if (lineW + w > 156) {
                        lineY += 13;
                        lineW = w;
                     } else {
                        lineW += w;
                     }
                  }
               }

               // Example: 5 lines give lineY 65 and top (204 - 65) / 2 = 69. A page taller than
               // the screen starts at 10 and scrolls up by storyLine instead.
               int top = 204 - lineY >> 1;
               int x = 10;
               int y = top;
               if (top < 10) {
                  y = 10 - this.storyLine;
               }

               int rowW = 0;
               // Second pass draws the revealed characters, storyEnd + 1 of them, wrapping the
               // same way.
               for (int k = 0; k <= this.storyEnd; ++k) {
                  char ch;
                  if ((ch = text[k + this.storyStart]) == '&') {
                     x = 10;
                     y += 13;
                     rowW = 0;
                  } else if (ch != '$') {
                     int w = this.font.charWidth(ch);
                     if (rowW + w > 156) {
                        x = 10;
                        y += 13;
                        rowW = w;
                     } else {
                        rowW += w;
                     }

                     this.font.drawChar(g, ch, x, y);
                     x += this.font.charWidth(ch);
                  }
               }

               // Once the revealed text runs below 184, the page scrolls up one line.
               if (y > 184) {
                  this.storyLine += 13;
               }

               // Every second frame one more character is revealed, stepping over line breaks so
               // they take no time, and never past a '$' or the end.
               ++this.storyTick;
               if (this.storyTick >= 2) {
                  this.storyTick = 0;
                  int pos;
                  if ((pos = this.storyStart + this.storyEnd) < text.length - 1 && text[pos] != '$') {
                     ++pos;
                     for (char next = text[pos]; next == '&'; next = text[pos]) {
                        ++pos;
                        if (pos >= text.length) {
                           break;
                        }
                     }

                     this.storyEnd = pos - this.storyStart;
                  }
               }

               // Arrow at the bottom centre prompts for a key.
               drawFrame(g, this.arrowImage, 0, 0, this.arrowWidth, this.arrowHeight, Sprite.TRANS_ROT270, 88, 204, Graphics.BOTTOM | Graphics.HCENTER);
               break;
            }

            // Fade hides the scene; only the message popup is drawn over it.
            if (this.fadeVisible) {
               g.setColor(this.fadeColor);
               g.fillRect(0, 0, 176, 204);
               this.drawMessage(g);
               break;
            }

            // Offsets everything drawn after it by 3 pixels, down on even ticks and up on odd
            // ones.
            if (this.shaking) {
               ++this.shakeTick;
               if ((this.shakeTick & 1) == 0) {
                  g.translate(0, 3);
               } else {
                  g.translate(0, -3);
               }
            }

            if (this.tileMap != null) {
               // The scroll buffer wraps around, so it is drawn in up to four pieces.
               int screenX = this.scrollOffsetX + this.pixelOffsetX;
               int screenY = this.scrollOffsetY + this.pixelOffsetY;
               // Example: screenX 100 gives stepX 92, so buffer x 100..191 fills screen x 0..91
               // and buffer x 0..83 fills screen x 92..175; rows split the same way with stepY.
               int stepX;
               if ((stepX = scrollPixelW - screenX) > 176) {
                  stepX = 176;
               }

               int stepY;
               if ((stepY = scrollPixelH - screenY) > 204) {
                  stepY = 204;
               }

               if (stepX > 0 && stepY > 0) {
                  drawImageClipped(g, this.scrollBuffer, 0, 0, screenX, screenY, stepX, stepY);
               }

               if (stepX > 0 && 204 - stepY > 0) {
                  drawImageClipped(g, this.scrollBuffer, 0, stepY, screenX, 0, stepX, 204 - stepY);
               }

               if (176 - stepX > 0 && stepY > 0) {
                  drawImageClipped(g, this.scrollBuffer, stepX, 0, 0, screenY, 176 - stepX, stepY);
               }

               if (176 - stepX > 0 && 204 - stepY > 0) {
                  drawImageClipped(g, this.scrollBuffer, stepX, stepY, 0, 0, 176 - stepX, 204 - stepY);
               }
            }

            // Only markers within the view are drawn, relative to the camera; type 0..3 chooses
            // the arrow rotation and anchor.
            for (int k = 0; k < this.markerCount; ++k) {
               int base = k * 3;
               int markerX = this.markers[base];
               int markerY = this.markers[base + 1];
               int markerType = this.markers[base + 2];
               if (markerX >= this.cameraX && markerX <= this.cameraX + 176 && markerY >= this.cameraY && markerY <= this.cameraY + 204) {
                  int arrowX = markerX - this.cameraX;
                  int arrowY = markerY - this.cameraY;
                  this.blinkState = this.blinkState == 0 ? 2 : 0;
                  switch (markerType) {
                     case 0:
                        drawFrame(g, this.arrowImage, 0, 0, this.arrowWidth, this.arrowHeight, Sprite.TRANS_ROT90, arrowX, arrowY, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                     case 1:
                        drawFrame(g, this.arrowImage, 0, 0, this.arrowWidth, this.arrowHeight, Sprite.TRANS_ROT270, arrowX, arrowY, Graphics.TOP | Graphics.HCENTER);
                        break;
                     case 2:
                        drawFrame(g, this.arrowImage, 0, 0, this.arrowWidth, this.arrowHeight, Sprite.TRANS_NONE, arrowX, arrowY - (this.arrowHeight >> 1), Graphics.TOP | Graphics.LEFT);
                        break;
                     case 3:
                        drawFrame(g, this.arrowImage, 0, 0, this.arrowWidth, this.arrowHeight, Sprite.TRANS_MIRROR, arrowX, arrowY - (this.arrowHeight >> 1), Graphics.TOP | Graphics.RIGHT);
                        break;
                     default:
                        break;
                  }
               }
            }

            // In combat the player's bar is 40 pixels at full HP: 40 * hp / maxHp, so 150 of 200
            // gives 30. The boss bar uses the same scale.
            if (!this.peaceMode) {
               g.setColor(16711680);
               this.font.drawString(g, "HP", 0, 0, Graphics.TOP | Graphics.LEFT);
               g.setColor(12268303);
               g.fillRect(16, 2, 40 * this.player.hp / this.maxHp, 6);
               g.setColor(16776960);
               g.drawRect(16, 2, 40, 6);
               if (this.bossEnemy != null) {
                  int bossBar = 40 * this.bossEnemy.hp / this.bossEnemy.maxHp;
                  g.setColor(16711680);
                  this.font.drawString(g, "BOSS", 68, 192, Graphics.BOTTOM | Graphics.LEFT);
                  g.setColor(12268303);
                  g.fillRect(68, 194, bossBar, 6);
                  g.setColor(16776960);
                  g.drawRect(68, 194, 40, 6);
               }
            }

            // Views are drawn in world's list order, each relative to the camera.
            if (this.world != null) {
               int camX = this.cameraX;
               int camY = this.cameraY;
               for (KeyNode node = this.world.head; node != null; node = node.next) {
                  for (SpriteView view = node.head; view != null; view = view.next) {
                     view.draw(g, camX, camY);
                  }
               }
            }

            // Damage numbers are drawn at their recorded map position; tickDamage runs once per
            // frame while one is shown.
            if (this.player.showDamage) {
               g.setColor(16711680);
               this.font.drawString(g, Integer.toString(this.player.damageValue), this.player.damageX - this.cameraX, this.player.damageY - this.cameraY, Graphics.TOP | Graphics.LEFT);
               this.player.tickDamage();
            }

            g.setColor(16776960);
            Enumeration enemyList = this.enemies.elements();

            while (enemyList.hasMoreElements()) {
               Npc enemy;
               if ((enemy = (Npc)enemyList.nextElement()).showDamage) {
                  this.font.drawString(g, Integer.toString(enemy.damageValue), enemy.damageX - this.cameraX, enemy.damageY - this.cameraY, Graphics.TOP | Graphics.LEFT);
                  enemy.tickDamage();
               }
            }

            if (this.bannerVisible) {
               g.setColor(16776960);
               this.font.drawString(g, this.bannerText, 176 - this.bannerWidth >> 1, 18, Graphics.TOP | Graphics.LEFT);
               ++this.bannerTimer;
               if (this.bannerTimer >= 100) {
                  this.bannerVisible = false;
                  this.bannerTimer = 0;
               }
            }

            // The message log is centred vertically: n lines start at (204 - 13n) / 2. Entries are
            // drawn from messageLogStart round the ring, and each is cleared after 20 frames.
            int logCount = 0;
            for (int k = 0; k < 10; ++k) {
               if (this.messageLog[k] != null) {
                  ++logCount;
               }
            }

            int logY = 204 - logCount * 13 >> 1;
            int logIndex = this.messageLogStart;
            g.setColor(16720896);

            for (int k = 0; k < 10; ++k) {
               String line;
               if ((line = this.messageLog[logIndex]) != null) {
                  int width = this.font.stringWidth(line);
                  this.font.drawString(g, line, 176 - width >> 1, logY, Graphics.TOP | Graphics.LEFT);
                  logY += 13;
                  ++this.messageLogTimers[logIndex];
                  if (this.messageLogTimers[logIndex] >= 20) {
                     this.messageLog[logIndex] = null;
                     this.messageLogTimers[logIndex] = 0;
                  }
               }

               if (++logIndex >= 10) {
                  logIndex = 0;
               }
            }

            // messageLogStart moves to the entry with the largest timer, the oldest, so the next
            // frame starts from it.
            int longest = 0;
            for (int k = 0; k < 10; ++k) {
               if (this.messageLog[k] != null && longest < this.messageLogTimers[k]) {
                  longest = this.messageLogTimers[k];
                  this.messageLogStart = k;
               }
            }

            // Soft-key labels for normal play, the purchase question, or a single label while the
            // game-over or game-end message waits.
            if (!this.gameOverShown && !this.gameEndShown) {
               if (this.confirmPurchase) {
                  this.drawSoftKeysDefault(g, "确认", "返回主菜单");
               } else {
                  this.drawSoftKeys(g, "系统", "菜单", 0);
               }
            } else {
               this.drawSoftKeysDefault(g, null, "返回");
            }

            // Text box: two lines per page under the title, starting at segment textRow, offset
            // textCol. Drawing stops at the third line or the end of the text, and the stop point
            // goes into textEndRow/textEndCol for the next key press.
            if (this.textBoxVisible) {
               if (this.textBoxVisible) {
                  int top = 204 - defaultBgColor - 2;
                  g.setColor(2894105);
                  g.fillRect(0, top, 176, defaultBgColor + 1);
                  g.setColor(16777215);
                  g.drawRect(0, top, 175, defaultBgColor);
                  g.setColor(15658496);
                  this.font.drawChars(g, this.textBoxTitle, 0, this.textBoxTitle.length, 3, top + 4);
                  int baseY = top + 4;
                  int lines = 0;
                  int seg = this.textRow;
                  int col = this.textCol;
                  int penX = 0;
                  int penY = 16;
                  g.setColor(this.textSegColor[seg]);

                  while (true) {
                     if (lines >= 2) {
                        this.textEndRow = seg;
                        this.textEndCol = col;
                        break;
                     }

                     char ch = this.textBoxChars[this.textSegStart[seg] + col];
                     int width = this.font.charWidth(ch);
                     // Wrap at 174 pixels with 14-pixel line spacing.
                     if (penX + width > 174) {
                        penX = 0;
                        penY += 14;
                        if (++lines >= 2) {
                           this.textEndRow = seg;
                           this.textEndCol = col;
                           break;
                        }
                     }

                     this.font.drawChar(g, ch, penX + 3, penY + baseY);
                     penX += width;
                     ++col;
                     // End of a segment: a break forces a new line and the next segment sets its
                     // colour. A textEndRow past the last segment marks the whole text as shown.
                     if (col >= this.textSegLength[seg]) {
                        col = 0;
                        if (this.textSegBreak[seg]) {
                           penX = 0;
                           penY += 14;
                           ++lines;
                        }

                        ++seg;
                        if (seg >= this.textCount) {
                           this.textEndRow = seg;
                           break;
                        }

                        g.setColor(this.textSegColor[seg]);
                     }
                  }
               }
            }

            // Shop: a 3×2 grid of 37×24 cells from (36, 29), starting at shopItemScroll, with
            // shopItemCursor highlighted. Every cell centres its icon using the first item's icon
            // size.
            if (this.shopVisible) {
               int iconW = this.itemTable[0].iconW;
               int iconH = this.itemTable[0].iconH;
               drawFrameBorder(g);
               int idx = this.shopItemScroll;
               int row = 0;
               int col = 0;

               while (idx < this.shopItems.length) {
                  if (idx == this.shopItemCursor) {
                     g.setColor(16711935);
                  } else {
                     g.setColor(15455394);
                  }

                  int rectX = 36 + col * 37;
                  int rectY = 29 + row * 24;
                  g.drawRect(rectX, rectY, 20, 19);
                  g.setColor(6908482);
                  g.fillRect(rectX + 1, rectY + 1, 19, 18);
                  int iconX = rectX + 1 + (19 - iconW >> 1);
                  int iconY = rectY + 1 + (18 - iconH >> 1);
                  Script shopItem = this.getItemById(this.shopItems[idx]);
                  drawImageClipped(g, this.itemIcons, iconX, iconY, shopItem.iconX, shopItem.iconY, shopItem.iconW, shopItem.iconH);
                  ++idx;
                  // Three cells per row and two rows per page; the loop ends after 6 cells or at
                  // the last item.
                  if (++col < 3) {
                     continue;
                  }

                  col = 0;
                  if (++row >= 2) {
                     break;
                  }
               }

               // Below the grid: the selected item's details and current gold, then the scroll bar
               // and, during a purchase, a popup chosen by purchaseDone or by whether gold covers
               // the price.
               Script selected = this.getItemById(this.shopItems[this.shopItemCursor]);
               int currentY = this.drawItemInfo(g, selected, 105, true);
               this.font.drawString(g, new StringBuffer().append("现有:").append(this.gold).append("金").toString(), 20, currentY, Graphics.TOP | Graphics.LEFT);
               this.drawSoftKeysDefault(g, "确定", "返回");
               this.drawScrollBar(g, this.shopItems.length, this.shopItemCursor);
               if (this.purchaseStarted) {
                  if (this.purchaseDone) {
                     this.drawPopup(g, "购买成功！");
                  } else if (this.gold >= selected.price) {
                     this.drawPopup(g, "您确定要购买吗？");
                  } else {
                     this.drawPopup(g, "您的钱不够。");
                  }
               }
            }

            // Choice and message popups are drawn last so they sit on top.
            if (this.choiceVisible) {
               this.drawChoice(g);
            }

            if (this.messageVisible) {
               this.drawMessage(g);
            }
            return;
         }
         case 1:
            switch (this.subState) {
               // Title menu: one entry at a time between two arrows; left and right step
               // mainMenuIndex in keyPressed.
               case 0: {
                  g.setColor(0);
                  g.fillRect(0, 0, 176, 204);
                  g.setColor(16777215);
                  g.fillRect(0, 8, 176, 188);
                  Rect frame = this.titleSprite.getFrameRect(0, 0);
                  int frameW = frame.getWidth();
                  this.titleSprite.draw(g, 0, 0, (176 - frameW >> 1) + (frameW >> 1), 60);
                  g.setColor(4474437);
                  g.fillRect(0, 174, 176, 19);
                  g.setColor(15788682);
                  int index = this.mainMenuIndex;
                  String label;
                  // With the link entry, index length - 1 shows linkTitle and the index after it
                  // shows the final normal entry, matching keyPressed.
                  if (this.hasSmsBilling && index == mainMenuItems.length - 1) {
                     label = this.linkTitle;
                  } else if (this.hasSmsBilling && index == mainMenuItems.length) {
                     label = mainMenuItems[index - 1];
                  } else {
                     label = mainMenuItems[this.mainMenuIndex];
                  }

                  int labelX = 176 - this.font.stringWidth(label) >> 1;
                  this.font.drawString(g, label, labelX, 179, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(this.arrowImage, 20, 178, 0);
                  drawFrame(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), Sprite.TRANS_MIRROR, 156 - this.arrowImage.getWidth(), 178, 0);
                  break;
               }
               // Task page: progress is getVar(taskDesc). A goal of 1 works as a flag, any
               // non-zero value counting as done; larger goals show value/goal until reached.
               // Example: value 3, goal 5 shows "3/5".
               case 1: {
                  drawFrameBorder(g);
                  g.setColor(15521187);
                  this.font.drawString(g, "任务提示：", 14, 20, Graphics.TOP | Graphics.LEFT);
                  if (this.taskName != null) {
                     g.setColor(16776960);
                     int y2 = this.font.drawWrapped(g, this.taskName, 14, 36, 148) + 36;
                     int taskValue = this.getVar(this.taskDesc);
                     g.setColor(15521187);
                     this.font.drawWrapped(g, "完成情况：", 14, y2, 148);
                     y2 += 16;
                     g.setColor(16711680);
                     if (this.taskGoal == 1) {
                        if (taskValue == 0) {
                           this.font.drawWrapped(g, "未完成", 14, y2, 148);
                        } else {
                           this.font.drawWrapped(g, "已完成", 14, y2, 148);
                        }
                     } else if (taskValue < this.taskGoal) {
                        this.font.drawWrapped(g, new StringBuffer().append(taskValue).append("/").append(this.taskGoal).toString(), 14, y2, 148);
                     } else {
                        this.font.drawWrapped(g, "已完成", 14, y2, 148);
                     }
                  }

                  this.drawSoftKeysDefault(g, null, "返回");
                  break;
               }
               // Pause menu, with the back-to-title question on top when requested.
               case 2:
                  this.drawOptionList(g, pauseMenuItems, this.menuCursor);
                  if (this.confirmMainMenu) {
                     this.drawPopup(g, "确定要返回主菜单吗?");
                  }
                  break;
               case 3:
                  this.drawOptionList(g, statusMenuItems, this.menuCursor);
                  break;
               // Attribute page: portrait plus level, HP, attack, defense and gold.
               case 4:
                  drawFrameBorder(g);
                  this.drawStatusPanel(g);
                  g.setColor(16111012);
                  this.font.drawString(g, new StringBuffer().append("lv").append(this.playerLevel).toString(), 24, 89, Graphics.TOP | Graphics.LEFT);
                  this.font.drawString(g, "HP：", 24, 102, Graphics.TOP | Graphics.LEFT);
                  this.font.drawString(g, new StringBuffer().append(this.player.hp).append("/").append(this.maxHp).toString(), 60, 102, Graphics.TOP | Graphics.LEFT);
                  this.font.drawString(g, "攻击：", 24, 115, Graphics.TOP | Graphics.LEFT);
                  this.font.drawString(g, Integer.toString(this.player.attack), 60, 115, Graphics.TOP | Graphics.LEFT);
                  this.font.drawString(g, "防御：", 24, 128, Graphics.TOP | Graphics.LEFT);
                  this.font.drawString(g, Integer.toString(this.player.defense), 60, 128, Graphics.TOP | Graphics.LEFT);
                  this.font.drawString(g, "金币：", 24, 141, Graphics.TOP | Graphics.LEFT);
                  g.setColor(14206560);
                  this.font.drawString(g, Integer.toString(this.gold), 60, 141, Graphics.TOP | Graphics.LEFT);
                  this.drawSoftKeysDefault(g, null, "返回");
                  break;
               // Equipment page: weapon and armor slots, with details of the one under shopCursor.
               case 5: {
                  drawFrameBorder(g);
                  this.drawStatusPanel(g);
                  this.drawItemSlot(g, this.weapon, 0, 16, 56);
                  this.drawItemSlot(g, this.armor, 1, 139, 56);
                  Script equipped = null;
                  switch (this.shopCursor) {
                     case 0:
                        equipped = this.weapon;
                        break;
                     case 1:
                        equipped = this.armor;
                        break;
                     default:
                        break;
                  }

                  this.drawItemInfo(g, equipped, 105, false);
                  this.drawSoftKeysDefault(g, "更换", "返回");
                  break;
               }
               case 6:
                  this.drawItemList(g);
                  break;
               case 7:
                  drawFrameBorder(g);
                  g.setColor(15788682);
                  this.font.drawString(g, "您要打开声音吗?", 88, 68, Graphics.TOP | Graphics.HCENTER);
                  this.drawSoftKeysDefault(g, "打开", "关闭");
                  break;
               case 8:
                  this.drawTitledPage(g, "帮助", helpText, '&');
                  this.drawSoftKeysDefault(g, null, "返回");
                  break;
               case 9:
                  this.drawTitledPage(g, "关于我们", this.aboutText, '|');
                  this.drawSoftKeysDefault(g, null, "返回");
                  break;
               // SMS prompt: after a result, its text in a popup; in mode 2 the send label stays
               // hidden until the prompt has been read to the end.
               case 10:
                  this.drawScrollText(g, "提示", this.smsPrompt, '|');
                  if (this.smsResultShown) {
                     this.drawPopup(g, this.smsResultText);
                     this.drawSoftKeysDefault(g, "确定", "返回");
                  } else if (Globals.mode == 2 && !this.smsReady) {
                     this.drawSoftKeysDefault(g, null, this.rightSoftLabel);
                  } else {
                     this.drawSoftKeysDefault(g, this.leftSoftLabel, this.rightSoftLabel);
                  }
                  break;
               case 11:
                  this.drawSaveSlots(g);
                  break;
               case 12:
                  this.drawTitledPage(g, "链接", this.linkMessage, '|');
                  this.drawSoftKeysDefault(g, "确定", "返回");
                  break;
               default:
                  break;
            }
            return;
         // Loading screen: a growing run of loadingText characters.
         case 2:
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            g.setColor(16777215);
            this.font.drawChars(g, this.loadingText, 0, this.splashFrame + 3, 10, 165);
            return;
         // Logo splash: each image shows for 20 frames, centred.
         case 3: {
            Image splash = this.images[this.splashTick / 20];
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 204);
            g.drawImage(splash, 88, 204 - splash.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Draws frame 0 of the player's animation entry 1; the x works out to about 88 for any frame
    * width, and y is the frame height plus 35.
    */
   private void drawStatusPanel(Graphics g) {
      int anim = this.player.animTable[1];
      Rect frame = this.player.sprite.getFrameRect(anim, 0);
      int width = frame.getWidth();
      int height = frame.bottom - frame.top;
      this.player.sprite.draw(g, anim, 0, (176 - width >> 1) + (width >> 1), height + 35);
   }

   /**
    * Draws an equipment cell at x with its y fixed at 56, highlighted when shopCursor equals slot,
    * with the item's icon centred inside when something is equipped.
    */
   private void drawItemSlot(Graphics g, Script item, int slot, int x, int y) {
      if (this.shopCursor == slot) {
         g.setColor(16711935);
      } else {
         g.setColor(15455394);
      }

      g.drawRect(x, 56, 20, 19);
      g.setColor(6908482);
      g.fillRect(x + 1, 57, 19, 18);
      if (item != null) {
         int drawX = x + 1 + (19 - item.iconW >> 1);
         int drawY = 57 + (18 - item.iconH >> 1);
         drawImageClipped(g, this.itemIcons, drawX, drawY, item.iconX, item.iconY, item.iconW, item.iconH);
      }

   }

   /**
    * Same 3×2 grid as the shop, over visibleItems from itemScroll; cells past the list are drawn
    * empty. The cursor cell's position is kept to place the use/cancel popup beside it.
    */
   private void drawItemList(Graphics g) {
      int iconW = this.itemTable[0].iconW;
      int iconH = this.itemTable[0].iconH;
      int menuX = 0;
      int menuY = 0;
      drawFrameBorder(g);
      int idx = this.itemScroll;
      int row = 0;
      int col = 0;
      int end = idx + 6;

      while (idx < end) {
         if (idx == this.itemCursor) {
            g.setColor(16711935);
         } else {
            g.setColor(15455394);
         }

         int rectX = 36 + col * 37;
         int rectY = 29 + row * 24;
         if (idx == this.itemCursor) {
            menuX = rectX + 10;
            menuY = rectY + 10;
         }

         g.drawRect(rectX, rectY, 20, 19);
         g.setColor(6908482);
         g.fillRect(rectX + 1, rectY + 1, 19, 18);
         int iconX = rectX + 1 + (19 - iconW >> 1);
         int iconY = rectY + 1 + (18 - iconH >> 1);
         if (this.visibleItems != null && idx < this.visibleItems.length) {
            Script item = this.itemTable[this.visibleItems[idx]];
            drawImageClipped(g, this.itemIcons, iconX, iconY, item.iconX, item.iconY, item.iconW, item.iconH);
         }

         ++idx;
         if (++col < 3) {
            continue;
         }

         col = 0;
         if (++row >= 2) {
            break;
         }
      }

      // Details and owned count of the selected item.
      if (this.visibleItems != null && this.visibleItems.length > this.itemCursor) {
         idx = this.visibleItems[this.itemCursor];
         this.drawItemInfo(g, this.itemTable[idx], 105, false);
         g.setColor(11184640);
         this.font.drawString(g, new StringBuffer().append("*").append(this.itemCounts[idx]).toString(), 90, 105, Graphics.TOP | Graphics.LEFT);
      }

      this.drawSoftKeysDefault(g, "选择", "返回");
      this.drawScrollBar(g, this.visibleItems.length, this.itemCursor);
      // Use/cancel popup: the first label depends on whether the item is type 0, and the
      // highlighted row follows itemMenuUseSelected.
      if (this.itemMenuVisible) {
         if (this.visibleItems != null && this.visibleItems.length > 0) {
            int slot = this.visibleItems[this.itemCursor];
            if (this.itemCounts[slot] == 0) {
               this.drawPopup(g, "您目前没有这个物品");
            } else {
               Script item = this.itemTable[slot];
               String useLabel = "装备";
               if (item.type == 0) {
                  useLabel = "使用";
               }

               String cancelLabel = "取消";
               int width = this.font.stringWidth(useLabel) + 8;
               g.setColor(0);
               g.drawRect(menuX, menuY, width, 29);
               g.setColor(16509866);
               g.drawRect(menuX + 1, menuY + 1, width - 2, 27);
               if (this.itemMenuUseSelected) {
                  g.setColor(13154642);
               } else {
                  g.setColor(5329243);
               }

               g.fillRect(menuX + 2, menuY + 2, width - 3, 13);
               if (this.itemMenuUseSelected) {
                  g.setColor(16777215);
               } else {
                  g.setColor(0);
               }

               this.font.drawString(g, useLabel, menuX + 4, menuY + 3, Graphics.TOP | Graphics.LEFT);
               if (!this.itemMenuUseSelected) {
                  g.setColor(13154642);
               } else {
                  g.setColor(5329243);
               }

               g.fillRect(menuX + 2, menuY + 2 + 13, width - 3, 13);
               if (!this.itemMenuUseSelected) {
                  g.setColor(16777215);
               } else {
                  g.setColor(0);
               }

               this.font.drawString(g, cancelLabel, menuX + 4, menuY + 3 + 13, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      // The warning text depends on whether idx is a type 0 item: that case comes from opening a
      // consumable from the equipment page, the other from a level too low, as set in keyPressed.
      if (this.itemWarningVisible) {
         if (this.itemTable[idx].type == 0) {
            this.drawPopup(g, "该物品无法装备!");
            return;
         }

         this.drawPopup(g, "等级不足，无法使用!");
      }
   }

   /**
    * Four slots 41 pixels apart from y 33, numbered when used; the boss-fight and save/load popups
    * sit on top.
    */
   private void drawSaveSlots(Graphics graphics) {
      drawFrameBorder(graphics);
      int y = 33;

      for(int slot = 0; slot < 4; ++slot) {
         String label;
         if (this.saveSlotUsed[slot]) {
            label = new StringBuffer().append("存档").append(slot + 1).toString();
         } else {
            label = "空存档";
         }

         int x = 176 - this.font.stringWidth(label) >> 1;
         if (slot == this.menuCursor) {
            graphics.setColor(4474437);
            graphics.fillRect(1, y - 1, 174, 14);
            graphics.setColor(15788682);
         } else {
            graphics.setColor(10263708);
         }

         this.font.drawString(graphics, label, x, y, Graphics.TOP | Graphics.LEFT);
         y += 41;
      }

      if (this.bossBlocksSave) {
         this.drawPopup(graphics, "BOSS战中不能存档");
      }

      if (this.saveEmpty) {
         if (this.saveIsSave) {
            this.drawPopup(graphics, "保存完毕");
         } else {
            this.drawPopup(graphics, "存档为空");
         }
      }

      this.drawSoftKeysDefault(graphics, "确定", "返回");
   }

   /**
    * Spaces options evenly in the 194-pixel frame: gap = (194 - 13n) / (n + 1). With 5 options the
    * gap is 21, so rows sit at y 26, 60, 94, 128 and 162.
    */
   private void drawOptionList(Graphics graphics, String[] options, int cursorIdx) {
      drawFrameBorder(graphics);
      int gap = (194 - 13 * options.length) / (options.length + 1);
      int y = gap + 5;

      for (int i = 0; i < options.length; ++i) {
         String sel = options[i];
         int x = 176 - this.font.stringWidth(sel) >> 1;
         if (i == cursorIdx) {
            graphics.setColor(4474437);
            graphics.fillRect(1, y - 1, 174, 14);
            graphics.setColor(15788682);
         } else {
            graphics.setColor(10263708);
         }

         this.font.drawString(graphics, sel, x, y, Graphics.TOP | Graphics.LEFT);
         y += gap + 13;
      }

      this.drawSoftKeysDefault(graphics, "确定", "返回");
   }

   /**
    * Draws name, an optional price or level line and the effect list from y 105. Level 0 is shown
    * as 1; consumables (type 0) show no level, and with showPrice every item shows its price.
    */
   private int drawItemInfo(Graphics graphics, Script item, int baseY, boolean showPrice) {
      if (item == null) {
         return 0;
      }

      graphics.setColor(8337663);
      int y = 105;
      this.font.drawString(graphics, item.name, 20, 105, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(15914660);
      String priceText = null;
      int itemLevel;
      if ((itemLevel = item.level) == 0) {
         itemLevel = 1;
      }

      if (showPrice) {
         if (item.type == 0) {
            priceText = new StringBuffer().append(item.price).append(" 金 ").toString();
         } else {
            priceText = new StringBuffer().append(item.price).append(" 金 lv").append(itemLevel).toString();
         }
      } else if (item.type != 0) {
         priceText = new StringBuffer().append("lv").append(itemLevel).toString();
      }

      if (priceText != null) {
         y += 13;
         this.font.drawString(graphics, priceText, 20, 118, Graphics.TOP | Graphics.LEFT);
      }

      StringBuffer sb = new StringBuffer();

      // Each effect type becomes a short label, joined by spaces.
      for (int i = 0; i < item.effectCount; ++i) {
         int effect = item.effectTypes[i];
         int amount = item.effectValues[i];
         String desc;
         switch (effect) {
            case 0:
               desc = new StringBuffer().append("HP+").append(amount).toString();
               break;
            case 1:
               desc = "HP补满";
               break;
            case 2:
               desc = new StringBuffer().append("MP+").append(amount).toString();
               break;
            case 3:
               desc = "MP补满";
               break;
            case 4:
               desc = new StringBuffer().append("HP上限+").append(amount).toString();
               break;
            case 5:
               desc = new StringBuffer().append("MP上限+").append(amount).toString();
               break;
            case 6:
               desc = new StringBuffer().append("攻击+").append(amount).toString();
               break;
            case 7:
               desc = new StringBuffer().append("防御+").append(amount).toString();
               break;
            default:
               desc = null;
         }

         sb.append(desc);
         sb.append(' ');
      }

      // Returns 144 with a price or level line and 131 without, where the shop draws the gold
      // line.
      y += 13;
      this.font.drawString(graphics, sb.toString(), 20, y, Graphics.TOP | Graphics.LEFT);
      y += 13;
      return y;
   }

   /**
    * Counts wrapped lines by summing character widths. Example: 12-pixel characters at width 80
    * fit 6 per line, so 10 characters take 2 lines. Separators such as '&' are measured like any
    * other character.
    */
   private int countTextLines(String s, int maxWidth) {
      char[] chars = s.toCharArray();
      int lines = 1;
      int lineW = 0;

      for (int i = 0; i < chars.length; i++) {
         int w = this.font.charWidth(chars[i]);
         if (lineW + w > maxWidth) {
            lines++;
            lineW = w;
         } else {
            lineW += w;
         }
      }
      return lines;
   }

   /**
    * A 100-pixel-wide box centred on the screen, tall enough for the wrapped text: 2 lines make it
    * 36 high at top 84.
    */
   private void drawPopup(Graphics graphics, String text) {
      int lineCount = this.countTextLines(text, 80);
      int height = lineCount * 13 + 10;
      int top = 204 - height >> 1;
      graphics.setColor(16777215);
      graphics.drawRect(38, top, 99, height - 1);
      graphics.setColor(2698265);
      graphics.fillRect(39, top + 1, 98, height - 2);
      graphics.setColor(15658496);
      this.font.drawWrapped(graphics, text, 48, top + 1 + 5, 80);
   }

   /**
    * Drawn only with more than two rows of 3 items. Thumb height is 48 / rows, at least 5, and its
    * top follows the cursor's row. Example: 10 items give 4 rows and a 12-pixel thumb, and cursor
    * 7, row 2, puts it at 24.
    */
   private void drawScrollBar(Graphics graphics, int totalItems, int cursor) {
      if (totalItems > 6) {
         int rows;
         if ((rows = totalItems / 3) * 3 < totalItems) {
            ++rows;
         }

         graphics.setColor(0);
         graphics.drawRect(170, 5, 5, 48);
         graphics.setColor(11184810);
         graphics.fillRect(171, 6, 3, 46);
         int thumbH;
         if ((thumbH = 48 / rows) < 5) {
            thumbH = 5;
         }

         int thumbY;
         if ((thumbY = cursor / 3 * 48 / rows) > 48 - thumbH) {
            thumbY = 48 - thumbH;
         }

         graphics.setColor(5592405);
         graphics.fillRect(171, thumbY + 5, 3, thumbH);
      }

   }

   /**
    * Looks up by item id through binarySearchItem, which relies on itemTable being sorted by id.
    */
   private Script getItemById(int id) {
      return this.itemTable[this.binarySearchItem(id, 0, this.itemTable.length - 1)];
   }

   private int findItemIndex(int id) {
      return this.binarySearchItem(id, 0, this.itemTable.length - 1);
   }

   /**
    * Checks both ends and the middle each round, then narrows past the middle and also drops the
    * other end, already checked. Example: ids {1, 3, 5, 7, 9}, looking for 7: the ends and the
    * middle 5 miss, the range becomes index 3..3, and 7 is found. An absent id yields 0, the first
    * item.
    */
   private int binarySearchItem(int id, int low, int high) {
      while (low <= high) {
         if (this.itemTable[low].id == id) {
            return low;
         }
         if (this.itemTable[high].id == id) {
            return high;
         }

         int mid = low + high >> 1;
         if (this.itemTable[mid].id == id) {
            return mid;
         }

         if (this.itemTable[mid].id > id) {
            high = mid - 1;
            low++;
         } else {
            high--;
            low = mid + 1;
         }
      }
      return 0;
   }

   /**
    * rightLabel goes in the bottom-left box and leftLabel in the bottom-right one; each box is the
    * text width plus 4, at least 30, in two colour halves with a frame. paddingY lifts both boxes
    * from the bottom edge.
    */
   private void drawSoftKeys(Graphics g, String leftLabel, String rightLabel, int paddingY) {
      if (rightLabel != null) {
         int rightW = this.font.stringWidth(rightLabel) > 30 ? this.font.stringWidth(rightLabel) + 4 : 30;
         g.setColor(4474437);
         g.fillRect(2, 204 - paddingY - 13 - 2, rightW, 7);
         g.setColor(4671090);
         g.fillRect(2, 204 - paddingY - 13 + 5, rightW, 7);
         g.setColor(11108935);
         g.drawRect(2, 204 - paddingY - 13 - 2, rightW, 14);
         g.setColor(15788682);
         this.font.drawString(g, rightLabel, 5, 204 - paddingY - 13, Graphics.TOP | Graphics.LEFT);
      }

      if (leftLabel != null) {
         int leftW = this.font.stringWidth(leftLabel) > 30 ? this.font.stringWidth(leftLabel) + 4 : 30;
         g.setColor(4474437);
         g.fillRect(174 - leftW, 204 - paddingY - 13 - 2, leftW, 7);
         g.setColor(4671090);
         g.fillRect(174 - leftW, 204 - paddingY - 13 + 5, leftW, 7);
         g.setColor(11108935);
         g.drawRect(174 - leftW, 204 - paddingY - 13 - 2, leftW, 14);
         g.setColor(15788682);
         this.font.drawString(g, leftLabel, 173, 204 - paddingY - 13, Graphics.TOP | Graphics.RIGHT);
      }

   }

   private void drawSoftKeysDefault(Graphics g, String leftLabel, String rightLabel) {
      this.drawSoftKeys(g, leftLabel, rightLabel, 5);
   }

   /**
    * Draws the width×height region at (srcX, srcY) of image at (x, y) by clipping, then resets the
    * clip to the full screen; callers drawing into the larger buffer reset their own clip
    * afterwards.
    */
   private static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 0);
      g.setClip(0, 0, 176, 204);
   }

   /**
    * Dark panel with a two-tone band at top and bottom, used behind every menu page.
    */
   private static void drawFrameBorder(Graphics g) {
      g.setColor(0);
      g.drawRect(0, 0, 175, 203);
      g.setColor(11181704);
      g.fillRect(1, 1, 174, 3);
      g.fillRect(1, 200, 174, 3);
      g.setColor(13484202);
      g.drawLine(1, 4, 174, 4);
      g.drawLine(1, 199, 174, 199);
      g.setColor(3091758);
      g.fillRect(1, 5, 174, 194);
   }

   /**
    * Opens the story on its first page with one character revealed; paint reveals more every
    * second frame, and keyPressed pages through and resumes callback after the end.
    */
   public final void showStory(ScriptRunner callback, char[] text) {
      this.storyVisible = true;
      this.storyText = text;
      this.storyStart = 0;
      this.storyEnd = 0;
      this.storyLine = 0;
      this.completeCallback = callback;
   }

   /**
    * callback resumes after delay milliseconds of frames in which the world updates, 100 per
    * frame; open overlays such as a text box hold the countdown.
    */
   public final void startWait(ScriptRunner callback, int delay) {
      this.completeCallback = callback;
      this.waitTimer = delay;
   }

   /**
    * Draws a title and a body broken at pageBreak and at 172 pixels, clipped to the frame. If the
    * body does not fit, textScrollPos grows by a pixel each frame so the page scrolls up on its
    * own; once the last drawn line is above the top it starts again from 0.
    */
   private void drawTitledPage(Graphics graphics, String title, String body, char pageBreak) {
      drawFrameBorder(graphics);
      graphics.setClip(1, 5, 174, 179);
      graphics.setColor(15788682);
      int y = 15 - this.textScrollPos;
      int titleX = 176 - this.font.stringWidth(title) >> 1;
      this.font.drawString(graphics, title, titleX, y, Graphics.TOP | Graphics.LEFT);
      y += 13;
      int x = 2;
      char[] chars = body.toCharArray();
      int drawn = 0;

      for (int i = 0; i < chars.length; ++i) {
         char ch;
         if ((ch = chars[i]) == pageBreak) {
            x = 2;
            y += 13;
            ++drawn;
         } else {
            int width;
            if ((width = this.font.charWidth(ch)) + x > 172) {
               x = 2;
               y += 13;
            }

            if (y > 169) {
               break;
            }

            this.font.drawChar(graphics, chars[i], x, y);
            ++drawn;
            x += width;
         }
      }

      graphics.setClip(0, 0, 176, 204);
      // drawn counts break characters too, so it equals the body length only when everything was
      // drawn.
      if (drawn == chars.length) {
         return;
      }

      if (y < 0) {
         this.textScrollPos = 0;
         return;
      }

      ++this.textScrollPos;
   }

   /**
    * SMS prompt page: lines break at '|' and at 162 pixels, and textScrollPos moves only by keys.
    */
   private void drawScrollText(Graphics graphics, String title, String body, char separator) {
      drawFrameBorder(graphics);
      graphics.setColor(11184640);
      int titleX = 176 - this.font.stringWidth(title) >> 1;
      this.font.drawString(graphics, title, titleX, 13, Graphics.TOP | Graphics.LEFT);
      int y = 15 - this.textScrollPos;
      y += 13;
      graphics.setClip(1, 25, 174, 159);
      int x = 2;
      char[] chars = body.toCharArray();
      int index;

      for (index = 0; index < chars.length; ++index) {
         char ch;
         if ((ch = chars[index]) == '|') {
            x = 2;
            y += 13;
         } else {
            int width;
            if ((width = this.font.charWidth(ch)) + x > 162) {
               x = 2;
               y += 13;
            }

            if (y > 199) {
               break;
            }

            this.font.drawChar(graphics, chars[index], x, y);
            x += width;
         }
      }

      // Scroll track with arrows at both ends and a marker placed by how far through the body
      // drawing stopped.
      graphics.drawRect(164, 25, 8, 154);
      drawArrow(graphics, 168, 27, 165, 33, 171, 33);
      drawArrow(graphics, 168, 177, 165, 171, 171, 171);
      graphics.fillRect(166, 134 * (index - 70) / (chars.length - 70) + 35, 5, 2);
      graphics.setClip(0, 0, 176, 204);
      // When the last line drawn sits at or above 174 the whole prompt has been seen:
      // down-scrolling stops and smsReady allows sending.
      if (y <= 174) {
         this.canDrink = true;
         this.smsReady = true;
         return;
      }

      this.canDrink = false;
   }

   private static void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      g.fillTriangle(168, y1, 165, y2, 171, y3);
   }

   /**
    * Below a third of maxHp, uses the first owned type 0 item and tries again, until HP reaches a
    * third or none is left. Example: maxHp 200 gives a threshold of 66, so HP 60 uses an item.
    */
   private void autoHeal() {
      if (this.player.hp >= this.maxHp / 3) {
         return;
      }
      for (int i = 0; i < this.itemTable.length; ++i) {
         Script item;
         if (this.itemCounts[i] > 0 && (item = this.itemTable[i]).type == 0) {
            item.use();
            --this.itemCounts[i];
            this.autoHeal();
            return;
         }
      }
   }

   /**
    * Starts walking in dir unless already walking that way, so a held key does not restart the
    * animation every frame.
    */
   private void setPlayerState(int dir) {
      if (this.player.direction == dir && this.player.state == 1) {
         return;
      }
      this.player.setDirection(dir);
      this.player.state = 1;
      this.player.updateAnimation();
   }

   /**
    * Takes the enemy out of the table and world without rewards or death script.
    */
   public final void removeEnemy(String name) {
      Npc npc = (Npc)this.enemies.get(name);
      this.enemies.remove(name);
      this.world.remove(npc.view);
   }

   /**
    * Rewards and clean-up for a killed enemy: experience, gold, a possible level up, item drops,
    * its kill variable, removal from world, then its death script.
    */
   public final void onEnemyDefeated(Npc npc) {
      this.enemies.remove(npc.name);
      // Experience is 8 × level + 10, five times that for the boss: level 3 gives 34, or 170.
      int experienceGained = 8 * this.playerLevel + 10;
      if (this.bossEnemy == npc) {
         experienceGained *= 5;
      }
      addMessageLog("获得经验:" + experienceGained);
      this.experience += experienceGained;
      int dropRoll = Math.abs(this.random.nextInt()) % 100;
      // Type 1 enemies always give 1000 gold; types other than 0 and 1 give 60 when the 0..99 roll
      // is at most 50, 51 in 100; type 0 gives none.
      if (npc.type != 0 && npc.type != 1 && dropRoll <= 50) {
          this.gold += 60;
          addMessageLog("获得金钱:60");
      } else if (npc.type == 1) {
          this.gold += 1000;
          addMessageLog("获得金钱:1000");
      }

      // Reaching level n needs 5n² + 50n + 45 experience, 165 for level 2. A level up sets HP and
      // SP to the new maxima and resets experience to 0, so any surplus is lost and at most one
      // level is gained per kill.
      int nextLevel = this.playerLevel + 1;
      int nextLevelExp = nextLevel * nextLevel * 5 + nextLevel * 50 + 45;
      if (this.experience >= nextLevelExp) {
          this.playerLevel = nextLevel;
          addMessageLog("升级到第" + this.playerLevel + "级");
          this.maxHp = 200 + (this.playerLevel - 1)*50;
          this.maxSp = 150 + (this.playerLevel - 1)*10;
          this.player.attack += 5;
          this.player.defense += 3;
          addMessageLog("HP +50");
          addMessageLog("攻击+5");
          addMessageLog("防御+3");
          this.player.hp = this.maxHp;
          this.sp = this.maxSp;
          this.experience = 0;
      }

      // Drops happen when the 0..99 roll is at most dropChance, so 30 means 31 in 100; every
      // listed item is then given with its count.
      if (npc.dropChance > 0) {
         int dv = Math.abs(this.random.nextInt()) % 100;
         if (dv <= npc.dropChance) {
            int len = npc.dropItems.length;
            for (int i = 0; i < len; i++) {
                int index = findItemIndex(npc.dropItems[i]);
                int number = npc.dropCounts[i];
                itemCounts[index] += number;
                addMessageLog("获得物品" + itemTable[index].name + number + "个");
            }
         }
      }

      if (npc.killVar != null) {
         this.addVar(npc.killVar, 1);
      }

      this.world.remove(npc.view);

      if (this.bossEnemy == npc) {
         this.bossEnemy = null;
      }

      // The death script runs last, after the enemy has left enemies and world.
      if (npc.deathScript != null) {
         npc.script = new ScriptRunner(npc.deathScript);
         npc.script.run();
      }

   }

   /**
    * Puts msg in the first free slot from messageLogStart round the ring; with all 10 in use the
    * message is dropped.
    */
   private void addMessageLog(String msg) {
      int slot = this.messageLogStart;

      for(int i = 0; i < 10; ++i) {
         if (this.messageLog[slot] == null) {
            this.messageLog[slot] = msg;
            this.messageLogTimers[slot] = 0;
            return;
         }
         ++slot;
         if (slot >= 10) {
            slot = 0;
         }
      }

   }

   /**
    * No callback: keyPressed closes it, and for game over and game end only -21 does.
    */
   private void showMessageText(String msg) {
      this.messageVisible = true;
      this.messageText = msg;
   }

   /**
    * callback is resumed once when the popup is closed.
    */
   public final void showMessage(ScriptRunner callback, String msg) {
      this.messageVisible = true;
      this.messageText = msg;
      this.messageCallback = callback;
   }

   private void drawMessage(Graphics g) {
      if (this.messageVisible) {
         this.drawPopup(g, this.messageText);
      }

   }

   /**
    * A 120-pixel-wide box fits the wrapped question plus one 13-pixel row per option; the chosen
    * row gets a filled bar.
    */
   private void drawChoice(Graphics g) {
      int lineCount = this.countTextLines(this.messageText, 110);
      int boxHeight = (lineCount + this.choiceOptions.length) * 13 + 12;
      int textHeight = lineCount * 13 + 6;
      int boxY = 204 - boxHeight >> 1;
      g.setColor(16777215);
      g.drawRect(28, boxY, 119, boxHeight - 1);
      g.setColor(2698265);
      g.fillRect(29, boxY + 1, 118, boxHeight - 2);
      g.setColor(15658496);
      this.font.drawWrapped(g, this.messageText, 33, boxY + 1 + 5, 110);

      int count = this.choiceOptions.length;
      for(int i = 0; i < count; ++i) {
         g.setColor(9800839);
         if (i == this.choiceIndex) {
            g.setColor(6908482);
            g.fillRect(33, boxY + 1 + 3 + textHeight + i * 13, 110, 13);
            g.setColor(15455394);
         }

         this.font.drawString(g, this.choiceOptions[i], 88, boxY + 1 + 3 + textHeight + i * 13, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Game loop: each pass repaints, advances the current screen, updates the music and sleeps so a
    * pass takes at least 100 ms. While paused it only sleeps, repainting once for the notice.
    */
   public final void run() {
      while(true) {
         if (!this.paused) {
            long startTime = System.currentTimeMillis();

            try {
               // serviceRepaints makes paint finish before state changes, so each frame shows the
               // state left by the previous pass.
               this.repaint();
               this.serviceRepaints();
               switch(this.screenState) {
               case 0:
                  // The world moves only with no text box, message, choice or shop open; otherwise
                  // only the actors' animations tick.
                  if (!this.textBoxVisible && !this.messageVisible && !this.choiceVisible) {
                     if (!this.shopVisible) {
                        Rect playerAtkRect;
                        // Player attack: every enemy whose body overlaps the attack box takes
                        // attack × 2, replaced by 1 only if negative, and gets a 500 ms cooldown.
                        if (this.player.state == 2 && !(playerAtkRect = this.player.getAttackRect()).isEmpty()) {
                           Enumeration enumeration = this.enemies.elements();

                           while(enumeration.hasMoreElements()) {
                              Npc npc = (Npc)enumeration.nextElement();
                              Rect npcBodyRect;
                              if (!(npcBodyRect = npc.getBodyRect()).isEmpty() && playerAtkRect.intersects(npcBodyRect)) {
                                 int damage;
                                 if ((damage = this.player.attack << 1) < 0) {
                                    damage = 1;
                                 }

                                 npc.takeDamage(damage);
                                 npc.attackCooldown = 500L;
                              }
                           }
                        }

                        // Enemy attacks: each live attacking enemy whose attack box overlaps the
                        // player deals attack - defense, at least 1; the player's death opens the
                        // game-over message.
                        Rect playerBodyRect;
                        if (!(playerBodyRect = this.player.getBodyRect()).isEmpty()) {
                           Enumeration attackers = this.enemies.elements();

                           while(attackers.hasMoreElements()) {
                              Npc attacker;
                              if (!(attacker = (Npc)attackers.nextElement()).isDead() && attacker.state == 2) {
                                 Rect attackRect;
                                 if ((attackRect = attacker.getAttackRect()).isEmpty()) {
                                    continue;
                                 }

                                 if (attackRect.intersects(playerBodyRect)) {
                                    int damage;
                                    if ((damage = attacker.attack - this.player.defense) <= 0) {
                                       damage = 1;
                                    }

                                    this.player.takeDamage(damage);
                                    if (this.player.isDead()) {
                                       this.player.showDamage = false;
                                       this.showMessageText("游戏结束！请返回主菜单.");
                                       this.gameOverShown = true;
                                    }

                                    attacker.attackCooldown = 500L;
                                 }
                              }
                           }
                        }

                        // Per enemy: frozen enemies only update their freeze. In combat an enemy
                        // not attacking wanders when 50 or more pixels away by Manhattan distance,
                        // attacks when within 16 on both axes, and otherwise chases.
                        Enumeration enemyList = this.enemies.elements();

                        while(enemyList.hasMoreElements()) {
                           Npc enemy;
                           if ((enemy = (Npc)enemyList.nextElement()).frozen) {
                              enemy.updateFrozen();
                           } else if (!this.peaceMode) {
                              if (enemy.state != 2) {
                                 int distance = Math.abs(enemy.x - this.player.x) + Math.abs(enemy.y - this.player.y);
                                 if (!(distance < 50)) {
                                    // Wandering stops within one step of the target; otherwise the
                                    // enemy steps in its direction and picks a new target when
                                    // blocked.
                                    if (enemy.wandering) {
                                       int wx = enemy.x;
                                       int wy = enemy.y;
                                       int stepWidth = enemy.stepX;
                                       int stepHeight = enemy.stepY;
                                       if (Math.abs(wx - enemy.targetX) <= stepWidth && Math.abs(wy - enemy.targetY) <= stepHeight) {
                                          enemy.wandering = false;
                                       } else {
                                          int nextX = wx;
                                          int nextY = wy;
                                          switch(enemy.direction) {
                                          case 0:
                                             nextY = wy - stepHeight;
                                             break;
                                          case 1:
                                             nextY = wy + stepHeight;
                                             break;
                                          case 2:
                                             nextX = wx - stepWidth;
                                             break;
                                          case 3:
                                             nextX = wx + stepWidth;
                                             break;
                                          default:
                                             break;
                                          }

                                          int tileX = nextX >> 4;
                                          int tileY = nextY >> 4;
                                          // A step is allowed only onto an unblocked tile inside
                                          // the map, with bounds that miss the other enemies and
                                          // the player.
                                          if (tileX >= 0 && tileY >= 0 && tileX < this.mapCols && tileY < this.mapRows && this.tileMap[tileX][tileY][3] == 0) {
                                             boolean free = true;
                                             Rect nextRect = enemy.getBoundsAt(nextX, nextY);
                                             Enumeration others = this.enemies.elements();

                                             while(others.hasMoreElements()) {
                                                Npc other;
                                                if ((other = (Npc)others.nextElement()) != enemy && other.getBounds().intersects(nextRect)) {
                                                   free = false;
                                                   break;
                                                }
                                             }

                                             if (nextRect.intersects(this.player.getBounds())) {
                                                free = false;
                                             }

                                             if (!free) {
                                                enemy.wandering = false;
                                                enemy.pickWanderTarget();
                                             } else {
                                                // The view leaves world and is added back around the
                                                // move, as in setActorPosition.
                                                this.world.remove(enemy.view);
                                                enemy.x = nextX;
                                                enemy.y = nextY;
                                                enemy.view.update();
                                                this.world.add(enemy.view);
                                             }
                                          } else {
                                             enemy.wandering = false;
                                             enemy.pickWanderTarget();
                                          }
                                       }
                                    } else {
                                       enemy.pickWanderTarget();
                                    }
                                 } else {
                                    int dx = Math.abs(enemy.x - this.player.x);
                                    int dy = Math.abs(enemy.y - this.player.y);
                                    // Close enough: face the player horizontally and attack,
                                    // unless cooling down.
                                    if (dx <= 16 && dy <= 16) {
                                       if (!enemy.isCoolingDown()) {
                                          if (this.player.x < enemy.x) {
                                             enemy.setDirection(2);
                                          } else {
                                             enemy.setDirection(3);
                                          }

                                          enemy.state = 2;
                                          enemy.updateAnimation();
                                       }
                                    } else {
                                       // Chase: re-aim when facing neither direction toward the
                                       // player or not walking, choosing vertical when already
                                       // within one step horizontally, else horizontal. Example:
                                       // enemy (100, 100), player (70, 115): distance 45,
                                       // horizontal left (2), vertical down (1); with dx 30 not
                                       // below stepX it turns left, then steps on later frames.
                                       int horizontal = 2;
                                       if (this.player.x > enemy.x) {
                                          horizontal = 3;
                                       }

                                       int vertical = 0;
                                       if (this.player.y > enemy.y) {
                                          vertical = 1;
                                       }

                                       if (horizontal != enemy.direction && vertical != enemy.direction || enemy.state != 1) {
                                          if (Math.abs(enemy.x - this.player.x) < enemy.stepX) {
                                             enemy.setDirection(vertical);
                                          } else {
                                             enemy.setDirection(horizontal);
                                          }

                                          enemy.state = 1;
                                          enemy.updateAnimation();
                                       } else {
                                          int wx = enemy.x;
                                          int wy = enemy.y;
                                          int stepWidth = enemy.stepX;
                                          int stepHeight = enemy.stepY;
                                          int nextX = wx;
                                          int nextY = wy;
                                          switch(enemy.direction) {
                                          case 0:
                                             nextY = wy - stepHeight;
                                             break;
                                          case 1:
                                             nextY = wy + stepHeight;
                                             break;
                                          case 2:
                                             nextX = wx - stepWidth;
                                             break;
                                          case 3:
                                             nextX = wx + stepWidth;
                                             break;
                                          default:
                                             break;
                                          }

                                          int tileX = nextX >> 4;
                                          int tileY = nextY >> 4;
                                          if (tileX >= 0 && tileY >= 0 && tileX < this.mapCols && tileY < this.mapRows && this.tileMap[tileX][tileY][3] == 0) {
                                             boolean free = true;
                                             Rect nextRect = enemy.getBoundsAt(nextX, nextY);
                                             Enumeration others = this.enemies.elements();

                                             while(others.hasMoreElements()) {
                                                Npc other;
                                                if ((other = (Npc)others.nextElement()) != enemy && other.getBounds().intersects(nextRect)) {
                                                   free = false;
                                                   break;
                                                }
                                             }

                                             if (nextRect.intersects(this.player.getBounds())) {
                                                free = false;
                                             }

                                             if (free) {
                                                this.world.remove(enemy.view);
                                                enemy.x = nextX;
                                                enemy.y = nextY;
                                                enemy.view.update();
                                                this.world.add(enemy.view);
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }

                           // tick() runs for every enemy, moving or not.
                           enemy.tick();
                        }

                        // Hotspots compare tiles: one at (40, 70) fires while the player is in
                        // tile (2, 4). The first match loads its scene and skips input this frame.
                        int playerTileX = this.player.x >> 4;
                        int playerTileY = this.player.y >> 4;
                        boolean triggered = false;

                        for(int k = 0; k < this.hotspotCount; ++k) {
                           int hotspotX = this.hotspots[k][0];
                           if (this.hotspots[k][1] >> 4 == playerTileY && hotspotX >> 4 == playerTileX) {
                              this.loadScene(this.hotspotScenes[k]);
                              triggered = true;
                              break;
                           }
                        }

                        if (!triggered) {
                           // Remembered to tell whether input handling below changes the action
                           // this frame.
                           int action = this.player.action;
                           if (this.player.frozen) {
                              this.player.updateFrozen();
                           } else {
                              if (!this.inputLocked) {
                                 // Held-key priority: up, down, left, right, then attack; arrow
                                 // codes and digit keys both map through keyToDigit.
                                 if (this.isKeyHeld((byte)11) || this.isKeyHeld((byte)2)) {
                                    this.setPlayerState(0);
                                 } else if (this.isKeyHeld((byte)13) || this.isKeyHeld((byte)8)) {
                                    this.setPlayerState(1);
                                 } else if (this.isKeyHeld((byte)10) || this.isKeyHeld((byte)4)) {
                                    this.player.facing = 2;
                                    this.setPlayerState(2);
                                 } else if (this.isKeyHeld((byte)12) || this.isKeyHeld((byte)6)) {
                                    this.player.facing = 3;
                                    this.setPlayerState(3);
                                 } else if (this.isKeyHeld((byte)14) || this.isKeyHeld((byte)5)) {
                                    // Peace mode: the attack key runs the talk script of the first
                                    // enemy within 18 pixels horizontally and 16 vertically that
                                    // is not more than 4 pixels behind the side the player faces.
                                    if (this.peaceMode) {
                                       Enumeration talkers = this.enemies.elements();

                                       while(talkers.hasMoreElements()) {
                                          Npc talker = (Npc)talkers.nextElement();
                                          if (talker.talkScript == null) {
                                             continue;
                                          }

                                          boolean behind = this.player.facing == 2 ? talker.x > this.player.x && talker.x - this.player.x > 4 : talker.x < this.player.x && this.player.x - talker.x > 4;
                                          if (!behind && Math.abs(talker.x - this.player.x) < 18 && Math.abs(talker.y - this.player.y) < 16) {
                                             talker.script = new ScriptRunner(talker.talkScript);
                                             talker.script.run();
                                             break;
                                          }
                                       }
                                    } else if (!this.player.isCoolingDown() && this.player.state != 2) {
                                       this.player.state = 2;
                                       this.player.updateAnimation();
                                    }
                                 } else if (this.player.state != 0 && this.player.state != 2) {
                                    this.player.state = 0;
                                    this.player.updateAnimation();
                                 }
                              }

                              // A walking player uses the same tile and overlap checks as enemies,
                              // except that only enemies block; a successful step moves the
                              // camera.
                              if (this.player.state == 1) {
                                 int px = this.player.x;
                                 int py = this.player.y;
                                 int nextX = px;
                                 int nextY = py;
                                 int stepWidth = this.player.stepX;
                                 int stepHeight = this.player.stepY;
                                 switch(this.player.direction) {
                                 case 0:
                                    nextY = py - stepHeight;
                                    break;
                                 case 1:
                                    nextY = py + stepHeight;
                                    break;
                                 case 2:
                                    nextX = px - stepWidth;
                                    break;
                                 case 3:
                                    nextX = px + stepWidth;
                                    break;
                                 default:
                                    break;
                                 }

                                 int tileX = nextX >> 4;
                                 int tileY = nextY >> 4;
                                 if (tileX >= 0 && tileY >= 0 && tileX < this.mapCols && tileY < this.mapRows && this.tileMap[tileX][tileY][3] == 0) {
                                    boolean free = true;
                                    Rect nextRect = this.player.getBoundsAt(nextX, nextY);
                                    Enumeration blockers = this.enemies.elements();

                                    while(blockers.hasMoreElements()) {
                                       if (nextRect.intersects(((Npc)blockers.nextElement()).getBounds())) {
                                          free = false;
                                          break;
                                       }
                                    }

                                    if (free) {
                                       this.world.remove(this.playerView);
                                       this.player.x = nextX;
                                       this.player.y = nextY;
                                       this.playerView.update();
                                       this.world.add(this.playerView);
                                       this.scrollMap();
                                    }
                                 }
                              }
                           }

                           // Runs every frame after movement.
                           this.autoHeal();
                           // tick is skipped on a frame where the handling above changed
                           // player.action.
                           if (this.player.action == action) {
                              this.player.tick();
                           }
                        }

                        // Counts down by the frame length; at 0 the waiting script resumes.
                        if (this.waitTimer != 0) {
                           this.waitTimer -= 100;
                           if (this.waitTimer <= 0) {
                              this.waitTimer = 0;
                              this.completeCallback.resume();
                           }
                        }
                     }
                  } else {
                     Enumeration enumeration = this.enemies.elements();

                     while(enumeration.hasMoreElements()) {
                        ((Npc)enumeration.nextElement()).tick();
                     }

                     this.player.tick();
                  }
                  break;
               case 2:
                  ++this.splashFrame;
                  if (this.splashFrame > 7) {
                     this.splashFrame = 0;
                  }
                  break;
               case 3:
                  // After 20 frames per image the splash gives way to the sound question, whose
                  // answer leads to the title.
                  ++this.splashTick;
                  if (this.splashTick >= 20 * this.images.length) {
                     this.screenState = 1;
                     this.subState = 7;
                     this.returnSubState = 0;
                     this.images = null;
                  }
                  break;
               default:
                  break;
               }

               // Music follows musicName: start when nothing plays, switch when the name differs,
               // restart when stopped; with sound disabled any player is stopped.
               if (this.musicName != null) {
                  if (this.sound.enabled) {
                     if (this.sound.getPlayer() == null) {
                        this.sound.play(this.musicName, "audio/midi");
                        this.sound.start();
                     } else if (this.sound.currentName != null && !this.musicName.equals(this.sound.currentName)) {
                        this.sound.stop();
                        this.sound.play(this.musicName, "audio/midi");
                        this.sound.start();
                     } else if (this.sound.getState() != 400) {  // not started
                        this.sound.playing = false;
                        this.sound.start();
                     }
                  } else if (this.sound.getPlayer() != null) {
                     this.sound.stop();
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Sleeps the rest of 100 ms; a slow frame does not sleep.
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - startTime) < 100L) {
               try {
                  Thread.sleep(100L - elapsed);
               } catch (Exception e) {
               }
            }
         } else {
            if (this.paused && !this.pausedScreenDrawn) {
               this.repaint();
               this.serviceRepaints();
            }

            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Reads a whole class-path resource in 5 KB chunks; any error, a missing resource included, is
    * rethrown unchecked.
    */
   private byte[] openResourceBytes(String path) {
      try {
         InputStream is = this.getClass().getResourceAsStream(path);
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         byte[] buffer = new byte[5120];

         for(int count = is.read(buffer); count >= 0; count = is.read(buffer)) {
            if (count > 0) {
               os.write(buffer, 0, count);
            }
         }

         byte[] data = os.toByteArray();
         is.close();
         return data;
      } catch (Throwable e) {
         throw rethrowUnchecked(e);
      }
   }

   public final DataInputStream openResource(String path) {
      byte[] data = this.openResourceBytes(path);
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   /**
    * Stores the value; setting GameEnd to 1 opens the game-end message, which only -21 closes.
    */
   public final void setVar(String name, int value) {
      System.out.println(new StringBuffer().append("setVar:").append(name).append(":").append(value).toString());
      this.vars.put(name, new Integer(value));
      if ("GameEnd".equals(name) && value == 1) {
         this.gameEndShown = true;
         this.showMessageText("恭喜你通关了");
      }
   }

   /**
    * Starts action from frame 0 on the named actor, marks it scripted, and stores callback in
    * actionCallback. A name matching nobody changes only the callback.
    */
   public final void playAction(ScriptRunner callback, String actorName, int action) {
      this.actionCallback = callback;
      if (actorName.equals(this.player.name)) {
         this.player.action = action;
         this.player.frame = 0;
         this.player.scripted = true;
      } else {
         Enumeration enumeration = this.enemies.elements();

         while(enumeration.hasMoreElements()) {
            Npc npc;
            if ((npc = (Npc)enumeration.nextElement()).name.equals(actorName)) {
               npc.action = action;
               npc.frame = 0;
               npc.scripted = true;
               break;
            }
         }
      }

   }

   public final void setShaking(boolean enabled) {
      this.shaking = enabled;
      this.shakeTick = 0;
   }

   /**
    * Missing names read as 0, so scripts can count without setting a start value.
    */
   public final int getVar(String name) {
      Integer value;
      if ((value = (Integer)this.vars.get(name)) == null) {
         return 0;
      } else {
         return value;
      }
   }

   /**
    * Goes through setVar, so adding to GameEnd triggers its check as well.
    */
   public final void addVar(String key, int delta) {
      this.setVar(key, this.getVar(key) + delta);
   }

   /**
    * Writes the count of positive variables, then each as name and int. Zero and negative values
    * are left out; since getVar reads missing names as 0, zeros come back unchanged but negatives
    * come back as 0. Both passes use the same filter so the count matches the entries.
    */
   private void writeStatus(DataOutputStream dos) throws IOException {
      Enumeration enumeration = this.vars.elements();
      int count = 0;

      while(enumeration.hasMoreElements()) {
         if ((Integer)enumeration.nextElement() > 0) {
            ++count;
         }
      }

      dos.writeShort(count);
      enumeration = this.vars.keys();

      while(enumeration.hasMoreElements()) {
         String key = (String)enumeration.nextElement();
         int value;
         if ((value = (Integer)this.vars.get(key)) > 0) {
            dos.writeUTF(key);
            dos.writeInt(value);
         }
      }

   }

   /**
    * Replaces all variables with the saved ones.
    */
   private void readStatus(DataInputStream dataInputStream) throws IOException {
      if (this.vars == null) {
         this.vars = new Hashtable();
      }

      this.vars.clear();
      short count = dataInputStream.readShort();

      for(int i = 0; i < count; ++i) {
         String key = dataInputStream.readUTF();
         int value = dataInputStream.readInt();
         this.vars.put(key, new Integer(value));
      }

   }

   /**
    * Maps key codes to the bit numbers used in keyState: digits 0..9 to themselves, * to 15, # to
    * 16, and codes -1, -2, -5, -6 and -20 to 11, 10, 12, 13 and 14, which run() treats as up,
    * left, right, down and attack. Other codes give -1.
    */
   private static int keyToDigit(int keyCode) {
      switch(keyCode) {
      case -20:
         return 14;
      case -6:
         return 13;
      case -5:
         return 12;
      case -2:
         return 10;
      case -1:
         return 11;
      case KEY_POUND:
         return 16;
      case KEY_STAR:
         return 15;
      case KEY_NUM0:
         return 0;
      case KEY_NUM1:
         return 1;
      case KEY_NUM2:
         return 2;
      case KEY_NUM3:
         return 3;
      case KEY_NUM4:
         return 4;
      case KEY_NUM5:
         return 5;
      case KEY_NUM6:
         return 6;
      case KEY_NUM7:
         return 7;
      case KEY_NUM8:
         return 8;
      default:
         return keyCode == KEY_NUM9 ? 9 : -1;
      }
   }

   /**
    * Handles one key press for the current screen; in play, overlays are checked in the order
    * message, text box, choice, shop, story, and only then normal input. Any key first just lifts
    * a pause.
    */
   public final void keyPressed(int key) {
      if (this.paused) {
         this.paused = false;
         this.pausedScreenDrawn = false;
         return;
      }

      switch(this.screenState) {
      case 0:
         // Message popup: for game end or game over only -21 closes it, returning to the title;
         // the purchase question sends -22 to the SMS page and -21 to the title; any other message
         // closes on any key and resumes its callback once.
         if (this.messageVisible) {
            this.keyState = 0;
            if (!this.confirmPurchase) {
               if (this.gameEndShown) {
                  if (key == -21) {
                     this.returnToTitle();
                     this.setVar("GameEnd", 0);
                     this.gameEndShown = false;
                     this.messageVisible = false;
                  }
                  break;
               }

               if (this.gameOverShown) {
                  if (key == -21) {
                     this.returnToTitle();
                     this.gameOverShown = false;
                     this.messageVisible = false;
                  }
                  break;
               }

               this.messageVisible = false;
               if (this.messageCallback != null) {
                  // Cleared before resume(), so a callback set during resume() is kept.
                  ScriptRunner callback = this.messageCallback;
                  this.messageCallback = null;
                  callback.resume();
               }
               break;
            }

            if (key != -22) {
               if (key == -21) {
                  this.returnToTitle();
                  this.confirmPurchase = false;
                  this.messageVisible = false;
               }
               break;
            }

            this.screenState = 1;
            this.subState = 10;
            this.smsReady = false;
            this.textScrollPos = 0;
            this.confirmPurchase = false;
            this.messageVisible = false;
            break;
         }

         // Text box: the select key either finishes, when paint stopped at or past the end, or
         // makes the stop point the next page's start.
         if (this.textBoxVisible) {
            switch(key) {
            case -20:
            case KEY_NUM5:
               boolean finished;
               if (this.textEndRow >= this.textCount) {
                  finished = true;
               } else if (this.textEndRow == this.textCount - 1 && this.textEndCol == this.textSegLength[this.textEndRow] - 1) {
                  finished = true;
               } else {
                  this.textRow = this.textEndRow;
                  this.textCol = this.textEndCol;
                  finished = false;
               }

               if (finished) {
                  this.textBoxVisible = false;
                  this.completeCallback.resume();
                  this.keyState = 0;
               }
               break;
            default:
               break;
            }
            break;
         }

         // Choice: select stores the index in choiceVarName only when a callback is waiting, then
         // resumes it; up and down move within bounds.
         if (this.choiceVisible) {
            switch(key) {
            case -20:
            case KEY_NUM5:
               this.choiceVisible = false;
               if (this.choiceCallback != null) {
                  this.setVar(this.choiceVarName, this.choiceIndex);
                  this.choiceCallback.resume();
               }
               this.choiceCallback = null;
               break;
            case -6:
            case KEY_NUM8:
               if (this.choiceIndex < this.choiceOptions.length - 1) {
                  ++this.choiceIndex;
               }
               break;
            case -1:
            case KEY_NUM2:
               if (this.choiceIndex > 0) {
                  --this.choiceIndex;
               }
               break;
            default:
               break;
            }

            this.keyState = 0;
            break;
         }

         // Shop: after a purchase any key clears the success popup. In the confirm popup -22 buys
         // when gold sufficed, adding one item and taking the price, and otherwise just closes it;
         // -21 cancels. Outside it, select opens the popup, -21 leaves and resumes the script, and
         // the direction keys move in the 3-column grid.
         if (this.shopVisible) {
            if (this.purchaseDone) {
               this.purchaseDone = false;
               this.purchaseStarted = false;
            } else if (this.purchaseStarted) {
               switch(key) {
               case -22: {
                  Script item = this.getItemById(this.shopItems[this.shopItemCursor]);
                  int index = this.findItemIndex(this.shopItems[this.shopItemCursor]);
                  if (this.purchasePending) {
                     ++this.itemCounts[index];
                     this.gold -= item.price;
                     this.purchasePending = false;
                     this.purchaseDone = true;
                     break;
                  }

                  this.purchaseStarted = false;
                  break;
               }
               case -21:
                  this.purchasePending = false;
                  this.purchaseStarted = false;
                  break;
               default:
                  break;
               }
            } else {
               switch(key) {
               case -22:
               case -20:
               case KEY_NUM5: {
                  this.purchaseStarted = true;
                  Script item;
                  if ((item = this.getItemById(this.shopItems[this.shopItemCursor])).price <= this.gold) {
                     this.purchasePending = true;
                  }
                  break;
               }
               case -21:
                  this.shopVisible = false;
                  this.shopItemCursor = 0;
                  this.shopItemScroll = 0;
                  this.shopCallback.resume();
                  break;
               case -6:
               case KEY_NUM8:
                  // Down moves 3 when that item exists; the view scrolls a row once the cursor is
                  // 6 or more past the first shown. Example: scroll 0, cursor 4 to 7, so scroll
                  // becomes 3.
                  if (this.shopItemCursor + 3 < this.shopItems.length) {
                     this.shopItemCursor += 3;
                     if (this.shopItemCursor - this.shopItemScroll >= 6) {
                        this.shopItemScroll += 3;
                     }
                  }
                  break;
               case -5:
               case KEY_NUM6:
                  if (this.shopItemCursor < this.shopItems.length - 1) {
                     ++this.shopItemCursor;
                     if (this.shopItemCursor - this.shopItemScroll >= 6) {
                        this.shopItemScroll += 3;
                     }
                  }
                  break;
               case -2:
               case KEY_NUM4:
                  // Left and up scroll back a row when the cursor goes above the first shown,
                  // never below 0.
                  if (this.shopItemCursor > 0) {
                     --this.shopItemCursor;
                     if (this.shopItemScroll > this.shopItemCursor) {
                        this.shopItemScroll -= 3;
                        if (this.shopItemScroll < 0) {
                           this.shopItemScroll = 0;
                        }
                     }
                  }
                  break;
               case -1:
               case KEY_NUM2:
                  if (this.shopItemCursor >= 3) {
                     this.shopItemCursor -= 3;
                     if (this.shopItemScroll > this.shopItemCursor) {
                        this.shopItemScroll -= 3;
                        if (this.shopItemScroll < 0) {
                           this.shopItemScroll = 0;
                        }
                     }
                  }
                  break;
               default:
                  break;
               }
            }

            this.keyState = 0;
            break;
         }

         // Story: select ends the story on its last character, reveals the rest of a paragraph in
         // progress, or moves past a paragraph break to the next page.
         if (this.storyVisible) {
            int pos = this.storyStart + this.storyEnd;
            char ch = this.storyText[pos];
            switch(key) {
            case -20:
            case KEY_NUM5:
               if (pos == this.storyText.length - 1) {
                  this.storyVisible = false;
                  this.completeCallback.resume();
                  break;
               }

               if (ch != '&' && ch != '$') {
                  // Reveal the rest of the current paragraph at once.
                  int k = pos;
                  int length = this.storyText.length;
                  while (k < length) {
                     if (this.storyText[k] == '&' || this.storyText[k] == '$' || k == length - 1) {
                        this.storyEnd = k - this.storyStart;
                        break;
                     }
                     ++k;
                  }
                  break;
               }

               // Skips the break character; a start past the end finishes the story.
               this.storyStart += this.storyEnd + 1;
               this.storyEnd = 0;
               this.storyLine = 0;
               if (this.storyStart >= this.storyText.length) {
                  this.storyVisible = false;
                  this.completeCallback.resume();
               }
               break;
            default:
               break;
            }

            this.keyState = 0;
            break;
         }

         // Normal play: -22 opens the pause menu, -21 the status menu, and a mapped key becomes
         // the only bit in keyState.
         if (!this.inputLocked) {
            switch(key) {
            case -22:
               this.screenState = 1;
               this.subState = 2;
               this.menuCursor = 0;
               this.menuSize = pauseMenuItems.length;
               break;
            case -21:
               this.screenState = 1;
               this.subState = 3;
               this.menuCursor = 0;
               this.menuSize = statusMenuItems.length;
               break;
            default:
               int digit;
               if ((digit = keyToDigit(key)) >= 0) {
                  this.keyState = 0;
                  // Clearing keyState first means only the last pressed key counts as held.
                  if ((this.keyState & 1 << digit) == 0) {
                     this.keyState |= 1 << digit;
                  }
               }
               break;
            }
         }
         break;
      case 1:
         switch(this.subState) {
         // Title menu: select runs the entry, while -5/6 and -2/4 step through the entries with
         // wrap-around. With the link entry, index 5 opens the link page and 6 exits.
         case 0: {
            int menuLength = mainMenuItems.length;
            if (this.hasSmsBilling) {
               ++menuLength;
            }

            switch(key) {
            case -20:
            case KEY_NUM5:
               switch(this.mainMenuIndex) {
               case 0:
                  // New game: show the loading screen and load on a LoaderThread.
                  this.screenState = 2;
                  LoaderThread loaderThread = new LoaderThread(this);
                  loaderThread.start();
                  break;
               case 1:
                  this.saveIsSave = false;
                  this.menuCursor = 0;
                  this.subState = 11;
                  this.returnSubState = 0;
                  break;
               case 2:
                  this.subState = 7;
                  this.returnSubState = 0;
                  break;
               case 3:
                  this.subState = 8;
                  this.returnSubState = 0;
                  this.textScrollPos = 0;
                  break;
               case 4:
                  this.subState = 9;
                  this.returnSubState = 0;
                  this.textScrollPos = 0;
                  break;
               case 5:
                  if (this.hasSmsBilling) {
                     this.subState = 12;
                     this.returnSubState = 0;
                     break;
                  }

                  Globals.midlet.notifyDestroyed();
                  break;
               case 6:
                  Globals.midlet.notifyDestroyed();
                  return;
               default:
                  return;
               }
               break;
            case -5:
            case KEY_NUM6:
               ++this.mainMenuIndex;
               if (this.mainMenuIndex >= menuLength) {
                  this.mainMenuIndex = 0;
               }
               break;
            case -2:
            case KEY_NUM4:
               --this.mainMenuIndex;
               if (this.mainMenuIndex < 0) {
                  this.mainMenuIndex = menuLength - 1;
               }
               break;
            default:
               break;
            }
            break;
         }
         case 1:
            switch(key) {
            case -21:
            case -20:
            case KEY_NUM5:
               this.subState = 3;
               break;
            default:
               break;
            }
            break;
         case 2:
            // Back-to-title question: -22 drops the scroll buffer and returns, -21 cancels, other
            // keys are ignored.
            if (this.confirmMainMenu) {
               if (key != -22) {
                  if (key == -21) {
                     this.confirmMainMenu = false;
                  }
                  break;
               }

               this.scrollBuffer = null;
               this.returnToTitle();
               this.confirmMainMenu = false;
            } else {
               this.handleMainMenu(key);
            }
            break;
         case 3:
            this.handleMainMenu(key);
            break;
         case 4:
            switch(key) {
            case -21:
            case -20:
            case KEY_NUM5:
               this.subState = 3;
               break;
            default:
               break;
            }
            break;
         // Equipment page: -22 opens the item list to change the item, returning here; left and
         // right switch between the two slots.
         case 5:
            switch(key) {
            case -22:
               this.returnSubState = 5;
               this.subState = 6;
               this.buildItemList();
               break;
            case -21:
               this.subState = 3;
               break;
            default:
               switch(this.shopCursor) {
               case 0:
                  switch(key) {
                  case -5:
                  case KEY_NUM6:
                     this.shopCursor = 1;
                     break;
                  default:
                     break;
                  }
                  break;
               case 1:
                  switch(key) {
                  case -2:
                  case KEY_NUM4:
                     this.shopCursor = 0;
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
               break;
            }
            break;
         // Item list: a warning closes on any key; the use/cancel popup acts on select and toggles
         // with up or down; otherwise select opens the popup for an owned item, unless it is a
         // consumable opened from the equipment page or above the player's level.
         case 6:
            if (this.itemWarningVisible) {
               this.itemWarningVisible = false;
               break;
            }

            if (this.itemMenuVisible) {
               switch(key) {
               case -22:
               case -20:
               case KEY_NUM5: {
                  this.itemMenuVisible = false;
                  int index = this.visibleItems[this.itemCursor];
                  // A consumable is used up; equipping returns the slot's previous item to the
                  // inventory, equips the new one and takes one from its count. Types 3 and 4
                  // share the helmet slot.
                  if (this.itemCounts[index] != 0 && this.itemMenuUseSelected) {
                     Script item;
                     if ((item = this.itemTable[index]).type == 0) {
                        item.use();
                        --this.itemCounts[index];
                     } else {
                        switch(item.type) {
                        case 1:
                           if (this.weapon != null) {
                              this.weapon.unequip();
                              ++this.itemCounts[this.findItemIndex(this.weapon.id)];
                           }

                           this.weapon = item;
                           this.weapon.equip();
                           --this.itemCounts[index];
                           break;
                        case 2:
                           if (this.armor != null) {
                              this.armor.unequip();
                              ++this.itemCounts[this.findItemIndex(this.armor.id)];
                           }

                           this.armor = item;
                           this.armor.equip();
                           --this.itemCounts[index];
                           break;
                        case 3:
                        case 4:
                           if (this.helmet != null) {
                              this.helmet.unequip();
                              ++this.itemCounts[this.findItemIndex(this.helmet.id)];
                           }

                           this.helmet = item;
                           this.helmet.equip();
                           --this.itemCounts[index];
                           break;
                        case 5:
                           if (this.accessory != null) {
                              this.accessory.unequip();
                              ++this.itemCounts[this.findItemIndex(this.accessory.id)];
                           }

                           this.accessory = item;
                           this.accessory.equip();
                           --this.itemCounts[index];
                           break;
                        default:
                           break;
                        }
                     }

                     // Rebuilt because counts changed; an item reaching 0 drops out of the list.
                     this.buildItemList();
                  }
                  break;
               }
               case -6:
               case -1:
               case KEY_NUM2:
               case KEY_NUM8:
                  this.itemMenuUseSelected = !this.itemMenuUseSelected;
                  break;
               default:
                  break;
               }
            } else {
               switch(key) {
               case -22:
               case -20:
               case KEY_NUM5:
                  if (this.visibleItems != null && this.visibleItems.length > 0) {
                     int index = this.visibleItems[this.itemCursor];
                     if (this.itemCounts[index] != 0) {
                        Script item;
                        if ((item = this.itemTable[index]).type == 0 && this.returnSubState == 5) {
                           this.itemWarningVisible = true;
                           break;
                        }

                        if (item.level > this.playerLevel) {
                           this.itemWarningVisible = true;
                           break;
                        }

                        this.itemMenuVisible = true;
                        this.itemMenuUseSelected = true;
                     }
                  }
                  break;
               case -21:
                  this.subState = this.returnSubState;
                  break;
               case -6:
               case KEY_NUM8:
                  if (this.itemCursor + 3 < this.visibleItems.length) {
                     this.itemCursor += 3;
                     if (this.itemCursor - this.itemScroll >= 6) {
                        this.itemScroll += 3;
                     }
                  }
                  break;
               case -5:
               case KEY_NUM6:
                  if (this.itemCursor < this.visibleItems.length - 1) {
                     ++this.itemCursor;
                     if (this.itemCursor - this.itemScroll >= 6) {
                        this.itemScroll += 3;
                     }
                  }
                  break;
               case -2:
               case KEY_NUM4:
                  if (this.itemCursor > 0) {
                     --this.itemCursor;
                     if (this.itemScroll > this.itemCursor) {
                        this.itemScroll -= 3;
                        if (this.itemScroll < 0) {
                           this.itemScroll = 0;
                        }
                     }
                  }
                  break;
               case -1:
               case KEY_NUM2:
                  if (this.itemCursor >= 3) {
                     this.itemCursor -= 3;
                     if (this.itemScroll > this.itemCursor) {
                        this.itemScroll -= 3;
                        if (this.itemScroll < 0) {
                           this.itemScroll = 0;
                        }
                     }
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         // Sound question: -22 enables sound and sets the title music if none is set, -21 disables
         // it; both go back to returnSubState.
         case 7:
            switch(key) {
            case -22:
               this.sound.setEnabled(true);
               if (this.musicName == null) {
                  this.musicName = "main.mid";
               }

               this.subState = this.returnSubState;
               break;
            case -21:
               this.sound.setEnabled(false);
               this.subState = this.returnSubState;
               break;
            default:
               break;
            }
            break;
         case 8:
         case 9:
            if (key == -21) {
               this.subState = this.returnSubState;
            }
            break;
         // SMS page: with a result shown, the next key returns to the title after a failure, hides
         // the popup while a continue question is pending, or otherwise resumes the story.
         case 10:
            if (this.smsResultShown && this.smsFailed) {
               this.smsFailed = false;
               this.returnToTitle();
               break;
            }

            if (this.smsResultShown && this.smsWaiting) {
               this.smsResultShown = false;
               break;
            }

            if (this.smsResultShown) {
               this.screenState = 0;
               this.listCallback.resume();
               break;
            }

            switch(key) {
            case -22:
               // In mode 2, sending is refused until the prompt has been read to the end.
               if (Globals.mode == 2 && !this.smsReady) {
                  break;
               }

               // -22 answers the continue question, or, with nothing in progress, sends the first
               // record of entry 0 through cost.cost with the current price and fee.
               if (this.smsWaiting) {
                  this.smsWaiting = false;
                  this.cost.continueCost(true);
                  break;
               }

               if (!this.smsInProgress) {
                  this.smsInProgress = true;
                  int slot = this.smsSlotMap[0] & 0xffff;
                  this.cost.cost(this.smsPriceTemp, this.smsFee, 0, this.smsSent, this.smsTotal, new String(this.smsContents[slot]), new StringBuffer("sms://").append(this.smsUrls[slot]).toString());
               }
               break;
            case -21:
               // -21 declines the continue question, or leaves for the title when no send is in
               // progress.
               if (this.smsWaiting) {
                  this.smsWaiting = false;
                  this.cost.giveUpCost();
                  break;
               }

               if (!this.smsInProgress) {
                  this.returnToTitle();
               }
               break;
            // Down scrolls 10 pixels until the end has been shown; up scrolls back toward 0.
            case -6:
               if (!this.canDrink) {
                  this.textScrollPos += 10;
               }
               break;
            case -1:
               if (this.textScrollPos > 0) {
                  this.textScrollPos -= 10;
               } else {
                  this.textScrollPos = 0;
               }
               break;
            default:
               break;
            }
            break;
         // Save slots: a popup closes on any key; select saves, refused while a boss exists, or
         // loads; -21 goes back and puts the pause-menu cursor on save or load; up and down move
         // over the 4 slots.
         case 11:
            if (this.saveEmpty) {
               this.saveEmpty = false;
               break;
            }

            if (this.bossBlocksSave) {
               this.bossBlocksSave = false;
               break;
            }

            switch(key) {
            case -22:
            case -20:
            case KEY_NUM5:
               if (this.saveIsSave) {
                  if (this.bossEnemy != null) {
                     this.bossBlocksSave = true;
                     break;
                  }
                  this.saveGame();
                  break;
               }

               this.loadGame();
               break;
            case -21:
               this.screenState = 1;
               this.subState = this.returnSubState;
               if (this.subState == 2) {
                  this.menuCursor = this.saveIsSave ? 0 : 1;
               }
               break;
            case -6:
            case KEY_NUM8:
               if (this.menuCursor < 3) {
                  ++this.menuCursor;
               }
               break;
            case -1:
            case KEY_NUM2:
               if (this.menuCursor > 0) {
                  --this.menuCursor;
               }
               break;
            default:
               break;
            }
            break;
         case 12:
            this.handleLinkMenu(key);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Overwrites the slot's record with serializeSave() and shows the saved popup; errors are only
    * printed.
    */
   private void saveGame() {
      byte[] data = this.serializeSave();
      int recordId = this.saveRecordIds[this.menuCursor];

      try {
         RecordStore rs;
         (rs = RecordStore.openRecordStore("you120.fs", true)).setRecord(recordId, data, 0, data.length);
         rs.closeRecordStore();
         this.saveSlotUsed[this.menuCursor] = true;
         this.saveEmpty = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * An empty record shows the empty popup. Otherwise loadItems rebuilds the item table, player,
    * variables, enemies and scroll buffer, and the fields are read in exactly the order
    * serializeSave writes them, so the two must change together.
    */
   private void loadGame() {
      int recordId = this.saveRecordIds[this.menuCursor];

      try {
         RecordStore rs;
         byte[] data = (rs = RecordStore.openRecordStore("you120.fs", true)).getRecord(recordId);
         rs.closeRecordStore();
         if (data == null) {
            this.saveEmpty = true;
            return;
         }
         this.loadItems();
         this.titleSprite = null;
         this.screenState = 0;

         try {
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(is);
            this.inputLocked = dis.readBoolean();
            this.peaceMode = dis.readBoolean();
            this.currentMapFile = dis.readUTF();
            this.loadMap(this.currentMapFile);
            this.bannerText = dis.readUTF();
            this.musicName = dis.readUTF();
            this.cameraX = dis.readShort();
            this.cameraY = dis.readShort();
            // After map and camera are set, so the buffer is drawn for the loaded view; loadItems
            // cleared mapBufferReady.
            this.updateMapBuffer();
            this.gold = dis.readInt();
            this.playerLevel = dis.readShort();
            this.experience = dis.readInt();
            this.player.readFrom(dis);
            this.player.updateAnimation();
            this.playerView = new SpriteView(this.player);
            // world is emptied and rebuilt from the player and the saved enemies.
            this.world.head = null;
            this.world.add(this.playerView);
            this.maxHp = dis.readShort();
            this.sp = dis.readShort();
            this.maxSp = dis.readShort();
            byte enemyCount = dis.readByte();
            this.enemies = new Hashtable();

            for(int i = 0; i < enemyCount; ++i) {
               Npc enemy;
               (enemy = new Npc()).readFrom(dis);
               this.enemies.put(enemy.name, enemy);
               enemy.animTable = this.enemyAnimTables[enemy.type];
               enemy.sprite = this.loadSprite(enemy.animTable[0]);
               enemy.updateAnimation();
               enemy.view = new SpriteView(enemy);
               this.world.add(enemy.view);
            }

            // An empty task name stands for no task.
            if ((this.taskName = dis.readUTF()).length() == 0) {
               this.taskName = null;
            }
            this.taskDesc = dis.readUTF();
            this.taskGoal = dis.readInt();
            this.readStatus(dis);

            for(int itemIndex = 0; itemIndex < this.itemTable.length; ++itemIndex) {
               this.itemCounts[itemIndex] = dis.readShort();
            }

            short itemId;
            if ((itemId = dis.readShort()) == -1) {
               this.weapon = null;
            } else {
               this.weapon = this.getItemById(itemId);
            }

            if ((itemId = dis.readShort()) == -1) {
               this.armor = null;
            } else {
               this.armor = this.getItemById(itemId);
            }

            if ((itemId = dis.readShort()) == -1) {
               this.helmet = null;
            } else {
               this.helmet = this.getItemById(itemId);
            }

            if ((itemId = dis.readShort()) == -1) {
               this.accessory = null;
            } else {
               this.accessory = this.getItemById(itemId);
            }

            this.hotspotCount = dis.readByte();
            this.hotspots = new int[10][2];
            this.hotspotScenes = new String[10];

            for(int hotspotIndex = 0; hotspotIndex < this.hotspotCount; ++hotspotIndex) {
               this.hotspots[hotspotIndex][0] = dis.readShort();
               this.hotspots[hotspotIndex][1] = dis.readShort();
               this.hotspotScenes[hotspotIndex] = dis.readUTF();
            }

            this.markerCount = dis.readByte();
            this.markers = new int[15];

            for(int markerIndex = 0; markerIndex < this.markerCount; ++markerIndex) {
               int base = markerIndex * 3;
               this.markers[base] = dis.readShort();
               this.markers[base + 1] = dis.readShort();
               this.markers[base + 2] = dis.readByte();
            }

         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Price of the first record of entry index, found through the low 16 bits of smsSlotMap;
    * getSmsAmount below does the same for the amount.
    */
   private int getSmsPrice(int index) {
      int smsId = this.smsSlotMap[index] & 0xffff;
      return this.smsPrices[smsId];
   }

   private int getSmsAmount(int var1) {
      int var2 = this.smsSlotMap[var1] & 0xffff;
      return this.smsAmounts[var2];
   }

   /**
    * Drops game state and cached art (enemies, the player's sprite, variables, the image cache,
    * world, map, icons and the message log), then reloads the title sprite and sets the title
    * music.
    */
   private void returnToTitle() {
      this.screenState = 1;
      this.subState = 0;
      this.clearEnemies();
      this.spriteCache.remove(new Integer(this.player.sprite.spriteId));
      this.removeImageCache(this.player.sprite.imageId);
      this.player = null;
      this.playerView = null;
      this.vars.clear();
      this.imageCache.clear();
      this.world.head = null;
      this.tileImage = null;
      this.tileMap = null;
      this.itemIcons = null;

      for(int i = 0; i < 10; ++i) {
         this.messageLog[i] = null;
         this.messageLogTimers[i] = 0;
      }

      try {
         this.titleSprite = this.loadSprite(9);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.musicName = "main.mid";
   }

   /**
    * -22 asks the platform to open cost.desktopLink(); -21 goes back. Errors are ignored.
    */
   private void handleLinkMenu(int key) {
      try {
         switch(key) {
         case -22:
            Globals.midlet.platformRequest(this.cost.desktopLink());
            break;
         case -21:
            this.subState = this.returnSubState;
            return;
         default:
            return;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Shared by the pause menu (subState 2) and the status menu (3): select acts on menuCursor as
    * listed at the item arrays, -21 returns to play, and up and down move within menuSize.
    */
   private void handleMainMenu(int key) {
      switch(key) {
      case -22:
      case -20:
      case KEY_NUM5:
         if (this.subState == 2) {
            switch(this.menuCursor) {
            case 0:
               this.saveIsSave = true;
               this.menuCursor = 0;
               this.screenState = 1;
               this.subState = 11;
               this.returnSubState = 2;
               break;
            case 1:
               this.saveIsSave = false;
               this.menuCursor = 0;
               this.screenState = 1;
               this.subState = 11;
               this.returnSubState = 2;
               break;
            case 2:
               this.returnSubState = 2;
               this.screenState = 1;
               this.subState = 7;
               break;
            case 3:
               this.returnSubState = 2;
               this.subState = 8;
               this.textScrollPos = 0;
               break;
            case 4:
               this.confirmMainMenu = true;
               break;
            default:
               break;
            }
            return;
         }

         switch(this.menuCursor) {
         case 0:
            this.subState = 4;
            return;
         case 1:
            this.subState = 5;
            return;
         case 2:
            this.returnSubState = 3;
            this.subState = 6;
            this.buildItemList();
            this.itemCursor = 0;
            return;
         case 3:
            this.subState = 1;
            break;
         default:
            break;
         }
         break;
      case -21:
         this.screenState = 0;
         return;
      case -6:
      case KEY_NUM8:
         if (this.menuCursor < this.menuSize - 1) {
            ++this.menuCursor;
            return;
         }
         break;
      case -1:
      case KEY_NUM2:
         if (this.menuCursor > 0) {
            --this.menuCursor;
            return;
         }
         break;
      default:
         break;
      }

   }

   public final void hideNotify() {
      this.pause();
   }

   /**
    * Marks the game paused and stops the music; run() then idles until a key press.
    */
   public final void pause() {
      this.paused = true;
      this.pausedScreenDrawn = false;
      this.sound.stop();
   }

   /**
    * Releasing any mapped key during play clears all held keys, matching the one-key model of
    * keyPressed.
    */
   public final void keyReleased(int key) {
      switch(this.screenState) {
      case 0:
         if (!this.textBoxVisible && !this.shopVisible && !this.messageVisible && !this.inputLocked && keyToDigit(key) >= 0) {
            this.keyState = 0;
         }
         break;
      default:
         break;
      }
   }

   private boolean isKeyHeld(byte digit) {
      return (this.keyState & 1 << digit) != 0;
   }

   public final void resetKeys() {
      this.keyState = 0;
   }

   /**
    * Writes the save record: flags, map, banner and music names, camera, gold, level, experience,
    * the player, HP and SP values, enemies with their count as a byte, task, variables, item
    * counts in itemTable order, four equipment ids with -1 for none, hotspots and markers.
    * loadGame reads the same order; errors return null.
    */
   private byte[] serializeSave() {
      try {
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(os);
         dos.writeBoolean(this.inputLocked);
         dos.writeBoolean(this.peaceMode);
         dos.writeUTF(this.currentMapFile);
         dos.writeUTF(this.bannerText);
         dos.writeUTF(this.musicName);
         dos.writeShort(this.cameraX);
         dos.writeShort(this.cameraY);
         dos.writeInt(this.gold);
         dos.writeShort(this.playerLevel);
         dos.writeInt(this.experience);
         this.player.writeTo(dos);
         dos.writeShort(this.maxHp);
         dos.writeShort(this.sp);
         dos.writeShort(this.maxSp);
         dos.writeByte(this.enemies.size());
         Enumeration enemyEnum = this.enemies.elements();

         while(enemyEnum.hasMoreElements()) {
            ((Npc)enemyEnum.nextElement()).writeTo(dos);
         }

         // Missing task strings are written as empty.
         dos.writeUTF(this.taskName == null ? "" : this.taskName);
         dos.writeUTF(this.taskDesc == null ? "" : this.taskDesc);
         dos.writeInt(this.taskGoal);
         this.writeStatus(dos);

         for(int itemIndex = 0; itemIndex < this.itemTable.length; ++itemIndex) {
            dos.writeShort(this.itemCounts[itemIndex]);
         }

         if (this.weapon != null) {
            dos.writeShort(this.weapon.id);
         } else {
            dos.writeShort(-1);
         }

         if (this.armor != null) {
            dos.writeShort(this.armor.id);
         } else {
            dos.writeShort(-1);
         }

         if (this.helmet != null) {
            dos.writeShort(this.helmet.id);
         } else {
            dos.writeShort(-1);
         }

         if (this.accessory != null) {
            dos.writeShort(this.accessory.id);
         } else {
            dos.writeShort(-1);
         }

         dos.writeByte(this.hotspotCount);

         for(int hotspotIndex = 0; hotspotIndex < this.hotspotCount; ++hotspotIndex) {
            dos.writeShort(this.hotspots[hotspotIndex][0]);
            dos.writeShort(this.hotspots[hotspotIndex][1]);
            dos.writeUTF(this.hotspotScenes[hotspotIndex]);
         }

         dos.writeByte(this.markerCount);

         for(int markerIndex = 0; markerIndex < this.markerCount; ++markerIndex) {
            int base = markerIndex * 3;
            dos.writeShort(this.markers[base]);
            dos.writeShort(this.markers[base + 1]);
            dos.writeByte(this.markers[base + 2]);
         }

         return os.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * TRANS_NONE draws by clipping, which places the region at the top-left of (x, y) regardless of
    * anchor; other transforms go through drawRegion with anchor.
    */
   public static final void drawFrame(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      if (transform == Sprite.TRANS_NONE) {
         drawImageClipped(g, img, x, y, srcX, srcY, width, height);
      } else {
         g.drawRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
      }

   }

   /**
    * Prepares a new game or a load: reads items.dat into itemTable (a count, then one Script
    * record each), zeroes the counts, resets the player through loadRoles, starts empty variables
    * and enemies, clears the SMS flags, and builds the scroll buffer if needed. A full buffer
    * redraw is forced for the next camera update. IOExceptions are ignored.
    */
   private void loadItems() {
      try {
         this.shopCursor = 0;
         this.itemCursor = 0;
         this.itemIcons = this.loadImage(19);
         DataInputStream dis = this.openResource("/items.dat");
         short count = dis.readShort();
         this.itemTable = new Script[count];
         System.out.println(new StringBuffer().append("itemCnt = ").append(count).toString());

         for(int i = 0; i < count; ++i) {
            Script item;
            (item = new Script()).readFrom(dis);
            this.itemTable[i] = item;
            System.out.println(new StringBuffer().append("loadItem:").append(item.name).append(":").append(item.id).toString());
         }

         dis.close();
         this.itemCounts = new int[this.itemTable.length];
         this.loadRoles();
         this.vars = new Hashtable();
         this.enemies = new Hashtable();
         this.smsWaiting = false;
         this.smsResultShown = false;
         this.smsFailed = false;
         this.smsInProgress = false;
         this.titleSprite = null;
         this.bossEnemy = null;
         if (this.scrollBuffer == null) {
            // The buffer holds one extra tile row and column beyond the screen for wrap-around scrolling.
            scrollTilesW = 11;
            // 11 × 16 is exactly 176, so no column is added here; 12 × 16 = 192 falls short of
            // 204, giving 13 rows. The increments below then make 14 rows (224 pixels) and 12
            // columns (192 pixels).
            if (11 << 4 > 176) {
               ++scrollTilesW;
            }

            scrollTilesH = 12;
            if (12 << 4 != 204) {
               ++scrollTilesH;
            }

            ++scrollTilesH;
            scrollPixelW = ++scrollTilesW << 4;
            scrollPixelH = scrollTilesH << 4;
            this.scrollBuffer = Image.createImage(scrollPixelW, scrollPixelH);
            scrollGraphics = this.scrollBuffer.getGraphics();
         }

         mapBufferReady = false;
         this.scrollOffsetX = 0;
         this.scrollOffsetY = 0;
      } catch (IOException e) {
      }
   }

   /**
    * Reads the resource through readCipherStream with the xorFirst variant; any failure returns
    * null.
    */
   private byte[] readDecryptedResource(String path) {
      try {
         return this.readCipherStream(this.getClass().getResourceAsStream(path), true);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Processes 8-byte blocks as two big-endian ints: one half is first XORed with the other, which
    * one depending on xorFirst, then each half with its own fixed constant. data.length is
    * expected to be a multiple of 8, which readCipherStream ensures by padding.
    */
   private byte[] xorCipher(byte[] data, boolean xorFirst) {
      byte[] result = new byte[data.length];

      try {
         byte[] buf = new byte[4];

         for(int offset = 0; offset < data.length; offset += 8) {
            int high = readInt32(data, offset);
            int low = readInt32(data, offset + 4);
            if (xorFirst) {
               high ^= low;
            } else {
               low ^= high;
            }

            int outHigh = high ^ 0x76f74372;
            int outLow = low ^ 0x1244fd19;
            writeInt32(outHigh, buf);
            System.arraycopy(buf, 0, result, offset, 4);
            writeInt32(outLow, buf);
            System.arraycopy(buf, 0, result, offset + 4, 4);
         }
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Big-endian, the same order readInt32 reads.
    */
   private static void writeInt32(int value, byte[] buf) {
      buf[0] = (byte)(value >>> 24);
      buf[1] = (byte)(value >> 16);
      buf[2] = (byte)(value >> 8);
      buf[3] = (byte)value;
   }

   private static int readInt32(byte[] data, int offset) {
      int value = data[offset] & 255;
      value <<= 8;
      value |= data[offset + 1] & 255;
      value <<= 8;
      value |= data[offset + 2] & 255;
      value <<= 8;
      value |= data[offset + 3] & 255;
      return value;
   }

   // Reads a little-endian length prefix, then the 8-byte-aligned encrypted body.
   private byte[] readCipherStream(InputStream is, boolean xorFirst) throws IOException {
      int length = is.read() & 255 | (is.read() & 255) << 8;
      byte[] body = new byte[length];
      int rem;
      // Example: length 13 leaves 5 over, so 16 bytes are read and decoded and the first 13
      // returned.
      if ((rem = length % 8) != 0) {
         body = new byte[length + (8 - rem)];
      }

      is.read(body);
      byte[] decoded = this.xorCipher(body, xorFirst);
      byte[] result = new byte[length];
      System.arraycopy(decoded, 0, result, 0, length);
      return result;
   }

   /**
    * Skips two bytes and decodes the rest as one cipher block of UTF-8 text; a missing resource or
    * any error returns null.
    */
   private String readTextResource(String resourcePath) {
      try {
         InputStream is;
         if ((is = this.getClass().getResourceAsStream(resourcePath)) == null) {
            return null;
         } else {
            is.skip(2L);
            byte[] data = this.readCipherStream(is, false);
            return new String(data, "UTF-8");
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Cost callback after a message is sent: adds smsPriceTemp, or the plain price when it is 0, to
    * entry 0's counter, wrapping to 0 once it reaches price × amount; adds the same to smsSent;
    * stores both in record 1 of smsCount; then refreshes the prompt and asks whether to continue.
    * Example: price 2, amount 5, counter 8: 8 + 2 reaches 10 and resets to 0.
    */
   public final void remindProcess(int i, int i1, int i2) {
      int var3 = 0;
      this.smsCounters[var3] += this.smsPriceTemp == 0 ? this.getSmsPrice(var3) : this.smsPriceTemp;
      if (this.smsCounters[var3] >= this.getSmsAmount(var3) * this.getSmsPrice(var3)) {
         this.smsCounters[var3] = 0;
      }

      this.smsSent += this.smsPriceTemp == 0 ? this.getSmsPrice(var3) : this.smsPriceTemp;

      try {
         RecordStore var5;
         // A new store gets a placeholder record 1 so setRecord below has a record to replace.
         if ((var5 = RecordStore.openRecordStore("smsCount", true)).getNumRecords() == 0) {
            byte[] var6 = new byte[2];
            var5.addRecord(var6, 0, var6.length);
         }

         ByteArrayOutputStream var7 = new ByteArrayOutputStream();
         DataOutputStream var9;
         (var9 = new DataOutputStream(var7)).writeShort(this.smsCounters.length);
         int var11 = this.smsCounters.length;

         for(int var10 = 0; var10 < var11; ++var10) {
            var9.writeShort(this.smsCounters[var10]);
         }

         var9.writeShort(this.smsSent);
         byte[] var12 = var7.toByteArray();
         var5.setRecord(1, var12, 0, var12.length);
         var5.closeRecordStore();
      } catch (Exception var8) {
      }

      this.showSmsPrompt();
      this.smsResultText = "1条信息发送成功！";
      this.smsWaiting = true;
      this.smsResultShown = true;
   }

   /**
    * Cost callback with the outcome: 0 unlocks the story, 1 and 2 mark a failure that sends the
    * next key to the title, 5 only replaces the result text, and 4 returns to the title; a
    * non-empty message replaces the default text. Every call ends the in-progress and waiting
    * states.
    */
   public final void remindResult(int i, String message) {
      if (i == 0) {
         this.smsResultText = "发送成功，继续游戏！";
         if (message != null && message.length() != 0) {
            this.smsResultText = message;
         }

         this.storyUnlocked = true;
         this.smsResultShown = true;
      } else if (i == 1 || i == 2) {
         this.smsResultText = "短信发送失败！";
         if (message != null && message.length() != 0) {
            this.smsResultText = message;
         }

         this.smsFailed = true;
         this.smsResultShown = true;
      } else if (i == 5) {
         this.smsResultText = message;
      }

      this.smsWaiting = false;
      this.smsInProgress = false;
      if (i == 4) {
         this.returnToTitle();
      }

   }

   /**
    * Sets the per-message price and remaining message count for the next send. The remainder is
    * price × amount minus the counter; without fee it is divided by the price, with fee it is
    * divided by fee and priceTemp is added. Example: price 2, amount 5, counter 4: remainder 6,
    * smsFee 3; with fee 3 and priceTemp 1, smsFee is 3 and smsPriceTemp 3.
    */
   public final void changeSmsData(int priceTemp, String prompt, int fee) {
      this.smsPrompt = prompt;
      this.smsPriceTemp = this.getSmsPrice(0);
      int var6 = this.getSmsPrice(0) * this.getSmsAmount(0) - this.smsCounters[0];
      this.smsFee = var6 / this.smsPriceTemp;
      if (fee != 0) {
         this.smsPriceTemp = fee;
         this.smsFee = var6 / fee + priceTemp;
      }

   }

   /**
    * Package-level static entry points to private methods, taking the canvas explicitly.
    */
   static void clearEnemiesOf(GameCanvas canvas) {
      canvas.clearEnemies();
   }

   static void updateMapBufferOf(GameCanvas canvas) {
      canvas.updateMapBuffer();
   }

   static void loadItemsOf(GameCanvas canvas) {
      canvas.loadItems();
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast to T is erased, so any Throwable passes through unchanged; callers write throw
      // rethrowUnchecked(e) so the compiler sees the path end, though this method never returns
      // normally.
      throw (T) thrown;
   }
}
