/*
 * Animates and draws one enemy sprite using per-type frame, part and rect tables that are not
 * declared here. changeAction chooses the action, resets the frame position and sets gravity and
 * velocity. drawFrame then draws the current frame and advances frameIndex. Both methods catch
 * every exception and print a stage marker.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemySprite extends RoleSprite {

	int idleCount = 0;
	// 不为-1时，动作2只把它重置为-1
	int pendingAction = -1;
	
	int comboCount,comboTimer;
	
	public EnemySprite(GameCanvas p) {
		super(p);
	}

	public final void changeAction(int action) {
		
	    int bugLine = 0;

		try {
		    
		    // 动作1以外都从第一帧开始
	        if (action != 1) 
	        {
	            frameIndex = 0;
	        }
		    
		    currentAction = action;
		    bugLine = 1;
	        animationEnded = false;

			switch (action) {
				case 0:
					// idle
					
					bugLine = 2;
					gravity = 0;
					setVelocity(0, 0);
					break;
				case 1:
					setVelocity(10, 0);
					break;
				case 2:
					// Gravity and vertical velocity change only when pendingAction is -1;
					// otherwise they keep their earlier values and the call just clears the
					// pending value.
					if (pendingAction == -1) {
						gravity = 2;
						setVelocity(0, repeatedSumNegated(gravity, 110));
					} else {
						pendingAction = -1;
					}
					break;
				case 3:
					view.playSound(0, 1);
					idleCount = 0;
					break;
				case 4:
					// Integer division truncates: a healthGauge of 12 gives gravity 2 and 60 as
					// the second argument, and any healthGauge below 5 gives gravity 0.
					gravity = GameCanvas.healthGauge / 5;
					setVelocity(0, repeatedSumNegated(gravity,
							(GameCanvas.healthGauge * 5)));
					break;

				case 6:
				    setVelocity(0, 10);
                    break;
			}

		}catch (Exception e) {
			System.out.println("changeAction " + e + " bug" + bugLine);
		}
		
	}

	/**
	 * 绘制当前帧
	 * 
	 * @param g 画笔
	 */
	public final void drawFrame(Graphics g) {
		
		int bug = 0;
		
		try {

			bug = 1;

			// 获取帧号
			int frame = frameSeq[type][currentAction][frameIndex];
			// 获取该帧的部件数据
			short[] frameData = partTable[type][frame];

			bug = 2;
			// Each part takes four shorts: an image index, a 1-based rect number whose sign
			// selects the flip, an x offset and a y offset. An array of length 8 therefore draws
			// two parts.
			for (int i = 0; i < frameData.length >> 2; i++) {
				// 部件对应的图片矩形
				short[] rect = rectTable[type][Math.abs(frameData[(i << 2) + 1]) - 1];
				bug = 3;
				Image img = roleImages[Math.abs(frameData[i << 2])];
				bug = 4;

				if (img != null) {
					
					switch (drawFacing) {
					
						case 0:
							// Facing 0 mirrors the part about centerX by negating dx and
							// subtracting the rect width. For example, centerX 100, camera 0, dx
							// -14 and width 27 give 100 + 14 - 27 = 87.
							int screenX = centerX - GameCanvas.cameraOffsetX
									- frameData[(i << 2) + 2] - rect[2];
							int screenY = bottomY - GameCanvas.scrollY
									+ frameData[(i << 2) + 3];
							int dir = directionOf(-frameData[(i << 2) + 1]);

							GameUtil.drawClipped(g, rect[0], rect[1],
									rect[2], rect[3], screenX, screenY, dir, img);
							
							break;
							
						case 1:
							screenX = centerX - GameCanvas.cameraOffsetX
									+ frameData[(i << 2) + 2];
							screenY = bottomY - GameCanvas.scrollY
									+ frameData[(i << 2) + 3];
							dir = directionOf((frameData[(i << 2) + 1]));

							GameUtil.drawClipped(g, rect[0], rect[1],
									rect[2], rect[3], screenX, screenY, dir, img);
							break;
							
					}
				} else {
					System.out.println("ERROR:Not found image :"
							+ partTable[i << 2]);
				}
			}
			// Cleared on every frame so that animationEnded is true only on the frame where the
			// animation wraps.
			animationEnded = false;
			frameIndex++;

			// 动画播放完毕则回到第一帧并置结束标志
			if (frameIndex >= frameSeq[type][currentAction].length) {
				frameIndex = 0;
				animationEnded = true;
			}
		
		} catch (Exception e) {
			
			// An index out of range is caught here before frameIndex advances, so the next call
			// retries the same frame.
			System.out.println("drawFrame err:" + e + ",debug=\t" + bug
					+ ",type=" + type + ",action=" + currentAction + ",frame="
					+ frameIndex);
			
		}
		
	}
	

}
