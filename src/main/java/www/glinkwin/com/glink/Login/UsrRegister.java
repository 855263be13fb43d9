/*
 * Runs one screen that either registers a new account or resets a password, chosen by the
 * "register" intent extra. The code button checks the account and password, asks UsrMgr to send a
 * code, then stores the request time and mode in GlobalValue, locks the fields and starts a
 * countdown. A one-second Timer posts to a Handler, which redraws the countdown and unlocks the
 * fields when the window ends. The OK button sends the six-character code through UsrMgr. On
 * success it shows a dialog, and pressing its button sets a logout code and closes the screen. The
 * static helpers let other screens see whether an open code window belongs to the other mode.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;

public class UsrRegister extends Activity {
	private Context mctx;
	private UsrMgr m_usrmgr;
	private EditText edit_password;
	private EditText edit_username;
	private EditText edit_regcode;
	private Button	btn_ok;
	private Button  btn_regcode;
	private boolean isRegister;
	private Spinner spinnerCountry;
	private TextView tv_change;
	private TextView tv_pwdlost;
	AlertDialog mAlertDialog;
	private Timer timer;
	/**
	 * Set true only after a confirm succeeds; the dialog button closes the screen only when it is
	 * true.
	 */
	private boolean finished = false;
	
	/**
	 * Epoch seconds of the last code request, or 0 when no window is open; the handler and the
	 * code button both branch on it.
	 */
	private long seconds =0;
	
	/**
	 * The timer thread only posts a message, so every view change happens in the handler; handler
	 * must be assigned before the task is scheduled or run() would dereference null.
	 */
	TimerTask task = new TimerTask(){  
		public void run() {  
		    handler.sendEmptyMessage(0);  
		}  
	};
	
	
	private Handler handler;
	private SharedPreferences userinfo;
	
	/**
	 * Returns false only when the stored mode is "0" (a password-reset request) and the stored
	 * request time lies within ObveRa_2.code_times seconds of now. A missing key or a parse error
	 * leaves it true.
	 */
	public static boolean registerIsEnable(Context c) {
		boolean result = true;
		try {
			String sRegister = GlobalValue.Read(c, "Register");
			if(sRegister!=null)
			{
				String sGetRegCodeTime = GlobalValue.Read(c, "GetRegCodeTime");
				if(sGetRegCodeTime!=null)
				{
					// After a successful confirm the stored time is "0", so the difference is the
					// whole current epoch time and the window reads as closed.
					long sec =  Integer.parseInt(sGetRegCodeTime);
					if(Math.abs(Long.valueOf(new Date().getTime()/1000) - sec) < ObveRa_2.code_times)		
					{
						if(sRegister.equals("0"))
							result = false;
					}
				}
			}						
		} catch (Exception e) {
		}
		return result ;	
	}

	/**
	 * Mirror of registerIsEnable: false only while a window opened in register mode ("1") is still
	 * running.
	 */
	public static boolean forgetpwdIsEnable(Context c) {
		boolean result = true;
		try {
			String sRegister = GlobalValue.Read(c, "Register");
			if(sRegister!=null)
			{
				String sGetRegCodeTime = GlobalValue.Read(c, "GetRegCodeTime");
				if(sGetRegCodeTime!=null)
				{
					long sec =  Integer.parseInt(sGetRegCodeTime);
					if(Math.abs(Long.valueOf(new Date().getTime()/1000) - sec) < ObveRa_2.code_times)		
					{
						if(sRegister.equals("1"))
							result = false;
					}
				}
			}						
		} catch (Exception e) {
		}
		return result ;
	}

	public boolean isNumeric(String str) {
		     // The whole string must match and "*" allows zero digits, so an empty string counts
		     // as numeric.
		     Pattern pattern = Pattern.compile("[0-9]*");
		     Matcher isNum = pattern.matcher(str);
		     if (!isNum.matches()) {
		    	 
		      return false;
		     }
				return true;
			}
	@Override
	protected void onDestroy() {
		// Stops the ticks so nothing is posted to the handler after the screen is gone; the timer
		// is created in onCreate.
		timer.cancel();
		
		super.onDestroy();
	}
	
	// Strips the leading "+<area code>-" part from a phone account
	private String toNoAreaCodePhone(String usrAccount)
	{
		
		if(usrAccount!=null)
		{
			if(usrAccount.length()>1 && usrAccount.lastIndexOf("@")<0)
			{
				if(usrAccount.charAt(0)=='+')
				{
					// Keeps what follows the last '-', so "+1-5550100" becomes "5550100"; with no
					// '-' the index is -1 and the string is unchanged. Accounts containing '@' are
					// left as they are.
					usrAccount = usrAccount.substring(usrAccount.lastIndexOf('-') + 1);										
				}
			}
		}			
		return usrAccount;
		
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		int layout = R.layout.usr_register;
		if(ObveRa_2.type == ObveRa_2.AIDOOR)
			layout = R.layout.usr_register_aidoor;
		 setContentView(layout);
		mctx = this;
		m_usrmgr = UsrMgr.getInstance(mctx);
		edit_password = (EditText)findViewById(R.id.passwordedit);
		edit_username = (EditText)findViewById(R.id.accountedit);
		edit_regcode = (EditText)findViewById(R.id.regcode);
		btn_ok = (Button)findViewById(R.id.btn_login);
		btn_regcode  = (Button)findViewById(R.id.btn_regcode);
		isRegister = false;
		if(getIntent().getIntExtra("register", 0) > 0)
		{
			isRegister = true;
		}else
		{
			btn_ok.setText(R.string.str_ok);
		}
		
		if(!isRegister)
		{
			((TextView)findViewById(R.id.login_type_change)).setText(R.string.str_reset_pwd);
		}
		
		// The stored account is shown without its area code, unless the login screen passed one.
		String str_account = toNoAreaCodePhone(m_usrmgr.usrAccount());
		// The login screen hands over the account typed there.
		if(getIntent().getStringExtra("forgetpwd") != null)
			str_account = getIntent().getStringExtra("forgetpwd");
        edit_username.setText(str_account);				
		edit_password.setText(m_usrmgr.usrPasswd());
		timer = new Timer();   
		handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
		super.handleMessage(msg);
		  
		   // With seconds at 0 this is the whole epoch time, past the window, and the seconds > 0
		   // branch is skipped, so idle ticks change nothing.
		   long elapsed = Math.abs(Long.valueOf(new Date().getTime()/1000) - seconds);
		  	
			if(elapsed < ObveRa_2.code_times)
		 	{				
				// At elapsed 12 the button shows code_times minus 12 followed by the seconds text.
				btn_regcode.setText((ObveRa_2.code_times-elapsed)+getString(R.string.str_after_seconds));
			}else if(seconds > 0)
			{
				// Window over: on its first tick the fields and the button unlock and the password
				// is cleared both on screen and in UsrMgr. Later ticks do nothing until the next
				// request sets seconds again.
				seconds = 0;
				btn_regcode.setEnabled(true);
				edit_password.setEnabled(true);						
				// The password variation alone, without the text class that the other calls add to
				// give masked text input.
				edit_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				edit_username.setEnabled(true);
				btn_regcode.setBackgroundResource(R.drawable.btn_log);
				edit_password.setText("");
				m_usrmgr.setPwd(mctx, "");
			}
		   	
		}

		};
		seconds = 0;
		// Ticks for the life of the screen; they show the countdown while seconds is set.
		timer.schedule(task, 0, 1000);
	// Restores a window opened before the screen was recreated, so the countdown carries on from
	// the stored time. The username is locked in both modes but the password only when
	// registering. An expired time clears the saved password, and an unparsable one just resets
	// seconds.
	try
	{
		String str_getregcodetime = GlobalValue.Read(mctx, "GetRegCodeTime");
		if(str_getregcodetime!=null )
		{
			seconds =  Integer.parseInt(str_getregcodetime);
			if(Math.abs(Long.valueOf(new Date().getTime()/1000) - seconds) < ObveRa_2.code_times)
			{
				btn_regcode.setBackgroundColor(Color.GRAY);
				btn_regcode.setEnabled(false);
				if(isRegister)
					edit_password.setEnabled(false);						
				edit_username.setEnabled(false);
				edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				if(str_account!=null)
					edit_username.setText(str_account);
			}else
			{
				seconds = 0;						
				m_usrmgr.setPwd(mctx, "");
				edit_password.setText("");
			}
		}
	}catch(Exception e)
	{
		seconds = 0;
	}
