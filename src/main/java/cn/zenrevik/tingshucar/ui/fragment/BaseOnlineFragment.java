/*
 * Adds a state overlay for loading, network error, server error and no data to the base fragment.
 * StateUtils is created in onViewCreated and dropped in onDestroyView. Tapping its screen calls
 * loadData again, so a subclass's loader also serves as its retry.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.zenrevik.tingshucar.ui.StateUtils;

import com.zenrevik.tskit.log.LogMgr;

public class BaseOnlineFragment extends BaseKuwoFragment implements StateUtils.OnScreenClickListener {
    protected StateUtils stateUtils = null;

    protected void loadData(){

    }

    protected void handleLoadError(int code){

        LogMgr.logDebug("kuwolog","BaseOnline fail code:"+code);
        // Codes 1001 and 10054 show the network error, 1004 shows the server error, and every
        // other code, such as 1002 or 9999, shows the no-data screen.
        switch (code){
            case 1001:
            case 10054:
                stateUtils.showNetworkError();
                break;
            case 1004:
                stateUtils.showServerError();
                break;
            default:
                stateUtils.showNoData();
        }
    }

    protected void showLoading(){
        // Calls made before onViewCreated or after onDestroyView do nothing.
        if (stateUtils==null){
            return;
        }
        stateUtils.showLoading();
    }

    protected void hideLoading(){
        if (stateUtils==null){
            return;
        }
        stateUtils.hideState();
    }

    protected  void hideState(){
        if (stateUtils==null){
            return;
        }
        stateUtils.hideState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stateUtils = null;
    }

    @Override
    public void onScreenClick() {
        loadData();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stateUtils = new StateUtils(view,this);
    }
}
