/*
 * Callback a dialog's owner implements to learn a button was pressed.
 */
package com.quadevik.utils.dialog;

/**
 * 弹出对话框委托类
 */
public interface Delegate_Dialog
{

	public void dialogButtonPressed();
}
