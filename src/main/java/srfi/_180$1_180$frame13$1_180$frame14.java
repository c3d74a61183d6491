/*
 * Picks the next handler for one event while the walk waits for a key or an end. Each call first
 * applies the accumulator to _180.Lit27, then reads the event as a pair: its car is the type and
 * its cdr is the detail. A Lit88 event with detail Lit34 feeds Lit33 to the accumulator and
 * returns k. A Lit87 event with a symbol detail writes the symbol's name through
 * lambda45writeJsonString and hands k to staticLink.lambda50objectValue. Anything else goes to
 * lambda47raiseInvalidEvent. The handler reads k and staticLink but never assigns them, so both
 * must be filled in before lambda$Fn36 is called.
 */
package srfi;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.expr.Special;
import gnu.kawa.functions.IsEqv;
import gnu.kawa.lispexpr.LangObjType;
import gnu.lists.Pair;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Promise;
import gnu.mapping.Symbol;
import gnu.mapping.WrongType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.lists;
import kawa.lib.misc;
import kawa.standard.Scheme;

public class _180$1_180$frame13$1_180$frame14 extends ModuleBody {

  /**
   * Continuation value: returned directly on the Lit88 path and passed on to the enclosing frame
   * on the Lit87 path; no code in this class assigns it.
   */
  Object k;

  /**
   * Enclosing frame whose lambda50objectValue gives the handler that follows a written key; a null
   * here fails only on the Lit87 path.
   */
  _180$1_180$frame13 staticLink;

  /**
   * Procedure object for this frame. Calls reach lambda49$check through handle(), which recovers
   * this instance through getModule, so each frame answers with its own k and staticLink.
   */
  final CompiledProc lambda$Fn36 = CompiledProc.makeResultToObject(this, handle(), null, 8194);

  /**
   * Returns either k or another handler; it never returns normally for an event it rejects.
   */
  Object objectKeyEvent(Object accum, Object event) throws Throwable {
    // Runs before the event is checked, so this output is emitted even for an event that is then
    // rejected.
    Scheme.applyToArgs.apply2(accum, _180.Lit27);
    // A non-pair event fails the cast below and surfaces as WrongType naming car with argument 1.
    Object carArg = Promise.force(event, Pair.class);
    Pair eventPair;
    try {
      eventPair = (Pair) carArg;
    } catch (ClassCastException e) {
      throw new WrongType(e, "car", 1, carArg);
    }
    Object eventType = lists.car(eventPair);
    // the hash code picks the candidate, eqv? confirms it
    switch (eventType.hashCode()) {
      // A hash match only narrows the choice; if eqv then fails, break leads to the shared
      // invalid-event call after the switch.
      case -192742706:
      if (IsEqv.apply(eventType, _180.Lit88)) {
        // The event is forced and cast a second time to read the cdr, so a failure here reports
        // cdr instead of car.
        Object cdrArg = Promise.force(event, Pair.class);
        Pair detailPair;
        try {
          detailPair = (Pair) cdrArg;
        } catch (ClassCastException e) {
          throw new WrongType(e, "cdr", 1, cdrArg);
        }
        Object detail = lists.cdr(detailPair);
        // Only a detail eqv to Lit34 is accepted; the integer comparison comes first and skips the
        // eqv call for most other values.
        if (detail.hashCode() == 1065675085 && IsEqv.apply(detail, _180.Lit34)) {
          Scheme.applyToArgs.apply2(accum, _180.Lit33);
          // Hands back the saved continuation instead of a handler from this frame.
          return k;
        }
        // If lambda47raiseInvalidEvent returns at all, reachedUnexpected is thrown, so no path
        // leaves without a result or an exception.
        _180$1_180$frame13.lambda47raiseInvalidEvent(event);
        throw Special.reachedUnexpected;
      }
      break;
      case -634567604:
      if (IsEqv.apply(eventType, _180.Lit87)) {
        Object cdrArg = Promise.force(event, Pair.class);
        Pair keyPair;
        try {
          keyPair = (Pair) cdrArg;
        } catch (ClassCastException e) {
          throw new WrongType(e, "cdr", 1, cdrArg);
        }
        Object key = lists.cdr(keyPair);
        // A non-symbol key takes the invalid-event path instead of failing at the Symbol cast
        // below.
        if (!misc.isSymbol(key)) {
          _180$1_180$frame13.lambda47raiseInvalidEvent(event);
          throw Special.reachedUnexpected;
        }
        Object symbolArg = Promise.force(key, Symbol.class);
        Symbol keySymbol;
        try {
          keySymbol = (Symbol) symbolArg;
        } catch (ClassCastException e) {
          throw new WrongType(e, "symbol->string", 1, symbolArg);
        }
        CharSequence keyString = misc.symbol$To$String(keySymbol);
        // accum must coerce to a Procedure to serve as the writer; otherwise WrongType names
        // write-json-string with argument 1.
        Object writerArg = Promise.force(accum, Procedure.class);
        Procedure writer;
        try {
          writer = LangObjType.coerceToProcedure(writerArg);
        } catch (ClassCastException e) {
          throw new WrongType(e, "write-json-string", 1, writerArg);
        }
        _180$1_180$frame13.lambda45writeJsonString(keyString, writer);
        // Control moves to the enclosing frame's next handler, which receives k to carry the
        // continuation forward.
        return staticLink.lambda50objectValue(k);
      }
      break;
      default:
      break;
    }
    // Reached when the type hash matched no case, or matched but failed the eqv test.
    _180$1_180$frame13.lambda47raiseInvalidEvent(event);
    throw Special.reachedUnexpected;
  }

