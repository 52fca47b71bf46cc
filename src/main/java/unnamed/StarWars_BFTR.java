/*
 * Runs a two-side board game as a numbered state machine on top of AGE_App. initGame picks a
 * layout from the canvas size and loads saved settings, onStateChanged builds each state's menu or
 * text box and soft-key labels, handleKeyPressed turns keys into state changes for the current
 * state, updateFrame advances timers, reveals and computer turns, and paintGame draws whatever the
 * current state shows. Resource groups requested with engine.showScreen report back through
 * onScreenChanged, which sets the next state; state 3 is the loading step, so callers store
 * nextState before entering it. Static fields such as strings, progress, message and the score
 * arrays are shared by all of these, and settings travel as one byte array through saveData and
 * loadSettings.
 */
package unnamed;

import age.AGE_App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The code reads PeekState(0) as the state now shown and PeekState(1) as the one beneath it.
 * PushState is used where a state returns to its caller with PopState, and SetState where it
 * replaces the current state.
 */
public final class StarWars_BFTR extends AGE_App {

  /**
   * Must run before any other method here, because it creates strings and the fonts that every
   * later layout formula measures with. The layout mode is picked from the canvas size, then
   * settings are read, then resource group 0 is requested, whose completion arrives in
   * onScreenChanged. The dialog, menu colours and text boxes are placed last, since their
   * positions depend on pad and the font.
   */
  public final void initGame() {
    strings = new StringResources(engine);
    strings.advanceAlways = true;
    font = engine.loadFont(0);
    menuFont = engine.loadFont(0);
    pad = 2;
    tableWidth = 116;
    // This exact size is tested first because its height of 138 would otherwise fall into mode 2.
    // For example a 176 by 208 canvas fails the 312 and 208 tests, passes 156 with a width over
    // 132, and gets mode 3.
    if (canvas.bottom == 138 && canvas.width == 220) {
      layoutMode = 6;
    } else if (canvas.bottom > 312) {
      layoutMode = 5;
    } else if (canvas.bottom > 208) {
      layoutMode = 4;
    } else if (canvas.bottom > 156 && canvas.width > 132) {
      layoutMode = 3;
    } else if (canvas.bottom > 110) {
      layoutMode = 2;
    } else if (canvas.bottom > 83) {
      layoutMode = 1;
    } else {
      // Only the smallest layout narrows the spacing unit and the score table, and it also
      // shortens the name field below to 8 characters instead of 10.
      layoutMode = 0;
      pad = 1;
      tableWidth = 94;
    }
    // Settings must be loaded before the strings are shown, because language feeds the resource
    // selection.
    loadSettings(LoadPrefs());
    engine.showScreen(strings, 0);
    canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
    progress = new Board(this);
    // language is cleared after the settings were read, so onScreenChanged treats it as not picked
    // and pushes the language menu for group 0 when more than one language exists.
    language = -1;
    // extended gates the language item in the options menu and the building of the language list
    // in state 42.
    extended = true;

    menu.dimColor = Painter.packRgb(123, 225, 255);
    menu.textColor = Painter.packRgb(255, 255, 255);
    menu.highlightColor = Painter.packRgb(32, 32, 32);
    menu.selectedTextColor = menu.dimColor;
    menu.normalTextColor = menu.textColor;

    dialog.init(2, font, canvas, engine);
    dialog.addItem(1, layoutMode == 0 ? 8 : 10, true);
    dialog.addItem(2, strings.getText(8).length(), false);
    // The dialog box width is the larger of the name field plus padding on both sides and the
    // title text 63. For example, with a widest character of 9, layout mode 3, dialog padding 3
    // and pad 2, the field needs 90 + 6 + 4 = 100 pixels.
    int maxWidth = Math.max(font.maxCharWidth() * (layoutMode == 0 ? 8 : 10) + (Dialog.getPadding() << 1)
        + (pad << 1), font.textWidth(strings.getText(63)));
    // One dialog row step is the text line, three pads and the dialog padding. Item 1 sits one
    // step below the vertically centred five-line block and item 2 two steps below, so both share
    // one left edge.
    int tmpFontLineAdv = (pad * 3) + (font.lineAdvance()) + Dialog.getPadding();
    dialog.findItemById(1).setPosition(
        ((canvas.width - maxWidth) >> 1) + pad + Dialog.getPadding(),
        (((canvas.bottom - ((font.lineAdvance() + pad) * 5)) >> 1)
            + tmpFontLineAdv));
    dialog.findItemById(1).setSize(4, layoutMode == 0 ? 8 : 10);
    dialog.findItemById(2).setText(strings.getText(8));
    // Item 2 only shows text 8; state 42 resizes it and fills it again from text 8 when the
    // language changes.
    dialog.findItemById(2).enabled = false;
    dialog.findItemById(2).setPosition(
        ((canvas.width - maxWidth) >> 1) + pad + Dialog.getPadding(),
        (((canvas.bottom - ((font.lineAdvance() + pad) * 5)) >> 1)
            + (tmpFontLineAdv + tmpFontLineAdv)));
    dialog.dimColor = Painter.packRgb(123, 225, 255);
    dialog.textColor = Painter.packRgb(255, 255, 255);
    dialog.highlightColor = Painter.packRgb(32, 32, 32);

    // The message box scroll bar reuses the menu colours, and scrollBarOffset 10 matches the 10
    // pixels taken off the box width in states 35 and 54.
    messageBox.scrollFrameColor = menu.selectedTextColor;
    messageBox.scrollThumbColor = menu.normalTextColor;
    messageBox.scrollBarOffset = 10;
    // Same top as the panel drawn in state 36: one line plus three pads leaves room for the title
    // bar above the box.
    helpBox.setBounds(pad, font.lineAdvance() + (pad * 3), canvas.width
        - (pad << 1) - 2, canvas.bottom - (font.lineAdvance() + (pad << 2)));
    helpBox.padding = 0;
    // Neither view nor plugin exists yet; startRound creates the local view on the first round.
    plugin = null;
    player = null;
  }

  /**
   * Hiding the app during play states (5 and 7 to 10) or while round resources load (state 50)
   * only sets a flag. updateFrame in states 5 to 8, onStateChanged for state 5 and onScreenChanged
   * after group 4 turn it into the battle menu, state 6.
   */
  public final void onHide() {
    switch (PeekState(0)) {
    case 5:
    case 7:
    case 8:
    case 9:
    case 10:
    case 50:
      pauseRequested = true;
      break;
    default:
      break;
    }
  }

  /**
   * Resuming marks the whole screen for redraw and arms a 1000 ms delay, after which updateFrame
   * marks it once more.
   */
  public final void onShow() {
    canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
    delay = 1000;
  }

  /**
   * Refreshes the bottom hint bar after every state change and key press. In setup menu state 21,
   * each item has a hint text at 75 plus its index, and the last item always uses 79.
   */
  private void updateMessage() {
    String hint;
    switch (PeekState(0)) {
    case 5:
    case 7:
    case 8:
      hint = "";
      break;
    case 21:
      // When gameMode is 1 the menu has no side item, so indices above 0 move up one to keep each
      // hint on its item. For example, in gameMode 1 the map item at index 1 shows text 77, the
      // same text it gets at index 2 in the full five-item menu.
      hint = (menu.selectedIndex == menu.itemCount - 1) ?
          strings.getText(79) : gameMode == 1 && menu.selectedIndex > 0
          ? strings.getText(75 + menu.selectedIndex + 1)
          : strings.getText(75 + menu.selectedIndex);
      break;
    default:
      // Other states clear the bar only while no hint sequence is running, so a running sequence
      // keeps its hint on screen.
      if (hintIndex == -1) {
        message = "";
      }
      hint = "";
      break;
    }
    // Only a non-empty hint restarts the 2000 ms hold, so entering states 5, 7 or 8 leaves any
    // current message as it is.
    if (hint.length() > 0) {
      messageTimer = 2000;
      setMessage(hint, false, true);
      messageOverflows = font.textWidth(hint) > canvas.width;
    }
  }

  /**
   * Puts text into the message bar: isLarge places it on the top row used during play, otherwise
   * on the bar above the screen bottom. flash decides what scrollMessage does once an overflowing
   * text has scrolled to its end: restart from the left, or clear.
   */
  public final void setMessage(String text, boolean isLarge, boolean flash) {
    messageY = isLarge ? (int) pad : canvas.bottom - (pad << 1)
            - font.lineAdvance();
    // long texts are split into two parts
    if (text.length() < 160) {
      message = text;
      messageRest = "";
    } else {
      // For example, a 200-character text becomes a 160-character message and a 40-character
      // messageRest, which paintGame draws right after the first part.
      message = text.substring(0, 160);
      messageRest = text.substring(160, text.length());
      System.out.println(message);
      System.out.println(messageRest);
    }
    messageKeep = flash;
    // An empty text changes neither the timer nor the scroll offset, so it only blanks the bar.
    if (text.length() > 0) {
      messageTimer = 2000;
      messageOverflows = font.textWidth(text) > canvas.width;
      scrollOffset = 0;
    }
    // Marks just the bar's strip for redraw; the strip height is one line plus a pad above and
    // below.
    canvas.addClipRect(0, messageY, canvas.width, (pad << 1)
        + font.lineAdvance());
  }

  /**
   * Acts only on a non-empty message wider than the screen. A new message holds still for 2000 ms,
   * then scrolls left until its end plus pad fits. messageTimer is then set to 4000, so the
   * message holds at the end for 2000 ms. After that it restarts from the left when messageKeep is
   * set, or is cleared otherwise, and then holds another 2000 ms before scrolling again.
   */
  private void scrollMessage(int msElapsed) {
    if (message.length() + messageRest.length() > 0 && messageOverflows) {
      if (messageTimer > 0) {
        // True only on the frame where the end-of-text hold of 4000 drops to 2000 or below; a
        // fresh message starts at 2000 and never passes this test.
        if ((messageTimer > 2000) && ((messageTimer - msElapsed) <= 2000)) {
          if (messageKeep) {
            scrollOffset = 0;
          } else {
            messageTimer = 0;
            message = "";
          }
          canvas.addClipRect(0, messageY, canvas.width, (pad << 1)
              + font.lineAdvance());
        }
        messageTimer -= msElapsed;
      } else {
        // scroll offset is kept in 16.16 fixed point
        if ((((scrollOffset >> 16) + (font.textWidth(message)) + font
            .textWidth(messageRest))) + pad > canvas.width) {
          // 1638400 is 25 shifted left by 16, so the offset moves 25 pixels per second; a 40 ms
          // frame lowers it by 65536, one whole pixel.
          scrollOffset -= msElapsed * 1638400 / 1000;
        } else {
          messageTimer = 4000;
        }
        canvas.addClipRect(0, messageY, canvas.width, (pad << 1)
            + font.lineAdvance());
      }
    }
  }

  public final void advanceHint(int index) {
    if (index == hintIndex) {
      // Shows the next hint text only when the given index matches the current hintIndex, so hints
      // advance in order and each is shown at most once. Index 8 has no text. Indices above 8 skip
      // one text id to make up for this, so index 9 uses id 97.
      setMessage(hintIndex == 8 ? "" : strings
          .getText(89 + hintIndex - (hintIndex > 8 ? 1 : 0)), true, true);
      hintIndex++;
    }
  }

  /**
   * Allows rows of menuFont height plus 2, capped so the menu fits between the title bar and the
   * bottom bar. For example, 5 rows at a line height of 12 want 70 pixels, and get less when
   * canvas.bottom minus (12 + 4 × pad + 4) is smaller.
   */
  private int menuHeight(int items) {
    return Math.min(((menuFont.lineAdvance() + 2) * items), canvas.bottom
        - (font.lineAdvance() + (pad << 2) + 4));
  }

