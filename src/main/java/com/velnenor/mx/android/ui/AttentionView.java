package com.velnenor.mx.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.mx.android.R;

/**
 * Layout for attention views with text.
 */
public class AttentionView extends RelativeLayout {

    /**
     * Constructor for layout displayed in XML.
     * @param context Context
     * @param attrs Attributes
     */
    public AttentionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates R.layout.attention with this view as parent, so setResources can find its
        // children by id.
        inflate();
    }

    private void inflate() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.attention, this);
    }

    /**
     * Sets ids for resources.
     * @param imageId Resource id of image icon.
     * @param titleId Resource id of title text.
     * @param subId Resource id of text body.
     */
    public void setResources(int imageId, int titleId, int subId) {
        // These lookups return null if the layout lacks icon_image, title_text or sub_text, and
        // the call on the result then throws. Each id passed in must be a valid resource.
        ImageView imageView = (ImageView)findViewById(R.id.icon_image);
        imageView.setImageResource(imageId);

        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        titleTextView.setText(titleId);

        TextView subTextView = (TextView)findViewById(R.id.sub_text);
        subTextView.setText(subId);
    }
}
