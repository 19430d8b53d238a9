// Stand-in for the Paper API: only the members worldsinv calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
