import javax.microedition.lcdui.Image;

/**
 * Base for role sprites moving along the floor; the class owns the frame tables and the shared
 * images in roleImages.
 */
public abstract class RoleSprite extends Entity
{

	public RoleSprite(GameCanvas gameCanvas)
	{
		super(gameCanvas);
	}

	public final void updatePosition()
	{
		centerX += velocityX;
		bottomY += velocityY;
		// With edgeBounce 1 the sprite turns around at either edge; otherwise it is clamped 20
		// pixels inside and stops there.
		if(edgeBounce == 1)
		{
			// bounce back at the screen edges
			if(centerX <= 20)
			{
				setDirection(1, true);
				return;
			}
			if(centerX >= GameCanvas.screenWidth - 20)
			{
				setDirection(0, true);
				return;
			}
		} else
		{
			if(centerX <= 20)
			{
				centerX = 20;
				return;
			}
			if(centerX >= GameCanvas.screenWidth - 20)
			{
				centerX = GameCanvas.screenWidth - 20;
				return;
			}
			// The floor clamp is skipped when an edge clamp returned first, so bottomY may pass
			// 190 on that step.
			if(bottomY >= 190)
				bottomY = 190;
		}
	}

	public final void setVelocity(int dx, int dy)
	{
		// Facing 0 forces leftward motion and facing 1 rightward; any other facing keeps the old
		// sign of velocityX.
		if(facing == 0)
			velocityX = -Math.abs(dx);
		else
		if(facing == 1)
			velocityX = Math.abs(dx);
		velocityY = dy;
	}

	public final void setDirection(int direction, boolean flag)
	{
		facing = direction;
		drawFacing = facing;
		// Passes the current velocity back in so only its sign is refit to the new facing.
		setVelocity(velocityX, velocityY);
	}

	/**
	 * Raises speed by step until the speeds so far add up to limit and returns that speed negated,
	 * e.g. (3, 7) gives -6. The loop never ends when step is zero or negative and limit is positive.
	 */
	protected static int repeatedSumNegated(int step, int limit)
	{
		int speed = 0;
		for(int i = 0; i < limit; i += speed)
		{
			speed += step;
		}

		return -speed;
	}

	/**
	 * Gives the drawClipped mode for a part: positive input draws it as is (0), negative mirrored
	 * (1); zero gives -1. The result is a draw mode, not a facing for setVelocity.
	 */
	public static int directionOf(int face)
	{
		if(face > 0)
			return 0;
		if(face < 0)
			return 1;
		return -1;
	}

	/**
	 * Reads and clears animationEnded in one call, so a set flag is reported only once.
	 */
	public final boolean consumeFlag()
	{
		boolean flag = animationEnded;
		animationEnded = false;
		return flag;
	}

