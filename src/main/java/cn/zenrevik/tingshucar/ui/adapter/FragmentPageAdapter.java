/*
 * Pages a list of BaseKuwoFragment objects in a ViewPager. When a page is destroyed, the
 * fragment's getExtras bundle is saved under "pos" plus its position. That bundle is handed back
 * through onKuwoSateRestore when the page at that position is instantiated again. getItemId and
 * getItemPosition let setFragments swap in new fragment instances without reusing a stale one.
 */
package cn.zenrevik.tingshucar.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.zenrevik.tingshucar.ui.fragment.BaseKuwoFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description ：frame the adapter model of viewPage
 */

public class FragmentPageAdapter extends FragmentPagerAdapter {
    private List<BaseKuwoFragment> fragments;
    /**
     * Keyed by position, not by fragment, so a saved bundle goes to whichever fragment later sits
     * at that position.
     */
    protected Map<String, Bundle> stateBundles = new HashMap<>();
    private final Map<Fragment, Long> itemIds = new HashMap<>();
    private long lastExtraId = 0;

    public FragmentPageAdapter(FragmentManager fm, List<BaseKuwoFragment> fragments){
        super(fm);
        this.fragments = fragments;

    }
    public void setFragments(List<BaseKuwoFragment> fragments){
        this.fragments = fragments;
        notifyDataSetChanged();
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        BaseKuwoFragment fragment = (BaseKuwoFragment) object;
        String key = "pos" + position;
        Bundle bundle = fragment.getExtras();
        if (bundle != null) {
            stateBundles.put(key, bundle);
        }
    }
    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        BaseKuwoFragment fragment = fragments.get(position);
        Long id = itemIds.get(fragment);
        if (id == null) {
            // A new fragment takes its position as id unless another fragment already holds that
            // value. In that case it takes the next negative id. For example, after fragment A
            // holds 0, a replacement at position 0 gets -1 and the next clash gets -2.
            id = itemIds.containsValue((long) position) ? --lastExtraId : position;
            itemIds.put(fragment, id);
        }
        return id;
    }

    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseKuwoFragment kuwoFragment = fragments.get(position);
        String key = "pos" + position;
        // Passes null when nothing was saved for this position.
        kuwoFragment.onKuwoSateRestore(stateBundles.get(key));
        return super.instantiateItem(container, position);
    }

}
