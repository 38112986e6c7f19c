import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The battle: the player against one opponent, round by round, until one side has no coins.
 */
public class GameScene {
   public static int selectedTile;
   public static boolean timeUp = false;
   public static int round = 1;
   public static int winCount = 0;
   public static int opponentLevel = 0;
   public static HandState opponentHand = new HandState();
   public static int opponentCoins;
   public static int playerCoins;
   public static int playerCoinsCopy;
   public static int coinsBase;
   public static int bonusScore;
   public static int tempCounter;
   public static int lastMenuSelection = 0;
   private final GameScreen screen;

   public GameScene(GameScreen screen) {
      this.screen = screen;
   }

   public static void loadImages() {
   }

   public void runFrame() {
      Script.battleRunning = false;
   }

   public static void showMessage(Graphics g, int x, int y, String text) {
   }

   public static void showChoices(Graphics g, int[] values, String[] labels) {
   }

   public static void showChoicesAt(Graphics g, int x, int y, int[] values, String[] labels) {
   }

   public void setValue(int key, int value) {
   }

   public void writeState(DataOutputStream out, int slot) throws IOException {
   }

   public void readState(DataInputStream in, int slot) throws IOException {
   }
}
