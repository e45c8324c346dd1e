/*
 * Holds an alias, an int count and lastDateChange as a string. A new object starts with count at
 * 0, and the setter stores any int it is given, negatives included. lastDateChange is stored
 * without being parsed.
 */
package anf.centralizados.core.json.response.obj.impl;

import anf.centralizados.core.json.response.obj.InfoChangePinObj;

public class InfoChangePinObjImpl implements InfoChangePinObj {

	private String alias;
	private int count;
	private String lastDateChange;

	public InfoChangePinObjImpl() {
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String getLastDateChange() {
		return lastDateChange;
	}

	@Override
	public void setLastDateChange(String lastDateChange) {
		this.lastDateChange = lastDateChange;
	}
}
