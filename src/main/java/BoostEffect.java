import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Plays a boost animation: a static base image with two
* animation strips played one after the other on top of it.
*/
public class BoostEffect {
	
	private Image baseImage;
	private Image boostA;
	private Image boostB;
	private Image currentFrame;
	
	private int boostDurationA_ms;
	private int boostDurationB_ms;
	private int boostElapsed_ms;
	private int boostFramesA;
	private int boostFramesB;
	private int frameIndex;
	
	/**
	 * The durations are per frame, so strip A runs framesA * durationA ms and then strip B runs
	 * framesB * durationB ms. Frame counts and durations must be nonzero because update and draw
	 * divide by them.
	 */
	public BoostEffect(Image base, Image imageA, int framesA, Image imageB, int framesB, int durationA, int durationB) {
		baseImage = base;
		boostA = imageA;
		boostFramesA= framesA;
		boostB = imageB;
		boostFramesB= framesB;
		boostDurationA_ms = durationA;
		boostDurationB_ms = durationB;
	}
	
	public void update(int dt) {
		if ((boostElapsed_ms += dt) < boostFramesA * boostDurationA_ms) {
			currentFrame = boostA;
			// Example: framesA 4 and durationA 50 give a 200 ms strip, and at 130 ms frameIndex is
			// 4 * 130 / 200 = 2.
			frameIndex = boostFramesA * boostElapsed_ms / (boostFramesA * boostDurationA_ms);
		}
		else if (boostElapsed_ms < 
			(boostFramesA * boostDurationA_ms + boostFramesB * boostDurationB_ms)) {
			currentFrame = boostB;
			frameIndex = boostFramesB * (boostElapsed_ms - boostFramesA * boostDurationA_ms)
				/ (boostFramesB * boostDurationB_ms);
		}
		else {
			// Null marks the effect as done, after which draw does nothing and isActive is false.
			// It stays done because the counter never decreases.
			currentFrame = null;
		}
	}
	
	public void draw(Graphics g, int x, int y, int anchor) {
		int frameHeight;
		
		// We don't want to carry out all this calculation if boost is DONE
		if (currentFrame == null) 
			return;
		
		// Gotta calculate the size of the frame and add those to the
		// hotspot to allow the animation frames to be centered properly
		
		int baseWidth = baseImage.getWidth();
		int baseHeight = baseImage.getHeight();
		
		// The anchor is turned into the top-left of the base image, and the strip frame is then
		// centred on the base's centre.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= baseWidth / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0) {
			x -= baseWidth;
		}
			
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= baseHeight / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= baseHeight;
		}
		
		//Now we have top, left
		
		// Draw the base image
		g.drawImage(baseImage, x, y, Graphics.TOP | Graphics.LEFT);
		
		// Now find the center
		x += baseWidth / 2;
		y += baseHeight / 2;
		
		// Work with the clip
		int currentX = g.getClipX();
		int currentY = g.getClipY();
		int currentWidth = g.getClipWidth();
		int currentHeight = g.getClipHeight();
		
		int frameWidth = currentFrame.getWidth();
		int frameTotal = currentFrame.getHeight();
		
		if (currentFrame == boostA) {
			frameHeight = frameTotal / boostFramesA;
		}
		else {
			frameHeight = frameTotal / boostFramesB;
		}
		
		int drawX = x - frameWidth / 2;
		int drawY = y - frameHeight / 2;
		
		// The clip is one frame tall, so shifting the image up by frameIndex frames shows just
		// that frame.
		g.setClip(drawX, drawY, frameWidth, frameHeight);
		
		// Finally, draw!
		g.drawImage(currentFrame, drawX, drawY - frameIndex * frameHeight, Graphics.TOP | Graphics.LEFT);
		
		// Reset the clip
		g.setClip(currentX, currentY, currentWidth, currentHeight);
	}
	
	/**
	 * Before the first update currentFrame is null, so a new effect reports inactive.
	 */
	public boolean isActive() {
		return (currentFrame != null);
	}
}
