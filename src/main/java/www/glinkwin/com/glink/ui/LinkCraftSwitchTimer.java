/*
 * Lets the user pick a time, weekdays and an on/off state for one timer job, then hands the job
 * back to LinkCraftSwitchSeting as an activity result. Most fields are written into jsonTM only on
 * Save, but TMS is also kept current by the time listener. The weekday buttons keep their checked
 * state in ids_checked.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.ObveRa_2;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.vscomm.net.vlink.VLinkParam;

/**
 * Builds one timer job (TMS, WeekMask, Status, Enable=1, and Date when no weekday is chosen). It
 * returns the job with result code RESULT_OK.
 */
public class LinkCraftSwitchTimer extends Activity implements View.OnClickListener{
    private Handler handler;
    TimePicker mTimepicker;
    JSONObject jsonTM;
    /**
     * ids[cnt] and ids_checked[cnt] share the index that becomes bit cnt of WeekMask.
     */
    private int ids[] ={ R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5, R.id.week6, R.id.week7 };
    /**
     * Tracks each weekday button's state so a second click can uncheck it, since a RadioButton on
     * its own stays checked when clicked again.
     */
    private boolean ids_checked[] ={false,false,false,false,false,false,false};

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WindowStyleUtils.setWindowStyle(this, true, ObveRa_2.titleColor);
        setContentView(R.layout.activity_linkcraft_switch_timer);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.buttonSave).setOnClickListener(this);

        findViewById(R.id.week1).setOnClickListener(this);
        findViewById(R.id.week2).setOnClickListener(this);
        findViewById(R.id.week3).setOnClickListener(this);
        findViewById(R.id.week4).setOnClickListener(this);
        findViewById(R.id.week5).setOnClickListener(this);
        findViewById(R.id.week6).setOnClickListener(this);
        findViewById(R.id.week7).setOnClickListener(this);

        jsonTM = new JSONObject();

        mTimepicker = (TimePicker)findViewById(R.id.timePicker);
        mTimepicker.setIs24HourView(true);
        mTimepicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
            @Override
            public void onTimeChanged(
                    TimePicker view, int hourOfDay, int minute) {
                try {
                    // TMS is minutes after midnight, e.g. 7:30 gives 450.
                    jsonTM.put("TMS",hourOfDay*60+minute);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.buttonSave: {
                int week = 0;
                // Sets bit cnt for each checked weekday, e.g. week1 and week3 give 1|4 = 5.
                for (int cnt = 0; cnt < 7; cnt++) {
                    if(((RadioButton) findViewById(ids[cnt])).isChecked()) {
                        week |= (1 << cnt);
                    }
                }
                try {
                    jsonTM.put("Enable",1);
                    // With no weekday chosen, the job carries the current Unix time in seconds as
                    // Date.
                    if (week == 0) {
                        long timestamp = System.currentTimeMillis() / 1000;
                        jsonTM.put("Date",timestamp);
                    }


                    if(((ToggleButton)findViewById(R.id.toggleButton)).isChecked()) {
                        jsonTM.put("Status","On");
                    }else{
                        jsonTM.put("Status","Off");
                    }

                    // getHour and getMinute exist from API 23 (M), and older devices use
                    // getCurrentHour and getCurrentMinute. The value read here replaces whatever
                    // the listener stored.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        jsonTM.put("TMS",mTimepicker.getHour()*60+mTimepicker.getMinute());
                    }else{
                        jsonTM.put("TMS",mTimepicker.getCurrentHour()*60+mTimepicker.getCurrentMinute());
                    }
                    jsonTM.put("WeekMask",week);
                    Intent intent = new Intent(this,LinkCraftSwitchSeting.class);
                    VLinkParam.pushParam(intent,jsonTM);
                    // RESULT_OK is the only code onActivityResult adds as a job.
                    LinkCraftSwitchTimer.this.setResult(RESULT_OK,intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error the job is discarded by returning 1, the same code the back
                    // button uses.
                    LinkCraftSwitchTimer.this.setResult(1);
                }
                finish();
            }break;
            case R.id.week1:
            case R.id.week2:
            case R.id.week3:
            case R.id.week4:
            case R.id.week5:
            case R.id.week6:
            case R.id.week7:
                // Finds the clicked weekday's index, flips its stored state and sets the button to
                // match.
                for (int cnt = 0; cnt < 7; cnt++) {
                    if (view.getId() == ids[cnt]) {
                        if (ids_checked[cnt]) {
                            ids_checked[cnt] = false;
                            ((RadioButton) view).setChecked(false);
                        } else {
                            ids_checked[cnt] = true;
                            ((RadioButton) view).setChecked(true);
                        }
                        break;
                    }
                }
                break;
            case R.id.back:
                LinkCraftSwitchTimer.this.setResult(1);
                finish();
                break;

        }
    }
}
