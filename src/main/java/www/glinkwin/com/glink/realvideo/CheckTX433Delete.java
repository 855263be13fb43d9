/*
 * Decides whether a delete may go ahead. Any selection other than index 0 passes at once. Index 0
 * needs rapid repeated taps, counted in static state.
 */
package www.glinkwin.com.glink.realvideo;

public class CheckTX433Delete {
    private static int delete_try_count;//1.5秒内连续按删除次数
    private static long delete_last_date = 0;//最后一次按删除按钮事件
    public static boolean isDelete(int current_select_ctrl){
            if(0 != current_select_ctrl) {
                delete_try_count = 0;
                delete_last_date = 0;
                return true;
            }
            if(0 == delete_last_date)
                delete_try_count = 0;
            delete_try_count++;
            long t = System.currentTimeMillis();

            // The window is timed from the tap that set delete_last_date. That tap resets the
            // count to 0, so five more taps within 1500 ms return true.
            if(t - delete_last_date < 1500) {
                if(delete_try_count >= 5)
                    return true;
                else
                    return false;
            }

            delete_try_count = 0;
            delete_last_date = t;
            return false;
    }

}
