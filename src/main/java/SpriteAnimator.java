/*
 * Plays an animation over one frame set (Bounds) or a list of them, and draws its current frame
 * through the shared Painter. Frame sets are retained through Sprites when assigned and released
 * when replaced or when release is called. Time is kept in 10-bit fixed point: advance adds
 * speed-scaled frame counts to an accumulator and steps frameIndex each time it passes the current
 * frame's duration, counting loops down until finished. drawFrame either lets the frame set draw
 * itself or, when colour, scale, rotation, zoom or certain element kinds require it, renders into
 * an offscreen ImageBuffer and copies that to the target.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator
{

	// Lets frames that own a buffer render through it
	private static boolean ENABLE_FRAME_BUFFERS = true;
	private Bounds[] frames;
	private Bounds currentFrame;
	private int frameIndex;
	private int accumulator;
	private boolean looping;
	private int playMode;
	private int loopsRemaining;
	/**
	 * Holds the buffers taken for a draw in progress, while freeBuffers holds returned ones for
	 * reuse. Both are created together on the first pooled draw.
	 */
	private static Vector bufferPool;
	private static Vector freeBuffers;
	private static int fixedShift = 10;
	/**
	 * A value of 1024 stands for 1.0 in this fixed point, so at the default speed advance(1) adds
	 * exactly one tick.
	 */
	private static int fixedUnit = 1 << fixedShift;
	private int speed = fixedUnit;
	private int frameCounter;

	public SpriteAnimator(int sequence){
		this(Sprites.load(sequence));
	}

	public SpriteAnimator(int[] sequences){
		this(Sprites.load(sequences));
	}

	/**
	 * A single-element array is held in currentFrame alone with frames left null, which makes
	 * getFrameCount report 1.
	 */
	private SpriteAnimator(Bounds[] frames){
		if(frames.length == 1)
			assignFrames(null, frames[0], -2);
		else
			assignFrames(frames, null, -2);
	}

	public SpriteAnimator(Bounds frame){
		assignFrames(null, frame, -2);
	}

	public SpriteAnimator(Bounds[] frames, boolean repeat){
		// Play mode -1 is stored for repeat and 1 otherwise; -2 means the set's own looping
		// decides.
		if(frames.length == 1){
			assignFrames(null, frames[0], repeat ? -1
					: 1);
		} else{
			assignFrames(frames, null, repeat ? -1
					: 1);
		}
	}

	private SpriteAnimator(Bounds frame, boolean repeat){
		assignFrames(null, frame, repeat ? -1 : 1);
	}

	public SpriteAnimator(){
	}

	/**
	 * Builds a fresh animator through the matching constructor, so the copy retains its frames
	 * itself. It restarts at set 0, frame 0 with looping on and the default speed; position and
	 * speed are not carried over.
	 */
	public final SpriteAnimator copy(){

		if(playMode == -2){
			if(frames == null)
				return new SpriteAnimator(currentFrame);
			return new SpriteAnimator(frames);
		} else{
			if(frames == null)
				return new SpriteAnimator(currentFrame, playMode == -1);

			return new SpriteAnimator(frames, playMode == -1);
		}
	}

	/**
	 * Releases whatever was held before retaining the new frames. setFrames then starts at set 0
	 * with looping always true, and for a list that makes currentFrame the first entry.
	 */
	private void assignFrames(Bounds[] frameList, Bounds frame, int mode){
		if(frames != null)
			release();
		else if(currentFrame != null)
			currentFrame.release();

		frames = frameList;

		if(frameList != null){
			for(int i = frameList.length; --i >= 0;){
				Sprites.retain(frameList[i], 1);
			}
		} else{
			Sprites.retain(frame, 1);
			currentFrame = frame;
		}
		setFrames(0, mode, true);
	}

	/************************************************************************************************************************
	 * Animation State Routines
	 ***********************************************************************************************************************/

	public final int getFrameWidth(){
		return currentFrame.getLength();
	}

	/**
	 * Adds the whole elapsed ticks to the current frame's start. For example, a start of 12 with
	 * an accumulator of 3*1024+500 gives 15.
	 */
	private int currentOffset(){
		return currentFrame.getFrameStart(frameIndex) + (accumulator >> fixedShift);
	}

	public final Bounds getCurrentFrame(){
		return currentFrame;
	}

	/**
	 * Wraps frameNo when repeating and clamps it to the length otherwise. It then replays from 0
	 * at unit speed with looping off, so leftover ticks carry across frames, and restores speed
	 * and looping afterwards. For example, with a length of 20 and frameNo 45 while repeating, it
	 * advances 5 and sets frameCounter to 2.
	 */
	public final void seekFrame(int frameNo){
		int framesToUse = 0;
		int animLength = currentFrame.getLength();
		boolean repeating = isRepeating();

		if(repeating){
			framesToUse = frameNo % animLength;
		} else{
			if(frameNo > animLength){
				framesToUse = animLength;
			} else{
				framesToUse = frameNo;
			}
		}

		resetState(0);
		boolean oldLooping = looping;
		int oldSpeed = speed;
		looping = false;
		speed = fixedUnit;
		advance(framesToUse);
		speed = oldSpeed;
		looping = oldLooping;
		if(repeating){
			frameCounter = frameNo / animLength;
		}
	}

	/**
	 * Positive counts are scaled by speed, while zero or negative counts are added unscaled.
	 */
	public final void advance(int relativeFrames){

		if(relativeFrames > 0){
			relativeFrames *= speed;
			if(relativeFrames == 0 && speed > 0)
				relativeFrames = 1;
		}

		int animLength = this.currentFrame.getFrameDuration(this.frameIndex);
		int shift = animLength << fixedShift;

		// Consumes one frame duration per pass and recomputes shift from the new frame's duration.
		// With looping on, the leftover ticks are dropped at each step, so one call moves at most
		// one frame when durations are positive. For example, with a duration of 4 and advance(6),
		// the leftover 2048 is discarded.
		for(this.accumulator += relativeFrames; this.accumulator >> fixedShift >= animLength; shift = animLength << fixedShift){
			this.accumulator -= shift;
			if(this.looping){
				this.accumulator = 0;
			}

			int numFrames = this.currentFrame.getFrameCount();
			frameIndex++;

			// A positive loopsRemaining counts down at each wrap, while -1 never reaches 0 and
			// repeats forever. On reaching 0, playback is pinned on the last tick of the last
			// frame, and isFinished then reports true.
			if(frameIndex >= numFrames){
				if(this.loopsRemaining > 0){
					this.loopsRemaining--;
				}

				if(this.loopsRemaining == 0){
					this.frameIndex = numFrames - 1;
					this.accumulator = shift - 1;
					break;
				}

				this.frameIndex = 0;
				// Count completed loops
				frameCounter++;
			}
			animLength = this.currentFrame.getFrameDuration(this.frameIndex);
		}
	}

	/************************************************************************************************************************
	 * Drawing Routines
	 ***********************************************************************************************************************/

	public final void drawFrame(int x, int y){
		SpriteMap spriteMap = null;
		Bounds frame = this.currentFrame;
		spriteMap = frame.getFrame(frameIndex);

		int[][] drawables = spriteMap.getElements();
		int total = drawables.length;

		// Nothing to draw for an empty frame
		if(total == 0) return;

		Painter g = GameCanvas.getPainter();

		int storedColor = g.getColor();
		final int baseRotation = g.getRotation();
		final int baseScaleX = g.getScaleX();
		final int baseScaleY = g.getScaleY();
		final int transformLevel = currentOffset();

		boolean changedRenderingState = false;
		// For frame sets with transforms, x and y are offset by properties 1 and 2. Rotation
		// property 5 adds to the painter's rotation, and scale properties 3 and 4 multiply it in
		// fixed point, so 1024*512>>10 gives 512. Property 0 replaces the colour only when the
		// painter's colour equals -8355712, and save lets restore undo all of this.
		if(changedRenderingState = this.currentFrame.hasTransforms()){
			x += this.currentFrame.hasTransforms()?this.currentFrame.getProperty(1, currentOffset(), isRepeating()):0;
			y += this.currentFrame.hasTransforms()?this.currentFrame.getProperty(2, currentOffset(), isRepeating()):0;
			boolean repeating = isRepeating();
			int addedRotation = frame.getProperty(5, transformLevel, repeating);
			if(storedColor == -8355712){
				storedColor = frame.getProperty(0, transformLevel, repeating);
			}
			int newScaleX = frame.getProperty(3, transformLevel, repeating);
			int newScaleY = frame.getProperty(4, transformLevel, repeating);

			final int finalRotation = baseRotation + addedRotation;
			final int finalScaleX = (baseScaleX * newScaleX) >> 10;
			final int finalScaleY = (baseScaleY * newScaleY) >> 10;

			// Apply transformations
			g.save();
			g.setColor(storedColor);
			g.setRotation(finalRotation);
			g.setScale(finalScaleX, finalScaleY);
		}

		// Fully transparent alpha draws nothing.
		if((storedColor & 0xFF000000) == 0){
			if(changedRenderingState)
				g.restore();
			return;
		}

		ImageBuffer buffer = null;
		boolean complexRender = false;

		boolean usePerSlotKeys = false;
		int x1 = frame.getOriginX(), y1 = frame.getOriginY();
		int xReflect = 0;

		// Force use of buffers, for ease of implementation, if trans, scale or rot.
		// Evaluate if it's possible to draw this way.
		if(g.getColor() != -8355712 || g.getScaleX() != 1024 || g.getScaleY() != 1024 || g.getRotation() != 0 || g.getTransform() != 0 || g.getZoomX() > 1 || g.getZoomY() > 1){

			// Reached only when the painter differs from its identity state, meaning scale 1024,
			// no rotation, no transform and zoom of 1 or less. Zoom above 1 forces the buffer path
			// by itself.
			if(g.getZoomX() > 1 || g.getZoomY() > 1)
				complexRender = true;

			// Certain draw commands can only be rendered through a buffer.
			for(int i = 0;i < total;i++){
				// Element kinds 1, 7 and 9 force the buffer path, and so does kind 5 when its
				// fifth and sixth values differ under rotation. Setting total to 0 ends the scan.
				int[] drawItem = drawables[i];
				switch (drawItem[0]){
					case 1:
						// A lone kind-1 element is copied straight from its own image. Its negated
						// offsets become the origin, and transformation bits 1 and 2 become
						// reflection bits.
						if(total == 1){
							usePerSlotKeys = true;
							x1 = -drawItem[1];
							y1 = -drawItem[2];
							buffer = Resources.getImage(drawItem[3]);
							int transformation = drawItem[4];
							if((transformation & 1) != 0)
								xReflect = 1;

							if((transformation & 2) != 0)
								xReflect |= 2;

						}
						complexRender = true;
						total = 0;
						break;
					case 5:
						if(drawItem[4] != drawItem[5] && g.getRotation() != 0){
							complexRender = true;
							total = 0;
						}
						break;
					case 7:
					case 9:
						complexRender = true;
						total = 0;
						break;
				}
			}

		}

		// Any colour other than -8355712 also forces the buffer path.
		if(storedColor != -8355712)
			complexRender = true;

		boolean reuseBuffer = false;
		// Adds the completed loops times the set length, so the time passed to draw keeps rising
		// across loops. For example, a length of 20 with frameCounter 2 and offset 5 gives 45.
		int indexOffset = transformLevel + (frameCounter * frame.getLength());

		if(!complexRender){
			frame.draw(x, y, indexOffset);

			if(changedRenderingState)
				g.restore();

			return;
		}

		final boolean useFrameBuffer = ENABLE_FRAME_BUFFERS && frame.usesFrameBuffers();

		if(!usePerSlotKeys){
			int frameWidth = frame.getWidth();
			int frameHeight = frame.getHeight();

			if(!useFrameBuffer){
				if(bufferPool == null){
					bufferPool = new Vector();
					freeBuffers = new Vector();
				}

				int width = frameWidth;
				int height = frameHeight;

				// See if a released buffer can be used
				ImageBuffer release = null;
				boolean foundFree = false;

				// Searches the free buffers newest first, clearing each clip so the full image
				// size is compared. The first buffer large enough is taken off the free list.
				for(int i = freeBuffers.size();--i >= 0;){
					release = (ImageBuffer)freeBuffers.elementAt(i);
					release.setClipArea(0, 0, 0);
					if(width <= release.getWidth() && height <= release.getHeight()){
						freeBuffers.removeElementAt(i);
						foundFree = true;
						break;
					}
				}

				// If it wasn't usable, make a new one.
				if(!foundFree){
					// New buffers are made 20% larger than needed, so 100x50 becomes 120x60 and
					// slightly larger frames can reuse them.
					release = new ImageBuffer(width * 12 / 10, height * 12 / 10);
				}
				// The clip makes the buffer report exactly the frame size.
				if(width != release.getWidth() || height != release.getHeight()){
					release.setClipArea(0, width, height);
				}

				bufferPool.addElement(release);
				buffer = release;
			} else{
				// Uses the frame's own buffer. A frame without animations skips redrawing while
				// the painter reports that buffer as still valid.
				buffer = spriteMap.getBuffer();
				if(!spriteMap.hasAnimations()){
					reuseBuffer = g.isBufferValid(buffer);
				}
			}

			if(!reuseBuffer){
				// Draw the frame into the buffer
				g.save();
				// Resets the painter but keeps its flags, then draws the frame at the origin
				// offsets into the buffer. restore afterwards returns the original target and
				// transforms.
				int lastClipSize = g.getFlags();
				g.reset();
				g.setFlags(lastClipSize);
				g.prepareBuffer(buffer, frameWidth, frameHeight);
				g.setTranslation(0, 0);
				g.setTarget(buffer);

				frame.draw(x1, y1, indexOffset);

				g.restore();
			}
		}

		// Render buffer onto back
		int oldX = g.getTranslationX();
		int oldY = g.getTranslationY();
		// Copies the buffer at x,y shifted back by the origin so its placement matches a direct
		// draw, then restores the translation.
		g.setTranslation(x, y);
		g.drawImage(buffer, -x1, -y1, xReflect, Graphics.LEFT | Graphics.TOP);
		g.setTranslation(oldX, oldY);

		// Only pooled buffers go back to the free list; the frame's own buffer and a single
		// element's image stay out of the pool.
		if(!useFrameBuffer && !usePerSlotKeys){
			// Add buffer back to pool
			bufferPool.removeElement(buffer);
			freeBuffers.addElement(buffer);
		}

		if(changedRenderingState)
			g.restore();
	}

	public final void drawTo(Graphics g, int x, int y){
		// Points the shared painter at the given Graphics before drawing.
		Painter g_ = GameCanvas.getPainter();
		g_.setGraphics(g);
		drawFrame(x, y);
	}

	/***********************************************************************************************************************
	 * Animation State Routines
	 * 
	 * @param startIndex
	 *            index of the frame set to use
	 * @param frameCount
	 *            number of loops to play; -1 loops forever, -2 takes the
	 *            frame set's own looping setting
	 **********************************************************************************************************************/

	public final void setFrames(int startIndex, int frameCount, boolean loop){
		// startIndex is used only when a list is held and is ignored for a single frame set. The
		// playback position always resets.
		if(frames != null)
			currentFrame = frames[startIndex];

		playMode = frameCount;
		this.looping = loop;
		resetState(0);
	}

	public final int getFrameIndex(){
		if(frames == null)
			return 0;

		int i = 0;
		// Relies on currentFrame being one of the entries in frames, and compares them by
		// identity.
		while(this.currentFrame != frames[i])
			i++;
		return i;
	}

	public final int getFrameCount(){
		if(frames == null){
			if(currentFrame != null)
				return 1;
			return 0;
		}
		return frames.length;
	}

	private void resetState(int mode){
		frameIndex = 0;
		frameCounter = 0;
		// Mode -2 plays forever if the set loops and once otherwise. Any other playMode is used
		// directly, so -1 plays forever and n plays n loops.
		if(playMode == -2)
			if(currentFrame.isLooping())
				loopsRemaining = -1;
			else
				loopsRemaining = 1;
		else
			loopsRemaining = playMode;
		accumulator = 0;
	}

	public final boolean isFinished(){
		// Also true at once when playMode is 0.
		if(loopsRemaining == 0)
			return true;
		return false;
	}

	/************************************************************************************************************************
	 * Queries
	 ***********************************************************************************************************************/

	public final int getWidth(){
		return currentFrame.getWidth();
	}

	public final int getHeight(){
		return currentFrame.getHeight();
	}

	public final int getOffsetX(){
		return currentFrame.getOffsetX();
	}

	public final int getOffsetY(){
		return currentFrame.getOffsetY();
	}

	/************************************************************************************************************************
	 * Resource Management
	 ***********************************************************************************************************************/

	public final void release(){
		// Releases each held frame set and purges Sprites. A second call finds both fields null
		// and does nothing.
		if(frames != null){
			for(int i = frames.length;--i >= 0;){
				frames[i].release();
			}
			Sprites.purge();
			frames = null;
		} else if(currentFrame != null){
			currentFrame.release();
			Sprites.purge();
		}
		currentFrame = null;
	}

	/************************************************************************************************************************
	 * Private Methods
	 ***********************************************************************************************************************/

	private boolean isRepeating(){
		// With exactly one loop left, the final pass counts as non-repeating, so seekFrame clamps
		// instead of wrapping.
		if(this.loopsRemaining == -1)
			return true;
		else if(this.loopsRemaining > 1){
			return true;
		}
		return false;
	}
}
