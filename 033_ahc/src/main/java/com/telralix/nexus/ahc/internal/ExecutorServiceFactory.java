package com.telralix.nexus.ahc.internal;

import java.util.concurrent.ExecutorService;

/**
 * Makes the executor that runs application analyses; one that refuses work past its queue's bound.
 */
public interface ExecutorServiceFactory
{
  ExecutorService newExecutorService();
}
