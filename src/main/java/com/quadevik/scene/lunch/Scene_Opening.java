/*
 * Runs the launch screen: it loads saved credentials and flags into GlobalInfo, then either sends
 * a first-time user to the guide screen or chains server requests. Each request goes out through
 * MyTask, which calls back getResponseResult; a success reply is decoded and handed to XmlParser,
 * which calls back parseFinish with a map keyed by "application". parseFinish drives the chain:
 * the marketing reply starts the init request, the init reply may stop at an update dialog or
 * start auto-login, and the init or login reply ends by opening Scene_Main. State is shared
 * through GlobalInfo statics and the mt, needautologin, mustUpdate and updateInfo fields.
 */
package com.quadevik.scene.lunch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Window;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Delegate_Dialog;
import com.quadevik.utils.encrypt.Base64Class;
import com.quadevik.utils.encrypt.DES3code;
import com.quadevik.utils.encrypt.Md5Utils;
import com.quadevik.utils.encrypt.RSAcode;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class Scene_Opening  extends Activity implements ITask, IParser,Delegate_Dialog{

    /**
     * Holds the request in flight; each start method replaces it with a new task, and
     * cancelNetwork drops the reference.
     */
    private MyTask mt;
    /**
     * Set in getPhoneInfo only when both a saved user name and a decrypted password are non-empty;
     * read after the init reply or the update dialog's cancel button to choose between auto-login
     * and opening the main screen.
     */
    private boolean needautologin;
    /**
     * Defaults to true, so a first launch with no stored flag takes the guide branch in onStart.
     */
    private boolean isNewComer = true;
    /**
     * Set only when the init reply's isUpdate is "2"; makeDialog then omits the cancel button, so
     * the user cannot skip the update.
     */
    private boolean mustUpdate;
    /**
     * Message shown by the update dialog, taken from the init reply's version JSON.
     */
    private String updateInfo;
    /**
     * Id of the last stored message; an empty value makes any id in the init reply count as new.
     */
    private String informationid;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scene_opening);
        // getPhoneInfo runs after this, so the values it writes into GlobalInfo are not reset by
        // the reinitialisation.
        GlobalInfo.initValue();//每次启动都重新初始化下
        getPhoneInfo();
        SharedPreferences spf = getSharedPreferences("isNewComer", MODE_PRIVATE);
        isNewComer = spf.getBoolean("isNew", true);

        SharedPreferences spftemp = getSharedPreferences("informationId",
                MODE_PRIVATE);
        informationid = spftemp.getString("informationId", "");

        // Push registration starts on every creation, independent of the request chain.
        PushManager.startWork(this,
                0,
                "YOUR_BAIDU_PUSH_API_KEY");
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Returning users start the request chain; the init and login requests follow from
        // parseFinish, not from here.
        if(isNewComer == false){
            startNetworkMarketingActivities();
        }
        else {
            // The flag is cleared both in memory and in preferences before leaving, so the next
            // launch skips the guide and goes to the network path.
            isNewComer = false;
            SharedPreferences sp = getSharedPreferences("isNewComer", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isNew", false);
            editor.commit();
            Intent intent = new Intent();
            intent.setClass(Scene_Opening.this, Scene_ShowHow.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so leaving the guide does not
            // return here.
            finish();
        }
    }

    /**
     * 取得保存的用户名和密码
     */
    public void getPhoneInfo(){
        SharedPreferences spf = getSharedPreferences("userinfo", MODE_PRIVATE);
        String username = spf.getString("username", "");
        GlobalInfo.userName = username;
        String password = spf.getString("password", "");
        // The decryption key is the MD5 of GlobalInfo.terminalPhysicalNo as set at this point, so
        // a password saved under a different terminal number fails to decrypt.
        String key = Md5Utils.getMD5(GlobalInfo.terminalPhysicalNo);//由物理序列号生成MD5值作为密钥
        try {
            // The stored password is Base64 text of the Triple DES ciphertext; it is decoded
            // first, then decrypted with the key bytes.
            byte[] temp = Base64Class.decode(password, Base64.DEFAULT);
            temp = DES3code.decrypt(temp, key.getBytes());
            password = new String(temp);
        } catch (Exception e) {
            e.printStackTrace();
            password = "";//解密失败时不拿密文当密码自动登录
        }
        GlobalInfo.password = password;
        if(username!=null && !username.isEmpty()){
            if(password!=null && !password.isEmpty()){
                needautologin = true;
            }
        }
        // A saved name without a usable password counts as logged out, and the saved image path is
        // restored into imgPathTemp.
        if(GlobalInfo.userName!=null && !GlobalInfo.userName.isEmpty()){
            if(GlobalInfo.password == null || GlobalInfo.password.isEmpty()){
                GlobalInfo.isLoginOut = true;
                spf = getSharedPreferences("imgpath", MODE_PRIVATE);
                String imgpath = spf.getString("imgpath", "");
                GlobalInfo.imgPathTemp = imgpath;
            }
        }
        spf = getSharedPreferences("isfirstIcon", MODE_PRIVATE);
        if(spf!=null){
            // The flag reads true when nothing has been stored yet.
            boolean isfirst = spf.getBoolean("isfirst", true);
            GlobalInfo.isfirstIcon = isfirst;
        }
    }
    /**
     * 开始网络连接
     */
    private void startNetwork(){
        // Sends the init request; its reply arrives as application "AtmInit.Rsp" in parseFinish.
        mt = new MyTask(GlobalInfo.baseUrl,
                Utils.getEncodeInfo(GlobalInfo.getxmlheader()+NetBodyContent.initRequestInfo),
                this);
        mt.execute();
    }

    @Override
    public void getResponseResult(String result) {

        if( result != null )
        {
            // A reply is pipe-separated: "1|payload" is a success whose payload is decoded and
            // parsed, while "0|x|message" is a failure whose third field is decoded and shown. A
            // first field other than "1" or "0" is ignored.
            String[] strarry = result.split("\\|");
            if( strarry != null && strarry[0].equals("1") )
            {
                strarry[1] = Utils.getdecodeInfo(strarry[1]);
                // The parser reports back through parseFinish, since this activity is passed as
                // its IParser.
                new XmlParser(strarry[1],this);
            }
            else if( strarry != null && strarry[0].equals("0") )
            {
                strarry[2] = Utils.getdecodeInfo(strarry[2]);
                showDialogFail("操作失败",strarry[2]);
            }
        }
        else
        {
            Toast.makeText(this,"网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 弹出报错对话框
     * @param title
     * @param msg
     */
    private void showDialogFail(String title,String msg) {
        // The title is not shown; only the message appears as a short toast.
        Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void cancelNetwork() {
        mt = null;
    }

    @Override
    public void preExecute() {
    }
    @Override
    public void parseFinish(Object obj) {
        if(obj != null)
        {
            String application = ((HashMap<String, String>)obj).get("application");
            String respCode = ((HashMap<String, String>)obj).get("respCode");
            // Only this code takes the success branches; any other code toasts respDesc instead.
            if(respCode!=null && respCode.trim().equals("000000")){
                if(application!=null && application.trim().equals("MarketingActivities.Rsp")){
                    ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>)((HashMap<String, Object>)obj).get("list");

                    GlobalInfo.addlist = list;
                    // The marketing list is stored globally before the init request, so it is
                    // ready before Scene_Main opens.
                    startNetwork();//只有获取营销信息才去做APP初始化操作
                }
                else if(application!=null && application.trim().equals("AtmInit.Rsp")){//只初始哈的时候才去检测版本
                    ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>)((HashMap<String, Object>)obj).get("list");
                    if(list !=null && list.size()>0){
                        HashMap<String, String> msg = list.get(0);
                        if(msg != null){
                            String id = msg.get("informationId");
                            if(id!=null && !id.isEmpty()){
                                // The flag is only ever raised here, never cleared. Example:
                                // stored "A12" and received "a12" compare equal ignoring case, so
                                // no new message is flagged.
                                if(informationid == null || informationid.isEmpty()){
                                    GlobalInfo.hasnewmsg = true;//没有id信息保存,即这次获取的消息即判断为最新消息
                                }
                                else {
                                    if(!id.equalsIgnoreCase(informationid)){
                                        GlobalInfo.hasnewmsg = true;//判断id信息是否相等
                                    }
                                }
                            }
                        }
                    }
                    // clientVersionControl is a JSON string inside the map; each key is optional,
                    // and a missing key leaves the earlier value in place.
                    String clientVersionControl = ((HashMap<String, String>)obj).get("clientVersionControl");//返回版本信息
                    if(clientVersionControl != null && !clientVersionControl.trim().equals("")){
                        try {
                            JSONObject json =  new JSONObject(clientVersionControl);
                            if(json != null){//解析json,最新版本改变新版本号和新版本URL
                                if(json.has("clientVersion")){
                                    GlobalInfo.newVersion = json.getString("clientVersion");
                                }
                                if(json.has("url")){
                                    GlobalInfo.updateUrl = json.getString("url");
                                }
                                String isUpdate = "";
                                if(json.has("isUpdate")){
                                    isUpdate = json.getString("isUpdate");
                                }
                                if(json.has("updateInfo")){
                                    updateInfo = json.getString("updateInfo");
                                }
                                if(json.has("showVersion")){
                                    GlobalInfo.showVersion = json.getString("showVersion");
                                }

                                // With "1" or "2" the dialog takes over the flow; "2" also makes
                                // the update mandatory. Any other value, or a JSON parse error,
                                // falls through to login or the main screen.
                                if(isUpdate!=null && !isUpdate.isEmpty()){
                                    if(isUpdate.trim().equals("1") || isUpdate.trim().equals("2")){
                                        if(isUpdate.trim().equals("2")){
                                            mustUpdate = true;
                                        }
                                        makeDialog();
                                        // The shared parser data is cleared here because the
                                        // return skips the clear at the end of parseFinish.
                                        GlobalInfo.xmlParserData.clear();
                                        return;//不能继续网络操作
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    if(needautologin)//需要客户端自动登录
                    {
                        // Auto-login replaces the jump to the main screen; the login reply opens
                        // Scene_Main itself.
                        startNetworkLogin();
                    }
                    else
                    {
                        Intent intent = new Intent();
                        intent.setClass(Scene_Opening.this, Scene_Main.class);
                        startActivity(intent);
                        finish();
                    }
                }
                else if(application!=null && application.trim().equals("UserLogin.Rsp")){//自动登录例行主页
                    // Marked logged in before any field is read; each field below overwrites its
                    // GlobalInfo value only when present, so an absent field keeps the previous
                    // value.
                    GlobalInfo.isLogined = true;
                    String userId = ((HashMap<String, String>)obj).get("userId");
                    if(userId!=null){
                        GlobalInfo.userId = userId;
                    }

                    String channelId = ((HashMap<String, String>)obj).get("channelId");
                    if(channelId != null && !channelId.equals("")){
                        GlobalInfo.channelId = channelId;
                    }

                    String mobileNumber = ((HashMap<String, String>)obj).get("mobileNumber");
                    if(mobileNumber!=null){
                        GlobalInfo.mobileNumber = mobileNumber;
                    }
                    String userName = ((HashMap<String, String>)obj).get("userName");
                    if(userName!=null){
                        GlobalInfo.userName = userName;
                    }
                    String identityNumber = ((HashMap<String, String>)obj).get("identityNumber");
                    if(identityNumber!=null){
                        GlobalInfo.identityNumber = identityNumber;
                    }
                    String identityType = ((HashMap<String, String>)obj).get("identityType");
                    if(identityType!=null){
                        GlobalInfo.identityType = identityType;
                    }
                    String realName = ((HashMap<String, String>)obj).get("realName");
                    if(realName!=null){
                        GlobalInfo.realName = realName;
                    }
                    String levelName = ((HashMap<String, String>)obj).get("levelName");
                    if(levelName!=null && !levelName.isEmpty()){
                        GlobalInfo.levelName = levelName;
                    }
                    String userLevel = ((HashMap<String, String>)obj).get("userLevel");
                    if(userLevel!=null){
                        if( userLevel.length() > 1 )   //解析userlevel
                        {
                            // Only the last character is kept when the value is longer than one,
                            // e.g. "12" becomes "2".
                            GlobalInfo.userLevel = userLevel.substring(userLevel.length()-1);
                        }
                        else
                        {
                            GlobalInfo.userLevel = userLevel;
                        }

                    }
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)((HashMap<String, Object>)obj).get("list");
                    // The switches are read by position: the first map gives fee_switch, the
                    // second tranMsg_switch. A list of any other size leaves both unchanged.
                    if(list !=null && list.size()== 2){
                        HashMap<String, Object> fee_switch = list.get(0);
                        if(fee_switch != null){
                            GlobalInfo.fee_switch = (String) fee_switch.get("fee_switch");
                        }
                        HashMap<String, Object> tranMsg_switch = list.get(1);
                        if(tranMsg_switch != null){
                            GlobalInfo.tranMsg_switch = (String) tranMsg_switch.get("tranMsg_switch");
                        }
                    }

                    String imgName = ((HashMap<String, String>)obj).get("imgName");
                    if(imgName!=null){
                        GlobalInfo.imgNameOriginal = imgName;
                        // Slashes and dots are removed for the stored name, e.g. "a/b.png" becomes
                        // "abpng"; the unmodified value stays in imgNameOriginal.
                        imgName = imgName.replaceAll("/", "");
                        imgName = imgName.replaceAll("\\.", "");

                        GlobalInfo.imgName = imgName;
                        GlobalInfo.imgNameTemp = imgName;
                    }
                    String imgPath = ((HashMap<String, String>)obj).get("imgPath");
                    if(imgPath!=null){
                        // The path gets the cleaned name appended as an imgName parameter; if this
                        // reply had no imgName, the previous GlobalInfo.imgName is used.
                        imgPath = imgPath+"&imgName="+GlobalInfo.imgName;
                        GlobalInfo.imgPath = imgPath;
                        GlobalInfo.imgPathTemp  = imgPath;
                    }
                    String pushId = ((HashMap<String, String>)obj).get("pushId");
                    if(pushId!=null){
                        GlobalInfo.pushId = pushId;
                        GlobalInfo.pushIdTemp = pushId;
                    }

                    Intent intent = new Intent();
                    intent.setClass(Scene_Opening.this, Scene_Main.class);
                    startActivity(intent);
                    finish();
                }
            }
            else{
                String respDesc = ((HashMap<String, String>)obj).get("respDesc");
                Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
                // A failed auto-login still opens the main screen after the toast, so the user
                // proceeds not logged in; failures of other requests only toast.
                if(application!=null && application.trim().equals("UserLogin.Rsp")){
                    Intent intent = new Intent();
                    intent.setClass(Scene_Opening.this, Scene_Main.class);
                    startActivity(intent);
                    finish();
                }
            }
            // The shared parser data is cleared after every handled reply so the next parse starts
            // empty.
            GlobalInfo.xmlParserData.clear();
        }
    }
    /**
     * 制作版本更新对话框
     */
    private void makeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(updateInfo);
        builder.setTitle("版本更新");
        builder.setPositiveButton("更新",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // With a non-blank URL the link is opened in a viewer and this screen
                        // finishes; otherwise the dialog only closes.
                        if(GlobalInfo.updateUrl != null && !GlobalInfo.updateUrl.trim().equals("")){//跳转到相应链接即可...
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(GlobalInfo.updateUrl);
                            intent.setData(content_url);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
        if(!mustUpdate)
        {
            // Cancelling continues the same way as a reply with no update.
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            dialog.dismiss();
                            if(needautologin)//需要客户端自动登录
                            {
                                startNetworkLogin();
                            }
                            else
                            {
                                Intent intent = new Intent();
                                intent.setClass(Scene_Opening.this, Scene_Main.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
        }
        builder.create().show();
    }

    @Override
    public void dialogButtonPressed() {
        // Dialog callback from Delegate_Dialog; it simply closes this screen.
        finish();
    }

    /**
     * 开始自动登录操作
     */
    private void startNetworkLogin(){
        // Works on a copy of the login template; the first "userNameReplace" and "passWordReplace"
        // placeholders get the credentials.
        String temp = new String(NetBodyContent.loginRequestInfo);
        // quoteReplacement keeps any "$" or "\" in the user name literal instead of treating it as
        // a group reference.
        temp = temp.replaceFirst("userNameReplace", Matcher.quoteReplacement(GlobalInfo.userName));
        String password = GlobalInfo.password;
        try {
            // The password is RSA-encrypted with the public key decoded from Base64
            // GlobalInfo.pubkey, then Base64-encoded; if this throws, the placeholder stays in the
            // request.
            temp = temp.replaceFirst("passWordReplace",Base64Class.encodeToString(RSAcode.encryptByPublicKey(password.getBytes(), Base64Class.decode(GlobalInfo.pubkey.getBytes(), Base64.DEFAULT)),Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mt = new MyTask(GlobalInfo.baseUrl,
                Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),
                this);
        mt.execute();
    }
    /**
     * 获取营销信息
     */
    private void startNetworkMarketingActivities(){
        // The marketing request is the first in the chain; its reply arrives as application
        // "MarketingActivities.Rsp".
        String temp = new String(NetBodyContent.MarketingActivitiesRequestInfo);
        mt = new MyTask(GlobalInfo.baseUrl,
                Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),
                this);
        mt.execute();
    }
}
