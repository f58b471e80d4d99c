/*
 * Two privacy levels, each holding a text identifier that the static lookup maps back to the
 * constant by exact match.
 */
package net.brivifen.appapi.model;

public enum Privacy {
	PRIVATE("private"), COMPANY("company");
	
	private String stringIdentifier;

	private Privacy(String stringIdentifier){
		this.stringIdentifier = stringIdentifier;
	}
	
	/**
	 * Returns null when nothing matches; a null argument throws NullPointerException because
	 * equals is called on it.
	 */
	public static final Privacy getPrivacyByStringIdentifier(final String stringIdentifier){
		for(Privacy privacy : Privacy.values()){
			if(stringIdentifier.equals(privacy.stringIdentifier))
				return privacy;
		}
		return null;
	}

	public String getStringIdentifier() {
		return stringIdentifier;
	}
}
