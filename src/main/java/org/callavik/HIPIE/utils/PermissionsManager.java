/*
 * Decides whether a user may view, edit or run an element, contract or composition. The lazily
 * created shared instance reads the AUTH property as JSON to obtain a user/group service; without
 * it, group membership and admin status are never looked up. The userCan methods reject null
 * targets and call the matching hasPermission. That grants access to the author, then checks the
 * stored permission through the four-argument check. Composition checks also require rights on
 * every contained contract. User records and group sets are cached per lower-cased name for the
 * life of the instance.
 */
package org.callavik.HIPIE.utils;

import com.callavik.web.security.Group;
import com.callavik.web.security.IUserGroupService;
import com.callavik.web.security.User;
import com.callavik.web.security.UserGroupFactory;

import java.util.HashMap;
import java.util.HashSet;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.callavik.HIPIE.Composition;
import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.ContractInstance;
import org.callavik.HIPIE.base.HIPIEElement;
import org.callavik.HIPIE.dude.Permission;
import org.lanvira.kelbase.Kel;

/**
 * 
 * Permissions Manager gets the permissions of current user and check the user permission level when 
 * they're trying to perform restricted actions.
 */
public class PermissionsManager {
    
    /**
     * Set on the first getInstance call; if init throws, the error reaches that caller, the field
     * stays null and the next call tries again.
     */
    private static PermissionsManager instance=null;
    /**
     * Null when AUTH is blank or missing; then group lookups give an empty set and the admin check
     * is skipped.
     */
    private IUserGroupService authManager=null;
    /**
     * Caches getUser results by cleaned, lower-cased name, including null results, and nothing
     * here clears it, so later changes to a user's admin flag are not picked up by this instance.
     */
    private HashMap<String,User> usercache = new HashMap<String,User>();
    /**
     * Lower-cased group machine names per lower-cased user, reloaded only when refresh is
     * requested or the user has no entry yet.
     */
    private HashMap<String,HashSet<String>> usergroups=new HashMap<String,HashSet<String>>();

    public static PermissionsManager getInstance() throws Exception {
        if (instance == null){
            instance = new PermissionsManager();
        }
        return instance;
    }
    
    
    
    /**Constructor - initializes the user/group service from the AUTH property
     *
     */
    public  PermissionsManager() throws Exception
    {
        init();
    }
    
    private void init() throws Exception
    {
        String authprops=PropertyManager.GetProperty("AUTH");
        if (authprops==null || authprops.trim().isEmpty())
        {
            // no authentication
        }
        else 
        {
            JSONParser p = new JSONParser(192);
            JSONObject jo=null;
            try
            {
                jo=(JSONObject)p.parse(authprops);
            }
            catch (Exception e)
            {
                // Both the parse and the service creation wrap failures with the raw AUTH text in
                // the message.
                throw new Exception("Error parsing AUTH property json "+authprops+":"+e.getMessage(),e);
            }
            try
            {
                authManager=UserGroupFactory.GetService(jo);                
            }
            catch (Exception e)
            {
                throw new Exception("Error Initializing UserGroupService from AUTH property json "+authprops+":"+e.getMessage(),e);
            }
        }
    }
    
    /**
     * Checks if a user has a specific permission on an element
     * @param username
     * @param ce
     * @param permType
     * @return True if provided username has permission on provided element, otherwise False
     */
    public Boolean hasPermission(String username, HIPIEElement ce, Permission.PermissionType permType) {
        // The author shortcut compares names with the domain removed and case ignored, so
        // "Alice@corp" matches author "alice".
        if (Clean(username).equalsIgnoreCase(Clean(ce.getAuthor()))){
            return true;
        }
        // With no entry for this permission type the answer is false at once, so the global-admin
        // check in the core method is not reached.
        if (!ce.getPermissions().containsKey(permType) || ce.getPermissions().get(permType) == null){
            return false;
        }
        // Group membership is read from the cache here, since refresh is false.
        return hasPermission(username, ce.getAuthor(), ce.getPermissions().get(permType), false);
    }

