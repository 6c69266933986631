/*
 * Checks StartTmController across its constructor forms, each wrapping a different collaborator,
 * and also checks AttachableNode, all under Robolectric so that Bundle, View, SpannableString and
 * AccessibilityNodeInfo behave as on a device. Each test builds its own input objects, calls one
 * group of controller methods, and asserts both the returned values and the side effects on those
 * inputs. The events list is shared test state: placement callbacks and the cancel and refresh
 * lambdas append strings to it. JUnit creates a new instance for each test method, so every test
 * starts with an empty list and can assert its exact contents.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** StartTmController's library kinds (L2-L8) and AttachableNode (L10), each on input built here. */
@RunWith(RobolectricTestRunner.class)
public class ControllerLibraryTest {
    /**
     * Robolectric's application context; it supplies the string resources, the database paths and
     * the Views used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ordered record of callback strings; tests compare it with an exact list, so both order and
     * count matter.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Chain node that logs onPlaced as "name:coordinates". Both kind masks are set to 0x100, the
     * same value given to the delegating node in dispatchPlacement. The coordinator is name plus
     * "-coordinates", so the root node logs "root:root-coordinates".
     */
    private class Aware extends ChainNode implements PlacementAwareNode {
        final String name;

        Aware(String name) {
            this.name = name;
            kinds = 0x100;
            aggregateKinds = 0x100;
            coordinator = name + "-coordinates";
        }

        @Override
        public void onPlaced(Object coordinates) {
            events.add(name + ":" + coordinates);
        }
    }

    /**
     * Builds a node that is already placed and still has placement pending. The depth is one more
     * than the parent's and 1 for a root, so the children here get depth 2. A parent link is set
     * in both directions so that dispatch can walk down from the root.
     */
    private LayoutTreeNode layoutNode(LayoutTreeNode parent, ChainNode head) {
        LayoutTreeNode node = new LayoutTreeNode();
        node.attachDepth = parent == null ? 1 : parent.attachDepth + 1;
        node.placed = true;
        node.placementPending = true;
        node.nodeChain.head = head;
        if (parent != null) {
            node.parent = parent;
            parent.getChildren().add(node);
        }
        return node;
    }

    /**
     * The expected log shows root first, then d2 before d1. The node still being measured logs
     * nothing, yet its pending flag is cleared. The depth-0 node logs nothing and keeps its
     * pending flag.
     */
    @Test
    public void dispatchPlacement() {
        LayoutTreeNode root = layoutNode(null, new Aware("root"));
        DelegatingChainNode delegating = new DelegatingChainNode();
        delegating.kinds = 0x100;
        delegating.aggregateKinds = 0x100;
        delegating.firstDelegate = new Aware("d1");
        delegating.firstDelegate.child = new Aware("d2");
        LayoutTreeNode child = layoutNode(root, delegating);
        LayoutTreeNode measuring = layoutNode(root, new Aware("measuring"));
        measuring.measurePending = true;
        LayoutTreeNode detached = layoutNode(root, new Aware("detached"));
        // Depth 0 stands for a node that is not attached; this is the only node whose
        // placementPending stays true.
        detached.attachDepth = 0;
        StartTmController.dispatchPlacement(root);
        assertEquals(Arrays.asList("root:root-coordinates", "d2:d2-coordinates", "d1:d1-coordinates"), events);
        assertFalse(child.placementPending || measuring.placementPending);
        assertTrue(detached.placementPending);
    }

