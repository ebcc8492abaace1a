import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Greedy wrapping: each line takes as many delimiter-separated parts as fit within maxWidth.
 */
public class TextWrapper {

	/**
	* Wraps a text string
	*/
	public static String[] wrapText(Font font, String text, int maxWidth, char delim) {
		StringSplitter s = new StringSplitter(text, delim);
		String[] subStrs = s.parts;
		
		Vector strings = new Vector(10, 10);
		String currLine = "";
		String currString;
		
		int i = 0;
		outer:
		while (i < subStrs.length) {
			currLine = "";
			
			for (int j = i; j < subStrs.length; j++) {
				// If the line already has text, append the delimeter
				if (currLine.length() > 0) {
					// The delimiter is put back between parts, so wrapping on ' ' keeps single
					// spaces within a line.
					currString = currLine + delim;
				}
				else {
					currString = currLine;
				}
				currString += subStrs[j];
				
				// A part that doesn't fit on its own still gets its own line
				if (font.stringWidth(currString) > maxWidth && j > i) {
					// Exit and add the current string value
					strings.addElement(currLine);
					// The line restarts at part j; the j > i test guarantees at least one part per
					// line, so the loop always advances.
					i = j;
					continue outer;
				}
				else {
					// Keep the longer line; on the last part add it
					// and leave the loop all together
					currLine = currString;
					if (j == subStrs.length - 1) {
						strings.addElement(currLine);
						i = subStrs.length;
						continue outer;
					}
				}
			}
		}
		 
		// Convert it to a string array
		String[] retVal = new String[strings.size()];
		strings.copyInto(retVal);
		return retVal;
	}
	
	/**
	 * Each input string is wrapped on its own, so the existing line breaks are kept in the output.
	 */
	public static String[] wrapText(Font font, String[] text, int maxWidth, char delim) {
		String[] wrappedLine;
		// Wraps Multiple lines of text
		Vector finalText = new Vector(text.length, text.length);
		
		for (int i = 0; i < text.length; i++) {
			wrappedLine = wrapText(font, text[i], maxWidth, delim);
			
			for (int j = 0; j < wrappedLine.length; j++) {
				finalText.addElement(wrappedLine[j]);
			}
		}
		
		String[] retVal = new String[finalText.size()];
		finalText.copyInto(retVal);
		return retVal;
	}
}
