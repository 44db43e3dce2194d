package main;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 12: exit.
public class ExitTest {
  @Test
  public void exitDestroysTheMidletAndEndsItsTimer() throws Exception {
    Phone.startAtTitle();
    Phone.openMenu();
    Phone.choose(3);
    Phone.waitUntil("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    try {
      ((java.util.Timer) Phone.get("timer")).schedule(new java.util.TimerTask() {
        public void run() {}
      }, 0L);
      fail("the timer still takes tasks");
    } catch (IllegalStateException ended) {
    }
  }
}
