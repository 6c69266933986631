/*
 * Builds a settings screen as a composable body: a padded column with a bold title, an optional
 * label line, two full-width buttons, a section heading, then either one fixed text or a column of
 * config rows, and a final button with its own colors. Data comes in through the constructor: the
 * configs list and MutableState holders. Click handlers built from those holders are stored in
 * composer slots, so later passes reuse them. Each node follows a fixed order: build the measure
 * policy and modifier, call startNode, create or reuse the node, apply setters, emit children,
 * then call endNode, with every replace group balanced.
 */
package unnamed;

import java.util.List;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/**
 * The caller passes a composer and a changed mask to invoke, and invoke returns Unit.
 */
public final class ConfigScreen implements Function2 {
    /**
     * Each element is cast to ConfigEntry inside the loop, so an element of another type throws
     * ClassCastException while the rows are emitted.
     */
    public final List configs;
    /**
     * Its value is cast to String and tested with isBlank before it is shown.
     */
    public final MutableState devModeLabel;
    /**
     * This holder and the next two are wrapped into separate ButtonClickHandler instances, told
     * apart by the byte argument: 13, 14 and 15.
     */
    public final MutableState onFirstButtonClick;
    public final MutableState onSecondButtonClick;
    /**
     * Every row's ListItemAction receives both this holder and onRestart together with its own
     * entry.
     */
    public final MutableState onConfigClick;
    public final MutableState onRestart;
    public final MutableState onLastButtonClick;

