package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The segmented radio group of the layouts (R.id.segmented5); the library's group does the work.
 */
public class SegmentedGroup extends info.hoang8f.android.segmented.SegmentedGroup {

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
