package srfi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gnu.kawa.functions.DisplayFormat;
import gnu.kawa.io.CharArrayInPort;
import gnu.kawa.io.CharArrayOutPort;
import gnu.lists.EofClass;
import gnu.lists.LList;
import gnu.mapping.Procedure;
import gnu.mapping.Procedure1;
import java.util.ArrayList;
import java.util.List;
import kawa.lib.ExceptionWithValue;
import kawa.standard.Scheme;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class _180Test {

  // The events that the generator gives, in Scheme's written form.
  static String events(Procedure generator) throws Throwable {
    List<Object> events = new ArrayList<>();
    for (Object event; (event = generator.apply0()) != EofClass.eofValue; ) {
      events.add(event);
    }
    return DisplayFormat.schemeWriteFormat.format(LList.makeList(events));
  }

  static String read(String json) throws Throwable {
    return events(_180.jsonGenerator(new CharArrayInPort(json)));
  }

  // A reader made while Scheme code sets the limit to 2 keeps that limit.
  static String readWithLimit2(String json) throws Throwable {
    return events((Procedure) Scheme.getInstance().eval(
        "(parameterize ((srfi._180:jsonNestingDepthLimit 2)) (srfi._180:json-generator (open-input-string \"" + json + "\")))"));
  }

  // Hands each event of a Scheme list to the accumulator.
  static void write(Procedure accumulator, String events) throws Throwable {
    for (Object event : (LList) Scheme.getInstance().eval("'" + events)) {
      accumulator.apply1(event);
    }
  }

  static String write(String events) throws Throwable {
    CharArrayOutPort port = new CharArrayOutPort();
    write(_180.jsonAccumulator(port), events);
    return port.toString();
  }

  static Object reason(Executable job) {
    ExceptionWithValue raised = assertThrows(ExceptionWithValue.class, job);
    assertTrue(_180.isJsonError(raised.payload));
    return _180.jsonErrorReason((_180.JsonError) raised.payload);
  }

  @Test
  void readsTextAsEvents() throws Throwable {
    assertEquals("(object-start \"a\" array-start 1 2.5 \"x\\né\" array-end \"b\" object-start \"c\" #t \"d\" null"
        + " object-end \"e\" array-start array-end object-end)",
        read("{\"a\": [1, 2.5, \"x\\n\\u00e9\"], \"b\": {\"c\": true, \"d\": null}, \"e\": []}"));
    assertEquals("()", read(" \n"));
  }

  @Test
  void readingRaisesTheReasonOfEachMisplacedToken() {
    assertEquals("expected , or ] after an array element", reason(() -> read("[1 2]")));
    assertEquals("unexpected end of input after :", reason(() -> read("{\"a\":")));
    assertEquals("expected a member name after ,", reason(() -> read("{\"a\":1,2}")));
    assertEquals("expected , or } after a member value", reason(() -> read("{\"a\":1 2}")));
    assertEquals("expected : after a member name", reason(() -> read("{\"a\" 1}")));
    assertEquals("expected a member name or }", reason(() -> read("{1:2}")));
    assertEquals("unexpected end of input", reason(() -> read("[1,")));
    assertEquals("unexpected token", reason(() -> read("[1,]")));
  }

  @Test
  void tokensFollowJsonRules() throws Throwable {
    assertEquals("(array-start -300.0 -7 \"\\\"/😀\" #f array-end)", read("[-3e2, -7, \"\\\"\\/\\ud83d\\ude00\", false]"));
    assertEquals("invalid token", reason(() -> read("[01]")));
    assertEquals("invalid token", reason(() -> read("tru")));
    assertEquals("unterminated string", reason(() -> read("\"abc")));
    assertEquals("invalid string escape", reason(() -> read("\"\\q\"")));
  }

  @Test
  void theNestingDepthLimitCountsOpenArraysAndObjects() throws Throwable {
    assertEquals("(array-start array-start 1 array-end array-start 2 array-end array-end)", readWithLimit2("[[1],[2]]"));
    assertEquals("nesting depth limit exceeded", reason(() -> readWithLimit2("[[[1]]]")));
    assertEquals("nesting depth limit exceeded", reason(() -> readWithLimit2("[[{}]]")));
    assertEquals("(" + "array-start ".repeat(40) + "array-end ".repeat(39) + "array-end)",
        read("[".repeat(40) + "]".repeat(40)));
  }

  @Test
  void writesEventsAsText() throws Throwable {
    String events = "(object-start name \"A \\\"q\\\"\n\" list array-start 1 2.5 #t null object-start object-end"
        + " array-start array-end array-end empty object-start object-end object-end)";
    String json = "{\"name\":\"A \\\"q\\\"\\n\",\"list\":[1,2.5,true,null,{},[]],\"empty\":{}}";
    assertEquals(json, write(events));
    StringBuilder handed = new StringBuilder();
    write(_180.jsonAccumulator(new Procedure1() {
      public Object apply1(Object text) {
        return handed.append(DisplayFormat.schemeDisplayFormat.format(text));
      }
    }), events);
    assertEquals(json, handed.toString());
    assertEquals("\"solo\"", write("(\"solo\")"));
  }

  @Test
  void writingRaisesOnInvalidEvents() {
    assertEquals("invalid event: \"name\"", reason(() -> write("(object-start \"name\" 1 object-end)")));
    assertEquals("invalid event: array-end", reason(() -> write("(object-start a 1 array-end)")));
    assertEquals("invalid event: 2", reason(() -> write("(1 2)")));
    assertEquals("invalid event: object-end", reason(() -> write("(array-start object-end)")));
    assertEquals("not a JSON value", reason(() -> write("(array-start #(1) array-end)")));
  }

  @Test
  void writtenStringsEscapeQuotesBackslashesAndControlCharacters() throws Throwable {
    assertEquals("[\"\\\"\\\\\\t\\r\\u0001é\"]", write("(array-start \"\\\"\\\\\\t\\r\\x1;é\" array-end)"));
  }
}