  /**
   * Called when a state is entered; parameter is passed on only to the plugin for states not
   * handled here. It marks the whole screen for redraw and sets the soft-key labels through
   * engine.showMessage. Menu states rebuild the shared menu from scratch, so earlier menu contents
   * are lost. updateMessage runs at the end for every state.
   */
  public final void onStateChanged(int state, int parameter) {
    canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
    switch (state) {
    // First opening screen: 2000 ms until updateFrame moves on to state 2, with result 2 played
    // when audio exists and music is on.
    case 1:
      engine.showMessage(strings.getText(119), strings.getText(122));
      timer = 2000;
      if (GameEngine.hasAudio() && musicOn) {
        engine.playSound(strings.getResult(2));
      }
      break;
    // The later opening screens also wait 2000 ms; a key press skips the wait.
    case 2:
    case 51:
      timer = 2000;
      break;
    // Loading step: releases round group 4 and requests group 3, whose completion makes
    // onScreenChanged enter nextState. Every caller here sets nextState before SetState(3) or
    // PushState(3).
    case 3:
      engine.showMessage("", "");
      strings.releaseGroup(4);
      engine.showScreen(strings, 3);
      break;
    // Round start after group 4 has loaded: sideIndex is the local side and Rand(2) picks the
    // starter. In gameMode 1 no round is started here.
    case 4:
      if ((gameMode != 1)) {
        startRound(sideIndex, Rand(2), false);
      }
      SetState(5);
      break;
    case 5:
      if (pauseRequested) {
        SetState(6);
      } else if ((gameMode == 1)) {
        engine.showMessage(strings.getText(118), strings.getText(124));
      } else {
        engine.showMessage(strings.getText(118), strings.getText(126));
      }
      break;
    case 6:
      buildBattleMenu();
      engine.showMessage(strings.getText(118), strings.getText(126));
      break;
    case 7:
      engine.showMessage(strings.getText(118), strings.getText(120));
      break;
    case 8: {
      int lowEnergy = 0;
      int hasEnergy = 0;
      int itemCount = 4;
      // The act options appear only when the cursor is on a cell the player owns and that cell has
      // mark 2. Below a reserve of 50 an extra option is added, and with any reserve at all another
      // is added. The menu capacity counts these entries ahead of the adds.
      boolean ownCell = Board.getOwner(BoardView.getCursorX(),
          BoardView.getCursorY()) == player.side;
      boolean canAct = ownCell
          && Board.getMark(BoardView.getCursorX(), BoardView
              .getCursorY()) == 2;
      if (canAct) {
        itemCount++;
        lowEnergy = progress.reserve[player.side] < 50 ? 1 : 0;
        hasEnergy = progress.reserve[player.side] > 0 ? 1 : 0;
        if (lowEnergy != 0) {
          itemCount++;
        }
        if (hasEnergy != 0) {
          itemCount++;
        }
      }
      // The height cap removes both the bottom bar and the area above the menu from the screen
      // height, since the menu is placed at a fixed y below its title.
      menu.init(itemCount, menuFont, 0, 0, -1, Math.min(
          ((menuFont.lineAdvance() + 2) * itemCount), canvas.bottom
              - (font.lineAdvance() + (pad << 1))
              - (font.lineAdvance() + (pad << 3) + 4)), canvas);
      menu.addItem(strings.getText(73), 73, null);
      menu.addItem(strings.getText(69), 69, null);
      menu.addItem(strings.getText(40), 40, null);
      if (canAct) {
        if (lowEnergy != 0) {
          menu.addItem(strings.getText(71), 71, null);
        }
        menu.addItem(strings.getText(72), 72, null);
        if (hasEnergy != 0) {
          menu.addItem(strings.getText(70), 70, null);
        }
      }
      menu.addItem(strings.getText(120), 120, null);
      menu.gap = 0;
      // The width is fitted to text 38 plus the side, while paintGame draws this menu under title
      // 74; drawPanel widens its title bar itself if 74 is longer.
      fitMenuWidth(menu, 38 + player.side);
      menu.layout();
      // A fixed y of two lines plus eight pads keeps the menu below the top message row and its
      // title bar.
      menu.y = (font.lineAdvance() << 1) + (pad << 3);
      engine.showMessage(strings.getText(118), strings.getText(120));
      break;
    }
    case 9:
      engine.showMessage("", "");
      player.updateSelection();
      break;
    case 10:
      engine.showMessage(strings.getText(119), strings.getText(120));
      if (GameEngine.hasAudio() && sfxOn) {
        engine.playSound(strings.getResult(0));
      }
      player.prepareTurn();
      break;
    // Round end: resets the score reveal to step 0 with a 500 ms lead-in. Hint 15 is shown only if
    // the sequence has reached it.
    case 17:
      engine.showMessage(strings.getText(119), strings.getText(120));
      message = "";
      advanceHint(15);
      countdown = 500;
      step = 0;
      for (int i = 0; i < 2; i++) {
        scoreAnim[i] = 0;
        scoreBase[i] = 0;
      }
      canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
      // In gameMode 2, winning the newest unlocked level (levelId one above progressLevel) unlocks
      // the next and saves at once, and reaching 16 also plays result 2. Other modes score the
      // round with decideRound.
      if ((gameMode == 2)) {
        if ((progress.winner == player.side)
            && progress.levelId == progressLevel + 1) {
          progressLevel++;
          if (progressLevel == 16 && musicOn) {
            engine.playSound(strings.getResult(2));
          }
          SavePrefs(saveData());
        }
      } else {
        decideRound();
      }
      break;
    // Main menu: the plugin item 214 appears only when plugin exists and MenuController reports
    // ready, so the menu holds five or six items.
    case 18:
      menu.init(5, menuFont, 0, 0, -1, menuHeight(5), canvas);
      menu.addItem(strings.getText(5), 5, null);
      menu.addItem(strings.getText(6), 6, null);
      menu.addItem(strings.getText(7), 7, null);
      menu.addItem(strings.getText(17), 17, null);
      if ((plugin != null) && MenuController.isReady()) {
        menu.addItem(strings.getText(214), 214, null);
      }
      menu.addItem(strings.getText(122), 122, null);
      menu.gap = 0;
      fitMenuWidth(menu, 4);
      menu.setPosition(canvas.width - menu.width - (pad << 1), canvas.bottom
          - menu.height - pad - 1);
      engine.showMessage(strings.getText(118), strings.getText(122));
      break;
    // Mode menu with items 10 and 11, the plugin item 213 under the same condition as in the main
    // menu, and back.
    case 19:
      menu.init(3, menuFont, 0, 0, -1, menuHeight(3), canvas);
      menu.addItem(strings.getText(10), 10, null);
      menu.addItem(strings.getText(11), 11, null);
      if ((plugin != null) && MenuController.isReady()) {
        menu.addItem(strings.getText(213), 213, null);
      }
      menu.addItem(strings.getText(120), 120, null);
      menu.gap = 0;
      fitMenuWidth(menu, 5);
      menu.setPosition(canvas.width - menu.width - (pad << 1), canvas.bottom
          - menu.height - (pad << 1));
      engine.showMessage(strings.getText(118), strings.getText(120));
      break;
    case 20: {
      // The first entry (text 9, id 0) comes first, then unlocked levels 1 to progressLevel + 1,
      // with 17 entries at most and five rows visible. For example, progressLevel 9 gives 11
      // entries: id 0, then S1 to S8 for ids 1 to 8, then R1 and R2 for ids 9 and 10.
      int itemCount = Math.min(progressLevel + 2, 17);
      menu.init(itemCount, menuFont, 0, 0, -1, menuHeight(Math.min(
          itemCount, 5)), canvas);
      menu.addItem(strings.getText(9), 0, null);
      for (int level = 0; level < itemCount - 1; level++) {
        if (level < 8) {
          menu.addItem(("S" + (level + 1) + ":" + strings.getText(127 + level)),
              level + 1, null);
        } else {
          menu.addItem(("R" + (level - 7) + ":" + strings.getText(127 + level)),
              level + 1, null);
        }
      }
      menu.gap = 0;
      fitMenuWidth(menu, 10);
      menu.layout();
      menu.setSelected(selectedLevel);
      engine.showMessage(strings.getText(118), strings.getText(120));
      break;
    }
    case 21: {
      // Setup menu: start (88), then the current side, map and speed, each shown by the text of
      // its present value (38 plus sideIndex, 57 plus mapIndex, 61 plus speedIndex), then back.
      // gameMode 1 leaves out side and speed, giving three items.
      int itemCount = (gameMode == 1 ? 3 : 5);
      menu.init(itemCount, menuFont, 0, 0, -1, Math.min(
          ((menuFont.lineAdvance() + 2) * itemCount), canvas.bottom
              - ((font.lineAdvance() << 1) + (pad * 6) + 4)), canvas);
      menu.addItem(strings.getText(88), 88, null);
      if (gameMode != 1) {
        menu.addItem(strings.getText(38 + sideIndex), 38 + sideIndex, null);
      }
      int mapItem = 57 + mapIndex;
      menu.addItem(strings.getText(mapItem), mapItem, null);
      if (gameMode != 1) {
        menu.addItem(strings.getText(61 + speedIndex), 61 + speedIndex, null);
      }
      menu.addItem(strings.getText(120), 120, null);
      menu.gap = 0;
      fitMenuWidth(menu, 83);
      menu.setPosition(canvas.width - menu.width - (pad << 1), canvas.bottom
          - menu.height - (pad * 3) - 1 - font.lineAdvance());
      engine.showMessage(strings.getText(118), strings.getText(120));
      break;
    }
    case 22:
    case 23:
    case 24:
      // The three choice menus share the back item and position. Each lists values whose item id
      // minus its base becomes the stored index in handleKeyPressed.
      if (state == 22) {
        menu.init(3, menuFont, 0, 0, -1, menuHeight(3), canvas);
        menu.addItem(strings.getText(38), 38, null);
        menu.addItem(strings.getText(39), 39, null);
        fitMenuWidth(menu, 84);
      } else if (state == 23) {
        menu.init(5, menuFont, 0, 0, -1, menuHeight(5), canvas);
        for (int ship = 0; ship < 4; ship++) {
          menu.addItem(strings.getText(57 + ship), 57 + ship, null);
        }
        fitMenuWidth(menu, 85);
      } else if (state == 24) {
        menu.init(3, menuFont, 0, 0, -1, menuHeight(3), canvas);
        menu.addItem(strings.getText(61), 61, null);
        menu.addItem(strings.getText(62), 62, null);
        fitMenuWidth(menu, 86);
      }
      menu.addItem(strings.getText(120), 120, null);
      menu.gap = 0;
      menu.setPosition(canvas.width - menu.width - (pad << 1), canvas.bottom
          - menu.height - (pad << 1));
      engine.showMessage(strings.getText(118), strings.getText(120));
      break;
    case 26:
      menu.init(3, menuFont, 0, 0, -1, menuHeight(3), canvas);
      menu.addItem(strings.getText(20), 20, null);
      menu.addItem(strings.getText(21), 21, null);
      menu.addItem(strings.getText(22), 22, null);
      menu.addItem(strings.getText(120), 120, null);
      menu.gap = 0;
      fitMenuWidth(menu, 6);
      menu.setPosition(canvas.width - menu.width - (pad << 1), canvas.bottom
          - menu.height - (pad << 1));
      engine.showMessage(strings.getText(118), strings.getText(120));
      break;
    case 27:
      // Popup states lay out their text in popupBox; for 30 to 33 an icon sprite sets the header
      // height. The soft-key label then follows the page.
      layoutPopup(27, null);
      showBoxHint(popupBox);
      break;
    case 28:
      layoutPopup(179, null);
      showBoxHint(popupBox);
      break;
    case 29:
      menu.init(5, menuFont, 0, 0, -1, menuHeight(5), canvas);
      menu.addItem(strings.getText(23), 23, null);
      menu.addItem(strings.getText(24), 24, null);
      menu.addItem(strings.getText(25), 25, null);
      menu.addItem(strings.getText(26), 26, null);
      menu.addItem(strings.getText(120), 120, null);
      menu.gap = 0;
      fitMenuWidth(menu, 22);
      menu.setPosition(canvas.width - menu.width - (pad << 1), canvas.bottom
          - menu.height - pad - 1);
      engine.showMessage(strings.getText(118), strings.getText(120));
      break;
    case 30:
      layoutPopup(28, strings.getSprite(13));
      showBoxHint(popupBox);
      break;
    case 31:
      layoutPopup(29, strings.getSprite(13));
      showBoxHint(popupBox);
      break;
    case 32:
      layoutPopup(30, strings.getSprite(10));
      showBoxHint(popupBox);
      break;
    case 33:
      layoutPopup(31, strings.getSprite(23));
      showBoxHint(popupBox);
      break;
    case 34:
      buildOptionsMenu();
      engine.showMessage(strings.getText(118), strings.getText(120));
      break;
    case 35:
      engine.showMessage(strings.getText(123), strings.getText(120));
      // The box width leaves 10 pixels on the right for the scroll bar set up in initGame.
      messageBox.setBounds(pad, font.lineAdvance() + (pad * 3), canvas.width
          - 10 - (pad << 1) - 2, canvas.bottom
          - (font.lineAdvance() + (pad << 2)));
      messageBox.layout(strings.getText(3), font, canvas);
      messageBox.resetScroll();
      break;
    case 36:
      if (selectedLevel == 0) {
        sideIndex = 0;
        helpBox.layout(strings.getText(32), font, canvas);
      } else {
        // Levels 1 to 8 use side 1, and higher levels use side 0. Help texts for level n start
        // at text id 180 + n − 1.
        sideIndex = selectedLevel <= 8 ? 1 : 0;
        helpBox.layout(strings.getText(180 + selectedLevel - 1), font, canvas);
      }
      helpBox.firstLine = 0;
      showBoxHint(helpBox);
      break;
    case 37:
      buildConfirmMenu();
      engine.showMessage(strings.getText(118), strings.getText(120));
      break;
    case 40:
      // Name entry: focus goes to the first item, and the field is prefilled with the last name
      // entered.
      dialog.setSelected(0);
      dialog.findItemById(1).setText(enteredName);
      engine.showMessage(strings.getText(118), strings.getText(125));
      break;
    case 41:
      // High score table: updateFrame reveals five rows one after another, starting after 500 ms.
      countdown = 500;
      step = 0;
      roundCount = 5;
      engine.showMessage(strings.getText(119), strings.getText(120));
      break;
    case 42:
      if (extended && strings.languageCount > 1) {
        // the entries are stored in one text, separated by '|'
        int start = 0;
        int itemId = 1;
        boolean done = false;
        int itemCount = strings.languageCount;
        String entries = strings.getText(0);
        menu.init(itemCount, menuFont, 0, 0, -1, menuHeight(itemCount), canvas);
        do {
          int separator = entries.indexOf('|', start);
          if (separator == -1) {
            done = true;
          } else {
            menu.addItem(entries.substring(start, separator), itemId++, null);
            start = separator + 1;
          }
        } while (!done);
        // The text after the last separator becomes the final item, so "A|B|C" yields items 1, 2
        // and 3. Ids start at 1 so that the choice minus one is the language index.
        menu.addItem(entries.substring(start), itemId, null);
        menu.gap = 0;
        fitMenuWidth(menu, 1);
        menu.layout();
      }
      // While no language is picked, the right soft key shows text 122 instead of 120, the same
      // label the opening and main menu screens use.
      if (language == -1) {
        engine.showMessage(strings.getText(118), strings.getText(122));
      } else {
        engine.showMessage(strings.getText(118), strings.getText(120));
      }
      break;
    case 43:
      // Status text box: it starts at one eighth of the width, spans three quarters and is centred
      // vertically by its line count. On a 176-pixel canvas it runs from x 22 for 132 pixels.
      statusBox.setBounds(canvas.width >> 3, 0, canvas.width
          - (canvas.width >> 2), canvas.bottom);
      statusBox.layout(pendingText, font, canvas);
      statusBox.y = (canvas.bottom - statusBox.lineCount * font.lineAdvance()) >> 1;
      break;
    case 50:
      // Releases menu groups 0 and 3 and loads round group 4; onScreenChanged then enters state 4
      // to start the round.
      engine.showMessage("", "");
      strings.releaseGroup(0);
      strings.releaseGroup(3);
      engine.showScreen(strings, 4);
      break;
    case 52:
      engine.showMessage("", "");
      engine.showScreen(strings, 2);
      break;
    case 54:
      // Scrolling text 107 on the whole screen; timer starts at −3000 for the count-up in
      // updateFrame.
      strings.releaseGroup(1);
      timer = -3000;
      engine.showMessage(strings.getText(119), strings.getText(122));
      messageBox.setBounds(pad, pad, canvas.width - 10 - (pad << 1) - 2,
          canvas.bottom - (pad << 1));
      messageBox.layout(strings.getText(107), font, canvas);
      messageBox.resetScroll();
      break;
    default:
      // Unknown states belong to the plugin, which gets the state and parameter.
      if (plugin != null) {
        plugin.onStateEnter(state, parameter);
      }
      break;
    }
    updateMessage();
  }

