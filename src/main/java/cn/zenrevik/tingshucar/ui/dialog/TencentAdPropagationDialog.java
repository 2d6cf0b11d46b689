/*
 * Shows a remote image in a borderless dialog with a close button, and covers it with a loading
 * view while the image request runs. Every constructor builds the content through setView, so the
 * views exist as soon as the dialog is created and loadUrl can be called before or after show().
 * Each loadUrl call starts one image request, and its success and failure callbacks both hide the
 * loading view. The close button dismisses the dialog.
 */
package cn.zenrevik.tingshucar.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.zenrevik.base.image.Utils;
import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwGlideUrl;
import cn.zenrevik.base.imageloader.glide.KwRequestListener;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.imageloader.glide.KwTarget;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class TencentAdPropagationDialog extends Dialog implements View.OnClickListener{

    public TencentAdPropagationDialog(Context context) {
        super(context);
        setView();
    }

    public TencentAdPropagationDialog(Context context, int themeResId) {
        super(context, themeResId);
        setView();
    }

    protected TencentAdPropagationDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setView();
    }

    /**
     * Both fields are looked up in setView from the inflated layout, and loadUrl does nothing
     * while imageView is null.
     */
    private ImageView imageView;
    private View loadingView;
    private void setView() {
        Context context = getContext();
        View view = View.inflate(context, R.layout.dialog_tencent_ad_propagation, null);
        // The window background is transparent so only the layout's own shape is visible, not the
        // default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        int width = context.getResources().getDimensionPixelSize(R.dimen.x720);
        int height = context.getResources().getDimensionPixelSize(R.dimen.y460);
        // In portrait the two dimensions trade places: x720 wide by y460 tall becomes y460 wide by
        // x720 tall.
        setContentView(view, DeviceUtils.isVertical() ? new ViewGroup.LayoutParams(height,width) : new ViewGroup.LayoutParams(width, height));
        imageView = findViewById(R.id.iv_ad_propagation);
        loadingView = findViewById(R.id.layout_loading);
        // The close icon is the only view given this listener, and onClick relies on that.
        findViewById(R.id.iv_ad_propagation_close).setOnClickListener(this);
    }

    public void loadUrl(String url) {
        // A null url or a missing image view makes the call a no-op, and the loading view stays as
        // it was.
        if (imageView==null || url==null) {
            return;
        }
        // Shown before the request is issued; either listener callback hides it again, also when
        // a cached image makes that callback run inside into().
        Utils.showView(loadingView);
        KwGlideUrl kwUrl = Utils.createGlideUrl(url);
        // The loading cover drawable is used both while the image loads and when the model is
        // null. Corners are rounded with a radius of the x12 dimension in pixels.
        KwRequestOptions options = GlideUtils.defaultOptions()
                .setFallbackResId(R.drawable.lyric_cover_loading)
                .setPlaceholderResId(R.drawable.lyric_cover_loading)
                .roundCorners(new RoundedCorners(getContext().getResources().getDimensionPixelOffset(R.dimen.x12)));
        GlideUtils.with(getContext()).load(kwUrl)
                .apply(options)
                .listener(new KwRequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, KwTarget<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Utils.hideView(loadingView);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable Exception e, Object model, KwTarget<Drawable> target, boolean isFirstResource) {
                        Utils.hideView(loadingView);
                        return false;
                    }
                }).into(imageView);
    }


    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        if (v.getId() == R.id.iv_ad_propagation_close) {
            dismiss();
        }
    }
}
