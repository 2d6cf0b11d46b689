/*
 * Shows a dialog with a QR code for a download address, drawn locally with ZXing and topped with a
 * logo. When given an address, it draws that address at once. Otherwise fetchQrImage uses a cached
 * address from ConfMgr while it is under three hours old, and if not, asks KwTsApi for a new one,
 * storing it and its fetch time on success. If neither the fetch nor the cache gives an address,
 * an error cover appears, and tapping it hides the cover and tries again. A ProgressDialog is
 * shown while the network request runs.
 */
package cn.zenrevik.tingshucar.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.GlideRoundTransform;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.view.RoundImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import java.util.Hashtable;

public class DownloadQRDialog extends Dialog {

    private ImageView qrImage;
    private ImageView stateImage;
    private ProgressDialog progressDialog;
    /**
     * Glide options for the logo: the default head image as placeholder and fallback, with corners
     * rounded by x15.
     */
    private KwRequestOptions options;
    private RoundImageView logoCircle;
    private FrameLayout qrCover;
    private TextView msgDetail;
    private ImageView dialogClose;
    /**
     * The address the QR code shows; null means the app's own download address, fetched below.
     */
    private String url;

    public DownloadQRDialog(@NonNull Context context) {
        this(context, null);
    }

    public DownloadQRDialog(@NonNull Context context, String url) {
        super(context);
        this.url = url;

        options = GlideUtils.newRequestOptions().setFallbackResId(R.drawable.login_default_head).setPlaceholderResId(R.drawable.login_default_head).roundCorners(new GlideRoundTransform(context,context.getResources().getDimensionPixelOffset(R.dimen.x15)));
        initView();
    }

