package app.davee.assistant.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for NavigationBar of the app.davee.assistant UI helper library (not served anywhere),
 * written from its callers: a centre title and a right button (icon and title), built in code.
 */
public class NavigationBar extends LinearLayout {
    private final TextView mTitleView;
    private final ImageView mRightImageView;
    private final TextView mRightTitleView;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        mTitleView = new TextView(context);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTextSize(18);
        addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mRightImageView = new ImageView(context);
        addView(mRightImageView);
        mRightTitleView = new TextView(context);
        mRightTitleView.setTextColor(Color.WHITE);
        addView(mRightTitleView);
    }

    public void setCenterTitle(int resId) {
        mTitleView.setText(resId);
    }

    public void setRightButtonDrawable(Drawable drawable) {
        mRightImageView.setImageDrawable(drawable);
    }

    public void setRightButtonTitle(CharSequence title) {
        mRightTitleView.setText(title);
    }

    public CharSequence getCenterTitle() {
        return mTitleView.getText();
    }

    public Drawable getRightButtonDrawable() {
        return mRightImageView.getDrawable();
    }
}
