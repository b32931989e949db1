/*
 * Tests DelegatingVisitor with a recorder subclass that logs each call as a string. One test
 * checks that calls reach the delegate in order and that return values pass back unchanged. The
 * other checks that an unsupported API version is refused in the constructor.
 */
package com.telralix.nexus.api.bytecode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DelegatingVisitorTest
{
  private static class Recorder
      extends DelegatingVisitor
  {
    final List<String> calls = new ArrayList<>();

    Recorder() {
      super(393216);
    }

    @Override
    public void visitValue(final String name, final Object value) {
      calls.add(name + "=" + value);
    }

    @Override
    public void visitEnum(final String name, final String descriptor, final String value) {
      calls.add(name + "=" + descriptor + "." + value);
    }

    @Override
    public DelegatingVisitor visitArray(final String name) {
      calls.add(name + "[]");
      return this;
    }

    @Override
    public void visitEnd() {
      calls.add("end");
    }
  }

  @Test
  void forwardsEveryCallToTheDelegate() {
    Recorder recorder = new Recorder();
    // The anonymous subclass wraps the recorder as its delegate and uses a different API version
    // from the recorder's; both versions are accepted.
    DelegatingVisitor visitor = new DelegatingVisitor(458752, recorder) { };

    visitor.visitValue("a", 1);
    visitor.visitEnum("b", "LKind;", "X");
    assertSame(recorder, visitor.visitArray("c"));
    // The recorder does not override visitAnnotation, so the call reaches its inherited method,
    // which returns null; nothing is logged for it.
    assertNull(visitor.visitAnnotation("d", "LAnn;"));
    visitor.visitEnd();

    assertEquals(List.of("a=1", "b=LKind;.X", "c[]", "end"), recorder.calls);
    // With no delegate, visitArray has nothing to forward to and returns null.
    assertNull(new DelegatingVisitor(262144) { }.visitArray("none"));
  }

  @Test
  void refusesUnknownApiVersions() {
    assertThrows(IllegalArgumentException.class, () -> new DelegatingVisitor(1) { });
  }
}
