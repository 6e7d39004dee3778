/*
 * Runs the game's start-up, its menus and the switch between menus and the game screen. The thread
 * in handleLifecycle(1) and the command handler share lock and two counters. loadState tracks
 * loading: 4 once the first resources are in, 5 once music is handled. phase tracks what the
 * player sees: 4 at the sound menu, 5 after the sound choice, 6 during splashes and 7 when they
 * end. Each side waits on or notifies lock as these change. Commands posted through
 * App.postCommand drive the language and sound menus, the chained splash screens, new, continue
 * and reload. A level is entered through initGame, then enterGameScreen, while pause and resume
 * keep their state in screenMode, paused, interactive, savedScreen and pendingTrack.
 */
import javax.microedition.lcdui.Graphics;

/* ------------------------------------------------------------
 * GameController
 * ------------------------------------------------------------
 * Central controller for the game.
 *
 * Responsibilities:
 *  - Application lifecycle (start / pause / resume / destroy)
 *  - Menu & command handling (menu structure, language, sound)
 *  - Resource loading sequence with splash screens
 *  - Switching between game screen and menu screens
 * ------------------------------------------------------------
 */
public final class GameController {
    /**
     * Stored language index read from record "L"; -1 means no language has been chosen yet, which
     * makes start-up open the language menu and buildLanguageMenu use unlocalised texts.
     */
    private static int languageIndex = -1;
    /** 1 while loading, 2 in the menus, 3 in the game. */
    public int screenMode = 1;
    /** True once a level has been started. */
    public static boolean levelStarted = false;
    /** True when a saved game is available or a level has been entered. */
    public static boolean dataLoaded = false;
    /** Set by command 11; makes Continue reload the saved game. */
    public static boolean restored = false;
    /** Game screen, created on first use. */
    public static GameScene gameScreen = null;

    /**
     * Start-up loading progress: 1 at first, 4 after resources 48 and 31, 5 once the start thread
     * has handled music and waits for the splashes. Read and written under lock.
     */
    private static int loadState = 1;

    /**
     * Start-up sequence step: 4 while the sound menu is shown, 5 after the sound choice, 6 while
     * splashes run, 7 when they end. The start thread waits on lock until it passes 4 and then
     * until it reaches 7.
     */
    private static int phase = 1;

    /**
     * Monitor shared by the start thread and the command handler for loadState, phase and
     * splashIndex.
     */
    private static Object lock = new Object();

    /**
     * Index into the splash tables of the splash now shown, -1 before any. Each command 8 advances
     * it until it reaches 2.
     */
    private static int splashIndex = -1;

    /**
     * Set when pause arrives during loading; resume then returns at once and enterGameScreen goes
     * back to the menu instead of the level.
     */
    private boolean paused = false;
    /**
     * False between pause and resume; showMainMenu then defers its track into pendingTrack, and
     * enterGameScreen starts no music.
     */
    private boolean interactive = true;
    /**
     * Track asked for while not interactive, played on resume; -1 means none.
     */
    private int pendingTrack = -1;
    /**
     * Menu screen captured on pause, shown again once by showMainMenu and then cleared.
     */
    private Screen savedScreen = null;
    /**
     * Guards loadResources so the tracks go to Sound once, though the start thread and command 2
     * both call it.
     */
    private boolean resourcesLoaded = false;

    // Music tracks loaded into the sound player
    private static final int[] resourceIds = {54, 55, 56, 57, 58, 59, 60};

    // ------------------------------------------------------------
    // Music track per level; -123 means no music
    // ------------------------------------------------------------
    private static final int[] levelTracks = {60, 59, 58, 60, 56, 56, 54, 60, 54, 59, 59, 54, 60, 58, 56, 56, 60, 59, 54, 54,
            54, -123};

