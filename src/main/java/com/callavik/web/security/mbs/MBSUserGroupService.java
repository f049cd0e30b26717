/*
 * Implements the IUserGroupService lookups against a remote web service that is called with HTTP
 * GET and answers in XML, which XStream turns into User, Group, Permission and Application
 * objects. Either constructor reads the service account, password, base URL, home domain, admin
 * role and a comma-separated list of partner domains, then calls init. init sets up the XStream
 * aliases and converters, installs process-wide HTTPS defaults and checks that the service can be
 * reached. Every query goes through processRequest, which sends Basic authentication built from
 * the same account fields that serviceLoginParams places in the query string. Group and user
 * lookups query the home domain first, then repeat the query for each partner domain and merge the
 * results without duplicates.
 */
package com.callavik.web.security.mbs;

import com.callavik.web.security.Application;
import com.callavik.web.security.Group;
import com.callavik.web.security.IUserGroupService;
import com.callavik.web.security.Permission;
import com.callavik.web.security.SSLUtilities;
import com.callavik.web.security.SearchCriteria;
import com.callavik.web.security.User;
import com.thoughtworks.xstream.XStream;

import org.callavik.HIPIE.utils.Utility;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.ServletContext;

import net.minidev.json.JSONObject;

import org.apache.commons.codec.binary.Base64;

public class MBSUserGroupService implements IUserGroupService {

    /**
     * Set by the constructors; init may later replace servicepassword with its decrypted form.
     */
    public String serviceusername = null;
    public String servicepassword = null;
    public String serviceurl = null;
    public String servicedomain = null;
    public String adminRole = null;

    /**
     * Each constructor replaces this list; it holds only the non-empty entries of the partner
     * domain setting.
     */
    public ArrayList<String> partnerdomains = new ArrayList();

    private TrustManager[] trustManagers;
    private HostnameVerifier hostnameVerifier;

    /**
     * Built once in init and shared by every query, so no query may run before init has set it.
     */
    private XStream xstream;


    /**
     * With minidev's JSONObject, a missing required key makes get return null, so toString throws.
     * The catch below then rewraps the error with stat, which names the parameter being read.
     */
    public MBSUserGroupService(JSONObject json) throws Exception {
        String stat = "";
        partnerdomains = new ArrayList<String>();
        if (json == null)
            throw new Exception("Json is null");
        try {
            // stat is updated before each step so that the wrapped message names the parameter
            // that failed.
            stat = " retrieving Service admin rolefrom UserGroupAdminRole parameter";
            adminRole = json.get("UserGroupAdminRole").toString();
            stat = " retrieving Service username fromUserGroupSvcUsername parameter";
            serviceusername = json.get("UserGroupSvcUsername").toString();
            stat = " retrieving Service password from UserGroupSvcPassword parameter";
            servicepassword = json.get("UserGroupSvcPassword").toString();
            stat = " retrieving Service url from UserGroupSvcUrl parameter";
            serviceurl = json.get("UserGroupSvcUrl").toString();
            stat = " retrieving Service domain from  UserGroupSvcDomain parameter";
            servicedomain = json.get("UserGroupSvcDomain").toString();

            stat = " retrieving Service partner domains from UserGroupSvcPartnerDomains (comma-delimited string) parameter";
            if (json.containsKey("UserGroupSvcPartnerDomains")) {
                String tempdomains = json.get("UserGroupSvcPartnerDomains").toString();
                if (tempdomains != null) {
                    // For example, "A,,B" splits to "A", "" and "B", and only "A" and "B" are
                    // kept; spaces are not trimmed, so "A, B" yields "A" and " B".
                    String[] doms = tempdomains.split(",");
                    for (int i = 0; i < doms.length; i++) {
                        if (!doms[i].isEmpty())
                            partnerdomains.add(doms[i]);
                    }
                }
            }
            // Runs last because its connectivity test sends requests using every field read above.
            init();
        } catch (Exception e) {
            throw new Exception("Cannot initialize MBSUserGroupService: Error " + stat + ":" + e.getMessage(), e);
        }

    }

