package com.quadevik.scene.transfer.topublic;

import com.quadevik.R;
import com.quadevik.scene.transfer.tobankbook.Scene_Transfer_BankBook_Step1;

/**
 * Transfer to a public (company) account, step 1: the passbook screen with its own layout, account
 * type "3" and title; Scene_Transfer_Card_Step2 goes on from here as well.
 */
public class Scene_Transfer_Public_Step1 extends Scene_Transfer_BankBook_Step1
{
	public Scene_Transfer_Public_Step1()
	{
		// Set in the constructor so the parent's onCreate already sees this layout, type and
		// title.
		layoutId=R.layout.scene_transfer_public_step1;
		accountType="3";
		title="转账到对公账户";
	}
}
