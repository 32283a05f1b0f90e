package espace.sim;

/**
 * The time of one GameSystemManager update: the time in System.nanoTime() units and the seconds
 * since the previous update.
 */
public class StepTime {

    /**
     * time has the arbitrary origin of System.nanoTime, so it is only comparable with other
     * stamps. tpf is in seconds.
     */
    private long time;
    private double tpf;

    public StepTime( long time, double tpf ) {
        this.time = time;
        this.tpf = tpf;
    }

    public long getTime() {
        return time;
    }

    public double getTpf() {
        return tpf;
    }

    @Override
    public String toString() {
        return "StepTime[time=" + time + ", tpf=" + tpf + "]";
    }
}