    static {
        // Unused tables
        short[] resourceOrder = {14, 12, 10, 52, 53, 15, 21, 5, 32, 47, 41, 46, 42, 38, 2, 9, 8, 3, 4, 40, 6, 7, 11, 13, 16, 20,
                17, 19, 18, 44, 43, 45, 35, 33, 36, 34, 37, 51};
        short[] resourceRanges = {4, 29, 47, 55, 56, 66, -1, -1, 67, 76, 114, 118, 77, 87, 126, 128, 93, 97, 98, 106, 122, 123,
                107, 111, 112, 114, 115, 121, 30, 46, 88, 92, 0, 3, 125, 125, 124, 124, 129, 135, -1, -1, -1, -1};
        short[] resourceRangesAlt = {4, 29, 47, 55, 56, 66, -1, -1, 67, 76, 114, 118, 77, 87, 126, 128, 93, 97, 98, 106, 122, 123,
                107, 111, 112, 114, 115, 121, 30, 46, 88, 92, 0, 3, 125, 125, 56, 66, 129, 135, -1, -1, -1, -1};
    }

    /**
     * Creates the language selection menu; current index is highlighted.
     * With -1 the language matching the device locale is preselected.
     */
    private Menu buildLanguageMenu(int current) {
        // A stored language (current >= 0) gives localised strings; with none, the fixed English
        // texts are used because no language table has been chosen yet.
        String title = (current == -1 ? "Language" : Resources.getString(147));
        Menu menu = new Menu(title, -1);
        menu.addCommand(0, current == -1 ? "OK" : Resources.getString(136), 4, -1);
        // The second command appears only when a language already exists, so the first-run menu
        // can only be confirmed.
        if (current >= 0) {
            menu.addCommand(1, Resources.getString(138), 1, 1);
        }
        String[] languages = Resources.getLanguages();
        String systemLocale = System.getProperty("microedition.locale");
        if (systemLocale != null) {
            // Only the first two characters of the locale are compared, so a locale such as
            // "en-US" becomes "en".
            systemLocale = systemLocale.substring(0, 2);
        }
        for (int i = 0; i < languages.length; i++) {
            // Each entry is "name;code". The name is shown, and the part after ';' is matched
            // against the locale prefix. An entry with no ';' is all name and never matches the
            // locale.
            int sepIndex = languages[i].indexOf(';');
            if (sepIndex == -1) {
                sepIndex = languages[i].length();
            }
            String name = languages[i].substring(0, sepIndex);
            menu.addItem(new MenuItem(name, menu.itemStyle, 3), -1);
            // With current -1, the first entry whose code starts with the locale prefix is
            // selected. Setting current to i then stops later entries matching, since current is
            // no longer -1. For example, "English;en" with locale "en-US" is selected, and a later
            // "English UK;en" is not.
            if (i == current || (sepIndex < languages[i].length()
                    && current == -1
                    && systemLocale != null
                    && languages[i].substring(sepIndex + 1).startsWith(systemLocale))) {
                menu.select(i);
                current = i;
            }
        }
        return menu;
    }

