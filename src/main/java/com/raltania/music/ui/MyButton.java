/*
 * Frame layout that stacks up to two centred images taken from XML attributes, each stretched to
 * its given size. An optional back image (image2, width2, height2) is added first, and a front
 * image (image, width, height) is added on top of it. Both children duplicate the parent's state,
 * so state-list drawables follow the button's pressed or selected state. Only the XML constructor
 * creates the children, so setColorResource and setImageResource need an instance inflated from
 * XML.
 */
package com.raltania.music.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.raltania.music.R;

class MyButton extends FrameLayout {

    ImageView imageView2;
    ImageView imageView;

    public MyButton(Context context)
    {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyButton);

        FrameLayout.LayoutParams layoutParams2;
        FrameLayout.LayoutParams layoutParams;

        // optional background image, only added when one is set
        int image2 = typedArray.getResourceId(R.styleable.MyButton_image2, 0);
        // A resource id of 0 means image2 was not set, so no back view is added.
        if(image2 != 0)
        {
            // Sizes default to 10 px when the attribute is absent.
            int width2 = typedArray.getDimensionPixelSize(R.styleable.MyButton_width2, 10);
            int height2 = typedArray.getDimensionPixelSize(R.styleable.MyButton_height2, 10);
            int gravity2 = Gravity.CENTER;
            layoutParams2 = new FrameLayout.LayoutParams(width2, height2, gravity2);
            imageView2 = new ImageView(context);
            imageView2.setImageResource(image2);
            imageView2.setScaleType(ScaleType.FIT_XY);
            imageView2.setDuplicateParentStateEnabled(true);
            imageView2.setLayoutParams(layoutParams2);
            addView(imageView2);
        }

        int image = typedArray.getResourceId(R.styleable.MyButton_image, 0);
        int width = typedArray.getDimensionPixelSize(R.styleable.MyButton_width, 10);
        int height = typedArray.getDimensionPixelSize(R.styleable.MyButton_height, 10);
        int gravity = Gravity.CENTER;

        layoutParams = new FrameLayout.LayoutParams(width, height, gravity);
        imageView = new ImageView(context);
        imageView.setImageResource(image);
        imageView.setScaleType(ScaleType.FIT_XY);
        imageView.setDuplicateParentStateEnabled(true);
        imageView.setLayoutParams(layoutParams);
        // Added last so it draws above the optional back image.
        addView(imageView);
    }

    public void setColorResource(int id)
    {
        // The argument is used as a colour value, not a resource id; SRC_IN paints that colour
        // over only the image's non-transparent pixels.
        imageView.setColorFilter(new PorterDuffColorFilter(id, PorterDuff.Mode.SRC_IN));
    }

    public void setImageResource(int id)
    {
        imageView.setImageResource(id);
    }
}
