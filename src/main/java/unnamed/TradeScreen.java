/*
 * Runs a shop screen on a stacked SelectionMenu. With buyMode true it lists the items named by
 * itemIds for purchase; with it false it lists the player's owned items of the visibleTypes kinds
 * for sale. The menu's first list holds the item rows, and the other two hold the buy and sell
 * confirm choices. onActiveChanged must run before update or painting, because it creates the
 * items Vector that the rows index into through MenuEntry.index. update applies the money and
 * inventory changes from the menu input, and menu.draw is handed this screen, whose callbacks draw
 * the price, the balance, the counts and a self-scrolling description.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TradeScreen extends GameState {
   public boolean buyMode = true;
   public int priceFactor = 1;
   /**
    * Read by buildItemRows with no null check, so it must be set before a buy-mode activation.
    */
   public int[] itemIds;
   private Vector rows = new Vector();
   private Vector buyOptions = new Vector();
   private Vector sellOptions = new Vector();
   /**
    * Holds the Item objects in the order the rows refer to them by MenuEntry.index, and is null
    * while the screen is inactive.
    */
   private Vector items;
   private int bottomY = GameConfig.contentY - 60;
   private int separatorY;
   private int rowOffset = 0;
   private int listOffset = 0;
   private int panelWidth;
   private int infoY;
   private int panelHeight;
   private int rowHeight;
   private SelectionMenu menu;
   private short[] visibleTypes;
   private int frameCount;
   private boolean needsScrollReset = false;
   private int scrollPos = 0;
   private int scrollDelay = 0;
   /**
    * Number of description lines shown at once; drawCursorDescription scrolls when the text is
    * longer than this.
    */
   private int scrollLimit = 2;

   public TradeScreen(ScriptRunner runner) {
      super(runner);
      // With contentY 320 and lineHeight 20, bottomY is 260, separatorY is 260-40-10=210, infoY is
      // 320-210+10=120 and rowHeight is (320-120)/20=10.
      this.separatorY = this.bottomY - 2 * GameConfig.lineHeight - 10;
      this.panelWidth = GameConfig.contentX;
      this.infoY = GameConfig.contentY - this.separatorY + 10;
      this.panelHeight = GameConfig.contentY;
      this.rowHeight = (GameConfig.contentY - this.infoY) / GameConfig.lineHeight;
      this.visibleTypes = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
      this.menu = new SelectionMenu(new Vector[]{this.rows, this.buyOptions, this.sellOptions}, new int[][]{{this.panelWidth - 16, this.rowHeight, 2, 1, 0, 10, 8, 13}, {51, 2, 0, 0, 1, -1, -1, 21}, {51, 2, 0, 0, 1, -1, -1, 21}});
      Collision.fillMenu(this.buyOptions, new String[]{"购买", "取消"}, null, null);
      Collision.fillMenu(this.sellOptions, new String[]{"卖出", "取消"}, null, null);
      this.menu.margin = 5;
   }

   public final void onActiveChanged(boolean active) {
      if(active) {
         this.menu.reset();
         // Rebuilt on every activation so that the buy list or the owned list reflects the current
         // inventory.
         this.items = new Vector();
         if(this.buyMode) {
            this.buildItemRows();
         } else {
            this.buildFilteredRows();
         }

         this.menu.setItemIndex(0, 0);
      } else {
         this.items = null;
         ResourceCache.evictImage(ResourceCache.pathOther34);
      }
   }

   private void buildItemRows() {
      this.items.removeAllElements();
      this.rows.removeAllElements();

      for(int i = 0; i < this.itemIds.length; ++i) {
         Item item = ResourceCache.getItem(this.itemIds[i]);
         this.items.addElement(item);
         MenuEntry entry;
         (entry = new MenuEntry(item.name, item.description, 1)).index = i;
         entry.params[0] = ResourceCache.IMG_ITEM_ICONS;
         entry.params[1] = String.valueOf(item.effects[0]);
         // Shows how many of this item are left, as count minus uses.
         entry.params[2] = String.valueOf(item.count - item.uses);
         // Only types 10 to 14 carry a colour, taken from the palette at the index stored in
         // effects[2].
         if(item.type >= 10 && item.type <= 14) {
            entry.params[4] = String.valueOf(Painter.colorPalette[item.effects[2]]);
         }

         this.rows.addElement(entry);
      }

   }

   private void buildFilteredRows() {
      ResourceCache.listOwnedItems(this.visibleTypes, this.items);
      Collision.collectItems(this.visibleTypes, this.items, this.rows, 2);
   }

   public final void update() {
      ++this.frameCount;
      if(this.game.isDialogClosed()) {
         int input = this.menu.handleInput();
         int depth;
         int level = this.menu.getStackField(depth = this.menu.depth, (byte)0);
         int choice = this.menu.getStackField(depth, (byte)1);
         Item selected = null;
         if(this.menu.getItemAt(0) != null) {
            // Looks up the Item behind the highlighted row so that both switch blocks can price
            // it.
            selected = (Item)this.items.elementAt(this.menu.getItemAt(0).index);
         }

         switch(level) {
         case 0:
            // With price 30 and priceFactor 2 the cost is 60, so money of 50 shows the message and
            // sets pendingMoves instead of continuing.
            if(input == 2 && this.buyMode && selected != null) {
               if(this.game.money < selected.price * this.priceFactor) {
                  this.menu.pendingMoves = 1;
                  this.game.showMessage(-1, 0, "余额不足", null, true);
                  this.game.infoShown = true;
               } else if(selected != null && selected.count >= 99) {
                  this.menu.pendingMoves = 1;
                  this.game.showMessage(-1, 0, ResourceCache.getString(ResourceCache.STR_ITEM_FULL), null, true);
                  this.game.infoShown = true;
               }
            }

            if(input == 3) {
               this.game.switchView(4, 0);
            }
            break;
         case 1:
         case 2:
            if(input == 2) {
               if(choice == 0) {
                  if(this.buyMode && selected != null) {
                     // Charges the same price times priceFactor that level 0 checked against
                     // money.
                     this.game.money -= selected.price * this.priceFactor;
                     ResourceCache.addItem(selected.id, 1);
                  } else if(selected != null) {
                     // items are sold back for 60% of their price
                     int salePrice = selected.price * 60 / 100;
                     this.game.spendMoney(salePrice, true, true);
                     ResourceCache.addItem(selected.id, -1);
                     // Rebuilds the owned list so that the rows and counts reflect the sale.
                     this.buildFilteredRows();
                  }
               }

               this.menu.pendingMoves = 1;
            }
            break;
         }

         switch(level) {
         case 0:
         case 1:
         case 2:
            this.scrollLimit = 2;
            // Input 1 restarts the description scroll from its first line on the next draw.
            if(input == 1) {
               this.needsScrollReset = true;
               this.scrollPos = 0;
               this.scrollDelay = 0;
            }
         }

      }
   }

   public final void paint(Graphics g) {
      Painter.beginScreen(g, this.frameCount % 52, true);
      g.setClip(0, 0, GameConfig.contentX, GameConfig.contentY);
      this.menu.draw(this, g);
      Painter.endScreen(g);
      Painter.drawMenuArrows(g, GameConfig.screenHeight);
   }

   public final boolean paintExtra(Graphics g, int level) {
      // Only the item-list level draws the info panel, and both paths return false.
      if(this.menu.getStackField(level, (byte)0) > 0) {
         return false;
      } else {
         MenuEntry entry;
         Item item = null;
         if((entry = this.menu.getItemAt(level)) != null) {
            item = (Item)this.items.elementAt(entry.index);
         }

         int topLineY = this.separatorY - 4;
         int textX = this.menu.itemX;
         // The price row sits at bottomY-2, and the balance row is drawn 27 pixels lower.
         int lineY = this.bottomY - 2;
         int lineEndX = this.panelWidth + 12;
         Painter.drawFill(g, 0, 0, this.panelWidth, this.panelHeight, 2);
         SpriteSheet icon = ResourceCache.getImage(ResourceCache.pathOther108, -1, -1, 1);
         if(item != null) {
            g.setColor(9009714);
            g.drawLine(-4, topLineY, lineEndX, topLineY);
            g.drawLine(-4, lineY, lineEndX, lineY);
            String label;
            int price;
            if(this.buyMode) {
               label = "价格";
               price = item.price * this.priceFactor;
            } else {
               label = "价格";
               // Sell mode shows the same 60 percent payout that update pays.
               price = item.price * 60 / 100;
            }

            Painter.drawText(label, 100, 0, 1, g, textX + icon.getFrameWidth() + 6, lineY + (24 - GameConfig.charHeight), GameConfig.useAltColors);
            Painter.drawNumber(price, false, 2, g, this.panelWidth - 8, lineY + 5);
         }

         lineY += 27;
         icon.draw(g, textX + 2, lineY + 22 - icon.getFrameHeight());
         Painter.drawText("余额", 100, 0, 1, g, textX + icon.getFrameWidth() + 6, lineY + (24 - GameConfig.charHeight), GameConfig.useAltColors);
         Painter.drawNumber(this.game.money, false, 2, g, this.panelWidth - 8, lineY + 5);
         Painter.drawWindowBorder(g, 0, 0, this.panelWidth, this.panelHeight, 0);
         return false;
      }
   }

   public final void drawItem(Graphics g, int level, MenuEntry entry, int x, int y) {
      if(this.menu.getStackField(level, (byte)0) == 0 && entry != null) {
         Item item = (Item)this.items.elementAt(entry.index);
         if(!this.buyMode) {
            // Only sell mode draws the remaining count, right-aligned inside the row width minus
            // the scrollbar.
            Painter.drawNumber(item.count - item.uses, false, 2, g, x + (this.menu.itemWidth - this.menu.scrollWidth - 6), y);
         }

      }
   }

   public final boolean drawCursorDescription(Graphics g, MenuEntry entry, int index) {
      String text = entry.description;
      g.setColor(Painter.textColor);
      // update only sets this flag, and the reset takes effect here at draw time.
      if(this.needsScrollReset) {
         this.scrollPos = 0;
         this.needsScrollReset = false;
      }

      if(entry.params[3] != "10" && text != null) {
         int lineCount = Painter.drawTextFrom(text, GameConfig.contentX - 16, 0, this.scrollPos, this.scrollLimit, g, 10, this.separatorY, GameConfig.useAltColors);
         // The text auto-scrolls only when it has more lines than scrollLimit; shorter text stays
         // still.
         if(lineCount > this.scrollLimit) {
            // scrollDelay goes up once per draw, so the text moves one line after more than 30
            // draws and wraps to the first line once scrollPos reaches lineCount.
            if(this.scrollDelay > 30) {
               ++this.scrollPos;
               this.scrollDelay = 0;
            }

            if(this.scrollPos >= lineCount) {
               this.scrollPos = 0;
            }

            ++this.scrollDelay;
         }

         return true;
      }

      return false;
   }
}
