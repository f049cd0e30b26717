/*
 * Builds and holds the checked settings for one Git repository from a loosely typed map. The
 * constructor lowercases every key, reads values and defaults into fields, checks what the chosen
 * access method requires, then trims strings and canonicalises the local directory. These steps
 * must run in that order, because validation reads the populated fields and standardize expects
 * localDir to be present. The SSH or HTTP URL used for Git work is derived from the HTTP URL, and
 * secrets are decrypted on load according to per-secret flags and the environment. Two maps go
 * back out: a listing without secrets, and a save map that re-encrypts them and sets their flags.
 */
package org.callavik.HIPIE.repo;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.callavik.HIPIE.repo.GitRepository.Environment;
import org.callavik.HIPIE.repo.GitRepository.GitAccessMethod;
import org.callavik.HIPIE.repo.GitRepository.GitPlatform;
import org.callavik.HIPIE.utils.Utility;
import org.callavik.HIPIE.utils.Trace;

/**
 * This class is responsible for providing a single object that holds all the required config needed to
 * access and manage a GitRepository in HIPIE. Whenever the HIPIE config data (file/db stored) is
 * modified with regards to Git repositories being used, this class is supposed to be updated as well.
 */
public class GitRepoConfig {

   /**
    * Defaults to HTTP when the map names no access method; it decides which secrets are read and
    * which fields validate demands.
    */
   private GitAccessMethod gitAccessMethod = GitAccessMethod.HTTP;
   private String userName;
   /**
    * Read and required only for SSH access, and decrypted on load when its flag or the environment
    * calls for it.
    */
   private String privateToken;
   private String privateKeyLocation;
   private String privateKeyPassPhrase;
   /**
    * Decides how unflagged secrets are handled: on SERVER a non-blank secret with no flag is taken
    * as encrypted, on LOCAL it is read as plain text.
    */
   private Environment environment = Environment.SERVER;
   /**
    * The URL used for Git operations: for HTTP access it is the HTTP URL itself, for SSH it is an
    * ssh form built from it.
    */
   private String repoUrl;
   private String httpRepoUrl;
   /**
    * Only read for HTTP access, and left out of createListProperties so it never reaches the debug
    * log.
    */
   private String password;
   /**
    * Holds a canonical absolute path once standardize has run.
    */
   private String localDir;
   /**
    * Optional: null is accepted, but a blank value is rejected.
    */
   private String branch;

   /**
    * The platform hosting the git repository (GitLab or GitHub). It decides the form of the SSH repository URL.
    */
   private GitPlatform platform = GitPlatform.GITLAB;

   private boolean checkPermissions;

   private boolean readonly;

   /**
    * In seconds. The default -1 means no periodic refresh, and any other value below 1 is
    * rejected.
    */
   private int refreshInterval = -1;

   /**
    * Never read from the map; it is only emitted in createListProperties and copied by clone.
    */
   private RepositoryType type = RepositoryType.GIT;

   /**
    * Used only by clone, which fills every field directly and so skips parsing and validation.
    */
   private GitRepoConfig()
   {

   }

   /**
    * @param initConfigMap The configuration map to build the GitRepoConfig object from.
    *                      The following attributes are a must: localdir and httpRepoUrl.
    *                      If GitAccessMethod is HTTP then user and password are requisite.
    *                      If it is SSH then privateToken is needed.
    */
   public GitRepoConfig(Map<String, Object> initConfigMap) throws InvalidGitConfigException, IOException, GeneralSecurityException
   {
      Trace.Debug("Creating instance of GitRepoConfig");
      // Keys are lowercased first so lookups with the lowercase GitRepository key constants match
      // whatever casing the caller used; for example "LocalDir" becomes "localdir".
      initConfigMap = this.standardizeKeysCase(initConfigMap);

      // Population must come before validate because validate checks fields, not the map; the URL
      // format and the refresh interval are already checked during population.
      this.populateValuesFromMap(initConfigMap);
      this.validate(initConfigMap);
      // Trimming comes after validation, so a value made only of spaces is rejected rather than
      // silently trimmed to empty.
      this.standardize();
      Trace.Debug(String.format("Config successfully Initialized with the following properties. The password has been hidden\n%s", this.createListProperties()));
   }