	public final void initTables()
	{
		// Indexed by image, then action; each entry lists the frame numbers played in order.
		frameSeq = (new short[][][] {
			{
				{
					0
				}, {
					0, 1
				}, {
					4
				}, {
					2, 3, 4
				}, {
					5
				}, {
					5
				}, {
					6
				}
			}, {
				{
					0, 1, 2
				}, {
					3
				}
			}, {
				{
					0
				}, {
					1
				}
			}, {
				{
					0
				}, {
					1
				}, {
					2
				}
			}
		});
		// Rows hold groups of four values; the first group element always matches a rectTable
		// index in rows 1 to 3.
		partTable = (new short[][][] {
			{
				{
					0, 17, -14, -38, 0, 5, -15, -53,
					0, 34, 20, -45, 0, 13, 10, -34,
					0, 37, 23, -30, 0, 30, -10, -27,
					0, 12, 10, -45, 0, 41, 10, -2,
					0, 6, 9, -21, 0, 23, 24, -12,
					0, 28, -12, -18, 0, 32, -7, -19,
					0, 14, -16, -11
				}, {
					0, 17, -14, -39, 0, 5, -15, -54,
					0, 34, 20, -46, 0, 13, 10, -35,
					0, 37, 23, -31, 0, 30, -10, -28,
					0, 12, 10, -46, 0, 41, 10, -2,
					0, 6, 9, -22, 0, 23, 24, -13,
					0, 28, -12, -19, 0, 14, -16, -11,
					0, 29, -11, -20
				}, {
					0, 31, -41, -53, 0, 25, -30, -50,
					0, 24, -13, -38, 0, 11, -14, -48,
					0, 25, -24, -47, 0, 19, 12, -40,
					0, 34, 21, -40, 0, 13, 11, -29,
					0, 37, 24, -25, 0, 20, -12, -29,
					0, 26, -9, -19, 0, 15, -12, -11
				}, {
					0, 39, -30, -73, 0, 4, 3, -71,
					0, 1, 23, -57, 0, 2, 26, -39,
					0, 9, -14, -50, 0, -19, -23, -48,
					0, -34, -31, -48, 0, -13, -26, -37,
					0, -37, -37, -33, 0, 7, -14, -39,
					0, 10, -15, -27, 0, 40, -16, -16,
					0, 35, 7, -16, 0, 36, 21, -13,
					0, 16, -19, -10
				}, {
					0, 5, -15, -57, 0, -13, -26, -44,
					0, 8, -1, -44, 0, 21, -14, -44,
					0, -19, -23, -55, 0, -34, -31, -55,
					0, -37, -37, -40, 0, 22, -21, -34,
					0, 33, -10, -17, 0, 27, -20, -24,
					0, 3, -30, -24, 0, 38, -38, -13
				}, {
					2, 42, -25, -58
				}, {
					3, 43, -16, -51
				}
			}, {
				{
					1, 1, -16, -34
				}, {
					1, 2, -16, -34
				}, {
					1, 3, -16, -34
				}, {
					1, 4, -16, -34
				}
			}, {
				{
					3, 1, -19, -40
				}, {
					3, 2, -19, -40
				}
			}, {
				{
					4, 1, -20, -43
				}, {
					4, 2, -20, -43
				}, {
					4, 3, -20, -43
				}
			}
		});
		// Rows of x, y, width, height, within the image of the same index.
		rectTable = (new short[][][] {
			{
				{
					0, 0, 13, 18
				}, {
					13, 0, 13, 26
				}, {
					26, 0, 10, 16
				}, {
					36, 0, 23, 14
				}, {
					59, 0, 26, 15
				}, {
					85, 0, 15, 12
				}, {
					100, 0, 26, 12
				}, {
					85, 12, 12, 13
				},
				{
					97, 12, 26, 13
				}, {
					36, 14, 23, 11
				}, {
					59, 15, 26, 10
				}, {
					26, 16, 10, 10
				}, {
					0, 18, 13, 9
				}, {
					50, 25, 26, 11
				}, {
					76, 25, 22, 11
				}, {
					98, 25, 22, 10
				},
				{
					26, 26, 24, 11
				}, {
					0, 27, 26, 11
				}, {
					112, 35, 9, 10
				}, {
					56, 36, 23, 10
				}, {
					79, 36, 13, 10
				}, {
					92, 36, 20, 10
				}, {
					37, 37, 19, 10
				}, {
					0, 38, 25, 9
				},
				{
					25, 38, 12, 9
				}, {
					72, 46, 18, 8
				}, {
					90, 46, 21, 7
				}, {
					111, 46, 7, 7
				}, {
					0, 47, 21, 9
				}, {
					21, 47, 19, 9
				}, {
					40, 47, 15, 8
				}, {
					55, 47, 17, 8
				},
				{
					82, 54, 11, 6
				}, {
					42, 55, 8, 10
				}, {
					50, 55, 14, 6
				}, {
					64, 55, 18, 5
				}, {
					0, 56, 11, 14
				}, {
					11, 56, 8, 13
				}, {
					19, 56, 23, 5
				}, {
					19, 61, 23, 6
				},
				{
					50, 61, 35, 2
				}, {
					0, 0, 51, 58
				}, {
					0, 0, 32, 51
				}
			}, {
				{
					0, 0, 33, 34
				}, {
					33, 0, 33, 34
				}, {
					66, 0, 33, 34
				}, {
					99, 0, 33, 34
				}
			}, {
				{
					0, 0, 38, 40
				}, {
					38, 0, 38, 40
				}
			}, {
				{
					0, 0, 40, 43
				}, {
					40, 0, 40, 43
				}, {
					80, 0, 40, 43
				}
			}
		});
	}

	/**
	 * Loads A0.png to A3.png from /role into the four shared image slots.
	 */
	public static void loadRoleImages()
	{
		roleImages = new Image[4];
		for(int i = 0; i < roleImages.length; i++)
			roleImages[i] = GameUtil.loadImage("/role/A" + i + ".png");
	}

	static Image roleImages[];
	short frameSeq[][][];
	short partTable[][][];
	short rectTable[][][];
	int currentAction;
	int facing;

}
