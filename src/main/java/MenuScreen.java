import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens outside a battle: logo, title, menus, questions, message boxes, dialogue and the
 * story's transitions, plus what is kept of the progress (record 3). Everything is drawn with
 * plain Graphics into the back buffer; keys are polled once per 80 ms tick.
 */
public class MenuScreen {
   public static int difficulty = 2;
   public static boolean[] learned = new boolean[3];
   public static int[] charges = new int[3];
   public static boolean[] isSkillUnlocked = new boolean[5];
   public static boolean isTutorialDone = false;
   public static int chosenIndex = 0;
   public static int selectedPerson = 0;
   public static Image mapImage;
   public static boolean facingRight = false;
   public static boolean isLoaded = false;
   /** The text or screen name shown now ("logo", "title", "主菜单", "帮助", ...). */
   public static String shown;
   /** The help page shown, 0 to 78. */
   static int helpPage;
   /**
    * Set by resetProgress. The first story screen that ends while it is set (and a stage runs)
    * opens GameMain's name form. The form pauses the stage, whose next command waits until OK or
    * Cancel; Script expands '*' and '@' before a line reaches here, so stage 0 opens with a line
    * that uses neither.
    */
   private static boolean askNames = false;

   public static void showLogoScreen(Graphics g) {
      TextUtil.clear();
      shown = "logo";
      int w = GameScreen.screenWidth;
      int h = GameScreen.screenHeight;
      g.setColor(0xffffff);
      g.fillRect(0, 0, w, h);
      g.setColor(0xf0ead0);
      g.fillRoundRect(w / 2 - 20, h / 2 - 30, 40, 56, 8, 8);
      g.setColor(0x406040);
      g.drawRoundRect(w / 2 - 20, h / 2 - 30, 40, 56, 8, 8);
      g.setColor(0xcc0000);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      GameScreen.instance.drawAlignedText(g, "中", w / 2, h / 2,
            Graphics.VCENTER | Graphics.HCENTER);
      g.setFont(GameScreen.font);
      GameMain.gameView.flushBuffer();
      GameMain.waitReadyTimeout(1500L);
   }

   public static void showTitleScreen(Graphics g) {
      shown = "title";
      drawTitle(g);
      g.setColor(0xffffff);
      GameScreen.instance.drawAlignedText(g, "按任意键继续", GameScreen.screenWidth / 2,
            GameScreen.screenHeight - 30, Graphics.HCENTER);
      GameMain.gameView.flushBuffer();
      GameMain.waitReady();
   }

   /**
    * 是 and 否 under the text: LEFT/UP and RIGHT/DOWN pick, FIRE confirms; the soft keys answer
    * yes (left) and no (right).
    */
   public static boolean askYesNo(Graphics g, String text, boolean defaultYes) {
      shown = text;
      boolean yes = defaultYes;
      int mid = GameScreen.screenWidth / 2;
      while (true) {
         int y = drawMessage(g, text, TextUtil.textHeight + 6) + 4;
         g.setColor(yes ? 0xffcc00 : 0x808080);
         GameScreen.instance.drawAlignedText(g, "是", mid - 30, y, Graphics.HCENTER);
         g.setColor(yes ? 0x808080 : 0xffcc00);
         GameScreen.instance.drawAlignedText(g, "否", mid + 30, y, Graphics.HCENTER);
         GameMain.gameView.flushBuffer();
         int keys = keys();
         if ((keys & (64 | 1)) != 0) {
            yes = true;
         } else if ((keys & (4 | 16)) != 0) {
            yes = false;
         } else if ((keys & 256) != 0) {
            return yes;
         } else if ((keys & 4096) != 0) {
            return true;
         } else if ((keys & 8192) != 0) {
            return false;
         }
      }
   }

   /** The purchase questions: the same as askYesNo, whose text layout draws the '#2' runs lit. */
   public static boolean askYesNoHighlighted(Graphics g, String text, boolean defaultYes) {
      return askYesNo(g, text, defaultYes);
   }