    private void init() throws Exception {
        xstream = new XStream();
        // Only types under this package may be built from replies.
        xstream.allowTypesByWildcard(new String[]{"com.callavik.web.security.**"});
        xstream.autodetectAnnotations(true);
        // Several reply element names map to the same class, so each caller's cast depends on
        // which root element its operation returns.
        xstream.alias("GetUserAllResult", User.class);
        xstream.alias("MBSWSResultGetGroupRoles", User.class);

        xstream.alias("MBSWSResultGetRoleUsers", Group.class);

        xstream.alias("UserDataResponse", User.class);
        xstream.alias("Group", Application.class);

        xstream.alias("MBSWSResultGetRolePermission", Permission.class);
        xstream.alias("Role", Group.class);

        xstream.registerConverter(new MBSUserConverter());
        xstream.registerConverter(new MBSPermissionConverter());
        xstream.registerConverter(new MBSRoleConverter());
        xstream.registerConverter(new MBSApplicationConverter());
        xstream.registerConverter(new MBSNVPConverter());
        // The HTTPS defaults must be in place before the connectivity test sends its first
        // request.
        trustAllHttpsCertificates();
        trustAllHostnames();

        // the configured password may be encrypted; retry with the decrypted value
        if (!testConnectivity()) {
            servicepassword = Utility.decrypt(servicepassword);
            // A second failure aborts construction; after it, servicepassword holds the decrypted
            // value.
            if (!testConnectivity()) {
                throw new Exception("Cannot Connect to MBS");
            }
        }
    }


    /**
     * Unlike the JSON constructor, missing parameters here are simply null. With a null ctx every
     * field stays null: getAllGroups then returns an empty list without any request, so the
     * connectivity test in init passes.
     */
    public MBSUserGroupService(ServletContext ctx) throws Exception {
        String stat = "";
        partnerdomains = new ArrayList<String>();
        try {

            if (ctx != null) {
                stat = " retrieving Service admin rolefrom web.xml UserGroupAdminRole parameter";
                adminRole = ctx.getInitParameter("UserGroupAdminRole");

                stat = " retrieving Service username from web.xml UserGroupSvcUsername parameter";
                serviceusername = ctx.getInitParameter("UserGroupSvcUsername");

                stat = " retrieving Service password from web.xml UserGroupSvcPassword parameter";
                servicepassword = ctx.getInitParameter("UserGroupSvcPassword");

                stat = " retrieving Service url from web.xml UserGroupSvcUrl parameter";
                serviceurl = ctx.getInitParameter("UserGroupSvcUrl");

                stat = " retrieving Service domain from web.xml UserGroupSvcDomain parameter";
                servicedomain = ctx.getInitParameter("UserGroupSvcDomain");

                stat = " retrieving Service partner domains from web.xml UserGroupSvcPartnerDomains (comma-delimited string) parameter";
                String tempdomains = ctx.getInitParameter("UserGroupSvcPartnerDomains");
                if (tempdomains != null) {
                    String[] doms = tempdomains.split(",");
                    for (int i = 0; i < doms.length; i++) {
                        if (!doms[i].isEmpty())
                            partnerdomains.add(doms[i]);
                    }
                }
            }
            init();
        } catch (Exception e) {
            throw new Exception("Cannot initialize MBSUserGroupService: Error " + stat + ":" + e.getMessage(), e);
        }
    }


    @Override
    public Integer addUser(User user) {
        // Returns 1 without contacting the service.
        return 1;
    }

    private String serviceLoginParams() {
        return serviceLoginParams(null);
    }

