/*
 * Unit tests fix RateLimiter's expected behaviour: negative permits are rejected, exactly the
 * configured count passes before isLimit reports true, concurrent callers never share a token, and
 * tokens come back over time.
 */
package shz.core.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class RateLimiterTest {
    /**
     * Counts calls until the first limited one; it never returns if the limiter keeps passing
     * calls.
     */
    private static int take(RateLimiter limiter) {
        int passed = 0;
        while (!limiter.isLimit()) passed++;
        return passed;
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesNegativePermits() {
        new RateLimiter().setPermits(-1);
    }

    @Test
    public void limitsOnceThePermitsAreTaken() {
        RateLimiter limiter = new RateLimiter();
        limiter.setPermits(3);
        assertEquals(3, take(limiter));
    }

    @Test
    public void threadsNeverTakeOneTokenTwice() throws InterruptedException {
        RateLimiter limiter = new RateLimiter();
        limiter.setPermits(100);
        AtomicInteger passed = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                for (int call = 0; call < 1000; call++) if (!limiter.isLimit()) passed.incrementAndGet();
            });
            threads[i].start();
        }
        for (Thread thread : threads) thread.join();
        // Four threads make 4000 calls against 100 permits, so any total above 100 means a token
        // was handed out twice.
        assertEquals(100, passed.get());
    }

    @Test
    public void refillsAtPermitsASecond() throws InterruptedException {
        RateLimiter limiter = new RateLimiter();
        limiter.setPermits(10);
        assertEquals(10, take(limiter));
        // After 1.5 s at 10 permits a second, tokens should be back; asking for only 5 keeps the
        // check loose against timer slack.
        Thread.sleep(1500);
        assertTrue(take(limiter) >= 5);
        Thread.sleep(500);
        assertTrue(take(limiter) >= 5);
    }
}
