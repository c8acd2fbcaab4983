/*
 * Turns touches on a 3x3 grid into an ordered list of cells. onTouchEvent hit-tests the finger
 * with detectCell, appends hits through addCell, and reports to the OnPatternListener when a
 * pattern starts, as each cell is added, when it finishes and when it is cleared. mPattern holds
 * the order and mDrawLookup marks the same cells by row and column. The two change together in
 * addCell and clearPattern, and detectCell relies on the lookup so that each cell joins only once.
 * onDraw paints the rings, a dot on each used cell and the connecting path; patternToString and
 * stringToPattern map a pattern to one digit per cell and back.
 */
package com.telratra.medicalrecords.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码控件
 * 手指按下、滑过圆圈时依次连接各点，抬起时通过OnPatternListener回调完整手势
 */
public class LockPatternView extends View {

    /**
     * 九宫格中的一个点，每个位置只有一个实例，所以可以直接比较
     */
    public static class Cell {
        /**
         * Filled once in the static block, and of() hands out only these instances. Two equal
         * cells are therefore the same object, so == and the default identity equals work. Row and
         * column must be 0 to 2, otherwise the array access throws.
         */
        private static final Cell[][] sCells = new Cell[3][3];
        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    sCells[i][j] = new Cell(i, j);
                }
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return sCells[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /** 显示模式：正确、动画（按正确显示）、错误 */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    /**
     * Every callback that carries a pattern gets a fresh copy of the list, so a listener may keep
     * it while the view goes on changing its own list.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Capacity 9 because each cell can appear at most once.
     */
    private final List<Cell> mPattern = new ArrayList<Cell>(9);
    /**
     * Indexed [row][column]; an entry is true exactly for the cells that are in mPattern.
     */
    private final boolean[][] mDrawLookup = new boolean[3][3];
    private OnPatternListener mOnPatternListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mInputEnabled = true;
    /**
     * True from the first cell of a gesture until UP or CANCEL. It gates onPatternDetected and the
     * trailing line to the finger in onDraw.
     */
    private boolean mPatternInProgress = false;
    /**
     * The last touch position, kept for the line from the last cell to the finger.
     */
    private float mInProgressX = -1;
    private float mInProgressY = -1;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths are given in dp and scaled by density: at density 3 the rings are 6 px
        // wide and the path 12 px.
        float density = getResources().getDisplayMetrics().density;
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(2 * density);
        mDotPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeWidth(4 * density);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * 手势转为字符串，每个点一位数字：row * 3 + column
     */
    public static String patternToString(List<Cell> pattern) {
        // Null gives an empty string. Example: (0,0), (1,1), (2,2) become "048", since (1,1) is 1
        // * 3 + 1 = 4.
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            sb.append((char) ('0' + cell.row * 3 + cell.column));
        }
        return sb.toString();
    }

