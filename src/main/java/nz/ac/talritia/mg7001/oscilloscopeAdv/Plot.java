package nz.ac.talritia.mg7001.oscilloscopeAdv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a fixed scope screen of a frame, an 8 by 10 grid with the centre lines as white axes, then
 * the samples from MainActivity as a yellow polyline scaled to fit inside the frame.
 */
public class Plot extends View {

    private int mX0, mX1;
    private int mY0, mY1;
    private int mW, mH, mWg, mHg;

    private static final int FRAME_THICKNESS = 2;
    private static final int GRID_THICKNESS = 1;
    private static final int WAVEFORM_THICKNESS = 4;
    private static final int T_AXIS_THICKNESS = 2;
    /**
     * Holds pixel heights measured up from the bottom edge mY1, one per sample; only the first
     * min(2048, mTotalPointsToDraw) entries are filled and drawn, and being static it is shared by
     * every Plot instance.
     */
    private static final int[] mYArray = new int[MainActivity.WAVEFORM_TOTAL_POINTS_MAX];

    Paint mPaint = new Paint ();

    private static final int CYAN = 0xFF80FFFF;
    private static final int YELLOW = 0xFFFFFF00;
    private static final int GREY = 0xFF727272;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * @return: Plot
     * @Description: Constructor for Plot class.
     * @param: Context
     */
    public Plot(Context context) {
        super(context);
    }

    /**
     * @return: void
     * @Description: This method can be used to start drawing again and again
     * on the touch screen.
     * @param: void
     */
    public void startDrawing(){
        invalidate();
    }

    /**
     * @return: void
     * @Description: This method can be used to start drawing again and again
     *  but only in the area where the data is coming from the ADC. It
     *  accomplishes this by re-drawing in that area only, making the whole
     *  process faster.
     * @param: xLeft is the index of the first point of the area where the data
     *  needs to be re-drawn, and xRight is the index of the last point, also
     *  known as the right boundary.
     */
    public void startDrawing(int xLeft, int xRight){
        // Uses the same pixels-per-sample spacing and left margin mX0 as onDraw, so the
        // invalidated columns match where those samples are drawn.
        float xScale = (float)(mX1 - mX0) / ((float)MainActivity.mTotalPointsToDraw-1);
        // Re-draw only the section of the screen where the data is going to update
        invalidate(mX0 + (int)(xLeft * xScale)-4, mY0-4,
                mX0 + (int)((xRight + 1) * xScale)+8, mY1+4);
    }

