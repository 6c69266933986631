/*
 * Helpers that stand in for Kotlin, Compose and Android functions under plain names, most of them
 * handing straight on to kotlin-stdlib, java.util.Arrays or the Android span and autofill APIs.
 */
package unnamed;

import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LocaleSpan;
import android.text.style.RelativeSizeSpan;
import android.os.LocaleList;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.contentcapture.ContentCaptureSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Stand-ins for Kotlin runtime, collection and Compose UI helper functions under renamed classes. */
final class RuntimeHelpers {
    private RuntimeHelpers() {
    }

    static String concatInt(String text, int value) {
        return text + value;
    }

    static String surroundInt(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    static Object checkCast(Object value) {
        return value;
    }
}

final class ListUtils {
    private ListUtils() {
    }

    static Object first(List list) {
        return CollectionsKt.first(list);
    }

    static Object firstOrNull(List list) {
        return CollectionsKt.firstOrNull(list);
    }

    static List plus(List first, List second) {
        return CollectionsKt.plus((java.util.Collection) first, (Iterable) second);
    }

    /** Kotlin's joinTo with the "\n" separator; mask is the defaults mask of the call. */
    static StringBuilder joinTo(List items, StringBuilder builder, Function1 transform, int mask) {
        // The mask is ignored, so no defaulted argument of the call is restored. The separator is
        // always a newline, with no prefix, postfix or limit.
        return (StringBuilder) CollectionsKt.joinTo(items, builder, "\n", "", "", -1, "...", transform);
    }
}

final class CommonUtils {
    private CommonUtils() {
    }

    static long packRange(int start, int end) {
        return ((long) start << 32) | (end & 0xffffffffL);
    }

    static LazyRef lazyOf(Function0 initializer) {
        return new LazyRef(kotlin.LazyKt.lazy(initializer));
    }

    /** A Compose colour long; 16 is the unspecified colour. */
    static void setColor(Spannable text, long color, int start, int end) {
        if (color != 16L) text.setSpan(new ForegroundColorSpan(ComposeUtils.toArgb(color)), start, end, 33);
    }

    /** A Compose text unit: bit 32 marks sp, bit 33 em, the low 32 bits hold the float value. */
    static void setFontSize(Spannable text, long fontSize, DisplayDensity density, int start, int end) {
        float value = Float.intBitsToFloat((int) fontSize);
        long type = fontSize & 0xff00000000L;
        if (type == 0x100000000L) {
            text.setSpan(new AbsoluteSizeSpan(Math.round(value * density.density * density.fontScale)), start, end, 33);
        } else if (type == 0x200000000L) {
            text.setSpan(new RelativeSizeSpan(value), start, end, 33);
        }
    }

    static void setLocale(Spannable text, LocaleSet locales, int start, int end) {
        if (locales != null) text.setSpan(new LocaleSpan(new LocaleList(locales.locales.toArray(new Locale[0]))), start, end, 33);
    }
}

final class ComposeUtils {
    private ComposeUtils() {
    }

    static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** An sRGB Compose colour keeps its ARGB in the upper 32 bits. */
    static int toArgb(long color) {
        // Compose's Color.toArgb first converts a colour from another colour space to sRGB. This
        // stub takes the upper 32 bits whatever the colour space, so only sRGB colours come out
        // right.
        return (int) (color >>> 32);
    }

    /** The node's text: its editable text, else its first text. */
    static AnnotatedText getAnnotatedText(SemanticsTreeNode node) {
        PropertyMap props = node.unmergedConfig.props;
        AnnotatedText editable = (AnnotatedText) props.get(SemanticsProps.editableText);
        if (editable != null) return editable;
        List texts = (List) props.get(SemanticsProps.text);
        return texts == null ? null : (AnnotatedText) CollectionsKt.firstOrNull(texts);
    }

    static String getStateDescription(SemanticsTreeNode node, android.content.res.Resources resources) {
        return (String) node.unmergedConfig.props.get(SemanticsProps.stateDescription);
    }

    static boolean isCheckable(SemanticsTreeNode node) {
        return node.unmergedConfig.props.contains(SemanticsProps.toggleableState);
    }

    static boolean isEnabled(SemanticsTreeNode node) {
        return !node.getConfig().props.contains(SemanticsProps.disabled);
    }

    /** Focusable for a screen reader when it merges its descendants or says something itself. */
    static boolean isScreenReaderFocusable(SemanticsTreeNode node, android.content.res.Resources resources) {
        PropertyMap props = node.unmergedConfig.props;
        return !node.isFake && (node.unmergedConfig.mergeDescendants || props.contains(SemanticsProps.text)
                || props.contains(SemanticsProps.contentDescription) || props.contains(SemanticsProps.editableText));
    }

    static int binarySearch(int[] keys, int size, int key) {
        return Arrays.binarySearch(keys, 0, size, key);
    }

    static Object get(SparseObjectMap map, int key) {
        return map.get(key);
    }

    /** A composable block under its group key. */
    static ComposableBlock composableLambda(int key, kotlin.jvm.functions.Function2 block, ComposeHost composer) {
        return new ComposableBlock(key, block);
    }

    /** The modifier with a draw step behind its content. */
    static Modifier drawBehind(Modifier modifier, Function1 onDraw) {
        return modifier.then(new DrawBehindElement(onDraw));
    }

    /** The modifier with a background drawn by block. */
    static Modifier withBackground(Modifier modifier, Function1 block) {
        return modifier.then(new DrawBehindElement(block));
    }

    /** ContentScale.Fit: the smaller of the width and height ratios of two packed float sizes. */
    static float minScale(long srcSize, long dstSize) {
        return Math.min(Float.intBitsToFloat((int) (dstSize >> 32)) / Float.intBitsToFloat((int) (srcSize >> 32)),
                Float.intBitsToFloat((int) dstSize) / Float.intBitsToFloat((int) srcSize));
    }

    /** The extra entry for the item at index. */
    static List buildEntries(IndexedItems items, Integer constraint, int index, Object item) {
        return Collections.singletonList(item);
    }
}

/** A draw step recorded on the modifier chain. */
final class DrawBehindElement implements Modifier {
    final Function1 onDraw;

    DrawBehindElement(Function1 onDraw) {
        this.onDraw = onDraw;
    }
}

final class Throws {
    private Throws() {
    }

    static void notImplemented() {
        throw new kotlin.NotImplementedError();
    }

    static void castFailure() {
        throw new ClassCastException();
    }
}

final class Diagnostics {
    private Diagnostics() {
    }

    static void fail(String message) {
        throw new IllegalStateException(message);
    }
}

final class Globals {
    private Globals() {
    }

    static androidx.compose.runtime.MutableState stateOf(Object value) {
        return androidx.compose.runtime.SnapshotStateKt.mutableStateOf(value, androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
    }
}

final class LazyRef {
    final kotlin.Lazy lazy;

    LazyRef(kotlin.Lazy lazy) {
        this.lazy = lazy;
    }

    Object getValue() {
        return lazy.getValue();
    }
}

final class ViewAutofill {
    private ViewAutofill() {
    }

    static AutofillIdWrapper getAutofillId(View view) {
        AutofillId id = view.getAutofillId();
        return id == null ? null : new AutofillIdWrapper(id);
    }
}

final class AutofillIdWrapper {
    final Object value;

    AutofillIdWrapper(Object value) {
        this.value = value;
    }
}

final class ContentCaptureCompat {
    private ContentCaptureCompat() {
    }

    static AutofillId newAutofillId(ContentCaptureSession session, AutofillId parent, long virtualId) {
        return session.newAutofillId(parent, virtualId);
    }
}
