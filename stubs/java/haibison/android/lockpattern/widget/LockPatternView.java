// Stand-in for the lock-pattern library's LockPatternView: a 3 x 3 grid of dots on which the user
// draws a pattern by touch; it reports the pattern through OnPatternListener and draws the dots and
// the path between the chosen dots.
package haibison.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

    /** One dot of the grid, row and column in 0..2. */
    public static final class Cell {
        private final int mRow;
        private final int mColumn;

        private Cell(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public static Cell of(int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2) {
                throw new IllegalArgumentException("row and column must be in 0..2");
            }
            return new Cell(row, column);
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Cell)) return false;
            Cell other = (Cell) o;
            return mRow == other.mRow && mColumn == other.mColumn;
        }

        @Override
        public int hashCode() {
            return mRow * 3 + mColumn;
        }

        @Override
        public String toString() {
            return "(" + mRow + "," + mColumn + ")";
        }
    }

    /** Correct and Animate draw the path normally; Wrong draws it in red. */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /** A touch hits a dot within this fraction of the cell size from the dot's centre. */
    private static final float HIT_RADIUS = 0.35f;
    private static final int COLOR_DOT = 0xffbdbdbd;
    private static final int COLOR_PATH = 0xffffffff;
    private static final int COLOR_WRONG = 0xfff44336;

    private final List<Cell> mPattern = new ArrayList<Cell>();
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private OnPatternListener mListener;
    private ViewPager mViewPager;
    private boolean mTactileFeedback;
    private boolean mStealth;
    private boolean mInputEnabled = true;
    private boolean mDrawing;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    /** While a pattern is being drawn, this pager is kept from taking the touch. May be null. */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedback = enabled;
    }

    /** In stealth mode neither the path nor the chosen dots are shown. */
    public void setInStealthMode(boolean inStealthMode) {
        mStealth = inStealthMode;
        invalidate();
    }

    public void disableInput() {
        mInputEnabled = false;
    }

    public void enableInput() {
        mInputEnabled = true;
    }

    /** Returns a copy of the current pattern. */
    public List<Cell> getPattern() {
        return new ArrayList<Cell>(mPattern);
    }

    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        mPattern.clear();
        mPattern.addAll(pattern);
        mDrawing = false;
        setDisplayMode(displayMode);
    }

    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    /** Empties the pattern and goes back to Correct. Does not call the listener. */
    public void clearPattern() {
        mPattern.clear();
        mDrawing = false;
        setDisplayMode(DisplayMode.Correct);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPattern.clear();
                mDrawing = false;
                mDisplayMode = DisplayMode.Correct;
                invalidate();
                handleTouchAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleTouchAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handleTouchAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (mDrawing) {
                    mDrawing = false;
                    setPagerLocked(false);
                    if (mListener != null) mListener.onPatternDetected(getPattern());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDrawing) {
                    setPagerLocked(false);
                    clearPattern();
                    if (mListener != null) mListener.onPatternCleared();
                }
                return true;
            default:
                return false;
        }
    }

    /** Adds the dot under (x, y), if any and not yet used, starting the pattern when needed. */
    private void handleTouchAt(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell == null || mPattern.contains(cell)) {
            return;
        }
        if (!mDrawing) {
            mDrawing = true;
            setPagerLocked(true);
            if (mListener != null) mListener.onPatternStart();
        }
        if (!mPattern.isEmpty()) {
            // A dot jumped over in a straight line between two chosen dots is chosen too.
            Cell last = mPattern.get(mPattern.size() - 1);
            int rowSum = last.getRow() + cell.getRow();
            int colSum = last.getColumn() + cell.getColumn();
            if (rowSum % 2 == 0 && colSum % 2 == 0) {
                Cell middle = Cell.of(rowSum / 2, colSum / 2);
                if (!mPattern.contains(middle)) addCell(middle);
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        mPattern.add(cell);
        if (mTactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        invalidate();
        if (mListener != null) mListener.onPatternCellAdded(getPattern());
    }

    private Cell cellAt(float x, float y) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        if (cellWidth <= 0 || cellHeight <= 0) return null;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (x < 0 || y < 0 || column > 2 || row > 2) return null;
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float radius = HIT_RADIUS * Math.min(cellWidth, cellHeight);
        return dx * dx + dy * dy <= radius * radius ? Cell.of(row, column) : null;
    }

    private void setPagerLocked(boolean locked) {
        if (mViewPager != null) mViewPager.requestDisallowInterceptTouchEvent(locked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        float size = Math.min(cellWidth, cellHeight);
        boolean showPath = !mStealth;
        int pathColor = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_PATH;

        if (showPath && mPattern.size() > 1) {
            mPathPaint.setColor(pathColor);
            mPathPaint.setStrokeWidth(size * 0.08f);
            for (int i = 1; i < mPattern.size(); i++) {
                Cell a = mPattern.get(i - 1);
                Cell b = mPattern.get(i);
                canvas.drawLine((a.getColumn() + 0.5f) * cellWidth, (a.getRow() + 0.5f) * cellHeight,
                        (b.getColumn() + 0.5f) * cellWidth, (b.getRow() + 0.5f) * cellHeight,
                        mPathPaint);
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean chosen = showPath && mPattern.contains(Cell.of(row, column));
                mDotPaint.setColor(chosen ? pathColor : COLOR_DOT);
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight,
                        size * (chosen ? 0.14f : 0.08f), mDotPaint);
            }
        }
    }
}
