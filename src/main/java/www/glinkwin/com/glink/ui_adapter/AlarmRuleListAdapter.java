/*
 * Shows alarm rules as list rows, one per map in the list given to the constructor. Each map is
 * read by string keys such as week, starttime, endtime, ivstype and the enable flags. getView
 * reads those keys on every bind and writes weekday buttons, a colored enable strip and labeled
 * text lines into the row. Edit and delete taps in a row go to the one listener set through
 * setEditButtonClickListener, along with a button type and the row position. With no listener set,
 * taps do nothing.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.ui.SYWImageButton;

public class AlarmRuleListAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied, so getCount and getView see the caller's current list
	 * contents.
	 */
	private List<Map<String,Object>> mDatas;
	private Context mContext;
	private LayoutInflater mInflater;
	//define button event
	private OnEditButtonClickListener mOnEditButtonClickListener;
	/**
	 * Rebuilt from scratch on every getView call, so after a bind it refers only to the seven
	 * buttons of the row bound last.
	 */
	ArrayList<SYWImageButton> btnWeekArray;
	private FileController fileController = null;

	/**
	 * buttonType is 0 for the edit text and 1 for the delete text, and buttonIndex is the row's
	 * position in mDatas. The adapter holds a single listener, which stays null until
	 * setEditButtonClickListener is called.
	 */
	public interface OnEditButtonClickListener {
		void OnEditButtonClick(int buttonType,int buttonIndex);
	}
	public AlarmRuleListAdapter(Context pContext, List<Map<String,Object>> ptList){
		mDatas = ptList;
		mContext = pContext;
		mInflater = LayoutInflater.from(mContext);
		fileController = FileController.getInstance();
	}
	class ViewHolder{
		ImageView image_play;
		LinearLayout frame_face,monitor_info,voice_call,cloud_disk,device_setting;
		TextView camera_sts,camera_name;
	}
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row carries its holder in the tag, but every view below is still found by id
		// on each bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.alarmrule_listitem, parent,false);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		//setup week days
		btnWeekArray = new ArrayList<SYWImageButton>();
		// The buttons are added in order Week1 to Week7, so list index i lines up with bit i of
		// the week mask and with item i of AlarmRule.getWeekLst.
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek1));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek2));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek3));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek4));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek5));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek6));
		btnWeekArray.add((SYWImageButton)convertView.findViewById(R.id.imageButtonWeek7));

		// Bit i of the week value turns button i+1 on. For week = 5 (binary 101), buttons 1 and 3
		// get week_on in blue, and the other five get week_off in gray.
		for (int i=0;i<btnWeekArray.size();i++){
			if ((((int)mDatas.get(position).get("week") & (1<<i)) != 0))
			{
				btnWeekArray.get(i).setImageResource(R.drawable.week_on);
				btnWeekArray.get(i).setColor(Color.BLUE);
				btnWeekArray.get(i).setTextSizePercent(0.35f);
			}
			else
			{
				btnWeekArray.get(i).setImageResource(R.drawable.week_off);
				btnWeekArray.get(i).setColor(Color.GRAY);
				btnWeekArray.get(i).setTextSizePercent(0.35f);
			}
			btnWeekArray.get(i).setText(AlarmRule.getWeekLst(mContext).get(i).toString());
		}

		// The (int) casts unbox an Integer from the map. A missing key throws
		// NullPointerException, and a value of another type throws ClassCastException.
		int int_starttime = (int)mDatas.get(position).get("starttime");
		int int_endtime = (int)mDatas.get(position).get("endtime");
		int int_ivstype = (int)mDatas.get(position).get("ivstype");
		//setup enable
		int nEnable = 0xff777777;
		// The colors are opaque ARGB values: gray when ruleenable is 0, and blue for any nonzero
		// value.
		if ((int)mDatas.get(position).get("ruleenable")!=0){
			nEnable = 0xff399DFA;
		}
		LinearLayout layout_enable = (LinearLayout) convertView.findViewById(R.id.ruleItemEnable);
		layout_enable.setBackgroundColor(nEnable);
		TextView textview_starttime = (TextView) convertView.findViewById(R.id.textViewTimeStart);
		// Times are counts of seconds shown as hours and minutes, with leftover seconds dropped.
		// For starttime = 3725: 3725/3600 = 1 and (3725%3600)/60 = 125/60 = 2, giving the label
		// followed by ":01:02". Hours are not wrapped, so 86400 shows as 24:00.
		textview_starttime.setText(String.format(mContext.getString(R.string.str_starttime) + ":%02d:%02d", int_starttime/3600, (int_starttime%3600)/60));
		TextView textview_endtime = (TextView) convertView.findViewById(R.id.textViewTimeEnd);
		textview_endtime.setText(String.format(mContext.getString(R.string.str_endtime) + ":%02d:%02d", int_endtime/3600, (int_endtime%3600)/60));
		TextView textview_ivstype = (TextView) convertView.findViewById(R.id.textViewIVSMode);
		// ivstype is used as an index into the list from AlarmRule.getAlarmType2String, so it must
		// lie within that list's range.
		textview_ivstype.setText(mContext.getString(R.string.str_ivsmode) +":"+ AlarmRule.getAlarmType2String(mContext).get(int_ivstype).toString());
		TextView textview_soundname = (TextView) convertView.findViewById(R.id.textViewSoundName);
		// soundname must be present, because toString on a null value throws NullPointerException.
		textview_soundname.setText(mContext.getString(R.string.str_soundname) +":"+ mDatas.get(position).get("soundname").toString());
		//enable sound
		int soundEnable = (int)mDatas.get(position).get("soundenable");
		String stringSoundEnable;
		if (soundEnable!=0){
			stringSoundEnable = mContext.getString(R.string.str_open_enable);
		}else{
			stringSoundEnable = mContext.getString(R.string.str_open_disable);
		}
		TextView textview_soundEnable = (TextView) convertView.findViewById(R.id.textViewSoundEnable);
		textview_soundEnable.setText(mContext.getString(R.string.str_soundenable) +":"+ stringSoundEnable);
		//enable push
		int pushEnable = (int)mDatas.get(position).get("msgpush");
		String stringPushEnable;
		if (pushEnable!=0){
			stringPushEnable = mContext.getString(R.string.str_open_enable);
		}else{
			stringPushEnable = mContext.getString(R.string.str_open_disable);
		}
		TextView textview_pushEnable = (TextView) convertView.findViewById(R.id.textViewPushEnable);
		textview_pushEnable.setText(mContext.getString(R.string.str_pushenable) +":"+ stringPushEnable);
		//repeat
		int nRepeat = (int)mDatas.get(position).get("soundrep");
		TextView textview_Repeat = (TextView) convertView.findViewById(R.id.textViewRepeat);
		textview_Repeat.setText(mContext.getString(R.string.str_repeat) +":"+ nRepeat);

		TextView textview_edit = (TextView) convertView.findViewById(R.id.textViewEdit);
		// Both click listeners are set again on every bind. A recycled row therefore reports the
		// position it was last bound to, not the one it was created for.
		textview_edit.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mOnEditButtonClickListener != null) {
							mOnEditButtonClickListener.OnEditButtonClick(0,position);//Position index
						}
					}
				});

		TextView textview_delete = (TextView) convertView.findViewById(R.id.textViewDelete);
		textview_delete.setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnEditButtonClickListener != null) {
					mOnEditButtonClickListener.OnEditButtonClick(1,position);//Position index
				}
			}
		});
		return convertView;
	}
	public void setEditButtonClickListener(OnEditButtonClickListener onEditButtonClickListener) {
		mOnEditButtonClickListener = onEditButtonClickListener;
	}
}
