package com.belvafen.circle.app.db;

/**
 * One row of a pick list (friends, nearby users, attachment kinds): the name is kept in from.
 */
public class MessageDetails {
	public String from;
	public String icon;
	private String desc;
	private String time;
	private boolean selection;

	public String getName() {
		return from;
	}

	public void setName(String name) {
		this.from = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean getSelection() {
		return selection;
	}

	public void setSelection(boolean selection) {
		this.selection = selection;
	}
}
