import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens outside a battle: logo, title, menus, questions, message boxes, dialogue and the
 * story's transitions, plus what is kept of the progress (record 3).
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

   public static void showLogoScreen(Graphics g) {
   }

   public static void showTitleScreen(Graphics g) {
   }

   public static boolean askYesNo(Graphics g, String text, boolean defaultYes) {
      return defaultYes;
   }

   public static boolean askYesNoHighlighted(Graphics g, String text, boolean defaultYes) {
      return defaultYes;
   }

   public static int runMainMenu(Graphics g) {
      return 0;
   }

   public static void showMessageBox(Graphics g, int millis, String text) {
   }

   public static void showDialogue(Graphics g, String speaker, int position, int mood, String text, boolean left) {
   }

   public static void rollText(Graphics g, String text) {
   }

   public static void scrollText(Graphics g, String text) {
   }

   public static void playLetterboxWide(Graphics g) {
   }

   public static void playLetterboxTight(Graphics g) {
   }

   public static void playLevelTransition(Graphics g, int stage) {
   }

   public static void playPatternTransition(int kind) {
   }

   public static void playEffect(Graphics g, int id) {
   }

   public static void showBox(Graphics g, int x, int y, int width, int height) {
   }

   public static int runOpponentSelect(Graphics g) {
      return 0;
   }

   public static int chooseHelper(Graphics g, boolean story, int mode) {
      return 0;
   }

   public static void saveProgress(DataOutputStream out) throws IOException {
   }

   public static void loadProgress(DataInputStream in) throws IOException {
   }

   public static void resetProgress() {
   }
}
