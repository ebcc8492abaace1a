/*
 * Splits text at each delimiter character into the public parts array, built once in the
 * constructor.
 */
import java.util.Vector;

public class StringSplitter {
	public String[] parts;
	private int index;
	
	public StringSplitter(String text, char delim) {
		index = 0;
		Vector substrings = new Vector();
		StringBuffer currSubstr = new StringBuffer();
		
		int strLen = text.length();
		
		if (strLen == 0) {
			substrings.addElement("");
		}
		else {
			for (int i = 0; i < strLen; i++) {
				if (text.charAt(i) != delim) 
					currSubstr.append(text.charAt(i));
				// A trailing delimiter adds no empty last part: "a,b," gives "a","b", while ",a"
				// gives "","a" and empty text gives one empty part.
				if (text.charAt(i) == delim || i == strLen - 1) {
					// Save the current substring
					substrings.addElement(currSubstr.toString());
					currSubstr = new StringBuffer();
				}
			}
		}
		
		storeParts(substrings);
	}
	
	private void storeParts(Vector substrs) {
		parts = new String[substrs.size()];
		
		for (int i = 0; i < parts.length; i++) {
			parts[i] = (String) substrs.elementAt(i);
		}
	}
}
