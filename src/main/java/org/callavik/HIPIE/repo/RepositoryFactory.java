/*
 * Single shared factory that builds a repository from a properties map according to its "type"
 * entry.
 */
package org.callavik.HIPIE.repo;

import java.util.HashMap;

public class RepositoryFactory
{
	private static RepositoryFactory rfactor = new RepositoryFactory();
	public static RepositoryFactory getInstance()
	{
		return rfactor;
	}

	
	public IRepository GetRepo(HashMap<java.lang.String,Object> properties) throws Exception
	{
		if (!properties.containsKey("type"))
		{
			throw new Exception("required property 'type' not found");
		}
		// The key is the same as HPCCRepository.TYPE. The value is cast to String, so a type of
		// any other class throws ClassCastException.
		String type = (String)properties.get("type");
		
		if (RepositoryType.GIT.equals(type))
		{
			return new GitRepository(properties);
		}

		if (RepositoryType.FILE.equals(type))
		{
			return new FileRepository(properties);
		}
		if (RepositoryType.LEGACY_HPCC.equals(type))
		{
			return new HPCCRepository(properties);
		}
		
		// Any type other than the three known constants ends here with an exception.
		throw new Exception("Unimplemented repo type " + type.toString());
	}
}
