/*
 * Adds a type reference and a type path to the data kept by AnnotationBase.
 */
package com.telralix.nexus.api.bytecode;

public class TypeAnnotation extends AnnotationBase {
  public int typeRef;
  public TypePath typePath;

  /**
   * Fixes the api value and rejects any subclass after construction, so subclasses must use the
   * four-argument constructor.
   */
  public TypeAnnotation(int typeRef, TypePath typePath, String desc) {
    this(393216, typeRef, typePath, desc);
    if (getClass() != TypeAnnotation.class) {
      throw new IllegalStateException();
    }
  }

  public TypeAnnotation(int api, int typeRef, TypePath typePath, String desc) {
    super(api, desc);
    this.typeRef = typeRef;
    this.typePath = typePath;
  }

}
