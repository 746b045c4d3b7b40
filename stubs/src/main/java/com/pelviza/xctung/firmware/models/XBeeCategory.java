/*
 * Stand-in for the maker's profile library (com.pelviza.xctung): a category of firmware settings.
 */
package com.pelviza.xctung.firmware.models;

import java.util.ArrayList;

/**
 * A category holding settings and sub-categories.
 */
public class XBeeCategory {

	private final String name;
	private final boolean visible;
	private final ArrayList<XBeeCategory> categories = new ArrayList<>();
	private final ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();

	public XBeeCategory(String name, boolean visible) {
		this.name = name;
		this.visible = visible;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	public ArrayList<XBeeCategory> getCategories() {
		return categories;
	}

	public ArrayList<AbstractXBeeSetting> getSettings() {
		return settings;
	}
}
