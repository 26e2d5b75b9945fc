package unnamed;

final class NumberParser {
    private NumberParser() {}

    static int parse(String s) {
        // Callers only catch NullPointerException, so bad input gives 0 rather than an exception.
        // Leading digits count ("12ab" is 12); a value out of int range is clamped.
        if (s == null) return 0;
        String t = s.trim();
        int i = 0, n = t.length();
        boolean negative = n > 0 && t.charAt(0) == '-';
        if (negative) i++;
        long v = 0;
        for (; i < n; i++) {
            char c = t.charAt(i);
            if (c < '0' || c > '9') break;
            v = v * 10 + (c - '0');
            if (v > Integer.MAX_VALUE + 1L) break;
        }
        if (negative) v = -v;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
    }

    static String encode(String s) {
        // Tabs separate fields and line breaks separate records, so none may survive in a field.
        // The backslash is escaped too, so decode can tell "\t" text from an escaped tab.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\t': b.append("\\t"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String decode(String s) {
        // Inverse of encode. Text encode never makes (an unknown escape or a lone backslash at the
        // end) is kept as it stands instead of failing.
        if (s == null) return "";
        if (s.indexOf('\\') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                b.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 't': b.append('\t'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case '\\': b.append('\\'); break;
                default: b.append('\\').append(e);
            }
        }
        return b.toString();
    }
}
