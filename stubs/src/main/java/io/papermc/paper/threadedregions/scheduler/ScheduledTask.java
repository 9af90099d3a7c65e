// Stand-in for the Paper server API (not the real API): only the members EntityGuard and the stand-in server use.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
