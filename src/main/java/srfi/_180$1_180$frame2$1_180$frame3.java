/*
 * Continues parsing after one element of a sequence by reading one token from tokens and picking
 * one of three outcomes. Lit30 starts the next value through staticLink.lambda12start, with the
 * continuation from lambda10arrayMaybeContinue. Lit32 ends the sequence by returning Lit32 with k.
 * Anything else throws the error built from Lit56. lambda$Fn7 wraps this instance with a handle to
 * lambda11$check, which finds the instance again and runs parseAfterElement; that handle is looked
 * up once per class and cached in Linkage.
 */
package srfi;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.kawa.functions.IsEqv;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Values;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.ExceptionWithValue;

public class _180$1_180$frame2$1_180$frame3 extends ModuleBody
{
  /**
   * Continuation, passed on unchanged: returned beside Lit32 or given to
   * lambda10arrayMaybeContinue.
   */
  Object k;
  /**
   * Token source; parseAfterElement calls apply0 on it exactly once.
   */
  Procedure tokens;
  /**
   * Enclosing frame that supplies lambda12start and lambda10arrayMaybeContinue.
   */
  _180$1_180$frame2 staticLink;
  /**
   * Built in the constructor, so the first instance triggers the handle lookup, and a cached
   * lookup failure is thrown from the constructor as a LinkageError.
   */
  final CompiledProc lambda$Fn7 = CompiledProc.makeResultToObject(this, parseAfterElementHandle(), null, 0);

  Object parseAfterElement()
  {
    try
      {
        Object token = tokens.apply0();
        // Symbol tokens are matched by hash first, then confirmed with eqv?
        switch (token.hashCode())
          {
          case 94843605:
            // A token with a matching hash that is not eqv to Lit30 breaks out to the Lit56 error,
            // as does any hash not listed.
            if (!IsEqv.apply(token, _180.Lit30))
              {
                break;
              }
            // The next value is not read here; lambda12start reads it from the same tokens.
            return staticLink.lambda12start(tokens, staticLink.lambda10arrayMaybeContinue(tokens, k));
          case -1426089113:
            if (!IsEqv.apply(token, _180.Lit32))
              {
                break;
              }
            // Returns two values, the closing token and the untouched continuation, with no
            // further reads.
            return Values.values2(_180.Lit32, k);
          }
        throw ExceptionWithValue.wrap(_180.makeJsonError(_180.Lit56));
      }
    catch (Throwable t)
      {
        // Both the wrapped parse error and a NullPointerException from a null token's hashCode
        // leave here unchanged.
        throw rethrow(t);
      }
  }

  public static Object lambda11$check(Procedure procedure, CallContext $ctx)
  {
    // A nonzero checkDone result returns the context itself, and parseAfterElement is never run.
    if (($ctx.checkDone() != 0))
      {
        return $ctx;
      }
    // The module is the instance that built lambda$Fn7, so the parse uses that instance's k,
    // tokens and staticLink.
    return ((_180$1_180$frame2$1_180$frame3) ((CompiledProc) procedure).getModule()).parseAfterElement();
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    throw (T) t;
  }

  private static MethodHandle parseAfterElementHandle()
  {
    Linkage linked;
    // Cell 0 is shared by every instance; once it is filled, later calls skip the lookup.
    if ((linked = Linkage.cells.get(0)) == null)
      {
        try
          {
            // keep uses compareAndSet, so racing threads all get back the first Linkage stored.
            linked =
              Linkage.keep
                (0, MethodHandles.lookup().findStatic(_180$1_180$frame2$1_180$frame3.class, "lambda11$check", checkMethodType()),
                 null);
          }
        catch (ReflectiveOperationException e)
          {
            // A failed lookup is cached too, so every later call rethrows the same LinkageError
            // instead of retrying.
            linked = Linkage.keep(0, null, Linkage.failure(e));
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(0, null, e);
          }
      }
    // Throws the cached error if there is one, otherwise returns the handle.
    return ((MethodHandle) linked.get());
  }

  private static MethodType checkMethodType()
  {
    // Must match lambda11$check's signature exactly, or findStatic fails with
    // NoSuchMethodException.
    Class<?>[] parameters = {Procedure.class, CallContext.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage
  {
    /**
     * One slot per cached handle; only slot 0 is used here.
     */
    final static AtomicReferenceArray<Linkage> cells;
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

    static
    {
      cells = new AtomicReferenceArray<>(1);
    }

    static Object site(MethodHandle $r, Object... $s)
    {
      try
        {
          Object t = $r.invokeWithArguments($s);
          if (!(t instanceof CallSite))
            throw new ClassCastException();
          if (!((CallSite) t).getTarget().type().equals($s[2]))
            throw new WrongMethodTypeException();
          return t;
        }
      catch (Error e)
        { throw e; }
      catch (Throwable t)
        { throw new BootstrapMethodError(t); }
    }

    static Object constant(MethodHandle $r, Object... $s)
    {
      try
        {
          if (($r.type().parameterCount() < 2))
            throw new BootstrapMethodError();
          if (($r.type().parameterType(0) != MethodHandles.Lookup.class))
            throw new BootstrapMethodError();
          return MethodHandles.identity(((Class<?>) $s[2])).invoke($r.invokeWithArguments($s));
        }
      catch (Error e)
        { throw e; }
      catch (Throwable t)
        { throw new BootstrapMethodError(t); }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise, for example, a NoSuchMethodException with
     * no cause becomes a NoSuchMethodError whose cause is that exception. A kind not listed
     * becomes an IncompatibleClassChangeError.
     */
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

    static <X extends Throwable> RuntimeException pass(Throwable t) throws X
    {
      throw (X) t;
    }
  }
}
