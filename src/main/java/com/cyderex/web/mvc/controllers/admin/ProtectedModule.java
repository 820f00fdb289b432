/*
 * Value type for a protected module: an id, a display name, and an optional domain. Equality and
 * hash use only the id and the domain, with null and empty domains treated alike, so sets built
 * from code and from the database match modules whatever their names. Ordering is by domain, then
 * name, then id. The key format is the one that ProtectionSection.updateModules splits on "|".
 */
package com.cyderex.web.mvc.controllers.admin;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ProtectedModule implements Comparable<ProtectedModule> {
	private String id;
	private String name;
	private String domain;
	private String key;
	protected ProtectedModule(String id,String name,String domain) {
		this.id = id;
		// An empty or null name falls back to the id, so the name is null only when the id is.
		this.name = StringUtils.defaultIfEmpty(name, id);
		this.domain = StringUtils.defaultIfEmpty(domain,null);
		// For example, id "orders" with name "" and domain "sales" gives key
		// "orders|orders|sales"; with no domain it gives "orders|orders".
		this.key = id + "|" + this.name + (this.domain != null ? ("|" + this.domain) : "");
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDomain() {
		return domain;
	}

	public String getKey() {
		return key;
	}
	
	@Override
	public int hashCode() {
		// Name is left out, matching equals, so two modules that differ only by name hash alike.
		return ObjectUtils.hashCode(id) ^ ObjectUtils.hashCode(StringUtils.defaultString(domain));
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof ProtectedModule && id.equals(((ProtectedModule)obj).id)) {
			return StringUtils.defaultString(domain).equals(StringUtils.defaultString(((ProtectedModule)obj).domain));
			
		}
		// Anything that is not a module with the same id falls back to Object identity and yields
		// false.
		return super.equals(obj);
	}
	
	@Override
	public String toString() {
		return key;
	}
	
	@Override
	public int compareTo(ProtectedModule o) {
		try {
			String domain = StringUtils.defaultString(o.getDomain());
			int comp = StringUtils.defaultString(this.domain).compareTo(domain);
			
			if (comp == 0) {
				comp = StringUtils.defaultString(name).compareTo(StringUtils.defaultString(o.getName()));
				if (comp == 0) {
					comp = StringUtils.defaultString(id).compareTo(StringUtils.defaultString(o.getId()));
				}
			}
			
			return comp;
		} catch (Exception e) {
		}
		// A failed comparison, such as a null argument, is reported as equal.
		return 0;
	}
}
