/*
 * Shows a dialog for editing one alarm rule. onCreate loads the rule and copies its bit masks,
 * times, repeat count, sound and alarm type into switches, week buttons, labels and spinners. The
 * user changes those widgets, and the time labels are changed through timeSelect's picker. On
 * Save, setAlarmRule reads every widget back into the rule, and only a newly created rule is then
 * passed to Device_safety_setting.addAlarmRule. Cancel, or a touch that no child view consumes,
 * finishes without writing anything.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AlarmConfig.AlarmRule;

public class AlarmRuleSetDlg extends Activity implements View.OnClickListener
{
	private TextView textViewTimeEnd;
	private TextView textViewTimeStart;
	
	/**
	 * Root of the dialog content; the empty click listener below makes it clickable, so touches
	 * inside the dialog are consumed here and do not reach onTouchEvent, which would close the
	 * dialog.
	 */
	private LinearLayout layout;
	/**
	 * Seven day buttons; index i matches bit i of week_bit, and each button's selected state is
	 * the working copy of that bit until Save.
	 */
	ArrayList<SYWImageButton> btnWeekArray;
	
	/**
	 * Either -1, meaning a new rule is being created, or the index passed to
	 * Device_safety_setting.getAlarmRule; getIntExtra falls back to 0 when the extra is missing.
	 */
	private int clientIndex;
	private AlarmRule alarmRule;
	private int startTime;
	private int endTime;
	/**
	 * Labels for repeat counts 1 to 99, so a spinner position p stands for p+1 repeats.
	 */
	private final ArrayList<String> alarmCnt = new ArrayList<String>(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarmrule_set_dlg);
		layout = (LinearLayout)findViewById(R.id.dlg_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		clientIndex=getIntent().getIntExtra("device_position",0);
		if(clientIndex==-1)
		{
			alarmRule=new AlarmRule(this);			
		}
		else
		{
			// Editing goes into the object returned here; it is not passed to addAlarmRule again
			// on Save.
			alarmRule=Device_safety_setting.getAlarmRule(clientIndex);
		}
		
		textViewTimeStart = (TextView)findViewById(R.id.textViewTimeStart);
		textViewTimeEnd = (TextView)findViewById(R.id.textViewTimeEnd);
		
		textViewTimeStart.setOnClickListener(this);
		textViewTimeEnd.setOnClickListener(this);

		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.buttonSave).setOnClickListener(this);
		
		btnWeekArray = new ArrayList<SYWImageButton>();	
		
		btnWeekArray.add((SYWImageButton)findViewById(R.id.imageButtonWeek1));
		btnWeekArray.add((SYWImageButton)findViewById(R.id.imageButtonWeek2));
		btnWeekArray.add((SYWImageButton)findViewById(R.id.imageButtonWeek3));
		btnWeekArray.add((SYWImageButton)findViewById(R.id.imageButtonWeek4));
		btnWeekArray.add((SYWImageButton)findViewById(R.id.imageButtonWeek5));
		btnWeekArray.add((SYWImageButton)findViewById(R.id.imageButtonWeek6));
		btnWeekArray.add((SYWImageButton)findViewById(R.id.imageButtonWeek7));	
		int i;
		for(i=0;i<btnWeekArray.size();i++)
		{
			btnWeekArray.get(i).setOnClickListener(this);
			// For example, week_bit 5 (binary 101) selects the buttons at index 0 and 2 and greys
			// out the rest.
			if((alarmRule.week_bit&(1<<i))==0)
			{
				btnWeekArray.get(i).setImageResource(R.drawable.week_off);
				btnWeekArray.get(i).setColor(Color.GRAY);
				btnWeekArray.get(i).setTextSizePercent(0.35f);
				btnWeekArray.get(i).setSelected(false);
			}
			else
			{
				btnWeekArray.get(i).setImageResource(R.drawable.week_on);
				btnWeekArray.get(i).setColor(Color.BLUE);
				btnWeekArray.get(i).setTextSizePercent(0.35f);
				btnWeekArray.get(i).setSelected(true);
			}		
			btnWeekArray.get(i).setText(AlarmRule.getWeekLst(this).get(i).toString());
		}	
		
		// Only .pcm files are listed; if there are none the spinner is empty and setAlarmRule
		// stores an empty sound name.
		final ArrayList<String> soundArray= LocalFileListMgr.getFileList(FilePathManager.soundPath, ".pcm", false);
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.sywspinner,soundArray);
		arrayAdapter.setDropDownViewResource(R.layout.sywspinner);
		((Spinner)findViewById(R.id.spinnerSound)).setAdapter(arrayAdapter);
		
		final ArrayList<String> ivsTypeArray= AlarmRule.getAlarmType(this);
		
		arrayAdapter = new ArrayAdapter<String>(this, R.layout.sywspinner,ivsTypeArray);
		arrayAdapter.setDropDownViewResource(R.layout.sywspinner);
		((Spinner)findViewById(R.id.spinnerIVSType)).setAdapter(arrayAdapter);
		
		for(i=1;i<100;i++)
		{			
			alarmCnt.add(String.format("%d   "+getString(R.string.str_times),i));
		}
		arrayAdapter = new ArrayAdapter<String>(this, R.layout.sywspinner,alarmCnt);
		arrayAdapter.setDropDownViewResource(R.layout.sywspinner);
		((Spinner)findViewById(R.id.spinnerAlarmCnt)).setAdapter(arrayAdapter);
		
		((Switch)findViewById(R.id.switchAlarmEnable)).setChecked((alarmRule.funmask&1)>0);
		((Switch)findViewById(R.id.switchPushEnable)).setChecked((alarmRule.funmask&2)>0);
		((Switch)findViewById(R.id.switchSoundEnable)).setChecked((alarmRule.funmask&4)>0);
		
		((Spinner)findViewById(R.id.spinnerIVSType)).setSelection(AlarmRule.getAlarmTypeIndex(alarmRule.alarm_mode),true);
		// A stored count of 0 leaves the spinner on its first entry, which setAlarmRule would save
		// as 1.
		if(alarmRule.replay_cnt>0)
		{
			((Spinner)findViewById(R.id.spinnerAlarmCnt)).setSelection(alarmRule.replay_cnt-1,true);			
		}
		((TextView)findViewById(R.id.textViewTimeStart)).setText(
				String.format(getString(R.string.str_starttime)+":%02d:%02d", alarmRule.time_start/3600, (alarmRule.time_start%3600)/60));	
		((TextView)findViewById(R.id.textViewTimeEnd)).setText(
				String.format(getString(R.string.str_endtime)+":%02d:%02d", alarmRule.time_end/3600, (alarmRule.time_end%3600)/60));	
		// A sound name not in the current file list gives -1, leaving the spinner on its default
		// item.
		int idx = soundArray.indexOf(alarmRule.soundName);
		if(idx>-1)
			((Spinner)findViewById(R.id.spinnerSound)).setSelection(idx,true);
		String str=((TextView)findViewById(R.id.textViewTimeStart)).getText().toString();
	}
	
	/**
	 * Rebuilds every rule field from the widgets, so it must run before the rule is stored;
	 * member2byte is called last, after all fields hold their final values.
	 */
	void setAlarmRule()
	{
		// Bit 1 is the alarm switch, bit 2 push, bit 4 sound; alarm plus sound gives 5.
		alarmRule.funmask=0;
		if(((Switch)findViewById(R.id.switchAlarmEnable)).isChecked())
		{
			alarmRule.funmask|=1;
		}
		if(((Switch)findViewById(R.id.switchPushEnable)).isChecked())
		{
			alarmRule.funmask|=2;
		}

		if(((Switch)findViewById(R.id.switchSoundEnable)).isChecked())
		{
			alarmRule.funmask|=4;
		}
		
		 
		 int i;
		 alarmRule.week_bit=0;
		 for(i=0;i<btnWeekArray.size();i++)
		 {
			 if(btnWeekArray.get(i).isSelected())
			 {
				 alarmRule.week_bit|=1<<i;
			 }	 
		 }
		 
		 // the labels end in "HH:MM"; read hours and minutes from the tail
		 String str = ((TextView)findViewById(R.id.textViewTimeStart)).getText().toString();
		 // Only the last five characters matter, so both the ":%02d" label from onCreate and the
		 // ": %02d" label from the picker parse the same way; "...: 08:30" gives 30*60 + 8*3600 =
		 // 30600 seconds.
		 alarmRule.time_start=Integer.parseInt(str.substring(str.length()-2))*60+Integer.parseInt(str.substring(str.length()-5,str.length()-3))*3600;		 
		 str = ((TextView)findViewById(R.id.textViewTimeEnd)).getText().toString();
		 alarmRule.time_end=Integer.parseInt(str.substring(str.length()-2))*60+Integer.parseInt(str.substring(str.length()-5,str.length()-3))*3600;		 
		 // Position 0 maps to 1 repeat, matching the alarmCnt labels.
		 alarmRule.replay_cnt=((Spinner)findViewById(R.id.spinnerAlarmCnt)).getSelectedItemPosition()+1;
		 Object sound=((Spinner)findViewById(R.id.spinnerSound)).getSelectedItem();
		 alarmRule.soundName=sound==null?"":sound.toString();
		 // Inverse of the getAlarmTypeIndex lookup in onCreate: spinner position back to the
		 // stored mode value.
		 alarmRule.alarm_mode=AlarmRule.typeIndex[((Spinner)findViewById(R.id.spinnerIVSType)).getSelectedItemPosition()];
		 alarmRule.member2byte();
		 
	}
	/**
	 * Opens a 24-hour picker preset from a seconds-of-day value; the calendar is set to GMT so
	 * that, for example, 30600 s * 1000 reads back as 08:30 with no time-zone shift. The picker
	 * starts from the rule's stored value, not from the label.
	 */
	void timeSelect(long timeMillis)
	{
		Calendar c = Calendar.getInstance(); 	    
		c.setTimeZone(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(timeMillis);
		final int hour=c.get(Calendar.HOUR_OF_DAY);
		final int minute = c.get(Calendar.MINUTE);
		
		TimePickerDialog dlg=new TimePickerDialog( this,new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
				// currentSelect is set by onClick before timeSelect, so it tells this listener
				// which label to rewrite.
				if(currentSelect==0)
				{
					textViewTimeStart.setText(String.format(getString(R.string.str_starttime)+": %02d:%02d", hourOfDay,minuteOfHour));					
				}
				else
				{
					textViewTimeEnd.setText(String.format(getString(R.string.str_endtime)+": %02d:%02d", hourOfDay,minuteOfHour));
				}				
			}
		} ,hour, minute,true);
		dlg.show();
		
	}
	/**
	 * 0 while the start time is being picked, 1 for the end time.
	 */
	private int currentSelect=0;
	/**
	 * Flips one day button; only the selected state is read back by setAlarmRule, the image and
	 * colour are just its display.
	 */
	void weekClick(int index)
	{
		
		if(btnWeekArray.get(index).isSelected())
		{
			btnWeekArray.get(index).setSelected(false);
			btnWeekArray.get(index).setImageResource(R.drawable.week_off);
			btnWeekArray.get(index).setColor(Color.GRAY);					
		}
		else
		{
			btnWeekArray.get(index).setSelected(true);
			btnWeekArray.get(index).setImageResource(R.drawable.week_on);
			btnWeekArray.get(index).setColor(Color.BLUE);				
		}
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.buttonCancel:
			finish();
			break;
		case R.id.buttonSave:
			setAlarmRule();
			// A rule opened from an existing index is already held by Device_safety_setting, so
			// only a new one is added.
			if(clientIndex==-1)
			{
				Device_safety_setting.addAlarmRule(alarmRule);
			}
			finish();
			break;
		case R.id.textViewTimeStart:
			currentSelect=0;
			// Fields hold seconds of the day; the picker needs milliseconds.
			timeSelect(alarmRule.time_start*1000L);
			break;
		case R.id.textViewTimeEnd:
			currentSelect=1;
			timeSelect(alarmRule.time_end*1000L);
			break;
		case R.id.imageButtonWeek1:
			weekClick(0);
			break;
		case R.id.imageButtonWeek2:
			weekClick(1);
			break;
		case R.id.imageButtonWeek3:
			weekClick(2);
			break;
		case R.id.imageButtonWeek4:
			weekClick(3);
			break;
		case R.id.imageButtonWeek5:
			weekClick(4);
			break;
		case R.id.imageButtonWeek6:
			weekClick(5);
			break;
		case R.id.imageButtonWeek7:
			weekClick(6);
			break;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}

	/**
	 * Reached for touches that no view consumes, which closes the dialog without saving.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
}
