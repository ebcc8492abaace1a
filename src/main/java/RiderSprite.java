import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a rider from two wheels, an animated frame and legs strip and a body frame, with the
 * animation state following the LevelGauge's state.
 */
public class RiderSprite {
	
	public LevelGauge rider;
	/* Current animation state, one of the STATE_* constants;
	* also selects the row of the frames array
	*/
	
	public Image[][] frames;
	private int state;
	
	public Image frameLegsImage;
	private int frameLegsFrame;
	private int frameLegsFrameCount;
	
	public Image wheelImage;
	private int wheelFrameCount;
	
	private static final int[] rearWheelOffsetX = { 38, 54 };
	private static final int[] frameLegsOffsetX = { 11, 16 };
	private static final int[] frameLegsOffsetY = { 6, 8 };
	private static final int[] bodyOffsetX = { 11, 15 };
	private static final int[] bodyOffsetY = { 25, 36 };
	private static final int[] wonOffsetX = { 27, 39 };
	private static final int[] wonOffsetY = { 41, 58 };
	
	private int sizeIndex; 
	/* Sets which offsets to use by distiguishing
	* between the small and large players (0 for small, 1 for
	* large
	*/
	
	private int spinFrame;
	private int spinFrameCount;
	private int frameDuration;
	private int spinDuration;
	private int frameIndex;
	
	private long stateTime;
	
	/**
	 * frames is indexed [state][frame], so it needs a row for each of the four STATE_* values, and
	 * sizeIndex must be 0 or 1 to index the offset tables.
	 */
	public RiderSprite(LevelGauge rider, Image[][] frames, Image frameLegsImage, int frameLegsFrameCount, Image wheelImage, int wheelFrameCount, int sizeIndex) {
		this.rider = rider;
		this.frames = frames;
		this.frameLegsImage = frameLegsImage;
		this.frameLegsFrameCount = frameLegsFrameCount;
		this.wheelImage = wheelImage;
		this.wheelFrameCount = wheelFrameCount;
		// Wheel row 0 is the still pose and rows 1 to n-1 are spin steps, so with wheelFrameCount
		// 5 spinFrame cycles 0..3 and draw uses rows 1..4. wheelFrameCount must be at least 2 or
		// the spin modulo divides by zero.
		this.spinFrameCount = wheelFrameCount - 1;
		this.sizeIndex = sizeIndex;
		
		// Set the durations
		frameDuration = 80;
		spinDuration = 40;
		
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
		frameLegsFrame = 0;
	}
	
	public void update(int dt) {
		boolean spinning = false;
		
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
						if (state != RiderSprite.STATE_WON)
							this.setState(RiderSprite.STATE_WON);
					}
					// Otherwise keep the current state
				}
				else {
					if (state != RiderSprite.STATE_COASTING) 
						setState(RiderSprite.STATE_COASTING);
				}
			} break;
		}
		
		switch (state) {
			case STATE_NORMAL: {
				spinFrame = 0;
			} break;
			case STATE_ON_THE_RUN: {
				// Example: frameDuration 80 and stateTime 500 give 500 / 80 = 6, then 6 %
				// frameLegsFrameCount.
				frameLegsFrame = (int) (stateTime / frameDuration) % frameLegsFrameCount;
				spinning = true;
			} break;
			case STATE_COASTING: {
				spinning = true;
			} break;
			case STATE_WON: {
				// The win plays once and holds on its last frame instead of looping.
				frameIndex = (int) (stateTime / frameDuration);
				// Truncate the animation if it reaches beyond the end of its array
				if (frameIndex >= frames[state].length)
					frameIndex = frames[state].length - 1;
				// Don't spin the wheels if we're not moving!
				if (rider.getValue(0) > 0) {
					spinning = true;
				}
			} break;
		}
		
		if (spinning)
			spinFrame = (int) (stateTime / spinDuration) % spinFrameCount;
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
		
		int animFrame = (rider.getValue(0) == 0)? 0: spinFrame + 1;
	
		// Draw the front wheel
		int wheelWidth = wheelImage.getWidth();
		int wheelHeight = wheelImage.getHeight() / wheelFrameCount;
		// (x, y) is the bottom-right corner, so the front wheel sits flush with it and the rear
		// is shifted left by rearWheelOffsetX.
		int drawn_X = x - wheelWidth;
		int drawn_Y = y - wheelHeight;
		
		// In order to use animation, we're going to have to set the clip
		// The image array should be a single column so that different poses
		// are easily derived from one another using offsets which are a 
		// multiple of the pose's height
		g.setClip(drawn_X, drawn_Y, wheelWidth, wheelHeight);
		// Shifting the image up by animFrame frame heights shows only that row through the clip.
		g.drawImage(wheelImage, drawn_X, drawn_Y - animFrame*wheelHeight, Graphics.TOP | Graphics.LEFT);
		
		// Draw the rear wheel
		drawn_X = x - rearWheelOffsetX[sizeIndex] - wheelWidth;
		drawn_Y = y - wheelHeight;
		
		g.setClip(drawn_X, drawn_Y, wheelWidth, wheelHeight);
		g.drawImage(wheelImage, drawn_X, drawn_Y - animFrame*wheelHeight, Graphics.TOP | Graphics.LEFT);
		
		// Draw the frame and legs
		int frameLegsWidth = frameLegsImage.getWidth();
		int frameLegsHeight = frameLegsImage.getHeight() / frameLegsFrameCount;
		
		drawn_X = x - frameLegsOffsetX[sizeIndex] - frameLegsWidth;
		drawn_Y = y - frameLegsOffsetY[sizeIndex] - frameLegsHeight;
		
		g.setClip(drawn_X, drawn_Y, frameLegsWidth, frameLegsHeight);
		g.drawImage(frameLegsImage, drawn_X, drawn_Y - frameLegsFrame*frameLegsHeight, Graphics.TOP | Graphics.LEFT);
		
		// Reset the clip to whatever it was when we were called
		g.setClip(currentX, currentY, currentWidth, currentHeight);
		
		int bodyOffset_X, bodyOffset_Y;
		
		// Every won frame after the first uses the won offsets.
		if (state == STATE_WON && frameIndex != 0) {
			bodyOffset_X = wonOffsetX[sizeIndex];
			bodyOffset_Y = wonOffsetY[sizeIndex];
		}
		else {
			bodyOffset_X = bodyOffsetX[sizeIndex];
			bodyOffset_Y = bodyOffsetY[sizeIndex];
		}
		
		// The body is drawn after the clip is restored, so it is not cut to the frame and legs' window.
		g.drawImage(frames[state][frameIndex], x - bodyOffset_X, y - bodyOffset_Y, Graphics.BOTTOM | Graphics.RIGHT);
		
		return true;
	}
	
	/**
	* Returns the width this rider sprite takes up on the screen
	*/
	public int getDrawWidth() {
		// The width spans from the left edge of the rear wheel to the right edge of the front one.
		return rearWheelOffsetX[sizeIndex] + wheelImage.getWidth();
	}
	
	public static final int STATE_NORMAL = 0;
	public static final int STATE_ON_THE_RUN = 1;
	public static final int STATE_COASTING = 2;
	public static final int STATE_WON = 3;
}
