/*
 * Loads a sprite definition from "/<name>.bin": an image base path, a table of module rectangles,
 * frames built from placed modules, and animations made of frame indices. The PNG can be fetched
 * through GameMain's indexed image cache. drawFrame draws each module of a frame by clipping to
 * the module's screen rectangle and drawing the whole image offset beneath it, with per-part and
 * whole-sprite mirroring. releaseImage returns the image to the matching GameMain cache, and
 * release also drops the tables. The read methods must be called in file order: modules, then
 * frames, then animations.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   public int imageIndex;
   public String imagePath;
   public Image image;
   public short imageWidth;
   public short imageHeight;
   public boolean isVariant = false;
   public int variantId;
   public byte[] variantData;
   // x, y, width and height of each module
   private short[] modules;
   // per frame: groups of module index, flags, x offset and y offset
   private short[][] frames;
   /**
    * Per animation, the frame indices to play in order.
    */
   public short[][] animations;
   /**
    * Two bytes per animation, at positions 2i and 2i+1, each the high byte of a stored short.
    */
   public byte[] animationParams;

   public Sprite() {
   }

   /**
    * The name "hero" reads "/hero.bin" and, with base path "img/hero", points imagePath at
    * "img/hero.png". When loadImage is false, the width and height stay 0. drawFrame then clips
    * every module to zero or negative size and draws nothing. Any failure is rethrown unchecked.
    */
   public Sprite(String name, int imageIndex, boolean loadImage) {
      try {
         StringBuffer binPath = new StringBuffer();
         binPath.append("/");
         binPath.append(name);
         binPath.append(".bin");
         System.out.println(binPath.toString());
         DataInputStream stream = new DataInputStream(binPath.toString().getClass().getResourceAsStream(binPath.toString()));
         String basePath = stream.readUTF();
         System.out.println(new StringBuffer().append("path= ").append(basePath).toString());
         StringBuffer pngPath = new StringBuffer();
         pngPath.append(basePath);
         pngPath.append(".png");
         this.imageIndex = imageIndex;
         this.imagePath = pngPath.toString();
         if (loadImage) {
            this.image = GameMain.getIndexedImage(this.imagePath, this.imageIndex);
            this.imageWidth = (short)this.image.getWidth();
            this.imageHeight = (short)this.image.getHeight();
         }

         this.readModules(stream);
         this.readFrames(stream);
         this.readAnimations(stream);
         stream.close();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * A count, then four ints per module, each narrowed to short.
    */
   public void readModules(DataInputStream stream) {
      try {
         int count = stream.readInt();
         this.modules = new short[count * 4];

         for(int i = 0; i < count; ++i) {
            this.modules[i * 4] = (short)stream.readInt();
            this.modules[i * 4 + 1] = (short)stream.readInt();
            this.modules[i * 4 + 2] = (short)stream.readInt();
            this.modules[i * 4 + 3] = (short)stream.readInt();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

   /**
    * The frame count is an unsigned byte, so at most 255 frames. Two bytes before each frame's
    * part count are skipped.
    */
   public void readFrames(DataInputStream stream) {
      try {
         int count = stream.readUnsignedByte();
         this.frames = new short[count][];

         for(int i = 0; i < count; ++i) {
            stream.skipBytes(2);
            int partCount = stream.readUnsignedByte();
            this.frames[i] = new short[partCount * 4];

            for(int j = 0; j < partCount * 4; ++j) {
               this.frames[i][j] = (short)stream.readUnsignedShort();
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

   /**
    * One byte before each animation is skipped. Frame indices are stored low byte first, so bytes
    * 0x05, 0x01 give 261.
    */
   public void readAnimations(DataInputStream stream) {
      try {
         int count = stream.readUnsignedByte();
         this.animations = new short[count][];
         this.animationParams = new byte[count * 2];

         for(int i = 0; i < count; ++i) {
            stream.skipBytes(1);
            int frameCount = stream.readUnsignedByte();
            this.animations[i] = new short[frameCount];

            for(int j = 0; j < frameCount; ++j) {
               int low = stream.readUnsignedByte();
               int high = stream.readUnsignedByte();
               this.animations[i][j] = (short)((high << 8) + low);
            }

            this.animationParams[i * 2] = (byte)(stream.readShort() >> 8);
            this.animationParams[i * 2 + 1] = (byte)(stream.readShort() >> 8);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

   /**
    * A variant image is released through the variant cache with its id and data; any other image
    * is released by path and index.
    */
   public void releaseImage() {
      if (this.isVariant) {
         GameMain.removeImageVariant(this.imagePath, this.variantId, this.variantData);
      } else {
         GameMain.removeIndexedImage(this.imagePath, this.imageIndex);
      }

      this.image = null;
   }

   /**
    * Frames and animations are null-checked because release can run on a sprite made with the
    * empty constructor.
    */
   public void release() {
      this.releaseImage();
      this.imagePath = null;
      this.modules = null;
      int i;
      if (this.frames != null) {
         for(i = 0; i < this.frames.length; ++i) {
            this.frames[i] = null;
         }

         this.frames = null;
      }

      if (this.animations != null) {
         for(i = 0; i < this.animations.length; ++i) {
            this.animations[i] = null;
         }

         this.animations = null;
      }

      this.animationParams = null;
   }

   public void drawFrame(Graphics graphics, int x, int y, boolean flipH, boolean flipV, int frame) {
      short[] parts = this.frames[frame];

      for(int i = 0; i < parts.length; i += 4) {
         // Shifting by 2 multiplies the module index by four, giving the start of its x, y, width
         // and height entries.
         int module = (parts[i] & 0xffff) << 2;
         int flags = parts[i + 1] & 0xffff;
         short moduleX = this.modules[module];
         short moduleY = this.modules[module + 1];
         short moduleW = this.modules[module + 2];
         short moduleH = this.modules[module + 3];
         // keep the module inside the image
         if (moduleX + moduleW > this.imageWidth) {
            moduleW = (short)(this.imageWidth - moduleX);
         }

         if (moduleY + moduleH > this.imageHeight) {
            moduleH = (short)(this.imageHeight - moduleY);
         }

         if (moduleW > 0 && moduleH > 0) {
            // Part flag bit 0 mirrors horizontally and bit 1 vertically. Each is XORed with the
            // whole-sprite flip, so a mirrored part in a flipped sprite draws unmirrored.
            boolean mirrorX = flipH ^ (flags & 1) != 0;
            boolean mirrorY = flipV ^ (flags & 2) != 0;
            int drawX;
            if (flipH) {
               drawX = x - parts[i + 2];
            } else {
               drawX = x + parts[i + 2];
            }

            int drawY;
            if (flipV) {
               drawY = y - parts[i + 3];
            } else {
               drawY = y + parts[i + 3];
            }

            // A mirrored module is shifted back by its width so it still covers the mirrored span.
            // With x 100, offset 10, width 16 and flipH, drawX is 90, then 74, covering 74 to 90,
            // the mirror of 110 to 126 about 100.
            if (mirrorX) {
               drawX -= moduleW;
            }

            if (mirrorY) {
               drawY -= moduleH;
            }

            int transform = GameScreen.combineFlags(mirrorX, mirrorY);
            // Only horizontal culling is done here; vertical extent is limited by clipping to
            // viewTop and viewBottom.
            if (drawX + moduleW >= 0 && drawX < GameScreen.screenWidth) {
               int clipX = drawX;
               int clipY = drawY;
               int clipW = moduleW;
               int clipH = moduleH;
               // GameScreen.viewTop serves as the top clip edge here.
               if (clipY < GameScreen.viewTop) {
                  clipH += clipY - GameScreen.viewTop;
                  clipY = GameScreen.viewTop;
               }

               if (clipY + clipH > GameScreen.viewBottom) {
                  clipH = GameScreen.viewBottom - clipY;
               }

               if (clipX < 0) {
                  clipW += clipX;
                  clipX = 0;
               }

               if (clipX + clipW > GameScreen.screenWidth) {
                  clipW = GameScreen.screenWidth - clipX;
               }

               graphics.setClip(clipX, clipY, clipW, clipH);
               graphics.clipRect(clipX, clipY, clipW, clipH);
               // position the whole image so that the module lands at the draw position
               int imageX = drawX - (mirrorX ? this.imageWidth - moduleX - moduleW : moduleX);
               int imageY = drawY - (mirrorY ? this.imageHeight - moduleY - moduleH : moduleY);
               if (transform == 0) {
                  graphics.drawImage(this.image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
               } else {
                  // The whole image is drawn with the combined transform; anchor 0 behaves as
                  // top-left in MIDP.
                  graphics.drawRegion(this.image, 0, 0, this.imageWidth, this.imageHeight, transform, imageX, imageY, 0);
               }
            }
         }
      }

      // The full-screen clip is restored so later drawing is not limited to the last module's
      // rectangle.
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      graphics.clipRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
