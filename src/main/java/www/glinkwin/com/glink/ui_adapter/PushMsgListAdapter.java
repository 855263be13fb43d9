/*
 * getView rebinds a new or recycled row from the map at its position. It decodes the snapshot from
 * the device's photo folder, formats the epoch-second date, and sets fresh listeners that carry
 * the position. The handler's owner then looks the row up in that same list. The list is held by
 * reference, so changes to it need notifyDataSetChanged before they show.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.PushMessageList;

/**
 * Rows of a device's alarm messages (maps of DataBase.getPushMsgList): snapshot, time and text,
 * unread ones in bold. A tap on the row posts MSG_PLAYVIDEO, the video button MSG_DOWNLOAD and
 * the delete button MSG_DELETE to the handler, each with the row in arg1.
 */
public class PushMsgListAdapter extends BaseAdapter {
    /**
     * The caller's list itself; adding or removing entries changes what the adapter shows.
     */
    private List<Map<String, Object>> mDatas;
    private LayoutInflater mInflater;
    private Context mContext;
    private String camPhotoPath;
    private Handler mHandler;

    public PushMsgListAdapter(Context context, List<Map<String, Object>> list, String cid, Handler handler) {
        mContext = context;
        mDatas = list;
        mHandler = handler;
        mInflater = LayoutInflater.from(context);
        // The photo folder is resolved once from cid; every snapshot name is looked up under it.
        camPhotoPath = FilePathManager.getCamPhotoPath(cid);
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
        // Rows have no stable id, so the id is simply the position.
        return position;
    }

    /**
     * Message.obtain takes a message from the platform pool; arg1 holds the row and what is one of
     * PushMessageList's codes.
     */
    private void post(int what, int position) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = position;
        mHandler.sendMessage(msg);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; all their fields and listeners are set again
        // below, so none keeps an earlier row's position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.pushmsg_listitem, parent, false);
        }
        Map<String, Object> map = mDatas.get(position);

        // Snapshots are made small, they only mark the row
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, one sixteenth of the pixels: a 1280x720
        // snapshot becomes 320x180. A missing file decodes to null and leaves the image empty.
        opts.inSampleSize = 4;
        ((ImageView) convertView.findViewById(R.id.pushmsg_image)).setImageBitmap(
                BitmapFactory.decodeFile(camPhotoPath + "/" + map.get("imageName"), opts));

        // The date is stored as seconds in text; the 1000L factor makes the product a long, so
        // "1000" gives 1,000,000 ms without int overflow.
        long date = Integer.parseInt(map.get("date").toString()) * 1000L;
        TextView tvDate = (TextView) convertView.findViewById(R.id.pushmsg_date);
        tvDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(date)));
        // Only "1" counts as read; a missing or other value shows the row in bold.
        tvDate.setTypeface(null, "1".equals(map.get("read")) ? Typeface.NORMAL : Typeface.BOLD);
        Object text = map.get("msgtext");
        ((TextView) convertView.findViewById(R.id.pushmsg_text)).setText(text == null ? "" : text.toString());

        TextView tvVideo = (TextView) convertView.findViewById(R.id.pushmsg_video);
        // Only a Boolean TRUE counts; an absent key or any other type means not downloading. The
        // button stays disabled while downloading, so no second download starts from it.
        boolean downloading = Boolean.TRUE.equals(map.get("isdownload"));
        tvVideo.setText(mContext.getString(downloading ? R.string.scr_downloading : R.string.scr_video));
        tvVideo.setEnabled(!downloading);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(PushMessageList.MSG_PLAYVIDEO, position);
            }
        });
        tvVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(PushMessageList.MSG_DOWNLOAD, position);
            }
        });
        convertView.findViewById(R.id.pushmsg_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(PushMessageList.MSG_DELETE, position);
            }
        });
        return convertView;
    }
}