    /**
     * patternToString的逆运算
     */
    public static List<Cell> stringToPattern(String string) {
        // Each character's digit d maps back to row d / 3 and column d % 3, so "5" gives (1,2);
        // null gives an empty list.
        List<Cell> result = new ArrayList<Cell>();
        if (string == null) {
            return result;
        }
        for (int i = 0; i < string.length(); i++) {
            int index = string.charAt(i) - '0';
            result.add(Cell.of(index / 3, index % 3));
        }
        return result;
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    /**
     * No listener is told here; onTouchEvent sends onPatternCleared itself when a gesture causes
     * the clear. The display mode is also reset to Correct, so a Wrong pattern loses its color.
     */
    public void clearPattern() {
        mPattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mDrawLookup[i][j] = false;
            }
        }
        mDisplayMode = DisplayMode.Correct;
        mPatternInProgress = false;
        invalidate();
    }

    public void disableInput() {
        // While input is disabled, onTouchEvent returns false and the pattern on screen stays as
        // it is.
        mInputEnabled = false;
    }

    public void enableInput() {
        mInputEnabled = true;
    }

    // 九宫格取控件中间的正方形区域
    private float cellSize() {
        // Example: a view 300 px wide and 400 px high with no padding gives cells of 100 px.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(w, h) / 3f;
    }

    private float centerX(int column) {
        float size = cellSize();
        // The grid is centered in the whole view. For 300 by 400 px, column 0 is at x 50 and row 0
        // is at y (400 - 300) / 2 + 50 = 100.
        return (getWidth() - size * 3) / 2 + size * column + size / 2;
    }

    private float centerY(int row) {
        float size = cellSize();
        return (getHeight() - size * 3) / 2 + size * row + size / 2;
    }

    /**
     * 找到手指所在的点，没有或已经连过时返回null
     */
    private Cell detectCell(float x, float y) {
        // The hit radius equals the drawn ring, so only a touch inside a ring counts. Cells
        // already used are skipped, so sliding back over one adds nothing.
        float radius = cellSize() * 0.35f;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float dx = x - centerX(j);
                float dy = y - centerY(i);
                if (!mDrawLookup[i][j] && dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(i, j);
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        if (!mPattern.isEmpty()) {
            // 跨过中间点时，中间点一并连上
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // When both steps are even, a cell lies exactly between the two. (0,0) to (0,2) adds
            // (0,1), (2,0) to (0,0) adds (1,0), and (0,0) to (2,2) adds (1,1); (0,0) to (1,2) adds
            // none.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                Cell middle = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
                if (!mDrawLookup[middle.row][middle.column]) {
                    mDrawLookup[middle.row][middle.column] = true;
                    // The middle cell goes in before the touched one and gets no callback of its
                    // own; the single onPatternCellAdded below already includes both.
                    mPattern.add(middle);
                }
            }
        }
        mDrawLookup[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the events go to other views while input is off.
        if (!mInputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch discards the previous pattern, including one shown as Wrong.
                clearPattern();
                Cell first = detectCell(x, y);
                if (first != null) {
                    mPatternInProgress = true;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternStart();
                    }
                    addCell(first);
                } else if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternCleared();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Cell hit = detectCell(x, y);
                if (hit != null) {
                    if (!mPatternInProgress) {
                        mPatternInProgress = true;
                        if (mOnPatternListener != null) {
                            mOnPatternListener.onPatternStart();
                        }
                    }
                    addCell(hit);
                }
                break;
            case MotionEvent.ACTION_UP:
                // UP only reports a pattern that has started, so a tap or a slide that hit no cell
                // reports nothing.
                if (mPatternInProgress) {
                    mPatternInProgress = false;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (mOnPatternListener != null) {
                    mOnPatternListener.onPatternCleared();
                }
                break;
            default:
                break;
        }
        // Stored after every event so that onDraw's trailing line follows the finger.
        mInProgressX = x;
        mInProgressY = y;
        invalidate();
        // Returning true, also for DOWN, keeps MOVE and UP coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only Wrong changes the color; Correct and Animate are drawn alike.
        int color = mDisplayMode == DisplayMode.Wrong ? Color.RED : 0xFF1E8CC8;
        float size = cellSize();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // A used cell gets the pattern color on its ring plus a filled dot of 0.12 cell
                // size; unused rings are drawn light gray.
                if (mDrawLookup[i][j]) {
                    mCirclePaint.setColor(color);
                    mDotPaint.setColor(color);
                    canvas.drawCircle(centerX(j), centerY(i), size * 0.12f, mDotPaint);
                } else {
                    mCirclePaint.setColor(Color.LTGRAY);
                }
                canvas.drawCircle(centerX(j), centerY(i), size * 0.35f, mCirclePaint);
            }
        }
        if (mPattern.isEmpty()) {
            return;
        }
        mPath.reset();
        for (int k = 0; k < mPattern.size(); k++) {
            Cell cell = mPattern.get(k);
            if (k == 0) {
                mPath.moveTo(centerX(cell.column), centerY(cell.row));
            } else {
                mPath.lineTo(centerX(cell.column), centerY(cell.row));
            }
        }
        // The extra segment to the finger is drawn only mid-gesture, so after UP the path ends at
        // the last cell.
        if (mPatternInProgress) {
            mPath.lineTo(mInProgressX, mInProgressY);
        }
        mPathPaint.setColor(color);
        // setAlpha after setColor replaces the color's alpha, so the path is always drawn half
        // transparent over the rings.
        mPathPaint.setAlpha(128);
        canvas.drawPath(mPath, mPathPaint);
    }
}
