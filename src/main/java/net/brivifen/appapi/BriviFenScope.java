package net.brivifen.appapi;

public enum BriviFenScope {

	/**
	 * These identifiers are the string forms used for each scope.
	 */
	SYNC_HUB_DATA("sync_hub_data");
	
	private String stringIdentifier;
	
	private BriviFenScope(String identifier){
		this.stringIdentifier = identifier;
	}
	
	public String getStringIdentifier(){
		return stringIdentifier;
	}
}
