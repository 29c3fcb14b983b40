import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *   主角控制角色
 */
public final class PlayerSprite extends Entity {
	
	/** 帧序列 */
	private short[][][] frameSeq;
	/** 每帧的部件：图片号、矩形号(符号表示翻转)、x偏移、y偏移 */
	private short[][][] partTable;
	/** 图片中的裁剪矩形 */
	private short[][][] rectTable;
	
	/** 移动速度 */
	private int moveSpeed = 3;
	/** 不同关卡速度 */
	private int[] speedTable = { 3, 3, 2, 2, 1, 1 };
	
	int step = 0;
	
	/** 生成时使用的宽高 */
	private static short[][] spawnSizes = {
		{ 43, 34 }, { 24, 23 }, { 21, 20 }, { 18, 17 }, { 13, 12 }
	};
	
	// 动作号
	final static int STAND = 0;
	final static int RUNNING = 1;
	final static int ATTACK_NORMAL = 2;
	final static int ATTACK_FULL = 3;
	final static int ATTACKED = 4;
	
	/** 素材 */
	static Image[] frameImages;

	public PlayerSprite(GameCanvas canvas) {
		super(canvas);
		status = -1;
	}

	public static void spawnEnemy() {
		
            // x is one of six columns: 20, 50, 80, 110, 140 or 170.
            int x = GameUtil.nextRandom(6) * 30 + 20;
            // Starts one anchor height above the scroll line, so the sprite appears from the top
            // edge.
            int y = GameCanvas.scrollY - spawnSizes[0][1];
            
            // 找到空位，就创建一个
            int id;
            // When no slot is free, nothing is spawned and enemyIndex keeps its old value.
            if ((id = GameCanvas.findFreeSlot(GameCanvas.enemies)) != -1) {
                // The type is 0 to 6, which is always below 7, so setup gives it a speed of 3.
                GameCanvas.enemies[id].type = GameUtil.nextRandom(7);
                GameCanvas.enemies[id].setup(GameCanvas.enemies[id].type, x, y,
			                        spawnSizes[0][0], spawnSizes[0][1]);
                GameCanvas.enemyIndex = id;
            }
        }

	/**
	 * 为角色设定初始状态
	 * 
	 * @param t 类型
	 * @param x x属性
	 * @param y y属性
	 * @param w w属性
	 * @param h h属性
	 */
	public final void setup(int t, int x, int y, int w, int h) {
		type = t;
		centerX = x;
		bottomY = y;
		width = w;
		height = h;
		status = 0;
		// 调用 函数 初始化帧数据 
		initFrameData();
		setAction(STAND);
		
		// 按关卡设定行动速度
		moveSpeed = speedTable[GameCanvas.stageIndex];
		step = 0;
		// 类型7以下速度为3，否则速度为1
		if (t < 7) {
			moveSpeed = 3;
		} else {
			moveSpeed = 1;
		}
		
		// 特殊情况 类型7改为类型5
		if (type == 7 && bottomY > -1000) {
			System.out.println("this.y = " + bottomY);
			type = 5;
		}

	}
	
	/**
	 * 切换动作
	 * 
	 * @param i 动作号
	 */
	public final void setAction(int i) {
		boolean updated = true;
		// Clears the animation-finished flag so that the new action does not end straight away.
		animationEnded = false;

		switch (i) {
		
			case STAND:  
				setSpeed(0, moveSpeed);
				advance();
				break;
				
			case RUNNING:
				step = 0;
				setSpeed(0, 2);
				advance();
				break;
				
			case ATTACK_NORMAL:
				step = 1;
				setSpeed(0, moveSpeed);
				advance();
				break;
				
			case ATTACK_FULL:
				step = 2;
				setSpeed(0, moveSpeed);
				advance();
				break;
				
			case ATTACKED:
				step = 0;
				setSpeed(0, 2);
				advance();
				break;
				
			default:
				updated = false;
				break;
				
		}
		
		if (updated) {
			// action holds the current action number, and both update and draw index with it.
			action = i;
			frameIndex = 0;
		}
	}
	
	
	/** 设立速度 */
	private void setSpeed(int i, int s) {
		// The first argument is ignored, so movement is always straight down at speed s.
		velocityX = 0;
		velocityY = s;
	}
	
