package org.lanvira.kel.semantics;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;

/**
 * (.) Interface that must be implemented by any element that acts like a query entry point
 */
public interface UserResult {
	// (o) The Query or Function code (e.g. HOUSE_WITH_40_ROOMS)
	public String getName();								
	
	// (o) Where the UserResult was defined
	public SourceLocation getSource();						
	
	// (o) The prefix to be used on outputs (e.g. QUERY)
	public String getNamespace();							

	// (.) Parsing, but with full visibility of entity modules
	public void check(Scope globalScope);

	/* (o) Look at the fields in the query and locate annotations for processing
	 */
	public void scan();

	// (.) Process rewrites for the query
	public void plan();
	
	// (.) Index building at the entity level
	public void index();									

	// (.) Participation in delivery and mapping modules
	public void plandelivery();								
	
	// (.) Generate the core garden module
	public void generate();									

	// (.) Participation in calculation
	public void generatedelivery();							
	
	// (o) Set the artifact manger for the query
	public void setArtifactManager(ArtifactManager manager);
}