   /**
    * Changes the case of the keys to lower case for future fetching
    */
   private Map<String, Object> standardizeKeysCase(Map<String, Object> initConfigMap)
   {
      // A new map is built so the caller's map is left unchanged; if two keys differ only in case,
      // whichever the iteration reaches last wins.
      Map<String, Object> configMapCopy = new HashMap<>(initConfigMap.size());

      for (Map.Entry<String, Object> mapEntry : initConfigMap.entrySet())
      {
         configMapCopy.put(mapEntry.getKey().toLowerCase(), mapEntry.getValue());
      }
      return configMapCopy;
   }

   /**
    * Internal method to populate values from the map
    */
   private void populateValuesFromMap(Map<String, Object> initConfigMap) throws InvalidGitConfigException, GeneralSecurityException, IOException
   {
      // Attempt to populate enum attributes as they are
      this.gitAccessMethod = this.fetchEnumVals(initConfigMap, this.gitAccessMethod, GitRepository.GIT_ACCESS_METHOD);
      // Enum settings may arrive either as enum constants or as case-insensitive strings, and the
      // field's current value serves as the default when the entry is missing or blank.
      this.environment = this.fetchEnumVals(initConfigMap, this.environment, GitRepository.ENVIRONMENT);
      // Plain casts: a non-String value under these keys throws ClassCastException.
      this.privateKeyLocation = (String) initConfigMap.get(GitRepository.PRIVATE_KEY_LOCATION);
      this.userName = (String) initConfigMap.get(GitRepository.USER);
      this.localDir = (String) initConfigMap.get(GitRepository.LOCALDIR);
      this.branch = (String) initConfigMap.get(GitRepository.BRANCH);

      this.platform = this.fetchEnumVals(initConfigMap, this.platform, GitRepository.PLATFORM);
      // A missing or blank entry keeps the default of false; a present value must be a Boolean.
      this.checkPermissions = this.fetchAttribFromMap(initConfigMap, this.checkPermissions, GitRepository.CHECK_PERMISSIONS);
      this.readonly = this.fetchAttribFromMap(initConfigMap, this.readonly, GitRepository.READONLY);

      // The access method and platform must already be set here, because validateAndPopulateUrls
      // derives repoUrl from them.
      this.httpRepoUrl = (String) initConfigMap.get(GitRepository.HTTP_REPO_URL);
      this.validateAndPopulateUrls();

      this.populateRefreshInterval(initConfigMap);
      // Secrets are read last because decryptIfNecessary depends on the environment and access
      // method set above.
      this.populateEncryptedData(initConfigMap);
   }

   private void validateAndPopulateUrls() throws InvalidGitConfigException
   {
      this.validateIsAvailable(this.httpRepoUrl, GitRepository.HTTP_REPO_URL);
      // Trimming before the prefix test keeps leading spaces from failing the scheme check.
      this.httpRepoUrl = this.httpRepoUrl.trim();

      boolean apiUrlHttp = StringUtils.startsWithIgnoreCase(this.httpRepoUrl, "http://");
      boolean apiUrlHttps = StringUtils.startsWithIgnoreCase(this.httpRepoUrl, "https://");

      // The URL must start with either http:// or https://
      if (!(apiUrlHttp || apiUrlHttps))
      {
         throw new InvalidGitConfigException(String.format("The provided URL (%s) is not a valid HTTP/HTTPS URL", this.httpRepoUrl));
      }

      if (GitAccessMethod.HTTP.equals(this.gitAccessMethod))
      {
         this.repoUrl = this.httpRepoUrl;
      }
      else
      {
         String protocolString = GitPlatform.GITLAB.equals(this.platform) ? "ssh://git@" : "ssh://";
         this.repoUrl = protocolString + this.httpRepoUrl.substring(apiUrlHttp ? "http://".length() : "https://".length());
      }
   }

