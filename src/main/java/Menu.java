/*
 * Runs a modal box over a scrolling background in one of four modes: a selectable list, a message,
 * self-scrolling text or a language list. showMenu, showInfo, showText and load set the items and
 * box width, then call layout, which works out the geometry and resets the animation state. update
 * runs once per tick through a state machine: an opening animation, then key handling, then an
 * optional closing animation. It reports choices through menuListener.menuAction and switches back
 * to menuParent when leaving. paint draws the background, the growing outline or the full box, and
 * the softkey icons, using the geometry layout stored.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu extends GameScreen {
   public static final int[] ITEM_COLORS = new int[]{10390389, 16776670};
   /**
    * Index 0 controls the confirm icon and confirm key, drawn at the bottom left. Index 1 controls
    * the back icon and key, drawn at the bottom right.
    */
   public boolean[] softkeyEnabled = new boolean[]{false, false};
   // 0 = list, 1 = message, 2 = scrolling text, 3 = language list
   public byte mode;
   public String title;
   public String[] items;
   public boolean[] toggleable;
   public boolean[] toggled;
   public int visibleCount;
   public int itemSpacing;
   public int titlePadding;
   public int menuHeight;
   public int menuWidth;
   public int menuY;
   public int menuX;
   public int firstVisible;
   public static FrameImage pointerImage;
   public static FrameImage confirmImage;
   public static FrameImage backImage;
   public boolean loading = false;
   public Font font = GameCanvas.defaultFont;
   public int selected;
   /**
    * 0 is opening, with animStep counting down. 1 is active, handling keys and animating. 2 is
    * closing, with animStep counting up until the pending action runs.
    */
   public byte state;
   public int itemHeight;
   public int animStep;
   public GameScreen menuParent;
   public GameWorld backgroundWorld;
   public Displayable parentDisplayable;
   public GameScreen menuListener;
   /**
    * Static, so every menu shares one background scroll position; it grows by one on each active
    * tick.
    */
   public static int backgroundOffset;
   public int highlightColor = 16777215;
   public int highlightStep = 1052688;
   public boolean highlightRising = false;
   public int listY;
   public int titleHeight;
   public int listHeight;
   /**
    * Pixel shift of the text lines in scrolling mode; showText starts it at listHeight so the text
    * enters from the bottom.
    */
   public int scrollY = 1;
   public String[] languageFiles;
   public String[] languageNames;
   public int languageTextX;
   public int languageTextOffset;
   public FrameImage backgroundImage;
   /**
    * Pixel offset still left from the last one-line scroll. update eases it back to zero by 4 per
    * tick, and no keys are handled until it reaches zero.
    */
   public int scrollOffset;
   public int elapsed;
   /**
    * Compared with 1 once closing finishes: 1 returns to menuParent, while any other value goes to
    * menuListener.
    */
   public byte pendingAction;

   /**
    * The images load only once, while backImage is still null, and later menus reuse them.
    */
   public static final void loadImages() throws Exception {
      if (backImage == null) {
         pointerImage = new FrameImage("pointer.png");
         backImage = new FrameImage("back.png");
         confirmImage = new FrameImage("confirm.png");
      }

   }

   public final void onResize(int newWidth, int newHeight) {
   }

   public final void setEnabled(byte index, boolean enabled) {
      this.softkeyEnabled[index] = enabled;
   }

   public final void setListeners(GameScreen listener, GameScreen parent, Displayable displayable, GameWorld world) {
      this.menuListener = listener;
      this.menuParent = parent;
      this.parentDisplayable = displayable;
      this.backgroundWorld = world;
      // The back softkey is on exactly when there is a parent to return to.
      if (parent != null) {
         this.softkeyEnabled[1] = true;
      } else {
         this.softkeyEnabled[1] = false;
      }

   }

   /**
    * Must run after items, mode, title and menuWidth are set. It also replaces toggleable and
    * toggled with all-false arrays, so callers set toggles only after it returns.
    */
   private void layout() {
      // The box takes two thirds of the height below a 50-pixel top band, and 14 is 7 pixels of
      // padding above and below the list. For height 320, menuHeight is 180 and listHeight
      // is 166.
      this.menuHeight = (height - 50) * 2 / 3;
      this.listHeight = this.menuHeight - 14;
      this.listY = 0;
      if (this.title != null) {
         this.titlePadding = GameCanvas.boldLineSpacing - GameCanvas.boldBaseline;
         this.titleHeight = GameCanvas.boldBaseline + (this.titlePadding << 1);
         this.listY = this.titleHeight;
         this.listHeight -= this.listY;
      }

      int lineHeight;
      if (this.mode == 3) {
         lineHeight = 20;
      } else {
         lineHeight = GameCanvas.defaultBaseline;
      }

      this.itemSpacing = (GameCanvas.defaultLineSpacing - GameCanvas.defaultBaseline) * 2;
      this.visibleCount = this.listHeight / (lineHeight + this.itemSpacing);
      if (this.visibleCount <= 0) {
         this.visibleCount = 1;
      }

      if (this.mode == 3 && this.visibleCount > this.items.length) {
         this.visibleCount = this.items.length;
      }

      this.itemSpacing = (this.listHeight - lineHeight * this.visibleCount) / (this.visibleCount + 1);
      if (this.itemSpacing < 0) {
         this.itemSpacing = 0;
      }

      this.itemHeight = lineHeight + this.itemSpacing;
      System.out.println("menuItemHeight: " + this.itemHeight);
      this.menuX = (width - this.menuWidth) / 2;
      // The box is centred in the area below the 50-pixel band: for height 320 and menuHeight 180,
      // menuY is 95 and listY becomes 102 without a title.
      this.menuY = (height + 50 - this.menuHeight) / 2;
      this.listY += this.menuY + 7;
      // Short lists show only as many rows as there are items, so paint and key handling never
      // index past the end.
      if (this.visibleCount > this.items.length) {
         this.visibleCount = this.items.length;
      }

      this.toggleable = new boolean[this.items.length];
      this.toggled = new boolean[this.items.length];
      this.resetState();
   }

   public final void showText(String text) {
      this.mode = 2;
      this.menuWidth = width * 4 / 5;
      // Lines are wrapped to the box width less 14 pixels of padding.
      this.items = GameWorld.wrapText(text, this.menuWidth - 14, this.font);
      this.layout();
      this.scrollY = this.listHeight;
      this.softkeyEnabled[0] = true;
      this.softkeyEnabled[1] = false;
   }

   public final void showMenu(String title, String[] items, boolean withToggles) throws Exception {
      this.title = title;
      this.mode = 0;
      this.items = items;
      this.menuWidth = 0;

      int i;
      for(i = 0; i < this.items.length; ++i) {
         int width;
         // menuWidth is only ever raised here, starting from zero.
         if ((width = this.font.stringWidth(this.items[i])) > this.menuWidth) {
            this.menuWidth = width;
         }
      }

      // The toggle suffix uses text 32, the same text drawItem appends to an unset toggle.
      if (withToggles) {
         this.menuWidth += this.font.stringWidth(TextTable.getText(32) + " ");
      }

      // Room for the pointer on the left and the same amount on the right.
      this.menuWidth += pointerImage.frameWidth * 2;
      if (title != null && (i = GameCanvas.boldFont.stringWidth(title)) > this.menuWidth) {
         this.menuWidth = i;
      }

      this.menuWidth += 14;
      // The box is at least three fifths of the screen wide; on a 240-pixel screen that is 144.
      i = width * 3 / 5;
      if (this.menuWidth < i) {
         this.menuWidth = i;
      }

      this.layout();
      this.softkeyEnabled[0] = true;
      this.softkeyEnabled[1] = false;
   }

   public final void load() throws Exception {
      try {
         // The menu handles its own language choice through menuAction.
         this.menuListener = this;
         this.backgroundImage = new FrameImage("bg0.png");
         if (this.languageFiles == null) {
            // first half holds the file names, second half the display names
            String[] entries = TextTable.initTexts("/lang.dat");
            int count = entries.length / 2;
            this.languageFiles = new String[count];
            this.languageNames = new String[count];
            System.arraycopy(entries, 0, this.languageFiles, 0, count);
            System.arraycopy(entries, count, this.languageNames, 0, count);

            for(int i = 0; i < count; ++i) {
               this.font.stringWidth(this.languageNames[i]);
            }
         }

         this.items = this.languageNames;
         this.setEnabled((byte)0, true);
         this.state = 0;
         this.mode = 3;

         // menuWidth is raised from whatever value it already holds and is never reset here.
         for(int i = 0; i < this.items.length; ++i) {
            int width;
            if ((width = this.font.stringWidth(this.items[i])) > this.menuWidth) {
               this.menuWidth = width;
            }
         }

         this.layout();
         this.softkeyEnabled[0] = true;
         this.softkeyEnabled[1] = false;
      } catch (Exception e) {
         // A failure is passed to the canvas as error text with a "w:" prefix rather than thrown.
         GameCanvas.hasError = true;
         GameCanvas.errorText = "w:" + e.toString();
         GameScreen.canvas.repaintNow();
      }
   }

   public final void resetState() {
      this.firstVisible = 0;
      this.selected = 0;
      this.scrollOffset = 0;
      // 4 makes paint draw nothing on the first frame. The outline then grows over steps 3 to 1
      // until step 0 shows the full menu.
      this.animStep = 4;
      this.state = 0;
   }

   public final void showInfo(String title, String text) {
      this.mode = 1;
      this.title = title;
      this.menuWidth = width * 4 / 5;
      // Wrapped 28 pixels narrower than the box, so message lines get extra side margin.
      this.items = GameWorld.wrapText(text, this.menuWidth - 14 - 14, this.font);
      this.layout();
      this.softkeyEnabled[0] = false;
      this.softkeyEnabled[1] = true;
      this.state = 0;
   }

   public final void update() throws Exception {
      if (GameScreen.canvas.isShown()) {
         // Counts only ticks while the canvas is shown.
         this.elapsed += 50;
         if (this.state == 0) {
            if (--this.animStep <= 0) {
               this.state = 1;
            }
         } else if (this.state == 2) {
            ++this.animStep;
            if (this.animStep > 4) {
               if (this.pendingAction == 1 && this.menuParent != null) {
                  GameScreen.canvas.setStage(this.menuParent);
                  GameScreen.canvas.showDisplayable(this.parentDisplayable);
               } else if (this.menuListener != null) {
                  // Restarts the opening animation from step 3 before notifying, so the same menu
                  // can reappear with new content.
                  this.animStep = 3;
                  this.state = 0;
                  System.out.println("menuAction()1");
                  this.menuListener.menuAction(this, this.selected, this.items[this.selected], this.pendingAction);
                  return;
               }
            }
         } else {
            ++backgroundOffset;
            // The highlight colour bounces between 5263440 and 16777215, one highlightStep at a
            // time.
            if (this.highlightRising) {
               this.highlightColor += this.highlightStep;
               if (this.highlightColor >= 16777215) {
                  this.highlightRising = false;
               }
            } else {
               this.highlightColor -= this.highlightStep;
               if (this.highlightColor < 5263440) {
                  this.highlightRising = true;
               }
            }

            if (this.scrollOffset < 0) {
               this.scrollOffset += 4;
               if (this.scrollOffset > 0) {
                  this.scrollOffset = 0;
               }
            } else if (this.scrollOffset > 0) {
               this.scrollOffset -= 4;
               if (this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }
            } else if (this.mode == 2) {
               // Text rises one pixel per tick. Once a full line has scrolled off, scrollY resets
               // and firstVisible advances, so the scroll stays smooth.
               --this.scrollY;
               if (this.scrollY <= -this.itemHeight) {
                  this.scrollY = 0;
                  ++this.firstVisible;
               }

               // The scroll ends when every line is gone or key 16 or 256 is held. The listener
               // then gets index 0, a null label and action 0.
               if (this.firstVisible > this.items.length || GameScreen.canvas.isKeyHeld(16) || GameScreen.canvas.isKeyHeld(256)) {
                  System.out.println("menuAction()2");
                  this.menuListener.menuAction(this, 0, null, (byte)0);
                  return;
               }
            } else if (GameScreen.canvas.isKeyHeld(2)) {
               // In message mode selected is the top line, so it stops once the last line is
               // visible and never wraps.
               if (this.mode == 1) {
                  if (this.selected + this.visibleCount < this.items.length) {
                     this.scrollOffset = this.itemHeight;
                     ++this.selected;
                     this.firstVisible = this.selected;
                  }
               } else {
                  this.highlightColor = 16777215;
                  this.highlightRising = false;
                  ++this.selected;
                  // Wraps around: with 5 items and 3 visible, moving past index 4 gives selected 0
                  // and firstVisible 0.
                  if (this.selected >= this.items.length) {
                     this.selected -= this.items.length;
                     this.firstVisible = 0;
                  }

                  if (this.selected - this.firstVisible >= this.visibleCount) {
                     // A positive offset makes paint draw the rows shifted down one line, and they
                     // slide up as it eases to zero.
                     this.scrollOffset = this.itemHeight;
                     ++this.firstVisible;
                  }

                  GameScreen.canvas.releaseKey(2);
               }
            } else if (GameScreen.canvas.isKeyHeld(1)) {
               if (this.mode == 1) {
                  if (this.selected > 0) {
                     this.scrollOffset = -this.itemHeight;
                     --this.selected;
                     this.firstVisible = this.selected;
                  }
               } else {
                  this.highlightColor = 16777215;
                  this.highlightRising = false;
                  --this.selected;
                  if (this.selected < 0) {
                     this.selected += this.items.length;
                     // Going back from index 0 lands on the last item and scrolls the window to
                     // show the final visibleCount rows.
                     if (this.items.length > this.visibleCount) {
                        this.firstVisible = this.items.length - this.visibleCount;
                     }
                  }

                  if (this.selected < this.firstVisible) {
                     this.scrollOffset = -this.itemHeight;
                     --this.firstVisible;
                  }

                  GameScreen.canvas.releaseKey(1);
               }
            } else if (GameScreen.canvas.isKeyHeld(16) || GameScreen.canvas.isKeyHeld(256)) {
               // Leaves for the parent only when there is no back softkey. The listener is still
               // told about the choice after that.
               if (this.menuParent != null && !this.softkeyEnabled[1]) {
                  GameScreen.canvas.setStage(this.menuParent);
                  GameScreen.canvas.showDisplayable(this.parentDisplayable);
               }

               if (this.softkeyEnabled[0] && this.menuListener != null) {
                  System.out.println("menuAction()3");
                  this.menuListener.menuAction(this, this.selected, this.items[this.selected], (byte)0);
               }

               // The return skips the repaint at the end of this method.
               GameScreen.canvas.clearKeys();
               return;
            } else if (GameScreen.canvas.isKeyHeld(512)) {
               // The back key does anything only when the back softkey is on; the listener then
               // gets action 1.
               if (this.softkeyEnabled[1]) {
                  if (this.menuParent != null) {
                     System.out.println("menuAction()q");
                     GameScreen.canvas.setStage(this.menuParent);
                     GameScreen.canvas.showDisplayable(this.parentDisplayable);
                  }

                  if (this.menuListener != null) {
                     System.out.println("menuAction()a");
                     this.menuListener.menuAction(this, this.selected, this.items[this.selected], (byte)1);
                  }
               }

               GameScreen.canvas.clearKeys();
               return;
            }
         }

         GameScreen.canvas.repaintNow();
      }
   }

   public final void paint(Graphics g) {
      if (this.backgroundWorld != null) {
         this.backgroundWorld.drawBackground(g, -backgroundOffset, height);
      } else if (this.backgroundImage != null) {
         g.setColor(GameCanvas.colors[0]);
         g.fillRect(0, 0, width, height);
         short tileWidth = this.backgroundImage.frameWidth;
         // One extra tile covers the gap left by the negative start offset, and another covers a
         // partial last tile. For width 240 and tiles 64 wide that is 3 + 1 + 1 = 5.
         int tiles = width / tileWidth + 1;
         if (width % tileWidth != 0) {
            ++tiles;
         }

         // Java's % keeps the sign of the dividend, so tileX starts between -(tileWidth - 1) and 0
         // while backgroundOffset is not negative.
         for(int tileX = -backgroundOffset % tileWidth, i = 0; i < tiles; ++i) {
            this.backgroundImage.draw(g, tileX, height - this.backgroundImage.frameHeight);
            tileX += tileWidth;
         }
      }

      if (this.loading) {
         g.setFont(GameCanvas.boldFont);
         g.setClip(0, 0, width, height);
         String message = TextTable.getText(51);
         int textY = (height - GameCanvas.boldFont.getHeight()) / 2;
         // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
         GameCanvas.drawShadowedText(g, message, centerX, textY, 17);
      } else {
         g.setColor(0);
         if (this.animStep >= 1) {
            // opening animation: a growing outline of the menu box
            if (this.animStep <= 3) {
               // The outline is a half, quarter or eighth of the box size at steps 1, 2 and 3.
               int boxWidth = this.menuWidth / (2 << this.animStep - 1);
               int boxHeight = this.menuHeight / (2 << this.animStep - 1);
               g.setColor(16777215);
               g.drawRect(this.menuX + (this.menuWidth - boxWidth) / 2, this.menuY + (this.menuHeight - boxHeight) / 2, boxWidth, boxHeight);
            }
         } else {
            int titleY = this.menuY + 7;
            if (this.title != null) {
               g.setColor(5592405);
               g.fillRect(this.menuX + 7 - 1, titleY, this.menuWidth - 14 + 2, this.titleHeight + 2);
               g.setFont(GameCanvas.boldFont);
               GameCanvas.drawShadowedText(g, this.title, this.menuX + this.menuWidth / 2, titleY + this.titlePadding, 17);
            }

            g.setFont(this.font);
            // The clip keeps scrolling rows inside the list area; drawItem fades rows as they near
            // its edges.
            g.setClip(0, this.listY, width, this.listHeight);
            int itemY = this.listY + this.itemSpacing;
            int first = this.firstVisible;
            int count = this.visibleCount;
            if (this.mode == 2) {
               if (this.scrollY <= 0) {
                  // Two extra lines fill the space opened up while the text moves upward.
                  count += 2;
               }

               itemY += this.scrollY;
            }

            // Stops the loop from reading past the end when the window is near the last item.
            if (first + count > this.items.length) {
               count = this.items.length - first;
            }

            // Moving back leaves the offset negative, so one extra row is drawn below. Moving
            // forward leaves it positive, so the row before firstVisible is drawn above to slide
            // out.
            if (this.scrollOffset < 0) {
               ++count;
            } else if (this.scrollOffset > 0) {
               itemY -= this.itemHeight;
               --first;
               ++count;
            }

            int pointerY = 0;
            if (this.mode == 0 || this.mode == 3) {
               int highlightY;
               // The pointer's bottom lines up with the bottom of the selected row's line spacing.
               pointerY = (highlightY = itemY + (this.selected - first) * this.itemHeight + this.languageTextOffset) + GameCanvas.defaultLineSpacing - pointerImage.frameHeight;
               g.setColor(14994861);
               g.fillRect(this.menuX + 7 - 1, highlightY, this.menuWidth - 14 + 2, GameCanvas.defaultBaseline + 5);
            }

            for(int i = 0; i < count; ++i) {
               int index = i + first;
               this.drawItem(g, this.items[index], centerX, itemY + this.scrollOffset, index);
               itemY += this.itemHeight;
            }

            g.setClip(0, 0, width, height);
            if (this.mode == 0 || this.mode == 3) {
               pointerImage.draw(g, this.menuX + 7, pointerY);
            }
         }

         int softkeyY = height - confirmImage.frameHeight - 2;
         if (this.softkeyEnabled[0]) {
            confirmImage.draw(g, 1, softkeyY);
         }

         if (this.softkeyEnabled[1]) {
            backImage.draw(g, width - backImage.frameWidth - 1, softkeyY);
         }
      }
   }

   public final void drawItem(Graphics graphics, String text, int textX, int itemY, int itemIndex) {
      // items near the clip edges fade out
      int fade = this.animStep;
      // Rows past the list's top or bottom edge get half their overflow as fade, so 8 pixels over
      // gives 4 and is still drawn, while 12 gives 6 and is skipped. Rows inside keep animStep,
      // which is 0 once open.
      if (itemY - (this.listY + this.itemSpacing) < 0) {
         fade = (this.listY + this.itemSpacing - itemY) / 2;
      } else if (itemY + this.itemHeight - (this.listY + this.listHeight) > 0) {
         fade = (itemY + this.itemHeight - (this.listY + this.listHeight)) / 2;
      }

      if (fade > 5) {
         return;
      }

      graphics.setColor(0);

      String label = text;
      // Only list mode shows toggle state, with text 31 when toggled and text 32 when not.
      if (this.mode == 0 && this.toggleable[itemIndex]) {
         if (this.toggled[itemIndex]) {
            label = text + " " + TextTable.getText(31);
         } else {
            label = text + " " + TextTable.getText(32);
         }
      }

      // Language names are left-aligned at languageTextX (anchor 20 is LEFT | TOP). Other rows are
      // centred at textX.
      if (this.mode == 3) {
         GameCanvas.drawFadedText(graphics, label, this.languageTextX, itemY + this.languageTextOffset, 20, fade, 16777215, ITEM_COLORS[0]);
      } else {
         GameCanvas.drawFadedText(graphics, label, textX, itemY, 17, fade, 16777215, ITEM_COLORS[0]);
      }
   }

   public final void enter() {
   }

   public final void menuAction(Menu menu, int index, String label, byte action) {
      try {
         // Only a confirm (action 0) changes anything: it loads the chosen language's text file
         // and restarts the game. Meanwhile loading makes paint show the loading message instead
         // of the list.
         if (action == 0) {
            System.out.println("MenuAction.menuAction()........!!!!!!!!!!!!!!!");
            TextTable.loadTexts(this.languageFiles[index] + ".dat");
            menu.loading = true;
            GameScreen.canvas.repaintNow();
            GameScreen.canvas.initGame();
            menu.loading = false;
            // Clearing the tiled image makes paint use only the world background, or nothing, from
            // then on.
            this.backgroundImage = null;
         }
      } catch (Exception e) {
         return;
      }
   }
}
