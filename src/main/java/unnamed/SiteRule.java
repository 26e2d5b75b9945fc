package unnamed;

// The rule of one site, built by RuleUtils.findRule from the stored rule lines. A fresh object
// is made for each lookup, so callers may change it (applyRule does) without touching the store.
public class SiteRule {
    // A user-agent name (as in the user-agent menu), null when the default applies.
    public String userAgent;
    public boolean javaScript;
    public boolean loadImages;
    // Set when the user marked the site trusted; RuleUtils.applyRule runs on each load.
    public boolean autoApply;
    // "y" allow, "n" deny, null when geolocation is asked each time.
    public String locationRule;
}
