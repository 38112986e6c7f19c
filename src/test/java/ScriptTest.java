import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script engine on the shipped stage scripts /s0 ... /s5: their layout, conditions, the
 * if/else command and the commands that draw nothing.
 */
public class ScriptTest {
   static final int[] EVENTS = { 0, 1, 35, 2, 15, 16, 17, 18, 19, 30, 32 };

   @BeforeClass
   public static void boot() throws Exception {
      GameHarness.boot();
   }

   /** The code of the block listing event. */
   static short[] block(Script s, int event) {
      for (int i = 0; i < s.triggers.length; i++) {
         for (int j = 0; j < s.triggers[i].length; j++) {
            if (s.triggers[i][j] == event) {
               return s.scriptCode[i];
            }
         }
      }
      throw new AssertionError("no block for event " + event);
   }

   /** Points s at the block's first command with opcode op and returns its length word's place. */
   static int find(Script s, short[] code, int op) {
      s.code = code;
      s.pc = 0;
      s.evalCondition();
      int count = s.next();
      for (int i = 0; i < count; i++) {
         int at = s.pc;
         int length = s.next();
         if (code[s.pc] == op) {
            return at;
         }
         s.skip(length >> 1);
      }
      throw new AssertionError("no command " + op);
   }

   /** Evaluates the condition of the command 4 whose length word is at. */
   static boolean ifCondition(Script s, int at) {
      s.pc = at + 3;
      return s.evalCondition();
   }

   @Test
   public void everyBlockWalksToItsEnd() {
      for (int n = 0; n < 6; n++) {
         Script s = Script.load(n);
         assertNotNull("s" + n, s.triggers);
         assertEquals(n, s.scriptId);
         for (int e = 0; e < EVENTS.length; e++) {
            block(s, EVENTS[e]);
         }
         for (int b = 0; b < s.scriptCode.length; b++) {
            s.code = s.scriptCode[b];
            s.pc = 0;
            s.stopped = false;
            s.evalCondition();
            int count = s.next();
            for (int i = 0; i < count; i++) {
               int length = s.next();
               int end = s.pc + (length >> 1);
               int op = s.next();
               if (op == 4) {
                  // the engine's own walk over both branches
                  s.next();
                  s.evalCondition();
                  s.skipBlocks();
                  s.skipBlocks();
               } else if (op == 0 || op == 33) {
                  s.executeCommand(op);
               } else {
                  s.pc = end;
                  continue;
               }
               assertEquals("s" + n + " block " + b + " command " + op, end, s.pc);
            }
            assertEquals(s.code.length, s.pc);
         }
      }
      GameScreen.displayMode = 0;
   }

   @Test
   public void conditionsCompareVariables() {
      Script s0 = Script.load(0);
      int at = find(s0, block(s0, 17), 4);
      GameScene.winCount = 3;
      assertTrue(ifCondition(s0, at));
      GameScene.winCount = 2;
      assertFalse(ifCondition(s0, at));

      Script s1 = Script.load(1);
      at = find(s1, block(s1, 17), 4);
      GameScene.opponentLevel = 0;
      assertTrue(ifCondition(s1, at));
      GameScene.opponentLevel = -1;
      assertFalse(ifCondition(s1, at));

      // AND: a helper 1..5 is chosen; every part is read even when the first fails
      Script s3 = Script.load(3);
      at = find(s3, block(s3, 30), 4);
      int[] levels = { -1, 0, 4, 5 };
      boolean[] expected = { false, true, true, false };
      int after = -1;
      for (int i = 0; i < levels.length; i++) {
         GameScene.opponentLevel = levels[i];
         assertEquals("level " + levels[i], expected[i], ifCondition(s3, at));
         assertTrue(after == -1 || after == s3.pc);
         after = s3.pc;
      }

      // OR: no helper, or fewer than two wins
      Script s4 = Script.load(4);
      at = find(s4, block(s4, 18), 4);
      GameScene.opponentLevel = -1;
      GameScene.winCount = 5;
      assertTrue(ifCondition(s4, at));
      GameScene.opponentLevel = 2;
      GameScene.winCount = 2;
      assertFalse(ifCondition(s4, at));
      GameScene.winCount = 1;
      assertTrue(ifCondition(s4, at));
      GameScene.opponentLevel = 0;
      GameScene.winCount = 0;
   }

   @Test(timeout = 20000)
   public void teaChoiceBranches() {
      Script s = Script.load(2);
      short[] code = block(s, 1);
      assertTrue(find(s, code, 53) > 0);
      int at = find(s, code, 4);
      int end = at + 1 + (code[at] >> 1);
      assertEquals(26, code[end + 1]);
      assertEquals("好茶，这杯我请。", s.strings[code[end + 9]]);

      // "不用了" (2): the then-branch stops the block and the empty else-branch is passed over
      GameScene.lastMenuSelection = 2;
      assertTrue(ifCondition(s, at));
      s.stopped = false;
      s.pc = at + 2;
      s.executeCommand(4);
      assertTrue(s.stopped);
      assertEquals(end, s.pc);

      // "好啊" (1): the then-branch is skipped and the block goes on to the tea line
      GameScene.lastMenuSelection = 1;
      assertFalse(ifCondition(s, at));
      s.stopped = false;
      s.pc = at + 2;
      s.executeCommand(4);
      assertFalse(s.stopped);
      assertEquals(end, s.pc);
      GameScene.lastMenuSelection = 0;
   }
}