  /**
   * Takes exactly two arguments from the call context. If checkDone reports a bad argument count,
   * the context is returned instead of a result.
   */
  public static Object lambda49$check(Procedure callee, CallContext callContext) throws Throwable {
    Object accum = callContext.getNextArg();
    Object event = callContext.getNextArg();
    if (callContext.checkDone() != 0) {
      return callContext;
    }
    _180$1_180$frame13$1_180$frame14 activeFrame = (_180$1_180$frame13$1_180$frame14)((CompiledProc) callee).getModule();
    return activeFrame.objectKeyEvent(accum, event);
  }

  /**
   * Type (Procedure, CallContext) -> Object that findStatic needs to locate lambda49$check.
   */
  private static MethodType lambdaType() {
    Class<?>[] ftype = {
      Procedure.class, CallContext.class
    };
    return MethodType.methodType(Object.class, ftype);
  }

  /**
   * Holds the result of a lookup, either a value or a LinkageError, so that the outcome stays
   * fixed after the first attempt.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(1);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet stores only the first Linkage for the slot. A thread that loses a race
     * discards its own result and reads back the winner.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }
    /**
     * A stored failure is thrown again on every call, so a failed lookup is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Runs a bootstrap handle and requires a CallSite whose target type equals $args[2]. Errors
     * propagate unchanged, and other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle $bp, Object... $args) {
      try {
        Object $v = $bp.invokeWithArguments($args);
        if (!($v instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)$v).getTarget().type().equals($args[2])) {
          throw new WrongMethodTypeException();
        }
        return $v;
      } catch (Error $t) {
        throw $t;
      } catch (Throwable $t) {
        throw new BootstrapMethodError($t);
      }
    }
    /**
     * Requires a bootstrap handle with at least two parameters whose first is a Lookup, then
     * passes its result through an identity handle typed by the class in $args[2].
     */
    static Object constant(MethodHandle $bp, Object... $args) {
      try {
        if ($bp.type().parameterCount() < 2 || $bp.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)$args[2]).invoke($bp.invokeWithArguments($args));
      } catch (Error $t) {
        throw $t;
      } catch (Throwable $t) {
        throw new BootstrapMethodError($t);
      }
    }
    /**
     * A LinkageError cause is returned as it is. Otherwise the exception type selects
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
     * IncompatibleClassChangeError, with the deepest available cause attached.
     */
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
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }

  /**
   * Used by every frame's field initializer; the first call looks up lambda49$check in slot 0, and
   * later calls reuse the stored handle or rethrow the stored error.
   */
  private static MethodHandle handle() {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(_180$1_180$frame13$1_180$frame14.class, "lambda49$check", lambdaType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(0, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
}
