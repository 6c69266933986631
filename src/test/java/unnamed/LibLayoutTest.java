/*
 * Checks layout, focus and drawing pieces under Robolectric by calling them directly and reading
 * back what they record. Placement tests give a PlacementScope to a LayoutTask and then read its
 * placed list through the at helper; each entry holds the child, x and y, in that order. Node
 * tests set fields such as attached, layoutDirection and locals by hand before they call lifecycle
 * methods. The bounds refresher test adds two views to the static composeViews list and leaves
 * them there.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibLayoutTest {

    /**
     * Returns the index-th placement as child, x, y; the call throws IndexOutOfBoundsException if
     * fewer placements were made.
     */
    private static Object[] at(PlacementScope placement, int index) {
        return placement.placed.get(index);
    }

    @Test
    public void horizontalBiasAlignsAndMirrorsUnderRtl() {
        // The expected numbers follow (space - size) / 2 * (1 + bias), with the bias mirrored
        // under Rtl. Bias 0 gives 80 / 2 = 40 and bias 1 gives 80. Under Rtl, bias 1 becomes the
        // start edge, 0. A child wider than the space, 120 in 100, goes negative, to -20.
        assertEquals(40, new HorizontalBias(0f).align(20, 100, LayoutDirection.Ltr));
        assertEquals(80, new HorizontalBias(1f).align(20, 100, LayoutDirection.Ltr));
        assertEquals(0, new HorizontalBias(1f).align(20, 100, LayoutDirection.Rtl));
        assertEquals(-20, new HorizontalBias(1f).align(120, 100, LayoutDirection.Ltr));
        assertEquals("Horizontal(bias=0.5)", new HorizontalBias(0.5f).toString());
    }

    @Test
    public void layoutIdElementCreatesAndUpdatesItsNode() {
        LayoutIdElement element = new LayoutIdElement("title");
        TaskTarget node = element.create();
        assertEquals("title", ((LayoutIdNode) node).layoutId);
        // Updating a node writes the new id into that same instance; no new node is made.
        new LayoutIdElement("body").update(node);
        assertEquals("body", ((LayoutIdNode) node).layoutId);
        // Equality goes by the id: a fresh element with the same id equals the first.
        assertEquals(element, new LayoutIdElement("title"));
        try {
            // A plain TaskTarget is not a LayoutIdNode, so update fails with ClassCastException.
            element.update(new TaskTarget());
            fail();
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void layoutTaskRowsEndAtTheWidthUnderLtrAndStartAtZeroOtherwise() {
        Placeable first = new Placeable(30, 10, null), second = new Placeable(20, 10, null);
        // The single row holds both children, and rowY gives that row a y of 5, which each child
        // in it receives.
        ArrayList rows = new ArrayList(Arrays.asList(Arrays.asList(first, second)));
        ArrayList rowY = new ArrayList(Arrays.asList(5));
        PlacementScope ltr = new PlacementScope();
        new LayoutTask(rows, new MeasureScope(1f, LayoutDirection.Ltr), 100, rowY).invoke(ltr);
        // 30 + an 8 dp gap, then 20: the row ends at 100
        assertArrayEquals(new Object[]{first, 42, 5}, at(ltr, 0));
        assertArrayEquals(new Object[]{second, 80, 5}, at(ltr, 1));
        PlacementScope rtl = new PlacementScope();
        // Under Rtl the same row starts at 0 and runs from the other end: second at 0, then first
        // at 20, just past the second's width.
        new LayoutTask(rows, new MeasureScope(1f, LayoutDirection.Rtl), 100, rowY).invoke(rtl);
        assertArrayEquals(new Object[]{first, 20, 5}, at(rtl, 0));
        assertArrayEquals(new Object[]{second, 0, 5}, at(rtl, 1));
    }

    @Test
    public void layoutTaskRecordsTheLowestReadLevelAndRefusesSelfReads() {
        DerivedSnapshotState derived = new DerivedSnapshotState();
        IntRef level = new IntRef();
        level.a = 5;
        MutableObjectIntMap dependencies = new MutableObjectIntMap();
        StateObject state = new StateObject() {
        };
        LayoutTask task = new LayoutTask(derived, level, dependencies, 2);
        // With the read level at 5 and the task built with 2, the state is recorded at 3, and the
        // call returns Unit.
        assertSame(kotlin.Unit.INSTANCE, task.invoke(state));
        assertEquals(3, dependencies.c[dependencies.d(state)]);
        dependencies.g(1, state);
        // A repeat read that would record 3 leaves the lower stored 1 in place, so the map keeps
        // the lowest level seen.
        task.invoke(state);
        assertEquals(1, dependencies.c[dependencies.d(state)]);
        // A value that is not a StateObject is ignored and gets no entry.
        task.invoke("not a state object");
        assertEquals(-1, dependencies.d("not a state object"));
        try {
            // A derived state that reads itself during its own calculation is refused with
            // IllegalStateException.
            task.invoke(derived);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("A derived state calculation cannot read itself", e.getMessage());
        }
    }

    @Test
    public void layoutTaskScrollsTheCursorIntoViewAndAlignsChildren() {
        TextFieldScrollerPosition scroller = new TextFieldScrollerPosition();
        // The text layout places offset n at x 10n to 10n + 1, and the offset mapping is the
        // identity, so cursor offset 5 falls near x 50 inside the 100 px child.
        TextLayoutResult layout = offset -> new Rect(offset * 10, 0, offset * 10 + 1, 10);
        HorizontalScrollLayoutModifier state = new HorizontalScrollLayoutModifier(scroller, 5, offset -> offset, () -> new TextLayoutResultProxy(layout));
        Placeable child = new Placeable(100, 10, null);
        PlacementScope placement = new PlacementScope();
        new LayoutTask(state, new MeasureScope(1f, LayoutDirection.Ltr), child, 30).invoke(placement);
        // the cursor's right edge (52) ends the 30 px window
        assertArrayEquals(new Object[]{child, -22, 0}, at(placement, 0));

        Placeable own = new Placeable(10, 20, new RowColumnParentData(new CrossAxisAlignment((size, space, direction) -> space - size)));
        Placeable plain = new Placeable(10, 40, null);
        PlacementScope row = new PlacementScope();
        // own has a cross-axis alignment of space - size, so at height 20 in 100 it sits at y 80.
        // plain has no parent data and falls back to the policy's (space - size) / 2, which is
        // (100 - 40) / 2 = 30. The x positions come straight from the int array: 0 and 10.
        new LayoutTask(new Placeable[]{own, plain}, new RowMeasurePolicy((size, space) -> (space - size) / 2), 100, new int[]{0, 10}).invoke(row);
        assertArrayEquals(new Object[]{own, 0, 80}, at(row, 0));
        assertArrayEquals(new Object[]{plain, 10, 30}, at(row, 1));
    }

    @Test
    public void layoutDelegateNodeKeepsOneTargetAttachedAndTheScrollNodeInSync() {
        LayoutDelegateNode node = new LayoutDelegateNode();
        MeasurePolicyKey key = new MeasurePolicyKey();
        // The measurement key stored in locals goes with the cached delegate; storing a new key
        // later makes the node rebuild it.
        node.locals.put(LocalKeys.measurementKey, key);
        DelegateTarget fallback = new DelegateTarget(new TaskTarget());
        // With the sixth argument true, the cached delegate's task becomes the delegated node, and
        // fallback is not used yet.
        node.updateParams(fallback, new Anchor(), null, Orientation.Horizontal, new ScrollState(), true, false);
        TaskTarget cached = node.delegateNodeCache.task;
        assertSame(cached, node.delegatedNode);
        // Attaching points the scroll delegate at the cache, and ltrOrVertical comes out true.
        node.onAttach();
        assertSame(node.delegateNodeCache, node.delegate.target);
        assertTrue(node.delegate.ltrOrVertical);

        node.locals.put(LocalKeys.measurementKey, new MeasurePolicyKey());
        // A changed key detaches the old cached task and puts a new one in its place, while the
        // delegate still points at the cache object.
        node.onMeasurePolicyChanged();
        assertFalse(cached.attached);
        assertNotSame(cached, node.delegatedNode);
        assertSame(node.delegateNodeCache, node.delegate.target);

        // With that argument false, the fallback's task and the fallback itself take over as
        // delegated node and target.
        node.updateParams(fallback, node.anchor, null, Orientation.Horizontal, node.scrollState, false, false);
        assertSame(fallback.task, node.delegatedNode);
        assertSame(fallback, node.delegate.target);

        // All three fields are set before the call; with Rtl and a horizontal orientation,
        // ltrOrVertical turns false.
        node.attached = true;
        node.isPlaced = true;
        node.layoutDirection = LayoutDirection.Rtl;
        node.onRtlChanged();
        assertFalse(node.delegate.ltrOrVertical);
    }

    @Test
    public void layoutBoundsRefresherRefreshesEveryRootOnApi30AndUp() {
        AndroidComposeView first = new AndroidComposeView(), second = new AndroidComposeView();
        AndroidComposeView.composeViews.add(first);
        AndroidComposeView.composeViews.add(second);
        // One run refreshes the root of each registered compose view once.
        new LayoutBoundsRefresher().run();
        assertEquals(1, first.getRoot().refreshes);
        assertEquals(1, second.getRoot().refreshes);
        // -2 is the platform's WRAP_CONTENT value.
        assertEquals(-2, LayoutDefaults.WRAP_CONTENT_PARAMS.width);
    }

    @Test
    public void drawContentLambdaDrawsWithTheChangedBitSet() {
        Object[] drawn = new Object[4];
        DrawContent content = (scope, flipX, flags, align) -> {
            drawn[0] = scope;
            drawn[1] = flipX;
            drawn[2] = flags;
            drawn[3] = align;
        };
        DrawScope scope = new DrawScope();
        // With 6 passed in and an int second argument, the content gets flags 7 (6 with the lowest
        // bit added), flipX true and align true.
        assertSame(kotlin.Unit.INSTANCE, new DrawContentLambda(true, content, 6, 3).invoke(scope, 0));
        assertArrayEquals(new Object[]{scope, true, 7, true}, drawn);
        try {
            // A null second argument ends in NullPointerException.
            new DrawContentLambda(true, content, 6, 3).invoke(scope, null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void accessibilityKeysMergeByTheirOwnPolicy() {
        // testTagsAsResourceId keeps the parent's value when merging, while accessibilityClassName
        // throws IllegalStateException on a merge.
        assertEquals("parent", AccessibilityKeys.testTagsAsResourceId.merge("parent", "child"));
        assertTrue(AccessibilityKeys.accessibilityClassName.isImportantForAccessibility);
        try {
            AccessibilityKeys.accessibilityClassName.merge("a", "b");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void activeChangeListenerPinsFocusesAndReleasesOnChange() {
        FocusableNode node = new FocusableNode();
        node.attached = true;
        // An unconfined scope runs work started in it at once, up to its first suspension, so its
        // effects show right after invoke returns.
        node.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined());
        node.pinnableContainer = new PinnableContainer();
        node.focusedBoundsObserver = new FocusedBoundsObserverNode();
        node.focusedBoundsObserver.getNode().attached = true;
        node.interactionSource = new InteractionEvents();
        Object[] told = new Object[1];
        node.onFocusChange = argument -> told[0] = argument;
        ActiveChangeListener listener = new ActiveChangeListener(2, node, FocusableNode.class, "onFocusChange", "", 0);

        listener.invoke(new FocusState(false), new FocusState(false));
        assertNull("no change, nothing done", told[0]);

        // Gaining focus calls onFocusChange with true. It also makes one bring-into-view request,
        // pins the container once, notifies the bounds observer once and emits one Focus
        // interaction.
        listener.invoke(new FocusState(false), new FocusState(true));
        assertEquals(true, told[0]);
        assertEquals(1, node.bringIntoViewRequests);
        assertEquals(1, node.pinnableContainer.pins);
        assertEquals(1, node.boundsNotifications);
        FocusInteraction.Focus focus = node.focusInteraction;
        assertEquals(Arrays.asList(focus), node.interactionSource.interactions);

        // Losing focus releases the pin and clears the handle. It emits an Unfocus that refers to
        // the earlier Focus and brings semantics invalidations to two.
        listener.invoke(new FocusState(true), new FocusState(false));
        assertEquals(0, node.pinnableContainer.pins);
        assertNull(node.pinnedHandle);
        assertNull(node.focusInteraction);
        assertSame(focus, ((FocusInteraction.Unfocus) node.interactionSource.interactions.get(1)).focus);
        assertEquals(2, node.semanticsInvalidations);
    }
}
