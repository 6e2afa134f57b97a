/*
 * Synchronizes vendor and library (script template) records between the qtag database schema and
 * per-vendor source directories on disk, in either direction. updateFromDatabase reads vendor
 * rows, loads each selected vendor's scripttemplate rows and their param rows, and hands them to
 * SourcesProcessor to write directories. It then stores back the sources_location of libraries
 * that SourcesProcessor flags as newly created. updateToDatabase goes the other way: it reads
 * vendor JSON and library sources from disk, creates missing vendors, and upserts each library and
 * its parameters keyed by sources_location. Both directions filter vendors through the shared
 * vendorsToUpdate map, where null means every vendor, and each database helper borrows its own
 * connection from DBConnection and returns it in a finally block.
 */
package librarymanager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import librarymanager.data.Library;
import librarymanager.data.Parameter;
import librarymanager.data.Vendor;
import librarymanager.utils.Utils;

public class DatabaseProcessor {

    /**
     * Root directory whose child entries are treated as vendor directories; listed by
     * updateToDatabase and handed to every SourcesProcessor created here.
     */
    File vendorsDir = null;
    /**
     * Passed unchanged to SourcesProcessor; this class never reads it itself.
     */
    File templateDir = null;
    /**
     * Vendor filter keyed by names run through SourcesProcessor.preparePackageName; only the keys
     * are consulted here, never the Boolean values, and null selects every vendor.
     */
    Map<String, Boolean> vendorsToUpdate = null;

    DatabaseProcessor(File vendorsDir, Map<String, Boolean> vendorsToUpdate, File templatedir) {
        this.vendorsDir = vendorsDir;
        this.vendorsToUpdate = vendorsToUpdate;
        this.templateDir = templatedir;
    }

