/*
 * Holds the game's shared state and drives resource loading, the high-score tables, saved
 * settings, the pop-up dialog and online score submission. initStores() must run before init(),
 * which creates the single instance; its loaders then pull images one after another from four
 * frame stores, so the order of reset, skipFrames and nextFrame calls decides which image lands in
 * which field. loadScreenImages and loadAnimations each set a progress maximum on My.loadingScreen
 * equal to the steps they take. The score tables are five-slot parallel arrays. addScore and
 * addBest keep them in order, and isNewScore and isNewBest check them first. saveData and loadData
 * write and read them in one record, in the same field order.
 */
package dalrania.slidealama;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class App
{
  /**
   * The single object built by init(); loadAnimations reads tileFrames through it, so
   * loadAnimations must be called on this same object.
   */
  public static App instance;
  public static int gameMode = 0;
  public static int side = 0;
  public static int hintIndex = 1;

  /**
   * Built by buildDialog; drawDialog draws nothing while it is null, and clearDialog sets it back
   * to null.
   */
  public static Image dialogImage;

  /**
   * Value handed to drawImageClipped; buildDialog resets it to 0 and each drawDialog call raises
   * it by 15, up to 100.
   */
  private static int dialogOffset = 0;

  /**
   * Saved and restored by saveData and loadData along with the three display flags.
   */
  public static boolean timerOn = true;
  public static BluetoothLink link = null;
  /**
   * Device friendly name cut to at most six characters by init; stays null if the lookup fails.
   */
  public static String nickname;

  /**
   * After initScores each table has five slots: scores highest first, fewestMoves lowest first
   * with 0 marking an empty slot; each name array lines up index by index with its value array.
   */
  public static int[] scores = null;
  public static int[] fewestMoves = null;
  public static String[] scoreNames = null; public static String[] fewestMovesNames = null;

  public Image boardFrontImage = null; public Image cursorImage = null; public Image leftScoreImage = null; public Image pauseImage = null;
  public Image rightScoreImage = null; public Image shadowImage = null; public Image titleImage = null; public Image winImage = null;
  public Image loseImage = null; public Image arrowImage = null; public Image lockImage = null; public Image boardBaseImage = null;
  public Image logoImage = null; public Image tileImage = null; public Image lamaImage = null;

  public Image okKeyImage = null; public Image backKeyImage = null;
  public Image yesKeyImage = null; public Image noKeyImage = null;
  public Image selectKeyImage = null; public Image searchKeyImage = null;
  public Image connectKeyImage = null; public Image menuKeyImage = null;
  public Image pauseKeyImage = null; public Image resumeKeyImage = null;

  public Image helpImage = null;
  public Image stepImage = null; public Image rowImage = null;
  public Image columnImage = null; public Image rightMarkerImage = null;
  public Image leftMarkerImage = null; public Image cornerImage = null;
  public Image wallImage = null; public Image backgroundImage = null;
  public Image starImage = null; public Image onIcon = null;
  public Image rowBarImage = null; public Image offIcon = null;
  public Image flagImage = null;

  public Image[] sideFrames = null; public Image[] blockFrames = null;
  public Image[] ballFrames = null; public Image[] digitFrames = null;

  /**
   * Frame 0 of mainStore, drawn along the top and bottom of every dialog; static so that
   * buildDialog can reach it.
   */
  public static Image edgeImage = null;

  /**
   * Filled with 36 frames from langStore; its length fixes baseIndex.
   */
  public Image[] tileFrames = null;

  /**
   * Used as sound names in loadScreenImages, one progress step each.
   */
  public static final String[] lamaNames = { "lama00", "lama01", "lama02", "lama03", "lama04", "lama05" };
  /**
   * Has 18 entries, the same number as frameSequences.
   */
  public static final int[] frameCounts = { 2, 2, 3, 2, 2, 2, 3, 3, 2, 2, 2, 2, 2, 2, 3, 2, 2, 3 };
  public static final int[][] frameSequences = { { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }, { 0, 2, 1, 1, 2, 0 }, { 0, 1, 2, 1, 2, 1, 2, 0 }, { 0, 1, 0, 1, 0, 1 }, { 0, 2, 0, 1, 1, 1, 2 }, { 0, 1, 0, 1, 0, 1 }, { 0, 1, 2, 3, 4, 5, 3, 2, 4, 1 }, { 0, 1, 2, 3, 4, 5, 4, 3, 2, 3, 4, 5, 2, 1, 0 }, { 0, 1, 2, 1, 2, 1, 2, 1, 0 }, { 0, 1 }, { 0, 1, 2, 1, 2, 1, 2, 3 }, { 0, 1, 0, 1, 0, 1, 2 }, { 0, 1, 2, 1, 2, 3, 0 }, { 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2, 3, 5, 4, 5 }, { 0, 1, 2, 3, 4, 5 } };

  /**
   * Set by loadAnimations to tileFrames.length / 2 - 5, which is 13 for the 36 frames loaded
   * there.
   */
  public int baseIndex = 0;

  public static int arrowIndex = 0;
  public static int difficulty = 1;
  /**
   * These three indexes are derived from baseIndex in loadAnimations and become 15, 16 and 17 with
   * 36 tile frames.
   */
  public static int danceIndex = 0;
  public static int walkIndex = 0;
  public static int loserIndex = 0;

  public static boolean cheatsEnabled = false;

  public ImageSet digitFont = null; public ImageSet templateFont = null;
  public ImageSet pointsFont = null; public ImageSet template2Font = null;

  /**
   * Every load starts with reset() and then reads with nextFrame() in a fixed order, so the order
   * of the reads below must match the order of frames in each store.
   */
  public static FrameLoader mainStore = null; public static FrameLoader gameStore = null;
  public static FrameLoader colorStore = null; public static FrameLoader langStore = null;

  /**
   * Must run before init(), because loadResources reads mainStore straight away.
   */
  public static void initStores() {
    mainStore = new FrameLoader("/datam");
    gameStore = new FrameLoader("/datag");
    colorStore = new FrameLoader("/datac");
    langStore = new FrameLoader("/datal");
  }

  public static void init() {
    try {
      // Any failure, including a missing Bluetooth stack, is swallowed and leaves nickname as it
      // was.
      nickname = LocalDevice.getLocalDevice().getFriendlyName();

      // delete(6, length) keeps the first six characters, so a ten-character name is cut to six.
      if (nickname.length() > 6) {
        nickname = (new StringBuffer(nickname)).delete(6, nickname.length()).toString();
      }
    }
    catch (Exception exception) {}

    instance = new App();
    instance.loadResources();
  }

  /**
   * Takes the first two mainStore frames, which loadScreenImages later skips. The language text
   * must load before the fonts, because two of the font character sets come from it.
   */
  private void loadResources() {
    mainStore.reset();
    edgeImage = mainStore.nextFrame();
    helpImage = mainStore.nextFrame();
    mainStore.collectGarbage();

    My.display.loadText("/lang.dat");

    // The four character sets are used in this order to fill templateFont, digitFont, pointsFont
    // and template2Font below.
    ImageSet[] sets = ImageSet.loadImages("/fonts", new String[] { My.display.getText("template"), "0123456789", "x0123456789", My.display.getText("template2") });

    templateFont = sets[0];
    digitFont = sets[1];
    pointsFont = sets[2];
    template2Font = sets[3];
  }

  /**
   * 26 steps are 14 for the screen images, 10 for the key images, 1 for the logo and 1 at the end;
   * the 14 sound steps (7 + 1 + 6) raise the total to 40.
   */
  public final void loadScreenImages() {
    int j = 26;

    if (My.loadingScreen.action != 1) {
      j += 14;
    }

    // Sets the maximum only while none is set (-1), so a maximum the caller set earlier is kept.
    if (My.loadingScreen.maxValue == -1) {
      My.loadingScreen.setMax(j);
    }

    // Skips the edge and help frames that loadResources already read.
    mainStore.reset(); mainStore.skipFrames(2);

    My.loadingScreen.step(); stepImage = mainStore.nextFrame();
    My.loadingScreen.step(); cornerImage = mainStore.nextFrame();
    My.loadingScreen.step(); wallImage = mainStore.nextFrame();
    My.loadingScreen.step(); columnImage = mainStore.nextFrame();
    My.loadingScreen.step(); rowImage = mainStore.nextFrame();
    My.loadingScreen.step(); leftMarkerImage = mainStore.nextFrame();
    My.loadingScreen.step(); rightMarkerImage = mainStore.nextFrame();
    My.loadingScreen.step(); backgroundImage = mainStore.nextFrame();
    My.loadingScreen.step(); flagImage = mainStore.nextFrame();
    My.loadingScreen.step(); starImage = mainStore.nextFrame();
    My.loadingScreen.step(); onIcon = mainStore.nextFrame();
    My.loadingScreen.step(); rowBarImage = mainStore.nextFrame();
    My.loadingScreen.step(); offIcon = mainStore.nextFrame();
    My.loadingScreen.step();

    // The key images load only once, because releaseImages never clears them. They are the last
    // frames read from mainStore, so skipping them leaves no later read out of step.
    if (okKeyImage == null) {
      okKeyImage = mainStore.nextFrame(); My.loadingScreen.step();
      backKeyImage = mainStore.nextFrame(); My.loadingScreen.step();
      yesKeyImage = mainStore.nextFrame(); My.loadingScreen.step();
      noKeyImage = mainStore.nextFrame(); My.loadingScreen.step();
      searchKeyImage = mainStore.nextFrame(); My.loadingScreen.step();
      connectKeyImage = mainStore.nextFrame(); My.loadingScreen.step();
      menuKeyImage = mainStore.nextFrame(); My.loadingScreen.step();
      pauseKeyImage = mainStore.nextFrame(); My.loadingScreen.step();
      resumeKeyImage = mainStore.nextFrame(); My.loadingScreen.step();
      selectKeyImage = mainStore.nextFrame(); My.loadingScreen.step();
    }

    mainStore.collectGarbage();

    // The logo is gameStore's first frame, which loadAnimations skips; it also loads only once.
    if (logoImage == null) {
      gameStore.reset();
      logoImage = gameStore.nextFrame();
      My.loadingScreen.step();
      gameStore.collectGarbage();
    }

    // Sounds load only when action is not 1, matching the 14 steps added to the maximum above.
    if (My.loadingScreen.action != 1) {
      My.display.loadSound("");        My.loadingScreen.step();
      My.display.loadSound("combo");   My.loadingScreen.step();
      My.display.loadSound("crush");   My.loadingScreen.step();
      My.display.loadSound("looser");  My.loadingScreen.step();
      My.display.loadSound("ok");      My.loadingScreen.step();
      My.display.loadSound("cube");    My.loadingScreen.step();
      My.display.loadSound("thunder"); My.loadingScreen.step();
      My.display.loadSound("");

      My.loadingScreen.step();

      for (int i = 0; i < lamaNames.length; i++) {
        My.display.loadSound(lamaNames[i]);
        My.loadingScreen.step();
      }
    }

    My.loadingScreen.step();

    System.gc();
  }

  /**
   * Clears only part of the screen images; backgroundImage, flagImage, the key images and the logo
   * stay loaded.
   */
  public final void releaseImages() {
    stepImage = null;
    rowImage = null;
    columnImage = null;
    rightMarkerImage = null;
    leftMarkerImage = null;
    cornerImage = null;
    wallImage = null;
    rowBarImage = null;
    offIcon = null;
    onIcon = null;
    starImage = null;

    System.gc();
  }

  /**
   * The maximum of 73 equals the steps taken: 1, 2 balls, 10 single images, 5 digits, 2 more, 7
   * block and 7 side frames, 2 result images, 36 tile frames and 1 at the end.
   */
  public final void loadAnimations() {
    // Any exception ends loading silently, so fields after the failing read keep their earlier
    // values.
    try {
      My.loadingScreen.setMax(73);

      gameStore.reset();
      // Skips the logo frame that loadScreenImages reads.
      gameStore.skipFrames(1);

      My.loadingScreen.step(); ballFrames = loadImages(2, gameStore, My.loadingScreen);

      shadowImage = gameStore.nextFrame(); My.loadingScreen.step();
      titleImage = gameStore.nextFrame(); My.loadingScreen.step();
      arrowImage = gameStore.nextFrame(); My.loadingScreen.step();
      lockImage = gameStore.nextFrame(); My.loadingScreen.step();
      cursorImage = gameStore.nextFrame(); My.loadingScreen.step();
      leftScoreImage = gameStore.nextFrame(); My.loadingScreen.step();
      pauseImage = gameStore.nextFrame(); My.loadingScreen.step();
      rightScoreImage = gameStore.nextFrame(); My.loadingScreen.step();
      boardFrontImage = gameStore.nextFrame(); My.loadingScreen.step();
      boardBaseImage = gameStore.nextFrame(); My.loadingScreen.step();

      digitFrames = loadImages(5, gameStore, My.loadingScreen);
      lamaImage = gameStore.nextFrame(); My.loadingScreen.step();
      tileImage = gameStore.nextFrame(); My.loadingScreen.step();

      gameStore.collectGarbage();

      colorStore.reset();

      blockFrames = loadImages(7, colorStore, My.loadingScreen);
      sideFrames = loadImages(7, colorStore, My.loadingScreen);

      colorStore.collectGarbage();

      langStore.reset();

      winImage = langStore.nextFrame(); My.loadingScreen.step();
      loseImage = langStore.nextFrame(); My.loadingScreen.step();
      tileFrames = loadImages(36, langStore, My.loadingScreen);

      langStore.collectGarbage();

      // Uses half the tile frame count, so with 36 frames baseIndex is 18 - 5 = 13.
      baseIndex = (instance.tileFrames.length / 2) - 5;
      danceIndex = baseIndex + 2;
      walkIndex = baseIndex + 3;
      loserIndex = baseIndex + 4;

      My.loadingScreen.step();
    } catch (Exception exception) {}
  }

  /**
   * All four arrays must already be loaded, since their lengths are read before the fields are
   * cleared. Progress moves on by each array's length, plus one step each.
   */
  public final void unloadAnimations() {
    My.loadingScreen.setMax(99);

    boardFrontImage = null; My.loadingScreen.step();
    cursorImage = null; My.loadingScreen.step();
    leftScoreImage = null; My.loadingScreen.step();
    pauseImage = null; My.loadingScreen.step();
    winImage = null; My.loadingScreen.step();
    loseImage = null; My.loadingScreen.step();
    rightScoreImage = null; My.loadingScreen.step();
    shadowImage = null; My.loadingScreen.step();
    titleImage = null; My.loadingScreen.step();
    arrowImage = null; My.loadingScreen.step();
    lockImage = null; My.loadingScreen.step();
    boardBaseImage = null; My.loadingScreen.step();
    tileImage = null; My.loadingScreen.step();
    lamaImage = null; My.loadingScreen.step();

    int tempLen = sideFrames.length;
    sideFrames = null;
    My.loadingScreen.advanceBy(tempLen);
    tempLen = blockFrames.length;
    blockFrames = null;
    My.loadingScreen.step();
    My.loadingScreen.advanceBy(tempLen);
    tempLen = ballFrames.length;
    ballFrames = null;
    My.loadingScreen.step();
    My.loadingScreen.advanceBy(tempLen);
    tempLen = digitFrames.length;
    digitFrames = null;
    My.loadingScreen.step();
    My.loadingScreen.advanceBy(tempLen);
    tempLen = tileFrames.length;
    tileFrames = null;
    My.loadingScreen.step();
    My.loadingScreen.advanceBy(tempLen);

    System.gc();

    My.loadingScreen.step();
  }

  /**
   * Returns false if the score ties any entry, otherwise true if it beats any entry. With
   * {50,30,10,0,0}, 30 gives false, 5 gives true (it beats the empty 0 slots) and 0 gives false.
   */
  public static boolean isNewScore(int score) {
    for (int i = 0; i < scores.length; i++) {
      if (score == scores[i])
        return false;
    }
    for (int j = 0; j < scores.length; j++) {
      if (score > scores[j])
        return true;
    }
    return false;
  }

  /**
   * A move count of 0 never counts, since 0 marks an empty slot. Scanning from the best entry, it
   * is new as soon as it beats an entry or reaches an empty slot. A tie is only checked against
   * the entries before that point.
   */
  public static boolean isNewBest(int moves) {
    if (moves == 0) return false;

    for (int i = 0; i < fewestMoves.length; i++) {
      if (moves == fewestMoves[i]) return false;

      if (moves < fewestMoves[i] || fewestMoves[i] == 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Puts val at the first slot it beats, moves lower entries down one place and drops the last
   * one. With {50,30,10,0,0} and 40, i is 1 and the result is {50,40,30,10,0}. A val that beats no
   * entry is not added.
   */
  public static void addScore(int val, String name) {
    for (int i = 0; i < scores.length; i++) {
      if (val > scores[i]) {

        // Only indexes from length-2 down to i are moved, from the bottom up, so no entry is
        // overwritten before it has been copied.
        for (int j = scores.length - 1; j >= 0; j--) {
          if (j < i || j + 1 > scores.length - 1)
            continue;
          scores[j + 1] = scores[j];
          scoreNames[j + 1] = scoreNames[j];
        }

        scores[i] = val;
        scoreNames[i] = name;

        break;
      }
    }
  }

  /**
   * Same insertion as addScore but ascending, with 0 taken as free: {12,15,0,0,0} with 14 becomes
   * {12,14,15,0,0}.
   */
  public static void addBest(int val, String name) {
    for (int i = 0; i < fewestMoves.length; i++) {
      if (val < fewestMoves[i] || fewestMoves[i] == 0) {

        for (int j = fewestMoves.length - 1; j >= 0; j--) {
          if (j < i || j + 1 > fewestMoves.length - 1)
            continue;
          fewestMoves[j + 1] = fewestMoves[j];
          fewestMovesNames[j + 1] = fewestMovesNames[j];
        }

        fewestMoves[i] = val;
        fewestMovesNames[i] = name;

        return;
      }
    }
  }

  /**
   * Five empty slots: zero values and empty names, which the zero checks in isNewBest and addBest
   * rely on.
   */
  public static void initScores() {
    scores = new int[5];
    fewestMoves = new int[5];
    scoreNames = new String[5];
    fewestMovesNames = new String[5];

    for (int i = 0; i < 5; i++) {
      scores[i] = 0;
      scoreNames[i] = "";
      fewestMoves[i] = 0;
      fewestMovesNames[i] = "";
    }
  }

  /**
   * Record layout: four booleans (music, sound, alpha, timer), then value and UTF name pairs for
   * scores and then for fewestMoves. loadData reads the same order.
   */
  public static void saveData() {
    ByteArrayOutputStream byteArrayOutputStream = null;
    DataOutputStream outputStream = null;
    RecordStore store = null;

    try {
      // The store is deleted first so the new record is its only one. On the first run there is no
      // store, and the exception is printed and ignored.
      RecordStore.deleteRecordStore("slide-a-lama");
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }
    try {
      store = RecordStore.openRecordStore("slide-a-lama", true);

      byteArrayOutputStream = new ByteArrayOutputStream();
      outputStream = new DataOutputStream(byteArrayOutputStream);

      outputStream.writeBoolean(My.display.musicOn);
      outputStream.writeBoolean(My.display.soundOn);
      outputStream.writeBoolean(My.display.isAlphaOn());
      outputStream.writeBoolean(timerOn);

      for (int i = 0; i < scores.length; i++) {
        outputStream.writeInt(scores[i]);
        outputStream.writeUTF(scoreNames[i]);
      }

      for (int j = 0; j < fewestMoves.length; j++) {
        outputStream.writeInt(fewestMoves[j]);
        outputStream.writeUTF(fewestMovesNames[j]);
      }

      byte[] storeData = byteArrayOutputStream.toByteArray();

      // In a newly created record store the first record gets ID 1, which is the ID loadData
      // reads.
      store.addRecord(storeData, 0, storeData.length);
      byteArrayOutputStream.close();
      outputStream.close();
      store.closeRecordStore();
    } catch (Exception ex) {

      ex.printStackTrace();
      try { store.closeRecordStore(); } catch (Exception e) {}
    }
  }

  public static void loadData() {
    // Defaults are set first, so a missing or short record leaves zeros and empty names in place.
    initScores();

    ByteArrayInputStream byteArrayInputStream = null;
    DataInputStream inputStream = null;
    RecordStore store = null;

    try {
      try {
        store = RecordStore.openRecordStore("slide-a-lama", true);

        // Reading record 1 from an empty store throws a RecordStoreException, which ends the read.
        byte[] storeData = store.getRecord(1);

        byteArrayInputStream = new ByteArrayInputStream(storeData);
        inputStream = new DataInputStream(byteArrayInputStream);

        // Fields are set as they are read, so a record cut short part way leaves a mix of stored
        // and default values.
        My.display.musicOn = inputStream.readBoolean();
        My.display.soundOn = inputStream.readBoolean();
        My.display.alphaOn = inputStream.readBoolean();
        timerOn = inputStream.readBoolean();

        for (int i = 0; i < scores.length; i++) {
          scores[i] = inputStream.readInt();
          scoreNames[i] = inputStream.readUTF();
        }

        for (int j = 0; j < fewestMoves.length; j++) {
          fewestMoves[j] = inputStream.readInt();
          fewestMovesNames[j] = inputStream.readUTF();
        }
      }
      catch (RecordStoreException ex) {
        try {
          store.closeRecordStore();
        } catch (RecordStoreException recordStoreException) {}
      } catch (IOException ex) {

        try {
          store.closeRecordStore();
        } catch (RecordStoreException recordStoreException) {}
      }

      // If opening failed, store is null; the resulting exception is swallowed by the outer catch.
      try {
        store.closeRecordStore();
      } catch (RecordStoreException ex) {}
    } catch (Exception ex) {}
  }

  /**
   * Renders wrapped text once into a full-width image with a one-character margin on each side, so
   * drawDialog only has to blit it.
   */
  public static void buildDialog(String text) {
    WrappedText wtext = new WrappedText(instance.templateFont, text);

    wtext.wrapText(GameCanvas.screenWidth - 2 * instance.templateFont.getWidth());

    int lineCnt = GameCanvas.countLines(wtext.text);
    // One spare line of height plus the two edge strips. For 3 lines, font height 10 and edge
    // height 4 that is 4 * 10 + 8 = 48, which is raised to a third of the screen on short texts
    // (106 on a 320-pixel screen).
    int height = (lineCnt + 1) * instance.templateFont.getHeight() + edgeImage.getHeight() * 2;

    if (height < GameCanvas.screenHeight / 3) {
      height = GameCanvas.screenHeight / 3;
    }

    dialogImage = Image.createImage(GameCanvas.screenWidth, height);
    Graphics gg = dialogImage.getGraphics();

    wtext.lineSpacing = 2;

    wtext.setAlignWidth(GameCanvas.screenWidth - 2 * instance.templateFont.getWidth());
    // Centres the text block, whose line pitch is font height plus the 2-pixel spacing. With 3
    // lines, height 10 and dialog height 106 the offset is -2 * 6 + 53 = 41.
    wtext.setOffset(instance.templateFont.getWidth(), (-(lineCnt - 1) * ((instance.templateFont.getHeight() + 2) / 2)) + height / 2);
    // In MIDP Graphics, 6 is LEFT (4) with VCENTER (2).
    wtext.anchor = 6;

    gg.setColor(15721376);
    gg.fillRect(0, 0, GameCanvas.screenWidth, height);

    // With VCENTER, each edge strip is centred on the top or bottom border, so half of it falls
    // outside the image.
    gg.drawImage(edgeImage, 0, 0, 6);
    gg.drawImage(edgeImage, 0, height, 6);

    wtext.draw(gg);

    gg.setColor(6901760);
    // The rectangle runs from x = -1 to the screen width, so its sides fall outside the image and
    // only the top and bottom lines show.
    gg.drawRect(-1, 0, GameCanvas.screenWidth + 1, height - 1);

    dialogOffset = 0;
  }

  /**
   * Across successive calls the value handed to drawImageClipped runs 0, 15, 30 up to 90 and then
   * holds at 100.
   */
  public static void drawDialog(Graphics g) {
    if (dialogImage != null) {

      GameCanvas.drawImageClipped(g, dialogImage, 0, GameCanvas.screenHeight / 2, dialogOffset, 6);

      dialogOffset += 15;

      if (dialogOffset > 100) {
        dialogOffset = 100;
      }
    }
  }

  public static void clearDialog() {
    dialogImage = null;

    System.gc();
  }

  /**
   * Returns 1 only when the server answers exactly "ok". Any other answer or any exception returns
   * 0.
   */
  public static int submitScore(String name, int score, String device) {
    HttpConnection httpConnection = null;
    InputStream inputStream = null;

    try {
      byte[] tempBuffer = new byte[32];

      String encKey = generateKey();

      // The query carries the name, score, device string and a freshly generated key.
      String url = (new StringBuffer()).append("http://www.highscores.example/skore.php").append("?jmeno=").append(name).append("&rekord=").append(score).append("&game=").append(device).append("&key=").append(encKey).toString();

      // Mode 3 is Connector.READ_WRITE.
      httpConnection = (HttpConnection)Connector.open(url, 3);

      inputStream = httpConnection.openInputStream();

      int numCount = 0, response = 0; int i;
      // Reads at most 32 bytes, stopping early at end of stream; numCount records how many were
      // read.
      for (i = 0; i < tempBuffer.length; i++) {
        response = inputStream.read();

        if (response == -1) {
          break;
        }
        tempBuffer[i] = (byte)response;

        numCount++;
      }

      // Copies into an array of exact size so that the string holds no trailing zero bytes.
      byte[] buffer = new byte[numCount];

      for (i = 0; i < numCount; i++) {
        buffer[i] = tempBuffer[i];
      }

      inputStream.close();
      httpConnection.close();

      // Decoded with the platform's default character encoding.
      String returnStr = (new String(buffer)).toString();

      // a rejected key is retried with a freshly generated one
      if (returnStr.equals("errorexist")) {
        return submitScore(name, score, device);
      }

      return returnStr.equals("ok") ? 1 : 0;
    }
    catch (Exception ex) {

      ex.printStackTrace();
      // Either stream may still be null here, so each close is guarded on its own.
      try { inputStream.close(); } catch (Exception e) {}
      try { httpConnection.close(); } catch (Exception e) {}

      return 0;
    }
  }

  // Builds a 32-letter key: for each key byte, (byte XOR random nibble) then the nibble, both offset to 'A'.
  private static String generateKey() {
    char[] cmpString = new char[32];
    // placeholder for the score server's shared key bytes
    byte[] variables = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    for (int i = 0; i < 16; i++) {

      // Each pair can be undone: ((first - 65) XOR (second - 65)) gives back variables[i]. For a
      // key byte of 5 and a value of 3 the pair is 'G' then 'D'.
      int value = GameCanvas.randomInt(16);

      cmpString[i * 2] = (char)((variables[i] ^ value) + 65);
      cmpString[i * 2 + 1] = (char)(value + 65);
    }

    String encKey = "";

    for (int j = 0; j < 32; j++) {
      encKey = (new StringBuffer()).append(encKey).append(cmpString[j]).toString();
    }

    return encKey;
  }

  /**
   * Reads num frames in a row from store and steps ls once per frame when it is not null.
   */
  private Image[] loadImages(int num, FrameLoader store, LoadingScreen ls) {
    Image[] images = new Image[num];

    for (int i = 0; i < num; i++) {
      images[i] = store.nextFrame();
      if (ls != null) ls.step();

    }
    return images;
  }
}
