/*
 * Pairs an opcode with a type name string, replays both through visitTypeInsn followed by the
 * instruction's annotations, and clones without consulting the label map.
 */
package com.telralix.nexus.api.bytecode;

import java.util.Map;

public class TypeInsn extends Instruction {
  public String type;

  public TypeInsn(int opcode,
                  String type)
  {
    super(opcode);
    this.type = type;
  }

  public void setOpcode(int opcode) {
    this.opcode = opcode;
  }

  @Override
  public int getType() {
    return 3;
  }

  @Override
  public void accept(MethodWriter mw) {
    mw.visitTypeInsn(opcode, type);
    acceptAnnotations(mw);
  }

  @Override
  public Instruction clone(Map<LabelRef, LabelRef> map) {
    return new TypeInsn(opcode, type).cloneAnnotations(this);

  }

}
