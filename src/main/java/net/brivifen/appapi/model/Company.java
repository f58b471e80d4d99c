/*
 * Read-only view of a company: id, name, slug and three related ids.
 */
package net.brivifen.appapi.model;

public interface Company {
	
	public long getId();
	public String getName();
	public String getSlug();
	public long getBreakTaskId();
	public long getOrgProjectId();
    public long getUnassignedProjectId();
}
