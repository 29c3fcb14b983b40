public final class GcRunner implements Runnable {
   private GameCanvas view;
   public static boolean running = false;
   public static int targetState = 0;

   public GcRunner(GameCanvas view) {
      this.view = view;
   }

   /**
    * Only state 4 requests collection. The running flag is cleared afterwards whatever the state,
    * unless an exception is thrown first.
    */
   public final void run() {
      try {
         switch(targetState) {
            case 4:
               System.gc();
               System.gc();
               System.gc();
         }

         running = false;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
