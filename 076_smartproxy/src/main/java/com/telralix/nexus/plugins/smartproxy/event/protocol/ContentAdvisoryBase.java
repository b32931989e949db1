/*
 * Stores the three fields of ContentAdvisory, each as a value plus a flag telling whether it was
 * set. Because of the flag, a set value that equals the default (size 0, null type or MIME type)
 * is still reported by its has method. Setters call the inherited loadAndClear before changing
 * state and return this cast to T for chaining. Clear methods restore both the flag and the
 * default value.
 */
package com.telralix.nexus.plugins.smartproxy.event.protocol;

import org.fusesource.hawtbuf.proto.BaseMessage;

@SuppressWarnings({
    "UnusedDeclaration"
})
abstract class ContentAdvisoryBase<T>
    extends BaseMessage<T>
{
  private ContentAdvisory.Type type = null;

  private boolean typeSet;

  public boolean hasType() {
    return typeSet;
  }

  public ContentAdvisory.Type getType() {
    return type;
  }

  public T setType(ContentAdvisory.Type type) {
    this.loadAndClear();
    this.typeSet = true;
    this.type = type;
    return (T)this;
  }

  public void clearType() {
    this.loadAndClear();
    this.typeSet = false;
    this.type = null;
  }

  private long size = 0L;

  private boolean sizeSet;

  public boolean hasSize() {
    return sizeSet;
  }

  public long getSize() {
    return size;
  }

  public T setSize(long size) {
    this.loadAndClear();
    this.sizeSet = true;
    this.size = size;
    return (T)this;
  }

  public void clearSize() {
    this.loadAndClear();
    this.sizeSet = false;
    this.size = 0L;
  }

  private String mimeType = null;

  private boolean mimeTypeSet;

  public boolean hasMimeType() {
    return mimeTypeSet;
  }

  public String getMimeType() {
    return mimeType;
  }

  public T setMimeType(String mimeType) {
    this.loadAndClear();
    this.mimeTypeSet = true;
    this.mimeType = mimeType;
    return (T)this;
  }

  public void clearMimeType() {
    this.loadAndClear();
    this.mimeTypeSet = false;
    this.mimeType = null;
  }

}
