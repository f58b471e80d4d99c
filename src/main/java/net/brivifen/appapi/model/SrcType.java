package net.brivifen.appapi.model;

public enum SrcType {
	PHONE("phone");
	
	private String stringIdentifier;

	private SrcType(String stringIdentifier){
		this.stringIdentifier = stringIdentifier;
	}

	public String getStringIdentifier() {
		return stringIdentifier;
	}
}
