/*
 * Filters out NuGet repository records whose nugetProxy attributes declare version V2, and passes
 * every other record to the parent's process unchanged. A filtered record yields null in place of
 * an entity, and its name is recorded through RepositoryUtils.addFilteredRepositoryName.
 */
package com.telralix.nexus.db.migrator.processor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.db.migrator.entity.RepositoryEntity;
import com.telralix.nexus.db.migrator.item.record.RepositoryRecord;
import com.telralix.nexus.db.migrator.utils.RepositoryUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NugetRepositoryProcessor extends RepositoryProcessor {

    private static final String NUGET_PROXY_ATTRIBUTE = "nugetProxy";
    private static final String NUGET_VERSION_ATTRIBUTE = "nugetVersion";
    private static final String NUGET_V2_ATTRIBUTE_VALUE = "V2";

    public NugetRepositoryProcessor(ObjectMapper mapper) {
        super(mapper);
    }

    @Override
    public RepositoryEntity process(RepositoryRecord item) throws IOException {
        // A record without a nugetProxy attribute falls back to an empty map. The version lookup
        // then returns null and the record is processed normally.
        Map<String, Object> nugetProxy = (Map<String, Object>) item.getAttributes()
                .getOrDefault(NUGET_PROXY_ATTRIBUTE, Collections.emptyMap());
        if (NUGET_V2_ATTRIBUTE_VALUE.equals(nugetProxy.get(NUGET_VERSION_ATTRIBUTE))) {
            log.info("Filtered not supported V2 NuGet {} Repository record {}", item.getRecipeName(), item);
            RepositoryUtils.addFilteredRepositoryName(item.getName());
            return null;
        }

        return super.process(item);
    }
}
