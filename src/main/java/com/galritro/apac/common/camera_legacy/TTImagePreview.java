/*
 * The view registers itself as its own click listener, so the three setters decide what each tap
 * does. They may be called in any order and take effect on the next tap. deletable starts true, so
 * a thumbnail with a delete listener does not open the full image until setDeletable(false) is
 * called.
 */
package com.galritro.apac.common.camera_legacy;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Thumbnail of one photo. A tap asks the listener to delete it while it is deletable; otherwise a
 * tap shows the full-sized image in a dialog, which a further tap closes.
 */
public class TTImagePreview extends ImageView implements View.OnClickListener {

    public interface OnDeleteRequestListener {
        void onDeleteRequested(TTImagePreview view);
    }

    private OnDeleteRequestListener deleteRequestListener;
    private Bitmap fullSizedImage;
    private boolean deletable = true;

    public TTImagePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnDeleteRequestListener(OnDeleteRequestListener listener) {
        this.deleteRequestListener = listener;
    }

    public void setFullSizedImage(Bitmap image) {
        this.fullSizedImage = image;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    @Override
    public void onClick(View view) {
        // When deletable is true but no listener is set, the tap falls through to the full-image
        // branch.
        if (deletable && deleteRequestListener != null) {
            deleteRequestListener.onDeleteRequested(this);
        } else if (fullSizedImage != null) {
            // A new dialog is built on every such tap, and the view keeps no reference to it.
            final Dialog dialog = new Dialog(getContext());
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(fullSizedImage);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(image);
            dialog.show();
        }
    }
}
