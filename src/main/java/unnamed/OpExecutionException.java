/*
 * Wraps a failure raised while running one numbered op, keeping both pools, the context and the
 * op's position next to the original cause. getMessage builds its text lazily from a trace-line
 * sequence fed by a lambda over this exception, so it reads the stored fields only when the
 * message is asked for.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class OpExecutionException extends RuntimeException {
    public final Pool left;
    public final Pool right;
    public final OpContext context;
    public final int opIndex;

    /**
     * The cause goes to the superclass, so getCause and the stack trace keep the original
     * exception while getMessage supplies its own text.
     */
    public OpExecutionException(Pool left, Pool right, OpContext context, int opIndex, Exception cause) {
        super(cause);
        this.left = left;
        this.right = right;
        this.context = context;
        this.opIndex = opIndex;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        StringBuilder sb = new StringBuilder("\n            |Failed to execute op number ").append(this.opIndex)
                .append(":\n            |");
        // The lazy sequence is drained completely here; the 50-line limit is applied afterwards.
        SequenceIterator traceIterator = SequenceBuilder.iteratorOf(new TraceLinesLambda(this, null));
        List lines;
        if (!traceIterator.hasNext()) {
            lines = CollectionsKt.emptyList();
        } else {
            Object first = traceIterator.next();
            if (!traceIterator.hasNext()) {
                lines = Collections.singletonList(first);
            } else {
                ArrayList collected = new ArrayList<>();
                collected.add(first);
                while (traceIterator.hasNext()) {
                    collected.add(traceIterator.next());
                }
                lines = collected;
            }
        }
        int size = lines.size();
        // Only the last 50 lines go into the message
        List tail;
        // Example: with 120 trace lines, indices 70 to 119 are kept; a RandomAccess list is
        // indexed directly, any other list is walked from an iterator positioned at size - 50.
        if (50 >= size) {
            tail = CollectionsKt.toList(lines);
        } else {
            ArrayList lastLines = new ArrayList<>(50);
            if (lines instanceof RandomAccess) {
                for (int index = size - 50; index < size; index++) {
                    lastLines.add(lines.get(index));
                }
            } else {
                Iterator iterator = lines.listIterator(size - 50);
                while (iterator.hasNext()) {
                    lastLines.add(iterator.next());
                }
            }
            tail = lastLines;
        }
        // trimMargin strips each line up to its leading '|' and drops the blank first and last
        // lines made by the surrounding newlines, so the message starts at the header; limit -1
        // keeps all retained lines.
        return StringsKt.trimMargin(sb.append(CollectionsKt.joinToString(tail, "\n", "", "", -1, "...", null))
                .append("\n            ").toString(), "|");
    }
}
