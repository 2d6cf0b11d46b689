// Stand-in for the Baidu location SDK (com.baidu.location): the listener type that
// cn.zenrevik.base.util.KwLocationClient registers. The stand-in client calls neither method.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }
}