   /**
    * Returns 2 for a new story (after the difficulty is chosen), 3 to continue, 4 for casual mode
    * and 5 after exit, which stops the run loop. Help and a refused casual unlock stay here.
    */
   public static int runMainMenu(Graphics g) {
      String[] items = GameMain.hasSave
            ? new String[] { "新游戏", "继续游戏", "休闲模式", "帮助", "退出" }
            : new String[] { "新游戏", "休闲模式", "帮助", "退出" };
      int selected = 0;
      while (true) {
         drawTitle(g);
         selected = choose(g, "主菜单", items, selected);
         String item = selected < 0 ? "" : items[selected];
         if (item.equals("新游戏")) {
            drawTitle(g);
            String[] levels = { "简单", "普通", "困难" };
            int level = choose(g, "选择难度", levels, difficulty - 1);
            if (level >= 0) {
               difficulty = level + 1;
               return 2;
            }
         } else if (item.equals("继续游戏")) {
            return 3;
         } else if (item.equals("休闲模式")) {
            if (isTutorialDone) {
               return 4;
            }
            if (GameMain.purchaseItem(8)) {
               isTutorialDone = true;
               return 4;
            }
         } else if (item.equals("帮助")) {
            showHelp(g);
         } else if (item.equals("退出")) {
            GameMain.stopGame();
            return 5;
         }
         selected = selected < 0 ? 0 : selected;
      }
   }

   /** Shows for millis or until a key. */
   public static void showMessageBox(Graphics g, int millis, String text) {
      shown = text;
      drawMessage(g, text, 0);
      GameMain.gameView.flushBuffer();
      GameMain.waitReadyTimeout(millis);
      storyScreenDone();
   }

   /**
    * A line of the story: portrait -1 is none, else a placeholder box; position 0 puts the box at
    * the bottom, 1 at the top; the name tag sits left or right. Waits for a key.
    */
   public static void showDialogue(Graphics g, String speaker, int portrait, int position, String text,
         boolean nameLeft) {
      shown = text;
      speaker = GameMain.expandPlaceholders(speaker);
      int w = GameScreen.screenWidth;
      int lineHeight = TextUtil.textHeight;
      int boxHeight = countLines(g, text, w - 16) * lineHeight + 8;
      int boxY = position == 1 ? 0 : GameScreen.screenHeight - boxHeight;
      int tagWidth = g.getFont().stringWidth(speaker) + 10;
      int tagY = position == 1 ? boxHeight : boxY - lineHeight - 6;
      drawScene(g);
      if (portrait >= 0) {
         boolean left = nameLeft ^ facingRight;
         int portraitY = position == 1 ? tagY + lineHeight + 10 : tagY - 84;
         g.setColor(0x605048 + portrait % 8 * 0x101010);
         g.fillRect(left ? 4 : w - 64, portraitY, 60, 80);
         g.setColor(0xc0a060);
         g.drawRect(left ? 4 : w - 64, portraitY, 59, 79);
      }
      if (speaker.length() > 0) {
         int tagX = nameLeft ? 0 : w - tagWidth;
         drawPanel(g, tagX, tagY, tagWidth, lineHeight + 6);
         g.setColor(0xffcc00);
         g.drawString(speaker, tagX + 5, tagY + 3, Graphics.TOP | Graphics.LEFT);
      }
      drawPanel(g, 0, boxY, w, boxHeight);
      TextUtil.drawText(g, text, 8, boxY + 4, w - 16, 0xffffff, 0xffcc00);
      GameMain.gameView.flushBuffer();
      GameMain.waitReady();
      storyScreenDone();
   }

   /** The lines roll up from the bottom until they are gone or a key is pressed. */
   public static void rollText(Graphics g, String text) {
      shown = text;
      int w = GameScreen.screenWidth;
      int end = -countLines(g, text, w - 16) * TextUtil.textHeight;
      for (int y = GameScreen.screenHeight; y > end; y -= 3) {
         g.setColor(0x000000);
         g.fillRect(0, 0, w, GameScreen.screenHeight);
         TextUtil.drawText(g, text, 8, y, w - 16, 0xffffff, 0xffcc00);
         GameMain.gameView.flushBuffer();
         if (keys() != 0) {
            break;
         }
      }
      storyScreenDone();
   }

