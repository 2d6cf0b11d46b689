/*
 * Keeps a single navigation stack of tagged fragments in one FragmentManager: root pages sit
 * outside the stack and are switched by hiding one and showing another, while ordinary pages are
 * pushed on top of the current root. Callers get the instance from getInstance, must call init
 * before any other instance method, then call showFragment to open or bring back a page and
 * popFragment to go back. backStack, rootTags and rootTag are the shared state that every method
 * reads or changes. Each transaction is committed allowing state loss.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.zenrevik.tskit.log.LogMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Description:控制Fragment的显示和隐藏
 * 页面显示的时候调用showFragment()
 * 页面退出的时候调用popFragment()
 **/
public class KwFragmentController {
    private static final String TAG = "KwFragmentController";
    private static boolean instantiating;
    private static KwFragmentController instance = null;
    private FragmentManager fragmentManager = null;
    private int containerId = -1;
    private int fullScreenContainerId = -1;
    /**
     * Tags of non-root pages, oldest at the bottom; the top entry is the visible page, and an
     * empty stack means the root page is visible.
     */
    private Stack<String> backStack = new Stack<String>();
    /**
     * Every tag that was first added as a RootFragmentInterface fragment; it only grows until
     * reset clears it, and showFragment uses it to treat a later request for that tag as a root
     * switch.
     */
    private List<String> rootTags = new ArrayList<>();
    private String rootTag = null;//用于保存root tag，不放入backStack

    private KwFragmentController() {
        if (!instantiating) {
            throw new IllegalAccessError("不允许直接调用这个方法,请调用getInstance获得实例对象");
        }
    }

    /**
     * The instantiating flag is set only around the constructor call, so creating the controller
     * from anywhere else throws in the constructor.
     */
    public static KwFragmentController getInstance() {
        if (instance == null) {
            synchronized (KwFragmentController.class) {
                if (instance == null) {
                    instantiating = true;
                    instance = new KwFragmentController();
                    instantiating = false;
                }
            }
        }
        return instance;
    }

