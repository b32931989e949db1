package com.telralix.mercury.plexus.pgp;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a batch: which of its targets failed, and why.
 */
public class BatchRetrievalResponse
{
  private final List<RetrievalTarget> failed = new ArrayList<RetrievalTarget>();

  public BatchRetrievalResponse(final BatchRetrieval retrieval) {
    for (RetrievalTarget target : retrieval.getTargets()) {
      if (!target.isSuccess()) {
        failed.add(target);
      }
    }
  }

  /**
   * True when every target was fetched.
   */
  public boolean isSuccess() {
    return failed.isEmpty();
  }

  /**
   * One line per failed target: its name, URL and error.
   */
  public String formatErrors() {
    StringBuilder result = new StringBuilder();
    for (RetrievalTarget target : failed) {
      result.append(target.getName()).append(" (").append(target.getUrl()).append("): ")
          .append(target.getError()).append('\n');
    }
    return result.toString();
  }
}
