/*
 * Builds Jackson mappers that write selected domain and workunit types to JSON with only a fixed
 * set of properties each. Every nested class is a mix-in: GetMapper attaches it to one target
 * type, its @JsonFilter id links that type to an entry in Filters, and its @JsonProperty getters
 * set the JSON names of the target's same-named methods. The filter then keeps only the names in
 * the nested class's properties array, so each array must hold the JSON names rather than the Java
 * method names. Values that are null or empty are left out.
 */
package org.callavik.HIPIE.ws;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.CompositionElement;
import org.callavik.HIPIE.CompositionInstance;
import org.callavik.HIPIE.dude.InputElement;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ApplicationValue;
import org.lanvira.ws.client.gen.wsworkunits.v1_46.ECLResult;
import org.lanvira.ws.client.platform.WorkunitInfo;

public class JsonMapper {

    public static FilterProvider Filters = new SimpleFilterProvider()
            .addFilter("Composition", SimpleBeanPropertyFilter.filterOutAllExcept(CompositionFilter.properties))
            .addFilter("CompositionElement", SimpleBeanPropertyFilter.filterOutAllExcept(CompositionElementFilter.properties))
            .addFilter("CompositionInstance", SimpleBeanPropertyFilter.filterOutAllExcept(CompositionInstanceFilter.properties))
            .addFilter("HPCCConnection", SimpleBeanPropertyFilter.filterOutAllExcept(HPCCConnectionFilter.properties))
            .addFilter("WorkunitInfo", SimpleBeanPropertyFilter.filterOutAllExcept(WorkunitInfoFilter.properties))
            .addFilter("ECLResult", SimpleBeanPropertyFilter.filterOutAllExcept(ECLResultFilter.properties))
            .addFilter("InputElement", SimpleBeanPropertyFilter.filterOutAllExcept(InputElementFilter.properties));

    /**
     * Creates a new mapper on each call, so a caller changing its mapper affects no other. Both
     * steps below are needed: a mix-in only brings a filter id to its target type, and the
     * provider supplies the filter for that id.
     */
    public static ObjectMapper GetMapper() {
        ObjectMapper om = new ObjectMapper();
        om.setFilters(Filters);

        // A mix-in lends its annotations to the target class, matched by method name; its method
        // bodies never run, which is why they all return null.
        om.addMixIn(WorkunitInfo.class, JsonMapper.WorkunitInfoFilter.class);
        om.addMixIn(ECLResult.class, JsonMapper.ECLResultFilter.class);
        om.addMixIn(Composition.class, JsonMapper.CompositionFilter.class);
        om.addMixIn(CompositionElement.class, JsonMapper.CompositionElementFilter.class);
        om.addMixIn(CompositionInstance.class, JsonMapper.CompositionInstanceFilter.class);
        om.addMixIn(HPCCConnection.class, JsonMapper.HPCCConnectionFilter.class);
        om.addMixIn(InputElement.class, JsonMapper.InputElementFilter.class);

        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // The last inclusion set is the one in effect; NON_EMPTY leaves out null values as well as
        // empty strings, arrays and collections, so a workunit with no results has no results
        // entry at all.
        om.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        return om;
    }

    @JsonFilter("ECLResult")
    static public class ECLResultFilter {
        /**
         * Filtering applies wherever an ECLResult is written, including inside the results of a
         * WorkunitInfo, so each nested result keeps only these four names.
         */
        public static final String[] properties = { "name", "value", "fileName", "total" };

        @JsonProperty("name") public String getName() { return null; }
        @JsonProperty("value") public String getValue() { return null; }
        @JsonProperty("fileName") public String getFileName() { return null; }
        @JsonProperty("total") public Integer getTotal() { return null; }
    };

    @JsonFilter("WorkunitInfo")
    static public class WorkunitInfoFilter {
        /**
         * Listing a name does not add it: a name reaches the output only if the target type yields
         * a property under it with a non-empty value.
         */
        public static final String[] properties = { "wuid", "owner", "cluster", "jobname", "stateID", "state", "totalThorTime", "applicationValues",
                "errorCount", "warningCount", "infoCount", "resultCount", "results" };

        @JsonProperty("wuid") public String getWuid() { return null; }
        @JsonProperty("owner") public String getOwner() { return null; }
        @JsonProperty("cluster") public String getCluster() { return null; }
        @JsonProperty("jobname") public String getJobname() { return null; }
        @JsonProperty("stateID") public Integer getStateID() { return null; }
        @JsonProperty("state") public String getState() { return null; }
        @JsonProperty("totalThorTime") public String getTotalThorTime() { return null; }
        @JsonProperty("errorCount") public Integer getErrorCount() { return null; }
        @JsonProperty("warningCount") public Integer getWarningCount() { return null; }
        @JsonProperty("infoCount") public Integer getInfoCount() { return null; }
        @JsonProperty("resultCount") public Integer getResultCount() { return null; }
        @JsonProperty("applicationValues") public ApplicationValue[] getApplicationValues() { return null; }
        @JsonProperty("results") public ECLResult[] getResults() { return null; }
    };

    @JsonFilter("CompositionElement")
    static public class CompositionElementFilter {
        /**
         * Each entry is a JSON name: getId is written as uuid below, so the list says uuid, and
         * listing id instead would drop that value.
         */
        public static String[] properties = { "uuid", "repositoryName", "lastModified", "version", "author", "label", "description", "canonicalName" };

