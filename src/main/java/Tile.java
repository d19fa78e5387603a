import javax.microedition.lcdui.Graphics;

/**
 * One die on the board, or the selector. Its six faces are kept top, bottom, north, south, west,
 * east; a roll turns them and the top face is its colour. Types: 0 die, 1 blocked, 2 bonus (its
 * removal pops the 3x3 around it), 3 bomb, 4 lock, 5 the selector. Positions are in the board's
 * 0..1000 space; each tile moves from where it is to its home.
 */
public final class Tile {

	/** One colour per face, then the blocked, bonus, bomb and lock dice's. */
	static int[] colors = { 0xe02828, 0x2890e8, 0x30c040, 0xf0d020, 0xa048e0, 0xf08020, 0x707070, 0xffffff,
			0x202020, 0xc8a040 };

	/**
	 * Milliseconds.
	 */
	private static final int SWAP_TIME = 150, REMOVE_TIME = 250, MOVE_TIME = 80;

	private int type, style;
	private int[] faces = new int[6], saved = new int[6];
	private int x, y, homeX, homeY;
	private boolean swapping, swapped, revert, selected, lifted;
	private int swapDir, swapTime;
	private boolean removing, removed;
	private int removeDelay, removeTime;
	private boolean blast, dirty;
	private int blastDelay;
	private int cellX, cellY;

	/**
	 * faces gives the six faces, top first. Without them a die is random: with random its faces
	 * are drawn from colourCount colours (repeating only with repeat), without it a standard die
	 * turned at random.
	 */
	public final void init(int type, boolean random, int colourCount, boolean repeat, int[] faces) {
		this.type = type;
		if(faces != null) {
			System.arraycopy(faces, 0, this.faces, 0, 6);
		} else if(random) {
			// At least six slots, colours repeating in turn: four colours give 0, 1, 2, 3, 0, 1.
			int[] pool = new int[Math.max(6, colourCount)];
			for(int i = 0; i < pool.length; i++)
				pool[i] = i % colourCount;
			for(int i = 0; i < 6; i++) {
				// Without repeat each face is taken from the slots not used yet, so faces repeat
				// only as far as the pool does.
				int j = repeat ? SpriteLoader.random(pool.length) : i + SpriteLoader.random(pool.length - i);
				int t = pool[j];
				pool[j] = pool[i];
				pool[i] = t;
				this.faces[i] = t;
			}
		} else {
			// Opposite faces sit in pairs 0-1, 2-3 and 4-5, so this starts as a real die; eight
			// instant random rolls then turn it.
			for(int i = 0; i < 6; i++)
				this.faces[i] = i;
			for(int i = 0; i < 8; i++)
				roll(1 + SpriteLoader.random(4), true);
		}
		// saved matches the new faces, so a later revert has nothing to undo.
		System.arraycopy(this.faces, 0, saved, 0, 6);
		swapping = swapped = revert = removing = removed = blast = dirty = false;
	}

	/*
	 * Rolls
	 */

	public final void swapRight(boolean instant) {
		roll(1, instant);
	}

	public final void swapLeft(boolean instant) {
		roll(2, instant);
	}

	public final void swapUp(boolean instant) {
		roll(3, instant);
	}

	public final void swapDown(boolean instant) {
		roll(4, instant);
	}

	// 1 right, 2 left, 3 up, 4 down: the face on the side the die rolls from comes up
	private void roll(int dir, boolean instant) {
		int[] f = faces;
		int top = f[0];
		// Rolling right brings west up, bottom to west, east to bottom and top to east.
		int from = dir == 1 ? 4 : dir == 2 ? 5 : dir == 3 ? 3 : 2;
		// Opposite faces differ only in the lowest index bit.
		int to = from ^ 1;
		f[0] = f[from];
		f[from] = f[1];
		f[1] = f[to];
		f[to] = top;
		// Instant rolls change the faces without animating or marking the die swapped.
		if(!instant) {
			swapping = swapped = true;
			swapDir = dir;
			swapTime = 0;
		}
	}

	/** The top face: a die's colour, 6 to 9 for the blocked, bonus, bomb and lock dice. */
	public final int getColor() {
		if(type == 0)
			return faces[0];
		// Types 1 to 4 give 6 to 9, their entries in colors; the selector gives -1.
		return type == 5 ? -1 : 5 + type;
	}