    @Test
    public void accessibilityNodeInfoAndAutofillId() throws Exception {
        LayoutTreeNode rootLayout = layoutNode(null, null);
        SemanticsConfig rootConfig = new SemanticsConfig();
        // Set on the root only; the assertion on the button's resource name shows that the flag
        // reaches a child's test tag.
        rootConfig.props.set(AccessibilityKeys.testTagsAsResourceId, Boolean.TRUE);
        SemanticsTreeNode root = new SemanticsTreeNode(10, rootLayout, rootConfig);
        SemanticsConfig buttonConfig = new SemanticsConfig();
        buttonConfig.props.set(SemanticsProps.testTag, "login");
        buttonConfig.props.set(SemanticsProps.text, Collections.singletonList(new AnnotatedText("Войти")));
        // The test expects role byte 0 to produce the class name android.widget.Button, as checked
        // a few lines down.
        buttonConfig.props.set(SemanticsProps.role, new RoleValue((byte) 0));
        // The labeled click action appears as action id 16 with the label "Нажать", and it also
        // makes the node clickable.
        buttonConfig.props.set(SemanticsActions.onClick, new LabeledAction("Нажать", null));
        SemanticsConfig tabConfig = new SemanticsConfig();
        tabConfig.props.set(SemanticsProps.role, new RoleValue((byte) 4));
        tabConfig.props.set(SemanticsProps.selected, Boolean.TRUE);
        // An explicit class name overrides the one the role would give; the role still supplies
        // the tab role description in the extras.
        tabConfig.props.set(AccessibilityKeys.accessibilityClassName, "android.widget.TabWidget");
        SemanticsTreeNode button = new SemanticsTreeNode(11, layoutNode(rootLayout, null), buttonConfig);
        SemanticsTreeNode tab = new SemanticsTreeNode(12, layoutNode(rootLayout, null), tabConfig);
        for (SemanticsTreeNode node : Arrays.asList(button, tab)) {
            node.parent = root;
            root.children.add(node);
        }
        // The lifecycle starts RESUMED so that semantics are read. Switching it to DESTROYED later
        // yields a node with no text.
        ComposeHostView view = new ComposeHostView(app, new SemanticsOwner(root));
        LifecycleRegistryRef lifecycle = new LifecycleRegistryRef();
        lifecycle.state = LifecycleState.RESUMED;
        view.viewTreeOwners = new ViewTreeOwners(() -> lifecycle);
        SemanticsAccessibility accessibility = new SemanticsAccessibility(view);
        StartTmController controller = new StartTmController(accessibility);

        // Id -1 asks for the host node, whose children are the two semantics nodes 11 and 12.
        AccessibilityNodeInfo host = controller.createAccessibilityNodeInfo(-1).info;
        assertEquals(2, host.getChildCount());
        AccessibilityNodeInfo info = controller.createAccessibilityNodeInfo(11).info;
        assertEquals("android.widget.Button", info.getClassName());
        assertEquals("Войти", info.getText().toString());
        assertEquals("login", info.getViewIdResourceName());
        assertTrue(info.isClickable());
        assertTrue(info.getActionList().contains(new AccessibilityNodeInfo.AccessibilityAction(16, "Нажать")));
        // Drawing order follows the position in root.children, so the button gets 0 and the tab
        // gets 1.
        assertEquals(0, info.getDrawingOrder());
        AccessibilityNodeInfo tabInfo = controller.createAccessibilityNodeInfo(12).info;
        assertEquals(app.getString(ru.zalmetra.starttm.R.string.role_tab), tabInfo.getExtras().getCharSequence("AccessibilityNodeInfo.roleDescription"));
        assertTrue(tabInfo.isSelected());
        assertEquals("android.widget.TabWidget", tabInfo.getClassName());
        assertEquals(1, tabInfo.getDrawingOrder());
        // Unknown id: an empty node while accessibility is off; a destroyed owner reads no semantics.
        assertNotNull(controller.createAccessibilityNodeInfo(99));
        lifecycle.state = LifecycleState.DESTROYED;
        assertNull(controller.createAccessibilityNodeInfo(11).info.getText());

        View host2 = new View(app);
        // allocateInstance creates the session object without running any constructor. The
        // resulting object is placed in the controller's store field for newAutofillId to use.
        Object session = Class.forName("sun.misc.Unsafe").getMethod("allocateInstance", Class.class).invoke(unsafe(),
                Class.forName("android.view.contentcapture.MainContentCaptureSession"));
        StartTmController autofill = new StartTmController(host2, null);
        autofill.store = session;
        // The new id carries 7 as its virtual child id and the host view's own autofill view id.
        android.view.autofill.AutofillId id = autofill.newAutofillId(7L);
        assertEquals(7L, id.getVirtualChildLongId());
        assertEquals(host2.getAutofillId().getViewId(), id.getViewId());
    }

