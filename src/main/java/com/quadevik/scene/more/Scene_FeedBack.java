/*
 * Collects a user's feedback text and submits it to the server, giving the result as a toast. The
 * confirm button rejects blank input; otherwise a request template gets the user id and the
 * escaped text, is prefixed with the XML header, encoded, and sent by a MyTask while a loading
 * dialog shows. The task calls back into getResponseResult, which either hands the decoded body to
 * XmlParser or toasts the decoded error. XmlParser then calls parseFinish, which clears the input
 * on success.
 */
package com.quadevik.scene.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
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

public class Scene_FeedBack extends Activity implements ITask,IParser {
	private ImageButton back_bt;
	private Button confirm_bt;
	private EditText input_edit;
	View.OnClickListener clickListenter = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			}
			else if(v == confirm_bt){
				doAction();
			}
		}
	};
	private void doAction() {
		String temp = input_edit.getText().toString();
		// Checking the trimmed text rejects input that is only whitespace, such as "   ", so no
		// request is sent and no dialog is shown.
		if(temp == null || temp.trim().equals("")){
			Toast.makeText(this, "请输入意见或建议！", Toast.LENGTH_SHORT).show();
			return;
		}
		startBringAdvice();
	}
	private Dialog_Loading loading;
	private MyTask mt;
	private void startBringAdvice() {
		// replaceFirst substitutes only the first occurrence of each placeholder token in the
		// request template.
		String temp = new String(NetBodyContent.BringAdviceRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		// htmlEncode escapes characters such as < and & so the text cannot break the XML body.
		// quoteReplacement is needed because replaceFirst reads $ and \ in the replacement as
		// group references, so input like "a$1" would otherwise fail or be altered.
		temp = temp.replaceFirst("adviceDescReplace", Matcher.quoteReplacement(TextUtils.htmlEncode(input_edit.getText().toString())));
    	showLoading();
	    mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	private void showLoading() {
		// One dialog is built lazily and reused. Cancelling it cancels the running task and drops
		// the reference.
		if(loading == null){
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(mt != null){
						mt.cancel(true);
						mt = null;
					}
				}
			});
		}
		loading.show();
	}
	public void preExecute() {
	}
	/**
	 * The result has "|"-separated fields: "1" means field 1 is the encoded reply body; "0" means
	 * field 2 is the encoded error text. A null result is reported as a connection failure.
	 */
	public void getResponseResult(String result) {
		if(loading != null){
			loading.dismiss();
		}
		if(result != null){
			// split takes a regex, so the pipe must be escaped. For example, "1|abc" gives
			// ["1","abc"], while an unescaped "|" would split between every character.
			String[] temp = result.split("\\|");
			if(temp!=null&&temp[0].equals("1")){
				//操作成功
				temp[1] = Utils.getdecodeInfo(temp[1]);
				new XmlParser(temp[1], Scene_FeedBack.this);
			}else if(temp!=null&&temp[0].equals("0")){
				//操作失败
				temp[2] = Utils.getdecodeInfo(temp[2]);
				showDialogFail("操作失败",temp[2]);
			}
		}else{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}
	private void showDialogFail(String title, String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Invoked through ITask: it closes the dialog and forgets the task, so a later dialog cancel
	 * does not touch it.
	 */
	public void cancelNetwork() {
		if (loading != null) {
			loading.dismiss();
		}
		mt = null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_feedback);
		initView();
	}
	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		confirm_bt = (Button) findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		input_edit = (EditText) findViewById(R.id.input_edit);
	}
	@Override
	public void parseFinish(Object result) {
		if(result == null ){
			return;
		}
		HashMap<String, String> ms = (HashMap<String, String>)result;
		String respCode = ms.get("respCode");
		// Only the code "000000" counts as success. Any other code, or a missing one, shows the
		// server's respDesc instead.
		if(respCode != null && respCode.trim().equals("000000")){
			Toast.makeText(this, "提交成功，谢谢关注。", Toast.LENGTH_SHORT).show();
			input_edit.setText("");
		}else{
			String  respDesc = ms.get("respDesc");
			Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
		}
		// Empties the shared parser map once this result has been consumed.
		GlobalInfo.xmlParserData.clear();
		return;
	}
}
