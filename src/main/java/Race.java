import java.util.Random;

public class Race {
	
	public int finished;
	private int lastRank;
	
	private LevelGauge[] riders;
	private LevelGauge[] sortedRiders;
	private LevelGauge leader;
	
	private long elapsed;
	private static Random random = new Random();
	
	public Race(
		int laps,
		int blood,
		int maximum,
		int minimum,
		int periodicity,
		int bloodless,
		int woundless,
		int blood_difference,
		int laps_difference,
		int poverty,
		int north_pole,
		int south_pole
	) {
		finished = 0;
		lastRank = 0;
		elapsed = 0;
		
		// The laps argument sets the number of riders, and rider 0 becomes the leader.
		riders = new LevelGauge[laps];
		sortedRiders = new LevelGauge[riders.length];
		
		int segments = laps - 1;
		int offset = 0;
		int spread = south_pole - north_pole;
		
		for (int i = 0; i < riders.length; i++) {
			// The first rider is the leader, the rest
			// are configured with their own ranges
			LevelGauge guage = new LevelGauge(
				this,
				blood,
				maximum,
				minimum,
				periodicity,
				bloodless,
				woundless,
				blood_difference,
				laps_difference,
				poverty
			);
			
			if (i != 0) {
				// Other riders get equal bands of north_pole..south_pole, one segment each. Example:
				// north 0, south 100, laps 4 gives riders 1 to 3 the bands 0-33, 33-66 and 66-100.
				guage.configure(
					1,
					north_pole + spread * offset / segments,
					north_pole + spread * (offset + 1) / segments
				);
				offset++;
			}
			else {
				leader = guage;
			}
			
			riders[i] = guage;
			sortedRiders[i] = guage;
		}
	}
	
	public void advance(int cycle, int accelerant) {
		int ridersFinished = 0;
		
		for (int i = 0; i < riders.length; i++) {
			LevelGauge i_rider = riders[i];
			i_rider.update(
				cycle,
				(i_rider == leader)? accelerant : 0
			);
			
			// 2: rider has finished
			if (i_rider.getState() == 2) {
				ridersFinished++;
			}
		}
		
		int j = 0, i = 0;
		
		// Sort the riders to see who's in front
		for (i = 1; i < riders.length; i++) {
			// Knowing all are sorted except riders[i], find out where to put it
			for (j = i; j > 0; j--) {
				if (sortedRiders[j - 1].accumulated <= sortedRiders[j].accumulated
				|| sortedRiders[j].getState() == 2)
					break;
				
				// Swap them
				LevelGauge swap = sortedRiders[j - 1];
				sortedRiders[j - 1] = sortedRiders[j];
				sortedRiders[j] = swap;
			}
		}
		
		// Assign the rank of the riders
		for (i = 0; i < riders.length; i++) {
			// The last sorted rider, with the most accumulated, gets marker 0, and the first gets
			// riders.length - 1.
			sortedRiders[i].marker = riders.length - i - 1;
		}
		
		if (ridersFinished == riders.length)
			finished = 1;
		
		// Elapsed time stops once every rider is in state 2; this class never sets finished back
		// to 0.
		if (finished != 1)
			elapsed += cycle;
	}
	
	public int isFinished() {
		return finished;
	}
	
	public LevelGauge[] getRiders() {
		return riders;
	}
	
	public LevelGauge getLeader() {
		return leader;
	}
	
	public int nextRandom(int max) {
		if (max == 0)
			return 0;
		// The sign is dropped, so a positive max gives a value in 0..max-1.
		int retval = random.nextInt() % max;
		if (retval < 0) 
			retval = -retval;
		return retval;
	}

	public int getStat(int stat) {
		int retval = 0;
		
		// Only STAT_TIME_ELAPSED is handled, and any other id returns 0.
		switch(stat) {
			case STAT_TIME_ELAPSED: {
				retval = (int) elapsed;
			} break;
		}
		
		return retval;
	}
	
	public static final int STAT_TIME_ELAPSED = 5;
}