    public Boolean hasPermission(String username, Contract ce, Permission.PermissionType permType) {
      if (Clean(username).equalsIgnoreCase(Clean(ce.getAuthor()))){
          return true;
      }
      if (!ce.getPermissions().containsKey(permType) || ce.getPermissions().get(permType) == null){
          return false;
      }

      return hasPermission(username, ce.getAuthor(), ce.getPermissions().get(permType), false);
    }

    public Boolean hasPermission(String username, Kel ce, Permission.PermissionType permType) {
        if (Clean(username).equalsIgnoreCase(Clean(ce.getAuthor()))){
            return true;
        }
        //TODO:FIX
        return true;    
    }
    
    /**
     * Checks in order: author, PUBLIC level, CUSTOM listed user ids, CUSTOM groups, then global
     * admin; the first match returns true and everything else returns false. Levels other than
     * PUBLIC and CUSTOM go straight to the admin check.
     */
    public Boolean hasPermission(String username, String author, Permission perm, boolean refreshGroups) {
    
        username = Clean(username);
        // Clean maps null to an empty string, so a null username or author becomes "" here instead
        // of throwing.
        author=Clean(author);
        username = username.toLowerCase(); // users ids are generally stored in lower case

        if(author != null && author.equalsIgnoreCase(username))
            return true;
        
        if(Permission.PermissionLevel.PUBLIC.equals(perm.getPermissionLevel()))
            return true;
        
        if(Permission.PermissionLevel.CUSTOM.equals(perm.getPermissionLevel())){
            // explicitly listed users
            if(perm.getUserIds() != null && perm.getUserIds().contains(username.toLowerCase())){
                return true;
            }
            if(perm.getGroups()!=null){
                HashSet<String> currentUsersGroups = GetCurrentUserGroups(username, refreshGroups);
                for(String group : perm.getGroups()){
                    // Permission groups are lower-cased before lookup, matching the lower-cased
                    // machine names stored by GetCurrentUserGroups.
                    if(currentUsersGroups.contains(group.toLowerCase())){
                        return true;
                    }
                }
            }
        }
        
        if (authManager!=null)
        {
            if (!usercache.containsKey(username))
            {
                try
                {
                    // A failed lookup returns false without caching anything, so the next call
                    // asks the service again.
                    usercache.put(username, authManager.getUser(username));
                }
                catch (Exception e)
                {
                    Trace.Error("Error retrieving authentication for user " + username +":"+e.getMessage());
                    e.printStackTrace();
                    //TODO proper error message
                    return false;
                }
            }
            //Is Admin?
            User user = usercache.get(username);
            // A user the service returned as null stays cached as null and is treated as not an
            // admin.
            if (user != null && user.getIsGlobalAdmin()){
                return true;
            }
        }
        
        return false;
    }
    
    public Boolean userCanView(String username, HIPIEElement ce){
        if (ce == null){
            return false;
        }
        return hasPermission(username, ce, Permission.PermissionType.VIEW);
    }

    public Boolean userCanEdit(String username, HIPIEElement ce){
        if (ce == null){
            return false;
        }
        return hasPermission(username, ce, Permission.PermissionType.EDIT);
    }

    public Boolean userCanRun(String username, HIPIEElement ce){
        if (ce == null){
            return false;
        }
        return hasPermission(username, ce, Permission.PermissionType.RUN);
    }

        public boolean userCanEdit(String username, Contract cmp) {
            if (cmp == null){
                return false;
            }
            return hasPermission(username, cmp, Permission.PermissionType.EDIT);
    }

    public boolean userCanEdit(String username, Kel cmp)
    {
        if (cmp == null){
            return false;
        }
        return hasPermission(username, cmp, Permission.PermissionType.EDIT);
    }
	
    public boolean userCanView(String username, Contract cmp) {
            if (cmp == null){
                return false;
            }                
            return hasPermission(username, cmp, Permission.PermissionType.VIEW);
    }