	private void advance() {
		centerX += velocityX;
		bottomY += velocityY;
	}
	
	/**
	 * 绘制当前帧
	 * 
	 * @param g 画笔
	 */
	public final void draw(Graphics g) {
	    
		// Each entry in frameSeq is a list of frame numbers for an action, and frameIndex is the
		// position within it.

		// 获取帧号
		int f = frameSeq[type][action][frameIndex];
		// 获取该帧的部件数据
		short[] frameData = partTable[type][f];

		// 每四个数据描述一个部件
		for (int i = 0; i < frameData.length >> 2; i++) {
			// 部件对应的图片矩形
			short[] rect = rectTable[type][Math.abs(frameData[(i << 2) + 1]) - 1];
			Image img = null;

			if ((img = frameImages[Math.abs(frameData[i << 2])]) != null) {
				switch (drawFacing) {		
					case 0:
					
						// In mode 0, dx is mirrored and the rect width is subtracted so the part
						// flips around centerX.
						int screenX = centerX - GameCanvas.cameraOffsetX - frameData[(i << 2) + 2] - rect[2];
						int screenY = bottomY - GameCanvas.scrollY + frameData[(i << 2) + 3];
						// The rect sign is negated here so the flip is inverted to match the
						// mirrored layout.
						int dir = directionOf(-frameData[(i << 2) + 1]);

						GameUtil.drawClipped(g, rect[0], rect[1], rect[2], rect[3], screenX, screenY, dir, img);
						break;

					case 1:

						screenX = centerX - GameCanvas.cameraOffsetX + frameData[(i << 2) + 2];
						screenY = bottomY - GameCanvas.scrollY + frameData[(i << 2) + 3];
						dir = directionOf((frameData[(i << 2) + 1]));

						GameUtil.drawClipped(g, rect[0], rect[1], rect[2], rect[3], screenX, screenY, dir, img);
						break;
					}
			}
		}
		frameIndex++;

		// 动画播放完毕则停在最后一帧并置结束标志
		if (frameIndex >= frameSeq[type][action].length) {

			// Holds on the last frame rather than looping; animationEnded signals the end until
			// consumeFlag reads it.
			frameIndex = frameSeq[type][action].length - 1;
			animationEnded = true;

		}
	}
	
	/**
	 * 根据符号决定翻转方式：正数返回0，负数返回1，零返回-1
	 * 
	 * @param face
	 * @return
	 */
	private static int directionOf(int face) {
		
		if (face > 0) {
			return 0;
		}
		if (face < 0) {
			return 1;
		}
		return -1;
		
	}
	
	/**
	 * 动态更新角色信息
	 * 
	 */
	public final void update() {
	
		switch (action) {
		case STAND:
			if (consumeFlag()) {
				frameIndex = 0;
			}
			advance();
			return;
		case RUNNING:
			if (consumeFlag()) {
				frameIndex = 0;
				// Setting status to -1 makes isActive return false once the run animation
				// finishes.
				status = -1;
			}
			advance();
			return;
		case ATTACK_NORMAL:
			// 回到起始帧数
			if (consumeFlag()) {
				frameIndex = 0;
			}
			advance();
			return;
		case ATTACK_FULL:
			// 回到起始帧数
			if (consumeFlag()) {
				frameIndex = 0;
			}
			advance();
			return;
		case ATTACKED:
			if (consumeFlag()) {
				frameIndex = 0;
				// When a hit animation finishes, the sprite falls back to running.
				setAction(RUNNING);
			}
			advance();
			return;
		default:
			return;
	}
		
	}
	
	/**
	 * 读取并清除动画结束标志
	 * 
	 * @return
	 */
	private boolean consumeFlag() {
		boolean out = animationEnded;
		animationEnded = false;
		return out;
	}
	