    /**
     * Only stores the references; nothing is read until invoke runs.
     */
    public ConfigScreen(List configs, MutableState devModeLabel, MutableState onFirstButtonClick, MutableState onSecondButtonClick, MutableState onConfigClick, MutableState onRestart, MutableState onLastButtonClick) {
        this.configs = configs;
        this.devModeLabel = devModeLabel;
        this.onFirstButtonClick = onFirstButtonClick;
        this.onSecondButtonClick = onSecondButtonClick;
        this.onConfigClick = onConfigClick;
        this.onRestart = onRestart;
        this.onLastButtonClick = onLastButtonClick;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // Both casts throw ClassCastException if the caller passes other types.
        ComposeHost composer = (ComposeHost) composerArg;
        int changed = (Integer) changedArg;
        // The body runs only when shouldExecute accepts the low bits of changed. Otherwise
        // skipToGroupEnd() is called and nothing is emitted, but Unit is still returned.
        if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
            Modifier companion = EmptyModifier.INSTANCE;
            Modifier padding = Padding.padding(companion, 18.0F);
            HorizontalAlignment alignment = Alignments.Start;
            // Built before startNode because the SetMeasurePolicy setter needs it once the node
            // exists; the trailing 0 differs from the 6 used for the inner column.
            ColumnMeasurePolicy measurePolicy = Column.columnMeasurePolicy(Arrangement.Top, alignment, composer, 0);
            // Long.hashCode folds the 64-bit key to an int as (int)(v ^ (v >>> 32)); for example,
            // v = (1L << 32) | 5 gives 1 ^ 5 = 4.
            int hashCode = Long.hashCode(composer.compoundKeyHash);
            CompositionLocalMap localMap = composer.getCurrentCompositionLocalMap();
            // Resolves the padded modifier against the composer so that SetModifier receives a
            // materialized chain.
            Modifier materialized = ComposedModifier.materialize(composer, padding);
            NodeConstructor ctor = ComposeUiNode.Constructor;
            // startNode() must come before the Updater setters below. createNode(ctor) runs only when
            // inserting is set, and useNode() runs otherwise.
            composer.startNode();
            if (composer.inserting) {
                composer.createNode(ctor);
            } else {
                composer.useNode();
            }
            NodeSetter setMeasurePolicy = ComposeUiNode.SetMeasurePolicy;
            // The setters run in this order: measure policy, local map, key hash, reconcile, then
            // modifier. The inner column keeps the same order but merges the hash and reconcile
            // steps into one call.
            Updater.set(setMeasurePolicy, composer, measurePolicy);
            NodeSetter setLocalMap = ComposeUiNode.SetCompositionLocalMap;
            Updater.set(setLocalMap, composer, localMap);
            Integer integer = hashCode;
            NodeSetter setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash;
            Updater.setCompositeKeyHash(composer, integer, setCompositeKeyHash);
            NodeReconcile reconcile = ComposeUiNode.Reconcile;
            Updater.reconcile(composer, reconcile);
            NodeSetter setMaterialized = ComposeUiNode.SetModifier;
            Updater.set(setMaterialized, composer, materialized);
            LocalKey localColor = PaletteColors.LOCAL_PALETTE;
            // The palette is read from the composer each time it is needed; this read and the
            // reads for the first two buttons are separate consume calls.
            long primaryColor = ((ColorPalette) composer.consume(localColor)).getPrimary();
            LocalKey localTypography = Typography.LOCAL_TYPOGRAPHY;
            TextStyle titleStyle = ((Typography) composer.consume(localTypography)).titleLarge;
            // The title uses the primary color, bold weight and the titleLarge style. The trailing
            // integers are passed to Text.text unchanged.
            Text.text("\u0420\u0435\u0436\u0438\u043c \u0440\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0430",
                    null, primaryColor, 0L, FontWeightValue.BOLD, 0L, null, 0L, 0, false, 0, 0, titleStyle, composer, 1572870, 0, 131002);
            State devModeLabelState = this.devModeLabel;
            // The label line and its 6.0 spacer are added only when the value is not blank. Each
            // branch opens a replace group with its own key, and both are closed by the shared
            // endReplaceGroup().
            if (!StringsKt.isBlank((String) devModeLabelState.getValue())) {
                composer.startReplaceGroup(1474383583);
                Spacer.spacer(composer, SizeModifiers.height(companion, 6.0F));
                Text.text((String) devModeLabelState.getValue(), null, NetworkErrors.secondaryText, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 384, 0,
                        262138);
            } else {
                composer.startReplaceGroup(1359289666);
            }
            composer.endReplaceGroup();
            Spacer.spacer(composer, SizeModifiers.height(companion, 18.0F));
            // Each of the three buttons gets a fill-width modifier with a minimum height of 58, a
            // shape with corner radius 14, and an 18 spacer above it.
            Modifier sized = SizeModifiers.heightIn(SizeModifiers.fillWidth, 58.0F, Float.NaN);
            long buttonColor = ((ColorPalette) composer.consume(localColor)).getPrimary();
            long buttonTextColor = NetworkErrors.buttonText;
            // The first two buttons share this scheme of primary color with buttonText; the last
            // button passes two fixed colors instead.
            ButtonColors buttonColors = ButtonDefaults.buttonColors(buttonColor, buttonTextColor, 0L, 0L, composer, 12);
            RoundedCornerShape shape = new RoundedCornerShape(14.0F);
            // A new handler is built and stored only while the slot still holds the empty marker,
            // so later passes reuse the stored one.
            Object onFirstClickState = composer.rememberedValue();
            Object empty = ComposerMarkers.EMPTY;
            if (onFirstClickState == empty) {
                onFirstClickState = new ButtonClickHandler(this.onFirstButtonClick, (byte) 13);
                composer.updateRememberedValue(onFirstClickState);
            }
            // The handler is cast to Runnable, so whatever the slot held must implement it.
            Button.button((Runnable) onFirstClickState, sized, false, shape, buttonColors, null, null, ButtonTextKt.checkConnectionLabel, composer,
                    805306422, 484);
            Spacer.spacer(composer, SizeModifiers.height(companion, 18.0F));
            Modifier sized2 = SizeModifiers.heightIn(SizeModifiers.fillWidth, 58.0F, Float.NaN);
            ButtonColors buttonColors2 = ButtonDefaults.buttonColors(((ColorPalette) composer.consume(localColor)).getPrimary(), buttonTextColor, 0L, 0L,
                    composer, 12);
            RoundedCornerShape shape2 = new RoundedCornerShape(14.0F);
            Object onSecondClickState = composer.rememberedValue();
            // Each button does the same check against the empty marker.
            if (onSecondClickState == empty) {
                onSecondClickState = new ButtonClickHandler(this.onSecondButtonClick, (byte) 14);
                composer.updateRememberedValue(onSecondClickState);
            }
            Button.button((Runnable) onSecondClickState, sized2, false, shape2, buttonColors2, null, null, ButtonTextKt.saveLogsLabel, composer, 805306422,
                    484);
            Spacer.spacer(composer, SizeModifiers.height(companion, 18.0F));
            long jsonTextColor = NetworkErrors.sectionTitle;
            // The heading uses titleMedium with semi-bold weight, which sets it apart from the
            // titleLarge title above.
            TextStyle jsonStyle = ((Typography) composer.consume(localTypography)).titleMedium;
            Text.text("JSON \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u0439", null, jsonTextColor, 0L, FontWeightValue.SEMI_BOLD,
                    0L, null, 0L, 0, false, 0, 0, jsonStyle, composer, 1573254, 0, 131002);
            Spacer.spacer(composer, SizeModifiers.height(companion, 10.0F));
            List configList = this.configs;
            // An empty list shows one fixed text instead of the entries. Each branch opens and
            // closes its own replace group.
            if (configList.isEmpty()) {
                composer.startReplaceGroup(1478639976);
                Text.text("\u041a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u0438 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u044e\u0442.",
                        null, NetworkErrors.secondaryText, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 390, 0, 262138);
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(1479081292);
                // Rows in the inner column are spaced 8.0 apart and share the start alignment of
                // the outer column.
                ColumnMeasurePolicy measurePolicy1 = Column.columnMeasurePolicy(new SpacedAligned(8.0F, new SpacedAlignment((byte) 0)), alignment,
                        composer, 6);
                int hashCode1 = Long.hashCode(composer.compoundKeyHash);
                CompositionLocalMap localMap1 = composer.getCurrentCompositionLocalMap();
                Modifier materialized1 = ComposedModifier.materialize(composer, companion);
                composer.startNode();
                if (composer.inserting) {
                    composer.createNode(ctor);
                } else {
                    composer.useNode();
                }
                Updater.set(setMeasurePolicy, composer, measurePolicy1);
                Updater.set(setLocalMap, composer, localMap1);
                Updater.setCompositeKeyHashAndReconcile(hashCode1, composer, setCompositeKeyHash, composer, reconcile);
                Updater.set(setMaterialized, composer, materialized1);
                // This group wraps the whole loop, so a change in the number of rows stays inside
                // it.
                composer.startReplaceGroup(-762552232);
                // Each loop pass reads one remembered slot, so slots are matched to rows by their
                // position in the list.
                for (ConfigEntry entry : (List<ConfigEntry>) configList) {
                    FillElement entryModifier = SizeModifiers.fillWidth;
                    // The row handler is rebuilt when changed reports the entry changed or the slot
                    // holds the marker, so each row stays bound to its own entry.
                    boolean changedEntry = composer.changed(entry);
                    Object entryState = composer.rememberedValue();
                    // Example: on the first pass the slot is empty and a handler is built; on a
                    // later pass where changed(entry) is false, the stored handler is kept.
                    if (changedEntry || entryState == empty) {
                        entryState = new ListItemAction(entry, this.onConfigClick, onRestart, (byte) 6);
                        composer.updateRememberedValue(entryState);
                    }
                    // Each row is a full-width clickable surface with a fixed fill color, a
                    // rowBorder stroke, corner radius 14 and content keyed 360072457 that renders
                    // its entry.
                    Surface.surface(Clickable.clickable(entryModifier, false, null, (Runnable) entryState, 15), new RoundedCornerShape(14.0F),
                            Colors.color(4280297508L), 0L, 0.0F, BorderStroke.of(NetworkErrors.rowBorder),
                            ComposableLambdas.rememberComposableLambda(360072457, new ListItemContent(entry, (byte) 0), composer), composer, 14156160, 56);
                }
                // Closes, in order, the loop group, the inner column and the startReplaceGroup(1479081292)
                // group.
                composer.endReplaceGroup();
                composer.endNode();
                composer.endReplaceGroup();
            }
            Spacer.spacer(composer, SizeModifiers.height(companion, 18.0F));
            Modifier sized3 = SizeModifiers.heightIn(SizeModifiers.fillWidth, 58.0F, Float.NaN);
            // Two fixed colors are used instead of the palette, so this button does not follow the
            // primary color.
            ButtonColors buttonColors3 = ButtonDefaults.buttonColors(Colors.color(4280885279L), Colors.color(4294907671L), 0L, 0L, composer,
                    12);
            RoundedCornerShape shape3 = new RoundedCornerShape(14.0F);
            Object onLastClickState = composer.rememberedValue();
            if (onLastClickState == empty) {
                onLastClickState = new ButtonClickHandler(this.onLastButtonClick, (byte) 15);
                composer.updateRememberedValue(onLastClickState);
            }
            Button.button((Runnable) onLastClickState, sized3, false, shape3, buttonColors3, null, null, ButtonTextKt.updateSubscriptionLabel, composer,
                    805306422, 484);
            // Closes the outer column started at startNode().
            composer.endNode();
        } else {
            // Nothing is emitted in this branch; the composer skips to the end of the current
            // group.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
