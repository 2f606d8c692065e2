package fr.zaldevex.graphics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import fr.zaldevex.ZaldevexApp;

/**
 * Glide requests bound to the application context, so they outlive the screen that starts them.
 */
public class ImageLoader {

    public static RequestManager request() {
        return Glide.with(ZaldevexApp.getAppContext());
    }
}