btn_regcode.setOnClickListener(new OnClickListener()
{

	@Override
	public void onClick(View v) {
		int rc = 0;
		String s_newpwd = edit_password.getText().toString().trim();
		String s_user = edit_username.getText().toString().trim();
		int errMsg = R.string.login_net_error;
		// An account without '@' must be at least nine characters and digits only. This check runs
		// before the pending-window check, so a bad phone number shows its toast even during a
		// countdown.
		if(s_user.lastIndexOf("@")<0 && (s_user.length() < 9 || !isNumeric(s_user)))
		{			
			Toast.makeText(UsrRegister.this, R.string.error_tip_phone_error, Toast.LENGTH_LONG).show(); 
    		return;
		}
		
		// Clicks during a running window are ignored without a message.
		if(seconds > 0)
			return;
		// checkEmail runs only for accounts containing '@'; phone accounts already passed the
		// digit check above.
		if(s_user.isEmpty() || ((s_user.indexOf("@") != -1) && !checkEmail(s_user)))
			errMsg = R.string.account_is_empty;
		else
		if(s_user.length() < 5)
			errMsg = R.string.error_tip_username_short;	
		else
		if(s_newpwd.length() < 5)
			errMsg = R.string.str_userpwd_lens_err;
		else
		{
			UsrMgr usrmgr = UsrMgr.getInstance(mctx);
		
			Log.e("Log", "ret===="+s_user);
			usrmgr.newClient(s_user, s_newpwd);
			if(!isRegister)
			{
				int ret = usrmgr.ModifyUsrPwdReq();
				Log.e("Log", "ret===="+ret);
				usrmgr.Close();
				if(ret == 0)
				{
					dialogShowMessage(getString(R.string.str_ok),getString(R.string.str_regcode_sending));
					
				}else
				{
					// 1062 and unknown codes ask the user to wait, 10006 reports the account as
					// empty, and 20018 keeps the network error message.
					if(ret==1062)
					{
						errMsg  = R.string.login_wait_minute;
					}else
					if(ret==20018)
					{
						
					}else
					if(ret==10006)
					{
						errMsg  = R.string.account_is_empty;
					}else
					{
						errMsg = R.string.login_wait_minute;
					}
					Toast.makeText(UsrRegister.this, errMsg, Toast.LENGTH_LONG).show(); 
					return;
				}
			}
			else
			{
				 rc = usrmgr.RegisterReq();
				usrmgr.Close();
				Log.e("RegisterReq", rc+"");
				if(rc == 0)
				{
					dialogShowMessage(getString(R.string.str_ok),getString(R.string.str_regcode_sending));;
				}else
				{
					// 10020 means the user already exists.
					if(rc == 10020 ) //用户已经存在
						errMsg =R.string.user_register_same_name;
					else if(rc == 20018)
					{
						
					}
					else
						errMsg  = R.string.login_wait_minute;					
					Toast.makeText(UsrRegister.this, errMsg, Toast.LENGTH_LONG).show(); 
					return;
				}
			}
			// Reached only when the request returned 0. "Register" is written as "1" or "0" for
			// the static helpers, and seconds is set last, which starts the countdown on the next
			// tick.
			Long sec = Long.valueOf(new Date().getTime()/1000);
			edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			btn_regcode.setBackgroundColor(Color.GRAY);
			btn_regcode.setEnabled(false);										
			edit_password.setEnabled(false); 
			GlobalValue.Write(mctx, "GetRegCodeTime", sec+"");
			if(isRegister)
			{
				edit_username.setEnabled(false);
				GlobalValue.Write(mctx, "Register", "1");
			}
			else
				GlobalValue.Write(mctx, "Register", "0");
				seconds = sec;
				return;
		}
		
		Toast.makeText(UsrRegister.this, errMsg, Toast.LENGTH_LONG).show(); 
	}
			
});