	/** The top face after a roll in dir (1 right, 2 left, 3 up, 4 down, 5 two rolls); 0 is now. */
	public final int getSwapColor(int dir) {
		if(type != 0 || dir == 0)
			return getColor();
		// Two rolls one way bring the bottom face up.
		return faces[dir == 1 ? 4 : dir == 2 ? 5 : dir == 3 ? 3 : dir == 4 ? 2 : 1];
	}

	public final int[] getFaces() {
		int[] copy = new int[6];
		System.arraycopy(faces, 0, copy, 0, 6);
		return copy;
	}

	public final int getType() {
		return type;
	}

	public final boolean isBlocked() {
		return type == 1;
	}

	public final boolean isBonus() {
		return type == 2;
	}

	public final boolean isBomb() {
		return type == 3;
	}

	public final boolean isLock() {
		return type == 4;
	}

	public final boolean isSwappable() {
		return type == 0 && !removing;
	}

	public final boolean isSwapping() {
		return swapping;
	}

	public final boolean wasSwapped() {
		return swapped;
	}

	public final void setProgress(int time) {
		swapTime = time;
	}

	public final void stopSwap() {
		swapping = false;
	}

	public final void setRevert(boolean revert) {
		this.revert = revert;
	}

	/** Picking a die remembers its faces; revertNow rolls it back to them. */
	public final void setSelected(boolean selected, boolean revertNow, boolean animate) {
		// Picking saves the faces that a revert goes back to.
		this.selected = selected;
		if(selected) {
			System.arraycopy(faces, 0, saved, 0, 6);
			swapped = false;
		}
		if(revertNow)
			restore(animate);
	}

	/** Rolls back a die marked to revert (with applyRevert), or keeps its faces from now on. */
	public final void settle(boolean applyRevert, boolean animate) {
		if(applyRevert && revert)
			restore(animate);
		else
			System.arraycopy(faces, 0, saved, 0, 6);
		swapped = revert = false;
	}

	private void restore(boolean animate) {
		// Only a die whose faces changed is rolled back or animated.
		for(int i = 0; i < 6; i++)
			if(faces[i] != saved[i]) {
				System.arraycopy(saved, 0, faces, 0, 6);
				if(animate) {
					swapping = true;
					swapDir = 0;
					swapTime = 0;
				}
				break;
			}
		swapped = revert = false;
	}

	/*
	 * Removal and blasts
	 */

	/** instant empties the cell at once (its die moved away); otherwise it pops after delay ms. */
	public final void remove(boolean instant, int delay) {
		// A pop already under way is not restarted by a later delayed removal; an instant one
		// still empties the cell.
		if(removing && removeDelay <= 0 && !instant)
			return;
		removing = true;
		removed = instant;
		removeDelay = delay;
		removeTime = 0;
	}

	public final boolean isRemoving() {
		return removing;
	}

	public final boolean isRemoved() {
		return removed;
	}

	public final boolean isPopping() {
		return removing && !removed && removeDelay <= 0;
	}

	public final int getRemoveDelay() {
		return removeDelay;
	}

	/** Marks the die for a blast after delay ms; the bomb's own blast shakes the board. */
	public final void setBlast(int delay) {
		blast = dirty = true;
		blastDelay = delay;
		// Only a bomb blasting with no delay starts the shake.
		if(type == 3 && delay == 0)
			PuzzleGame.startShake();
	}

	public final boolean hasBlast() {
		return blast;
	}

	public final int getBlastDelay() {
		return blastDelay;
	}

	public final boolean isDirty() {
		return dirty;
	}

	/** A pending blast becomes the die's removal. */
	public final void applyPending() {
		// A die already being removed keeps its own timing.
		if(blast && !removing)
			remove(false, blastDelay);
		dirty = false;
	}

	/*
	 * Position
	 */