   /** Types the text out a character a tick (a key shows it all), then waits for a key. */
   public static void scrollText(Graphics g, String text) {
      shown = text;
      int w = GameScreen.screenWidth;
      for (int n = 1; n <= text.length(); n++) {
         // a cut inside a "#2" marker would show the '#'
         if (text.charAt(n - 1) == '#') {
            continue;
         }
         g.setColor(0x000000);
         g.fillRect(0, 0, w, GameScreen.screenHeight);
         TextUtil.drawText(g, text.substring(0, n), 8, 8, w - 16, 0xffffff, 0xffcc00);
         GameMain.gameView.flushBuffer();
         if (keys() != 0) {
            break;
         }
      }
      g.setColor(0x000000);
      g.fillRect(0, 0, w, GameScreen.screenHeight);
      TextUtil.drawText(g, text, 8, 8, w - 16, 0xffffff, 0xffcc00);
      GameMain.gameView.flushBuffer();
      GameMain.waitReady();
      storyScreenDone();
   }

   public static void playLetterboxWide(Graphics g) {
      letterbox(g, 20);
   }

   public static void playLetterboxTight(Graphics g) {
      letterbox(g, 50);
   }

   /** "第N关" and the stage's title for 1.5 s or until a key. */
   public static void playLevelTransition(Graphics g, int stage) {
      shown = "第" + (stage + 1) + "关";
      int w = GameScreen.screenWidth;
      int h = GameScreen.screenHeight;
      g.setColor(0x000000);
      g.fillRect(0, 0, w, h);
      g.setColor(0xffcc00);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      GameScreen.instance.drawAlignedText(g, shown, w / 2, h / 2 - 10,
            Graphics.BOTTOM | Graphics.HCENTER);
      g.setFont(GameScreen.font);
      g.setColor(0xffffff);
      GameScreen.instance.drawAlignedText(g, GameMain.armData[stage].subtitle, w / 2, h / 2 + 4,
            Graphics.HCENTER);
      GameMain.gameView.flushBuffer();
      GameMain.waitReadyTimeout(1500L);
   }

   /** Black stripes widen until they meet; the game only asks for kind 1. */
   public static void playPatternTransition(int kind) {
      Graphics g = GameMain.graphics;
      g.setColor(0x000000);
      for (int i = 1; i <= 8; i++) {
         for (int x = 0; x < GameScreen.screenWidth; x += 16) {
            g.fillRect(x, 0, i * 2, GameScreen.screenHeight);
         }
         GameMain.gameView.flushBuffer();
         GameMain.waitMillis(40L);
      }
   }

   /** Plays animation id of the effect sheet once, over the scene, then drops the sheet. */
   public static void playEffect(Graphics g, int id) {
      AnimSprite effect = new AnimSprite("effect", 0, true);
      if (effect.sprite == null || id >= effect.sprite.animations.length) {
         return;
      }
      effect.loop = false;
      effect.setAnimation(id, true);
      effect.renderX = GameScreen.screenWidth / 2;
      effect.renderY = GameScreen.screenHeight / 2;
      while (!effect.finished) {
         drawScene(g);
         effect.draw(g);
         GameMain.gameView.flushBuffer();
         GameMain.waitMillis(80L);
         effect.advanceFrame();
      }
      effect.release();
   }

   public static void showBox(Graphics g, int x, int y, int width, int height) {
      drawPanel(g, x, y, width, height);
      GameMain.gameView.flushBuffer();
   }

   /** The casual map: returns 1 to pick an opponent, 2 for the last one (index 5), 3 to leave. */
   public static int runOpponentSelect(Graphics g) {
      mapImage = GameMain.getCachedImage("/ditu.png");
      drawMap(g);
      String[] items = { "挑选对手", GameMain.armData[5].title, "返回" };
      return choose(g, "选择对手", items, 0) + 1;
   }

