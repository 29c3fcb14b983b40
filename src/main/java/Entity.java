/**
 * Shared sprite state: owning canvas, action and frame, centre-bottom position, size, velocity,
 * facing and gravity.
 */
public class Entity {
   GameCanvas view;
   int status;
   int action;
   int frameIndex;
   boolean animationEnded;
   int type;
   int centerX;
   int bottomY;
   int width;
   int height;
   int velocityX;
   int velocityY;
   int drawFacing;
   int edgeBounce;
   int gravity;

   public Entity(GameCanvas view) {
      this.view = view;
   }
}
