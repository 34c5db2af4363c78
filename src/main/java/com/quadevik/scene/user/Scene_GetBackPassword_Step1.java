/*
 * Collects a user name for password recovery and asks the server for that account's security
 * question. A valid name sends a GetQuestion request through MyTask, showing a loading dialog. The
 * response passes through getResponseResult, XmlParser and then parseFinish. On success
 * parseFinish opens Scene_GetBackPassword_Step2 with the question and name.
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.HashMap;
import java.util.regex.Matcher;

public class Scene_GetBackPassword_Step1 extends Activity implements ITask,IParser {
	
	private Button confirm_bt;
	private ImageButton back_bt;
	private EditText username_edit;
	private Dialog_Loading loading;
	private MyTask  mt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scene_getbackpassword_step1);
		
		initView();
		
	}
	
	private void initView() {
		confirm_bt = (Button)findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		username_edit = (EditText)findViewById(R.id.username_edit);
		
	}
	
	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(v == back_bt)
			{
				Scene_GetBackPassword_Step1.this.finish();
			}
			else if(v == confirm_bt)
			{
				nextstepAction();
			}
		}
	};
	
	private void nextstepAction()
	{
		String temp = username_edit.getText().toString();
		if(temp == null || temp.trim().equals(""))
		{
			Toast.makeText(Scene_GetBackPassword_Step1.this, "请输入用户名！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Names shorter than 6 trimmed characters are rejected before any request is made.
			if(temp.trim().length() < 6)
			{
				Toast.makeText(Scene_GetBackPassword_Step1.this, "您输入的用户名格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				startNetworkGetQuestion();
			}
		}
		
	}
	
	private void startNetworkGetQuestion()
	{
		String temp = new String(NetBodyContent.GetQuestionRequestInfo);
		// The name is only regex-quoted, so `$` or `\` are inserted literally. It is sent
		// untrimmed, exactly as typed.
		temp = temp.replaceFirst("userNameReplace", Matcher.quoteReplacement(username_edit.getText().toString()));
		
		showLoading();
		
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), Scene_GetBackPassword_Step1.this);
		mt.execute();
	}

	public void getResponseResult(String responseStr) {
		
		if(loading!= null)
			loading.dismiss();
		
		if(responseStr != null)
		{
			String[] result = responseStr.split("\\|");
			// Field 0 of the pipe-split response chooses the path: "1" decodes and parses XML,
			// while "0" shows the decoded error in field 2.
			if(result != null && result[0].equals("1"))
			{
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1],this);
			}
			else if(result!= null && result[0].equals("0"))
			{
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		}
		else
		{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void showDialogFail(String title, String info) {

		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	public void cancelNetwork() {
		
		if(loading != null)
			loading.dismiss();
		mt = null;
		
	}
	
	public void preExecute() {
		 
		
	}

	private void showLoading()
	{
		if(loading == null)
		{
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface arg0) {
					
					if(mt != null)
					{
						mt.cancel(true);
						mt = null;
					}
				}
			});
		}
		loading.show();
	}
	
	public void parseFinish(Object obj) {
		
		if(obj != null)
		{
			String application = (String)(((HashMap<?, ?>) obj).get("application"));
			String respCode = (String)(((HashMap<?, ?>) obj).get("respCode"));
			if(respCode != null && respCode.trim().equals("000000"))
			{
				if(application != null && application.trim().equals("GetQuestion.Rsp"))
				{
					// Only the first question field is read. If it is absent, nothing happens and
					// the user stays on this screen.
					String question = (String)(((HashMap<?, ?>) obj).get("question1"));
					if(question != null)
					{
						// The untrimmed user name is forwarded with the question. This screen is
						// not finished, so back from step 2 returns here.
						Intent intent = new Intent();
						intent.putExtra("question", question);
						intent.putExtra("username", username_edit.getText().toString());
						intent.setClass(Scene_GetBackPassword_Step1.this, Scene_GetBackPassword_Step2.class);
						startActivity(intent);
					}
				}
				
			}
			else
			{
				String respDesc = (String)(((HashMap<?, ?>) obj).get("respDesc"));
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			// Clears the shared parse map after every response so stale keys do not leak into the
			// next parse.
			GlobalInfo.xmlParserData.clear();
		}
	}
}
