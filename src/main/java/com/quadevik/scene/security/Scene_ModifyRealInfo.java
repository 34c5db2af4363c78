package com.quadevik.scene.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.utils.Utils;

/**
 * Collects a real name and an ID card number, checks them, and hands both to Scene_UploadPhoto as
 * "name" and "card" extras.
 */
public class Scene_ModifyRealInfo extends Activity
{
	private ImageButton back_bt;
	private Button confirm_bt;
	private EditText name_edit,card_edit;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_modifyrealinfo);
		initView();
	}
	
	private void initView()
	{
		confirm_bt = (Button)findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		name_edit = (EditText)findViewById(R.id.name_edit);
		card_edit = (EditText)findViewById(R.id.card_edit);
	}
	
	View.OnClickListener clickListenter = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(v == back_bt)
			{
				finish();
			}
			else if(v == confirm_bt)
			{
				String name = name_edit.getText().toString();
				// Whitespace-only input counts as empty here, so it gets the "enter name" prompt
				// rather than the space check below.
				if(name != null && !name.trim().equals(""))
				{
					
					// Any space inside the name is rejected, even though leading and trailing
					// spaces passed the emptiness test.
					if(name.contains(" "))
					{
						Toast.makeText(Scene_ModifyRealInfo.this, "真实姓名不能有空格！", Toast.LENGTH_SHORT).show();
					}
					else if(name.length() < 2)
					{
						Toast.makeText(Scene_ModifyRealInfo.this, "姓名不能少于2位", Toast.LENGTH_SHORT).show();
					}
					else
					{
						String card = card_edit.getText().toString();
						if(card != null && !card.trim().equals(""))
						{
							// The second argument is passed as false; the check's exact rules live
							// in Utils.checkIdentityNumber.
							boolean isSuccessed = Utils.checkIdentityNumber(card,false);
							if(!isSuccessed)
							{
								Toast.makeText(Scene_ModifyRealInfo.this, "身份证格式填写不正确。", Toast.LENGTH_SHORT).show();
							}
							else
							{
								Intent intent = new Intent();
								// Scene_UploadPhoto reads these exact keys, so renaming one leaves
								// its field null there.
								intent.putExtra("name", name);
								intent.putExtra("card", card);
								intent.setClass(Scene_ModifyRealInfo.this, Scene_UploadPhoto.class);
								startActivity(intent);
								// Finishing here means Back from the photo screen returns to the
								// security screen, not to this form.
								finish();
							}
						}
						else
						{
							Toast.makeText(Scene_ModifyRealInfo.this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
						}
					}
				}
				else
				{
					Toast.makeText(Scene_ModifyRealInfo.this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
