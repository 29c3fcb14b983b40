/*
 * Runs a MIDP canvas game whose own thread (run) ticks about every 80 ms. Each tick reads the key
 * bits that keyPressed and keyReleased store, handles input for the current screenState, advances
 * timers in updateTransitions, and repaints synchronously. Every state change goes through
 * changeState. A request for gameplay (state 4) starts a GcRunner thread and shows the loading
 * screen (state 6) until the loader clears GcRunner.running; only then does enterState build the
 * round. Inside gameplay, sceneId chooses between play, the in-game menu (whose page is
 * pageState), victory and fail, with updateByScene taking input and paintScene drawing. Images
 * load lazily when a screen is entered and are set to null when other screens are entered, and
 * much of the state is static and shared with HitDetector, Background and the sprite classes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The constructor starts this object as the game thread, so run() drives everything after
 * construction, and the platform calls paint from repaint/serviceRepaints.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{

  
  /**
   * 
   * 屏幕状态:
   * 0 标志; 1 声音选择; 2 片头; 3 菜单; 4 游戏; 5 暂停; 6 载入
   *
   */
  private static int screenState;
  /**
   * Sub-screen of the main menu (state 3): 0 list, 3 settings, 4 help, 5 about, 6 quit confirm, 12
   * stage choice. Both run() and paint switch on it, and enterMenu sets it last, after the
   * screen's images are loaded.
   */
  private static int menuState;
  /**
   * Scene inside gameplay (state 4): 0 play, 2 in-game menu, 3 victory, 4 fail, 6 dialog.
   * setSubState sets it after loading that scene's images.
   */
  private static int sceneId;
  /**
   * Page of the in-game menu (sceneId 2): 0 list, 3 settings, 4 help, 5 about, 6 return-to-menu
   * confirm. It is read by updateByScene and paintScene.
   */
  private static int pageState;
  public static long score = 0; //得分
  /**
   * Value drawn above the hero while floatTimer counts down. It is reset to 0 at the start of each
   * round.
   */
  public static long displayScore = 0;
  public static long highScore = 0; //最高纪录
  /**
   * Compared every play frame with stageScores[stageIndex]. Once it is exceeded, the stage
   * advances and this is reset to 0.
   */
  public static int stageProgress = 0;
  
  private static Image[] bgImages = new Image[3];
  /**
   * Selects the spawnTable row and the stageScores threshold. On the paths shown it stays in 0..5,
   * because advancing past 5 wraps to 0 and the stage cursor is bounded by unlockedStages.
   */
  public static int stageIndex = 0;

  /**
   * Created once in the constructor. Loading and saving go through the static loadAll and saveAll
   * calls.
   */
  private static RecordStoreManager recordStoreManager;
  private Background background = new Background(this);

  /**
   * Built in the constructor. checkHits runs once per play frame, and its static flags are reset
   * in enterState(4) and setSubState.
   */
  public static HitDetector hitDetector;
  /**
   * Ten slots that loadGameAssets refills with new objects at each round start. findFreeSlot
   * treats status -1 as free, and only active slots are drawn and updated.
   */
  public static PlayerSprite[] enemies = new PlayerSprite[10];
  /**
   * The hero of the round: enterState(4) sets it up, updateByScene steers it from the keys, and
   * updateTransitions moves it and the camera.
   */
  private EnemySprite player = new EnemySprite(this);
 
  /**
   * Bit of the most recent key press. keyPressed overwrites it rather than ORing, so it holds one
   * key at a time; consumeKey clears it on a match, and keyReleased clears it whatever key was
   * pending.
   */
  private static int pressedKeys;
  /**
   * OR of all keys currently down. keyPressed sets a bit and keyReleased clears it, so several
   * keys can be held at once.
   */
  private static int heldKeys;
  /**
   * Collects every pressed bit and is zeroed only in hideNotify.
   */
  private static int releasedKeys;
  private static int menuCursor;
  /**
   * Horizontal camera shift, subtracted from the hero's x when the floating score is drawn. It is
   * clamped at 0 or above each play frame.
   */
  public static int cameraOffsetX;
  /**
   * Vertical camera position. It is clamped to 0 or below, so moving up makes it negative, and
   * -scrollY / 2000 picks the spawn gap. For example, -4500 gives index 2, which is 70 pixels.
   */
  public static int scrollY;
  /**
   * The constructor sets these to 176 x 220. Every layout and the fade buffer size are computed
   * from them.
   */
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Loop flag for run(). Clearing it, which the quit confirm does, ends the loop and exits the
   * app.
   */
  private static boolean running;
   
  /**
   * wrapText measures text with this same font.
   */
  private static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Counted once per tick and wrapped back to 0 after 10000.
   */
  private static int frameCounter;
  /**
   * Progress of the loading screen. Together with loadingStep it is reset to 0 and 10 after each
   * finished load.
   */
  private static int loadingTimer;
  private static int loadingStep = 10;
  private static Image logoImage = null;
  private static String[] helpLines = null;
  private static String[] aboutLines = null;
  /**
   * Image caches below are filled on demand by the enter methods using numbered resource paths.
   * Entering other screens sets them to null again.
   */
  private static Image[] soundIcons = new Image[3];
  private static Image[] introFrames = new Image[2];
  private static Image[] menuImages = new Image[10];
  private static Image[] failImages = new Image[5];
  private static Image gameMenuBackground;
  private static Image[] pauseImages = new Image[2];
  private static Image loadingImage;
  private static Image[] tipImages = new Image[2];
  private static Image[] hudImages = new Image[5];
  private static Image[] comboImages = new Image[2];
  private static Image[] victoryImages = new Image[3];
  private static Image[] buttonImages = new Image[3];
  private static Image[] choiceImages = new Image[5];
  /**
   * helpOffset and aboutOffset are the index of the first visible wrapped line. The visible counts
   * are set to 6 when the page opens, so a scroll offset can reach the line count minus 6.
   */
  private int helpOffset = 0;
  private int helpVisibleCount;
  private int aboutOffset = 0;
  private int aboutVisibleCount;

  
  /**
   * Slot of the most recently spawned enemy, or -1 before the first. updateEnemySpawn measures the
   * spawn gap from that enemy's bottomY.
   */
  static int enemyIndex = 0;
  /**
   * Required vertical gap before the next spawn, indexed by -scrollY / 2000. Its 33 entries cover
   * scrollY down to -65999, and the gap grows from 50 to 250 as the camera climbs.
   */
  private int[] spawnDistances = { 50, 60, 70, 80, 90, 100, 120, 140, 160, 
    180, 200, 200, 220, 230, 230, 230, 230, 230, 240, 240, 240, 
    240, 240, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250 };
  // 生成时的宽高
  private static short[][] spawnSizes = { { 43, 34 }, { 24, 23 }, 
    { 21, 20 }, { 18, 17 }, { 13, 12 } };
  /**
   * One row per stage. For each spawn, updateEnemySpawn picks a random entry of the current
   * stage's row and passes it as the first argument of setup.
   */
  private static int[][] spawnTable; 

  private int introTimer = 0;
  /**
   * musicOn records whether background music should run. soundEnabled gates playSound. Both are
   * set together on the sound-select and volume screens.
   */
  private boolean musicOn;
  private boolean soundEnabled;
  
  /**
   * 片头动画阶段
   */
  private static int introPhase = 0; 


  /**
   * Per-phase step counter and offset for the intro phases handled in updateTransitions. Each
   * phase resets both to 0 when it ends.
   */
  private int introOffset = 0; 
  private int introSubTimer = 0;
  /**
   * Number of loading icons drawn. It rises by one per loading-screen paint up to 6 and is reset
   * to 0 at each round start.
   */
  private static int loadingFrame;
  /**
   * Position and velocity of the bouncing "Press any key" prompt on the pause screen. Each paint
   * moves it 3 pixels per axis and reverses at the edges.
   */
  private int promptX;
  private int promptY;
  private int promptVelX;
  private int promptVelY;

  private String[] mainMenuItems;
  private int stageCursor; 
  /**
   * Count of stages offered on the stage-choice screen. Clearing stage k while k is the highest
   * unlocked raises it by one.
   */
  public static int unlockedStages = 1; 
  /**
   * Top-left position of the combo digits drawn by drawGameplay.
   */
  private static int hudX = 150;
  private static int hudY = 80;
  /**
   * floatTimer counts the remaining frames of the floating score. healthGauge fills the HUD bar,
   * where 50 is full and blinks; action 4 needs at least 10 and drains it one unit per frame.
   */
  static int floatTimer = 0; 
  static int healthGauge = 0; 
  /**
   * Progress threshold per stage, indexed by stageIndex. The loading screen also shows it as the
   * target.
   */
  private int[] stageScores;
  


  /**
   * Set when the return-to-menu confirm was opened from the fail screen, so declining goes back to
   * the fail scene instead of the menu list.
   */
  private boolean fromFailScreen;
  /**
   * Set to 0 at round start. The fail check in updateTransitions ends the round on a hit only once
   * this reaches 40.
   */
  int fallCounter;
  /**
   * State to resume after the pause screen. hideNotify records it only when the game is not
   * already paused, so a second hide keeps the real state.
   */
  private int lastState;
  private boolean inputReady;

  /**
   * fadeAlpha is the alpha of the black overlay painted over most states, and fadeDirection 0
   * lowers it while 1 raises it. pendingState, when 0 or more, is entered once a fade finishes.
   */
  private static int fadeAlpha;
  private static int pendingState = -1;
  private static int fadeDirection;
  private static String statusText = "";
  private static int errorCounter;
  private static int dialogCount;
  private static int dialogResult = 0;
  private static boolean loaded;
  private static int tickCounter;

  /**
   * Reallocated as an empty 20-slot array each time a load finishes.
   */
  private static String[] logLines = new String[20];
  /**
   * Shared counter for every blinking element. Callers of isBlinkOn add one to it per paint, and
   * isBlinkOn wraps it.
   */
  private static int blinkCounter;
  
  /**
   * Players by slot: the constructor loads wav effects into 0 and 1 and the looping midi track
   * into 5. The musicPlaying flags track which were started and are cleared by stopSound.
   */
  private Player[] musicPlayers = new Player[7];
  private boolean[] musicPlaying = new boolean[7];
  private VolumeControl[] volumeControls = new VolumeControl[10];
  /**
   * Current volume level, kept in 0..90 by setVolume. The settings screen draws it in steps of 10.
   */
  private int volume;

  /**
   * Fills spawnTable once per class load. Rows 0, 1 and 6 are built by index, so entries never
   * assigned stay 0; in row 0 that is indices 0..4, so 5 of its 16 picks give 0.
   */
  static
  {
    int[][] table = new int[7][];
    int[] row0 = new int[16];
    row0[5] = 3;
    row0[6] = 3;
    row0[7] = 3;
    row0[8] = 3;
    row0[9] = 4;
    row0[10] = 4;
    row0[11] = 4;
    row0[12] = 4;
    row0[13] = 4;
    row0[14] = 8;
    row0[15] = 9;
    table[0] = row0;
    
    int[] row1 = new int[16];
    row1[5] = 6;
    row1[6] = 5;
    row1[7] = 6;
    row1[8] = 5;
    row1[9] = 5;
    row1[10] = 6;
    row1[11] = 5;
    row1[12] = 6;
    row1[13] = 7;
    row1[14] = 8;
    row1[15] = 9;
    table[1] = row1;
    
    table[2] = new int[] { 1, 1, 1, 1, 1, 1, 4, 3, 4, 3, 3, 3, 4, 7, 8, 9 };
    table[3] = new int[] { 1, 1, 1, 1, 5, 6, 6, 5, 6, 5, 6, 5, 6, 7, 8, 9 };
    table[4] = new int[] { 2, 2, 2, 2, 2, 2, 2, 3, 3, 4, 3, 4, 4, 7, 8, 9 };
    table[5] = new int[] { 2, 2, 2, 2, 2, 5, 6, 5, 6, 5, 6, 5, 6, 7, 8, 9 };
    
    int[] row6 = new int[17];
    row6[1] = 1;
    row6[2] = 2;
    row6[3] = 3;
    row6[4] = 4;
    row6[5] = 5;
    row6[6] = 6;
    row6[8] = 1;
    row6[9] = 2;
    row6[10] = 3;
    row6[11] = 4;
    row6[12] = 5;
    row6[13] = 6;
    row6[14] = 7;
    row6[15] = 8;
    row6[16] = 9;
    table[6] = row6;
    spawnTable = table;
  }
  
  /**
   * 构造函数
   */
  public GameCanvas() {
    // screenWidth and screenHeight are assigned only further down, so on the first construction
    // they are still 0 and the pause prompt starts at 0,0.
    introOffset = 0;
    
    promptX = screenWidth >> 1;
    promptY = screenHeight >> 1;
    promptVelX = 3;
    promptVelY = 3;

    
    mainMenuItems = new String[] { "Start", "Settings", "Help", 
      "About", "Quit" };
    
    stageScores = new int[] { 10000, 20000, 20000, 40000, 30000, 100000 };
    

    volume = 20;
    
    

    screenWidth = 176;
    screenHeight = 220;
    
    // Takes the whole display before anything is drawn. The layout code assumes the fixed 176 x
    // 220 set above.
    setFullScreenMode(true);

    hitDetector = new HitDetector(this);

    recordStoreManager = new RecordStoreManager();
    
    // Restores saved progress before any screen is shown.
    RecordStoreManager.loadAll();

    // Each player is created, realized, given its VolumeControl and prefetched before playback. An
    // exception in one skips the players after it, is printed, and leaves those slots null, which
    // the play and stop methods tolerate.
    try
    {
      if (musicPlayers[0] == null)
      {
        musicPlayers[0] = Manager.createPlayer(getClass()
          .getResourceAsStream("/res/music/effect0"), 
          "audio/x-wav");
        musicPlayers[0].realize();
        volumeControls[0] = (VolumeControl) musicPlayers[0]
          .getControl("VolumeControl");
        musicPlayers[0].prefetch();
        volume = 20;
        setVolume(0, volume);
      }
      if (musicPlayers[1] == null)
      {
        musicPlayers[1] = Manager.createPlayer(getClass()
          .getResourceAsStream("/res/music/effect1"), 
          "audio/x-wav");
        musicPlayers[1].realize();
        volumeControls[1] = (VolumeControl) musicPlayers[1]
          .getControl("VolumeControl");
        musicPlayers[1].prefetch();
        volume = 20;
        setVolume(1, volume);
      }
      if (musicPlayers[5] == null)
      {
        musicPlayers[5] = Manager.createPlayer(getClass()
          .getResourceAsStream("/res/music/game.mid"), 
          "audio/midi");
        musicPlayers[5].realize();
        volumeControls[5] = (VolumeControl) musicPlayers[5]
          .getControl("VolumeControl");
        musicPlayers[5].prefetch();
        setVolume(5, volume);
      }
    }
    catch (Exception ex)
    {
      System.out.println("load music = " + ex);
    }
    // Startup goes straight to the sound-select screen (state 1). The loop that drives it starts
    // only after this, on the next line.
    changeState(1);

    System.out.println("<start thread>");
    running = true;
    new Thread(this).start();
  }
  
  /**
   * Routes every screen change. Gameplay (4) is deferred to the loader thread; any other state is
   * entered at once.
   */
  private void changeState(int state)
  {
    try
    {
      System.out.println("<change state:" + state + ">");
      switch (state)
      {
      case 4: 
        // Keeps only choiceImages[1], the cursor that the in-game menu still draws, and drops the
        // others before the round loads.
        for (int i = 0; i < choiceImages.length; i++) {
          if ((i != 1) && 
            (choiceImages[i] != null))
            choiceImages[i] = null;
        }
        GameUtil.nextRandom(GameUtil.tips.length);
        // A request that arrives while a loader is already running is ignored, so repeated
        // confirms cannot start a second loader thread.
        if (!GcRunner.running)
        {
          GcRunner loader = new GcRunner(this);
          // targetState must be set before the thread starts, because updateTransitions passes it
          // to enterState once the loader clears running.
          GcRunner.targetState = state;
          GcRunner.running = true;
          Thread loaderThread = new Thread(loader);
          loaderThread.start();
          // Loading screen shown until the loader finishes. Its image is loaded here if it is
          // missing, because enterState is bypassed.
          screenState = 6;
          if (loadingImage == null) {
            loadingImage = GameUtil.loadImage("/game/loading.png");
          }
        }
        break;
      default: 
        enterState(state);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Applies a state immediately: it stores screenState first and then loads or resets what that
   * state needs.
   */
  private void enterState(int state)
  {
    screenState = state;
    int i;
    // The sound-select icons are kept only while on that screen.
    if (screenState != 1) {
      for (i = 0; i < soundIcons.length; i++)
        soundIcons[i] = null;
    }
    switch (screenState)
    {
    case 0: 
      logoImage = GameUtil.loadImage("/logo.png");
      break;
    case 1: 
      for (i = 0; i < soundIcons.length; i++) {
        if (soundIcons[i] == null) {
          soundIcons[i] = GameUtil.loadImage("/sound/" + i + ".png");
        }
      }
      break;
    case 2: 
      for (i = 0; i < introFrames.length; i++) {
        if (introFrames[i] == null) {
          introFrames[i] = GameUtil.loadImage("/intro/" + i + ".png");
        }
      }
      break;
    case 3: 
      menuCursor = 0;

      // Returning to the menu drops gameplay and intro images, then loads the two tip images that
      // the loading screen draws later.
      clearImageCaches();
      clearIntroImages();

      for (i = 0; i < tipImages.length; i++) {
        if (tipImages[i] == null) {
          tipImages[i] = GameUtil.loadImage("/game/tip" + i + 
            ".png");
        }
      }
      break;
    case 4: 
      fallCounter = 0;
      // The background starts 500 pixels above its origin.
      Background.scrollOffset = -500;
      healthGauge = 0;
      stageProgress = 0;
      floatTimer = 0;

      player.comboCount = 0;
      // These main-menu images are not drawn during play. enterMenu(0) reloads them on the way
      // back.
      menuImages[2] = null;
      menuImages[3] = null;
      menuImages[4] = null;

      loadGameAssets();

      // A new Background per round. Its static images are loaded right after, matching the
      // scrollOffset set above.
      background = new Background(this);
      Background.loadImages();

      // 初始化主角
      EnemySprite hero = player;
      int heroType = 0;
      System.out.println("hero.type=" + heroType);
      hero.status = 0;
      hero.type = heroType;
      hero.width = 77;
      hero.height = 73;
      hero.centerX = 80;
      hero.bottomY = 190;
      hero.facing = 1;
      hero.drawFacing = 1;
      // initTables runs before changeAction, so the first action has its tables.
      hero.initTables();
      hero.changeAction(0);

      score = 0L;
      displayScore = 0L;
      // With -1, the updateEnemySpawn call below places the first enemy through
      // PlayerSprite.spawnEnemy instead of measuring a gap.
      enemyIndex = -1;
      
      // Clears the hit flags and combo data left from the previous round, so the fail check cannot
      // fire on the first frame.
      HitDetector.hit = false;
      HitDetector.sliced = false;
      HitDetector.checked = false;
      HitDetector.comboTime = 0L;
      HitDetector.hitCount = 0;
      cameraOffsetX = 0;
      scrollY = 0;
      updateEnemySpawn();
      loadingFrame = 0;
      System.out.println("initGame()");
      break;
    case 6: 
      if (loadingImage == null) {
        loadingImage = GameUtil.loadImage("/game/loading.png");
      }
      break;
    }
  }
  

  private static void clearImageCaches()
  {
    for (int i = 0; i < failImages.length; i++) {
      failImages[i] = null;
    }
    for (int i = 0; i < pauseImages.length; i++) {
      pauseImages[i] = null;
    }
    for (int i = 0; i < bgImages.length; i++) {
      bgImages[i] = null;
    }
    gameMenuBackground = null;
    PlayerSprite.frameImages = null;
    RoleSprite.roleImages = null;
  }
  
  private static void clearIntroImages()
  {
    for (int i = 0; i < introFrames.length; i++) {
      introFrames[i] = null;
    }
  }
  
  /**
   * Spawns an enemy once the camera top has moved far enough from the last spawned enemy. The
   * required gap is spawnDistances[-scrollY / 2000]; for example, scrollY -1000 uses index 0, so
   * the gap is 50 pixels.
   */
  private void updateEnemySpawn()
  {
    if (enemyIndex < 0)
    {
      PlayerSprite.spawnEnemy();
      return;
    }
    if (Math.abs(enemies[enemyIndex].bottomY - scrollY) >= 
      spawnDistances[(-scrollY / 2000)])
    {
      // Horizontal slots are 30 pixels apart from x = 20; for example, a random 3 gives 110. y
      // puts the new enemy one spawn height above the camera top.
      int x = 30 * GameUtil.nextRandom(6) + 20;
      int y = scrollY - spawnSizes[0][1];
      int slot;
      // With every slot busy, nothing spawns and enemyIndex keeps its old value, so the same check
      // succeeds on a later frame once a slot frees.
      if ((slot = GameCanvas.findFreeSlot(enemies)) != -1)
      {
        // Every new enemy uses the first spawnSizes entry, 43 x 34, and its first argument is a
        // random entry from the current stage's spawnTable row.
        enemies[slot].setup(
          spawnTable[stageIndex][GameUtil.nextRandom(
          spawnTable[stageIndex].length)], x, y, 
          spawnSizes[0][0], spawnSizes[0][1]);
        enemyIndex = slot;
      }
    }
  }
  
  /**
   * Builds the per-round assets. Enemy objects are recreated each round, so no state from the
   * previous round carries over.
   */
  private void loadGameAssets()
  {
    for (int i = 0; i < enemies.length; i++) {
      enemies[i] = new PlayerSprite(this);
    }
    for (int i = 0; i < hudImages.length; i++)
      hudImages[i] = GameUtil.loadImage("/game/" + i + ".png");
    for (int i = 0; i < comboImages.length; i++) {
      comboImages[i] = GameUtil.loadImage("/game/lj" + i + ".png");
    }
    RoleSprite.loadRoleImages();
    PlayerSprite.loadImages();
  }
  
  /**
   * Switches the main-menu sub-screen. Images and text are prepared before menuState is set, so
   * paint never sees a new menu without its data.
   */
  private void enterMenu(int menu)
  {
    int i;
    switch (menu)
    {
    case 0: 
      for (i = 0; i < menuImages.length; i++) {
        if (menuImages[i] == null) {
          menuImages[i] = GameUtil.loadImage("/mainMenu/" + i + 
            ".png");
        }
      }
      // Button images are reloaded on every return to the list, unlike the menu strips, which load
      // only when null.
      for (i = 0; i < buttonImages.length; i++) {
        buttonImages[i] = GameUtil.loadImage(
          "/mainMenu/button" + i + ".png");
      }
      break;
    case 1: 
      menuCursor = 0;
      break;
    case 4: 
      helpOffset = 0;
      helpVisibleCount = 6;
      // Wraps the help text into lines at most 136 pixels wide (176 minus 40), which paint draws
      // from x = 25.
      helpLines = wrapText(GameUtil.gameInfo, menuFont, screenWidth - 40);
      break;
    case 5: 
      aboutOffset = 0;
      aboutVisibleCount = 6;
      aboutLines = wrapText(GameUtil.creditsText, menuFont, screenWidth - 40);
      break;
    case 12: 
      // The stage-choice screen does not use menu strips 0..4, so they are freed while its choice
      // images load.
      for (i = 0; i < 5; i++) {
        if (menuImages[i] != null) {
          menuImages[i] = null;
        }
      }
      for (i = 0; i < choiceImages.length; i++) {
        if (choiceImages[i] == null) {
          choiceImages[i] = GameUtil.loadImage("/choice/" + i + 
            ".png");
        }
      }
      break;
    }
    menuState = menu;
  }
  
  /**
   * Sets the gameplay scene. Victory and fail save progress through RecordStoreManager.saveAll as
   * they are entered.
   */
  private void setSubState(int scene)
  {
    int i;
    switch (scene)
    {
    case 0: 
      HitDetector.comboTime = 0L;
      break;
    case 3: 
      for (i = 0; i < victoryImages.length; i++)
      if (victoryImages[i] == null) {
        victoryImages[i] = GameUtil.loadImage("/game/win" + i + 
          ".png");
      }
      RecordStoreManager.saveAll();
      break;
    // The fail scene clears the hit flags, so the fail check does not fire again while this scene
    // shows, and it resets the camera.
    case 4: 
      HitDetector.sliced = false;
      HitDetector.checked = false;
      HitDetector.comboTime = 0L;
      HitDetector.hit = false;
      for (i = 0; i < failImages.length; i++)
        if (failImages[i] == null) {
          failImages[i] = GameUtil
            .loadImage("/game/fail" + i + ".png");
        }
      fromFailScreen = false;
      RecordStoreManager.saveAll();
      cameraOffsetX = 0;
      scrollY = 0;
    }
    sceneId = scene;
  }
  

  /**
   * Sets the in-game menu page. Page 0 loads its backdrop, and pages 4 and 5 rewrap their text and
   * scroll to the top.
   */
  private void setPageState(int page)
  {
    switch (page)
    {
    case 0: 
      gameMenuBackground = GameUtil.loadImage("/gamemenu/0.png");
      break;
    case 4:
      helpOffset = 0;
      helpVisibleCount = 6;
      helpLines = wrapText(GameUtil.gameInfo, menuFont, screenWidth - 40);
      break;
    case 5: 
      aboutOffset = 0;
      aboutVisibleCount = 6;
      aboutLines = wrapText(GameUtil.creditsText, menuFont, screenWidth - 40);
      break;
    }
    pageState = page;
  }
  
  /**
   * Input for gameplay scenes. Each key bit is one-shot through consumeKey or continuous through
   * isKeyHeld. Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 4096 confirm/left soft, 8192
   * back/right soft.
   */
  private void updateByScene()
  {
    EnemySprite hero;
    
    switch (sceneId)
    {
    case 0: 
      // The left soft key opens the in-game menu. Gameplay updates in updateTransitions run only
      // for sceneId 0, so the round is frozen while the menu shows.
      if (consumeKey(4096))
      {
        setSubState(2);
        setPageState(0);
      }
      hero = player;
      // Hero actions by number: from 0 or 1, up switches to 2 and left/right to 1; 2 and 3 steer
      // in the air; fire switches to 3. From 2 or 3, up switches to 4 only while healthGauge is 10
      // or more.
      switch (hero.currentAction)
      {
      case 0: 
        if (isKeyHeld(1)) {
          hero.changeAction(2);
        } else if (isKeyHeld(4)) {
          // setDirection(0) means left and 1 means right, matching the left and right key bits.
          hero.setDirection(0, true);
          hero.changeAction(1);
        } else if (isKeyHeld(8)) {
          hero.setDirection(1, true);
          hero.changeAction(1);
        }
        break;
      case 1: 
        if (isKeyHeld(1)) {
          hero.changeAction(2);
        } else if (isKeyHeld(4)) {
          hero.setDirection(0, true);
          hero.setVelocity(10, 0);
          hero.changeAction(1);
        } else if (isKeyHeld(8)) {
          hero.setDirection(1, true);
          hero.setVelocity(10, 0);
          hero.changeAction(1);
        } else {
          hero.changeAction(0);
        }
        if (consumeKey(16)) {
          hero.changeAction(3);
        }
        break;
      case 2: 
        if (isKeyHeld(4)) {
          hero.setDirection(0, true);
          // While in action 2, holding a direction gives horizontal speed 15 and releasing it
          // gives 1. The current vertical speed is passed back unchanged.
          hero.setVelocity(15, hero.velocityY);
        } else if (isKeyHeld(8)) {
          hero.setDirection(1, true);
          hero.setVelocity(15, hero.velocityY);
        } else {
          hero.setVelocity(1, hero.velocityY);
        }
        if (consumeKey(16)) {
          hero.changeAction(3);
        }
        if ((consumeKey(1)) && (healthGauge >= 10)) {
          hero.changeAction(4);
        }
        break;
      case 3: 
        if (isKeyHeld(4)) {
          hero.setDirection(0, true);
          hero.setVelocity(10, hero.velocityY);
        } else if (isKeyHeld(8)) {
          hero.setDirection(1, true);
          hero.setVelocity(10, hero.velocityY);
        }
        if (consumeKey(16)) {
          hero.changeAction(3);
        }
        if ((consumeKey(1)) && (healthGauge >= 10)) {
          hero.changeAction(4);
        }
        break;
      case 4: 
        break;
      }
      
      break;
    case 1: 
      break;
    case 2: 
      switch (pageState)
      {
      case 0: 
        // The in-game list has four entries and the cursor wraps both ways; for example, up from 0
        // gives 3.
        if ((consumeKey(1)) || (consumeKey(4)))
        {
          menuCursor = (menuCursor > 0 ? menuCursor - 1 : 3);
        }
        else if ((consumeKey(2)) || (consumeKey(8)))
        {
          menuCursor = (menuCursor < 3 ? menuCursor + 1 : 0);
        }
        else if ((consumeKey(16)) || (consumeKey(4096)))
        {
          switch (menuCursor)
          {
          case 0: 
            setSubState(0);
            break;
          case 1: 
            setPageState(3);
            break;
          case 2: 
            setPageState(4);
            break;
          case 3: 
            // Opening the return-to-menu confirm saves progress first.
            setPageState(6);
            RecordStoreManager.saveAll();
            
            break;
          }
          
        } else if (consumeKey(8192))
        {
          setSubState(0);
        }
        break;
      case 3: 
        if (consumeKey(8192))
        {
          setPageState(0);
        }
        else if (!consumeKey(4096) && 
          !consumeKey(16) && 
          !consumeKey(1) && 
          !consumeKey(2))
        {
          if (consumeKey(4))
          {
            setVolume(5, volume - 10);
            // Reaching volume 0 turns sound off. Raising it again from silence restarts the
            // looping track.
            if (volume <= 0)
            {
              soundEnabled = false;
              musicOn = false;
            }
          }
          else if (consumeKey(8))
          {
            setVolume(5, volume + 10);
            if ((!musicOn) && (volume > 0)) {
              musicOn = true;
              soundEnabled = true;
              playLoopingMusic(5, volume);
            }
          }
        }
        break;
      case 4: 
        if (consumeKey(1))
        {
          // Direction 1 scrolls the text up and 2 scrolls it down, bounded by the number of lines
          // minus the 6 visible.
          helpOffset = clampMenuIndex(helpOffset, 0, 
            helpLines.length - helpVisibleCount, 1);
        }
        else if (consumeKey(2))
        {
          helpOffset = clampMenuIndex(helpOffset, 0, 
            helpLines.length - helpVisibleCount, 2);
        }
        else if (consumeKey(8192))
        {
          setSubState(2);
          setPageState(0);
        }
        break;
      case 5: 
        if (consumeKey(1))
        {
          aboutOffset = clampMenuIndex(aboutOffset, 0, 
            aboutLines.length - aboutVisibleCount, 1);
        }
        else if (consumeKey(2))
        {
          aboutOffset = clampMenuIndex(aboutOffset, 0, 
            aboutLines.length - aboutVisibleCount, 2);
        }
        else if (consumeKey(8192))
        {
          setSubState(2);
          setPageState(0);
        }
        break;
      case 6: 
        // Up or down is consumed and ignored here. Confirm leaves the round for the main menu, and
        // back returns to the list, or to the fail scene when the confirm came from there.
        if (!consumeKey(1) && !consumeKey(2))
        {
          if ((consumeKey(16)) || (consumeKey(4096)))
          {
            fromFailScreen = false;
            changeState(3);
            enterMenu(0);
          }
          else if (consumeKey(8192))
          {
            setPageState(0);
            if (fromFailScreen) {
              setSubState(4);
            }
          }
        }
        break;
      }
      
      break;
    case 3: 
      // On the victory scene, confirm replays through the loader with the stage index already
      // advanced, and back opens stage choice. enterMenu(12) runs before changeState(3), so the
      // stage-choice images are loaded before the menu state is entered.
      if (consumeKey(4096))
      {
        setSubState(0);
        changeState(4);
      }
      else if (consumeKey(8192))
      {
        enterMenu(12);
        changeState(3);
      }
      break;
    case 4: 
      if (consumeKey(4096))
      {
        setSubState(0);
        changeState(4);
      }
      else if (consumeKey(8192))
      {
        setSubState(2);
        setPageState(6);
        fromFailScreen = true;
      }
      break;
    case 5: 
      break;
    case 6: 
      if (consumeKey(16)) {
        checkDialog();
      }
      break;
    }
  }
  
  /**
   * Draws the gameplay scenes. The in-game menu pages are painted over the frozen playfield, while
   * victory and fail clear the screen first.
   */
  private void paintScene(Graphics graphics)
  {
    graphics.setFont(menuFont);
    switch (sceneId)
    {
    case 0: 
      drawGameplay(graphics);
      break;
    case 1: 
      break;
    case 2: 
      drawGameplay(graphics);
      
      switch (pageState)
      {
      case 0: 
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        // The list backdrop is centred at y = 50, and the cursor image moves 25 pixels per entry;
        // for example, entry 2 is drawn at y = 100.
        graphics.drawImage(gameMenuBackground, screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(choiceImages[1], 15, 50 + 
          menuCursor * 25, Graphics.TOP | Graphics.LEFT);
        break;
      case 3: 
        drawSettings(graphics);
        break;
      case 4: 
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        GameUtil.drawClipped(graphics, 0, 
          menuImages[6].getHeight() / 3 * 
          (menuCursor - 1), menuImages[6]
          .getWidth(), menuImages[6]
          .getHeight() / 3, (
          screenWidth - menuImages[6].getWidth()) >> 
          1, 40, 0, menuImages[6]);
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(menuFont);
        graphics.setColor(0);
        
        // Shows helpVisibleCount lines starting at helpOffset, 20 pixels apart. The up arrow shows
        // only when scrolled down, and the down arrow only when more lines remain.
        for (int i = 0; i < helpVisibleCount; i++) {
          graphics.drawString(helpLines[(i + helpOffset)], 25, 
            75 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        if (isBlinkOn(3))
        {
          if (helpOffset > 0) {
            drawCursorArrow(graphics, screenWidth / 2, 65, 0, 16711680); }
          if (helpOffset != helpLines.length - helpVisibleCount) {
            drawCursorArrow(graphics, screenWidth / 2, 
              screenHeight - 15, 1, 16711680);
          }
        }
        drawButtons(graphics, 0, buttonImages[0], buttonImages[1], buttonImages[2]);
        break;
        
      case 5: 
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(menuImages[6], 0, 0, Graphics.TOP | Graphics.LEFT);
        
        for (int j = 0; j < 2; j++) {
          GameUtil.drawClipped(graphics, 0, 
            0 * (introFrames[7].getHeight() / 
            3), introFrames[7]
            .getWidth(), introFrames[7]
            .getHeight() / 3, j * (screenWidth - 20) - 40, 5, 0, 
            introFrames[7]);
          GameUtil.drawClipped(graphics, 0, 
            1 * (introFrames[7].getHeight() / 
            3), introFrames[7]
            .getWidth(), introFrames[7]
            .getHeight() / 3, j * (screenWidth - 50) - 20, 100, 0, 
            introFrames[7]);
        }
        GameUtil.drawClipped(graphics, 0, 
          0 * (introFrames[7].getHeight() / 
          3), introFrames[7].getWidth(), 
          introFrames[7].getHeight() / 3, 
          30, 60, 0, introFrames[7]);
        GameUtil.drawClipped(graphics, 0, 
          2 * (introFrames[7].getHeight() / 
          3), introFrames[7].getWidth(), 
          introFrames[7].getHeight() / 3, 
          70, 40, 0, introFrames[7]);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(menuImages[1], (screenWidth - 
          menuImages[1]
          .getWidth()) / 2, menuImages[1]
          .getHeight() / 4, Graphics.TOP | Graphics.LEFT);
        GameUtil.drawClipped(graphics, 0, 
          menuCursor * (menuImages[0].getHeight() / 5), 
          menuImages[0].getWidth(), 
          menuImages[0].getHeight() / 5, 
          (screenWidth - menuImages[0]
          .getWidth()) / 
          2, 
          menuImages[1]
          .getHeight() / 4 + 5, 0, 
          menuImages[0]);
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        graphics.setFont(menuFont);
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        for (int k = 0; k < aboutVisibleCount; k++) {
          graphics.drawString(aboutLines[(k + aboutOffset)], 25, 
            75 + k * menuFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (isBlinkOn(3))
        {
          if (aboutOffset > 0) {
            drawCursorArrow(graphics, screenWidth / 2, 65, 0, 16711680);
          }
          if (aboutOffset != aboutLines.length - aboutVisibleCount) {
            drawCursorArrow(graphics, screenWidth / 2, 
              screenHeight - 55, 1, 16711680);
          }
        }
        drawButtons(graphics, 0, buttonImages[0], buttonImages[1], buttonImages[2]);
        
        blinkCounter += 1;
        break;
      case 6: 
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.setColor(16777215);
        graphics.drawString("Whether to return the menu", screenWidth >> 1, screenHeight - 200, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("Yes", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("No", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        break;
      }
      
      break;
    case 3: 
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      drawBackground(graphics);
      // Victory layout: a title near the top and the two button images at the bottom corners, 5 to
      // 6 pixels from the edges.
      graphics.drawImage(victoryImages[0], screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(victoryImages[1], 5, screenHeight - 
        victoryImages[1].getHeight() - 6, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(victoryImages[2], screenWidth - 
        victoryImages[2].getWidth() - 5, screenHeight - 
        victoryImages[2].getHeight() - 6, Graphics.TOP | Graphics.LEFT);
      break;
      
    case 4: 
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      drawBackground(graphics);
      graphics.drawImage(failImages[0], 10, 20, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(failImages[1], 10, 50, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(failImages[3], screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(failImages[4], screenWidth >> 1, screenHeight - 
        failImages[4].getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
      // The blink moves failImages[2] between y = 130 and y = 160 every two counts of the blink
      // counter.
      if (isBlinkOn(2))
      {
        graphics.drawImage(failImages[2], 
          screenWidth >> 1, 130, Graphics.TOP | Graphics.HCENTER);
      } else {
        graphics.drawImage(failImages[2], screenWidth + 2 >> 1, 160, Graphics.TOP | Graphics.HCENTER);
      }
      // The score of this run and the high score, which updateTransitions has already updated
      // before entering the fail scene.
      drawScore(graphics, score, 120, 25);
      drawScore(graphics, highScore, 120, 55);
      
      blinkCounter += 1;
      drawButtons(graphics, 2, buttonImages[0], buttonImages[1], buttonImages[2]);
      break;
      
    case 5: 
      break;
    case 6: 
      drawGameplay(graphics);
      break;
    }
  }
  

  /**
   * Moves a scroll offset one line. Directions 1 or 4 decrease it, stopping at 0; directions 2 or
   * 8 increase it, stopping at max. For example, 10 help lines with 6 visible give max 4, so
   * pressing down at 4 keeps it at 4.
   */
  private static int clampMenuIndex(int index, int min, int max, int direction)
  {
    switch (direction)
    {
    case 4: 
    case 1: 
      index = index > 0 ? index - 1 : 0;
      break;
    case 8: 
    case 2: 
      index = index < max ? index + 1 : max;
      break;
    }
    return index;
  }
  
  /**
   * Fills the screen with a 2 x 2 grid of menuImages[7]: i % 2 picks the column and i / 2 the row,
   * so i = 3 lands at one image width and height from the origin. i is also passed to drawClipped
   * as its eighth argument.
   */
  private static void drawBackground(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    for (int i = 0; i < 4; i++) {
      GameUtil.drawClipped(graphics, 0, 0, menuImages[7]
        .getWidth(), menuImages[7].getHeight(), i % 
        2 * menuImages[7]
        .getWidth(), 
        i / 2 * menuImages[7].getHeight(), i, menuImages[7]);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private void drawSettings(Graphics graphics)
  {
    graphics.setFont(menuFont);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, 
      screenHeight);
    
    // The centred x uses the subtraction first: >> binds looser than -, so this is (screenWidth -
    // width) / 2.
    int x = screenWidth - menuImages[6].getWidth() >> 1;
    int y = 40;
    drawBackground(graphics);
    GameUtil.drawClipped(graphics, 0, menuImages[6]
      .getHeight() * 
      (menuCursor - 1), menuImages[6].getWidth(), 
      menuImages[6].getHeight() / 3, x, y, 0, 
      menuImages[6]);
    graphics.setClip(0, 0, screenWidth, 
      screenHeight);
    graphics.drawImage(menuImages[8], screenWidth >> 1, 
      screenHeight >> 
      1, Graphics.TOP | Graphics.HCENTER);
    // The volume knob moves 13 pixels per step of 10 from x = 23; for example, volume 50 puts it
    // at x = 88.
    int level = volume / 10;
    graphics.drawImage(menuImages[9], 23 + 13 * level, screenHeight - 6 >> 1, Graphics.TOP | Graphics.LEFT);
    drawButtons(graphics, 0, buttonImages[0], buttonImages[1], buttonImages[2]);
  }
  
  /**
   * Paint order sets the layering: background, hero, active enemies, combo count, floating score,
   * then the HUD on top.
   */
  private void drawGameplay(Graphics graphics)
  {
    background.render(graphics);
    player.drawFrame(graphics);
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i].isActive()) {
        enemies[i].draw(graphics);
      }
    }
    // The combo count shows only from 2 up. updateTransitions resets it to 0 when its window
    // expires.
    if (player.comboCount > 1)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(comboImages[1], 187, 75, Graphics.TOP | Graphics.LEFT);

      GameUtil.drawDigits(graphics, 
        String.valueOf(player.comboCount), comboImages[0]
        .getWidth() / 10, 
        comboImages[0].getHeight(), hudX, hudY, 
        comboImages[0], true);
    }
    if (floatTimer > 0)
    {
      floatTimer -= 1;
      drawScore(graphics, displayScore, player.centerX - 
        cameraOffsetX, player.bottomY - 70 - scrollY);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(hudImages[1], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    graphics.drawImage(hudImages[3], screenWidth - 10 - hudImages[3].getWidth(), 5, Graphics.TOP | Graphics.LEFT);
    
    // The gauge is revealed by clipping: the visible width is healthGauge / 50 of the bar; for
    // example, 25 shows half. At 50 or more, the full bar blinks.
    graphics.setClip(screenWidth - 10 - hudImages[3].getWidth(), 0, 
      healthGauge * hudImages[3].getWidth() / 50, screenHeight);
    if (healthGauge >= 50)
    {
      if (isBlinkOn(2)) {
        graphics.drawImage(
          hudImages[4], screenWidth - 10 - 
          hudImages[3].getWidth(), 5, Graphics.TOP | Graphics.LEFT);
      }
      blinkCounter += 1;
    }
    else
    {
      graphics.drawImage(hudImages[4], screenWidth - 
        10 - 
        hudImages[3].getWidth(), 5, Graphics.TOP | Graphics.LEFT);
    }
    drawScore(graphics, score, 40, 5);
  }
  
  /**
   * Draws a number with the digit strip hudImages[2], whose width holds 10 glyphs.
   */
  private static void drawScore(Graphics graphics, long value, int x, int y)
  {
    GameUtil.drawDigits(graphics, String.valueOf(value), hudImages[2].getWidth() / 10, hudImages[2].getHeight(), x, y, hudImages[2], true);
  }
  
  /**
   * Mode 0 draws only the right button, mode 1 adds altLeftImage at the bottom left, and mode 2
   * adds leftImage there. All are inset 5 pixels from the corners.
   */
  private static void drawButtons(Graphics graphics, int mode, Image leftImage, Image altLeftImage, Image rightImage)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    switch (mode)
    {
    case 0: 
      graphics.drawImage(rightImage, screenWidth - rightImage.getWidth() - 5, screenHeight - rightImage.getHeight() - 5, 
        Graphics.TOP | Graphics.LEFT);
      break;
    case 1: 
      graphics.drawImage(rightImage, screenWidth - rightImage.getWidth() - 5, screenHeight - rightImage.getHeight() - 5, 
        Graphics.TOP | Graphics.LEFT);
      GameUtil.drawClipped(graphics, 0, 0, altLeftImage
        .getWidth(), altLeftImage.getHeight(), 5, 
        screenHeight - altLeftImage.getHeight() - 5, 0, altLeftImage);
      break;
    case 2: 
      graphics.drawImage(rightImage, screenWidth - rightImage.getWidth() - 5, screenHeight - rightImage.getHeight() - 5, 
        Graphics.TOP | Graphics.LEFT);
      GameUtil.drawClipped(graphics, 0, 0, leftImage
        .getWidth(), leftImage.getHeight(), 5, 
        screenHeight - leftImage.getHeight() - 5, 0, leftImage);
    }
    
  }
  
  /**
   * Called when the canvas is hidden. It stops the music, clears every key bit so no stale press
   * is acted on, and shows the pause screen. run() resumes from lastState on the next key.
   */
  protected final void hideNotify()
  {
    if (musicPlaying[6]) {
      stopSound(6);
    }
    if (musicPlaying[5]) {
      stopSound(5);
    }
    if (screenState != 5) {
      lastState = screenState;
    }
    pressedKeys = 0;
    heldKeys = 0;
    releasedKeys = 0;
    changeState(5);
    System.out.println("<hideNotify>");
  }
  

  protected final void showNotify()
  {
    System.out.println("<showNotify>");
  }
  
  /**
   * One-shot test: it matches only when the pending press equals key exactly and then clears it.
   * In a chain such as consumeKey(1) || consumeKey(4), at most one call can succeed, and a failed
   * call leaves the press for later tests.
   */
  public static boolean consumeKey(int key)
  {
    if (pressedKeys == key)
    {
      pressedKeys = 0;
      return true;
    }
    return false;
  }
  
  /**
   * Continuous test against the held mask. Unlike consumeKey it clears nothing, so it stays true
   * every frame while the key is down.
   */
  public static boolean isKeyHeld(int key)
  {
    if ((heldKeys & key) != 0) {
      return true;
    }
    return false;
  }
  
  private static boolean hasPressedKey()
  {
    if (pressedKeys != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * The press is recorded as the pending one-shot bit and as held. A second press before the next
   * tick replaces the first pending one.
   */
  protected final void keyPressed(int keyCode)
  {
    try
    {
      int key = mapKeyCode(keyCode);
      pressedKeys = key;
      releasedKeys |= key;
      heldKeys |= key;
      inputReady = false;
    }
    catch (Exception ex)
    {
      System.out.println("ex  = " + ex);
    }
  }
  
  /**
   * Releases clear the held bit and also any pending press, so a key pressed and released between
   * two ticks is never seen by consumeKey.
   */
  protected final void keyReleased(int keyCode)
  {
    try
    {
      int key = mapKeyCode(keyCode);
      heldKeys &= ~key;
      pressedKeys = 0;
    }
    catch (Exception ex) {}
  }
  
  /**
   * Converts device key codes to the game's bit values. The digit keys are checked first, and 2,
   * 4, 6, 8 and 5 give the same bits as the matching directions and fire.
   */
  private int mapKeyCode(int keyCode)
  {
    int action;
    if (keyCode == KEY_NUM5) {
      return 16;
    }
    if (keyCode == KEY_NUM0) {
      return 32;
    }
    if (keyCode == -6) {
      return 4096;
    }
    if (keyCode == -7) {
      return 8192;
    }
    if (keyCode == KEY_NUM2) {
      return 1;
    }
    if (keyCode == KEY_NUM8) {
      return 2;
    }
    if (keyCode == KEY_NUM4) {
      return 4;
    }
    if (keyCode == KEY_NUM6) {
      return 8;
    }
    if (keyCode == KEY_NUM1) {
      return 64;
    }
    if (keyCode == KEY_NUM3) {
      return 128;
    }
    if (keyCode == KEY_NUM7) {
      return 256;
    }
    if (keyCode == KEY_NUM9) {
      return 512;
    }
    if (keyCode == KEY_STAR) {
      return 1024;
    }
    if (keyCode == KEY_POUND) {
      return 2048;
    }
    // Keys with no direct code go through the Canvas game-action mapping. Anything else maps to 0,
    // which consumeKey(0) would match and isKeyHeld never does.
    action = getGameAction(keyCode);
    int key = 0;
    switch (action)
    {
    case FIRE: 
      key = 16;
      break;
    case LEFT: 
      key = 4;
      break;
    case RIGHT: 
      key = 8;
      break;
    case DOWN: 
      key = 2;
      break;
    case UP: 
      key = 1;
    }
    return key;
  }
  
  /**
   * Per-tick updates that do not depend on input: intro timing, play physics, camera, spawns,
   * stage and fail checks, the loading screen, and finally the fade.
   */
  private void updateTransitions()
  {
    switch (screenState)
    {
    case 0: 
      // The logo screen leaves after the counter passes 40 ticks, about 3.3 seconds at 80 ms per
      // tick.
      if (introTimer++ > 40) {
        changeState(1);
      }
      break;
    
    case 2: 
      // Each intro phase lasts a fixed number of ticks before moving on: phase 5 lasts 4, 6 lasts
      // 6 (moving introOffset each tick), 7 lasts 3, 8 lasts 2, 9 lasts 3 and 10 lasts 2.
      if (introPhase == 5)
      {
        introFrames[1].getHeight();
        if (introSubTimer < 3)
        {
          introSubTimer += 1;
        }
        else
        {
          introSubTimer = 0;
          introPhase += 1;
        }
      }
      else if (introPhase == 6)
      {
        if (introSubTimer < 5)
        {
          introOffset += 1;
          introSubTimer += 1;
        }
        else
        {
          introOffset = 0;
          introSubTimer = 0;
          introPhase += 1;
        }
      }
      else if (introPhase == 7)
      {
        if (introSubTimer < 2)
        {
          introOffset += 1;
          introSubTimer += 1;
        }
        else
        {
          introOffset = 0;
          introSubTimer = 0;
          introPhase += 1;
        }
      }
      else if (introPhase == 8)
      {
        introFrames[5].getHeight();
        introFrames[5].getHeight();
        if (introSubTimer < 1)
        {
          introSubTimer += 1;
        }
        else
        {
          introSubTimer = 0;
          introPhase += 1;
        }
      }
      else if (introPhase == 9)
      {
        introFrames[6].getWidth();
        if (introSubTimer < 2)
        {
          introSubTimer += 1;
        }
        else
        {
          introSubTimer = 0;
          introPhase += 1;
        }
      }
      else if (introPhase == 10)
      {
        if (introSubTimer < 1)
        {
          introSubTimer += 1;
        }
        else
        {
          introSubTimer = 0;
          introPhase += 1;
        }
      }
      break;
    case 4:     
      switch (sceneId)
      {
      case 0: 
        EnemySprite hero = player;
        // The combo counter starts with hitCount and a 20-frame window. While the window is open,
        // each frame adds hitCount again. When the window expires both values reset to 0, which
        // hides the counter in drawGameplay.
        if (hero.comboCount == 0)
        {
          hero.comboCount += HitDetector.hitCount;
          hero.comboTimer = 20;
        }
        else if (hero.comboTimer > 0)
        {
          hero.comboCount += HitDetector.hitCount;
        }
        if (hero.comboTimer > 0)
        {
          hero.comboTimer -= 1;
          if (hero.comboTimer <= 0)
          {
            hero.comboCount = 0;
            hero.comboTimer = 0;
          }
        }
        // Applies motion for the hero's current action, after the keys have chosen it in
        // updateByScene.
        switch (hero.currentAction)
        {
        case 0: 
          if (hero.consumeFlag()) {
            hero.idleCount = 0;
          }
          break;
        case 1: 
          if (hero.consumeFlag())
            hero.idleCount = 0;
          hero.updatePosition();
          break;
        case 2: 
          // Action 2 adds gravity to the vertical speed each tick and lands on the floor at
          // bottomY 190, where it stops and switches back to 0.
          hero.setVelocity(hero.velocityX, hero.velocityY + hero.gravity);
          hero.updatePosition();
          if (hero.bottomY >= 190)
          {
            hero.changeAction(0);
            hero.velocityX = 0;
            hero.velocityY = 0;
            hero.bottomY = 190;
          }
          hero.consumeFlag();
          break;
        case 3: 
          hero.updatePosition();
          // Action 3 speeds the fall by 1 per tick.
          hero.velocityY += 1;
          if (hero.consumeFlag())
          {
            hero.idleCount = 2;
            hero.edgeBounce = 1;
          }
          if (hero.bottomY >= 190)
          {
            hero.changeAction(0);
            hero.velocityX = 0;
            hero.velocityY = 0;
            hero.bottomY = 190;
            hero.view.fallCounter = 40;
          }
          break;
        case 4: 
          hero.updatePosition();
          // Action 4 drains the gauge by one each tick and may return to 2 only once the gauge
          // reaches 0 and the hero's flag is consumed. Because && short-circuits, the flag is not
          // checked while the gauge is still positive.
          if ((--healthGauge <= 0) && 
            (hero.consumeFlag())) {
            hero.changeAction(2);
          }
          break;
        case 6: 
          // Action 6 counts pendingAction down and switches to 2 when it reaches 0.
          if (--hero.pendingAction == 0)
          {
            hero.changeAction(2);
            hero.pendingAction = 0;
          }
          hero.updatePosition();
          break;
        }

        // 根据主角位置和速度滚动镜头
        int scrollStep = 0;
        int speedStep = 10;
        int viewHeight = screenHeight;
        int viewY = scrollY;
        int heroY = hero.bottomY;
        int nextHeroY = hero.bottomY + hero.velocityY;
        if (hero.velocityY != 0) {
          // The base camera step is 10 while standing still and |velocityY| - 1 while moving; for
          // example, velocityY -8 gives 7.
          speedStep = Math.abs(hero.velocityY) - 1;
        }
        if (hero.velocityY == 0)
        {
          // With screenHeight 220, the bands are 108 and 162 pixels below the camera top. A
          // resting hero above 108 pulls the camera up by 10, and one below 162 pulls it down by
          // 10.
          if (heroY - viewY < viewHeight >> 3 << 2) {
            scrollStep = 0 - speedStep;
          } else if (heroY - viewY > (viewHeight >> 3) * 6) {
            scrollStep = speedStep + 0;
          }
        }
        if (hero.velocityY < 0)
        {
          // When rising, the camera follows once the hero is above mid-screen (110). If the next
          // position is also above it, the rise speed is added; for example, speed -8 with step 7
          // moves the camera -15.
          if (heroY - viewY < viewHeight >> 1) {
            scrollStep -= speedStep;
          }
          if (nextHeroY - viewY < viewHeight >> 1) {
            scrollStep += hero.velocityY;
          }
          // Rising clears the hero's fall counter and falling increments it. The fall-hit check
          // further down fires only once the counter reaches 40.
          hero.view.fallCounter = 0;
        }
        else if (hero.velocityY > 0)
        {
          // When falling, the camera follows once the hero is below 189, seven eighths of the
          // height.
          if (heroY - viewY > (viewHeight >> 3) * 7) {
            scrollStep += speedStep;
          }
          if (nextHeroY - viewY > (viewHeight >> 3) * 7) {
            scrollStep += hero.velocityY;
          }
          hero.view.fallCounter += 1;
        }
        scrollY += scrollStep;
        if (cameraOffsetX <= 0) {
          cameraOffsetX = 0;
        }
        // The camera never goes below its start, so the playfield bottom stays at scrollY 0.
        if (scrollY >= 0) {
          scrollY = 0;
        }
        
        // Hit testing runs after the hero and camera move and before new enemies spawn, so it sees
        // this frame's positions.
        hitDetector.checkHits(player);
        
        updateEnemySpawn();
        // comboTime counts up while HitDetector.sliced is set and wraps to 0 after passing 100.
        if (HitDetector.sliced) {
          HitDetector.comboTime += 1L;
        }
        if (HitDetector.comboTime > 100L) {
          HitDetector.comboTime = 0L;
        }
        for (int j = 0; j < enemies.length; j++)
        {
          // Enemies that fall below the view go idle and free their slot: past y 250 while the
          // camera is at its start, otherwise more than 20 pixels below the screen bottom.
          if (scrollY == 0)
          {
            if (enemies[j].bottomY > scrollY + 250)
              enemies[j].toIdle();
          }
          else if (enemies[j].bottomY > 
            scrollY + screenHeight + 20)
            enemies[j].toIdle();
        }
        for (int k = 0; k < enemies.length; k++)
        {
          if (enemies[k].isActive()) {
            enemies[k].update();
          }
        }
        // Clearing a stage advances stageIndex and unlocks the next stage once per new stage; for
        // example, clearing stage 0 with unlockedStages 1 makes both 1 and 2. After stage 5 the
        // index wraps to 0 without unlocking.
        if (stageProgress > stageScores[stageIndex])
        {
          if (stageIndex < 5)
          {
            stageIndex += 1;
            if (unlockedStages == stageIndex) {
              unlockedStages += 1;
            }
          }
          else
          {
            stageIndex = 0;
          }
          stageProgress = 0;
          setSubState(3);
        }
        // The run fails only on a hit after 40 frames of falling, or after a fire-drop has landed
        // (which sets the counter to 40). The high score is updated in place before the fail
        // screen shows and saves it.
        if ((HitDetector.hit) && (fallCounter >= 40))
        {
          if (highScore <= score) {
            highScore = score;
          }
          setSubState(4);
        }
        break;
      }
      
      break;
    // Loading screen tick. loadingTimer rises by loadingStep each frame and is held at 200 while the
    // loader thread still runs. Once the loader is done, loadingStep also grows by 1 each frame.
    // From a cold start with the loader already finished: 10+11+...+18 = 126, then +19 gives 145
    // and +20 gives 165 and so on, reaching 200 on the 11th tick.
    case 6: 
      try
      {
        System.gc();
        loadingTimer += loadingStep;
        if (!GcRunner.running) {
          loadingStep += 1;
        }
        if (loadingTimer >= 200)
        {
          loadingTimer = 200;
          // This branch runs only after the loader thread has cleared GcRunner.running. It paints
          // the final loading frame, pauses 500 ms, and then enters the state the loader was
          // started for (GcRunner.targetState).
          if (!GcRunner.running)
          {
            repaint();
            // Paints and shows the finished loading frame synchronously before the pause, so the
            // last icon is visible.
            serviceRepaints();
            try
            {
              Thread.sleep(500L);
            }
            catch (InterruptedException ex)
            {
              ex.printStackTrace();
            }
            try
            {
              enterState(GcRunner.targetState);
              int nextState = -1;
              // fadeDirection is forced to 0, so case 0 applies: the new screen starts fully
              // covered by the overlay (alpha 255) and the fade block at the end of this method
              // reveals it.
              fadeDirection = 0;
              switch (fadeDirection)
              {
              case 0: 
                fadeAlpha = 255;
                break;
              case 1: 
                fadeAlpha = 0;
                break;
              }
              // nextState is -1 here, so nothing is queued after the fade and screenState keeps
              // the value that enterState gave it.
              pendingState = nextState;
              if (nextState >= 0) {
                screenState = 100;
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
            errorCounter = 0;
            dialogCount = 0;
            dialogResult = 0;
            loaded = false;
            tickCounter = 0;
            logLines = null;
            logLines = new String[20];
            System.gc();
            loadingTimer = 0;
            loadingStep = 10;
          }
          else
          {
            // While the loader is still running, the step is taken back so the timer stays at 200
            // and the bar waits.
            loadingTimer -= loadingStep;
          }
        }
        System.gc();
      }
      catch (Exception ex)
      {
        ex.printStackTrace(); }
      break;
    
    }
    
    // The fade moves 20 alpha per tick. From 255 it reaches 0 or below after 13 ticks (255 - 260 =
    // -5), is clamped to 0, and then enters any pendingState.
    switch (fadeDirection)
    {
    case 0: 
      fadeAlpha -= 20;
      if (fadeAlpha <= 0)
      {
        if (pendingState >= 0)
        {
          changeState(pendingState);
          pendingState = -1;
        }
        fadeAlpha = 0;
      }
      break;
    case 1: 
      fadeAlpha += 20;
      if (fadeAlpha >= 255)
      {
        if (pendingState >= 0)
        {
          changeState(pendingState);
          pendingState = -1;
        }
        fadeAlpha = 255;
      }
      break;
    }
  }
  

  /**
   * Draws the current screen state. The black fade overlay is then drawn over every state except
   * the logo and gameplay.
   */
  protected final void paint(Graphics graphics)
  {
    int i;
    switch (screenState)
    {
    case 0: 
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      break;
      
    case 1: 
      graphics.setColor(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // Sound-select layout: the prompt is centred at y = 50, with the choice images in the
      // bottom-left and bottom-right corners, where the confirm and back keys sit.
      graphics.drawImage(soundIcons[1], screenWidth >> 1, 50, Graphics.HCENTER | Graphics.VCENTER);
      graphics.drawImage(soundIcons[2], 0, screenHeight - soundIcons[2].getHeight(), Graphics.TOP | Graphics.LEFT);
      graphics
        .drawImage(soundIcons[0], screenWidth - soundIcons[0].getWidth(), screenHeight - soundIcons[0].getHeight(), 
        Graphics.TOP | Graphics.LEFT);
      break;
      
    case 2: 
      graphics.setColor(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(introFrames[1], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
      // The "press a key" line blinks with period 5: 5 counts shown, then 5 hidden.
      if (isBlinkOn(5)) {
        graphics.drawImage(introFrames[0], screenWidth >> 1, 
          screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
      }
      blinkCounter += 1;
      break;
      
    case 3: 
      switch (menuState)
      {
      case 0: 
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Each menu entry is one fifth of menuImages[0], stacked 30 pixels apart from y = 40. The
        // highlighted strip from menuImages[1] is drawn over the entry at the cursor.
        for (i = 0; i < mainMenuItems.length; i++)
        {
          GameUtil.drawClipped(graphics, 0, 
            i * menuImages[0].getHeight() / 5, 
            menuImages[0].getWidth(), 
            menuImages[0].getHeight() / 5, 
            screenWidth - menuImages[0].getWidth() >> 1, 
            40 + i * 30, 0, menuImages[0]);
        }
        GameUtil.drawClipped(graphics, 0, 
          menuCursor * menuImages[1].getHeight() / 5, 
          menuImages[1].getWidth(), 
          menuImages[1].getHeight() / 5, 
          screenWidth - menuImages[1].getWidth() >> 1, 
          40 + menuCursor * 30, 0, menuImages[1]);
        
        break;
      case 3: 
        drawSettings(graphics);
        break;
      
      case 4: 
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        GameUtil.drawClipped(graphics, 0, 
          menuImages[6].getHeight() / 3 * 
          (menuCursor - 1), menuImages[6]
          .getWidth(), menuImages[6]
          .getHeight() / 3, (
          screenWidth - menuImages[6].getWidth()) >> 
          1, 40, 0, 
          menuImages[6]);
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(menuFont);
        graphics.setColor(0);
        
        for (i = 0; i < helpVisibleCount; i++) {
          graphics.drawString(helpLines[(i + helpOffset)], 25, 
            75 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        if (isBlinkOn(3))
        {
          if (helpOffset > 0) {
            drawCursorArrow(graphics, screenWidth / 2, 
              65, 0, 16711680);
          }
          if (helpOffset != helpLines.length - helpVisibleCount) {
            drawCursorArrow(graphics, 
              screenWidth / 2, screenHeight - 15, 1, 
              16711680);
          }
        }
        drawButtons(graphics, 0, buttonImages[0], buttonImages[1], 
          buttonImages[2]);
        break;
        
      case 5: 
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        
        int srcY = menuImages[6].getHeight() / 3 * 
          (menuCursor - 1);
        
        GameUtil.drawClipped(graphics, 0, srcY, 
          menuImages[6].getWidth(), 
          menuImages[6].getHeight() / 3, (
          screenWidth - menuImages[6].getWidth()) >> 
          1, 40, 0, 
          menuImages[6]);

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(menuFont);
        graphics.setColor(0);
        for (i = 0; i < aboutVisibleCount; i++) {
          graphics.drawString(aboutLines[(i + aboutOffset)], 25, 
            75 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        drawButtons(graphics, 0, buttonImages[0], buttonImages[1], 
          buttonImages[2]);
        break;

      case 6: 
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("Whether to quit game", screenWidth >> 1, screenHeight - 200, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("Yes", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("No", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        break;
        
      case 12: 
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        graphics.drawImage(choiceImages[4], screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
        // Stage rows are one sixth of choiceImages[3]. Only rows below unlockedStages are drawn,
        // and the selected row is drawn again with the cursor image beside it.
        graphics.drawImage(choiceImages[1], 10, 40 + stageCursor * 
          choiceImages[3].getHeight() / 6, Graphics.TOP | Graphics.LEFT);
        
        for (i = 0; i < unlockedStages; i++) {
          GameUtil.drawClipped(graphics, 0, 
            i * choiceImages[3].getHeight() / 6, 
            choiceImages[3].getWidth(), 
            choiceImages[3].getHeight() / 6, 
            screenWidth - choiceImages[3].getWidth() >> 1, 
            40 + i * choiceImages[3].getHeight() / 6, 
            0, choiceImages[3]);
        }
        GameUtil.drawClipped(graphics, 0, stageCursor * 
          choiceImages[3].getHeight() / 6, 
          choiceImages[3].getWidth(), 
          choiceImages[3].getHeight() / 6, 
          screenWidth - choiceImages[3].getWidth() >> 1, 
          40 + stageCursor * 
          choiceImages[3].getHeight() / 6, 0, 
          choiceImages[3]);
      }
      
      break;
    case 4:       
      paintScene(graphics);
      break;
    
    case 5: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("Game Pause", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      
      // The prompt moves 3 pixels per axis per paint and reverses at each edge, keeping the whole
      // string on screen using its measured width and the font height.
      promptX += promptVelX;
      promptY += promptVelY;
      if (promptX <= 0)
        promptVelX = 3;
      if (promptX >= screenWidth - menuFont.stringWidth("Press any key to start"))
        promptVelX = -3;
      if (promptY <= 0)
        promptVelY = 3;
      if (promptY >= screenHeight - menuFont.getHeight())
        promptVelY = -3;
      graphics.drawString("Press any key to start", promptX, promptY, Graphics.TOP | Graphics.LEFT);
      break;
    
    case 6: 
      try
      {
        graphics.setFont(menuFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The loading screen shows the first tip image and the target for the chosen stage. One
        // more loading icon is added per paint, 40 pixels apart, up to 6.
        graphics.drawImage(tipImages[0], screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
        
        GameUtil.drawDigits(graphics, 
          String.valueOf(stageScores[stageIndex]), tipImages[1]
          .getWidth() / 10, tipImages[1].getHeight(), 
          screenWidth >> 1, 80, tipImages[1], true);
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int frame = 0; 
          frame < loadingFrame; frame++) {
          graphics.drawImage(loadingImage, frame * 40, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
        }
        loadingFrame += 1;
        if (loadingFrame > 6) {
          loadingFrame = 6;
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      break;
    }
    
    
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // The overlay is a full-screen ARGB array of black pixels with fadeAlpha as alpha, drawn with
    // alpha processing on. A new array is built on every paint.
    if ((screenState != 0) && (screenState != 4)) {
      graphics.drawRGB(buildFadeBuffer(fadeAlpha), 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
    }
  }
  

  /**
   * Game loop: input for the current state, then updateTransitions, then a synchronous repaint.
   * Each pass is padded to 80 ms; for example, 30 ms of work sleeps 50 ms, and an overrun sleeps 1
   * ms. Exceptions are printed and the loop keeps going.
   */
  public final void run()
  {
    while (running) {
      try
      {
        long startTime = System.currentTimeMillis();
        switch (screenState)
        {
        case 1: 
          // Choosing sound starts the looping track at the current volume. Declining sets volume
          // to 0 and disables effects; both then go to the intro.
          if ((consumeKey(4096)) || 
            (consumeKey(16)))
          {
            musicOn = true;
            soundEnabled = true;
            playLoopingMusic(5, volume);
            changeState(2);
          }
          else if (consumeKey(8192))
          {
            musicOn = false;
            soundEnabled = false;
            volume = 0;
            changeState(2);
          }
          break;
        case 2: 
          // Any key leaves the intro for the main menu. The pending key is cleared so the same
          // press does not also act on the menu.
          if (hasPressedKey())
          {
            changeState(3);
            enterMenu(0);
            pressedKeys = 0;
            introPhase = 11;
          }
          break;
        case 3: 
          switch (menuState)
          {
          case 0: 
            if ((consumeKey(1)) || 
              (consumeKey(4)))
            {
              // The five-entry cursor wraps both ways; for example, up from 0 gives 4.
              menuCursor = (menuCursor != 0 ? menuCursor - 1 : 4);
            }
            else if ((consumeKey(2)) || 
              (consumeKey(8)))
            {
              menuCursor = (menuCursor != 4 ? menuCursor + 1 : 0);
            }
            else if ((consumeKey(4096)) || 
              (consumeKey(16)))
            {
              switch (menuCursor)
              {
              case 0: 
                enterMenu(12);
                break;
              case 1: 
                enterMenu(3);
                break;
              case 2: 
                enterMenu(4);
                break;
              case 3: 
                enterMenu(5);
                break;
              case 4: 
                enterMenu(6);
                break;
              }
            }
            break;
          case 1: 
            if (consumeKey(1))
            {
              menuCursor = (menuCursor != 0 ? menuCursor - 1 : 2);
            }
            else if (consumeKey(2))
            {
              menuCursor = (menuCursor != 2 ? menuCursor + 1 : 0);
            }
            else if (!consumeKey(4096) && !consumeKey(16))
            {
              consumeKey(8192);
            }
            else
            {
              switch (menuCursor)
              {
              case 0: 
                setSubState(0);
                changeState(4);
                break;
              case 1: 
                if (RecordStoreManager.loadAll())
                {
                  setSubState(0);
                  changeState(4);
                }
                break;
              case 2: 
                enterMenu(0);
                break;
              }
            }
            break;
          case 6: 
            if (consumeKey(4096))
            {
              // Confirming quit ends the loop, after which run() asks the midlet to exit.
              running = false;
            }
            else if (consumeKey(8192))
            {
              enterMenu(0);
            }
            break;
          case 5: 
            if (consumeKey(1))
            {
              aboutOffset = clampMenuIndex(aboutOffset, 0, 
                aboutLines.length - aboutVisibleCount, 1);
            }
            else if (consumeKey(2))
            {
              aboutOffset = clampMenuIndex(aboutOffset, 0, 
                aboutLines.length - aboutVisibleCount, 2);
            }
            else if (consumeKey(8192))
            {
              enterMenu(0);
            }
            break;
          case 4: 
            if (consumeKey(1))
            {
              helpOffset = clampMenuIndex(helpOffset, 0, 
                helpLines.length - helpVisibleCount, 1);
            }
            else if (consumeKey(2))
            {
              helpOffset = clampMenuIndex(helpOffset, 0, 
                helpLines.length - helpVisibleCount, 2);
            }
            else if (consumeKey(8192))
            {
              enterMenu(0);
            }
            break;
          case 3: 
            if (consumeKey(8192))
            {
              enterMenu(0);
            }
            else if (!consumeKey(16) && 
              !consumeKey(1) && 
              !consumeKey(2) && 
              !consumeKey(4096))
            {
              if (consumeKey(4))
              {
                setVolume(5, volume - 10);
                if (volume <= 0)
                {
                  soundEnabled = false;
                  musicOn = false;
                }
              }
              else if (consumeKey(8))
              {
                setVolume(5, volume + 10);
                if ((!musicOn) && (volume > 0)) {
                  musicOn = true;
                  soundEnabled = true;
                  playLoopingMusic(5, volume);
                }
              }
            }
            break;
          case 12: 
            if (consumeKey(1))
            {
              // The stage cursor wraps within the unlocked stages; for example, with 3 unlocked,
              // up from 0 gives 2.
              stageCursor -= 1;
              if (stageCursor < 0) {
                stageCursor = (unlockedStages - 1);
              }
            }
            else if (consumeKey(2))
            {
              stageCursor += 1;
              if (stageCursor >= unlockedStages) {
                stageCursor = 0;
              }
            }
            else if (consumeKey(8192))
            {
              enterMenu(0);
            }
            else if ((consumeKey(4096)) || 
              (consumeKey(16)))
            {
              // stageIndex is set before changeState(4) starts the loader, and sceneId is set to
              // play right after. Both are in place before enterState(4) runs on a later tick.
              stageIndex = stageCursor;
              changeState(4);
              setSubState(0);
            }
            break;
          case 8: 
            if (consumeKey(8192)) {
              enterMenu(7);
            }
            
            break;
          }
          
          
          break;
        case 5: 
          // Any key resumes. Gameplay is restored by setting screenState directly, because
          // changeState(4) would start a new round through the loader; other states are re-entered
          // normally.
          if (hasPressedKey())
          {
            if (musicOn) {
              playLoopingMusic(5, volume);
            }
            if (lastState == 4) {
              screenState = 4;
            } else {
              changeState(lastState);
            }
          }
          break;
        case 4: 
          updateByScene();
          break;
        }
        
        updateTransitions();
        repaint();
        serviceRepaints();
        
        frameCounter += 1;
        if (frameCounter > 10000) {
          frameCounter = 0;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        Thread.yield();
        if (elapsed < 80L) {
          Thread.sleep(80L - elapsed);
        } else {
          Thread.sleep(1L);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      // Marks that a full pass finished since the last key press, which keyPressed clears.
      inputReady = true;
    }
    ((GameMidlet) GameMidlet.midlet).exitApp();
  }
  
  /**
   * A slot is free when its status is -1. Returns the first free index, or -1 when every slot
   * is in use.
   */
  static int findFreeSlot(Entity[] entities)
  {
    for (int i = 0; i < entities.length; i++) {
      if (entities[i].status == -1)
        return i;
    }
    return -1;
  }
  
  /**
   * 建立透明缓冲区
   * @param alpha 透明度
   * @return 像素数组
   */
  private static int[] buildFadeBuffer(int alpha)
  {
    // One int per screen pixel: 176 x 220 gives 38720 entries. Each is black with the given alpha
    // in the top byte.
    int[] buffer = new int[screenWidth * screenHeight];
    for (int i = 0; i < screenWidth * screenHeight; i++)
      buffer[i] = (alpha << 24);
    return buffer;
  }
  
  /**
   * Both branches store -1 in dialogResult, because 0 * (dialogCount + 1) is always 0.
   */
  private void checkDialog()
  {
    int step = 0;
    try
    {
      if (0 <= 0 * (dialogCount + 1)) {
        dialogResult = -1;
      } else {
        dialogResult = 0 - 1;
      }
    }
    catch (Exception ex)
    {
      System.out.println("dialog  error = " + ex + step);
      return;
    }
    step = 1;
  }
  
  /**
   * Splits text into lines no wider than maxWidth in the given font. An embedded newline ends a
   * line only if the text before it fits. Otherwise the break is found by moving lineEnd one
   * character at a time from the previous line's length, until the prefix fits and one more
   * character would not. An exception stops wrapping and returns the lines found so far.
   */
  private static String[] wrapText(String text, Font font, int maxWidth)
  {
    Vector lines = new Vector();
    String rest = text;
    // 上一行的长度, 作为下一行的初始猜测
    int lastLength = 1;
    try {
      while (!rest.equals("")) {
        int lineEnd = rest.indexOf("\n");
        if ((lineEnd > 0) && 
          (font.stringWidth(rest.substring(0, lineEnd - 1)) >= maxWidth)) {
          lineEnd = -1;
        }
        if (lineEnd == -1) {
          // When the remaining text is shorter than the previous line's length, the rest is taken
          // as the final line without measuring it.
          if (lastLength > rest.length())
          {
            lineEnd = rest.length();
          }
          else
          {
            lineEnd = lastLength;
            // The search direction depends on whether the guessed prefix overflows: too wide walks
            // back one character at a time, otherwise it walks forward. The loop also stops when
            // lineEnd reaches the end of the text.
            int step = font.stringWidth(rest.substring(0, lineEnd)) > maxWidth ? -1 : 1;
            if (lineEnd < rest.length()) {
              while (((font.stringWidth(rest.substring(0, lineEnd)) > maxWidth) 
                  || (font.stringWidth(rest.substring(0, lineEnd + 1)) <= maxWidth))
                  && ((lineEnd += step) != rest.length())) {}
            }
          }
        }
        lastLength = lineEnd;
        lines.addElement(rest.substring(0, lineEnd));
        if (lineEnd == rest.length()) {
          rest = "";
        } else {
          rest = rest.substring(lineEnd);
          // The newline that ended a line is dropped so the next line does not start with it.
          if (rest.substring(0, 1).equals("\n")) {
            rest = rest.substring(1);
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
  

  /**
   * Returns true for the first period counts of each cycle of 2 * period and wraps the shared
   * counter; for example, period 3 is on for counts 0..2 and off for 3..5. Callers advance the
   * counter themselves.
   */
  private static boolean isBlinkOn(int period)
  {
    if (blinkCounter >= period << 1) {
      blinkCounter = 0;
    }
    if (blinkCounter / period % 2 == 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Draws a 3-line triangle as a blinking scroll hint. Direction 0 widens downward from its tip
   * (pointing up), 1 points down, 2 points left and 3 points right.
   */
  private static void drawCursorArrow(Graphics g, int centerX, int centerY, int direction, int color)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(color);
    if (isBlinkOn(3)) {
      switch (direction)
      {
      case 0: 
        for (int i = 0; i < 3; i++) {
          g.drawLine(centerX - i, centerY + i, centerX + i, centerY + i);
        }
        break;
      case 1: 
        for (int i = 0; i < 3; i++) {
          g.drawLine(centerX - i, centerY - i, centerX + i, centerY - i);
        }
        break;
      case 2: 
        for (int i = 0; i < 3; i++) {
          g.drawLine(centerX + i, centerY - i, centerX + i, centerY + 
            i);
        }
        break;
      case 3: 
        for (int i = 0; i < 3; i++) {
          g.drawLine(centerX - i, centerY - i, centerX - i, centerY + 
            i);
        }
      }
    }
  }
  
  /**
   * 播放音乐
   * @param index
   * @param loopCount
   */
  private void playLoopingMusic(int index, int loopCount)
  {
    // A player that is already STARTED is left alone rather than restarted. The index parameter is
    // ignored: this always drives the background track in slot 5.
    if ((musicPlayers[5] == null) || (musicPlayers[5].getState() == Player.STARTED)) {
      return;
    }
    // The track loops until it is stopped; loopCount is ignored.
    musicPlayers[5].setLoopCount(-1);
    // If prefetch or start fails, the error is printed and musicPlaying[5] stays as it was.
    try {
      musicPlayers[5].prefetch();
      musicPlayers[5].start();
      musicPlaying[5] = true;
    } catch (MediaException ex) {
      System.err.println(
        "music err: " + ex + " " + 5);
    }
  }
  
  /**
   * Effects play only when sound was chosen on the sound-select screen. They always play once
   * regardless of loopCount, and a player that is already STARTED is not restarted.
   */
  public final void playSound(int index, int loopCount)
  {
    if (!soundEnabled) {
      return;
    }
    if ((musicPlayers[index] == null) || 
      (musicPlayers[index].getState() == Player.STARTED)) {
      return;
    }
    musicPlayers[index].setLoopCount(1);
    try {
      musicPlayers[index].prefetch();
      musicPlayers[index].start();
      musicPlaying[index] = true;
    } catch (MediaException ex) {
      System.err.println(
        "music err: " + ex + " " + index);
    }
  }
  
  /**
   * Stops only a player that is currently STARTED, so it is safe to call on one that is idle
   * or never loaded.
   */
  private void stopSound(int index)
  {
    if ((musicPlayers[index] == null) || 
      (musicPlayers[index].getState() != Player.STARTED)) {
      return;
    }
    try {
      musicPlayers[index].stop();
      musicPlaying[index] = false;
    } catch (MediaException ex) {}
  }
  
  /**
   * Clamps the level to 0..90; for example, -10 becomes 0 and 100 becomes 90. With no
   * VolumeControl for the slot it returns without changing anything.
   */
  private void setVolume(int index, int level)
  {
    try
    {
      if (level < 0) {
        level = 0;
      } else if (level >= 90) {
        level = 90;
      }
      if (volumeControls[index] == null) {
        return;
      }
      volumeControls[index].setLevel(level);
      // Every volume change, from any slot, overwrites the shared volume field. drawSettings and
      // the background music loop count both read that field.
      volume = level;

    }
    catch (Exception ex)
    {
      System.out.println("setVolume " + ex);
    }
    
  }
  
}
