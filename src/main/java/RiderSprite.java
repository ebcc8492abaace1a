import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a rider from two shadow strips, an animated wheel and a body frame, with the animation
 * state following the LevelGauge's state.
 */
public class RiderSprite {
	
	public LevelGauge rider;
	/* Current animation state, one of the STATE_* constants;
	* also selects the row of the frames array
	*/
	
	public Image[][] frames;
	private int state;
	
	public Image wheelImage;
	private int wheelFrame;
	private int wheelFrameCount;
	
	public Image shadowImage;
	private int shadowFrameCount;
	
	private static final int[] shadowOffsetX = { 38, 54 };
	private static final int[] wheelOffsetX = { 11, 16 };
	private static final int[] wheelOffsetY = { 6, 8 };
	private static final int[] bodyOffsetX = { 11, 15 };
	private static final int[] bodyOffsetY = { 25, 36 };
	private static final int[] jumpOffsetX = { 27, 39 };
	private static final int[] jumpOffsetY = { 41, 58 };
	
	private int sizeIndex; 
	/* Sets which offsets to use by distiguishing
	* between the small and large players (0 for small, 1 for
	* large
	*/
	
	private int legFrame;
	private int legFrameCount;
	private int frameDuration;
	private int stepDuration;
	private int frameIndex;
	
	private long stateTime;
	
	/**
	 * frames is indexed [state][frame], so it needs a row for each of the four STATE_* values, and
	 * sizeIndex must be 0 or 1 to index the offset tables.
	 */
	public RiderSprite(LevelGauge rider, Image[][] frames, Image wheelImage, int wheelFrameCount, Image shadowImage, int shadowFrameCount, int sizeIndex) {
		this.rider = rider;
		this.frames = frames;
		this.wheelImage = wheelImage;
		this.wheelFrameCount = wheelFrameCount;
		this.shadowImage = shadowImage;
		this.shadowFrameCount = shadowFrameCount;
		// Shadow row 0 is the still pose and rows 1 to n-1 are leg steps, so with shadowFrameCount
		// 5 legFrame cycles 0..3 and draw uses rows 1..4. shadowFrameCount must be at least 2 or
		// the leg modulo divides by zero.
		this.legFrameCount = shadowFrameCount - 1;
		this.sizeIndex = sizeIndex;
		
		// Set the durations
		frameDuration = 80;
		stepDuration = 40;
		
		setState(STATE_NORMAL);
	}
	
	/**
	 * This resets all animation timers, which is why update only calls it when the state actually
	 * changes.
	 */
	public void setState(int newState) {
		state = newState;
		stateTime = 0;
		frameIndex = 0;
		wheelFrame = 0;
	}
	
	public void update(int dt) {
		boolean legged = false;
		
		stateTime += dt;
		// Pick the animation state from the rider's state
		switch (rider.getState()) {
			case 0: {
				if (state != RiderSprite.STATE_NORMAL)
					this.setState(RiderSprite.STATE_NORMAL);
			} break;
			case 1: {
				if (state != RiderSprite.STATE_ON_THE_RUN)
					this.setState(RiderSprite.STATE_ON_THE_RUN);
			} break;
			case 2: {
				// With value 0 at zero and value 4 nonzero, the current sprite state is kept.
				if (rider.getValue(0) == 0) {
					if (rider.getValue(4) == 0) {
						if (state != RiderSprite.STATE_ACCELERATING)
							this.setState(RiderSprite.STATE_ACCELERATING);
					}
					// Otherwise keep the current state
				}
				else {
					if (state != RiderSprite.STATE_JUMPING) 
						setState(RiderSprite.STATE_JUMPING);
				}
			} break;
		}
		
		switch (state) {
			case STATE_NORMAL: {
				legFrame = 0;
			} break;
			case STATE_ON_THE_RUN: {
				// Example: frameDuration 80 and stateTime 500 give 500 / 80 = 6, then 6 %
				// wheelFrameCount.
				wheelFrame = (int) (stateTime / frameDuration) % wheelFrameCount;
				legged = true;
			} break;
			case STATE_JUMPING: {
				legged = true;
			} break;
			case STATE_ACCELERATING: {
				// Acceleration plays once and holds on its last frame instead of looping.
				frameIndex = (int) (stateTime / frameDuration);
				// Truncate the animation if it reaches beyond the end of its array
				if (frameIndex >= frames[state].length)
					frameIndex = frames[state].length - 1;
				// Don't move the legs if we're not moving!
				if (rider.getValue(0) > 0) {
					legged = true;
				}
			} break;
		}
		
		if (legged)
			legFrame = (int) (stateTime / stepDuration) % legFrameCount;
	}
	
