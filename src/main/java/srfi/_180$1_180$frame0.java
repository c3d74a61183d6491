/*
 * Makes a token procedure that gives one stored token first and then whatever tokens gives, so a
 * token already read can be put back in front of the stream. The flag given records whether the
 * stored token is out yet. Calls to lambda$Fn1 enter through lambda1$check, which finds the owning
 * frame and calls nextToken. The method handle behind lambda$Fn1 is looked up once for the class
 * and kept in Linkage, and a failed lookup is kept too, so each later frame throws the same error.
 */
package srfi;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The frame of one gcons: lambda$Fn1 gives token once, then what tokens gives, so a token already
 * read is pushed back in front of the others.
 */
public class _180$1_180$frame0 extends ModuleBody
{
  Object token;
  Procedure tokens;
  boolean given;
  /**
   * Runs for every new frame, but after the first frame nextTokenHandle only reads the cell that
   * Linkage already holds.
   */
  final CompiledProc lambda$Fn1 = CompiledProc.makeResultToObject(this, nextTokenHandle(), null, 0);

  Object nextToken()
  {
    try
      {
        // For gcons(t, tokens), the first call gives t and every later call asks tokens, so the
        // tokens come out as t, then the first result of tokens, and so on.
        if (given)
          return tokens.apply0();
        given = true;
        return token;
      }
    catch (Throwable t)
      {
        // Throwables from apply0 leave unwrapped, so the caller sees the original exception type.
        throw rethrow(t);
      }
  }

  public static Object lambda1$check(Procedure procedure, CallContext $ctx)
  {
    // When checkDone is nonzero, the context itself is returned instead of a token.
    if (($ctx.checkDone() != 0))
      {
        return $ctx;
      }
    return ((_180$1_180$frame0) ((CompiledProc) procedure).getModule()).nextToken();
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    throw (T) t;
  }

  private static MethodHandle nextTokenHandle()
  {
    Linkage linked;
    if ((linked = Linkage.cells.get(0)) == null)
      {
        try
          {
            linked =
              Linkage.keep
                (0, MethodHandles.lookup().findStatic(_180$1_180$frame0.class, "lambda1$check", checkMethodType()), null);
          }
        catch (ReflectiveOperationException e)
          {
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
    Class<?>[] parameters = {Procedure.class, CallContext.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage
  {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(1);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // Only the first Linkage stored in a cell stays, so threads that race here all return the
      // same handle or the same error.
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
