/*
 * Describes one exception handler region by start, end and handler labels and the caught type,
 * with optional lists of visible and invisible type annotations. accept first emits the block
 * through visitTryCatchBlock, then every visible annotation, then every invisible one, each
 * through visitTryCatchAnnotation. setTypeRef rewrites the type reference of all attached
 * annotations.
 */
package com.telralix.nexus.api.bytecode;

import java.util.List;

public class TryCatchBlock {
  public LabelRef start;
  public LabelRef end;
  public LabelRef handler;
  public String type;
  public List<TypeAnnotation> visibleTypeAnnotations;
  public List<TypeAnnotation> invisibleTypeAnnotations;

  public TryCatchBlock(LabelRef start,
                       LabelRef end,
                       LabelRef handler,
                       String type)
  {
    this.start = start;
    this.end = end;
    this.handler = handler;
    this.type = type;

  }

  /**
   * The same value goes to every annotation in both lists, and a null list is skipped. Because the
   * shift binds tighter than the OR, typeRef 3 becomes 0x300 and the stored value is 0x42000300.
   */
  public void setTypeRef(int typeRef) {
    // type reference built from the given value shifted into the target index bits
    int newTypeRef = 0x42000000 | typeRef << 8;
    if (visibleTypeAnnotations != null) {
      for (TypeAnnotation annotation : visibleTypeAnnotations) {
        annotation.typeRef = newTypeRef;
      }
    }
    if (invisibleTypeAnnotations != null) {
      for (TypeAnnotation annotation : invisibleTypeAnnotations) {
        annotation.typeRef = newTypeRef;
      }
    }
  }


  public void accept(MethodWriter mw) {
    // A null handler is passed on as a null label instead of being dereferenced, while start and
    // end must be set.
    mw.visitTryCatchBlock(start.getLabel(), end.getLabel(), handler == null ? null : handler.getLabel(), type);

    int size;

    // A null list counts as size zero, so its loop runs no times.
    size = visibleTypeAnnotations == null ? 0 : visibleTypeAnnotations.size();
    for (int i = 0; i < size; ++i) {
      TypeAnnotation ann = visibleTypeAnnotations.get(i);
      // Each annotation writes itself into the visitor that the writer returns for it, with true
      // marking the visible list.
      ann.accept(mw.visitTryCatchAnnotation(ann.typeRef, ann.typePath, ann.desc, true));
    }
    size = invisibleTypeAnnotations == null ? 0 : invisibleTypeAnnotations.size();
    for (int i = 0; i < size; ++i) {
      TypeAnnotation ann = invisibleTypeAnnotations.get(i);
      ann.accept(mw.visitTryCatchAnnotation(ann.typeRef, ann.typePath, ann.desc, false));
    }
  }
}