   /**
    * This method is responsible for retrieving, and populating the private token, passphrase and password attribs from the map
    * in the case that they are or are not encrypted.
    */
   private void populateEncryptedData(Map<String, Object> initConfigMap) throws GeneralSecurityException, IOException, InvalidGitConfigException
   {
      // Only the secrets of the chosen access method are read; the others stay null, and
      // createSaveProperties then stores false flags for them.
      if (GitAccessMethod.HTTP.equals(this.gitAccessMethod))
      {
         this.password = this.decryptIfNecessary(initConfigMap, GitRepository.PASSWORD, GitRepository.PASSWORD_ENCRYPTED);
      }
      else
      {
         this.privateToken = this.decryptIfNecessary(initConfigMap, GitRepository.PRIVATE_TOKEN, GitRepository.PRIVATE_TOKEN_ENCRYPTED);
         this.privateKeyPassPhrase = this.decryptIfNecessary(initConfigMap, GitRepository.PRIVATE_KEY_PASSPHRASE, GitRepository.PASSPHRASE_ENCRYPTED);
      }
   }

   /**
    * Returns the raw value, or its decryption when required; a null result from Utility.decrypt is
    * reported as an InvalidGitConfigException naming the attribute.
    */
   private String decryptIfNecessary(Map<String, Object> configMap, String attribName, String flagName) throws GeneralSecurityException, IOException, InvalidGitConfigException
   {
      // When present, the flag must be a Boolean object, not a string.
      Boolean decryptFlag = (Boolean) configMap.get(flagName);
      String value = (String) configMap.get(attribName);

      // If no flag is given & we're running on the server, a non-blank value is assumed to be encrypted.
      boolean decryptionNeeded = false;

      // Cases: a true flag decrypts, a false flag keeps the value as is, and a missing flag
      // decrypts only on SERVER with a non-blank value, so a null or blank secret is never passed
      // to decrypt in that case.
      if (decryptFlag == null)
      {
         if (Environment.SERVER.equals(this.environment) && StringUtils.isNotBlank(value))
         {
            decryptionNeeded = true;
         }
      }
      else if (decryptFlag)
      {
         decryptionNeeded = true;
      }

      if (decryptionNeeded)
      {
         value = Utility.decrypt(value);
         if (value == null)
         {
            throw new InvalidGitConfigException(attribName + " not encrypted correctly");
         }
      }
      return value;
   }

   private void populateRefreshInterval(Map<String, Object> initConfigMap) throws InvalidGitConfigException
   {
      // For example, a map value of 30 gives 30, a missing or blank value keeps -1, and 0 or -5
      // throws; a present value must be an Integer.
      this.refreshInterval = this.fetchAttribFromMap(initConfigMap, this.refreshInterval, GitRepository.REFRESH_INTERVAL);

      if (this.refreshInterval < 1 && this.refreshInterval != -1)
      {
         throw new InvalidGitConfigException("Invalid refresh interval: " + this.refreshInterval);
      }
   }

   // Helper method to help safely return values from map. If value is not present (like boolean values), it can deal with default values.
   private <T> T fetchAttribFromMap(Map<String, Object> map, T defaultVal, String attribName)
   {
      Object obj = map.get(attribName);
      if (obj == null || (obj instanceof String && StringUtils.isBlank((String) obj)))
      {
         return defaultVal;
      }

      return (T) obj;
   }

   // Helper method to deal with string values to enums.
   private <T> T fetchEnumVals(Map<String, Object> map, T defaultVal, String attribName)
   {
      try
      {
         T obj = this.fetchAttribFromMap(map, defaultVal, attribName);

         // The string case is sent into the catch block, so every string value goes through the
         // same name-to-constant conversion.
         if (obj instanceof String)
         {
            throw new ClassCastException(String.format("Cannot cast value of attribute %s from String to enum", attribName));
         }

         return obj;
      }
      catch (ClassCastException e)
      {
         Object obj = map.get(attribName);
         if (obj instanceof String)
         {
            String value = ((String) obj).toUpperCase();
            return (T) Enum.valueOf((Class) defaultVal.getClass(), value);
         }
         throw e;
      }
   }


