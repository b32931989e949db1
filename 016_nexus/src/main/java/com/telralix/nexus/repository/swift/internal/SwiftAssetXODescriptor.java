/*
 * Tells the REST asset API which attribute keys of Swift assets to expose, returning the shared
 * set from SwiftConstants. It is qualified by the format name and prototype-scoped, so each lookup
 * gets a new instance.
 */
package com.telralix.nexus.repository.swift.internal;

import com.telralix.nexus.repository.swift.internal.util.SwiftConstants;

import java.util.Set;

import org.sonatype.nexus.repository.rest.api.AssetXODescriptor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Qualifier(SwiftFormat.NAME)
@Scope(SCOPE_PROTOTYPE)
public class SwiftAssetXODescriptor
    implements AssetXODescriptor
{
  @Override
  public Set<String> listExposedAttributeKeys() {
    return SwiftConstants.ATTRIBUTE_KEYS;
  }
}
