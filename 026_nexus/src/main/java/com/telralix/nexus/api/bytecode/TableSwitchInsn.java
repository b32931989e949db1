/*
 * Models a table switch as a value range min to max, a default target and a list of case targets,
 * all held as LabelRef. accept turns each LabelRef into its Label only when writing, then hands
 * the array to visitTableSwitchInsn. clone passes every target, default included, through the
 * given map, so the copy can point at replacement labels.
 */
package com.telralix.nexus.api.bytecode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TableSwitchInsn extends Instruction {
  public int min;
  public int max;
  public LabelRef dflt;
  public List<LabelRef> labels;

  public TableSwitchInsn(int min,
                         int max,
                         LabelRef dflt,
                         LabelRef... labels)
  {
    super(170);
    this.min = min;
    this.max = max;
    this.dflt = dflt;
    // A null varargs array leaves the list empty instead of failing, and the ArrayList stays
    // mutable so targets can be added or replaced later.
    this.labels = new ArrayList<LabelRef>();
    if (labels != null) {
      this.labels.addAll(Arrays.asList(labels));
    }
  }

  @Override
  public int getType() {
    return 11;
  }

  @Override
  public void accept(MethodWriter mw) {
    // Labels are resolved here, in list order, not when they are stored, so the array matches the
    // list position for position.
    Label[] labelArray = new Label[labels.size()];
    for (int i = 0; i < labelArray.length; i++) {
      labelArray[i] = labels.get(i).getLabel();
    }
    mw.visitTableSwitchInsn(min,
        max,
        dflt.getLabel(), labelArray);
    acceptAnnotations(mw);
  }

  @Override
  public Instruction clone(Map<LabelRef, LabelRef> map) {
    return new TableSwitchInsn(min, max, cloneLabel(dflt, map), cloneLabels(labels, map) ).cloneAnnotations(this);

  }
}
