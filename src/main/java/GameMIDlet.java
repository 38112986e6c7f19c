import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts: runs GameMain's loop on its own thread and shows its screen.
 */
public class GameMIDlet extends MIDlet {
   public static GameMIDlet instance;
   private Thread loop;
   private boolean destroyed;

   public GameMIDlet() {
      instance = this;
   }

   protected void startApp() {
      if (this.loop == null) {
         GameMain main = GameMain.getInstance();
         Display.getDisplay(this).setCurrent(GameMain.gameView);
         this.loop = new Thread(main);
         this.loop.start();
      }
   }

   protected void pauseApp() {
   }

   /** Ends the MIDlet once; the run loop calls it again when it stops. */
   public void destroyApp(boolean unconditional) {
      if (!this.destroyed) {
         this.destroyed = true;
         Utils.stopSound();
         this.notifyDestroyed();
      }
   }

   /** Script command 51: ends the MIDlet now and lets the run loop stop. */
   public void finish() {
      GameMain.stopGame();
      this.destroyApp(true);
   }
}