	/**
	 * 判断是否仍处于活动状态
	 * 
	 * @return 是否活动
	 */
	public final boolean isActive() {
		if (status != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * 未处于动作1时切换到动作1
	 * 
	 */
	public final void toIdle() {
		if (action != RUNNING) {
			setAction(RUNNING);
		}
	}
	
	/**
	 * 返回角色的矩形边界
	 * 
	 * @return [0]左边x,[1]顶部y,[2]宽,[3]高
	 */
	public final int[] getBounds() {
		int[] r = new int[4];
		// centerX is the horizontal centre and bottomY the bottom edge. For example, width 43 at centerX 100
		// gives a left edge of 79.
		r[0] = centerX - (width >> 1);
		r[1] = bottomY - height;
		r[2] = width;
		r[3] = height;
		return r;
	}
	
	/**
	 * 初始化帧序列、部件表和图片矩形表
	 * 
	 */
	private void initFrameData() {
		
		// The tables are indexed by type 0 to 9, and the action index must stay below each row's
		// length. For example, rows 3 to 9 have five actions, while rows 0 to 2 have fewer than
		// ATTACKED requires.
		frameSeq = new short[][][] {
				{
						// 第零种
						{ 0, 0, 0 }, { 1, 1 } 
				}, 
				{
						// 第一种
						{ 0, 0, 0 }, { 1, 1, 1 }, { 2, 2, 2 } 
				}, 
		        {
						// 第二种
						{ 0, 0, 0 }, { 1, 1, 1 }, { 2, 2, 2 }, { 3, 3, 3 } 
				}, 
				{
						// 第三种
						{ 0 }, { 1 }, { 1 }, { 1 }, { 0, 1 } 
				}, 
				{
						// 第四种
						{ 0 }, { 2 }, { 2 }, { 2 }, { 0, 1, 1, 1, 2 } 
				},
				{
						//第五
						{0}, {2}, {2}, {2}, {0, 1, 1, 1, 2}
				},
				{
						//第六
						{0}, {2}, {2}, {2}, {0, 1, 1, 1, 2}
				},
				{
						//第七
						{0}, {2}, {2}, {2}, {0, 1, 1, 1, 2}
				},
				{
						//第八
						{0}, {2}, {2}, {2}, {0, 1, 1, 1, 2}
				},
				{
						//第九
						{0}, {0}, {0}, {0}, {0, 0, 0, 0, 0}
				}
		};

		partTable = new short[][][] {
			{
				// 第零种
				// 第一帧
				{ 0, 1, -16, -(68 >> 1) },
				{ 0, 2, -16, -(68 >> 1) } 
			}, 
			{
				// 第一种
				// 第一帧
				{ 1, 1, -(38 >> 1), -(80 >> 1) },
				// 第二帧
				{ 1, 2, -(38 >> 1), -(80 >> 1) },
				// 第三帧
				{ 1, 2, -(38 >> 1), -(80 >> 1) } 
			}, 
			{
				// 第二种
				// 第一帧
				{ 2, 1, -(40 >> 1), -(86 >> 1) },
				// 第二帧
				{ 2, 3, -(40 >> 1), -(86 >> 1) },
				// 第三帧
				{ 2, 2, -(40 >> 1), -(86 >> 1) },
				// 第四帧
				{ 2, 3, -(40 >> 1), -(86 >> 1) } 
			}, 
			{
				// 第三种
				// 第一帧
				{ 3, 1, -(30 >> 1), -(42 >> 1) },
				// 第二帧
				{ 3, 2, -4, -40, 3, 4, -(42 >> 1), -13, 3, 3, -(42 >> 1), -30 } 
			}, 
			{
				// 第四种
				// 第一帧
				{ 4, 1, -(28 >> 1), -(58 >> 1) },
				// 第二帧
				{ 4, 11, -(60 >> 1), -(52 >> 1), 4, 2, 5, -(54 >> 1) },
				// 第三帧
				{ 4, 7, -(38 >> 1), -(68 >> 1), 4, 3, -(34 >> 1), -(34 >> 1) } 
			}, 
			{
				// 第五种
				// 第一帧
				{ 5, 3, -(38 >> 1), -(78 >> 1) },
				// 第二帧
				{ 5, 4, -(52 >> 1), -(92 >> 1) },
				// 第三帧
				{ 5, 2, -(54 >> 1), -(116 >> 1), 5, 1, -(54 >> 1), -(58 >> 1) } 
			}, 
			{
				// 第六种
				// 第一帧
				{ 6, 2, 0, -(92 >> 1), 6, 6, -13, -18 },
				// 第二帧
				{ 6, 3, -(68 >> 1), -(50 >> 1), 6, 5, (20 >> 1), -(78 >> 1) },
				// 第三帧
				{ 6, 4, -(38 >> 1), -(98 >> 1), 6, 1, -(40 >> 1), -(56 >> 1) } 
			},
			{
				// 第七种
				// 第一帧
				{ 7, 1, -(48 >> 1), -(70 >> 1) },
				// 第二帧
				{ 7, 2, -(48 >> 1), -(70 >> 1) },
				// 第三帧
				{ 7, 3, -(48 >> 1), -(70 >> 1)  }
			},			
			{
				// 第八种
				// 第一帧
				{ 8, 1, -(36 >> 1), -(90 >> 1) },
				// 第二帧
				{ 8, 2, -(36 >> 1), -(90 >> 1) },
				// 第三帧
				{ 8, 3, -(36 >> 1), -(90 >> 1)  }
			},
			{
			    // 第九种
			    // 第一帧
                { 9, 1, -(24 >> 1), -(64 >> 1) }
			}
		};
			
			
		rectTable = new short[][][] {
				{
						// 第零种
						{ 66, 0, 33, 34 },
						{ 66, 0, 33, 34 } 
				}, 
				{
						// 第一种
						{ 0, 0, 38, 40 },
						{ 38, 0, 38, 40 } 
				},
				{
						// 第二种
						{ 0, 0, 40, 43 },
						{ 40, 0, 40, 43 },
						{ 80, 0, 40, 43 } 
				}, 
				{
						// 第三种
						{ 0, 0, 31, 21 },
						{ 31, 0, 24, 21 },
						{ 0, 21, 23, 17 },
						{ 23, 21, 19, 13 } 
				}, 
				{
						// 第四种
						{ 0, 0, 27, 31 },
						{ 27, 0, 28, 29 },
						{ 0, 31, 42, 23 },
						{ 42, 32, 1, 1 },
						{ 42, 33, 1, 1 },
						{ 42, 34, 1, 1 },
						{ 0, 54, 42, 17 },
						{ 42, 66, 1, 1 },
						{ 42, 67, 1, 1 },
						{ 42, 68, 1, 1 },
						{ 0, 71, 25, 26 },
						{ 25, 71, 1, 1 },
						{ 26, 71, 1, 1 },
						{ 25, 89, 1, 1 },
						{ 26, 91, 1, 1 },
						{ 26, 92, 1, 1 }
				},
				{
						// 第五种
						{ 0, 0, 55, 29 },
						{ 55, 0, 55, 29 },
						{ 51, 29, 39, 39 },
						{ 0, 30, 51, 46 } 
				}, 
				{
						// 第六种
						{ 0, 0, 41, 28 },
						{ 41, 0, 13, 28 },
						{ 54, 0, 27, 26 },
						{ 81, 0, 38, 21 },
						{ 0, 28, 23, 36 },
						{ 23, 28, 25, 18 }
				},
				{
						// 第七种
						{ 0, 0, 47, 35 },
						{ 47, 0, 47, 35 },
						{ 94, 0, 47, 35 }
				},
				{
						// 第八种
						{ 0, 0, 36, 45 },
						{ 36, 0, 36, 45 },
						{ 72, 0, 36, 45 }
				},
				{
						// 第九种
						{ 0, 0, 24, 32 }
				},
				};
		
	}
	
	/**
	 * 加载角色图片
	 * 
	 */
	public static void loadImages() {
		// Images b0 to b9 match the ten table rows. An image that fails to load leaves null, and
		// draw then skips that part.
		frameImages = new Image[10];
		for (int i = 0; i < frameImages.length; i++) {
			frameImages[i] = GameUtil.loadImage("/role/b" + i + ".png");
		}
	}
	
}
