/*
 * Draws or measures an integer as a row of digit images. The images come either from ten separate
 * images or from one strip of ten equal-width cells. drawNumber splits the value into a reused
 * seven-slot digit buffer, trims leading zeros down to a minimum count and moves the hotspot for
 * the anchor. It then either draws the digits with per-digit clipping or only returns their total
 * width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NumberRenderer {
	
	private int digitHeight;
	/**
	 * Pixel width of each digit 0 to 9, indexed by digit value; in strip mode every entry is
	 * equal.
	 */
	private int[] digitWidths;
	
	private Image[] digitImages;
	private byte[] digits;
	
	public NumberRenderer(Image[] images) {
		// Up to seven digits
		digits = new byte[7];
		
		digitWidths = new int[10];
		digitImages = images;
		
		// If there is only one image, we'll assume a horizontal laying of them over the image
		if (digitImages.length == 1) {
			// A single image is read as ten cells left to right, with digit d starting at x = d *
			// width.
			int width = digitImages[0].getWidth() / 10;
			
			for (int i = 0; i < 10; i++) {
				digitWidths[i] = width;
			} 
		}
		else {
			for (int i = 0; i < 10; i++) {
				digitWidths[i] = digitImages[i].getWidth();
			}
		}
		
		digitHeight = digitImages[0].getHeight();
	}
	
	public int drawNumber(int value, int x, int y, Graphics g, int anchor, boolean show, int leading) {
		
		byte[] digits = this.digits;
		
		// See what digits we need
		for (int i = (digits.length - 1); i >= 0; i--) {
			// Fills from the right, so only the seven lowest digits are kept and value ends as the
			// quotient above them.
			digits[i] = (byte) (value % 10);
			value /= 10;
		}
		
		int startIndex = 0;
		while (startIndex < digits.length && digits[startIndex] == 0) {
			startIndex++;
		}
		// That quotient is zero for inputs below 10,000,000, so with leading 0 a value of 0 still
		// draws one digit, "0".
		if (value == 0 && leading == 0) {
			leading = 1;
		}
		if (leading > 0) {
			// Leading is a minimum digit count padded with zeros: value 42 with leading 4 gives
			// startIndex 5, moved to 3, length 4, drawing "0042".
			if ((digits.length - startIndex) < leading) {
				startIndex = digits.length - leading;
			}
		}
		
		int length = digits.length - startIndex;
		if (length < leading) {
			length = leading;
		}
		startIndex = digits.length - length;
		
		// Adjust the hotspot accordingly
		if ((anchor & Graphics.BASELINE) == Graphics.BASELINE || (anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y -= getDigitHeight();
		}
		
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= measureDigits(digits, startIndex, length);
		}
		
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x -= measureDigits(digits, startIndex, length) / 2;
		}
		
		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			y -= getDigitHeight() / 2;
		}
		
		// With show false nothing is drawn, and the same width that drawing would return is
		// returned.
		if (show) {
			return drawDigits(digits, startIndex, length, x, y, g);
		}
		else {
			return measureDigits(digits, startIndex, length);
		}
		
	}
	
	private int drawDigits(byte[] digits, int startIndex, int length, int x, int y, Graphics g) {
		int width;
		// The clip is saved because strip-mode drawDigit narrows it for each digit.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		int sum = 0;
		
		for (int i = startIndex; i < startIndex + length; i++) {
			width = drawDigit(digits[i], x, y, g);
			x += width;
			sum += width;
		}

		// Now return the clip to what it was
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		return sum;
	}
	
	private int measureDigits(byte[] digits, int startIndex, int length) {
		int sum = 0;
		
		for (int i = startIndex; i < startIndex + length; i++) {
			sum += digitWidths[digits[i]];
		}
		
		return sum;
	}
	
	private int getDigitHeight() {
		return digitHeight;
	}

	private int drawDigit(byte digit, int x, int y, Graphics g) {
		
		if (digitImages.length == 1) {
			// The clip exposes only one cell, and shifting the strip left by digit * width lines
			// that cell up with x.
			g.setClip(x, y, digitWidths[digit], digitHeight);
			g.drawImage(digitImages[0], x - digitWidths[digit] * digit, y, Graphics.TOP | Graphics.LEFT);
		}
		else {
			g.drawImage(digitImages[digit], x, y, Graphics.TOP | Graphics.LEFT);
		}
		
		return digitWidths[digit];
	}
}
