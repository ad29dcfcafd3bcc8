package de.pridavan.tipandwin_soccer.model;

public class Group implements Comparable<Group> {
	public int id = -1;
	public String name = null;
	public int kind = -1; // 0 private, 1 public

	public Group(int id, String name, int kind) {
		super();
		this.id = id;
		this.name = name;
		this.kind = kind;
	}

	/**
	 * Groups are sorted by name, ignoring case.
	 */
	@Override
	public int compareTo(Group another) {
		return name.compareToIgnoreCase(another.name);
	}
}
