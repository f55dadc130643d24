/*
 * Layout that keeps a checked flag for list selection and shows it by tinting its itemBackground
 * child dark blue when checked, transparent otherwise.
 */
package welberel.LocationAlarm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CheckableConstraintLayout extends ConstraintLayout implements Checkable {

    public CheckableConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public boolean checked = false;

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The layout must contain a descendant with id itemBackground, because the lookup result
        // is used directly.
        findViewById(R.id.itemBackground).setBackgroundResource((checked) ?
                android.R.color.holo_blue_dark : android.R.color.transparent);
    }

    @Override
    public final void toggle() {
        // Only the flag changes here; the background colour is set through setChecked alone.
        this.checked = !this.checked;
    }
}
