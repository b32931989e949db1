/*
 * Stand-in for Restlet 1.x (no registry serves it): an answer holding a text, written in its
 * character set, optionally offered as a file download.
 */
package org.restlet.resource;

import java.io.IOException;
import java.io.OutputStream;

import org.restlet.data.CharacterSet;
import org.restlet.data.Language;
import org.restlet.data.MediaType;

public class StringRepresentation
    extends Representation
{
  private String text;

  private final MediaType mediaType;

  private final Language language;

  private final CharacterSet characterSet;

  private boolean downloadable;

  private String downloadName;

  public StringRepresentation(final CharSequence text, final MediaType mediaType, final Language language,
                              final CharacterSet characterSet)
  {
    this.text = text == null ? null : text.toString();
    this.mediaType = mediaType;
    this.language = language;
    this.characterSet = characterSet == null ? CharacterSet.UTF_8 : characterSet;
  }

  public StringRepresentation(final CharSequence text, final MediaType mediaType) {
    this(text, mediaType, null, null);
  }

  @Override
  public String getText() {
    return text;
  }

  public void setText(final String text) {
    this.text = text;
  }

  @Override
  public MediaType getMediaType() {
    return mediaType;
  }

  public Language getLanguage() {
    return language;
  }

  public CharacterSet getCharacterSet() {
    return characterSet;
  }

  public boolean isDownloadable() {
    return downloadable;
  }

  public void setDownloadable(final boolean downloadable) {
    this.downloadable = downloadable;
  }

  public String getDownloadName() {
    return downloadName;
  }

  public void setDownloadName(final String downloadName) {
    this.downloadName = downloadName;
  }

  public void write(final OutputStream outputStream) throws IOException {
    if (text != null) {
      outputStream.write(text.getBytes(characterSet.toCharset()));
    }
  }
}
