/*
 * Writes one JSON array for the accumulator. lambda$Fn43 handles the event right after
 * array-start, and lambda$Fn44 handles every later event, both through arrayEvent. arrayEvent
 * writes brackets and commas through accum and hands each element to the enclosing frame's
 * lambda59element. When the array closes, it returns k so that writing goes on after the array.
 * staticLink and k must be set before either handler runs, as lambda53arrayStart does.
 */
package srfi;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.lists.Pair;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.standard.Scheme;

/**
 * Frame for an array's handlers: lambda$Fn43 takes the array's first event and lambda$Fn44 each
 * later one. k is returned once the array is closed.
 */
public class _180$1_180$frame13$1_180$frame17 extends ModuleBody {

  Object k;

  _180$1_180$frame13 staticLink;

  final CompiledProc lambda$Fn43 = CompiledProc.makeResultToObject(this, handle(0, "lambda60$check"), null, 8194);

  final CompiledProc lambda$Fn44 = CompiledProc.makeResultToObject(this, handle(1, "lambda61$check"), null, 8194);

  /**
   * [ goes out with the first event, whatever it is, and a comma before each element after the
   * first.
   */
  Object arrayEvent(Object accum, Object event, boolean first) throws Throwable {
    // The bracket is written even when the first event closes the array, so array-start then
    // array-end gives "[" then "]", which is "[]".
    if (first) {
      Scheme.applyToArgs.apply2(accum, _180.Lit25);
    }
    Pair eventPair = (Pair) event;
    // Only a json-structure tag with array-end closes the array. Any other structure event, such
    // as object-end, reaches lambda59element, which raises the invalid event.
    if (eventPair.getCar() == _180.Lit88 && eventPair.getCdr() == _180.Lit32) {
      Scheme.applyToArgs.apply2(accum, _180.Lit31);
      return k;
    }
    // For [1,2], the first call writes "[" and "1", and the second writes "," and "2".
    if (!first) {
      Scheme.applyToArgs.apply2(accum, _180.Lit29);
    }
    // lambda$Fn44 is the continuation, so after a nested object or array ends, the next event
    // comes back here as a later element.
    return staticLink.lambda59element(accum, event, lambda$Fn44);
  }

  public static Object lambda60$check(Procedure callee, CallContext callContext) throws Throwable {
    Object accum = callContext.getNextArg();
    Object event = callContext.getNextArg();
    // When checkDone is nonzero, the context is returned and no event is handled.
    if (callContext.checkDone() != 0) {
      return callContext;
    }
    return ((_180$1_180$frame13$1_180$frame17) ((CompiledProc) callee).getModule()).arrayEvent(accum, event, true);
  }

  public static Object lambda61$check(Procedure callee, CallContext callContext) throws Throwable {
    Object accum = callContext.getNextArg();
    Object event = callContext.getNextArg();
    if (callContext.checkDone() != 0) {
      return callContext;
    }
    return ((_180$1_180$frame13$1_180$frame17) ((CompiledProc) callee).getModule()).arrayEvent(accum, event, false);
  }

  private static MethodType lambdaType() {
    Class<?>[] ftype = {
      Procedure.class, CallContext.class
    };
    return MethodType.methodType(Object.class, ftype);
  }

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError)cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null? cause : cause.getCause());
      return error;
    }
  }

  private static MethodHandle handle(int slot, String name) {
    Linkage linkage = Linkage.cells.get(slot);
    if (linkage == null) {
      try {
        // Slot 0 holds the handle of lambda60$check and slot 1 that of lambda61$check, matching
        // the two fields that use them.
        linkage = Linkage.keep(slot, MethodHandles.lookup().findStatic(_180$1_180$frame13$1_180$frame17.class, name, lambdaType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(slot, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(slot, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
}
