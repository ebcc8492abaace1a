/**
 * Gauge whose level is raised or lowered by triggers, taken from the player's action or generated
 * on a random timer, and which moves from idle (0) to charged (1) to exhausted (2). While charged,
 * the level is summed over time into accumulated, and once that sum passes capacity the gauge is
 * exhausted and drains at its own rate. Elapsed time and random numbers come from the Race source.
 * update is meant to be called each frame with the ticks elapsed, and getValue reports fields by
 * numeric type code.
 */
public class LevelGauge {
  private Race source;
  private int mode;
  public int state = 0;
  private int capacity;      // set in ticks*level
  private int level;
  private int minLevel;
  private int maxLevel;
  private int increment;
  private int curve;
  private int decrement;
  private int startValue;
  private int drainRate;    // per 1000 ticks
  private int drainRateWhenIdle;
  private long stateStartTime;
  private long nextEventTime;
  private int minInterval;
  private int maxInterval;
  protected int accumulated = 0;
  protected int rank = -1;
  public Object tag;

  public LevelGauge(Race source, int capacity, int minLevel, int maxLevel, 
      int increment, int curve, int decrement, 
      int startValue, int drainRate, int drainRateWhenIdle) {
    this.source = source;
    this.mode = 0;
    this.capacity = capacity;
    this.minLevel = minLevel;
    this.maxLevel = maxLevel;
    this.increment = increment;
    this.curve = curve;
    this.decrement = decrement;
    this.startValue = startValue;
    this.drainRate = drainRate;
    this.drainRateWhenIdle = drainRateWhenIdle;
    this.nextEventTime = 0;
  }

  public void configure(int mode, int minInterval, int maxInterval) {
    this.mode = mode;
    this.minInterval = minInterval;
    this.maxInterval = maxInterval;
  }

  public void update(int ticks, int action) {
    // automatic (timed) generation of positive triggers happens here

    if (mode != 0) {
      // nextEventTime starts at 0, so the first timed trigger fires on the first update; each
      // later one is minInterval plus nextRandom(maxInterval - minInterval) after the last
      // scheduled time.
      if (source.getStat(Race.STAT_TIME_ELAPSED) >= nextEventTime) {
        applyTrigger(1);
        nextEventTime += minInterval + source.nextRandom(maxInterval - minInterval);
      }
    } else {
      applyTrigger(action);
    }

    if (state == 0) {    // idle; waiting for charge
      if (level > 0) setState(1);

    } else if (state == 1) {  // charged-up
      if (level == 0) {
        setState(0);
      } else {
        // Integer maths: ticks 50 at level 200 adds 50*200/1000 = 10, while small products
        // truncate to 0.
        accumulated += ticks * level / 1000;
        if (accumulated > capacity) {
          setState(2);
        }

        // ambient decay
        level -= ticks * drainRate / 1000;
        if (level < minLevel) {
          level = minLevel;
        }
      }

    } else if (state == 2) { // exhausted
      // update has no branch out of state 2; the level just drains to 0 and stops adding to
      // accumulated.
      if (level > 0) {
        accumulated += ticks * level / 1000;

        // drain at the exhausted rate
        level -= ticks * drainRateWhenIdle / 1000;
        if (level < 0) {
          level = 0;
        }
      }
    }
  } 

  protected void applyTrigger(int trigger) {
    // trigger applied if in active-state (not drained)
    if (state == 2) return;
    
    // Trigger 1 raises the level, trigger 2 lowers it only while charged, and any other value
    // changes nothing. Quadratic example: maxLevel 100, level 50, increment 20 adds
    // 20*(10000-2500)/10000 = 15, giving 65.
    if (trigger == 1) {
      if (curve == 0) {
        // linear climb
        level += increment;
      } else if (curve == 1) {
        // quadratic easing (slower near the maximum level)
        long maxs = maxLevel * maxLevel;
        long lvls = level * level;
        level += increment * (maxs - lvls) / maxs;
      }
      if (level > maxLevel) {
        level = maxLevel;
      }

    } else if (trigger == 2 && state == 1) { 
      // only lowers the level while charged-up
      if (curve == 0) {
        // linear drop
        level -= decrement;
      } else if (curve == 1) {
        // quadratic easing (slower at lower levels)
        long maxs = maxLevel * maxLevel;
        long lvls = level * level;
        // Example: level 50 with decrement 20 subtracts 20*2500/10000 = 5, giving 45.
        level -= decrement * lvls / maxs;
      }
      if (level < minLevel) {
        level = minLevel;
      }
    }
  }

  protected int setState(int state) {
    this.state = state;

    switch (this.state) {
      case 0: // idle
        break;

      case 1: // charged-up
        break;

      case 2: // exhausted
        // The exhaustion time is kept so getValue(5) can report it.
        stateStartTime = source.getStat(Race.STAT_TIME_ELAPSED);
        break;
    }
    return this.state;
  }

  public int getState() {
    return this.state;
  }

  public int getValue(int type) {
    int val = 0;
    // Types 0 to 5 map to level, maxLevel, accumulated, capacity, rank and time; in state 2, type
    // 5 is frozen at the exhaustion time, otherwise it is the current elapsed time. Unknown types
    // return 0.
    switch (type) {
      case 0:
        val = level;
        break;
      case 1:
        val = maxLevel;
        break;
      case 2:
        val = accumulated;
        break;
      case 3:
        val = capacity;
        break;
      case 4:
        val = rank;
        break;
      case 5:
        if (this.state == 2) {
          val = (int)stateStartTime;
          break;
        }
        val = source.getStat(Race.STAT_TIME_ELAPSED);
        break;
    }
    return val;
  }
}
