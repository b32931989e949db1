/*
 * Stand-in for the host's scheduler SPI: the engine that runs the scheduled tasks (the stand-in's scheduler is its
 * own engine, see TaskScheduler).
 */
package org.sonatype.nexus.scheduling.spi;

public interface SchedulerSPI
{
}
