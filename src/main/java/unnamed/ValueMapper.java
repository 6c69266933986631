/*
 * Formats one LogRecord as a single text line: its timestamp as a local date and time with
 * milliseconds in the default locale, then level, category, tag and message, separated by spaces.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

/** Maps a value to text; kind 17 is one saved debug-log line. */
public final class ValueMapper implements Function1<Object, CharSequence> {
    public ValueMapper(byte kind) {
    }

    @Override
    public CharSequence invoke(Object value) {
        // A value that is not a LogRecord fails here with a ClassCastException.
        LogRecord record = (LogRecord) value;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(record.timestamp));
        return time + " " + record.level + " " + record.category + " " + record.tag + ": " + record.message;
    }
}
