/*
 * Shows recommended books as a grid of cards in a RecyclerView, each with a square cover, a corner
 * tag image, a name and a title. Items only build up through addRecommends. When logging is
 * enabled, each bound holder registers a view-tree scroll listener that checks whether the card's
 * centre lies inside its parent and, when it moves inside, logs a list exposure for recommend or
 * VIP sources. The same scroll pass measures how many cards fit on screen into the static
 * visibleRatio, which getSpanCount turns into a column count for every instance.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.GlideRoundCorners;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;

import com.zenrevik.tskit.open.bean.RecommendInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * 推荐的adapter
 **/
public class OnlineRecommendAdapter extends BaseKuwoAdapter {
    /**
     * Backing list; appended to under its own lock in addRecommends and never cleared here.
     */
    private LinkedList<RecommendInfo> recommendList;
    /**
     * Label source for exposure logging; setPlaySource must be called before logging is enabled,
     * because onHalfShow dereferences it.
     */
    private PlaySourceType playSource;
    private Context context;


    /**
     * Holds what the last bound holder's setHalfShowListener returned; with several bound holders
     * it only refers to the most recent one.
     */
    private BaseQukuViewHolder.ItemHalfShowListener halfShowListener;
    private boolean logEnabled;
    /**
     * Adapter position of the most recent card that moved into view while logging was on.
     */
    private int halfShowPosition;
    /**
     * Shared by every instance and holder. It is set once, by the first scroll event that can
     * measure a card, and never reset, so it is 0 until then.
     */
    private static int visibleRatio = 0;//一屏显示项个数的10倍

    public OnlineRecommendAdapter(Context context) {
        recommendList = new LinkedList<>();
        this.context = context;

        // Covers are rounded with x8 and tags with x25; the GlideRoundCorners flags choose which
        // corners get rounded.
        int radius = context.getResources().getDimensionPixelOffset(R.dimen.x8);
        coverOptions = GlideUtils.getRequestOptions(3)
                .transform(new GlideRoundCorners(radius, true, false, true, false));

        tagOptions = GlideUtils.getRequestOptions()
                .transform(new GlideRoundCorners(context.getResources().getDimensionPixelOffset(R.dimen.x25),
                        true, false, false, false));

        int screenHeight = DeviceUtils.HEIGHT;
        int screenWidth = DeviceUtils.WIDTH;
        // In landscape with a known screen size, two rows of square covers share the height left
        // after the top bar, the play controls and two y48 margins. Example: height 720 with 100,
        // 120 and 48 gives (720 - 100 - 120 - 96) / 2 = 202 px. Otherwise a fixed x286 is used.
        if (screenHeight > 0 && screenWidth > 0 && !DeviceUtils.isVertical()) {
            itemSize = screenHeight - context.getResources().getDimensionPixelSize(R.dimen.root_top_height)
                    - context.getResources().getDimensionPixelSize(R.dimen.play_control_height)
                    - context.getResources().getDimensionPixelSize(R.dimen.y48) * 2;
            itemSize = itemSize / 2;
        } else {
            itemSize = context.getResources().getDimensionPixelOffset(R.dimen.x286);
        }
    }


    /**
     * Rounds visibleRatio to the nearest whole card count and doubles it in landscape. Example:
     * ratio 33 gives 3 in portrait and 6 in landscape; ratio 38 gives 4 and 8. Returns 0 before
     * any card has been measured.
     */
    public static int getSpanCount() {
        if (DeviceUtils.isVertical()) {
            if (visibleRatio%10>=5){
                return (visibleRatio / 10+1);
            }
            return (visibleRatio / 10);
        } else {
            if (visibleRatio%10>=5){
                return (visibleRatio / 10+1)*2;
            }
            return (visibleRatio / 10)*2;
        }
    }

    private KwRequestOptions coverOptions;
    private KwRequestOptions tagOptions;
    private int itemSize;


