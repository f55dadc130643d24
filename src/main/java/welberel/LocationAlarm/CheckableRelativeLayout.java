/*
 * A RelativeLayout that list selection can mark as checked; setChecked turns its background blue
 * while it is checked.
 */
package welberel.LocationAlarm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private boolean checked;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public boolean isChecked() { return checked; }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The layout must contain a child with the id itemBackground, or findViewById returns null
        // and this line throws.
        findViewById(R.id.itemBackground).setBackgroundResource(checked ? android.R.color.holo_blue_dark : android.R.color.transparent);
    }

    @Override
    public void toggle() { checked = !checked; }
}
