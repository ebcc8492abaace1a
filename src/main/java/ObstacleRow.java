import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolls a ring of random items along a line inside a base image, reports the item in the hit
 * zone, and flashes a marker on checkHit.
 */
public class ObstacleRow { 
    private Image baseImage;
    private Image itemImage;
    private Image markerImage;
    private int markerOffsetX;
    private int markerOffsetY;
    
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    
    // Visible area of the track, relative to the base image
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    
    private int hitCenter;
    private int hitRadius;
    
    private int itemFrames;
    private int trackLength;
    private int speed;
    private int spacing;
    
    private int position;
    private int scrollOffset;
    private int rowCount;
    
    private int hitType = -1;
    private int hitRow = -1;
    private int lastHitRow = -1;
    
    private Random random;
    private byte[] items;
    private byte headIndex;
    
    private int hitFlashDuration = 250;
	private long elapsedMillis;
	private long lastHitTime;
	private boolean hitActive;
    
	// Items move along the line from (startX, startY) to (endX, endY),
	// spaced at regular intervals
	public ObstacleRow(Image base, Image item, Image marker, 
		int markerX, int markerY,
		int x1, int y1, int x2, int y2,
		int visibleX, int visibleY, int visibleWidth, int visibleHeight,
		int frames, int scrollSpeed, int itemSpacing, int center, int radius
		) {
		
		// Set the parameters!
		baseImage = base;
		itemImage = item;
		markerImage = marker;
		markerOffsetX = markerX;
		markerOffsetY = markerY;
		
		startX = x1;
		startY = y1;
		endX = x2;
		endY = y2;
		
		areaX = visibleX;
		areaY = visibleY;
		areaWidth = visibleWidth;
		areaHeight = visibleHeight;
		
		itemFrames = frames;
		speed = scrollSpeed;
		spacing = itemSpacing;
		
		hitCenter = center;
		hitRadius = radius;
		
		// Find track length
		int difX = endX - startX;
		int difY = endY - startY;
		
		// Track length is the larger of |dx| and |dy|, not the straight-line distance: (0,0) to
		// (30,40) gives 40. Start and end must differ, because paint divides by it.
		trackLength = (difX*difX > difY*difY)? (difX) : (difY);
		if (trackLength < 0) trackLength = -trackLength;
		// The +1 is there so that we can ensure that the last item should be drawn
		// even if all pixels are not viewable. +1 from 0th item
		int items_length = (trackLength / spacing) + 1;
		
		// The random source is seeded from the clock, so the item sequence differs between runs.
		random = new Random(System.currentTimeMillis());
		
		items = new byte[items_length];
		
		for (int ii = 0; ii < items.length; ii++) {
			items[ii] = randomItem();
		}
		
		scrollOffset = 0;
		headIndex = 0;
	}
	
	public void update(int dt) {
		elapsedMillis += dt;
		// speed is in pixels per second: speed 60 after 2500 ms gives position 150.
		position = (int) ((elapsedMillis * speed) / 1000);

		// rowCount items have already been recycled, so offset is the head item's distance along
		// the track.
		int offset = position - (rowCount * spacing);
		
		// We don't want to add items until it is entirely off the screen
		if (offset > trackLength) 
		{
			// Only one item is recycled per update; a larger jump catches up over the following
			// updates.
			addItem();
			offset -= spacing;
		}
		
		scrollOffset = offset;	
		hitType = -1;
		
		// Determine if we have a hit!
		for (int i = 0; i < items.length; i++) {
			// Item i sits i spacings behind the head, and its slot wraps round the ring starting
			// at headIndex.
			int trackOffset = scrollOffset - (i * spacing);
			int index = headIndex + i;
			if (index >= items.length) 
				index -= items.length;
			int item = items[index];
			int itemRow = rowCount + i;
			// The row test stops an item that was already hit from matching again, and the first
			// item in the zone wins.
			if (itemRow > lastHitRow
			&& trackOffset >= (hitCenter - hitRadius) 
			&& trackOffset <=(hitCenter + hitRadius)) {
				hitType = item;
				hitRow = itemRow;
				break;
			}
		}	
	}
	
