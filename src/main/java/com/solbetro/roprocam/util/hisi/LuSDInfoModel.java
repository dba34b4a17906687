package com.solbetro.roprocam.util.hisi;

/**
 * SD-card state of a camera: whether a card is inserted.
 */
public class LuSDInfoModel {
	public boolean hasSDCard = false;
}