   /**
    * Checks the populated fields: localDir is always required and branch is optional but not
    * blank; HTTP then needs user and password, while SSH needs the token and forbids a user.
    */
   private void validate(Map<String, Object> initConfigMap) throws InvalidGitConfigException
   {
      this.validateIsAvailable(this.localDir, GitRepository.LOCALDIR);
      this.validateNotBlankIfAvailable(this.branch, GitRepository.BRANCH);

      // If that's the case, then username and password is essential
      if (GitAccessMethod.HTTP.equals(this.gitAccessMethod))
      {
         this.validateIsAvailable(this.userName, GitRepository.USER);
         this.validateIsAvailable(this.password, GitRepository.PASSWORD);
      }
      else
      {
         // For SSH, any user entry in the map is rejected, even a blank one, because
         // validateIsNotAvailable only tests for null.
         this.validateIsAvailable(this.privateToken, GitRepository.PRIVATE_TOKEN);
         this.validateNotBlankIfAvailable(this.privateKeyLocation, GitRepository.PRIVATE_KEY_LOCATION);
         this.validateNotBlankIfAvailable(this.privateKeyPassPhrase, GitRepository.PRIVATE_KEY_PASSPHRASE);

         // Username must not be provided when working in PRIVATE_TOKEN mode
         this.validateIsNotAvailable(this.userName, GitRepository.USER, this.gitAccessMethod);
      }
   }

   /**
    * Null, empty and whitespace-only values all count as blank.
    */
   private void validateIsAvailable(String propValue, String propName) throws InvalidGitConfigException
   {
      if(StringUtils.isBlank(propValue))
          throw new InvalidGitConfigException(propName + " may not be null or blank");
   }

   private void validateIsNotAvailable(String attribVal, String attribName, GitAccessMethod gitAccessMethod) throws InvalidGitConfigException
   {
      if (attribVal != null)
      {
         throw new InvalidGitConfigException(String.format("%s must not be provided in case of Git access via %s", attribName, gitAccessMethod));
      }
   }

   /**
    * Null passes because the attribute is simply omitted; an empty or whitespace-only value fails.
    */
   private void validateNotBlankIfAvailable(String value, String attribName) throws InvalidGitConfigException
   {
      if (value != null && StringUtils.isBlank(value))
      {
         throw new InvalidGitConfigException(String.format("The value of attribute %s must either be not provided or must not be blank", attribName));
      }
   }

   private void standardize() throws IOException
   {
      // Runs after validation, so localDir is non-null here. getCanonicalPath resolves a relative
      // path against the working directory and may throw IOException.
      this.localDir = new File(this.localDir).getCanonicalPath();

      // StringUtils.trim returns null for null, so fields that were never set stay null.
      this.userName = StringUtils.trim(this.userName);

      this.privateToken = StringUtils.trim(this.privateToken);
      this.privateKeyLocation = StringUtils.trim(this.privateKeyLocation);
      this.privateKeyPassPhrase = StringUtils.trim(this.privateKeyPassPhrase);

      this.repoUrl = StringUtils.trim(this.repoUrl);
      this.password = StringUtils.trim(this.password);
      this.localDir = StringUtils.trim(this.localDir);
      this.branch = StringUtils.trim(this.branch);
   }

   /**
    * View without secrets, used for logging and listing; password, token and passphrase are never
    * included, and null fields are stored as null entries.
    */
   public Map<String, Object> createListProperties()
   {
      Map<String, Object> properties = new HashMap<>();
      properties.put(GitRepository.GIT_ACCESS_METHOD, this.gitAccessMethod);
      properties.put(GitRepository.USER, this.userName);
      properties.put(GitRepository.PRIVATE_KEY_LOCATION, this.privateKeyLocation);
      properties.put(GitRepository.ENVIRONMENT, this.environment);
      properties.put(GitRepository.READONLY, this.readonly);
      properties.put(GitRepository.HTTP_REPO_URL, this.httpRepoUrl);
      properties.put(GitRepository.LOCALDIR, this.localDir);
      properties.put(GitRepository.BRANCH, this.branch);
      properties.put(GitRepository.PLATFORM, this.platform);
      properties.put(GitRepository.CHECK_PERMISSIONS, this.checkPermissions);
      properties.put(GitRepository.REFRESH_INTERVAL, this.refreshInterval);
      properties.put(GitRepository.TYPE, this.type);

      return properties;
   }

