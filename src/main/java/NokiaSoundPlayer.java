import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
* This class uses Nokia's MIDP extensions to play WAV sounds.
*/
public class NokiaSoundPlayer implements SoundPlayer {
	
	private Vector sounds;
	
	/**
	* Constructor, simply sets up the vector to hold the list of available wave sounds
	*/
	public NokiaSoundPlayer() {
		sounds = new Vector();
	}
	
	public int addSound(byte[] sound, int fileType) {
		sounds.addElement(new Sound(sound, fileType));
		// The returned index is the id passed to playSound, and ids stay stable because sounds are
		// only appended.
		return sounds.size() - 1;
	}
	
	public int loadSound(String soundName) {
		// -1 means the sound could not be loaded, and playSound ignores it.
		int soundIndex = -1;
		
		try {
			// 5: WAV format
			soundIndex = addSound(readResource(soundName), 5);
		}
		catch (IOException e) {}
		
		return soundIndex;
	}
	
	
	/**
	* Reads a resource into a byte array. 
	* @param soundName A path to the resource
	* @return A byte array of the resource
	*/
	public byte[] readResource(String soundName) throws IOException {
		byte[] data;
		InputStream is = getClass().getResourceAsStream(soundName);
		// A missing resource gives a null stream, reported as IOException so loadSound gives -1.
		if (is == null) throw new IOException(soundName);
		DataInputStream dis = new DataInputStream(is);
		int dataSize = 0;
		
		// Count the number of bytes in this resource
		try {
			// The resource is read twice because its length isn't known up front: this pass counts
			// bytes to EOF, and the second fills an array of exactly that size.
			while(true) {
				dis.readByte();
				dataSize++;
			}
		}
		catch (EOFException eof) {}
		
		// Close the resource stream and reopen it
		is.close();
		is = getClass().getResourceAsStream(soundName);
		dis = new DataInputStream(is);
		data = new byte[dataSize];
		for (int i= 0; i < data.length; i++) {
			data[i] = dis.readByte();		
		}
		is.close();

		return data;
	}
	
	/**
	* Plays a wave file
	* @param sound The id of the wave file to play
	* @param repetitions How often the sound is played
	*/
	public void playSound(int sound, int repetitions) {
		
		if (sound == -1) return;
		
		Sound currentSound = (Sound) sounds.elementAt(sound);
		
		// The sound plays only when getState() returns 1; in any other state the request is
		// dropped, not queued.
		if (currentSound.getState() == 1) {
			currentSound.play(repetitions);
		}			
	}
	
	public int loadSound(String filename, int type) {
		// 0: WAV
		if (type == 0) {
			// Type 0 maps to the ".wav" extension, and every other type returns -1.
			return this.loadSound(filename + ".wav");
		}
		
		return -1;
	}
}
