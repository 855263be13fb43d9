/*
 * Shows the phone-or-email login screen and fills it from the account and password UsrMgr has
 * saved. It logs in when the button is pressed, or at once on creation if both saved values are
 * non-empty. login() puts a phone number in "+code-number" form and saves the pair. It then either
 * opens SmartDoorMainActivity directly, when the client already holds the same credentials on an
 * AP connection, or runs UsrMgr.Login() on a worker thread. All UI changes go through one Handler
 * keyed by message number: 0 is a once-a-second tick, 1 and 2 lock and unlock the form around a
 * network login, 3 shows an error, 4 opens the main screen, and 888 clears the back-press flag.
 */
package www.glinkwin.com.glink.Login;

import ObveRa.ObveRa_2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.common.ActivityResultCode;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.SmartDoorMainActivity;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.UsrMgr;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

public class PasswdLogin extends Activity {
    private String input_pwd = "";
    private String input_account = "";

    private EditText edit_password;
    private EditText edit_username;

    private Button btn_ok;
    private TextView tv_pwdlost;
    private TextView reg_text;

    private TextView noregister;
    private UsrMgr m_usrmgr;
    private Context mctx;
    private Spinner spinnerCountry;
    private Handler handler;
    /**
     * String resource id of the pending error; it is set before message 3 is posted, and message 3
     * only shows a toast when it is non-zero.
     */
    private int errmsg = 0;
    /**
     * Last code from UsrMgr.Login(): 0 is success, 20018 selects the network error text and
     * anything above 1000 the account/password error; it stays 0 until a network login has run, so
     * empty-field errors show code 0 or the previous attempt's code.
     */
    private int retno = 0;
    /**
     * Tick countdown: message 1 sets it to 6 and each message 0 lowers it by one; while it is
     * positive the two text links stay grey.
     */
    private int isLogin = 0;
    private boolean isWXLogin = false;
    /**
     * Set by the first back press and cleared by message 888 half a second later; a second press
     * inside that window exits.
     */
    private boolean Exit = false;

