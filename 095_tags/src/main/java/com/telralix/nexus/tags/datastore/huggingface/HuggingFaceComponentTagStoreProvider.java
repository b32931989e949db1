/*
 * Spring component qualified as "huggingface" that binds the shared
 * ComponentTagConfigurationSupport to HuggingFaceComponentTagDAO and adds no members of its own.
 */
package com.telralix.nexus.tags.datastore.huggingface;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("huggingface")
public class HuggingFaceComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<HuggingFaceComponentTagDAO>
{
}
