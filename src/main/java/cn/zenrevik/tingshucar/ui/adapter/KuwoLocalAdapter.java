/*
 * Renders a menu of KuwoLocalItem entries as an icon plus a text line, with the item's type
 * choosing the icon. For type 1, a logged-in user's nickname and avatar replace the default icon
 * and name. setLayoutId must be called before rows are created, because that layout is inflated
 * for every row. setItems replaces the data as a whole.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.util.GlideRoundTransform;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.LoginPresenter;
import cn.zenrevik.tingshucar.ui.view.RoundImageView;

import com.bumptech.glide.Glide;

import com.zenrevik.tskit.open.KwTsApi;

import java.util.ArrayList;
import java.util.List;

public class KuwoLocalAdapter  extends  BaseKuwoAdapter{

    private List<KuwoLocalItem> items = new ArrayList<>();
    private Context context;
    /**
     * Stays 0 until setLayoutId is called, and createItemHolder inflates whatever value it holds.
     */
    private int layoutId;
    private KwRequestOptions requestOptions;
    public KuwoLocalAdapter(Context context){
        this.context = context;
        // Used only for the logged-in avatar: a default head image as placeholder and fallback,
        // with corners rounded by the x25 dimension.
        requestOptions = GlideUtils.createOptions()
                .setFallbackResId(R.drawable.login_default_head)
                .setPlaceholderResId(R.drawable.login_default_head)
                .transform(new GlideRoundTransform(context,context.getResources().getDimensionPixelOffset(R.dimen.x25)));
    }
    public static class  KuwoLocalViewHolder extends  BaseKuwoViewHolder {
      private RoundImageView iconImage;
      private TextView detailText;

        public KuwoLocalViewHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.iv_item_icon);
            detailText = itemView.findViewById(R.id.tv_item_detail);

        }
    }
    /**
     * create sets only type and name, so id stays null unless setId is called.
     */
    public static class  KuwoLocalItem {
        private int type;
        private String name;
        private String id;
        public static KuwoLocalItem create(int type,String name){
            KuwoLocalItem item = new KuwoLocalItem();
            item.setType(type);
            item.setName(name);
            return item;
        }
        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
    public BaseKuwoViewHolder createItemHolder(ViewGroup parent, int viewType) {

        // Inflating with a null root means the layout's root layout_ attributes are not resolved
        // against the list.
        View v = View.inflate(context,layoutId, null);
        return new KuwoLocalViewHolder(v);
    }
    public  void setLayoutId(int layoutId){
        this.layoutId = layoutId;
    }
    public void setItems(List<KuwoLocalItem> items){
       this.items = items;
       notifyDataSetChanged();
    }
    public KuwoLocalItem getLocalItem(int position){
        return  items.get(position);
    }
    @Override
    public Object getItem(int position) {
        return getLocalItem(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BaseKuwoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        KuwoLocalViewHolder kuwoLocalViewHolder = (KuwoLocalViewHolder) holder;
        KuwoLocalItem kuwoLocalItem = getLocalItem(position);
        String name = kuwoLocalItem.getName();
        int resID = R.drawable.login;
        // Records whether Glide has already been given the icon, so the static-drawable branch
        // below does not overwrite the avatar.
        boolean isLogined =false;
        switch (kuwoLocalItem.getType()){
            case 1://登录
           // When logged out, a type-1 row keeps the default login drawable and the item's own
           // name.
           if (LoginPresenter.isLoggedIn()){
               resID = R.drawable.login_default_head;
               String nick = KwTsApi.getTsUserInfo().getNickName();
               // Falls back to the user name when the nickname is null or empty.
               if (TextUtils.isEmpty(nick)){
                   nick = KwTsApi.getTsUserInfo().getUserName();
               }
               name = nick;
               kuwoLocalViewHolder.iconImage.needRoundImage(true);
               //获取头像
               String userAvtar = KwTsApi.getTsUserInfo().getAvatar();
               GlideUtils.with(context)
                       .load(userAvtar)
                       .apply(requestOptions)
                       .into(kuwoLocalViewHolder.iconImage);
               isLogined = true;
           }
            break;
            case 2:
                resID = R.drawable.app;
                break;
            case 3:
                resID = R.drawable.subscribed;
                break;
            case 4:
                resID = R.drawable.sold;
                break;
            case 5://我的下载
                resID = R.drawable.down;
                break;
            case 6://最近播放
                resID = R.drawable.recentplay;
                break;
            case 7://清理缓存
                resID = R.drawable.clear;
                break;
            case 8://关于
                resID = R.drawable.about;
                break;
            case 9://登出
                resID = R.drawable.logout;
                break;
            case 10://vip购买、续费
                resID = R.drawable.vip_center;
                break;
            case 11://兑换列表
                resID = R.drawable.order_list;
                break;
            case 12://爱好
                resID = R.drawable.hobby;
                break;
                // Unknown types keep R.drawable.login as their icon.
                default:
                    break;

        }
        kuwoLocalViewHolder.detailText.setText(name);
        // Reads the colour through MainActivity.getInstance, so that instance must exist whenever
        // rows are bound.
        kuwoLocalViewHolder.detailText.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.text_color));
        // On any row not showing an avatar, clearing the holder's Glide target cancels an avatar
        // load started when this recycled view last showed a logged-in row. Rounding is then
        // turned off before the static icon is set.
        if (!isLogined){
            Glide.with(context).clear(kuwoLocalViewHolder.iconImage);
            kuwoLocalViewHolder.iconImage.needRoundImage(false);
            kuwoLocalViewHolder.iconImage.setImageResource(resID);
        }
    }

    @Override
    public BaseKuwoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }
}