    // ------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------
    public final void handleLifecycle(int event) {
        switch (event) {
            case 1: {
                // start: stored language, splash sequence, resources, main menu
                Sound.setEnabled(false);
                try {
                    // The first byte of record "L" is the language index. Any exception, such as a
                    // missing record, falls back to -1.
                    languageIndex = App.readRecord("L")[0];
                } catch (Exception e) {
                    languageIndex = -1;
                }

                // Command 3 opens the language menu. Command 5 applies the stored language
                // straight away and goes on to the sound menu.
                App.postCommand(languageIndex == -1 ? 3 : 5, this);

                Resources.load(48);
                Resources.load(31);
                // The command thread may already have passed the sound choice, so loadState and
                // phase are checked together under lock. Without this, the splash chain could wait
                // forever for a command 8 that nobody posts.
                synchronized (lock) {
                    loadState = 4;
                    // If the sound choice was already made while these resources loaded (phase 5,
                    // or 6 once its blank splash shows), command 8 is posted here to start the
                    // splash sequence. Otherwise it starts when command 6 or 7 arrives.
                    if (phase >= 5)
                        App.postCommand(8, this);
                }
                Resources.load(49);
                Menu.setListener(this);
                Menu.headerImageId = 400;
                Menu.footerImageId = 401;
                // dataLoaded mirrors whether a saved game could be read, and populateMenu uses it
                // to decide whether the first main-menu item stays.
                if (GameScene.loadGame()) {
                    dataLoaded = true;
                } else {
                    dataLoaded = false;
                }
                // Resource 50 stays loaded while menus are up; initGame releases it through
                // endLoad before a level loads.
                beginLoad();

                // wait while loading
                synchronized (lock) {
                    // Blocks until command 6 or 7 sets phase 5 and notifies, so music is loaded
                    // only after the player has said whether sound is on.
                    while (phase <= 4) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // With sound off no tracks are loaded here. Command 2 loads them later if the
                // player turns sound on.
                if (Sound.isEnabled())
                    loadResources();   // load the music tracks

                // wait for the splash sequence to finish
                synchronized (lock) {
                    // loadState 5 tells the command side that the final splash may notify this
                    // thread. If phase is already 7, the wait is skipped.
                    loadState = 5;
                    while (phase < 7)
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    // The lock is still held here, and the main menu is shown only after the
                    // splashes have ended.
                    showMainMenu();

                    // wait until the main menu is shown
                    while (!(App.getScreen() instanceof Menu))
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }

                    // Resources 48 and 31 are released only after the main menu is on screen, as
                    // the splash sequence no longer needs them.
                    Resources.unload(48);
                    Resources.unload(31);
                }

                return;
            }
            case 2: {
                // pause(): freeze interaction and remember where the player was

                interactive = false;
                // Both pause and resume set statusRepaints to 2.
                GameScene.statusRepaints = 2;

                // During loading, the start thread keeps its own flow. Only the flag is set so
                // that resume and enterGameScreen can act on it.
                if (screenMode == 1) {
                    // still loading: just remember the pause
                    paused = true;
                    return;
                }
                paused = false;
                // A game in progress is not restored directly. savedScreen is cleared, and resume
                // later goes through command 10 to the main menu.
                if (screenMode == 3) {
                    // in game: the game is reloaded on resume
                    GameScene.pause();
                    savedScreen = null;
                } else {
                    // preserve the menu page the player was on
                    savedScreen = App.getScreen();
                }
                // Nothing is displayed while paused, and sound is paused too.
                App.setScreen(null);
                Sound.pause();
                return;
            }
            case 3: {
                // resume(): back from pause or from system screen.

                GameScene.statusRepaints = 2;
                interactive = true;
                // A track requested while not interactive is started on resume.
                if (pendingTrack != -1) {
                    Sound.play(pendingTrack, -1);
                }
                // A pause that came during loading leaves the start thread to finish. paused is
                // cleared later by showMainMenu.
                if (paused) {
                    return;
                }
                if (screenMode == 3) {
                    // in game: reload and return to the main menu
                    App.postCommand(10, this);
                } else {
                    // restore the saved menu page
                    showMainMenu();
                }
                return;
            }
            case 4: {
                // destroy
                Sound.stop();
                // Destroy only stops sound. Records are written at the moment they change, so
                // there is nothing left to save.
                return;
            }
            default:
                break;
        }
    }

