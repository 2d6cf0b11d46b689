package cn.zenrevik.tingshucar.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.SelcetChaptersAdapter;
import cn.zenrevik.tingshucar.ui.adapter.SelcetHobbysAdapter;
import cn.zenrevik.tingshucar.ui.adapter.SpeedAdapter;
import cn.zenrevik.tingshucar.ui.decoration.SelectChaptersGridSpacingItemDecoration;

import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.BookIdsInfo;
import com.zenrevik.tskit.open.bean.BookPayBean;
import com.zenrevik.tskit.open.bean.BookPayInfo;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.bean.ChargeInfo;
import com.zenrevik.tskit.open.bean.HobbyInfo;
import com.zenrevik.tskit.utils.skip.AppSPUtils;
import com.zenrevik.tskit.utils.skip.SkipTimeController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Opens the app's dialogs. The last dialog shown here (and the download dialog) is remembered,
 * so dismissDialog can close it, e.g. when a download starts or the activity is destroyed.
 */
public class DialogUtils {

    /**
     * The speeds offered by the speed dialog.
     */
    private static final Float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    /**
     * Same cap as the first-start guide.
     */
    private static final int MAX_HOBBIES = 8;

    private static Dialog currentDialog;
    private static DownloadDialog downloadDialog;

    public interface onShowSelectChapters {
        void onClick(int position);
    }

    public interface onShowSelectHobbys {
        /**
         * @param result ids of the chosen hobbies joined by commas, e.g. "3,7"
         */
        void onClick(String result);
    }

    private static Dialog show(Dialog dialog) {
        currentDialog = dialog;
        dialog.show();
        return dialog;
    }

