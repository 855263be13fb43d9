/*
 * Runs an update through the SSUDPUpdate singleton. onCreate calls updateStart, installs a Handler
 * that turns the fail, ok and unpacking messages into status text, and then calls updateNow. The
 * back button calls updateEnd before closing the screen.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;

public class UpdateApp extends Activity {
    private TextView btn_back;
    private Handler handler;
    private SSUDPUpdate mUpdate;

    /**
     * The singleton is fetched at construction, so it is ready before onCreate uses it.
     */
    public UpdateApp() {
        mUpdate = SSUDPUpdate.getInstance();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updateapp);
        this.btn_back = (TextView) findViewById(R.id.back);
        this.mUpdate.updateStart();
        this.btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UpdateApp.this.mUpdate.updateEnd();
                UpdateApp.this.finish();
            }
        });
        final TextView textView = (TextView) findViewById(R.id.textViewUpdate);
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                // Any other message code leaves the status text unchanged.
                switch (msg.what) {
                    case SSUDPUpdate.MSG_UPDATE_FAIL:
                        textView.setText("升级失败");
                        break;
                    case SSUDPUpdate.MSG_UPDATE_OK:
                        textView.setText("升级成功");
                        break;
                    case SSUDPUpdate.MSG_UPDATE_UNPACKING:
                        textView.setText("正在解压...");
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Assigned before updateNow is called, so the update already holds this handler when it
        // starts sending progress messages.
        this.mUpdate.mHandler = this.handler;
        this.mUpdate.updateNow();
    }
}