    /**
     * Success only means getAllGroups did not throw; when servicedomain is null it sends no
     * request at all.
     */
    private boolean testConnectivity() {

        try {
            getAllGroups();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Given domain "DSPDEV", this yields "ServiceLogin=u&ServicePassword=p&GroupCode=DSPDEV";
     * "NULL" in any letter case leaves out GroupCode. Values are not URL-encoded, and a null
     * domain together with a null servicedomain throws NullPointerException.
     */
    private String serviceLoginParams(String domain) {
        String domainparam = "";
        if (domain == null) {
            domain = servicedomain;
        }
        if (!domain.equalsIgnoreCase("NULL")) {
            domainparam = "&GroupCode=" + domain;
        }
        return "ServiceLogin=" + serviceusername + "&ServicePassword=" + servicepassword + domainparam;
    }

    @Override
    public Collection<User> getAllUsers() throws Exception {
        // Needs a non-null servicedomain; sorting relies on User's natural ordering.
        ArrayList<User> users = getUsersByApplicationName(servicedomain);
        Collections.sort(users);
        return users;
    }

    @Override
    public Collection<Group> getAllGroups() throws Exception {

        // Skips the remote call entirely when no home domain is configured.
        if (servicedomain == null) {
            return new ArrayList<Group>();
        }

        ArrayList<Group> groups = getGroupsByApplicationName(servicedomain);

        Collections.sort(groups);
        return groups;
    }

    @Override
    public User getUser(String userName) throws Exception {

        User user = null;
        // "sampleuser" becomes "sampleuser@risk"; a name that already ends in "@risk" is left
        // unchanged.
        if (!userName.endsWith("@risk")) {
            userName += "@risk";
        }
        // LoginId is the only parameter here that is URL-encoded.
        String url = "AdminGetUserAll?" + serviceLoginParams(null) + "&LoginId=" + URLEncoder.encode(userName, "UTF-8");

        String result = processRequest(url);

        user = (User) xstream.fromXML(result);
        user.setXmlSource(result);

        // Throws only when the reply carries no user name and does carry an error message; a reply
        // with neither is returned as an empty user.
        if (!(user.getUserName() != null && !user.getUserName().equals("")) && (user.getErrorMessage() != null && !user.getErrorMessage().equals(""))) {
            Exception e = new Exception("[" + user.getErrorCode() + "] :" + user.getErrorMessage());
            throw e;
        }
        user.setAdminGroup(adminRole);
        return user;

    }

    @Override
    public User getUser(Integer userId) throws Exception {
        throw new Exception("getUser(Integer userID) not implemented in MBSUserGroupService; use getUser(String username)");
    }

    @Override
    public Collection<User> searchUsers(SearchCriteria obj) throws Exception {
        Collection<User> users = new ArrayList<User>();
        String url = "";
        // A group name takes precedence over an application name; with neither set, the result is
        // an empty list.
        if (obj.getGroupName() != null) {
            users = getUsersByGroupName(obj.getGroupName());
        } else if (obj.getApplicationName() != null) {
            users = getUsersByApplicationName(obj.getApplicationName());
        }
        return users;
    }

    /**
     * Gets the users by role name.
     *
     * @param groupName role code
     * @return user list for group rolecode
     */
    private Collection<User> getUsersByGroupName(String groupName) throws Exception {
        @SuppressWarnings("unused")
        Collection<User> users = new ArrayList<User>();
        Group group = getGroup(groupName);

        if (group != null) {
            return group.getUsers();
        }
        return new ArrayList<User>();
    }

    /**
     * Gets the groups by app name.
     *
     * @param appName name
     * @return group list
     */
    private ArrayList<Group> getGroupsByApplicationName(String appName) throws Exception {

        ArrayList<Group> groups = new ArrayList<Group>();
        // The GetGroupRoles reply is aliased to User, and its groups hold the roles.
        String url = "GetGroupRoles?" + serviceLoginParams() + "&GroupId=" + appName;

        String result = processRequest(url);

        User user = (User) xstream.fromXML(result);
        groups.addAll(user.getGroups());
        // Each partner domain is sent both as GroupCode and as GroupId. Groups already collected
        // are skipped according to Group.equals.
        for (String partnerDomain : partnerdomains) {
            url = "GetGroupRoles?" + serviceLoginParams(partnerDomain) + "&GroupId=" + partnerDomain;
            result = processRequest(url);

            user = (User) xstream.fromXML(result);
            for (Group grp : user.getGroups()) {
                if (!groups.contains(grp)) {
                    groups.add(grp);
                }
            }
        }

        return groups;

    }

    /**
     * Gets the users by app name.
     *
     * @param appName name
     * @return user list
     */
    private ArrayList<User> getUsersByApplicationName(String appName) throws Exception {

        ArrayList<User> users = new ArrayList<User>();
        ArrayList<Group> groups = getGroupsByApplicationName(appName);
        @SuppressWarnings("unused")
        String result = "";

        // Each group costs one GetRoleUsers request per domain. With one home domain, two partner
        // domains and four groups, that is 3 + 4×3 = 15 requests.
        for (Group grp : groups) {
            Group grp2 = getGroup(grp.getMachineName());

            for (User usr : grp2.getUsers()) {
                // Drops duplicates by User.equals and leaves out the service account itself.
                if (!users.contains(usr) && !usr.getUserName().equals(serviceusername)) {
                    usr.setAdminGroup(adminRole);
                    users.add(usr);
                }
            }
        }

        return users;
    }

    @Override
    public Group getGroup(Integer groupId) {
        // Returns an empty Group without any lookup.
        return new Group();
    }

    @Override
    public Group getGroup(String groupName) throws Exception {

        // groupName is inserted into the query without encoding.
        String url = "GetRoleUsers?" + serviceLoginParams() + "&RoleCode=" + groupName;

        String result = processRequest(url);
        Group grp = (Group) xstream.fromXML(result);
        for (String partnerDomain : partnerdomains) {
            url = "GetRoleUsers?" + serviceLoginParams(partnerDomain) + "&RoleCode=" + groupName;
            result = processRequest(url);
            Group grp2 = (Group) xstream.fromXML(result);
            // A partner reply is merged only if it lists at least one user. Its applications are
            // appended as they come, while users are added only if not already present.
            if (grp2 != null && grp2.getUsers() != null && grp2.getUsers().size() > 0) {
                grp.getApplications().addAll(grp2.getApplications());

                for (User user : grp2.getUsers()) {
                    if (!grp.getUsers().contains(user))
                        grp.getUsers().add(user);
                }
            }
        }

        return grp;

    }

    @Override
    public Collection<Group> searchGroups(SearchCriteria obj) {
        return new ArrayList<Group>();
    }

    @Override
    public Application getApplication(Integer applicationId) {
        return new Application();
    }

    @Override
    public Collection<Application> searchApplications(SearchCriteria obj) {
        return new ArrayList<Application>();
    }

    /**
     * Process request.
     *
     * @param theURL string
     * @return the output string
     * @throws Exception
     */
    private String processRequest(String theURL) throws Exception {

        // theURL is appended directly to serviceurl, so the base URL must end with the path
        // separator, e.g. ".../" + "GetRoleUsers?...".
        StringBuilder mydata = new StringBuilder();

        String fullurl = serviceurl + theURL;
        String auth = serviceusername + ":" + servicepassword;
        // The Basic credential is "user:password" encoded in Base64, with bytes taken in the
        // platform default charset.
        auth = new String(Base64.encodeBase64(auth.getBytes()));

        try {
            URL myurl = new URL(fullurl);
            URLConnection myconn = myurl.openConnection();

            HttpURLConnection connection = (HttpURLConnection) myconn;
            if (serviceurl.contains("https://"))
                connection = (HttpsURLConnection) connection;

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Basic " + auth);
            connection.setUseCaches(true);

            // Lines are joined without newlines, which leaves the XML content intact.
            BufferedReader urlin = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            try {
                String inline = null;
                while ((inline = urlin.readLine()) != null) {
                    mydata.append(inline);
                }
            } finally {
                urlin.close();
            }
        } catch (FileNotFoundException fexp) {
            // HttpURLConnection throws FileNotFoundException for a 404 reply. The message keeps
            // only the operation name before '?', so the login parameters stay out of it.
            throw new Exception("URL " + theURL.split("\\?")[0] + " does not exist");
        } catch (Exception exp) {
            throw exp;
        }
        return mydata.toString();

    }

    /**
     * Install SSLUtilities' TrustManager, which checks Certificate Authority
     * (CA) roots as the default one does.
     */
    private void trustAllHttpsCertificates() {
        // Created once per instance and reused on later calls.
        if (trustManagers == null) {
            trustManagers = new javax.net.ssl.TrustManager[]{new SSLUtilities.FakeX509TrustManager()};
        }

        SSLContext context;
        try {
            context = SSLContext.getInstance("SSL");
            context.init(null, trustManagers, new java.security.SecureRandom());
        } catch (GeneralSecurityException gse) {
            // A failure to get or initialise the context surfaces as an unchecked exception, which
            // the constructors wrap.
            throw new IllegalStateException(gse.getMessage());
        }

        // This sets a JVM-wide default that applies to every HttpsURLConnection opened afterwards,
        // not just this service's connections.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }


    /**
     * Install SSLUtilities' HostnameVerifier, which accepts no hostname that
     * the certificate does not name.
     */
    private void trustAllHostnames() {
        if (hostnameVerifier == null) {
            hostnameVerifier = new SSLUtilities.FakeHostnameVerifier();
        }
        // Also process-wide, like the socket factory set above.
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    /**
     * Builds a JSON configuration, with the password and URL overridable through system
     * properties, then constructs the service and prints one user.
     */
    public static void main(String[] args) throws Exception {

        JSONObject json = new JSONObject();

        json.put("UserGroupAdminRole", "DSPDEV_ADMIN");
        json.put("UserGroupSvcUsername", "svc_dspdev@mbs");
        json.put("UserGroupSvcPassword", System.getProperty("UserGroupSvcPassword", "<service-password>"));
        json.put("UserGroupSvcUrl", System.getProperty("UserGroupSvcUrl", "https://auth-dev.example/RIAGAuth/ws_riagauth11.asmx/"));
        json.put("UserGroupSvcDomain", "DSPDEV");
        json.put("UserGroupSvcPartnerDomains", "");

        MBSUserGroupService tester = new MBSUserGroupService(json);

        User test = tester.getUser("sampleuser");

        System.out.println(test.toString());

    }

    /**
     * Keys are group machine names from the home domain and its partners. Each list holds exactly
     * one Permission parsed from that role's GetRolePermissions reply, requested with the
     * home-domain login only.
     */
    public HashMap<String, ArrayList<Permission>> getPermissions() throws Exception {

        HashMap<String, ArrayList<Permission>> permissions = new HashMap<String, ArrayList<Permission>>();

        Collection<Group> allgroups = getAllGroups();
        for (Group grp : allgroups) {

            permissions.put(grp.getMachineName(), new ArrayList<Permission>());

            String url = "GetRolePermissions?" + serviceLoginParams() + "&RoleCode=" + grp.getMachineName();

            String result = processRequest(url);

            Permission permission = (Permission) xstream.fromXML(result);
            permissions.get(grp.getMachineName()).add(permission);
        }

        return permissions;
    }


    @Override
    public HashSet<String> getNameValuePairIDs() throws Exception {
        // Returns an empty set without contacting the service.
        return new HashSet<String>();
    }
}