  /**
   * Yes/no menu for leaving and for resetting: items 36 and 37 with room for exactly two rows,
   * centred on screen with the title bar counted into the vertical centre.
   */
  public final void buildConfirmMenu() {
    menu.init(2, menuFont, 0, 0, -1, (menuFont.lineAdvance() + 2) << 1, canvas);
    menu.addItem(strings.getText(36), 36, null);
    menu.addItem(strings.getText(37), 37, null);
    menu.gap = 2;
    fitMenuWidth(menu, 56);
    // This overrides the fitted width with the width of the confirm title text.
    menu.width = font.textWidth(strings.getText(56));
    menu.setPosition((canvas.width - menu.width) >> 1, (canvas.bottom
        - menu.height + font.lineAdvance() + (pad << 1))
        >> 1);
  }

  private void decideRound() {
    // Before the weighting, the current winner gets the tally bonus. On a tie in the weighted
    // totals, the player holding the tally is the winner.
    if (progress.winner >= 0) {
      progress.tally[progress.winner] = 1;
    }
    // The tally is weighted most. For example, 5 points, 2 captures, 1 placed and a tally of 1
    // give 500 + 600 + 400 + 1000 = 2500.
    int total0 = progress.points[0] * 100 + progress.captures[0] * 300
        + progress.placed[0] * 400 + progress.tally[0] * 1000;
    int total1 = progress.points[1] * 100 + progress.captures[1] * 300
        + progress.placed[1] * 400 + progress.tally[1] * 1000;
    if (total0 == total1) {
      progress.winner = progress.tally[0] == 1 ? 0 : 1;
      // score is the winner's total, which drawScoreBar also uses as the full bar width.
      score = total0;
    } else {
      progress.winner = total0 > total1 ? 0 : 1;
      score = Math.max(total0, total1);
    }
    // highScores stay in descending order, so the first slot whose score is not above the new one
    // is where it goes. For example, with 10000, 9000, 8000, 7000 and 6000, a score of 9500 takes
    // slot 1. Only a winning local player outside gameMode 1 gets a slot.
    newScoreSlot = -1;
    if ((progress.winner == player.side)) {
      if (gameMode != 1) {
        for (int i = 0; i < 5; i++) {
          if (score >= highScores[i]) {
            newScoreSlot = i;
            if (musicOn) {
              engine.playSound(strings.getResult(2));
            }
            break;
          }
        }
      }
    }
  }

