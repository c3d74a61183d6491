/*
 * Picks the next handler for one event where a value is expected, after first applying the
 * accumulator to _180.Lit23. A Lit88 event whose detail is Lit28 or Lit26 starts a nested object
 * or array through staticLink. Each nested start receives
 * staticLink.lambda52objectMaybeContinue(k) as the place to resume afterwards. A Lit87 event
 * writes its cdr with lambda46writeJsonValue and then moves on to lambda52objectMaybeContinue(k).
 * Any other event goes to lambda47raiseInvalidEvent. The handler reads k and staticLink and never
 * assigns them, so they must be filled in before lambda$Fn37 runs.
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
import gnu.mapping.WrongType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.lists;
import kawa.standard.Scheme;

public class _180$1_180$frame13$1_180$frame15 extends ModuleBody {

  /**
   * Continuation handed to lambda52objectMaybeContinue on every accepted path; no code in this
   * class assigns it.
   */
  Object k;

  /**
   * Enclosing frame that supplies every next handler returned here; each accepted event
   * dereferences it.
   */
  _180$1_180$frame13 staticLink;

  /**
   * Procedure object for this frame, dispatched through lambda51$check, which finds this instance
   * again through getModule.
   */
  final CompiledProc lambda$Fn37 = CompiledProc.makeResultToObject(this, handle(), null, 8194);

  /**
   * Declared to return Procedure, so each staticLink method used in a return must itself yield a
   * Procedure.
   */
  Procedure valueEvent(Object accum, Object event) throws Throwable {
    // Emitted before validation, so a rejected event still leaves this output behind.
    Scheme.applyToArgs.apply2(accum, _180.Lit23);
    // A non-pair event fails the cast below and is reported as WrongType for car with argument 1.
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
      case -192742706:
      // Hash matches only narrow the candidates; a failed eqv test breaks to the invalid-event
      // call after the switch.
      if (IsEqv.apply(eventType, _180.Lit88)) {
        Object cdrArg = Promise.force(event, Pair.class);
        Pair detailPair;
        try {
          detailPair = (Pair) cdrArg;
        } catch (ClassCastException e) {
          throw new WrongType(e, "cdr", 1, cdrArg);
        }
        Object detail = lists.cdr(detailPair);
        // A second hash switch over the detail picks between the two start cases; eqv confirms the
        // chosen one.
        switch (detail.hashCode()) {
          case 1924649044:
          if (IsEqv.apply(detail, _180.Lit28)) {
            // The continuation is computed first and handed to objectStart, so after the nested
            // object the walk resumes in lambda52objectMaybeContinue with k.
            return staticLink.lambda48objectStart(staticLink.lambda52objectMaybeContinue(k));
          }
          break;
          case -363961362:
          if (IsEqv.apply(detail, _180.Lit26)) {
            // Same order as the case above, except that a nested array is started instead.
            return staticLink.lambda53arrayStart(staticLink.lambda52objectMaybeContinue(k));
          }
          break;
          default:
          break;
        }
        // Reached when the detail is neither Lit28 nor Lit26.
        _180$1_180$frame13.lambda47raiseInvalidEvent(event);
        throw Special.reachedUnexpected;
      }
      break;
      case -634567604:
      if (IsEqv.apply(eventType, _180.Lit87)) {
        Object cdrArg = Promise.force(event, Pair.class);
        Pair valuePair;
        try {
          valuePair = (Pair) cdrArg;
        } catch (ClassCastException e) {
          throw new WrongType(e, "cdr", 1, cdrArg);
        }
        // The whole cdr goes to the writer without any check on its type, unlike the symbol check
        // applied to keys.
        Object value = lists.cdr(valuePair);
        // accum must coerce to a Procedure; otherwise WrongType names write-json-value with
        // argument 1.
        Object writerArg = Promise.force(accum, Procedure.class);
        Procedure writer;
        try {
          writer = LangObjType.coerceToProcedure(writerArg);
        } catch (ClassCastException e) {
          throw new WrongType(e, "write-json-value", 1, writerArg);
        }
        staticLink.lambda46writeJsonValue(value, writer);
        return staticLink.lambda52objectMaybeContinue(k);
      }
      break;
      default:
      break;
    }
    // Reached when the type matched no case or failed eqv; reachedUnexpected guarantees the method
    // never falls through.
    _180$1_180$frame13.lambda47raiseInvalidEvent(event);
    throw Special.reachedUnexpected;
  }

  /**
   * Reads two arguments. A nonzero checkDone means the argument count was wrong, and the context
   * is returned instead of a result.
   */
  public static Object lambda51$check(Procedure callee, CallContext callContext) throws Throwable {
    Object accum = callContext.getNextArg();
    Object event = callContext.getNextArg();
    if (callContext.checkDone() != 0) {
      return callContext;
    }
    _180$1_180$frame13$1_180$frame15 activeFrame = (_180$1_180$frame13$1_180$frame15)((CompiledProc) callee).getModule();
    return activeFrame.valueEvent(accum, event);
  }

  /**
   * Type (Procedure, CallContext) -> Object, matching lambda51$check.
   */
  private static MethodType lambdaType() {
    Class<?>[] ftype = {
      Procedure.class, CallContext.class
    };
    return MethodType.methodType(Object.class, ftype);
  }

  /**
   * Caches either the resolved handle or the LinkageError raised while resolving it.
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
     * Only the first Linkage stored in a slot survives, so concurrent callers all see the same
     * result.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }
    /**
     * Stored errors are rethrown each time, so a failed lookup is never repeated.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Accepts only a CallSite whose target type equals $args[2]; non-Error throwables become
     * BootstrapMethodError.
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
     * Rejects a bootstrap handle unless it has at least two parameters with a Lookup first; its
     * result is passed through an identity handle typed by $args[2].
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
     * Turns a reflective exception into the matching LinkageError subtype, reusing a LinkageError
     * cause when one is present.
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
   * The first call resolves lambda51$check into slot 0; later calls reuse the stored handle or
   * rethrow the stored error.
   */
  private static MethodHandle handle() {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(_180$1_180$frame13$1_180$frame15.class, "lambda51$check", lambdaType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(0, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
}
