package librarymanager.data;

public class Parameter {

	/**
	 * uv is the js_name of the universal variable that fills the parameter, or empty for none.
	 */
	public long id = -1L;
	/**
	 * Text fields start empty rather than null, unlike Vendor.location.
	 */
	public String name = "";
	public String description = "";
	public String token = "";
	public String uv = "";
	public boolean canHaveDefaultValue = false;

}
