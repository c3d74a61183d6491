package srfi;

import gnu.expr.ModuleBody;
import gnu.kawa.io.InPort;
import gnu.lists.EofClass;
import gnu.mapping.LocationProc;
import gnu.mapping.Procedure;
import gnu.mapping.SimpleSymbol;
import gnu.math.DFloNum;
import gnu.math.IntNum;
import gnu.text.Char;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kawa.lib.ExceptionWithValue;
import kawa.lib.parameters;
import kawa.lib.ports;

/**
 * The module class: its literals, the json error record, the tokenizer and the two starts. Scheme
 * calls the public members as srfi._180:json-generator, srfi._180:json-accumulator,
 * srfi._180:json-error? and srfi._180:json-error-reason.
 */
public class _180 extends ModuleBody
{
  /** Read by each reader when it is made; unlimited unless a caller parameterizes it. */
  public static final LocationProc jsonNestingDepthLimit =
    parameters.makeParameter(DFloNum.make(Double.POSITIVE_INFINITY));

  // The tokenizer hands out these very symbols, so the frames may compare tokens with ==.
  static final Char Lit23 = Char.make(':');
  static final SimpleSymbol Lit24 = SimpleSymbol.valueOf("colon");
  static final Char Lit25 = Char.make('[');
  static final SimpleSymbol Lit26 = SimpleSymbol.valueOf("array-start");
  static final Char Lit27 = Char.make('{');
  static final SimpleSymbol Lit28 = SimpleSymbol.valueOf("object-start");
  static final Char Lit29 = Char.make(',');
  static final SimpleSymbol Lit30 = SimpleSymbol.valueOf("comma");
  static final Char Lit31 = Char.make(']');
  static final SimpleSymbol Lit32 = SimpleSymbol.valueOf("array-end");
  static final Char Lit33 = Char.make('}');
  static final SimpleSymbol Lit34 = SimpleSymbol.valueOf("object-end");
  static final SimpleSymbol Lit35 = SimpleSymbol.valueOf("null");
  static final String Lit56 = "expected , or ] after an array element";
  static final String Lit57 = "unexpected end of input after :";
  static final String Lit58 = "expected a member name after ,";
  static final String Lit59 = "expected , or } after a member value";
  static final String Lit60 = "expected : after a member name";
  static final String Lit61 = "expected a member name or }";
  static final String Lit62 = "unexpected end of input";
  static final String Lit63 = "unexpected token";
  static final String Lit64 = "nesting depth limit exceeded";
  static final String Lit65 = "invalid token";
  static final String Lit66 = "unterminated string";
  static final String Lit67 = "invalid string escape";
  static final String Lit68 = "invalid event: ";
  static final String Lit69 = "not a JSON value";
  static final SimpleSymbol Lit87 = SimpleSymbol.valueOf("json-value");
  static final SimpleSymbol Lit88 = SimpleSymbol.valueOf("json-structure");

  // Group 1 or 2 is set only when the number has a fraction or an exponent, and so is inexact.
  static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

  /** The json error record; its printed form is the message of the exception that raises it. */
  public static class JsonError
  {
    final Object reason;

    JsonError(Object reason)
    {
      this.reason = reason;
    }

    public String toString()
    {
      return "#<json-error " + reason + ">";
    }
  }

  public static JsonError makeJsonError(Object reason)
  {
    return new JsonError(reason);
  }

  public static boolean isJsonError(Object obj)
  {
    return obj instanceof JsonError;
  }

  public static Object jsonErrorReason(JsonError error)
  {
    return error.reason;
  }

  /** A token procedure that gives token once, then what tokens gives. */
  public static Procedure gcons(Object token, Procedure tokens)
  {
    _180$1_180$frame0 $heapFrame = new _180$1_180$frame0();
    $heapFrame.token = token;
    $heapFrame.tokens = tokens;
    return $heapFrame.lambda$Fn1;
  }

  /**
   * Reads one token: one of the six structure and separator symbols, a string, a number, #t, #f,
   * the symbol null, or the eof object at the end of input.
   */
  static Object readToken(InPort port) throws Throwable
  {
    int c;
    do
      c = port.read();
    while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
    switch (c)
      {
      case -1:
        return EofClass.eofValue;
      case '[':
        return Lit26;
      case ']':
        return Lit32;
      case '{':
        return Lit28;
      case '}':
        return Lit34;
      case ',':
        return Lit30;
      case ':':
        return Lit24;
      case '"':
        return readString(port);
      }
    // A number or a word runs up to the first character that cannot continue it.
    StringBuilder text = new StringBuilder().append((char) c);
    while (Character.isLetterOrDigit(port.peek()) || port.peek() == '+' || port.peek() == '-' || port.peek() == '.')
      text.append((char) port.read());
    String word = text.toString();
    switch (word)
      {
      case "true":
        return Boolean.TRUE;
      case "false":
        return Boolean.FALSE;
      case "null":
        return Lit35;
      }
    Matcher number = NUMBER.matcher(word);
    if (!number.matches())
      throw ExceptionWithValue.wrap(makeJsonError(Lit65));
    if (number.group(1) == null && number.group(2) == null)
      return IntNum.valueOf(word);
    return DFloNum.make(Double.parseDouble(word));
  }

  // Reads the rest of a string whose opening quote has been read.
  static String readString(InPort port) throws Throwable
  {
    StringBuilder text = new StringBuilder();
    for (int c; (c = port.read()) != '"'; text.append((char) c))
      {
        if (c < 0)
          throw ExceptionWithValue.wrap(makeJsonError(Lit66));
        if (c == '\\')
          switch (c = port.read())
            {
            case '"':
            case '\\':
            case '/':
              break;
            case 'b':
              c = '\b';
              break;
            case 'f':
              c = '\f';
              break;
            case 'n':
              c = '\n';
              break;
            case 'r':
              c = '\r';
              break;
            case 't':
              c = '\t';
              break;
            case 'u':
              // Each such escape gives one UTF-16 unit, so a surrogate pair joins up in the text.
              c = 0;
              for (int i = 0; i < 4; i++)
                {
                  int digit = Character.digit(port.read(), 16);
                  if (digit < 0)
                    throw ExceptionWithValue.wrap(makeJsonError(Lit67));
                  c = c * 16 + digit;
                }
              break;
            default:
              throw ExceptionWithValue.wrap(makeJsonError(Lit67));
            }
      }
    return text.toString();
  }

  /**
   * Returns a procedure of no arguments that gives the next event of the JSON text on port at each
   * call, and the eof object once the top-level value has been read.
   */
  public static Procedure jsonGenerator(InPort port) throws Throwable
  {
    _180$1_180$frame2 $heapFrame = new _180$1_180$frame2();
    $heapFrame.limit = jsonNestingDepthLimit.getValue();
    $heapFrame.port = port;
    $heapFrame.next = $heapFrame.lambda$Fn3;
    return $heapFrame.lambda$Fn2;
  }

  /**
   * Returns a procedure of one event that writes the events of one top-level value as JSON text to
   * destination, an output port or a procedure that takes each character or string.
   */
  public static Procedure jsonAccumulator(Object destination)
  {
    _180$1_180$frame13 $heapFrame = new _180$1_180$frame13();
    $heapFrame.destination = destination;
    $heapFrame.accumulator = ports.isOutputPort(destination) ? $heapFrame.lambda$Fn42 : destination;
    $heapFrame.k = $heapFrame.lambda$Fn40;
    return $heapFrame.lambda$Fn39;
  }
}
