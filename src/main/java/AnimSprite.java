/*
 * Holds the state of one animated object: position, booleans taken from a flag word, hit and
 * attack boxes and a point list read by load, plus playback state over the Sprite's animation
 * table. Each animation entry packs a frame id in its low 10 bits and a tick duration above them.
 * setAnimation and setFrame choose an entry, advanceFrame is called once per tick to step through
 * entries, and draw shows the current frameId. release drops the sprite and the box arrays; after
 * that only advanceFrame tolerates the null sprite.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class AnimSprite {
   public Script scene;
   /** The sprite's place in its script's sprite list. */
   public short index;
   public short posX;
   public short posY;
   public Sprite sprite;
   public int currentAnim;
   public int previousAnim;
   public int frameIndex;
   public int frameId;
   public int elapsed;
   public boolean loop = true;
   public boolean finished;
   public int priority;
   public int flags;
   public boolean visible;
   public boolean mirrorX;
   public boolean active = true;
   public boolean mirrorY;
   public boolean solid;
   public boolean collidable = true;
   public boolean dead = false;
   public short[] hitBox = new short[0];
   public short[] attackBox = new short[0];
   public short[] pointList = new short[0];
   public int renderX;
   public int renderY;

   public AnimSprite() {
   }

   public AnimSprite(Script scene) {
      this.scene = scene;
   }

   /**
    * Any exception from the Sprite constructor is swallowed, leaving sprite null.
    */
   public AnimSprite(String path, int id, boolean loadObj) {
      try {
         this.sprite = new Sprite(path, id, loadObj);
      } catch (Exception e) {
      }
   }

   public void load(DataInputStream stream) throws IOException {
      // The leading short is the byte size of the fixed fields read below (exactly 28 bytes) plus
      // the points, two bytes each, so 36 gives 4 points; a value under 28 gives a negative count
      // and new short[] then throws NegativeArraySizeException.
      int pointCount = (stream.readShort() - 28) / 2;
      this.posY = (short)stream.readUnsignedByte();
      this.currentAnim = stream.readUnsignedByte();
      this.priority = stream.readByte();
      this.flags = stream.readInt();
      // Flag bits: 1 visible, 2 mirrorX, 4 mirrorY, 8 active, 64 solid, 128 dead; bits 16 and 32
      // are kept only in flags.
      this.visible = (this.flags & 1) != 0;
      this.mirrorX = (this.flags & 2) != 0;
      this.mirrorY = (this.flags & 4) != 0;
      this.active = (this.flags & 8) != 0;
      this.solid = (this.flags & 64) != 0;
      this.dead = (this.flags & 128) != 0;
      stream.skipBytes(1);
      this.renderX = stream.readShort();
      this.renderY = stream.readShort();
      // Boxes are stored as x, y, width, height and kept as left, top, right, bottom: 10, 20, 30,
      // 40 becomes 10, 20, 40, 60, and the sums wrap on the short cast.
      this.hitBox = new short[4];
      this.hitBox[0] = stream.readShort();
      this.hitBox[1] = stream.readShort();
      this.hitBox[2] = stream.readShort();
      this.hitBox[2] = (short)(this.hitBox[0] + this.hitBox[2]);
      this.hitBox[3] = stream.readShort();
      this.hitBox[3] = (short)(this.hitBox[1] + this.hitBox[3]);
      this.attackBox = new short[4];
      this.attackBox[0] = stream.readShort();
      this.attackBox[1] = stream.readShort();
      this.attackBox[2] = stream.readShort();
      this.attackBox[2] = (short)(this.attackBox[0] + this.attackBox[2]);
      this.attackBox[3] = stream.readShort();
      this.attackBox[3] = (short)(this.attackBox[1] + this.attackBox[3]);
      // With no points the previous pointList is kept, which on a new object is the empty array.
      if (pointCount != 0) {
         this.pointList = new short[pointCount];

         for(int i = 0; i < pointCount; ++i) {
            this.pointList[i] = stream.readShort();
         }
      }

   }

   public void setAnimation(int anim, boolean force) {
      // Re-selecting the playing animation does nothing unless forced, and an index at or past the
      // animation count is ignored with the old state kept.
      if (force || this.currentAnim != anim) {
         if (anim < this.sprite.animations.length) {
            this.previousAnim = this.currentAnim;
            this.currentAnim = anim;
            this.frameIndex = 0;
            this.frameId = this.sprite.animations[this.currentAnim][0] & 1023;
            this.elapsed = 0;
            this.finished = false;
         }
      }
   }

   public void setFrame(int frame) {
      // Wraps an out-of-range frame, so 6 on a 4-frame animation gives 2; a negative frame leaves
      // a negative remainder and the array access throws.
      frame %= this.sprite.animations[this.currentAnim].length;
      this.frameIndex = frame;
      this.frameId = this.sprite.animations[this.currentAnim][this.frameIndex] & 1023;
      this.elapsed = 0;
   }

   /**
    * Forcing restarts the animation even when it is already current, then jumps to the requested
    * frame.
    */
   public void playAnimation(int anim, int frame) {
      this.setAnimation(anim, true);
      this.setFrame(frame);
   }

   public void advanceFrame() {
      ++this.elapsed;
      // the upper bits of each frame entry hold its duration in ticks, the lower 10 bits the frame id
      if (this.sprite != null && this.sprite.animations.length > this.currentAnim && this.sprite.animations[this.currentAnim].length > this.frameIndex && this.elapsed >= (this.sprite.animations[this.currentAnim][this.frameIndex] & 0xffff) >> 10) {
         ++this.frameIndex;
         if (this.frameIndex >= this.sprite.animations[this.currentAnim].length) {
            this.finished = true;
            // Reaching the end sets finished either way; a looping animation restarts at frame 0,
            // a non-looping one stays on its last frame.
            if (this.loop) {
               this.frameIndex = 0;
            } else {
               --this.frameIndex;
            }
         }

         this.frameId = this.sprite.animations[this.currentAnim][this.frameIndex] & 1023;
         this.elapsed = 0;
      }

   }

   public void draw(Graphics graphics) {
      this.sprite.drawFrame(graphics, this.renderX, this.renderY, this.visible, this.mirrorX, this.frameId);
   }

   /**
    * The arrays are nulled rather than emptied, so anything reading hitBox or attackBox after
    * release gets null.
    */
   public void release() {
      if (this.sprite != null) {
         this.sprite.release();
         this.sprite = null;
      }

      this.hitBox = null;
      this.attackBox = null;
      this.pointList = null;
   }
}