    /**
     * Orientation picks the portrait or landscape card layout; the view is inflated without a
     * parent.
     */
    public BaseKuwoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (DeviceUtils.isVertical()) {
            return new BaseQukuViewHolder(LayoutInflater.from(context).inflate(R.layout.item_base_quku_vertical, null));

        } else {
            return new BaseQukuViewHolder(LayoutInflater.from(context).inflate(R.layout.item_base_quku, null));
        }
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * LinkedList.get walks from the nearer end, so lookup cost grows with list size; an
     * out-of-range position throws IndexOutOfBoundsException.
     */
    public RecommendInfo getItem(int position) {
        return recommendList.get(position);
    }

    public void setPlaySource(PlaySourceType source) {
        this.playSource = new PlaySourceType(source);
    }

    /**
     * Appends under the list's lock, then redraws every item with notifyDataSetChanged rather than
     * reporting an inserted range.
     */
    public void addRecommends(List<RecommendInfo> recommendInfos) {
        synchronized (recommendList) {
            recommendList.addAll(recommendInfos);
        }
        notifyDataSetChanged();
    }

    public Object getItemObject(int position) {
        return getItem(position);
    }

    public int getHalfShowPosition() {
        return halfShowPosition;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * Drops only the adapter's reference; listeners already attached to holders stay registered
     * until a holder is given null.
     */
    public void clearHalfShowListener() {
        if (null != halfShowListener) {
            halfShowListener = null;
        }
    }

    /**
     * Card holder that, once given a listener, follows its own position through view-tree scroll
     * events to detect when the card moves into view.
     */
    public static class BaseQukuViewHolder extends BaseKuwoViewHolder {


        protected ImageView coverView;
        protected ImageView tagView;
        protected TextView titleView;
        protected TextView detailView;
        private View coverLayout;
        private View detailLayout;

        public BaseQukuViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.iv_item_cover);
            tagView = (ImageView) itemView.findViewById(R.id.iv_item_tag);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            detailView = (TextView) itemView.findViewById(R.id.tv_detail);
            coverLayout = itemView.findViewById(R.id.layout_cover);
            detailLayout = itemView.findViewById(R.id.re_detial);
        }

        private ItemHalfShowListener listener;

        /**
         * Visibility states: -1 not yet measured, 0 centre outside the parent, 1 centre inside.
         * prevState keeps the value from the previous scroll event.
         */
        private int prevState = -1;
        private int halfShowState = -1;
        /**
         * Static, so all holders share the most recently measured parent size.
         */
        private static int parentWidth;
        private static int parentHeight;


