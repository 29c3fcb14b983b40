/**
 * Lifecycle calls reach the game only while the launcher reports a running session. The first
 * startApp also launches the launcher thread.
 */
public class NinjaMidlet extends GameMidlet {
   private MainLauncher launcher = new MainLauncher(this);

   public void startApp() {
      MainLauncher starter;
      // The started flag ensures only one launcher thread exists, even when startApp is called
      // again after a pause. On the first call the launcher thread starts the game itself.
      if(!(starter = this.launcher).started) {
         starter.started = true;
         (new Thread(starter)).start();
      } else if(this.launcher.running) {
         try {
            super.startApp();
         } catch (Exception e) {
         }
      }

   }

   public void pauseApp() {
      if(this.launcher.running) {
         try {
            super.pauseApp();
         } catch (Exception e) {
         }
      }

   }

   public void destroyApp(boolean unconditional) {
      if(this.launcher.running) {
         try {
            super.destroyApp(unconditional);
         } catch (Exception e) {
         }
      }

   }
}
