/*
 * Drives a RateLimiter from the command line: the first argument sets the permits, then it polls
 * roughly every 10 ms for three seconds and prints how many calls passed or were limited each
 * second.
 */
import shz.core.structure.RateLimiter;

public class RateLimiterExample {
    public static void main(String[] args) throws InterruptedException {
        RateLimiter limiter = new RateLimiter();
        limiter.setPermits(Integer.parseInt(args[0]));
        long start = System.currentTimeMillis();
        for (int second = 1; second <= 3; second++) {
            int passed = 0, limited = 0;
            // Each window ends at a fixed offset from start, so sleep drift moves polls between
            // seconds instead of lengthening the run.
            while (System.currentTimeMillis() - start < second * 1000L) {
                if (limiter.isLimit()) limited++;
                else passed++;
                Thread.sleep(10);
            }
            System.out.println("second " + second + ": " + passed + " passed, " + limited + " limited");
        }
    }
}
