package unnamed;

import kotlin.jvm.functions.Function1;

public final class ActiveChangeListener extends i40 implements x30 {

    public ActiveChangeListener(int count, Object target, Class type, String name, String descriptor, int flags) {
        super(count, target, type, name, descriptor, flags);
    }

    /**
     * Acts only when node.q is set and the active flag differs between the old and new p10 states.
     */
    @Override
    public final Object g(Object previous, Object current) {
        p10 oldState = (p10) previous;
        p10 newState = (p10) current;
        u10 node = (u10) this.e;
        if (node.q) {
            boolean active = newState.a();
            if (active != oldState.a()) {
                Function1 callback = node.u;
                if (callback != null) {
                    callback.invoke(active);
                }

                if (active) {
                    RuntimeUtils.launch(node.u0(), null, null, new Observer(node, null, (byte) 3), 3);
                    p41 ref = new p41();
                    jc0.r(node, new Action(ref, node, (byte) 11));
                    jf0 handle = (jf0) ref.d;
                    if (handle != null) {
                        handle.a();
                    } else {
                        handle = null;
                    }

                    node.w = handle;
                    js0 provider = node.x;
                    if (provider != null && provider.T0().q) {
                        node.K0();
                    }
                } else {
                    // The handle pinned on activation is released before being dropped, and K0
                    // always runs on deactivation.
                    jf0 pinned = node.w;
                    if (pinned != null) {
                        pinned.b();
                    }

                    node.w = null;
                    node.K0();
                }

                wc0.s(node);
                tp0 source = node.t;
                if (source != null) {
                    z00 interaction = node.v;
                    // An interaction still open is closed by emitting a10 wrapping it before
                    // anything else. Becoming active then opens and stores a fresh z00, while
                    // becoming inactive leaves none.
                    if (active) {
                        if (interaction != null) {
                            node.J0(source, new a10(interaction));
                            node.v = null;
                        }

                        z00 created = new z00();
                        node.J0(source, created);
                        node.v = created;
                    } else if (interaction != null) {
                        node.J0(source, new a10(interaction));
                        node.v = null;
                    }
                }
            }
        }

        return UnitValue.INSTANCE;
    }
}
