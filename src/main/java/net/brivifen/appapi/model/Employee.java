/*
 * Read-only view of an employee's id, names, display name and email.
 */
package net.brivifen.appapi.model;

public interface Employee {

	public long getEmployeeId();
	public String getFirstName();
	public String getLastName();
	public String getDisplayName();
	public String getPrimaryEmail();
}
