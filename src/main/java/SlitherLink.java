/*
 * Links the MIDlet lifecycle to the puzzle screen: a MIDlet instance creates the screen and its
 * loop thread only once, and exit is the one path that stops that loop and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start creates the resources with the first puzzle and the puzzle screen,
 * and starts the screen's loop thread; a later start only shows the screen again.
 */
public class SlitherLink extends MIDlet {
   private SlitherLinkGameScreen screen;

   protected void startApp() {
      if (this.screen == null) {
         Resources resources = new Resources();
         resources.loadPuzzle();
         this.screen = new SlitherLinkGameScreen(this, resources);
         Display.getDisplay(this).setCurrent(this.screen);
         new Thread(this.screen).start();
      } else {
         Display.getDisplay(this).setCurrent(this.screen);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public void exit() {
      // running is cleared before the images are released, so the loop leaves at its next check
      // under the lock.
      this.screen.running = false;
      this.screen.releaseImages();
      this.notifyDestroyed();
   }
}
