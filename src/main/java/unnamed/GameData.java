/*
 * Runs one play session of a level: it loads the map and four shared sprite sets, builds the main
 * Config round, and in dual mode builds two side rounds as well. The canvas drives it through
 * update and paint each frame and through keyPressed and onKey for input. Those methods branch on
 * Config's static flags (paused, level done, level failed, demo mode, tutorial step) and on this
 * class's menuOpen, inSubMenu and confirmPending. startLevel, resetLevel and nextLevel reload the
 * map, refill any sprite set that clearSprites nulled, reset the counters and reposition the
 * rounds through layoutRounds. textX and retryCount are shared between the sliding text animation
 * in update and the text drawing in paint.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.lcdui.Graphics;

public final class GameData {
	/**
	 * Map of the current level, replaced on each load; paint reads percent, pieces, label,
	 * hitsNeeded and darts from it.
	 */
	public Sprite level;
	/**
	 * Absolute map id passed to MapLoader; the code below treats 5126 as the first level and 5175
	 * as the last.
	 */
	public static int levelNumber;
	public Config round;
	/**
	 * The four sprite sets are static, so they are shared across instances; each is loaded only
	 * when null and is nulled again by clearSprites.
	 */
	public static TileFrame[] tileSprites;
	public static TileFrame[] tipSprites;
	public static TileFrame[] baseSprites;
	public static TileFrame[] frameSprites;
	public GameScreen canvas;
	/**
	 * Added to the start x of every round this class positions.
	 */
	private static int padding = 1;
	/**
	 * Side rounds are painted and updated only while this is true and Config.ballReady is false.
	 */
	public static boolean hasSideRounds = false;
	/**
	 * Cleared by resetLevel and nextLevel; while true, layoutRounds builds the side rounds and
	 * paint draws the flashing frame in the top-right corner.
	 */
	public static boolean dualRounds = false;
	/**
	 * Separate from Config.isPaused: when true, update does nothing, keyPressed ignores input,
	 * onKey only accepts keys 8 and 21, and paint shows the bonus panel's border and hint.
	 */
	public boolean paused;
	private String label; // temp label for string operations
	/**
	 * Level-done blink state; resetTimers zeroes both fields, and paint treats the pair 0 and 0 as
	 * the first level-done frame.
	 */
	private int blinkCount = 0;
	private long blinkTime = 0;
	/**
	 * Start of the current red flash cycle in the top-right frame; loadResources and paint restart
	 * it.
	 */
	private long flashTime = 0;
	/**
	 * Base period in milliseconds: the flash is red for the first 200 ms (<< 1) of a cycle, and a
	 * new cycle starts after 400 ms (<< 2).
	 */
	private static byte blinkInterval = 100;
	/**
	 * X of the sliding banner text; setting it to screenWidth restarts the slide from the right
	 * edge.
	 */
	public static int textX = GameScreen.screenWidth;
	/**
	 * Number of updates the banner has held at the centre; the fail slide holds for 10 and the
	 * level-name slide holds for 13.
	 */
	public int retryCount = 0;
	public Config leftRound;
	public Config rightRound;
	/**
	 * A nonzero score makes leaving through the menu ask for confirmation and go to the high score
	 * entry.
	 */
	public static int score = 0;
	/**
	 * While true, update returns at once and paint draws the slide menu or a dialog in place of
	 * the status text.
	 */
	public static boolean menuOpen = false;
	private boolean confirmPending = false;
	private boolean inSubMenu = false;
	public boolean showBonus = false;
	/**
	 * X of the bonus panel; it slides from screenWidth to 0.
	 */
	private int slideX = GameScreen.screenWidth;

	/**
	 * The round field is still null here, so the main round is always created, placed at the same
	 * start point that layoutRounds uses.
	 */
	public GameData(GameScreen canvas, int level) {
		this.canvas = canvas;
		levelNumber = level;
		GameScreen.stopSound();
		this.level = MapLoader.loadMap(levelNumber);
		RowRenderer.releaseSprites();
		loadResources();
		if (round == null) {
			// Start x is startX + 8 + pieceOffsetX + padding; for example, with startX 20 and
			// pieceOffsetX 4 it is 20 + 8 + 4 + 1 = 33.
			round = new Config(this.canvas, MapLoader.startX + 8
					+ SpriteObject.pieceOffsetX + padding,
					MapLoader.startY + 10 + SpriteObject.pieceOffsetY);
			round.start();
		}
		// Level 5126 shows dialog text 46 + tutorialStep and enters demo mode instead of pausing.
		// Each time, tutorialStep moves to the next text.
		if (GameData.levelNumber == 5126) {
			canvas.flow.prepareDialog();
			canvas.flow.dialog.show(
					46 + Config.tutorialStep,
					GameScreen.screenWidth - (canvas.flow.padding * 4),
					canvas.flow.messageY);
			Config.tutorialStep++;
			Config.demoMode = true;
		} else {
			// Other levels start with Config paused, so update first slides the level name across
			// the screen before play begins.
			Config.setPaused(true);
		}
	}

	/**
	 * Loads each sprite set only if it is null, so calling this again reuses the sets that are
	 * already loaded.
	 */
	public final void loadResources() {
		// loads sprite DataFiles
		if (tileSprites == null) {
			tileSprites = Resources.loadSprites(0x802);
		}
		if (frameSprites == null) {
			frameSprites = Resources.loadSprites(5120);
		}
		if (tipSprites == null) {
			tipSprites = Resources.loadSprites(0x1401);
		}
		if (baseSprites == null) {
			baseSprites = Resources.loadSprites(5122);
		}
		// Restarts the flash cycle so the frame flashes from the beginning on each newly loaded
		// level.
		flashTime = System.currentTimeMillis();
		Resources.clearCache();
	}

	/**
	 * Zeroes the blink pair so the next level-done screen starts counting from its first frame.
	 */
	private void resetTimers() {
		blinkCount = 0;
		blinkTime = 0;
	}

	/**
	 * Places the main round at the start point and restarts it; it does nothing when there is no
	 * main round.
	 */
	public final void layoutRounds() {
		if (round == null) {
			return;
		}
		round.reset();
		round.setStart(MapLoader.startX + 8 + SpriteObject.pieceOffsetX
				+ padding, MapLoader.startY + 10 + SpriteObject.pieceOffsetY);
		round.start();
		if (dualRounds) {
			// New side rounds are built on every call, at the same start point as the main round;
			// they are reset and placed but not started.
			leftRound = new Config(canvas,
					MapLoader.startX + 8 + SpriteObject.pieceOffsetX + padding,
					MapLoader.startY + 10 + SpriteObject.pieceOffsetY);
			rightRound = new Config(canvas,
					MapLoader.startX + 8 + SpriteObject.pieceOffsetX + padding,
					MapLoader.startY + 10 + SpriteObject.pieceOffsetY);
			leftRound.reset();
			leftRound.setStart(MapLoader.startX + 8 + SpriteObject.pieceOffsetX
					+ padding, MapLoader.startY + 10
					+ SpriteObject.pieceOffsetY);

			rightRound.reset();
			rightRound.setStart(MapLoader.startX + 8
					+ SpriteObject.pieceOffsetX + padding, MapLoader.startY
					+ 10 + SpriteObject.pieceOffsetY);
		} else {
			// Null side rounds are skipped by paint and update.
			leftRound = null;
			rightRound = null;
		}
	}
	/**
	 * Reloads the same levelNumber. dualRounds is cleared before layoutRounds runs, so the side
	 * rounds always end up null here.
	 */
	public final void resetLevel() {
		showBonus = false;
		GameScreen.stopSound();
		Config.exploding = false;
		dualRounds = false;
		// The old map is unreferenced before System.gc runs, so it can be collected before the new
		// map is loaded.
		level = null;
		System.gc();
		level = MapLoader.loadMap(levelNumber);
		// the sprite sets are cleared when a level ends
		loadResources();
		// Hit and shot counters and the done and failed flags are only reset when a main round
		// exists.
		if (round != null) {
			Config.resetHitCount();
			Config.resetShotCount();
			Config.clearLevelDone();
			Config.clearLevelFailed();
			textX = GameScreen.screenWidth;
			retryCount = 0;
		}
		layoutRounds();
		// Closes the menu and any dialog state, so the new attempt starts in play.
		menuOpen = false;
		confirmPending = false;
		inSubMenu = false;
		resetTimers();
	}

	/**
	 * Resets slideX so the bonus panel slides in again, then takes the same tutorial or paused
	 * path as the constructor.
	 */
	public final void startLevel(int level) {
		slideX = GameScreen.screenWidth;
		levelNumber = level;
		resetLevel();
		if (levelNumber == 5126) {
			canvas.flow.prepareDialog();
			canvas.flow.dialog.show(46 + Config.tutorialStep,
					GameScreen.screenWidth - (canvas.flow.padding * 4),
					canvas.flow.messageY);
			Config.tutorialStep++;
			Config.demoMode = true;
		} else {
			Config.setPaused(true);
		}
	}

	public final void nextLevel() {
		// The sound is stopped even when the method returns early because the session is paused.
		GameScreen.stopSound();
		if (paused) {
			return;
		}
		Config.exploding = false;
		// With dualRounds cleared, the layoutRounds call at the end sets both side rounds to null.
		dualRounds = false;
		resetTimers();
		// The level number is clamped at 5175. That is shown as "L - 50" (5175 - 5126 + 1), which
		// is why unlockedLevels is set to 50.
		if (++levelNumber > 5175) {
			levelNumber = 5175;
			MemoryGame.unlockedLevels = 50;
		}
		level = MapLoader.loadMap(levelNumber);
		// the sprite sets are cleared when a level ends
		loadResources();
		if (round != null) {
			Config.resetHitCount();
			Config.resetShotCount();
			Config.clearLevelDone();
			Config.clearLevelFailed();
			textX = GameScreen.screenWidth;
			retryCount = 0;
		}
		// The new level starts paused, so update shows its name before play.
		Config.setPaused(true);
		layoutRounds();
	}

	/**
	 * Moves the level-select cursor and unlocks the next level without loading it; the demo stops
	 * here at level 5128.
	 */
	public final void advanceWave() {
		if (BloonsMIDlet.demoMode && levelNumber == 5128) {
			return;
		}
		// Bumps unlockedLevels only when it equals the next level's 1-based number. For example, at
		// levelNumber 5130 it goes from 5 to 6. levelNumber itself is not changed here.
		if (levelNumber + 1 - 5126 == MemoryGame.unlockedLevels) {
			MemoryGame.unlockedLevels++;
		}
		// This only applies at the last level: for 5175, 5175 + 1 > 5175, so levelNumber stays
		// 5175 and unlockedLevels is set to 50.
		if (levelNumber + 1 > 5175) {
			levelNumber = 5175;
			MemoryGame.unlockedLevels = 50;
		}
		canvas.flow.levelSelect.advanceCursor();
		textX = GameScreen.screenWidth;
		blinkCount = 0;
		blinkTime = 0;
	}

	/**
	 * Draws in layers: background, shake offset, bonus panel, map pieces, rounds, corner flash,
	 * then either the status text or the menu.
	 */
	final void paint(Graphics g) {
		GameFlow.drawTiledBackground(g, GameFlow.background);
		if (Config.exploding) {
			// Shake effect: even ticks shift down by (explosionDuration - explosionTicks) and odd
			// ticks shift up by it. For example, with a duration of 10, tick 4 gives +6 and tick 5
			// gives -5.
			if (Config.explosionTicks % 2 == 0) {
				g.translate(0, Config.explosionDuration - Config.explosionTicks);
			} else {
				int x = (Config.explosionDuration - Config.explosionTicks) * -1;
				g.translate(0, x);
			}
		} else {
			g.translate(0, 0);
		}
		// The bonus panel appears only on the last level, after showBonus is set.
		if (levelNumber == 5175 && showBonus) {
			if (paused) {
				// The panel moves 20 px per frame while paused and stops at 0; with a screenWidth
				// of 176 it reaches 0 on the ninth frame (16 - 20 clamps to 0).
				slideX -= 20;

				if (slideX < 0) {
					slideX = 0;
				}
			}
			canvas.setFont(RowRenderer.rowSprites);
			int height = canvas.getFontHeight();
			int frameHeight = GameFlow.hudFrames[3].getHeightFor(0);
			// The panel height is 2 * frameHeight + 2 * fontHeight + 2 * (fontHeight + 2); with
			// frameHeight 20 and fontHeight 12 that is 40 + 24 + 28 = 92, so y = centerY - 46.
			int h = frameHeight << 1;
			h += height << 1;
			h += (height + 2) << 1;
			if (h % 2 != 0) {
				h++;
			}
			int y = GameScreen.centerY - (h >> 1);
			if (paused) {
				// A black rounded rectangle with a white one inset by 2 px on each side leaves a 2
				// px border.
				g.setColor(0);
				g.fillRoundRect(slideX + 1, y, GameScreen.screenWidth - 2, h,
						10, 10);
				g.setColor(0xffffff);
				g.fillRoundRect(slideX + 1 + 2, y + 2,
						GameScreen.screenWidth - 2 - 4, h - 4, 5, 5);
			}
			GameFlow.hudFrames[3].paint(
					g,
					GameScreen.centerX
							- (GameFlow.hudFrames[3].getWidthFor(0) >> 1), y + frameHeight,
					0);
			canvas.setFont(GameFlow.fontFrames);
			// Strings 51 and 52 are centred on centerX, one font line apart, starting at centerY.
			label = canvas.getString(51);
			int lw = canvas.getStringWidth(label);
			int x = GameScreen.centerX - (lw >> 1);
			int yPos1 = GameScreen.centerY;
			canvas.drawText(g, label, x, yPos1,
					GameScreen.leftAnchor);
			label = canvas.getString(52);
			lw = canvas.getStringWidth(label);
			x = GameScreen.centerX - (lw >> 1);
			int yPos2 = yPos1 + height;
			canvas.drawText(g, label, x, yPos2,
					GameScreen.leftAnchor);
			// Blinking and the bottom hint (string 56) only begin once the panel has fully slid
			// in.
			if (slideX == 0) {
				canvas.flow.blink();
			}
			if (paused) {
				canvas.setFont(GameFlow.fontFrames);
				int lH = canvas.getFontHeight();
				int cx = GameScreen.centerX;
				int cy = GameScreen.screenHeight;
				if (slideX == 0) {
					canvas.drawText(g,
							canvas.getString(56), cx, cy,
							GameScreen.bottomCenterAnchor);
				}
			}
		}
		if (level != null) {
			// A percent of 100 hides the map sprites; the level-done text prints the same value
			// followed by "%".
			if (level.percent != 100 && !Config.demoMode) {
				IntMap p = level.pieces;
				// The pieces are copied out of the IntMap into an array before painting; nothing
				// is drawn while tileSprites is null.
				SpriteObject[] pieces = new SpriteObject[p.size];
				p.copyValues(pieces);
				for (int i = 0; i < pieces.length; i++) {
					if (tileSprites != null) {
						pieces[i].paint(g);
					}
				}
			}
		}
		if (this.round != null) {
			if (level.percent != 100 && tipSprites != null) {
				round.paint(g);
			}
			// Side rounds are painted under the same conditions update uses for updating them,
			// with the extra requirements of a percent other than 100 and a loaded tip set.
			if (hasSideRounds
					&& !Config.ballReady && leftRound != null
					&& rightRound != null && level.percent != 100
					&& tipSprites != null) {
				leftRound.paint(g);
				rightRound.paint(g);
			}
			// status bars graphics
			int w = GameFlow.hudFrames[1].getWidthFor(0);
			int width = w;
			int x;
			long time = System.currentTimeMillis();
			// Frame 1 sits 1 px from the top and right edges.
			if (dualRounds) {
				GameFlow.hudFrames[1].paint(g, GameScreen.screenWidth
						- (width + 1), 1, 0);
			}
			if (dualRounds) {
				// With a 100 ms interval, the frame is filled red for elapsed times under 200 ms,
				// is left plain from 200 to 400 ms, and the cycle restarts after 400 ms.
				if (time - flashTime < blinkInterval << 1) {
					g.setColor(0xff0000);
					BaseCanvas.fillRect(g, GameScreen.screenWidth
							- (width + 1), 1, width - 1,
							GameFlow.hudFrames[1].getHeightFor(0) - 1);
				} else if (time - flashTime > blinkInterval << 2) {
					flashTime = System.currentTimeMillis();
				}
			}
			// status bars
			if (!menuOpen) {
				canvas.setFont(RowRenderer.rowSprites);
				// In the paused bonus state, neither the status text nor the subscription banner
				// is drawn.
				if (paused) {
					return;
				}
				if (Config.isLevelDone()) {
					// The first level-done frame only records the time; after that, blinkCount
					// goes up once for every interval of more than 100 ms.
					if (blinkCount == 0 && blinkTime == 0) {
						blinkTime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - blinkTime > blinkInterval) {
						blinkTime = System.currentTimeMillis();
						blinkCount++;
					}
					textX -= 10;
					// The three lines are centred around centerY: with a font height of 12 in both
					// fonts, midPoint1 is 18, so the lines are drawn at centerY - 18, centerY - 6
					// and centerY + 18.
					int midPoint1 = canvas.getFontHeight()
							+ (canvas.getFontHeight() >> 1);
					label = canvas.getString(28);
					w = canvas.getStringWidth(label);
					x = (GameScreen.centerX - (w >> 1));
					canvas.drawText(g, label, x, (GameScreen.centerY
							- midPoint1), GameScreen.leftAnchor);
					label = canvas.getString(29);
					int secondLineY = GameScreen.centerY - midPoint1
							+ canvas.getFontHeight();
					w = canvas.getStringWidth(label);
					x = (GameScreen.centerX - (w >> 1));
					canvas.drawText(
							g,
							label,
							x,
							secondLineY,
							GameScreen.leftAnchor);
					canvas.setFont(GameFlow.fontFrames);
					label = canvas.getString(30)
							+ level.percent + "%";
					w = canvas.getStringWidth(label);
					x = (GameScreen.centerX - (w >> 1));
					canvas.drawText(
							g,
							label,
							x,
							(secondLineY + (canvas
									.getFontHeight() << 1)),
							GameScreen.leftAnchor);
					{
						if (canvas.flow.levelSelect != null && !paused) {
							MemoryGame.paintBackground(g);
						}
						GameFlow.drawIcons(g, 3);
					}
				} else if (Config.isLevelFailed()) {
					canvas.setFont(RowRenderer.rowSprites);
					int midPoint = GameScreen.centerY
							- (canvas.getFontHeight() << 1);
					// Both fail lines are drawn at textX + width / 4 - 17; for a width of 80 that
					// is textX + 3, so update's slide moves them.
					label = canvas.getString(31);
					canvas.drawText(
							g,
							label,
							textX
									+ ((canvas
											.getStringWidth(label) >> 2) - 17),
							(midPoint + 8), GameScreen.leftAnchor);
					label = canvas.getString(32);
					canvas.drawText(
							g,
							label,
							(textX
									+ (canvas
											.getStringWidth(label) >> 2) - 17),
							(midPoint + 8 + canvas
									.getFontHeight()), GameScreen.leftAnchor);
					if (canvas.flow.levelSelect != null && !paused) {
						MemoryGame.paintBackground(g);
					}
				} else if (Config.isPaused()) {
					int midPoint1 = GameScreen.centerY
							- (canvas.getFontHeight() >> 1);
					label = level.label;
					if (retryCount != 0 && retryCount < 10) {
						canvas.drawText(g, label,
								(textX),
								midPoint1, GameScreen.leftAnchor);
					} else {
						canvas.drawText(g, label,
								(textX),
								(midPoint1), GameScreen.leftAnchor);
					}
					if (canvas.flow.levelSelect != null && !paused) {
						MemoryGame.paintBackground(g);
					}
				} else if (Config.tutorialStep != 0) {
					canvas.flow.drawSlideDialog(g, 73, 73, 45, 4);
				} else if (!Config.demoMode) {
					if (canvas.flow.levelSelect != null && !paused) {
						MemoryGame.paintBackground(g);
					}
					GameFlow.drawIcons(g, 4);
				}
				canvas.setFont(GameFlow.fontFrames);
				// The hits line ("hits/needed") and the score line sit at centerX - 15 on the last
				// two font lines; the level number is drawn at the left, for example "L - 5" for
				// 5130.
				if (!Config.demoMode) {
					label = canvas.getString(25);
					canvas.drawText(
							g,
							label + (Config.getHitCount()) + "/"
									+ level.hitsNeeded, GameScreen.centerX - 15,
							GameScreen.screenHeight
									- (canvas.getFontHeight() << 1) + 3,
							GameScreen.leftAnchor);
					label = canvas.getString(24);
					canvas.drawText(g, label + score,
							GameScreen.centerX - 15, GameScreen.screenHeight
									- canvas.getFontHeight(),
							GameScreen.leftAnchor);
					label = "L - ";
					canvas.drawText(g,
							label + (levelNumber - 5126 + 1), 1,
							GameScreen.screenHeight
									- (canvas.getFontHeight() << 1) + 3
									- 1, GameScreen.leftAnchor);
					if (canvas.flow.levelSelect != null && !canvas.flow.levelSelect.marked) {
						x = canvas.flow.levelSelect.paintExitButton(g,
								canvas.getStringWidth(label));
						// Shows the darts left, for example "=7" with 10 darts and 3 shots, drawn
						// at the x returned after the exit button is painted.
						label = "=" + (level.darts - Config.getShotCount());
						canvas.drawText(g, label, x,
								GameScreen.screenHeight
										- canvas.getFontHeight(),
								GameScreen.leftAnchor);
					}
				}
				canvas.paintSubscriptionBanner(g);
			} else if (!inSubMenu && !confirmPending) {
				// While the menu is open with no dialog, the slide menu is drawn; otherwise the
				// dialog is drawn.
				drawSlideMenu(g);
			} else {
				canvas.flow.drawSlideDialog(g, 2, 3, 73, 5);
			}
		}
	}

	public final void update() {
		// Nothing advances while the menu is open, while paused, or once the level is done.
		if (menuOpen) {
			return;
		}
		if (this.round != null) {
			if (paused) {
				return;
			}
			if (!Config.isLevelDone()) {
				if (Config.isLevelFailed()) {
					canvas.setFont(RowRenderer.rowSprites);
					// After a failure, the text slides left 15 px per update until its centre
					// reaches centerX. It then snaps to centre, and since the test stays true at
					// that spot, it holds there for 10 updates (retryCount 0 to 10) before it
					// starts sliding again.
					if (((textX + (canvas
							.getStringWidth("Try Again") >> 1)) <= GameScreen.centerX)
							&& (retryCount < 10)) {
						retryCount++;
						textX = (GameScreen.centerX - (canvas
								.getStringWidth("Try Again") >> 1));
					} else {
						textX -= 15;
					}
					// After the hold, the level is replayed once the text plus a 13 px margin is
					// off the left edge; for a width of 70 that happens when textX <= -83.
					int margin = 8 + 5;
					if ((textX + margin + canvas
							.getStringWidth("Try Again")) <= 0) {
						resetLevel();
						round.update();
						return;
					}
				} else if (Config.isPaused()) {
					// The round keeps updating while the level name slides across.
					round.update();
					canvas.setFont(RowRenderer.rowSprites);
					// label is only assigned in paint, so the slide waits until a frame has been
					// drawn.
					if (label == null) {
						return;
					}
					label = level.label;
					// Same hold-at-centre scheme as "Try Again", but it holds for 13 updates.
					// retryCount is shared and is only cleared by resetLevel, nextLevel or a
					// level-done key.
					if ((textX <= GameScreen.centerX
							- (canvas.getStringWidth(label) >> 1))
							&& (retryCount < 13)) {
						retryCount++;
						textX = (GameScreen.centerX - (canvas
								.getStringWidth(label) >> 1));
					} else {
						textX -= 15;
					}
					// Play starts once the name has moved two of its widths past the left edge;
					// for a width of 60 that is when textX <= -120.
					if (textX <= -(canvas.getStringWidth(label) << 1)) {
						Config.setPaused(false);
					}
				} else {
					round.update();
					if (hasSideRounds && !Config.ballReady && leftRound != null && rightRound != null) {
						if (leftRound != null) {
							// Side rounds advance only under the same conditions that paint uses
							// to draw them.
							leftRound.update();
						}
						if (rightRound != null) {
							rightRound.update();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles key releases. While the menu is open, the keys move, confirm or back out of the rows
	 * and dialogs; otherwise each release goes to the round and then drives the level-done, retry
	 * and menu-opening actions.
	 */
	public final void onKey(byte key) {
		System.out.println("in key released of cingame " + key);
		if (menuOpen) {
			switch (key) {
			// Keys 8 and 21 fall through to the row activation below.
			case 8:
			case 21:
				break;
			case 29:
				if (inSubMenu) {
					// Back is ignored until the dialog has finished sliding (slideOffset 0).
					if (canvas.flow.slideOffset != 0) {
						return;
					}
					inSubMenu = false;
					confirmPending = false;
					return;
				}
				if (confirmPending) {
					if (canvas.flow.slideOffset != 0) {
						return;
					}
					// Leaving to state 7 step 11 clears the selection and score, drops the sprite
					// sets, reloads the row sprites and plays sound 0.
					GameFlow.selection = 0;
					score = 0;
					clearSprites();
					RowRenderer.loadSprites();
					GameScreen.playSound(0);
					GameScreen.screenMode = 0;
					canvas.flow.state = 7;
					canvas.flow.step = 11;
					menuOpen = false;
					inSubMenu = false;
					confirmPending = false;
				}
				return;
			case 1:
			case 18:
				if (inSubMenu) {
					canvas.flow.dialog.moveSelection(true);
					return;
				} else if (inSubMenu || confirmPending
						|| slideOffset < ((GameScreen.screenWidth << 1) / 3)) {
					return;
				}
				// Rows wrap at both ends: moving up from 39 gives 42, and moving down from 42
				// gives 39.
				canvas.flow.step--;
				if (canvas.flow.step < 39) {
					canvas.flow.step = 42;
				}
				return;
			case 6:
			case 24:
				if (inSubMenu) {
					canvas.flow.dialog.moveSelection(false);
					return;
				} else if (inSubMenu || confirmPending
						|| slideOffset < ((GameScreen.screenWidth << 1) / 3)) {
					return;
				}
				canvas.flow.step++;
				if (canvas.flow.step > 42) {
					canvas.flow.step = 39;
				}
				return;
			case 27:
				if (inSubMenu) {
					if (canvas.flow.slideOffset != 0) {
						return;
					}
					inSubMenu = false;
					// A nonzero score value asks for confirmation first; zero leaves straight to
					// state 7.
					if (score != 0) {
						confirmPending = true;
						canvas.flow.prepareDialog();
						canvas.flow.dialog.show(
								38,
								(GameScreen.screenWidth << 1) / 3,
								canvas.flow.messageY);
						// The break leads to the guard below, which returns because confirmPending
						// is now true.
						break;
					}
					GameFlow.selection = 0;
					score = 0;
					clearSprites();
					RowRenderer.loadSprites();
					GameScreen.playSound(0);
					GameScreen.screenMode = 0;
					canvas.flow.state = 7;
					canvas.flow.step = 11;
					menuOpen = false;
					inSubMenu = false;
					confirmPending = false;
					break;
				}
				if (confirmPending) {
					if (canvas.flow.slideOffset != 0) {
						return;
					}
					// On confirm, score is carried into GameFlow.selection before it is cleared.
					// Nonzero selection opens state 9, zero opens state 10.
					GameFlow.selection = score;
					score = 0;
					GameScreen.screenMode = 0;
					if (GameFlow.selection != 0) {
						canvas.flow.menuFlag = true;
						canvas.setFont(GameFlow.fontFrames);
						canvas.flow.highScores.startEntry(GameFlow.selection);
						canvas.flow.state = 9;
						clearSprites();
						RowRenderer.loadSprites();
					} else {
						canvas.flow.menuFlag = true;
						canvas.flow.state = 10;
						clearSprites();
						RowRenderer.loadSprites();
					}
					menuOpen = false;
					confirmPending = false;
				}
				break;
			default:
				return;
			}
			// A row only acts once no dialog is showing and the menu has fully slid out to two
			// thirds of the width, for example 117 px on a screen 176 px wide.
			if (inSubMenu || confirmPending
					|| slideOffset < ((GameScreen.screenWidth << 1) / 3)) {
				return;
			}
			switch (canvas.flow.step) {
			// Row 39 resumes play, 40 toggles sound (sound 3 plays when it is turned on), 41 opens
			// the text of state 11, and 42 opens dialog 53 as the sub menu.
			case 39:
				menuOpen = false;
				confirmPending = false;
				inSubMenu = false;
				return;
			case 40:
				GameScreen.soundEnabled = !GameScreen.soundEnabled;
				if (GameScreen.soundEnabled) {
					GameScreen.playSound(3);
				} else {
					GameScreen.stopSound();
				}
				return;
			case 41:
				GameScreen.screenMode = 0;
				canvas.flow.state = 11;
				canvas.flow.prepareDialog();
				canvas.flow.dialog
						.show(GameFlow.loadText(BloonsMIDlet.forcedLocale),
								canvas.flow.messageY);
				return;
			case 42:
				Config.tutorialStep = 0;
				inSubMenu = true;
				canvas.flow.prepareDialog();
				canvas.flow.dialog.show(53,
						(GameScreen.screenWidth << 1) / 3,
						canvas.flow.messageY);
				return;
			default:
				return;
			}
		}
		if (this.round != null) {
			// Every release outside the menu reaches the round before the checks below.
			round.onKeyReleased(key);
			if (paused) {
				// In the paused bonus state, keys 8 and 21 save the high scores and open the menu
				// straight into the confirm dialog 38.
				if (key == 8 || key == 21) {
					GameScreen.stopSound();
					canvas.flow.highScores.save();
					Config.clearLevelDone();
					showBonus = false;
					paused = false;
					Config.tutorialStep = 0;
					confirmPending = true;
					menuOpen = true;
					// Dialog box
					canvas.flow.prepareDialog();
					canvas.flow.dialog.show(
							38,
							(GameScreen.screenWidth << 1) / 3,
							canvas.flow.messageY);
				}
				return;
			}
			switch (key) {
			case 8:
			case 21:
			case 27:
				if (Config.isLevelDone()) {
					// At level 5128 the demo ends in state 18, with dialog 58 or 59 chosen by
					// demoUrlSet; otherwise the next level is loaded and paused with its banner
					// reset.
					if (BloonsMIDlet.demoMode && levelNumber == 5128) {
						GameFlow.selection = 0;
						score = 0;
						clearSprites();
						RowRenderer.loadSprites();
						GameScreen.screenMode = 0;
						canvas.flow.state = 18;
						canvas.flow.prepareDialog();
						if (BloonsMIDlet.demoUrlSet) {
							canvas.flow.dialog.show(
									58,
									(GameScreen.screenWidth - (canvas.flow.padding * 4)),
									canvas.flow.messageY);
						} else {
							canvas.flow.dialog.show(
									59,
									(GameScreen.screenWidth - (canvas.flow.padding * 4)),
									canvas.flow.messageY);
						}
						menuOpen = false;
						inSubMenu = false;
						confirmPending = false;
					} else {
						nextLevel();
						round.update();
						Config.setPaused(true);
						textX = GameScreen.screenWidth;
						retryCount = 0;
						GameScreen.stopSound();
					}
					canvas.flow.highScores.save();
					return;
				}
				if (key == 27) {
					if ((Config.tutorialStep == 0)
							&& (!Config.isLevelFailed()) && !Config.isPaused()
							&& (key != 8) && !Config.demoMode) {
						// slideOffset 0 makes the menu slide in from the left, with row 39
						// highlighted.
						menuOpen = true;
						GameScreen.stopSound();
						slideOffset = 0;
						canvas.flow.step = 39;
					}
					return;
				}
				break;
			case 29:
				if (Config.isPaused()) {
					return;
				}
				// Key 29 replays the level after a win, and after a failure once the text has
				// reached the left edge; it is ignored while paused.
				if (Config.isLevelDone()) {
					GameScreen.stopSound();
					resetLevel();
					canvas.flow.highScores.save();
				} else if (Config.isLevelFailed()) {
					// A retry is accepted only after the text has reached the left edge.
					if (textX <= 0) {
						GameScreen.stopSound();
						resetLevel();
						canvas.flow.highScores.save();
					}
				} else {
					GameScreen.stopSound();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles key presses: keys 10 and 3 add or remove a dart only when the cheat is active and
	 * not in demo mode, and every press is then passed to the round.
	 */
	public final void keyPressed(byte key) {
		if (menuOpen || paused) {
			return;
		}
		switch (key) {
		case 10:
			if (!Config.demoMode && GameFlow.cheatActive) {
				level.darts++;
			}
			break;
		case 3:
			// darts is never lowered below 1.
			if ((level.darts > 1) && !Config.demoMode && GameFlow.cheatActive) {
				level.darts--;
			}
			break;
		default:
			break;
		}
		if (this.round != null) {
			if (key == 29) {
				GameScreen.stopSound();
				if (!Config.isLevelDone()) {
					round.onKeyPressed(key);
				} else if (level.percent != 100) {
					round.onKeyPressed(key);
				} else {
					round.onKeyPressed(key);
				}
			} else {
				round.onKeyPressed(key);
			}
		}
	}

	public final Sprite getLevel() {
		return level;
	}

	/**
	 * Visible width of the slide menu; onKey sets it to 0 when the menu opens, and drawSlideMenu
	 * grows it up to two thirds of the screen width.
	 */
	int slideOffset = 0;
	private int rowHeight = 0;

	private void drawSlideMenu(Graphics g) {
		String label;
		int yPos;
		int x = GameScreen.centerX >> 2;
		canvas.setFont(GameFlow.fontFrames);
		rowHeight = canvas.getFontHeight() + 4;
		long time = System.currentTimeMillis();
		// The menu grows 30 px on each frame drawn more than 50 ms after blinkTime; on a screen
		// 176 px wide it goes 30, 60, 90, then is capped at 117.
		if (time - blinkTime > (blinkInterval >> 1)) {
			slideOffset += 30;
		}
		if (slideOffset > ((GameScreen.screenWidth << 1) / 3)) {
			slideOffset = ((GameScreen.screenWidth << 1) / 3);
		}
		// Text x is menuX + slideOffset, so the text slides out with the panel; fully out on a
		// screen 176 px wide, that is -126 + 117 = -9, and the rows start at -9 + 44 / 4 = 2.
		int menuX = -((GameScreen.screenWidth << 1) / 3) - 9;
		// The panel is six rows tall and ends one row above the bottom of the screen.
		yPos = GameScreen.screenHeight - 6 * rowHeight - rowHeight;
		g.setColor(0);
		BaseCanvas.fillPanel(g, 1, yPos, slideOffset + 8, rowHeight * 6, 8, 8);
		g.setColor(0xffffff);
		BaseCanvas.fillPanel(g, 3, yPos + 2, slideOffset + 8 - 4, rowHeight * 6 - 4, 4, 4);
		int textstart = 0;
		int textOffset;
		yPos = yPos + (rowHeight >> 1);
		label = canvas.getString(67);
		textstart = menuX + slideOffset;
		// The title (string 67) is centred in the visible width and underlined 2 px below its font
		// line.
		textOffset = (slideOffset >> 1) - (canvas.getStringWidth(label) >> 1);
		canvas.drawText(g, label, (textstart + textOffset), yPos, GameScreen.leftAnchor);
		g.setColor(0);
		BaseCanvas.drawHLine(g, yPos + canvas.getFontHeight() + 2, slideOffset, yPos + canvas.getFontHeight() + 2);
		yPos = yPos + rowHeight;
		int step = 0;
		// Strings 39 to 42 are the four menu rows. Their position follows step 0 to 3, and
		// canvas.flow.step always holds one of these ids while the menu is in use.
		for (int i = 39; i <= 42; i++, step++) {
			if (canvas.flow.step == i) {
				// The selected row gets a pink fill and the hudFrames[0] marker to the right of
				// its text.
				g.setColor(0xfbddda);
				g.fillRect(3, yPos + (rowHeight * step), slideOffset + 8 - 4,
						rowHeight);
				label = canvas.getString(i);
				// Row 40 appends string 61 or 63, depending on whether sound is enabled.
				if (canvas.flow.step == 40) {
					if (GameScreen.soundEnabled) {
						label += canvas.getString(61);
					} else {
						label += canvas.getString(63);
					}
				}
				GameFlow.hudFrames[0]
						.paint(
								g,
								textstart
										+ x
										+ (canvas
												.getStringWidth(label) + GameFlow
												.hudFrames[0].getWidthFor(0)),
								yPos + (rowHeight * step) + ((rowHeight >> 1)
										- (GameFlow.hudFrames[0]
												.getHeightFor(0) >> 1)), 0);
				canvas.drawText(g, label, textstart + x, yPos
						+ (rowHeight * step)
						+ ((rowHeight >> 1) - (canvas
								.getFontHeight() >> 1)), GameScreen.leftAnchor);
			} else {
				label = canvas.getString(i);
				if (i == 40) {
					if (GameScreen.soundEnabled) {
						label += canvas.getString(61);
					} else {
						label += canvas.getString(63);
					}
				}
				canvas.drawText(g, label, textstart + x, yPos
						+ (rowHeight * step)
						+ ((rowHeight >> 1) - (canvas
								.getFontHeight() >> 1)), GameScreen.leftAnchor);
				// The hint (string 4) appears at the bottom left only after the menu has fully
				// slid out.
				if (slideOffset >= ((GameScreen.screenWidth << 1) / 3)) {
					label = canvas
							.getString(4);
					canvas.drawText(g, label, 2,
							GameScreen.screenHeight, GameScreen.bottomAnchor);
				}
			}
		}
	}

	/**
	 * Nulls all four sets so that the next loadResources call loads them again; this is called
	 * when leaving play for the menus.
	 */
	public static void clearSprites() {
		tileSprites = null;
		tipSprites = null;
		baseSprites = null;
		frameSprites = null;
	}
}