    /**
     * Works in two passes over one vendor list: the first attaches database libraries to each
     * vendor that passes the filter, so totals can be logged before any disk work, and the second
     * writes those same vendors to disk and collects the libraries returned. A vendor passes when
     * the filter is null or holds the package name of either its location or its name;
     * concatenating with "" turns a null field into "null" instead of failing. A SQLException is
     * logged at SEVERE and swallowed, while an IOException from SourcesProcessor propagates to the
     * caller.
     */
    void updateFromDatabase(Map<String, Boolean> tags, boolean format) throws IOException {
        long start = System.currentTimeMillis();
        try {

            List<Vendor> vendors = getVendors();
            int count = 0;
            SourcesProcessor sourcesProcessor = new SourcesProcessor(vendorsDir, templateDir);

            Log.info("Fetching all vendors from db...");

            for (Vendor v : vendors) {

                if (vendorsToUpdate == null || vendorsToUpdate.containsKey(SourcesProcessor.preparePackageName(v.location + "")) || vendorsToUpdate.containsKey(SourcesProcessor.preparePackageName(v.name + ""))) {
                    List<Library> libs = getLibrariesForVendor(v);
                    count += libs.size();
                    v.libraries = libs;
                }

            }

            Log.info("Vendors found (total): " + vendors.size());
            Log.info("Libraries found (total): " + count);
            // With a filter present, the count logged is the filter's size rather than the number
            // of vendors that actually matched.
            Log.info("Processing " + (vendorsToUpdate == null ? vendors.size() : vendorsToUpdate.size()) + " vendors:");
            Log.info(" ---- >Read from DB took: " + (System.currentTimeMillis() - start) + "ms");
            // The timer is restarted so the next timing covers only directory and file generation,
            // not the database reads above.
            start = System.currentTimeMillis();

            long progress = 0;
            List<Library> libs = new ArrayList<Library>();
            // The directory is created before its libraries, since createLibrariesForVendor writes
            // into that vendor's location.
            for (Vendor v : vendors) {
                if (vendorsToUpdate == null || vendorsToUpdate.containsKey(SourcesProcessor.preparePackageName(v.location + "")) || vendorsToUpdate.containsKey(SourcesProcessor.preparePackageName(v.name + ""))) {
                    Log.info("Vendor " + v.name + " ...");
                    sourcesProcessor.createVendorDirectory(v);
                    libs.addAll(sourcesProcessor.createLibrariesForVendor(v, tags, format));
                    progress++;
                }
            }
            // Only libraries that SourcesProcessor reports as newelyCreated get their
            // sources_location written back, keyed by the id loaded from their database row.
            for (Library lib : libs) {
                if (lib.newelyCreated) {
                    updateSourceLocation(lib.id, lib);
                }
            }

            Log.info("Fetching and full generating from DB took: " + (System.currentTimeMillis() - start) + "ms");
        } catch (SQLException ex) {
            Logger.getLogger(DatabaseProcessor.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Writes the library's current sources_location into the scripttemplate row with the given id.
     * Any exception is logged at fine level and dropped, so a failed write leaves that row
     * unchanged and the caller simply moves on to the next library.
     */
    private void updateSourceLocation(long id, Library lib) {
        Connection conn = DBConnection.borrowConnection();

        try {
            PreparedStatement st;
            String sql;

            sql = "UPDATE `qtag`.`scripttemplate` SET `sources_location`= ?  WHERE `id`= ?";
            st = conn.prepareStatement(sql);
            st.setString(1, lib.sources_location);
            st.setLong(2, id);
            st.executeUpdate();

        } catch (Exception ex) {
            Log.fine("Possible exception while reseting parameters:" + ex.getMessage());
            return;
        } finally {
            DBConnection.returnConnection(conn);
        }
    }

    /**
     * Parses the JSON of each directory under vendorsDir whose package name passes the filter;
     * entries that fail to parse are logged and skipped, which is how non-vendor entries are
     * passed over. Each parsed vendor is matched against database vendors, and one with no match
     * is inserted first so that v.id is set before its libraries reference it. Every library read
     * from disk is then upserted when tags is null or contains its tag-form name. An exception
     * while handling one vendor's libraries ends that vendor's loop only, and the remaining
     * vendors are still processed.
     */
    void updateToDatabase(Map<String, Boolean> tags) throws SQLException {
        ArrayList<Vendor> vendors = new ArrayList<>();
        SourcesProcessor sourcesProcessor = new SourcesProcessor(vendorsDir, templateDir);
        long start = System.currentTimeMillis();

        String[] vendorsStrings = vendorsDir.list();
        int counter = 0;

        for (String vendorLocation : vendorsStrings) {
            // Disk vendors are filtered by directory name only, whereas database vendors are
            // filtered by both location and name.
            if (vendorsToUpdate == null || vendorsToUpdate.containsKey(SourcesProcessor.preparePackageName(vendorLocation))) {
                try {
                    Vendor v = sourcesProcessor.readVendorFromJson(vendorLocation);
                    vendors.add(v);
                    counter++;
                } catch (Exception e) {
                    Log.error("Error, directory may not be a vendor location.", e);
                }
            }
        }
        Log.info("Vendors found (total): " + counter);
        List<Vendor> allVendors = getVendors();

        // The same counter is reused to total the libraries updated across all vendors.
        counter = 0;

        for (Vendor v : vendors) {
            boolean vendorExists = false;
            for (Vendor dv : allVendors) {
                // Both sides go through preparePackageName, so two names that normalize to the
                // same package name count as one vendor.
                if (SourcesProcessor.preparePackageName(v.name).equals(SourcesProcessor.preparePackageName(dv.name))) {
                    vendorExists = true;
                }
            }
            if (!vendorExists) {
                v.id = createVendorInDB(v);
            }
            try {
                List<Library> libs = sourcesProcessor.readLibrariesFromDisk(v);
                int lcount = 0;
                for (Library l : libs) {
                    boolean update = false;
                    // A null tags map selects every library of the vendor.
                    if (tags == null) {
                        update = true;
                    } else {
                        // Library names are normalized with the tag variant, so the tags map keys
                        // must use that same form.
                        String lname = SourcesProcessor.preparePackageNameForTag(l.name + "");
                        if (tags.containsKey(lname)) {
                            update = true;
                        }
                    }
                    if (update) {
                        Log.info("Updating from library at " + l.sources_location + "...");
                        updateDBForLibrary(v, l);
                        lcount++;
                        counter++;
                    }
                }
                Log.info("Updated " + lcount + " libraries for vendor " + v.name);
            } catch (Exception e) {
                Log.error("Error", e);
            }
        }

        Log.info("Updated " + counter + " libraries in total. ");
        Log.info("Processed all libs in: " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Returns the category_id of the first scripttemplate row with this sources_location, or -1
     * when no row matches; the connection is returned before either return completes.
     */
    private static long findLibraryCategoryByLocation(String location) throws SQLException {
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "select category_id from `qtag`.`scripttemplate` where `sources_location` = ?";
            PreparedStatement st = conn.prepareStatement(sql);
            st.setString(1, location);
            ResultSet rs = st.executeQuery();

            if (rs.next()) {
                return rs.getLong("category_id");
            }

        } finally {
            DBConnection.returnConnection(conn);
        }
        return -1;
    }

    /**
     * Returns the id of the first scripttemplate row with this sources_location, or -1 when none
     * exists; callers here treat any value at or below 0 as not found.
     */
    private static long findLibraryIdByLocation(String location) throws SQLException {
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "select `id` from `qtag`.`scripttemplate` where `sources_location` = ?";
            PreparedStatement st = conn.prepareStatement(sql);
            st.setString(1, location);
            ResultSet rs = st.executeQuery();

            if (rs.next()) {
                return rs.getLong("id");
            }
        } finally {
            DBConnection.returnConnection(conn);
        }
        return -1;
    }

    /**
     * Detaches parameters from a library by moving every param row with that scripttemplate_id to
     * -10 instead of deleting them. Returns the number of rows moved, or -1 after logging when any
     * exception occurs.
     */
    private long clearParametersForLibrary(long id) throws SQLException {
        Connection conn = DBConnection.borrowConnection();

        try {
            PreparedStatement st;
            String sql;

            sql = "UPDATE `qtag`.`param` SET `scripttemplate_id`=-10 WHERE `scripttemplate_id`= ?";
            st = conn.prepareStatement(sql);

            st.setLong(1, id);

            return st.executeUpdate();

        } catch (Exception ex) {
            Log.fine("Possible exception while reseting parameters:" + ex.getMessage());
            return -1;
        } finally {
            DBConnection.returnConnection(conn);
        }
    }

    /**
     * Upserts one library keyed by sources_location: it first runs an UPDATE, and only when that
     * reports zero rows does it INSERT a new row whose fresh id from Utils.getUnique is also
     * stored in l.id. Parameters are synced after either path and look the row up again by
     * sources_location, so the row must exist by then. The update path leaves category_id and
     * vendor_id untouched; those two are written only on insert.
     */
    public void updateDBForLibrary(Vendor v, Library l) throws SQLException, IOException {
        Connection conn = DBConnection.borrowConnection();
        PreparedStatement st;
        String sql;

        try {

            //First try update.
            Log.finest("Trying first updating... checking if any sourse with location already exist.");
            sql = "UPDATE `qtag`.`scripttemplate` SET `name`= ? , `description`= ? , `html`= ? , `pre`= ? , `script`= ? , `post`= ? , `location_id`= ? , `position_id`= ? , `location_detail`= ? , `image_url`= ? , `uses_doc_write`= ? , `async`= ? , `private`= ? , `version`= ? , `master_sources_location`= ?  where `sources_location` = ?";
            st = conn.prepareStatement(sql);

            st.setString(1, l.name);
            st.setString(2, Utils.emptyForNull(l.description));
            st.setString(3, Utils.emptyForNull(l.html));
            st.setString(4, Utils.emptyForNull(l.pre));
            st.setString(5, Utils.emptyForNull(l.script));
            st.setString(6, Utils.emptyForNull(l.post));
            st.setLong(7, l.location_id);
            st.setLong(8, l.position_id);
            st.setString(9, Utils.emptyForNull(l.location_detail));
            st.setString(10, Utils.emptyForNull(l.image_url));
            st.setLong(11, l.uses_doc_write ? 1 : 0);
            st.setLong(12, l.async ? 1 : 0);
            st.setLong(13, l.isPrivate ? 1 : 0);
            st.setString(14, l.version);
            String masterSourcesLocation = "";
            // A library with no master, or that is its own master, gets an empty
            // master_sources_location.
            if (l.masterLibrary != null && l.masterLibrary != l) {
                masterSourcesLocation = l.masterLibrary.sources_location;
            }
            st.setString(15, masterSourcesLocation);
            st.setString(16, Utils.emptyForNull(l.sources_location));

            // A count of 0 is taken to mean that no scripttemplate row has this sources_location
            // yet.
            long results = st.executeUpdate();

            if (results == 0) {
                Log.finest("Failed to update, trying to create a new script with default category with ID: 1L or from master");
                sql = "INSERT INTO `qtag`.`scripttemplate` (`name`, `description`, `html`, `pre`, `script`, `post`, `location_id`, `position_id`, `location_detail`, `image_url`, `uses_doc_write`, `async`, `private`, `sources_location`, `id`, `category_id`, `version`, `vendor_id`, `master_sources_location` ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                st = conn.prepareStatement(sql);

                st.setString(1, l.name);
                st.setString(2, Utils.emptyForNull(l.description));
                st.setString(3, Utils.emptyForNull(l.html));
                st.setString(4, Utils.emptyForNull(l.pre));
                st.setString(5, Utils.emptyForNull(l.script));
                st.setString(6, Utils.emptyForNull(l.post));
                st.setLong(7, l.location_id);
                st.setLong(8, l.position_id);
                st.setString(9, Utils.emptyForNull(l.location_detail));
                st.setString(10, Utils.emptyForNull(l.image_url));
                st.setLong(11, l.uses_doc_write ? 1 : 0);
                st.setLong(12, l.async ? 1 : 0);
                st.setLong(13, l.isPrivate ? 1 : 0);
                st.setString(14, Utils.emptyForNull(l.sources_location));
                // The new id is written back onto the Library so later steps and the caller see
                // the id the row was created with.
                l.id = Utils.getUnique();
                st.setLong(15, l.id);
                // Category defaults to 1; a library with a distinct master takes the master's
                // category, falling back to 1 when the lookup returns -1 or the stored value is 0
                // or less. Example: a master row with category_id 7 gives 7, while a master with
                // no row gives -1 and then 1.
                long categoryId = 1;
                masterSourcesLocation = "";
                if (l.masterLibrary != null && l.masterLibrary != l) {
                    categoryId = findLibraryCategoryByLocation(l.masterLibrary.sources_location);
                    masterSourcesLocation = l.masterLibrary.sources_location;
                    if (categoryId <= 0) {
                        categoryId = 1;
                    }
                }
                st.setLong(16, categoryId);
                st.setString(17, l.version);
                // The vendor id comes from the JSON or from createVendorInDB in updateToDatabase,
                // so the vendor must be resolved before this call.
                st.setLong(18, v.id);
                st.setString(19, masterSourcesLocation);
                st.executeUpdate();
                Log.info("Successful new script creation, current sources will be updated with new ID: " + l.id);
            }

            updateParameters(l);
            Log.finest("Done syncing " + l.sources_location);
        } finally {
            DBConnection.returnConnection(conn);
        }

    }

    /**
     * Upserts each parameter of the library and returns true when at least one was newly inserted,
     * which updateOrCreateParameter signals with -2. A null parameter list changes nothing and
     * returns false; the first SQLException stops the remaining parameters and propagates.
     */
    private boolean updateParameters(Library l) throws SQLException, IOException {

        //Update parameters...
        Log.finest("Updating parameters.");
        boolean parametersChanged = false;
        if (l.parameters != null) {
            for (Parameter p : l.parameters) {
                if (updateOrCreateParameter(l.sources_location, p) == -2) {
                    parametersChanged = true;
                }
            }
        }
        return parametersChanged;
    }

    /**
     * Resolves the library id from its sources_location, then updates the param row matched by
     * that library id and the parameter's token, inserting a row with a new id when nothing
     * matched. Returns the update count when rows matched and -2 after an insert, so a positive
     * count can never be mistaken for the insert marker. When the library row is missing it
     * throws, and the connection is returned by hand on that path because the throw lies outside
     * the try.
     */
    private static long updateOrCreateParameter(String location, Parameter p) throws SQLException {
        Connection conn = DBConnection.borrowConnection();
        PreparedStatement st;
        String sql;
        //Need the exact id.
        long libraryId = findLibraryIdByLocation(location);
        if (libraryId <= 0) {
            DBConnection.returnConnection(conn);
            throw new SQLException("Fatal. There is no library with such a location in DB:" + location + ".\n Aborting.");
        } else {
            try {
                //First update parameter.
                sql = "UPDATE `qtag`.`param` SET `name`= ? , `description`= ? , `token`= ? , `has_default_value`= ? , `universalvar_id` = ? where scripttemplate_id = ? and `token` = ?";
                st = conn.prepareStatement(sql);
                st.setString(1, p.name);
                st.setString(2, Utils.emptyForNull(p.description));
                st.setString(3, Utils.emptyForNull(p.token));
                st.setInt(4, p.canHaveDefaultValue ? 1 : 0);
                // The universal variable is resolved, or created, before the update so its id can
                // be bound, even when the update then matches no row.
                long id = findAndCreateUVIfNecessary(p.uv, null, null);
                st.setLong(5, id);
                st.setLong(6, libraryId);
                st.setString(7, p.token);
                long results = st.executeUpdate();

                if (results != 0) {
                    return results;
                } else {
                    Log.finest("Updating had no results, new prameter!");
                    //New parameter, add.
                    sql = "INSERT INTO `qtag`.`param` (`id`, `name`, `description` ,`token`, `has_default_value`, `universalvar_id`, `scripttemplate_id`) VALUES (?, ?, ?, ?, ?, ?, ?)";
                    st = conn.prepareStatement(sql);
                    st.setString(2, p.name);
                    st.setString(3, Utils.emptyForNull(p.description));
                    st.setString(4, Utils.emptyForNull(p.token));
                    st.setInt(5, p.canHaveDefaultValue ? 1 : 0);
                    // Resolving again finds the row the first call inserted, if it inserted one,
                    // so both statements bind the same universalvar id.
                    id = findAndCreateUVIfNecessary(p.uv, null, null);
                    st.setLong(6, id);
                    st.setLong(7, libraryId);
                    // The new id is stored on the Parameter so the caller's object matches the
                    // inserted row.
                    p.id = Utils.getUnique();
                    st.setLong(1, p.id);

                    st.executeUpdate();
                    return -2;
                }
            } finally {
                DBConnection.returnConnection(conn);
            }
        }
    }

    /**
     * Returns the id of the universalvar row whose js_name equals the trimmed uv, inserting one
     * with a new id when none exists. Callers in this class pass null name and description, so new
     * rows get the placeholders "no name" and "no description". A null uv throws
     * NullPointerException at the first trim.
     */
    private static long findAndCreateUVIfNecessary(String uv, String description, String name) throws SQLException {
        Connection conn = DBConnection.borrowConnection();
        PreparedStatement st;
        String sql;
        Log.finest("Validating current UV value...");
        try {
            sql = "SELECT * FROM `qtag`.`universalvar` where `js_name` = ? ";
            st = conn.prepareStatement(sql);
            st.setString(1, uv.trim());
            ResultSet rs = st.executeQuery();

            if (rs.next()) {
                Log.finest("Found UV: " + uv.trim());
                return rs.getLong("id");
            } else {
                Log.finest("UV not found, registering new UV value... " + uv);
                long unique = Utils.getUnique();
                sql = "INSERT INTO `qtag`.`universalvar` (`id`, `name`, `js_name`, `description`) VALUES (?, ?, ?, ?) ";
                st = conn.prepareStatement(sql);
                st.setLong(1, unique);
                st.setString(2, name == null ? "no name" : name);
                st.setString(3, uv.trim());
                st.setString(4, description == null ? "no description" : description);
                st.executeUpdate();
                return unique;
            }
        } finally {
            DBConnection.returnConnection(conn);
        }
    }

    /**
     * Builds a Parameter from every param row of the given library id. A has_default_value above 0
     * maps to true, and a universalvar_id above 0 is resolved to its js_name with one extra query
     * per parameter; otherwise uv stays at the Parameter default.
     */
    private static List<Parameter> getParametersForTag(long tagid) throws SQLException {
        List<Parameter> params = new ArrayList<>();
        Connection conn = DBConnection.borrowConnection();
        Log.finest("Getting parameters for tag with id: " + tagid);
        try {
            String sql = "select * from qtag.param where scripttemplate_id = ? ";
            PreparedStatement st = conn.prepareStatement(sql);

            st.setLong(1, tagid);
            ResultSet rs = st.executeQuery();

            while (rs.next()) {
                Parameter p = new Parameter();
                p.name = rs.getString("name");
                p.id = rs.getLong("id");
                p.token = rs.getString("token");
                p.description = rs.getString("description");
                int canHaveDefaultValue = rs.getInt("has_default_value");

                if (canHaveDefaultValue > 0) {
                    p.canHaveDefaultValue = true;
                }

                long id = rs.getLong("universalvar_id");
                if (id > 0) {
                    p.uv = getUniversalVariableById(id);
                }
                Log.finest(" -> parameter listed:" + p.name);
                params.add(p);
            }
        } finally {
            DBConnection.returnConnection(conn);
        }
        return params;
    }

    /**
     * Same row mapping as the id overload, but selects param rows by a sources_location column.
     */
    private static List<Parameter> getParametersForTag(String srcLoc) throws SQLException {
        List<Parameter> params = new ArrayList<>();
        Connection conn = DBConnection.borrowConnection();
        Log.finest("Getting parameters for tag with location: " + srcLoc);
        try {
            String sql = "select * from qtag.param where sources_location = ? ";
            PreparedStatement st = conn.prepareStatement(sql);

            st.setString(1, srcLoc);
            ResultSet rs = st.executeQuery();

            while (rs.next()) {
                Parameter p = new Parameter();
                p.name = rs.getString("name");
                p.id = rs.getLong("id");
                p.token = rs.getString("token");
                p.description = rs.getString("description");
                int canHaveDefaultValue = rs.getInt("has_default_value");

                if (canHaveDefaultValue > 0) {
                    p.canHaveDefaultValue = true;
                }

                long id = rs.getLong("universalvar_id");
                if (id > 0) {
                    p.uv = getUniversalVariableById(id);
                }
                Log.finest(" -> parameter listed:" + p.name);
                params.add(p);
            }
        } finally {
            DBConnection.returnConnection(conn);
        }
        return params;
    }

    /**
     * Returns the js_name of the universalvar row with this id, or an empty string when no row
     * matches.
     */
    private static String getUniversalVariableById(long id) throws SQLException {
        String uv = "";
        Connection conn = DBConnection.borrowConnection();
        try {

            String sql = "select js_name from qtag.universalvar where id = ? ";
            PreparedStatement st = conn.prepareStatement(sql);

            st.setLong(1, id);
            ResultSet rs = st.executeQuery();

            if (rs.next()) {
                uv = rs.getString(1);
                Log.finest(" -> uv listed:" + uv);
            }
        } finally {
            DBConnection.returnConnection(conn);
        }
        return uv;
    }

    /**
     * Passing true keeps every vendor row regardless of vendorsToUpdate; callers do their own
     * filtering.
     */
    private List<Vendor> getVendors() throws SQLException {
        return this.getVendors(true);
    }

    /**
     * Reads every vendor row and keeps those that pass the filter, or all rows when all is true or
     * no filter is set. Only name, id and description are filled from the row, and the name is
     * read first because the filter check needs it.
     */
    private List<Vendor> getVendors(boolean all) throws SQLException {
        List<Vendor> vendors = new ArrayList<>();
        Connection conn = DBConnection.borrowConnection();
        try {
            Statement st = conn.createStatement();
            String sql = "select * from qtag.vendor";

            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                Vendor v = new Vendor();
                v.name = rs.getString("name");
                boolean add = false;
                if (all || vendorsToUpdate == null || vendorsToUpdate.containsKey(SourcesProcessor.preparePackageName(v.location + "")) || vendorsToUpdate.containsKey(SourcesProcessor.preparePackageName(v.name + ""))) {
                    add = true;
                }
                if (add) {
                    v.id = rs.getLong("id");
                    v.description = rs.getString("description");
                    vendors.add(v);
                    Log.finest("Vendor found and added: " + v.name);
                }
            }
        } finally {
            DBConnection.returnConnection(conn);
        }
        return vendors;
    }

    private List<Library> getLibrariesForVendor(Vendor v) throws SQLException {
        List<Library> libraries = new ArrayList<>();
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "select * from qtag.scripttemplate where vendor_id = ? ";
            PreparedStatement st = conn.prepareStatement(sql);

            st.setLong(1, v.id);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                Library l = new Library();
                l.name = Utils.emptyForNull(rs.getString("name"));
                l.id = rs.getLong("id");
                l.category_id = rs.getLong("category_id");

                l.url = Utils.emptyForNull(rs.getString("url"));
                String version = rs.getString("version");
                // The version is copied only when non-empty, so an empty or null column leaves the
                // Library's own default in place.
                if (version != null && !"".equals(version)) {
                    l.version = version;
                }

                l.pre = Utils.emptyForNull(rs.getString("pre"));
                boolean hasScriptUrl = false;
                boolean anonymousScope = false;
                if (l.pre != null) {
                    l.pre = Utils.replaceTokenWithGetter(l.pre, "this.valueForToken(#)");
                }

                l.post = Utils.emptyForNull(rs.getString("post"));
                if (l.post != null) {
                    l.post = Utils.replaceTokenWithGetter(l.post, "this.valueForToken(#)");
                }

                // Whitespace is stripped before the check, so code beginning "  ( function () {"
                // still counts as opening with an anonymous function.
                if (l.pre.replaceAll("\\s+", "").startsWith("(function") || l.post.replaceAll("\\s+", "").startsWith("(function")) {
                    anonymousScope = true;
                }

                l.html = Utils.emptyForNull(rs.getString("html"));

                //Split the HTML content into markup and script chunks
                try {
                    // Each chunk is a pair: part[0] holds the content and part[1] its kind, where
                    // "html" is markup, "script-url" an external source URL, and any other kind
                    // inline script.
                    List<String[]> chunks = Utils.filterScriptsFromHTML(l.html);

                    String html = "";
                    String scripts = "";

                    for (int i = 0; i < chunks.size(); i++) {
                        String[] part = chunks.get(i);

                        anonymousScope = anonymousScope || ("script".equals(part[1]) && part[0].replaceAll("\\s+", "").startsWith("(function"));

                        // Stopping at the first external script changes nothing, because
                        // hasScriptUrl alone already forces the marker.
                        if ("script-url".equals(part[1])) {
                            hasScriptUrl = true;
                            break;
                        }
                    }

                    // Second pass: markup and rebuilt external script tags are concatenated in
                    // order into html. Example: chunks [html "<div/>"] and [script "f();\n"] with
                    // no script-url give html "<div/>" and scripts "f();" after the trim below,
                    // with no marker added.
                    for (int i = 0; i < chunks.size(); i++) {
                        String[] part = chunks.get(i);
                        if ("html".equals(part[1])) {
                            html += part[0];
                        } else if ("script-url".equals(part[1])) {
                            String tag = "<script type=\"text/javascript\" src=\"" + part[0] + "\"></script>";
                            html += tag;

                        } else if (hasScriptUrl && part[0] != null && !part[0].trim().equals("")) {
                            html += "<script type=\"text/javascript\">" + part[0] + "</script>";

                        } else {
                            scripts += part[0];
                        }

                    }

                    // The contains check keeps the marker from being added a second time when the
                    // stored html already carries it.
                    if ((hasScriptUrl || anonymousScope) && !html.contains("<!--@SRC@-->")) {
                        html = "<!--@SRC@-->" + html;
                    }

                    if (scripts.endsWith("\n")) {
                        // Drops a final line break of the joined scripts, such as the one before
                        // the last </script>. For example, "f();\n" becomes "f();".
                        scripts = scripts.substring(0, scripts.length() - 1);
                    }
                    l.html = html;
                    l.script = Utils.replaceTokenWithGetter(scripts, "this.valueForToken(#)");

                } catch (Exception e) {
                    Log.error("Unexpected error!", e);
                }

                // The stored script column is appended after the scripts extracted from the html,
                // not put in place of them.
                String script = rs.getString("script");
                if (script != null && !script.equals("")) {
                    l.script += script;
                }

                l.location_id = rs.getLong("location_id");
                l.position_id = rs.getLong("position_id");
                l.location_detail = Utils.emptyForNull(rs.getString("location_detail"));
                l.description = Utils.emptyForNull(rs.getString("description"));

                int async = rs.getInt("async");
                if (async > 0) {
                    l.async = true;
                }

                l.image_url = Utils.emptyForNull(rs.getString("image_url"));
                int uses_doc_write = rs.getInt("uses_doc_write");
                if (uses_doc_write > 0) {
                    l.uses_doc_write = true;
                }

                l.vendor_id = rs.getLong("vendor_id");

                int priv = rs.getInt("private");

                if (priv > 0) {
                    l.isPrivate = true;
                }

                l.sources_location = rs.getString("sources_location");

                // Parameters are looked up by the row id, not by sources_location.
                l.parameters = getParametersForTag(l.id);
                Log.finest(l.name + " -> library found for vendor:" + v.name);
                libraries.add(l);
            }
        } finally {
            DBConnection.returnConnection(conn);
        }
        return libraries;
    }

    /**
     * Inserts a vendor row with a new id from Utils.getUnique and returns that id. A SQLException
     * is logged and rethrown, which ends updateToDatabase, because its call there sits outside the
     * per-vendor try.
     */
    private long createVendorInDB(Vendor v) throws SQLException {
        Connection conn = DBConnection.borrowConnection();
        try {
            String sql = "INSERT INTO `qtag`.`vendor` (`id`, `name`, `description`)\n"
                    + " VALUES \n"
                    + "(?, ?, ?);";
            PreparedStatement st = conn.prepareStatement(sql);

            long id = Utils.getUnique();
            st.setLong(1, id);
            st.setString(2, v.name);
            st.setString(3, v.description);

            st.executeUpdate();
            return id;
        } catch (SQLException ex) {
            Log.error("Error while adding new vendor! :", ex);
            throw ex;
        } finally {
            DBConnection.returnConnection(conn);
        }
    }
}
