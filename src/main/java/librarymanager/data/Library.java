/*
 * A plain mutable record of one library's settings, with public fields and no behaviour; numeric
 * ids start at -1, strings at empty, version at "current", and parameters, script and
 * masterLibrary at null.
 */
package librarymanager.data;

import java.util.List;

public class Library {

	
	public long id = -1L;
	public String name = "";
	public long category_id = -1L;
	public String url = "";
	public String pre = "";
	public String post = "";
	public String html = "";
	public long location_id = -1L;
	public long position_id = -1L;		
	public String location_detail = "";
	
	public String description = "";
	public boolean async = false;
	public String image_url = "";
	public boolean uses_doc_write = false;
	public long vendor_id = -1L;
	public boolean isPrivate = false;
	public String sources_location = "";	
	public List<Parameter> parameters;
	public String script;
	public String version = "current";
	
	public Library masterLibrary = null;
	public boolean newelyCreated = false;
	
	
}
