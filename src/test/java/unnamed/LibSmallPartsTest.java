/*
 * Plain JUnit tests, with no Android runner, for small helpers. These cover array utilities, op
 * failure messages, condition and list lookups, a creation-extras key, value classes, shared
 * defaults and two text selection types. Each test builds its inputs inline and asserts on return
 * values, messages or fields. Calls ending in $default take a bit mask after the arguments, and a
 * set bit leaves the matching argument at its default, as the Selection test shows.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function1;
import org.junit.Test;

public class LibSmallPartsTest {

    @Test
    public void arrayUtilitiesCompareNestedAndPrimitiveArraysAndCheckRanges() {
        Object[] a = {new Object[]{1, new int[]{2}}, null, new long[]{3}};
        Object[] b = {new Object[]{1, new int[]{2}}, null, new long[]{3}};
        assertTrue(ArrayUtilities.deepEquals(a, b));
        // Only the last element differs, and only in type (int[] against long[]), yet that makes
        // the arrays unequal.
        assertFalse(ArrayUtilities.deepEquals(a, new Object[]{a[0], null, new int[]{3}}));
        int[] dest = new int[4];
        // Copies 7 and 8 into dest from index 2; the trailing 8 is the mask for defaulted
        // arguments.
        ArrayUtilities.copyInts$default(new int[]{7, 8}, dest, 2, 0, 8);
        assertArrayEquals(new int[]{0, 0, 7, 8}, dest);
        assertEquals(-1, ArrayUtilities.indexOf(new Object[]{"x"}, null));
        // toSet drops the repeated "x" and keeps the order in which items first appear.
        assertEquals(Arrays.asList("x", "y"), new ArrayList<>(ArrayUtilities.toSet(new Object[]{"x", "y", "x"})));
        try {
            // A toIndex of 5 on a two-element array fails, and the message names both numbers.
            ArrayUtilities.copyOfRange(new Object[2], 0, 5);
            fail();
        } catch (IndexOutOfBoundsException e) {
            assertEquals("toIndex (5) is greater than size (2).", e.getMessage());
        }
    }

    @Test
    public void opExecutionMessageKeepsTheLast50TraceLines() {
        List<String> lines = new ArrayList<>();
        // Of the 120 lines, only the last 50 (op70 to op119) go into the message, after the header
        // with the op number.
        for (int i = 0; i < 120; i++) {
            lines.add("op" + i);
        }
        String message = new OpExecutionException(null, null, new OpContext(lines), 3, new Exception()).getMessage();
        assertTrue(message.startsWith("Failed to execute op number 3:\nop70\n"));
        assertTrue(message.endsWith("op119"));
        // With no trace lines, the message is the header and its newline alone.
        assertEquals("Failed to execute op number 0:\n", new OpExecutionException(null, null, new OpContext(new ArrayList<>()), 0, null).getMessage());
    }

    @Test
    public void conditionEvaluatorAsksTheEntryPredicate() {
        ConditionOwner owner = new ConditionOwner();
        EntryKey key = new EntryKey();
        owner.keys.put("k", key);
        owner.entries.put(key, new ConditionEntry(() -> false));
        // The entry's predicate returns false. Kind 1 reports that answer, kind 0 reports true
        // anyway, and an unknown key also gives true.
        assertFalse(new ConditionEvaluator(owner, "k", (byte) 1).evaluate());
        assertTrue(new ConditionEvaluator(owner, "k", (byte) 0).evaluate());
        assertTrue(new ConditionEvaluator(owner, "missing", (byte) 1).evaluate());
    }

    @Test
    public void listItemLookupReadsTheIndexedItem() {
        Function1 lookup = new ListItemLookup(Arrays.asList("a", "b"), (byte) 1);
        assertNull(lookup.invoke(1));
        try {
            // Index 2 is past the end of the two-item list.
            lookup.invoke(2);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    public static class Model extends ManagedModel {
    }

    @Test
    public void creationExtrasKeyCreatesModelsAndNamesItsKeys() {
        CreationExtrasKey factory = new CreationExtrasKey(new FactoryArgs());
        // createFromReference builds a new instance of the referenced class, here the public Model
        // with its no-argument constructor.
        assertTrue(factory.createFromReference(new TypeReference(Model.class), new ModelExtras()) instanceof Model);
        ValueVector first = new ValueVector(), second = new ValueVector();
        // With -1, the first of the two vectors is returned.
        assertSame(first, factory.pickByTime(-1, first, second, null));
        CreationExtrasKey key = new CreationExtrasKey((byte) 9);
        // toString gives the key's identity hash in hex, followed by the type name in angle
        // brackets.
        assertEquals("CreationExtras.Key@" + Integer.toHexString(key.hashCode()) + "<String>", key.toString());
    }

    @Test
    public void preferenceAndRetryMarkerEquality() {
        // Equality needs both the name and the value to match.
        assertEquals(new Preference("a", 1L), new Preference("a", 1L));
        assertNotEquals(new Preference("a", 1L), new Preference("a", 2L));
        assertEquals(new RetryMarker(), new RetryMarker());
        assertEquals("Retry", new RetryMarker().toString());
    }

    @Test
    public void sharedHoldersAndDefaults() {
        assertEquals(16, LocalHolders.factoryHolder.factory.kind);
        assertEquals(0, EmptyLongs.EMPTY_ARRAY.length);
        // A one-element array lets the anonymous class raise a count from inside its override.
        int[] calls = new int[1];
        PointerInputModifierNode listener = new PointerInputModifierNode() {
            public void onPointerEvent(PointerEvent event, PointerEventPass pass, long bounds) {
            }

            public void g0() {
                calls[0]++;
            }
        };
        listener.a();
        listener.a0();
        assertEquals(2, calls[0]);
        assertFalse(listener.Y());
    }

    @Test
    public void selectionCopyKeepsMaskedEndsAndTakesHandlesCrossed() {
        Selection selection = new Selection(new SelectionAnchor(1), new SelectionAnchor(4), false);
        // Mask 1 keeps the first argument from the source, so start stays at 1 while end becomes 9
        // and handlesCrossed becomes true.
        Selection copy = Selection.copy$default(selection, null, new SelectionAnchor(9), true, 1);
        assertEquals(new Selection(new SelectionAnchor(1), new SelectionAnchor(9), true), copy);
        // Mask 3 keeps both ends, 1 and 4, but handlesCrossed true still differs from the original
        // false.
        assertNotEquals(selection, Selection.copy$default(selection, null, null, true, 3));
        try {
            // A null receiver fails with NullPointerException.
            Selection.copy$default(null, null, null, false, 0);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void setSelectionCommandClampsAndOrdersTheEnds() {
        EditingBuffer buffer = new EditingBuffer("hello", 0L);
        // Both ends are clamped to the text length and put in order: (8, 3) becomes 3 to 5, and
        // (-2, 1) becomes 0 to 1.
        new SetSelectionCommand(8, 3).applyTo(buffer);
        assertEquals(3, buffer.selectionStart);
        assertEquals(5, buffer.selectionEnd);
        new SetSelectionCommand(-2, 1).applyTo(buffer);
        assertEquals(0, buffer.selectionStart);
        assertEquals(1, buffer.selectionEnd);
        // toString shows the arguments as given, before clamping.
        assertEquals("SetSelectionCommand(start=8, end=3)", new SetSelectionCommand(8, 3).toString());
    }
}
