/*
 * Continues parsing after one member value by reading one token. Lit30 means another member
 * follows, Lit34 ends the list, and anything else throws the error built from Lit59. On Lit30 it
 * reads one more token, which must be a string. It returns that name with the continuation from
 * lambda13objectColon, reached through two levels of staticLink. The enclosing frame fills in
 * tokens and k before lambda$Fn9 is handed out. lambda$Fn9 reaches parseAfterMemberValue through
 * lambda15$check, whose method handle is cached once in Linkage.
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
import kawa.lib.strings;

public class _180$1_180$frame2$1_180$frame4$1_180$frame5 extends ModuleBody
{
  /**
   * Continuation, carried unchanged into either result.
   */
  Object k;
  /**
   * Set by the enclosing frame to its own tokens, so reading here continues from the same source.
   */
  Procedure tokens;
  /**
   * Enclosing frame; its own staticLink supplies lambda13objectColon.
   */
  _180$1_180$frame2$1_180$frame4 staticLink;
  /**
   * Created in the constructor; a cached lookup failure makes construction throw a LinkageError.
   */
  final CompiledProc lambda$Fn9 = CompiledProc.makeResultToObject(this, parseAfterMemberValueHandle(), null, 0);

  Object parseAfterMemberValue()
  {
    try
      {
        Object token;
        // Symbol tokens are matched by hash first, then confirmed with eqv?
        switch ((token = tokens.apply0()).hashCode())
          {
          case 94843605:
            // A hash match that fails eqv breaks out to the Lit59 error.
            if (!IsEqv.apply(token, _180.Lit30))
              {
                break;
              }
            // The second read happens only on the Lit30 path, so this path consumes two tokens per
            // call and the Lit34 path one.
            token = tokens.apply0();
            // Any token that is not a string, such as a second Lit30, is rejected with the error
            // built from Lit58.
            if (!strings.isString(token))
              throw ExceptionWithValue.wrap(_180.makeJsonError(_180.Lit58));
            // The first value is the name. The second is whatever lambda13objectColon returns for
            // the same tokens and k.
            return
                Values.values2
                    (token, staticLink.staticLink.lambda13objectColon(tokens, k));
          case 1065675085:
            if (!IsEqv.apply(token, _180.Lit34))
              {
                break;
              }
            // Ends with the end token and the continuation, reading nothing more.
            return Values.values2(_180.Lit34, k);
          }
        // Reached for every token not matched above.
        throw ExceptionWithValue.wrap(_180.makeJsonError(_180.Lit59));
      }
    catch (Throwable t)
      {
        // Wrapped parse errors, and failures from apply0, pass through unchanged.
        throw rethrow(t);
      }
  }

  public static Object lambda15$check(Procedure procedure, CallContext $ctx)
  {
    // A nonzero checkDone result returns the context itself without reading any token.
    if (($ctx.checkDone() != 0))
      {
        return $ctx;
      }
    // The module is the instance whose lambda$Fn9 was called, which gives the parse that
    // instance's fields.
    return ((_180$1_180$frame2$1_180$frame4$1_180$frame5) ((CompiledProc) procedure).getModule()).parseAfterMemberValue();
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    throw (T) t;
  }

  private static MethodHandle parseAfterMemberValueHandle()
  {
    Linkage linked;
    // Slot 0 is filled once per class; later instances reuse the cached handle.
    if ((linked = Linkage.cells.get(0)) == null)
      {
        try
          {
            // compareAndSet inside keep means that under a race every thread ends up with the
            // first stored Linkage.
            linked =
              Linkage.keep
                (0, MethodHandles.lookup().findStatic(_180$1_180$frame2$1_180$frame4$1_180$frame5.class, "lambda15$check",
                                                      checkMethodType()),
                 null);
          }
        catch (ReflectiveOperationException e)
          {
            // Failures are cached as LinkageErrors, so every later get rethrows the same error.
            linked = Linkage.keep(0, null, Linkage.failure(e));
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(0, null, e);
          }
      }
    return ((MethodHandle) linked.get());
  }

  private static MethodType checkMethodType()
  {
    // The type has to equal lambda15$check's declared signature for findStatic to find it.
    Class<?>[] parameters = {Procedure.class, CallContext.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage
  {
    final static AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /**
     * Keeps only the first value offered for a cell and returns whatever occupies it afterwards.
     */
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
     * A LinkageError cause is unwrapped. Otherwise the reflective exception is mapped to the
     * LinkageError of the same kind, with IncompatibleClassChangeError as the default. Its cause
     * is set to the original cause, or to e when there is none.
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
