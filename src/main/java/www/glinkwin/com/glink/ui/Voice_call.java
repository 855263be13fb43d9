/*
 * Runs a two-way voice call with a device whose SSUDPClient comes from the intent. onResume builds
 * the SSUDPVoip link, an 8000 Hz recorder and the shared player, and registers a packet listener.
 * onPause removes the listener and destroys the recorder and player, so each resume creates fresh
 * objects. Incoming channel-0 packets are decoded into pcmbuf and passed to the player. The
 * selected state of the mic and mute buttons survives a pause and decides what is switched back on
 * at the next resume.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.VlinkApp.VDevice;
import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;
import www.vscomm.net.vlink.VLinkParam;

public class Voice_call extends Activity implements View.OnClickListener {

    /**
     * Same views as image_mic and image_mute, found by the same ids. Their selected state means
     * on.
     */
    ImageView btnMic;
    ImageView btnMute;
    private TextView tv_back;
    private ImageView image_mic;
    private ImageView image_mute;
    private ImageView image_ring;
    private ImageView image_video;
    private boolean isMic = false;
    private boolean isMute = false;
    private boolean isRing = false;
    private AudioPlay audioPlay;
    private SSUDPVoip voip;
    private SYWAudioRecord audioRecord;
    private Handler handler;
    /**
     * Reused decode target for every received packet. Decoder returns how many bytes it wrote.
     */
    private byte [] pcmbuf = new byte[1024];
    private SSUDPClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);
        initView();
		// The device object passed through the intent supplies the client that this screen uses
		// for its whole life.
		mClient = ((VDevice)VLinkParam.popParam(getIntent())).sclient;

        btnMic = (ImageView) findViewById(R.id.image_mic);
        btnMute = (ImageView) findViewById(R.id.image_mute);
        // Both buttons start selected, so the microphone and remote audio are switched on at the
        // first resume.
        btnMic.setSelected(true);
        btnMute.setSelected(true);
        btnMic.setBackgroundResource(R.drawable.mic_pressed);
        btnMute.setBackgroundResource(R.drawable.mute_pressed);
        handler = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        voip = new SSUDPVoip(mClient);
        // The recorder and the player are both opened at 8000 so captured and played audio share
        // one sample rate.
        audioRecord = new SYWAudioRecord(8000);
        audioRecord.startVoip(voip);
        // The recorder starts paused. enableMicrophone below unpauses it only if the mic button is
        // selected.
        audioRecord.pause(true);
        audioPlay = AudioPlay.getSingleton(audioRecord);
        audioPlay.open(8000);
        audioPlay.play();
        // Registered in onResume and removed in onPause.
        mClient.addOnChannelRecvedListener(mOnChannelRecvedListener);
        if (btnMic.isSelected()) {
            enableMicrophone(true);
        }

        // Remote audio is re-enabled only if the mute button is still selected from before the
        // pause.
        if (btnMute.isSelected()) {
            enableVoice(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed before the player is destroyed, so no decoded packet reaches a
        // destroyed player.
        mClient.removeOnChannelRecvedListener(mOnChannelRecvedListener);
        enableVoice(false);
        enableMicrophone(false);
        audioPlay.destroy();
        audioRecord.destroy();
    }

    private void enableMicrophone(boolean enable) {
        if (enable) {
            // Called each time the microphone is switched on, before recording resumes.
            voip.syncVoipTokenid();
            audioRecord.pause(false);
        } else {
            audioRecord.pause(true);
        }
    }

    private void enableVoice(boolean enable) {
        voip.setRemoteAudioEnable(enable);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                finish();
                break;
            }
            case R.id.image_mic: {
                // Toggle: a selected button switches to the normal drawable and turns its feature
                // off. An unselected one switches to pressed and turns it on. The selected flag is
                // flipped afterwards.
                if (v.isSelected()) {
                    v.setBackgroundResource(R.drawable.mic_normal);
                    enableMicrophone(false);
                } else {
                    v.setBackgroundResource(R.drawable.mic_pressed);
                    enableMicrophone(true);
                }
                v.setSelected(!v.isSelected());
                break;
            }
            case R.id.image_mute: {
                if (v.isSelected()) {
                    v.setBackgroundResource(R.drawable.mute_normal);
                    enableVoice(false);
                } else {
                    v.setBackgroundResource(R.drawable.mute_pressed);
                    enableVoice(true);
                }
                v.setSelected(!v.isSelected());
                break;
            }
            // The ring button ends the call. finish leads to onPause, which tears the audio down.
            case R.id.image_ring: {
                if (v.isSelected()) {
                    v.setBackgroundResource(R.drawable.ring_off_normal);
                } else {
                    v.setBackgroundResource(R.drawable.ring_off_pressed);
                }
                v.setSelected(!v.isSelected());
                finish();
                break;
            }
        }
    }

    private void initView() {

        // Tints the status bar to the screen's blue.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor("#399DFA"));

        tv_back = (TextView) findViewById(R.id.back);
        image_mic = (ImageView) findViewById(R.id.image_mic);
        image_mute = (ImageView) findViewById(R.id.image_mute);
        image_ring = (ImageView) findViewById(R.id.image_ring);

        image_mic.setOnClickListener(this);
        image_mute.setOnClickListener(this);
        image_ring.setOnClickListener(this);

        tv_back.setOnClickListener(this);
    }

    private SSUDPClient.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClient.OnChannelRecvedListener(){
        @Override
        public void OnChannelRecved() {
            // Only channel-0 packets are decoded. Packets on any other channel, or packets that
            // arrive before the first onResume creates voip, are ignored.
            if (mClient.packet.channel==0 && voip!=null){
                int ret = voip.Decoder(mClient.packet.buffer, mClient.packet.length, pcmbuf);
                // Only a positive decoded length is forwarded. Zero or negative results drop the
                // packet.
                if (ret > 0){
                    audioPlay.sendAudio(pcmbuf, ret);
                }
            }
        }
    };

}
