/*
 * Handles the first token after a sequence or member list opens. Through lambda$Fn10,
 * parseElementOrEnd returns Lit32 with k$1 at once if the token is Lit32. Otherwise it pushes the
 * token back and parses it as a value through lambda12start, with the continuation from
 * lambda10arrayMaybeContinue. Through lambda$Fn11, parseMemberNameOrEnd returns Lit34 with k at
 * once, rejects a non-string with the error built from Lit61, and otherwise returns the name with
 * the continuation from lambda13objectColon. Both first pass staticLink.limit to
 * staticLink.lambda9handleLimit$Ex, and their two check handles are cached in separate Linkage
 * cells, 0 and 1.
 */
package srfi;

import gnu.expr.CompiledProc;
import gnu.expr.ModuleBody;
import gnu.expr.SourceName;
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

/**
 * The two parsers use separate fields. parseElementOrEnd reads only k$1 and tokens$1, and
 * parseMemberNameOrEnd reads only k and tokens, so each pair must be set for its own entry point.
 */
public class _180$1_180$frame2$1_180$frame6 extends ModuleBody
{
  /**
   * Continuation for parseMemberNameOrEnd, returned beside Lit34 or given to lambda13objectColon.
   */
  Object k;
  /**
   * Token source for parseMemberNameOrEnd, read once per call.
   */
  Procedure tokens;
  /**
   * Continuation for parseElementOrEnd, returned beside Lit32 or given to
   * lambda10arrayMaybeContinue.
   */
  @SourceName(
      name = "k"
  )
  Object k$1;
  /**
   * Token source for parseElementOrEnd; a token read from it that is not Lit32 is consed back in
   * front of it.
   */
  @SourceName(
      name = "tokens"
  )
  Procedure tokens$1;
  /**
   * Enclosing frame that supplies limit, lambda9handleLimit$Ex, lambda12start,
   * lambda10arrayMaybeContinue and lambda13objectColon.
   */
  _180$1_180$frame2 staticLink;
  /**
   * Both handles are resolved in the constructor, so a cached lookup failure for either one makes
   * construction throw.
   */
  final CompiledProc lambda$Fn10 = CompiledProc.makeResultToObject(this, parseElementOrEndHandle(), null, 0);
  final CompiledProc lambda$Fn11 = CompiledProc.makeResultToObject(this, parseMemberNameOrEndHandle(), null, 0);

  Object parseElementOrEnd()
  {
    try
      {
        // Runs before the token read, so it acts even when the very next token is Lit32.
        staticLink.lambda9handleLimit$Ex(staticLink.limit);
        Object token;
        // This is an identity test: only the exact Lit32 object ends here, and every other token
        // goes to lambda12start.
        if ((token = tokens$1.apply0()) == _180.Lit32)
          return Values.values2(_180.Lit32, k$1);
        // The consed-back token becomes the first token lambda12start sees, so the value begins
        // with it.
        return
            staticLink
              .lambda12start(_180.gcons(token, tokens$1),
                             staticLink.lambda10arrayMaybeContinue(tokens$1, k$1));
      }
    catch (Throwable t)
      {
        // Errors from the limit call, apply0 or lambda12start leave unchanged.
        throw rethrow(t);
      }
  }

  public static Object lambda16$check(Procedure procedure, CallContext $ctx)
  {
    // A nonzero checkDone result returns the context itself without touching the limit or the
    // tokens.
    if (($ctx.checkDone() != 0))
      {
        return $ctx;
      }
    // The module is the instance that built lambda$Fn10, so its k$1 and tokens$1 are used.
    return ((_180$1_180$frame2$1_180$frame6) ((CompiledProc) procedure).getModule()).parseElementOrEnd();
  }

  Object parseMemberNameOrEnd()
  {
    try
      {
        // Same limit call as parseElementOrEnd, also made before any token is read.
        staticLink.lambda9handleLimit$Ex(staticLink.limit);
        Object token;
        // An identity test against Lit34 ends the list immediately with k.
        if ((token = tokens.apply0()) == _180.Lit34)
          return Values.values2(_180.Lit34, k);
        // Any token that is neither Lit34 nor a string fails here.
        if (!(strings.isString(token)))
          throw ExceptionWithValue.wrap(_180.makeJsonError(_180.Lit61));
        // Unlike parseElementOrEnd, the token is not pushed back; it is returned directly as the
        // name.
        return
            Values.values2(token, staticLink.lambda13objectColon(tokens, k));
      }
    catch (Throwable t)
      {
        // Parse errors and failures from the called methods pass through unchanged.
        throw rethrow(t);
      }
  }

  public static Object lambda17$check(Procedure procedure, CallContext $ctx)
  {
    // A nonzero checkDone result returns the context itself and skips the parse.
    if (($ctx.checkDone() != 0))
      {
        return $ctx;
      }
    // The module is the instance that built lambda$Fn11, so its k and tokens are used.
    return ((_180$1_180$frame2$1_180$frame6) ((CompiledProc) procedure).getModule()).parseMemberNameOrEnd();
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    throw (T) t;
  }

  private static MethodHandle parseElementOrEndHandle()
  {
    Linkage linked;
    // Cell 0 belongs to lambda16$check only.
    if ((linked = Linkage.cells.get(0)) == null)
      {
        try
          {
            // keep's compareAndSet makes racing threads agree on the first Linkage stored in cell
            // 0.
            linked =
              Linkage.keep
                (0, MethodHandles.lookup().findStatic(_180$1_180$frame2$1_180$frame6.class, "lambda16$check", checkMethodType()),
                 null);
          }
        catch (ReflectiveOperationException e)
          {
            // A failure is cached, so every later call rethrows the same LinkageError.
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
    // Shared by both lookups, since lambda16$check and lambda17$check have the same signature.
    Class<?>[] parameters = {Procedure.class, CallContext.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle parseMemberNameOrEndHandle()
  {
    Linkage linked;
    // Cell 1 belongs to lambda17$check and is filled and cached independently of cell 0.
    if ((linked = Linkage.cells.get(1)) == null)
      {
        try
          {
            linked =
              Linkage.keep
                (1, MethodHandles.lookup().findStatic(_180$1_180$frame2$1_180$frame6.class, "lambda17$check", checkMethodType()),
                 null);
          }
        catch (ReflectiveOperationException e)
          {
            linked = Linkage.keep(1, null, Linkage.failure(e));
          }
        catch (LinkageError e)
          {
            linked = Linkage.keep(1, null, e);
          }
      }
    return ((MethodHandle) linked.get());
  }

  private static final class Linkage
  {
    /**
     * Two slots, one per check method.
     */
    final static AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /**
     * Keeps the first value offered for a cell and returns the cell's current content.
     */
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the stored error if there is one, otherwise returns the handle.
     */
    Object get()
    {
      if ((error != null))
        throw error;
      return value;
    }

    static
    {
      cells = new AtomicReferenceArray<>(2);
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
     * A LinkageError cause is returned as is. Otherwise the matching LinkageError is built, with
     * IncompatibleClassChangeError as the default, and the original cause, or e itself, is set as
     * its cause.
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
