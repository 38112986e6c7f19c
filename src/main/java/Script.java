/*
 * Loads a script resource into a name, header values, a string table, sprites and per-trigger
 * bytecode, then interprets that bytecode when game events fire. trigger matches an event number
 * against each trigger's event list. For every match it saves the current code and pc with push,
 * runs the block with execute, and restores them with pop. Code is a flat short array consumed
 * word by word through next and nextValue; a block is a condition, a command count, then commands
 * each preceded by a length word. Commands show dialogue, menus and effects, set the shared
 * GameMain.stageOrder slots, or start a battle loop on the static scene.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Script {
   public String name;
   public long[] headerValues;
   public String[] strings;
   public int scriptId;
   public int boundX = Integer.MAX_VALUE;
   public int boundY = Integer.MAX_VALUE;
   public int spriteCount;
   public AnimSprite[] sprites;
   public AnimSprite[] spriteBuffer;
   public AnimSprite[] spriteOrder;
   /**
    * Shared by every script and built once, when the class is first used; command 52 writes into
    * it and startBattle runs its frames.
    */
   public static GameScene scene = new GameScene(GameMain.gameView);
   /**
    * True only while runInBattle is inside startBattle; command 26 checks it to send its text to
    * GameScene.showMessage instead of a dialogue.
    */
   public static boolean inBattle = false;
   public boolean enabled = true;
   public byte[][] triggers;
   public short[][] scriptCode;
   public short[] code;
   public int pc;
   public boolean stopped = true;
   /**
    * Saved code arrays and program counters for nested trigger runs; trigger calls must not nest
    * deeper than these eight entries.
    */
   public short[][] codeStack = new short[8][];
   public int[] pcStack = new int[8];
   public byte stackDepth = 0;
   /**
    * While true, execute waits in 80 ms steps before each command, so a running block halts
    * between commands.
    */
   public boolean paused = false;
   /**
    * Script variables read through getVariable; slots 0 and 1 both read localVar1, and slots 2 to
    * 9 map one to one.
    */
   public int localVar1 = -1;
   public int localVar2 = -1;
   public int localVar3 = -1;
   public int localVar4 = -1;
   public int localVar5 = -1;
   public int localVar6 = -1;
   public int localVar7 = -1;
   public int localVar8 = -1;
   public int localVar9 = -1;
   /**
    * startBattle keeps calling scene.runFrame until this is false.
    */
   public static boolean battleRunning = true;

   public void runInBattle(int armIndex) {
      inBattle = true;
      this.startBattle(armIndex);
      inBattle = false;
   }

   /**
    * The resource path is "/s" followed by the id, so id 3 reads "/s3". Any exception is only
    * printed, so the returned script may be partly filled, with later arrays left null.
    */
   public static Script load(int id) {
      Script script = new Script();

      try {
         String path = new StringBuffer().append("/s").append(id).toString();
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         script.read(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return script;
   }

   /**
    * Field order in the stream is fixed: name, id, header longs, one skipped byte, strings,
    * sprites, one skipped short, then triggers. Each progress value reported to GameMain rises
    * from 30 to 65 as the sections are read.
    */
   public void read(DataInputStream stream) throws IOException {
      this.name = stream.readUTF();
      this.scriptId = stream.readShort();
      byte headerCount = stream.readByte();
      this.headerValues = new long[headerCount];

      for(int i = 0; i < headerCount; ++i) {
         this.headerValues[i] = stream.readLong();
      }

      stream.readByte();
      GameMain.setLoadingProgress(30);
      short stringCount = stream.readShort();
      this.strings = new String[stringCount];

      for(int i = 0; i < stringCount; ++i) {
         this.strings[i] = stream.readUTF();
      }

      GameMain.setLoadingProgress(35);
      short count = stream.readShort();
      this.spriteCount = count;
      // All three sprite arrays leave ten spare slots past the loaded sprites.
      this.sprites = new AnimSprite[count + 10];
      this.spriteBuffer = new AnimSprite[count + 10];
      this.spriteOrder = new AnimSprite[count + 10];

      for(int i = 0; i < count; ++i) {
         this.sprites[i] = new AnimSprite(this);
         this.sprites[i].load(stream);
         // Each sprite records its own position in sprites.
         this.sprites[i].index = (short)i;
      }

      GameMain.setLoadingProgress(45);
      stream.readShort();
      GameMain.setLoadingProgress(50);
      short triggerCount = stream.readShort();
      this.triggers = new byte[triggerCount][];
      this.scriptCode = new short[triggerCount][];

      // Each trigger is a list of event bytes followed by the code block that runs when any of
      // them fires.
      for(int i = 0; i < triggerCount; ++i) {
         byte eventCount = stream.readByte();
         this.triggers[i] = new byte[eventCount];

         for(int j = 0; j < eventCount; ++j) {
            this.triggers[i][j] = stream.readByte();
         }

         // The stored length is in bytes and is halved to a count of shorts, so 12 bytes gives 6
         // code words.
         int codeLength = stream.readShort() >> 1;
         this.scriptCode[i] = new short[codeLength];

         for(int j = 0; j < codeLength; ++j) {
            this.scriptCode[i][j] = stream.readShort();
         }
      }

      GameMain.setLoadingProgress(65);
   }

   /**
    * Nothing runs in GameMain.mode 1. Otherwise difficulty sets the pass threshold: 0 for
    * difficulty 1, 50 for difficulty 2, and 100 for any other value. Events below 12, from 36 up,
    * and those in the listed set as checked by MahjongHand.containsFrom pass whatever the roll.
    * Triggers store signed bytes, so an event above 127 never matches. Several triggers can match
    * one event; they run in array order.
    */
   public void trigger(int event) {
      if (GameMain.mode != 1) {
         int chance;
         if (MenuScreen.difficulty == 1) {
            chance = 0;
         } else if (MenuScreen.difficulty == 2) {
            chance = 50;
         } else {
            chance = 100;
         }

         if (TextUtil.randomInt(0, 100) <= chance || event < 12 || event >= 36 || MahjongHand.containsFrom(new int[]{17, 18, 19, 30, 32, 27}, 0, event)) {
            // Refreshed both before and after the blocks run, because commands can block for a
            // long time while waiting, showing dialogues or running a battle.
            GameScreen.lastInputTime = System.currentTimeMillis();
            if (this.triggers != null) {
               for(int i = 0; i < this.triggers.length; ++i) {
                  for(int j = 0; j < this.triggers[i].length; ++j) {
                     if (event == this.triggers[i][j]) {
                        // Saving and restoring code and pc around each block lets a trigger fired
                        // from inside a running command resume its caller afterward.
                        this.push();
                        this.code = this.scriptCode[i];
                        this.pc = 0;
                        this.stopped = false;
                        this.execute();
                        this.pop();
                     }
                  }
               }

               GameScreen.lastInputTime = System.currentTimeMillis();
            }
         }
      }
   }

   public void push() {
      this.codeStack[this.stackDepth] = this.code;
      this.pcStack[this.stackDepth] = this.pc;
      ++this.stackDepth;
   }

   public void pop() {
      --this.stackDepth;
      this.code = this.codeStack[this.stackDepth];
      this.pc = this.pcStack[this.stackDepth];
   }

   /**
    * The condition is consumed first. If it fails, the block is abandoned part-way, which is
    * harmless because pop restores the caller's pc. A command that sets stopped, as 34 to 36 do,
    * ends the loop before the remaining commands.
    */
   public void execute() {
      if (GameMain.mode != 1) {
         if (this.evalCondition()) {
            short commandCount = this.code[this.pc++];

            for(int i = 0; i < commandCount && !this.stopped; ++i) {
               while(this.paused) {
                  GameMain.waitMillis(80L);
               }

               // command length word, not needed here
               ++this.pc;
               this.executeCommand(this.code[this.pc++]);
            }

         }
      }
   }

   /**
    * Kind 0 reads a typed value, an operator from 0 to 5 (==, !=, <, >, <=, >=) and another typed
    * value. For example, words 0, 0,5, 2, 0,7 compare literal 5 < literal 7 and give true. Kind 1
    * is an AND and any other kind is an OR over a counted list of nested conditions. Every
    * sub-condition is evaluated even after the answer is known, so that pc moves past all of them.
    * An unknown operator gives false.
    */
   public boolean evalCondition() {
      int kind = this.next();
      boolean result;
      if (kind == 0) {
         int left = this.nextValue();
         int op = this.next();
         int right = this.nextValue();
         switch (op) {
            case 0:
               result = left == right;
               break;
            case 1:
               result = left != right;
               break;
            case 2:
               result = left < right;
               break;
            case 3:
               result = left > right;
               break;
            case 4:
               result = left <= right;
               break;
            case 5:
               result = left >= right;
               break;
            default:
               result = false;
         }
      } else if (kind == 1) {
         // all sub-conditions must hold
         result = true;
         int count = this.next();

         for(int i = 0; i < count; ++i) {
            if (!this.evalCondition()) {
               result = false;
            }
         }
      } else {
         // any sub-condition may hold
         result = false;
         int count = this.next();

         for(int i = 0; i < count; ++i) {
            if (this.evalCondition()) {
               result = true;
            }
         }
      }

      return result;
   }

   public int next() {
      return this.code[this.pc++];
   }

   /**
    * Type 1 reads a script variable, type 2 indexes GameMain.stageOrder, and type 0 or any unknown
    * type returns the value itself as a literal.
    */
   public int resolve(int type, int value) {
      switch (type) {
         case 0:
         default:
            type = value;
            break;
         case 1:
            type = this.getVariable(value);
            break;
         case 2:
            type = GameMain.stageOrder[value];
      }

      return type;
   }

   /**
    * A typed value takes two code words: the type, then the operand.
    */
   public int nextValue() {
      int type = this.next();
      return this.resolve(type, this.next());
   }

   /**
    * Slots 10 to 23 report key state as 1 or 0 using bit index minus 10, so slot 12 tests bit 4.
    * Slots 24 and 25 give the screen size, and 26 to 29 give 0. Any other slot outside the listed
    * cases, including negatives and 33 up, returns its own number.
    */
   public int getVariable(int index) {
      int value = 0;
      switch (index) {
         case 0:
         case 1:
            value = this.localVar1;
            break;
         case 2:
            value = this.localVar2;
            break;
         case 3:
            value = this.localVar3;
            break;
         case 4:
            value = this.localVar4;
            break;
         case 5:
            value = this.localVar5;
            break;
         case 6:
            value = this.localVar6;
            break;
         case 7:
            value = this.localVar7;
            break;
         case 8:
            value = this.localVar8;
            break;
         case 9:
            value = this.localVar9;
            break;
         case 24:
            value = GameScreen.screenWidth;
            break;
         case 25:
            value = GameScreen.screenHeight;
            break;
         case 26:
         case 27:
         case 28:
         case 29:
            value = 0;
            break;
         case 30:
            value = GameScene.opponentLevel + 1;
            break;
         case 31:
            value = GameScene.winCount;
            break;
         case 32:
            value = GameScene.lastMenuSelection;
            break;
         default:
            value = index;
            // 10 to 23 are key states
            if (index >= 10) {
               value = index;
               if (index < 24) {
                  if (GameScreen.isPressed(1 << index - 10)) {
                     value = 1;
                  } else {
                     value = 0;
                  }

                  return value;
               }
            }
      }

      return value;
   }

   public void skip(int count) {
      this.pc += count;
   }

   /**
    * Reads a leading word, then a block count, and skips each block by its stored byte length
    * halved to words. Command 4 uses it to step over the branch it does not run.
    */
   public void skipBlocks() {
      this.next();
      int count = this.next();

      for(int i = 0; i < count; ++i) {
         this.skip(this.next() >> 1);
      }

   }

   /**
    * Each case must read exactly its own operands so pc lands on the next command's length word.
    * execute never uses the length word to realign, so commands not listed here read no operands.
    */
   public void executeCommand(int command) {
      switch (command) {
         case 0: {
            int delay = this.nextValue();
            // A zero delay returns without waiting at all.
            if (delay == 0) {
               return;
            }

            GameMain.waitMillis(delay);
            break;
         }
         case 1: {
            int target = this.next();
            int slot = this.next();
            // Only target 2 (stageOrder) is written. Any other target skips the two words of one
            // typed value.
            if (target == 2) {
               GameMain.stageOrder[slot] = this.nextValue();
               break;
            }

            this.skip(2);
            break;
         }
         case 2: {
            int target = this.next();
            int slot = this.next();
            if (target == 2) {
               GameMain.stageOrder[slot] = TextUtil.randomInt(this.nextValue(), this.nextValue());
               break;
            }

            // Skips the two typed values that would have given the random range.
            this.skip(4);
            break;
         }
         case 3: {
            int target = this.next();
            int slot = this.next();
            if (target == 2) {
               GameMain.stageOrder[slot] = this.compute(this.nextValue(), this.nextValue(), this.nextValue());
               break;
            }

            // Skips the three typed values: left operand, operator and right operand.
            this.skip(6);
            break;
         }
         // If/else: after a leading word and the condition, each branch is a word, a command
         // count, then commands each with a length word. When the condition holds, the then-branch
         // runs and skipBlocks steps over the else-branch. Otherwise skipBlocks steps over the
         // then-branch and the else-branch runs.
         case 4: {
            this.next();
            if (this.evalCondition()) {
               this.next();
               int count = this.next();

               for(int i = 0; i < count; ++i) {
                  this.next();
                  this.executeCommand(this.next());
               }

               this.skipBlocks();
               break;
            }

            this.skipBlocks();
            this.next();
            int count = this.next();

            for(int i = 0; i < count; ++i) {
               this.next();
               this.executeCommand(this.next());
            }
            break;
         }
         // Commands 8 and 16 to 24 only consume their operands and have no effect.
         case 8:
            this.nextValue();
            break;
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
            this.nextValue();
            this.nextValue();
            break;
         case 26: {
            if (!inBattle) {
               // Arguments are read left to right: a string index, two values, a text index
               // expanded for placeholders, and a flag passed as true when it is 0.
               MenuScreen.showDialogue(GameMain.graphics, this.strings[this.nextValue()], this.nextValue(), this.nextValue(), GameMain.expandPlaceholders(this.strings[this.nextValue()]), this.nextValue() == 0);
               break;
            }

            // In battle the same five values are read to keep pc aligned, but the first and last
            // are discarded and the text goes to GameScene.showMessage.
            this.nextValue();
            int x = this.nextValue();
            int y = this.nextValue();
            String text = this.strings[this.nextValue()];
            this.nextValue();
            GameScene.showMessage(GameMain.graphics, x, y, text);
            break;
         }
         case 27: {
            MenuScreen.showMessageBox(GameMain.graphics, this.nextValue(), GameMain.expandPlaceholders(this.strings[this.nextValue()]));
            break;
         }
         case 28: {
            int mode = this.nextValue();
            String text = GameMain.expandPlaceholders(this.strings[this.nextValue()]);
            // Mode 0 rolls the text; any other mode scrolls it.
            if (mode == 0) {
               MenuScreen.rollText(GameMain.graphics, text);
               break;
            }

            MenuScreen.scrollText(GameMain.graphics, text);
            break;
         }
         case 31:
            this.nextValue();
            MenuScreen.playLetterboxWide(GameMain.graphics);
            break;
         case 32:
            this.nextValue();
            MenuScreen.playLetterboxWide(GameMain.graphics);
            break;
         case 33:
            GameScreen.displayMode = this.nextValue();
            break;
         // All three commands consume one value and end the running block.
         case 34:
         case 35:
         case 36:
            this.nextValue();
            this.stopped = true;
            break;
         case 37:
         case 38:
         case 39:
         case 40:
         case 41: {
            MenuScreen.playEffect(GameMain.graphics, this.nextValue());
            break;
         }
         case 51:
            this.nextValue();
            GameMIDlet.instance.finish();
            break;
         case 52: {
            int key = this.nextValue();
            int value = this.nextValue();
            scene.setValue(key, value);
            break;
         }
         // Reads one discarded value, then five pairs of a value and a string index.
         case 53: {
            this.nextValue();
            int[] values = new int[5];
            String[] labels = new String[5];
            for(int i = 0; i < 5; ++i) {
               values[i] = this.nextValue();
               labels[i] = this.strings[this.nextValue()];
            }

            GameScene.showChoices(GameMain.graphics, values, labels);
            break;
         }
         case 54: {
            int x = this.nextValue();
            int y = this.nextValue();
            int[] values = new int[5];
            String[] labels = new String[5];
            for(int i = 0; i < 5; ++i) {
               values[i] = this.nextValue();
               labels[i] = this.strings[this.nextValue()];
            }

            GameScene.showChoicesAt(GameMain.graphics, x, y, values, labels);
            break;
         }
         case 55: {
            MenuScreen.showBox(GameMain.graphics, this.nextValue(), this.nextValue(), this.nextValue(), this.nextValue());
            break;
         }
         default:
            break;
      }
   }

   /**
    * Operators 0 to 3 are +, -, * and /, and any other operator adds. Division truncates toward
    * zero, so -7 / 2 gives -3, and a zero right operand throws ArithmeticException.
    */
   public int compute(int left, int op, int right) {
      switch (op) {
         case 0:
            return left + right;
         case 1:
            return left - right;
         case 2:
            return left * right;
         case 3:
            return left / right;
         default:
            return left + right;
      }
   }

   /**
    * Returns true in every case. With no opponent coins, it returns before the battle loop runs. A
    * saved record 2 is loaded only when GameMain.loadFlag is 1 and a restore is in progress;
    * otherwise the round restarts at 1. A helper is chosen only in mode 0 before stage 5. The loop
    * ends once battleRunning is cleared.
    */
   public boolean startBattle(int armIndex) {
      this.setupOpponent(armIndex);
      if (GameMain.loadFlag == 1 && GameMain.restoring) {
         GameMain.loadRecord(2);
      } else {
         GameScene.round = 1;
      }

      if (GameScene.opponentCoins <= 0) {
         return true;
      } else {
         battleRunning = true;
         if (GameMain.mode == 0 && GameMain.currentStage < 5) {
            GameScene.opponentLevel = MenuScreen.chooseHelper(GameMain.graphics, true, 0);
         }

         TextUtil.clear();
         TextUtil.prepare(GameMain.graphics, 20);
         GameScene.loadImages();

         while(battleRunning) {
            scene.runFrame();
         }

         return true;
      }
   }

   /**
    * A negative index is clamped to 0. The armData entry's luck seeds both the opponent coins and
    * the player copy, and its range is stored minus one, so range 3 gives tempCounter 2.
    */
   public void setupOpponent(int armIndex) {
      if (armIndex < 0) {
         armIndex = 0;
      }

      GameScene.opponentHand.name = GameMain.armData[armIndex].icon;
      GameScene.opponentCoins = GameMain.armData[armIndex].luck;
      GameScene.playerCoinsCopy = GameMain.armData[armIndex].luck;
      GameScene.coinsBase = GameMain.armData[armIndex].spd;
      GameScene.bonusScore = GameMain.armData[armIndex].atk;
      GameScene.opponentHand.pointTotal = GameMain.armData[armIndex].hp;
      GameScene.tempCounter = GameMain.armData[armIndex].range - 1;
   }
}
