/*
 * Holds a package type's id, name, description and rule strings; equality and hashing use the id
 * alone, so instances can serve as keys in sets and maps.
 */
package com.calbevex.QQVoice.entity;

public class ComboType {
	private String id;
	private String name;
	private String descript;
	private String[] rule;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescript() {
		return descript;
	}

	public void setDescript(String descript) {
		this.descript = descript;
	}

	public String[] getRule() {
		return rule;
	}

	public void setRule(String[] rule) {
		this.rule = rule;
	}

	public ComboType() {
	}

	public ComboType(String id, String name, String descript, String[] rule) {
		this.id = id;
		this.name = name;
		this.descript = descript;
		this.rule = rule;
	}

	/** 同一编号即同一类型 */
	@Override
	public boolean equals(Object o) {
		// Other fields are ignored: two types with id "3" but different names are equal and share
		// a hash.
		return o instanceof ComboType && id != null && id.equals(((ComboType) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