btn_ok.setOnClickListener(new OnClickListener()
{

	@Override
	public void onClick(View v) {
		int rc = 0;
		String s_newpwd = edit_password.getText().toString().trim();
		String s_user = edit_username.getText().toString().trim();
		int errMsg = R.string.str_regcode_error;
		finished = false;
		if(s_user.isEmpty())	
			errMsg = R.string.account_is_empty;
		else
		if(s_user.length() < 5)
			errMsg = R.string.error_tip_username_short;	
		else 
		if(s_newpwd.isEmpty())
			errMsg = R.string.error_tip_password;
		else		
		if(s_newpwd.length() < 5)
			errMsg = R.string.str_userpwd_lens_err;		
		else
		if(edit_regcode.getText().toString().length()==6)
		{
		
			
			m_usrmgr.newClient(s_user, s_newpwd);
			if(isRegister)
			{
				rc = m_usrmgr.RegisterNow(edit_regcode.getText().toString().getBytes());
				m_usrmgr.Close();
					// Both 0 and 10020 count as a successful registration; 10019 keeps the default
					// code-error message and 10005 asks for the code again.
					if(rc != 0 && rc != 10020)		
					{
						if(rc == 10019)
						{
							Toast.makeText(UsrRegister.this, errMsg, Toast.LENGTH_LONG).show(); 
							return;
						}
						if(rc == 10005)
						{
							errMsg  = R.string.str_reinput_regcode;
							Toast.makeText(UsrRegister.this, errMsg, Toast.LENGTH_LONG).show(); 
							return;
						}
						if(rc == 1062)
						{
							dialogShowMessage(getString(R.string.user_register_same_name),"");
							errMsg  = R.string.user_register_same_name;					
							Toast.makeText(UsrRegister.this, errMsg, Toast.LENGTH_LONG).show(); 
							return;
						}
						// Any other code is a failure too, not a registration.
						if(rc == 20018)
							errMsg  = R.string.login_net_error;
						Toast.makeText(UsrRegister.this, errMsg, Toast.LENGTH_LONG).show();
						return;
					}
					finished = true;
					dialogShowMessage(getString(R.string.str_regok),"");							
					// Writing "0" ends the window for the restore step and for both static
					// helpers.
					GlobalValue.Write(mctx, "GetRegCodeTime", "0");
					return;
			}
			else
			{
				rc = m_usrmgr.ModifyUsrPwd(edit_regcode.getText().toString().getBytes());
				if(rc == 0)
				{
					m_usrmgr.Close();
					finished = true;
					dialogShowMessage(getString(R.string.str_modify_pwd_ok),"");
					GlobalValue.Write(mctx, "GetRegCodeTime", "0");
					return;
				}
				else
				{
					if(rc == 20018)
					{
						m_usrmgr.Close();
						errMsg  = R.string.login_net_error;
					}
					else
					if(rc == 10019)
					{
			
					}else
					if(rc == 1062)
						{
							dialogShowMessage(getString(R.string.user_register_same_name),"");
							errMsg  = R.string.user_register_same_name;
						}
					else
					{
						m_usrmgr.Close();
						errMsg  = R.string.error_password_mistake;
					}
				}
			
			}
		}
		
		Toast.makeText(UsrRegister.this, errMsg, Toast.LENGTH_LONG).show(); 
	}   		
});
	// One dialog is shared by every message and cannot be dismissed without its button; that
	// button closes the screen with logout code 88 only after a finished confirm.
	mAlertDialog = new AlertDialog.Builder(this)
		    .setTitle("")
	        .setMessage("")
	        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	mAlertDialog.cancel();	
	            	if(finished)
	            	{
	            		ActivityResultCode.setLogout(88);
	            		finish();
	            	}
	            }
	        }).create();
			mAlertDialog.setCancelable(false);	
	}
  
		/**
		 * Reuses the single dialog; if it is already showing, only its title and message change.
		 */
		protected void dialogShowMessage(String title, String msg) {
			mAlertDialog.setTitle(title);
			mAlertDialog.setMessage(msg);
		if(!mAlertDialog.isShowing())
    	{
    		mAlertDialog.show();
    	}
}
		public static boolean checkEmail(String email) {
			boolean flag = false;
			try {
				String check = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
				Pattern regex = Pattern.compile(check);
				Matcher matcher = regex.matcher(email);
				flag = matcher.matches();
			} catch (Exception e) {
				flag = false;
			}
			return flag;
		}

		
		public static boolean checkMobileNumber(String mobileNumber)
	    {
	    boolean flag = false;
	    try{
	    // Eleven digits, starting with 1 followed by one of 3, 4, 5, 7, 8 or 9, so "13912345678"
	    // matches and "12912345678" does not.
	    Pattern regex = Pattern.compile("^1[345789]\\d{9}$");  //对电话号码的判断 
	    Matcher matcher = regex.matcher(mobileNumber);
	    flag = matcher.matches();
	    }catch(Exception e){
	    e.printStackTrace();
	    flag = false;
	    }
	    return flag;
	    }

}