    // ------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------
    public final void handleCommand(int command, Object source) {
        Menu menu = null;
        // menu stays null for any source that is not a Menu. Cases 2 and 4 read from it, so they
        // rely on being posted by a Menu.
        if ((source instanceof Menu)) {
            menu = (Menu) source;
        }
        // The label lets cases 4 and 5 jump past the switch straight to the language code at its
        // end. Cases 6, 7 and 8 only break the switch and go on to the splash-sequence code below
        // it. Every other case returns.
        applyLanguage: {
            switch (command) {
                case 2: {
                    // sound on/off chosen
                    Sound.setEnabled(menu.getItemValue(menu.selectedIndex) == 1);
                    if (Sound.isEnabled()) {
                        // A blank splash covers the track loading, then track 58 starts and the
                        // same menu returns.
                        App.setScreen(SplashScreen.create(-1));
                        loadResources();
                        Sound.play(58, -1);
                        App.setScreen(menu);
                    }
                    return;
                }
                case 3: {
                    // Opens the picker with the current language selected, so it is localised once
                    // a language exists.
                    App.setScreen(buildLanguageMenu(languageIndex));
                    return;
                }
                case 4: {
                    // language chosen; it is stored as a single byte
                    languageIndex = menu.selectedIndex;
                    // Clearing menuLayoutReady together with the new index makes GameScene treat
                    // its menu layout as stale after a language change.
                    GameScene.menuLayoutReady = false;
                    try {
                        // A failed write is ignored; the choice then holds only for this run, and
                        // the next start asks again.
                        App.writeRecord(new byte[] { (byte) languageIndex }, "L");
                    } catch (Exception e) {
                    }
                    break applyLanguage;
                }
                case 5: {
                    break applyLanguage;
                }
                case 6:
                case 7: {
                    synchronized (lock) {
                        // Command 6 means sound on and command 7 sound off. Setting phase 5 and
                        // notifying releases the start thread waiting while phase <= 4.
                        Sound.setEnabled(command == 6);
                        phase = 5;
                        lock.notify();
                        // splashIndex 0 lets the splash sequence start at once, because loadState 4
                        // means the first resources are ready. With -1 the first command 8 only
                        // moves it to 0, and the next one shows the first splash.
                        splashIndex = (loadState == 4 ? 0 : -1);
                        // This break leaves only the switch, not the synchronized block's case, so
                        // control reaches the splash code with splashIndex just set.
                        break;
                    }
                }
                // Command 8 comes from a timed splash, or from the start thread, and moves to the
                // next splash or ends the chain.
                case 8: {
                    break;
                }
                case 9: {
                    App.quit();
                    return;
                }
                case 10: {
                    // Reload: a blank splash is shown first, the GameScene caches are dropped,
                    // resource 50 is loaded again and the main menu follows.
                    waitForSplash();
                    clearCache();
                    beginLoad();
                    showMainMenu();
                    return;
                }
                case 11: {
                    // Progress is reset before loadGame, so anything loadGame does not fill stays
                    // at its reset value. restored makes the next Continue load the save again.
                    GameScene.resetProgress();
                    restored = true;
                    if (GameScene.loadGame()) {
                        dataLoaded = true;
                    } else {
                        dataLoaded = false;
                    }
                    waitForSplash();
                    clearCache();
                    beginLoad();
                    // This track is played with a second argument of 1, while other calls here
                    // pass -1.
                    Sound.play(57, 1);
                    App.setScreen(Menu.create(6));
                    return;
                }
                case 12: {
                    GameScene.resetProgress();
                    levelStarted = false;
                    dataLoaded = false;
                    // Deleting record "S" and clearing both flags makes populateMenu drop the
                    // first main-menu item after command 10 returns to the menu.
                    App.deleteRecord("S");
                    App.postCommand(10, this);
                    return;
                }
                case 13:
                    // With a saved game, menu 2 is shown instead of starting. Without one, command
                    // is rewritten to 14 and falls through as a new game.
                    if (GameScene.hasSaveGame()) {
                        App.setScreen(Menu.create(2));
                        return;
                    }
                    command = 14;
                case 14:
                case 17: {
                    screenMode = 1;
                    dataLoaded = true;
                    int index;
                    if (command == 14) { // new game
                        levelStarted = false;
                        // Left set by a game over, it would make the next screen change or
                        // Continue reload a save instead of going on.
                        restored = false;
                        // A new game starts at screen 16 after the save is deleted and progress
                        // reset, and it enters through GameScene.enterScreen because levelStarted
                        // is false.
                        index = 16;
                        App.deleteRecord("S");
                        GameScene.resetProgress();
                    } else {
                        // continue level
                        if (restored) {
                            // The save is reloaded after command 11, so Continue resumes from the
                            // stored screen rather than the state left in memory.
                            GameScene.loadGame();
                            restored = false;
                        }
                        index = GameScene.currentScreen;
                    }
                    // initGame loads the level and its resources behind a splash. enterGameScreen
                    // then shows it, or goes to the menu if a pause came in between.
                    initGame(index);
                    enterGameScreen(index);
                    return;
                }
                case 18: {
                    GameScene.restoreLives = true;
                    // Lives are flagged for restoring, then the normal continue path of command 17
                    // runs.
                    App.postCommand(17, this);
                    return;
                }
                case 19: {
                    showMainMenu();
                    return;
                }
                case 20: {
                    waitForSplash();
                    clearCache();
                    return;
                }
                case 21: {
                    // A negative gameMode stops music; otherwise the track for that mode is
                    // played.
                    if (GameScene.gameMode < 0) {
                        Sound.stop();
                        return;
                    }
                    // resourceIds holds only non-negative ids, so the check never fails.
                    // gameMode must stay below 7.
                    int id = resourceIds[GameScene.gameMode];
                    if (id >= 0) {
                        Sound.play(id, -1);
                    }
                    return;
                }
                case 22: {
                    // The blank splash is set first, then menu 4 at once.
                    App.setScreen(SplashScreen.create(-1));
                    App.setScreen(Menu.create(4));
                    return;
                }
                case 23: {
                    return;
                }
                default:
                    return;
            }
            // next splash screen of the start sequence
            if (splashIndex < 2) {
                // Trace from splashIndex -1: the first pass moves it to 0 and shows a plain splash
                // with no image, no timer and no command, held until the start thread posts
                // command 8. From 0, it moves to 1 and shows the logo splash for 2000 ms. From 1,
                // it moves to 2 and shows the plain splash for 3000 ms. Index 1 uses createLogo
                // and the others createPlain.
                phase = 6;
                splashIndex++;
                int[] imageIds = {-1, 399, 189};
                int[] colors = {16777215, 16777215, 0};
                int[] durations = {0, 2000, 3000};
                SplashScreen splash;
                if (splashIndex == 1) {
                    splash = SplashScreen.createLogo(imageIds[splashIndex], colors[splashIndex]);
                } else {
                    splash = SplashScreen.createPlain(imageIds[splashIndex], colors[splashIndex]);
                }
                // Only splashes 1 and 2 are timed and post command 8 when they end. Splash 0 waits
                // for the start thread.
                if (splashIndex > 0) {
                    splash.command = 8;
                    splash.timed = true;
                    splash.setTimeout(durations[splashIndex]);
                }
                App.setScreen(splash);
                return;
            }
            // When splashIndex is already 2, the current splash's command is set to -1 instead of
            // 8, and the sequence ends.
            if (App.getScreen() instanceof SplashScreen) {
                ((SplashScreen) App.getScreen()).command = -1;
            }
            synchronized (lock) {
                phase = 7;
                // phase 7 is always set, but notify is sent only when the start thread has reached
                // loadState 5. If it has not, that thread sees phase 7 and does not wait.
                if (loadState == 5)
                    lock.notify();
            }
            return;
        }
        // apply the selected language
        SplashScreen splash = SplashScreen.create(-1);
        // The blank splash stays up while the string tables switch and resource 0 is reloaded in
        // the new language.
        App.setScreen(splash);
        Resources.setLanguage(languageIndex);
        Resources.unload(0);
        Resources.load(0);
        // loadState below 5 means the start sequence is still running, so the sound menu follows.
        // Setting phase 4 keeps the start thread waiting until command 6 or 7.
        if (loadState != 5) {
            synchronized (lock) {
                phase = 3;
                phase = 4;
                Menu soundMenu = Menu.create(3);
                App.setScreen(soundMenu);
                // If a pause saved the temporary splash as savedScreen, the menu shown after it
                // takes its place, so resume returns to the menu.
                if (savedScreen == splash) {
                    savedScreen = soundMenu;
                }
            }
            return;
        }
        // A language change after start-up returns to settings menu 1, whose populateMenu step
        // adds the language item again.
        Menu settingsMenu = Menu.create(1);
        App.setScreen(settingsMenu);
        if (savedScreen == splash) {
            savedScreen = settingsMenu;
            return;
        }
    }