  /**
   * Cleans up what a state left behind. State 17 restores white text after the fading reveal and
   * turns hints off, state 21 drops its hint, and the text states clear their boxes.
   */
  public final void onStateExited(int state) {
    switch (state) {
    case 17:
      font.color = 16777215;
      hintIndex = -1;
      break;
    case 21:
      message = "";
      break;
    case 27:
    case 28:
    case 30:
    case 31:
    case 32:
    case 33:
      popupBox.clear();
      break;
    case 35:
    case 54:
      messageBox.clear();
      break;
    case 36:
      helpBox.clear();
      break;
    case 37:
      // When the confirm menu closes, confirmChoice says whether confirm was picked. From the main or
      // language menu this exits the app. From the options menu it resets the saved settings and
      // rebuilds the menu.
      switch (PeekState(0)) {
      case 18:
      case 42:
        if (confirmChoice == 36) {
          terminateApp();
        }
        break;
      case 34:
        if (confirmChoice == 36) {
          resetSettings();
          SavePrefs(saveData());
          buildOptionsMenu();
        }
        break;
      default:
        break;
      }
      break;
    case 42:
      // Leaving the language menu anywhere but over options continues start-up by requesting group
      // 1, whose completion enters the first opening screen.
      if (PeekState(0) != 34) {
        engine.showScreen(strings, 1);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Key codes 13 and 5 both count as select.
   */
  public static boolean isSelectKey(int keyCode) {
    return keyCode == 13 || keyCode == 5;
  }

  /**
   * Maps keys for paged text: select gives 1 (page forward), code 14 gives 0 (page back), and
   * anything else gives −1, which callers ignore.
   */
  public final int keyToChoice(int keyCode) {
    if (isSelectKey(keyCode)) {
      return 1;
    }
    if (keyCode == 14) {
      return 0;
    }
    return -1;
  }

  /**
   * The header height is the larger of the icon height and one line. The box starts below the
   * header and three pads, the same top drawPanelText uses, and always opens on its first page.
   */
  private void layoutPopup(int text_id, TileSheet icon) {
    int h = Math.max((null == icon ? font.lineAdvance() : icon.imageHeight), font
        .lineAdvance());
    popupBox.setBounds(pad, h + (pad * 3), canvas.width - (pad << 1) - 2, canvas.bottom
        - (h + (pad << 2)));
    popupBox.padding = 0;
    popupBox.layout(strings.getText(text_id), font, canvas);
    popupBox.firstLine = 0;
  }

  /**
   * Only widens, never narrows. The required width is the title text plus a pad on each side, plus
   * extraHeight when the menu holds more items than its capacity. For example, a 90-pixel title
   * with pad 2 needs 94, so an 80-pixel menu becomes 94 wide.
   */
  private void fitMenuWidth(Menu m, int text_id) {
    int requiredWidth;
    if ((requiredWidth = (font.textWidth(strings.getText(text_id)) + (pad << 1)
        + (m.itemCount > m.capacity ? m.extraHeight : 0))) > m.width) {
      m.width = requiredWidth;
    }
  }

  /**
   * The music and sound items show their present state (13 or 14, 15 or 16). They stay at indices
   * 1 and 2 because the language item, when present, comes after them, and handleKeyPressed relies
   * on this when it reselects them after a toggle.
   */
  private void buildOptionsMenu() {
    int itemCount = 5;
    if (extended && strings.languageCount > 1) {
      itemCount++;
    }
    menu.init(itemCount, menuFont, 0, 0, -1, menuHeight(itemCount), canvas);
    menu.gap = 0;
    menu.addItem(strings.getText(12), 12, null);
    menu.addItem(strings.getText(musicOn ? 13 : 14), musicOn ? 13 : 14, null);
    menu.addItem(strings.getText(sfxOn ? 15 : 16), sfxOn ? 15 : 16, null);
    if (extended && strings.languageCount > 1) {
      menu.addItem(strings.getText(18), 18, null);
    }
    menu.addItem(strings.getText(19), 19, null);
    menu.addItem(strings.getText(120), 120, null);
    fitMenuWidth(menu, 7);
    menu.setPosition(canvas.width - menu.width - (pad << 1), canvas.bottom
        - menu.height - pad - 1);
  }

  /**
   * Battle menu: resume (120), item 67 in gameMode 2 only, the sound toggle and 33. The sound item
   * is at index 2 in gameMode 2 and 1 otherwise, which the toggle handler restores.
   */
  private void buildBattleMenu() {
    int items = 3;
    if (gameMode == 2) {
      items++;
    }
    menu.init(items, menuFont, 0, 0, -1, Math.min(((menuFont.lineAdvance() + 2) * items), canvas.bottom
        - (font.lineAdvance() + (pad << 1)) - (font.lineAdvance() + (pad << 3) + 4)), canvas);
    menu.addItem(strings.getText(120), 120, null);
    if (gameMode == 2) {
      menu.addItem(strings.getText(67), 67, null);
    }
    menu.addItem(strings.getText(sfxOn ? 15 : 16), sfxOn ? 15 : 16, null);
    menu.addItem(strings.getText(33), 33, null);
    menu.gap = 0;
    fitMenuWidth(menu, 38 + player.side);
    menu.layout();
    menu.y = (font.lineAdvance() << 1) + (pad << 3);
  }

  /**
   * Draws the menu inside a panel one pixel larger on each side, with text_id in its title bar.
   */
  private void drawWindow(int text_id) {
    drawPanel(menu.x - 1, menu.y - 1, menu.width + 2, menu.height + 2, text_id, null, null, -1, -1, true);
    menu.draw();
  }

  /**
   * Moves a text box one page forward or back and refreshes the soft keys. It returns false when
   * no further page exists in that direction, and callers use this to leave the state. For
   * example, with 25 lines, 10 per page and firstLine 10, forward moves to 20; from 20, forward
   * fails since 30 is not below 25.
   */
  private boolean scrollBox(TextLayout box, boolean forward) {
    if (forward) {
      if (box.firstLine + box.linesPerPage < box.lineCount) {
        box.firstLine += box.linesPerPage;
        canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
        showBoxHint(box);
        return true;
      }
    } else if (box.firstLine - box.linesPerPage >= 0) {
      box.firstLine -= box.linesPerPage;
      canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
      showBoxHint(box);
      return true;
    }
    return false;
  }

  /**
   * Feeds a key to the name dialog and acts on its result: −1 leaves for the mode menu through
   * loading, 2 accepts, and anything else only refreshes the soft keys. The right label depends on
   * whether the name field is expanded.
   */
  private void handleDialog(int keyCode) {
    switch (dialog.handleKey(keyCode)) {
    case -1:
      nextState = 19;
      SetState(3);
      return;
    case 2: {
      int invalidItem;
      // findFreeSlot returns −1 when the input is valid. Otherwise it returns the index of the
      // empty item, which is selected and explained in state 43.
      if ((invalidItem = dialog.findFreeSlot()) == -1) {
        if (newScoreSlot != -1) {
          // shift the lower entries down to make room for the new score
          for (int i = 3; i >= newScoreSlot; i--) {
            highScores[i + 1] = highScores[i];
            highNames[i + 1] = highNames[i];
          }
          highScores[newScoreSlot] = score;
          highNames[newScoreSlot] = dialog.findItemById(1).getText();
          enteredName = highNames[newScoreSlot];
        }
        // The settings are saved even when no new score was placed. The high score table is then
        // loaded through state 3, pushed on top of the dialog.
        SavePrefs(saveData());
        nextState = 41;
        PushState(3);
        return;
      }
      dialog.setSelected(invalidItem);
      // The explanation depends on which item is empty: text 217 for the name field, 49 otherwise.
      pendingText = strings.getText(invalidItem == 1 ? 217 : 49);
      PushState(43);
      return;
    }
    default:
      engine.showMessage(strings.getText(118),
          strings.getText(dialog.findItemById(1).expanded ? 121 : 120));
      return;
    }
  }

  /**
   * The left soft key shows text 119 while more pages follow and text 123 on the last page.
   */
  private static void showBoxHint(TextLayout box) {
    engine.showMessage(box.firstLine + box.linesPerPage < box.lineCount ?
        strings.getText(119) :
        strings.getText(123),
        strings.getText(120));
  }

  /**
   * Levels up to 16 open their text in state 36; anything higher returns to the mode menu through
   * loading, so winning level 16 ends the level run.
   */
  private void selectLevel(int level) {
    if (level <= 16) {
      selectedLevel = level;
      SetState(36);
    } else {
      nextState = 19;
      SetState(3);
    }
  }

  /**
   * Ignores every key until loading is complete. The back key, code 14, is handled first by state.
   * Most states consume it and return, while states that set backConsumed to false let it through
   * to the general dispatch below with the same key code.
   */
  public final boolean handleKeyPressed(int keyCode) {
    boolean backConsumed = true;
    if (engine.getLoadProgress() != 100) {
      return false;
    }
    if (keyCode == 14) {
      switch (PeekState(0)) {
      case 1:
      case 2:
      case 51:
      case 54:
        terminateApp();
        break;
      case 5:
        // Back during play opens the battle menu unless this side's pendingMoves is 8.
        if (progress.pendingMoves[player.side] != 8) {
          SetState(6);
        }
        break;
      case 6:
        SetState(5);
        break;
      case 7:
        // Back while picking a target returns the cursor to the stored cell and reopens the action
        // menu; a pending code of 7 is cleared first.
        BoardView.setCursor(progress.fromRow[player.side], progress.fromCol[player.side]);
        if (progress.pendingMoves[player.side] == 7) {
          progress.pendingMoves[player.side] = 0;
        }
        SetState(8);
        break;
      case 8:
        progress.resetSelection();
        SetState(5);
        break;
      case 9:
      case 10:
      case 27:
      case 28:
      case 30:
      case 31:
      case 32:
      case 33:
      case 40:
      case 43:
        // these states handle the key below
        backConsumed = false;
        break;
      case 11:
        SetState(21);
        break;
      case 17:
        nextState = 19;
        SetState(3);
        break;
      case 19:
      case 26:
      case 34:
        SetState(18);
        break;
      case 20:
        SetState(19);
        break;
      case 21:
        SetState(19);
        break;
      case 22:
      case 23:
      case 24:
        SetState(21);
        break;
      case 29:
        SetState(26);
        break;
      case 35:
        PopState();
        break;
      case 36:
        // Back in state 36 pages backward. On the first page it returns to the battle menu if it
        // was pushed from there, otherwise to level select through loading.
        if (!scrollBox(helpBox, false)) {
          if ((PeekState(1) == 6)) {
            PopState();
          } else {
            nextState = 20;
            SetState(3);
          }
        }
        break;
      case 37:
      // Back in the confirm menu leaves confirmChoice at 37, which the exit handler treats as not
      // confirmed.
      case 38:
        confirmChoice = 37;
        PopState();
        break;
      case 41:
        PopState();
        // The score table may sit on the name dialog, state 40; then both are left for the mode
        // menu.
        if (PeekState(0) == 40) {
          nextState = 19;
          SetState(3);
        }
        break;
      case 42:
        // Over the options menu, back just closes the language menu; on first start it asks
        // whether to leave the app instead.
        if ((PeekState(1) == 34)) {
          PopState();
        } else {
          PushState(37);
        }
        break;
      default:
        PushState(37);
        break;
      }
      // A consumed back key returns here, so neither the general dispatch nor updateMessage runs
      // for it.
      if (backConsumed) {
        return false;
      }
    }
    int choice;
    dispatch:
    switch (PeekState(0)) {
    case 1:
      SetState(2);
      break;
    case 2:
      // Any key skips the opening-screen timers; state 2 uses the same height test as updateFrame.
      if (strings.getSprite(1).imageHeight + strings.getSprite(2).imageHeight > canvas.bottom) {
        SetState(51);
      } else {
        SetState(54);
      }
      break;
    case 5:
      // A result of 1 from the view's command handler opens the action menu. The three advanceHint
      // calls let whichever of hints 1, 5 or 10 is next fire.
      if (player.handleCommand(keyCode, 0) == 1) {
        advanceHint(1);
        advanceHint(5);
        advanceHint(10);
        progress.pendingMoves[player.side] = 0;
        SetState(8);
      }
      break;
    case 6:
      switch (menu.handleKey(keyCode)) {
      case 15:
      case 16: {
        sfxOn = !sfxOn;
        SavePrefs(saveData());
        int scrollPos = menu.scrollPos;
        buildBattleMenu();
        menu.setSelected(gameMode == 2 ? 2 : 1);
        menu.scrollPos = scrollPos;
        if (sfxOn) {
          engine.playSound(strings.getResult(1));
        }
        canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
        break dispatch;
      }
      case 33:
        message = "";
        nextState = 18;
        SetState(3);
        break;
      case 67:
        PushState(36);
        break;
      case 120:
        SetState(5);
        break;
      default:
        break;
      }
      break;
    case 7:
      player.handleCommand(keyCode, 1);
      break;
    case 8:
      // Every action first clears the old selection and zeroes this side's energy, then stores its
      // pendingMoves code. Codes 3 to 6 finish the choice and return to play with selectionMade
      // set. Codes 1 and 7 keep the cursor cell as origin and go to state 7 to pick a target. Code
      // 3 records no origin cell.
      switch (menu.handleKey(keyCode)) {
      case 40:
        progress.resetSelection();
        Board.setEnergy(player.side, 0);
        progress.pendingMoves[player.side] = 3;
        progress.selectionMade[player.side] = true;
        SetState(5);
        break;
      case 69:
        advanceHint(6);
        progress.resetSelection();
        Board.setEnergy(player.side, 0);
        progress.pendingMoves[player.side] = 4;
        progress.fromRow[player.side] = BoardView.getCursorX();
        progress.fromCol[player.side] = BoardView.getCursorY();
        progress.selectionMade[player.side] = true;
        SetState(5);
        break;
      case 70:
        advanceHint(14);
        progress.resetSelection();
        Board.setEnergy(player.side, 0);
        progress.pendingMoves[player.side] = 6;
        progress.fromRow[player.side] = BoardView.getCursorX();
        progress.fromCol[player.side] = BoardView.getCursorY();
        progress.selectionMade[player.side] = true;
        SetState(5);
        break;
      case 71:
        advanceHint(11);
        progress.resetSelection();
        Board.setEnergy(player.side, 0);
        progress.pendingMoves[player.side] = 5;
        progress.fromRow[player.side] = BoardView.getCursorX();
        progress.fromCol[player.side] = BoardView.getCursorY();
        progress.selectionMade[player.side] = true;
        SetState(5);
        break;
      case 72:
        advanceHint(12);
        progress.resetSelection();
        Board.setEnergy(player.side, 0);
        progress.pendingMoves[player.side] = 7;
        progress.fromRow[player.side] = BoardView.getCursorX();
        progress.fromCol[player.side] = BoardView.getCursorY();
        SetState(7);
        break;
      case 73:
        advanceHint(2);
        progress.resetSelection();
        Board.setEnergy(player.side, 0);
        progress.pendingMoves[player.side] = 1;
        progress.fromRow[player.side] = BoardView.getCursorX();
        progress.fromCol[player.side] = BoardView.getCursorY();
        player.updateSelectionState();
        SetState(7);
        break;
      case 120:
        SetState(5);
        break;
      default:
        break;
      }
      break;
    case 10:
      SetState(9);
      break;
    case 17:
      player.handleCommand(keyCode, 0);
      // Select on the round result: in gameMode 2, a win above entry 0 moves to the next level,
      // and anything else returns to the mode menu. Elsewhere the reveal must reach step 8 first;
      // until then, countdown 1 ends the current step on the next frame. After that, gameMode 1
      // goes to 45, and others go to 40 for a new high score or to 19.
      if (isSelectKey(keyCode)) {
        if ((gameMode == 2)) {
          if ((progress.winner == player.side) && selectedLevel > 0) {
            selectLevel(selectedLevel + 1);
          } else {
            nextState = 19;
            SetState(3);
          }
        } else if ((step == 8)) {
          nextState = (gameMode == 1) ? 45
              : (newScoreSlot == -1 ? 19 : 40);
          SetState(3);
        } else {
          countdown = 1;
        }
      }
      break;
    case 18:
      switch (menu.handleKey(keyCode)) {
      case 5:
        SetState(19);
        break;
      case 6:
        SetState(26);
        break;
      case 7:
        SetState(34);
        break;
      case 17:
        PushState(41);
        break;
      case 122:
        PushState(37);
        break;
      case 214:
        SetState(45);
        break;
      default:
        break;
      }
      break;
    case 19:
      switch (menu.handleKey(keyCode)) {
      case 9:
        gameMode = 2;
        selectedLevel = 0;
        sideIndex = 0;
        helpBox.layout(strings.getText(32), font, canvas);
        SetState(36);
        break;
      case 10:
        gameMode = 2;
        SetState(20);
        break;
      case 11:
        gameMode = 0;
        SetState(21);
        break;
      case 120:
        SetState(18);
        break;
      case 213:
        gameMode = 1;
        SetState(49);
        break;
      default:
        break;
      }
      break;
    case 20:
      // Any non-negative result is a level id; 0 opens the first entry's text.
      if ((choice = menu.handleKey(keyCode)) >= 0) {
        selectLevel(choice);
      }
      break;
    case 21:
      switch (menu.handleKey(keyCode)) {
      case 38:
      case 39:
        SetState(22);
        break;
      case 57:
      case 58:
      case 59:
      case 60:
        SetState(23);
        break;
      case 61:
      case 62:
        SetState(24);
        break;
      case 88:
        // Map entries here take level ids 101 and above, so that they are not treated as campaign
        // levels.
        selectedLevel = 101 + mapIndex;
        // gameMode 1 enters state 11; the others load the round through state 50.
        SetState((gameMode == 1) ? 11 : 50);
        break;
      case 120:
        SetState(19);
        break;
      default:
        break;
      }
      break;
    case 22:
      switch (choice = menu.handleKey(keyCode)) {
      case 38:
      case 39:
        // Indices are taken from the offset of the item id within its group: 38 and 39 for the
        // side, 57 to 60 for the map, and 61 and 62 for the speed.
        sideIndex = choice - 38;
        SavePrefs(saveData());
        SetState(21);
        break;
      case 120:
        SetState(21);
        break;
      default:
        break;
      }
      break;
    case 23:
      switch (choice = menu.handleKey(keyCode)) {
      case 57:
      case 58:
      case 59:
      case 60:
        mapIndex = choice - 57;
        SavePrefs(saveData());
        SetState(21);
        break;
      case 120:
        SetState(21);
        break;
      default:
        break;
      }
      break;
    case 24:
      switch (choice = menu.handleKey(keyCode)) {
      case 61:
      case 62:
        speedIndex = choice - 61;
        SavePrefs(saveData());
        SetState(21);
        break;
      case 120:
        SetState(21);
        break;
      default:
        break;
      }
      break;
    case 26:
      switch (menu.handleKey(keyCode)) {
      case 20:
        SetState(27);
        break;
      case 21:
        SetState(28);
        break;
      case 22:
        SetState(29);
        break;
      case 120:
        SetState(18);
        break;
      default:
        break;
      }
      break;
    case 27:
    case 28:
      // Select pages forward and back pages backward; when no page is left that way, the help menu
      // returns.
      if ((choice = keyToChoice(keyCode)) != -1 && !scrollBox(popupBox, choice == 1)) {
        SetState(26);
      }
      break;
    case 29:
      switch (menu.handleKey(keyCode)) {
      case 23:
        SetState(30);
        break;
      case 24:
        SetState(31);
        break;
      case 25:
        SetState(32);
        break;
      case 26:
        SetState(33);
        break;
      case 120:
        SetState(26);
        break;
      default:
        break;
      }
      break;
    case 30:
    case 31:
    case 32:
    case 33:
      if ((choice = keyToChoice(keyCode)) != -1 && !scrollBox(popupBox, choice == 1)) {
        SetState(29);
      }
      break;
    case 34:
      switch (menu.handleKey(keyCode)) {
      case 12:
        PushState(35);
        break;
      case 13:
      case 14: {
        // Toggling music rebuilds the options menu, restores the cursor and scroll position, and
        // stops or starts the music to match.
        musicOn = !musicOn;
        SavePrefs(saveData());
        int scrollPos = menu.scrollPos;
        buildOptionsMenu();
        menu.setSelected(1);
        menu.scrollPos = scrollPos;
        canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
        if (!musicOn) {
          engine.stopMusic();
        }
        if (musicOn) {
          engine.playSound(strings.getResult(2));
        }
        break;
      }
      case 15:
      case 16: {
        sfxOn = !sfxOn;
        SavePrefs(saveData());
        int scrollPos = menu.scrollPos;
        buildOptionsMenu();
        menu.setSelected(2);
        menu.scrollPos = scrollPos;
        canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
        break;
      }
      case 18:
        PushState(42);
        break;
      case 19:
        PushState(37);
        break;
      case 120:
        SetState(18);
        break;
      default:
        break;
      }
      break;
    case 35:
      if (isSelectKey(keyCode)) {
        SetState(34);
      } else {
        messageBox.handleKey(keyCode);
      }
      break;
    case 36:
      // Select pages forward; past the last page, state 36 returns to the battle menu or loads the
      // round.
      if (isSelectKey(keyCode) && !scrollBox(helpBox, true)) {
        if ((PeekState(1) == 6)) {
          PopState();
        } else {
          SetState(50);
        }
      }
      break;
    case 37:
    case 38:
      // Only items 36 and 37 record a choice and close the menu; any other result leaves it open,
      // since break dispatch skips PopState.
      switch (menu.handleKey(keyCode)) {
      case 36:
        confirmChoice = 36;
        break;
      case 37:
        confirmChoice = 37;
        break;
      default:
        break dispatch;
      }
      PopState();
      break;
    case 40:
      handleDialog(keyCode);
      break;
    case 41:
      if (keyToChoice(keyCode) != -1) {
        // With roundCount 5 the last reveal step is 9. A key at that step closes the table, going
        // on to the mode menu if it sat on the name dialog; at earlier steps a key ends the
        // current step at once.
        if (step == (roundCount << 1) - 1) {
          PopState();
          if (PeekState(0) == 40) {
            SetState(19);
          }
        } else {
          countdown = 1;
        }
      }
      break;
    case 42:
      // Choices above 0 are language items. A choice of 0 or a negative code leaves the menu
      // open.
      if ((choice = menu.handleKey(keyCode)) > 0) {
        language = choice - 1;
        SavePrefs(saveData());
        strings.languageIndex = language;
        if (plugin != null) {
          MenuController.layoutMenu();
        }
        // The name dialog's label item is resized and refilled with text 8 in the new language.
        dialog.findItemById(2).width = font.textWidth(strings.getText(8)) + 2;
        dialog.findItemById(2).setText(strings.getText(8));
        PopState();
      }
      break;
    case 43:
      PopState();
      break;
    case 51:
      SetState(54);
      break;
    case 54:
      if (isSelectKey(keyCode)) {
        SetState(52);
      }
      break;
    default:
      if (plugin != null) {
        plugin.handleInput(keyCode);
      }
      break;
    }
    // Every dispatched key refreshes the hint, because menu moves change the selected index that
    // the state 21 hint depends on.
    updateMessage();
    return false;
  }

  /**
   * Called every frame with the elapsed milliseconds.
   */
  public final void updateFrame(int msElapsed) {
    // After the 1000 ms delay set in onShow, the whole screen is redrawn once.
    if (delay > 0) {
      delay -= msElapsed;
      if (delay <= 0) {
        canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
        delay = 0;
      }
    }
    // While resources load, only the progress bar strip at the bottom is marked for redraw.
    if (engine.getLoadProgress() != 100) {
      int barHeight = font.lineAdvance() + 3;
      int barY = canvas.bottom - barHeight;
      canvas.addClipRect(0, barY, canvas.width, barHeight);
      return;
    }
    scrollMessage(msElapsed);
    // Once a pause request has reached the battle menu, the whole screen is redrawn once and the
    // flag is cleared.
    if (pauseRequested && (PeekState(0) == 6)) {
      canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
      pauseRequested = false;
    }
    switch (PeekState(0)) {
    case 1:
    case 2:
    case 51:
      if (timer > 0) {
        timer -= msElapsed;
        if (timer <= 0) {
          timer = 0;
          // State 1 leads to 2, and 2 leads to 51 when its two sprites are too tall to stack, or
          // straight to 54 otherwise.
          switch (PeekState(0)) {
          case 1:
            SetState(2);
            break;
          case 2:
            if (strings.getSprite(1).imageHeight + strings.getSprite(2).imageHeight > canvas.bottom) {
              SetState(51);
            } else {
              SetState(54);
            }
            break;
          case 51:
            SetState(54);
            break;
          default:
            break;
          }
        }
      }
      break;
    case 40:
      dialog.refreshAll(msElapsed);
      break;
    case 41:
    case 46:
      // Table reveal: each step ends when countdown runs out; odd steps then hold 4000 ms and even
      // steps 1000 ms. The step stops at 2 × roundCount − 1, step 9 for five rows, which
      // drawHighScores shows at full brightness.
      if (countdown > 0) {
        countdown -= msElapsed;
        if (countdown <= 0) {
          countdown = 0;
          step++;
          if (step == (roundCount << 1)) {
            step--;
          }
        }
      }
      if (countdown == 0) {
        countdown = ((step % 2) == 1) ? 4000 : 1000;
      }
      canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
      break;
    case 5:
    case 6:
    case 7:
    case 8:
      // A pause request turns into the battle menu. Outside gameMode 1 the battle menu freezes
      // play; otherwise board timers and both views run, and for a view in mode 1 updateFrame
      // calls playComputerTurn.
      if (pauseRequested) {
        SetState(6);
        break;
      }
      if ((gameMode != 1) && (PeekState(0) == 6)) {
        break;
      }
      progress.tickTimers(msElapsed);
      for (int i = 0; i < 2; i++) {
        players[i].updateFrame(msElapsed);
        if (players[i].mode == 1) {
          players[i].playComputerTurn(i);
        }
      }
      // The round ends when the board reports paused during state 5 and neither side has energy or
      // a pending selection.
      if (Board.isPaused() && (PeekState(0) == 5)
          && Board.getEnergy(0) == 0
          && Board.getEnergy(1) == 0 && !progress.selectionMade[0]
          && !progress.selectionMade[1]) {
        SetState(17);
      }
      break;
    case 9:
    case 10:
    case 17:
      // Result states keep the board and the local view running while the score table is revealed.
      progress.tickTimers(msElapsed);
      player.updateFrame(msElapsed);
      // the score table is revealed step by step
      if (gameMode != 2 && step < 8) {
        if (countdown > 0) {
          countdown -= msElapsed;
          if (countdown <= 0) {
            countdown = 0;
            step++;
            // An even step adds the whole term just shown to scoreBase and resets scoreAnim, so
            // the running total never counts a term twice.
            switch (step) {
            case 2:
              scoreAnim[0] = 0;
              scoreBase[0] += progress.points[0] * 100;
              scoreAnim[1] = 0;
              scoreBase[1] += progress.points[1] * 100;
              break;
            case 4:
              scoreAnim[0] = 0;
              scoreBase[0] += progress.captures[0] * 300;
              scoreAnim[1] = 0;
              scoreBase[1] += progress.captures[1] * 300;
              break;
            case 6:
              scoreAnim[0] = 0;
              scoreBase[0] += progress.placed[0] * 400;
              scoreAnim[1] = 0;
              scoreBase[1] += progress.placed[1] * 400;
              break;
            case 8:
              scoreAnim[0] = 0;
              scoreBase[0] += progress.tally[0] * 1000;
              scoreAnim[1] = 0;
              scoreBase[1] += progress.tally[1] * 1000;
              break;
            default:
              break;
            }
          }
          if (countdown == 0) {
            countdown = ((step % 2) == 1) ? 4000 : 1000;
          } else {
            // Odd steps grow one term from 0 to its full value over 4000 ms. For example, 6 points
            // give 600, and with 1000 ms left in step 1 the bar shows 600 × 3000 / 4000 = 450.
            // Steps 1, 3, 5 and 7 handle points, captures, placed and tally.
            switch (step) {
            case 1:
              scoreAnim[0] = progress.points[0] * 100 * (4000 - countdown) / 4000;
              scoreAnim[1] = progress.points[1] * 100 * (4000 - countdown) / 4000;
              break;
            case 3:
              scoreAnim[0] = progress.captures[0] * 300 * (4000 - countdown) / 4000;
              scoreAnim[1] = progress.captures[1] * 300 * (4000 - countdown) / 4000;
              break;
            case 5:
              scoreAnim[0] = progress.placed[0] * 400 * (4000 - countdown) / 4000;
              scoreAnim[1] = progress.placed[1] * 400 * (4000 - countdown) / 4000;
              break;
            case 7:
              scoreAnim[0] = progress.tally[0] * 1000 * (4000 - countdown) / 4000;
              scoreAnim[1] = progress.tally[1] * 1000 * (4000 - countdown) / 4000;
              break;
            default:
              break;
            }
          }
        }
        canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
      }
      break;
    case 54:
      // Here the timer counts up from −3000, which gives 4000 ms before the first scroll and 1000
      // ms between scrolls after that (scrollForward returns false when it scrolled). When the text
      // can no longer scroll, the state moves to 52 after 3000 ms more.
      timer += msElapsed;
      if (timer > 1000) {
        if (!messageBox.scrollForward()) {
          canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
          timer = 0;
          break;
        }
        if (timer > 3000) {
          SetState(52);
        }
      }
      break;
    default:
      if (plugin != null) {
        plugin.update(msElapsed);
      }
      break;
    }
  }

  /**
   * Draws a popup text panel. The header height matches layoutPopup, so the box text lines up
   * under the title. stateX and stateY pick one icon frame, or −1 draws the whole sprite.
   */
  private void drawPanelText(int text_id, TileSheet stateBackground, int stateX, int stateY) {
    int top = Math.max(null == stateBackground ? font
        .lineAdvance() : stateBackground.imageHeight,
        font.lineAdvance())
        + pad * 3;
    drawPanel(pad, top, canvas.width - (pad << 1), canvas.bottom - top - pad,
        text_id, null, stateBackground, stateX, stateY, true);
    popupBox.paint();
  }

  /**
   * Fills the screen dark, then draws sprite 3 at the origin when it is loaded.
   */
  public static void drawBackground() {
    canvas.setRgb(11, 11, 11);
    canvas.fillClipRects(0, 0, canvas.width, canvas.bottom);
    if (null != strings.getSprite(3)) {
      canvas.drawSprite(strings.getSprite(3), 0, 0);
    }
  }

  /**
   * Draws the score table of state 41 one row at a time. Row j is roundCount − 1 − step / 2, so
   * rows appear from last place up to first.
   */
  public final void drawHighScores(String[] names, int[] scores) {
    // onlineList is true only when roundCount is 10. It then uses title 214, three line heights, a
    // two-digit rank prefix for the width, and a footer with plugin.rank and playerName.
    boolean onlineList = (roundCount == 10);
    int lines = onlineList ? 3 : 2;
    int w = 0;
    for (int i = 0; i < roundCount; i++) {
      if ((font.textWidth(names[i])) > w) {
        w = (font.textWidth(names[i]));
      }
    }
    int textWidth = w + font.textWidth(onlineList ? "#10 " : "#0 ");
    int boxWidth = (pad << 1) + Math.max(textWidth,
        font.textWidth(strings.getText(onlineList ? 214 : 17)));
    int h = font.lineAdvance() * lines + pad * (lines + 1);
    int x = canvas.width >> 1;
    int y = ((canvas.bottom >> 1) - font.lineAdvance()) - pad;
    w = Math.min(boxWidth,
        canvas.width - (pad << 1) - 2);
    if (onlineList) {
      h += pad;
    }
    font.color = 16777215;
    drawBackground();
    drawPanel(x - (w >> 1), y, w, h, onlineList ? 214 : 17, null, null, -1, -1, true);
    int brightness;
    // Even steps fade a row in during the last 500 ms of a 1000 ms step. Odd steps keep it at full
    // brightness until the last 500 ms of 4000, then fade it out. Below 55 the row is skipped, and
    // the final step stays at 255.
    if (step < (roundCount << 1) - 1) {
      brightness = countdown * 255 / 500;
      if (countdown >= 500) {
        brightness = 255;
      }
      if ((step % 2) == 0) {
        brightness = 255 - brightness;
      }
    } else {
      brightness = 255;
    }
    if (brightness >= 55) {
      font.color = Painter.packRgb(brightness, brightness, brightness);
      if (step < (roundCount << 1)) {
        int j = (roundCount - 1 - (step >> 1));
        int lineY = y + pad;
        font.draw(canvas, (new StringBuffer().append("#").append(j + 1).append(" ").append(names[j])).toString(),
            x, lineY, 2);
        lineY += font.lineAdvance() + pad;
        font.draw(canvas, String.valueOf(scores[j]), x, lineY, 2);
      }
    }
    if (plugin != null && onlineList) {
      font.color = 16777215;
      int lineY = ((canvas.bottom) >> 1) - font.lineAdvance() + (font.lineAdvance() + pad) * (lines - 1);
      canvas.setColor(Painter.packRgb(123, 225, 255));
      canvas.drawHorizontalLine(lineY, (x - (w >> 1)) - 1, w + 1);
      lineY += (pad << 1);
      font.draw(canvas, (new StringBuffer().append("#").append(plugin.rank).append(" ").append(playerName)).toString(),
          x, lineY, 2);
    }
  }

  /**
   * Draws the current state, then the message bar over it.
   */
  public final void paintGame() {
    // Loading screen: the bar width grows with progress. For example, 50 percent on a 176-pixel
    // canvas fills (174 × 50) / 100 = 87 pixels inside the one-pixel outline.
    if (engine.getLoadProgress() < 100) {
      int barHeight = font.lineAdvance() + 3;
      int barY = canvas.bottom - barHeight;
      int progressWidth = canvas.width;
      canvas.setColor(0);
      canvas.fillClipRects(0, 0, progressWidth, canvas.bottom - barHeight);
      canvas.setColor(0);
      canvas.fillClipRects(0, barY, progressWidth, barHeight);
      canvas.setRgb(123, 225, 255);
      canvas.drawRectOutline(0, barY, progressWidth, barHeight);
      canvas.setRgb(39, 71, 80);
      canvas.fillClipRects(1, barY + 1,
          ((progressWidth - 2) * engine.getLoadProgress()) / 100,
          barHeight - 2);
      font.draw(canvas, strings.getText(34), (canvas.width >> 1), (barY + 3), 2);
      return;
    }
    switch (PeekState(0)) {
    case 1:
      canvas.setRgb(37, 44, 43);
      canvas.fillClipRects(0, 0, canvas.width, canvas.bottom);
      canvas.drawSpriteCentered(strings.getSprite(0));
      break;
    case 2: {
      TileSheet youWin = strings.getSprite(1);
      TileSheet yourTurn = strings.getSprite(2);
      canvas.setColor(0x00FFFFFF);
      canvas.fillClipRects(0, 0, canvas.width, canvas.bottom);
      if ((youWin.imageHeight + yourTurn.imageHeight) > canvas.bottom) {
        canvas.drawSpriteCentered(youWin);
      } else {
        // The spare height is split into three equal gaps. With bottom 208 and sprite heights 60
        // and 40, each gap is 36, so the first sprite sits at 36 and the second ends 36 above the
        // bottom.
        int elmY = ((canvas.bottom - youWin.imageHeight - yourTurn.imageHeight) / 3);
        canvas.drawSprite(youWin, (canvas.width - youWin.imageWidth) >> 1, elmY);
        canvas.drawSprite(yourTurn, (canvas.width - yourTurn.imageWidth) >> 1,
            canvas.bottom - yourTurn.imageHeight - elmY);
      }
      break;
    }
    // Loading states draw nothing of their own.
    case 3:
    case 50:
    case 52:
      break;
    case 5:
    case 7:
    case 9:
      player.updateZoom();
      break;
    case 6:
      player.updateZoom();
      drawWindow(38 + player.side);
      break;
    case 8:
      player.updateZoom();
      drawWindow(74);
      break;
    case 10:
      player.drawFrame();
      break;
    case 17:
      player.updateZoom();
      // gameMode 2 result: one panel titled 108 or 109 depending on whether the local side won,
      // holding winner text 116 or 117.
      if ((gameMode == 2)) {
        int winner = progress.winner;
        int boxWidth = (pad << 1)
            + Math.max(font.textWidth(strings
                .getText(progress.winner == 0 ? 116 : 117)), (font
                .textWidth(strings
                    .getText(progress.winner == player.side ? 108 : 109))));
        int boxHeight = font.lineAdvance() + pad;
        drawPanel(((canvas.width - boxWidth) >> 1) - pad, ((canvas.bottom
            - boxHeight) >> 1) - pad, boxWidth + (pad << 1), boxHeight + (pad << 1),
            progress.winner == player.side ? 108 : 109, null, null, -1, -1, true);
        font.draw(canvas, strings.getText(winner == 0 ? 116 : 117), (canvas.width >> 1),
            (canvas.bottom - boxHeight) >> 1, 2);
      } else {
        // The table only ever grows, to fit the heading texts.
        tableWidth = Math.max(tableWidth, (pad << 1) + font.textWidth(strings.getText(112)));
        tableWidth = Math.max(tableWidth, (pad << 1) + font.textWidth(strings.getText(113)));
        tableWidth = Math.max(tableWidth, (pad << 1) + font.textWidth(strings.getText(115)));
        tableWidth = Math.max(tableWidth, (pad << 1) + font.textWidth(strings.getText(116)));
        tableWidth = Math.max(tableWidth, (pad << 1) + font.textWidth(strings.getText(117)));
        int yBoxHeight = (pad << 3) + (font.lineAdvance() * 3);
        // The bars leave room on the right for a six-digit total and both pads.
        int barWidth = tableWidth - font.textWidth("000000") - (pad << 1);
        int boxX = ((canvas.width - tableWidth) >> 1);
        int boxY = ((canvas.bottom - yBoxHeight + font.lineAdvance()
            + (pad << 1)) >> 1);
        font.color = 16777215;
        drawPanel(boxX, boxY, tableWidth, yBoxHeight, 47, null,
            null, -1, -1, true);
        int barOffset = (font.lineAdvance() << 1) + (pad * 6);
        drawScoreBar(tableWidth, boxX, boxY + yBoxHeight - barOffset, barWidth, 0);
        barOffset = font.lineAdvance() + (pad * 3);
        drawScoreBar(tableWidth, boxX, boxY + yBoxHeight - barOffset, barWidth, 1);
        int brightness;
        // Same fade rule as drawHighScores, with step 8 as the final full-brightness step. The
        // heading follows the term being counted, then names the winner.
        if (step < 8) {
          brightness = countdown * 255 / 500;
          if (countdown >= 500) {
            brightness = 255;
          }
          if ((step % 2) == 0) {
            brightness = 255 - brightness;
          }
        } else {
          brightness = 255;
        }
        if (brightness >= 55) {
          font.color = Painter.packRgb(brightness, brightness, brightness);
          String textBuff;
          if (step < 2) {
            textBuff = strings.getText(112);
          } else if (step >= 2 && step < 4) {
            textBuff = strings.getText(113);
          } else if (step >= 4 && step < 6) {
            textBuff = strings.getText(114);
          } else if (step >= 6 && step < 8) {
            textBuff = strings.getText(115);
          } else {
            textBuff = strings.getText(116 + progress.winner);
          }
          font.draw(canvas, textBuff, (boxX + (tableWidth >> 1)), (boxY + pad), 2);
        }
      }
      break;
    case 18:
      drawBackground();
      drawWindow(4);
      break;
    case 19:
      drawBackground();
      drawWindow(5);
      break;
    case 20: {
      // The panel height covers at most five rows, matching the menu height in state 20.
      int itemCount = Math.min(progressLevel + 2, 16);
      int panelHeight = (menuFont.lineAdvance() + 2) * Math.min(itemCount, 5);
      drawBackground();
      drawPanel(menu.x, menu.y, menu.width, panelHeight, 10, null, null, -1, -1, true);
      menu.draw();
      break;
    }
    case 21:
      drawBackground();
      drawWindow(83);
      break;
    case 22:
      drawBackground();
      drawWindow(84);
      break;
    case 23:
      drawBackground();
      drawWindow(85);
      break;
    case 24:
      drawBackground();
      drawWindow(86);
      break;
    case 26:
      drawBackground();
      drawWindow(6);
      break;
    case 27:
      drawPanelText(20, null, -1, -1);
      break;
    case 28:
      drawPanelText(21, null, -1, -1);
      break;
    case 29:
      drawBackground();
      drawWindow(22);
      break;
    case 30:
      drawPanelText(23, strings.getSprite(13), 0, 0);
      break;
    case 31:
      drawPanelText(24, strings.getSprite(13), 0, 1);
      break;
    case 32:
      drawPanelText(25, strings.getSprite(10), -1, -1);
      break;
    case 33:
      drawPanelText(26, strings.getSprite(23), -1, -1);
      break;
    case 34:
      drawBackground();
      drawWindow(7);
      break;
    case 35: {
      int top = font.lineAdvance() + (pad * 3);
      drawPanel(0, top, canvas.width, (canvas.bottom) - top,
          12, null, null, -1, -1, true);
      messageBox.paint();
      break;
    }
    case 36: {
      int top = font.lineAdvance() + (pad * 3);
      drawPanel(0, top, canvas.width, (canvas.bottom) - top,
          -1, strings.getText(67), null, -1, -1, true);
      helpBox.paint();
      break;
    }
    case 37:
      drawBackground();
      drawWindow(56);
      break;
    // The name entry box spans from above item 1 to below item 2. In layout 0, title text 63 is
    // drawn inside the box without a title bar; other layouts show title bar 63 with text 82
    // inside.
    case 40: {
      MenuItem enterName = dialog.findItemById(1);
      int boxHeight = dialog.findItemById(2).y
          + dialog.findItemById(2).height - enterName.y
          + font.lineAdvance() + (pad * 3)
          + (Dialog.getPadding() << 1);
      int boxX = enterName.x - Dialog.getPadding() - pad;
      int boxY = enterName.y - Dialog.getPadding() - font.lineAdvance()
          - (pad << 1);
      int boxWidth = Math.max(
          (enterName.width + (Dialog.getPadding() << 1) + (pad << 1)), font
              .textWidth(strings.getText(63)) + (pad << 1));
      drawBackground();
      font.color = 16777215;
      drawPanel(boxX, boxY, boxWidth, boxHeight, layoutMode == 0 ? -1 : 63,
          null, null, -1, -1, true);
      font.draw(canvas, strings.getText(layoutMode == 0 ? 63 : 82), (enterName.x), (enterName.y
          - Dialog.getPadding() - font.lineAdvance() - pad),
          0);
      canvas.drawBevelBox((enterName.x - 1), (enterName.y - 1),
          (enterName.width + 2), (enterName.height + 2), Painter
              .packRgb(50, 50, 50), true);
      MenuItem secondItem = dialog.findItemById(2);
      canvas.drawBevelBox((secondItem.x - 1), (secondItem.y - 1),
          (secondItem.width + 2), (secondItem.height + 2), Painter
              .packRgb(50, 50, 50), false);
      dialog.paint();
      break;
    }
    case 41:
      drawHighScores(highNames,
          highScores);
      break;
    case 42:
      canvas.setRgb(70, 70, 70);
      canvas.fillClipRects(0, 0, canvas.width, canvas.bottom);
      drawWindow(1);
      break;
    case 43:
      drawTiled(statusBox.x - pad, statusBox.y - pad, statusBox.width
          + (pad << 1), statusBox.lineCount * font.lineAdvance()
          + (pad << 1), 22, true);
      statusBox.paint();
      break;
    case 51:
      canvas.setColor(0x00FFFFFF);
      canvas.fillClipRects(0, 0, canvas.width, canvas.bottom);
      canvas.drawSpriteCentered(strings.getSprite(2));
      break;
    case 54:
      canvas.setColor(0x00000000);
      canvas.fillClipRects(0, 0, canvas.width, canvas.bottom);
      messageBox.paint();
      break;
    default:
      if (plugin != null) {
        MenuController.drawState(PeekState(0));
      }
      break;
    }
    // The top row, chosen by isLarge, appears only during play states 5 to 8, while the bottom bar
    // gets its own tiled strip. scrollOffset >> 16 gives the whole-pixel offset, and messageRest
    // continues right after message.
    if (message.length() > 0) {
      if (messageY == pad) {
        // the message at the top is only shown during play
        if ((PeekState(0) == 5) || (PeekState(0) == 8)
            || (PeekState(0) == 6) || (PeekState(0) == 7)) {
          font.draw(canvas, message, (scrollOffset >> 16) + pad, messageY
              + pad, 0);
          if (message.length() > 0 && messageRest.length() > 0) {
            font
                .draw(canvas, messageRest,
                    ((scrollOffset >> 16)) + pad + font.textWidth(message),
                    messageY + pad, 0);
          }
        }
      } else {
        drawTiled(0, messageY, canvas.width, (pad << 1)
            + font.lineAdvance(), 22, true);
        font.draw(canvas, message, (scrollOffset >> 16) + pad, messageY + pad, 0);
        if (message.length() > 0 && messageRest.length() > 0) {
          font.draw(canvas, messageRest, ((scrollOffset >> 16))
              + pad + font.textWidth(message), messageY + pad,
              0);
        }
      }
    }
  }

  /**
   * Draws a framed body with an optional title bar above it. The header height is the larger of
   * the icon height and one line, and the title baseline is lowered by half the extra height. For
   * example, with icon height 20, line height 12 and pad 2, the header is 20 and the baseline sits
   * 4 + 20 − 4 = 20 above py. A title wider than the body widens both. The icon is drawn at the
   * header's left, as frame (stateX, stateY), or whole when either is −1.
   */
  public final void drawPanel(int px, int py, int pWidth, int bgHeight, int text_id1, String text, TileSheet stateBackground, int stateX, int stateY, boolean paneled) {
    int fontLineAdvance = Math.max(null == stateBackground ? font.lineAdvance()
        : stateBackground.imageHeight, font.lineAdvance());
    int yDifBaseLineNew = (pad << 1) + fontLineAdvance
        - (null == stateBackground ? 0 :
            ((fontLineAdvance - font.lineAdvance()) >> 1));
    // title bar above the panel
    if (text_id1 >= 0 || text != null) {
      pWidth = Math.max(pWidth, font.textWidth(text_id1 == -1 ? text : strings.getText(text_id1)) + (pad << 1));
      drawTiled((px - pad), py - (pad * 3) - fontLineAdvance,
          pWidth + (pad << 1), fontLineAdvance + (pad << 1),
          paneled ? 22 : -1, true);
      font.draw(canvas, (text_id1 == -1 ? text : strings.getText(text_id1)), (px) + ((pWidth + pad) >> 1), (py) - yDifBaseLineNew, 2);
    }
    drawTiled((px) - pad, (py) - pad - 1,
        pWidth + (pad << 1), bgHeight + (pad << 1) + 1, paneled ? 22 : -1, true);
    if (null != stateBackground) {
      if (stateX != -1 && stateY != -1) {
        canvas.drawSpriteFrame(stateBackground,
            px,
            (py) - (pad << 1) - fontLineAdvance, stateX, stateY);
        return;
      }
      canvas.drawSprite(stateBackground,
          px,
          (py) - (pad << 1) - fontLineAdvance);
    }
  }

  /**
   * Covers a rectangle with sprite panel as tiles: full tiles first, then clipped tiles along the
   * right column, the bottom row and the corner. For example, 100 by 50 with a 16 by 16 tile gives
   * 6 by 3 full tiles, a 4-pixel right strip and a 2-pixel bottom strip. Without that sprite it
   * draws an outline, panel −1 draws no fill, and mark adds an outline on top.
   */
  private static void drawTiled(int px, int py, int bgWidth, int bgHeight, int panel, boolean mark) {
    if (panel != -1) {
      TileSheet stateBackground;
      if ((stateBackground = strings.getSprite(panel)) != null) {
        int cx = bgWidth / stateBackground.imageWidth;
        int cy = bgHeight / stateBackground.imageHeight;
        // drawing tiles
        for (int y = 0; y < cy; y++) {
          for (int x = 0; x < cx; x++) {
            canvas
                .drawSprite(stateBackground, px + x
                    * stateBackground.imageWidth, py + y * stateBackground.imageHeight);
          }
        }
        // drawing rightmost borders
        int d = bgWidth - (cx * stateBackground.imageWidth);
        for (int y = 0; y < cy; y++) {
          canvas.drawSpriteClipped(stateBackground, px + cx
              * stateBackground.imageWidth, py + y * stateBackground.imageHeight, d,
              stateBackground.imageHeight, 0, 0);
        }
        // drawing bottom borders
        int e = bgHeight - (cy * stateBackground.imageHeight);
        for (int x = 0; x < cx; x++) {
          canvas.drawSpriteClipped(stateBackground, px + x * stateBackground.imageWidth, py + cy * stateBackground.imageHeight, stateBackground.imageWidth, e, 0, 0);
        }
        // drawing the bottom right corner
        canvas
            .drawSpriteClipped(stateBackground, px + cx
                * stateBackground.imageWidth, py + cy
                * stateBackground.imageHeight, d, e, 0, 0);
      } else {
        canvas.setColor(Painter.packRgb(39, 71, 80));
        canvas.drawRectOutline(px, py, bgWidth, bgHeight);
      }
    }
    if (mark) {
      canvas.setColor(Painter.packRgb(123, 225, 255));
      canvas.drawRectOutline(px, py, bgWidth, bgHeight);
    }
  }

  /**
   * Fills one side's bar in proportion to its shown total over score, the winner's total, so the
   * winner's bar ends full. A score of 0 leaves the bar empty instead of dividing. The label shows
   * the current term as count x weight, and the total is drawn near the table's right edge.
   */
  private void drawScoreBar(int tableW, int barX, int barY, int barWidth, int index) {
    int fillable = (0 == score) ?
        score : ((scoreAnim[index] + scoreBase[index]) * barWidth / score);
    canvas.setColor(Board.pickColor(index, false, true));
    canvas.fillClipRects(barX, barY, fillable, font.lineAdvance() + (pad << 1));
    canvas.setColor(16777215);
    canvas.drawRectOutline(barX, barY, barWidth, font.lineAdvance() + (pad << 1));
    if (step < 2) {
      font.draw(canvas, new StringBuffer()
          .append(progress.points[index]).append("x").append(100)
          .toString(), barX + (barWidth >> 1), barY + pad, 2);
    } else if (step >= 2 && step < 4) {
      font
          .draw(canvas, new StringBuffer().append(progress.captures[index])
              .append("x").append(300).toString(), barX + (barWidth >> 1),
              barY + pad, 2);
    } else if (step >= 4 && step < 6) {
      font
          .draw(canvas, new StringBuffer().append(progress.placed[index])
              .append("x").append(400).toString(), barX + (barWidth >> 1),
              barY + pad, 2);
    } else if (step >= 6 && step < 8) {
      font
          .draw(canvas, new StringBuffer().append(progress.tally[index]).append("x").append(1000).toString(),
              barX + (barWidth >> 1), barY + pad, 2);
    }
    font.draw(canvas, String.valueOf(scoreAnim[index]
        + scoreBase[index]), barX + tableW - pad, barY + pad, 1);
  }

  /**
   * Sets up both views for a round; side is the local side and (side + 1) & 1 the other, so 0 and
   * 1 swap. The local view is created once and attached again afterwards. With standAlone, the
   * other view is a plugin view in mode 2 shown through the overlay; otherwise it is a mode 1 view
   * that updateFrame drives. The level starts with the other side as current player, and starter
   * is passed to resetGame.
   */
  private void startRound(int side, int starter, boolean standAlone) {
    int firstPlayer = side;
    int secondPlayer = (side + 1) & 1;
    if (player == null) {
      player = new BoardView(standAlone ? plugin : null, 0, firstPlayer,
          engine, canvas, strings, progress, this);
    } else {
      player.attach(standAlone ? plugin : null, firstPlayer);
    }
    players[firstPlayer] = player;
    message = "";
    hintIndex = -1;
    progress.blinkTimer = 0;
    progress.goalRow = -1;
    progress.goalCol = -1;
    if (standAlone) {
      players[secondPlayer] = new BoardView(plugin, 2, secondPlayer,
          engine, canvas, strings, progress, this);
      MenuController.setOverlay(player, players[secondPlayer]);
    } else {
      players[secondPlayer] = new BoardView(null, 1, secondPlayer, engine,
          canvas, strings, progress, this);
      otherPlayer = players[secondPlayer];
      BoardView.resetState();
    }
    progress.startLevel(selectedLevel, secondPlayer);
    progress.currentPlayer = secondPlayer;
    progress.resetGame(starter);
    player.centerView(false);
  }

  /**
   * Draws text stringIndex in a small panel, centred on screen when x is −1, otherwise centred on
   * (x, y) and pushed back inside the screen edges. For example, on a 176-pixel canvas with text
   * 100 wide, pad 2 and x 150, the right edge would be 202, so vx moves left by 28 to 122 and the
   * box spans 70 to 174.
   */
  public final void drawCenteredText(int stringIndex, int x, int y, boolean drawIntro, boolean framed) {
    if (drawIntro) {
      drawBackground();
    }
    int w = font.textWidth(strings.getText(stringIndex));
    int h = font.lineAdvance();
    int vx, vy;
    if (x == -1) {
      vx = canvas.width >> 1;
      vy = (canvas.bottom - h) >> 1;
    } else {
      vx = x;
      vy = y;
    }
    int s;
    y = vy;
    // keep the box inside the screen
    if ((s = (vx - pad - (w >> 1) + w + (pad << 1))) > canvas.width) {
      vx -= (s - canvas.width) + pad;
    }
    if ((s = (vx - pad - (w >> 1))) < 0) {
      vx -= (s - pad);
    }
    drawPanel(vx - pad - (w >> 1), y - pad, w + (pad << 1), h + (pad << 1), -1, null,
        null, -1, -1, framed);
    font.draw(canvas, strings.getText(stringIndex), vx, y, 2);
  }

  /**
   * Replaces the other side's view with a fresh mode 1 view and sets gameMode back to 0.
   */
  public final void resetRound() {
    BoardView.clearOpponent();
    players[player.enemySide()] = new BoardView(null, 1, player.enemySide(),
        engine, canvas, strings, progress, this);
    otherPlayer = players[player.enemySide()];
    gameMode = 0;
  }

  /**
   * Called when a requested resource group has loaded; only groups of strings are handled.
   */
  public final void onScreenChanged(ResourceGroup pack, int group) {
    // Group 0 asks for a language first when none has been picked and more than one is offered.
    // Group 2 leads to the main menu through state 3. Group 3 enters whatever nextState was stored
    // before loading. Group 4 starts the round.
    if (pack == strings) {
      canvas.addClipRect(0, 0, canvas.width, canvas.bottom);
      if (group == 0) {
        if (extended) {
          if (language == -1 && strings.languageCount > 1) {
            PushState(42);
            return;
          }
          engine.showScreen(strings, 1);
          return;
        }
        engine.showScreen(strings, 1);
        return;
      }
      if (group == 1) {
        SetState(1);
      } else if (group == 2) {
        // Sprite 13 is the icon of popups 30 and 31, where drawPanelText picks frames (0,0) and
        // (0,1) from this grid.
        strings.getSprite(13).setTileGrid(2, 2);
        TileSheet sheet;
        if ((sheet = strings.getSprite(21)) != null) {
          sheet.setTileGrid(2, 1);
        }
        nextState = 18;
        SetState(3);
      } else if (group == 3) {
        SetState(nextState);
      } else if (group == 4) {
        // Round sprites get their tile grids before state 4 starts the round; sprite 16 gets a
        // different grid depending on whether sprite 17 is loaded.
        TileSheet first;
        if ((first = strings.getSprite(17)) != null) {
          first.setTileGrid(4, 4);
          TileSheet second;
          if ((second = strings.getSprite(16)) != null) {
            second.setTileGrid(4, 4);
          }
        } else {
          TileSheet second;
          if ((second = strings.getSprite(16)) != null) {
            second.setTileGrid(8, 4);
          }
        }
        strings.getSprite(4).setTileGrid(10, 1);
        strings.getSprite(9).setTileGrid(2, 1);
        strings.getSprite(18).setTileGrid(7, 2);
        strings.getSprite(8).setTileGrid(4, 4);
        TileSheet optional;
        if ((optional = strings.getSprite(12)) != null) {
          optional.setTileGrid(2, 2);
        }
        strings.getSprite(11).setTileGrid(2, 1);
        strings.getSprite(7).setTileGrid(2, 1);
        strings.getSprite(6).setTileGrid(4, 1);
        SetState(4);
        // A pause requested while loading sends the new round straight to the battle menu.
        if (pauseRequested) {
          SetState(6);
        }
      }
    }
  }

  /**
   * Restores defaults and saves at once: high scores 10000, 9000, 8000, 7000 and 6000 with names
   * from texts 50 to 54, music and sound on, no language picked and no levels unlocked beyond the
   * first.
   */
  private void resetSettings() {
    saveMagic = -1341456374;
    language = -1;
    musicOn = true;
    sfxOn = true;
    progressLevel = 0;
    for (int i = 0; i < 5; i++) {
      highScores[i] = 10000 - (i * 1000);
      highNames[i] = strings.getText(50 + i);
    }
    playerName = "MYNAME";
    enteredName = "MYNAME";
    sideIndex = 0;
    mapIndex = 0;
    speedIndex = 0;
    SavePrefs(saveData());
  }

  /**
   * Reads the settings in exactly the order saveData writes them: magic, language, music and
   * sound flags, progress byte, five score and name pairs, two names, then the side, map and
   * speed indices. Any field added, removed or moved must change both methods together, or older
   * data will load into the wrong fields.
   */
  private void loadSettings(byte[] data) {
    // No stored data means a first start, so defaults are written.
    if (data == null) {
      resetSettings();
      return;
    }
    ByteArrayInputStream bis = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bis);
    // A read failure ends loading quietly: fields already read keep their new values, and the rest
    // keep what they had.
    try {
      int i;
      saveMagic = dis.readInt();
      // Data whose first int differs from the constant is replaced by defaults.
      if (saveMagic != -1341456374) {
        resetSettings();
        return;
      }
      language = dis.readInt();
      musicOn = dis.readBoolean();
      sfxOn = dis.readBoolean();
      progressLevel = dis.readByte();
      for (i = 0; i < 5; i++) {
        highScores[i] = dis.readInt();
        highNames[i] = dis.readUTF();
      }
      playerName = dis.readUTF();
      enteredName = dis.readUTF();
      sideIndex = dis.readInt();
      mapIndex = dis.readInt();
      speedIndex = dis.readInt();
    } catch (Exception e) {
    }
  }

  /**
   * Writes the settings in the order loadSettings reads them. progressLevel goes out as a single
   * byte, enough for levels up to 16. If writing fails, the bytes written so far are returned.
   */
  public final byte[] saveData() {
    ByteArrayOutputStream bop = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bop);
    try {
      int i;
      dos.writeInt(saveMagic);
      dos.writeInt(language);
      dos.writeBoolean(musicOn);
      dos.writeBoolean(sfxOn);
      dos.writeByte(progressLevel);
      for (i = 0; i < 5; i++) {
        dos.writeInt(highScores[i]);
        dos.writeUTF(highNames[i]);
      }
      dos.writeUTF(playerName);
      dos.writeUTF(enteredName);
      dos.writeInt(sideIndex);
      dos.writeInt(mapIndex);
      dos.writeInt(speedIndex);
    } catch (Exception e) {
    }
    return bop.toByteArray();
  }

  /**
   * Spacing unit for almost every layout formula: 2, or 1 in layout mode 0.
   */
  public static byte pad;
  /**
   * Resource pack for texts, sprites and sounds; state 42 sets its language index.
   */
  public static StringResources strings;
  public TextRenderer menuFont;
  public TextRenderer font;
  public Menu menu = new Menu();
  /**
   * Round state indexed by side 0 or 1: points, captures, placed, tally, reserve, pendingMoves and
   * the selected cell.
   */
  public static Board progress;
  public static Dialog dialog = new Dialog();
  public BoardView player;
  public BoardView otherPlayer;
  /**
   * Views indexed by side; startRound stores the local player's view at its own side.
   */
  public static BoardView[] players = new BoardView[2];
  public static MenuController plugin = null;
  public static TextLayout messageBox = new TextLayout();
  public static TextLayout helpBox = new TextLayout();
  public static TextLayout popupBox = new TextLayout();
  public static TextLayout statusBox = new TextLayout();
  /**
   * 0 to 6, chosen by initGame from the canvas size; 0 is the smallest.
   */
  public int layoutMode;
  /**
   * Counts down from 2000 on the opening screens, and up from −3000 in state 54.
   */
  public static int timer;
  /**
   * Set to 2 on the level paths of menu 19, to 0 by item 11 and resetRound, and to 1 by item 213;
   * −1 before any choice.
   */
  public byte gameMode = -1;
  public static int selectedLevel;
  /**
   * Set to 36 or 37 by the confirm menu and read by onStateExited.
   */
  public int confirmChoice = -1;
  public int score = 0;
  /**
   * Index where the new score goes, or −1 when it does not enter the table.
   */
  public static int newScoreSlot = -1;
  public static String message = "";
  /**
   * The part of a message past 160 characters, drawn right after message.
   */
  public static String messageRest = "";
  /**
   * Milliseconds of hold before or after scrolling the message.
   */
  public static int messageTimer = 2000;
  public static boolean messageOverflows = false;
  public static boolean messageKeep = false;
  /**
   * Top of the bar: pad for the top row, or the y of the bottom bar.
   */
  public static int messageY = 0;
  /**
   * countdown and step drive the timed reveals of states 17 and 41.
   */
  public int countdown;
  public int step;
  /**
   * scoreAnim is the growing part of the current term; scoreBase is the sum of the terms already
   * finished.
   */
  public static int[] scoreAnim = new int[2];
  public static int[] scoreBase = new int[2];
  /**
   * Number of rows in the score list; state 41 sets 5, and 10 selects the onlineList layout.
   */
  public int roundCount;
  public static boolean extended = false;
  /**
   * State that onScreenChanged enters once group 3 has loaded.
   */
  public int nextState = -1;
  /**
   * Next hint number advanceHint will show; at −1 none of the calls here match.
   */
  public int hintIndex = -1;
  /**
   * Horizontal offset of the message in 16.16 fixed point; it is zero or negative.
   */
  public int scrollOffset;
  /**
   * Text shown by status state 43.
   */
  public String pendingText;
  public boolean pauseRequested = false;
  public int tableWidth;
  public int delay = 0;
  /**
   * Written first in the saved data and compared with a fixed constant on load.
   */
  public static int saveMagic;
  public static int language = -1;
  public static boolean musicOn = false;
  public boolean sfxOn = true;
  /**
   * Highest unlocked level; the level list shows up to this value plus one.
   */
  public static int progressLevel = 0;
  /**
   * Five scores in descending order, with their names at the same indices in highNames.
   */
  public static int[] highScores = new int[5];
  public static String[] highNames = new String[5];
  public String playerName = "";
  public String enteredName = "";
  public int sideIndex = 0;
  public int mapIndex = 0;
  public int speedIndex = 0;
}
