/*
 * Runs a set of game screens, each identified by a state number: a name-entry dialog (12), a
 * confirm menu (38), message and high-score screens, and screens that time out. The game's state
 * stack drives it through SetState, PushState, PopState and PeekState. onStateEnter prepares a
 * state when it becomes active, handleInput maps keys to state changes, update advances the
 * millisecond timers, and drawState paints whichever state is shown. Static fields hold the dialog
 * layout, the message pool and the timers that these methods share. layoutMenu builds the three
 * dialog items that state 12's drawing and key handling look up by ids 1, 2 and 3.
 */
package unnamed;

import age.AGE_App;

/**
 * Mixes static fields, which every instance shares, with per-instance fields such as result and
 * resumeState. The static methods layoutMenu and drawState can reach only the static ones.
 */
public final class MenuController {
    /**
     * Starts null and is set only through setOverlay; drawing state 16 calls updateZoom on it,
     * which throws NullPointerException if it was never set.
     */
    public static BoardView overlay=null;
    public static boolean ready=false;
    /**
     * Only the first stringCount entries of stringKeys are searched by findKey.
     */
    public static int stringCount=0;
    public static String[] stringKeys=null;
    /**
     * Parallel to stringKeys: the index findKey returns for a key is the index of that key's score
     * here, stored as text and parsed with Integer.parseInt.
     */
    public static String[] levelScores=null;
    /**
     * Holds the key built last, for example "L2_GB_1" for prefix "L2_GB" and level 1.
     */
    public static String lastKey="";
    public static StarWars_BFTR game;
    public static Board board;
    public static Painter canvas;
    public static GameEngine engine;
    public static StringResources strings;
    public static String nameText="";
    /**
     * messages holds messageCount entries; state 13 picks one at random into currentMessage, which
     * state 14 draws.
     */
    public static int messageCount=0;
    public static String[] messages=null;
    public static String currentMessage="";
    /**
     * Milliseconds left before state 13 picks a message; when it is zero or less, the state does
     * nothing.
     */
    public static int messageTimer=0;
    public static int pauseTimer=0;
    /**
     * Shared by states 15 and 16, both of which set it to 30000 ms.
     */
    public static int timeout=0;
    /**
     * Milliseconds until the next blink of sprite 21; blinkPhase alternates 0 and 1 and is used as
     * the sprite's frame.
     */
    public static int blinkTimer=500;
    public static int blinkPhase=0;
    /**
     * Gates the countdown of timeout in states 14 and 15 only; state 16 counts down without it.
     */
    public boolean timerActive;
    /**
     * Ten labels and ten values, passed together to drawHighScores in state 46.
     */
    public static int[] menuValues=new int[10];
    public static String[] menuLabels=new String[10];
    public static Dialog menuLayout=new Dialog();
    public int rank;
    /**
     * Outcome of the name dialog: -1 on cancel, 0 or -2 from the choice made after saving, and 1
     * when the state 14 or 15 timeout expires.
     */
    public int result;
    /**
     * State that handleSelection enters on cancel; state 45 sets it to 45 and state 49 sets it to
     * 19 before pushing 12.
     */
    public int returnState;
    /**
     * When it equals 1, update resolves the dialog choice on the next tick and then clears it.
     */
    public int pendingAction;
    /**
     * State handed to nextState when state 55 closes.
     */
    public int resumeState;
    public static void setOverlay(BoardView player, BoardView opponent) {
        // Only the first argument is kept.
        overlay=player;
    }
    /**
     * Stacks the three items top to bottom from a shared margin, measures the block and then
     * centres it on the canvas.
     */
    public static void layoutMenu() {
        int margin;
        menuLayout.init(3,game.font,canvas,engine);
        menuLayout.addItem(1,10,true);
        menuLayout.addItem(2,10,true);
        menuLayout.addItem(3,strings.getText(8).length(),false);
        margin=StarWars_BFTR.pad+Dialog.getPadding();
        // Leaves room above item 1 for three pads, one padding and two text lines; the shift by
        // one doubles lineAdvance.
        int top=StarWars_BFTR.pad*3+Dialog.getPadding()+(game.font.lineAdvance()<<1);
        menuLayout.findItemById(1).setText(game.playerName);
        menuLayout.findItemById(1).setSize(4,10);
        menuLayout.findItemById(1).setPosition(margin,top);
        // Each step moves down past the item just placed, then adds twice the padding as a gap,
        // plus one more padding and a line for the next label.
        top+=menuLayout.findItemById(1).height+(Dialog.getPadding()<<1);
        top+=Dialog.getPadding()+game.font.lineAdvance();
        menuLayout.findItemById(2).setSize(1,10);
        menuLayout.findItemById(2).setPosition(margin,top);
        menuLayout.findItemById(2).enabled=true;
        top+=menuLayout.findItemById(2).height+(Dialog.getPadding()<<1);
        menuLayout.findItemById(3).setText(strings.getText(8));
        menuLayout.findItemById(3).setPosition(margin,top);
        menuLayout.findItemById(3).visible=false;
        // The width is the widest of the items and four texts, the same set that drawState
        // measures for state 12, so the centring and the drawn panel agree.
        int textWidth=menuLayout.getMaxWidth();
        textWidth=Math.max(textWidth,game.font.textWidth(strings.getText(8)));
        textWidth=Math.max(textWidth,game.font.textWidth(strings.getText(48)));
        textWidth=Math.max(textWidth,game.font.textWidth(strings.getText(216)));
        textWidth=Math.max(textWidth,game.font.textWidth(strings.getText(65)));
        int menuRight=menuLayout.getLeft()+textWidth;
        int menuBottom=menuLayout.getTop()+menuLayout.getTotalHeight();
        // Halving the leftover space centres the block. With a canvas width of 240 and a right
        // extent of 200, the shift is 20.
        menuLayout.shift(canvas.width-menuRight>>1,canvas.bottom-menuBottom>>1);
        menuLayout.dimColor=Painter.packRgb(123,225,255);
        menuLayout.textColor=Painter.packRgb(255,255,255);
        menuLayout.highlightColor=Painter.packRgb(32,32,32);
    }

