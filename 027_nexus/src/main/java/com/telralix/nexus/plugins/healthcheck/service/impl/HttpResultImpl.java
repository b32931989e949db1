/*
 * Takes the status code, reason phrase, content type and body stream from an Apache HttpResponse
 * when constructed. Callers can then test for success and read the body through one object, which
 * they must close to release the stream.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.google.common.base.Preconditions;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ContentType;

/**
 * HTTP client result
 */
public class HttpResultImpl
    implements HttpResult {

    private final int statusCode;

    private final String statusText;

    private final InputStream is;

    private final ContentType contentType;

    public HttpResultImpl(final HttpResponse response) throws IOException {
        Preconditions.checkNotNull(response);

        final StatusLine status = response.getStatusLine();
        this.statusCode = status.getStatusCode();
        this.statusText = status.getReasonPhrase();

        HttpEntity entity = response.getEntity();
        // getOrDefault falls back to a default type when the entity is missing or declares none,
        // so contentType is never null, though its charset may be.
        contentType = ContentType.getOrDefault(entity);
        final InputStream is = (entity != null) ? entity.getContent() : null;
        // A missing entity or stream becomes an empty stream, so readers get end of input instead
        // of null.
        this.is = is != null ? is : new ByteArrayInputStream(new byte[0]);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public InputStream getInputStream() {
        return is;
    }

    @Override
    public boolean isSuccess() {
        // Only 2xx counts as success: 204 is a success, while 304 and 404 are not.
        if (statusCode >= 200 && statusCode < 300) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void close() {
        // Closing quietly ignores IOExceptions, so close does not throw even on a stream that was
        // already read or is empty.
        IOUtils.closeQuietly(is);
    }

    @Override
    public Charset getContentCharset() {
        return contentType.getCharset();
    }
}
