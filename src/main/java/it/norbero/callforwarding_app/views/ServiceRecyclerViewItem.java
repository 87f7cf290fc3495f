package it.norbero.callforwarding_app.views;

import android.graphics.Bitmap;

/**
 * One row of ServiceRecyclerViewAdapter: a day or service title, or a content row with subtitle
 * (may hold HTML), right text and right image.
 */
public class ServiceRecyclerViewItem {

    public enum Type { TITLE, CONTENT }

    private final String id;
    private final Type type;
    final String title;
    final String subtitle;
    final String rightText;
    final Bitmap rightImage;

    public ServiceRecyclerViewItem(Type type, String title) {
        this(null, type, title, null, null, null, null, null, null);
    }

    /**
     * rightSubtext and leftImage are null at every caller, and rightText already shows timeRaw's
     * time, so those three are not kept.
     */
    public ServiceRecyclerViewItem(String id, Type type, String title, String subtitle, String rightText,
                                   String rightSubtext, Bitmap leftImage, Bitmap rightImage, String timeRaw) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.rightText = rightText;
        this.rightImage = rightImage;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }
}
