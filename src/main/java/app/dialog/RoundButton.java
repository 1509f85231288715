/*
 * Every setter stores its value and then rebuilds the whole background, so the setters can be
 * called in any order. Colours left unset stay 0, which is fully transparent.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.TextView;

/**
 * A TextView whose background is a shape in the back colour, with rounded corners when fillet is
 * on, that turns to the selected colour while pressed.
 */
public class RoundButton extends TextView {

    /**
     * Corner radii apply only when this is true and cornerRadii is set; otherwise the corners are
     * square.
     */
    public boolean fillet;
    public float[] cornerRadii;
    public int backColor, backColorSelected;

    public RoundButton(Context context) {
        super(context);
    }

    public void setTextColori(int color) {
        setTextColor(color);
    }

    public void setFillet(boolean fillet) {
        this.fillet = fillet;
        updateBackground();
    }

    /**
     * Eight values, x and y radius for each corner: top left, top right, bottom right, bottom left.
     */
    public void setCornerRadii(float[] cornerRadii) {
        this.cornerRadii = cornerRadii;
        updateBackground();
    }

    public void setBackColor(int color) {
        this.backColor = color;
        updateBackground();
    }

    public void setBackColorSelected(int color) {
        this.backColorSelected = color;
        updateBackground();
    }

    public final GradientDrawable createShape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        if (fillet && cornerRadii != null) {
            shape.setCornerRadii(cornerRadii);
        }
        return shape;
    }

    public final void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        // The pressed state must go in first, because a StateListDrawable uses the first state set
        // that matches and the empty set matches everything.
        background.addState(new int[]{android.R.attr.state_pressed}, createShape(backColorSelected));
        background.addState(new int[]{}, createShape(backColor));
        // setBackground exists from API 16; earlier versions have only setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
        }
    }
}
