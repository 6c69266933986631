package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

/** Stand-in for Kotlin's Regex under a renamed class; hands on to kotlin-stdlib. */
public final class RedactionRule {
    private final Regex regex;

    public RedactionRule(String pattern) {
        this.regex = new Regex(pattern);
    }

    public String replace(CharSequence input, Function1<? super MatchResult, ? extends CharSequence> transform) {
        return regex.replace(input, transform);
    }
}
