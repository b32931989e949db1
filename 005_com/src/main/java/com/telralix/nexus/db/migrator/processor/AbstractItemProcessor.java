/*
 * Holds the ObjectMapper given by the job configuration and exposes it to subclasses only through
 * convertObjectToString. That method serializes any object to JSON text and lets Jackson's
 * exception propagate to the calling processor.
 */
package com.telralix.nexus.db.migrator.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.batch.item.ItemProcessor;

/**
 * Base of the processors that write structured values as JSON text.
 */
public abstract class AbstractItemProcessor<I, O> implements ItemProcessor<I, O> {

  private final ObjectMapper mapper;

  protected AbstractItemProcessor(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  protected String convertObjectToString(Object object) throws JsonProcessingException {
    return mapper.writeValueAsString(object);
  }
}
