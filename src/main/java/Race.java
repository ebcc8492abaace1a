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
		int riderCount,
		int capacity,
		int minLevel,
		int maxLevel,
		int increment,
		int curve,
		int decrement,
		int startValue,
		int drainRate,
		int drainRateWhenIdle,
		int minInterval,
		int maxInterval
	) {
		finished = 0;
		lastRank = 0;
		elapsed = 0;
		
		// The riderCount argument sets the number of riders, and rider 0 becomes the leader.
		riders = new LevelGauge[riderCount];
		sortedRiders = new LevelGauge[riders.length];
		
		int segments = riderCount - 1;
		int offset = 0;
		int spread = maxInterval - minInterval;
		
		for (int i = 0; i < riders.length; i++) {
			// The first rider is the leader, the rest
			// are configured with their own ranges
			LevelGauge rider = new LevelGauge(
				this,
				capacity,
				minLevel,
				maxLevel,
				increment,
				curve,
				decrement,
				startValue,
				drainRate,
				drainRateWhenIdle
			);
			
			if (i != 0) {
				// Other riders get equal bands of minInterval..maxInterval, one segment each. Example:
				// min 0, max 100, riderCount 4 gives riders 1 to 3 the bands 0-33, 33-66 and 66-100.
				rider.configure(
					1,
					minInterval + spread * offset / segments,
					minInterval + spread * (offset + 1) / segments
				);
				offset++;
			}
			else {
				leader = rider;
			}
			
			riders[i] = rider;
			sortedRiders[i] = rider;
		}
	}
	
	public void advance(int cycle, int accelerant) {
		int ridersFinished = 0;
		
		for (int i = 0; i < riders.length; i++) {
			LevelGauge rider = riders[i];
			rider.update(
				cycle,
				(rider == leader)? accelerant : 0
			);
			
			// 2: rider has finished
			if (rider.getState() == 2) {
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
			// The last sorted rider, with the most accumulated, gets rank 0, and the first gets
			// riders.length - 1.
			sortedRiders[i].rank = riders.length - i - 1;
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
