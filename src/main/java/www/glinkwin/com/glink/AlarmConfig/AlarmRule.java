package www.glinkwin.com.glink.AlarmConfig;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import www.calimet.com.calimet.R;

/**
 * One alarm rule as stored after the IVSConfig header in /mnt/sdmmc/rtmsg/rtmsg.cfg.
 * Record of RULE_SIZE bytes, little-endian: int32 week_bit (bit i = week button i), int32
 * time_start and int32 time_end (seconds since midnight), int32 alarm_mode (type code), int32
 * funmask (1 rule on, 2 push, 4 sound), int32 replay_cnt, then the sound file name (UTF-8,
 * NUL-padded to SOUND_NAME_SIZE bytes; the file itself is /mnt/sdmmc/sound/<name>).
 */
public class AlarmRule {
    public static final int SOUND_NAME_SIZE = 64;
    public static final int RULE_SIZE = 6 * 4 + SOUND_NAME_SIZE;

    /** Type code of each entry of getAlarmType, by spinner position. */
    public static final int[] typeIndex = {0, 1, 2};

    public int week_bit = 0x7f;
    public int time_start = 0;
    public int time_end = 23 * 3600 + 59 * 60;
    public int alarm_mode = 0;
    public int funmask = 1;
    public int replay_cnt = 1;
    public String soundName = "";
    /** Sound name last read from or sent to the device; not part of the record. */
    public String oldSoundName = "";
    public byte[] buffer = new byte[RULE_SIZE];

    public AlarmRule(Context context) {
    }

    public void member2byte() {
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(week_bit).putInt(time_start).putInt(time_end)
                .putInt(alarm_mode).putInt(funmask).putInt(replay_cnt);
        byte[] name = soundName.getBytes(StandardCharsets.UTF_8);
        Arrays.fill(buffer, 24, RULE_SIZE, (byte) 0);
        // One byte is kept for the terminating NUL
        System.arraycopy(name, 0, buffer, 24, Math.min(name.length, SOUND_NAME_SIZE - 1));
    }

    public void byte2member() {
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        week_bit = b.getInt();
        time_start = b.getInt();
        time_end = b.getInt();
        alarm_mode = b.getInt();
        funmask = b.getInt();
        replay_cnt = b.getInt();
        int len = 0;
        while (len < SOUND_NAME_SIZE && buffer[24 + len] != 0)
            len++;
        soundName = new String(buffer, 24, len, StandardCharsets.UTF_8);
    }

    public static List getWeekLst(Context context) {
        int[] ids = {R.string.str_week1, R.string.str_week2, R.string.str_week3, R.string.str_week4,
                R.string.str_week5, R.string.str_week6, R.string.str_week7};
        List<String> lst = new ArrayList<String>();
        for (int id : ids)
            lst.add(context.getString(id));
        return lst;
    }

    /** Labels in spinner order. */
    public static ArrayList<String> getAlarmType(Context context) {
        ArrayList<String> lst = new ArrayList<String>();
        lst.add(context.getString(R.string.scr_alarmtype_motion));
        lst.add(context.getString(R.string.scr_alarmtype_human));
        lst.add(context.getString(R.string.scr_alarmtype_area));
        return lst;
    }

    /** Labels indexed by type code. */
    public static List getAlarmType2String(Context context) {
        ArrayList<String> types = getAlarmType(context);
        String[] lst = new String[typeIndex.length];
        for (int i = 0; i < typeIndex.length; i++)
            lst[typeIndex[i]] = types.get(i);
        return Arrays.asList(lst);
    }

    /** Spinner position of a type code, 0 for an unknown code. */
    public static int getAlarmTypeIndex(int mode) {
        for (int i = 0; i < typeIndex.length; i++) {
            if (typeIndex[i] == mode)
                return i;
        }
        return 0;
    }
}
