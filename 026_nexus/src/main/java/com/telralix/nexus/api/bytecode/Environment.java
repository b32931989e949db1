package com.telralix.nexus.api.bytecode;

/**
 * The process environment with overridable values, under the name the finder builders use; the environment
 * variable finders they create take {@link com.telralix.nexus.git.utils.Environment}.
 */
public class Environment
    extends com.telralix.nexus.git.utils.Environment
{
}
