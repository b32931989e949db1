/*
 * Turns a proxied payload into a 200 response and, when the payload is stored content, copies its
 * Hugging Face metadata onto the response headers. The metadata comes from the attached asset's
 * "huggingface" attributes when an asset is present, and otherwise from the content's own
 * attributes for each name in HuggingFacePaths.HEADERS.
 */
package com.telralix.nexus.repository.huggingface.proxy;

import com.telralix.nexus.repository.huggingface.util.HuggingFacePaths;

import java.util.Collections;

import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.proxy.ProxyHandler;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class HuggingFaceProxyHandler extends ProxyHandler {
  @Override
  protected Response buildPayloadResponse(final Context context, final Payload payload) {
    Response response = HttpResponses.ok(payload);
    // Only Content carries attributes, so any other payload is returned with just the default
    // headers from HttpResponses.ok.
    if (payload instanceof Content content) {
      Headers headers = response.getHeaders();
      Asset asset = content.getAttributes().get(Asset.class);
      if (asset != null) {
        // Every entry in the asset's "huggingface" attribute bucket becomes a single-valued
        // header, with the value turned into its string form.
        asset.attributes("huggingface")
            .forEach(entry -> headers.set(entry.getKey(), Collections.singleton(entry.getValue().toString())));
      }
      else {
        // With no asset attached, for example content not yet persisted, only the known header
        // names are looked up on the content itself, and names with no value are skipped.
        HuggingFacePaths.HEADERS.forEach(header -> {
          Object value = content.getAttributes().get(header);
          if (value != null) {
            headers.set(header, Collections.singleton(value.toString()));
          }
        });
      }
    }
    return response;
  }
}
