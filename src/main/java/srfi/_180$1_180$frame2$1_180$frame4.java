/*
 * Handles a member after its name has been read. It expects Lit24 as the next token, then reads
 * the token that begins the value. That token goes back to staticLink.lambda12start together with
 * a continuation. The continuation is lambda$Fn9 of a new child frame that copies this frame's
 * tokens and k, so the child runs once the value is parsed. The error built from Lit60 is thrown
 * for a token other than Lit24, and the one from Lit57 when the value token forces to end-of-file.
 * lambda$Fn8 reaches parseAfterMemberName through lambda14$check, whose handle is cached once in
 * Linkage.
 */
package srfi;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.lists.EofClass;
import gnu.mapping.CallContext;
import gnu.mapping.Procedure;
import gnu.mapping.Promise;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import kawa.lib.ExceptionWithValue;

/**
 * Each call to parseAfterMemberName allocates a fresh child frame, so nested objects do not
 * share tokens or k.
 */
public class _180$1_180$frame2$1_180$frame4 extends ModuleBody
{
  /**
   * Continuation, copied into the child frame rather than used directly.
   */
  Object k;
  /**
   * Token source, read twice per call and then shared with the child frame.
   */
  Procedure tokens;
  /**
   * Enclosing frame that supplies lambda12start.
   */
  _180$1_180$frame2 staticLink;
  /**
   * Created in the constructor; a cached lookup failure makes construction throw a LinkageError.
   */
  final CompiledProc lambda$Fn8 = CompiledProc.makeResultToObject(this, parseAfterMemberNameHandle(), null, 0);

  Object parseAfterMemberName()
  {
    try
      {
        // The child exists before any read, so its lambda$Fn9 handle is already resolved; if a
        // check below throws, the child is simply discarded.
        _180$1_180$frame2$1_180$frame4$1_180$frame5 $heapFrame = new _180$1_180$frame2$1_180$frame4$1_180$frame5();
        $heapFrame.staticLink = this;
        Object token;
        // This is an identity test, not eqv, so only the exact object Lit24 passes.
        if ((token = tokens.apply0()) != _180.Lit24)
          throw ExceptionWithValue.wrap(_180.makeJsonError(_180.Lit60));
        // Only the comparison sees the forced value. token keeps what was read, and that is what gets
        // pushed back.
        if (Promise.force(token = tokens.apply0()) == EofClass.eofValue)
          throw ExceptionWithValue.wrap(_180.makeJsonError(_180.Lit57));
        // The fields are set only after both checks pass and before lambda$Fn9 escapes, so when
        // lambda$Fn9 runs it reads the same tokens and k as this frame.
        $heapFrame.tokens = tokens;
        $heapFrame.k = k;
        // Push the read token back as the member value; lambda$Fn9 takes over after it.
        return
            staticLink
              .lambda12start(_180.gcons(token, tokens), $heapFrame.lambda$Fn9);
      }
    catch (Throwable t)
      {
        // Parse errors and failures from apply0 or Promise.force leave unchanged.
        throw rethrow(t);
      }
  }

  public static Object lambda14$check(Procedure procedure, CallContext $ctx)
  {
    // A nonzero checkDone result returns the context itself and reads nothing.
    if (($ctx.checkDone() != 0))
      {
        return $ctx;
      }
    // The module is the instance that built lambda$Fn8, so its k and tokens are the ones read
    // here.
    return ((_180$1_180$frame2$1_180$frame4) ((CompiledProc) procedure).getModule()).parseAfterMemberName();
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    throw (T) t;
  }

  private static MethodHandle parseAfterMemberNameHandle()
  {
    Linkage linked;
    // Slot 0 is filled by the first instance; after that, construction costs no lookup.
    if ((linked = Linkage.cells.get(0)) == null)
      {
        try
          {
            // When two threads race, keep's compareAndSet makes both use the first Linkage stored.
            linked =
              Linkage.keep
                (0, MethodHandles.lookup().findStatic(_180$1_180$frame2$1_180$frame4.class, "lambda14$check", checkMethodType()),
                 null);
          }
        catch (ReflectiveOperationException e)
          {
            // The failure is cached, so every later construction throws the same LinkageError.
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
    // Must equal lambda14$check's signature exactly, or the lookup ends in NoSuchMethodError.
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
     * A second keep for a filled cell changes nothing and returns the earlier Linkage.
     */
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cell always holds either a handle or an error, and the error is thrown first.
     */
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
     * A LinkageError cause is returned directly. Otherwise, for example, an IllegalAccessException
     * becomes an IllegalAccessError, and any unlisted kind becomes an
     * IncompatibleClassChangeError. The original cause, or e itself, is attached as the cause.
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
