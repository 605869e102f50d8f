/*
 * Fetches one cross-promotion image over HTTP and shows it in the ImageView given to the
 * constructor. The class extends nothing, so the caller must run doInBackground off the UI thread
 * and then pass its result to onPostExecute on the UI thread.
 */
package com.talrira.fsadsdk.advertising.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talrira.fsadsdk.advertising.json.CrossPromotionCollection;

import java.io.InputStream;
import java.net.URL;

public class CrossPromotionDialogLoader {

    ImageView imageView;

    public CrossPromotionDialogLoader(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * Only the first promotion is read; on any exception the stack trace is printed and null is
     * returned.
     */
    protected Drawable doInBackground(CrossPromotionCollection.CrossPromotion... params) {
        try {
            String promotionUrl = "http://192.168.1.84/adverts/" + params[0].getImage();
            InputStream is = (InputStream) new URL(promotionUrl).getContent();
            Drawable d = Drawable.createFromStream(is, "src");
            is.close();
            return d;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null result leaves the view's current image in place.
     */
    protected void onPostExecute(Drawable result) {
        if (result != null) {
            imageView.setImageDrawable(result);

        }
    }

}
