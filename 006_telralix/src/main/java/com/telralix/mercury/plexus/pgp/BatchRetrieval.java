package com.telralix.mercury.plexus.pgp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A batch of URL retrievals; satisfy one or more of these to actually do the work.
 */
public class BatchRetrieval implements Callable<BatchRetrievalResponse>
{
  final private Transport transport;
  
  final private List<RetrievalTarget> targets;
  
  /**
   * Targets start empty. Callers add to the live list from getTargets() before call() runs.
   */
  public BatchRetrieval(final Transport transport) {
    this.transport = transport;
    this.targets = new ArrayList<RetrievalTarget>();
  }
  
  public List<RetrievalTarget> getTargets() {
    return targets;
  }
  
  /**
   * Execute all targets in order and return a response for this batch.
   */
  public BatchRetrievalResponse call() throws Exception {
    // Targets run one after another on the calling thread and share the one transport.
    for (RetrievalTarget target : targets) {
        target.execute(transport);
    }
    return new BatchRetrievalResponse(this);
  }
}
