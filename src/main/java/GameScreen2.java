/*
 * Draws every screen of the game onto a 240x320 MIDP Graphics: title and language screens, menu
 * lists, score and text pages, a timed intro, round banners and the in-game frame with its room
 * view, actors, shots and status widgets. paint picks what to draw from state, which setState sets
 * along with a frame budget taken from stateDurations. Once stateFrame, advanced by nextFrame,
 * passes that budget, the owning GameScreen gets handleEvent(state). Most drawing reads static
 * fields of GameState and GameResources and fields of the GameScreen, and a few draw methods write
 * back into them. Two off-screen GameState layers cache slow-changing images, and menu scrolling
 * keeps its window in static fields that initMenu sets up and selectPrevious and selectNext move.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {
   public static final Font smallFont;
   public static final Font textFont;
   public static final Font largeFont;
   public static final Font defaultFont;
   public static final int smallFontHeight;
   public static final int textFontHeight;
   public static final int defaultFontHeight;
   /**
    * Frame budget per state number, read by setState into stateLength. The constructor fills it,
    * using -1 for states 0, 2, 3 and 11, so paint calls handleEvent for those on every frame.
    * Entries the constructor never sets (10, 12, 13) stay 0 and fire after the first nextFrame.
    * The array is static, so every instance shares it.
    */
   public static final int[] stateDurations;
   /**
    * Two off-screen caches. Slot 0 is a 240-wide base layer shared by drawBackground, which marks
    * it with stamp 0, and drawCounterPanel, which marks it with stamp 1, so switching between
    * those two screens rebuilds it. Slot 1 caches the clock panel, keyed by the remaining seconds.
    * clearLayers empties both slots.
    */
   private final GameState[] layers;
   /**
    * Set by ensureBaseLayer when the base layer is first created; drawGameFrame then blanks two
    * strips once and clears the flag.
    */
   public boolean backgroundDirty;
   private final GameScreen game;
   /**
    * Frames since the last setState, reset to 0 there and advanced by nextFrame; paint compares it
    * with stateLength.
    */
   public int stateFrame;
   /**
    * Game tick of the last depth sort in drawActors. Starting at -1 means the first sort happens
    * once tick exceeds 9.
    */
   public int lastSortTime;
   public int state;
   private int stateLength;
   /**
    * Counts paint calls that got past the reentry guard.
    */
   private int paintCount;
   public static int backgroundColor;
   /**
    * Depth-ordered draw list built by setSprites, with the shared player sprite appended last;
    * sortSprites reorders it in place.
    */
   private Sprite[] sprites;
   private static final Sprite playerSprite;
   private int spriteCount;
   /**
    * Reentry guard: true while paint is running, so a nested paint call returns without drawing.
    */
   public boolean rendering;
   /**
    * minIndex..maxIndex bound the selectable menu entries. firstVisible..lastVisible is the window
    * of at most pageSize rows, each rowHeight pixels, drawn between listTop and listBottom;
    * totalItems decides whether drawMenuList shows a scroll bar.
    */
   public static int minIndex;
   public static int maxIndex;
   public static int totalItems;
   public static int firstVisible;
   public static int lastVisible;
   public static int pageSize;
   public static int rowHeight;
   public static int listTop;
   public static int listBottom;
   /**
    * When true, the next initMenu pops one entry from each saved-index stack. initMenu(true)
    * pushes the current window onto the stacks and then sets this flag.
    */
   public static boolean restoreSavedPosition;
   public static Vector savedFirstIndices;
   public static Vector savedLastIndices;
   public static Image backgroundImage;
   /**
    * Source for drawBackdrop when backgroundImage is null: messageText is split by lineBreaks, a
    * list of start offsets ended by -1.
    */
   public static String messageText;
   public static int[] lineBreaks;
   /**
    * Ticker state for drawTicker: marqueeX is the text's x offset, and drawing stops once marqueeX
    * plus marqueeWidth is no longer positive.
    */
   public static int marqueeX;
   public static long lastMarqueeStep;
   public static int marqueeWidth;
   public static final int bannerHeight;
   /**
    * Cache for drawPromptBox: the break index of lastSplitText, so findLineBreak runs only when
    * the caption text changes.
    */
   public static int splitIndex;
   public static String lastSplitText;
   /**
    * Phase of the intro that was last drawn; drawIntro redraws only when the phase changes, and
    * setState resets it to -1 so the first frame always draws.
    */
   private int animPhase;
   /**
    * Left x of menu text, computed once in initMenu while it is still 0 so that the widest item is
    * centred.
    */
   public static int textOffset;
   /**
    * Cycles 0, 1, 2 in drawLoading and gives how many trailing characters of the loading text are
    * hidden.
    */
   public int loadingDots;
   public static boolean menuReset;

   public GameScreen2(GameScreen game) {
      this.layers = new GameState[2];
      this.backgroundDirty = false;
      this.stateFrame = 1;
      this.lastSortTime = -1;
      this.state = 10;
      this.sprites = null;
      this.spriteCount = 0;
      this.rendering = false;
      this.animPhase = -1;
      this.loadingDots = 1;
      // Durations are written into the shared static table on every construction; the -1 states
      // hand control back to the game on each frame.
      stateDurations[0] = -1;
      stateDurations[2] = -1;
      stateDurations[3] = -1;
      stateDurations[1] = 74;
      stateDurations[4] = 149;
      stateDurations[5] = 17;
      stateDurations[6] = 67;
      stateDurations[7] = 104;
      stateDurations[8] = 67;
      stateDurations[9] = 14;
      stateDurations[11] = -1;
      this.game = game;
      // kind 2 marks the player's entry in the sprite list, so drawActors routes it to drawPlayer.
      playerSprite.kind = 2;
      // With a language already chosen, start at state 0 (title); otherwise go to state 11, which
      // paint draws through drawScreenByMode.
      if(GameScreen.hasLanguage()) {
         this.setState(0);
         return;
      }

      this.setState(11);
   }

   public final void paint(Graphics graphics) {
      // A paint arriving while one is still running does nothing; the flag is cleared only at the
      // end of this method.
      if(this.rendering) {
         return;
      }

      this.rendering = true;
      ++this.paintCount;
      // States 5 to 9 draw inside a translate of 30 pixels down, undone afterwards, so their
      // coordinates are relative to the area below a 30-pixel band. States 10 and above 13 draw
      // nothing.
      switch(this.state) {
      case 0:
      case 1:
         drawTitleImages(graphics);
         break;
      case 2:
         GameResources.releaseSplash();
         this.drawScreenByMode(graphics);
         break;
      case 3:
         this.drawGameFrame(graphics);
         break;
      case 4:
         GameResources.buildHomeScreen(true);
         this.drawIntro(graphics);
         break;
      case 5:
         graphics.translate(0, 30);
         this.drawLevelBanner(graphics);
         this.drawNotice(graphics);
         graphics.translate(0, -30);
         break;
      case 6:
         graphics.translate(0, 30);
         this.drawShadowedLabel(graphics, 2);
         graphics.translate(0, -30);
         break;
      case 7:
         graphics.translate(0, 30);
         this.drawShadowedLabel(graphics, 3);
         graphics.translate(0, -30);
         break;
      case 8:
         graphics.translate(0, 30);
         this.drawShadowedLabel(graphics, 0);
         this.drawRound(graphics);
         graphics.translate(0, -30);
         break;
      case 9:
         graphics.translate(0, 30);
         this.drawShadowedLabel(graphics, 1);
         graphics.translate(0, -30);
         break;
      case 11:
         this.drawScreenByMode(graphics);
         break;
      case 12:
         this.drawHelpText(graphics);
         break;
      case 13:
         drawBackdrop(graphics);
         break;
      default:
         break;
      }

      // The frame budget is checked after drawing. Example: stateDurations[9] is 14, so once
      // stateFrame reaches 15 every paint calls handleEvent(9) until the state changes. With a
      // budget of -1, a stateFrame of 0 already passes.
      if(this.stateFrame > this.stateLength) {
         this.game.handleEvent(this.state);
      }

      this.rendering = false;
   }

   /**
    * Full-screen black backdrop, showing either backgroundImage centred (anchor 3,
    * HCENTER|VCENTER) or messageText centred line by line.
    */
   private static void drawBackdrop(Graphics graphics) {
      // Undoes any translation left by the caller so the fixed coordinates below are absolute.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
      if(backgroundImage != null) {
         graphics.drawImage(backgroundImage, 120, 160, 3);
         return;
      }

      int lineCount;
      // Counts offsets up to the -1 terminator; lineBreaks must contain -1 or this scan runs past
      // the array.
      for(lineCount = 0; lineBreaks[lineCount] != -1; ++lineCount) {
      }

      // Centres the block vertically. Example: 4 offsets and a 15-pixel font give y = (320 - 60) /
      // 2 = 130. n offsets yield n - 1 text lines, so the block sits slightly high.
      int y = (320 - lineCount * textFontHeight) / 2;
      graphics.setFont(textFont);
      graphics.setColor(16777215);

      for(int line = 1; line < lineCount; ++line) {
         if(lineBreaks[line] == -1) {
            return;
         }

         int start = lineBreaks[line - 1];
         // Line i runs from offset i-1 and leaves out the character just before offset i, so the
         // break character is not drawn. Anchor 17 (TOP|HCENTER) centres each line on x 120.
         graphics.drawSubstring(messageText, start, lineBreaks[line] - start - 1, 120, y, 17);
         y += textFontHeight;
      }
   }

   /**
    * Title screen: solid fill, then the top splash image centred and limited to the first 83 rows,
    * and the bottom splash image limited to a strip of its own height at the bottom edge. Nothing
    * but the fill is drawn until GameResources.splashSprite is loaded.
    */
   private static void drawTitleImages(Graphics graphics) {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setColor(13511746);
      graphics.fillRect(0, 0, 240, 320);
      if(GameResources.splashSprite != null) {
         Image topImage = GameResources.splashTopSprite.getImage();
         int topWidth = GameResources.splashTopSprite.width;
         int topX = (240 - topWidth) / 2;
         graphics.setClip(topX, 0, topWidth, 83);
         graphics.drawImage(topImage, topX, 0, 20);
         Image bottomImage;
         int height = (bottomImage = GameResources.splashSprite.getImage()).getHeight();
         graphics.setClip(0, 320 - height, 240, height);
         graphics.drawImage(bottomImage, 120, 0, 17);
      }
   }

   /**
    * Draws the round screen's HUD as if a photo had just been taken: the static GameState fields
    * are written first (photo time set to now, flash on, aim cell 1, tool 0), so drawHud takes its
    * in-event branch. Those fields stay changed afterwards.
    */
   private void drawRound(Graphics graphics) {
      GameState.photoTime = this.game.tick;
      GameState.photoFlash = true;
      GameState.aimCell = 1;
      GameState.tool = 0;
      this.drawHud(graphics);
   }

   /**
    * Round label from Texts.roundLabels: a black copy offset by (2, 1) is drawn first, and the
    * coloured copy on top of it reads as a drop shadow.
    */
   private void drawShadowedLabel(Graphics graphics, int index) {
      String label = Texts.roundLabels[index];
      this.drawBackground(graphics);
      graphics.setColor(0);
      DrawUtil.drawText(graphics, label, 122, 161, 17, false, defaultFont);
      graphics.setColor(16750848);
      DrawUtil.drawText(graphics, label, 120, 160, 17, false, defaultFont);
   }

   /**
    * Level banner: background, two shapes via DrawUtil.drawShape, then "<screen text> <level>"
    * centred within the room frame.
    */
   private void drawLevelBanner(Graphics graphics) {
      this.drawBackground(graphics);
      graphics.setColor(0);
      DrawUtil.drawShape(graphics, 0, 320, 240, 0, 0, true);
      Frame frame = GameResources.roomFrame;
      DrawUtil.drawShape(graphics, 0, 0, 240, GameResources.coinSprite.offsetY, 0, true);
      graphics.setColor(16750848);
      String text = new StringBuffer().append(Texts.screenTexts[1]).append(" ").append(String.valueOf(this.game.level)).toString();
      // Centring uses (frame.width - textWidth) >> 1, since >> binds looser than minus. Example: a
      // frame 200 wide and text 80 wide give offsetX + 60.
      DrawUtil.drawText(graphics, text, frame.offsetX + (frame.width - defaultFont.stringWidth(text) >> 1), frame.offsetY + (frame.height - defaultFontHeight >> 1), 20, true, defaultFont);
   }

   /**
    * In-game frame. The world is drawn according to game.overlay (0 play view, 1 counter and shop
    * panel, 2 home sprites); then the status widgets and the overlay-specific box, the soft-key
    * buttons, and the pause menu when paused.
    */
   private final void drawGameFrame(Graphics graphics) {
      // Starts from no translation, then moves everything 30 pixels down.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.translate(0, 30);
      // After ensureBaseLayer creates the base layer, two strips are blanked once and the flag is
      // cleared.
      if(this.backgroundDirty) {
         graphics.setColor(0);
         DrawUtil.drawShape(graphics, 0, 0, 240, 0, 0, true);
         DrawUtil.drawShape(graphics, 0, 320, 240, 0, 0, true);
         this.backgroundDirty = false;
      }

      switch(this.game.overlay) {
      case 0:
         // The order sets the layering: background, aim marker, dog markers, shot shadows, thrown
         // items, HUD, and finally actors and shots on top.
         GameResources.restoreImageCache(this.game);
         this.drawBackground(graphics);
         this.drawAimMarker(graphics);
         this.updateSpriteMarkers(graphics);
         this.drawShotShadows(graphics);
         this.drawThrownItems(graphics);
         this.drawHud(graphics);
         this.drawActors(graphics);
         break;
      case 1:
         GameResources.buildHomeScreen(false);
         this.drawCounterPanel(graphics);
         drawStageIcons(graphics);
         break;
      case 2:
         GameResources.buildHomeScreen(false);
         drawIntroBackground(graphics);
         drawAnimatedSprites(graphics);
         break;
      default:
         break;
      }

      // The translation pairs net to a 30-pixel shift for the power bar and a zero shift for the
      // counters; later calls rely on this exact running offset.
      graphics.translate(0, -30);
      graphics.translate(0, 30);
      drawPowerBar(graphics);
      graphics.translate(0, -60);
      this.drawFameCounter(graphics);
      this.drawScore(graphics);
      this.drawClock(graphics);
      this.drawToolGauge(graphics);
      graphics.translate(0, 30);
      if(this.game.overlay == 1) {
         this.drawPromptBox(graphics);
      } else if(this.game.overlay == 2) {
         this.drawTicker(graphics);
      } else if(this.game.overlay == 0) {
         this.drawHint(graphics);
      }

      // A soft-key button image is shown only when its command exists and its label is not blank
      // after trim.
      drawNavButtons(graphics, this.game.leftCommand != null && this.game.leftCommand.getLabel().trim().length() > 0, this.game.rightCommand != null && this.game.rightCommand.getLabel().trim().length() > 0);
      graphics.translate(0, 30);
      if(this.game.paused) {
         this.drawMenuButtons(graphics);
      }

      graphics.translate(0, -30);
      graphics.translate(0, 30);
   }

   /**
    * Draws the status widgets into a new 1x1 GameState buffer that is not kept. This still runs
    * restoreImageCache(null) and, through drawClock, creates layers[1] if it is missing and sets
    * its stamp.
    */
   public final void prepareFrame() {
      GameState layer = new GameState(1, 1);
      GameResources.restoreImageCache(null);
      drawPowerBar(layer.buffer);
      this.drawFameCounter(layer.buffer);
      this.drawScore(layer.buffer);
      this.drawClock(layer.buffer);
      this.drawToolGauge(layer.buffer);
   }

   /**
    * Uses the same label image for both soft keys, with 1-pixel margins at the bottom-left and
    * bottom-right corners.
    */
   private static void drawNavButtons(Graphics graphics, boolean showLeft, boolean showRight) {
      Frame button = GameResources.antioneLabel;
      if(showLeft) {
         DrawUtil.drawRegionChecked(graphics, button.getImage(), button.srcX, button.srcY, button.width, button.height, 1, 320 - button.height - 1, 20, false);
      }

      if(showRight) {
         DrawUtil.drawRegionChecked(graphics, button.getImage(), button.srcX, button.srcY, button.width, button.height, 240 - button.width - 1, 320 - button.height - 1, 20, false);
      }
   }

   /**
    * Pause menu on the right half (x 120 to 240), stacked upward from y = 296 - itemHeight - 8.
    * Only options whose pauseOptions flag is set get a row, and the cursor row gets an outline.
    */
   private void drawMenuButtons(Graphics graphics) {
      int padding = smallFontHeight >> 1;
      int textOffset = 30 + GameResources.buttonTextOffsetX;
      int cursor = this.game.pauseSelection;
      int itemHeight = defaultFontHeight + padding;
      int top = 296 - itemHeight - 1 - 7;
      int rows = 0;
      String[] labels = Texts.commandLabels;
      graphics.setColor(16750848);

      for(int index = 0; index < 4; ++index) {
         if(this.game.pauseOptions[index]) {
            ++rows;
            graphics.setColor(2039583);
            DrawUtil.drawShape(graphics, 120, top, 120, itemHeight, 0, true);
            // Centres each label within the 120-pixel column. The last value computed is reused
            // for the title row drawn after the loop.
            textOffset = (120 - defaultFont.stringWidth(labels[index])) / 2;
            graphics.setColor(16750848);
            DrawUtil.drawText(graphics, labels[index], 120 + textOffset, top + GameResources.buttonTextOffsetY, 20, true, defaultFont);
            if(cursor == index) {
               graphics.setColor(16777215);
               DrawUtil.drawShape(graphics, 121, top, 117, itemHeight - 1, 1, true);
            }

            top -= itemHeight;
         }
      }

      // Title row with labels[4] sits above the last option row. The outer frame covers rows + 1
      // items, so its height tracks how many options were enabled.
      graphics.setColor(6710886);
      DrawUtil.drawShape(graphics, 120, top, 120, itemHeight, 0, true);
      graphics.setColor(16777215);
      DrawUtil.drawText(graphics, labels[4], 120 + textOffset, top + GameResources.buttonTextOffsetY, 20, true, defaultFont);
      graphics.setColor(6710886);
      DrawUtil.drawShape(graphics, 120, top, 119, (rows + 1) * itemHeight + 1, 1, true);
   }

   /**
    * Positions the two photo targets (index 1 first) and draws any whose hit is not yet done.
    * Position is updated only between 20 ticks after showTime and startTime + duration.
    */
   private void updateSpriteMarkers(Graphics graphics) {
      if(this.game.throwsEnabled) {
         int now = this.game.tick;

         for(int index = 1; index >= 0; --index) {
            Sprite target;
            if((target = this.game.photoTargets[index]).enabled) {
               if(!target.hitDone) {
                  this.drawSprite(graphics, target);
               }

               if(target.showTime + 20 <= now && target.startTime + target.duration > now) {
                  int x;
                  int y;
                  // During the first 5 ticks after startTime the target stays at its start point.
                  if(target.startTime + 5 > now) {
                     x = target.startX;
                     y = target.startY;
                  } else {
                     int span = target.duration - 5;
                     int elapsed = now - target.startTime - 5;
                     // Progress is mapped to 0..63 into easeAccumTable for the vertical lift,
                     // while x moves linearly. Example: duration 25 gives span 20; at 10 ticks in,
                     // step = 10*64/20 = 32, and x = startX + dx/2.
                     int step = Math.min(63, Math.max(elapsed * 64 / span, 0));
                     int lift = target.dy * GameResources.easeAccumTable[step] / GameResources.easeAccumMax;
                     y = lift + target.startY;
                     x = target.startX + target.dx * elapsed / span;
                  }

                  target.posX = x;
                  target.posY = y;
               }
            }
         }
      }
   }

   /**
    * Draws a dog at a photo target in three timed stages: sliding in for 20 ticks after showTime,
    * posing until startTime + duration, then walking out for 20 ticks. fromRight (aimCell % 3 ==
    * 2) picks the mirrored half of each frame.
    */
   private void drawSprite(Graphics graphics, Sprite sprite) {
      Frame[] icons = GameResources.dogIcons;
      Frame body = icons[0];
      int x = sprite.startX;
      int y = sprite.startY;
      boolean fromRight = sprite.aimCell % 3 == 2;
      boolean showTail = false;
      int now = this.game.tick;
      int end = sprite.startTime + sprite.duration;
      int partX = 0;
      int partY = 0;
      int bodyOffset;
      int pose;
      // Entry slide: the dog starts 20 pixels off its spot on its side and closes in 1 pixel per
      // tick. Example: 5 ticks after showTime, fromRight gives x = startX + 15.
      if(sprite.showTime + 20 > now) {
         x += (20 - now + sprite.showTime) * (fromRight ? 1 : -1);
         bodyOffset = fromRight ? body.width : 0;
         pose = 1;
         showTail = true;
      } else if(end > now) {
         bodyOffset = fromRight ? body.width : 0;
         if(sprite.startTime + 5 > now) {
            pose = 1;
         } else if(sprite.startTime + 5 + 10 > now) {
            pose = 3;
         } else {
            pose = 2;
         }
      } else {
         // Exit: after 20 ticks past the end nothing is drawn. Before that the dog moves 2 pixels
         // per tick away and the body uses the opposite half, so it faces the way it leaves.
         if(end + 20 <= now) {
            return;
         }

         x += (now - end) * 2 * (fromRight ? 1 : -1);
         bodyOffset = fromRight ? 0 : body.width;
         pose = 2;
      }

      // Drawn only while x is between -20 and 260.
      if(x >= -20 && x <= 260) {
         DrawUtil.drawRegion(graphics, body.getImage(), body.srcX + bodyOffset, body.srcY, body.width, body.height, body.offsetX + x - 8, body.offsetY + y - 10, 20);
         int bodyWidth = body.width;
         Frame part = icons[pose];
         // Pose 2 takes the mirrored half from the right of the part image; the other poses take
         // it from a lower row.
         if(pose == 2) {
            partX = fromRight ? part.width : 0;
         } else {
            partY = fromRight ? part.height : 0;
         }

         DrawUtil.drawRegion(graphics, part.getImage(), part.srcX + partX, part.srcY + partY, part.width, part.height, x + (fromRight ? bodyWidth - part.offsetX - part.width - 8 : part.offsetX - 8), part.offsetY + y - 10, 20);
         if(showTail) {
            Frame tail = GameResources.dogMiscSprite;
            DrawUtil.drawRegion(graphics, tail.getImage(), tail.srcX + (fromRight ? tail.width : 0), tail.srcY, tail.width, tail.height, x + (fromRight ? -tail.width + tail.offsetX : tail.offsetX), y + tail.offsetY, 20);
         }
      }
   }

   /**
    * Room view panel. When aiming with tool 0 (aimCell >= 0) or holding tool 3, it draws the room
    * quadrant, the current or departing item (with linked items), the photo bonus, the corner
    * marks and the frame. After that, separately, the comment popup.
    */
   private void drawHud(Graphics graphics) {
      Frame square = GameResources.roomBigFrame;
      Frame view = GameResources.roomFrame;
      int now = this.game.tick;
      // inEvent is true for 20 ticks after photoTime while photoFlash is set; drawRound forces
      // this.
      boolean inEvent = GameState.photoTime + 20 > now && GameState.photoFlash;
      // && binds tighter than ||, so tool 3 shows the panel whatever the aim cell.
      if(GameState.aimCell >= 0 && GameState.tool == 0 || GameState.tool == 3) {
         int cell;
         // Picks one of four room quadrants, or -1 for an empty panel. Example: aimSlot 5 on a
         // non-sideways lane gives (5/3 + 5%3) % 4 = 3, which is the bottom-right cell of the 2x2
         // sheet (column 3 % 2, row 3 / 2).
         if(inEvent) {
            cell = GameState.photoAngle % 4;
         } else if(GameState.aimLane == 1) {
            cell = GameState.targetIndex < 0 && GameState.lastTargetIndex < 0 ? -1 : 1;
         } else {
            cell = (GameState.aimSlot / 3 + GameState.aimSlot % 3) % 4;
         }

         Frame room = GameResources.roomBigSprite;
         if(cell == -1) {
            graphics.setColor(backgroundColor);
            DrawUtil.drawShape(graphics, square.offsetX, square.offsetY, room.width, room.height, 0, true);
         } else {
            DrawUtil.drawRegionChecked(graphics, room.getImage(), cell % 2 * room.width, cell / 2 * room.height, room.width, room.height, square.offsetX, square.offsetY, 20, true);
         }

         if(GameState.targetIndex >= 0 || GameState.lastTargetIndex >= 0 || inEvent) {
            Figure item = null;
            Frame itemFrame = null;
            int itemX = 0;
            int itemY = 0;
            if(inEvent) {
               if(GameState.photoSubject >= 0) {
                  item = GameResources.items[GameState.photoSubject];
                  itemFrame = GameResources.bigStarGridSprites[GameState.photoSubject % 12];
                  itemX = GameState.photoX;
                  itemY = GameState.photoY;
               }
            } else {
               item = GameState.targetItem;
               // When only lastTargetIndex is set, the item is one leaving the view; it keeps its
               // own x and y, which the branch below moves.
               int index = GameState.targetIndex < 0 ? GameState.lastTargetIndex : GameState.targetIndex;
               itemFrame = GameResources.bigStarGridSprites[index % 12];
               if(GameState.targetIndex >= 0) {
                  this.game.updateItemPosition(item);
                  itemX = item.x;
                  itemY = item.y;
               } else {
                  // a dropped item slides out of the view towards its nearer side
                  if(item.x > view.offsetX + (view.width >> 1)) {
                     item.x += 6;
                     if(item.x > view.offsetX + view.width + 10) {
                        GameState.lastTargetIndex = -1;
                     }
                  } else {
                     item.x -= 6;
                     if(item.x < view.offsetX - 10) {
                        GameState.lastTargetIndex = -1;
                     }
                  }

                  itemY = item.y;
                  itemX = item.x;
               }
            }

            if(item != null && itemFrame != null) {
               // Lifted items are drawn 15 pixels higher.
               if(item.lifted) {
                  itemY -= 15;
               }

               int baseX = itemX;
               int baseY = itemY;
               int count = 1;
               Figure first = item;
               int[] linked = null;
               // A bonus index selects a group from linkPairs; its length is how many items are
               // drawn, and targetBonus / 3 selects the layout.
               int linkType = GameState.targetBonus / 3;
               if(GameState.targetBonus >= 0) {
                  count = (linked = GameResources.linkPairs[GameState.targetBonus]).length;
               }

               for(int part = 0; part < count; ++part) {
                  // With several parts, layout 0 (and part 2 in layout 2) spreads parts left and
                  // right of the panel centre through the factor 2*part - 1. Otherwise the part
                  // whose number equals the layout is mirrored to the other side of the centre.
                  if(count > 1) {
                     int offset = baseX - square.offsetX + 22 - (square.width >> 1);
                     if(linkType != 0 && (linkType != 2 || part == 2)) {
                        if(linkType == part && part != 0) {
                           itemX = -offset + square.offsetX - 22 + (square.width >> 1);
                        }
                     } else {
                        itemX = (2 * part - 1) * ((Math.abs(offset) >> 1) + (itemFrame.width >> 1) * 4 / 5) + offset + square.offsetX - 22 + (square.width >> 1);
                     }

                     // Parts after the first use the linked item and take the first item's
                     // startTime, so their overlays time out together. In layout 2, part 2 is also
                     // mirrored vertically about the view centre and raised 15 pixels.
                     if(part > 0) {
                        int linkedIndex = linked[part];
                        (item = GameResources.items[linkedIndex]).startTime = first.startTime;
                        itemFrame = GameResources.bigStarGridSprites[linkedIndex];
                        itemY = baseY;
                        if(linkType == 2 && part == 2) {
                           int centerOffset = baseY - view.offsetY - (view.height >> 1) + 24;
                           itemY = -centerOffset + view.offsetY + (view.height >> 1) - 24 - 15;
                        }
                     }
                  }

                  DrawUtil.drawRegionInClip(graphics, view.offsetX, view.offsetY, view.width, view.height, itemFrame.getImage(), itemFrame.srcX, itemFrame.srcY, itemFrame.width, itemFrame.height, itemX, itemY, 20);
                  boolean overlay = false;
                  int overlayRow = 0;
                  // The overlay uses the item's own row two heights down during a photo event.
                  // Otherwise, for 30 ticks after the item starts, it uses the star sprite, with a
                  // lower row for lifted items. Note that room is reused here to hold the overlay
                  // frame.
                  if(inEvent) {
                     overlay = true;
                     room = itemFrame;
                     overlayRow = itemFrame.height << 1;
                  } else if(item.startTime + 30 > now) {
                     overlay = true;
                     room = GameResources.bigStarSprite;
                     overlayRow = item.lifted ? room.height << 1 : 0;
                  }

                  if(overlay) {
                     DrawUtil.drawRegionInClip(graphics, view.offsetX, view.offsetY, view.width, view.height, room.getImage(), room.srcX, room.srcY + overlayRow, room.width, room.height, itemX, itemY, 20);
                  }
               }
            }

            // The bonus is stored in tenths. Example: photoScore 37 shows "+3.7", centred under
            // the panel, with a black copy 1 pixel to the right behind it.
            if(inEvent && this.state == 3) {
               int whole = GameState.photoScore / 10;
               int tenth = GameState.photoScore % 10;
               String bonus = new StringBuffer().append(whole).append(".").append(tenth).toString();
               int textX = square.offsetX + (square.width - defaultFont.stringWidth(bonus) >> 1) - defaultFont.stringWidth("+");
               int textY = square.offsetY + square.height + 2;
               graphics.setColor(0);
               DrawUtil.drawText(graphics, new StringBuffer().append("+").append(bonus).toString(), textX + 1, textY, 20, true, defaultFont);
               graphics.setColor(16729088);
               DrawUtil.drawText(graphics, new StringBuffer().append("+").append(bonus).toString(), textX, textY, 20, true, defaultFont);
            }
         }

         // Two small L-shaped marks, each two pixels thick, drawn in coordinates shifted by (32,
         // 39).
         graphics.setClip(0, 0, 240, 320);
         graphics.translate(32, 39);
         graphics.setColor(7829367);
         graphics.fillRect(76, 21, 1, 5);
         graphics.fillRect(76, 21, 5, 1);
         graphics.fillRect(77, 22, 1, 4);
         graphics.fillRect(77, 22, 4, 1);
         graphics.fillRect(99, 40, 1, 5);
         graphics.fillRect(95, 44, 5, 1);
         graphics.fillRect(98, 40, 1, 4);
         graphics.fillRect(95, 43, 4, 1);
         graphics.translate(-32, -39);
         // impaired adds a shape three quarters of the panel width, centred inside it.
         if(GameState.impaired) {
            graphics.setColor(11184810);
            int size = square.width * 3 >> 2;
            int inset = square.width - size >> 1;
            DrawUtil.drawShape(graphics, square.offsetX + inset, square.offsetY + inset, size, size, 3, true);
         }

         graphics.setColor(view.color);
         DrawUtil.drawShape(graphics, view.offsetX, view.offsetY, view.width - 1, view.height - 1, 1, true);
         DrawUtil.drawShape(graphics, view.offsetX + 1, view.offsetY + 1, view.width - 3, view.height - 3, 1, true);
      }

      // The comment popup is shown only from 20 to 40 ticks after commentTime, placed above the
      // player.
      if(GameState.commentTime + 20 > now) {
         return;
      }

      if(GameState.commentTime + 40 > now) {
         this.game.commentText.setPosition(GameState.playerX, GameState.playerY - GameResources.antioneSprite.height);
         this.game.commentText.paint(graphics);
      }
   }

   /**
    * Sets each game sprite's x and y from its stored start position. A moving sprite is linearly
    * interpolated over moveDuration and clamped at the end. Example: dx 30 and moveDuration 10 at
    * 4 ticks in give x = posX + 12.
    */
   private void updateSpritePositions() {
      int count = this.game.spriteCount;
      int now = this.game.tick;

      for(int index = count - 1; index >= 0; --index) {
         Sprite actor;
         if((actor = this.game.sprites[index]).moving) {
            int elapsed = Math.min(now - actor.stateTime, actor.moveDuration);
            actor.x = actor.posX + actor.dx * elapsed / actor.moveDuration;
            actor.y = actor.posY + actor.dy * elapsed / actor.moveDuration;
         } else {
            actor.x = actor.posX;
            actor.y = actor.posY;
         }
      }
   }

   /**
    * Rebuilds the draw list as the given sprites followed by the shared player sprite; null leaves
    * the player alone. Later depth sorts in drawActors reorder this array.
    */
   public final void setSprites(Sprite[] list) {
      if(list == null) {
         this.spriteCount = 1;
      } else {
         this.spriteCount = list.length + 1;
      }

      this.sprites = new Sprite[this.spriteCount];

      for(int index = 0; index < this.spriteCount - 1; ++index) {
         this.sprites[index] = list[index];
      }

      this.sprites[this.spriteCount - 1] = playerSprite;
   }

   /**
    * Drops both cached layers; the base layer and the clock are recreated and redrawn the next
    * time they are used.
    */
   public final void clearLayers() {
      for(int index = 0; index < this.layers.length; ++index) {
         this.layers[index] = null;
      }
   }

   /**
    * Maps shop row and column to a tab: column 0 rows 0 to 2 give tabs 0 to 2, column 1 gives 3 to
    * 5, and any other pair falls through to 5. Button 0 is drawn at its own offset and the rest
    * relative to that tab's arrow.
    */
   private static void drawStageIcons(Graphics graphics) {
      int tabIndex;
      if(GameState.shopRow == 0 && GameState.shopColumn == 0) {
         tabIndex = 0;
      } else if(GameState.shopRow == 0 && GameState.shopColumn == 1) {
         tabIndex = 3;
      } else if(GameState.shopRow == 1 && GameState.shopColumn == 0) {
         tabIndex = 1;
      } else if(GameState.shopRow == 1 && GameState.shopColumn == 1) {
         tabIndex = 4;
      } else if(GameState.shopRow == 2 && GameState.shopColumn == 0) {
         tabIndex = 2;
      } else {
         tabIndex = 5;
      }

      Frame[] buttons = GameResources.buttonSprites;
      Frame arrow = GameResources.shopArrows[tabIndex];

      for(int index = 0; index < buttons.length; ++index) {
         Frame button = buttons[index];
         if(index == 0) {
            DrawUtil.drawRegion(graphics, button.getImage(), button.srcX, button.srcY, button.width, button.height, button.offsetX, button.offsetY, 20);
         } else {
            DrawUtil.drawRegion(graphics, button.getImage(), button.srcX, button.srcY, button.width, button.height, arrow.offsetX + button.offsetX, arrow.offsetY + button.offsetY, 20);
         }
      }

      GameResources.shopTabSprites[tabIndex][0].paint(graphics);
      GameResources.shopTabSprites[tabIndex][1].paint(graphics);
   }

   /**
    * Counter and shop panel, cached in the shared base layer under stamp 1. The top 30 pixels are
    * filled in absolute coordinates, restoring the translation afterwards.
    */
   private void drawCounterPanel(Graphics graphics) {
      this.ensureBaseLayer(320);
      int translateX = graphics.getTranslateX();
      int translateY = graphics.getTranslateY();
      graphics.translate(-translateX, -translateY);
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, 0, 240, 30);
      graphics.translate(translateX, translateY);
      GameState layer;
      // A stamp other than 1 means the layer last held drawBackground's content (stamp 0) or
      // nothing, so the panel is rebuilt. The rebuild also clears the real screen.
      if((layer = this.layers[0]).stamp != 1) {
         // rebuild the cached panel, then draw it through the cache
         layer.stamp = 1;
         DrawUtil.clearScreen(graphics);
         layer.buffer.setClip(0, 0, 240, 320);
         layer.buffer.setColor(4861972);
         layer.buffer.fillRect(0, 253, 240, 1);
         layer.buffer.setColor(5460819);
         layer.buffer.fillRect(0, 254, 240, 8);
         layer.buffer.setColor(7303023);
         layer.buffer.fillRect(0, 262, 240, 34);
         GameResources.shopItemSprites[3].paint(layer.buffer);
         GameResources.shopItemSprites[4].paint(layer.buffer);
         GameResources.shopItemSprites[5].paint(layer.buffer);
         GameResources.shopItemSprites[6].paint(layer.buffer);
         GameResources.shopBackground.paint(layer.buffer);

         for(int index = 0; index < 2; ++index) {
            GameResources.shopItemSprites[index].paint(layer.buffer);
         }

         int length = GameResources.shopItemSprites.length;

         for(int index = 7; index < length; ++index) {
            GameResources.shopItemSprites[index].paint(layer.buffer);
         }

         // Each cost is drawn with up to four digits from a strip image, without leading zeros, as
         // if in a right-aligned four-digit field. Example: 250 gives places {0,5,2,0}; the top 0
         // is skipped and 2, 5, 0 land in slots 1 to 3. A cost of 0 draws no digits at all.
         for(int index = 0; index < GameResources.upgradeCostsLarge.length; ++index) {
            Frame digits;
            int x = (digits = GameResources.shopCounters[index]).offsetX;
            int y = digits.offsetY;
            int value = GameResources.upgradeCostsLarge[index];
            int[] places;
            (places = new int[4])[0] = value % 10;
            places[1] = value / 10 % 10;
            places[2] = value / 100 % 10;
            places[3] = value / 1000 % 10;
            boolean leading = true;

            for(int place = 3; place >= 0; --place) {
               if(places[place] != 0 || !leading) {
                  leading = false;
                  DrawUtil.drawRegion(layer.buffer, digits.getImage(), digits.srcX + digits.width * places[place], digits.srcY, digits.width, digits.height, x + (3 - place) * (digits.width + 1), y, 20);
               }
            }
         }

         // The stamp is now 1, so the repeated call goes straight to copying the cached image to
         // the screen.
         this.drawCounterPanel(graphics);
         return;
      }

      DrawUtil.drawRegion(graphics, layer.image, 0, 0, layer.width, layer.height, 0, 0, 20);
   }

   /**
    * During a purchase the home sprites alternate between two frame sets every 10 shop ticks.
    * After 40 ticks the purchase is ended by resetting purchaseType and inputLockTime to -999.
    * Otherwise the frames for the current shop column are drawn.
    */
   private static void drawAnimatedSprites(Graphics graphics) {
      if(GameState.purchaseType >= 0) {
         int frame;
         if((frame = GameState.shopTicks / 10) >= 4) {
            GameState.purchaseType = -1;
            GameState.inputLockTime = -999;
            return;
         }

         Frame[] frames = GameResources.homeSpriteCube[GameState.purchaseType][frame % 2];

         for(int index = 0; index < frames.length; ++index) {
            frames[index].paint(graphics);
         }

         return;
      }

      Frame[] frames = GameResources.homeSpriteGrid[GameState.shopColumn];

      for(int index = 0; index < frames.length; ++index) {
         frames[index].paint(graphics);
      }
   }

   /**
    * Caption line above the coin sprite. captionEndTime is a wall-clock deadline, with -1 meaning
    * it never expires; once the deadline passes the caption is cleared and nothing is drawn.
    */
   private void drawNotice(Graphics graphics) {
      if(this.game.caption != null) {
         if(this.game.captionEndTime != -1L && this.game.captionEndTime < System.currentTimeMillis()) {
            this.game.clearCaption();
            return;
         }

         graphics.setFont(smallFont);
         String caption = this.game.caption;
         int width = this.game.captionWidth;
         graphics.setColor(this.game.captionColor);
         Frame coin;
         int y = (coin = GameResources.coinSprite).offsetY - smallFontHeight - 3;
         // A non-scrolling caption is centred, since (240 - width) >> 1 is evaluated first. A
         // scrolling one is drawn at captionX, which is moved elsewhere and wrapped back to 240
         // here once it has passed fully off the left edge.
         DrawUtil.drawText(graphics, caption, this.game.captionScrolls ? this.game.captionX : 240 - this.game.captionWidth >> 1, y, 20, true, smallFont);
         if(this.game.captionX + width < 0) {
            this.game.captionX = 240;
         }
      }
   }

   /**
    * Hint box shown from 10 to 60 ticks after hintTime. Its text is split into at most two lines,
    * and the second line falls back to the linked popup's text.
    */
   private void drawHint(Graphics graphics) {
      int now = this.game.tick;
      if(GameState.hintTime + 10 < now && GameState.hintTime + 60 > now) {
         TextPopup current;
         TextPopup next = (current = this.game.hintText).linked;
         String first = current.text;
         String second = null;
         graphics.setFont(textFont);
         int maxWidth = 192 - GameResources.head1Sprite.width;
         int boxWidth = 192;
         int shift = 0;
         int split = -1;
         // If the text is too wide for the space beside the icon, it breaks at the last space. If
         // the first part, counted with its space, is still too wide, the break moves back to the
         // space before it. Text that fits keeps split = -1, and measuring 0 characters returns 0.
         if(textFont.stringWidth(first) > maxWidth) {
            split = first.lastIndexOf(32);
         }

         if(textFont.substringWidth(first, 0, split + 1) > maxWidth) {
            split = first.substring(0, split).lastIndexOf(32);
         }

         boolean withIcon = true;
         if(split != -1) {
            second = first.substring(split + 1);
            first = first.substring(0, split);
            // If either line still does not fit, the icon is dropped and the box widens to 240 and
            // shifts left by 24. Text then starts at 52 - 24 - 12 = 16.
            if(textFont.stringWidth(first) > maxWidth || textFont.stringWidth(second) > maxWidth) {
               withIcon = false;
               boxWidth = 240;
               shift = 24;
            }
         }

         String nextText;
         // With no second text line, the linked popup's text shows in a dimmer colour on line two.
         // Nothing is drawn when both texts are empty.
         int length = (nextText = next == null ? "" : next.text).length();
         if(first.length() + length <= 0) {
            return;
         }

         // Box layers: black outer, lighter border, dark inside. The translate of 89 moves the
         // whole box down and is undone before the icon is painted.
         if(withIcon) {
            graphics.translate(0, 89);
            graphics.setClip(24, 152, boxWidth, 65);
            graphics.setColor(0);
            graphics.fillRect(24, 152, boxWidth, 65);
            graphics.setColor(10658411);
            graphics.fillRect(26, 154, boxWidth - 4, 61);
            graphics.setColor(3026478);
            graphics.fillRect(27, 155, boxWidth - 6, 59);
            graphics.setColor(16777124);
            graphics.setFont(textFont);
            graphics.drawString(first, 52, 166, 20);
            if(second != null) {
               graphics.drawString(second, 52, 186, 20);
            } else {
               graphics.setColor(10066329);
               graphics.drawString(nextText, 52, 186, 20);
            }

            graphics.translate(0, -89);
            GameResources.head1Sprite.paint(graphics);
            return;
         }

         graphics.translate(0, 89);
         graphics.setClip(24 - shift, 152, boxWidth, 65);
         graphics.setColor(0);
         graphics.fillRect(24 - shift, 152, boxWidth, 65);
         graphics.setColor(10658411);
         graphics.fillRect(26 - shift, 154, boxWidth - 4, 61);
         graphics.setColor(3026478);
         graphics.fillRect(27 - shift, 155, boxWidth - 6, 59);
         graphics.setColor(16777124);
         graphics.setFont(textFont);
         graphics.drawString(first, 52 - shift - shift / 2, 166, 20);
         if(second != null) {
            graphics.drawString(second, 52 - shift - shift / 2, 186, 20);
         } else {
            graphics.setColor(10066329);
            graphics.drawString(nextText, 52 - shift - shift / 2, 186, 20);
         }

         graphics.translate(0, -89);
      }
   }

   /**
    * Bottom ticker for the home overlay, shown when there is a caption and no purchase animation
    * is running. It draws in absolute coordinates until the text has scrolled fully off the left.
    */
   private void drawTicker(Graphics graphics) {
      int translateX = 0;
      int translateY = 0;
      if(this.game.caption != null && GameState.purchaseType < 0) {
         graphics.setFont(textFont);
         String caption = this.game.caption;
         translateX = graphics.getTranslateX();
         translateY = graphics.getTranslateY();
         graphics.translate(-translateX, -translateY);
         if(marqueeX + marqueeWidth > 0) {
            graphics.setClip(0, 320 - bannerHeight, 240, bannerHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 320 - bannerHeight, 240, bannerHeight);
            graphics.setColor(16777215);
            graphics.setFont(textFont);
            graphics.drawString(caption, 1 + marqueeX, 320 - textFontHeight - 2, 20);
            // Steps the text 3 pixels left on each paint when more than 800 ms have passed since
            // lastMarqueeStep; this method reads that time but never sets it.
            if(System.currentTimeMillis() - lastMarqueeStep > 800L) {
               marqueeX -= 3;
            }

            graphics.translate(0, textFontHeight);
         }
      }

      graphics.translate(translateX, translateY);
   }

   /**
    * Two-line prompt box near the bottom. The break position is cached per caption text, and the
    * icon depends on which text is shown.
    */
   private void drawPromptBox(Graphics graphics) {
      if(this.game.caption != null) {
         String caption = this.game.caption;
         String rest = null;
         // Recomputes the break only when the caption string changes; an unchanged caption reuses
         // splitIndex.
         if(!caption.equals(lastSplitText)) {
            lastSplitText = caption;
            splitIndex = findLineBreak(caption, 200 - GameResources.head2Sprite.width / 2 - 12, textFont);
         }

         int split;
         // findLineBreak returns the index of the breaking space, so the first line ends before it
         // and the second starts after it.
         if((split = splitIndex) != -1) {
            rest = caption.substring(split + 1);
            caption = caption.substring(0, split);
         }

         // The already-owned and maxed messages use head1 and indent the text by half its width;
         // every other caption uses head2.
         boolean usePromptIcon = !this.game.caption.equals(Texts.alreadyOwnedText) && !this.game.caption.equals(Texts.maxedText);
         int boxHeight = GameResources.head2Sprite.height;
         // The box grows to two font lines plus 4 only when the caption wraps and two lines would
         // not fit the icon height.
         if(rest != null && 2 * textFontHeight > boxHeight) {
            boxHeight = 2 * textFontHeight + 4;
         }

         // Centres the two text lines inside the inner area, which is the box height minus 6.
         int padding = (boxHeight - 6 - 2 * textFontHeight) / 2;
         graphics.setClip(20, 237, 200, boxHeight);
         graphics.setColor(0);
         graphics.fillRect(20, 237, 200, boxHeight);
         graphics.setColor(10658411);
         graphics.fillRect(22, 239, 196, boxHeight - 4);
         graphics.setColor(3026478);
         graphics.fillRect(23, 240, 194, boxHeight - 6);
         graphics.setColor(16777124);
         graphics.setFont(textFont);
         int indent = 0;
         if(!usePromptIcon) {
            indent = GameResources.head1Sprite.width / 2;
         }

         graphics.drawString(caption, 26 + indent, 240 + padding, 20);
         if(rest != null) {
            graphics.drawString(rest, 26 + indent, 240 + padding + textFontHeight, 20);
         }

         if(usePromptIcon) {
            GameResources.head2Sprite.paint(graphics);
            return;
         }

         GameResources.head1Sprite.paint(graphics);
      }
   }

   /**
    * Timed intro driven by wall time since game.startTime, offset by 1000 ms. It runs through
    * empty, speech bubble, three-line bubble, blinking, and slide-out phases, then hands back via
    * handleEvent. Static phases are drawn once and left on screen until the phase changes.
    */
   private void drawIntro(Graphics graphics) {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.getFont();
      graphics.setFont(textFont);
      Font font;
      int height = (font = textFont).getHeight();
      graphics.translate(0, 0);
      long start = this.game.startTime;
      long elapsed = System.currentTimeMillis() - start - 1000L;
      Frame[] frames;
      int boxTop = (frames = GameResources.homeMenuSprites)[3].offsetY;
      if(elapsed < 0L) {
         if(this.animPhase != 0) {
            // Each entry into phase 0 restores the x offsets of frames 0 and 1 that phase 5 moved.
            frames[0].offsetX = 21;
            frames[1].offsetX = 26;
            drawIntroBackground(graphics);
            this.animPhase = 0;
            frames[0].paint(graphics);
            frames[1].paint(graphics);
         }
      } else if(elapsed < 800L) {
         if(this.animPhase != 1) {
            drawIntroBackground(graphics);
            this.animPhase = 1;
            frames[0].paint(graphics);
            frames[1].paint(graphics);
            graphics.translate(0, -40);
            graphics.setColor(frames[3].color);
            DrawUtil.drawShape(graphics, frames[3].width - 35, frames[3].offsetY, 165, 80, 4, true);
            graphics.setColor(frames[2].color);
            DrawUtil.drawShape(graphics, frames[3].width - 35, frames[2].offsetY, 165, 80, 5, true);
            int[][] points = new int[][]{{frames[3].width - 24, frames[3].offsetY + 80}, {frames[3].width + 10 - 24, frames[3].offsetY + 80}, {frames[3].width - 24 - 9, frames[3].offsetY + 80 + 40}};
            frames[4].setPolygon(points);
            frames[4].paint(graphics);
            graphics.setColor(frames[5].color);
            font.stringWidth(Texts.screenTexts[3]);
            graphics.drawString(Texts.screenTexts[3], frames[3].offsetX - 25, boxTop + (80 - height >> 1), 20);
            graphics.translate(0, 40);
         }
      } else if(elapsed < 2200L) {
         // findLineBreak gives -1 when the text fits, so after adding 1 a result of 0 means a
         // single line. Otherwise split points just past the space, and the first line keeps it.
         int split = findLineBreak(Texts.screenTexts[4], 100, textFont) + 1;
         String[] lines;
         int textHeight;
         if(split != -1 && split != 0) {
            (lines = new String[3])[0] = Texts.screenTexts[4].substring(0, split);
            lines[1] = Texts.screenTexts[4].substring(split);
            lines[2] = Texts.screenTexts[5];
            // Three lines: height + 2*height.
            textHeight = height + (height << 1);
         } else {
            (lines = new String[2])[0] = Texts.screenTexts[4];
            lines[1] = Texts.screenTexts[5];
            textHeight = font.getHeight() << 1;
         }

         int textY = boxTop + (80 - textHeight >> 1);
         if(this.animPhase != 2) {
            drawIntroBackground(graphics);
            this.animPhase = 2;
            frames[0].paint(graphics);
            frames[1].paint(graphics);
            graphics.translate(0, -40);
            graphics.setColor(frames[3].color);
            DrawUtil.drawShape(graphics, frames[3].width - 35, frames[3].offsetY, 165, 80, 4, true);
            graphics.setColor(frames[2].color);
            DrawUtil.drawShape(graphics, frames[3].width - 35, frames[2].offsetY, 165, 80, 5, true);
            frames[4].paint(graphics);
            graphics.setColor(frames[6].color);
            String firstLine = Texts.screenTexts[4];
            String secondLine = Texts.screenTexts[5];
            font.stringWidth(firstLine);
            font.stringWidth(secondLine);
            graphics.setColor(frames[7].color);
            if(lines.length == 2) {
               graphics.drawString(Texts.screenTexts[4], frames[3].offsetX - 25, textY, 20);
               graphics.setColor(frames[7].color);
               graphics.drawString(Texts.screenTexts[5], frames[3].offsetX - 25, textY + font.getHeight(), 20);
            } else {
               for(int line = 0; line < lines.length; ++line) {
                  graphics.drawString(lines[line], frames[3].offsetX - 25, textY + line * font.getHeight() + 2, 20);
               }
            }
         }

         graphics.translate(0, 40);
      } else if(elapsed < 3500L) {
         // Alternates phases 3 and 4 every 2 ticks, swapping which sprites show, so the screen
         // redraws on each change.
         int phase;
         if(this.game.tick / 2 % 2 == 0) {
            phase = 3;
         } else {
            phase = 4;
         }

         if(this.animPhase != phase) {
            drawIntroBackground(graphics);
            this.animPhase = phase;
            frames[0].paint(graphics);
            if(phase == 3) {
               frames[8].paint(graphics);
            } else {
               frames[1].paint(graphics);
               frames[9].paint(graphics);
            }
         }
      } else if(elapsed < 5500L) {
         // Redraws on entry and then on even ticks; each redraw moves frames 0 and 1 left by 10,
         // so they slide off screen.
         if(this.animPhase != 5 || this.game.tick % 2 == 0) {
            this.animPhase = 5;
            drawIntroBackground(graphics);
            frames[0].paint(graphics);
            frames[1].paint(graphics);
            frames[0].offsetX -= 10;
            frames[1].offsetX -= 10;
         }
      } else {
         // After 5.5 seconds past the offset, the game handles the end of this state.
         this.game.handleEvent(this.state);
      }

      // A text anchored bottom-right (anchor 40, BOTTOM|RIGHT) is drawn on every intro frame,
      // after finishFrame.
      graphics.setFont(defaultFont);
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      DrawUtil.finishFrame(graphics);
      graphics.setColor(16777125);
      graphics.drawString(Texts.screenTexts[0], 238, 318, 40);
   }

   /**
    * Clears the 240x320 area and paints the home background and icons. It then fills two top bands
    * in absolute coordinates and restores the caller's translation.
    */
   private static void drawIntroBackground(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      GameResources.homeShopBackground.paint(graphics);
      int length = GameResources.homeIcons.length;

      for(int index = 0; index < length; ++index) {
         GameResources.homeIcons[index].paint(graphics);
      }

      int translateX = graphics.getTranslateX();
      int translateY = graphics.getTranslateY();
      graphics.translate(-translateX, -translateY);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(13119046);
      graphics.fillRect(0, 0, 119, 60);
      graphics.setColor(7490845);
      graphics.fillRect(119, 0, 121, 60);
      graphics.translate(translateX, translateY);
   }

   /**
    * Tool gauge for the current tool. Its name is shown for 40 ticks after toolSwitchTime, and
    * -999 means no switch has happened. Maxima: 24 film, 12 shields, 3 treats, 3 repair kits.
    */
   private void drawToolGauge(Graphics graphics) {
      int fourthValue = GameState.repairKits;
      int thirdValue = GameState.treats;
      int secondValue = GameState.shields;
      int firstValue = GameState.film;
      int mode = GameState.tool;
      if(GameState.toolSwitchTime != -999 && this.game.tick - GameState.toolSwitchTime < 40) {
         Frame label;
         (label = GameResources.titleSprite).paint(graphics);
         graphics.setColor(16750848);
         graphics.drawString(Texts.modeNames[mode], label.offsetX + label.width / 2, label.offsetY + label.height / 2 - defaultFontHeight / 2, 17);
      }

      switch(mode) {
      case 0:
         drawFilmGauge(graphics, firstValue, 24);
         break;
      case 1:
         drawShieldGauge(graphics, secondValue, 12);
         break;
      case 2:
         drawTreatGauge(graphics, thirdValue, 3);
         break;
      case 3:
         drawRepairKitGauge(graphics, fourthValue, 3);
         break;
      default:
         break;
      }
   }

   /**
    * Film gauge: three frame parts, then a bar whose width scales with value. Example: 12 of 24
    * with a 48-pixel bar fills 24. The clip limits the fill, and the icon is painted under the
    * same clip.
    */
   private static void drawFilmGauge(Graphics graphics, int value, int maximum) {
      int fill = value * GameResources.priceTagSprites[3].width / maximum;
      GameResources.priceTagSprites[0].paint(graphics);
      GameResources.priceTagSprites[1].paint(graphics);
      GameResources.priceTagSprites[2].paint(graphics);
      graphics.setColor(GameResources.priceTagSprites[3].color);
      int height = GameResources.priceTagSprites[3].height;
      int x = GameResources.priceTagSprites[3].offsetX;
      int y = GameResources.priceTagSprites[3].offsetY;
      graphics.setClip(x, y, fill, height);
      graphics.fillRect(x, y, fill, height);
      GameResources.roomIconA.paint(graphics);
   }

   /**
    * Same layout as the film gauge, using the red price tag frames and room icon C.
    */
   private static void drawTreatGauge(Graphics graphics, int value, int maximum) {
      int fill = value * GameResources.priceTagSpritesRed[3].width / maximum;
      GameResources.priceTagSpritesRed[0].paint(graphics);
      GameResources.priceTagSpritesRed[1].paint(graphics);
      GameResources.priceTagSpritesRed[2].paint(graphics);
      graphics.setColor(GameResources.priceTagSpritesRed[3].color);
      int height = GameResources.priceTagSpritesRed[3].height;
      int x = GameResources.priceTagSpritesRed[3].offsetX;
      int y = GameResources.priceTagSpritesRed[3].offsetY;
      graphics.setClip(x, y, fill, height);
      graphics.fillRect(x, y, fill, height);
      GameResources.roomIconC.paint(graphics);
   }

   /**
    * Same layout as the film gauge, using the green price tag frames and room icon D.
    */
   private static void drawRepairKitGauge(Graphics graphics, int value, int maximum) {
      int fill = value * GameResources.priceTagSpritesGreen[3].width / maximum;
      GameResources.priceTagSpritesGreen[0].paint(graphics);
      GameResources.priceTagSpritesGreen[1].paint(graphics);
      GameResources.priceTagSpritesGreen[2].paint(graphics);
      graphics.setColor(GameResources.priceTagSpritesGreen[3].color);
      int height = GameResources.priceTagSpritesGreen[3].height;
      int x = GameResources.priceTagSpritesGreen[3].offsetX;
      int y = GameResources.priceTagSpritesGreen[3].offsetY;
      graphics.setClip(x, y, fill, height);
      graphics.fillRect(x, y, fill, height);
      GameResources.roomIconD.paint(graphics);
   }

   /**
    * Same layout as the film gauge, using the alternate price tag frames and room icon B;
    * drawToolGauge uses it for shields.
    */
   private static void drawShieldGauge(Graphics graphics, int value, int maximum) {
      int fill = value * GameResources.priceTagSpritesAlt[3].width / maximum;
      GameResources.priceTagSpritesAlt[0].paint(graphics);
      GameResources.priceTagSpritesAlt[1].paint(graphics);
      GameResources.priceTagSpritesAlt[2].paint(graphics);
      graphics.setColor(GameResources.priceTagSpritesAlt[3].color);
      int height = GameResources.priceTagSpritesAlt[3].height;
      int x = GameResources.priceTagSpritesAlt[3].offsetX;
      int y = GameResources.priceTagSpritesAlt[3].offsetY;
      graphics.setClip(x, y, fill, height);
      graphics.fillRect(x, y, fill, height);
      GameResources.roomIconB.paint(graphics);
   }

   /**
    * Aim marker when tool 0 is aiming. The slot array holds x, y pairs and aimOffset indexes the
    * x.
    */
   private void drawAimMarker(Graphics graphics) {
      if(GameState.tool == 0) {
         boolean sideways = GameState.aimLane == 1;
         if(GameState.aimCell >= 0) {
            int[] slots;
            int x = (slots = GameResources.getSlotArray(GameState.aimLane))[GameState.aimOffset];
            int y = slots[GameState.aimOffset + 1];
            boolean front = GameState.aimLane == 0;
            // Lane 0 uses stars 0 to 3 offset by (-8, -10); lane 2 uses stars 4 to 7 with anchor
            // 24; the sideways lane 1 gets no stars.
            if(!sideways) {
               Frame[] stars = new Frame[8];
               if(front) {
                  for(int index = 0; index <= 3; ++index) {
                     stars[index] = GameResources.smallStarSprites[index];
                     DrawUtil.drawRegion(graphics, stars[index].getImage(), stars[index].srcX, stars[index].srcY, stars[index].width, stars[index].height, stars[index].offsetX + x - 8, stars[index].offsetY + y - 10, 20);
                  }
               } else {
                  for(int index = 4; index <= 7; ++index) {
                     stars[index] = GameResources.smallStarSprites[index];
                     DrawUtil.drawRegion(graphics, stars[index].getImage(), stars[index].srcX, stars[index].srcY, stars[index].width, stars[index].height, stars[index].offsetX + x, stars[index].offsetY + y, 24);
                  }
               }
            }

            // The target popup is drawn above the player only when it has text width.
            if(this.game.targetText.textWidth > 0) {
               this.game.targetText.setPosition(GameState.playerX, GameState.playerY - GameResources.antioneSprite.height);
               this.game.targetText.paint(graphics);
            }
         }
      }
   }

   /**
    * Two-digit counters for fame and required fame, each divided by 10. Progress goes in slots 0
    * and 1 and the requirement in slots 3 and 4, with blanks first. Example: requiredFame 250
    * shows 25, and fame 70 shows a blank and 7.
    */
   private void drawFameCounter(Graphics graphics) {
      int hits = this.game.requiredFame / 10;
      int progress = this.game.fame / 10;
      GameResources.roomSprites[6].paint(graphics);
      Frame left = GameResources.roomSprites[7];
      Frame right = GameResources.roomSprites[8];
      Frame digits = GameResources.roomSprites[11];
      Frame blank = GameResources.roomSprites[12];
      left.paint(graphics);
      right.paint(graphics);

      for(int slot = 0; slot < 2; ++slot) {
         DrawUtil.drawRegionChecked(graphics, blank.getImage(), blank.srcX, blank.srcY, blank.width, blank.height, digits.offsetX + slot * (digits.width + 2), digits.offsetY, 20, false);
      }

      GameResources.nameSprite.paint(graphics);
      int tens = hits / 10;
      int ones = hits % 10;
      // A zero tens digit of the requirement is drawn as a blank; for progress it is simply
      // skipped over the blank already drawn.
      if(tens != 0) {
         DrawUtil.drawRegionChecked(graphics, digits.getImage(), digits.srcX + digits.width * tens, digits.srcY, digits.width, digits.height, digits.offsetX + 3 * (digits.width + 2) - 1, digits.offsetY, 20, false);
      } else {
         DrawUtil.drawRegionChecked(graphics, blank.getImage(), blank.srcX, blank.srcY, blank.width, blank.height, digits.offsetX + 3 * (digits.width + 2) - 1, digits.offsetY, 20, false);
      }

      DrawUtil.drawRegionChecked(graphics, digits.getImage(), digits.srcX + digits.width * ones, digits.srcY, digits.width, digits.height, digits.offsetX + 4 * (digits.width + 2) - 1, digits.offsetY, 20, false);
      int progressTens = progress / 10;
      int progressOnes = progress % 10;
      if(progressTens != 0) {
         DrawUtil.drawRegionChecked(graphics, digits.getImage(), digits.srcX + digits.width * progressTens, digits.srcY, digits.width, digits.height, digits.offsetX, digits.offsetY, 20, false);
      }

      DrawUtil.drawRegionChecked(graphics, digits.getImage(), digits.srcX + digits.width * progressOnes, digits.srcY, digits.width, digits.height, digits.offsetX + (digits.width + 2), digits.offsetY, 20, false);
   }

   /**
    * Money in a five-slot field, right-aligned without leading zeros. Slots are pre-filled with
    * blanks, and digits come from a strip image indexed by value.
    */
   private void drawScore(Graphics graphics) {
      GameResources.roomSprites[3].paint(graphics);
      Frame left = GameResources.roomSprites[4];
      Frame right = GameResources.roomSprites[5];
      Frame digits = GameResources.roomSprites[10];
      Frame blank = GameResources.roomSprites[12];
      left.paint(graphics);
      right.paint(graphics);

      for(int slot = 0; slot < 5; ++slot) {
         DrawUtil.drawRegionChecked(graphics, blank.getImage(), blank.srcX, blank.srcY, blank.width, blank.height, digits.offsetX + slot * (digits.width + 2), digits.offsetY, 20, false);
      }

      int score = this.game.money;
      boolean leading = true;
      boolean started = false;
      int width = digits.width;
      int height = digits.height;
      int srcX = digits.srcX;
      int srcY = digits.srcY;
      int x = digits.offsetX;
      int y = digits.offsetY;
      int[] places = new int[5];
      int divisor = 1;

      // Extracts the five lowest decimal digits, least significant first; anything above 99999
      // loses its upper digits.
      for(int place = 0; place < 5; ++place) {
         places[place] = score / divisor % 10;
         divisor *= 10;
      }

      for(int place = 0; place < 5; ++place) {
         int value;
         // For a zero digit, frame ends at 0 whether or not an earlier digit was drawn, and a
         // digit d gives frame d. leading turns false at the first non-zero digit. Example: 305
         // skips two slots, then draws 3, 0, 5.
         int frame = (value = places[5 - (place + 1)]) > 0 ? value + 1 : started ? 1 : 0;
         started = started || value > 0;
         if(frame > 0) {
            --frame;
         }

         if(frame != 0) {
            leading = false;
         }

         // The last slot is always drawn, so 0 shows as a single 0.
         if(!leading || place == 4) {
            DrawUtil.drawRegionChecked(graphics, digits.getImage(), srcX + frame * width, srcY, width, height, x, y, 20, false);
         }

         x += width + 2;
      }
   }

   /**
    * Countdown clock cached in layers[1] by remaining seconds, so digits are redrawn only when the
    * value changes. The layer is created lazily with the panel's size.
    */
   private void drawClock(Graphics graphics) {
      GameResources.roomSprites[0].paint(graphics);
      GameState layer = this.layers[1];
      Frame panel = GameResources.roomSprites[1];
      Frame background = GameResources.roomSprites[2];
      Frame digits = GameResources.roomSprites[9];
      if(layer == null) {
         layer = new GameState(panel.width, panel.height);
         this.layers[1] = layer;
      }

      int elapsed = this.game.getSecond();
      int limit = this.game.levelSeconds;
      int remaining = limit - elapsed;
      // Fast path: stamp matches the remaining seconds, so the cached panel is copied to the
      // screen.
      if(layer.stamp == remaining) {
         DrawUtil.drawRegion(graphics, layer.image, 0, 0, layer.width, layer.height, panel.offsetX, panel.offsetY, 20);
         return;
      }

      // the cached clock changed: redraw it into the layer, then draw the layer
      layer.stamp = remaining;
      layer.buffer.translate(-panel.offsetX, -panel.offsetY);
      layer.buffer.setColor(panel.color);
      DrawUtil.drawShape(layer.buffer, panel.offsetX, panel.offsetY, panel.width, panel.height, 0, true);
      background.paint(layer.buffer);
      GameResources.roomSprites[13].paint(layer.buffer);
      int[] places;
      (places = new int[4])[0] = remaining / 60 / 10;
      places[1] = remaining / 60 % 10;
      places[2] = remaining % 60 / 10;
      places[3] = remaining % 60 % 10;
      int x = digits.offsetX;

      for(int place = 0; place < 4; ++place) {
         DrawUtil.drawRegion(layer.buffer, digits.getImage(), digits.srcX + digits.width * places[place], digits.srcY, digits.width, digits.height, x, digits.offsetY, 20);
         x += digits.width + 2;
         if(place == 1) {
            x += 6;
         }
      }

      layer.buffer.translate(panel.offsetX, panel.offsetY);
      // The stamp now matches, so this call takes the copy branch.
      this.drawClock(graphics);
   }

   /**
    * Power bar inside the banner: low is health as a share of the bar width, and high is the
    * midpoint between low and shownPower. Both are ordered so low <= high.
    */
   private static void drawPowerBar(Graphics graphics) {
      graphics.translate(0, 0);
      Frame bar = GameState.powerBar;
      graphics.translate(GameResources.bannerSprite.offsetX, GameResources.bannerSprite.offsetY);
      DrawUtil.drawRegionChecked(graphics, GameResources.bannerSprite.getImage(), GameResources.bannerSprite.srcX, GameResources.bannerSprite.srcY, GameResources.bannerSprite.width, GameResources.bannerSprite.height, 0, 0, 20, false);
      GameState.powerBarFrame.paint(graphics);
      GameState.powerBar.paint(graphics);
      int low;
      int high;
      // Example: bar width 60, health 50, shownPower 40 give low 30 and high (30 + 40) >> 1 = 35.
      // The dark part covers 35 to 60, and 0 to 35 is filled.
      if((high = (low = GameState.health * bar.width / 100) + GameState.shownPower >> 1) < low) {
         int swap = high;
         high = low;
         low = swap;
      }

      // A negative low (negative health) empties the bar by zeroing both bounds.
      if(low < 0) {
         low = 0;
         high = 0;
      }

      graphics.translate(bar.offsetX, bar.offsetY);
      graphics.setColor(2039583);
      DrawUtil.drawShape(graphics, high, 0, bar.width - high, bar.height, 0, false);
      graphics.setColor(16750899);
      DrawUtil.drawShape(graphics, low, 0, high - low, bar.height, 0, false);
      graphics.setColor(16750899);
      DrawUtil.drawShape(graphics, 0, 0, low, bar.height, 0, false);
      graphics.translate(-bar.offsetX, -bar.offsetY);
      graphics.translate(-GameResources.bannerSprite.offsetX, -GameResources.bannerSprite.offsetY);
      graphics.translate(0, 0);
   }

   /**
    * Landing shadows for the 9 shot slots. Only live, unresolved shots in the second half of their
    * flight get one.
    */
   private void drawShotShadows(Graphics graphics) {
      Shot[] shots = this.game.shots;
      int now = this.game.tick;
      int shadowTop = GameResources.speechSprite.height;

      for(int index = 0; index < 9; ++index) {
         Shot shot;
         int age;
         if(!(shot = shots[index]).inactive && !shot.resolved && (age = now - shot.startTime) >= shot.duration >> 1 && age <= shot.duration) {
            // the shadow grows during the second half of the flight
            int width = (age - (shot.duration >> 1) << 1) * 20 / shot.duration;
            int height = width >> 1;
            graphics.setColor(3355443);
            // Height is half the width and x is shifted by that height, so the shadow is centred
            // on targetX. Example: duration 40 at age 30 gives width (10*2)*20/40 = 10 and height
            // 5.
            DrawUtil.drawShape(graphics, shot.targetX - height, shadowTop + shot.targetY - (height >> 1), width, height, 3, true);
         }
      }
   }

   /**
    * Draws the shots whose target cell falls in one band: band 0 covers cells 0 to 2, band 1 cells
    * 3 to 5, band 2 cells 6 and up. drawActors calls it so shots layer correctly among the
    * depth-sorted sprites.
    */
   private void drawShots(Graphics graphics, int band) {
      Shot[] shots = this.game.shots;
      int now = this.game.tick;

      for(int index = 0; index < 9; ++index) {
         Shot shot;
         int age;
         if(!(shot = shots[index]).inactive && !shot.resolved && (age = now - shot.startTime) <= shot.duration) {
            int kind = shot.targetCell;
            if((band != 0 || kind < 3) && (band != 1 || kind > 2 && kind < 6) && (band != 2 || kind > 5)) {
               int travel = shot.duration - shot.delay;
               Frame frame = GameResources.dogSprites[shot.hazardType];
               int x;
               int y;
               // A shot waits at its start point for delay ticks, then moves linearly over the
               // remaining travel, with y from game.shotY.
               if(age < shot.delay) {
                  x = shot.startX;
                  y = shot.startY;
               } else {
                  int moved = age - shot.delay;
                  x = shot.startX + shot.dx * moved / travel;
                  y = this.game.shotY(shot);
                  // In the last 3 ticks of travel, when the player is not on the target cell, a
                  // region from the player sheet (entries 54 to 57) is drawn instead of the shot
                  // frame.
                  if(moved + 3 > travel && GameState.playerCell != shot.targetCell) {
                     Frame sheet = GameResources.antioneSprite;
                     int[] offsets = GameResources.antioneRegions;
                     DrawUtil.drawRegion(graphics, sheet.getImage(), offsets[54], offsets[55], offsets[56], offsets[57], x, y, 36);
                     continue;
                  }
               }

               DrawUtil.drawRegion(graphics, frame.getImage(), frame.srcX, frame.srcY, frame.width, frame.height, x, y, 33);
            }
         }
      }
   }

   /**
    * Thrown items from the game's spawn list, last to first, skipping entries with a negative
    * lane, item or slot. Lane 1 items fly across; the others sit at slot positions.
    */
   private void drawThrownItems(Graphics graphics) {
      int count;
      if((count = this.game.spawnCount) == 0) {
         return;
      }

      int[] slots = null;
      int lastSide = -1;
      boolean front = false;

      for(int index = count - 1; index >= 0; --index) {
         int side = this.game.spawnLane(index);
         int item = this.game.spawnItem(index);
         int slot = this.game.spawnSlot(index);
         if(item >= 0 && slot >= 0 && side >= 0) {
            if(side == 1) {
               this.drawFlyingItem(graphics, item, slot);
            } else {
               // The slot array is fetched only when the lane changes from the previous item's.
               if(side != lastSide) {
                  slots = GameResources.getSlotArray(side);
                  lastSide = side;
                  front = side == 0;
               }

               int frameIndex = item % 12;
               Frame frame = GameResources.starSprites[frameIndex];
               int offset = slot << 1;
               int x = slots[offset];
               // Items that are not lifted sit 7 pixels lower. Lane 0 uses the plain row at (-8,
               // -10); other lanes use the flipped row, aligned by frame width.
               int y = slots[offset + 1] + (GameResources.items[frameIndex].lifted ? 0 : 7);
               DrawUtil.drawRegion(graphics, frame.getImage(), frame.srcX, frame.srcY + (front ? 0 : frame.flipOffset), frame.width, frame.height, x - (front ? 8 : frame.width), y - (front ? 10 : 1), 20);
            }
         }
      }
   }

   /**
    * A flying item crosses right to left, clipped to x 59 to 181. When a hazard is active, a
    * growing marker steps across three board cells.
    */
   private void drawFlyingItem(Graphics graphics, int item, int slot) {
      Frame frame = GameResources.starSprites[item % 12];
      Figure data = GameResources.items[item];
      int[] slots;
      int y = (slots = GameResources.getSlotArray(1))[(slot << 1) + 1];
      int span = data.span * 20;
      int launch = data.appearTime;
      int now;
      // x runs from 185 at launch down to 55 after span ticks. Example: span 40 (data.span 2) at
      // 20 ticks gives 240 - (65 + 55) = 120.
      int x = 240 - (130 * ((now = this.game.tick) - launch) / span + 55);
      DrawUtil.drawRegionInClip(graphics, 59, 0, 122, 999, frame.getImage(), frame.srcX, frame.srcY, frame.width, frame.height, x, y, 20);
      if(GameState.hazardActive) {
         int step;
         // Every 20 ticks the marker steps 0, 1, 2, changing every 6 ticks and holding at 2; size
         // goes 6, 10, 14, and the cell index advances by 3 per step.
         int size = (step = Math.min(2, (now - launch) % 20 / 6)) * 4 + 6;
         int pathIndex = data.column + step * 3;
         int markX = this.game.board.cellX(pathIndex);
         int markY = this.game.board.cellY(pathIndex);
         graphics.setColor(16711680);
         DrawUtil.drawShape(graphics, markX - (size >> 1), markY - (size >> 2), size, size >> 1, 3, true);
      }
   }

   /**
    * Draws the board mark, placed treats and the treat throw arc, then actors in depth order with
    * shots interleaved by lane band. Sprite positions are refreshed first.
    */
   private void drawActors(Graphics graphics) {
      Board player = this.game.board;
      int now = this.game.tick;
      if(player.markedCell >= 0) {
         Frame effect = GameResources.dogSprite;
         int rowOffset = effect.height;
         int columnOffset = 5 * effect.width;
         DrawUtil.drawRegion(graphics, effect.getImage(), effect.srcX + columnOffset, effect.srcY + rowOffset, effect.width - 7, effect.height, player.markX + effect.offsetX, player.markY + effect.offsetY, 36);
      }

      if(GameState.treatCount > 0) {
         int[] offsets = GameResources.antioneRegions;
         Frame sheet = GameResources.antioneSprite;
         // While a throw is in flight (20 ticks), the slot it is heading to is not drawn as placed
         // yet.
         boolean throwing = GameState.treatTime + 20 > now;

         for(int index = 2; index >= 0; --index) {
            if(GameState.treatCells[index] >= 0 && (!throwing || GameState.lastTreatSlot != index)) {
               DrawUtil.drawRegion(graphics, sheet.getImage(), offsets[42], offsets[43], offsets[44], offsets[45], GameState.treatX[index] + (index - 1) * 4, GameState.treatY[index], 33);
            }
         }
      }

      if(GameState.treatTime + 20 > now) {
         Frame sheet = GameResources.antioneSprite;
         int startX = GameState.throwX;
         int startY = GameState.throwY;
         int elapsed;
         // The throw arc maps elapsed ticks onto 0..63 of the ease table for lift, while x moves
         // linearly toward the target treat slot. Example: 10 ticks in gives step 32.
         int step = Math.min((elapsed = now - GameState.treatTime) * 64 / 20, 63);
         int[] offsets;
         int arc;
         int lift = (arc = (offsets = GameResources.antioneRegions)[29]) * GameResources.easeAccumTable[step] / GameResources.easeAccumMax;
         int shift = (GameState.treatX[GameState.lastTreatSlot] - (startX + offsets[28])) * elapsed / 20;
         DrawUtil.drawRegion(graphics, sheet.getImage(), offsets[36], offsets[37], offsets[38], offsets[39], startX + shift, startY + arc - lift, 36);
      }

      // Positions must be current before the sort, and the player sprite takes the player's
      // position from GameState.
      this.updateSpritePositions();
      playerSprite.x = GameState.playerX;
      playerSprite.y = GameState.playerY;
      // re-sort by depth every 10 ticks
      if(this.lastSortTime + 10 < now) {
         sortSprites(this.sprites, 0, this.spriteCount - 1);
         this.lastSortTime = now;
      }

      int count = this.spriteCount;
      int band = 0;
      int[] bands = GameResources.laneYs;

      // Before the first sprite lower than a lane's y, that lane's shots are drawn, so sprites
      // further down overlap them. At most one band advances per sprite.
      for(int index = 0; index < count; ++index) {
         Sprite sprite = this.sprites[index];
         if(band < 3 && sprite.y > bands[band]) {
            this.drawShots(graphics, band);
            ++band;
         }

         if(sprite.kind == 2) {
            this.drawPlayer(graphics, player);
         } else if(sprite.kind == 0) {
            this.drawEnemy(graphics, sprite);
         } else {
            this.drawWalker(graphics, sprite);
         }
      }

      // Bands not reached by any sprite are drawn after all actors.
      for(int rest = band; rest < 3; ++rest) {
         this.drawShots(graphics, rest);
      }
   }

   /**
    * Dog actor animation. Priority goes bump, then treat (160 ticks), then mark (10 ticks), then
    * idle or walking. Up to three frame layers are drawn, and -100 means a layer is not used.
    */
   private void drawEnemy(Graphics graphics, Sprite sprite) {
      Frame sheet = GameResources.dogSprite;
      int secondFrame = -100;
      int thirdFrame = -100;
      int shiftX = 0;
      int now = this.game.tick;
      int frame;
      // Bump: emote popup and frames 3 and 4 alternating every 2 ticks.
      if(sprite.bumpTime + 20 > now) {
         this.game.emoteText.setPosition(sprite.x, sprite.y - 50);
         this.game.emoteText.paint(graphics);
         frame = 3 + now / 2 % 2;
      } else if(sprite.treatTime + 160 > now) {
         int phase = now / 10 % 3;
         frame = 5;
         switch(phase) {
         case 1:
            secondFrame = -4;
            break;
         case 2:
            secondFrame = -4;
            thirdFrame = -5;
            break;
         default:
            break;
         }

         shiftX = 0 + (GameResources.dogSprite.width + sprite.index * 3);
         if(sprite.treatTime + 40 > now) {
            this.game.emoteText.setPosition(sprite.x + shiftX, sprite.y - 50);
            this.game.emoteText.paint(graphics);
         }
      } else if(sprite.markTime + 10 > now) {
         this.game.emoteText.setPosition(sprite.x, sprite.y - 50);
         this.game.emoteText.paint(graphics);
         frame = 6;
         shiftX = now / 2 % 2;
      } else {
         // Normal: frames alternate every 2 ticks. Negative numbers select the mirrored row for
         // left-facing, e.g. moving left on the odd tick gives -2.
         int blink = now / 2 % 2;
         if(sprite.moving) {
            if(sprite.facingLeft) {
               frame = blink == 0 ? -1 : -2;
            } else {
               frame = blink == 0 ? 0 : 1;
            }
         } else if(sprite.facingLeft) {
            frame = blink == 0 ? -1 : -3;
         } else {
            frame = blink == 0 ? 0 : 2;
         }
      }

      // negative frame numbers select the mirrored row
      int row = 0;
      int column = 0;

      for(int layer = 0; layer < 3; ++layer) {
         switch(layer) {
         case 0:
            column = frame;
            break;
         case 1:
            column = secondFrame;
            break;
         case 2:
            column = thirdFrame;
            break;
         default:
            break;
         }

         // Mirrored frames map to columns by -(n+1): -1 gives 0, -2 gives 1, up to -5 giving 4.
         if(column != -100) {
            if(column < 0) {
               row = sheet.height;
               column = -(column + 1);
            }

            int srcOffset = column * sheet.width;
            int offsetX = shiftX;
            switch(column) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
               offsetX -= 2;
               break;
            default:
               break;
            }

            int offsetY = 0;
            switch(column) {
            case -2:
            case 1:
               --offsetY;
               break;
            default:
               break;
            }

            int y = sprite.y + sheet.offsetY + offsetY - sheet.height;
            int x = sprite.x + sheet.offsetX + offsetX;
            // Frames reaching below 320 are drawn clipped. Others are drawn only when fully inside
            // x 33 to 206, or 210 for column 6.
            if(y + sheet.height > 320) {
               DrawUtil.drawRegionInClip(graphics, 0, 0, 240, 320, sheet.getImage(), sheet.srcX + srcOffset, sheet.srcY + row, sheet.width, sheet.height, x, y, 20);
            } else if(x >= 33 && x + sheet.width <= 206 || column == 6 && x >= 33 && x + sheet.width <= 210) {
               DrawUtil.drawRegion(graphics, sheet.getImage(), sheet.srcX + srcOffset, sheet.srcY + row, sheet.width, sheet.height, x, y, 20);
            }
         }
      }
   }

   /**
    * Walker: alternates two columns every 4 ticks while moving, rising 1 pixel on the second;
    * facing left uses row 0. A loss popup shows for 40 ticks after robbedTime while the sprite is
    * above the bottom edge.
    */
   private void drawWalker(Graphics graphics, Sprite sprite) {
      Frame sheet = GameResources.starSprite;
      int column = 0;
      int bob = 0;
      int now = this.game.tick;
      if(sprite.moving) {
         int step;
         column = (step = (now >> 2) % 2) * sheet.width;
         if(step != 0) {
            bob = -1;
         }
      }

      int row = sprite.facingLeft ? 0 : sheet.height;
      int y = sprite.y + bob - sheet.height;
      DrawUtil.drawRegionInClip(graphics, 0, 0, 240, 320, sheet.getImage(), sheet.srcX + column, sheet.srcY + row, sheet.width, sheet.height, sprite.x, y, 20);
      if(GameState.robbedTime + 40 > now && y + sheet.height < 320) {
         this.game.lossText.setPosition(sprite.x, sprite.y - 50);
         this.game.lossText.paint(graphics);
      }
   }

   /**
    * In-place quicksort by ascending y, pivoting on the middle element, so higher sprites draw
    * first and lower ones overlap them. The order of equal y values is not kept.
    */
   private static final void sortSprites(Sprite[] list, int low, int high) {
      int left = low;
      int right = high;
      if(high > low) {
         Sprite pivot = list[(low + high) / 2];

         while(left <= right) {
            while(left < high && list[left].y < pivot.y) {
               ++left;
            }

            while(right > low && list[right].y > pivot.y) {
               --right;
            }

            if(left <= right) {
               swapSprites(list, left, right);
               ++left;
               --right;
            }
         }

         if(low < right) {
            sortSprites(list, low, right);
         }

         if(left < high) {
            sortSprites(list, left, high);
         }
      }
   }

   private static final void swapSprites(Sprite[] list, int first, int second) {
      Sprite held = list[first];
      list[first] = list[second];
      list[second] = held;
   }

   /**
    * Player sprite: pose depends on hit or hazard state, bump, and the current tool. Entries in
    * antioneRegions come in groups of six: source x, y, width, height, then x and y offsets.
    */
   private void drawPlayer(Graphics graphics, Board player) {
      int x = playerSprite.x;
      int y = playerSprite.y;
      Frame sheet = GameResources.antioneSprite;
      int[] offsets = GameResources.antioneRegions;
      int now = this.game.tick;
      // On level 1, a label blinks above the player for the first 5 seconds, every 4 ticks.
      if(this.game.level == 1 && this.game.getSecond() <= 5 && (now >> 2) % 2 == 0) {
         Frame warning = GameResources.antioneLabel;
         DrawUtil.drawRegion(graphics, warning.getImage(), warning.srcX, warning.srcY, warning.width, warning.height, GameState.playerX, GameState.playerY - GameResources.antioneSprite.height * 12 / 10, 17);
      }

      if(GameState.hitTime + 10 > now) {
         // For 10 ticks after a hit, regions 9 and 10 (entries 54 or 60) alternate every 4 ticks.
         int base = (9 + (now >> 2) % 2) * 6;
         DrawUtil.drawRegion(graphics, sheet.getImage(), offsets[base], offsets[base + 1], offsets[base + 2], offsets[base + 3], x + offsets[base + 4], y + offsets[base + 5], 36);
      }

      // A hazard on the player's cell counts like a hit: the normal pose is replaced by the
      // shaking flipped pose below, with sparks.
      boolean sparking = GameState.hazardActive && GameState.playerCell == GameState.hazardCell;
      if(GameState.hitTime + 10 <= now && !sparking) {
         if(GameState.bumpTime + 10 > now) {
            DrawUtil.drawRegion(graphics, sheet.getImage(), sheet.srcX + sheet.width, sheet.srcY + sheet.flipOffset, sheet.width, sheet.flipOffset, x, y, 33);
         } else {
            switch(GameState.tool) {
            case 0: {
               boolean facing = player.facingFlags[0];
               if(GameState.aimLane == 1) {
                  DrawUtil.drawRegion(graphics, sheet.getImage(), sheet.srcX + sheet.width * 3, sheet.srcY, sheet.width, sheet.height, x, y, 33);
                  break;
               }

               // aimStep < 0 shows column 6. Step 0 adds an arm region with a 4-pixel lean toward
               // the facing side.
               if(GameState.aimStep < 0) {
                  DrawUtil.drawRegion(graphics, sheet.getImage(), sheet.srcX + sheet.width * 6, sheet.srcY, sheet.width, sheet.height, x, y, 33);
                  break;
               }

               int lean = 0;
               if(GameState.aimStep == 0) {
                  int pose;
                  if(facing) {
                     lean = 4;
                     pose = 1;
                  } else {
                     lean = -4;
                     pose = 0;
                  }

                  int base = pose * 6;
                  DrawUtil.drawRegion(graphics, sheet.getImage(), offsets[base], offsets[base + 1], offsets[base + 2], offsets[base + 3], x + offsets[base + 4] + lean, y + offsets[base + 5], 36);
               }

               int column = GameState.aimStep;
               // Facing uses the flipped row and column aimStep + 2, with height flipOffset;
               // otherwise column aimStep in the plain row. Example: aimStep 1 while facing gives
               // column 3.
               DrawUtil.drawRegion(graphics, sheet.getImage(), sheet.srcX + sheet.width * (facing ? GameState.aimStep + 2 : column), sheet.srcY + (facing ? sheet.flipOffset : 0), sheet.width, sheet.height + (facing ? sheet.flipOffset - sheet.height : 0), x + lean, y, 33);
               break;
            }
            case 1:
               if(GameState.shieldActive) {
                  DrawUtil.drawRegion(graphics, sheet.getImage(), sheet.srcX + sheet.width * 4, sheet.srcY, sheet.width, sheet.height, x, y, 33);
                  break;
               }

               // Tools 1 to 3 draw the base body shifted 4 left, plus the held item from regions
               // 2, 4 or 8. An active shield uses column 4 instead.
               DrawUtil.drawRegion(graphics, sheet.getImage(), sheet.srcX, sheet.srcY, sheet.width, sheet.height, x - 4, y, 33);
               DrawUtil.drawRegion(graphics, sheet.getImage(), offsets[12], offsets[13], offsets[14], offsets[15], x + offsets[16] - 4, y + offsets[17], 36);
               break;
            case 2:
               DrawUtil.drawRegion(graphics, sheet.getImage(), sheet.srcX, sheet.srcY, sheet.width, sheet.height, x - 4, y, 33);
               DrawUtil.drawRegion(graphics, sheet.getImage(), offsets[24], offsets[25], offsets[26], offsets[27], x + offsets[28] - 4, y + offsets[29], 36);
               break;
            case 3:
               DrawUtil.drawRegion(graphics, sheet.getImage(), sheet.srcX, sheet.srcY, sheet.width, sheet.height, x - 4, y, 33);
               DrawUtil.drawRegion(graphics, sheet.getImage(), offsets[48], offsets[49], offsets[50], offsets[51], x + offsets[52] - 4, y + offsets[53], 36);
               break;
            default:
               break;
            }
         }
      } else {
         // Shake alternates 0 and 1 pixels every 4 ticks. Sparks are 3x3 dots at offsets from
         // getNextRandom() % 20 - 10 and % 30 - 20.
         int shake = (now >> 2) % 2;
         DrawUtil.drawRegion(graphics, sheet.getImage(), sheet.srcX, sheet.srcY + sheet.flipOffset, sheet.width, sheet.flipOffset, x + shake, y, 33);
         if(sparking) {
            graphics.setColor(16776960);
            DrawUtil.drawShape(graphics, GameResources.getNextRandom() % 20 - 10 + GameState.playerX, GameResources.getNextRandom() % 30 - 20 + GameState.playerY, 3, 3, 0, true);
         }
      }

      if(GameState.sick) {
         Frame effect = GameResources.dogSprite;
         int rowOffset = effect.height;
         int columnOffset = 5 * effect.width;
         DrawUtil.drawRegion(graphics, effect.getImage(), effect.srcX + columnOffset, effect.srcY + rowOffset, effect.width - 7, effect.height, GameState.playerX + effect.offsetX, GameState.playerY + effect.offsetY, 36);
      }
   }

   /**
    * Creates the 240-wide base layer once and flags backgroundDirty so drawGameFrame blanks its
    * strips; later calls keep the existing layer.
    */
   private void ensureBaseLayer(int height) {
      if(this.layers[0] == null) {
         this.layers[0] = new GameState(240, height);
         this.layers[0].buffer.translate(0, 0);
         this.backgroundDirty = true;
      }
   }

   private void drawBackground(Graphics graphics) {
      // The top 60 rows are filled in absolute coordinates; colour and translation are restored
      // before the cached image is drawn.
      int color = graphics.getColor();
      int translateX = graphics.getTranslateX();
      int translateY = graphics.getTranslateY();
      graphics.setColor(backgroundColor);
      graphics.translate(-translateX, -translateY);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 60);
      graphics.setColor(color);
      graphics.translate(translateX, translateY);
      this.ensureBaseLayer(320);
      GameState layer;
      // Stamp 0 marks background content. A stamp of 1 left by drawCounterPanel forces this
      // rebuild.
      if((layer = this.layers[0]).stamp != 0) {
         layer.stamp = 0;
         Graphics buffer = layer.buffer;
         Frame[] frames = GameResources.backgroundSprites;

         for(int index = 0; index < frames.length; ++index) {
            frames[index].paint(buffer);
         }

         boolean leftOpen = this.game.laneEnabled[0];
         boolean rightOpen = this.game.laneEnabled[2];
         int[] leftSlots = GameResources.getSlotArray(0);
         int[] rightSlots = GameResources.getSlotArray(2);
         Frame slot = GameResources.doorSprite;
         Frame cover = GameResources.signSprite;

         // For each open side lane, 9 door slots are drawn from index 8 down to 0, so lower
         // indices overlap higher ones. The left lane cycles 4 door frames and the right lane
         // cycles 6 in the second row.
         for(int index = 8; index >= 0; --index) {
            int offset = index << 1;
            int leftX = leftSlots[offset];
            int leftY = leftSlots[offset + 1];
            if(leftOpen) {
               DrawUtil.drawRegion(buffer, slot.getImage(), slot.srcX + slot.width * (index % 4), slot.srcY, slot.width, slot.height, leftX - 8, leftY + 3 - 10, 20);
               DrawUtil.drawRegion(buffer, cover.getImage(), cover.srcX, cover.srcY, cover.width, cover.height, leftX - 8, leftY - 10, 20);
            }

            int rightX = rightSlots[offset];
            int rightY = rightSlots[offset + 1];
            if(rightOpen) {
               DrawUtil.drawRegion(buffer, slot.getImage(), slot.srcX + slot.width * (index % 6), slot.srcY + slot.height, slot.width, slot.height, rightX - slot.width, rightY + 3, 20);
               DrawUtil.drawRegion(buffer, cover.getImage(), cover.srcX + cover.width, cover.srcY, cover.width, cover.height, rightX - cover.width, rightY, 20);
            }
         }
      }

      DrawUtil.drawRegionChecked(graphics, layer.image, 0, 0, layer.width, layer.height, 0, 0, 20, true);
   }

   /**
    * Menu list under the logo. Visible items are drawn from firstVisible to lastVisible, and the
    * selected one gets a marker and a different colour; a scroll bar is added when items do not
    * all fit.
    */
   private void drawMenuList(Graphics graphics) {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      DrawUtil.clearScreen(graphics);
      GameResources.splashTopSprite.getImage();
      graphics.setClip(0, 30, 240, 83);
      graphics.setColor(13511746);
      graphics.fillRect(0, 30, 240, 83);
      Image logo = GameResources.splashTopSprite.getImage();
      int logoWidth = GameResources.splashTopSprite.width;
      int logoX = (240 - logoWidth) / 2;
      graphics.setClip(logoX, 0, logoWidth, 83);
      graphics.drawImage(logo, logoX, 0, 20);
      graphics.setClip(0, 83, 240, listBottom - listTop);
      graphics.setColor(0);
      graphics.fillRect(0, 83, 240, listBottom - listTop);
      String[] items = this.game.menuItems;
      int selected = this.game.selection;
      Frame marker = GameResources.starSmallSprite;
      Image cursor;
      Math.max((cursor = marker.getImage()).getHeight(), smallFontHeight);
      int x = textOffset;
      int row = 0;
      graphics.setFont(defaultFont);

      for(int index = firstVisible; index <= lastVisible; ++index) {
         int y;
         // Only rows lying fully between listTop and listBottom are drawn.
         if((y = listTop + 2 + row++ * rowHeight) > listTop && y + rowHeight < listBottom) {
            if(index == selected) {
               graphics.translate(0, (defaultFontHeight - marker.height) / 2);
               graphics.setClip(x - marker.width, y, marker.width, marker.height);
               graphics.drawImage(cursor, x - marker.srcX - marker.width - 2, y - marker.srcY - (rowHeight - marker.height) / 2, 0);
               graphics.translate(0, -(defaultFontHeight - marker.height) / 2);
               graphics.setColor(16768256);
               graphics.setClip(0, 0, 240, 320);
            } else {
               graphics.setColor(16777215);
            }

            graphics.drawString(items[index], x, y, 0);
         }
      }

      int visible = lastVisible - firstVisible + 1;
      if(totalItems > visible) {
         int top = listTop;
         int span = listBottom - listTop;
         graphics.setColor(0);
         DrawUtil.drawShape(graphics, 239, top, 1, span, 0, false);
         graphics.setColor(16750848);
         // The thumb height divides the track by the number of window positions. Example: 10
         // items, pageSize 5 and a 177-pixel track give 6 positions, a thumb of 29, and a top 59
         // pixels down when firstVisible is 2.
         int thumb = span / (totalItems - pageSize + 1);
         DrawUtil.drawShape(graphics, 238, top + (firstVisible - minIndex) * span / (totalItems - pageSize + 1), 3, thumb, 0, false);
         graphics.setColor(0);
      }
   }

   /**
    * Menu ids 0, 2, 4, 5, 8, 9 are lists, 1 is high scores, and 3, 6, 7 are text pages. The
    * soft-key bar is drawn for every id.
    */
   private void drawScreenByMode(Graphics graphics) {
      switch(this.game.menuId) {
      case 0:
      case 2:
      case 4:
      case 5:
      case 8:
      case 9:
         this.drawMenuList(graphics);
         break;
      case 1:
         this.drawHighScores(graphics);
         break;
      case 3:
      case 6:
      case 7:
         this.drawTextPage(graphics);
         break;
      default:
         break;
      }

      this.drawSoftKeyBar(graphics);
   }

   private void drawSoftKeyBar(Graphics graphics) {
      graphics.translate(0, 30);
      graphics.setFont(textFont);
      GameResources.lightSprite.paint(graphics);
      String left = null;
      String right = null;
      if(this.game.leftCommand != null) {
         left = this.game.leftCommand.getLabel();
      }

      if(this.game.rightCommand != null) {
         right = this.game.rightCommand.getLabel();
      }

      // Labels are centred on the light sprite vertically, then raised 3 pixels; the left one is
      // anchored top-left and the right one top-right at x 238.
      int y = GameResources.lightSprite.offsetY + GameResources.lightSprite.height / 2 - graphics.getFont().getHeight() / 2;
      y -= 3;
      if(left != null && left.trim().length() > 0) {
         graphics.setColor(0);
         graphics.drawString(left, 2, y, 20);
      }

      if(right != null && right.trim().length() > 0) {
         graphics.setColor(0);
         graphics.drawString(right, 238, y, 24);
      }

      graphics.translate(0, -60);
   }

   /**
    * Score list under a title bar, centred by its widest line. Rows shift up by game.scroll lines
    * and are drawn only while they stay within the list area.
    */
   private void drawHighScores(Graphics graphics) {
      String[][] scores = this.game.scores;
      graphics.setFont(defaultFont);
      graphics.setColor(6710886);
      graphics.setClip(0, 0, 240, defaultFontHeight + 4);
      graphics.fillRect(0, 0, 240, defaultFontHeight + 4);
      graphics.setColor(16777215);
      DrawUtil.drawText(graphics, this.game.title, 2, 2, 20, false, defaultFont);
      int top = 0 + (defaultFontHeight + 4);
      int bottom;
      int height = (bottom = listBottom) - top;
      graphics.setColor(0);
      graphics.setClip(0, top, 290, height + 60);
      graphics.fillRect(0, top, 290, height + 60);
      graphics.setColor(16777124);
      int y = top + ((320 - scores.length * defaultFontHeight) / 2 - (defaultFontHeight + 4));
      int scroll = this.game.scroll;
      int scrollOffset = defaultFontHeight * -scroll;
      int firstY = y;
      int widest = 0;

      // The first pass only measures each "n. <field 1> <field 0>" line, so the block is centred
      // by the widest one.
      for(int index = 0; index < scores.length; ++index) {
         String line = new StringBuffer().append(index + 1).append(". ").append(scores[index][1]).append(" ").append(scores[index][0]).toString();
         if(widest < defaultFont.stringWidth(line)) {
            widest = defaultFont.stringWidth(line);
         }
      }

      int x = (240 - widest) / 2;

      for(int index = 0; index < scores.length; ++index) {
         String line = new StringBuffer().append(index + 1).append(". ").append(scores[index][1]).append(" ").append(scores[index][0]).toString();
         if(y + scrollOffset >= firstY && y + scrollOffset + defaultFontHeight < bottom) {
            DrawUtil.drawText(graphics, line, x, y + scrollOffset, 20, false, defaultFont);
         }

         y += defaultFontHeight;
      }
   }

   /**
    * Advances the per-state frame count that paint checks against stateLength.
    */
   public final void nextFrame() {
      ++this.stateFrame;
   }

   /**
    * Switches state, resets the frame count and the intro phase, and loads the new budget.
    * stateDurations has 14 entries, so states outside 0 to 13 fail here.
    */
   public final void setState(int state) {
      this.state = state;
      this.stateFrame = 0;
      this.stateLength = stateDurations[this.state];
      this.animPhase = -1;
      if(state == 5) {
         this.game.startTick = 0;
      }
   }

   /**
    * Hides 0, 1 or 2 trailing characters of the loading text on successive calls. The position
    * uses the full text's width, so the remaining text does not move.
    */
   public final void drawLoading(Graphics graphics) {
      this.loadingDots = (this.loadingDots + 1) % 3;
      DrawUtil.clearScreen(graphics);
      graphics.setColor(16750848);
      String text = Texts.loadingText;
      int width = defaultFont.stringWidth(text);
      DrawUtil.drawText(graphics, text.substring(0, text.length() - this.loadingDots), 240 - width >> 1, 320 - defaultFontHeight >> 1, 20, false, defaultFont);
   }

   /**
    * Scrolling text page from game.textChars, with each line running from one offset in lineBreaks
    * to the next. The scroll bar uses maxScroll + 1 positions.
    */
   private void drawTextPage(Graphics graphics) {
      graphics.setColor(6710886);
      graphics.setClip(0, 0, 240, defaultFontHeight + 4);
      graphics.fillRect(0, 0, 240, defaultFontHeight + 4);
      graphics.setColor(16777215);
      graphics.setFont(defaultFont);
      DrawUtil.drawText(graphics, this.game.title, 2, 2, 20, false, defaultFont);
      int y = 0 + (defaultFontHeight + 4);
      int bottom = listBottom;
      graphics.setColor(0);
      graphics.setClip(0, y, 240, bottom - y);
      graphics.fillRect(0, y, 240, bottom - y);
      int scroll = this.game.scroll;
      int lines = this.game.lineCount;
      graphics.setColor(16777124);
      int[] starts = this.game.lineBreaks;
      int scrollOffset = defaultFontHeight * -scroll;
      char[] chars = this.game.textChars;
      int maxScroll = this.game.maxScroll;
      int firstY = y;

      for(int line = 1; line < lines && starts[line] != -1; ++line) {
         int start = starts[line - 1];
         if(y + scrollOffset >= firstY && y + defaultFontHeight + scrollOffset < bottom) {
            // A leading space carried over from a break is skipped.
            if(chars[start] == ' ') {
               ++start;
            }

            DrawUtil.drawChars(graphics, chars, start, starts[line] - start, 4, y + scrollOffset, 20, false, defaultFont);
         }

         y += defaultFontHeight;
      }

      if(maxScroll > 0) {
         int top = firstY;
         int span = bottom - firstY;
         graphics.setColor(0);
         DrawUtil.drawShape(graphics, 239, top, 1, span, 0, false);
         graphics.setColor(16750848);
         int thumb = span / (maxScroll + 1);
         DrawUtil.drawShape(graphics, 238, top + scroll * span / (maxScroll + 1), 3, thumb, 0, false);
         graphics.setColor(0);
      }
   }

   /**
    * Centres the window on the selection, then clamps it to minIndex..maxIndex. Example: selection
    * 9, pageSize 5, range 0 to 9 gives first 7 and last 11, clamped to last 9 and first 5.
    */
   private void centerSelection() {
      firstVisible = this.game.selection - pageSize / 2;
      if(firstVisible < minIndex) {
         firstVisible = minIndex;
      }

      lastVisible = firstVisible + pageSize - 1;
      if(lastVisible > maxIndex) {
         lastVisible = maxIndex;
         firstVisible = maxIndex - pageSize + 1;
         if(firstVisible < minIndex) {
            firstVisible = minIndex;
         }
      }
   }

   /**
    * Sets up the list area (rows 113 to 290), row height and page size, then a window centred on
    * the selection. When remember is true, it pushes the current window and flags the next
    * initMenu to pop it.
    */
   public final void initMenu(boolean remember) {
      if(remember) {
         savedFirstIndices.addElement(new Integer(firstVisible));
         savedLastIndices.addElement(new Integer(lastVisible));
      }

      listTop = 113;
      listBottom = 290;
      if(textOffset == 0) {
         textOffset = (240 - DrawUtil.maxWidth(this.game.menuItems, defaultFont)) / 2;
      }

      int space = listBottom - listTop;
      GameResources.starSmallSprite.getImage();
      rowHeight = Math.max(GameResources.starSmallSprite.height, defaultFontHeight);
      int total = rowHeight * this.game.menuItems.length;
      // Each row counts 2 pixels of spacing. Example: a 177-pixel area with rowHeight 16 fits 177
      // / 18 = 9 rows.
      pageSize = space / (rowHeight + 2);
      firstVisible = minIndex;
      // Pops one saved entry from each stack; the window is then rebuilt from minIndex and centred
      // by centerSelection.
      if(restoreSavedPosition) {
         Integer first = (Integer)savedFirstIndices.lastElement();
         savedFirstIndices.removeElement(first);
         Integer last = (Integer)savedLastIndices.lastElement();
         savedLastIndices.removeElement(last);
         lastVisible = Math.min(firstVisible + pageSize - 1, this.game.menuItems.length - 1);
         restoreSavedPosition = false;
      } else if(total > space) {
         lastVisible = Math.min(firstVisible + pageSize - 1, this.game.menuItems.length - 1);
      } else {
         lastVisible = this.game.menuItems.length - 1;
      }

      this.centerSelection();
      if(remember) {
         restoreSavedPosition = true;
      }
   }

   /**
    * Moves the selection up, stopping at minIndex, and scrolls the window up one row when the
    * selection leaves its top.
    */
   public final void selectPrevious() {
      this.game.selection = Math.max(minIndex, this.game.selection - 1);
      if(this.game.selection < firstVisible && firstVisible > minIndex) {
         --firstVisible;
         lastVisible = firstVisible + pageSize - 1;
      }
   }

   /**
    * Moves the selection down, stopping at maxIndex. The window scrolls once the selection reaches
    * the last visible row, so one row stays below it until the end of the list.
    */
   public final void selectNext() {
      this.game.selection = Math.min(maxIndex, this.game.selection + 1);
      if(this.game.selection >= lastVisible && lastVisible < maxIndex) {
         ++firstVisible;
         lastVisible = firstVisible + pageSize - 1;
      }
   }

   // returns the index just before the first line break of the text, or -1 if it fits
   private static int findLineBreak(String text, int maxWidth, Font font) {
      char[] chars = text.toCharArray();
      int length = chars.length;
      int slots;
      // Division happens before the shift, so the result is zero exactly when the whole text is
      // narrower than maxWidth, and then -1 means no break.
      if((slots = font.charsWidth(chars, 0, length) / maxWidth << 2) == 0) {
         return -1;
      }

      int[] breaks = new int[slots + 2];

      for(int index = 0; index < breaks.length; ++index) {
         breaks[index] = -1;
      }

      breaks[0] = 0;

      int end;
      // Grows the prefix until it reaches maxWidth, hits a newline, or nears the end of the text.
      for(end = 0; end < length - 2 && font.charsWidth(chars, 0, end) < maxWidth && chars[end] != '\n'; ++end) {
      }

      if(end == length - 1) {
         ++end;
      } else {
         int space;
         // Steps back to the last space before that point and breaks just after it; with no space
         // found, it breaks two characters before the end point.
         for(space = end - 1; space > 0 && chars[space] != ' '; --space) {
         }

         if(space > 0) {
            ++space;
         }

         if(space == 0) {
            space = end - 2;
         }

         end = space;
      }

      breaks[1] = end;
      // Returns one less than the break, which is the space's index. Example: "Buy the bike"
      // breaking before "bike" returns 7, and callers split it into "Buy the" and "bike".
      return breaks[1] - 1;
   }

   /**
    * Help page: black screen with the first help text word-wrapped to 230 pixels and centred. Two
    * labels sit in the bottom corners (anchors 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT).
    */
   private void drawHelpText(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      // Two trailing newlines are added to the text before it goes to game.wrapText.
      String text = new StringBuffer().append(Texts.helpTexts[0]).append("\n\n").toString();
      int[] breaks = this.game.wrapText(text, 230, defaultFont);

      int lines;
      for(lines = 0; breaks[lines] != -1; ++lines) {
      }

      // Centring counts break offsets with textFontHeight, while lines advance by
      // defaultFontHeight.
      int y = (320 - lines * textFontHeight) / 2;
      graphics.setFont(defaultFont);
      graphics.setColor(16777215);

      for(int line = 1; line < lines && breaks[line] != -1; ++line) {
         int start = breaks[line - 1];
         graphics.drawSubstring(text, start, breaks[line] - start, 120, y, 17);
         y += defaultFontHeight;
      }

      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setFont(defaultFont);
      graphics.drawString(Texts.helpTexts[1], 2, 318, 36);
      graphics.drawString(Texts.helpTexts[2], 238, 318, 40);
   }

   static {
      // MIDP fonts: face 0 is FACE_SYSTEM and style 0 is STYLE_PLAIN; size 8 is SIZE_SMALL, 16 is
      // SIZE_LARGE and 0 is SIZE_MEDIUM. The heights are read once and used as layout constants.
      smallFont = Font.getFont(0, 0, 8);
      textFont = Font.getFont(0, 0, 8);
      largeFont = Font.getFont(0, 0, 16);
      defaultFont = Font.getFont(0, 0, 0);
      smallFontHeight = smallFont.getHeight();
      largeFont.getHeight();
      textFontHeight = textFont.getHeight();
      defaultFontHeight = defaultFont.getHeight();
      stateDurations = new int[14];
      backgroundColor = 4607842;
      playerSprite = new Sprite();
      savedFirstIndices = new Vector();
      savedLastIndices = new Vector();
      // The ticker band is one text line plus 4 pixels.
      bannerHeight = textFontHeight + 4;
      splitIndex = -1;
      menuReset = true;
   }
}
