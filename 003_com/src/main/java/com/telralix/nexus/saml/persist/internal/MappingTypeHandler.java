/*
 * Lets MyBatis store and read Mapping values as JSON; all conversion comes from
 * AbstractJsonTypeHandler, and this class only fixes the type to Mapping.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.entity.Mapping;

import jakarta.inject.Singleton;

import org.sonatype.nexus.datastore.mybatis.AbstractJsonTypeHandler;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true)
@Singleton
public class MappingTypeHandler
    extends AbstractJsonTypeHandler<Mapping>
{

}
