import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Resources, sound and the SMS purchase. Images and sounds are read from the MIDlet jar by
 * absolute name; music n is "/music<n>.wav".
 */
public class Utils {
   public static boolean soundEnabled = true;
   public static boolean preloaded = false;
   /** The player of the music, null when none or when the phone has no audio device. */
   public static Player music;
   /** The music the game plays now, -1 for none. */
   public static int musicId = -1;
   /** The tile sheets of the battle, loaded once at the start. */
   static final String[] PRELOAD = { "/pai0.png", "/pai1.png", "/pai2.png" };
   static final String SMS_ADDRESS = "sms://10660000001";

   public static Image loadImage(String name) throws java.io.IOException {
      InputStream in = name.getClass().getResourceAsStream(name);
      if (in == null) {
         throw new java.io.IOException(name);
      }
      try {
         return Image.createImage(in);
      } finally {
         in.close();
      }
   }

   /** index picks a palette of a sheet; the sheets here have one, so it only names the entry. */
   public static Image loadIndexedImage(int index, String name) throws java.io.IOException {
      return loadImage(name.startsWith("/") ? name : "/" + name);
   }

   public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
      return (b0 & 0xff) << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | b3 & 0xff;
   }

   /** Puts the tile sheets in GameMain's image cache; true when all of them loaded. */
   public static boolean preload() {
      boolean all = true;
      for (int i = 0; i < PRELOAD.length; i++) {
         all &= GameMain.getCachedImage(PRELOAD[i]) != null;
      }
      return all;
   }

   /** Starts music id, replacing what plays; nothing while sound is off. */
   public static void playSound(int id, boolean loop) {
      if (!soundEnabled || id == musicId) {
         return;
      }
      stopSound();
      music = playResource("/music" + id + ".wav", "audio/x-wav", loop);
      musicId = id;
   }

   public static void stopSound() {
      if (music != null) {
         music.close();
         music = null;
      }
      musicId = -1;
   }

   /** Plays a sound resource once or looping; null while sound is off or when it can't play. */
   static Player playResource(String name, String type, boolean loop) {
      if (!soundEnabled) {
         return null;
      }
      try {
         Player player = Manager.createPlayer(name.getClass().getResourceAsStream(name), type);
         player.setLoopCount(loop ? -1 : 1);
         player.start();
         return player;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Sends the one purchase SMS for code and returns whether the billing service took it: the
    * send throws when the service refuses the payment or can't be reached.
    */
   public static boolean sendPurchase(int code) {
      MessageConnection connection = null;
      try {
         connection = (MessageConnection) Connector.open(SMS_ADDRESS);
         TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setPayloadText("MJ" + code);
         connection.send(message);
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         try {
            if (connection != null) {
               connection.close();
            }
         } catch (Exception e) {
         }
      }
   }
}
