/*
 * Mixes several roles chosen by a byte kind: zero spacing, centered arrangement, a pass-through
 * bounds mapper, a database migration step, text-field color resolution with container and icon
 * drawing, and static helpers that drive the native libXray library through JSON. queryXrayState
 * and stopXray call invokeLibXray, which serialises the request, calls LibXray.invoke and hands
 * the reply string to parseResponse; failures inside invokeLibXray come back as a failed
 * XrayResponse rather than an exception. The drawing methods share one pattern: a restart group,
 * change flags packed three bits per parameter, remembered values read in a fixed order, and a
 * restart lambda stored when the group ends.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.text.TextUtils;
import android.util.Log;

import libXray.LibXray;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlinx.coroutines.channels.Channel;

import org.json.JSONObject;

public class XrayController implements Spaced, VerticalArrangement, HorizontalArrangement, PostMigrationSpec, BoundsMapper {
    /**
     * These shared instances differ only in kind, which picks the toString text and the migrate
     * branch.
     */
    public static final XrayController ZERO_KIND = new XrayController((byte) 0);
    public static final XrayController ONE_KIND = new XrayController((byte) 1);
    public static final XrayController SPACING_SMALL = new XrayController((byte) 28);
    public static final XrayController SPACING_LARGE = new XrayController((byte) 29);
    public static final XrayController THREE_KIND = new XrayController((byte) 3);
    public static final XrayController ARRANGEMENT_CENTER = new XrayController((byte) 10);
    public static final SizeDefaults DEFAULT_SIZE = new SizeDefaults();
    /**
     * 10, 15 and 16 have fixed names in toString; 12 runs the period-count migration; every other
     * value runs the last_enqueue_time reset.
     */
    public final byte kind;

    /**
     * Kind 11 falls into the default branch of both switches.
     */
    public XrayController() {
        this.kind = 11;
    }

    public XrayController(byte kind) {
        this.kind = kind;
    }

    /**
     * Starts from the palette's resolved colors and supplies only the focused, unfocused and
     * disabled container colors, the cursor and the focused and unfocused indicators. Every other
     * color argument is PackedColor.UNSPECIFIED and the selection-colors slot is null. The palette
     * and the selection colors are read from the composer's locals.
     */
    public static FieldColors createThemeColors(long focusedContainer, long unfocusedContainer, long disabledContainer,
            long cursor, long focusedIndicator, long unfocusedIndicator, ComposeHost composer) {
        long unspecified = PackedColor.UNSPECIFIED;
        return resolveColors((ColorPalette) composer.consume(PaletteColors.LOCAL_PALETTE),
                (SelectionColors) composer.consume(SelectionLocals.LOCAL_SELECTION_COLORS))
                .copy(unspecified, unspecified, unspecified, unspecified, focusedContainer, unfocusedContainer,
                        disabledContainer, unspecified, cursor, unspecified, null, focusedIndicator, unfocusedIndicator,
                        unspecified, unspecified, unspecified, unspecified, unspecified, unspecified, unspecified,
                        unspecified, unspecified, unspecified,
                        unspecified, unspecified, unspecified, unspecified, unspecified, unspecified, unspecified,
                        unspecified, unspecified, unspecified,
                        unspecified, unspecified, unspecified, unspecified, unspecified, unspecified, unspecified,
                        unspecified, unspecified, unspecified);
    }

    /**
     * Caches the full text-field color set on the palette. A cache hit with equal selection colors
     * returns the same object. A hit with different selection colors copies every cached color,
     * swaps in the new selection colors and replaces the cache. A miss builds every color from
     * tokens. The palette is written in both non-hit paths, so callers sharing a palette see the
     * last selection colors passed in.
     */
    public static FieldColors resolveColors(ColorPalette palette, SelectionColors selectionColors) {
        FieldColors cached = palette.cachedFieldColors;
        if (cached != null) {
            if (Objects.equals(cached.textSelectionColors, selectionColors)) {
                return cached;
            }
            return palette.cachedFieldColors = cached.copy(cached.focusedTextColor, cached.unfocusedTextColor,
                    cached.disabledTextColor, cached.errorTextColor, cached.focusedContainerColor,
                    cached.unfocusedContainerColor, cached.disabledContainerColor, cached.errorContainerColor,
                    cached.cursorColor, cached.errorCursorColor, selectionColors, cached.focusedIndicatorColor,
                    cached.unfocusedIndicatorColor, cached.disabledIndicatorColor, cached.errorIndicatorColor,
                    cached.focusedLeadingIconColor, cached.unfocusedLeadingIconColor, cached.disabledLeadingIconColor,
                    cached.errorLeadingIconColor, cached.focusedTrailingIconColor, cached.unfocusedTrailingIconColor,
                    cached.disabledTrailingIconColor, cached.errorTrailingIconColor, cached.focusedLabelColor,
                    cached.unfocusedLabelColor, cached.disabledLabelColor, cached.errorLabelColor,
                    cached.focusedPlaceholderColor, cached.unfocusedPlaceholderColor, cached.disabledPlaceholderColor,
                    cached.errorPlaceholderColor, cached.focusedSupportingTextColor,
                    cached.unfocusedSupportingTextColor, cached.disabledSupportingTextColor,
                    cached.errorSupportingTextColor, cached.focusedPrefixColor, cached.unfocusedPrefixColor,
                    cached.disabledPrefixColor, cached.errorPrefixColor, cached.focusedSuffixColor,
                    cached.unfocusedSuffixColor, cached.disabledSuffixColor, cached.errorSuffixColor);
        }
        long focusedText = PaletteColors.fromToken(palette, FieldTokens.FOCUS_INPUT);
        long unfocusedText = PaletteColors.fromToken(palette, FieldTokens.INPUT);
        ColorToken disabledInputToken = FieldTokens.DISABLED_INPUT;
        long disabledInput = PaletteColors.fromToken(palette, disabledInputToken);
        float disabledAlpha = FieldTokens.DISABLED_INPUT_OPACITY;
        // The disabled text color is the disabled-input token with its opacity applied. The same
        // token and alpha are reused for the disabled placeholder, and the same alpha for the
        // disabled prefix and suffix.
        long disabledText = PackedColor.withAlpha(disabledAlpha, disabledInput);
        long errorText = PaletteColors.fromToken(palette, FieldTokens.ERROR_INPUT);
        ColorToken containerToken = FieldTokens.CONTAINER;
        // All four container states read the same CONTAINER token, so they only differ when
        // createThemeColors supplies its own values.
        long focusedContainer = PaletteColors.fromToken(palette, containerToken);
        long unfocusedContainer = PaletteColors.fromToken(palette, containerToken);
        long disabledContainer = PaletteColors.fromToken(palette, containerToken);
        long errorContainer = PaletteColors.fromToken(palette, containerToken);
        long cursor = PaletteColors.fromToken(palette, FieldTokens.CARET);
        long errorCursor = PaletteColors.fromToken(palette, FieldTokens.ERROR_CARET);
        long focusedIndicator = PaletteColors.fromToken(palette, FieldTokens.FOCUS_INDICATOR);
        long unfocusedIndicator = PaletteColors.fromToken(palette, FieldTokens.INDICATOR);
        long disabledIndicatorBase = PaletteColors.fromToken(palette, FieldTokens.DISABLED_INDICATOR);
        // The disabled indicator, icon, label and supporting colors each pair a base token with
        // its own opacity constant rather than disabledAlpha.
        long disabledIndicator = PackedColor.withAlpha(FieldTokens.DISABLED_INDICATOR_OPACITY, disabledIndicatorBase);
        long errorIndicator = PaletteColors.fromToken(palette, FieldTokens.ERROR_INDICATOR);
        long focusedLeading = PaletteColors.fromToken(palette, FieldTokens.FOCUS_LEADING_ICON);
        long unfocusedLeading = PaletteColors.fromToken(palette, FieldTokens.LEADING_ICON);
        long disabledLeadingBase = PaletteColors.fromToken(palette, FieldTokens.DISABLED_LEADING_ICON);
        long disabledLeading = PackedColor.withAlpha(FieldTokens.DISABLED_LEADING_ICON_OPACITY, disabledLeadingBase);
        long errorLeading = PaletteColors.fromToken(palette, FieldTokens.ERROR_LEADING_ICON);
        long focusedTrailing = PaletteColors.fromToken(palette, FieldTokens.FOCUS_TRAILING_ICON);
        long unfocusedTrailing = PaletteColors.fromToken(palette, FieldTokens.TRAILING_ICON);
        long disabledTrailingBase = PaletteColors.fromToken(palette, FieldTokens.DISABLED_TRAILING_ICON);
        long disabledTrailing = PackedColor.withAlpha(FieldTokens.DISABLED_TRAILING_ICON_OPACITY, disabledTrailingBase);
        long errorTrailing = PaletteColors.fromToken(palette, FieldTokens.ERROR_TRAILING_ICON);
        long focusedLabel = PaletteColors.fromToken(palette, FieldTokens.FOCUS_LABEL);
        long unfocusedLabel = PaletteColors.fromToken(palette, FieldTokens.LABEL);
        long disabledLabelBase = PaletteColors.fromToken(palette, FieldTokens.DISABLED_LABEL);
        long disabledLabel = PackedColor.withAlpha(FieldTokens.DISABLED_LABEL_OPACITY, disabledLabelBase);
        long errorLabel = PaletteColors.fromToken(palette, FieldTokens.ERROR_LABEL);
        // Placeholder, prefix and suffix each use one token for focused, unfocused and error, so
        // only their disabled variants differ.
        ColorToken placeholderToken = FieldTokens.PLACEHOLDER;
        long focusedPlaceholder = PaletteColors.fromToken(palette, placeholderToken);
        long unfocusedPlaceholder = PaletteColors.fromToken(palette, placeholderToken);
        long disabledPlaceholder = PackedColor.withAlpha(disabledAlpha, PaletteColors.fromToken(palette, disabledInputToken));
        long errorPlaceholder = PaletteColors.fromToken(palette, placeholderToken);
        long focusedSupporting = PaletteColors.fromToken(palette, FieldTokens.FOCUS_SUPPORTING);
        long unfocusedSupporting = PaletteColors.fromToken(palette, FieldTokens.SUPPORTING);
        long disabledSupportingBase = PaletteColors.fromToken(palette, FieldTokens.DISABLED_SUPPORTING);
        long disabledSupporting = PackedColor.withAlpha(FieldTokens.DISABLED_SUPPORTING_OPACITY, disabledSupportingBase);
        long errorSupporting = PaletteColors.fromToken(palette, FieldTokens.ERROR_SUPPORTING);
        ColorToken prefixToken = FieldTokens.PREFIX;
        long focusedPrefix = PaletteColors.fromToken(palette, prefixToken);
        long unfocusedPrefix = PaletteColors.fromToken(palette, prefixToken);
        long disabledPrefix = PackedColor.withAlpha(disabledAlpha, PaletteColors.fromToken(palette, prefixToken));
        long errorPrefix = PaletteColors.fromToken(palette, prefixToken);
        ColorToken suffixToken = FieldTokens.SUFFIX;
        long focusedSuffix = PaletteColors.fromToken(palette, suffixToken);
        long unfocusedSuffix = PaletteColors.fromToken(palette, suffixToken);
        long disabledSuffix = PackedColor.withAlpha(disabledAlpha, PaletteColors.fromToken(palette, suffixToken));
        long errorSuffix = PaletteColors.fromToken(palette, suffixToken);
        // Storing the result makes later calls with this palette take the cache path above.
        return palette.cachedFieldColors = new FieldColors(focusedText, unfocusedText, disabledText, errorText,
                focusedContainer, unfocusedContainer, disabledContainer, errorContainer, cursor, errorCursor,
                selectionColors, focusedIndicator, unfocusedIndicator, disabledIndicator, errorIndicator,
                focusedLeading, unfocusedLeading, disabledLeading, errorLeading, focusedTrailing, unfocusedTrailing,
                disabledTrailing, errorTrailing, focusedLabel, unfocusedLabel, disabledLabel, errorLabel,
                focusedPlaceholder, unfocusedPlaceholder, disabledPlaceholder, errorPlaceholder, focusedSupporting,
                unfocusedSupporting, disabledSupporting, errorSupporting, focusedPrefix, unfocusedPrefix,
                disabledPrefix, errorPrefix, focusedSuffix, unfocusedSuffix, disabledSuffix, errorSuffix);
    }

    /**
     * When the call fails, the result carries libXray's error with both flags false. On success,
     * running is true only if the reply's data object has running set to true; a missing data
     * object counts as not running.
     */
    public static XrayState queryXrayState() {
        XrayResponse response = invokeLibXray("getXrayState", null);
        if (!response.success) {
            return new XrayState(false, false, response.error);
        }

        try {
            boolean running = false;
            JSONObject data = response.data;
            if (data != null) {
                running = data.optBoolean("running", false);
            }
            return new XrayState(true, running, null);
        } catch (Exception e) {
            return new XrayState(false, false, e.getMessage() != null ? e.getMessage() : "Failed to parse Xray state");
        }
    }

    /**
     * Викликає libXray API.
     * Формат запиту: {"apiVersion": 3, "method": "methodName", "payload": {...}}
     * Формат відповіді: {"success": true/false, "data": {...}, "error": ""}
     */
    public static XrayResponse invokeLibXray(String method, JSONObject payload) {
        // Every Throwable, including errors from the native call, is caught, so callers always get
        // an XrayResponse. The error text falls back to the exception's simple class name when it
        // has no message.
        try {
            // Формуємо apiVersion 3 запит
            JSONObject request = new JSONObject();
            request.put("apiVersion", 3);
            request.put("method", method);
            // A null payload leaves the key out instead of sending a JSON null.
            if (payload != null) {
                request.put("payload", payload);
            }

            Log.d("StartTM-Xray", "libXray invoke: ".concat(method));
            // The whole request goes out as one JSON string, and the reply string goes to
            // parseResponse unchanged.
            String response = LibXray.invoke(request.toString());
            Log.d("StartTM-Xray", "libXray response [" + method + "]: " + response);

            return parseResponse(response);
        } catch (Throwable throwable) {
            Log.e("StartTM-Xray", "libXray invoke failed [" + method + "]", throwable);
            String errorMessage = throwable.getMessage();
            return new XrayResponse(false, null, errorMessage != null ? errorMessage : throwable.getClass().getSimpleName());
        }
    }

    /**
     * Парсить JSON-відповідь від libXray.
     */
    public static XrayResponse parseResponse(String jsonResponse) {
        // Example: {"success":true,"data":null,"error":""} gives success true, data null and error
        // null. Text that is not JSON gives success false, with the parser's message after the
        // Invalid libXray response prefix.
        try {
            JSONObject root = new JSONObject(jsonResponse);
            // A missing success key counts as failure.
            boolean success = root.optBoolean("success", false);

            JSONObject data = null;
            // data stays null when the key is absent, explicitly null or not a JSON object,
            // because optJSONObject returns null for other value types.
            if (root.has("data") && !root.isNull("data")) {
                data = root.optJSONObject("data");
            }

            String errorValue = root.optString("error", "");
            // Blank error text, whitespace included, becomes null, so callers can test the error
            // against null.
            String error = StringsKt.isBlank(errorValue) ? null : errorValue;

            return new XrayResponse(success, data, error);
        } catch (Exception e) {
            String errMsg = e.getMessage();
            return new XrayResponse(false, null, "Invalid libXray response: " + (errMsg != null ? errMsg : e.getClass().getSimpleName()));
        }
    }

    /**
     * Зупиняє Xray через libXray API.
     *
     * @return XrayResponse зі статусом операції
     */
    public static XrayResponse stopXray() {
        // Only logs around invokeLibXray; the response is returned as is, whether or not the stop
        // succeeded.
        Log.d("StartTM-Xray", "Stopping Xray...");
        XrayResponse response = invokeLibXray("stopXray", null);
        if (response.success) {
            Log.d("StartTM-Xray", "Xray stopped");
        } else {
            Log.e("StartTM-Xray", "stopXray failed: " + response.error);
        }
        return response;
    }

    @Override
    public float spacing() {
        return 0.0f;
    }

    @Override
    public MappedBounds map(BoundsSpec spec) {
        // Copies the four edges and the mirrored flag into a new BoundsValue without remapping.
        return new BoundsValue(spec.start, spec.top, spec.end, spec.bottom, spec.mirrored);
    }

    @Override
    public void arrange(DensityScope density, int sizePx, int[] sizes, LayoutDir layoutDirection, int[] outputPositions) {
        // Centers the children within sizePx and writes each start offset into outputPositions.
        // Any direction other than Ltr passes true as placeCenter's last argument.
        if (layoutDirection == LayoutDir.Ltr) {
            ArrangementPlacer.placeCenter(sizePx, sizes, outputPositions, false);
        } else {
            ArrangementPlacer.placeCenter(sizePx, sizes, outputPositions, true);
        }
    }

    @Override
    public void arrange(int sizePx, DensityScope density, int[] sizes, int[] outputPositions) {
        // This direction-free overload always places as for Ltr.
        ArrangementPlacer.placeCenter(sizePx, sizes, outputPositions, false);
    }

    /**
     * Draws the field's container. The background color animates toward the color for the current
     * enabled and focused state, and the indicator line is attached as a modifier element. changed
     * carries the caller's flags in the same bit layout as dirty.
     */
    public void container(boolean enabled, InteractionEvents interactionSource, Modifier modifier,
            FieldColors colors, ShapeSpec shape, ComposeHost composer, int changed) {
        composer.startRestartGroup(-818661242);
        // Each parameter owns a bit group in dirty: the higher bit when the composer reports a
        // change, the lower when not. enabled uses 4/2, the fixed false argument 32/16,
        // interactionSource 256/128, colors 16384/8192 and shape 131072/65536.
        // modifier gets no group here, so only the caller's changed bits speak for it.
        int dirty = changed | (composer.changed(enabled) ? 4 : 2) | (composer.changed(false) ? 32 : 16)
                | (composer.changed(interactionSource) ? 256 : 128) | (composer.changed(colors) ? 16384 : 8192)
                | (composer.changed(shape) ? 131072 : 65536);
        // The body runs unless every masked group carries its unchanged bit and bit 0 is clear.
        // Any changed parameter, or a group the caller left at zero, forces it to run.
        if (composer.shouldExecute(dirty & 1, (0x2492493 & dirty) != 38347922)) {
            composer.startDefaults();
            // With the caller's bit 0 set and defaults still valid, the defaults block is skipped.
            // No defaults are declared here, so the block is otherwise empty.
            if ((changed & 1) != 0 && !composer.getDefaultsInvalid()) {
                composer.skipToGroupEnd();
            }
            composer.endDefaults();
            // dirty >> 6 & 0xe moves interactionSource's flags into the callee's first group; for
            // example, an unchanged source sets 128, which becomes 2.
            boolean focused = (Boolean) InteractionStates.collectIsFocused(interactionSource, composer, dirty >> 6 & 0xe)
                    .getValue();
            // Container color for the current enabled / focused state
            long targetColor;
            if (!enabled) {
                targetColor = colors.disabledContainerColor;
            } else if (focused) {
                targetColor = colors.focusedContainerColor;
            } else {
                targetColor = colors.unfocusedContainerColor;
            }
            MotionSpec motionSpec = MotionSpecs.resolve(MotionKey.FastEffects, composer);
            // The converter depends on the target's color space, so it is rebuilt when that space
            // changes as well as on first use.
            boolean spaceChanged = composer.changed(PackedColor.colorSpace(targetColor));
            // Each remembered block below reads the next stored value and casts it to the type it
            // stored, so the blocks must keep this order.
            Object converterSlot = composer.rememberedValue();
            XrayController empty = ComposerMarkers.EMPTY;
            if (spaceChanged || converterSlot == empty) {
                ColorSpaceRef colorSpace = PackedColor.colorSpace(targetColor);
                ConverterLambda toVector = ConverterLambda.COLOR_TO_VECTOR;
                ColorSpaceLambda fromVector = new ColorSpaceLambda(colorSpace, (byte) 7);
                VectorConverter created = new VectorConverter(toVector, fromVector);
                composer.updateRememberedValue(created);
                converterSlot = created;
            }
            VectorConverter converter = (VectorConverter) converterSlot;
            PackedColor target = new PackedColor(targetColor);
            Object stateSlot = composer.rememberedValue();
            // While this state holds null, the displayed value comes from the animator's value
            // state.
            if (stateSlot == empty) {
                stateSlot = StateFactory.mutableOf(null);
                composer.updateRememberedValue(stateSlot);
            }
            State currentState = (MutableState) stateSlot;
            Object animatorSlot = composer.rememberedValue();
            if (animatorSlot == empty) {
                // The animator is remembered with the first target and, unlike the send lambda
                // below, is not rebuilt when the target changes.
                animatorSlot = new ColorAnimator(target, converter, null);
                composer.updateRememberedValue(animatorSlot);
            }
            ColorAnimator animator = (ColorAnimator) animatorSlot;
            // The listener and motion spec go into remembered states, and the task receives those
            // states instead of the raw values.
            MutableState finishedListener = StateFactory.rememberUpdated(null, composer);
            MutableState specState = StateFactory.rememberUpdated(motionSpec, composer);
            Object channelSlot = composer.rememberedValue();
            if (channelSlot == empty) {
                // The channel is created once and shared by the send lambda and the animation
                // task.
                channelSlot = RuntimeUtils.createChannel(-1, 6, null);
                composer.updateRememberedValue(channelSlot);
            }
            Channel channel = (Channel) channelSlot;
            // The send lambda is rebuilt when the channel or the boxed target is a different
            // instance.
            boolean sendChanged = composer.changedInstance(channel) | composer.changedInstance(target);
            Object sendSlot = composer.rememberedValue();
            if (sendChanged || sendSlot == empty) {
                sendSlot = new ChannelLambda(channel, target, (byte) 1);
                composer.updateRememberedValue(sendSlot);
            }
            // Registered as a side effect carrying the current target.
            RuntimeUtils.sideEffect((NullaryFunction) sendSlot, composer);
            boolean taskChanged = composer.changedInstance(channel) | composer.changedInstance(animator)
                    | composer.changed(specState) | composer.changed(finishedListener);
            Object taskSlot = composer.rememberedValue();
            if (taskChanged || taskSlot == empty) {
                AnimateColorTask task = new AnimateColorTask(channel, animator, specState, finishedListener, null);
                composer.updateRememberedValue(task);
                taskSlot = task;
            }
            // The animation task is launched with the channel as its key.
            RuntimeUtils.launchedEffect((BinaryFunction) taskSlot, composer, channel);
            State value = (State) currentState.getValue();
            State shown = value == null ? animator.valueState : value;
            // The color is read through a property reference to State.value, so the background
            // lambda fetches the current value through the supplier instead of holding a color
            // number now.
            PropertyRef ref = new PropertyRef(shown, State.class, "value", "getValue()Ljava/lang/Object;", 0, (byte) 2);
            ValueSupplier supplier = new ValueSupplier(ref);
            // The background uses shape and the supplied color; the indicator element gets
            // enabled, the interaction source, colors and shape.
            BoxLayout.box(ComposeUtils.withBackground(modifier, new ModifierLambda(shape, supplier, (byte) 26))
                    .then(new IndicatorLineElement(enabled, interactionSource, colors, shape)), composer, 0);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            // The restart lambda calls this method again with the same arguments and the caller's
            // original changed flags.
            scope.block = new ContainerRestart(this, enabled, interactionSource, modifier, colors, shape, changed);
        }
    }

    /**
     * Lays out a text field's decoration; here windowInsets serves as the composer and colors as
     * the caller's change flags. title is passed through trailing's transform and the resulting
     * text becomes the label. Padding and container content get defaults when needed, and
     * everything goes to FieldLayouts.decorate.
     */
    public void decorationBox(String title, BinaryFunction onClick, boolean enabled, boolean checked, TextTransform trailing,
            InteractionEvents leadingContent, BinaryFunction labelContent, BinaryFunction interactionSource,
            BinaryFunction trailingIcon, ShapeSpec modifier, FieldColors animationSpec, EdgePadding contentPadding,
            BinaryFunction defaultToggleContentColor, ComposeHost windowInsets, int colors) {
        windowInsets.startRestartGroup(1806980801);
        int dirty;
        // A group is probed only when the caller left both of its bits at zero; otherwise the
        // caller's verdict stands. Example: colors = 4 marks title as changed and skips the
        // changed(title) call.
        if ((colors & 6) == 0) {
            dirty = (windowInsets.changed(title) ? 4 : 2) | colors;
        } else {
            dirty = colors;
        }
        if ((colors & 0x30) == 0) {
            dirty |= windowInsets.changedInstance(onClick) ? 32 : 16;
        }
        int bit128 = 128;
        if ((colors & 0x180) == 0) {
            dirty |= windowInsets.changed(enabled) ? 256 : 128;
        }
        int bit1024 = 1024;
        if ((colors & 0xc00) == 0) {
            dirty |= windowInsets.changed(checked) ? 2048 : 1024;
        }
        int bit8192 = 8192;
        if ((colors & 0x6000) == 0) {
            dirty |= windowInsets.changed(trailing) ? 16384 : 8192;
        }
        int bit131072 = 131072;
        if ((0x30000 & colors) == 0) {
            dirty |= windowInsets.changed(leadingContent) ? 131072 : 65536;
        }
        if ((0x180000 & colors) == 0) {
            // Constant arguments such as false and null still get their groups filled, so every
            // group's bits are defined for the skip check.
            dirty |= windowInsets.changed(false) ? 1048576 : 524288;
        }
        if ((colors & 0xc00000) == 0) {
            dirty |= windowInsets.changedInstance(labelContent) ? 8388608 : 4194304;
        }
        if ((colors & 0x6000000) == 0) {
            dirty |= windowInsets.changedInstance(interactionSource) ? 67108864 : 33554432;
        }
        if ((colors & 0x30000000) == 0) {
            dirty |= windowInsets.changedInstance(null) ? 536870912 : 268435456;
        }
        // This second flag word covers the remaining parameters; the OR-ed constants preset groups
        // that are not probed.
        int extraFlags = 0x6000000 | (windowInsets.changedInstance(trailingIcon) ? 4 : 2)
                | (windowInsets.changedInstance(null) ? 32 : 16) | (windowInsets.changedInstance(null) ? 256 : bit128)
                | (windowInsets.changedInstance(null) ? 2048 : bit1024) | (windowInsets.changed(modifier) ? 16384 : bit8192)
                | (!windowInsets.changed(animationSpec) ? 65536 : bit131072) | 0xc80000;
        BinaryFunction containerContent;
        EdgePadding padding;
        // Skipping needs both words to match their all-unchanged patterns; any changed or unfilled
        // group in either word makes the body run.
        if (windowInsets.shouldExecute(dirty & 1, (dirty & 0x12492493) != 306783378 || (extraFlags & 0x2492493) != 38347922)) {
            windowInsets.startDefaults();
            int defaultsFlags;
            // With the caller's bit 0 set and valid defaults, the caller's padding and container
            // content are kept; otherwise both are recomputed.
            if ((colors & 1) != 0 && !windowInsets.getDefaultsInvalid()) {
                windowInsets.skipToGroupEnd();
                // Both branches clear bits 19 to 21 of the second word before its groups are
                // passed on.
                defaultsFlags = extraFlags & ~0x380000;
                padding = contentPadding;
                containerContent = defaultToggleContentColor;
            } else {
                // Example: with labelContent null, all four padding values are 16; with a label
                // they become 16, 8, 16, 8.
                padding = labelContent == null ? new EdgePadding(16.0F, 16.0F, 16.0F, 16.0F)
                        : new EdgePadding(16.0F, 8.0F, 16.0F, 8.0F);
                defaultsFlags = extraFlags & ~0x380000;
                containerContent = ComposeUtils.composableLambda(417908150,
                        new ContainerLambda(enabled, leadingContent, animationSpec, modifier), windowInsets);
            }
            windowInsets.endDefaults();
            // Becomes 1 when the title group reads changed (4) or the trailing group reads changed
            // (16384); the transform is then redone and stored.
            int inputsChanged = ((dirty & 0xe) == 4 ? 1 : 0) | ((dirty & 0xe000) != 16384 ? 0 : 1);
            Object slot = windowInsets.rememberedValue();
            if (inputsChanged != 0 || slot == ComposerMarkers.EMPTY) {
                slot = trailing.transform(new StyledText(title));
                windowInsets.updateRememberedValue(slot);
            }
            // Only the transformed text reaches decorate, not the styled result.
            String label = ((TransformResult) slot).styled.text;
            InnerContent onClick2 = new InnerContent();
            ComposableBlock leadingIcon;
            // Different replace-group keys keep the with-label and without-label shapes apart.
            if (labelContent == null) {
                windowInsets.startReplaceGroup(-1353131191);
                windowInsets.endReplaceGroup();
                leadingIcon = null;
            } else {
                windowInsets.startReplaceGroup(-1353131190);
                leadingIcon = ComposeUtils.composableLambda(1110058497, new WrapperLambda(labelContent, (byte) 4), windowInsets);
                windowInsets.endReplaceGroup();
            }
            // The flag words are re-shifted so each group lands at the position decorate expects
            // for the matching argument.
            int shifted9 = dirty >> 9;
            int shifted21 = defaultsFlags << 21;
            FieldLayouts.decorate(label, onClick, onClick2, leadingIcon, interactionSource, trailingIcon, checked, enabled,
                    leadingContent, padding, animationSpec, containerContent, windowInsets,
                    dirty << 3 & 0x380 | 6 | shifted9 & 0x70000 | shifted9 & 0x380000 | shifted21 & 0x1c00000
                    | shifted21 & 0xe000000 | shifted21 & 0x70000000,
                    shifted9 & 0x1c00 | (defaultsFlags >> 9 & 0xe | dirty >> 6 & 0x70 | dirty & 0x380) | dirty >> 3 & 0xe000
                    | defaultsFlags << 3 & 0x380000 | 0xc00000);
        } else {
            windowInsets.skipToGroupEnd();
            // On a skip, the caller's padding and container content are reused so the restart
            // lambda gets the same values.
            padding = contentPadding;
            containerContent = defaultToggleContentColor;
        }
        // The restart carries the padding and container content chosen in this pass, plus the
        // original flags.
        RestartScope scope = windowInsets.endRestartGroup();
        if (scope != null) {
            scope.block = new DecorationRestart(this, title, onClick, enabled, checked, trailing, leadingContent,
                    labelContent, interactionSource, trailingIcon, modifier, animationSpec, padding, containerContent, colors);
        }
    }

    /**
     * Fills a default-sized box and draws the drawable behind it; the draw lambda is rebuilt only
     * when a different drawable instance arrives.
     */
    public void drawableContent(Drawable drawable, ComposeHost composer, int changed) {
        composer.startRestartGroup(257732500);
        int dirty = (composer.changedInstance(drawable) ? 4 : 2) | changed;
        // Skips only when the drawable group reads unchanged (2) and bit 0 is clear.
        if (composer.shouldExecute(dirty & 1, (dirty & 3) != 2)) {
            Modifier sized = SizeModifiers.sizeAll(EmptyModifier.INSTANCE, IconDimens.DEFAULT_SIZE);
            boolean drawableChanged = composer.changedInstance(drawable);
            Object slot = composer.rememberedValue();
            if (drawableChanged || slot == ComposerMarkers.EMPTY) {
                slot = new DrawableLambda(drawable, (byte) 1);
                composer.updateRememberedValue(slot);
            }
            BoxLayout.box(ComposeUtils.drawBehind(sized, (Function1) slot), composer, 0);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.block = new ComposableRestart((byte) 12, changed, this, drawable);
        }
    }

    /**
     * Loads the icon into a drawable for the current context, remembers it until the icon or the
     * context changes, and shows it through drawableContent.
     */
    public void iconContent(Icon icon, ComposeHost composer, int changed) {
        composer.startRestartGroup(2116504409);
        int dirty = (composer.changedInstance(icon) ? 4 : 2) | changed;
        RestartScope scope;
        IconRestart restart;
        // Skipping needs the icon group to read unchanged and the caller's 16 bit to be set,
        // together making 18.
        if (composer.shouldExecute(dirty & 1, (dirty & 0x13) != 18)) {
            Context context = (Context) composer.consume(AndroidLocals.LOCAL_CONTEXT);
            boolean inputsChanged = composer.changed(icon) | composer.changed(context);
            Object slot = composer.rememberedValue();
            if (inputsChanged || slot == ComposerMarkers.EMPTY) {
                // A null result is remembered as well, so a failed load is not retried until the
                // icon or the context changes.
                slot = icon.loadDrawable(context);
                composer.updateRememberedValue(slot);
            }
            Drawable drawable = (Drawable) slot;
            // With no drawable nothing is drawn, but the group is still closed and a restart
            // registered before returning, keeping the group nesting balanced.
            if (drawable == null) {
                scope = composer.endRestartGroup();
                if (scope != null) {
                    restart = new IconRestart(this, icon, changed, (byte) 0);
                    scope.block = restart;
                    return;
                }
                return;
            }
            // 48 sets no bits in the drawable's group, so drawableContent still compares the
            // drawable itself.
            drawableContent(drawable, composer, 48);
        } else {
            composer.skipToGroupEnd();
        }
        scope = composer.endRestartGroup();
        if (scope == null) {
            return;
        }
        restart = new IconRestart(this, icon, changed, (byte) 1);
        scope.block = restart;
    }

    /**
     * Puts the scale from minScale into both 32-bit halves. Example: 0.5f has raw bits 0x3F000000,
     * giving 0x3F0000003F000000. Masking the low half keeps a negative float's sign bits from
     * spreading into the high half.
     */
    public long scaleFactor(long left, long right) {
        float scale = ComposeUtils.minScale(left, right);
        // Same scale packed into both halves
        long packed = (long) Float.floatToRawIntBits(scale) << 32 | Float.floatToRawIntBits(scale) & 0xffffffffL;
        return packed;
    }

    // Хелпер для отримання сигнатур пакета
    public Signature[] packageSignatures(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        // Any NameNotFoundException for an unknown package name goes to the caller.
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    /**
     * Both branches update WorkSpec rows whose last_enqueue_time is 0. Kind 12 first sets
     * period_count to 1 on periodic rows already enqueued, then stamps periodic rows never
     * enqueued with the current time. Any other kind sets last_enqueue_time to -1 instead.
     */
    public void migrate(SqlDatabase database) {
        switch (kind) {
            case 12: {
                database.execSQL("UPDATE workspec SET period_count = 1 WHERE last_enqueue_time <> 0 AND interval_duration <> 0");
                // One value is put, so size is 1, the empty whereArgs add nothing and total is 1;
                // the Empty values branch is not reached on this path.
                ContentValues contentValues = new ContentValues(1);
                contentValues.put("last_enqueue_time", Long.valueOf(System.currentTimeMillis()));
                int index = 0;
                Object[] whereArgs = new Object[0];
                if (contentValues.size() != 0) {
                    int size = contentValues.size();
                    int total = whereArgs.length + size;
                    Object[] bindArgs = new Object[total];
                    StringBuilder builder = new StringBuilder("UPDATE ");
                    // The conflict-clause entry sits between UPDATE and the table name.
                    builder.append(SqlDatabase.CONFLICT_VALUES[3]);
                    builder.append("WorkSpec SET ");
                    int column = 0;
                    // Each key adds key=? and fills the next bind slot, so here the statement sets
                    // last_enqueue_time=? with one argument.
                    for (String key : contentValues.keySet()) {
                        builder.append(column > 0 ? "," : "");
                        builder.append(key);
                        bindArgs[column] = contentValues.get(key);
                        builder.append("=?");
                        column++;
                    }
                    for (int argIndex = size; argIndex < total; argIndex++) {
                        bindArgs[argIndex] = whereArgs[argIndex - size];
                    }
                    // The tested text is a non-empty literal, so the WHERE clause is always
                    // appended.
                    if (!TextUtils.isEmpty("last_enqueue_time = 0 AND interval_duration <> 0 ")) {
                        builder.append(" WHERE last_enqueue_time = 0 AND interval_duration <> 0 ");
                    }
                    SqlStatement statement = database.compileStatement(builder.toString());
                    // Bind positions are 1-based
                    while (index < total) {
                        // index is advanced before binding, so the argument at array position 0
                        // binds to position 1.
                        Object arg = bindArgs[index];
                        index++;
                        if (arg == null) {
                            ((SqlProgram) statement).bindNull(index);
                            continue;
                        }
                        if (arg instanceof byte[]) {
                            byte[] bytes = (byte[]) arg;
                            ((SqlProgram) statement).program.bindBlob(index, bytes);
                            continue;
                        }
                        // Float and Double both bind as double; Integer, Short and Byte widen to
                        // long.
                        if (arg instanceof Float) {
                            double floatValue = ((Number) arg).floatValue();
                            ((SqlProgram) statement).bindDouble(index, floatValue);
                            continue;
                        }
                        if (arg instanceof Double) {
                            double doubleValue = ((Number) arg).doubleValue();
                            ((SqlProgram) statement).bindDouble(index, doubleValue);
                            continue;
                        }
                        if (arg instanceof Long) {
                            long longValue = ((Number) arg).longValue();
                            ((SqlProgram) statement).bindLong(index, longValue);
                            continue;
                        }
                        if (arg instanceof Integer) {
                            long intValue = ((Number) arg).intValue();
                            ((SqlProgram) statement).bindLong(index, intValue);
                            continue;
                        }
                        if (arg instanceof Short) {
                            long shortValue = ((Number) arg).shortValue();
                            ((SqlProgram) statement).bindLong(index, shortValue);
                            continue;
                        }
                        if (arg instanceof Byte) {
                            long byteValue = ((Number) arg).byteValue();
                            ((SqlProgram) statement).bindLong(index, byteValue);
                            continue;
                        }
                        if (arg instanceof String) {
                            String text = (String) arg;
                            ((SqlProgram) statement).program.bindString(index, text);
                            continue;
                        }
                        // Boolean binds as 1 or 0; any other type is rejected, naming the bind
                        // position.
                        if (!(arg instanceof Boolean)) {
                            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index
                                    + " Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte, String");
                        }
                        long flag = ((Boolean) arg).booleanValue() ? 1L : 0L;
                        ((SqlProgram) statement).bindLong(index, flag);
                    }
                    // The returned row count is not used.
                    statement.statement.executeUpdateDelete();
                } else {
                    Checks.fail("Empty values");
                }
                return;
            }
            default:
                // Other kinds mark never-enqueued rows with -1.
                database.execSQL("UPDATE WorkSpec SET `last_enqueue_time` = -1 WHERE `last_enqueue_time` = 0");
                return;
        }
    }

    @Override
    public String toString() {
        // Kinds 10, 15 and 16 have fixed names; any other kind uses Object's default text.
        switch (kind) {
            case 10:
                return "Arrangement#Center";
            case 15:
                return "Empty";
            case 16:
                return "CompositionErrorContext";
            default:
                return super.toString();
        }
    }
}
