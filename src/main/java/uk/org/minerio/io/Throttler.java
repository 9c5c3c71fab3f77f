/*
 * Slows the calling thread when its CPU use over the current window exceeds level percent,
 * sleeping 50 ms on each call while it stays above.
 */
package uk.org.minerio.io;

import fj.F;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Date;

public final class Throttler {

    ThreadMXBean  managementBean=ManagementFactory.getThreadMXBean();
    /**
     * Start of the measurement window, as wall-clock milliseconds scaled to nanoseconds.
     */
    long time=new Date().getTime()*1_000_000;
    long cput;
    /**
     * Stays -1 until a measurement is taken, so no sleep happens before then.
     */
    double cpuperc=-1;

    public final static F<Integer,Throttler> newThrottler = new F<Integer, Throttler>() { @Override public Throttler f(final Integer integer) { return new Throttler( integer );}};

    private final int level;

    public Throttler( final int level ) { this.level = level; }

    public void sleepIfNeeded() {
        if (managementBean.isThreadCpuTimeSupported()) {
            // After more than a second, a new window starts with fresh time and CPU baselines.
            if ((new Date().getTime()*1_000_000 - time)>1_000_000_000){
                time=new Date().getTime()*1_000_000;
                cput = managementBean.getCurrentThreadCpuTime();
            }
            if (!managementBean.isThreadCpuTimeEnabled()) {
                managementBean.setThreadCpuTimeEnabled(true);
            }

            if ((new Date().getTime()*1_000_000 - time)!=0) {
                // Thread CPU nanoseconds since the baseline, divided by wall nanoseconds since the
                // window start, times 100. For example, 300 ms of CPU in 600 ms gives 50. The CPU
                // time is the current thread's, so this must run on the thread being throttled.
                cpuperc = (managementBean.getCurrentThreadCpuTime() - cput) /
                        (new Date().getTime() * 1E06 - time) * 100.0;
            }
        }

        if( cpuperc>level) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException( e );
            }
        }
    }
}
