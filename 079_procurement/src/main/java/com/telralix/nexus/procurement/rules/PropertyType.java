package com.telralix.nexus.procurement.rules;

/**
 * Some of the supported property types for a {@link RuleType}
 * 
 *
 */
public enum PropertyType
{

    NUMBER, STRING, BOOLEAN, DATE, ENUM;
}
