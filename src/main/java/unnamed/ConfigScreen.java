package unnamed;

import java.util.List;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

/**
 * Draws the screen as one column: a title, an optional label, two buttons, then the config entries
 * or an empty-list text, and a last button. All callbacks and data are fixed at construction.
 */
public final class ConfigScreen implements x30 {
    public final List configs;
    public final MutableState devModeLabel;
    public final MutableState onFirstButtonClick;
    public final MutableState onSecondButtonClick;
    public final MutableState onConfigClick;
    public final MutableState onThirdAction;
    public final MutableState onLastButtonClick;

    public ConfigScreen(List configs, MutableState devModeLabel, MutableState onFirstButtonClick, MutableState onSecondButtonClick, MutableState onConfigClick, MutableState onThirdAction, MutableState onLastButtonClick) {
        this.configs = configs;
        this.devModeLabel = devModeLabel;
        this.onFirstButtonClick = onFirstButtonClick;
        this.onSecondButtonClick = onSecondButtonClick;
        this.onConfigClick = onConfigClick;
        this.onThirdAction = onThirdAction;
        this.onLastButtonClick = onLastButtonClick;
    }

    @Override
    public final Object g(Object composerArg, Object changedArg) {
        ComposeHost composer = (ComposeHost) composerArg;
        int changed = (Integer) changedArg;
        // The body runs only when S accepts the low bits of changed. Otherwise V() is called and
        // nothing is emitted, but Unit is still returned.
        if (composer.S(changed & 1, (changed & 3) != 2)) {
            fo0 companion = fo0.a;
            io0 padding = ex1.B(companion, 18.0F);
            nd alignment = p31.p;
            rj measurePolicy = pj.a(db.b, alignment, composer, 0);
            int hashCode = Long.hashCode(composer.T);
            my0 localMap = composer.l();
            io0 materialized = kn0.H(composer, padding);
            ul.b.getClass();
            km ctor = tl.b;
            // d0() must come before the id0 setters below. k(ctor) runs only when the S flag is
            // set, and n0() runs otherwise.
            composer.d0();
            if (composer.S) {
                composer.k(ctor);
            } else {
                composer.n0();
            }
            yj setMeasurePolicy = tl.e;
            id0.E(setMeasurePolicy, composer, measurePolicy);
            yj setLocalMap = tl.d;
            id0.E(setLocalMap, composer, localMap);
            Integer integer = hashCode;
            yj setCompositeKeyHash = tl.f;
            id0.u(composer, integer, setCompositeKeyHash);
            a4 reconcile = tl.g;
            id0.C(composer, reconcile);
            yj setMaterialized = tl.c;
            id0.E(setMaterialized, composer, materialized);
            LocalKey localColor = hj.a;
            long primaryColor = ((fj) composer.j(localColor)).a;
            LocalKey localTypography = or1.a;
            xn1 titleStyle = ((mr1) composer.j(localTypography)).g;
            gn1.b("\u0420\u0435\u0436\u0438\u043c \u0440\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0430",
                    null, primaryColor, 0L, n20.i, 0L, null, 0L, 0, false, 0, 0, titleStyle, composer, 1572870, 0, 131002);
            State devModeLabelState = this.devModeLabel;
            // The label line and its 6.0 spacer are added only when the value is not blank. Each
            // branch opens an a0 group with its own key, and both are closed by the shared
            // p(false).
            if (!StringUtils.isBlank((String) devModeLabelState.getValue())) {
                composer.a0(1474383583);
                uc0.b(composer, nd1.d(companion, 6.0F));
                gn1.b((String) devModeLabelState.getValue(), null, NetworkErrors.f, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 384, 0,
                        262138);
            } else {
                composer.a0(1359289666);
            }
            composer.p(false);
            uc0.b(composer, nd1.d(companion, 18.0F));
            io0 sized = nd1.e(nd1.a, 58.0F, Float.NaN);
            pw0 shape = rf.a;
            long buttonColor = ((fj) composer.j(localColor)).a;
            long buttonTextColor = NetworkErrors.a;
            qf buttonColors = rf.a(buttonColor, buttonTextColor, 0L, 0L, composer, 12);
            a71 paddingValues = b71.a(14.0F);
            // A new handler is built and stored only while the slot still holds the empty marker,
            // so later passes reuse the stored one.
            Object onFirstClickState = composer.P();
            Object onFirstClickLambda = ComposerMarkers.EMPTY;
            if (onFirstClickState == onFirstClickLambda) {
                onFirstClickState = new ButtonClickHandler(this.onFirstButtonClick, (byte) 13);
                composer.k0(onFirstClickState);
            }
            gr.a((Runnable) onFirstClickState, sized, false, paddingValues, buttonColors, null, null, ButtonTextKt.g, composer, 805306422, 484);
            uc0.b(composer, nd1.d(companion, 18.0F));
            io0 sized2 = nd1.e(nd1.a, 58.0F, Float.NaN);
            qf buttonColors2 = rf.a(((fj) composer.j(localColor)).a, buttonTextColor, 0L, 0L, composer, 12);
            a71 paddingValues2 = b71.a(14.0F);
            Object onSecondClickState = composer.P();
            // onFirstClickLambda is just the empty marker, so each button does the same check.
            if (onSecondClickState == onFirstClickLambda) {
                onSecondClickState = new ButtonClickHandler(this.onSecondButtonClick, (byte) 14);
                composer.k0(onSecondClickState);
            }
            gr.a((Runnable) onSecondClickState, sized2, false, paddingValues2, buttonColors2, null, null, ButtonTextKt.h, composer, 805306422, 484);
            uc0.b(composer, nd1.d(companion, 18.0F));
            long jsonTextColor = NetworkErrors.e;
            xn1 jsonStyle = ((mr1) composer.j(localTypography)).h;
            gn1.b("JSON \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u0439", null, jsonTextColor, 0L, n20.h,
                    0L, null, 0L, 0, false, 0, 0, jsonStyle, composer, 1573254, 0, 131002);
            uc0.b(composer, nd1.d(companion, 10.0F));
            List configList = this.configs;
            // An empty list shows one fixed text instead of the entries. Each branch opens and
            // closes its own a0 group.
            if (configList.isEmpty()) {
                composer.a0(1478639976);
                gn1.b("\u041a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u0438 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u044e\u0442.",
                        null, NetworkErrors.f, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 390, 0, 262138);
                composer.p(false);
            } else {
                composer.a0(1479081292);
                rj measurePolicy1 = pj.a(new bb(8.0F, new xa((byte) 0)), alignment, composer, 6);
                int hashCode1 = Long.hashCode(composer.T);
                my0 localMap1 = composer.l();
                io0 materialized1 = kn0.H(composer, companion);
                composer.d0();
                if (composer.S) {
                    composer.k(ctor);
                } else {
                    composer.n0();
                }
                id0.E(setMeasurePolicy, composer, measurePolicy1);
                id0.E(setLocalMap, composer, localMap1);
                // The hash key, the setter and the reconcile step go through one call here, unlike
                // the separate calls used for the outer column.
                pv0.r(hashCode1, composer, setCompositeKeyHash, composer, reconcile);
                id0.E(setMaterialized, composer, materialized1);
                composer.a0(-762552232);
                for (ConfigEntry entry : (List<ConfigEntry>) configList) {
                    kz entryModifier = nd1.a;
                    // The row handler is rebuilt when f reports the entry changed or the slot
                    // holds the marker, so each row stays bound to its own entry.
                    boolean changedEntry = composer.f(entry);
                    Object entryState = composer.P();
                    if (changedEntry || entryState == onFirstClickLambda) {
                        entryState = new ListItemAction(entry, this.onConfigClick, onThirdAction, (byte) 6);
                        composer.k0(entryState);
                    }
                    ai1.a(kc0.k(entryModifier, false, null, (Runnable) entryState, 15), b71.a(14.0F), wa0.e(4280297508L), 0L, 0.0F,
                            kn0.b(NetworkErrors.g), gr.D(360072457, new ListItemContent(entry, (byte) 0), composer), composer, 14156160, 56);
                }
                // Closes, in order, the loop group, the inner column and the a0(1479081292) group.
                composer.p(false);
                composer.p(true);
                composer.p(false);
            }
            uc0.b(composer, nd1.d(companion, 18.0F));
            io0 sized3 = nd1.e(nd1.a, 58.0F, Float.NaN);
            pw0 shape2 = rf.a;
            // These are literal colours, not read from localColor like the first two buttons.
            qf buttonColors3 = rf.a(wa0.e(4280885279L), wa0.e(4294907671L), 0L, 0L, composer, 12);
            a71 paddingValues3 = b71.a(14.0F);
            Object onLastClickState = composer.P();
            if (onLastClickState == onFirstClickLambda) {
                onLastClickState = new ButtonClickHandler(this.onLastButtonClick, (byte) 15);
                composer.k0(onLastClickState);
            }
            gr.a((Runnable) onLastClickState, sized3, false, paddingValues3, buttonColors3, null, null, ButtonTextKt.i, composer, 805306422, 484);
            // Closes the outer column started at d0().
            composer.p(true);
        } else {
            composer.V();
        }
        return UnitValue.INSTANCE;
    }
}