    /**
     * Removes every non-null fragment the given manager holds in one transaction; a null manager
     * or an empty fragment list commits nothing.
     */
    public static void removeAllFragments(FragmentManager fm) {
        if (fm == null) return;
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null || fragments.size() == 0) return;
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                ft.remove(fragment);
            }
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Description:显示指定tag的fragment，不存在时创建
     *
     * @param tag          fragment标识TAG，必须是全局唯一的，用于区分显示那个fragment
     * @param clz          fragment的class类型，创建fragment，当fragment已经存在的时候，不必再走到这一步
     * @param savedArguments 用户传递给fragment的状态参数
     **/
    public BaseKuwoFragment showFragment(String tag, Class<? extends BaseKuwoFragment> clz, Bundle savedArguments) {
        // fragmentManager is set by init, so calling this earlier fails here.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        String topTag = null;
        if (!backStack.isEmpty()) {
            topTag = getTopTag();
        }
        boolean isRoot = rootTags.contains(tag);
        boolean isInBackStack = backStack.contains(tag);
        boolean isInTop = tag.equals(topTag);
        if (clz != null) LogMgr.logDebug(TAG, "showFragment: " + clz.toString());
        // An existing page is reused rather than created; if it is already on top, nothing is
        // committed and it is only looked up and returned at the end.
        if (isRoot || isInBackStack) {
            if (isInBackStack) {
                if (!isInTop) {
                    // Pops and removes everything above the requested tag. Example: stack [A, B,
                    // C] and tag A pops C (top becomes B), then B (top becomes A), and stops,
                    // leaving [A].
                    while (!backStack.isEmpty() && !tag.equals(topTag)) {
                        String t = backStack.pop();
                        if (!backStack.isEmpty()) {
                            topTag = getTopTag();
                        }
                        Fragment fragment = fragmentManager.findFragmentByTag(t);
                        if (fragment != null) {
                            ft.remove(fragment);
                        }

                    }
                    Fragment theFrg = fragmentManager.findFragmentByTag(tag);
                    if (theFrg != null)
                        ft.show(theFrg);
                    ft.commitAllowingStateLoss();
                }

            } else if (isRoot) {
                // Switching to a root page discards the whole back stack and removes those
                // fragments.
                while (!backStack.isEmpty()) {
                    String t = backStack.pop();
                    Fragment frg = fragmentManager.findFragmentByTag(t);
                    if (frg != null) {
                        ft.remove(frg);
                    }
                }
                // The previous root is hidden, not removed, so it can be shown again later without
                // being recreated.
                if (!tag.equals(this.rootTag)) {
                    Fragment curr = fragmentManager.findFragmentByTag(this.rootTag);
                    if (curr != null) ft.hide(curr);
                    this.rootTag = tag;
                }
                Fragment theFrg = fragmentManager.findFragmentByTag(tag);
                if (theFrg != null) ft.show(theFrg);
                ft.commitAllowingStateLoss();
            }
        } else {
            BaseKuwoFragment fragment = null;
            try {
                // Needs a public no-argument constructor; if reflection fails, fragment stays
                // null, no transaction is committed, and null is returned.
                fragment = clz.newInstance();
            } catch (IllegalAccessException e) {
            } catch (InstantiationException e) {
            }
            if (fragment != null) {
                fragment.setSavedArgs(savedArguments);
                fragment.setPageTag(tag);
                // Fragments implementing FullScreenFragmentInterface go to the full-screen
                // container; all others go to the normal container.
                ft.add(fragment instanceof FullScreenFragmentInterface ? fullScreenContainerId : containerId, fragment, tag);
                // The page being covered is the back stack top, or the root page when the stack is
                // empty.
                BaseKuwoFragment preFragment = getTopFragment();
                if (preFragment != null) {
                    ft.hide(preFragment);
                } else if (!TextUtils.isEmpty(this.rootTag)){
                    preFragment = (BaseKuwoFragment) fragmentManager.findFragmentByTag(this.rootTag);
                }

                if (preFragment != null) {
                    ft.hide(preFragment);
                }
                // A new root replaces the current one and clears the back stack, so after this
                // call the stack is empty and the new root is the active page.
                if (fragment instanceof RootFragmentInterface) {
                    this.rootTag = tag;
                    rootTags.add(tag);
                    if (!backStack.isEmpty()) {
                        while (!backStack.isEmpty()) {
                            String t = backStack.pop();
                            Fragment frg = fragmentManager.findFragmentByTag(t);
                            if (frg != null) {
                                ft.remove(frg);
                            }

                        }
                    }
                } else {
                    // A non-root page becomes the new top, making it the result of getTopTag and
                    // getActiveTag.
                    backStack.push(tag);
                }
                ft.commitAllowingStateLoss();
            }
            return fragment;
        }
        // Reached only for the reuse branches; returns whatever fragment the manager holds under
        // the tag, or null.
        return (BaseKuwoFragment)fragmentManager.findFragmentByTag(tag);
    }

    /**
     * Description:初始化FragmentController
     *
     * @param activity          activity
     * @param containerId       fragment容器ID
     * @param fullScreenContainerId       全屏fragment容器ID
     * @param clearFragment     true:初始化时清除backstack和已有的fragment
     **/
    public void init(FragmentActivity activity, int containerId, int fullScreenContainerId, boolean clearFragment) {
        LogMgr.logError(TAG, "init,clearFragment: " + clearFragment);
        this.fullScreenContainerId = fullScreenContainerId;
        this.containerId = containerId;
        this.fragmentManager = activity.getSupportFragmentManager();
        // Passing clearFragment as true discards both the bookkeeping and the fragments already
        // held by the manager, for example ones the system restored.
        this.fragmentManager.addOnBackStackChangedListener(backStackListener);
        if (clearFragment) {
            reset();
        }

    }

    /**
     * Clears rootTag, rootTags and backStack, and removes every fragment held by the manager.
     */
    public void reset() {
        rootTag = null;
        rootTags.clear();
        backStack.clear();
        removeAllFragments(fragmentManager);
    }

    /**
     * Returns the back stack top, or the root tag when the stack is empty; null if neither exists.
     */
    public String getActiveTag() {
        String tag =  getTopTag();
        if (TextUtils.isEmpty(tag)) {
            tag = getRootTag();
        }
        return tag;
    }

    public BaseKuwoFragment getActiveFragment() {
        String tag = getActiveTag();
        if (tag != null)
            return (BaseKuwoFragment) fragmentManager.findFragmentByTag(tag);
        return null;
    }

    public String getRootTag() {
        return rootTag;
    }

    public BaseKuwoFragment getTopFragment() {
        String tag = getTopTag();
        if (tag != null)return (BaseKuwoFragment) fragmentManager.findFragmentByTag(tag);
        else return null;
    }

    public String getTopTag() {
        if (backStack.isEmpty()) {
            return null;
        } else {
            return backStack.peek();
        }
    }

    /**
     * Returns true only when a page was actually closed; with an empty back stack the root page
     * stays and false is returned.
     */
    public boolean popFragment() {
        if (backStack.empty()) {
            return false;
        }
        String top = backStack.pop();
        String root = this.rootTag;
        String last = root;
        // The page to show is the entry below the popped one, or the root page when the popped
        // entry was the last.
        if (backStack.size() >= 1) {
            last = backStack.peek();
        }
        BaseKuwoFragment topFragment = (BaseKuwoFragment) fragmentManager.findFragmentByTag(top);
        BaseKuwoFragment lastFragment = (BaseKuwoFragment) fragmentManager.findFragmentByTag(last);
        if (topFragment != null && lastFragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide(topFragment);
            ft.remove(topFragment);
            ft.show(lastFragment);
            // Committed immediately so the fragment manager matches the already popped stack
            // before this method returns.
            ft.commitNowAllowingStateLoss();
            return true;
        }
        // If either fragment cannot be found, the popped tag is restored so the stack stays
        // unchanged.
        backStack.push(top);
        return false;
    }

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (fragmentManager != null) {
                int count = fragmentManager.getBackStackEntryCount();
                if (count <= 0 || fragmentManager.getBackStackEntryAt(count - 1) != null) {
                }
            }
        }
    };

}
