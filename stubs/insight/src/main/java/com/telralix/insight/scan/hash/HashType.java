// Stand-in for the scanner's HashType (outside scanner library): the kinds of hash a digester can produce.
package com.telralix.insight.scan.hash;

public enum HashType
{
  CONTENT,
  BYTECODE,
  SIGNATURE,
  NOPKG_BYTECODE,
  NOPKG_SIGNATURE,
  TYPE,
  FIELD,
  METHOD,
  METHOD_SIGNATURE,
  NOPKG_TYPE,
  NOPKG_FIELD,
  NOPKG_METHOD,
  NOPKG_METHOD_SIGNATURE
}
