package espace.trans;

/**
 *  Keeps the last few frames of a body's movement.  Frames are added
 *  on the game loop's thread and read on the render thread, so both
 *  sides lock the buffer.
 */
public class TransitionBuffer<T extends PositionTransition> {

    /**
     * A ring of history slots. history must be at least 1, because every index is taken modulo
     * frames.length.
     */
    private Object[] frames;
    /**
     * The index of the newest frame, and how many frames are held.
     */
    private int newest = -1;
    private int count;

    TransitionBuffer( int history ) {
        this.frames = new Object[history];
    }

    /**
     * Adds the newest frame, which starts where the frame before it ends; the oldest frame is
     * dropped when the buffer is full.
     */
    public synchronized void addTransition( T transition ) {
        if( count > 0 ) {
            // Chained to the current newest before the index moves, so it never follows the oldest
            // frame being overwritten.
            transition.follow(get(0));
        }
        newest = (newest + 1) % frames.length;
        frames[newest] = transition;
        count = Math.min(count + 1, frames.length);
    }

    /**
     * Gives the frame whose span holds time: the oldest frame for a time before it, the newest
     * for a time after it, and null while the buffer is empty.
     */
    public synchronized T getTransition( long time ) {
        // Walks from newest to oldest and stops at the first frame started by time. The oldest is
        // never tested, so it takes every earlier time.
        for( int i = 0; i < count - 1; i++ ) {
            T frame = get(i);
            if( time >= frame.getStartTime() ) {
                return frame;
            }
        }
        return count == 0 ? null : get(count - 1);
    }

    /**
     * The frame that is age frames older than the newest.
     */
    private T get( int age ) {
        // Adding frames.length keeps the index non-negative. For example, newest 0, age 1 and
        // length 3 give slot 2.
        return (T)frames[(newest - age + frames.length) % frames.length];
    }

    @Override
    public synchronized String toString() {
        return "TransitionBuffer[count=" + count + ", newest=" + (count == 0 ? null : get(0)) + "]";
    }
}
