import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {

	public boolean busy = false;

	static final int ACTION_KNOCK_DOWN = 101;

	static final int ACTION_DIE = 102;

	static final int ACTION_BACK_LEFT = 104;

	static final int ACTION_HURT = 105;

	static final int ACTION_STAND = 106;

	static final int ACTION_BACK_RIGHT = 108;

	static final int ACTION_COMBO = 109;

	static final int UNIT = 1;

	public byte[] actionChances;

	public int health = 100;

	public byte type;

	public int posX;

	public int posY;

	private int velX;

	private int velY;

	private int drawX;

	private int drawY;

	public int z;

	public int zStep;

	public boolean dead;

	public int[] bounds;

	public boolean recentlyHit = false;

	public boolean visible = true;

	public boolean facingLeft = true;

	private boolean reverseFlag;

	public boolean ready = false;

	public boolean alive = true;

	public boolean stunned = false;

	public Image[] images;

	static final int IMG_BODY = 0;

	static final int IMG_EFFECT = 1;

	static final int IMG_SHADOW = 2;

	public int[] frameOffsetX;

	public byte[][] frameMetrics;

	static final int METRIC_WIDTH = 0;

	static final int METRIC_X = 1;

	static final int METRIC_FRAME_INDEX = 2;

	static final int METRIC_SHADOW_INDEX = 3;

	static final int METRIC_OFFSET_X = 4;

	static final int METRIC_OFFSET_Y = 5;

	public int[] shadowOffsets;

	public byte[] shadowWidths;

	public int[] effectOffsets;

	public byte[][] effectMetrics;

	static final int HEIGHT_BODY = 0;

	static final int HEIGHT_EFFECT = 1;

	static final int HEIGHT_SHADOW = 2;

	public byte[] imageHeights;

	public byte[][] animation;

	public int animCount;

	private int animState;

	private boolean attacking = false;

	private int animFrame;

	private int currentFrame;

	public int cooldown = 0;

	public int nextAction;

	public int moveStep;

	public byte[][] hitboxes;

	public int attackWait;

	public int moveCount;

	private int tickCounter;

	static final int STATE_IDLE_LEFT = 0;

	static final int STATE_IDLE_RIGHT = 1;

	static final int STATE_WALK_LEFT = 2;

	static final int STATE_WALK_RIGHT = 3;

	static final int STATE_ATTACK_LEFT = 4;

	static final int STATE_ATTACK_RIGHT = 5;

	static final int STATE_HURT_LEFT = 6;

	static final int STATE_HURT_RIGHT = 7;

	static final int STATE_KNOCKED_LEFT = 8;

	static final int STATE_KNOCKED_RIGHT = 9;

	static final int STATE_DYING_LEFT = 10;

	static final int STATE_DYING_RIGHT = 11;

	static final int STATE_COMBO_LEFT = 12;

	static final int STATE_COMBO_RIGHT = 13;

	static final int STATE_PROTECT_LEFT = 14;

	static final int STATE_PROTECT_RIGHT = 15;

	static final int STATE_RUN_LEFT = 16;

	static final int STATE_RUN_RIGHT = 17;

	private long lastActionTime;

	public Actor(final Image[] images, final byte[][] metrics, final int[] offsets, final byte[] heights, final byte[][] anim) {
		this.images = images;
		this.frameMetrics = metrics;
		this.frameOffsetX = offsets;
		this.imageHeights = heights;
		this.animation = anim;
		this.animCount = anim.length;
	}

	/**
	 * Copies references only, so image and metric arrays stay shared with other. bounds is not
	 * copied and must be set before any update or shiftX call.
	 */
	public Actor(final Actor other) {
		this.images = other.images;
		this.frameMetrics = other.frameMetrics;
		this.imageHeights = other.imageHeights;
		this.frameOffsetX = other.frameOffsetX;
		this.animation = other.animation;
		this.animCount = other.animCount;
		this.shadowWidths = other.shadowWidths;
		this.shadowOffsets = other.shadowOffsets;
		this.effectMetrics = other.effectMetrics;
		this.effectOffsets = other.effectOffsets;
		this.hitboxes = other.hitboxes;
	}

	public final void setShadow(final byte[] shadowWidths, final int[] shadowOffsets) {
		this.shadowWidths = shadowWidths;
		this.shadowOffsets = shadowOffsets;
	}

	public final void setEffects(final byte[][] effectMetrics, final int[] effectOffsets) {
		this.effectMetrics = effectMetrics;
		this.effectOffsets = effectOffsets;
	}

	/**
	 * Adds amount to health, so damage comes in as a negative value. Ignored while stunned, dead
	 * or in states 12 to 15. An amount of 0 or less also stuns, which blocks further hits until
	 * advanceAnimation clears it at the end of a sequence. Reaching 0 clamps health, clears alive
	 * and plays ACTION_DIE instead of action.
	 */
	public final void applyDamage(final int amount, final int action) {
		if (this.stunned || this.dead || (this.animState > 11 && this.animState < 16)) {
			return;
		}

		this.health += amount;
		if (amount <= 0) {
			this.stunned = true;
		}

		if (this.health <= 0) {
			this.health = 0;
			this.alive = false;
			this.triggerAction(Actor.ACTION_DIE);
		} else {
			this.triggerAction(action);
		}
	}

	/**
	 * A nonzero z sets the height above the ground (below it, if negative). Actors with type above
	 * 1 are also marked dead, so draw skips them and isOffScreen reports them as off screen.
	 */
	public final void setPosition(final int x, final int y, final int z) {
		this.posX = x;
		this.posY = y;
		if (z != 0) {
			this.z = z;
			if (this.type > 1) {
				this.dead = true;
			}
		}
	}

	public void setAnimation(final int state) {
		if (this.animation[state].length == 0) {
			this.startAnimation(0, 0, this.facingLeft ? Actor.STATE_IDLE_LEFT : Actor.STATE_IDLE_RIGHT, -1);
		} else {
			this.animState = state;
		}
		this.animFrame = 0;
		this.currentFrame = this.animation[this.animState][this.animFrame];
	}

	public final void draw(final Graphics g) {
		if (!this.visible || this.currentFrame < 0 || this.dead) {
			return;
		}

		// Resets the clip left by the previous drawing, so the ground ellipse is not cut off. The
		// ellipse is as wide as the frame, 5 pixels high and centred on posX.
		g.setClip(0, 0, 176, 208);
		g.setColor(0);

		g.fillArc(this.posX - (this.frameMetrics[Actor.METRIC_WIDTH][this.currentFrame] >> 1), this.posY - 4,
				this.frameMetrics[Actor.METRIC_WIDTH][this.currentFrame], 5, 0, 360);
		// Rows 0 and 1 of frameMetrics hold the frame width and x offset. Items (type 9) instead
		// centre the frame on posX.
		this.drawX = this.posX + (this.type == 9 ? -(this.frameMetrics[Actor.METRIC_WIDTH][this.currentFrame] >> 1)
						: this.frameMetrics[Actor.METRIC_X][this.currentFrame]);
		this.drawY = this.posY - this.getBobOffset();

		// The image is drawn z higher, so the clip top moves up by the same amount.
		// Height 40 and z 8 clip from drawY-48 to drawY-8, which is exactly the lifted
		// image.
		final int height = this.imageHeights[Actor.HEIGHT_BODY] + (this.z > 0 ? this.z : 0);
		g.setClip(this.drawX, this.drawY - height, this.frameMetrics[Actor.METRIC_WIDTH][this.currentFrame],
				this.imageHeights[Actor.HEIGHT_BODY]);
		// The whole strip is drawn, shifted left by this frame's offset; the clip leaves only this
		// frame visible.
		g.drawImage(this.images[Actor.IMG_BODY], this.drawX - this.frameOffsetX[this.currentFrame], this.drawY
						- this.z, Graphics.BOTTOM | Graphics.LEFT);

		// Drawn only after setShadow. Row 3 picks the strip entry, and rows 4 and 5 give its
		// offset from the actor.
		if (this.shadowWidths != null) {
			final byte shadowIdx = this.frameMetrics[METRIC_SHADOW_INDEX][this.currentFrame];
			this.drawX = this.posX + this.frameMetrics[Actor.METRIC_OFFSET_X][this.currentFrame];
			this.drawY = this.posY + this.frameMetrics[Actor.METRIC_OFFSET_Y][this.currentFrame];
			g.setClip(this.drawX, this.drawY - (this.z > 0 ? this.z : 0), this.shadowWidths[shadowIdx],
					this.imageHeights[Actor.HEIGHT_SHADOW]);
			g.drawImage(this.images[Actor.IMG_SHADOW], this.drawX - this.shadowOffsets[shadowIdx], this.drawY
							- this.z, Graphics.TOP | Graphics.LEFT);
		}

		if (this.effectMetrics == null) {
			return;
		}
		// A negative index means no effect. Otherwise up to two consecutive effect entries are
		// drawn, stopping early at one with width 0 or less. Row 2 of effectMetrics serves as the
		// y offset here.
		int effectIdx = this.frameMetrics[Actor.METRIC_FRAME_INDEX][this.currentFrame];
		if (effectIdx > -1) {
			int count = 2;
			while (count-- > 0) {
				if (this.effectMetrics[METRIC_WIDTH][effectIdx] <= 0) {
					break;
				}
				this.drawX = this.posX + this.effectMetrics[METRIC_X][effectIdx];
				this.drawY = this.posY + this.effectMetrics[METRIC_FRAME_INDEX][effectIdx];
				g.setClip(this.drawX, this.drawY - (this.z > 0 ? this.z : 0), this.effectMetrics[METRIC_WIDTH][effectIdx], this.imageHeights[HEIGHT_EFFECT]);
				g.drawImage(this.images[IMG_EFFECT], this.drawX - this.effectOffsets[effectIdx], this.drawY - this.z, Graphics.TOP | Graphics.LEFT);

				effectIdx++;
			}
		}
	}

	/**
	 * Moves the player-controlled actor; returns the amount by which the view has to scroll.
	 */
	public int updatePlayer(final Actor[] others) {
		if (this.isOffScreen()) {
			return 0;
		}

		this.advanceAnimation();
		// While in the air the actor does not move and KEY_0 (protect) is retriggered every tick.
		// initPending (the landing) is set only when z drops below 0, not when it reaches exactly 0.
		if (this.z > 0) {
			if ((this.z -= this.zStep) < 0) {
				this.z = 0;
				BattleCanvas.initPending = true;
			}

			this.triggerAction(BattleCanvas.KEY_0);
			return 0;
		}

		int scroll = 0;
		// isMovementBlocked is true whenever velX is 0, so this block only runs for horizontal
		// motion.
		if (!this.isMovementBlocked() && !this.collidesWithOthers(others, this.posX + this.velX, this.posY)) {
			if (this.velX < 0) {
				// A step that would pass bounds[0] is dropped entirely, not clamped.
				if (this.posX + this.velX >= this.bounds[0]) {
					this.posX += this.velX;
				}
			} else if (!BattleCanvas.waveReached && BattleCanvas.nearestEnemyX + 50 >= this.velX) {
				// keep the actor at the middle of the view and scroll the level instead
				final int center = BattleCanvas.screenWidth >> 1;
				// Right of centre, the actor is pulled back by velX - 1 while the level scrolls.
				// With centre 88, posX 90 and velX 4, the step of 3 overshoots to 87 and is cut to
				// 2, leaving posX 88 and a return of -6.
				if (this.posX > center) {
					int step = this.velX - 1;
					this.posX -= step;
					if (this.posX < center) {
						step -= center - this.posX;
						this.posX = center;
					}
					scroll = -(this.velX + step);
				} else {
					// Left of centre the actor walks, and only the part past the centre scrolls.
					// posX 86, velX 4 and centre 88 give posX 88 and a return of -2.
					this.posX += this.velX;
					if (this.posX > center) {
						scroll = center - this.posX;
						this.posX = center;
					}
				}
			} else if (this.posX + this.velX <= this.bounds[2]) {
				// With scrolling locked, or velX above nearestEnemyX + 50, the actor walks and
				// stops short of bounds[2].
				this.posX += this.velX;
			}
		}

		// A vertical step is undone when it leaves bounds[1]..bounds[3] or touches another actor.
		if (this.velY != 0) {
			this.posY += this.velY;

			if (this.posY < this.bounds[1] || this.posY > this.bounds[3]
					|| this.collidesWithOthers(others, this.posX, this.posY)) {
				this.posY -= this.velY;
			}
		}

		// recentlyHit lasts 200 ms after the time stored by endAction.
		if (this.recentlyHit && System.currentTimeMillis() - this.lastActionTime > 200) {
			this.recentlyHit = false;
		}
		return scroll;
	}

	/**
	 * Per-tick update for an item, whose states are 0 and 1 standing (1 loops its frames), 2 to 4
	 * breaking and 5 to 8 the four pickups. Returns 0, except when a breaking sequence ends with
	 * nextAction outside 5 to 8; health is then zeroed and nextAction returned.
	 */
	public int updateBehavior(final Actor opponent) {
		if (this.posX < -50) {
			this.visible = false;
			this.alive = false;
		}
		if (this.isOffScreen()) {
			return 0;
		}
		if (this.health <= 0) {
			this.visible = false;
			this.alive = false;
		}
		switch (this.animState) {
			case 0:
				if (!this.alive) {
					this.setAnimation(this.facingLeft ? 2 : 3);
				}
				break;
			case 1:
				if (!this.alive) {
					this.setAnimation(4);
					break;
				}
				if (this.animFrame >= this.animation[this.animState].length) {
					this.animFrame = 0;
				}
				this.currentFrame = this.animation[this.animState][this.animFrame];
				++this.animFrame;
				break;
			case 2:
			case 3:
			case 4:
				if (this.animFrame >= this.animation[this.animState].length) {
					switch (this.nextAction) {
						case 5:
						case 6:
						case 7:
						case 8:
							// Pickup 5 starts at -4 and climbs by zStep >> 2 = 1 per tick,
							// so it is back at 0 after four ticks. The other three start at 16 and
							// count down by 4.
							this.zStep = 4;
							this.z = this.nextAction == 5 ? -4 : 16;
							this.setAnimation(this.nextAction);
							break;
						default:
							this.health = 0;
							return this.nextAction;
					}
				}
				this.currentFrame = this.animation[this.animState][this.animFrame];
				++this.animFrame;
				break;
		}

		// When a positive z drops below 0, an opponent standing inside hitbox 0 loses 5 health
		// through ACTION_HURT.
		if (this.z > 0) {
			if ((this.z -= this.zStep) < 0) {
				if (this.animState == 1 || this.nextAction < 0 || this.nextAction > 9) {
					this.setAnimation(this.animState == 1 ? 4 : 2);
				}
				this.z = 0;
				if (this.collidesWith(0, opponent)) {
					opponent.applyDamage(-5, Actor.ACTION_HURT);
				}
			}
		} else if (this.z < 0 && (this.z += this.zStep >> 2) > 0) {
			this.z = 0;
		}

		return 0;
	}

	/**
	 * Same bounded movement as updatePlayer, without scrolling. While z is positive the actor
	 * only retriggers KEY_5 (attack); while it is negative the actor does not move at all.
	 */
	public void updatePhysics(final Actor[] others) {
		if (this.isOffScreen()) {
			return;
		}

		this.advanceAnimation();
		if (this.z > 0) {
			if ((this.z -= this.zStep) < 0) {
				this.z = 0;
			}

			this.triggerAction(BattleCanvas.KEY_5);
			return;
		}

		if (this.z < 0) {
			if ((this.z += this.zStep >> 2) > 0) {
				this.z = 0;
			}
			return;
		}

		if (!this.isMovementBlocked()) {
			this.posX += this.velX;

			if (this.posX < this.bounds[0] || this.posX > this.bounds[2]
					|| this.collidesWithOthers(others, this.posX, this.posY)) {
				this.posX -= this.velX;
			}
		}

		if (this.velY != 0) {
			this.posY += this.velY;

			if (this.posY < this.bounds[1] || this.posY > this.bounds[3]
					|| this.collidesWithOthers(others, this.posX, this.posY)) {
				this.posY -= this.velY;
			}
		}

		if (this.attackWait > 0) {
			--this.attackWait;
		}
		if (this.velX != 0 || this.velY != 0) {
			++this.moveCount;
		}
	}

	/**
	 * Runs after advanceAnimation, so animFrame is one past the shown frame. Attacks move only at
	 * 3 and 4, and 5 zeroes velX, then falls through to blocked. Combos move at 3, 4, 11 and 12
	 * and stop at 13.
	 */
	private boolean isMovementBlocked() {
		if (this.velX != 0) {
			switch (this.animState) {
				case Actor.STATE_ATTACK_LEFT:
				case Actor.STATE_ATTACK_RIGHT:
					switch (this.animFrame) {
						case 3:
						case 4:
							return false;
						case 5:
							this.velX = 0;
						default:
							return true;
					}
				case Actor.STATE_COMBO_LEFT:
				case Actor.STATE_COMBO_RIGHT:
					switch (this.animFrame) {
						case 3:
						case 4:
						case 11:
						case 12:
							return false;
						case 13:
							this.velX = 0;
						default:
							return true;
					}
				default:
					return false;
			}
		}
		return true;
	}

	/**
	 * Actors with type below 2 refuse a shift that would leave bounds[0]..bounds[2]; others are
	 * always shifted.
	 */
	public final void shiftX(final int dx) {
		this.posX += dx;
		if (this.type < 2) {
			if (this.posX < this.bounds[0] || this.posX > this.bounds[2]) {
				this.posX -= dx;
			}
		}
	}

	/**
	 * Entries 0 and 5 of a row give an inclusive frame range. Searching from the end makes later
	 * rows win on overlap. Returns -1 when none matches.
	 */
	public final int findHitboxIndex() {
		int i = this.hitboxes.length - 1;
		while (i >= 0) {
			if (this.currentFrame >= this.hitboxes[i][0] && this.currentFrame <= this.hitboxes[i][5]) {
				return i;
			}
			--i;
		}
		return -1;
	}

	/**
	 * Exclusive running total: {3, 5, 2} gives {0, 3, 8}. The last value is never added, and an
	 * empty input gives an empty array.
	 */
	static int[] prefixSums(final byte[] values) {
		final int length = values.length;
		final int[] result = new int[length];
		for (int i = 1; i < length; ++i) {
			result[i] = result[i - 1] + values[i - 1];
		}
		return result;
	}

	/**
	 * A negative currentFrame falls back to the previous frame of the sequence, which needs
	 * animFrame of at least 1. Items (type 9) use frame 0 instead.
	 */
	public int getFrameWidth() {
		final int frameIdx = this.currentFrame < 0 ? (this.type == 9 ? 0 : this.animation[this.animState][this.animFrame - 1]) : this.currentFrame;
		return this.frameMetrics[Actor.METRIC_WIDTH][frameIdx];
	}

	/**
	 * Tests whether other's position lies inside this hitbox, edges included. Without hitboxes, or
	 * with a negative index, width 20 gives posX-10 to posX+10 and posY-4 to posY+4.
	 */
	public boolean collidesWith(final int index, final Actor other) {
		final int otherX = other.posX;
		final int otherY = other.posY;

		final boolean rangeXCheck;
		final boolean rangeYCheck;
		final byte[] hitbox;
		if (this.hitboxes == null || index < 0) {
			final int frameWidth = this.getFrameWidth();
			hitbox = new byte[]{0, (byte) (-frameWidth / 2), -4, (byte) frameWidth, 8};
		} else {
			hitbox = this.hitboxes[index];
		}

		// hitbox layout: [1] x offset, [2] y offset, [3] width, [4] height
		rangeXCheck = otherX >= hitbox[1] + this.posX && otherX <= hitbox[1] + hitbox[3] + this.posX;
		rangeYCheck = otherY >= hitbox[2] + this.posY && otherY <= hitbox[2] + hitbox[4] + this.posY;
		// A hit while off the ground clears dead but still reports no contact.
		if (rangeXCheck && rangeYCheck) {
			if (this.z != 0) {
				this.dead = false;
				return false;
			}
			if (this.dead) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * When not alive, the frame steps every second tick and the actor is hidden after the last
	 * frame.
	 */
	private void advanceAnimation() {
		if (!this.alive) {
			if (0 == (++this.tickCounter & 1)) {
				++this.animFrame;
			}

			if (this.animFrame >= this.animation[this.animState].length) {
				this.attacking = false;
				this.visible = false;
			} else {
				this.currentFrame = this.animation[this.animState][this.animFrame];
			}
			return;
		}

		boolean resetRequired = false;
		// At the end of a sequence the frame wraps to 0. A pending cooldown is spent first. A
		// busy, non-attacking actor keeps looping except in states 12 and 13. Otherwise busy,
		// attacking and stunned clear, and any state above 1 returns to standing.
		if (this.animFrame >= this.animation[this.animState].length) {
			if (this.cooldown > 0 && this.type < 2) {
				--this.cooldown;
			} else if (!this.attacking && this.busy) {
				if (Actor.STATE_COMBO_LEFT == this.animState || Actor.STATE_COMBO_RIGHT == this.animState) {
					resetRequired = true;
				}
			} else {
				this.attacking = false;
				this.busy = false;
				this.stunned = false;
				if (this.animState > 1) {
					resetRequired = true;
				}
			}
			this.animFrame = 0;
		}

		// A walk stops after frame 2 once busy is cleared. A run goes back to a walk step when
		// cooldown reaches 0. Any other state drops a leftover cooldown.
		if (this.type < 2) {
			switch (this.animState) {
				case Actor.STATE_WALK_LEFT:
				case Actor.STATE_WALK_RIGHT:
					if (!this.busy) {
						if (this.animFrame > 2) {
							resetRequired = true;
						}
					}
					break;
				case Actor.STATE_COMBO_LEFT:
				case Actor.STATE_COMBO_RIGHT:
					if (this.animFrame > 0) {
						if (!this.recentlyHit) {
							if (this.currentFrame != this.animation[this.animState][this.animFrame]) {
								this.attacking = false;
							}
						}
					}
					break;
				case Actor.STATE_RUN_LEFT:
				case Actor.STATE_RUN_RIGHT:
					if (this.cooldown == 0) {
						this.startAnimation(this.facingLeft ? -this.moveStep : this.moveStep, 0,
								this.facingLeft ? Actor.STATE_WALK_LEFT : Actor.STATE_WALK_RIGHT, 0);
					}
					break;
				default:
					if (this.cooldown > 0) {
						this.cooldown = 0;
					}
			}
		}

		if (resetRequired) {
			this.startAnimation(0, 0, this.facingLeft ? Actor.STATE_IDLE_LEFT : Actor.STATE_IDLE_RIGHT, -1);
		}

		this.currentFrame = this.animation[this.animState][this.animFrame];
		++this.animFrame;
	}

	public final boolean isVisible() {
		return this.visible && !this.stunned;
	}

	public final boolean canAct() {
		return !this.dead && this.z == 0 && this.alive;
	}

	/**
	 * Also updates visible: leaving the x bounds hides the actor and coming back shows it again. A
	 * dead actor counts as off screen.
	 */
	private boolean isOffScreen() {
		if (!this.alive && !this.visible) {
			return true;
		}

		if (this.posX < this.bounds[0] || this.posX > this.bounds[2]) {
			if (this.visible) {
				this.visible = false;
			}
			return true;
		}

		if (!this.visible) {
			this.visible = true;
		}
		if (!this.visible || this.dead) {
			return true;
		}

		return false;
	}

	/**
	 * A negative frameIdx or a new state restarts at frame 0; otherwise the sequence continues at
	 * frameIdx. For type below 2, a repeated horizontal step within 200 ms of endAction doubles
	 * velX and starts a run with cooldown 3.
	 */
	private void startAnimation(final int velX, final int velY, final int animState, final int frameIdx) {
		this.velX = velX;
		this.velY = velY;

		if (frameIdx <= -1 || this.animState != animState) {
			this.setAnimation(animState);
		} else {
			if (this.type < 2 && velY == 0) {
				if (System.currentTimeMillis() - this.lastActionTime < 200) {
					this.velX <<= 1;
					this.cooldown = 3;
					this.setAnimation(this.facingLeft ? Actor.STATE_RUN_LEFT : Actor.STATE_RUN_RIGHT);
					return;
				}
			}
			this.animFrame = frameIdx;
		}
	}

	/**
	 * Offset is 0 from tick 1, rises by 5 per tick to 25 at ticks 6 and 7, falls back to 0 at tick
	 * 12 and is 5 at tick 13. Tick 0 gives -5.
	 */
	private int getBobOffset() {
		if (this.alive || this.type == 9) {
			return 0;
		}
		int level = 0;
		if (this.tickCounter < 7) {
			level = this.tickCounter - 1;
		} else if (this.tickCounter < 13) {
			level = 12 - this.tickCounter;
		} else if (this.tickCounter < 14) {
			level = 1;
		} else if (this.tickCounter == 15 || this.tickCounter == 19) {
			++this.tickCounter;
		}

		return level * 5;
	}

	/**
	 * Invisible actors are skipped. Overlap means less than 4 apart vertically and less than half
	 * the summed widths horizontally: widths 20 and 30 allow up to 24. The scan stops at the first
	 * overlap with a dead or airborne actor, which never blocks.
	 */
	private boolean collidesWithOthers(final Actor[] others, final int x, final int y) {
		for (int idx = others.length - 1; idx >= 0; --idx) {
			if (!others[idx].visible) {
				continue;
			}
			final Actor other = others[idx];
			if (other.posY - y < 4 && y - other.posY < 4) {
				final int combinedRange = (this.getFrameWidth() + other.getFrameWidth()) >> 1;
				if (other.posX - x < combinedRange && x - other.posX < combinedRange) {
					if (other.dead || other.z > 0) {
						if (this.type < 2) {
							other.dead = false;
						}
						return false;
					}
					// Only states below 5 block. Mode below 2 consumes the rest: 7 heals 70, 8
					// heals 30, 5 scores 500 and 6 scores 100. States 7 and 5 set their amount and
					// fall through, where the 0 test keeps it. Any state from 5 up ends with
					// health 0.
					if (other.animState < 5) {
						return true;
					}
					if (this.type < 2) {
						other.health = 0;
						switch (other.animState) {
							default:
								break;
							case 7:
								other.health = 70;
							case 8:
								if (other.health == 0) {
									other.health = 30;
								}
								this.health += other.health;
								BattleCanvas.floatTimers[4][1] += other.health;
								BattleCanvas.floatTimers[4][0] = BattleCanvas.FLOAT_DURATION;
								break;
							case 5:
								other.health = 500;
							case 6:
								if (other.health == 0) {
									other.health = 100;
								}
								BattleCanvas.totalScore += other.health;
								BattleCanvas.floatTimers[3][1] += other.health;
								BattleCanvas.floatTimers[3][0] = BattleCanvas.FLOAT_DURATION;
								break;
						}
						other.health = 0;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Invisible actors ignore all actions. While attacking, only ACTION_KNOCK_DOWN, ACTION_DIE and
	 * ACTION_HURT get through, and only in states 4 and 5. When not attacking, KEY_5 is ignored in
	 * states 12 and 13.
	 */
	public final void triggerAction(final int action) {
		if (!this.visible) {
			return;
		}

		if (this.attacking) {
			switch (action) {
				case Actor.ACTION_KNOCK_DOWN:
				case Actor.ACTION_DIE:
				case Actor.ACTION_HURT:
					if (this.animState >= 4 && this.animState <= 5)
						break;
				default:
					return;
			}
		} else {
			if (action == BattleCanvas.KEY_5) {
				switch (this.animState) {
					case Actor.STATE_COMBO_LEFT:
					case Actor.STATE_COMBO_RIGHT:
						return;
				}
			}
		}

		this.busy = true;
		this.reverseFlag = false;
		// Codes come in pairs that share one branch; the first of each pair sets reverseFlag and
		// falls through to the second.
		switch (action) {
			case BattleCanvas.KEY_UP:
			case BattleCanvas.KEY_2:
				this.reverseFlag = true;
			case BattleCanvas.KEY_DOWN:
			case BattleCanvas.KEY_8:
				this.startAnimation(0, this.reverseFlag ? -this.moveStep : this.moveStep,
						this.facingLeft ? Actor.STATE_WALK_LEFT : Actor.STATE_WALK_RIGHT, this.animFrame);
				break;
			case BattleCanvas.KEY_LEFT:
			case BattleCanvas.KEY_4:
				this.reverseFlag = true;
			case BattleCanvas.KEY_RIGHT:
			case BattleCanvas.KEY_6:
				this.facingLeft = this.reverseFlag;
				this.startAnimation(this.reverseFlag ? -this.moveStep : this.moveStep, 0,
						this.facingLeft ? Actor.STATE_WALK_LEFT : Actor.STATE_WALK_RIGHT, this.animFrame);
				break;
			case BattleCanvas.KEY_FIRE:
			case BattleCanvas.KEY_5:
				this.attackWait = 30;
				this.attacking = true;
				int animIndex = 0;
				if (this.type < 2 && this.recentlyHit) {
					animIndex = this.facingLeft ? Actor.STATE_COMBO_LEFT : Actor.STATE_COMBO_RIGHT;
				} else {
					animIndex = this.facingLeft ? Actor.STATE_ATTACK_LEFT : Actor.STATE_ATTACK_RIGHT;
				}
				this.startAnimation(this.facingLeft ? -Actor.UNIT : Actor.UNIT, 0, animIndex, -1);
				break;
			case BattleCanvas.KEY_0:
				// Ignored at 10 health or less.
				if (this.health <= 10) {
					break;
				}
				this.attacking = true;
				this.startAnimation(0, 0, this.facingLeft ? Actor.STATE_PROTECT_LEFT : Actor.STATE_PROTECT_RIGHT, -1);
				break;
			case BattleCanvas.KEY_1:
				this.reverseFlag = true;
			case BattleCanvas.KEY_7:
				this.facingLeft = true;
				this.startAnimation(-this.moveStep, this.reverseFlag ? -this.moveStep : this.moveStep, Actor.STATE_WALK_LEFT,
						this.animFrame);
				break;
			case BattleCanvas.KEY_3:
				this.reverseFlag = true;
			case BattleCanvas.KEY_9:
				this.facingLeft = false;
				this.startAnimation(this.moveStep, this.reverseFlag ? -this.moveStep : this.moveStep,
						Actor.STATE_WALK_RIGHT, this.animFrame);
				break;
			case Actor.ACTION_KNOCK_DOWN:
				this.attacking = true;
				this.startAnimation(this.facingLeft ? Actor.UNIT << 2 : -Actor.UNIT << 2, 0,
						this.facingLeft ? Actor.STATE_KNOCKED_LEFT : Actor.STATE_KNOCKED_RIGHT, -1);
				break;
			case Actor.ACTION_DIE:
				this.attacking = true;
				this.startAnimation(this.facingLeft ? Actor.UNIT << 2 : -Actor.UNIT << 2, 0,
						this.facingLeft ? Actor.STATE_DYING_LEFT : Actor.STATE_DYING_RIGHT, -1);
				break;
			case Actor.ACTION_BACK_RIGHT:
				this.reverseFlag = true;
			case Actor.ACTION_BACK_LEFT:
				this.facingLeft = this.reverseFlag;
				this.startAnimation(this.reverseFlag ? this.moveStep : -this.moveStep, 0,
						this.facingLeft ? Actor.STATE_WALK_LEFT : Actor.STATE_WALK_RIGHT, this.animFrame);
				break;
			case Actor.ACTION_HURT:
				this.attacking = true;
				this.startAnimation(0, 0, this.facingLeft ? Actor.STATE_HURT_LEFT : Actor.STATE_HURT_RIGHT, -1);
				break;
			case Actor.ACTION_STAND:
				this.startAnimation(0, 0, this.facingLeft ? Actor.STATE_IDLE_LEFT : Actor.STATE_IDLE_RIGHT, -1);
				break;
			case Actor.ACTION_COMBO:
				this.attackWait = 30;
				this.attacking = true;
				this.startAnimation(this.facingLeft ? -Actor.UNIT : Actor.UNIT, 0,
						this.facingLeft ? Actor.STATE_COMBO_LEFT : Actor.STATE_COMBO_RIGHT, -1);
				break;
		}
	}

	/**
	 * The time stored here starts the 200 ms windows used by startAnimation and for clearing
	 * recentlyHit.
	 */
	public final void endAction() {
		this.busy = false;
		if (this.type < 2) {
			this.lastActionTime = System.currentTimeMillis();
		}
		this.moveCount = 0;
	}
}