   /**
    * The secrets are saved encrypted (Utility.encrypt), each with its flag set, so that a reload decrypts them.
    */
   public Map<String, Object> createSaveProperties()
   {
      // Builds on the listing map. Each flag is true exactly when its secret is non-null, so on
      // reload decryptIfNecessary decrypts only the secrets that were present.
      Map<String, Object> properties = createListProperties();
      properties.put(GitRepository.PASSWORD, Utility.encrypt(this.password));
      properties.put(GitRepository.PRIVATE_TOKEN, Utility.encrypt(this.privateToken));
      properties.put(GitRepository.PRIVATE_KEY_PASSPHRASE, Utility.encrypt(this.privateKeyPassPhrase));
      properties.put(GitRepository.PASSWORD_ENCRYPTED, this.password != null);
      properties.put(GitRepository.PRIVATE_TOKEN_ENCRYPTED, this.privateToken != null);
      properties.put(GitRepository.PASSPHRASE_ENCRYPTED, this.privateKeyPassPhrase != null);
      return properties;
   }

   public String getPrivateKeyLocation()
   {
      return privateKeyLocation;
   }

   public String getPrivateKeyPassPhrase()
   {
      return privateKeyPassPhrase;
   }

   public String getUserName()
   {
      return userName;
   }

   public String getRepoUrl()
   {
      return repoUrl;
   }

   public String getPassword()
   {
      return password;
   }

   public String getLocalDir()
   {
      return localDir;
   }

   public String getBranch()
   {
      return branch;
   }

   /**
    * Sets the value as given, without the trimming or blank check the constructor applies.
    */
   public void setBranch(String branch)
   {
      this.branch = branch;
   }

   public GitPlatform getPlatform()
   {
      return this.platform;
   }

   public boolean isReadonly()
   {
      return this.readonly;
   }

   public boolean isCheckPermissions()
   {
      return this.checkPermissions;
   }

   public int getRefreshInterval()
   {
      return this.refreshInterval;
   }

   public GitAccessMethod getGitAccessMethod()
   {
      return this.gitAccessMethod;
   }

   public String getPrivateToken()
   {
      return privateToken;
   }

   public Environment getEnvironment()
   {
      return environment;
   }

   /**
    * Bypasses validation, including the rule that SSH access must have no user.
    */
   public void setUserName(String userName)
   {
      this.userName = userName;
   }

   public String getHttpRepoUrl()
   {
      return httpRepoUrl;
   }

   @Override
   public GitRepoConfig clone()
   {
      // Copies field by field through the private constructor; every field is a string, an enum or
      // a primitive, so the copy shares no mutable state.
      GitRepoConfig repoConfig = new GitRepoConfig();

      repoConfig.gitAccessMethod = gitAccessMethod;
      repoConfig.userName = userName;
      repoConfig.privateToken = privateToken;
      repoConfig.privateKeyLocation = privateKeyLocation;
      repoConfig.privateKeyPassPhrase = privateKeyPassPhrase;
      repoConfig.environment = environment;
      repoConfig.repoUrl = repoUrl;
      repoConfig.httpRepoUrl = httpRepoUrl;
      repoConfig.password = password;
      repoConfig.localDir = localDir;
      repoConfig.branch = branch;
      repoConfig.platform = platform;
      repoConfig.checkPermissions = checkPermissions;
      repoConfig.readonly = readonly;
      repoConfig.refreshInterval = refreshInterval;
      repoConfig.type = type;

      return repoConfig;
   }
}
