/*
 * Button that carries a public integer index and a Boolean checked flag for callers to set and
 * read.
 */
package www.glinkwin.com.glink.Login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButton extends Button {
    public int index;
    public Boolean checked;

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