	/**
	* Renders the rider sprite onto the graphics object
	* with its bottom right corner at (x, y) (ignores
	* bitwise anchors)
	*/
	public boolean draw(Graphics g, LevelGauge other, int x, int y) {
		
		// Each strip is drawn through a one-frame clip window, so the caller's clip is saved and
		// restored.
		int currentX, currentY, currentWidth, currentHeight;
		// Remember the clip so we can reset it
		currentX = g.getClipX(); 
		currentY = g.getClipY(); 
		currentWidth = g.getClipWidth(); 
		currentHeight = g.getClipHeight();
		
		int animFrame = (rider.getValue(0) == 0)? 0: legFrame + 1;
	
		// Draw the first shadow
		int shadowWidth = shadowImage.getWidth();
		int shadowHeight = shadowImage.getHeight() / shadowFrameCount;
		// (x, y) is the bottom-right corner, so the first shadow sits flush with it and the second
		// is shifted left by shadowOffsetX.
		int drawn_X = x - shadowWidth;
		int drawn_Y = y - shadowHeight;
		
		// In order to use animation, we're going to have to set the clip
		// The image array should be a single column so that different poses
		// are easily derived from one another using offsets which are a 
		// multiple of the pose's height
		g.setClip(drawn_X, drawn_Y, shadowWidth, shadowHeight);
		// Shifting the image up by animFrame frame heights shows only that row through the clip.
		g.drawImage(shadowImage, drawn_X, drawn_Y - animFrame*shadowHeight, Graphics.TOP | Graphics.LEFT);
		
		// Draw the second shadow
		drawn_X = x - shadowOffsetX[sizeIndex] - shadowWidth;
		drawn_Y = y - shadowHeight;
		
		g.setClip(drawn_X, drawn_Y, shadowWidth, shadowHeight);
		g.drawImage(shadowImage, drawn_X, drawn_Y - animFrame*shadowHeight, Graphics.TOP | Graphics.LEFT);
		
		// Draw the wheel
		int wheelWidth = wheelImage.getWidth();
		int wheelHeight = wheelImage.getHeight() / wheelFrameCount;
		
		drawn_X = x - wheelOffsetX[sizeIndex] - wheelWidth;
		drawn_Y = y - wheelOffsetY[sizeIndex] - wheelHeight;
		
		g.setClip(drawn_X, drawn_Y, wheelWidth, wheelHeight);
		g.drawImage(wheelImage, drawn_X, drawn_Y - wheelFrame*wheelHeight, Graphics.TOP | Graphics.LEFT);
		
		// Reset the clip to whatever it was when we were called
		g.setClip(currentX, currentY, currentWidth, currentHeight);
		
		int bodyOffset_X, bodyOffset_Y;
		
		// Every accelerating frame after the first uses the jump offsets.
		if (state == STATE_ACCELERATING && frameIndex != 0) {
			bodyOffset_X = jumpOffsetX[sizeIndex];
			bodyOffset_Y = jumpOffsetY[sizeIndex];
		}
		else {
			bodyOffset_X = bodyOffsetX[sizeIndex];
			bodyOffset_Y = bodyOffsetY[sizeIndex];
		}
		
		// The body is drawn after the clip is restored, so it is not cut to the wheel's window.
		g.drawImage(frames[state][frameIndex], x - bodyOffset_X, y - bodyOffset_Y, Graphics.BOTTOM | Graphics.RIGHT);
		
		return true;
	}
	
	/**
	* Returns the width this rider sprite takes up on the screen
	*/
	public int getDrawWidth() {
		// The width spans from the left edge of the second shadow to the right edge of the first.
		return shadowOffsetX[sizeIndex] + shadowImage.getWidth();
	}
	
	public static final int STATE_NORMAL = 0;
	public static final int STATE_ON_THE_RUN = 1;
	public static final int STATE_JUMPING = 2;
	public static final int STATE_ACCELERATING = 3;
}
