/*
 * Static helpers that give value-style classes their hashCode and toString. Each hash overload
 * folds its arguments left to right as result = 31 * result + fieldHash, and Objects.hashCode
 * makes null fields count as 0. describe pairs a semicolon-separated list of names with a value
 * array by position.
 */
package si.belnedex.aero;

import java.util.Objects;

/**
 * Combines field hashes with the 31-multiplier scheme and formats field lists
 * as {@code Name[field=value, ...]}.
 */
public final class HashCodes {
    /**
     * Starts from multiplier rather than from a field hash, then folds the three longs and five
     * objects in this fixed order, so swapping two arguments generally changes the result; int
     * overflow wraps silently.
     */
    public static int hash(int multiplier, long timestamp, long id, long index,
            Object agent, Object type, Object body, Object opaque, Object unique) {
        int result = multiplier;
        result = 31 * result + Long.hashCode(timestamp);
        result = 31 * result + Long.hashCode(id);
        result = 31 * result + Long.hashCode(index);
        result = 31 * result + Objects.hashCode(agent);
        result = 31 * result + Objects.hashCode(type);
        result = 31 * result + Objects.hashCode(body);
        result = 31 * result + Objects.hashCode(opaque);
        result = 31 * result + Objects.hashCode(unique);
        return result;
    }

    public static int hash(int multiplier, Object payload) {
        // Single-field form: for example, multiplier 2 and a null payload give 2 * 31 + 0 = 62.
        return multiplier * 31 + Objects.hashCode(payload);
    }

    public static int hash(Object channel, Object inner, Object id) {
        int result = Objects.hashCode(channel);
        result = 31 * result + Objects.hashCode(inner);
        result = 31 * result + Objects.hashCode(id);
        return result;
    }

    public static int hash(boolean active, int state, int preGate, int postGate, Object stage) {
        int result = Boolean.hashCode(active);
        result = 31 * result + state;
        result = 31 * result + preGate;
        result = 31 * result + postGate;
        result = 31 * result + Objects.hashCode(stage);
        return result;
    }

    public static int hash(boolean active, Object a, Object b, Object c) {
        int result = Boolean.hashCode(active);
        result = 31 * result + Objects.hashCode(a);
        result = 31 * result + Objects.hashCode(b);
        result = 31 * result + Objects.hashCode(c);
        return result;
    }

    public static String describe(Object[] values, Class<?> owner, String fields) {
        // An empty fields string yields no names and gives just Name[]. values is read by index up
        // to the name count, so it needs at least that many entries; for example, fields "a;b"
        // with values {1, 2} gives Owner[a=1, b=2].
        String[] names = fields.length() == 0 ? new String[0] : fields.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(owner.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) sb.append(", ");
        }
        return sb.append("]").toString();
    }
}
