/*
 * Holds one piece, identified by a type character, and draws it at posX/posY from GameData's
 * sprite tables. paint is called once per frame. A live piece draws a tile chosen by its type,
 * selection state, random variant or, for 'l', its special hit side. After deactivate, most types
 * play a short removal animation that advances one frame per paint call and then draw nothing. The
 * static tables hold per-frame pixel offsets for those animations.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SpriteObject 
{
	
	public int posX;
	
	public int posY;
	
	private char type;

	
	/**
	 * Offsets that centre a 96 by 90 area on the screen; a width of 176 gives (176 - 96) / 2 = 40.
	 */
	public static final int pieceOffsetX = (GameScreen.screenWidth - 96) / 2;
	
	public static final int pieceOffsetY = (GameScreen.screenHeight - 90) / 2;
	
	private boolean active;
	
	public int column;
	
	public int row;
	
	private boolean selected;
	
	private int variant;
	
	private static Random random = new Random();
	
	private boolean animating;
	
	private int frame;
	
	/**
	 * Number of frames in the removal animation; the constructor raises it for some types, and the
	 * rest keep 2.
	 */
	private int frameCount = 2;
	
	private static int[] frameOffsetX = {-3, -6};
	
	private static int[] frameOffsetY = {-2, -3};
	
	private static int[] cannonX;
	
	private static int[] cannonY;
	
	private static int[] flagOffsetX;
	
	private static int[] flagOffsetY;
	
	private static int[] extraOffsetX;
	
	private static int[] extraOffsetY;
	
	private static int[] bonusOffsetX;
	
	private static int[] bonusOffsetY;
	
	private boolean special;
	
	private int hitSide;

	static 
	{
		// Per-frame offsets used while type '5' animates [0, -6, -10, -13, -11, -13, -8, -5]
		cannonX = new int[8];
		cannonX[1] = -6;
		cannonX[2] = -10;
		cannonX[3] = -13;
		cannonX[4] = -11;
		cannonX[5] = -13;
		cannonX[6] = -8;
		cannonX[7] = -5;
		
		// [0, -4, -15, -20, -15, -13, -11, -5]
		cannonY = new int[8];
		cannonY[1] = -4;
		cannonY[2] = -15;
		cannonY[3] = -20;
		cannonY[4] = -15;
		cannonY[5] = -13;
		cannonY[6] = -11;
		cannonY[7] = -5;
		
		flagOffsetX = new int[4];  // [-6, -8, -9, -10]
		flagOffsetX[0] = -6;
		flagOffsetX[1] = -8;
		flagOffsetX[2] = -9;
		flagOffsetX[3] = -10;
		
		flagOffsetY = new int[4];
		flagOffsetY[0] = -2;
		flagOffsetY[1] = -1;
		flagOffsetY[2] = -2;
		flagOffsetY[3] = -3;
		
		// Single offsets for the overlays drawn from frame 4 onward by types '3' and '9'.
		extraOffsetX = new int[1];
		extraOffsetX[0] = -4;
		
		extraOffsetY = new int[1];
		extraOffsetY[0] = -3;
		
		bonusOffsetX = new int[1];
		bonusOffsetX[0] = -11;
		
		bonusOffsetY = new int[1];
		bonusOffsetY[0] = -9;
	}

	public SpriteObject(int posX, int posY, char type) 
	{
		this.posX = posX;
		this.posY = posY;
		this.type = type;
		this.active = true;
		// abs(nextInt() % 13) lies from 0 to 12, bucketed as 0-2 to 1, 3-5 to 2, 6-9 to 3 and
		// 10-12 to 4, so variant 3 comes up 4 times in 13 and the others 3 times.
		this.variant = Math.abs(random.nextInt() % 13);
		
		if (this.variant < 3)
		{
			this.variant = 1;
		}
		else if (this.variant < 6)
		{
			this.variant = 2;
		}
		else if (this.variant < 10)
		{
			this.variant = 3;
		}
		else 
		{
			this.variant = 4;
		}
		
		if (type == '3' || 
			type == '9' || 
			type == '8') 
		{
			this.frameCount = 10;
		} 
		else if (type == '5') 
		{
			this.frameCount = 8;
		} 
		else if (type == 'j') 
		{
			this.frameCount = 4;
		} 
		else if (type == '6') 
		{
			this.frameCount = 8;
		}
	}

	public final char getType() 
	{
		return this.type;
	}

	public final void deactivate() 
	{
		this.active = false;
		
		// 'k', 'l' and selected pieces get no animation, so paint stops drawing them at once.
		if (!(this.type == 'k' || 
				this.type == 'l' || 
				this.selected)) 
		{
			this.animating = true;
			this.frame = 0;
		}
	}

	public final boolean isActive() 
	{
		return this.active;
	}

	/**
	 * Selection changes the tile drawn and, if set before deactivate, suppresses the removal
	 * animation.
	 */
	public final void select() 
	{
		this.selected = true;
	}

	public final boolean isSelected() 
	{
		return this.selected;
	}

	public final void paint(final Graphics g) 
	{
		// An inactive piece keeps drawing until its animation reaches frameCount; one that never
		// animated draws nothing.
		if (!this.active && (!this.animating || this.frame >= this.frameCount)) 
		{
			return;
		}
		
		final int x = this.posX;
		final int y = this.posY;
		
		// Frames 0 and 1 draw a sprite shared by most types ('j' has its own pair), then a type
		// overlay is drawn and frame advances; later frames may draw nothing while still counting
		// toward frameCount.
		if (this.animating) 
		{
			if (this.type == 'j') 
			{
				if (this.frame == 0) 
				{
					GameData.frameSprites[4].paint(
							g, x + flagOffsetX[this.frame],
							y + flagOffsetY[this.frame], 0);
				} 
				else if (this.frame == 1) 
				{
					GameData.frameSprites[5].paint(
							g, x + flagOffsetX[this.frame],
							y + flagOffsetY[this.frame], 0);
				}
			} 
			else 
			{
				if (this.frame == 0) 
				{
					GameData.tileSprites[28].paint(
							g, x + frameOffsetX[this.frame],
							y + frameOffsetY[this.frame], 0);
				} 
				else if (this.frame == 1) 
				{
					GameData.tileSprites[29].paint(
							g, x + frameOffsetX[this.frame],
							y + frameOffsetY[this.frame], 0);
				}
			}
			
			// Frames 4 to 7 of type '5' draw nothing of their own but still count toward its 8.
			if (this.type == '5') 
			{			
				switch (this.frame) 
				{
					case 0:
						GameData.frameSprites[0].paint(
								g, x + cannonX[this.frame],
								y + cannonY[this.frame], 0);
				
						break;
				
					case 1:
						GameData.frameSprites[1].paint(
								g, x + cannonX[this.frame],
								y + cannonY[this.frame], 0);
					
						break;
					
					case 2:
						GameData.frameSprites[2].paint(
								g, x + cannonX[this.frame],
								y + cannonY[this.frame], 0);
					
						break; 
					
					case 3:
						GameData.frameSprites[3].paint(
								g, x + cannonX[this.frame],
								y + cannonY[this.frame], 0);
					
						break;
				}			
			} 
			else if (this.type == '3' 
					|| this.type == '9' 
					|| this.type == '8') 
			{
				// From frame 4 up to frameCount 10, '3' and '9' draw their overlay each frame; '8'
				// adds nothing.
				if (this.frame >= 4) 
				{
					if (this.type == '3') 
					{
						GameData.tileSprites[25].paint(
								g, x + extraOffsetX[0], y + extraOffsetY[0], 0);
					} 
					else if (this.type == '9') 
					{
						GameData.tileSprites[26].paint(g, x + bonusOffsetX[0], y + bonusOffsetY[0], 0);
					}
				}
			}
			
			// Advancing here ties the animation speed to how often paint is called.
			this.frame++;
			
			return;
		}

		switch (this.type) 
		{
		case 'j':
			GameData.tileSprites[1].paint(g, x, y, 0);
			
			break;
		case '9':
			if (this.selected) 
			{
				GameData.tileSprites[11].paint(g, x, y, 0);
			} 
			else
			{
				GameData.tileSprites[23].paint(g, x, y, 0);
			}
			
			break;
		case '2':
			if (this.selected) 
			{
				GameData.tileSprites[10].paint(g, x, y, 0);
			} 
			else 
			{
				GameData.tileSprites[22].paint(g, x, y, 0);
			}
			
			break;
		case '3':
			if (this.selected) 
			{
				GameData.tileSprites[6].paint(g, x, y, 0);
			} 
			else 
			{
				GameData.tileSprites[15].paint(g, x, y, 0);
			}
			
			break;
		// An unselected '8' draws nothing.
		case '8':
			if (this.selected) 
			{
				GameData.tileSprites[5].paint(g, x, y, 0);
			} 
			
			break;
		case 'a':
			if (this.selected) 
			{
				GameData.tileSprites[9].paint(g, x, y, 0);
			} 
			else 
			{
				GameData.tileSprites[21].paint(g, x, y, 0);
			}
			
			break;
			
		case 'k':
			GameData.tileSprites[2].paint(g, x, y, 0);
			
			break;
			
		case 'l':
			// Only hitSide 1-4 have a look. Any other side draws nothing while special is
			// set.
			if (this.special) 
			{
				if (this.hitSide == 1) 
				{
					GameData.frameSprites[19].paint(g, x, y, 0);
				} 
				else if (this.hitSide == 3) 
				{
					GameData.frameSprites[20].paint(g, x, y, 0);
				} 
				else if (this.hitSide == 2) 
				{
					GameData.frameSprites[21].paint(g, x, y, 0);
				} 
				else if (this.hitSide == 4) 
				{
					GameData.frameSprites[22].paint(g, x, y, 0);
				}
			} 
			else 
			{
				GameData.tileSprites[0].paint(g, x, y, 0);
			}
	
			break;
		case '5':
			if (this.selected) 
			{
				GameData.tileSprites[4].paint(g, x, y, 0);
			} 
			else 
			{
				GameData.tileSprites[13].paint(g, x, y, 0);
			}
			
			break;
		case '6':
			GameData.tileSprites[16].paint(g, x, y, 0);
			
			break;
		case '1':
			// The random variant picks one of four looks
			if (this.selected) 
			{
				if (this.variant == 1) 
				{
					GameData.tileSprites[8].paint(g, x, y, 0);
				} 
				else if (this.variant == 2) 
				{
					GameData.tileSprites[3].paint(g, x, y, 0);
				} 
				else if (this.variant == 3) 
				{
					GameData.tileSprites[7].paint(g, x, y, 0);
				} 
				else if (this.variant == 4) 
				{
					GameData.tileSprites[12].paint(g, x, y, 0);
				}
			} 
			else 
			{
				if (this.variant == 1) 
				{
					GameData.tileSprites[19].paint(g, x, y, 0);
				} 
				else if (this.variant == 2) 
				{
					GameData.tileSprites[17].paint(g, x, y, 0);
				} 
				else if (this.variant == 3) 
				{
					GameData.tileSprites[18].paint(g, x, y, 0);
				} 
				else if (this.variant == 4) 
				{
					GameData.tileSprites[20].paint(g, x, y, 0);
				}
			}

			break;
		}
	}

	/**
	 * Stores the state that the 'l' case reads when painting a live piece.
	 */
	public final void setSpecial(boolean special, int hitSide) 
	{
		this.special = special;
		this.hitSide = hitSide;
	}

}