        @JsonProperty("repositoryName") public String getRepositoryName() { return null; }
        @JsonProperty("uuid") public String getId() { return null; }
        @JsonProperty("lastModified") public String getLastModified() { return null; }
        @JsonProperty("version") public String getVersion() { return null; }
        @JsonProperty("author") public String getAuthor() { return null; }
        @JsonProperty("label") public String getLabel() { return null; }
        @JsonProperty("description") public String getDescription() { return null; }
        @JsonProperty("canonicalName") public String getCanonicalName() { return null; }
    };

    @JsonFilter("HPCCConnection")
    static public class HPCCConnectionFilter {
        /**
         * A name with no annotated method here, such as useDefaultCluster, passes only if the
         * target type's own property already has that name.
         */
        public static String[] properties = { "label", "espurl", "serverHost", "serverPort", "attributesPort", "userName", "thorCluster", "roxieCluster",
                "useDefaultCluster", "isHttps", "allowInvalidCerts", "roxieServerHost", "roxieInternalServerHost", "roxieServicePort",
                "roxieInternalServicePort", "roxieEspPort", "legacyFlag", "thorclusters", "roxieclusters" };

        @JsonProperty("label") public String getLabel() { return null; }
        @JsonProperty("espurl") public String getEspurl() { return null; }
        @JsonProperty("serverHost") public String getServerHost() { return null; }
        @JsonProperty("serverPort") public String getServerPort() { return null; }
        @JsonProperty("attributesPort") public String getAttributesPort() { return null; }
        @JsonProperty("userName") public String getUserName() { return null; }
        @JsonProperty("thorCluster") public String getThorCluster() { return null; }
        @JsonProperty("roxieCluster") public String getRoxieCluster() { return null; }
        /**
         * Only the name is taken from here; the return type is not used, and the value comes from
         * the target's own method.
         */
        @JsonProperty("isHttps") public String getIsHttps() { return null; }
        @JsonProperty("allowInvalidCerts") public String getAllowInvalidCerts() { return null; }
        @JsonProperty("roxieServerHost") public String getRoxieServerHost() { return null; }
        @JsonProperty("roxieInternalServerHost") public String getRoxieInternalServerHost() { return null; }
        @JsonProperty("roxieServicePort") public String getRoxieServicePort() { return null; }
        @JsonProperty("roxieInternalServicePort") public String getRoxieInternalServicePort() { return null; }
        @JsonProperty("roxieEspPort") public String getRoxieEspPort() { return null; }
        @JsonProperty("legacyFlag") public String getLegacyFlag() { return null; }
        /**
         * getThorClusters is written as thorclusters in lower case, matching the list; its default
         * name thorClusters would be dropped by the filter.
         */
        @JsonProperty("thorclusters") public String getThorClusters() { return null; }
        @JsonProperty("roxieclusters") public String getRoxieClusters() { return null; }
    };

    @JsonFilter("CompositionInstance")
    static public class CompositionInstanceFilter {
        public static String[] properties = { "workunitId", "connectionURL", "compositionName", "compositionUuid", "username", "complete", "running",
                "failed", "paused", "workunit" };

        @JsonProperty("workunitId") public String getWorkunitId() { return null; }
        @JsonProperty("connectionURL") public String getConnectionURL() { return null; }
        @JsonProperty("compositionName") public String getCompositionName() { return null; }
        @JsonProperty("compositionUuid") public String getCompositionId() { return null; }
        /**
         * getCurrentUsername is written as username, the entry in the list; without this name it
         * would not match any listed name.
         */
        @JsonProperty("username") public String getCurrentUsername() { return null; }
        /**
         * The explicit names write the is-prefixed methods as complete, running, failed and
         * paused, the entries in the list.
         */
        @JsonProperty("complete") public String isComplete() { return null; }
        @JsonProperty("running") public String isRunning() { return null; }
        @JsonProperty("failed") public String isFailed() { return null; }
        @JsonProperty("paused") public String isPaused() { return null; }
        @JsonProperty("workunit") public String getWorkunit() { return null; }
    };

    @JsonFilter("InputElement")
    static public class InputElementFilter {
        public static String[] properties = { "name", "type", "default" };

        /**
         * Each of the three names matches its getter's default name, so the annotations keep the
         * names fixed rather than changing them.
         */
        @JsonProperty("name") public String getName() { return null; }
        @JsonProperty("type") public String getType() { return null; }
        @JsonProperty("default") public String getDefault() { return null; }
    }

    @JsonFilter("Composition")
    static public class CompositionFilter {
        public static String[] properties = { "uuid", "lastModified", "version", "description", "author", "label", "inputElements", "repositoryName",
                "canonicalName" };

        /**
         * getId is written as uuid, the name the list holds.
         */
        @JsonProperty("uuid") public String getId() { return null; }
        @JsonProperty("lastModified") public String getLastModified() { return null; }
        @JsonProperty("version") public String getVersion() { return null; }
        @JsonProperty("description") public String getDescription() { return null; }
        @JsonProperty("author") public String getAuthor() { return null; }
        @JsonProperty("label") public String getLabel() { return null; }
        @JsonProperty("inputElements") public String getinputElements() { return null; }
        @JsonProperty("repositoryName") public String getRepositoryName() { return null; }
        /**
         * getContractName is written as canonicalName, so the list names canonicalName and not
         * contractName.
         */
        @JsonProperty("canonicalName") public String getContractName() { return null; }
    };

}
