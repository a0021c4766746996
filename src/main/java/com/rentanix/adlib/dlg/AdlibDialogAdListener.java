package com.rentanix.adlib.dlg;

/**
 * Buttons of the exit dialog (AdlibDialogAd): left is the cancel button, right the confirm one.
 */
public interface AdlibDialogAdListener {
	void onLeftClicked();

	void onRightClicked();
}
