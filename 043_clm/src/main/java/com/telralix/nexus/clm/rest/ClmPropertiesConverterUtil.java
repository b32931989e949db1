/*
 * Converts CLM extra configuration between three forms: the stored name/value list,
 * java.util.Properties, and line-based name=value text.
 */
package com.telralix.nexus.clm.rest;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.telralix.nexus.clm.config.CProperty;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ClmPropertiesConverterUtil {
    private ClmPropertiesConverterUtil() {
        
    }
    
    /**
     * Writes one name=value line per entry, each ending with the platform separator. For example,
     * a=1 and b=2 give "a=1", separator, "b=2", separator, and an empty list gives an empty
     * string.
     */
    public static String convert(final List<CProperty> clmConfiguration) {
        StringBuilder builder = new StringBuilder();
        
        for (CProperty cProperty : clmConfiguration) {
            builder.append(Joiner.on("=").join(cProperty.getName(), cProperty.getValue()));
            builder.append(ClmConfigurationResource.LINE_SEP);
        }
        
        return builder.toString();
    }
    
    public static List<CProperty> convert(Properties clmConfiguration) {
        List<CProperty> properties = Lists.newArrayList();
        
        // Entries come from the Properties hash table, so the list order does not follow the order
        // of lines in the source text.
        for (Map.Entry<Object, Object> entry : clmConfiguration.entrySet()) {
            
            CProperty cProperty = new CProperty();
            cProperty.setName(entry.getKey().toString());
            cProperty.setValue(entry.getValue().toString());
            
            properties.add(cProperty);
        }
        
        return properties;
    }
    
    public static Properties convertToProperties(List<CProperty> additionalConfiguration) {
        Properties properties = new Properties();
                
        for (CProperty cProperty : additionalConfiguration) {
            // A later entry with the same name replaces an earlier one.
            properties.put(cProperty.getName(), cProperty.getValue());
        }
        
        return properties;
    }
}
