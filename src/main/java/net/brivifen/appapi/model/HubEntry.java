package net.brivifen.appapi.model;

import java.util.Date;

/**
 * One entry of the hub timeline: what happened between start and end, from which source.
 */
public class HubEntry {

	private final Company company;
	private final Employee employee;
	private final Date start;
	private final Date end;
	private final SrcType srcType;
	private final String text;
	private final Privacy privacy;

	public HubEntry(Company company, Employee employee, Date start, Date end, SrcType srcType,
			String text, Privacy privacy){
		this.company = company;
		this.employee = employee;
		this.start = start;
		this.end = end;
		this.srcType = srcType;
		this.text = text;
		this.privacy = privacy;
	}

	public Company getCompany() {
		return company;
	}

	public Employee getEmployee() {
		return employee;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public SrcType getSrcType() {
		return srcType;
	}

	public String getText() {
		return text;
	}

	public Privacy getPrivacy() {
		return privacy;
	}
}
