// Stand-in for hearsilent's DiscreteSlider: a SeekBar with count steps (progress 0..count-1) and an optional value label.
package hearsilent.discreteslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

public class DiscreteSlider extends SeekBar {

    // Formats a step's label.
    public interface ValueLabelFormatter {
        String getLabel(int input);
    }

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean labelVisible;
    private ValueLabelFormatter formatter;

    public DiscreteSlider(Context context) {
        this(context, null);
    }

    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setCount(int count) {
        setMax(count - 1);
    }

    // The label is drawn above the track, in room added to the top padding.
    public void setValueLabelVisible(boolean visible) {
        if (visible != labelVisible) {
            int room = (int) Math.ceil(labelPaint.getFontSpacing());
            setPadding(getPaddingLeft(), getPaddingTop() + (visible ? room : -room),
                    getPaddingRight(), getPaddingBottom());
            labelVisible = visible;
        }
    }

    public void setValueLabelFormatter(ValueLabelFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (labelVisible && formatter != null) {
            int track = getWidth() - getPaddingLeft() - getPaddingRight();
            float x = getPaddingLeft() + (getMax() > 0 ? track * (float) getProgress() / getMax() : 0);
            canvas.drawText(formatter.getLabel(getProgress()), x, getPaddingTop() - labelPaint.descent(), labelPaint);
        }
    }
}
