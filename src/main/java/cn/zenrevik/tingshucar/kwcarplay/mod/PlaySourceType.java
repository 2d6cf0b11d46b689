/*
 * Describes where a playback or navigation action came from: a label plus an optional ordered
 * chain of sub-types. It is put into Bundles and flattened into an arrow-joined path string for
 * operation logging. Shared sources are public static instances. A caller that wants to extend one
 * copies it with the copy constructor and then chains addSubType or addSubLabel, because those
 * mutate the receiver. toPathString writes the root label and then each direct sub-type's own
 * label, ignoring anything nested deeper.
 */
package cn.zenrevik.tingshucar.kwcarplay.mod;

import java.io.Serializable;
import java.util.ArrayList;

public class PlaySourceType implements Serializable {
    private String label;
    /**
     * Created on the first added sub-type, so null and empty both mean a plain single-label
     * source.
     */
    private ArrayList<PlaySourceType> subTypes;
    /**
     * Shared instances: calling addSubType on one directly changes it for every caller that uses
     * it.
     */
    public static final PlaySourceType RECOMMEND = new PlaySourceType("推荐");
    public static final PlaySourceType RANKING = new PlaySourceType("排行");
    public static final PlaySourceType NEWS = new PlaySourceType("新闻");
    public static final PlaySourceType VIP = new PlaySourceType("VIP");
    public static final PlaySourceType CATEGORY = new PlaySourceType("分类");
    public static final PlaySourceType MINE = new PlaySourceType("我的");

    public static final PlaySourceType SEARCH = new PlaySourceType("搜索");

    public static final PlaySourceType RECENT_PLAY_MINE = new PlaySourceType("最近播放_我的");
    public static final PlaySourceType RECENT_PLAY_OTHER = new PlaySourceType("最近播放_外");

    public static final PlaySourceType DOWNLOAD_MINE = new PlaySourceType("下载_我的");
    public static final PlaySourceType DOWNLOAD_OTHER = new PlaySourceType("下载_外");

    public static final PlaySourceType VIP_CENTER = new PlaySourceType("会员中心");
    public static final PlaySourceType MY_SUBSCRIPTION = new PlaySourceType("我的订阅");
    public static final PlaySourceType MY_PURCHASED = new PlaySourceType("我的已购");
    public static final PlaySourceType MY_ORDER = new PlaySourceType("我的订单");
    public static final PlaySourceType DOWNLOAD_CLIENT = new PlaySourceType("下载客户端");

    public static final PlaySourceType BOTTOM_BAR = new PlaySourceType("底部栏");
    public static final PlaySourceType ACTIVITY_CENTER = new PlaySourceType("活动中心");

    public static final PlaySourceType OTHER = new PlaySourceType("其他");

    public static final PlaySourceType AUTO_PLAY_ON_START = new PlaySourceType("启动自动播放");
    public static final PlaySourceType PLAY_PAGE = new PlaySourceType("播放页");
    public static final PlaySourceType AUTO_LOGIN = new PlaySourceType("自动登录");
    public static final PlaySourceType LOGIN = new PlaySourceType("登录");
    public static final PlaySourceType VOICE_EXIT = new PlaySourceType("语音退出");
    public static final PlaySourceType EXIT = new PlaySourceType("退出");
    public static final PlaySourceType PROCESS_KILLED = new PlaySourceType("进程被杀死");
    public static final PlaySourceType STATUS_BAR = new PlaySourceType("状态栏");
    public static final PlaySourceType NEXT = new PlaySourceType("下一首");
    public static final PlaySourceType PREVIOUS = new PlaySourceType("上一首");
    public static final PlaySourceType PAUSE = new PlaySourceType("暂停");
    public static final PlaySourceType PLAY = new PlaySourceType("播放");
    public static final PlaySourceType SUBSCRIBE = new PlaySourceType("订阅");

    public PlaySourceType() {
    }

    /**
     * Copies the label and the sub-type references into a fresh list, so the sub-type objects
     * themselves are shared with the source. The argument must not be null, since its label is
     * read directly.
     */
    public PlaySourceType(PlaySourceType sourceType) {
        setLabel(sourceType.label);
        if (sourceType.subTypes != null && !sourceType.subTypes.isEmpty()) {
            if(subTypes == null){
                subTypes = new ArrayList<>();
            }
            subTypes.addAll(sourceType.subTypes);
        }
    }

    public PlaySourceType(String label) {
        setLabel(label);
    }

    /**
     * A null label adds nothing; either way the receiver is returned so calls can be chained.
     */
    public PlaySourceType addSubLabel(String subLabel) {
        if (subLabel != null) {
            PlaySourceType subType = new PlaySourceType(subLabel);
            return addSubType(subType);
        }
        return this;
    }

    /**
     * Appends in call order, duplicates included, and that order is the order of labels in
     * toPathString.
     */
    public PlaySourceType addSubType(PlaySourceType subType) {
        if (subTypes == null) {
            subTypes = new ArrayList<>();
        }
        subTypes.add(subType);
        return this;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Writes the label and, if asked, a trailing "->". A null node or null label writes nothing,
     * so that node is skipped without an arrow; callers ignore the returned flag.
     */
    private boolean appendLabel(StringBuilder sb, PlaySourceType playSourceType, boolean withSymbol) {
        if (playSourceType != null && playSourceType.label != null) {
            sb.append(playSourceType.label);
            if (withSymbol) {
                sb.append("->");
            }
            return true;
        }
        return false;
    }

    /**
     * A copy of BOTTOM_BAR with ACTIVITY_CENTER added gives "底部栏->活动中心". The root's arrow depends
     * only on whether sub-types exist. withSymbol controls only the arrows between sub-types, and
     * the last sub-type never gets one. So root R with sub-types A and B and withSymbol false
     * gives "R->AB", and with no sub-types just "R".
     */
    public String toPathString(boolean withSymbol) {
        StringBuilder sb = new StringBuilder();
        boolean withSubType = subTypes != null && subTypes.size() > 0;
        appendLabel(sb, this, withSubType);
        if (withSubType) {
            for (int i = 0; i < subTypes.size() - 1; i++) {
                appendLabel(sb, subTypes.get(i), withSymbol);
            }
            appendLabel(sb, subTypes.get(subTypes.size() - 1), false);
        }
        return sb.toString();
    }

}
