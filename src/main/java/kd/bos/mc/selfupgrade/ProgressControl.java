/*
 * Maps completed DMs onto a percentage that starts at 20 and reaches 100 once every DM has been
 * counted down. The counter is an AtomicInteger, so countDown may be called from several threads.
 */
package kd.bos.mc.selfupgrade;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 进度百分比计算
 *
 */
public class ProgressControl {

    private static final int MAX_PROGRESS = 100;
    private static final int INIT_PROGRESS = 20;

    private final AtomicInteger status;
    private final int dmCount;
    private final double period;

    public ProgressControl(int dmCount) {
        this.dmCount = dmCount;
        this.status = new AtomicInteger(dmCount);
        // Each DM's share of the remaining 80 points.
        this.period = ((double) (MAX_PROGRESS - INIT_PROGRESS))/ dmCount;
    }

    public int getProgress() {
        long remaining = this.status.get();
        if (remaining == 0) {
            return MAX_PROGRESS;
        } else {
            // With 3 DMs, each is worth 26.67: after one countDown the result is floor(26.67)+20 =
            // 46, and after two it is floor(53.33)+20 = 73.
            return (int)Math.round(Math.floor((this.dmCount - remaining)* this.period)) + INIT_PROGRESS;
        }
    }

    public ProgressControl countDown() {
        long remaining = this.status.decrementAndGet();
        if (remaining < 0) {
            // The counter has already been decremented when this is thrown.
            throw new SelfUpgradeException("Illegal status " + remaining);
        }
        return this;
    }
}
