/*
 * Tests XrayController in several roles: libXray calls and JSON response parsing, package
 * signature lookup, text field colour resolution and drawing, an arrangement, size modifiers and a
 * database migration. Composable methods are called directly with a ComposeHost, which records
 * each emitted node with its kind, modifier, text and children, so tests read the tree from
 * composer.root(). Instances built with a byte argument behave differently from the no-argument
 * one in toString and migrate. Migration tests run on an in-memory SQLite WorkSpec table built by
 * workSpecs and read back with enqueueTimes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import libXray.LibXray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XrayControllerTest {

    @Test
    public void libXrayCallsAndResponses() throws Exception {
        // With nothing started, the state query succeeds and reports not running, and stopping
        // still reports success.
        XrayState state = XrayController.queryXrayState();
        assertTrue(state.ok);
        assertFalse(state.running);
        assertTrue(XrayController.stopXray().success);

        org.json.JSONObject payload = new org.json.JSONObject().put("xrayJson", "{\"inbounds\":[]}");
        // A config with an empty inbounds list and no outbounds is refused with that error text.
        XrayResponse refused = XrayController.invokeLibXray("testXray", payload);
        assertFalse(refused.success);
        assertEquals("config has no outbounds", refused.error);

        // Data that is not a JSON object becomes null, and an error made only of spaces also
        // becomes null.
        XrayResponse parsed = XrayController.parseResponse("{\"success\":true,\"data\":[1],\"error\":\"  \"}");
        assertTrue(parsed.success);
        assertNull(parsed.data);
        assertNull(parsed.error);
        // A missing success flag reads as false, while data and error are still taken.
        XrayResponse noFlag = XrayController.parseResponse("{\"data\":{\"running\":true},\"error\":\"boom\"}");
        assertFalse(noFlag.success);
        assertTrue(noFlag.data.getBoolean("running"));
        assertEquals("boom", noFlag.error);
        // Text that is not JSON gives a failed response whose error starts with a fixed prefix;
        // null input also fails.
        XrayResponse broken = XrayController.parseResponse("not json");
        assertFalse(broken.success);
        assertTrue(broken.error.startsWith("Invalid libXray response: "));
        assertFalse(XrayController.parseResponse(null).success);
    }

    @Test
    public void packageSignaturesOfAnUnknownPackageThrow() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        try {
            new XrayController().packageSignatures(pm, "org.example.absent");
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
            // The caller gets the lookup's failure.
        }
    }

    @Test
    public void themeColorsOverrideOnlyContainerCursorAndIndicators() {
        ComposeHost composer = new ComposeHost();
        ColorPalette palette = (ColorPalette) PaletteColors.LOCAL_PALETTE.defaultValue.invoke();
        composer.provide(PaletteColors.LOCAL_PALETTE, palette);
        // The given colours fill only their own slots; the error container and error cursor
        // colours still come from the palette tokens.
        FieldColors colors = XrayController.createThemeColors(1L << 32, 2L << 32, 3L << 32, 4L << 32, 5L << 32, 6L << 32, composer);

        assertEquals(1L << 32, colors.focusedContainerColor);
        assertEquals(3L << 32, colors.disabledContainerColor);
        assertEquals(4L << 32, colors.cursorColor);
        assertEquals(6L << 32, colors.unfocusedIndicatorColor);
        assertEquals(PaletteColors.fromToken(palette, ColorToken.SURFACE_CONTAINER_HIGHEST), colors.errorContainerColor);
        assertEquals(PaletteColors.fromToken(palette, ColorToken.ERROR), colors.errorCursorColor);
        // Disabled text: the input color at 0.38 alpha (0x61).
        assertEquals(0x611D1B20, PackedColor.toArgb(colors.disabledTextColor));
        // The disabled placeholder uses the on-surface token at the same 0.38 alpha.
        assertEquals(PackedColor.withAlpha(0.38F, PaletteColors.fromToken(palette, ColorToken.ON_SURFACE)), colors.disabledPlaceholderColor);
    }

    @Test
    public void resolveColorsCachesPerSelectionColors() {
        ColorPalette palette = (ColorPalette) PaletteColors.LOCAL_PALETTE.defaultValue.invoke();
        SelectionColors first = new SelectionColors(1L, 2L);
        SelectionColors second = new SelectionColors(3L, 4L);
        // The first call builds the colours and stores them in the palette's cachedFieldColors; a
        // call with the same selection colours returns that stored object.
        FieldColors built = XrayController.resolveColors(palette, first);
        assertSame(built, palette.cachedFieldColors);
        assertSame(built, XrayController.resolveColors(palette, first));

        // Different selection colours build a new object, which replaces the cache and keeps the
        // other colours, such as the focused label.
        FieldColors switched = XrayController.resolveColors(palette, second);
        assertNotSame(built, switched);
        assertSame(second, switched.textSelectionColors);
        assertSame(switched, palette.cachedFieldColors);
        assertEquals(built.focusedLabelColor, switched.focusedLabelColor);
    }

    private static Object background(CombinedModifier chain) {
        // The background is the chain's outer element: a draw-behind whose lambda supplies the
        // colour, read here without drawing.
        return ((ModifierLambda) ((DrawBehindElement) chain.outer).onDraw).color.invoke();
    }

    @Test
    public void containerDecorationAndIconRecordTheirBoxes() {
        ComposeHost composer = new ComposeHost();
        composer.provide(AndroidLocals.LOCAL_CONTEXT, RuntimeEnvironment.getApplication());
        FieldColors colors = XrayController.resolveColors((ColorPalette) PaletteColors.LOCAL_PALETTE.defaultValue.invoke(), null);
        InteractionEvents source = new InteractionEvents();
        ShapeSpec shape = new ShapeSpec() { };

        source.focused.setValue(true);
        // Disabled wins over focus; the background shows the container colour of the state.
        new XrayController().container(false, source, EmptyModifier.INSTANCE, colors, shape, composer, 0);
        new XrayController().container(true, source, EmptyModifier.INSTANCE, colors, shape, composer, 0);
        // The disabled call's box has the indicator line as its inner element, marked not enabled.
        ComposeHost.Node box = composer.root().children.get(0);
        assertEquals(ComposeHost.BOX, box.kind);
        CombinedModifier chain = (CombinedModifier) box.modifier;
        assertFalse(((IndicatorLineElement) chain.inner).enabled);
        assertEquals(new PackedColor(colors.disabledContainerColor), background(chain));
        chain = (CombinedModifier) composer.root().children.get(1).modifier;
        assertEquals(new PackedColor(colors.focusedContainerColor), background(chain));
        // Removing the second box makes the decoration box the child at index 1.
        composer.root().children.remove(1);

        // The visual transformation turns "secret" into "******", and the field's second child
        // shows that text.
        new XrayController().decorationBox("secret", new InnerContent(), true, true,
                text -> new TransformResult(new StyledText("******")), source, null, null, null, shape, colors,
                new EdgePadding(0F, 0F, 0F, 0F), null, composer, 0);
        ComposeHost.Node field = composer.root().children.get(1);
        assertEquals("******", field.children.get(1).text);
        assertEquals(new EdgePadding(16F, 16F, 16F, 16F), field.modifier);

        android.graphics.drawable.Icon icon = android.graphics.drawable.Icon.createWithBitmap(
                android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888));
        // A bitmap icon is emitted as a box, the third child of the root.
        new XrayController().iconContent(icon, composer, 0);
        assertEquals(ComposeHost.BOX, composer.root().children.get(2).kind);
    }

    @Test
    public void arrangementSpacingMapAndNames() {
        XrayController center = XrayController.ARRANGEMENT_CENTER;
        int[] positions = new int[3];
        // Sizes 10, 20 and 30 leave 40 of 100 free, and centring puts half of it, 20, before the
        // first child: 20, 30, 50. Under Rtl the order starts from the right: 100 - 20 - 10 = 70,
        // then 50, then 20.
        center.arrange(null, 100, new int[] {10, 20, 30}, LayoutDir.Ltr, positions);
        assertArrayEquals(new int[] {20, 30, 50}, positions);
        center.arrange(null, 100, new int[] {10, 20, 30}, LayoutDir.Rtl, positions);
        assertArrayEquals(new int[] {70, 50, 20}, positions);
        // The other overload, with 101 and sizes 10 and 20, leaves 71 free. Half of that is 35.5,
        // which becomes 36, and the second child follows at 46.
        center.arrange(101, null, new int[] {10, 20}, positions);
        assertEquals(36, positions[0]);
        assertEquals(46, positions[1]);
        assertEquals(0.0F, center.spacing(), 0F);

        // map copies all five bound values unchanged.
        assertEquals(new BoundsValue(1F, 2F, 3F, 4F, true), center.map(new BoundsSpec(1F, 2F, 3F, 4F, true)));
        assertEquals("Arrangement#Center", center.toString());
        assertEquals("Empty", ComposerMarkers.EMPTY.toString());
        // The byte argument 16 gives toString a fixed name; the no-argument instance keeps the
        // default class@hash form.
        assertEquals("CompositionErrorContext", new XrayController((byte) 16).toString());
        assertTrue(new XrayController().toString().startsWith("unnamed.XrayController@"));
    }

    @Test
    public void scaleFactorPacksTheFittingScaleTwice() {
        // Each size packs the width's float bits into the high 32 bits and the height's into the
        // low 32: src is 200 by 100 and dst is 100 by 100. The expected value repeats one 32-bit
        // pattern in both halves, one scale for both axes.
        long src = (long) Float.floatToRawIntBits(200F) << 32 | Float.floatToRawIntBits(100F) & 0xffffffffL;
        long dst = (long) Float.floatToRawIntBits(100F) << 32 | Float.floatToRawIntBits(100F) & 0xffffffffL;
        assertEquals(0x3F0000003F000000L, new XrayController().scaleFactor(src, dst));
    }

    @Test
    public void sizeModifiers() {
        // On an empty modifier, fillMaxWidth returns the shared fillWidth element itself.
        Modifier base = SizeModifiers.fillMaxWidth(EmptyModifier.INSTANCE);
        assertSame(SizeModifiers.fillWidth, base);
        assertSame(SizeModifiers.fillSize, SizeModifiers.fillMaxSize());
        // width chains onto the base a SizeElement with both width bounds at 10 and both height
        // bounds NaN.
        assertEquals(new CombinedModifier(base, new SizeElement(10F, Float.NaN, 10F, Float.NaN, false)), SizeModifiers.width(base, 10F));
        assertEquals(new SizeElement(5F, Float.NaN, 7F, Float.NaN, false),
                SizeModifiers.sizeIn$default(EmptyModifier.INSTANCE, 5F, 6F, 7F, 8F, 10));
        // sizeAll sets all four bounds to 3 with the last flag true, and defaultMinSize repeats
        // width and height as both min and max.
        assertEquals(new SizeElement(3F, 3F, 3F, 3F, true), SizeModifiers.sizeAll(EmptyModifier.INSTANCE, 3F));
        assertEquals(new SizeElement(1F, 2F, 1F, 2F, true), SizeModifiers.defaultMinSize(EmptyModifier.INSTANCE, 1F, 2F));
        assertEquals(new MinSizeElement(1F, 2F), SizeModifiers.sizeFrom(EmptyModifier.INSTANCE, 1F, 2F));
        assertSame(SizeModifiers.alignTopElement, SizeModifiers.alignTop(EmptyModifier.INSTANCE));
        assertSame(SizeModifiers.alignStartElement, SizeModifiers.alignStart(EmptyModifier.INSTANCE));
        // A start or end alignment wraps the width alone.
        assertEquals(Direction.Horizontal, SizeModifiers.alignStartElement.direction);
        assertEquals(Direction.Horizontal, SizeModifiers.alignEndElement.direction);
    }

    private static long[] enqueueTimes(SQLiteDatabase db, String column) {
        // Reads one column from each row, ordered by id, so indexes 0 to 3 match ids 1 to 4.
        try (Cursor cursor = db.rawQuery("SELECT " + column + " FROM WorkSpec ORDER BY id", null)) {
            long[] values = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                values[i] = cursor.getLong(0);
            }
            return values;
        }
    }

    private static SQLiteDatabase workSpecs() {
        // create(null) opens an in-memory database, so each call starts from a fresh table.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE WorkSpec (id INTEGER PRIMARY KEY, last_enqueue_time INTEGER, interval_duration INTEGER, period_count INTEGER)");
        // The rows cover the four mixes of zero and non-zero enqueue time and interval.
        db.execSQL("INSERT INTO WorkSpec VALUES (1, 0, 900000, 0), (2, 500, 900000, 0), (3, 0, 0, 0), (4, 700, 0, 0)");
        return db;
    }

    @Test
    public void migrateRunsTheKindsMigration() {
        SQLiteDatabase db = workSpecs();
        long before = System.currentTimeMillis();
        // Kind 12 gives the current time to the row with an interval and an enqueue time of 0.
        // period_count becomes 1 only in row 2, the one row where both enqueue time and interval
        // were non-zero.
        new XrayController((byte) 12).migrate(new SqlDatabase(db));
        assertArrayEquals(new long[] {0, 1, 0, 0}, enqueueTimes(db, "period_count"));
        long[] times = enqueueTimes(db, "last_enqueue_time");
        assertTrue(times[0] >= before);
        assertEquals(500L, times[1]);
        assertEquals(0L, times[2]);

        SQLiteDatabase other = workSpecs();
        // The no-argument instance turns both zero enqueue times into -1 and leaves 500 and 700 as
        // they were.
        new XrayController().migrate(new SqlDatabase(other));
        assertArrayEquals(new long[] {-1, 500, -1, 700}, enqueueTimes(other, "last_enqueue_time"));
        db.close();
        other.close();
    }
}