    /**
     * @return: void
     * @Description: This method ensures that the proper dimensions of the this
     *  class are set when the program is being executed.
     * @param:
     *  w: new width of this view
     *  h: new height of this view
     *  oldw: old width of this view, this is 0 for the first time
     *  oldh: old height of this view, this is 0 for the first time
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        // The plot keeps a 1% margin on each side and 2% above and below; for a 1000 by 500 view
        // that gives x 10..990 and y 10..490.
        mX0 = w/100;
        mX1 = w*99/100;
        mY0 = h*2/100;
        mY1 = h*98/100;
        mW = mX1 - mX0;
        mH = mY1 - mY0;
        // Integer division: with mH = 480 a grid row is 60 px, but a remainder can leave the last
        // cell a few pixels off from the frame.
        mHg = mH / MainActivity.VOLTAGE_DIVISIONS_TOTAL;
        mWg = mW / 10;
    }

    /**
     * @return: void
     * @Description: This method does the actual drawing on the screen. It is
     *  styled in such a way that it draws the y-axis, x-axis, and the grid.
     *  Whenever the data is updated from the ADC, the samples get loaded into
     *  the onscreen graph so that the oscilloscope screen is always displaying
     *  the latest data sent from the speedy microcontroller. See below.
     * @param: Canvas canvas, which is basically the screen.
     */
    @Override
    public void onDraw(Canvas canvas){
        // Set the attributes of this paint object
        mPaint.setStrokeWidth(FRAME_THICKNESS);
        mPaint.setColor(CYAN);

        // Draw the outer frame of the screen
        canvas.drawLine(mX0, mY0, mX0, mY1, mPaint); // left vertical line
        canvas.drawLine(mX0, mY1, mX1, mY1, mPaint); // bottom horizontal line
        canvas.drawLine(mX1, mY0, mX1, mY1, mPaint); // right vertical line
        canvas.drawLine(mX1, mY0, mX0, mY0, mPaint); // top horizontal line

        // *****************************  Grid *******************************//
        // Set the attributes of this paint object
        mPaint.setStrokeWidth(GRID_THICKNESS);
        mPaint.setColor(GREY);

        // Draw the horizontal grey lines, row by row
        for(int i = 1; i < MainActivity.VOLTAGE_DIVISIONS_TOTAL; i++){
            // Row 4 and column 5 are the middle lines, which are drawn later as the thicker white
            // axes instead.
            if(i != 4) {
                canvas.drawLine(mX0, mY0 + mHg * i, mX1, mY0 + mHg * i, mPaint);
            }
        }

        // Draw the vertical grey lines, column by column
        for(int i = 1; i < 10; i++){
            if(i != 5) {
                canvas.drawLine(mX0 + mWg * i, mY0, mX0 + mWg * i, mY1, mPaint);
            }
        }

        // **************************** Axes *******************************//
        // Set the attributes of this paint object
        mPaint.setStrokeWidth(T_AXIS_THICKNESS);
            mPaint.setColor(WHITE);

        // Draw the two, equal thickened horizontal and vertical axes, in white
        canvas.drawLine(mX0, mY0 + mH / 2f, mX1, mY0 + mH / 2f, mPaint);
        canvas.drawLine(mX0 + mW / 2f, mY0, mX0 + mW / 2f, mY1, mPaint);

        // ******************* Get the data from the ADC ********************//
        // Set the attributes of this paint object to draw the data as a
        // waveform made of line segments joining consecutive samples.
        mPaint.setColor(YELLOW);
        mPaint.setStrokeWidth(WAVEFORM_THICKNESS);

        // Call the method which re-scales the data in order to display it
        // on the screen.
        getOutputArray();

        // Calculate the incremental value on the x-axis, so that the data can be
        // accurately drawn whilst the waveform progresses across the screen on
        // the x-axis.
        float xInc = (float)(mX1 - mX0) / ((float)MainActivity.mTotalPointsToDraw-1);

        // This is just a temporary variable which stores the the original point
        // value on the y-axis, denoting the very first point captured by the ADC
        int prevY = mY1 - mYArray[0];

        // Number of points to draw, limited to the size of the buffer
        int lastPoint = Math.min(MainActivity.WAVEFORM_TOTAL_POINTS_MAX, MainActivity.mTotalPointsToDraw);

        // This is just another temporary variable which stores the the original
        // point value on the x-axis, just like the prevY variable, denoting the
        // very first point captured by the ADC at the same point in time.
        int prevX = 0;

        // Draw only the points that are part of the waveform, using lines
        for (int i = 0; i < lastPoint; i++) {

            // Don't draw the segment ending at the point currently being
            // updated (mDataReadyToDraw) when the selected time per division
            // is 6 or less, since the data for that slot is not complete yet.
            if (!(i == MainActivity.mDataReadyToDraw && MainActivity.mTimePerDivSelected <= 6)) {
                // Join the previous point to the current one with a line
                canvas.drawLine(prevX + mX0, prevY, (xInc * i) + mX0, mY1 - mYArray[i], mPaint);
            }

            // Store the i^th point to the temporary variables for later use
            prevY = mY1 - mYArray[i];
            // Truncated to whole pixels, while the segment end uses the float x, so each new
            // segment starts up to one pixel left of where the last one ended.
            prevX = (int) (xInc * i);
        }

    }

    /**
     * @return: void
     * @Description: This method scales the ADC samples to heights in pixels
     *  so that the waveform fits the plot area.
     * @param: void
     */
    private void getOutputArray(){

        // Uses the same bound as onDraw so every entry drawn has been rescaled this frame.
        int lastPoint = Math.min(MainActivity.WAVEFORM_TOTAL_POINTS_MAX, MainActivity.mTotalPointsToDraw);
        long multiplied;

        for (int i = 0; i < lastPoint; i++){
            // Scales a raw ADC count to mH pixels by shifting out the ADC bit width; the long
            // product keeps mH times the sample from overflowing int.
            multiplied = ((long) mH * MainActivity.mAdcArray[i]) >> MainActivity.mAdcNumberOfBits;
            // Adds one further right shift of the scaled value, so full scale comes out close to
            // mH rather than short of it; e.g. 10 bits, mH 480 and sample 1023 give 479 plus 0, so
            // 479 px.
            mYArray[i] = (int) (multiplied + (multiplied >> MainActivity.mAdcNumberOfBits));
        }

    }

}
