/*
 * Launch screen that decides where the app starts. When the "nouser" setting is true, it goes to
 * login if the stored LoginPwd is "reset" and to the main screen otherwise. When it is false, a
 * hotspot connection per WifiMgr.isApConnect sends it to login; otherwise a background thread
 * tries automatic login and picks the screen from the result. Message 0 opens PasswdLogin at once,
 * while message 1 initializes the device database and opens SmartDoorMainActivity 3.5 seconds
 * later.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Login.PasswdLogin;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.usrmgr.GlobalValue;
import www.glinkwin.com.glink.usrmgr.WifiMgr;

public class Guid extends Activity {
    private Handler handler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //设置特征
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //设置全屏
        setContentView(R.layout.activity_guid);

        handler = new Handler()
        {
            public void handleMessage(Message msg) {

                super.handleMessage(msg);
                Intent loginIntent = null;

                switch (msg.what)
                {
                    case 0:

                        loginIntent = new Intent(Guid.this,
                                PasswdLogin.class);
                        Guid.this.startActivity(loginIntent);
                        Guid.this.finish();
                    break;

                    case 1:

                        DataBase.getInstance().deviceInit(Guid.this);

                        // This delayed Runnable is also pending work that onDestroy removes.
                        handler.postDelayed(new splashhandler(), 3500);
                    break;

                    default:
                    break;
                }
            };
        };

        if (GlobalValue.Read(this, "nouser").equals("true")) {
            ObveRa_2.nouser = true;
            if (GlobalValue.Read(this, "LoginPwd").equals("reset")) {
                handler.sendEmptyMessage(0);
            }
            else {
                handler.sendEmptyMessage(1);
            }
        } else {
            ObveRa_2.nouser = false;
            if(WifiMgr.isApConnect(this)) { //如果设备创建为热点模式
                handler.sendEmptyMessage(0);
            }
            else {
                // AutoLogin runs off the main thread; its result comes back through the handler,
                // so activities are started on the main thread.
                Thread loginThread = new Thread(){
                    @Override
                    public void run() {
                        if(PasswdLogin.AutoLogin(Guid.this)){
                            handler.sendEmptyMessage(1);
                        }
                        else{
                            handler.sendEmptyMessage(0);
                        }
                    }
                };
                loginThread.start(); //获取登录状态

            }
        }

    }

    @Override
    protected void onDestroy() {
        // What is still pending would open a screen after the user left this one.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Finishing after starting the main screen removes the splash from the back stack.
     */
    class splashhandler implements Runnable {
        public void run() {
            Intent mainIntent = new Intent(Guid.this, SmartDoorMainActivity.class);
            Guid.this.startActivity(mainIntent);
            Guid.this.finish();
        }

    }

}