        /**
         * A null listener removes and drops the scroll listener and returns null. Otherwise one
         * scroll listener is created per holder and reused; it reads the listener field when it
         * runs, so a rebind only swaps the callback. Removing before adding keeps a single
         * registration per holder across rebinds. Returns the listener it stored.
         */
        public ItemHalfShowListener setHalfShowListener(ItemHalfShowListener halfShowListener) {
            listener = halfShowListener;
            if (halfShowListener == null) {
                //不需要了，释放掉监听事件
                if (null != scrollListener) {
                    itemView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                    scrollListener = null;
                }
                return null;
            }
            if (null == scrollListener) {
                scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Detached holders, and parents not yet laid out, are skipped without
                        // changing state.
                        if (itemView.getParent() == null) {
                            return;
                        }
                        ViewGroup parent = (ViewGroup) itemView.getParent();
                        parentWidth = parent.getWidth();
                        parentHeight = parent.getHeight();
                        if (parentWidth <= 0) {
                            return;
                        }
                        int itemRightAndLeft = 0;
                        int itemBottomTop = 0;
                        int ratioAdd = 0;
                        // Each sum of opposite edges is twice the card's centre coordinate; it is
                        // halved further down.
                        itemRightAndLeft = itemView.getLeft() + itemView.getRight();
                        itemBottomTop = itemView.getTop() + itemView.getBottom();
                        // Only the first measurement is kept. Example: a parent 1000 px wide with
                        // 300 px cards gives 1000 * 10 / 300 = 33.
                        if (visibleRatio == 0) {
                            if (DeviceUtils.isVertical()) {
                                if (itemView.getHeight() > 0) {
                                    visibleRatio = (parentHeight * 10 / itemView.getHeight());
                                }
                            } else {
                                if (itemView.getWidth() > 0) {
                                    visibleRatio = (parentWidth * 10 / itemView.getWidth());
                                }
                            }
                        }

                        prevState = halfShowState;
                        if (DeviceUtils.isVertical()) {
                            ratioAdd = itemBottomTop / 2;
                            if (ratioAdd > 0 && ratioAdd - parentHeight <= 0) {
                                halfShowState = 1;
                            } else {
                                halfShowState = 0;
                            }
                        } else {
                            // Inside means 0 < centre <= parent extent. Example: with parent width
                            // 1000, a card at left 900, right 1200 has centre 1050 and state 0;
                            // after a 100 px scroll it spans 800 to 1100, centre 950, state 1.
                            ratioAdd = itemRightAndLeft / 2;
                            if (ratioAdd > 0 && ratioAdd - parentWidth <= 0) {
                                halfShowState = 1;
                            } else {
                                halfShowState = 0;
                            }
                        }


                        if (halfShowState == 1) {//由未过半变为过半显示时回调
                            // A first measurement (-1) counts as moving into view, so a card
                            // already on screen is reported on the first scroll event.
                            if (prevState == 0 || prevState == -1) {
                                listener.onHalfShow();
                            }
                        }
                    }
                };
            }
            itemView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            itemView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            return listener;
        }

        /**
         * Created lazily by setHalfShowListener and set back to null when the listener is removed.
         */
        private ViewTreeObserver.OnScrollChangedListener scrollListener = null;

        public interface ItemHalfShowListener {

            void onHalfShow();
        }
    }

    @Override
    public int getItemCount() {

        return recommendList.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final BaseQukuViewHolder qukuHolder = (BaseQukuViewHolder) holder;
        final RecommendInfo info = getItem(position);

        // Each bind gives the holder a new listener that captures this position and item,
        // replacing the one from an earlier bind. The exposure is logged only if logEnabled is
        // still true when the callback runs, and only for the recommend or VIP label, matched by
        // label string; any other label or a null label logs nothing.
        if (logEnabled) {
            halfShowListener = qukuHolder.setHalfShowListener(new BaseQukuViewHolder.ItemHalfShowListener() {
                @Override
                public void onHalfShow() {
                    if (logEnabled) {
                        halfShowPosition = position;
                        if (playSource.getLabel() == null) {
                            return;
                        }
                        PlaySourceType playSourceType;
                        if (playSource.getLabel().equals(PlaySourceType.RECOMMEND.getLabel())) {
                            playSourceType = PlaySourceType.RECOMMEND;
                        } else {
                            if (playSource.getLabel().equals(PlaySourceType.VIP.getLabel())) {
                                playSourceType = PlaySourceType.VIP;
                            } else {
                                return;
                            }
                        }
                        ServiceLogUtils.logListExposure(JumpUtils.toSourceString(playSourceType), position, info.id, info.name);
                    }
                }
            });
        }


        // Covers are made square at itemSize on every bind, because the size depends on screen
        // orientation and is not set by the layout.
        ViewGroup.LayoutParams layoutParams = qukuHolder.coverView.getLayoutParams();
        layoutParams.width = itemSize;
        layoutParams.height = itemSize;
        qukuHolder.coverView.setLayoutParams(layoutParams);

        GlideUtils.with(context)
                .load(info.img)
                .apply(coverOptions)
                .into(qukuHolder.coverView);
        GlideUtils.with(context)
                .load(info.superScriptImg)
                .apply(tagOptions)
                .into(qukuHolder.tagView);

        qukuHolder.titleView.setText(info.name);
        qukuHolder.detailView.setText(info.title);


    }

    /**
     * Each position reports its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;

    }


    public interface OnPlayClickListener {
        void onPlayClick(OnlineRecommendAdapter adapter, int position, boolean isPlay);
    }

}