	// Draw with anchor point provided
	public void paint(Graphics g, int left, int top, int anchor) {
		int currentX, currentY, currentWidth, currentHeight;
		
		// Remember the clip so we can reset it
		currentX = g.getClipX();
		currentY = g.getClipY(); 
		currentWidth = g.getClipWidth(); 
		currentHeight = g.getClipHeight();
		
		int baseWidth, baseHeight;
		
		// Find the right left and offset if anchor point used
		// is other than top, left
		baseWidth = baseImage.getWidth();
		baseHeight = baseImage.getHeight();
			
		if ((anchor & Graphics.HCENTER) != 0)
			left -= baseWidth / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			left -= baseWidth;
			
		if ((anchor & Graphics.VCENTER) != 0)
			top -= baseHeight / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			top -= baseHeight;
		
		// Draw the base area
		g.drawImage(baseImage, left, top, Graphics.TOP | Graphics.LEFT);
		
		int itemWidth = itemImage.getWidth() / itemFrames;
		int itemHeight = itemImage.getHeight();
		
		int drawn_X, drawn_Y;
			
		// Draw the items
		int horizComponent = endX - startX;
		int vertComponent = endY - startY;
		
		for (int i = 0; i < items.length; i++) {
			int trackOffset = scrollOffset - (i * spacing);
			
			// Linear interpolation along the line: start (0,0), end (100,50) and trackOffset 40
			// give (40,20).
			drawn_X = startX + (trackOffset * horizComponent) / trackLength;
			drawn_Y = startY + (trackOffset * vertComponent) / trackLength;
			
			int drawIndex = headIndex + i;
			if (drawIndex >= items.length) { 
				drawIndex -= items.length;
			}
			
			drawItem(g, items[drawIndex], left, top, drawn_X, drawn_Y);
		}
	
		int markerFrame = 0;
		
		// The marker shows frame 0 when idle, 1 after a miss and 2 after a hit, each for
		// hitFlashDuration ms. A lastHitTime of 0 counts as no press yet.
		if (lastHitTime != 0 && (elapsedMillis - lastHitTime) <= hitFlashDuration) {
			if (hitActive) markerFrame = 2;
			else markerFrame = 1;
		}

		// Now draw the sync marker
		int syncWidth = markerImage.getWidth();
		// The marker image holds three frames stacked vertically.
		int syncHeight = markerImage.getHeight() / 3;
		
		drawn_X = left + markerOffsetX - syncWidth / 2;
		drawn_Y = top + markerOffsetY - syncHeight / 2;
		g.setClip(drawn_X, drawn_Y, syncWidth, syncHeight);
		g.drawImage(markerImage, drawn_X, drawn_Y - markerFrame*syncHeight, Graphics.TOP | Graphics.LEFT);
		
		// Reset the clip to whatever it was when we were called
		g.setClip(currentX, currentY, currentWidth, currentHeight);
	}
	
	// top, left hotspot
	// Override item 
	protected void drawItem(Graphics g, int item, int left, int top, int offset_X, int offset_Y) {
		int itemWidth = itemImage.getWidth() / itemFrames;
		int itemHeight = itemImage.getHeight();
		
		int leftCutoff, topCutoff, rightCutoff, bottomCutoff;
		
		// The item rectangle, relative to the base image, is cut to the visible area, and nothing
		// is drawn if no part of it remains.
		leftCutoff = offset_X - itemWidth / 2;
		topCutoff = offset_Y - itemHeight / 2;
		rightCutoff = leftCutoff + itemWidth - 1;
		bottomCutoff = offset_Y + itemHeight / 2;
		
		int validBottom = areaY + areaHeight - 1;
		int validRight = areaX + areaWidth - 1;
		
		if (leftCutoff < areaX) leftCutoff = areaX;
		if (topCutoff < areaY) topCutoff = areaY;
		if (rightCutoff > validRight) rightCutoff = validRight;
		if (bottomCutoff > validBottom) bottomCutoff = validBottom;
		
		// we'll need to calcuate the difference so we know what dimensions to pass
		// to the clip set function
		int width = rightCutoff - leftCutoff + 1;
		int height = bottomCutoff - topCutoff + 1;
		
		if (width > 0 && height > 0) {
			g.setClip(left + leftCutoff, top + topCutoff, width, height);
			// Item frames lie side by side, so shifting left by item * itemWidth picks the frame.
			g.drawImage(itemImage, left + offset_X - itemWidth / 2 - item*itemWidth, top + offset_Y - itemHeight / 2, 
				Graphics.TOP | Graphics.LEFT);
		}
	}
	
	// Add a new item that's the next one in the random sequence
	public void addItem() {
		// The oldest slot at the head is overwritten and the head moves on, so the ring stays in
		// track order without shifting.
		items[headIndex] = randomItem();
		headIndex++;
		// headIndex is a byte, so this wrap works only while items.length is at most 127.
		if (headIndex == items.length) headIndex = 0;
		rowCount++;
	}
	
	private byte randomItem() {
		int retval = random.nextInt();
		if (retval < 0) retval = -retval;
		// The result is a frame index into the item image, taken modulo itemFrames.
		return (byte) (retval % itemFrames);
	}
	
	/**
	 * The press time is recorded for the marker flash whether or not it matches, and a match locks
	 * that row out of further hits.
	 */
	public boolean checkHit(int item) {
		lastHitTime = elapsedMillis;
		if (item == hitType) {
			this.lastHitRow = hitRow;
			hitActive = true;
		}
		else
			hitActive = false;
		return hitActive;
	}
}