   /**
    * Story (story true): the five helpers and "不用"; returns an open helper's index or -1 for
    * none. A closed one is offered for sale (item 9); bought, it opens and is chosen, else the
    * list comes back. Casual: the opponents of stages 0 to 4; returns the index, or 7 to go back.
    */
   public static int chooseHelper(Graphics g, boolean story, int mode) {
      String[] items = new String[6];
      int selected = 0;
      while (true) {
         for (int i = 0; i < 5; i++) {
            if (story) {
               items[i] = GameMain.heroineNames[i] + (isSkillUnlocked[i] ? "" : " (未追随)");
            } else {
               items[i] = GameMain.armData[i].title;
            }
         }
         items[5] = story ? "不用" : "返回";
         if (story) {
            drawScene(g);
         } else {
            drawMap(g);
         }
         selected = choose(g, story ? "选择美女" : "挑选对手", items, selected);
         if (!story) {
            return selected < 0 || selected == 5 ? 7 : selected;
         }
         if (selected < 0 || selected == 5) {
            return -1;
         }
         if (isSkillUnlocked[selected]) {
            return selected;
         }
         selectedPerson = selected;
         if (GameMain.purchaseItem(9)) {
            isSkillUnlocked[selected] = true;
            return selected;
         }
      }
   }

   /** Record 3: difficulty, chosenIndex and selectedPerson, a byte each. */
   public static void saveProgress(DataOutputStream out) throws IOException {
      out.writeByte(difficulty);
      out.writeByte(chosenIndex);
      out.writeByte(selectedPerson);
   }

   public static void loadProgress(DataInputStream in) throws IOException {
      difficulty = in.readByte();
      chosenIndex = in.readByte();
      selectedPerson = in.readByte();
   }

   /** A new story: the difficulty just chosen stays; the coins start from GameMain.progress. */
   public static void resetProgress() {
      GameScene.playerCoins = GameMain.progress;
      GameScene.winCount = 0;
      chosenIndex = 0;
      selectedPerson = 0;
      askNames = true;
   }

   private static void storyScreenDone() {
      if (askNames && GameMain.stage != null) {
         askNames = false;
         GameMain.getInstance().showNameForm();
      }
   }

   /** One tick: waits 80 ms, polls the keys and returns the masks newly pressed. */
   static int keys() {
      GameMain.waitMillis(80L);
      GameScreen.updateKeys();
      int pressed = 0;
      for (int mask = 1; mask <= 8192; mask <<= 1) {
         if (GameScreen.isPressed(mask)) {
            pressed |= mask;
         }
      }
      GameScreen.clearReleased();
      return pressed;
   }

   private static int choose(Graphics g, String name, String[] items, int selected) {
      return choose(g, -1, -1, name, items, selected);
   }

   /**
    * A framed list at (x, y), centred when x is negative: UP/DOWN move, FIRE or soft-left picks.
    * Returns the index picked, or -1 for soft-right. Only the box is redrawn, over what the
    * caller drew.
    */
   static int choose(Graphics g, int x, int y, String name, String[] items, int selected) {
      shown = name;
      // the font's rows: in battle textHeight is 20, and the 24-fan list (10 rows) ran off the screen
      int lineHeight = GameScreen.lineHeight + 2;
      int width = 120;
      for (int i = 0; i < items.length; i++) {
         width = Math.max(width, g.getFont().stringWidth(items[i]) + 16);
      }
      int height = (items.length + 1) * lineHeight + 12;
      if (x < 0) {
         x = (GameScreen.screenWidth - width) / 2;
         y = (GameScreen.screenHeight - height) / 2;
      }
      while (true) {
         drawPanel(g, x, y, width, height);
         g.setColor(0xffcc00);
         GameScreen.instance.drawAlignedText(g, name, x + width / 2, y + 6, Graphics.HCENTER);
         for (int i = 0; i < items.length; i++) {
            int itemY = y + 6 + (i + 1) * lineHeight;
            if (i == selected) {
               g.setColor(0x806020);
               g.fillRect(x + 4, itemY - 1, width - 8, lineHeight);
            }
            g.setColor(i == selected ? 0xffffff : 0xa0a0a0);
            GameScreen.instance.drawAlignedText(g, items[i], x + width / 2, itemY,
                  Graphics.HCENTER);
         }
         GameMain.gameView.flushBuffer();
         int keys = keys();
         if ((keys & 1) != 0) {
            selected = (selected + items.length - 1) % items.length;
         } else if ((keys & 16) != 0) {
            selected = (selected + 1) % items.length;
         } else if ((keys & (256 | 4096)) != 0) {
            return selected;
         } else if ((keys & 8192) != 0) {
            return -1;
         }
      }
   }

