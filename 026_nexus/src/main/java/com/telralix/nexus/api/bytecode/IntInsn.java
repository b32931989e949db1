/*
 * Pairs an opcode with one int operand, replays both through visitIntInsn followed by the
 * instruction's annotations, and clones without consulting the label map.
 */
package com.telralix.nexus.api.bytecode;

import java.util.Map;

public class IntInsn extends Instruction {
  public int operand;

  public IntInsn(int opcode, int operand) {
    super(opcode);
    this.operand = operand;
  }

  public void setOpcode(int opcode) {
    this.opcode = opcode;
  }

  @Override
  public int getType() {
    return 2;
  }

  @Override
  public void accept(MethodWriter mw) {
    mw.visitIntInsn(opcode, operand);
    acceptAnnotations(mw);
  }

  @Override
  public Instruction clone(Map<LabelRef, LabelRef> map) {
    return new IntInsn(opcode, operand).cloneAnnotations(this);

  }

}
