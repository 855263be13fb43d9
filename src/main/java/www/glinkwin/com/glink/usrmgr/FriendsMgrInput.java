/*
 * Provides a screen where the user types an account, either an address containing "@" or a phone
 * number, and adds it as a friend through the shared UsrMgr instance. The OK button builds the
 * final account string, adding a country prefix from the spinner when needed, and queues the
 * addFriends task on a ThreadQueue. That task logs in, calls addFriends and closes the session off
 * the UI thread, then posts a code to the main-thread handler. The handler either shows the reused
 * alert dialog or finishes with result 88.
 */
package www.glinkwin.com.glink.usrmgr;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Login.PhoneCountry;
import www.glinkwin.com.glink.Utils.ThreadQueue;
import www.glinkwin.com.glink.ssudp.SSUDPClient;

public class FriendsMgrInput  extends Activity implements View.OnClickListener {
    SSUDPClient client;
    private EditText device_pwd, device_name, device_cid;
    private ImageView pic_edit;
    private final int REQUEST_CODE_PICK_IMAGE = 1;
    private Bitmap bitmap = null;
    private AlertDialog mAlertDialog;
    private boolean run = true;
    private UsrMgr usrMgr;
    private ThreadQueue threadQueue;
    private Handler handler;
    private LinearLayout device_cover;
    private int device_position;
    private Button device_remove;
    private Spinner spinnerCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_input);
        initView();
        usrMgr = UsrMgr.getInstance(this);
        threadQueue = new ThreadQueue();
        // Handler() binds to the looper of the thread running onCreate, so these cases run on the
        // UI thread. Code 0 does nothing, code 1 shows the failure dialog, and code 2 returns
        // result 88 to the caller and closes the screen.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:

                        break;
                    case 1:
                        dialogShowMessage("添加失败", "没有这个用户");
                        break;

                    case 2:
                        setResult(88);
                        finish();
                        break;
                }
            }
        };
        // One dialog is built here and reused by dialogShowMessage. Because it is not cancelable,
        // only its OK button dismisses it.
        mAlertDialog = new AlertDialog.Builder(FriendsMgrInput.this)
                .setTitle("")
                .setMessage("")
                .setPositiveButton(getString(R.string.str_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertDialog.cancel();
                            }
                        }).create();
        mAlertDialog.setCancelable(false);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edit_account = (EditText) findViewById(R.id.edit_account);
                String account = edit_account.getText().toString().trim();
                // An empty or whitespace-only entry queues nothing.
                if (account.isEmpty()) {
                    return;
                }
                // phone numbers outside China get an international prefix
                if(account.lastIndexOf("@")<0) {
                    // Only accounts without "@" are changed. For example, if the selected entry
                    // yields "44", then "7700" becomes "+44-7700". A "+86" result leaves the
                    // number bare.
                    String strInternationalPhone = "+"+PhoneCountry.getSelectString(spinnerCountry.getSelectedItemPosition());
                    if(!strInternationalPhone.equals("+86")){
                        account= strInternationalPhone+ "-" + account;
                    }
                }
                // The account is handed to the queue as the task's parameter, and addFriends reads
                // it back from threadQueue.param.
                threadQueue.addTask(addFriends, account);
            }
        });

        ArrayList<String> list = new ArrayList<String>();
        PhoneCountry.countryZipCodeCopy(list);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.phone_country, list);

        spinnerCountry = (Spinner) findViewById(R.id.spinnerContry);
        spinnerCountry.setAdapter(adapter);
        // A result of -1 disables the spinner and leaves it at its default position, which the OK
        // handler still reads.
        int phoneSelect = PhoneCountry.phoneNumberSelect(this, "");
        if(phoneSelect==-1){
            spinnerCountry.setEnabled(false);
        }else{
            spinnerCountry.setEnabled(true);
            spinnerCountry.setSelection(phoneSelect);
        }
    }

    private void initView() {
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // ObveRa_2.titleColor must be a color string that Color.parseColor accepts, or parseColor
        // throws.
        tintManager.setTintColor(Color.parseColor(ObveRa_2.titleColor));
        findViewById(R.id.title).setBackgroundColor(
                Color.parseColor(ObveRa_2.titleColor));

        TextView back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Runs on the queue thread. Login must return 0 before addFriends is tried, and Close runs
     * whether or not login succeeded. Only 10006 and 10018 raise the dialog, and other nonzero
     * codes post nothing. A successful add whose data refresh fails also posts nothing, so the
     * screen stays open.
     */
    Runnable addFriends = new Runnable() {
        @Override
        public void run() {
            int ret;
            if (usrMgr.Login() == 0) {
                String account = threadQueue.param.get(0).toString();
                ret = usrMgr.addFriends(account.getBytes());
                if (ret == 0) {
                    if (usrMgr.getUserData()) {
                        handler.sendEmptyMessage(2);
                    }
                } else if(ret==10006||ret==10018){
                    handler.sendEmptyMessage(1);
                }
            }
            usrMgr.Close();
        }
    };

    @Override
    public void onStop() {
        // Closing the queue here stops background work once the screen is no longer visible.
        threadQueue.close();
        run = false;
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * If the dialog is already showing, its title and message are replaced in place rather than
     * shown again.
     */
    protected void dialogShowMessage(String title, String message) {
        mAlertDialog.setTitle(title);
        mAlertDialog.setMessage(message);
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    final Context mctx = this;
    /**
     * Loads the account data in the background and posts code 0 on success, which the handler
     * takes no action on. Any exception is swallowed.
     */
    Runnable loadAccount = new Runnable() {
        @Override
        public void run() {
            try {
                Log.e("run", "load account start...");
                UsrMgr usrMgr = UsrMgr.getInstance(mctx);
                if (usrMgr.Login() == 0) {
                    if (usrMgr.getUserData()) {
                        handler.sendEmptyMessage(0);
                    }
                }
                Log.e("run", "load account end");
                usrMgr.Close();
                Log.e("run", "load account end");
            } catch (Exception e) {
            }
        }
    };
}