    @Override
    protected void onPause() {
        super.onPause();
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Asks for both storage permissions together, with request code 1, only when write access is
     * not granted; read access on its own is not checked.
     */
    public static void verifyStoragePermissions(Activity activity) {


        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets ActivityResultCode's logout value to 0 each time the screen comes to the front.
        ActivityResultCode.setLogout(0);
        if (isWXLogin) {
            isWXLogin = false;

        }


    }


    /**
     * Looks up the application label through its string resource id; when the label is literal
     * text, labelRes is 0, getString throws, and the catch makes the method return null.
     */
    public String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Picks the layout from ObveRa_2.type and sub_type; every one of these layouts has to
        // define all the view ids looked up below, or the calls made on those views throw.
        if (ObveRa_2.type == ObveRa_2.AIDOOR) {
            if (ObveRa_2.sub_type == ObveRa_2.JINSHANG) {
                setContentView(R.layout.login_jinssn);
            } else {
                setContentView(R.layout.login_aidoor);
            }
            // Reached only inside the AIDOOR branch, so the logo is hidden only for that type
            // combined with sub_type SMARTDOOR.
            if (ObveRa_2.sub_type == ObveRa_2.SMARTDOOR) {
                ImageView imageView = (ImageView) findViewById(R.id.titleLogo);
                imageView.setVisibility(View.INVISIBLE);
            }
        } else if (ObveRa_2.type == ObveRa_2.LINKCRAFT) {
            setContentView(R.layout.login_linkcraft);
        } else if (ObveRa_2.type == ObveRa_2.ALCANO) {
            setContentView(R.layout.login_alcano);
        } else {
            setContentView(R.layout.login_calimet);

        }
        mctx = this;

        edit_password = (EditText) findViewById(R.id.passwordedit);
        edit_username = (EditText) findViewById(R.id.accountedit);

        btn_ok = (Button) findViewById(R.id.btn_login);
        tv_pwdlost = (TextView) findViewById(R.id.pwd_lost);
        reg_text = (TextView) findViewById(R.id.register);
        noregister = (TextView) findViewById(R.id.noregister);


        m_usrmgr = UsrMgr.getInstance(mctx);

        ArrayList<PhoneCountry> items = new ArrayList<PhoneCountry>();

        PhoneCountry.countryZipCodeCopy(items);
        ArrayAdapter<PhoneCountry> adapter = new ArrayAdapter<PhoneCountry>(this, R.layout.phone_country, items);
        spinnerCountry = (Spinner) findViewById(R.id.spinnerContry);
        spinnerCountry.setAdapter(adapter);
        // The spinner is disabled, so the country is set only in code: toNoAreaCodePhone() selects
        // it from the saved account and login() reads it back.
        spinnerCountry.setEnabled(false);

        // The saved account is shown without its "+code-" prefix, which login() rebuilds from the
        // spinner's selection.
        String phoneNo = m_usrmgr.usrAccount();
        phoneNo = toNoAreaCodePhone(phoneNo);
        edit_username.setText(phoneNo);

        edit_password.setText(m_usrmgr.usrPasswd());



        TextView textViewCopyRight=(TextView)findViewById(R.id.textViewCopyRight);
        // Opens the privacy page in a browser with the app name and language in the query; a null
        // app name is joined into the string as the text null.
        textViewCopyRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appName=getAppName(mctx);
                String lang=getString(R.string.app_lang);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://vendor.example/doc/adpub/privacy.html?appName="+appName+"&lang="+lang));
                startActivity(i);
            }
        });

        edit_password.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Whenever the field becomes empty it switches to the visible-password variation;
            // login() switches it back to the masked variation once text is present.
            @Override
            public void afterTextChanged(Editable s) {
                if (edit_password.getText().toString().length() < 1) {
                    edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }

            }
        });
        // setText above ran before the watcher was attached, so the same rule is applied here by
        // hand to the initial saved password.
        if (edit_password.getText().toString().length() < 1) {
            edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        tv_pwdlost.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forgot-password opens UsrRegister with the typed account under the forgetpwd
                // extra; the register link below passes register set to 1 instead.
                Intent intent = new Intent(PasswdLogin.this, UsrRegister.class);
                intent.putExtra("forgetpwd", edit_username.getText().toString());
                startActivity(intent);
            }
        });


        reg_text.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PasswdLogin.this, UsrRegister.class);
                intent.putExtra("register", 1);
                startActivity(intent);
            }
        });
        noregister.setOnClickListener(new OnClickListener() {


            @Override

            public void onClick(View v) {
                // Guest path: sets nouser in memory and in GlobalValue, prepares the same global
                // path and device database as a login, and finishes this screen so back does not
                // return to it.
                ObveRa_2.nouser = true;
                GlobalValue.Write(mctx, "nouser", "true");
                FilePathManager.getInstance();
                FilePathManager.initGlobalPath("SmartDoorBH");
                DataBase.getInstance().deviceInit(mctx);
                Intent intent = new Intent(mctx, SmartDoorMainActivity.class);
                startActivity(intent);

                PasswdLogin.this.finish();

            }

        });

        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the guest flag in memory and in storage before logging in, the reverse of
                // the guest path above.
                ObveRa_2.nouser = false;
                FilePathManager.getInstance();
                FilePathManager.initGlobalPath("SmartDoorBH");
                isWXLogin = false;
                GlobalValue.Write(mctx, "nouser", "false");
                login("");

            }
        });


        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Tick: counts isLogin down and, once it reaches 0, sets each link's enabled state
                // and colour from the UsrRegister checks; message 2 also zeroes isLogin, and after
                // six ticks without it the links follow those checks even while the worker is
                // still waiting.
                if (msg.what == 0) {
                    if (isLogin > 1) {
                        isLogin--;
                    } else if (isLogin == 1) {
                        isLogin = 0;
                    }
                    if (isLogin > 0) {
                        tv_pwdlost.setTextColor(Color.GRAY);
                        reg_text.setTextColor(Color.GRAY);
                    } else {
                        if (!UsrRegister.forgetpwdIsEnable(mctx)) {
                            tv_pwdlost.setTextColor(Color.GRAY);
                            tv_pwdlost.setEnabled(false);
                        } else {
                            tv_pwdlost.setEnabled(true);
                            tv_pwdlost.setTextColor(Color.WHITE);

                        }
                        if (!UsrRegister.registerIsEnable(mctx)) {
                            reg_text.setTextColor(Color.GRAY);
                            reg_text.setEnabled(false);
                        } else {
                            reg_text.setEnabled(true);
                            reg_text.setTextColor(Color.WHITE);

                        }
                    }


                } else if (msg.what == 1) {
                    // Login in progress: locks every input and greys the links and the button
                    // until message 2 arrives.
                    isLogin = 6;

                    edit_username.setEnabled(false);
                    edit_password.setEnabled(false);
                    reg_text.setEnabled(false);
                    tv_pwdlost.setEnabled(false);
                    btn_ok.setEnabled(false);
                    tv_pwdlost.setTextColor(Color.GRAY);
                    reg_text.setTextColor(Color.GRAY);
                    btn_ok.setBackgroundColor(Color.GRAY);

                } else if (msg.what == 2) {
                    // Login finished, whatever the result: restores the inputs and the button's
                    // drawable background; message 3 or 4 may follow.
                    edit_username.setEnabled(true);
                    edit_password.setEnabled(true);
                    reg_text.setEnabled(true);
                    tv_pwdlost.setEnabled(true);
                    btn_ok.setEnabled(true);
                    tv_pwdlost.setTextColor(Color.WHITE);
                    reg_text.setTextColor(Color.WHITE);
                    btn_ok.setBackgroundResource(R.drawable.btn_log);
                    isLogin = 0;


                } else if (msg.what == 3) {

                    // Builds the toast from the errmsg resource plus retno, for example the
                    // network error text followed by "(code:20018)".
                    if (errmsg != 0) {

                        String strerr = getResources().getString(errmsg) + "(code:" + retno + ")";
                        Toast.makeText(PasswdLogin.this, strerr, Toast.LENGTH_LONG).show();

                    }

                } else if (msg.what == 4) {
                    // Success: initializes the device database, opens the main screen and finishes
                    // this one.
                    DataBase.getInstance().deviceInit(PasswdLogin.this);
                    Intent intent = new Intent(PasswdLogin.this, SmartDoorMainActivity.class);
                    startActivity(intent);

                    PasswdLogin.this.finish();

                } else if (msg.what == 888) {
                    Exit = false;
                }
            }

        };

        // Sole source of message 0, for the life of the screen.
        new Thread() {


            @Override
            public void run() {
                // The destroyed check runs only once per second, so one more tick can be posted
                // after the activity is destroyed.
                while (!PasswdLogin.this.isDestroyed()) {

                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }

        }.start();
        verifyStoragePermissions(this);
        input_pwd = edit_password.getText().toString().trim();
        input_account = edit_username.getText().toString().trim();
        // Auto-login with the saved credentials; it comes after the handler is built because
        // login() posts to it on every path.
        if (!input_account.isEmpty() && !input_pwd.isEmpty()) {
            isWXLogin = false;
            login("");
        }


    }

    /**
     * Selects the spinner country that matches the number and strips the prefix; when a country
     * matches, "+1-5551234" becomes "5551234", the text after the last '-'. With no match the
     * default country is selected and the number is returned unchanged, and values containing '@'
     * or shorter than two characters are also kept as they are.
     */
    private String toNoAreaCodePhone(String phoneNo) {
        int index = PhoneCountry.phoneNumberSelect(this, phoneNo);
        if(index == -1) {
            spinnerCountry.setSelection(PhoneCountry.getDefaultSelect(this));

            return phoneNo;

        }
        else {
            spinnerCountry.setSelection(index);

            if(phoneNo !=null && phoneNo.length() > 1 && phoneNo.lastIndexOf("@") <0 ) {
                char ch = phoneNo.charAt(0);
                if(ch == '+') {
                    index = phoneNo.lastIndexOf('-');
                    phoneNo = phoneNo.substring(index+1);
                }
            }
        }
        return phoneNo;
    }

    private boolean login(String account) {

        // Masks a non-empty password before the fields are read.
        if (edit_password.getText().toString().length() > 0) {
            edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        input_pwd = edit_password.getText().toString().trim();
        input_account = edit_username.getText().toString().trim();

        // An empty field only posts message 3; nothing is saved and no network call is made.
        if (input_account.isEmpty()) {
            errmsg = R.string.account_is_empty;
            handler.sendEmptyMessage(3);

        } else if (input_pwd.isEmpty()) {
            errmsg = R.string.error_tip_password;
            handler.sendEmptyMessage(3);
        } else {
            // An account without '@' is treated as a phone number and gets the spinner's code:
            // code "1" and "5551234" give "+1-5551234", the form toNoAreaCodePhone() strips.
            if (input_account.lastIndexOf("@") < 0) {//no email
                String countryCode = PhoneCountry.getSelectString(spinnerCountry.getSelectedItemPosition());
                input_account = "+" + countryCode + "-" + input_account;
            }


            // Saved before any attempt, so the next launch fills in these values and logs in with
            // them even if this login fails.
            m_usrmgr.saveAccountPwd(mctx, input_account, input_pwd);

            m_usrmgr.newClient(input_account, input_pwd);
            String clientAccount = new String(m_usrmgr.m_account.getAccount().toByteArray());
            String pwd = new String(m_usrmgr.m_account.getPwd().toByteArray());
            // Skips the network login when the client built by newClient() holds exactly these
            // credentials as strings and WifiMgr reports an AP connection; the client is then
            // closed and message 4 posted directly.
            if (clientAccount.equals(input_account)
                    && pwd.equals(input_pwd) && WifiMgr.isApConnect(this)) {
                m_usrmgr.Close();
                handler.sendEmptyMessage(4);

            } else {
                // The network login runs off the UI thread; messages 1 and 2 bracket Login(), and
                // errmsg and retno are assigned before message 3 so the handler reads the values
                // for this attempt.
                new Thread() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                        retno = m_usrmgr.Login();
                        handler.sendEmptyMessage(2);
                        // Any other non-zero code of 1000 or less takes none of these branches, so
                        // after message 2 no further message is sent.
                        if (retno == 0) {
                            m_usrmgr.getUserData();
                            m_usrmgr.Close();
                            handler.sendEmptyMessage(4);
                        } else if (retno == 20018) {
                            m_usrmgr.Close();

                            errmsg = R.string.login_net_error;
                            handler.sendEmptyMessage(3);


                        } else if (retno > 1000) {
                            m_usrmgr.Close();
                            errmsg = R.string.str_pwd_or_account_error;

                            handler.sendEmptyMessage(3);


                        }
                    }
                }.start();

            }
        }
        // Returns true on every path; the outcome arrives through the handler instead.
        return true;
    }

    /**
     * Logs in with the stored credentials synchronously on the caller's thread, without touching
     * this activity's UI; it returns true only when Login() returns 0, after the user data is
     * fetched and the client is closed.
     */
    static public boolean AutoLogin(Context ctx) {
        ObveRa_2.nouser = false;
        UsrMgr usrmgr = UsrMgr.getInstance(ctx);
        String pwd = usrmgr.usrPasswd();
        String account = usrmgr.usrAccount();
        usrmgr.newClient(account, pwd);
        if (usrmgr.Login() == 0) {
            usrmgr.getUserData();
            usrmgr.Close();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // super is not called for back, so the default back handling does not start; a second
        // press within 500 ms moves the task back and ends the process.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (Exit) {
                moveTaskToBack(true);
                System.exit(0);
            } else {
                Exit = true;
                Toast.makeText(getApplicationContext(), getString(R.string.str_double_click_exitapp), Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessageDelayed(888, 500);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


}
