package librarymanager.data;

import java.util.List;

public class Vendor {

	/**
	 * location is the vendor's directory name below the libraries directory. It starts out null,
	 * and is then derived from the name when the vendor directory is created.
	 */
	public long id = -1L;
	public String name = "";
	public String description = "";
	public String location = null;
	/**
	 * There is no default, so this stays null until it is assigned.
	 */
	public List<Library> libraries;

}