    /**
     * Closes the dialog last shown here and the download dialog, if they are still showing.
     */
    public static void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
        // A download dialog whose activity is being destroyed has already left it and has
        // nothing to dismiss.
        if (downloadDialog != null) {
            if (downloadDialog.isAdded()) {
                downloadDialog.dismissAllowingStateLoss();
            }
            downloadDialog = null;
        }
    }

    public static Dialog showLoginDialog(Context context) {
        return show(new MobileLoginDialog(context));
    }

    /**
     * Opened when a logged-out user taps subscribe in the notification: subscribing needs a login,
     * so the login dialog is shown.
     */
    public static Dialog showSubscribeDialog(Activity activity) {
        return showLoginDialog(activity);
    }

    /**
     * QR code of the phone app's download address.
     */
    public static Dialog downloadDialog(Context context) {
        return show(new DownloadQRDialog(context));
    }

    /**
     * QR code of the given download address (an ad's download link).
     */
    public static Dialog downloadDialog(String url) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null) {
            return null;
        }
        return show(new DownloadQRDialog(activity, url));
    }

    /**
     * Shows the image at url (the launch ad's image).
     */
    public static Dialog showImageDialog(String url) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null) {
            return null;
        }
        TencentAdPropagationDialog dialog = new TencentAdPropagationDialog(activity);
        dialog.loadUrl(url);
        return show(dialog);
    }

    public static Dialog showConfirmDialog(Context context, String title, String message, String positive, String negative, DialogInterface.OnClickListener listener) {
        return downloadDialog(context, title, message, false, positive, negative, null, listener);
    }

    /**
     * A message with one button.
     */
    public static Dialog messageDialog(Context context, String title, String message, String positive, DialogInterface.OnClickListener listener) {
        return downloadDialog(context, title, message, false, positive, null, null, listener);
    }

    /**
     * The confirm dialog (layout dialog_confirm). An empty title or button text hides that view;
     * showCheck shows the check box R.id.upgrade_check, whose changes go to checkListener. The
     * buttons report BUTTON_POSITIVE / BUTTON_NEGATIVE to listener, which dismisses the dialog; with
     * no listener a button just dismisses it.
     */
    public static Dialog downloadDialog(Context context, String title, String message, boolean showCheck, String positive, String negative,
                                        CompoundButton.OnCheckedChangeListener checkListener, final DialogInterface.OnClickListener listener) {
        final Dialog dialog = new Dialog(context, R.style.KwDialog);
        View view = View.inflate(context, R.layout.dialog_confirm, null);
        int width = context.getResources().getDimensionPixelSize(R.dimen.x720);
        dialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleView = view.findViewById(R.id.tv_title);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_message)).setText(message);

        CheckBox checkBox = view.findViewById(R.id.upgrade_check);
        checkBox.setVisibility(showCheck ? View.VISIBLE : View.GONE);
        checkBox.setOnCheckedChangeListener(checkListener);

        bindButton(dialog, (TextView) view.findViewById(R.id.btn_positive), positive, DialogInterface.BUTTON_POSITIVE, listener);
        bindButton(dialog, (TextView) view.findViewById(R.id.btn_nagetive), negative, DialogInterface.BUTTON_NEGATIVE, listener);
        return show(dialog);
    }

    private static void bindButton(final Dialog dialog, TextView button, String text, final int which, final DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The book's full title and description in the confirm dialog with one button.
     */
    public static Dialog showBookInfoDialog(Context context, BookBean book, DialogInterface.OnClickListener listener) {
        return messageDialog(context, book.getWholeTitle(), book.getDes(), "确定", listener);
    }

    /**
     * A dialog on the dialog_select layout: a title, a list and two buttons (hidden unless used).
     * Portrait and landscape sizes follow MobileLoginDialog.
     */
    private static Dialog createSelectDialog(Context context, String title) {
        Dialog dialog = new Dialog(context, R.style.KwDialog);
        View view = View.inflate(context, R.layout.dialog_select, null);
        int width;
        int height;
        if (DeviceUtils.isVertical()) {
            width = context.getResources().getDimensionPixelSize(R.dimen.x700);
            height = context.getResources().getDimensionPixelSize(R.dimen.y650);
        } else {
            width = context.getResources().getDimensionPixelSize(R.dimen.x830);
            height = context.getResources().getDimensionPixelSize(R.dimen.y639);
        }
        dialog.setContentView(view, new ViewGroup.LayoutParams(width, height));
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        view.findViewById(R.id.btn_positive).setVisibility(View.GONE);
        view.findViewById(R.id.btn_nagetive).setVisibility(View.GONE);
        return dialog;
    }

    /**
     * Grid with 3 columns in portrait and 4 in landscape, spaced like the download dialog.
     */
    private static RecyclerView setupGrid(Context context, Dialog dialog) {
        int spanCount = DeviceUtils.isVertical() ? 3 : 4;
        RecyclerView recyclerView = dialog.findViewById(R.id.rv_content);
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new SelectChaptersGridSpacingItemDecoration(spanCount,
                context.getResources().getDimensionPixelSize(R.dimen.x10), true));
        return recyclerView;
    }

    /**
     * Speed choices in one row, the current speed highlighted. A tap sets the speed, closes the
     * dialog and then tells listener the position picked.
     */
    public static Dialog showSpeedDialog(Context context, final DialogInterface.OnClickListener listener) {
        final Dialog dialog = createSelectDialog(context, "倍速播放");
        RecyclerView recyclerView = dialog.findViewById(R.id.rv_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        final SpeedAdapter adapter = new SpeedAdapter(context, SPEEDS);
        float speed = KwTsApi.getPlayHelper().getSpeed();
        for (int i = 0; i < SPEEDS.length; i++) {
            if (SPEEDS[i] == speed) {
                adapter.setSelectedIndex(i);
            }
        }
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter baseAdapter, int position) {
                KwTsApi.getPlayHelper().setSpeed(adapter.getSpeed(position));
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        return show(dialog);
    }

    /**
     * Chapter ranges; a tap closes the dialog and passes the range's position on.
     */
    public static Dialog showSelectChaptersDialog(Context context, List<String> chapters, final onShowSelectChapters listener) {
        final Dialog dialog = createSelectDialog(context, "选集");
        RecyclerView recyclerView = setupGrid(context, dialog);
        final SelcetChaptersAdapter adapter = new SelcetChaptersAdapter(context, chapters);
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter baseAdapter, int position) {
                adapter.setSelectedPosition(position);
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        return show(dialog);
    }

    /**
     * Hobby tags, those with check 1 preselected. Taps toggle a tag (at most 8 chosen); the positive
     * button closes the dialog and passes the chosen ids, the negative one only closes it.
     */
    public static Dialog showSelectHobbyDialog(Context context, List<HobbyInfo> hobbies, final onShowSelectHobbys listener) {
        final Dialog dialog = createSelectDialog(context, "内容偏好");
        RecyclerView recyclerView = setupGrid(context, dialog);
        final List<HobbyInfo> checked = new ArrayList<>();
        for (HobbyInfo hobby : hobbies) {
            if (1 == hobby.getCheck()) {
                checked.add(hobby);
            }
        }
        final SelcetHobbysAdapter adapter = new SelcetHobbysAdapter(context, new ArrayList<>(hobbies));
        adapter.setCheckedHobbies(checked);
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter baseAdapter, int position) {
                HobbyInfo hobby = hobbies.get(position);
                if (checked.contains(hobby)) {
                    checked.remove(hobby);
                } else {
                    if (checked.size() >= MAX_HOBBIES) {
                        ToastUtils.showNormal(String.format("个性化定制内容最多%s个", MAX_HOBBIES), 0);
                        return;
                    }
                    checked.add(hobby);
                }
                adapter.setCheckedHobbies(checked);
            }
        });
        recyclerView.setAdapter(adapter);

        bindButton(dialog, (TextView) dialog.findViewById(R.id.btn_positive), "确定", DialogInterface.BUTTON_POSITIVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                StringBuilder ids = new StringBuilder();
                for (int i = 0; i < checked.size(); i++) {
                    if (i != 0) ids.append(",");
                    ids.append(checked.get(i).getId());
                }
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(ids.toString());
                }
            }
        });
        bindButton(dialog, (TextView) dialog.findViewById(R.id.btn_nagetive), "取消", DialogInterface.BUTTON_NEGATIVE, null);
        return show(dialog);
    }

    /**
     * Skip settings (layout dialog_play_set): how much of a chapter's start and end to skip, in
     * seconds up to the current chapter's length (duration in ms), for this book only or for all
     * books. The positive button saves them through SkipTimeController in ms.
     */
    public static Dialog showPlaySetDialog(Context context, final long bookId, int duration) {
        final Dialog dialog = new Dialog(context, R.style.KwDialog);
        View view = View.inflate(context, R.layout.dialog_play_set, null);
        int width = context.getResources().getDimensionPixelSize(R.dimen.x720);
        dialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        int maxSeconds = Math.max(duration / 1000, 0);
        final SeekBar startBar = view.findViewById(R.id.seek_skip_start);
        final SeekBar endBar = view.findViewById(R.id.seek_skip_end);
        bindSkipBar(startBar, (TextView) view.findViewById(R.id.tv_skip_start), "跳过片头",
                maxSeconds, SkipTimeController.getInstance().getStartTime(bookId));
        bindSkipBar(endBar, (TextView) view.findViewById(R.id.tv_skip_end), "跳过片尾",
                maxSeconds, SkipTimeController.getInstance().getEndTime(bookId));
        // Mode 0 (this book only) is what SkipTimeController stored for the book; 1 is for all books.
        final CheckBox bookOnly = view.findViewById(R.id.check_book_only);
        bookOnly.setChecked(AppSPUtils.getDefaultInt(bookId + "", 1) == 0);

        bindButton(dialog, (TextView) view.findViewById(R.id.btn_positive), "确定", DialogInterface.BUTTON_POSITIVE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                SkipTimeController.getInstance().applySkipTime(bookOnly.isChecked() ? 0 : 1, bookId,
                        startBar.getProgress() * 1000L, endBar.getProgress() * 1000L);
                d.dismiss();
            }
        });
        bindButton(dialog, (TextView) view.findViewById(R.id.btn_nagetive), "取消", DialogInterface.BUTTON_NEGATIVE, null);
        return show(dialog);
    }

    private static void bindSkipBar(SeekBar bar, final TextView label, final String name, int maxSeconds, long timeMs) {
        bar.setMax(maxSeconds);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(name + " " + progress + "秒");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bar.setProgress((int) Math.min(timeMs / 1000, maxSeconds));
        label.setText(name + " " + bar.getProgress() + "秒");
    }

    /**
     * The download dialog of a book (DownloadDialog with its batch and chapter-select pages) on
     * MainActivity. chapterBeans holds the pages of chapters loaded so far, keyed by page number;
     * boughtChapters lists the ids of the chapters the user may download.
     */
    public static void showDownloadDialog(Map<String, ChapterListInfo> chapterBeans, BookPayInfo payInfo, BookIdsInfo bookIdsInfo, BookBean book, ChargeInfo chargeInfo) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null) {
            return;
        }
        ArrayList<String> boughtChapters = new ArrayList<>();
        for (BookPayBean payBean : payInfo.getBookPayBeans().values()) {
            if (payBean.getDownRight()) {
                boughtChapters.add(payBean.getChapterId() + "");
            }
        }
        Bundle args = new Bundle();
        args.putSerializable("bookPayInfo", payInfo);
        args.putSerializable("bookIdsInfo", bookIdsInfo);
        args.putParcelable("bookBean", book);
        args.putSerializable("chargeInfo", chargeInfo);
        args.putSerializable("chapterBeans", (Serializable) chapterBeans);
        args.putSerializable("boughtChapters", boughtChapters);
        dismissDialog();
        downloadDialog = new DownloadDialog();
        downloadDialog.setArguments(args);
        downloadDialog.show(activity.getSupportFragmentManager(), "DownloadDialog");
    }
}