    private void waitForSplash() {
        // screenMode 1 makes a pause in this window count as a loading pause.
        screenMode = 1;
        // If a splash is already current, nothing is set and sound is not stopped here.
        if (!(App.getScreen() instanceof SplashScreen)) {
            App.setScreen(SplashScreen.create(-1));
            Sound.stop();
            while (!(App.getScreen() instanceof SplashScreen)) {
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException e) {}
            }
        }
    }

    // ------------------------------------------------------------
    // Menu structure
    // ------------------------------------------------------------

    /**
     * Adjusts a menu after it is created.
     * menuId = 0: drops the first item when there is nothing to continue and preselects the first item.
     * menuId = 1: adds the language item and shows the sound setting.
     * menuId = 5: shows the version text.
     */
    public final void populateMenu(Menu menu, int menuId) {
        // Menu 0 keeps its first item when there is a save or a started level; selecting index 0
        // after any removal highlights whatever is first now.
        if (menuId == 0)
        {
            if (dataLoaded == false) {
                if (levelStarted == false)
                        menu.removeItem(0);
            }
            menu.select(0);
        }
        if (menuId == 1) {
            // The language item is inserted at position 3, and item 0 shows the sound state as 1
            // or 0.
            menu.addItem(new MenuItem(Resources.getString(147), menu.itemStyle, 3), 3);
            menu.setItemValue(0, Sound.isEnabled() ? 1 : 0);
        }
        if (menuId == 5) {
            // The version string is formatted into text 157 as item 0.
            menu.setItemText(0, Resources.formatString(157, new String[]{"v1.30"}));
        }
    }

    /**
     * Draws image 403 at the top centre once loading is far enough.
     */
    public final void paint(Graphics g, int ch) {
        // Image 403 is not drawn before the splashes end or the start thread reaches loadState 5.
        // Screen.width >> 1 gives the centre x.
        if ((phase >= 7) || (loadState >= 5)) {
            Resources.drawImage(Screen.width >> 1, 0, 403, g);
        }
    }

    // ------------------------------------------------------------
    // Loading helpers
    // ------------------------------------------------------------

    private void loadResources() {
        if (resourcesLoaded)
            return;

        resourcesLoaded = true;

        // Each track is loaded, handed to Sound as raw bytes under the same id, then unloaded from
        // Resources.
        for (int i = 0; i < resourceIds.length; i++) {
            int id = resourceIds[i];
            if (id >= 0) {
                Resources.load(id);
                Sound.load((byte[]) Resources.getData(id), id);
                Resources.unload(id);
            }
        }
    }


    private void showMainMenu() {
        // Not interactive (paused): the menu track is kept in pendingTrack and started by resume.
        if (interactive) {
            pendingTrack = -1;
            Sound.play(58, -1);
        } else {
            pendingTrack = 58;
        }

        // A screen saved at pause is shown once; otherwise a new main menu 0 is built.
        if (savedScreen == null) {
            App.setScreen(Menu.create(0));
        } else {
            App.setScreen(savedScreen);
            savedScreen = null;
        }

        screenMode = 2;
        paused = false;
    }

    private void enterGameScreen(int level) {
        // A pause during level loading sends the player back to the main menu through command 10
        // instead of into the level.
        if (paused) {
            App.postCommand(10, this);
            return;
        }

        // The first entry sets the level up with enterScreen; later entries, with levelStarted
        // already true, call GameScene.resume.
        if (levelStarted == false) {
            GameScene.enterScreen(level);
            levelStarted = true;
        } else {
            GameScene.resume();
        }

        if (interactive) {
            // level indexes levelTracks, so it must be in the range 0 to 21. A value of -123 plays
            // nothing, and any other negative value falls back to track 54.
            int track = levelTracks[level];
            if (track < 0 && track != -123) {
                track = 54;
            }
            if (track >= 0) {
                Sound.play(track, -1);
            }
        }

        App.setScreen(gameScreen);
        screenMode = 3;   // game is active
        // The soft-key labels are set after gameScreen is shown, and enterGameScreen is the point
        // where screenMode becomes 3.
        updateSoftLabels();
    }

    private void beginLoad() {
        // Paired with endLoad: resource 50 is held while menus are up and released before a level
        // loads.
        Resources.load(50);
    }

    private void endLoad() {
        Resources.unload(50);
    }

    private void loadLevel(int level) {
        GameScene.loadScreen(level);
    }

    /** Loads the resources needed for the given level. */
    private void setupLevelAssets(int levelId) {
        // These three resources are loaded for every level id.
        Resources.load(46);
        Resources.load(42);
        Resources.load(43);
        // Screens 0 to 18 share one resource set, while 19 and 20 each load a single resource.
        // Other ids add nothing here.
        switch (levelId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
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
                Resources.load(51);
                Resources.load(41);
                Resources.load(47);
                Resources.load(32);
                Resources.load(38);
                Resources.load(39);
                Resources.load(5);
                Resources.load(4);
                Resources.load(40);
                Resources.load(22);
                break;

            case 19:
                Resources.load(45);
                break;

            case 20:
                Resources.load(44);
                break;

            default:
                break;
        }

        // level specific
        int levelGroup = 0;
        switch (levelId) {
            case 0:
            case 16:
                Resources.load(21);
                Resources.load(9);
                levelGroup = 1;
                break;
            case 1:
                Resources.load(6);
                levelGroup = 1;
                break;
            case 2:
                Resources.load(11);
                Resources.load(20);
                levelGroup = 1;
                break;
            case 3:
                Resources.load(52);
                Resources.load(7);
                levelGroup = 2;
                break;
            case 4:
                Resources.load(15);
                Resources.load(16);
                Resources.load(1);
                break;
            case 5:
                Resources.load(11);
                Resources.load(15);
                Resources.load(16);
                Resources.load(1);
                Resources.load(20);
                break;
            case 6:
                Resources.load(19);
                Resources.load(9);
                levelGroup = 2;
                break;
            case 7:
                levelGroup = 2;
                break;
            case 8:
                Resources.load(17);
                levelGroup = 1;
                break;
            case 9:
                Resources.load(13);
                levelGroup = 2;
                break;
            case 10:
                Resources.load(8);
                levelGroup = 2;
                break;
            case 11:
                Resources.load(14);
                levelGroup = 2;
                break;
            case 12:
                Resources.load(10);
                levelGroup = 2;
                break;
            case 13:
                Resources.load(11);
                Resources.load(1);
                Resources.load(15);
                levelGroup = 2;
                break;
            case 14:
                Resources.load(53);
                Resources.load(12);
                Resources.load(15);
                Resources.load(20);
                Resources.load(1);
                break;
            case 15:
                Resources.load(1);
                Resources.load(18);
                break;
            case 17:
                Resources.load(21);
                Resources.load(7);
                Resources.load(20);
                levelGroup = 1;
                break;
            case 18:
                Resources.load(11);
                Resources.load(20);
                levelGroup = 1;
                break;
            case 21:
                // look up the resource paired with the bonus id and load it once
                if ((GameScene.bannerFrame >= 0) && (GameScene.bannerLoaded == false)) {
                    GameScene.bannerResource = -1;
                    // bannerResources holds pairs of frame and resource, so the step is 2 and the
                    // first match wins. With no match, bannerResource stays -1 and bannerLoaded
                    // stays false, so the search runs again on the next load.
                    for (int i = 0; i < GameScene.bannerResources.length; i += 2) {
                        if (GameScene.bannerResources[i] == GameScene.bannerFrame) {
                            GameScene.bannerResource = GameScene.bannerResources[i + 1];
                            break;
                        }
                    }
                    if (GameScene.bannerResource >= 0) {
                        Resources.load(GameScene.bannerResource);
                        GameScene.bannerLoaded = true;
                    }
                }
                break;
            default:
                break;
        }
        // shared resources of the level groups
        if (levelGroup == 1) {
            Resources.load(3);
            return;
        }
        if (levelGroup == 2) {
                Resources.load(2);
        }
    }

    private void clearCache() {
        // Dropping the map and screen graphics before a reload makes GameScene rebuild them.
        GameScene.gMap = null;
        GameScene.screenGraphics = null;
    }

    private void initGame(int levelId) {
        App.setScreen(SplashScreen.create(-1));
        Sound.stop();
        // App.setScreen may take effect later, so the thread polls every 50 ms until the splash is
        // current before loading.
        while (!(App.getScreen() instanceof SplashScreen)) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }

        // Resource 50 from beginLoad is released before the level's resources load.
        endLoad();

        // The GameScene is created once and reused by later levels.
        if (gameScreen == null) {
            gameScreen = new GameScene();
        }

        // The screen is loaded first, then the resources its level id needs.
        loadLevel(levelId);
        setupLevelAssets(levelId);
    }

    // ------------------------------------------------------------
    public static final void updateSoftLabels() {
        // Both soft-key labels are cleared first. When infoMode is positive, slot 0 then shows
        // text 139.
        gameScreen.setSoftLabel(null, 0);
        gameScreen.setSoftLabel(null, 1);
        if (GameScene.infoMode > 0) {
            gameScreen.setSoftLabel(Resources.getString(139), 0);
            return;
        }
    }

}
