/*
 * Two access kinds, each tied to the lowercase text identifier returned by getStringIdentifier.
 */
package net.brivifen.appapi;

public enum BriviFenAccessType {

	COMPANY("company"), EMPLOYEE("employee");
	
	private String stringIdentifier;
	
	private BriviFenAccessType(String identifier){
		this.stringIdentifier = identifier;
	}
	
	public String getStringIdentifier(){
		return stringIdentifier;
	}
}