    private void initView() {
        Context context = getContext();
        View view = View.inflate(context,R.layout.dialog_download_mobile_qr,null);
        // A transparent window background, so only the layout's own drawn shape shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        int width = 0;
        int height = 0;
        if (DeviceUtils.isVertical()) {
             width = context.getResources().getDimensionPixelSize(R.dimen.y680);
            height = context.getResources().getDimensionPixelSize(R.dimen.y640);
        } else {
            width = context.getResources().getDimensionPixelSize(R.dimen.x830);
            height = context.getResources().getDimensionPixelSize(R.dimen.y639);
        }
        // Portrait is y680 by y640; landscape is x830 by y639.
        setContentView(view, new LinearLayout.LayoutParams(width, height));


        qrImage = (ImageView) view.findViewById(R.id.download_app_qr);
        logoCircle = (RoundImageView)view.findViewById(R.id.logo_circle);
        stateImage = (ImageView)view.findViewById(R.id.state_image);
        qrCover = (FrameLayout)view.findViewById(R.id.view_cover);
        msgDetail = (TextView)view.findViewById(R.id.msg_detail);
        dialogClose  = (ImageView)view.findViewById(R.id.close_dialog);
        dialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        // The cover is made visible only in fetchQrImage's failure branches, so this click is the
        // retry path.
        qrCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //加载网络失败后再次进行加载
                qrCover.setVisibility(View.GONE);
                fetchQrImage();

            }
        });
        if (url != null) {
            drawQRBitmap(url);
        } else {
            fetchQrImage();
        }
    }

    private void fetchQrImage() {
        //到期判断
        long oldTime = ConfMgr.getLong("key_fetch_qr_time", "key_fetch_qr_time_detail", 0L);
        long currentTime = System.currentTimeMillis();
        boolean isExpire = false;
        // The limit is 3 * 3600 * 1000 = 10,800,000 ms. A check four hours after a fetch gives
        // 14,400,000, which is more than the limit, so the cache is expired. With no stored time,
        // oldTime is 0 and the difference is the whole current epoch time, so that case is expired
        // too.
        if ((currentTime - oldTime) > 3 * 3600 * 1000) {
            isExpire = true;
        }
        final String resultQr = ConfMgr
                .getString("key_download_qr",
                        "key_download_qr_url", null);
        //有缓存
        if (resultQr != null &&
                ConfMgr.getLong("key_fetch_qr_time", "key_fetch_qr_time_detail", 0L) != 0 &&
                !isExpire) {
            drawQRBitmap(resultQr);
        } else {

            boolean isNetConnected = NetworkStateUtil.isConnected();
            if (isNetConnected) {
                showProgress("");
                // The lambda's url parameter hides the field of the same name. Only code 1000 with
                // a non-null address counts as success; the address and the current time are then
                // saved, so later opens within three hours skip the network.
                KwTsApi.fetchTsDownloadUrl((info, url) -> {
                    hideProgress();

                    if (info.code == 1000 && url != null) {
                        ConfMgr.putString("key_download_qr",
                                "key_download_qr_url", url, false);
                        ConfMgr.putLong("key_fetch_qr_time", "key_fetch_qr_time_detail",
                                System.currentTimeMillis(), false);
                        drawQRBitmap(url);
                    } else {
                        // On a failed fetch, an expired cached address is still drawn rather than
                        // showing an error, because resultQr was read whatever its age.
                        if (resultQr != null) {
                            drawQRBitmap(resultQr);
                        } else {
                            qrCover.setVisibility(View.VISIBLE);
                            msgDetail.setText("服务器错误，请点击重试");
                            stateImage.setImageResource(R.drawable.server_errortip);
                        }
                    }
                }, null);
            } else {
                // When offline, the fallback is the same: any cached address first, otherwise the
                // network error cover.
                if (resultQr != null) {
                    drawQRBitmap(resultQr);
                } else {
                    qrCover.setVisibility(View.VISIBLE);
                    stateImage.setImageResource(R.drawable.network_error_tip);
                    msgDetail.setText("网络连接错误，请点击屏幕重试");
                }
            }
        }
    }


    /**
     * Hides any error cover, restores the normal tip text, renders the code and sets up the round
     * logo. Callers reach it from both the cache path and the fetch path.
     */
    private void drawQRBitmap(String resultQr) {
        qrCover.setVisibility(View.GONE);
        msgDetail.setText(getContext().getString(R.string.qr_download_tip));
        logoCircle.needRoundImage(true);

        createQRImage(resultQr);
        try {
            // Any exception while starting the Glide load is only logged, so drawing continues and
            // the logo resource below is still set.
            GlideUtils.with(getContext())
                    .load(R.drawable.shape_qr_dialog_bg)
                    .transform(options)
                    .into(logoCircle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logoCircle.setImageResource(R.mipmap.logo_about);
    }

    /**
     * Scales org to newWidth by newHeight with a matrix; for example, 600x600 to 300x300 uses
     * factors 0.5 and 0.5. It returns null for null input, and recycles the source once a separate
     * scaled copy exists.
     */
    public static Bitmap scaleImage(Bitmap org, int newWidth, int newHeight) {
        if (org == null) {
            return null;
        }
        int width = org.getWidth();
        int height = org.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        Bitmap scaledBitmap = Bitmap.createBitmap(org, 0, 0, width, height, matrix, true);
        // createBitmap may hand back the source itself, which must not be recycled then
        if (scaledBitmap != org && org != null & !org.isRecycled()) {
            org.recycle();
        }
        return scaledBitmap;
    }

    /**
     * Encodes url as a square QR code of x300 pixels, using UTF-8 so non-ASCII characters encode,
     * turns each module into one pixel and shows the result in qrImage. Null or empty input
     * returns early and leaves the previous image; encoding failures are only logged.
     */
    public void createQRImage(String url) {
        try {

            if (url == null || "".equals(url) || url.length() < 1) {
                return;
            }

            int actualQrCodeSize = (int) getContext().getResources().getDimension(R.dimen.x300);
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE,
                    actualQrCodeSize, actualQrCodeSize, hst);
            // Holds one int per pixel in row-major order at index y * size + x; for a size of 300,
            // pixel (2, 1) goes to 1 * 300 + 2 = 302.
            int[] pixels = new int[actualQrCodeSize * actualQrCodeSize];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，两个for循环是图片横列扫描的结果
            for (int y = 0; y < actualQrCodeSize; y++) {
                for (int x = 0; x < actualQrCodeSize; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Set modules are opaque black. Unset ones have alpha 0 and so are fully
                        // transparent, letting the layout's background show through.
                        pixels[y * actualQrCodeSize + x] = 0xff000000;
                    } else {
                        pixels[y * actualQrCodeSize + x] = 0x0000A0E9;
                    }
                }
            }

            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(actualQrCodeSize, actualQrCodeSize,
                    Bitmap.Config.ARGB_8888);
            // The stride equals the width because the array holds its rows back to back.
            bitmap.setPixels(pixels, 0, actualQrCodeSize, 0, 0, actualQrCodeSize,
                    actualQrCodeSize);

            qrImage.setVisibility(View.VISIBLE);
            qrImage.setImageBitmap(bitmap);

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the progress dialog was never created.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The progress dialog is created on first use and reused by later calls, such as a retry after
     * a failed fetch.
     */
    public void showProgress(String text) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(),
                    1);
        }
        progressDialog.setMessage(text);
        progressDialog.show();
    }
}