	/** Coordinates in the board's 0..1000 space; setHome sets where it goes, setCurrent where it is. */
	public final void moveTo(boolean boardSpace, int x, int y, boolean setHome, boolean setCurrent) {
		if(setHome) {
			homeX = x;
			homeY = y;
		}
		if(setCurrent) {
			this.x = x;
			this.y = y;
		}
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final int getTargetX() {
		return homeX;
	}

	public final int getTargetY() {
		return homeY;
	}

	public final boolean isMoving() {
		return x != homeX || y != homeY;
	}

	/** In screen pixels. */
	public final int getCenterX() {
		// Margin 10, board width 200 and x 500 give 110.
		return PuzzleGame.getMargin() + x * PuzzleGame.getBoardWidth() / 1000;
	}

	private int getCenterY() {
		return PuzzleGame.getHudHeight() + y * PuzzleGame.getBoardHeight() / 1000;
	}

	public final void setStyle(int style) {
		this.style = style;
	}

	/** The selector draws the cursor; a picked-up die is drawn lifted. */
	public final void setCursor(boolean cursor, boolean lifted, int cellX, int cellY) {
		this.lifted = lifted;
		this.cellX = cellX;
		this.cellY = cellY;
	}

	/*
	 * Time
	 */

	public final void update(int dt, boolean move, boolean timers) {
		if(move) {
			x = approach(x, homeX, dt);
			y = approach(y, homeY, dt);
		}
		if(!timers)
			return;
		// The squash animation lasts SWAP_TIME.
		if(swapping && (swapTime += dt) >= SWAP_TIME)
			swapping = false;
		// A revert marked while selected waits for the roll animation to end.
		if(revert && selected && !swapping)
			restore(true);
		if(removing && !removed) {
			if(removeDelay > 0) {
				// The delay is over: the flight starts now and the shrink starts on the next
				// update.
				if((removeDelay -= dt) <= 0) {
					removeDelay = 0;
					startFlight();
				}
			} else {
				// With no delay the flight starts on the first update.
				if(removeTime == 0)
					startFlight();
				if((removeTime += dt) >= REMOVE_TIME) {
					removed = true;
					// A bonus die pops its neighbours once, when its own pop ends.
					if(type == 2)
						PuzzleGame.popAdjacent(cellX, cellY);
				}
			}
		}
	}

	// the die's colour flies to the score as it pops
	private void startFlight() {
		// One flight per removal; remove sets removeTime back to 0.
		if(removeTime == 0) {
			removeTime = 1;
			Effects.start(getCenterX(), getCenterY(), Hud.scoreX, Hud.scoreY, 600, getColor(), 0);
		}
	}

	private static int approach(int from, int to, int dt) {
		int d = to - from;
		// Moves dt/80 of the way, at least dt/2 + 1, and snaps once that close: dt 50 from 400
		// away moves 250; from 20 away it snaps.
		int step = d * Math.min(dt, MOVE_TIME) / MOVE_TIME;
		int least = dt / 2 + 1;
		if(Math.abs(d) <= least)
			return to;
		if(Math.abs(step) < least)
			step = d > 0 ? least : -least;
		return from + step;
	}

	public final void draw(Graphics g, int shakeX, int shakeY) {
		// A selector with a negative style is not drawn.
		if(removed || type == 5 && style < 0)
			return;
		// cellSprites holds a die's top face at 0 to 5, the special dice at 6 to 9 and the
		// selector from 10 up.
		int sprite = type == 0 ? faces[0] : type == 5 ? 10 + style : 5 + type;
		int sx = 1024, sy = 1024;
		if(swapping) {
			// From half size to full over the roll, 768 at 75 ms. Rolls left and right squash the
			// width, up and down the height, a revert both.
			int squash = 512 + swapTime * 512 / SWAP_TIME;
			if(swapDir <= 2)
				sx = squash;
			if(swapDir == 0 || swapDir >= 3)
				sy = squash;
		}
		if(isPopping()) {
			// Shrinks to nothing over REMOVE_TIME.
			sx = sy = Math.max(0, 1024 - removeTime * 1024 / REMOVE_TIME);
		}
		Painter p = GameCanvas.getPainter();
		// save and restore keep this die's scale from reaching the next drawing.
		p.save();
		p.setScale(sx, sy);
		SpriteAnimator animator = Resources.cellSprites[sprite];
		animator.seekFrame(PuzzleGame.getTimeCounter());
		// A lifted die is drawn 4 pixels higher.
		animator.drawTo(g, getCenterX() + shakeX, getCenterY() + shakeY - (lifted ? 4 : 0));
		p.restore();
	}
}
