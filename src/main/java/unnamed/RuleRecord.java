/*
 * Holds one rule as key, mode and value strings. matches compares all three by content. toString
 * joins the NumberParser-encoded fields with tabs into one serialized line.
 */
package unnamed;

public final class RuleRecord {
	protected  String key ;
	protected  String mode ;
	protected  String value ;

	public RuleRecord(String key, String mode, String value) {
		super();
		this.key = key;
		this.mode = mode;
		this.value = value;
	}

	protected   boolean matches( RuleRecord r) {
		// A null key, mode or value in this record throws here.
		return key .equals(r.key)&&mode.equals( r.mode)&&value.equals( r.value);
	}

	@Override
	public  String toString() {
		return NumberParser.encode  (key )+"\t"+NumberParser.encode (mode)+"\t"+NumberParser.encode(value );
	}
	
	
	
}
