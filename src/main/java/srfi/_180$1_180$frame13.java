package srfi;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.expr.Special;
import gnu.kawa.functions.DisplayFormat;
import gnu.kawa.lispexpr.LangObjType;
import gnu.lists.Pair;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Values;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.ExceptionWithValue;
import kawa.lib.numbers;
import kawa.lib.ports;
import kawa.lib.strings;

/**
 * The writer's frame, one for each procedure that jsonAccumulator returns. A handler takes the
 * accumulator and a tagged event, and returns the handler for the next event.
 */
public class _180$1_180$frame13 extends ModuleBody {

  Object destination;

  // What the handlers write through: destination, or lambda$Fn42 when destination is a port.
  Object accumulator;

  // The handler of the next event.
  Object k;

  /**
   * The procedure of one event that jsonAccumulator returns.
   */
  final CompiledProc lambda$Fn39 = CompiledProc.makeResultToObject(this, handle(0, "lambda55$check"), null, 4097);

  /**
   * The first handler: it takes the top-level value.
   */
  final CompiledProc lambda$Fn40 = CompiledProc.makeResultToObject(this, handle(1, "lambda56$check"), null, 8194);

  /**
   * The handler once the top-level value is complete.
   */
  final CompiledProc lambda$Fn41 = CompiledProc.makeResultToObject(this, handle(2, "lambda57$check"), null, 8194);

  /**
   * The accumulator when destination is a port.
   */
  final CompiledProc lambda$Fn42 = CompiledProc.makeResultToObject(this, handle(3, "lambda58$check"), null, 4097);

  static void lambda45writeJsonString(CharSequence text, Procedure accum) throws Throwable {
    StringBuilder json = new StringBuilder("\"");
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"':
        json.append("\\\"");
        break;
        case '\\':
        json.append("\\\\");
        break;
        case '\n':
        json.append("\\n");
        break;
        case '\r':
        json.append("\\r");
        break;
        case '\t':
        json.append("\\t");
        break;
        default:
        // JSON allows no other control character in a string as it is.
        json.append(c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      }
    }
    accum.apply1(json.append('"').toString());
  }

  void lambda46writeJsonValue(Object value, Procedure accum) throws Throwable {
    if (strings.isString(value)) {
      lambda45writeJsonString((CharSequence) value, accum);
    } else if (numbers.isReal(value)) {
      accum.apply1(numbers.number$To$String((Number) value));
    } else if (value instanceof Boolean) {
      accum.apply1((Boolean) value ? "true" : "false");
    } else if (value == _180.Lit35) {
      accum.apply1("null");
    } else {
      throw ExceptionWithValue.wrap(_180.makeJsonError(_180.Lit69));
    }
  }

  /**
   * The event is named as the caller gave it, without its tag.
   */
  static void lambda47raiseInvalidEvent(Object event) throws Throwable {
    String written = DisplayFormat.schemeWriteFormat.format(((Pair) event).getCdr());
    throw ExceptionWithValue.wrap(_180.makeJsonError(_180.Lit68 + written));
  }

  Procedure lambda48objectStart(Object k) {
    _180$1_180$frame13$1_180$frame14 $heapFrame = new _180$1_180$frame13$1_180$frame14();
    $heapFrame.staticLink = this;
    $heapFrame.k = k;
    return $heapFrame.lambda$Fn36;
  }

  Procedure lambda50objectValue(Object k) {
    _180$1_180$frame13$1_180$frame15 $heapFrame = new _180$1_180$frame13$1_180$frame15();
    $heapFrame.staticLink = this;
    $heapFrame.k = k;
    return $heapFrame.lambda$Fn37;
  }

  Procedure lambda52objectMaybeContinue(Object k) {
    _180$1_180$frame13$1_180$frame16 $heapFrame = new _180$1_180$frame13$1_180$frame16();
    $heapFrame.staticLink = this;
    $heapFrame.k = k;
    return $heapFrame.lambda$Fn38;
  }

  Procedure lambda53arrayStart(Object k) {
    _180$1_180$frame13$1_180$frame17 $heapFrame = new _180$1_180$frame13$1_180$frame17();
    $heapFrame.staticLink = this;
    $heapFrame.k = k;
    return $heapFrame.lambda$Fn43;
  }

  /**
   * Handles the top-level value or an array's element: a value is written at once, while an object
   * or array continues with its own handlers. k follows once the element is complete.
   */
  Object lambda59element(Object accum, Object event, Object k) throws Throwable {
    Pair eventPair = (Pair) event;
    if (eventPair.getCar() == _180.Lit88) {
      if (eventPair.getCdr() == _180.Lit28) {
        return lambda48objectStart(k);
      }
      if (eventPair.getCdr() == _180.Lit26) {
        return lambda53arrayStart(k);
      }
      lambda47raiseInvalidEvent(event);
      throw Special.reachedUnexpected;
    }
    lambda46writeJsonValue(eventPair.getCdr(), LangObjType.coerceToProcedure(accum));
    return k;
  }

  /**
   * Tags the event for the handlers: the four structure symbols are json-structure and the rest
   * json-value.
   */
  Object accumulate(Object event) throws Throwable {
    boolean structure = event == _180.Lit26 || event == _180.Lit32 || event == _180.Lit28 || event == _180.Lit34;
    k = ((Procedure) k).apply2(accumulator, new Pair(structure ? _180.Lit88 : _180.Lit87, event));
    return Values.empty;
  }

  public static Object lambda55$check(Procedure callee, CallContext callContext) throws Throwable {
    Object event = callContext.getNextArg();
    if (callContext.checkDone() != 0) {
      return callContext;
    }
    return ((_180$1_180$frame13) ((CompiledProc) callee).getModule()).accumulate(event);
  }

  public static Object lambda56$check(Procedure callee, CallContext callContext) throws Throwable {
    Object accum = callContext.getNextArg();
    Object event = callContext.getNextArg();
    if (callContext.checkDone() != 0) {
      return callContext;
    }
    _180$1_180$frame13 activeFrame = (_180$1_180$frame13) ((CompiledProc) callee).getModule();
    return activeFrame.lambda59element(accum, event, activeFrame.lambda$Fn41);
  }

  public static Object lambda57$check(Procedure callee, CallContext callContext) throws Throwable {
    callContext.getNextArg();
    Object event = callContext.getNextArg();
    if (callContext.checkDone() != 0) {
      return callContext;
    }
    lambda47raiseInvalidEvent(event);
    throw Special.reachedUnexpected;
  }

  // Writes each character or string that the handlers give to the destination port.
  public static Object lambda58$check(Procedure callee, CallContext callContext) {
    Object text = callContext.getNextArg();
    if (callContext.checkDone() != 0) {
      return callContext;
    }
    ports.display(text, ((_180$1_180$frame13) ((CompiledProc) callee).getModule()).destination);
    return Values.empty;
  }

  private static MethodType lambdaType() {
    Class<?>[] ftype = {
      Procedure.class, CallContext.class
    };
    return MethodType.methodType(Object.class, ftype);
  }

  private static final class Linkage {
    /**
     * One cell for each procedure of the frame, in the order of their fields.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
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
        linkage = Linkage.keep(slot, MethodHandles.lookup().findStatic(_180$1_180$frame13.class, name, lambdaType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(slot, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(slot, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
}
