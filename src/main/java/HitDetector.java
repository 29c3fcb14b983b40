public final class HitDetector {
   private GameCanvas view;
   static long comboTime = 0L;
   static boolean checked;
   static int hitCount = 0;
   static boolean sliced;
   static boolean hit;

   public HitDetector(GameCanvas view) {
      this.view = view;
   }

   /**
    * Only EnemySprite bodies are tested, and hitCount restarts at zero on every call. A strike
    * counts in action 3 at frame index 1 while idleCount is 0, or on any frame of action 4.
    */
   final void checkHits(RoleSprite sprite) {
      try {
         if(!(sprite instanceof EnemySprite)) {
            return;
         }

         EnemySprite player = (EnemySprite)sprite;
         hitCount = 0;
         if(player.currentAction == 3 && player.idleCount == 0 && player.frameIndex == 1 || player.currentAction == 4) {
            int[] bounds = new int[4];
            // The body is anchored at bottom centre. It is turned into x, y, width, height with
            // the top-left corner first.
            bounds[0] = player.centerX - (player.width >> 1);
            bounds[1] = player.bottomY - player.height;
            bounds[2] = player.width;
            bounds[3] = player.height;

            for(int index = 0; index < GameCanvas.enemies.length; ++index) {
               // Enemies whose action is RUNNING or ATTACKED cannot be hit.
               if(GameCanvas.enemies[index].action != PlayerSprite.RUNNING && GameCanvas.enemies[index].action != PlayerSprite.ATTACKED) {
                  int[] other = GameCanvas.enemies[index].getBounds();
                  // axis-aligned rectangle overlap test
                  boolean overlap = bounds != null && other != null && bounds[0] <= other[0] + other[2] && bounds[0] + bounds[2] >= other[0] && bounds[1] <= other[1] + other[3] && bounds[1] + bounds[3] >= other[1];
                  if(overlap) {
                     sliced = true;
                     hit = true;
                     GameCanvas.floatTimer = 10;
                     // Stepped enemies absorb hits by changing action instead of scoring. Only a
                     // type-1 enemy at step 1, or a type-2 enemy at step 2, reaches onHit.
                     if(GameCanvas.enemies[index].type == 1) {
                        if(GameCanvas.enemies[index].step != 1) {
                           GameCanvas.enemies[index].setAction(PlayerSprite.ATTACK_NORMAL);
                           continue;
                        }
                     } else if(GameCanvas.enemies[index].type == 2 && GameCanvas.enemies[index].step != 2) {
                        if(GameCanvas.enemies[index].step == 0) {
                           GameCanvas.enemies[index].setAction(PlayerSprite.ATTACK_NORMAL);
                           continue;
                        }

                        if(GameCanvas.enemies[index].step == 1) {
                           GameCanvas.enemies[index].setAction(PlayerSprite.ATTACK_FULL);
                        }
                        continue;
                     }

                     this.onHit(player, index);
                  }
               }
            }
         }
      } catch (RuntimeException e) {
         e.printStackTrace();
      }

   }

   private void onHit(EnemySprite player, int index) {
      // Chained hits (comboCount above 0) raise the per-hit value by 10. Otherwise it resets to
      // 100, so the chain goes 100, 110, 120 and so on.
      if(player.comboCount > 0) {
         GameCanvas.displayScore += 10L;
      } else {
         GameCanvas.displayScore = 100L;
      }

      GameCanvas.score += GameCanvas.displayScore;
      GameCanvas.stageProgress += GameCanvas.displayScore;
      // The gauge grows by one per hit while at most 50, so it can reach 51.
      if(GameCanvas.healthGauge <= 50) {
         ++GameCanvas.healthGauge;
      }

      // Enemies below type 3 just go idle and bounce the player, with no sound and no hit action.
      if(GameCanvas.enemies[index].type < 3) {
         GameCanvas.enemies[index].toIdle();
         player.gravity = 2;
         player.setVelocity(0, RoleSprite.repeatedSumNegated(player.gravity, 110));
         ++hitCount;
         return;
      } else if(GameCanvas.enemies[index].type == 7) {
         player.changeAction(6);
         player.pendingAction = 10;
      } else {
         if(GameCanvas.enemies[index].type == 8) {
            // The 1000 bonus is added on top of the points already counted above, so this hit
            // scores twice.
            GameCanvas.displayScore += 1000L;
            GameCanvas.score += GameCanvas.displayScore;
            GameCanvas.stageProgress += GameCanvas.displayScore;
         } else if(GameCanvas.enemies[index].type == 9) {
            // Restores 10, but never lifts the gauge above 50.
            if(GameCanvas.healthGauge <= 40) {
               GameCanvas.healthGauge += 10;
            } else {
               GameCanvas.healthGauge = 50;
            }

            player.gravity = 2;
            player.setVelocity(0, RoleSprite.repeatedSumNegated(player.gravity, 110));
            this.view.playSound(1, 1);
            GameCanvas.enemies[index].setAction(PlayerSprite.ATTACKED);
            ++hitCount;
            return;
         }

         player.gravity = 2;
         player.setVelocity(0, RoleSprite.repeatedSumNegated(player.gravity, 110));
      }

      this.view.playSound(1, 1);
      GameCanvas.enemies[index].setAction(PlayerSprite.ATTACKED);
      ++hitCount;
   }
}
