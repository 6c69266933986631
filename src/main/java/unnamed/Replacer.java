package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

/** DebugLogger's redaction: keeps the captured key prefix and masks the value. */
public final class Replacer implements Function1<MatchResult, CharSequence> {
    @Override
    public CharSequence invoke(MatchResult match) {
        return match.getGroupValues().get(1) + "***";
    }
}
