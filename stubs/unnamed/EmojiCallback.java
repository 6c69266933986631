package unnamed;

/** Stand-in for a library interface StartTmController implements; public so callers in other packages can use StartTmController. */
public interface EmojiCallback {
    boolean handleEmoji(CharSequence text, int start, int end, EmojiMatch match);

    Object getResult();
}
