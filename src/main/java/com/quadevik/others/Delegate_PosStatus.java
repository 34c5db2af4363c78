/*
 * Callbacks for a dialog's confirm and cancel buttons.
 */
package com.quadevik.others;

public interface Delegate_PosStatus {

	public void confirm_DialogButtonPressed();
	
	public void cancel_DialogButtonPressed();
}
