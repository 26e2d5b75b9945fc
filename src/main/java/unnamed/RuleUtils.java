package unnamed;

import android.net.Uri;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class RuleUtils {
    private RuleUtils() {}

    // The parsed suffix list. It is filled on InitTask's worker thread and swapped in whole, so
    // readers see either no table or a complete one.
    private static final class Suffixes {
        final Set<String> exact = new HashSet<>();
        final Set<String> wildcardParents = new HashSet<>();
        final Set<String> exceptions = new HashSet<>();
    }

    private static volatile Suffixes suffixes;

    // Site rules as (site, kind, value) records; guarded by the class lock.
    private static final List<RuleRecord> rules = new ArrayList<>();
    private static String loadedPath;

    public static String hostOf(String url) {
        if (url == null) return "";
        try {
            String host = Uri.parse(url).getHost();
            if (host == null) return "";
            host = host.toLowerCase(Locale.ROOT);
            // "example.com." names the same site as "example.com".
            return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getOrigin(String url) {
        // The caller compares the result outside any try, so "" stands for "no origin".
        if (url == null) return "";
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme(), host = uri.getHost();
            if (scheme == null || host == null || host.isEmpty()) return "";
            int port = uri.getPort();
            return (scheme + "://" + host + (port == -1 ? "" : ":" + port)).toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static void loadSuffixList(InputStream in) {
        if (in == null) return;
        Suffixes t = new Suffixes();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                int end = 0;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) end++;
                String rule = line.substring(0, end).toLowerCase(Locale.ROOT);
                if (rule.isEmpty() || rule.startsWith("//")) continue;
                if (rule.startsWith("!")) t.exceptions.add(rule.substring(1));
                else if (rule.startsWith("*.")) t.wildcardParents.add(rule.substring(2));
                else t.exact.add(rule);
            }
            // Published before the stream closes, so a failing close does not discard the table.
            suffixes = t;
        } catch (IOException e) {
            // A list that could not be read whole is not published; getDomain keeps returning hosts.
        }
    }

    public static String getDomain(String url) {
        String host = hostOf(url);
        Suffixes t = suffixes;
        if (host.isEmpty() || t == null || isIpAddress(host)) return host;
        // Walk the host's suffixes from the longest down. An exception rule prevails over any
        // other match; among the rest the first (longest) match wins. i is where the public
        // suffix starts.
        int suffixAt = -1;
        for (int i = 0; ; ) {
            String rest = host.substring(i);
            int dot = host.indexOf('.', i);
            if (t.exceptions.contains(rest)) return rest; // the exception names the domain itself
            if (suffixAt < 0 && (t.exact.contains(rest)
                    || dot >= 0 && t.wildcardParents.contains(host.substring(dot + 1))))
                suffixAt = i;
            if (dot < 0) break;
            i = dot + 1;
        }
        // Unlisted top-level domains follow the default rule "*": the last label is the suffix.
        if (suffixAt < 0) suffixAt = host.lastIndexOf('.') + 1;
        if (suffixAt == 0) return host; // the host is a public suffix itself
        return host.substring(host.lastIndexOf('.', suffixAt - 2) + 1);
    }

    private static boolean isIpAddress(String host) {
        // IPv6 hosts hold ':' (and may keep their brackets); IPv4 ones are only digits and dots.
        if (host.indexOf(':') >= 0 || host.startsWith("[")) return true;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c != '.' && (c < '0' || c > '9')) return false;
        }
        return true;
    }

    // Returns the rules of the current rules file, reading it first when the path changed (a new
    // activity may have another databasePath). Without a databasePath rules live in memory only.
    private static List<RuleRecord> rules() {
        String dir = NakedBrowserProActivity.databasePath;
        String path = dir == null ? "" : new File(dir, "siterules.txt").getPath();
        if (path.equals(loadedPath)) return rules;
        rules.clear();
        loadedPath = path;
        if (path.isEmpty()) return rules;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length != 3) continue;
                rules.add(new RuleRecord(NumberParser.decode(f[0]), NumberParser.decode(f[1]), NumberParser.decode(f[2])));
            }
        } catch (IOException e) {
            // No file yet (or an unreadable one): start without rules.
        }
        return rules;
    }

    private static void saveRules() {
        if (loadedPath == null || loadedPath.isEmpty()) return;
        try (Writer w = new OutputStreamWriter(new FileOutputStream(loadedPath), StandardCharsets.UTF_8)) {
            for (RuleRecord r : rules) w.write(r + "\n");
        } catch (IOException e) {
            // The rules stay in memory for this run.
        }
    }

    public static synchronized void setRule(String site, String kind, String value) {
        if (site == null || kind == null || site.isEmpty()) return;
        String s = site.toLowerCase(Locale.ROOT);
        boolean changed = rules().removeIf(r -> s.equals(r.key) && kind.equals(r.mode));
        if (value != null) rules.add(new RuleRecord(s, kind, value));
        if (changed || value != null) saveRules();
    }

    public static synchronized SiteRule findRule(String url) {
        String host = hostOf(url);
        if (host.isEmpty()) return null;
        String domain = getDomain(url);
        SiteRule rule = null;
        // Domain lines first, then host lines, so a host's own rule overrides its domain's.
        for (String site : domain.equals(host) ? new String[] {host} : new String[] {domain, host}) {
            for (RuleRecord r : rules()) {
                if (!site.equals(r.key)) continue;
                if (rule == null) rule = new SiteRule();
                switch (r.mode) {
                    case "ua": rule.userAgent = r.value; break;
                    case "loc": rule.locationRule = r.value; break;
                    case "auto": rule.autoApply = "1".equals(r.value); break;
                    default: break;
                }
            }
        }
        return rule;
    }

    public static void applyRule(SiteRule r, String url, boolean enabled) {
        // An "auto" rule is the user's "trust this site" switch: on each load it turns JavaScript
        // and images on (enabled is true) before loadUrlWithSettings reads those fields.
        if (r == null) return;
        r.javaScript = enabled;
        r.loadImages = enabled;
    }

    public static synchronized void saveRule(BrowserTab tab, String site, String value) {
        setRule(site, "loc", value);
        // The caller reloads or reopens the menu next, so the tab must see the new rule now.
        if (tab != null) tab.siteRule = findRule(tab.url);
    }

    public static synchronized boolean toggleRule(BrowserTab tab) {
        if (tab == null) return false;
        String domain = getDomain(tab.url);
        if (domain.isEmpty()) return false;
        boolean on = false;
        for (RuleRecord r : rules())
            if (domain.equals(r.key) && "auto".equals(r.mode)) on = true;
        setRule(domain, "auto", on ? null : "1");
        tab.siteRule = findRule(tab.url);
        return !on;
    }

    public static synchronized void resetRule(BrowserTab tab) {
        if (tab == null) return;
        String host = hostOf(tab.url), domain = getDomain(tab.url);
        if (!host.isEmpty() && rules().removeIf(r -> host.equals(r.key) || domain.equals(r.key)))
            saveRules();
        tab.siteRule = null;
    }

    public static boolean hasJavaScriptRule(BrowserTab tab) {
        if (tab == null) return false;
        SiteRule r = findRule(tab.url);
        return r != null && (r.javaScript || r.autoApply);
    }

    public static String toPendingUrl(String url) {
        // Without the fragment, the load that follows shows the page itself, not a jump target.
        if (url == null) return null;
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }
}
