// Stand-in for the outside scanner library: the digester of Java class files (content hash only here).
package com.telralix.insight.scan.hash.internal;

public class JavaDigester
{
}
