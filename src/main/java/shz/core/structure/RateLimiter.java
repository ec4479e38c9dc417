/*
 * Limits calls with a token bucket of up to permits tokens, refilled over a 1000 ms period.
 * isLimit takes a unique time tag from the synchronized nextTag and compares its millisecond part
 * with lastTag, the last refill time. It credits tokens through compare-and-set, so only one
 * racing caller applies a given refill, then tries to take a token. While permits is zero, no
 * token is ever granted.
 */
package shz.core.structure;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class RateLimiter {
    private int permits;
    private static final long period = 1000L;
    private final AtomicLong lastTag = new AtomicLong();
    public final AtomicInteger tokens = new AtomicInteger();
    private long lastTimestamp, sequence;

    long sequenceBits = 22L;

    public void setPermits(int permits) {
        if (permits < 0) throw new IllegalArgumentException();
        this.permits = permits;
    }

    // Tag layout: millisecond timestamp in the high bits, per-millisecond sequence in the low sequenceBits bits
    private synchronized long nextTag() {
        long timestamp = System.currentTimeMillis();

        if (timestamp == this.lastTimestamp) {
            // Masks the sequence to sequenceBits bits; wrapping to zero means this millisecond's
            // sequences are used up, so the loop waits for a later millisecond.
            this.sequence = (this.sequence + 1) & ~(-1L << this.sequenceBits);

            if (this.sequence == 0) {
                do {
                    timestamp = System.currentTimeMillis();
                } while (timestamp <= this.lastTimestamp);
            }
        } else this.sequence = 0;

        this.lastTimestamp = timestamp;

        return timestamp << this.sequenceBits | this.sequence;
    }

    public boolean isLimit() {
        long currentId = nextTag(), lastId = lastTag.get();
        {
            long currentTime = currentId >> this.sequenceBits, lastTime = lastId >> this.sequenceBits, delta = currentTime - lastTime;

            if (delta > period) {
                long newTag = (currentTime + period) << this.sequenceBits | currentId & (~(-1L << this.sequenceBits));
                if (lastTag.compareAndSet(lastId, newTag)) {
                    tokens.set(permits);
                }
            } else {
                long pd = permits * delta;

                if (pd >= period) {
                    int add = (int) (pd / period);

                    // Advances the refill time only by the span the credited tokens cover, keeping
                    // the remainder: permits 10 and delta 250 give pd 2500, add 2, and a 200 ms
                    // advance.
                    long newTag = (lastTime + add * period / permits) << this.sequenceBits | currentId & (~(-1L << this.sequenceBits));

                    if (lastTag.compareAndSet(lastId, newTag)) {
                        tokens.set(Math.min(permits, tokens.get() + add));
                    }
                }
            }
        }

        // Returns false once a token is taken; the compare-and-set retries if another thread
        // changed the count.
        for (int ts; (ts = tokens.get()) > 0; ) {
            if (tokens.compareAndSet(ts, ts - 1)) {
                return false;
            }
        }

        return true;
    }
}