    /**
     * theUnsafe is a private static field, so it is made accessible before it is read with a null
     * receiver.
     */
    private static Object unsafe() throws Exception {
        java.lang.reflect.Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Returns the message of the RuntimeException that the call throws. fail throws
     * AssertionError, so the final return only exists to satisfy the compiler.
     */
    private static String message(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        fail("no exception");
        return null;
    }

    @Test
    public void databaseOpenWithFileLock() {
        AtomicInteger opens = new AtomicInteger();
        // The callback counts configuration runs. After two opens the count is 2, which shows that
        // it runs once per open and not once per manager.
        ConnectionManager manager = new ConnectionManager(new DatabaseConfiguration(app, JournalMode.WRITE_AHEAD_LOGGING),
                connection -> opens.incrementAndGet());
        StartTmController controller = new StartTmController(manager, new AndroidSqliteDriver());
        DatabaseConnection first = controller.open("notes.db");
        File path = app.getDatabasePath("notes.db");
        assertEquals(path.getAbsolutePath(), first.db.getPath());
        // Opening leaves a lock file beside the database, with ".lck" appended to the full path.
        assertTrue(new File(path.getPath() + ".lck").exists());
        assertTrue(manager.configured);
        first.db.execSQL("CREATE TABLE note (text TEXT)");
        first.db.execSQL("INSERT INTO note VALUES (?)", new Object[] {"Привет"});
        // The second connection reads the row written through the first one, which shows that both
        // point to the same file.
        DatabaseConnection second = controller.open("notes.db");
        assertEquals(2, opens.get());
        try (android.database.Cursor cursor = second.db.rawQuery("SELECT text FROM note", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Привет", cursor.getString(0));
        }
        // An open from inside configuration is refused; the lock file that cannot be made names the database.
        ConnectionManager[] holder = new ConnectionManager[1];
        StartTmController[] nested = new StartTmController[1];
        // The one-element arrays let the lambda refer to a controller that is created after it.
        // When the callback runs during open, it calls open again on the same controller.
        holder[0] = new ConnectionManager(new DatabaseConfiguration(app, JournalMode.TRUNCATE), connection -> nested[0].open("nested.db"));
        nested[0] = new StartTmController(holder[0], new AndroidSqliteDriver());
        assertTrue(message(() -> nested[0].open("nested.db")).startsWith("Recursive database initialization detected"));
        // The initializing flag is cleared even though open failed, so the manager is not left
        // stuck in the configuring state.
        assertFalse(holder[0].initializing);
        assertEquals("Unable to open database '/dev/null/x.db'. Was a proper path / name used in Room's database builder?",
                message(() -> new StartTmController(new ConnectionManager(manager.configuration, manager.callbacks),
                new AndroidSqliteDriver()).open("/dev/null/x.db")));
        // The ":memory:" name is accepted, and no database path is resolved for it.
        assertNotNull(new StartTmController(manager, new AndroidSqliteDriver()).open(":memory:"));
    }

    @Test
    public void savedState() {
        LifecycleRegistryRef lifecycle = new LifecycleRegistryRef();
        // The lifecycle is left in its initial state here; later, setting lifecycle2 to STARTED
        // makes performRestore refuse to run.
        StartTmController registry = new StartTmController(new SavedStateCore(() -> lifecycle));
        Bundle values = new Bundle();
        values.putString("x", "1");
        registry.registerProvider("a", () -> values);
        // A second provider under the same key is rejected; the first registration remains in
        // place.
        assertTrue(message(() -> registry.registerProvider("a", () -> values)).contains("already registered"));
        // Consuming state before performRestore has run is rejected.
        assertTrue(message(() -> registry.consumeRestoredState("a")).startsWith("You can 'consumeRestoredStateForKey'"));
        // A null bundle still marks the registry as restored, so the next call throws.
        registry.performRestore(null);
        assertEquals("SavedStateRegistry was already restored.", message(() -> registry.performRestore(null)));
        // The recreation request goes to the registry the controller holds in store.
        StartTmController savedStateRegistry = (StartTmController) registry.store;
        // After this request, the saved bundle gains an "androidx.savedstate.Restarter" entry that
        // lists AutoRecreated, as checked after the restore.
        savedStateRegistry.runOnNextRecreation();
        Bundle out = new Bundle();
        registry.performSave(out);

        LifecycleRegistryRef lifecycle2 = new LifecycleRegistryRef();
        StartTmController restored = new StartTmController(new SavedStateCore(() -> lifecycle2));
        restored.performRestore(out);
        // Each key can be consumed once; the next read returns null.
        assertEquals("1", restored.consumeRestoredState("a").getString("x"));
        assertNull(restored.consumeRestoredState("a"));
        assertEquals(Collections.singletonList(AutoRecreated.class.getName()),
                restored.consumeRestoredState("androidx.savedstate.Restarter").getStringArrayList("classes_to_restore"));
        // Once both saved keys, "a" and the Restarter entry, have been consumed, the restored
        // bundle is released.
        assertNull(((SavedStateCore) restored.delegate).restoredState);
        // Returns null until a provider is registered under the SavedStateHandlesProvider key;
        // after that it returns that exact provider.
        assertNull(restored.getSavedStateHandlesProvider());
        StateProvider handles = Bundle::new;
        restored.registerProvider("androidx.lifecycle.internal.SavedStateHandlesProvider", handles);
        assertSame(handles, restored.getSavedStateHandlesProvider());
        lifecycle2.state = LifecycleState.STARTED;
        assertEquals("performRestore cannot be called when owner is STARTED", message(() -> restored.performRestore(null)));
        ((SavedStateCore) registry.delegate).savingAllowed = false;
        assertEquals("Can not perform this action after onSaveInstanceState", message(savedStateRegistry::runOnNextRecreation));
    }

    @Test
    public void workAndBlocking() {
        WorkId id = new WorkId("sync", 0);
        StartTmController tokens = new StartTmController(new TokenRegistry(), new Object());
        StartToken token = tokens.tokenFor(id);
        // Tokens are looked up by WorkId value, so a separately built equal id returns the same
        // token.
        assertSame(token, tokens.tokenFor(new WorkId("sync", 0)));
        assertTrue(tokens.containsToken(id));
        assertSame(token, tokens.removeToken(id));
        assertFalse(tokens.containsToken(id));

        AtomicInteger blocks = new AtomicInteger();
        AtomicBoolean closed = new AtomicBoolean();
        StartTmController blocker = new StartTmController(blocks, closed);
        // Blocking succeeds while the closed flag is false. One unblock balances it, and a second
        // unblock throws.
        assertTrue(blocker.tryBlock());
        blocker.unblock();
        assertEquals("Unbalanced call to unblock() detected.", message(blocker::unblock));
        closed.set(true);
        blocks.set(0);
        // With the closed flag set, blocking fails even though the count was reset to 0.
        assertFalse(blocker.tryBlock());

        // CallState 0 and CallState 1 are both cancelled, yet the log gets only one "cancel", so
        // just one of the two states reaches the handle.
        new StartTmController((CancelHandle) () -> events.add("cancel"), new CallState(0)).cancel();
        new StartTmController((CancelHandle) () -> events.add("cancel"), new CallState(1)).cancel();
        StartTmController pending = new StartTmController((RefreshTarget) force -> events.add("refresh " + force), new PendingRequest());
        // Calling clearPending twice produces a single "refresh true", so the refresh with force
        // set to true happens only once.
        pending.clearPending();
        pending.clearPending();
        assertEquals(Arrays.asList("cancel", "refresh true"), events);

        // Pointer 3 is enabled, pointer 5 is disabled, and pointer 9 is not tracked, so it also
        // reads false.
        StartTmController pointers = new StartTmController((Object) null, new StartTmController(new ArrayList<>(
                Arrays.asList(new TrackedPointer(3L, true), new TrackedPointer(5L, false)))));
        assertTrue(pointers.isEnabledFor(3L));
        assertFalse(pointers.isEnabledFor(5L) || pointers.isEnabledFor(9L));

        // Returns b and c only for a null constraint. The b and c in the results below therefore
        // show that the controller queries base without the constraint 4.
        ItemProvider base = new ItemProvider() {
            @Override
            public List itemsFor(Integer constraint) {
                return constraint == null ? Arrays.asList("b", "c") : null;
            }

            @Override
            public boolean isActive() {
                return true;
            }
        };
        // Index 1 puts "y" in front of the base items, while index -1 adds nothing.
        assertEquals(Arrays.asList("y", "b", "c"), new StartTmController(base, new IndexedItems(Arrays.asList("x", "y"), 1)).itemsFor(4));
        assertEquals(Arrays.asList("b", "c"), new StartTmController(base, new IndexedItems(Arrays.asList("x"), -1)).itemsFor(4));
        // The save function ignores its scope argument. Both functions mark their input, so the
        // result shows which path ran.
        StartTmController saver = new StartTmController((SaveFunction) (scope, value) -> "saved " + value, (RestoreFunction) value -> "restored " + value);
        assertEquals("saved 1", saver.save(value -> true, 1));
        assertEquals("restored 2", saver.restore(2));

        NetworkState state = new NetworkState(true, true, false, true);
        // Returns the observable's current value itself, not a copy.
        assertSame(state, new StartTmController(null, new ObservableValue<>(state)).getNetworkState());
        // The manager is obtained through the given View's context.
        assertNotNull(new StartTmController(new View(app)).getInputMethodManager());
    }

    @Test
    public void editBatch() {
        EditingBuffer buffer = new EditingBuffer("hello", 0L);
        // The buffer and the starting value hold the same text, "hello" (5 characters).
        StartTmController editor = new StartTmController(new EditorValue(new AnnotatedText("hello"), 0L, null), buffer);
        EditCommand select = b -> b.setSelection(1, 3);
        EditorValue value = editor.applyEditBatch(Collections.singletonList(select));
        assertEquals("hello", value.text.text);
        // The selection is stored packed; start 1 and end 3 go through CommonUtils.packRange.
        assertEquals(CommonUtils.packRange(1, 3), value.selection);
        assertSame(value, editor.delegate);
        EditCommand outside = b -> b.setSelection(9, 9);
        // The first command moves the selection to (2, 2). The second asks for 9, which is past
        // length 5, so the batch fails. The message describes the buffer after the first command
        // and marks the failing command with " > ".
        String message = message(() -> editor.applyEditBatch(Arrays.asList((EditCommand) b -> b.setSelection(2, 2), outside)));
        assertTrue(message, message.startsWith("Error while applying EditCommand batch to buffer (length=5, composition=null, selection=TextRange(2, 2)):\n   "));
        assertTrue(message.endsWith("\n > " + outside));
        // The failed batch leaves the stored value as it was after the previous successful batch.
        assertSame(value, editor.delegate);
    }

    @Test
    public void emojiSpans() {
        StartTmController processor = new StartTmController();
        // A plain String input still returns true, but no result is produced.
        assertTrue(processor.handleEmoji("a\uD83D\uDE00b", 1, 3, new EmojiMatch(4, 0x1F600)));
        assertNull(processor.getResult());
        Spannable text = new SpannableString("a\uD83D\uDE00b");
        // A Spannable input gets one replacement span over indices 1 to 3, the two chars of the
        // surrogate pair. The result wraps that same Spannable.
        assertTrue(processor.handleEmoji(text, 1, 3, new EmojiMatch(0, 0x1F600)));
        SpanContainer result = (SpanContainer) processor.getResult();
        assertSame(text, result.spannable);
        EmojiReplacementSpan[] spans = text.getSpans(0, text.length(), EmojiReplacementSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(3, text.getSpanEnd(spans[0]));
    }

    @Test
    public void attachableNode() {
        // The controller records the node's attach state in store and the attached node in
        // delegate.
        StartTmController controller = new StartTmController();
        LookupKey key = new LookupKey("padding");
        ResolvedValue hit = new ResolvedValue(42L);
        List<LookupKey> lookups = new ArrayList<>();
        AttachableNode node = new AttachableNode(controller, new RequestModel(), new ResponseFactory(), k -> {
            lookups.add(k);
            return k == key ? hit : null;
        });
        // Before attach, resolve returns DEFAULT without calling the lookup function.
        assertSame(ResolvedValue.DEFAULT, node.resolve(key));
        assertTrue(lookups.isEmpty());
        node.isAttached = true;
        node.onAttach();
        assertSame(AttachState.Attached, controller.store);
        assertSame(node, controller.delegate);
        assertEquals(42L, node.getPackedValue(key));
        // The other key also resolves to hit, even though the lookup function itself would return
        // null for it.
        assertSame(hit, node.resolve(new LookupKey("other")));
        assertSame(node, node.getBinding().node);
        // getBinding returns the same object on each call, and that object points back to the
        // node.
        assertSame(node.getBinding(), node.getBinding());
        node.onDetach();
        assertSame(AttachState.Detached, controller.store);
        assertNull(controller.delegate);
    }
}
