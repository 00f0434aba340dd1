/*
 * Runs the game as one state machine. The event callbacks queue one key event, and each
 * logicUpdate does its work in a fixed order: it handles that key, applies any pending game state
 * and then any pending menu, and advances the current state. The states are stepwise loading (0),
 * splash screens (3, 4), menus (2, 6), play (5) and the scene states 7 to 10, which
 * sceneController drives. changeGameState and changeMenuState only record a target, so the switch
 * takes effect on the next logicUpdate, and doDraw paints whatever state is current. Settings and
 * high scores are written under the record name "s" by saveSettings and read back by loadSaveData
 * in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTriangle extends DChocMIDlet {
  public static final int TITLE_SONG_DURATION = 15000;


  /**
   * Set once the whole cheatCode sequence is typed in the menu state. While it is true,
   * triggerSaveSettings records no high scores, and a key that GameCanvas.getKey maps to 48 stops
   * the music.
   */
  public static boolean smCheatsOn;
  /**
   * Index of the next cheatCode entry expected. It goes back to 0 on any non-matching press and
   * when the sequence completes.
   */
  private static int cheatPosition;
  /**
   * Key codes that must arrive in this order, as type-0 events in the menu state, to turn cheats
   * on.
   */
  private static byte[] cheatCode = {0x32, 0x36, 0x32, 0x34, 0x33, 0x36, 0x38};

  public static final int GS_MENU  = 2;
  public static final int GS_PLAY  = 5;
  // a value of 1 means that no state change is pending
  private static int pendingGameState;
  /**
   * This class assigns it only in logicUpdate, from pendingGameState, so the rest of a frame's
   * update and the following draw all see the same state.
   */
  public static int smGameState;

  /**
   * Mode id (102 or 108) last passed to startGameMode. Dialogs 21 and 22 keep it so that
   * confirming can restart the same mode.
   */
  private static int pendingMenuChoice;

  public static final int GAME_MODE_CAREER = 1;
  public static final int GAME_MODE_ACTION = 2;


  public static int smGameMode;

  /**
   * Game mode captured by callPause. When play is entered while stateCounters[5] is set, a career
   * value here makes logicUpdate reset the career.
   */
  private static int savedGameMode;


  public static boolean smFreeTrialMode;


  public static long smCurrentTime;

  public static long smPrevTime;

  /**
   * Unclamped milliseconds between the last two processed frames. Menus and splash timers use this
   * value, while play receives a copy capped at 200.
   */
  public static int smRealDeltaTime;

  private static Image selectedIcon;

  private static int lastKeyCode;
  private static int lastKeyType;
  /**
   * Makes a one-slot key queue: while it is set, keyEventOccurred ignores new keys until
   * logicUpdate consumes the stored one.
   */
  private static boolean keyPending;


  /**
   * Records that a type-1 event for the stored key came in while its type-0 event was still
   * queued, so the type-1 can be replayed after the type-0 is handled instead of being lost.
   */
  private static boolean keyRepeated;

  public static final int MENU_NONE              = 0;

  public static final int MENU_SOUND_QUERY       = 2;
  public static final int MENU_MAIN              = 3;

  public static final int MENU_PAUSE             = 5;

  public static final int MENU_SELECT_PYRAMID    = 18;

  /**
   * These three arrays are indexed by menu id (0 to 22) and hold the built menu, the menu that
   * "back" returns to, and the remembered highlighted entry.
   */
  private static MenuScreen[] menus = new MenuScreen[23];
  private static int[] menuReturnStates = new int[23];
  public static byte[] smMenuSelection = new byte[23];
  /**
   * Menu to open on the next logicUpdate while in the menu state; MENU_NONE means no change is
   * pending.
   */
  public static int smNextMenu;



  public static int smCurrentMenu;

  /**
   * Position of the first of the three purchase entries in the main menu, or -1 when they are
   * absent or already removed.
   */
  private static int purchaseItemIndex = -1;

  /**
   * Entries 0 and 2 are drawn in splash states 3 and 4, and entry 1 fills the sound query menu.
   * The array is dropped on entering the main menu, together with menus 1 and 2 that use it.
   */
  private static Image[] splashImages;



  private static Image backgroundImage;



  private static Image menuBanner;

  private static Image titleImage;

  /**
   * Shared slots: 0 is load progress, 1 is nonzero once the language query can be skipped, 2
   * requests saveSlot++ and endRound at the next save, 3 is the splash timer in ms, 4 is the
   * language index, 5 marks a paused game that the main menu offers to continue, 6 draws one fade
   * frame, 7 counts frames of blocked input, and 8 and 9 hold the state and menu entered after a
   * scene state.
   */
  private static int[] stateCounters = new int[10];


  /**
   * Id stored with this run's career high score. It starts at 1 in loadSaveData and goes up each
   * time stateCounters[2] requests it, so a new run gets a new table entry.
   */
  private static int saveSlot;
  private static int[] highscoreIds = new int[5];
  /**
   * Row 0 holds action scores and row 1 career scores, five each and kept in descending order.
   * highscoreIds runs parallel to row 1 only.
   */
  private static int[][] highscores = new int[2][5];


  private static TrialReminder sceneController;



  /**
   * Song last requested through playSong; -1 means none, which forces the next playSong call to
   * stop and restart the music.
   */
  public static int smCurrentSong = -1;

  private static boolean musicPlaying = true;

  private static boolean introSkipped = false;


  public static int mMusicRID = -1;


  /**
   * Type-1 pointer events go to MenuScreen.onPress. During play, type-0 events are turned into key
   * code 53 and sent to whichever game the current mode runs.
   */
  public final void pointerEventOccurred(int x, int y, int type) {
    if (type == 1) {
      MenuScreen.onPress();
    }
    if (type == 0 && smGameState == GS_PLAY) {
      if (smGameMode == GAME_MODE_ACTION) {
        GameScreen.onKey(53, type);
      } else {
        CareerGame.onKey(53, type);
      }
    }
  }


  /**
   * Stores the event for logicUpdate rather than handling it here, so that game state only changes
   * inside the update loop.
   */
  public final void keyEventOccurred(int keyCode, int type) {
    // stateCounters[7] blocks input for a few frames after a state change
    if (type == 2 || stateCounters[7] > 0) {
      return;
    }

    if (!keyPending) {
      lastKeyCode = keyCode;
      lastKeyType = type;
      keyPending = true;
      keyRepeated = false;
    }

    // Only a type-1 event that arrives for the same code as a queued type-0 event sets the flag,
    // and once set it stays set until logicUpdate clears it.
    keyRepeated |= keyCode == lastKeyCode && lastKeyType == 0 && type == 1;
  }


  /**
   * Any event other than 0 first makes both game screens re-read the screen size. Event 2 restarts
   * loading from state 0, and event 5 runs scene state 9 and then returns to the main menu through
   * stateCounters[8] and [9].
   */
  public final void appEventOccurred(int event) {
    if (event != 0) {
      CareerGame.refreshScreenSize();
      GameScreen.refreshScreenSize();
    }

    if (event == 2) {
      changeGameState(0);
      return;
    }

    if (event == 0) {
      // Clearing the song makes the next playSong call stop and restart music instead of treating
      // the song as already playing.
      smCurrentSong = -1;
      // During play, unless an exit or transition is in progress, the event opens the pause flow
      // through callPause.
      if (smGameState == GS_PLAY && !CareerGame.exitPending && !GameScreen.isTransitioning) {
        musicPlaying = false;
        callPause();
      } else if (smGameState != 9) {
        if (smGameState == 0) {
          musicPlaying = false;
        } else if (smGameState != GS_MENU) {
          musicPlaying = false;
        }
      }
      GameScreen.isTransitioning = false;
      CareerGame.exitPending = false;
    } else if (event == 1) {
      if (smGameState == GS_PLAY) {
        musicPlaying = true;
      }
      if (smGameState == GS_MENU && smCurrentMenu != 1 && smCurrentMenu != MENU_SOUND_QUERY &&
              smCurrentMenu != MENU_PAUSE) {
        playSong(65548, -1);
      }
      // Because && binds tighter than ||, state 4 always restarts this song, while state 3
      // restarts it only when music was not already marked playing.
      if (!musicPlaying && smGameState == 3 || smGameState == 4) {
        playSong(65546, 1);
        musicPlaying = true;
      }
    } else if (event == 5) {
      changeGameState(9);
      stateCounters[8] = GS_MENU;
      stateCounters[9] = MENU_MAIN;
    }

  }


  /**
   * Besides resetting the base timers, this moves smPrevTime to now, so the time spent on a state
   * change is not passed on as a large delta.
   */
  public static final void resetGameTimer() {
    getInstance().resetTimers();
    smPrevTime = System.currentTimeMillis();
  }


  public final String[][] getHighscoreTables() {
    return new String[][]{
            {GameCanvas.loadString(7)},
            {GameCanvas.loadString(8)}
    };
  }


  public final String getFormattedScore(int tableIndex, int place, int score) {

    return Integer.toString(score);

  }


  /**
   * Each call handles the queued key, applies any pending game state and then any pending menu,
   * and advances the current state only if at least 25 ms have passed. stateCounters[7] is lowered
   * once per advanced frame.
   */
  public final void logicUpdate(int realDeltaTime) {
    if (smGameState != DCTriangle.GS_PLAY) {
      DChocMIDlet.skipTimer();
    }

    int keyPressed;
    int keyReleased;
    if (keyPending) {
      keyPressed = GameCanvas.getKey(lastKeyCode);
      keyHandling:
      {
        if (lastKeyType == 0 && smGameState == GS_MENU) {
          // A press that does not match resets the position to 0 without being checked against the
          // first code, so a wrong key never begins a new attempt.
          if (lastKeyCode == cheatCode[cheatPosition]) {
            cheatPosition++;
            if (cheatPosition == cheatCode.length) {
              cheatPosition = 0;
              smCheatsOn = true;
              changeMenuState(20);
              // the last key of the cheat code is not passed on
              break keyHandling;
            }
          } else {
            cheatPosition = 0;
          }
        }

        if (smCheatsOn && lastKeyType == 0 && keyPressed == 48) {
          GameCanvas.stopMusic();
          DChocMIDlet.getInstance().appEventOccurred(0);
        } else {
          switch (smGameState) {
          case GS_MENU:
            menus[smCurrentMenu].handleKey(lastKeyCode, lastKeyType);
            if (smCurrentMenu == 1) {
              // While the language list is open, soft key label 0 is updated from the highlighted
              // language's second column, so the label changes as the player scrolls.
              int lang = menus[1].getSelectedIndex();
              GameCanvas.setMenuLabel(0, GameCanvas.getLanguageTable()[lang][1]);
            }

            break;

          case 3:
          case 4:
            if (lastKeyType == 0) {
              // 0xFFFF (65535) is above both splash limits (3000 and 8600 ms), so any key press
              // ends the current splash on the next frame.
              stateCounters[3] = 0xFFFF;
            }
            break;

          case GS_PLAY:
            if (smGameMode == GAME_MODE_ACTION) {
              GameScreen.onKey(lastKeyCode, lastKeyType);
            } else {
              CareerGame.onKey(lastKeyCode, lastKeyType);
            }

            break;

          case 7:
          case 8:
          case 9:
          case 10:
            sceneController.handlePointer(lastKeyCode, lastKeyType);
            break;
          }
        }
      }
      // Replaying the type-1 event after clearing keyPending puts it in the now empty slot, so it
      // is handled on the next frame.
      keyReleased = keyRepeated ? 1 : 0;
      keyPending = false;
      if (keyReleased != 0) {
        keyEventOccurred(lastKeyCode, 1);
      }
    }


    if (pendingGameState != 1) {
      // Input stays blocked until two advanced frames have passed, so a key meant for the old
      // state cannot act on the new one.
      stateCounters[7] = 2;

      switch (pendingGameState) {

      case 3:
        GameCanvas.resetSoftKeys();
        // falls through
      case 0:
        stateCounters[0] = 0;
        break;

      case 4:
        playSong(65546, 1);
        break;

      case GS_PLAY:
        clearCurrentMenu();
        // Entering play while a paused game is marked makes a career run restart if the pause was
        // taken in career mode. In both modes the mark is cleared, and the main menu's remembered
        // selection moves up one because its continue entry goes away.
        if (stateCounters[5] != 0 && savedGameMode == GAME_MODE_CAREER) {
          CareerGame.resetCareer();
        }
        if (stateCounters[5] != 0) {
          smMenuSelection[MENU_MAIN]--;
        }
        stateCounters[5] = 0;
        break;

      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        playSong(-1, 1);
        sceneController.buildMenus();
        break;
      }

      // Resetting to the sentinel and resetting the timer ensures that the transition is applied
      // exactly once.
      smGameState = pendingGameState;
      pendingGameState = 1;
      resetGameTimer();
    }

    if (smGameState == GS_MENU && smNextMenu != MENU_NONE) {
      stateCounters[7] = 2;

      clearCurrentMenu();


      // A return menu is recorded only the first time a menu is opened, and that first parent is
      // kept for later visits.
      if (menuReturnStates[smNextMenu] == MENU_NONE) {
        menuReturnStates[smNextMenu] = smCurrentMenu;
      }

      smCurrentMenu = smNextMenu;
      initMenu(smCurrentMenu);

      // Once the main menu is reached, the splash images and the two setup menus that display them
      // are no longer needed and are released.
      if (smCurrentMenu == MENU_MAIN) {
        splashImages = null;
        menus[1] = null;
        menus[2] = null;
      }
      // Both high score menus are filled here, with row 0 for menu 15 and row 1 for menu 16.
      // Entries are added from place 5 to place 1, each formatted from string 33 with the place
      // number and the score.
      if (smCurrentMenu == 15 || smCurrentMenu == 16) {
        int[] scores = highscores[1];
        if (smCurrentMenu == 15) {
          scores = highscores[0];
        }

        String text = GameCanvas.loadString(33);

        int i = 5;
        while (--i >= 0) {
          menus[smCurrentMenu].addItem(i, 1, GameCanvas
                                       .formatMessage(text, new String[]{
                                                      Integer.toString(i + 1), Integer.toString(scores[i])
                                       }), (Image[]) null, -1);
        }

        int bh = GameCanvas.getScreenHeight() - GameCanvas.getLineHeight();
        menus[smCurrentMenu].layout(GameCanvas.getScreenWidth(), bh);
      }
      if (smCurrentMenu == MENU_PAUSE) {
        sceneController.handleCommand(6);
      }

      // Menus other than the two setup queries get music: the pause menu stops it, and the rest
      // use the menu song, which playSong does not restart if it is already current.
      if (smCurrentMenu != MENU_SOUND_QUERY && smCurrentMenu != 1) {
        if (smCurrentMenu == MENU_PAUSE) {
          playSong(-1, 1);
        } else {
          playSong(65548, -1);
        }
      }
      if (smCurrentMenu == MENU_MAIN && DChocMIDlet.screenIndex == 0) {
        playSong(65548, -1);
      }

      menus[smCurrentMenu].reset();
      smNextMenu = MENU_NONE;
      resetGameTimer();
    }


    // Menus are redrawn every frame, which keeps their animation running.
    if (smGameState == GS_MENU && !bRepaint) {
      bRepaint = true;
    }
    updatePurchaseMenuItems();

    // A call less than 25 ms after the last processed frame returns without moving smPrevTime, so
    // the time adds up. For example, calls 10, 20 and 30 ms after a frame are skipped until the
    // third, which gets a delta of 30.
    if ((realDeltaTime = (int) ((smCurrentTime = System.currentTimeMillis()) - smPrevTime)) < 25) {
      return;
    }
    smRealDeltaTime = realDeltaTime;
    // Only the game update receives the capped value: after a gap of 340 ms, smRealDeltaTime is
    // 340 but the game advances 200.
    realDeltaTime = Math.min(realDeltaTime, 200);

    smPrevTime = smCurrentTime;
    switch (smGameState) {
    case 0:
      // loading is spread over several frames, stateCounters[0] is the progress
      int i = stateCounters[0];
      // Work is spread over steps 10, 20, 40, 50, 70 and 80. Steps 0, 30 and 60 do nothing, so
      // each loading stage gets a frame of its own.
      if (i == 10) {
        ResourceLoader.preload();

        GameScreen.initResources();

        loadSaveData();

        loadMenuStrings();

      } else if (i == 20) {
        splashImages = new Image[]{GameCanvas.loadImage(65539), ResourceLoader.loadImage(65557), GameCanvas.loadImage(65538)};

        titleImage = GameCanvas.loadImage(65537);

      } else if (i != 30) {
        if (i == 40) {
          GameScreen.loadLevel(GameCanvas.loadResource(65536), 38);
        } else if (i == 50) {
          CareerGame.loadStage();
          CareerGame.init();
        } else if (i != 60) {
          if (i == 70) {
            sceneController = GameCanvas.getGameState();
          } else if (i == 80) {
            backgroundImage = ResourceLoader.loadImage(393228);
          }
        }
      }
      stateCounters[0] += 10;
      // After ten frames the counter reaches 100 and setup continues, either to the sound query
      // or, when no language is known yet, to the language list.
      if (stateCounters[0] == 100) {
        int languageChosen = stateCounters[1];
        if (languageChosen != 0) {
          goToSoundQuery();
        } else {
          changeMenuState(1);
        }
      }
      break;

    case GS_MENU:
    case 6:
      // The highlight is read back every frame so initMenu can restore it on rebuild. A value of
      // -1 (no selection) is stored as 0.
      smMenuSelection[smCurrentMenu] = (byte) menus[smCurrentMenu].getSelectedIndex();
      if (smMenuSelection[smCurrentMenu] == -1) {
        smMenuSelection[smCurrentMenu] = 0;
      }
      MenuScreen menu = menus[smCurrentMenu];
      int[] result = menu.update(smRealDeltaTime);
      if (result != null) {
        if (result[0] == 1) {
          int id = result[1];

          // Result kind 1 is an activated entry. Ids 1 to 22 open the menu with that id, starting
          // from its first entry, and larger ids are commands.
          if (id > 0 && id < 23) {
            smMenuSelection[id] = 0;
            DCTriangle.changeMenuState(id);
          } else if (id == 118) {
            show(7);
          } else if (id == 116) {
            billingStart();
          } else if (id == 117) {
            show(2);
          } else if (id == 109) {
            stateCounters[8] = GS_MENU;
            stateCounters[9] = MENU_MAIN;
            sceneController.handleCommand(4);
            DCTriangle.changeGameState(9);
          } else if (id == 110) {
            GameScreen.resetLoad();
            DCTriangle.changeGameState(GS_PLAY);
          } else if (id == 102) {
            DCTriangle.startGameMode(102);
          } else if (id == 108) {
            DCTriangle.startGameMode(108);
          } else if (id == 107) {
            sceneController.handleCommand(7);
            DCTriangle.changeGameState(GS_PLAY);
            if (smGameMode == GAME_MODE_ACTION) {
              GameScreen.restart();
            } else {
              CareerGame.resetCareer();
            }

          } else if (id == 106) {
            // Option 2 of this entry is the sound setting. When music stays on in the pause menu,
            // a second song is started right after the menu song.
            GameCanvas.setMusicOn(menu.getOption(2));
            int musicOn = GameCanvas.isMusicOn() != 0 ? 1 : 0;
            if (musicOn == 0) {
              GameCanvas.stopMusic();
            } else {
              GameCanvas.playMusic(65548, -1);
            }

            if (musicOn != 0 && smCurrentMenu == MENU_PAUSE) {
              GameCanvas.playMusic(65549, 1);
            }
          } else if (id == 100) {
            stateCounters[4] = menu.getSelectedIndex();
            GameCanvas.setLanguage(stateCounters[4]);
            DCTriangle.loadMenuStrings();
            DCTriangle.goToSoundQuery();
          } else if (id == 101) {
            stateCounters[4] = menu.getSelectedIndex();
            GameCanvas.setLanguage(stateCounters[4]);
            DCTriangle.triggerSaveSettings(DCTriangle.GS_MENU, 6);

            DCTriangle.loadMenuStrings();

            // Replacing the whole array drops every menu built in the old language. The language
            // menu is then rebuilt, and any open popup and any loaded game texts are reloaded in
            // the new language.
            menus = new MenuScreen[23];
            DCTriangle.initMenu(7);

            if (GameScreen.popupProgress != 0) {
              GameScreen.popupProgress = 0;
              GameScreen.showPopup(GameScreen.popupSprite, GameScreen.popupParams[2], GameScreen.popupParams[3], GameScreen.popupArgs);
            }


            if (DCTriangle.smGameMode == DCTriangle.GAME_MODE_ACTION) {
              if (GameScreen.loadStep >= 100) {
                GameScreen.loadTexts();
              }
            } else if (CareerGame.progress >= 100) {
              CareerGame.finishLoad();
            }
          }
        } else if (result[0] == 0) {
          // Result kind 0 is a soft-key command. In these dialogs, command 2 confirms and other
          // commands go back to the remembered return menu.
          int command = result[1];

          switch (smCurrentMenu) {
          case MENU_SOUND_QUERY:
            // Confirming keeps any stored music level, or sets level 3 if music was off. Declining
            // turns music off, and the choice is then saved before the splash screens.
            if (command == 2) {
              if (GameCanvas.isMusicOn() == 0) {
                GameCanvas.setMusicOn(3);
              }
            } else {
              GameCanvas.setMusicOn(0);
            }
            triggerSaveSettings(3, -1);
            break;

          case MENU_MAIN:
            changeMenuState(4);
            break;

          case 4:
          case 17:
            if (command == 2) {
              DChocMIDlet.getInstance().exitRequested = true;
              break;
            }
            changeMenuState(menuReturnStates[smCurrentMenu]);
            break;

          case MENU_PAUSE:
            sceneController.handleCommand(5);
            // Marks the paused game as resumable, so the rebuilt main menu offers a continue entry
            // and highlights it.
            stateCounters[5] = 1;
            triggerSaveSettings(DCTriangle.GS_MENU, DCTriangle.MENU_MAIN);
            break;

          case 6:
            DCTriangle.triggerSaveSettings(DCTriangle.GS_MENU, menuReturnStates[smCurrentMenu]);
            break;

          case 8:
            if (command == 2) {
              stateCounters[2] = 1;
              triggerSaveSettings(GS_MENU, MENU_MAIN);
            } else {
              changeMenuState(menuReturnStates[smCurrentMenu]);
            }

            break;

          case 21:
            if (command == 2) {
              // The confirmation discards the paused game. The main menu selection moves up one
              // because the continue entry disappears, and with stateCounters[5] cleared,
              // startGameMode no longer asks again.
              if (stateCounters[5] != 0) {
                smMenuSelection[DCTriangle.MENU_MAIN]--;
              }
              stateCounters[5] = 0;
              startGameMode(pendingMenuChoice);
            } else {
              changeMenuState(menuReturnStates[smCurrentMenu]);
            }
            break;

          case 22:
            if (command == 2) {
              if (stateCounters[5] != 0) {
                smMenuSelection[DCTriangle.MENU_MAIN]--;
              }
              stateCounters[5] = 0;
              DCTriangle.startGameMode(pendingMenuChoice);
            } else {
              DCTriangle.changeMenuState(menuReturnStates[smCurrentMenu]);
            }
            break;

          default:
            if (command == 5) {
              DCTriangle.changeMenuState(menuReturnStates[smCurrentMenu]);
            }
            break;
          }
        }
      }

      DCTriangle.animateMenus();
      break;

    case 3:
      // The timer adds up real time, so a splash lasts 3000 ms in state 3 and then 8600 ms in
      // state 4 before the main menu opens.
      stateCounters[3] += smRealDeltaTime;
      if (stateCounters[3] >= 3000) {
        changeGameState(4);
      }
      break;

    case 4:
      stateCounters[3] += smRealDeltaTime;
      if (stateCounters[3] >= 8600) {
        changeMenuState(MENU_MAIN);
      }
      break;

    case GS_PLAY:
      if (smGameMode == GAME_MODE_ACTION) {
        GameScreen.updateGame(realDeltaTime);
      } else {
        CareerGame.updateGame(realDeltaTime);
      }

      break;

    case 7:
    case 8:
    case 9:
    case 10:
      int qstate = sceneController.handleInput(realDeltaTime);
      // The scene controller returns 0 while it is still running. A result of 4 switches on free
      // trial mode, and any other nonzero result clears it.
      if (qstate != 0) {
        smFreeTrialMode = (qstate == 4);
        // When the scene was headed for play, result 3 goes to the main menu instead.
        if (qstate == 3 && stateCounters[8] == 5) {
          changeMenuState(MENU_MAIN);
          break;
        }

        if (stateCounters[8] == GS_MENU) {
          changeMenuState(stateCounters[9]);
          break;
        }
        changeGameState(stateCounters[8]);
      }
      break;

    }


    // This line runs only on frames that pass the 25 ms check, so blocked input lasts two advanced
    // frames and not two calls.
    stateCounters[7]--;
  }


  /**
   * Records the target only. The soft keys and the splash timer are reset at once so the next
   * state starts from zero.
   */
  public static final void changeGameState(int gameState) {
    GameCanvas.resetSoftKeys();
    stateCounters[3] = 0;
    pendingGameState = gameState;
  }


  public static final void changeMenuState(int menu) {
    changeGameState(GS_MENU);
    smNextMenu = menu;
  }


  /**
   * A career round found at stage 11, phase 2 is finished and moved to stage 4 before pausing. The
   * pause menu opens only in an instant-unlock country or on screen index 0.
   */
  public static final void callPause() {
    showLoadBar();
    if (smGameMode == GAME_MODE_CAREER && CareerGame.stage == 11 && CareerGame.phase == 2) {
      CareerGame.finishRound();
      CareerGame.stage = 4;
    }

    savedGameMode = smGameMode;
    if (DChocMIDlet.getInstance().isInstantUnlockCountry() || DChocMIDlet.screenIndex == 0) {
      changeMenuState(5);
    }
    GameScreen.isPaused = false;
  }


  /**
   * Every menu is dropped when left, so initMenu rebuilds it on the next visit with current
   * strings and state.
   */
  private static final void clearCurrentMenu() {
    menus[smCurrentMenu] = null;


    menuBanner = null;
  }

  /**
   * Runs every logic update. When the main menu still shows purchase entries but the instance
   * reports career mode and menu id 10, the three entries are removed and the menu is laid out
   * again at the main menu height that initMenu uses.
   */
  public void updatePurchaseMenuItems() {
    if (menus[MENU_MAIN] != null && menus[MENU_MAIN].GS_ACTIVATION_ID == 10 && getInstance().getGameMode() == GAME_MODE_CAREER && purchaseItemIndex != -1) {
      // the full game is unlocked, so the three purchase entries are dropped
      menus[MENU_MAIN].removeItem(purchaseItemIndex);
      // Each removal shifts the following entry into the same position, so three removals at one
      // index remove three adjacent entries.
      menus[MENU_MAIN].removeItem(purchaseItemIndex);
      menus[MENU_MAIN].removeItem(purchaseItemIndex);
      menus[MENU_MAIN].GS_ACTIVATION_ID = 7;
      int bh = GameCanvas.getScreenHeight() - GameCanvas.getLineHeight();
      bh -= (titleImage.getHeight() + 8);
      menus[MENU_MAIN].layout(GameCanvas.getScreenWidth(), bh);
      purchaseItemIndex = -1;
    }

  }

  /**
   * If an action game is paused and loaded, the player must first confirm in dialog 21 (a level
   * other than 45) or dialog 22 (game state other than 1). Otherwise the chosen mode is set up and
   * play starts, going through scene state 9 first when the scene controller accepts command 3.
   */
  private static final void startGameMode(int mode) {

    pendingMenuChoice = mode;

    if (stateCounters[5] != 0 && smGameMode == GAME_MODE_ACTION && GameScreen.loadStep >= 100) {
      if (GameScreen.levelId != 45) {
        changeMenuState(21);
        return;
      }
      if (GameScreen.gameState != 1) {
        changeMenuState(22);
        return;
      }
    }
    if (mode == 102) {
      smGameMode = GAME_MODE_CAREER;

      // A continued career whose pending check fails restarts at stage 0. A new career clears
      // statistic 8 before starting.
      if (CareerGame.continued) {
        if (!CareerGame.hasPending()) {
          CareerGame.stage = 0;
        }
      } else {
        CareerGame.gameStats[8] = 0;
      }

      if (!CareerGame.continued) {
        CareerGame.startNew();
      } else {
        CareerGame.resume();
      }


      if (sceneController.handleCommand(3)) {
        stateCounters[8] = GS_PLAY;
        changeGameState(9);
      } else {
        changeGameState(GS_PLAY);
      }
      CareerGame.afterStart();

      return;
    }


    smGameMode = GAME_MODE_ACTION;

    GameScreen.levelId = 45;
    GameScreen.resetLoad();
    if (sceneController.handleCommand(3)) {
      stateCounters[8] = GS_PLAY;
      changeGameState(9);
    } else {
      changeGameState(GS_PLAY);
    }

  }

  /**
   * Besides showing the load bar, this blocks input for two frames.
   */
  public static final void showLoadBar() {
    stateCounters[7] = 2;
    GameCanvas.resetSoftKeys();
    GameCanvas.forceRepaint();
  }


  /**
   * If the scene controller accepts command 2, the sound query is shown after scene state 9;
   * otherwise it opens directly.
   */
  private static final void goToSoundQuery() {

    if (sceneController.handleCommand(2)) {
      changeGameState(9);
      stateCounters[8] = GS_MENU;
      stateCounters[9] = MENU_SOUND_QUERY;
    } else {
      DCTriangle.changeMenuState(DCTriangle.MENU_SOUND_QUERY);
    }
  }


  /**
   * Records high scores unless cheats or free trial mode are on, handles a pending end-of-career
   * request, saves, and then sets the next state and menu directly without going through
   * changeGameState.
   */
  public static final void triggerSaveSettings(int state, int menu) {
    boolean allowStoreRecords = !smFreeTrialMode;
    showLoadBar();


    if (!smCheatsOn && allowStoreRecords) {

      int careerScore = CareerGame.getCareerScore();

      int actionScore = GameScreen.getScore();

      int[] careerScores = highscores[1];
      int[] actionScores = highscores[0];

      // A career score is recorded only if it beats the lowest of the five. If this run's id is
      // already in the table, that entry is raised; otherwise the lowest entry is replaced.
      if (careerScore > careerScores[4]) {
        boolean set = false;
        int i = 5;
        while (--i >= 0) {
          if (highscoreIds[i] == saveSlot) {
            set = true;
            if (careerScore > careerScores[i]) {
              careerScores[i] = careerScore;
            }
          }
        }

        if (!set) {
          highscoreIds[4] = saveSlot;
          careerScores[4] = careerScore;
        }

      }

      // Action scores carry no id: the lowest slot only keeps the larger of the two values before
      // sorting.
      actionScores[4] = Math.max(actionScores[4], actionScore);

      // A bubble sort into descending order that moves career ids along with their scores. For
      // example, career [90,70,50,30,60] becomes [90,70,60,50,30].
      int i = 0;
      while (i < 4) {
        int j = 0;
        while (j < 4 - i) {
          if (careerScores[j + 1] > careerScores[j]) {
            int tmp = careerScores[j];
            careerScores[j] = careerScores[j + 1];
            careerScores[j + 1] = tmp;

            tmp = highscoreIds[j];
            highscoreIds[j] = highscoreIds[j + 1];
            highscoreIds[j + 1] = tmp;
          }
          if (actionScores[j + 1] > actionScores[j]) {
            int tmp = actionScores[j];
            actionScores[j] = actionScores[j + 1];
            actionScores[j + 1] = tmp;
          }
          j++;
        }
        i++;
      }

    }


    // The ending career gets a new id, so its score entry can no longer be raised by later saves.
    if (stateCounters[2] == 1) {
      saveSlot++;
      CareerGame.endRound();


      GameScreen.autoPlay = false;

      if (stateCounters[5] != 0) {
        smMenuSelection[MENU_MAIN]--;
      }
      stateCounters[2] = 0;
      stateCounters[5] = 0;
    }
    // Store writes are turned off during applySettings in free trial mode and turned back on right
    // after, so saveSettings below can still write.
    GameCanvas.setSaveEnabled(allowStoreRecords);



    CareerGame.applySettings();

    GameCanvas.setSaveEnabled(true);



    saveSettings();

    resetGameTimer();
    pendingGameState = state;
    smNextMenu = menu;
  }


  private static final void animateMenus() {

    // isMusicOn can return levels above 1, such as 3, so the value is limited to 0 or 1 for the
    // on/off option.
    int musicOn = GameCanvas.isMusicOn();
    if (musicOn > 1) {
      musicOn = 1;
    }

    // the options menu (6) and the pause menu (5) both show the sound setting
    int i = 6;
    int j = 2;
    while (--j >= 0) {
      if (menus[i] != null) {
        menus[i].animate(2, musicOn);
      }
      i = 5;
    }
  }


  /**
   * Field order is autoPlay, music level, language, saveSlot, then five triples (id, action score,
   * career score) from index 4 down to 0, then gameStats 12 down to 0. loadSaveData reads in
   * exactly this order. write() keeps only the low 8 bits, so music level and language must stay
   * within 0 to 255.
   */
  public static final void saveSettings() {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(byteStream);
    try {
      output.writeBoolean(GameScreen.autoPlay);
      output.write(GameCanvas.isMusicOn());
      output.write(stateCounters[4]);
      output.writeInt(saveSlot);

      int i = 5;
      while (--i >= 0) {
        output.writeInt(highscoreIds[i]);
        output.writeInt(highscores[0][i]);
        output.writeInt(highscores[1][i]);
      }

      i = 13;
      while (--i >= 0) {
        output.writeByte(CareerGame.gameStats[i]);
      }
      output.close();
    } catch (Exception e) {
    }

    GameCanvas.saveRecord("s", byteStream.toByteArray());
  }




  /**
   * Returns false, and leaves the music alone, when the same song is already current and playing.
   * When music is disabled, the song is recorded as current without playing it, and songID -1
   * stops the music.
   */
  public static final boolean playSong(int songID, int loopCount) {


    if (!musicPlaying || -1 == smCurrentSong) {
      GameCanvas.stopMusic();
    }

    if (songID != smCurrentSong || !musicPlaying) {
      if (GameCanvas.isMusicOn() != 0) {
        if (songID == -1) {
          GameCanvas.stopMusic();
        } else {
          GameCanvas.playMusic(songID, loopCount);
          GameCanvas.clearBank();
        }
      }
      smCurrentSong = songID;
      musicPlaying = true;

    } else {
      musicPlaying = true;
      return false;
    }


    return true;
  }


  public static final void playSoundEffect(int soundId) {
  }


  public static final void insertChips(int inGame_or_inSerie) {


  }


  /**
   * Defaults are set first: music level 3, saveSlot 1 and the platform language. Any save data
   * present overrides them and means the language query is skipped. A read error keeps the fields
   * read so far.
   */
  private static final void loadSaveData() {
    byte[] saveData = GameCanvas.loadRecordData("s");


    GameCanvas.setMusicOn(3);
    saveSlot = 1;

    stateCounters[4] = GameCanvas.getLanguage();

    // stateCounters[1] != 0 skips the language query
    stateCounters[1] = 0;
    // The language query is also skipped when configuration value 7 is present or only one
    // language exists.
    if (GameCanvas.getConfigValue(7) != null || GameCanvas.getLanguageTable().length == 1) {
      stateCounters[1] = 1;
    }

    try {
      if (saveData != null) {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(saveData));
        GameScreen.autoPlay = input.readBoolean();
        GameCanvas.setMusicOn(input.read());
        stateCounters[1] = 1;

        stateCounters[4] = input.read();
        GameCanvas.setLanguage(stateCounters[4]);

        saveSlot = input.readInt();
        int i = 5;
        while (--i >= 0) {
          highscoreIds[i] = input.readInt();
          highscores[0][i] = input.readInt();
          highscores[1][i] = input.readInt();
        }

        i = 13;
        while (--i >= 0) {
          CareerGame.gameStats[i] = input.readByte();
        }

        input.close();
      }
    } catch (Exception e) {
    }


  }


  /**
   * Fills the screen with the gradient and then tiles the background image over it. The title is
   * drawn centred only when asked.
   */
  public static final void drawTiledMenuBackground(Graphics graphics, boolean drawTitle) {
    int sh = GameCanvas.getScreenHeight();
    int sw = GameCanvas.getScreenWidth();

    MenuScreen.drawGradient(graphics, 0, 0xd09a34, 0x66390d, 2);

    GameScreen.fillTiled(graphics, backgroundImage, 0, 0, sw, sh);

    if (drawTitle) {
      graphics.drawImage(titleImage, sw >> 1, sh >> 1, Graphics.HCENTER | Graphics.VCENTER);

    }

  }


  /**
   * Draws nothing unless a repaint is pending. A fade frame requested through stateCounters[6] is
   * drawn over every state but loading and is then cleared, so it shows for a single frame.
   */
  public final void doDraw(Graphics g) {
    if (!bRepaint) {
      return;
    }

    int sw = GameCanvas.getScreenWidth();
    int sh = GameCanvas.getScreenHeight();

    switch (smGameState) {
    case 0:
      g.setColor(0xffffff);
      g.fillRect(0, 0, sw, sh);
      // The loading state fades by its progress counter, 0 to 100.
      MenuScreen.drawFade(g, stateCounters[0], true);
      break;

    case GS_MENU:
    case 6:
      // menuTop is the free height above the menu, which is drawn at the bottom of the screen. The
      // main title image is centred in that space.
      int menuTop = sh - (menus[smCurrentMenu].getContentHeight() + GameCanvas.getLineHeight());
      if (smCurrentMenu != 1 && smCurrentMenu != MENU_SOUND_QUERY) {
        drawTiledMenuBackground(g, false);

        if (smCurrentMenu == MENU_MAIN) {
          g.drawImage(titleImage, sw >> 1, menuTop >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }


      } else {
        g.setColor(0xffffff);
        g.fillRect(0, 0, sw, sh);
      }

      menus[smCurrentMenu].paint(g, 0, menuTop);

      break;

    case 3:
      g.setColor(0xffffff);
      g.fillRect(0, 0, sw, sh);

      g.drawImage(splashImages[0], sw >> 1, sh >> 1, Graphics.HCENTER | Graphics.VCENTER);

      break;

    case 4:
      g.setColor(0xffffff);
      g.fillRect(0, 0, sw, sh);

      g.drawImage(splashImages[2], sw >> 1, sh >> 1, Graphics.HCENTER | Graphics.VCENTER);

      break;

    case GS_PLAY:
      if (smGameMode == GAME_MODE_ACTION) {
        GameScreen.paint(g);
      } else {
        CareerGame.paint(g);
      }
      break;

    case 7:
    case 8:
    case 9:
    case 10:

      drawTiledMenuBackground(g, false);
      sceneController.paint(g);
      break;

    }

    if (stateCounters[6] == 1) {

      if (smGameState != 0) {
        g.setClip(0, 0, sw, sh);

        MenuScreen.drawFade(g, 50, false);

      }


      stateCounters[6] = 0;
    }

  }


  /**
   * The selection icon is loaded only once. The soft key labels are registered from string
   * resources on every call, so a language change makes them take the new strings.
   */
  private static final void loadMenuStrings() {
    if (selectedIcon == null) {
      selectedIcon = ResourceLoader.loadImage(65553);
    }

    GameCanvas.registerSoftKey(3, 148, null, 1);
    GameCanvas.registerSoftKey(4, 149, null, 1);
    GameCanvas.registerSoftKey(8, 150, null, 4);
    GameCanvas.registerSoftKey(10, 151, null, 2);
    GameCanvas.registerSoftKey(21, 152, null, 0);
    GameCanvas.registerSoftKey(13, 162, null, 2);
    GameCanvas.registerSoftKey(1, 153, null, 0);
    GameCanvas.registerSoftKey(0, 154, null, 0);
    GameCanvas.registerSoftKey(2, 155, null, 0);
    GameCanvas.registerSoftKey(5, 156, null, 2);
    GameCanvas.registerSoftKey(6, 157, null, 3);
    GameCanvas.registerSoftKey(7, 158, null, 2);

    GameCanvas.registerSoftKey(9, 159, selectedIcon, 2);
    GameCanvas.registerSoftKey(11, 160, null, 2);
    GameCanvas.registerSoftKey(14, 163, null, 0);
    GameCanvas.registerSoftKey(22, 164, null, 0);
    GameCanvas.registerSoftKey(23, 165, null, 0);
    GameCanvas.registerSoftKey(25, 166, null, 2);
    GameCanvas.registerSoftKey(12, 161, null, 0);

  }

  public static boolean isDemoMode() {
    if (getInstance().getGameMode() == -1) {
      return true;
    }
    return false;
  }



  /**
   * Builds a menu when it is missing, and always for the pause and main menus, laying it out in
   * the screen height minus one line. Whether built or reused, the menu then gets its remembered
   * selection, clamped to at least 0.
   */
  public static final void initMenu(int menuID) {
    int tmp = GameCanvas.getScreenHeight();
    int bh = tmp - GameCanvas.getLineHeight();

    // the main and pause menus are always rebuilt
    if (menus[menuID] == null || menuID == MENU_PAUSE || menuID == MENU_MAIN) {
      DChocMIDlet.skipTimer();

      MenuScreen menu = new MenuScreen();

      if (menuID == MENU_MAIN) {

        menu.setSize(0, 10, 0);
        menu.setSpacing(0, 0);
        menu.setSpacing(6, 1);

        tmp = 0;
        String levelNotification = sceneController.getNotificationText();

        // The main menu begins with the scene notification if there is one, then a continue entry
        // if a game is paused, so the positions of the entries after them depend on both.
        if (levelNotification != null) {
          tmp++;
          menu.addItem(0, 0, levelNotification, getMenuIcons(-1), 109);
        }
        if (stateCounters[5] != 0) {
          menu.addItem(tmp, 0, GameCanvas.loadString(5), getMenuIcons(-1), 107);
          // Only the first build after pausing, when the counter is 1, highlights the continue
          // entry. The increment stops later rebuilds from overriding the player's selection.
          if (stateCounters[5]++ == 1) {
            smMenuSelection[MENU_MAIN] = (byte) tmp;
          }
          tmp++;
        }
        menu.addItem(tmp++, 0, GameCanvas.loadString(4), getMenuIcons(-1), 108);
        menu.addItem(tmp++, 0, GameCanvas.loadString(3), getMenuIcons(-1), 102);
        menu.addItem(tmp++, 0, GameCanvas.loadString(6), getMenuIcons(-1), 14);
        menu.addItem(tmp++, 0, GameCanvas.loadString(9), getMenuIcons(-1), 6);
        menu.addItem(tmp++, 0, GameCanvas.loadString(12), getMenuIcons(-1), 9);
        menu.addItem(tmp++, 0, GameCanvas.loadString(10), getMenuIcons(-1), 10);

        // In instant-unlock countries, two purchase entries appear only in demo mode. Elsewhere,
        // three entries appear unless in career mode, and their position is recorded for
        // updatePurchaseMenuItems.
        if (DChocMIDlet.getInstance().isInstantUnlockCountry()) {
          if (isDemoMode()) {
            menu.addItem(tmp++, 0, GameCanvas.loadString(131072), getMenuIcons(-1), 116);
            menu.addItem(tmp, 0, GameCanvas.loadString(131073), getMenuIcons(-1), 117);
          }
        } else if (getInstance().getGameMode() != GAME_MODE_CAREER) {
          purchaseItemIndex = tmp;

          menu.addItem(tmp++, 0, GameCanvas.loadString(131074), getMenuIcons(-1), 118);
          menu.addItem(tmp++, 0, GameCanvas.loadString(131072), getMenuIcons(-1), 116);
          menu.addItem(tmp, 0, GameCanvas.loadString(131073), getMenuIcons(-1), 117);
        }
        // The title image is drawn above the menu, so the menu gets its height plus 8 less room.
        bh -= titleImage.getHeight() + 8;
      } else if (menuID == 1) {
        String[][] languages = GameCanvas.getLanguageTable();
        menu.setSize(0, languages.length, 3);
        menu.setSpacing(0, 0);

        tmp = languages.length;
        while (--tmp >= 0) {
          // Languages are added from last to first, each at its own table index, so on-screen
          // order follows the table.
          menu.addItem(tmp, 0, languages[tmp][0], (Image[]) null, 100);
        }
        menu.setStyle(GameScreen.bodyStyle);

        menu.setBackgroundColor(0x90c0d6);
      } else if (menuID == MENU_SOUND_QUERY) {
        menu.setSize(1, 2, 3);
        menu.setSpacing(2, 0);
        menu.setSpacing(7, 1);

        menu.addItem(0, 1, "\\n", new Image[]{splashImages[1], splashImages[1], splashImages[1]}, -1);
        menu.addItem(1, 1, GameCanvas.loadString(147), (Image[]) null, -1);
        menu.setStyle(GameScreen.bodyStyle);
      } else if (menuID == 4) {
        menu.setSize(1, 1, 3);
        menu.addTitle(GameCanvas.loadString(13), null, 1);
        menu.setSpacing(2, 0);
        menu.setSpacing(7, 1);

        menu.addItem(0, 1, GameCanvas.loadString(22), (Image[]) null, -1);

      } else if (menuID == 21) {
        menu.setSize(1, 1, 3);
        menu.addTitle(GameCanvas.loadString(139), null, 1);
        menu.setSpacing(2, 0);
        menu.setSpacing(7, 1);
        menu.addItem(0, 1, GameCanvas.loadString(140), (Image[]) null, -1);

      } else if (menuID == 22) {
        menu.setSize(1, 1, 3);
        menu.addTitle(GameCanvas.loadString(139), null, 1);
        menu.setSpacing(2, 0);
        menu.setSpacing(7, 1);
        menu.addItem(0, 1, GameCanvas.loadString(141), (Image[]) null, -1);

      } else if (menuID == MENU_PAUSE) {
        menu.setSize(0, 4, 0);
        menu.addTitle(GameCanvas.loadString(14), null, 1);
        menu.setSpacing(0, 0);
        menu.setSpacing(13, 1);
        menu.addItem(0, 0, GameCanvas.loadString(16), getMenuIcons(-1), 107);
        if (smGameMode == GAME_MODE_ACTION) {
          menu.addItem(1, 0, GameCanvas.loadString(23), getMenuIcons(-1), 110);
        }
        addSupportItem(menu);
        smMenuSelection[MENU_PAUSE] = 0;
      } else if (menuID == 6) {
        menu.setSize(0, 5, 0);
        menu.addTitle(GameCanvas.loadString(9), null, 1);
        menu.setSpacing(0, 0);
        menu.setSpacing(5, 1);
        menu.addItem(0, 0, GameCanvas.loadString(15), getMenuIcons(-1), 8);
        addSupportItem(menu);
        if (GameCanvas.getLanguageTable().length > 1) {
          menu.addItem(3, 0, GameCanvas.loadString(11), getMenuIcons(-1), 7);
        }
      } else if (menuID == 7) {
        String[][] languages = GameCanvas.getLanguageTable();
        menu.setSize(0, languages.length, 3);
        menu.addTitle(GameCanvas.loadString(11), null, 1);
        menu.setSpacing(0, 0);
        menu.setSpacing(5, 1);

        tmp = languages.length;
        while (--tmp >= 0) {
          menu.addItem(tmp, 0, languages[tmp][0], (Image[]) null, 101);
        }
      } else if (menuID == 8) {
        menu.setSize(1, 1, 3);
        menu.addTitle(GameCanvas.loadString(15), null, 1);
        menu.setSpacing(2, 0);
        menu.setSpacing(7, 1);
        menu.addItem(0, 1, GameCanvas.loadString(17), (Image[]) null, -1);
      } else if (menuID == 9) {
        menu.setSize(0, 4, 0);
        menu.addTitle(GameCanvas.loadString(12), null, 1);
        menu.setSpacing(0, 0);
        menu.setSpacing(5, 1);

        menu.addItem(0, 0, GameCanvas.loadString(24), getMenuIcons(-1), 11);
        menu.addItem(1, 0, GameCanvas.loadString(26), getMenuIcons(-1), 12);
        menu.addItem(2, 0, GameCanvas.loadString(28), getMenuIcons(-1), 13);
        menu.addItem(3, 0, GameCanvas.loadString(30), getMenuIcons(-1), 19);

      } else if (menuID == 10) {
        // The about screen uses body 19 in free trial mode and body 18, which carries the version,
        // otherwise. A banner image and one more text item follow.
        if (smFreeTrialMode) {
          menu = buildTextMenu(10, 19);
        } else {
          menu = buildTextMenu(10, 18);
        }
        menuBanner = ResourceLoader.loadImage(65555);
        menu.addItem(1, 1, null, new Image[]{menuBanner}, -1);
        menu.addItem(2, 1, GameCanvas.loadString(20), (Image[]) null, -1);
      } else if (menuID == 11) {
        menu = buildTextMenu(24, 25);
      } else if (menuID == 12) {
        menu = buildTextMenu(26, 27);
      } else if (menuID == 19) {
        menu.setSize(1, 1, 0);
        menu.addTitle(GameCanvas.loadString(30), null, 1);

        int size = 7;
        String[] args = new String[size];
        while (--size >= 0) {
          // Each of levels 38 to 44 shows its target divided by 768 and truncated: a target of
          // 1536 shows as 2.
          args[size] = Integer.toString(GameScreen.levelTargets[size + 38] / 768);
        }


        menu.addItem(0, 1, GameCanvas.formatMessage(GameCanvas.loadString(31), args), (Image[]) null, -1);


        menu.setSpacing(5, 1);
      } else if (menuID == 13) {
        menu = buildTextMenu(28, 29);
      } else if (menuID == 20) {
        menu = buildTextMenu(41, 41);
      } else if (menuID == 14) {
        menu.setSize(0, 2, 0);
        menu.addTitle(GameCanvas.loadString(6), null, 1);
        menu.addItem(0, 0, GameCanvas.loadString(7), (Image[]) null, 15);
        menu.addItem(1, 0, GameCanvas.loadString(8), (Image[]) null, 16);
        menu.setSpacing(0, 0);
        menu.setSpacing(5, 1);
      } else if (menuID == 15) {
        menu.setSize(1, 5, 0);
        menu.addTitle(GameCanvas.loadString(7), null, 1);
        menu.setSpacing(5, 1);
      } else {
        menu.setSize(1, 5, 0);
        menu.addTitle(GameCanvas.loadString(8), null, 1);
        menu.setSpacing(5, 1);
      }

      menu.layout(GameCanvas.getScreenWidth(), bh);
      menus[menuID] = menu;
    }

    // Negative remembered selections become 0 before being applied.
    smMenuSelection[menuID] = (byte) Math.max(smMenuSelection[menuID], 0);
    menus[menuID].setSelection(smMenuSelection[menuID]);

    animateMenus();

  }


  private static final MenuScreen buildTextMenu(int titleIndex, int bodyIndex) {
    MenuScreen menu = new MenuScreen();
    menu.setSize(1, 3, 0);
    menu.addTitle(GameCanvas.loadString(titleIndex), null, 1);
    // Only body 18 has "[ver]" replaced by versionTag. The character just before the placeholder
    // is dropped along with it.
    if (bodyIndex == 18) {
      String text = GameCanvas.loadString(bodyIndex);

      String versionPlaceholder = "[ver]";
      int index;
      if ((index = text.indexOf(versionPlaceholder)) >= 0) {
        text = new StringBuffer()
                .append(new StringBuffer()
                        .append(text.substring(0, index - 1))
                        .append(versionTag)
                        .toString())
                .append(text.substring(index + versionPlaceholder.length()))
                .toString();
      }

      menu.addItem(0, 1, text, (Image[]) null, -1);
    } else {
      menu.addItem(0, 1, GameCanvas.loadString(bodyIndex), (Image[]) null, -1);
    }
    menu.setSpacing(5, 1);
    return menu;
  }

  public static final ResourceLoader getMenuIcons(int resid) {
    return null;
  }

  /**
   * Adds the sound setting as a two-choice option at position 2, with command 106, which
   * logicUpdate handles and animateMenus keeps in step with the music level.
   */
  private static final void addSupportItem(MenuScreen menu) {
    String[] commands = {
        GameCanvas.loadString(144),
        GameCanvas.loadString(145)};
    menu.addItem(2, GameCanvas.loadString(146), getMenuIcons(-1), commands, null, 106);
  }



  public final void drawLetterBox(Graphics bufferG, int sw, int sh, int letterboxSize) {
  }


  public static boolean sendScore(boolean crunch) {
    return false;

  }

  public void cleanUpAfterExit() {

  }

}