   /**
    * The help pages, title and subtitle of helpData[0..78]: LEFT/RIGHT turn them, FIRE or
    * soft-right go back.
    */
   private static void showHelp(Graphics g) {
      shown = "帮助";
      helpPage = 0;
      int w = GameScreen.screenWidth;
      while (true) {
         ItemData entry = GameMain.helpData[helpPage];
         drawPanel(g, 0, 0, w, GameScreen.screenHeight);
         g.setColor(0xffcc00);
         GameScreen.instance.drawAlignedText(g, "帮助 " + (helpPage + 1) + "/79", w / 2, 6,
               Graphics.HCENTER);
         g.setColor(0xffffff);
         GameScreen.instance.drawAlignedText(g, entry.title, w / 2, 10 + TextUtil.textHeight,
               Graphics.HCENTER);
         TextUtil.drawText(g, entry.subtitle, 8, 16 + 2 * TextUtil.textHeight, w - 16, 0xffffff,
               0xffcc00);
         g.setColor(0xa0a0a0);
         GameScreen.instance.drawAlignedText(g, "< 翻页 >      返回", w / 2,
               GameScreen.screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER);
         GameMain.gameView.flushBuffer();
         int keys = keys();
         if ((keys & 64) != 0) {
            helpPage = (helpPage + 78) % 79;
         } else if ((keys & 4) != 0) {
            helpPage = (helpPage + 1) % 79;
         } else if ((keys & (256 | 8192)) != 0) {
            return;
         }
      }
   }

   private static void drawTitle(Graphics g) {
      int w = GameScreen.screenWidth;
      g.setColor(0x0c3a24);
      g.fillRect(0, 0, w, GameScreen.screenHeight);
      g.setColor(0xffcc00);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      GameScreen.instance.drawAlignedText(g, "麻 将", w / 2, 24, Graphics.HCENTER);
      g.setFont(GameScreen.font);
   }

   /** The backdrop of story screens; displayMode 1 (script command 33) dims it. */
   private static void drawScene(Graphics g) {
      g.setColor(GameScreen.displayMode == 1 ? 0x202020 : 0x2a4a6a);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   private static void drawMap(Graphics g) {
      g.setColor(0x000000);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if (mapImage != null) {
         g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   static void drawPanel(Graphics g, int x, int y, int width, int height) {
      g.setColor(0x202848);
      g.fillRect(x, y, width, height);
      g.setColor(0xc0a060);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
   }

   /**
    * Draws text in a box centred on the screen, with extra pixels below it; returns the y under
    * the text.
    */
   private static int drawMessage(Graphics g, String text, int extra) {
      int width = GameScreen.screenWidth - 16;
      int height = countLines(g, text, width - 12) * TextUtil.textHeight + 12 + extra;
      int y = (GameScreen.screenHeight - height) / 2;
      drawPanel(g, 8, y, width, height);
      int lines = TextUtil.drawText(g, text, 14, y + 6, width - 12, 0xffffff, 0xffcc00);
      return y + 6 + lines * TextUtil.textHeight;
   }

   /** The lines text takes in width, laid out with nothing drawn. */
   private static int countLines(Graphics g, String text, int width) {
      g.setClip(0, 0, 0, 0);
      int lines = TextUtil.drawText(g, text, 0, 0, width, 0, 0);
      GameScreen.resetClip(g);
      return lines;
   }

   private static void letterbox(Graphics g, int bar) {
      g.setColor(0x000000);
      for (int i = 1; i <= 8; i++) {
         int height = bar * i / 8;
         g.fillRect(0, 0, GameScreen.screenWidth, height);
         g.fillRect(0, GameScreen.screenHeight - height, GameScreen.screenWidth, height);
         GameMain.gameView.flushBuffer();
         GameMain.waitMillis(40L);
      }
   }
}
