/** Stand-ins for the Compose UI, foundation and Material3 pieces ConfigScreen calls under short names (modifiers, Column, Text, Spacer, Button, Surface, colours, typography), recording into ComposeHost. */
package unnamed;

/** A modifier; what the recorder keeps of it is the click handler a clickable holds. */
class io0 {
    Runnable onClick;
}

/** Modifier (the empty companion). */
final class fo0 extends io0 {
    static final fo0 a = new fo0();
}

/** A modifier element (fillMaxWidth). */
final class kz extends io0 {
}

/** Padding. */
final class ex1 {
    static io0 B(io0 modifier, float all) {
        return modifier;
    }
}

/** Sizes: a is fillMaxWidth, d height, e heightIn. */
final class nd1 {
    static final kz a = new kz();

    static io0 d(io0 modifier, float height) {
        return modifier;
    }

    static io0 e(io0 modifier, float min, float max) {
        return modifier;
    }
}

/** clickable. */
final class kc0 {
    static io0 k(io0 modifier, boolean enabled, String label, Runnable onClick, int defaults) {
        io0 next = new io0();
        next.onClick = (defaults & 1) != 0 || enabled ? onClick : null;
        return next;
    }
}

/** Modifier materialisation (a recorder keeps the modifier as it is) and the border stroke. */
final class kn0 {
    static io0 H(ComposeHost composer, io0 modifier) {
        return modifier;
    }

    /** BorderStroke of 1 dp in the colour. */
    static Object b(long color) {
        return "border 1.0 #" + Long.toHexString(color);
    }
}

/** A horizontal alignment (p31.p is Start). */
final class nd {
}

final class p31 {
    static final nd p = new nd();
}

/** A vertical arrangement: db.b is Top; bb is spacedBy. */
final class db {
    static final Object b = "top";
}

final class xa {
    xa(byte kind) {
    }
}

final class bb {
    bb(float space, xa alignment) {
    }
}

/** A column's measure policy. */
final class rj {
}

final class pj {
    static rj a(Object arrangement, nd alignment, ComposeHost composer, int changed) {
        return new rj();
    }
}

/** The layout node's constructor and setters, and the updater that applies them (nothing to apply in a recorder). */
final class km {
}

final class yj {
}

final class a4 {
}

final class ul {
    static final Object b = new Object();
}

final class tl {
    static final km b = new km();
    static final yj c = new yj();
    static final yj d = new yj();
    static final yj e = new yj();
    static final yj f = new yj();
    static final a4 g = new a4();
}

final class id0 {
    static void E(yj setter, ComposeHost composer, Object value) {
    }

    static void u(ComposeHost composer, Object key, yj setter) {
    }

    static void C(ComposeHost composer, a4 reconcile) {
    }
}

final class pv0 {
    static void r(int key, ComposeHost composer, yj setter, ComposeHost same, a4 reconcile) {
    }
}

/** Colours: wa0.e makes one from ARGB; hj.a is the colour scheme's local (fj.a its primary colour). */
final class wa0 {
    static long e(long argb) {
        return argb;
    }
}

final class fj {
    final long a;

    fj(long primary) {
        this.a = primary;
    }
}

final class hj {
    static final LocalKey a = new LocalKey(() -> new fj(0xFF1565C0L));
}

/** Typography: or1.a is its local; mr1.g the title style, mr1.h the label style. */
final class xn1 {
}

final class mr1 {
    final xn1 g = new xn1();
    final xn1 h = new xn1();
}

final class or1 {
    static final LocalKey a = new LocalKey(mr1::new);
}

/** Font weights: h SemiBold, i Bold. */
final class n20 {
    static final n20 h = new n20();
    static final n20 i = new n20();
}

/** Text. */
final class gn1 {
    static void b(String text, io0 modifier, long color, long fontSize, n20 weight, long spacing, Object family, long height,
            int overflow, boolean softWrap, int maxLines, int minLines, xn1 style, ComposeHost composer, int changed, int changed1, int defaults) {
        composer.text(text);
    }
}

/** Spacer. */
final class uc0 {
    static void b(ComposeHost composer, io0 modifier) {
        composer.spacer(modifier);
    }
}

/** Buttons: rf.a the shape, rf.a(..) the colours, b71.a padding values (also a rounded shape). */
final class pw0 {
}

final class qf {
}

final class rf {
    static final pw0 a = new pw0();

    static qf a(long container, long content, long disabledContainer, long disabledContent, ComposeHost composer, int changed) {
        return new qf();
    }
}

final class a71 {
}

final class b71 {
    static a71 a(float all) {
        return new a71();
    }
}

/** Button (a) and rememberComposableLambda (D). */
final class gr {
    static void a(Runnable onClick, io0 modifier, boolean enabled, a71 padding, qf colors, Object border, Object interaction,
            x30 content, ComposeHost composer, int changed, int defaults) {
        composer.begin(ComposeHost.BUTTON, (defaults & 4) != 0 || enabled ? onClick : null, modifier);
        content.g(composer, 0);
        composer.end();
    }

    static x30 D(int key, x30 content, ComposeHost composer) {
        return content;
    }
}

/** Surface: a clickable modifier makes it a row that runs the click. */
final class ai1 {
    static void a(io0 modifier, a71 shape, long color, long contentColor, float elevation, Object border, x30 content,
            ComposeHost composer, int changed, int defaults) {
        composer.begin(ComposeHost.ROW, modifier.onClick, modifier);
        content.g(composer, 0);
        composer.end();
    }
}
