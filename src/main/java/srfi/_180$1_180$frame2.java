package srfi;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.kawa.io.InPort;
import gnu.lists.EofClass;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Values;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.ExceptionWithValue;
import kawa.lib.numbers;
import kawa.lib.strings;

/**
 * The reader's frame, one for each procedure that jsonGenerator returns. A step is a procedure of
 * no arguments that returns two values: the event, and the step that gives the next event.
 */
public class _180$1_180$frame2 extends ModuleBody
{
  Object limit;
  // The arrays and objects open now.
  int count;
  InPort port;
  Object next;
  // The procedure that jsonGenerator returns.
  final CompiledProc lambda$Fn2 = CompiledProc.makeResultToObject(this, handle(0, "lambda18$check"), null, 0);
  // The step before the top-level value, and the step after it.
  final CompiledProc lambda$Fn3 = CompiledProc.makeResultToObject(this, handle(1, "lambda19$check"), null, 0);
  final CompiledProc lambda$Fn4 = CompiledProc.makeResultToObject(this, handle(2, "lambda20$check"), null, 0);
  // The tokens of port.
  final CompiledProc lambda$Fn5 = CompiledProc.makeResultToObject(this, handle(3, "lambda21$check"), null, 0);

  /**
   * The array or object being entered counts from now on. It stops counting when the generator
   * gives its end event.
   */
  void lambda9handleLimit$Ex(Object limit) throws Throwable
  {
    if (++count > ((Number) limit).doubleValue())
      throw ExceptionWithValue.wrap(_180.makeJsonError(_180.Lit64));
  }

  Object lambda10arrayMaybeContinue(Procedure tokens, Object k)
  {
    _180$1_180$frame2$1_180$frame3 $heapFrame = new _180$1_180$frame2$1_180$frame3();
    $heapFrame.staticLink = this;
    $heapFrame.tokens = tokens;
    $heapFrame.k = k;
    return $heapFrame.lambda$Fn7;
  }

  /**
   * Reads the token that begins a value. A scalar is its own event and is followed by k; [ and {
   * are followed by the parsers of frame6, which must have their own tokens and k set.
   */
  Object lambda12start(Procedure tokens, Object k) throws Throwable
  {
    _180$1_180$frame2$1_180$frame6 $heapFrame = new _180$1_180$frame2$1_180$frame6();
    $heapFrame.staticLink = this;
    Object token = tokens.apply0();
    if (token == _180.Lit26)
      {
        $heapFrame.tokens$1 = tokens;
        $heapFrame.k$1 = k;
        return Values.values2(_180.Lit26, $heapFrame.lambda$Fn10);
      }
    if (token == _180.Lit28)
      {
        $heapFrame.tokens = tokens;
        $heapFrame.k = k;
        return Values.values2(_180.Lit28, $heapFrame.lambda$Fn11);
      }
    if (strings.isString(token) || numbers.isNumber(token) || token instanceof Boolean || token == _180.Lit35)
      return Values.values2(token, k);
    throw ExceptionWithValue.wrap(_180.makeJsonError(token == EofClass.eofValue ? _180.Lit62 : _180.Lit63));
  }

  Object lambda13objectColon(Procedure tokens, Object k)
  {
    _180$1_180$frame2$1_180$frame4 $heapFrame = new _180$1_180$frame2$1_180$frame4();
    $heapFrame.staticLink = this;
    $heapFrame.tokens = tokens;
    $heapFrame.k = k;
    return $heapFrame.lambda$Fn8;
  }

  // Gives the event of the next step, and keeps the step after it.
  Object nextEvent() throws Throwable
  {
    Values.Values2<?, ?, ?> step = (Values.Values2<?, ?, ?>) ((Procedure) next).apply0();
    next = step.getValue2();
    if (step.getValue1() == _180.Lit32 || step.getValue1() == _180.Lit34)
      count--;
    return step.getValue1();
  }

  // Empty text holds no value; otherwise its first token begins the top-level value.
  Object firstStep() throws Throwable
  {
    Object token = _180.readToken(port);
    if (token == EofClass.eofValue)
      return Values.values2(token, lambda$Fn4);
    return lambda12start(_180.gcons(token, lambda$Fn5), lambda$Fn4);
  }

  // After the top-level value nothing more is read.
  Object lastStep()
  {
    return Values.values2(EofClass.eofValue, lambda$Fn4);
  }

  public static Object lambda18$check(Procedure procedure, CallContext $ctx) throws Throwable
  {
    if (($ctx.checkDone() != 0))
      {
        return $ctx;
      }
    return ((_180$1_180$frame2) ((CompiledProc) procedure).getModule()).nextEvent();
  }

  public static Object lambda19$check(Procedure procedure, CallContext $ctx) throws Throwable
  {
    if (($ctx.checkDone() != 0))
      {
        return $ctx;
      }
    return ((_180$1_180$frame2) ((CompiledProc) procedure).getModule()).firstStep();
  }

  public static Object lambda20$check(Procedure procedure, CallContext $ctx)
  {
    if (($ctx.checkDone() != 0))
      {
        return $ctx;
      }
    return ((_180$1_180$frame2) ((CompiledProc) procedure).getModule()).lastStep();
  }

  public static Object lambda21$check(Procedure procedure, CallContext $ctx) throws Throwable
  {
    if (($ctx.checkDone() != 0))
      {
        return $ctx;
      }
    return _180.readToken(((_180$1_180$frame2) ((CompiledProc) procedure).getModule()).port);
  }

  private static MethodHandle handle(int cell, String name)
  {
    Linkage linked;
    // Each handle has its own cell, filled at most once.
    if ((linked = Linkage.cells.get(cell)) == null)
      {
        try
          {
            linked =
              Linkage.keep
                (cell, MethodHandles.lookup().findStatic(_180$1_180$frame2.class, name, checkMethodType()), null);
          }
        catch (ReflectiveOperationException e)
          {
            linked = Linkage.keep(cell, null, Linkage.failure(e));
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(cell, null, e);
          }
      }
    return ((MethodHandle) linked.get());
  }

  private static MethodType checkMethodType()
  {
    Class<?>[] parameters = {Procedure.class, CallContext.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage
  {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      if ((error != null))
        throw error;
      return value;
    }

    static LinkageError failure(ReflectiveOperationException e)
    {
      LinkageError t;
      if ((e.getCause() instanceof LinkageError))
        return (LinkageError) e.getCause();
      t = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        t = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        t = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        t = new NoSuchFieldError(e.getMessage());
      t.initCause(e.getCause() == null ? e : e.getCause());
      return t;
    }
  }
}