    public boolean userCanRun(String username, Contract cmp) {
            if (cmp == null){
                return false;
            }
            return hasPermission(username, cmp, Permission.PermissionType.RUN);
    }

    public boolean userCanEdit(String username, Composition cmp) {
        if (cmp == null){
            return false;
        }
        // The composition's own EDIT right is checked first; each contained contract then needs
        // only VIEW, a null contract counts as not viewable, and an empty composition gets just
        // the base result.
        boolean base = hasPermission(username, cmp, Permission.PermissionType.EDIT);
        
        if (base) // check to see that user can view all subcontracts when editing
        {
            for (ContractInstance ci : cmp.getContractInstances().values())
            {
                Contract c = ci.getContract();
                if (!userCanView(username, c))
                    return false;
            }
        }
        return base;
    }


    public boolean userCanView(String username, Composition cmp) {
        if (cmp == null){
            return false;
        }
        // Viewing likewise requires VIEW on every contained contract.
        boolean base  = hasPermission(username, cmp, Permission.PermissionType.VIEW);
        
        if (base) // check to see that user can view all subcontracts when viewing
        {
            for (ContractInstance ci : cmp.getContractInstances().values())
            {
                Contract c = ci.getContract();
                if (!userCanView(username, c))
                    return false;
            }
        }
        return base;
    }

    public boolean userCanRun(String username, Composition cmp) {
        if (cmp == null){
            return false;
        }
        // Running requires RUN, not just VIEW, on every contained contract; the loop stops at the
        // first failure.
        boolean base =  hasPermission(username, cmp, Permission.PermissionType.RUN);
        
              
        if (base) // check to see that user can run all subcontracts when Running
        {
            for (ContractInstance ci : cmp.getContractInstances().values())
            {
                Contract c = ci.getContract();
                if (!userCanRun(username, c))
                    return false;
            }
        }
        return base;
    }

    public boolean userCanCreateTemplate(String username, Composition cmp) {
        // currently all users can create
        return true;
    }

    
    private HashSet<String> GetCurrentUserGroups(String username,boolean refresh)
    {
        // A fresh empty set is returned when there is no service or the lookup fails, so callers
        // never receive null.
        HashSet<String> results=new HashSet<String>();
        if (authManager==null)
        {
            return results;
        }
        username=username.toLowerCase();
        if (refresh || !this.usergroups.containsKey(username.toLowerCase()))
        {
            // An empty set is stored before the lookup, so users with no groups, or unknown users,
            // are cached and not queried again.
            this.usergroups.put(username,new HashSet<String>());
            try
            {
                User usr=authManager.getUser(username);
                if (usr!=null)
                {
                    for (Group grp:usr.getGroups())
                    {
                        usergroups.get(username).add(grp.getMachineName().toLowerCase());
                    }
                }
            }
            catch (Exception e)
            {
                Trace.Error("Error retrieving user from MBS:"+e.getMessage());
                e.printStackTrace();
                // On failure the placeholder entry is removed so the next call queries the service
                // again.
                usergroups.remove(username);
                return results;
            }
        }
        return usergroups.get(username);
    }

    /**
     * @return the authManager
     */
    public IUserGroupService getAuthManager() {
        return authManager;
    }

    /**
     * @param svc  the authManager to set
     */
    public void setAuthManager(IUserGroupService svc) {
        // Replacing the service does not clear the user or group caches.
        this.authManager = svc;
    }

    /**
     * removes the DOMAIN portion of a user
     * @param username 
     * @return 
     */
    static public String Clean(String username)
    {
        // Examples: null gives "", "bob@corp" gives "bob", "@corp" gives "", while "a@b@c" (three
        // parts) and "bob@" (split drops the trailing empty part) stay unchanged.
        if (username==null)
            return "";
        if (username.contains("@"))
        {
            String[] info=username.split("@");
            if (info.length==2)
            {
                username=info[0];
            }
        }
        return username;
    }
}
