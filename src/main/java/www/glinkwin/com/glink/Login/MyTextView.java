/*
 * TextView built from layout attributes that carries a public integer idx, reachable directly or
 * through its getter and setter.
 */
package www.glinkwin.com.glink.Login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
    public int idx;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }
}