    public static boolean isReady() {
        return ready;
    }
    private static int peekChoice() {
        return -3;
    }
    private static boolean isLocked() {
        return false;
    }
    /**
     * Linear scan comparing with equals; returns the first matching index, or -1 when no key
     * matches.
     */
    private static int findKey(String targetKey) {
        for(int idx=0; idx<stringCount; ++idx) {
            if(targetKey.equals(stringKeys[idx])) return idx;
        } 
        return -1; //Not Found
    }
    /**
     * Builds prefix, underscore and level; prefix "L3_GB" with level 2 gives "L3_GB_2".
     */
    private static int findKeyForLevel(String prefix, int level) {
        lastKey=prefix;
        lastKey+="_"+level;
        return findKey(lastKey);
    }
    private static boolean hasPassedLevel() { //True when a stored level score below 30 was found
        String base="";
        // mapIndex 0 to 3 selects one of four prefixes.
        switch(game.mapIndex) {
            case 0: base="L1_GB"; break;
            case 1: base="L2_GB"; break;
            case 2: base="L3_GB"; break;
            case 3: base="L4_GB"; break;
        }
        int keyIdx=findKeyForLevel(base,1);
        int level=1;
        // Walks levels 1 and 2 while their keys exist. If level 1 scores 45 and level 2 scores 12,
        // the loop breaks on level 2 and the result is true. If both score 30 or more, or the
        // level 1 key is missing, it returns false.
        while(keyIdx!=-1) {
            // Integer.parseInt throws NumberFormatException if the stored score is not a whole
            // number.
            if(Integer.parseInt(levelScores[keyIdx])>=30) {   
                // Caps the walk at level 2; passing level 2 ends the loop with keyIdx set to -1.
                if(level+1<=2) {
                    keyIdx=findKeyForLevel(base,++level);
                }
                else {
                    keyIdx=-1;
                }
            }
            else break;
        }
        return keyIdx!=-1;
    }
    private static boolean isTrialMode() {
        return false;
    }
    private static boolean isPaused() {
        return false;
    }
    private static boolean isOnline() {
        return false;
    }
    private static int getDefaultChoice() {
        return -1;    
    }
    /**
     * Returns false for any state not listed, so the caller can tell which states this class does
     * not set up.
     */
    public final boolean onStateEnter(int state, int fromState) { // Sets up a state when it becomes active
        boolean handled = true;
        switch(state) {
            case 11:
                if(isLocked()) {
                    if(hasPassedLevel()) {
                        if(getDefaultChoice()==0) {
                            game.SetState(13);
                        }
                        else {
                            // nextState is assigned before SetState(3), so it is already in place
                            // when state 3 is entered; every transition through state 3 in this
                            // class follows that order.
                            game.nextState=21;
                            game.SetState(3);
                        }
                    }
                    else game.SetState(48);
                }
                else {
                    game.nextState=21;
                    game.SetState(3);
                }
            break;
            case 12:
                // Returning from the confirm menu (38) with confirmChoice 36 moves on to state 39;
                // any other entry only refreshes the hint texts.
                if(fromState==38&&game.confirmChoice==36) game.SetState(39);
                else engine.showMessage(strings.getText(118),strings.getText(120));
            break;
            case 13: case 14: case 15:
            break;
            case 16:
                // Arms state 16's countdown; update resets the board selection and enters state 5
                // when it runs out.
                timeout=30000;
            break;
            case 38:
                game.buildConfirmMenu();
                // The menu width assumes every character is maxCharWidth wide.
                game.menu.width=game.font.maxCharWidth()*strings.getText(200).length();
                game.menu.layout();
                engine.showMessage(strings.getText(118),strings.getText(120));
            break;
            case 39:
                // Pops state 39 itself, then sets pendingText before pushing 43 so that state 43
                // has its text on entry.
                pendingAction=0;
                if(isTrialMode()) game.PopState();
                else {
                    game.PopState();
                    game.pendingText=strings.getText(208);
                    game.PushState(43);
                }
            break;
            case 44:
                // Gives state 44 two seconds before update switches to state 13.
                pauseTimer=2000;
                engine.showMessage(strings.getText(119),strings.getText(120));
            break;
            case 45:
                // Entered twice. The first time, it pushes the dialog with returnState 45. On
                // cancel, handleSelection re-enters 45 with result -1, which leads through state 3
                // to 18; any other result leaves state 45 as it is.
                if(fromState==12) {
                    if(result!=-1) break;
                    game.nextState=18;
                    game.SetState(3);
                }
                else {
                    returnState=45;
                    game.PushState(12);
                }
            break;
            case 46:
                // With roundCount 10, handleInput ends the screen when a key arrives at step 19,
                // which is (10<<1)-1.
                game.countdown=500;
                game.step=0;
                game.roundCount=10;
                engine.showMessage(strings.getText(119),strings.getText(120));
            break;
            case 47:
                engine.showMessage(strings.getText(119),strings.getText(120));
            break;
            case 49:
                // After the dialog, result 0 goes through state 3 to 21 and result -1 goes to 19;
                // other results stay in state 49.
                if(fromState==12) {
                    if(result==0) {
                        game.nextState=21;
                        game.SetState(3);
                    }
                    else if(result==-1) game.SetState(19);
                }
                else {
                    returnState=19;
                    game.PushState(12);
                }
            break;
            case 55:
                engine.showMessage(strings.getText(119),strings.getText(120));
            break;
            default: handled=false; break;
        }
        return handled;
    }
    /**
     * Key 14 has its own table of state changes and returns early; every other key goes to the
     * second switch.
     */
    public final boolean handleInput(int key) { // Handles User action to State Changes
        boolean handled = true;
        if (key == 14) {
            switch(game.PeekState(0)) {
                case 12:
                    // Key 14 is forwarded to the dialog here, but its return value is ignored, so
                    // the save path does not resolve a choice on this key.
                    handleSelection(key);
                break;
                case 13: case 14: case 16: case 45:
                break;

                case 15:
                    if(isPaused()) game.SetState(13);
                break;
                case 44: case 47: 
                    game.SetState(13);
                break;
                case 46: 
                    game.nextState=18;
                    game.SetState(3);
                break;
                case 48:
                    game.nextState=21;
                    game.SetState(3);
                break;
                case 55:
                    // Closing state 55 pops it and then routes through state 3 to whatever
                    // resumeState was set when 55 was pushed.
                    game.PopState();
                    game.nextState=resumeState;
                    game.SetState(3);
                break;
                default: handled=false; break;
            }
            return handled;
        }
        switch(game.PeekState(0)) {
            case 12:
                // A choice is resolved only after handleSelection reports a save: -1 opens the
                // confirm menu, 0 pops the dialog, and anything else replaces the dialog with
                // state 55 that resumes at 18.
                if(handleSelection(key)) {
                    switch(peekChoice()) {
                        case -1: result=-1; game.PushState(38); break;
                        case 0: result=0; game.PopState(); break;
                        // Popping before the push makes 55 replace the dialog on the stack rather
                        // than sit on top of it.
                        default: result=-2; game.PopState(); 
                                 resumeState=18;
                                 game.PushState(55); break; 
                    }
                }
            break;
            case 13: case 48:
                if(StarWars_BFTR.isSelectKey(key)) {
                    game.nextState=21;
                    game.SetState(3);
                }
            break;
            case 14:
            break;
            case 15:
                if(StarWars_BFTR.isSelectKey(key)) {
                    // Select in state 15 starts a 30-second countdown; on expiry, update pops the
                    // state and pushes 55 with result 1.
                    timerActive=true;
                    timeout=30000;
                }
            break;
            case 44: case 47:
                if(StarWars_BFTR.isSelectKey(key)) {
                    game.SetState(13);
                }
            break;
            case 46:
                // keyToChoice returning -1 means the key is ignored; a mapped key on the last step
                // ends the screen, while on any other step it only sets countdown to 1.
                if(game.keyToChoice(key)!=-1) {
                    if(game.step==(game.roundCount<<1)-1) {
                        game.nextState=18;
                        game.SetState(3);
                    }
                    else game.countdown=1;
                }
            break;
            case 55:
                // Any key at all closes state 55.
                game.PopState();
                game.nextState=resumeState;
                game.SetState(3);
            break;
            default: handled=false; break;
        }
        return handled;
    }
    /**
     * Acts only in state 12; every path except a completed save returns false.
     */
    private boolean handleSelection(int key) { //Returns true once the entered name has been saved
        switch(game.PeekState(0)) {
            case 12:
                switch(menuLayout.handleKey(key)) {
                    case 3:
                        // -1 from findFreeSlot leads to saving; any other j is selected, and state
                        // 43 is pushed with text 217 when j is 1 and text 49 otherwise.
                        int j=menuLayout.findFreeSlot();
                        if(j==-1) {
                            game.playerName=menuLayout.findItemById(1).getText();
                            menuLayout.findItemById(2).getText();
                            game.enteredName=game.playerName;
                            // Copies item 1's text into playerName and enteredName before the
                            // preferences are saved, so saveData sees the new name.
                            AGE_App.SavePrefs(game.saveData());
                            return true;
                        }
                        else {
                            menuLayout.setSelected(j);
                            game.pendingText=strings.getText(j==1?217:49);
                            game.PushState(43);
                        }
                    break;
                    case -1:
                        // Cancel records -1 and jumps to the state chosen by whoever pushed the
                        // dialog.
                        result=-1;
                        game.SetState(returnState);
                    break;
                    default:
                        // Any other key updates the hint: the second text is 120 when neither
                        // field is expanded, and 121 when either one is.
                        if(!menuLayout.findItemById(1).expanded&&!menuLayout.findItemById(2).expanded) {
                            engine.showMessage(strings.getText(118),strings.getText(120));
                        }
                        else engine.showMessage(strings.getText(118),strings.getText(121));
                    break;
                }
            break;
        }
        return false;
    }
    /**
     * Shows text 203 through setMessage and resets the round; used when state 16 times out and by
     * the log methods when isOnline reports false.
     */
    private void showInfoDialog() {
        game.setMessage(strings.getText(203),true,false);
        game.resetRound();
    }
    /**
     * Static, so it reads only static fields; returns false for states it does not draw.
     */
    public static boolean drawState(int state) {
        boolean handled = true;
        switch(state) {
            case 11: StarWars_BFTR.drawBackground(); break;
            case 12:
                // dh is one line plus a pad, the space kept above each field for its label.
                int dh=StarWars_BFTR.pad+game.font.lineAdvance();
                int maxWidth=menuLayout.getMaxWidth();
                maxWidth=Math.max(maxWidth,game.font.textWidth(strings.getText(8)));
                maxWidth=Math.max(maxWidth,game.font.textWidth(strings.getText(48)));
                maxWidth=Math.max(maxWidth,game.font.textWidth(strings.getText(216)));
                maxWidth=Math.max(maxWidth,game.font.textWidth(strings.getText(65)));	
                StarWars_BFTR.drawBackground();
                // The panel extends one pad beyond the layout on every side and dh higher, so the
                // first label fits inside it; its width uses the same widest text as layoutMenu.
                game.drawPanel(menuLayout.getLeft()-StarWars_BFTR.pad,
                        menuLayout.getTop()-dh-StarWars_BFTR.pad,
                        maxWidth+(StarWars_BFTR.pad<<1),
                        menuLayout.getTotalHeight()+dh+(StarWars_BFTR.pad<<1),
                        65,null,null,-1,-1,true
                );
                MenuItem p = menuLayout.findItemById(1);
			    // Labels sit dh plus padding above each field, and the bevel boxes are drawn one
			    // pixel outside each item.
			    game.font.draw(canvas,strings.getText(48)+":",p.x,p.y-Dialog.getPadding()-dh,0);
			    canvas.drawBevelBox(p.x-1,p.y-1,p.width+2,p.height+2,Painter.packRgb(50,50,50),true);
			    p=menuLayout.findItemById(2);
			    game.font.draw(canvas,strings.getText(216)+":",p.x,p.y-Dialog.getPadding()-dh,0);
			    canvas.drawBevelBox(p.x-1,p.y-1,p.width+2,p.height+2,Painter.packRgb(50,50,50),true);
			    p=menuLayout.findItemById(3);
		        // Item 3's box passes false as the last argument, where the two field boxes pass
		        // true.
		        canvas.drawBevelBox(p.x-1,p.y-1,p.width+2,p.height+2,Painter.packRgb(50,50,50),false);
		        
			    // Painted after the boxes, so the items are drawn over them.
			    menuLayout.paint();
            break;
            case 13:
                game.drawCenteredText(204,-1,-1,true,true);
            break;
            case 14:
                String hdr = strings.getText(210);
                // The panel fits the wider of the message and the header and is centred: with
                // canvas width 240, w 100 and pad 4, x is 120-50-4 = 66 and the width is 108.
                int w = game.font.textWidth(currentMessage);
                w = Math.max(w, game.font.textWidth(hdr));
                StarWars_BFTR.drawBackground();
                game.drawPanel((canvas.width>>1)-(w>>1)-StarWars_BFTR.pad, 
    				(canvas.bottom>>1)-game.font.lineAdvance()-StarWars_BFTR.pad, 
    				w+(StarWars_BFTR.pad<<1), game.font.lineAdvance()+(StarWars_BFTR.pad<<1), -1, hdr,	null,-1,-1, true);
    			game.font.draw(canvas, currentMessage,
    				canvas.width>>1,(canvas.bottom>>1)-game.font.lineAdvance(),2);
    			// Sprite 21 is centred horizontally at the bottom edge, using blinkPhase as its
    			// frame.
    			canvas.drawSpriteFrame(strings.getSprite(21), 
    				(canvas.width-strings.getSprite(21).imageWidth)>>1,
    				canvas.bottom-strings.getSprite(21).imageHeight, blinkPhase,0); 
            break;
            case 15:
                // Same layout as state 14, with nameText and header 211 in place of the message
                // and header 210.
                hdr=strings.getText(211);
    			w=game.font.textWidth(nameText);
    			w=Math.max(w,game.font.textWidth(hdr));
    			StarWars_BFTR.drawBackground();
    			game.drawPanel((canvas.width>>1)-(w>>1)-StarWars_BFTR.pad, 
    				(canvas.bottom>>1)-game.font.lineAdvance()-StarWars_BFTR.pad, 
    				w+(StarWars_BFTR.pad<<1), game.font.lineAdvance()+(StarWars_BFTR.pad<<1), -1, hdr,	null,-1,-1, true);
    			game.font.draw(canvas, nameText,
    				canvas.width>>1,(canvas.bottom>>1)-game.font.lineAdvance(),
    				2);
    			canvas.drawSpriteFrame(strings.getSprite(21), 
    				(canvas.width-strings.getSprite(21).imageWidth)>>1,
    				canvas.bottom-strings.getSprite(21).imageHeight, blinkPhase,0); 
            break;
            case 16:
                // Draws no background, only the overlay zoom and the blinking sprite.
                overlay.updateZoom();
                canvas.drawSpriteFrame(strings.getSprite(21), (canvas.width-strings.getSprite(21).imageWidth)>>1,
    				canvas.bottom-strings.getSprite(21).imageHeight, blinkPhase,0);
            break;
            case 38:
                StarWars_BFTR.drawBackground();
			    game.drawPanel(game.menu.x,game.menu.y,game.menu.width,game.menu.height,
			        -1,strings.getText(200),null,-1,-1,true);	
			    game.menu.draw();
			break;
            case 44:
                game.drawCenteredText(206,-1,-1,true,true);
            break;
            case 46:
                game.drawHighScores(menuLabels,menuValues);
            break;
            case 47:
                game.drawCenteredText(202,-1,-1,true,true);
            break;
            case 48:
                game.drawCenteredText(205,-1,-1,true,true);
            break;
            case 55:
                game.drawCenteredText(218,-1,-1,true,true);
            break;
            default: handled=false; break;
        }
        return handled;
    }
    /**
     * dt is in milliseconds. A set Board.dirty adds one full-canvas clip rectangle and is cleared,
     * so the whole screen is redrawn only once.
     */
    public final void update(int dt) {
        if (Board.dirty) {
            canvas.addClipRect(0,0,canvas.width,canvas.bottom);
            Board.dirty=false;
        }
        switch(game.PeekState(0)) {
            case 12:
                // Uses the same choice mapping as handleInput, for choices queued through
                // pendingAction.
                if(pendingAction==1) {
                    switch(peekChoice()) {
                        case -1: result=-1; game.PushState(38); break;
                        case 0: result=0; game.PopState(); break;
                        default: result=-2; game.PopState();
                                 resumeState=18;
                                 game.PushState(55); break;
                    }
                    pendingAction=0;
                }
                else menuLayout.refreshAll(dt);	
            break;
            case 13:
               // The overshoot is not kept: with 30 ms left and dt 50, the timer reaches -20 and a
               // message is picked. The player-name check ignores case.
               if(messageTimer>0) {
				messageTimer-=dt;
				if(messageTimer<=0) {
                    int idx=0;
					if(messageCount>0) idx=game.Rand(messageCount);
					// With no messages, or an empty pick or the player's own name, the timer is
					// re-armed at 5000 plus Rand(3000) and state 13 is re-entered.
					if(messageCount<=0||messages[idx].length()<=0||messages[idx].toLowerCase().compareTo(game.playerName.toLowerCase())==0) {
						messageTimer=5000+game.Rand(3000);
						game.SetState(13);
					}
					else {
						// State 14 draws this message, and its blink and optional timeout then run
						// in the same branch below.
						currentMessage=messages[idx];  
						game.SetState(14);
					}
				}
			}
            break;  
            case 14: case 15: case 16:
                if(blinkTimer>0) {
                    blinkTimer-=dt;
                    if(blinkTimer<=0) {
                        // Adding 500 rather than setting it keeps the overshoot: a timer of 500
                        // with dt 520 reaches -20 and then 480.
                        blinkPhase=(blinkPhase+1)%2;
                        blinkTimer+=500;
                        // Only the sprite's rectangle is marked for redraw, matching where
                        // drawState places it.
                        canvas.addClipRect((canvas.width-strings.getSprite(21).imageWidth)>>1,canvas.bottom-strings.getSprite(21).imageHeight,
                            strings.getSprite(21).imageWidth,strings.getSprite(21).imageHeight);                    
                    }
                }
                // State 16 counts down whenever timeout is positive; on expiry it clears
                // timerActive, resets the board selection, enters state 5 and shows the info
                // dialog.
                if(game.PeekState(0)==16) {
                    if(timeout>0) {
                        timeout-=dt;
                        if(timeout<=0) {
                            timerActive=false;
                            board.resetSelection();	
				            game.SetState(5);
                            showInfoDialog();
                        }
                    }
                }
                else
                    if(timerActive&&timeout>0) {
                        timeout-=dt;
				        if(timeout<=0) {
				            timerActive=false;
				            game.PopState();
                            result=1;
                            resumeState=19;
				            game.PushState(55);
				        }
                    }
            break;
            case 44:
                // State 44 moves to state 13 once its two seconds have passed.
                if(pauseTimer>0) {
                    pauseTimer-=dt;
                    if(pauseTimer<=0) game.SetState(13);
                }
            break;
            default: break;
        }
    }
    /**
     * Returns true when isOnline reports true; otherwise it shows the info dialog and returns
     * false. The four methods below repeat this same pattern.
     */
    public final boolean logEvent(int e, int param, boolean success, int cash, int score, int levelMins, int levelSecs) {
        if(isOnline()) {	
            return true;
        }
        showInfoDialog();
        return false;
    }
    public final boolean logPair(int type, int id) {
        if(isOnline()) {	
            return true;
        }
        showInfoDialog();
        return false;
    }
    public final boolean logTriple(int line0, int line1) {
        if(isOnline()) {	
            return true;
        }
        showInfoDialog();
        return false;
    }
    public final boolean logQuad(int line0, int line1) {
        if(isOnline()) {	
            return true;
        }
        showInfoDialog();
        return false;
    }
    /**
     * Follows the same rule: true when isOnline reports true, otherwise the info dialog and false.
     */
    public final boolean checkPermission() {
        if(isOnline()) {	
            return true;
        }
        showInfoDialog();
        return false;
    }
    
}
