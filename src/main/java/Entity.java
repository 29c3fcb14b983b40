/**
 * Shared state for on-screen objects. Position is the bottom-centre point (centerX, bottomY).
 */
public class Entity {
   GameCanvas view;
   int animFrame;
   int animTimer;
   int kind;
   boolean alive;
   int state;
   int centerX;
   int bottomY;
   int width;
   int height;
   int lifeTime;
   int speed;
   int frameIndex;
   int hitPoints;
   int animationId;

   public Entity(GameCanvas view) {
      this.view = view;
   }
}
