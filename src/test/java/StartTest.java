import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
   @Test
   public void bootsToTheGameLoop() throws Exception {
      GameHarness.boot();
      assertNotNull(GameMIDlet.instance);
   }
}
