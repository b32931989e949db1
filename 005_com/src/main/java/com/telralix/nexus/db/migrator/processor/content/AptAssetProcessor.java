/*
 * Makes sure each APT asset record has a name before handing it to the parent's asset processing.
 */
package com.telralix.nexus.db.migrator.processor.content;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.db.migrator.entity.AssetEntity;
import com.telralix.nexus.db.migrator.item.record.content.AssetRecord;

import java.io.IOException;
import java.util.Random;

import org.h2.util.StringUtils;

public class AptAssetProcessor extends AssetProcessor {

    public AptAssetProcessor(ObjectMapper mapper) {
        super(mapper);
    }

    /**
     * Gives assets with a null or empty name a random name of the form "/&lt;number&gt;".
     */
    @Override
    public AssetEntity process(AssetRecord item) throws IOException {
        String name = item.getName();
        if (StringUtils.isNullOrEmpty(name)) {
            // nextInt can be negative, so a generated name may look like "/-42".
            item.setName(String.format("%s%s", '/', new Random().nextInt()));
        }
        return super.process(item);
    }
}
