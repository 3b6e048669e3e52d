package com.valvarex.pay4u.utils;

/**
 * The screen's size in pixels and its density, as the start screen measured them.
 */
public class UIManager {
	private static final UIManager instance = new UIManager();

	private int width;
	private int height;
	private int density;

	private UIManager() {
	}

	public static UIManager getInstance() {
		return instance;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getDensity() {
		return density;
	}

	public void setDensity(int density) {
		this.density = density;
	}
}
